/*
 * Sends lock commands to one configured Bluetooth LE device and reports each outcome to the
 * caller's callback: a parsed reply, a send error or a timeout. A singleton holds a BLEDevice from
 * init, which must run before any command because it also creates the pending-command map and the
 * timeout flag. Each command is stored by controlID, then written at once if the link is up, or
 * after connecting and enabling notifications on service discovery. Replies in onReceiveData, send
 * errors and a background timeout loop each remove the pending entry and call onSuccess or onFail.
 * Send results and timeouts are delivered on the Android main thread through observeOn.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.altanex.bluetooth.BLECommunicateListener;
import com.altanex.bluetooth.BLEDevice;
import com.altanex.bluetooth.BuletoothTool;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LockController {
    /**
     * Holder idiom: class initialization creates the single instance once, on the first
     * getInstance call, without explicit locking.
     */
    private static class SingleHelper {
        public static LockController lockController = new LockController();
    }

    private final String TAG = "LockController";


    /**
     * Both UUID strings stay null until init fills them; every sendData and setNotifyEnable call
     * passes this service and characteristic pair.
     */
    private String server_uuid = null;

    private String characteristic_uuid = null;

    /**
     * Target of the connect path; controlDoorLock fails with code -2 while this is null.
     */
    private BluetoothDevice bluetoothDevice;
    private BLEDevice bleDevice;

    /**
     * Milliseconds, copied into each LockControlCache when it is created, so a change affects only
     * commands issued afterwards.
     */
    private long TimeOut = 6000;

    /**
     * Pending commands keyed by controlID. A second command with the same ID replaces the first
     * entry, so replies, timeouts and send errors for that ID then reach only the later callback.
     */
    private ConcurrentHashMap<Integer, LockControlCache> idControlCallbackMap;
    /**
     * Subscription of the timeout loop, set in onSubscribe; the loop emits a timeout only while
     * this is present and not disposed.
     */
    private Disposable disposable;

    /**
     * True while a timeout loop is running; startCheckControlTimeOut reads it to avoid starting a
     * second loop.
     */
    private AtomicBoolean keepCheckTimeOut;

    private LockController() {
    }

    public static LockController getInstance() {
        return SingleHelper.lockController;
    }

    /**
     * Must be called before controlDoorLock, since bleDevice, the UUIDs, the map and the flag are
     * all created here. Calling it again replaces the map, and any pending commands in the old map
     * are then never reported.
     */
    public void init(Context context) {
        bleDevice = BuletoothTool.getInstance().deviceAsBLEDevice(context.getApplicationContext());
        server_uuid = makeUUID(0xFFF0).toString();
        characteristic_uuid = makeUUID(0xFFF1).toString();
        idControlCallbackMap = new ConcurrentHashMap<>();
        keepCheckTimeOut = new AtomicBoolean(false);
    }

    /**
     * Value is in milliseconds and is read only when a command is queued.
     */
    public void setTimeOut(long timeout) {
        TimeOut = timeout;
    }

    public void setLockDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Public entry that always allows connecting, so a lock that is not connected is connected
     * first rather than rejected.
     */
    public void controlDoorLock(final LockControlCommand lockControlCommand, final LockControlCallback lockControlCallback) {
        controlDoorLock(lockControlCommand, lockControlCallback, true);
    }

    /**
     * With isConnect false and no live connection, this fails with code -3 instead of connecting.
     * Every failure code is turned into text by getErrorMsgByCode.
     */
    private void controlDoorLock(final LockControlCommand lockControlCommand, final LockControlCallback lockControlCallback, boolean isConnect) {
        // Checks run in this order: missing command first, then missing device. With a null
        // callback these failures return silently.
        if (lockControlCommand == null) {
            if (lockControlCallback != null) {
                LockControlResult lockControlResult = new LockControlResult();
                lockControlResult.setCode(-4);
                lockControlResult.setMsg(LockProtocolParser.getErrorMsgByCode(-4));
                lockControlCallback.onFail(lockControlResult);
            }
            return;
        }
        if (bluetoothDevice == null) {
            if (lockControlCallback != null) {
                LockControlResult lockControlResult = new LockControlResult();
                lockControlResult.setCode(-2);
                lockControlResult.setMsg(LockProtocolParser.getErrorMsgByCode(-2));
                lockControlCallback.onFail(lockControlResult);
            }
            return;
        }

        // bleDevice is dereferenced here, so init must already have run.
        if (bleDevice.isConnect()) {
            Observable.create(new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(final ObservableEmitter<Integer> emitter) throws Exception {
                    // The entry is stored and the timer started before the write, so a fast reply
                    // can find its cache and a send that never returns still times out.
                    final LockControlCache lockControlCache = new LockControlCache(System.currentTimeMillis(), TimeOut,
                            lockControlCallback, lockControlCommand);
                    idControlCallbackMap.put(lockControlCache.lockControlCommand.controlID, lockControlCache);
                    startCheckControlTimeOut();
                    // Runs on a new thread through subscribeOn; the integer result is then handled
                    // on the main thread.
                    int result = bleDevice.sendData(server_uuid, characteristic_uuid, lockControlCache.lockControlCommand.command);
                    Log.d(TAG, "sendData result:" + result);
                    emitter.onNext(result);
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // Looks the entry up again by ID; if a reply or the timeout already
                            // removed it, nothing more is reported for this send.
                            LockControlCache lockControlCache = idControlCallbackMap.get(lockControlCommand.controlID);
                            if (lockControlCache != null && lockControlCache.lockControlCallback != null) {
                                LockControlResult lockControlResult = null;
                                // A result of 0 keeps the entry waiting for the lock's reply;
                                // every other result removes it and reports a failure. For
                                // example, a return of -1001 removes the entry and calls onFail
                                // with code -7, and any code not listed maps to -10.
                                switch (integer) {
                                    case 0:
                                        break;
                                    case -1000:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-4, LockProtocolParser.getErrorMsgByCode(-4));
                                        break;

                                    case -1001:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-7, LockProtocolParser.getErrorMsgByCode(-7));
                                        break;

                                    case -1002:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-3, LockProtocolParser.getErrorMsgByCode(-3));

                                        break;

                                    case -1003:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-8, LockProtocolParser.getErrorMsgByCode(-8));
                                        break;

                                    case -1004:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-9, LockProtocolParser.getErrorMsgByCode(-9));
                                        break;
                                    case -1005:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-4, LockProtocolParser.getErrorMsgByCode(-4));
                                        break;
                                    default:
                                        idControlCallbackMap.remove(lockControlCommand.controlID);
                                        lockControlResult = new LockControlResult(-10, LockProtocolParser.getErrorMsgByCode(-10));
                                        break;
                                }
                                if (lockControlResult != null) {
                                    lockControlCache.lockControlCallback.onFail(lockControlResult);
                                }
                            }
                        }
                    });
        } else {
            if (isConnect) {
                // The entry is registered before connecting, so the timeout also covers connection
                // and service discovery time.
                final LockControlCache lockControlCache = new LockControlCache(System.currentTimeMillis(), TimeOut,
                        lockControlCallback, lockControlCommand);
                idControlCallbackMap.put(lockControlCache.lockControlCommand.controlID, lockControlCache);
                startCheckControlTimeOut();
                // This one listener handles the whole session: the command is written on service
                // discovery, and every reply is routed by ID in onReceiveData.
                bleDevice.connect(bluetoothDevice, new BLECommunicateListener() {
                    @Override
                    public void onConnect() {
                        Log.d(TAG, "lock controller ble onConnect");
                    }

                    @Override
                    public void onDisConnect() {
                        Log.d(TAG, "lock controller ble onDisConnect");
                    }

                    @Override
                    public void onDiscoverServices(List<BluetoothGattService> list) {
                        Log.d(TAG, "lock controller ble set notifyenable onDiscoverServices:");
                        Observable.create(new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                                // Notifications are enabled before the write so the reply can
                                // arrive through onReceiveData. setresult is only logged, so a
                                // failed enable still goes on to the 200 ms pause and the write.
                                boolean setresult = bleDevice.setNotifyEnable(server_uuid, characteristic_uuid);
                                SystemClock.sleep(200);
                                Log.d(TAG, "ble set notifyenable:" + setresult);
                                int result = bleDevice.sendData(server_uuid, characteristic_uuid, lockControlCache.lockControlCommand.command);
                                Log.d(TAG, "sendData result:" + result);
                                emitter.onNext(result);
                            }
                        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).
                                subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        // Same mapping of send results to failure codes as in the
                                        // connected path; 0 leaves the entry waiting for a reply.
                                        LockControlCache lockControlCache = idControlCallbackMap.get(lockControlCommand.controlID);
                                        if (lockControlCache != null && lockControlCache.lockControlCallback != null) {
                                            LockControlResult lockControlResult = null;
                                            switch (integer) {
                                                case 0:
                                                    break;
                                                case -1000:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-4, LockProtocolParser.getErrorMsgByCode(-4));
                                                    break;

                                                case -1001:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-7, LockProtocolParser.getErrorMsgByCode(-7));
                                                    break;

                                                case -1002:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-3, LockProtocolParser.getErrorMsgByCode(-3));

                                                    break;

                                                case -1003:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-8, LockProtocolParser.getErrorMsgByCode(-8));
                                                    break;

                                                case -1004:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-9, LockProtocolParser.getErrorMsgByCode(-9));
                                                    break;
                                                case -1005:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-4, LockProtocolParser.getErrorMsgByCode(-4));

                                                    break;
                                                default:
                                                    idControlCallbackMap.remove(lockControlCommand.controlID);
                                                    lockControlResult = new LockControlResult(-10, LockProtocolParser.getErrorMsgByCode(-10));

                                                    break;
                                            }
                                            if (lockControlResult != null) {
                                                lockControlCache.lockControlCallback.onFail(lockControlResult);
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onReceiveData(byte[] bytes) {
                        // Frames that checkData rejects (null) are dropped without a callback, and
                        // so are frames parseResponse cannot read.
                        byte[] data = LockProtocolParser.checkData(bytes);
                        if (data != null) {
                            Log.d(TAG, "onReceiveData:" + HexUtil.encodeHexStr(data));
                            LockResponse lockResponse = LockProtocolParser.parseResponse(data);
                            if (lockResponse != null) {
                                Log.d(TAG, "onReceiveData lockResponse:" + lockResponse.getCode() + " " + lockResponse.getId());
                                // The lock's own response code is passed through unchanged and
                                // looked up for its message.
                                LockControlResult lockControlResult = new LockControlResult(lockResponse.getCode(), LockProtocolParser.getErrorMsgByCode(lockResponse.getCode()));
                                // Removed in one step, so each reply answers its command only
                                // once; a reply that arrives after the timeout removed the entry
                                // finds nothing and is only logged.
                                LockControlCache lockControlCache = idControlCallbackMap.remove(lockResponse.getId());
                                if (lockControlCache != null) {
                                    // The entry has already been removed at this point, so a
                                    // command without a callback is simply dropped.
                                    if (lockControlCache.lockControlCallback == null) {
                                        return;
                                    }
                                    // Code 0 means success. The command's controltype picks the
                                    // parser that fills the result data, and NORMAL sets no data.
                                    if (lockResponse.getCode() == 0) {
                                        if (lockControlCache.lockControlCommand.controltype == LockProtocolParser.CONTROLTYPE.CREATE_SESSION) {
                                            CreateSessionResponse createSessionResponse = LockProtocolParser.parseCreateSessionResponse(data);
                                            lockControlResult.setData(createSessionResponse);
                                        } else if (lockControlCache.lockControlCommand.controltype == LockProtocolParser.CONTROLTYPE.QUERY_BATTERY) {
                                            QueryBatteryResponse queryBatteryResponse = LockProtocolParser.parseQueryBattery(data);
                                            lockControlResult.setData(queryBatteryResponse);
                                        } else if (lockControlCache.lockControlCommand.controltype == LockProtocolParser.CONTROLTYPE.QUERY_OPENRECORD) {
                                            QueryOpenRecordResponse queryOpenRecordResponse = LockProtocolParser.parseOpenRecord(data);
                                            lockControlResult.setData(queryOpenRecordResponse);
                                        } else if (lockControlCache.lockControlCommand.controltype == LockProtocolParser.CONTROLTYPE.QUERY_VERSION) {
                                            QueryVersionResponse queryVersionResponse = LockProtocolParser.parseVersion(data);
                                            lockControlResult.setData(queryVersionResponse);
                                        } else if (lockControlCache.lockControlCommand.controltype == LockProtocolParser.CONTROLTYPE.NORMAL) {

                                        }
                                        lockControlCache.lockControlCallback.onSuccess(lockControlResult);
                                    } else {
                                        // Any non-zero code from the lock goes to onFail with that
                                        // same code.
                                        lockControlCache.lockControlCallback.onFail(lockControlResult);
                                    }
                                } else {
                                    Log.d(TAG, "onReceiveData lockControlCache is null");
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
            } else {
                // Reached only from the private overload with isConnect false, when there is no
                // connection; no entry is stored and no timer is started.
                if (lockControlCallback != null) {
                    LockControlResult lockControlResult = new LockControlResult();
                    lockControlResult.setCode(-3);
                    lockControlResult.setMsg(LockProtocolParser.getErrorMsgByCode(-3));
                    lockControlCallback.onFail(lockControlResult);
                }
            }
        }
    }

    // Expands a 16-bit UUID onto the Bluetooth base UUID
    private UUID makeUUID(int number) {
        // For example, 0xFFF0 is formatted with %04x as fff0, giving
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", Integer.valueOf(number)));
    }

    /**
     * Synchronized on this instance, as is the emptiness check inside the loop. A caller that
     * stores an entry and then arrives here either finds the loop still running, so it will see
     * the entry, or finds the flag cleared and starts a new loop.
     */
    private synchronized void startCheckControlTimeOut() {
        if (!keepCheckTimeOut.get()) {
            keepCheckTimeOut.set(true);
            Observable.create(new ObservableOnSubscribe<LockControlCache>() {
                @Override
                public void subscribe(ObservableEmitter<LockControlCache> emitter) throws Exception {
                    // Rescans the whole map again and again while the flag stays set. The
                    // ConcurrentHashMap iterator tolerates entries being added or removed during
                    // the scan.
                    while (keepCheckTimeOut.get()) {
                        Iterator<Map.Entry<Integer, LockControlCache>> iterator = idControlCallbackMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, LockControlCache> entry = iterator.next();
                            LockControlCache lockControlCache = entry.getValue();
                            // Example: with startTime 1000 and timeout 6000, the entry expires
                            // once the clock reads 7001 (6001 > 6000); at 7000 it is still
                            // pending.
                            if (System.currentTimeMillis() - lockControlCache.startTime > lockControlCache.timeout) {
                                // Conditional removal succeeds only if this exact entry is still
                                // present; if a reply or a send error removed it first, it is
                                // skipped, so that command gets no second report.
                                if (!idControlCallbackMap.remove(entry.getKey(), lockControlCache)) {
                                    continue;
                                }
                                // Without a live subscription the loop stops: it clears the flag,
                                // drops every pending entry without calling its callback, and
                                // completes.
                                if (disposable != null && !disposable.isDisposed()) {
                                    emitter.onNext(lockControlCache);
                                } else {
                                    keepCheckTimeOut.set(false);
                                    Log.d("TAG", "CheckControlTimeOut onComplete 1");
                                    idControlCallbackMap.clear();
                                    emitter.onComplete();
                                    break;
                                }
                            }
                        }
                        // Takes the same lock as startCheckControlTimeOut, so clearing the flag
                        // cannot interleave with a caller testing it.
                        synchronized (LockController.this) {
                            if (idControlCallbackMap.isEmpty()) {
                                keepCheckTimeOut.set(false);
                                Log.d("TAG", "CheckControlTimeOut onComplete 2");
                                emitter.onComplete();
                                break;
                            }
                        }
                    }
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LockControlCache>() {
                @Override
                public void onSubscribe(Disposable d) {
                    Log.d(TAG, "CheckControlTimeOut onSubscribe:" + idControlCallbackMap.size());
                    disposable = d;
                }

                @Override
                public void onNext(LockControlCache lockControlCache) {
                    Log.d(TAG, "lockControlCommand is timeout:" + (lockControlCache.lockControlCommand != null ? lockControlCache.lockControlCommand.controlID : ""));
                    LockControlResult lockControlResult = new LockControlResult(-5, LockProtocolParser.getErrorMsgByCode(-5));
                    if (lockControlCache.lockControlCallback != null) {
                        lockControlCache.lockControlCallback.onFail(lockControlResult);
                    }
                }

                // Errors from the loop are only logged; the flag is not reset here.
                @Override
                public void onError(Throwable e) {
                    Log.d(TAG, "CheckControlTimeOut onError");
                }

                @Override
                public void onComplete() {
                    Log.d("TAG", "CheckControlTimeOut onComplete 3");

                }
            });
        }
    }
}
