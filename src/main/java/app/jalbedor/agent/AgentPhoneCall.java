/*
 * Bridges phone-call audio with the PC over two pipes. A DownlinkCapture reads the call's
 * downlink, and the audio encoder sends it as Opus at 64 kb/s on downlink, while a separate thread
 * plays 48 kHz mono PCM from uplink into the telephony output device. Static helpers query and
 * control the call through TelecomManager. The Watcher thread polls the call state, and through
 * the current instance it keeps the audio mode at call redirect and checks for other voice
 * recorders. The volatile flags stopped and otherRecording are how stop and the Watcher reach the
 * uplink thread.
 */
package app.jalbedor.agent;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.telecom.TelecomManager;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.audio.AudioCapture;
import com.ixdelin.scrcpy.audio.AudioCaptureException;
import com.ixdelin.scrcpy.audio.AudioCodec;
import com.ixdelin.scrcpy.audio.AudioEncoder;
import com.ixdelin.scrcpy.device.Streamer;
import com.ixdelin.scrcpy.util.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 전화 소리를 PC와 잇는다. 내려오는 소리는 Opus로 인코딩해 보내고, 올라오는 PCM은 전화 출력
 * 장치로 재생한다. 통화 상태 조회와 받기·끊기도 맡는다.
 */
final class AgentPhoneCall {

    /**
     * Poll period of the Watcher; with RECORDING_CHECK_EVERY at 3, other recorders are checked
     * about every 900 ms.
     */
    private static final long WATCH_INTERVAL_MS = 300L;
    /** 녹음 조회는 상태 폴링 이 횟수에 한 번만 한다. */
    private static final int RECORDING_CHECK_EVERY = 3;
    /**
     * Sample rate shared by the downlink capture, its PTS arithmetic and the uplink track.
     */
    private static final int RATE = 48000;

    private final AudioManager audioManager;
    private final ParcelFileDescriptor downlink;
    private final ParcelFileDescriptor uplink;
    /** setMode에 넘기는 소유자 토큰. */
    private final IBinder modeToken = new Binder();
    private final DownlinkCapture capture = new DownlinkCapture();
    /**
     * Cleared on the first failed setAudioMode in keepRedirectMode, after which the mode is never
     * requested again for this instance.
     */
    private volatile boolean redirectAvailable = true;

    /**
     * Set by begin; stop checks it for null before stopping it.
     */
    private AudioEncoder encoder;
    private Thread uplinkThread;
    private volatile boolean stopped;
    /** 다른 앱이 통화 소리를 녹음 중이면 업링크 재생을 멈춘다. 그동안에도 입력은 읽어 버린다. */
    private volatile boolean otherRecording;

    private AgentPhoneCall(ParcelFileDescriptor downlink, ParcelFileDescriptor uplink) {
        this.audioManager = audioManager();
        this.downlink = downlink;
        this.uplink = uplink;
    }

