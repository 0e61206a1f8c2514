/*
 * Tests the phone-call bridge with Robolectric and SoundDevice shadows. Device sound leaves as
 * framed PCM on a downlink pipe, and app sound arriving on an uplink pipe is played through
 * AudioTrack. Other tests cover the numeric call state, the watcher that pushes that state to an
 * IAgentListener, the check for another app recording the call, and the mono-to-stereo downlink
 * capture. Each bridge test stops while draining the downlink to EOF so that stop can finish.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.os.RemoteException;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.ixdelin.scrcpy.audio.AudioCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** Phone-call sound bridged over two pipes, and the call state pushed by the watcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SoundDevice.Audio.class, SoundDevice.Track.class, SoundDevice.Telecom.class})
public class AgentPhoneCallTest {

    private final TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);

    @Before
    public void boot() {
        SoundDevice.boot();
    }

    @After
    public void shutDown() {
        SoundDevice.shutDown();
    }

    // Adds a ringing incoming call on a phone account, which moves callState from 1 to 2 in
    // ringingComesBeforeInCall.
    private void ring() {
        telecom.addNewIncomingCall(new PhoneAccountHandle(new ComponentName("com.android.phone", "T"), "sim"), new Bundle());
    }

    /** Stops while the app reads the downlink up to EOF (the agent's writes wait for the reads). */
    private static void stopAndDrain(Runnable stop, SoundDevice.Pipe down) throws Exception {
        // The loop ends only once stop has closed the downlink.
        new Thread(stop).start();
        while (SoundDevice.Frame.read(down.in) != null) {
            // up to EOF
        }
    }

    @Test(timeout = 20000)
    public void bridgeSendsDownlinkFramesAndPlaysUplink() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack, which is how the uplink's playback is
        // observed.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        SoundDevice.audio().setMode(AudioManager.MODE_IN_CALL);
        AgentClient client = new AgentClient(new AgentService());
        SoundDevice.Pipe down = new SoundDevice.Pipe(true);
        SoundDevice.Pipe up = new SoundDevice.Pipe(false);
        client.startPhoneCall(down.agentEnd, up.agentEnd);
        assertTrue(SoundDevice.Frame.read(down.in).isPcmFrom(0));
        byte[] pcm = SoundDevice.pcm(480);
        up.out.write(pcm);
        // Polls until the whole chunk has been played; the test's timeout bounds the wait.
        while (played.size() < pcm.length) {
            Thread.sleep(10);
        }
        assertArrayEquals(pcm, played.toByteArray());
        // A read that ends inside a sample keeps its odd byte for the next one.
        up.out.write(pcm, 0, 3);
        // After 3 bytes, only 2 should be played, leaving the third in the bridge. The remaining
        // pcm.length - 3 bytes complete the chunk, so the second copy in played must equal pcm.
        while (played.size() < pcm.length + 2) {
            Thread.sleep(10);
        }
        up.out.write(pcm, 3, pcm.length - 3);
        while (played.size() < 2 * pcm.length) {
            Thread.sleep(10);
        }
        assertArrayEquals(pcm, Arrays.copyOfRange(played.toByteArray(), pcm.length, 2 * pcm.length));
        // Removed before stopping so the global listener does not collect sound in later tests.
        ShadowAudioTrack.removeAudioDataListener(track);
        stopAndDrain(() -> {
            try {
                client.stopPhoneCall();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }, down);
        up.out.close();
    }

    @Test
    public void ringingComesBeforeInCall() {
        // With no call the state is 1. A ringing call gives 2 even after telecom reports being in
        // a call, and accepting the call gives 3.
        assertEquals(1, AgentPhoneCall.callState());
        ring();
        shadowOf(telecom).setIsInCall(true);
        assertEquals(2, AgentPhoneCall.callState());
        telecom.acceptRingingCall();
        assertEquals(3, AgentPhoneCall.callState());
    }

    @Test(timeout = 20000)
    public void watcherReportsChangesOnlyAndEndsOnRemoteException() throws Exception {
        ListenerRecord record = new ListenerRecord();
        // The supplier returns null, as when no bridge is running. The first report comes on
        // start, and none follows within a second while nothing changes.
        AgentPhoneCall.Watcher watcher = new AgentPhoneCall.Watcher(record, () -> null);
        watcher.start();
        assertEquals("call 1 false", record.next(2000));
        assertNull(record.next(1000));
        ring();
        assertEquals("call 2 false", record.next(2000));
        watcher.finish();
        // Every listener method on this proxy throws RemoteException. join returning shows that
        // the watcher thread ends on its first failed report; a hang would hit the timeout
        // instead.
        AgentPhoneCall.Watcher dropped = new AgentPhoneCall.Watcher((IAgentListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAgentListener.class}, (proxy, method, args) -> {
                    throw new RemoteException("app gone");
                }), () -> null);
        dropped.start();
        dropped.join();
    }

    @Test(timeout = 20000)
    public void otherRecordingExcludesOwnSession() throws Exception {
        SoundDevice.audio().setMode(AudioManager.MODE_IN_CALL);
        SoundDevice.Pipe down = new SoundDevice.Pipe(true);
        SoundDevice.Pipe up = new SoundDevice.Pipe(false);
        AgentPhoneCall call = AgentPhoneCall.start(down.agentEnd, up.agentEnd);
        // Reading one frame ensures the bridge's recorder exists, so records.get(0) is its
        // session.
        SoundDevice.Frame.read(down.in);
        int own = SoundDevice.records.get(0).getAudioSessionId();
        ShadowAudioManager audio = shadowOf(SoundDevice.audio());
        // Two recordings are ignored here: the bridge's own session, and another app's MIC
        // recording. In the next step a VOICE_CALL recording by another app counts.
        audio.setActiveRecordingConfigurations(List.of(
                audio.createActiveRecordingConfiguration(own, AudioSource.VOICE_DOWNLINK, "com.android.shell"),
                audio.createActiveRecordingConfiguration(own + 1, AudioSource.MIC, "com.example.notes")), false);
        assertFalse(call.checkOtherRecording());
        audio.setActiveRecordingConfigurations(List.of(
                audio.createActiveRecordingConfiguration(own + 2, AudioSource.VOICE_CALL, "com.example.rec")), false);
        assertTrue(call.checkOtherRecording());
        stopAndDrain(call::stop, down);
        up.out.close();
    }

    @Test
    public void downlinkIsMonoDoubledToStereoWithContinuingPts() throws Exception {
        SoundDevice.audio().setMode(AudioManager.MODE_IN_CALL);
        // DownlinkCapture is not accessible here, so it is found by name and built by reflection.
        AudioCapture capture = ReflectionHelpers.callConstructor(
                Class.forName(AgentPhoneCall.class.getName() + "$DownlinkCapture").asSubclass(AudioCapture.class));
        capture.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.allocate(400);
        assertEquals(400, capture.read(buffer, info));
        long pts = info.presentationTimeUs;
        assertTrue(new SoundDevice.Frame(0, buffer.array()).isPcmFrom(0));
        assertEquals(400, capture.read(buffer, info));
        // Each 400-byte read is expected to carry 100 frames, so the pts advances by 100 *
        // 1_000_000 / 48000 = 2083 µs with long division, and the second read starts at sample
        // 100.
        assertEquals(pts + 100 * 1_000_000L / 48000, info.presentationTimeUs);
        assertTrue(new SoundDevice.Frame(0, buffer.array()).isPcmFrom(100));
        capture.stop();
    }
}
