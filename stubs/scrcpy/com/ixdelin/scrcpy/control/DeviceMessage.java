/*
 * Stand-in for the vendored mirroring server's device message, written from its callers here: a
 * message from the device to the client (clipboard text, or the ack of a clipboard set).
 */
package com.ixdelin.scrcpy.control;

public final class DeviceMessage {

    public static final int TYPE_CLIPBOARD = 0;
    public static final int TYPE_ACK_CLIPBOARD = 1;

    final int type;
    final String text;
    final long sequence;

    private DeviceMessage(int type, String text, long sequence) {
        this.type = type;
        this.text = text;
        this.sequence = sequence;
    }

    public static DeviceMessage createClipboard(String text) {
        return new DeviceMessage(TYPE_CLIPBOARD, text, 0);
    }

    public static DeviceMessage createAckClipboard(long sequence) {
        return new DeviceMessage(TYPE_ACK_CLIPBOARD, null, sequence);
    }
}
