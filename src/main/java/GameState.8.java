import javax.microedition.lcdui.Image;

public final class GameState
{
    /**
     * Declared final but changed in place at indices 12-13 and 15-16.
     */
    public static final int[] cornerOffsets = new int[] { 0x0, 0x0, 0x2, 0x0, 0x0, 0xfd, 0x0, 0x0, 0xfe, 0x0, 0x0, 0x59, 0x0, 0x0, 0x82, 0x0, 0x0, 0xd8 };
    /**
     * Indices 0-1 are per-side tallies, 2-3 hold a low-byte count plus packed 2-bit fields, and
     * 4-5 are per-side adjustments.
     */
    public static final int[] counters = new int[6];
    private static final int[][] gearRatios = { { 208 }, { 183 }, { 166 }, { 166 } };
    private static int[] offsetPair = new int[2];
    private static short[] shortBuffer;
    private static int baseSpeed = 10;
    private static int[] speedTable = { 10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900 };
    private static int[] farSpritePos = { 9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000, 11600, 14000, 11600, 15000, 11600, 16000, 11600, 17000, 10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000, 11300, 14000 };
    private static int[] curveTable = { -1500, 16000, -3000, 14000, 3000, 14000, 1500, 16000, 6000, 14000, 8000, 18000, 9000, 16000, 13000, 19000, 13200, 14000, 13500, 16000 };
    public static final int[] bonusValues = { 2374750, 21756, 0, 0 };
    private static final int[] neighborOffsets = { 0xffffffff, 0xffffffff, 0x0, 0xffffffff, 0x1, 0xffffffff, 0xffffffff, 0x0, 0x1, 0x0, 0xffffffff, 0x1, 0x0, 0x1, 0x1, 0x1 };
    private static final int[] edgeOffsetsA = { 0x4, 0xfffffffe, 0x4, 0xfffffffd, 0x4, 0xfffffffc, 0x4, 0xfffffffb, 0x3, 0xfffffffe, 0x3, 0xfffffffd, 0x3, 0xfffffffc };
    public static final int[] turnDeltas = { 2, 1, 0, 1, 0xfffffffe, 1 };
    private static final boolean[] enabledFlags;
    private static final int[] anchorPoints;
    public static boolean paused;
    private static boolean finished;
    private static int elapsedTicks2;
    private static int goal;
    private static int cursorIndex;
    public static int cameraAngle;
    public static int gameMode;
    public static boolean mirrored;
    public static Match[] cars;
    public static byte[] carSlots;
    private static String statusText;
    public static int difficulty;
    private static int frameTick;
    private static int laneSlot;
    private static int camX;
    private static int camY;
    private static int camX2;
    private static int camY2;
    private static int camVx;
    private static int camVy;
    private static Match pendingCar;
    private static int[] cameraPos;
    private static int menuOffset;
    private static int brakeH;
    private static int lastSide;
    private static int lapJ;
    public static int playerSide;
    public static int leaderIndex;
    public static Match[] cars2;
    public static String[] carNames;
    public static Match activeActor;
    public static Match playerCar;
    public static Match focusCar;
    public static int focusTimer;
    public static int[] gearTable;
    public static int[][] curveTables;
    public static boolean musicOn;
    private static int formation;
    private static int crossedCount;
    private static int[][] eventQueue;
    private static int actorCounter;
    public static boolean autoFocus;
    public static boolean actionPending;
    public static Image backgroundImage;
    private static Image imageDigit0;
    private static Image flashImage;
    private static Image carImage;
    private static Image backgroundImage2;
    private static Image imageWheel;
    private static Image imageNeedle;
    private static Image imageStar;
    private static int[] pickupTimers;
    private static int[] extraTable;
    private static int[] coinTimers;
    private static int fadeStep;
    private static int fadeTimer;
    private static int subStep;
    private static int introTimer;
    private static int introStep;
    private static boolean active;
    private static int delayTicks;
    public static int focusX;
    private static boolean cameraLocked;
    public static int[][] curvePoints;
    /**
     * The state just left, written at each transition.
     */
    public static int brightnessA;
    /**
     * The current state; per-tick work switches on this value.
     */
    public static int difficulty3;
    /**
     * The requested next state; a transition runs when it differs from difficulty3.
     */
    private static int lastScreenMode;
    private static int stageCounter;
    public static int frameCounter;
    private static int blinkTimer;
    private static int rankOffset;
    public static int flags;
    private static Match blockedCar;
    private static Match selectedCar;
    
