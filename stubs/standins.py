# Stands in for the https hosts DED VPN talks to, in one process on 127.0.0.1:443, chosen by the
# Host header: the account service (account-service.example, with its Telegram login page on
# shop.vendor.example), the subscription panel (panel.example, legacy-a.example, legacy-b.example,
# sub.example), the update feed (updates.example), and the probe and web-service endpoints the app
# checks. Account state lives in memory while the process runs. Usage: standins.py [cert+key.pem]
import base64
import hashlib
import json
import re
import secrets
import ssl
import sys
import threading
import time
from decimal import Decimal, InvalidOperation
from http import HTTPStatus
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

HERE = Path(__file__).resolve().parent
RUN = HERE / "run"
PANEL_DIRS = [RUN / "panel", HERE / "panel"]  # files written at run time win over committed samples
SAFE_NAME = r"[A-Za-z0-9_-][A-Za-z0-9_.-]*"

PLANS = [
    {"id": "m1", "title": "1 месяц", "rubPrice": "199 ₽", "days": 30, "featured": True},
    {"id": "w1", "title": "7 дней", "rubPrice": "59 ₽", "days": 7, "featured": False},
    {"id": "y1", "title": "12 месяцев", "rubPrice": "1 790 ₽", "days": 365, "featured": False},
]
SEEDED_DEVICE = {"hwid": "tablet-1", "deviceModel": "Unknown device", "platform": "Android", "osVersion": "13"}
TOKEN_HEADERS = {"web": "X-Web-Session-Token", "tg": "X-Android-Telegram-Token"}
TELEGRAM_URL = "https://t.me/dedvpn_example_bot?start=renew"
RETURN_URL = "https://portal.example/android/telegram/return#{}.{}"
PAY_PAGE = """<!doctype html><meta charset="utf-8"><title>Оплата</title>
<p>Оплата не выполнена: заказ ожидает оплаты</p><p>Заказ {id}, {title}, {price}</p>
"""

LOCK = threading.Lock()  # every request runs under it, so the tables below need no other locking
codes = {}        # email -> six-digit code waiting to be verified
sends = {}        # email -> times of recent send-code requests
users = {}        # user id -> {"id", "name", "sub": subscription token or None, "orders": [order ids]}
email_users = {}  # email -> user id
sessions = {}     # session token -> (kind "web" or "tg", user id)
attempts = {}     # Telegram attempt -> {"hash": proof hash, "receipt": receipt once the page was opened}
orders = {}       # order id -> {"id", "user", "plan", "status", "paymentId", "createdAt"}
devices = {}      # subscription token -> {hwid: device seen by the panel}


class Reply(Exception):
    """A finished answer; raised to stop early with an error, or returned."""

    def __init__(self, status, body=None, headers=()):
        super().__init__(status)
        if body is None and status >= 400:
            body = json.dumps({"error": HTTPStatus(status).phrase}).encode()
            headers = [("Content-Type", "application/json")]
        self.status, self.body, self.headers = status, body or b"", list(headers)


def as_json(data):
    return Reply(200, json.dumps(data, ensure_ascii=False).encode(), [("Content-Type", "application/json; charset=utf-8")])


def text(status, body, kind="text/html"):
    return Reply(status, body.encode(), [("Content-Type", kind + "; charset=utf-8")])


# ---- account service ------------------------------------------------------------------------

def new_user(name, sub):
    user = {"id": "u" + secrets.token_hex(4), "name": name, "sub": sub, "orders": []}
    users[user["id"]] = user
    return user


def new_session(kind, user):
    token = secrets.token_urlsafe(32)
    sessions[token] = (kind, user["id"])
    return token


def signed_in(handler, *kinds):
    for kind in kinds:
        found = sessions.get(handler.headers.get(TOKEN_HEADERS[kind]) or "")
        if found and found[0] == kind:
            return users[found[1]]
    raise Reply(401)


def field(body, name):
    value = body.get(name)
    return value.strip() if isinstance(value, str) else ""


