/*
 * Stand-in for the vendored mirroring server's clipboard wrapper, written from its callers here:
 * the device clipboard as the shell sees it, through the system's ClipboardManager.
 */
package com.ixdelin.scrcpy.wrappers;

import android.content.ClipData;
import android.content.Context;

import com.ixdelin.scrcpy.FakeContext;

public final class ClipboardManager {

    private final android.content.ClipboardManager manager;

    private ClipboardManager(android.content.ClipboardManager manager) {
        this.manager = manager;
    }

    static ClipboardManager create() {
        android.content.ClipboardManager manager = (android.content.ClipboardManager)
                FakeContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
        return manager == null ? null : new ClipboardManager(manager);
    }

    /** The text of the primary clip, or null when there is none. */
    public CharSequence getText() {
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        return clip.getItemAt(0).getText();
    }

    public void setText(CharSequence text) {
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public void addPrimaryClipChangedListener(android.content.ClipboardManager.OnPrimaryClipChangedListener listener) {
        manager.addPrimaryClipChangedListener(listener);
    }

    public void removePrimaryClipChangedListener(android.content.ClipboardManager.OnPrimaryClipChangedListener listener) {
        manager.removePrimaryClipChangedListener(listener);
    }
}
