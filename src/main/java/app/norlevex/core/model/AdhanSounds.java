package app.norlevex.core.model;

import app.norlevex.core.Platform;
import app.norlevex.core.Store;
import app.norlevex.core.util.J;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** أصوات الأذان: المدمج في التطبيق (من الأصول) ثم مكتبة المرفوعات. */
public final class AdhanSounds {

    private AdhanSounds() {}

    /** Bundled file names (assets/audio/…), copied into the media folder. */
    private static final String[] BUILTIN = {"audio_0000-0001.mp3"};
    private static final String[] BUILTIN_NAMES = {"الأذان المدمج"};

    public static boolean builtin(String id) {
        for (String b : BUILTIN) if (b.equals(id)) return true;
        return false;
    }

    /** Copies each bundled sound into mediaDir when it is not there; never throws. */
    public static void install(Platform pf, File mediaDir) {
        for (String name : BUILTIN) {
            File out = new File(mediaDir, name);
            if (out.isFile() && out.length() > 0) continue;
            try (InputStream in = pf.openAsset("audio/" + name);
                 OutputStream o = new FileOutputStream(out)) {
                o.write(Store.readAll(in));
            } catch (Exception e) {
                out.delete();
                pf.log("adhan sound install failed: " + name + ": " + e);
            }
        }
    }

    /** The sounds the panel can choose from: bundled first, then library entries whose file exists. */
    public static JSONArray list(JSONObject settings, File mediaDir) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < BUILTIN.length; i++)
            out.put(J.obj("id", BUILTIN[i], "name", BUILTIN_NAMES[i], "builtin", true));
        JSONArray lib = J.arrAt(settings, "adhan.audio.library");
        if (lib != null) for (int i = 0; i < lib.length(); i++) {
            JSONObject it = lib.optJSONObject(i);
            if (it == null || builtin(it.optString("id"))) continue;
            if (!new File(mediaDir, it.optString("id")).isFile()) continue;
            out.put(J.obj("id", it.optString("id"), "name", it.optString("name"), "builtin", false,
                    "at", it.optLong("at")));
        }
        return out;
    }
}
