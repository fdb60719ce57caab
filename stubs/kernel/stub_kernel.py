#!/usr/bin/env python3
"""Stand-in for the product's Python kernel child process (outside code, not in this repository).

It speaks the block-link protocol as the Java side (com.daltetra.dip.io) implements it:
every block is a 4-byte big-endian signed length followed by that many bytes (JSON in UTF-8);
a zero-length block is a null / end-of-stream / error marker.

Usage: python3 stub_kernel.py PORT SECRET [sync|async]
It connects to 127.0.0.1:PORT, sends SECRET as its first block, then serves requests until the
Java side closes the connection (sync) or sends STOP (async). Standard library only.

Sync mode: each request is one JSON block; the command ("cmd") decides what follows and what
the reply is:
  sum     {"values": [..]}          -> {"result": sum}
  divide  {"a": x, "b": y}          -> {"result": x / y}
  count   + input blocks, 0 block    -> {"bytes": n, "lines": n}
  upper   + input blocks, 0 block    -> the same blocks upper-cased, then a 0 block
  repeat  {"text": s, "times": n}   -> n blocks of s, then a 0 block
  ingest  + input blocks, 0 block    -> acknowledgement {"ok", "count", "error", "reason"}: one
                                        number per line, count = lines read
  exit    {"code": n, "message": m} -> writes m to stderr and exits with code n (no reply);
                                        code 137 kills itself with SIGKILL
  countdown {"from": n, "delay": s} -> the list of {"value": k}, k = n..1 ("delay" s apart)
  {"task": t} (no "cmd")             -> acknowledgement of the last call: ok when it was t and
                                        succeeded; count = calls handled so far
A failing object reply is a 0 block followed by {"errorType", "message", "traceback":
[[file, line, function, text], ..], "customHttpStatusCode"}; a failing stream ends with a 0 block.

Async mode: the Java side sends {"action": START|CANCEL|STOP|PING, "requestId": id}; START is
followed by a payload block holding one of the commands above (without input streams). Replies
are {"state": .., "requestId": id}: RUNNING then a result block (countdown gives one RUNNING
per value), then SUCCEEDED, or CANCELLED after a CANCEL, or FAILED then {"pythonExceptionPath",
"message"}; ALIVE answers PING and STOPPED answers STOP.
"""
import json
import os
import signal
import socket
import struct
import sys
import threading
import traceback


def log(msg):
    print("stub kernel: " + msg, flush=True)


