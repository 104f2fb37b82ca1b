/*
 * Stand-in for the Bluetooth door lock (a device, so not in any registry): a plain lock that
 * answers the frames of the app's lock protocol (com.norvidor.lock.bluetoothlocklibrary) from its
 * own state - its keys, battery, clock, version and open records. It serves GATT service 0xFFF0
 * with the write/notify characteristic 0xFFF1; attach() wraps the app's BluetoothGattCallback so
 * that the 20-byte packets the app writes reach the lock, and the lock's answer goes back as
 * 20-byte notifications (onCharacteristicChanged). Joining it to a connection is the test's part
 * (Robolectric's ShadowBluetoothDevice/ShadowBluetoothGatt). As a real lock, it ends the connection
 * (a disconnection reported to the app) once a reset (unbinding) is answered, and after IDLE_MS
 * without a frame (on the main looper's clock).
 */
package lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SimulatedLock {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Key types of the protocol: 1 is a super key, the only one that may change the lock. */
    public static final int SUPER_KEY = 1;
    /** How long the lock keeps a connection without a frame, in milliseconds. */
    public static final long IDLE_MS = 10_000;
    /** The status of a disconnection the other side ended (GATT_CONN_TERMINATE_PEER_USER). */
    private static final int PEER_ENDED = 19;

    /** One key of the lock: what a session with its number is checked against. */
    public static final class Key {
        public final byte[] virtualKey;
        public final byte[] originalKey;
        public final int type;

        Key(byte[] virtualKey, byte[] originalKey, int type) {
            this.virtualKey = virtualKey;
            this.originalKey = originalKey;
            this.type = type;
        }
    }

    /** One opening: by which key, and the lock's clock (minutes) then. */
    public static final class Record {
        public final int keyNumber;
        public final int keyType;
        public final long minute;

        Record(int keyNumber, int keyType, long minute) {
            this.keyNumber = keyNumber;
            this.keyType = keyType;
            this.minute = minute;
        }
    }

    private final byte[] mFactoryKey;
    private final TreeMap<Integer, Key> mKeys = new TreeMap<>();
    private final List<Record> mRecords = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mBattery = 100;
    /** The clock as the app last set it (checkTime), eight bytes; minutes since 1970 until then. */
    private byte[] mClock;
    private long mRecordsStart;
    private Integer mSessionKey;
    private byte[] mSessionSecret;
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEnd = this::endConnection;
    /** The open connection (the app's gatt and callback), or null. */
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private boolean mResetAnswered;

    /** A lock as it leaves the factory: key 0, a super key, is the factory key both ways. */
    public SimulatedLock(byte[] factoryKey) {
        mFactoryKey = factoryKey.clone();
        reset();
    }

    private void reset() {
        mKeys.clear();
        mKeys.put(0, new Key(mFactoryKey, mFactoryKey, SUPER_KEY));
        mRecords.clear();
        mRecordsStart = System.currentTimeMillis() / 60000;
        mClock = null;
        mSessionKey = null;
        mSessionSecret = null;
    }

    public synchronized Key key(int number) {
        return mKeys.get(number);
    }

    public synchronized List<Integer> keyNumbers() {
        return new ArrayList<>(mKeys.keySet());
    }

    public synchronized List<Record> records() {
        return new ArrayList<>(mRecords);
    }

    public synchronized byte[] clock() {
        return mClock == null ? null : mClock.clone();
    }

    public synchronized void setBattery(int percent) {
        mBattery = percent;
    }

    /** The lock's GATT service: 0xFFF0 with 0xFFF1 (write, notify, client config descriptor). */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * The app's callback with the lock behind it: every callback goes on to the app; each packet
     * the app writes to 0xFFF1 goes to the lock, and a whole frame is answered in 20-byte
     * notifications.
     */
    public BluetoothGattCallback attach(final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                synchronized (SimulatedLock.this) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        mGatt = gatt;
                        mApp = app;
                    } else if (mGatt == gatt) {
                        mGatt = null;
                    }
                }
                mHandler.removeCallbacks(mEnd);
                mHandler.postDelayed(mEnd, IDLE_MS);
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (!CHARACTERISTIC.equals(characteristic.getUuid())) {
                    return;
                }
                byte[] answer = receive(characteristic.getValue());
                for (int i = 0; answer != null && i < answer.length; i += 20) {
                    characteristic.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
                    app.onCharacteristicChanged(gatt, characteristic);
                }
                boolean reset;
                synchronized (SimulatedLock.this) {
                    reset = mResetAnswered;
                    mResetAnswered = false;
                }
                mHandler.removeCallbacks(mEnd);
                mHandler.postDelayed(mEnd, reset ? 0 : IDLE_MS);
            }
        };
    }

    /** Ends the open connection from the lock's side. */
    private void endConnection() {
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        synchronized (this) {
            gatt = mGatt;
            app = mApp;
            mGatt = null;
            mIncoming.reset();
        }
        if (gatt != null) {
            app.onConnectionStateChange(gatt, PEER_ENDED, BluetoothGatt.STATE_DISCONNECTED);
        }
    }

    /** Gathers packets into a frame; the answer once a whole frame is in, else null. */
    synchronized byte[] receive(byte[] packet) {
        if (packet.length >= 4 && packet[0] == 0x62 && packet[1] == 0x69 && packet[2] == 0x63 && packet[3] == 0x00) {
            mIncoming.reset();
        }
        mIncoming.write(packet, 0, packet.length);
        byte[] frame = mIncoming.toByteArray();
        if (frame.length < 8) {
            return null;
        }
        int length = (frame[4] & 0xff) | ((frame[5] & 0xff) << 8);
        if (frame.length < 8 + length) {
            return null;
        }
        mIncoming.reset();
        return answer(frame[6], frame[7], Arrays.copyOfRange(frame, 8, 8 + length));
    }

    private byte[] answer(byte command, byte id, byte[] payload) {
        switch (command) {
            case 0x11:
                return createSession(id, payload);
            case 0x16:
                return reply(id, 0, new byte[]{(byte) mBattery});
            case 0x02:
                return reply(id, 0, new byte[]{1, 0, 3});
            case 0x04:
                return openRecords(id);
            case 0x05:
                mRecords.clear();
                return reply(id, 0, new byte[0]);
            case 18:
            case 20:
            case 19:
            case 3:
            case 21:
            case 24:
                return keyCommand(command, id, payload);
            default:
                return reply(id, 7, new byte[0]);
        }
    }

    /** The session secret, encrypted with the original key of the key number asked for. */
    private byte[] createSession(byte id, byte[] payload) {
        Key key = payload.length < 1 ? null : mKeys.get((int) payload[0]);
        if (key == null) {
            return reply(id, 6, new byte[0]);
        }
        mSessionKey = (int) payload[0];
        mSessionSecret = new byte[16];
        mRandom.nextBytes(mSessionSecret);
        byte[] body = new byte[26];
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, mSessionSecret, key.originalKey), 0, body, 0, 16);
        body[16] = (byte) mBattery;
        byte[] clock = mClock != null ? mClock : minutes(System.currentTimeMillis() / 60000);
        System.arraycopy(clock, 0, body, 18, 8);
        return reply(id, 0, body);
    }

    /** Commands that carry the session key's virtual key, encrypted with the session secret. */
    private byte[] keyCommand(byte command, byte id, byte[] payload) {
        if (mSessionSecret == null || mKeys.get(mSessionKey) == null) {
            return reply(id, 2, new byte[0]);
        }
        Key session = mKeys.get(mSessionKey);
        if (payload.length < 16 || !Arrays.equals(session.virtualKey, aes(Cipher.DECRYPT_MODE, Arrays.copyOf(payload, 16), mSessionSecret))) {
            return reply(id, 4, new byte[0]);
        }
        if (command == 21) {
            mRecords.add(new Record(mSessionKey, session.type, mClock != null ? toMinutes(mClock) : System.currentTimeMillis() / 60000));
            return reply(id, 0, new byte[0]);
        }
        if (session.type != SUPER_KEY) {
            return reply(id, 3, new byte[0]);
        }
        switch (command) {
            case 18:
            case 20: {
                byte[] virtualKey = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(payload, 16, 32), mSessionSecret);
                byte[] originalKey = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(payload, 32, 48), mSessionSecret);
                int number = payload[48];
                if (number < 0 || number > 99) {
                    return reply(id, 5, new byte[0]);
                }
                mKeys.put(number, new Key(virtualKey, originalKey, payload[49]));
                return reply(id, 0, new byte[0]);
            }
            case 19:
                if (mKeys.remove((int) payload[16]) == null) {
                    return reply(id, 6, new byte[0]);
                }
                return reply(id, 0, new byte[0]);
            case 3:
                mClock = Arrays.copyOfRange(payload, 16, 24);
                return reply(id, 0, new byte[0]);
            default:
                reset();
                mResetAnswered = true;
                return reply(id, 0, new byte[0]);
        }
    }

    /** From byte 8 (the code byte's place) eight bytes of the start minute, then 4 bytes a record. */
    private byte[] openRecords(byte id) {
        byte[] start = minutes(mRecordsStart);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(start, 1, 7);
        for (Record record : mRecords) {
            long offset = Math.max(0, record.minute - mRecordsStart);
            body.write(record.keyNumber);
            body.write((record.keyType << 4) | (int) ((offset >> 16) & 0x0f));
            body.write((int) ((offset >> 8) & 0xff));
            body.write((int) (offset & 0xff));
        }
        return reply(id, start[0], body.toByteArray());
    }

    private static byte[] reply(byte id, int code, byte[] body) {
        int length = 1 + body.length;
        byte[] frame = new byte[8 + length];
        frame[0] = 0x62;
        frame[1] = 0x69;
        frame[2] = 0x63;
        frame[3] = 0x6c;
        frame[4] = (byte) (length & 0xff);
        frame[5] = (byte) ((length >> 8) & 0xff);
        frame[6] = 0x21;
        frame[7] = id;
        frame[8] = (byte) code;
        System.arraycopy(body, 0, frame, 9, body.length);
        return frame;
    }

    private static byte[] minutes(long minutes) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (minutes & 0xff);
            minutes >>= 8;
        }
        return bytes;
    }

    private static long toMinutes(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /** AES/ECB without padding, as the protocol's EncryptUtils. */
    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
