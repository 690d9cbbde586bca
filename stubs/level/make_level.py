#!/usr/bin/env python3
"""Writes the made-up sample level beside this script: a stand-in for a real level folder, with no
data taken from any game. Run it again with `python3 stubs/level/make_level.py`."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def kosinski(data):
    """Greedy Kosinski encoder: literals, inline copies, separate copies and extended counts."""
    out = bytearray(2)
    state = {"field": 0, "bits": 0, "at": 0}

    def bit(b):
        state["field"] |= b << state["bits"]
        state["bits"] += 1
        if state["bits"] == 16:
            out[state["at"]:state["at"] + 2] = struct.pack("<H", state["field"])
            state.update(field=0, bits=0, at=len(out))
            out.extend(b"\0\0")

    seen = {}
    i = 0
    while i < len(data):
        best, best_off = 0, 0
        for p in reversed(seen.get(data[i:i + 2], [])[-64:]):
            if i - p > 0x2000:
                break
            n = 0
            while i + n < len(data) and n < 256 and data[p + n] == data[i + n]:
                n += 1
            if n > best:
                best, best_off = n, i - p
        if best >= 2 and best <= 5 and best_off <= 256:
            bit(0), bit(0), bit((best - 2) >> 1), bit((best - 2) & 1)
            out.append(256 - best_off)
        elif best >= 3:
            off = 0x2000 - best_off
            bit(0), bit(1)
            if best <= 9:
                out.extend([off & 0xFF, (off >> 5) & 0xF8 | (best - 2)])
            else:
                out.extend([off & 0xFF, (off >> 5) & 0xF8, best - 1])
        else:
            best = 1
            bit(1)
            out.append(data[i])
        for k in range(i, i + best):
            seen.setdefault(data[k:k + 2], []).append(k)
        i += best
    bit(0), bit(1)
    out.extend([0x00, 0xF0, 0x00])
    out[state["at"]:state["at"] + 2] = struct.pack("<H", state["field"])
    return bytes(out)


def kosinski_moduled(data):
    out = bytearray(struct.pack(">H", len(data)))
    for start in range(0, len(data), 0x1000):
        if start:
            out.extend(b"\0" * (-(len(out) - 2) % 16))
        out.extend(kosinski(data[start:start + 0x1000]))
    return bytes(out)


def tile(pixel):
    rows = []
    for y in range(8):
        for x in range(0, 8, 2):
            rows.append(pixel(x, y) << 4 | pixel(x + 1, y))
    return bytes(rows)


patterns = [
    lambda x, y: 0,
    lambda x, y: 15,
    lambda x, y: 15 if (x // 2 + y // 2) % 2 else 8,
    lambda x, y: (x + y) % 15 + 1,
    lambda x, y: 12 if y % 4 < 2 else 6,
    lambda x, y: 10 if x % 4 < 2 else 4,
    lambda x, y: 14 if x in (0, 7) or y in (0, 7) else 0,
    lambda x, y: 13 if x <= y else 0,
]
# 0x1400 bytes: the patterns, then the same patterns in other shades, so that two modules are needed.
tiles = b"".join(tile(lambda x, y, p=p, s=s: p(x, y) and (p(x, y) + s - 1) % 15 + 1)
                 for s in range(20) for p in patterns)


def word(tile_index, priority=0, pal=0, flip_y=0, flip_x=0):
    return priority << 15 | pal << 13 | flip_y << 12 | flip_x << 11 | tile_index


blocks = [
    [0, 0, 0, 0],
    [word(1, pal=1)] * 4,
    [word(7, pal=1), word(1, pal=1), word(1, pal=1), word(1, pal=1)],
    [word(2, 1, 0), word(2, 1, 0, flip_x=1), word(6, 0, 0), word(6, 0, 0, 1, 1)],
    [word(3, 0, 2), word(3, 0, 2, flip_x=1), word(3, 1, 2, flip_y=1), word(3, 1, 2, 1, 1)],
    [word(5, 1, 3), word(4, 0, 3), word(4, 0, 3), word(5, 1, 3)],
    [word(6, 0, 0), word(7, 1, 0, flip_y=1), word(7, 1, 0), word(6, 0, 0)],
    [word(4, pal=2)] * 4,
    [word(5, pal=2), word(7, pal=2), word(5, pal=2), word(7, pal=2)],
]


def chunk_word(block, solid_a=0, solid_b=0, flip_y=0, flip_x=0):
    return solid_a << 14 | solid_b << 12 | flip_y << 11 | flip_x << 10 | block


def chunk(cell):
    return b"".join(struct.pack(">H", cell(x, y)) for y in range(8) for x in range(8))


chunks = [
    chunk(lambda x, y: 0),
    chunk(lambda x, y: 0 if y < 4 else chunk_word(2, 3, 3, flip_x=x % 2) if y == 4 else chunk_word(1, 3, 3)),
    chunk(lambda x, y: chunk_word(3, 1, 1) if y == 3 and 1 <= x <= 6 else
          chunk_word(2, 3, 0, flip_y=1, flip_x=1) if y == 4 and x in (1, 6) else 0),
    chunk(lambda x, y: chunk_word(6, 3, 3, flip_y=y % 2) if x < 2 else chunk_word(5, 0, 2) if x == 2 else 0),
    chunk(lambda x, y: chunk_word(7)),
    chunk(lambda x, y: chunk_word(7) if y < 4 else chunk_word(8, flip_x=x % 2)),
    chunk(lambda x, y: chunk_word(4, 2, 2, flip_y=y % 2, flip_x=x % 2) if (x + y) % 3 == 0 else 0),
]
chunks += [chunk(lambda x, y: 0)] * (254 - len(chunks))

front = [[0, 0, 0, 0, 0, 0], [0, 0, 2, 0, 0, 0], [3, 0, 0, 6, 0, 3], [1, 1, 1, 1, 1, 1]]
back = [[4, 4, 4], [5, 5, 5]]
layout = bytearray(struct.pack(">4H", len(front[0]), len(back[0]), len(front), len(back)))
rows_at = 8 + 4 * len(front)
back_at = rows_at + len(front) * len(front[0])
for y in range(len(front)):
    layout += struct.pack(">2H", 0x8000 + rows_at + y * len(front[0]),
                          0x8000 + back_at + y % len(back) * len(back[0]))
layout += bytes(sum(front, [])) + bytes(sum(back, []))

objects = b"".join(struct.pack(">HHBB", *o) for o in [(0x0100, 0x0170, 0x01, 0x00),
                                                      (0x0290, 0x00F0, 0x26, 0x02),
                                                      (0x0400, 0x0180, 0x0D, 0x00)])

# Height arrays: 16 heights an index. 0 none, 1 full, 2 rising, 3 falling, 4 half, 5 from the top.
heights = [[0] * 16, [16] * 16, list(range(1, 17)), list(range(16, 0, -1)), [8] * 16, [0xF8] * 16]
colarr1 = b"".join(bytes(h) for h in heights).ljust(0xC00, b"\0")
widths = [[sum(1 for c in h if 0 < c <= 16 and c > 15 - r) for r in range(16)] for h in heights]
colarr2 = b"".join(bytes(w) for w in widths).ljust(0xC00, b"\0")
angles = bytes([0, 0, 0xE0, 0x20, 0, 0x80]).ljust(256, b"\0")

# Per block: the height index of layer B (first half) and of layer A (second half).
colind = bytearray(0xC00)
for block, (b, a) in {1: (1, 1), 2: (2, 2), 3: (4, 4), 4: (1, 5), 5: (4, 0), 6: (1, 1)}.items():
    colind[block * 2 + 1] = b
    colind[0x600 + block * 2 + 1] = a

palette = bytes(range(128))

files = {
    "tiles.bin": kosinski_moduled(tiles),
    "blocks.bin": kosinski(b"".join(struct.pack(">4H", *b) for b in blocks)),
    "chunks.bin": kosinski(b"".join(chunks)),
    "layout.bin": bytes(layout),
    "objects.bin": objects,
    "colarr1.bin": colarr1,
    "colarr2.bin": colarr2,
    "angles.bin": angles,
    "colind.bin": bytes(colind),
    "palette.bin": palette,
    "SonLVL INI Files/SonLVL.ini": "\n".join([
        "colarr1=../colarr1.bin", "colarr2=../colarr2.bin", "angles=../angles.bin", "",
        "[Sonic 3\\\\Angel Island Zone Act 1]",
        "tiles=../tiles.bin", "blocks=../blocks.bin", "chunks=../chunks.bin", "layout=../layout.bin",
        "objects=../objects.bin", "palette=../palette.bin:0:0:64", "colind=../colind.bin"]).encode() + b"\n",
}
for name, data in files.items():
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)
