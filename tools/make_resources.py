#!/usr/bin/env python3
"""Writes the placeholder resources of the game into src/main/resources.

The game reads every resource at the root of its jar through GameCanvas.openResource and reads
fixed regions of it with readBytes (offset, length). readBytes waits until it has every byte it
asked for, so each file below is built as a list of regions that must follow each other at the
offsets the code uses; put() checks that. The content is the plainest one the code accepts:

  * images: flat PNGs (pixel index 0 everywhere; transparent, fonts opaque black), each exactly as
    long as its region (padded with an ancillary 'prVt' chunk), at least as large as every
    drawRegion cut from it. Palette-patched PNGs (createImageWithCrc, copyImageSegment) have
    their PLTE straight after IHDR, so that its CRC sits at the byte the code rewrites;
  * sounds: a type byte 0 (MIDI) and a silent one-second MIDI file;
  * sprites and fonts: every frame layer points at region record 0 (all-zero frame bytes), every
    region record is the same small box, every animation has one frame, except the players',
    which run as long as the events that Match.updateState times by their frame count;
  * game data: `Team n` / `Player n` records, formations laid out from their a-b-c codes;
  * texts: readUTF strings, short English labels where the code shows their use, else `Text n`.

Run: python3 tools/make_resources.py   (python3 standard library only; output is deterministic)
References <piece>:<line> point at the pieces of the first commit
(git show 4d033e1:src/main/java/<piece>.java), whose loaders the merged classes keep.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ----------------------------------------------------------------------------- encoders

def u8(*v): return bytes(v)
def u16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def u24(v): return struct.pack('>I', v)[1:]
def utf(s):                       # DataOutputStream.writeUTF / readUTF (ASCII only here)
    assert all(0 < ord(c) < 0x80 for c in s), s
    return u16(len(s)) + s.encode('ascii')
def zeros(n): return bytes(n)
def fill(data, n):                # data followed by zeros up to n bytes
    assert len(data) <= n, (len(data), n)
    return bytes(data) + zeros(n - len(data))


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def deflate(raw, level, flushes):
    """zlib stream of `raw`; each full flush adds an empty stored block (a few bytes)."""
    z, out, step = zlib.compressobj(level), b'', len(raw) // (flushes + 1)
    for k in range(flushes):
        out += z.compress(raw[k * step:(k + 1) * step]) + z.flush(zlib.Z_FULL_FLUSH)
    return out + z.compress(raw[flushes * step:]) + z.flush()


def png(length, w, h, entries=1, opaque=False, patched=False):
    """Indexed PNG of exactly `length` bytes, every pixel index 0.

    PLTE follows IHDR directly, so PLTE data starts at byte 41; for a `patched` image it has
    exactly `entries` entries and its CRC sits at 41 + 3*entries, where createImageWithCrc
    (GameCanvas:676) rewrites it. Index 0 is transparent through tRNS unless `opaque`.
    The file is padded with a 'prVt' chunk; when the gap is too small for a chunk, the palette
    (if free), the tRNS length and the zlib stream are varied until it fits."""
    for extra in ([0] if patched else range(8)):
        n = entries + extra
        depth = next(d for d in (1, 2, 4, 8) if n <= 1 << d)
        ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
        plte = chunk(b'PLTE', zeros(3 * n) if opaque else bytes([0x40, 0x40, 0x40] * n))
        raw = zeros(h * (1 + (w * depth + 7) // 8))   # filter byte 0 + zero pixels per row
        for flushes in range(3):
            for level in (9, 1):
                for trns in [b''] if opaque else [zeros(1) + b'\xff' * k for k in range(n)]:
                    body = (b'\x89PNG\r\n\x1a\n' + ihdr + plte + (chunk(b'tRNS', trns) if trns else b'')
                            + chunk(b'IDAT', deflate(raw, level, flushes)))
                    gap = length - len(body) - 12
                    if gap == 0 or gap >= 12:
                        pad = chunk(b'prVt', zeros(gap - 12)) if gap else b''
                        return body + pad + chunk(b'IEND', b'')
    raise ValueError('no PNG of %dx%d fits %d bytes' % (w, h, length))


def midi(length):
    """Silent standard MIDI file of exactly `length` bytes: format 0, one track holding a text
    event as filler and the end of track one second (192 ticks at 96 ppqn) later."""
    def varlen(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, 0x80 | (n & 0x7F))
        return bytes(out)
    for size in (1, 2, 3):
        text = length - 14 - 8 - 3 - size - 5
        if len(varlen(text)) == size:
            track = b'\x00\xff\x01' + varlen(text) + b' ' * text + b'\x81\x40\xff\x2f\x00'
            data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
            assert len(data) == length
            return data
    raise ValueError(length)


class Resource:
    """One jar entry, built region by region; put() checks that regions follow each other."""
    def __init__(self, name):
        self.name, self.buf = name, bytearray()

    def put(self, offset, length, content):
        assert offset == len(self.buf), '/%s: region at %d, file is %d long' % (self.name, offset, len(self.buf))
        data = content(length) if callable(content) else content
        assert len(data) == length, '/%s @%d: %d bytes, not %d' % (self.name, offset, len(data), length)
        self.buf += data

    def write(self):
        with open(os.path.join(OUT, self.name), 'wb') as f:
            f.write(self.buf)


def image(w, h, opaque=False):
    return lambda n: png(n, w, h, 1, opaque)


def patched_image(w, h, crc_at):
    """PNG whose PLTE CRC sits at byte `crc_at`, the `end` the code passes to createImageWithCrc:
    PLTE data runs from 41 to crc_at, so it has (crc_at - 41) / 3 entries."""
    assert (crc_at - 41) % 3 == 0
    return lambda n: png(n, w, h, (crc_at - 41) // 3, patched=True)


def regions(count, w, h):           # AnimatedSprite.frameData: (left, top, width, height) each
    return u8(0, 0, w, h) * count


def frame_table(functions, frames=1, start=0):  # AnimatedSprite.frameTable: (start, frames) per function
    return u16(start, frames) * functions


def with_frames(table, functions, frames):          # the same table, these functions with other frame counts
    t = bytearray(table)
    for f in functions:
        t[f * 4 + 2:f * 4 + 4] = u16(frames)
    return bytes(t)


BOX = 8                             # every sprite region record is the same 8x8 box

# ----------------------------------------------------------------------------- /i
# Splash, fonts and sounds read in state 3 (GameCanvas.5:866-889; the main font also by
# GameCanvas.4:471-478), title images in exit-3 (GameCanvas.5:286-289).
# Glyph g is frame g of a one-layer AnimatedSprite with no frame table: 4 zero bytes = region 0.
MAIN_MAP = bytes(range(0x21, 0x7F)) + bytes(range(0xC0, 0xDD))          # 123 codes, 'Z' included
TITLE_MAP = b'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\'()+,-./:?&%#*' + b'\x01'
DIALOG_MAP = b'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?-:'
# The title map has 52 codes but only 51 glyphs (204 bytes): its last code, 0x01, is never drawn.
TRACKS = [(10363, 5399), (15762, 2583), (18345, 830), (19175, 697), (19872, 3174), (23046, 7799),
          (30845, 2519), (33364, 3127), (36491, 17335), (53826, 3839), (57665, 5051), (62716, 5173),
          (67889, 6241)]                                     # SoundMidlet.trackTable

def build_i():
    r = Resource('i')
    r.put(0, 398, image(160, 44))                            # splashLogo, GameCanvas.5:869
    r.put(398, 1938, image(160, 44))                         # splashLogoFull, GameCanvas.5:870
    r.put(2336, 123, MAIN_MAP)                               # main font char map, GameCanvas.5:871
    r.put(2459, 492, zeros(123 * 4))                         # main font glyphs, GameCanvas.5:872
    r.put(2951, 2341, image(160, 44, opaque=True))           # main font image, GameCanvas.5:873
    r.put(5292, 428, regions(107, 6, 12))                    # main font regions (height 12), :874
    r.put(5720, 52, TITLE_MAP)                               # title font char map, GameCanvas.5:876
    r.put(5772, 204, zeros(51 * 4))                          # title font glyphs, GameCanvas.5:877
    r.put(5976, 1912, image(160, 44, opaque=True))           # title font image, GameCanvas.5:878
    r.put(7888, 200, regions(50, 8, 16))                     # title font regions, GameCanvas.5:879
    r.put(8088, 42, DIALOG_MAP)                              # dialog font char map, GameCanvas.5:881
    r.put(8130, 180, zeros(45 * 4))                          # dialog font glyphs, GameCanvas.5:882
    r.put(8310, 1877, image(160, 44, opaque=True))           # dialog font image, GameCanvas.5:883
    r.put(10187, 176, regions(44, 7, 14))                    # dialog font regions, GameCanvas.5:884
    for offset, length in TRACKS:                            # SoundMidlet.loadTracks, type 0 = MIDI
        r.put(offset, length, b'\x00' + midi(length - 1))
    r.put(74130, 1904, image(160, 44))                       # titleLogo, GameCanvas.5:287
    r.put(76034, 410, image(352, 416))                       # menuBackground (cut 352x86), :288
    return r

# ----------------------------------------------------------------------------- /j
# Menu images, exit-3 (GameCanvas.5:290-305). All >= 88x30: arrows 2 x 12x18, softkey
# buttons 88x24 (GameCanvas.2:387), panel corner 39x28 (GameCanvas.3:800), key icons 3 x 16x10.
def build_j():
    r = Resource('j')
    for offset, length in [(0, 1223),          # arrowImage
                           (1223, 1197),       # nextKeyImage
                           (2420, 189), (2609, 184), (2793, 188), (2981, 184),  # ok/back/next/prev
                           (3165, 188), (3353, 184),                            # buy buttons (demo)
                           (3537, 1171),       # menuBarImage
                           (4708, 1197),       # waitIcon
                           (5905, 1230)]:      # GameState.keyIcons
        r.put(offset, length, image(88, 30))
    return r

# ----------------------------------------------------------------------------- /k
# Menu pictures: previews (GameCanvas.5:1041), loadAssets (GameCanvas:462-471), cup
# (GameCanvas.5:1311), competition banners (GameScreen.selectButtonImage :131-249, setLevelButton
# :552-560).
def build_k():
    r = Resource('k')
    r.put(0, 6504, image(114, 5 * 68))                       # 5 stadium previews stacked
    r.put(6504, 1334, image(160, 44))                        # menuImage
    r.put(7838, 108, image(30, 18))                          # lock overlay (demo only)
    r.put(7946, 104, image(352, 2))                          # GameCanvas.backdrop stripe
    r.put(8050, 1515, image(160, 44))                        # creditsImage
    r.put(9565, 4186, image(74, 5 * 84))                     # 5 trophies stacked
    for offset, length in [(13751, 3341), (17092, 3467), (20559, 3333), (23892, 2970), (26862, 3623),
                           (30485, 3281), (33766, 2305), (36071, 2611), (38682, 2985), (41667, 2507),
                           (44174, 1399)]:                   # banners; last one = "locked"
        r.put(offset, length, image(160, 44))
    return r

# ----------------------------------------------------------------------------- /l
# Backgrounds and interface images, GameCanvas.loadLevel (GameCanvas:474-500, :605).
def build_l():
    r = Resource('l')
    r.put(0, 26819, image(352, 416))                         # main menu background (>= 352x86)
    r.put(26819, 8789, image(352, 416))                      # in-game menu background
    r.put(35608, 1278, image(160, 44))                       # iconLocked
    r.put(36886, 168, image(160, 44))                        # bootImage
    r.put(37054, 244, image(160, 44))                        # barImage2 (cut 76x28)
    r.put(37298, 156, image(160, 44))                        # barImage (cut 48x28)
    r.put(37454, 209, image(160, 44))                        # frameSheet, 5 icons 9x9
    r.put(37663, 1281, image(160, 44))                       # blankImage
    r.put(38944, 1292, image(160, 44))                       # compareRadarImage
    return r

# ----------------------------------------------------------------------------- teams and players
# /o holds team records at fixed offsets (a team id is the offset of its record); /p holds the
# 16 player records every team shares (a player's shirt number is its index in the team list).
TEAMS = 128
TEAM_SIZE = 176
def team_id(n): return (n - 1) * TEAM_SIZE                   # Team n, n = 1..128

WHITE, RED, BLUE, GREEN = b'\xff\xff\xff', b'\xff\x00\x00', b'\x00\x00\xff', b'\x00\x80\x00'
YELLOW, BLACK, ORANGE, PURPLE = b'\xff\xff\x00', b'\x00\x00\x00', b'\xff\x80\x00', b'\x80\x00\x80'
KIT_COLOURS = [WHITE, RED, BLUE, GREEN, YELLOW, BLACK, ORANGE, PURPLE]   # /v 19504, by index
GK, DEF, MID, FWD = 0, 1, 3, 6                # role bits (lowestFlagGroup, GameCanvas.2:669)
ROLES = [GK, DEF, DEF, DEF, DEF, MID, MID, MID, MID, FWD, FWD, GK, DEF, MID, MID, FWD]

def build_p():
    # GameCanvas.loadPlayers (GameCanvas:746-780): u24 six 4-bit skills, role<<4 | number,
    # level byte (0), UTF name.
    r = Resource('p')
    data, offsets = b'', []
    for i, role in enumerate(ROLES):
        offsets.append(len(data))
        data += u24(0x888888) + u8(role << 4 | i, 0) + utf('Player %d' % (i + 1))
    r.put(0, 27962, fill(data, 27962))
    return r, offsets

def team_record(n, player_offsets):
    # GameCanvas.2.loadTeam (:148-168), kits (GameCanvas.5:1500-1531, :1955-1985), banner palette
    # (GameCanvas.2:72-87), players (GameCanvas:715-738).
    rec = (u8(n - 1)                      # +0 badge / flag row in the /n strips
           + WHITE * 11 + RED * 11        # +1, +34: 11 RGB per kit (palette patch sources)
           + WHITE * 15                   # +67: fan-banner palette entries 1-15
           + u8(0)                        # +112: default formation, family 0 variant 0
           + u24(100)                     # +113: strength 100, banner 0 (bits 20-21)
           + u16(*player_offsets)         # +116: /p offsets of players 0-15
           + u8(1 << 4 | 0)               # +148: kit colour index 0 (kit 0), 1 (kit 1) in /v 19504
           + utf('Team %d' % n)           # +149: short name
           + utf('Team %d' % n))          # full name
    assert len(rec) <= TEAM_SIZE
    return fill(rec, TEAM_SIZE)

def build_o(player_offsets):
    r = Resource('o')
    data = b''.join(team_record(n, player_offsets) for n in range(1, TEAMS + 1))
    r.put(0, 23037, fill(data, 23037))                        # loadBuffer(0, 23037)
    return r

# Team groups in /m (GameCanvas:442-456, :520-541; GameCanvas.5:1174-1306): count, first
# list, optional second list (read when the group is larger than the competition, or always for
# the multi-league with fixed opponents).
def teams(first, last): return list(range(first, last + 1))
GROUPS = [
    (teams(81, 112), teams(81, 112)),    # 0: 32 teams (league/multi-league type 7, cup type 7)
    (teams(1, 20), teams(1, 20)),        # 1-4: 20 teams each (leagues 1-4, cups 1-6)
    (teams(21, 40), teams(21, 40)),
    (teams(41, 60), teams(41, 60)),
    (teams(61, 80), teams(61, 80)),
    (teams(113, 128), []),               # 5: the 16 unlockable teams (unlock bits 0-15)
    (teams(81, 96), []),                 # 6: 16 teams, cup type 8
    (teams(1, 8), []),                   # 7: demo teams (6 selectable)
]

def build_m():
    r = Resource('m')
    block, starts = b'', []
    for first, second in GROUPS:
        starts.append(len(block))
        block += u8(len(first)) + u16(*map(team_id, first)) + u16(*map(team_id, second))
    r.put(0, 16, u16(*starts))                               # group offsets into the 642-byte block
    r.put(16, 1909, image(64, 8 * 64))                       # dotImage: one 64-px row per group
    r.put(1925, 642, fill(block, 642))                       # loadBuffer(1925, 642)
    return r

# ----------------------------------------------------------------------------- /n
def build_n():
    r = Resource('n')
    r.put(0, 6248, image(32, 18 * TEAMS))                    # badges, 18-px rows (GameCanvas:459)
    r.put(6248, 4494, image(24, 12 * TEAMS))                 # HUD flags, 12-px rows (GameCanvas.5:1952)
    return r

# ----------------------------------------------------------------------------- /q
# Palette-patched kit images (GameCanvas.5:1520-1530, :1987-2001; GameCanvas.2:72-87).
# entries = PLTE size; the patch fills the last entries and rewrites the CRC at 41 + 3*entries.
def build_q():
    r = Resource('q')
    r.put(0, 686, patched_image(160, 6 * 33, crc_at=92))     # kit preview; entries 6-16 <- kit (33 B)
    r.put(686, 1337, patched_image(160, 44, crc_at=77))      # kit figure (cut 30x44); entries 3-11 <- kit
    for offset, length in [(2023, 737), (2760, 760), (3520, 759), (4279, 650)]:
        r.put(offset, length, patched_image(160, 44, crc_at=89))  # fan banners 4 x 40x36;
                                                                  # entries 1-15 <- team +67
    r.put(4929, 11867, patched_image(160, 44, crc_at=80))    # outfield jersey sheet; entries 2-12 <- kit
    r.put(16796, 1440, regions(360, BOX, BOX))               # jersey regions (layers 1, 3)
    return r

# ----------------------------------------------------------------------------- /r, /s
# Formations (GameScreen.loadTeamData :434-472, fillStepTable :478-499, Match.8 initSide :594-669).
FAMILIES = [(4, 4, 2), (4, 3, 3), (4, 5, 1), (3, 5, 2), (3, 4, 3),
            (5, 3, 2), (5, 4, 1), (4, 2, 4), (3, 6, 1), (5, 2, 3)]
# 24 records in all (40 + 24*32 = 808); the away side's formations for the second half
# (GameState.saveLayout: 9, 25, 29, 38) are variant 1 of families 2, 6, 7 and variant 2 of family 9.
VARIANTS = [3, 3, 3, 2, 2, 2, 2, 2, 2, 3]

def formation(code):
    """10 (x, y, role bit) triples for slots 1-10, one line per code digit: x is the depth of the
    line (20, 65, 110), y spreads the line from -90 to 90, then the /s link table offset (0)."""
    triples = []
    for x, count, role in zip((20, 65, 110), code, (DEF, MID, FWD)):
        for k in range(count):
            y = 0 if count == 1 else -90 + 180 * k // (count - 1)
            triples.append(struct.pack('>bbb', x, y, role))
    return b''.join(triples) + u16(0)

def build_r():
    r = Resource('r')
    r.put(0, 40, b''.join(bytes(code) + u8(v) for code, v in zip(FAMILIES, VARIANTS)))
    r.put(40, 768, b''.join(formation(code) * v for code, v in zip(FAMILIES, VARIANTS)))
    return r

def build_s():
    # One link table at offset 0 for every formation: each slot 0-10 tied to the next two.
    links = [i + 1 << 4 | i for i in range(10)] + [i + 2 << 4 | i for i in range(9)]
    r = Resource('s')
    r.put(0, 366, fill(u8(len(links), *links), 366))
    return r

# ----------------------------------------------------------------------------- /t
# Match HUD and sprite layers, GameState.2.loadGameImages (:644-673), GameState.loadTrack (:428-489).
def build_t():
    r = Resource('t')
    r.put(0, 180, image(160, 44))                            # imageSplash / radar frame (cut 36x26)
    r.put(180, 113, image(160, 44))                          # charge-bar frame
    r.put(293, 105, image(160, 4))                           # charge-bar fill (cut 53x3)
    r.put(398, 156, image(160, 44))                          # HUD marker
    r.put(554, 104, image(352, 2))                           # GameCanvas.backdrop, in-match stripe
    r.put(658, 494, image(160, 44))                          # GameState.backgroundImage
    r.put(1152, 104, image(352, 2))                          # shade 0
    r.put(1256, 103, image(352, 2))                          # shade 1 (cut 169x2)
    r.put(1359, 101, image(352, 2))                          # shade 2
    r.put(1460, 3495, image(160, 44))                        # effect animation sheet (2 layers)
    r.put(4955, 24, regions(6, BOX, BOX))                    # effect regions
    r.put(4979, 40, zeros(5 * 2 * 4))                        # effect frames: 5 x 2 layers
    r.put(5019, 12, frame_table(3))                            # effect table, functions 0-2
    r.put(5031, 217, image(160, 44))                         # player layer 0 / markers (16x10 rows)
    r.put(5248, 44, regions(11, BOX, BOX))                   # layer-0 regions
    r.put(5292, 937, image(160, 44))                         # keeper layer 8 (imageLogo)
    r.put(6229, 800, regions(200, BOX, BOX))                 # layer-8 regions
    r.put(7029, 142, image(160, 44))                         # penalty marks (cut 2 x 12x12)
    r.put(7171, 140, image(160, 44))                         # shoot-out panel (cut 115x19)
    r.put(7311, 128, image(160, 44))                         # sudden-death panel (cut 43x19)
    return r

# ----------------------------------------------------------------------------- /u
# Stadium props (GameState.7:686-691, GameState.8:269-283), ball (TrackCamera.load :53-88),
# referee (GameState.8:588-609).
def build_u():
    r = Resource('u')
    r.put(0, 146, image(160, 44))                            # flash sprites (cut 23x15)
    r.put(146, 403, image(160, 44))                          # imageWheel (cut 60x29)
    r.put(549, 737, image(160, 44))                          # bench (cut 92x42)
    r.put(1286, 1535, image(352, 44))                        # props, 18x33 columns
    r.put(2821, 164, patched_image(160, 44, crc_at=56))      # ball sheet; entries 0-4 <- 2985 in weather 3
    r.put(2985, 15, YELLOW * 5)                              # alternative ball palette
    r.put(3000, 32, regions(8, BOX, BOX))                    # ball regions (also player layer 6)
    r.put(3032, 20, zeros(5 * 4))                            # ball frames
    r.put(3052, 4, frame_table(1))                             # ball table
    r.put(3056, 125, image(160, 44))                         # ball shadow, 4 frames 9x6
    r.put(3181, 389, patched_image(160, 44, crc_at=83))      # referee 4 x 15x37; entries 12-13 <- 3570
    r.put(3570, 6, BLACK * 2)                               # referee colours (entries 12-13)
    return r

# ----------------------------------------------------------------------------- /v
# Movement table (Match.6.loadTiles :396-419), kick offsets (GameState:363), skin, hair and
# keeper sheets (GameCanvas.5:1906-1946), player animations (Match.6.loadFrames :149-205).
MOVE_ROWS = [8] * 10 + [14, 16, 16, 8]      # commands 0-13: events up to elapsed 14 (Match.7:94-250)
TOUCHES = (6, 8, 28, 29)                    # the functions that commands 0-3 play

def build_v():
    table = u16(len(MOVE_ROWS)) + b''.join(u16(rows, 2) + zeros(rows * 2 * 2) for rows in MOVE_ROWS)
    r = Resource('v')
    r.put(0, 866, fill(table, 866))                          # groups of (dx, dy) per tick, all 0
    r.put(866, 756, zeros(756))                              # kick / contact offsets, all 0
    r.put(1622, 5315, patched_image(160, 44, crc_at=50))     # skin sheet; entries 1-2 <- 6937 / 6943
    r.put(6937, 12, ORANGE * 4)                              # 2 x 2 RGB skin variants
    r.put(6949, 2808, regions(702, BOX, BOX))                # skin regions (layers 2, 5, 7)
    r.put(9757, 110, patched_image(16, 16, crc_at=47))       # hair sheet; entry 1 <- 9867 / 9870
    r.put(9867, 6, BLACK * 2)                               # 2 x 1 RGB hair variants
    r.put(9873, 36, regions(9, BOX, BOX))                    # hair regions (layer 4)
    r.put(9909, 8467, image(160, 44))                        # keeper body sheet (layers 1, 3)
    r.put(18376, 1128, regions(282, BOX, BOX))               # keeper body regions
    r.put(19504, 48, b''.join(c + (WHITE if c == BLACK else BLACK)
                              for c in KIT_COLOURS))         # kit colours: primary, secondary
    # outfield frames (8 layers, 4 bytes each: region, x, y): all region 0. Layer 6 is the ball's
    # place (Match.advance): y -6 puts the ball at the player's feet, within the 240 at which he
    # can play it (Match.updateTargeting). The throw-in's hold and throw (functions 22 and 23) have
    # frames of their own, 5 facings of 9 at 1440, with the ball held above the head (y -36), where
    # at height 512 it stays on the thrower's spot beyond the touchline until it is thrown.
    feet, held = zeros(6 * 4 + 3) + u8(0xFA) + zeros(4), zeros(6 * 4 + 3) + u8(0xDC) + zeros(4)
    r.put(19552, 36128, feet * 45 + held * 45 + feet * (36128 // 32 - 90))
    # A command's animation plays two ticks a frame (setDelay(1)) and must outlast its events
    # (Match.updateState): the slide, function 14, acts at tick 15, so 9 frames. The touches on
    # the turn (commands 0-3: functions 6, 8, 28, 29), which knock the ball on, and the keeper's
    # claim (command 13: function 60) act when the animation ends, which must come by the last
    # row of their 8-row step table (the move ends there): 4 frames.
    r.put(55680, 184, with_frames(frame_table(22, 9) + frame_table(2, 9, 1440) + frame_table(22, 9),
                                  TOUCHES, 4))                                         # outfield table
    r.put(55864, 20016, zeros(20016))                        # keeper frames (9 layers): all region 0
    # The dives read 20 ticks (57, 58) or 16 (56, 59) of their step table: 10 and 8 frames.
    r.put(75880, 244, frame_table(57, 8) + frame_table(2, 10) + frame_table(1, 8) + frame_table(1, 4))  # keeper table
    return r

# ----------------------------------------------------------------------------- texts
# loadStringArray (GameScreen:637) reads `count` readUTF strings: /x 12 and /y 34
# (GameCanvas:440-441), /0../5 309 each (GameCanvas.5:1744/1798/3194). '|' breaks a line.
X_TEXTS = ['Credits text %d' % (i + 1) for i in range(12)]   # credits bodies (MainCanvas:139)

Y_TEXTS = (['Info text %d' % (i + 1) for i in range(18)]    # help/info pages (MainCanvas:103-115)
           + ['Title footer']                               # title screen footer (GameCanvas.5:1814)
           + ['Info text %d' % i for i in (20, 21, 22)]     # about page rows 19-21
           + ['Language %d' % (i + 1) for i in range(6)]   # language names (GameCanvas.4:529-543)
           + ['Choose a language'] * 6)                    # its title per language (GameCanvas.5:1736)

LABELS = {
    # menu rows (GameCanvas:212-232) with the state they lead to, option values (:233-236)
    0: 'About', 1: 'Back', 3: 'Fixed', 4: 'Notice', 5: 'Unlocked:', 6: 'First win', 7: 'Win by three goals',
    8: 'Hat-trick', 9: 'Hardest difficulty', 10: 'Fifth stadium', 11: 'Build', 12: 'Aim assist',
    13: 'On', 14: 'Off', 15: 'Formation', 16: 'Line-up', 17: 'Skill 1', 22: 'Skill 2',
    18: 'Skill 3', 20: 'Skill 4', 21: 'Skill 5', 23: 'National',
    39: 'Relegated', 40: 'Promoted', 41: 'You won', 45: 'Choose the controls.',
    46: 'Controls page 1', 43: 'Controls page 2', 44: 'Controls page 3', 49: 'Controls page 4',
    47: 'Scheme 1', 50: 'Scheme 2', 48: 'Controls', 90: 'Credits',
    91: 'National cup 1', 94: 'National cup 2', 95: 'National cup 3', 96: 'National cup 4',
    93: 'All-nations cup', 92: 'All-nations group cup', 97: 'Cup', 98: 'Cup',
    99: 'Knockout cups of 16 or 32 teams.', 100: 'Cup of 16 teams', 101: 'Cup of 32 teams',
    103: 'Progress cleared', 104: 'Saved', 105: 'Round', 108: 'Difficulty', 109: 'Division',
    110: 'Easy', 213: 'Normal', 150: 'Hard', 191: 'Expert', 111: 'Full time', 149: 'Half time',
    112: 'Reset progress', 113: 'Exit', 115: 'Quit demo', 116: 'Exit game', 117: 'Extra time',
    118: 'Team', 132: 'Training', 133: 'Demo', 134: 'Trophies', 135: 'Match length',
    136: 'Game modes', 137: 'Match settings', 138: 'Buy', 139: 'Buy the full game.',
    140: 'More games', 141: 'More games online.', 143: 'Scorers', 144: 'own goal', 148: 'Group',
    151: 'Help', 152: 'Hints', 162: 'How to play', 164: 'Play now',
    165: 'A match between two random teams.', 167: 'Language',
    168: 'Language 1', 169: 'Language 2', 170: 'Language 3', 173: 'Language 4',
    171: 'Language 5', 172: 'Language 6',
    174: 'League 1', 175: 'League 2', 177: 'League 3', 178: 'League 4', 180: 'League',
    181: 'A league of 20 teams.', 183: 'Table', 192: 'Continue', 193: 'Loading', 194: 'Time up', 195: 'Main menu',
    196: 'Statistics', 197: 'Fixtures', 198: 'Friendly',
    199: 'One match between two teams of your choice.', 200: 'After the match',
    201: 'Before the match', 202: 'min', 203: 'International', 204: 'International',
    206: 'Start a new competition.', 208: 'New', 209: 'Next', 210: 'Fixtures', 211: 'Next season',
    212: 'No', 214: 'Off', 217: 'On', 218: 'Opponents', 219: 'Options', 220: 'Pause',
    222: 'Penalties', 225: 'Kick off', 226: 'Play again', 230: 'GK', 227: 'DEF 1', 233: 'DEF 2',
    229: 'MID 1', 234: 'MID 2', 232: 'MID 3', 228: 'FWD 1', 235: 'FWD 2', 236: 'Rematch',
    237: 'Press any key', 238: 'Radar', 239: 'Weather 1', 270: 'Weather 2', 257: 'Weather 3',
    240: 'Random', 241: 'Replay', 242: 'Play', 243: 'Reset all progress?', 244: 'Resume',
    245: 'Resume', 247: 'Top scorers', 248: 'Choose a cup', 250: 'Choose the opponent',
    251: 'Choose your team', 252: 'Kits', 256: 'Play the match', 258: 'Sound', 259: 'Bonus teams',
    260: 'Stadium', 263: 'Stadium 1', 262: 'Stadium 2', 264: 'Stadium 3', 265: 'Stadium 4',
    261: 'Stadium 5', 271: 'Multi-league', 272: 'Multi-league',
    274: 'Two divisions of 10 teams with promotion and relegation.',
    275: 'International league', 277: 'Away kit', 278: 'Home kit', 279: 'Opponent list',
    280: 'New teams', 286: 'Tip', 287: 'More modes', 288: 'Try training first?',
    289: 'Training and penalty shoot-outs.', 291: 'Left and right change the kits', 292: 'Version',
    293: 'Weather', 294: 'Yes', 295: 'Game paused', 296: 'Press Next to continue',
    # exit / quit confirms: segments split at '*' (GameCanvas.5:1004-1015, :1600-1609)
    114: 'Exit the game?*|The match ends.*|The competition keeps its last save.',
    246: 'Quit to the main menu?*|The match ends.*|The competition keeps its last save.',
}
for i in range(54, 88):                                      # training hints (GameState.4:6-7)
    LABELS.setdefault(i, 'Training hint %d' % (i - 53))
for k, code in enumerate(FAMILIES):                          # formation descriptions (MainCanvas:335)
    LABELS[119 + k] = '%d defenders, %d midfielders, %d forwards' % code
for k in range(12):                                          # credits headings (GameCanvas:209)
    LABELS[297 + k] = 'Credits %d' % (k + 1)
TEXTS = [LABELS.get(i, 'Text %d' % i) for i in range(309)]


def strings(name, texts):
    r = Resource(name)
    data = b''.join(map(utf, texts))
    r.put(0, len(data), data)
    return r

# ----------------------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    p, player_offsets = build_p()
    files = [build_i(), build_j(), build_k(), build_l(), build_m(), build_n(), build_o(player_offsets),
             p, build_q(), build_r(), build_s(), build_t(), build_u(), build_v(),
             strings('x', X_TEXTS), strings('y', Y_TEXTS)]
    files += [strings(str(lang), TEXTS) for lang in range(6)]  # same texts in each language
    for f in files:
        f.write()
        print('/%-2s %6d bytes' % (f.name, len(f.buf)))


if __name__ == '__main__':
    main()
