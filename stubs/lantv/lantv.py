#!/usr/bin/env python3
"""Stand-in LAN TV (a real TV can't be had here): a DLNA renderer and an AirPlay receiver in one.

It answers SSDP M-SEARCH (UDP), DNS-SD PTR queries for _airplay._tcp.local (UDP) and, over HTTP,
the device description, AVTransport SOAP (SetAVTransportURI, Play, Seek, Pause, Stop,
GetPositionInfo, GetTransportInfo) and AirPlay's /play, /scrub, /stop. Its name comes from
data/tv.json. Given a stream it really pulls it (an HLS playlist and its segments, live or not,
or a plain file), counting bytes, and reports its position; GET /status shows that as JSON.
It prints one JSON line with its ports once it listens.
"""
import argparse, json, os, re, socket, struct, threading, time, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AVT = "urn:schemas-upnp-org:service:AVTransport:1"
AIRPLAY = "_airplay._tcp.local"


class Tv:
    def __init__(self, name):
        self.name, self.lock = name, threading.Lock()
        self.uri, self.state, self.bytes, self.base, self.since, self.gen, self.error = None, "STOPPED", 0, 0.0, None, 0, None

    def position(self):
        with self.lock:
            return self.base + (time.time() - self.since if self.state == "PLAYING" and self.since else 0.0)

    def load(self, uri):
        with self.lock:
            self.gen += 1
            self.uri, self.state, self.bytes, self.base, self.since, self.error = uri, "STOPPED", 0, 0.0, None, None

    def play(self):
        with self.lock:
            if self.uri is None or self.state == "PLAYING":
                return
            self.state, self.since, g, uri = "PLAYING", time.time(), self.gen, self.uri
        threading.Thread(target=self.pull, args=(g, uri), daemon=True).start()

    def seek(self, seconds):
        with self.lock:
            self.base, self.since = float(seconds), time.time()

    def stop(self):
        with self.lock:
            self.gen += 1
            self.state, self.base, self.since = "STOPPED", 0.0, None

    def alive(self, g):
        with self.lock:
            return self.gen == g

    def got(self, g, n):
        with self.lock:
            if self.gen == g:
                self.bytes += n

    def fetch(self, g, url):
        """Reads url fully (counting its bytes); returns (content type, body when it is a playlist)."""
        with urllib.request.urlopen(url, timeout=20) as r:
            ctype, first, body = r.headers.get("Content-Type", ""), True, b""
            while self.alive(g):
                chunk = r.read(65536)
                if not chunk:
                    break
                self.got(g, len(chunk))
                if first and ("mpegurl" in ctype.lower() or chunk.startswith(b"#EXTM3U")):
                    body = chunk + r.read()
                    self.got(g, len(body) - len(chunk))
                    return ctype, body.decode("utf-8", "replace")
                first = False
        return ctype, None

    def pull(self, g, uri):
        try:
            _, text = self.fetch(g, uri)
            done, playlist = set(), uri
            while text is not None and self.alive(g):
                lines = [l.strip() for l in text.splitlines() if l.strip()]
                variants = [l for i, l in enumerate(lines) if not l.startswith("#") and i and lines[i - 1].startswith("#EXT-X-STREAM-INF")]
                if variants:  # master playlist: take the first rendition
                    playlist = urllib.parse.urljoin(playlist, variants[0])
                    _, text = self.fetch(g, playlist)
                    continue
                for l in lines:
                    if not l.startswith("#"):
                        u = urllib.parse.urljoin(playlist, l)
                        if u not in done and self.alive(g):
                            done.add(u)
                            self.fetch(g, u)
                if "#EXT-X-ENDLIST" in text:
                    break
                m = re.search(r"#EXT-X-TARGETDURATION:(\d+)", text)
                time.sleep(max(1, int(m.group(1)) if m else 2) / 2)
                _, text = self.fetch(g, playlist)
        except Exception as e:  # a real TV shows an error and stays on
            with self.lock:
                if self.gen == g:
                    self.error = str(e)

    def status(self):
        with self.lock:
            s = {"name": self.name, "uri": self.uri, "state": self.state, "bytes": self.bytes, "error": self.error}
        s["position"] = self.position()
        return s


