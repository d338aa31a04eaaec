"""Makes the resource files of the Nokia version (MainMidlet + GameCanvas, 128x128) from the
text in gen/nokia/: i (tables), l (strings), p (palette), g0..g5 (images), b0 (name-entry
letters), b1 (award targets), b2 (levels) and s (sounds).
"""
import os
import re
import struct

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'nokia')
STRING_GROUPS = [0, 57, 61, 100, 148]
KEYS = {'up': -1, 'down': -2, 'left': -3, 'right': -4, 'select': -5, 'lsoft': -6, 'rsoft': -7,
        'star': 42, 'hash': 35, 'none': -20}
CELLS = {'.': 0, '?': 40, '*': 33, '+': 34, '|': 35, '@': 36, 'K': 39, '#': 100}
# A silent Nokia ringing tone (Smart Messaging format, as Sound(data, FORMAT_TONE) reads it).
TONE_BITS = ('00000010'              # two commands follow
             '0100101' '0'           # ringing tone programming, filler
             '0011101' '001' '0000'  # sound: a basic song without title
             '00000001'              # one pattern
             '000' '00' '0000'       # pattern header: pattern A, played once
             '00000001'              # one instruction
             '001' '0000' '010' '00')  # a quarter-note pause


def lines(name, comments=True):
    """The lines of a text file in gen/nokia/, without blank lines and # comments."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if comments:
                line = line.split('#', 1)[0]
            if line.strip() and not line.startswith('#'):
                yield line.rstrip()


def utf(text):
    """Java's writeUTF: a big-endian length, then the characters (UTF-8 as long as there is no NUL)."""
    assert '\0' not in text
    return struct.pack('>H', len(text.encode('utf-8'))) + text.encode('utf-8')


def read_strings():
    texts = []
    for line in lines('strings.txt', comments=False):
        if line.startswith('group '):
            assert len(texts) == STRING_GROUPS[int(line.split()[1])], line
            continue
        index, text = line.split(' ', 1)
        assert int(index) == len(texts), line
        text = text.replace('\\n', '\n').replace('[left]', '\x14').replace('[right]', '\x15')
        texts.append(re.sub(r'\[pic (\d+)\]', '\x19\\1:', text.replace('[centre]', '\x16')))
    assert len(texts) == 148
    return texts


def read_fonts(characters):
    """Glyph tables of fonts 3 and 4: (font, height, colour, [(char, advance, box w, box h, y)])."""
    classes, of_char, fonts = {}, {' ': 'space'}, []
    for line in lines('fonts.txt'):
        word = line.split()
        if word[0] == 'class':
            classes[word[1]] = (int(word[2]), int(word[3]))
            of_char.update((c, word[1]) for c in ''.join(word[4:]))
        else:
            fonts.append((int(word[1]), int(word[2]), word[3]))
    # glyph 0 is the blank, which the code also shows for a character the font lacks
    chars = ' ' + ''.join(sorted(set(characters) - {' '}))
    result = []
    for font, height, colour in fonts:
        glyphs = []
        for c in chars:
            advance, width = classes[of_char.get(c, 'normal')]
            low = 2 if c.islower() else 0
            glyphs.append((c, advance, width, height - 4 - low, 2 + low))
        result.append((font, height, colour, glyphs))
    return result


def read_images(fonts):
    """[(width, height, colour)] of the 323 images, the group bounds and the first glyph image."""
    images, groups, glyph_start = [], None, None
    for line in lines('images.txt'):
        word = line.split()
        if word[0] == 'groups':
            groups = [int(w) for w in word[1:]]
            continue
        first, _, last = word[0].partition('-')
        first, last = int(first), int(last or first)
        assert first == len(images), line
        if word[1] == 'glyphs':
            glyph_start = first
            for font, height, colour, glyphs in fonts:
                images += [(w, h, colour) for c, a, w, h, y in glyphs if w]
            assert len(images) <= last + 1, 'too many glyphs'
            images += [(1, 1, '000')] * (last + 1 - len(images))
        else:
            images += [(int(word[1]), int(word[2]), word[3])] * (last - first + 1)
    assert len(images) == 323 and groups[-1] == 323
    return images, groups, glyph_start


def colour_of(ch):
    """The colour 1..8 a level cell stands for, or None."""
    for first in '1aA':
        if 0 <= ord(ch) - ord(first) < 8:
            return ord(ch) - ord(first) + 1
    return None


def read_levels():
    levels = []
    for line in lines('levels.txt', comments=False):
        word = line.split()
        if word[0] == 'level':
            head = dict(zip(word[::2], word[1::2]))
            assert int(head['level']) == len(levels) + 1, line
            levels.append((head, {}))
        else:
            levels[-1][1][int(word[0])] = line[3:].ljust(16)
    records = b''
    for head, rows in levels:
        cells, colours = [], set()
        lock = int(head.get('lock', 0))
        for r in range(15):
            row = rows.get(r, ''.join(' .'[(r + c) & 1] for c in range(16)))
            assert r > 2 or r not in rows, 'rows 0..2 must stay empty: level %s' % head['level']
            for c, ch in enumerate(row):
                if (r & 1) == (c & 1):
                    assert ch == ' ', 'level %s row %d column %d' % (head['level'], r, c)
                    continue
                colour = colour_of(ch)
                if ch in '12345678':
                    cells.append(colour)
                elif ch in 'abcdefgh':
                    cells.append(colour + 24)
                elif ch in 'ABCDEFGH':
                    cells.append(-(colour + 8 * lock))
                else:
                    cells.append(CELLS[ch])
                colours.add(colour)
        colours.discard(None)
        assert len(colours) == int(head['colours']), 'colours of level %s' % head['level']
        edges = [int(d) for d in head['left'] + head['right']]
        data = [int(head['type']), len(colours), int(head['speed']), 0] + cells + edges
        records += struct.pack('140b', *data)
    assert len(levels) == 60
    return records


