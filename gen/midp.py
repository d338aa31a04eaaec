"""The MIDP version's resource files (read by GameScreen), made from the text in gen/midp/.

i   2339 bytes, then 2396 big-endian shorts, then 235 big-endian ints (the tables below)
l   the strings, written with writeUTF, section after section
p   the palettes: u8 count; per palette u8 length, then (length-1) RGB565 shorts (entry 0 is clear)
g0  every picture: u16 w, u16 h, u8 palette, w*h colour indices, u8 variant count, variant codes
b0  51 name-entry letters, 11 letter offsets (digit d: letters [off[d], off[d+1])), award thresholds
b1  the 60 levels, 140 bytes each
s   the sounds' data back to back
"""
import os
import struct

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'midp')
SECTIONS = (0, 57, 58, 100, 148)      # string sections 0..3: [SECTIONS[k], SECTIONS[k+1])
GLYPHS = 258                          # glyph slots of each of the fonts 3, 4, 5
SPRITE_IDS = 574                      # sprite ids 0..573 (infoTable[835 + id])
KEYS = {'UP': -1, 'DOWN': -2, 'LEFT': -3, 'RIGHT': -4, 'SELECT': -5, 'LSK': -6, 'RSK': -7}
NO_KEY = 99                           # never a key: stored codes run 0..79
SPECIALS = {'key': 39, 'joker': 33, 'blast': 34, 'column': 35, 'bomb': 36, 'wall': 100,
            'rand': 40, 'randv': 43}
# A silent MIDI file: one track holding a tempo and, half a second later, its end.
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000b'
                     '00ff510307a120' '60ff2f00')
# A Nokia ringing tone (Smart Messaging) of one 1/8 pause.
TONE = bytes.fromhex('024a3a' '2002000120c0' '00')


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                yield line


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def rgb565(colour):
    r, g, b = colour >> 16, colour >> 8 & 255, colour & 255
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


def key_code(name):
    return KEYS[name] if name in KEYS else ord(name)


