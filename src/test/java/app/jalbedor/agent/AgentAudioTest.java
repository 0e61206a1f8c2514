/*
 * Tests the device-sound path: through AgentService, with SoundDevice pipes standing in for the
 * app's end, and directly through AgentAudio and Streamer. They check that frames keep coming
 * until stop, the 12-byte packet header, that a failed capture closes the pipe, and which capture
 * each mode picks.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaRecorder;

import com.ixdelin.scrcpy.audio.AudioCodec;
import com.ixdelin.scrcpy.device.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** Device sound through AgentService into a pipe, as 12-byte framed packets. */
@RunWith(RobolectricTestRunner.class)
public class AgentAudioTest {

    @Before
    public void boot() {
        // Runs before each test, with shutDown after it, so each test gets a freshly booted
        // SoundDevice.
        SoundDevice.boot();
    }

    @After
    public void shutDown() {
        SoundDevice.shutDown();
    }

    @Test(timeout = 20000)
    public void startAudioWritesFramesOfTheCapturedPcmUntilStop() throws Exception {
        AgentClient client = new AgentClient(new AgentService());
        SoundDevice.Pipe pipe = new SoundDevice.Pipe(true);
        client.startAudio(pipe.agentEnd, AgentAudio.MODE_PC_ONLY);
        SoundDevice.Frame first = SoundDevice.Frame.read(pipe.in);
        SoundDevice.Frame second = SoundDevice.Frame.read(pipe.in);
        // The second frame's expected start is the first frame's byte length divided by 4, so the
        // two packets must continue the captured PCM without a gap.
        assertTrue(first.isPcmFrom(0) && second.isPcmFrom(first.data.length / 4));
        assertTrue(second.pts > first.pts);
        client.stopAudio();
        // The test ends only once stop has closed the pipe and read returns null; the 20-second
        // timeout catches a pipe that never closes.
        while (SoundDevice.Frame.read(pipe.in) != null) {
            // the rest, up to EOF
        }
    }

    @Test
    public void headerHasPtsWithConfigFlagThenSize() throws Exception {
        SoundDevice.Pipe pipe = new SoundDevice.Pipe(true);
        Streamer streamer = new Streamer(pipe.agentEnd.getFileDescriptor(), AudioCodec.OPUS, false, true);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 1 and size 2 make the packet's payload just the bytes 7 and 5. The config flag
        // sets bit 63 of the pts, so the header long is (1L << 63) | 1000, followed by the size 2.
        // The second packet, with no flags, gives a header of 2000 followed by the size 1.
        info.set(1, 2, 1000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        streamer.writePacket(ByteBuffer.wrap(new byte[] {9, 7, 5}), info);
        info.set(0, 1, 2000, 0);
        streamer.writePacket(ByteBuffer.wrap(new byte[] {3}), info);
        assertEquals((1L << 63) | 1000, pipe.in.readLong());
        assertEquals(2, pipe.in.readInt());
        assertEquals(7, pipe.in.readByte());
        assertEquals(5, pipe.in.readByte());
        assertEquals(2000, pipe.in.readLong());
        assertEquals(1, pipe.in.readInt());
        pipe.agentEnd.close();
    }

    @Test(timeout = 20000)
    public void captureThatCannotStartClosesThePipe() throws Exception {
        SoundDevice.mayRouteAudio(false);
        SoundDevice.Pipe pipe = new SoundDevice.Pipe(true);
        AgentAudio.start(pipe.agentEnd, AgentAudio.MODE_BOTH);
        // With routing refused, start must still return, and the pipe closes before any frame
        // arrives.
        assertNull(SoundDevice.Frame.read(pipe.in));
    }

    @Test
    public void modeChoosesTheCapture() throws Exception {
        // Mode 7 matches neither constant and is expected to get the same REMOTE_SUBMIX capture as
        // MODE_PC_ONLY.
        for (int mode : new int[] {AgentAudio.MODE_PC_ONLY, AgentAudio.MODE_BOTH, 7}) {
            AgentAudio audio = AgentAudio.start(new SoundDevice.Pipe(true).agentEnd, mode);
            // Reads the private fields encoder and capture by reflection, so renaming either
            // breaks this test.
            Object capture = ReflectionHelpers.getField(ReflectionHelpers.getField(audio, "encoder"), "capture");
            if (mode == AgentAudio.MODE_BOTH) {
                assertTrue(ReflectionHelpers.<Boolean>getField(capture, "keepPlayingOnDevice"));
            } else {
                assertEquals(MediaRecorder.AudioSource.REMOTE_SUBMIX, (int) ReflectionHelpers.getField(capture, "audioSource"));
            }
            audio.stop();
        }
    }
}
