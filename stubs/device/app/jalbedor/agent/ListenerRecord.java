/*
 * Device stand-in: the app's IAgentListener, keeping each event as a line ("size 136x200",
 * "clipboard hello", "stopped …", "call 2 false") for the host to print and the tests to await.
 */
package app.jalbedor.agent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ListenerRecord extends IAgentListener.Stub {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    public void onVideoSize(int width, int height) {
        events.add("size " + width + "x" + height);
    }

    @Override
    public void onClipboard(String text) {
        events.add("clipboard " + text);
    }

    @Override
    public void onStopped(String reason) {
        events.add("stopped " + reason);
    }

    @Override
    public void onPhoneCall(int state, boolean otherRecording) {
        events.add("call " + state + " " + otherRecording);
    }

    /** The next event, or null after timeoutMs. */
    public String next(long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
