#!/usr/bin/env python3
"""Stand-in for the game's download servers: serves the files of one folder over plain HTTP on
127.0.0.1. The program fetches https://<host>/<path> as http://127.0.0.1:<port>/<host>/<path>
when started with -Drmp.server=http://127.0.0.1:<port>, so the folder holds one sub-folder per
host named in the code, e.g. charts.example/files/update.json.

Usage: python3 stubs/serve.py FOLDER [PORT]   (port 8765 unless given)"""
import functools
import http.server
import sys

folder = sys.argv[1]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
    print("serving %s on http://127.0.0.1:%d" % (folder, port), flush=True)
    server.serve_forever()
