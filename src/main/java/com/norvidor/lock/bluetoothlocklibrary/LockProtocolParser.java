/*
 * Builds the byte frames sent to the lock and decodes the frames it sends back. Each builder draws
 * the next message id from a shared counter. It writes an 8-byte header: three marker bytes, a
 * fourth byte, a little-endian payload length, a command code and the id. The frame is returned in
 * a LockControlCommand tagged with a CONTROLTYPE. Incoming chunks pass through checkData, which
 * holds a partial frame in a static buffer until its declared length has arrived, and the whole
 * frame then goes to parseResponse or one of the typed parsers. The counter and the buffer are
 * static, so every caller shares them.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class LockProtocolParser {
    public static final byte Super_key = 1;//超级密钥
    public static final byte Ordinary_key = 2;//普通密钥
    public static final byte Panel_key = 3;//面板密钥
    public static final byte Fingerprint_key = 4;//指纹密钥
    public static final byte Dynamic_key = 5;//动态密钥
    public static final byte Mechanical_key = 6;//机械密钥
    public static final byte Card_key = 7;//IC密钥

    /**
     * Source of the one-byte message id written at frame index 7. A reply's byte 7 can then be
     * matched against the msgState kept in the returned command.
     */
    private static AtomicInteger commandIdCounter = new AtomicInteger(0);//命令id

    /**
     * Expands a 16-bit short UUID into the full 128-bit Bluetooth base form;
     * String.format(UUID_FORMAT, 0x1234) gives 00001234-0000-1000-8000-00805f9b34fb.
     */
    protected final static String UUID_FORMAT = "0000%04x-0000-1000-8000-00805f9b34fb";

    /**
     * 查询开锁记录
     */
    public static LockControlCommand queryOpenLockRecord() {
        // The draw that returns any value above 255 resets the counter and uses 0 instead, so
        // msgState stays within 0..255 and equals the unsigned value of frame byte 7.
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        //指令
        byte[] data = new byte[]
                {0x62, 0x69, 0x63, 0x00/*标志码*/, 0x00, 00/*数据长度*/, 0x04/*命令码*/, (byte) msgState/*状态*/};
        // Header-only frame of 8 bytes: payload length 0 and command code 0x04.
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.QUERY_OPENRECORD);
        return info;
    }

    /**
     * 删除开锁记录
     */
    public static LockControlCommand deleOpenLockRecord() {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        //指令
        byte[] data = new byte[]
                {0x62, 0x69, 0x63, 0x00/*标志码*/, 0x00, 00/*数据长度*/, 0x05/*命令码*/, (byte) msgState/*状态*/};
        // Same header-only layout as queryOpenLockRecord with command code 0x05; it is tagged
        // NORMAL because the reply only carries an id and a code.
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }


    //创建一组新的密钥
    public static LockControlCommand createNewSession(byte opernation) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // Payload length 1, so the frame is 9 bytes and its single payload byte is the permission
        // byte passed in.
        byte[] data = new byte[]{0x62, 0x69, 0x63, 0x00/*标志码*/, 0x01, 00/*数据长度*/, 0x11/*命令码*/, (byte) msgState/*状态*/, opernation/*密钥操作权限*/};
        // Tagged CREATE_SESSION; the reply for this command has the layout that
        // parseCreateSessionResponse reads.
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.CREATE_SESSION);
        return info;
    }

    /**
     * 生成临时密码
     *
     * @param key 主密钥/主密码
     */
    public static String generateTmpKey(byte[] key, long time) {

        // Cuts the time down to 10-minute steps. For example, 1,200,000 ms / 60 / 1000 / 10 gives
        // 2, and its hex string goes to HexUtil with a 16-byte zero array. Any two calls with the
        // same key inside one 10-minute window therefore produce the same code.
        byte[] timeByte = HexUtil.hexStringToBytes(Integer.toHexString((int) (time / 60 / 1000 / 10))//动态码10分钟（600s）
                , new byte[16]);//16个0
        // keyByte must hold at least 16 bytes, because the loop below copies four 4-byte groups
        // from offsets 0, 4, 8 and 12, and arraycopy throws otherwise.
        byte[] keyByte = EncryptUtils.aesEncrypt(key, timeByte);
        long value = 0;
        for (int i = 0; i < 4; i++) {
            byte[] temp = new byte[4];
            System.arraycopy(keyByte, i * 4, temp, 0, temp.length);
            value += DataTranslateUtil.bitesToLong(temp);//每组有4个字节组成的数字累加
        }
        // For a non-negative sum, the remainder keeps only the last six decimal digits and is not
        // zero-padded, so a sum ending in 004321 yields "4321".
        return value % 1000000 + "";
    }

    /**
     * 创建秘钥
     *
     * @param key          秘钥
     * @param availtime    时效起始
     * @param invalidtime  时效终止
     * @param cycle        是否循环
     * @param LockMasterPw 主密钥
     */
    public static LockControlCommand createKey(byte[] key, byte[] availtime, byte[] invalidtime, byte cycle, byte num, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // The 58-byte frame is an 8-byte header plus a declared 50-byte payload. The payload is
        // three encrypted fields, then cycle and num. The three ciphertexts must total 48 bytes
        // (16 each, for example) to fill the frame exactly. More than that makes the cycle or num
        // write throw.
        byte[] data = new byte[50 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        // The length is written little-endian, low byte at index 4 and high byte at index 5, so 50
        // becomes 0x32, 0x00.
        data[4] = (50 & 0xff) & 0xff;//数据长度
        data[5] = (50 >> 8) & 0xff;//数据长度
        data[6] = 18;//命令码
        data[7] = (byte) msgState;

        // Each field is encrypted separately under LockMasterPw and placed right after the
        // previous one. Later offsets therefore come from the ciphertext lengths, not from fixed
        // positions.
        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);

        byte[] availtimeBytes = EncryptUtils.aesEncrypt(availtime, LockMasterPw);
        System.arraycopy(availtimeBytes, 0, data, 8 + keyBytes.length, availtimeBytes.length);

        byte[] invalidtimeBytes = EncryptUtils.aesEncrypt(invalidtime, LockMasterPw);
        System.arraycopy(invalidtimeBytes, 0, data, 8 + keyBytes.length + availtimeBytes.length, invalidtimeBytes.length);

        data[8 + keyBytes.length + availtimeBytes.length + invalidtimeBytes.length] = cycle;
        data[8 + keyBytes.length + availtimeBytes.length + invalidtimeBytes.length + 1] = num;

        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 更新秘钥
     *
     * @param key          秘钥
     * @param availtime    时效起始
     * @param invalidtime  时效终止
     * @param cycle        是否循环
     * @param LockMasterPw 主密钥
     */
    public static LockControlCommand updateKey(byte[] key, byte[] availtime, byte[] invalidtime, byte cycle, byte num, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // Same 58-byte layout and field order as createKey; only command code 20 differs, so a
        // layout change in one must be mirrored in the other.
        byte[] data = new byte[50 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        data[4] = (50 & 0xff) & 0xff;//数据长度
        data[5] = (50 >> 8) & 0xff;//数据长度
        data[6] = 20;//命令码
        data[7] = (byte) msgState;

        //使用主密码，加密密码
        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);

        //使用主密码，加密时效起始
        byte[] availtimeBytes = EncryptUtils.aesEncrypt(availtime, LockMasterPw);
        System.arraycopy(availtimeBytes, 0, data, 8 + keyBytes.length, availtimeBytes.length);

        //使用主密码，加密时效终止
        byte[] invalidtimeBytes = EncryptUtils.aesEncrypt(invalidtime, LockMasterPw);
        System.arraycopy(invalidtimeBytes, 0, data, 8 + keyBytes.length + availtimeBytes.length, invalidtimeBytes.length);

        data[8 + keyBytes.length + availtimeBytes.length + invalidtimeBytes.length] = cycle;
        data[8 + keyBytes.length + availtimeBytes.length + invalidtimeBytes.length + 1] = num;

        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 删除秘钥
     *
     * @param key          秘钥
     * @param num          编号
     * @param LockMasterPw 主密钥
     */
    public static LockControlCommand deleKey(byte[] key, byte num, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // The 25-byte frame carries a 17-byte payload: the encrypted key, then the key number at 8
        // + keyBytes.length. This fits only if the ciphertext is 16 bytes; a longer one makes the
        // num write throw.
        byte[] data = new byte[17 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        data[4] = (17 & 0xff) & 0xff;//数据长度
        data[5] = (17 >> 8) & 0xff;//数据长度
        data[6] = 19;//命令码
        data[7] = (byte) msgState;

        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);

        data[8 + keyBytes.length] = num;
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 查询剩余电量命令
     */
    public static LockControlCommand queryRemainingBattery() {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // Header-only frame with command code 0x16; tagged QUERY_BATTERY, whose reply
        // parseQueryBattery reads.
        byte[] data = new byte[]{0x62, 0x69, 0x63, 0x00, 0x00, 00, 0x16, (byte) msgState};
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.QUERY_BATTERY);
        return info;
    }

    /**
     * 恢复出厂设置
     */
    public static LockControlCommand reset(byte[] key, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // The 24-byte frame's 16-byte payload is just the encrypted key; command code 24.
        byte[] data = new byte[16 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        data[4] = (16 & 0xff) & 0xff;//数据长度
        data[5] = (16 >> 8) & 0xff;//数据长度
        data[6] = 24;//命令码
        data[7] = (byte) msgState;

        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 释放锁把手
     */
    public static LockControlCommand openLock(byte[] key, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // Byte-for-byte the same layout as reset, differing only in command code 21.
        byte[] data = new byte[16 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        data[4] = (16 & 0xff) & 0xff;//数据长度
        data[5] = (16 >> 8) & 0xff;//数据长度
        data[6] = 21;//命令码
        data[7] = (byte) msgState;

        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 时间校验
     */
    public static LockControlCommand checkTime(byte[] key, byte[] time, byte[] LockMasterPw) {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // The 32-byte frame's 24-byte payload is the encrypted key followed by the time bytes as
        // given, not encrypted. The key ciphertext and time must total 24 bytes (16 + 8) to fit.
        byte[] data = new byte[24 + 8];
        data[0] = 0x62/*标志码*/;
        data[1] = 0x69/*标志码*/;
        data[2] = 0x63/*标志码*/;
        data[3] = 0x00/*标志码*/;
        data[4] = (24 & 0xff) & 0xff;//数据长度
        data[5] = (24 >> 8) & 0xff;//数据长度
        data[6] = 3;//命令码
        data[7] = (byte) msgState;

        byte[] keyBytes = EncryptUtils.aesEncrypt(key, LockMasterPw);
        System.arraycopy(keyBytes, 0, data, 8, keyBytes.length);
        System.arraycopy(time, 0, data, 8 + keyBytes.length, time.length);
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.NORMAL);
        return info;
    }

    /**
     * 版本查询命令
     */
    public static LockControlCommand queryVersion() {
        int msgState = commandIdCounter.getAndAdd(1);//用来标识一组消息的状态
        if (msgState > 255) {
            commandIdCounter.set(0);
            msgState = 0;
        }
        // Header-only frame with command code 0x02; tagged QUERY_VERSION, whose reply parseVersion
        // reads.
        byte[] data = new byte[]{0x62, 0x69, 0x63, 0x00/*标志码*/, 0x00, 00/*数据长度*/, 0x02/*命令码*/, (byte) msgState/*状态*/};
        LockControlCommand info = new LockControlCommand(data, msgState, CONTROLTYPE.QUERY_VERSION);
        return info;
    }


    /**
     * Bytes received so far of a reply whose payload is longer than the chunk it arrived in. It is
     * shared by all callers and is cleared when a full frame is returned or a continuation chunk
     * arrives with no valid start cached.
     */
    private static byte[] dataCache = null;

    /**
     * 检查数据完整性
     */
    protected static byte[] checkData(byte[] data) {
        // Returns a complete frame, or null either when more chunks are needed or when the input
        // was dropped. The return value does not say which of the two happened.
        if (data != null && data.length > 0) {
            // A chunk that starts with the three marker bytes is taken as the start of a new
            // reply; any other chunk is taken as a continuation.
            if (data[0] == 0x62/*标志码*/ && data[1] == 0x69/*标志码*/ && data[2] == 0x63/*标志码*/) {//第一条消息
                // Only a start with fourth byte 0x6c and command code 0x21 is accepted. Any other
                // start returns null and leaves dataCache as it was.
                if (data[3] == 0x6c) {
                    // The length is masked on both bytes and read as unsigned 0..65535, so 0x0a,
                    // 0x00 gives 10.
                    int datalen = ((data[5] & 0xff) << 8) | (data[4] & 0xff);
                    byte commandCode = data[6];
                    if (commandCode == 0x21) {
                        byte msgState = data[7];
                        // The frame is complete once the bytes after the header cover the declared
                        // length. Any extra trailing bytes are cut off, so a 30-byte chunk
                        // declaring 10 returns its first 18 bytes.
                        if (datalen <= data.length - 8) {
                            byte[] result = new byte[datalen + 8];
                            System.arraycopy(data, 0, result, 0, result.length);
                            dataCache = null;
                            return result;
                        } else {

                            dataCache = null;
                            // The partial frame is copied into the cache to wait for more chunks.
                            dataCache = new byte[data.length];
                            System.arraycopy(data, 0, dataCache, 0, data.length);
                        }
                    }

                }

            } else {//如果不是第一条消息，进行拼包

                // A continuation is appended only when a cached frame start exists; with nothing
                // cached the chunk is dropped.
                if (dataCache != null) {
                    if (dataCache[0] == 0x62/*标志码*/ && dataCache[1] == 0x69/*标志码*/ && dataCache[2] == 0x63/*标志码*/) {


                        // Append the chunk and check the merged buffer again. For example, with a
                        // declared length of 30, a first chunk of 20 bytes holds only 12 of the
                        // payload. After a second chunk of 20 bytes the buffer is 40 bytes, 40 - 8
                        // >= 30, so 38 bytes are returned.
                        byte[] tempData = new byte[dataCache.length + data.length];
                        System.arraycopy(dataCache, 0, tempData, 0, dataCache.length);
                        System.arraycopy(data, 0, tempData, dataCache.length, data.length);
                        dataCache = tempData;
                        return checkData(dataCache);

                    } else {
                        dataCache = null;
                    }
                } else {
                    dataCache = null;
                }

            }
        }
        return null;
    }

    /**
     * 解析响应数据
     */
    protected static LockResponse parseResponse(byte[] btData) {
        // Decodes only the reply id (byte 7) and the result code (byte 8). On a marker,
        // fourth-byte or command mismatch the object keeps its default fields. Any exception, such
        // as one from a frame under 9 bytes, is printed and swallowed, so the result is never
        // null.
        LockResponse response = new LockResponse();
        try {
            if (btData[0] == 0x62/*标志码*/ && btData[1] == 0x69/*标志码*/ && btData[2] == 0x63/*标志码*/) {
                if (btData[3] == 0x6c) {
                    int datalen = ((btData[5] & 0xff) << 8) | btData[4];


                    byte commandCode = btData[6];
                    if (commandCode == 0x21) {
                        byte id = btData[7];
                        byte code = btData[8];
                        response.setId(id);
                        response.setCode(code);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * 解析创建临时秘钥响应值
     */
    protected static CreateSessionResponse parseCreateSessionResponse(byte[] btData) {
        CreateSessionResponse response = new CreateSessionResponse();
        try {
            if (btData[0] == 0x62/*标志码*/ && btData[1] == 0x69/*标志码*/ && btData[2] == 0x63/*标志码*/) {
                if (btData[3] == 0x6c) {
                    int datalen = ((btData[5] & 0xff) << 8) | btData[4];
                    byte commandCode = btData[6];
                    if (commandCode == 0x21) {

                        byte id = btData[7];
                        byte code = btData[8];
                        response.setId(id);
                        response.setCode(code);
                        // After the id and code come the key at bytes 9..24, the battery at byte
                        // 25 and the time at bytes 27..34; byte 26 is not read. A frame shorter
                        // than 35 bytes throws at the time copy, after the key and battery may
                        // already be set.
                        byte[] tmpKey = new byte[16];
                        System.arraycopy(btData, 9, tmpKey, 0, tmpKey.length);
                        response.tmpKey = tmpKey;

                        response.battery = btData[25];

                        byte[] currentTime = new byte[8];
                        System.arraycopy(btData, 27, currentTime, 0, currentTime.length);
                        response.currentTime = currentTime;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * One tag per reply shape. CREATE_SESSION, QUERY_BATTERY, QUERY_OPENRECORD and QUERY_VERSION
     * each have a parser here that reads more than the id and code, while NORMAL matches what
     * parseResponse reads.
     */
    protected enum CONTROLTYPE {
        CREATE_SESSION, QUERY_BATTERY, QUERY_OPENRECORD, QUERY_VERSION, NORMAL
    }

    /**
     * 解析电池电量响应值
     * 这里电池值是十进制来表示
     */
    protected static QueryBatteryResponse parseQueryBattery(byte[] btData) {
        QueryBatteryResponse queryBatteryResponse = new QueryBatteryResponse();
        try {
            if (btData[0] == 0x62/*标志码*/ && btData[1] == 0x69/*标志码*/ && btData[2] == 0x63/*标志码*/) {
                if (btData[3] == 0x6c) {
                    int datalen = ((btData[5] & 0xff) << 8) | btData[4];
                    byte commandCode = btData[6];
                    if (commandCode == 0x21) {
                        byte id = btData[7];
                        byte code = btData[8];
                        queryBatteryResponse.setId(id);
                        queryBatteryResponse.setCode(code);

                        // Byte 9 is widened to int with its sign, so 0x64 gives 100 and bytes from
                        // 0x80 upward give negative numbers.
                        queryBatteryResponse.battery = btData[9];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return queryBatteryResponse;
    }

    /**
     * 解析开锁记录查询响应值
     */
    protected static QueryOpenRecordResponse parseOpenRecord(byte[] btData) {
        QueryOpenRecordResponse queryOpenRecordResponse = new QueryOpenRecordResponse();
        try {
            if (btData[0] == 0x62/*标志码*/ && btData[1] == 0x69/*标志码*/ && btData[2] == 0x63/*标志码*/) {
                if (btData[3] == 0x6c) {
                    int datalen = ((btData[5] & 0xff) << 8) | btData[4];
                    byte commandCode = btData[6];
                    if (commandCode == 0x21) {
                        byte id = btData[7];
                        byte code = btData[8];
                        queryOpenRecordResponse.setId(id);
                        queryOpenRecordResponse.setCode(code);

                        // Eight bytes from offset 8 go through DataTranslateUtil.bitesToInt, and
                        // the value is treated as a count of minutes and scaled to milliseconds
                        // before formatting.
                        byte[] startTimeByte = new byte[8];
                        System.arraycopy(btData, 8, startTimeByte, 0, startTimeByte.length);
                        long startTime = DataTranslateUtil.bitesToInt(startTimeByte);
                        long startTimeTint = startTime * 60 * 1000;

                        queryOpenRecordResponse.startTime = DataTranslateUtil.formatDateTime(startTimeTint, "yyyy-MM-dd HH:mm");

                        List<OpenLockInfo> openLockInfoList = new ArrayList<>();//开锁记录
                        // Records begin at offset 16 and run to the end of the buffer, four bytes
                        // each: key number, then the key type (high nibble) and a 20-bit time (low
                        // nibble and two bytes). A trailing partial record throws and is caught
                        // before openLockInfoList is assigned, so the list stays null.
                        int i = 16;
                        while (i < btData.length) {
                            OpenLockInfo openLockInfo = new OpenLockInfo();

                            int keyNum = btData[i++];
                            openLockInfo.setKeyNum(keyNum);

                            int keyType = (btData[i++] & 0xf0) >> 4;
                            openLockInfo.setKeyKype(keyType);

                            // For example, the bytes 0x53, 0x01, 0x2c give key type 5 and time
                            // (3<<16) + (0x01<<8) + 0x2c = 196908 minutes added to startTimeTint.
                            int time = ((btData[i - 1] & 0x0f) << 16) + ((btData[i++] & 0xff) << 8) + (btData[i++] & 0xff);//这个时间是相对时间，是以startTimeTint为基础增加的时间
                            // The 1000L operand moves the product into long. A 20-bit minute count
                            // times 60,000 can reach about 6.3e10 ms, which is beyond the int
                            // range.
                            openLockInfo.setTime(DataTranslateUtil.formatDateTime(time * 60 * 1000L + startTimeTint, "yyyy-MM-dd HH:mm"));

                            openLockInfoList.add(openLockInfo);

                        }
                        queryOpenRecordResponse.openLockInfoList = openLockInfoList;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryOpenRecordResponse;
    }

    /**
     * 解析版本号响应值
     * 这里版本号值是十进制来表示
     */
    protected static QueryVersionResponse parseVersion(byte[] btData) {
        QueryVersionResponse queryVersionResponse = new QueryVersionResponse();
        try {
            if (btData[0] == 0x62/*标志码*/ && btData[1] == 0x69/*标志码*/ && btData[2] == 0x63/*标志码*/) {
                if (btData[3] == 0x6c) {
                    int datalen = ((btData[5] & 0xff) << 8) | btData[4];
                    byte commandCode = btData[6];
                    if (commandCode == 0x21) {
                        byte id = btData[7];
                        byte code = btData[8];
                        queryVersionResponse.setId(id);
                        queryVersionResponse.setCode(code);

                        // Three signed bytes joined with dots, so 1, 2, 10 gives "1.2.10". A frame
                        // shorter than 12 bytes throws after the id and code are set, which leaves
                        // version null.
                        queryVersionResponse.version = btData[9] + "." + btData[10] + "." + btData[11];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryVersionResponse;
    }

    /**
     * 根据设备响应值获取相应的意义
     */
    static String getErrorMsgByCode(int state) {
        // Codes -10 to 16 and 19 map to fixed messages; any other value, including 17 and 18,
        // falls to default and returns the empty string.
        String msg = "";
        switch (state) {
            case -10:
                msg = "设备不支持服务属性";
                break;
            case -9:
                msg = "发送失败";
                break;
            case -8:
                msg = "服务属性不支持写入操作";
                break;
            case -7:
                msg = "服务属性未指定";
                break;
            case -6:
                msg = "未知错误";
                break;
            case -5:
                msg = "控制超时";
                break;
            case -4:
                msg = "控制数据为null";
                break;
            case -3:
                msg = "设备未连接";
                break;
            case -2:
                msg = "设备未初始化 bledeive 为 null";
                break;
            case -1:
                msg = "设备返回数据解析失败，数据格式错误";
                break;
            case 0:
                msg = "成功";
                break;
            case 1:
                msg = "钥匙无效";
                break;
            case 2:
                msg = "会话未建立";
                break;
            case 3:
                msg = "钥匙权限不足";
                break;
            case 4:
                msg = "钥匙校验错误";
                break;
            case 5:
                msg = "新建钥匙号超出范围";
                break;
            case 6:
                msg = "该钥匙号下无钥匙";
                break;
            case 7:
                msg = "无效命令";
                break;
            case 8:
                msg = "时效钥匙数量已满";
                break;
            case 9:
                msg = "不存在该时效钥匙";
                break;
            case 10:
                msg = "超出时效";
                break;
            case 11:
                msg = "电子钥匙连续开锁错误，被锁定";
                break;
            case 12:
                msg = "指纹模块正在进行其他操作";
                break;
            case 13:
                msg = "指纹已满";
                break;
            case 14:
                msg = "指纹响应超时";
                break;
            case 15:
                msg = "超出指纹范围";
                break;
            case 16:
                msg = "指纹出错";
                break;
            case 19:
                msg = "超时";
                break;
            default:
                msg = "";
        }
        return msg;
    }
}
