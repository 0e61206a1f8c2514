/*
 * Tests SelfAgentMain's hand-off of an AgentService binder to the app's provider, its argument
 * check, and its helpers for pm path output, shell quoting and command-line matching.
 * LooperMode.PAUSED holds the agent's posted work until AgentHost.idle moves the clock, so each
 * step idles RETRY_MS to let exactly one retry run. Real child processes play an older agent and
 * the running app. Each test that starts such a process destroys it in finally, so no sleeping
 * process outlives the test.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

/** The agent hands its binder to the app, and again when the owner dies. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SelfAgentMainTest {

    @Test
    public void handsOffThroughMain() throws Exception {
        String pkg = "com.example.handoff";
        FakeDevice.boot();
        AppProvider app = FakeDevice.installApp(pkg + ".agent");
        Process oldAgent = AgentHost.startOlderAgent(pkg, pkg + ".agent");
        Process appProcess = null;
        Looper looper = AgentHost.startMain(pkg, pkg + ".agent");
        try {
            // idle(0) runs the work already posted without moving the clock. That work ends the
            // older agent, but it hands nothing over while no process named pkg runs.
            AgentHost.idle(0);
            assertTrue(ShadowProcess.wasKilled((int) oldAgent.pid()));
            assertTrue(app.agents.isEmpty());
            appProcess = AgentHost.startNamedProcess(pkg);
            // Once the named process exists, the next retry, one RETRY_MS later, delivers the
            // binder.
            AgentHost.idle(AgentHost.RETRY_MS);
            assertEquals(AgentService.DESCRIPTOR, app.agents.remove().getInterfaceDescriptor());
            // The owner binder's death starts another hand-off after the retry delay.
            app.owner.die();
            AgentHost.idle(AgentHost.RETRY_MS);
            assertEquals(AgentService.DESCRIPTOR, app.agents.remove().getInterfaceDescriptor());
        } finally {
            // quitSafely ends the agent-main thread's looper, letting that thread finish.
            looper.quitSafely();
            oldAgent.destroy();
            if (appProcess != null) {
                appProcess.destroy();
            }
        }
    }

    @Test
    public void tooFewArgumentsPrintUsageAndExit2() throws Exception {
        // Only the package is given, without the authority.
        Process agent = AppProcess.builder(SelfAgentMain.class.getName(), "com.example.app")
                .redirectError(ProcessBuilder.Redirect.PIPE).start();
        // stderr is read to its end before waitFor, so a full pipe cannot block the child while
        // the test waits.
        String stderr = new String(agent.getErrorStream().readAllBytes());
        assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
        assertEquals(2, agent.exitValue());
        assertTrue(stderr, stderr.contains("usage: SelfAgentMain <package> <authority>"));
    }

    @Test
    public void pmPathAndLaunchCommand() {
        // A warning line before the package line is skipped, and only the path after "package:" is
        // returned.
        assertEquals("/data/app/x/base.apk", SelfAgentMain.apkFromPmPath("WARNING: x\npackage:/data/app/x/base.apk\n"));
        assertNull(SelfAgentMain.apkFromPmPath("Error: no package\n"));
        // A single quote closes the quoting, is escaped, and reopens it: a'b becomes 'a'\''b'.
        assertEquals("'a'\\''b'", SelfAgentMain.quote("a'b"));
        assertEquals("(CLASSPATH='/a b.apk' nohup app_process / app.jalbedor.agent.SelfAgentMain 'p' 'p.auth'"
                + " </dev/null >/dev/null 2>&1 &)", SelfAgentMain.launchCommand("/a b.apk", "p", "p.auth"));
    }

    @Test
    public void findsAgentsAndRunningApps() throws Exception {
        String main = SelfAgentMain.class.getName();
        // A match needs the main class after app_process and "/", with the package as the next
        // entry. The third case has the package in the wrong place.
        assertTrue(SelfAgentMain.isAgentFor(new String[] {"app_process", "/", main, "p", "a"}, "p"));
        assertFalse(SelfAgentMain.isAgentFor(new String[] {"app_process", "/", main, "q", "a"}, "p"));
        assertFalse(SelfAgentMain.isAgentFor(new String[] {"app_process", "p", main}, "p"));
        Process process = AgentHost.startNamedProcess("com.example.running");
        try {
            assertTrue(SelfAgentMain.isRunning("com.example.running"));
            // Whole names are compared, so neither a prefix nor a ":remote" suffix counts as
            // running.
            assertFalse(SelfAgentMain.isRunning("com.example"));
            assertFalse(SelfAgentMain.isRunning("com.example.running:remote"));
        } finally {
            process.destroy();
        }
    }

    @Test(expected = SecurityException.class)
    public void agentServiceRefusesAWrongToken() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("app.jalbedor.agent.Other");
        // The SecurityException may come from transact itself or, if it is written into the reply,
        // from readException.
        new AgentService().transact(AgentService.TRANSACTION_getFocusedPackage, data, reply, 0);
        reply.readException();
    }
}
