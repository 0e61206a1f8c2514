/*
 * Holds a low-latency Wi-Fi lock while a session is open, so that the device's radio does not
 * save power between frames. Failures are logged, never thrown.
 */
package app.jalbedor.agent;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.util.Ln;

final class WifiLowLatency {

    private static WifiManager.WifiLock lock;

    private WifiLowLatency() {
    }

    static synchronized void set(boolean on) {
        try {
            if (on && lock == null) {
                WifiManager wifi = (WifiManager) FakeContext.get().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock newLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "neul");
                newLock.setReferenceCounted(false);
                newLock.acquire();
                lock = newLock;
            } else if (!on && lock != null) {
                lock.release();
                lock = null;
            }
        } catch (RuntimeException e) {
            Ln.w("[neul] Wi-Fi 저지연 모드를 바꾸지 못했습니다: " + e.getMessage());
        }
    }
}
