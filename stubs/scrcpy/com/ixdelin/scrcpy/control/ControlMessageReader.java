/*
 * Stand-in for the vendored mirroring server's control message decoder, written from the encoder
 * in app.jalbedor.agent.ControlMessages: a type byte, then a big-endian body per type.
 */
package com.ixdelin.scrcpy.control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ControlMessageReader {

    private static final int MAX_STRING_LENGTH = 1 << 18;

    private final DataInputStream in;

    public ControlMessageReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** Blocks for the next whole message; EOFException at the end of the stream. */
    public ControlMessage read() throws IOException {
        ControlMessage msg = new ControlMessage(in.readUnsignedByte());
        switch (msg.type) {
            case ControlMessage.TYPE_INJECT_KEYCODE:
                msg.action = in.readUnsignedByte();
                msg.keycode = in.readInt();
                msg.repeat = in.readInt();
                msg.metaState = in.readInt();
                break;
            case ControlMessage.TYPE_INJECT_TEXT:
                msg.text = readString();
                break;
            case ControlMessage.TYPE_INJECT_TOUCH_EVENT:
                msg.action = in.readUnsignedByte();
                msg.pointerId = in.readLong();
                readPosition(msg);
                // A raw 65535 gives 65535 / 65536, just under 1, here, while the server reads
                // 65535 as exactly 1.
                msg.pressure = in.readUnsignedShort() / 65536f;
                msg.actionButton = in.readInt();
                msg.buttons = in.readInt();
                break;
            case ControlMessage.TYPE_INJECT_SCROLL_EVENT:
                readPosition(msg);
                // i16 fixed point in [-1, 1], scaled back to the encoder's range of 16
                msg.hScroll = in.readShort() / 32768f * 16;
                // Both axes: a raw 32767 gives about 15.9995 here, not the server's 16, because
                // the server reads 32767 as exactly 1 before scaling.
                msg.vScroll = in.readShort() / 32768f * 16;
                msg.buttons = in.readInt();
                break;
            case ControlMessage.TYPE_BACK_OR_SCREEN_ON:
                msg.action = in.readUnsignedByte();
                break;
            case ControlMessage.TYPE_EXPAND_NOTIFICATION_PANEL:
            case ControlMessage.TYPE_EXPAND_SETTINGS_PANEL:
            case ControlMessage.TYPE_COLLAPSE_PANELS:
                break;
            case ControlMessage.TYPE_GET_CLIPBOARD:
                msg.copyKey = in.readUnsignedByte();
                break;
            case ControlMessage.TYPE_SET_CLIPBOARD:
                msg.sequence = in.readLong();
                msg.paste = in.readUnsignedByte() != 0;
                msg.text = readString();
                break;
            case ControlMessage.TYPE_SET_DISPLAY_POWER:
                msg.on = in.readUnsignedByte() != 0;
                break;
            default:
                // Types from 11 up end the read with this exception, while the server also decodes
                // further types such as device rotation.
                throw new IOException("Unknown control message type: " + msg.type);
        }
        return msg;
    }

    private void readPosition(ControlMessage msg) throws IOException {
        msg.x = in.readInt();
        msg.y = in.readInt();
        msg.screenWidth = in.readUnsignedShort();
        msg.screenHeight = in.readUnsignedShort();
    }

    private String readString() throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING_LENGTH) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
