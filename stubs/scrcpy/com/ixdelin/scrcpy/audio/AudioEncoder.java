/*
 * Stand-in for the vendored mirroring server's audio encoder, written from its callers here: a
 * thread that starts the capture, feeds its PCM to a MediaCodec encoder of the codec's MIME type
 * at the bit rate, and writes each output packet through the Streamer. The listener is told when
 * it ends, and whether it ended on an error.
 */
package com.ixdelin.scrcpy.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioEncoder {

    public interface TerminationListener {
        void onTerminated(boolean failure);
    }

    private static final long TIMEOUT_US = 10_000;

    private final AudioCapture capture;
    private final Streamer streamer;
    private final AudioCodec codec;
    private final int bitRate;
    private Thread thread;
    private volatile boolean stopped;

    public AudioEncoder(AudioCapture capture, Streamer streamer, Options options) {
        this.capture = capture;
        this.streamer = streamer;
        this.codec = options.getAudioCodec();
        this.bitRate = options.getAudioBitRate();
    }

    public void start(TerminationListener listener) {
        thread = new Thread(() -> {
            boolean failure = false;
            try {
                encode();
            } catch (AudioCaptureException e) {
                failure = true;
            } catch (IOException | RuntimeException e) {
                failure = !stopped;
                if (failure) {
                    Ln.e("Audio encoding failed", e);
                }
            } finally {
                listener.onTerminated(failure);
            }
        }, "audio-encoder");
        thread.start();
    }

    public void stop() {
        stopped = true;
    }

    public void join() throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }

    private void encode() throws AudioCaptureException, IOException {
        capture.checkCompatibility();
        MediaFormat format = MediaFormat.createAudioFormat(codec.getMimeType(), AudioCapture.SAMPLE_RATE,
                AudioCapture.CHANNELS);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(codec.getMimeType());
        try {
            capture.start();
        } catch (AudioCaptureException e) {
            mediaCodec.release();
            throw e;
        }
        try {
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            streamer.writeAudioHeader();
            MediaCodec.BufferInfo inputInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
            while (!stopped) {
                int inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer input = mediaCodec.getInputBuffer(inputIndex);
                    int r = capture.read(input, inputInfo);
                    if (r < 0) {
                        throw new IOException("Could not read audio: " + r);
                    }
                    mediaCodec.queueInputBuffer(inputIndex, 0, r, inputInfo.presentationTimeUs, 0);
                }
                int outputIndex = mediaCodec.dequeueOutputBuffer(outputInfo, TIMEOUT_US);
                if (outputIndex >= 0) {
                    ByteBuffer output = mediaCodec.getOutputBuffer(outputIndex);
                    if (outputInfo.size > 0) {
                        streamer.writePacket(output, outputInfo);
                    }
                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                }
            }
        } finally {
            capture.stop();
            mediaCodec.release();
        }
    }
}
