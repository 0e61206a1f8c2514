/*
 * Stand-in for the vendored mirroring server's audio capture interface, written from its callers
 * here: 48 kHz stereo 16-bit PCM read into the encoder's input buffers.
 */
package com.ixdelin.scrcpy.audio;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface AudioCapture {

    int SAMPLE_RATE = 48000;
    int CHANNELS = 2;
    int BYTES_PER_SAMPLE = 2;

    void checkCompatibility() throws AudioCaptureException;

    void start() throws AudioCaptureException;

    void stop();

    /** Fills buffer from its position, sets size and PTS in info, returns the size (or an AudioRecord error). */
    int read(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
