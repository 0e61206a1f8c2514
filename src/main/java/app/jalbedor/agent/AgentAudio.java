/*
 * Captures device sound through the audio encoder, which writes Opus packets to the given pipe.
 * start builds the encoder options from the mode, picks a capture, starts the encoder and returns
 * a handle. The encoder's end callback closes the pipe, and stop halts the encoder, waits for it
 * and closes the pipe too, so whichever finishes first closes it.
 */
package app.jalbedor.agent;

import android.os.ParcelFileDescriptor;

import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.audio.AudioCapture;
import com.ixdelin.scrcpy.audio.AudioCodec;
import com.ixdelin.scrcpy.audio.AudioDirectCapture;
import com.ixdelin.scrcpy.audio.AudioEncoder;
import com.ixdelin.scrcpy.audio.AudioPlaybackCapture;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

import java.io.IOException;

/**
 * 기기 소리를 Opus로 인코딩해 파이프로 내보낸다.
 * 인코더가 끝나면 파이프를 닫는다.
 */
final class AgentAudio {

    /** 모드 값. */
    static final int MODE_PC_ONLY = 2;
    static final int MODE_BOTH = 3;

    private final AudioEncoder encoder;
    private final ParcelFileDescriptor out;

    private AgentAudio(AudioEncoder encoder, ParcelFileDescriptor out) {
        this.encoder = encoder;
        this.out = out;
    }

    static AgentAudio start(ParcelFileDescriptor out, int mode) {
        // Only MODE_BOTH switches to playback capture with duplication; every other mode value,
        // MODE_PC_ONLY included, gets audio_source=output and audio_dup=false.
        boolean both = mode == MODE_BOTH;
        Options options =
                Options.parse(
                        "4.1",
                        "log_level=info",
                        "video=false",
                        "audio=true",
                        "control=false",
                        "cleanup=false",
                        "audio_codec=opus",
                        // 폰에서도 소리가 나야 하면 playback 캡처에 복제(audio_dup)를 켠다.
                        "audio_source=" + (both ? "playback" : "output"),
                        "audio_dup=" + both);
        // Direct sources are read by AudioDirectCapture; otherwise AudioPlaybackCapture receives
        // the parsed dup flag.
        AudioCapture capture =
                options.getAudioSource().isDirect()
                        ? new AudioDirectCapture(options.getAudioSource())
                        : new AudioPlaybackCapture(options.getAudioDup());
        Streamer streamer = new Streamer(out.getFileDescriptor(), AudioCodec.OPUS, false, true);
        AudioEncoder encoder = new AudioEncoder(capture, streamer, options);
        // The handle exists before the encoder starts so that the end callback can close its pipe.
        AgentAudio agent = new AgentAudio(encoder, out);
        encoder.start(
                failure -> {
                    Ln.i("[neul] 소리 끝" + (failure ? " (오류)" : ""));
                    agent.closeOut();
                });
        Ln.i("[neul] 소리 시작 (" + (both ? "폰과 PC" : "PC에서만") + ")");
        return agent;
    }

    /** 인코더를 세우고 끝나기를 기다린 뒤 출력을 닫는다. */
    void stop() {
        encoder.stop();
        // Waiting for the encoder before closing the pipe lets its writes finish first; an
        // interrupt is re-flagged and the pipe is still closed.
        try {
            encoder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeOut();
    }

    private void closeOut() {
        try {
            out.close();
        } catch (IOException ignored) {
            // 닫기 실패는 무시한다.
        }
    }
}
