/*
 * Stand-in for the vendored mirroring server's device access, written from its callers here:
 * input injection, the display's power, the status bar panels and the clipboard, as the shell.
 */
package com.ixdelin.scrcpy.device;

import android.app.StatusBarManager;
import android.content.Context;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.input.InputManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.ClipboardManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

/**
 * Static helpers over system services, run as the shell.
 */
public final class Device {

    public static final int INJECT_MODE_ASYNC = InputManager.INJECT_INPUT_EVENT_MODE_ASYNC;

    private Device() {
    }

    /**
     * Injects at once, unlike the real Device, which first requires that the display supports
     * input events.
     */
    public static boolean injectEvent(InputEvent event, int displayId, int injectMode) {
        if (displayId != 0) {
            event.setDisplayId(displayId);
        }
        InputManager manager = FakeContext.get().getSystemService(InputManager.class);
        return manager.injectInputEvent(event, injectMode);
    }

    public static boolean injectKeyEvent(int action, int keyCode, int repeat, int metaState, int displayId,
            int injectMode) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, keyCode, repeat, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD,
                0, 0, InputDevice.SOURCE_KEYBOARD);
        return injectEvent(event, displayId, injectMode);
    }

    public static boolean pressReleaseKeycode(int keyCode, int displayId, int injectMode) {
        return injectKeyEvent(KeyEvent.ACTION_DOWN, keyCode, 0, 0, displayId, injectMode)
                && injectKeyEvent(KeyEvent.ACTION_UP, keyCode, 0, 0, displayId, injectMode);
    }

    public static boolean isScreenOn() {
        PowerManager power = FakeContext.get().getSystemService(PowerManager.class);
        return power.isInteractive();
    }

    /** Turns the panel of the display on or off, the device staying awake. */
    public static boolean setDisplayPower(int displayId, boolean on) {
        boolean applied = DisplayManagerGlobal.getInstance().requestDisplayPower(displayId, on);
        if (!applied) {
            Ln.w("Could not set display power to " + on);
        }
        return applied;
    }

    public static void expandNotificationPanel() {
        statusBar().expandNotificationsPanel();
    }

    public static void expandSettingsPanel() {
        statusBar().expandSettingsPanel();
    }

    public static void collapsePanels() {
        statusBar().collapsePanels();
    }

    private static StatusBarManager statusBar() {
        return (StatusBarManager) FakeContext.get().getSystemService(Context.STATUS_BAR_SERVICE);
    }

    public static String getClipboardText() {
        ClipboardManager clipboard = ServiceManager.getClipboardManager();
        if (clipboard == null) {
            return null;
        }
        CharSequence text = clipboard.getText();
        return text == null ? null : text.toString();
    }

    /**
     * Sets the clip and returns true even when it already holds this text; the real Device then
     * returns false without setting it.
     */
    public static boolean setClipboardText(String text) {
        ClipboardManager clipboard = ServiceManager.getClipboardManager();
        if (clipboard == null) {
            return false;
        }
        clipboard.setText(text);
        return true;
    }
}
