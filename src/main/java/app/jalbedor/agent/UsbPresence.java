/*
 * Marks this process as the present PC client by binding the abstract local socket jalbedor_usb,
 * and answers each peer with that client and where it is connected from. A second server finds
 * the name bound, asks the holder, and learns which other client is already there.
 */
package app.jalbedor.agent;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ixdelin.scrcpy.util.Ln;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class UsbPresence {

    static final String SOCKET_NAME = "jalbedor_usb";

    private UsbPresence() {
    }

    /** Drops control characters, trims, and cuts to maxLength; null stays null. */
    static String clean(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        String cleaned = sb.toString().trim();
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength) : cleaned;
    }

    /**
     * Becomes the present client, or, when another client already is, returns it as
     * "client (from)" (or "client" with no from). Returns null when this process holds the presence
     * or the holder is this same client.
     */
    static String start(String client, String from) {
        String self = from == null ? "" : from;
        LocalServerSocket server;
        try {
            server = new LocalServerSocket(SOCKET_NAME);
        } catch (IOException bound) {
            return holder(client);
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try (LocalSocket peer = server.accept()) {
                    DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                    out.writeUTF(client);
                    out.writeUTF(self);
                    out.flush();
                } catch (IOException e) {
                    Ln.w("[neul] usb presence: " + e.getMessage());
                }
            }
        }, "neul-usb-presence");
        thread.setDaemon(true);
        thread.start();
        return null;
    }

    private static String holder(String client) {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(SOCKET_NAME));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String other = in.readUTF();
            String otherFrom = in.readUTF();
            if (other.equals(client)) {
                return null;
            }
            return otherFrom.isEmpty() ? other : other + " (" + otherFrom + ")";
        } catch (IOException e) {
            Ln.w("[neul] usb presence holder: " + e.getMessage());
            return null;
        }
    }
}
