#!/usr/bin/env python3
"""Generator of the data files of game B (app.alt.DrabeRelCanvas).

Run it from anywhere: python3 tools/b_data.py
It writes src/main/resources/b/{i,l,p,g0,g1,g2,s,b0}. This script is the readable source of
those files; the formats are the ones the loaders in DrabeRelCanvas read (all big-endian):

  i   u8 sound type, 222 shorts (indexTable), 72 ints (offsets)
  l   the 69 texts as writeUTF strings, in id order, in four groups
  p   u8 palette count; per palette u8 n, then n-1 RGB565 shorts (entry 0 is transparent)
  gN  per image: u16 w, u16 h, u8 palette, w*h palette indices, u8 variant count, variant bytes
  s   the raw sound clip
  b0  multi-tap letters (51 bytes), their 11 start indices, the level boards (66 ints each)
      and the level parameters (2 ints each: drops, automatic drop interval in ms)

The images are flat one-colour placeholders; digits and small labels are drawn in one colour
on a transparent ground with a 3x5 pixel font, so that numbers stay readable.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'b')


def be_short(v):
    return struct.pack('>h', v)


def be_int(v):
    return struct.pack('>i', v)


def utf(s):
    data = s.encode('utf-8')  # texts are plain ASCII, so this equals Java's modified UTF-8
    return struct.pack('>H', len(data)) + data


# ---------------------------------------------------------------------------------------------
# Texts (file l). Groups: 0 = always loaded, 1 = intro only, 2 = menus outside a game (cleared
# when a game starts), 3 = in game. Everything the pause menu, its dialogs and the name prompt
# show lies in group 0 or 3.
TEXT_GROUPS = [0, 34, 38, 47, 69]

HELP = ("Gems slide in along the bar at the top. Move the cursor with Left and Right (4, 6) "
        "and drop the front gem with Fire (5). Up (2) or the right soft key swaps the next two "
        "gems.\n\nThree or more touching gems of one colour vanish. A flashing gem clears "
        "every gem of the colour it lands on; an arrow gem clears its column and row.\n\n"
        "A level ends when all its drops are used. The left soft key pauses the game.\n\n"
        "Each drop scores a point and each group of gems more; chains and combos score extra. A "
        "finished level adds 1000 points per level, and every fifth level is a bonus level.\n\n"
        "The game ends when a column fills to the top. Save and quit in the pause menu keeps the "
        "game for Continue in the main menu. A high score asks for your name: press a digit key "
        "again within a second for its next letter.")

TEXTS = {
    # group 0
    0: "Gem Drop",              # main menu title
    1: "Yes",                   # dialog: right soft key
    2: "No",                    # dialog: left soft key
    3: "%1?",                   # confirmation question, %1 = label of the item
    4: "Select",                # menu: right soft key
    5: "Back",                  # left soft key in submenus, item 12
    6: "Change",                # right soft key on an on/off item
    7: "Exit",                  # left soft key in the main menu, item 5
    8: "Resume",                # left soft key in the pause menu
    9: "On",
    10: "Off",
    11: "Continue",             # item 0
    12: "New game",             # item 1
    13: "Sound",                # item 2
    14: "Help",                 # item 3, help menu title
    15: "About",                # item 4, about page title
    16: "Paused",               # pause menu title
    17: "OK",                   # right soft key on the scores after a game
    18: "Loading",
    19: HELP,
    20: "Resume game",          # item 10
    21: "Save and quit",        # item 11
    22: "",
    23: "\x14%1. %2\x15%3 (L%4)\n",  # score line: rank, name, score, level
    24: "Player",               # default name in the score table
    25: "OK",                   # name prompt: right soft key
    26: "More games",           # item 15
    27: "How to play",          # item 16, help page title
    28: "Reset scores",         # item 7
    29: "", 30: "", 31: "", 32: "", 33: "",
    # group 1
    34: "Play with sound",      # item 9, the sound question at start
    35: "Skip",                 # intro: right soft key
    36: "", 37: "",
    # group 2
    38: "Version 1.0",          # appended to the about page
    39: "Start",                # level picker: right soft key
    40: "High scores",          # item 6 and the scores page title
    41: "Gem Drop\n\nA puzzle of falling gems.\n\nThe pictures and sounds are placeholders.",
    42: "Show scores",          # item 8
    43: "",
    44: "Select level",         # level picker title
    45: "",
    46: "A saved game exists. Start a new game instead?",
    # group 3
    47: "Level %1 complete!\n\n%2\n\nLevel bonus: %3",
    48: "Bonus level complete!",
    49: "Level %1\n\nDrops: %2\n\nMatch three or more gems of one colour.",
    50: "Bonus level!\n\nFlashing gems clear a whole colour.",
    51: "Game over",
    52: "New high score!",      # name prompt title
    53: "Enter your name",      # name prompt label
    54: "",
    55: "Delete",               # name prompt: left soft key
    56: "Swap",                 # in-game right soft key (if drawn as text)
    57: "Menu",                 # in-game left soft key (if drawn as text)
    58: "Good", 59: "Great", 60: "Super", 61: "Amazing",  # level rating / combo words
    62: "Half way!",
    63: "20 drops left!",
    64: "Faster!",
    65: "Big match!",
    66: "Chain!",
    67: "Combo x%1",            # combo of 2
    68: "%2 x%1!",              # combo of 3 or more: count, word 58-61
}


def build_texts():
    assert sorted(TEXTS) == list(range(69))
    data = b''
    group_offsets = []
    for g in range(4):
        group_offsets.append(len(data))
        for i in range(TEXT_GROUPS[g], TEXT_GROUPS[g + 1]):
            data += utf(TEXTS[i])
    return data, group_offsets


# ---------------------------------------------------------------------------------------------
# Images (files p, g0, g1, g2). One palette; each image uses a single colour index.
COLOURS = [
    0x203070, 0x302860, 0x283048,            # 1-3 background tiles (top, middle, bottom)
    0x206020,                                # 4 logo bar
    0xff8800,                                # 5 corner ornament
    0xffffff, 0xffffa0, 0xa0ffff,            # 6-8 sparkles (large, medium, small)
    0x3050c0, 0x30a050, 0xc09030,            # 9-11 intro frames
    0xe02020, 0x20c020, 0x2060ff, 0xf0e000,  # 12-15 gem types 4-7
    0xe020e0, 0x20e0e0, 0xff8000, 0xb0b0b0,  # 16-19 gem types 8-11
    0x8040ff, 0xa06030,                      # 20-21 gem types 12-13
    0xffffff, 0xd0d0ff, 0xa0a0e0,            # 22-24 flashing gem frames (type 2)
    0xffffe0, 0xc0c0a0, 0x606050,            # 25-27 clearing stages 29, 30, 31
    0x80ff40,                                # 28 arrow gem (type 3)
    0x40e0ff, 0xffc040,                      # 29-30 soft key labels (right, left)
    0xffee22,                                # 31 labels NEXT, PTS, LV
    0xc03090,                                # 32 name prompt bar
    0xffffff,                                # 33 cursor
    0xffffff,                                # 34 digits and dot
]


def rgb565(c):
    r, g, b = c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


FONT = {  # 3x5 pixel glyphs
    '0': "111101101101111", '1': "010110010010111", '2': "111001111100111",
    '3': "111001111001111", '4': "101101111001001", '5': "111100111001111",
    '6': "111100111101111", '7': "111001001001001", '8': "111101111101111",
    '9': "111101111001111", 'A': "010101111101101", 'E': "111100110100111",
    'L': "100100100100111", 'M': "101111111101101", 'N': "110101101101101",
    'P': "110101110100100", 'S': "011100010001110", 'T': "111010010010010",
    'U': "101101101101111", 'V': "101101101101010", 'W': "101101111111101",
    'X': "101101010101101",
}


def flat(w, h, colour):
    return (w, h, bytes([colour]) * (w * h))


def label(text, colour, scale, w=None, h=None):
    """Text in the 3x5 font, scaled, one colour on transparent, centred in a w x h image."""
    tw = len(text) * 4 * scale - scale
    w = w or tw
    h = h or 5 * scale
    ox, oy = (w - tw) // 2, (h - 5 * scale) // 2
    px = bytearray(w * h)
    for n, ch in enumerate(text):
        bits = FONT[ch]
        for gy in range(5):
            for gx in range(3):
                if bits[gy * 3 + gx] == '1':
                    for sy in range(scale):
                        for sx in range(scale):
                            x = ox + n * 4 * scale + gx * scale + sx
                            px[(oy + gy * scale + sy) * w + x] = colour
    return (w, h, bytes(px))


def frame(w, h, colour, thick):
    """A hollow square: colour on the border, transparent inside."""
    px = bytearray(w * h)
    for y in range(h):
        for x in range(w):
            if x < thick or y < thick or x >= w - thick or y >= h - thick:
                px[y * w + x] = colour
    return (w, h, bytes(px))


def notched(w, h, colour, notch):
    """Flat square with a transparent top-left corner, so its rotated variants differ."""
    px = bytearray([colour]) * (w * h)
    for y in range(notch):
        for x in range(notch):
            px[y * w + x] = 0
    return (w, h, bytes(px))


GEM = 17  # board cells are 18 pixels apart with a 1-pixel grid line
# Tile groups: (sprite id, image, transform variants). Slots are numbered in file order and a
# sprite's variants take the slots right after it.
TILES = [
    [  # group 0: menus, loaded at start and kept
        (0, flat(200, 30, 4), []),          # logo behind the main menu title, centred at (120,25)
        (1, flat(26, 26, 1), []),           # background tile rows 0-5
        (2, flat(26, 52, 2), []),           # background tile row 6 (two rows high)
        (3, flat(26, 26, 3), []),           # background tile rows 8-12
        (4, flat(16, 16, 5), []),           # corner ornament (menu corners, below the queue)
        (5, flat(9, 9, 6), []),             # sparkle large
        (6, flat(7, 7, 7), []),             # sparkle medium
        (7, flat(5, 5, 8), []),             # sparkle small
    ],
    [  # group 1: the three intro frames, centred at (120,160)
        (8, flat(150, 50, 9), []),
        (9, flat(150, 50, 10), []),
        (10, flat(150, 50, 11), []),
    ],
    # group 2: the game
    [(11 + t, flat(GEM, GEM, 12 + t), []) for t in range(10)]    # gem types 4-13
    + [(21 + f, flat(GEM, GEM, 22 + f), []) for f in range(3)]   # type 2 frames
    + [(24 + s, flat(GEM, GEM, 25 + s), []) for s in range(3)]   # clearing 29, 30, 31
    + [
        (27, notched(GEM, GEM, 28, 6), [1, 2, 3]),  # type 3, drawn turned by transforms 1-3
        (28, label("SWAP", 29, 1, 18, 14), []),     # right soft key at (216,300)
        (29, label("MENU", 30, 1, 18, 14), []),     # left soft key at (6,300)
        (30, label("NEXT", 31, 2), []),             # right of the queue, top-right at (233,38)
        (31, label("PTS", 31, 1, 12, 5), []),       # left of the score digits
        (32, label("LV", 31, 1, 8, 5), []),         # in the level box, centred at (164,195)
        (33, flat(120, 12, 32), []),                # bar above the name prompt title
        (34, frame(GEM, GEM, 33, 2), []),           # cursor in the top bar
        (35, flat(3, 3, 34), []),                   # '.' between digit groups (4 px advance)
    ]
    + [(36 + d, label(str(d), 34, 2, 7, 11), []) for d in range(10)],  # digits 0-9, 11 high
]


def png_size(w, h, entries):
    """Size of the PNG encodePng builds, to check it against rawBuf (8996 bytes)."""
    raw = (w + 1) * h
    blocks = (raw + 4086) // 4087
    return 8 + 25 + (12 + 3 * (entries + 1)) + 13 + 14 + 17 * blocks + raw + 16 + 12


def build_palette():
    data = bytes([1, len(COLOURS) + 1])
    for c in COLOURS:
        data += struct.pack('>H', rgb565(c))
    return data


def build_tiles():
    """Returns the gN files, the group bounds (slots) and the sprite -> slot table."""
    files, bounds, sprite_slot = [], [0], [0] * 46
    slot = 0
    for group in TILES:
        data = b''
        for sprite, (w, h, px), variants in group:
            assert len(px) == w * h
            # the pixels are read into the tail of rawBuf while the PNG grows from its start
            assert png_size(w, h, len(COLOURS) + 1) <= 8995, sprite
            if variants:
                assert w == h  # rotated variants keep the size
            data += struct.pack('>HHB', w, h, 0) + px + bytes([len(variants)] + variants)
            sprite_slot[sprite] = slot
            slot += 1 + len(variants)
        files.append(data)
        bounds.append(slot)
    assert slot <= 49  # DrabeRelCanvas.tiles has 49 slots
    assert sorted(s for g in TILES for s, _, _ in g) == list(range(46))
    return files, bounds, sprite_slot


# ---------------------------------------------------------------------------------------------
# Sound (file s): a 0.1 s 1 kHz square beep, 8 kHz 8-bit mono WAV. Sound type 3 = audio/x-wav.
SOUND_TYPE = 3


def build_sound():
    rate, n = 8000, 800
    samples = bytes(0xa0 if (i // 4) % 2 else 0x60 for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + samples)


# ---------------------------------------------------------------------------------------------
# Block 0 (file b0). Boards are 11 rows of 6 columns, top row first: 0 empty, 1 a random gem
# that forms no group, 4-13 a fixed gem, 11 also a grey block. Columns must have no gaps.
LETTERS = [" 0", ".,?!'-+:;()/&@1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8",
           "WXYZ9"]


def board(rows):
    """rows: the lowest rows as strings of 6 chars ('.' empty, '*' random, 'g' grey block)."""
    cells = ["......"] * (11 - len(rows)) + rows
    values = {'.': 0, '*': 1, 'g': 11}
    out = []
    for r in cells:
        assert len(r) == 6
        out += [values[c] for c in r]
    for col in range(6):  # no gem above an empty cell
        column = [out[row * 6 + col] for row in range(11)]
        top = next((i for i, v in enumerate(column) if v), 11)
        assert all(column[top:]), "gap in column %d" % col
    return out


LEVEL_BOARDS = [
    board(["******"] * 2),                                  # level 1
    board(["*....*", "**..**"] + ["******"] * 2),           # level 2
    board(["..**..", ".****."] + ["******"] * 2),           # level 3
    board(["*.**.*"] + ["******"] * 3),                     # level 4
    board(["g....g"] + ["******"] * 3),                     # level 5 (a bonus level)
    board(["**..**", "******", "**gg**"] + ["******"] * 2),  # level 6
    board(["*....*", "**..**"] + ["******"] * 4),           # level 7
    board([".****.", "******", "g****g"] + ["******"] * 3),  # level 8
]
# From level 9 each column loses 0-8 cells from its top, and clearColumn does not stop at the
# floor: every column of the shared board must reach row 3 (8 rows high).
SHARED_BOARD = board(["******"] * 8)
BONUS_BOARD = board(["g****g"] + ["******"] * 3)         # levels 10, 15, 20, ...

LEVEL_PARAMS = [(40, 4000), (50, 3800), (60, 3600), (70, 3400), (40, 3400), (80, 3000),
                (90, 2800), (100, 2600)]                 # (drops, ms between automatic drops)
SHARED_PARAMS = (0, 2200)  # the drop count of levels >= 9 is computed by the code
BONUS_PARAMS = (50, 3000)


def build_block0():
    """Returns b0 and the 22 (block id, offset, length) triples of offsets[6..71]."""
    text = ''.join(LETTERS)
    assert len(text) == 51
    starts = [0]
    for keys in LETTERS:
        starts.append(starts[-1] + len(keys))
    data = text.encode('ascii') + bytes(starts)        # 51 + 11 bytes
    triples = [None] * 22
    triples[0] = (0, 0, 51)                            # letters (read by fixed offsets)
    triples[1] = (0, 51, 11)

    def add(values):
        nonlocal data
        start = len(data)
        data += b''.join(be_int(v) for v in values)
        return (0, start, len(data) - start)

    for n, b in enumerate(LEVEL_BOARDS):
        triples[2 + n] = add(b)
    assert len(data) == 2174                           # the code reads these two at fixed offsets
    triples[10] = add(SHARED_BOARD)
    assert triples[10][1] == 2174
    triples[11] = add(BONUS_BOARD)
    assert triples[11][1] == 2438
    for n, p in enumerate(LEVEL_PARAMS):
        triples[12 + n] = add(p)
    triples[20] = add(SHARED_PARAMS)
    triples[21] = add(BONUS_PARAMS)
    return data, triples


# ---------------------------------------------------------------------------------------------
# Index (file i).
def key(code):
    return code + 30  # key codes are stored shifted by 30


LEFT, RIGHT, UP, DOWN, FIRE, SOFT_L, SOFT_R = -3, -4, -1, -2, -5, -21, -22
KEYS = [  # indexTable[0..24]; the code names lists as count << 16 | start
    key(UP), key(ord('2')),                       # 0-1 swap the next two gems (131072)
    key(FIRE), key(ord('5')),                     # 2-3 drop (131074)
    key(LEFT), key(ord('4')),                     # 4-5 left (131076)
    key(RIGHT), key(ord('6')),                    # 6-7 right (131078)
    key(UP), key(ord('2')),                       # 8-9 menu up (131080)
    key(DOWN), key(ord('8')),                     # 10-11 menu down (131082)
    key(FIRE), key(ord('5')), key(SOFT_R),        # 12-14 confirm (196620); [12] is also the
                                                  # key the code sends itself to end the intro
    key(SOFT_L), key(ord('#')),                   # 15-16 pause (131087)
    0, 0, 0, 0,                                   # 17-20 not used
    key(LEFT), key(ord('4')),                     # 21-22 menu left (131093, no action)
    key(RIGHT), key(ord('6')),                    # 23-24 menu right (131095, no action)
]
# Hard-wired in the code: stored 9 (left soft key) is back / no / delete, stored 8 (right soft
# key) swaps in game, stored 26 (right) ends a letter in the name prompt.

# Menus: records at indexTable[83 + offset]. Type 0 = list (type, title, count, items...),
# type 1 = text page (type, title, 1, text id), type 2 = level picker / score table.
# A list shows at most 7 items (menuOrder has 7 slots; hidden items do not count).
MAIN = [0, 0, 7, 0, 1, 2, 6, 3, 5, -1]  # item 15 is inserted after item 3; -1 makes room
PAUSE = [0, 16, 4, 10, 2, 16, 11]
HELP_MENU = [0, 14, 2, 16, 4]
SCORES_MENU = [0, 40, 2, 8, 7]
HELP_PAGE = [1, 27, 1, 19]
ABOUT_PAGE = [1, 15, 1, 41]                    # state 3 adds texts[38]
SCORES = [2, 40, 0]
LEVELS = [2, 44, 0]
MENUS = [MAIN, PAUSE, HELP_MENU, SCORES_MENU, HELP_PAGE, ABOUT_PAGE, SCORES, LEVELS]
# state -> menu: 0 main, 1 help page (not entered), 2 pause, 3 about page, 4 scores menu,
# 5 score table, 6 help page (not entered), 7 help page, 8 help menu, 9 help page (not
# entered), 10 level picker.
STATE_MENU = [MAIN, HELP_PAGE, PAUSE, ABOUT_PAGE, SCORES_MENU, SCORES, HELP_PAGE, HELP_PAGE,
              HELP_MENU, HELP_PAGE, LEVELS]

# Items: kind (1 submenu, 2 command, 3 play, 4 on/off option), param (state for kind 1, option
# for kind 4, 1 = ask first for kinds 2 and 3), state (0 shown, 1 grey, 2 hidden), text id.
ITEMS = [
    (3, 0, 2, 11),   # 0 continue a saved game (shown when a save exists)
    (3, 0, 0, 12),   # 1 new game -> level picker (asks texts[46] when a save exists)
    (4, 0, 0, 13),   # 2 sound on/off (options[0])
    (1, 8, 0, 14),   # 3 help menu
    (1, 3, 0, 15),   # 4 about page
    (2, 0, 0, 7),    # 5 exit
    (1, 4, 0, 40),   # 6 high scores menu
    (2, 1, 0, 28),   # 7 reset scores, asks first
    (1, 5, 0, 42),   # 8 show the score table
    (2, 1, 2, 34),   # 9 the sound question at start, "Play with sound?"
    (2, 0, 0, 20),   # 10 resume game
    (3, 1, 0, 21),   # 11 save and quit, asks first
    (2, 0, 2, 5),    # 12 back
    (2, 0, 2, 1),    # 13 yes
    (2, 0, 2, 2),    # 14 no
    (2, 0, 0, 26),   # 15 more games (hidden without the X-Mrg-GMG-URL property)
    (3, 0, 0, 27),   # 16 how to play (state 7), in the help and pause menus
]


def build_index(text_offsets, tile_bounds, sprite_slot, sound_size, triples):
    table = list(KEYS)
    assert len(table) == 25
    table += TEXT_GROUPS                               # 25-29
    table += tile_bounds                               # 30-33
    table += sprite_slot                               # 34-79
    table += [1, 0, 0]                                 # 80-82 one sound, first 0, slot 0
    menu_offset = {}
    menus = []
    for m in MENUS:
        if m[0] == 0:  # at most 7 items shown, counting item 15 that the code adds to MAIN
            assert len([i for i in m[3:] if i != -1]) + (m is MAIN) <= 7
        menu_offset[id(m)] = len(menus)
        menus += m
    assert len(menus) <= 52
    table += menus + [0] * (52 - len(menus))           # 83-134
    table += [menu_offset[id(m)] for m in STATE_MENU]  # 135-145
    for item in ITEMS:                                 # 146-213
        table += item
    table += [0] * 8                                   # 214-221 not used
    assert len(table) == 222

    offsets = list(text_offsets) + [0, sound_size]     # 0-3 texts, 4-5 sound offset and size
    for t in triples:                                  # 6-71
        offsets += t
    assert len(offsets) == 72
    return (bytes([SOUND_TYPE]) + b''.join(be_short(v) for v in table)
            + b''.join(be_int(v) for v in offsets))


def main():
    os.makedirs(OUT, exist_ok=True)
    texts, text_offsets = build_texts()
    tile_files, tile_bounds, sprite_slot = build_tiles()
    sound = build_sound()
    block0, triples = build_block0()
    files = {'l': texts, 'p': build_palette(), 's': sound, 'b0': block0,
             'i': build_index(text_offsets, tile_bounds, sprite_slot, len(sound), triples)}
    for n, data in enumerate(tile_files):
        files['g%d' % n] = data
    assert len(files['i']) == 733
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-3s %6d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
