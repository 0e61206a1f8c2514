/*
 * Stand-in for the vendored mirroring server's options, written from its callers here: args[0] is
 * the client version, then key=value pairs. neul_ keys are left to NeulAgent.
 */
package com.ixdelin.scrcpy;

import com.ixdelin.scrcpy.audio.AudioCodec;
import com.ixdelin.scrcpy.audio.AudioSource;

public final class Options {

    private int scid = -1;
    private boolean clipboardAutosync = true;
    private AudioCodec audioCodec = AudioCodec.OPUS;
    private int audioBitRate = 128000;
    private AudioSource audioSource = AudioSource.OUTPUT;
    private boolean audioDup;
    private boolean list;

    public static Options parse(String... args) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Missing client version");
        }
        Options options = new Options();
        for (int i = 1; i < args.length; ++i) {
            String arg = args[i];
            int eq = arg.indexOf('=');
            if (eq == -1) {
                throw new IllegalArgumentException("Invalid key=value pair: \"" + arg + "\"");
            }
            String key = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            switch (key) {
                case "scid":
                    options.scid = Integer.parseUnsignedInt(value, 16);
                    break;
                case "clipboard_autosync":
                    options.clipboardAutosync = Boolean.parseBoolean(value);
                    break;
                case "audio_codec":
                    options.audioCodec = AudioCodec.findByName(value);
                    break;
                case "audio_bit_rate":
                    options.audioBitRate = Integer.parseInt(value);
                    break;
                case "audio_source":
                    options.audioSource = AudioSource.findByName(value);
                    break;
                case "audio_dup":
                    options.audioDup = Boolean.parseBoolean(value);
                    break;
                default:
                    // neul_ keys are NeulAgent's; the others this stand-in does not act on (video,
                    // audio, control, power_on, cleanup, log_level, …) are accepted and left alone
                    if (key.startsWith("list_")) {
                        options.list |= Boolean.parseBoolean(value);
                    }
                    break;
            }
        }
        return options;
    }

    public int getScid() {
        return scid;
    }

    public boolean getClipboardAutosync() {
        return clipboardAutosync;
    }

    public AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    public boolean getAudioDup() {
        return audioDup;
    }

    /** Whether the server only lists something (encoders, displays, …) and exits. */
    public boolean getList() {
        return list;
    }
}
