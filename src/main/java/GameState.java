/*
 * Keeps one match's state in static fields and drives it. updateMatch advances one tick: it
 * rebuilds the formation lines and a 32 by 16 tile influence grid, finds the ball chasers, sets
 * the pass, cross and support targets and the marking pairs, then calls updatePhase and updates
 * every player. updatePhase is a state machine on matchPhase. When requestedPhase differs, it runs
 * exit code for the old state and entry code, often a setup method, for the new one, then that
 * state's per-tick code. renderScreen projects pitch items, players and ball into drawList, sorts
 * and draws them, records each unpaused frame into a 120-slot replay ring, and plays that ring
 * back when inReplay is set. loadPlayers, initTeamPlay and selectDifficulty must fill their tables
 * before updateMatch runs, and unloadAll runs the current state's exit code before dropping the
 * loaded data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all match, camera, menu and resource state as static fields. The load methods fill the
 * tables and images, and unloadAll drops them again.
 */
public final class GameState {
    /**
     * Six triples. resetMatchState zeroes the first two entries of each triple and always keeps the
     * third.
     */
    public static final int[] matchStats = {0, 0, 2, 0, 0, 253, 0, 0, 254, 0, 0, 89, 0, 0, 130, 0, 0, 216};
    /**
     * Set by resetMatchState: [1] takes startMode, and [4] and [5] start at 5.
     */
    public static final int[] scores = new int[6];
    /**
     * Four rows of three values, one row per difficulty setting. selectDifficulty stores
     * references to these rows in sideMoraleCurves, so callers read the shared rows themselves and
     * not copies.
     */
    private static final int[][] moraleCurves = {
            {64, 96, 128},
            {0, 32, 64},
            {-32, 0, 32},
            {-32, 0, 32}
    };

    /**
     * One row per difficulty setting, chosen by difficultyIndex. Row 1 always feeds sideSettings[0], whatever
     * the setting.
     */
    public static final int[][] difficultySettings = {
            {5120, 1536, 2304, 2560, 141, -5120, 125, 2048, 12, 4, 7, 60, -1, 75, 100, 1024, 200, 190},
            {5120, 1280, 2048, 2304, 150, -3840, 141, 1792, 9, 3, 4, 36, 20, 75, 100, 1280, 220, 230},
            {6400, 1024, 1792, 2048, 166, -2560, 158, 1536, 6, 1, 2, 18, 10, 87, 125, 1536, 240, 256},
            {6400, 768, 1536, 1792, 166, -1280, 166, 1280, 3, 0, 0, 9, 10, 87, 125, 1536, 240, 256}};

    /**
     * One value per row, indexed the same way as difficultySettings.
     */
    private static final int[][] speedCaps = {{208}, {183}, {166}, {166}};
    /**
     * A second camera point kept beside cameraPos. setupCorner and setupFreeKick fill it. When
     * side 0 attacks, step 0 of states 6 and 10 swaps it with cameraPos, and step 1 later copies
     * it back, so the camera visits one point and then returns to the other.
     */
    private static int[] offsetPair = new int[2];

    /**
     * The row comes from GameCanvas.options[4][0] - 1, so that item must be 1 or 2. hintIndex must
     * stay below the row length: 13 for row 0, 16 for row 1.
     */
    private static int[][] hintLabelIds = {
            {74, 75, 54, 55, 56, 57, 58, 67, 68, 80, 81, 82, 83},
            {76, 77, 59, 60, 61, 62, 63, 64, 69, 70, 71, 72, 84, 85, 86, 87}
    };

    /**
     * renderScreen compares this with lastTouch's velocity projected on its facing. forward <
     * speed * cosThreshold holds when the velocity points more than angle 12, in FixedMath angle
     * units, away from where the player faces, and that can lock the follow point.
     */
    private static final int cosThreshold = FixedMath.cos(12);
    /**
     * The 12 bytes at offset 5019 of "/t", read by loadPitchSprites as six big-endian shorts and
     * passed to the AnimatedSprite constructor for goalSprite.
     */
    private static short[] shortBuffer;

    /**
     * Seventeen x, y, frame triples. In matchPhase 0, renderScreen projects each x, y and draws
     * the 18 by 33 cell at frame * 18 of propSheet. The last three triples all use frame 9.
     */
    private static final int[] propPositions = {
            14450, 12506, 8, 14979, 12381, 1, 14739, 12124, 1, 14440, 11743, 1,
            17149, 11181, 0, 16868, 10812, 0, 16591, 10447, 0, 13409, 11057, 4,
            16085, 10267, 2, 16058, 9382, 6, 15544, 9440, 7, 16700, 9200, 3,
            16000, 8864, 5, 14788, 8188, 2,

            -384, 7725, 9, 0, 7725, 9, 360, 7725, 9
    };

    /**
     * Bound passed to FixedMath.random when state 0 or the full-time scene starts. Only a result
     * of 0 creates extraTable, and with it imageWheel.
     */
    private static int baseSpeed = 10;


    /**
     * Thirteen x, y pairs. While extraTable exists, drawScene projects each one and draws the 17
     * by 29 region at x 43 of imageWheel there.
     */
    private static int[] farSpritePos = {
            9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000,
            11600, 14000, 11600, 15000, 11600, 16000, 11600, 17000,
            10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000,
            11300, 14000
    };

    /**
     * Ten x, y pairs. flagTimers gets one timer per pair, and drawScene draws pair a with
     * imageFlag when a is even and with imageAwayFlag when a is odd.
     */
    private static int[] flagPositions = {
            -1500, 16000, -3000, 14000, 3000, 14000, 1500, 16000,
            6000, 14000, 8000, 18000, 9000, 16000, 13000, 19000,
            13200, 14000, 13500, 16000
    };

    public static final int[][] kitOffsets = {{2023, 737}, {2760, 760}, {3520, 759}, {4279, 650}};
    /**
     * Two colour pairs for drawRadarBall. Entries 0 and 1 give the outline and fill in one blink
     * phase, and entries 2 and 3 give them in the other.
     */
    private static final int[] palette = {10552320, 16727040, 16751616, 16777024};
    /**
     * Outline and fill colours for drawRadarDot. Style 0, the highlighted player, also uses
     * entries 0 and 1, with a plus-shaped outline.
     */
    public static final int[] colorTable = {2374750, 21756, 0, 0};

    /**
     * Eight rows of sixteen values, the top-right quarter of the 32 by 16 tile grid.
     * buildCellValues copies each value into columns 16 to 31 of rows 0 to 7 and mirrors it into
     * the other three quarters, negated on the left half. Row 0 holds -255 throughout.
     */
    private static final short[] baseCellValues = {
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
     * Indexed by GameCanvas.options[13][0] - 1 when state 0 is entered, so that option must be 1
     * to 5. Entries 3 and 4 start the walk-on with the pitch mirrored.
     */
    private static final boolean[] stadiumMirrored;
    /**
     * Five x, y pairs for the walk-on. Entering state 0 puts the camera at pair 0 and aims it at
     * pair 1. updateWalkOn then moves the target to pairs 2, 3 and 4 at steps 1, 4 and 7.
     */
    private static final int[] walkOnCameraPoints;
    /**
     * While set, updateMatch does nothing, and renderScreen holds the camera still and dims the
     * screen. renderScreen sets it when key bit 0x200 is pressed.
     */
    public static boolean paused;
    /**
     * Set by startReplay. While set, updateMatch returns at once and renderScreen draws recorded
     * frames from replayFrames instead of live ones.
     */
    public static boolean inReplay;
    public static int clockRate;
    /**
     * Set for a replay started with loop true. When playback reaches the newest frame, it waits 24
     * frames and then ends by itself instead of pausing.
     */
    public static boolean autoReplay;
    /**
     * One entry per recorded score, indexed by scores[0] + scores[1] at that moment. goalData
     * holds two bytes per entry: the minute byte and the scoring side. Both arrays grow by five
     * entries when full.
     */
    public static Match[] scorers;
    public static byte[] goalData;
    private static String bannerText;
    /**
     * Bits 0 and 1 hold the result: 0 for side 0, 1 for side 1, and bit 1 set for a level score.
     * Bit 2 makes the particle edge in renderScreen grow. Bit 3 selects the full HUD.
     */
    public static int resultFlags;
    private static int cursorRow;
    /**
     * 41 screen coordinates. initLayout fills them, and drawHud, renderScreen and toRadar read
     * them, so initLayout must run before any of these draw.
     */
    private static int[] hudLayout;
    private static int anchorCount;
    private static int anchorIndex;
    /**
     * Output of locateCell: the centre of the last tile it was given. planShot reads them right
     * after the call.
     */
    public static int cellX;
    public static int cellY;
    /**
     * While true, renderScreen keeps the camera target on the stored follow point instead of
     * moving it with lastTouch.
     */
    private static boolean followLocked;
    /**
     * drawFade counts this down from 8. At 4 and 5 the screen is fully black, and moveCamera jumps
     * straight to its target at 4. A value of -1 means no fade is running.
     */
    private static int fadeStep;
    /**
     * renderScreen follows this player first, as long as it is in play. cameraPos, lastTouch and
     * then the ball are used only when it is null or out of play.
     */
    public static Match cameraSubject;
    /**
     * A camera target stored as {x, y}. It is used only when cameraSubject is null or out of play,
     * and null means none.
     */
    private static int[] cameraPos;
    public static int trackPointIndex;
    /**
     * Set by selectDifficulty to options[1][0] - 1. It selects the rows of difficultySettings,
     * speedCaps and moraleCurves for side 1 and the side-0 morale row.
     */
    public static int difficultyIndex;
    private static int spawnCounter;
    /**
     * The 22 players on the pitch: indices 0 to 10 are side 0 and 11 to 21 are side 1.
     * findNearestUnit, drawRadarSide and the offside code all rely on this split, and skipMask in
     * updateMatch is an int mask over these indices.
     */
    public static Match[] pitchPlayers;
    public static String[] substitutionNames;
    public static Match lastKicker;
    /**
     * The player whose side counts as in possession. Its side collects tick counts in matchStats,
     * chooses which formation lines lead, and decides the possession side for the chase flag.
     */
    public static Match lastTouch;
    /**
     * The side-0 player under input. It normally changes through setControlled, which resets its
     * focus timer, but some state code assigns it directly.
     */
    public static Match controlledPlayer;
    public static byte[] contactOffsets;
    public static int smokeX;
    public static int smokeY;
    /**
     * Two rows of difficultySettings, one per side. Column 0 sets the marking window width, column
     * 5 limits the other side's back line, and column 13 of row 0 sets the keeper search growth.
     */
    public static int[][] sideSettings;
    public static int[] speedCapRow;
    public static int[][] sideMoraleCurves;
    public static boolean oneButtonControls;
    public static Match cameraTarget;
    private static int localTimer;
    /**
     * Counts completed shoot-out rounds. findShootoutTaker picks the taker from it, and state 5
     * uses it to place the 2-bit results in scores[2] and scores[3].
     */
    private static int shootoutRound;
    public static Image[] skinImages;
    public static byte[] skinRegions;
    public static Image[] hairImages;
    public static byte[] hairRegions;
    public static Image[] jerseyImages;
    public static byte[][] jerseyRegions;
    private static int eventHead;
    private static int eventTail;
    /**
     * Ten rows of nine shorts: kind, x, y, z, anchor flags, x and y pixel offsets, width and
     * height. Each frame, renderScreen projects every row and queues the visible ones into
     * drawList under their kind.
     */
    private static short[][] pitchItems;
    private static boolean lights;
    public static boolean splitTimeShown;
    public static boolean gamePaused;
    private static Image goalSheet;
    private static byte[] goalRegions;
    public static Image backgroundImage;
    public static Image shadowImage;
    public static byte[] shadowRegions;
    public static Image keeperLayerImage;
    public static byte[] keeperLayerRegions;
    private static Image gaugeImage;
    private static Image gaugeFillImage;
    public static Image menuImage;
    private static Image lapImage;
    private static Image positionImage;
    private static Image timeImage;
    public static Image imageFlag;
    private static Image imageAwayFlag;
    private static Image speedoImage;
    /**
     * Two-frame sprite shared by the kind 0 and 1 pitch items. renderScreen paints it with 1 -
     * kind as the third argument, and shakeNet plays animation 1 or 2 on it.
     */
    private static AnimatedSprite goalSprite;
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
    public static int[][] chaseInfo;
    /**
     * Per side, the player that the odd-frame search in updateMatch found nearest to the ball's
     * path. It is null when nobody qualified.
     */
    public static Match[] ballChasers;
    public static byte[][] rankedPlayers;
    /**
     * Influence value per tile of the 32 by 16 grid, at index row * 32 + column. buildCellValues
     * sets the base values. updateMatch then adds player weights, positive for side 0 and negative
     * for side 1, and the ball's mirrored weight.
     */
    public static short[] cellValues;
    /**
     * Number of players per tile. The support-run search treats a tile with count 0 as empty.
     */
    public static byte[] cellCounts;
    public static int formationX;
    public static int formationY;
    private static int delayState;
    private static int endState;
    private static int endPhase;
    private static int endFlag;
    private static boolean fadeOut;
    /**
     * Pass target for side 0's controlled player and for side 1's lastTouch. Both are cleared
     * whenever the touching side does not hold flag [5] of chaseInfo.
     */
    public static Match homePassTarget;
    public static Match awayPassTarget;
    private static int raceEventIndex;
    /**
     * Two players picked to run into space for leadChaser. supportCells holds the tile chosen for
     * each one, or -1 for none, and a runner without a tile is set to null.
     */
    public static Match[] supportRunners;
    public static Match leadChaser;
    public static int[] supportCells;
    /**
     * Per side, set every tick by pickCrossTarget: a ranked teammate near the reference point, the
     * chaser itself, or null.
     */
    public static Match[] crossTargets;
    /**
     * Three x values per side. updateMatch rebuilds them and passes them to Match.layoutSide as x
     * bounds, and state 8 puts both side lines at formationLines[side][0].
     */
    public static int[][] formationLines;
    /**
     * The state that updatePhase last left, stored just before matchPhase is overwritten.
     */
    public static int previousPhase;
    /**
     * The state to enter next. Each call of updatePhase compares it with matchPhase.
     */
    private static int requestedPhase;
    private static int lastPosId;
    public static int optionID;
    private static int skipCount;
    private static int skipLimit;
    /**
     * Set by checkStoppages through checkOffside. The next checkStoppages call starts a stoppage
     * from it, and replays draw its line.
     */
    private static Match offsidePlayer;
    /**
     * The player a stoppage is charged to: the fouler, or lastTouch for ball-out stoppages.
     * Several state branches read its side and assume it is set.
     */
    private static Match offender;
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
        stadiumMirrored = new boolean[]{false, false, false, true, true};
        walkOnCameraPoints = new int[]{10000, 14000, 15000, 10000, 2048, 10240, -2048, 10240, 0, 10240};
        // The outer two-row arrays are allocated once here. selectDifficulty fills their
        // entries and unloadAll only nulls those entries, so the arrays themselves are reused.
        sideSettings = new int[2][];
        sideMoraleCurves = new int[2][];
        // Ten rows of nine shorts. loadPitchSprites overwrites columns 7 and 8 of rows 4 to 9, and
        // columns 5 and 6 of rows 8 and 9, from the goalSprite frame sizes.
        pitchItems = new short[][]{{2, -13440, -8704, 0, 36, 0, 0, 0, 0}, {2, -13440, 8704, 0, 36, 0, 0, 0, 0},
                {2, 13440, 8704, 0, 36, 0, 0, 0, 0}, {2, 13440, -8704, 0, 36, 0, 0, 0, 0},
                {0, -13440, 1093, 0, 40, 0, 0, 0, 0}, {0, -13440, -1093, 0, 40, 0, 0, 0, 0},
                {0, 13440, 1093, 0, 36, 0, 0, 0, 0}, {0, 13440, -1093, 0, 36, 0, 0, 0, 0},
                {1, -13440, 0, 625, 24, 0, 0, 0, 0}, {1, 13440, 0, 625, 20, 0, 0, 0, 0}};
    }

    /**
     * True only when options[4][0] is 1. loadPitchSprites and the hint code read the same option
     * as a row index, where it must be 1 or 2.
     */
    public static final void updateControlScheme() {
        oneButtonControls = GameCanvas.options[4][0] == 1;
    }

    /**
     * Called before a match. It clears the pause and replay state, restarts the clock and period,
     * and derives the clock scale and period length from the speed option.
     */
    public static final void resetMatch() {
        paused = false;
        inReplay = false;
        matchClock = 0;
        matchPeriod = 0;
        // 10 is 0x8 | 0x2. Bit 3 makes renderScreen draw the full HUD, and entering state 0 later
        // masks resultFlags down to bits 0 and 1.
        resultFlags = 10;
        // GameCanvas.options[0][0] is itself an index into row 0; the value it selects is the
        // setting. A setting of zero makes the next division throw.
        int speedSetting = GameCanvas.options[0][GameCanvas.options[0][0]];
        // Integer division truncates. For a setting of 3: clockScale = 30, and clockRate = 30 *
        // 256 / 720 = 10. A setting above 90 gives 0 for both.
        clockRate = ((clockScale = 90 / speedSetting) << 8) / 720;
        // With setting 3, periodLength is 1080 ticks. drawHud shows matchClock * clockScale / 12
        // seconds, so 1080 * 30 / 12 = 2700 s, shown as 45:00. Every setting that divides 90 gives
        // the same 45 minutes.
        periodLength = speedSetting * 360;
        trackPointIndex = 0;
    }

    /**
     * Must run before updateMatch, which reads sideSettings and speedCapRow. The table rows are
     * stored by reference, not copied.
     */
    public static final void selectDifficulty() {
        // GameCanvas.options[1][0] must be 1 to 4, or the table lookups below go out of bounds.
        difficultyIndex = GameCanvas.options[1][0] - 1;
        sideSettings[0] = difficultySettings[1];
        sideSettings[1] = difficultySettings[difficultyIndex];
        speedCapRow = speedCaps[difficultyIndex];
        sideMoraleCurves[0] = moraleCurves[difficultyIndex];
        // Always row 1, unlike sideMoraleCurves[0], which follows difficultyIndex.
        sideMoraleCurves[1] = moraleCurves[1];
    }

    /**
     * Reads the 366-byte block at offset 0 of "/s" into the resource buffer and builds both sides
     * with Match.initSide. refreshFormations repeats the same sequence, but only for the sides
     * whose formation changed.
     */
    public static final void loadSideData() {
        GameCanvas.openResource("/s");
        // Both sides are initialised after the buffer is loaded and before the resource and the
        // Formation tables are released. Keep this order.
        GameCanvas.loadBuffer(0, 366);
        GameCanvas.closeStream();
        Match.initSide(0);
        Match.initSide(1);
        GameCanvas.closeAndClear();
        GameCanvas.formationLayouts = null;
        GameCanvas.formationVariants = null;
        GameCanvas.formationDigits = null;
    }

    /**
     * Fills pitchPlayers from GameCanvas.squadPlayers. It must run before resetMatchState, whose
     * call to resetOffsideLines walks pitchPlayers.
     */
    public static final void loadPlayers() {
        Match.loadMoveSteps();
        // The 756 bytes are copied into their own array, so later loads into GameCanvas.resourceData
        // leave contactOffsets unchanged.
        GameCanvas.loadBuffer(866, 756);
        contactOffsets = new byte[756];
        System.arraycopy(GameCanvas.resourceData, 0, contactOffsets, 0, 756);
        pitchPlayers = new Match[22];
        int playerIndex = 0;
        int slot = 0;
        // slots 11 to 15 are skipped
        while (playerIndex < 22) {
            // pitchPlayers[0..10] map to slots 0..10 and pitchPlayers[11..21] to slots 16..26, so GameCanvas.squadPlayers
            // needs at least 27 entries.
            if (slot == 11)
                slot += 5;
            pitchPlayers[playerIndex] = GameCanvas.squadPlayers[slot];
            playerIndex++;
            slot++;
        }
    }

    /**
     * Both arrays are reallocated on every call, so earlier score records are dropped whatever
     * startMode is.
     */
    public static final void resetMatchState(final int startMode) {
        for (int statIndex = 0; statIndex < 18; statIndex += 3) {
            matchStats[statIndex] = 0;
            matchStats[statIndex + 1] = 0;
        }

        shootoutRound = 0;
        // Room for five scores before state 3 grows the arrays. goalData holds two bytes per
        // score, the minute byte and then the side.
        scorers = new Match[5];
        goalData = new byte[10];
        // scores[0] and [1] are the two sides' counts. [2] and [3] pack a shoot-out count in the
        // low byte with 2-bit round fields above it. [4] and [5] are the per-side shoot-out kick
        // values, which start at 5.
        scores[0] = 0;
        scores[1] = startMode;
        scores[2] = 0;
        scores[3] = 0;
        scores[4] = 5;
        scores[5] = 5;
        // Any non-zero startMode only resets the scores above. Match, event and pitch state are
        // reset only for mode 0.
        if (startMode != 0) {
            return;
        }
        raceEventIndex = 0;
        kickOffFlags = 0;
        previousPhase = -1;
        // With matchPhase and requestedPhase both -1, no state is current. The next state
        // requested therefore runs only its entry code, because -1 has no exit case.
        matchPhase = -1;
        requestedPhase = -1;
        stoppageFlags = 0;
        localCounter = 0;
        GameCanvas.messageTimer = 0;
        Match.reset();
        drawCount = 0;
        // Side 0 starts attacking, and kickOffFlags 0 keeps it that way for the first kick-off.
        setAttackingSide(0, false);
        // resetOffsideLines loops over pitchPlayers, so loadPlayers must already have run.
        resetOffsideLines();
        GameCanvas.messageStyle = 0;
    }

    /**
     * Resets the camera follow state. options[5][0] == 1 selects the close camera, which
     * renderScreen drives with 35 px leads.
     */
    public static final void resetView() {
        closeCamera = GameCanvas.options[5][0] == 1;
        followX = 0;
        followY = 0;
        followLocked = false;
        bannerTimer = 0;
        fadeStep = 0;
        // Speed caps passed to moveCamera: 213 when following cameraSubject and 170 when heading
        // for cameraPos. The walk-on and set-piece code change pointCamSpeed, and several state
        // exits set it back to 170.
        subjectCamSpeed = 213;
        pointCamSpeed = 170;
        cameraSide = 0;
    }

    /**
     * Loads the goal sprite from "/t", writes its frame sizes into pitchItems, and then starts the
     * state sequence for the game mode: mode 34 requests state 1, mode 35 requests state 12, and
     * every other mode requests state 0.
     */
    public static final void loadPitchSprites() {
        GameCanvas.openResource("/t");
        goalSheet = GameCanvas.createDataImage(1460, 3495);
        goalRegions = GameCanvas.readBytes(4955, 24);
        byte[] frameBytes = GameCanvas.readBytes(4979, 40);
        shortBuffer = loadShorts(5019, 12);
        goalSprite = new AnimatedSprite(2, frameBytes, shortBuffer);
        // Both goalSprite frames share the same image and mask bytes.
        goalSprite.images[0] = goalSheet;
        goalSprite.regionData[0] = goalRegions;
        goalSprite.images[1] = goalSheet;
        goalSprite.regionData[1] = goalRegions;
        // Starts goalSprite on animation 0. shakeNet later switches it to animation 1 or 2.
        goalSprite.play(0, 0);
        goalSprite.setDelay(1, true);
        GameCanvas.closeAndClear();
        int itemRow = 4;
        short width1 = goalSprite.getWidth(1);
        short height1 = goalSprite.getHeight(1);
        // Rows 4 to 7 get the size of frame 1. The loop leaves itemRow at 8 for the second loop.
        for (; itemRow < 8; itemRow++) {
            pitchItems[itemRow][7] = width1;
            pitchItems[itemRow][8] = height1;
        }

        short width0 = goalSprite.getWidth(0);
        short height0 = goalSprite.getHeight(0);
        // Example: a frame 0 width of 40 with an x offset of -12 gives halfSpan 28. Row 8 is then
        // shifted +28 and row 9 -28, so the two kind-1 items at x -13440 and 13440 are offset in
        // opposite directions.
        int halfSpan = width0 - FixedMath.abs(goalSprite.getX(0));
        pitchItems[8][5] = (short) halfSpan;
        pitchItems[9][5] = (short) -halfSpan;
        int offsetY = FixedMath.abs(goalSprite.getY(0));
        // itemRow continues from 8, so only rows 8 and 9 are set here.
        for (; itemRow < 10; itemRow++) {
            pitchItems[itemRow][6] = (short) -offsetY;
            pitchItems[itemRow][7] = width0;
            pitchItems[itemRow][8] = height0;
        }

        // Only game modes 34 and 35 do extra setup. All others just reset requestedPhase.
        if (GameCanvas.gameMode != 34 && GameCanvas.gameMode != 35) {
            requestedPhase = 0;
            return;
        }
        if (GameCanvas.gameMode == 34) {
            // Mode 34 keeps the first GameCanvas.trainingOpponents players of side 1 on the pitch,
            // takes the rest off, and starts at state 1.
            restoreAwaySide(false, false);
            // GameCanvas.options[4][0] is the same item that updateControlScheme reads.
            int row = GameCanvas.options[4][0] - 1;
            // hintIndex keeps whatever value it already had, so it must be valid for the row
            // chosen here.
            int labelId = hintLabelIds[row][hintIndex];
            hintText = GameCanvas.texts[labelId];
            setMirrored(FixedMath.random(2) == 0);
            requestedPhase = 1;
            return;
        }
        // Mode 35 loads the shoot-out panels, marks every player as walked out so that
        // renderScreen queues them, and goes straight to state 12 in period 4.
        GameCanvas.openResource("/t");
        penaltyMarks = GameCanvas.createDataImage(7029, 142);
        shootoutPanel = GameCanvas.createDataImage(7171, 140);
        suddenDeathPanel = GameCanvas.createDataImage(7311, 128);
        GameCanvas.closeAndClear();
        // pitchPlayers must already be filled by loadPlayers, or this throws on null.
        for (int playerIndex = pitchPlayers.length; --playerIndex >= 0;) {
            pitchPlayers[playerIndex].walkOutStep = 2;
        }

        matchPeriod = 4;
        requestedPhase = 12;
    }

