/*
 * Device stand-in: what a screen session does to the device, recorded where Robolectric records
 * nothing: injected input events (InputManager) and display power requests (DisplayManagerGlobal);
 * and pipes that block and end as a device's do (Robolectric's createPipe is a plain file, read at
 * its end as EOF), made from a named pipe.
 */
package app.jalbedor.agent;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.input.InputManager;
import android.os.ParcelFileDescriptor;
import android.view.InputEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public final class DeviceShadows {

    /** Input events injected on the device, in order. */
    public static final LinkedBlockingQueue<InputEvent> injected = new LinkedBlockingQueue<>();
    /** Display power requests, as "0 off" / "0 on". */
    public static final LinkedBlockingQueue<String> displayPower = new LinkedBlockingQueue<>();

    private DeviceShadows() {
    }

    @Implements(InputManager.class)
    public static class InputRecord extends ShadowInputManager {
        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            injected.add(event);
            return true;
        }
    }

    @Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
    public static class DisplayPowerRecord extends ShadowDisplayManagerGlobal {
        @Implementation
        protected boolean requestDisplayPower(int displayId, boolean on) {
            displayPower.add(displayId + (on ? " on" : " off"));
            return true;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class RealPipe extends ShadowParcelFileDescriptor {
        /** A new named pipe in the test's temp folder. */
        static File fifo() throws IOException {
            File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fifo").toFile(),
                    UUID.randomUUID().toString());
            try {
                if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                    throw new IOException("mkfifo failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            fifo.deleteOnExit();
            return fifo;
        }

        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = fifo();
            // the write end first: opened read-write (as Robolectric opens it) it waits for no reader
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            return new ParcelFileDescriptor[] {read, write};
        }
    }
}
