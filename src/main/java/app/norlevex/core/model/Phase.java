/*
 * Works out what the display should show at a given instant: the current phase of a prayer, the
 * next time to count down to, and several flags. compute runs fixed stages in order. It finds an
 * active prayer in yesterday's and today's plans, lets today's Eid take over, then picks the next
 * adhan, Eid or imsak. Last it sets the forbidden flag, highlighted row, night mode and Islamic
 * day. Later stages read fields set by earlier ones, so their order matters. Times are epoch
 * milliseconds, and a time of zero means absent.
 */
package app.norlevex.core.model;

import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import org.json.JSONObject;

/**
 * Display phase computation.
 */
public final class Phase {

    /**
     * Phase codes index NAMES, so both must stay in the same order.
     */
    public static final int NORMAL = 0, ADHAN = 1, DUA = 2, IQAMA_WAIT = 3, PRAYER = 4, POST_PRAYER = 5, KHUTBAH = 6;
    public static final String[] NAMES = {"normal", "adhan", "dua", "iqamaWait", "prayer", "postPrayer", "khutbah"};

    /** Optional in-progress-prayer overrides. */
    public static final class Overrides {
        /**
         * Used only when it falls strictly after the prayer start and before its projected end;
         * zero leaves it unused.
         */
        public long endPrayerAt;
        public long showAzkarAt;
        public long hideAzkarUntil;
    }

    public int phase = NORMAL;
    /** Active prayer row index 0..5, 6 for Eid, -1 if none. */
    public int prayer = -1;
    public DayPlan plan;
    public long phaseStart, phaseEnd;
    /** Next prayer (upcoming) — times are absolute epoch ms. */
    public int nextPrayer = 0;
    /**
     * Stays zero when no adhan, Eid or imsak lies after now in today's or tomorrow's plan.
     */
    public long nextTime;
    public DayPlan nextPlan;
    /** Countdown target: iqama epoch ms when known and pre-phase, else nextTime. */
    public long target;
    public boolean targetIsIqama;
    public boolean iqamaJustCalled;
    public boolean phoneReminder;
    public boolean forbiddenNow;
    public boolean announce;
    /**
     * Row to highlight: the active prayer during a live phase on today's plan, else the next
     * prayer if it is in today's plan, else 0. POST_PRAYER does not count as live.
     */
    public int activeRow = -1;
    public boolean night;
    /**
     * Civil epoch day, advanced by one from today's maghrib, matching the rule in Occasions.
     */
    public long islamicEpochDay;

    public boolean overlayActive() {
        return phase == PRAYER || phase == KHUTBAH;
    }

