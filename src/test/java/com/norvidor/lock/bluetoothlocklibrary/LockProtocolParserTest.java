/*
 * Builds the lock's command frames and checks their byte layout: four flag bytes, a little-endian
 * payload length, a command code, the command id, then the payload, with key material in 16-byte
 * AES blocks under the master key. Replies are built in the same layout by reply and fed to the
 * parser's checkData, which joins split notifications and drops bad frames, and to its parse
 * methods. checkData keeps a partly received frame between calls, so the order of calls across
 * tests matters. The temporary-key test recomputes the six-digit code from the master key and a
 * ten-minute slot number.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Command frames as the lock reads them, and the lock's replies as the controller parses them. */
public class LockProtocolParserTest {
    /**
     * Two distinct 16-byte AES keys made of consecutive byte values, so a block decrypted with the
     * wrong key cannot match.
     */
    private static final byte[] MASTER = bytes(0x10, 16);
    private static final byte[] KEY = bytes(0x40, 16);

    private static byte[] bytes(int first, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (first + i);
        return b;
    }

    /** A reply frame: flag, little-endian payload length, 0x21, id, then the payload (code first). */
    private static byte[] reply(int id, byte... payload) {
        // Eight header bytes come before the payload, so a frame is 8 + payload length.
        byte[] frame = new byte[8 + payload.length];
        frame[0] = 0x62; frame[1] = 0x69; frame[2] = 0x63; frame[3] = 0x6c;
        // The low byte comes first, then the high byte; a payload of 27 gives 27, 0.
        frame[4] = (byte) payload.length; frame[5] = (byte) (payload.length >> 8);
        frame[6] = 0x21; frame[7] = (byte) id;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    private static void assertHeader(LockControlCommand cmd, int length, int code) {
        byte[] c = cmd.command;
        // Commands carry 0x00 as their fourth flag byte where replies carry a different value.
        // checkData rejects a reply that has 0x00 there.
        assertArrayEquals(new byte[]{0x62, 0x69, 0x63, 0x00}, Arrays.copyOf(c, 4));
        assertEquals(length, (c[4] & 0xff) | (c[5] & 0xff) << 8);
        assertEquals(8 + length, c.length);
        assertEquals(code, c[6]);
        // controlID is an int but the frame holds only its low byte, so the two are compared as
        // bytes.
        assertEquals((byte) cmd.controlID, c[7]);
    }

    /**
     * Decrypts the single AES/ECB block at offset from, with the master key and no padding; each
     * key field is exactly one block.
     */
    private static byte[] decrypt(byte[] cipher, int from) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MASTER, "AES"));
        return aes.doFinal(Arrays.copyOfRange(cipher, from, from + 16));
    }

    @Test
    public void queryCommandsAndTheirReplies() {
        LockControlCommand version = LockProtocolParser.queryVersion();
        assertHeader(version, 0, 0x02);
        assertEquals(LockProtocolParser.CONTROLTYPE.QUERY_VERSION, version.controltype);
        // Payload byte 0 is the result code; the next three bytes become the dotted version
        // "1.2.3".
        assertEquals("1.2.3", LockProtocolParser.parseVersion(reply(version.controlID, (byte) 0, (byte) 1, (byte) 2, (byte) 3)).version);

        LockControlCommand battery = LockProtocolParser.queryRemainingBattery();
        assertHeader(battery, 0, 0x16);
        // Each new command takes the next control id, wrapping at 256.
        assertEquals((version.controlID + 1) & 0xff, battery.controlID);
        QueryBatteryResponse b = LockProtocolParser.parseQueryBattery(reply(battery.controlID, (byte) 0, (byte) 87));
        assertEquals(87, b.battery);
        assertEquals(battery.controlID, b.getId());

        assertHeader(LockProtocolParser.deleOpenLockRecord(), 0, 0x05);
        // Code 4 in the first payload byte; the parser maps it to its error text.
        LockResponse failed = LockProtocolParser.parseResponse(reply(200, (byte) 4));
        assertEquals(200, failed.getId());
        assertEquals(4, failed.getCode());
        assertEquals("钥匙校验错误", LockProtocolParser.getErrorMsgByCode(failed.getCode()));
    }

    @Test
    public void openRecordQueryParsesStartTimeAndRecords() {
        TimeZone zone = TimeZone.getDefault();
        // The parser formats times in the default zone, so UTC is forced for fixed expected
        // strings and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LockControlCommand cmd = LockProtocolParser.queryOpenLockRecord();
            assertHeader(cmd, 0, 0x04);
            assertEquals(LockProtocolParser.CONTROLTYPE.QUERY_OPENRECORD, cmd.controltype);
            // bytes 8-15: start time 100 minutes (code 0 in byte 8); then key 3, type 2, 5 minutes later;
            // then key 4, type 1, 0x100c8 minutes later (20 bits: the type byte's low nibble, then 0x00 0xc8)
            byte[] payload = {0, 0, 0, 0, 0, 0, 0, 100, 3, 0x20, 0, 5, 4, 0x11, 0, (byte) 0xc8};
            QueryOpenRecordResponse r = LockProtocolParser.parseOpenRecord(reply(cmd.controlID, payload));
            assertEquals("1970-01-01 01:40", r.startTime);
            assertEquals(2, r.openLockInfoList.size());
            assertEquals(3, r.openLockInfoList.get(0).getKeyNum());
            assertEquals(2, r.openLockInfoList.get(0).getKeyKype());
            assertEquals("1970-01-01 01:45", r.openLockInfoList.get(0).getTime());
            assertEquals(1, r.openLockInfoList.get(1).getKeyKype());
            assertEquals("1970-02-15 17:16", r.openLockInfoList.get(1).getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sessionCommandAndSplitReply() {
        // The byte argument becomes the single payload byte at offset 8.
        LockControlCommand cmd = LockProtocolParser.createNewSession((byte) 2);
        assertHeader(cmd, 1, 0x11);
        assertEquals(2, cmd.command[8]);
        assertEquals(LockProtocolParser.CONTROLTYPE.CREATE_SESSION, cmd.controltype);

        // Code 0 at index 0, the session key at 1 to 16, battery 90 at 17, and the last byte, 7,
        // ends up as currentTime[7].
        byte[] payload = new byte[27];
        System.arraycopy(KEY, 0, payload, 1, 16);
        payload[17] = 90;
        payload[26] = 7;
        byte[] frame = reply(cmd.controlID, payload);
        // the lock's notifications carry 20 bytes at most: the first part waits for the rest
        assertNull(LockProtocolParser.checkData(Arrays.copyOf(frame, 20)));
        byte[] whole = LockProtocolParser.checkData(Arrays.copyOfRange(frame, 20, frame.length));
        assertArrayEquals(frame, whole);

        CreateSessionResponse r = LockProtocolParser.parseCreateSessionResponse(whole);
        assertEquals(0, r.getCode());
        assertArrayEquals(KEY, r.tmpKey);
        assertEquals(90, r.battery);
        assertEquals(7, r.currentTime[7]);
    }

    @Test
    public void keyCommandsCarryTheKeyEncryptedWithTheMasterKey() throws Exception {
        byte[] from = HexUtil.hexStringToBytes("3c", new byte[16]);
        byte[] to = HexUtil.hexStringToBytes("78", new byte[16]);
        // create and update share one layout and differ only in command code (18 versus 20). The
        // payload is 50 bytes: three encrypted blocks (key, from, to) and two plain bytes at 56
        // and 57.
        LockControlCommand create = LockProtocolParser.createKey(KEY, from, to, (byte) 1, (byte) 3, MASTER);
        LockControlCommand update = LockProtocolParser.updateKey(KEY, from, to, (byte) 1, (byte) 3, MASTER);
        assertHeader(create, 50, 18);
        assertHeader(update, 50, 20);
        for (LockControlCommand cmd : new LockControlCommand[]{create, update}) {
            assertArrayEquals(KEY, decrypt(cmd.command, 8));
            assertArrayEquals(from, decrypt(cmd.command, 24));
            assertArrayEquals(to, decrypt(cmd.command, 40));
            assertEquals(1, cmd.command[56]);
            assertEquals(3, cmd.command[57]);
        }

        // 17 bytes: one encrypted key block, then the key number at 24.
        LockControlCommand dele = LockProtocolParser.deleKey(KEY, (byte) 4, MASTER);
        assertHeader(dele, 17, 19);
        assertArrayEquals(KEY, decrypt(dele.command, 8));
        assertEquals(4, dele.command[24]);

        LockControlCommand open = LockProtocolParser.openLock(KEY, MASTER);
        assertHeader(open, 16, 21);
        assertArrayEquals(KEY, decrypt(open.command, 8));
        assertHeader(LockProtocolParser.reset(KEY, MASTER), 16, 24);

        // Hex digits are right-aligned into eight bytes with leading zeros.
        byte[] time = HexUtil.hexStringToEightBytes("1a2b3c");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0x1a, 0x2b, 0x3c}, time);
        LockControlCommand check = LockProtocolParser.checkTime(KEY, time, MASTER);
        // 24 bytes: the encrypted key block at 8 to 23, then the eight time bytes in plain form at
        // 24 to 31.
        assertHeader(check, 24, 3);
        assertArrayEquals(time, Arrays.copyOfRange(check.command, 24, 32));
        // the session key the lock sends back is what aesDecrypt recovers
        assertArrayEquals(KEY, EncryptUtils.aesDecrypt(EncryptUtils.aesEncrypt(KEY, MASTER), MASTER));
    }

    @Test
    public void malformedRepliesAreDroppedOrLeftUnfilled() {
        byte[] good = reply(9, (byte) 0, (byte) 50);
        byte[] wrongFlag = good.clone();
        // Changing a flag byte, the fourth flag byte or the command code each makes checkData
        // return null.
        wrongFlag[1] = 0x00;
        assertNull(LockProtocolParser.checkData(wrongFlag));
        byte[] request = good.clone();
        request[3] = 0x00;
        assertNull(LockProtocolParser.checkData(request));
        byte[] otherCommand = good.clone();
        otherCommand[6] = 0x22;
        assertNull(LockProtocolParser.checkData(otherCommand));
        // a follow-up fragment with no start cached
        assertNull(LockProtocolParser.checkData(new byte[]{1, 2, 3}));
        // bytes past the declared length are dropped
        byte[] longer = Arrays.copyOf(good, good.length + 3);
        // Bytes beyond header plus declared length are cut off, so the result equals the original
        // frame.
        assertArrayEquals(good, LockProtocolParser.checkData(longer));

        // parseResponse on a frame checkData rejects returns a response whose id was never set.
        LockResponse unfilled = LockProtocolParser.parseResponse(request);
        assertEquals(0, unfilled.getId());
        // a short session reply sets id and code, then stops without a key
        CreateSessionResponse shortSession = LockProtocolParser.parseCreateSessionResponse(reply(5, (byte) 0, (byte) 1));
        assertEquals(5, shortSession.getId());
        assertNull(shortSession.tmpKey);
        assertEquals(0, LockProtocolParser.parseQueryBattery(new byte[]{0x62}).battery);
        // Codes without a message, such as 17, give an empty string rather than null.
        assertEquals("", LockProtocolParser.getErrorMsgByCode(17));
    }

    @Test
    public void temporaryKeyIsStableWithinTenMinutes() throws Exception {
        // The slot number is milliseconds divided by 600000, so 6,000,000 gives slot 10 and
        // 6,599,999 gives the same slot.
        long slotStart = 6_000_000L; // 100 minutes: slot 10
        String code = LockProtocolParser.generateTmpKey(MASTER, slotStart);
        assertEquals(code, LockProtocolParser.generateTmpKey(MASTER, slotStart + 599_999));
        assertTrue(code.length() <= 6);

        // Recomputes the code: AES-encrypt MASTER under a key whose last byte is the slot number.
        // Add the four big-endian 32-bit words of the result as unsigned values, then take the sum
        // mod 1,000,000. There is no zero padding, so the code can be shorter than six digits.
        byte[] slot = new byte[16];
        slot[15] = 10;
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(slot, "AES"));
        ByteBuffer words = ByteBuffer.wrap(aes.doFinal(MASTER));
        long sum = 0;
        for (int i = 0; i < 4; i++) sum += words.getInt() & 0xffffffffL;
        assertEquals(String.valueOf(sum % 1000000), code);
    }
}
