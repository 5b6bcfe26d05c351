import javax.microedition.lcdui.Image;

/**
 * Holds all race, camera, menu and resource state as static fields. The load methods fill the
 * tables and images, and unloadAll drops them again.
 */
public final class GameState {
    /**
     * Six triples. resetCounters zeroes the first two entries of each triple and always keeps the
     * third.
     */
    public static final int[] cornerOffsets = {0, 0, 2, 0, 0, 253, 0, 0, 254, 0, 0, 89, 0, 0, 130, 0, 0, 216};
    /**
     * Set by resetCounters: [1] takes startMode, and [4] and [5] start at 5.
     */
    public static final int[] counters = new int[6];
    private static final int[][] cumLengths = {
            {64, 96, 128},
            {0, 32, 64},
            {-32, 0, 32},
            {-32, 0, 32}
    };

    /**
     * One row per track setting, chosen by currentLap. Row 1 always feeds carParams[0], whatever
     * the setting.
     */
    public static final int[][] trackSettings = {
            {5120, 1536, 2304, 2560, 141, -5120, 125, 2048, 12, 4, 7, 60, -1, 75, 100, 1024, 200, 190},
            {5120, 1280, 2048, 2304, 150, -3840, 141, 1792, 9, 3, 4, 36, 20, 75, 100, 1280, 220, 230},
            {6400, 1024, 1792, 2048, 166, -2560, 158, 1536, 6, 1, 2, 18, 10, 87, 125, 1536, 240, 256},
            {6400, 768, 1536, 1792, 166, -1280, 166, 1280, 3, 0, 0, 9, 10, 87, 125, 1536, 240, 256}};

    /**
     * One value per row, indexed the same way as trackSettings.
     */
    private static final int[][] gearRatios = {{208}, {183}, {166}, {166}};
    private static int[] offsetPair = new int[2];

    /**
     * The row comes from Engine.itemTable[4][0] - 1, so that item must be 1 or 2. labelIndex must
     * stay below the row length: 13 for row 0, 16 for row 1.
     */
    private static int[][] checkpointIndices = {
            {74, 75, 54, 55, 56, 57, 58, 67, 68, 80, 81, 82, 83},
            {76, 77, 59, 60, 61, 62, 63, 64, 69, 70, 71, 72, 84, 85, 86, 87}
    };

    private static final int cellSize = FixedMath.cos(12);
    private static short[] shortBuffer;

    private static final int[] trackSegments = {
            14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1,
            17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 13409, 11057, 4,
            16085, 10267, 2, 16058, 9382, 6, 15544, 9440, 7, 16700, 9200, 3,
            16000, 8864, 5, 14788, 8188, 2,

            -384, 7725, 9, 0, 7725, 9, 360, 7725, 9
    };

    private static int baseSpeed = 10;

    private static int[] nearSpritePos = {
            10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000,
            11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900
    };

    private static int[] farSpritePos = {
            9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000,
            11600, 14000, 11600, 15000, 11600, 16000, 11600, 17000,
            10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000,
            11300, 14000
    };

    private static int[] curveTable = {
            -1500, 16000, -3000, 14000, 3000, 14000, 1500, 16000,
            6000, 14000, 8000, 18000, 9000, 16000, 13000, 19000,
            13200, 14000, 13500, 16000
    };

    public static final int[][] carSizes = {{2023, 737}, {2760, 760}, {3520, 759}, {4279, 650}};
    private static final int[] palette = {10552320, 16727040, 16751616, 16777024};
    public static final int[] bonusValues = {2374750, 21756, 0, 0};

    /**
     * Eight rows of 16. Row 0 is all -255, and every row ends with -255. The table in the static
     * block holds these rows and then repeats them in reverse row order.
     */
    private static final short[] defaultArrayE = {
            -255, -255, -255, -255, -255, -255, -255, -255,
            -255, -255, -255, -255, -255, -255, -255, -255,
            16, 32, 48, 64, 80, 96, 112, 128,
            144, 160, 176, 192, 208, 224, 240, -255,
            20, 36, 52, 68, 84, 100, 116, 132,
            148, 164, 180, 196, 212, 228, 244, -255,
            24, 40, 56, 72, 88, 104, 120, 136,
            152, 168, 184, 200, 216, 232, 248, -255,
            28, 44, 60, 76, 92, 108, 124, 140,
            156, 172, 188, 204, 220, 236, 252, -255,
            32, 48, 64, 80, 96, 112, 128, 144,
            160, 176, 192, 208, 224, 240, 256, -255,
            36, 52, 68, 84, 100, 116, 132, 148,
            164, 168, 196, 212, 228, 244, 258, -255,
            40, 56, 72, 88, 104, 120, 134, 152,
            168, 172, 200, 216, 232, 248, 262, -255
    };

