/*
 * Host run part for the screen session: as the app, opens a screen session through AgentService into a Surface,
 * drives it with ControlMessages and the device, and prints what is seen.
 */
package app.jalbedor.agent;

import static app.jalbedor.agent.AgentHost.say;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.ixdelin.scrcpy.FakeContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.concurrent.TimeUnit;

/**
 * Opens a session at max size 200 into a Surface on a SurfaceTexture. After each group of
 * ControlMessages, injected() takes the expected number of events from DeviceShadows.injected and
 * prints them through describe: key code, character and up/down for keys, or action, position and
 * vertical scroll for motion. Every wait has a timeout, so a missing listener event or power
 * request prints null and a missing injected event prints none.
 */
final class SessionRun {

    static void run(AgentClient client) throws Exception {
        ListenerRecord rec = new ListenerRecord();
        WifiManager wifi = (WifiManager) FakeContext.get().getSystemService(Context.WIFI_SERVICE);
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        Surface surface = new Surface(new SurfaceTexture(0));
        client.openSession(surface, 200, rec, "neul", true);
        say("session open (maxSize 200), Wi-Fi locks held: " + shadowOf(wifi).getActiveLockCount());
        say("onVideoSize for the 320x470 display: " + rec.next(5000));
        ShadowDisplayManager.changeDisplay(0, "w480dp-h800dp");
        say("display changed to 480x800: " + rec.next(5000));

        int down = MotionEvent.ACTION_DOWN;
        client.control(ControlMessages.touch(down, 0, 10, 10, 136, 200, 1f, 0, 0));
        client.control(ControlMessages.touch(down, 0, 60, 100, 120, 200, 1f, 0, 0));
        client.control(ControlMessages.touch(MotionEvent.ACTION_UP, 0, 60, 100, 120, 200, 0f, 0, 0));
        injected("touch in the old 136x200 frame, then down/up at 60,100 of 120x200", 2);
        client.control(ControlMessages.keycode(down, KeyEvent.KEYCODE_HOME, 0, 0));
        client.control(ControlMessages.keycode(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0, 0));
        injected("key HOME (3)", 2);
        client.control(ControlMessages.text("hi"));
        injected("text \"hi\"", 4);
        client.control(ControlMessages.scroll(60, 100, 120, 200, 0, 8, 0));
        injected("scroll 8 at 60,100", 1);
        client.control(ControlMessages.backOrScreenOn(down));
        client.control(ControlMessages.backOrScreenOn(KeyEvent.ACTION_UP));
        injected("back-or-screen-on, screen on (BACK 4)", 2);

        client.control(ControlMessages.setClipboard(7, "hello", true));
        injected("set clipboard \"hello\" (paste, sequence 7; PASTE 279)", 2);
        say("device clipboard: " + clip.getPrimaryClip().getItemAt(0).getText());
        client.control(ControlMessages.getClipboard(1));
        injected("get clipboard (copy key; COPY 278)", 2);
        say("listener, after ack 7 (skipped by the reader): " + rec.next(5000));
        clip.setPrimaryClip(ClipData.newPlainText(null, "from device"));
        say("device clipboard set to \"from device\", listener: " + rec.next(5000));

        client.control(ControlMessages.setDisplayPower(false));
        say("display power off: request " + DeviceShadows.displayPower.poll(5, TimeUnit.SECONDS));
        client.control(new byte[] {42});
        client.control(ControlMessages.keycode(down, KeyEvent.KEYCODE_HOME, 0, 0));
        injected("unknown message type 42, then key HOME", 1);
        ShadowDisplayManager.changeDisplay(0, "w320dp-h470dp");
        say("video goes on: display changed back, listener: " + rec.next(5000));
        client.closeSession();
        say("session closed: display power request " + DeviceShadows.displayPower.poll(5, TimeUnit.SECONDS)
                + ", Wi-Fi locks held: " + shadowOf(wifi).getActiveLockCount()
                + ", listener: " + rec.next(500));
        surface.release();
    }

    private static void injected(String what, int count) throws InterruptedException {
        StringBuilder line = new StringBuilder(what).append(" -> injected:");
        for (int i = 0; i < count; i++) {
            InputEvent event = DeviceShadows.injected.poll(count == 1 ? 1 : 5, TimeUnit.SECONDS);
            line.append(i == 0 ? " " : ", ").append(describe(event));
        }
        say(line.toString());
    }

    private static String describe(InputEvent event) {
        if (event instanceof KeyEvent) {
            KeyEvent key = (KeyEvent) event;
            int c = key.getUnicodeChar();
            return key.getKeyCode() + (c == 0 ? "" : " '" + (char) c + "'")
                    + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up");
        }
        if (event instanceof MotionEvent) {
            MotionEvent m = (MotionEvent) event;
            return MotionEvent.actionToString(m.getAction()) + " at " + (int) m.getX() + "," + (int) m.getY()
                    + (m.getAction() == MotionEvent.ACTION_SCROLL ? " v" + m.getAxisValue(MotionEvent.AXIS_VSCROLL) : "");
        }
        return "none";
    }
}
