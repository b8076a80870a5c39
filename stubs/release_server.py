#!/usr/bin/env python3
"""Stand-in for the app's release server (the real one can't be had here).

Serves, on this machine only, the releases found in a folder:
  GET /latest.json   {"version", "url", "notes"} of the newest release, computed from the files
  GET /files/NAME    the release file itself
A release is a file NAME-VERSION.apk (VERSION dotted numbers, e.g. app-1.2.0.apk); its notes are
read from NAME-VERSION.txt beside it when present. The app asks the address in its string
resource update_server_url (http://127.0.0.1:8765).

  python3 stubs/release_server.py --dir RELEASES [--port 8765]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RELEASE = re.compile(r'^.+-(\d+(?:\.\d+)*)\.apk$')


def newest_release(folder):
    """(file name, version) of the highest version in folder, or None."""
    found = []
    for name in os.listdir(folder):
        match = RELEASE.match(name)
        if match:
            found.append((tuple(int(p) for p in match.group(1).split('.')), name, match.group(1)))
    if not found:
        return None
    _, name, version = max(found)
    return name, version


def make_handler(folder):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, body, content_type):
            self.send_response(status)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if self.path == '/latest.json':
                release = newest_release(folder)
                if release is None:
                    return self.send(404, b'no release', 'text/plain')
                name, version = release
                notes_path = os.path.join(folder, name[:-len('.apk')] + '.txt')
                notes = open(notes_path, encoding='utf-8').read() if os.path.exists(notes_path) else ''
                host = self.headers.get('Host') or '%s:%d' % self.server.server_address[:2]
                body = json.dumps({'version': version, 'url': 'http://%s/files/%s' % (host, name),
                                   'notes': notes}, ensure_ascii=False).encode('utf-8')
                return self.send(200, body, 'application/json; charset=utf-8')
            name = self.path[len('/files/'):] if self.path.startswith('/files/') else ''
            path = os.path.join(folder, name)
            if name and '/' not in name and RELEASE.match(name) and os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.send(200, f.read(), 'application/vnd.android.package-archive')
            self.send(404, b'not found', 'text/plain')

        def log_message(self, *args):
            pass
    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--dir', required=True, help='folder holding the release files')
    parser.add_argument('--port', type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(os.path.abspath(args.dir)))
    print('release server on http://127.0.0.1:%d serving %s' % (args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
