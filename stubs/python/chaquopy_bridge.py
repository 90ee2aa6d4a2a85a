"""Stand-in for Chaquopy's Python side, started by com.chaquo.python.Python: it serves each Java thread's connection
on a thread, and ends when its standard input closes."""
import importlib
import json
import os
import socket
import sys
import threading

objects = {0: importlib}  # the Python objects that Java holds, by id
local = threading.local()


class JavaObject:
    """Its methods run on the Java thread that this thread serves."""

    def __init__(self, id):
        self._id = id

    def __getattr__(self, name):
        return lambda *args: call(self._id, name, args)


class Terminal:
    encoding = "utf-8"

    def __init__(self, name):
        self.name = name

    def write(self, text):
        if hasattr(local, "conn"):
            call(0, "write", [self.name, text])
        else:  # a thread that serves no Java thread
            sys.__stderr__.write(text)
        return len(text)

    def flush(self):
        pass

    def readline(self, size=-1):
        return call(0, "readline", [])


def ref(value):
    if not isinstance(value, (str, int, float, bool)):
        objects[id(value)] = value
    return {"py": id(value), "str": str(value)}


def encode(value):
    if value is None or isinstance(value, (str, int, float, bool)):
        return value
    return {"java": value._id} if isinstance(value, JavaObject) else ref(value)


def decode(value):
    if isinstance(value, dict):
        return JavaObject(value["java"]) if "java" in value else objects[value["py"]]
    return value


def send(message):
    local.conn.write(json.dumps(message) + "\n")
    local.conn.flush()


def call(obj, name, args):
    send({"op": "call", "obj": {"java": obj}, "name": name, "args": [encode(a) for a in args]})
    while True:
        message = json.loads(local.conn.readline())
        if message["op"] == "ret":
            return decode(message["value"])
        if message["op"] == "err":
            raise RuntimeError(message["msg"])
        serve(message)


def serve(message):
    try:
        result = getattr(objects[message["obj"]], message["name"])(*map(decode, message["args"]))
        send({"op": "ret", "value": None if result is None else ref(result)})
    except BaseException as e:
        send({"op": "err", "msg": f"{type(e).__name__}: {e}"})


def handle(sock):
    local.conn = sock.makefile("rw", encoding="utf-8", newline="\n")
    while line := local.conn.readline():
        serve(json.loads(line))


def end_with_jvm():
    sys.__stdin__.read()
    os._exit(0)


if __name__ == "__main__":
    sys.path.insert(0, os.path.abspath(sys.argv[1]))
    server = socket.create_server(("localhost", 0))
    print(server.getsockname()[1], flush=True)
    threading.Thread(target=end_with_jvm, daemon=True).start()
    sys.stdin, sys.stdout, sys.stderr = Terminal("stdin"), Terminal("stdout"), Terminal("stderr")
    while True:
        threading.Thread(target=handle, args=(server.accept()[0],), daemon=True).start()