def send_code(body):
    email = field(body, "email").lower()
    if len(email) > 254 or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise Reply(400)
    now = time.time()
    recent = [t for t in sends.get(email, []) if now - t < 60]
    if len(recent) >= 3:
        raise Reply(429)
    sends[email] = recent + [now]
    codes[email] = f"{secrets.randbelow(10 ** 6):06d}"
    print(f"code for {email}: {codes[email]}", flush=True)  # stands in for the mail
    return {}


def verify_code(body):
    email, code = field(body, "email").lower(), field(body, "code")
    if not code or codes.get(email) != code:
        raise Reply(401)
    del codes[email]
    if email not in email_users:
        email_users[email] = new_user(email, None if email.startswith("nosub") else "demo")["id"]
    return {"webSessionToken": new_session("web", users[email_users[email]]), "email": email}


def telegram_start(body):
    proof_hash = field(body, "proofHash").lower()
    if not re.fullmatch(r"[0-9a-f]{64}", proof_hash):
        raise Reply(400)
    attempt = secrets.token_urlsafe(32)
    attempts[attempt] = {"hash": proof_hash, "receipt": None}
    return {"attempt": attempt}


def telegram_redeem(body):
    attempt = attempts.get(field(body, "attempt"))
    proof = field(body, "proof")
    if (not attempt or not attempt["receipt"] or field(body, "receipt") != attempt["receipt"]
            or hashlib.sha256(proof.encode()).hexdigest() != attempt["hash"]):
        raise Reply(401)
    del attempts[field(body, "attempt")]
    user = new_user("@tg_user", "demo")
    return {"sessionToken": new_session("tg", user), "displayName": user["name"]}


def profile(user, kind):
    sub = user["sub"]
    data = {"remnawaveUser": {"subscriptionUrl": f"https://panel.example/sub/{sub}"} if sub else None}
    if kind == "tg":
        data["telegramUrl"] = TELEGRAM_URL
    return data


def sub_devices(sub):
    return devices.setdefault(sub, {SEEDED_DEVICE["hwid"]: dict(SEEDED_DEVICE)})


def device_list(user):
    if not user["sub"]:
        return {"devices": [], "total": 0, "limit": 0}
    items = list(sub_devices(user["sub"]).values())
    return {"devices": items, "total": len(items), "limit": 3}


def price(value, displayed=False):
    """The number in a price: "1 790 ₽" -> 1790 for a displayed price, "299.90" -> 299.9 otherwise."""
    value = str(value).strip()
    if displayed:
        value = re.sub(r"[^0-9,.]", "", value).replace(",", ".")
    try:
        return Decimal(value)
    except InvalidOperation:
        return None


def own_order(user, order_id):
    order = orders.get(order_id)
    if not order or order["user"] != user["id"]:
        raise Reply(404)
    return order


def cabinet(handler, method, path, kind, body):
    """Signed-in paths that exist both under /api/web (email) and /api (Telegram)."""
    order_path = re.fullmatch(r"orders/(" + SAFE_NAME + ")", path)
    known = {"devices", "devices/delete", "history", "orders", "payments/platega"}
    if not (method == "POST" and path in known or method == "GET" and order_path):
        raise Reply(404)
    user = signed_in(handler, kind)
    if order_path:
        order = own_order(user, order_path[1])
        return {"id": order["id"], "status": order["status"], "paymentId": order["paymentId"]}
    if path == "devices":
        return device_list(user)
    if path == "devices/delete":
        if not user["sub"] or sub_devices(user["sub"]).pop(field(body, "hwid"), None) is None:
            raise Reply(404)
        return device_list(user)
    if path == "history":
        mine = [orders[i] for i in reversed(user["orders"])]
        return {"orders": [{k: o[k] for k in ("id", "status", "plan", "createdAt")} for o in mine]}
    if path == "orders":
        plan = next((p for p in PLANS if p["id"] == body.get("planId")), None)
        if not plan:
            raise Reply(404)
        if price(body.get("expectedAmount")) != price(plan["rubPrice"], displayed=True):
            raise Reply(409)
        order = {"id": "o" + secrets.token_hex(6), "user": user["id"], "plan": plan,
                 "status": "PENDING", "paymentId": None, "createdAt": int(time.time())}
        orders[order["id"]] = order
        user["orders"].append(order["id"])
        return {"id": order["id"]}
    order = own_order(user, field(body, "orderId"))  # payments/platega
    if order["status"] != "PENDING":
        raise Reply(409)
    order["paymentId"] = order["paymentId"] or "p" + secrets.token_hex(6)
    return {"url": f"https://account-service.example/pay/{order['id']}"}


