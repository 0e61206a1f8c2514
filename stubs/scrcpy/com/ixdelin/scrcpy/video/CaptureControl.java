/*
 * Stand-in for the vendored mirroring server's capture reset flag, written from its callers here:
 * a capture asks its owner to prepare it again (e.g. after a display change). The delay is not
 * modelled: a reset is pending at once.
 */
package com.ixdelin.scrcpy.video;

import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureControl {

    private final AtomicBoolean resetRequested = new AtomicBoolean();

    public void reset(int delayMs) {
        resetRequested.set(true);
    }

    public boolean isResetRequested() {
        return resetRequested.get();
    }

    /** Clears the pending reset and tells whether there was one. */
    public boolean consumeReset() {
        return resetRequested.getAndSet(false);
    }
}
