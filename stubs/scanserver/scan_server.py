#!/usr/bin/env python3
"""Stand-in for the scan server that the command-line scanner (ScanClient) and its wrapper (ScanCliWrapper) talk to.

It serves only what the client code calls, and listens on 127.0.0.1 only:
  GET  /clientimpl/<jar>, /clientimpl/<jar>_md5     the jar given with --jar (read at each request) and its MD5 in hex
  POST <context>/j_spring_security_check           form j_username, j_password: 204 and a session cookie, or 401
  POST <context>/api/v1/scans                       a scan container (JSON); 201 and the Scan made from it
  GET  <context>/api/v1/scans/{scanId}              that Scan, or 404
  GET  <context>/api/v1/scans/ownerEntityKeyToken/{token}?offset=&limit=   a page of the Scans sent with that token
The /api calls answer 401 without a session. Scans are kept in memory; every answer is computed from what was sent.

  python3 stubs/scanserver/scan_server.py --port 8080 --user scanner --password s3cret --jar target/scan.cli.impl-standalone.jar [--context hub]

Two more modes stand in for what the client meets on the way:
  --tls-cert server.crt --tls-key server.key --client-ca client.crt
      HTTPS that requires a client certificate signed by (or equal to) --client-ca; a verified certificate counts as a
      session, so no login is needed.
  --proxy basic|digest
      an HTTP forward proxy instead of the server: it asks for --user/--password as Proxy-Authorization (407) and
      forwards the request to its target, which must be on 127.0.0.1 or localhost.

--port 0 picks a free port. Once listening it prints "Listening on <scheme>://127.0.0.1:<port>" on stdout.
"""
import argparse
import base64
import hashlib
import http.client
import json
import os
import re
import secrets
import ssl
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit


class State:
    def __init__(self, args):
        self.args = args
        self.context = "/" + args.context.strip("/") if args.context and args.context.strip("/") else ""
        self.sessions = set()
        self.scans = {}  # id -> Scan (dict), in the order they were sent
        self.nonces = set()  # digest nonces the proxy handed out
        self.lock = threading.Lock()


