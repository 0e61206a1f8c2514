/*
 * Stand-in for the vendored mirroring server's screen capture, written from its callers here: it
 * mirrors the default display into a Surface through a virtual display, at the size computed
 * from the display and the constraints, and asks for a reset when the display changes.
 */
package com.ixdelin.scrcpy.video;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.Surface;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.Options;
import com.ixdelin.scrcpy.control.Controller;
import com.ixdelin.scrcpy.model.ConfigurationException;
import com.ixdelin.scrcpy.model.Size;
import com.ixdelin.scrcpy.util.Ln;

import java.io.IOException;

public final class ScreenCapture implements DisplayManager.DisplayListener {

    /**
     * Always the default display, unlike the server's capture, which mirrors the display chosen in
     * its options.
     */
    private static final int DISPLAY_ID = Display.DEFAULT_DISPLAY;

    private final DisplayManager displayManager;
    private CaptureControl control;
    private VideoConstraints constraints;
    private HandlerThread displayThread;
    private volatile Size displaySize;
    private volatile Size videoSize;
    private int densityDpi;
    private VirtualDisplay virtualDisplay;
    private volatile boolean closed;

    /** clipAuto: whether device clipboard changes go to the client by themselves; handed to the controller. */
    public ScreenCapture(Controller controller, Options options, boolean clipAuto) {
        displayManager = FakeContext.get().getSystemService(DisplayManager.class);
        controller.setClipAuto(clipAuto);
    }

    public void init(CaptureControl control, VideoConstraints constraints) {
        this.control = control;
        this.constraints = constraints;
        displayThread = new HandlerThread("display-listener");
        displayThread.start();
        displayManager.registerDisplayListener(this, new Handler(displayThread.getLooper()));
    }

    public void prepare() throws ConfigurationException {
        if (constraints.getCrop() != null) {
            // The server crops the captured display, but this stub refuses any crop.
            throw new ConfigurationException("Crop is not supported");
        }
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(DISPLAY_ID);
        if (info == null) {
            throw new ConfigurationException("No display " + DISPLAY_ID);
        }
        densityDpi = info.logicalDensityDpi;
        displaySize = new Size(info.logicalWidth, info.logicalHeight);
        videoSize = constraints.computeVideoSize(info.logicalWidth, info.logicalHeight);
    }

    public Size getSize() {
        return videoSize;
    }

    public Size getDisplaySize() {
        return displaySize;
    }

    public void start(Surface surface) throws IOException {
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        try {
            virtualDisplay = displayManager.createVirtualDisplay("scrcpy", videoSize.getWidth(),
                    videoSize.getHeight(), densityDpi, surface, flags);
        } catch (RuntimeException e) {
            throw new IOException("Could not create the virtual display", e);
        }
        if (virtualDisplay == null) {
            throw new IOException("Could not create the virtual display");
        }
        Ln.d("Display mirrored at " + videoSize);
    }

    public void stop() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public void release() {
        stop();
        displayManager.unregisterDisplayListener(this);
        if (displayThread != null) {
            displayThread.quitSafely();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        if (displayId == DISPLAY_ID) {
            closed = true;
            control.reset(0);
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId != DISPLAY_ID) {
            return;
        }
        // the display's own info (a Display object may report its context's configuration)
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(DISPLAY_ID);
        Size size = displaySize;
        if (info != null && (size == null || size.getWidth() != info.logicalWidth
                || size.getHeight() != info.logicalHeight)) {
            control.reset(0);
        }
    }
}
