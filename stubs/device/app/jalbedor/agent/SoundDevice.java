/*
 * Device stand-in for device and phone-call sound: the host's PCM behind each AudioRecord, delivered in real
 * time; a device whose PSTN call audio can be intercepted, with a telephony output an AudioTrack
 * can prefer; the audio service recording setMode requests; a telecom whose answer and end change
 * the call (and the audio mode); real pipes (Robolectric's createPipe is a plain file, read to its
 * end before the writer is done); the app's reading of 12-byte framed packets.
 */
package app.jalbedor.agent;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.IAudioService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.telecom.TelecomManager;

import com.ixdelin.scrcpy.FakeContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;

public final class SoundDevice {

    /** Modes asked of the audio service through setMode(int, IBinder, String). */
    public static final List<Integer> modes = new CopyOnWriteArrayList<>();
    /** Recorders the agent read from, in order. */
    public static final List<AudioRecord> records = new CopyOnWriteArrayList<>();

    private static final Map<AudioRecord, Pcm> sources = new ConcurrentHashMap<>();

    private SoundDevice() {
    }

    /** The device's AudioManager, as the agent reaches it. */
    public static AudioManager audio() {
        return FakeContext.get().getSystemService(AudioManager.class);
    }

    /** Sample k (of each channel) of the host's PCM. */
    public static short sample(long k) {
        return (short) (k * 37);
    }

    /** The host's mono 16-bit PCM, n samples (as the app sends uplink). */
    public static byte[] pcm(int n) {
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < n; i++) {
            pcm.putShort(sample(i));
        }
        return pcm.array();
    }

    public static void boot() {
        modes.clear();
        records.clear();
        sources.clear();
        mayRouteAudio(true);
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Pcm::new));
        ShadowServiceManager.addBinderService("audio", IAudioService.class,
                ReflectionHelpers.createDelegatingProxy(IAudioService.class, new AudioService()));
        AudioDeviceInfo telephony = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build();
        // an output is a sink (the builder leaves the role unset)
        ReflectionHelpers.setField(ReflectionHelpers.getField(telephony, "mPort"), "mRole", AudioPort.ROLE_SINK);
        shadowOf(audio()).setOutputDevices(List.of(telephony));
    }

    /** Grants or denies the agent's process MODIFY_AUDIO_ROUTING (the shell has it), needed for playback capture. */
    public static void mayRouteAudio(boolean granted) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (granted) {
            app.grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        } else {
            app.denyPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        }
    }

    /** Takes the fake audio service away again (registrations outlive a test). */
    public static void shutDown() {
        ShadowServiceManager.addBinderService("audio", IAudioService.class,
                ReflectionHelpers.createNullProxy(IAudioService.class));
    }

    /** What the fake audio service answers; its methods mirror IAudioService's. */
    public static final class AudioService {
        public void setMode(int mode, IBinder owner, String callingPackage) {
            modes.add(mode);
            audio().setMode(mode);
        }
    }

    /** Host PCM for one recorder: sample(k) on each channel, 20 ms at most per read, in real time. */
    static final class Pcm implements ShadowAudioRecord.AudioRecordSource {
        private final int channels;
        private long k;

        Pcm(AudioRecord record) {
            channels = record.getChannelCount();
            records.add(record);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder());
            int frames = Math.min(size / 2 / channels, 960);
            for (int i = 0; i < frames * channels; i++) {
                out.putShort(sample(k + i / channels));
            }
            return pace(frames) * 2 * channels;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int frames = Math.min(size / channels, 960);
            for (int i = 0; i < frames * channels; i++) {
                data[offset + i] = sample(k + i / channels);
            }
            return pace(frames) * channels;
        }

        private int pace(int frames) {
            k += frames;
            LockSupport.parkNanos(frames * 1_000_000_000L / 48000);
            return frames;
        }
    }

    /** A device whose PSTN call audio can be intercepted. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        protected boolean isPstnCallAudioInterceptable() {
            return true;
        }
    }

    /** An AudioTrack that can be routed to any output device. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            return true;
        }
    }

    /** Telecom whose answer puts the ringing call in progress and whose end finishes it. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        private boolean settle(boolean inCall) {
            boolean had = isRinging() || isInCall();
            for (ShadowTelecomManager.IncomingCallRecord call : getAllIncomingCalls()) {
                ReflectionHelpers.setField(call, "isRinging", false);
            }
            setIsInCall(inCall);
            audio().setMode(inCall ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
            return had;
        }

        @Override
        @Implementation
        protected void acceptRingingCall() {
            if (isRinging()) {
                settle(true);
            }
        }

        @Override
        @Implementation
        public boolean endCall() {
            return settle(false);
        }
    }

    /** A pipe (a FIFO): the agent's end, to hand out, and the app's stream on the other end. */
    public static final class Pipe {
        public final ParcelFileDescriptor agentEnd;
        public final DataInputStream in;
        public final FileOutputStream out;

        /** agentWrites: the agent writes (sound, downlink) and the app reads in; else the app writes out. */
        public Pipe(boolean agentWrites) throws Exception {
            File fifo = DeviceShadows.RealPipe.fifo();
            if (agentWrites) {
                agentEnd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
                in = new DataInputStream(new FileInputStream(fifo));
                out = null;
            } else {
                FutureTask<FileOutputStream> writer = new FutureTask<>(() -> new FileOutputStream(fifo));
                new Thread(writer).start();
                agentEnd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
                out = writer.get();
                in = null;
            }
            fifo.delete();
        }
    }

    /** One packet read back from a pipe: its PTS, config flag and data; null at EOF. */
    public static final class Frame {
        public final long pts;
        public final boolean config;
        public final byte[] data;

        Frame(long header, byte[] data) {
            this.pts = header & ~(1L << 63);
            this.config = header < 0;
            this.data = data;
        }

        public static Frame read(DataInputStream in) throws IOException {
            long header;
            try {
                header = in.readLong();
            } catch (EOFException e) {
                return null;
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Frame(header, data);
        }

        /** Whether data is host PCM from sample k on, as stereo 16-bit frames. */
        public boolean isPcmFrom(long k) {
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            for (long i = k; in.remaining() >= 4; i++) {
                if (in.getShort() != sample(i) || in.getShort() != sample(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
