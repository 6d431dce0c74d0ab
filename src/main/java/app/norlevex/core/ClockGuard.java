package app.norlevex.core;

import app.norlevex.core.net.TimeNet;
import app.norlevex.core.util.J;

import org.json.JSONObject;

/**
 * Clock used by the app: now() is the system clock plus a correction taken
 * from an internet time check. The correction is held at zero while the skew
 * stays below 1.5 seconds.
 * <p>
 * The time counts as invalid while it is earlier than {@link #FLOOR} or while
 * a backward roll of the clock has been detected. The last trusted time is
 * saved to clock.json, and on load it decides whether the clock was rolled
 * back ({@link #load}).
 */
public final class ClockGuard {

    private static final long MIN = 60 * 1000L;

    /** System time earlier than this instant is treated as not set correctly. */
    public static final long FLOOR = 1793491200000L;

    private volatile long offset;
    private volatile String source = "";
    private volatile long syncedAt;          // 0 = never
    private volatile String net = "";        // last internet check report
    /** The last time taken as trusted (epoch ms). A clock more than ten
     *  minutes behind it on load means the system date rolled backward. */
    private volatile long lastGood;
    /** Set when a backward roll of the clock was detected on load. */
    private volatile boolean reset;

    private final Store store;

    public ClockGuard(Store store) { this.store = store; }

    public synchronized void load() {
        // With no store or an unreadable file every field keeps its default, and lastGood 0 skips
        // the rollback check below.
        JSONObject st = store == null ? null : store.readJson("clock.json");
        if (st != null) {
            offset = st.optLong("offset", 0);
            source = st.optString("source", "");
            syncedAt = st.optLong("syncedAt", 0);
            lastGood = st.optLong("lastGood", 0);
        }
        long now = System.currentTimeMillis();
        // Device time behind the last trusted moment: the date rolled back.
        if (lastGood > 0 && now + offset < lastGood - 10 * MIN) {
            reset = true;
            offset = 0;          // fall back to the raw system clock
            source = "";
        }
    }

    public long now() { return System.currentTimeMillis() + offset; }

    /** Time not trusted: earlier than FLOOR, or the date rolled back. */
    public boolean invalid() { return reset || now() < FLOOR; }

    /** Apply a verified time from the internet. */
    public synchronized void apply(long trueTime, String src) {
        long off = trueTime - System.currentTimeMillis();
        // Skew under 1.5 s is ignored, so an offset of 1200 ms becomes 0 while -2000 ms is kept.
        offset = Math.abs(off) < 1500 ? 0 : off;
        reset = false;
        source = src;
        syncedAt = trueTime;
        lastGood = trueTime;
        save();
    }

    /** The system clock was changed. The correction is dropped; the new time
     *  becomes trusted only if it is not earlier than FLOOR and, after a
     *  detected rollback, not more than ten minutes behind lastGood. */
    public synchronized void systemTimeChanged() {
        offset = 0;
        source = "system";
        long real = System.currentTimeMillis();
        boolean future = real >= FLOOR;
        // Without a detected rollback any time at or after FLOOR is accepted; after one, the new
        // time must also be within ten minutes of lastGood.
        boolean forward = !reset || real >= lastGood - 10 * MIN;
        if (future && forward) {
            reset = false;
            lastGood = real;
            syncedAt = real;
        }
        save();
    }

    /**
     * Periodic checkpoint: while the time is valid, lastGood is refreshed and
     * saved at most every ten minutes. When poll is set, an internet time
     * check runs in the background, every two minutes while the time is
     * invalid and every six hours otherwise.
     */
    public void tick(boolean poll) {
        // Monotonic nanoseconds space checkpoints and polls, so changing the wall clock cannot
        // shorten or stretch the intervals.
        long n = System.nanoTime();
        boolean inv = invalid();
        synchronized (this) {
            // savedNano 0 means no checkpoint yet in this process, so the first valid tick always
            // saves.
            if (!inv && (savedNano == 0 || n - savedNano > 10 * 60 * 1_000_000_000L)) {
                savedNano = n;
                lastGood = now();
                save();
            }
            if (!poll || netBusy) return;
            // Milliseconds times 1,000,000 gives nanoseconds, e.g. two minutes is 120,000 ms or
            // 1.2e11 ns.
            long gap = (inv ? 2 * MIN : 6 * 60 * MIN)
                    * 1_000_000L;
            // netEver lets the very first poll run at once, whatever netNano holds.
            if (netEver && n - netNano < gap) return;
            netEver = true;
            netNano = n;
            // Set under the lock before the thread starts, so a second tick cannot launch an
            // overlapping check; the finally block clears it.
            netBusy = true;
        }
        Thread t = new Thread(new Runnable() {            // never on the UI thread
            @Override public void run() {
                try {
                    long trueTime = TimeNet.fetch();
                    // A non-positive result counts as no answer and leaves the clock unchanged.
                    if (trueTime <= 0) {
                        net = "\u0644\u0627 \u064a\u0648\u062c\u062f \u0625\u0646\u062a\u0631\u0646\u062a \u0644\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0648\u0642\u062a";
                        return;
                    }
                    // Measured against the corrected now(), so drift is the error still left;
                    // drift / 1000 truncates toward zero.
                    long drift = trueTime - now();
                    // A valid clock within 90 seconds is only reported;
                    // otherwise the internet time is applied.
                    if (!invalid() && Math.abs(drift) <= 90_000L) {
                        net = "\u0627\u0644\u0633\u0627\u0639\u0629 \u0645\u0637\u0627\u0628\u0642\u0629 \u0644\u0644\u0625\u0646\u062a\u0631\u0646\u062a (\u0627\u0644\u0641\u0631\u0642 " + (drift / 1000) + " \u062b\u0627\u0646\u064a\u0629)";
                    } else {
                        apply(trueTime, "internet");
                        net = "\u0636\u064f\u0628\u0637\u062a \u0627\u0644\u0633\u0627\u0639\u0629 \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a (\u0627\u0644\u0641\u0631\u0642 \u0643\u0627\u0646 " + (drift / 1000) + " \u062b\u0627\u0646\u064a\u0629)";
                    }
                } finally {
                    netBusy = false;
                }
            }
        }, "norlevex-clock");
        // Daemon, so a pending check never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void save() {
        // Without a store the state lives only in memory; write failures below are swallowed and
        // the disk may lag behind.
        if (store == null) return;
        try {
            // lastGood is saved so that a backward roll below it is caught on
            // the next load.
            store.writeJson("clock.json", J.obj(
                    "offset", offset, "source", source, "syncedAt", syncedAt,
                    "lastGood", lastGood));
        } catch (Exception e) { /* best-effort */ }
    }

    public JSONObject status() {
        return J.obj("now", now(), "device", System.currentTimeMillis(),
                "offset", offset, "invalid", invalid(), "reset", reset,
                "source", source, "syncedAt", syncedAt, "net", net);
    }

    /**
     * These three fields are touched only inside tick's synchronized block; netBusy is volatile
     * because the background thread clears it without the lock.
     */
    private long savedNano;
    private volatile boolean netBusy;
    private long netNano;
    private boolean netEver;
}
