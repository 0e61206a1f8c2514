/*
 * Checks getFocusedPackage end to end through AgentService with FakeDevice: the package of the
 * focused component, null when nothing is focused, and null when the task service fails.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The package of the focused task's top activity, through AgentService. */
@RunWith(RobolectricTestRunner.class)
public class FocusedPackageTest {

    @Test
    public void focusedPackageThroughAgentService() throws Exception {
        FakeDevice.boot();
        AgentClient client = new AgentClient(new AgentService());
        FakeDevice.focused = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        assertEquals("com.example.mail", client.getFocusedPackage());
        FakeDevice.focused = null;
        assertNull(client.getFocusedPackage());
        // A failing task service still gives null through the binder call, not an exception.
        FakeDevice.taskServiceFails = true;
        assertNull(client.getFocusedPackage());
    }
}