    /**
     * Runs once per tick: on a state change it runs the exit code of the current state and then
     * the entry code of lastScreenMode, and always does the per-tick work of the current state
     * after that.
     */
    private static final void updateState() {
        if (lastScreenMode != difficulty3) {
            // leave the current state
            switch (difficulty3) {
                case 0: {
                    // Leaving state 0 picks mirrored at random; entering it sets mirrored from
                    // enabledFlags.
                    setMirrored(FixedMath.random(2) == 0);
                    difficulty |= 0x8;
                    pickupTimers = null;
                    backgroundImage2 = null;
                    coinTimers = null;
                    imageNeedle = null;
                    extraTable = null;
                    imageWheel = null;
                    carImage = null;
                    imageStar = null;
                    brakeH = 170;
                    saveLayout(false);
                    break;
                }
                case 1: {
                    focusTimer = 0;
                    break;
                }
                case 3: {
                    lastSide = playerSide;
                    Match.reset();
                    resetTrack();
                    // lastScreenMode here is the state being entered; cars keep their order when
                    // going to 13 or 4.
                    if (lastScreenMode != 13 && lastScreenMode != 4) {
                        reorderCars(0);
                    }
                    saveLayout(false);
                    difficulty |= 0x8;
                    break;
                }
                case 4: {
                    lastSide = playerSide;
                    // The first pass with only 0x800 takes the else branch and sets fireMode bit
                    // 0x8. A later pass with 0x800 then takes this branch.
                    if ((flags & 0x1000) != 0x0 || ((flags & 0x800) != 0x0 && (selectedCar.fireMode & 0x8) != 0x0)) {
                        selectedCar.fireMode |= 16;
                        selectedCar.active = true;
                        // The focus moves to another car so it never stays on selectedCar.
                        if (focusCar == selectedCar) {
                            focusCar = findNearestUnit(0, 0, true, false);
                        }
                        int n = 11;
                        // Walks the 11 entries from baseY + 10 down to baseY. n falls from 11 and
                        // passes below 7 at the fifth active entry, which ends the match in favour
                        // of the other side and forces state 13.
                        for (int i = selectedCar.baseY + 11; i-- > selectedCar.baseY;) {
                            if (cars2[i].active && --n < 7) {
                                counters[selectedCar.side] = 0;
                                counters[1 - selectedCar.side] = 3;
                                // Reads as (difficulty & 0xC) | (1 - side). Bits 0-1 hold the
                                // result side and bits 2-3 are kept, the same packing as the
                                // result writes in the state 3 and 5 code.
                                difficulty = (difficulty & 0xC) | 1 - selectedCar.side;
                                cars[0] = null;
                                // Written before the entry switch reads it, so this transition
                                // goes to state 13 in this same call.
                                GameState.lastScreenMode = 13;
                                break;
                            }
                        }
                        // Clears the pairing from both ends, so the target is never left pointing
                        // back at selectedCar.
                        if (selectedCar.inputSampleHigh == 2) {
                            selectedCar.target.target = null;
                            selectedCar.target.inputSampleHigh = 0;
                            selectedCar.target = null;
                            selectedCar.inputSampleHigh = 0;
                        }
                        if ((selectedCar.flags & 0x1) != 0x0) {
                            int n2;
                            if (selectedCar.side == 0) {
                                n2 = 0;
                            }
                            else {
                                n2 = 16;
                            }
                            for (int j = 0; j < 11; ++j) {
                                final Match match;
                                // Finds the first inactive slot among the 11 of this side (from 0
                                // or 16) and swaps selectedCar's frame into it.
                                if (!(match = GameCanvas.slots[j + n2]).active) {
                                    GameCanvas.swapSlots(selectedCar.frameIndex, match.frameIndex);
                                    break;
                                }
                            }
                            reorderCars(selectedCar.side);
                        }
                    }
                    else {
                        selectedCar.fireMode |= 8;
                        if ((selectedCar.flags & 0x1) != 0x0) {
                            selectedCar.setAction(32, true);
                        }
                        else {
                            selectedCar.setAction(17, true);
                        }
                    }
                    // Releases the images loaded when state 4 was entered.
                    imageDigit0 = null;
                    flashImage = null;
                    pendingCar = null;
                    reorderCars(0);
                    active = true;
                    break;
                }
                case 5: {
                    lastSide = playerSide;
                    break;
                }
                case 9: {
                    cameraLocked = false;
                    break;
                }
                case 10: {
                    cameraPos = null;
                    GameState.brakeH = 170;
                    break;
                }
                case 13: {
                    difficulty |= 0x8;
                    pickupTimers = null;
                    coinTimers = null;
                    extraTable = null;
                    backgroundImage2 = null;
                    imageWheel = null;
                    break;
                }
            }
            // Keeps the state just left, before difficulty3 is overwritten.
            brightnessA = difficulty3;
            // enter the new state
            switch (difficulty3 = GameState.lastScreenMode) {
                case 0: {
                    GameCanvas.setMessage(null, 3);
                    // itemTable[13][0] is 1-based; a value of 0 would index -1.
                    final int n3 = GameCanvas.itemTable[13][0] - 1;
                    setMirrored(GameState.enabledFlags[n3]);
                    GameState.pickupTimers = new int[150];
                    // One timer per coordinate pair: curveTable's 20 values give 10 timers.
                    GameState.coinTimers = new int[GameState.curveTable.length >> 1];
                    // extraTable is created only when FixedMath.random(baseSpeed) returns 0;
                    // otherwise it stays null.
                    if (FixedMath.random(GameState.baseSpeed) == 0) {
                        GameState.extraTable = new int[GameState.speedTable.length >> 1];
                    }
                    GameCanvas.openResource("/u");
                    // The arguments are offset and length within "/u", and the blocks are
                    // contiguous: 0 + 146 = 146, 146 + 403 = 549, 549 + 737 = 1286. The wheel
                    // block is skipped with absolute offsets, so later images still load from the
                    // right place.
                    GameState.backgroundImage2 = GameCanvas.createDataImage(0, 146);
                    if (GameState.extraTable != null) {
                        // imageWheel stays null unless extraTable was created, so any use of it
                        // must check extraTable first.
                        GameState.imageWheel = GameCanvas.createDataImage(146, 403);
                    }
                    GameState.carImage = GameCanvas.createDataImage(549, 737);
                    GameState.imageStar = GameCanvas.createDataImage(1286, 1535);
                    GameCanvas.closeAndClear();
                    GameState.imageNeedle = GameCanvas.loadBannerImage(1);
                    int n4 = GameState.coinTimers.length;
                    while (n4-- > 0) {
                        GameState.coinTimers[n4] = FixedMath.random(10);
                    }
                    GameState.camX = GameState.anchorPoints[0];
                    GameState.camY = GameState.anchorPoints[1];
                    GameState.pendingCar = null;
                    GameState.cameraPos = new int[2];
                    GameState.cameraPos[0] = GameState.anchorPoints[2];
                    GameState.cameraPos[1] = GameState.anchorPoints[3];
                    GameState.active = false;
                    GameState.introTimer = 0;
                    GameState.introStep = 0;
                    frameCounter = 0;
                    TrackCamera.setView(0, 0, 36, true);
                    Match.setSelectedMode(125);
                    int n5 = cars2.length;
                    while (n5-- > 0) {
                        cars2[n5].setAction(12, true);
                    }
                    // Clears bits 2-3, including the 0x8 set when states 0, 3 and 13 are left.
                    difficulty &= 0x3;
                    SoundMidlet.playTrack(11, 0);
                    autoFocus = false;
                    actionPending = false;
                    break;
                }
                case 1: {
                    TrackCamera.setView(0, 0, 36, true);
                    pendingCar = null;
                    cameraPos = null;
                    camX = 0;
                    camY = 0;
                    if ((lapJ & 0x2) != 0x0) {
                        // lapJ bit 1 is set just before state 1 is requested at the end of a
                        // period. XOR 3 clears it and flips bit 0, so lapJ goes 2 -> 1 and 3 -> 0,
                        // and the side alternates every period.
                        setSide(lapJ ^= 3, false);
                        setMirrored(!mirrored);
                    }
                    Match.setSideLine(0, -8704, 0, 8704, 0);
                    Match.setSideLine(0, 8704, 0, -8704, 1);
                    Match.setSideLimit(2342, 0);
                    Match.setSideLimit(2342, 1);
                    Match.setSideFlag(80, 0);
                    Match.setSideFlag(80, 1);
                    Match.setSelectedMode(125);
                    Match.layoutSide(0, -6720, 0, Match.quantTable[0][3] << 8, -Match.quantTable[0][3] << 8);
                    Match.layoutSide(1, 0, 6720, Match.quantTable[1][3] << 8, -Match.quantTable[1][3] << 8);
                    int n6 = cars2.length;
                    while (n6-- > 0) {
                        cars2[n6].setAction(24, true);
                        cars2[n6].phaseCode = 2;
                    }
                    Match[] array;
                    // Orders the pair so array[0] has the smaller energyOffset.
                    if ((array = findNearestUnits(playerSide, 2, 63, false, true))[0].energyOffset > array[1].energyOffset) {
                        final Match match2 = array[0];
                        array[0] = array[1];
                        array[1] = match2;
                    }
                    if (0 == playerSide) {
                        setFocus(array[0]);
                        GameState.focusCar.setAction(4, true);
                    }
                    else {
                        setFocus(findNearestUnit(leaderIndex, 1, false, true));
                        array[0].setAction(22, true);
                    }
                    array[1].setAction(23, true);
                    // Only the first lookup on the leader side checks for null entries; both must
                    // be found and neither may have flag 0x1.
                    if ((array = findNearestUnits(leaderIndex, 2, 63, false, true))[0] != null && array[1] != null && ((array[0].flags | array[1].flags) & 0x1) == 0x0) {
                        if (array[0].energyOffset > array[1].energyOffset) {
                            final Match match3 = array[0];
                            array[0] = array[1];
                            array[1] = match3;
                        }
                        if (leaderIndex == 0) {
                            // The sign of energyLevel follows leaderIndex, and the two offsets are
                            // symmetric about 0.
                            array[0].energyLevel = -768;
                            array[1].energyLevel = -512;
                        }
                        else {
                            array[0].energyLevel = 768;
                            array[1].energyLevel = 512;
                        }
                        array[0].energyOffset = -2854;
                        array[1].energyOffset = 2854;
                    }
                    Match match4;
                    if (0 == playerSide && (match4 = findNearestUnit(leaderIndex, 193, false, false)) != null) {
                        match4.energyOffset = 0;
                    }
                    if (gameMode == 2 && elapsedTicks2 == 0) {
                        GameCanvas.setMessage(GameCanvas.labels[117], 0);
                    }
                    else {
                        GameCanvas.setMessage(GameCanvas.labels[166], 0);
                    }
                    SoundMidlet.playTrack(5, 1);
                    active = true;
                    autoFocus = true;
                    actionPending = true;
                    break;
                }
                case 2: {
                    flags = 0;
                    selectedCar = null;
                    Match.setSideFlag(66, 0);
                    Match.setSideFlag(66, 1);
                    Match.setSelectedMode(GameState.gearTable[0]);
                    if (GameCanvas.gameMode == 34) {
                        resetTrack();
                    }
                    else {
                        finished = true;
                    }
                    autoFocus = true;
                    actionPending = true;
                    break;
                }
                case 3: {
                    finished = false;
                    // Flags 0xC take priority over 0x600, reaching goal, 0x100, 0x3 and 0x30, in
                    // that order.
                    if (0 != (flags & 0xC)) {
                        if (GameCanvas.gameMode == 34) {
                            stageCounter = 48;
                            setSide(0, false);
                            break;
                        }
                        delayTicks = 12;
                        int n7 = -1;
                        if ((flags & 0x4) != 0x0) {
                            n7 = 1;
                        }
                        else if ((flags & 0x8) != 0x0) {
                            n7 = 0;
                        }
                        if (n7 >= 0) {
                            // n8 is the next free index, one past the total recorded for both
                            // sides.
                            final int n8 = counters[0] + counters[1];
                            final int length = GameState.cars.length;
                            if (n8 >= length) {
                                final Match[] cars = GameState.cars;
                                final byte[] carSlots = GameState.carSlots;
                                GameState.cars = new Match[length + 5];
                                // The + binds tighter than <<, so this is (length + 5) * 2: two
                                // bytes per car, the value byte and then the side. For example, 10
                                // cars grow to 15 cars and 30 bytes.
                                GameState.carSlots = new byte[length + 5 << 1];
                                System.arraycopy(cars, 0, GameState.cars, 0, length);
                                System.arraycopy(carSlots, 0, GameState.carSlots, 0, length << 1);
                            }
                            if (GameState.activeActor != null) {
                                GameState.cars[n8] = GameState.activeActor;
                            }
                            else {
                                GameState.cars[n8] = GameState.playerCar;
                            }
                            int n9;
                            // n9 = min(elapsedTicks2, goal).
                            if (elapsedTicks2 < goal) {
                                n9 = elapsedTicks2;
                            }
                            else {
                                n9 = goal;
                            }
                            // Scales min(elapsedTicks2, goal) by cursorIndex / 720. When goal is
                            // 64800 / cursorIndex this tops out near 90, with 10800 near 15 and
                            // 21600 near 30. For example, cursorIndex 60 and elapsedTicks2 540
                            // give 540 * 60 / 720 = 45.
                            int n10 = n9 * GameState.cursorIndex / 720;
                            if (GameState.gameMode > 1) {
                                n10 += 90;
                            }
                            if (elapsedTicks2 < goal) {
                                ++n10;
                            }
                            else {
                                // Bit 0x80 marks a value recorded at or past goal; otherwise the
                                // value is shifted up by one. The value must stay within 7 bits,
                                // because the byte cast and the & 0x7F when it is shown would
                                // otherwise lose or merge bits.
                                n10 |= 0x80;
                            }
                            GameState.carSlots[n8 << 1] = (byte)n10;
                            GameState.carSlots[(n8 << 1) + 1] = (byte)n7;
                            GameState.statusText = new StringBuffer().append(GameState.cars[n8].label).append(' ').append(String.valueOf(n10 & 0x7F)).append(" '").toString();
                            if ((n10 & 0x80) != 0x0) {
                                GameState.statusText = new StringBuffer().append(GameState.statusText).append(" +").toString();
                            }
                            // Notes a value credited to the side other than the car's own.
                            if (n7 != GameState.cars[n8].side) {
                                GameState.statusText = new StringBuffer().append(GameState.statusText).append(" (").append(GameCanvas.labels[144]).append(')').toString();
                            }
                            final int[] counters = GameState.counters;
                            final int n11 = n7;
                            ++counters[n11];
                            setSide(n7, true);
                            // Only side-0 cars take the focus.
                            if (GameState.cars[n8].side == 0) {
                                GameState.focusCar = GameState.cars[n8];
                            }
                            GameCanvas.dirtyFlags |= 0x40;
                        }
                        GameState.stageCounter = 108;
                        SoundMidlet.stopPlayer();
                        SoundMidlet.playTrack(11, 1);
                        setupCameraFocus();
                        break;
                    }
                    if (0 != (flags & 0x600)) {
                        SoundMidlet.playTrack(6, 1);
                        GameCanvas.setMessage(GameCanvas.labels[129], 0);
                        GameState.stageCounter = 48;
                        final int[] cornerOffsets = GameState.cornerOffsets;
                        // cornerOffsets is used as mutable tallies: indices 12-13 count by
                        // selectedCar side, and 15-16 (below) by blockedCar side.
                        final int n12 = 12 + GameState.selectedCar.side;
                        ++cornerOffsets[n12];
                    }
                    else {
                        if (elapsedTicks2 >= goal) {
                            if (GameState.gameMode == 3 || GameState.gameMode == 1) {
                                SoundMidlet.playTrack(8, 1);
                                GameCanvas.setMessage(GameCanvas.labels[111], 0);
                            }
                            else {
                                SoundMidlet.playTrack(7, 1);
                                GameCanvas.setMessage(GameCanvas.labels[149], 0);
                            }
                            GameState.stageCounter = 54;
                        }
                        else if (0 != (flags & 0x100)) {
                            SoundMidlet.playTrack(6, 1);
                            GameCanvas.setMessage(GameCanvas.labels[215], 0);
                            GameState.stageCounter = 48;
                            final int[] cornerOffsets2 = GameState.cornerOffsets;
                            final int n13 = 15 + GameState.blockedCar.side;
                            ++cornerOffsets2[n13];
                        }
                        else if (0 != (flags & 0x3)) {
                            if (GameCanvas.gameMode == 34) {
                                GameState.selectedCar = cars2[11];
                                GameState.stageCounter = 48;
                            }
                            else {
                                GameState.selectedCar = playerCar;
                                GameState.stageCounter = 48;
                            }
                            SoundMidlet.playTrack(6, 1);
                            GameCanvas.setMessage(GameCanvas.labels[281], 0);
                        }
                        else if (0 != (flags & 0x30)) {
                            if (GameCanvas.gameMode == 34) {
                                GameState.selectedCar = cars2[11];
                                GameState.stageCounter = 48;
                            }
                            else {
                                GameState.selectedCar = playerCar;
                                GameState.stageCounter = 48;
                            }
                            SoundMidlet.playTrack(6, 1);
                            // labels[88] is shown when exactly one of flag 0x10 and a non-zero
                            // side holds.
                            if ((0 != (flags & 0x10)) ^ (0 != GameState.selectedCar.side)) {
                                GameCanvas.setMessage(GameCanvas.labels[88], 0);
                            }
                            else {
                                GameCanvas.setMessage(GameCanvas.labels[142], 0);
                            }
                        }
                    }
                    Match.setSelectedMode(50);
                    break;
                }
                case 4: {
                    active = false;
                    GameState.pendingCar = GameState.selectedCar;
                    GameState.selectedCar.setGroup(-1);
                    GameState.selectedCar.velX = 0;
                    GameState.selectedCar.velY = 0;
                    // Places the car 768 further out on the side of blinkTimer's sign; 0 counts as
                    // negative.
                    if (GameState.blinkTimer > 0) {
                        GameState.selectedCar.posX = GameState.blinkTimer + 768;
                    }
                    else {
                        GameState.selectedCar.posX = GameState.blinkTimer - 768;
                    }
                    GameState.selectedCar.posY = GameState.rankOffset;
                    GameState.selectedCar.setAction(29, true);
                    Match.setSideLimit(1280, 0);
                    Match.setSideLimit(1280, 1);
                    Match.setSideFlag(98, 0);
                    Match.setSideFlag(98, 1);
                    Match.setSelectedMode(50);
                    if (GameState.selectedCar.side == 0) {
                        GameState.focusCar = GameState.selectedCar;
                    }
                    GameCanvas.openResource("/u");
                    // Same offset and length layout: 3181 + 389 = 3570, where the 6-byte second
                    // block starts.
                    GameCanvas.loadBuffer(3181, 389);
                    if ((GameState.flags & 0x1000) != 0x0) {
                        GameCanvas.loadSecondBuffer(3570, 6);
                        // Patches 6 bytes at offset 77 of packedData before the image is built
                        // from the first 83 bytes.
                        System.arraycopy(GameCanvas.backupData, 0, GameCanvas.packedData, 77, 6);
                        GameState.imageDigit0 = GameCanvas.createCrcImage(83);
                    }
                    else if ((GameState.selectedCar.fireMode & 0x8) != 0x0) {
                        // imageDigit0 is built before the patch and flashImage after it, so this
                        // branch yields both variants from one buffer.
                        GameState.imageDigit0 = GameCanvas.createCrcImage(83);
                        GameCanvas.loadSecondBuffer(3570, 6);
                        System.arraycopy(GameCanvas.backupData, 0, GameCanvas.packedData, 77, 6);
                        GameState.flashImage = GameCanvas.createCrcImage(83);
                    }
                    else {
                        GameState.imageDigit0 = GameCanvas.createCrcImage(83);
                    }
                    GameCanvas.closeAndClear();
                    GameState.subStep = 0;
                    GameState.stageCounter = 48;
                    break;
                }
                case 5: {
                    GameState.stageCounter = 36;
                    if (gameMode == 4) {
                        // In gameMode 4 each turn decrements counters[4 + side].
                        counters[4 + GameState.playerSide]--;
                        if ((GameState.flags & 0xC) != 0x0) {
                            final int[] counters2 = counters;
                            final int n14 = 2 + GameState.playerSide;
                            ++counters2[n14];
                            final int[] counters3 = counters;
                            final int n15 = 2 + GameState.playerSide;
                            // The shift binds looser than the addition, so this adds 1 << (8 + 2 *
                            // crossedCount). Each crossedCount value owns its own 2-bit field: 0
                            // uses bits 8-9, 1 uses bits 10-11, and 5 uses bits 18-19.
                            counters3[n15] += 1 << 8 + (GameState.crossedCount << 1);
                        }
                        else {
                            counters[2 + GameState.playerSide] += 2 << 8 + (GameState.crossedCount << 1);
                        }
                        int lastScreenMode;
                        // Only the low byte of counters[2] and counters[3] is a count; the bits
                        // above 8 hold 2-bit fields. So the count must stay below 256. The match
                        // is decided once one side's count is beyond the other side's count plus
                        // that side's counters[4]/counters[5] value.
                        if ((counters[2] & 0xFF) > (counters[3] & 0xFF) + counters[5]) {
                            lastScreenMode = 1;
                            GameState.difficulty &= 0xC;
                        }
                        else if ((counters[2] & 0xFF) + counters[4] < (counters[3] & 0xFF)) {
                            lastScreenMode = 1;
                            GameState.difficulty = (GameState.difficulty & 0xC) | 0x1;
                        }
                        else {
                            lastScreenMode = 0;
                        }
                        if (lastScreenMode != 0) {
                            GameState.lastScreenMode = 13;
                            break;
                        }
                    }
                    else {
                        if ((GameState.flags & 0xC) != 0x0) {
                            final int[] counters4 = counters;
                            final int n16 = 4 + GameState.playerSide;
                            ++counters4[n16];
                            final int[] counters5 = counters;
                            final int n17 = 2 + GameState.playerSide;
                            // 262144 is 1 << 18 and 524288 (below) is 1 << 19. These are the two
                            // bits of the field for crossedCount 5, and the mask 0xFFF3FFFF in the
                            // tick of state 5 clears them again.
                            counters5[n17] |= 262144;
                        }
                        else {
                            final int[] counters6 = counters;
                            final int n18 = 2 + GameState.playerSide;
                            counters6[n18] |= 524288;
                        }
                        // Outside gameMode 4 the result is checked only after side 1's turn, and
                        // only when counters[4] and counters[5] differ.
                        if (GameState.playerSide == 1 && counters[4] != counters[5]) {
                            if (counters[4] > counters[5]) {
                                GameState.difficulty &= 0xC;
                            }
                            else {
                                GameState.difficulty = (GameState.difficulty & 0xC) | 0x1;
                            }
                            GameState.lastScreenMode = 13;
                            break;
                        }
                    }
                    // findIdleCar() must return a car here; the result is not checked.
                    findIdleCar().setAction(37, true);
                    GameState.autoFocus = true;
                    GameState.actionPending = false;
                    break;
                }
                case 7: {
                    setupSideRestart();
                    break;
                }
                case 6: {
                    runPhase();
                    break;
                }
                case 8: {
                    GameState.lastSide = GameState.playerSide;
                    // Both side lines are vertical at curvePoints[side][0], and their direction
                    // depends on the side.
                    final int n19 = GameState.curvePoints[GameState.playerSide][0];
                    if (GameState.playerSide == 0) {
                        Match.setSideLine(n19, 8704, n19, -8704, 0);
                        Match.setSideLine(n19, 8704, n19, -8704, 1);
                    }
                    else {
                        Match.setSideLine(n19, -8704, n19, 8704, 0);
                        Match.setSideLine(n19, -8704, n19, 8704, 1);
                    }
                    Match.setSideFlag(82, 0);
                    Match.setSideFlag(82, 1);
                    GameState.autoFocus = true;
                    GameState.actionPending = true;
                    break;
                }
                case 10: {
                    updateFocus();
                    break;
                }
                case 11: {
                    updateChase();
                    break;
                }
                case 9: {
                    if ((GameState.flags & 0x1) != 0x0) {
                        TrackCamera.setView(GameState.blinkTimer, -8864, 512, true);
                        Match.setSideLine(-13440, -8448, 13440, -8448, GameState.playerSide);
                        // The area is 6720 wide and centred on blinkTimer: from blinkTimer - 3360
                        // to blinkTimer + 3360.
                        setActiveArea(GameState.blinkTimer - 3360, -4352, 6720, 4352, true);
                    }
                    else {
                        TrackCamera.setView(GameState.blinkTimer, 9120, 512, true);
                        Match.setSideLine(13440, 8192, -13440, 8192, GameState.playerSide);
                        setActiveArea(GameState.blinkTimer - 3360, 8704, 6720, 4352, true);
                    }
                    Match.setSideLimit(2048, GameState.leaderIndex);
                    Match.setSideFlag(98, GameState.leaderIndex);
                    Match.setSideLimit(1792, GameState.playerSide);
                    Match.setSideFlag(114, GameState.playerSide);
                    Match.setSelectedMode(87);
                    if (GameState.playerSide == 0) {
                        final Match[] nearestUnits3;
                        (nearestUnits3 = findNearestUnits(GameState.playerSide, 3, 193, false, true))[0].setAction(5, true);
                        setFocus(nearestUnits3[1]);
                        GameState.focusCar.moveWithOffset(768, 1280);
                        GameState.focusCar.setAction(6, true);
                        nearestUnits3[2].moveWithOffset(-768, 3840);
                        nearestUnits3[2].setAction(26, true);
                        final Match[] nearestUnits4;
                        if ((nearestUnits4 = findNearestUnits(GameState.leaderIndex, 2, 193, false, false))[0] != null) {
                            nearestUnits4[0].moveWithOffset(768, 1281);
                        }
                        if (nearestUnits4[1] != null) {
                            nearestUnits4[1].moveWithOffset(-768, 3841);
                        }
                    }
                    else {
                        final Match[] nearestUnits5;
                        (nearestUnits5 = findNearestUnits(GameState.playerSide, 3, 193, false, true))[0].setAction(25, true);
                        nearestUnits5[1].moveWithOffset(768, 1280);
                        nearestUnits5[1].setAction(27, true);
                        nearestUnits5[2].moveWithOffset(-768, 3840);
                        nearestUnits5[2].setAction(26, true);
                        setFocus(findNearestUnit(GameState.leaderIndex, 193, false, true));
                        GameState.focusCar.moveWithOffset(0, 2048);
                        GameState.focusCar.setAction(6, true);
                    }
                    SoundMidlet.playTrack(6, 1);
                    GameState.autoFocus = true;
                    GameState.actionPending = false;
                    break;
                }
                case 12: {
                    setupReplay();
                    break;
                }
                case 13: {
                    setupMenu();
                    break;
                }
            }
        }
        // per-tick work of the current state
        switch (GameState.difficulty3) {
            case 0: {
                updateIntro();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                pickFocus();
                return;
            }
            case 3: {
                if (GameState.stageCounter != 0) {
                    --GameState.stageCounter;
                    if ((flags & 0xC) != 0x0 && GameCanvas.gameMode != 34) {
                        // State 3 is entered with stageCounter 108 when flags 0xC are set, so
                        // these steps fire 18, 36 and 48 ticks after entry.
                        if (GameState.stageCounter == 90) {
                            GameState.pendingCar = Match.focusUnit;
                        }
                        else if (GameState.stageCounter == 72) {
                            GameCanvas.setMessage(null, 1);
                            difficulty = (difficulty & 0x3) | 0x4;
                            GameState.autoFocus = false;
                            GameState.actionPending = false;
                        }
                        else if (stageCounter == 60) {
                            fadeTimer = 48;
                        }
                        // Input state 2 jumps to stageCounter 2, so the fade below still starts.
                        if (GameCanvas.inputState == 2) {
                            GameState.stageCounter = 2;
                            fadeTimer = 0;
                        }
                    }
                    else if ((flags & 0x600) == 0x0 && GameState.elapsedTicks2 >= GameState.goal && ((GameState.gameMode == 3 && counters[0] != counters[1]) || (GameState.gameMode == 1 && (counters[0] != counters[1] || GameCanvas.itemTable[12][0] == 2))) && GameState.stageCounter == 30) {
                        if (counters[0] > counters[1]) {
                            GameState.difficulty &= 0xC;
                        }
                        else if (counters[0] < counters[1]) {
                            GameState.difficulty = (GameState.difficulty & 0xC) | 0x1;
                        }
                        else {
                            // Bit 0x2 is set when counters[0] and counters[1] are equal.
                            GameState.difficulty |= 0x2;
                        }
                        GameState.lastScreenMode = 13;
                        return;
                    }
                    // The fade starts 2 ticks before the countdown ends; states 4 and 5 do the
                    // same.
                    if (GameState.stageCounter == 2) {
                        GameState.fadeStep = 8;
                    }
                    return;
                }
                // After the countdown the flags are tested in a fixed priority. Reordering these
                // checks changes which state follows when several flags are set.
                if ((flags & 0xC) != 0x0) {
                    if (GameCanvas.gameMode != 34) {
                        SoundMidlet.requestStop();
                        startPlayback(true);
                    }
                    lastScreenMode = 1;
                    return;
                }
                if ((flags & 0x1800) != 0x0) {
                    lastScreenMode = 4;
                    return;
                }
                if ((flags & 0x200) != 0x0) {
                    setSide(selectedCar.side, true);
                    lastScreenMode = 11;
                    return;
                }
                if ((flags & 0x400) != 0x0) {
                    setSide(selectedCar.side, true);
                    lastScreenMode = 10;
                    return;
                }
                if (GameState.elapsedTicks2 >= GameState.goal) {
                    GameState.active = false;
                    GameState.introTimer = 0;
                    GameState.introStep = 0;
                    // cursorIndex must be non-zero for the new goal. Cases 0, 1 and 2 (and any
                    // higher mode) fall through to ++gameMode below, while case 3 returns on its
                    // own path.
                    switch (gameMode) {
                        case 0: {
                            // elapsedTicks2 is kept at the old goal rather than reset.
                            GameState.elapsedTicks2 = GameState.goal;
                            GameState.goal = 64800 / GameState.cursorIndex;
                            Match.decayAllMorale(15);
                            GameCanvas.rankNo = 149;
                            GameCanvas.divisionNo = 269;
                            break;
                        }
                        case 1: {
                            GameState.elapsedTicks2 = 0;
                            GameState.goal = 10800 / GameState.cursorIndex;
                            Match.decayAllMorale(1);
                            GameCanvas.rankNo = 200;
                            GameCanvas.divisionNo = 267;
                            break;
                        }
                        case 2: {
                            GameState.elapsedTicks2 = GameState.goal;
                            GameState.goal = 21600 / GameState.cursorIndex;
                            GameCanvas.rankNo = 149;
                            GameCanvas.divisionNo = 269;
                            break;
                        }
                        case 3: {
                            ++gameMode;
                            setSide(0, false);
                            GameState.lastScreenMode = 12;
                            GameCanvas.rankNo = 200;
                            GameCanvas.divisionNo = 268;
                            GameCanvas.setNextScreen(44);
                            return;
                        }
                    }
                    ++gameMode;
                    lapJ |= 2;
                    GameState.lastScreenMode = 1;
                    GameCanvas.setNextScreen(44);
                    return;
                }
                if ((flags & 0x100) != 0x0) {
                    setSide(blockedCar.side, true);
                    lastScreenMode = 10;
                    blockedCar.animFrame = 0;
                    blockedCar = null;
                    return;
                }
                if ((flags & 0x3) != 0x0) {
                    setSide(selectedCar.side, true);
                    lastScreenMode = 9;
                    return;
                }
                if ((flags & 0x10) != 0x0) {
                    if (selectedCar.side != 0) {
                        setSide(0, false);
                        lastScreenMode = 7;
                        return;
                    }
                    setSide(1, false);
                    lastScreenMode = 6;
                    return;
                }
                else {
                    if ((flags & 0x20) != 0x0) {
                        if (selectedCar.side == 0) {
                            setSide(1, false);
                            lastScreenMode = 7;
                            return;
                        }
                        setSide(0, false);
                        lastScreenMode = 6;
                        return;
                    }
                    else {
                        lastScreenMode = 2;
                        return;
                    }
                }
            }
            case 4: {
                TrackCamera.setView(GameState.blinkTimer, GameState.rankOffset, 0, true);
                if (GameState.stageCounter == 0) {
                    setSide(selectedCar.side, true);
                    if ((flags & 0x200) != 0x0) {
                        lastScreenMode = 11;
                        return;
                    }
                    if ((flags & 0x400) != 0x0) {
                        lastScreenMode = 10;
                        return;
                    }
                    lastScreenMode = 2;
                    return;
                }
                else {
                    --GameState.stageCounter;
                    if (GameState.stageCounter == 2) {
                        GameState.fadeStep = 8;
                        return;
                    }
                    return;
                }
            }
            case 5: {
                if (GameState.stageCounter != 0) {
                    --GameState.stageCounter;
                    if (GameState.stageCounter == 2) {
                        GameState.fadeStep = 8;
                    }
                    return;
                }
                setSide(playerSide, true);
                if (playerSide == 0) {
                    ++GameState.crossedCount;
                    if (gameMode == 5) {
                        // Clears the bits 18-19 field set on turns where crossedCount was 5.
                        counters[2] &= 0xFFF3FFFF;
                        counters[3] &= 0xFFF3FFFF;
                    }
                    else if (GameState.crossedCount == 5) {
                        ++gameMode;
                    }
                }
                lastScreenMode = 12;
                return;
            }
            case 6: {
                // States 6 and 10 share this sequence. Step 0 counts down, then side 0 swaps
                // targets and side 1 skips to step 3. Step 1 needs 30 ticks with the camera within
                // 170 of its target on both axes, or a non-zero labelFlag. Step 2 waits for the
                // camera to reach the restored target.
                switch (GameState.frameCounter) {
                    case 0: {
                        if (GameState.stageCounter != 0) {
                            --GameState.stageCounter;
                            if (GameCanvas.gameMode != 34 && GameState.stageCounter == 6) {
                                SoundMidlet.playTrack(11, 1);
                            }
                        }
                        else if (GameState.playerSide == 0) {
                            // swap the stored point with the camera target
                            final int left = GameState.offsetPair[0];
                            // After the swap, offsetPair holds the previous target, which step 1
                            // restores.
                            GameState.offsetPair[0] = GameState.cameraPos[0];
                            GameState.cameraPos[0] = left;
                            final int top = GameState.offsetPair[1];
                            GameState.offsetPair[1] = GameState.cameraPos[1];
                            GameState.cameraPos[1] = top;
                            // brakeH goes to 320 for the swap and back to 170 when the sequence
                            // ends or state 10 is left.
                            GameState.brakeH = 320;
                            GameState.stageCounter = 30;
                            ++GameState.frameCounter;
                        }
                        else {
                            GameState.frameCounter = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.stageCounter == 0 || GameCanvas.labelFlag != 0) {
                            GameState.cameraPos[0] = GameState.offsetPair[0];
                            GameState.cameraPos[1] = GameState.offsetPair[1];
                            ++GameState.frameCounter;
                        }
                        else if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            // Counts down only while the camera is close, so time spent travelling
                            // does not count.
                            --GameState.stageCounter;
                        }
                        return;
                    }
                    case 2: {
                        if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            ++GameState.frameCounter;
                        }
                        return;
                    }
                    case 3: {
                        if (GameState.activeActor != null) {
                            GameState.cameraPos = null;
                            GameState.brakeH = 170;
                            Match.setSideFlag(66, 0);
                            Match.setSideFlag(66, 1);
                            flags = 0;
                            GameState.selectedCar = null;
                            if (GameCanvas.gameMode != 34) {
                                GameState.finished = true;
                            }
                            ++GameState.frameCounter;
                        }
                        return;
                    }
                    default: {
                        pickFocus();
                        // Leaves once the camera is within 10624 of centre, or on the player's own
                        // half.
                        if ((TrackCamera.camX < 10624 && TrackCamera.camX > -10624) || (TrackCamera.camX > 0 && playerSide == 1) || (TrackCamera.camX < 0 && playerSide == 0)) {
                            lastScreenMode = 2;
                            return;
                        }
                        return;
                    }
                }
            }
            case 7: {
                // The camera must come within 9216 of centre on x.
                if (TrackCamera.camX < 9216 && TrackCamera.camX > -9216) {
                    lastScreenMode = 2;
                    return;
                }
                return;
            }
            case 8: {
                updateRestart();
                return;
            }
            case 9: {
                // Either y within 8704 of centre or camZ at most 36 ends the state.
                if ((TrackCamera.camY < 8704 && TrackCamera.camY > -8704) || TrackCamera.camZ <= 36) {
                    lastScreenMode = 2;
                    return;
                }
                return;
            }
            case 10: {
                switch (GameState.frameCounter) {
                    case 0: {
                        if (GameState.stageCounter != 0) {
                            --GameState.stageCounter;
                            if (GameCanvas.gameMode != 34 && GameState.stageCounter == 6) {
                                SoundMidlet.playTrack(11, 1);
                            }
                        }
                        else if (GameState.playerSide == 0) {
                            // swap the stored point with the camera target
                            final int left = GameState.offsetPair[0];
                            GameState.offsetPair[0] = GameState.cameraPos[0];
                            GameState.cameraPos[0] = left;
                            final int top = GameState.offsetPair[1];
                            GameState.offsetPair[1] = GameState.cameraPos[1];
                            GameState.cameraPos[1] = top;
                            GameState.brakeH = 320;
                            GameState.stageCounter = 30;
                            ++GameState.frameCounter;
                        }
                        else {
                            GameState.frameCounter = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.stageCounter == 0 || GameCanvas.labelFlag != 0) {
                            GameState.cameraPos[0] = GameState.offsetPair[0];
                            GameState.cameraPos[1] = GameState.offsetPair[1];
                            ++GameState.frameCounter;
                        }
                        else if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            --GameState.stageCounter;
                        }
                        return;
                    }
                    case 2: {
                        if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            ++GameState.frameCounter;
                        }
                        return;
                    }
                    default: {
                        if (GameState.activeActor != null) {
                            lastScreenMode = 2;
                            return;
                        }
                        updateSideLimits(0);
                        updateSideLimits(1);
                        markAhead(0);
                        markAhead(1);
                        return;
                    }
                }
            }
            case 11: {
                // The state lasts until the camera starts moving.
                if (TrackCamera.velX != 0) {
                    GameState.cameraPos = null;
                    lastScreenMode = 2;
                    return;
                }
                updateSideLimits(0);
                updateSideLimits(1);
                markAhead(0);
                markAhead(1);
                return;
            }
            case 12: {
                if (TrackCamera.velX != 0) {
                    // While the camera moves, the target is fixed at x = ±12416 by player side and
                    // y = 0.
                    GameState.cameraPos[1] = 0;
                    if (playerSide == 0) {
                        GameState.cameraPos[0] = 12416;
                    }
                    else {
                        GameState.cameraPos[0] = -12416;
                    }
                }
                // zoneCode is kept in flags for state 5 to read.
                if (TrackCamera.zoneCode != 0 || (playerCar != null && FixedMath.maxAbs(TrackCamera.velX, TrackCamera.velY) < 42)) {
                    GameState.flags |= TrackCamera.zoneCode;
                    lastScreenMode = 5;
                    return;
                }
                return;
            }
            case 13: {
                // Input state 2 jumps to the final step with no delay.
                if (GameCanvas.inputState == 2) {
                    GameState.stageCounter = 0;
                    GameState.frameCounter = 7;
                }
                // A break falls to ++frameCounter below and advances the step; a return stays on
                // the same step. Steps 2, 4 and 6 wait for the camera, and then 3, 5 and 7 count
                // down 12 ticks.
                switch (GameState.frameCounter) {
                    case 0: {
                        if (FixedMath.maxAbs(GameState.pendingCar.posX - Match.bitBudgetB, GameState.pendingCar.posY - Match.bitBudgetC) <= 768) {
                            (GameState.cameraPos = new int[2])[0] = GameState.pendingCar.posX;
                            // The camera target sits 2462 above the car on y.
                            GameState.cameraPos[1] = GameState.pendingCar.posY + 2462;
                            GameState.pendingCar = null;
                            GameState.stageCounter = 48;
                            // Jumps straight to step 7 with a 48-tick delay; the return keeps it
                            // from advancing further.
                            GameState.frameCounter = 7;
                        }
                        return;
                    }
                    case 1: {
                        if (FixedMath.maxAbs(GameState.pendingCar.posX - GameState.camX, GameState.pendingCar.posY - GameState.camY) <= 768) {
                            GameState.stageCounter = 24;
                            GameState.frameCounter = 7;
                        }
                        return;
                    }
                    case 2:
                    case 4:
                    case 6: {
                        if (FixedMath.maxAbs(GameState.pendingCar.posX - GameState.camX, GameState.pendingCar.posY - GameState.camY) <= 768) {
                            GameState.stageCounter = 12;
                            break;
                        }
                        return;
                    }
                    case 3: {
                        if (GameState.stageCounter != 0) {
                            --GameState.stageCounter;
                            return;
                        }
                        // Picks the next car using the previous car's flags as the query value.
                        GameState.pendingCar = findNearestUnit(0, GameState.pendingCar.flags, true, true);
                        break;
                    }
                    case 5: {
                        if (GameState.stageCounter != 0) {
                            --GameState.stageCounter;
                            return;
                        }
                        GameState.pendingCar = findNearestUnit(0, -2, true, true);
                        break;
                    }
                    case 7: {
                        if (GameState.stageCounter != 0) {
                            --GameState.stageCounter;
                            return;
                        }
                        SoundMidlet.requestStop();
                        // After step 7 frameCounter becomes 8 and the default case returns on
                        // every tick.
                        if (GameCanvas.gameMode == 35) {
                            GameCanvas.setNextScreen(48);
                            break;
                        }
                        GameCanvas.setNextScreen(45);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                ++GameState.frameCounter;
                return;
            }
        }
    }
}
