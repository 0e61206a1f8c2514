/*
 * Stand-in for the vendored mirroring server's workarounds, written from its caller
 * (ClipboardHelper): makes sure the process has the framework's main thread and system context
 * before system services are used.
 */
package com.ixdelin.scrcpy;

public final class Workarounds {

    private Workarounds() {
    }

    public static void apply() {
        FakeContext.get();
    }
}
