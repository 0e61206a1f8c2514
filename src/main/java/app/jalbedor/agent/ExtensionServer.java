/*
 * Exposes an authenticated, length-framed command channel on an abstract local socket, serving one
 * client at a time. `start` builds an immutable instance holding the socket name and token bytes,
 * then hands it to a daemon thread whose `run` binds the socket and accepts clients in a loop.
 * Each accepted client goes through `serve`, which calls `authenticate` first. Only after that
 * does it emit HELLO and read frames until end of stream. All framing, parsing and payload
 * encoding is delegated to `ExtProtocol`. IME state lives in a per-session `ImeBridge`, so nothing
 * is shared between clients.
 */
package app.jalbedor.agent;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.ixdelin.scrcpy.util.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Extension channel of the agent: listens on an abstract local socket, authenticates each client
 * with a token, sends a HELLO frame, then answers PING frames and forwards IME frames to
 * {@link ImeBridge}. Runs on its own daemon thread; one client at a time.
 *
 * <p>On authentication failure an ERROR frame is written before the connection is closed.
 */
public final class ExtensionServer implements Runnable {

    /** Base of the abstract socket name; suffixed {@code _xxxxxxxx} for a given scid. */
    private static final String SOCKET_NAME_PREFIX = "jalbedor";

    /**
     * Fixed at construction; the socket is only bound later, when `run` executes on the worker
     * thread.
     */
    private final String socketName;
    /** AUTH token bytes, precomputed once. */
    private final byte[] token;

