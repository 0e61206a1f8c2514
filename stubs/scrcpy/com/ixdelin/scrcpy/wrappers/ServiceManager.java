/*
 * Stand-in for the vendored mirroring server's service lookup, written from its callers here:
 * system services by name through android.os.ServiceManager, as their AIDL interfaces.
 */
package com.ixdelin.scrcpy.wrappers;

import android.os.IBinder;
import android.os.IInterface;

public final class ServiceManager {

    private static ActivityManager activityManager;
    private static ClipboardManager clipboardManager;
    private static ActivityTaskManager activityTaskManager;

    private ServiceManager() {
    }

    /** {@code <type>.Stub.asInterface} of the binder named {@code name}; AssertionError when missing. */
    static IInterface getService(String name, String type) {
        IBinder binder = android.os.ServiceManager.getService(name);
        if (binder == null) {
            throw new AssertionError("service not found: " + name);
        }
        try {
            return (IInterface) Class.forName(type + "$Stub")
                    .getMethod("asInterface", IBinder.class)
                    .invoke(null, binder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static synchronized ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = new ActivityManager(getService("activity", "android.app.IActivityManager"));
        }
        return activityManager;
    }

    public static synchronized ClipboardManager getClipboardManager() {
        if (clipboardManager == null) {
            clipboardManager = ClipboardManager.create();
        }
        return clipboardManager;
    }

    public static synchronized ActivityTaskManager getActivityTaskManager() {
        if (activityTaskManager == null) {
            activityTaskManager = ActivityTaskManager.create();
        }
        return activityTaskManager;
    }
}
