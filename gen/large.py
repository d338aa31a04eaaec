"""Resource files of the large-screen version (Script + GameView, 352x416), made from the text in
gen/large/. build(out) writes, for the jar root:

i   tables: byte[3600] charWidths, then short[3452] config, then int[262] configValues (big-endian)
l   strings, UTF entries, four groups (strings.txt)
p   palettes: u8 count, each u8 n then (n-1) RGB565 shorts (entry 0 is transparent)
g0..g5  images of each group: per image u16 w, u16 h, u8 palette (255 = RGBA), the pixel bytes,
    u8 count of transformed copies, their transform codes (images.txt, fonts.txt)
b0  62 name-entry bytes, 13 award goals (ints), 60 level records of 140 bytes
s   sounds: silent MIDI (type 1) and WAV (type 2) files one after another (sounds.txt)

charWidths: 0.. glyph advance, 1191.. glyph x, 2382.. glyph y, 3573..3576 line heights of fonts
3..6, 3577..3599 sound types. config: 0..34 keys, 35/40/45/50 font table starts, 55.. glyph codes,
1246..1250 string groups, 1251..1257 image group slots, 1258..2041 image slot of each frame id,
2042..2066 sounds, 2067..2155 menus, 2156..2255 items, 2256..2260 glyph frame table starts,
2261.. glyph frame + 1. configValues: 0..3 string group offsets in "l", 4/27/50 + id offset,
duration, size of each sound in "s", 79..81 the award goals and 82 + 3*s level s as
(file id of "b<id>", offset, length).
"""
import os
import re
import struct

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'large')
TAGS = {'left': '\x14', 'right': '\x15', 'center': '\x16', 'icon': '\x19', 'float': '\x1c'}
CELLS = {'.': 0, '?': 40, 'L?': 43, 'S': 33, 'B': 34, 'C': 35, 'X': 36, 'K': 39, '#': 100}


