/*
 * Stand-in for the vendored mirroring server's packet writer, written from its callers here:
 * optionally the codec id first, then each packet, with frame meta a 12-byte header: the PTS as
 * 8 bytes (bit 63 set for a codec config packet), then the size as 4 bytes.
 */
package com.ixdelin.scrcpy.device;

import android.media.MediaCodec;

import com.ixdelin.scrcpy.audio.AudioCodec;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class Streamer {

    public static final long PACKET_FLAG_CONFIG = 1L << 63;

    private final FileOutputStream out;
    private final AudioCodec codec;
    private final boolean sendCodecMeta;
    private final boolean sendFrameMeta;
    private final ByteBuffer header = ByteBuffer.allocate(12);

    public Streamer(FileDescriptor fd, AudioCodec codec, boolean sendCodecMeta, boolean sendFrameMeta) {
        this.out = new FileOutputStream(fd);
        this.codec = codec;
        this.sendCodecMeta = sendCodecMeta;
        this.sendFrameMeta = sendFrameMeta;
    }

    public void writeAudioHeader() throws IOException {
        if (sendCodecMeta) {
            out.write(ByteBuffer.allocate(4).putInt(codec.getId()).array());
        }
    }

    public void writePacket(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (sendFrameMeta) {
            header.clear();
            header.putLong(config ? PACKET_FLAG_CONFIG | info.presentationTimeUs : info.presentationTimeUs);
            header.putInt(info.size);
            out.write(header.array());
        }
        byte[] data = new byte[info.size];
        ByteBuffer packet = buffer.duplicate();
        packet.position(info.offset);
        packet.get(data);
        out.write(data);
    }
}