def scan_from_container(container):
    """The Scan the server makes of a sent container: a new id, the time, and what it reads from the body."""
    view = container.get("scan") or {}
    nodes = container.get("scanNodes") or []
    base_dir = view.get("baseDir")
    return {
        "id": str(uuid.uuid4()),
        "createdOn": datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z"),
        "hostName": view.get("hostName"),
        "ownerEntityKeyToken": view.get("ownerEntityKeyToken"),
        "baseDir": unquote(urlsplit(base_dir).path) if base_dir else None,
        "nodeCount": len(nodes),
        "fileCount": sum(1 for node in nodes if node.get("type") != "DIRECTORY"),
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    @property
    def state(self):
        return self.server.state

    def send_body(self, status, body=b"", content_type="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode("utf-8")
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        if body:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def logged_in(self):
        if isinstance(self.connection, ssl.SSLSocket) and self.connection.getpeercert():
            return True
        cookies = (self.headers.get("Cookie") or "").split(";")
        return any(c.strip().split("=", 1)[-1] in self.state.sessions for c in cookies if c.strip().startswith("JSESSIONID="))

    def api_path(self, path):
        """The path below the context, or None when the path is outside it."""
        context = self.state.context
        if context and not (path == context or path.startswith(context + "/")):
            return None
        return path[len(context):]

    def do_GET(self):
        if self.state.args.proxy:
            return self.forward()
        url = urlsplit(self.path)
        if url.path.startswith("/clientimpl/"):
            return self.serve_jar(url.path[len("/clientimpl/"):])
        path = self.api_path(url.path)
        if path is None or not path.startswith("/api/v1/scans/"):
            return self.send_body(404, {"error": "no such resource: " + url.path})
        if not self.logged_in():
            return self.send_body(401, {"error": "not logged in"})
        rest = path[len("/api/v1/scans/"):]
        if rest.startswith("ownerEntityKeyToken/"):
            token = unquote(rest[len("ownerEntityKeyToken/"):])
            query = parse_qs(url.query)
            offset = int(query.get("offset", ["0"])[0])
            limit = int(query.get("limit", ["100"])[0])
            with self.state.lock:
                owned = [s for s in self.state.scans.values() if s["ownerEntityKeyToken"] == token]
            return self.send_body(200, {"totalCount": len(owned), "items": owned[offset:offset + limit]})
        with self.state.lock:
            scan = self.state.scans.get(unquote(rest))
        return self.send_body(200, scan) if scan else self.send_body(404, {"error": "no scan " + rest})

    def do_POST(self):
        if self.state.args.proxy:
            return self.forward()
        body = self.read_body()
        path = self.api_path(urlsplit(self.path).path)
        if path == "/j_spring_security_check":
            form = parse_qs(body.decode("utf-8"))
            if form.get("j_username") == [self.state.args.user] and form.get("j_password") == [self.state.args.password]:
                session = secrets.token_hex(16)
                with self.state.lock:
                    self.state.sessions.add(session)
                return self.send_body(204, headers=[("Set-Cookie", "JSESSIONID=%s; Path=/; HttpOnly" % session)])
            return self.send_body(401, {"error": "bad credentials"})
        if path == "/api/v1/scans":
            if not self.logged_in():
                return self.send_body(401, {"error": "not logged in"})
            try:
                container = json.loads(body.decode("utf-8"))
            except ValueError as e:
                return self.send_body(400, {"error": "not a scan container: %s" % e})
            scan = scan_from_container(container)
            with self.state.lock:
                self.state.scans[scan["id"]] = scan
            return self.send_body(201, scan, headers=[("Location", self.state.context + "/api/v1/scans/" + scan["id"])])
        return self.send_body(404, {"error": "no such resource: " + self.path})

    def serve_jar(self, name):
        jar = self.state.args.jar
        if not jar or name not in (os.path.basename(jar), os.path.basename(jar) + "_md5"):
            return self.send_body(404, {"error": "no such jar: " + name})
        with open(jar, "rb") as f:
            content = f.read()
        if name.endswith("_md5"):
            return self.send_body(200, hashlib.md5(content).hexdigest().encode("ascii") + b"\n", "text/plain")
        return self.send_body(200, content, "application/java-archive")


    HOP_BY_HOP = ("connection", "keep-alive", "proxy-authorization", "proxy-connection", "te", "trailer",
                  "transfer-encoding", "upgrade", "content-length")

    def forward(self):
        """Proxy mode: answer 407 until the request carries the proxy credentials, then pass it on."""
        body = self.read_body()
        if not self.proxy_authorized():
            if self.state.args.proxy == "basic":
                challenge = 'Basic realm="scan-proxy"'
            else:
                nonce = secrets.token_hex(16)
                with self.state.lock:
                    self.state.nonces.add(nonce)
                challenge = 'Digest realm="scan-proxy", qop="auth", nonce="%s", algorithm=MD5' % nonce
            return self.send_body(407, {"error": "proxy credentials needed"}, headers=[("Proxy-Authenticate", challenge)])
        target = urlsplit(self.path)
        if target.scheme != "http" or target.hostname not in ("127.0.0.1", "localhost"):
            return self.send_body(403, {"error": "this proxy only forwards to http://127.0.0.1"})
        headers = {k: v for k, v in self.headers.items() if k.lower() not in self.HOP_BY_HOP}
        connection = http.client.HTTPConnection("127.0.0.1", target.port or 80, timeout=60)
        try:
            connection.request(self.command, target.path + ("?" + target.query if target.query else ""),
                               body=body if body else None, headers=headers)
            response = connection.getresponse()
            answer = response.read()
            passed = [(k, v) for k, v in response.getheaders() if k.lower() not in self.HOP_BY_HOP + ("content-type", "date", "server")]
            self.send_body(response.status, answer, response.getheader("Content-Type", "application/json"), passed)
        finally:
            connection.close()

    def proxy_authorized(self):
        args = self.state.args
        header = self.headers.get("Proxy-Authorization") or ""
        scheme, _, value = header.partition(" ")
        if args.proxy == "basic" and scheme.lower() == "basic":
            try:
                return base64.b64decode(value).decode("utf-8") == "%s:%s" % (args.user, args.password)
            except ValueError:
                return False
        if args.proxy == "digest" and scheme.lower() == "digest":
            fields = dict((k.lower(), v1 or v2) for k, v1, v2 in re.findall(r'(\w+)=(?:"([^"]*)"|([^\s,]*))', value))
            with self.state.lock:
                known = fields.get("nonce") in self.state.nonces
            target = urlsplit(self.path)
            forms = (self.path, target.path + ("?" + target.query if target.query else ""))
            if not known or fields.get("username") != args.user or fields.get("uri") not in forms:
                return False
            md5 = lambda text: hashlib.md5(text.encode("utf-8")).hexdigest()
            ha1 = md5("%s:%s:%s" % (args.user, fields.get("realm"), args.password))
            ha2 = md5("%s:%s" % (self.command, fields["uri"]))
            expected = md5(":".join([ha1, fields["nonce"], fields.get("nc", ""), fields.get("cnonce", ""),
                                     fields.get("qop", ""), ha2]))
            return fields.get("response") == expected
        return False


def main(argv):
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, required=True, help="port to listen on (0: a free one)")
    parser.add_argument("--user", required=True, help="the one user that may log in")
    parser.add_argument("--password", required=True, help="that user's password")
    parser.add_argument("--jar", help="the scanner jar served under /clientimpl/<its file name>")
    parser.add_argument("--context", default="", help="context path in front of the login and /api paths, e.g. hub")
    parser.add_argument("--tls-cert", help="HTTPS: the server's certificate (PEM)")
    parser.add_argument("--tls-key", help="HTTPS: the server's private key (PEM)")
    parser.add_argument("--client-ca", help="HTTPS: the certificate(s) a client certificate must be signed by (PEM)")
    parser.add_argument("--proxy", choices=["basic", "digest"], help="be a proxy asking for these credentials")
    args = parser.parse_args(argv)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.state = State(args)
    scheme = "http"
    if args.tls_cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.tls_cert, args.tls_key)
        context.load_verify_locations(args.client_ca)
        context.verify_mode = ssl.CERT_REQUIRED
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    print("Listening on %s://127.0.0.1:%d" % (scheme, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
