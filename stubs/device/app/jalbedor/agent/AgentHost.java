/*
 * Host run for the agent: boots the device stand-in, installs the app's provider, runs
 * SelfAgentMain.main as app_process would, then, as the app, calls AgentService and prints what
 * comes back. Start: mvn -B -q test -Dtest=AgentHost [-Dagent.package=…] [-Dagent.authority=…]
 * [-Dagent.taskService=false: no activity_task service]
 */
package app.jalbedor.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {DeviceShadows.InputRecord.class, DeviceShadows.DisplayPowerRecord.class,
        DeviceShadows.RealPipe.class, SoundDevice.Audio.class, SoundDevice.Track.class, SoundDevice.Telecom.class})
public class AgentHost {

    /** SelfAgentMain's delay between hand-off tries. */
    static final long RETRY_MS = 3000;

    static void say(String line) {
        System.out.println("[app] " + line);
    }

    /** Runs the main looper for the agent's posted work, moving the clock by ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A real process whose cmdline is an agent's for pkg, as launchCommand starts one. */
    static Process startOlderAgent(String pkg, String authority) throws IOException {
        return new ProcessBuilder("sh", "-c", "sleep 600; :", "app_process", "/",
                SelfAgentMain.class.getName(), pkg, authority).start();
    }

    /** A real process whose first cmdline entry is name. */
    static Process startNamedProcess(String name) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", "exec -a \"$0\" sleep 600", name).start();
        while (!SelfAgentMain.isRunning(name)) {
            Thread.sleep(10);
        }
        return process;
    }

    /** Runs SelfAgentMain.main on a thread with its own looper; returns once main has posted its first hand-off. */
    static Looper startMain(String pkg, String authority) throws InterruptedException {
        AtomicReference<Looper> looper = new AtomicReference<>();
        new Thread(() -> {
            Looper.prepare();
            looper.set(Looper.myLooper());
            SelfAgentMain.main(new String[] {pkg, authority});
        }, "agent-main").start();
        while (looper.get() == null || shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        return looper.get();
    }

    @Test
    public void run() throws Exception {
        String pkg = System.getProperty("agent.package", "com.example.app");
        String authority = System.getProperty("agent.authority", pkg + ".agent");
        FakeDevice.boot();
        if (!Boolean.parseBoolean(System.getProperty("agent.taskService", "true"))) {
            ShadowServiceManager.setServiceAvailability("activity_task", false);
        }
        AppProvider app = FakeDevice.installApp(authority);
        Process oldAgent = startOlderAgent(pkg, authority);
        Process appProcess = null;
        Looper agentLooper = null;
        try {
            // The hand-off
            agentLooper = startMain(pkg, authority);
            idle(0);
            say("older agent (pid " + oldAgent.pid() + ") ended: " + ShadowProcess.wasKilled((int) oldAgent.pid()));
            say("no process named " + pkg + ": agents received " + app.agents.size());
            appProcess = startNamedProcess(pkg);
            idle(RETRY_MS);
            IBinder agent = app.agents.poll();
            say(pkg + " runs (pid " + appProcess.pid() + "): agent received, interface "
                    + (agent == null ? null : agent.getInterfaceDescriptor()));
            app.owner.die();
            say("owner binder died");
            idle(RETRY_MS);
            IBinder second = app.agents.poll();
            say("second hand-off: agent received, interface "
                    + (second == null ? null : second.getInterfaceDescriptor()));
            say("provider references still held after both hand-offs: " + FakeDevice.externalReferences);
            AgentClient client = new AgentClient(second);

            // The focused app
            FakeDevice.focused = new ComponentName("com.example.mail", "com.example.mail.Inbox");
            say("focused package: " + client.getFocusedPackage());
            FakeDevice.focused = new ComponentName("com.example.maps", "com.example.maps.Main");
            say("focused package: " + client.getFocusedPackage());
            FakeDevice.focused = null;
            say("no focused task: " + client.getFocusedPackage());
            FakeDevice.taskServiceFails = true;
            say("broken task service: " + client.getFocusedPackage() + ", again: " + client.getFocusedPackage());
            FakeDevice.taskServiceFails = false;

            // A screen session
            SessionRun.run(client);
            // Device sound, phone-call sound
            SoundRun.run(client);
            PhoneRun.run(client);
        } finally {
            if (agentLooper != null) {
                agentLooper.quitSafely();
            }
            oldAgent.destroy();
            if (appProcess != null) {
                appProcess.destroy();
            }
        }
    }
}