    public static Phase compute(long now, DayPlan yesterday, DayPlan today, DayPlan tomorrow,
            JSONObject s, Overrides ov) {
        Phase r = new Phase();
        int tMin = J.i(s, "adhan.titleMinutes", 3);
        // The announce window is clamped to 0..600 seconds, and 0 turns announce off.
        int annSec = Math.max(0, Math.min(600, J.i(s, "adhan.announceSeconds", 60)));
        int duaMin = J.i(s, "adhan.duaMinutes", 3);
        boolean ppManual = "manual".equals(J.str(s, "display.postPrayer", "auto"));
        int ppMin = J.i(s, "display.postPrayerMinutes", 10);
        int reminderSec = J.i(s, "adhan.phoneReminderSeconds", 90);
        boolean reminderOn = J.b(s, "adhan.phoneReminder", true);

        // 1. Active prayer (yesterday's window spanning midnight first)
        for (DayPlan p : new DayPlan[]{yesterday, today}) {
            if (p == null) {
                continue;
            }
            // Index 1 (sunrise) has no prayer window. The loops never break, so a later matching
            // row, or today's plan, overwrites an earlier match such as one from yesterday.
            for (int ri : new int[]{0, 2, 3, 4, 5}) { // iqama rows (Eid separate)
                long a = p.adhan[ri];
                if (a == 0) {
                    continue;
                }
                long iq = p.iqamaEnabled[ri] ? p.iqama[ri] : 0;
                long iqSafe = iq > 0 ? iq : 0;
                long adhanEnd = a + tMin * TimeUtil.MIN;
                // Without an iqama, the wait ends with the adhan title period and endProj stays 0.
                // In that case no PRAYER or post-prayer phase follows.
                long waitEnd = iqSafe > 0 ? iqSafe : adhanEnd;
                long endProj = iqSafe > 0 ? iqSafe + p.durationMin[ri] * TimeUtil.MIN : 0;
                // Session overrides can end the prayer early
                if (ov != null && ov.endPrayerAt > iqSafe && iqSafe > 0 && ov.endPrayerAt < endProj) {
                    endProj = ov.endPrayerAt;
                }
                if (ov != null && ppManual && ov.showAzkarAt > iqSafe && iqSafe > 0
                        && ov.showAzkarAt < endProj) {
                    endProj = ov.showAzkarAt;
                }
                // Example with tMin 3, duaMin 3, ppMin 10, an iqama 15 minutes after adhan A and a
                // 10-minute duration: ADHAN A..A+3, DUA A+3..A+6, IQAMA_WAIT A+6..A+15, PRAYER
                // A+15..A+25, then in auto mode POST_PRAYER A+25..A+35. Each step is capped at
                // waitEnd, so a short iqama delay can skip DUA or IQAMA_WAIT.
                if (now >= a && now < waitEnd) {
                    r.prayer = ri;
                    r.plan = p;
                    r.announce = annSec > 0 && (now - a) < annSec * 1000L;
                    if (now < Math.min(adhanEnd, waitEnd)) {
                        r.phase = ADHAN;
                        r.phaseStart = a;
                        r.phaseEnd = Math.min(adhanEnd, waitEnd);
                    } else if (ri == 2 && p.jumuah) {
                        r.phase = KHUTBAH;
                        r.phaseStart = adhanEnd;
                        r.phaseEnd = waitEnd;
                    } else if (now < Math.min(adhanEnd + duaMin * TimeUtil.MIN, waitEnd)) {
                        r.phase = DUA;
                        r.phaseStart = adhanEnd;
                        r.phaseEnd = Math.min(adhanEnd + duaMin * TimeUtil.MIN, waitEnd);
                    } else {
                        r.phase = IQAMA_WAIT;
                        r.phaseStart = adhanEnd + duaMin * TimeUtil.MIN;
                        r.phaseEnd = waitEnd;
                    }
                    if (iq > 0) {
                        r.target = iq;
                        r.targetIsIqama = true;
                        // The reminder turns on in the last reminderSec seconds before the iqama,
                        // but not during the khutbah.
                        r.phoneReminder = reminderOn && (iq - now) <= reminderSec * 1000L
                                && r.phase != KHUTBAH;
                    }
                } else if (iqSafe > 0 && now >= iqSafe && now < endProj) {
                    r.prayer = ri;
                    r.plan = p;
                    r.phase = PRAYER;
                    r.phaseStart = iq;
                    r.phaseEnd = endProj;
                    // True only during the first minute after the iqama.
                    r.iqamaJustCalled = (now - iq) < TimeUtil.MIN;
                    r.phoneReminder = reminderOn && r.iqamaJustCalled;
                } else if (iqSafe > 0) {
                    // post-prayer — in manual mode only an explicit show starts it,
                    // otherwise it starts from the (possibly overridden) effective end
                    long ppStart = !ppManual ? endProj
                            : (ov != null && ov.showAzkarAt >= iqSafe) ? ov.showAzkarAt : 0;
                    long ppEnd = ppStart + ppMin * TimeUtil.MIN;
                    // A ppStart of 0 means there is no post-prayer window. This happens in manual
                    // mode when there was no show at or after the iqama.
                    if (ppStart > 0 && now >= ppStart && now < ppEnd) {
                        r.prayer = ri;
                        r.plan = p;
                        r.phase = POST_PRAYER;
                        r.phaseStart = ppStart;
                        r.phaseEnd = ppEnd;
                    }
                }
            }
        }
        // Eid
        if (today.eid > 0) {
            // Eid is checked after the daily rows, so it replaces any phase found there. Only
            // today's plan is used.
            long eStart = today.eid;
            long eEnd = eStart + today.eidPrayerMin * TimeUtil.MIN;
            long kEnd = eEnd + today.eidKhutbahMin * TimeUtil.MIN;
            // Ending the Eid prayer early moves the khutbah start earlier while kEnd stays fixed,
            // so the khutbah gets longer.
            if (ov != null && ov.endPrayerAt > eStart && ov.endPrayerAt < eEnd) {
                eEnd = ov.endPrayerAt;
            }
            if (now >= eStart && now < eEnd) {
                r.prayer = DayPlan.EID;
                r.plan = today;
                r.phase = PRAYER;
                r.phaseStart = eStart;
                r.phaseEnd = eEnd;
                r.iqamaJustCalled = (now - eStart) < TimeUtil.MIN;
                r.phoneReminder = reminderOn && r.iqamaJustCalled;
            } else if (now >= eEnd && now < kEnd) {
                r.prayer = DayPlan.EID;
                r.plan = today;
                r.phase = KHUTBAH;
                r.phaseStart = eEnd;
                r.phaseEnd = kEnd;
            }
        }

        // A manual hide suppresses the post-prayer phase only while it has not expired.
        if (ov != null && ov.hideAzkarUntil > now && r.phase == POST_PRAYER) {
            // Only the phase is reset; prayer and plan keep the values set by the post-prayer
            // match.
            r.phase = NORMAL;
        }

        // 2. Next prayer
        boolean sunriseAsNext = J.b(s, "extras.sunriseAsNext", false);
        r.nextTime = 0;
        // Picks the lowest row index whose adhan is after now, trying today first and then
        // tomorrow. That is the soonest prayer when the rows run in time order.
        for (DayPlan p : new DayPlan[]{today, tomorrow}) {
            if (p == null || r.nextTime != 0) {
                continue;
            }
            for (int i = 0; i < 6; i++) {
                if (i == 1 && !sunriseAsNext) {
                    continue; // sunrise never targeted by default
                }
                if (p.adhan[i] > now) {
                    r.nextPrayer = i;
                    r.nextTime = p.adhan[i];
                    r.nextPlan = p;
                    break;
                }
            }
        }
        boolean imsakCountdown = J.b(s, "ramadan.imsak.countdown", true);
        for (DayPlan p : new DayPlan[]{today, tomorrow}) {
            if (p == null) {
                continue;
            }
            // Eid and imsak replace the next prayer only when they come sooner.
            if (p.eid > now && (r.nextTime == 0 || p.eid < r.nextTime)) {
                r.nextPrayer = DayPlan.EID;
                r.nextTime = p.eid;
                r.nextPlan = p;
            }
            // Imsak is checked after Eid, and each compares against the current nextTime, so the
            // earliest of the three wins. The ramadan.imsak.countdown setting can leave imsak out.
            if (imsakCountdown && p.imsak > now && (r.nextTime == 0 || p.imsak < r.nextTime)) {
                r.nextPrayer = DayPlan.IMSAK;
                r.nextTime = p.imsak;
                r.nextPlan = p;
            }
        }
        // During an adhan window with a known iqama the countdown stays on the iqama; otherwise it
        // counts down to nextTime.
        r.target = r.targetIsIqama ? r.target : r.nextTime;

        // 3. Forbidden
        r.forbiddenNow = J.b(s, "extras.forbidden", true) && today.forbiddenStart > 0
                && now >= today.forbiddenStart && now < today.forbiddenEnd;

        // 4. Active display row
        r.activeRow = (r.phase == ADHAN || r.phase == DUA || r.phase == IQAMA_WAIT
                || r.phase == PRAYER || r.phase == KHUTBAH) && r.plan == today ? r.prayer
                : (r.nextPlan == today ? r.nextPrayer : 0);

        // 5. night mode
        String nmMode = J.str(s, "display.mode", "auto");
        if ("night".equals(nmMode)) {
            r.night = true;
        } else if ("day".equals(nmMode)) {
            r.night = false;
        } else {
            // Auto mode counts as night from today's maghrib onward and before duha, falling back
            // to sunrise when duha is absent. With neither time, only the evening part applies.
            long duhaStart = today.duha > 0 ? today.duha : today.adhan[1];
            r.night = (today.adhan[4] > 0 && now >= today.adhan[4])
                    || (duhaStart > 0 && now < duhaStart);
        }

        // 6. islamic day index
        r.islamicEpochDay = (today.adhan[4] > 0 && now >= today.adhan[4])
                ? today.epochDay + 1 : today.epochDay;
        return r;
    }
}
