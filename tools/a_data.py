#!/usr/bin/env python3
"""Generator of the data files of game A (package game2, class GameScreen).

Run it from anywhere: python3 tools/a_data.py
It writes src/main/resources/a/{i,l,p,g0..g10,s,b0}. This script is the readable source of those
files; the layouts are the ones the loaders of game2.GameScreen read (all big-endian):

  i    22 bytes sound kinds; 549 shorts (keys, text sets, sprite groups, sprite -> image,
       sound sections and slots, menus, screens, items); 74 ints (text set offsets in l, sound
       offsets in s, sound lengths in ms, sound sizes)
  l    the 212 texts as writeUTF strings in id order; set n = ids [short 29+n, short 30+n)
  p    u8 palette count; per palette u8 n, then n-1 RGB565 shorts (entry 0 is transparent)
  gN   per image: u16 w, u16 h, u8 palette, w*h palette indices, u8 variant count, variant bytes
  s    the raw sound clips, one after the other in sound id order
  b0   multi-tap letters, level records of modes 0-5, particle tables, campaign map slots,
       shop/bonus-game tables, sound priorities, map tiles (offsets in B0 below)

The images are flat one-colour placeholders (one palette, so one colour, per image); digits
carry a 3x5 glyph so that numbers stay readable, the cursor is a hollow ring.
"""
import colorsys
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'a')


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def utf(s):
    data = s.encode('utf-8')  # plain ASCII texts: equals Java's modified UTF-8
    return struct.pack('>H', len(data)) + data


# ---------------------------------------------------------------------------------------------
# Texts (file l). The code shows texts of every part of the game from the pause menu and its
# dialogs (mode names, achievement names, labels), so ids 0-187 form set 0, which stays loaded
# the whole time (run loads it once before the first loading frame; nothing clears it). Sets 1-3
# are empty (set 1 is cleared after the intro, 2 at game start, 3 when a board stage ends); set
# 4 = campaign map, 5 = shop, 6 = bonus-game select and bonus games, 7 = bonus games.
TEXT_SETS = [0, 188, 188, 188, 188, 189, 203, 210, 212]

MODES = ["Classic", "Rush", "Puzzle", "Endless", "Time Attack", "Cascade"]   # modes 0-5
ACHIEVEMENTS = [  # (name, how to get it); achievement n: icon sprite 11+n, texts 165+n, 126+n
    ("Saver", "Hold more than 400 coins."),
    ("Rich", "Hold more than 800 coins."),
    ("Chain of 20", "Clear a chain of 20 gems."),
    ("Chain of 30", "Clear a chain of 30 gems."),
    ("Chain of 40", "Clear a chain of 40 gems."),
    ("Clean sweep", "Clear every gem from the board."),
    ("Player", "Win each of the three bonus games."),
    ("Perfect puzzle", "Solve a puzzle within its move count."),
    ("Finale", "Reach the bonus stage at the end of the map."),
    ("Careful", "Finish a campaign stage without using an item."),
    ("Survivor", "Finish a stage with gems in the top row."),
    ("Collector", "Fill every item slot, one of each kind."),
    ("Sharp eye", "Finish a stage with every move a match."),
    ("First gate", "Open the first gate."),
    ("First land", "Finish every stage before the first gate."),
    ("Second gate", "Open the second gate."),
    ("Second land", "Finish every stage before the second gate."),
    ("Third gate", "Open the third gate."),
    ("Third land", "Finish every stage before the third gate."),
    ("Stargazer", "Win ten stages of the last land."),
    ("Last land", "Finish every stage of the last land."),
    ("Endless unlocked", "Buy the Endless mode in the shop."),
    ("Time unlocked", "Buy the Time Attack mode in the shop."),
]
ITEM_KINDS = ["Red bomb", "Green bomb", "Blue bomb", "Yellow bomb", "Purple bomb", "Cyan bomb",
              "Blast", "Row blast", "Cross blast", "Freeze", "Shuffle"]   # shop, sprites 188+