def lines(name):
    """The lines of gen/large/<name> less blank lines and comments (lines starting with #)."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


def utf(text):
    data = text.encode('ascii')  # all strings are plain ASCII, so modified UTF-8 is the same
    return struct.pack('>H', len(data)) + data


def tag(m):
    name, _, n = m.group(1).partition(' ')
    return TAGS[name] + (n + ':' if n else '')


def strings(config, values):
    groups, table = [], {}
    for l in lines('strings.txt'):
        if l.startswith('group '):
            groups.append(len(table))
            continue
        index, _, text = l.partition(' ')
        table[int(index)] = re.sub(r'\{(\w+(?: \d+)?)\}', tag, text).replace('\\n', '\n')
    assert sorted(table) == list(range(146)) and len(groups) == 4
    out = b''
    for g in range(4):
        config[1246 + g] = groups[g]
        values[g] = len(out)
        for i in range(groups[g], groups[g + 1] if g < 3 else 146):
            out += utf(table[i])
    config[1250] = 146
    return out, table


def fonts(widths, config, texts):
    chars = [chr(c) for c in range(32, 127)]
    assert all(ch in chars or ch < ' ' for t in texts for ch in t)
    for f, l in enumerate(lines('fonts.txt')):
        font, height, advance, frame, x, y = [int(v) for v in l.split()[:6]]
        base = f * len(chars)
        for table in (35, 40, 45, 50, 2256):
            config[table + f] = base
        widths[3573 + f] = height
        for j, ch in enumerate(chars):
            widths[base + j] = advance
            widths[1191 + base + j] = x
            widths[2382 + base + j] = y
            config[55 + base + j] = ord(ch)
            config[2261 + base + j] = 0 if ch == ' ' else frame + 1
    config[54] = config[2260] = 4 * len(chars)


def images(config):
    groups = [[] for _ in range(6)]
    for l in lines('images.txt'):
        ids, group, w, h, colour = l.split()[:5]
        flip = re.search(r'flip (\d+)', l)
        first, _, last = ids.partition('-')
        for frame in range(int(first), int(last or first) + 1):
            groups[int(group)].append((frame, int(w), int(h), colour, flip and int(flip.group(1))))
    palettes, files, slot = [], [], 0  # frame ids not listed keep slot 0; nothing draws them
    for g, frames in enumerate(groups):
        config[1251 + g] = slot
        out = b''
        for frame, w, h, colour, flip in sorted(frames):
            config[1258 + frame] = slot
            slot += 2 if flip else 1
            rgb, _, alpha = colour[1:].partition('/')
            r, gr, b = bytes.fromhex(rgb)
            if alpha:  # RGBA, each pixel as blue, green, red, alpha
                out += struct.pack('>HHB', w, h, 255) + bytes([b, gr, r, int(alpha, 16)]) * (w * h)
            else:
                if colour not in palettes:
                    palettes.append(colour)
                out += struct.pack('>HHB', w, h, palettes.index(colour)) + b'\x01' * (w * h)
            out += bytes([1, flip]) if flip else b'\x00'
        files.append(out)
    config[1257] = slot
    assert slot <= 812 and len(palettes) < 255
    p = bytes([len(palettes)])
    for colour in palettes:
        r, g, b = bytes.fromhex(colour[1:])
        p += struct.pack('>BH', 2, (r >> 3) << 11 | (g >> 2) << 5 | b >> 3)
    return p, files


def sounds(widths, config, values):
    # silent MIDI: tempo 120 bpm, a program change, end of track 384 ticks (2 s) later;
    # silent WAV: 8 kHz, 8 bits, mono, 800 samples at the mid level (0.1 s)
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0, 0x83, 0, 0xFF, 0x2F, 0])
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    wav = (b'RIFF' + struct.pack('<I', 836) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', 800) + b'\x80' * 800)
    out = b''
    entries = [[int(v) for v in l.split()[:3]] for l in lines('sounds.txt')]
    config[2042], config[2043] = len(entries), 0
    for sid, kind, ms in entries:
        data = midi if kind == 1 else wav
        widths[3577 + sid] = kind
        config[2044 + sid] = sid
        values[4 + sid], values[27 + sid], values[50 + sid] = len(out), ms, len(data)
        out += data
    return out


def menus(config):
    offsets, records = {}, []
    for l in lines('menus.txt'):
        f = l.split()
        if f[0] == 'menu':
            if f[2] == 'same':
                offsets[int(f[1])] = offsets[int(f[3])]
                continue
            offsets[int(f[1])] = len(records)
            kind, title = int(f[2]), int(f[3])
            rest = [int(v) for v in f[5:]]
            if f[4:5] == ['items']:
                records += [kind, title, len(rest)] + rest
            elif f[4:5] == ['text']:
                records += [kind, title, 1] + rest
            else:
                records += [kind, title, 0]
        elif f[0] == 'item':
            config[2156 + 4 * int(f[1]):2160 + 4 * int(f[1])] = [int(v) for v in f[2:6]]
    assert len(records) <= 2140 - 2067 and sorted(offsets) == list(range(16))
    config[2067:2067 + len(records)] = records
    for m, off in offsets.items():
        config[2140 + m] = off


def level(head, rows):
    f = head.split()
    record = [int(f[3]), int(f[5]), int(f[7]), 0]
    assert len(rows) <= 12 and (int(f[3]) != 2 or any('K' in r for r in rows))
    cells = [['.'] * 8] * (15 - len(rows)) + rows
    for row in cells:
        assert len(row) == 8
        for c in row:
            if c not in CELLS:
                assert 1 <= int(c[-1]) <= int(f[5])
            record.append(CELLS[c] if c in CELLS else int(c[-1]) + (24 if c[0] == 'L' else 0))
    record += [int(c) for c in f[9] + f[11]]
    assert len(record) == 140
    return bytes(record)


def chunks(values):
    keys = [l.split('"')[1] for l in lines('names.txt')]
    letters = ''.join(keys).encode('ascii')
    starts = [sum(len(k) for k in keys[:i]) for i in range(11)]
    goals = [int(l.split()[0]) for l in lines('milestones.txt')]
    assert len(letters) == 51 and len(goals) == 13
    out = letters + bytes(starts) + struct.pack('>13i', *goals)
    values[79:82] = [0, 62, 52]
    heads = []
    for l in lines('levels.txt'):
        if l.startswith('level'):
            heads.append((l, []))
        else:
            heads[-1][1].append(l.split())
    assert len(heads) == 60
    for s, (head, rows) in enumerate(heads):
        values[82 + 3 * s:85 + 3 * s] = [0, len(out), 140]
        out += level(head, rows)
    return out


def build(out_dir):
    widths, config, values = bytearray(3600), [0] * 3452, [0] * 262
    for i, l in enumerate(lines('keys.txt')):
        config[i] = int(l.split()[1]) + 50
    text, table = strings(config, values)
    fonts(widths, config, table.values())
    palettes, groups = images(config)
    sound = sounds(widths, config, values)
    menus(config)
    files = {'l': text, 'p': palettes, 's': sound, 'b0': chunks(values),
             'i': bytes(widths) + struct.pack('>3452h', *config) + struct.pack('>262i', *values)}
    for g, data in enumerate(groups):
        files['g%d' % g] = data
    for name, data in files.items():
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)
