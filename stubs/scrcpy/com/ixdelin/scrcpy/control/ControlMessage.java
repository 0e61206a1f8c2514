/*
 * Stand-in for the vendored mirroring server's control message, written from its callers here:
 * one decoded message from the client, as ControlMessages (app.jalbedor.agent) encodes it.
 */
package com.ixdelin.scrcpy.control;

public final class ControlMessage {

    public static final int TYPE_INJECT_KEYCODE = 0;
    public static final int TYPE_INJECT_TEXT = 1;
    public static final int TYPE_INJECT_TOUCH_EVENT = 2;
    public static final int TYPE_INJECT_SCROLL_EVENT = 3;
    public static final int TYPE_BACK_OR_SCREEN_ON = 4;
    public static final int TYPE_EXPAND_NOTIFICATION_PANEL = 5;
    public static final int TYPE_EXPAND_SETTINGS_PANEL = 6;
    public static final int TYPE_COLLAPSE_PANELS = 7;
    public static final int TYPE_GET_CLIPBOARD = 8;
    public static final int TYPE_SET_CLIPBOARD = 9;
    public static final int TYPE_SET_DISPLAY_POWER = 10;

    public static final long SEQUENCE_INVALID = 0;

    public static final int COPY_KEY_NONE = 0;
    public static final int COPY_KEY_COPY = 1;
    public static final int COPY_KEY_CUT = 2;

    int type;
    String text;
    int action;
    int keycode;
    int repeat;
    int metaState;
    long pointerId;
    int x;
    int y;
    int screenWidth;
    int screenHeight;
    float pressure;
    float hScroll;
    float vScroll;
    int actionButton;
    int buttons;
    int copyKey;
    long sequence;
    boolean paste;
    boolean on;

    ControlMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getAction() {
        return action;
    }

    public int getKeycode() {
        return keycode;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getMetaState() {
        return metaState;
    }

    public long getPointerId() {
        return pointerId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getPressure() {
        return pressure;
    }

    public float getHScroll() {
        return hScroll;
    }

    public float getVScroll() {
        return vScroll;
    }

    public int getActionButton() {
        return actionButton;
    }

    public int getButtons() {
        return buttons;
    }

    public int getCopyKey() {
        return copyKey;
    }

    public long getSequence() {
        return sequence;
    }

    public boolean getPaste() {
        return paste;
    }

    public boolean getOn() {
        return on;
    }
}
