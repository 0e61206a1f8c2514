/*
 * Stand-in for the vendored mirroring server's direct audio capture, written from its callers
 * here: an AudioRecord on the source's MediaRecorder source, 48 kHz stereo 16-bit.
 */
package com.ixdelin.scrcpy.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;

import com.ixdelin.scrcpy.util.Ln;

import java.nio.ByteBuffer;

public final class AudioDirectCapture implements AudioCapture {

    private final int audioSource;
    private AudioRecord record;
    private AudioRecordReader reader;

    public AudioDirectCapture(AudioSource source) {
        this.audioSource = source.getDirectAudioSource();
    }

    static AudioFormat format() {
        return new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
    }

    /**
     * Empty in this stub, so direct capture passes on any Android version; the real server's check
     * throws AudioCaptureException before Android 11 (API 30).
     */
    @Override
    public void checkCompatibility() {
    }

    @Override
    public void start() throws AudioCaptureException {
        try {
            record = new AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(format())
                    .setBufferSizeInBytes(SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE / 10)
                    .build();
            record.startRecording();
        } catch (RuntimeException e) {
            Ln.e("Could not start audio capture", e);
            throw new AudioCaptureException();
        }
        reader = new AudioRecordReader(record);
    }

    @Override
    public void stop() {
        if (record != null) {
            record.stop();
            record.release();
        }
    }

    @Override
    public int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        return reader.read(buffer, info);
    }
}