class Link:
    def __init__(self, sock):
        self.sock = sock
        self.lock = threading.Lock()

    def _recv_exact(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                return None
            buf.extend(chunk)
        return bytes(buf)

    def recv_block(self):
        header = self._recv_exact(4)
        if header is None:
            return None
        (n,) = struct.unpack(">i", header)
        if n < 0:
            raise ValueError("negative block length %d" % n)
        return self._recv_exact(n) if n > 0 else b""

    def recv_json(self):
        block = self.recv_block()
        return None if not block else json.loads(block.decode("utf-8"))

    def recv_stream(self):
        blocks = []
        while True:
            block = self.recv_block()
            if not block:
                return blocks
            blocks.append(block)

    def send_block(self, data):
        self.sock.sendall(struct.pack(">i", len(data)) + data)

    def send_json(self, obj):
        self.send_block(json.dumps(obj).encode("utf-8"))


def error_object(e):
    return {"errorType": str(type(e)), "message": str(e),
            "traceback": [list(f) for f in traceback.extract_tb(e.__traceback__)],
            "customHttpStatusCode": None}


def countdown(req, blocks, cancel):
    for k in range(int(req["from"]), 0, -1):
        if k != int(req["from"]) and cancel.wait(float(req.get("delay", 0))):
            return
        yield {"value": k}


def ingest(blocks):
    lines = b"".join(blocks).decode("utf-8").splitlines()
    count = 0
    for i, line in enumerate(lines):
        try:
            float(line)
        except ValueError as e:
            return {"ok": False, "count": count, "error": error_object(e), "reason": "line %d" % (i + 1)}
        count += 1
    return {"ok": True, "count": count}


# name -> (reads an input stream, reply kind, compute(request, input blocks, cancel event))
COMMANDS = {
    "sum": (False, "object", lambda r, d, c: {"result": sum(r["values"])}),
    "divide": (False, "object", lambda r, d, c: {"result": r["a"] / r["b"]}),
    "countdown": (False, "object", countdown),
    "count": (True, "object", lambda r, d, c: {"bytes": sum(len(b) for b in d),
                                               "lines": len(b"".join(d).splitlines())}),
    "upper": (True, "stream", lambda r, d, c: [b.upper() for b in d]),
    "repeat": (False, "stream", lambda r, d, c: [r["text"].encode("utf-8")] * int(r["times"])),
    "ingest": (True, "ack", lambda r, d, c: ingest(d)),
}


def command(req):
    name = req.get("cmd")
    if name == "exit":
        sys.stderr.write(req.get("message", "") + "\n")
        sys.stderr.flush()
        if int(req.get("code", 0)) == 137:
            os.kill(os.getpid(), signal.SIGKILL)
        os._exit(int(req.get("code", 0)))
    if name not in COMMANDS:
        raise ValueError("unknown command %r" % name)
    return COMMANDS[name]


def compute(req, blocks, cancel):
    result = command(req)[2](req, blocks, cancel)
    return list(result) if hasattr(result, "__next__") else result


def serve_sync(link):
    last = None  # (name, error or None)
    calls = 0
    while True:
        req = link.recv_json()
        if req is None:
            log("connection closed")
            return
        calls += 1
        if "cmd" not in req and "task" in req:
            try:
                if last is None or last[0] != req["task"]:
                    raise ValueError("last call was %r, not %r" % (last and last[0], req["task"]))
                if last[1] is not None:
                    link.send_json({"ok": False, "count": calls, "error": last[1], "reason": "failed"})
                    continue
                link.send_json({"ok": True, "count": calls})
            except ValueError as e:
                link.send_json({"ok": False, "count": calls, "error": error_object(e), "reason": str(e)})
            continue
        error = None
        try:
            reads_input, kind, _ = command(req)
        except Exception as e:
            reads_input, kind, error = False, "object", error_object(e)
        blocks = link.recv_stream() if reads_input else None
        result = None
        if error is None:
            try:
                result = compute(req, blocks, threading.Event())
            except Exception as e:
                log("%s failed: %s" % (req.get("cmd"), e))
                error = error_object(e)
        last = (req.get("cmd"), error)
        if kind == "stream":
            for block in (result or []):
                if block:
                    link.send_block(block)
            link.send_block(b"")
        elif error is not None:
            link.send_block(b"")
            link.send_json(error)
        else:
            link.send_json(result)


def serve_async(link):
    cancels, workers = {}, []

    def state(name, rid, *payload):
        with link.lock:
            link.send_json({"state": name, "requestId": rid})
            for p in payload:
                link.send_json(p)

    def run(rid, req, cancel):
        try:
            result = command(req)[2](req, None, cancel)
            items = result if hasattr(result, "__next__") else [result]
            sent = 0
            for item in items:
                if cancel.is_set():
                    break
                state("RUNNING", rid, item)
                sent += 1
            if cancel.is_set():
                log("request %s cancelled after %d result(s)" % (rid, sent))
                state("CANCELLED", rid)
            else:
                state("SUCCEEDED", rid)
        except Exception as e:
            state("FAILED", rid, {"pythonExceptionPath": type(e).__module__ + "." + type(e).__qualname__,
                                  "message": str(e)})
        finally:
            cancels.pop(rid, None)

    while True:
        msg = link.recv_json()
        if msg is None:
            log("connection closed")
            return
        action, rid = msg.get("action"), msg.get("requestId")
        if action == "PING":
            state("ALIVE", None)
        elif action == "START":
            req = link.recv_json()
            cancels[rid] = threading.Event()
            workers.append(threading.Thread(target=run, args=(rid, req, cancels[rid]), daemon=True))
            workers[-1].start()
        elif action == "CANCEL":
            if rid in cancels:
                cancels[rid].set()
        elif action == "STOP":
            for cancel in list(cancels.values()):
                cancel.set()
            for worker in workers:
                worker.join()
            state("STOPPED", None)
            log("stopped")
            return
        else:
            raise ValueError("unknown action %r" % action)


def main():
    port, secret = int(sys.argv[1]), sys.argv[2]
    mode = sys.argv[3] if len(sys.argv) > 3 else "sync"
    sock = socket.create_connection(("127.0.0.1", port))
    sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
    link = Link(sock)
    link.send_block(secret.encode("utf-8"))
    log("connected to port %d (%s mode)" % (port, mode))
    try:
        (serve_async if mode == "async" else serve_sync)(link)
    finally:
        sock.close()


if __name__ == "__main__":
    main()
