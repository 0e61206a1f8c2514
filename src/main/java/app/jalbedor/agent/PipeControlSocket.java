/*
 * A LocalSocket that is never connected and instead hands out the two given streams, so code
 * written against a socket can run over an existing input and output pair.
 */
package app.jalbedor.agent;

import android.net.LocalSocket;

import java.io.InputStream;
import java.io.OutputStream;

final class PipeControlSocket extends LocalSocket {

    private final InputStream controlInput;
    private final OutputStream deviceOutput;

    PipeControlSocket(InputStream controlInput, OutputStream deviceOutput) {
        this.controlInput = controlInput;
        this.deviceOutput = deviceOutput;
    }

    @Override
    public InputStream getInputStream() {
        return controlInput;
    }

    @Override
    public OutputStream getOutputStream() {
        return deviceOutput;
    }
}