ITEM_HELP = ["clears every red gem", "clears every green gem", "clears every blue gem",
             "clears every yellow gem", "clears every purple gem", "clears every cyan gem",
             "clears a circle of gems around it", "clears its row", "clears its row and column",
             "stops the clock for three seconds", "swaps the gems around"]

HELP = ("\x1b3:Columns\x1b0:\nMove the cursor with the arrows or 2, 4, 6, 8; 1, 3, 7 and 9 "
        "move it diagonally. Fire or 5 clears the group under the cursor when three or more "
        "gems of one colour touch.\n\nNew rows push in while the clock runs; keep the board "
        "from filling up. Special gems clear a colour, a circle, a row or a cross.\n\n"
        "\x1b3:Items\x1b0:\nIn the campaign the right soft key picks an item bought in the shop; "
        "aimed items are placed with the arrows and fire.\n\n\x1b3:Campaign\x1b0:\nWalk the map "
        "with left and right. Stages give stars, stars open gates, coins buy items and bonus "
        "games.\n\nThe left soft key pauses the game.")

TEXTS = {
    0: "OK", 1: "Yes", 2: "No", 3: "%1?", 4: "Select", 5: "Back", 6: "Change", 7: "Exit",
    8: "Resume", 9: "On", 10: "Off",
    11: "Options", 12: "Paused", 13: "Arcade", 14: "Resume", 15: "Select stage", 16: "Help",
    17: "About", 18: "Loading", 19: "More games", 20: "High scores",
    23: "Ada", 24: "Ben", 25: "Cleo", 26: "Dan", 27: "Eve", 28: "Finn", 29: "Gus", 30: "Hana",
    31: "Ivo", 32: "Jo",                        # default high-score names
    33: "Please wait...", 35: "Back to the map", 36: "Stage %1",
    43: "Campaign", 44: "Bonus stage",
    51: "Walk the map with left and right and press fire to enter a stage.",
    52: "Pick an item with left and right and buy it with fire. Items are used in stages.",
    53: "Pick a bonus game with left and right. A game costs coins and can win more.",
    54: "Clear groups of three or more before the rows reach the top. Survive the rows shown "
        "at the top left.",
    55: "When no group of three is left, press 0 or # to push a new row. Survive the rows "
        "shown at the top left.",
    56: "Clear the whole board in as few moves as you can. Fire on the right soft key undoes "
        "a move.",
    57: "The next row is shown above the board and drops when its bar runs out.",
    58: "Rows keep coming for as long as you last.",
    59: "Score as much as you can in two minutes.",
    60: "Items from the shop help with hard stages.",
    61: "Move the tray with left and right and catch the falling gems.",
    62: "Press fire to stop each reel. Three equal symbols win.",
    63: "Watch the arrows, then repeat them with the arrow keys.",
    64: "A bonus stage has opened at the end of the map!",
    65: "Every gate is open. Well done!",
    66: "Press fire to start.",
    67: "Gate", 68: "Shop", 69: "Bonus games",
    70: "Enter", 71: "Menu", 72: "Buy", 73: "Back", 74: "Play", 75: "Items", 76: "Use",
    77: "Undo", 78: "Open", 79: "OK", 80: "Retry", 81: "Map", 82: "Play",
    83: "Sound", 84: "Chain of 20!", 85: "Chain of 30!", 86: "Chain of 40!", 87: "Board cleared!",
    88: "You need %1 more stars to open this gate.",
    89: "Not enough coins.", 90: "All item slots are full.", 91: "Already bought.",
    92: "No prize this time.", 93: "Stage failed. Try again!",
    94: "Start a new arcade game? The saved one will be lost.",
    95: "Quit this game?", 96: "Leave this stage and return to the map?",
    97: "Quit to the main menu? The campaign is saved.",
    98: "Reset all progress? This cannot be undone.", 99: "Reset all high scores?",
    100: "Enter your name", 101: "OK", 102: "Reset scores", 103: "Delete",
    104: "Cursor follows rows", 105: "Skip", 106: "Enable sound", 107: "Quit game",
    108: "Version 1.0", 109: "Return to map", 110: "Continue", 111: "Reset progress",
    112: "\x1b3:Columns\x1b0:\nA gem matching game.\n\nPlaceholder art and texts.",
    113: HELP,
    114: "More games can be found on the site this game came from.",
    117: "Achievements", 119: "%1. %2  %3\n",
    150: "Stage cleared!", 151: "Stage cleared! The next stage is open.", 152: "Game over.",
    155: "\nBest chain: %1", 156: "\nTime: %1", 157: "\nMove count: %1", 158: "\nMoves: %1",
    159: "\nMatches: %1%", 160: "You solved every puzzle!", 161: "\nScore: %1",
    162: "\nCampaign total: %1", 163: "You have enough stars to open the next gate!",
    164: "Achievement: ",
    188: "The whole map is done. Congratulations!",
    202: "Already bought.",
    203: "Catch", 204: "Reels", 205: "Memory",
    206: "Catch the falling gems. Played: %1. Price: %2 coins.",
    207: "Stop three equal symbols. Played: %1. Price: %2 coins.",
    208: "Repeat the arrows. Played: %1. Price: %2 coins.",
    209: "Open more gates to play this game.", 210: "You won %1 coins!",
    211: "Now repeat the arrows!",
}
for m, name in enumerate(MODES):
    TEXTS[37 + m] = name                        # mode names, high-score table names 0-5
    TEXTS[45 + m] = name + " mode"              # hint titles 45..50 (over hints 54, 55, 56, 58, 59, 57)
