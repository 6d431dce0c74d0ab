package app.norlevex.core.net;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * وقت الإنترنت لحارس الساعة: ترويسة Date لطلب HEAD عبر HTTP عادي (لا https،
 * فالساعة الخاطئة تُفشل الشهادات) مضافًا إليها نصف زمن الذهاب والإياب.
 */
public final class TimeNet {

    private TimeNet() {}

    /** The time source; a system property so that a run can point it at this machine. */
    public static String url() { return System.getProperty("norlevex.timeUrl", "http://clients3.google.com/generate_204"); }

    /** True time in epoch ms, or ≤ 0 when there is no answer. Never throws. */
    public static long fetch() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url()).openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(6_000);
            con.setReadTimeout(6_000);
            con.setUseCaches(false);
            long t0 = System.nanoTime();
            try {
                con.getResponseCode();
                long rtt = (System.nanoTime() - t0) / 1_000_000L;
                long date = con.getHeaderFieldDate("Date", 0);
                return date <= 0 ? 0 : date + rtt / 2;
            } finally { con.disconnect(); }
        } catch (Throwable e) {
            return 0;
        }
    }
}
