import javax.microedition.lcdui.Image;

public final class GameState {
    public static final int[] counters = new int[6];
    private static final int randomSeed = FixedMath.randomBits(12);
    private static int[] speedTable = {10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300,
            13500, 11300, 13900};
    private static int[] farSpritePos = {9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000, 11600, 14000, 11600, 15000, 11600,
            16000, 11600, 17000, 10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000, 11300, 14000};
    private static final int[] palette = {10552320, 16727040, 16751616, 16777024};
    public static final int[] bonusValues = {2374750, 21756, 0, 0};
    /**
     * Eight (dx, dy) pairs, one per neighbouring cell, with the centre left out. They are read
     * from the end two at a time.
     */
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    public static final int[] turnDeltas = {2, 1, 0, 1, -2, 1};
    private static final boolean[] enabledFlags;
    private static final int[] anchorPoints;
    public static boolean paused;
    private static int tickAccum;
    public static int currentIndex;
    public static boolean mirrored;
    public static Match[] trackedUnits;
    public static byte[] carSlots;
    private static int frameTick;
    private static int[] anchors;
    public static int cameraX;
    public static int cameraY;
    public static Match[] units;
    public static Match playerCar;
    public static Match focusCar;
    public static int focusTimer;
    public static int[][] carParams;
    public static boolean autoFocus;
    public static boolean actionPending;
    private static int hudY;
    private static int hudBottom;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int[][] pathSegments;
    private static int pathTxHandle;
    private static int recordHead;
    private static int recordCount;
    public static boolean gameOver;
    public static boolean tickActive;
    private static boolean frameTouching;
    private static int logicTick;
    private static boolean replayLoop;
    private static int[] weatherParticles;
    public static int[][] cooldowns;
    public static Match[] carSprites;
    public static byte[][] effectFrames;
    public static short[] effectShorts;
    public static byte[] effectBytes;
    public static int focusX;
    public static int focusY;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    private static boolean cameraLocked;
    public static Match leftFocusCar;
    public static Match[] projectiles;
    public static int[] movieContextList;
    public static Match[] candidates;
    public static int[][] curvePoints;
    public static int difficulty3;

    /**
     * Loads raw bytes from a data buffer.
     */
    public static final byte[] loadBytes(int bufferId, int length) {
        return GameCanvas.readBytes(bufferId, length);
    }

    /**
     * Loads a big-endian short array from a data buffer.
     */
    public static final short[] loadShorts(int bufferId, int byteCount) {
        GameCanvas.loadBuffer(bufferId, byteCount);
        int count;
        // A trailing odd byte is dropped. Each pair is big-endian and signed: 0x01 0x02 gives 258,
        // and 0xFF 0xFE gives -2.
        short[] shorts = new short[count = byteCount >> 1];
        for (int idx = 0; idx < count; idx++) {
            shorts[idx] = (short) ((GameCanvas.packedData[idx << 1] & 0xff) << 8 | GameCanvas.packedData[(idx << 1) + 1] & 0xff);
        }
        return shorts;
    }

    /**
     * Loads an Image from a data buffer.
     */
    public static final Image loadImage(int bufferId, int size) {
        return GameCanvas.createDataImage(bufferId, size);
    }

    /**
     * Loads an Image from a region of a data buffer.
     */
    public static final Image loadImageRegion(int bufferId, int start, int length) {
        return GameCanvas.copyImageSegment(bufferId, start, length);
    }

