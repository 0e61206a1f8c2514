/*
 * Stand-in for the vendored mirroring server's device message encoder, written from its reader in
 * app.jalbedor.agent.DeviceMessageParser: clipboard is type 0, a u32 length and UTF-8 bytes; the
 * clipboard ack is type 1 and a u64 sequence.
 */
package com.ixdelin.scrcpy.control;

import com.ixdelin.scrcpy.util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DeviceMessageWriter {

    private static final int CLIPBOARD_TEXT_MAX_LENGTH = (1 << 18) - 5;

    private final DataOutputStream out;

    public DeviceMessageWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public synchronized void write(DeviceMessage msg) throws IOException {
        out.writeByte(msg.type);
        if (msg.type == DeviceMessage.TYPE_CLIPBOARD) {
            byte[] raw = msg.text.getBytes(StandardCharsets.UTF_8);
            int len = StringUtils.getUtf8TruncationIndex(raw, CLIPBOARD_TEXT_MAX_LENGTH);
            out.writeInt(len);
            out.write(raw, 0, len);
        } else {
            out.writeLong(msg.sequence);
        }
        out.flush();
    }
}