    /**
     * (dx, dy) pairs for the eight neighbours of a cell in row-major order; (0, 0) is left out.
     */
    private static final int[] indices = {
            -1, -1,
            0, -1,
            1, -1,
            -1, 0,
            1, 0,
            -1, 1,
            0, 1,
            1, 1
    };

    private static final int[] arrayA = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
    private static final int[] arrayB = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
    public static final int[] arrayC = {2, 1, 0, 1, -2, 1};
    public static final int[] arrayD;
    public static final int[] arrayF;
    private static final boolean[] enabledFlags;
    private static final int[] anchorPoints;
    public static boolean paused;
    private static boolean gameOver;
    private static int elapsedTicks;
    private static int numCars;
    private static int currentYear;
    public static int cameraAngle;
    public static int mode;
    public static boolean autoReplay;
    public static Match[] cars;
    public static byte[] carSlots;
    private static String statusText;
    public static int difficulty;
    private static String stateIDdes;
    private static int cursorRow;
    private static int labelIndex;
    public static int cameraX;
    public static int cameraY;
    private static int[] anchors;
    private static int anchorCount;
    private static int anchorIndex;
    private static int storedAngle;
    private static int fadeHeading;
    public static int focusX;
    public static int focusY;
    private static boolean fadeActive;
    private static int fadeTimer;
    private static int fadeStep;
    private static Match pendingCar;
    private static int[] cameraPos;
    private static int fadeIn;
    private static int border;
    private static int heading;
    private static int eventCount;
    public static int trackPointIndex;
    public static int trackIndex;
    private static int spawnCounter;
    public static Match[] cars2;
    public static String[] carNames;
    public static Match activeActor;
    public static Match playerCar;
    public static Match focusCar;
    public static int bonusScore;
    public static byte[] trackBytes;
    public static int smokeX;
    public static int smokeY;
    public static int currentLap;
    public static int[][] carParams;
    public static int[] gearTable;
    public static int[][] curveTables;
    public static boolean musicOn;
    public static Match leaderCar;
    private static int localTimer;
    private static int crossedCount;
    public static Image[] carFrames;
    public static byte[] carFrameBytes;
    public static Image[] digitImages;
    public static byte[] skidFrameBytes;
    public static Image[] smokeFrames;
    public static byte[][] smokeFrameBytes;
    private static int[][] eventQueue;
    private static int eventHead;
    private static int eventTail;
    private static short[][] cellData;
    private static boolean lights;
    public static boolean splitTimeShown;
    public static boolean gamePaused;
    public static boolean aimMode;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image chargeBarFrame;
    private static Image chargeBarFill;
    private static Image hudImage5;
    private static Image imageTrack;
    private static byte[] trackMaskBytes;
    public static Image backgroundImage;
    public static Image backdrop;
    public static byte[] menuBytes;
    public static Image imageLogo;
    public static byte[] frameData;
    private static Image gaugeImage;
    private static Image gaugeFillImage;
    private static Image bonusImage1;
    private static Image bonusImage2;
    private static Image bonusImage3;
    public static Image menuImage;
    private static Image lapImage;
    private static Image positionImage;
    private static Image timeImage;
    public static Image imageFlag;
    private static Image imageNeedle;
    private static Image speedoImage;
    private static AnimatedSprite animator;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] slotValues;
    private static int[] noiseIndices;
    private static int[] noiseX;
    private static int particleCount;
    private static Image[] backgroundImages;
    private static int localCounter;
    private static int scrollX;
    private static int scrollY;
    private static Image imageSplash;
    private static int introTimer;
    private static int introPhase;
    private static int introX;
    private static int introY;
    private static int[][] pendingPaths;
    private static int mirrorOffset;
    private static int mirrorTimer;
    private static int positionOffset;
    public static boolean replayMode;
    public static boolean demoMode;
    private static boolean cameraLeft;
    private static int cameraRoll;
    private static int rollTarget;
    private static boolean rollActive;
    private static int[] particleSeeds;
    public static int[][] cooldowns;
    public static Match[] carSprites;
    public static byte[][] effectFrames;
    public static short[] effectShorts;
    public static byte[] effectBytes;
    public static int formationX;
    public static int formationY;
    private static int delayTicks;
    private static int delayState;
    private static int endState;
    private static int endPhase;
    private static int endFlag;
    private static boolean fadeOut;
    public static Match leftFocusCar;
    public static Match menuSelection;
    private static int raceEventIndex;
    public static Match[] candidates;
    public static Match menuFocus;
    public static int[] cachedIndices;
    public static Match[] flaggedUnits;
    public static int[][] curvePoints;
    public static int brightnessA;
    public static int brightnessB;
    private static int lastScreenMode;
    private static int lastPosId;
    public static int optionID;
    private static int skipCount;
    private static int skipLimit;
    public static int raceFlags;
    private static Match blockedCar;
    private static Match selectedCar;
    private static int centerX;
    private static int centerY;

    static {
        // Symmetric shade rows, built but not kept
        short[] shadeTable = {-255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255,
                16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, -255, 20, 36, 52, 68, 84, 100, 116,
                132, 148, 164, 180, 196, 212, 228, 244, -255, 24, 40, 56, 72, 88, 104, 120, 136, 152, 168, 184, 200,
                216, 232, 248, -255, 28, 44, 60, 76, 92, 108, 124, 140, 156, 172, 188, 204, 220, 236, 252, -255, 32, 48,
                64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, 256, -255, 36, 52, 68, 84, 100, 116, 132, 148,
                164, 168, 196, 212, 228, 244, 258, -255, 40, 56, 72, 88, 104, 120, 134, 152, 168, 172, 200, 216, 232,
                248, 262, -255, 40, 56, 72, 88, 104, 120, 134, 152, 168, 172, 200, 216, 232, 248, 262, -255, 36, 52, 68,
                84, 100, 116, 132, 148, 164, 168, 196, 212, 228, 244, 258, -255, 32, 48, 64, 80, 96, 112, 128, 144, 160,
                176, 192, 208, 224, 240, 256, -255, 28, 44, 60, 76, 92, 108, 124, 140, 156, 172, 188, 204, 220, 236,
                252, -255, 24, 40, 56, 72, 88, 104, 120, 136, 152, 168, 184, 200, 216, 232, 248, -255, 20, 36, 52, 68,
                84, 100, 116, 132, 148, 164, 180, 196, 212, 228, 244, -255, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160,
                176, 192, 208, 224, 240, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255, -255,
                -255, -255, -255, -255};
        arrayD = new int[4];
        arrayF = new int[2];
        enabledFlags = new boolean[]{false, false, false, true, true};
        anchorPoints = new int[]{10000, 14000, 15000, 10000, 2048, 10240, -2048, 10240, 0, 10240};
        // The outer two-row arrays are allocated once here. selectTrackSettings fills their
        // entries and unloadAll only nulls those entries, so the arrays themselves are reused.
        carParams = new int[2][];
        curveTables = new int[2][];
        // Ten rows of nine shorts. loadTrack overwrites columns 7 and 8 of rows 4 to 9, and
        // columns 5 and 6 of rows 8 and 9, from the animator's frame sizes.
        cellData = new short[][]{{2, -13440, -8704, 0, 36, 0, 0, 0, 0}, {2, -13440, 8704, 0, 36, 0, 0, 0, 0},
                {2, 13440, 8704, 0, 36, 0, 0, 0, 0}, {2, 13440, -8704, 0, 36, 0, 0, 0, 0},
                {0, -13440, 1093, 0, 40, 0, 0, 0, 0}, {0, -13440, -1093, 0, 40, 0, 0, 0, 0},
                {0, 13440, 1093, 0, 36, 0, 0, 0, 0}, {0, 13440, -1093, 0, 36, 0, 0, 0, 0},
                {1, -13440, 0, 625, 24, 0, 0, 0, 0}, {1, 13440, 0, 625, 20, 0, 0, 0, 0}};
    }

    public static final void updateMusicOption() {
        musicOn = Engine.itemTable[4][0] == 1;
    }

    public static final void resetRace() {
        paused = false;
        gameOver = false;
        elapsedTicks = 0;
        mode = 0;
        difficulty = 10;
        // Engine.itemTable[0][0] is itself an index into row 0; the value it selects is the
        // setting. A setting of zero makes the next division throw.
        int speedSetting = Engine.itemTable[0][Engine.itemTable[0][0]];
        // Integer division truncates. For a setting of 3: currentYear = 30, and cameraAngle = 30 *
        // 256 / 720 = 10. A setting above 90 gives 0 for both.
        cameraAngle = ((currentYear = 90 / speedSetting) << 8) / 720;
        // A setting of 3 gives 1080.
        numCars = speedSetting * 360;
        trackPointIndex = 0;
    }

    public static final void selectTrackSettings() {
        // Engine.itemTable[1][0] must be 1 to 4, or the table lookups below go out of bounds.
        currentLap = Engine.itemTable[1][0] - 1;
        carParams[0] = trackSettings[1];
        carParams[1] = trackSettings[currentLap];
        gearTable = gearRatios[currentLap];
        curveTables[0] = cumLengths[currentLap];
        // Always row 1, unlike curveTables[0], which follows currentLap.
        curveTables[1] = cumLengths[1];
    }

    public static final void loadSideData() {
        Engine.openResource("/s");
        // Both sides are initialised after the buffer is loaded and before the resource and the
        // Engine tables are released. Keep this order.
        Engine.loadBuffer(0, 366);
        Engine.closeStream();
        Match.initSide(0);
        Match.initSide(1);
        Engine.closeAndClear();
        Engine.edgeData = null;
        Engine.levelCounts = null;
        Engine.codeBytes = null;
    }

    public static final void loadCars() {
        Match.loadTiles();
        // The 756 bytes are copied into their own array, so later loads into Engine.packedData
        // leave trackBytes unchanged.
        Engine.loadBuffer(866, 756);
        trackBytes = new byte[756];
        System.arraycopy(Engine.packedData, 0, trackBytes, 0, 756);
        cars2 = new Match[22];
        int i1 = 0;
        int i2 = 0;
        // slots 11 to 15 are skipped
        while (i1 < 22) {
            // cars2[0..10] map to slots 0..10 and cars2[11..21] to slots 16..26, so Engine.slots
            // needs at least 27 entries.
            if (i2 == 11)
                i2 += 5;
            cars2[i1] = Engine.slots[i2];
            i1++;
            i2++;
        }
    }

    public static final void resetCounters(final int startMode) {
        for (int i2 = 0; i2 < 18; i2 += 3) {
            cornerOffsets[i2] = 0;
            cornerOffsets[i2 + 1] = 0;
        }

        crossedCount = 0;
        cars = new Match[5];
        carSlots = new byte[10];
        counters[0] = 0;
        counters[1] = startMode;
        counters[2] = 0;
        counters[3] = 0;
        counters[4] = 5;
        counters[5] = 5;
        // Any non-zero startMode only resets the counters above. Race, event and track state are
        // reset only for mode 0.
        if (startMode != 0) {
            return;
        }
        raceEventIndex = 0;
        bonusScore = 0;
        brightnessA = -1;
        brightnessB = -1;
        lastScreenMode = -1;
        raceFlags = 0;
        localCounter = 0;
        Engine.messageTimer = 0;
        Match.reset();
        eventCount = 0;
        setSide(0, false);
        resetTrack();
        Engine.actionCode = 0;
    }

    public static final void resetView() {
        aimMode = Engine.itemTable[5][0] == 1;
        storedAngle = 0;
        fadeHeading = 0;
        fadeActive = false;
        fadeTimer = 0;
        fadeStep = 0;
        fadeIn = 213;
        border = 170;
        heading = 0;
    }

    public static final void loadTrack() {
        Engine.openResource("/t");
        // Resource offsets run back to back: 1460 + 3495 = 4955, 4955 + 24 = 4979, 4979 + 40 =
        // 5019.
        imageTrack = Engine.createDataImage(1460, 3495);
        trackMaskBytes = Engine.readBytes(4955, 24);
        byte[] frameBytes = Engine.readBytes(4979, 40);
        shortBuffer = loadShorts(5019, 12);
        animator = new AnimatedSprite(2, frameBytes, shortBuffer);
        // Both animator frames share the same image and mask bytes.
        animator.images[0] = imageTrack;
        animator.frameData[0] = trackMaskBytes;
        animator.images[1] = imageTrack;
        animator.frameData[1] = trackMaskBytes;
        animator.play(0, 0);
        animator.setDelay(1, true);
        Engine.closeAndClear();
        int i4 = 4;
        short width1 = animator.getWidth(1);
        short height1 = animator.getHeight(1);
        // Rows 4 to 7 get the size of frame 1. The loop leaves i4 at 8 for the second loop.
        for (; i4 < 8; i4++) {
            cellData[i4][7] = width1;
            cellData[i4][8] = height1;
        }

        short width0 = animator.getWidth(0);
        short height0 = animator.getHeight(0);
        // Distance from the frame's anchor to its far edge. For example, a width of 40 and x of
        // -12 give 28. Row 8 stores it positive and row 9 negative.
        int halfSpan = width0 - FixedMath.abs(animator.getX(0));
        cellData[8][5] = (short) halfSpan;
        cellData[9][5] = (short) -halfSpan;
        int offsetY = FixedMath.abs(animator.getY(0));
        // i4 continues from 8, so only rows 8 and 9 are set here.
        for (; i4 < 10; i4++) {
            cellData[i4][6] = (short) -offsetY;
            cellData[i4][7] = width0;
            cellData[i4][8] = height0;
        }

        // Only game modes 34 and 35 do extra setup. All others just reset lastScreenMode.
        if (Engine.gameMode != 34 && Engine.gameMode != 35) {
            lastScreenMode = 0;
            return;
        }
        if (Engine.gameMode == 34) {
            restoreCars(false, false);
            // Engine.itemTable[4][0] is the same item that updateMusicOption reads.
            int row = Engine.itemTable[4][0] - 1;
            int labelId = checkpointIndices[row][labelIndex];
            stateIDdes = Engine.labels[labelId];
            setMirrored(FixedMath.random(2) == 0);
            lastScreenMode = 1;
            return;
        }
        Engine.openResource("/t");
        // Offsets are contiguous: 7029 + 142 = 7171, and 7171 + 140 = 7311.
        bonusImage1 = Engine.createDataImage(7029, 142);
        bonusImage2 = Engine.createDataImage(7171, 140);
        bonusImage3 = Engine.createDataImage(7311, 128);
        Engine.closeAndClear();
        // cars2 must already be filled by loadCars, or this throws on null.
        for (int j5 = cars2.length; --j5 >= 0;) {
            cars2[j5].frameCounter = 2;
        }

        mode = 4;
        lastScreenMode = 12;
    }

    public static final void unloadAll() {
        paused = false;
        // updateState runs with lastScreenMode already at -1 and before any field below is
        // cleared.
        lastScreenMode = -1;
        updateState();
        TrackCamera.unload();
        Match.releaseSharedState();
        Scene.releaseImages(true);
        cars = null;
        carSlots = null;
        statusText = null;
        pendingPaths = null;
        anchors = null;
        pendingCar = null;
        cameraPos = null;
        cars2 = null;
        carNames = null;
        activeActor = null;
        playerCar = null;
        focusCar = null;
        leaderCar = null;
        trackBytes = null;
        carFrames = null;
        carFrameBytes = null;
        digitImages = null;
        skidFrameBytes = null;
        smokeFrames = null;
        smokeFrameBytes = null;
        eventQueue = null;
        particleSeeds = null;
        imageSplash = null;
        arrowUpImage = null;
        arrowDownImage = null;
        chargeBarFrame = null;
        chargeBarFill = null;
        hudImage5 = null;
        imageTrack = null;
        backgroundImage = null;
        backdrop = null;
        menuBytes = null;
        imageLogo = null;
        frameData = null;
        bonusImage1 = null;
        bonusImage2 = null;
        bonusImage3 = null;
        imageFlag = null;
        imageNeedle = null;
        animator = null;
        blockedCar = null;
        selectedCar = null;
        // Only the entries are cleared. The outer carParams and curveTables arrays stay for the
        // next selectTrackSettings call.
        carParams[0] = null;
        carParams[1] = null;
        gearTable = null;
        curveTables[0] = null;
        curveTables[1] = null;
        cooldowns = null;
        carSprites = null;
        effectFrames = null;
        effectShorts = null;
        effectBytes = null;
        leftFocusCar = null;
        menuSelection = null;
        curvePoints = null;
        candidates = null;
        cachedIndices = null;
        flaggedUnits = null;
        menuFocus = null;
        backgroundImages = null;
        Engine.messageText = null;
        Engine.backdrop = null;
        noiseIndices = null;
        noiseX = null;
    }

    public static final void unloadRaceImages() {
        Scene.releaseImages(false);
        imageSplash = null;
        chargeBarFrame = null;
        chargeBarFill = null;
        hudImage5 = null;
        backgroundImage = null;
        backgroundImages = null;
        Engine.backdrop = null;
        // The bonus images are dropped only for this division number. Otherwise they survive until
        // unloadAll.
        if (Engine.divisionNo == 268) {
            bonusImage1 = null;
            bonusImage2 = null;
            bonusImage3 = null;
        }
    }
}
