package app.norlevex.core.net;

import app.norlevex.core.Store;
import app.norlevex.core.util.J;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * موقع تقريبي من الإنترنت (خدمة geo-IP عبر HTTP عادي) للأجهزة التي لا تعرف
 * موقعها. الرد بصيغة {status, lat, lon, city, countryCode, message}.
 */
public final class IpLocate {

    private IpLocate() {}

    /** The geo-IP service; a system property so that a run can point it at this machine. */
    public static String url() { return System.getProperty("norlevex.ipLocateUrl", "http://ip-api.com/json/"); }

    /** {ok:true, lat, lon, city, cc} or {ok:false, error}; never null, never throws. */
    public static JSONObject locate() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url()).openConnection();
            con.setConnectTimeout(8_000);
            con.setReadTimeout(8_000);
            try {
                int code = con.getResponseCode();
                if (code != 200) return J.obj("ok", false, "error", "رد غير متوقع من خدمة الموقع (HTTP " + code + ")");
                JSONObject r = J.parse(Store.str(Store.readAll(con.getInputStream())));
                if (!"success".equals(r.optString("status")) || !r.has("lat") || !r.has("lon"))
                    return J.obj("ok", false, "error", "لم تحدد خدمة الموقع مكان الجهاز"
                            + (r.optString("message").isEmpty() ? "" : " (" + r.optString("message") + ")"));
                return J.obj("ok", true, "lat", r.optDouble("lat"), "lon", r.optDouble("lon"),
                        "city", r.optString("city", ""), "cc", r.optString("countryCode", ""));
            } finally { con.disconnect(); }
        } catch (Throwable e) {
            return J.obj("ok", false, "error", "تعذر الاتصال بخدمة الموقع: "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }
}
