/*
 * Runs ClipboardHelper as a separate app_process child, only when this process has uid 0, and
 * talks to it over the child's stdin and stdout. set writes framed messages to stdin, while a
 * background thread decodes stdout with DeviceMessageParser and passes messages to the listener
 * until the stream ends. close marks the bridge closed first, so the read and write errors it
 * causes are not logged.
 */
package app.jalbedor.agent;

import com.ixdelin.scrcpy.util.Ln;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// root로 실행될 때 클립보드 작업을 app_process로 띄운 ClipboardHelper 프로세스에 맡긴다.
final class RootClipboard implements Closeable {

    private final DataOutputStream input;
    private final Process process;
    private final Thread reader;
    private volatile boolean closed;

    private RootClipboard(Process process, DeviceMessageParser.Listener listener) {
        this.process = process;
        input = new DataOutputStream(process.getOutputStream());
        // 도우미의 출력은 DeviceMessageParser로 읽어 listener에 넘긴다.
        InputStream in = process.getInputStream();
        reader = new Thread(() -> {
            try {
                new DeviceMessageParser(in).readAll(listener);
            } catch (IOException e) {
                if (!closed) {
                    Ln.w("[neul] 클립보드 도우미를 읽지 못했습니다", e);
                }
            }
        }, "neul-clip-helper");
        reader.start();
    }

    /**
     * Returns null when not root, when the APK path is null or empty, or when launching fails, so
     * callers must treat null as having no helper.
     */
    static RootClipboard startIfRoot(String apkPath, DeviceMessageParser.Listener listener) {
        if (android.os.Process.myUid() != android.os.Process.ROOT_UID) {
            return null;
        }
        if (apkPath == null || apkPath.isEmpty()) {
            Ln.w("[neul] 앱 경로를 몰라 클립보드 도우미를 띄우지 못했습니다");
            return null;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(
                    "/system/bin/app_process", "/", ClipboardHelper.class.getName());
            // CLASSPATH points app_process at the APK so it can load ClipboardHelper from it.
            builder.environment().put("CLASSPATH", apkPath);
            // Discarding stderr means the helper never blocks on a stderr pipe that nobody reads.
            builder.redirectError(new File("/dev/null"));
            return new RootClipboard(builder.start(), listener);
        } catch (IOException | RuntimeException e) {
            Ln.w("[neul] 클립보드 도우미를 띄우지 못했습니다", e);
            return null;
        }
    }

    void set(String text, boolean paste) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            // A frame is the paste flag as one byte, the length as a four-byte big-endian int,
            // then the UTF-8 bytes, so "hi" with paste true is 7 bytes. The lock keeps frames from
            // concurrent callers from interleaving.
            synchronized (input) {
                input.writeBoolean(paste);
                input.writeInt(data.length);
                input.write(data);
                input.flush();
            }
        } catch (IOException e) {
            if (!closed) {
                Ln.w("[neul] 클립보드 도우미에 보내지 못했습니다", e);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            input.close();
        } catch (IOException ignored) {
        }
        process.destroy();
    }
}