def account_site(handler, method, path, query, body):
    if method == "GET" and path.startswith("/pay/"):
        order = orders.get(path[5:]) or {}
        if not order:
            raise Reply(404)
        return text(200, PAY_PAGE.format(id=order["id"], title=order["plan"]["title"], price=order["plan"]["rubPrice"]))
    route = (method, path)
    if route == ("GET", "/api/config"):
        return {"plans": PLANS}
    if route == ("POST", "/api/web/email/send-code"):
        return send_code(body)
    if route == ("POST", "/api/web/email/verify"):
        return verify_code(body)
    if route == ("POST", "/api/android/telegram/start"):
        return telegram_start(body)
    if route == ("POST", "/api/android/telegram/redeem"):
        return telegram_redeem(body)
    if route == ("POST", "/api/android/telegram/revoke"):
        signed_in(handler, "tg")
        del sessions[handler.headers[TOKEN_HEADERS["tg"]]]
        return {}
    if route == ("GET", "/api/web/session"):
        return profile(signed_in(handler, "web"), "web")
    if route == ("GET", "/api/android/telegram/session"):
        return profile(signed_in(handler, "tg"), "tg")
    if route in (("GET", "/api/web/referral"), ("GET", "/api/referral")):
        user = signed_in(handler, "web" if path.startswith("/api/web/") else "tg")
        return {"enabled": True, "url": f"https://shop.example/r/{user['id']}", "affiliate": {"effectivePercent": 12.5}}
    if path.startswith("/api/web/"):
        return cabinet(handler, method, path[len("/api/web/"):], "web", body)
    if path.startswith("/api/"):
        return cabinet(handler, method, path[len("/api/"):], "tg", body)
    raise Reply(404)


def telegram_page(handler, method, path, query, body):
    """The Telegram login page: it 'confirms' at once and sends the browser back to the app."""
    if (method, path) != ("GET", "/api/android/telegram/open"):
        raise Reply(404)
    attempt_id = query.get("attempt", [""])[0]
    attempt = attempts.get(attempt_id)
    if not attempt:
        raise Reply(404)
    attempt["receipt"] = attempt["receipt"] or secrets.token_urlsafe(32)
    return Reply(302, b"", [("Location", RETURN_URL.format(attempt_id, attempt["receipt"]))])


# ---- subscription panel ---------------------------------------------------------------------

def read_headers(path):
    """'Name: value' lines; a value that is not ASCII is sent as base64:<UTF-8>, which the app decodes."""
    headers = []
    for line in path.read_text(encoding="utf-8").splitlines() if path.is_file() else []:
        name, colon, value = line.partition(":")
        if colon and name.strip() and not line.lstrip().startswith("#"):
            value = value.strip()
            if not value.isascii():
                value = "base64:" + base64.b64encode(value.encode()).decode()
            headers.append((name.strip(), value))
    return headers


def panel_site(handler, method, path, query, body):
    match = re.fullmatch(r"/sub/([A-Za-z0-9_-]+)", path)
    if method != "GET" or not match:
        raise Reply(404)
    token = match[1]
    folder = next((d for d in PANEL_DIRS if (d / token).is_file() or (d / f"{token}.status").is_file()), None)
    if not folder:
        raise Reply(404)
    status_file = folder / f"{token}.status"
    status = int(status_file.read_text().strip()) if status_file.is_file() else 200
    content = (folder / token).read_bytes() if (folder / token).is_file() and status < 300 else b""
    headers = read_headers(folder / f"{token}.headers")
    if not any(n.lower() == "content-type" for n, _ in headers):
        kind = "application/json" if content.lstrip()[:1] in (b"[", b"{") else "text/plain"
        headers.append(("Content-Type", kind + "; charset=utf-8"))
    hwid = handler.headers.get("x-hwid", "").strip()
    if hwid and 200 <= status < 300:
        sub_devices(token)[hwid] = {
            "hwid": hwid,
            "deviceModel": handler.headers.get("x-device-model", "").strip() or "Unknown device",
            "platform": handler.headers.get("x-device-os", "").strip(),
            "osVersion": handler.headers.get("x-ver-os", "").strip(),  # the app leaves this name empty
        }
    return Reply(status, content, headers)


