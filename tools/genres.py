#!/usr/bin/env python3
"""Writes the placeholder data files the game reads into src/main/resources/.

Standard library only, deterministic output. One function per format, and a table (FILES) of what
goes where. Byte layouts and the code lines that read them: see the notes that came with this tool
(packs: GraphicsUtil loadResource/readBlockHeader/seekBlock; sprites: Sprite.load; tagged values and
string tables: readValue/readStringTable; level records: loadScript (.4); scenes: loadScript (.10)).

Usage: python3 tools/genres.py [output directory]
"""
import math
import os
import struct
import sys
import zlib


def u8(v): return struct.pack('<B', v & 0xFF)
def s8(v): return struct.pack('<b', v)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def s16(v): return struct.pack('<h', v)
def s32(v): return struct.pack('<i', v)
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)


# ---------------------------------------------------------------- chunked pack (little-endian)
def pack(entries, split=None):
    """Returns {suffix: bytes}: '' for /N, '.k' for /N.k. Each entry already starts with its flag
    byte (the reader moves it into lastByte). split = first entry index of each chunk after 0."""
    firsts = [0] + list(split or [])
    out = {}
    for k, first in enumerate(firsts):
        last = firsts[k + 1] if k + 1 < len(firsts) else len(entries)
        chunk = entries[first:last]
        head = b''
        if k == 0:
            head = u16(len(entries)) + u16(len(firsts)) + b''.join(u16(f) for f in firsts)
        pos = len(head) + 4 * (len(chunk) + 1)       # offsets count from the start of the file
        offs = [pos]
        for e in chunk:
            pos += len(e)
            offs.append(pos)
        out['' if k == 0 else '.%d' % k] = head + b''.join(u32(o) for o in offs) + b''.join(chunk)
    return out


def entry(payload, flag=0):
    return u8(flag) + payload


# ---------------------------------------------------------------- packed sprite (version 1503)
FLAG_WIDE = 0x400          # s16 frame-module offsets and frame rectangles
FLAG_SIZE16 = 0x10         # u16 module sizes
FLAG_PALETTES = 0x01000000


def sprite(rects=None, default=None, modules=1, frames=160, anims=160, points=1, tag=1, tags=None):
    """Blank sheet: module 0 is one transparent pixel. `rects` maps frame -> (x, y, w, h, argb,
    outline); `default` applies to every other frame (None = the transparent pixel). Each animation
    a has `points` aframes showing frame a (or frame 0 past the last frame), each lasting `tag` ms
    (tags: animation -> ms, for the animations that last longer)."""
    rects = dict(rects or {})
    shapes = []                       # distinct (w, h, argb, outline) -> module id
    fmods = [(0, 0, 0)]               # (module, dx, dy)
    frame_tab = []
    for f in range(frames):
        r = rects.get(f, default)
        if r is None:
            frame_tab.append((0, (0, 0, 1, 1)))
            continue
        x, y, w, h, argb, outline = r
        key = (w, h, argb, outline)
        if key not in shapes:
            shapes.append(key)
        fmods.append((1 + shapes.index(key), x, y))
        frame_tab.append((len(fmods) - 1, (x, y, w, h)))
    nmod = max(modules, 1 + len(shapes))
    flags = FLAG_PALETTES | FLAG_WIDE | FLAG_SIZE16
    b = u16(1503) + u32(flags) + u16(nmod)
    b += u8(0) + u16(1) + u16(1)                               # module 0: image 1x1
    for w, h, argb, outline in shapes:                         # shape modules: 0xFF outline, 0xFE fill
        b += u8(0xFF if outline else 0xFE) + u32(argb) + u16(w) + u16(h)
    for _ in range(nmod - 1 - len(shapes)):                    # padding modules: image 0x0
        b += u8(0) + u16(0) + u16(0)
    b += u16(len(fmods))
    for m, dx, dy in fmods:
        b += u8(m) + s16(dx) + s16(dy) + u8(0)
    b += u16(frames)
    for fm, _ in frame_tab:
        b += u8(1) + u8(0) + u16(fm)
    for _, (x, y, w, h) in frame_tab:
        b += s16(x) + s16(y) + s16(w) + s16(h)
    b += u16(anims * points)                                   # aframes: `points` per animation
    for a in range(anims):
        f = a if a < frames else 0
        b += (u8(f) + u8((tags or {}).get(a, tag)) + s8(0) + s8(0) + u8((f >> 8) << 6)) * points
    b += u16(anims)
    for a in range(anims):
        b += u8(points) + u8(0) + u16(a * points)
    b += u16(0x8888) + u8(1) + u8(1) + u32(0)                  # 1 palette, 1 transparent colour
    b += u16(0x5602)                                           # 8-bit indexed pixels
    b += u16(1) + u8(0)                                        # module 0: 1 byte
    b += u16(0) * (nmod - 1)                                   # shape/padding modules: 0 bytes
    return b


