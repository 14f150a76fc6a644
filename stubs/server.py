#!/usr/bin/env python3
"""Stand-in for the service's API server, which cannot be had here (not the real service).

Serves the paths that RedmaxRepository calls, computed from stubs/data.json and the request:
config, featured, sign-in (user name and password checked), QR sign-in (codes stay pending until
the phone's approval, POST /tv-login, signs them in), Xtream categories, items (by category, cut at
limit), EPG, series episodes, VOD info and TMDB info by title, the image and stream proxies, and
the play URLs of the DNS entry (which points here) with a small placeholder file per stream
(a short MPEG-TS feed for live channels).
Usage: python3 stubs/server.py [--port N]   (0 picks a free port; the first line printed is the URL)
"""
import json
import secrets
import struct
import sys
import threading
import time
import urllib.parse
import urllib.request
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

DATA = json.loads((Path(__file__).parent / "data.json").read_text(encoding="utf-8"))
SECTIONS = {"live", "movies", "series"}
qr_codes = {}  # code -> None while pending, else the approving user
qr_lock = threading.Lock()


def png(seed):
    """A 32x48 solid placeholder whose colour follows the name."""
    colour = bytes(zlib.crc32(seed.encode()).to_bytes(4, "big")[:3])
    rows = b"".join(b"\0" + colour * 32 for _ in range(48))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", 32, 48, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for byte in data:
        crc ^= byte << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


def live_ts(title, seconds=120):
    """A small MPEG-TS feed, one chunk a second: PAT, PMT and one timed ID3 track (stream type 0x15)
    whose tag carries the title. It has no PCR and is sent with no length, so, like a live feed,
    it reports no duration."""
    def section(table_id, body):
        data = bytes([table_id]) + struct.pack(">H", 0xB000 | len(body) + 4) + body
        return b"\0" + data + struct.pack(">I", crc32_mpeg(data))

    def packet(pid, counter, payload):
        stuffing = 184 - len(payload)  # a section is followed by 0xFF, a PES by an adaptation field
        adaptation = bytes([stuffing - 1, 0]) + b"\xff" * (stuffing - 2) if pid == 0x100 else b""
        header = struct.pack(">BHB", 0x47, 0x4000 | pid, (0x30 if adaptation else 0x10) | counter % 16)
        return header + adaptation + payload + b"\xff" * (184 - len(adaptation) - len(payload))

    yield packet(0, 0, section(0, struct.pack(">HBBBHH", 1, 0xC1, 0, 0, 1, 0xF000))) + packet(
        0x1000, 0, section(2, struct.pack(">HBBBHHBHH", 1, 0xC1, 0, 0, 0xFFFF, 0xF000, 0x15, 0xE100, 0xF000)))
    text = b"\x03" + title.encode()
    frame = b"TIT2" + struct.pack(">IH", len(text), 0) + text
    tag = b"ID3\x04\0\0" + struct.pack(">I", len(frame)) + frame  # sizes under 128 are syncsafe as they are
    for second in range(seconds):
        pts = 90000 * second
        stamp = bytes([0x21 | pts >> 29 & 0x0E, pts >> 22 & 0xFF, 0x01 | pts >> 14 & 0xFE, pts >> 7 & 0xFF, 0x01 | pts << 1 & 0xFE])
        pes = bytes([0x84, 0x80, 5]) + stamp + tag
        yield packet(0x100, second, b"\0\0\1\xbd" + struct.pack(">H", len(pes)) + pes)


