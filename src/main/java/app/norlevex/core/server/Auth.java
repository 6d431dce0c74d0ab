/*
 * Keeps one admin password in auth.json through Store, salted and stretched, and issues random
 * session tokens that live only in memory. login first checks lockouts, then verifies the password
 * and records failures both per IP and globally. On success it stores a token, and valid()
 * refreshes that token's last-use time on each check. change and resetToDefault rewrite the
 * credentials and drop every session. Every public method is synchronized, so sessions, fails and
 * the global counters are only changed under the instance lock.
 */
package app.norlevex.core.server;

import app.norlevex.core.Store;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.util.B64;
import app.norlevex.core.util.J;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class Auth {

    private static final int ITER = 12000;
    private static final long IDLE = 8L * 3600L * 1000L; // 8 ساعات خمول
    private final SecureRandom rnd = new SecureRandom();
    private final Store store;
    private final Map<String, long[]> sessions = new HashMap<String, long[]>(); // token -> [created,last]
    // حماية من التخمين — تأخير/قفل بعد محاولات فاشلة
    private final Map<String, long[]> fails = new HashMap<String, long[]>(); // ip -> [count, lockUntil, lastFail]
    // عداد عام خارج المصادقة يحدّ التكلفة التراكمية (PBKDF2 متعددة IP) — [fails, lockUntil, windowStart]
    private int globalFails;
    private long globalLockUntil;
    private long globalWindowStart;

    public Auth(Store store) {
        this.store = store;
    }

    private JSONObject creds() {
        JSONObject c = store.readJson("auth.json");
        // When the file is absent or has no hash, default credentials flagged default=true are
        // created and written, so the first read creates auth.json.
        if (c == null || !c.has("hash")) { c = newCreds(Defaults.ADMIN_DEFAULT_PASSWORD, true); store.writeJson("auth.json", c); }
        return c;
    }

    private JSONObject newCreds(String pass, boolean isDefault) {
        // A fresh 16-byte salt per call means the same password never produces the same stored
        // hash twice.
        byte[] salt = new byte[16]; rnd.nextBytes(salt);
        return J.obj("salt", B64.enc(salt), "hash", B64.enc(hash(pass, salt)),
                "iter", ITER, "default", isDefault, "changedAt", System.currentTimeMillis());
    }

    /**
     * Derives 256 bits with PBKDF2-HMAC-SHA1 over ITER rounds. If that fails, it falls back to
     * SHA-256 of salt plus password, rehashed ITER more times. Verification always uses the ITER
     * constant, not the "iter" value stored in the file.
     */
    private static byte[] hash(String pass, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, ITER, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            try { // بديل
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(salt); byte[] d = md.digest(pass.getBytes("UTF-8"));
                for (int i = 0; i < ITER; i++) { d = md.digest(d); }
                return d;
            } catch (Exception e2) { throw new IllegalStateException(e2); }
        }
    }

    public synchronized boolean isDefaultPassword() { return creds().optBoolean("default", false); }

    public synchronized long lockedFor(String ip) {
        long now = System.currentTimeMillis();
        // A global lock applies to every IP. Remaining milliseconds are rounded up to whole
        // seconds: 1001 ms left gives (1001+999)/1000 = 2.
        if (globalLockUntil > now) { return (globalLockUntil - now + 999) / 1000; }
        long[] f = fails.get(ip);
        return (f != null && f[1] > now) ? (f[1] - now + 999) / 1000 : 0;
    }

    /** يتحقق ويُصدر رمز جلسة. يُرمي SecurityException عند الفشل/القفل. */
    public synchronized String login(String ip, String pass) {
        long wait = lockedFor(ip);
        if (wait > 0) { throw new SecurityException("محاولات كثيرة. حاول بعد " + wait + " ثانية"); }
        JSONObject c = creds();
        byte[] calc = hash(pass == null ? "" : pass, B64.dec(c.optString("salt")));
        // isEqual compares the full arrays in time independent of where they differ.
        boolean ok = MessageDigest.isEqual(calc, B64.dec(c.optString("hash")));
        long now = System.currentTimeMillis();
        if (!ok) {
            long[] f = fails.get(ip);
            // A failure more than an hour after the previous one starts the count again from zero.
            if (f == null || (now - f[2]) > 60L * 60L * 1000L) { f = new long[3]; fails.put(ip, f); } // نافذة ساعة
            f[0] += 1; f[2] = now;
            if (f[0] >= 5) {
                // Backoff doubles from the fifth failure: 5th gives 30 s, 6th 60 s, 7th 120 s, 8th
                // 240 s, 9th 480 s. From the 10th on the shift stays at 5 (960 s), which is capped
                // to 900 s.
                long back = Math.min(15L * 60L * 1000L, 30000L << (int) Math.min(5, f[0] - 5)); // 30ث→...حتى 15 دقيقة
                f[1] = now + back;
            }
            // عد عام: أكثر من 30 محاولة خلال 10 دقائق من أي مصدر يقفل 5 دقائق
            if ((now - globalWindowStart) > 10L * 60L * 1000L) { globalWindowStart = now; globalFails = 0; }
            globalFails++;
            // The 31st failure inside one window locks everyone for 5 minutes, and each further
            // failure pushes the lock end forward.
            if (globalFails > 30) { globalLockUntil = now + 5L * 60L * 1000L; }
            // The hint appears only on the 3rd and 4th failures, reporting 2 and then 1 attempts
            // left.
            throw new SecurityException("كلمة المرور غير صحيحة" + (f[0] >= 3 && f[0] < 5 ? " (بقيت " + (5 - f[0]) + " محاولات قبل الإيقاف المؤقت)" : ""));
        }
        // Success clears only this IP's record; the global counter keeps its window.
        fails.remove(ip);
        byte[] t = new byte[24]; rnd.nextBytes(t);
        // 24 random bytes encode to 32 Base64 characters, made URL-safe by swapping + and / and
        // dropping any padding.
        String token = B64.enc(t).replace('+', '-').replace('/', '_').replace("=", "");
        // Above 30 sessions, pruning drops idle ones and then at most one least-recently-used, so
        // the map stays near 31 entries.
        if (sessions.size() > 30) { prune(true); } // حد أعلى لعدد الجلسات
        sessions.put(token, new long[]{now, now});
        return token;
    }

    /** يزيل الجلسات منتهية الخمول؛ ويُسقط الأقدم إن لزم (recent true = يحفظ الأحدث). */
    private void prune(boolean recent) {
        long now = System.currentTimeMillis();
        java.util.Iterator<Map.Entry<String, long[]>> it = sessions.entrySet().iterator();
        String oldestKey = null; long oldest = Long.MAX_VALUE;
        while (it.hasNext()) {
            Map.Entry<String, long[]> e = it.next();
            // Idle sessions are removed first, so the oldest-entry search only considers live
            // ones.
            if (now - e.getValue()[1] > IDLE) { it.remove(); continue; }
            if (e.getValue()[1] < oldest) { oldest = e.getValue()[1]; oldestKey = e.getKey(); }
        }
        // Only one session is evicted per call, the one with the smallest last-use time. With
        // recent false, only idle sessions go.
        if (recent && oldestKey != null && sessions.size() > 30) { sessions.remove(oldestKey); }
    }

    /** جلسة محلية تُصدر دون التحقق من كلمة المرور. */
    public synchronized String localSession() {
        byte[] t = new byte[24]; rnd.nextBytes(t);
        String token = B64.enc(t).replace('+', '-').replace('/', '_').replace("=", "");
        if (sessions.size() > 30) { prune(true); }
        long now = System.currentTimeMillis(); sessions.put(token, new long[]{now, now});
        return token;
    }

    public synchronized boolean valid(String token) {
        if (token == null || token.length() == 0) { return false; }
        long[] s = sessions.get(token);
        long now = System.currentTimeMillis();
        // Unknown or expired tokens are removed here as well as in prune.
        if (s == null || now - s[1] > IDLE) { sessions.remove(token); return false; }
        s[1] = now;     // تمديد الخمول
        return true;
    }

    public synchronized void logout(String token) { sessions.remove(token); }

    public synchronized void change(String oldPass, String newPass, String ip) {
        // The length check runs before the old password is checked, so a too-short new password
        // never counts as a failed login.
        if (newPass == null || newPass.length() < 6) { throw new IllegalArgumentException("كلمة المرور الجديدة يجب ألا تقل عن 6 خانات"); }
        // A wrong old password throws and leaves the credentials untouched. The token issued on
        // success is dropped by the clear below.
        login(ip, oldPass);                       // يتحقق القديم (ويُسجّل الفشل عند الخطأ)
        // Choosing the default password again keeps the default flag set.
        store.writeJson("auth.json", newCreds(newPass, Defaults.ADMIN_DEFAULT_PASSWORD.equals(newPass)));
        sessions.clear();                          // إلغاء كل الجلسات عند التغيير
    }

    /** إعادة كلمة المرور إلى الافتراضية. */
    public synchronized void resetToDefault() {
        store.writeJson("auth.json", newCreds(Defaults.ADMIN_DEFAULT_PASSWORD, true));
        // Per-IP failures and the global lock are cleared, but globalFails and its window start
        // are left as they are.
        sessions.clear(); fails.clear(); globalLockUntil = 0;
    }
}
