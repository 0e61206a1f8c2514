/*
 * Drives a screen session under Robolectric, whose shadows record injected input and display-power
 * changes. The first test goes through AgentClient's binder calls into an AgentService, and the
 * second opens AgentSession directly. DeviceShadows.injected and displayPower are static queues,
 * so clear() empties them before each test; otherwise an event left over from one test would be
 * polled by the next. The listener's next(ms) returns the session's reports as text.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** A screen session through AgentService, and what AgentSession itself keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.InputRecord.class, DeviceShadows.DisplayPowerRecord.class,
        DeviceShadows.RealPipe.class})
public class ScreenSessionTest {

    private final ListenerRecord listener = new ListenerRecord();

    @Before
    public void clear() {
        DeviceShadows.injected.clear();
        DeviceShadows.displayPower.clear();
    }

    @Test
    public void sessionReportsSizeInjectsTouchAndSyncsClipboard() throws Exception {
        AgentClient client = new AgentClient(new AgentService());
        client.openSession(new Surface(new SurfaceTexture(0)), 200, listener, "neul", true);
        try {
            // With maxSize 200, the long side 470 becomes 200 and the short side becomes 320 * 200
            // / 470 = 136.2, which is reported as 136.
            assertEquals("size 136x200", listener.next(5000)); // display 320x470
            // The touch is given in the 136x200 video frame and is injected in display pixels: 68
            // * 320 / 136 = 160 and 100 * 470 / 200 = 235.
            client.control(ControlMessages.touch(MotionEvent.ACTION_DOWN, 1, 68, 100, 136, 200, 1f, 0, 0));
            MotionEvent touch = (MotionEvent) DeviceShadows.injected.poll(5, TimeUnit.SECONDS);
            assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
            assertEquals(160f, touch.getX(), 0f);
            assertEquals(235f, touch.getY(), 0f);

            client.control(ControlMessages.setClipboard(0, "hello", false));
            client.control(ControlMessages.getClipboard(0));
            // The text set on the device is what a following get request reports back.
            assertEquals("clipboard hello", listener.next(5000));
            ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
            // No request is sent for this one: a change made on the device alone produces a
            // clipboard report.
            clip.setPrimaryClip(ClipData.newPlainText(null, "from device"));
            assertEquals("clipboard from device", listener.next(5000));
        } finally {
            // Closing in finally means a failed assertion does not leave the session open for the
            // next test.
            client.closeSession();
        }
    }

    @Test
    public void displayTurnedOffByTheClientIsTurnedOnAtClose() throws Exception {
        AgentSession session = AgentSession.open(new Surface(new SurfaceTexture(0)), 0, listener, "neul", false);
        // Only a power-off requested by the client is undone by close(), as the two halves of this
        // test show.
        session.control(ControlMessages.setDisplayPower(false));
        assertEquals("0 off", DeviceShadows.displayPower.poll(5, TimeUnit.SECONDS));
        session.close();
        assertEquals("0 on", DeviceShadows.displayPower.poll(1, TimeUnit.SECONDS));

        session = AgentSession.open(new Surface(new SurfaceTexture(0)), 0, listener, "neul", false);
        session.control(ControlMessages.setDisplayPower(false));
        session.control(ControlMessages.setDisplayPower(true));
        assertEquals("0 off", DeviceShadows.displayPower.poll(5, TimeUnit.SECONDS));
        assertEquals("0 on", DeviceShadows.displayPower.poll(5, TimeUnit.SECONDS));
        session.close();
        // The client already turned the display back on, so close() records nothing and the poll
        // times out with null.
        assertNull(DeviceShadows.displayPower.poll(500, TimeUnit.MILLISECONDS));
    }
}
