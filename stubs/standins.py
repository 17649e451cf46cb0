#!/usr/bin/env python3
"""Stand-ins for the servers the player talks to, for runs and tests on this machine.

One HTTP server answers, from catalog.json beside this file:
  - the IPTV provider: an Xtream panel (player_api.php, xmltv.php, get.php, /live /movie /series
    /timeshift streams), the same catalog as a plain M3U playlist (/playlist.m3u with its guide
    /epg.xml.gz and streams /stream/ID.ts), and a MAG portal (portal.php, server/load.php);
  - the TMDB proxy (/t.php) and the poster host (/t/p/SIZE/FILE: plain placeholder images);
  - the app's server (/b.php backups by 6-digit code, /e.php events kept in a file,
    /app/windows/latest.json with a file it serves);
  - the public guides (epgshare01 /epgshare01/epg_ripper_CODE.xml.gz, iptv-org /api/guides.json,
    i.mjh.nz /PLATFORM/REGION.xml.gz) for the catalog's channel names;
  - the two subtitle services (OpenSubtitles /api/v1/subtitles + /api/v1/download, SubDL
    /api/v1/subtitles + /subtitle/FILE.srt), a small .srt made for the title.
/stats gives the count of requests per path. Streams are the clip that run.sh makes with ffmpeg.

  python3 standins.py --port 8080 [--tls-port 443 --cert cert.pem --key key.pem] [--http-port 80]
"""
import argparse, gzip, hashlib, html, json, os, random, re, ssl, struct, subprocess, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, quote, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
CAT = json.load(open(os.path.join(HERE, "catalog.json")))
WORK = os.environ.get("STANDINS_DIR", os.path.join(HERE, "work"))
os.makedirs(WORK, exist_ok=True)
STATS, BACKUPS, TOKENS, SUBFILES = {}, {}, set(), {}
LOCK = threading.Lock()
HOUR = 3600


def esc(s):
    return html.escape(str(s), quote=True)


def guide_id(c):
    """The id the guides list a channel under: its epg id, else a name-made one."""
    return c["epg"] or re.sub(r"[^a-z0-9]", "", c["name"].lower()) + ".local"


def shows(c, now=None):
    """One-hour shows of a channel from two days back to two days ahead, titles in turn."""
    now = int(now or time.time())
    first = now // HOUR * HOUR - 48 * HOUR
    out = []
    for i in range(96):
        s = first + i * HOUR
        n = s // HOUR
        t = c["titles"][n % len(c["titles"])]
        out.append({"start": s, "stop": s + HOUR, "title": t, "desc": f"{t} on {c['name']}", "id": f"{c['id']}-{s}"})
    return out


def xmltv(chans, ids, names=None):
    stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="standins">']
    for c in chans:
        out.append(f'<channel id="{esc(ids(c))}"><display-name>{esc((names or (lambda c: c["name"]))(c))}</display-name></channel>')
    for c in chans:
        for p in shows(c):
            out.append(f'<programme start="{stamp(p["start"])}" stop="{stamp(p["stop"])}" channel="{esc(ids(c))}">'
                       f'<title>{esc(p["title"])}</title><desc>{esc(p["desc"])}</desc></programme>')
    out.append("</tv>")
    return gzip.compress("\n".join(out).encode())


def png(seed):
    """A plain 2x3 image in one solid colour picked from the name."""
    h = hashlib.sha256(seed.encode()).digest()
    w, hh = 2, 3
    raw = b"".join(b"\x00" + bytes(h[:3]) * w for _ in range(hh))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, hh, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def srt(title, lang):
    return (f"1\n00:00:01,000 --> 00:00:04,000\n{title} ({lang})\n\n"
            f"2\n00:00:05,000 --> 00:00:08,000\nSubtitles for {title}\n").encode()


def find_title(kind, q="", id_=""):
    items = CAT["movies"] if kind == "movie" else CAT["series"]
    for it in items:
        if id_ and it.get("tmdb") == id_:
            return it
        if q and it["name"].lower() == q.strip().lower():
            return it
    return None


