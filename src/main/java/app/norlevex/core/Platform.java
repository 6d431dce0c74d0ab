package app.norlevex.core;

import app.norlevex.core.render.Gfx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform-specific pieces the shared core needs: rendering surfaces,
 * asset access, city data, the hotspot and device control.
 */
public interface Platform {

    /** A drawable surface plus the ability to encode it to bytes. */
    public interface Surface {
        Gfx gfx();
        /**
         * jpegQuality is passed on every call, whatever the format.
         */
        byte[] encode(String format, int jpegQuality);
        void dispose();
    }

    /** City/country database access. */
    public interface CityDb {
        JSONObject nearest(double lat, double lon);
        JSONArray search(String query, String country, int limit);
        JSONArray countries();
        /** where the data comes from, for the settings screen */
        String sourceNote();
    }

    /** Hotspot control. */
    public interface Hotspot {
        JSONObject start(String proposedSsid, String proposedPsk);
        JSONObject stop();
        JSONObject status();
    }

    // inputs / environment
    InputStream openAsset(String name) throws IOException;
    File dataDir();          // writable app data dir
    void log(String line);
    String appVersion();

    // rendering
    Surface newSurface(int w, int h);

    // OS integration
    JSONObject deviceInfo();
    /**
     * The core reaches city data and the hotspot only through these interfaces.
     */
    CityDb cities();
    Hotspot hotspot();

    /** run a control action */
    JSONObject control(String action, JSONObject params);

    /** a config value changed that the service must re-pick up */
    void onSettingsChanged();

    /** a design's media folder changed on disk */
    void onMediaChanged(String uid);
}
