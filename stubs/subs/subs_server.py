#!/usr/bin/env python3
"""Stand-in subtitle service (the OpenSubtitles.com REST API v1 calls the app's Subs client makes).

The real service can't be used here, so this answers search, login and download from a data folder:
  data/keys.txt          API keys it accepts, one a line (the app sends its key as Api-Key)
  data/users.tsv         user<TAB>password lines for /login
  data/files/<lang>/*.srt the subtitle files; a file's id is its 1-based place in sorted order
Search matches every word of the query against the file name (dots, dashes and underscores count
as spaces) and filters by the comma-separated languages. Point the app at it with the setting
Store "subs_url" = http://127.0.0.1:<port>/api/v1.
"""
import argparse, json, os, secrets, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=8766)
ap.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data'))
args = ap.parse_args()
tokens = set()


def lines(name):
    p = os.path.join(args.data, name)
    return [l.rstrip('\n') for l in open(p, encoding='utf-8') if l.strip()] if os.path.exists(p) else []


def files():
    root = os.path.join(args.data, 'files')
    out = []
    for lang in sorted(os.listdir(root)):
        for f in sorted(os.listdir(os.path.join(root, lang))):
            if f.endswith('.srt'):
                out.append((lang, f, os.path.join(root, lang, f)))
    return {i + 1: v for i, v in enumerate(out)}


class H(BaseHTTPRequestHandler):
    def send(self, code, body, ctype='application/json'):
        b = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def keyed(self):
        if self.headers.get('Api-Key', '') in lines('keys.txt'):
            return True
        self.send(403, {'message': 'You cannot consume this service'})
        return False

    def do_GET(self):
        u = urllib.parse.urlparse(self.path)
        q = urllib.parse.parse_qs(u.query)
        if u.path == '/api/v1/subtitles':
            if not self.keyed():
                return
            words = q.get('query', [''])[0].lower().split()
            langs = [l for l in q.get('languages', [''])[0].lower().split(',') if l]
            data = []
            for fid, (lang, name, _) in files().items():
                plain = name[:-4].lower().replace('.', ' ').replace('-', ' ').replace('_', ' ')
                if all(w in plain for w in words) and (not langs or lang in langs):
                    data.append({'attributes': {'language': lang, 'release': name[:-4],
                                                'files': [{'file_id': fid, 'file_name': name}]}})
            return self.send(200, {'total_count': len(data), 'data': data})
        if u.path.startswith('/files/'):
            f = files().get(int(u.path.rsplit('/', 1)[1] or 0))
            return self.send(200, open(f[2], 'rb').read(), 'application/x-subrip') if f else self.send(404, {'message': 'not found'})
        self.send(404, {'message': 'not found'})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        if not self.keyed():
            return
        if self.path == '/api/v1/login':
            if '%s\t%s' % (body.get('username'), body.get('password')) not in lines('users.tsv'):
                return self.send(401, {'message': 'Invalid username/password'})
            t = secrets.token_hex(16)
            tokens.add(t)
            return self.send(200, {'token': t, 'status': 200})
        if self.path == '/api/v1/download':
            auth = self.headers.get('Authorization', '')
            if auth and auth.removeprefix('Bearer ') not in tokens:
                return self.send(401, {'message': 'Invalid token'})
            fid = int(body.get('file_id', 0))
            f = files().get(fid)
            if not f:
                return self.send(404, {'message': 'file not found'})
            host = self.headers.get('Host', '127.0.0.1:%d' % args.port)
            return self.send(200, {'link': 'http://%s/files/%d' % (host, fid), 'file_name': f[1]})
        self.send(404, {'message': 'not found'})


ThreadingHTTPServer(('127.0.0.1', args.port), H).serve_forever()
