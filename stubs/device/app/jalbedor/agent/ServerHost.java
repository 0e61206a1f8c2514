/*
 * Host run for the extension channel: Server.main, a target app's IME receiver, the PC client on @jalbedor_<scid>
 * printing frames and broadcasts, a second server in a child. Start: mvn -B -q test -Dtest=ServerHost
 * [-Dserver.args="4.1 scid=1234abcd neul_ext=true neul_token=secret neul_client=desk-pc neul_from=usb"]
 * [-Dime.target=com.example.ime] [-Dpc.other=laptop]
 */
package app.jalbedor.agent;

import static app.jalbedor.agent.ExtProtocol.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ixdelin.scrcpy.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts Server.main on a daemon thread with the server.args options and waits until its socket
 * file exists. It then connects as the PC three times: first with a wrong token, then sending
 * nothing while a second server runs in a child process, and last with the right token followed by
 * PING and IME frames. The broadcasts from those IME frames are read back from the registered
 * receiver. noChannel then starts further servers and prints, for each option set, whether a
 * channel opened. The child's output is printed last, after the child exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalSocketImpl.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ServerHost {

    static void say(String line) {
        System.out.println("[pc] " + line);
    }

    /** The last value of key in args, "" if none. */
    static String value(String[] args, String key) {
        return Stream.of(args).filter(a -> a.startsWith(key + "=")).reduce("=", (a, b) -> b).split("=", 2)[1];
    }

    /** Server.main on its own thread, as app_process runs it. */
    static Thread serve(String... args) {
        Thread thread = new Thread(() -> {
            try {
                Server.main(args);
            } catch (InterruptedException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** The PC client's end of @name. */
    static final class Pc extends LocalSocket {
        final DataInputStream in;
        final DataOutputStream out;

        Pc(String name) throws IOException {
            connect(new LocalSocketAddress(name));
            in = new DataInputStream(getInputStream());
            out = new DataOutputStream(getOutputStream());
        }

        Pc send(int type, String text) throws IOException {
            writeFrame(out, type, text.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /** Reads one frame (or the end) and prints it. */
        Pc print() throws IOException {
            Frame frame = readFrame(in);
            ByteBuffer b = ByteBuffer.wrap(frame == null ? new byte[0] : frame.payload);
            say(frame == null ? "<- end: closed"
                    : frame.type == TYPE_HELLO ? "<- HELLO version " + b.getShort() + " \"" + StandardCharsets.UTF_8.decode(b) + "\""
                    : frame.type == TYPE_PONG ? "<- PONG " + b.getLong() + ", received " + b.getLong() + " us, sent " + b.getLong() + " us"
                    : "<- " + (frame.type == TYPE_ERROR ? "ERROR" : frame.type) + " \"" + utf8(frame.payload) + "\"");
            return this;
        }
    }

    /** Server.main with scid and options, then its socket tried. */
    static void noChannel(String version, int scid, String... options) throws Exception {
        Thread server = serve(Stream.concat(Stream.of(version, "scid=" + Integer.toHexString(scid)),
                Stream.of(options)).toArray(String[]::new));
        server.join(500);
        try (Pc pc = new Pc(ExtensionServer.socketName(scid))) {
            say(String.join(" ", options) + ": channel open");
        } catch (IOException e) {
            say(String.join(" ", options) + ": no channel (" + e.getMessage() + ")" + (server.isAlive() ? "" : ", returned"));
        }
    }

    /** The IME target app's receiver for app.jalbedor.ime.COMMAND: the intents it gets. */
    static BlockingQueue<Intent> receiveImeCommands() {
        BlockingQueue<Intent> received = new LinkedBlockingQueue<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ImeBridge.ACTION), Context.RECEIVER_EXPORTED);
        return received;
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("server.args",
                "4.1 scid=1234abcd neul_ext=true neul_token=secret neul_client=desk-pc neul_from=usb").split(" ");
        String target = System.getProperty("ime.target", "com.example.ime");
        String token = value(args, "neul_token");
        int scid = Integer.parseUnsignedInt(value(args, "scid"), 16);
        String name = ExtensionServer.socketName(scid);
        FakeDevice.boot();
        BlockingQueue<Intent> received = receiveImeCommands();

        say("Server.main " + String.join(" ", args));
        serve(args);
        while (!Files.exists(ShadowLocalSocketImpl.dir().resolve(name))) {
            Thread.sleep(50);
        }
        try (Pc pc = new Pc(name)) {
            say("-> AUTH \"wrong\"");
            pc.send(TYPE_AUTH, "wrong").print().print();
        }
        Process second = AppProcess.start(Server.class.getName(), args[0], "scid=" + Integer.toHexString(scid + 4),
                "neul_ext=true", "neul_token=" + token, "neul_client=" + System.getProperty("pc.other", "laptop"));
        try (Pc pc = new Pc(name)) {
            long start = System.nanoTime();
            pc.print();
            say("(sent nothing, after " + (System.nanoTime() - start) / 1_000_000 + " ms)");
        }
        try (Pc pc = new Pc(name)) {
            say("-> AUTH \"" + token + "\"");
            pc.send(TYPE_AUTH, token).print();
            say("-> PING 42");
            writeFrame(pc.out, TYPE_PING, ByteBuffer.allocate(8).putLong(42).array());
            pc.print();
            say("-> IME target \"bad target!\", commit \"lost\", target " + target + ", compose \"ab\", commit \"abc\", finish");
            pc.send(TYPE_IME_TARGET, "bad target!").send(TYPE_IME_COMMIT, "lost").send(TYPE_IME_TARGET, target)
                    .send(TYPE_IME_COMPOSE, "ab").send(TYPE_IME_COMMIT, "abc").send(TYPE_IME_FINISH, "");
            for (Intent i; (i = received.poll(2, TimeUnit.SECONDS)) != null; ) {
                say("broadcast to " + i.getPackage() + ": op=" + i.getStringExtra("op") + " text=" + i.getStringExtra("text"));
            }
        }
        noChannel(args[0], scid + 1, "neul_ext=false", "neul_token=" + token);
        noChannel(args[0], scid + 2, "neul_ext=true");
        noChannel(args[0], scid + 3, "neul_ext=true", "neul_token=" + token, "list_encoders=true");
        new BufferedReader(new InputStreamReader(second.getInputStream())).lines().forEach(l -> say("second server: " + l));
        say("second server exited " + second.waitFor());
    }
}