    /**
     * Splits the loaded buffer into frame images, fixing each frame's CRC.
     */
    public static final Image[] loadFrames(int bufferId, int frameWidth, int frameHeight, int frameBias) {
        // This reads the buffer that is already in packedData; bufferId is not used to load
        // anything. The header is a big-endian frame count followed by one big-endian start offset
        // per frame.
        int frameCount = (GameCanvas.packedData[0] & 0xff) << 8 | GameCanvas.packedData[1] & 0xff;
        int pos = 2;
        int[] frameOffsets = new int[frameCount];
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            frameOffsets[frameIdx] = (GameCanvas.packedData[pos] & 0xff) << 8 | GameCanvas.packedData[pos + 1] & 0xff;
            pos += 2;
        }
        Image[] frames = new Image[frameCount];
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int frameLen;
            if (frameIdx < frameCount - 1) {
                frameLen = frameOffsets[frameIdx + 1] - frameOffsets[frameIdx];
            } else {
                // The last frame runs to the end of the buffer. A frame whose length is zero or
                // negative is not decoded, and its slot in the returned array stays null.
                frameLen = GameCanvas.packedData.length - frameOffsets[frameIdx];
            }
            if (frameLen > 0) {
                // Copy the shared 48-byte block into the frame at offset 41
                System.arraycopy(GameCanvas.backupData, 0, GameCanvas.packedData, frameOffsets[frameIdx] + 41, 48);
                // Recompute the CRC of the patched chunk
                {
                    int index = frameIdx;
                    int srcStart = frameOffsets[frameIdx];
                    int crcPos = srcStart + 41 + 48;
                    int len = frameLen;
                    int start = srcStart;
                    // The table is built once, on first use, and shared by every later call.
                    if (null == GameCanvas.crcTable) {
                        GameCanvas.crcTable = new int[256];
                        for (int t = 0; t != 256; ++t) {
                            int m = t;
                            for (int n = 8; n != 0; --n) {
                                if (0 == (m & 1)) m >>>= 1;
                                else m = -306674912 ^ m >>> 1;
                            }
                            GameCanvas.crcTable[t] = m;
                        }
                    }
                    // The checksum is standard CRC-32 with the reflected polynomial and pre- and
                    // post-inversion. It covers the four bytes before the patched block plus the
                    // block itself (frame offsets 37 to 88), and is stored big-endian at offsets
                    // 89 to 92.
                    int crc = -1;
                    int p = start + 37;
                    while (true) {
                        if (p == crcPos) break;
                        crc = GameCanvas.crcTable[(crc ^ GameCanvas.packedData[p]) & 0xff] ^ crc >>> 8;
                        p++;
                    }
                    crc = ~crc;
                    GameCanvas.packedData[crcPos] = (byte) (crc >> 24);
                    GameCanvas.packedData[crcPos + 1] = (byte) (crc >> 16);
                    GameCanvas.packedData[crcPos + 2] = (byte) (crc >> 8);
                    GameCanvas.packedData[crcPos + 3] = (byte) crc;
                    frames[index] = Image.createImage(GameCanvas.packedData, start, len);
                }
            }
        }
        return frames;
    }

    /** Maps a world position to the screen coordinates cursorScreenX/cursorScreenY. */
    private static final void toScreen(int x, int y) {
        if (mirrored) {
            x = -x;
        }
        // The screen position is offset by 128 and scaled in 16.16 fixed point. Y is subtracted
        // because screen rows grow downward.
        cursorScreenX = anchors[39] + ((x + 128) * hudY >> 16);
        cursorScreenY = anchors[40] - ((y + 128) * hudBottom >> 16);
    }

    public static final void drawCursor(int x, int y) {
        int colorIndex;
        // Outline and fill colours come from consecutive palette entries: pair 0 or pair 2.
        if (paused && 17 != GameCanvas.state || 0 == (GameCanvas.frameFlags & 8)) {
            colorIndex = 0;
        } else {
            colorIndex = 2;
        }
        GameCanvas.graphics.setColor(palette[colorIndex]);
        GameCanvas.graphics.drawRect(x - 2, y - 2, 4, 4);
        GameCanvas.graphics.setColor(palette[colorIndex + 1]);
        GameCanvas.graphics.fillRect(x - 1, y - 1, 3, 3);
    }

    public static final void drawMarker(int x, int y, int style) {
        if (style == 0) {
            GameCanvas.graphics.setColor(bonusValues[0]);
            GameCanvas.graphics.drawRect(x - 1, y - 2, 2, 4);
            GameCanvas.graphics.drawRect(x - 2, y - 1, 4, 2);
            GameCanvas.graphics.setColor(bonusValues[1]);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 3, 3);
            return;
        }
        // Style 1 uses bonusValues 0 and 1, and style 2 uses 2 and 3. Styles above 2 index past
        // the array.
        int colorIndex = style - 1 << 1;
        GameCanvas.graphics.setColor(bonusValues[colorIndex]);
        GameCanvas.graphics.drawRect(x - 1, y - 1, 2, 2);
        GameCanvas.graphics.setColor(bonusValues[colorIndex + 1]);
        GameCanvas.graphics.fillRect(x, y, 1, 1);
    }

    /** Draws a marker for each of the 11 units of one side. */
    private static final void drawMarkers(int side) {
        int index;
        if (side == 0) {
            index = 0;
        } else {
            index = 11;
        }
        // The post-decrement runs the loop 11 times: units 0 to 10 for side 0, and 11 to 21 for
        // side 1.
        int remaining = 11;
        while (true) {
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return;
            }
            Match unit;
            if (!(unit = units[index]).active) {
                toScreen(unit.posX, unit.posY);
                int style;
                if (autoFocus && unit == focusCar || actionPending && unit == leftFocusCar) {
                    style = 0;
                } else if (unit.kind == 0) {
                    style = 1;
                } else {
                    style = 2;
                }
                drawMarker(cursorScreenX, cursorScreenY, style);
            }
            index++;
        }
    }

    public static final void resetRecording() {
        pathSegments = new int[120][];
        recordHead = 0;
        recordCount = 0;
        frameTouching = false;
    }

    public static final boolean startReplay(boolean loop) {
        // This returns false if nothing has been recorded or resetRecording has not run yet.
        if (recordCount > 0 && null != pathSegments) {
            tickActive = true;
            gameOver = false;
            // Only when exactly 119 records exist does playback begin at recordHead; otherwise it
            // begins at slot 0.
            pathTxHandle = 119 == recordCount ? recordHead : 0;
            replayLoop = loop;
            logicTick = 0;
            return true;
        }
        return false;
    }

    /** Draws the level's falling-particle overlay (type 1: streaks, type 3: flakes). */
    private static final void drawWeather() {
        switch (GameCanvas.levelSettings[11][0]) {
            case 1:
                {
                    GameCanvas.graphics.setColor(10726326);
                    boolean moving = !paused | tickActive;
                    for (int drop = 0; 5 != drop; drop++) {
                        int length;
                        int slant = (length = 3 + (drop >> 1)) * cameraX >> 11;
                        if (moving) {
                            // Each tick a drop falls `length` rows, shifts by its slant and
                            // jitters by -1 to 1. Lengths are 3, 3, 4, 4 and 5.
                            weatherParticles[drop] += FixedMath.randomInt(3) - 1 + slant + length * 352;
                        }
                        // The spacing comes from the second half of weatherParticles. It must be
                        // nonzero, so that half needs 5 entries for rain and 24 for flakes.
                        int step = weatherParticles[drop + 5];
                        // pos packs x + y * 352 into one value. 130592 is 352 * 371, so this
                        // covers 371 rows drawn from y = 20. For example, pos 1000 is drawn at
                        // (296, 22).
                        for (int pos = (weatherParticles[drop] + cameraX + cameraY * 352) % step; pos < 130592; pos += step) {
                            int x = pos % 352;
                            int y = pos / 352 + 20;
                            GameCanvas.graphics.drawLine(x, y, x + slant, y + length);
                        }
                    }
                    break;
                }
            case 3:
                {
                    GameCanvas.graphics.setColor(16777215);
                    int drift = cameraX >> 9;
                    boolean moving = !paused | tickActive;
                    for (int flake = 0; 24 != flake; flake++) {
                        if (moving) {
                            weatherParticles[flake] += FixedMath.randomInt(3) - 1 + drift + FixedMath.randomInt(3) * 352;
                        }
                        int size;
                        // Only flakes 0 and 1 are drawn 2 pixels wide.
                        if (0 == (flake & 0xe)) {
                            size = 2;
                        } else {
                            size = 1;
                        }
                        int step = weatherParticles[flake + 24];
                        for (int pos = (weatherParticles[flake] + cameraX + cameraY * 352) % step; pos < 130592; pos += step) {
                            GameCanvas.graphics.fillRect(pos % 352, pos / 352 + 20, size, size);
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    public static final void resetPsi() {
        cooldowns = new int[2][6];
        carSprites = new Match[2];
        effectFrames = new byte[2][11];
        effectShorts = new short[512];
        effectBytes = new byte[512];
        cameraLocked = false;
        curvePoints = new int[2][3];
        projectiles = new Match[2];
        (movieContextList = new int[2])[0] = -1;
        movieContextList[1] = -1;
        candidates = new Match[2];
    }

    public static final void buildWaveTable() {
        for (int i = 0; waveTable.length != i; ++i) {
            // Each entry i, with row r = i >> 4 and column c = i & 15, goes to four cells of the
            // 32-wide grid: (r, 16+c), (r, 15-c) negated, (15-r, 16+c) and (15-r, 15-c) negated.
            // For i = 17 that is cells 49, 46 (negated), 465 and 462 (negated). All 128 entries
            // fit the 512 cells.
            effectShorts[i + 16 + (i >> 4 << 4)] = waveTable[i];
            effectShorts[15 + (i >> 4 << 5) - (i & 15)] = (short) (-waveTable[i]);
            effectShorts[16 + (15 - (i >> 4) << 5) + (i & 15)] = waveTable[i];
            effectShorts[15 + (15 - (i >> 4) << 5) - (i & 15)] = (short) (-waveTable[i]);
        }
    }

    /** Adds delta to a cell of the 32-wide grid and half of it to each of its eight neighbours. */
    private static final void addHeight(int index, short delta) {
        // -1 is the "off grid" value returned by toTileIndex, so it is ignored here.
        if (index == -1) return;
        short half;
        // The half rounds toward zero: 5 gives 2 and -5 gives -2. Short arithmetic wraps silently
        // on overflow.
        if (delta < 0) half = (short) (delta + 1 >> 1);
        else half = (short) (delta >> 1);
        final short[] shorts = effectShorts;
        final int n = index;
        shorts[n] += delta;
        final int row = index >> 5;
        int count = neighborOffsets.length;
        while (count >= 2) {
            final int dy = neighborOffsets[--count];
            final int dx = neighborOffsets[--count];
            final int neighbor;
            // The row check stops horizontal offsets from wrapping onto the next row. For example,
            // index 32 (row 1, column 0) with dx = -1 gives 31, which is in row 0, so it is
            // skipped.
            if ((neighbor = index + dx + (dy << 5)) >= 0 && neighbor < 512
                    && neighbor >> 5 == row + dy) {
                final short[] shorts2 = effectShorts;
                final int n2 = neighbor;
                shorts2[n2] += half;
            }
        }
    }

    /** Like addHeight, but cells with bit 4 clear of their index get the value subtracted. */
    public static final void setHeight(int index, short delta) {
        if (index == -1) return;
        short half;
        if (delta < 0) half = (short) (delta + 1 >> 1);
        else half = (short) (delta >> 1);
        // Bit 4 of the index means column 16 or above. The left half is stored negated by
        // buildWaveTable, so subtracting there keeps both halves mirrored.
        if ((index & 16) != 0) effectShorts[index] += delta;
        else effectShorts[index] -= delta;
        final int row = index >> 5;
        int count = neighborOffsets.length;
        while (count >= 2) {
            final int dy = neighborOffsets[--count];
            final int dx = neighborOffsets[--count];
            final int neighbor;
            if ((neighbor = index + dx + (dy << 5)) >= 0 && neighbor < 512 &&
                    neighbor >> 5 == row + dy) {
                if ((neighbor & 16) != 0) {
                    final short[] shorts3 = effectShorts;
                    final int n3 = neighbor;
                    shorts3[n3] += half;
                } else {
                    final short[] shorts4 = effectShorts;
                    final int n4 = neighbor;
                    shorts4[n4] -= half;
                }
            }
        }
    }

    private static final void setFocus(Match unit) {
        // Nothing happens unless the focus actually changes. A change marks dirty bit 0x80 and
        // holds the new focus for 6 updates.
        if (focusCar != unit) {
            GameCanvas.clearTick();
            focusCar = unit;
            GameCanvas.dirtyFlags |= 0x80;
            focusTimer = 6;
        }
    }

    private static final void updateFocus() {
        if (focusCar != null && focusTimer > 0) {
            --focusTimer;
            return;
        }
        Match nearest;
        // With no car in carSprites[0], or one whose bit 0 is set (unless difficulty3 is 8), this
        // focuses the nearest side-0 unit. If the nearest has that bit set, it takes the second
        // nearest.
        if ((nearest = carSprites[0]) == null || (nearest.flags & 0x1) != 0x0 && difficulty3 != 8) {
            Match[] closest;
            if (((closest = findNearestUnits(0, 2, 0, true, true))[0].flags & 0x1) != 0x0 && difficulty3 != 8) {
                setFocus(closest[1]);
            } else {
                setFocus(closest[0]);
            }
        } else if (focusCar == null || cooldowns[0][5] == 0 || (focusCar.statusFlags & 0x4) == 0x0 && nearest.range < focusCar.range << 1 || (focusCar.statusFlags & 0x2) == 0x0 || TrackCamera.camZ >= 72) {
            setFocus(nearest);
        }
    }

    private static final void setCamera(final int carIndex, final int align, final boolean unusedFlag) {
        if (cameraLocked) {
            return;
        }
        if (align == 0) {
            camMinX = TrackCamera.camX - 400;
            camMaxX = TrackCamera.camX + carParams[carIndex][0];
        } else if (align == 1) {
            camMinX = TrackCamera.camX - carParams[carIndex][0];
            camMaxX = TrackCamera.camX + 400;
        } else {
            camMinX = TrackCamera.camX - (carParams[carIndex][0] >> 1);
            camMaxX = TrackCamera.camX + (carParams[carIndex][0] >> 1);
        }
        camMinY = 8704;
        camMaxY = -8704;
        // Clamping keeps the window width at carParams[carIndex][0] inside the range -13440 to
        // 13440.
        if (camMinX < -13440) {
            camMinX = -13440;
            camMaxX = -13440 + carParams[carIndex][0];
        } else if (camMaxX > 13440) {
            camMinX = 13440 - carParams[carIndex][0];
            camMaxX = 13440;
        }
        cameraLocked = false;
    }

    private static final void setCameraRange(final int left, final int top, final int unusedX, final int unusedY, final boolean unusedFlag) {
        // Once locked, both camera setters return early. Within this class, only resetPsi clears
        // the lock.
        if (cameraLocked) {
            return;
        }
        camMinX = left;
        camMaxX = left + 6720;
        camMinY = top;
        camMaxY = top - 4352;
        // Clamping keeps the fixed 6720-wide window inside the range -13440 to 13440.
        if (camMinX < -13440) {
            camMinX = -13440;
            camMaxX = -6720;
        } else if (camMaxX > 13440) {
            camMinX = 6720;
            camMaxX = 13440;
        }
        cameraLocked = true;
    }

    public static final void setMapPosition(final int tile) {
        // This gives the centre of a tile in a 32 by 16 grid of 896 by 1243 cells, with y
        // decreasing downward. Tile 33 gives (-12992, 8080), and toTileIndex maps that point back
        // to 33.
        focusX = (tile & 31) * 896 - 14336 + 448;
        focusY = 9944 - (tile >> 5) * 1243 - 621;
    }

    public static final int toTileIndex(final int x, final int y) {
        // Integer division truncates toward zero, so points up to one cell beyond the left or top
        // edge still land in column 0 or row 0.
        final int column = (x + 14336) / 896;
        final int row = (9944 - y) / 1243;
        if (column >= 0 && column < 32 && row >= 0 && row < 16) {
            return column + (row << 5);
        }
        return -1;
    }

    private static final Match findNearestUnit(int side, final int excludeMask, final boolean byPosition, final boolean retry) {
        int start;
        if (side == 0) {
            start = 0;
        } else {
            start = 11;
        }
        final boolean skipFocus = (excludeMask & 256) != 0x0;
        final boolean skipPlayer = (excludeMask & 512) != 0x0;
        Match unit = null;
        // This is a sentinel distance. Units at or beyond it are never chosen, and ties keep the
        // highest index because the loop runs downward.
        int bestDistance = 8388607;
        int i = start + 11;
        while (i-- > start) {
            Match candidate;
            if (((candidate = units[i]).flags & excludeMask) != 0x0 || candidate.active || skipFocus && candidate == focusCar || skipPlayer && candidate == playerCar) {
                continue;
            }
            final int camX = TrackCamera.camX;
            final int camY = TrackCamera.camY;
            int dx;
            int dy;
            if (byPosition) {
                dx = camX - candidate.posX;
                dy = camY - candidate.posY;
            } else {
                // When not going by position, energyLevel and energyOffset are used as the unit's
                // coordinates.
                dx = camX - candidate.energyLevel;
                dy = camY - candidate.energyOffset;
            }
            int distance;
            if ((distance = FixedMath.approxLength(dx, dy)) < bestDistance) {
                bestDistance = distance;
                unit = candidate;
            }
        }
        // The retry inverts the whole mask, so the skip-focus bit (256) and the skip-player bit
        // (512) flip too.
        if (unit == null && retry) {
            unit = findNearestUnit(side, ~excludeMask, byPosition, false);
        }
        return unit;
    }

    private static final Match[] findNearestUnits(int side, final int count, final int excludeMask, final boolean byPosition, final boolean fillUp) {
        final Match[] nearest = new Match[count];
        final int[] distances = new int[count];
        int start;
        if (side == 0) {
            start = 0;
        } else {
            start = 11;
        }
        final boolean skipFocus = (excludeMask & 256) != 0x0;
        final boolean skipPlayer = (excludeMask & 512) != 0x0;
        int found = 0;
        distances[0] = 8388607;
        int i = start + 11;
        while (i-- > start) {
            Match unit;
            if (((unit = units[i]).flags & excludeMask) != 0x0 || unit.active || skipFocus && unit == focusCar || skipPlayer && unit == playerCar) {
                continue;
            }
            if (found < count) {
                ++found;
            }
            final int camX = TrackCamera.camX;
            final int camY = TrackCamera.camY;
            int dx;
            int dy;
            if (byPosition) {
                dx = camX - unit.posX;
                dy = camY - unit.posY;
            } else {
                dx = camX - unit.energyLevel;
                dy = camY - unit.energyOffset;
            }
            final int distance = FixedMath.approxLength(dx, dy);
            // Insertion into the sorted list, shifting farther entries down
            int slot = found;
            // The sentinel in slot 0 is carried down by each shift, so a slot that has not been
            // filled always compares as farther. When the list is full, the entry pushed past the
            // last slot is dropped.
            while (slot-- > 0 && distance < distances[slot]) {
                if (slot + 1 < count) {
                    distances[slot + 1] = distances[slot];
                    nearest[slot + 1] = nearest[slot];
                }
                distances[slot] = distance;
                nearest[slot] = unit;
            }
        }
        // The remaining slots are filled from a second pass with the inverted mask. They stay null
        // if that pass finds too few units as well.
        if (found < count && fillUp) {
            final int missing = count - found;
            final Match[] extra = findNearestUnits(side, missing, ~excludeMask, byPosition, false);
            int k = 0;
            while (k < missing) {
                nearest[found++] = extra[k];
                ++k;
            }
        }
        return nearest;
    }

}
