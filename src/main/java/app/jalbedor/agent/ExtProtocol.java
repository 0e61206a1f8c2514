/*
 * Defines the frame format of the auxiliary connection and helpers to read and write frames and to
 * build or parse HELLO, PING, PONG and ERROR payloads. readFrame and writeFrame handle the
 * type-length-payload envelope with a size limit, while the payload helpers pack numbers
 * big-endian by hand through readLong and writeLong.
 */
package app.jalbedor.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 보조 연결의 프레이밍입니다.
 *
 * <pre>
 * 프레임: type(u8) + length(u32 BE) + payload(length 바이트), length ≤ MAX_PAYLOAD.
 * HELLO: version(u16 BE) + UTF-8 문자열.
 * PING:  u64 BE 값.
 * PONG:  (sz=24) 세 개의 u64 BE 값.
 * ERROR: UTF-8 메시지.
 * </pre>
 */
public final class ExtProtocol {

    public static final int VERSION = 1;

    /**
     * Frame type codes; the helpers below build payloads for HELLO, PONG and ERROR and parse PING.
     */
    public static final int TYPE_PING = 0x01;
    public static final int TYPE_AUTH = 0x02;
    public static final int TYPE_IME_TARGET = 0x10;
    public static final int TYPE_IME_COMPOSE = 0x11;
    public static final int TYPE_IME_COMMIT = 0x12;
    public static final int TYPE_IME_FINISH = 0x13;

    public static final int TYPE_HELLO = 0x80;
    public static final int TYPE_PONG = 0x81;
    public static final int TYPE_ERROR = 0x82;

    /** ext payload 최대 크기. */
    public static final int MAX_PAYLOAD = 1 << 20;

    private ExtProtocol() {
    }

    /** 읽은 프레임 하나입니다. */
    public static final class Frame {
        public final int type;
        public final byte[] payload;

        public Frame(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /** 프레임 하나를 읽습니다. 프레임 시작 전에 스트림이 끝나면 {@code null} 을 돌려줍니다. */
    public static Frame readFrame(DataInputStream in) throws IOException {
        int type;
        try {
            type = in.readUnsignedByte();
        } catch (EOFException eof) {
            return null;
        }
        // Length is read as a signed int, so a value with the top bit set arrives negative and is
        // rejected along with anything over 1,048,576 bytes.
        int length = in.readInt();
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Invalid ext payload length: " + length);
        }
        byte[] payload = new byte[length];
        // A stream ending inside the payload becomes an IOException naming the frame type, unlike
        // an end before the frame, which yields null.
        try {
            in.readFully(payload);
        } catch (EOFException truncated) {
            throw new IOException("Truncated ext frame (type=" + type + ")", truncated);
        }
        return new Frame(type, payload);
    }

    /** 프레임 하나를 쓰고 스트림을 비웁니다. */
    public static void writeFrame(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        // Flushing sends each frame at once instead of leaving it in a buffer.
        out.flush();
    }

    /** HELLO payload: 프로토콜 버전(u16 BE) 뒤에 UTF-8 문자열. */
    public static byte[] helloPayload(String version) {
        byte[] ver = version.getBytes(StandardCharsets.UTF_8);
        byte[] pl = new byte[2 + ver.length];
        // VERSION 1 is written as bytes 0x00 0x01, so a 3-byte string gives a 5-byte payload.
        pl[0] = (byte) (VERSION >> 8);
        pl[1] = (byte) VERSION;
        System.arraycopy(ver, 0, pl, 2, ver.length);
        return pl;
    }

    /** payload 를 UTF-8 문자열로 디코딩합니다. */
    public static String utf8(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** 비밀 토큰이 비어 있지 않고 받은 토큰과 일치하는지 상수 시간으로 비교합니다. */
    public static boolean verifyToken(byte[] secret, byte[] provided) {
        // An empty secret rejects every token, and MessageDigest.isEqual does not stop at the
        // first differing byte.
        return secret.length > 0 && MessageDigest.isEqual(secret, provided);
    }

    /** ERROR payload: UTF-8 메시지. */
    public static byte[] errorPayload(String message) {
        return message.getBytes(StandardCharsets.UTF_8);
    }

    // --- PING/PONG ---

    /** PING payload 의 첫 8바이트를 u64 BE 로 읽습니다. */
    public static long parsePing(byte[] payload) throws IOException {
        if (payload.length < 8) {
            throw new IOException("Invalid PING payload length: " + payload.length);
        }
        // Bytes past the first 8 are ignored.
        return readLong(payload, 0);
    }

    /** PONG payload(sz=24): 세 값을 u64 BE 로 씁니다. */
    public static byte[] pongPayload(long pingId, long clientSentNs, long serverRecvNs) {
        // Layout: ping id at offset 0, client send time at 8, server receive time at 16.
        byte[] pl = new byte[24];
        writeLong(pl, 0, pingId);
        writeLong(pl, 8, clientSentNs);
        writeLong(pl, 16, serverRecvNs);
        return pl;
    }

    static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian accumulation: bytes 00 00 00 00 00 00 01 02 give 0x0102 = 258; masking
            // with 0xFF stops each byte from sign-extending.
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    static void writeLong(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) {
            // Fills from the last byte backwards, taking the low 8 bits each time; writing 258
            // puts 0x01 at off+6 and 0x02 at off+7.
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