def user(username, password):
    return next((u for u in DATA["users"] if u["username"].lower() == (username or "").lower()
                 and u["password"] == password), None)


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def send(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).replace("{base}", self.base()).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def dns(self, account):
        return next((d for d in DATA["config"]["dns"] if d["id"] == account["dns_id"]), None)

    def do_GET(self):
        self.route("GET", {})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if self.headers.get("Content-Type", "").startswith("application/json"):
            body = json.loads(raw or "{}")
        else:
            body = {k: v[0] for k, v in urllib.parse.parse_qs(raw).items()}
        self.route("POST", body)

    def route(self, method, body):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        api = parts[2:] if parts[:2] == ["api", "public"] else None
        if api == ["config"]:
            return self.send(200, DATA["config"])
        if api == ["featured"]:
            return self.send(200, DATA["featured"])
        if api == ["login"] and method == "POST":
            account = user(body.get("username"), body.get("password"))
            if account is None:
                return self.send(200, {"success": False, "message": "Usuario ou senha invalidos"})
            return self.send(200, {"success": True, "dns": self.dns(account)})
        if api == ["qr-login", "start"] and method == "POST":
            code = secrets.token_hex(3).upper()
            with qr_lock:
                qr_codes[code] = None
            return self.send(200, {"success": True, "code": code, "qr_url": "{base}/tv-login?code=" + code})
        if api == ["qr-login", "status"]:
            code = query.get("code", "")
            with qr_lock:
                if code not in qr_codes:
                    return self.send(200, {"success": False, "pending": False, "message": "QR Code expirado"})
                account = qr_codes[code]
            if account is None:
                return self.send(200, {"success": False, "pending": True})
            return self.send(200, {"success": True, "pending": False, "username": account["username"],
                                   "password": account["password"], "dns": self.dns(account)})
        if api and api[0] == "xtream" and method == "POST":
            return self.xtream(api[1:], body, query)
        if api and api[0] == "tmdb" and len(api) == 2:
            info = DATA["tmdb"].get(api[1], {}).get(query.get("title", "").lower())
            return self.send(200, info) if info is not None else self.send(404, {"message": "Nao encontrado"})
        if api in (["image"], ["stream"]):
            return self.proxy(query.get("url", ""))
        if parts[0] == "tv-login":
            return self.approve(method, body, query)
        if parts[0] == "images" and len(parts) == 2:
            return self.send(200, png(parts[1]), "image/png")
        if parts[0] in ("live", "movie", "series") and len(parts) == 4:
            return self.play(parts)
        return self.send(404, {"message": "Rota desconhecida"})

    def xtream(self, path, body, query):
        if user(body.get("username"), body.get("password")) is None:
            return self.send(401, {"message": "Credenciais invalidas"})
        limit = int(body.get("limit") or 24)
        if len(path) == 2 and path[0] in SECTIONS and path[1] == "categories":
            return self.send(200, DATA["categories"][path[0]])
        if len(path) == 2 and path[0] in SECTIONS and path[1] == "items":
            category = body.get("category_id")
            items = [i for i in DATA["items"][path[0]] if category in (None, i["category_id"])]
            return self.send(200, items[:limit])
        if path == ["epg"]:
            return self.send(200, {"epg": DATA["epg"].get(str(body.get("stream_id")), [])[:limit]})
        if path == ["series-info"]:
            return self.send(200, {"episodes": DATA["episodes"].get(query.get("series_id"), {})})
        if path == ["vod-info"]:
            return self.send(200, DATA["vod_info"].get(query.get("vod_id"), {}))
        return self.send(404, {"message": "Rota desconhecida"})

    def approve(self, method, body, query):
        code = body.get("code") or query.get("code", "")
        if method == "GET":
            form = ('<form method="post"><input name="code" value="%s"><input name="username">'
                    '<input name="password" type="password"><button>Entrar na TV</button></form>')
            return self.send(200, (form % code).encode(), "text/html")
        account = user(body.get("username"), body.get("password"))
        with qr_lock:
            if code not in qr_codes or account is None:
                return self.send(400, {"success": False, "message": "Codigo ou credenciais invalidos"})
            qr_codes[code] = account
        return self.send(200, {"success": True})

    def proxy(self, target):
        if not target.startswith(("http://", "https://")):
            return self.send(400, {"message": "URL invalida"})
        try:
            with urllib.request.urlopen(target, timeout=10) as answer:
                return self.send(answer.status, answer.read(), answer.headers.get("Content-Type", "application/octet-stream"))
        except urllib.error.HTTPError as error:
            return self.send(error.code, error.read(), error.headers.get("Content-Type", "text/plain"))
        except OSError as error:
            return self.send(502, {"message": str(error)})

    def play(self, parts):
        kind, username, password, name = (urllib.parse.unquote(p) for p in parts)
        stream_id = name.split(".")[0]
        known = {"live": DATA["items"]["live"], "movie": DATA["items"]["movies"]}
        ids = ({str(i["stream_id"]) for i in known[kind]} if kind in known else
               {str(e["id"]) for seasons in DATA["episodes"].values() for eps in seasons.values() for e in eps})
        if user(username, password) is None or stream_id not in ids:
            return self.send(404, {"message": "Stream nao encontrado"})
        if kind == "live":
            return self.feed(live_ts("%s %s" % (kind, stream_id)))
        return self.send(200, ("%s %s\n" % (kind, stream_id)).encode(), "video/mp2t")

    def feed(self, chunks):
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        for number, chunk in enumerate(chunks):
            self.wfile.write(chunk)
            self.wfile.flush()
            if number >= 3:  # the first seconds at once, then in real time
                time.sleep(1)

    def handle(self):
        try:
            super().handle()
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app went away before the answer was written (an image no longer shown)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
