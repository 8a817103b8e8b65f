#!/usr/bin/env python3
"""Stand-in update server for the app's update check (Updater), on 127.0.0.1.

The real update server can't be had here. This one answers from a data folder:
packages named <name>-<version>.apk, each with optional release notes in
<name>-<version>.txt beside it. GET .../update.json answers the newest version
found there (numeric compare, "1.10" > "1.9") as
{"version": "...", "notes": "...", "apk": "/files/<file>"};
GET /files/<file> serves that package with its length, so the app can show
download progress. Point the app at it with the setting update_url =
http://127.0.0.1:<port>/iptv/update.json.

Usage: python3 stubs/update/update_server.py [--port 8090] [--data stubs/update/data]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

PKG = re.compile(r"^(.+)-(\d+(?:\.\d+)*)\.apk$")


def version_key(v):
    return [int(x) for x in v.split(".")]


def newest(data):
    best = None
    for f in os.listdir(data):
        m = PKG.match(f)
        if m and (best is None or version_key(m.group(2)) > version_key(best[1])):
            best = (f, m.group(2))
    return best


class Handler(BaseHTTPRequestHandler):
    data = "."

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        if path.endswith("/update.json"):
            best = newest(self.data)
            if best is None:
                return self.send(404, b"no package", "text/plain")
            f, version = best
            notes_file = os.path.join(self.data, f[:-4] + ".txt")
            notes = open(notes_file, encoding="utf-8").read().strip() if os.path.exists(notes_file) else ""
            body = json.dumps({"version": version, "notes": notes, "apk": "/files/" + f}).encode()
            return self.send(200, body, "application/json")
        if path.startswith("/files/"):
            name = os.path.basename(path)
            full = os.path.join(self.data, name)
            if PKG.match(name) and os.path.isfile(full):
                with open(full, "rb") as fh:
                    return self.send(200, fh.read(), "application/vnd.android.package-archive")
        self.send(404, b"not found", "text/plain")


def main():
    ap = argparse.ArgumentParser(description="Stand-in update server (127.0.0.1)")
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    a = ap.parse_args()
    Handler.data = a.data
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("update server on http://127.0.0.1:%d/iptv/update.json, data %s" % (a.port, a.data), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
