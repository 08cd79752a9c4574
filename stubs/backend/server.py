#!/usr/bin/env python3
"""Stand-in for the bee app's backend API (served under api.honeyfarm.example,
api.bee-app.example, api.hive-portal.example, api.apiary-app.example) and for the
Aliyun OSS bucket endpoint oss.bee-app.example. HTTPS on 127.0.0.1:443, in-memory state.
Usage: server.py CERT.pem KEY.pem  (or env BACKEND_CERT / BACKEND_KEY)."""
import hashlib, html, json, mimetypes, os, secrets, ssl, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

OSS_HOST = "oss.bee-app.example"
OSS = "https://" + OSS_HOST + "/"
HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
users, posts, replies, favs, objs, cates, articles = {}, [], [], [], {}, [], []


def now():
    return time.strftime("%Y-%m-%d %H:%M")


def load_seed():
    seed = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
    cates[:] = [{"id": str(c["id"]), "name": c["name"]} for c in seed["cates"]]
    png = open(os.path.join(HERE, "cover.png"), "rb").read()
    for i, a in enumerate(seed["articles"], 1):
        articles.append(dict(a, id=str(i), hits=int(a.get("hits", 0)), shijian=now()))
        objs[a["cover"]] = png


def err(msg):
    return {"status": 0, "msg": msg}


def cate_name(cid):
    return next((c["name"] for c in cates if c["id"] == cid), "")


def find(lst, id):
    return next((x for x in lst if x["id"] == id), None)


def row(p):
    return {"id": p["id"], "cate": cate_name(p["cid"]), "title": p["title"], "info": p["info"],
            "shijian": p["shijian"], "hits": str(p["hits"]),
            "reply": str(sum(r["fid"] == p["id"] for r in replies))}


def page_of(f, lst):
    try:
        n = max(1, int(f.get("page", "1")))
    except ValueError:
        n = 1
    return {"status": 1, "result": [row(p) for p in lst[(n - 1) * 10:n * 10]]}


def newest(lst):
    return sorted(lst, key=lambda x: -int(x["id"]))


def user_of(f):
    u = users.get(f.get("uid", ""))
    return u if u and f.get("auth") and secrets.compare_digest(u["auth"], f["auth"]) else None


def authed(fn):
    def w(f):
        u = user_of(f)
        return fn(f, u) if u else err("请先登录")
    return w


# ---- JSON API (POST) ----

def home(f):
    arts = newest(articles)
    return {"status": 1, "side": [{"cover": OSS + a["cover"]} for a in arts[:5]],
            "forum": [row(p) for p in newest(posts)[:10]],
            "article": [{k: str(a[k]) for k in ("id", "title", "info", "shijian", "hits")} for a in arts[:10]]}


def forumlist(f):
    cid = f.get("cid", "new")
    return page_of(f, [p for p in newest(posts) if cid == "new" or p["cid"] == cid])


def search(f):
    kw = f.get("keyword", "").strip()
    if not kw:
        return err("请输入关键词")
    return page_of(f, [p for p in newest(posts) if kw in p["title"] or kw in p["info"]])


@authed
def my_forum(f, u):
    return page_of(f, [p for p in newest(posts) if p["uid"] == u["uid"]])


@authed
def my_fav(f, u):
    return page_of(f, [find(posts, fid) for uid, fid in reversed(favs) if uid == u["uid"]])


def cate(f):
    return {"status": 1, "result": cates}


@authed
def add_forum(f, u):
    title, info = f.get("title", "").strip(), f.get("info", "").strip()
    if not title or not info:
        return err("标题和内容不能为空")
    if not cate_name(f.get("cid", "")):
        return err("分类不存在")
    posts.append({"id": str(len(posts) + 1), "uid": u["uid"], "cid": f["cid"], "title": title,
                  "info": info, "photos": [k for k in f.get("photo", "").split(",") if k],
                  "hits": 0, "shijian": now()})
    return {"status": 1, "msg": "发布成功"}


@authed
def add_reply(f, u):
    if not find(posts, f.get("id")):
        return err("帖子不存在")
    info = f.get("info", "").strip()
    if not info:
        return err("评论内容不能为空")
    replies.append({"fid": f["id"], "uid": u["uid"], "info": info, "shijian": now()})
    return {"status": 1, "msg": "评论成功"}


@authed
def add_fav(f, u):
    if not find(posts, f.get("id")):
        return err("帖子不存在")
    if (u["uid"], f["id"]) in favs:
        return err("已收藏")
    favs.append((u["uid"], f["id"]))
    return {"status": 1, "msg": "收藏成功"}


def login_result(u, msg):
    return {"status": 1, "msg": msg, "result": {"uid": u["uid"], "auth": u["auth"]}}


def reg(f):
    name, pw = f.get("username", "").strip(), f.get("password", "")
    if not name or not pw:
        return err("用户名和密码不能为空")
    if any(u["username"] == name for u in users.values()):
        return err("用户名已存在")
    uid = str(len(users) + 1)
    users[uid] = u = {"uid": uid, "username": name, "password": pw, "nickname": name,
                      "avatar": "", "auth": secrets.token_hex(16)}
    return login_result(u, "注册成功")


def login(f):
    name, pw = f.get("username", "").strip(), f.get("password", "")
    u = next((u for u in users.values() if u["username"] == name), None)
    if not u or u["password"] != pw:
        return err("用户名或密码错误")
    return login_result(u, "登录成功")


@authed
def user_view(f, u):
    return {"status": 1, "result": {"username": u["username"], "nickname": u["nickname"],
                                    "avatar": OSS + u["avatar"] if u["avatar"] else ""}}


