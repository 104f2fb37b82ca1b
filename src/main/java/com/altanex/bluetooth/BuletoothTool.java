/*
 * Wraps the default Bluetooth adapter as one shared instance: it switches Bluetooth on and off,
 * lists paired devices, runs classic discovery and BLE scans, and hands out the server, client and
 * BLE-device objects. Both scan kinds share one busy flag, listener, timeout disposable and
 * address-keyed device cache, so a start call returns while a scan of either kind is running. BLE
 * results travel as ScanBleDeviceEvent through EventBus and reach the listener on the main thread,
 * while classic results enter the cache through onFindDevice. A scan ends by timer, explicit stop,
 * or a finish or failure path, and each path passes a device list, or null, to onScanComplete.
 */
package com.altanex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuletoothTool {
    private final String TAG = "BuletoothTool";
    private BluetoothAdapter bluetoothAdapter;
    private FindDeviceBroadcastReceiver receiver;
    private ScanDeviceListener scanListener;
    private ScanCallback scanLeCallback;
    private AtomicBoolean isScanDevice;
    private HashMap<String, BluetoothDevice> scanDeiceCache;
    private Disposable scanDisposable;
    private BluetoothServerConfig bluetoothServerConfig;

    /**
     * Without an adapter only an error is logged, and receiver, flag, cache and config stay null;
     * the start methods check the adapter before touching them.
     */
    private BuletoothTool() {
        boolean bool = initBluetooth();
        if (!bool) {
            LogTool.e(TAG, "设备不支持蓝牙");
        } else {
            receiver = new FindDeviceBroadcastReceiver(this);
            isScanDevice = new AtomicBoolean(false);
            scanDeiceCache = new HashMap<>();
            bluetoothServerConfig = new BluetoothServerConfig();
        }
    }

    private static class SingleInstance {
        static final BuletoothTool buletoothTool = new BuletoothTool();
    }

    public static BuletoothTool getInstance() {
        return SingleInstance.buletoothTool;
    }

    /**
     * set Log level
     */
    public void setLogLevel(LOG_LEVEL logLevel) {
        LogTool.setLogLevel(logLevel);
    }

    /**
     * Delivered on the main thread for each ScanBleDeviceEvent. Type 0 reports one found device.
     * Type 1 ends a BLE scan: it unregisters this subscriber so the next startScanLeDevice can
     * register again, then passes the device list, which is null after a scan failure or an empty
     * batch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanBleDeviceEvent event) {
        if (event.type == 0) {
            if (scanListener != null) {
                scanListener.onFindDevice((BluetoothDevice) event.data);
            }
        } else if (event.type == 1) {
            EventBus.getDefault().unregister(this);
            if (scanListener != null) {
                if (event.data != null) {
                    scanListener.onScanComplete((List<BluetoothDevice>) event.data);
                } else {
                    scanListener.onScanComplete(null);
                }
            }
        }
    }

    /**
     * Get a remote device by its MAC address
     */
    public BluetoothDevice getBluetoothDevice(String address) {
        // getRemoteDevice throws on a malformed address; the exception is logged and null
        // returned, as it is when there is no adapter.
        if (bluetoothAdapter != null) {
            try {
                return bluetoothAdapter.getRemoteDevice(address);
            } catch (Exception e) {
                LogTool.e(TAG, "getBluetoothDevice error:", e);
            }
        }
        return null;
    }

    /**
     * start scan ble devices
     */
    public void startScanLeDevice(ScanDeviceListener listener) {
        // Default timeout of 10000 ms, that is 10 seconds.
        startScanLeDevice(listener, 10000);
    }

    /**
     * start scan ble devices
     *
     * @param listener caback
     * @param timeout  scan timeout
     */
    @SuppressLint("MissingPermission")
    public void startScanLeDevice(final ScanDeviceListener listener, long timeout) {
        // Returns without any callback when there is no adapter or a scan of either kind is
        // already running, since both share isScanDevice.
        if (bluetoothAdapter == null || isScanDevice.get()) {
            return;
        }

        // If open() cannot turn Bluetooth on, the scan is not started and no state changes.
        if (!open()) {
            return;
        }

        scanListener = listener;
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off; in that case the method
        // returns having set only scanListener.
        if (bluetoothLeScanner != null) {
            // Registration comes before startScan, so the first result event already has a
            // subscriber.
            EventBus.getDefault().register(this);
            isScanDevice.set(true);
            scanLeCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    // Keyed by address, so repeated advertisements from one device overwrite one
                    // entry. An event is still posted for every advertisement, unlike the classic
                    // path in onFindDevice.
                    synchronized (scanDeiceCache) {
                        scanDeiceCache.put(device.getAddress(), device);
                    }
                    ScanBleDeviceEvent scanBleDeviceEvent = new ScanBleDeviceEvent(0, device);
                    EventBus.getDefault().post(scanBleDeviceEvent);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    bluetoothLeScanner.stopScan(this);
                    isScanDevice.set(false);

                    List<BluetoothDevice> bluetoothDeviceList = null;
                    if (results != null && results.size() > 0) {
                        bluetoothDeviceList = new ArrayList<>();
                        for (ScanResult scanResult : results) {
                            BluetoothDevice device = scanResult.getDevice();
                            bluetoothDeviceList.add(device);
                        }
                    }
                    scanDeiceCache.clear();
                    final ScanBleDeviceEvent scanBleDeviceEvent = new ScanBleDeviceEvent(1, bluetoothDeviceList);
                    EventBus.getDefault().post(scanBleDeviceEvent);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    bluetoothLeScanner.stopScan(this);
                    isScanDevice.set(false);
                    //cancel the timer
                    if (scanDisposable != null && !scanDisposable.isDisposed()) {
                        scanDisposable.dispose();
                    }
                    scanDeiceCache.clear();
                    final ScanBleDeviceEvent scanBleDeviceEvent = new ScanBleDeviceEvent(1, null);
                    EventBus.getDefault().post(scanBleDeviceEvent);
                }
            };
            bluetoothLeScanner.startScan(scanLeCallback);

            //stop the scan when the timeout expires
            Observable.timer(timeout, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Shared with the classic scan; the stop paths dispose it, so an old
                            // timer does not end a later scan.
                            scanDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            LogTool.d(TAG, "startScanLeDevice timer onNext");
                            stopScanLeDevice();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogTool.e(TAG, "startScanLeDevice timer onError", e);
                        }

                        @Override
                        public void onComplete() {
                            LogTool.d(TAG, "startScanLeDevice timer onComplete");
                        }
                    });
        }
    }

    /**
     * stop scan ble device
     */
    @SuppressLint("MissingPermission")
    public void stopScanLeDevice() {
        // Returns when no scan is running, so a timer firing after an explicit stop, or a second
        // stop call, posts no extra completion.
        if (!isScanDevice.get()) {
            return;
        }
        if (scanLeCallback != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanLeCallback);
            }
            scanLeCallback = null;
        }
        isScanDevice.set(false);
        //cancel the timer
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        // Cached devices are copied and the cache cleared under its lock. The list may be empty
        // but is not null here. Example: five advertisements from two addresses give a two-device
        // list.
        final List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
        synchronized (scanDeiceCache) {
            Set<Map.Entry<String, BluetoothDevice>> entries = scanDeiceCache.entrySet();
            for (Map.Entry<String, BluetoothDevice> entry : entries) {
                bluetoothDeviceList.add(entry.getValue());
            }
            scanDeiceCache.clear();
        }
        final ScanBleDeviceEvent scanBleDeviceEvent = new ScanBleDeviceEvent(1, bluetoothDeviceList);
        EventBus.getDefault().post(scanBleDeviceEvent);
    }

    /**
     * start scan other device
     */
    public void startScanDevice(Context context, ScanDeviceListener listener) {
        // Same 10000 ms default timeout as the BLE scan.
        startScanDevice(context, listener, 10000);
    }

    /**
     * start scan other device
     *
     * @param listener caback
     * @param timeout  scan timeout
     */
    @SuppressLint("MissingPermission")
    public void startScanDevice(Context context, ScanDeviceListener listener, long timeout) {
        if (bluetoothAdapter == null || isScanDevice.get()) {
            return;
        }

        if (!open()) {
            return;
        }

        // The flag is set before the receiver and discovery start, so a repeated start call
        // returns at the check above.
        isScanDevice.set(true);
        scanListener = listener;

        // The receiver hears found devices and the discovery started and finished broadcasts.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        context.registerReceiver(receiver, intentFilter);
        // An ongoing discovery is cancelled first, so the new one runs entirely under this scan's
        // timeout.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

        //stop the scan when the timeout expires
        Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        scanDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        LogTool.d(TAG, "startScanDevice timer onNext");
                        // The timer thread calls stopScanDevice with the Context captured from
                        // this call.
                        stopScanDevice(context);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogTool.e(TAG, "startScanDevice timer onError", e);
                    }

                    @Override
                    public void onComplete() {
                        LogTool.d(TAG, "startScanDevice timer onComplete");
                    }
                });
    }

    /**
     * stop scan other device
     */
    @SuppressLint("MissingPermission")
    public void stopScanDevice(Context context) {
        // Guarded by the flag because Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        if (isScanDevice.get()) {
            context.unregisterReceiver(receiver);
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }

            //cancel the timer
            if (scanDisposable != null && !scanDisposable.isDisposed()) {
                scanDisposable.dispose();
            }
        }
        isScanDevice.set(false);

        // Unlike the BLE path, the list goes straight to onScanComplete on the calling thread,
        // which is the timer thread on timeout. It is reported even when no scan was running.
        if (scanListener != null) {
            final List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
            synchronized (scanDeiceCache) {
                Set<Map.Entry<String, BluetoothDevice>> entries = scanDeiceCache.entrySet();
                for (Map.Entry<String, BluetoothDevice> entry : entries) {
                    bluetoothDeviceList.add(entry.getValue());
                }
                scanDeiceCache.clear();
            }
            scanListener.onScanComplete(bluetoothDeviceList);
        } else {
            scanDeiceCache.clear();
        }
    }

    /**
     * complete scan
     */
    @SuppressLint("MissingPermission")
    protected void completeScan(Context context) {
        context.unregisterReceiver(receiver);
        //cancel the timer
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        isScanDevice.set(false);
        if (scanListener != null) {
            final List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
            Set<Map.Entry<String, BluetoothDevice>> entries = scanDeiceCache.entrySet();
            for (Map.Entry<String, BluetoothDevice> entry : entries) {
                bluetoothDeviceList.add(entry.getValue());
            }
            scanDeiceCache.clear();
            scanListener.onScanComplete(bluetoothDeviceList);
        } else {
            scanDeiceCache.clear();
        }
    }

    /**
     * query the paired devices
     *
     * @return BluetoothDevice List
     */
    @SuppressLint("MissingPermission")
    public List<BluetoothDevice> queryPairedDevice() {
        // Returns a new list copied from the bonded set, or null when there is no adapter or the
        // set is null.
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedLis = bluetoothAdapter.getBondedDevices();
            if (pairedLis != null) {
                List<BluetoothDevice> list = new ArrayList<>();
                for (BluetoothDevice bluetoothDevice : pairedLis) {
                    list.add(bluetoothDevice);
                }
                return list;
            } else {
                return null;
            }

        }
        return null;
    }


    /**
     * turn on Bluetooth
     */
    @SuppressLint("MissingPermission")
    public boolean open() {
        // Returns true at once when Bluetooth is already on; otherwise returns enable(), which
        // reports whether turning on started, not that the adapter is ready.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.enable();
            }
            return true;
        }
        return false;
    }

    /**
     * turn off Bluetooth
     */
    @SuppressLint("MissingPermission")
    public boolean close() {
        // Mirrors open: true when already off, else the result of disable(), and false without an
        // adapter.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.disable();
            }
            return true;
        }
        return false;
    }

    /**
     * make Bluetooth device discoverable
     */
    public void enableDeviceDiscovered(Context context, int duration) {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        //will show a alert dialog
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        context.startActivity(discoverableIntent);
    }

    /**
     * set up Bluetooth as a server
     */
    @SuppressLint("MissingPermission")
    public synchronized BluetoothServer deviceAsServer(String UUIDString) {
        // Any earlier server is stopped first, closing its clients and server socket, before a new
        // listening socket opens under the config name and the given UUID. A malformed UUID string
        // throws IllegalArgumentException out of this method, while an IOException is logged and
        // yields null. synchronized keeps two calls from interleaving stop with socket setup.
        BluetoothServer bluetoothServer = BluetoothServer.getInstance();
        bluetoothServer.stop();
        if (bluetoothAdapter != null) {
            try {
                BluetoothServerSocket bluetoothServerSocket =
                        bluetoothAdapter.listenUsingRfcommWithServiceRecord(bluetoothServerConfig.ServerName, UUID.fromString(UUIDString));
                if (bluetoothServerSocket != null) {
                    // The returned server still needs startServer before it accepts clients.
                    bluetoothServer.setBluetoothServerSocket(bluetoothServerSocket);
                    return bluetoothServer;
                }
            } catch (IOException e) {
                LogTool.e(TAG, "set device as Bluetooth Server fail!", e);
            }
        }
        return null;
    }

    /**
     * as Bluetooth client when have Bluetooth server
     *
     * @return a BluetoothClient
     */
    @SuppressLint("MissingPermission")
    public BluetoothClient deviceAsClient() {
        //There is only one BluetoothClient object
        return BluetoothClient.getInstance();
    }

    /**
     * set up Bluetooth as a Bluetooth low power device
     */
    public BLEDevice deviceAsBLEDevice(Context context) {
        BLEDevice bleDevice = BLEDevice.getInstance(context);
        return bleDevice;
    }

    /**
     * The listener hears about an address only on its first sighting in the current scan; later
     * sightings just refresh the cached device. Example: a device found twice gives one
     * onFindDevice call and one cache entry.
     */
    @SuppressLint("MissingPermission")
    protected void onFindDevice(BluetoothDevice bluetoothDevice) {
        LogTool.d(TAG, "onFindDevice:" + bluetoothDevice.getAddress());
        if (scanListener != null) {
            if (!scanDeiceCache.containsKey(bluetoothDevice.getAddress())) {
                scanListener.onFindDevice(bluetoothDevice);
            }
        }
        synchronized (scanDeiceCache) {
            scanDeiceCache.put(bluetoothDevice.getAddress(), bluetoothDevice);
        }
    }

    /**
     * Are BLE supported
     */
    public boolean isSupportBle(Context context) {
        // BLE needs API 18 (JELLY_BEAN_MR2) or later plus the FEATURE_BLUETOOTH_LE system feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean initBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which the constructor
        // treats as unsupported.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }
}
