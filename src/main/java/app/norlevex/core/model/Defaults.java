/*
 * Holds the factory settings: the schema number, the prayer key order and display names shared
 * with DayPlan, initial access values, and the full default config. create() parses a compact JSON
 * text written with single quotes. DayPlan reads many of these keys, such as the iqama minutes,
 * and falls back to its own values only when a key is absent.
 */
package app.norlevex.core.model;

import app.norlevex.core.util.J;

import org.json.JSONObject;

/** الإعدادات الافتراضية. */
public final class Defaults {
  private Defaults() {}

  /**
   * Must stay equal to the 'schema' value inside D.
   */
  public static final int SCHEMA = 6;
  /**
   * This order sets slots 0 to 5 in DayPlan's arrays, with sunrise at index 1; reordering would
   * shift every computed time.
   */
  public static final String[] PRAYER_KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
  /**
   * Parallel to PRAYER_KEYS, index for index.
   */
  public static final String[] PRAYER_NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

  /** كلمة سر المدير الابتدائية. */
  public static final String ADMIN_DEFAULT_PASSWORD = "666666";
  public static final String HOTSPOT_DEFAULT_SSID = "Norlevex-Setup";
  public static final String HOTSPOT_DEFAULT_PASS = "88888888";

  /**
   * Each call parses D again, so every caller gets its own object that it may change without
   * touching others.
   */
  public static JSONObject create() {
    // النص مكتوب بعلامات مفردة تُستبدل بمزدوجة قبل التحليل
    String s = D.replace('\'', '"');
    return J.parse(s);
  }

  public static String prayerName(int i, boolean friday) {
    // Only slot 2 is renamed on Friday; an index outside 0 to 5 throws
    // ArrayIndexOutOfBoundsException.
    return i == 2 && friday ? "الجمعة" : PRAYER_NAMES[i];
  }

  /**
   * Key paths here are the ones DayPlan reads, such as iqama.<key>.minutes, duration.jumuah and
   * eid.fitr.mode. Changing a key name here drops that setting back to DayPlan's coded fallback.
   */
  private static final String D = "{"
    + "'schema':6,"
    + "'mosque':{'name':'جامع محراب','description':'','logoMode':'none','logoIcon':'','logoComposite':'','showName':true},"
    + "'location':{'configured':false,'auto':true,'name':'مكة المكرمة','nameEn':'Mecca','cc':'SA','country':'السعودية','region':'منطقة مكة المكرمة',"
    + "  'lat':21.42664,'lon':39.82563,'tz':'Asia/Riyadh','source':'default','nearest':'مكة المكرمة'},"
    + "'calc':{'method':'AUTO','asr':'STANDARD','highLat':'MIDDLE','fajrAngle':null,'ishaAngle':null,'ishaInterval':-1,"
    + "  'ramadanIsha':true,'suburbOffset':0,'offsets':{'fajr':0,'sunrise':0,'dhuhr':0,'asr':0,'maghrib':0,'isha':0}},"
    + "'iqama':{'enabled':true,"
    + "  'fajr':{'enabled':true,'mode':'after','minutes':25,'fixed':'05:00'},"
    + "  'dhuhr':{'enabled':true,'mode':'after','minutes':20,'fixed':'12:30'},"
    + "  'asr':{'enabled':true,'mode':'after','minutes':20,'fixed':'15:45'},"
    + "  'maghrib':{'enabled':true,'mode':'after','minutes':10,'fixed':'18:00'},"
    + "  'isha':{'enabled':true,'mode':'after','minutes':20,'fixed':'19:45'}},"
    + "'duration':{'fajr':12,'dhuhr':10,'asr':10,'maghrib':8,'isha':10,'jumuah':15},"
    + "'jumuah':{'enabled':true,'adhanMode':'dhuhr','fixedAdhan':'12:00','khutbahMinutes':30,'title':'',"
    + "  'notes':'نرجو الإنصات للخطبة وإغلاق الجوال','showOnThursdayNight':true},"
    + "'extras':{'sunrise':true,'lastThird':true,'forbidden':true,'forbiddenMinutes':15,"
    + "'forbiddenText':'وقت النهي عن الصلاة بعد الشروق — ينتهي الساعة {time}','sunriseAsNext':false},"
    + "'time':{'netCheck':true,'clock24':false,'clockSeconds':true,'clockAmPm':false,'table24':false,'tableLeadingZero':true,"
    + "  'hijriOffset':0,'dateSwitch':10,'tzOverride':''},"
    + "'adhan':{'announceSeconds':60,'titleMinutes':3,'box':'text','duaMinutes':3,'phoneReminder':true,'phoneReminderSeconds':90,"
    + "  'audio':{'enabled':false,'file':'audio_0000-0001.mp3','fajrFile':'','volume':80,'iqamaBeep':false,'library':[]}},"
    + "'display':{'theme':5,'lang':'ar','mode':'auto','orientation':'auto','clockType':'theme','clockPlacement':'header',"
    + "  'prayerOverlay':0.66,'postPrayer':'auto','postPrayerMinutes':10,'contentSeconds':15,'evening':'maghrib',"
    + "  'hideUnreviewed':false,'adsEvery':3,'setupBanner':true,'tashkeelColor':false,'previewTimeoutMin':10},"
    + "'ramadan':{'imsak':{'enabled':true,'minutes':10,'countdown':true},'iftarLabel':true,"
    + "'tarawih':{'enabled':true,'mode':'afterIsha','minutes':0,'fixed':'21:00'},'qiyam':{'enabled':false,'fromNight':21,'time':'01:30'}},"
    + "'eid':{'fitr':{'enabled':true,'mode':'afterSunrise','minutes':15,'fixed':'06:00'},'adha':{'enabled':true,'mode':'afterSunrise','minutes':15,'fixed':'06:00'},"
    + "'prayerMinutes':15,'khutbahMinutes':25},"
    + "'power':{'dim':{'enabled':true,'fromMode':'afterIsha','fromMinutes':60,'from':'23:00','toMode':'beforeFajr','toMinutes':60,'to':'04:00','level':40,'screen':'clock','mode':'auto'},"
    + "'off':{'enabled':false,'fromMode':'fixed','fromMinutes':180,'from':'00:30','toMode':'beforeFajr','toMinutes':45,'to':'03:30','clock':true},"
    + "'skipRamadan':true},"
    + "'ticker':{'text':'نرجو من المصلين إغلاق الجوال أو وضعه على الصامت داخل المسجد','mode':'rotate','seconds':8,'speed':8},"
    + "'themes':{},"
    + "'content':{'categories':{},'occasions':{}},"
    + "'network':{'hotspotAuto':true,'ssid':'Mihrab-Setup','pass':'88888888','port':8080},"
    + "'system':{'autostart':true,'relaunchMinutes':0},"
    + "'cloud':{'url':'https://cloud.example','updates':true,'updateMode':'ask','content':true,'manage':false,'stats':true,'remote':false}"
    + "}";
}
