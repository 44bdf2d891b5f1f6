#!/usr/bin/env python3
"""STAND-IN for the app's backend (not the real service): a small working server on this machine with
the endpoints that cocos/net calls, keeping everything in memory. The app reaches it when the JVM
setting cocos.backend points at it (see README.md).

No e-mail is sent: a sign-in code is written to this server's log (standard output) as
"code for EMAIL: NNNN". Payments are a billing stand-in: orders and a payment page are made, but
an order stays unpaid; only a test's own call to POST /_test/pay marks it paid. The /_test/ calls
are for tests alone.

    python3 stubs/backend/cocos_backend.py [--port 8780]     (0 = any free port)
"""
import argparse
import base64
import json
import random
import re
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DAY_MS = 86_400_000
CODE_TTL_S, RESEND_S, MAX_ATTEMPTS = 600, 60, 5
QR_TTL_S = 120
SESSION_LIMIT = 3
SERVERS = [{"id": 1, "name": "Frankfurt", "country": "DE"},
           {"id": 2, "name": "Amsterdam", "country": "NL"},
           {"id": 3, "name": "Helsinki", "country": "FI"}]
EMAIL_RE = re.compile(r"^[^\s@]+@[^\s@]+\.[^\s@]+$")

lock = threading.RLock()
codes = {}          # email -> {code, expires, sent, attempts}
users = {}          # user id -> {id, email, expires_at, uuid, limit, sessions, server}
by_email = {}       # email -> user id
tokens = {}         # token -> user id
qr = {}             # code -> {expires, device_name, user}
orders = {}         # order id -> {user, kind, days, paid}
notifications = []  # {id, type, body, created_at}
support = {}        # user id -> [{id, sender, body, image_url, created_at, read}]
images = {}         # image id -> bytes
version = {"version_code": 100, "version_name": "4.0.100", "notes": ""}
counter = [0]


def now_ms():
    return int(time.time() * 1000)


def next_id():
    counter[0] += 1
    return counter[0]


