/*
 * Reads a stream of scrcpy device messages and forwards only clipboard text to a Listener,
 * skipping the other two known types by reading exactly their size so the stream stays aligned on
 * message boundaries. The Listener is called on the thread that runs readAll.
 */
package app.jalbedor.agent;

import com.ixdelin.scrcpy.control.DeviceMessage;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * scrcpy 장치 메시지 스트림을 읽습니다. 클립보드 메시지만 리스너에 전달하고, 클립보드 ACK 와 UHID 출력은
 * 읽고 버립니다.
 */
public final class DeviceMessageParser {

    /** 장치 클립보드 텍스트를 받습니다. */
    public interface Listener {
        void onClipboard(String text);
    }

    private final DataInputStream in;

    public DeviceMessageParser(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** 스트림이 끝날 때까지 메시지를 읽습니다. 알 수 없는 타입이면 {@link IOException} 을 던집니다. */
    public void readAll(Listener listener) throws IOException {
        while (true) {
            int type;
            try {
                // End of stream is a normal finish only between messages; an EOF inside a message
                // escapes as EOFException.
                type = in.readUnsignedByte();
            } catch (EOFException endOfStream) {
                return;
            }
            switch (type) {
                case DeviceMessage.TYPE_CLIPBOARD:
                    // Body is a 4-byte length followed by that many UTF-8 bytes.
                    int length = in.readInt();
                    byte[] buf = new byte[length];
                    in.readFully(buf);
                    listener.onClipboard(new String(buf, StandardCharsets.UTF_8));
                    break;
                case DeviceMessage.TYPE_ACK_CLIPBOARD:
                    in.readLong();
                    break;
                case 2: // UHID output
                    // Two unsigned shorts: an id, then the length of the payload that is skipped.
                    in.readUnsignedShort();
                    int payloadLength = in.readUnsignedShort();
                    in.readFully(new byte[payloadLength]);
                    break;
                default:
                    // After an unknown type the size of its body is unknown, so the stream cannot
                    // be realigned and parsing stops.
                    throw new IOException("Unknown device message type: " + type);
            }
        }
    }
}
