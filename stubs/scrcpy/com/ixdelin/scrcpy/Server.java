/*
 * Stand-in for the vendored mirroring server's entry point, kept plain: it parses the options,
 * hands them to the neul extension, then stays alive as the server does. Video and audio
 * streaming to the PC is not rebuilt here.
 */
package com.ixdelin.scrcpy;

import app.jalbedor.agent.NeulAgent;

public final class Server {

    private Server() {
    }

    public static void main(String... args) throws InterruptedException {
        Options options = Options.parse(args);
        NeulAgent.onOptionsParsed(options, args);
        if (options.getList()) {
            return;
        }
        // the streaming session would run here; the process lives until it is ended
        Thread.sleep(Long.MAX_VALUE);
    }
}