def box(w, h, argb, anchor='bottom', outline=False):
    """Frame rectangle for a w x h shape centred on x; anchored at its bottom or centre."""
    y = -h if anchor == 'bottom' else (0 if anchor == 'top' else -(h // 2))
    x = 0 if anchor == 'top' else -(w // 2)
    return (x, y, w, h, argb, outline)


# UI sheet 50 (GraphicsUtil.10:212-223 menu rows 44/45, .15:535-539 prompt choices 36/37,
# .8:612-622 and :773-783 yes/no buttons 42/43, .8:434 pause icon 47)
SHEET50 = {36: box(400, 44, 0xFF303060, 'centre'), 37: box(400, 44, 0xFF6060C0, 'centre'),
           42: box(160, 48, 0xFF303060, 'centre'), 43: box(160, 48, 0xFF6060C0, 'centre'),
           44: box(360, 48, 0xFF303060, 'centre'), 45: box(360, 48, 0xFF6060C0, 'centre'),
           47: box(40, 40, 0xFFFFFFFF, 'centre', True),
           29: box(56, 44, 0xFF303060, 'centre', True), 30: box(56, 44, 0xFF6060C0, 'centre'),  # back soft key
           0: box(40, 30, 0xFF303060, 'centre', True), 50: box(40, 30, 0xFF6060C0, 'centre', True),  # menu arrows
           1: box(40, 30, 0xFF303060, 'centre', True), 51: box(40, 30, 0xFF6060C0, 'centre', True),
           2: box(40, 30, 0xFF303060, 'centre', True), 52: box(40, 30, 0xFF6060C0, 'centre', True),  # help arrows
           3: box(40, 30, 0xFF303060, 'centre', True), 53: box(40, 30, 0xFF6060C0, 'centre', True)}
# Touch pad sheet 51, drawn at (90,273) (.8:225-380): frames 4/5/2/3 are up/down/left/right (their
# rectangles place hotspots 210-213), 13/14/11/12 the pressed looks; 6-9 diagonals; 19-24 the action
# button at (510,297); 25/26 select button; 66/67 HUD pause button at (560,8).
PAD = 0xFF505050
PAD_ON = 0xFF9090FF
SHEET51 = {4: (-37, -97, 74, 90, PAD, True), 13: (-37, -97, 74, 90, PAD_ON, False),
           5: (-37, 8, 74, 90, PAD, True), 14: (-37, 8, 74, 90, PAD_ON, False),
           2: (-97, -37, 90, 74, PAD, True), 11: (-97, -37, 90, 74, PAD_ON, False),
           3: (7, -37, 90, 74, PAD, True), 12: (7, -37, 90, 74, PAD_ON, False),
           6: (-97, 38, 60, 60, PAD, True), 7: (38, 38, 60, 60, PAD, True),
           8: (38, -97, 60, 60, PAD, True), 9: (-97, -97, 60, 60, PAD, True),
           15: (-97, 38, 60, 60, PAD_ON, False), 16: (38, 38, 60, 60, PAD_ON, False),
           17: (38, -97, 60, 60, PAD_ON, False), 18: (-97, -97, 60, 60, PAD_ON, False),
           19: box(80, 80, PAD, 'centre', True), 20: box(80, 80, PAD_ON, 'centre'),
           21: box(80, 80, PAD, 'centre', True), 22: box(80, 80, PAD_ON, 'centre'),
           23: box(80, 80, PAD, 'centre', True), 24: box(80, 80, PAD_ON, 'centre'),
           25: box(60, 40, PAD, 'centre', True), 26: box(60, 40, PAD_ON, 'centre'),
           66: box(48, 48, PAD, 'centre', True), 67: box(48, 48, PAD_ON, 'centre'),
           0: box(12, 24, 0xFFFFE040)}                 # CombatUnit alert (state 106), 70 px above it
# Duel sheet 15 (startMinigame, mini-game type 1 update/paint): bars 0-3/6/7 at x 244/396 from y 120,
# markers 4/5 bounce over the bar's height, zone 10/11 (its height from y 120 is where a lock counts),
# countdown line 8, frame 9 sizes the lock hotspots 212/213
BAR = (-8, 0, 16, 160, 0xFFC0C0C0, True)
SHEET15 = {0: BAR, 1: BAR, 2: BAR, 3: BAR, 6: BAR, 7: BAR,
           4: (-12, 0, 24, 8, 0xFFFFE040, False), 5: (-12, 0, 24, 8, 0xFFFFE040, False),
           8: (-70, 0, 140, 4, 0xFFFFFFFF, False), 9: (0, 0, 40, 80, 0, True),
           10: (-14, 0, 28, 48, 0xFF40E040, True), 11: (-14, 0, 28, 48, 0xFF40E040, True)}

# Sheets whose every frame is a plain shape (actors a player must see to act on them).
SOLID = {
    16: box(32, 48, 0xFF3070FF),             # player (record 4 sprite 0)
    26: box(32, 48, 0xFFE03030),             # enemy
    31: box(16, 32, 0xFFFFE040),             # lever
    32: box(16, 16, 0xFF40E040),             # pickup
    37: box(24, 24, 0xFFA06030),             # carryable
    41: box(24, 24, 0xFFB040E0),             # device
    47: box(24, 72, 0xFF40E0E0),             # door
    21: box(24, 24, 0xFFFF9020),             # mini-game triggers
    20: box(16, 16, 0xFFFFFFFF),             # trigger point
    27: box(40, 40, 0xFFFF40FF, 'centre', True),   # quick-time prompts, gauges
    34: box(48, 48, 0xFFFFFF00, 'centre', True),   # target cursor
    40: box(72, 96, 0xFFE03030),             # auto-scroll levels: pusher, grabber (frame 1: a bar across the shaft)
    30: box(24, 24, 0xFFFFFF00, 'centre', True),   # search cursor
}
TILES = {1: (0, 0, 24, 24, 0xFF606060, False),    # tile sheet 7: frame 1 = wall
         2: (0, 0, 24, 24, 0xFF000000, False)}    # frame 2 = floor (repaints the play field each frame)
# HUD sheet 11 (GraphicsUtil drawHud, .13): drawn top-left at (1,1); health bar frame 0 (frame 2 below
# 60 %) at (82,16) clipped to health/max of its width; power bar 3/6 at (82,40); item box 7 at
# (151,33) (hotspot 1004); portraits 8-11 at (1,1); the bonus/boss unit's bar (drawProgressBar): frame 15
# at (262,336), then 14 (16 below half) clipped to health/max of frame 14's width
HUD11 = {0: (0, 0, 120, 16, 0xFF30C030, False), 2: (0, 0, 120, 16, 0xFFC03030, False),
         14: (0, 0, 120, 12, 0xFFE0A030, False), 15: (0, 0, 120, 12, 0xFFFFFFFF, True),
         16: (0, 0, 120, 12, 0xFFC03030, False),
         3: (0, 0, 120, 10, 0xFF3060C0, False), 6: (0, 0, 120, 10, 0xFF3060C0, False),
         7: (0, 0, 44, 40, 0xFFFFFFFF, True),
         8: (0, 0, 70, 50, 0xFF806040, True), 9: (0, 0, 70, 50, 0xFF806040, True),
         10: (0, 0, 70, 50, 0xFF806040, True), 11: (0, 0, 70, 50, 0xFF806040, True)}


def sheet(n):
    if n == 2:
        return sprite({0: (0, 0, 640, 360, 0xFF182040, False)})   # title and menu background (opaque)
    if n == 50:
        return sprite(SHEET50)
    if n == 51:
        return sprite(SHEET51)
    if n == 15:
        return sprite(SHEET15)
    if n == 7:
        return sprite(TILES)
    if n == 11:
        return sprite(HUD11)
    if n == 40:
        return sprite({1: box(552, 24, 0xFFE03030)}, default=SOLID[40])
    if n == 37:
        # a thrown carryable breaks where it lands (Actor kind 14 state 1 plays animation params[0]
        # once, then is finished): 600 ms, so it is seen lying there
        return sprite(default=SOLID[37], points=3, tag=200)
    if n == 20:
        return sprite({1: box(16, 16, 0xFFFFFFFF, outline=True)}, default=SOLID[20])   # frame 1: open
    if n == 23:
        return sprite(modules=80)                  # cacheModules(0,66,78): >= 79 modules
    if n == 16:
        # the player's attack, lift and throw code acts on point indexes up to 6 (Player hitFrame,
        # pickUpOffsets (7 rows), throwOffsets), so its animations have 7 points of 40 ms; the lift
        # and throw (animations 100-107) 100 ms, longer than a frame (62 ms), so that none of their
        # offset rows is skipped (the throw lets go with point 3's offset)
        return sprite(default=SOLID.get(n), points=7, tag=40, tags=dict.fromkeys(range(100, 108), 100))
    if n == 26:
        # CombatUnit state 10 strikes on point 1 or 2 of its attack animation (params[17]); animation
        # 36: what a bonus level's unit plays at level phase 1 (setState), long enough to see
        return sprite(default=SOLID.get(n), points=3, tag=100, tags={36: 250})
    return sprite(default=SOLID.get(n))


def sprite_pack(sheets):
    """Pack whose entry i holds sheet sheets[i] (None = empty entry)."""
    return [entry(sheet(n)) if n is not None else b'' for n in sheets]


# ---------------------------------------------------------------- tagged value (/1)
def tagged_ints(values):
    return u8(0x22) + u8(len(values)) + b''.join(s32(v) for v in values)


def sine_pack():
    table = [int(round(256 * math.sin(i * math.pi / 2 / 64))) for i in range(65)]
    return [entry(tagged_ints(table)), entry(u8(0x00) + u8(0))]


# ---------------------------------------------------------------- string tables (/CN, /EN)
def string_table(texts):
    data = [t.encode('utf-8') for t in texts]
    assert all(data), 'an empty string reads as null'
    ends, pos = [], 0
    for d in data:
        pos += len(d)
        ends.append(pos)
    return s32(len(data)) + b''.join(s32(e) for e in ends) + b''.join(data)


GLOBAL_TEXT = {
    0: 'Item', 3: 'Back', 6: 'Yes', 10: 'Info', 11: 'Use', 7: 'No', 31: 'Turn sound on?', 32: 'Sound', 37: 'On', 38: 'Off',
    40: 'Press any key', 41: 'Press to continue', 42: 'Exit the game?', 43: 'Game over',
    45: 'Start a new game? Saved progress will be lost.', 49: 'Level complete',
    52: 'Use %s0?', 53: 'You got %s0', 74: 'New game', 80: 'Options', 81: 'Help', 83: 'About',
    84: 'Placeholder data made by tools/genres.py. Thanks for playing!', 85: 'Exit',
    86: 'Select level', 88: 'Reset progress', 91: 'Reset all progress?', 92: 'Progress reset',
    93: 'All levels unlocked', 95: 'Paused', 97: 'Continue', 98: 'Resume', 100: 'Main menu',
    101: 'Quit to the main menu?', 102: 'Try again?', 103: 'Inventory', 145: 'Results',
    146: 'Placeholder data', 149: 'Mission', 227: 'Press fire to act', 229: 'Get ready',
    230: 'Go!', 231: 'Well done', 232: 'Failed', 237: 'Collected', 238: 'Defeated', 239: 'Captured',
    240: 'Retries', 241: 'Item bonus', 242: 'Bonus', 243: 'Total',
    246: 'Move with the arrow keys or the pad.', 247: 'Press fire to act or attack.',
    248: 'Walk up to things and press fire.', 250: 'Some things can be carried and thrown.',
    251: 'Levers open the way.', 252: 'Pick up items by walking to them.',
    253: 'Press # to use an item.', 254: 'Aim at enemies with the arrow keys.',
    255: 'Fire when the cursor is smallest.', 256: 'Watch your health bar.',
    257: 'Tap each icon as it shows.', 258: 'Tap it before its ring runs out.',
    259: 'Failing costs health.', 260: 'Beat the clock when a timer shows.',
    261: 'Your partner follows you.', 262: 'Your partner helps in fights.',
    263: 'The soft key opens the pause menu.', 264: 'Good luck!', 267: 'Mini-games test timing.',
    268: 'You finished the game!', 270: 'Skip',
}
for _k in range(10):
    GLOBAL_TEXT[171 + _k] = 'Level %d' % (_k + 1)
for _k in range(181, 204):
    GLOBAL_TEXT.setdefault(_k, 'Item %d' % (_k - 180))
for _k in range(204, 227):
    GLOBAL_TEXT.setdefault(_k, 'Item %d info' % (_k - 203))
for _k in range(147, 171):
    GLOBAL_TEXT.setdefault(_k, 'Hint %d' % (_k - 146))


def global_texts():
    return [GLOBAL_TEXT.get(i, 'Text %d' % i) for i in range(272)]


LEVEL1_TEXT = {0: 'Welcome. Walk right to try each thing.', 1: 'A message: press fire.',
               2: 'Choose one', 3: 'Left path', 4: 'Right path', 5: 'Press the keys!',
               6: 'Well done', 7: 'Too slow', 8: 'Reach the door to finish.'}


def level_texts(k):
    t = ['Level %d text %d' % (k + 1, i) for i in range(32)]
    t[0] = 'Level %d: walk right to the exit.' % (k + 1)
    if k in (1, 6):
        t[0] = 'Level %d: ride down the shaft. Mash fire when grabbed.' % (k + 1)
    if k == 3:
        t[0] = 'Level %d: beat the red unit.' % (k + 1)
    if k == 7:
        t[0] = 'Level %d: beat the red unit, then exit to the right.' % (k + 1)
    if k == 0:
        for i, s in LEVEL1_TEXT.items():
            t[i] = s
    return t


def text_pack():
    return [entry(string_table(global_texts()))] + [entry(string_table(level_texts(k)))
                                                     for k in range(10)]


# ---------------------------------------------------------------- level records (/22, .4 loadScript)
T = 24                                   # tile size; objects stand on tile centres


def px(tx, ty):
    return s16(tx * T + T // 2) + s16(ty * T + T // 2)


def r_header(player, start_event=-1, time_limit_s=0):      # type 2: 9 bytes
    return u8(2) + u8(0) + u16(player) + s16(start_event) + u8(0) + s16(time_limit_s) + u8(0)


def r_player(aid, tx, ty, sheet=16, armed=0, owner=0):      # type 4: 10 bytes
    # armed = the byte the loader reads into Player.subState: 1 aims and shoots (states 6/7/22);
    # owner = ownerId, the hero's role (findSpecialActors: 0 keyActor, 1 altActor, the partner)
    return u8(4) + u16(aid) + px(tx, ty) + u8(sheet - 16) + u8(0) + u8(armed) + u8(owner)


def r_enemy(aid, tx, ty, sheet=26, team=1, flags=0, facing=0, sight=0, reach=0):  # type 5: 34 bytes, CombatUnit kind 12
    # team = params[0]; 2 = the boss a boss level (kind 9) needs as levelUnit (drawResultPanel);
    # the s16 after the hitbox and a byte is params[22] = max health (resetHp), here 100;
    # flags = params[16] (16: a heavy or back strike puts it in state 106, where action starts the
    # duel; the duel's sheet 15 is loaded in level 3 only, levelGrid row 2); facing = the first
    # animation (getFacingCode: 0 up, 1 left, 2 down, 3 right); sight = params[23], the half-angle
    # in degrees, and reach = params[24], the range in tiles, in which canAttack sees the player
    return (u8(5) + u16(aid) + px(tx, ty) + u8(sheet - 16) + s16(facing) + s16(-16) + s16(-48)
            + s16(32) + s16(48) + u8(flags) + s16(100) + u8(0) + s16(100) + u8(team) + u8(0)
            + s16(0) + s16(0) + u8(0) + u8(sight) + u8(reach) + s16(0))


def r_waypoint(aid, tx, ty, link):                          # type 7: 9 bytes, getEventPosition
    # a point a patrolling unit walks to (its params[7] names the first), then on to point `link`
    return u8(7) + u16(aid) + px(tx, ty) + s16(link)


def r_door(aid, tx, ty, sheet=47):                          # type 6: 31 bytes, WalkingActor kind 11
    return (u8(6) + u16(aid) + px(tx, ty) + s8(sheet - 16) + s16(0) + s16(-12) + s16(-72)
            + s16(24) + s16(72) + u8(0) + s16(0) + s16(0) + s16(0) + u8(0) + u8(0) + u8(0)
            + s16(0) + s16(0))


def r_carryable(aid, tx, ty, sheet=37):                     # type 9: 24 bytes, kind 14
    # box 1x1: applyObjectFlags reads bodyBox of kinds 14/15 in TILES (.9), not pixels
    # params[6] (the second bool) = 1: liftable (isCarryable); 0 would make it a breakable
    return (u8(9) + u16(aid) + px(tx, ty) + u8(sheet - 16) + s16(1) + s16(1) + s16(0)
            + s16(1) + s16(0) + s16(0) + s8(0) + u8(0) + u8(1) + s16(0))


def r_device(aid, tx, ty, sheet=41):                        # type 10: 18 bytes, kind 15
    return (u8(10) + u16(aid) + px(tx, ty) + u8(sheet - 16) + s16(1) + s16(1) + s16(0)
            + u8(0) + s16(0) + s16(0))


def r_pickup(aid, tx, ty, item, hidden=0, sheet=32, data0=-1, data4=0, data5=-1):
    # type 11: 22 bytes, kind 16 (also a search mini-game chain member). The `hidden` byte is read
    # as `visible`: 1 -> hide() = flag 8, which is the SHOWN state (drawActor draws kind 16 and
    # isTouchedBy lets the player pick it up only with flag 8 set)
    return (u8(11) + u16(aid) + px(tx, ty) + u8(hidden) + u8(sheet - 16) + s16(0) + s16(data0)
            + s16(0) + s16(data4) + s16(data5) + s8(item) + s8(0) + s16(0))


def r_template(sheet=32, frame=0, text=0, info=0, kind=0, count=1, value=1):  # type 50: 9 bytes
    # item template (actorTemplates[1..]): [0] sheet, [1] icon frame, [2] kind (0 heal, picked up on
    # touch; 4 counter; 5 energy, picked up with the action key), [3] 181+text, [4] 204+info,
    # [5] count a pickup adds, [6] amount (heal % of max health / energy)
    return (u8(50) + u8(sheet - 16) + s16(frame) + s8(kind) + u8(text) + u8(info) + s8(count)
            + s16(value))


def r_trigger_point(aid, tx, ty, sheet=20, item=0):         # type 80: 32 bytes, kind 60
    # params[1]/[2] the open/closed animations (1 shows frame 1, the open outline), params[3] the
    # item FIRE offers to use (the Yes/No prompt; Yes opens it), params[4..5] 0: no screen change
    return (u8(80) + u16(aid) + px(tx, ty) + u8(0) + u16(0) + s16(8) + s16(8) + s16(sheet - 16)
            + s16(1) + s16(0) + s16(item) + s16(0) * 2 + u8(0) + s16(-8) + s16(-8) + s16(0))


def r_zone(aid, tx, ty, event, scene=-1, once=0, box=(-24, -24, 48, 48)):  # type 81: 31 bytes, kind 61 touch zone
    # params[1] event, [2] scene, [3..5] hide/show/stop serials, [6] 0 = one-shot; box (x, y, w, h)
    # fires when it touches the player's 48x40 body box, i.e. from up to 24 px beyond its own edge
    return (u8(81) + u16(aid) + px(tx, ty) + u8(1) + u8(0) + s16(box[2]) + s16(box[3]) + s16(event)
            + s16(0) + s16(0) + s16(0) + s16(box[0]) + s16(box[1]) + s16(-1) + s16(0) + s8(once)
            + s16(scene))


def r_lever(aid, tx, ty, mini=-1, sheet=31, shown=0, text=-1, done=0):  # type 83: 43 bytes, kind 63 (chain head)
    # shown=1 -> hide() = flag 8 = drawn (drawActor) and operable; text = params[14], the level text
    # tryAttack shows when the player operates it (params[1] -1 disables operating); done =
    # params[10], the animation a power-strike host (params[1] 2) plays when finished
    return (u8(83) + u16(aid) + px(tx, ty) + u8(shown) + s16(sheet - 16) + s16(0) + u8(0)
            + s16(-12) + s16(-32) + s16(24) + s16(32) + s16(mini) + s16(0) * 5 + u8(0)
            + s16(0) + s16(done) + s16(0) + s16(-1) + s16(text))


# Auto-scroll levels (kinds 1 and 6: levels 2 and 7; selectLevel sets assistMode): the camera scrolls
# down and the hero, record 86 with params[0] 0 (Player kind 22, box 108 x 138 over its feet), falls
# with it. Hazards are record 18 (kind 24): mode 7 grabs when the hero touches its touch box (Player
# state 114: FIRE escapes); mode 3 sends a pusher (kind 23 on sheet 40, the record's box) that pulls
# the hero into the band 300-324 px below the camera top, charges and pushes it sideways (state 104;
# pushed into a wall the hero is crushed, 10 health a second).
def r_scroll_hero(aid, tx, ty, sheet=16):                   # type 86: 27 bytes
    return u8(86) + u16(aid) + px(tx, ty) + u8(0) + s16(sheet - 16) + s16(0) + s16(0) * 4 + s16(0) * 4


def r_hazard(aid, tx, ty, mode, box, touch, side=0, below=0, health=5, sheet=40, anim=0):
    # type 18: 45 bytes, kind 24 (acts with flag 8: the `hidden` byte 1); params[0] mode, [1] speed 0,
    # [2] side (sign of the grab and its animations), [6] below (mode 3: 1 = the pusher starts at
    # this record's place, 0 = 540 px lower); health goes to the pusher
    return (u8(18) + u16(aid) + px(tx, ty) + u8(1) + s16(sheet - 16) + s16(anim)
            + b''.join(s16(v) for v in box) + s16(mode) + s16(0) + b''.join(s16(v) for v in touch)
            + s16(side) + s16(0) + s16(0) + s16(0) + s16(below) + s16(health) + s16(0))


# Event records (types 60-69), stored raw; byte 1-2 = id. Ids are given equal to the record's
# index in the level's event list; dequeueEvent runs a linked record only for an id above 0, so
# index 0 is a no-op.
def e_noop(eid):                         # 64: 8 bytes
    return u8(64) + s16(eid) + bytes(6)


def e_message(eid, text, link=0):        # 60: 10 bytes: text (272+), two shorts, linked id
    return u8(60) + s16(eid) + s16(text) + s16(-1) + s16(0) + s16(link)


def e_scene(eid, scene):                 # 62: 8 bytes: scene id, seek, two flags
    return u8(62) + s16(eid) + s16(scene) + s16(0) + u8(0) + u8(0)


def e_qte(eid, keys, ms, ok, fail):      # 63: 14 bytes: 3 prompts, time, success id, fail id
    return u8(63) + s16(eid) + s16(keys[0]) + s16(keys[1]) + s16(keys[2]) + s16(ms) + s16(ok) + s16(fail)


def e_finish(eid):                       # 66: 5 bytes; argument at byte 4
    return u8(66) + s16(eid) + u8(0) + s16(0)


def e_minigame(eid, actor):              # 68: 4 bytes: actor id, one spare byte
    return u8(68) + s16(eid) + s16(actor)


def scroll_level_records():
    # the camera scrolls down the shaft (48 px/s) with the hero about 337 px below its top
    return (r_header(1, 1) + r_scroll_hero(1, 13, 14)
            + e_noop(0) + e_message(1, 0) + e_finish(2)
            + r_hazard(10, 13, 24, 7, (-276, -24, 552, 24), (-276, -24, 552, 24), side=1, anim=1)
            + r_hazard(11, 19, 43, 3, (-36, -96, 72, 96), (0, 0, 0, 0), below=1)
            + r_zone(20, 13, 53, 2, box=(-(W * T // 2), -(T // 2), W * T, T)))


def level_records(k):
    if k in (1, 6):
        return scroll_level_records()
    if k != 0:
        return (r_header(1, 1) + r_player(1, 3, 7)
                + e_noop(0) + e_message(1, 0) + e_finish(2)
                + r_zone(20, 24, 7, 2) + r_door(21, 25, 7)
                + (r_enemy(22, 20, 7, team=2, flags=1, sight=90, reach=10) + r_waypoint(100, 14, 5, 101)
                   + r_waypoint(101, 18, 9, 100) if k == 9 else b'')   # the boss patrols (flags 1) from point 100 (params[7])
                + (r_enemy(24, 12, 7, sight=90, reach=10) if k in (3, 7) else b'')  # team 1: a bonus level's levelUnit
                + (r_enemy(23, 12, 11, team=0, flags=16) if k == 2 else b''))
    events = (e_noop(0) + e_message(1, 0) + e_message(2, 1) + e_scene(3, 1)
              + e_qte(4, (5, 3, 4), 3000, 5, 6) + e_message(5, 6) + e_message(6, 7)
              + e_minigame(7, 30) + e_minigame(8, 32) + e_noop(9) + e_finish(10) + e_scene(11, 2) + e_scene(12, 3))
    # hero 1 is unarmed (Player's armed animations have no lift, carry or throw); zone 47 hands
    # the player's control to the armed partner, hero 2 (scene 3, op 68)
    return (r_header(1, 1, 600) + r_player(1, 2, 7) + r_player(2, 12, 3, armed=1, owner=1) + events
            + r_template(kind=0, count=1, value=30)              # item 1: heal 30 (text 181, 204)
            + r_template(kind=5, count=1, value=2000, text=1, info=1)  # item 2: energy (182, 205)
            # team 0: an enemy (1 = player's team); above the walk, facing down: it sees the player
            # within 60 degrees and 3 tiles below it, comes at it and strikes (states 105/5/9/10)
            + r_enemy(10, 16, 3, team=0, facing=2, sight=60, reach=3)
            + r_pickup(12, 5, 11, 2, hidden=1)                   # item 2: action key
            + r_pickup(17, 3, 11, 1, hidden=1)                   # item 1: walk onto it
            + r_carryable(13, 8, 11)
            + r_device(14, 11, 11)
            + r_lever(11, 6, 3, mini=0, shown=1)
            + r_trigger_point(15, 9, 3, item=2)                  # locked by item 2 (pickup 12)
            + r_door(16, 25, 7)
            + r_zone(40, 5, 7, 2) + r_zone(41, 7, 7, 3) + r_zone(42, 10, 7, 11)
            # zone 44 lies inside host 32's reach (its box -12,-32,24,32 against the body box), so the
            # strike starts with the host as player.nearbyLever, whose params[10] the finishing blow reads
            + r_zone(43, 13, 7, 7) + r_zone(44, 16, 7, 8, box=(-4, -24, 8, 16))
            + r_zone(46, 24, 7, 10) + r_zone(47, 2, 3, 12)
            + r_lever(30, 13, 7, mini=0, sheet=21, shown=1) + r_pickup(31, 14, 3, 1, hidden=1, data0=2)
            + r_lever(32, 16, 7, mini=2, sheet=21, shown=1, done=1))


# ---------------------------------------------------------------- scene bytecode (/22, .10 loadScript)
def scene_script(scenes):
    """scenes: list of (scene id, [entries]); entry = (kind, flags, actor id or None, keyframes);
    keyframe = (time in 100 ms, [opcode bytes])."""
    head = u8(len(scenes))
    body = b''
    for sid, entries in scenes:
        head += s16(sid) + s8(len(entries))
        for kind, flags, actor, keys in entries:
            body += s8(kind) + s8(flags) + (s16(actor) if kind in (2, 3) else b'') + s16(len(keys))
            for t, ops in keys:
                body += s16(t) + u8(len(ops)) + b''.join(ops)
    return head + body


def op_choice(text, options, yes, no):   # 61: dialog text, x, y, 5 options, selected, results
    opts = list(options) + [-1] * (5 - len(options))
    # the two shorts after the text: hint index (text 147+n) and speaker serial (0 = none), as op_message
    return u8(61) + s16(text) + s16(0) + s16(0) + b''.join(s16(o) for o in opts) + s16(0) + s16(yes) + s16(no)


def op_event(eid):                       # 37: runs event eid (a quick-time event runs inside a scene)
    return u8(37) + s16(eid)


def op_player(aid):                     # 68: the player's control passes to hero aid (passControlTo)
    return u8(68) + s16(aid)


def op_message(text, link=0):            # 72: 4 shorts, as enqueueEvent's arguments
    return u8(72) + s16(text) + s16(link) + s16(-1) + s16(0)


def scenes(k):
    if k != 0:
        return u8(0)
    # scene 2: the quick-time event (event 4), its result fired when the scene ends at 5 s (a keyframe
    # needs an op: the keyframe reader peeks at its first one; event 0 is the no-op)
    # scene 1 opens with op 66 (1): skippable (sceneSkippable; skipToCutscene = 1); it runs 5 s, time
    # to skip it by the soft key or a tap on its band
    return scene_script([(1, [(2, 0, 1, [(0, [u8(66) + u8(1), op_message(1)]), (5, [op_choice(2, (3, 4), 5, 6)]),
                                         (50, [op_event(0)])])]),
                         (2, [(2, 0, 1, [(0, [op_event(4)]), (50, [op_event(0)])])]),
                         (3, [(2, 0, 1, [(0, [op_player(2)]), (1, [op_event(0)])])])])


def level_pack():
    e = [entry(b'')]
    for k in range(10):
        e += [entry(level_records(k)), entry(scenes(k))]
    return e


# ---------------------------------------------------------------- tile maps (/12../21, big-endian)
W, H = 27, 15


def layer(tiles, flags=True, h=H):
    d0 = entry(struct.pack('>HH', W, h))
    d1 = entry(bytes(tiles))
    d2 = entry(bytes(W * h)) if flags else b''
    return [d0, d1, d2]


SHAFT_H = 60


def map_pack(k):
    if k in (1, 6):
        # a shaft: walls in the outer two columns, open at the top and the bottom
        h = SHAFT_H
        edge = [x < 2 or x >= W - 2 for y in range(h) for x in range(W)]
    else:
        h = H
        edge = [(x == 0 or y == 0 or x == W - 1 or y == H - 1) for y in range(H) for x in range(W)]
    ground = [1 if e else 2 for e in edge]             # layer 0: wall tile 1, floor tile 2
    collide = [255 if e else 1 for e in edge]           # layer 4: 255 blocked, 1 free
    empty = [b'', b'', b'']
    return layer(ground, h=h) + empty + layer([0xFF] * (W * h), h=h) + empty + layer(collide, h=h)


# ---------------------------------------------------------------- sounds (/3)
def midi():
    trk = b'\x00\x90\x3c\x40\x60\x80\x3c\x00\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def sound_pack():
    return [entry(midi(), 1 if i < 16 else 0) for i in range(37)]


# ---------------------------------------------------------------- fonts (BitmapFont, big-endian)
GLYPHS = {
    'A': (2, 5, 7, 5, 5), 'B': (6, 5, 6, 5, 6), 'C': (3, 4, 4, 4, 3), 'D': (6, 5, 5, 5, 6),
    'E': (7, 4, 6, 4, 7), 'F': (7, 4, 6, 4, 4), 'G': (3, 4, 5, 5, 3), 'H': (5, 5, 7, 5, 5),
    'I': (7, 2, 2, 2, 7), 'J': (1, 1, 1, 5, 2), 'K': (5, 5, 6, 5, 5), 'L': (4, 4, 4, 4, 7),
    'M': (5, 7, 7, 5, 5), 'N': (6, 5, 5, 5, 5), 'O': (2, 5, 5, 5, 2), 'P': (6, 5, 6, 4, 4),
    'Q': (2, 5, 5, 6, 3), 'R': (6, 5, 6, 5, 5), 'S': (3, 4, 2, 1, 6), 'T': (7, 2, 2, 2, 2),
    'U': (5, 5, 5, 5, 7), 'V': (5, 5, 5, 5, 2), 'W': (5, 5, 7, 7, 5), 'X': (5, 5, 2, 5, 5),
    'Y': (5, 5, 2, 2, 2), 'Z': (7, 1, 2, 4, 7), '0': (7, 5, 5, 5, 7), '1': (2, 6, 2, 2, 7),
    '2': (6, 1, 2, 4, 7), '3': (6, 1, 2, 1, 6), '4': (5, 5, 7, 1, 1), '5': (7, 4, 6, 1, 6),
    '6': (3, 4, 7, 5, 7), '7': (7, 1, 2, 2, 2), '8': (7, 5, 7, 5, 7), '9': (7, 5, 7, 1, 6),
    '.': (0, 0, 0, 0, 2), ',': (0, 0, 0, 2, 4), '!': (2, 2, 2, 0, 2), '?': (6, 1, 2, 0, 2),
    ':': (0, 2, 0, 2, 0), ';': (0, 2, 0, 2, 4), '-': (0, 0, 7, 0, 0), '+': (0, 2, 7, 2, 0),
    '/': (1, 1, 2, 4, 4), "'": (2, 2, 0, 0, 0), '"': (5, 5, 0, 0, 0), '(': (1, 2, 2, 2, 1),
    ')': (4, 2, 2, 2, 4), '_': (0, 0, 0, 0, 7), '%': (5, 1, 2, 4, 5), '=': (0, 7, 0, 7, 0),
    '*': (5, 2, 7, 2, 5), '#': (5, 7, 5, 7, 5), '<': (1, 2, 4, 2, 1), '>': (4, 2, 1, 2, 4),
    '&': (2, 5, 2, 5, 3), ' ': (0, 0, 0, 0, 0),
}


def font(height, sx, sy, top):
    """3x5 glyphs scaled by sx, sy; ink starts `top` rows down; advance = 3*sx + sx."""
    width = 4 * sx
    out = b''
    codes = list(range(32, 127))
    for c in codes:
        rows3 = GLYPHS.get(chr(c).upper(), (7, 5, 5, 5, 7))
        bits = [[0] * width for _ in range(height)]
        for r, v in enumerate(rows3):
            for col in range(3):
                if v >> (2 - col) & 1:
                    for yy in range(sy):
                        for xx in range(sx):
                            bits[top + r * sy + yy][col * sx + xx] = 1
        out += struct.pack('>HB', c, width)
        for row in bits:
            for i in range(0, width, 8):
                byte = 0
                for j in range(8):
                    if i + j < width and row[i + j]:
                        byte |= 0x80 >> j
                out += bytes([byte])
    return struct.pack('>BH', height, len(codes)) + out


# ---------------------------------------------------------------- PNG (/smspaybg.png)
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- what goes where
def files():
    f = {}

    def add_pack(name, entries, split=None):
        for suffix, data in pack(entries, split).items():
            f[name + suffix] = data

    add_pack('5', sprite_pack([50, 51]))
    add_pack('4', sprite_pack([0, 1]))
    add_pack('1', sine_pack())
    add_pack('6', sprite_pack([2, 3]))
    f['0'] = u8(0)                                          # u8 count of chunks, not a pack
    add_pack('3', sound_pack())
    add_pack('7', sprite_pack([11, 12, 13, 14, 15]))
    add_pack('8', sprite_pack([16, None, None, None, None, None] + list(range(22, 49))), split=[17])
    add_pack('9', sprite_pack([17, 18]))
    add_pack('10', sprite_pack([19, 20, 21]))
    add_pack('11', sprite_pack([None, None, 7, None, 9, None]))
    add_pack('22', level_pack())
    for k in range(10):
        add_pack(str(12 + k), map_pack(k))
    for lang in ('CN', 'EN'):
        add_pack(lang, text_pack())
    f['font_small.bin'] = font(16, 2, 3, 0)
    f['font_menu.bin'] = font(24, 3, 4, 2)
    f['smspaybg.png'] = png(32, 32, (40, 40, 64))
    return f


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'src', 'main', 'resources')
    os.makedirs(out, exist_ok=True)
    total = 0
    for name, data in sorted(files().items()):
        with open(os.path.join(out, name), 'wb') as fh:
            fh.write(data)
        total += len(data)
        print('%-16s %7d' % (name, len(data)))
    print('%-16s %7d' % ('total', total))


if __name__ == '__main__':
    main()
