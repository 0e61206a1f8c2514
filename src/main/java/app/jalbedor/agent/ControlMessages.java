/*
 * Encodes scrcpy control messages as byte arrays: each public method passes its type byte and a
 * body writer to build, which serializes them big-endian through a DataOutputStream over a byte
 * array. Shared helpers write screen positions, length-prefixed UTF-8 strings and clamped
 * fixed-point numbers, so every method returns a complete message.
 */
package app.jalbedor.agent;

import com.ixdelin.scrcpy.control.ControlMessage;
import com.ixdelin.scrcpy.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * scrcpy 제어 메시지를 바이트 배열로 만듭니다. 각 메시지는 타입 바이트 뒤에 본문이 오는 빅엔디언
 * 형식입니다.
 */
public final class ControlMessages {

    /**
     * Byte limit for injected text; longer input is cut at a UTF-8 character boundary by
     * writeString.
     */
    public static final int INJECT_TEXT_MAX_LENGTH = 300;

    private ControlMessages() {
    }

    /**
     * TYPE_INJECT_KEYCODE (14 bytes).
     * 
     * @param action KeyEvent.ACTION_DOWN/ACTION_UP
     */
    public static byte[] keycode(int action, int keyCode, int repeat, int metaState) {
        // 1 type byte + 1 action byte + three 4-byte ints = 14 bytes.
        return build(ControlMessage.TYPE_INJECT_KEYCODE, w -> {
            w.writeByte(action);
            w.writeInt(keyCode);
            w.writeInt(repeat);
            w.writeInt(metaState);
        });
    }

    /**
     * TYPE_INJECT_TEXT (가변 크기, 최대 300바이트의 UTF-8).
     */
    public static byte[] text(String text) {
        return build(ControlMessage.TYPE_INJECT_TEXT, w -> writeString(w, text, INJECT_TEXT_MAX_LENGTH));
    }

    /**
     * TYPE_INJECT_TOUCH_EVENT (32 bytes). pressure 는 [0, 1] 범위를 uint16 고정소수점으로 씁니다.
     * 
     * @param action MotionEvent.ACTION_*
     */
    public static byte[] touch(int action, long pointerId, int x, int y, int width, int height, float pressure,
            int actionButton, int buttons) {
        // 1 type + 1 action + 8 pointer id + 12 position + 2 pressure + 4 action button + 4
        // buttons = 32 bytes.
        return build(ControlMessage.TYPE_INJECT_TOUCH_EVENT, w -> {
            w.writeByte(action);
            w.writeLong(pointerId);
            writePosition(w, x, y, width, height);
            w.writeShort(floatToU16FixedPoint(pressure));
            w.writeInt(actionButton);
            w.writeInt(buttons);
        });
    }

    /**
     * TYPE_INJECT_SCROLL_EVENT (21바이트). 스크롤 값은 16 으로 나눈 뒤 [-1, 1] 로 제한해 i16 고정소수점으로
     * 씁니다.
     */
    public static byte[] scroll(int x, int y, int width, int height, float hScroll, float vScroll, int buttons) {
        // 1 type + 12 position + 2 + 2 + 4 buttons = 21 bytes; for example vScroll 8 becomes 0.5
        // and is written as 16384.
        return build(ControlMessage.TYPE_INJECT_SCROLL_EVENT, w -> {
            writePosition(w, x, y, width, height);
            w.writeShort(floatToI16FixedPoint(hScroll / 16f));
            w.writeShort(floatToI16FixedPoint(vScroll / 16f));
            w.writeInt(buttons);
        });
    }

    /**
     * TYPE_BACK_OR_SCREEN_ON (2 bytes).
     * 
     * @param action KeyEvent.ACTION_DOWN/ACTION_UP
     */
    public static byte[] backOrScreenOn(int action) {
        return build(ControlMessage.TYPE_BACK_OR_SCREEN_ON, w -> w.writeByte(action));
    }

    /** 본문 없이 타입 바이트만 있는 메시지. */
    public static byte[] empty(int type) {
        return build(type, w -> {
        });
    }

    /**
     * TYPE_GET_CLIPBOARD (2 바이트).
     */
    public static byte[] getClipboard(int copyKey) {
        return build(ControlMessage.TYPE_GET_CLIPBOARD, w -> w.writeByte(copyKey));
    }

    /**
     * TYPE_SET_CLIPBOARD (가변 크기): sequence(u64), paste 플래그(u8), 문자열.
     */
    public static byte[] setClipboard(long sequence, String text, boolean paste) {
        return build(ControlMessage.TYPE_SET_CLIPBOARD, w -> {
            w.writeLong(sequence);
            w.writeByte(paste ? 1 : 0);
            // Text is capped at 262130 bytes; the message is 1 type + 8 sequence + 1 flag + 4-byte
            // length + the text bytes.
            writeString(w, text, 262130);
        });
    }

    /**
     * TYPE_SET_DISPLAY_POWER (2 bytes).
     */
    public static byte[] setDisplayPower(boolean on) {
        // Written as one byte, 1 for on and 0 for off.
        return build(ControlMessage.TYPE_SET_DISPLAY_POWER, w -> w.writeBoolean(on));
    }

    /** value∈[0,1]를 uint16 고정소수점으로 변환합니다. */
    static short floatToU16FixedPoint(float value) {   // [0, 1]
        // Clamps to [0, 1] then scales by 65536: 0.5 gives 32768, while 1.0 gives 65536, which is
        // capped to 0xFFFF (read back as -1 in the signed short).
        int unsigned = (int) (Math.max(0f, Math.min(1f, value)) * 65536f);
        return (short) (unsigned >= 0xFFFF ? 0xFFFF : unsigned);
    }

    /** value∈[−1,1]를 부호 있는 i16 고정소수점으로 변환합니다. */
    static short floatToI16FixedPoint(float value) {   // [-1, 1]
        // Scaling by 32768 maps -1 to -32768 exactly and -0.25 to -8192, while 1 gives 32768,
        // which is capped to 0x7FFF.
        int signed = (int) (Math.max(-1f, Math.min(1f, value)) * 32768f);
        if (signed >= 0x7FFF) {
            signed = 0x7FFF;
        } else if (signed < -0x8000) {
            signed = -0x8000;
        }
        return (short) signed;
    }

    private static void writePosition(DataOutputStream w, int x, int y, int width, int height) throws IOException {
        // 12 bytes: x and y as 4-byte ints, width and height as 2-byte shorts, so only their low
        // 16 bits are kept.
        w.writeInt(x);
        w.writeInt(y);
        w.writeShort(width);
        w.writeShort(height);
    }

    // 문자열: u32 바이트 길이 뒤에 UTF-8 바이트. 최대 길이를 넘으면 문자 경계에서 자릅니다.
    private static void writeString(DataOutputStream w, String text, int maxLength) throws IOException {
        byte[] buf = text.getBytes(StandardCharsets.UTF_8);
        // The length prefix is the truncated byte count, so it always matches the bytes that
        // follow.
        int truncatedBytes = StringUtils.getUtf8TruncationIndex(buf, maxLength);
        w.writeInt(truncatedBytes);
        w.write(buf, 0, truncatedBytes);
    }

    private interface Body {
        void write(DataOutputStream w) throws IOException;
    }

    private static byte[] build(int type, Body body) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(bos);
        try {
            w.writeByte(type);
            body.write(w);
            w.flush();
        } catch (IOException e) {
            throw new AssertionError(e); // ByteArrayOutputStream 은 IOException 을 던지지 않습니다
        }
        return bos.toByteArray();
    }
}