for n, (name, how) in enumerate(ACHIEVEMENTS):
    TEXTS[126 + n] = "\x1b3:%s\x1b0:\n%s" % (name, how)   # the achievements page shows only this text
    TEXTS[165 + n] = name
for k, name in enumerate(ITEM_KINDS):
    TEXTS[189 + k] = "%s %s. Price: %%1 coins." % (name, ITEM_HELP[k])
TEXTS[200] = "Unlock the Endless mode in the arcade. Price: %1 coins."
TEXTS[201] = "Unlock the Time Attack mode in the arcade. Price: %1 coins."

# ---------------------------------------------------------------------------------------------
# Keys (shorts 0-28): key code + 30; a mask count<<16|index means `count` entries from `index`.
UP, DOWN, LEFT, RIGHT, FIRE = 29, 28, 27, 26, 25      # -1 -2 -3 -4 -5
SOFT_L, SOFT_R = 9, 8                                 # -21 -22


def digit(d):
    return 48 + d + 30


KEYS = [
    UP, digit(2),                      # 0x20000  [0,1]   up
    DOWN, digit(8),                    # 0x20002  [2,3]   down
    LEFT, digit(4),                    # 0x20004  [4,5]   left
    RIGHT, digit(6),                   # 0x20006  [6,7]   right
    FIRE, digit(5),                    # 0x20008  [8,9]   fire
    UP, digit(2),                      # 131082   [10,11] menu up
    DOWN, digit(8),                    # 131084   [12,13] menu down
    FIRE, digit(5), SOFT_R,            # 196622   [14-16] select / yes / name done; [14] is
                                       #          also the key sent to end the intro
    SOFT_L, SOFT_R,                    # [17,18]  the soft keys (no mask reads them)
    FIRE, digit(5), SOFT_R, SOFT_L,    # 262163   [19-22] skip the intro
    LEFT, digit(4),                    # 131095   [23,24] menu action 2
    RIGHT, digit(6),                   # 131097   [25,26] menu action 3
    digit(0), 35 + 30,                 # 131099   [27,28] 0 and #: push a row (mode 1)
]
# The diagonals 1 3 7 9 (79 81 85 87) and the soft keys 8 and 9 are tested as literals.

