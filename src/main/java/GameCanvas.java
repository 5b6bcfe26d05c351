import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {

    private static final int[][] positionOffsets;
    private static final int[] sequenceIds;
    private static final int[] menuPairs;
    private static final int menuPairCount;
    private static int[][] menuLayouts;
    public static final int[][] eventCycleTable;
    private static final int[] rangeLimits;
    private static final int[] resourceIds;
    private static final int[] defaultEntry;
    public static int frame;
    public static int buttonMask;
    private static int colorMask;
    public static int keyFlags;
    public static int menuIndex;
    private static int cursorX;
    private static int cursorY;
    public static int tickCounter;
    public static int pendingEvent;
    private static int lastKeyCode;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean bonusEnabled;
    private static String demoUrl;
    private static boolean extraEnabled;
    private static String upsellUrl;
    public static Image backdrop;
    private static Image ballImage;
    private static Image titleImage;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image pitchImage;
    private static Image iconLocked;
    private static Image bootImage;
    private static Image barImage2;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image fontImage;
    private static Image smallFontImage;
    private static Image goalImage;
    private static Image netImage;
    private static Image shadowImage;
    private static Image ballShadowImage;
    private static Image[] kitImages;
    private static Image[] badgeImages;
    private static Image scoreImage;
    private static Image clockImage;
    private static Image menuImage;
    private static Image compareRadarImage;
    private static Image blankImage;
    private static Image dotImage;
    private static Image digitImage;
    public static Image playerSprites;
    public static Image homeBadge;
    public static Image awayBadge;
    private static Image barImage;
    private static Image creditsImage;
    private static Image popupImage;
    private static Image softkeyImage;
    private static Image frameSheet;
    private static Image flagImage;
    private static InputStream dataStream;
    private static int streamPos;
    public static byte[] packedData;
    public static byte[] backupData;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int recordId;
    private static byte soundLevel;
    private static byte vibrationMode;
    private static short bestScore;
    private static int[][] chunkTable;
    private static byte language;
    private static byte controlMode;
    private static int timerStart;
    private static int timerEnd;
    private static int timerValue;
    private static String statusText;
    private static int[] playerIndex;
    private static int lastChunk;
    private static final int[] iconPairs;
    private static final int[] soundPairs;
    private static final int[] teamColors;
    private static final int[] labelIds;
    public static String[] texts;
    private static String[] primaryTexts;
    private static String[] secondaryTexts;
    private static Panel activePanel;
    public static Panel mainPanel;
    public static Panel infoPanel;
    private static Panel popupPanel;
    private static byte[] packedFrames;
    public static final byte[] remapTable;
    public static final byte[] inverseTable;
    private static byte[] scratchTable;
    public static int matchMinute;
    private static int scrollOffset;
    private static int screenLimit;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int listTop;
    private static int listSize;
    private static int listCursor;
    private static int[] listItems;
    private static int listCount;
    private static short[] cellValues;
    private static byte[] mapRows;
    private static byte[] mapCols;
    private static int mapIndex;
    private static boolean paused;
    private static boolean soundOn;
    private static boolean vibraOn;
    private static int pauseCounter;
    private static int[] scoreBoard;
    private static boolean halfTime;
    private static boolean extraTime;
    private static int[] goalTimes;
    public static int activeTeam;
    public static String message;
    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int ballSpeed;
    private static int[] ballPos;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZoom;
    private static boolean replayMode;
    private static String hintText;
    private static int pendingMenu;
    public static int eventCycleTableFrame;
    private static int pendingState;
    private static int previousState;
    private static int focusItem;
    public static int selectedItem;
    private static int menuTop;
    private static int menuBottom;
    private static int menuScroll;
    private static int menuRows;
    private static String[] menuLabels;
    private static int[] menuValues;
    private static int menuFlags;
    private static int chosenTeam;
    private static int chosenOpponent;
    private static int chosenSlot;
    private static int chosenOption;
    public static int[][] entryPairs;
    private static String[] statusLines;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    private static int homeKit;
    private static int awayKit;
    private static int tactic;
    private static int homeFormation;
    private static int awayFormation;
    private static boolean tacticChanged;
    private static int tacticTimer;
    private static int highlightIndex;
    public static int period;
    public static byte[] codeBytes;
    public static byte[] levelCounts;
    private static int edgeCount;
    public static byte[] edgeData;
    private static int[] cardStats;
    private static int[] rightPanel;
    public static int replayFrame;
    private static int replayStart;
    private static int replayEnd;
    private static int replayPos;
    private static int replaySpeed;
    private static int replayCamera;
    private static int[] replayBuffer;
    private static boolean replayActive;
    private static int shakeX;
    private static int shakeY;
    public static int homeGoals;
    public static int awayGoals;
    public static int speedFactor;
    public static int homeShots;
    public static int awayShots;
    public static Match[] slots;
    public static int slotCount;
    private static boolean showingDialog;
    private static int pauseTicks;
    private static int baseTimer;
    private static long lastFrameTime;
    public static int dirtyFlags;

    static {
        String[] labels = {"Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine", "D. Elements",
                "D. Fx", "D. Interface"};
        positionOffsets = new int[][]{{17, 0, -36, 0, -3, 0, -30, 0, -3}, {22, 37, -7, 10, 0, 31, -4, 7, 0},
                {18, 20, 35, 16, 10, 18, 29, 12, 10}, {20, -20, 35, -16, 10, -18, 29, -12, 10},
                {21, -37, -7, -10, 0, -31, -4, -7, 0}};
        sequenceIds = new int[]{297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308};
        menuPairCount = (menuPairs = new int[]{-1, 0, 292, 0, 19, 0, 20, 0, 21, 0, 0, 1, 1, 1, 2, 1, 3, 1, 4, 2, 5, 2,
                6, 2, 7, 2, 8, 3, 9, 3, 10, 3, 11, 3, 12, 3, 13, 4, 14, 4, 15, 4, 16, 4, 17, 4}).length >> 1;
        menuLayouts = new int[][]{{138, 0, 19, 164, Integer.MIN_VALUE, 6, 198, 0, 7, 180, Integer.MIN_VALUE, 8, 98,
                Integer.MIN_VALUE, 9, 271, Integer.MIN_VALUE, 10, 287, Integer.MIN_VALUE, 11, 219, 0, 13, 151, 0, 15,
                140, 0, 20, 0, 0, 18, 113, 0, 21}, {212, 0, 6, 294, 0, 6}, {208, 0, 22, 192, 0, -1},
                {204, 0, 27, 23, 0, 28}, {210, 0, 33, 247, 0, 26},
                {135, -2147483647, 0, 108, -2147483647, 1, 12, -2147483647, 5, 48, 1, 4, 293, -2147483647, 11, 117,
                -2147483647, 12, 260, -2147483647, 13}, {135, 1, 0, 108, 1, 1, 12, 1, 5, 48, 1, 4, 279, 1, 14},
                {225, 0, 6, 16, Integer.MIN_VALUE, 41, 15, Integer.MIN_VALUE, 42, 195, 0, 5}, {101, 0, 7, 100, 0, 8},
                {92, 0, 6, 93, 0, 5, 91, 0, 1, 94, 0, 2, 95, 0, 3, 96, 0, 4}, {132, 0, 34, 222, 0, 35},
                {108, 1, 1, 48, 1, 4, 12, 1, 5, 218, 1, 16, 152, 1, 15},
                {135, -2147483647, 0, 108, -2147483647, 1, 258, 1, 2, 238, 1, 3, 12, -2147483647, 5, 48, 1, 4, 167, 0,
                58, 134, Integer.MIN_VALUE, 55, 112, Integer.MIN_VALUE, 56}, {-1, 1, 4, -1, 1, 6},
                {136, 0, 16, 48, 0, 40, 162, 0, 17}, {-1, 1, 7}, {258, 1, 2, 238, 1, 3, 12, -2147483647, 5, 48, 1, 4},
                {244, 0, -1, 241, 0, -1, 118, Integer.MIN_VALUE, 43, 219, 0, 14, 151, 0, 15, 195, 0, 47, 116, 0, 21},
                {245, 0, -1, 256, 0, -1, 218, 1, 16, 152, 1, 15, 258, 1, 2, 238, 1, 3, 12, 1, 5, 48, 1, 4, 195, 0, 47,
                116, 0, 21}, {16, 0, 41, 15, 0, 42},
                {-1, Integer.MIN_VALUE, 60, 118, Integer.MIN_VALUE, 43, 196, 0, 45, 143, 0, 46, 195, 0, 47, 116, 0, 21},
                {226, 0, 6, 196, 0, 45, 143, 0, 46, 195, 0, 5},
                {236, 0, 39, 280, 0, 36, 196, 0, 45, 143, 0, 46, 195, 0, 5}, {236, 0, 12, 280, 0, 36, 195, 0, 5},
                {211, 0, 52, 183, 0, 31, 247, 0, 26, 195, 0, 5}, {212, 0, 13, 294, 0, 57},
                {168, 0, 13, 169, 0, 13, 170, 0, 13, 173, 0, 13, 171, 0, 13, 172, 0, 13}, {212, 0, 59, 294, 0, 5},
                {212, 0, 5, 294, 0, 62}};
        eventCycleTable = new int[][]{{2, 3, 5, 10}, {1, 110, 213, 150, 191}, {2, 217, 214}, {1, 217, 214},
                {1, 47, 50}, {1, 13, 14}, {1, 46, 43, 44, 49}, {1, 164, 198, 180, 98, 271, 287},
                {1, 165, 199, 181, 99, 274, 289}, {1, 221, 153, 266, 12, 238}, {1, 158, 155, 163, 154, 159},
                {2, 239, 270, 257}, {1, 294, 212}, {1, 263, 262, 264, 265, 261}, {1, 240, 3}, {1, 217, 214}};
        rangeLimits = new int[]{393216, 524288, -1, -1, -1, -1, -1, -1, -1, -1};
        resourceIds = new int[]{205, 174, 175, 177, 178, 101, 100, 92, 93, 91, 94, 95, 96, 276, 273};
        defaultEntry = new int[]{174, 0, 40};
        chunkTable = new int[][]{{17092, 3467}, {13751, 3341}, {13751, 3341}, {13751, 3341}, {13751, 3341},
                {36071, 2611}, {38682, 2985}, {30485, 3281}, {33766, 2305}, {41667, 2507}, {41667, 2507},
                {41667, 2507}, {41667, 2507}, {26862, 3623}, {20559, 3333}};
        lastChunk = -1;
        iconPairs = new int[]{0, 203, 1, 174, 2, 175, 3, 177, 4, 178, 5, 259};
        soundPairs = new int[]{73, 1, 73, 1, 51, 1, 52, 2, 65, 1, 66, 1, 78, 1, 79, 1};
        teamColors = new int[]{15916809, 3458261, 1031265, 16260916};
        labelIds = new int[]{189, 190, 184, 188, 187, 185, 186};
        remapTable = new byte[256];
        inverseTable = new byte[256];
        scratchTable = new byte[256];
        screenLimit = 416;
        pendingMenu = -1;
        eventCycleTableFrame = -1;
        pendingState = -1;
        previousState = -1;
        focusItem = -1;
        chosenTeam = -1;
        chosenOpponent = -1;
        chosenSlot = -1;
        chosenOption = -1;
        entryPairs = new int[2][];
        statusLines = new String[4];
        highlightIndex = -1;
        speedFactor = 1;
        showingDialog = false;
        pauseTicks = 0;
    }

    public final void keyPressed(int i) {
        // Key code -10 is ignored on both press and release.
        if (i == -10) {
            return;
        }
        frame |= keyToMask(i, false);
        lastKeyCode = i;
        dirtyFlags |= 1;
        // The right softkey (-7) closes an open dialog, except while eventCycleTableFrame is 6.
        if (showingDialog && lastKeyCode == -7 && eventCycleTableFrame != 6) {
            showingDialog = false;
            showNotify();
        }
    }

    public final void keyReleased(int i) {
        if (i == -10) {
            return;
        }
        frame &= ~keyToMask(i, true);
        dirtyFlags |= 1;
    }

    public final static void clearTick() {
        tickCounter = 0;
    }

    /**
     * Returns the bit for keyCode in the frame mask: 1 fire/5, 2 key 0, 4 left, 8 right, 16 up, 32
     * down, 64 #, 128 *, 256 and 512 softkeys.
     */
    private final int keyToMask(int keyCode, boolean release) {
        // Klawisze ukośne działają tylko przy zwalnianiu albo w stanach 4 i 60.
        int multi = 0;
        // multi is either all ones or zero, so the diagonal keys 1, 3, 7 and 9 give two direction
        // bits (for example 0x14 is up plus left) or nothing. Release always clears both bits, so
        // a diagonal pressed in another state cannot leave a bit stuck.
        if (release || eventCycleTableFrame == 4 || eventCycleTableFrame == 60) {
            multi = -1;
        }

        int mask = 0;
        switch (keyCode) {
            case -7:
                mask = 512; // softkey 2
                break;
            case -6:
                mask = 256; // softkey 1
                break;
            case 35:
                mask = 64; // #
                break;
            case 42:
                mask = 128; // *
                break;
            case 48:
                mask = 2;
                break;
            case 49:
                mask = 0x14 & multi;
                break;
            case 50:
                mask = 16; // Up
                break;
            case 51:
                mask = 0x18 & multi;
                break;
            case 52:
                mask = 4; // Left
                break;
            case 53:
                mask = 1;
                break;
            case 54:
                mask = 8; // Right
                break;
            case 55:
                mask = 0x24 & multi;
                break;
            case 56:
                mask = 32; // Down
                break;
            case 57:
                mask = 0x28 & multi;
                break;
            default:
                // Keys without a fixed code fall back to the platform game action. An unmapped key
                // returns 0 and leaves frame unchanged.
                switch (getGameAction(keyCode)) {
                    case UP:
                        mask = 16;
                        break;
                    case LEFT:
                        mask = 4;
                        break;
                    case RIGHT:
                        mask = 8;
                        break;
                    case DOWN:
                        mask = 32;
                        break;
                    case FIRE:
                        mask = 1;
                        break;
                }
                break;
        }

        return mask;
    }

    /**
     * Konstruktor gry.
     */
    public GameCanvas(final MIDlet mgw) {
        midlet = mgw;
        String ms = mgw.getAppProperty("ms-demoMode");
        if (ms != null) {
            demoUrl = midlet.getAppProperty("ms-demoUrl");
            if (demoUrl != null) {
                try {
                    int mode = Integer.parseInt(ms);
                    if (mode == 2) {
                        bonusEnabled = true;
                    } else {
                        if (mode == 1) {
                            bonusEnabled = true;
                            demoUrl = null;
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        String applum = midlet.getAppProperty("ms-upsell");
        if (applum != null) {
            upsellUrl = midlet.getAppProperty("ms-upsellUrl");
            if (upsellUrl != null) {
                try {
                    int mode = Integer.parseInt(applum);
                    if (mode == 2) {
                        extraEnabled = true;
                    } else if (mode == 1) {
                        extraEnabled = true;
                        upsellUrl = null;
                    }
                } catch (Throwable t1) {
                }
            }
        }

        frame = 0;
        // All bits set.
        colorMask = ~0;
        keyFlags = 0;
        menuIndex = 0;
        pendingEvent = 0;
        tickCounter = 0;
        baseTimer = 18;
        int initialState = 63;
        // The first state to run is 63. initialState itself is not used further.
        pendingState = 63;
        // Full-screen mode must be requested here, before the canvas is shown.
        setFullScreenMode(true);
    }

    /**
     * Offsets and lengths below are fixed positions inside the packed resources "/m", "/n" and
     * "/k". They must match the resource files byte for byte.
     */
    private final static void loadAssets() {
        primaryTexts = loadStrings('x', 12);
        secondaryTexts = loadStrings('y', 34);
        openResource("/m");
        loadBuffer(0, 1925);
        closeStream();
        int offset = 0;
        playerIndex = new int[8];
        // The first 16 bytes of "/m" are eight big-endian 16-bit offsets, one per group. They
        // index into the later team block that setupMatch loads at offset 1925.
        for (int n = 0; n < 8; n++) {
            playerIndex[n] = (packedData[offset++] & 0xff) << 8
                    | (packedData[offset++] & 0xff);
        }
        // The image data starts right after the 16 bytes of offsets: 16 + 1909 = 1925, which is
        // the whole block read above.
        dotImage = Image.createImage(packedData, 16, 1909);
        closeAndClear();

        openResource("/n");
        digitImage = createDataImage(0, 6248);
        closeAndClear();

        openResource("/k");
        menuImage = createDataImage(6504, 1334);
        // The ball image is only loaded when the demo mode enabled the bonus, so ballImage stays
        // null otherwise.
        if (bonusEnabled) {
            ballImage = createDataImage(7838, 108);
        }
        backdrop = createDataImage(7946, 104);
        creditsImage = createDataImage(8050, 1515);
        closeAndClear();
    }

    private final static void loadLevel(final byte i, boolean force) {
        if (force) {
            loadTeamData();
        }
        openResource("/l");
        // Level 0 keeps the current background. Level 2 loads the second background block and any
        // other value loads the first. Both blocks together end at 35608, where the icons begin.
        if (i != 0) {
            if (i == 2) {
                backgroundImage = createDataImage(26819, 8789);
            } else {
                backgroundImage = createDataImage(0, 26819);
            }
        }

        iconLocked = createDataImage(35608, 1278);
        bootImage = createDataImage(36886, 168);
        // Interface images are loaded only on a forced load. clearImages releases the same set.
        if (force) {
            barImage2 = createDataImage(37054, 244);
            barImage = createDataImage(37298, 156);
            frameSheet = createDataImage(37454, 209);
            blankImage = createDataImage(37663, 1281);
            compareRadarImage = createDataImage(38944, 1292);
        }
        closeAndClear();
    }

    private final static void loadMenu(boolean force) {
        GameState.prepare();
        loadLevel((byte) 2, force);
        if (force) {
            cardStats = buildTeamTable(0);
            rightPanel = buildTeamTable(1);
        }
    }

    private static void setupMatch() {
        if (slots == null) {
            homeKit = 0;
            awayKit = 1;
            // With no team chosen, both teams are drawn at random. Group 0 picks its opponent from
            // group 0 as well. Any other group picks the opponent from groups 1 to 4, which may
            // turn out to be the same group.
            if (chosenTeam == -1) {
                // Losowanie obu drużyn z tej samej lub różnych grup.
                openResource("/m");
                loadBuffer(1925, 642);
                int group = FixedMath.random(5);
                int homeOffset = playerIndex[group];
                int homePick = FixedMath.random(packedData[homeOffset]);
                int homeTeam = teamEntry(homeOffset, homePick);
                int awayOffset;
                if (group != 0) {
                    awayOffset = playerIndex[1 + FixedMath.random(4)];
                } else {
                    awayOffset = homeOffset;
                }
                int awayPick;
                if (awayOffset == homeOffset) {
                    byte count = packedData[homeOffset];
                    // Redraws until the away pick differs from the home pick. The group must hold
                    // at least two teams, or this loop never ends.
                    while ((awayPick = FixedMath.random(count)) == homePick) {}
                } else {
                    awayPick = FixedMath.random(packedData[awayOffset]);
                }
                int awayTeam = teamEntry(awayOffset, awayPick);
                closeAndClear();
                openResource("/o");
                loadBuffer(0, 23037);
                closeStream();
                loadTeam(0, homeTeam);
                loadTeam(1, awayTeam);
                closeAndClear();
                homeBadge = extractFrame(digitImage, entryPairs[0][1], 31, 19, 18);
                // If both sides would wear the same colour (3 bits per kit in entry field 4), the
                // away side switches to kit 0.
                if ((entryPairs[0][4] >> (homeKit << 2) & 7) * 6 == (entryPairs[1][4] >> (awayKit << 2) & 7) * 6) {
                    awayKit = 0;
                }
                // Randomises the first slot of rows 13 and 11 for this match. Row 11 is 2 with
                // probability 5/10, 1 with 3/10 and 3 with 2/10.
                eventCycleTable[13][0] = 1 + FixedMath.random(5);
                int roll;
                if ((roll = FixedMath.random(10)) <= 4) {
                    eventCycleTable[11][0] = 2;
                } else if (roll <= 7) {
                    eventCycleTable[11][0] = 1;
                } else {
                    eventCycleTable[11][0] = 3;
                }
            }
            // Runs for chosen teams too, so entryPairs[1] must already be filled when chosenTeam
            // is set.
            awayBadge = extractFrame(digitImage, entryPairs[1][1], 31, 19, 18);
            loadPlayers(true);
        }
    }

    private final static void clearImages() {
        iconLocked = null;
        bootImage =
                barImage2 = barImage = frameSheet = blankImage = compareRadarImage = null;
        cardStats = rightPanel = null;
    }

    /**
     * Drops level data and interface images, then tells GameState to release its own.
     */
    private final static void releaseAll() {
        backgroundImage = null;
        edgeData = null;
        levelCounts = null;
        codeBytes = null;
        clearImages();
        GameState.release(true);
    }

    /**
     * Resets the game state and slots before reloading the base assets. A forced reload also
     * reloads the interface images, while otherwise only the first background is restored.
     */
    private final static void reloadScreen(final boolean force) {
        GameState.reset();
        slots = null;
        SoundMidlet.clearPlayer();
        loadAssets();
        if (force) {
            loadLevel((byte) 1, true);
        } else {
            openResource("/l");
            backgroundImage = createDataImage(0, 26819);
            closeAndClear();
        }
    }

    /**
     * Seeks forward by skipping from the current position, so offsets must not go backwards within
     * one open stream. A short or failed skip is swallowed, and streamPos then only advances by
     * what skip reported.
     */
    public final static byte[] readBytes(int offset, final int length) {
        try {
            streamPos += dataStream.skip(offset - streamPos);
        } catch (Throwable es) {
        }
        final byte[] b = new byte[length];
        int read = 0;
        // Loops until exactly length bytes are read. Read exceptions are swallowed, and end of
        // stream returns -1, which lowers read. A truncated resource can therefore keep this loop
        // spinning instead of ending.
        while (read != length) {
            try {
                read += dataStream.read(b, read, length - read);
            } catch (Throwable es) {
            }
        }
        // streamPos is advanced by the requested length, not by what was actually read.
        streamPos += length;
        return b;
    }

    public final static void loadBuffer(int offset, final int length) {
        // The old buffer is released before allocating the new one, so both are never held at the
        // same time on a small heap.
        packedData = null;
        packedData = readBytes(offset, length);
    }

    public final static void loadSecondBuffer(int offset, final int length) {
        backupData = null;
        backupData = readBytes(offset, length);
    }

    /**
     * Besides closing the stream, this drops both data buffers and the CRC table. Images already
     * created from packedData stay valid.
     */
    public final static void closeAndClear() {
        closeStream();
        packedData = null;
        backupData = null;
        crcTable = null;
    }

    public final static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
        dataStream = null;
    }

    /**
     * Recomputes a CRC-32 over packedData from index 37 up to, but not including, end, and stores
     * it big-endian in bytes end..end+3 before decoding the whole buffer as an image. end must be
     * at least 37 and end+3 must lie inside packedData. Bytes outside 37..end+3 are left as they
     * are.
     */
    public final static Image createImageWithCrc(int end) {
        // Przelicza CRC32 danych bufora od bajtu 37 i zapisuje je pod indeksem end.
        if (null == crcTable) {
            crcTable = new int[256];
            for (int n = 0; n != 256; n++) {
                int value = n;
                for (int bit = 8; bit != 0; bit--) {
                    if (0 == (value & 1)) {
                        value >>>= 1;
                    } else {
                        value = 0xedb88320 ^ value >>> 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        // Standard CRC-32 register handling: start at all ones, then invert the result. Masking
        // with 0xff drops the sign extension of the signed byte before the table lookup.
        int crc = -1;
        for (int n = 37; n != end; n++) {
            crc = crcTable[(crc ^ packedData[n]) & 0xff] ^ crc >>> 8;
        }
        int value = ~crc;
        packedData[end] = (byte) (value >> 24);
        packedData[end + 1] = (byte) (value >> 16);
        packedData[end + 2] = (byte) (value >> 8);
        packedData[end + 3] = (byte) value;
        return Image.createImage(packedData, 0, packedData.length);
    }

    /**
     * Every open resets streamPos to 0. Callers must open a resource before readBytes, and close
     * it with closeStream or closeAndClear before opening another.
     */
    public final static void openResource(String name) {
        dataStream = SoundMidlet.instance.getClass().getResourceAsStream(name);
        streamPos = 0;
    }

    private final static void loadPlayers(boolean both) {
        openResource("/o");
        loadBuffer(0, 23037);
        closeStream();
        // Sets bit 0x1000 in field 2 of the home entry, and of the away entry when both is true.
        entryPairs[0][2] |= 0x1000;
        if (both) {
            entryPairs[1][2] |= 0x1000;
        }
        final int[] values = new int[32];
        int from = 0, offset = 0;
        // Reads 16 big-endian player offsets per team from 116 bytes past each team's entry
        // offset. Indices 0 to 15 hold the home team and 16 to 31 the away team.
        for (int n = 0; n < 32; n++) {
            if (n == 0) {
                offset = 0;
                from = entryPairs[0][0] + 116;
            } else if (n == 16) {
                offset = 0;
                from = entryPairs[1][0] + 116;
            }
            values[n] = (packedData[from + offset++] & 0xff) << 8 | packedData[from + offset++] & 0xff;
        }
        closeAndClear();
        Match.workBuffer = new byte[44];
        int id = 32;
        // Each team gets 3 to 5 slots able to take form 0. The rest of its 8 are able to take form
        // 2, for example 4 and 4.
        int reserve = 3 + FixedMath.random(3);
        int spare = 8 - reserve;
        slots = new Match[32];
        openResource("/p");
        loadBuffer(0, 27962);
        closeStream();
        // Counts id down from 31, so the away team (ids 31 to 16) is built first. The reserve and
        // spare quotas are reset when the home team starts at id 16.
        do {
            if (id == 16) {
                reserve = 3 + FixedMath.random(3);
                spare = 8 - reserve;
            }
            id--;
            slots[id] = new Match(id & 0xf);
            Match slot = slots[id];
            int off = values[id];
            slot.index = id;
            int data = (packedData[off++] & 0xff) << 16
                    | (packedData[off++] & 0xff) << 8
                    | packedData[off++] & 0xff;
            for (int n = 6; n > 0; n--) {
                // Six 4-bit skills come from the low 24 bits, with skill 0 in the lowest nibble.
                slot.skills[n - 1] = (byte) (data >> ((n - 1) << 2) & 0xf);
            }

            // The high nibble of the next byte selects a single role bit and the low nibble is the
            // shirt number.
            slot.roleMask = 1 << ((packedData[off] & 0xf0) >> 4);
            slot.number = packedData[off++] & 0xf;
            slot.level = packedData[off++];

            try {
                // The name is stored as a modified-UTF-8 string with a 2-byte length prefix, so 2
                // is added to include the prefix. If decoding fails, the name is left unset and
                // loading continues.
                int len = ((packedData[off] & 0xff) << 8 | packedData[off + 1] & 0xff) + 2;
                slot.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(packedData, off, len)));
            } catch (Throwable es) {
                System.err.println(new StringBuffer().append("Error while loading player's name: ").append(es.toString()).toString());
            }
            // Form 0 or 2 is given only when the random roll matches and quota remains. Otherwise
            // form 1 is the default, so quotas are upper bounds.
            int roll = FixedMath.random(3);
            if (reserve > 0 && roll == 1) {
                slot.form = 0;
                reserve--;
            } else if (spare > 0 && roll == 2) {
                slot.form = 2;
                spare--;
            } else {
                slot.form = 1;
            }
        } while (0 != id);
        updateSlotFlags();
        closeAndClear();
    }
}
