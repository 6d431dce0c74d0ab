/* Norlevex control panel: plain ES5 with XMLHttpRequest, for phones and old TV WebViews alike.
   Every URL is relative, so the page also works behind the remote-control link's path prefix. */
(function () {
  'use strict';
  var state = null;

  function $(id) { return document.getElementById(id); }

  function query(name) {
    var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
    return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : null;
  }

  function setPath(o, path, v) {
    var p = path.split('.'), i;
    for (i = 0; i < p.length - 1; i++) { if (typeof o[p[i]] !== 'object' || o[p[i]] === null) o[p[i]] = {}; o = o[p[i]]; }
    o[p[p.length - 1]] = v;
  }

  /* method, url, body (object, raw File/Blob, or undefined), callback(reply, xhr) */
  function call(method, url, body, cb, blob) {
    var x = new XMLHttpRequest();
    x.open(method, url, true);
    if (blob) x.responseType = 'blob';
    if (method !== 'GET') {
      x.setRequestHeader('X-Norlevex', '1');
      x.setRequestHeader('Content-Type', body instanceof Blob ? 'application/octet-stream' : 'application/json');
    }
    x.onload = function () {
      var r;
      if (blob && x.status === 200) r = { ok: true, blob: x.response };
      else {
        try { r = JSON.parse(blob ? '{}' : x.responseText); } catch (e) { r = { ok: false, error: 'HTTP ' + x.status }; }
        if (x.status >= 400 && !r.error) r = { ok: false, error: 'HTTP ' + x.status };
      }
      if (x.status === 401) showLogin();
      if (cb) cb(r, x);
    };
    x.onerror = function () { if (cb) cb({ ok: false, error: 'تعذر الاتصال بالشاشة' }, x); };
    x.send(method === 'GET' ? null : body instanceof Blob ? body : JSON.stringify(body || {}));
  }

  function out(el, r) {
    var sec = el; while (sec && sec.tagName !== 'SECTION') sec = sec.parentNode;
    var pre = sec && sec.querySelector('pre.out');
    if (!pre) return;
    pre.className = r && r.ok === false ? 'out err' : 'out';
    var s = r && r.ok === false ? 'خطأ: ' + r.error : JSON.stringify(r, null, 2);
    pre.textContent = s && s.length > 20000 ? s.substring(0, 20000) + '\n…' : s;
  }

  function fields(box) {
    var body = {}, els = box ? box.querySelectorAll('input[name], select[name], textarea[name]') : [], i, e, v;
    for (i = 0; i < els.length; i++) {
      e = els[i];
      if (e.type === 'checkbox') v = e.checked;
      else if (e.type === 'number') { if (e.value === '') continue; v = Number(e.value); }
      else if (e.className.indexOf('json') >= 0) v = JSON.parse(e.value || '{}');
      else if (e.value === '') continue; // an empty field leaves the server's default
      else v = e.value;
      setPath(body, e.name, v);
    }
    return body;
  }

  function box(el) { while (el && !(el.className && (' ' + el.className + ' ').indexOf(' f ') >= 0)) el = el.parentNode; return el; }

  function toQuery(o) {
    var k, q = [];
    for (k in o) if (o.hasOwnProperty(k)) q.push(encodeURIComponent(k) + '=' + encodeURIComponent(o[k] === true ? 1 : o[k] === false ? 0 : o[k]));
    return q.join('&');
  }

  function go(el) {
    var spec = el.getAttribute('data-go').split(' '), body;
    try { body = fields(box(el)); } catch (e) { out(el, { ok: false, error: 'JSON غير صالح: ' + e.message }); return; }
    if (body.body) body = body.body;
    var url = spec[1];
    if (spec[0] === 'GET') { var q = toQuery(body); if (q) url += '?' + q; }
    call(spec[0], url, body, function (r) { out(el, r); if (r.state) showState(r.state); });
  }

  function download(name, blob) {
    var a = document.createElement('a');
    a.href = URL.createObjectURL(blob);
    a.download = name;
    document.body.appendChild(a);
    a.click();
    document.body.removeChild(a);
  }

  function readFile(input, cb) {
    var f = $(input).files[0];
    if (!f) { alert('اختر ملفًا أولًا'); return; }
    var fr = new FileReader();
    fr.onload = function () { try { cb(JSON.parse(fr.result)); } catch (e) { alert('الملف ليس JSON صالحًا'); } };
    fr.readAsText(f);
  }

  function settingsDoc(el) {
    try { return JSON.parse($('settingsText').value); } catch (e) { out(el, { ok: false, error: 'JSON غير صالح: ' + e.message }); return null; }
  }

  function showLogin() { $('login').hidden = false; $('main').hidden = true; $('logoutBtn').hidden = true; }

  function showState(s) {
    state = s;
    $('settingsText').value = JSON.stringify(s.settings, null, 2);
    $('pwHint').hidden = !s.defaultPassword;
    $('ver').textContent = s.version || '';
    var t = s.today || {}, rows = t.rows || [], h = '<p>' + esc(t.weekday) + ' ' + esc(t.hijri) + ' — ' + esc(t.date) + ' (' + esc(t.tz) + ')</p><table><tr><th>الصلاة</th><th>الأذان</th><th>الإقامة</th></tr>', i;
    for (i = 0; i < rows.length; i++) h += '<tr><td>' + esc(rows[i].name) + '</td><td>' + esc(rows[i].adhan) + '</td><td>' + esc(rows[i].iqama) + '</td></tr>';
    h += '</table>';
    h += line('الساعة', s.clock) + line('نقطة الاتصال', s.hotspot) + line('رابط اللوحة', s.url)
       + line('السحابة', s.cloud) + line('التحكم عن بعد', s.relay && s.relay.link ? s.relay.link : s.relay)
       + line('الإضاءة', s.power) + line('الإعلان العاجل', s.urgent) + line('تحذيرات التباين', s.contrastWarnings)
       + line('الإصدار', s.version);
    $('sum').innerHTML = h;
  }

  function esc(v) { return String(v === undefined || v === null ? '' : v).replace(/[&<>"]/g, function (c) { return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' }[c]; }); }
  function line(k, v) { return '<p><b>' + k + ':</b> ' + (typeof v === 'object' ? '<span dir="ltr">' + esc(JSON.stringify(v)) + '</span>' : esc(v)) + '</p>'; }

  function load() {
    call('GET', 'api/meta', undefined, function (m) {
      if (!m.ok) return;
      call('GET', 'api/countries', undefined, function (r) {
        var sel = $('countries'), i, o;
        if (sel.options.length > 1) return; // filled by an earlier load
        for (i = 0; r.items && i < r.items.length; i++) { o = document.createElement('option'); o.value = r.items[i].cc; o.textContent = r.items[i].name; sel.appendChild(o); }
      });
    });
    call('GET', 'api/state?open=1', undefined, function (s) {
      if (!s.ok) return;
      $('login').hidden = true; $('main').hidden = false; $('logoutBtn').hidden = false;
      showState(s);
      var lat = query('lat'), lon = query('lon');
      if (!lat || !lon) return;
      history.replaceState(null, '', location.pathname); // the phone's location is applied once
      call('GET', 'api/nearest?lat=' + encodeURIComponent(lat) + '&lon=' + encodeURIComponent(lon), undefined, function (r) {
        if (r.ok && r.nearest) chooseCity(r.nearest, Number(lat), Number(lon), $('cityList'), 'phone');
      });
    });
  }

  function chooseCity(c, lat, lon, el, source) {
    var s = JSON.parse(JSON.stringify(state.settings)), l = s.location;
    l.name = c.name || c.nameEn; l.nameEn = c.nameEn; l.nearest = l.name; l.cc = c.cc; l.country = c.country;
    l.region = c.region || ''; l.tz = c.tz; l.lat = lat; l.lon = lon; l.configured = true; l.source = source;
    call('POST', 'api/settings', { settings: s }, function (r) { out(el, r); if (r.state) showState(r.state); });
  }

  var actions = {
    login: function (el) {
      call('POST', 'api/login', { password: $('pw').value }, function (r) {
        out(el, r);
        if (r.ok) { if (r.defaultPassword) $('pwHint').hidden = false; load(); }
      });
    },
    logout: function () { call('POST', 'api/logout', {}, function () { showLogin(); }); },
    load: load,
    clockFromPhone: function (el) { call('POST', 'api/clock', { time: Date.now() }, function (r) { out(el, r); if (r.state) showState(r.state); }); },
    saveSettings: function (el) {
      var s = settingsDoc(el); if (!s) return;
      call('POST', 'api/settings', { settings: s }, function (r) { out(el, r.ok ? { ok: true, warnings: r.warnings } : r); if (r.state) showState(r.state); });
    },
    previewSettings: function (el) { var s = settingsDoc(el); if (s) call('POST', 'api/preview', { settings: s }, function (r) { out(el, r); }); },
    renderGet: function (el) { $('preview').src = 'api/render.jpg?' + toQuery(fields(box(el))) + '&t=' + Date.now(); },
    renderPost: function (el) {
      var s = settingsDoc(el); if (!s) return;
      call('POST', 'api/render.jpg?' + toQuery(fields(box(el))), { settings: s }, function (r) {
        if (r.blob) $('preview').src = URL.createObjectURL(r.blob); else out(el, r);
      }, true);
    },
    templateApply: function (el) {
      call('POST', 'api/templates/apply', fields(box(el)), function (r) {
        if (!r.ok) { out(el, r); return; }
        $('settingsText').value = JSON.stringify(r.settings, null, 2);
        actions.saveSettings(el);
      });
    },
    layout: function (el) { var s = settingsDoc(el), b = fields(box(el)); if (!s) return; b.settings = s; call('POST', 'api/layout', b, function (r) { out(el, r); }); },
    layoutOp: function (el) {
      var s = settingsDoc(el), b = fields(box(el)); if (!s) return; b.settings = s;
      call('POST', 'api/layout/op', b, function (r) { out(el, r); if (r.ok && r.settings) $('settingsText').value = JSON.stringify(r.settings, null, 2); });
    },
    cities: function (el) {
      call('GET', 'api/cities?' + toQuery(fields(box(el))), undefined, function (r) {
        var list = $('cityList'), i, b;
        list.innerHTML = '';
        if (!r.ok) { out(el, r); return; }
        for (i = 0; i < r.items.length; i++) (function (c) {
          b = document.createElement('button');
          b.textContent = (c.name || c.nameEn) + ' — ' + c.country + ' (' + c.tz + ')';
          b.onclick = function () { chooseCity(c, c.lat, c.lon, list, 'manual'); };
          list.appendChild(b);
        })(r.items[i]);
      });
    },
    locate: function (el) {
      call('POST', 'api/locate/prepare', { port: Number(location.port || 80), host: location.hostname }, function (r) {
        if (!r.ok) { out(el, r); return; }
        location.href = 'https://' + location.hostname + ':' + r.port + '/locate?back=' + encodeURIComponent(location.href.split('?')[0]);
      });
    },
    monthPng: function (el) {
      var b = fields(box(el));
      window.open('api/month.png?' + toQuery({ type: b.type, y: b.year || 0, m: b.month || 0, iqama: b.iqama ? 1 : 0 }));
    },
    adPreview: function () { $('adImg').src = 'api/render.jpg?ad=' + encodeURIComponent($('adId').value) + '&t=' + Date.now(); },
    upload: function (el) {
      var f = $('mediaFile').files[0], kind = fields(box(el)).kind;
      if (!f) { alert('اختر ملفًا أولًا'); return; }
      var url = kind === 'video' ? 'api/upload/stream?kind=video&name=' : 'api/upload?kind=' + kind + '&name=';
      call('POST', url + encodeURIComponent(f.name), f, function (r) { out(el, r); if (r.id) $('mediaId').value = r.id; });
    },
    mediaOpen: function () { window.open('media/' + encodeURIComponent($('mediaId').value)); },
    themeExport: function (el) {
      var b; try { b = fields(box(el)).body; } catch (e) { out(el, { ok: false, error: e.message }); return; }
      call('POST', 'api/theme/export', b, function (r) {
        out(el, r);
        if (r.ok !== false) download('norlevex-theme.json', new Blob([JSON.stringify(r.file || r)], { type: 'application/json' }));
      });
    },
    themeImport: function (el) { readFile('themeFile', function (f) { call('POST', 'api/theme/import', { file: f }, function (r) { out(el, r); }); }); },
    importPreview: function (el) { readFile('backupFile', function (d) { call('POST', 'api/import/preview', { data: d }, function (r) { out(el, r); }); }); },
    importApply: function (el) {
      var parts = fields(box(el)).parts;
      readFile('backupFile', function (d) { call('POST', 'api/import/apply', { data: d, parts: parts }, function (r) { out(el, r); if (r.state) showState(r.state); }); });
    },
    apkUpload: function (el) {
      var f = $('apkFile').files[0];
      if (!f) { alert('اختر ملفًا أولًا'); return; }
      call('POST', 'api/update/upload', f, function (r) { out(el, r); });
    },
    viplex: function (el) { window.open('api/viplex.zip?' + toQuery(fields(box(el)))); }
  };

  document.addEventListener('click', function (ev) {
    var el = ev.target;
    if (el.getAttribute('data-go')) go(el);
    else if (el.getAttribute('data-js')) actions[el.getAttribute('data-js')](el);
  });

  if (query('tv')) document.body.className = 'tv';
  call('GET', 'api/ping', undefined, function (r) {
    if (r.lockSeconds > 0) $('lock').textContent = 'الدخول مقفل مؤقتًا: ' + r.lockSeconds + ' ثانية';
    if (r.authed) load(); else showLogin();
  });
}());