    /**
     * After this call, updateMatch and renderScreen must not run until the load methods have
     * filled the fields again, because most fields are read without null checks.
     */
    public static final void unloadAll() {
        paused = false;
        // updatePhase runs with requestedPhase already at -1 and before any field below is
        // cleared.
        requestedPhase = -1;
        // matchPhase becomes -1 here, so the exit code of the current state runs once. State 0's
        // exit, for example, calls refreshFormations, which can reload side data.
        updatePhase();
        TrackCamera.unload();
        Match.releaseSharedState();
        Scene.releaseImages(true);
        scorers = null;
        goalData = null;
        bannerText = null;
        pendingPaths = null;
        hudLayout = null;
        cameraSubject = null;
        cameraPos = null;
        pitchPlayers = null;
        substitutionNames = null;
        lastKicker = null;
        lastTouch = null;
        controlledPlayer = null;
        cameraTarget = null;
        contactOffsets = null;
        skinImages = null;
        skinRegions = null;
        hairImages = null;
        hairRegions = null;
        jerseyImages = null;
        jerseyRegions = null;
        drawList = null;
        weatherParticles = null;
        radarFrame = null;
        homeIcon = null;
        awayIcon = null;
        barFrame = null;
        barFill = null;
        cornerFlagImage = null;
        goalSheet = null;
        backgroundImage = null;
        shadowImage = null;
        shadowRegions = null;
        keeperLayerImage = null;
        keeperLayerRegions = null;
        penaltyMarks = null;
        shootoutPanel = null;
        suddenDeathPanel = null;
        imageFlag = null;
        imageAwayFlag = null;
        goalSprite = null;
        offsidePlayer = null;
        offender = null;
        // Only the entries are cleared. The outer sideSettings and sideMoraleCurves arrays stay for the
        // next selectDifficulty call.
        sideSettings[0] = null;
        sideSettings[1] = null;
        speedCapRow = null;
        sideMoraleCurves[0] = null;
        sideMoraleCurves[1] = null;
        chaseInfo = null;
        ballChasers = null;
        rankedPlayers = null;
        cellValues = null;
        cellCounts = null;
        homePassTarget = null;
        awayPassTarget = null;
        formationLines = null;
        supportRunners = null;
        supportCells = null;
        crossTargets = null;
        leadChaser = null;
        shadeImages = null;
        GameCanvas.messageText = null;
        GameCanvas.backdrop = null;
        noiseIndices = null;
        particleOffsets = null;
    }

    /**
     * Drops the images that loadGameImages creates, so a later loadGameImages call can rebuild
     * them. The shadow and keeper layers stay, and the shoot-out images stay unless
     * nextPeriodLabel is 268.
     */
    public static final void unloadMatchImages() {
        Scene.releaseImages(false);
        radarFrame = null;
        barFrame = null;
        barFill = null;
        cornerFlagImage = null;
        backgroundImage = null;
        shadeImages = null;
        GameCanvas.backdrop = null;
        // nextPeriodLabel is set to 268 when period 3 ends and state 12 is requested.
        // loadGameImages(true) reloads the shoot-out images under the same test.
        if (GameCanvas.nextPeriodLabel == 268) {
            penaltyMarks = null;
            shootoutPanel = null;
            suddenDeathPanel = null;
        }
    }