def tmdb_facts(kind, it):
    tid = int(it["tmdb"]) if it.get("tmdb") else 8000 + int(it["id"])
    d = {"found": True, "id": tid, "k": kind, "title": it["name"], "otitle": it["name"], "year": it["year"],
         "overview": it["plot"], "poster_path": f"/poster{it['id']}.png", "backdrop_path": f"/backdrop{it['id']}.png",
         "genres": [it["genre"]], "vote_average": it["rating"], "cast": it["cast"].split(", ")}
    if it.get("trailer"):
        d["trailer"] = it["trailer"]
    if kind == "movie":
        d["runtime"] = it["minutes"]
    else:
        d["seasons"] = len(it["seasons"])
    return d


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    # ---- plumbing ----
    def send(self, code, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def base(self):
        return f"{getattr(self.server, 'scheme', 'http')}://{self.headers.get('Host', '127.0.0.1')}"

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n) if n else b""
        self.do_GET()

    def do_GET(self):
        u = urlparse(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query).items()}
        p = u.path
        host = self.headers.get("Host", "").split(":")[0]
        with LOCK:
            STATS[p] = STATS.get(p, 0) + 1
        try:
            self.route(host, p)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def route(self, host, p):
        q = self.q
        if p == "/stats":
            return self.send(200, STATS)
        if p == "/player_api.php":
            return self.xtream()
        if p == "/xmltv.php":
            if not self.login_ok():
                return self.send(401, "")
            return self.send(200, xmltv(CAT["channels"], guide_id), "application/gzip")
        if p == "/get.php":
            if not self.login_ok():
                return self.send(401, "")
            return self.send(200, self.m3u(True), "audio/x-mpegurl")
        if p == "/playlist.m3u":
            return self.send(200, self.m3u(False), "audio/x-mpegurl")
        if p == "/epg.xml.gz":
            return self.send(200, xmltv(CAT["channels"], guide_id), "application/gzip")
        m = re.match(r"^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\.(\w+)$", p)
        if m:
            if m.group(2) != CAT["user"] or m.group(3) != CAT["pass"]:
                return self.send(401, "")
            return self.stream(m.group(1) == "live")
        if re.match(r"^/timeshift/[^/]+/[^/]+/\d+/[\d:-]+/[^/.]+\.ts$", p) or re.match(r"^/stream/[^/.]+\.ts$", p):
            return self.stream(p.startswith("/stream/") and "utc" not in q)
        if p in ("/portal.php", "/server/load.php", "/stalker_portal/server/load.php"):
            return self.portal()
        if p == "/t.php":
            return self.tmdb()
        if p.startswith("/t/p/") or p.startswith("/img/"):
            return self.send(200, png(p), "image/png")
        if p == "/b.php":
            return self.backup()
        if p == "/e.php":
            with open(os.path.join(WORK, "events.log"), "ab") as f:
                f.write(getattr(self, "body", b"") + b"\n")
            return self.send(200, {"ok": True})
        if p == "/app/windows/latest.json":
            f = os.path.join(WORK, "setup.exe")
            if not os.path.exists(f):
                open(f, "wb").write(b"MZ stand-in installer\n")
            sha = hashlib.sha256(open(f, "rb").read()).hexdigest()
            return self.send(200, {"versionName": "99.0", "url": f"https://{host or 'server.example'}/app/windows/setup.exe",
                                   "sha256": sha, "notes": "A newer version (stand-in)."})
        if p == "/app/windows/setup.exe":
            return self.send(200, open(os.path.join(WORK, "setup.exe"), "rb").read(), "application/octet-stream")
        m = re.match(r"^/epgshare01/epg_ripper_([A-Z0-9_]+)\.xml\.gz$", p)
        if m:
            return self.send(200, xmltv(CAT["channels"], lambda c: re.sub(r"\W", "", c["name"]) + "." + m.group(1)[:2].lower()),
                             "application/gzip")
        if p == "/api/guides.json":
            # Streaming-service guides for the channels whose tvg-id names a feed ("Name.us@SD").
            return self.send(200, [{"channel": c["epg"].split("@")[0], "feed": c["epg"].split("@")[1], "site": "i.mjh.nz",
                                    "site_id": f"PlutoTV/us#fast-{c['id']}", "site_name": c["name"], "lang": "en"}
                                   for c in CAT["channels"] if "@" in c["epg"]])
        m = re.match(r"^/(\w+)/(\w+)\.xml\.gz$", p)
        if m:
            return self.send(200, xmltv(CAT["channels"], lambda c: f"fast-{c['id']}"), "application/gzip")
        if p.startswith("/api/v1/") or p.startswith("/subtitle/"):
            return self.subtitles(host, p)
        self.send(404, {"error": "not found"})

    # ---- Xtream ----
    def login_ok(self):
        return self.q.get("username") == CAT["user"] and self.q.get("password") == CAT["pass"]

    def xtream(self):
        q = self.q
        if not self.login_ok():
            return self.send(200, {"user_info": {"auth": 0}})
        a = q.get("action")
        if a is None:
            return self.send(200, {
                "user_info": {"auth": 1, "username": CAT["user"], "status": "Active", "is_trial": "0",
                              "exp_date": str(int(time.time()) + 365 * 86400), "active_cons": "0",
                              "max_connections": "2"},
                "server_info": {"url": self.headers.get("Host"), "timezone": "UTC"}})
        groups = lambda key: [{"category_id": g["id"], "category_name": g["name"], "parent_id": 0} for g in CAT[key]]
        if a == "get_live_categories":
            return self.send(200, groups("live_groups"))
        if a == "get_vod_categories":
            return self.send(200, groups("vod_groups"))
        if a == "get_series_categories":
            return self.send(200, groups("series_groups"))
        if a == "get_live_streams":
            return self.send(200, [{"num": c["num"], "name": c["name"], "stream_type": "live", "stream_id": int(c["id"]),
                                    "stream_icon": f"{self.base()}/img/{c['id']}.png", "epg_channel_id": c["epg"],
                                    "category_id": c["group"], "tv_archive": 1 if c["archive"] else 0,
                                    "tv_archive_duration": c["archive"]} for c in CAT["channels"]])
        if a == "get_vod_streams":
            return self.send(200, [{"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": int(m["id"]),
                                    "stream_icon": f"{self.base()}/img/{m['id']}.png", "rating": str(m["rating"]),
                                    "added": str(1700000000 + int(m["id"])), "category_id": m["group"], "container_extension": "mp4",
                                    "year": m["year"]} for i, m in enumerate(CAT["movies"])])
        if a == "get_series":
            return self.send(200, [{"num": i + 1, "name": s["name"], "series_id": int(s["id"]),
                                    "cover": f"{self.base()}/img/{s['id']}.png", "plot": s["plot"], "genre": s["genre"],
                                    "rating": str(s["rating"]), "releaseDate": s["year"] + "-01-01",
                                    "category_id": s["group"]} for i, s in enumerate(CAT["series"])])
        if a == "get_vod_info":
            m = next((m for m in CAT["movies"] if m["id"] == q.get("vod_id")), None)
            if not m:
                return self.send(200, {"info": [], "movie_data": []})
            return self.send(200, {"info": {"plot": m["plot"], "cast": m["cast"], "genre": m["genre"],
                                            "releasedate": m["year"] + "-01-01", "duration_secs": m["minutes"] * 60,
                                            "rating": str(m["rating"]), "tmdb_id": m["tmdb"],
                                            "movie_image": f"{self.base()}/img/{m['id']}.png"},
                                   "movie_data": {"stream_id": int(m["id"]), "name": m["name"], "container_extension": "mp4"}})
        if a == "get_series_info":
            s = next((s for s in CAT["series"] if s["id"] == q.get("series_id")), None)
            if not s:
                return self.send(200, {"info": [], "episodes": []})
            eps = {str(se["n"]): [{"id": f"{s['id']}{se['n']}{i + 1:02d}", "episode_num": i + 1, "title": t,
                                   "container_extension": "mp4", "season": se["n"],
                                   "info": {"plot": f"{t}.", "duration_secs": 1500}}
                                  for i, t in enumerate(se["episodes"])] for se in s["seasons"]}
            return self.send(200, {"seasons": [{"season_number": se["n"], "name": f"Season {se['n']}"} for se in s["seasons"]],
                                   "info": {"name": s["name"], "plot": s["plot"], "cast": s["cast"], "genre": s["genre"],
                                            "releaseDate": s["year"] + "-01-01", "rating": str(s["rating"]),
                                            "cover": f"{self.base()}/img/{s['id']}.png", "tmdb": s["tmdb"]},
                                   "episodes": eps})
        self.send(200, [])

    def m3u(self, xtream):
        b, u, pw = self.base(), CAT["user"], CAT["pass"]
        guide = f"{b}/xmltv.php?username={u}&password={pw}" if xtream else f"{b}/epg.xml.gz"
        out = [f'#EXTM3U x-tvg-url="{guide}"']
        gname = {g["id"]: g["name"] for g in CAT["live_groups"]}
        for c in CAT["channels"]:
            cu = (f' catchup="default" catchup-days="{c["archive"]}"' if xtream else
                  f' catchup="append" catchup-days="{c["archive"]}" catchup-source="?utc={{utc}}&lutc={{lutc}}"') if c["archive"] else ""
            url = f"{b}/live/{u}/{pw}/{c['id']}.ts" if xtream else f"{b}/stream/{c['id']}.ts"
            out.append(f'#EXTINF:-1 tvg-id="{c["epg"]}" tvg-name="{c["name"]}" tvg-logo="{b}/img/{c["id"]}.png" '
                       f'group-title="{gname[c["group"]]}"{cu},{c["name"]}')
            out.append(url)
        if xtream:
            for m in CAT["movies"]:
                out.append(f'#EXTINF:-1 tvg-name="{m["name"]}" group-title="Movies",{m["name"]}')
                out.append(f"{b}/movie/{u}/{pw}/{m['id']}.mp4")
        return "\n".join(out) + "\n"

    def stream(self, live):
        clip = os.path.join(WORK, "clip.ts" if live else "clip.mp4")
        if not os.path.exists(clip):
            return self.send(503, "no clip: start with run.sh", "text/plain")
        if not live:
            return self.send(200, open(clip, "rb").read(), "video/mp4")
        # A live stream: ffmpeg sends the clip again and again in real time, its timestamps running
        # on as a channel's do, for a while.
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        ff = subprocess.Popen(["ffmpeg", "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", clip, "-c", "copy",
                               "-t", os.environ.get("STANDINS_LIVE_SECS", "3600"), "-f", "mpegts", "pipe:1"],
                              stdout=subprocess.PIPE, stdin=subprocess.DEVNULL)
        try:
            while chunk := ff.stdout.read1(188 * 100):
                self.wfile.write(chunk)
        except OSError:
            pass
        finally:
            ff.kill()
            ff.wait()
        self.close_connection = True

    # ---- MAG portal ----
    def portal(self):
        q, b = self.q, self.base()
        cookie = self.headers.get("Cookie", "")
        mac = re.search(r"mac=([^;]+)", cookie)
        mac = mac and mac.group(1).replace("%3A", ":").upper()
        if mac != CAT["mac"]:
            return self.send(401, "")
        t, a = q.get("type"), q.get("action")
        js = lambda v: self.send(200, {"js": v})
        if t == "stb" and a == "handshake":
            tok = "%032x" % random.getrandbits(128)
            TOKENS.add(tok)
            return js({"token": tok})
        auth = self.headers.get("Authorization", "")
        if auth.removeprefix("Bearer ").strip() not in TOKENS:
            return self.send(200, "Authorization failed.", "text/plain")
        if t == "stb" and a == "get_profile":
            return js({"id": "1", "name": "stand-in", "status": 0})
        if t == "account_info":
            return js({"phone": "", "end_date": time.strftime("%Y-%m-%d 00:00:00", time.gmtime(time.time() + 365 * 86400))})
        if t == "watchdog":
            return js({"data": {"msgs": 0}})
        chans = CAT["channels"]
        item = lambda c: {"id": c["id"], "name": c["name"], "number": str(c["num"]), "cmd": f"ffmpeg {b}/stream/{c['id']}.ts",
                          "tv_genre_id": c["group"], "logo": f"{b}/img/{c['id']}.png", "xmltv_id": c["epg"],
                          "tv_archive": 1 if c["archive"] else 0, "tv_archive_duration": c["archive"] * 24}
        row = lambda c, p: {"id": p["id"], "ch_id": c["id"], "start_timestamp": p["start"], "stop_timestamp": p["stop"],
                            "name": p["title"], "descr": p["desc"], "mark_archive": 1 if c["archive"] and p["stop"] < time.time() else 0}
        if t == "itv":
            if a == "get_genres":
                return js([{"id": "*", "title": "All"}] + [{"id": g["id"], "title": g["name"]} for g in CAT["live_groups"]])
            if a == "get_all_channels":
                return js({"total_items": len(chans), "data": [item(c) for c in chans]})
            if a == "get_ordered_list":
                g = q.get("genre", "*")
                sel = [c for c in chans if g in ("*", "", c["group"])]
                return self.page(sel, item)
            if a == "create_link":
                return js({"cmd": q.get("cmd", "").replace("ffmpeg ", "").strip() or f"{b}/stream/101.ts"})
            if a == "get_short_epg":
                c = next((c for c in chans if c["id"] == q.get("ch_id")), None)
                now = time.time()
                return js([row(c, p) for p in shows(c) if p["stop"] > now][:int(q.get("size", 10))] if c else [])
        if t == "epg":
            if a in ("get_all_program_for_ch", "get_simple_data_table"):
                c = next((c for c in chans if c["id"] == q.get("ch_id")), None)
                rows = [row(c, p) for p in shows(c)] if c else []
                if a == "get_simple_data_table" and q.get("date"):
                    rows = [r for r in rows if time.strftime("%Y-%m-%d", time.gmtime(r["start_timestamp"])) == q["date"]]
                    return js({"total_items": len(rows), "max_page_items": len(rows) or 1, "data": rows})
                return js(rows)
            if a == "get_epg_info":
                return js({"data": {c["id"]: [row(c, p) for p in shows(c)] for c in chans}})
        if t == "tv_archive" and a == "create_link":
            cmd = q.get("cmd", "")
            ts = re.search(r"(\d+)", cmd)
            return js({"cmd": f"{b}/stream/{ts.group(1) if ts else '101'}.ts?utc=1", "error": ""})
        if t in ("vod", "series"):
            return self.portal_vod(t, a, item)
        return js([])

    def page(self, sel, item):
        per = 14
        p = max(1, int(self.q.get("p", "1") or 1))
        return self.send(200, {"js": {"total_items": len(sel), "max_page_items": per, "selected_item": 0,
                                      "cur_page": p, "data": [item(x) for x in sel[(p - 1) * per:p * per]]}})

    def portal_vod(self, t, a, _):
        q, b = self.q, self.base()
        movies = t == "vod"
        groups = CAT["vod_groups"] if movies else CAT["series_groups"]
        if a == "get_categories":
            return self.send(200, {"js": [{"id": "*", "title": "All"}] + [{"id": g["id"], "title": g["name"]} for g in groups]})
        if a == "create_link":
            cmd = q.get("cmd", "")
            return self.send(200, {"js": {"cmd": f"{b}/movie/{CAT['user']}/{CAT['pass']}/{re.sub(r'[^0-9]', '', cmd) or '0'}.mp4"}})
        if a == "get_ordered_list":
            mid, sid = q.get("movie_id"), q.get("season_id")
            if not movies and mid:
                s = next((s for s in CAT["series"] if s["id"] == mid.split(":")[0]), None)
                if not s:
                    return self.page([], None)
                if sid in (None, "", "0"):
                    return self.page(s["seasons"], lambda se: {"id": f"{s['id']}:{se['n']}", "name": f"Season {se['n']}",
                                                                "is_season": 1, "series": list(range(1, len(se["episodes"]) + 1)),
                                                                "cmd": f"/series/{s['id']}/{se['n']}", "season_number": se["n"]})
                se = next((x for x in s["seasons"] if f"{s['id']}:{x['n']}" == sid), None)
                return self.page(se["episodes"] if se else [], lambda e: {"id": e, "name": e, "cmd": e, "is_episode": 1})
            cat = q.get("category", "*")
            items = CAT["movies"] if movies else CAT["series"]
            sel = [m for m in items if cat in ("*", "", m["group"])]
            return self.page(sel, lambda m: {
                "id": m["id"], "name": m["name"], "category_id": m["group"], "year": m["year"],
                "rating_imdb": str(m["rating"]), "description": m["plot"], "actors": m["cast"], "genres_str": m["genre"],
                "screenshot_uri": f"{b}/img/{m['id']}.png", "tmdb_id": m["tmdb"],
                "time": str(m.get("minutes", 0)), "cmd": f"/media/{m['id']}.mp4",
                "is_series": 0 if movies else 1,
                "series": [] if movies else list(range(1, len(m["seasons"][0]["episodes"]) + 1))})
        return self.send(200, {"js": []})

    # ---- TMDB proxy ----
    def tmdb(self):
        q = self.q
        kind = q.get("k", "movie")
        it = find_title(kind, q.get("q", ""), q.get("id", ""))
        if it is None and q.get("id") and kind == "tv":
            it = next((s for s in CAT["series"] if str(8000 + int(s["id"])) == q["id"]), None)
        if it is None and q.get("id") and kind == "movie":
            it = next((m for m in CAT["movies"] if str(8000 + int(m["id"])) == q["id"]), None)
        if it is None:
            return self.send(200, {"found": False})
        if kind == "tv" and "s" in q:
            se = next((x for x in it["seasons"] if str(x["n"]) == q["s"]), None)
            if se is None:
                return self.send(200, {"found": False})
            return self.send(200, {"found": True, "episodes": [
                {"n": i + 1, "name": t, "overview": f"{t}, episode {i + 1}.", "runtime": 25, "air": f"{it['year']}-0{se['n']}-0{i + 1}",
                 "vote": it["rating"], "still": f"/still{it['id']}{se['n']}{i + 1}.png"} for i, t in enumerate(se["episodes"])]})
        return self.send(200, tmdb_facts(kind, it))

    # ---- app server ----
    def backup(self):
        if self.command == "POST":
            code = self.headers.get("X-Flex-Code") or "%06d" % random.randrange(1000000)
            BACKUPS[code] = self.body
            return self.send(200, {"code": code})
        body = BACKUPS.get(self.q.get("code", ""))
        if body is None:
            return self.send(404, {"error": "no backup"})
        return self.send(200, body)

    # ---- subtitle services ----
    def subtitles(self, host, p):
        q = self.q
        title = q.get("query") or q.get("film_name") or "title"
        lang = (q.get("languages") or q.get("language") or "en").split(",")[0].lower()
        if p == "/api/v1/subtitles" and "film_name" in q:
            return self.send(200, {"status": True, "subtitles": [
                {"release_name": f"{title}.{lang}", "lang": lang, "url": f"/subtitle/{quote(title)}.{lang}.srt"}]})
        if p == "/api/v1/subtitles":
            with LOCK:
                fid = len(SUBFILES) + 1
                SUBFILES[fid] = (title, lang)
            return self.send(200, {"data": [{"id": str(fid), "attributes": {
                "release": f"{title}.{lang}", "language": lang, "download_count": 10,
                "files": [{"file_id": fid, "file_name": f"{title}.{lang}.srt"}]}}]})
        if p == "/api/v1/download":
            fid = json.loads(getattr(self, "body", b"") or b"{}").get("file_id", 0)
            if fid not in SUBFILES:
                return self.send(404, {"message": "no such file"})
            t, lg = SUBFILES[fid]
            return self.send(200, {"link": f"{self.base()}/subtitle/{quote(t)}.{lg}.srt", "file_name": f"{t}.srt"})
        m = re.match(r"^/subtitle/(.+)\.(\w\w)\.srt$", p)
        if m:
            return self.send(200, srt(unquote(m.group(1)), m.group(2)), "application/x-subrip")
        self.send(404, {"error": "not found"})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--http-port", type=int, default=0)
    ap.add_argument("--tls-port", type=int, default=0)
    ap.add_argument("--cert")
    ap.add_argument("--key")
    a = ap.parse_args()
    servers = [ThreadingHTTPServer(("127.0.0.1", a.port), H)]
    if a.http_port:
        servers.append(ThreadingHTTPServer(("127.0.0.1", a.http_port), H))
    if a.tls_port:
        s = ThreadingHTTPServer(("127.0.0.1", a.tls_port), H)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        s.socket = ctx.wrap_socket(s.socket, server_side=True)
        s.scheme = "https"
        servers.append(s)
    for s in servers:
        s.daemon_threads = True
    print(f"standins on port {servers[0].server_address[1]}", flush=True)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
