/*
 * Manages one Bluetooth LE GATT link as a process-wide singleton. connect() starts connectGatt,
 * and the GATT callback turns each state change, service discovery and notification into a
 * BLEEvent posted on EventBus. onMessageEvent receives those events on the main thread and
 * forwards them to the stored BLECommunicateListener. The isConnect and isConnecting flags are
 * shared between the callback thread and callers, and sendData and setNotifyEnable return failure
 * until STATE_CONNECTED has arrived. sendData splits a payload into packets of spliteSize bytes
 * and writes them one after another, while setNotifyEnable toggles notifications through a
 * characteristic descriptor. A disconnect closes and clears the GATT handle and unregisters from
 * EventBus, so the next connect() registers again and opens a fresh handle.
 */
package com.altanex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 连接蓝牙步骤:
 * 1.初始化bleDevice,并设置分包尺寸{@link #setSpliteSize(int)}
 * <p>
 * 2.调用{@link #connect(BluetoothDevice, BLECommunicateListener)},可多次调用，connect内会判断是否已经连接，
 * 如果已经连接，只是回调。
 * <p>
 * 3.调用{@link #sendData(String, String, byte[])}发送数据
 * <p>
 * 4.建立连接后，会回调{@link BLECommunicateListener#onDiscoverServices(List)},可以使用{@link #setNotifyEnable(String, String, boolean)}{@link #setNotifyEnable(String, String)}设置监听接收事件后，或者使用{@link #stopNotifyEnable(String, String, boolean)}{@link #stopNotifyEnable(String, String)}取消监听
 * <p>
 * 5.建立连接后，会收到回调{@link BLECommunicateListener#onConnect()}，当收到设备回复的指令数据后，{@link BLECommunicateListener#onReceiveData(byte[])}会被回调
 * <p>
 * 注意：接口中传的是字符串UUID,例如："00002902-0000-1000-8000-00805f9b34fb"
 */
public final class BLEDevice {
    private final String TAG = "BluetoothComm";
    /**
     * 用于设置Characteristic的value,以使Characteristic能触发onCharacteristicChanged用于接收数据
     */
    private final static String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Volatile because the GATT callback thread clears it on disconnect while sendData and
     * setNotifyEnable read it on caller threads.
     */
    private volatile BluetoothGatt bluetoothGatt;
    /**
     * Maximum bytes per written packet, with a default of 20; it must be positive because sendData
     * divides the payload length by it.
     */
    private int spliteSize = 20;//分包大小
    /**
     * Set to true once the link reports STATE_CONNECTED.
     */
    private AtomicBoolean isConnect = new AtomicBoolean(false);
    /**
     * True while a connectGatt attempt is pending, so a second connect() does not start another.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Replaced on every connect() call, so only the most recent caller receives events.
     */
    private BLECommunicateListener communicateListener;
    /**
     * Set by each getInstance call; connectGatt uses the last context passed in.
     */
    private Context context;

    private BLEDevice() {
    }

    /**
     * Holder class: the JVM creates the single BLEDevice lazily and thread-safely the first time
     * getInstance touches it.
     */
    private static class SingleInstance {
        public final static BLEDevice bleDevice = new BLEDevice();
    }

    /**
     * Overwrites the stored context on every call, even while a connection is open.
     */
    protected static BLEDevice getInstance(Context context) {
        SingleInstance.bleDevice.context = context;
        return SingleInstance.bleDevice;
    }

    /**
     * 设置分包大小
     */
    public void setSpliteSize(int spliteSize) {
        // Affects only later sendData calls and must be greater than zero.
        this.spliteSize = spliteSize;
    }

    /**
     * Stores the listener and starts a GATT connection unless one is open or pending; the outcome
     * arrives later through onMessageEvent.
     */
    public void connect(BluetoothDevice device, BLECommunicateListener communicateListener) {
        this.communicateListener = communicateListener;
        // When already connected, onConnect is called at once on the caller's thread instead of
        // through EventBus.
        if (isConnect.get()) {
            if (this.communicateListener != null)
                this.communicateListener.onConnect();
            return;
        }
        Log.d(TAG, "ble start connect:" + Thread.currentThread().getName());
        // Registration happens before the pending check, so the instance stays subscribed even
        // when this call returns without starting a connection.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only the caller that flips false to true starts connectGatt; a repeated or concurrent
        // call returns here and relies on the pending attempt's events.
        if (!isConnecting.compareAndSet(false, true)) {
            return;
        }
        // autoConnect false asks for a direct connection attempt; the callback runs on a thread
        // owned by the Bluetooth stack, so results reach the listener through EventBus instead of
        // direct calls.
        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.d(TAG, "onConnectionStateChange Thread:" + Thread.currentThread().getName() + "   " + newState);
                switch (newState) {
                    // Both flags are updated before posting, so sendData and setNotifyEnable
                    // already accept calls by the time the listener sees onConnect.
                    case BluetoothGatt.STATE_CONNECTED:
                        isConnect.set(true);
                        isConnecting.set(false);
                        // The field may not be assigned yet when this arrives, so the callback's
                        // own gatt is used.
                        gatt.discoverServices();
                        // Type 0 maps to onConnect in onMessageEvent.
                        BLEEvent bleEventConnectSuccess = new BLEEvent(0, null);
                        EventBus.getDefault().post(bleEventConnectSuccess);
                        break;
                    // Closing and clearing the handle releases the GATT client, so a later
                    // connect() must call connectGatt again; clearing isConnecting also lets that
                    // call through.
                    case BluetoothGatt.STATE_DISCONNECTED:
                        isConnect.set(false);
                        isConnecting.set(false);
                        if (null != bluetoothGatt)
                            bluetoothGatt.close();
                        bluetoothGatt = null;
                        // Type 1 also makes onMessageEvent unregister this instance from EventBus.
                        BLEEvent bleEventDisConnect = new BLEEvent(1, null);
                        EventBus.getDefault().post(bleEventDisConnect);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.d(TAG, "onServicesDiscovered:" + Thread.currentThread().getName() + "    " + status);
                // A failed discovery posts nothing, so onDiscoverServices is not called for that
                // connection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Type 3 carries the service list, which onMessageEvent casts back to
                    // List<BluetoothGattService>.
                    BLEEvent bleEventDiscoverServices = new BLEEvent(3, gatt.getServices());
                    EventBus.getDefault().post(bleEventDiscoverServices);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Log.d(TAG, "onCharacteristicRead:" + Thread.currentThread().getName() + "    " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.d(TAG, "onCharacteristicWrite:" + Thread.currentThread().getName() + "    " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // The characteristic's value is captured when the notification arrives and is
                // delivered as type 2, the raw bytes of one notification.
                BLEEvent bleEventReceiveData = new BLEEvent(2, characteristic.getValue());
                EventBus.getDefault().post(bleEventReceiveData);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.d(TAG, "onDescriptorRead:" + Thread.currentThread().getName() + "    ");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.d(TAG, "onDescriptorWrite:" + Thread.currentThread().getName() + "    ");
            }
        });
        // connectGatt can return null. Clearing the flag lets a later connect() try again.
        if (bluetoothGatt == null) {
            isConnecting.set(false);
        }
    }


    /**
     * 分包发送数据
     * <p>
     *
     * @return 0成功
     *         -1000无数据
     *         -1001 service或characteristic为null
     *         -1002ble未连接
     *         -1003特征不支持写
     *         -1004写数据失败
     *         -1005未获取到指定service,或获取到service没有指定Characteristic
     */
    public synchronized int sendData(String serviceUUIDStr, String characteristicUUIDStr, byte[] datas) {
        // The checks run in order, so the first failing condition decides the code: empty data is
        // reported before a null UUID, and a null UUID before a closed link. synchronized keeps
        // packets from two concurrent calls from interleaving, and each call blocks its thread for
        // about 250 ms per packet.
        if (datas == null || datas.length == 0) {
            return -1000;
        }
        if (serviceUUIDStr == null || characteristicUUIDStr == null) {
            return -1001;
        }
        if (bluetoothGatt == null || !isConnect.get()) {
            return -1002;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed string instead of
        // returning an error code.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUUIDStr));
        BluetoothGattCharacteristic gattCharacteristic;
        if (service == null || (gattCharacteristic = service.getCharacteristic(UUID.fromString(characteristicUUIDStr))) == null) {
            return -1005;
        }
        int properties = gattCharacteristic.getProperties();
        // Each mask keeps one bit, so their OR is zero only when the characteristic supports
        // neither write with response nor write without response.
        if (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE)
                | (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            Log.e(TAG, "this characteristic not support write!");
            return -1003;
        }

        //分包发送
        int area = (int) Math.ceil(datas.length * 1.0 / spliteSize);//根据分包大小判断总共要分成几个包
        for (int i = 0; i < area; i++) {
            byte[] subContent;
            // In the same example dif is 45, then 25, then 5, which gives packets of 20, 20 and 5
            // bytes.
            int dif = datas.length - spliteSize * i;//剩余数据长度
            if (dif < spliteSize) {//包装剩余数据
                subContent = new byte[dif];
            } else {//包装分包内容
                subContent = new byte[spliteSize];
            }
            //拷贝数据
            System.arraycopy(datas, spliteSize * i, subContent, 0, (dif < spliteSize ? dif : spliteSize));
            // One characteristic object is reused for every packet, so its value is set right
            // before each write.
            gattCharacteristic.setValue(subContent);
            // The field is read once into a local because the disconnect callback may null it
            // between packets; a link lost mid-payload returns -1002 after the earlier packets
            // have already gone out.
            BluetoothGatt gatt = bluetoothGatt;
            if (gatt == null) {
                return -1002;
            }

            // writeCharacteristic only starts the write; false means it could not start, and the
            // remaining packets are not sent.
            if (!gatt.writeCharacteristic(gattCharacteristic)) {
                return -1004;
            }
            try {
                // The fixed pause spaces out the writes because their completion,
                // onCharacteristicWrite, is only logged and never waited on; an interrupt is
                // printed and the loop continues.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Runs on the main thread for each BLEEvent posted while this instance is registered and maps
     * type codes 0 to 3 onto listener calls; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BLEEvent event) {
        switch (event.type) {
            case 0://收到连接成功事件
                if (communicateListener != null) {
                    Log.d(TAG, "communicateListener not null");
                    communicateListener.onConnect();
                } else {
                    Log.d(TAG, "communicateListener null");
                }
                break;
            case 1://收到断开连接事件
                if (communicateListener != null) {
                    Log.d(TAG, "communicateListener not null");
                    communicateListener.onDisConnect();
                } else {
                    Log.d(TAG, "communicateListener null");
                }
                // After a disconnect no further events are delivered until connect() registers
                // again.
                EventBus.getDefault().unregister(this);
                break;
            case 3:
                if (communicateListener != null) {
                    Log.d(TAG, "communicateListener not null");
                    // The unchecked cast relies on type 3 events being posted only with
                    // gatt.getServices().
                    communicateListener.onDiscoverServices((List<BluetoothGattService>) event.data);
                } else {
                    Log.d(TAG, "communicateListener null");
                }
                break;
            case 2:
                if (communicateListener != null)
                    communicateListener.onReceiveData((byte[]) event.data);
                break;
        }
    }

    public boolean stopNotifyEnable(String serviceUUIDStr, String characteristicUUIDStr) {
        return stopNotifyEnable(serviceUUIDStr, characteristicUUIDStr, false);
    }

    /**
     * 停止监听接收
     */
    public boolean stopNotifyEnable(String serviceUUIDStr, String characteristicUUIDStr, boolean needCharacteristicUUID) {
        // Same path as enabling notifications, but with notification turned off and the descriptor
        // set to the disable value.
        return setNotifyEnable(serviceUUIDStr, characteristicUUIDStr, needCharacteristicUUID, false);
    }

    public boolean setNotifyEnable(String serviceUUIDStr, String characteristicUUIDStr) {
        return setNotifyEnable(serviceUUIDStr, characteristicUUIDStr, false);
    }

    /**
     * 监听接收
     */
    public boolean setNotifyEnable(String serviceUUIDStr, String characteristicUUIDStr, boolean needCharacteristicUUID) {
        return setNotifyEnable(serviceUUIDStr, characteristicUUIDStr, needCharacteristicUUID, true);
    }

    /**
     * Returns false at the first failing step, and steps already done, such as the local
     * notification setting, are not undone. true means the descriptor write was started, not that
     * the remote device acknowledged it, because its completion reaches only onDescriptorWrite,
     * which logs it.
     */
    private boolean setNotifyEnable(String serviceUUIDStr, String characteristicUUIDStr, boolean needCharacteristicUUID, boolean enable) {
        if (TextUtils.isEmpty(serviceUUIDStr) || TextUtils.isEmpty(characteristicUUIDStr)) {
            return false;
        }
        if (bluetoothGatt == null || !isConnect.get()) {
            return false;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceUUIDStr));
        if (bluetoothGattService == null) {
            return false;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic
                = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUUIDStr));
        if (bluetoothGattCharacteristic == null) {
            return false;
        }
        // The local notification routing changes first; the remote device changes only when the
        // descriptor below is written.
        if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
            return false;
        }

        BluetoothGattDescriptor bluetoothGattDescriptor;
        // With the default false the lookup uses the client characteristic configuration
        // descriptor; true looks up a descriptor that shares the characteristic's own UUID.
        if (needCharacteristicUUID) {//true使用特征自身的UUID查找描述符； false使用客户端特征配置描述符
            bluetoothGattDescriptor
                    = bluetoothGattCharacteristic.getDescriptor(bluetoothGattCharacteristic.getUuid());
        } else {
            bluetoothGattDescriptor
                    = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        }
        if (bluetoothGattDescriptor == null) {
            return false;
        }
        // Only notifications are switched on or off here; indications are never requested.
        bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(bluetoothGattDescriptor)) {
            return false;
        }

        // The same local setting is applied again after the descriptor write has started, and its
        // result decides the return value.
        if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
            return false;
        }
        return true;
    }

    /**
     * Releases the GATT handle and resets both flags without posting a disconnect event, so the
     * listener's onDisConnect is not called. The field keeps the closed handle, but the cleared
     * isConnect makes sendData and setNotifyEnable refuse work.
     */
    public void close() {
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        EventBus.getDefault().unregister(this);
        isConnect.set(false);
        isConnecting.set(false);
    }

    public boolean isConnect() {
        return isConnect.get();
    }
}
