/* Stand-in for the vendored mirroring server's audio codecs, written from its callers here (Opus only). */
package com.ixdelin.scrcpy.audio;

import android.media.MediaFormat;

public enum AudioCodec {
    OPUS(0x6f707573, "opus", MediaFormat.MIMETYPE_AUDIO_OPUS); // "opus" in ASCII

    private final int id;
    private final String name;
    private final String mimeType;

    AudioCodec(int id, String name, String mimeType) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
    }

    public int getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static AudioCodec findByName(String name) {
        for (AudioCodec codec : values()) {
            if (codec.name.equals(name)) {
                return codec;
            }
        }
        throw new IllegalArgumentException("Unsupported audio codec: " + name);
    }
}
