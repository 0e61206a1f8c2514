/*
 * Stand-in for the vendored mirroring server's activity manager wrapper, written from its callers
 * here: a content provider reached from outside an app, and broadcasts sent as the shell.
 */
package com.ixdelin.scrcpy.wrappers;

import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.IContentProvider;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ixdelin.scrcpy.FakeContext;

public final class ActivityManager {

    private static final int USER_SYSTEM = 0;

    private final IActivityManager manager;

    ActivityManager(IInterface manager) {
        this.manager = (IActivityManager) manager;
    }

    /** The provider of {@code name}, or null when there is none. */
    public IContentProvider getContentProviderExternal(String name, IBinder token) throws RemoteException {
        ContentProviderHolder holder = manager.getContentProviderExternal(name, USER_SYSTEM, token, null);
        return holder == null ? null : holder.provider;
    }

    /** Releases the reference that {@link #getContentProviderExternal} took with the same token. */
    public void removeContentProviderExternal(String name, IBinder token) throws RemoteException {
        manager.removeContentProviderExternalAsUser(name, token, USER_SYSTEM);
    }

    public void sendBroadcast(Intent intent) {
        FakeContext.get().sendBroadcast(intent);
    }
}
