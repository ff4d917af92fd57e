#!/usr/bin/env python3
"""Stand-in for the internet radio stations and the RSS feed, which can't be had here.

One small HTTP server on localhost. Usage: python3 stubs/stub_server.py [PORT] [SECONDS]
(PORT defaults to 18090, the port the app's resources name; the server stops by itself after SECONDS, default 3600).

Port PORT serves every route:
  GET /stream, /live     endless audio/mpeg (silent MP3 frames) with an icy-name header; counts its listeners
  GET /7.html            SHOUTcast v1 status page: current,status,peak,max,unique,bitrate,song title
  GET /station.pls, /station.m3u   playlists pointing at /stream
  GET /track.mp3         audio/mpeg with Content-Length and ID3v2 tags (title, artist, album, year)
  GET /page.html         a text/html page
  GET /feed.xml          the RSS feed of stubs/feed.xml; POST /feed.xml adds the posted <item> to it
  GET /1.jpg             a small image
PORT+1 answers 404 to /7.html; PORT+2 answers /7.html with a page that is not a status page.
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
BITRATE = 128
MAX_LISTENERS = 100
SONG_TITLE = "Stub Artist - Stub Song, Live"
# MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes, all-zero side info and data (silence)
FRAME = bytes([0xFF, 0xFB, 0x90, 0x64]) + bytes(413)


class Station:
    lock = threading.Lock()
    current = 0
    peak = 0
    clients = set()
    added_items = []


def id3_frame(frame_id, text):
    body = b"\x00" + text.encode("latin-1")
    return frame_id.encode() + len(body).to_bytes(4, "big") + b"\x00\x00" + body


def id3_tag(title, artist, album, year):
    frames = id3_frame("TIT2", title) + id3_frame("TPE1", artist) + id3_frame("TALB", album) + id3_frame("TYER", year)
    size = len(frames)
    synchsafe = bytes([(size >> 21) & 0x7F, (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F])
    return b"ID3\x03\x00\x00" + synchsafe + frames


TRACK = id3_tag("Stub Track", "Stub Artist", "Stub Album", "2020") + FRAME * 40
IMAGE = bytes.fromhex("89504e470d0a1a0a0000000d49484452000000010000000108020000009077"
                      "53de0000000c4944415408d763f8cfc000000301010018dd8db40000000049454e44ae426082")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def base(self):
        return "http://localhost:%d" % self.server.server_address[1]

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        kind = self.server.kind
        if path == "/7.html":
            if kind == "notfound":
                return self.send(404, "text/html", b"<html><body>Not found</body></html>")
            if kind == "plain":
                return self.send(200, "text/html", b"<html><head><title>Stub</title></head><p>Hello</p></html>")
            with Station.lock:
                figures = (Station.current, 1, Station.peak, MAX_LISTENERS, len(Station.clients), BITRATE)
            body = "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % (figures + (SONG_TITLE,))
            return self.send(200, "text/html", body.encode())
        if path in ("/stream", "/live"):
            return self.stream()
        if path == "/station.pls":
            body = "[playlist]\nNumberOfEntries=1\nFile1=%s/stream\nTitle1=Stub Playlist Stream\nLength1=-1\nVersion=2\n"
            return self.send(200, "audio/x-scpls", (body % self.base()).encode())
        if path == "/station.m3u":
            return self.send(200, "audio/x-mpegurl", ("#EXTM3U\n%s/stream\n" % self.base()).encode())
        if path == "/track.mp3":
            return self.send(200, "audio/mpeg", TRACK)
        if path == "/page.html":
            return self.send(200, "text/html", b"<html><body><p>A page, not audio</p></body></html>")
        if path == "/feed.xml":
            with open(os.path.join(HERE, "feed.xml"), encoding="utf-8") as f:
                feed = f.read()
            with Station.lock:
                added = "".join(Station.added_items)
            feed = feed.replace("</channel>", added + "</channel>", 1)
            return self.send(200, "application/rss+xml; charset=utf-8", feed.encode("utf-8"))
        if path == "/1.jpg":
            return self.send(200, "image/png", IMAGE)
        self.send(404, "text/plain", b"not found")

    def do_POST(self):
        if self.path.split("?")[0] != "/feed.xml":
            return self.send(404, "text/plain", b"not found")
        item = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode("utf-8")
        with Station.lock:
            Station.added_items.insert(0, item)
        self.send(200, "text/plain", b"added")

    def stream(self):
        with Station.lock:
            Station.current += 1
            Station.peak = max(Station.peak, Station.current)
            Station.clients.add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", "Stub Radio")
            self.send_header("icy-br", str(BITRATE))
            self.end_headers()
            while not self.server.stopping:
                self.wfile.write(FRAME * 10)
                time.sleep(0.25)
        except OSError:
            pass
        finally:
            with Station.lock:
                Station.current -= 1


def serve(port, kind):
    server = ThreadingHTTPServer(("localhost", port), Handler)
    server.daemon_threads = True
    server.kind = kind
    server.stopping = False
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18090
    seconds = float(sys.argv[2]) if len(sys.argv) > 2 else 3600
    servers = [serve(port, "ok"), serve(port + 1, "notfound"), serve(port + 2, "plain")]
    print("stub server on http://localhost:%d" % port, flush=True)
    time.sleep(seconds)
    for server in servers:
        server.stopping = True
        server.shutdown()


if __name__ == "__main__":
    main()
