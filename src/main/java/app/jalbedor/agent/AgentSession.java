/*
 * Runs one screen-and-input session for the phone client by wiring a scrcpy Controller and
 * ScreenCapture together through two in-process pipes. open builds the session on the main looper
 * thread, then starts the controller, a device-message reader thread and a capture thread.
 * control() feeds phone bytes into the controller's pipe, and the reader thread turns the
 * controller's output into clipboard callbacks. The capture thread loops on the shared Signal,
 * preparing the capture again after each reset and reporting its size. Every thread reads the
 * volatile closed flag, and close() tears things down in an order that unblocks each blocked
 * thread in turn.
 */
package app.jalbedor.agent;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.control.ControlChannel;
import com.ixdelin.scrcpy.control.ControlMessage;
import com.ixdelin.scrcpy.control.ControlMessageReader;
import com.ixdelin.scrcpy.control.Controller;
import com.ixdelin.scrcpy.device.Device;
import com.ixdelin.scrcpy.model.ConfigurationException;
import com.ixdelin.scrcpy.model.Size;
import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.video.CaptureControl;
import com.ixdelin.scrcpy.video.ScreenCapture;
import com.ixdelin.scrcpy.video.VideoConstraints;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 폰 클라이언트와의 화면/입력 세션입니다.
 *
 * <p>scrcpy 의 {@link Controller} 와 {@link ScreenCapture} 를 파이프로 연결해 직접 구동합니다. 화면 크기,
 * 종료 사유와 클립보드는 {@link IAgentListener} 를 통해 폰으로 전달됩니다.
 */
final class AgentSession {

    /**
     * Upper bound on how long onMainThread waits for the posted constructor; a longer stall
     * becomes an IOException.
     */
    private static final long MAIN_THREAD_TIMEOUT_MS = 5000;

    private static final int VIDEO_ALIGNMENT = 2;

    private final Controller controller;
    private final ScreenCapture capture;
    private final Signal captureControl;
    private final InputStream deviceInput;
    private final OutputStream deviceOutput;
    private final OutputStream controlOutput;
    private final Surface surface;
    private final int maxSize;
    private final IAgentListener listener;
    // root 일 때만 사용됩니다.
    private final RootClipboard rootClipboard;
    /**
     * True when this process runs as UID 0; it decides both the clipboard_autosync option and
     * whether control() intercepts clipboard messages.
     */
    private final boolean root;
    private final Thread captureThread;
    private final Thread deviceThread;

    /**
     * Set when the phone last sent a two-byte type 10 message with second byte 0, so close() can
     * turn the panel back on; a later non-zero byte clears it.
     */
    private volatile boolean panelOff;
    /**
     * Set once by close(); every thread reads it to stop work and to suppress the error reports
     * and listener calls that a deliberate shutdown would otherwise cause.
     */
    private volatile boolean closed;

    private AgentSession(Surface surface, int maxSize, IAgentListener listener, String clipboardTag, boolean clipAuto) throws IOException {
        this.root = android.os.Process.myUid() == android.os.Process.ROOT_UID;
        captureControl = new Signal();
        this.surface = surface;
        this.maxSize = maxSize;
        this.listener = listener;

        Options options = Options.parse (
                "4.1",
                "log_level=info",
                "video=true",
                "audio=false",
                "control=true",
                "power_on=true",
                "clipboard_autosync=" + !root,   // root 이면 RootClipboard 가 클립보드를 맡습니다
                "cleanup=false");

        // 제어 메시지와 장치 메시지는 각각 파이프를 통해 컨트롤러와 주고받습니다.
        ParcelFileDescriptor[] controlPipe = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] devicePipe = ParcelFileDescriptor.createPipe();
        // controlPipe carries phone control bytes: control() writes controlPipe[1] and the
        // controller reads controlPipe[0]. devicePipe runs the other way: the controller writes
        // device messages into devicePipe[1] and runDeviceMessages reads devicePipe[0].
        controlOutput = new ParcelFileDescriptor.AutoCloseOutputStream(controlPipe[1]);
        ParcelFileDescriptor.AutoCloseInputStream controlInput = new ParcelFileDescriptor.AutoCloseInputStream(controlPipe[0]);
        deviceOutput = new ParcelFileDescriptor.AutoCloseOutputStream(devicePipe[1]);
        deviceInput = new ParcelFileDescriptor.AutoCloseInputStream(devicePipe[0]);