def hms(s):
    s = int(s)
    return "%d:%02d:%02d" % (s // 3600, s // 60 % 60, s % 60)


def secs(t):
    h, m, s = (t.split(":") + ["0", "0"])[:3]
    return int(h) * 3600 + int(m) * 60 + float(s)


def make_handler(tv, conf):
    class H(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def send(self, code, body=b"", ctype="text/xml; charset=\"utf-8\""):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            p = urllib.parse.urlparse(self.path)
            if p.path == "/description.xml":
                x = ('<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>'
                     '<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>%s</friendlyName>'
                     '<manufacturer>stand-in</manufacturer><modelName>%s</modelName><UDN>uuid:%s</UDN><serviceList><service>'
                     '<serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>'
                     '<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>'
                     '<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList></device></root>'
                     % (xml_esc(tv.name), xml_esc(conf.get("model", "")), conf.get("uuid", ""), AVT))
                return self.send(200, x.encode())
            if p.path == "/scrub":
                return self.send(200, ("duration: 0.000000\nposition: %.6f\n" % tv.position()).encode(), "text/parameters")
            if p.path == "/status":
                return self.send(200, json.dumps(tv.status()).encode(), "application/json")
            self.send(404)

        def do_POST(self):
            p = urllib.parse.urlparse(self.path)
            body = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0)).decode("utf-8", "replace")
            if p.path == "/AVTransport/control":
                return self.soap(self.headers.get("SOAPACTION", "").strip('"').split("#")[-1], body)
            if p.path == "/play":
                params = dict(l.split(":", 1) for l in body.splitlines() if ":" in l)
                tv.load(params.get("Content-Location", "").strip())
                tv.play()
                return self.send(200, b"", "text/plain")
            if p.path == "/scrub":
                tv.seek(float(urllib.parse.parse_qs(p.query).get("position", ["0"])[0]))
                return self.send(200, b"", "text/plain")
            if p.path == "/stop":
                tv.stop()
                return self.send(200, b"", "text/plain")
            self.send(404)

        def soap(self, action, body):
            def arg(n):
                m = re.search(r"<%s>(.*?)</%s>" % (n, n), body, re.S)
                return xml_unesc(m.group(1)) if m else ""
            out = ""
            if action == "SetAVTransportURI":
                tv.load(arg("CurrentURI"))
            elif action == "Play":
                tv.play()
            elif action == "Seek":
                tv.seek(secs(arg("Target")))
            elif action in ("Stop", "Pause"):
                tv.stop()
            elif action == "GetPositionInfo":
                st = tv.status()
                out = "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackURI>%s</TrackURI><RelTime>%s</RelTime><AbsTime>%s</AbsTime>" % (
                    xml_esc(st["uri"] or ""), hms(st["position"]), hms(st["position"]))
            elif action == "GetTransportInfo":
                out = "<CurrentTransportState>%s</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>" % tv.status()["state"]
            else:
                return self.send(500, b"<s:Envelope><s:Body><s:Fault><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>")
            env = ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
                   '<u:%sResponse xmlns:u="%s">%s</u:%sResponse></s:Body></s:Envelope>' % (action, AVT, out, action))
            self.send(200, env.encode())
    return H


def xml_esc(s):
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def xml_unesc(s):
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", '"').replace("&amp;", "&")


def ssdp_loop(sock, host, http_port, conf):
    while True:
        data, peer = sock.recvfrom(4096)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH"):
            continue
        st = next((l.split(":", 1)[1].strip() for l in text.splitlines() if l.lower().startswith("st:")), "")
        if st not in ("ssdp:all", AVT, "urn:schemas-upnp-org:device:MediaRenderer:1", "upnp:rootdevice"):
            continue
        reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://%s:%d/description.xml\r\n"
                 "SERVER: stand-in/1.0 UPnP/1.0\r\nST: %s\r\nUSN: uuid:%s::%s\r\n\r\n" % (host, http_port, st, conf.get("uuid", ""), st))
        sock.sendto(reply.encode(), peer)


def dns_name(n):
    return b"".join(bytes([len(p)]) + p.encode() for p in n.split(".")) + b"\0"


def rr(name, rtype, data, cls=0x8001, ttl=120):
    return dns_name(name) + struct.pack(">HHIH", rtype, cls, ttl, len(data)) + data


def mdns_loop(sock, host, http_port, name):
    inst, target = "%s.%s" % (name, AIRPLAY), "lantv.local"
    while True:
        data, peer = sock.recvfrom(4096)
        if len(data) < 12 or data[2] & 0x80 or dns_name(AIRPLAY).lower() not in data.lower():
            continue
        answers = [rr(AIRPLAY, 12, dns_name(inst), 1)]
        extra = [rr(inst, 33, struct.pack(">HHH", 0, 0, http_port) + dns_name(target)),
                 rr(inst, 16, b"\x0cmodel=LanTv1"), rr(target, 1, socket.inet_aton(host))]
        msg = struct.pack(">HHHHHH", struct.unpack(">H", data[:2])[0], 0x8400, 0, 1, 0, len(extra)) + b"".join(answers + extra)
        sock.sendto(msg, peer)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1", help="address to listen on and to announce")
    ap.add_argument("--ssdp", type=int, default=1900, help="SSDP port (0: any free one)")
    ap.add_argument("--mdns", type=int, default=5353, help="DNS-SD port (0: any free one)")
    ap.add_argument("--http", type=int, default=0, help="HTTP port (0: any free one)")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    a = ap.parse_args()
    conf = json.load(open(os.path.join(a.data, "tv.json")))
    tv = Tv(conf["name"])
    http = ThreadingHTTPServer((a.host, a.http), make_handler(tv, conf))
    http.daemon_threads = True
    socks = []
    for port in (a.ssdp, a.mdns):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind((a.host, port))
        socks.append(s)
    hp = http.server_address[1]
    threading.Thread(target=ssdp_loop, args=(socks[0], a.host, hp, conf), daemon=True).start()
    threading.Thread(target=mdns_loop, args=(socks[1], a.host, hp, conf["name"]), daemon=True).start()
    print(json.dumps({"ssdp": socks[0].getsockname()[1], "mdns": socks[1].getsockname()[1], "http": hp, "name": tv.name}), flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