    /**
     * Eight x, y pairs that drawScene draws with the 30 px region at x 13 of imageWheel.
     * extraTable holds one countdown per pair, which adds a 6 or 7 px region at the same point.
     */
    private static int[] speedTable = { 10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900 };
    /**
     * (column, row) offset pairs for the support-run search, read from the last pair backwards.
     * Used away from the offside column, they move 3 or 4 columns forward and 2 to 5 rows across
     * from the lead player's tile.
     */
    private static final int[] edgeOffsetsA = { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
    /**
     * Pairs for the search that starts from the offside column: -1 or -2 columns times columnSign,
     * and -2 to -5 rows times rowSign.
     */
    private static final int[] edgeOffsetsB = { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
	/**
	 * Tile column of each side's offside line, (offsideLines + 14336) / 896. After a reset they
	 * are 32 and 0, so every column 0 to 31 lies on the accepted side.
	 */
	public static final int[] offsideColumns = new int[2];
    /**
     * True while the clock counts. It is set on entering state 2 outside mode 34, by shakeNet, and
     * at step 3 of state 6, and cleared on entering state 3.
     */
    private static boolean clockRunning;
    /**
     * Ticks in the current period, advanced only while clockRunning is set and updateMatch is not
     * skipped. When periods 0 and 2 end it stays at the old periodLength, so the next period
     * counts on from there.
     */
    private static int matchClock;
    /**
     * Step counter inside the walk-on, the set-piece states and full time. Each setup method sets
     * its starting value.
     */
    public static int phaseStep;
    public static Match[] allUnits;
    public static byte[] tileFlags;
    private static int[] workBuffer;
    private static int tickCount;
    /**
     * attackingSide and defendingSide are always opposite, and only setAttackingSide writes them.
     */
    public static int attackingSide;
    public static int defendingSide;
    private static boolean skipFlag;
    public static boolean menuAllowed;
    /**
     * Per side: [0..2] is the chosen sample point, [3] the step at which a player was found, [4] its
     * distance, and [5] is 1 when that side holds the flag.
     */
    /**
     * rankedPlayers[side][rank] holds player indices ordered by tile height.
     */
    private static int passTargetTimer;
    /**
     * Current state of the machine in updatePhase, or -1 before a match starts. States 0 to 13
     * each have per-tick code there.
     */
    public static int matchPhase;
    public static int subMode;

    /**
     * Advances one tick of play in this order: clock and stats, formation lines, tile grid, ball
     * chasers, pass and cross targets, support runs, marking pairs, the state machine, side forces
     * and finally each player. Some parts run only on every fourth frame or on odd frames.
     */
    public static final void updateMatch() {
        if (GameState.inReplay) {
            return;
        }
        if (GameState.paused) {
            return;
        }
        // After the restart, each tick still counts into matchClock and into the player's side
        // slot (0 or 1) of matchStats.
        if (GameState.clockRunning) {
            ++GameState.matchClock;
            if (GameState.lastTouch != null) {
                ++GameState.matchStats[GameState.lastTouch.side];
            }
        }
        TrackCamera.update();
        // Runs only when someone has touched the ball and matchPhase is none of 0, 1, 6, 9 and 10.
        if (GameState.lastTouch != null && GameState.matchPhase != 0 && GameState.matchPhase != 1 && GameState.matchPhase != 10 && GameState.matchPhase != 6 && GameState.matchPhase != 9) {
            final int touchSide = GameState.lastTouch.side;
            final int otherSide = 1 - touchSide;
            final int[] ownLines = GameState.formationLines[touchSide];
            final int[] otherLines = GameState.formationLines[otherSide];
            // The edges start 6826 from ball X, in the positive direction for side 0 and the
            // negative direction for side 1.
            final int clampStart = ((touchSide == 0) ? (TrackCamera.ballX + 6826) : (TrackCamera.ballX - 6826));
            // The two clamps keep the front line in 3520 to 9344 for side 0 and in -9344 to -3520
            // for side 1. Example: ball x 0 gives 6826 for side 0, inside the range, while ball x
            // 5000 gives 11826, which is clamped to 9344.
            final int clamp = clampLow(touchSide, clampStart, 9344);
            final int clampedValue = clampHigh(touchSide, clamp, 3520);
            ownLines[2] = clampedValue;
            if (touchSide == 0) {
                // The touching side's other lines sit 5120 and 10240 behind its front line, so a
                // front line of 6826 gives 1706 and -3414.
                ownLines[1] = clampedValue - 5120;
                ownLines[0] = clampedValue - 10240;
            }
            else {
                ownLines[1] = clampedValue + 5120;
                ownLines[0] = clampedValue + 10240;
            }
            // The other side's back line starts at the touching side's front line. For side 1 the
            // clamps keep it in -sideSettings[1][5] to 9344, so a setting of -3840 gives 3840 to
            // 9344. For side 0 the range is -9344 to sideSettings[0][5].
            final int otherClamp = clampLow(otherSide, ownLines[2], GameState.sideSettings[otherSide][5]);
            final int otherEdge = clampHigh(otherSide, otherClamp, -9344);
            otherLines[0] = otherEdge;
            if (otherSide == 0) {
                // Its other lines step 3840 and 7680 toward negative x for side 1 and toward
                // positive x for side 0. A side-1 back line at 6000 gives 2160 and -1680.
                otherLines[1] = otherEdge + 3840;
                otherLines[2] = otherEdge + 7680;
            }
            else {
                otherLines[1] = otherEdge - 3840;
                otherLines[2] = otherEdge - 7680;
            }
            // halfWindow is half the height of the vertical window. It shrinks as the ball moves off
            // centre but never drops below 5802.
            int halfWindow = 0 - (Match.formationBounds[touchSide][3] << 8) - FixedMath.abs(TrackCamera.ballY >> 1) - FixedMath.abs(TrackCamera.ballX >> 3);
            if (halfWindow < 5802) {
                halfWindow = 5802;
            }
            int windowMaxY;
            int windowMinY;
            // The window is shifted, not cut, to stay within ±6656. Example: with posY 2000 and halfWindow
            // 5802, 7802 passes 6656, so the window becomes -4948 to 6656.
            if (TrackCamera.ballY + halfWindow >= 6656) {
                windowMaxY = 6656;
                windowMinY = 6656 - (halfWindow << 1);
            }
            else if (TrackCamera.ballY - halfWindow <= -6656) {
                windowMinY = -6656;
                windowMaxY = -6656 + (halfWindow << 1);
            }
            else {
                windowMinY = TrackCamera.ballY - halfWindow;
                windowMaxY = TrackCamera.ballY + halfWindow;
            }
            // layoutSide takes the smaller x first. Side 0's lines grow with the index and side
            // 1's shrink, which is why the argument order flips with the side.
            if (touchSide == 0) {
                Match.layoutSide(touchSide, ownLines[0], ownLines[2], windowMinY, windowMaxY);
                Match.layoutSide(otherSide, otherLines[2], otherLines[0], windowMinY, windowMaxY);
            }
            else {
                Match.layoutSide(touchSide, ownLines[2], ownLines[0], windowMinY, windowMaxY);
                Match.layoutSide(otherSide, otherLines[0], otherLines[2], windowMinY, windowMaxY);
            }
        }
        // Every fourth frame, each player whose tile changed moves its weight and count from the
        // old tile to the new one. The ball's weight then moves, and both sides are ranked.
        if ((GameCanvas.frameCount & 0x3) == 0x0) {
            int i = GameState.pitchPlayers.length;
            while (--i >= 0) {
                int gridIndex;
                // outOfPlay players are taken off the grid (index -1), so they add no weight or count to
                // any tile.
                if (GameState.pitchPlayers[i].outOfPlay) {
                    gridIndex = -1;
                }
                else {
                    gridIndex = toCellIndex(GameState.pitchPlayers[i].posX, GameState.pitchPlayers[i].posY);
                }
                if (gridIndex != GameState.pitchPlayers[i].gridTile) {
                    int tileWeight;
                    // Players with roleBit bit 0 weigh 16 and others 3, with sign + for side 0 and
                    // - for side 1. A side-1 player of weight 3 moving from tile 200 to tile 201
                    // adds 3 to tile 200 and -3 to tile 201, and ±1 to their neighbours.
                    if ((GameState.pitchPlayers[i].roleBit & 0x1) != 0x0) {
                        tileWeight = 16;
                    }
                    else {
                        tileWeight = 3;
                    }
                    int sideSign;
                    if (GameState.pitchPlayers[i].side == 0) {
                        sideSign = 1;
                    }
                    else {
                        sideSign = -1;
                    }
                    addCellWeight(GameState.pitchPlayers[i].gridTile, (short)(-tileWeight * sideSign));
                    addCellWeight(gridIndex, (short)(tileWeight * sideSign));
                    // cellCounts counts players per tile. Index -1 means no tile and is skipped.
                    if (GameState.pitchPlayers[i].gridTile != -1) {
                        --GameState.cellCounts[GameState.pitchPlayers[i].gridTile];
                    }
                    if (gridIndex != -1) {
                        ++GameState.cellCounts[gridIndex];
                    }
                    GameState.pitchPlayers[i].gridTile = gridIndex;
                }
            }
            // The ball adds weight 32 through addMirroredWeight, where the sign depends on which
            // half the tile is in rather than on a side.
            final int ballCell = toCellIndex(TrackCamera.ballX, TrackCamera.ballY);
            if (ballCell != TrackCamera.tileIndex) {
                addMirroredWeight(TrackCamera.tileIndex, (short)(-32));
                addMirroredWeight(ballCell, (short)32);
                TrackCamera.tileIndex = ballCell;
            }
            // Orders the players of each side by the height of their tile, one rank per pass
            int rankedMask = 0;
            final short[] bestValue = new short[2];
            final int[] bestPlayer = new int[2];
            // Eleven ranks are filled per side. If a side has fewer than eleven unpicked players, its
            // slot stays -1 and -1 is written to rankedPlayers. The int mask rankedMask limits pitchPlayers to 32
            // entries.
            for (int j = 0; j < 11; ++j) {
                bestPlayer[0] = -1;
                bestPlayer[1] = -1;
                int k = GameState.pitchPlayers.length;
                while (--k >= 0) {
                    if ((rankedMask & 1 << k) == 0x0) {
                        final int side = GameState.pitchPlayers[k].side;
                        short tileValue;
                        final int playerTile = GameState.pitchPlayers[k].gridTile;
                        if (playerTile != -1) {
                            tileValue = GameState.cellValues[playerTile];
                        }
                        else if (side == 0) {
                            tileValue = -32767;
                        }
                        else {
                            tileValue = 32767;
                        }
                        // Side 0 keeps the highest tile value and side 1 the lowest, and off-grid
                        // players get the worst value. The XOR turns > into <= for side 1, so on
                        // ties side 0 keeps the first player met, scanning from index 21 down, and
                        // side 1 keeps the last one.
                        if (bestPlayer[side] == -1 || (tileValue > bestValue[side] ^ side == 1)) {
                            bestValue[side] = tileValue;
                            bestPlayer[side] = k;
                        }
                    }
                }
                GameState.rankedPlayers[0][j] = (byte)bestPlayer[0];
                GameState.rankedPlayers[1][j] = (byte)bestPlayer[1];
                rankedMask |= 1 << bestPlayer[0];
                rankedMask |= 1 << bestPlayer[1];
            }
        }
        if ((GameCanvas.frameCount & 0x1) == 0x1) {
            // Both picks are cleared each time this block runs, so a side with no player found stays
            // null.
            GameState.ballChasers[0] = GameState.ballChasers[1] = null;
            // The ball-path search runs only in states 2 and 6.
            if (GameState.matchPhase == 2 || GameState.matchPhase == 6) {
                final int[] homeChase = GameState.chaseInfo[0];
                final int[] awayChase = GameState.chaseInfo[1];
                // 8388607 marks "no pick yet" for both the step in [3] and the distance in [4], so
                // any real find beats it.
                homeChase[3] = awayChase[3] = 8388607;
                homeChase[4] = awayChase[4] = 8388607;
                int pathStep = 0;
                // Search radii start at 240 and grow each step. They grow by 250 for players without
                // flag bit 0, and by twice sideSettings[0][13] for players with it.
                int outfieldRadius = 240;
                int keeperRadius = 240;
                // sideSettings[0] is always difficultySettings[1], so the keeper growth is 2 * 75
                // = 150 per step whatever the difficulty.
                final int keeperGrowth = GameState.sideSettings[0][13] << 1;
                int skipMask = 0;
                for (int skipIndex = GameState.pitchPlayers.length; --skipIndex >= 0; ) {
                    if (GameState.pitchPlayers[skipIndex].outOfPlay) {
                        skipMask |= 1 << skipIndex;
                    }
                }
                // Steps along the ball path until the nearest player of each side is found
                while (GameState.ballChasers[0] == null || GameState.ballChasers[1] == null) {
                    // The path is sampled at steps 2, 4 and so on up to 20, at most ten samples,
                    // and each sample point is read from TrackCamera.targetX, targetY and targetZ.
                    // The radii are 490 and 390 at step 2 and reach 2740 and 1740 by step 20.
                    pathStep += 2;
                    if (TrackCamera.sampleAlongPath(pathStep) != 0) {
                        break;
                    }
                    outfieldRadius += 250;
                    keeperRadius += keeperGrowth;
                    final int targetX = TrackCamera.targetX;
                    final int targetY = TrackCamera.targetY;
                    final int targetZ = TrackCamera.targetZ;
                    int chaserIndex = GameState.pitchPlayers.length;
                    while (--chaserIndex >= 0) {
                        if ((skipMask & 1 << chaserIndex) == 0x0) {
                            final Match match = GameState.pitchPlayers[chaserIndex];
                            int reachRadius;
                            // Above height 432 the radius shrinks: by 750 up to 640 for flag-bit-0
                            // players, and by 375 up to 496 for others. Higher points skip the player.
                            if ((match.roleBit & 0x1) != 0x0) {
                                if (targetZ <= 432) {
                                    reachRadius = keeperRadius;
                                }
                                else {
                                    if (targetZ > 640) {
                                        continue;
                                    }
                                    reachRadius = keeperRadius - 750;
                                }
                            }
                            else if (targetZ <= 432) {
                                reachRadius = outfieldRadius;
                            }
                            else {
                                if (targetZ > 496) {
                                    continue;
                                }
                                reachRadius = outfieldRadius - 375;
                            }
                            final int chaserSide = match.side;
                            final int[] sideChase = GameState.chaseInfo[chaserSide];
                            final int approxLength = FixedMath.approxLength(match.posX - targetX, match.posY - targetY);
                            // A player outside the radius is taken only on the last step, and only if
                            // it is closer than the side's best.
                            if (approxLength > reachRadius) {
                                if (pathStep >= 20 && approxLength < sideChase[4]) {
                                    GameState.ballChasers[chaserSide] = match;
                                    sideChase[3] = pathStep;
                                    sideChase[4] = approxLength;
                                    sideChase[0] = targetX;
                                    sideChase[1] = targetY;
                                    sideChase[2] = targetZ;
                                }
                            }
                            else if (approxLength >= sideChase[4]) {
                                if (GameState.ballChasers[chaserSide] == match) {
                                    skipMask |= 1 << chaserIndex;
                                }
                            }
                            else {
                                GameState.ballChasers[chaserSide] = match;
                                sideChase[3] = pathStep;
                                sideChase[4] = approxLength;
                                sideChase[0] = targetX;
                                sideChase[1] = targetY;
                                sideChase[2] = targetZ;
                                // Once both sides have a pick the player loop ends, and the outer
                                // loop then ends on its condition.
                                if (GameState.ballChasers[1 - chaserSide] == null) {
                                    continue;
                                }
                                break;
                            }
                        }
                    }
                    if (pathStep >= 20) {
                        break;
                    }
                }
                int possessionSide;
                int[] ownChase;
                int[] otherChase;
                if (GameState.lastTouch != null) {
                    possessionSide = GameState.lastTouch.side;
                    ownChase = GameState.chaseInfo[possessionSide];
                    otherChase = GameState.chaseInfo[1 - GameState.lastTouch.side];
                }
                else {
                    possessionSide = GameState.attackingSide;
                    ownChase = GameState.chaseInfo[possessionSide];
                    otherChase = GameState.chaseInfo[GameState.defendingSide];
                }
                // The side that reached a player at an earlier or equal step gets flag [5], and the
                // other side loses it. Ties, including no pick on either side (both 8388607), go to
                // the player's side. Without lastTouch, attackingSide is compared with defendingSide.
                if (ownChase[3] <= otherChase[3]) {
                    ownChase[5] = 1;
                    // Keeping flag [5] also makes the possession side the attacking side.
                    setAttackingSide(possessionSide, false);
                }
                else {
                    ownChase[5] = 0;
                }
                otherChase[5] = ownChase[5] ^ 1;
            }
            else {
                // Outside matchPhase 2 and 6, attackingSide gets the flag outright.
                GameState.chaseInfo[GameState.attackingSide][5] = 1;
                GameState.chaseInfo[GameState.defendingSide][5] = 0;
            }
        }
        // Pass targets are kept only while the touching side holds flag [5]. Otherwise both
        // targets are cleared and the timer is reset.
        if (GameState.lastTouch != null && GameState.chaseInfo[GameState.lastTouch.side][5] != 0) {
            // Side 0 with a controlled player searches from controlledPlayer into homePassTarget.
            // Every other case searches from lastTouch into awayPassTarget, including a side-0
            // touch while no player is controlled.
            if (GameState.controlledPlayer != null && GameState.lastTouch.side == 0) {
                if (GameState.passTargetTimer != 0 && GameState.homePassTarget != null && GameState.homePassTarget != GameState.controlledPlayer) {
                    final int planResult = GameState.controlledPlayer.planShot(GameState.homePassTarget.nextX, GameState.homePassTarget.nextY, 0, 0, 533, true);
                    // planShot results 0 and 3 keep the current target for another frame and count
                    // the timer down. Any other result searches again at once.
                    if (planResult == 0 || planResult == 3) {
                        --GameState.passTargetTimer;
                    }
                    else {
                        GameState.homePassTarget = GameState.controlledPlayer.findPassTarget(0, 533, false, true);
                        GameState.passTargetTimer = 12;
                    }
                }
                else {
                    GameState.homePassTarget = GameState.controlledPlayer.findPassTarget(0, 533, false, true);
                    GameState.passTargetTimer = 12;
                }
            }
            else if (GameState.passTargetTimer != 0 && GameState.awayPassTarget != null && GameState.awayPassTarget != GameState.lastTouch) {
                --GameState.passTargetTimer;
            }
            else {
                GameState.awayPassTarget = GameState.lastTouch.findPassTarget(1100, 533, true, false);
                GameState.passTargetTimer = 12;
            }
        }
        else {
            GameState.homePassTarget = (GameState.awayPassTarget = null);
            GameState.passTargetTimer = 0;
        }
        // Cross targets are recomputed on every tick for both sides, from ballChasers and
        // rankedPlayers as they stand now.
        pickCrossTarget(0);
        pickCrossTarget(1);
        // Every fourth frame, the support runs are rebuilt around leadChaser: the holder of flag
        // [5] on either side, else lastTouch.
        if ((GameCanvas.frameCount & 0x3) == 0x0) {
            int previousLeadSide;
            if (GameState.leadChaser != null) {
                previousLeadSide = GameState.leadChaser.side;
            }
            else {
                // -1 never equals a side, so the first focus always clears supportCells.
                previousLeadSide = -1;
            }
            // Side 0 is checked first. When neither side holds flag [5], the lastTouch player becomes
            // the focus, and that may be null.
            if (GameState.chaseInfo[0][5] == 1) {
                GameState.leadChaser = GameState.ballChasers[0];
            }
            else if (GameState.chaseInfo[1][5] == 1) {
                GameState.leadChaser = GameState.ballChasers[1];
            }
            else {
                GameState.leadChaser = GameState.lastTouch;
            }
            // Support runs are skipped in state 1 and for a lead player with roleBit bit 0. In
            // those cases both runners and both tiles are cleared.
            if (GameState.leadChaser != null && GameState.matchPhase != 1 && (GameState.leadChaser.roleBit & 0x1) == 0x0) {
                if (GameState.leadChaser != null && previousLeadSide != GameState.leadChaser.side) {
                    GameState.supportCells[1] = GameState.supportCells[0] = -1;
                }
                // Mask 579, bits 0, 1, 6 and 9, skips players with roleBit bits 0, 1 or 6 as well
                // as lastTouch. If fewer than two remain, fillUp tops the list up from the
                // inverted mask.
                if ((GameState.supportRunners = findNearestUnits(GameState.leadChaser.side, 2, 579, true, true))[1] != null && GameState.supportRunners[0] != null) {
                    // Slot 0 gets the candidate with the larger odd-slot formationPoints value. Since +
                    // binds tighter than <<, the index is (sideBase + altitude) * 2 + 1.
                    if (Match.formationPoints[(GameState.leadChaser.sideBase + GameState.supportRunners[0].teamIndex << 1) + 1] < Match.formationPoints[(GameState.leadChaser.sideBase + GameState.supportRunners[1].teamIndex << 1) + 1]) {
                        final Match firstRunner = GameState.supportRunners[0];
                        GameState.supportRunners[0] = GameState.supportRunners[1];
                        GameState.supportRunners[1] = firstRunner;
                    }
                    int flank;
                    // flank is 0 when the lead player is wide above y 5161 and past x 3072 toward
                    // its attack, and 1 when it is wide below -5161. Otherwise it is -1, which
                    // selects the tile-offset search.
                    if (GameState.leadChaser.posY > 5161 && ((GameState.leadChaser.side == 0 && GameState.leadChaser.posX > 3072) || (GameState.leadChaser.side == 1 && GameState.leadChaser.posX < -3072))) {
                        flank = 0;
                    }
                    else if (GameState.leadChaser.posY < -5161 && ((GameState.leadChaser.side == 0 && GameState.leadChaser.posX > 3072) || (GameState.leadChaser.side == 1 && GameState.leadChaser.posX < -3072))) {
                        flank = 1;
                    }
                    else {
                        flank = -1;
                    }
                    // Runner 1 is handled first, then runner 0. Runner 0 searches rows in the
                    // positive rowSign direction and runner 1 in the negative one.
                    int runnerIndex = 2;
                    while (--runnerIndex >= 0) {
                        // The player already held as homePassTarget (side 0) or awayPassTarget (side 1)
                        // gets no new tile search.
                        if ((GameState.leadChaser.side == 0 && GameState.supportRunners[runnerIndex] != GameState.homePassTarget) || (GameState.leadChaser.side == 1 && GameState.supportRunners[runnerIndex] != GameState.awayPassTarget)) {
                            if (flank == -1) {
                                int columnSign;
                                if (GameState.leadChaser.side == 0) {
                                    columnSign = 1;
                                }
                                else {
                                    columnSign = -1;
                                }
                                final int leadSide = GameState.leadChaser.side;
                                final int leadTile = GameState.leadChaser.gridTile;
                                final int leadColumn = leadTile & 0x1F;
                                final int leadRow = leadTile >> 5;
                                int rowSign;
                                if (runnerIndex == 0) {
                                    rowSign = 1;
                                }
                                else {
                                    rowSign = -1;
                                }
                                final int offsideColumn = GameState.offsideColumns[leadSide];
                                // Consumes two entries per pass, starting from the end, until a
                                // tile is accepted or the 14 entries run out.
                                for (int length = GameState.edgeOffsetsA.length; length >= 2; ) {
                                    int rowOffset;
                                    int columnOffset;
                                    int baseTile;
                                    // Near the side's boundary column offsideColumns[side], or for a
                                    // candidate with flag 0x10, the search starts from the
                                    // boundary column in the chaser's own row. It then uses
                                    // edgeOffsetsB, whose column steps land one or two columns on
                                    // the accepted side.
                                    if ((leadSide == 0 && leadColumn + 3 > offsideColumn) || (leadSide == 1 && leadColumn - 3 < offsideColumn) || (GameState.supportRunners[runnerIndex].roleBit & 0x10) != 0x0) {
                                        rowOffset = rowSign * GameState.edgeOffsetsB[--length];
                                        columnOffset = columnSign * GameState.edgeOffsetsB[--length];
                                        baseTile = (leadTile & 0xFFFFFFE0) + offsideColumn;
                                    }
                                    else {
                                        rowOffset = rowSign * GameState.edgeOffsetsA[--length];
                                        columnOffset = columnSign * GameState.edgeOffsetsA[--length];
                                        baseTile = leadTile;
                                    }
                                    // Tiles form a 32-column grid where index = row * 32 + column.
                                    // Example: gridTile 200 is row 6, column 8. The offset (4,-2)
                                    // with columnSign = 1 and rowSign = 1 gives 200 + 4 - 64 = 140, which is
                                    // row 4, column 12.
                                    final int candidateTile = baseTile + columnOffset + (rowOffset << 5);
                                    // Only rows 1 to 14 are allowed. The row test rejects a column
                                    // offset that wrapped into the next or previous row.
                                    if (candidateTile < 32 || candidateTile > 479 || candidateTile >> 5 != leadRow + rowOffset) {
                                        continue;
                                    }
                                    // Accepts an empty tile that is not the runner's own, or the
                                    // runner's own tile while the runner is counted there. A tile
                                    // occupied by someone else is refused.
                                    if (!(GameState.cellCounts[candidateTile] == 0 ^ candidateTile == GameState.supportRunners[runnerIndex].gridTile)) {
                                        continue;
                                    }
                                    final int candidateColumn = candidateTile & 0x1F;
                                    // locateCell sets cellX and cellY to the tile centre that
                                    // planShot aims at below.
                                    locateCell(candidateTile);
                                    // Side 0 accepts only columns below offsideColumns[0], and side
                                    // 1 only columns above offsideColumns[1]. The boundary column
                                    // itself is never taken.
                                    if (candidateColumn == offsideColumn || !(candidateColumn < offsideColumn ^ leadSide != 0)) {
                                        continue;
                                    }
                                    // The first tile that also gets 0 from probeTarget and is
                                    // within range 1024 of the focus player is cached.
                                    if (GameState.leadChaser.planShot(GameState.cellX, GameState.cellY, 0, 0, 533, false) != 0) {
                                        continue;
                                    }
                                    if (!GameState.leadChaser.isClearOfThreats(1024)) {
                                        continue;
                                    }
                                    // The accepted tile stays cached until a later rebuild
                                    // replaces it or clears it.
                                    GameState.supportCells[runnerIndex] = candidateTile;
                                    break;
                                }
                            }
                            else {
                                // Wide support uses a set 4 by 3 block of tiles. 185 is row 5,
                                // column 25, for side 0, and 163 is row 5, column 3, for side 1.
                                // Runner 1 starts 96 tiles later, three rows lower, so it covers
                                // rows 8 to 10.
                                int sideBlock;
                                if (GameState.leadChaser.side == 0) {
                                    sideBlock = 185;
                                }
                                else {
                                    sideBlock = 163;
                                }
                                final int blockStart = (runnerIndex == 0) ? sideBlock : (sideBlock + 96);
                                for (int blockRow = 0; 3 != blockRow; ++blockRow) {
                                    for (int blockColumn = 0; 4 != blockColumn; ++blockColumn) {
                                        final int blockTile = blockStart + blockColumn + (blockRow << 5);
                                        final int cachedTile = GameState.supportCells[runnerIndex];
                                        if (GameState.cellCounts[blockTile] == 0) {
                                            // A tile cached on an earlier call stays unless an
                                            // empty tile strictly beats it: higher cellValues
                                            // for side 0, lower for side 1.
                                            if (cachedTile == -1 || (GameState.cellValues[blockTile] != GameState.cellValues[cachedTile] && (GameState.cellValues[blockTile] > GameState.cellValues[cachedTile] ^ GameState.leadChaser.side != 0))) {
                                                GameState.supportCells[runnerIndex] = blockTile;
                                                // This break leaves only the column loop. Later rows
                                                // are still scanned and can replace the pick.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A candidate with no tile is dropped, so supportRunners may hold null after
                        // this loop.
                        if (GameState.supportCells[runnerIndex] == -1) {
                            GameState.supportRunners[runnerIndex] = null;
                        }
                    }
                }
            }
            else {
                GameState.supportRunners[1] = GameState.supportRunners[0] = null;
                GameState.supportCells[0] = -1;
                GameState.supportCells[1] = -1;
            }
        }
        // Marking pairs are rebuilt after the chase search, because assignMarkers reads
        // ballChasers and formationLines.
        assignMarkers(false);
        // The state machine runs after all targeting, so a state entered this tick sees this
        // frame's picks. It also runs before forces and player updates, so its setup takes effect
        // within the same tick.
        updatePhase();
        Match.applySideForces(0);
        Match.applySideForces(1);
        Match.applyUnitSeparation();
        int playerIndex = GameState.pitchPlayers.length;
        while (--playerIndex >= 0) {
            // Players update last, after forces and separation, in reverse index order.
            GameState.pitchPlayers[playerIndex].update();
        }
    }

    /**
     * Allocates the list that renderScreen fills each frame: up to 27 entries of kind, world x, y,
     * z and screen x, y.
     */
    public static final void resetDrawList() {
        GameState.drawList = new int[27][6];
        GameState.skipFlag = false;
        GameState.fadeStep = 0;
    }

    public static final void loadHudImages() {
        // Crops each side's icon from smallCrestStrip at the index in matchTeams[side][1]. The
        // strip is released afterwards, so it must be loaded again before another call.
        GameState.homeIcon = GameCanvas.cropImage(GameCanvas.smallCrestStrip, GameCanvas.matchTeams[0][1], 20, 13, 12);
        GameState.awayIcon = GameCanvas.cropImage(GameCanvas.smallCrestStrip, GameCanvas.matchTeams[1][1], 20, 13, 12);
        GameCanvas.smallCrestStrip = null;
    }

    /**
     * Creates the HUD, radar, fade and backdrop images from "/t". With loadAllImages false it also
     * loads the shadow and keeper layers. With true it loads the shoot-out images when
     * nextPeriodLabel is 268 and builds a Scene.
     */
    public static final void loadGameImages(final boolean loadAllImages) {
        GameCanvas.openResource("/t");
        GameState.radarFrame = GameCanvas.createDataImage(0, 180);
        GameState.barFrame = GameCanvas.createDataImage(180, 113);
        GameState.barFill = GameCanvas.createDataImage(293, 105);
        GameState.cornerFlagImage = GameCanvas.createDataImage(398, 156);
        GameCanvas.backdrop = GameCanvas.createDataImage(554, 104);
        GameState.backgroundImage = GameCanvas.createDataImage(658, 494);
        (GameState.shadeImages = new Image[3])[0] = GameCanvas.createDataImage(1152, 104);
        GameState.shadeImages[1] = GameCanvas.createDataImage(1256, 103);
        GameState.shadeImages[2] = GameCanvas.createDataImage(1359, 101);
        if (!loadAllImages) {
            GameState.shadowImage = GameCanvas.createDataImage(5031, 217);
            GameState.shadowRegions = GameCanvas.readBytes(5248, 44);
            GameState.keeperLayerImage = GameCanvas.createDataImage(5292, 937);
            GameState.keeperLayerRegions = GameCanvas.readBytes(6229, 800);
        }
        else if (GameCanvas.nextPeriodLabel == 268) {
            GameState.penaltyMarks = GameCanvas.createDataImage(7029, 142);
            GameState.shootoutPanel = GameCanvas.createDataImage(7171, 140);
            GameState.suddenDeathPanel = GameCanvas.createDataImage(7311, 128);
        }
        GameCanvas.closeAndClear();
        if (loadAllImages) {
            new Scene();
        }
    }



    /**
     * Eight (dx, dy) pairs for the neighbours of a tile. The weight methods read them from the
     * end, dy first.
     */
    private static final int[] neighborOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};


    /**
     * Bits describing the current stoppage. zoneCode bits 0x3 and 0x30 are ORed in, and 0x4 and
     * 0x8 credit scoringSide 1 and 0. 0x10 and 0x40 mirror the set-piece spots, and 0x100 is
     * offside. 0x200 and 0x400 are fouls routed to states 11 and 10, 0x800 and 0x1000 are card
     * bits, and 0x2000 is the period end.
     */
    public static int stoppageFlags;

    /**
     * 90 divided by the speed setting, set by resetMatch. The clock display and the later period
     * lengths use it.
     */
    private static int clockScale;

    /**
     * 0 and 1 are the first two periods and 2 and 3 the next two. When period 3 ends it becomes 4
     * for state 12 kicks, and state 5 raises it to 5 once shootoutRound reaches 5.
     */
    public static int matchPeriod;


    /**
     * Scale factors for toRadar, applied with >> 16. x 13440 maps to (13440 + 128) * 170 >> 16 =
     * 35 px from hudLayout[39], and y 8704 maps to 25 px, so the pitch fits each 36 by 26 corner
     * of radarFrame.
     */
    private static int radarScaleX;
    private static int radarScaleY;



    private static int[] pickupTimers; //timer, x, y triples
    /**
     * One countdown per speedTable pair. It exists only when random(baseSpeed) gave 0.
     */
    private static int[] extraTable;
    /**
     * One countdown per flagPositions pair. Each resets to 20 when it reaches 0 and selects one of
     * four 40 px flag frames.
     */
    private static int[] flagTimers;


    private static int camX; //camera x offset
    private static int camY; //camera y offset
    private static int camVelX; //x speed offset
    private static int camVelY; //y speed offset

    public static int screenX; //screen x projection
    public static int screenY; //screen y projection

    /**
     * Set by initPhysics from the weather option and used there to derive Match's kick ranges.
     */
    public static int bounceFactor;
    public static int gravity;

    /**
     * When set, projectPoint negates x so the pitch is drawn flipped, and setMirrored also swaps
     * the x key masks.
     */
    public static boolean mirrored;



    /**
     * Frames the substitution panel stays up. drawHud counts it down while unpaused and clears
     * substitutionNames when it reaches 0.
     */
    private static int subBannerTimer;

    private static Image backgroundImage2;
    private static Image imageWheel;

    /**
     * Computes the HUD positions as x, y pairs from GameCanvas glyph widths and lineHeight, so
     * those font metrics must be available first.
     */
    public static final void initLayout(){
        hudLayout = new int[41];
        int dx = 120;

        hudLayout[0]   = 30;
        hudLayout[1]  = 9;

        // Places the clock's colon so that two seconds digits as wide as "00" end 5 px before x
        // 120. Minutes are drawn right-aligned at this x, the colon left-aligned here, and the
        // seconds from here plus the colon width.
        hudLayout[2]   = (dx -= GameCanvas.glyphWidth(':')) - GameCanvas.measureText("00") - 5;
        hudLayout[3]   = 9;

        hudLayout[4]   = hudLayout[2];
        hudLayout[5]   = 9;

        hudLayout[6]   = hudLayout[2] + GameCanvas.glyphWidth(':');
        hudLayout[7]   = 9;

        // + binds before >>, so this is 352 - (120 + dash width) / 2. A 6 px dash gives 289, the x
        // where the dash is drawn left-aligned.
        hudLayout[8]   = 352 - (120 + GameCanvas.glyphWidth('-') >> 1);
        hudLayout[9]   = 9;

        // The home score ends 1 px left of the dash, and the away score starts 1 px right of it.
        hudLayout[10]  = hudLayout[8] - 1;
        hudLayout[11]  = 9;

        hudLayout[12]  = hudLayout[8] + GameCanvas.glyphWidth('-') + 1;
        hudLayout[13]  = 9;

        hudLayout[14]  = 237;
        hudLayout[15]  = 9;

        hudLayout[16]  = 347;
        hudLayout[17] = 9;

        // Kick-charge bar frame at (5, 384). [20] is the width of a full fill.
        hudLayout[18] = 5;
        hudLayout[19] = 384;
        hudLayout[20] = 53;

        // Name panel at (5, 394), which renderScreen draws 146 by 20. The name sits 2 px in, and
        // the card box starts at 5 + 146 - 13 = 138.
        hudLayout[21] = 5;
        hudLayout[22] = 394;

        hudLayout[23]  = hudLayout[21] + 2;
        hudLayout[24]  = 404;

        hudLayout[25]  = hudLayout[21] + 146 - 13;
        // Likewise, (20 - lineHeight) >> 1 centres text in a 20 px row.
        hudLayout[26]  = hudLayout[22] + (20 - GameCanvas.lineHeight >> 1);

        // Shoot-out panel: [27] is the right edge, [28] the icon column base, [29] and [30] the
        // panel bottoms, and [31] and [32] the away and home row centres. [33] to [38] repeat this
        // layout for the single-mark panel of period 5.
        hudLayout[27]  = 342;
        hudLayout[28]  = 227;
        hudLayout[29]  = 389;
        hudLayout[30]  = 370;
        hudLayout[31]  = 379;
        hudLayout[32]  = 360;
        hudLayout[33]  = 342;
        hudLayout[34]  = 299;
        hudLayout[35]  = 389;
        hudLayout[36]  = 370;
        hudLayout[37]  = 379;
        hudLayout[38]  = 360;

        // Radar centre. toRadar offsets from it, and the four mirrored radarFrame corners meet
        // here.
        hudLayout[39]  = 311;
        hudLayout[40]  = 363;

        radarScaleX    = 170;
        radarScaleY  = 188;
    }

    /**
     * Rows 0 to 3 of pitchItems are the kind-2 items that renderScreen draws with cornerFlagImage.
     * This gives them a 10 by 24 box for the visibility test.
     */
    public static final void resetCornerFlagSizes(){
        for (int b = 0; b < 4; b++){
            // pitchItems must already hold 4 rows of at least 9 entries.
            pitchItems[b][7] = 10;
            pitchItems[b][8] = 24;
        }
    }

    /**
     * Sets the ball's fall and bounce constants from the weather option and derives Match's kick
     * ranges from them. Cases 1 and 3 also seed drawWeather's particles.
     */
    public static final void initPhysics(){
        // Only cases 1 and 3 allocate weatherParticles; the default keeps whatever array was already
        // there.
        switch (GameCanvas.options[11][0]) {
            case 1:
                weatherParticles = new int[10];
                gravity = 23;
                bounceFactor = 95;
                // All ten values start at 11264 plus random(2816). drawWeather moves entries 0 to
                // 4 as positions and uses 5 to 9 as repeat steps, so the streaks repeat every 32
                // to 40 rows of the 352-wide screen.
                for (int i = 0; i != 10; i++){
                    weatherParticles[i] = 11264 + FixedMath.random(2816);
                }
                break;
            case 3:
                weatherParticles = new int[48];
                gravity = 16;
                bounceFactor = 150;
                // Entries 0 to 23 are flake positions and 24 to 47 their repeat steps. Each value
                // is a pixel offset in the 352-wide screen: 88 to 263 columns plus 24 to 63 rows.
                for (int i = 0; i != 48; i++){
                    weatherParticles[i] = 88 + FixedMath.random(176) + (24 + FixedMath.random(40)) * 352;
                }
                break;
            default:
                gravity = 19;
                bounceFactor = 135;
                break;
        }

        // With the default gravity of 19 this is 247225/38 = 6505.
        Match.flatKickRange = 247225 / (gravity << 1);

        // r comes from bounceFactor. The default 135 gives 8388608 / (18 * 121) = 3851, case 1
        // gives 2894 and case 3 gives 4396.
        int r = 0x800000 / (18 * (256 - bounceFactor));
        Match.lowKickRange = (247225 + (r * (gravity - 11) * (1066 - (r * 11 >> 8)) >> 8)) / (gravity << 1);
        // The shifted factor is gravity*(gravity-11)>>8. It is 0 for 16 and 19 and 1 for
        // 23, so only case 1 adds r*r>>8 to 0x9000.
        Match.liftedKickBase = 0x9000 + (r * r >> 8) * (gravity * gravity - gravity * 11 >> 8);
        Match.liftedKickTrim = r * (gravity - 11) >> 8;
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

    private static final boolean queueDrawable(int kind, int x, int y, int z, int mask, int width, int height) {
        projectPoint(x, y, z, mirrored);

        int left = screenX;
        if ((mask & 8) != 0)       left -= width;
        else if ((mask & 1) != 0)  left -= width >> 1;

        if (left >= 352 || left + width < 0) return false;

        int top = screenY;
        if ((mask & 32) != 0)      top -= height;
        else if ((mask & 2) != 0)  top -= height >> 1;

        if (top >= 391 || top + height < 20) return false;

        int[] entry = drawList[drawCount];
        entry[0] = kind;
        entry[1] = x;
        entry[2] = y;
        entry[3] = z;
        entry[4] = screenX;
        entry[5] = screenY;
        ++drawCount;
        return true;
    }

    public static final void projectPoint(int x, int y, int z, boolean mirrored) {
        screenX = x;

        if (mirrored) screenX = -screenX;

        // Perspective divide: larger y makes scale smaller, so far points pull toward viewX. At y 0,
        // scale is 3201 and x 10000 lands 488 px right of viewX; at y 16000, scale is 2382.
        screenY = y * 208 >> 8; int depth = y * 149 >> 8; int scale = 120950784 / (screenY - -37776);
        // Only x and the depth term are scaled by scale; z adds z*4091>>16 at any depth. The results
        // stay in screenX and screenY, which callers read right after each call.
        screenX = viewX + (scale * screenX >> 16); screenY = viewY - (scale * depth + z * 4091 >> 16);
    }

    private static final void drawEdgeMarker(boolean pickup, boolean active) {
        int flip,x,y,anchor,frame; if (screenY < 20) { flip = 1; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 20;
                anchor = 17; } else if (screenY > 391) { flip = 0; x = FixedMath.min(344, FixedMath.max(8, screenX)); y = 391;
            anchor = 0x21; } else if (screenX < 0) { flip = 5; x = 0; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
                anchor = 6; } else if (screenX > 352) { flip = 6; x = 347; y = -20 + FixedMath.min(383, FixedMath.max(28, screenY));
            // shadowImage frames sit 10 px apart: 0 for a pickup, 10 inactive, 20 active.
            anchor = 6; } else return; if (pickup) frame = 0; else if (!active) frame = 10; else frame = 20;
        GameCanvas.graphics.drawRegion(shadowImage, 0, frame, 16, 10, flip, x, y, anchor);
    }

    public static final void shakeNet(boolean hardShot){
        clockRunning = true;
        if (hardShot){
            goalSprite.play(2,0);
            return;
        }
        goalSprite.play(1,0);
    }

    private static final void moveCamera(int x, int y, int speed, int accel, boolean active, boolean cornering) {
        int tx = x; int ty = y;
        if (active) { ty += (screenY * -37776 << 8) / (screenY * 208 + 70397136 >> 8); }
        if (cornering) { if (ty <= -7936) ty = -7936; else if (ty >= 6912) ty = 6912; }
        if (active) { tx += screenX * (ty * 208 - -9670656) / 472464; }
        if (cornering) { if (tx < -12928) tx = -12928; else if (tx > 12928) tx = 12928; }
        if (4 == fadeStep) { camX = tx; camY = ty; camVelX = 0; camVelY = 0; return; }
        tx -= camX; ty -= camY; int errorX = tx - camVelX; int errorY = ty - camVelY;
        // Limits the change in camera velocity to accel per call. maxStep/magnitude is an 8-bit fraction: accel
        // 10 and length 40 give 64, which is a quarter of errorX and errorY.
        int magnitude; if ((magnitude = FixedMath.approxLength(errorX, errorY)) > accel) { int maxStep = accel << 8;
            int stepX = errorX * (maxStep / magnitude) >> 8; int stepY = errorY * (maxStep / magnitude) >> 8;
            tx = camVelX + stepX;
            ty = camVelY + stepY;
        }
        // Then caps the velocity itself at speed. Here magnitude exceeds speed, so the division never sees
        // zero.
        if ((magnitude = FixedMath.approxLength(tx, ty)) > speed) { camVelX = tx * speed / magnitude;
            camVelY = ty * speed / magnitude; } else { camVelX = tx; camVelY = ty; }
        camX += camVelX; camY += camVelY;
    }

    private static final void drawHud(){
        if ((GameCanvas.gameMode != 34) && (matchPeriod !=4) && (matchPeriod !=5)) {
            // Each half of the bar is redrawn only when its bits are set in GameCanvas.repaintFlags.
            if ((GameCanvas.repaintFlags & 0x46) != 0) { GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(176, 0, 176, 20);
                GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(176, 18, 176, 2); GameCanvas.drawText(String.valueOf(scores[0]),
                            hudLayout[10],hudLayout[11], Graphics.VCENTER | Graphics.RIGHT); GameCanvas.drawText("-",hudLayout[8],hudLayout[9],Graphics.VCENTER | Graphics.LEFT); GameCanvas.drawText(String.valueOf(scores[1]),
                            hudLayout[12],hudLayout[13],Graphics.VCENTER | Graphics.LEFT); GameCanvas.graphics.drawImage(homeIcon,hudLayout[14],hudLayout[15],Graphics.VCENTER | Graphics.LEFT);
                    GameCanvas.graphics.drawImage(awayIcon,hudLayout[16],hudLayout[17],Graphics.VCENTER | Graphics.RIGHT); }

            // substitutionNames holds two halves, drawn in two stacked panels of rowCount rows each.
            if (substitutionNames != null) { int rowCount = substitutionNames.length >> 1; GameCanvas.graphics.setColor(0xccdaac);
                GameCanvas.graphics.fillRect(5, 0x16,174, 4 + rowCount*(GameCanvas.lineHeight + 4)); int rowY = 0x1a;
                for (int h = 0; h < rowCount; h++) { GameCanvas.drawText(substitutionNames[h],29,rowY,Graphics.TOP | Graphics.LEFT);
                        rowY+=GameCanvas.lineHeight + 4; } GameCanvas.graphics.setColor(0x132b31);
                GameCanvas.graphics.fillRect(5,rowY,174, 4 + rowCount*(GameCanvas.lineHeight + 4)); GameCanvas.graphics.drawImage(homeIcon,27,rowY,Graphics.VCENTER | Graphics.RIGHT);
                GameCanvas.graphics.drawRegion(shadowImage,0,0,16, 10, 1,0xa1,rowY - 4,Graphics.BOTTOM | Graphics.LEFT);
                rowY+=4; GameCanvas.graphics.drawRegion(shadowImage,0, 30,16,10,0,0xa1,rowY,Graphics.TOP | Graphics.LEFT); for (int h = 0; h < rowCount;
                        h++) { GameCanvas.drawText(substitutionNames[rowCount + h],29,rowY,Graphics.TOP | Graphics.LEFT); rowY+=GameCanvas.lineHeight + 4; }
                if (!paused) {
                    // The banner stays up for subBannerTimer unpaused frames, then clears itself.
                    if (--subBannerTimer == 0) { substitutionNames = null; } }
            }

            if (matchClock < periodLength) { if ((GameCanvas.repaintFlags & 0x36) != 0) {
                    GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,176, 20); GameCanvas.graphics.setColor(0x394548);
                        GameCanvas.graphics.fillRect(0, 18,176,2); int labelId; switch (matchPeriod) { case 0:
                            labelId = 284; break; case 1:
                            labelId = 285; break; case 2:
                            labelId = 282; break; default:
                            labelId = 283; }

                        GameCanvas.drawText(GameCanvas.texts[labelId], hudLayout[0],hudLayout[1],Graphics.VCENTER | Graphics.HCENTER); int seconds,minutes; String minuteText;

                    minutes = (seconds = (matchClock * clockScale / 12)) / 60; seconds = seconds % 60;
                        if (minutes < 10) {
                            minuteText = "0" + String.valueOf(minutes);
                        } else {
                            minuteText = String.valueOf(minutes);
                        }

                        String secondText = seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds); GameCanvas.drawText(":", hudLayout[2],hudLayout[3],Graphics.VCENTER | Graphics.LEFT);
                        GameCanvas.drawText(minuteText, hudLayout[4],hudLayout[5],Graphics.VCENTER | Graphics.RIGHT);
                        GameCanvas.drawText(secondText, hudLayout[6],hudLayout[7],Graphics.VCENTER | Graphics.LEFT);
                    }
                    return; }
                GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,176, 20);
                GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(0, 18,176,2); GameCanvas.drawText(GameCanvas.texts[194],
                        60,hudLayout[1],Graphics.VCENTER | Graphics.HCENTER); return; }
        GameCanvas.graphics.setColor(0x686868); GameCanvas.graphics.fillRect(0, 0,352, 20);
        GameCanvas.graphics.setColor(0x394548); GameCanvas.graphics.fillRect(0, 18,352, 2);
    }

    /**
     * Draws screen fade.
     */
    private static final void drawFade() {
        if (fadeStep > 0) { int shadeIndex,o; Image shadeImage;
            // o is |9 - 2*fadeStep|, so steps 4 and 5 give shadeIndex 0 and a black screen. Steps 3, 2 and
            // 1 use images 0, 1 and 2, and steps 6 to 8 mirror them.
            if ((shadeIndex = (o = FixedMath.abs(9 - (fadeStep << 1))) >> 1) - 1 < 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 352, 416);
            } else {
                shadeImage = shadeImages[shadeIndex - 1];
                for (o = 0; o < 416; o += 2) { GameCanvas.graphics.drawImage(shadeImage,  0,o,Graphics.TOP | Graphics.LEFT); } }
            --fadeStep; } else if (fadeStep == 0) { --fadeStep; } }

    private static final void drawScene(){
        boolean animate = !paused | inReplay; if (extraTable != null) {
            int a; for (a = 0; a < farSpritePos.length; a += 2) { projectPoint(
                    farSpritePos[a],farSpritePos[a + 1],0,mirrored); if (screenX >= -8 && screenX < 360) {
                    GameCanvas.graphics.drawRegion(imageWheel,43,0,17,29,0,screenX,screenY,Graphics.BOTTOM | Graphics.HCENTER);
                } } for (a = 0; a < speedTable.length; a += 2) { projectPoint(speedTable[a],speedTable[a + 1],
                    0,mirrored); if (screenX >= -15 && screenX < 367) {
                    GameCanvas.graphics.drawRegion(imageWheel,13,0,30,29,0,screenX,screenY,Graphics.BOTTOM | Graphics.HCENTER);
                } } for (a = extraTable.length; a-- > 0; ) { projectPoint(speedTable[a <<
                            1],speedTable[(a << 1) + 1],0,mirrored); if (extraTable[a] >= 16) {
                        if (screenX >= -3 && screenX < 355) {
                            GameCanvas.graphics.drawRegion(imageWheel, 0,0,6,29,0,screenX,screenY,Graphics.BOTTOM | Graphics.HCENTER);
                        } } else { if (screenX >= -3 && screenX < 355) {
                            GameCanvas.graphics.drawRegion(imageWheel,6,0,7,29,0,screenX,screenY,Graphics.BOTTOM | Graphics.HCENTER);
                        } if (extraTable[a] == 0) { extraTable[a] = 30; } } if (animate) { if (FixedMath.random(2) == 0) {
                            --extraTable[a];
                        } } } } for (int a = 0; a < 150; a += 3) { int timer;
                    // A free slot picks a random spot and is set to 6 only where Scene.tierAt
                    // gives 14 or less; otherwise it tries again next frame.
                    if ((timer = pickupTimers[a]) == 0) {
                        int x,y; projectPoint(x = -23391 + FixedMath.random(46782),
                                y = 12000 + FixedMath.random(5000),0,mirrored);
                                if (Scene.tierAt(screenX,screenY) <= 14) { pickupTimers[a] = 6;
                            pickupTimers[a + 1] = x; pickupTimers[a + 2] = y; } } else { projectPoint(pickupTimers[a + 1],
                            pickupTimers[a + 2],0,mirrored); if (screenX >= -6 && screenX < 358) {
                            if (timer >= 5) {
                            GameCanvas.graphics.drawRegion(backgroundImage2,0,0,3, 15,0,screenX,screenY,Graphics.VCENTER | Graphics.HCENTER);
                            } else if (timer >= 3) {
                            GameCanvas.graphics.drawRegion(backgroundImage2,3,0,7, 15,0,screenX,screenY,Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                            GameCanvas.graphics.drawRegion(backgroundImage2,10,0, 13,15,0,screenX,screenY,Graphics.VCENTER | Graphics.HCENTER); }
                        } if (animate) { --pickupTimers[a]; } } }
                for (int a = flagTimers.length; a-- > 0;) { Image flagImage;
                    if ((a & 1) == 0) { flagImage = imageFlag; } else { flagImage = imageAwayFlag; }
                        // flagTimers[a] reads flagPositions pair a, so it holds at most 10 entries.
                        // Even slots draw the home flag, odd slots the away flag.
                        projectPoint(flagPositions[a << 1],flagPositions[(a << 1) + 1],0,mirrored); int flagFrame;
                        if (flagTimers[a] >= 15) { flagFrame = 0; } else if (flagTimers[a] >= 10) {
                            flagFrame = 1;
                        } else if (flagTimers[a] >= 5) { flagFrame = 2; } else { flagFrame = 3; } if (screenX >= -40 && screenX < 352) {
                            GameCanvas.graphics.drawRegion(flagImage, flagFrame * 40,0,40,36,0,screenX,screenY,Graphics.TOP | Graphics.LEFT);
                        } if (animate) { if (flagTimers[a] == 0) { flagTimers[a] = 20; } else { --flagTimers[a]; } } }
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
    private static boolean markZoneFixed;
    private static int followX;
    private static int followY;
    private static int subjectCamSpeed;
    private static int pointCamSpeed;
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
    private static Image cornerFlagImage;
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
            int savedViewX = viewX;
            int savedViewY = viewY;
            boolean savedShowSelection = showControlled;
            boolean savedShowMarked = showPassTarget;
            Match savedHolder = TrackCamera.holder;
            int savedBallX = TrackCamera.ballX;
            int savedBallY = TrackCamera.ballY;
            int savedBallZ = TrackCamera.ballZ;
            int savedBallFrame = TrackCamera.ballSprite.dataPos;
            viewX = snapshot[0];
            viewY = snapshot[1];
            Scene.drawBackground();
            // The offside line comes right after clearing the frame, so every sprite covers it. It
            // runs from world y 8704 to -8704 at x offsideLines[side + 2].
            if (offsidePlayer != null) {
                int lineX = offsideLines[offsidePlayer.side + 2];
                projectPoint(lineX, 8704, 0, mirrored);
                int startX = screenX;
                int startY = screenY;
                projectPoint(lineX, -8704, 0, mirrored);
                GameCanvas.graphics.setColor(16776960);
                GameCanvas.graphics.drawLine(startX, startY, screenX, screenY);
            }
            showControlled = false;
            showPassTarget = false;
            int holderIndex = snapshot[2];
            if (-1 == holderIndex) {
                TrackCamera.holder = null;
            } else {
                TrackCamera.holder = pitchPlayers[holderIndex];
            }
            TrackCamera.ballX = snapshot[3];
            TrackCamera.ballY = snapshot[4];
            TrackCamera.ballZ = snapshot[5];
            TrackCamera.ballSprite.dataPos = snapshot[6];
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
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[readPos++];
                            Match player = pitchPlayers[playerIndex];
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
                int flip = 0 == (entry & 0x40) ? 2 : 0;
                switch (kind) {
                    case 0:
                    case 1:
                        {
                            int oldFrame = goalSprite.dataPos;
                            goalSprite.dataPos = snapshot[drawPos++];
                            goalSprite.flipFlags = flip;
                            goalSprite.paint(drawX, drawY, 1 - kind, true);
                            goalSprite.dataPos = oldFrame;
                            continue;
                        }
                    case 2:
                        GameCanvas.graphics.drawImage(cornerFlagImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        continue;
                    case 3:
                        TrackCamera.drawBall(drawX, drawY);
                        continue;
                    default:
                        {
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[drawPos++];
                            Match player = pitchPlayers[playerIndex];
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
            showControlled = savedShowSelection;
            showPassTarget = savedShowMarked;
            TrackCamera.holder = savedHolder;
            TrackCamera.ballX = savedBallX;
            TrackCamera.ballY = savedBallY;
            TrackCamera.ballZ = savedBallZ;
            TrackCamera.ballSprite.dataPos = savedBallFrame;
            GameCanvas.graphics.setClip(0, 0, 352, 416);
            GameCanvas.leftSoftLabel = paused ? 1 : 255;
            GameCanvas.rightSoftLabel = replayPaused ? 242 : 220;
            GameCanvas.drawSoftkeys(false);
            GameCanvas.graphics.setColor(4153199);
            GameCanvas.graphics.drawRect(90, 398, 172, 13);
            for (int row = 400; row < 410; row += 2) {
                GameCanvas.graphics.drawRegion(shadeImages[1], 0, 0, 169, 2, 0, 92, row, Graphics.TOP | Graphics.LEFT);
            }
            int barWidth;
            if (replayLength > 1) {
                int played = replayLength - 1 - (replayWrite - 1 - replayPos + replayLength) % replayLength;
                barWidth = played * 169 / (replayLength - 1);
            } else {
                barWidth = 169;
            }
            GameCanvas.graphics.setColor(8363935);
            GameCanvas.graphics.fillRect(92, 400, barWidth, 10);
            int iconY;
            // Without stoppageFlags 4 or 8 only a plain top bar is drawn; otherwise the HUD and
            // message line are shown.
            if (0 == (stoppageFlags & 0xc)) {
                GameCanvas.graphics.setColor(6842472);
                GameCanvas.graphics.fillRect(0, 0, 352, 20);
                GameCanvas.graphics.setColor(3753288);
                GameCanvas.graphics.fillRect(0, 18, 352, 2);
                iconY = 2;
            } else {
                iconY = 22;
                drawHud();
                GameCanvas.drawText(bannerText, 8, 389, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (0 == (GameCanvas.frameCount & 8)) {
                GameCanvas.drawText(GameCanvas.texts[241], 8, iconY, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(294, iconY, 50, 15);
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
            if (!pauseLit) {
                if (!playLit && !forwardHeld) {
                    int firstFrame = 119 == replayLength ? replayWrite : 0;
                    if (replayPos != firstFrame) {
                        replayPos = (replayPos + 120 - 1) % 120;
                    }
                } else {
                    int next;
                    // Slow forward advances only on odd frameCount values, which is half speed.
                    if (forwardHeld && 0 == (GameCanvas.frameCount & 1)) {
                        next = replayPos;
                    } else {
                        next = (replayPos + 1) % 120;
                    }
                    if (next != replayWrite) {
                        replayPos = next;
                    } else if (autoReplay) {
                        if (0 == replayEndDelay) {
                            replayEndDelay = 24;
                        } else {
                            replayEndDelay--;
                            if (0 == replayEndDelay) {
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
            if (GameCanvas.softkeyPressed == 2) {
                if (paused) {
                    inReplay = false;
                } else {
                    autoReplay = false;
                    fadeStep = 8;
                }
            } else if (0 == (GameCanvas.keysPressed & 0x201)) {
                replayPaused |= rewindHeld | forwardHeld;
            } else {
                replayPaused = !replayPaused;
                if ((replayPos + 1) % 120 == replayWrite) {
                    replayPos = 119 == replayLength ? replayWrite : 0;
                }
                autoReplay = false;
            }
            drawFade();
            if (!autoReplay && 4 == fadeStep) {
                inReplay = false;
            }
            return;
        }
        GameCanvas.graphics.setClip(0, 20, 352, 371);
        if (!paused) {
            if (cameraSubject != null && !cameraSubject.outOfPlay) {
                moveCamera(cameraSubject.posX, cameraSubject.posY, subjectCamSpeed, 8388607, false, false);
            } else if (cameraPos != null) {
                moveCamera(cameraPos[0], cameraPos[1], pointCamSpeed, 8388607, false, false);
            } else if (matchPhase != 1 && matchPhase != 9 && lastTouch != null && !lastTouch.outOfPlay
                    && ((lastTouch.roleBit & 1) == 0 && (lastTouch.ballFlags & 2) != 0
                    && (lastTouch.state != 38 || (0x1f8270L & 1L << lastTouch.currentMove) == 0L)
                    || (lastTouch.roleBit & 1) != 0 && TrackCamera.holder != null)) {
                int cos = FixedMath.cos(lastTouch.angle);
                int sin = FixedMath.sin(lastTouch.angle);
                int forward = lastTouch.velX * cos + lastTouch.velY * sin;
                int speed = FixedMath.hypot(lastTouch.velX, lastTouch.velY);
                int dx = lastTouch.posX - followX;
                int dy = lastTouch.posY - followY;
                projectPoint(lastTouch.posX, lastTouch.posY, 0, mirrored);
                if ((lastTouch.roleBit & 1) == 0 && forward < speed * cosThreshold
                        || (lastTouch.roleBit & 1) != 0 && lastTouch.state == 38
                        && (0xfe8002000L & 1L << lastTouch.currentMove) != 0L) {
                    followLocked = true;
                }
                if (screenX < 45 || screenX > 307 || screenY < 45 || screenY > 371
                        || !closeCamera && dx * dx + dy * dy > 589824
                        || closeCamera && dx * dx + dy * dy > 262144) {
                    followLocked = false;
                }
                if (!followLocked) {
                    followX = lastTouch.posX;
                    followY = lastTouch.posY;
                    screenY = 0;
                    if (closeCamera) {
                        if (lastTouch.side == 0) {
                            screenX = 35;
                        } else {
                            screenX = -35;
                        }
                        int zoomTarget;
                        int zoomLimit;
                        if ((lastTouch.roleBit & 1) != 0 && TrackCamera.holder != null
                                && (lastTouch.animator.tableIndex >> 1 == 52
                                || lastTouch.animator.tableIndex >> 1 == 46
                                || lastTouch.animator.tableIndex >> 1 == 51)) {
                            zoomTarget = 42;
                            zoomLimit = 8388607;
                        } else {
                            zoomTarget = 213;
                            zoomLimit = 104;
                        }
                        cameraSide = lastTouch.side;
                        moveCamera(lastTouch.posX, lastTouch.posY, zoomTarget, zoomLimit, true, true);
                    } else {
                        if (lastTouch.side == 0 && (cos < 0 || lastTouch.posX < 4480)
                                || lastTouch.side == 1 && (cos > 0 || lastTouch.posX > -4480)) {
                            screenX = cos * 352 / 3 >> 9;
                        } else if (lastTouch.side == 0 && cos > 0 && lastTouch.posX > 9216
                                || lastTouch.side == 1 && cos < 0 && lastTouch.posX < -9216) {
                            screenX = cos * 352 >> 10;
                        } else {
                            int along;
                            if (lastTouch.side == 0) {
                                along = lastTouch.posX;
                            } else {
                                along = -lastTouch.posX;
                            }
                            along -= 4480;
                            screenX = ((4736 - along) * 58 + along * 88) * cos / 1212416;
                        }
                        moveCamera(lastTouch.posX, lastTouch.posY, 320, 187, true, true);
                    }
                }
            } else if (matchPhase != 1 && matchPhase != 9 && closeCamera) {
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
        int length = pitchItems.length;
        while (true) {
            int remaining = length;
            length = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            short[] item = pitchItems[length];
            projectPoint(item[1], item[2], item[3], false);
            short itemFlags = item[4];
            int left = screenX + item[5];
            if ((itemFlags & 8) != 0) {
                left -= item[7];
            } else if ((itemFlags & 1) != 0) {
                left -= item[7] >> 1;
            }
            boolean visible;
            if (left < 352 && left + item[7] >= 0) {
                int top = screenY + item[6];
                if ((itemFlags & 0x20) != 0) {
                    top -= item[8];
                } else if ((itemFlags & 2) != 0) {
                    top -= item[8] >> 1;
                }
                if (top < 391 && top + item[8] >= 20) {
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
        int index = pitchPlayers.length;
        while (true) {
            int remaining = index;
            index = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            Match player = pitchPlayers[index];
            if (!player.outOfPlay && player.walkOutStep != 0) {
                if (TrackCamera.holder == player) {
                    holderIndex = index;
                }
                if (queueDrawable(0x20 | index, player.posX, player.posY, 0, player.animator.anchor, 36, 36)) {
                    player.updateDirection();
                    if (player.walkOutStep == 1) {
                        player.drawAt(drawList[drawCount - 1][4], drawList[drawCount - 1][5]);
                        drawCount--;
                        continue;
                    }
                    player.placeAt(drawList[drawCount - 1][4], drawList[drawCount - 1][5]);
                    continue;
                }
                // A player that was not queued gets no sprite. Only the selected player (steady)
                // or the marked one (flashing on odd aheadFlags) gets an edge marker.
                player.finishFrame();
                boolean selected;
                boolean flashing;
                if (showControlled && player == controlledPlayer) {
                    selected = true;
                    flashing = false;
                } else {
                    if (!showPassTarget || player != homePassTarget) {
                        continue;
                    }
                    selected = false;
                    if ((player.aheadFlags & 1) != 0) {
                        flashing = true;
                    } else {
                        flashing = false;
                    }
                }
                drawEdgeMarker(selected, flashing);
            }
        }
        int playerCount = drawCount - sceneryCount;
        if (TrackCamera.holder == null) {
            queueDrawable(3, TrackCamera.ballX, TrackCamera.ballY, TrackCamera.ballZ, 3, 0, 0);
            TrackCamera.drawShadow();
        }
        int writePos = 7;
        int[] record = new int[7 + drawCount * 3 + playerCount + effectCount];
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
        if (matchPhase == 0) {
            projectPoint(15500, 12666, 0, mirrored);
            if (!mirrored) {
                if (screenX >= -92 && screenX < 352) {
                    GameCanvas.graphics.drawImage(benchImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (screenX >= 0 && screenX < 444) {
                GameCanvas.graphics.drawRegion(benchImage, 0, 0, 92, 42, 2, screenX, screenY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (drawCount > 0) {
            int effectIndex = -1;
            int ballIndex = -1;
            int end = drawCount;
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
                    record[writePos++] = drawList[n][0] | (drawList[n][1] <= 0 ? 64 : 0);
                    record[writePos++] = drawList[n][4];
                    record[writePos++] = drawList[n][5];
                }
                int type = drawList[n][0];
                switch (type) {
                    case 0:
                    case 1:
                        if (drawList[n][1] <= 0) {
                            goalSprite.flipFlags = 0;
                        } else {
                            goalSprite.flipFlags = 2;
                        }
                        goalSprite.paint(drawList[n][4], drawList[n][5], 1 - type, true);
                        if (recordFrame) {
                            record[writePos++] = goalSprite.dataPos;
                        }
                        break;
                    case 2:
                        GameCanvas.graphics.drawImage(cornerFlagImage, drawList[n][4], drawList[n][5], Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 3:
                        TrackCamera.drawBall(drawList[n][4], drawList[n][5]);
                        break;
                    default:
                        {
                            int playerIndex = drawList[n][0] & 0x1f;
                            Match player = pitchPlayers[playerIndex];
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
            if (goalSprite.isFinished()) {
                goalSprite.play(0, 0);
                effectPending = false;
            } else {
                goalSprite.update();
            }
        }
        if (recordFrame) {
            replayFrames[replayWrite] = record;
            replayLength = FixedMath.max(replayWrite = (replayWrite + 1) % 120, replayLength);
            record[3] = TrackCamera.ballX;
            record[4] = TrackCamera.ballY;
            record[5] = TrackCamera.ballZ;
            record[6] = TrackCamera.ballSprite.dataPos;
        }
        if (figureSheet != null && cameraSubject != null) {
            projectPoint(TrackCamera.ballX, TrackCamera.ballY + 128, 0, mirrored);
            Image sheet;
            int step;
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
            if (!paused && (column < 3 || figureAltSheet != null && sheet != figureAltSheet)) {
                figureFrame++;
            }
            int transform;
            // The figure is unflipped when restartX > 0 on an unmirrored pitch, or ≤ 0 on a
            // mirrored one.
            if (restartX > 0 ^ mirrored) {
                transform = 0;
            } else {
                transform = 2;
            }
            GameCanvas.graphics.drawRegion(sheet, column * 15, 0, 15, 37, transform, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (matchPhase == 0) {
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
                            screenX, screenY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            projectPoint(80, 6200, 350, mirrored);
            GameCanvas.graphics.drawRegion(TrackCamera.ballImage, 0, 0, 4, 4, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            drawScene();
        } else if (matchPhase == 13 && (resultFlags & 3) == 0) {
            drawScene();
        }
        // Particles are 16 points, each repeated on a 64 px grid shifted by the view so they
        // scroll with the camera. With resultFlags 4 the lower edge grows 3 px per unpaused frame
        // from particleLimit. The bottom is capped at 391.
        if ((resultFlags & 8) != 0) {
            particleLimit = 20;
        } else if (GameCanvas.options[11][0] == 3) {
            particleLimit = 20;
        } else {
            int bottom;
            if ((resultFlags & 4) == 0) {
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
        if ((resultFlags & 8) != 0) {
            drawHud();
            if ((GameCanvas.repaintFlags & 0x86) != 0) {
                GameCanvas.graphics.setColor(6842472);
                GameCanvas.graphics.fillRect(0, 391, 352, 25);
                GameCanvas.graphics.setColor(3753288);
                GameCanvas.graphics.fillRect(0, 391, 352, 2);
                GameCanvas.graphics.setColor(1256241);
                GameCanvas.graphics.fillRect(hudLayout[21], hudLayout[22], 146, 20);
                if (showControlled && controlledPlayer != null) {
                    GameCanvas.drawText(controlledPlayer.name, hudLayout[23], hudLayout[24], Graphics.VCENTER | Graphics.LEFT);
                    if ((controlledPlayer.cardFlags & 8) != 0) {
                        GameCanvas.graphics.setColor(16770048);
                        GameCanvas.graphics.fillRect(hudLayout[25], hudLayout[26], 10, GameCanvas.lineHeight);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(hudLayout[25], hudLayout[26], 10, GameCanvas.lineHeight - 1);
                    }
                }
            }
            // Patience 256 fills hudLayout[20] pixels; 128 fills half.
            if (showControlled && controlledPlayer != null && Match.kickCharge > 0) {
                int barX = hudLayout[18];
                int barY = hudLayout[19];
                GameCanvas.graphics.drawImage(barFrame, barX, barY, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.drawRegion(barFill, 0, 0, hudLayout[20] * Match.kickCharge >> 8, 3, 0, barX + 1,
                        barY + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (matchPeriod == 4 && penaltyMarks != null) {
                // Penalty shoot-out: five kicks per side
                GameCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 1, hudLayout[27], hudLayout[29], Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 0, hudLayout[27], hudLayout[30], Graphics.BOTTOM | Graphics.RIGHT);
                int iconX = hudLayout[28] + 12;
                GameCanvas.graphics.drawImage(homeIcon, iconX, hudLayout[32], Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.graphics.drawImage(awayIcon, iconX, hudLayout[31], Graphics.VCENTER | Graphics.HCENTER);
                int markX = hudLayout[28] + 25;
                for (int n = 0; n < 5; n++) {
                    int homeMark = (scores[2] >> (8 + (n << 1))) & 3;
                    int awayMark = (scores[3] >> (8 + (n << 1))) & 3;
                    int centerX = markX + 8;
                    if (homeMark == 1) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, hudLayout[32], Graphics.VCENTER | Graphics.HCENTER);
                    } else if (homeMark == 2) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, hudLayout[32], Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (awayMark == 1) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, hudLayout[31], Graphics.VCENTER | Graphics.HCENTER);
                    } else if (awayMark == 2) {
                        GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, hudLayout[31], Graphics.VCENTER | Graphics.HCENTER);
                    }
                    markX += 18;
                }
            } else if (matchPeriod == 5 && penaltyMarks != null) {
                GameCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 1, hudLayout[33], hudLayout[35], Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 0, hudLayout[33], hudLayout[36], Graphics.BOTTOM | Graphics.RIGHT);
                int iconX = hudLayout[34] + 12;
                GameCanvas.graphics.drawImage(homeIcon, iconX, hudLayout[38], Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.graphics.drawImage(awayIcon, iconX, hudLayout[37], Graphics.VCENTER | Graphics.HCENTER);
                int markX = hudLayout[34] + 25 + 8;
                int homeMark = scores[2] >> 18 & 3;
                int awayMark = scores[3] >> 18 & 3;
                if (homeMark == 1) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, hudLayout[38], Graphics.VCENTER | Graphics.HCENTER);
                } else if (homeMark == 2) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, hudLayout[38], Graphics.VCENTER | Graphics.HCENTER);
                }
                if (awayMark == 1) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, hudLayout[37], Graphics.VCENTER | Graphics.HCENTER);
                } else if (awayMark == 2) {
                    GameCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, hudLayout[37], Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (GameCanvas.options[3][0] == 1) {
                GameCanvas.graphics.setClip(0, 20, 352, 371);
                // One corner image is drawn four times, mirrored and rotated around hudLayout[39],
                // hudLayout[40], to form the whole frame.
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 2, hudLayout[39] + 1, hudLayout[40] + 1, Graphics.BOTTOM | Graphics.RIGHT);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 0, hudLayout[39], hudLayout[40] + 1, Graphics.BOTTOM | Graphics.LEFT);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 3, hudLayout[39] + 1, hudLayout[40], Graphics.TOP | Graphics.RIGHT);
                GameCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 1, hudLayout[39], hudLayout[40], Graphics.TOP | Graphics.LEFT);
                if (!paused && 0 != (GameCanvas.frameCount & 0x10)) {
                    drawRadarSide(0);
                    drawRadarSide(1);
                } else {
                    drawRadarSide(1);
                    drawRadarSide(0);
                }
                toRadar(TrackCamera.ballX, TrackCamera.ballY);
                drawRadarBall(radarX, radarY);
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
        GameCanvas.drawMessage(208);
        if (GameCanvas.gameMode == 34 && GameCanvas.options[15][0] != 2) {
            int level = GameCanvas.options[4][0] - 1;
            int previousHint = hintIndex;
            // When matchPhase differs from requestedPhase, a state-specific hint is chosen. Indices
            // differ per level because the rows differ in length.
            if (matchPhase != requestedPhase) {
                switch (requestedPhase) {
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
                if (crossTargets[0] != null && previousHint != 5) {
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
            int boxHeight = GameCanvas.measureBlock(hintText, '|') + 10;
            GameCanvas.graphics.setColor(1256241);
            GameCanvas.graphics.fillRect(0, 0, 352, boxHeight);
            if (hintTimer < 48) {
                GameCanvas.drawWrappedText(hintText, '|', 176, boxHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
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
                    GameCanvas.graphics.drawImage(GameCanvas.backdrop, 0, row, Graphics.TOP | Graphics.LEFT);
                }
                if (3 < bannerTimer && bannerTimer < 45) {
                    int textX = 0;
                    int textWidth = GameCanvas.measureText(bannerText) + 2;
                    int lineWidth;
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
                    // stoppageFlags 4 slides the caption in from the right, otherwise from the left.
                    // The backdrop on every other row gives a striped shade behind it.
                    if (GameCanvas.gameMode != 35) {
                        if ((stoppageFlags & 4) != 0) {
                            textX = 352 - textX;
                        } else {
                            textX -= textWidth;
                        }
                        for (int row = 0; row < 10; row += 2) {
                            GameCanvas.graphics.drawRegion(GameCanvas.backdrop, 0, 0, textWidth, 2, 0, textX,
                                    bandBottom + 10 + row, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (lineWidth == 352) {
                        GameCanvas.graphics.drawImage(GameCanvas.homeCrest, 45, 287, Graphics.VCENTER | Graphics.LEFT);
                        GameCanvas.graphics.drawImage(GameCanvas.awayCrest, 307, 287, Graphics.VCENTER | Graphics.RIGHT);
                        if (GameCanvas.gameMode == 35) {
                            int homeGoals = scores[2] & 0xff;
                            int awayGoals = scores[3] & 0xff;
                            if (matchPeriod == 5) {
                                homeGoals += scores[4];
                                awayGoals += scores[5];
                            }
                            GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleFontMap);
                            GameCanvas.drawText(String.valueOf(homeGoals), 100, 287, Graphics.VCENTER | Graphics.LEFT);
                            GameCanvas.drawText(String.valueOf(awayGoals), 252, 287, Graphics.VCENTER | Graphics.RIGHT);
                            GameCanvas.setFont(GameCanvas.font, GameCanvas.fontMap);
                            GameCanvas.drawText("-", 176, 287, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleFontMap);
                            // A score blinks every 4 frames while its stoppageFlags bit is set (8 for
                            // the left score, 4 for the right), and stays steady while paused.
                            if (paused || 0 == (stoppageFlags & 8) || 0 == (GameCanvas.frameCount & 4)) {
                                GameCanvas.drawText(String.valueOf(scores[0]), 100, 287, Graphics.VCENTER | Graphics.LEFT);
                            }
                            if (paused || 0 == (stoppageFlags & 4) || 0 == (GameCanvas.frameCount & 4)) {
                                GameCanvas.drawText(String.valueOf(scores[1]), 252, 287, Graphics.VCENTER | Graphics.RIGHT);
                            }
                            GameCanvas.setFont(GameCanvas.font, GameCanvas.fontMap);
                            GameCanvas.drawText("-", 176, 287, Graphics.VCENTER | Graphics.HCENTER);
                            GameCanvas.drawText(bannerText, textX + 1, bandBottom + 10 + 2, Graphics.TOP | Graphics.LEFT);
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
            if ((resultFlags & 8) == 0) {
                GameCanvas.rightSoftLabel = -1;
                GameCanvas.leftSoftLabel = 255;
                GameCanvas.drawSoftkeys(false);
            }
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
                GameCanvas.graphics.drawImage(shadeImages[1], 0, row, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if ((GameCanvas.keysPressed & 0x200) != 0) {
            paused = true;
        }
    }


    private static final int randomSeed = FixedMath.randomBits(12);
    public static final int[] turnDeltas = {2, 1, 0, 1, -2, 1};
    private static int tickAccum;
    public static int currentIndex;
    public static Match[] trackedUnits;
    private static int frameTick;
    public static int focusTimer;
    public static boolean showControlled;
    public static boolean showPassTarget;
    private static int radarX;
    private static int radarY;
    private static int[] weatherParticles;
    private static int markMinX;
    private static int markMaxX;
    private static int markMinY;
    private static int markMaxY;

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
        int frameCount = (GameCanvas.resourceData[0] & 0xff) << 8 | GameCanvas.resourceData[1] & 0xff;
        int headerPos = 2;
        int[] frameOffsets = new int[frameCount];
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            frameOffsets[frameIdx] = (GameCanvas.resourceData[headerPos] & 0xff) << 8 | GameCanvas.resourceData[headerPos + 1] & 0xff;
            headerPos += 2;
        }
        Image[] frames = new Image[frameCount];
        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int frameLen;
            if (frameIdx < frameCount - 1) {
                frameLen = frameOffsets[frameIdx + 1] - frameOffsets[frameIdx];
            } else {
                frameLen = GameCanvas.resourceData.length - frameOffsets[frameIdx];
            }
            if (frameLen > 0) {
                // Copy the shared 48-byte block into the frame at offset 41
                System.arraycopy(GameCanvas.secondBuffer, 0, GameCanvas.resourceData, frameOffsets[frameIdx] + 41, 48);
                // Recompute the CRC of the patched chunk
                {
                    int index = frameIdx;
                    int srcStart = frameOffsets[frameIdx];
                    int crcPos = srcStart + 41 + 48;
                    int len = frameLen;
                    int start = srcStart;
                    if (null == GameCanvas.crcTable) {
                        GameCanvas.crcTable = new int[256];
                        for (int t = 0; t != 256; ++t) {
                            int tableEntry = t;
                            for (int n = 8; n != 0; --n) {
                                if (0 == (tableEntry & 1)) tableEntry >>>= 1;
                                else tableEntry = -306674912 ^ tableEntry >>> 1;
                            }
                            GameCanvas.crcTable[t] = tableEntry;
                        }
                    }
                    int crc = -1;
                    int bytePos = start + 37;
                    while (true) {
                        if (bytePos == crcPos) break;
                        crc = GameCanvas.crcTable[(crc ^ GameCanvas.resourceData[bytePos]) & 0xff] ^ crc >>> 8;
                        bytePos++;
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

    /** Maps a world position to the screen coordinates radarX/radarY. */
    private static final void toRadar(int x, int y) {
        if (mirrored) {
            x = -x;
        }
        radarX = hudLayout[39] + ((x + 128) * radarScaleX >> 16);
        radarY = hudLayout[40] - ((y + 128) * radarScaleY >> 16);
    }

    public static final void drawRadarBall(int x, int y) {
        int colorIndex;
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

    public static final void drawRadarDot(int x, int y, int style) {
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
    private static final void drawRadarSide(int side) {
        int index;
        if (side == 0) {
            index = 0;
        } else {
            index = 11;
        }
        int remaining = 11;
        while (true) {
            int left = remaining;
            remaining = left - 1;
            if (left <= 0) {
                return;
            }
            Match unit;
            if (!(unit = pitchPlayers[index]).outOfPlay) {
                toRadar(unit.posX, unit.posY);
                int style;
                if (showControlled && unit == controlledPlayer || showPassTarget && unit == homePassTarget) {
                    style = 0;
                } else if (unit.side == 0) {
                    style = 1;
                } else {
                    style = 2;
                }
                drawRadarDot(radarX, radarY, style);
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
                            weatherParticles[drop] += FixedMath.random(3) - 1 + slant + length * 352;
                        }
                        int step = weatherParticles[drop + 5];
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

    public static final void initTeamPlay() {
        chaseInfo = new int[2][6];
        ballChasers = new Match[2];
        rankedPlayers = new byte[2][11];
        cellValues = new short[512];
        cellCounts = new byte[512];
        markZoneFixed = false;
        formationLines = new int[2][3];
        crossTargets = new Match[2];
        (supportCells = new int[2])[0] = -1;
        supportCells[1] = -1;
        supportRunners = new Match[2];
    }

    public static final void buildCellValues() {
        for (int i = 0; baseCellValues.length != i; ++i) {
            cellValues[i + 16 + (i >> 4 << 4)] = baseCellValues[i];
            cellValues[15 + (i >> 4 << 5) - (i & 15)] = (short) (-baseCellValues[i]);
            cellValues[16 + (15 - (i >> 4) << 5) + (i & 15)] = baseCellValues[i];
            cellValues[15 + (15 - (i >> 4) << 5) - (i & 15)] = (short) (-baseCellValues[i]);
        }
    }

    /** Adds delta to a cell of the 32-wide grid and half of it to each of its eight neighbours. */
    private static final void addCellWeight(int index, short delta) {
        // -1 is the "off grid" value returned by toCellIndex, so it is ignored here.
        if (index == -1) return;
        short half;
        if (delta < 0) half = (short) (delta + 1 >> 1);
        else half = (short) (delta >> 1);
        cellValues[index] += delta;
        final int row = index >> 5;
        int count = neighborOffsets.length;
        while (count >= 2) {
            final int dy = neighborOffsets[--count];
            final int dx = neighborOffsets[--count];
            final int neighbor;
            if ((neighbor = index + dx + (dy << 5)) >= 0 && neighbor < 512
                    && neighbor >> 5 == row + dy) {
                cellValues[neighbor] += half;
            }
        }
    }

    /** Like addCellWeight, but cells with bit 4 clear of their index get the value subtracted. */
    public static final void addMirroredWeight(int index, short delta) {
        if (index == -1) return;
        short half;
        if (delta < 0) half = (short) (delta + 1 >> 1);
        else half = (short) (delta >> 1);
        // Bit 4 of the index means column 16 or above. The left half is stored negated by
        // buildCellValues, so subtracting there keeps both halves mirrored.
        if ((index & 16) != 0) cellValues[index] += delta;
        else cellValues[index] -= delta;
        final int row = index >> 5;
        int count = neighborOffsets.length;
        while (count >= 2) {
            final int dy = neighborOffsets[--count];
            final int dx = neighborOffsets[--count];
            final int neighbor;
            if ((neighbor = index + dx + (dy << 5)) >= 0 && neighbor < 512 &&
                    neighbor >> 5 == row + dy) {
                if ((neighbor & 16) != 0) {
                    cellValues[neighbor] += half;
                } else {
                    cellValues[neighbor] -= half;
                }
            }
        }
    }

    private static final void setControlled(Match unit) {
        if (controlledPlayer != unit) {
            GameCanvas.clearHoldTimer();
            controlledPlayer = unit;
            GameCanvas.repaintFlags |= 0x80;
            focusTimer = 6;
        }
    }

    private static final void updateControlled() {
        if (controlledPlayer != null && focusTimer > 0) {
            --focusTimer;
            return;
        }
        Match nearest;
        // With no player in ballChasers[0], or one whose bit 0 is set (unless matchPhase is 8), this
        // focuses the nearest side-0 unit. If the nearest has that bit set, it takes the second
        // nearest.
        if ((nearest = ballChasers[0]) == null || (nearest.roleBit & 0x1) != 0x0 && matchPhase != 8) {
            Match[] closest;
            if (((closest = findNearestUnits(0, 2, 0, true, true))[0].roleBit & 0x1) != 0x0 && matchPhase != 8) {
                setControlled(closest[1]);
            } else {
                setControlled(closest[0]);
            }
        } else if (controlledPlayer == null || chaseInfo[0][5] == 0 || (controlledPlayer.ballFlags & 0x4) == 0x0 && nearest.ballDist < controlledPlayer.ballDist << 1 || (controlledPlayer.ballFlags & 0x2) == 0x0 || TrackCamera.ballZ >= 72) {
            setControlled(nearest);
        }
    }

    private static final void setMarkingZone(final int sideIndex, final int align, final boolean unusedFlag) {
        if (markZoneFixed) {
            return;
        }
        if (align == 0) {
            markMinX = TrackCamera.ballX - 400;
            markMaxX = TrackCamera.ballX + sideSettings[sideIndex][0];
        } else if (align == 1) {
            markMinX = TrackCamera.ballX - sideSettings[sideIndex][0];
            markMaxX = TrackCamera.ballX + 400;
        } else {
            markMinX = TrackCamera.ballX - (sideSettings[sideIndex][0] >> 1);
            markMaxX = TrackCamera.ballX + (sideSettings[sideIndex][0] >> 1);
        }
        markMinY = 8704;
        markMaxY = -8704;
        // Clamping keeps the window width at sideSettings[sideIndex][0] inside the range -13440 to
        // 13440.
        if (markMinX < -13440) {
            markMinX = -13440;
            markMaxX = -13440 + sideSettings[sideIndex][0];
        } else if (markMaxX > 13440) {
            markMinX = 13440 - sideSettings[sideIndex][0];
            markMaxX = 13440;
        }
        markZoneFixed = false;
    }

    private static final void setMarkingArea(final int left, final int top, final int unusedX, final int unusedY, final boolean unusedFlag) {
        // Once locked, both marking setters return early. Within this class, only initTeamPlay clears
        // the lock.
        if (markZoneFixed) {
            return;
        }
        markMinX = left;
        markMaxX = left + 6720;
        markMinY = top;
        markMaxY = top - 4352;
        if (markMinX < -13440) {
            markMinX = -13440;
            markMaxX = -6720;
        } else if (markMaxX > 13440) {
            markMinX = 6720;
            markMaxX = 13440;
        }
        markZoneFixed = true;
    }

    public static final void locateCell(final int tile) {
        // This gives the centre of a tile in a 32 by 16 grid of 896 by 1243 cells, with y
        // decreasing downward. Tile 33 gives (-12992, 8080), and toCellIndex maps that point back
        // to 33.
        cellX = (tile & 31) * 896 - 14336 + 448;
        cellY = 9944 - (tile >> 5) * 1243 - 621;
    }

    public static final int toCellIndex(final int x, final int y) {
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
        int bestDistance = 8388607;
        int i = start + 11;
        while (i-- > start) {
            Match candidate;
            if (((candidate = pitchPlayers[i]).roleBit & excludeMask) != 0x0 || candidate.outOfPlay || skipFocus && candidate == controlledPlayer || skipPlayer && candidate == lastTouch) {
                continue;
            }
            final int refX = TrackCamera.ballX;
            final int refY = TrackCamera.ballY;
            int dx;
            int dy;
            if (byPosition) {
                dx = refX - candidate.posX;
                dy = refY - candidate.posY;
            } else {
                dx = refX - candidate.homeX;
                dy = refY - candidate.homeY;
            }
            int distance;
            if ((distance = FixedMath.approxLength(dx, dy)) < bestDistance) {
                bestDistance = distance;
                unit = candidate;
            }
        }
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
            if (((unit = pitchPlayers[i]).roleBit & excludeMask) != 0x0 || unit.outOfPlay || skipFocus && unit == controlledPlayer || skipPlayer && unit == lastTouch) {
                continue;
            }
            if (found < count) {
                ++found;
            }
            final int refX = TrackCamera.ballX;
            final int refY = TrackCamera.ballY;
            int dx;
            int dy;
            if (byPosition) {
                dx = refX - unit.posX;
                dy = refY - unit.posY;
            } else {
                dx = refX - unit.homeX;
                dy = refY - unit.homeY;
            }
            final int distance = FixedMath.approxLength(dx, dy);
            // Insertion into the sorted list, shifting farther entries down
            int slot = found;
            while (slot-- > 0 && distance < distances[slot]) {
                if (slot + 1 < count) {
                    distances[slot + 1] = distances[slot];
                    nearest[slot + 1] = nearest[slot];
                }
                distances[slot] = distance;
                nearest[slot] = unit;
            }
        }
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



	public static final int[] offsideLines = new int[4];

	private static String message;


	public static boolean ready;
	private static int markingSide;
	private static int foulX;
	private static int foulY;

	/**
	 * Re-pairs only when forced, when the defending side changed, or once every 16 ticks. Partners
	 * are rebuilt from scratch, so every player's link is cleared first.
	 */
	private static final void assignMarkers(boolean force) {
		// Re-pairs only every 16 ticks unless forced or the defending side changed.
		if (markingSide == defendingSide && !force && (GameCanvas.frameCount & 0xf) != 0) {
			return;
		}
		int searchBase;
		int targetBase;
		if ((markingSide = defendingSide) == 0) {
			searchBase = 0;
			targetBase = 11;
		} else {
			searchBase = 11;
			targetBase = 0;
		}
		if (markingSide == 0) {
			setMarkingZone(markingSide, 1, false);
		} else {
			setMarkingZone(markingSide, 0, false);
		}
		for (int i = pitchPlayers.length; i-- > 0; ) {
			pitchPlayers[i].markPartner = null;
		}
		Match carrier;
		if (lastTouch != null && lastTouch == ballChasers[1 - markingSide]
				&& ((markingSide == 1) ^ (lastTouch.posX < formationLines[markingSide][2]))) {
			carrier = lastTouch;
			attachMarker(searchBase, carrier, true, true);
		} else {
			carrier = null;
		}
		boolean limitReach = matchPhase == 2;
		for (int i = 11; i-- > 0; ) {
			Match p = pitchPlayers[targetBase + i];
			if ((p.roleBit & 1) == 0 && p.posX >= markMinX && p.posX <= markMaxX && p.posY >= markMinY && p.posY <= markMaxY
					&& (p.aheadFlags & 1) == 0 && !p.outOfPlay && p != carrier) {
				attachMarker(searchBase, p, limitReach, false);
			}
		}
		if (carrier != null) {
			carrier.markPartner = null;
			attachMarker(searchBase, carrier, true, false);
		}
	}

	/**
	 * Links player target to the closest free player among pitchPlayers[searchBase..searchBase+10]. A closer find releases the
	 * previous pick, so target ends with at most one partner. The limit 0x7FFFFF (8388607) acts as "no
	 * match yet".
	 */
	private static final void attachMarker(int searchBase, Match target, boolean limitReach, boolean goalSideOnly) {
		int minD = 0x7FFFFF;
		for (int i = 0; i < 11; i++) {
			Match marker = pitchPlayers[searchBase + i];
			if (marker.state != 17 || marker.markPartner != null || (marker.roleBit & 1) != 0 || marker.outOfPlay) {
				continue;
			}
			if (goalSideOnly) {
				// For team 1 only players with x greater than a.posX qualify; for team 0 only players at or
				// below a.posX.
				if ((marker.side == 1) ^ (marker.posX > target.posX)) {
					continue;
				}
			}
			if (limitReach) {
				int dx = target.posX - marker.homeX;
				int dy = target.posY - marker.homeY;
				if (FixedMath.abs(dx) > marker.markRangeX() || FixedMath.abs(dy) > marker.markRangeY()) {
					continue;
				}
			}
			int distance = FixedMath.approxLength(target.posX - marker.posX, target.posY - marker.posY);
			if (distance < minD) {
				if (target.markPartner != null) {
					target.markPartner.markPartner = null;
				}
				target.markPartner = marker;
				marker.markPartner = target;
				minD = distance;
			}
		}
	}

	private static Match findShootoutTaker() {
		int sideBase = (attackingSide == 0) ? 0 : 11;
		// The start value lies in 1..11. With shootoutRound 3 it starts at 8, so the first player
		// checked is index 7 of the side.
		int i = 11 - shootoutRound % 11;
		Match player;
		// Steps backwards, wrapping around from 0 to 10, until a player on the pitch is found.
		do {
			if (i == 0) {
				i = 10;
			} else {
				i--;
			}
		} while ((player = pitchPlayers[i + sideBase]).outOfPlay);
		return player;
	}

	private static final void setupCelebration() {
		Match.setSpeedCap(166);
		if (matchPhase == 13) {
			Match.setPieceTaker = findNearestUnit(0, 1, true, true);
			for (int i = pitchPlayers.length; i -- > 0; ) {
				if ((pitchPlayers[i].roleBit & 1) == 0) {
					pitchPlayers[i].chooseVariant();
					pitchPlayers[i].setAction(37, false);
				}
			}
			if (Match.setPieceTaker.posX < 0) {
				Match.setPieceX = -6720;
			} else {
				Match.setPieceX = 6720;
			}

			Match.setPieceY = 8704;
			return;
		}


		if (((stoppageFlags & 4) == 0) ^ (lastTouch.side == 1)) {
			Match.setPieceTaker = lastTouch;
		} else if (lastKicker != null && (((stoppageFlags & 4) == 0) ^ (lastKicker.side == 1))) {
			Match.setPieceTaker = lastKicker;
		} else {
			Match.setPieceTaker = findNearestUnit(1 - lastTouch.side, 1, true, true);
		}
		Match.setPieceTaker.chooseVariant();
		Match.setPieceTaker.setAction(37, false);
		Match[] celebrants = findNearestUnits(Match.setPieceTaker.side, 4, 1, true, true);
		for (int i = celebrants.length; i -- > 0; ) {
			celebrants[i].attackPhase = Match.setPieceTaker.attackPhase;
			celebrants[i].setAction(37, false);
		}
		// With sideBase 0 this covers indices 12..21: the other block of pitchPlayers, all but its first
		// entry.
		int firstIndex = 11 - Match.setPieceTaker.sideBase + 1;
		int endIndex = 11 - Match.setPieceTaker.sideBase + 11;
		for (int i = endIndex; i-- > firstIndex; ) {
			pitchPlayers[i].setAction(37, false);
		}
		if (Match.setPieceTaker.attackPhase == 0) {
			Match.setPieceY = Match.setPieceTaker.posY;
		} else if (Match.setPieceTaker.posY > 0) {
			Match.setPieceY = 7904;
		} else {
			Match.setPieceY = -7904;
		}
		if (Match.setPieceTaker.posX < -11840) {
			Match.setPieceX = -11840;
		} else if (Match.setPieceTaker.posX > 11840) {
			Match.setPieceX = 11840;
		} else {
			Match.setPieceX = Match.setPieceTaker.posX;
		}
		Match.spreadOffset = 0;
	}

	private static final void placePenaltyKick(Match taker) {
		if (attackingSide == 0) {
			camX = 11904;
			TrackCamera.placeBall(10624, 0, 36, true);
		} else {
			camX = -11904;
			TrackCamera.placeBall(-10624, 0, 36, true);
		}
		camY = 0;
		cameraSubject = null;
		cameraPos = new int[] {camX, camY};
		Match.setSpeedCap(125);
		// keeper is the first player of the defending side.
		Match keeper = pitchPlayers[defendingSide * 11];
		if (attackingSide == 0) {
			taker.posX = TrackCamera.ballX - 512;
			taker.posY = 256;
			taker.angle = 0;
			keeper.posX = 13440;
			keeper.posY = 0;
			keeper.angle = 128;
		} else {
			taker.posX = TrackCamera.ballX + 512;
			taker.posY = 256;
			taker.angle = 128;
			keeper.posX = -13440;
			keeper.posY = 0;
			keeper.angle = 0;
		}
		ballChasers[attackingSide] = taker;
		ballChasers[defendingSide] = keeper;
		if (taker.side == 0) {
			taker.setAction(7, true);
			keeper.setAction(36, true);
			setControlled(taker);
		} else {
			taker.setAction(28, true);
			keeper.setAction(11, true);
			setControlled(keeper);
		}
		Match.setSideForces(66, 0);
		Match.setSideForces(66, 1);
	}

	private static final void pickCrossTarget(int side) {
		Match chaser;
		if ((chaser = ballChasers[side]) == null) {
			crossTargets[side] = null;
			return;
		}
		int chaserX = chaser.posX;
		int refY = chaser.posY;
		// Players in the middle band (|y| < 5161) or in their own half are never flagged.
		if (refY > -5161 && refY < 5161 || side == 0 && chaserX < 6400 || side == 1 && chaserX > -6400) {
			crossTargets[side] = null;
		} else {
			byte[] ranked = rankedPlayers[side];
			int refX = (side == 0) ? 10624 : -10624;
			if (refY < 0) {
				refY += 68 * 128;
			} else {
				refY -= 68 * 128;
			}
			for (int i = 0; i < 11; i++) {
				Match p = pitchPlayers[ranked[i]];
				if (p.outOfPlay) {
					// The scan stops at the first inactive player, so rankedPlayers[side] is expected to
					// list active players first.
					break;
				}
				// A player qualifies when it lies within 3072 (24*128) of the reference point on both
				// axes.
				if (FixedMath.maxAbs(p.posX - refX, p.posY - refY) < 24 * 128) {
					crossTargets[side] = p;
					return;
				}
			}
			crossTargets[side] = chaser;
		}
	}


	public static final void restoreAwaySide(boolean allPlayers, boolean restoreActions) {
		for (int i = 0; i < 11; i++) {
			Match p = pitchPlayers[i + 11];
			// Only the second block of players is touched. Entries below GameCanvas.trainingOpponents, or all
			// of them when a is set, are reactivated, and the rest are deactivated.
			if (allPlayers || i < GameCanvas.trainingOpponents) {
				if (p.outOfPlay) {
					p.outOfPlay = false;

					if (restoreActions) {
						if (p.requestedState == -1) {
							if (p.previousState == -1 || p.previousState == 38 || p.previousState == 19) {
								if ((p.roleBit & 1) != 0) {
									p.setAction(32, true);
								} else {
									p.setAction(17, true);
								}
							} else {
								p.setAction(p.previousState, true);
							}
						}
						if (p.previousState == -1) {
							p.posX = p.homeX;
							p.posY = p.homeY;
						}
					}
				}
			} else {
				p.outOfPlay = true;
			}
		}
	}

	/**
	 * Position data belongs to the slot, not the player. Before a player leaves its old slot, olds saves
	 * that slot's values so that the player moving in can take them over.
	 */
	private static final void applySubstitutions(int side) {
		int squadStart = (side == 0) ? 0 : 16;
		int pitchStart = (side == 0) ? 0 : 11;
		int[][] savedSlots = new int[11][];
		int nameCount = 0;

		String[] orderNames = new String[6];
		for (int i = 0; i < 11; i++) {
			Match p = GameCanvas.squadPlayers[i + squadStart];
			Match current = pitchPlayers[i + pitchStart];
			if (p != current) {
				if (i < 10) {
					int[] savedState = new int[6];
					savedState[0] = p.roleBit;
					savedState[1] = p.posX;
					savedState[2] = p.posY;
					savedState[3] = p.homeX;
					savedState[4] = p.homeY;
					savedState[5] = p.gridTile;
					savedSlots[p.teamIndex] = savedState;
				}

				// The old state is kept so that a player leaving the state-bit-0 condition gets
				// action 17.
				int oldRoleBit = p.roleBit;

				int[] saved = savedSlots[i];
				if (saved == null) {
					p.roleBit = current.roleBit;
					p.posX = current.posX;
					p.posY = current.posY;
					p.homeX = current.homeX;
					p.homeY = current.homeY;
					p.gridTile = current.gridTile;
				} else {
					p.roleBit = saved[0];
					p.posX = saved[1];
					p.posY = saved[2];
					p.homeX = saved[3];
					p.homeY = saved[4];
					p.gridTile = saved[5];
				}
				p.teamIndex = i;
				if (p.swapMark != 2) {
					pitchPlayers[i + pitchStart] = p;

					if ((p.roleBit & 1) != 0) {
						p.loadFrames();
						p.setAction(32, true);
					} else if ((oldRoleBit & 1) != 0) {
						p.loadFrames();
						p.setAction(17, true);
					}
					continue;
				}
			}

			if (p.swapMark == 2) {
				Match outgoing = p;
				Match incoming;
				(incoming = p.swapPartner).teamIndex = outgoing.teamIndex;
				incoming.roleBit = outgoing.roleBit;
				incoming.posX = outgoing.posX;
				incoming.posY = outgoing.posY;
				incoming.homeX = outgoing.homeX;
				incoming.homeY = outgoing.homeY;
				incoming.gridTile = outgoing.gridTile;
				incoming.condition = outgoing.condition;
				incoming.swapMark = 0;
				incoming.swapPartner = null;
				if ((incoming.roleBit & 1) != 0) {
					incoming.setAction(32, true);
				} else {
					incoming.setAction(17, true);
				}
				incoming.stopMoving();
				outgoing.animator = null;
				incoming.loadFrames();
				pitchPlayers[incoming.teamIndex + incoming.sideBase] = incoming;
				GameCanvas.swapPlayers(outgoing.rosterIndex, incoming.rosterIndex);
				p = incoming;

				orderNames[nameCount++] = outgoing.name;
				orderNames[nameCount++] = p.name;
			}
		}

		if (nameCount > 0 && matchPeriod != 4 && matchPeriod != 5) {
			substitutionNames = new String[nameCount];
			int pairCount = nameCount >> 1;
			for (int i = 0; i < pairCount; i++) {
				substitutionNames[i] = orderNames[(i << 1) + 1];
				substitutionNames[i + pairCount] = orderNames[i << 1];
			}
			subBannerTimer = 36;
		}
	}

	public static final void refreshFormations(boolean byScore) {
		int value;
		if (byScore) {
			if ((value = scores[1] - scores[0]) <= -2) {
				GameCanvas.matchTeams[1][2] = 9;
			} else if (value == -1) {
				GameCanvas.matchTeams[1][2] = 25;
			} else if (value == 0) {
				GameCanvas.matchTeams[1][2] |= 4096;
			} else if (value == 1) {
				GameCanvas.matchTeams[1][2] = 38;
			} else {
				GameCanvas.matchTeams[1][2] = 29;
			}
		}
		boolean homeChanged = Match.formationCodes[0] != GameCanvas.matchTeams[0][2],
			awayChanged = Match.formationCodes[1] != GameCanvas.matchTeams[1][2];
		// Side data is reloaded only for a side whose formation value no longer matches formationCodes.
		if (homeChanged || awayChanged) {
			if (!byScore) {
				GameCanvas.loadFormations();
			}
			GameCanvas.openResource("/s");
			GameCanvas.loadBuffer(0, 366);
			GameCanvas.closeStream();
			if (homeChanged) {
				Match.initSide(0);
			}
			if (awayChanged) {
				Match.initSide(1);
			}
			GameCanvas.closeAndClear();
			GameCanvas.formationLayouts = null;
			GameCanvas.formationVariants = null;
			GameCanvas.formationDigits = null;
		}
	}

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

	public static final void setAttackingSide(int side, boolean toOpponent) {
		if ((side == 0) ^ toOpponent) {
			attackingSide = 0;
			defendingSide = 1;
		} else {
			attackingSide = 1;
			defendingSide = 0;
		}
	}
	
	private static final void setMirrored(boolean mirror) {
		if (mirrored != mirror) {
			mirrored = mirror;
			Match.mirrorSides();
		}
		if (mirrored) {
			Match.negXKeyMask = 8;
			Match.posXKeyMask = 4;
		} else {
			Match.negXKeyMask = 4;
			Match.posXKeyMask = 8;
		}
	}

	public static final void awardFoul(Match fouler, int x, int y, boolean allowCard) {
		// A non-zero stoppageFlags value means an action is already set up, so the call is ignored.
		if (stoppageFlags != 0) {
			return;
		}
		if(GameCanvas.gameMode != 34) {
			offender = fouler;
		} else {
			offender = pitchPlayers[11];
		}
		foulX = x;
		foulY = y;

		if (
			foulY > -5161 &&
			foulY < 5161 &&
			(
				offender.side == 0 &&
				foulX < -9216 ||
				offender.side == 1 &&
				foulX > 9216
			)
		) {
			stoppageFlags = 512;
		} else {
			stoppageFlags = 1024;
		}

		if (allowCard && GameCanvas.gameMode != 34) {
			int cardRoll = FixedMath.random(10);
			if (cardRoll == 0) {
				stoppageFlags |= 4096;
			} else if (cardRoll <= 5) {
				stoppageFlags |= 2048;
			}
		}
	}

	private static final void markOffsidePositions(int side) {
		int start = side == 0 ? 0 : 11;
		for (int i = start + 11; i-- > start; ) {
			Match p = pitchPlayers[i];
			if (((side == 1) ^ (p.posX > offsideLines[side]))) {
				p.aheadFlags |= 1;
			} else {
				p.aheadFlags &= -2;
			}
		}
	}

	private static final void resetOffsideLines() {
		offsideLines[0] = 13440;
		offsideLines[1] = -13440;
		offsideColumns[0] = 32;
		offsideColumns[1] = 0;
		for (int i = pitchPlayers.length; i-- > 0; ) {
			pitchPlayers[i].aheadFlags = 0;
		}
		offsidePlayer = null;
	}

	private static final void updateOffsideLine(int side) {
		int start = side == 0 ? 11 : 0;
		int improveCount = 0;
		Match furthestPlayer = null;
		int furthestX = 0;
		for (int i = start + 11; i-- > start; ) {
			Match p = pitchPlayers[i];
			// improveCount counts how often the running extreme improves, not how many players pass. Because furthestX
			// starts at 0, only players beyond x 0 in the side's direction can count.
			if (((furthestX < p.posX ^ (side == 1)) && !p.outOfPlay)) {
				furthestX = p.posX;
				improveCount++;
				furthestPlayer = p;
			}
		}
		if (improveCount <= 2) {
			if (side == 0) {
				offsideLines[0] = 13440;
				offsideColumns[0] = 32;
			} else {
				offsideLines[1] = -13440;
				offsideColumns[1] = 0;
			}
			return;
		}
		int lineX = 0;
		// Finds the second-furthest active player by excluding furthestPlayer.
		for (int i = start + 11; i-- > start; ) {
			Match p;
			if ((p = pitchPlayers[i]) != furthestPlayer
				&& ((lineX < p.posX) ^ (side == 1))
				&& !p.outOfPlay
			) {
				lineX = p.posX;
			}
		}
		if (((lineX < TrackCamera.ballX) ^ (side == 1))) {
			lineX = TrackCamera.ballX;
		}
		offsideLines[side] = lineX;
		// With lineX = 0 this gives 16 (14336 / 896).
		offsideColumns[side] = (lineX + 14336) / 896;
	}

	public static final void markOffsideAtPass(Match passer) {
		if (offsidePlayer != null) {
			return;
		}
		for (int i = pitchPlayers.length; i-- > 0; ) {
			Match p;
			if ((p = pitchPlayers[i]) != passer && p.side == passer.side && (p.aheadFlags & 1) != 0) {
				p.aheadFlags |= 2;
			} else {
				p.aheadFlags &= -3;
			}
		}
		offsideLines[passer.side + 2] = offsideLines[passer.side];
	}

	public static final void checkOffside(Match player) {
		if (offsidePlayer == null && GameCanvas.gameMode != 34) {
			if ((player.aheadFlags & 2) != 0) {
				// Only the first player found with bit 2 is kept until resetOffsideLines clears it.
				offsidePlayer = player;
			}
		}
	}


    private static int periodLength;
    private static int laneSlot;
    private static int camVx;
    private static int camVy;
    private static int lastSide;
    private static int wallSize;
    private static int introStep;
    private static int phaseTimer;
    private static int restartX;
    private static int restartY;

    private static final void updateWalkOn() {
        if (GameCanvas.softkeyPressed == 2) {
            phaseStep = 9;
            phaseTimer = 3;
        }
        switch (phaseStep) {
            case 0:
            case 2:
            case 5:
            case 8:
                if (FixedMath.approxLength(cameraPos[0] - camX, cameraPos[1] - camY) < 170) {
                    phaseStep++;
                }
                break;

            case 1:
                // only the first unit in band order that is not outOfPlay is checked
                for (int i = 0; i < Match.walkOutOrder.length; i++) {
                    Match walker;
                    if (!(walker = pitchPlayers[11 + Match.walkOutOrder[i]]).outOfPlay) {
                        if (walker.walkOutStep <= 1) {
                            break;
                        }
                        cameraPos[0] = walkOnCameraPoints[4];
                        cameraPos[1] = walkOnCameraPoints[5];
                        pointCamSpeed = 128;
                        phaseStep++;
                        break;
                    }
                }

                break;

            case 3:
            case 6:
                // Step 3 checks units from index 11 and step 6 checks units from index 0. Only the
                // first in-play unit in band order counts.
                int base = phaseStep != 3 ? 0 : 11;
                for (int i = 0; i < Match.walkOutOrder.length; i++) {
                    Match walker;
                    if (!(walker = pitchPlayers[base + Match.walkOutOrder[i]]).outOfPlay) {
                        if (walker.speed == 0) {
                            phaseTimer = 48;
                            phaseStep++;
                        }
                        break;
                    }
                }

                break;

            case 4:
                if (phaseTimer != 0) {
                    phaseTimer--;
                } else {
                    cameraPos[0] = walkOnCameraPoints[6];
                    cameraPos[1] = walkOnCameraPoints[7];
                    phaseStep++;
                }
                break;

            case 7:
                if (phaseTimer != 0) {
                    phaseTimer--;
                } else {
                    cameraPos[0] = walkOnCameraPoints[8];
                    cameraPos[1] = walkOnCameraPoints[9];
                    phaseTimer = 48;
                    phaseStep++;
                }
                break;

            default:
                if (phaseTimer != 0) {
                    if (--phaseTimer == 2) {
                        fadeStep = 8;
                    }
                } else {
                    SoundMidlet.requestStop();
                    requestedPhase = 1;
                }
                break;
        }
    }

    /**
     * Checked in priority order: foul offender, offside player, ball zone, then time with a slow ball
     * inside ±4480. Only the last fallback updates side limits. updateControlled always runs.
     */
    private static final void checkStoppages() {
        if (offender != null) {
            requestedPhase = 3;
            restartX = foulX;
            restartY = foulY;
        } else if (offsidePlayer != null) {
            requestedPhase = 3;
            stoppageFlags |= 0x100;
            restartX = offsidePlayer.posX;
            restartY = offsidePlayer.posY;
        } else if (TrackCamera.zoneCode != 0) {
            requestedPhase = 3;
            stoppageFlags |= TrackCamera.zoneCode;
            restartX = TrackCamera.ballX;
            restartY = TrackCamera.ballY;
        } else if (matchClock >= periodLength && TrackCamera.ballX > -4480 && TrackCamera.ballX < 4480 && FixedMath.approxLength(TrackCamera.velX, TrackCamera.velY) < 42) {
            requestedPhase = 3;
            stoppageFlags |= 0x2000;
            restartX = TrackCamera.ballX;
            restartY = TrackCamera.ballY;
        } else {
            updateOffsideLine(0);
            updateOffsideLine(1);
            markOffsidePositions(0);
            markOffsidePositions(1);
            Match.resetIfIdle();
        }
        updateControlled();
    }

    /**
     * Bit 0x10 mirrors X and bit 0x40 mirrors Y for the view, the camera target and the post
     * defender. Units are then placed for attackingSide.
     */
    private static final void setupCorner() {
        cameraPos = new int[2];
        int spotX;
        if ((stoppageFlags & 0x10) != 0) {
            spotX = -13259;
            cameraPos[0] = -12928;
        } else {
            spotX = 13259;
            cameraPos[0] = 12928;
        }
        int spotY;
        if ((stoppageFlags & 0x40) != 0) {
            spotY = 8523;
            cameraPos[1] = 6912;
        } else {
            spotY = -8523;
            cameraPos[1] = -7936;
        }
        TrackCamera.placeBall(spotX, spotY, 36, true);
        if (attackingSide == 0) {
            offsetPair[0] = 12160;
        } else {
            offsetPair[0] = -12160;
        }
        offsetPair[1] = 0;
        Match.setBallClearance(1536, attackingSide);
        Match.setBallClearance(2342, defendingSide);
        Match.setSideForces(98, 0);
        Match.setSideForces(98, 1);
        Match.setSpeedCap(87);
        if (attackingSide == 0) {
            Match.layoutSide(0, 1920, 12032, ~2580, 2580);
            Match.layoutSide(1, 9216, 12032, ~2580, 2580);
        } else {
            Match.layoutSide(0, ~12031, ~9215, ~2580, 2580);
            Match.layoutSide(1, ~12031, ~1919, ~2580, 2580);
        }
        Match.resetToHome();
        Match[] candidates;
        Match taker;
        int bestScore = (taker = (candidates = findNearestUnits(attackingSide, 4, 193, false, true))[0]).attributes[3] + taker.attributes[1];
        for (int i = 1; i < candidates.length; i++) {
            Match other;
            if (bestScore < (other = candidates[i]).attributes[3] + other.attributes[1]) {
                taker = other;
                bestScore = taker.attributes[3] + taker.attributes[1];
            }
        }
        if (attackingSide == 0) {
            setControlled(taker);
            controlledPlayer.setAction(3, true);
        } else {
            taker.setAction(20, true);
        }
        phaseStep = 0;
        phaseTimer = 18;
        Match[] teammates = findNearestUnits(attackingSide, 5, 7, false, true);
        for (int i = 0; i < teammates.length; i++) {
            Match other;
            if ((other = teammates[i]) != taker) {
                int standX = 0;
                // Slots follow the index in the nearest-units result. The chosen player is skipped
                // but still takes up its slot. ~1279 is -1280, so the rows are symmetric about 0.
                switch (i) {
                    case 0:
                        standX = 10624;
                        other.posY = ~1279;
                        break;

                    case 1:
                        standX = 10624;
                        other.posY = 1280;
                        break;

                    case 2:
                        standX = 11264;
                        other.posY = 0;
                        break;

                    case 3:
                        standX = 11392;
                        other.posY = ~1279;
                        break;

                    case 4:
                        standX = 11392;
                        other.posY = 1280;
                        break;
                }
                if (attackingSide == 0) {
                    other.posX = standX;
                } else {
                    other.posX = -standX;
                }
                other.setAction(30, true);
            }
        }
        Match postDefender;
        if ((postDefender = findNearestUnit(defendingSide, 249, false, true)) != null) {
            if ((stoppageFlags & 0x10) != 0) {
                postDefender.posX = -13184;
            } else {
                postDefender.posX = 13184;
            }
            if ((stoppageFlags & 0x40) != 0) {
                postDefender.posY = 1093;
            } else {
                postDefender.posY = ~1092;
            }
            postDefender.setAction(29, true);
        }
        if (attackingSide == 0) {
            pitchPlayers[11].posX = 13184;
            pitchPlayers[11].posY = 0;
            pitchPlayers[11].setAction(29, true);
        } else {
            pitchPlayers[0].posX = ~13183;
            pitchPlayers[0].posY = 0;
            pitchPlayers[0].setAction(29, true);
        }
        assignMarkers(true);
        matchStats[9 + attackingSide]++;
        SoundMidlet.playTrack(6, 1);
        showControlled = true;
        showPassTarget = true;
    }

    private static final void setupGoalKick() {
        int spotX;
        if ((stoppageFlags & 0x10) != 0) {
            spotX = -12032;
        } else {
            spotX = 12032;
        }
        int spotY;
        if ((stoppageFlags & 0x40) != 0) {
            spotY = 2345;
        } else {
            spotY = -2345;
        }
        TrackCamera.placeBall(spotX, spotY, 36, true);
        Match.setSpeedCap(166);
        Match keeper = findNearestUnit(attackingSide, -2, false, true);
        // Every player other than the keeper gets action 21. The keeper gets action 9 and focus only
        // for side 0.
        int i = pitchPlayers.length;

        while (i-- > 0) {
            if (pitchPlayers[i] != keeper) {
                pitchPlayers[i].setAction(21, true);
            } else if (attackingSide == 0) {
                pitchPlayers[i].setAction(9, true);
                setControlled(pitchPlayers[i]);
            } else {
                pitchPlayers[i].setAction(34, true);
            }
        }

        Match.layoutSide(0, -4480, 2240, Match.formationBounds[0][3] << 8, -Match.formationBounds[0][3] << 8);
        Match.layoutSide(1, ~2239, 4480, Match.formationBounds[1][3] << 8, -Match.formationBounds[1][3] << 8);
        Match.resetToHome();
        Match other;
        if ((other = findNearestUnit(attackingSide, 251, false, true)) != keeper) {
            if (attackingSide == 0) {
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
        showControlled = true;
        showPassTarget = true;
    }

    /**
     * Places the camera, chaser and followers around the target held in restartX and restartY.
     * wallSize 0 means the target is not deep enough in the player's attacking half.
     */
    private static final void setupFreeKick() {
        int targetX = restartX;
        int targetY = restartY;
        Match chaser;
        if ((attackingSide == 1 && targetX > 9216 || attackingSide == 0 && targetX < -9216) && targetY < 5161 && targetY > -5161) {
            chaser = findNearestUnit(attackingSide, -2, false, true);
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
            chaser = findNearestUnit(attackingSide, 7, false, true);
            if (targetX < -13440) {
                targetX = ~13439;
            } else if (targetX > 13440) {
                targetX = 13440;
            }
            if (targetY < -8704) {
                targetY = ~7679;
            } else if (targetY > 8704) {
                targetY = 7680;
            }
        }
        TrackCamera.placeBall(targetX, targetY, 36, true);
        int relX;
        if (attackingSide == 0) {
            relX = 13440 - targetX;
        } else {
            relX = -13440 - targetX;
        }
        // In wallSize 4, relY is pushed 1093 further from the centre line on the target's side
        // before the direction is taken.
        int relY = -targetY;
        if (attackingSide == 0 && targetX > 3200) {
            offsetPair[1] = 0;
            if (targetX > 9216) {
                wallSize = 2;
                offsetPair[0] = 10880;
            } else if (targetY > 5161 || targetY < ~5160) {
                wallSize = 3;
                offsetPair[0] = 12160;
            } else {
                wallSize = 4;
                offsetPair[0] = 12160;
                if (targetY < 0) {
                    relY -= 1093;
                } else {
                    relY += 1093;
                }
            }
        } else if (attackingSide == 1 && targetX < -3200) {
            offsetPair[1] = 0;
            if (targetX < -9216) {
                wallSize = 2;
                offsetPair[0] = ~10879;
            } else if (targetY > 5161 || targetY < ~5160) {
                wallSize = 3;
                offsetPair[0] = ~12159;
            } else {
                wallSize = 4;
                offsetPair[0] = ~12159;
                if (targetY < 0) {
                    relY -= 1093;
                } else {
                    relY += 1093;
                }
            }
        } else {
            wallSize = 0;
        }
        int dist = FixedMath.max(FixedMath.hypot(relX, relY), 1);
        // 131072 / dist scaled by >> 8 moves 512 units along (relX, relY). For example, dist 1024
        // gives cameraStep = 128, and relX 1024 gives 1024 * 128 >> 8 = 512.
        int cameraStep = 131072 / dist;
        cameraPos = new int[2];
        cameraPos[0] = targetX + (relX * cameraStep >> 8);
        cameraPos[1] = targetY + (relY * cameraStep >> 8);
        if (wallSize != 0) {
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
            if (attackingSide == 0) {
                Match.layoutSide(0, 0, 13440, lowY, highY);
                Match.layoutSide(1, 10624, 12032, lowY, highY);
            } else {
                Match.layoutSide(0, ~12031, ~10623, lowY, highY);
                Match.layoutSide(1, ~13439, 0, lowY, highY);
            }
            Match.resetToHome();
            int pivotStep = 599552 / dist;
            int pivotX = targetX + (relX * pivotStep >> 8);
            int pivotY = targetY + (relY * pivotStep >> 8);
            int scale = 65536 / dist;
            // scale gives a 256-unit step across the direction. The >> 9 and (wallSize - 1) put
            // the first follower half the line's width out, so 3 followers land at +256, 0 and
            // -256 around the pivot.
            int startX = pivotX + (relY * scale * (wallSize - 1) >> 9);
            int startY = pivotY - (relX * scale * (wallSize - 1) >> 9);
            // wallSize is both the layout code and the number of followers requested.
            Match[] wallPlayers = findNearestUnits(defendingSide, wallSize, 7, false, true);

            // line the followers up across the direction to the target
            for (int i = wallPlayers.length; i-- > 0;) {
                if (wallPlayers[i] != null && (wallPlayers[i].roleBit & 1) == 0) {
                    wallPlayers[i].posX = startX;
                    wallPlayers[i].posY = startY;
                    wallPlayers[i].setAction(29, true);
                    startX -= relY * scale >> 8;
                    startY += relX * scale >> 8;
                }
            }
            phaseStep = 0;
            phaseTimer = 18;
        } else {
            if (attackingSide == 0) {
                Match.layoutSide(0, targetX + 1280, 9216, ~5160, 5161);
                Match.layoutSide(1, targetX + 2560, 9216, ~5160, 5161);
            } else {
                Match.layoutSide(0, ~9215, targetX - 2560, ~5160, 5161);
                Match.layoutSide(1, ~9215, targetX - 1280, ~5160, 5161);
            }
            Match.resetToHome();
            // With no wall, the sequence starts at step 3 and skips the camera waits of steps
            // 0 to 2.
            phaseStep = 3;
        }
        Match.setBallClearance(1536, attackingSide);
        Match.setBallClearance(2342, defendingSide);
        Match.setSideForces(98, attackingSide);
        Match.setSideForces(98, defendingSide);
        Match.setSpeedCap(125);
        chaser.angle = FixedMath.atan2(relX, relY);
        int takerStep = 0x40000 / dist;
        chaser.posX = TrackCamera.ballX - (relX * takerStep >> 8);
        chaser.posY = TrackCamera.ballY - (relY * takerStep >> 8);
        chaser.velX = 0;
        chaser.velY = 0;
        if (chaser.side == 0) {
            chaser.setAction(8, true);
            setControlled(chaser);
        } else {
            chaser.setAction(31, true);
        }
        if (wallSize != 0) {
            Match[] others = findNearestUnits(attackingSide, 5, 7, false, true);
            for (int i = others.length; i-- > 0;) {
                Match other;
                if ((other = others[i]) != chaser) {
                    if (attackingSide == 0) {
                        other.posX = 9600 + FixedMath.random(2048);
                    } else {
                        other.posX = ~11647 + FixedMath.random(2048);
                    }
                    if (targetY > 5161 || targetY < ~5160) {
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
            if (wallSize == 3 && (other = findNearestUnit(attackingSide, 249, false, true)) != chaser) {
                int angle;
                if ((targetY < 0) ^ (attackingSide == 1)) {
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
        showControlled = true;
        showPassTarget = true;
    }

    /**
     * Players past ±9216 on the player's side are pulled back to that line before resetting. lastSide
     * records the side in play.
     */
    private static final void setupPenalty() {
        lastSide = attackingSide;
        for (int i = pitchPlayers.length; i-- > 0;) {
            Match player;
            if (attackingSide == 0) {
                if ((player = pitchPlayers[i]).posX > 9216) {
                    player.posX = 9216;
                }
            } else if (pitchPlayers[i].posX < -9216) {
                pitchPlayers[i].posX = -9216;
            }
            pitchPlayers[i].setAction(29, true);
        }
        placePenaltyKick(findNearestUnit(attackingSide, -249, false, true));
        GameCanvas.setMessage(GameCanvas.texts[222], 0);
        SoundMidlet.playTrack(6, 1);
        showControlled = true;
        showPassTarget = false;
    }

    private static final void setupShootoutKick() {
        lastSide = attackingSide;
        // Clearing stoppageFlags drops the mirror bits and any outcome bits left from checkStoppages.
        stoppageFlags = 0;
        offender = null;
        setMirrored(attackingSide == 1);
        for (int i = pitchPlayers.length; i-- > 0;) {
            Match player;
            (player = pitchPlayers[i]).posX = (player.teamIndex << 8) - 1536 + FixedMath.random(256);
            if (player.side == 0) {
                player.posY = 256 + FixedMath.random(1024);
            } else {
                player.posY = ~255 - FixedMath.random(1024);
            }
            player.setAction(29, true);
        }
        Match player;
        placePenaltyKick(player = findShootoutTaker());
        if (GameCanvas.gameMode != 35 && matchPeriod == 4 && attackingSide == 0 && shootoutRound == 0) {
            GameCanvas.setMessage(GameCanvas.texts[223], 0);
        }
        SoundMidlet.playTrack(6, 1);
        bannerText = player.name;
        recording = true;
        introTimer = 0;
        introStep = 0;
        showControlled = true;
        showPassTarget = false;
    }

    private static final void setupFullTime() {
        // Mode 35 sets resultFlags bit 2, so later loads take the short path to step 7.
        if (GameCanvas.gameMode == 35) {
            phaseTimer = 48;
            bannerTimer = 48;
            phaseStep = 7;
            resultFlags |= 2;
        } else if ((resultFlags & 2) != 0) {
            SoundMidlet.playTrack(11, 0);
            phaseTimer = 12;
            phaseStep = 7;
        } else {
            SoundMidlet.playTrack(11, 0);
            setupCelebration();
            cameraSubject = Match.setPieceTaker;
            subjectCamSpeed = 106;
            // Only when bits 0 and 1 are both clear does the full intro load assets. pickupTimers
            // holds 150 entries. flagTimers holds 10, half of flagPositions's 20 values, each started
            // at random(10).
            if ((resultFlags & 3) == 0) {
                phaseStep = 0;
                pickupTimers = new int[150];
                flagTimers = new int[flagPositions.length >> 1];
                if (FixedMath.random(baseSpeed) == 0) {
                    extraTable = new int[speedTable.length >> 1];
                }
                imageAwayFlag = imageFlag;
                GameCanvas.openResource("/u");
                backgroundImage2 = GameCanvas.createDataImage(0, 146);
                if (extraTable != null) {
                    imageWheel = GameCanvas.createDataImage(146, 403);
                }
                GameCanvas.closeAndClear();
                for (int i = flagTimers.length; i-- > 0; flagTimers[i] = FixedMath.random(10)) {
                }
            } else if ((resultFlags & 3) == 1
                    && (matchPeriod == 4 || matchPeriod == 5)) {
                phaseStep = 1;
            } else {
                phaseStep = 2;
            }
            resultFlags &= 3;
            showControlled = false;
            showPassTarget = false;
        }
    }

    public static final void setPhase(int phase) {
        requestedPhase = phase;
    }


    private static int kickOffFlags;
    private static int actorCounter;
    /**
     * The requested next state; a transition runs when it differs from matchPhase.
     */
    
    /**
     * Runs once per tick: on a state change it runs the exit code of the current state and then
     * the entry code of requestedPhase, and always does the per-tick work of the current state
     * after that.
     */
    private static final void updatePhase() {
        if (requestedPhase != matchPhase) {
            // leave the current state
            switch (matchPhase) {
                case 0: {
                    // Leaving state 0 picks mirrored at random; entering it sets mirrored from
                    // stadiumMirrored.
                    setMirrored(FixedMath.random(2) == 0);
                    resultFlags |= 0x8;
                    pickupTimers = null;
                    backgroundImage2 = null;
                    flagTimers = null;
                    imageAwayFlag = null;
                    extraTable = null;
                    imageWheel = null;
                    benchImage = null;
                    propSheet = null;
                    pointCamSpeed = 170;
                    refreshFormations(false);
                    break;
                }
                case 1: {
                    focusTimer = 0;
                    break;
                }
                case 3: {
                    lastSide = attackingSide;
                    Match.reset();
                    resetOffsideLines();
                    // requestedPhase here is the state being entered; players keep their order when
                    // going to 13 or 4.
                    if (requestedPhase != 13 && requestedPhase != 4) {
                        applySubstitutions(0);
                    }
                    refreshFormations(false);
                    resultFlags |= 0x8;
                    break;
                }
                case 4: {
                    lastSide = attackingSide;
                    // The first pass with only 0x800 takes the else branch and sets cardFlags bit
                    // 0x8. A later pass with 0x800 then takes this branch.
                    if ((stoppageFlags & 0x1000) != 0x0 || ((stoppageFlags & 0x800) != 0x0 && (offender.cardFlags & 0x8) != 0x0)) {
                        offender.cardFlags |= 16;
                        offender.outOfPlay = true;
                        // The focus moves to another player so it never stays on offender.
                        if (controlledPlayer == offender) {
                            controlledPlayer = findNearestUnit(0, 0, true, false);
                        }
                        int playersLeft = 11;
                        // Walks the 11 entries from sideBase + 10 down to sideBase. playersLeft falls from 11 and
                        // passes below 7 at the fifth outOfPlay entry, which ends the match in favour
                        // of the other side and forces state 13.
                        for (int i = offender.sideBase + 11; i-- > offender.sideBase;) {
                            if (pitchPlayers[i].outOfPlay && --playersLeft < 7) {
                                scores[offender.side] = 0;
                                scores[1 - offender.side] = 3;
                                // Reads as (resultFlags & 0xC) | (1 - side). Bits 0-1 hold the
                                // result side and bits 2-3 are kept, the same packing as the
                                // result writes in the state 3 and 5 code.
                                resultFlags = (resultFlags & 0xC) | 1 - offender.side;
                                scorers[0] = null;
                                GameState.requestedPhase = 13;
                                break;
                            }
                        }
                        // Clears the pairing from both ends, so the target is never left pointing
                        // back at offender.
                        if (offender.swapMark == 2) {
                            offender.swapPartner.swapPartner = null;
                            offender.swapPartner.swapMark = 0;
                            offender.swapPartner = null;
                            offender.swapMark = 0;
                        }
                        if ((offender.roleBit & 0x1) != 0x0) {
                            int squadStart;
                            if (offender.side == 0) {
                                squadStart = 0;
                            }
                            else {
                                squadStart = 16;
                            }
                            for (int j = 0; j < 11; ++j) {
                                final Match replacement;
                                // Finds the first in-play slot among the 11 of this side (from 0
                                // or 16) and swaps offender's frame into it.
                                if (!(replacement = GameCanvas.squadPlayers[j + squadStart]).outOfPlay) {
                                    GameCanvas.swapPlayers(offender.rosterIndex, replacement.rosterIndex);
                                    break;
                                }
                            }
                            applySubstitutions(offender.side);
                        }
                    }
                    else {
                        offender.cardFlags |= 8;
                        if ((offender.roleBit & 0x1) != 0x0) {
                            offender.setAction(32, true);
                        }
                        else {
                            offender.setAction(17, true);
                        }
                    }
                    figureSheet = null;
                    figureAltSheet = null;
                    cameraSubject = null;
                    applySubstitutions(0);
                    recording = true;
                    break;
                }
                case 5: {
                    lastSide = attackingSide;
                    break;
                }
                case 9: {
                    markZoneFixed = false;
                    break;
                }
                case 10: {
                    cameraPos = null;
                    GameState.pointCamSpeed = 170;
                    break;
                }
                case 13: {
                    resultFlags |= 0x8;
                    pickupTimers = null;
                    flagTimers = null;
                    extraTable = null;
                    backgroundImage2 = null;
                    imageWheel = null;
                    break;
                }
            }
            // Keeps the state just left, before matchPhase is overwritten.
            previousPhase = matchPhase;
            // enter the new state
            switch (matchPhase = GameState.requestedPhase) {
                case 0: {
                    GameCanvas.setMessage(null, 3);
                    final int stadiumIndex = GameCanvas.options[13][0] - 1;
                    setMirrored(GameState.stadiumMirrored[stadiumIndex]);
                    GameState.pickupTimers = new int[150];
                    // One timer per coordinate pair: flagPositions's 20 values give 10 timers.
                    GameState.flagTimers = new int[GameState.flagPositions.length >> 1];
                    if (FixedMath.random(GameState.baseSpeed) == 0) {
                        GameState.extraTable = new int[GameState.speedTable.length >> 1];
                    }
                    GameCanvas.openResource("/u");
                    GameState.backgroundImage2 = GameCanvas.createDataImage(0, 146);
                    if (GameState.extraTable != null) {
                        GameState.imageWheel = GameCanvas.createDataImage(146, 403);
                    }
                    GameState.benchImage = GameCanvas.createDataImage(549, 737);
                    GameState.propSheet = GameCanvas.createDataImage(1286, 1535);
                    GameCanvas.closeAndClear();
                    GameState.imageAwayFlag = GameCanvas.loadAwayFlag(1);
                    int timerIndex = GameState.flagTimers.length;
                    while (timerIndex-- > 0) {
                        GameState.flagTimers[timerIndex] = FixedMath.random(10);
                    }
                    GameState.camX = GameState.walkOnCameraPoints[0];
                    GameState.camY = GameState.walkOnCameraPoints[1];
                    GameState.cameraSubject = null;
                    GameState.cameraPos = new int[2];
                    GameState.cameraPos[0] = GameState.walkOnCameraPoints[2];
                    GameState.cameraPos[1] = GameState.walkOnCameraPoints[3];
                    GameState.recording = false;
                    GameState.introTimer = 0;
                    GameState.introStep = 0;
                    phaseStep = 0;
                    TrackCamera.placeBall(0, 0, 36, true);
                    Match.setSpeedCap(125);
                    int playerIndex = pitchPlayers.length;
                    while (playerIndex-- > 0) {
                        pitchPlayers[playerIndex].setAction(12, true);
                    }
                    resultFlags &= 0x3;
                    SoundMidlet.playTrack(11, 0);
                    showControlled = false;
                    showPassTarget = false;
                    break;
                }
                case 1: {
                    TrackCamera.placeBall(0, 0, 36, true);
                    cameraSubject = null;
                    cameraPos = null;
                    camX = 0;
                    camY = 0;
                    if ((kickOffFlags & 0x2) != 0x0) {
                        // kickOffFlags bit 1 is set just before state 1 is requested at the end of a
                        // period. XOR 3 clears it and flips bit 0, so kickOffFlags goes 2 -> 1 and 3 -> 0,
                        // and the side alternates every period.
                        setAttackingSide(kickOffFlags ^= 3, false);
                        setMirrored(!mirrored);
                    }
                    Match.setSideLine(0, -8704, 0, 8704, 0);
                    Match.setSideLine(0, 8704, 0, -8704, 1);
                    Match.setBallClearance(2342, 0);
                    Match.setBallClearance(2342, 1);
                    Match.setSideForces(80, 0);
                    Match.setSideForces(80, 1);
                    Match.setSpeedCap(125);
                    Match.layoutSide(0, -6720, 0, Match.formationBounds[0][3] << 8, -Match.formationBounds[0][3] << 8);
                    Match.layoutSide(1, 0, 6720, Match.formationBounds[1][3] << 8, -Match.formationBounds[1][3] << 8);
                    int kickOffIndex = pitchPlayers.length;
                    while (kickOffIndex-- > 0) {
                        pitchPlayers[kickOffIndex].setAction(24, true);
                        pitchPlayers[kickOffIndex].walkOutStep = 2;
                    }
                    Match[] pair;
                    if ((pair = findNearestUnits(attackingSide, 2, 63, false, true))[0].homeY > pair[1].homeY) {
                        final Match firstKicker = pair[0];
                        pair[0] = pair[1];
                        pair[1] = firstKicker;
                    }
                    if (0 == attackingSide) {
                        setControlled(pair[0]);
                        GameState.controlledPlayer.setAction(4, true);
                    }
                    else {
                        setControlled(findNearestUnit(defendingSide, 1, false, true));
                        pair[0].setAction(22, true);
                    }
                    pair[1].setAction(23, true);
                    // Only the first lookup on the defending side checks for null entries; both must
                    // be found and neither may have flag 0x1.
                    if ((pair = findNearestUnits(defendingSide, 2, 63, false, true))[0] != null && pair[1] != null && ((pair[0].roleBit | pair[1].roleBit) & 0x1) == 0x0) {
                        if (pair[0].homeY > pair[1].homeY) {
                            final Match firstDefender = pair[0];
                            pair[0] = pair[1];
                            pair[1] = firstDefender;
                        }
                        if (defendingSide == 0) {
                            // The sign of energyLevel follows defendingSide, and the two offsets are
                            // symmetric about 0.
                            pair[0].homeX = -768;
                            pair[1].homeX = -512;
                        }
                        else {
                            pair[0].homeX = 768;
                            pair[1].homeX = 512;
                        }
                        pair[0].homeY = -2854;
                        pair[1].homeY = 2854;
                    }
                    Match centralDefender;
                    if (0 == attackingSide && (centralDefender = findNearestUnit(defendingSide, 193, false, false)) != null) {
                        centralDefender.homeY = 0;
                    }
                    if (matchPeriod == 2 && matchClock == 0) {
                        GameCanvas.setMessage(GameCanvas.texts[117], 0);
                    }
                    else {
                        GameCanvas.setMessage(GameCanvas.texts[166], 0);
                    }
                    SoundMidlet.playTrack(5, 1);
                    recording = true;
                    showControlled = true;
                    showPassTarget = true;
                    break;
                }
                case 2: {
                    stoppageFlags = 0;
                    offender = null;
                    Match.setSideForces(66, 0);
                    Match.setSideForces(66, 1);
                    Match.setSpeedCap(GameState.speedCapRow[0]);
                    if (GameCanvas.gameMode == 34) {
                        resetOffsideLines();
                    }
                    else {
                        clockRunning = true;
                    }
                    showControlled = true;
                    showPassTarget = true;
                    break;
                }
                case 3: {
                    clockRunning = false;
                    // Flags 0xC take priority over 0x600, reaching periodLength, 0x100, 0x3 and 0x30, in
                    // that order.
                    if (0 != (stoppageFlags & 0xC)) {
                        if (GameCanvas.gameMode == 34) {
                            phaseTimer = 48;
                            setAttackingSide(0, false);
                            break;
                        }
                        recordTimer = 12;
                        int scoringSide = -1;
                        if ((stoppageFlags & 0x4) != 0x0) {
                            scoringSide = 1;
                        }
                        else if ((stoppageFlags & 0x8) != 0x0) {
                            scoringSide = 0;
                        }
                        if (scoringSide >= 0) {
                            // goalIndex is the next free index, one past the total recorded for both
                            // sides.
                            final int goalIndex = scores[0] + scores[1];
                            final int length = GameState.scorers.length;
                            if (goalIndex >= length) {
                                final Match[] oldScorers = GameState.scorers;
                                final byte[] oldGoalData = GameState.goalData;
                                GameState.scorers = new Match[length + 5];
                                // The + binds tighter than <<, so this is (length + 5) * 2: two
                                // bytes per scorer, the value byte and then the side. For example, 10
                                // scorers grow to 15 scorers and 30 bytes.
                                GameState.goalData = new byte[length + 5 << 1];
                                System.arraycopy(oldScorers, 0, GameState.scorers, 0, length);
                                System.arraycopy(oldGoalData, 0, GameState.goalData, 0, length << 1);
                            }
                            if (GameState.lastKicker != null) {
                                GameState.scorers[goalIndex] = GameState.lastKicker;
                            }
                            else {
                                GameState.scorers[goalIndex] = GameState.lastTouch;
                            }
                            int cappedClock;
                            // cappedClock = min(matchClock, periodLength).
                            if (matchClock < periodLength) {
                                cappedClock = matchClock;
                            }
                            else {
                                cappedClock = periodLength;
                            }
                            // Scales min(matchClock, periodLength) by clockScale / 720. When periodLength is
                            // 64800 / clockScale this tops out near 90, with 10800 near 15 and
                            // 21600 near 30. For example, clockScale 60 and matchClock 540
                            // give 540 * 60 / 720 = 45.
                            int goalMinute = cappedClock * GameState.clockScale / 720;
                            if (GameState.matchPeriod > 1) {
                                goalMinute += 90;
                            }
                            if (matchClock < periodLength) {
                                ++goalMinute;
                            }
                            else {
                                // Bit 0x80 marks a value recorded at or past periodLength; otherwise the
                                // value is shifted up by one. The value must stay within 7 bits,
                                // because the byte cast and the & 0x7F when it is shown would
                                // otherwise lose or merge bits.
                                goalMinute |= 0x80;
                            }
                            GameState.goalData[goalIndex << 1] = (byte)goalMinute;
                            GameState.goalData[(goalIndex << 1) + 1] = (byte)scoringSide;
                            GameState.bannerText = new StringBuffer().append(GameState.scorers[goalIndex].name).append(' ').append(String.valueOf(goalMinute & 0x7F)).append(" '").toString();
                            if ((goalMinute & 0x80) != 0x0) {
                                GameState.bannerText = new StringBuffer().append(GameState.bannerText).append(" +").toString();
                            }
                            // Notes a value credited to the side other than the scorer's own.
                            if (scoringSide != GameState.scorers[goalIndex].side) {
                                GameState.bannerText = new StringBuffer().append(GameState.bannerText).append(" (").append(GameCanvas.texts[144]).append(')').toString();
                            }
                            ++GameState.scores[scoringSide];
                            setAttackingSide(scoringSide, true);
                            // Only side-0 players take the focus.
                            if (GameState.scorers[goalIndex].side == 0) {
                                GameState.controlledPlayer = GameState.scorers[goalIndex];
                            }
                            GameCanvas.repaintFlags |= 0x40;
                        }
                        GameState.phaseTimer = 108;
                        SoundMidlet.stopPlayer();
                        SoundMidlet.playTrack(11, 1);
                        setupCelebration();
                        break;
                    }
                    if (0 != (stoppageFlags & 0x600)) {
                        SoundMidlet.playTrack(6, 1);
                        GameCanvas.setMessage(GameCanvas.texts[129], 0);
                        GameState.phaseTimer = 48;
                        // matchStats is used as mutable tallies: indices 12-13 count by
                        // offender side, and 15-16 (below) by offsidePlayer side.
                        ++GameState.matchStats[12 + GameState.offender.side];
                    }
                    else {
                        if (matchClock >= periodLength) {
                            if (GameState.matchPeriod == 3 || GameState.matchPeriod == 1) {
                                SoundMidlet.playTrack(8, 1);
                                GameCanvas.setMessage(GameCanvas.texts[111], 0);
                            }
                            else {
                                SoundMidlet.playTrack(7, 1);
                                GameCanvas.setMessage(GameCanvas.texts[149], 0);
                            }
                            GameState.phaseTimer = 54;
                        }
                        else if (0 != (stoppageFlags & 0x100)) {
                            SoundMidlet.playTrack(6, 1);
                            GameCanvas.setMessage(GameCanvas.texts[215], 0);
                            GameState.phaseTimer = 48;
                            ++GameState.matchStats[15 + GameState.offsidePlayer.side];
                        }
                        else if (0 != (stoppageFlags & 0x3)) {
                            if (GameCanvas.gameMode == 34) {
                                GameState.offender = pitchPlayers[11];
                                GameState.phaseTimer = 48;
                            }
                            else {
                                GameState.offender = lastTouch;
                                GameState.phaseTimer = 48;
                            }
                            SoundMidlet.playTrack(6, 1);
                            GameCanvas.setMessage(GameCanvas.texts[281], 0);
                        }
                        else if (0 != (stoppageFlags & 0x30)) {
                            if (GameCanvas.gameMode == 34) {
                                GameState.offender = pitchPlayers[11];
                                GameState.phaseTimer = 48;
                            }
                            else {
                                GameState.offender = lastTouch;
                                GameState.phaseTimer = 48;
                            }
                            SoundMidlet.playTrack(6, 1);
                            if ((0 != (stoppageFlags & 0x10)) ^ (0 != GameState.offender.side)) {
                                GameCanvas.setMessage(GameCanvas.texts[88], 0);
                            }
                            else {
                                GameCanvas.setMessage(GameCanvas.texts[142], 0);
                            }
                        }
                    }
                    Match.setSpeedCap(50);
                    break;
                }
                case 4: {
                    recording = false;
                    GameState.cameraSubject = GameState.offender;
                    GameState.offender.setGroup(-1);
                    GameState.offender.velX = 0;
                    GameState.offender.velY = 0;
                    // Places the player 768 further out on the side of restartX's sign; 0 counts as
                    // negative.
                    if (GameState.restartX > 0) {
                        GameState.offender.posX = GameState.restartX + 768;
                    }
                    else {
                        GameState.offender.posX = GameState.restartX - 768;
                    }
                    GameState.offender.posY = GameState.restartY;
                    GameState.offender.setAction(29, true);
                    Match.setBallClearance(1280, 0);
                    Match.setBallClearance(1280, 1);
                    Match.setSideForces(98, 0);
                    Match.setSideForces(98, 1);
                    Match.setSpeedCap(50);
                    if (GameState.offender.side == 0) {
                        GameState.controlledPlayer = GameState.offender;
                    }
                    GameCanvas.openResource("/u");
                    GameCanvas.loadBuffer(3181, 389);
                    if ((GameState.stoppageFlags & 0x1000) != 0x0) {
                        GameCanvas.loadSecondBuffer(3570, 6);
                        System.arraycopy(GameCanvas.secondBuffer, 0, GameCanvas.resourceData, 77, 6);
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                    }
                    else if ((GameState.offender.cardFlags & 0x8) != 0x0) {
                        // figureSheet is built before the patch and figureAltSheet after it, so this
                        // branch yields both variants from one buffer.
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                        GameCanvas.loadSecondBuffer(3570, 6);
                        System.arraycopy(GameCanvas.secondBuffer, 0, GameCanvas.resourceData, 77, 6);
                        GameState.figureAltSheet = GameCanvas.createImageWithCrc(83);
                    }
                    else {
                        GameState.figureSheet = GameCanvas.createImageWithCrc(83);
                    }
                    GameCanvas.closeAndClear();
                    GameState.figureFrame = 0;
                    GameState.phaseTimer = 48;
                    break;
                }
                case 5: {
                    GameState.phaseTimer = 36;
                    if (matchPeriod == 4) {
                        // In matchPeriod 4 each turn decrements scores[4 + side].
                        scores[4 + GameState.attackingSide]--;
                        if ((GameState.stoppageFlags & 0xC) != 0x0) {
                            ++scores[2 + GameState.attackingSide];
                            // The shift binds looser than the addition, so this adds 1 << (8 + 2 *
                            // shootoutRound). Each shootoutRound value owns its own 2-bit field: 0
                            // uses bits 8-9, 1 uses bits 10-11, and 5 uses bits 18-19.
                            scores[2 + GameState.attackingSide] += 1 << 8 + (GameState.shootoutRound << 1);
                        }
                        else {
                            scores[2 + GameState.attackingSide] += 2 << 8 + (GameState.shootoutRound << 1);
                        }
                        int decided;
                        // Only the low byte of scores[2] and scores[3] is a count; the bits
                        // above 8 hold 2-bit fields. So the count must stay below 256. The match
                        // is decided once one side's count is beyond the other side's count plus
                        // that side's scores[4]/scores[5] value.
                        if ((scores[2] & 0xFF) > (scores[3] & 0xFF) + scores[5]) {
                            decided = 1;
                            GameState.resultFlags &= 0xC;
                        }
                        else if ((scores[2] & 0xFF) + scores[4] < (scores[3] & 0xFF)) {
                            decided = 1;
                            GameState.resultFlags = (GameState.resultFlags & 0xC) | 0x1;
                        }
                        else {
                            decided = 0;
                        }
                        if (decided != 0) {
                            GameState.requestedPhase = 13;
                            break;
                        }
                    }
                    else {
                        if ((GameState.stoppageFlags & 0xC) != 0x0) {
                            ++scores[4 + GameState.attackingSide];
                            // 262144 is 1 << 18 and 524288 (below) is 1 << 19. These are the two
                            // bits of the field for shootoutRound 5, and the mask 0xFFF3FFFF in the
                            // tick of state 5 clears them again.
                            scores[2 + GameState.attackingSide] |= 262144;
                        }
                        else {
                            scores[2 + GameState.attackingSide] |= 524288;
                        }
                        // Outside matchPeriod 4 the result is checked only after side 1's turn, and
                        // only when scores[4] and scores[5] differ.
                        if (GameState.attackingSide == 1 && scores[4] != scores[5]) {
                            if (scores[4] > scores[5]) {
                                GameState.resultFlags &= 0xC;
                            }
                            else {
                                GameState.resultFlags = (GameState.resultFlags & 0xC) | 0x1;
                            }
                            GameState.requestedPhase = 13;
                            break;
                        }
                    }
                    // findShootoutTaker() must return a player here; the result is not checked.
                    findShootoutTaker().setAction(37, true);
                    GameState.showControlled = true;
                    GameState.showPassTarget = false;
                    break;
                }
                case 7: {
                    setupGoalKick();
                    break;
                }
                case 6: {
                    setupCorner();
                    break;
                }
                case 8: {
                    GameState.lastSide = GameState.attackingSide;
                    // Both side lines are vertical at formationLines[side][0], and their direction
                    // depends on the side.
                    final int lineX = GameState.formationLines[GameState.attackingSide][0];
                    if (GameState.attackingSide == 0) {
                        Match.setSideLine(lineX, 8704, lineX, -8704, 0);
                        Match.setSideLine(lineX, 8704, lineX, -8704, 1);
                    }
                    else {
                        Match.setSideLine(lineX, -8704, lineX, 8704, 0);
                        Match.setSideLine(lineX, -8704, lineX, 8704, 1);
                    }
                    Match.setSideForces(82, 0);
                    Match.setSideForces(82, 1);
                    GameState.showControlled = true;
                    GameState.showPassTarget = true;
                    break;
                }
                case 10: {
                    setupFreeKick();
                    break;
                }
                case 11: {
                    setupPenalty();
                    break;
                }
                case 9: {
                    if ((GameState.stoppageFlags & 0x1) != 0x0) {
                        TrackCamera.placeBall(GameState.restartX, -8864, 512, true);
                        Match.setSideLine(-13440, -8448, 13440, -8448, GameState.attackingSide);
                        // The area is 6720 wide and centred on restartX: from restartX - 3360
                        // to restartX + 3360.
                        setMarkingArea(GameState.restartX - 3360, -4352, 6720, 4352, true);
                    }
                    else {
                        TrackCamera.placeBall(GameState.restartX, 9120, 512, true);
                        Match.setSideLine(13440, 8192, -13440, 8192, GameState.attackingSide);
                        setMarkingArea(GameState.restartX - 3360, 8704, 6720, 4352, true);
                    }
                    Match.setBallClearance(2048, GameState.defendingSide);
                    Match.setSideForces(98, GameState.defendingSide);
                    Match.setBallClearance(1792, GameState.attackingSide);
                    Match.setSideForces(114, GameState.attackingSide);
                    Match.setSpeedCap(87);
                    if (GameState.attackingSide == 0) {
                        final Match[] homeGroup;
                        (homeGroup = findNearestUnits(GameState.attackingSide, 3, 193, false, true))[0].setAction(5, true);
                        setControlled(homeGroup[1]);
                        GameState.controlledPlayer.moveWithOffset(768, 1280);
                        GameState.controlledPlayer.setAction(6, true);
                        homeGroup[2].moveWithOffset(-768, 3840);
                        homeGroup[2].setAction(26, true);
                        final Match[] markers;
                        if ((markers = findNearestUnits(GameState.defendingSide, 2, 193, false, false))[0] != null) {
                            markers[0].moveWithOffset(768, 1281);
                        }
                        if (markers[1] != null) {
                            markers[1].moveWithOffset(-768, 3841);
                        }
                    }
                    else {
                        final Match[] awayGroup;
                        (awayGroup = findNearestUnits(GameState.attackingSide, 3, 193, false, true))[0].setAction(25, true);
                        awayGroup[1].moveWithOffset(768, 1280);
                        awayGroup[1].setAction(27, true);
                        awayGroup[2].moveWithOffset(-768, 3840);
                        awayGroup[2].setAction(26, true);
                        setControlled(findNearestUnit(GameState.defendingSide, 193, false, true));
                        GameState.controlledPlayer.moveWithOffset(0, 2048);
                        GameState.controlledPlayer.setAction(6, true);
                    }
                    SoundMidlet.playTrack(6, 1);
                    GameState.showControlled = true;
                    GameState.showPassTarget = false;
                    break;
                }
                case 12: {
                    setupShootoutKick();
                    break;
                }
                case 13: {
                    setupFullTime();
                    break;
                }
            }
        }
        // per-tick work of the current state
        switch (GameState.matchPhase) {
            case 0: {
                updateWalkOn();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                checkStoppages();
                return;
            }
            case 3: {
                if (GameState.phaseTimer != 0) {
                    --GameState.phaseTimer;
                    if ((stoppageFlags & 0xC) != 0x0 && GameCanvas.gameMode != 34) {
                        // State 3 is entered with phaseTimer 108 when stoppageFlags 0xC are set, so
                        // these steps fire 18, 36 and 48 ticks after entry.
                        if (GameState.phaseTimer == 90) {
                            GameState.cameraSubject = Match.setPieceTaker;
                        }
                        else if (GameState.phaseTimer == 72) {
                            GameCanvas.setMessage(null, 1);
                            resultFlags = (resultFlags & 0x3) | 0x4;
                            GameState.showControlled = false;
                            GameState.showPassTarget = false;
                        }
                        else if (phaseTimer == 60) {
                            bannerTimer = 48;
                        }
                        // Input state 2 jumps to phaseTimer 2, so the fade below still starts.
                        if (GameCanvas.softkeyPressed == 2) {
                            GameState.phaseTimer = 2;
                            bannerTimer = 0;
                        }
                    }
                    else if ((stoppageFlags & 0x600) == 0x0 && GameState.matchClock >= GameState.periodLength && ((GameState.matchPeriod == 3 && scores[0] != scores[1]) || (GameState.matchPeriod == 1 && (scores[0] != scores[1] || GameCanvas.options[12][0] == 2))) && GameState.phaseTimer == 30) {
                        if (scores[0] > scores[1]) {
                            GameState.resultFlags &= 0xC;
                        }
                        else if (scores[0] < scores[1]) {
                            GameState.resultFlags = (GameState.resultFlags & 0xC) | 0x1;
                        }
                        else {
                            // Bit 0x2 is set when scores[0] and scores[1] are equal.
                            GameState.resultFlags |= 0x2;
                        }
                        GameState.requestedPhase = 13;
                        return;
                    }
                    if (GameState.phaseTimer == 2) {
                        GameState.fadeStep = 8;
                    }
                    return;
                }
                // After the countdown the stoppageFlags are tested in a fixed priority. Reordering these
                // checks changes which state follows when several flags are set.
                if ((stoppageFlags & 0xC) != 0x0) {
                    if (GameCanvas.gameMode != 34) {
                        SoundMidlet.requestStop();
                        startReplay(true);
                    }
                    requestedPhase = 1;
                    return;
                }
                if ((stoppageFlags & 0x1800) != 0x0) {
                    requestedPhase = 4;
                    return;
                }
                if ((stoppageFlags & 0x200) != 0x0) {
                    setAttackingSide(offender.side, true);
                    requestedPhase = 11;
                    return;
                }
                if ((stoppageFlags & 0x400) != 0x0) {
                    setAttackingSide(offender.side, true);
                    requestedPhase = 10;
                    return;
                }
                if (GameState.matchClock >= GameState.periodLength) {
                    GameState.recording = false;
                    GameState.introTimer = 0;
                    GameState.introStep = 0;
                    // clockScale must be non-zero for the new periodLength. Cases 0, 1 and 2 (and any
                    // higher mode) fall through to ++matchPeriod below, while case 3 returns on its
                    // own path.
                    switch (matchPeriod) {
                        case 0: {
                            // matchClock is kept at the old periodLength rather than reset.
                            GameState.matchClock = GameState.periodLength;
                            GameState.periodLength = 64800 / GameState.clockScale;
                            Match.restAllPlayers(15);
                            GameCanvas.intervalTitleId = 149;
                            GameCanvas.nextPeriodLabel = 269;
                            break;
                        }
                        case 1: {
                            GameState.matchClock = 0;
                            GameState.periodLength = 10800 / GameState.clockScale;
                            Match.restAllPlayers(1);
                            GameCanvas.intervalTitleId = 200;
                            GameCanvas.nextPeriodLabel = 267;
                            break;
                        }
                        case 2: {
                            GameState.matchClock = GameState.periodLength;
                            GameState.periodLength = 21600 / GameState.clockScale;
                            GameCanvas.intervalTitleId = 149;
                            GameCanvas.nextPeriodLabel = 269;
                            break;
                        }
                        case 3: {
                            ++matchPeriod;
                            setAttackingSide(0, false);
                            GameState.requestedPhase = 12;
                            GameCanvas.intervalTitleId = 200;
                            GameCanvas.nextPeriodLabel = 268;
                            GameCanvas.setNextScreen(44);
                            return;
                        }
                    }
                    ++matchPeriod;
                    kickOffFlags |= 2;
                    GameState.requestedPhase = 1;
                    GameCanvas.setNextScreen(44);
                    return;
                }
                if ((stoppageFlags & 0x100) != 0x0) {
                    setAttackingSide(offsidePlayer.side, true);
                    requestedPhase = 10;
                    offsidePlayer.aheadFlags = 0;
                    offsidePlayer = null;
                    return;
                }
                if ((stoppageFlags & 0x3) != 0x0) {
                    setAttackingSide(offender.side, true);
                    requestedPhase = 9;
                    return;
                }
                if ((stoppageFlags & 0x10) != 0x0) {
                    if (offender.side != 0) {
                        setAttackingSide(0, false);
                        requestedPhase = 7;
                        return;
                    }
                    setAttackingSide(1, false);
                    requestedPhase = 6;
                    return;
                }
                else {
                    if ((stoppageFlags & 0x20) != 0x0) {
                        if (offender.side == 0) {
                            setAttackingSide(1, false);
                            requestedPhase = 7;
                            return;
                        }
                        setAttackingSide(0, false);
                        requestedPhase = 6;
                        return;
                    }
                    else {
                        requestedPhase = 2;
                        return;
                    }
                }
            }
            case 4: {
                TrackCamera.placeBall(GameState.restartX, GameState.restartY, 0, true);
                if (GameState.phaseTimer == 0) {
                    setAttackingSide(offender.side, true);
                    if ((stoppageFlags & 0x200) != 0x0) {
                        requestedPhase = 11;
                        return;
                    }
                    if ((stoppageFlags & 0x400) != 0x0) {
                        requestedPhase = 10;
                        return;
                    }
                    requestedPhase = 2;
                    return;
                }
                else {
                    --GameState.phaseTimer;
                    if (GameState.phaseTimer == 2) {
                        GameState.fadeStep = 8;
                        return;
                    }
                    return;
                }
            }
            case 5: {
                if (GameState.phaseTimer != 0) {
                    --GameState.phaseTimer;
                    if (GameState.phaseTimer == 2) {
                        GameState.fadeStep = 8;
                    }
                    return;
                }
                setAttackingSide(attackingSide, true);
                if (attackingSide == 0) {
                    ++GameState.shootoutRound;
                    if (matchPeriod == 5) {
                        // Clears the bits 18-19 field set on turns where shootoutRound was 5.
                        scores[2] &= 0xFFF3FFFF;
                        scores[3] &= 0xFFF3FFFF;
                    }
                    else if (GameState.shootoutRound == 5) {
                        ++matchPeriod;
                    }
                }
                requestedPhase = 12;
                return;
            }
            case 6: {
                switch (GameState.phaseStep) {
                    case 0: {
                        if (GameState.phaseTimer != 0) {
                            --GameState.phaseTimer;
                            if (GameCanvas.gameMode != 34 && GameState.phaseTimer == 6) {
                                SoundMidlet.playTrack(11, 1);
                            }
                        }
                        else if (GameState.attackingSide == 0) {
                            // swap the stored point with the camera target
                            final int storedX = GameState.offsetPair[0];
                            GameState.offsetPair[0] = GameState.cameraPos[0];
                            GameState.cameraPos[0] = storedX;
                            final int storedY = GameState.offsetPair[1];
                            GameState.offsetPair[1] = GameState.cameraPos[1];
                            GameState.cameraPos[1] = storedY;
                            // pointCamSpeed goes to 320 for the swap and back to 170 when the sequence
                            // ends or state 10 is left.
                            GameState.pointCamSpeed = 320;
                            GameState.phaseTimer = 30;
                            ++GameState.phaseStep;
                        }
                        else {
                            GameState.phaseStep = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.phaseTimer == 0 || GameCanvas.keysPressed != 0) {
                            GameState.cameraPos[0] = GameState.offsetPair[0];
                            GameState.cameraPos[1] = GameState.offsetPair[1];
                            ++GameState.phaseStep;
                        }
                        else if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            --GameState.phaseTimer;
                        }
                        return;
                    }
                    case 2: {
                        if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            ++GameState.phaseStep;
                        }
                        return;
                    }
                    case 3: {
                        if (GameState.lastKicker != null) {
                            GameState.cameraPos = null;
                            GameState.pointCamSpeed = 170;
                            Match.setSideForces(66, 0);
                            Match.setSideForces(66, 1);
                            stoppageFlags = 0;
                            GameState.offender = null;
                            if (GameCanvas.gameMode != 34) {
                                GameState.clockRunning = true;
                            }
                            ++GameState.phaseStep;
                        }
                        return;
                    }
                    default: {
                        checkStoppages();
                        // Leaves once the ball is within 10624 of centre, or on the player's own
                        // half.
                        if ((TrackCamera.ballX < 10624 && TrackCamera.ballX > -10624) || (TrackCamera.ballX > 0 && attackingSide == 1) || (TrackCamera.ballX < 0 && attackingSide == 0)) {
                            requestedPhase = 2;
                            return;
                        }
                        return;
                    }
                }
            }
            case 7: {
                // The ball must come within 9216 of centre on x.
                if (TrackCamera.ballX < 9216 && TrackCamera.ballX > -9216) {
                    requestedPhase = 2;
                    return;
                }
                return;
            }
            case 8: {
                updateControlled();
                return;
            }
            case 9: {
                // Either y within 8704 of centre or ballZ at most 36 ends the state.
                if ((TrackCamera.ballY < 8704 && TrackCamera.ballY > -8704) || TrackCamera.ballZ <= 36) {
                    requestedPhase = 2;
                    return;
                }
                return;
            }
            case 10: {
                switch (GameState.phaseStep) {
                    case 0: {
                        if (GameState.phaseTimer != 0) {
                            --GameState.phaseTimer;
                            if (GameCanvas.gameMode != 34 && GameState.phaseTimer == 6) {
                                SoundMidlet.playTrack(11, 1);
                            }
                        }
                        else if (GameState.attackingSide == 0) {
                            // swap the stored point with the camera target
                            final int storedX = GameState.offsetPair[0];
                            GameState.offsetPair[0] = GameState.cameraPos[0];
                            GameState.cameraPos[0] = storedX;
                            final int storedY = GameState.offsetPair[1];
                            GameState.offsetPair[1] = GameState.cameraPos[1];
                            GameState.cameraPos[1] = storedY;
                            GameState.pointCamSpeed = 320;
                            GameState.phaseTimer = 30;
                            ++GameState.phaseStep;
                        }
                        else {
                            GameState.phaseStep = 3;
                        }
                        return;
                    }
                    case 1: {
                        if (GameState.phaseTimer == 0 || GameCanvas.keysPressed != 0) {
                            GameState.cameraPos[0] = GameState.offsetPair[0];
                            GameState.cameraPos[1] = GameState.offsetPair[1];
                            ++GameState.phaseStep;
                        }
                        else if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            --GameState.phaseTimer;
                        }
                        return;
                    }
                    case 2: {
                        if (FixedMath.abs(GameState.cameraPos[0] - GameState.camX) < 170 && FixedMath.abs(GameState.cameraPos[1] - GameState.camY) < 170) {
                            ++GameState.phaseStep;
                        }
                        return;
                    }
                    default: {
                        if (GameState.lastKicker != null) {
                            requestedPhase = 2;
                            return;
                        }
                        updateOffsideLine(0);
                        updateOffsideLine(1);
                        markOffsidePositions(0);
                        markOffsidePositions(1);
                        return;
                    }
                }
            }
            case 11: {
                // The state lasts until the ball starts moving.
                if (TrackCamera.velX != 0) {
                    GameState.cameraPos = null;
                    requestedPhase = 2;
                    return;
                }
                updateOffsideLine(0);
                updateOffsideLine(1);
                markOffsidePositions(0);
                markOffsidePositions(1);
                return;
            }
            case 12: {
                if (TrackCamera.velX != 0) {
                    // While the ball moves, the target is fixed at x = ±12416 by player side and
                    // y = 0.
                    GameState.cameraPos[1] = 0;
                    if (attackingSide == 0) {
                        GameState.cameraPos[0] = 12416;
                    }
                    else {
                        GameState.cameraPos[0] = -12416;
                    }
                }
                // zoneCode is kept in stoppageFlags for state 5 to read.
                if (TrackCamera.zoneCode != 0 || (lastTouch != null && FixedMath.maxAbs(TrackCamera.velX, TrackCamera.velY) < 42)) {
                    GameState.stoppageFlags |= TrackCamera.zoneCode;
                    requestedPhase = 5;
                    return;
                }
                return;
            }
            case 13: {
                if (GameCanvas.softkeyPressed == 2) {
                    GameState.phaseTimer = 0;
                    GameState.phaseStep = 7;
                }
                // A break falls to ++phaseStep below and advances the step; a return stays on
                // the same step. Steps 2, 4 and 6 wait for the camera, and then 3, 5 and 7 count
                // down 12 ticks.
                switch (GameState.phaseStep) {
                    case 0: {
                        if (FixedMath.maxAbs(GameState.cameraSubject.posX - Match.setPieceX, GameState.cameraSubject.posY - Match.setPieceY) <= 768) {
                            (GameState.cameraPos = new int[2])[0] = GameState.cameraSubject.posX;
                            // The camera target sits 2462 above the player on y.
                            GameState.cameraPos[1] = GameState.cameraSubject.posY + 2462;
                            GameState.cameraSubject = null;
                            GameState.phaseTimer = 48;
                            GameState.phaseStep = 7;
                        }
                        return;
                    }
                    case 1: {
                        if (FixedMath.maxAbs(GameState.cameraSubject.posX - GameState.camX, GameState.cameraSubject.posY - GameState.camY) <= 768) {
                            GameState.phaseTimer = 24;
                            GameState.phaseStep = 7;
                        }
                        return;
                    }
                    case 2:
                    case 4:
                    case 6: {
                        if (FixedMath.maxAbs(GameState.cameraSubject.posX - GameState.camX, GameState.cameraSubject.posY - GameState.camY) <= 768) {
                            GameState.phaseTimer = 12;
                            break;
                        }
                        return;
                    }
                    case 3: {
                        if (GameState.phaseTimer != 0) {
                            --GameState.phaseTimer;
                            return;
                        }
                        // Picks the next player using the previous player's flags as the query value.
                        GameState.cameraSubject = findNearestUnit(0, GameState.cameraSubject.roleBit, true, true);
                        break;
                    }
                    case 5: {
                        if (GameState.phaseTimer != 0) {
                            --GameState.phaseTimer;
                            return;
                        }
                        GameState.cameraSubject = findNearestUnit(0, -2, true, true);
                        break;
                    }
                    case 7: {
                        if (GameState.phaseTimer != 0) {
                            --GameState.phaseTimer;
                            return;
                        }
                        SoundMidlet.requestStop();
                        // After step 7 phaseStep becomes 8 and the default case returns on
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
                ++GameState.phaseStep;
                return;
            }
        }
    }
}
