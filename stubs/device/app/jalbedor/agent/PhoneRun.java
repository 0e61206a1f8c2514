/*
 * Host run part for phone-call sound and state, as the app: support, a ringing call watched
 * through answer and hang-up, the call's sound bridged over two pipes (downlink frames read back,
 * uplink PCM played on the telephony track) while another app records the call for a while.
 */
package app.jalbedor.agent;

import static app.jalbedor.agent.AgentHost.say;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives one scripted call through AgentClient and prints each step with say. After each call
 * action it prints the listener's next event. It counts bytes with an AudioTrack data listener
 * that keeps only writes to a telephony-routed track. After stopPhoneCall it prints whether the
 * downlink reader thread saw EOF and whether every collected frame is non-config PCM with
 * increasing PTS. Recording configurations are swapped on the shadow audio manager to make another
 * app record the call, then stop. The finally block removes the track listener and calls
 * SoundDevice.shutDown even when a step throws.
 */
final class PhoneRun {

    private PhoneRun() {
    }

    /** Bytes played on the telephony track since before, waiting up to 1 s for some. */
    static int playedSince(AtomicInteger played, int before) throws InterruptedException {
        for (int i = 0; i < 50 && played.get() == before; i++) {
            Thread.sleep(20);
        }
        return played.get() - before;
    }

    static void run(AgentClient client) throws Exception {
        SoundDevice.boot();
        ShadowAudioManager audio = shadowOf(SoundDevice.audio());
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
            if (t.getPreferredDevice().getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                played.addAndGet(data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            say("phone call supported: " + client.isPhoneCallSupported());
            RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class).addNewIncomingCall(
                    new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim"), new Bundle());
            ListenerRecord listener = new ListenerRecord();
            client.watchPhoneCall(listener);
            say("ringing: watcher " + listener.next(2000));
            say("answerCall " + client.answerCall() + ": watcher " + listener.next(2000));

            SoundDevice.Pipe down = new SoundDevice.Pipe(true);
            SoundDevice.Pipe up = new SoundDevice.Pipe(false);
            List<SoundDevice.Frame> frames = new CopyOnWriteArrayList<>();
            CountDownLatch eof = new CountDownLatch(1);
            new Thread(() -> {
                try {
                    for (SoundDevice.Frame f; (f = SoundDevice.Frame.read(down.in)) != null; ) {
                        frames.add(f);
                    }
                } catch (IOException ignored) {
                    // as at EOF
                }
                eof.countDown();
            }).start();
            client.startPhoneCall(down.agentEnd, up.agentEnd);
            say("bridge started: modes requested " + SoundDevice.modes);
            byte[] pcm = SoundDevice.pcm(960);
            up.out.write(pcm);
            say("uplink written: played on the telephony track " + playedSince(played, 0));

            int own = SoundDevice.records.get(SoundDevice.records.size() - 1).getAudioSessionId();
            audio.setActiveRecordingConfigurations(List.of(
                    audio.createActiveRecordingConfiguration(own, MediaRecorder.AudioSource.VOICE_DOWNLINK, "com.android.shell"),
                    audio.createActiveRecordingConfiguration(own + 7, MediaRecorder.AudioSource.VOICE_CALL, "com.example.rec")), true);
            say("another app records the call: watcher " + listener.next(3000));
            int before = played.get();
            up.out.write(pcm);
            say("uplink written while recorded: played " + playedSince(played, before));
            audio.setActiveRecordingConfigurations(List.of(
                    audio.createActiveRecordingConfiguration(own, MediaRecorder.AudioSource.VOICE_DOWNLINK, "com.android.shell")), true);
            say("only the agent records: watcher " + listener.next(3000));
            before = played.get();
            up.out.write(pcm);
            say("uplink written: played " + playedSince(played, before));

            client.stopPhoneCall();
            say("bridge stopped: modes requested " + SoundDevice.modes + "; downlink EOF " + eof.await(2, TimeUnit.SECONDS));
            long k = 0;
            long pts = -1;
            boolean pcmOk = true;
            for (SoundDevice.Frame f : frames) {
                pcmOk &= !f.config && f.isPcmFrom(k) && f.pts > pts;
                k += f.data.length / 4;
                pts = f.pts;
            }
            say("downlink " + frames.size() + " frames (first: pts " + frames.get(0).pts + ", size " + frames.get(0).data.length
                    + "), host PCM (mono as stereo), PTS increasing: " + pcmOk);
            String uplink = "open";
            try {
                for (int i = 0; i < 50; i++, Thread.sleep(20)) {
                    up.out.write(pcm);
                }
            } catch (IOException e) {
                uplink = "closed (" + e.getMessage() + ")";
            }
            up.out.close();
            say("uplink after stop: " + uplink);
            say("hangUpCall " + client.hangUpCall() + ": watcher " + listener.next(2000));
            say("no further reports: " + (listener.next(1000) == null));
            client.watchPhoneCall(null);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
            SoundDevice.shutDown();
        }
    }
}
