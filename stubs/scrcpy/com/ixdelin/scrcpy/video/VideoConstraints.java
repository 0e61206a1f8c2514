/*
 * Stand-in for the vendored mirroring server's video constraints, written from its callers here:
 * the larger side at most maxSize (0: no limit), both sides multiples of alignment, and an
 * optional crop of the display, which this stand-in does not support.
 */
package com.ixdelin.scrcpy.video;

import android.graphics.Rect;

import com.ixdelin.scrcpy.model.Size;

public final class VideoConstraints {

    private final int maxSize;
    private final int alignment;
    private final Rect crop;

    public VideoConstraints(int maxSize, int alignment, Rect crop) {
        this.maxSize = maxSize;
        this.alignment = alignment;
        this.crop = crop;
    }

    public Rect getCrop() {
        return crop;
    }

    /** The video size for a display size: ratio kept, the larger side at most maxSize, aligned down. */
    public Size computeVideoSize(int width, int height) {
        int w = width;
        int h = height;
        if (maxSize > 0 && Math.max(w, h) > maxSize) {
            if (w >= h) {
                h = Math.round((float) h * maxSize / w);
                w = maxSize;
            } else {
                w = Math.round((float) w * maxSize / h);
                h = maxSize;
            }
        }
        return new Size(align(w), align(h));
    }

    private int align(int value) {
        return Math.max(alignment, value / alignment * alignment);
    }
}