# ---------------------------------------------------------------------------------------------
# Images. (sprites, w, h, variants, shape) per sprite group 0-10; each sprite gets its own
# image. Sizes follow the draw code: board cells are 24 px (gems 22x22 inside a 1 px border),
# the cursor is drawn 3 px up-left of the cell, the campaign map has 26x20 tiles, etc.
G = [
    [  # 0: always loaded (menus, panels, digits, achievements, particles)
        ([0], 160, 40, [], 'fill'),                   # title logo (main menu, intro)
        ([1, 2], 14, 14, [], 'fill'),                 # star and coin icons of the top bar
        (range(3, 9), 10, 10, [], 'fill'),            # flying coin, 6 frames
        ([9, 10], 14, 8, [1], 'fill'),                # arrows up/down, rotated: right/left
        (range(11, 34), 32, 32, [], 'fill'),          # achievement icons
        (range(34, 54), 8, 12, [], 'digit'),          # digits 0-9, then lit digits 0-9
        ([54], 8, 4, [1, 2, 3], 'fill'),              # panel border
        ([55], 6, 6, [1, 2, 3], 'fill'),              # panel corner
        ([56], 16, 16, [], 'fill'),                   # panel fill
        ([57], 8, 4, [1, 2, 3], 'fill'),              # dialog border
        ([58], 6, 6, [1, 2, 3], 'fill'),              # dialog corner
        ([66, 67], 20, 20, [], 'fill'),               # item slot (stage, map)
        ([68], 50, 42, [], 'fill'),                   # cover of a locked choice
        ([81, 82], 14, 14, [], 'fill'),               # soft key icons: items, undo
        (range(213, 217), 6, 6, [], 'fill'),          # particle: pop, 4 frames
        (range(217, 221), 4, 4, [], 'fill'),          # particle: sparkle, 4 frames
        (['unused'], 1, 1, [], 'fill'),               # every sprite id no code draws
    ],
    [([69], 120, 60, [], 'fill')],                    # 1: intro picture
    [  # 2: board stages
        ([70], 20, 1, [4], 'fill'),                   # field side, left (mirrored: right)
        ([71], 20, 23, [4], 'fill'),                  # field side top
        ([72], 20, 27, [4], 'fill'),                  # field side bottom
        ([73], 48, 5, [], 'fill'),                    # field top bar
        ([74], 10, 5, [4], 'fill'),                   # field top corner
        ([75], 1, 3, [], 'fill'),                     # field bottom bar
        ([76], 48, 25, [], 'fill'),                   # field top bar, mode 5
        ([77], 10, 25, [4], 'fill'),                  # field top corner, mode 5
        ([78], 22, 22, [], 'fill'),                   # cleared cell
        ([79, 80], 28, 28, [], 'ring'),               # cursor, 2 blink frames
    ],
    [  # 3: campaign map
        (range(83, 90), 18, 18, [], 'fill'),          # slot icons by slot type
        ([90], 22, 22, [], 'fill'),                   # last slot
        ([91], 18, 18, [], 'fill'),                   # gate flash
        ([92], 12, 16, [], 'fill'),                   # player marker
        (range(99, 103), 26, 20, [], 'fill'),         # map tiles 0-3
        (range(156, 160), 24, 24, [], 'fill'),        # slot ground per land 0-3
    ],
    [([160], 16, 16, [], 'fill')],                    # 4: shop panel fill
    [  # 5: bonus-game select and bonus games
        (range(161, 164), 50, 42, [], 'fill'),        # bonus-game pictures
        ([164], 16, 16, [], 'fill'),                  # panel fill
    ],
    [([165], 160, 50, [], 'fill')],                   # 6: reels window
    [  # 7: all of the campaign (map, shop, bonus games, stages)
        ([59], 5, 26, [4], 'fill'),                   # top bar end (map)
        ([60], 10, 3, [], 'fill'),                    # top bar (map)
        ([61], 5, 26, [4], 'fill'),                   # top bar end
        ([62], 10, 3, [], 'fill'),                    # top bar
        (range(93, 99), 8, 8, [], 'fill'),            # flying star, 6 frames
        (range(166, 177), 22, 22, [], 'fill'),        # special gems = item kinds 0-10
        (range(177, 188), 22, 22, [], 'fill'),        # the same, highlighted
    ],
    [(range(188, 201), 28, 26, [], 'fill')],          # 8: shop items 0-12, reel symbols
    [  # 9: board stages and the catch game
        (range(201, 207), 22, 22, [], 'fill'),        # gems 0-5
        (range(207, 213), 22, 22, [], 'fill'),        # gems 0-5 highlighted
    ],
    [(range(221, 225), 4, 4, [], 'fill')],            # 10: firework particles (intro, finale)
]
SPRITES = 258
GEM_RGB = [(230, 40, 40), (40, 200, 60), (50, 90, 240), (240, 220, 40), (170, 60, 220), (40, 210, 220)]
FONT = ["111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001",
        "111101111101111", "111101111001111"]   # 3x5 digit glyphs