    private ExtensionServer(String socketName, String authToken) {
        this.socketName = socketName;
        // Encoded once so each AUTH check compares raw bytes without re-encoding the token string.
        this.token = authToken.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Abstract socket name for a session: {@code jalbedor_xxxxxxxx} where the suffix is the
     * session {@code scid} formatted as hex. {@code scid == -1} gives the unsuffixed
     * {@link #SOCKET_NAME_PREFIX}.
     */
    public static String socketName(int scid) {
        if (scid == -1) {
            return SOCKET_NAME_PREFIX;
        }
        // `%08x` zero-pads to eight hex digits, e.g. scid 255 gives `jalbedor_000000ff`; other
        // negative values print as two's complement, e.g. -2 gives `_fffffffe`.
        return SOCKET_NAME_PREFIX + String.format("_%08x", scid);
    }

    /**
     * Starts the server on a daemon thread, bound to {@link #socketName(int)} for {@code scid}
     * and accepting clients that present {@code token}.
     */
    public static void start(int scid, String token) {
        ExtensionServer server = new ExtensionServer(socketName(scid), token);
        Thread thread = new Thread(server, "neul-ext");
        // Daemon status means this thread never keeps the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // If binding fails, for example because the name is already taken, control goes straight
        // to the outer catch and the thread ends; no retry is made.
        try (LocalServerSocket server = new LocalServerSocket(socketName)) {
            Ln.i("[neul] ext channel listening on @" + socketName);
            // Interruption is only checked between clients, because `accept` and `serve` block.
            while (!Thread.currentThread().isInterrupted()) {
                // Closing the client here, before the next `accept`, is what enforces a single
                // session at a time.
                try (LocalSocket client = server.accept()) {
                    Ln.d("[neul] ext client connected");
                    serve(client);
                } catch (IOException e) {
                    // A failed or dropped client is not fatal: accept the next one.
                    Ln.w("[neul] ext client error: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Ln.e("[neul] ext channel failed", e);
        }
    }

    /**
     * One client session: authenticate, send HELLO, then answer PING with a PONG stamped from the
     * monotonic clock and dispatch IME frames to {@link ImeBridge} until the client disconnects.
     */
    private void serve(LocalSocket client) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));

        // On failure this simply returns; the enclosing try-with-resources in `run` closes the
        // socket.
        if (!authenticate(client, in, out)) return;

        // HELLO carrying the agent version
        ExtProtocol.writeFrame(out, ExtProtocol.TYPE_HELLO,
                ExtProtocol.helloPayload("0.3.4"));

        // Created per session, so a target set by one client never leaks into the next.
        ImeBridge imeBridge = new ImeBridge();
        while (true) {
            // A null frame means the client closed cleanly; read errors propagate as IOException
            // to `run`, which logs them and accepts again.
            ExtProtocol.Frame frame = ExtProtocol.readFrame(in);
            if (frame == null) {
                Ln.d("[neul] ext client disconnected");
                return;
            }
            // Taken right after the read, and a second `monotonicUs` call after parsing stamps the
            // reply, so PONG reports both receive and send times.
            long recvMicros = monotonicUs();
            switch (frame.type) {
                case ExtProtocol.TYPE_PING: // PING -> PONG
                    ExtProtocol.writeFrame(out, ExtProtocol.TYPE_PONG,
                            ExtProtocol.pongPayload(ExtProtocol.parsePing(frame.payload),
                                    recvMicros, monotonicUs()));
                    break;
                case ExtProtocol.TYPE_IME_TARGET:
                    imeBridge.setTarget(ExtProtocol.utf8(frame.payload));
                    break;
                case ExtProtocol.TYPE_IME_COMPOSE:
                    imeBridge.send(ImeBridge.OP_COMPOSE, ExtProtocol.utf8(frame.payload));
                    break;
                case ExtProtocol.TYPE_IME_COMMIT:
                    imeBridge.send(ImeBridge.OP_COMMIT, ExtProtocol.utf8(frame.payload));
                    break;
                case ExtProtocol.TYPE_IME_FINISH: // no payload
                    imeBridge.send(ImeBridge.OP_FINISH, null);
                    break;
                default:
                    // Unknown types are ignored, never fatal.
                    Ln.w("[neul] ignoring unknown ext message type: " + frame.type);
                    break;
            }
        }
    }

    /**
     * Runs the AUTH exchange and reports whether the session may proceed. The socket read timeout
     * bounds the wait for the AUTH frame and is lifted once authentication succeeds. On failure an
     * ERROR frame is written; the caller closes the socket.
     */
    private boolean authenticate(LocalSocket client, DataInputStream in, DataOutputStream out) throws IOException {
        // The timeout covers only the wait for the first frame; expiry surfaces as an IOException
        // from the read below.
        client.setSoTimeout(AUTH_TIMEOUT_MS);
        ExtProtocol.Frame frame;
        try {
            frame = ExtProtocol.readFrame(in);
        } catch (IOException e) {
            // Best-effort: the client may already be gone.
            Ln.w("[neul] ext auth timeout: " + e.getMessage());
            try {
                // This write may itself fail if the peer is already gone; that failure is
                // swallowed so the result is still false.
                ExtProtocol.writeFrame(out, ExtProtocol.TYPE_ERROR, ExtProtocol.errorPayload("auth timeout"));
            } catch (IOException ignored) {
            }
            return false;
        }
        // Client closed before sending anything, so no ERROR frame is written.
        if (frame == null) {
            return false;
        }
        // AUTH frame with a matching token
        if (frame.type == ExtProtocol.TYPE_AUTH && ExtProtocol.verifyToken(token, frame.payload)) {
            // Zero means no timeout, so session reads may block indefinitely between PING or IME
            // frames.
            client.setSoTimeout(0);
            return true;
        }
        Ln.w("[neul] ext auth failed");
        // Reached for a wrong frame type or a mismatched token; unlike the timeout path, a failing
        // write here propagates to `run`.
        ExtProtocol.writeFrame(out, ExtProtocol.TYPE_ERROR, ExtProtocol.errorPayload("auth failed"));
        return false;
    }

    /**
     * Five seconds, in milliseconds, as `setSoTimeout` expects.
     */
    static final int AUTH_TIMEOUT_MS = 5_000;

    /** Monotonic clock in microseconds, used to stamp PONG replies. */
    private static long monotonicUs() {
        // `nanoTime` is monotonic, so stamps are unaffected by wall-clock changes; integer
        // division truncates, e.g. 1_234_567 ns gives 1234 µs.
        return System.nanoTime() / 1000L;
    }
}
