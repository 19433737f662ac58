"""Stand-in for the municipality's server on localhost:8000, standard library only.
GET /api/v1/notification/?offset=N: notifications.json from the N-th on, 20 a page.
POST /api/v1/gcm/ {"device_id", "registration_id"}: stores and prints a device's registration."""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "notifications.json")
registrations = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/v1/notification/":
            return self.answer(404, {"message": "not found"})
        try:
            offset = int(parse_qs(url.query).get("offset", ["0"])[0])
        except ValueError:
            return self.answer(400, {"message": "offset must be a number"})
        with open(DATA, encoding="utf-8") as f:
            items = json.load(f)
        self.answer(200, {"meta": {"total_count": len(items)}, "objects": items[offset:offset + 20]})

    def do_POST(self):
        if self.path != "/api/v1/gcm/":
            return self.answer(404, {"message": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = {}
        device, registration = body.get("device_id"), body.get("registration_id")
        if not device or not registration:
            return self.answer(400, {"message": "device_id and registration_id are required"})
        registrations[device] = registration
        print(f"registered device {device}: {registration}", flush=True)
        self.answer(200, {"message": "registered"})


ThreadingHTTPServer(("localhost", 8000), Handler).serve_forever()
