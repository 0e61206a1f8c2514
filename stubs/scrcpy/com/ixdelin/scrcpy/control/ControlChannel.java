/*
 * Stand-in for the vendored mirroring server's control channel, written from its callers here:
 * control messages in and device messages out over one local socket.
 */
package com.ixdelin.scrcpy.control;

import android.net.LocalSocket;

import java.io.IOException;

public final class ControlChannel {

    private final ControlMessageReader reader;
    private final DeviceMessageWriter writer;

    public ControlChannel(LocalSocket socket) throws IOException {
        reader = new ControlMessageReader(socket.getInputStream());
        writer = new DeviceMessageWriter(socket.getOutputStream());
    }

    public ControlMessage recv() throws IOException {
        return reader.read();
    }

    public void send(DeviceMessage msg) throws IOException {
        writer.write(msg);
    }
}
