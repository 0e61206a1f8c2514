/*
 * Host run for the clipboard helper: ClipboardHelper started through AppProcess, driven through RootClipboard as a root
 * session does, printing device messages and injected keys. Start: mvn -B -q test
 * -Dtest=ClipboardHelperHost [-Dclip.text=hello] [-Dclip.paste=ünïcode ✓] [-Dclip.uid=1000]
 */
package app.jalbedor.agent;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClipboardHelperHost {

    static void say(String line) {
        System.out.println("[root] " + line);
    }

    /** RootClipboard over a started helper process, as startIfRoot builds it. */
    static RootClipboard rootClipboard(Process helper, DeviceMessageParser.Listener listener) throws Exception {
        Constructor<RootClipboard> constructor =
                RootClipboard.class.getDeclaredConstructor(Process.class, DeviceMessageParser.Listener.class);
        constructor.setAccessible(true);
        return constructor.newInstance(helper, listener);
    }

    @Test
    public void run() throws Exception {
        String text = System.getProperty("clip.text", "hello");
        String pasted = System.getProperty("clip.paste", "ünïcode ✓");
        String uid = System.getProperty("clip.uid", "1000");
        ProcessBuilder other = AppProcess.builder(ClipboardHelper.class.getName());
        other.environment().put("APP_PROCESS_UID", uid);
        Process otherUid = other.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Process helper = AppProcess.builder(ClipboardHelper.class.getName())
                .redirectError(ProcessBuilder.Redirect.PIPE).start();
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        new Thread(() -> new BufferedReader(new InputStreamReader(helper.getErrorStream(), StandardCharsets.UTF_8))
                .lines().filter(l -> l.startsWith("[device]")).forEach(l -> seen.add("helper's stderr: " + l))).start();
        RootClipboard clipboard = rootClipboard(helper, message -> seen.add("clipboard message \"" + message + "\""));

        say("set \"" + text + "\" without paste");
        clipboard.set(text, false);
        say(seen.poll(60, TimeUnit.SECONDS));
        say("set \"" + pasted + "\" with paste");
        clipboard.set(pasted, true);
        for (int i = 0; i < 3; i++) {
            say(seen.poll(10, TimeUnit.SECONDS));
        }
        say("frame with length -1");
        helper.getOutputStream().write(new byte[] {0, -1, -1, -1, -1});
        helper.getOutputStream().flush();
        say("helper exited " + helper.waitFor());
        say("helper as uid " + uid + " exited " + otherUid.waitFor());
        clipboard.close();
    }
}
