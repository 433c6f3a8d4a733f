#!/usr/bin/env python3
"""Stand-in for the IDEA encryption device that IdeaTester tests over a serial port.

It opens a pseudo-terminal in raw mode, links its slave as /dev/ttyUSB0 (or the path given as the
argument) so that jssc lists it as a port, and answers every 24-byte frame until it is stopped:
bytes 0-7 are x1..x4, each word low byte first, bytes 8-23 the 128-bit key, least significant
byte first. An all-FF key (loopback mode) is answered with the 8 data bytes unchanged; any other
key with x1..x4 encrypted by IDEA, each output word low byte first.
"""
import os
import signal
import struct
import sys
import tty


def mul(a, b):
    """Multiplication modulo 65537, where the word 0 stands for 65536 both ways."""
    return ((a or 0x10000) * (b or 0x10000) % 0x10001) & 0xFFFF


def subkeys(key):
    """52 subkeys: the key in eight 16-bit pieces, then again after each left rotation by 25."""
    keys = []
    while len(keys) < 52:
        keys += [(key >> (112 - 16 * i)) & 0xFFFF for i in range(8)]
        key = ((key << 25) | (key >> 103)) & ((1 << 128) - 1)
    return keys[:52]


def idea(words, key):
    k = subkeys(key)
    x1, x2, x3, x4 = words
    for r in range(0, 48, 6):
        a, b = mul(x1, k[r]), (x2 + k[r + 1]) & 0xFFFF
        c, d = (x3 + k[r + 2]) & 0xFFFF, mul(x4, k[r + 3])
        e = mul(a ^ c, k[r + 4])
        f = mul((e + (b ^ d)) & 0xFFFF, k[r + 5])
        g = (e + f) & 0xFFFF
        # the two middle words leave each round swapped
        x1, x2, x3, x4 = a ^ f, c ^ f, b ^ g, d ^ g
    return [mul(x1, k[48]), (x3 + k[49]) & 0xFFFF, (x2 + k[50]) & 0xFFFF, mul(x4, k[51])]


def answer(frame):
    if frame[8:24] == b"\xff" * 16:
        return frame[:8]
    words = struct.unpack("<4H", frame[:8])
    return struct.pack("<4H", *idea(words, int.from_bytes(frame[8:24], "little")))


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB0"
    master, slave = os.openpty()
    tty.setraw(slave)
    os.symlink(os.ttyname(slave), path)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        pending = b""
        while True:
            pending += os.read(master, 1024)
            while len(pending) >= 24:
                os.write(master, answer(pending[:24]))
                pending = pending[24:]
    finally:
        os.remove(path)


if __name__ == "__main__":
    main()