# ---- update feed, probes, web services ------------------------------------------------------

def update_site(handler, method, path, query, body):
    match = re.fullmatch(r"/android/(" + SAFE_NAME + ")", path)
    if method != "GET" or not match:
        raise Reply(404)
    name = match[1]
    folders = [RUN / "updates"] + ([HERE / "updates"] if name == "update.json" else [])
    for folder in folders:
        if (folder / name).is_file():
            kind = {".json": "application/json", ".apk": "application/vnd.android.package-archive"}
            return Reply(200, (folder / name).read_bytes(),
                         [("Content-Type", kind.get(Path(name).suffix, "application/octet-stream"))])
    raise Reply(404)


PROBES = {  # (host, path) -> status; a 403 shows how a restricted service answers
    ("www.gstatic.com", "/generate_204"): 204,
    ("cp.cloudflare.com", "/generate_204"): 204,
    ("www.google.com", "/generate_204"): 204,
    ("www.youtube.com", "/"): 200,
    ("www.instagram.com", "/"): 403,
    ("web.telegram.org", "/"): 200,
    ("www.tiktok.com", "/"): 200,
}


def probe_site(handler, method, path, query, body):
    host = handler.host
    if host == "www.yandex.ru" and path == "/internet/api/v0/ip":
        return text(200, json.dumps(handler.client_address[0]), "application/json")
    status = PROBES.get((host, path))
    if method != "GET" or status is None:
        raise Reply(404)
    if status == 204:
        return Reply(204)
    return text(status, f"<!doctype html><title>{host}</title><p>Stand-in page of {host}: HTTP {status}</p>\n")


SITES = {"account-service.example": account_site, "shop.vendor.example": telegram_page,
         "updates.example": update_site, "www.yandex.ru": probe_site}
SITES.update({h: panel_site for h in ("panel.example", "legacy-a.example", "legacy-b.example", "sub.example")})
SITES.update({h: probe_site for h, _ in PROBES})


# ---- HTTP over TLS --------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    server_version = "stand-in"

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        try:
            site = SITES.get(self.host)
            if not site:
                raise Reply(404)
            body = self.read_body() if method == "POST" else None
            with LOCK:
                result = site(self, method, url.path, parse_qs(url.query), body)
        except Reply as reply:
            result = reply
        if not isinstance(result, Reply):
            result = as_json(result)
        self.send_response(result.status)
        for name, value in result.headers:
            self.send_header(name, value)
        if result.status != 204:
            self.send_header("Content-Length", str(len(result.body)))
        self.end_headers()
        if result.status != 204:
            self.wfile.write(result.body)

    def read_body(self):
        """The JSON object the app posts; an empty body counts as {}."""
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            raise Reply(400)
        if not isinstance(body, dict):
            raise Reply(400)
        return body

    def log_message(self, format, *args):
        print(f"{getattr(self, 'host', '-')} {format % args}", flush=True)


class TlsServer(ThreadingHTTPServer):
    def __init__(self, address, context):
        super().__init__(address, Handler)
        self.context = context

    def finish_request(self, request, client_address):
        # The handshake runs here, in the connection's own thread; a bare TCP connect (the app's
        # server latency check) just ends without one.
        request.settimeout(15)
        try:
            tls = self.context.wrap_socket(request, server_side=True)
        except OSError:
            return
        try:
            Handler(tls, client_address, self)
        finally:
            tls.close()

    def handle_error(self, request, client_address):
        print(f"connection from {client_address[0]} failed: {sys.exc_info()[1]!r}", flush=True)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1] if len(sys.argv) > 1 else RUN / "standins.pem")
    server = TlsServer(("127.0.0.1", 443), context)
    print("stand-ins listening on https://127.0.0.1:443", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
