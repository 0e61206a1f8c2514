/*
 * Stand-alone clipboard bridge run as a process under the shell UID: device clipboard changes go
 * out on the original stdout as scrcpy clipboard device messages, and framed text read from stdin
 * is set as the device clipboard, optionally followed by a paste key. The clipboard listener and
 * all clipboard sets run on the main looper thread, while a daemon thread reads stdin and posts
 * work there. The process ends only through System.exit.
 */
package app.jalbedor.agent;

import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;

import com.ixdelin.scrcpy.Workarounds;
import com.ixdelin.scrcpy.control.DeviceMessage;
import com.ixdelin.scrcpy.control.DeviceMessageWriter;
import com.ixdelin.scrcpy.device.Device;
import com.ixdelin.scrcpy.wrappers.ClipboardManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * shell UID 로 실행되는 독립형 클립보드 헬퍼입니다. 장치 클립보드 변경을 stdout 으로 보내고,
 * stdin 으로 받은 텍스트를 장치 클립보드에 설정합니다.
 */
public final class ClipboardHelper {

    /**
     * The helper refuses to run under any other UID, dropping to this one first when started as
     * root.
     */
    private static final int SHELL_UID = 2000;
    private static final int MAX_BYTES = 1024 * 1024; // 한 번에 받는 클립보드 텍스트의 최대 크기

    private ClipboardHelper() {
    }

    public static void main(String[] args) throws ErrnoException {
        // stdout 은 메시지 전송용으로 복제해 두고, 이후 fd 1 로의 출력은 stderr 로 보냅니다.
        FileDescriptor stdout = Os.dup(FileDescriptor.out);
        Os.dup2(FileDescriptor.err, 1);

        // root 이면 shell UID 로 내려갑니다.
        if (Os.getuid() == android.os.Process.ROOT_UID) {
            Os.setuid(SHELL_UID);
        }
        if (Os.getuid() != SHELL_UID) {
            System.exit(1);     // shell UID 가 아니면 종료합니다
        }

        // The main looper must exist before the Handler below is built on it.
        Looper.prepareMainLooper();
        Workarounds.apply();
        ClipboardManager cm = ServiceManager.getClipboardManager();
        if (cm == null) {
            System.exit(2);
        }

        // 장치  --> 클라이언트
        DeviceMessageWriter uplink = new DeviceMessageWriter(new FileOutputStream(stdout));
        cm.addPrimaryClipChangedListener(() -> {
            String text = Device.getClipboardText();
            if (text == null) return;   // 텍스트가 아닌 클립
            try {
                uplink.write(DeviceMessage.createClipboard(text));
            } catch (IOException e) {
                System.exit(0); // 클라이언트 닫힘: 조용한 종료
            }
        });

        // 클라이언트 --> 장치
        Handler handler = new Handler(Looper.getMainLooper());
        Thread downlink = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(FileDescriptor.in)))) {
                while (true) {
                    // Each input frame is a paste boolean byte, a 32-bit big-endian length and
                    // that many UTF-8 bytes; for example paste true with length 5 sets 5 bytes of
                    // text and then presses paste.
                    boolean paste = in.readBoolean();
                    int len = in.readInt();
                    if (len < 0 || len > MAX_BYTES) break; // 손상된 프레임 → 읽기를 멈춥니다
                    byte[] buf = new byte[len];
                    in.readFully(buf);
                    String text = new String(buf, StandardCharsets.UTF_8);
                    // 클립보드 설정은 메인 Looper 스레드에서 실행합니다.
                    handler.post(() -> {
                        Device.setClipboardText(text);
                        if (paste) {
                            Device.pressReleaseKeycode(KeyEvent.KEYCODE_PASTE, Display.DEFAULT_DISPLAY,
                                    Device.INJECT_MODE_ASYNC);
                        }
                    });
                }
            } catch (IOException ignored) {
            }
            // 입력이 끝나면 프로세스를 종료합니다.
            handler.post(() -> System.exit(0));
        }, "neul-clip-in");
        // Daemon, so this thread never keeps the process alive on its own.
        downlink.setDaemon(true);
        downlink.start();

        // 메인 Looper 를 돌립니다. 종료는 System.exit() 로만 이루어집니다.
        Looper.loop();
    }
}