def rgb565(r, g, b):
    v = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3)
    return v - 65536 if v > 32767 else v


def colour(n, sprite):
    if isinstance(sprite, int) and 201 <= sprite <= 212:
        r, g, b = GEM_RGB[(sprite - 201) % 6]
        if sprite >= 207:
            r, g, b = [(c + 255) // 2 for c in (r, g, b)]
        return r, g, b
    r, g, b = colorsys.hsv_to_rgb((n * 0.618034) % 1.0, 0.55 + 0.4 * ((n * 7) % 3) / 2, 0.95 - 0.25 * (n % 3) / 2)
    return int(r * 255), int(g * 255), int(b * 255)


def pixels(w, h, shape, sprite):
    px = bytearray([1]) * (w * h)
    if shape == 'ring':                               # 3 px border, transparent inside
        for y in range(3, h - 3):
            for x in range(3, w - 3):
                px[y * w + x] = 0
    elif shape == 'digit':                            # 3x5 glyph scaled x2, transparent ground
        glyph = FONT[(sprite - 34) % 10]
        px = bytearray(w * h)
        for gy in range(5):
            for gx in range(3):
                if glyph[gy * 3 + gx] == '1':
                    for y in range(2):
                        for x in range(2):
                            px[(1 + gy * 2 + y) * w + 1 + gx * 2 + x] = 1
    return bytes(px)


def build_images():
    """Returns (group files, palettes, group image bounds, sprite -> image)."""
    files, palettes, bounds, sprite_image, used = [], [], [0], {}, set()
    index = 0
    for group in G:
        data = b''
        for sprites, w, h, variants, shape in group:
            for sprite in sprites:
                assert w * h <= 8000, sprite          # stays within the 16607-byte PNG buffer
                pal = len(palettes)
                r, g, b = colour(pal, sprite)
                c = rgb565(r, g, b)
                while c in used:                      # one distinct colour per image
                    c = c + 1 if c < 32767 else -32768
                used.add(c)
                palettes.append([c])
                data += struct.pack('>HHB', w, h, pal) + pixels(w, h, shape, sprite)
                data += struct.pack('>B', len(variants)) + bytes(variants)
                sprite_image[sprite] = index
                index += 1 + len(variants)
        files.append(data)
        bounds.append(index)
    assert index < 279 and len(palettes) < 255
    unused = sprite_image.pop('unused')
    table = [sprite_image.get(s, unused) for s in range(SPRITES)]
    return files, palettes, bounds, table


# ---------------------------------------------------------------------------------------------
# Menus. Item n = 4 shorts at 425+4n: kind (1 open screen, 2 action, 3 game action, 4 on/off of
# option byte `arg`), arg (screen, option byte, or 1 = ask first with a yes/no dialog), state
# (0 shown, 1 greyed, 2 hidden), text id. The code changes some: 15 hidden without the more-games
# URL; 16 shown only inside a campaign stage; 17 asks and 18 shows only with a saved arcade game;
# 21-25 greyed while locked; 10's text 14/35; 26 greyed during a game.
ITEMS = {
    0: (1, 1, 0, 11),    # Options -> screen 1
    1: (3, 0, 0, 43),    # Campaign
    2: (1, 5, 0, 20),    # High scores -> screen 5
    3: (1, 4, 0, 16),    # Help -> screen 4
    4: (1, 3, 0, 17),    # About -> screen 3
    5: (2, 1, 0, 7),     # Exit (asks "Exit?")
    6: (4, 0, 0, 83),    # Sound on/off (option byte 0)
    7: (2, 1, 0, 102),   # Reset scores (asks text 99)
    8: (4, 25, 0, 104),  # Cursor follows rows on/off (option byte 25)
    9: (2, 1, 0, 106),   # Enable sound: the question at start ("Enable sound?")
    10: (2, 0, 0, 14),   # Resume
    11: (3, 1, 0, 107),  # Quit game (asks text 95 or 97)
    12: (2, 0, 0, 5),    # Back
    13: (2, 0, 0, 1),    # Yes
    14: (2, 0, 0, 2),    # No
    15: (2, 0, 0, 19),   # More games (opens X-Mrg-GMG-URL)
    16: (3, 1, 2, 109),  # Return to map (asks text 96)
    17: (3, 0, 0, 13),   # Arcade -> screen 7
    18: (3, 0, 2, 110),  # Continue the saved arcade game
    19: (3, 0, 0, 117),  # Achievements -> screen 9
    20: (3, 0, 0, 37), 21: (3, 0, 1, 38), 22: (3, 0, 1, 39),   # arcade modes 0-5 -> stage
    23: (3, 0, 1, 40), 24: (3, 0, 1, 41), 25: (3, 0, 1, 42),   # select (screen 8)
    26: (3, 1, 0, 111),  # Reset progress (asks text 98)
}
# Screens: (type, title, ...). Type 0 = list of items (-1 = empty place: item 15 is put after
# item 3 in the main menu and pushes the last place out); type 1 = text page (1, text id);
# type 2 = drawn by the code (5 high scores, 8 stage select, 9 achievements).
SCREENS = [
    (0, 0, [1, 17, 18, 0, 2, 19, 3, 4, 5, -1]),  # 0 main menu (title: the logo)
    (0, 11, [6, 8, 7, 26]),                     # 1 options
    (0, 12, [10, 16, 6, 3, 11]),                # 2 pause
    (1, 17, 1, 112),                            # 3 about (+ text 108)
    (1, 16, 1, 113),                            # 4 help
    (2, 20),                                    # 5 high scores
    (1, 19, 1, 114),                            # 6 more games page
    (0, 13, [20, 21, 22, 23, 24, 25]),          # 7 arcade
    (2, 15),                                    # 8 stage select
    (2, 117),                                   # 9 achievements
]
SCREEN_COUNT = 14            # screens 10-13 are not used; they point at the about page


def build_menus():
    records, offsets = [], []
    for s in SCREENS:
        offsets.append(len(records))
        if s[0] == 0:
            records += [0, s[1], len(s[2])] + s[2]
        elif s[0] == 1:
            records += list(s)
        else:
            records += [2, s[1], 0]
    assert len(records) <= 73
    records += [0] * (73 - len(records))
    offsets += [offsets[3]] * (SCREEN_COUNT - len(offsets))
    items = []
    for n in range(31):
        items += ITEMS.get(n, (0, 0, 2, 0))       # 27-30: unused, hidden
    return records, offsets, items


# ---------------------------------------------------------------------------------------------
# Sounds: 22 ids, each one copy of the same short WAV clip. Sections (loaded as a whole):
# 0 = start (0 title music, 1 achievement), 1 = stages, shop, bonus games (2-10),
# 2 = map music per land (11-14), 3 = map and bonus games (15-21). One sound slot per section.
SECTIONS = [(0, 2), (2, 9), (11, 4), (15, 7)]      # (first sound, count)
PRIORITY = [0, 4, 5, 5, 1, 2, 2, 3, 2, 2, 3, 0, 0, 0, 0, 4, 3, 3, 4, 3, 3, 2]


def wav_clip():
    samples = bytes(200 if (i // 10) % 2 else 56 for i in range(200))   # 25 ms square wave
    fmt = struct.pack('<4sIHHIIHH', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + fmt + struct.pack('<4sI', b'data', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


# ---------------------------------------------------------------------------------------------
# b0: offsets read by the code.
B0 = dict(letters=0, letter_starts=51, mode0=62, mode1=322, mode2=532, mode3=2152, mode4=2164,
          mode5=2176, life=2436, base=2500, frames=2564, layer=2580, slots=2666, shop=3626,
          games=3710, priorities=3846, tiles=4022, end=4246)
KEYPAD = [" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]


def row_mode(stage, mode):
    """13-byte record of modes 0, 3, 4, 5 (3 and 4 drop the last byte): row time /100 ms,
    its decrease per row, its minimum /100, colours at start, most colours, rows between
    special gems (min, max), gravity turns (-1 = never, max), rows per new colour, rows at
    start, special kinds (1-6), rows to survive /10."""
    return [60 - stage, 40, 15, 3 + stage // 7, min(6, 4 + stage // 5), 4, 7, -1, 0, 8,
            3 + stage // 5, 4, 2 + stage // 10]


def rush_mode(stage):
    """10-byte record of mode 1: colours at start, most colours, rows between special gems
    (min, max), gravity turns (-1 = never: a turn switches activeIdx between 0 and 1, see
    tickTimer), rows per new colour, rows at start, special kinds, rows to survive /10."""
    return [3 + stage // 7, min(6, 4 + stage // 5), 4, 7, -1, 0, 8, 4, 4, 2]


def puzzle(stage):
    """81-byte record of mode 2: ten rows of eight cells (top first; -1 empty, 0-5 a gem),
    then the move count to beat. Columns of three equal gems, so every stage can be solved."""
    colours = 3 + stage % 4
    height = 3 + 3 * (stage // 10)          # 3 or 6 filled rows
    rows = []
    for r in range(10):
        for c in range(8):
            filled = r >= 10 - height
            block = (r - (10 - height)) // 3
            rows.append((c + stage + block) % colours if filled else -1)
    groups = 8 * (height // 3)
    return rows + [groups]


def map_slots():
    """48 slots x 5 ints: type (0 1 2 5 = stage of that mode, 6 gate, 7 shop, 8 bonus games),
    stars (a stage gives them, a gate needs them), stage number within its mode, column, row.
    Three gates cut the path into four lands; slot 47 is the bonus stage at the end."""
    lands = [[0, 0, 1, 0, 7, 2, 0, 8, 1, 5, 0], [1, 0, 2, 7, 5, 0, 1, 8, 2, 0, 5],
             [2, 1, 0, 5, 7, 2, 1, 8, 0, 5, 1], [5, 2, 1, 0, 7, 5, 2, 8, 1, 0, 2]]
    types = lands[0] + [6] + lands[1] + [6] + lands[2] + [6] + lands[3] + [1]
    gate_cost = iter([6, 7, 8])
    seen, out = {}, []
    for i, t in enumerate(types):
        stars = next(gate_cost) if t == 6 else (1 if t in (0, 1, 2, 5) else 0)
        stage = min(seen.get(t, 0), 19)
        seen[t] = seen.get(t, 0) + 1
        out += [t, stars, stage, i * 27 // 47, [4, 3, 2, 3, 4, 5][i % 6]]
    return out


# levelCounts (21 ints): item slots; shop extras per land 0-3; coins per stage per land 0-3;
# price of a colour bomb; prices of item kinds 6-10; prices of the Endless and Time Attack
# unlocks; colour bombs offered per land 0-3.
SHOP = [5, 2, 3, 4, 8, 3, 4, 5, 6, 4, 6, 7, 8, 10, 12, 30, 40, 2, 3, 4, 6]
# layoutData (34 ints): bonus games open per land 0-3; price of each game (3 + 1 unused);
# coins won per game (3 + 1 unused); catch: tray speed, tray width (of 65536), fall speed
# (start, step, max), drop interval ms (start, step, min), catches needed (start, step);
# reels: turn interval ms (start, step, min), symbols (start, step, max); memory: show time ms
# (start, step, min), arrows (start, step, max).
GAMES = [1, 2, 3, 3, 3, 5, 8, 0, 6, 10, 15, 0, 40, 16384, 20, 2, 40, 1200, 100, 500, 8, 2,
         300, 20, 120, 4, 1, 8, 900, 60, 400, 3, 1, 8]


def map_tiles(slots):
    """28 x 8 tiles (sprite 99 + id): 0 grass, 1 water (top and bottom), 2 path, 3 trees."""
    path = {(slots[i * 5 + 3], slots[i * 5 + 4]) for i in range(48)}
    tiles = []
    for r in range(8):
        for c in range(28):
            t = 1 if r in (0, 7) else 2 if (c, r) in path else 3 if (c * 7 + r * 3) % 11 == 0 else 0
            tiles.append(t)
    return tiles


def build_b0():
    b = bytearray(B0['end'])

    def put(key, data, size):
        assert len(data) == size, key
        b[B0[key]:B0[key] + size] = data

    letters = ''.join(KEYPAD).encode('ascii')
    starts = [0]
    for k in KEYPAD:
        starts.append(starts[-1] + len(k))
    put('letters', letters.ljust(51, b' '), 51)
    put('letter_starts', bytes(starts), 11)
    put('mode0', bytes(v & 255 for s in range(20) for v in row_mode(s, 0)), 260)
    put('mode1', bytes(v & 255 for s in range(21) for v in rush_mode(s)), 210)
    put('mode2', bytes(v & 255 for s in range(20) for v in puzzle(s)), 1620)
    put('mode3', bytes(v & 255 for v in [60, 30, 10, 4, 6, 4, 7, -1, 0, 10, 4, 4]), 12)
    put('mode4', bytes(v & 255 for v in [30, 0, 30, 4, 6, 4, 7, -1, 0, 10, 5, 4]), 12)
    put('mode5', bytes(v & 255 for s in range(20) for v in row_mode(s, 5)), 260)
    # particle types 0-15: 1, 2 pop of a cleared gem, 9-14 sparkles, 15 fireworks
    life = [500, 420, 420] + [500] * 6 + [800] * 6 + [1600]
    base = [213] * 9 + [217] * 6 + [221]
    put('life', ints(life), 64)
    put('base', ints(base), 64)
    put('frames', bytes([4] * 16), 16)           # 4 frames each (>= 3 for the sparkles)
    put('layer', bytes([1] * 16), 16)            # all drawn over the gems
    slots = map_slots()
    put('slots', ints(slots), 960)
    put('shop', ints(SHOP), 84)
    put('games', ints(GAMES), 136)
    put('priorities', ints([v for i in range(22) for v in (i, PRIORITY[i])]), 176)
    put('tiles', bytes(map_tiles(slots)), 224)
    return bytes(b)


# ---------------------------------------------------------------------------------------------
def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    # l
    texts, offset_of = b'', []
    for n in range(212):
        offset_of.append(len(texts))
        texts += utf(TEXTS.get(n, ""))       # ids no code shows are empty
    starts = [offset_of[k] for k in TEXT_SETS[:8]]   # byte offset of each set's first text
    write('l', texts)

    # p, g0..g10
    files, palettes, bounds, sprite_table = build_images()
    write('p', bytes([len(palettes)]) + b''.join(bytes([len(p) + 1]) + shorts(p) for p in palettes))
    for g, data in enumerate(files):
        write('g%d' % g, data)

    # s
    clip = wav_clip()
    write('s', clip * 22)

    # i
    records, screen_offsets, items = build_menus()
    section_of = [k for k, (first, count) in enumerate(SECTIONS) for _ in range(count)]
    sh = (KEYS + TEXT_SETS + bounds + sprite_table
          + [c for _, c in SECTIONS] + [f for f, _ in SECTIONS] + section_of
          + records + screen_offsets + items)
    assert len(KEYS) == 29 and len(bounds) == 12 and len(sh) == 549, len(sh)
    it = starts + [n * len(clip) for n in range(22)] + [25] * 22 + [len(clip)] * 22
    assert len(it) == 74
    write('i', bytes([3] * 22) + shorts(sh) + ints(it))

    write('b0', build_b0())


if __name__ == '__main__':
    main()
