/*
 * Stand-in for the vendored mirroring server's controller, written from its callers here: a
 * thread that reads each control message from the channel and carries it out on the device, and,
 * with clipboard_autosync, sends device clipboard changes back as device messages.
 */
package com.ixdelin.scrcpy.control;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.device.Device;
import com.ixdelin.scrcpy.model.Size;
import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.video.ScreenCapture;
import com.ixdelin.scrcpy.wrappers.ClipboardManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Controller {

    /** Called once when the control loop has ended; cause is what ended it, null after stop(). */
    public interface Listener {
        void onStopped(Throwable cause);
    }

    /**
     * Fixed here, so every injected event and every display power request goes to display 0
     * whatever the options say, while the server's controller takes its display from its options.
     */
    private static final int DISPLAY_ID = 0;
    private static final int MAX_POINTERS = 10;

    private final ControlChannel channel;
    private final Options options;
    private final KeyCharacterMap charMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private final List<Long> pointerIds = new ArrayList<>();
    private final List<MotionEvent.PointerCoords> pointerCoords = new ArrayList<>();
    private long downTime;

    private ScreenCapture surfaceCapture;
    private boolean clipAuto = true;
    private ClipboardManager clipboard;
    private android.content.ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    /** The text this controller set itself, which is not sent back to the client. */
    private volatile String setByClient;
    private Thread thread;
    private volatile boolean stopped;

    /** cleanUp is the server's clean-up process; this stand-in has none (null). */
    public Controller(ControlChannel channel, Runnable cleanUp, Options options) {
        this.channel = channel;
        this.options = options;
    }

    public void setSurfaceCapture(ScreenCapture surfaceCapture) {
        this.surfaceCapture = surfaceCapture;
    }

    /** Whether device clipboard changes go to the client by themselves (with clipboard_autosync). */
    public void setClipAuto(boolean clipAuto) {
        this.clipAuto = clipAuto;
    }

    public void start(Listener listener) {
        if (options.getClipboardAutosync() && clipAuto) {
            clipboard = ServiceManager.getClipboardManager();
            if (clipboard != null) {
                clipboardListener = this::onDeviceClipboard;
                clipboard.addPrimaryClipChangedListener(clipboardListener);
            }
        }
        thread = new Thread(() -> {
            Throwable cause = null;
            try {
                while (!stopped) {
                    handle(channel.recv());
                }
            } catch (EOFException e) {
                // the client closed the channel
            } catch (IOException | RuntimeException e) {
                if (!stopped) {
                    cause = e;
                    Ln.w("Controller stopped", e);
                }
            }
            listener.onStopped(cause);
        }, "control-recv");
        thread.start();
    }

    public void stop() {
        stopped = true;
        if (clipboardListener != null) {
            clipboard.removePrimaryClipChangedListener(clipboardListener);
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void onDeviceClipboard() {
        String text = Device.getClipboardText();
        if (text == null || text.equals(setByClient)) {
            return;
        }
        send(DeviceMessage.createClipboard(text));
    }

    private void send(DeviceMessage msg) {
        try {
            channel.send(msg);
        } catch (IOException e) {
            Ln.w("Could not send device message", e);
        }
    }

    private void handle(ControlMessage msg) {
        switch (msg.type) {
            case ControlMessage.TYPE_INJECT_KEYCODE:
                Device.injectKeyEvent(msg.action, msg.keycode, msg.repeat, msg.metaState, DISPLAY_ID,
                        Device.INJECT_MODE_ASYNC);
                break;
            case ControlMessage.TYPE_INJECT_TEXT:
                injectText(msg.text);
                break;
            case ControlMessage.TYPE_INJECT_TOUCH_EVENT:
                injectTouch(msg);
                break;
            case ControlMessage.TYPE_INJECT_SCROLL_EVENT:
                injectScroll(msg);
                break;
            case ControlMessage.TYPE_BACK_OR_SCREEN_ON:
                if (Device.isScreenOn()) {
                    Device.injectKeyEvent(msg.action, KeyEvent.KEYCODE_BACK, 0, 0, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
                } else if (msg.action == KeyEvent.ACTION_DOWN) {
                    Device.pressReleaseKeycode(KeyEvent.KEYCODE_WAKEUP, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
                }
                break;
            case ControlMessage.TYPE_EXPAND_NOTIFICATION_PANEL:
                Device.expandNotificationPanel();
                break;
            case ControlMessage.TYPE_EXPAND_SETTINGS_PANEL:
                Device.expandSettingsPanel();
                break;
            case ControlMessage.TYPE_COLLAPSE_PANELS:
                Device.collapsePanels();
                break;
            case ControlMessage.TYPE_GET_CLIPBOARD:
                getClipboard(msg.copyKey);
                break;
            case ControlMessage.TYPE_SET_CLIPBOARD:
                setClipboard(msg);
                break;
            case ControlMessage.TYPE_SET_DISPLAY_POWER:
                Device.setDisplayPower(DISPLAY_ID, msg.on);
                break;
            default:
                break;
        }
    }

    private void injectText(String text) {
        for (char c : text.toCharArray()) {
            KeyEvent[] events = charMap.getEvents(new char[] {c});
            if (events == null) {
                Ln.w("Could not inject char u+" + String.format("%04x", (int) c));
                continue;
            }
            for (KeyEvent event : events) {
                Device.injectEvent(event, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
            }
        }
    }

    /** The client's position in its frame, mapped to the display; null when the frame is not the video's. */
    private Point map(ControlMessage msg) {
        Size video = surfaceCapture == null ? null : surfaceCapture.getSize();
        if (video == null || video.getWidth() != msg.screenWidth || video.getHeight() != msg.screenHeight) {
            Ln.w("Ignore event for a frame of " + msg.screenWidth + "x" + msg.screenHeight + " (video: " + video + ")");
            return null;
        }
        Size display = surfaceCapture.getDisplaySize();
        return new Point(msg.x * display.getWidth() / video.getWidth(),
                msg.y * display.getHeight() / video.getHeight());
    }

    private void injectTouch(ControlMessage msg) {
        Point point = map(msg);
        if (point == null) {
            return;
        }
        int index = pointerIds.indexOf(msg.pointerId);
        if (index == -1) {
            if (pointerIds.size() == MAX_POINTERS) {
                Ln.w("Too many pointers");
                return;
            }
            index = pointerIds.size();
            pointerIds.add(msg.pointerId);
            pointerCoords.add(new MotionEvent.PointerCoords());
        }
        MotionEvent.PointerCoords coords = pointerCoords.get(index);
        coords.x = point.x;
        coords.y = point.y;
        coords.pressure = msg.pressure;

        int count = pointerIds.size();
        int action = msg.action;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN && count == 1) {
            downTime = now;
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP && count > 1) {
            int pointerAction = action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN
                    : MotionEvent.ACTION_POINTER_UP;
            action = pointerAction | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordsArray = pointerCoords.toArray(new MotionEvent.PointerCoords[0]);
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            // Every pointer is injected as a finger on the touchscreen and msg.actionButton is
            // never read, unlike the server, which injects the mouse pointer id as a mouse event
            // and sends button press and release events for the action button.
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, props, coordsArray, 0, msg.buttons, 1f,
                1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        Device.injectEvent(event, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
        if (msg.action == MotionEvent.ACTION_UP || msg.action == MotionEvent.ACTION_CANCEL) {
            pointerIds.remove(index);
            pointerCoords.remove(index);
        }
    }

    private void injectScroll(ControlMessage msg) {
        Point point = map(msg);
        if (point == null) {
            return;
        }
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = point.x;
        coords.y = point.y;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, msg.hScroll);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, msg.vScroll);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {props}, new MotionEvent.PointerCoords[] {coords}, 0, msg.buttons,
                1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        Device.injectEvent(event, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
    }

    private void getClipboard(int copyKey) {
        if (copyKey == ControlMessage.COPY_KEY_COPY) {
            Device.pressReleaseKeycode(KeyEvent.KEYCODE_COPY, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
        } else if (copyKey == ControlMessage.COPY_KEY_CUT) {
            Device.pressReleaseKeycode(KeyEvent.KEYCODE_CUT, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
        }
        String text = Device.getClipboardText();
        if (text != null) {
            send(DeviceMessage.createClipboard(text));
        }
    }

    private void setClipboard(ControlMessage msg) {
        setByClient = msg.text;
        boolean ok = Device.setClipboardText(msg.text);
        if (ok && msg.paste) {
            Device.pressReleaseKeycode(KeyEvent.KEYCODE_PASTE, DISPLAY_ID, Device.INJECT_MODE_ASYNC);
        }
        if (msg.sequence != ControlMessage.SEQUENCE_INVALID) {
            send(DeviceMessage.createAckClipboard(msg.sequence));
            Ln.d("Clipboard ack " + msg.sequence + " sent");
        }
    }
}