        controller = new Controller(new ControlChannel(new PipeControlSocket(controlInput, deviceOutput)), null, options);
        capture = new ScreenCapture(controller, options, clipAuto);
        controller.setSurfaceCapture(capture);
        // Both the root clipboard and the device-message thread deliver text through
        // onPhoneClipboard, so the closed check there gates both paths.
        rootClipboard = root ? RootClipboard.startIfRoot(clipboardTag, this::onPhoneClipboard) : null;
        captureThread = new Thread(this::runCapture, "neul-capture");
        deviceThread = new Thread(this::runDeviceMessages, "neul-device-msg");
    }

    /**
     * 메인 스레드에서 세션을 만든 뒤 컨트롤러, 장치 메시지 스레드와 캡처 스레드를 시작합니다.
     */
    static AgentSession open(Surface surface, int maxSize, IAgentListener listener, String clipboardTag, boolean clipAuto) throws IOException {
        // Only the constructor runs on the main looper thread; open() may be called from any
        // thread, and a failure or a 5 s stall there surfaces as IOException.
        AgentSession session = onMainThread(() -> new AgentSession(surface, maxSize, listener, clipboardTag, clipAuto));
        // The callback fires when the controller's input loop ends; it only logs, since video
        // keeps running, and stays silent when close() caused it.
        session.controller.start(cause -> {
            if (!session.closed) {
                Ln.w("[neul] 입력 처리가 끝났습니다 (영상은 계속)");
            }
        });
        session.deviceThread.start();
        session.captureThread.start();
        // Wi-Fi 저지연 모드를 켭니다. close() 에서 끕니다.
        WifiLowLatency.set(true);
        return session;
    }

    /**
     * 폰의 제어 메시지를 컨트롤러에 전달합니다. 화면 끄기 요청을 기록해 두었다가 {@link #close} 에서 화면을
     * 다시 켭니다. root 일 때는 SET_CLIPBOARD 를 {@link RootClipboard} 로 처리하고, GET_CLIPBOARD 는
     * 버립니다.
     */
    void control(byte[] message) {
        if (closed) {
            return; // 세션이 종료됐습니다. 컨트롤 스트림이 이미 닫혔습니다.
        }
        if (message.length == 2 && message[0] == ControlMessage.TYPE_SET_DISPLAY_POWER) {
            // For example {10, 0} sets panelOff and {10, 1} clears it; the message is still
            // forwarded below because SET_DISPLAY_POWER is not intercepted.
            panelOff = message[1] == 0;
        }
        if (root && (message[0] == ControlMessage.TYPE_SET_CLIPBOARD
                || message[0] == ControlMessage.TYPE_GET_CLIPBOARD)) {
            // SET_CLIPBOARD is decoded with ControlMessageReader to get its text and paste flag;
            // GET_CLIPBOARD skips this block and is dropped by the return below.
            if (message[0] == ControlMessage.TYPE_SET_CLIPBOARD && rootClipboard != null) {
                try {
                    ControlMessage clientClip = new ControlMessageReader(new ByteArrayInputStream(message)).read();
                    rootClipboard.set(clientClip.getText(), clientClip.getPaste());
                } catch (IOException e) {
                    Ln.w("[neul] 클립보드 메시지를 읽지 못했습니다", e);
                }
            }
            return;
        }
        // 그 외에는 바이트를 그대로 전달합니다. 여러 스레드의 쓰기를 직렬화합니다.
        try {
            // Without the lock, bytes from two callers could interleave and the controller would
            // misparse the stream; a write failure is only logged, so callers never see it.
            synchronized (controlOutput) {
                controlOutput.write(message);
                controlOutput.flush();
            }
        } catch (IOException e) {
            Ln.w("[neul] 제어 메시지를 넘기지 못했습니다", e);
        }
    }

    /** 모든 것 닫기: 스트림 → 컨트롤러 → 캡처 쓰레드(릴리스) → 디바이스 스트림. */
    void close() {
        // Repeated calls return here; the flag is set before anything is closed so every thread
        // that wakes up afterwards sees the session as closed and stays quiet.
        if (closed) {
            return;
        }
        closed = true;
        // Wakes the capture thread out of awaitReset, whose loop then exits because closed is
        // already true.
        captureControl.wake();
        closeQuietly(controlOutput); // unblocks the controller's read loop
        controller.stop();
        try {
            // Waits up to 2 s for the capture thread to stop and release its capture; close()
            // continues either way.
            captureThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeQuietly(deviceOutput); // unblocks the device-message reader
        if (rootClipboard != null) {
            rootClipboard.close();
        }
        // 폰이 패널을 껐다면 여기서 켭니다.
        if (panelOff) {
            Device.setDisplayPower(Display.DEFAULT_DISPLAY, true);
        }
        // Wi-Fi 저지연 모드를 끕니다.
        WifiLowLatency.set(false);
    }

    // --- 캡처 쓰레드: 리셋마다 화면 크기를 알리며 ScreenCapture prepare/start/stop 반복 → 릴리스 ---

    private void runCapture() {
        // Default reason, kept only when a listener call throws RemoteException, which is taken to
        // mean the host app is gone.
        String reason = "호스트 앱 연결이 끊겼습니다";
        try {
            VideoConstraints constraints = new VideoConstraints(maxSize, VIDEO_ALIGNMENT, null);
            // The Signal is handed over as the CaptureControl, so calls to its reset wake
            // awaitReset below.
            capture.init(captureControl, constraints);
            try {
                while (!closed) {
                    // Clearing the pending reset before prepare means a reset arriving during
                    // prepare or start stays set, so awaitReset returns at once and the loop
                    // prepares again instead of losing it.
                    captureControl.consumeReset();
                    capture.prepare();
                    Size size = capture.getSize();
                    // Reported on every pass, since each prepare may yield a different size.
                    listener.onVideoSize(size.getWidth(), size.getHeight());
                    capture.start(surface);
                    captureControl.awaitReset();
                    capture.stop();
                    // A capture that closed itself ends the loop even while the session is still
                    // open.
                    if (capture.isClosed()) {
                        break;
                    }
                }
            } finally {
                // Release runs on every exit path, including exceptions from prepare or start.
                capture.release();
            }
            reason = "화면 그리기가 끝났습니다";
        } catch (RemoteException e) {
            // the host app died: keep the default reason
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reason = "화면 그리기가 끝났습니다";
        } catch (ConfigurationException | IOException | RuntimeException | AssertionError e) {
            Ln.e("[neul] 화면을 그리지 못했습니다", e);
            reason = "화면을 그리지 못했습니다: " + e.getMessage();
        }
        // No onStopped is sent once close() has run.
        if (!closed) {
            try {
                listener.onStopped(reason);
            } catch (RemoteException e) {
                // dying
            }
        }
    }

    // --- 디바이스 메시지 쓰레드: DEVICE_MSG_TYPE_CLIPBOARD를 폰으로 전달 ---

    private void runDeviceMessages() {
        try {
            // readAll returns normally at end of stream, which close() produces by closing
            // deviceOutput.
            new DeviceMessageParser(deviceInput).readAll(this::onPhoneClipboard);
        } catch (IOException e) {
            // An error after close() is the expected result of tearing down the pipe, so it is not
            // logged.
            if (!closed) {
                Ln.w("[neul] 장치 메시지를 읽지 못했습니다", e);
            }
        } finally {
            closeQuietly(deviceInput);
        }
    }

    /** 장치 클립보드 텍스트를 폰에 전달합니다. */
    private void onPhoneClipboard(String text) {
        if (closed) {
            return;
        }
        try {
            listener.onClipboard(text);
        } catch (RemoteException e) {
            // dying
        }
    }

    /** 리셋 요청이나 세션 종료를 기다릴 수 있는 {@link CaptureControl} 입니다. */
    private final class Signal extends CaptureControl {
        /**
         * Synchronized on the Signal so notifyAll is legal; awaitReset waits on this same monitor.
         */
        @Override
        public synchronized void reset(int delayMs) {
            super.reset(delayMs);
            notifyAll();
        }

        synchronized void awaitReset() throws InterruptedException {
            // Both conditions are rechecked after every wakeup, so a spurious wakeup or a wake()
            // without a reset keeps waiting unless closed is set.
            while (!isResetRequested() && !closed) {
                wait();
            }
        }

        synchronized void wake() {
            notifyAll();
        }
    }

    /** {@link IOException} 을 던질 수 있는 Callable 입니다. */
    private interface IoCallable<T> {
        T call() throws IOException;
    }

    /**
     * Runs callable on the main looper thread and returns its result, rethrowing an IOException
     * unchanged and wrapping any other failure, an interruption or a timeout in an IOException.
     */
    private static <T> T onMainThread(IoCallable<T> callable) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return callable.call(); // already on the main thread: no deadlock risk
        }
        FutureTask<T> task = new FutureTask<>(callable::call);
        // The task is queued on the main looper while this thread blocks on the FutureTask.
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(MAIN_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (TimeoutException e) {
            // A task that has not started yet must not run later with nobody to take its result.
            task.cancel(false);
            throw new IOException("메인 스레드가 응답하지 않습니다", e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
