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
    public static final int[] scores = new int[6];
    private static final int[][] cumLengths = {
            {64, 96, 128},
            {0, 32, 64},
            {-32, 0, 32},
            {-32, 0, 32}
    };

    /**
     * One row per track setting, chosen by trackIndex. Row 1 always feeds carParams[0], whatever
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
     * The row comes from GameCanvas.options[4][0] - 1, so that item must be 1 or 2. hintIndex must
     * stay below the row length: 13 for row 0, 16 for row 1.
     */
    private static int[][] hintLabelIds = {
            {74, 75, 54, 55, 56, 57, 58, 67, 68, 80, 81, 82, 83},
            {76, 77, 59, 60, 61, 62, 63, 64, 69, 70, 71, 72, 84, 85, 86, 87}
    };

    private static final int cosThreshold = FixedMath.cos(12);
    private static short[] shortBuffer;

    private static final int[] propPositions = {
            14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1,
            17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 13409, 11057, 4,
            16085, 10267, 2, 16058, 9382, 6, 15544, 9440, 7, 16700, 9200, 3,
            16000, 8864, 5, 14788, 8188, 2,

            -384, 7725, 9, 0, 7725, 9, 360, 7725, 9
    };

    private static int baseSpeed = 10;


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

    public static final int[][] kitOffsets = {{2023, 737}, {2760, 760}, {3520, 759}, {4279, 650}};
    private static final int[] palette = {10552320, 16727040, 16751616, 16777024};
    public static final int[] colorTable = {2374750, 21756, 0, 0};

    /**
     * Eight rows of 16. Row 0 is all -255, and every row ends with -255. The table in the static
     * block holds these rows and then repeats them in reverse row order.
     */
    private static final short[] waveTable = {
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

    private static final boolean[] enabledFlags;
    private static final int[] anchorPoints;
    public static boolean paused;
    public static boolean inReplay;
    public static int cameraAngle;
    public static boolean autoReplay;
    public static Match[] scorers;
    public static byte[] goalData;
    private static String statusText;
    public static int difficulty;
    private static int cursorRow;
    private static int[] anchors;
    private static int anchorCount;
    private static int anchorIndex;
    public static int focusX;
    public static int focusY;
    private static boolean followLocked;
    private static int fadeStep;
    public static Match pendingCar;
    private static int[] cameraPos;
    public static int trackPointIndex;
    public static int trackIndex;
    private static int spawnCounter;
    public static Match[] cars2;
    public static String[] carNames;
    public static Match activeActor;
    public static Match playerCar;
    public static Match focusCar;
    public static byte[] trackBytes;
    public static int smokeX;
    public static int smokeY;
    public static int[][] carParams;
    public static int[] gearTable;
    public static int[][] curveTables;
    public static boolean musicOn;
    public static Match cameraTarget;
    private static int localTimer;
    private static int crossedCount;
    public static Image[] carFrames;
    public static byte[] carFrameBytes;
    public static Image[] digitImages;
    public static byte[] skidFrameBytes;
    public static Image[] smokeFrames;
    public static byte[][] smokeFrameBytes;
    private static int eventHead;
    private static int eventTail;
    private static short[][] sceneryItems;
    private static boolean lights;
    public static boolean splitTimeShown;
    public static boolean gamePaused;
    private static Image imageTrack;
    private static byte[] trackMaskBytes;
    public static Image backgroundImage;
    public static Image backdrop;
    public static byte[] menuBytes;
    public static Image imageLogo;
    public static byte[] frameData;
    private static Image gaugeImage;
    private static Image gaugeFillImage;
    public static Image menuImage;
    private static Image lapImage;
    private static Image positionImage;
    private static Image timeImage;
    public static Image imageFlag;
    private static Image imageNeedle;
    private static Image speedoImage;
    private static AnimatedSprite effectAnim;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] slotValues;
    private static int[] noiseIndices;
    private static int particleCount;
    private static int localCounter;
    private static int scrollX;
    private static int scrollY;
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
    public static int[][] cooldowns;
    public static Match[] carSprites;
    public static byte[][] effectFrames;
    public static short[] effectShorts;
    public static byte[] effectBytes;
    public static int formationX;
    public static int formationY;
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
    public static int previousDifficulty3;
    private static int lastScreenMode;
    private static int lastPosId;
    public static int optionID;
    private static int skipCount;
    private static int skipLimit;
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
        enabledFlags = new boolean[]{false, false, false, true, true};
        anchorPoints = new int[]{10000, 14000, 15000, 10000, 2048, 10240, -2048, 10240, 0, 10240};
        // The outer two-row arrays are allocated once here. selectTrackSettings fills their
        // entries and unloadAll only nulls those entries, so the arrays themselves are reused.
        carParams = new int[2][];
        curveTables = new int[2][];
        // Ten rows of nine shorts. loadTrack overwrites columns 7 and 8 of rows 4 to 9, and
        // columns 5 and 6 of rows 8 and 9, from the effectAnim frame sizes.
        sceneryItems = new short[][]{{2, -13440, -8704, 0, 36, 0, 0, 0, 0}, {2, -13440, 8704, 0, 36, 0, 0, 0, 0},
                {2, 13440, 8704, 0, 36, 0, 0, 0, 0}, {2, 13440, -8704, 0, 36, 0, 0, 0, 0},
                {0, -13440, 1093, 0, 40, 0, 0, 0, 0}, {0, -13440, -1093, 0, 40, 0, 0, 0, 0},
                {0, 13440, 1093, 0, 36, 0, 0, 0, 0}, {0, 13440, -1093, 0, 36, 0, 0, 0, 0},
                {1, -13440, 0, 625, 24, 0, 0, 0, 0}, {1, 13440, 0, 625, 20, 0, 0, 0, 0}};
    }

    public static final void updateMusicOption() {
        musicOn = GameCanvas.options[4][0] == 1;
    }

    public static final void resetRace() {
        paused = false;
        inReplay = false;
        elapsedTicks2 = 0;
        gameMode = 0;
        difficulty = 10;
        // GameCanvas.options[0][0] is itself an index into row 0; the value it selects is the
        // setting. A setting of zero makes the next division throw.
        int speedSetting = GameCanvas.options[0][GameCanvas.options[0][0]];
        // Integer division truncates. For a setting of 3: cursorIndex = 30, and cameraAngle = 30 *
        // 256 / 720 = 10. A setting above 90 gives 0 for both.
        cameraAngle = ((cursorIndex = 90 / speedSetting) << 8) / 720;
        // A setting of 3 gives 1080.
        goal = speedSetting * 360;
        trackPointIndex = 0;
    }

    public static final void selectTrackSettings() {
        // GameCanvas.options[1][0] must be 1 to 4, or the table lookups below go out of bounds.
        trackIndex = GameCanvas.options[1][0] - 1;
        carParams[0] = trackSettings[1];
        carParams[1] = trackSettings[trackIndex];
        gearTable = gearRatios[trackIndex];
        curveTables[0] = cumLengths[trackIndex];
        // Always row 1, unlike curveTables[0], which follows trackIndex.
        curveTables[1] = cumLengths[1];
    }

    public static final void loadSideData() {
        GameCanvas.openResource("/s");
        // Both sides are initialised after the buffer is loaded and before the resource and the
        // Engine tables are released. Keep this order.
        GameCanvas.loadBuffer(0, 366);
        GameCanvas.closeStream();
        Match.initSide(0);
        Match.initSide(1);
        GameCanvas.closeAndClear();
        GameCanvas.edgeData = null;
        GameCanvas.levelCounts = null;
        GameCanvas.codeBytes = null;
    }

    public static final void loadCars() {
        Match.loadTiles();
        // The 756 bytes are copied into their own array, so later loads into GameCanvas.resourceData
        // leave trackBytes unchanged.
        GameCanvas.loadBuffer(866, 756);
        trackBytes = new byte[756];
        System.arraycopy(GameCanvas.resourceData, 0, trackBytes, 0, 756);
        cars2 = new Match[22];
        int i1 = 0;
        int i2 = 0;
        // slots 11 to 15 are skipped
        while (i1 < 22) {
            // cars2[0..10] map to slots 0..10 and cars2[11..21] to slots 16..26, so GameCanvas.slots
            // needs at least 27 entries.
            if (i2 == 11)
                i2 += 5;
            cars2[i1] = GameCanvas.slots[i2];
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
        scorers = new Match[5];
        goalData = new byte[10];
        scores[0] = 0;
        scores[1] = startMode;
        scores[2] = 0;
        scores[3] = 0;
        scores[4] = 5;
        scores[5] = 5;
        // Any non-zero startMode only resets the scores above. Race, event and track state are
        // reset only for mode 0.
        if (startMode != 0) {
            return;
        }
        raceEventIndex = 0;
        lapJ = 0;
        previousDifficulty3 = -1;
        difficulty3 = -1;
        lastScreenMode = -1;
        flags = 0;
        localCounter = 0;
        GameCanvas.lastFrame = 0;
        Match.reset();
        drawCount = 0;
        setSide(0, false);
        resetSideLimits();
        GameCanvas.columnWidth = 0;
    }

    public static final void resetView() {
        closeCamera = GameCanvas.options[5][0] == 1;
        followX = 0;
        followY = 0;
        followLocked = false;
        bannerTimer = 0;
        fadeStep = 0;
        focusZoom = 213;
        pointZoom = 170;
        cameraSide = 0;
    }

    public static final void loadTrack() {
        GameCanvas.openResource("/t");
        // Resource offsets run back to back: 1460 + 3495 = 4955, 4955 + 24 = 4979, 4979 + 40 =
        // 5019.
        imageTrack = GameCanvas.createDataImage(1460, 3495);
        trackMaskBytes = GameCanvas.readBytes(4955, 24);
        byte[] frameBytes = GameCanvas.readBytes(4979, 40);
        shortBuffer = loadShorts(5019, 12);
        effectAnim = new AnimatedSprite(2, frameBytes, shortBuffer);
        // Both effectAnim frames share the same image and mask bytes.
        effectAnim.images[0] = imageTrack;
        effectAnim.regionData[0] = trackMaskBytes;
        effectAnim.images[1] = imageTrack;
        effectAnim.regionData[1] = trackMaskBytes;
        effectAnim.play(0, 0);
        effectAnim.setDelay(1, true);
        GameCanvas.closeAndClear();
        int i4 = 4;
        short width1 = effectAnim.getWidth(1);
        short height1 = effectAnim.getHeight(1);
        // Rows 4 to 7 get the size of frame 1. The loop leaves i4 at 8 for the second loop.
        for (; i4 < 8; i4++) {
            sceneryItems[i4][7] = width1;
            sceneryItems[i4][8] = height1;
        }

        short width0 = effectAnim.getWidth(0);
        short height0 = effectAnim.getHeight(0);
        // Distance from the frame's anchor to its far edge. For example, a width of 40 and x of
        // -12 give 28. Row 8 stores it positive and row 9 negative.
        int halfSpan = width0 - FixedMath.abs(effectAnim.getX(0));
        sceneryItems[8][5] = (short) halfSpan;
        sceneryItems[9][5] = (short) -halfSpan;
        int offsetY = FixedMath.abs(effectAnim.getY(0));
        // i4 continues from 8, so only rows 8 and 9 are set here.
        for (; i4 < 10; i4++) {
            sceneryItems[i4][6] = (short) -offsetY;
            sceneryItems[i4][7] = width0;
            sceneryItems[i4][8] = height0;
        }

        // Only game modes 34 and 35 do extra setup. All others just reset lastScreenMode.
        if (GameCanvas.gameMode != 34 && GameCanvas.gameMode != 35) {
            lastScreenMode = 0;
            return;
        }
        if (GameCanvas.gameMode == 34) {
            restoreCars(false, false);
            // GameCanvas.options[4][0] is the same item that updateMusicOption reads.
            int row = GameCanvas.options[4][0] - 1;
            int labelId = hintLabelIds[row][hintIndex];
            hintText = GameCanvas.texts[labelId];
            setMirrored(FixedMath.random(2) == 0);
            lastScreenMode = 1;
            return;
        }
        GameCanvas.openResource("/t");
        // Offsets are contiguous: 7029 + 142 = 7171, and 7171 + 140 = 7311.
        penaltyMarks = GameCanvas.createDataImage(7029, 142);
        shootoutPanel = GameCanvas.createDataImage(7171, 140);
        suddenDeathPanel = GameCanvas.createDataImage(7311, 128);
        GameCanvas.closeAndClear();
        // cars2 must already be filled by loadCars, or this throws on null.
        for (int j5 = cars2.length; --j5 >= 0;) {
            cars2[j5].frameCounter = 2;
        }

        gameMode = 4;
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
        scorers = null;
        goalData = null;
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
        cameraTarget = null;
        trackBytes = null;
        carFrames = null;
        carFrameBytes = null;
        digitImages = null;
        skidFrameBytes = null;
        smokeFrames = null;
        smokeFrameBytes = null;
        drawList = null;
        weatherParticles = null;
        radarFrame = null;
        homeIcon = null;
        awayIcon = null;
        barFrame = null;
        barFill = null;
        markerImage = null;
        imageTrack = null;
        backgroundImage = null;
        backdrop = null;
        menuBytes = null;
        imageLogo = null;
        frameData = null;
        penaltyMarks = null;
        shootoutPanel = null;
        suddenDeathPanel = null;
        imageFlag = null;
        imageNeedle = null;
        effectAnim = null;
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
        shadeImages = null;
        GameCanvas.messageText = null;
        GameCanvas.backdrop = null;
        noiseIndices = null;
        particleOffsets = null;
    }

    public static final void unloadRaceImages() {
        Scene.releaseImages(false);
        radarFrame = null;
        barFrame = null;
        barFill = null;
        markerImage = null;
        backgroundImage = null;
        shadeImages = null;
        GameCanvas.backdrop = null;
        // The bonus images are dropped only for this division number. Otherwise they survive until
        // unloadAll.
        if (GameCanvas.divisionNo == 268) {
            penaltyMarks = null;
            shootoutPanel = null;
            suddenDeathPanel = null;
        }
    }


    private static int[] speedTable = { 10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900 };
    private static final int[] edgeOffsetsA = { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
    private static final int[] edgeOffsetsB = { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
    /**
     * Per-side boundary column in the 32-column tile grid.
     */
	public static final int[] bestLapTimes = new int[2];
    private static boolean finished;
    private static int elapsedTicks2;
    public static int frameCounter;
    public static Match[] allUnits;
    public static byte[] tileFlags;
    private static int[] workBuffer;
    private static int tickCount;
    public static int playerSide;
    public static int leaderIndex;
    private static boolean skipFlag;
    public static boolean menuAllowed;
    /**
     * Per side: [0..2] is the chosen sample point, [3] the step at which a car was found, [4] its
     * distance, and [5] is 1 when that side holds the flag.
     */
    /**
     * effectFrames[side][rank] holds car indices ordered by tile height.
     */
    private static int menuIndex;
    /**
     * Tile index per candidate, -1 for none. It is kept between calls.
     */
    public static int difficulty3;
    public static int subMode;

    public static final void updateRace() {
        if (GameState.inReplay) {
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
            final int[] runEdges = GameState.curvePoints[run];
            final int[] roadEdges = GameState.curvePoints[n2];
            // The edges start 6826 from camera X, in the positive direction for side 0 and the
            // negative direction for side 1.
            final int clampStart = ((run == 0) ? (TrackCamera.ballX + 6826) : (TrackCamera.ballX - 6826));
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
            int n3 = 0 - (Match.quantTable[run][3] << 8) - FixedMath.abs(TrackCamera.ballY >> 1) - FixedMath.abs(TrackCamera.ballX >> 3);
            if (n3 < 5802) {
                n3 = 5802;
            }
            int n4;
            int n5;
            // The window is shifted, not cut, to stay within ±6656. Example: with posY 2000 and n3
            // 5802, 7802 passes 6656, so the window becomes -4948 to 6656.
            if (TrackCamera.ballY + n3 >= 6656) {
                n4 = 6656;
                n5 = 6656 - (n3 << 1);
            }
            else if (TrackCamera.ballY - n3 <= -6656) {
                n5 = -6656;
                n4 = -6656 + (n3 << 1);
            }
            else {
                n5 = TrackCamera.ballY - n3;
                n4 = TrackCamera.ballY + n3;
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
        if ((GameCanvas.frameCount & 0x3) == 0x0) {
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
            final int toTileIndex = toTileIndex(TrackCamera.ballX, TrackCamera.ballY);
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
        if ((GameCanvas.frameCount & 0x1) == 0x1) {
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
                // The side that reached a car at an earlier or equal step gets flag [5], and the
                // other side loses it. Ties, including no pick on either side (both 8388607), go to
                // the player's side. Without playerCar, playerSide is compared with leaderIndex.
                if (array14[3] <= array15[3]) {
                    array14[5] = 1;
                    setSide(n28, false);
                }
                else {
                    array14[5] = 0;
                }
                array15[5] = array14[5] ^ 1;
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
                    final int a2 = GameState.focusCar.planShot(GameState.leftFocusCar.aimX3, GameState.leftFocusCar.aimY3, 0, 0, 533, true);
                    if (a2 == 0 || a2 == 3) {
                        --GameState.menuIndex;
                    }
                    else {
                        GameState.leftFocusCar = GameState.focusCar.findNearestTarget(0, 533, false, true);
                        GameState.menuIndex = 12;
                    }
                }
                else {
                    GameState.leftFocusCar = GameState.focusCar.findNearestTarget(0, 533, false, true);
                    GameState.menuIndex = 12;
                }
            }
            else if (GameState.menuIndex != 0 && GameState.menuSelection != null && GameState.menuSelection != GameState.playerCar) {
                --GameState.menuIndex;
            }
            else {
                GameState.menuSelection = GameState.playerCar.findNearestTarget(1100, 533, true, false);
                GameState.menuIndex = 12;
            }
        }
        else {
            GameState.leftFocusCar = (GameState.menuSelection = null);
            GameState.menuIndex = 0;
        }
        chooseNearest(0);
        chooseNearest(1);
        if ((GameCanvas.frameCount & 0x3) == 0x0) {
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
                                    if (GameState.menuFocus.planShot(GameState.focusX, GameState.focusY, 0, 0, 533, false) != 0) {
                                        continue;
                                    }
                                    if (!GameState.menuFocus.isClearOfThreats(1024)) {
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
        assignOpponents(false);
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
        GameState.drawList = new int[27][6];
        GameState.skipFlag = false;
        GameState.fadeStep = 0;
    }

    public static final void loadHudImages() {
        GameState.homeIcon = GameCanvas.cropImage(GameCanvas.playerSprites, GameCanvas.entryPairs[0][1], 20, 13, 12);
        GameState.awayIcon = GameCanvas.cropImage(GameCanvas.playerSprites, GameCanvas.entryPairs[1][1], 20, 13, 12);
        // The sheet is released after cropping, so a second call would pass null to cropImage.
        GameCanvas.playerSprites = null;
    }

    public static final void loadGameImages(final boolean loadAllImages) {
        // Each read starts where the previous one ended (0+180=180, 180+113=293, and so on).
        // Changing one length shifts every later offset.
        GameCanvas.openResource("/t");
        GameState.radarFrame = GameCanvas.createDataImage(0, 180);
        GameState.barFrame = GameCanvas.createDataImage(180, 113);
        GameState.barFill = GameCanvas.createDataImage(293, 105);
        GameState.markerImage = GameCanvas.createDataImage(398, 156);
        GameCanvas.backdrop = GameCanvas.createDataImage(554, 104);
        GameState.backgroundImage = GameCanvas.createDataImage(658, 494);
        (GameState.shadeImages = new Image[3])[0] = GameCanvas.createDataImage(1152, 104);
        GameState.shadeImages[1] = GameCanvas.createDataImage(1256, 103);
        GameState.shadeImages[2] = GameCanvas.createDataImage(1359, 101);
        if (!loadAllImages) {
            GameState.backdrop = GameCanvas.createDataImage(5031, 217);
            GameState.menuBytes = GameCanvas.readBytes(5248, 44);
            GameState.imageLogo = GameCanvas.createDataImage(5292, 937);
            GameState.frameData = GameCanvas.readBytes(6229, 800);
        }
        else if (GameCanvas.divisionNo == 268) {
            GameState.penaltyMarks = GameCanvas.createDataImage(7029, 142);
            GameState.shootoutPanel = GameCanvas.createDataImage(7171, 140);
            GameState.suddenDeathPanel = GameCanvas.createDataImage(7311, 128);
        }
        // All reads from /t happen before this call. Scene is built only afterwards.
        GameCanvas.closeAndClear();
        if (loadAllImages) {
            new Scene();
        }
    }



    /**
     * x, y pairs for projectPoint.
     */
    /**
     * x, y pairs for projectPoint.
     */
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};


    public static int flags;

    private static int cursorIndex;

    public static int gameMode;


    private static int hudY;
    private static int hudBottom;



    private static int[] pickupTimers; //timer, x, y triples
    private static int[] extraTable;
    private static int[] coinTimers;


    private static int camX; //camera x offset
    private static int camY; //camera y offset
    private static int camX2; //x speed offset
    private static int camY2; //y speed offset

    public static int screenX; //screen x projection
    public static int screenY; //screen y projection

    public static int shiftIndex;
    public static int difficulty2;

    public static boolean mirrored;



    private static int cueId;

    private static Image backgroundImage2;
    private static Image imageWheel;

    public static final void initLayout(){
        // Built from font widths, so text measuring must work before this runs.
        anchors = new int[41];
        int dx = 120;

        anchors[0]   = 30;
        anchors[1]  = 9;

        // dx loses the colon width first, so the minutes end 5 px left of the colon. A colon of 4
        // px and "00" of 16 px give 95.
        anchors[2]   = (dx -= GameCanvas.glyphWidth(':')) - GameCanvas.measureText("00") - 5;
        anchors[3]   = 9;

        anchors[4]   = anchors[2];
        anchors[5]   = 9;

        anchors[6]   = anchors[2] + GameCanvas.glyphWidth(':');
        anchors[7]   = 9;

        // + binds before >>, so this is 352 minus half of (120 + dash width).
        anchors[8]   = 352 - (120 + GameCanvas.glyphWidth('-') >> 1);
        anchors[9]   = 9;

        anchors[10]  = anchors[8] - 1;
        anchors[11]  = 9;

        anchors[12]  = anchors[8] + GameCanvas.glyphWidth('-') + 1;
        anchors[13]  = 9;

        anchors[14]  = 237;
        anchors[15]  = 9;

        anchors[16]  = 347;
        anchors[17] = 9;

        anchors[18] = 5;
        anchors[19] = 384;
        anchors[20] = 53;

        anchors[21] = 5;
        anchors[22] = 394;

        anchors[23]  = anchors[21] + 2;
        anchors[24]  = 404;

        anchors[25]  = anchors[21] + 146 - 13;
        // Likewise, (20 - bannerOffset) >> 1 centres text in a 20 px row.
        anchors[26]  = anchors[22] + (20 - GameCanvas.bannerOffset >> 1);

        anchors[27]  = 342;
        anchors[28]  = 227;
        anchors[29]  = 389;
        anchors[30]  = 370;
        anchors[31]  = 379;
        anchors[32]  = 360;
        anchors[33]  = 342;
        anchors[34]  = 299;
        anchors[35]  = 389;
        anchors[36]  = 370;
        anchors[37]  = 379;
        anchors[38]  = 360;

        anchors[39]  = 311;
        anchors[40]  = 363;

        hudY    = 170;
        hudBottom  = 188;
    }

    public static final void resetCells(){
        for (int b = 0; b < 4; b++){
            // sceneryItems must already hold 4 rows of at least 9 entries.
            sceneryItems[b][7] = 10;
            sceneryItems[b][8] = 24;
        }
    }

    public static final void initPhysics(){
        // Only cases 1 and 3 allocate weatherParticles; the default keeps whatever array was already
        // there.
        switch (GameCanvas.options[11][0]) {
            case 1:
                weatherParticles = new int[10];
                difficulty2 = 23;
                shiftIndex = 95;
                for (int i = 0; i != 10; i++){
                    // Read the same way, 11264 is 32*352, so these seeds start at row 32.
                    weatherParticles[i] = 11264 + FixedMath.random(2816);
                }
                break;
            case 3:
                weatherParticles = new int[48];
                difficulty2 = 16;
                shiftIndex = 150;
                for (int i = 0; i != 48; i++){
                    // Each seed packs a position as x + y*352, with 352 the screen width: x starts
                    // at 88 and y at 24.
                    weatherParticles[i] = 88 + FixedMath.random(176) + (24 + FixedMath.random(40)) * 352;
                }
                break;
            default:
                difficulty2 = 19;
                shiftIndex = 135;
                break;
        }

        // With the default difficulty2 of 19 this is 247225/38 = 6505.
        Match.cameraX = 247225 / (difficulty2 << 1);

        // Default case: 8388608/(18*121) = 3851, which gives stepOffset 120 and adjustedStep 9359.
        int r = 0x800000 / (18 * (256 - shiftIndex));
        Match.cameraY = (247225 + (r * (difficulty2 - 11) * (1066 - (r * 11 >> 8)) >> 8)) / (difficulty2 << 1);
        // The shifted factor is difficulty2*(difficulty2-11)>>8. It is 0 for 16 and 19 and 1 for
        // 23, so only case 1 adds r*r>>8 to 0x9000.
        Match.cameraZoom = 0x9000 + (r * r >> 8) * (difficulty2 * difficulty2 - difficulty2 * 11 >> 8);
        Match.phase = r * (difficulty2 - 11) >> 8;
    }

    public static final void initStars(){
        // One colour per x, y pair, so particleColors is half the length of particleOffsets.
        particleOffsets = new int[32];
        particleColors = new int[16];
        for (int i = 0; i < 32; i += 2){
            particleColors[(i >> 1)] = FixedMath.random(0xffffff);
            particleOffsets[i] = FixedMath.random(64);
            particleOffsets[i + 1] = FixedMath.random(64);
        }
    }

    private static final boolean queueDrawable(int kind, int x, int y, int z, int mask, int dx, int dy) {
        projectPoint(x, y, z, mirrored);

        int a = screenX;
        if ((mask & 8) != 0)       a -= dx;
        else if ((mask & 1) != 0)  a -= dx >> 1;

        // mask uses Graphics anchor bits: 8 (RIGHT) shifts left by the full width and 1 (HCENTER)
        // by half. The box must overlap the 352 px width to be queued.
        if (a >= 352 || a + dx < 0) return false;

        int b = screenY;
        if ((mask & 32) != 0)      b -= dy;
        else if ((mask & 2) != 0)  b -= dy >> 1;

        // Same for 32 (BOTTOM) and 2 (VCENTER). The visible band runs from y 20, below the HUD
        // bar, to 391.
        if (b >= 391 || b + dy < 20) return false;

        // The queued screen position is the projected point before the anchor shift.
        int[] cfg = drawList[drawCount];
        cfg[0] = kind;
        cfg[1] = x;
        cfg[2] = y;
        cfg[3] = z;
        cfg[4] = screenX;
        cfg[5] = screenY;
        ++drawCount;
        return true;
    }

    public static final void projectPoint(int x, int y, int z, boolean mirrored) {
        screenX = x;

        if (mirrored) screenX = -screenX;

        // Perspective divide: larger y makes r smaller, so far points pull toward viewX. At y 0,
        // r is 3201 and x 10000 lands 488 px right of viewX; at y 16000, r is 2382.
        screenY = y * 208 >> 8; int f = y * 149 >> 8; int r = 120950784 / (screenY - -37776);
        // Only x and the depth term are scaled by r; z adds z*4091>>16 at any depth. The results
        // stay in screenX and screenY, which callers read right after each call.
        screenX = viewX + (r * screenX >> 16); screenY = viewY - (r * f + z * 4091 >> 16);
    }

    private static final void drawEdgeMarker(boolean pickup, boolean active) {
        // Marks an off-screen point at the screen edge. Top and bottom are tested before the
        // sides, so corners get the vertical arrow. Draws nothing when the last projected point is
        // on screen.
        int flip,x,y,anchor,frame; if (screenY < 20) { flip = 1; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 20;
                anchor = 17; } else if (screenY > 391) { flip = 0; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 391;
            anchor = 0x21; } else if (screenX < 0) { flip = 5; x = 0; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
                anchor = 6; } else if (screenX > 352) { flip = 6; x = 347; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
            // backdrop frames sit 10 px apart: 0 for a pickup, 10 inactive, 20 active.
            anchor = 6; } else return; if (pickup) frame = 0; else if (!active) frame = 10; else frame = 20;
        GameCanvas.graphics.drawRegion(backdrop, 0, frame, 16, 10, flip, x, y, anchor);
    }

    public static final void startFade(boolean fadeIn){
        finished = true;
        if (fadeIn){
            effectAnim.play(2,0);
            return;
        }
        effectAnim.play(1,0);
    }

    private static final void moveCamera(int x, int y, int speed, int accel, boolean active, boolean cornering) {
        int tx = x; int ty = y;
        // ty is adjusted first because the x adjustment below scales with ty.
        if (active) { ty += (screenY * -37776 << 8) / (screenY * 208 + 70397136 >> 8); }
        if (cornering) { if (ty <= -7936) ty = -7936; else if (ty >= 6912) ty = 6912; }
        if (active) { tx += screenX * (ty * 208 - -9670656) / 472464; }
        if (cornering) { if (tx < -12928) tx = -12928; else if (tx > 12928) tx = 12928; }
        // Step 4 is a frame that drawFade fills black, so the camera jumps to its target there and
        // the velocity is cleared.
        if (4 == fadeStep) { camX = tx; camY = ty; camX2 = 0; camY2 = 0; return; }
        tx -= camX; ty -= camY; int ex = tx - camX2; int ey = ty - camY2;
        // Limits the change in camera velocity to accel per call. s/d is an 8-bit fraction: accel
        // 10 and length 40 give 64, which is a quarter of ex and ey.
        int d; if ((d = FixedMath.approxLength(ex, ey)) > accel) { int s = accel << 8;
            int sx = ex * (s / d) >> 8; int sy = ey * (s / d) >> 8;
            tx = camX2 + sx;
            ty = camY2 + sy;
        }
        // Then caps the velocity itself at speed. Here d exceeds speed, so the division never sees
        // zero.
        if ((d = FixedMath.approxLength(tx, ty)) > speed) { camX2 = tx * speed / d;
            camY2 = ty * speed / d; } else { camX2 = tx; camY2 = ty; }
        camX += camX2; camY += camY2;
    }

    private static final void drawHud(){
        if ((GameCanvas.gameMode != 34) && (gameMode !=4) && (gameMode !=5)) {
            // Each half of the bar is redrawn only when its bits are set in GameCanvas.repaintFlags.
            if ((GameCanvas.repaintFlags & 0x46) != 0) { GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(176, 0, 176, 20);
                GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(176, 18, 176, 2); GameCanvas.drawText(String.valueOf(scores[0]),
                            anchors[10],anchors[11], 10); GameCanvas.drawText("-",anchors[8],anchors[9],6); GameCanvas.drawText(String.valueOf(scores[1]),
                            anchors[12],anchors[13],6); GameCanvas.graphics.drawImage(homeIcon,anchors[14],anchors[15],6);
                    GameCanvas.graphics.drawImage(awayIcon,anchors[16],anchors[17],10); }

            // carNames holds two halves, drawn in two stacked panels of e rows each.
            if (carNames != null) { int e = carNames.length >> 1; GameCanvas.graphics.setColor(0xccdaac);
                GameCanvas.graphics.fillRect(5, 0x16,174, 4 + e*(GameCanvas.bannerOffset + 4)); int g = 0x1a;
                for (int h = 0; h < e; h++) { GameCanvas.drawText(carNames[h],29,g,20);
                        g+=GameCanvas.bannerOffset + 4; } GameCanvas.graphics.setColor(0x132b31);
                GameCanvas.graphics.fillRect(5,g,174, 4 + e*(GameCanvas.bannerOffset + 4)); GameCanvas.graphics.drawImage(homeIcon,27,g,10);
                GameCanvas.graphics.drawRegion(backdrop,0,0,16, 10, 1,0xa1,g - 4,0x24);
                g+=4; GameCanvas.graphics.drawRegion(backdrop,0, 30,16,10,0,0xa1,g,20); for (int h = 0; h < e;
                        h++) { GameCanvas.drawText(carNames[e + h],29,g,20); g+=GameCanvas.bannerOffset + 4; }
                if (!paused) {
                    // The banner stays up for cueId unpaused frames, then clears itself.
                    if (--cueId == 0) { carNames = null; } }
            }

            if (elapsedTicks2 < goal) { if ((GameCanvas.repaintFlags & 0x36) != 0) {
                    GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,176, 20); GameCanvas.graphics.setColor(0x394548);
                        GameCanvas.graphics.fillRect(0, 18,176,2); int i; switch (gameMode) { case 0:
                            i = 284; break; case 1:
                            i = 285; break; case 2:
                            i = 282; break; default:
                            i = 283; }

                        GameCanvas.drawText(GameCanvas.texts[i], anchors[0],anchors[1],3); int j,t; String k;

                    // The scaled count is split by 60 into two zero-padded fields, so 90 shows as
                    // "01" and "30". Values of 6000 or more give three digits on the left.
                    t = (j = (elapsedTicks2 * cursorIndex / 12)) / 60; j = j % 60;
                        if (t < 10) {
                            k = "0" + String.valueOf(t);
                        } else {
                            k = String.valueOf(t);
                        }

                        String m = j < 10 ? "0" + String.valueOf(j) : String.valueOf(j); GameCanvas.drawText(":", anchors[2],anchors[3],6);
                        GameCanvas.drawText(k, anchors[4],anchors[5],10);
                        GameCanvas.drawText(m, anchors[6],anchors[7],6);
                    }
                    // While time remains, only the timer is drawn; after that, label 194 replaces
                    // it.
                    return; }
                GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,176, 20);
                GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(0, 18,176,2); GameCanvas.drawText(GameCanvas.texts[194],
                        60,anchors[1],3); return; }
        GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,352, 20);
        GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(0, 18,352, 2);
    }

    /**
     * Draws screen fade.
     */
    private static final void drawFade() {
        if (fadeStep > 0) { int ai,o; Image ae;
            // o is |9 - 2*fadeStep|, so steps 4 and 5 give ai 0 and a black screen. Steps 3, 2 and
            // 1 use images 0, 1 and 2, and steps 6 to 8 mirror them.
            if ((ai = (o = FixedMath.abs(9 - (fadeStep << 1))) >> 1) - 1 < 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 352, 416);
            } else {
                ae = shadeImages[ai - 1];
                for (o = 0; o < 416; o += 2) { GameCanvas.graphics.drawImage(ae,  0,o,20); } }
            // Stepping from 0 to -1 ends the fade; negative values draw nothing.
            --fadeStep; } else if (fadeStep == 0) { --fadeStep; } }

    private static final void drawScene(){
        // Timers advance when not paused, and also after game over even while paused.
        boolean r = !paused | inReplay; if (extraTable != null) {
            // The culling bounds widen the 352 px screen by half the region width, because anchor
            // 33 centres horizontally.
            int a; for (a = 0; a < farSpritePos.length; a += 2) { projectPoint(
                    farSpritePos[a],farSpritePos[a + 1],0,mirrored); if (screenX >= -8 && screenX < 360) {
                    GameCanvas.graphics.drawRegion(imageWheel,43,0,17,29,0,screenX,screenY,33);
                } } for (a = 0; a < speedTable.length; a += 2) { projectPoint(speedTable[a],speedTable[a + 1],
                    0,mirrored); if (screenX >= -15 && screenX < 367) {
                    GameCanvas.graphics.drawRegion(imageWheel,13,0,30,29,0,screenX,screenY,33);
                } } for (a = extraTable.length; a-- > 0; ) { projectPoint(speedTable[a <<
                            1],speedTable[(a << 1) + 1],0,mirrored); if (extraTable[a] >= 16) {
                        if (screenX >= -3 && screenX < 355) {
                            GameCanvas.graphics.drawRegion(imageWheel, 0,0,6,29,0,screenX,screenY,33);
                        } } else { if (screenX >= -3 && screenX < 355) {
                            GameCanvas.graphics.drawRegion(imageWheel,6,0,7,29,0,screenX,screenY,33);
                        } if (extraTable[a] == 0) { extraTable[a] = 30; } } if (r) { if (FixedMath.random(2) == 0) {
                            --extraTable[a];
                        } } } } for (int a = 0; a < 150; a += 3) { int ac;
                    // A free slot picks a random spot and is set to 6 only where Scene.tierAt
                    // gives 14 or less; otherwise it tries again next frame.
                    if ((ac = pickupTimers[a]) == 0) {
                        int x,y; projectPoint(x = -23391 + FixedMath.random(46782),
                                y = 12000 + FixedMath.random(5000),0,mirrored);
                                if (Scene.tierAt(screenX,screenY) <= 14) { pickupTimers[a] = 6;
                            pickupTimers[a + 1] = x; pickupTimers[a + 2] = y; } } else { projectPoint(pickupTimers[a + 1],
                            pickupTimers[a + 2],0,mirrored); if (screenX >= -6 && screenX < 358) {
                            // The frame follows the remaining count: 6-5, then 4-3, then 2-1.
                            if (ac >= 5) {
                            GameCanvas.graphics.drawRegion(backgroundImage2,0,0,3, 15,0,screenX,screenY,3);
                            } else if (ac >= 3) {
                            GameCanvas.graphics.drawRegion(backgroundImage2,3,0,7, 15,0,screenX,screenY,3);
                            } else {
                            GameCanvas.graphics.drawRegion(backgroundImage2,10,0, 13,15,0,screenX,screenY,3); }
                        } if (r) { --pickupTimers[a]; } } }
                for (int a = coinTimers.length; a-- > 0;) { Image ace;
                    if ((a & 1) == 0) { ace = imageFlag; } else { ace = imageNeedle; }
                        // coinTimers[a] reads curveTable pair a, so it holds at most 10 entries.
                        // Even slots draw the flag, odd slots the needle.
                        projectPoint(curveTable[a << 1],curveTable[(a << 1) + 1],0,mirrored); int ai;
                        // Frame 0 covers counts 20 to 15, then the frame changes every 5 counts.
                        // The count runs from 20 down to 0 and wraps.
                        if (coinTimers[a] >= 15) { ai = 0; } else if (coinTimers[a] >= 10) {
                            ai = 1;
                        } else if (coinTimers[a] >= 5) { ai = 2; } else { ai = 3; } if (screenX >= -40 && screenX < 352) {
                            GameCanvas.graphics.drawRegion(ace, ai * 40,0,40,36,0,screenX,screenY,0x14);
                        } if (r) { if (coinTimers[a] == 0) { coinTimers[a] = 20; } else { --coinTimers[a]; } } }
                }


    private static int lastX;
    private static int lastY;
    private static int lastZ;
    public static int matchState;
    public static Match[] squad;
    private static String hintText;
    private static int hintTimer;
    private static int hintIndex;
    private static int cameraTilt;
    public static int viewX;
    public static int viewY;
    private static boolean cameraLocked;
    private static int followX;
    private static int followY;
    private static int focusZoom;
    private static int pointZoom;
    private static int cameraSide;
    public static Match primaryPlayer;
    public static int[][] formationGrid;
    public static int[] slotIndices;
    public static Match secondaryPlayer;
    public static Image[] kitImages;
    private static int[][] drawList;
    private static int drawCount;
    private static int particleLimit;
    private static boolean effectPending;
    public static boolean closeCamera;
    private static Image homeIcon;
    private static Image awayIcon;
    private static Image barFrame;
    private static Image barFill;
    private static Image markerImage;
    private static Image figureSheet;
    private static Image figureAltSheet;
    private static Image penaltyMarks;
    private static Image shootoutPanel;
    private static Image suddenDeathPanel;
    private static Image benchImage;
    private static Image propSheet;
    private static int[] particleOffsets;
    private static int[] particleColors;
    private static Image[] shadeImages;
    private static int bannerTimer;
    private static int figureFrame;
    private static Image radarFrame;
    private static int[][] replayFrames;
    private static int replayPos;
    private static int replayWrite;
    private static int replayLength;
    public static boolean replayPaused;
    private static boolean recording;
    private static int recordTimer;
    private static int replayEndDelay;
    public static short[] layoutData;
    public static int subState;
    public static int restartType;

    public static final void renderScreen() {
        // While a state change is pending, dirtyFlags bits 0xe0 are set every frame.
        if (fadeStep >= 0) {
            GameCanvas.repaintFlags |= 0xe0;
        }
        if (inReplay) {
            // Replay playback: draw a recorded frame, then the replay controls
            GameCanvas.graphics.setColor(6842472);
            GameCanvas.graphics.fillRect(0, 391, 352, 25);
            GameCanvas.graphics.setColor(3753288);
            GameCanvas.graphics.fillRect(0, 391, 352, 2);
            GameCanvas.graphics.setClip(0, 20, 352, 371);
            int[] snapshot = replayFrames[replayPos];
            // Everything the live drawing code reads (view origin, ball, selection flags) is saved
            // here, overwritten from the snapshot and restored below, so the match resumes exactly
            // as it was.
            int savedViewX = viewX;
            int savedViewY = viewY;
            boolean savedShowSelection = autoFocus;
            boolean savedShowMarked = actionPending;
            Match savedHolder = TrackCamera.holder;
            int savedBallX = TrackCamera.ballX;
            int savedBallY = TrackCamera.ballY;
            int savedBallZ = TrackCamera.ballZ;
            int savedBallFrame = TrackCamera.ballSprite.dataPos;
            // Snapshot header: 0 and 1 are the view origin, 2 is the ball holder index or -1, and
            // 3 to 6 are ball x, y, z and sprite frame. Entries start at index 7.
            viewX = snapshot[0];
            viewY = snapshot[1];
            Scene.drawBackground();
            // The offside line comes right after clearing the frame, so every sprite covers it. It
            // runs from world y 8704 to -8704 at x frameTable[side + 2].
            if (blockedCar != null) {
                int lineX = frameTable[blockedCar.side + 2];
                projectPoint(lineX, 8704, 0, mirrored);
                int startX = screenX;
                int startY = screenY;
                projectPoint(lineX, -8704, 0, mirrored);
                GameCanvas.graphics.setColor(16776960);
                GameCanvas.graphics.drawLine(startX, startY, screenX, screenY);
            }
            autoFocus = false;
            actionPending = false;
            int holderIndex = snapshot[2];
            if (-1 == holderIndex) {
                TrackCamera.holder = null;
            } else {
                TrackCamera.holder = cars2[holderIndex];
            }
            TrackCamera.ballX = snapshot[3];
            TrackCamera.ballY = snapshot[4];
            TrackCamera.ballZ = snapshot[5];
            TrackCamera.ballSprite.dataPos = snapshot[6];
            // The first pass only positions: every player is placed and the ball prepared before
            // anything is drawn. The read position must still skip the extra word of effects and
            // players, or the entries fall out of step.
            int length = snapshot.length;
            int readPos = 7;
            while (readPos != length) {
                int entry = snapshot[readPos++];
                int drawX = snapshot[readPos++];
                int drawY = snapshot[readPos++];
                int kind = entry & 0x3f;
                switch (kind) {
                    case 0:
                    case 1:
                        readPos++;
                        continue;
                    case 2:
                        continue;
                    case 3:
                        TrackCamera.drawShadow();
                        continue;
                    default:
                        {
                            // Kinds from 0x20 up are players, so the index is the low five bits.
                            // The recorded word packs frame << 3 | flags, and the live animator is
                            // restored at once.
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[readPos++];
                            Match player = cars2[playerIndex];
                            int oldFrame = player.animator.dataPos;
                            int oldFlags = player.animator.flipFlags;
                            player.animator.dataPos = animState >> 3;
                            player.animator.flipFlags = animState & 7;
                            player.placeAt(drawX, drawY);
                            player.animator.dataPos = oldFrame;
                            player.animator.flipFlags = oldFlags;
                            continue;
                        }
                }
            }
            int drawPos = 7;
            while (drawPos != length) {
                int entry = snapshot[drawPos++];
                int drawX = snapshot[drawPos++];
                int drawY = snapshot[drawPos++];
                int kind = entry & 0x3f;
                // Bit 0x40 gives transform 0; without it the sprite is mirrored (2). This matches
                // the live pass.
                int flip = 0 == (entry & 0x40) ? 2 : 0;
                switch (kind) {
                    case 0:
                    case 1:
                        {
                            int oldFrame = effectAnim.dataPos;
                            effectAnim.dataPos = snapshot[drawPos++];
                            effectAnim.flipFlags = flip;
                            effectAnim.paint(drawX, drawY, 1 - kind, true);
                            effectAnim.dataPos = oldFrame;
                            continue;
                        }
                    case 2:
                        GameCanvas.graphics.drawImage(markerImage, drawX, drawY, 36);
                        continue;
                    case 3:
                        TrackCamera.drawBall(drawX, drawY);
                        continue;
                    default:
                        {
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[drawPos++];
                            Match player = cars2[playerIndex];
                            int oldFrame = player.animator.dataPos;
                            int oldFlags = player.animator.flipFlags;
                            player.animator.dataPos = animState >> 3;
                            player.animator.flipFlags = animState & 7;
                            player.drawAt(drawX, drawY);
                            player.animator.dataPos = oldFrame;
                            player.animator.flipFlags = oldFlags;
                            continue;
                        }
                }
            }
            drawWeather();
            viewX = savedViewX;
            viewY = savedViewY;
            autoFocus = savedShowSelection;
            actionPending = savedShowMarked;
            TrackCamera.holder = savedHolder;
            TrackCamera.ballX = savedBallX;
            TrackCamera.ballY = savedBallY;
            TrackCamera.ballZ = savedBallZ;
            TrackCamera.ballSprite.dataPos = savedBallFrame;
            GameCanvas.graphics.setClip(0, 0, 352, 416);
            GameCanvas.softkeyBack = paused ? 1 : 255;
            GameCanvas.softkeyLabel = replayPaused ? 242 : 220;
            GameCanvas.drawButtons(false);
            GameCanvas.graphics.setColor(4153199);
            GameCanvas.graphics.drawRect(90, 398, 172, 13);
            for (int row = 400; row < 410; row += 2) {
                GameCanvas.graphics.drawRegion(shadeImages[1], 0, 0, 169, 2, 0, 92, row, 20);
            }
            int barWidth;
            // Frames from the newest one (replayWrite - 1) back to replayPos. With length 100 and
            // replayWrite 50: replayPos 49 gives played 99 and the full 169 px bar, and replayPos
            // 50 gives (-1 + 100) % 100 = 99, so played is 0. One frame or none shows a full bar.
            if (replayLength > 1) {
                int played = replayLength - 1 - (replayWrite - 1 - replayPos + replayLength) % replayLength;
                barWidth = played * 169 / (replayLength - 1);
            } else {
                barWidth = 169;
            }
            GameCanvas.graphics.setColor(8363935);
            GameCanvas.graphics.fillRect(92, 400, barWidth, 10);
            int iconY;
            // Without flags 4 or 8 only a plain top bar is drawn; otherwise the HUD and
            // message line are shown.
            if (0 == (flags & 0xc)) {
                GameCanvas.graphics.setColor(6842472);
                GameCanvas.graphics.fillRect(0, 0, 352, 20);
                GameCanvas.graphics.setColor(3753288);
                GameCanvas.graphics.fillRect(0, 18, 352, 2);
                iconY = 2;
            } else {
                iconY = 22;
                drawHud();
                GameCanvas.drawText(statusText, 8, 389, 36);
            }
            // Label 241 blinks: 8 frames on, 8 off.
            if (0 == (GameCanvas.frameCount & 8)) {
                GameCanvas.drawText(GameCanvas.texts[241], 8, iconY, 20);
            }
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(294, iconY, 50, 15);
            // frame bits 4 and 8 are held rewind and forward; either one dims both the pause and
            // play icons.
            boolean rewindHeld = 0 != (GameCanvas.keyState & 4);
            boolean forwardHeld = 0 != (GameCanvas.keyState & 8);
            boolean pauseLit = !rewindHeld && !forwardHeld && replayPaused;
            boolean playLit = !rewindHeld && !forwardHeld && !replayPaused;
            // Rewind icon
            GameCanvas.graphics.setColor(rewindHeld ? 16777215 : 8355711);
            GameCanvas.graphics.fillRect(296, iconY + 7, 1, 1);
            GameCanvas.graphics.fillRect(297, iconY + 6, 1, 3);
            GameCanvas.graphics.fillRect(298, iconY + 5, 1, 5);
            GameCanvas.graphics.fillRect(299, iconY + 4, 1, 7);
            GameCanvas.graphics.fillRect(300, iconY + 3, 1, 9);
            GameCanvas.graphics.fillRect(301, iconY + 2, 1, 11);
            // Pause icon
            GameCanvas.graphics.setColor(pauseLit ? 16777215 : 8355711);
            GameCanvas.graphics.fillRect(308, iconY + 2, 2, 11);
            GameCanvas.graphics.fillRect(312, iconY + 2, 2, 11);
            // Play icon
            GameCanvas.graphics.setColor(playLit ? 16777215 : 8355711);
            GameCanvas.graphics.fillRect(320, iconY + 2, 1, 11);
            GameCanvas.graphics.fillRect(321, iconY + 3, 1, 9);
            GameCanvas.graphics.fillRect(322, iconY + 4, 1, 7);
            GameCanvas.graphics.fillRect(323, iconY + 5, 1, 5);
            GameCanvas.graphics.fillRect(324, iconY + 6, 1, 3);
            GameCanvas.graphics.fillRect(325, iconY + 7, 1, 1);
            // Slow-forward icon
            GameCanvas.graphics.setColor(forwardHeld ? 16777215 : 8355711);
            GameCanvas.graphics.fillRect(332, iconY + 2, 2, 11);
            GameCanvas.graphics.fillRect(336, iconY + 2, 1, 11);
            GameCanvas.graphics.fillRect(337, iconY + 3, 1, 9);
            GameCanvas.graphics.fillRect(338, iconY + 4, 1, 7);
            GameCanvas.graphics.fillRect(339, iconY + 5, 1, 5);
            GameCanvas.graphics.fillRect(340, iconY + 6, 1, 3);
            GameCanvas.graphics.fillRect(341, iconY + 7, 1, 1);
            // Reaching here with neither pause nor play lit means rewind is held. It steps one
            // frame back per call until the oldest frame. A replayLength of 119 is taken as a
            // wrapped ring of 120 whose oldest frame sits at replayWrite; otherwise the oldest is
            // frame 0.
            if (!pauseLit) {
                if (!playLit && !forwardHeld) {
                    int firstFrame = 119 == replayLength ? replayWrite : 0;
                    if (replayPos != firstFrame) {
                        replayPos = (replayPos + 120 - 1) % 120;
                    }
                } else {
                    int next;
                    // Slow forward advances only on odd frameCounter values, which is half speed.
                    if (forwardHeld && 0 == (GameCanvas.frameCount & 1)) {
                        next = replayPos;
                    } else {
                        next = (replayPos + 1) % 120;
                    }
                    // Next equal to replayWrite means the newest frame is on screen. An automatic
                    // replay holds it for 24 calls before ending; a manual one just pauses.
                    if (next != replayWrite) {
                        replayPos = next;
                    } else if (autoReplay) {
                        if (0 == replayEndDelay) {
                            replayEndDelay = 24;
                        } else {
                            replayEndDelay--;
                            if (0 == replayEndDelay) {
                                // Opened from the pause screen, the replay simply closes;
                                // otherwise a change to state 8 is requested.
                                if (paused) {
                                    inReplay = false;
                                } else {
                                    autoReplay = false;
                                    fadeStep = 8;
                                }
                            }
                        }
                    } else {
                        replayPaused = true;
                    }
                }
            }
            // inputState 2 leaves the replay the same way the automatic end does.
            if (GameCanvas.softkeyPressed == 2) {
                if (paused) {
                    inReplay = false;
                } else {
                    autoReplay = false;
                    fadeStep = 8;
                }
            } else if (0 == (GameCanvas.keysPressed & 0x201)) {
                // Holding rewind or forward leaves playback paused after release.
                replayPaused |= rewindHeld | forwardHeld;
            } else {
                replayPaused = !replayPaused;
                // Resuming on the last frame restarts from the oldest one. Any toggle also stops
                // an automatic replay from ending on its own.
                if ((replayPos + 1) % 120 == replayWrite) {
                    replayPos = 119 == replayLength ? replayWrite : 0;
                }
                autoReplay = false;
            }
            drawFade();
            // A pending state of 4 ends a manual replay.
            if (!autoReplay && 4 == fadeStep) {
                inReplay = false;
            }
            return;
        }
        GameCanvas.graphics.setClip(0, 20, 352, 371);
        if (!paused) {
            // Camera target priority: a tracked player, then a fixed point, then the active player
            // under the test below, then the ball.
            if (pendingCar != null && !pendingCar.active) {
                moveCamera(pendingCar.posX, pendingCar.posY, focusZoom, 8388607, false, false);
            } else if (cameraPos != null) {
                moveCamera(cameraPos[0], cameraPos[1], pointZoom, 8388607, false, false);
            } else if (difficulty3 != 1 && difficulty3 != 9 && playerCar != null && !playerCar.active
                    && ((playerCar.flags & 1) == 0 && (playerCar.statusFlags & 2) != 0
                    && (playerCar.state != 38 || (0x1f8270L & 1L << playerCar.commandArg) == 0L)
                    || (playerCar.flags & 1) != 0 && TrackCamera.holder != null)) {
                int cos = FixedMath.cos(playerCar.angle);
                int sin = FixedMath.sin(playerCar.angle);
                // forward is the velocity component along the facing, on the same scale as
                // speed·cosThreshold. The test is true when the player moves more than angle 12
                // away from its facing, which locks the camera.
                int forward = playerCar.velX * cos + playerCar.velY * sin;
                int speed = FixedMath.hypot(playerCar.velX, playerCar.velY);
                int dx = playerCar.posX - followX;
                int dy = playerCar.posY - followY;
                projectPoint(playerCar.posX, playerCar.posY, 0, mirrored);
                if ((playerCar.flags & 1) == 0 && forward < speed * cosThreshold
                        || (playerCar.flags & 1) != 0 && playerCar.state == 38
                        && (0xfe8002000L & 1L << playerCar.commandArg) != 0L) {
                    followLocked = true;
                }
                // The lock is dropped when the projection comes within 45 px of the sides (45..307
                // of 352) or top, or passes y 371. It is also dropped when the player drifts from
                // the follow point by more than 768 units (768² = 589824), or 512 in the close
                // camera (512² = 262144).
                if (screenX < 45 || screenX > 307 || screenY < 45 || screenY > 371
                        || !closeCamera && dx * dx + dy * dy > 589824
                        || closeCamera && dx * dx + dy * dy > 262144) {
                    followLocked = false;
                }
                if (!followLocked) {
                    followX = playerCar.posX;
                    followY = playerCar.posY;
                    // screenX and screenY are overwritten with an offset just before moveCamera;
                    // the projection above is not needed after the edge test.
                    screenY = 0;
                    if (closeCamera) {
                        if (playerCar.side == 0) {
                            screenX = 35;
                        } else {
                            screenX = -35;
                        }
                        int zoomTarget;
                        int zoomLimit;
                        if ((playerCar.flags & 1) != 0 && TrackCamera.holder != null
                                && (playerCar.animator.tableIndex >> 1 == 52
                                || playerCar.animator.tableIndex >> 1 == 46
                                || playerCar.animator.tableIndex >> 1 == 51)) {
                            zoomTarget = 42;
                            zoomLimit = 8388607;
                        } else {
                            zoomTarget = 213;
                            zoomLimit = 104;
                        }
                        cameraSide = playerCar.side;
                        moveCamera(playerCar.posX, playerCar.posY, zoomTarget, zoomLimit, true, true);
                    } else {
                        // The horizontal lead follows the facing's cos. It is cos·352/3 >> 9,
                        // about 58·cos/256, when the player is short of x 4480 (x negated for side
                        // 1) or faces back. It is cos·352 >> 10 = 88·cos/256 past 9216 facing
                        // forward.
                        if (playerCar.side == 0 && (cos < 0 || playerCar.posX < 4480)
                                || playerCar.side == 1 && (cos > 0 || playerCar.posX > -4480)) {
                            screenX = cos * 352 / 3 >> 9;
                        } else if (playerCar.side == 0 && cos > 0 && playerCar.posX > 9216
                                || playerCar.side == 1 && cos < 0 && playerCar.posX < -9216) {
                            screenX = cos * 352 >> 10;
                        } else {
                            // Between 4480 and 9216 the lead blends linearly. along runs 0..4736
                            // and 1212416 = 4736·256, so at along 2368 the factor is 73·cos/256.
                            int along;
                            if (playerCar.side == 0) {
                                along = playerCar.posX;
                            } else {
                                along = -playerCar.posX;
                            }
                            along -= 4480;
                            screenX = ((4736 - along) * 58 + along * 88) * cos / 1212416;
                        }
                        moveCamera(playerCar.posX, playerCar.posY, 320, 187, true, true);
                    }
                }
            } else if (difficulty3 != 1 && difficulty3 != 9 && closeCamera) {
                if (cameraSide == 0) {
                    screenX = 35;
                } else {
                    screenX = -35;
                }
                screenY = 0;
                moveCamera(TrackCamera.ballX, TrackCamera.ballY, 533, 256, true, true);
            } else {
                moveCamera(TrackCamera.ballX, TrackCamera.ballY, 533, 215, false, true);
            }
            int pan;
            if (!mirrored) {
                pan = camX;
            } else {
                pan = -camX;
            }
            // Depth and height are the zoom times 208/256 and 149/256. For zoom 256: depth 208,
            // height 149, scale 120950784 / 37984 = 3184, and viewY = 208 + (3184·149 >> 16) - 3 =
            // 212. 176 and 208 are the centre of the 352×416 screen.
            int depth = camY * 208 >> 8;
            int height = camY * 149 >> 8;
            int scale = 120950784 / (depth + 37776);
            viewX = 176 - (scale * pan >> 16);
            viewY = 208 + (scale * height >> 16) - 3;
            Scene.advanceCrowd();
        }
        Scene.drawBackground();
        drawCount = 0;
        int effectCount = 0;
        int length = sceneryItems.length;
        // Scenery item layout: 0 kind, 1 to 3 world x, y, z, 4 anchor flags, 5 and 6 screen
        // offset, 7 and 8 width and height. Flags follow Graphics anchors: 8 right, 1 centred,
        // 0x20 bottom, 2 vertically centred.
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            short[] item = sceneryItems[length];
            projectPoint(item[1], item[2], item[3], false);
            short itemFlags = item[4];
            int left = screenX + item[5];
            if ((itemFlags & 8) != 0) {
                left -= item[7];
            } else if ((itemFlags & 1) != 0) {
                left -= item[7] >> 1;
            }
            boolean visible;
            // Only items overlapping the play area (x 0..351, y 20..390) are queued.
            if (left < 352 && left + item[7] >= 0) {
                int top = screenY + item[6];
                if ((itemFlags & 0x20) != 0) {
                    top -= item[8];
                } else if ((itemFlags & 2) != 0) {
                    top -= item[8] >> 1;
                }
                if (top < 391 && top + item[8] >= 20) {
                    // A drawList entry holds kind, world x, y, z, then projected screen x and y.
                    int[] entry = drawList[drawCount];
                    entry[0] = item[0];
                    entry[1] = item[1];
                    entry[2] = item[2];
                    entry[3] = item[3];
                    entry[4] = screenX;
                    entry[5] = screenY;
                    drawCount++;
                    visible = true;
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
            // Effects are counted because each adds a frame word to the replay record.
            if (visible) {
                switch (drawList[drawCount - 1][0]) {
                    case 0:
                    case 1:
                        effectCount++;
                        continue;
                    default:
                        continue;
                }
            }
        }
        int holderIndex = -1;
        int sceneryCount = drawCount;
        int index = cars2.length;
        while (true) {
            int remaining = index;
            index = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            Match player = cars2[index];
            if (!player.active && player.frameCounter != 0) {
                if (TrackCamera.holder == player) {
                    holderIndex = index;
                }
                if (queueDrawable(0x20 | index, player.posX, player.posY, 0, player.animator.anchor, 36, 36)) {
                    player.updateDirection();
                    // drawMode 1 players are drawn at once and taken off the list. They lie under
                    // everything sorted below and are not recorded.
                    if (player.frameCounter == 1) {
                        player.drawAt(drawList[drawCount - 1][4], drawList[drawCount - 1][5]);
                        drawCount--;
                        continue;
                    }
                    player.placeAt(drawList[drawCount - 1][4], drawList[drawCount - 1][5]);
                    continue;
                }
                // A player that was not queued gets no sprite. Only the selected player (steady)
                // or the marked one (flashing on odd animFrame) gets an edge marker.
                player.finishFrame();
                boolean selected;
                boolean flashing;
                if (autoFocus && player == focusCar) {
                    selected = true;
                    flashing = false;
                } else {
                    if (!actionPending || player != leftFocusCar) {
                        continue;
                    }
                    selected = false;
                    if ((player.animFrame & 1) != 0) {
                        flashing = true;
                    } else {
                        flashing = false;
                    }
                }
                drawEdgeMarker(selected, flashing);
            }
        }
        // Counted before the ball is queued, so only players add the extra animation word.
        int playerCount = drawCount - sceneryCount;
        if (TrackCamera.holder == null) {
            queueDrawable(3, TrackCamera.ballX, TrackCamera.ballY, TrackCamera.ballZ, 3, 0, 0);
            TrackCamera.drawShadow();
        }
        int writePos = 7;
        // Exact size of a replay record: 7 header ints, 3 per queued item, and one extra int per
        // player and per scenery effect (kinds 0 and 1). Playback reads until its position equals
        // the length, so any new write must be counted here or every later entry is misread.
        int[] record = new int[7 + drawCount * 3 + playerCount + effectCount];
        // A recordTimer of 0 records without limit. Otherwise recording stops when the timer
        // counts down to zero.
        boolean recordFrame = !paused && recording;
        if (recordFrame) {
            if (0 != recordTimer) {
                recordTimer--;
                if (0 == recordTimer) {
                    recording = false;
                }
            }
            record[0] = viewX;
            record[1] = viewY;
            record[2] = holderIndex;
        }
        if (difficulty3 == 0) {
            projectPoint(15500, 12666, 0, mirrored);
            if (!mirrored) {
                // The bench is 92×42. Unmirrored it is anchored top-left and shown for x -92..351;
                // mirrored it is flipped and anchored top-right, so x 0..443.
                if (screenX >= -92 && screenX < 352) {
                    GameCanvas.graphics.drawImage(benchImage, screenX, screenY, 20);
                }
            } else if (screenX >= 0 && screenX < 444) {
                GameCanvas.graphics.drawRegion(benchImage, 0, 0, 92, 42, 2, screenX, screenY, 24);
            }
        }
        if (drawCount > 0) {
            int effectIndex = -1;
            int ballIndex = -1;
            int end = drawCount;
            // The scan runs downward, so effectIndex and ballIndex end at the lowest index of
            // their kind. Only one kind-1 effect is taken out of the sort.
            int scan = end;
            while (true) {
                int remaining = scan;
                scan = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                int type = drawList[scan][0];
                if (type == 1) {
                    effectIndex = scan;
                    continue;
                }
                if (type == 3) {
                    ballIndex = scan;
                }
            }
            // Effects, and a ball above them, are drawn last
            if (effectIndex != -1) {
                // The ball moves to the very end only when its z is at least the effect's, so it
                // is drawn over the effect, which takes the slot before it.
                if (ballIndex != -1 && drawList[ballIndex][3] >= drawList[effectIndex][3]) {
                    int[] swap = drawList[--end];
                    drawList[end] = drawList[ballIndex];
                    drawList[ballIndex] = swap;
                }
                int[] swap = drawList[--end];
                drawList[end] = drawList[effectIndex];
                drawList[effectIndex] = swap;
            }
            // Depth sort the rest by y
            while (true) {
                int remaining = end;
                end = remaining - 1;
                if (remaining <= 1) {
                    break;
                }
                int other = end;
                while (true) {
                    int left = other;
                    other = left - 1;
                    if (left <= 0) {
                        break;
                    }
                    if (drawList[other][2] < drawList[end][2]) {
                        int[] swap = drawList[other];
                        drawList[other] = drawList[end];
                        drawList[end] = swap;
                    }
                }
            }
            for (int n = 0; n < drawCount; n++) {
                if (recordFrame) {
                    // The entry word keeps the kind in its low six bits. Bit 0x40 is set when
                    // world x is at most zero, and playback turns that back into the unflipped
                    // transform.
                    record[writePos++] = drawList[n][0] | (drawList[n][1] <= 0 ? 64 : 0);
                    record[writePos++] = drawList[n][4];
                    record[writePos++] = drawList[n][5];
                }
                int type = drawList[n][0];
                switch (type) {
                    case 0:
                    case 1:
                        // World x at most zero paints unflipped, otherwise mirrored. The same test
                        // sets bit 0x40 in the record.
                        if (drawList[n][1] <= 0) {
                            effectAnim.flipFlags = 0;
                        } else {
                            effectAnim.flipFlags = 2;
                        }
                        effectAnim.paint(drawList[n][4], drawList[n][5], 1 - type, true);
                        if (recordFrame) {
                            record[writePos++] = effectAnim.dataPos;
                        }
                        break;
                    case 2:
                        GameCanvas.graphics.drawImage(markerImage, drawList[n][4], drawList[n][5], 36);
                        break;
                    case 3:
                        TrackCamera.drawBall(drawList[n][4], drawList[n][5]);
                        break;
                    default:
                        {
                            int playerIndex = drawList[n][0] & 0x1f;
                            Match player = cars2[playerIndex];
                            if (recordFrame) {
                                record[writePos++] = player.animator.dataPos << 3 | player.animator.flipFlags;
                            }
                            player.drawAt(drawList[n][4], drawList[n][5]);
                            break;
                        }
                }
            }
        }
        if (effectPending && !paused) {
            if (effectAnim.isFinished()) {
                effectAnim.play(0, 0);
                effectPending = false;
            } else {
                effectAnim.update();
            }
        }
        if (recordFrame) {
            // The array is stored before the ball fields are filled. The slot holds the same
            // array, so the writes below still land in the saved frame.
            replayFrames[replayWrite] = record;
            // replayWrite wraps at 120. replayLength only grows and keeps the largest write index
            // seen.
            replayLength = FixedMath.max(replayWrite = (replayWrite + 1) % 120, replayLength);
            record[3] = TrackCamera.ballX;
            record[4] = TrackCamera.ballY;
            record[5] = TrackCamera.ballZ;
            record[6] = TrackCamera.ballSprite.dataPos;
        }
        if (figureSheet != null && pendingCar != null) {
            projectPoint(TrackCamera.ballX, TrackCamera.ballY + 128, 0, mirrored);
            Image sheet;
            int step;
            // The figure uses 15×37 columns: steps 0 to 13 use column 0, 14 to 15 column 1, 16 to
            // 17 column 2, 18 to 25 column 3, 26 to 27 column 2, and 28 on column 1.
            if (figureAltSheet != null && figureFrame >= 30) {
                sheet = figureAltSheet;
                step = figureFrame - 32 + 14;
            } else {
                sheet = figureSheet;
                step = figureFrame;
            }
            int column;
            if (step < 14) {
                column = 0;
            } else if (step >= 16) {
                if (step < 18) {
                    column = 2;
                } else if (step < 26) {
                    column = 3;
                } else if (step < 28) {
                    column = 2;
                } else {
                    column = 1;
                }
            } else {
                column = 1;
            }
            // Frames stop once column 3 shows on the last sheet. With one sheet that is
            // figureFrame 18. With the alt sheet, the first sheet plays to 29, switches at 30
            // (step 12) and holds at 36 (step 18).
            if (!paused && (column < 3 || figureAltSheet != null && sheet != figureAltSheet)) {
                figureFrame++;
            }
            int transform;
            // The figure is unflipped when blinkTimer > 0 on an unmirrored pitch, or ≤ 0 on a
            // mirrored one.
            if (blinkTimer > 0 ^ mirrored) {
                transform = 0;
            } else {
                transform = 2;
            }
            GameCanvas.graphics.drawRegion(sheet, column * 15, 0, 15, 37, transform, screenX, screenY, 36);
        }
        if (difficulty3 == 0) {
            // propPositions holds triples: world x, world y and the prop's 18 px column in
            // propSheet. The centred anchor is why x -9..360 counts as visible.
            for (int n = 0; n < propPositions.length; n += 3) {
                projectPoint(propPositions[n], propPositions[n + 1], 0, mirrored);
                if (screenX >= -9 && screenX < 361) {
                    int transform;
                    if (!mirrored) {
                        transform = 0;
                    } else {
                        transform = 2;
                    }
                    GameCanvas.graphics.drawRegion(propSheet, propPositions[n + 2] * 18, 0, 18, 33, transform,
                            screenX, screenY, 17);
                }
            }
            projectPoint(80, 6200, 350, mirrored);
            GameCanvas.graphics.drawRegion(TrackCamera.ballImage, 0, 0, 4, 4, 0, screenX, screenY, 20);
            drawScene();
        } else if (difficulty3 == 13 && (difficulty & 3) == 0) {
            drawScene();
        }
        // Particles are 16 points, each repeated on a 64 px grid shifted by the view so they
        // scroll with the camera. With difficulty 4 the lower edge grows 3 px per unpaused frame
        // from particleLimit. The bottom is capped at 391.
        if ((difficulty & 8) != 0) {
            particleLimit = 20;
        } else if (GameCanvas.options[11][0] == 3) {
            particleLimit = 20;
        } else {
            int bottom;
            if ((difficulty & 4) == 0) {
                bottom = viewY - Scene.standHeight;
            } else {
                bottom = particleLimit;
                if (!paused) {
                    particleLimit += 3;
                }
            }
            if (bottom > 391) {
                bottom = 391;
            }
            boolean drift = !paused | inReplay;
            for (int n = 0; n < 32; n += 2) {
                if (drift) {
                    particleOffsets[n] += FixedMath.random(3) - 1;
                    particleOffsets[n + 1] += FixedMath.random(3);
                }
                int startX = (particleOffsets[n] + viewX) & 0x3f;
                int startY = ((particleOffsets[n + 1] + viewY) & 0x3f) + 20;
                GameCanvas.graphics.setColor(particleColors[n >> 1]);
                for (int py = startY; py < bottom; py += 64) {
                    for (int px = startX; px < 352; px += 64) {
                        GameCanvas.graphics.fillRect(px - 1, py - 1, 2, 2);
                    }
                }
            }
        }
        drawWeather();
        GameCanvas.graphics.setClip(0, 0, 352, 416);
        if ((difficulty & 8) != 0) {
            drawHud();
            if ((GameCanvas.repaintFlags & 0x86) != 0) {
                GameCanvas.graphics.setColor(6842472);
                GameCanvas.graphics.fillRect(0, 391, 352, 25);
                GameCanvas.graphics.setColor(3753288);
                GameCanvas.graphics.fillRect(0, 391, 352, 2);
                GameCanvas.graphics.setColor(1256241);
                GameCanvas.graphics.fillRect(anchors[21], anchors[22], 146, 20);
                if (autoFocus && focusCar != null) {
                    GameCanvas.drawText(focusCar.label, anchors[23], anchors[24], 6);
                    if ((focusCar.fireMode & 8) != 0) {
                        GameCanvas.graphics.setColor(16770048);
                        GameCanvas.graphics.fillRect(anchors[25], anchors[26], 10, GameCanvas.bannerOffset);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(anchors[25], anchors[26], 10, GameCanvas.bannerOffset - 1);
                    }
                }
            }
            // Patience 256 fills anchors[20] pixels; 128 fills half.
            if (autoFocus && focusCar != null && Match.patience > 0) {
                int barX = anchors[18];
                int barY = anchors[19];
                GameCanvas.graphics.drawImage(barFrame, barX, barY, 20);
                GameCanvas.graphics.drawRegion(barFill, 0, 0, anchors[20] * Match.patience >> 8, 3, 0, barX + 1,
                        barY + 1, 20);
            }
            if (gameMode == 4 && penaltyMarks != null) {
                // Penalty shoot-out: five kicks per side
                GameCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 1, anchors[27], anchors[29], 40);
                GameCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 0, anchors[27], anchors[30], 40);
                int iconX = anchors[28] + 12;
                GameCanvas.graphics.drawImage(homeIcon, iconX, anchors[32], 3);
                GameCanvas.graphics.drawImage(awayIcon, iconX, anchors[31], 3);
                int markX = anchors[28] + 25;
                // Shoot-out results sit in scores[2] and scores[3], two bits per kick from bit 8
                // (kick n at bits 8 + 2n). 1 and 2 pick the two mark icons, and 0 leaves the slot
                // empty.
                for (int n = 0; n < 5; n++) {
                    int homeMark = (scores[2] >> (8 + (n << 1))) & 3;
                    int awayMark = (scores[3] >> (8 + (n << 1))) & 3;
                    int centerX = markX + 8;
                    if (homeMark == 1) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, anchors[32], 3);
                    } else if (homeMark == 2) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, anchors[32], 3);
                    }
                    if (awayMark == 1) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, anchors[31], 3);
                    } else if (awayMark == 2) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, anchors[31], 3);
                    }
                    markX += 18;
                }
            } else if (gameMode == 5 && penaltyMarks != null) {
                GameCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 1, anchors[33], anchors[35], 40);
                GameCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 0, anchors[33], anchors[36], 40);
                int iconX = anchors[34] + 12;
                GameCanvas.graphics.drawImage(homeIcon, iconX, anchors[38], 3);
                GameCanvas.graphics.drawImage(awayIcon, iconX, anchors[37], 3);
                int markX = anchors[34] + 25 + 8;
                // Sudden death reads the pair after the five kicks, bits 18 and 19.
                int homeMark = scores[2] >> 18 & 3;
                int awayMark = scores[3] >> 18 & 3;
                if (homeMark == 1) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, anchors[38], 3);
                } else if (homeMark == 2) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, anchors[38], 3);
                }
                if (awayMark == 1) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, anchors[37], 3);
                } else if (awayMark == 2) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, anchors[37], 3);
                }
            } else if (GameCanvas.options[3][0] == 1) {
                GameCanvas.graphics.setClip(0, 20, 352, 371);
                // One corner image is drawn four times, mirrored and rotated around anchors[39],
                // anchors[40], to form the whole frame.
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 2, anchors[39] + 1, anchors[40] + 1, 40);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 0, anchors[39], anchors[40] + 1, 36);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 3, anchors[39] + 1, anchors[40], 24);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 1, anchors[39], anchors[40], 20);
                // Team draw order swaps every 16 frames so neither team's dots always hide the
                // other's. While paused the order is fixed.
                if (!paused && 0 != (GameCanvas.frameCount & 0x10)) {
                    drawMarkers(0);
                    drawMarkers(1);
                } else {
                    drawMarkers(1);
                    drawMarkers(0);
                }
                toScreen(TrackCamera.ballX, TrackCamera.ballY);
                drawCursor(cursorScreenX, cursorScreenY);
                GameCanvas.graphics.setClip(0, 0, 352, 416);
            }
        } else {
            GameCanvas.graphics.setColor(6842472);
            GameCanvas.graphics.fillRect(0, 0, 352, 20);
            GameCanvas.graphics.fillRect(0, 391, 352, 25);
            GameCanvas.graphics.setColor(3753288);
            GameCanvas.graphics.fillRect(0, 18, 352, 2);
            GameCanvas.graphics.fillRect(0, 391, 352, 2);
        }
        GameCanvas.drawProgress(208);
        if (GameCanvas.gameMode == 34 && GameCanvas.options[15][0] != 2) {
            // level picks row 0 or 1 of hintLabelIds, so itemTable[4][0] must be 1 or 2.
            int level = GameCanvas.options[4][0] - 1;
            int previousHint = hintIndex;
            // When difficulty3 differs from lastScreenMode, a state-specific hint is chosen. Indices
            // differ per level because the rows differ in length.
            if (difficulty3 != lastScreenMode) {
                switch (lastScreenMode) {
                    case 6:
                    case 10:
                        if (level == 0) {
                            hintIndex = 11;
                            break;
                        }
                        hintIndex = 14;
                        break;
                    case 9:
                        if (level == 0) {
                            hintIndex = 9;
                            break;
                        }
                        hintIndex = 12;
                        break;
                    case 11:
                        if (level == 0) {
                            hintIndex = 12;
                            break;
                        }
                        hintIndex = 15;
                        break;
                    default:
                        break;
                }
            } else if (hintTimer > 52) {
                if (flaggedUnits[0] != null && previousHint != 5) {
                    hintIndex = 5;
                } else if (hintIndex >= hintLabelIds[level].length - 1) {
                    hintIndex = 0;
                } else {
                    hintIndex++;
                }
            }
            if (previousHint != hintIndex) {
                hintTimer = 0;
                int labelId = hintLabelIds[level][hintIndex];
                hintText = GameCanvas.texts[labelId];
            } else if (!paused) {
                hintTimer++;
            }
            // '|' separates lines; 10 px is padding.
            int boxHeight = GameCanvas.measureBlock(hintText, '|') + 10;
            GameCanvas.graphics.setColor(1256241);
            GameCanvas.graphics.fillRect(0, 0, 352, boxHeight);
            if (hintTimer < 48) {
                GameCanvas.drawWrappedText(hintText, '|', 176, boxHeight >> 1, 3);
            }
        }
        // The banner plays over the last 48 timer values. The band opens over 47 to 45 (10, 20, 30
        // px), stays 30 px, and closes over 3 to 1. At 46 it is (48 - 46)·30/3 = 20 px, centred on
        // y 287.
        if (0 != bannerTimer) {
            if (bannerTimer <= 48) {
                int bandHeight;
                if (bannerTimer >= 45) {
                    bandHeight = (48 - bannerTimer) * 30 / 3;
                } else if (3 < bannerTimer) {
                    bandHeight = 30;
                } else {
                    bandHeight = bannerTimer * 30 / 3;
                }
                int bandTop = 287 - (bandHeight >> 1);
                int bandBottom = bandTop + bandHeight;
                for (int row = bandTop; row < bandBottom; row += 2) {
                    GameCanvas.graphics.drawImage(GameCanvas.backdrop, 0, row, 20);
                }
                if (3 < bannerTimer && bannerTimer < 45) {
                    int textX = 0;
                    int textWidth = GameCanvas.measureText(statusText) + 2;
                    int lineWidth;
                    // The lines and caption slide in over 44 to 43, stay from 42 to 7, and slide
                    // out over 6 to 4. At 44 a line is (45 - 44)·352/3 = 117 px.
                    if (bannerTimer > 42) {
                        lineWidth = (45 - bannerTimer) * 352 / 3;
                        if (GameCanvas.gameMode != 35) {
                            textX = (45 - bannerTimer) * textWidth / 3;
                        }
                    } else if (bannerTimer > 6) {
                        lineWidth = 352;
                        if (GameCanvas.gameMode != 35) {
                            textX = textWidth;
                        }
                    } else {
                        lineWidth = (bannerTimer - 3) * 352 / 3;
                        if (GameCanvas.gameMode != 35) {
                            textX = (bannerTimer - 3) * textWidth / 3;
                        }
                    }
                    GameCanvas.graphics.setColor(13028242);
                    GameCanvas.graphics.fillRect(352 - lineWidth, bandTop - 1, lineWidth, 1);
                    GameCanvas.graphics.fillRect(0, bandBottom, lineWidth, 1);
                    // flags 4 slides the caption in from the right, otherwise from the left.
                    // The backdrop on every other row gives a striped shade behind it.
                    if (GameCanvas.gameMode != 35) {
                        if ((flags & 4) != 0) {
                            textX = 352 - textX;
                        } else {
                            textX -= textWidth;
                        }
                        for (int row = 0; row < 10; row += 2) {
                            GameCanvas.graphics.drawRegion(GameCanvas.backdrop, 0, 0, textWidth, 2, 0, textX,
                                    bandBottom + 10 + row, 20);
                        }
                    }
                    if (lineWidth == 352) {
                        GameCanvas.graphics.drawImage(GameCanvas.leftHudImage, 45, 287, 6);
                        GameCanvas.graphics.drawImage(GameCanvas.checkedIcon, 307, 287, 10);
                        if (GameCanvas.gameMode == 35) {
                            // Goal counts are the low byte of scores[2] and scores[3]; in phase 5
                            // scores[4] and scores[5] are added.
                            int homeGoals = scores[2] & 0xff;
                            int awayGoals = scores[3] & 0xff;
                            if (gameMode == 5) {
                                homeGoals += scores[4];
                                awayGoals += scores[5];
                            }
                            GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleFontMap);
                            GameCanvas.drawText(String.valueOf(homeGoals), 100, 287, 6);
                            GameCanvas.drawText(String.valueOf(awayGoals), 252, 287, 10);
                            GameCanvas.setFont(GameCanvas.font, GameCanvas.fontMap);
                            GameCanvas.drawText("-", 176, 287, 3);
                        } else {
                            GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleFontMap);
                            // A score blinks every 4 frames while its flags bit is set (8 for
                            // the left score, 4 for the right), and stays steady while paused.
                            if (paused || 0 == (flags & 8) || 0 == (GameCanvas.frameCount & 4)) {
                                GameCanvas.drawText(String.valueOf(scores[0]), 100, 287, 6);
                            }
                            if (paused || 0 == (flags & 4) || 0 == (GameCanvas.frameCount & 4)) {
                                GameCanvas.drawText(String.valueOf(scores[1]), 252, 287, 10);
                            }
                            GameCanvas.setFont(GameCanvas.font, GameCanvas.fontMap);
                            GameCanvas.drawText("-", 176, 287, 3);
                            GameCanvas.drawText(statusText, textX + 1, bandBottom + 10 + 2, 20);
                        }
                    }
                }
            }
            if (!paused) {
                bannerTimer--;
            }
        }
        drawFade();
        if (!paused && !inReplay) {
            if ((difficulty & 8) == 0) {
                GameCanvas.softkeyLabel = -1;
                GameCanvas.softkeyBack = 255;
                GameCanvas.drawButtons(false);
            }
            // The corner marker blinks: 8 frames on, 8 off.
            if (0 == (GameCanvas.frameCount & 8)) {
                GameCanvas.graphics.setColor(1256241);
                GameCanvas.graphics.fillRect(348, 414, 1, 1);
                GameCanvas.graphics.fillRect(347, 413, 3, 1);
                GameCanvas.graphics.fillRect(346, 412, 5, 1);
                GameCanvas.graphics.fillRect(345, 411, 7, 1);
            }
        }
        if (paused) {
            // Dim the whole screen while paused
            for (int row = 0; row < 416; row += 2) {
                GameCanvas.graphics.drawImage(shadeImages[1], 0, row, 20);
            }
            return;
        }
        // The pause key is read after drawing, so the dimmed screen first shows next frame. Bit
        // 0x200 is also one of the keys that toggle replay pause.
        if ((GameCanvas.keysPressed & 0x200) != 0) {
            paused = true;
        }
    }


    private static final int randomSeed = FixedMath.randomBits(12);
    /**
     * Eight (dx, dy) pairs, one per neighbouring cell, with the centre left out. They are read
     * from the end two at a time.
     */
    public static final int[] turnDeltas = {2, 1, 0, 1, -2, 1};
    private static int tickAccum;
    public static int currentIndex;
    public static Match[] trackedUnits;
    private static int frameTick;
    public static int focusTimer;
    public static boolean autoFocus;
    public static boolean actionPending;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int[] weatherParticles;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;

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
            shorts[idx] = (short) ((GameCanvas.resourceData[idx << 1] & 0xff) << 8 | GameCanvas.resourceData[(idx << 1) + 1] & 0xff);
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
        int frameCount = (GameCanvas.resourceData[0] & 0xff) << 8 | GameCanvas.resourceData[1] & 0xff;
        int pos = 2;
        int[] frameOffsets = new int[frameCount];
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            frameOffsets[frameIdx] = (GameCanvas.resourceData[pos] & 0xff) << 8 | GameCanvas.resourceData[pos + 1] & 0xff;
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
                frameLen = GameCanvas.resourceData.length - frameOffsets[frameIdx];
            }
            if (frameLen > 0) {
                // Copy the shared 48-byte block into the frame at offset 41
                System.arraycopy(GameCanvas.kitData, 0, GameCanvas.resourceData, frameOffsets[frameIdx] + 41, 48);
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
                        crc = GameCanvas.crcTable[(crc ^ GameCanvas.resourceData[p]) & 0xff] ^ crc >>> 8;
                        p++;
                    }
                    crc = ~crc;
                    GameCanvas.resourceData[crcPos] = (byte) (crc >> 24);
                    GameCanvas.resourceData[crcPos + 1] = (byte) (crc >> 16);
                    GameCanvas.resourceData[crcPos + 2] = (byte) (crc >> 8);
                    GameCanvas.resourceData[crcPos + 3] = (byte) crc;
                    frames[index] = Image.createImage(GameCanvas.resourceData, start, len);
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
        if (paused && 17 != GameCanvas.currentState || 0 == (GameCanvas.frameCount & 8)) {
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
            GameCanvas.graphics.setColor(colorTable[0]);
            GameCanvas.graphics.drawRect(x - 1, y - 2, 2, 4);
            GameCanvas.graphics.drawRect(x - 2, y - 1, 4, 2);
            GameCanvas.graphics.setColor(colorTable[1]);
            GameCanvas.graphics.fillRect(x - 1, y - 1, 3, 3);
            return;
        }
        // Style 1 uses colorTable 0 and 1, and style 2 uses 2 and 3. Styles above 2 index past
        // the array.
        int colorIndex = style - 1 << 1;
        GameCanvas.graphics.setColor(colorTable[colorIndex]);
        GameCanvas.graphics.drawRect(x - 1, y - 1, 2, 2);
        GameCanvas.graphics.setColor(colorTable[colorIndex + 1]);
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
            if (!(unit = cars2[index]).active) {
                toScreen(unit.posX, unit.posY);
                int style;
                if (autoFocus && unit == focusCar || actionPending && unit == leftFocusCar) {
                    style = 0;
                } else if (unit.side == 0) {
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
        replayFrames = new int[120][];
        replayWrite = 0;
        replayLength = 0;
        recording = false;
    }

    public static final boolean startReplay(boolean loop) {
        // This returns false if nothing has been recorded or resetRecording has not run yet.
        if (replayLength > 0 && null != replayFrames) {
            inReplay = true;
            replayPaused = false;
            // Only when exactly 119 records exist does playback begin at replayWrite; otherwise it
            // begins at slot 0.
            replayPos = 119 == replayLength ? replayWrite : 0;
            autoReplay = loop;
            replayEndDelay = 0;
            return true;
        }
        return false;
    }

    /** Draws the level's falling-particle overlay (type 1: streaks, type 3: flakes). */
    private static final void drawWeather() {
        switch (GameCanvas.options[11][0]) {
            case 1:
                {
                    GameCanvas.graphics.setColor(10726326);
                    boolean moving = !paused | inReplay;
                    for (int drop = 0; 5 != drop; drop++) {
                        int length;
                        int slant = (length = 3 + (drop >> 1)) * viewX >> 11;
                        if (moving) {
                            // Each tick a drop falls `length` rows, shifts by its slant and
                            // jitters by -1 to 1. Lengths are 3, 3, 4, 4 and 5.
                            weatherParticles[drop] += FixedMath.random(3) - 1 + slant + length * 352;
                        }
                        // The spacing comes from the second half of weatherParticles. It must be
                        // nonzero, so that half needs 5 entries for rain and 24 for flakes.
                        int step = weatherParticles[drop + 5];
                        // pos packs x + y * 352 into one value. 130592 is 352 * 371, so this
                        // covers 371 rows drawn from y = 20. For example, pos 1000 is drawn at
                        // (296, 22).
                        for (int pos = (weatherParticles[drop] + viewX + viewY * 352) % step; pos < 130592; pos += step) {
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
                    int drift = viewX >> 9;
                    boolean moving = !paused | inReplay;
                    for (int flake = 0; 24 != flake; flake++) {
                        if (moving) {
                            weatherParticles[flake] += FixedMath.random(3) - 1 + drift + FixedMath.random(3) * 352;
                        }
                        int size;
                        // Only flakes 0 and 1 are drawn 2 pixels wide.
                        if (0 == (flake & 0xe)) {
                            size = 2;
                        } else {
                            size = 1;
                        }
                        int step = weatherParticles[flake + 24];
                        for (int pos = (weatherParticles[flake] + viewX + viewY * 352) % step; pos < 130592; pos += step) {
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
        flaggedUnits = new Match[2];
        (cachedIndices = new int[2])[0] = -1;
        cachedIndices[1] = -1;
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
            GameCanvas.repaintFlags |= 0x80;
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
        } else if (focusCar == null || cooldowns[0][5] == 0 || (focusCar.statusFlags & 0x4) == 0x0 && nearest.range < focusCar.range << 1 || (focusCar.statusFlags & 0x2) == 0x0 || TrackCamera.ballZ >= 72) {
            setFocus(nearest);
        }
    }

    private static final void setCamera(final int carIndex, final int align, final boolean unusedFlag) {
        if (cameraLocked) {
            return;
        }
        if (align == 0) {
            camMinX = TrackCamera.ballX - 400;
            camMaxX = TrackCamera.ballX + carParams[carIndex][0];
        } else if (align == 1) {
            camMinX = TrackCamera.ballX - carParams[carIndex][0];
            camMaxX = TrackCamera.ballX + 400;
        } else {
            camMinX = TrackCamera.ballX - (carParams[carIndex][0] >> 1);
            camMaxX = TrackCamera.ballX + (carParams[carIndex][0] >> 1);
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
            if (((candidate = cars2[i]).flags & excludeMask) != 0x0 || candidate.active || skipFocus && candidate == focusCar || skipPlayer && candidate == playerCar) {
                continue;
            }
            final int camX = TrackCamera.ballX;
            final int camY = TrackCamera.ballY;
            int dx;
            int dy;
            if (byPosition) {
                dx = camX - candidate.posX;
                dy = camY - candidate.posY;
            } else {
                // When not going by position, energyLevel and energyOffset are used as the unit's
                // coordinates.
                dx = camX - candidate.homeX;
                dy = camY - candidate.homeY;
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
            if (((unit = cars2[i]).flags & excludeMask) != 0x0 || unit.active || skipFocus && unit == focusCar || skipPlayer && unit == playerCar) {
                continue;
            }
            if (found < count) {
                ++found;
            }
            final int camX = TrackCamera.ballX;
            final int camY = TrackCamera.ballY;
            int dx;
            int dy;
            if (byPosition) {
                dx = camX - unit.posX;
                dy = camY - unit.posY;
            } else {
                dx = camX - unit.homeX;
                dy = camY - unit.homeY;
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



	public static final int[] frameTable = new int[4];

	private static String message;


	public static boolean ready;
	private static int activeSide;
	private static int pendingX;
	private static int pendingY;

	/**
	 * Re-pairs only when forced, when the leading side changed, or once every 16 ticks. Partners
	 * are rebuilt from scratch, so every car's link is cleared first.
	 */
	private static final void assignOpponents(boolean force) {
		// Re-pairs only every 16 ticks unless forced or the leading side changed.
		if (activeSide == leaderIndex && !force && (GameCanvas.frameCount & 0xf) != 0) {
			return;
		}
		int searchBase;
		int targetBase;
		if ((activeSide = leaderIndex) == 0) {
			searchBase = 0;
			targetBase = 11;
		} else {
			searchBase = 11;
			targetBase = 0;
		}
		if (activeSide == 0) {
			setCamera(activeSide, 1, false);
		} else {
			setCamera(activeSide, 0, false);
		}
		for (int i = cars2.length; i-- > 0; ) {
			cars2[i].leader = null;
		}
		Match carrier;
		if (playerCar != null && playerCar == carSprites[1 - activeSide]
				&& ((activeSide == 1) ^ (playerCar.posX < curvePoints[activeSide][2]))) {
			carrier = playerCar;
			attachNearest(searchBase, carrier, true, true);
		} else {
			carrier = null;
		}
		boolean limitReach = difficulty3 == 2;
		for (int i = 11; i-- > 0; ) {
			Match p = cars2[targetBase + i];
			if ((p.flags & 1) == 0 && p.posX >= camMinX && p.posX <= camMaxX && p.posY >= camMinY && p.posY <= camMaxY
					&& (p.animFrame & 1) == 0 && !p.active && p != carrier) {
				attachNearest(searchBase, p, limitReach, false);
			}
		}
		if (carrier != null) {
			// Only the carrier's own link is cleared. The chaser picked above still points at it,
			// so that chaser stays out of the final search.
			carrier.leader = null;
			attachNearest(searchBase, carrier, true, false);
		}
	}

	/**
	 * Links car a to the closest free car among cars2[s..s+10]. A closer find releases the
	 * previous pick, so a ends with at most one partner. The limit 0x7FFFFF (8388607) acts as "no
	 * match yet".
	 */
	private static final void attachNearest(int s, Match a, boolean flag, boolean showGold) {
		int minD = 0x7FFFFF;
		for (int i = 0; i < 11; i++) {
			Match t = cars2[s + i];
			if (t.state != 17 || t.leader != null || (t.flags & 1) != 0 || t.active) {
				continue;
			}
			if (showGold) {
				// For team 1 only cars with x greater than a.posX qualify; for team 0 only cars at or
				// below a.posX.
				if ((t.side == 1) ^ (t.posX > a.posX)) {
					continue;
				}
			}
			if (flag) {
				int dx = a.posX - t.homeX;
				int dy = a.posY - t.homeY;
				if (FixedMath.abs(dx) > t.getAttackMask() || FixedMath.abs(dy) > t.getDefendMask()) {
					continue;
				}
			}
			int l = FixedMath.approxLength(a.posX - t.posX, a.posY - t.posY);
			if (l < minD) {
				if (a.leader != null) {
					a.leader.leader = null;
				}
				a.leader = t;
				t.leader = a;
				minD = l;
			}
		}
	}

	private static Match findIdleCar() {
		int so = (playerSide == 0) ? 0 : 11;
		// The start value lies in 1..11. With crossedCount 3 it starts at 8, so the first car
		// checked is index 7 of the side.
		int i = 11 - crossedCount % 11;
		Match car;
		// Steps backwards, wrapping around from 0 to 10, until a car on the pitch is found.
		do {
			if (i == 0) {
				i = 10;
			} else {
				i--;
			}
		} while ((car = cars2[i + so]).active);
		return car;
	}

	private static final void setupCameraFocus() {
		Match.setSelectedMode(166);
		if (difficulty3 == 13) {
			Match.focusUnit = findNearestUnit(0, 1, true, true);
			for (int i = cars2.length; i -- > 0; ) {
				if ((cars2[i].flags & 1) == 0) {
					cars2[i].chooseVariant();
					cars2[i].setAction(37, false);
				}
			}
			if (Match.focusUnit.posX < 0) {
				Match.bitBudgetB = -6720;
			} else {
				Match.bitBudgetB = 6720;
			}

			Match.bitBudgetC = 8704;
			return;
		}


		if (((flags & 4) == 0) ^ (playerCar.side == 1)) {
			Match.focusUnit = playerCar;
		} else if (activeActor != null && (((flags & 4) == 0) ^ (activeActor.side == 1))) {
			Match.focusUnit = activeActor;
		} else {
			Match.focusUnit = findNearestUnit(1 - playerCar.side, 1, true, true);
		}
		Match.focusUnit.chooseVariant();
		Match.focusUnit.setAction(37, false);
		Match[] a5 = findNearestUnits(Match.focusUnit.side, 4, 1, true, true);
		for (int i = a5.length; i -- > 0; ) {
			a5[i].attackPhase = Match.focusUnit.attackPhase;
			a5[i].setAction(37, false);
		}
		// With baseY 0 this covers indices 12..21: the other block of cars2, all but its first
		// entry.
		int so1 = 11 - Match.focusUnit.baseY + 1;
		int eo = 11 - Match.focusUnit.baseY + 11;
		for (int i = eo; i-- > so1; ) {
			cars2[i].setAction(37, false);
		}
		if (Match.focusUnit.attackPhase == 0) {
			Match.bitBudgetC = Match.focusUnit.posY;
		} else if (Match.focusUnit.posY > 0) {
			Match.bitBudgetC = 7904;
		} else {
			Match.bitBudgetC = -7904;
		}
		// Clamps the x target to the range -11840..11840.
		if (Match.focusUnit.posX < -11840) {
			Match.bitBudgetB = -11840;
		} else if (Match.focusUnit.posX > 11840) {
			Match.bitBudgetB = 11840;
		} else {
			Match.bitBudgetB = Match.focusUnit.posX;
		}
		Match.bitBudgetD = 0;
	}

	private static final void placeStartCars(Match a) {
		if (playerSide == 0) {
			camX = 11904;
			TrackCamera.placeBall(10624, 0, 36, true);
		} else {
			camX = -11904;
			TrackCamera.placeBall(-10624, 0, 36, true);
		}
		camY = 0;
		pendingCar = null;
		cameraPos = new int[] {camX, camY};
		Match.setSelectedMode(125);
		// b is the first car of the leading side.
		Match b = cars2[leaderIndex * 11];
		if (playerSide == 0) {
			a.posX = TrackCamera.ballX - 512;
			a.posY = 256;
			a.angle = 0;
			b.posX = 13440;
			b.posY = 0;
			b.angle = 128;
		} else {
			a.posX = TrackCamera.ballX + 512;
			a.posY = 256;
			a.angle = 128;
			b.posX = -13440;
			b.posY = 0;
			b.angle = 0;
		}
		carSprites[playerSide] = a;
		carSprites[leaderIndex] = b;
		if (a.side == 0) {
			a.setAction(7, true);
			b.setAction(36, true);
			setFocus(a);
		} else {
			a.setAction(28, true);
			b.setAction(11, true);
			setFocus(b);
		}
		Match.setSideFlag(66, 0);
		Match.setSideFlag(66, 1);
	}

	private static final void chooseNearest(int s) {
		Match C;
		if ((C = carSprites[s]) == null) {
			flaggedUnits[s] = null;
			return;
		}
		int kx = C.posX;
		int ky = C.posY;
		// Cars in the middle band (|y| < 5161) or in their own half are never flagged.
		if (ky > -5161 && ky < 5161 || s == 0 && kx < 6400 || s == 1 && kx > -6400) {
			flaggedUnits[s] = null;
		} else {
			byte[] is = effectFrames[s];
			int sx = (s == 0) ? 10624 : -10624;
			if (ky < 0) {
				// Moves y 8704 (68*128) toward the centre line before the proximity test.
				ky += 68 * 128;
			} else {
				ky -= 68 * 128;
			}
			for (int i = 0; i < 11; i++) {
				Match p = cars2[is[i]];
				if (p.active) {
					// The scan stops at the first inactive car, so effectFrames[s] is expected to
					// list active cars first.
					break;
				}
				// A car qualifies when it lies within 3072 (24*128) of the reference point on both
				// axes.
				if (FixedMath.maxAbs(p.posX - sx, p.posY - ky) < 24 * 128) {
					flaggedUnits[s] = p;
					return;
				}
			}
			flaggedUnits[s] = C;
		}
	}


	public static final void restoreCars(boolean a, boolean b) {
		for (int i = 0; i < 11; i++) {
			Match p = cars2[i + 11];
			// Only the second block of cars is touched. Entries below GameCanvas.lastValue, or all
			// of them when a is set, are reactivated, and the rest are deactivated.
			if (a || i < GameCanvas.lastValue) {
				if (p.active) {
					p.active = false;

					if (b) {
						if (p.currentCommand == -1) {
							if (p.action == -1 || p.action == 38 || p.action == 19) {
								if ((p.flags & 1) != 0) {
									p.setAction(32, true);
								} else {
									p.setAction(17, true);
								}
							} else {
								p.setAction(p.action, true);
							}
						}
						if (p.action == -1) {
							p.posX = p.homeX;
							p.posY = p.homeY;
						}
					}
				}
			} else {
				p.active = true;
			}
		}
	}

	/**
	 * Position data belongs to the slot, not the car. Before a car leaves its old slot, olds saves
	 * that slot's values so that the car moving in can take them over.
	 */
	private static final void reorderCars(int side) {
		int start = (side == 0) ? 0 : 16;
		int so = (side == 0) ? 0 : 11;
		int[][] olds = new int[11][];
		int idx = 0;

		String[] orderNames = new String[6];
		for (int i = 0; i < 11; i++) {
			Match p = GameCanvas.slots[i + start];
			Match r = cars2[i + so];
			if (p != r) {
				if (i < 10) {
					int[] on = new int[6];
					on[0] = p.flags;
					on[1] = p.posX;
					on[2] = p.posY;
					on[3] = p.homeX;
					on[4] = p.homeY;
					on[5] = p.lastIndex;
					olds[p.altitude] = on;
				}

				// The old state is kept so that a car leaving the state-bit-0 condition gets
				// action 17.
				int k = p.flags;

				int[] o = olds[i];
				if (o == null) {
					p.flags = r.flags;
					p.posX = r.posX;
					p.posY = r.posY;
					p.homeX = r.homeX;
					p.homeY = r.homeY;
					p.lastIndex = r.lastIndex;
				} else {
					p.flags = o[0];
					p.posX = o[1];
					p.posY = o[2];
					p.homeX = o[3];
					p.homeY = o[4];
					p.lastIndex = o[5];
				}
				p.altitude = i;
				if (p.inputSampleHigh != 2) {
					cars2[i + so] = p;

					if ((p.flags & 1) != 0) {
						p.loadFrames();
						p.setAction(32, true);
					} else if ((k & 1) != 0) {
						p.loadFrames();
						p.setAction(17, true);
					}
					continue;
				}
			}

			if (p.inputSampleHigh == 2) {
				Match P = p;
				Match p2;
				(p2 = p.target).altitude = P.altitude;
				p2.flags = P.flags;
				p2.posX = P.posX;
				p2.posY = P.posY;
				p2.homeX = P.homeX;
				p2.homeY = P.homeY;
				p2.lastIndex = P.lastIndex;
				p2.condition = P.condition;
				p2.inputSampleHigh = 0;
				p2.target = null;
				if ((p2.flags & 1) != 0) {
					p2.setAction(32, true);
				} else {
					p2.setAction(17, true);
				}
				p2.stopMoving();
				P.animator = null;
				p2.loadFrames();
				cars2[p2.altitude + p2.baseY] = p2;
				GameCanvas.swapSlots(P.frameIndex, p2.frameIndex);
				p = p2;

				// Names are stored in pairs (outgoing, incoming). Six entries allow at most three
				// swaps.
				orderNames[idx++] = P.label;
				orderNames[idx++] = p.label;
			}
		}

		if (idx > 0 && gameMode != 4 && gameMode != 5) {
			carNames = new String[idx];
			int no = idx >> 1;
			for (int i = 0; i < no; i++) {
				// Incoming names fill the first half and outgoing names the second:
				// [out1,in1,out2,in2] becomes [in1,in2,out1,out2].
				carNames[i] = orderNames[(i << 1) + 1];
				carNames[i + no] = orderNames[i << 1];
			}
			cueId = 36;
		}
	}

	public static final void saveLayout(boolean a) {
		int value;
		if (a) {
			if ((value = scores[1] - scores[0]) <= -2) {
				GameCanvas.entryPairs[1][2] = 9;
			} else if (value == -1) {
				GameCanvas.entryPairs[1][2] = 25;
			} else if (value == 0) {
				// A difference of zero keeps the existing value and adds bit 4096.
				GameCanvas.entryPairs[1][2] |= 4096;
			} else if (value == 1) {
				GameCanvas.entryPairs[1][2] = 38;
			} else {
				GameCanvas.entryPairs[1][2] = 29;
			}
		}
		boolean b0 = Match.pairBuffer[0] != GameCanvas.entryPairs[0][2],
			b1 = Match.pairBuffer[1] != GameCanvas.entryPairs[1][2];
		// Side data is reloaded only for a side whose grid value no longer matches pairBuffer.
		if (b0 || b1) {
			if (!a) {
				GameCanvas.loadTeamData();
			}
			GameCanvas.openResource("/s");
			GameCanvas.loadBuffer(0, 366);
			GameCanvas.closeStream();
			if (b0) {
				Match.initSide(0);
			}
			if (b1) {
				Match.initSide(1);
			}
			GameCanvas.closeAndClear();
			GameCanvas.edgeData = null;
			GameCanvas.levelCounts = null;
			GameCanvas.codeBytes = null;
		}
	}

	/**
	 * Side 1 mirrors side 0 with a negated limit. With limit 100, side 0 gives min(value, 100) and
	 * side 1 gives max(value, -100).
	 */
	private static final int clampLow(int side, int value, int limit) {
		if (side == 0) {
			return (value < limit) ? value : limit;
		}
		return (value > -limit) ? value : -limit;
	}

	private static final int clampHigh(int side, int value, int limit) {
		if (side == 0) {
			return (value > limit) ? value : limit;
		}
		return (value < -limit) ? value : -limit;
	}

	public static final void setSide(int side, boolean f) {
		if ((side == 0) ^ f) {
			playerSide = 0;
			leaderIndex = 1;
		} else {
			playerSide = 1;
			leaderIndex = 0;
		}
	}
	
	private static final void setMirrored(boolean r) {
		if (mirrored != r) {
			mirrored = r;
			// Sides are swapped only on an actual change, so repeated calls do not flip them back.
			Match.mirrorSides();
		}
		if (mirrored) {
			Match.globalSeedA = 8;
			Match.count = 4;
		} else {
			Match.globalSeedA = 4;
			Match.count = 8;
		}
	}

	public static final void startDrag(Match lf, int x, int y, boolean z) {
		// A non-zero flags value means an action is already set up, so the call is ignored.
		if (flags != 0) {
			return;
		}
		if(GameCanvas.gameMode != 34) {
			selectedCar = lf;
		} else {
			selectedCar = cars2[11];
		}
		pendingX = x;
		pendingY = y;

		if (
			pendingY > -5161 &&
			pendingY < 5161 &&
			(
				selectedCar.side == 0 &&
				pendingX < -9216 ||
				selectedCar.side == 1 &&
				pendingX > 9216
			)
		) {
			flags = 512;
		} else {
			flags = 1024;
		}

		if (z && GameCanvas.gameMode != 34) {
			// A roll of 0 adds 4096, a roll of 1..5 adds 2048, and any other roll adds nothing.
			int i = FixedMath.random(10);
			if (i == 0) {
				flags |= 4096;
			} else if (i <= 5) {
				flags |= 2048;
			}
		}
	}

	private static final void markAhead(int a) {
		int start = a == 0 ? 0 : 11;
		for (int i = start + 11; i-- > start; ) {
			Match p = cars2[i];
			if (((a == 1) ^ (p.posX > frameTable[a]))) {
				p.animFrame |= 1;
			} else {
				p.animFrame &= -2;
			}
		}
	}

	private static final void resetSideLimits() {
		frameTable[0] = 13440;
		frameTable[1] = -13440;
		bestLapTimes[0] = 32;
		bestLapTimes[1] = 0;
		for (int i = cars2.length; i-- > 0; ) {
			cars2[i].animFrame = 0;
		}
		blockedCar = null;
	}

	private static final void updateSideLimits(int a) {
		int start = a == 0 ? 11 : 0;
		int c = 0;
		Match fo = null;
		int ro = 0;
		for (int i = start + 11; i-- > start; ) {
			Match p = cars2[i];
			// c counts how often the running extreme improves, not how many cars pass. Because ro
			// starts at 0, only cars beyond x 0 in the side's direction can count.
			if (((ro < p.posX ^ (a == 1)) && !p.active)) {
				ro = p.posX;
				c++;
				fo = p;
			}
		}
		if (c <= 2) {
			if (a == 0) {
				frameTable[0] = 13440;
				bestLapTimes[0] = 32;
			} else {
				frameTable[1] = -13440;
				bestLapTimes[1] = 0;
			}
			return;
		}
		int o = 0;
		// Finds the second-furthest active car by excluding fo.
		for (int i = start + 11; i-- > start; ) {
			Match p;
			if ((p = cars2[i]) != fo
				&& ((o < p.posX) ^ (a == 1))
				&& !p.active
			) {
				o = p.posX;
			}
		}
		if (((o < TrackCamera.ballX) ^ (a == 1))) {
			o = TrackCamera.ballX;
		}
		frameTable[a] = o;
		// With o = 0 this gives 16 (14336 / 896).
		bestLapTimes[a] = (o + 14336) / 896;
	}

	public static final void markTeammatesAhead(Match a) {
		if (blockedCar != null) {
			return;
		}
		for (int i = cars2.length; i-- > 0; ) {
			Match p;
			if ((p = cars2[i]) != a && p.side == a.side && (p.animFrame & 1) != 0) {
				p.animFrame |= 2;
			} else {
				p.animFrame &= -3;
			}
		}
		// Copies this team's limit as it was when the marks were taken.
		frameTable[a.side + 2] = frameTable[a.side];
	}

	public static final void noteMarkedCar(Match car) {
		if (blockedCar == null && GameCanvas.gameMode != 34) {
			if ((car.animFrame & 2) != 0) {
				// Only the first car found with bit 2 is kept until resetSideLimits clears it.
				blockedCar = car;
			}
		}
	}


    private static int goal;
    private static int laneSlot;
    private static int camVx;
    private static int camVy;
    private static int lastSide;
    private static int formation;
    private static int introStep;
    private static int stageCounter;
    private static int blinkTimer;
    private static int rankOffset;

    /**
     * Advances one step per call. Even steps from 0 to 8 wait for the camera to come within 170 of
     * cameraPos. Steps 1, 3 and 6 wait on a unit. Steps 4 and 7 count down. Step 9 and above fades
     * and then stops.
     */
    private static final void runPhase() {
        // Jumping to step 9 with 3 ticks left makes the first countdown tick reach 2, which starts
        // the fade at once.
        if (GameCanvas.softkeyPressed == 2) {
            frameCounter = 9;
            stageCounter = 3;
        }
        switch (frameCounter) {
            case 0:
            case 2:
            case 5:
            case 8:
                if (FixedMath.approxLength(cameraPos[0] - camX, cameraPos[1] - camY) < 170) {
                    frameCounter++;
                }
                break;

            case 1:
                // only the first unit in band order that is not active is checked
                for (int i = 0; i < Match.bandOrder.length; i++) {
                    Match other;
                    if (!(other = cars2[11 + Match.bandOrder[i]]).active) {
                        if (other.frameCounter <= 1) {
                            break;
                        }
                        cameraPos[0] = anchorPoints[4];
                        cameraPos[1] = anchorPoints[5];
                        pointZoom = 128;
                        frameCounter++;
                        break;
                    }
                }

                break;

            case 3:
            case 6:
                // Step 3 checks units from index 11 and step 6 checks units from index 0. Only the
                // first inactive unit in band order counts.
                int base = frameCounter != 3 ? 0 : 11;
                for (int i = 0; i < Match.bandOrder.length; i++) {
                    Match other;
                    if (!(other = cars2[base + Match.bandOrder[i]]).active) {
                        if (other.speed == 0) {
                            // 48 is the tick count for the countdown in step 4 or step 7.
                            stageCounter = 48;
                            frameCounter++;
                        }
                        break;
                    }
                }

                break;

            case 4:
                if (stageCounter != 0) {
                    stageCounter--;
                } else {
                    cameraPos[0] = anchorPoints[6];
                    cameraPos[1] = anchorPoints[7];
                    frameCounter++;
                }
                break;

            case 7:
                if (stageCounter != 0) {
                    stageCounter--;
                } else {
                    cameraPos[0] = anchorPoints[8];
                    cameraPos[1] = anchorPoints[9];
                    stageCounter = 48;
                    frameCounter++;
                }
                break;

            default:
                if (stageCounter != 0) {
                    if (--stageCounter == 2) {
                        fadeStep = 8;
                    }
                } else {
                    SoundMidlet.requestStop();
                    lastScreenMode = 1;
                }
                break;
        }
    }

    /**
     * Checked in priority order: selected car, blocked car, ball zone, then time with a slow ball
     * inside ±4480. Only the last fallback updates side limits. updateFocus always runs.
     */
    private static final void pickFocus() {
        if (selectedCar != null) {
            lastScreenMode = 3;
            blinkTimer = pendingX;
            rankOffset = pendingY;
        } else if (blockedCar != null) {
            lastScreenMode = 3;
            flags |= 0x100;
            blinkTimer = blockedCar.posX;
            rankOffset = blockedCar.posY;
        } else if (TrackCamera.zoneCode != 0) {
            lastScreenMode = 3;
            flags |= TrackCamera.zoneCode;
            blinkTimer = TrackCamera.ballX;
            rankOffset = TrackCamera.ballY;
        } else if (elapsedTicks2 >= goal && TrackCamera.ballX > -4480 && TrackCamera.ballX < 4480 && FixedMath.approxLength(TrackCamera.velX, TrackCamera.velY) < 42) {
            lastScreenMode = 3;
            flags |= 0x2000;
            blinkTimer = TrackCamera.ballX;
            rankOffset = TrackCamera.ballY;
        } else {
            updateSideLimits(0);
            updateSideLimits(1);
            markAhead(0);
            markAhead(1);
            Match.resetIfIdle();
        }
        updateFocus();
    }

    /**
     * Bit 0x10 mirrors X and bit 0x40 mirrors Y for the view, the camera target and the leader
     * car. Units are then placed for playerSide.
     */
    private static final void setupStartGrid() {
        cameraPos = new int[2];
        int viewX;
        if ((flags & 0x10) != 0) {
            viewX = -13259;
            cameraPos[0] = -12928;
        } else {
            viewX = 13259;
            cameraPos[0] = 12928;
        }
        int viewY;
        if ((flags & 0x40) != 0) {
            viewY = 8523;
            cameraPos[1] = 6912;
        } else {
            viewY = -8523;
            cameraPos[1] = -7936;
        }
        TrackCamera.placeBall(viewX, viewY, 36, true);
        if (playerSide == 0) {
            offsetPair[0] = 12160;
        } else {
            offsetPair[0] = -12160;
        }
        offsetPair[1] = 0;
        Match.setSideLimit(1536, playerSide);
        Match.setSideLimit(2342, leaderIndex);
        Match.setSideFlag(98, 0);
        Match.setSideFlag(98, 1);
        Match.setSelectedMode(87);
        if (playerSide == 0) {
            Match.layoutSide(0, 1920, 12032, ~2580, 2580);
            Match.layoutSide(1, 9216, 12032, ~2580, 2580);
        } else {
            Match.layoutSide(0, ~12031, ~9215, ~2580, 2580);
            Match.layoutSide(1, ~12031, ~1919, ~2580, 2580);
        }
        Match.resetToHome();
        Match[] candidates;
        Match car;
        // The candidate array must be non-empty. The highest attributes[3] + attributes[1] wins,
        // and a tie keeps the earlier unit.
        int best = (car = (candidates = findNearestUnits(playerSide, 4, 193, false, true))[0]).attributes[3] + car.attributes[1];
        for (int i = 1; i < candidates.length; i++) {
            Match other;
            if (best < (other = candidates[i]).attributes[3] + other.attributes[1]) {
                car = other;
                best = car.attributes[3] + car.attributes[1];
            }
        }
        if (playerSide == 0) {
            setFocus(car);
            focusCar.setAction(3, true);
        } else {
            car.setAction(20, true);
        }
        frameCounter = 0;
        stageCounter = 18;
        Match[] teammates = findNearestUnits(playerSide, 5, 7, false, true);
        for (int i = 0; i < teammates.length; i++) {
            Match other;
            if ((other = teammates[i]) != car) {
                int dist = 0;
                // Slots follow the index in the nearest-units result. The chosen car is skipped
                // but still takes up its slot. ~1279 is -1280, so the rows are symmetric about 0.
                switch (i) {
                    case 0:
                        dist = 10624;
                        other.posY = ~1279;
                        break;

                    case 1:
                        dist = 10624;
                        other.posY = 1280;
                        break;

                    case 2:
                        dist = 11264;
                        other.posY = 0;
                        break;

                    case 3:
                        dist = 11392;
                        other.posY = ~1279;
                        break;

                    case 4:
                        dist = 11392;
                        other.posY = 1280;
                        break;
                }
                if (playerSide == 0) {
                    other.posX = dist;
                } else {
                    other.posX = -dist;
                }
                other.setAction(30, true);
            }
        }
        Match leaderCar;
        if ((leaderCar = findNearestUnit(leaderIndex, 249, false, true)) != null) {
            if ((flags & 0x10) != 0) {
                leaderCar.posX = -13184;
            } else {
                leaderCar.posX = 13184;
            }
            if ((flags & 0x40) != 0) {
                leaderCar.posY = 1093;
            } else {
                leaderCar.posY = ~1092;
            }
            leaderCar.setAction(29, true);
        }
        if (playerSide == 0) {
            cars2[11].posX = 13184;
            cars2[11].posY = 0;
            cars2[11].setAction(29, true);
        } else {
            cars2[0].posX = ~13183;
            cars2[0].posY = 0;
            cars2[0].setAction(29, true);
        }
        assignOpponents(true);
        // Index 9 or 10 is counted once per start for the player's side.
        cornerOffsets[9 + playerSide]++;
        SoundMidlet.playTrack(6, 1);
        autoFocus = true;
        actionPending = true;
    }

    private static final void setupFinishLine() {
        int viewX;
        if ((flags & 0x10) != 0) {
            viewX = -12032;
        } else {
            viewX = 12032;
        }
        int viewY;
        if ((flags & 0x40) != 0) {
            viewY = 2345;
        } else {
            viewY = -2345;
        }
        TrackCamera.placeBall(viewX, viewY, 36, true);
        Match.setSelectedMode(166);
        Match leader = findNearestUnit(playerSide, -2, false, true);
        // Every car other than the leader gets action 21. The leader gets action 9 and focus only
        // for side 0.
        int i = cars2.length;

        while (i-- > 0) {
            if (cars2[i] != leader) {
                cars2[i].setAction(21, true);
            } else if (playerSide == 0) {
                cars2[i].setAction(9, true);
                setFocus(cars2[i]);
            } else {
                cars2[i].setAction(34, true);
            }
        }

        Match.layoutSide(0, -4480, 2240, Match.quantTable[0][3] << 8, -Match.quantTable[0][3] << 8);
        Match.layoutSide(1, ~2239, 4480, Match.quantTable[1][3] << 8, -Match.quantTable[1][3] << 8);
        Match.resetToHome();
        Match other;
        if ((other = findNearestUnit(playerSide, 251, false, true)) != leader) {
            if (playerSide == 0) {
                other.posX = -8064;
            } else {
                other.posX = 8064;
            }
            if (other.posY > 0) {
                other.posY = 4352;
            } else {
                other.posY = ~4351;
            }
        }
        SoundMidlet.playTrack(6, 1);
        autoFocus = true;
        actionPending = true;
    }

    /**
     * Places the camera, chaser and followers around the target held in blinkTimer and rankOffset.
     * formation 0 means the target is not deep enough in the player's attacking half.
     */
    private static final void updateChase() {
        int targetX = blinkTimer;
        int targetY = rankOffset;
        Match chaser;
        if ((playerSide == 1 && targetX > 9216 || playerSide == 0 && targetX < -9216) && targetY < 5161 && targetY > -5161) {
            chaser = findNearestUnit(playerSide, -2, false, true);
            // Near the end line, the target snaps to the corner of the ±12032 by ±2345 box. ~12031
            // is -12032 and ~2344 is -2345.
            if ((targetX > 12032 || targetX < -12032) && targetY < 2345 && targetY > -2345) {
                if (targetX > 0) {
                    targetX = 12032;
                } else {
                    targetX = ~12031;
                }
                if (targetY > 0) {
                    targetY = 2345;
                } else {
                    targetY = ~2344;
                }
            }
        } else {
            chaser = findNearestUnit(playerSide, 7, false, true);
            if (targetX < -13440) {
                targetX = ~13439;
            } else if (targetX > 13440) {
                targetX = 13440;
            }
            // Y beyond ±8704 is pulled in to ±7680, not to the trigger value. ~7679 is -7680.
            if (targetY < -8704) {
                targetY = ~7679;
            } else if (targetY > 8704) {
                targetY = 7680;
            }
        }
        TrackCamera.placeBall(targetX, targetY, 36, true);
        int relX;
        if (playerSide == 0) {
            relX = 13440 - targetX;
        } else {
            relX = -13440 - targetX;
        }
        // In formation 4, relY is pushed 1093 further from the centre line on the target's side
        // before the direction is taken.
        int relY = -targetY;
        if (playerSide == 0 && targetX > 3200) {
            offsetPair[1] = 0;
            if (targetX > 9216) {
                formation = 2;
                offsetPair[0] = 10880;
            } else if (targetY > 5161 || targetY < ~5160) {
                formation = 3;
                offsetPair[0] = 12160;
            } else {
                formation = 4;
                offsetPair[0] = 12160;
                if (targetY < 0) {
                    relY -= 1093;
                } else {
                    relY += 1093;
                }
            }
        } else if (playerSide == 1 && targetX < -3200) {
            offsetPair[1] = 0;
            if (targetX < -9216) {
                formation = 2;
                offsetPair[0] = ~10879;
            } else if (targetY > 5161 || targetY < ~5160) {
                formation = 3;
                offsetPair[0] = ~12159;
            } else {
                formation = 4;
                offsetPair[0] = ~12159;
                if (targetY < 0) {
                    relY -= 1093;
                } else {
                    relY += 1093;
                }
            }
        } else {
            formation = 0;
        }
        // dist is kept at least 1 so the three divisions below never divide by zero when the
        // target is at the reference point.
        int dist = FixedMath.max(FixedMath.hypot(relX, relY), 1);
        // 131072 / dist scaled by >> 8 moves 512 units along (relX, relY). For example, dist 1024
        // gives l = 128, and relX 1024 gives 1024 * 128 >> 8 = 512.
        int l = 131072 / dist;
        cameraPos = new int[2];
        cameraPos[0] = targetX + (relX * l >> 8);
        cameraPos[1] = targetY + (relY * l >> 8);
        if (formation != 0) {
            int lowY;
            int highY;
            if (targetY < ~5160 || targetY > 5161) {
                lowY = ~3752;
                highY = 3753;
            } else if (targetY < 0) {
                lowY = ~2344;
                highY = 5161;
            } else {
                lowY = ~5160;
                highY = 2345;
            }
            if (playerSide == 0) {
                Match.layoutSide(0, 0, 13440, lowY, highY);
                Match.layoutSide(1, 10624, 12032, lowY, highY);
            } else {
                Match.layoutSide(0, ~12031, ~10623, lowY, highY);
                Match.layoutSide(1, ~13439, 0, lowY, highY);
            }
            Match.resetToHome();
            // 599552 / dist with >> 8 puts the pivot 2342 units from the target along the same
            // direction.
            int l2 = 599552 / dist;
            int pivotX = targetX + (relX * l2 >> 8);
            int pivotY = targetY + (relY * l2 >> 8);
            int scale = 65536 / dist;
            // scale gives a 256-unit step across the direction. The >> 9 and (formation - 1) put
            // the first follower half the line's width out, so 3 followers land at +256, 0 and
            // -256 around the pivot.
            int startX = pivotX + (relY * scale * (formation - 1) >> 9);
            int startY = pivotY - (relX * scale * (formation - 1) >> 9);
            // formation is both the layout code and the number of followers requested.
            Match[] followers = findNearestUnits(leaderIndex, formation, 7, false, true);

            // line the followers up across the direction to the target
            for (int i = followers.length; i-- > 0;) {
                if (followers[i] != null && (followers[i].flags & 1) == 0) {
                    followers[i].posX = startX;
                    followers[i].posY = startY;
                    followers[i].setAction(29, true);
                    // The step only advances for followers that were placed, so skipped followers
                    // leave the line off-centre rather than leaving a gap.
                    startX -= relY * scale >> 8;
                    startY += relX * scale >> 8;
                }
            }
            frameCounter = 0;
            stageCounter = 18;
        } else {
            if (playerSide == 0) {
                Match.layoutSide(0, targetX + 1280, 9216, ~5160, 5161);
                Match.layoutSide(1, targetX + 2560, 9216, ~5160, 5161);
            } else {
                Match.layoutSide(0, ~9215, targetX - 2560, ~5160, 5161);
                Match.layoutSide(1, ~9215, targetX - 1280, ~5160, 5161);
            }
            Match.resetToHome();
            // With no formation, the sequence starts at step 3 and skips the camera waits of steps
            // 0 to 2.
            frameCounter = 3;
        }
        Match.setSideLimit(1536, playerSide);
        Match.setSideLimit(2342, leaderIndex);
        Match.setSideFlag(98, playerSide);
        Match.setSideFlag(98, leaderIndex);
        Match.setSelectedMode(125);
        chaser.angle = FixedMath.atan2(relX, relY);
        // 0x40000 / dist with >> 8 places the chaser 1024 units from the ball, on the side
        // opposite relX and relY.
        int l3 = 0x40000 / dist;
        chaser.posX = TrackCamera.ballX - (relX * l3 >> 8);
        chaser.posY = TrackCamera.ballY - (relY * l3 >> 8);
        chaser.velX = 0;
        chaser.velY = 0;
        if (chaser.side == 0) {
            chaser.setAction(8, true);
            setFocus(chaser);
        } else {
            chaser.setAction(31, true);
        }
        if (formation != 0) {
            Match[] others = findNearestUnits(playerSide, 5, 7, false, true);
            for (int i = others.length; i-- > 0;) {
                Match other;
                if ((other = others[i]) != chaser) {
                    if (playerSide == 0) {
                        other.posX = 9600 + FixedMath.random(2048);
                    } else {
                        other.posX = ~11647 + FixedMath.random(2048);
                    }
                    if (targetY > 5161 || targetY < ~5160) {
                        // Doubling random(5161) spreads these units across the full -5161..5161
                        // band. The other two branches cover only one half.
                        other.posY = ~5160 + (FixedMath.random(5161) << 1);
                    } else if (targetY < 0) {
                        other.posY = FixedMath.random(5161);
                    } else {
                        other.posY = ~5160 + FixedMath.random(5161);
                    }
                    other.setAction(30, true);
                }
            }

            Match other;
            if (formation == 3 && (other = findNearestUnit(playerSide, 249, false, true)) != chaser) {
                int angle;
                // The xor mirrors the ±21 angle offset for side 1, so the extra unit stands on the
                // same relative side for both teams.
                if ((targetY < 0) ^ (playerSide == 1)) {
                    angle = chaser.angle + 21;
                } else {
                    angle = chaser.angle - 21;
                }
                other.posX = targetX + (2342 * FixedMath.cos(angle) >> 8);
                other.posY = targetY + (2342 * FixedMath.sin(angle) >> 8);
                other.setAction(30, true);
            }
        }
        GameCanvas.setMessage(GameCanvas.texts[131], 0);
        SoundMidlet.playTrack(6, 1);
        autoFocus = true;
        actionPending = true;
    }

    /**
     * Cars past ±9216 on the player's side are pulled back to that line before resetting. lastSide
     * records the side in play.
     */
    private static final void setupReplay() {
        lastSide = playerSide;
        for (int i = cars2.length; i-- > 0;) {
            Match car;
            if (playerSide == 0) {
                if ((car = cars2[i]).posX > 9216) {
                    car.posX = 9216;
                }
            } else if (cars2[i].posX < -9216) {
                cars2[i].posX = -9216;
            }
            cars2[i].setAction(29, true);
        }
        placeStartCars(findNearestUnit(playerSide, -249, false, true));
        GameCanvas.setMessage(GameCanvas.texts[222], 0);
        SoundMidlet.playTrack(6, 1);
        autoFocus = true;
        actionPending = false;
    }

    private static final void setupMenu() {
        lastSide = playerSide;
        // Clearing flags drops the mirror bits and any outcome bits left from pickFocus.
        flags = 0;
        selectedCar = null;
        setMirrored(playerSide == 1);
        for (int i = cars2.length; i-- > 0;) {
            Match car;
            (car = cars2[i]).posX = (car.altitude << 8) - 1536 + FixedMath.random(256);
            if (car.side == 0) {
                car.posY = 256 + FixedMath.random(1024);
            } else {
                car.posY = ~255 - FixedMath.random(1024);
            }
            car.setAction(29, true);
        }
        Match car;
        placeStartCars(car = findIdleCar());
        if (GameCanvas.gameMode != 35 && gameMode == 4 && playerSide == 0 && crossedCount == 0) {
            GameCanvas.setMessage(GameCanvas.texts[223], 0);
        }
        SoundMidlet.playTrack(6, 1);
        statusText = car.label;
        recording = true;
        introTimer = 0;
        introStep = 0;
        autoFocus = true;
        actionPending = false;
    }

    private static final void loadLevelAssets() {
        // Mode 35 sets difficulty bit 2, so later loads take the short path to step 7.
        if (GameCanvas.gameMode == 35) {
            stageCounter = 48;
            bannerTimer = 48;
            frameCounter = 7;
            difficulty |= 2;
        } else if ((difficulty & 2) != 0) {
            SoundMidlet.playTrack(11, 0);
            stageCounter = 12;
            frameCounter = 7;
        } else {
            SoundMidlet.playTrack(11, 0);
            setupCameraFocus();
            pendingCar = Match.focusUnit;
            focusZoom = 106;
            // Only when bits 0 and 1 are both clear does the full intro load assets. pickupTimers
            // holds 150 entries. coinTimers holds 10, half of curveTable's 20 values, each started
            // at random(10).
            if ((difficulty & 3) == 0) {
                frameCounter = 0;
                pickupTimers = new int[150];
                coinTimers = new int[curveTable.length >> 1];
                // extraTable is made only when random(baseSpeed) returns 0, and imageWheel is
                // loaded only if it exists.
                if (FixedMath.random(baseSpeed) == 0) {
                    extraTable = new int[speedTable.length >> 1];
                }
                imageNeedle = imageFlag;
                // Both images are read from "/u" between the open and closeAndClear, so they must
                // stay inside that bracket. The second range starts where the first ends.
                GameCanvas.openResource("/u");
                backgroundImage2 = GameCanvas.createDataImage(0, 146);
                if (extraTable != null) {
                    imageWheel = GameCanvas.createDataImage(146, 403);
                }
                GameCanvas.closeAndClear();
                for (int i = coinTimers.length; i-- > 0; coinTimers[i] = FixedMath.random(10)) {
                }
            } else if ((difficulty & 3) == 1
                    && (gameMode == 4 || gameMode == 5)) {
                frameCounter = 1;
            } else {
                frameCounter = 2;
            }
            // Keeps only bits 0 and 1, so the mode-35 bit set above survives.
            difficulty &= 3;
            autoFocus = false;
            actionPending = false;
        }
    }

    public static final void setPhase(int phase) {
        lastScreenMode = phase;
    }


    /**
     * Declared final but changed in place at indices 12-13 and 15-16.
     */
    /**
     * Indices 0-1 are per-side tallies, 2-3 hold a low-byte count plus packed 2-bit fields, and
     * 4-5 are per-side adjustments.
     */
    private static int lapJ;
    private static int actorCounter;
    /**
     * The state just left, written at each transition.
     */
    /**
     * The current state; per-tick work switches on this value.
     */
    /**
     * The requested next state; a transition runs when it differs from difficulty3.
     */
    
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
                    benchImage = null;
                    propSheet = null;
                    pointZoom = 170;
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
                    resetSideLimits();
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
                                scores[selectedCar.side] = 0;
                                scores[1 - selectedCar.side] = 3;
                                // Reads as (difficulty & 0xC) | (1 - side). Bits 0-1 hold the
                                // result side and bits 2-3 are kept, the same packing as the
                                // result writes in the state 3 and 5 code.
                                difficulty = (difficulty & 0xC) | 1 - selectedCar.side;
                                scorers[0] = null;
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
                    figureSheet = null;
                    figureAltSheet = null;
                    pendingCar = null;
                    reorderCars(0);
                    recording = true;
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
                    GameState.pointZoom = 170;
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
            previousDifficulty3 = difficulty3;
            // enter the new state
            switch (difficulty3 = GameState.lastScreenMode) {
                case 0: {
                    GameCanvas.setMessage(null, 3);
                    // itemTable[13][0] is 1-based; a value of 0 would index -1.
                    final int n3 = GameCanvas.options[13][0] - 1;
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
                    GameState.benchImage = GameCanvas.createDataImage(549, 737);
                    GameState.propSheet = GameCanvas.createDataImage(1286, 1535);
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
                    GameState.recording = false;
                    GameState.introTimer = 0;
                    GameState.introStep = 0;
                    frameCounter = 0;
                    TrackCamera.placeBall(0, 0, 36, true);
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
                    TrackCamera.placeBall(0, 0, 36, true);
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
                        cars2[n6].frameCounter = 2;
                    }
                    Match[] array;
                    // Orders the pair so array[0] has the smaller energyOffset.
                    if ((array = findNearestUnits(playerSide, 2, 63, false, true))[0].homeY > array[1].homeY) {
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
                        if (array[0].homeY > array[1].homeY) {
                            final Match match3 = array[0];
                            array[0] = array[1];
                            array[1] = match3;
                        }
                        if (leaderIndex == 0) {
                            // The sign of energyLevel follows leaderIndex, and the two offsets are
                            // symmetric about 0.
                            array[0].homeX = -768;
                            array[1].homeX = -512;
                        }
                        else {
                            array[0].homeX = 768;
                            array[1].homeX = 512;
                        }
                        array[0].homeY = -2854;
                        array[1].homeY = 2854;
                    }
                    Match match4;
                    if (0 == playerSide && (match4 = findNearestUnit(leaderIndex, 193, false, false)) != null) {
                        match4.homeY = 0;
                    }
                    if (gameMode == 2 && elapsedTicks2 == 0) {
                        GameCanvas.setMessage(GameCanvas.texts[117], 0);
                    }
                    else {
                        GameCanvas.setMessage(GameCanvas.texts[166], 0);
                    }
                    SoundMidlet.playTrack(5, 1);
                    recording = true;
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
                        resetSideLimits();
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
                        recordTimer = 12;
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
                            final int n8 = scores[0] + scores[1];
                            final int length = GameState.scorers.length;
                            if (n8 >= length) {
                                final Match[] scorers = GameState.scorers;
                                final byte[] goalData = GameState.goalData;
                                GameState.scorers = new Match[length + 5];
                                // The + binds tighter than <<, so this is (length + 5) * 2: two
                                // bytes per car, the value byte and then the side. For example, 10
                                // cars grow to 15 cars and 30 bytes.
                                GameState.goalData = new byte[length + 5 << 1];
                                System.arraycopy(scorers, 0, GameState.scorers, 0, length);
                                System.arraycopy(goalData, 0, GameState.goalData, 0, length << 1);
                            }
                            if (GameState.activeActor != null) {
                                GameState.scorers[n8] = GameState.activeActor;
                            }
                            else {
                                GameState.scorers[n8] = GameState.playerCar;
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
                            GameState.goalData[n8 << 1] = (byte)n10;
                            GameState.goalData[(n8 << 1) + 1] = (byte)n7;
                            GameState.statusText = new StringBuffer().append(GameState.scorers[n8].label).append(' ').append(String.valueOf(n10 & 0x7F)).append(" '").toString();
                            if ((n10 & 0x80) != 0x0) {
                                GameState.statusText = new StringBuffer().append(GameState.statusText).append(" +").toString();
                            }
                            // Notes a value credited to the side other than the car's own.
                            if (n7 != GameState.scorers[n8].side) {
                                GameState.statusText = new StringBuffer().append(GameState.statusText).append(" (").append(GameCanvas.texts[144]).append(')').toString();
                            }
                            final int[] scores = GameState.scores;
                            final int n11 = n7;
                            ++scores[n11];
                            setSide(n7, true);
                            // Only side-0 cars take the focus.
                            if (GameState.scorers[n8].side == 0) {
                                GameState.focusCar = GameState.scorers[n8];
                            }
                            GameCanvas.repaintFlags |= 0x40;
                        }
                        GameState.stageCounter = 108;
                        SoundMidlet.stopPlayer();
                        SoundMidlet.playTrack(11, 1);
                        setupCameraFocus();
                        break;
                    }
                    if (0 != (flags & 0x600)) {
                        SoundMidlet.playTrack(6, 1);
                        GameCanvas.setMessage(GameCanvas.texts[129], 0);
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
                                GameCanvas.setMessage(GameCanvas.texts[111], 0);
                            }
                            else {
                                SoundMidlet.playTrack(7, 1);
                                GameCanvas.setMessage(GameCanvas.texts[149], 0);
                            }
                            GameState.stageCounter = 54;
                        }
                        else if (0 != (flags & 0x100)) {
                            SoundMidlet.playTrack(6, 1);
                            GameCanvas.setMessage(GameCanvas.texts[215], 0);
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
                            GameCanvas.setMessage(GameCanvas.texts[281], 0);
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
                                GameCanvas.setMessage(GameCanvas.texts[88], 0);
                            }
                            else {
                                GameCanvas.setMessage(GameCanvas.texts[142], 0);
                            }
                        }
                    }
                    Match.setSelectedMode(50);
                    break;
                }
                case 4: {
                    recording = false;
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
                        System.arraycopy(GameCanvas.kitData, 0, GameCanvas.resourceData, 77, 6);
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                    }
                    else if ((GameState.selectedCar.fireMode & 0x8) != 0x0) {
                        // figureSheet is built before the patch and figureAltSheet after it, so this
                        // branch yields both variants from one buffer.
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                        GameCanvas.loadSecondBuffer(3570, 6);
                        System.arraycopy(GameCanvas.kitData, 0, GameCanvas.resourceData, 77, 6);
                        GameState.figureAltSheet = GameCanvas.createImageWithCrc(83);
                    }
                    else {
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                    }
                    GameCanvas.closeAndClear();
                    GameState.figureFrame = 0;
                    GameState.stageCounter = 48;
                    break;
                }
                case 5: {
                    GameState.stageCounter = 36;
                    if (gameMode == 4) {
                        // In gameMode 4 each turn decrements scores[4 + side].
                        scores[4 + GameState.playerSide]--;
                        if ((GameState.flags & 0xC) != 0x0) {
                            final int[] counters2 = scores;
                            final int n14 = 2 + GameState.playerSide;
                            ++counters2[n14];
                            final int[] counters3 = scores;
                            final int n15 = 2 + GameState.playerSide;
                            // The shift binds looser than the addition, so this adds 1 << (8 + 2 *
                            // crossedCount). Each crossedCount value owns its own 2-bit field: 0
                            // uses bits 8-9, 1 uses bits 10-11, and 5 uses bits 18-19.
                            counters3[n15] += 1 << 8 + (GameState.crossedCount << 1);
                        }
                        else {
                            scores[2 + GameState.playerSide] += 2 << 8 + (GameState.crossedCount << 1);
                        }
                        int lastScreenMode;
                        // Only the low byte of scores[2] and scores[3] is a count; the bits
                        // above 8 hold 2-bit fields. So the count must stay below 256. The match
                        // is decided once one side's count is beyond the other side's count plus
                        // that side's scores[4]/scores[5] value.
                        if ((scores[2] & 0xFF) > (scores[3] & 0xFF) + scores[5]) {
                            lastScreenMode = 1;
                            GameState.difficulty &= 0xC;
                        }
                        else if ((scores[2] & 0xFF) + scores[4] < (scores[3] & 0xFF)) {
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
                            final int[] counters4 = scores;
                            final int n16 = 4 + GameState.playerSide;
                            ++counters4[n16];
                            final int[] counters5 = scores;
                            final int n17 = 2 + GameState.playerSide;
                            // 262144 is 1 << 18 and 524288 (below) is 1 << 19. These are the two
                            // bits of the field for crossedCount 5, and the mask 0xFFF3FFFF in the
                            // tick of state 5 clears them again.
                            counters5[n17] |= 262144;
                        }
                        else {
                            final int[] counters6 = scores;
                            final int n18 = 2 + GameState.playerSide;
                            counters6[n18] |= 524288;
                        }
                        // Outside gameMode 4 the result is checked only after side 1's turn, and
                        // only when scores[4] and scores[5] differ.
                        if (GameState.playerSide == 1 && scores[4] != scores[5]) {
                            if (scores[4] > scores[5]) {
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
                    setupFinishLine();
                    break;
                }
                case 6: {
                    setupStartGrid();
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
                    updateChase();
                    break;
                }
                case 11: {
                    setupReplay();
                    break;
                }
                case 9: {
                    if ((GameState.flags & 0x1) != 0x0) {
                        TrackCamera.placeBall(GameState.blinkTimer, -8864, 512, true);
                        Match.setSideLine(-13440, -8448, 13440, -8448, GameState.playerSide);
                        // The area is 6720 wide and centred on blinkTimer: from blinkTimer - 3360
                        // to blinkTimer + 3360.
                        setCameraRange(GameState.blinkTimer - 3360, -4352, 6720, 4352, true);
                    }
                    else {
                        TrackCamera.placeBall(GameState.blinkTimer, 9120, 512, true);
                        Match.setSideLine(13440, 8192, -13440, 8192, GameState.playerSide);
                        setCameraRange(GameState.blinkTimer - 3360, 8704, 6720, 4352, true);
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
                    setupMenu();
                    break;
                }
                case 13: {
                    loadLevelAssets();
                    break;
                }
            }
        }
        // per-tick work of the current state
        switch (GameState.difficulty3) {
            case 0: {
                runPhase();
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
                            bannerTimer = 48;
                        }
                        // Input state 2 jumps to stageCounter 2, so the fade below still starts.
                        if (GameCanvas.softkeyPressed == 2) {
                            GameState.stageCounter = 2;
                            bannerTimer = 0;
                        }
                    }
                    else if ((flags & 0x600) == 0x0 && GameState.elapsedTicks2 >= GameState.goal && ((GameState.gameMode == 3 && scores[0] != scores[1]) || (GameState.gameMode == 1 && (scores[0] != scores[1] || GameCanvas.options[12][0] == 2))) && GameState.stageCounter == 30) {
                        if (scores[0] > scores[1]) {
                            GameState.difficulty &= 0xC;
                        }
                        else if (scores[0] < scores[1]) {
                            GameState.difficulty = (GameState.difficulty & 0xC) | 0x1;
                        }
                        else {
                            // Bit 0x2 is set when scores[0] and scores[1] are equal.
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
                        startReplay(true);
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
                    GameState.recording = false;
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
                            GameCanvas.infoTitleId = 149;
                            GameCanvas.divisionNo = 269;
                            break;
                        }
                        case 1: {
                            GameState.elapsedTicks2 = 0;
                            GameState.goal = 10800 / GameState.cursorIndex;
                            Match.decayAllMorale(1);
                            GameCanvas.infoTitleId = 200;
                            GameCanvas.divisionNo = 267;
                            break;
                        }
                        case 2: {
                            GameState.elapsedTicks2 = GameState.goal;
                            GameState.goal = 21600 / GameState.cursorIndex;
                            GameCanvas.infoTitleId = 149;
                            GameCanvas.divisionNo = 269;
                            break;
                        }
                        case 3: {
                            ++gameMode;
                            setSide(0, false);
                            GameState.lastScreenMode = 12;
                            GameCanvas.infoTitleId = 200;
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
                TrackCamera.placeBall(GameState.blinkTimer, GameState.rankOffset, 0, true);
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
                        scores[2] &= 0xFFF3FFFF;
                        scores[3] &= 0xFFF3FFFF;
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
                            // pointZoom goes to 320 for the swap and back to 170 when the sequence
                            // ends or state 10 is left.
                            GameState.pointZoom = 320;
                            GameState.stageCounter = 30;
                            ++GameState.frameCounter;
                        }
                        else {
                            GameState.frameCounter = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.stageCounter == 0 || GameCanvas.keysPressed != 0) {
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
                            GameState.pointZoom = 170;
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
                        if ((TrackCamera.ballX < 10624 && TrackCamera.ballX > -10624) || (TrackCamera.ballX > 0 && playerSide == 1) || (TrackCamera.ballX < 0 && playerSide == 0)) {
                            lastScreenMode = 2;
                            return;
                        }
                        return;
                    }
                }
            }
            case 7: {
                // The camera must come within 9216 of centre on x.
                if (TrackCamera.ballX < 9216 && TrackCamera.ballX > -9216) {
                    lastScreenMode = 2;
                    return;
                }
                return;
            }
            case 8: {
                updateFocus();
                return;
            }
            case 9: {
                // Either y within 8704 of centre or ballZ at most 36 ends the state.
                if ((TrackCamera.ballY < 8704 && TrackCamera.ballY > -8704) || TrackCamera.ballZ <= 36) {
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
                            GameState.pointZoom = 320;
                            GameState.stageCounter = 30;
                            ++GameState.frameCounter;
                        }
                        else {
                            GameState.frameCounter = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.stageCounter == 0 || GameCanvas.keysPressed != 0) {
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
                if (GameCanvas.softkeyPressed == 2) {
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
