#!/usr/bin/env python3
"""STAND-IN for the VK tunnel's client process (libclient, a native device program that joins the VK
call and relays WireGuard's packets to the peer). TunnelManager starts it as it starts the real one,
from the app's native libraries as libclient.so, and reads what it prints a line at a time:
"workers N" as workers come up. It binds the local port and relays datagrams between it and the
peer; it does not join any call. Without a password (CLIENT_PASSWORD) it reports
"wrap_auth_timeout" and no workers, as a client that can't authenticate would.

    libclient.so --peer HOST:PORT --hashes H1,H2 --workers N --listen 127.0.0.1:PORT [...]
"""
import argparse
import os
import socket
import sys
import time


def addr(s):
    host, _, port = s.rpartition(":")
    if not host or not port.isdigit() or not 0 < int(port) < 65536:
        raise argparse.ArgumentTypeError("host:port expected, got %r" % s)
    return host, int(port)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--peer", type=addr, required=True)
    ap.add_argument("--hashes", required=True)
    ap.add_argument("--workers", type=int, default=16)
    ap.add_argument("--listen", type=addr, required=True)
    for opt in ("--protocol", "--sni", "--ua"):
        ap.add_argument(opt, default="")
    ap.add_argument("--no-dns", action="store_true")
    a = ap.parse_args()
    hashes = [h for h in a.hashes.split(",") if h]
    if not hashes:
        print("error: no VK call hash", flush=True)
        return 2
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(a.listen)
    sock.settimeout(1.0)
    print("listening %s:%d" % a.listen, flush=True)
    total = 0 if not os.environ.get("CLIENT_PASSWORD") else len(hashes) * max(1, a.workers)
    for n in range(1, total + 1):
        time.sleep(0.02)
        print("workers %d" % n, flush=True)
    local, last = None, 0.0
    while True:
        if time.time() - last >= 5:
            last = time.time()
            print("workers %d" % total if total else "wrap_auth_timeout", flush=True)
        try:
            data, src = sock.recvfrom(65535)
        except socket.timeout:
            continue
        if src == a.peer:
            if local:
                sock.sendto(data, local)
        elif total:
            local = src
            sock.sendto(data, a.peer)


if __name__ == "__main__":
    sys.exit(main())
