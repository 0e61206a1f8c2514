/*
 * Stand-in for the vendored mirroring server's context, written from its callers here: a Context
 * with the shell's identity over the process's system context, through which system services
 * (audio, telecom, clipboard, Wi-Fi, broadcasts) are reached.
 */
package com.ixdelin.scrcpy;

import android.app.ActivityThread;
import android.content.ContextWrapper;

public final class FakeContext extends ContextWrapper {

    public static final String PACKAGE_NAME = "com.android.shell";

    private static FakeContext instance;

    private FakeContext() {
        super(systemContext());
    }

    private static android.content.Context systemContext() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null) {
            thread = ActivityThread.systemMain();
        }
        return thread.getSystemContext();
    }

    public static synchronized FakeContext get() {
        // a new system context (under the host, each test's) gets a new FakeContext
        if (instance == null || instance.getBaseContext() != systemContext()) {
            instance = new FakeContext();
        }
        return instance;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getOpPackageName() {
        return PACKAGE_NAME;
    }
}
