#!/usr/bin/env python3
"""Stand-in for the ad server, an ad service not rebuilt here: python3 stubs/adserver.py ADS.json [PORT]

POST /ad answers with the ads of ADS.json, "{host}" in them standing for this server; GET /ip with the
caller's address; GET /files/NAME with stubs/files/NAME, 5 s late where the query has "slow"; any other
path, such as a report, with 200. Each request is logged, the ad request with its User-Agent and form."""
import json, mimetypes, os, sys, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind="text/plain", download=None):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        if download:
            self.send_header("Content-Disposition", 'attachment; filename="%s"' % download)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path == "/ip":
            return self.answer(self.client_address[0].encode())
        if not url.path.startswith("/files/"):
            return self.answer(b"")
        name = os.path.basename(url.path)
        path = os.path.join(FILES, name)
        if not os.path.isfile(path):
            return self.send_error(404)
        time.sleep(5 if "slow" in url.query else 0)
        with open(path, "rb") as f:
            self.answer(f.read(), mimetypes.guess_type(name)[0] or "application/octet-stream",
                        name if name.endswith(".apk") else None)

    def do_POST(self):
        form = self.rfile.read(int(self.headers["Content-Length"])).decode()
        print("User-Agent:", self.headers["User-Agent"], dict(urllib.parse.parse_qsl(form, True)), flush=True)
        with open(sys.argv[1]) as f:
            ads = json.loads(f.read().replace("{host}", self.headers["Host"]))
        self.answer(json.dumps({"code": 0, "data": {"ads": ads}}).encode(), "application/json")


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler).serve_forever()