    private static AudioManager audioManager() {
        return (AudioManager) FakeContext.get().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * TelecomManager is built through its Context constructor by reflection, so every call gets a
     * fresh instance; reflection failures become IllegalStateException.
     */
    private static TelecomManager telecom() {
        try {
            return TelecomManager.class.getConstructor(Context.class).newInstance(FakeContext.get());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 통화 소리를 가로챌 수 있는 기기인지(isPstnCallAudioInterceptable, API 31). */
    static boolean isSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            // Any reflective or runtime failure is logged and reported as unsupported.
            return (Boolean) AudioManager.class.getMethod("isPstnCallAudioInterceptable").invoke(audioManager());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ln.w("[neul] 전화 소리 지원 확인 실패: " + e.getMessage());
            return false;
        }
    }

    /** 1 없음 · 2 울림 · 3 통화 중. */
    static int callState() {
        TelecomManager telecom = telecom();
        // Ringing is checked first, so a ringing call reports 2 even if isInCall would also be
        // true.
        if (isRinging(telecom)) {
            return 2;
        }
        if (telecom.isInCall()) {
            return 3;
        }
        return 1;
    }

    private static boolean isRinging(TelecomManager telecom) {
        try {
            return (Boolean) TelecomManager.class.getMethod("isRinging").invoke(telecom);
        } catch (ReflectiveOperationException e) {
            // The target's own exception is unwrapped when present; the Watcher treats this
            // IllegalStateException as the phone being unreadable and stops.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    static boolean answer() {
        telecom().acceptRingingCall();
        // Always reports success, because acceptRingingCall returns nothing to pass on.
        return true;
    }

    static boolean hangUp() {
        return telecom().endCall();
    }

    static AgentPhoneCall start(ParcelFileDescriptor downlink, ParcelFileDescriptor uplink) {
        AgentPhoneCall call = new AgentPhoneCall(downlink, uplink);
        call.begin();
        return call;
    }

    private void begin() {
        // The redirect mode is requested before the encoder starts capturing the downlink.
        keepRedirectMode();
        Options options =
                Options.parse(
                        "4.1",
                        "log_level=info",
                        "video=false",
                        "audio=true",
                        "control=false",
                        "cleanup=false",
                        "audio_codec=opus",
                        "audio_bit_rate=64000");
        Streamer streamer =
                new Streamer(downlink.getFileDescriptor(), AudioCodec.OPUS, false, true);
        encoder = new AudioEncoder(capture, streamer, options);
        // When the encoder ends, by stop or by error, downlink is closed so the PC side reaches
        // the end of the stream.
        encoder.start(
                failure -> {
                    Ln.i("[neul] 전화 소리 빼기 끝" + (failure ? " (오류)" : ""));
                    close(downlink);
                });
        // The uplink runs on its own thread because its read blocks until the PC sends data or the
        // pipe closes.
        uplinkThread = new Thread(this::runUplink, "neul-phone-uplink");
        uplinkThread.start();
        Ln.i("[neul] 전화 소리 연결 시작");
    }

    /** 올라오는 PCM(48kHz 모노 16비트)을 전화 출력 장치로 재생한다. */
    private void runUplink() {
        AudioTrack track = null;
        // Closing the stream on exit also closes uplink, and stop closing uplink is what unblocks
        // the read here.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(uplink)) {
            AudioFormat format =
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();
            AudioAttributes attributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
            track = new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).build();
            AudioDeviceInfo output = telephonyOutput();
            // A missing telephony device or a refused preference throws, and the catch below logs
            // it before the track is released.
            if (output == null || !track.setPreferredDevice(output)) {
                throw new IllegalStateException("전화 출력 장치를 지정하지 못했습니다");
            }
            track.play();
            // 1920 bytes hold 960 16-bit mono samples, which is 20 ms at 48 kHz.
            byte[] buffer = new byte[1920];
            int n = 0;
            while (!stopped) {
                // An odd count ends inside a sample, so its last byte leads the next read.
                int kept = n & 1;
                if (kept == 1) {
                    buffer[0] = buffer[n - 1];
                }
                n = in.read(buffer, kept, buffer.length - kept);
                if (n < 0) {
                    break;
                }
                n += kept;
                // Skipped chunks are simply dropped, so playback resumes with fresh data once
                // otherRecording clears. For the write below, 1919 bytes write 1918 bytes.
                if (otherRecording || n == 0) {
                    continue;
                }
                // 샘플 경계(2바이트)에 맞춰 쓴다.
                track.write(buffer, 0, n & ~1);
            }
        } catch (IOException | RuntimeException e) {
            // stop sets stopped before closing uplink, so the exception that the closing causes is
            // not logged.
            if (!stopped) {
                Ln.w("[neul] 전화 소리 넣기 끝: " + e.getMessage());
            }
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }

    /** 전화 출력 장치(TYPE_TELEPHONY)를 찾는다. */
    private AudioDeviceInfo telephonyOutput() {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                return device;
            }
        }
        return null;
    }

    // 통화 소리를 녹음하는 다른 세션이 있는지 본다. 자기 녹음 세션은 뺀다.
    boolean checkOtherRecording() {
        // This is -1 before the capture has started, so then every voice recording counts as
        // another's.
        int self = capture.sessionId();
        boolean other = false;
        for (AudioRecordingConfiguration config :
                audioManager.getActiveRecordingConfigurations()) {
            int source = config.getClientAudioSource();
            boolean voice =
                    source == MediaRecorder.AudioSource.VOICE_CALL
                            || source == MediaRecorder.AudioSource.VOICE_UPLINK
                            || source == MediaRecorder.AudioSource.VOICE_DOWNLINK;
            // One voice-call recorder with a different session is enough; the loop stops at the
            // first.
            if (voice && config.getClientAudioSessionId() != self) {
                other = true;
                break;
            }
        }
        // Stored so that runUplink mutes playback; the result is also returned for the Watcher's
        // report.
        otherRecording = other;
        return other;
    }

    /** 폴링이 주기적으로 불러, 통화 넘기기 모드가 아니면 다시 건다. */
    void keepRedirectMode() {
        // After stop, or once redirect has failed, the mode is left untouched.
        if (stopped || !redirectAvailable) {
            return;
        }
        // Reading the mode first avoids a binder call on every 300 ms poll while the mode is
        // already set.
        if (audioManager.getMode() == AudioManager.MODE_CALL_REDIRECT) {
            return;
        }
        try {
            setAudioMode(AudioManager.MODE_CALL_REDIRECT);
        } catch (ReflectiveOperationException | RuntimeException e) {
            redirectAvailable = false;
            Ln.w("[neul] 통화 넘기기 모드 실패: " + e.getMessage());
        }
    }

    void stop() {
        // The flag goes first so that the uplink loop and keepRedirectMode see it before the pipes
        // close.
        stopped = true;
        // Closing uplink ends the uplink thread's blocking read; that thread is not joined.
        close(uplink);
        if (encoder != null) {
            encoder.stop();
            try {
                encoder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        close(downlink);
        try {
            // MODE_NORMAL is requested with the same modeToken that was used when redirect was
            // set; a failure is only logged.
            setAudioMode(AudioManager.MODE_NORMAL);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Ln.w("[neul] 통화 넘기기 모드 되돌리기 실패: " + e.getMessage());
        }
        Ln.i("[neul] 전화 소리 연결 끝");
    }

    /** setMode(int, IBinder, String)는 공개 API에 없어, 시스템의 IAudioService를 리플렉션으로 부른다. */
    private void setAudioMode(int mode) throws ReflectiveOperationException {
        // The audio service binder is looked up by name and turned into its interface through the
        // Stub's asInterface.
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Object binder = serviceManager.getMethod("getService", String.class).invoke(null, "audio");
        Class<?> stub = Class.forName("android.media.IAudioService$Stub");
        Object service = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        // 이름과 인수 개수로 고른다.
        for (Method candidate : service.getClass().getMethods()) {
            if (candidate.getName().equals("setMode") && candidate.getParameterCount() == 3) {
                // The first three-argument setMode found is called with the mode, this instance's
                // modeToken and a fixed caller package name.
                candidate.invoke(service, mode, modeToken, "com.android.shell");
                return;
            }
        }
        throw new NoSuchMethodException("IAudioService.setMode");
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
            // 닫기 실패는 무시한다.
        }
    }

    /**
     * 통화 상태를 300ms마다 읽어, 바뀔 때만 보고한다. 전화 소리가 이어진 동안에는 통화 넘기기
     * 모드를 유지하고, 몇 번에 한 번 다른 앱의 통화 녹음을 확인해 함께 보고한다.
     */
    static final class Watcher extends Thread {

        /** 지금 이어진 전화 소리 연결을 돌려준다. 없으면 null. */
        interface CurrentCall {
            AgentPhoneCall get();
        }

        private final IAgentListener listener;
        private final CurrentCall current;
        private volatile boolean stopped;

        Watcher(IAgentListener listener, CurrentCall current) {
            super("neul-phone-watch");
            this.listener = listener;
            this.current = current;
        }

        /**
         * interrupt wakes the sleep, and the InterruptedException path then returns at once.
         */
        void finish() {
            stopped = true;
            interrupt();
        }

        /**
         * Each pass reads the call state. Only when a call is connected does it refresh the
         * redirect mode and check for other recorders on ticks 1, 4, 7 and so on, reusing the last
         * reported flag in between; with no call the flag is false. A report goes out when either
         * value changes, for example from 1/false to 2/false when a call starts ringing.
         */
        @Override
        public void run() {
            // 0은 어떤 상태와도 달라 첫 읽기도 보고된다.
            int reportedState = 0;
            boolean reportedRecording = false;
            int ticks = 0;
            while (!stopped) {
                try {
                    int state = callState();
                    AgentPhoneCall call = current.get();
                    boolean recording;
                    if (call == null) {
                        recording = false;
                    } else {
                        call.keepRedirectMode();
                        ticks++;
                        // ticks is not reset when a call ends, so a later call's first check may
                        // fall on any tick.
                        if ((ticks - 1) % RECORDING_CHECK_EVERY == 0) {
                            recording = call.checkOtherRecording();
                        } else {
                            recording = reportedRecording;
                        }
                    }
                    // Both values are saved only after onPhoneCall returns without throwing.
                    if (state != reportedState || recording != reportedRecording) {
                        listener.onPhoneCall(state, recording);
                        reportedRecording = recording;
                        reportedState = state;
                    }
                    Thread.sleep(WATCH_INTERVAL_MS);
                } catch (InterruptedException stoppedOnPurpose) {
                    return;
                } catch (RemoteException pcDropped) {
                    Ln.i("[neul] 전화 상태 받는 쪽이 끊겼습니다");
                    return;
                } catch (RuntimeException phoneGone) {
                    Ln.w("[neul] 전화 상태를 읽지 못합니다: " + phoneGone.getMessage());
                    return;
                }
            }
        }
    }

    /** 통화 다운링크를 모노로 읽어 스테레오 16비트 PCM으로 넘긴다. */
    private static final class DownlinkCapture implements AudioCapture {

        private final short[] mono = new short[1024];
        private AudioRecord record;
        private long nextPtsUs;

        /**
         * Returns -1 until start sets record.
         */
        int sessionId() {
            AudioRecord current = record;
            if (current == null) {
                return -1;
            }
            return current.getAudioSessionId();
        }

        @Override
        public void start() throws AudioCaptureException {
            try {
                AudioFormat format =
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build();
                // The recorder comes from AudioManager's getCallDownlinkExtractionAudioRecord
                // through reflection; any failure is logged and turned into AudioCaptureException
                // for the encoder.
                record =
                        (AudioRecord) AudioManager.class
                                .getMethod("getCallDownlinkExtractionAudioRecord", AudioFormat.class)
                                .invoke(audioManager(), format);
                record.startRecording();
            } catch (ReflectiveOperationException | RuntimeException e) {
                Ln.e("[neul] 전화 소리를 뺄 수 없습니다", e);
                throw new AudioCaptureException();
            }
        }

        @Override
        public void stop() {
            AudioRecord current = record;
            if (current != null) {
                current.release();
            }
        }

        @Override
        public int read(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // 스테레오 16비트 한 프레임은 4바이트다.
            int frames = buffer.remaining() / 2 / 2;
            AudioRecord current = record;
            // Reading is capped at 1024 mono samples: a 4096-byte buffer gives 1024 frames, and a
            // 2000-byte one gives 500.
            int read = current.read(mono, 0, Math.min(mono.length, frames));
            // Zero, or a negative AudioRecord error code, is passed through unchanged.
            if (read <= 0) {
                return read;
            }
            // Writing through a duplicate leaves the buffer's own position untouched; each mono
            // sample is written twice, left then right, in native byte order.
            ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
            for (int i = 0; i < read; i++) {
                out.putShort(mono[i]);
                out.putShort(mono[i]);
            }
            int size = read * 4;
            long now = System.nanoTime() / 1000L;
            // 이어지는 PTS를 쓰되, 200ms 넘게 뒤처지면 현재 시각 쪽으로 당긴다.
            long pts = nextPtsUs != 0L ? Math.max(nextPtsUs, now - 200000L) : now;
            // For example, if nextPtsUs is 300 ms behind now, pts is now minus 200 ms, and 960
            // samples (3840 bytes) move nextPtsUs 20000 µs past that; the first read, with
            // nextPtsUs still 0, takes now.
            nextPtsUs = read * 1000000L / RATE + pts;
            info.set(0, size, pts, 0);
            return size;
        }

        @Override
        public void checkCompatibility() {}
    }
}