def days_left(u):
    return max(0, -(-(u["expires_at"] - now_ms()) // DAY_MS))


def user_for(email):
    uid = by_email.get(email)
    if uid is None:
        uid = str(next_id())
        users[uid] = {"id": uid, "email": email, "expires_at": 0, "uuid": str(uuid.uuid4()),
                      "limit": SESSION_LIMIT, "sessions": [], "server": None}
        by_email[email] = uid
    return users[uid]


def new_token(u):
    tok = "ck_%s_%s" % (u["id"], secrets.token_hex(12))
    tokens[tok] = u["id"]
    return tok


def account(u, tok):
    return {"ok": True, "token": tok, "user_id": u["id"], "email": u["email"], "vless": vless(u),
            "expires_at": u["expires_at"], "days_left": days_left(u)}


def vless(u, server=None):
    port, name = (443, "Cocos") if server is None else (8443 + server["id"], server["name"])
    return "vless://%s@127.0.0.1:%d?encryption=none&security=none&type=tcp#%s" % (u["uuid"], port, name)


def sessions_of(u):
    return [{"id": s["id"], "device_name": s["device_name"], "last_seen": s["last_seen"]} for s in u["sessions"]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.command, self.path), flush=True)

    # -- plumbing --
    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            return {}

    def user(self):
        auth = self.headers.get("Authorization", "")
        uid = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        return users.get(uid)

    def send(self, code, data, ctype="application/json"):
        raw = data if isinstance(data, bytes) else json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == "/speedtest/10mb.bin":
            return self.stream_zeros(10 * 1024 * 1024)
        if path == "/speedtest/upload.php" and method == "POST":
            return self.send(*upload(self, q, {}))
        with lock:
            if path.startswith("/api/support/image/"):
                img = images.get(path.rsplit("/", 1)[-1])
                return self.send(200, img, "image/png") if img else self.send(404, {"ok": False})
            if path.startswith("/pay/page/"):
                o = orders.get(path.rsplit("/", 1)[-1])
                text = "Order %s: %s" % (path.rsplit("/", 1)[-1], "paid" if o and o["paid"] else "not paid")
                return self.send(200 if o else 404, ("<html><body><h1>%s</h1></body></html>" % text).encode(), "text/html")
            if path.startswith("/download/") and path.endswith(".apk"):
                return self.send(200, b"stand-in update file, not a signed APK\n" * 64, "application/vnd.android.package-archive")
            handler = ROUTES.get((method, path))
            if handler is None:
                return self.send(404, {"ok": False, "error": "not_found"})
            d = self.json_body() if method == "POST" else {}
            code, data = handler(self, q, d)
            self.send(code, data)

    def stream_zeros(self, size):
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        chunk = bytes(64 * 1024)
        try:
            for _ in range(size // len(chunk)):
                self.wfile.write(chunk)
        except (BrokenPipeError, ConnectionResetError):
            pass


# -- e-mail sign-in --
def request_code(h, q, d):
    email = str(d.get("email", "")).strip().lower()
    if not EMAIL_RE.match(email):
        return 400, {"ok": False, "error": "invalid_email"}
    prev = codes.get(email)
    if prev and time.time() - prev["sent"] < RESEND_S:
        return 429, {"ok": False, "error": "rate_limit", "retry_after": int(RESEND_S - (time.time() - prev["sent"])) + 1}
    code = "%04d" % random.randrange(10000)
    codes[email] = {"code": code, "expires": time.time() + CODE_TTL_S, "sent": time.time(), "attempts": 0}
    print("code for %s: %s" % (email, code), flush=True)
    return 200, {"ok": True}


def verify_code(h, q, d):
    email = str(d.get("email", "")).strip().lower()
    c = codes.get(email)
    if c is None:
        return 400, {"ok": False, "error": "code_expired"}
    if time.time() > c["expires"]:
        del codes[email]
        return 400, {"ok": False, "error": "code_expired"}
    if d.get("code") != c["code"]:
        c["attempts"] += 1
        if c["attempts"] >= MAX_ATTEMPTS:
            del codes[email]
            return 429, {"ok": False, "error": "too_many_attempts"}
        return 400, {"ok": False, "error": "invalid_code"}
    del codes[email]
    u = user_for(email)
    return 200, account(u, new_token(u))


# -- QR sign-in --
def qr_create(h, q, d):
    code = secrets.token_hex(4).upper()
    qr[code] = {"expires": time.time() + QR_TTL_S, "device_name": d.get("device_name") or "", "user": None}
    return 200, {"ok": True, "code": code, "expires_at": int(qr[code]["expires"] * 1000)}


def qr_poll(h, q, d):
    e = qr.get(q.get("code", ""))
    if e is None or time.time() > e["expires"]:
        return 410, {"ok": False, "error": "expired"}
    if e["user"] is None:
        return 200, {"ok": True, "status": "pending"}
    del qr[q["code"]]
    u = users[e["user"]]
    return 200, dict(account(u, new_token(u)), status="approved")


def qr_approve(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False, "error": "unauthorized"}
    e = qr.get(str(d.get("code", "")).upper())
    if e is None or time.time() > e["expires"]:
        return 410, {"ok": False, "error": "expired"}
    if len(u["sessions"]) >= u["limit"]:
        return 200, {"ok": False, "error": "limit_reached"}
    e["user"] = u["id"]
    return 200, {"ok": True}


def me(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False, "error": "unauthorized"}
    n = days_left(u)
    return 200, {"ok": True, "user_id": u["id"], "email": u["email"], "expires_at": u["expires_at"],
                 "days_left": n, "vless": vless(u), "has_subscription": n > 0, "is_blocked": False,
                 "speed_limit_mbps": 0}


# -- sessions --
def register(h, q, d):
    u = users.get(str(d.get("user_id", "")))
    if u is None:
        return 404, {"ok": False, "error": "unknown_user"}
    dev = d.get("device_id") or ""
    s = next((s for s in u["sessions"] if dev and s["device_id"] == dev), None)
    if s is None:
        if len(u["sessions"]) >= u["limit"]:
            return 200, {"ok": False, "limit_reached": True, "limit": u["limit"], "sessions": sessions_of(u)}
        s = {"id": next_id(), "device_id": dev}
        u["sessions"].append(s)
    s.update(device_name=d.get("device_name") or "", last_seen=now_ms())
    return 200, {"ok": True, "session_id": s["id"], "limit": u["limit"], "sessions": sessions_of(u)}


def list_sessions(h, q, d):
    u = users.get(q.get("u", ""))
    if u is None:
        return 404, {"ok": False, "error": "unknown_user"}
    return 200, {"ok": True, "limit": u["limit"], "sessions": sessions_of(u)}


def delete_session(h, q, d):
    u = users.get(str(d.get("user_id", "")))
    if u is None or not any(s["id"] == d.get("session_id") for s in u["sessions"]):
        return 404, {"ok": False, "error": "not_found"}
    u["sessions"] = [s for s in u["sessions"] if s["id"] != d.get("session_id")]
    return 200, {"ok": True, "limit": u["limit"], "sessions": sessions_of(u)}


# -- prices and payments (always unpaid unless a test pays) --
def prices(h, q, d):
    if h.user() is None:
        return 401, {"ok": False}
    return 200, {"ok": True, "extend_per_day_kopecks": 2000, "year_kopecks": 300000, "device_price_kopecks": 15000}


def pay_create(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False, "error": "unauthorized"}
    kind = d.get("kind")
    if kind not in ("android_device", "android_extend"):
        return 400, {"ok": False, "error": "bad_kind"}
    oid = "ord%d" % next_id()
    orders[oid] = {"user": u["id"], "kind": kind, "days": int(d.get("days") or 0), "paid": False}
    return 200, {"ok": True, "order_id": oid, "payment_url": h.base() + "/pay/page/" + oid}


def pay_check(h, q, d):
    o = orders.get(q.get("order", ""))
    u = h.user()
    if o is None or u is None or o["user"] != u["id"]:
        return 404, {"ok": False, "error": "not_found"}
    return 200, {"ok": True, "status": "succeeded" if o["paid"] else "pending", "activated": o["paid"],
                 "days_left": days_left(u)}


def test_pay(h, q, d):
    o = orders.get(d.get("order", ""))
    if o is None or o["paid"]:
        return 404, {"ok": False}
    o["paid"] = True
    u = users[o["user"]]
    if o["kind"] == "android_extend":
        u["expires_at"] = max(u["expires_at"], now_ms()) + o["days"] * DAY_MS
    else:
        u["limit"] += 1
    return 200, {"ok": True}


# -- extra servers and the VK server --
def servers(h, q, d):
    if h.user() is None:
        return 401, {"ok": False}
    return 200, {"ok": True, "servers": SERVERS}


def activate(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False, "error": "unauthorized"}
    srv = next((s for s in SERVERS if s["id"] == d.get("server_id")), None)
    if srv is None:
        return 404, {"ok": False, "error": "not_found"}
    if days_left(u) <= 0:
        return 403, {"ok": False, "error": "no_subscription"}
    u["server"] = srv["id"]
    return 200, {"ok": True, "vless": vless(u, srv)}


def deactivate(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False}
    u["server"] = None
    return 200, {"ok": True}


def vk_server(h, q, d):
    return 200, {"ok": True, "ip": "127.0.0.1", "port": 56000, "password": "vk-stand-in"}


# -- notifications --
def notifications_since(h, q, d):
    since = int(q.get("since") or 0)
    return 200, {"ok": True, "server_time": now_ms(),
                 "notifications": [n for n in notifications if n["created_at"] > since]}


def test_notify(h, q, d):
    last = notifications[-1]["created_at"] if notifications else 0
    n = {"id": next_id(), "type": d.get("type") or "info", "body": d.get("body") or "", "created_at": max(now_ms(), last + 1)}
    notifications.append(n)
    return 200, dict(n, ok=True)


# -- support chat --
def support_list(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False}
    since = int(q.get("since") or 0)
    msgs = [m for m in support.get(u["id"], []) if m["id"] > since]
    for m in msgs:
        m["read"] = True
    return 200, {"ok": True, "messages": [{k: m[k] for k in ("id", "sender", "body", "image_url", "created_at")} for m in msgs]}


def support_send(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False}
    body, img = str(d.get("body") or ""), str(d.get("image_base64") or "")
    if not body.strip() and not img:
        return 400, {"ok": False, "error": "empty"}
    url = ""
    if img:
        try:
            raw = base64.b64decode(img.split(",")[-1], validate=False)
        except ValueError:
            return 400, {"ok": False, "error": "bad_image"}
        iid = str(next_id())
        images[iid] = raw
        url = h.base() + "/api/support/image/" + iid
    support.setdefault(u["id"], []).append({"id": next_id(), "sender": "user", "body": body, "image_url": url,
                                            "created_at": now_ms(), "read": True})
    return 200, {"ok": True}


def support_unread(h, q, d):
    u = h.user()
    if u is None:
        return 401, {"ok": False}
    return 200, {"ok": True, "unread": sum(1 for m in support.get(u["id"], []) if not m["read"])}


def test_reply(h, q, d):
    uid = by_email.get(str(d.get("email", "")).lower())
    if uid is None:
        return 404, {"ok": False}
    support.setdefault(uid, []).append({"id": next_id(), "sender": "support", "body": d.get("body") or "",
                                        "image_url": "", "created_at": now_ms(), "read": False})
    return 200, {"ok": True}


# -- version, speed test --
def get_version(h, q, d):
    return 200, dict(version, ok=True, url=version.get("url") or h.base() + "/download/cocos-%s.apk" % version["version_name"])


def test_qr(h, q, d):
    """The newest QR code waiting for approval (what the new device's screen shows)."""
    pending = [c for c, e in qr.items() if e["user"] is None and time.time() <= e["expires"]]
    return (200, {"ok": True, "code": pending[-1]}) if pending else (404, {"ok": False})


def test_version(h, q, d):
    version.update({k: d[k] for k in ("version_code", "version_name", "notes", "url") if k in d})
    return 200, {"ok": True}


def upload(h, q, d):
    # read at about 100 Mbit/s, as a link to a real speed-test server would take it
    left, got = int(h.headers.get("Content-Length") or 0), 0
    while got < left:
        got += len(h.rfile.read(min(256 * 1024, left - got)) or b"") or left
        time.sleep(0.02)
    return 200, {"ok": True, "bytes": got}


ROUTES = {
    ("POST", "/api/auth/request_code.php"): request_code,
    ("POST", "/api/auth/verify_code.php"): verify_code,
    ("POST", "/api/auth/qr/create.php"): qr_create,
    ("GET", "/api/auth/qr/poll.php"): qr_poll,
    ("POST", "/api/auth/qr/approve.php"): qr_approve,
    ("GET", "/api/auth/me.php"): me,
    ("POST", "/api/sessions/register.php"): register,
    ("GET", "/api/sessions/list.php"): list_sessions,
    ("POST", "/api/sessions/delete.php"): delete_session,
    ("GET", "/api/account/prices.php"): prices,
    ("POST", "/pay/create.php"): pay_create,
    ("GET", "/pay/check.php"): pay_check,
    ("GET", "/api/2g/servers.php"): servers,
    ("POST", "/api/2g/activate.php"): activate,
    ("POST", "/api/2g/deactivate.php"): deactivate,
    ("GET", "/api/vk_server.php"): vk_server,
    ("GET", "/api/notifications.php"): notifications_since,
    ("GET", "/api/support/list.php"): support_list,
    ("POST", "/api/support/send.php"): support_send,
    ("GET", "/api/support/unread.php"): support_unread,
    ("GET", "/api/version.php"): get_version,
    ("GET", "/speedtest/ping.txt"): lambda h, q, d: (200, {"ok": True, "pong": now_ms()}),
    ("POST", "/_test/pay"): test_pay,
    ("POST", "/_test/notify"): test_notify,
    ("POST", "/_test/reply"): test_reply,
    ("POST", "/_test/version"): test_version,
    ("POST", "/_test/qr"): test_qr,
}


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8780)
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    server.daemon_threads = True
    print("listening http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
