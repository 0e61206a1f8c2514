/*
 * Stand-in for the vendored mirroring server's audio sources, written from its callers here: the
 * device's output is read directly from the remote submix; playback is captured from the mix.
 */
package com.ixdelin.scrcpy.audio;

import android.media.MediaRecorder;

public enum AudioSource {
    OUTPUT("output", MediaRecorder.AudioSource.REMOTE_SUBMIX),
    PLAYBACK("playback", -1);

    private final String name;
    private final int directAudioSource;

    AudioSource(String name, int directAudioSource) {
        this.name = name;
        this.directAudioSource = directAudioSource;
    }

    public boolean isDirect() {
        return directAudioSource != -1;
    }

    public int getDirectAudioSource() {
        return directAudioSource;
    }

    public static AudioSource findByName(String name) {
        for (AudioSource source : values()) {
            if (source.name.equals(name)) {
                return source;
            }
        }
        throw new IllegalArgumentException("Unsupported audio source: " + name);
    }
}
