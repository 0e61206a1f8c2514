/*
 * Host run part for device sound, as the app: sound capture into a pipe in mode 2 (output)
 * and mode 3 (playback, dup), framed packets read back, stop; then a capture that cannot start.
 */
package app.jalbedor.agent;

import static app.jalbedor.agent.AgentHost.say;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;

final class SoundRun {

    private SoundRun() {
    }

    static void run(AgentClient client) throws Exception {
        SoundDevice.boot();
        int frames = Integer.getInteger("sound.frames", 3);
        try {
            for (int run = 0; run < 3; run++) {
                int mode = run == 0 ? 2 : 3;
                SoundDevice.mayRouteAudio(run < 2); // the third is refused playback capture
                SoundDevice.Pipe pipe = new SoundDevice.Pipe(true);
                client.startAudio(pipe.agentEnd, mode);
                DataInputStream in = pipe.in;
                long k = 0;
                long pts = -1;
                SoundDevice.Frame f;
                for (int i = 0; i < frames && (f = SoundDevice.Frame.read(in)) != null; i++) {
                    say("mode " + mode + " frame " + i + ": pts " + f.pts + (f.pts > pts ? " (up)" : "") + ", config "
                            + f.config + ", size " + f.data.length + ", host PCM from sample " + k + ": " + f.isPcmFrom(k));
                    k += f.data.length / 4;
                    pts = f.pts;
                }
                if (k == 0) {
                    say("mode " + mode + " without MODIFY_AUDIO_ROUTING: capture refused, pipe closed (EOF) at once");
                    break;
                }
                say("mode " + mode + " capture: recorder source " + SoundDevice.records.get(SoundDevice.records.size() - 1)
                        .getAudioSource() + " (REMOTE_SUBMIX), through an audio policy: "
                        + shadowOf(SoundDevice.audio()).isAnyAudioPolicyRegistered());
                client.stopAudio();
                int more = 0;
                while (SoundDevice.Frame.read(in) != null) {
                    more++;
                }
                in.close();
                say("mode " + mode + " stopAudio: EOF after " + more + " more frames");
            }
        } finally {
            SoundDevice.shutDown();
        }
    }
}