@authed
def user_save(f, u):
    key, val = f.get("key"), f.get("val", "").strip()
    if key not in ("nickname", "avatar"):
        return err("参数错误")
    if not val:
        return err("内容不能为空")
    u[key] = val
    return {"status": 1, "msg": "保存成功"}


POST = {"/index/home": home, "/forum/forumlist": forumlist, "/forum/search": search,
        "/forum/my_forum": my_forum, "/forum/my_fav": my_fav, "/forum/cate": cate,
        "/forum/add_forum": add_forum, "/forum/add_reply": add_reply, "/forum/add_fav": add_fav,
        "/user/reg": reg, "/user/login": login, "/user/view": user_view, "/user/save": user_save}


# ---- HTML pages (GET) ----

def page(title, body):
    e = html.escape(title)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" '
            'content="width=device-width,initial-scale=1"><title>%s</title></head>'
            '<body><h1>%s</h1>%s</body></html>' % (e, e, body))


def para(text):
    return "".join("<p>%s</p>" % html.escape(l) for l in text.splitlines() if l.strip())


def forum_view(q):
    p = find(posts, q.get("id"))
    if not p:
        return None
    p["hits"] += 1
    e = html.escape
    b = '<div class="meta">%s · %s · %s · 浏览 %d</div>' % (
        e(cate_name(p["cid"])), e(users[p["uid"]]["nickname"]), p["shijian"], p["hits"])
    b += para(p["info"]) + "".join('<img src="%s%s" style="max-width:100%%">' % (OSS, e(k, True))
                                   for k in p["photos"])
    b += '<p><button onclick="beeschina.zan(\'%s\')">赞</button></p><h2>评论</h2>' % p["id"]
    rs = [r for r in replies if r["fid"] == p["id"]]
    b += "".join('<div class="reply"><b>%s</b> %s<p>%s</p></div>' % (
        e(users[r["uid"]]["nickname"]), r["shijian"], e(r["info"])) for r in rs) or "<p>暂无评论</p>"
    return page(p["title"], b)


def article_view(q):
    a = find(articles, q.get("id"))
    if not a:
        return None
    a["hits"] += 1
    return page(a["title"], '<div class="meta">%s · 浏览 %d</div><img src="%s%s" style="max-width:100%%">%s'
                % (a["shijian"], a["hits"], OSS, html.escape(a["cover"], True), para(a["text"])))


def about(q):
    return page("关于我们", "<p>本应用是面向养蜂人的手机应用：蜂农技术交流，蜂产品直销。</p>"
                            "<p>在论坛发布供求信息、交流养蜂技术、分享蜜源信息，阅读养蜂文章。</p>")


GET = {"/forum/view": forum_view, "/article/view": article_view, "/index/about": about}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def send(self, code, body=b"", ctype=None, headers=()):
        self.send_response(code)
        if ctype:
            self.send_header("Content-Type", ctype)
        for k, v in headers:
            self.send_header(k, v)
        if code != 204:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def is_oss(self):
        return self.headers.get("Host", "").split(":")[0].lower() == OSS_HOST

    def oss(self, data=None):
        key = unquote(urlsplit(self.path).path.lstrip("/"))
        rid = [("x-oss-request-id", uuid.uuid4().hex.upper()[:24])]
        with LOCK:
            if self.command == "PUT":
                objs[key] = data
                tag = '"%s"' % hashlib.md5(data).hexdigest().upper()
                return self.send(200, headers=rid + [("ETag", tag)])
            if self.command == "DELETE":
                objs.pop(key, None)
                return self.send(204, headers=rid)
            obj = objs.get(key)
        if obj is None:
            return self.send_json(err("文件不存在"), 404)
        ctype = mimetypes.guess_type(key)[0] or "application/octet-stream"
        self.send(200, obj, ctype, rid)

    def do_GET(self):
        u = urlsplit(self.path)
        fn = GET.get(u.path)
        if self.is_oss() or not fn:
            return self.oss()
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        with LOCK:
            out, code = fn(q), 200
        if out is None:
            out, code = page("页面不存在", "<p>内容不存在或已删除。</p>"), 404
        self.send(code, out.encode(), "text/html; charset=utf-8")

    def do_PUT(self):
        self.oss(self.body())

    do_DELETE = do_PUT

    def do_POST(self):
        data = self.body()
        fn = POST.get(urlsplit(self.path).path)
        if not fn or self.is_oss():
            return self.send_json(err("接口不存在"), 404)
        f = {k: v[0] for k, v in parse_qs(data.decode("utf-8", "replace"), keep_blank_values=True).items()}
        with LOCK:
            out = fn(f)
        self.send_json(out)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, sock, addr):
        sock.settimeout(60)
        s = self.ctx.wrap_socket(sock, server_side=True)
        try:
            self.RequestHandlerClass(s, addr, self)
        finally:
            s.close()

    def handle_error(self, request, addr):
        if not isinstance(sys.exc_info()[1], OSError):
            super().handle_error(request, addr)


def main():
    cert = sys.argv[1] if len(sys.argv) > 1 else os.environ["BACKEND_CERT"]
    key = sys.argv[2] if len(sys.argv) > 2 else os.environ["BACKEND_KEY"]
    load_seed()
    srv = Server(("127.0.0.1", 443), Handler)
    srv.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.ctx.load_cert_chain(cert, key)
    sys.stderr.write("listening on 127.0.0.1:443\n")
    srv.serve_forever()


if __name__ == "__main__":
    main()
