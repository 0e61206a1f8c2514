/*
 * Part of the stand-in for the vendored mirroring server's audio capture: reads PCM from an
 * AudioRecord into an encoder buffer with a continuing PTS.
 */
package com.ixdelin.scrcpy.audio;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

final class AudioRecordReader {

    private static final int FRAME_SIZE = AudioCapture.CHANNELS * AudioCapture.BYTES_PER_SAMPLE;

    private final AudioRecord record;
    private byte[] data = new byte[0];
    private long nextPts;

    AudioRecordReader(AudioRecord record) {
        this.record = record;
    }

    int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int size = buffer.remaining() / FRAME_SIZE * FRAME_SIZE;
        if (data.length < size) {
            data = new byte[size];
        }
        int r = record.read(data, 0, size);
        if (r <= 0) {
            return r;
        }
        buffer.duplicate().put(data, 0, r);
        long now = System.nanoTime() / 1000;
        long pts = nextPts != 0 ? Math.max(nextPts, now - 200_000) : now;
        nextPts = pts + r / FRAME_SIZE * 1_000_000L / AudioCapture.SAMPLE_RATE;
        info.set(0, r, pts, 0);
        return r;
    }
}
