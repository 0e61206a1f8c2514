/*
 * Tests the clipboard helper in two ways. The first runs the real helper as a separate process and
 * checks that a text set through RootClipboard is echoed back and that the helper exits 0 when its
 * stdin closes. The second uses a fake Process to check the exact bytes RootClipboard writes to
 * the helper's stdin.
 */
package app.jalbedor.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClipboardHelperTest {

    @Test
    public void helperSetsTheClipboardFromAFrameAndSendsItBack() throws Exception {
        Process helper = AppProcess.start(ClipboardHelper.class.getName());
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Each text the helper reports is queued, so the test can wait for it with a timeout.
        RootClipboard clipboard = ClipboardHelperHost.rootClipboard(helper, messages::add);
        try {
            clipboard.set("ünï ✓", false);
            assertEquals("ünï ✓", messages.poll(60, TimeUnit.SECONDS));
            // Closing the helper's stdin is expected to end it with exit status 0 within 30
            // seconds.
            helper.getOutputStream().close();
            assertTrue(helper.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, helper.exitValue());
        } finally {
            clipboard.close();
        }
    }

    @Test
    public void setWritesThePasteFlagTheUtf8LengthAndTheBytes() throws Exception {
        ByteArrayOutputStream stdin = new ByteArrayOutputStream();
        // A Process that keeps everything written to stdin and offers empty output and error
        // streams, so nothing is launched.
        Process helper = new Process() {
            @Override
            public OutputStream getOutputStream() {
                return stdin;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public InputStream getErrorStream() {
                return getInputStream();
            }

            @Override
            public int waitFor() {
                return 0;
            }

            @Override
            public int exitValue() {
                return 0;
            }

            @Override
            public void destroy() {
            }
        };
        RootClipboard clipboard = ClipboardHelperHost.rootClipboard(helper, text -> { });
        clipboard.set("é", true);
        clipboard.set("", false);
        // "é" with paste true gives flag 1, the UTF-8 length 2 as a big-endian int, then 0xc3
        // 0xa9. "" with paste false gives flag 0 and length 0 with no bytes, 12 bytes in all.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, (byte) 0xc3, (byte) 0xa9, 0, 0, 0, 0, 0}, stdin.toByteArray());
    }
}