def build(out_dir):
    glyph_data = bytearray(2339)      # glyphData
    flags = [0] * 2396                # infoTable
    cells = [0] * 235                 # resourceOffsets
    files = {}

    # Key table: flags[0..32] hold key code + 20.
    for line in lines('keys.txt'):
        head, _, keys = line.partition(':')
        first, count = [int(v) for v in head.split()[:2]]
        codes = [key_code(k) + 20 for k in keys.split()]
        flags[first:first + count] = codes + [NO_KEY] * (count - len(codes))

    # Strings, in sections; cells[0..3] are the sections' offsets in "l".
    strings = [None] * SECTIONS[-1]
    for line in lines('strings.txt'):
        index, _, text = line.partition(' ')
        strings[int(index)] = text.replace('\\n', '\n')
    assert None not in strings, 'a string is missing'
    flags[823:828] = SECTIONS
    l_file = b''
    for k in range(4):
        cells[k] = len(l_file)
        l_file += b''.join(utf(s) for s in strings[SECTIONS[k]:SECTIONS[k + 1]])
    files['l'] = l_file

    # Name-entry letters and award thresholds (b0); flags 46.. need the letters as characters.
    letters, offsets, awards = b'', [], []
    for line in lines('tables.txt'):
        kind, _, rest = line.partition(' ')
        if kind == 'key':
            offsets.append(len(letters))
            letters += rest.partition(' ')[2].strip('"').encode('ascii')
        else:
            awards.append(int(rest.split()[1]))
    offsets.append(len(letters))
    files['b0'] = letters.ljust(51, b'\0') + bytes(offsets) + struct.pack('>%di' % len(awards), *awards)
    cells[52:55] = [0, 62, 4 * len(awards)]

    # Pictures: one palette with every colour, one set (g0) with every picture.
    pictures, palette, ids = [], [], {}
    for line in lines('sprites.txt'):
        words = line.split()
        size, (rgb, _, alpha) = words[1].split('x'), words[2].partition('/')
        colour = int(rgb, 16)
        variants = [int(w[1:]) for w in words[3:] if w[0] == 'v' and w[1:].isdigit()]
        if colour not in palette and not alpha:
            palette.append(colour)
        first, _, last = words[0].partition('-')
        for sprite in ['other'] if first == 'other' else range(int(first), int(last or first) + 1):
            ids[sprite] = len(pictures)
            # RRGGBB/AA is see-through: palette 255, then each pixel as blue, green, red, alpha
            pixel = bytes([colour & 255, colour >> 8 & 255, colour >> 16, int(alpha, 16)]) if alpha else None
            pictures.append((int(size[0]), int(size[1]), pixel or palette.index(colour) + 1, variants))
    files['p'] = bytes([1, len(palette) + 1]) + b''.join(struct.pack('>H', rgb565(c)) for c in palette)
    g0, slot, slots = b'', 0, []
    for w, h, colour, variants in pictures:
        head, pixel = (255, colour) if isinstance(colour, bytes) else (0, bytes([colour]))
        g0 += struct.pack('>HHB', w, h, head) + pixel * (w * h) + bytes([len(variants)] + variants)
        slots.append(slot)
        slot += 1 + len(variants)
    files['g0'] = g0
    assert slot <= 606, 'more than 606 picture slots'
    flags[828:835] = [0] + [slot] * 6
    for sprite in range(SPRITE_IDS):
        flags[835 + sprite] = slots[ids.get(sprite, ids['other'])]

    # Fonts 3, 4, 5: widths at glyph_data[0..], x offsets at 774+, y offsets at 1548+, heights at
    # 2322; the characters at flags[45 + start + glyph] (starts at 42..45), sprite ids + 1 at
    # flags[1622 + start + glyph] (starts at 1619..1621).
    fonts = []
    for line in lines('fonts.txt'):
        words = line.split()
        if words[0] == 'extra':
            extra = words[1]
        else:
            fonts.append([int(v) for v in words])
    chars = sorted(set(''.join(strings) + extra + letters.decode('ascii')) - set(map(chr, range(32))))
    assert chars[0] == ' ' and len(chars) <= GLYPHS, 'glyph 0 must be the space'
    for k, (font, height, advance, space, x, y, sprite) in enumerate(fonts):
        start = k * GLYPHS
        flags[33 + k] = flags[36 + k] = flags[39 + k] = flags[1619 + k] = start
        flags[42 + k] = start + 1
        glyph_data[2322 + k] = height
        for glyph, char in enumerate(chars):
            glyph_data[start + glyph] = space if char == ' ' else advance
            glyph_data[774 + start + glyph] = x
            glyph_data[1548 + start + glyph] = y
            flags[46 + start + glyph] = ord(char)
            flags[1622 + start + glyph] = 0 if char == ' ' else sprite + 1
    flags[45] = 3 * GLYPHS + 1

    # Sounds: types at glyph_data[2325 + id], count and first id at flags[1409, 1410], slots at
    # flags[1411 + id]; cells[4 + id] offset in "s", [18 + id] ms, [32 + id] size.
    sounds = [line.split()[:5] for line in lines('sounds.txt')]
    s_file = b''
    flags[1409:1411] = [len(sounds), 0]
    for sound, (number, kind, place, ms, data) in enumerate(sounds):
        assert int(number) == sound
        data = {'midi': MIDI, 'tone': TONE}.get(data, b'')
        glyph_data[2325 + sound] = int(kind)
        flags[1411 + sound] = int(place)
        cells[4 + sound], cells[18 + sound], cells[32 + sound] = len(s_file), int(ms), len(data)
        s_file += data
    files['s'] = s_file

    # Items (flags[1515 + 4 * item]: type, param, state, label) and menus (records from 1425,
    # offsets at flags[1499 + menu]; menus without a record use menu 0's).
    records = []
    for line in lines('menus.txt'):
        words = line.split()
        if words[0] == 'item':
            flags[1515 + 4 * int(words[1]):1519 + 4 * int(words[1])] = [int(v) for v in words[2:6]]
            continue
        menu, kind, title, rest = int(words[1]), int(words[2]), int(words[3]), [int(v) for v in words[4:]]
        flags[1499 + menu] = len(records)
        records += [kind, title] + (rest if kind == 1 else [len(rest)] + rest)
    assert len(records) <= 74, 'menu records run into the menu offsets'
    flags[1425:1425 + len(records)] = records

    # Levels (b1); cells[55 + 3k..57 + 3k] = file, offset and length of level k.
    b1 = b''
    for line in lines('levels.txt'):
        words = line.split()
        number, mode, colours, speed, fill = [int(v) for v in words[:5]]
        record = bytearray(140)
        record[0:3] = bytes([mode, colours, speed])
        board = {}
        for row in range(15 - fill, 15):
            for n in range(8):
                column = 2 * n + 1 - row % 2
                # Colour classes by column modulo 3 keep touching cells apart.
                choice = [c for c in range(colours) if c % 3 == column % 3]
                board[row, n] = choice[(row // 2 + column // 3) % len(choice)] + 1
        placed = set()
        for token in words[7:] if words[7] != '-' else []:
            what, _, where = token.partition('@')
            row, n = [int(v) for v in where.split('.')]
            assert (row, n) not in placed and (row % 2 == 0 or n > 0), 'level %d: %s' % (number, token)
            assert (row, n) in board or what in SPECIALS, 'level %d: %s is outside the fill' % (number, token)
            placed.add((row, n))
            if what == 'v':
                board[row, n] += 24
            elif what.startswith('timer'):
                assert 1 <= int(what[5:]) <= 9
                board[row, n] = -(board[row, n] + 8 * (int(what[5:]) - 1))
            else:
                board[row, n] = SPECIALS[what]
        for (row, n), value in board.items():
            record[4 + 8 * row + n] = value & 255
        record[124:140] = bytes(int(d) for d in words[5] + words[6])
        cells[55 + 3 * (number - 1):58 + 3 * (number - 1)] = [1, len(b1), 140]
        b1 += bytes(record)
    assert len(b1) == 60 * 140
    files['b1'] = b1

    files['i'] = bytes(glyph_data) + struct.pack('>2396h', *flags) + struct.pack('>235i', *cells)
    for name, data in files.items():
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)