def build(out_dir):
    def write(name, data):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)

    strings = read_strings()
    letters, ranges = [], []
    for line in lines('namechars.txt'):
        ranges.append(len(letters))
        letters += [' ' if w == 'space' else w for w in line.split()[1:]]
    assert len(letters) == 51 and len(ranges) == 10
    fonts = read_fonts(''.join(strings) + ''.join(letters) + '0123456789.,:-_')
    images, groups, image = read_images(fonts)
    block = bytearray(1564)
    table = [0] * 1310
    offsets = [0] * 235

    # keys: phone key codes plus 20, in the jobs' runs of entries 0..32
    end = 0
    for line in lines('keys.txt'):
        word = line.split()
        assert int(word[0]) == end, line
        codes = [KEYS[w] if w in KEYS else 48 + int(w) for w in word[1:]]
        end += len(codes)
        table[int(word[0]):end] = [c + 20 for c in codes]
    assert end == 33 and table[18] in table[24:29]

    # fonts: advances, x offsets (all 0) and y offsets in the byte block, characters and glyph
    # images (id + 1, 0 for none) in the table
    for n, (font, height, colour, glyphs) in enumerate(fonts):
        start = n * len(glyphs)
        for entry in (33, 36, 39, 42, 791):
            table[entry + n] = start
            table[entry + n + 1] = start + len(glyphs)
        block[1548 + n] = height
        for g, (c, advance, width, box, y) in enumerate(glyphs):
            block[start + g], block[1032 + start + g] = advance, y
            table[45 + start + g] = ord(c)
            table[794 + start + g] = image + 1 if width else 0
            image += 1 if width else 0
    assert 2 * len(fonts[0][3]) <= 516

    # string groups and image groups, transforms (4 is the mirror image)
    table[561:566] = STRING_GROUPS
    table[566:573] = groups
    table[573:581] = [0, 90, 180, 270, 8192, 8192 + 90, 8192 + 180, 8192 + 270]

    # sounds: count, first id, players; modes in the byte block; file "s" holds them in order
    bits = TONE_BITS + '0' * (-len(TONE_BITS) % 8) + '00000000'  # filler, command end
    tone = bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
    sounds = [line.split()[:3] for line in lines('sounds.txt', comments=False)]
    table[581:583] = [len(sounds), 0]
    s = b''
    for n, (sid, mode, slot) in enumerate(sounds):
        assert int(sid) == n
        data = tone if mode == '2' else b''
        block[1550 + n] = int(mode)
        table[583 + n] = int(slot)
        offsets[4 + n] = len(s)
        offsets[32 + n] = len(data)
        s += data
    players = [slot for sid, mode, slot in sounds if mode == '2']
    assert len(set(players)) == len(players) <= 3, 'one mode 2 sound a player'

    # menus: blocks from 597, their offsets at 671 + id (menus not listed share menu 0's block);
    # items at 687
    blocks = []
    for line in lines('menus.txt'):
        word = [int(w) if w != '-' else -1 for w in line.split()[1:]]
        if line.startswith('menu'):
            table[671 + word[0]] = len(blocks)
            blocks += [word[1], word[2], len(word) - 3] + word[3:]
        elif line.startswith('page'):
            table[671 + word[0]] = len(blocks)
            blocks += [1, word[1], 1, word[2]]
        else:
            table[687 + 4 * word[0]:691 + 4 * word[0]] = word[1:5]
    assert len(blocks) <= 74
    table[597:597 + len(blocks)] = blocks

    # award targets in b1, levels in b2
    targets = [int(line.split()[0]) for line in lines('awards.txt')]
    assert len(targets) == 12
    offsets[52:55] = [1, 0, 48]
    for k in range(60):
        offsets[55 + 3 * k:58 + 3 * k] = [2, 140 * k, 140]

    l = b''
    for g in range(4):
        offsets[g] = len(l)
        l += b''.join(utf(t) for t in strings[STRING_GROUPS[g]:STRING_GROUPS[g + 1]])

    colours = []
    for w, h, colour in images:
        if colour not in colours:
            colours.append(colour)
    assert len(colours) < 255
    write('p', bytes([1, len(colours) + 1]) + b''.join(struct.pack('>H', 0xF000 | int(c, 16)) for c in colours))
    for g in range(6):
        write('g%d' % g, b''.join(struct.pack('>hhB', w, h, 0) + bytes([colours.index(c) + 1]) * (w * h) + b'\0'
                                  for w, h, c in images[groups[g]:groups[g + 1]]))
    write('i', bytes(block) + struct.pack('>1310h', *table) + struct.pack('>235i', *offsets))
    write('l', l)
    write('s', s)
    write('b0', bytes(ord(c) for c in letters) + bytes(ranges + [len(letters)]))
    write('b1', struct.pack('>12i', *targets))
    write('b2', read_levels())
