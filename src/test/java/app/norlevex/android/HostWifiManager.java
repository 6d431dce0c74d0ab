package app.norlevex.android;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The device's part of a local-only hotspot, which Robolectric leaves unanswered: as Android 8+
 * does, the system picks the network name and passphrase and hands back a reservation.
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

    @RealObject private WifiManager real;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SecureRandom rnd = new SecureRandom();
        SoftApConfiguration cfg = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + rnd.nextInt(9000)))
                .setPassphrase(Long.toString(Math.abs(rnd.nextLong()), 36), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation r = real.new LocalOnlyHotspotReservation(cfg);
        Runnable started = () -> callback.onStarted(r);
        if (handler != null) handler.post(started); else started.run();
    }

    @Implementation
    protected void stopLocalOnlyHotspot() { }
}
