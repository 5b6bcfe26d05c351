import javax.microedition.lcdui.Image;

public final class GameState {
    public static final int[] cornerOffsets = { 0, 0, 2, 0, 0, 253, 0, 0, 254, 0, 0, 89, 0, 0, 130, 0, 0, 216 };
    public static final int[] counters = new int[6];
    private static int[] speedTable = { 10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900 };
    private static int[] farSpritePos = { 9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000, 11600, 14000, 11600, 15000, 11600, 16000, 11600, 17000, 10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000, 11300, 14000 };
    private static int[] markerPositions = { -1500, 16000, -3000, 14000, 3000, 14000, 1500, 16000, 6000, 14000, 8000, 18000, 9000, 16000, 13000, 19000, 13200, 14000, 13500, 16000 };
    private static final int[] glowColors = { 10552320, 16727040, 16751616, 16777024 };
    public static final int[] panelColors = { 2374750, 21756, 0, 0 };
    private static final int[] edgeOffsetsA = { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
    private static final int[] edgeOffsetsB = { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
    public static final int[] laneSteps = { 2, 1, 0, 1, -2, 1 };
    /**
     * Per-side boundary column in the 32-column tile grid.
     */
    public static final int[] bestLapTimes;
    public static boolean paused;
    private static boolean finished;
    private static int elapsedTicks2;
    public static int frameCounter;
    public static Match[] allUnits;
    public static byte[] tileFlags;
    private static int[] workBuffer;
    private static int tickCount;
    public static int playerSide;
    private static int leaderIndex;
    public static Match[] cars2;
    public static String[] carNames;
    public static Match playerCar;
    public static Match focusCar;
    public static int[][] carParams;
    private static int[][] eventQueue;
    private static boolean skipFlag;
    public static boolean menuAllowed;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image chargeBarFrame;
    private static Image chargeBarFill;
    private static Image hudImage5;
    public static Image backgroundImage;
    public static Image backdrop;
    public static byte[] menuBytes;
    public static Image imageLogo;
    public static byte[] frameData;
    private static Image bonusImage1;
    private static Image bonusImage2;
    private static Image bonusImage3;
    private static int fadeStep;
    private static Image[] backgroundImages;
    private static Image imageSplash;
    public static boolean gameOver;
    /**
     * Per side: [0..2] is the chosen sample point, [3] the step at which a car was found, [4] its
     * distance, and [5] is 1 when that side holds the flag.
     */
    public static int[][] cooldowns;
    public static Match[] carSprites;
    /**
     * effectFrames[side][rank] holds car indices ordered by tile height.
     */
    public static byte[][] effectFrames;
    public static short[] effectShorts;
    public static byte[] effectBytes;
    public static int focusX;
    public static int focusY;
    public static Match leftFocusCar;
    public static Match menuSelection;
    private static int menuIndex;
    public static Match[] candidates;
    public static Match menuFocus;
    /**
     * Tile index per candidate, -1 for none. It is kept between calls.
     */
    public static int[] cachedIndices;
    public static int[][] laneEdges;
    public static int difficulty3;
    public static int subMode;

    public static final void updateRace() {
        if (GameState.gameOver) {
            return;
        }
        if (GameState.paused) {
            return;
        }
        // After the finish, each tick still counts into elapsedTicks2 and into the player's side
        // slot (0 or 1) of cornerOffsets.
        if (GameState.finished) {
            ++GameState.elapsedTicks2;
            if (GameState.playerCar != null) {
                final int[] finishTimes = GameState.cornerOffsets;
                final int n = 0 + GameState.playerCar.side;
                ++finishTimes[n];
            }
        }
        TrackCamera.update();
        if (GameState.playerCar != null && GameState.difficulty3 != 0 && GameState.difficulty3 != 1 && GameState.difficulty3 != 10 && GameState.difficulty3 != 6 && GameState.difficulty3 != 9) {
            final int run = GameState.playerCar.side;
            final int n2 = 1 - run;
            final int[] runEdges = GameState.laneEdges[run];
            final int[] roadEdges = GameState.laneEdges[n2];
            // The edges start 6826 from camera X, in the positive direction for side 0 and the
            // negative direction for side 1.
            final int clampStart = ((run == 0) ? (TrackCamera.posX + 6826) : (TrackCamera.posX - 6826));
            final int clamp = clampLow(run, clampStart, 9344);
            final int clampedValue = clampHigh(run, clamp, 3520);
            runEdges[2] = clampedValue;
            // Edges are 5120 apart. For side 0 every edge array rises from [0] to [2], and for
            // side 1 it falls. Example: a clamped 4000 on side 0 gives 4000, -1120 and -6240.
            if (run == 0) {
                runEdges[1] = clampedValue - 5120;
                runEdges[0] = clampedValue - 10240;
            }
            else {
                runEdges[1] = clampedValue + 5120;
                runEdges[0] = clampedValue + 10240;
            }
            // The other side's edges start from the player's edge [2] and are 3840 apart.
            final int clamp2 = clampLow(n2, runEdges[2], GameState.carParams[n2][5]);
            final int clampedValue2 = clampHigh(n2, clamp2, -9344);
            roadEdges[0] = clampedValue2;
            if (n2 == 0) {
                roadEdges[1] = clampedValue2 + 3840;
                roadEdges[2] = clampedValue2 + 7680;
            }
            else {
                roadEdges[1] = clampedValue2 - 3840;
                roadEdges[2] = clampedValue2 - 7680;
            }
            // n3 is half the height of the vertical window. It shrinks as the camera moves off
            // centre but never drops below 5802.
            int n3 = 0 - (Match.quantTable[run][3] << 8) - FixedMath.abs(TrackCamera.posY >> 1) - FixedMath.abs(TrackCamera.posX >> 3);
            if (n3 < 5802) {
                n3 = 5802;
            }
            int n4;
            int n5;
            // The window is shifted, not cut, to stay within ±6656. Example: with posY 2000 and n3
            // 5802, 7802 passes 6656, so the window becomes -4948 to 6656.
            if (TrackCamera.posY + n3 >= 6656) {
                n4 = 6656;
                n5 = 6656 - (n3 << 1);
            }
            else if (TrackCamera.posY - n3 <= -6656) {
                n5 = -6656;
                n4 = -6656 + (n3 << 1);
            }
            else {
                n5 = TrackCamera.posY - n3;
                n4 = TrackCamera.posY + n3;
            }
            // The smaller coordinate is always passed first: edge [0] on side 0, edge [2] on side
            // 1.
            if (run == 0) {
                Match.layoutSide(run, runEdges[0], runEdges[2], n5, n4);
                Match.layoutSide(n2, roadEdges[2], roadEdges[0], n5, n4);
            }
            else {
                Match.layoutSide(run, runEdges[2], runEdges[0], n5, n4);
                Match.layoutSide(n2, roadEdges[0], roadEdges[2], n5, n4);
            }
        }
        if ((GameCanvas.flags & 0x3) == 0x0) {
            int i = GameState.cars2.length;
            while (--i >= 0) {
                int gridIndex;
                // Active cars are taken off the grid (index -1), so they add no weight or count to
                // any tile.
                if (GameState.cars2[i].active) {
                    gridIndex = -1;
                }
                else {
                    gridIndex = toTileIndex(GameState.cars2[i].posX, GameState.cars2[i].posY);
                }
                if (gridIndex != GameState.cars2[i].lastIndex) {
                    int a;
                    // The weight is 16 with flag bit 0, else 3. It is positive for side 0 and
                    // negative for side 1, taken off the old tile and put on the new one.
                    if ((GameState.cars2[i].flags & 0x1) != 0x0) {
                        a = 16;
                    }
                    else {
                        a = 3;
                    }
                    int n6;
                    if (GameState.cars2[i].side == 0) {
                        n6 = 1;
                    }
                    else {
                        n6 = -1;
                    }
                    addHeight(GameState.cars2[i].lastIndex, (short)(-a * n6));
                    addHeight(gridIndex, (short)(a * n6));
                    // effectBytes counts cars per tile. Index -1 means no tile and is skipped.
                    if (GameState.cars2[i].lastIndex != -1) {
                        --GameState.effectBytes[GameState.cars2[i].lastIndex];
                    }
                    if (gridIndex != -1) {
                        ++GameState.effectBytes[gridIndex];
                    }
                    GameState.cars2[i].lastIndex = gridIndex;
                }
            }
            final int toTileIndex = toTileIndex(TrackCamera.posX, TrackCamera.posY);
            if (toTileIndex != TrackCamera.tileIndex) {
                setHeight(TrackCamera.tileIndex, (short)(-32));
                setHeight(toTileIndex, (short)32);
                TrackCamera.tileIndex = toTileIndex;
            }
            // Orders the cars of each side by the height of their tile, one rank per pass
            int n7 = 0;
            final short[] array = new short[2];
            final int[] array2 = new int[2];
            // Eleven ranks are filled per side. If a side has fewer than eleven unpicked cars, its
            // slot stays -1 and -1 is written to effectFrames. The int mask n7 limits cars2 to 32
            // entries.
            for (int j = 0; j < 11; ++j) {
                array2[0] = -1;
                array2[1] = -1;
                int k = GameState.cars2.length;
                while (--k >= 0) {
                    if ((n7 & 1 << k) == 0x0) {
                        final int side = GameState.cars2[k].side;
                        short n8;
                        final int lastIndex = GameState.cars2[k].lastIndex;
                        if (lastIndex != -1) {
                            n8 = GameState.effectShorts[lastIndex];
                        }
                        else if (side == 0) {
                            n8 = -32767;
                        }
                        else {
                            n8 = 32767;
                        }
                        // Side 0 takes the highest height and side 1 the lowest. Because k runs
                        // downward, side 0 keeps the higher index on a tie and side 1 the lower.
                        if (array2[side] == -1 || (n8 > array[side] ^ side == 1)) {
                            array[side] = n8;
                            array2[side] = k;
                        }
                    }
                }
                GameState.effectFrames[0][j] = (byte)array2[0];
                GameState.effectFrames[1][j] = (byte)array2[1];
                n7 |= 1 << array2[0];
                n7 |= 1 << array2[1];
            }
        }
        if ((GameCanvas.flags & 0x1) == 0x1) {
            // Both picks are cleared each time this block runs, so a side with no car found stays
            // null.
            final Match[] carSprites = GameState.carSprites;
            final int n9 = 0;
            final Match[] carSprites2 = GameState.carSprites;
            final int n10 = 1;
            carSprites[n9] = (carSprites2[n10] = null);
            if (GameState.difficulty3 == 2 || GameState.difficulty3 == 6) {
                final int[] array3 = GameState.cooldowns[0];
                final int[] array4 = GameState.cooldowns[1];
                final int[] array5 = array3;
                final int n11 = 3;
                final int[] array6 = array4;
                final int n12 = 3;
                // 8388607 (2^23 - 1) marks "nothing found" in both the step [3] and the distance
                // [4].
                final int n13 = 8388607;
                array6[n12] = n13;
                array5[n11] = n13;
                final int[] array7 = array3;
                final int n14 = 4;
                final int[] array8 = array4;
                final int n15 = 4;
                final int n16 = 8388607;
                array8[n15] = n16;
                array7[n14] = n16;
                int n17 = 0;
                // Search radii start at 240 and grow each step. They grow by 250 for cars without
                // flag bit 0, and by twice carParams[0][13] for cars with it.
                int n22 = 240;
                int n23 = 240;
                final int n24 = GameState.carParams[0][13] << 1;
                int l = 0;
                for (int n25 = GameState.cars2.length; --n25 >= 0; ) {
                    if (GameState.cars2[n25].active) {
                        l |= 1 << n25;
                    }
                }
                // Steps along the camera path until the nearest car of each side is found
                while (GameState.carSprites[0] == null || GameState.carSprites[1] == null) {
                    // The path is sampled every 2 units for at most 10 steps. Sampling stops early
                    // when sampleAlongPath returns nonzero or both sides have a pick.
                    n17 += 2;
                    if (TrackCamera.sampleAlongPath(n17) != 0) {
                        break;
                    }
                    n22 += 250;
                    n23 += n24;
                    final int targetX = TrackCamera.targetX;
                    final int targetY = TrackCamera.targetY;
                    final int targetZ = TrackCamera.targetZ;
                    int n26 = GameState.cars2.length;
                    while (--n26 >= 0) {
                        if ((l & 1 << n26) == 0x0) {
                            final Match match = GameState.cars2[n26];
                            int n27;
                            // Above height 432 the radius shrinks: by 750 up to 640 for flag-bit-0
                            // cars, and by 375 up to 496 for others. Higher points skip the car.
                            if ((match.flags & 0x1) != 0x0) {
                                if (targetZ <= 432) {
                                    n27 = n23;
                                }
                                else {
                                    if (targetZ > 640) {
                                        continue;
                                    }
                                    n27 = n23 - 750;
                                }
                            }
                            else if (targetZ <= 432) {
                                n27 = n22;
                            }
                            else {
                                if (targetZ > 496) {
                                    continue;
                                }
                                n27 = n22 - 375;
                            }
                            final int side2 = match.side;
                            final int[] array13 = GameState.cooldowns[side2];
                            final int approxLength = FixedMath.approxLength(match.posX - targetX, match.posY - targetY);
                            // A car outside the radius is taken only on the last step, and only if
                            // it is closer than the side's best.
                            if (approxLength > n27) {
                                if (n17 >= 20 && approxLength < array13[4]) {
                                    GameState.carSprites[side2] = match;
                                    array13[3] = n17;
                                    array13[4] = approxLength;
                                    array13[0] = targetX;
                                    array13[1] = targetY;
                                    array13[2] = targetZ;
                                }
                            }
                            else if (approxLength >= array13[4]) {
                                if (GameState.carSprites[side2] == match) {
                                    l |= 1 << n26;
                                }
                            }
                            else {
                                GameState.carSprites[side2] = match;
                                array13[3] = n17;
                                array13[4] = approxLength;
                                array13[0] = targetX;
                                array13[1] = targetY;
                                array13[2] = targetZ;
                                // Once both sides have a pick the car loop ends, and the outer
                                // loop then ends on its condition.
                                if (GameState.carSprites[1 - side2] == null) {
                                    continue;
                                }
                                break;
                            }
                        }
                    }
                    if (n17 >= 20) {
                        break;
                    }
                }
                int n28;
                int[] array14;
                int[] array15;
                if (GameState.playerCar != null) {
                    n28 = GameState.playerCar.side;
                    array14 = GameState.cooldowns[n28];
                    array15 = GameState.cooldowns[1 - GameState.playerCar.side];
                }
                else {
                    n28 = GameState.playerSide;
                    array14 = GameState.cooldowns[n28];
                    array15 = GameState.cooldowns[GameState.leaderIndex];
                }
                // The side that reached a car at an earlier or equal step gets flag [5]. Ties,
                // including no pick on either side (both 8388607), go to the player's side.
                // Without playerCar, playerSide is compared with leaderIndex.
                if (array14[3] <= array15[3]) {
                    array14[5] = 1;
                    setSide(n28, false);
                }
                else {
                    array14[5] = 0;
                }
                array15[5] = 0;
            }
            else {
                // Outside difficulty3 2 and 6, playerSide gets the flag outright.
                GameState.cooldowns[GameState.playerSide][5] = 1;
                GameState.cooldowns[GameState.leaderIndex][5] = 0;
            }
        }
        // Targets are kept only while the player's side holds flag [5]. Otherwise both are
        // cleared.
        if (GameState.playerCar != null && GameState.cooldowns[GameState.playerCar.side][5] != 0) {
            if (GameState.focusCar != null && GameState.playerCar.side == 0) {
                // A side-0 target is kept for up to 12 updates while probeTarget returns 0 or 3.
                // Any other result, or the counter reaching 0, picks a new target and restarts the
                // count at 12.
                if (GameState.menuIndex != 0 && GameState.leftFocusCar != null && GameState.leftFocusCar != GameState.focusCar) {
                    final int a2 = GameState.focusCar.probeTarget(GameState.leftFocusCar.destX, GameState.leftFocusCar.destY, 0, 0, 533, true);
                    if (a2 == 0 || a2 == 3) {
                        --GameState.menuIndex;
                    }
                    else {
                        GameState.leftFocusCar = GameState.focusCar.findTarget(0, 533, false, true);
                        GameState.menuIndex = 12;
                    }
                }
                else {
                    GameState.leftFocusCar = GameState.focusCar.findTarget(0, 533, false, true);
                    GameState.menuIndex = 12;
                }
            }
            else if (GameState.menuIndex != 0 && GameState.menuSelection != null && GameState.menuSelection != GameState.playerCar) {
                --GameState.menuIndex;
            }
            else {
                GameState.menuSelection = GameState.playerCar.findTarget(1100, 533, true, false);
                GameState.menuIndex = 12;
            }
        }
        else {
            GameState.leftFocusCar = (GameState.menuSelection = null);
            GameState.menuIndex = 0;
        }
        chooseNearest(0);
        chooseNearest(1);
        if ((GameCanvas.flags & 0x3) == 0x0) {
            int n29;
            if (GameState.menuFocus != null) {
                n29 = GameState.menuFocus.side;
            }
            else {
                // -1 never equals a side, so the first focus always clears cachedIndices.
                n29 = -1;
            }
            // Side 0 is checked first. When neither side holds flag [5], the player's car becomes
            // the focus, and that may be null.
            if (GameState.cooldowns[0][5] == 1) {
                GameState.menuFocus = GameState.carSprites[0];
            }
            else if (GameState.cooldowns[1][5] == 1) {
                GameState.menuFocus = GameState.carSprites[1];
            }
            else {
                GameState.menuFocus = GameState.playerCar;
            }
            if (GameState.menuFocus != null && GameState.difficulty3 != 1 && (GameState.menuFocus.flags & 0x1) == 0x0) {
                // Cached tiles belong to one side, so they are cleared whenever the focus changes
                // side.
                if (GameState.menuFocus != null && n29 != GameState.menuFocus.side) {
                    final int[] cachedIndices = GameState.cachedIndices;
                    GameState.cachedIndices[1] = (cachedIndices[0] = -1);
                }
                if ((GameState.candidates = findNearestUnits(GameState.menuFocus.side, 2, 579, true, true))[1] != null && GameState.candidates[0] != null) {
                    // Slot 0 gets the candidate with the larger odd-slot dataBuffer value. Since +
                    // binds tighter than <<, the index is (baseY + altitude) * 2 + 1.
                    if (Match.dataBuffer[(GameState.menuFocus.baseY + GameState.candidates[0].altitude << 1) + 1] < Match.dataBuffer[(GameState.menuFocus.baseY + GameState.candidates[1].altitude << 1) + 1]) {
                        final Match[] candidates = GameState.candidates;
                        final int n30 = 0;
                        final Match[] candidates2 = GameState.candidates;
                        final int n31 = 1;
                        final Match match2 = GameState.candidates[n30];
                        candidates[n30] = candidates2[n31];
                        candidates2[n31] = match2;
                    }
                    int n32;
                    // Any value but -1 selects the fixed-block search instead of the offset
                    // search.
                    if (GameState.menuFocus.posY > 5161 && ((GameState.menuFocus.side == 0 && GameState.menuFocus.posX > 3072) || (GameState.menuFocus.side == 1 && GameState.menuFocus.posX < -3072))) {
                        n32 = 0;
                    }
                    else if (GameState.menuFocus.posY < -5161 && ((GameState.menuFocus.side == 0 && GameState.menuFocus.posX > 3072) || (GameState.menuFocus.side == 1 && GameState.menuFocus.posX < -3072))) {
                        n32 = 1;
                    }
                    else {
                        n32 = -1;
                    }
                    int i2 = 2;
                    while (--i2 >= 0) {
                        // The car already held as leftFocusCar (side 0) or menuSelection (side 1)
                        // gets no new tile search.
                        if ((GameState.menuFocus.side == 0 && GameState.candidates[i2] != GameState.leftFocusCar) || (GameState.menuFocus.side == 1 && GameState.candidates[i2] != GameState.menuSelection)) {
                            if (n32 == -1) {
                                final int n33 = i2;
                                int n34;
                                if (GameState.menuFocus.side == 0) {
                                    n34 = 1;
                                }
                                else {
                                    n34 = -1;
                                }
                                final int side3 = GameState.menuFocus.side;
                                final int lastIndex2 = GameState.menuFocus.lastIndex;
                                final int n35 = lastIndex2 & 0x1F;
                                final int n36 = lastIndex2 >> 5;
                                int n37;
                                if (n33 == 0) {
                                    n37 = 1;
                                }
                                else {
                                    n37 = -1;
                                }
                                final int n38 = GameState.bestLapTimes[side3];
                                // Offsets are read in pairs from the end of the table, row offset
                                // first and then column offset. So (3,-4) is tried first and
                                // (4,-2) last, and both tables must keep an even length.
                                for (int length = GameState.edgeOffsetsA.length; length >= 2; ) {
                                    int n39;
                                    int n40;
                                    int n41;
                                    // Near the side's boundary column bestLapTimes[side], or for a
                                    // candidate with flag 0x10, the search starts from the
                                    // boundary column in the car's own row. It then uses
                                    // edgeOffsetsB, whose column steps land one or two columns on
                                    // the accepted side.
                                    if ((side3 == 0 && n35 + 3 > n38) || (side3 == 1 && n35 - 3 < n38) || (GameState.candidates[n33].flags & 0x10) != 0x0) {
                                        n39 = n37 * GameState.edgeOffsetsB[--length];
                                        n40 = n34 * GameState.edgeOffsetsB[--length];
                                        n41 = (lastIndex2 & 0xFFFFFFE0) + n38;
                                    }
                                    else {
                                        n39 = n37 * GameState.edgeOffsetsA[--length];
                                        n40 = n34 * GameState.edgeOffsetsA[--length];
                                        n41 = lastIndex2;
                                    }
                                    // Tiles form a 32-column grid where index = row * 32 + column.
                                    // Example: lastIndex 200 is row 6, column 8. The offset (4,-2)
                                    // with n34 = 1 and n37 = 1 gives 200 + 4 - 64 = 140, which is
                                    // row 4, column 12.
                                    final int n42 = n41 + n40 + (n39 << 5);
                                    // Only rows 1 to 14 (indices 32 to 479) are allowed. The row
                                    // check rejects offsets that wrapped past column 0 or 31 into
                                    // another row.
                                    if (n42 < 32 || n42 > 479 || n42 >> 5 != n36 + n39) {
                                        continue;
                                    }
                                    // An empty tile passes unless it is the candidate's own tile.
                                    // An occupied tile passes only if it is the candidate's own.
                                    if (!(GameState.effectBytes[n42] == 0 ^ n42 == GameState.candidates[n33].lastIndex)) {
                                        continue;
                                    }
                                    final int n43 = n42 & 0x1F;
                                    setMapPosition(n42);
                                    // Side 0 accepts only columns below bestLapTimes[0], and side
                                    // 1 only columns above bestLapTimes[1]. The boundary column
                                    // itself is never taken.
                                    if (n43 == n38 || !(n43 < n38 ^ side3 != 0)) {
                                        continue;
                                    }
                                    // The first tile that also gets 0 from probeTarget and is
                                    // within range 1024 of the focus car is cached.
                                    if (GameState.menuFocus.probeTarget(GameState.focusX, GameState.focusY, 0, 0, 533, false) != 0) {
                                        continue;
                                    }
                                    if (!GameState.menuFocus.isInRange(1024)) {
                                        continue;
                                    }
                                    GameState.cachedIndices[n33] = n42;
                                    break;
                                }
                            }
                            else {
                                final int n44 = i2;
                                int n45;
                                if (GameState.menuFocus.side == 0) {
                                    n45 = 185;
                                }
                                else {
                                    n45 = 163;
                                }
                                // These are fixed blocks of 3 rows by 4 columns. Side 0 starts at
                                // 185 (row 5, column 25) and side 1 at 163 (row 5, column 3).
                                // Candidate 1 uses the block three rows lower (+96).
                                final int n46 = (n44 == 0) ? n45 : (n45 + 96);
                                for (int j2 = 0; 3 != j2; ++j2) {
                                    for (int k2 = 0; 4 != k2; ++k2) {
                                        final int n47 = n46 + k2 + (j2 << 5);
                                        final int n48 = GameState.cachedIndices[n44];
                                        if (GameState.effectBytes[n47] == 0) {
                                            // A tile cached on an earlier call stays unless an
                                            // empty tile strictly beats it: higher effectShorts
                                            // for side 0, lower for side 1.
                                            if (n48 == -1 || (GameState.effectShorts[n47] != GameState.effectShorts[n48] && (GameState.effectShorts[n47] > GameState.effectShorts[n48] ^ GameState.menuFocus.side != 0))) {
                                                GameState.cachedIndices[n44] = n47;
                                                // This leaves only the column loop, so a later row
                                                // of the block can still replace the pick.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A candidate with no tile is dropped, so candidates may hold null after
                        // this loop.
                        if (GameState.cachedIndices[i2] == -1) {
                            GameState.candidates[i2] = null;
                        }
                    }
                }
            }
            else {
                final Match[] candidates3 = GameState.candidates;
                GameState.candidates[1] = (candidates3[0] = null);
                GameState.cachedIndices[0] = -1;
                GameState.cachedIndices[1] = -1;
            }
        }
        rebuildGrid(false);
        updateState();
        Match.applySideForces(0);
        Match.applySideForces(1);
        Match.applyUnitSeparation();
        int n52 = GameState.cars2.length;
        while (--n52 >= 0) {
            // Cars update last, after forces and separation, in reverse index order.
            GameState.cars2[n52].update();
        }
    }

    public static final void resetRaceStats() {
        // A new 27 by 6 array, so all queued values start at zero.
        GameState.eventQueue = new int[27][6];
        GameState.skipFlag = false;
        GameState.fadeStep = 0;
    }

    public static final void loadHudImages() {
        GameState.arrowUpImage = GameCanvas.cropImage(GameCanvas.playerSprites, GameCanvas.entryPairs[0][1], 20, 13, 12);
        GameState.arrowDownImage = GameCanvas.cropImage(GameCanvas.playerSprites, GameCanvas.entryPairs[1][1], 20, 13, 12);
        // The sheet is released after cropping, so a second call would pass null to cropImage.
        GameCanvas.playerSprites = null;
    }

    public static final void loadGameImages(final boolean loadAllImages) {
        // Each read starts where the previous one ended (0+180=180, 180+113=293, and so on).
        // Changing one length shifts every later offset.
        GameCanvas.openResource("/t");
        GameState.imageSplash = GameCanvas.createDataImage(0, 180);
        GameState.chargeBarFrame = GameCanvas.createDataImage(180, 113);
        GameState.chargeBarFill = GameCanvas.createDataImage(293, 105);
        GameState.hudImage5 = GameCanvas.createDataImage(398, 156);
        GameCanvas.backdrop = GameCanvas.createDataImage(554, 104);
        GameState.backgroundImage = GameCanvas.createDataImage(658, 494);
        (GameState.backgroundImages = new Image[3])[0] = GameCanvas.createDataImage(1152, 104);
        GameState.backgroundImages[1] = GameCanvas.createDataImage(1256, 103);
        GameState.backgroundImages[2] = GameCanvas.createDataImage(1359, 101);
        if (!loadAllImages) {
            GameState.backdrop = GameCanvas.createDataImage(5031, 217);
            GameState.menuBytes = GameCanvas.readBytes(5248, 44);
            GameState.imageLogo = GameCanvas.createDataImage(5292, 937);
            GameState.frameData = GameCanvas.readBytes(6229, 800);
        }
        else if (GameCanvas.divisionNo == 268) {
            GameState.bonusImage1 = GameCanvas.createDataImage(7029, 142);
            GameState.bonusImage2 = GameCanvas.createDataImage(7171, 140);
            GameState.bonusImage3 = GameCanvas.createDataImage(7311, 128);
        }
        // All reads from /t happen before this call. Scene is built only afterwards.
        GameCanvas.closeAndClear();
        if (loadAllImages) {
            new Scene();
        }
    }
}
