/*
 * Stand-in for the vendored mirroring server's playback capture, written from its callers here:
 * the device's playback mix, looped back through an audio policy, still played on the device
 * when keepPlayingOnDevice (audio_dup) is on.
 */
package com.ixdelin.scrcpy.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioMixingRule;
import android.media.audiopolicy.AudioPolicy;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.util.Ln;

import java.nio.ByteBuffer;

public final class AudioPlaybackCapture implements AudioCapture {

    private static final int[] USAGES = {
        AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN,
    };

    private final boolean keepPlayingOnDevice;
    private AudioManager audioManager;
    private AudioPolicy policy;
    private AudioRecord record;
    private AudioRecordReader reader;

    public AudioPlaybackCapture(boolean keepPlayingOnDevice) {
        this.keepPlayingOnDevice = keepPlayingOnDevice;
    }

    /**
     * Empty in this stub, so playback capture passes on any Android version; the real server's
     * check throws AudioCaptureException before Android 13 (API 33).
     */
    @Override
    public void checkCompatibility() {
    }

    @Override
    public void start() throws AudioCaptureException {
        try {
            AudioMixingRule.Builder rule = new AudioMixingRule.Builder();
            for (int usage : USAGES) {
                rule.addRule(new AudioAttributes.Builder().setUsage(usage).build(),
                        AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE);
            }
            AudioMix mix = new AudioMix.Builder(rule.build())
                    .setFormat(AudioDirectCapture.format())
                    .setRouteFlags(keepPlayingOnDevice ? AudioMix.ROUTE_FLAG_LOOP_BACK_RENDER
                            : AudioMix.ROUTE_FLAG_LOOP_BACK)
                    .build();
            Context context = FakeContext.get();
            policy = new AudioPolicy.Builder(context).addMix(mix).build();
            audioManager = context.getSystemService(AudioManager.class);
            if (audioManager.registerAudioPolicy(policy) != AudioManager.SUCCESS) {
                throw new IllegalStateException("audio policy refused");
            }
            record = policy.createAudioRecordSink(mix);
            record.startRecording();
        } catch (RuntimeException e) {
            Ln.e("Could not capture the playback", e);
            stop();
            throw new AudioCaptureException();
        }
        reader = new AudioRecordReader(record);
    }

    @Override
    public void stop() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        if (policy != null) {
            audioManager.unregisterAudioPolicy(policy);
            policy = null;
        }
    }

    @Override
    public int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        return reader.read(buffer, info);
    }
}
