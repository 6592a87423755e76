"""Sends a file of HL7 segments, one a line, to the adapter framed in MLLP and prints the answer.
Usage: python3 samples/mllp_send.py FILE [PORT]"""
import socket
import sys

with open(sys.argv[1], "rb") as f:
    payload = b"\r".join(line.rstrip(b"\r\n") for line in f if line.strip())
with socket.create_connection(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 5026)) as s:
    s.sendall(b"\x0b" + payload + b"\x1c\x0d")
    answer = b"".join(iter(lambda: s.recv(4096), b""))
print(answer.strip(b"\x0b\x1c\r").replace(b"\r", b"\n").decode("latin-1"))
