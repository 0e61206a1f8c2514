/*
 * Device stand-in for app_process: start(mainClass, args) runs main in a child JVM under Robolectric
 * with stdin/stdout as its own (stderr inherited), as the shell (uid 2000 or $APP_PROCESS_UID), local
 * sockets working, injected keys printed to stderr; exits with System.exit's code (0 if main returns).
 */
package app.jalbedor.agent;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.system.Os;
import android.view.InputEvent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocketImpl.class, AppProcess.ShellOs.class, AppProcess.KeyLog.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppProcess {

    private static final String ARGS = "app_process.args";

    public static ProcessBuilder builder(String mainClass, String... args) throws IOException {
        return new ProcessBuilder(Stream.concat(Stream.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "--add-opens=java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false",
                "-D" + ShadowLocalSocketImpl.DIR + "=" + ShadowLocalSocketImpl.dir(),
                AppProcess.class.getName(), mainClass), Stream.of(args)).toArray(String[]::new))
                .redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    public static Process start(String mainClass, String... args) throws IOException {
        return builder(mainClass, args).start();
    }

    /** The child's entry: Robolectric's output goes to stderr, the program's to stdout. */
    public static void main(String[] args) {
        System.setOut(System.err);
        System.setProperty(ARGS, String.join("\0", args));
        Result result = new JUnitCore().run(AppProcess.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] args = System.getProperty(ARGS).split("\0", -1);
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        // as under app_process, there is no main looper until the program prepares one
        ReflectionHelpers.setStaticField(Looper.class, "sMainLooper", null);
        try {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The shell's identity; dup keeps the descriptor, dup2 onto 1 re-points System.out. */
    @Implements(Os.class)
    public static class ShellOs {
        private static int uid = Integer.parseInt(System.getenv().getOrDefault("APP_PROCESS_UID", "2000"));

        @Implementation
        protected static int getuid() {
            return uid;
        }

        @Implementation
        protected static void setuid(int id) {
            // Any id is stored, whatever the current uid. The real Os.setuid throws ErrnoException
            // (EPERM) when an unprivileged process asks for another uid.
            uid = id;
        }

        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            return fd;
        }

        @Implementation
        protected static FileDescriptor dup2(FileDescriptor fd, int target) {
            if (target == 1) {
                System.setOut(new PrintStream(new FileOutputStream(fd), true));
            }
            // Returns fd itself, while the real Os.dup2 returns a descriptor for target. For any
            // target but 1, nothing is redirected.
            return fd;
        }
    }

    @Implements(InputManager.class)
    public static class KeyLog extends ShadowInputManager {
        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            if (event instanceof KeyEvent) {
                KeyEvent key = (KeyEvent) event;
                System.err.println("[device] key " + key.getKeyCode() + (key.getKeyCode() == KeyEvent.KEYCODE_PASTE
                        ? " (PASTE)" : "") + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            }
            return true;
        }
    }
}
