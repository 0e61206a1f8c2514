package app.jalbedor.agent;

import static app.jalbedor.agent.ExtProtocol.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdelin.scrcpy.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalSocketImpl.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExtensionChannelTest {

    @Test
    public void serverMainAuthenticatesAnswersPingAndForwardsIme() throws Exception {
        FakeDevice.boot();
        BlockingQueue<Intent> received = ServerHost.receiveImeCommands();
        ServerHost.serve("4.1", "scid=c0ffee", "neul_ext=true", "neul_token=secret");
        String name = ExtensionServer.socketName(0xc0ffee);
        while (!java.nio.file.Files.exists(ShadowLocalSocketImpl.dir().resolve(name))) {
            Thread.sleep(20);
        }
        try (ServerHost.Pc pc = new ServerHost.Pc(name)) {
            assertEquals("auth failed", utf8(payload(pc.send(TYPE_AUTH, "secreT"), TYPE_ERROR)));
            assertNull(readFrame(pc.in));
        }
        try (ServerHost.Pc pc = new ServerHost.Pc(name)) {
            assertArrayEquals(new byte[] {0, 1, '0', '.', '3', '.', '4'}, payload(pc.send(TYPE_AUTH, "secret"), TYPE_HELLO));
            writeFrame(pc.out, TYPE_PING, ByteBuffer.allocate(8).putLong(42).array());
            ByteBuffer pong = ByteBuffer.wrap(payload(pc, TYPE_PONG));
            assertEquals(42, pong.getLong());
            assertTrue(pong.getLong() <= pong.getLong());
            pc.send(TYPE_IME_TARGET, "com.example.ime").send(TYPE_IME_COMMIT, "abc");
            Intent intent = received.poll(5, TimeUnit.SECONDS);
            assertEquals("com.example.ime", intent.getPackage());
            assertEquals("commit", intent.getStringExtra(ImeBridge.EXTRA_OP));
            assertEquals("abc", intent.getStringExtra(ImeBridge.EXTRA_TEXT));
        }
    }

    private static byte[] payload(ServerHost.Pc pc, int type) throws IOException {
        Frame frame = readFrame(pc.in);
        assertEquals(type, frame.type);
        return frame.payload;
    }

    /** A header with this length field, then bytes of payload (negative: the header cut short). */
    private static DataInputStream frame(int type, int length, int bytes) {
        byte[] full = ByteBuffer.allocate(5 + Math.max(bytes, 0)).put((byte) type).putInt(length).array();
        return new DataInputStream(new ByteArrayInputStream(full, 0, 5 + bytes));
    }

    @Test
    public void framingLimitsLengthTellsEofFromTruncationAndIsBigEndian() throws IOException {
        assertNull(readFrame(frame(1, 0, -5)));
        Frame max = readFrame(frame(0x81, MAX_PAYLOAD, MAX_PAYLOAD));
        assertEquals(0x81, max.type);
        assertEquals(MAX_PAYLOAD, max.payload.length);
        assertThrows(IOException.class, () -> readFrame(frame(1, MAX_PAYLOAD + 1, 0)));
        assertThrows(IOException.class, () -> readFrame(frame(1, -1, 0)));
        assertThrows(IOException.class, () -> readFrame(frame(1, 5, 4)));
        assertThrows(IOException.class, () -> readFrame(frame(1, 0, -4)));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -2, 0x7f, 0, 0, 0, 0, 0, 0, 0},
                pongPayload(258, -2, Long.MAX_VALUE - 0xffffffffffffffL));
        assertEquals(0x0102030405060708L, parsePing(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}));
        assertEquals(-1L, parsePing(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}));
        assertThrows(IOException.class, () -> parsePing(new byte[7]));
    }

    @Test
    public void tokensNamesAndPackages() {
        assertTrue(verifyToken("secret".getBytes(), "secret".getBytes()));
        assertFalse(verifyToken("secret".getBytes(), "secreT".getBytes()));
        assertFalse(verifyToken("secret".getBytes(), "secret2".getBytes()));
        assertFalse(verifyToken(new byte[0], new byte[0]));
        assertEquals("jalbedor", ExtensionServer.socketName(-1));
        assertEquals("jalbedor_000000ff", ExtensionServer.socketName(255));
        assertEquals("jalbedor_fffffffe", ExtensionServer.socketName(-2));
        assertTrue(ImeBridge.isValidPackageName("com.example.ime"));
        assertTrue(ImeBridge.isValidPackageName("a." + "b".repeat(253)));
        for (String bad : new String[] {null, "example", "1a.b", "com..ime", "com.example.", "a." + "b".repeat(254)}) {
            assertFalse(bad, ImeBridge.isValidPackageName(bad));
        }
    }

    /** Whether onOptionsParsed turned the channel on and then asked for the missing token. */
    private static boolean wantsToken(String... args) {
        ShadowLog.clear();
        NeulAgent.onOptionsParsed(Options.parse("4.1"), args);
        return ShadowLog.getLogsForTag("scrcpy").stream().anyMatch(log -> log.msg.contains("neul_token"));
    }

    @Test
    public void neulOptionsSkipIndexZeroKeepLastValueAndNeedTrue() {
        assertTrue(wantsToken("4.1", "neul_ext=true"));
        assertFalse(wantsToken("neul_ext=true", "neul_token="));
        assertFalse(wantsToken("4.1", "neul_ext=1"));
        assertTrue(wantsToken("4.1", "neul_ext=false", "neul_ext=true"));
        assertFalse(wantsToken("4.1", "neul_ext=true", "neul_ext"));
        assertTrue(wantsToken("4.1", "neul_ext=true", "neul_token=x", "neul_token="));
    }

    @Test
    public void usbPresenceCleansNamesAndAnswersBusy() {
        assertEquals("desk-pc", UsbPresence.clean("  desk\u0007-pc\n ", 64));
        assertEquals("abc", UsbPresence.clean("  abcdef", 3));
        assertNull(UsbPresence.clean(null, 3));
        assertNull(UsbPresence.start("desk-pc", "usb"));
        assertEquals("desk-pc (usb)", UsbPresence.start("laptop", "wifi"));
        assertNull(UsbPresence.start("desk-pc", "wifi"));
    }
}
