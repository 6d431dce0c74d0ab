/*
 * Serves the whole web panel over HTTP: static assets, ping and login come first without a
 * session, then a token check, a custom-header check for every non-GET/HEAD request, and a switch
 * on "METHOD path" that dispatches to the engine, the platform or a private helper. Most mutating
 * handlers read the saved settings, change them, persist them through engine.save and answer with
 * a fresh state() snapshot, so the panel can redraw after one round trip. Preview renders, layouts
 * and month sheets draw on throwaway surfaces with a new ContentScheduler, and renderImage
 * serialises its renders on one static lock. Backups, theme files and templates share JSON shapes
 * built here, and importApply writes a media-less backup of the current state before it applies
 * anything.
 */
package app.norlevex.core.server;

import app.norlevex.core.Engine;
import app.norlevex.core.Platform;
import app.norlevex.core.Store;
import app.norlevex.core.cal.Hijri;
import app.norlevex.core.model.AdhanSounds;
import app.norlevex.core.model.Ads;
import app.norlevex.core.model.ContentLibrary;
import app.norlevex.core.model.ContentScheduler;
import app.norlevex.core.model.DayPlan;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.model.MonthTable;
import app.norlevex.core.model.Occasions;
import app.norlevex.core.model.Phase;
import app.norlevex.core.model.Power;
import app.norlevex.core.prayer.CalcMethod;
import app.norlevex.core.prayer.OfficialMethods;
import app.norlevex.core.render.C;
import app.norlevex.core.render.FontSpec;
import app.norlevex.core.render.LayoutEngine;
import app.norlevex.core.render.Look;
import app.norlevex.core.render.MonthSheet;
import app.norlevex.core.render.Renderer;
import app.norlevex.core.render.Theme;
import app.norlevex.core.render.Themes;
import app.norlevex.core.server.Http.Response;
import app.norlevex.core.util.Ar;
import app.norlevex.core.util.B64;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The complete HTTP API and its request handling. Everything the web panel does
 * goes through {@link #handle(Http.Request)}; the server delegates here.
 */
public final class Api implements Http.Handler {

    /**
     * Shared engine whose settings, libraries, overlays, clock and cloud link every handler reads
     * or changes.
     */
    private final Engine engine;
    /**
     * Session and password state, built over the engine's store in the constructor and exposed
     * through auth().
     */
    private final Auth auth;
    /**
     * Taken from engine.pf; supplies assets, drawing surfaces, hotspot, device info, control
     * commands and media-change notices.
     */
    private final Platform platform;
    // serialises renders
    private static final Object RENDER_LOCK = new Object();

    /**
     * Both platform and auth are derived from the engine, so one engine instance fixes all the
     * state this API touches.
     */
    public Api(Engine engine) {
        this.engine = engine;
        this.platform = engine.pf;
        this.auth = new Auth(engine.store);
    }

    /**
     * Returns the same Auth the handlers use, so sessions made through login() are visible to
     * whoever holds it.
     */
    public Auth auth() { return auth; }

    /**
     * Builds a JSON reply from the key/value arguments and then sets ok to true, so ok() with no
     * arguments yields a bare success reply.
     */
    private static Response ok(Object... kv) {
        JSONObject o = J.obj(kv);
        J.put(o, "ok", true);
        return Response.json(o);
    }

    /**
     * Order of checks matters: assets and ping are served before any session test, login comes
     * before the 401 gate, and the header check sits ahead of media and every API route, so no
     * state-changing route is reached without both a valid token and the header.
     */
    @Override
    public Response handle(Http.Request req) throws Exception {
        // Only the path is matched in the chains below; query values are read separately through
        // req.param.
        String p = req.path;

        // ---- static assets (no auth) ----
        if ("GET".equals(req.method) || "HEAD".equals(req.method)) {
            // The page, script and style assets get no Cache-Control header; only fonts get the
            // one-day max-age.
            if ("/".equals(p) || "/index.html".equals(p))
                return asset("web/index.html", "text/html; charset=utf-8", false);
            if ("/app.js".equals(p))
                return asset("web/app.js", "application/javascript; charset=utf-8", false);
            if ("/app.legacy.js".equals(p))
                return asset("web/app.legacy.js", "application/javascript; charset=utf-8", false);
            if ("/app.css".equals(p))
                return asset("web/app.css", "text/css; charset=utf-8", false);
            // The leading slash is dropped to form the asset entry, e.g. /fonts/x.ttf opens
            // fonts/x.ttf; any path containing ".." is refused here and falls through to the
            // session check.
            if (p.startsWith("/fonts/") && p.endsWith(".ttf") && !p.contains(".."))
                return asset(p.substring(1), "font/ttf", true);
            // Answers before authentication, reporting whether the caller's token is valid and how
            // many seconds its address is locked for, keyed by ip() so relayed clients count
            // separately.
            if ("/api/ping".equals(p))
                return ok("app", "norlevex", "version", platform.appVersion(),
                        "authed", authed(req), "lockSeconds", auth.lockedFor(ip(req)));
        }

        // ---- login (no session yet) ----
        if (p.startsWith("/api/login") && "POST".equals(req.method)) {
            // The lockout key comes from ip() and the password from the JSON body; a missing
            // password field reaches auth.login as an empty string.
            String token = auth.login(ip(req), req.json().optString("password"));
            // a sign-in means the panel is in use
            engine.markAdminSeen();
            engine.wake(engine.now());
            // The token is sent in an HttpOnly, SameSite=Strict cookie named mt with Max-Age 8 ×
            // 3600 = 28800 seconds; token() reads the same cookie name back.
            return ok("defaultPassword", auth.isDefaultPassword())
                    .header("Set-Cookie", "mt=" + token + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + (8 * 3600));
        }

        // Every route below needs a token accepted by auth.valid, from the mt cookie or the
        // x-token header.
        if (!authed(req)) return Response.error(401, "يلزم تسجيل الدخول");

        // CSRF: state-changing requests must carry the custom header (simple cross-site
        // forms cannot set headers; XHR/fetch without the header is rejected)
        boolean mutating = !("GET".equals(req.method) || "HEAD".equals(req.method));
        // The header must equal "1" exactly; a missing header fails the comparison and the request
        // gets 403 before any handler runs.
        if (mutating && !"1".equals(req.header("x-norlevex")))
            return Response.error(403, "طلب غير موثوق");

        // authenticated media
        if (p.startsWith("/media/")) return media(p.substring(7));

        // authenticated API — the phone admin is in use, so keep the screen alive
        if (("POST".equals(req.method) && !"/api/power/manual".equals(p) && !p.startsWith("/api/render"))
                || ("GET /api/state".equals(req.method + " " + p) && "1".equals(req.param("open", ""))))
            engine.wake(engine.now());
        // The wake above excludes POST /api/power/manual and every /api/render request, and counts
        // GET /api/state only with open=1, so plain state reads and previews do not wake the
        // screen; the switch key joins method and path, so PUT /api/state, for example, reaches
        // the 404 default.
        String route = req.method + " " + p;
        switch (route) {
            case "POST /api/logout":
                // The server-side session is dropped first; the reply then overwrites the mt
                // cookie with an empty value and Max-Age=0 so the browser discards it.
                auth.logout(token(req));
                return ok().header("Set-Cookie", "mt=; Path=/; Max-Age=0");

            case "GET /api/meta": return Response.json(meta());
            case "GET /api/state": return Response.json(state());

            case "POST /api/settings":
                // Java evaluates arguments left to right, so state() is built after engine.save
                // and reports the stored result next to its warnings.
                return ok("warnings", engine.save(req.json().optJSONObject("settings")), "state", state());

            case "POST /api/preview":
                // The unsaved settings are held by the engine until cleared; state() reports only
                // whether a preview is active.
                engine.setPreview(req.json().optJSONObject("settings"));
                return ok();
            case "POST /api/preview/clear":
                engine.clearPreview();
                return ok();

            case "POST /api/reset": return reset(req.json());

            case "GET /api/render.jpg": return render(req, null);
            // GET renders the current engine settings, POST renders the settings from the body,
            // which render() migrates first.
            case "POST /api/render.jpg": return render(req, req.json().optJSONObject("settings"));

            case "POST /api/layout": return layout(req.json());
            case "POST /api/layout/op": return layoutOp(req.json());

            case "GET /api/cities":
                // Missing q and cc default to empty strings; the search is capped at 40 results.
                return Response.json(J.obj("ok", true, "items",
                        platform.cities().search(req.param("q", ""), req.param("cc", ""), 40)));
            case "GET /api/countries":
                return Response.json(J.obj("ok", true, "items", platform.cities().countries(),
                        "source", platform.cities().sourceNote()));
            case "GET /api/nearest":
                // Missing coordinates default to 0; a non-numeric value makes Double.parseDouble
                // throw out of handle.
                return ok("nearest", platform.cities().nearest(
                        Double.parseDouble(req.param("lat", "0")), Double.parseDouble(req.param("lon", "0"))));

            case "POST /api/times": return times(req.json());
            case "POST /api/month": {
                JSONObject body = req.json();
                // Settings in the body are migrated and used instead of the engine's, so an
                // unsaved configuration can be tabulated; type defaults to greg and year and month
                // to 0, which MonthTable.build receives as given.
                return Response.json(MonthTable.build(body.optJSONObject("settings") != null
                                ? Engine.migrate(body.optJSONObject("settings")) : engine.settings(),
                        body.optString("type", "greg"), body.optInt("year", 0), body.optInt("month", 0),
                        body.optBoolean("iqama", false), engine.now()));
            }
            case "GET /api/month.png": return monthPng(req);

            case "GET /api/content": return content();
            case "POST /api/content/item": {
                // upsert returns the stored item, and saveContent persists the library after each
                // change.
                JSONObject r = engine.lib.upsert(req.json().optJSONObject("item"));
                engine.saveContent();
                return ok("item", r);
            }
            case "POST /api/content/delete":
                engine.lib.delete(req.json().optString("id"));
                engine.saveContent();
                return ok();
            case "POST /api/content/restore":
                // The id "all" restores every built-in item; any other id, including an empty one,
                // goes to restoreBuiltin as it is.
                String rid = req.json().optString("id", "");
                if ("all".equals(rid)) engine.lib.restoreAllBuiltin(); else engine.lib.restoreBuiltin(rid);
                engine.saveContent();
                return ok();
            case "POST /api/content/review":
                // The reviewed flag defaults to false when missing, so a body without it marks the
                // item unreviewed.
                engine.lib.setReviewed(req.json().optString("id"), req.json().optBoolean("reviewed"));
                engine.saveContent();
                return ok();

            case "GET /api/ads":
                // The ad kinds and their display names are sent as two parallel arrays beside the
                // stored items.
                return Response.json(J.obj("ok", true,
                        "items", engine.ads.state().optJSONArray("items"),
                        "kinds", J.arr((Object[]) Ads.KINDS),
                        "kindNames", J.arr((Object[]) Ads.KIND_NAMES)));
            case "POST /api/ads/item": {
                // The returned item is what the ads store kept, then saveAds persists the whole
                // set.
                JSONObject r = engine.ads.upsert(req.json().optJSONObject("item"));
                engine.saveAds();
                return ok("item", r);
            }
            case "POST /api/ads/delete":
                engine.ads.delete(req.json().optString("id"));
                engine.saveAds();
                return ok();

            case "POST /api/upload": return upload(req);
            case "POST /api/upload/stream": return uploadStream(req);
            case "POST /api/update/upload": return updateUpload(req);
            case "POST /api/update/install":
                // Installs the package previously staged by updateUpload; the platform receives
                // the absolute path of updateFile().
                return Response.json(platform.control("installUpdate",
                        J.obj("path", updateFile().getAbsolutePath())));
            // Besides the discovered screens, reports this screen's own instance id and saved
            // mosque name, which defaults to empty.
            case "GET /api/discover":
                // screens on the LAN announcing themselves
                return ok("screens", Discovery.query(engine),
                        "self", J.obj("id", engine.instanceId(),
                                "name", J.str(engine.savedSettings(), "mosque.name", "")));
            case "POST /api/push": {
                // a controller pushes its content to a named screen
                JSONObject b = req.json();
                JSONObject parts = b.optJSONObject("parts");
                // Without a parts object every part is pushed, location included.
                if (parts == null) parts = J.obj("settings", true, "content", true, "ads", true,
                        "templates", true, "media", true, "location", true);
                // Push.run gets this Api, the media folder, the trimmed target host, the port
                // (default 8080), the target's password, the chosen parts and a backup bundle with
                // media inlined.
                return Response.json(Push.run(this, engine.store.mediaDir(),
                        b.optString("host", "").trim(), b.optInt("port", 8080),
                        b.optString("password", ""), parts, backupJson(true)));
            }
            case "POST /api/locate/prepare": {
                JSONObject b = req.json();
                // report a failure instead of a success with a dead https link
                int cp = b.optInt("port", 0);
                // A missing or non-positive port in the body falls back to the saved network.port,
                // then to 8080.
                if (cp <= 0) cp = J.i(engine.savedSettings(), "network.port", 8080);
                // LocalTls.ensure yields the HTTPS port it serves on, or a value of 0 or less when
                // it could not start, which becomes a 500.
                int httpsPort = LocalTls.ensure(engine, cp, b.optString("host", "").trim());
                return httpsPort <= 0
                        ? Response.error(500, "تعذر تشغيل صفحة تحديد الموقع الآمنة على هذا الجهاز")
                        : ok("port", httpsPort);
            }

            case "POST /api/media/delete":
                return mediaDelete(req.json().optString("id"));

            // The stored templates are listed as they are, under items.
            case "GET /api/templates": return Response.json(J.obj("ok", true,
                    "items", engine.templates().optJSONArray("items")));
            case "POST /api/theme/export": return Response.json(themeExport(req.json()));
            case "POST /api/theme/import": return themeImport(req.json());
            case "POST /api/templates/save": return templateSave(req.json());
            case "POST /api/templates/apply": return templateApply(req.json());
            case "POST /api/templates/delete": return templateDelete(req.json().optString("id"));

            // Media is included unless the media parameter is something other than "1", e.g.
            // media=0 exports settings and data only.
            case "GET /api/export": return export(req.param("media", "1").equals("1"));
            case "POST /api/import/preview": return importPreview(req.json());
            case "POST /api/import/apply": return importApply(req.json());
            case "POST /api/backup/create": return backupCreate();
            case "GET /api/backup/list": return backupList();
            case "POST /api/backup/restore": return backupRestore(req.json().optString("name"));

            case "POST /api/control": return control(req.json());
            case "POST /api/urgent": return urgent(req.json());
            case "POST /api/urgent/stop":
                // Passing null clears the urgent message that urgent() sets.
                engine.setUrgent(null);
                return ok("state", state());
            case "POST /api/relay/newlink":
                // A new relay link is created and returned together with the refreshed state.
                return ok("relay", engine.relay.newLink(), "state", state());
            case "POST /api/cloud/check":
                return ok("cloud", engine.cloud.checkNow(), "state", state());
            case "POST /api/cloud/unlink": {
                // After unlinking, cloud.manage is switched off in the saved settings and saved,
                // so the stored switch matches the unlinked link.
                JSONObject cr = engine.cloud.unlink();
                JSONObject s = engine.savedSettings();
                J.set(s, "cloud.manage", false);
                engine.save(s);
                return ok("cloud", cr, "state", state());
            }
            case "POST /api/cloud/install":
                return Response.json(engine.cloud.downloadAndInstall());

            case "POST /api/adhan/add": {
                // save a picked file into the adhan library — without touching the
                // active sound or the master switch; activation is a separate choice
                String id = req.json().optString("id");
                String name = req.json().optString("name", "").trim();
                // The id must look like an upload made with kind=audio, e.g.
                // audio_3f2a9c1e-4b.mp3, and the file must exist in the media folder; otherwise
                // nothing is added.
                if (!id.matches("audio_[0-9a-f-]+\\.(mp3|ogg|m4a|wav)")
                        || !new File(engine.store.mediaDir(), id).isFile())
                    throw new IllegalArgumentException("ارفع ملف الصوت أولًا");
                JSONObject s = engine.savedSettings();
                JSONArray lib = J.arrAt(s, "adhan.audio.library");
                if (lib == null) lib = new JSONArray();
                // The count is checked before adding, so with 40 entries stored the next add is
                // refused.
                if (lib.length() >= 40)
                    throw new IllegalArgumentException(
                            "وصلت أصوات الأذان المحفوظة إلى الحد (40) — احذف صوتًا لا تستخدمه");
                // An empty name becomes a numbered default from the current count, e.g. with three
                // stored the new entry is numbered 4.
                if (name.isEmpty()) name = "أذان " + (lib.length() + 1);
                // Names longer than 60 characters are cut to 60, and each entry is stamped with
                // the engine time.
                lib.put(J.obj("id", id, "name", name.length() > 60 ? name.substring(0, 60) : name,
                        "at", engine.now()));
                J.set(s, "adhan.audio.library", lib);
                engine.save(s);
                return ok("state", state());
            }
            case "POST /api/adhan/delete": {
                String id = req.json().optString("id");
                // the bundled adhan can't be removed
                if (AdhanSounds.builtin(id))
                    throw new IllegalArgumentException("الأذان المدمج في التطبيق لا يُحذف");
                JSONObject s = engine.savedSettings();
                JSONArray lib = J.arrAt(s, "adhan.audio.library");
                // Rebuilds the library without every entry carrying this id, so duplicates of one
                // id all go; a missing library leaves an empty one.
                JSONArray kept = new JSONArray();
                if (lib != null) for (int i = 0; i < lib.length(); i++) {
                    JSONObject it = lib.optJSONObject(i);
                    if (it != null && !id.equals(it.optString("id"))) kept.put(it);
                }
                J.set(s, "adhan.audio.library", kept);
                // an active selection pointing at a deleted file falls back to the bundled sound
                if (id.equals(J.str(s, "adhan.audio.file", "")))
                    J.set(s, "adhan.audio.file", "audio_0000-0001.mp3");
                // A deleted fajr-specific sound is cleared to empty rather than replaced with the
                // bundled file.
                if (id.equals(J.str(s, "adhan.audio.fajrFile", "")))
                    J.set(s, "adhan.audio.fajrFile", "");
                engine.save(s);
                // Only ids shaped like uploaded audio are removed from disk and announced to the
                // platform; other ids only leave the list and the selections.
                if (id.matches("audio_[0-9a-f-]+\\.(mp3|ogg|m4a|wav)")) {
                    new File(engine.store.mediaDir(), id).delete();
                    platform.onMediaChanged(id);
                }
                return ok("state", state());
            }
            case "POST /api/suggest":
                // hand the suggestion to the cloud service and return it with the fresh state
                JSONObject suggestion = engine.cloud.suggest(req.json());
                // The state is added into the cloud's own reply object rather than wrapped, so its
                // other fields reach the panel unchanged.
                J.put(suggestion, "state", state());
                return Response.json(suggestion);
            case "POST /api/cloud/update":
                // skip or install the offered update
                String action = req.json().optString("action");
                JSONObject cusr;
                // Any action other than skip or install gets an ok=false reply, which still
                // carries the state.
                if ("skip".equals(action)) cusr = engine.cloud.skip();
                else if ("install".equals(action)) cusr = engine.cloud.downloadAndInstall();
                else cusr = J.obj("ok", false, "error", "أمر غير معروف");
                J.put(cusr, "state", state());
                return Response.json(cusr);

            case "POST /api/clock": {
                // the phone's clock, sent when the device's own time can't be trusted
                long phoneMs = req.json().optLong("time", 0);
                // Readings below a fixed epoch-ms minimum are refused; a missing time field reads
                // as 0 and falls under it.
                if (phoneMs < 1793491200000L) // before November 2026 — a bad reading
                    return Response.json(J.obj("ok", false, "error", "وقت الجوال غير صالح"));
                // The reading is applied with a fixed millisecond addition and tagged with the
                // source name phone.
                engine.clock.apply(phoneMs + 150, "phone");
                platform.log("clock: set from the phone, offset "
                        + engine.clock.status().optLong("offset") + " ms");
                return ok("state", state());
            }

            case "POST /api/power/manual":
                // A missing action defaults to clear, and the engine time is passed so the
                // override is anchored to now.
                engine.setManualPower(req.json().optString("action", "clear"), engine.now());
                return ok("state", state());

            case "GET /api/hotspot":
                return ok("status", engine.hotspotStatus(), "url", engine.panelUrl());
            case "POST /api/hotspot": return hotspot(req.json());

            case "POST /api/password":
                // The caller address from ip() is passed along with the old and new passwords.
                auth.change(req.json().optString("old"), req.json().optString("new"), ip(req));
                return ok();

            case "GET /api/viplex.zip": return viplex(req);
            case "GET /api/diag":
                // a support summary: device info, app version and hotspot state
                return Response.json(J.obj("ok", true,
                        "device", platform.deviceInfo(), "version", platform.appVersion(),
                        "hotspot", engine.hotspotStatus()));

            // Any method-and-path pair not listed, including a known path under another method,
            // ends here with the path echoed in the message.
            default:
                return Response.error(404, "غير موجود: " + p);
        }
    }

    /**
     * Prefers the mt cookie and falls back to the x-token header when the cookie is empty;
     * length() is called on the cookie value, so cookie() must return a non-null string.
     */
    private String token(Http.Request req) {
        String c = req.cookie("mt");
        return c.length() > 0 ? c : req.header("x-token");
    }

    private boolean authed(Http.Request req) { return auth.valid(token(req)); }

    /**
     * Reads the whole asset into memory; any failure opening or reading it, a missing entry
     * included, becomes a 404, and try-with-resources closes the stream.
     */
    private Response asset(String entry, String type, boolean longCache) {
        try (java.io.InputStream in = platform.openAsset(entry)) {
            Response r = Response.bytes(Store.readAll(in), type);
            // Only fonts pass longCache, which gives them max-age 86400 seconds, one day.
            if (longCache) r.header("Cache-Control", "max-age=86400");
            return r;
        } catch (Exception e) {
            return Response.error(404, "غير موجود");
        }
    }

    // -------------------------------------------------------------------------
    //  meta + state
    // -------------------------------------------------------------------------

    private JSONObject meta() {
        // Theme ids run from 1 up to Themes.count(), the same range themeImport accepts for
        // baseTheme.
        JSONArray themes = new JSONArray();
        for (int id = 1; id <= Themes.count(); id++) {
            Theme t = Themes.get(id);
            // Every role gets a day and a night colour entry under the role name.
            JSONObject day = new JSONObject(), night = new JSONObject();
            for (String r : Theme.ROLES) {
                J.put(day, r, C.hex(t.day.get(r)));
                J.put(night, r, C.hex(t.night.get(r)));
            }
            JSONObject frames = new JSONObject();
            for (Map.Entry<String, String> f : t.frames.entrySet()) J.put(frames, f.getKey(), f.getValue());
            JSONArray palettes = new JSONArray();
            for (Theme.Palette p : t.palettes.values()) {
                // A palette lists only the colours it changes; laying it over the theme's night
                // colours fills the rest, e.g. a palette setting only accent still reports the
                // night bg, bg2 and orn.
                Map<String, Integer> full = new HashMap<>(t.night);
                full.putAll(p.colors);
                palettes.put(J.obj("id", p.id, "name", p.name,
                        "bg", C.hex(full.get("bg")),
                        "bg2", C.hex(full.get("bg2")),
                        "orn", C.hex(full.get("orn")),
                        "accent", C.hex(full.get("accent"))));
            }
            JSONObject styles = new JSONObject();
            // o=0 produces the landscape defaults and o=1 the portrait ones; elements with no
            // default style are left out.
            for (int o = 0; o < 2; o++) {
                JSONObject sBy = new JSONObject();
                for (String e : Themes.ELEMENTS) {
                    JSONObject st = t.defaultStyle(o == 1, e);
                    if (st != null) J.put(sBy, e, st);
                }
                J.put(styles, o == 1 ? "portrait" : "landscape", sBy);
            }
            themes.put(J.obj("id", t.id, "name", t.name, "description", t.description,
                    "inspiredBy", t.inspiredBy, "day", day, "night", night,
                    "clockFace", t.clockFace, "tableStyle", t.tableStyle,
                    "frames", frames, "pattern", t.pattern, "palettes", palettes,
                    "styles", styles));
        }
        JSONObject roles = new JSONObject();
        for (String r : Theme.ROLES) J.put(roles, r, Theme.ROLE_NAMES.get(r));

        JSONArray methods = new JSONArray();
        // AUTO leads the list as a pseudo-method flagged auto, ahead of every entry from
        // CalcMethod.ALL.
        methods.put(J.obj("id", "AUTO", "name", "تلقائي: الطريقة المعتمدة في بلد المدينة",
                "auto", true));
        for (CalcMethod m : CalcMethod.ALL.values()) {
            methods.put(J.obj("id", m.id, "name", m.nameAr,
                    "fajr", m.fajrAngle, "isha", m.ishaAngle,
                    "ishaInterval", m.ishaInterval, "ramadanIsha", m.ramadanIshaInterval,
                    "verified", m.verifiedAgainstReference));
        }

        JSONArray elements = new JSONArray();
        // ELEMENTS and ELEMENT_NAMES are read by the same index, so the two arrays must stay the
        // same length and order.
        for (int i = 0; i < Themes.ELEMENTS.length; i++)
            elements.put(J.obj("id", Themes.ELEMENTS[i], "name", Themes.ELEMENT_NAMES[i],
                    "optional", Themes.optional(Themes.ELEMENTS[i])));

        JSONObject nightBg = new JSONObject();
        // Each night background maps to a two-slot array: slot 0 is the name, slot 1 the colour.
        for (Map.Entry<String, String[]> e : Themes.NIGHT_BG.entrySet())
            J.put(nightBg, e.getKey(), J.obj("name", e.getValue()[0], "color", e.getValue()[1]));

        JSONObject cats = new JSONObject();
        for (Map.Entry<String, String> e : ContentLibrary.CATEGORIES.entrySet()) J.put(cats, e.getKey(), e.getValue());
        JSONObject types = new JSONObject();
        for (Map.Entry<String, String> e : ContentLibrary.TYPES.entrySet()) J.put(types, e.getKey(), e.getValue());
        JSONObject occ = new JSONObject();
        for (Map.Entry<String, String> e : Occasions.NAMES.entrySet()) J.put(occ, e.getKey(), e.getValue());

        // schema 6 matches the value backupJson writes and the newest schema checkBackup accepts.
        return J.obj("ok", true, "themes", themes, "roles", roles, "methods", methods,
                "official", OfficialMethods.json(), "elements", elements, "nightBg", nightBg,
                "fonts", FontSpec.catalogJson(), "categories", cats, "types", types, "occasions", occ,
                "defaults", Defaults.create(), "prayerKeys", J.arr((Object[]) Defaults.PRAYER_KEYS),
                "prayerNames", J.arr((Object[]) Defaults.PRAYER_NAMES),
                "version", platform.appVersion(), "schema", 6);
    }

    /**
     * Built fresh on every call from the saved settings rather than engine.settings(); whether a
     * preview is active is reported separately under preview.
     */
    private JSONObject state() {
        JSONObject s = engine.savedSettings();
        long now = engine.now();
        // Today is the local epoch day in the zone named by the settings.
        DayPlan plan = engine.plan(TimeUtil.localEpochDay(now, DayPlan.zone(s)), s);
        JSONObject out = J.obj(
                "ok", true,
                "settings", s,
                "preview", engine.previewActive(),
                "device", platform.deviceInfo(),
                "hotspot", engine.hotspotStatus(),
                "url", engine.panelUrl(),
                "httpsPort", engine.httpsPort,
                "adhanSounds", AdhanSounds.list(engine.savedSettings(), engine.store.mediaDir()),
                "today", planJson(plan, s),
                "now", now,
                "clock", engine.clock.status(),
                "cloud", engine.cloud.status(),
                "relay", engine.relay.status(),
                "defaultPassword", auth.isDefaultPassword(),
                "contentStats", engine.lib.stats(),
                "contrastWarnings", Engine.contrastProblems(s, true),
                "version", platform.appVersion(),
                "urgent", engine.urgent(now),
                "power", powerJson(s, now)
        );
        return out;
    }

    /** Today's autonomous-power windows, for the panel's power section. */
    private JSONObject powerJson(JSONObject s, long now) {
        // Power.window receives both today's and tomorrow's plans, so a window can be placed
        // across the day boundary.
        long day = TimeUtil.localEpochDay(now, DayPlan.zone(s));
        DayPlan today = engine.plan(day, s);
        DayPlan tomorrow = engine.plan(day + 1, s);
        JSONObject out = new JSONObject();
        for (String mode : new String[] { "dim", "off" }) {
            // A mode is reported only when enabled; dim is also skipped unless its mode is auto,
            // so a non-auto dim setting shows no window here.
            if (!J.b(s, "power." + mode + ".enabled", false)) continue;
            if ("dim".equals(mode) && !"auto".equals(J.str(s, "power.dim.mode", "auto"))) continue;
            // A null window is left out; both ends are formatted in today's zone with the same
            // flags planJson uses for 24-hour time.
            long[] w = Power.window("power." + mode, today, tomorrow, s);
            if (w != null) J.put(out, mode, J.obj(
                    "from", TimeUtil.hm(w[0], today.tz, true, true),
                    "to", TimeUtil.hm(w[1], today.tz, true, true)));
        }
        // The manual override is added only when manualState returns non-empty text.
        String manual = Power.manualState(engine.manualPower(), now);
        if (manual.length() > 0) J.put(out, "manual", manual);
        return out;
    }

    // -- urgent message ----------------------------------------------------------

    private Response urgent(JSONObject b) {
        // Both fields are trimmed first, so whitespace-only input counts as empty; at least one
        // must remain.
        String title = b.optString("title", "").trim();
        String text = b.optString("text", "").trim();
        if (title.length() == 0 && text.length() == 0)
            throw new IllegalArgumentException("اكتب نص الإعلان");
        // Limits are 120 characters for the title and 1200 for the text.
        if (title.length() > 120 || text.length() > 1200)
            throw new IllegalArgumentException("الإعلان أطول من المسموح");
        long now = engine.now();
        // "until the whole of this prayer passes", measured from the schedule
        long until;
        // The prayer plan here comes from engine.settings(), whereas state() reads the saved
        // settings.
        JSONObject settings = engine.settings();
        // -1 means no prayer; the minutes field is then clamped to 1..1440 with a default of 30,
        // e.g. 2000 becomes 1440, a full day.
        int untilPrayer = b.optInt("untilPrayer", -1);
        // Accepts prayer indexes 0 to 5 except 1, the index planJson gives no iqama; any other
        // value falls back to the minute count.
        if (untilPrayer >= 0 && untilPrayer <= 5 && untilPrayer != 1) {
            // the first instance of that prayer (today or tomorrow) that has not yet ended
            long day = TimeUtil.localEpochDay(now, DayPlan.zone(settings));
            until = 0;
            // Tries today, then tomorrow, stopping at the first end still in the future; if
            // neither lies ahead, until stays 0.
            for (long d = day; d <= day + 1 && until == 0; d++) {
                DayPlan plan =
                        engine.plan(d, settings);
                // The end is the iqama time, or adhan + 15 min without one, plus the prayer's
                // duration, plus 5 min; e.g. iqama at 12:20 with a 10-minute duration ends at
                // 12:35.
                long end = (plan.iqama[untilPrayer] > 0 ? plan.iqama[untilPrayer]
                                : plan.adhan[untilPrayer] + 15 * TimeUtil.MIN)
                        + plan.durationMin[untilPrayer] * TimeUtil.MIN + 5 * TimeUtil.MIN;
                if (end > now) until = end;
            }
        } else until = now + Math.max(1, Math.min(1440, b.optInt("minutes", 30))) * TimeUtil.MIN;
        // Any style other than strip becomes overlay.
        String style = "strip".equals(b.optString("style")) ? "strip" : "overlay";
        // until is an absolute epoch-ms end and since records when the message was set.
        engine.setUrgent(J.obj("title", title, "text", text, "until", until,
                "style", style, "since", now));
        return ok("state", state());
    }

    /**
     * Static and package-visible: it needs only a plan and settings, so times() can use it for
     * plans built outside the engine.
     */
    static JSONObject planJson(DayPlan plan, JSONObject s) {
        // time.table24 picks 24-hour formatting for every time in the result.
        boolean t24 = J.b(s, "time.table24", false);
        JSONArray rows = new JSONArray();
        // Six rows in PRAYER_KEYS order; index 1 never gets an iqama string, and a disabled iqama
        // gives an empty string while iqamaMs is still sent raw.
        for (int i = 0; i < 6; i++) {
            rows.put(J.obj(
                    "key", Defaults.PRAYER_KEYS[i], "name", plan.name(i),
                    "adhan", TimeUtil.hm(plan.adhan[i], plan.tz, t24, true),
                    "iqama", (i != 1 && plan.iqamaEnabled[i])
                            ? TimeUtil.hm(plan.iqama[i], plan.tz, t24, true) : "",
                    "adhanMs", plan.adhan[i], "iqamaMs", plan.iqama[i]));
        }
        return J.obj(
                "date", TimeUtil.isoDate(plan.epochDay),
                "hijri", Hijri.format(plan.hijri),
                "weekday", Ar.WEEKDAYS[plan.weekday],
                "rows", rows,
                "lastThird", TimeUtil.hm(plan.lastThird, plan.tz, t24, true),
                "forbiddenEnd", TimeUtil.hm(plan.forbiddenEnd, plan.tz, t24, true),
                "tz", plan.tz.getID(),
                "jumuah", plan.jumuah, "ramadan", plan.ramadan);
    }

    // -------------------------------------------------------------------------
    //  times
    // -------------------------------------------------------------------------

    private Response times(JSONObject body) {
        // Body settings are migrated, so the schedule of unsaved values can be listed; days is
        // clamped to 1..62 with a default of 30.
        JSONObject s = body.optJSONObject("settings") != null
                ? Engine.migrate(body.optJSONObject("settings")) : engine.settings();
        int days = Math.max(1, Math.min(62, body.optInt("days", 30)));
        long start = TimeUtil.localEpochDay(engine.now(), DayPlan.zone(s));
        String from = body.optString("from", "");
        // from replaces the start only when parseIsoDate accepts it; an unparseable value yields
        // Long.MIN_VALUE and leaves today.
        if (from.length() > 0 && TimeUtil.parseIsoDate(from) != Long.MIN_VALUE)
            start = TimeUtil.parseIsoDate(from);
        JSONArray out = new JSONArray();
        // DayPlan.build is called directly for each day, starting at start and counting up.
        for (int i = 0; i < days; i++) out.put(planJson(DayPlan.build(start + i, s), s));
        return ok("days", out);
    }

    /**
     * y and m are parsed with Integer.parseInt, so a non-numeric value throws; the iqama column is
     * on only for the exact value 1.
     */
    private Response monthPng(Http.Request req) {
        JSONObject s = engine.settings();
        JSONObject data = MonthTable.build(s, req.param("type", "greg"),
                Integer.parseInt(req.param("y", "0")), Integer.parseInt(req.param("m", "0")),
                "1".equals(req.param("iqama", "0")), engine.now());
        // The same 1654×2339 size is passed to draw below, so the sheet fills the whole canvas.
        Platform.Surface surf = platform.newSurface(1654, 2339);   // A4 @ 200dpi
        // dispose runs in finally, so the surface is released even when drawing or encoding
        // throws.
        try {
            // Only the text and numbers members of the look are handed to MonthSheet.draw.
            Look look = Renderer.look(s, null, true);
            MonthSheet.draw(surf.gfx(), 1654, 2339, data, look.text, look.numbers);
            byte[] png = surf.encode("png", 100);
            // The name comes from the built table's type, year and month, e.g.
            // norlevex-greg-<year>-<month>.png, not from the raw query.
            String name = "norlevex-" + data.optString("type") + "-" + data.optInt("year") +
                    "-" + data.optInt("month") + ".png";
            return Response.bytes(png, "image/png").header("Content-Disposition",
                    "attachment; filename=\"" + name + "\"");
        } finally { surf.dispose(); }
    }

    // -------------------------------------------------------------------------
    //  reset
    // -------------------------------------------------------------------------

    private Response reset(JSONObject body) {
        // With no scope given, a full reset is done.
        String scope = body.optString("scope", "all");
        JSONObject s = engine.savedSettings();
        JSONObject fresh = Defaults.create();
        // A full reset saves defaults with the old location and also resets the password, which
        // the reply reports.
        if ("all".equals(scope)) {
            J.put(fresh, "location", s.optJSONObject("location")); // the location survives a full reset
            engine.save(fresh);
            auth.resetToDefault();
            return ok("passwordReset", true);
        }
        // theme:<key> drops just that entry from the saved themes object, e.g. theme:3 removes
        // themes.3.
        if (scope.startsWith("theme:")) {
            String key = scope.substring(6);
            JSONObject themes = s.optJSONObject("themes");
            if (themes != null) themes.remove(key);
            engine.save(s);
            return ok();
        }
        // Any other scope is a comma list of top-level keys, each set back to its default; keys
        // with no default are skipped since opt returns null.
        for (String part : scope.split(",")) {
            Object v = fresh.opt(part);
            if (v != null) {
                // Object defaults are copied before they go into the live settings.
                if (v instanceof JSONObject) v = J.copy((JSONObject) v);
                J.put(s, part, v);
            }
        }
        engine.save(s);
        return ok();
    }

    // -------------------------------------------------------------------------
    //  live render scenarios
    // -------------------------------------------------------------------------

    /** Scenarios the render preview knows. */
    private static final String[] SCENARIOS = { "live", "normal", "adhan", "dua", "iqamaWait", "prayer",
            "postPrayer", "khutbah" };

    /**
     * A specific moment in the prayer cycle for the screen to show. Returns the
     * epoch ms the chosen frame "started", so transient overlays are rendered
     * mid-effect. A stateless view: it never touches the overlays.
     */
    static long scenarioTime(String scenario, JSONObject s, long real) {
        // null, empty and live keep the real time; normal and any unknown scenario below do the
        // same.
        if (scenario == null || "live".equals(scenario) || scenario.length() == 0) return real;

        // Today's and tomorrow's plans are built from the given settings, not the engine's.
        TimeUtilHolder th = new TimeUtilHolder(s, real);
        DayPlan today = th.today;
        // nextPrayerIndex must run before nextPlan is read, because it is the call that sets
        // nextPlan.
        int nextIx = th.nextPrayerIndex();
        DayPlan next = th.nextPlan;

        switch (scenario) {
            case "normal":
                return real;
            case "adhan":
                // Thirty seconds into the next adhan.
                return next.adhan[nextIx] + 30000;
            case "dua":
                // Twenty seconds after the adhan title period, titleMinutes defaulting to 3; e.g.
                // an adhan at 05:00 gives 05:03:20.
                return next.adhan[nextIx]
                        + J.i(s, "adhan.titleMinutes", 3) * TimeUtil.MIN + 20000;
            case "iqamaWait":
                // Fifty seconds before iqama, or ten minutes after adhan when that prayer has no
                // iqama time.
                return next.iqama[nextIx] > 0 ? next.iqama[nextIx] - 50000
                        : next.adhan[nextIx] + 10 * TimeUtil.MIN;
            case "prayer":
                // Seventy seconds after iqama, with the same ten-minute fallback when there is no
                // iqama.
                return next.iqama[nextIx] > 0 ? next.iqama[nextIx] + 70000
                        : next.adhan[nextIx] + 10 * TimeUtil.MIN;
            case "postPrayer": // azkar after the prayer
                // Thirty seconds after iqama plus the prayer's duration; without an iqama the real
                // time is kept.
                return next.iqama[nextIx] > 0
                        ? next.iqama[nextIx] + next.durationMin[nextIx] * TimeUtil.MIN + 30000 : real;
            case "khutbah": { // khutbah screen on Friday
                // Walks forward from today, today included, to the first day with weekday 5, then
                // shows two minutes past the title period after that day's index-2 adhan.
                long f = today.epochDay;
                while (TimeUtil.weekday(f) != 5) f++;
                DayPlan fri = DayPlan.build(f, s);
                return fri.adhan[2] + (J.i(s, "adhan.titleMinutes", 3) + 2) * TimeUtil.MIN;
            }
            default: return real;
        }
    }

    /**
     * Matches video ids as uploadStream creates them, e.g. video_3f2a9c1e-4.mp4; media() uses it
     * to pick file streaming.
     */
    private static final String VIDEO_ID =
            "video_[0-9a-f-]+\\.(mp4|webm|3gp|mkv)";

    // -------------------------------------------------------------------------
    //  upload + serving
    // -------------------------------------------------------------------------

    private Response media(String id) throws Exception {
        // The id must be lowercase letters, underscore, hex digits or dashes, a dot and a
        // lowercase extension, so it holds no path separator when joined to the media folder.
        if (!id.matches("[a-z]+_[0-9a-f-]+\\.[a-z0-9]+")) return Response.error(404, "غير موجود");
        File f = new File(engine.store.mediaDir(), id);
        if (!f.exists()) return Response.error(404, "غير موجود");
        String ext = id.substring(id.lastIndexOf('.') + 1);
        // Video is streamed from the file rather than read into memory; webm and mkv go out as
        // video/webm, mp4 and 3gp as video/mp4.
        if (id.matches(VIDEO_ID))
            // streamed from disk
            return Response.file(f, "webm".equals(ext) || "mkv".equals(ext) ? "video/webm" : "video/mp4")
                    .header("Cache-Control", "max-age=3600");
        // Other media is read whole; an extension not listed, such as m4a, falls through to
        // audio/mp4.
        String mime = "png".equals(ext) ? "image/png" : "jpg".equals(ext) ? "image/jpeg"
                : "webp".equals(ext) ? "image/webp" : "mp3".equals(ext) ? "audio/mpeg"
                : "ogg".equals(ext) ? "audio/ogg" : "wav".equals(ext) ? "audio/wav" : "audio/mp4";
        return Response.bytes(Store.readAll(f), mime).header("Cache-Control", "max-age=3600");
    }

    /**
     * A file that does not exist still yields ok, and the platform notice and engine bump happen
     * either way.
     */
    private Response mediaDelete(String id) {
        if (!id.matches("[a-z]+_[0-9a-f-]+\\.[a-z0-9]+"))
            throw new IllegalArgumentException("معرّف غير صالح");
        new File(engine.store.mediaDir(), id).delete();
        platform.onMediaChanged(id);
        engine.bump();
        return ok();
    }

    // -------------------------------------------------------------------------
    //  templates
    // -------------------------------------------------------------------------

    private Response templateSave(JSONObject body) {
        // Body settings let a template capture an unsaved design; otherwise the saved settings are
        // used.
        JSONObject s = body.optJSONObject("settings") != null
                ? Engine.migrate(body.optJSONObject("settings")) : engine.savedSettings();
        // themeId defaults to the active display.theme, then to 1.
        int themeId = body.optInt("themeId", J.i(s, "display.theme", 1));
        String name = body.optString("name", "").trim();
        if (name.length() == 0) throw new IllegalArgumentException("أدخل اسمًا للقالب");
        // The theme's stored overrides are copied into the template; a theme with none saves an
        // empty object.
        JSONObject theme = J.objAt(s, "themes." + themeId);
        JSONObject tpl = engine.templates();
        // Ids are tpl_ plus the first 8 characters of a random UUID, e.g. tpl_3f2a9c1e.
        JSONObject item = J.obj(
                "id", "tpl_" + UUID.randomUUID().toString().substring(0, 8),
                "name", name, "themeId", themeId, "created", engine.now(),
                "theme", theme != null ? J.copy(theme) : new JSONObject(),
                "display", J.obj(
                        "clockType", J.str(s, "display.clockType", "digital"),
                        "clockPlacement", J.str(s, "display.clockPlacement", "header"),
                        "mode", J.str(s, "display.mode", "auto")));
        // Appends to the items array of the object engine.templates() returned and saves that
        // whole object.
        tpl.optJSONArray("items").put(item);
        engine.saveTemplates(tpl);
        return ok("item", item);
    }

    /**
     * Returns the changed settings without saving them, so the panel decides whether to keep them.
     */
    private Response templateApply(JSONObject body) {
        JSONObject s = body.optJSONObject("settings") != null
                ? Engine.migrate(body.optJSONObject("settings")) : engine.savedSettings();
        JSONArray items = engine.templates().optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            // Items with another id are skipped; the first match is applied.
            if (!t.optString("id").equals(body.optString("id"))) continue;
            int themeId = t.optInt("themeId", 1);
            // Replaces the whole themes.<id> object with a copy of the template's design, then
            // selects that theme.
            J.set(s, "themes." + themeId, J.copy(t.optJSONObject("theme")));
            J.set(s, "display.theme", themeId);
            JSONObject disp = t.optJSONObject("display");
            // Each saved display field is written under display., e.g. mode becomes display.mode.
            if (disp != null) for (String k : J.keys(disp))
                J.set(s, "display." + k, disp.opt(k));
            return ok("settings", s);
        }
        // Reached only when no template carries the requested id.
        throw new IllegalArgumentException("القالب غير موجود");
    }

    // -------------------------------------------------------------------------
    //  theme files (.json)
    // -------------------------------------------------------------------------

    /** Theme file format and version; files with a newer version are rejected. */
    static final String THEME_FORMAT = "norlevex-theme";
    /**
     * Format name of a pack that holds several theme items in one file.
     */
    static final String THEMES_FORMAT = "norlevex-themes";
    /**
     * themeImport refuses any file whose formatVersion is greater than this.
     */
    static final int THEME_FORMAT_VERSION = 1;
    /** Limit on the total size of the images embedded in one exported theme. */
    private static final long THEME_MEDIA_LIMIT = 12L * 1024 * 1024;

    /** The display-time fields a theme file may carry along. */
    private static final java.util.Set<String> DISPLAY_KEYS =
            new HashSet<>(Arrays.asList("clockType", "clockPlacement", "mode"));

    /**
     * Packs one design with its base theme's name and the images it references; a null design or
     * display becomes an empty object.
     */
    private JSONObject themeItem(String name, int themeId,
            JSONObject design, JSONObject display) throws Exception {
        // Themes.get must accept themeId, as base.name is read without a null check.
        Theme base = Themes.get(themeId);
        JSONObject media = new JSONObject();
        // The byte total starts at 0 for each item, so the 12 MB limit applies per theme, inside a
        // pack as well.
        collectMedia(design, media, new long[] { 0 });
        return J.obj(
                "name", name, "baseTheme", themeId, "baseThemeName", base.name,
                "theme", design != null ? J.copy(design) : new JSONObject(),
                "display", display != null ? J.copy(display) : new JSONObject(),
                "media", media);
    }

    /**
     * Collects the images referenced anywhere in a design as media: id → base64.
     * Only png, jpg and webp files are embedded.
     */
    private void collectMedia(Object node, JSONObject into, long[] total)
            throws Exception {
        // Walks the JSON tree depth first; the one-element array carries the running byte total
        // through the recursion.
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String k : J.keys(o)) collectMedia(o.opt(k), into, total);
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) collectMedia(a.opt(i), into, total);
        } else if (node instanceof String) {
            String ref = (String) node;
            // References are recognised both as media:<id> and as a bare id.
            if (ref.startsWith("media:")) ref = ref.substring(6);
            // Each image is embedded once; has() skips repeated references to the same id.
            if (ref.matches("[a-z]+_[0-9a-f-]+\\.(png|jpg|webp)") && !into.has(ref)) {
                File f = new File(engine.store.mediaDir(), ref);
                // An image that would pass the limit is skipped, yet later smaller ones may still
                // fit, e.g. with 11 MB used a 2 MB file is dropped and a 0.5 MB one kept.
                if (f.exists() && total[0] + f.length() <= THEME_MEDIA_LIMIT) {
                    total[0] += f.length();
                    J.put(into, ref, B64.enc(Store.readAll(f)));
                }
            }
        }
    }

    /** Export a saved theme (templateId), the current design (settings), or every
     *  saved theme together (all). */
    private JSONObject themeExport(JSONObject b) throws Exception {
        // The envelope fields are written first; the item's fields are copied over them at the
        // end.
        JSONObject out = J.obj("format", THEME_FORMAT,
                "formatVersion", THEME_FORMAT_VERSION, "app", platform.appVersion(),
                "exported", engine.now());
        JSONArray all = engine.templates().optJSONArray("items");
        // all=true packs every saved template and switches the format name to the pack format.
        if (b.optBoolean("all")) {
            // every saved theme together in one file
            JSONArray packed = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject src = all.optJSONObject(i);
                packed.put(themeItem(src.optString("name"), src.optInt("themeId", 1),
                        src.optJSONObject("theme"), src.optJSONObject("display")));
            }
            // An empty template list is refused rather than written as an empty pack.
            if (packed.length() == 0)
                throw new IllegalArgumentException("لا توجد قوالب محفوظة لتصديرها");
            J.put(out, "format", THEMES_FORMAT);
            J.put(out, "items", packed);
            return J.obj("ok", true, "file", out,
                    "fileName", "norlevex-themes-" + packed.length() + ".json");
        }
        JSONObject item;
        String templateId = b.optString("templateId", "");
        // When several templates share the id, the last match is the one exported, as the loop
        // does not stop early.
        if (templateId.length() > 0) {
            item = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.optJSONObject(i);
                if (templateId.equals(t.optString("id")))
                    item = themeItem(t.optString("name"), t.optInt("themeId", 1),
                            t.optJSONObject("theme"), t.optJSONObject("display"));
            }
            if (item == null) throw new IllegalArgumentException("القالب غير موجود");
        } else {
            // export the current design without saving it as a template
            JSONObject s = b.optJSONObject("settings") != null
                    ? Engine.migrate(b.optJSONObject("settings")) : engine.savedSettings();
            // Here themeId falls back to the active theme, then 5, and clockType below defaults to
            // theme.
            int id = b.optInt("themeId", J.i(s, "display.theme", 5));
            String name = b.optString("name", "").trim();
            // An empty name becomes a label built from the theme number and its built-in name.
            item = themeItem(name.length() > 0 ? name : "ثيم " + id + " — " + Themes.get(id).name,
                    id, J.objAt(s, "themes." + id),
                    J.obj("clockType", J.str(s, "display.clockType", "theme"),
                            "clockPlacement", J.str(s, "display.clockPlacement", "header"),
                            "mode", J.str(s, "display.mode", "auto")));
        }
        // Copying the item's keys puts name, baseTheme, theme, display and media at the top level
        // of a single-theme file.
        for (String k : J.keys(item)) J.put(out, k, item.opt(k));
        // The file name carries the base theme number and the export time in seconds.
        return J.obj("ok", true, "file", out,
                "fileName", "norlevex-theme-" + item.optInt("baseTheme") + "-"
                        + (engine.now() / 1000) + ".json");
    }

    /** Import theme packages (.json): single = norlevex-theme, or a pack of them =
     *  norlevex-themes. */
    private Response themeImport(JSONObject b) throws Exception {
        // Three shapes are accepted: a single theme file, a pack whose items each look like one,
        // or a bare object with themeId and theme, rewrapped with baseTheme taken from themeId.
        JSONObject f = b.optJSONObject("file");
        if (f == null) throw new IllegalArgumentException("الملف ليس ملف ثيم من محراب");
        String format = f.optString("format", "");
        List<JSONObject> raws = new ArrayList<>();
        if (THEME_FORMAT.equals(format)) raws.add(f);
        else if (THEMES_FORMAT.equals(format)) {
            JSONArray ia = f.optJSONArray("items");
            // Entries of a pack that are not objects are skipped.
            for (int i = 0; ia != null && i < ia.length(); i++)
                if (ia.optJSONObject(i) != null) raws.add(ia.optJSONObject(i));
        } else if (f.has("themeId") && f.optJSONObject("theme") != null) {
            // a bare theme object without the file envelope — accepted as-is
            raws.add(J.obj("name", f.optString("name"), "baseTheme", f.optInt("themeId"),
                    "theme", f.optJSONObject("theme"), "display", f.optJSONObject("display")));
        } else throw new IllegalArgumentException("الملف ليس ملف ثيم من محراب");
        // The version is read from the outer object only; a missing value counts as 1.
        if (f.optInt("formatVersion", 1) > THEME_FORMAT_VERSION)
            throw new IllegalArgumentException("ملف الثيم من إصدار أحدث من التطبيق — حدّث التطبيق أولًا");
        // A pack with no usable items is refused here, before anything is written.
        if (raws.isEmpty()) throw new IllegalArgumentException("لا يحتوي الملف على أي ثيم");

        JSONObject tpl = engine.templates();
        JSONArray items = tpl.optJSONArray("items");
        // Names already in use are gathered so an import never adds a second template with the
        // same name.
        java.util.Set<String> used = new HashSet<>();
        for (int i = 0; i < items.length(); i++) used.add(items.optJSONObject(i).optString("name"));
        JSONArray created = new JSONArray();
        int filesWritten = 0;
        for (JSONObject raw : raws) {
            // a file referencing a base theme this version doesn't know can't be rendered
            int baseTheme = raw.optInt("baseTheme", 0);
            // baseTheme must be within 1..Themes.count(); an invalid one stops the import before
            // saveTemplates runs, so no template from the file is added.
            if (baseTheme < 1 || baseTheme > Themes.count())
                throw new IllegalArgumentException("الثيم الأساسي رقم " + baseTheme
                        + " غير موجود في هذا الإصدار من التطبيق");
            JSONObject theme = raw.optJSONObject("theme");
            if (theme == null) throw new IllegalArgumentException("ملف الثيم ناقص (لا توجد بيانات التصميم)");
            // embedded pictures come back as files and the design keeps pointing at them
            JSONObject embedded = raw.optJSONObject("media");
            if (embedded != null) for (String fname : J.keys(embedded)) {
                // Only image ids of the same shape collectMedia exports are written; others are
                // skipped.
                if (!fname.matches("[a-z]+_[0-9a-f-]+\\.(png|jpg|webp)")) continue;
                byte[] data = B64.dec(embedded.optString(fname));
                // Empty images and images over MAX_IMAGE are skipped.
                if (data.length == 0 || data.length > MAX_IMAGE) continue;
                // A file already present under that name is kept and the embedded copy dropped, so
                // filesWritten counts only new files.
                if (!new File(engine.store.mediaDir(), fname).exists()) {
                    engine.store.writeBytes("media/" + fname, data);
                    filesWritten++;
                    platform.onMediaChanged(fname);
                }
            }
            // Only clockType, clockPlacement and mode are carried over from the file's display
            // section.
            JSONObject presets = new JSONObject();
            JSONObject srcd = raw.optJSONObject("display");
            if (srcd != null) for (String k : J.keys(srcd))
                if (DISPLAY_KEYS.contains(k)) J.put(presets, k, srcd.opt(k));

            // Names are trimmed, defaulted from the base theme number and cut to 80 characters
            // before the uniqueness check.
            String base = raw.optString("name", "").trim();
            if (base.length() == 0) base = "ثيم مستورد " + baseTheme;
            if (base.length() > 80) base = base.substring(0, 80);
            String name = base; int n = 2;
            while (used.contains(name)) name = base + " (" + (n++) + ")";
            used.add(name);

            JSONObject item = J.obj(
                    "id", "tpl_" + UUID.randomUUID().toString().substring(0, 8),
                    "name", name, "themeId", baseTheme, "created", engine.now(),
                    "theme", J.copy(theme), "display", presets, "imported", true);
            // Each new item goes into the stored list and into the reply.
            items.put(item);
            created.put(item);
        }
        // All templates from the file are saved together in one call.
        engine.saveTemplates(tpl);
        JSONObject res = J.obj("ok", true, "items", created, "media", filesWritten);
        if (b.optBoolean("apply")) { // bring in and apply the first theme right away
            JSONObject s = b.optJSONObject("settings") != null
                    ? Engine.migrate(b.optJSONObject("settings")) : engine.savedSettings();
            // created is non-empty here, since raws was non-empty and each raw either added an
            // item or threw.
            JSONObject first = created.optJSONObject(0);
            int themeId = first.optInt("themeId");
            J.set(s, "themes." + themeId, J.copy(first.optJSONObject("theme")));
            J.set(s, "display.theme", themeId);
            JSONObject dpy = first.optJSONObject("display");
            // presets is always an object, so this loop needs no null check.
            for (String k : J.keys(dpy)) J.set(s, "display." + k, dpy.opt(k));
            // As in templateApply, the applied settings are returned, not saved.
            J.put(res, "settings", s);
        }
        return Response.json(res);
    }

    /**
     * Keeps each item whose id differs; an unknown id changes nothing but still saves and answers
     * ok.
     */
    private Response templateDelete(String id) {
        JSONObject tpl = engine.templates();
        JSONArray items = tpl.optJSONArray("items");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if (!items.optJSONObject(i).optString("id").equals(id)) kept.put(items.optJSONObject(i));
        J.put(tpl, "items", kept);
        engine.saveTemplates(tpl);
        return ok();
    }

    // -------------------------------------------------------------------------
    //  export / import / backups
    // -------------------------------------------------------------------------

    private JSONObject backupJson(boolean withMedia) {
        // media up to 12 MB each is inlined into one JSON document, so stop gathering
        // once the whole bundle passes a ceiling
        long BUNDLE_CAP = 60L * 1024 * 1024;
        // Stays empty when media is not wanted, so the bundle always has a media key.
        JSONObject media = new JSONObject();
        if (withMedia) {
            long total = 0;
            File[] files = engine.store.mediaDir().listFiles();
            if (files != null) for (File f : files) {
                if (f.getName().startsWith("video_")) continue;           // never in backups
                if (f.getName().endsWith(".part")) continue;              // interrupted upload
                if (f.length() > 12L * 1024 * 1024) continue;             // too large to inline
                // The cap is checked before each file is read, so the bundle can pass it by up to
                // one file, e.g. 59 MB plus an 11 MB file gives 70 MB.
                if (total > BUNDLE_CAP) break;                            // bundle is big enough
                // A file that fails to read is left out and not counted toward the total.
                try { J.put(media, f.getName(), B64.enc(Store.readAll(f))); total += f.length(); }
                catch (Exception ignored) {}
            }
        }
        // Settings come from the saved copy, and only the user part of the content library is
        // included.
        return J.obj("format", "norlevex-backup", "schema", 6,
                "appVersion", platform.appVersion(), "createdAt", engine.now(),
                "settings", engine.savedSettings(), "content", engine.lib.userState(),
                "ads", engine.ads.state(), "templates", engine.templates(), "media", media);
    }

    private Response export(boolean withMedia) {
        // The file name uses today's local date in the zone of the current settings.
        long day = TimeUtil.localEpochDay(engine.now(), DayPlan.zone(engine.settings()));
        String name = "norlevex-backup-" + TimeUtil.isoDate(day) + ".json";
        return Response.bytes(Store.bytes(backupJson(withMedia).toString()), "application/json; charset=utf-8")
                .header("Content-Disposition", "attachment; filename=\"" + name + "\"");
    }

    /**
     * Requires the backup format name and a schema of 1 to 6; a missing schema reads as 0 and is
     * refused.
     */
    private static void checkBackup(JSONObject data) {
        if (data == null || !"norlevex-backup".equals(data.optString("format")))
            throw new IllegalArgumentException("هذا ليس ملف نسخة احتياطية من محراب");
        int schema = data.optInt("schema", 0);
        if (schema < 1) throw new IllegalArgumentException("نسخة الملف غير معروفة");
        if (schema > 6)
            throw new IllegalArgumentException("الملف من إصدار أحدث من التطبيق (" + schema
                    + ") — حدّث التطبيق أولًا");
    }

    /** What an import would change, computed but not applied. */
    private Response importPreview(JSONObject b) {
        // The same checks as importApply run first, so a preview never passes a file the apply
        // would refuse on format or schema.
        JSONObject data = b.optJSONObject("data");
        checkBackup(data);
        JSONObject cur = engine.savedSettings();
        JSONObject inc = data.optJSONObject("settings");
        JSONArray diffs = new JSONArray();
        // Six setting paths compared as strings, each with the label the panel shows.
        String[][] keys = {
                {"mosque.name", "اسم المسجد"},
                {"location.name", "الموقع"},
                {"calc.method", "طريقة الحساب"},
                {"display.theme", "الثيم"},
                {"display.mode", "الوضع"},
                {"time.hijriOffset", "فرق التاريخ الهجري"},
        };
        for (String[] k : keys) {
            // A missing value on either side reads as empty, so a file without settings shows each
            // set current value as changed.
            String before = J.str(cur, k[0], ""), after = inc == null ? "" : J.str(inc, k[0], "");
            diffs.put(J.obj("label", k[1], "current", before, "incoming", after,
                    "changed", !before.equals(after)));
        }
        JSONObject content = data.optJSONObject("content");
        // Also reports counts of added content items, edited content entries, ads, templates and
        // embedded media files.
        return ok("schema", data.optInt("schema"), "appVersion", data.optString("appVersion"),
                "createdAt", data.optLong("createdAt"),
                "hasSettings", inc != null, "diffs", diffs,
                "contentAdded", content == null || content.optJSONArray("added") == null
                        ? 0 : content.optJSONArray("added").length(),
                "contentEdited", content == null || content.optJSONObject("edited") == null
                        ? 0 : content.optJSONObject("edited").length(),
                "ads", data.optJSONObject("ads") == null ? 0 : data.optJSONObject("ads").optJSONArray("items").length(),
                "templates", data.optJSONObject("templates") == null ? 0 : data.optJSONObject("templates").optJSONArray("items").length(),
                "media", data.optJSONObject("media") == null ? 0 : data.optJSONObject("media").length());
    }

    private Response importApply(JSONObject b) throws Exception {
        JSONObject data = b.optJSONObject("data");
        checkBackup(data);
        JSONObject parts = b.optJSONObject("parts");
        // Without parts every section is applied; location goes with settings unless
        // parts.location is false.
        if (parts == null) parts = J.obj("settings", true, "content", true, "ads", true,
                "templates", true, "media", true);
        backupCreate(); // a backup of the current state before overwriting anything
        // The backup taken above holds no media, so files overwritten here are not part of it.
        if (parts.optBoolean("media") && data.optJSONObject("media") != null) {
            JSONObject media = data.optJSONObject("media");
            for (String id : J.keys(media)) {
                // Ids not of the media shape are skipped; matching ones overwrite any file of that
                // name.
                if (!id.matches("[a-z]+_[0-9a-f-]+\\.[a-z0-9]+")) continue;
                try (FileOutputStream fo = new FileOutputStream(
                        new File(engine.store.mediaDir(), id))) {
                    fo.write(B64.dec(media.optString(id)));
                }
                platform.onMediaChanged(id);
            }
        }
        if (parts.optBoolean("settings") && data.optJSONObject("settings") != null) {
            JSONObject settings = data.optJSONObject("settings");
            // parts.location defaults to true; false puts the current saved location into the
            // incoming settings before saving.
            if (!parts.optBoolean("location", true))
                J.put(settings, "location", engine.savedSettings().optJSONObject("location"));
            engine.save(settings);
        }
        if (parts.optBoolean("content") && data.optJSONObject("content") != null) {
            // The file's content section is loaded into the library and then persisted.
            engine.lib.loadUser(data.optJSONObject("content"));
            engine.saveContent();
        }
        if (parts.optBoolean("ads") && data.optJSONObject("ads") != null) {
            engine.ads.load(data.optJSONObject("ads"));
            engine.saveAds();
        }
        // Templates are saved as they appear in the file.
        if (parts.optBoolean("templates") && data.optJSONObject("templates") != null)
            engine.saveTemplates(data.optJSONObject("templates"));
        // One bump after all sections have been written.
        engine.bump();
        return ok();
    }

    private Response backupCreate() {
        // The name embeds the engine time in milliseconds, backup-<ms>.json.
        String name = "backup-" + engine.now() + ".json";
        File f = new File(engine.store.backupDir(), name);
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(Store.bytes(backupJson(false).toString()));
        } catch (Exception e) {
            // Any write failure is rethrown with the underlying message.
            throw new IllegalStateException("تعذر إنشاء النسخة: " + e.getMessage());
        }
        // keep only the newest 15
        File[] all = engine.store.backupDir().listFiles();
        // Sorting File objects orders them by path, which with same-length millisecond names is
        // creation order, so the first length - 15 entries are the oldest; e.g. 17 files delete 2.
        if (all != null && all.length > 15) {
            Arrays.sort(all);
            for (int i = 0; i < all.length - 15; i++) all[i].delete();
        }
        return ok("name", name);
    }

    /**
     * Sorted by name, then listed from the last entry back so the newest comes first.
     */
    private Response backupList() {
        JSONArray items = new JSONArray();
        File[] all = engine.store.backupDir().listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (int i = all.length - 1; i >= 0; i--)
                items.put(J.obj("name", all[i].getName(), "bytes", all[i].length(),
                        "time", all[i].lastModified()));
        }
        return ok("items", items);
    }

    private Response backupRestore(String name) throws Exception {
        // Names outside the backup-<digits>.json shape are refused before the folder is touched.
        if (!name.matches("backup-[0-9]+\\.json")) throw new IllegalArgumentException("اسم غير صالح");
        File f = new File(engine.store.backupDir(), name);
        if (!f.exists()) throw new IllegalArgumentException("النسخة غير موجودة");
        JSONObject data = J.parse(Store.str(Store.readAll(f)));
        // Goes through importApply with default parts, so the current state is backed up first and
        // every section, location included, is applied.
        return importApply(J.obj("data", data));
    }

    // -------------------------------------------------------------------------
    //  content library
    // -------------------------------------------------------------------------

    private Response content() {
        // The library items are copied into a plain array and sent with the category names and
        // statistics.
        JSONArray only = new JSONArray();
        for (JSONObject c : engine.lib.all()) only.put(c);
        JSONObject cats = new JSONObject();
        for (Map.Entry<String, String> e : ContentLibrary.CATEGORIES.entrySet()) J.put(cats, e.getKey(), e.getValue());
        return Response.json(J.obj("ok", true, "items", only, "categories", cats,
                "stats", engine.lib.stats()));
    }

    // -------------------------------------------------------------------------
    //  media uploads
    // -------------------------------------------------------------------------

    /** Detects an image or audio format from its own bytes — never trusts the name. */
    private static String fileExtension(String name, byte[] b) {
        // Signatures are tested in order PNG, JPEG, WEBP, WAV, MP3, OGG, then an ftyp box reported
        // as m4a; the first match wins, null when none does, and the name argument is not
        // consulted.
        if (b.length > 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpg";
        // RIFF files share their first four bytes; bytes 8 to 11 tell WEBP from WAVE.
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        // WAV = RIFF with a WAVE fourcc
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'A' && b[10] == 'V') return "wav";
        // An ID3 tag or an MP3 frame sync: 0xFF then a byte with its top three bits set, e.g. 0xFF
        // 0xFB; a JPEG's 0xFF 0xD8 fails this mask and is caught earlier anyway.
        if (b.length > 3 && ((b[0] == 'I' && b[1] == 'D' && b[2] == '3')
                || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0))) return "mp3";
        if (b.length > 4 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S') return "ogg";
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "m4a";
        return null;
    }

    /**
     * 8 MiB limit for uploaded images and for images unpacked from theme files.
     */
    private static final int MAX_IMAGE = 8 * 1024 * 1024;

    /** Video arrives straight to disk and never touches the heap. */
    private Response uploadStream(Http.Request req) throws Exception {
        // Only kind=video is accepted on this streaming path.
        if (!"video".equals(req.param("kind", "")))
            throw new IllegalArgumentException("نوع غير مدعوم");
        // sniff the format from the file bytes themselves (name and mime can lie)
        byte[] head = new byte[16];
        int got = 0, n;
        while (got < head.length && (n = req.stream.read(head, got, head.length - got)) >= 0) got += n;
        String ext = null;
        // An ftyp box at offset 4 means the MP4 family, a 3g brand at offset 8 picks 3gp; the EBML
        // magic 1A 45 DF A3 means Matroska, split into mkv or webm only by the client's file name.
        if (got >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p')
            ext = got >= 11 && head[8] == '3' && head[9] == 'g' ? "3gp" : "mp4";
        else if (got >= 4 && (head[0] & 0xFF) == 0x1A && (head[1] & 0xFF) == 0x45
                && (head[2] & 0xFF) == 0xDF && (head[3] & 0xFF) == 0xA3)
            ext = req.param("name", "").toLowerCase().endsWith(".mkv") ? "mkv" : "webm";
        if (ext == null) throw new IllegalArgumentException(
                "الملف ليس فيديو مدعومًا (MP4 بترميز H.264 هو الأنسب)");

        File media = engine.store.mediaDir();
        // Needs the declared length plus 80 MiB free in the media folder.
        if (media.getUsableSpace() < req.length + 80L * 1024 * 1024)
            throw new IllegalArgumentException("لا توجد مساحة كافية على الجهاز لهذا الفيديو");

        String id = req.param("id", "");
        // A client id matching VIDEO_ID is kept, so an upload can replace that video; otherwise a
        // new id is made with the sniffed extension.
        if (!id.matches(VIDEO_ID)) id = "video_" + UUID.randomUUID().toString().substring(0, 10) + "." + ext;
        // Data goes to a .part file first, so an unfinished upload never sits under the final
        // name; backupJson skips .part files.
        File part = new File(media, id + ".part");
        File dest = new File(media, id);
        // The sniffed head bytes count toward the total and are written first.
        long written = got;
        try (FileOutputStream fo = new FileOutputStream(part)) {
            fo.write(head, 0, got);
            byte[] buf = new byte[64 * 1024];
            while (written < req.length) {
                // Each read is capped at what is still owed, so nothing past req.length is
                // consumed.
                int rd = req.stream.read(buf, 0, (int) Math.min(buf.length, req.length - written));
                if (rd < 0) break;
                fo.write(buf, 0, rd); written += rd;
            }
        }
        // A stream that ends before the declared length discards the partial file.
        if (written < req.length) { part.delete(); throw new IllegalArgumentException("انقطع الرفع قبل اكتماله"); }
        // Any existing file with this id is removed so the rename can take its place.
        dest.delete();
        if (!part.renameTo(dest)) { part.delete(); throw new IllegalStateException("تعذر حفظ الفيديو"); }
        platform.onMediaChanged(id);
        engine.bump();
        // duration for the scheduler
        JSONObject info = platform.control("mediaInfo",
                J.obj("path", dest.getAbsolutePath()));
        // durationMs is 0 when the platform gives no info.
        return ok("id", id, "bytes", written, "durationMs", info == null ? 0 : info.optLong("durationMs", 0));
    }

    /** The staged update APK. */
    private File updateFile() {
        // A fixed path under the store's update folder, so each staged update replaces the
        // previous one.
        return new File(new File(engine.store.dir(), "update"), "norlevex-update.apk");
    }

    /** Streams an APK to disk, verifies it is a package, and reports what the platform
     *  says about it. */
    private Response updateUpload(Http.Request req) throws Exception {
        File out = updateFile();
        out.getParentFile().mkdirs();
        // Written to upload.part and renamed over the staged APK only once complete and checked.
        File part = new File(out.getParentFile(), "upload.part");
        long written = 0;
        byte[] magic = new byte[4];
        try (FileOutputStream fo = new FileOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            int rd;
            while (written < req.length && (rd = req.stream.read(buf, 0,
                    (int) Math.min(buf.length, req.length - written))) >= 0) {
                // The magic bytes come from the first read only, and only if it returned at least
                // 4 bytes; a shorter first read leaves zeros and the file is refused.
                if (written == 0 && rd >= 4) System.arraycopy(buf, 0, magic, 0, 4);
                fo.write(buf, 0, rd);
                written += rd;
            }
        }
        if (written < req.length) { part.delete(); throw new IllegalArgumentException("انقطع الرفع قبل اكتماله"); }
        if (magic[0] != 'P' || magic[1] != 'K') {   // an APK is a ZIP
            part.delete();
            throw new IllegalArgumentException("الملف ليس حزمة APK");
        }
        // The previous staged APK is removed before the rename.
        out.delete();
        if (!part.renameTo(out)) throw new IllegalStateException("تعذر حفظ التحديث");
        JSONObject info = platform.control("apkInfo",
                J.obj("path", out.getAbsolutePath()));
        // If the platform's apkInfo reply has an error, the staged file is removed and that error
        // is returned; a null reply is accepted.
        if (info != null && info.has("error")) { out.delete(); throw new IllegalArgumentException(info.optString("error")); }
        return ok("bytes", written, "info", info, "current", platform.appVersion());
    }

    /**
     * Unlike uploadStream, the whole body is already in memory here.
     */
    private Response upload(Http.Request req) throws Exception {
        String kind = req.param("kind", "image");
        byte[] bytes = req.body;
        if (bytes.length == 0) throw new IllegalArgumentException("لا يوجد ملف");
        // detect the format from the file itself (the name and mime can lie)
        String ext = fileExtension(req.param("name", ""), bytes);
        if (ext == null) throw new IllegalArgumentException("نوع الملف غير مدعوم");
        boolean isAudio = "mp3".equals(ext) || "ogg".equals(ext) || "m4a".equals(ext) || "wav".equals(ext);
        // kind=audio must carry audio and any other kind must carry an image, e.g. an mp3 sent as
        // kind=image is refused.
        if ("audio".equals(kind) != isAudio)
            throw new IllegalArgumentException(isAudio ? "هذا ملف صوتي وليس صورة"
                    : "هذا ليس ملفًا صوتيًا مدعومًا");
        // Only images have a size limit on this path.
        if (!isAudio && bytes.length > MAX_IMAGE)
            throw new IllegalArgumentException("الصورة أكبر من 8 ميجابايت");
        // Characters other than lowercase letters are stripped from kind for the id prefix, e.g.
        // kind=bg-1 gives bg_ followed by ten UUID characters.
        String id = kind.replaceAll("[^a-z]", "") + "_" + UUID.randomUUID().toString().substring(0, 10) + "." + ext;
        try (FileOutputStream fo = new FileOutputStream(new File(engine.store.mediaDir(), id))) {
            fo.write(bytes);
        }
        platform.onMediaChanged(id);
        engine.bump();
        return ok("id", id, "bytes", bytes.length);
    }

    // -------------------------------------------------------------------------
    //  control
    // -------------------------------------------------------------------------

    private Response control(JSONObject body) {
        // Four actions set the engine's overlay timestamps directly and bump it; every other
        // action is handed to the platform with the whole body.
        String action = body.optString("action");
        long now = engine.now();
        switch (action) {
            case "endPrayer":
                // Ending the prayer screen also cancels a pending azkar display.
                engine.ov.endPrayerAt = now; engine.ov.showAzkarAt = 0; engine.bump();
                return ok("msg", "تم إنهاء شاشة الصلاة");
            case "showAzkar":
                // Showing azkar ends the prayer screen at the same moment and lifts any hide.
                engine.ov.showAzkarAt = now; engine.ov.endPrayerAt = now;
                engine.ov.hideAzkarUntil = 0; engine.bump();
                return ok("msg", "تُعرض أذكار ما بعد الصلاة الآن");
            case "hideAzkar":
                // Hides the azkar for 60 minutes from now.
                engine.ov.hideAzkarUntil = now + 60 * TimeUtil.MIN; engine.bump();
                return ok("msg", "أُخفيت الأذكار");
            case "clearOverrides":
                // All three timestamps are set back to 0, which this code uses as unset.
                engine.ov.endPrayerAt = 0; engine.ov.showAzkarAt = 0;
                engine.ov.hideAzkarUntil = 0; engine.bump();
                return ok();
            default: {
                JSONObject r = platform.control(action, body);
                // Hotspot commands sent through the platform also invalidate the engine's hotspot
                // state.
                if (action.startsWith("hotspot")) engine.invalidateHotspot();
                return Response.json(r);
            }
        }
    }

    private Response hotspot(JSONObject body) {
        JSONObject r;
        if ("stop".equals(body.optString("action"))) r = platform.hotspot().stop();
        else {
            // ssid and pass fall back to the saved network settings, then to the defaults.
            String ssid = body.optString("ssid", J.str(engine.savedSettings(), "network.ssid", Defaults.HOTSPOT_DEFAULT_SSID));
            String pass = body.optString("pass", J.str(engine.savedSettings(), "network.pass", Defaults.HOTSPOT_DEFAULT_PASS));
            // A password under 8 characters is refused before the platform is asked.
            if (pass.length() < 8) throw new IllegalArgumentException("كلمة مرور الشبكة يجب ألا تقل عن 8 خانات");
            r = platform.hotspot().start(ssid, pass);
        }
        // Invalidated after both start and stop, so the next status read is fresh.
        engine.invalidateHotspot();
        return ok("status", r);
    }

    // -------------------------------------------------------------------------
    //  ViPlex export
    // -------------------------------------------------------------------------

    private Response viplex(Http.Request req) throws Exception {
        // Width defaults to 512 and is clamped to 64..4096.
        int w = Math.max(64, Math.min(4096, req.intParam("w", 512)));
        // Height is clamped the same way; the pixel cap then still allows e.g. 2048×2048 =
        // 4,194,304 but refuses 4096×2048 = 8,388,608.
        int h = Math.max(64, Math.min(4096, req.intParam("h", 256)));
        // cap the pixel count of each render
        if ((long) w * h > 4200000L)
            throw new IllegalArgumentException("الدقة كبيرة جدًا (الحد الأقصى نحو 4 ملايين بكسل)");
        // Between 1 and 31 days, 7 by default.
        int days = Math.max(1, Math.min(31, req.intParam("days", 7)));
        // Portrait is inferred from the shape, taller than wide.
        boolean tall = h > w;
        // Any fmt other than png gives jpg.
        String fmt = "png".equals(req.param("fmt", "jpg")) ? "png" : "jpg";

        // Works on a copy, and each render below gets a further copy, so the static flag set while
        // rendering never reaches the engine's settings.
        JSONObject s = J.copy(engine.settings());
        long start = TimeUtil.localEpochDay(engine.now(), DayPlan.zone(s));
        // The whole archive is built in memory before the response is sent.
        java.io.ByteArrayOutputStream zipBuf = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipBuf);
        StringBuilder names = new StringBuilder();
        // A text file is assembled alongside the images and added last.
        names.append("صور مواقيت الصلاة من تطبيق محراب — للاستيراد في ViPlex Express\r\n");
        names.append("الدقة: ").append(w).append("x").append(h).append(" — الصيغة: ")
                .append(fmt.toUpperCase()).append("\r\n\r\n");
        names.append("مهم: هذه صور ثابتة ليوم كامل لكل ملف. لا تتضمن ساعة حية ولا عدادًا تنازليًا.\r\n");
        names.append("- أضف كل صورة كوسيط صورة (Picture) في حل (Solution) داخل ViPlex Express.\r\n");
        names.append("- استخدم أداة الساعة الرقمية الأصلية في ViPlex إن أردت ساعة حية.\r\n");
        names.append("- اجدول كل صورة لتاريخها، أو أعد التصدير والنشر عند تغير المواقيت أو الإعدادات.\r\n");
        names.append("- لم يُختبر هذا المسار فعليًا على TB10 Plus؛ صيغ JPG/PNG مذكورة في مواصفات NovaStar لمشغلات Taurus.\r\n\r\n");
        for (int i = 0; i < days; i++) {
            long day = start + i;
            DayPlan plan = DayPlan.build(day, s);
            // Each image is rendered for a moment computed by localToUtc on that day in the plan's
            // zone.
            long renderAt = TimeUtil.localToUtc(day, 1, plan.tz);
            // Static render with no ad at quality 92, in the chosen format and size.
            byte[] img = renderImage(J.copy(s), renderAt, w, h, tall, null, 92, true, fmt);
            String fname = "norlevex_" + TimeUtil.isoDate(day) + "." + fmt;
            zip.putNextEntry(new java.util.zip.ZipEntry(fname));
            zip.write(img);
            zip.closeEntry();
            // One line per image pairs the file name with its weekday and date.
            names.append(fname).append("  ←  ").append(Ar.WEEKDAYS[plan.weekday]).append(" ")
                    .append(TimeUtil.isoDate(day)).append("\r\n");
        }
        zip.putNextEntry(new java.util.zip.ZipEntry("README-AR.txt"));
        zip.write(Store.bytes(names.toString()));
        zip.closeEntry();
        // Closing the ZIP finishes it before the buffer is read.
        zip.close();
        return Response.bytes(zipBuf.toByteArray(), "application/zip")
                .header("Content-Disposition",
                        "attachment; filename=\"norlevex-viplex-" + w + "x" + h + ".zip\"");
    }

    // -------------------------------------------------------------------------
    //  rendering
    // -------------------------------------------------------------------------

    private byte[] renderImage(JSONObject s, long at, int w, int h,
                              boolean portrait, String previewAd, int quality,
                              boolean staticMode, String format) {
        // The lock is static, so renders from every Api instance run one at a time.
        synchronized (RENDER_LOCK) {
            return renderImageLocked(s, at, w, h, portrait, previewAd, quality,
                    staticMode, format);
        }
    }

    private byte[] renderImageLocked(JSONObject s, long at, int w, int h,
                              boolean portrait, String previewAd, int quality,
                              boolean staticMode, String format) {
        // Each render gets its own surface, disposed in finally.
        Platform.Surface surf = platform.newSurface(w, h);
        try {
            Renderer r = new Renderer(surf.gfx());
            ContentScheduler sch = new ContentScheduler(); // fresh: stateless preview
            // a static render is marked in the settings as well as on the frame
            if (staticMode) J.set(s, "display._static", true);
            // engine.frame builds the frame for the given time from these settings and the fresh
            // scheduler.
            Renderer.Frame f = engine.frame(at, sch, s, false);
            f.staticMode = staticMode;
            f.forcePortrait = portrait;
            // Exactly one orientation flag is set, from the portrait argument.
            f.forceLandscape = !portrait;
            // A non-empty ad id puts that ad on screen as a 15-second slide starting at the render
            // time; an unknown id leaves the frame as built.
            if (previewAd != null && previewAd.length() > 0) {
                JSONObject ad = engine.ads.get(previewAd);
                if (ad != null) {
                    ContentScheduler.Slide slide = new ContentScheduler.Slide();
                    slide.kind = "ad";
                    slide.item = ad;
                    slide.label = Ads.kindName(ad.optString("kind"));
                    slide.start = at;
                    slide.seconds = 15;
                    f.slide = slide;
                    // A prayer phase would cover the slide. Resetting it to the normal phase lets
                    // the chosen ad be seen, and also clears the phone reminder shown with that
                    // phase.
                    if (f.ph.phase != Phase.NORMAL) {
                        f.ph.phase = Phase.NORMAL;
                        f.ph.phoneReminder = false;
                    }
                }
            }
            r.render(w, h, f, true);
            // Encoding happens while the surface is still alive; disposal follows in finally.
            return surf.encode(format, quality);
        } finally { surf.dispose(); }
    }

    private Response render(Http.Request req, JSONObject bodySettings) {
        // Body settings are migrated; otherwise a copy of the engine's is used, so the query
        // overrides below leave the engine untouched.
        JSONObject s = bodySettings != null ? Engine.migrate(bodySettings)
                : J.copy(engine.settings());
        // theme and mode query values override the settings for this render only.
        if (req.param("theme", "").length() > 0) J.set(s, "display.theme", req.intParam("theme", 1));
        if (req.param("mode", "").length() > 0) J.set(s, "display.mode", req.param("mode", "auto"));

        boolean portrait = "portrait".equals(req.param("o", "landscape"));
        // Each side is clamped to 160..1920; defaults are 960×540 landscape and 540×960 portrait.
        int w = Math.max(160, Math.min(1920, req.intParam("w", portrait ? 540 : 960)));
        int h = Math.max(160, Math.min(1920, req.intParam("h", portrait ? 960 : 540)));
        // scenario moves the render time to a point in the prayer cycle through scenarioTime.
        long at = scenarioTime(req.param("scenario", "live"), s, engine.now());
        // JPEG at quality 82, not static, with the ad id when given.
        byte[] jpeg = renderImage(s, at, w, h, portrait, req.param("ad", ""), 82, false, "jpg");
        return Response.bytes(jpeg, "image/jpeg");
    }

    private Response layout(JSONObject body) {
        JSONObject s = body.optJSONObject("settings") != null
                ? Engine.migrate(body.optJSONObject("settings")) : engine.settings();
        boolean portrait = "portrait".equals(body.optString("o", "landscape"));
        // Full HD in the chosen orientation, so the scratch surface is e.g. 240×135 for landscape.
        int w = portrait ? 1080 : 1920, h = portrait ? 1920 : 1080;

        // the layout is resolved at full size, drawn on a 1/8 scale scratch surface
        Platform.Surface surf = platform.newSurface(Math.max(1, w / 8), Math.max(1, h / 8));
        try {
            Renderer r = new Renderer(surf.gfx());
            Renderer.Frame f = engine.frame(engine.now(), new ContentScheduler(), s, false);
            f.forcePortrait = portrait;
            f.forceLandscape = !portrait;
            // The object render returns is sent as JSON, with the layout mode read from a Look for
            // the same theme and orientation, auto by default.
            return ok("layout", r.render(w, h, f, false).toJson(), "mode",
                    new Look(s, J.i(s, "display.theme", 1), false, portrait).lay.optString("mode", "auto"));
        } finally { surf.dispose(); }
    }

    /**
     * Edits the active theme's layout for one orientation inside the posted settings and returns
     * them unsaved.
     */
    private Response layoutOp(JSONObject body) {
        JSONObject s = Engine.migrate(body.optJSONObject("settings"));
        boolean portrait = "portrait".equals(body.optString("o", "landscape"));
        int theme = J.i(s, "display.theme", 1);
        // lay is the layout object under themes.<theme>.layouts for the orientation, edited in
        // place inside s.
        JSONObject lay = J.ensure(s, "themes." + theme + ".layouts." + (portrait ? "portrait" : "landscape"));
        String op = body.optString("op"), id = body.optString("id", "");
        int w = portrait ? 1080 : 1920, h = portrait ? 1920 : 1080;

        Look look = new Look(s, theme, false, portrait);
        switch (op) {
            case "freeze": // converts the automatic layout to a frozen manual one
                // freeze computes the automatic boxes at full size and writes them into lay.
                Map<String, LayoutEngine.Box> auto = Renderer.layoutFor(s, look, w, h);
                LayoutEngine.freeze(lay, auto, w, h);
                break;
            case "autofix":
                LayoutEngine.autoFix(lay, 0.012f);
                break;
            case "grow":
                // grow uses a factor of 1.2 when none is given.
                LayoutEngine.grow(lay, id, (float) body.optDouble("factor", 1.2));
                break;
            case "remove":
                // Only optional elements can be removed.
                if (!Themes.optional(id)) throw new IllegalArgumentException("هذا القسم أساسي ولا يمكن حذفه");
                LayoutEngine.removeAndFill(lay, id);
                break;
            case "restore":
                J.set(lay, "el." + id + ".visible", true);
                JSONObject ge = J.objAt(lay, "el." + id);
                // In free mode an element without a position gets a strip at x 0.02, y 0.91, 0.96
                // wide and 0.07 tall, ending at 0.98 on both axes.
                if ("free".equals(lay.optString("mode")) && !ge.has("x")) {
                    // give it a place at the bottom, then resolve any overlap
                    J.put(ge, "x", 0.02); J.put(ge, "y", 0.91);
                    J.put(ge, "w", 0.96); J.put(ge, "h", 0.07);
                    LayoutEngine.autoFix(lay, 0.012f); // normalise the whole sheet once
                }
                break;
            case "swap": {
                JSONArray sw = lay.optJSONArray("swaps");
                if (sw == null) { sw = new JSONArray(); J.put(lay, "swaps", sw); }
                // Swaps are appended as id pairs; earlier swaps are kept.
                sw.put(J.arr(id, body.optString("id2")));
                break;
            }
            case "resetElement": {
                // Drops the element's own settings and its weight, if present.
                JSONObject el = lay.optJSONObject("el");
                if (el != null) el.remove(id);
                JSONObject wt = lay.optJSONObject("weights");
                if (wt != null) wt.remove(id);
                break;
            }
            case "resetLayout":
                // Only the current orientation's layout is removed; the other stays.
                JSONObject themes = J.ensure(s, "themes." + theme + ".layouts");
                themes.remove(portrait ? "portrait" : "landscape");
                break;
            default:
                // Any other op is refused.
                throw new IllegalArgumentException("عملية غير معروفة");
        }
        return ok("settings", s);
    }

    // ---- security helpers ----

    private static String ip(Http.Request req) {
        // requests relayed over loopback are told apart by their relay client id
        boolean loopback = "127.0.0.1".equals(req.ip)
                || "::1".equals(req.ip)
                || req.ip.startsWith("0:0:0:0:0:0:0:1");
        String relayClient = req.header("x-relay-client");
        // Only loopback requests may use x-relay-client, so logins and lockouts from relayed
        // clients are keyed per relay client instead of sharing one loopback address.
        if (loopback && !relayClient.isEmpty()) return "relay:" + relayClient;
        return req.ip;
    }

    /** Holds today's and tomorrow's plans and resolves the next prayer. */
    static final class TimeUtilHolder {
        final long now;
        final DayPlan today;
        final DayPlan tomorrow;
        /**
         * Unset until nextPrayerIndex runs.
         */
        DayPlan nextPlan;

        /**
         * Both days are built from the given settings in the zone they name.
         */
        TimeUtilHolder(JSONObject s, long real) {
            this.now = real;
            long day = TimeUtil
                    .localEpochDay(real, DayPlan.zone(s));
            this.today = DayPlan.build(day, s);
            this.tomorrow = DayPlan.build(day + 1, s);
        }

        /** Index of the next relevant prayer; sets {@link #nextPlan} to the plan that holds it. */
        int nextPrayerIndex() {
            // Index 1 is skipped; a prayer whose adhan equals now already counts as past.
            int[] order = { 0, 2, 3, 4, 5 };
            for (int ix : order) if (today.adhan[ix] > now) { nextPlan = today; return ix; }
            nextPlan = tomorrow;
            return 0; // fajr of tomorrow
        }
    }
}
