import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {

    private static final int[][] radarAxes;
    private static final int[] tipTitleIds;
    private static final int[] creditLines;
    private static final int creditLineCount;
    private static int[][] menus;
    public static final int[][] options;
    private static final int[] formationUnlockMasks;
    private static final int[] trophyNameIds;
    private static final int[] splashColor;
    public static int keyState;
    public static int heldDirection;
    private static int keysUp;
    public static int keysPressed;
    public static int keysReleased;
    private static int lastPressed;
    private static int framesSincePress;
    public static int holdTimer;
    public static int doublePressed;
    private static int lastKeyCode;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean demoMode;
    private static String buyUrl;
    private static boolean moreGamesEnabled;
    private static String moreGamesUrl;
    public static Image backdrop;
    private static Image lockImage;
    private static Image backgroundImage;
    private static Image stripCapImage;
    private static Image stripTileImage;
    private static Image barImage2;
    private static Image arrowImage;
    public static Image teamRadarImage;
    private static Image compareRadarImage;
    private static Image portraitsImage;
    private static Image groupImages;
    private static Image crestStrip;
    public static Image smallCrestStrip;
    public static Image homeCrest;
    public static Image awayCrest;
    private static Image pitchQuarterImage;
    private static Image dialogImage;
    private static Image positionIcons;
    private static InputStream dataStream;
    private static int streamPos;
    public static byte[] resourceData;
    public static byte[] secondBuffer;
    public static int[] crcTable;
    private static RecordStore recordStore;
    private static int[][] trophyImageOffsets;
    private static byte language;
    private static int[] teamGroupOffsets;
    private static int competitionType;
    // Two entries per team; the second is the index of the team's label
    private static final int[] groupChoices;
    private static final int[] controlsHelpPages;
    private static final int[] roleColors;
    private static final int[] tableHeaderIds;
    public static String[] texts;
    private static String[] tipTexts;
    private static String[] fixedTexts;
    public static final byte[] fontMap;
    public static final byte[] titleFontMap;
    private static byte[] dialogFontMap;
    public static int lineHeight;
    private static int clipTop;
    private static int clipHeight;
    private static boolean paused;
    public static int messageTimer;
    public static String messageText;
    private static int previousState;
    public static int currentState;
    private static int nextState;
    private static int returnState;
    private static int savedReturnState;
    private static int menuTop;
    private static int homeTeam;
    private static int awayTeam;
    private static int homeGroup;
    private static int awayGroup;
    public static int[][] matchTeams;
    private static String[] selectedTeamNames;
    private static int homeKit;
    private static int awayKit;
    private static int firstPick;
    public static byte[] formationDigits;
    public static byte[] formationVariants;
    public static byte[] formationLayouts;
    private static int[] homeFormation;
    private static int[] awayFormation;
    public static Match[] squadPlayers;
    public static int frameCount;
    private static int blinkCounter;
    private static int framesPerSecond;
    private static long lastFrameTime;
    public static int repaintFlags;

    static {
        String[] labels = {"Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine", "D. Elements",
                "D. Fx", "D. Interface"};
        radarAxes = new int[][]{{17, 0, -36, 0, -3, 0, -30, 0, -3}, {22, 37, -7, 10, 0, 31, -4, 7, 0},
                {18, 20, 35, 16, 10, 18, 29, 12, 10}, {20, -20, 35, -16, 10, -18, 29, -12, 10},
                {21, -37, -7, -10, 0, -31, -4, -7, 0}};
        tipTitleIds = new int[]{297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308};
        creditLineCount = (creditLines = new int[]{-1, 0, 292, 0, 19, 0, 20, 0, 21, 0, 0, 1, 1, 1, 2, 1, 3, 1, 4, 2, 5, 2,
                6, 2, 7, 2, 8, 3, 9, 3, 10, 3, 11, 3, 12, 3, 13, 4, 14, 4, 15, 4, 16, 4, 17, 4}).length >> 1;
        menus = new int[][]{{138, 0, 19, 164, Integer.MIN_VALUE, 6, 198, 0, 7, 180, Integer.MIN_VALUE, 8, 98,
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
        options = new int[][]{{2, 3, 5, 10}, {1, 110, 213, 150, 191}, {2, 217, 214}, {1, 217, 214},
                {1, 47, 50}, {1, 13, 14}, {1, 46, 43, 44, 49}, {1, 164, 198, 180, 98, 271, 287},
                {1, 165, 199, 181, 99, 274, 289}, {1, 221, 153, 266, 12, 238}, {1, 158, 155, 163, 154, 159},
                {2, 239, 270, 257}, {1, 294, 212}, {1, 263, 262, 264, 265, 261}, {1, 240, 3}, {1, 217, 214}};
        formationUnlockMasks = new int[]{393216, 524288, -1, -1, -1, -1, -1, -1, -1, -1};
        trophyNameIds = new int[]{205, 174, 175, 177, 178, 101, 100, 92, 93, 91, 94, 95, 96, 276, 273};
        splashColor = new int[]{174, 0, 40};
        trophyImageOffsets = new int[][]{{17092, 3467}, {13751, 3341}, {13751, 3341}, {13751, 3341}, {13751, 3341},
                {36071, 2611}, {38682, 2985}, {30485, 3281}, {33766, 2305}, {41667, 2507}, {41667, 2507},
                {41667, 2507}, {41667, 2507}, {26862, 3623}, {20559, 3333}};
        competitionType = -1;
        groupChoices = new int[]{0, 203, 1, 174, 2, 175, 3, 177, 4, 178, 5, 259};
        controlsHelpPages = new int[]{73, 1, 73, 1, 51, 1, 52, 2, 65, 1, 66, 1, 78, 1, 79, 1};
        roleColors = new int[]{15916809, 3458261, 1031265, 16260916};
        tableHeaderIds = new int[]{189, 190, 184, 188, 187, 185, 186};
        fontMap = new byte[256];
        titleFontMap = new byte[256];
        dialogFontMap = new byte[256];
        clipHeight = 416;
        previousState = -1;
        currentState = -1;
        nextState = -1;
        returnState = -1;
        savedReturnState = -1;
        homeTeam = -1;
        awayTeam = -1;
        homeGroup = -1;
        awayGroup = -1;
        matchTeams = new int[2][];
        selectedTeamNames = new String[4];
        firstPick = -1;
        rightSoftLabel = 1;
        paused = false;
        blinkCounter = 0;
    }

    public final void keyPressed(int i) {
        // Key code -10 is ignored on both press and release.
        if (i == -10) {
            return;
        }
        keyState |= keyToMask(i, false);
        lastKeyCode = i;
        repaintFlags |= 1;
        // The right softkey (-7) closes the pause screen, except while currentState is 6.
        if (paused && lastKeyCode == -7 && currentState != 6) {
            paused = false;
            showNotify();
        }
    }

    public final void keyReleased(int i) {
        if (i == -10) {
            return;
        }
        keyState &= ~keyToMask(i, true);
        repaintFlags |= 1;
    }

    public final static void clearHoldTimer() {
        holdTimer = 0;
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
        if (release || currentState == 4 || currentState == 60) {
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
            case KEY_POUND:
                mask = 64;
                break;
            case KEY_STAR:
                mask = 128;
                break;
            case KEY_NUM0:
                mask = 2;
                break;
            case KEY_NUM1:
                mask = 0x14 & multi;
                break;
            case KEY_NUM2:
                mask = 16; // Up
                break;
            case KEY_NUM3:
                mask = 0x18 & multi;
                break;
            case KEY_NUM4:
                mask = 4; // Left
                break;
            case KEY_NUM5:
                mask = 1;
                break;
            case KEY_NUM6:
                mask = 8; // Right
                break;
            case KEY_NUM7:
                mask = 0x24 & multi;
                break;
            case KEY_NUM8:
                mask = 32; // Down
                break;
            case KEY_NUM9:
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
            buyUrl = midlet.getAppProperty("ms-demoUrl");
            if (buyUrl != null) {
                try {
                    int mode = Integer.parseInt(ms);
                    if (mode == 2) {
                        demoMode = true;
                    } else {
                        if (mode == 1) {
                            demoMode = true;
                            buyUrl = null;
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        String applum = midlet.getAppProperty("ms-upsell");
        if (applum != null) {
            moreGamesUrl = midlet.getAppProperty("ms-upsellUrl");
            if (moreGamesUrl != null) {
                try {
                    int mode = Integer.parseInt(applum);
                    if (mode == 2) {
                        moreGamesEnabled = true;
                    } else if (mode == 1) {
                        moreGamesEnabled = true;
                        moreGamesUrl = null;
                    }
                } catch (Throwable t1) {
                }
            }
        }

        keyState = 0;
        // All bits set.
        keysUp = ~0;
        keysPressed = 0;
        keysReleased = 0;
        doublePressed = 0;
        holdTimer = 0;
        framesPerSecond = 18;
        // The first state to run is 63.
        nextState = 63;
        // Full-screen mode must be requested here, before the canvas is shown.
        setFullScreenMode(true);
    }

    /**
     * Offsets and lengths below are fixed positions inside the packed resources "/m", "/n" and
     * "/k". They must match the resource files byte for byte.
     */
    private final static void loadAssets() {
        tipTexts = loadStringArray('x', 12);
        fixedTexts = loadStringArray('y', 34);
        openResource("/m");
        loadBuffer(0, 1925);
        closeStream();
        int offset = 0;
        teamGroupOffsets = new int[8];
        // The first 16 bytes of "/m" are eight big-endian 16-bit offsets, one per group. They
        // index into the later team block that setupMatch loads at offset 1925.
        for (int n = 0; n < 8; n++) {
            teamGroupOffsets[n] = (resourceData[offset++] & 0xff) << 8
                    | (resourceData[offset++] & 0xff);
        }
        // The image data starts right after the 16 bytes of offsets: 16 + 1909 = 1925, which is
        // the whole block read above.
        groupImages = Image.createImage(resourceData, 16, 1909);
        closeAndClear();

        openResource("/n");
        crestStrip = createDataImage(0, 6248);
        closeAndClear();

        openResource("/k");
        teamRadarImage = createDataImage(6504, 1334);
        // The ball image is only loaded when the demo mode enabled the bonus, so lockImage stays
        // null otherwise.
        if (demoMode) {
            lockImage = createDataImage(7838, 108);
        }
        backdrop = createDataImage(7946, 104);
        dialogImage = createDataImage(8050, 1515);
        closeAndClear();
    }

    private final static void loadMenuImages(final byte i, boolean force) {
        if (force) {
            loadFormations();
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

        stripCapImage = createDataImage(35608, 1278);
        stripTileImage = createDataImage(36886, 168);
        // Interface images are loaded only on a forced load. clearImages releases the same set.
        if (force) {
            barImage2 = createDataImage(37054, 244);
            pitchQuarterImage = createDataImage(37298, 156);
            positionIcons = createDataImage(37454, 209);
            portraitsImage = createDataImage(37663, 1281);
            compareRadarImage = createDataImage(38944, 1292);
        }
        closeAndClear();
    }

    private final static void reloadMenuImages(boolean force) {
        GameState.unloadMatchImages();
        loadMenuImages((byte) 2, force);
        if (force) {
            homeFormation = buildFormation(0);
            awayFormation = buildFormation(1);
        }
    }

    private static void setupMatch() {
        if (squadPlayers == null) {
            homeKit = 0;
            awayKit = 1;
            // With no team chosen, both teams are drawn at random. Group 0 picks its opponent from
            // group 0 as well. Any other group picks the opponent from groups 1 to 4, which may
            // turn out to be the same group.
            if (homeTeam == -1) {
                // Losowanie obu drużyn z tej samej lub różnych grup.
                openResource("/m");
                loadBuffer(1925, 642);
                int group = FixedMath.random(5);
                int homeOffset = teamGroupOffsets[group];
                int homePick = FixedMath.random(resourceData[homeOffset]);
                int homeTeam = readShort(homeOffset, homePick);
                int awayOffset;
                if (group != 0) {
                    awayOffset = teamGroupOffsets[1 + FixedMath.random(4)];
                } else {
                    awayOffset = homeOffset;
                }
                int awayPick;
                if (awayOffset == homeOffset) {
                    byte count = resourceData[homeOffset];
                    // Redraws until the away pick differs from the home pick. The group must hold
                    // at least two teams, or this loop never ends.
                    while ((awayPick = FixedMath.random(count)) == homePick) {}
                } else {
                    awayPick = FixedMath.random(resourceData[awayOffset]);
                }
                int awayTeam = readShort(awayOffset, awayPick);
                closeAndClear();
                openResource("/o");
                loadBuffer(0, 23037);
                closeStream();
                loadTeam(0, homeTeam);
                loadTeam(1, awayTeam);
                closeAndClear();
                homeCrest = cropImage(crestStrip, matchTeams[0][1], 31, 19, 18);
                // If both sides would wear the same colour (3 bits per kit in entry field 4), the
                // away side switches to kit 0.
                if ((matchTeams[0][4] >> (homeKit << 2) & 7) * 6 == (matchTeams[1][4] >> (awayKit << 2) & 7) * 6) {
                    awayKit = 0;
                }
                // Randomises the first slot of rows 13 and 11 for this match. Row 11 is 2 with
                // probability 5/10, 1 with 3/10 and 3 with 2/10.
                options[13][0] = 1 + FixedMath.random(5);
                int roll;
                if ((roll = FixedMath.random(10)) <= 4) {
                    options[11][0] = 2;
                } else if (roll <= 7) {
                    options[11][0] = 1;
                } else {
                    options[11][0] = 3;
                }
            }
            // Runs for chosen teams too, so matchTeams[1] must already be filled when homeTeam
            // is set.
            awayCrest = cropImage(crestStrip, matchTeams[1][1], 31, 19, 18);
            loadPlayers(true);
        }
    }

    private final static void clearImages() {
        stripCapImage = null;
        stripTileImage =
                barImage2 = pitchQuarterImage = positionIcons = portraitsImage = compareRadarImage = null;
        homeFormation = awayFormation = null;
    }

    /**
     * Drops level data and interface images, then tells GameState to release its own.
     */
    private final static void releaseAll() {
        backgroundImage = null;
        formationLayouts = null;
        formationVariants = null;
        formationDigits = null;
        clearImages();
        GameState.loadGameImages(true);
    }

    /**
     * Resets the game state and slots before reloading the base assets. A forced reload also
     * reloads the interface images, while otherwise only the first background is restored.
     */
    private final static void reloadScreen(final boolean force) {
        GameState.unloadAll();
        squadPlayers = null;
        SoundMidlet.clearPlayer();
        loadAssets();
        if (force) {
            loadMenuImages((byte) 1, true);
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
        resourceData = null;
        resourceData = readBytes(offset, length);
    }

    public final static void loadSecondBuffer(int offset, final int length) {
        secondBuffer = null;
        secondBuffer = readBytes(offset, length);
    }

    /**
     * Besides closing the stream, this drops both data buffers and the CRC table. Images already
     * created from resourceData stay valid.
     */
    public final static void closeAndClear() {
        closeStream();
        resourceData = null;
        secondBuffer = null;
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
     * Recomputes a CRC-32 over resourceData from index 37 up to, but not including, end, and stores
     * it big-endian in bytes end..end+3 before decoding the whole buffer as an image. end must be
     * at least 37 and end+3 must lie inside resourceData. Bytes outside 37..end+3 are left as they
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
            crc = crcTable[(crc ^ resourceData[n]) & 0xff] ^ crc >>> 8;
        }
        int value = ~crc;
        resourceData[end] = (byte) (value >> 24);
        resourceData[end + 1] = (byte) (value >> 16);
        resourceData[end + 2] = (byte) (value >> 8);
        resourceData[end + 3] = (byte) value;
        return Image.createImage(resourceData, 0, resourceData.length);
    }

    /**
     * Every open resets streamPos to 0. Callers must open a resource before readBytes, and close
     * it with closeStream or closeAndClear before opening another.
     */
    public final static void openResource(String name) {
        dataStream = SoundMidlet.canvas.getClass().getResourceAsStream(name);
        streamPos = 0;
    }

    private final static void loadPlayers(boolean both) {
        openResource("/o");
        loadBuffer(0, 23037);
        closeStream();
        // Sets bit 0x1000 in field 2 of the home entry, and of the away entry when both is true.
        matchTeams[0][2] |= 0x1000;
        if (both) {
            matchTeams[1][2] |= 0x1000;
        }
        final int[] values = new int[32];
        int from = 0, offset = 0;
        // Reads 16 big-endian player offsets per team from 116 bytes past each team's entry
        // offset. Indices 0 to 15 hold the home team and 16 to 31 the away team.
        for (int n = 0; n < 32; n++) {
            if (n == 0) {
                offset = 0;
                from = matchTeams[0][0] + 116;
            } else if (n == 16) {
                offset = 0;
                from = matchTeams[1][0] + 116;
            }
            values[n] = (resourceData[from + offset++] & 0xff) << 8 | resourceData[from + offset++] & 0xff;
        }
        closeAndClear();
        Match.formationPoints = new byte[44];
        int id = 32;
        // Each team gets 3 to 5 slots able to take form 0. The rest of its 8 are able to take form
        // 2, for example 4 and 4.
        int reserve = 3 + FixedMath.random(3);
        int spare = 8 - reserve;
        squadPlayers = new Match[32];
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
            squadPlayers[id] = new Match(id & 0xf);
            Match slot = squadPlayers[id];
            int off = values[id];
            slot.rosterIndex = id;
            int data = (resourceData[off++] & 0xff) << 16
                    | (resourceData[off++] & 0xff) << 8
                    | resourceData[off++] & 0xff;
            for (int n = 6; n > 0; n--) {
                // Six 4-bit skills come from the low 24 bits, with skill 0 in the lowest nibble.
                slot.attributes[n - 1] = (byte) (data >> ((n - 1) << 2) & 0xf);
            }

            // The high nibble of the next byte selects a single role bit and the low nibble is the
            // shirt number.
            slot.roleMask = 1 << ((resourceData[off] & 0xf0) >> 4);
            slot.number = resourceData[off++] & 0xf;
            slot.appearance = resourceData[off++];

            try {
                // The name is stored as a modified-UTF-8 string with a 2-byte length prefix, so 2
                // is added to include the prefix. If decoding fails, the name is left unset and
                // loading continues.
                int len = ((resourceData[off] & 0xff) << 8 | resourceData[off + 1] & 0xff) + 2;
                slot.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, off, len)));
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
        applyPlayerStatus();
        closeAndClear();
    }


    private static Image softkeyImage;
    private static int unlockFlags;
    private static int cupSaveSize;
    private static int leagueSaveSize;
    private static int multiLeagueSaveSize;
    private static String unlockMessage;
    private static int round;
    private static int roundCount;
    private static byte[] rankOrder;
    private static boolean firstDivision;
    private static boolean promotionPending;
    private static int menuRowCount;
    private static int[] activeRows;
    private static int selectedIndex;
    public static int gameMode;
    private static int subSelection;
    private static String[] teamNames;
    private static int[] teamList;
    private static int teamListSize;
    public static int softkeyPressed;
    private static int timer;
    private static int titleTextId;
    private static int textBlockHeight;
    private static int[] pickerValues;
    private static int textTop;
    private static int helpTextId;
    public static int trainingOpponents;
    public static int leftSoftLabel;
    public static int rightSoftLabel;

    public static final Image loadAwayFlag(int index) {
        openResource("/o");
        loadSecondBuffer(matchTeams[1][0] + 67, 45);
        closeStream();
        // Bits 20 and 21 of the team's packed 24-bit word pick one of four intro segments, so the
        // index is always 0 to 3.
        int introIndex = matchTeams[1][3] >> 20 & 3;
        openResource("/q");
        loadBuffer(GameState.kitOffsets[introIndex][0], GameState.kitOffsets[introIndex][1]);
        // Segment bytes fill 44 onward, after the 44 bytes loaded from "/q". The 45 bytes from
        // "/o" go in at offset 44, so the image covers 44 + 45 = 89 bytes.
        System.arraycopy(secondBuffer, 0, resourceData, 44, 45);
        Image bannerImage = createImageWithCrc(89);
        closeAndClear();
        return bannerImage;
    }

    public static final Image createDataImage(int first, int second) {
        loadBuffer(first, second);
        return Image.createImage(resourceData, 0, resourceData.length);
    }

    public static final Image copyImageSegment(int dest, int src, int length) {
        System.arraycopy(secondBuffer, src, resourceData, dest, length);
        // The image is built from resourceData bytes 0 up to dest + length, so everything before
        // dest must already hold valid image data.
        return createImageWithCrc(dest + length);
    }

    /**
     * The buffer size depends on the store name. Any exception is swallowed, and the caller then
     * gets this buffer as it stands, possibly still all zero.
     */
    private static final byte[] loadRecord(String name) {
        byte[] bytes;
        if (name.equals("cnf")) {
            bytes = new byte[20];
        } else if (name.equals("cup")) {
            bytes = new byte[cupSaveSize];
        } else if (name.equals("ml")) {
            bytes = new byte[multiLeagueSaveSize];
        } else {
            bytes = new byte[leagueSaveSize];
        }
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.getRecord(1, bytes, 0);
            } else {
                bytes = buildSaveData();
                saveRecord("cnf", bytes, 20);
            }
            recordStore.closeRecordStore();
        } catch (Throwable ex) {
        }
        return bytes;
    }

    private static final void saveRecord(String name, byte[] data, int length) {
        try {
            if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
            recordStore.closeRecordStore();
        } catch (Throwable ex) {
        }
    }

    private static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable ex) {
        }
    }

    private static final void loadTeam(int team, int offset) {
        // Record layout: a byte at +0, a byte at +112 scaled by 64, a 24-bit big-endian value at
        // +113..115, and a byte at +148. Two length-prefixed UTF strings start at +149.
        matchTeams[team] = new int[5];
        matchTeams[team][0] = offset;
        matchTeams[team][1] = resourceData[offset];
        matchTeams[team][2] = (resourceData[offset + 112] & 255) << 6;
        // The high byte is masked, so the value is always between 0 and 0xFFFFFF.
        matchTeams[team][3] = (resourceData[offset + 113] & 255) << 16 | (resourceData[offset + 113 + 1] & 255) << 8 | resourceData[offset + 113 + 2] & 255;
        matchTeams[team][4] = resourceData[offset + 148] & 255;
        try {
            offset += 149;
            // The +2 counts the two-byte length prefix, which readUTF consumes along with the
            // text. For example, a prefix of 00 05 gives a 7-byte stream.
            int len = ((resourceData[offset] & 255) << 8 | resourceData[offset + 1] & 255) + 2;
            // Each team owns two label slots, 2*team and 2*team+1.
            selectedTeamNames[team << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, offset, len)));
            int next = offset + len;
            int len2 = ((resourceData[next] & 255) << 8 | resourceData[next + 1] & 255) + 2;
            selectedTeamNames[(team << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, next, len2)));
        } catch (Throwable ex) {
            System.err.println(new StringBuffer().append("Error while loading team's name: ").append(ex.toString()).toString());
        }
    }

    private static void loadGroup(int group) {
        openResource("/m");
        loadBuffer(1925, 642);
        closeStream();
        // The byte at teamGroupOffsets[group] is the team count. Each team takes two name slots and
        // five ints, followed by a 2-byte record offset per team.
        String[] names = new String[(teamListSize = resourceData[teamGroupOffsets[group]]) << 1];
        int[] nums = new int[teamListSize * 5];
        int offset = teamGroupOffsets[group] + 1;
        int numIdx = 0;
        int nameCount = 0;
        openResource("/o");
        loadSecondBuffer(0, 23037);
        closeStream();
        for (int t = 0; t < teamListSize; t++) {
            // Group 5 lists only teams whose bit in unlockFlags is set. Locked teams still consume
            // their 2-byte offset, which keeps later offsets aligned.
            if (group == 5 && (unlockFlags & 1 << t) == 0) {
                offset += 2;
            } else {
                int id = (resourceData[offset++] & 255) << 8 | resourceData[offset++] & 255;
                nums[numIdx++] = id;
                // These five values mirror the layout loadTeam reads, but they are taken from
                // secondBuffer.
                nums[numIdx++] = secondBuffer[id] & 255;
                nums[numIdx++] = (secondBuffer[id + 112] & 255) << 6;
                nums[numIdx++] = (secondBuffer[id + 113] & 255) << 16 | (secondBuffer[id + 113 + 1] & 255) << 8 | secondBuffer[id + 113 + 2] & 255;
                nums[numIdx++] = secondBuffer[id + 148] & 255;
                try {
                    id += 149;
                    int len = ((secondBuffer[id] & 255) << 8 | secondBuffer[id + 1] & 255) + 2;
                    names[nameCount << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(secondBuffer, id, len)));
                    int next = id + len;
                    int len2 = ((secondBuffer[next] & 255) << 8 | secondBuffer[next + 1] & 255) + 2;
                    names[(nameCount << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(secondBuffer, next, len2)));
                } catch (Throwable ex) {
                    System.err.println(new StringBuffer().append("Error while loading team's name: ").append(ex.toString()).toString());
                }
                nameCount++;
            }
        }
        closeAndClear();
        // For group 5 the arrays were sized for every team. They are copied down to the nameCount
        // unlocked ones so that no trailing empty slots remain.
        if (group == 5) {
            teamListSize = nameCount;
            teamNames = new String[nameCount << 1];
            teamList = new int[teamListSize * 5];
            int n = 0;
            // The n++ inside each index expression steps through the five ints per team in order;
            // nums and teamList share the same index n.
            for (int k = 0; k < teamListSize; k++) {
                teamList[n] = nums[n++];
                teamList[n] = nums[n++];
                teamList[n] = nums[n++];
                teamList[n] = nums[n++];
                teamList[n] = nums[n++];
                teamNames[k << 1] = names[k << 1];
                teamNames[(k << 1) + 1] = names[(k << 1) + 1];
            }
        } else {
            teamNames = names;
            teamList = nums;
        }
    }

    private static final void updateSelection() {
        if (selectedIndex >= menuRowCount) {
            return;
        }
        // Rows take three ints each: an id, a flag word and a value. Bit 31 of the flag word marks
        // a row hidden in bonus mode, and low bits equal to 1 mark a cycling list.
        int base = selectedIndex * 3;
        if (softkeyPressed == 1) {
            nextState = activeRows[base + 2];
        } else if (softkeyPressed == 2) {
            nextState = previousState;
        } else if ((keysPressed & 8) != 0 && (activeRows[base + 1] & 0x7fffffff) == 1) {
            if (activeRows[base + 2] == 16) {
                // Cycles 0 to 11 forward. Stepping back from 0 wraps to 11.
                trainingOpponents = ++trainingOpponents % 12;
            } else {
                // pickerValues[0] holds the current position in the list. Valid positions run from 1
                // to length-1.
                pickerValues[0]++;
                // When rows 108 or 260 are still locked, the last list entry is left out, so
                // cycling wraps before it.
                if (pickerValues[0] >= pickerValues.length || pickerValues[0] >= pickerValues.length - 1 && (activeRows[base] == 108 && (unlockFlags & 0x10000) == 0 || activeRows[base] == 260 && (unlockFlags & 0x100000) == 0)) {
                    pickerValues[0] = 1;
                }
            }
        } else if ((keysPressed & 4) != 0 && (activeRows[base + 1] & 0x7fffffff) == 1) {
            if (activeRows[base + 2] == 16) {
                if (--trainingOpponents < 0) {
                    trainingOpponents = 11;
                }
            } else {
                pickerValues[0]--;
                if (pickerValues[0] < 1) {
                    if (activeRows[base] == 108 && (unlockFlags & 0x10000) == 0 || activeRows[base] == 260 && (unlockFlags & 0x100000) == 0) {
                        // Going back from position 1 lands on the last position that is allowed:
                        // length-2 while the row is locked, length-1 otherwise.
                        pickerValues[0] = pickerValues.length - 2;
                    } else {
                        pickerValues[0] = pickerValues.length - 1;
                    }
                }
            }
        } else if ((keysPressed & 32) != 0) {
            // At least one row must lack bit 31, or this loop cannot stop.
            do {
                if (++selectedIndex >= menuRowCount) {
                    selectedIndex = 0;
                }
            } while (demoMode && (activeRows[selectedIndex * 3 + 1] & 0x80000000) != 0);
            selectMenuItem(selectedIndex);
        } else if ((keysPressed & 16) != 0) {
            while (true) {
                if (--selectedIndex < 0) {
                    selectedIndex = menuRowCount - 1;
                }
                if (!demoMode || (activeRows[selectedIndex * 3 + 1] & 0x80000000) == 0) {
                    selectMenuItem(selectedIndex);
                    break;
                }
            }
        }
        // Row 258 reacts to left or right changes. Entry 214 stops playback; any other entry
        // starts track 0.
        if ((keysPressed & 12) != 0 && activeRows[base] == 258) {
            if (pickerValues[pickerValues[0]] == 214) {
                SoundMidlet.requestStop();
                return;
            }
            SoundMidlet.playTrack(0, 1);
        }
    }

    private static final void drawTableRows(int rows, int y) {
        // Each row is 40 px high. The 28 px header sits above the rows, and seven 40 px columns
        // start at x = 72.
        int height = rows * 40;
        graphics.setColor(3819834);
        graphics.fillRect(0, y, 352, height + 28);
        graphics.setColor(9016201);
        graphics.fillRect(0, y + 1, 352, 1);
        graphics.setColor(7042411);
        graphics.fillRect(0, y + 3, 352, 25);
        drawText(new StringBuffer().append(texts[105]).append(' ').append(String.valueOf(round + 1)).toString(), 6, y + 15, Graphics.VCENTER | Graphics.LEFT);
        int x = 72;
        for (int column = 0; column < 7; column++) {
            drawText(texts[tableHeaderIds[column]], x + 20, y + 15, Graphics.VCENTER | Graphics.HCENTER);
            if ((column & 1) != 0) {
                graphics.setColor(12297313);
            } else {
                graphics.setColor(15062438);
            }
            graphics.fillRect(x, y + 29, 40, height);
            x += 40;
        }
        int rowY = y + 29;
        for (int row = 0; row < rows; row++) {
            int index = listStart + row;
            String label;
            if (gameMode == 9) {
                // In mode 9 the row numbers run 1 to 4 and then repeat. For example, row index 5
                // shows "2."
                label = String.valueOf((listStart + row & 3) + 1);
            } else {
                label = String.valueOf(listStart + row + 1);
            }
            drawText(new StringBuffer().append(label).append('.').toString(), 32, rowY + 23, Graphics.BOTTOM | Graphics.RIGHT);
            drawCrest(33, rowY + 2, teamEntries[rankOrder[index] * 3 + 1]);
            drawText(teamNames[rankOrder[index]], 48, rowY + 23, Graphics.TOP | Graphics.HCENTER);
            int cellX = 72;
            for (int cell = 0; cell < 7; cell++) {
                // Slot 0 is drawn with highlighted cells.
                if (rankOrder[index] == 0) {
                    if ((cell & 1) != 0) {
                        graphics.setColor(6662842);
                    } else {
                        graphics.setColor(8766418);
                    }
                    graphics.fillRect(cellX, rowY, 40, 40);
                    graphics.setColor(9008440);
                }
                // Each slot owns 16 entries in standings; only the first seven are drawn.
                drawText(String.valueOf(standings[(rankOrder[index] << 4) + cell]), cellX + 20, rowY + 20, Graphics.VCENTER | Graphics.HCENTER);
                cellX += 40;
            }
            graphics.setColor(9008440);
            graphics.fillRect(72, rowY + 39, 352, 1);
            rowY += 40;
        }
        drawDivider(0, y + 27 + height + 1, 352);
    }

    public static final void drawSoftkeys(boolean enabled) {
        // softkeyPressed is cleared every frame. It becomes 1 for the right button and 2 for the left,
        // and updateSelection reads it on the next pass.
        softkeyPressed = 0;
        // The right button is hidden while the selected row is a cycling list, unless enabled is
        // false.
        if (rightSoftLabel != -1 && (!enabled || (activeRows[selectedIndex * 3 + 1] & 0x7fffffff) == 0)) {
            graphics.drawImage(softkeyImage, 352, 416, Graphics.BOTTOM | Graphics.RIGHT);
            drawText(texts[rightSoftLabel], 350, 414, Graphics.BOTTOM | Graphics.RIGHT);
            if ((keysPressed & 513) != 0) {
                softkeyPressed = 1;
                SoundMidlet.playTrack(0, 1);
            }
        }
        if (leftSoftLabel != -1) {
            graphics.drawRegion(softkeyImage, 0, 0, 88, 24, 2, 0, 416, Graphics.BOTTOM | Graphics.LEFT);
            drawText(texts[leftSoftLabel], 2, 414, Graphics.BOTTOM | Graphics.LEFT);
            if ((keysPressed & 256) != 0) {
                softkeyPressed = 2;
                if (leftSoftLabel == 1) {
                    SoundMidlet.playTrack(1, 1);
                }
            }
        }
    }

    private static final void selectMenuItem(int index) {
        if (index >= menuRowCount) {
            return;
        }
        int base = index * 3;
        // Only rows of type 1 that are not value 16 get a list; value 16 uses trainingOpponents instead.
        if ((activeRows[base + 1] & 0x7fffffff) == 1 && activeRows[base + 2] != 16) {
            pickerValues = options[activeRows[base + 2]];
        } else {
            pickerValues = null;
        }
    }

    private static final String unlockedTeamNames(int first, int second) {
        openResource("/m");
        loadBuffer(1925, 642);
        // Entries hold 2-byte offsets after the count byte. 149 is added to reach the name strings
        // of the team record.
        int firstEntry = teamGroupOffsets[5] + 1 + (first << 1);
        int firstNamePos = ((resourceData[firstEntry] & 255) << 8 | resourceData[firstEntry + 1] & 255) + 149;
        int secondNamePos;
        if (second != -1) {
            int secondEntry = teamGroupOffsets[5] + 1 + (second << 1);
            secondNamePos = ((resourceData[secondEntry] & 255) << 8 | resourceData[secondEntry + 1] & 255) + 149;
        } else {
            secondNamePos = -1;
        }
        openResource("/o");
        loadBuffer(0, 23037);
        closeStream();
        // The first name is followed by '|'. If it fails to decode, the label starts empty.
        int len = ((resourceData[firstNamePos] & 255) << 8 | resourceData[firstNamePos + 1] & 255) + 2;
        String label;
        try {
            label = new StringBuffer().append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, firstNamePos, len)))).append('|').toString();
        } catch (Throwable ex) {
            label = "";
        }
        if (second != -1) {
            int secondLen = ((resourceData[secondNamePos] & 255) << 8 | resourceData[secondNamePos + 1] & 255) + 2;
            try {
                label = new StringBuffer().append(label).append(DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, secondNamePos, secondLen)))).append('|').toString();
            } catch (Throwable ex) {
            }
        }
        closeAndClear();
        return label;
    }

    private static final void checkAchievements(boolean finalCheck) {
        int oldFlags = unlockFlags;
        String msg = "";
        if ((unlockFlags & 131072) == 0 && GameState.scores[0] > GameState.scores[1]) {
            unlockFlags |= 131072;
            msg = new StringBuffer().append(msg).append(texts[6]).append('|').toString();
        }
        if ((unlockFlags & 262144) == 0 && GameState.scores[0] - GameState.scores[1] > 2) {
            unlockFlags |= 262144;
            msg = new StringBuffer().append(msg).append(texts[7]).append('|').toString();
        }
        // Scorers are walked from the end. Null entries and away-side entries are passed over
        // without breaking the run; a different home scorer restarts the count at 1.
        if ((unlockFlags & 524288) == 0) {
            // three entries in a row by the same home-side scorer
            int run = 0;
            Match last = null;
            int length = GameState.scorers.length;
            while (true) {
                // The post-decrement loop visits indices length-1 down to 0.
                if (length-- <= 0) {
                    break;
                }
                Match candidate;
                if ((candidate = GameState.scorers[length]) != null && candidate.side == 0) {
                    if (candidate != last) {
                        run = 1;
                        last = candidate;
                    } else if (++run == 3) {
                        unlockFlags |= 524288;
                        msg = new StringBuffer().append(msg).append(texts[8]).append('|').toString();
                        break;
                    }
                }
            }
        }
        if (finalCheck) {
            int flag;
            if (gameMode != 9) {
                // Outside mode 9, a win means slot 0 finished at the top. In mode 9 it means
                // reaching a round target, which is 3 lower when competitionType is above 5.
                flag = rankOrder[0] == 0 ? 1 : 0;
            } else if (competitionType > 5) {
                flag = standings[0] == roundCount - 3 ? 1 : 0;
            } else {
                flag = standings[0] == roundCount ? 1 : 0;
            }
            if (flag != 0) {
                if ((unlockFlags & 1048576) == 0) {
                    unlockFlags |= 1048576;
                    msg = new StringBuffer().append(msg).append(texts[10]).append('|').toString();
                }
                // This unlock also needs options[1][0] to equal 3 at the moment of the check.
                if ((unlockFlags & 65536) == 0 && options[1][0] == 3) {
                    unlockFlags |= 65536;
                    msg = new StringBuffer().append(msg).append(texts[9]).append('|').toString();
                }
                if (gameMode == 9) {
                    // The chains use else-if, so a single check grants at most one team unlock per
                    // mode.
                    if ((unlockFlags & 512) == 0 && competitionType == 2) {
                        unlockFlags |= 512;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(9, -1)).toString();
                    } else if ((unlockFlags & 2048) == 0 && competitionType == 1) {
                        unlockFlags |= 2048;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(11, -1)).toString();
                    } else if ((unlockFlags & 4096) == 0 && competitionType == 4) {
                        unlockFlags |= 4096;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(12, -1)).toString();
                    } else if ((unlockFlags & 2) == 0 && competitionType == 3) {
                        unlockFlags |= 2;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(1, -1)).toString();
                    } else if ((unlockFlags & 256) == 0 && competitionType == 5) {
                        unlockFlags |= 256;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(8, -1)).toString();
                    } else if ((unlockFlags & 1024) == 0 && competitionType == 6) {
                        unlockFlags |= 1024;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(10, -1)).toString();
                    } else if ((unlockFlags & 64) == 0 && competitionType == 7) {
                        unlockFlags |= 64;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(6, -1)).toString();
                    } else if ((unlockFlags & 128) == 0 && competitionType == 8) {
                        unlockFlags |= 128;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(7, -1)).toString();
                    }
                } else if (gameMode == 8) {
                    if ((unlockFlags & 1) == 0 && competitionType == 7) {
                        unlockFlags |= 1;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(0, -1)).toString();
                    } else if ((unlockFlags & 4) == 0 && competitionType == 1) {
                        unlockFlags |= 4;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(2, -1)).toString();
                    } else if ((unlockFlags & 8) == 0 && competitionType == 2) {
                        unlockFlags |= 8;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(3, -1)).toString();
                    } else if ((unlockFlags & 16) == 0 && competitionType == 3) {
                        unlockFlags |= 16;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(4, -1)).toString();
                    } else if ((unlockFlags & 32) == 0 && competitionType == 4) {
                        unlockFlags |= 32;
                        msg = new StringBuffer().append(msg).append(unlockedTeamNames(5, -1)).toString();
                    }
                } else if ((unlockFlags & 32768) == 0 && competitionType == 5) {
                    unlockFlags |= 32768;
                    msg = new StringBuffer().append(msg).append(unlockedTeamNames(15, -1)).toString();
                } else if ((unlockFlags & 24576) == 0 && competitionType == 7) {
                    unlockFlags |= 24576;
                    msg = new StringBuffer().append(msg).append(unlockedTeamNames(13, 14)).toString();
                }
                titleTextId = 42;
                // A state change shifts the history: savedReturnState takes returnState and returnState
                // takes nextState before the new state is set.
                savedReturnState = returnState;
                returnState = nextState;
                nextState = 49;
            }
        } else if (round == roundCount && gameMode == 10) {
            // The away side finishes when slot 0 sits in either of the first two places; the home
            // side finishes when it sits in place 8 or 9.
            if (!firstDivision && (rankOrder[0] == 0 || rankOrder[1] == 0)) {
                promotionPending = true;
                titleTextId = 42;
                savedReturnState = returnState;
                returnState = nextState;
                nextState = 49;
            } else if (firstDivision && (rankOrder[9] == 0 || rankOrder[8] == 0)) {
                promotionPending = true;
                titleTextId = 290;
                savedReturnState = returnState;
                returnState = nextState;
                nextState = 49;
            }
        }
        // New unlocks are saved at once. The unlock message state 50 is queued only when no end
        // state 49 is already pending.
        if (unlockFlags != oldFlags) {
            saveSettings();
            unlockMessage = new StringBuffer().append(texts[5]).append('|').append(msg).toString();
            if (nextState != 49) {
                titleTextId = 42;
                savedReturnState = returnState;
                returnState = nextState;
                nextState = 50;
            }
        }
    }

    private static final int readShort(int offset, int index) {
        // One count byte is skipped, then the value is read as a 2-byte big-endian short. For
        // example, index 3 reads offset+7 and offset+8.
        int pos = offset + 1 + (index << 1);
        return (resourceData[pos++] & 255) << 8 | resourceData[pos] & 255;
    }

    private static final void drawHeader(int y, int limit) {
        int h;
        // Once the animation exceeds limit, the panel stays at limit and the clip shrinks to
        // limit-2.
        if (textBlockHeight > limit) {
            h = limit;
            clipHeight = limit - 2;
        } else {
            h = textBlockHeight + 10;
            clipHeight = 416;
        }
        graphics.setColor(13948852);
        graphics.fillRect(0, y, 352, h);
        drawDivider(0, y + h, 352);
    }

    private static final void drawHelpText(int y, int limit) {
        drawHeader(y, limit);
        drawWrappedText(texts[helpTextId], '|', 176, textTop + 1, Graphics.TOP | Graphics.HCENTER);
    }

    private static final void setControlsHelp(int row, int col) {
        // controlsHelpPages holds [base, count] pairs, four ints per row and two per column. For example,
        // row 2, column 2 gives index 6.
        int idx = (row - 1 << 2) + (col - 1 << 1);
        int limit = controlsHelpPages[idx + 1];
        // subSelection is clamped to the count of that pair, so base + subSelection stays within the
        // pair's labels.
        if (subSelection >= limit) {
            subSelection = limit - 1;
        }
        helpTextId = controlsHelpPages[idx] + subSelection;
        textBlockHeight = measureBlock(texts[helpTextId], '|');
        textTop = 110;
        timer = 24;
    }

    private static final void setHelpText(int item, int unused) {
        helpTextId = item;
        textBlockHeight = measureBlock(texts[helpTextId], '|');
        textTop = 94;
        timer = 24;
    }

    private static final void setHowToPlayText(int type) {
        switch (helpTextId = options[10][type]) {
            case 155:
                // Entry 155 takes a height derived from lineHeight. Entry 159 stacks three text
                // blocks with 16 px gaps between them.
                textBlockHeight = 16 + lineHeight * 3;
                break;
            case 159:
                textBlockHeight = measureBlock(texts[159], '|') + 16 + measureBlock(texts[160], '|') + 16 + measureBlock(texts[161], '|');
                break;
            default:
                textBlockHeight = measureBlock(texts[helpTextId], '|');
                break;
        }
        textTop = 94;
        timer = 24;
    }

    /**
     * Returns the group of the lowest set bit: bit 0 gives 0, bits 1–2 give 1, bits 3–5 give 2 and
     * bits 6–7 give 3. With none of these set it also returns 0.
     */
    private static final int positionGroup(int flags) {
        if ((flags & 1) != 0) {
            return 0;
        }
        if ((flags & 6) != 0) {
            return 1;
        }
        if ((flags & 56) != 0) {
            return 2;
        }
        if ((flags & 192) != 0) {
            return 3;
        }
        return 0;
    }


  private static Image menuBarImage;
  private static short achievementFlags;
  private static byte savedCompetitions;
  public static AnimatedSprite font;
  private static AnimatedSprite dialogFont;
  private static int teamCount;
  private static boolean groupStage;
  private static int[] playerRecords;
  public static int messageStyle;

  // [0] and [1] hold the totals of both sides, [2..4] and [5..7] spread them over three slots per side
  private static final int[] simulateScore(int first, int second)
  {
    // Each side's weight is the third value of its three-int record in teamEntries, so the chance of a
    // win grows with it.
    int firstWeight = teamEntries[(first * 3 + 2)];
    int secondWeight = teamEntries[(second * 3 + 2)];
    int bonus;
    // One roll in six adds 0 to 2 to the range of the winner's margin, which allows a higher
    // score.
    if (FixedMath.random(6) == 5)
      bonus = FixedMath.random(3);
    else
      bonus = 0;
    int drawWeight;
    // A draw can only be rolled in modes 8 and 10, or otherwise when competitionType is above 5 and
    // round is below 3; elsewhere the roll is split between the two wins.
    if ((gameMode != 8) && (gameMode != 10) && ((competitionType <= 5) || (round >= 3)))
      drawWeight = 0;
    else
      drawWeight = firstWeight + secondWeight >> 1;
    int roll = FixedMath.random(firstWeight + secondWeight + drawWeight);
    int firstCount;
    int secondCount;
    if (roll < firstWeight)
    {
      secondCount = FixedMath.random(2);
      // The winner always has at least one more than the loser; with no bonus and a loser on 1,
      // the winner scores 2 or 3.
      firstCount = secondCount + 1 + FixedMath.random(3 - secondCount + bonus);
    }
    else if (roll < firstWeight + secondWeight)
    {
      firstCount = FixedMath.random(2);
      secondCount = firstCount + 1 + FixedMath.random(3 - firstCount + bonus);
    }
    else
    {
      // A draw is always 0-0 or 1-1.
      secondCount = firstCount = FixedMath.random(2);
    }
    int[] counts = new int[8];
    counts[0] = firstCount;
    counts[1] = secondCount;
    if (firstCount != 0)
    {
      int left = firstCount;
      while (left-- > 0)
        counts[(2 + FixedMath.random(3))] += 1;
    }
    if (secondCount != 0)
    {
      int left = secondCount;
      while (left-- > 0)
        counts[(5 + FixedMath.random(3))] += 1;
    }
    return counts;
  }

  // orders the entries from..to by points, then difference, then scored
  private static final void rankTeams(int from, int to)
  {
    int taken = 0;
    // The used entries are marked in an int bitmask, so indices must stay below 32.
    for (int n = from; to != n; n++)
    {
      short bestPoints = -1;
      // The difference starts at -128, so an entry whose difference is below that can only be
      // picked as the first candidate.
      short bestDiff = -128;
      short bestScored = -1;
      int best = -1;
      for (int i = from; to != i; i++)
        if ((taken & 1 << i) == 0)
        {
          // Each entry takes 16 shorts: 0 points, 1 won, 2 drawn, 3 lost, 4 scored, 5 conceded, 6
          // difference, 7 the goals of the last game.
          int base = i << 4;
          short points = standings[(0 + base)];
          short diff = standings[(6 + base)];
          short scored = standings[(4 + base)];
          if (points > bestPoints)
          {
            bestPoints = points;
            bestDiff = diff;
            bestScored = scored;
            best = i;
          }
          else if (points == bestPoints)
          {
            bestPoints = points;
            if (diff > bestDiff)
            {
              bestDiff = diff;
              bestScored = scored;
              best = i;
            }
            else if (diff == bestDiff)
            {
              bestDiff = diff;
              if (scored > bestScored)
              {
                bestScored = scored;
                bestPoints = points;
                best = i;
              }
            }
          }
        }
      // If every remaining entry ties with the sentinels, best stays -1 and shifting by it sets
      // bit 31 of taken.
      rankOrder[n] = (byte)best;
      taken |= 1 << best;
    }
  }

  /**
   * home and away are base offsets into standings, that is the entry index times 16, not the
   * entry indices themselves.
   */
  private static final void recordResult(int home, int away, short homeGoals, short awayGoals)
  {
    standings[(7 + home)] = homeGoals;
    standings[(7 + away)] = awayGoals;
    standings[(4 + home)] += homeGoals;
    standings[(5 + home)] += awayGoals;
    standings[(6 + home)] += homeGoals;
    standings[(6 + home)] -= awayGoals;
    standings[(4 + away)] += awayGoals;
    standings[(5 + away)] += homeGoals;
    standings[(6 + away)] += awayGoals;
    standings[(6 + away)] -= homeGoals;
    if (homeGoals > awayGoals)
    {
      standings[(1 + home)] += 1;
      // A win gives 3 points and a draw gives 1 point to each side, the same as readStandings uses for
      // its points.
      standings[(0 + home)] += 3;
      standings[(3 + away)] += 1;
    }
    else if (awayGoals > homeGoals)
    {
      standings[(1 + away)] += 1;
      standings[(0 + away)] += 3;
      standings[(3 + home)] += 1;
    }
    else
    {
      standings[(2 + away)] += 1;
      standings[(0 + away)] += 1;
      standings[(2 + home)] += 1;
      standings[(0 + home)] += 1;
    }
  }

  private static final void deleteSaves(boolean all)
  {
    if ((gameMode == 9) || (all))
    {
      savedCompetitions = ((byte)(savedCompetitions & 0xFFFFFFFD));
      cupSaveSize = 0;
      deleteRecord("cup");
    }
    if ((gameMode == 8) || (all))
    {
      savedCompetitions = ((byte)(savedCompetitions & 0xFFFFFFFE));
      leagueSaveSize = 0;
      deleteRecord("lg");
    }
    if ((gameMode == 10) || (all))
    {
      savedCompetitions = ((byte)(savedCompetitions & 0xFFFFFFFB));
      multiLeagueSaveSize = 0;
      deleteRecord("ml");
    }
    saveSettings();
  }

  private static final boolean advanceFromGroups()
  {
    int shift;
    int k;
    // This only goes ahead if entry 0 is first or second in rankOrder; otherwise nothing changes
    // and false is returned.
    if (rankOrder[0] == 0)
    {
      shift = 0;
    }
    else
    {
      if (rankOrder[1] == 0)
        shift = 1;
      else
        return false;
    }
    int half = teamCount >> 1;
    options[12][0] = 1;
    int[] picked = new int[half];
    int m = 0;
    // Each group of 8 places keeps four entries, two for each half of the picked array, so
    // teamCount must be a multiple of 8.
    for (int n = 0; n < teamCount; n += 8)
    {
      picked[(m + 0)] = rankOrder[(0 + n + shift)];
      picked[(m + 1)] = rankOrder[(5 + n - shift)];
      // When entry 0 came second, shift is 1 and the pairing swaps, so entry 0 always ends up in
      // picked[0].
      picked[(m + (half >> 1) + 0)] = rankOrder[(1 + n - shift)];
      picked[(m + (half >> 1) + 1)] = rankOrder[(4 + n + shift)];
      m += 2;
    }
    String[] names = new String[half];
    int[] values = new int[half * 3];
    k = 0;
    for (int i = 0; i < half; i++)
    {
      int index = picked[i];
      names[i] = teamNames[index];
      values[(k++)] = teamEntries[(index * 3 + 0)];
      values[(k++)] = teamEntries[(index * 3 + 1)];
      values[(k++)] = teamEntries[(index * 3 + 2)];
    }
    teamNames = names;
    teamEntries = values;
    teamCount = half;
    // This holds only two shorts per entry, not 16 as in the table layout, so the per-entry
    // offsets used elsewhere no longer fit it.
    standings = new short[half << 1];
    groupStage = false;
    return true;
  }

  private static final void drawBracketPath(int x, int y, int step, int node, int depth, boolean mirrored)
  {
    // The count for a node is read at node*2. Every time a bit of node is set, the line goes up,
    // and each step doubles the height of the last.
    int count = standings[0 + (node << 1)];
    if (count > 0)
    {
      graphics.setColor(16711680);
      for (int i = 0; i < count; i++)
        if (i >= depth)
        {
          if (!mirrored)
            graphics.fillRect(x, y, 35, 1);
          else
            graphics.fillRect(x - 35, y, 35, 1);
        }
        else
        {
          if (mirrored)
            x -= 7;
          graphics.fillRect(x, y, 7, 1);
          if (!mirrored)
            x += 7;
          if ((node & 1 << i) != 0)
          {
            graphics.drawLine(x, y, x, y - step);
            y -= step;
          }
          else
          {
            graphics.drawLine(x, y, x, y + step);
            y += step;
          }
          step <<= 1;
        }
    }
  }

  private static final void drawBracket(int x, int y, int node, int level, int depth, boolean mirrored)
  {
    // The span halves at each level, e.g. 120, 60, 30, so the branches of a deeper level fit
    // inside their parent.
    int span = 120 >> level;
    int top = y - (span >> 1);
    int bottom = y + (span >> 1);
    graphics.setColor(4868927);
    graphics.drawLine(x, top, x, bottom);
    if (!mirrored)
      x -= 7;
    graphics.fillRect(x, top, 7, 1);
    graphics.fillRect(x, bottom, 7, 1);
    if (mirrored)
      x += 7;
    int child = node << 1;
    if (++level >= depth)
    {
      if (mirrored)
        child += (1 << depth);
      drawBracketPath(x, top, span >> 1, child, depth, mirrored);
      drawBracketPath(x, bottom, span >> 1, child + 1, depth, mirrored);
      if (!mirrored)
        x -= 31;
      drawCrest(x, top - 9, teamEntries[(child * 3 + 1)]);
      drawCrest(x, bottom - 9, teamEntries[((child + 1) * 3 + 1)]);
    }
    else
    {
      drawBracket(x, top, child, level, depth, mirrored);
      drawBracket(x, bottom, child + 1, level, depth, mirrored);
    }
  }

  private static final byte[] roundRobinPairs(int count)
  {
    int total = count << 1;
    byte[] firstHalf = new byte[count];
    byte[] secondHalf = new byte[count];
    byte[] pairs = new byte[total];
    // The rotation starts after round and wraps from total back to 1, so 0 only ever appears
    // once, as the first element.
    byte b = (byte)(round + 1);
    firstHalf[0] = 0;
    for (int i = 1; i < count; i++)
    {
      firstHalf[i] = b++;
      if (b == total)
        b = 1;
    }
    int j = count;
    while (j-- > 0)
    {
      secondHalf[j] = b++;
      if (b == total)
        b = 1;
    }
    for (int i = 0; i < count; i++)
    {
      pairs[(i << 1)] = firstHalf[i];
      pairs[((i << 1) + 1)] = secondHalf[i];
    }
    return pairs;
  }

  private static final int readStandings(byte[] data, int offset)
  {
    for (int i = 0; teamCount != i; i++)
    {
      short won = (short)(data[(offset++)] & 0xFF);
      short drawn = (short)(data[(offset++)] & 0xFF);
      // Scored and conceded are stored big-endian in two bytes each. Won and drawn take one
      // unsigned byte each, so any value above 255 is lost when saving.
      short scored = (short)((data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF);
      short conceded = (short)((data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF);
      int j = i << 4;
      standings[(1 + j)] = won;
      standings[(2 + j)] = drawn;
      standings[(4 + j)] = scored;
      standings[(5 + j)] = conceded;
      // Losses, points and difference are not stored but worked out again, with round used as
      // the number of games played.
      standings[(3 + j)] = (short)(round - won - drawn);
      standings[(0 + j)] = (short)(won * 3 + drawn);
      standings[(6 + j)] = (short)(scored - conceded);
    }
    return offset;
  }

  private static final int writeStandings(byte[] data, int offset)
  {
    for (int i = 0; teamCount != i; i++)
    {
      int j = i << 4;
      // This must write fields in the same order and widths that readStandings reads: 6 bytes per
      // entry.
      data[(offset++)] = (byte)standings[(1 + j)];
      data[(offset++)] = (byte)standings[(2 + j)];
      int k = standings[(4 + j)];
      data[(offset++)] = (byte)(k >> 8);
      data[(offset++)] = (byte)k;
      k = standings[(5 + j)];
      data[(offset++)] = (byte)(k >> 8);
      data[(offset++)] = (byte)k;
    }
    return offset;
  }

  private static final void applyPlayerStatus()
  {
    if (playerRecords != null)
    {
      int team = teamEntries[0];
      int j = playerRecords.length;
      while (j-- > 0)
      {
        int entry = playerRecords[j];
        byte status;
        // Bits 4..19 of an entry hold the team and bits 20..22 the status. A status with bit 4
        // set, or with both of the low two bits set, marks a player as unavailable.
        if ((((entry & 0xFFFF0) >> 4) == team) && ((status = (byte)((entry & 0x700000) >> 20)) != 0))
        {
          int number = entry & 0xF;
          int n = 16;
          while (n-- > 0)
          {
            Match player = squadPlayers[n];
            if (number == player.number)
            {
              player.cardFlags = status;
              if (((status & 0x4) == 4) || ((status & 0x3) == 3))
                player.unavailable = true;
              break;
            }
          }
        }
      }
    }
    // Each starting slot's position index lies at base + slot*3 - 1 in formationLayouts, and each layout
    // takes 32 bytes.
    int base = formationIndex(0) << 5;
    // replace each unavailable starter with a free substitute, widening the position mask on every pass
    for (int slot = 0; slot < 11; slot++)
    {
      if (squadPlayers[slot].unavailable)
      {
        int mask = 0;
        for (int pass = 0; pass < 3; pass++)
        {
          if (pass == 0)
          {
            if (slot == 0)
              mask = 1;
            else
              mask = 1 << formationLayouts[(base + slot * 3 - 1)];
          }
          else if (pass == 1)
          {
            // The second pass widens the mask to the whole position group (0xC0, 0x38 or 0x06).
            // The third pass takes anyone who is available.
            if ((mask & 0xC0) != 0)
              mask = 192;
            else if ((mask & 0x38) != 0)
              mask = 56;
            else
              mask = 6;
          }
          else
          {
            mask = -1;
          }
          for (int n = 11; n < 16; n++)
          {
            Match bench = squadPlayers[n];
            if ((!bench.unavailable) && ((bench.roleMask & mask) != 0))
            {
              swapPlayers(slot, n);
              // Setting pass to 3 ends the search once a swap has been made.
              pass = 3;
              break;
            }
          }
        }
      }
    }
  }

  private static final void prunePlayerRecords(boolean clearOpen)
  {
    int length = playerRecords.length;
    int kept = 0;
    for (int j = 0; j < length; j++)
    {
      int entry = playerRecords[j];
      byte status;
      if (clearOpen && (((status = (byte)((entry & 0x700000) >> 20)) & 0x4) != 4) && ((status & 0x3) != 3))
        entry &= -7340033;
      if ((entry & 0xFFF00000) != 0)
        playerRecords[(kept++)] = entry;
    }
    int[] compacted = new int[kept];
    System.arraycopy(playerRecords, 0, compacted, 0, kept);
    playerRecords = compacted;
  }

  // entries keep the player key in the low 20 bits, status flags in bits 20-22 and a count from bit 23
  private static final void recordMatchPlayers()
  {
    int homeTeam = matchTeams[0][0];
    int awayTeam = matchTeams[1][0];
    // Scorers are only counted when scorers[0] is set, and their number is taken to be the sum of
    // both scores.
    int extra = GameState.scorers[0] != null ? GameState.scores[0] + GameState.scores[1] : 0;
    for (int n = 0; extra + 16 != n; n++)
    {
      int key;
      int value;
      if (n < 16)
      {
        key = (homeTeam << 4) + squadPlayers[n].number;
        int status = squadPlayers[n].cardFlags;
        if (status == 0)
          continue;
        int flags;
        if (((status & 0x4) != 4) && ((status & 0x3) != 3))
        {
          if ((status & 0x10) != 0)
          {
            flags = 4;
          }
          else
          {
            if ((status & 0x1) != 0)
              status |= 0x2;
            if ((status & 0x8) != 0)
              flags = status | 0x1;
            else
              flags = status & 0xFFFFFFFE;
          }
        }
        else
        {
          flags = 0;
        }
        // Bits 3 and 4 are cleared before shifting, so they never spill into the count field that
        // starts at bit 23.
        value = (flags & 0xFFFFFFE7) << 20;
      }
      else
      {
        Match scorer = GameState.scorers[(n - 16)];
        if (scorer.side == 0)
          key = (homeTeam << 4) + scorer.number;
        else
          key = (awayTeam << 4) + scorer.number;
        // This is 1<<23, so every listed scorer adds one to that player's count.
        value = 8388608;
      }
      if (playerRecords != null)
      {
        int length = playerRecords.length;
        int i = length;
        while (i-- > 0)
        {
          if ((playerRecords[i] & 0xFFFFF) != key)
            continue;
          if (n < 16)
          {
            // For squad players only the status bits are replaced, so their counts are kept.
            playerRecords[i] &= -7340033;
            playerRecords[i] |= value;
          }
          else
          {
            playerRecords[i] += value;
          }
          break;
        }
        if (i < 0)
        {
          int[] old = playerRecords;
          playerRecords = new int[length + 1];
          System.arraycopy(old, 0, playerRecords, 0, length);
          playerRecords[length] = (value | key);
        }
        continue;
      }
      playerRecords = new int[1];
      playerRecords[0] = (value | key);
    }
  }

  private static final void addSimulatedGoals(int[] counts, int first, int second)
  {
    if ((counts[0] == 0) && (counts[1] == 0))
      return;
    int size = playerRecords == null ? 0 : playerRecords.length;
    int firstTeam = teamEntries[(first * 3 + 0)];
    int secondTeam = teamEntries[(second * 3 + 0)];
    for (int i = 0; i < 6; i++)
    {
      int amount = counts[(i + 2)];
      if (amount != 0)
      {
        int key;
        if (i < 3)
          key = (firstTeam << 4) + 10 - i;
        else
          key = (secondTeam << 4) + 10 - (i - 3);
        int index;
        for (index = 0; index < size; index++)
          if ((playerRecords[index] & 0xFFFFF) == key)
          {
            // The count at bit 23 has no upper limit, and once it passes bit 31 the value turns
            // negative.
            playerRecords[index] += (amount << 23);
            break;
          }
        if (index == size)
        {
          int[] old = playerRecords;
          size++;
          playerRecords = new int[size];
          if (index != 0)
            System.arraycopy(old, 0, playerRecords, 0, index);
          playerRecords[index] = (key | amount << 23);
        }
      }
    }
  }

  // moves the entry with the lowest count to the end of each remaining range
  private static final void sortScorers()
  {
    int i = playerRecords.length;
    while (i-- > 1)
    {
      int j = i;
      // Unsigned shifts keep counts whose top bit is set from reading as negative.
      int k = playerRecords[j] >>> 23;
      int m = i;
      while (m-- > 0)
      {
        int n = playerRecords[m] >>> 23;
        if (k > n)
        {
          k = n;
          int swap = playerRecords[j];
          playerRecords[j] = playerRecords[m];
          playerRecords[m] = swap;
        }
      }
    }
  }

  public static final void setMessage(String text, int style)
  {
    messageText = text;
    messageStyle = style;
    switch (style)
    {
    case 1:
    case 2:
      messageTimer = 24;
      break;
    case 3:
      messageTimer = 54;
      break;
    default:
      // The default length grows with framesPerSecond beyond the 24 frames used for the opening and
      // closing stages.
      messageTimer = framesPerSecond + 24;
    }
  }

  public static final void drawMessage(int tick)
  {
    if (0 == messageTimer)
      return;
    // Style 3 runs 24 frames longer, so the offset pushes its open and close stages to the end of
    // its 54 frames.
    int offset = messageStyle == 3 ? 24 : 0;
    if (messageTimer - offset <= 24)
    {
      int full;
      switch (messageStyle)
      {
      case 1:
        full = 39;
        break;
      case 3:
        full = 55;
        break;
      default:
        full = 30;
      }
      int height;
      if (messageTimer - offset >= 21)
        height = (24 - messageTimer + offset) * full / 3;
      else if (3 < messageTimer)
        height = full;
      else
        height = messageTimer * full / 3;
      int top = 208 - (height >> 1);
      int bottom = top + height;
      for (int y = top; y < bottom; y += 2)
        graphics.drawImage(backdrop, 0, y, Graphics.TOP | Graphics.LEFT);
      if ((3 < messageTimer) && (messageTimer - offset < 21))
      {
        int lineWidth;
        if (messageTimer - offset >= 18)
          lineWidth = (21 - messageTimer + offset << 7) / 3;
        else if (6 < messageTimer)
          lineWidth = 128;
        else
          lineWidth = (messageTimer - 3 << 7) / 3;
        graphics.setColor(13028242);
        graphics.fillRect(352 - lineWidth, top - 1, lineWidth, 1);
        graphics.fillRect(0, bottom, lineWidth, 1);
        graphics.fillRect(352 - lineWidth + 8, top - 3, lineWidth, 1);
        graphics.fillRect(0, bottom + 2, lineWidth - 8, 1);
        if ((6 < messageTimer) && (messageTimer - offset < 18))
          switch (messageStyle)
          {
          case 1:
            graphics.drawImage(GameState.backgroundImage, 176, 208, Graphics.VCENTER | Graphics.HCENTER);
            break;
          case 3:
          {
            // Or-ing with 1 makes the left offset odd, so both icons stay apart.
            int leftY = top + (lineHeight | 1);
            int rightY = bottom - 1 - lineHeight;
            graphics.drawImage(homeCrest, 18, leftY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(awayCrest, 334, rightY, Graphics.VCENTER | Graphics.HCENTER);
            drawText(selectedTeamNames[0], 36, leftY, Graphics.VCENTER | Graphics.LEFT);
            drawText(selectedTeamNames[2], 316, rightY, Graphics.VCENTER | Graphics.RIGHT);
            break;
          }
          default:
            setFont(dialogFont, dialogFontMap);
            drawText(messageText, 176, 208, Graphics.VCENTER | Graphics.HCENTER);
            setFont(font, fontMap);
          }
      }
    }
    if (!GameState.paused)
      messageTimer -= 1;
  }

  private static void drawDialogPanel(int x, int y, int anchor)
  {
    graphics.drawImage(dialogImage, x, y, anchor);
  }

  private static final void drawPanel(int x, int y, int edge, int width, int flags)
  {
    // k is the width left for the middle after one edge and the 39-pixel corner image. Setting
    // flag 2 takes away room for the second corner and edge.
    int k = width - edge - 39;
    if ((flags & 0x1) != 0)
    {
      drawDivider(x, y, width);
      y += 3;
    }
    else
    {
      drawDivider(x, y + 28, width);
    }
    if ((flags & 0x2) != 0)
      k -= (edge + 39);
    graphics.setColor(7042411);
    if ((flags & 0x1) != 0)
      graphics.fillRect(x, y, edge, 2);
    else
      graphics.fillRect(x, y + 26, edge, 2);
    int j = x + edge;
    if ((flags & 0x1) != 0)
      graphics.drawRegion(menuBarImage, 0, 0, 39, 28, 1, j, y, Graphics.TOP | Graphics.LEFT);
    else
      graphics.drawImage(menuBarImage, j, y, Graphics.TOP | Graphics.LEFT);
    j += 39;
    graphics.setColor(7042411);
    graphics.fillRect(j, y, k, 28);
    graphics.setColor(9016201);
    if ((flags & 0x1) != 0)
      graphics.fillRect(j, y + 28 - 2, k, 2);
    else
      graphics.fillRect(j, y, k, 2);
    if ((flags & 0x2) != 0)
    {
      int i = j + k;
      // The flags value is passed as the region transform, so the right corner's transform is made
      // of the same bits.
      graphics.drawRegion(menuBarImage, 0, 0, 39, 28, flags, i, y, Graphics.TOP | Graphics.LEFT);
      i += 39;
      if ((flags & 0x1) != 0)
        graphics.fillRect(i, y, edge, 2);
      else
        graphics.fillRect(i, y + 26, edge, 2);
    }
  }


    private static Image[] homeKitImages;
    private static Image[] awayKitImages;
    private static Image cupImage;
    private static byte[] fixtures;
    private static int matchCount;
    private static boolean eliminated;
    private static int bracketDepth;
    private static int[] otherDivision;
    private static String noticeText;
    private static int listStart;
    private static int listEnd;
    private static boolean showEnergy;
    private static int highlightColor;
    public static int pendingSubs;
    private static int titleY;
    private static int smallTitleY;
    private static boolean tipTraining;

    private static final void drawLineupScreen() {
        if (repaintFlags != 0) {
            drawBackground();
            drawCenteredLabel(16, smallTitleY);
        }

        // all cards
        drawFormation(homeFormation, 57, 64, 1 << selectedIndex | 1 << firstPick, false);

        // stage info
        drawPanel(105, 37, 20, 247, 0);
        graphics.drawImage(homeCrest, 256, 41, Graphics.TOP | Graphics.LEFT);
        drawText(selectedTeamNames[1], 332, 51, Graphics.VCENTER | Graphics.RIGHT);

        // reset list panel
        graphics.setColor(0);
        graphics.fillRect(10, 107, 210, 282);

        // scrolling arrow up
        if (listStart > 0) {
            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 214, 93, Graphics.TOP | Graphics.RIGHT);
        }

        // scrolling arrow down
        if (listEnd < 16) {
            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 214, 391, Graphics.TOP | Graphics.RIGHT);
        }

        int y = 108;
        for (int index = listStart; index < listEnd; index++) {
            int background = 3883323;
            if ((index & 1) != 0) {
                background = 6648165;
            }

            // background color of the row
            int card_fill;
            if (selectedIndex != index) {
                if (firstPick == index) {
                    card_fill = 8766418;
                } else if ((index & 1) != 0) {
                    if (index < 11) {
                        card_fill = 11251334;
                    } else {
                        card_fill = 7580020;
                    }
                } else if (index < 11) {
                    card_fill = 13948852;
                } else {
                    card_fill = 9553549;
                }
            } else {
                card_fill = highlightColor;
                Match partner;
                if ((partner = squadPlayers[selectedIndex].swapPartner) != null) {
                    // linked card panel
                    graphics.setColor(0);
                    graphics.fillRect(115, 70, 193, 22);
                    drawRoleBadge(partner.roleMask, 116, 71);
                    // The partner panel takes the fill color of the opposite side from the
                    // selected card.
                    if (selectedIndex < 11) {
                        graphics.setColor(9553549);
                    } else {
                        graphics.setColor(13948852);
                    }
                    graphics.fillRect(157, 71, 150, 20);
                    drawText(partner.name, 232, 81, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

            // portrait
            graphics.setColor(background);
            graphics.fillRect(11, y, 20, 20);
            graphics.setClip(12, y + 1, 18, 18);
            // The portrait strip holds 18-pixel frames side by side. The clip rectangle shows one
            // frame, and the strip is shifted left by frame * 18.
            graphics.drawImage(portraitsImage, 12 - squadPlayers[index].appearance * 18, y + 1, Graphics.TOP | Graphics.LEFT);
            // The clip is restored to the full 352x416 screen so later drawing is not cut off.
            graphics.setClip(0, 0, WIDTH, HEIGHT);

            if (!showEnergy) {
                if (index < 11) {
                    drawRoleBadge(homeFormation[index * 3 + 2], 32, y);
                } else {
                    drawRoleBadge(squadPlayers[index].roleMask, 32, y);
                }
            } else {
                // energy bar
                graphics.setColor(2894892);
                graphics.fillRect(32, y, 40, 20);
                graphics.setColor(12566463);
                graphics.fillRect(32, y + 6, 40, 7);
                // Below half energy (32768 out of 65536) the bar takes the warning color instead
                // of the normal one.
                if (squadPlayers[index].fitness < 32768) {
                    graphics.setColor(13115938);
                } else {
                    graphics.setColor(3117877);
                }
                // Energy is a 16.16 fraction where 65536 means full, so 40 * energy >> 16 scales
                // it to the 40-pixel bar; for example, 32768 gives 20 pixels. Multiplication binds
                // tighter than the shift, so the product is formed first.
                graphics.fillRect(32, y + 6, 40 * squadPlayers[index].fitness >> 16, 7);
                graphics.setColor(0);
                graphics.drawRect(32, y + 6, 40, 7);
            }

            // card name
            graphics.setColor(card_fill);
            graphics.fillRect(73, y, 146, 20);
            drawText(squadPlayers[index].name, 76, y + 10, Graphics.VCENTER | Graphics.LEFT);

            byte cardState;
            int nStatus;
            // The state bits are tested in priority order, so 0x10 outweighs 4, and 4 outweighs
            // the low two bits. The resulting code's bits drive both icons below.
            if ((cardState = squadPlayers[index].cardFlags) == 0) {
                nStatus = 0;
            } else if ((cardState & 0x10) != 0) {
                nStatus = 2;
            } else if ((cardState & 4) != 0) {
                nStatus = 3;
            } else if ((cardState & 3) == 0) {
                nStatus = 4;
            } else if ((cardState & 8) != 0) {
                nStatus = 21;
            } else if ((cardState & 3) == 3) {
                nStatus = 29;
            } else {
                nStatus = 5;
            }

            // card state icon
            if ((nStatus & 6) != 0 && ((nStatus & 1) == 0 || (frameCount & 6) != 0)) {
                graphics.setColor((nStatus & 2) != 0 ? 16711680 : 16770048);
                // The marker is centered vertically in the 20-pixel row: (20 - lineHeight) >> 1
                // is the top margin.
                graphics.fillRect(207, y + (20 - lineHeight >> 1), 10, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(207, y + (20 - lineHeight >> 1), 9, lineHeight - 1);
            }

            // next game indicator
            if ((nStatus & 0x10) != 0 && ((nStatus & 8) == 0 || (frameCount & 6) != 0)) {
                graphics.setColor(16770048);
                graphics.fillRect(205, y + (20 - lineHeight >> 1) + 2, 10, lineHeight);
                graphics.setColor(0);
                graphics.drawRect(205, y + (20 - lineHeight >> 1) + 2, 9, lineHeight - 1);
            }

            y += 20;
        }

        // status panel
        drawFramedBox(232, 107, 110, 100);

        // comparison
        if (firstPick != -1) {
            drawStatCompare(squadPlayers[firstPick], squadPlayers[selectedIndex]);
        } else {
            drawStatCompare(null, squadPlayers[selectedIndex]);
        }

        // attribute panel
        graphics.setColor(13948852);
        graphics.fillRect(262, 284, 50, 105);
        graphics.setColor(0);
        graphics.drawRect(262, 284, 49, 104);

        int iconY = 288;
        drawRoleBadge(squadPlayers[selectedIndex].roleMask, 267, 288);

        // up to three trait icons, empty slots once the bits run out
        int bit = 0;
        int shown = 0;
        // Three slots are always drawn. Once all 8 trait bits have been scanned, the remaining
        // slots are filled with blank boxes.
        while (shown < 3) {
            if (bit >= 8) {
                iconY += 25;
                graphics.setColor(10725237);
                graphics.fillRect(267, iconY, 40, 20);
                shown++;
            } else {
                int trait;
                // The icon id passed on is the isolated bit value itself, such as 4 for bit 2, not
                // the bit's position.
                if ((trait = squadPlayers[selectedIndex].roleMask & 1 << bit) != 0) {
                    iconY += 25;
                    drawRoleBadge(trait, 267, iconY);
                    shown++;
                }
            }
            bit++;
        }

        drawSoftkeys(false);

        // Key 0x100 leaves the screen by re-entering the current state. No other input is handled
        // on that frame.
        if ((keysPressed & 0x100) != 0) {
            nextState = previousState;
            return;
        }

        if ((keysPressed & 0x10) != 0) {
            // Moving up past the top of the 14-row window scrolls it by one row. At index 0 it
            // wraps to the last window, rows 2 to 15, and selects row 15.
            if (--selectedIndex < listStart) {
                if (listStart > 0) {
                    listStart--;
                    listEnd--;
                    return;
                }
                listEnd = 16;
                listStart = 16 - 14;
                selectedIndex = listEnd - 1;
                return;
            }
        } else if ((keysPressed & 0x20) != 0) {
            // Moving down past the window scrolls it, and at the end it wraps to rows 0 to 13 with
            // row 0 selected. The window always stays 14 rows tall over 16 cards.
            if (++selectedIndex >= listEnd) {
                if (listEnd < 16) {
                    listStart++;
                    listEnd++;
                    return;
                }
                listStart = 0;
                listEnd = 14;
                selectedIndex = 0;
                return;
            }
        } else {
            if ((keysPressed & 0xc) != 0) {
                showEnergy = !showEnergy;
                return;
            }
            if ((keysPressed & 1) != 0) {
                if (firstPick == -1) {
                    firstPick = selectedIndex;
                    highlightColor = 14802767;
                    return;
                }
                if (firstPick != selectedIndex) {
                    // Both indices fall on the same side of 11 here, so the two slots are moved
                    // with swapPlayers. Mixed sides take the pairing path below instead.
                    if ((firstPick < 11) ^ (selectedIndex >= 11)) {
                        swapPlayers(firstPick, selectedIndex);
                    } else {
                        Match starterPick;
                        Match benchPick;
                        // starterPick is always the card whose index is below 11 and benchPick the
                        // one at 11 or above, whichever order the player picked them in.
                        if (firstPick < 11) {
                            starterPick = squadPlayers[firstPick];
                            benchPick = squadPlayers[selectedIndex];
                        } else {
                            starterPick = squadPlayers[selectedIndex];
                            benchPick = squadPlayers[firstPick];
                        }

                        // A light card whose link is 2 is treated as the anchor side of a pair and
                        // cannot be paired again from here.
                        if (benchPick.swapMark == 2) {
                            return;
                        }

                        // locked cards can't be exchanged
                        if (starterPick.outOfPlay || benchPick.outOfPlay) {
                            return;
                        }

                        // With no GameState.pitchPlayers open, a cross-side pick swaps the two slots
                        // instead of linking them.
                        if (GameState.pitchPlayers == null) {
                            swapPlayers(firstPick, selectedIndex);
                        } else if (starterPick.swapPartner != null) {
                            // only the linked partner can release the link
                            if (benchPick.swapPartner != starterPick) {
                                return;
                            }
                            // Both sides are cleared together and the counter is decremented, so
                            // pendingSubs keeps matching the number of linked pairs.
                            starterPick.swapMark = 0;
                            starterPick.swapPartner = null;
                            benchPick.swapMark = 0;
                            benchPick.swapPartner = null;
                            pendingSubs--;
                        } else {
                            // At most three linked pairs may exist at once, and a light card that
                            // is already paired cannot take a second partner.
                            if (benchPick.swapPartner != null || pendingSubs >= 3) {
                                return;
                            }
                            starterPick.swapMark = 2;
                            starterPick.swapPartner = benchPick;
                            benchPick.swapMark = 1;
                            benchPick.swapPartner = starterPick;
                            pendingSubs++;
                        }
                    }
                }
                // Every path that reaches here ends the pick, including picking the same card
                // twice, so the next press of key 1 starts a new pick.
                firstPick = -1;
                highlightColor = 8766418;
            }
        }
    }

    // Moves the selection through a grid of the given width, wrapping at the edges
    // and scrolling a window of four rows.
    private static final void moveCursor(int limit, int width, int height) {
        // Moving right wraps to the start of the same row. In the partly filled last row it jumps
        // back limit % width cells; for example, with limit 10 and width 4, going right from 9
        // gives 8.
        if ((keysPressed & 8) != 0) {
            ++selectedIndex;
            if ((selectedIndex % width) == 0) {
                selectedIndex -= width;
            } else if (selectedIndex >= limit) {
                selectedIndex -= (limit % width);
            }
        } else if ((keysPressed & 4) != 0) {
            if ((selectedIndex % width) != 0) {
                --selectedIndex;
            } else {
                // Moving left from column 0 goes to the row's last column. In a short last row it
                // is pulled back to the last real item; for example, with limit 10 and width 4,
                // going left from 8 gives 11 minus 2, which is 9.
                selectedIndex += width - 1;
                if (selectedIndex >= limit) {
                    selectedIndex -= width - (limit % width);
                }
            }
        } else if ((keysPressed & 48) != 0) {
            if ((keysPressed & 16) != 0) {
                // Moving up from the top row wraps to the bottom row and clamps to the last item.
                // When more than four rows exist, the window jumps to show the last four.
                if (selectedIndex < width) {
                    selectedIndex = width * (height - 1) + selectedIndex;
                    if (height > 4) {
                        if (selectedIndex >= limit) {
                            selectedIndex = limit - 1;
                        }
                        listStart = (height - 4) * width;
                    } else {
                        if (selectedIndex >= limit) {
                            selectedIndex -= width;
                        }
                        listStart = 0;
                    }
                } else {
                    selectedIndex -= width;
                    if (selectedIndex < listStart) {
                        listStart -= width;
                    }
                }
            } else if ((keysPressed & 32) != 0) {
                selectedIndex += width;
                if (selectedIndex >= limit) {
                    // Moving down into the short last row's gap selects the last item. Past the
                    // grid it wraps to the top row and resets the window.
                    if ((height > 4) && (selectedIndex < (height * width))) {
                        selectedIndex = limit - 1;
                        listStart = (height - 4) * width;
                    } else {
                        selectedIndex %= width;
                        listStart = 0;
                    }
                } else if (selectedIndex >= listEnd) {
                    listStart += width;
                }
            }
            // The visible window is always four rows of width cells.
            listEnd = listStart + (width << 2);
        }
    }

    private static final void loadDisclaimer() {
        openResource("/i");
        buildGlyphMap(fontMap, 2336, 123);
        font = new AnimatedSprite(1, GameState.loadBytes(2459, 492), null);
        font.images[0] = GameState.loadImage(2951, 2341);
        font.regionData[0] = GameState.loadBytes(5292, 428);
        font.setFrame(0);
        setFont(font, fontMap);
        closeAndClear();

        noticeText = null;
        openResource("/disclaimer");
        if (dataStream != null) {
            try {
                // The buffer is sized by available(), and a single read is trusted to fill it.
                byte[] data = new byte[dataStream.available()];
                dataStream.read(data);
                noticeText = new String(data);
            } catch (IOException io) {}
        }
        closeAndClear();

        // A missing disclaimer file skips straight to state 3.
        if (noticeText == null) {
            nextState = 3;
            return;
        }

        // drop carriage returns, turn line feeds into '|' and wrap long lines
        int wordEnd = 0;
        int lineStart = 0;
        int length = noticeText.length();
        for (int i = 0; i < length; i++) {
            // Indices 13 and 10 are CR and LF. CR is removed and LF becomes '|', which serves as
            // the line break.
            if (noticeText.indexOf(13, i) == i) {
                length = (noticeText = noticeText.substring(0, i) + noticeText.substring(i + 1, length)).length();
            }
            if (noticeText.indexOf(10, i) == i) {
                length = (noticeText = noticeText.substring(0, i) + '|' + noticeText.substring(i + 1, length)).length();
                lineStart = i;
            } else if (noticeText.charAt(i) == ' ' || noticeText.charAt(i) == '|') {
                // At each space the text up to the next space is measured. If it would exceed 330
                // pixels, the previous space is replaced by '|'. If no space follows, nextSpace is
                // -1.
                int nextSpace = noticeText.indexOf(32, wordEnd + 1);
                if (measureText(noticeText.substring(lineStart, nextSpace)) > 330) {
                    lineStart = wordEnd;
                    noticeText = noticeText.substring(0, lineStart) + '|' + noticeText.substring(lineStart + 1, length);
                }
                wordEnd = nextSpace;
                i = nextSpace;
            }
        }

        timer = 54;
    }

    private static final void enterLanguageMenu() {
        int index, i;

        selectedIndex = 0;
        texts = fixedTexts;

        activeRows = new int[18];
        // Each row takes three ints: label id 22 to 27, a zero value and -1.
        for (i = 0; i < 6; ++i) {
            index = i * 3;
            activeRows[index] = i + 22;
            activeRows[index + 1] = 0;
            activeRows[index + 2] = -1;
        }
        setupMenu(-1, 1);
    }

    private static final void enterControlsPrompt() {
        int index, i;

        selectedIndex = 0;

        int[] data = options[4];
        // Element 0 of options[4] is skipped; the rows come from elements 1 onward.
        int count = data.length - 1;
        activeRows = new int[count * 3];
        for (i = 0; i < count; ++i) {
            index = i * 3;
            activeRows[index] = data[i + 1];
            activeRows[index + 1] = 0;
            activeRows[index + 2] = -1;
        }
        setupMenu(-1, 1);

        rightSoftLabel = 209;
        leftSoftLabel = -1;
    }

    private static final void enterMainMenu() {
        int count = menus[0].length;
        // Without the full menu and without extra items, six entries are dropped; otherwise three.
        // The entries skipped in the loop, 164 or 140, must exist for this count to fill the
        // array.
        if (!demoMode && !moreGamesEnabled) {
            count -= 6;
        } else {
            count -= 3;
        }

        int source;
        if (demoMode) {
            source = 0;
        } else {
            source = 3;
        }

        activeRows = new int[count];
        for (int index = 0; index < count; index++) {
            if (demoMode && moreGamesEnabled && menus[0][source] == 164) {
                source += 3;
            } else if (!moreGamesEnabled && menus[0][source] == 140) {
                source += 3;
            }
            activeRows[index] = menus[0][source++];
        }
        setupMenu(90, 1);

        rightSoftLabel = 209;
        leftSoftLabel = -1;

        // reset match
        options[13][0] = 1;
        options[11][0] = 2;
        options[12][0] = 1;
        gameMode = -1;
        competitionType = -1;
        homeTeam = -1;
        awayTeam = -1;
        homeGroup = -1;
        awayGroup = -1;

        homeCrest = null;
        awayCrest = null;
        homeKitImages = null;
        awayKitImages = null;

        squadPlayers = null;
        matchTeams[0] = null;
        matchTeams[1] = null;
        teamEntries = null;
        standings = null;
        rankOrder = null;
        otherDivision = null;
        playerRecords = null;
    }

    private static final void drawCupBracketScreen() {
        if (repaintFlags != 0) {
            drawBackground();
            drawCenteredLabel(97, smallTitleY);

            // Each round adds 14 pixels of width. The height sums 120 >> i per round plus 31; for
            // example, bracketDepth 3 gives 31 + 120 + 60 + 30 = 241.
            int nTreeWidth = bracketDepth * 14 + 142;
            int nTreeHeight = 31;
            for (int i = 0; i < bracketDepth; i++) {
                nTreeHeight += 120 >> i;
            }

            // tree - background panel
            int treeX = 352 - nTreeWidth >> 1;
            graphics.setColor(7042411);
            graphics.fillRect(treeX, 40, nTreeWidth, nTreeHeight);
            graphics.setColor(13948852);
            graphics.fillRect(treeX + 2, 42, nTreeWidth - 4, nTreeHeight - 4);

            // tree - center line
            int centerY = 40 + (nTreeHeight >> 1);
            graphics.setColor(4868927);
            graphics.fillRect(141, centerY, 70, 1);

            drawBracket(141, centerY, 0, 0, bracketDepth, false);
            drawBracket(211, centerY, 0, 0, bracketDepth, true);

            // tree - champion
            int nTreeY = 40 + (nTreeHeight - 84 >> 1);
            graphics.setClip(139, nTreeY, 74, 84);
            int trophy;
            switch (competitionType) {
                case 5:
                    trophy = 1;
                    break;
                case 6:
                    trophy = 0;
                    break;
                case 7:
                    trophy = 2;
                    break;
                case 8:
                    trophy = 3;
                    break;
                default:
                    trophy = 4;
                    break;
            }
            // The result strip holds 84-pixel trophies stacked vertically. The clip shows one,
            // chosen by difficulty, and unknown values use trophy 4.
            graphics.drawImage(cupImage, 176, nTreeY - trophy * 84, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, WIDTH, HEIGHT);
        }

        drawSoftkeys(false);
        if (softkeyPressed == 2) {
            if (round != roundCount && !eliminated) {
                if (round != 0) {
                    nextState = 5;
                } else {
                    nextState = 37;
                }
                awayTeam = -1;
                awayCrest = null;
            } else {
                nextState = 51;
            }
        } else if (softkeyPressed == 1) {
            if (playerRecords != null && round < roundCount && !eliminated) {
                nextState = 25;
            } else {
                nextState = 33;
            }
        }
    }

    private static final void drawTopScorers() {
        if (repaintFlags != 0) {
            drawBackground();
            drawCenteredLabel(247, titleY);

            drawTopStrip(90, 352);
            int y = 90;
            drawDivider(0, 87, 352);

            // hall of fame: the first nine scorers, fewer early in a competition
            for (int i = 0; i < 9 && i < playerRecords.length; i++) {
                int entry = playerRecords[i];
                // Each entry packs a record offset in bits 4 to 19, a sub-index in bits 0 to 3,
                // and the score in bits 23 and up, read unsigned with >>>.
                int offset = (entry & 0xffff0) >> 4;
                int headerIndex = offset + 116 + ((entry & 0xf) << 1);
                int nameOffset = ((resourceData[headerIndex] & 0xff) << 8 | resourceData[headerIndex + 1] & 0xff) + 5;
                int score = (entry & ~0x7fffff) >>> 23;

                graphics.setColor(13948852);
                graphics.fillRect(0, y, 264, 27);
                graphics.setColor(10725237);
                graphics.fillRect(264, y, 88, 27);

                drawText((i + 1) + " .", 19, y + 13, Graphics.VCENTER | Graphics.RIGHT);
                drawCrest(24, y + 4, resourceData[offset]);

                // scorer's name
                try {
                    // The name is stored as a 2-byte big-endian length followed by the text,
                    // matching the modified UTF-8 format readUTF expects, so 2 bytes are added to
                    // the length.
                    int tempLength = ((secondBuffer[nameOffset] & 0xff) << 8 | secondBuffer[nameOffset + 1] & 0xff) + 2;
                    drawText(DataInputStream.readUTF(new DataInputStream(
                            new ByteArrayInputStream(secondBuffer, nameOffset, tempLength))), 59, y + 13, 6);
                } catch (Throwable e) {
                    System.err.println("Error while loading scorer's name: " + e.toString());
                }

                // score
                drawText(String.valueOf(score), 308, y + 13, Graphics.VCENTER | Graphics.HCENTER);

                y += 27;
                graphics.setColor(7567178);
                graphics.fillRect(0, y++, 352, 1);
            }

            drawDivider(0, y, 352);
        }

        drawSoftkeys(false);
        if (softkeyPressed == 2) {
            nextState = previousState;
        }
    }

    private static final void drawFixtureList() {
        if (repaintFlags != 0) {
            drawBackground();
            drawCenteredLabel(197, titleY);

            // scrolling arrow left
            if (listStart > 0) {
                graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 176, 48, Graphics.TOP | Graphics.HCENTER);
            }

            // scrolling arrow right
            if (listStart + 11 < matchCount) {
                graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 176, 367, Graphics.TOP | Graphics.HCENTER);
            }

            // visible matches
            int visible;
            // At most 11 matches are shown; arrows appear when the list scrolls past that.
            if (matchCount > 11) {
                visible = 11;
            } else {
                visible = matchCount;
            }

            int y = 65;
            drawDivider(0, 62, 352);
            for (int i = 0; i < visible; i++) {
                int j = i + listStart;
                // fixtures holds match pairs as consecutive bytes: left index, then right
                // index.
                byte l = fixtures[j << 1];
                byte r = fixtures[(j << 1) + 1];

                if ((j & 1) != 0) {
                    graphics.setColor(10725237);
                } else if (j == 0) {
                    graphics.setColor(8766418);
                } else {
                    graphics.setColor(13948852);
                }
                graphics.fillRect(0, y, 352, 27);

                // left player
                drawCrest(30, y + 4, teamEntries[l * 3 + 1]);
                drawText(teamNames[l], 65, y + 13, Graphics.VCENTER | Graphics.LEFT);

                // right player
                drawCrest(291, y + 4, teamEntries[r * 3 + 1]);
                drawText(teamNames[r], 287, y + 13, Graphics.VCENTER | Graphics.RIGHT);

                drawText("-", 176, y + 13, Graphics.VCENTER | Graphics.HCENTER);

                // score
                if (previousState == 48 || round == roundCount || eliminated) {
                    int leftScore;
                    int rightScore;
                    // Score cells use a stride of 2 in mode 9 when groupStage is clear, and a
                    // stride of 16 otherwise.
                    if (gameMode == 9 && !groupStage) {
                        leftScore = (l << 1) + 1;
                        rightScore = (r << 1) + 1;
                    } else {
                        leftScore = (l << 4) + 7;
                        rightScore = (r << 4) + 7;
                    }
                    drawText(String.valueOf(standings[leftScore]), 169, y + 13, Graphics.VCENTER | Graphics.RIGHT);
                    drawText(String.valueOf(standings[rightScore]), 183, y + 13, Graphics.VCENTER | Graphics.LEFT);
                }

                y += 27;
            }

            drawDivider(0, y, 352);
        }

        drawSoftkeys(false);

        if (softkeyPressed == 2 && playerRecords != null && round < roundCount && !eliminated) {
            nextState = 25;
        } else if (softkeyPressed == 1 && previousState == 48 || softkeyPressed == 2) {
            if (gameMode != 9) {
                nextState = 31;
            } else if (groupStage) {
                nextState = 32;
            } else {
                nextState = 30;
            }
        } else if (softkeyPressed == 1) {
            if (!eliminated) {
                homeTeam = fixtures[0];
                if (homeCrest == null) {
                    homeCrest = cropImage(crestStrip, matchTeams[0][1], 31, 19, 18);
                }

                awayTeam = fixtures[1];

                openResource("/o");
                // The stream is closed but not cleared, because loadTeam still reads from the
                // loaded data before closeAndClear runs.
                loadBuffer(0, 23037);
                closeStream();

                // load team
                loadTeam(1, teamEntries[awayTeam * 3]);
                closeAndClear();

                awayCrest = cropImage(crestStrip, matchTeams[1][1], 31, 19, 18);

                nextState = 38;
            }
        } else if ((keysPressed & 0x10) != 0) {
            if (listStart > 0) {
                --listStart;
            }
        } else if ((keysPressed & 0x20) != 0 && listStart + 11 < matchCount) {
            ++listStart;
        }
    }

    private static final void enterPracticeSettings() {
        int i;

        reloadSquads();

        if (gameMode != 34) {
            int[] data = menus[11];
            // Outside mode 34 the last nine entries of tables[11] are left out.
            activeRows = new int[data.length - 9];
            for (i = 0; i < activeRows.length; ++i) {
                activeRows[i] = data[i];
            }
        } else {
            activeRows = menus[11];
            tipTraining = false;
        }
        setupMenu(90, 4);

        rightSoftLabel = 209;
        leftSoftLabel = 1;
    }


    private static Image splashLogo;
    private static Image splashLogoFull;
    private static Image titleLogo;
    private static Image waitIcon;
    private static Image rowCapLeft;
    private static Image rowCapRight;
    private static Image buyButton;
    private static Image buyButtonPressed;
    private static Image selectedCapLeft;
    private static Image selectedCapRight;
    private static Image stadiumPreviews;
    private static Image bannerImage;
    private static byte setupDone;
    private static byte tipShown;
    public static AnimatedSprite titleFont;
    private static int savedDifficulty;
    private static int savedType;
    private static int competitionNameId;
    private static int[] teamEntries;
    private static short[] standings;
    private static boolean fromTeamSelect;
    private static boolean waitIconShown;
    private static int savedGameMode;
    private static int loadingStep;
    private static int savedControls;
    private static int teamRows;
    private static int groupOffset;
    private static int kitFrame;
    private static int kitChoice;
    public static int intervalTitleId;

    public final void paint(Graphics g) {
        // A new Graphics object means the earlier drawing is gone, so bit 4 forces a full redraw.
        if (graphics != g) {
            graphics = g;
            repaintFlags |= 4;
        }
        // While paused, every state except the loading state 6 shows only this pause screen, and
        // the state machine below does not run.
        if (paused && currentState != 6) {
            // The counter wraps at 20, so the prompt line below is drawn for 10 frames and hidden
            // for 10 frames.
            blinkCounter = ++blinkCounter % 20;
            graphics.setColor(7375521);
            graphics.fillRect(0, 0, 416, 416);
            if (softkeyImage != null) {
                graphics.drawImage(softkeyImage, 352, 416, Graphics.BOTTOM | Graphics.RIGHT);
            }
            setFont(titleFont, titleFontMap);
            String[] lines = new String[3];
            // States 0 and 3 run before any language text is loaded, so `texts` cannot be used
            // there and fixed English strings are shown instead.
            if (currentState != 0 && currentState != 3) {
                lines[0] = texts[295];
                lines[1] = texts[296];
                lines[2] = texts[209];
            } else {
                lines[0] = "GAME PAUSED";
                lines[1] = "PRESS NEXT TO CONTINUE...";
                lines[2] = "NEXT";
            }
            drawText(lines[0], 176, 148, Graphics.VCENTER | Graphics.HCENTER);
            setFont(font, fontMap);
            if (blinkCounter / 10 == 0) {
                drawText(lines[1], 176, 188, Graphics.VCENTER | Graphics.HCENTER);
            }
            drawText(lines[2], 350, 414, Graphics.BOTTOM | Graphics.RIGHT);
            // The loop keeps being rescheduled while paused, so this screen keeps blinking and can
            // leave pause without a new repaint request.
            SoundMidlet.display.callSerially(this);
            return;
        }
        // Bit 0x10 is raised every 12th frame as a slow periodic redraw tick.
        if (++frameCount % 12 == 0) {
            repaintFlags |= 0x10;
        }
        // The end of the previous frame stored `~keyState` in keysPressed and `keyState` in
        // keysReleased. ANDing with the current state here leaves only the keys that went down
        // since then, or came up since then. If the frame returns early, that baseline is not
        // refreshed.
        keysUp = ~keyState;
        keysPressed &= keyState;
        keysReleased &= keysUp;
        doublePressed = 0;
        // A press of the same key set within 4 frames of the last press counts as a double press.
        // Any new press resets the frame counter.
        if (keysPressed != 0) {
            if (keysPressed != lastPressed) {
                lastPressed = keysPressed;
            } else if (framesSincePress < 4) {
                doublePressed = lastPressed;
            }
            framesSincePress = 0;
            repaintFlags |= 1;
        } else {
            framesSincePress++;
            if (keysReleased != 0) {
                repaintFlags |= 1;
            }
        }
        int directions;
        // Mask 0x3c covers the four direction bits. After release the direction is held for
        // another 9 frames, so a short tap still moves the selection.
        if ((directions = keyState & 0x3c) != 0) {
            heldDirection = directions;
            holdTimer = 9;
        } else if (holdTimer != 0) {
            holdTimer--;
        } else {
            heldDirection = 0;
        }
        stateUpdate: {
            // leave the current state and enter the requested one
            if (nextState != currentState) {
                repaintFlags |= 8;
                // entering state 38 first shows the wait icon for one frame
                if (!waitIconShown && (0x4000000000L & 1L << nextState) != 0L) {
                    waitIconShown = true;
                    graphics.drawImage(waitIcon, 351, 1, Graphics.TOP | Graphics.RIGHT);
                    break stateUpdate;
                }
                waitIconShown = false;
                switch (currentState) {
                    case 1:
                        // Sound resources are released unless the first sound option was picked.
                        if (options[2][0] != 1) {
                            SoundMidlet.releaseAll();
                        }
                        break;
                    case 2:
                        setupDone = 1;
                        saveSettings();
                        break;
                    case 3:
                        splashLogo = null;
                        splashLogoFull = null;
                        // The splash images are dropped here and the menu artwork is loaded in
                        // their place. Offsets and lengths index into the opened resource, so each
                        // pair must match that file's layout.
                        openResource("/i");
                        titleLogo = createDataImage(74130, 1904);
                        backgroundImage = createDataImage(76034, 410);
                        closeAndClear();
                        openResource("/j");
                        arrowImage = createDataImage(0, 1223);
                        softkeyImage = createDataImage(1223, 1197);
                        selectedCapLeft = createDataImage(2420, 189);
                        selectedCapRight = createDataImage(2609, 184);
                        rowCapLeft = createDataImage(2793, 188);
                        rowCapRight = createDataImage(2981, 184);
                        if (demoMode) {
                            buyButton = createDataImage(3165, 188);
                            buyButtonPressed = createDataImage(3353, 184);
                            // Demo mode forces the first option to 1.
                            options[0][0] = 1;
                        }
                        menuBarImage = createDataImage(3537, 1171);
                        waitIcon = createDataImage(4708, 1197);
                        GameState.menuImage = createDataImage(5905, 1230);
                        closeAndClear();
                        loadAssets();
                        loadMenuImages((byte) 0, true);
                        break;
                    case 4:
                        titleLogo = null;
                        openResource("/l");
                        backgroundImage = createDataImage(0, 26819);
                        closeAndClear();
                        break;
                    case 5:
                        // In the main menu the chosen target state is also stored as the game
                        // mode. Modes 8–10 are the saved competitions. They are sent to setup (22)
                        // when no save exists and to the resume screen (23) when one does.
                        if ((gameMode = nextState) == 6 && !demoMode && tipShown == 0) {
                            nextState = 53;
                        }
                        if (gameMode > 7 && gameMode < 11) {
                            // Bit 1 of savedCompetitions marks a league save (mode 8), bit 2 a cup
                            // save (mode 9) and bit 4 a multi-league save (mode 10).
                            if (gameMode == 8 && (savedCompetitions & 1) == 0 || gameMode == 9 && (savedCompetitions & 2) == 0
                                    || gameMode == 10 && (savedCompetitions & 4) == 0) {
                                nextState = 22;
                            } else {
                                nextState = 23;
                            }
                            competitionType = 0;
                        }
                        if (gameMode == 7) {
                            nextState = 22;
                        }
                        break;
                    case 6:
                        backgroundImage = null;
                        break;
                    case 11:
                        // Leaving this submenu for anything other than the main menu treats the
                        // target as a game mode and sends team selection (36) through.
                        if (nextState != 5) {
                            gameMode = nextState;
                            nextState = 36;
                        }
                        break;
                    case 13:
                        saveSettings();
                        break;
                    case 14:
                        saveSettings();
                        break;
                    case 15:
                        if (nextState == 59) {
                            releaseAll();
                        }
                        break;
                    case 16:
                        setClipRange(0, 416);
                        break;
                    case 17:
                        setClipRange(0, 416);
                        break;
                    case 19:
                    case 20:
                        setClipRange(0, 416);
                        break;
                    case 22:
                        saveSettings();
                        if (competitionType == -1) {
                            stadiumPreviews = null;
                        }
                        break;
                    case 23:
                        {
                            // The saved competition is only reloaded when it is resumed towards
                            // the table (31), the cup screen (30) or the end screen (51). Going
                            // anywhere but the main menu otherwise clears it.
                            if (nextState != 31 && nextState != 51 && nextState != 30) {
                                if (nextState != 5) {
                                    deleteSaves(false);
                                }
                                break;
                            }
                            byte[] data;
                            if (gameMode == 9) {
                                data = loadRecord("cup");
                            } else if (gameMode == 8) {
                                data = loadRecord("lg");
                            } else {
                                data = loadRecord("ml");
                            }
                            // Record layout: byte 0 holds the competition type in its high nibble
                            // and the difficulty level in its low nibble; byte 1 holds the round;
                            // then come two big-endian bytes per team id. This must stay in step
                            // with the writer further down.
                            competitionType = (data[0] & 0xf0) >> 4;
                            options[1][0] = data[0] & 0xf;
                            round = data[1] & 0xff;
                            int pos = 2;
                            initCompetition();
                            openResource("/o");
                            loadBuffer(0, 23037);
                            closeStream();
                            teamNames = new String[teamCount];
                            for (int n = 0; teamCount != n; n++) {
                                // The team id is used directly as an offset into the team data
                                // loaded from "/o".
                                int team = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                teamEntries[n * 3] = team;
                                teamEntries[n * 3 + 1] = resourceData[team];
                                // Three bytes starting 113 past the team offset are packed into
                                // one 24-bit value, most significant byte first.
                                teamEntries[n * 3 + 2] = (resourceData[team + 113] & 0xff) << 16
                                        | (resourceData[team + 113 + 1] & 0xff) << 8 | resourceData[team + 113 + 2] & 0xff;
                                teamNames[n] = readTeamName(team);
                            }
                            loadTeam(0, teamEntries[0]);
                            closeAndClear();
                            if (gameMode == 9) {
                                // In a cup save a marker byte of 15 means group stage with full
                                // standings. Any other value means knockout, with one byte of wins
                                // per team.
                                if (data[pos++] != 15) {
                                    groupStage = false;
                                    for (int n = 0; teamCount != n; n++) {
                                        standings[n << 1] = (short) (data[pos++] & 0xff);
                                    }
                                } else {
                                    groupStage = true;
                                    pos = readStandings(data, pos);
                                }
                            } else {
                                if (gameMode != 8) {
                                    for (int n = 0; teamCount != n; n++) {
                                        otherDivision[n] = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                    }
                                    // A byte of 15 here means the player's side is in the first
                                    // division.
                                    if (data[pos++] == 15) {
                                        firstDivision = true;
                                    }
                                }
                                pos = readStandings(data, pos);
                            }
                            int eventCount;
                            // Zero events leaves playerRecords as it was before the load.
                            if ((eventCount = data[pos++] & 0xff) != 0) {
                                playerRecords = new int[eventCount];
                                for (int n = 0; eventCount != n; n++) {
                                    playerRecords[n] = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16
                                            | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                }
                            }
                            if (gameMode == 9 && groupStage) {
                                // Groups hold 4 teams each, so 16 teams give 4 groups, sorted over
                                // [0,4), [4,8) and so on.
                                int groups = teamCount >> 2;
                                for (int group = 0; groups != group; group++) {
                                    int first;
                                    rankTeams(first = group << 2, first + 4);
                                }
                            } else if (gameMode == 8 || gameMode == 10) {
                                rankTeams(0, teamCount);
                                fromTeamSelect = false;
                            }
                            // A cup that is still in its group stage opens the group table (32)
                            // instead of the knockout screen (30).
                            if (nextState == 30 && groupStage) {
                                nextState = 32;
                            }
                            break;
                        }
                    case 24:
                        if (gameMode != 9) {
                            // Outside the cup, choosing 27 or 28 is turned into a fixed
                            // competition type and goes straight to team or group selection.
                            if (nextState == 27) {
                                competitionType = 7;
                                nextState = 37;
                                homeGroup = 0;
                            } else if (nextState == 28) {
                                competitionType = 5;
                                nextState = 36;
                            }
                            round = 0;
                        }
                        break;
                    case 26:
                        closeAndClear();
                        break;
                    case 29:
                        bannerImage = null;
                        break;
                    case 30:
                        cupImage = null;
                        break;
                    case 39:
                        if (nextState == 48) {
                            GameState.resetMatchState(3);
                            break;
                        }
                        if (nextState == 6 && gameMode > 7 && gameMode < 11) {
                            // After a competition match, a 1-in-4 draw sets option 11 to 1;
                            // otherwise it is set to 2.
                            if (FixedMath.random(4) != 0) {
                                options[11][0] = 2;
                                break;
                            }
                            options[11][0] = 1;
                        }
                        break;
                    case 40:
                        setClipRange(0, 416);
                        options[4][0] = savedControls;
                        break;
                    case 42:
                        setClipRange(0, 416);
                        break;
                    case 43:
                        if (nextState == 59) {
                            releaseAll();
                        }
                        break;
                    case 44:
                        if (nextState == 5) {
                            reloadScreen(false);
                            break;
                        }
                        if (nextState == 60) {
                            GameState.refreshFormations(true);
                            releaseAll();
                        }
                        break;
                    case 47:
                        if (nextState == 5) {
                            reloadScreen(true);
                        }
                        break;
                    case 48:
                        if (nextState != 45 && nextState != 46) {
                            if (gameMode > 7 && gameMode < 11) {
                                // In a knockout cup, slot 0 is the player's team and it plays
                                // fixture 1. Each standings entry uses two shorts: wins, then the
                                // goals of the last match. A loss by the player sets `eliminated`.
                                if (gameMode == 9 && !groupStage) {
                                    standings[1] = (short) GameState.scores[0];
                                    standings[(fixtures[1] << 1) + 1] = (short) GameState.scores[1];
                                    if ((GameState.resultFlags & 1) == 0) {
                                        standings[0]++;
                                    } else {
                                        standings[fixtures[1] << 1]++;
                                        eliminated = true;
                                    }
                                    recordMatchPlayers();
                                    // Fixture 0 is the player's own match, already recorded above.
                                    // The remaining fixtures are simulated from index 1.
                                    for (int n = 1; matchCount != n; n++) {
                                        byte home = fixtures[n << 1];
                                        byte away = fixtures[(n << 1) + 1];
                                        int[] result = simulateScore(home, away);
                                        standings[(home << 1) + 1] = (short) result[0];
                                        standings[(away << 1) + 1] = (short) result[1];
                                        if (result[0] > result[1]) {
                                            standings[home << 1]++;
                                        } else {
                                            standings[away << 1]++;
                                        }
                                        addSimulatedGoals(result, home, away);
                                    }
                                    // The round only advances while the player is still in. An
                                    // eliminated run keeps its round number for the end screen.
                                    if (!eliminated) {
                                        round++;
                                    }
                                    sortScorers();
                                    prunePlayerRecords(false);
                                } else {
                                    recordResult(0, fixtures[1] << 4, (short) GameState.scores[0], (short) GameState.scores[1]);
                                    recordMatchPlayers();
                                    for (int n = 1; matchCount != n; n++) {
                                        byte home = fixtures[n << 1];
                                        byte away = fixtures[(n << 1) + 1];
                                        int[] result = simulateScore(home, away);
                                        recordResult(home << 4, away << 4, (short) result[0], (short) result[1]);
                                        addSimulatedGoals(result, home, away);
                                    }
                                    if (!groupStage) {
                                        rankTeams(0, teamCount);
                                    } else {
                                        int groups = teamCount >> 2;
                                        for (int group = 0; groups != group; group++) {
                                            int first;
                                            rankTeams(first = group << 2, first + 4);
                                        }
                                        // After the third group round (round 2), the player is out
                                        // when neither of the top two rank slots of the first
                                        // group holds team 0.
                                        if (round == 2 && rankOrder[0] != 0 && rankOrder[1] != 0) {
                                            eliminated = true;
                                        }
                                    }
                                    if (!eliminated) {
                                        round++;
                                    }
                                    sortScorers();
                                    prunePlayerRecords(false);
                                }
                                // The competition ends after the last round. In multi-league mode
                                // it only ends when the player is in the first division and ranked
                                // first; otherwise the season carries on through state 51.
                                if (round == roundCount && (gameMode != 10 || firstDivision && rankOrder[0] == 0)) {
                                    deleteSaves(false);
                                    checkAchievements(true);
                                } else if (eliminated) {
                                    nextState = 51;
                                    deleteSaves(false);
                                    checkAchievements(false);
                                } else {
                                    // The message state 54 returns to the state that was
                                    // originally requested.
                                    returnState = nextState;
                                    nextState = 54;
                                    int eventCount;
                                    if (playerRecords == null) {
                                        eventCount = 0;
                                    } else {
                                        eventCount = playerRecords.length;
                                    }
                                    // Header size = 2 bytes of type/level/round + 2 per team + 1
                                    // event-count byte + 4 per event. For example, 16 teams and 3
                                    // events give 2 + 32 + 1 + 12 = 47.
                                    int headerSize = 2 + (teamCount << 1) + 1 + (eventCount << 2);
                                    int size;
                                    int savedFlag;
                                    String recordName;
                                    if (gameMode == 9) {
                                        if (groupStage) {
                                            // A group-stage cup adds the marker byte plus 6 bytes
                                            // per team of standings; a knockout cup adds the
                                            // marker plus one wins byte per team. The league adds
                                            // 6 per team. Multi-league adds 2 reserve-id bytes and
                                            // 6 standings bytes per team, plus the division byte,
                                            // which is 8 per team plus 1.
                                            size = headerSize + (1 + teamCount * 6);
                                        } else {
                                            size = headerSize + (1 + teamCount);
                                        }
                                        savedFlag = 2;
                                        recordName = "cup";
                                    } else if (gameMode == 8) {
                                        size = headerSize + teamCount * 6;
                                        savedFlag = 1;
                                        recordName = "lg";
                                    } else {
                                        size = headerSize + ((teamCount << 3) + 1);
                                        savedFlag = 4;
                                        recordName = "ml";
                                    }
                                    byte[] data = new byte[size];
                                    // The level shares byte 0 with the type, so it must stay
                                    // within 0–15 or it spills into the type nibble.
                                    data[0] = (byte) (((competitionType & 0xf) << 4) + options[1][0]);
                                    data[1] = (byte) round;
                                    int pos = 2;
                                    for (int n = 0; teamCount != n; n++) {
                                        data[pos++] = (byte) (teamEntries[n * 3] >> 8 & 0xff);
                                        data[pos++] = (byte) teamEntries[n * 3];
                                    }
                                    int end;
                                    if (gameMode == 9) {
                                        if (groupStage) {
                                            data[pos++] = 15;
                                            end = writeStandings(data, pos);
                                        } else {
                                            data[pos++] = 0;
                                            for (int n = 0; teamCount != n; n++) {
                                                data[pos++] = (byte) standings[n << 1];
                                            }
                                            end = pos;
                                        }
                                        // The record size is kept in the config alongside the save
                                        // and written by saveConfig below.
                                        cupSaveSize = size;
                                    } else if (gameMode == 8) {
                                        end = writeStandings(data, pos);
                                        leagueSaveSize = size;
                                    } else {
                                        for (int n = 0; teamCount != n; n++) {
                                            data[pos++] = (byte) (otherDivision[n] >> 8);
                                            data[pos++] = (byte) otherDivision[n];
                                        }
                                        if (firstDivision) {
                                            data[pos++] = 15;
                                        } else {
                                            data[pos++] = 0;
                                        }
                                        end = writeStandings(data, pos);
                                        multiLeagueSaveSize = size;
                                    }
                                    data[end++] = (byte) eventCount;
                                    for (int n = 0; eventCount != n; n++) {
                                        data[end++] = (byte) (playerRecords[n] >> 24);
                                        data[end++] = (byte) (playerRecords[n] >> 16 & 0xff);
                                        data[end++] = (byte) (playerRecords[n] >> 8 & 0xff);
                                        data[end++] = (byte) playerRecords[n];
                                    }
                                    // The saved-competition bit is set before saveConfig, so the
                                    // config written next already reports this save.
                                    savedCompetitions |= savedFlag;
                                    saveRecord(recordName, data, size);
                                    saveSettings();
                                    checkAchievements(false);
                                }
                                // After any competition match, the team names are reloaded because
                                // releaseGameImages and the match loading drop the menu data.
                                reloadScreen(false);
                                openResource("/o");
                                loadBuffer(0, 23037);
                                closeStream();
                                teamNames = new String[teamCount];
                                for (int n = 0; n < teamCount; n++) {
                                    teamNames[n] = readTeamName(teamEntries[n * 3]);
                                }
                                closeAndClear();
                                break;
                            }
                            checkAchievements(false);
                            reloadScreen(false);
                        }
                        break;
                    case 49:
                        // Reading the promotion message clears the flag, so it is shown only once.
                        if (promotionPending) {
                            promotionPending = false;
                        }
                        bannerImage = null;
                        unlockMessage = null;
                        // States 49, 50 and 54 are overlays. Leaving them puts back the state and
                        // return target that were current before the overlay, so `previousState`
                        // below records that older state.
                        currentState = previousState;
                        returnState = savedReturnState;
                        break;
                    case 50:
                        unlockMessage = null;
                        currentState = previousState;
                        returnState = savedReturnState;
                        break;
                    case 51:
                        if (nextState == 52) {
                            int finished;
                            // When moving on from the season end, a first-division side ranked
                            // first has finished and goes no further.
                            if (firstDivision && 0 == rankOrder[0]) {
                                finished = 1;
                            } else {
                                int offset;
                                if (firstDivision) {
                                    offset = 8;
                                } else {
                                    offset = 0;
                                }
                                // The two top-ranked teams of the current division, at rank offset
                                // 8 in the first division and 0 in the second, decide the
                                // movement. If the player (team 0) is not among them, the player's
                                // side changes division.
                                byte firstPlace = rankOrder[offset];
                                byte secondPlace = rankOrder[offset + 1];
                                int swapSides;
                                if ((swapSides = 0 != firstPlace && 0 != secondPlace ? 0 : 1) != 0) {
                                    firstDivision = !firstDivision;
                                }
                                openResource("/o");
                                loadBuffer(0, 23037);
                                closeStream();
                                int pos = 0;
                                for (int n = 0; n < teamCount; n++) {
                                    int previous = teamEntries[pos];
                                    // A team is swapped with its reserve-list counterpart when its
                                    // top-two status differs from `swapSides`. The team it
                                    // replaces moves into the reserve list, so both leagues keep a
                                    // full set of teams.
                                    if ((swapSides ^ (firstPlace != n && secondPlace != n ? 0 : 1)) != 0) {
                                        int team = otherDivision[n];
                                        teamEntries[pos++] = team;
                                        teamEntries[pos++] = resourceData[team];
                                        teamEntries[pos++] = (resourceData[team + 113] & 0xff) << 16
                                                | (resourceData[team + 113 + 1] & 0xff) << 8 | resourceData[team + 113 + 2] & 0xff;
                                        teamNames[n] = readTeamName(team);
                                        otherDivision[n] = previous;
                                    } else {
                                        pos += 3;
                                    }
                                    rankOrder[n] = (byte) n;
                                }
                                closeAndClear();
                                round = 0;
                                // A new season starts with empty standings of 160 shorts and no
                                // events.
                                standings = new short[160];
                                playerRecords = null;
                                finished = 0;
                            }
                            if (finished == 0) {
                                nextState = 31;
                            }
                        }
                        break;
                    case 54:
                        currentState = previousState;
                        returnState = savedReturnState;
                        break;
                    case 55:
                        bannerImage = null;
                        break;
                    case 56:
                        if (nextState == 57) {
                            // Clearing the progress also resets the unlocks, and level 4 falls
                            // back to level 1.
                            achievementFlags = 0;
                            unlockFlags = 0;
                            if (options[1][0] == 4) {
                                options[1][0] = 1;
                            }
                            deleteSaves(true);
                        }
                        break;
                    case 59:
                        if (nextState == 5) {
                            reloadScreen(true);
                        }
                        break;
                    case 60:
                        // Leaving play drops any key press still pending, so it cannot trigger an
                        // action on the next screen.
                        keysPressed = 0;
                        SoundMidlet.requestStop();
                        break;
                    case 63:
                        noticeText = null;
                        break;
                    default:
                        break;
                }
                previousState = currentState;
                currentState = nextState;
                // A pause that arrived during the exit handlers stops the enter handler from
                // running. State 6 is excluded so loading can finish.
                if (paused && currentState != 6) {
                    break stateUpdate;
                }
                switch (currentState) {
                    case 0:
                        enterLanguageMenu();
                        break;
                    case 1:
                        enterSoundMenu();
                        break;
                    case 2:
                        enterControlsPrompt();
                        break;
                    case 3:
                        {
                            openResource("/i");
                            splashLogo = createDataImage(0, 398);
                            splashLogoFull = createDataImage(398, 1938);
                            buildGlyphMap(fontMap, 2336, 123);
                            font = new AnimatedSprite(1, GameState.loadBytes(2459, 492), null);
                            font.images[0] = GameState.loadImage(2951, 2341);
                            font.regionData[0] = GameState.loadBytes(5292, 428);
                            font.setFrame(0);
                            buildGlyphMap(titleFontMap, 5720, 52);
                            titleFont = new AnimatedSprite(1, GameState.loadBytes(5772, 204), null);
                            titleFont.images[0] = GameState.loadImage(5976, 1912);
                            titleFont.regionData[0] = GameState.loadBytes(7888, 200);
                            titleFont.setFrame(0);
                            buildGlyphMap(dialogFontMap, 8088, 42);
                            dialogFont = new AnimatedSprite(1, GameState.loadBytes(8130, 180), null);
                            dialogFont.images[0] = GameState.loadImage(8310, 1877);
                            dialogFont.regionData[0] = GameState.loadBytes(10187, 176);
                            dialogFont.setFrame(0);
                            setFont(font, fontMap);
                            SoundMidlet.loadTracks();
                            closeAndClear();
                            titleY = 14 + (titleFont.getHeightAt(0, 0) >> 1);
                            smallTitleY = 8 + (titleFont.getHeightAt(0, 0) >> 1);
                            // the stored settings are only used when they were saved by this version
                            int versionHash = midlet.getAppProperty("MIDlet-Version").hashCode();
                            byte[] config = loadRecord("cnf");
                            if (versionHash == ((config[0] & 0xff) << 24) + ((config[1] & 0xff) << 16)
                                    + ((config[2] & 0xff) << 8) + (config[3] & 0xff)) {
                                setupDone = config[4];
                                language = config[5];
                                // Config byte 6 is a bit field, and each value is stored minus 1:
                                // bit 0 is option 4, bit 1 is option 5, bit 2 is option 3, bits
                                // 3–4 are the level, and bits 5–6 are option 0.
                                options[4][0] = (config[6] & 1) + 1;
                                options[5][0] = (config[6] >> 1 & 1) + 1;
                                options[3][0] = (config[6] >> 2 & 1) + 1;
                                options[1][0] = (config[6] >> 3 & 3) + 1;
                                options[0][0] = (config[6] >> 5 & 3) + 1;
                                tipShown = config[7];
                                // The unlock mask is 24 bits and the three save sizes are 16 bits
                                // each, all big-endian.
                                unlockFlags = ((config[8] & 0xff) << 16) + ((config[9] & 0xff) << 8) + (config[10] & 0xff);
                                savedCompetitions = config[11];
                                cupSaveSize = ((config[12] & 0xff) << 8) + (config[13] & 0xff);
                                leagueSaveSize = ((config[14] & 0xff) << 8) + (config[15] & 0xff);
                                multiLeagueSaveSize = ((config[16] & 0xff) << 8) + (config[17] & 0xff);
                                achievementFlags = (short) (((config[18] & 0xff) << 8) + (config[19] & 0xff));
                            } else {
                                deleteSaves(true);
                            }
                            // The splash timer starts at -1, so the first increment shows fade
                            // frame 0.
                            timer = -1;
                            break;
                        }
                    case 4:
                        SoundMidlet.playTrack(12, 1);
                        break;
                    case 5:
                        enterMainMenu();
                        break;
                    case 6:
                        loadingStep = -1;
                        break;
                    case 11:
                        activeRows = menus[10];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 12:
                        enterPracticeSettings();
                        break;
                    case 13:
                        activeRows = menus[12];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 14:
                        activeRows = menus[16];
                        textBlockHeight = 0;
                        setupMenu(-1, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        repaintFlags |= 0xe0;
                        break;
                    case 15:
                        if (previousState == 59) {
                            reloadMenuImages(false);
                        }
                        activeRows = menus[14];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 16:
                        {
                            rightSoftLabel = -1;
                            leftSoftLabel = 1;
                            int topic = options[8][0];
                            setHelpText(options[8][topic], 94);
                            setClipRange(91, 293);
                            break;
                        }
                    case 17:
                        setHowToPlayText(options[10][0]);
                        selectedIndex = 0;
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        setClipRange(91, 293);
                        break;
                    case 18:
                        subSelection = 0;
                        selectedIndex = 0;
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        creditsPageFrom(0);
                        break;
                    case 19:
                    case 20:
                        menuRowCount = 0;
                        if (currentState == 20) {
                            setHelpText(141, 94);
                        } else {
                            setHelpText(139, 94);
                        }
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        setClipRange(91, 293);
                        break;
                    case 21:
                        {
                            activeRows = menus[28];
                            activeRows[2] = previousState;
                            String label;
                            // The text in texts[114] holds segments separated by '*'. In full
                            // games outside the plain quick match, either every segment is joined
                            // with spaces or, when no competition is running (type -1), all but
                            // the last segment. Otherwise only the first segment is shown.
                            if (previousState != 5 && !demoMode && (gameMode != 34 || tipTraining) && gameMode != 35) {
                                if (competitionType == -1) {
                                    label = texts[114].substring(0, texts[114].lastIndexOf('*')).replace('*', ' ');
                                } else {
                                    label = texts[114].replace('*', ' ');
                                }
                            } else {
                                label = texts[114].substring(0, texts[114].indexOf('*'));
                            }
                            // The message height is the measured text plus 10 px of padding. Over
                            // the paused game the menu is not placed at a fixed top but shifted
                            // down by half that height.
                            textBlockHeight = measureBlock(label, '|') + 10;
                            if (previousState != 59) {
                                setupMenu(90 + textBlockHeight + 2, 1);
                            } else {
                                setupMenu(-1, 1);
                                menuTop += textBlockHeight >> 1;
                            }
                            rightSoftLabel = 209;
                            leftSoftLabel = 1;
                            break;
                        }
                    case 22:
                        if (competitionType >= 0) {
                            activeRows = menus[6];
                        } else {
                            activeRows = menus[5];
                        }
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        if (competitionType == -1) {
                            openResource("/k");
                            stadiumPreviews = createDataImage(0, 6504);
                            closeAndClear();
                        }
                        break;
                    case 23:
                        {
                            setModeTitle();
                            activeRows = menus[2];
                            byte[] data;
                            if (gameMode == 9) {
                                data = loadRecord("cup");
                            } else if (gameMode == 8) {
                                data = loadRecord("lg");
                            } else {
                                data = loadRecord("ml");
                            }
                            // The saved type chooses the competition name text. Cup types 1–8,
                            // league types 1–4 and multi-league type 7 each have their own id. A
                            // cup type outside 1–8 leaves the previous name id in place.
                            savedType = (data[0] & 0xf0) >> 4;
                            savedDifficulty = data[0] & 0xf;
                            round = data[1] & 0xff;
                            if (gameMode == 9) {
                                if (savedType == 1) {
                                    competitionNameId = 91;
                                }
                                if (savedType == 2) {
                                    competitionNameId = 94;
                                }
                                if (savedType == 3) {
                                    competitionNameId = 95;
                                }
                                if (savedType == 4) {
                                    competitionNameId = 96;
                                }
                                if (savedType == 5) {
                                    competitionNameId = 93;
                                }
                                if (savedType == 6) {
                                    competitionNameId = 92;
                                }
                                if (savedType == 7) {
                                    competitionNameId = 101;
                                }
                                if (savedType == 8) {
                                    competitionNameId = 100;
                                }
                            } else if (gameMode == 8) {
                                if (savedType == 1) {
                                    competitionNameId = 174;
                                } else if (savedType == 2) {
                                    competitionNameId = 175;
                                } else if (savedType == 3) {
                                    competitionNameId = 177;
                                } else if (savedType == 4) {
                                    competitionNameId = 178;
                                } else {
                                    competitionNameId = 275;
                                }
                            } else if (savedType == 7) {
                                competitionNameId = 275;
                            } else {
                                competitionNameId = 272;
                            }
                            if (gameMode == 9) {
                                activeRows[0] = 207;
                                activeRows[5] = 30;
                            } else {
                                activeRows[0] = 208;
                                // A multi-league save at round 9 resumes on the season-end screen
                                // (51) and not on the table.
                                if (gameMode == 10 && round == 9) {
                                    activeRows[5] = 51;
                                } else {
                                    activeRows[5] = 31;
                                }
                            }
                            setupMenu(90, 4);
                            selectedIndex = 1;
                            rightSoftLabel = 209;
                            leftSoftLabel = 1;
                            break;
                        }
                    case 24:
                        setModeTitle();
                        homeGroup = -1;
                        activeRows = menus[3];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 25:
                        setModeTitle();
                        activeRows = menus[4];
                        setupMenu(90, 4);
                        selectedIndex = 0;
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 26:
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        openResource("/o");
                        loadBuffer(0, 23037);
                        closeStream();
                        openResource("/p");
                        loadSecondBuffer(0, 27962);
                        closeStream();
                        break;
                    case 27:
                    case 28:
                        homeGroup = -1;
                        if (currentState == 28) {
                            activeRows = menus[9];
                        } else {
                            activeRows = menus[8];
                        }
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 29:
                        {
                            rightSoftLabel = 255;
                            leftSoftLabel = 1;
                            loadCompetitionBanner(false);
                            setMessage(texts[titleTextId], 2);
                            initCompetition();
                            teamEntries[0] = matchTeams[0][0];
                            teamEntries[1] = matchTeams[0][1];
                            teamEntries[2] = matchTeams[0][3];
                            (teamNames = new String[teamCount])[0] = selectedTeamNames[1];
                            openResource("/m");
                            loadBuffer(1925, 642);
                            closeStream();
                            int poolSize;
                            int[] pool;
                            // With option 14 at 1 the opponent pool is every team of the home
                            // group. Types 5 and 6 instead merge groups 1–4 into one pool, and
                            // each group block starts with a count byte followed by 2-byte team
                            // ids.
                            if (options[14][0] == 1) {
                                if (competitionType != 6 && competitionType != 5) {
                                    pool = new int[poolSize = resourceData[teamGroupOffsets[homeGroup]]];
                                    int pos = teamGroupOffsets[homeGroup] + 1;
                                    for (int n = 0; n < poolSize; n++) {
                                        pool[n] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
                                    }
                                } else {
                                    pool = new int[poolSize = resourceData[teamGroupOffsets[2]] + resourceData[teamGroupOffsets[1]]
                                            + resourceData[teamGroupOffsets[3]] + resourceData[teamGroupOffsets[4]]];
                                    int group = 1;
                                    int pos = 0;
                                    int groupEnd = 0;
                                    for (int n = 0; n < poolSize; n++) {
                                        // When the current group block is used up, reading moves
                                        // on to the next group. For example, group sizes 12 and 10
                                        // give pool indices 0–11 from group 1 and 12–21 from group
                                        // 2.
                                        if (n >= groupEnd) {
                                            pos = teamGroupOffsets[group] + 1;
                                            groupEnd += resourceData[teamGroupOffsets[group++]];
                                        }
                                        pool[n] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
                                    }
                                }
                                if (gameMode == 10) {
                                    int remaining = teamCount;
                                    // Multi-league draws its reserve teams by rejection sampling
                                    // and marks used entries -1. The pool must hold more distinct
                                    // teams than `teamCount` plus the player's team, or this loop
                                    // never ends.
                                    while (remaining-- > 0) {
                                        int index;
                                        int team;
                                        do {
                                            index = FixedMath.random(poolSize);
                                        } while ((team = pool[index]) == -1 || team == teamEntries[0]);
                                        otherDivision[remaining] = team;
                                        pool[index] = -1;
                                    }
                                }
                            } else {
                                int pos = 0;
                                int group = 1;
                                int step = 0;
                                // With option 14 off the pool is exactly `teamCount - 1` fixed
                                // teams. Reading skips the player's team.
                                pool = new int[poolSize = teamCount - 1];
                                if (gameMode != 10) {
                                    if (competitionType != 6 && competitionType != 5) {
                                        byte groupTeams = resourceData[teamGroupOffsets[homeGroup]];
                                        pos = teamGroupOffsets[homeGroup] + 1;
                                        // A group larger than the competition reads from its
                                        // second list, which starts past the first list of 2-byte
                                        // ids.
                                        if (groupTeams > teamCount) {
                                            pos += groupTeams << 1;
                                        }
                                    }
                                    for (int n = 0; n < poolSize; n++) {
                                        int team;
                                        do {
                                            if (competitionType == 6 || competitionType == 5) {
                                                if (step <= 0) {
                                                    // For types 5 and 6, `teamCount / 4` teams are taken
                                                    // from each of groups 1–4 in turn.
                                                    pos = teamGroupOffsets[group] + 1 + (resourceData[teamGroupOffsets[group++]] << 1);
                                                    step = teamCount >> 2;
                                                }
                                                step--;
                                            }
                                        } while ((team = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff) == teamEntries[0]);
                                        pool[n] = team;
                                    }
                                } else {
                                    if (competitionType != 5) {
                                        pos = teamGroupOffsets[homeGroup] + 1 + (resourceData[teamGroupOffsets[homeGroup]] << 1);
                                    }
                                    // Multi-league reads `2 * teamCount - 1` teams. The first
                                    // `teamCount` go to the reserve division and the rest fill the
                                    // player's division pool.
                                    for (int n = 0; n < (teamCount << 1) - 1; n++) {
                                        int team;
                                        do {
                                            if (competitionType == 5) {
                                                // Type 5 takes one team from each of groups 1–3 in
                                                // rotation, moving one entry deeper after each pass.
                                                pos = teamGroupOffsets[group] + 1 + (resourceData[teamGroupOffsets[group]] << 1) + (step << 1);
                                                if (++group >= 4) {
                                                    group = 1;
                                                    step++;
                                                }
                                            }
                                        } while ((team = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff) == teamEntries[0]);
                                        if (n < teamCount) {
                                            otherDivision[n] = team;
                                        } else {
                                            pool[n - teamCount] = team;
                                        }
                                    }
                                }
                            }
                            openResource("/o");
                            loadBuffer(0, 23037);
                            closeStream();
                            int slot = teamCount;
                            // Slots are filled from `teamCount - 1` down to 1, each from an unused
                            // pool entry. Used entries are marked -1, so a pool with fewer usable
                            // teams than slots never ends the loop.
                            while (slot-- > 1) {
                                int index;
                                int team;
                                do {
                                    index = FixedMath.random(poolSize);
                                } while ((team = pool[index]) == -1 || team == teamEntries[0]);
                                teamEntries[slot * 3] = team;
                                teamEntries[slot * 3 + 1] = resourceData[team];
                                teamEntries[slot * 3 + 2] = (resourceData[team + 113] & 0xff) << 16
                                        | (resourceData[team + 113 + 1] & 0xff) << 8 | resourceData[team + 113 + 2] & 0xff;
                                teamNames[slot] = readTeamName(team);
                                pool[index] = -1;
                            }
                            closeAndClear();
                            break;
                        }
                    case 30:
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        openResource("/k");
                        cupImage = createDataImage(9565, 4186);
                        closeAndClear();
                        break;
                    case 31:
                        listStart = 0;
                        leftSoftLabel = 1;
                        if (gameMode == 10 && round == 9 && matchCount == 0) {
                            rightSoftLabel = -1;
                            break;
                        }
                        rightSoftLabel = 209;
                        break;
                    case 32:
                        selectedIndex = 0;
                        listStart = 0;
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 33:
                        if (round != roundCount && !eliminated) {
                            rightSoftLabel = 209;
                        } else {
                            rightSoftLabel = -1;
                        }
                        if (previousState != 48) {
                            if (round != roundCount) {
                                if (gameMode == 9) {
                                    int groupSize;
                                    if (groupStage) {
                                        // Every group-stage round plays `teamCount / 2` matches,
                                        // two per group of four.
                                        matchCount = teamCount >> 1;
                                        groupSize = -1;
                                    } else {
                                        int roundsLeft = roundCount - round - 1;
                                        int size;
                                        if (competitionType < 6) {
                                            // `+` binds tighter than `<<`, so this is `1 << (round
                                            // + 1)`: round 0 gives blocks of 2 and round 1 gives
                                            // blocks of 4. Types 6 and up start counting at round
                                            // 3.
                                            size = 1 << round + 1;
                                        } else {
                                            size = 1 << round - 3 + 1;
                                        }
                                        // Matches left halve each round: with 4 rounds left after
                                        // this one, `1 << 3` gives 8 matches.
                                        matchCount = (byte) (1 << roundsLeft);
                                        groupSize = size;
                                    }
                                    fixtures = new byte[matchCount << 1];
                                    if (!groupStage) {
                                        int length;
                                        byte[] pairs = new byte[length = matchCount << 1];
                                        int wins;
                                        if (competitionType > 5) {
                                            wins = round - 3;
                                        } else {
                                            wins = round;
                                        }
                                        int base = 0;
                                        int count = 0;
                                        while (length != count) {
                                            for (int n = 0; groupSize != n; n++) {
                                                int team = base + n;
                                                // Within each block, the teams still on the expected
                                                // win count meet in pairs. After elimination every
                                                // team with at least that many wins counts, so the
                                                // bracket still fills. Each block must supply
                                                // exactly two such teams or `count` overshoots the
                                                // array.
                                                if (!eliminated && standings[team << 1] == wins || eliminated && standings[team << 1] >= wins) {
                                                    pairs[count] = (byte) team;
                                                    count++;
                                                }
                                            }
                                            base += groupSize;
                                        }
                                        fixtures = pairs;
                                    } else {
                                        int total = matchCount;
                                        int groups = total >> 1;
                                        byte[] pairs = new byte[total << 1];
                                        // One 4-team pairing is built and copied to every group by
                                        // adding `4 * group` to each team index.
                                        System.arraycopy(roundRobinPairs(2), 0, pairs, 0, 4);
                                        for (int group = 1; groups != group; group++) {
                                            for (int n = 0; 4 != n; n++) {
                                                pairs[(group << 2) + n] = (byte) (pairs[n] + (group << 2));
                                            }
                                        }
                                        fixtures = pairs;
                                    }
                                } else {
                                    if (gameMode == 8) {
                                        matchCount = 10;
                                    } else {
                                        matchCount = 5;
                                    }
                                    fixtures = new byte[matchCount << 1];
                                    // The league plays 10 matches a round and multi-league plays
                                    // 5; the array allocated first is replaced by the pairing
                                    // result.
                                    fixtures = roundRobinPairs(matchCount);
                                }
                            }
                            leftSoftLabel = 1;
                        } else {
                            leftSoftLabel = -1;
                        }
                        listStart = 0;
                        break;
                    case 36:
                        enterGroupSelect();
                        break;
                    case 37:
                        {
                            rightSoftLabel = 209;
                            leftSoftLabel = 1;
                            selectedIndex = 0;
                            // Coming back to team selection undoes the latest pick. In mode 34, or
                            // when the away group is unset, the home pick is undone; otherwise the
                            // away pick is. The cursor is placed on the team that was removed.
                            if (matchTeams[0] != null) {
                                if (matchTeams[1] != null) {
                                    matchTeams[1] = null;
                                    awayCrest = null;
                                    if (gameMode == 34) {
                                        selectedIndex = homeTeam;
                                        homeTeam = -1;
                                        matchTeams[0] = null;
                                        homeCrest = null;
                                    } else {
                                        selectedIndex = awayTeam;
                                    }
                                    awayTeam = -1;
                                } else if (awayGroup == -1) {
                                    selectedIndex = homeTeam;
                                    homeTeam = -1;
                                    matchTeams[0] = null;
                                    homeCrest = null;
                                }
                            }
                            if (homeTeam == -1) {
                                titleTextId = 251;
                                loadGroup(homeGroup);
                            } else if (awayTeam == -1) {
                                titleTextId = 250;
                                loadGroup(awayGroup);
                            }
                            // Teams are laid out 8 per row, rounded up: 17 teams take 3 rows.
                            teamRows = teamListSize / 8;
                            if (teamListSize % 8 != 0) {
                                teamRows++;
                            }
                            int visibleRows;
                            if (demoMode) {
                                visibleRows = 1;
                            } else {
                                visibleRows = teamRows;
                            }
                            if (visibleRows > 4) {
                                // The view starts at the row holding the selection and is clamped
                                // so that 4 rows stay visible. Example: selection 37 with 6 rows
                                // starts at 32, but 32/8 + 4 = 8 > 6, so it starts at row 2 (index
                                // 16).
                                if ((listStart = selectedIndex - (selectedIndex & 7)) / 8 + 4 > visibleRows) {
                                    listStart = visibleRows - 4 << 3;
                                }
                            } else {
                                listStart = 0;
                            }
                            // At most 32 teams (4 rows of 8) are shown.
                            if ((listEnd = listStart + 32) > teamListSize) {
                                listEnd = teamListSize;
                            }
                            break;
                        }
                    case 38:
                        if (squadPlayers == null) {
                            loadPlayers(true);
                            homeFormation = buildFormation(0);
                            awayFormation = buildFormation(1);
                            kitChoice = 0;
                            homeKit = 0;
                            awayKit = 1;
                        }
                        if (homeKitImages == null) {
                            openResource("/o");
                            homeKitImages = new Image[4];
                            awayKitImages = new Image[4];
                            secondBuffer = new byte[132];
                            int homeIndex = matchTeams[0][0] + 1;
                            int awayIndex = matchTeams[1][0] + 1;
                            // Both kit blocks are read in ascending index order. When both teams
                            // are the same, one read is copied into both halves.
                            if (homeIndex >= awayIndex) {
                                System.arraycopy(readBytes(awayIndex, 66), 0, secondBuffer, 66, 66);
                                if (awayIndex == homeIndex) {
                                    System.arraycopy(secondBuffer, 66, secondBuffer, 0, 66);
                                } else {
                                    System.arraycopy(readBytes(homeIndex, 66), 0, secondBuffer, 0, 66);
                                }
                            } else {
                                System.arraycopy(readBytes(homeIndex, 66), 0, secondBuffer, 0, 66);
                                System.arraycopy(readBytes(awayIndex, 66), 0, secondBuffer, 66, 66);
                            }
                            closeStream();
                            openResource("/q");
                            loadBuffer(0, 686);
                            homeKitImages[0] = copyImageSegment(59, 0, 33);
                            homeKitImages[1] = copyImageSegment(59, 33, 33);
                            awayKitImages[0] = copyImageSegment(59, 66, 33);
                            awayKitImages[1] = copyImageSegment(59, 99, 33);
                            loadBuffer(686, 1337);
                            homeKitImages[2] = copyImageSegment(50, 0, 27);
                            homeKitImages[3] = copyImageSegment(50, 33, 27);
                            awayKitImages[2] = copyImageSegment(50, 66, 27);
                            awayKitImages[3] = copyImageSegment(50, 99, 27);
                            closeAndClear();
                        }
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 39:
                        enterPreMatchMenu();
                        break;
                    case 40:
                        activeRows = menus[13];
                        savedControls = options[4][0];
                        selectedIndex = 0;
                        menuRowCount = 2;
                        subSelection = 0;
                        setControlsHelp(options[6][0], options[4][0]);
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        setClipRange(107, 277);
                        break;
                    case 41:
                        selectedIndex = 0;
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        listStart = 0;
                        listEnd = 14;
                        firstPick = -1;
                        highlightColor = 8766418;
                        showEnergy = false;
                        break;
                    case 42:
                        enterFormationScreen();
                        break;
                    case 43:
                        if (previousState == 59) {
                            reloadMenuImages(true);
                        }
                        activeRows = menus[19];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 44:
                        enterIntervalMenu();
                        break;
                    case 45:
                        if (previousState == 60) {
                            if (gameMode != 35 && (GameState.resultFlags & 2) == 0) {
                                if ((GameState.resultFlags & 3) == 0) {
                                    SoundMidlet.playTrack(2, 1);
                                } else {
                                    SoundMidlet.playTrack(3, 1);
                                }
                            }
                            reloadMenuImages(true);
                            rightSoftLabel = 209;
                            leftSoftLabel = -1;
                            break;
                        }
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        break;
                    case 46:
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        listStart = 0;
                        break;
                    case 47:
                        {
                            activeRows = menus[27];
                            activeRows[2] = previousState;
                            String label;
                            if (!demoMode && (gameMode != 34 || tipTraining) && gameMode != 35) {
                                if (competitionType == -1) {
                                    label = texts[246].substring(0, texts[246].lastIndexOf('*')).replace('*', ' ');
                                } else {
                                    label = texts[246].replace('*', ' ');
                                }
                            } else {
                                label = texts[246].substring(0, texts[246].indexOf('*'));
                            }
                            textBlockHeight = measureBlock(label, '|') + 10;
                            if (previousState != 59) {
                                setupMenu(90 + textBlockHeight + 2, 1);
                            } else {
                                setupMenu(-1, 1);
                                menuTop += textBlockHeight >> 1;
                            }
                            rightSoftLabel = 209;
                            leftSoftLabel = 1;
                            break;
                        }
                    case 48:
                        if (previousState == 60) {
                            reloadMenuImages(true);
                        }
                        if (gameMode == 7) {
                            activeRows = menus[22];
                        } else if (gameMode == 35) {
                            activeRows = menus[23];
                        } else {
                            activeRows = menus[21];
                            if (gameMode > 7 && gameMode < 11) {
                                if (gameMode == 9) {
                                    activeRows[0] = 145;
                                } else {
                                    activeRows[0] = 146;
                                }
                                if (round < roundCount - 1) {
                                    activeRows[2] = 33;
                                } else {
                                    activeRows[2] = 51;
                                }
                                fromTeamSelect = false;
                            } else {
                                activeRows[0] = 226;
                                activeRows[2] = 6;
                            }
                        }
                        setupMenu(110, 1);
                        rightSoftLabel = 209;
                        leftSoftLabel = -1;
                        break;
                    case 49:
                        SoundMidlet.playTrack(4, 1);
                        rightSoftLabel = 209;
                        leftSoftLabel = -1;
                        subSelection = 0;
                        setMessage(texts[titleTextId], 2);
                        loadCompetitionBanner(true);
                        break;
                    case 50:
                        SoundMidlet.playTrack(4, 1);
                        rightSoftLabel = 209;
                        leftSoftLabel = -1;
                        subSelection = 0;
                        break;
                    case 51:
                        enterSeasonEndMenu();
                        break;
                    case 53:
                        activeRows = menus[1];
                        textBlockHeight = measureBlock(texts[288], '|') + 10;
                        setupMenu(90 + textBlockHeight + 2, 1);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 54:
                        timer = 18;
                        break;
                    case 55:
                        rightSoftLabel = -1;
                        leftSoftLabel = 1;
                        subSelection = 0;
                        loadTrophyImage();
                        break;
                    case 56:
                        activeRows = menus[25];
                        textBlockHeight = measureBlock(texts[243], '|') + 10;
                        setupMenu(90 + textBlockHeight + 2, 1);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 57:
                        timer = 18;
                        break;
                    case 58:
                        activeRows = menus[26];
                        setupMenu(90, 4);
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        break;
                    case 59:
                        selectedIndex = 0;
                        textBlockHeight = 0;
                        buildPauseMenu();
                        if (demoMode) {
                            activeRows[activeRows.length - 3] = 115;
                        }
                        rightSoftLabel = 209;
                        leftSoftLabel = 1;
                        framesPerSecond = 18;
                        repaintFlags |= 0xe0;
                        break;
                    case 60:
                        framesPerSecond = 12;
                        repaintFlags |= 0xe0;
                        break;
                    case 61:
                        framesPerSecond = 12;
                        repaintFlags |= 0xe0;
                        break;
                    case 62:
                        saveSettings();
                        break;
                    case 63:
                        loadDisclaimer();
                        break;
                    default:
                        break;
                }
            }
            switch (currentState) {
                case 0:
                    if (repaintFlags != 0) {
                        drawTitleScreen();
                        drawPanelTitle(28 + selectedIndex);
                        graphics.drawImage(softkeyImage, 352, 416, Graphics.BOTTOM | Graphics.RIGHT);
                        drawText("NEXT", 350, 414, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    drawMenuList();
                    if ((keysPressed & 0x201) != 0) {
                        // Either of the two select keys in mask 0x201 confirms. The text file is
                        // chosen by a digit equal to the selection, '0' + index.
                        texts = loadStringArray((char) (48 + selectedIndex), 309);
                        language = (byte) selectedIndex;
                        nextState = 2;
                        break;
                    }
                    updateSelection();
                    break;
                case 1:
                    if (repaintFlags != 0) {
                        drawTitleScreen();
                        drawPanelTitle(258);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        options[2][0] = selectedIndex + 1;
                        nextState = 4;
                        break;
                    }
                    updateSelection();
                    break;
                case 2:
                    if (repaintFlags != 0) {
                        drawTitleScreen();
                        drawPanelTitle(48);
                        drawWrappedText(texts[45], '|', 176, 240, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        options[4][0] = selectedIndex + 1;
                        nextState = 1;
                        break;
                    }
                    updateSelection();
                    break;
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);
                    if (++timer < 8) {
                        // fade the logo background in from white
                        int red = 255 - ((255 - splashColor[0]) * timer >> 3);
                        int green = 255 - ((255 - splashColor[1]) * timer >> 3);
                        int blue = 255 - ((255 - splashColor[2]) * timer >> 3);
                        graphics.setColor(red, green, blue);
                        graphics.fillRect(83, 186, 200, 44);
                        graphics.drawImage(splashLogo, 83, 208, Graphics.VCENTER | Graphics.LEFT);
                        break;
                    }
                    graphics.drawImage(splashLogoFull, 83, 208, Graphics.VCENTER | Graphics.LEFT);
                    if (timer >= 0) {
                        // When setup was already done, the saved language is loaded and language
                        // selection is skipped.
                        if (setupDone == 1) {
                            texts = loadStringArray((char) (48 + language), 309);
                            nextState = 1;
                            break;
                        }
                        nextState = 0;
                    }
                    break;
                case 4:
                    drawTitleScreen();
                    if (demoMode) {
                        drawText(texts[133], 334, 10, Graphics.TOP | Graphics.RIGHT);
                    }
                    graphics.drawImage(titleLogo, 176, 90, Graphics.TOP | Graphics.HCENTER);
                    if (frameCount % 18 < 9) {
                        drawText(texts[237], 176, 248, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawWrappedText(fixedTexts[18], '|', 176, 406, Graphics.BOTTOM | Graphics.HCENTER);
                    if (keysPressed != 0) {
                        nextState = 5;
                    }
                    break;
                case 5:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(195, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (demoMode && buyUrl != null && softkeyPressed == 1 && activeRows[selectedIndex * 3] == 138) {
                        try {
                            midlet.platformRequest(buyUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    if (moreGamesEnabled && moreGamesUrl != null && softkeyPressed == 1 && activeRows[selectedIndex * 3] == 140) {
                        try {
                            midlet.platformRequest(moreGamesUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    updateSelection();
                    break;
                case 6:
                    {
                        switch (loadingStep) {
                            case 0:
                                SoundMidlet.stopPlayer();
                                break;
                            case 1:
                                SoundMidlet.releaseAll();
                                setupMatch();
                                break;
                            case 2:
                                compareRadarImage = null;
                                crestStrip = null;
                                lockImage = null;
                                teamRadarImage = null;
                                dialogImage = null;
                                groupImages = null;
                                bannerImage = null;
                                homeKitImages = null;
                                awayKitImages = null;
                                activeRows = null;
                                pickerValues = null;
                                teamList = null;
                                teamNames = null;
                                tipTexts = null;
                                fixedTexts = null;
                                clearImages();
                                break;
                            case 3:
                                GameState.resetMatch();
                                break;
                            case 4:
                                GameState.loadGameImages(false);
                                break;
                            case 5:
                                GameState.selectDifficulty();
                                break;
                            case 6:
                                GameState.updateControlScheme();
                                break;
                            case 7:
                                GameState.resetView();
                                break;
                            case 8:
                                GameState.resetCornerFlagSizes();
                                break;
                            case 9:
                                GameState.initTeamPlay();
                                break;
                            case 10:
                                GameState.buildCellValues();
                                break;
                            case 11:
                                TrackCamera.load();
                                break;
                            case 12:
                                openResource("/v");
                                GameState.loadPlayers();
                                break;
                            case 13:
                                (GameState.skinImages = new Image[3])[2] = GameState.loadImage(1622, 5315);
                                loadSecondBuffer(6937, 12);
                                GameState.skinImages[1] = GameState.loadImageRegion(44, 0, 6);
                                GameState.skinImages[0] = GameState.loadImageRegion(44, 6, 6);
                                GameState.skinRegions = GameState.loadBytes(6949, 2808);
                                (GameState.hairImages = new Image[3])[2] = GameState.loadImage(9757, 110);
                                loadSecondBuffer(9867, 6);
                                GameState.hairImages[1] = GameState.loadImageRegion(44, 0, 3);
                                GameState.hairImages[0] = GameState.loadImageRegion(44, 3, 3);
                                GameState.hairRegions = GameState.loadBytes(9873, 36);
                                GameState.jerseyImages = new Image[3];
                                GameState.jerseyRegions = new byte[3][];
                                GameState.jerseyImages[2] = GameState.loadImage(9909, 8467);
                                GameState.jerseyRegions[2] = GameState.loadBytes(18376, 1128);
                                break;
                            case 14:
                                {
                                    // Each team's 4-bit field per kit carries a 3-bit colour
                                    // index, and each index covers 6 bytes of two RGB colours. If
                                    // the away colour equals the home colour, the away team's
                                    // other kit is used.
                                    int homeColor = (matchTeams[0][4] >> (homeKit << 2) & 7) * 6;
                                    int awayColor;
                                    if ((awayColor = (matchTeams[1][4] >> (awayKit << 2) & 7) * 6) == homeColor) {
                                        awayColor = (matchTeams[1][4] >> (1 - awayKit << 2) & 7) * 6;
                                    }
                                    loadSecondBuffer(19504, 48);
                                    GameState.colorTable[0] = (secondBuffer[homeColor] & 0xff) << 16 | (secondBuffer[homeColor + 1] & 0xff) << 8
                                            | secondBuffer[homeColor + 2] & 0xff;
                                    GameState.colorTable[1] = (secondBuffer[homeColor + 3] & 0xff) << 16 | (secondBuffer[homeColor + 4] & 0xff) << 8
                                            | secondBuffer[homeColor + 5] & 0xff;
                                    GameState.colorTable[2] = (secondBuffer[awayColor] & 0xff) << 16 | (secondBuffer[awayColor + 1] & 0xff) << 8
                                            | secondBuffer[awayColor + 2] & 0xff;
                                    GameState.colorTable[3] = (secondBuffer[awayColor + 3] & 0xff) << 16 | (secondBuffer[awayColor + 4] & 0xff) << 8
                                            | secondBuffer[awayColor + 5] & 0xff;
                                    closeAndClear();
                                    break;
                                }
                            case 15:
                                {
                                    openResource("/n");
                                    smallCrestStrip = createDataImage(6248, 4494);
                                    GameState.loadHudImages();
                                    closeAndClear();
                                    openResource("/o");
                                    byte[] kits = new byte[66];
                                    // Each kit strip is 33 bytes. Kit 1 of a team starts 33 bytes
                                    // after kit 0.
                                    int homeIndex = matchTeams[0][0] + 1 + homeKit * 33;
                                    int awayIndex = matchTeams[1][0] + 1 + awayKit * 33;
                                    // For the same team, or when the home team comes first, reads
                                    // go in ascending index order. The extra 45-byte block for the
                                    // home team is read at its position in that order.
                                    if (matchTeams[0][0] == matchTeams[1][0]) {
                                        if (homeIndex >= awayIndex) {
                                            System.arraycopy(readBytes(awayIndex, 33), 0, kits, 33, 33);
                                            if (homeIndex == awayIndex) {
                                                System.arraycopy(kits, 33, kits, 0, 33);
                                            } else {
                                                System.arraycopy(readBytes(homeIndex, 33), 0, kits, 0, 33);
                                            }
                                        } else {
                                            System.arraycopy(readBytes(homeIndex, 33), 0, kits, 0, 33);
                                            System.arraycopy(readBytes(awayIndex, 33), 0, kits, 33, 33);
                                        }
                                        loadSecondBuffer(matchTeams[0][0] + 67, 45);
                                    } else if (matchTeams[0][0] > matchTeams[1][0]) {
                                        System.arraycopy(readBytes(awayIndex, 33), 0, kits, 33, 33);
                                        System.arraycopy(readBytes(homeIndex, 33), 0, kits, 0, 33);
                                        loadSecondBuffer(matchTeams[0][0] + 67, 45);
                                    } else {
                                        System.arraycopy(readBytes(homeIndex, 33), 0, kits, 0, 33);
                                        loadSecondBuffer(matchTeams[0][0] + 67, 45);
                                        System.arraycopy(readBytes(awayIndex, 33), 0, kits, 33, 33);
                                    }
                                    closeStream();
                                    openResource("/q");
                                    // The first 9 bytes of each side's strip are staged in the
                                    // shared buffer before the kit image is built.
                                    System.arraycopy(kits, 0, Splash.kitColors, 0, 9);
                                    System.arraycopy(kits, 33, Splash.kitColors, 9, 9);
                                    int kitSet = matchTeams[0][3] >> 20 & 3;
                                    loadBuffer(GameState.kitOffsets[kitSet][0], GameState.kitOffsets[kitSet][1]);
                                    System.arraycopy(secondBuffer, 0, resourceData, 44, 45);
                                    GameState.imageFlag = createImageWithCrc(89);
                                    secondBuffer = kits;
                                    loadBuffer(4929, 11867);
                                    GameState.jerseyImages[0] = GameState.loadImageRegion(47, 0, 33);
                                    GameState.jerseyImages[1] = GameState.loadImageRegion(47, 33, 33);
                                    GameState.jerseyRegions[0] = GameState.loadBytes(16796, 1440);
                                    GameState.jerseyRegions[1] = GameState.jerseyRegions[0];
                                    closeAndClear();
                                    break;
                                }
                            case 16:
                                setupPitchPlayers();
                                break;
                            case 17:
                                GameState.loadSideData();
                                break;
                            case 18:
                                new Splash();
                                break;
                            case 19:
                                GameState.initLayout();
                                break;
                            case 20:
                                GameState.resetDrawList();
                                break;
                            case 21:
                                GameState.initPhysics();
                                break;
                            case 22:
                                GameState.initStars();
                                break;
                            case 23:
                                GameState.resetMatchState(0);
                                break;
                            case 24:
                                GameState.resetRecording();
                                break;
                            case 25:
                                GameState.loadPitchSprites();
                                nextState = 60;
                                break;
                            default:
                                break;
                        }
                        // Each frame runs one loading step. 26 steps at 7 px each fill 182 px of
                        // the 183-px bar.
                        loadingStep++;
                        drawBackground();
                        drawText(texts[193], 176, 205, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setColor(9212556);
                        graphics.fillRect(80, 211, 192, 12);
                        graphics.setColor(3951164);
                        graphics.fillRect(81, 212, 190, 10);
                        graphics.setColor(6587028);
                        graphics.drawRect(84, 214, 183, 5);
                        graphics.setColor(13932036);
                        graphics.fillRect(85, 215, loadingStep * 7, 4);
                        break;
                    }
                case 11:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(287, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateSelection();
                    break;
                case 12:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(287, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (gameMode == 34) {
                            nextState = 37;
                            break;
                        }
                        nextState = 38;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        nextState = 6;
                        break;
                    }
                    updateSelection();
                    break;
                case 13:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(219, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(true);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateSelection();
                    break;
                case 14:
                    if ((repaintFlags & ~1) != 0) {
                        GameState.renderScreen();
                        drawPanelTitle(219);
                    }
                    drawMenuList();
                    drawSoftkeys(true);
                    updateSelection();
                    break;
                case 15:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(151, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (GameState.paused) {
                            nextState = 59;
                            break;
                        }
                        nextState = 5;
                        break;
                    }
                    updateSelection();
                    break;
                case 16:
                    {
                        int topic = options[7][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawCenteredLabel(136, smallTitleY);
                            drawPanel(0, 59, 20, 352, 2);
                            drawText(texts[options[7][topic]], 176, 73, Graphics.VCENTER | Graphics.HCENTER);
                            drawArrowButton(0, 39, 301, 73);
                        }
                        drawHelpText(90, 295);
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = previousState;
                            break;
                        }
                        if ((keysPressed & 0xc) != 0) {
                            if ((keysPressed & 4) != 0) {
                                // Topic index 0 holds the current choice, so cycling wraps within
                                // 1 to length − 1.
                                if (--topic == 0) {
                                    topic = options[7].length - 1;
                                }
                            } else if ((keysPressed & 8) != 0) {
                                topic++;
                                if (topic > options[7].length - 1) {
                                    topic = 1;
                                }
                            }
                            options[7][0] = topic;
                            options[8][0] = topic;
                            setHelpText(options[8][topic], 94);
                            break;
                        }
                        scrollHelpText();
                        break;
                    }
                case 17:
                    {
                        int topic = options[9][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawCenteredLabel(162, smallTitleY);
                            drawPanel(0, 59, 20, 352, 2);
                            drawText(texts[options[9][topic]], 176, 73, Graphics.VCENTER | Graphics.HCENTER);
                            drawArrowButton(0, 39, 301, 73);
                        }
                        switch (helpTextId) {
                            case 155:
                                {
                                    drawHeader(90, 295);
                                    graphics.setClip(10, 94, 16, 10);
                                    graphics.drawImage(GameState.menuImage, 10, 94, Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                                    drawText(texts[155], 30, 94, Graphics.TOP | Graphics.LEFT);
                                    int secondY = 102 + lineHeight;
                                    graphics.setClip(10, secondY, 16, 10);
                                    graphics.drawImage(GameState.menuImage, 10, secondY - 10, Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                                    drawText(texts[156], 30, secondY, Graphics.TOP | Graphics.LEFT);
                                    int thirdY = secondY + (8 + lineHeight);
                                    graphics.setClip(10, thirdY, 16, 10);
                                    graphics.drawImage(GameState.menuImage, 10, thirdY - 20, Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                                    drawText(texts[157], 30, thirdY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                            case 159:
                                {
                                    drawHeader(90, 295);
                                    drawWrappedText(texts[159], '|', 10, textTop, Graphics.TOP | Graphics.LEFT);
                                    int secondY = textTop + measureBlock(texts[159], '|') + 16;
                                    drawWrappedText(texts[160], '|', 30, secondY, Graphics.TOP | Graphics.LEFT);
                                    int thirdY = secondY + measureBlock(texts[160], '|') + 16;
                                    drawWrappedText(texts[161], '|', 30, thirdY, Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, clipTop, 352, clipHeight);
                                    GameState.drawRadarBall(12, secondY + 2);
                                    GameState.drawRadarDot(12, thirdY + 2, 0);
                                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                                    break;
                                }
                            default:
                                drawHelpText(90, 295);
                                break;
                        }
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = previousState;
                            break;
                        }
                        if ((keysPressed & 0xc) != 0) {
                            if ((keysPressed & 4) != 0) {
                                if (--topic == 0) {
                                    topic = options[9].length - 1;
                                }
                            } else if ((keysPressed & 8) != 0) {
                                topic++;
                                if (topic > options[9].length - 1) {
                                    topic = 1;
                                }
                            }
                            options[9][0] = topic;
                            options[10][0] = topic;
                            setHowToPlayText(topic);
                            break;
                        }
                        scrollHelpText();
                        break;
                    }
                case 18:
                    drawAboutScreen();
                    break;
                case 19:
                case 20:
                    if (repaintFlags != 0) {
                        drawBackground();
                        if (currentState == 20) {
                            drawCenteredLabel(140, titleY);
                        } else {
                            drawCenteredLabel(138, titleY);
                        }
                        drawTopStrip(90, 352);
                        drawHelpText(90, 295);
                    }
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = previousState;
                        break;
                    }
                    scrollHelpText();
                    break;
                case 21:
                    if ((repaintFlags & ~1) != 0) {
                        String label;
                        if (previousState != 5 && !demoMode && (gameMode != 34 || tipTraining) && gameMode != 35) {
                            if (competitionType == -1) {
                                label = texts[114].substring(0, texts[114].lastIndexOf('*')).replace('*', ' ');
                            } else {
                                label = texts[114].replace('*', ' ');
                            }
                        } else {
                            label = texts[114].substring(0, texts[114].indexOf('*'));
                        }
                        if (previousState != 59) {
                            drawBackground();
                            if (demoMode) {
                                drawCenteredLabel(115, titleY);
                            } else {
                                drawCenteredLabel(113, titleY);
                            }
                            drawTopStrip(90, 352);
                            drawLabelBar(label, 90);
                        } else {
                            GameState.renderScreen();
                            if (demoMode) {
                                drawPanelTitle(115);
                            } else {
                                drawPanelTitle(116);
                            }
                            drawLabelBar(label, menuTop - textBlockHeight - 2);
                        }
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    updateSelection();
                    break;
                case 22:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(137, titleY);
                        drawTopStrip(90, 352);
                        if (competitionType == -1) {
                            int previewY = menuTop + (menuRowCount - 1) * 22 + 22 + 3;
                            graphics.setColor(13948852);
                            graphics.fillRect(0, previewY, 352, 78);
                            graphics.setClip(119, previewY + 5, 114, 68);
                            graphics.drawImage(stadiumPreviews, 119, previewY + 5 - (options[13][0] - 1) * 68, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, WIDTH, HEIGHT);
                            drawDivider(0, previewY + 78, 352);
                        }
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        if (competitionType >= 0) {
                            nextState = 24;
                            break;
                        }
                        nextState = 36;
                        break;
                    }
                    if (softkeyPressed == 2) {
                        if (competitionType >= 0 && (gameMode == 9 && (savedCompetitions & 2) != 0
                                || gameMode == 8 && (savedCompetitions & 1) != 0
                                || gameMode == 10 && (savedCompetitions & 4) != 0)) {
                            nextState = 23;
                            break;
                        }
                        nextState = 5;
                        break;
                    }
                    updateSelection();
                    break;
                case 23:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(titleTextId, titleY);
                        drawTopStrip(90, 352);
                        String summary;
                        if (selectedIndex == 1) {
                            int difficultyTextId = options[1][savedDifficulty];
                            summary = new StringBuffer().append(texts[competitionNameId]).append(" - ").append(texts[105]).append(' ')
                                    .append(String.valueOf(round + 1)).append('|').append(texts[108]).append(": ")
                                    .append(texts[difficultyTextId]).toString();
                        } else {
                            summary = texts[206];
                        }
                        textBlockHeight = measureBlock(summary, '|') + 10;
                        graphics.setColor(10725237);
                        graphics.fillRect(0, 170, 352, textBlockHeight);
                        drawWrappedText(summary, '|', 176, 175, Graphics.TOP | Graphics.HCENTER);
                        drawDivider(0, 167, 352);
                        drawDivider(0, 170 + textBlockHeight, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateSelection();
                    break;
                case 24:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(titleTextId, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 22;
                        break;
                    }
                    updateSelection();
                    break;
                case 25:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(titleTextId, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (gameMode != 9) {
                            nextState = 31;
                            break;
                        }
                        if (groupStage) {
                            nextState = 32;
                            break;
                        }
                        nextState = 30;
                        break;
                    }
                    updateSelection();
                    break;
                case 26:
                    drawTopScorers();
                    break;
                case 27:
                case 28:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(248, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 24;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        competitionType = (byte) activeRows[selectedIndex * 3 + 2];
                        titleTextId = activeRows[selectedIndex * 3];
                        int group;
                        switch (competitionType) {
                            case 1:
                                group = 1;
                                break;
                            case 2:
                                group = 2;
                                break;
                            case 3:
                                group = 3;
                                break;
                            case 4:
                                group = 4;
                                break;
                            case 7:
                                group = 0;
                                break;
                            case 8:
                                group = 6;
                                break;
                            default:
                                group = -1;
                                break;
                        }
                        homeGroup = group;
                        round = 0;
                        if (competitionType != 6 && competitionType != 5) {
                            nextState = 37;
                            break;
                        }
                        nextState = 36;
                        break;
                    }
                    updateSelection();
                    break;
                case 29:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                        }
                        drawDialogPanel(0, 208, 6);
                        graphics.drawImage(bannerImage, 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                        setFont(dialogFont, dialogFontMap);
                        drawMessage(208);
                        setFont(font, fontMap);
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = 37;
                            break;
                        }
                        if (softkeyPressed != 1 && messageTimer > 0) {
                            break;
                        }
                        if (gameMode != 9) {
                            nextState = 31;
                            fromTeamSelect = true;
                            break;
                        }
                        if (groupStage) {
                            nextState = 32;
                            break;
                        }
                        nextState = 30;
                        break;
                    }
                case 30:
                    drawCupBracketScreen();
                    break;
                case 31:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(183, titleY);
                        int rowsY = 40;
                        int upArrowY;
                        int downArrowY;
                        if (gameMode == 10) {
                            String prefix = new StringBuffer().append(texts[109]).append(' ').toString();
                            String division;
                            if (firstDivision) {
                                division = new StringBuffer().append(prefix).append(String.valueOf(1)).toString();
                            } else {
                                division = new StringBuffer().append(prefix).append(String.valueOf(2)).toString();
                            }
                            drawPanel(0, 40, 20, 352, 2);
                            rowsY += 14;
                            drawText(division, 176, 54, Graphics.VCENTER | Graphics.HCENTER);
                            rowsY += 14;
                            upArrowY = 48;
                            downArrowY = 380;
                        } else {
                            upArrowY = 26;
                            downArrowY = 353;
                        }
                        if (listStart > 0) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 338, upArrowY, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (listStart + 7 < teamCount) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 338, downArrowY, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawTableRows(7, rowsY);
                    }
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (round == roundCount) {
                            nextState = 51;
                        } else if (fromTeamSelect) {
                            nextState = 37;
                        } else {
                            nextState = 5;
                        }
                        awayTeam = -1;
                        awayCrest = null;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        if (playerRecords != null && round < roundCount) {
                            nextState = 25;
                            break;
                        }
                        if (gameMode == 10 && round == 9 && matchCount == 0) {
                            break;
                        }
                        nextState = 33;
                        break;
                    }
                    if ((keysPressed & 0x10) != 0) {
                        if (listStart > 0) {
                            listStart--;
                        }
                        break;
                    }
                    if ((keysPressed & 0x20) != 0 && listStart + 7 < teamCount) {
                        listStart++;
                    }
                    break;
                case 32:
                    {
                        int groups = teamCount >> 2;
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawCenteredLabel(97, titleY);
                            drawPanel(0, 47, 20, 352, 2);
                            // The group letter is 'A' plus the index of the 4-team group:
                            // listStart 8 shows 'C'.
                            char groupLetter = (char) (65 + (listStart >> 2));
                            drawText(new StringBuffer().append(texts[148]).append(' ').append(groupLetter).toString(), 176, 61, Graphics.VCENTER | Graphics.HCENTER);
                            drawArrowButton(0, 114, 226, 61);
                            drawTableRows(4, 75);
                        }
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            if (round == 0) {
                                nextState = 37;
                                awayTeam = -1;
                                awayCrest = null;
                                break;
                            }
                            if (previousState == 51) {
                                nextState = 51;
                                break;
                            }
                            nextState = 5;
                            break;
                        }
                        if (softkeyPressed == 1) {
                            if (round != 3) {
                                if (playerRecords != null && round < roundCount && !eliminated) {
                                    nextState = 25;
                                    break;
                                }
                                nextState = 33;
                                break;
                            }
                            if (eliminated) {
                                nextState = 33;
                                break;
                            }
                            advanceFromGroups();
                            prunePlayerRecords(true);
                            nextState = 30;
                            break;
                        }
                        if ((keysPressed & 4) != 0) {
                            // Left and right step through groups of 4 and wrap at both ends.
                            if ((listStart -= 4) < 0) {
                                listStart = 4 * (groups - 1);
                            }
                            break;
                        }
                        if ((keysPressed & 8) != 0 && (listStart += 4) > 4 * (groups - 1)) {
                            listStart = 0;
                        }
                        break;
                    }
                case 33:
                    drawFixtureList();
                    break;
                case 36:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawCenteredLabel(titleTextId, titleY);
                            drawHeaderBar(0, 69, 200);
                            if (matchTeams[0] != null) {
                                drawTeamRadar(0, 73, false, false);
                            }
                        }
                        if (gameMode != 8 && competitionType != 6 && competitionType != 5) {
                            int columns = 6;
                            // With none of the low 16 unlock bits set, the last grid column is
                            // hidden.
                            if ((unlockFlags & 0xffff) == 0) {
                                columns--;
                            }
                            if (repaintFlags != 0) {
                                drawGroupGrid(columns, 76, 3);
                            }
                            if (!demoMode) {
                                moveCursor(columns, 3, teamRows);
                            }
                        } else {
                            if (repaintFlags != 0) {
                                drawGroupGrid(4, 44, 4);
                            }
                            if (!demoMode) {
                                moveCursor(4, 4, teamRows);
                            }
                        }
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            if (matchTeams[0] == null) {
                                if (gameMode != 34 && gameMode != 35) {
                                    if (gameMode != 8 && gameMode != 10) {
                                        if (competitionType != 6 && competitionType != 5) {
                                            nextState = 22;
                                            break;
                                        }
                                        nextState = 28;
                                        break;
                                    }
                                    nextState = 24;
                                    break;
                                }
                                nextState = 11;
                                break;
                            }
                        } else {
                            if (softkeyPressed != 1) {
                                break;
                            }
                            int group;
                            if (demoMode) {
                                group = 7;
                            } else {
                                // The table has two ints per slot; the first gives the group.
                                group = groupChoices[groupOffset + selectedIndex << 1];
                            }
                            if (matchTeams[0] == null) {
                                homeGroup = group;
                                if (gameMode == 8 && competitionType >= 0) {
                                    competitionType = (byte) (groupOffset + selectedIndex);
                                }
                            } else {
                                awayGroup = group;
                            }
                        }
                        nextState = 37;
                        break;
                    }
                case 37:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(titleTextId, titleY);
                        drawHeaderBar(0, 60, 200);
                        drawFramedBox(111, 95, 130, 110);
                        drawRadarLabels();
                        if (matchTeams[0] == null) {
                            drawTeamRadar(0, 64, true, true);
                        } else {
                            drawTeamRadar(0, 64, false, true);
                            drawTeamRadar(1, 64, true, true);
                        }
                        int gridHeight;
                        if (teamRows > 4) {
                            gridHeight = 140;
                        } else {
                            gridHeight = 35 * teamRows;
                        }
                        drawDivider(0, 212, 352);
                        graphics.setColor(13948852);
                        graphics.fillRect(0, 215, 352, gridHeight);
                        // The grid has 8 columns 44 px wide and rows 35 px tall. In demo mode
                        // every team after the sixth shown gets the lock image.
                        for (int n = 0; n + listStart < teamListSize && n + listStart < listEnd; n++) {
                            int index = n + listStart;
                            int x = 5 + 44 * (n % 8);
                            int y = 223 + 35 * (n / 8);
                            // The home pick stays highlighted only when the away pick comes from
                            // the same group.
                            if (homeTeam == index && homeGroup == awayGroup) {
                                graphics.setColor(12320768);
                                graphics.drawRect(x - 2, y - 2, 35, 23);
                                graphics.setColor(16725525);
                                graphics.drawRect(x - 1, y - 1, 33, 21);
                            }
                            if (selectedIndex == index) {
                                graphics.setColor(6382649);
                                graphics.drawRect(x - 2, y - 2, 35, 23);
                            }
                            drawCrest(x, y, teamList[index * 5 + 1]);
                            if (demoMode && n >= 6) {
                                graphics.setClip(x + 1, y + 1, 30, 18);
                                graphics.drawImage(lockImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, WIDTH, HEIGHT);
                            }
                        }
                        int footerY = gridHeight + 215;
                        drawPanel(0, footerY, 15, 352, 3);
                        graphics.setClip(34, footerY + 8, 12, 18);
                        graphics.drawImage(arrowImage, 22, footerY + 8, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, WIDTH, HEIGHT);
                        graphics.drawRegion(arrowImage, 12, 0, 12, 18, 2, 306, footerY + 8, Graphics.TOP | Graphics.LEFT);
                        drawText(teamNames[selectedIndex << 1], 176, footerY + 17, Graphics.VCENTER | Graphics.HCENTER);
                        if (listStart > 0) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 333, 198, Graphics.TOP | Graphics.LEFT);
                        }
                        if (listEnd < teamListSize) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 333, footerY + 12, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (gameMode != 10 && gameMode != 8) {
                            if (gameMode == 9) {
                                if (competitionType >= 7) {
                                    nextState = 27;
                                    break;
                                }
                                if (competitionType >= 5) {
                                    nextState = 36;
                                    break;
                                }
                                nextState = 28;
                                break;
                            }
                            nextState = 36;
                            break;
                        }
                        if (competitionType != 7) {
                            nextState = 36;
                            break;
                        }
                        nextState = 24;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        if (matchTeams[0] == null) {
                            homeTeam = selectedIndex;
                            homeCrest = chooseTeam(0, homeTeam);
                            if (competitionType >= 0) {
                                nextState = 29;
                            } else if (gameMode == 34) {
                                awayTeam = homeTeam;
                                awayCrest = chooseTeam(1, awayTeam);
                                nextState = 12;
                            } else {
                                nextState = 36;
                            }
                        } else {
                            awayTeam = selectedIndex;
                            awayCrest = chooseTeam(1, awayTeam);
                            nextState = 38;
                        }
                        teamList = null;
                        break;
                    }
                    if (demoMode) {
                        moveCursor(6, 8, 1);
                        break;
                    }
                    moveCursor(teamListSize, 8, teamRows);
                    break;
                case 38:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(252, titleY);
                        drawHeaderBar(0, 60, 200);
                        drawFramedBox(111, 95, 130, 110);
                        drawRadarLabels();
                        drawTeamRadar(0, 64, false, true);
                        drawTeamRadar(1, 64, false, true);
                        drawDivider(0, 212, 352);
                    }
                    graphics.setColor(13948852);
                    graphics.fillRect(0, 215, 352, 80);
                    graphics.setColor(10725237);
                    graphics.fillRect(0, 221, 80, 22);
                    graphics.fillRect(272, 221, 80, 22);
                    drawPanel(0, 295, 20, 352, 3);
                    drawText(texts[291], 176, 312, Graphics.VCENTER | Graphics.HCENTER);
                    drawText(texts[278 - homeKit], 77, 232, Graphics.VCENTER | Graphics.RIGHT);
                    drawText(texts[278 - awayKit], 275, 232, Graphics.VCENTER | Graphics.LEFT);
                    graphics.setColor(6382649);
                    graphics.fillRect(0, 243, 79, 1);
                    graphics.fillRect(273, 243, 80, 1);
                    graphics.drawImage(homeKitImages[2 + homeKit], 53, 248, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawRegion(awayKitImages[2 + awayKit], 0, 0, 30, 44, 2, 299, 248, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(10725237);
                    graphics.fillRect(90, 235, 32, 40);
                    graphics.fillRect(230, 235, 32, 40);
                    graphics.setColor(9080412);
                    graphics.drawRect(90, 235, 32, 40);
                    graphics.drawRect(230, 235, 32, 40);
                    graphics.setClip(97, 238, 17, 33);
                    graphics.drawImage(homeKitImages[homeKit], 97, 238 - kitFrame * 33, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(238, 238, 17, 33);
                    graphics.drawImage(awayKitImages[awayKit], 238, 238 - kitFrame * 33, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(140, 246, 12, 18);
                    graphics.drawImage(arrowImage, 128, 246, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, WIDTH, HEIGHT);
                    graphics.drawRegion(arrowImage, 12, 0, 12, 18, 2, 200, 246, Graphics.TOP | Graphics.LEFT);
                    drawSoftkeys(false);
                    // The small kit preview advances one of 6 frames every second frame, through
                    // 33-px strips.
                    if (frameCount % 2 == 0) {
                        kitFrame = ++kitFrame % 6;
                    }
                    if (softkeyPressed == 2) {
                        homeKitImages = null;
                        awayKitImages = null;
                        squadPlayers = null;
                        if (competitionType >= 0) {
                            matchTeams[1] = null;
                            awayCrest = null;
                            awayTeam = -1;
                            nextState = 33;
                            break;
                        }
                        nextState = 37;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        if (gameMode == 35) {
                            nextState = 12;
                            break;
                        }
                        nextState = 39;
                        break;
                    }
                    if ((keysPressed & 0xc) != 0) {
                        if ((keysPressed & 8) != 0) {
                            if (--kitChoice < 0) {
                                kitChoice = 3;
                            }
                        } else if ((keysPressed & 4) != 0) {
                            kitChoice = ++kitChoice % 4;
                        }
                        // kitChoice 0–3 maps to (home, away) kits of (0,1), (1,1), (1,0) and (0,0),
                        // taken from bits of 6 and 3. The two sides never both get kit 1 with the same
                        // index by accident; every combination is listed here.
                        homeKit = (6 & 1 << kitChoice) >> kitChoice;
                        awayKit = (3 & 1 << kitChoice) >> kitChoice;
                    }
                    break;
                case 39:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(201, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 38;
                        break;
                    }
                    updateSelection();
                    break;
                case 40:
                    {
                        int topValue = options[4][0];
                        int bottomValue = options[6][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawCenteredLabel(48, titleY);
                            if (0 == selectedIndex) {
                                drawSelectedRow(0, 50, 352);
                            } else {
                                drawMenuRow(0, 50, 288, false);
                            }
                            drawArrowButton(0, 109, 231, 61);
                            drawText(texts[options[4][topValue]], 176, 61, Graphics.VCENTER | Graphics.HCENTER);
                            drawPanel(0, 75, 20, 352, 2);
                            drawText(texts[options[6][bottomValue]], 176, 89, Graphics.VCENTER | Graphics.HCENTER);
                            drawArrowButton(1, 109, 231, 89);
                        }
                        drawHelpText(106, 279);
                        drawSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = previousState;
                            break;
                        }
                        if ((keysPressed & 0xc) != 0) {
                            if ((keysPressed & 4) != 0) {
                                if (selectedIndex == 0) {
                                    if (--topValue == 0) {
                                        topValue = options[4].length - 1;
                                    }
                                    options[4][0] = topValue;
                                } else if (--subSelection < 0) {
                                    if (--bottomValue == 0) {
                                        bottomValue = options[6].length - 1;
                                    }
                                    options[6][0] = bottomValue;
                                    // When stepping back into the previous bottom value, the
                                    // sub-step restarts at the last step allowed for the new value
                                    // pair. The table has 4 entries per bottom value and 2 per top
                                    // value, and the second of each pair is the step count.
                                    subSelection = controlsHelpPages[(bottomValue - 1 << 2) + (topValue - 1 << 1) + 1] - 1;
                                }
                            } else if ((keysPressed & 8) != 0) {
                                if (selectedIndex == 0) {
                                    topValue++;
                                    if (topValue > options[4].length - 1) {
                                        topValue = 1;
                                    }
                                    options[4][0] = topValue;
                                } else if (++subSelection >= controlsHelpPages[(bottomValue - 1 << 2) + (topValue - 1 << 1) + 1]) {
                                    subSelection = 0;
                                    bottomValue++;
                                    if (bottomValue > options[6].length - 1) {
                                        bottomValue = 1;
                                    }
                                    options[6][0] = bottomValue;
                                }
                            }
                            setControlsHelp(bottomValue, topValue);
                            break;
                        }
                        if ((keysPressed & 0x10) != 0) {
                            if (--selectedIndex < 0) {
                                selectedIndex = menuRowCount - 1;
                            }
                            break;
                        }
                        if ((keysPressed & 0x20) != 0) {
                            selectedIndex = ++selectedIndex % menuRowCount;
                            break;
                        }
                        scrollHelpText();
                        break;
                    }
                case 41:
                    drawLineupScreen();
                    break;
                case 42:
                    drawFormationScreen();
                    break;
                case 43:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(118, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (GameState.paused) {
                            nextState = 59;
                            break;
                        }
                        nextState = 44;
                        break;
                    }
                    updateSelection();
                    break;
                case 44:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(intervalTitleId, titleY);
                        drawScoreHeader();
                        drawShootoutScore(true);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (demoMode && buyUrl != null && softkeyPressed == 1 && selectedIndex == 0) {
                        try {
                            midlet.platformRequest(buyUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    updateSelection();
                    break;
                case 45:
                    drawMatchStats();
                    break;
                case 46:
                    drawScorers();
                    break;
                case 47:
                    if ((repaintFlags & ~1) != 0) {
                        String label;
                        if (!demoMode && (gameMode != 34 || tipTraining) && gameMode != 35) {
                            if (competitionType == -1) {
                                label = texts[246].substring(0, texts[246].lastIndexOf('*')).replace('*', ' ');
                            } else {
                                label = texts[246].replace('*', ' ');
                            }
                        } else {
                            label = texts[246].substring(0, texts[246].indexOf('*'));
                        }
                        if (previousState != 59) {
                            drawBackground();
                            drawCenteredLabel(195, titleY);
                            drawTopStrip(90, 352);
                            drawLabelBar(label, 90);
                        } else {
                            GameState.renderScreen();
                            drawPanelTitle(195);
                            drawLabelBar(label, menuTop - textBlockHeight - 2);
                        }
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    updateSelection();
                    break;
                case 48:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(200, titleY);
                        drawScoreHeader();
                        drawShootoutScore(true);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    updateSelection();
                    break;
                case 49:
                    if (repaintFlags != 0) {
                        drawBackground();
                    }
                    drawDialogPanel(0, 208, 6);
                    if (bannerImage != null) {
                        graphics.drawImage(bannerImage, 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (messageTimer > 0) {
                        setFont(dialogFont, dialogFontMap);
                        drawMessage(208);
                        setFont(font, fontMap);
                    } else if (subSelection == 0) {
                        String message;
                        if (!promotionPending) {
                            message = new StringBuffer().append(texts[41]).append('|').append(texts[titleTextId]).toString();
                        } else if (!firstDivision) {
                            message = texts[40];
                        } else {
                            message = texts[39];
                        }
                        drawWrappedText(message, '|', 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (unlockMessage != null) {
                        setFont(dialogFont, dialogFontMap);
                        drawText(texts[4], 176, 188, Graphics.BOTTOM | Graphics.HCENTER);
                        setFont(font, fontMap);
                        drawWrappedText(unlockMessage, '|', 176, 192, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        if (messageTimer > 0) {
                            messageTimer = 0;
                            break;
                        }
                        // A message with extra text takes two presses: the first reveals the text
                        // and the second leaves.
                        if (unlockMessage != null && subSelection == 0) {
                            subSelection++;
                            break;
                        }
                        nextState = returnState;
                    }
                    break;
                case 50:
                    if (repaintFlags != 0) {
                        drawBackground();
                    }
                    drawDialogPanel(0, 208, 6);
                    setFont(dialogFont, dialogFontMap);
                    drawText(texts[4], 176, 188, Graphics.BOTTOM | Graphics.HCENTER);
                    setFont(font, fontMap);
                    drawWrappedText(unlockMessage, '|', 176, 192, Graphics.TOP | Graphics.HCENTER);
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        nextState = returnState;
                    }
                    break;
                case 51:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(titleTextId, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    updateSelection();
                    break;
                case 53:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(286, titleY);
                        drawTopStrip(90, 352);
                        drawLabelBar(texts[288], 90);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    if (softkeyPressed == 1) {
                        if (selectedIndex == 1) {
                            tipTraining = true;
                            savedGameMode = gameMode;
                            gameMode = 34;
                        } else {
                            tipShown = 1;
                            saveSettings();
                        }
                    }
                    updateSelection();
                    break;
                case 54:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                        }
                        drawDialogPanel(0, 208, 6);
                        drawText(texts[104], 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                        if (timer != 0) {
                            timer--;
                            break;
                        }
                        nextState = returnState;
                        break;
                    }
                case 55:
                    drawTrophyRoom();
                    break;
                case 56:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(112, titleY);
                        drawTopStrip(90, 352);
                        drawLabelBar(texts[243], 90);
                    }
                    drawMenuList();
                    drawSoftkeys(false);
                    updateSelection();
                    break;
                case 57:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawDialogPanel(0, 208, 6);
                            drawWrappedText(texts[103], '|', 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (timer != 0) {
                            timer--;
                            break;
                        }
                        nextState = 13;
                        break;
                    }
                case 58:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawCenteredLabel(167, titleY);
                        drawTopStrip(90, 352);
                    }
                    drawMenuList();
                    drawSoftkeys(true);
                    if (softkeyPressed == 1) {
                        texts = loadStringArray((char) (48 + selectedIndex), 309);
                        language = (byte) selectedIndex;
                        saveSettings();
                    }
                    updateSelection();
                    break;
                case 59:
                    updatePauseMenu();
                    break;
                case 60:
                    // A replay or an interruption during play is checked before the update, so no
                    // game frame runs after either.
                    if (GameState.inReplay) {
                        nextState = 61;
                        break;
                    }
                    if (GameState.paused) {
                        nextState = 59;
                        break;
                    }
                    GameState.updateMatch();
                    GameState.renderScreen();
                    break;
                case 61:
                    {
                        if (GameState.inReplay) {
                            GameState.renderScreen();
                            break;
                        }
                        if (GameState.paused) {
                            nextState = 59;
                            break;
                        }
                        nextState = 60;
                        break;
                    }
                case 62:
                    // State 62 ends the MIDlet after the config was saved on entering it.
                    midlet.notifyDestroyed();
                    break;
                case 63:
                    if (noticeText == null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, WIDTH, HEIGHT);
                        break;
                    }
                    if (repaintFlags != 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, WIDTH, HEIGHT);
                        drawWrappedText(noticeText, '|', 176, 208, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // The notice stays up until the timer set on entry runs below zero, then the
                    // splash starts.
                    if (--timer < 0) {
                        nextState = 3;
                    }
                    break;
                default:
                    break;
            }
            // These store the baseline for the edge detection at the top of the next frame.
            // Clearing repaintFlags means later frames redraw only what they flag again.
            keysPressed = keysUp;
            keysReleased = keyState;
            repaintFlags = 0;
        }
        SoundMidlet.display.callSerially(this);
    }

    /**
     * Losing the screen pauses the game and records whether it was in play (60) or in a replay
     * (61), so the in-game states go to the pause menu.
     */
    public final void hideNotify() {
        SoundMidlet.stopPlayer();
        paused = true;
        if (currentState == 60) {
            GameState.paused = true;
        }
        if (currentState == 61) {
            GameState.replayPaused = true;
        }
    }

    public final void showNotify() {
        // While paused, nothing is redrawn here; the pause screen in paint handles resuming.
        if (paused && currentState != 6) {
            return;
        }
        repaintFlags |= 2;
        if (SoundMidlet.isIntroLoaded()) {
            SoundMidlet.playTrack(12, 1);
        }
        // Key state is cleared because releases that happened while hidden were never delivered,
        // and keys would otherwise stay held.
        keyState = 0;
        repaint();
        // The first showNotify can come before the display has made this canvas current (the
        // emulator does so), and serviceRepaints would then fail on the missing current screen.
        if (isShown()) {
            serviceRepaints();
        }
    }





    private static int labelAnchor;
    private static int labelX;
    private static int lastSelected;




    private static final void drawHeaderBar(int barX, int barY, int barWidth) {
        graphics.drawImage(barImage2, barX, barY, Graphics.TOP | Graphics.LEFT);
        drawDivider(0, barY + 28, 352);
        barX += 76;
        graphics.setColor(7042411);
        graphics.fillRect(barX, barY, barWidth, 28);
        graphics.setColor(9016201);
        graphics.fillRect(barX, barY, barWidth, 1);
        graphics.drawRegion(barImage2, 0, 0, 76, 28, 2, barX + barWidth, barY, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawDivider(int lineX, int lineY, int width) {
        graphics.setColor(3819834);
        graphics.fillRect(lineX, lineY, width, 3);
        graphics.setColor(7042411);
        graphics.fillRect(lineX, lineY + 1, width, 1);
    }

    private static final void drawMenuRow(int y, int rowTop, int width, boolean toggle) {
        int iconColor;
        int fillColor;
        int shadowColor;
        Image leftCap;
        Image rightCap;
        if (!toggle) {
            iconColor = 6648165;
            leftCap = rowCapLeft;
            rightCap = rowCapRight;
            fillColor = 10529952;
            shadowColor = 3883323;
        } else {
            iconColor = 3883323;
            leftCap = buyButton;
            rightCap = buyButtonPressed;
            fillColor = 6447714;
            shadowColor = 2368548;
        }
        graphics.drawImage(leftCap, 0, rowTop, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(fillColor);
        graphics.fillRect(32, rowTop, width, 22);
        graphics.setColor(iconColor);
        graphics.fillRect(32, rowTop, width, 2);
        graphics.setColor(shadowColor);
        graphics.fillRect(32, rowTop + 22 - 2, width, 2);
        graphics.drawImage(rightCap, 32 + width, rowTop, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawSelectedRow(int y, int selTop, int width) {
        // end caps swing in and out with the frame counter
        int capOffset = FixedMath.abs(8 - (frameCount & 15));
        graphics.setClip(0, selTop, width, 22);
        graphics.setColor(15183396);
        graphics.fillRect(0, selTop, width, 22);
        graphics.setColor(13868052);
        graphics.fillRect(0, selTop, width, 2);
        graphics.setColor(11698179);
        graphics.fillRect(0, selTop + 22 - 2, width, 2);
        graphics.drawImage(selectedCapLeft, 0 - capOffset, selTop, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(selectedCapRight, width + capOffset, selTop, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    private static final void drawArrowButton(int arrowRow, int leftArrowX, int rightArrowX, int arrowY) {
        int frame = 0;
        // Frame 1 of the arrow strip marks the selected row; the left arrow is clipped out of the
        // strip and the right one is its mirror (transform 2).
        if (arrowRow == selectedIndex) frame = 1;
        graphics.setClip(leftArrowX, arrowY - 9, 12, 18);
        graphics.drawImage(arrowImage, leftArrowX - frame * 12, arrowY, Graphics.VCENTER | Graphics.LEFT);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.drawRegion(arrowImage, frame * 12, 0, 12, 18, 2, rightArrowX, arrowY, Graphics.VCENTER | Graphics.LEFT);
    }

    private static final void drawBackground() {
        graphics.setColor(7375521);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 416, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static final void drawTitleScreen() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.drawRegion(backgroundImage, 0, 0, 352, 86, 3, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, 0, 416, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static final void drawCenteredLabel(int labelTextId, int labelY) {
        graphics.setColor(0);
        graphics.fillRect(0, labelY - 2, 352, 1);
        graphics.fillRect(0, labelY + 2, 352, 1);
        setFont(titleFont, titleFontMap);
        // Switches to the header font for the label and restores the dialog font afterwards, since
        // later text expects it.
        drawText(texts[labelTextId], 176, labelY, Graphics.VCENTER | Graphics.HCENTER);
        setFont(font, fontMap);
    }

    private static final void drawPanelTitle(int panelTextId) {
        // The title sits one 28 px bar plus 3 px above the menu, raised further by textBlockHeight.
        int panelY = menuTop - 28 - 3 - textBlockHeight;
        drawPanel(0, panelY, 20, 352, 2);
        setFont(titleFont, titleFontMap);
        drawText(texts[panelTextId], 176, panelY + 14, Graphics.VCENTER | Graphics.HCENTER);
        setFont(font, fontMap);
    }

    private static final void drawTopStrip(int stripX, int x) {
        graphics.setColor(3226161);
        graphics.fillRect(0, 86, 112, 4);
        graphics.setColor(7042411);
        graphics.fillRect(0, 80, 112, 6);
        graphics.setColor(9016201);
        graphics.fillRect(0, 78, 112, 2);
        stripX = 112;
        graphics.drawImage(stripCapImage, 112, 90, Graphics.BOTTOM | Graphics.LEFT);
        stripX += 75;
        for (int i4 = 0; i4 < 15; i4++) {
            graphics.drawImage(stripTileImage, stripX, 90, Graphics.BOTTOM | Graphics.LEFT);
            stripX += 11;
        }
        if (demoMode) {
            drawText(texts[133], 270, 75, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private static final void setupMenu(int top, int bits) {
        labelAnchor = bits;
        // activeRows holds three ints per entry: label index, type with bit 31 as the disabled
        // flag, and table index.
        menuRowCount = activeRows.length / 3;

        if (top == -1) {
            // Centers the list vertically when top is -1, e.g. 4 entries of 22 px give (416-88)/2
            // = 164.
            menuTop = (416 - (22 * menuRowCount)) >> 1;
        } else {
            menuTop = top;
        }
        // Bit 4 left-aligns labels at 25, bit 8 right-aligns at 327, otherwise they center at 176;
        // labelAnchor is also OR'd into the text anchor when drawing.
        if ((labelAnchor & 4) != 0)
            labelX = 25;
        else if ((labelAnchor & 8) != 0)
            labelX = 327;
        else
            labelX = 176;
        selectedIndex = 0;
        // skip disabled entries (high bit set)
        while (demoMode && (activeRows[selectedIndex * 3 + 1] & 0x80000000) != 0)
            selectedIndex++;
        selectMenuItem(selectedIndex);
    }

    private static final void drawMenuList() {
        int y = menuTop;
        int idx = 0;
        for (int i = 0; i < menuRowCount; i = i + 1) {
            // Only the rows that changed selection are redrawn unless repaintFlags asks for a full
            // repaint.
            if (repaintFlags != 0 || i == selectedIndex || i == lastSelected) {
                if (i == selectedIndex) {
                    drawSelectedRow(0, y, 352);
                } else {
                    drawMenuRow(0, y, 288, (demoMode && (activeRows[idx + 1] & 0x80000000) != 0));
                }
                drawText(texts[activeRows[idx]], labelX, y + 11, labelAnchor | Graphics.VCENTER);

                // Type 1 rows are value pickers; bit 31 is masked off so disabled pickers still
                // show their value.
                if ((activeRows[idx + 1] & 0x7fffffff) == 1) {

                    drawArrowButton(i, 174, 316, y + 11);
                    String s = null;
                    int tableIdx = activeRows[idx + 2];
                    // Table index 16 shows trainingOpponents directly. Otherwise element 0 of the
                    // options row is the chosen position, and the shown entry sits at that
                    // position. Table 0 holds numbers, the rest hold label indices.
                    if (tableIdx == 16) {
                        s = String.valueOf(trainingOpponents);
                    } else {
                        int count = options[tableIdx][0];
                        if (tableIdx == 0) {
                            s = String.valueOf(options[tableIdx][count]) + ' ' + texts[202];
                        } else {
                            s = texts[options[tableIdx][count]];
                        }
                    }
                    drawText(s, 251, y + 11, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            y = y + 22;
            idx = idx + 3;
        }
        // y is already one row past the last entry, so the divider sits right under the list.
        drawDivider(0, y, 352);
        lastSelected = selectedIndex;
    }

    private static final void drawCrest(int crestX, int crestY, int crestIndex) {
        graphics.setColor(0);
        graphics.drawRect(crestX, crestY, 31, 19);
        graphics.setClip(crestX + 1, crestY + 1, 30, 18);
        // crestStrip is a vertical strip of 18 px cells; cell crestIndex is shifted into the clipped box.
        graphics.drawImage(crestStrip, crestX + 1, (crestY + 1) - crestIndex * 18, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    private static final void drawTeamRadar(int cardSide, int cardY, boolean fromTeamList, boolean withRadar) {

        int packedRatings = 0;
        int crestX;
        int radarColor;
        int nameX;
        Image img;
        int nameAnchor;
        if (cardSide == 0) {
            crestX = 130;
            radarColor = 16725525;
            nameX = 126;
            img = homeCrest;
            nameAnchor = 10;
        } else if (cardSide == 1) {
            crestX = 191;
            radarColor = 1955583;
            nameX = 226;
            img = awayCrest;
            nameAnchor = 6;
        } else {
            crestX = 111;
            radarColor = 16725525;
            nameX = 146;
            img = homeCrest;
            nameAnchor = 6;
        }
        String s;
        if (fromTeamList) {
            drawCrest(crestX, cardY, teamList[selectedIndex * 5 + 1]);
            s = teamNames[(selectedIndex << 1) + 1];
            packedRatings = teamList[selectedIndex * 5 + 3];
        } else {
            // Without fromTeamList the entry data comes from matchTeams and selectedTeamNames for side cardSide; with fromTeamList
            // it comes from the selected menu entry, five ints per entry in teamList.
            graphics.drawImage(img, crestX, cardY, Graphics.TOP | Graphics.LEFT);
            s = selectedTeamNames[(cardSide << 1) + 1];
            packedRatings = matchTeams[cardSide][3];
        }
        drawText(s, nameX, cardY + 9, nameAnchor);
        if (withRadar) {
            // five 4-bit stat values packed into packedRatings, drawn as a closed polygon
            graphics.setColor(radarColor);
            // Starts the polygon at axis 4's point so the loop's first segment closes the shape.
            // Each 4-bit value v gives radius 19+3v (19..64), and radarAxes hold direction
            // components scaled by 64, hence the >>6.
            int radius = 19 + (3 * ((packedRatings >> 16) & 15));
            int prevX = 176 + ((radius * radarAxes[4][1]) >> 6);
            int prevY = 153 + ((radius * radarAxes[4][2]) >> 6);
            for (int axis = 0; axis < 5; axis++) {
                // Axis n reads bits 4n..4n+3 of packedRatings.
                int r = 19 + (3 * ((packedRatings >> (axis << 2)) & 15));
                int nextX = 176 + ((r * radarAxes[axis][1]) >> 6);
                int nextY = 153 + ((r * radarAxes[axis][2]) >> 6);
                graphics.drawLine(prevX, prevY, nextX, nextY);
                prevX = nextX;
                prevY = nextY;
            }
        }
    }

    private static final void drawFramedBox(int x, int y, int width, int height) {
        graphics.setColor(3226161);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(7042411);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static final void drawRadarLabels() {
        graphics.drawImage(teamRadarImage, 176, 153, Graphics.VCENTER | Graphics.HCENTER);

        for (int axis = 0; axis < 5; axis++) {
            drawText(texts[radarAxes[axis][0]], 176 + radarAxes[axis][1] + radarAxes[axis][3], 153 + radarAxes[axis][2] + radarAxes[axis][4], Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static final void drawStatCompare(Match first, Match second) {
        boolean keeperAxis = false;
        // The alternate third-axis label (19) and values[5] are used when either match has kind 0,
        // or when it is shown on its own with kind >= 11 and flag 1.
        if ((first != null && (first.number == 0 || ((second == null || second == first) && first.number >= 11 && first.roleMask == 1))) ||
        (second != null && (second.number == 0 || ((first == null) && second.number >= 11 && second.roleMask == 1)))) {
            keeperAxis = true;
        }

        graphics.drawImage(compareRadarImage, 287, 157, Graphics.VCENTER | Graphics.HCENTER);
        for (int labelAxis = 0; labelAxis < 5; labelAxis++) {
            drawText(texts[(labelAxis != 2 || !keeperAxis) ? radarAxes[labelAxis][0] : 19], 287 + radarAxes[labelAxis][5] + radarAxes[labelAxis][7], 157 + radarAxes[labelAxis][6] + radarAxes[labelAxis][8], Graphics.BOTTOM | Graphics.HCENTER);
        }
        Match current = first;
        graphics.setColor(8766418);
        // draws the first match's polygon, then the second one in the highlight color
        while (true) {
            if (current != null) {
                // Same polygon scheme as drawTeamRadar: radius 19+3*value, starting from axis 4 to
                // close the shape.
                int radius = 19 + (3 * current.attributes[4]);
                int prevX = 287 + ((radius * radarAxes[4][5]) >> 6);
                int prevY = 157 + ((radius * radarAxes[4][6]) >> 6);
                for (int axis = 0; axis < 5; axis++) {
                    byte value = (keeperAxis && axis == 2) ? current.attributes[5] : current.attributes[axis];
                    int r = 19 + (3 * value);
                    int nextX = 287 + ((r * radarAxes[axis][5]) >> 6);
                    int nextY = 157 + ((r * radarAxes[axis][6]) >> 6);
                    graphics.drawLine(prevX, prevY, nextX, nextY);
                    prevX = nextX;
                    prevY = nextY;
                }
            }
            // Stops after drawing second; when second equals first, or both are null, this returns
            // after a single pass.
            if (current == second) {
                return;
            }
            current = second;
            graphics.setColor(highlightColor);
        }
    }

    private static final void drawFormation(int[] formationTable, int pitchX, int pitchY, int blinkMask, boolean awayView) {
        graphics.drawRegion(pitchQuarterImage, 0, 0, 48, 28, 0, pitchX + 1, pitchY + 1, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawRegion(pitchQuarterImage, 0, 0, 48, 28, 2, pitchX, pitchY + 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(pitchQuarterImage, 0, 0, 48, 28, 1, pitchX + 1, pitchY, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(pitchQuarterImage, 0, 0, 48, 28, 3, pitchX, pitchY, Graphics.TOP | Graphics.LEFT);
        // The awayView side reads slots 16 onward and mirrors x offsets leftward.
        int squadBase = awayView ? 16 : 0;
        int i = 0;
        // y holds three ints per entry for 11 entries: x offset, y offset and a flag word. The
        // icon frame is picked from the lowest flag group.
        for (int player = 0; player < 11; player++) {
            int iconX = pitchX - 4;
            if (awayView) {
                iconX -= formationTable[i++];
            } else {
                iconX += formationTable[i++];
            }
            int iconY = (pitchY - 4) - formationTable[i++];
            // flagged entries blink on alternate frames
            boolean showBlink = (frameCount & 4) == 0 && (blinkMask & (1 << player)) != 0;
            int iconFrame = showBlink ? 4 : positionGroup(formationTable[i]);
            i++;

            graphics.setClip(iconX, iconY, 9, 9);
            graphics.drawImage(positionIcons, iconX - iconFrame * 9, iconY, Graphics.TOP | Graphics.LEFT);
            if (squadPlayers[squadBase + player].outOfPlay) {
                graphics.setColor(0);
                graphics.drawLine(iconX, iconY, iconX + 9, iconY + 9);
            }
        }
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    private static final void drawRoleBadge(int roleBit, int badgeX, int badgeY) {
        graphics.setColor(3883323);
        graphics.fillRect(badgeX, badgeY, 40, 20);
        graphics.setColor(roleColors[positionGroup(roleBit)]);
        graphics.fillRect(badgeX, badgeY + 18, 40, 2);
        // y is expected to be a single flag bit; any other value falls back to label 0.
        drawText(texts[roleBit == 1 ? 230 : (roleBit == 2) ? 227 : (roleBit == 4) ? 233 : (roleBit == 8) ? 229 : (roleBit == 16) ? 234 : (roleBit == 32) ? 232 : (roleBit == 128) ? 235 : (roleBit == 64) ? 228 : 0], badgeX + 20, badgeY + 10, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static final void drawScoreRow(int scoreSide, int x) {
        int scoreAnchor = 0;
        int i6 = 0;
        Image img;
        int scoreX;
        int crestX;
        int nameX;
        int nameAnchor;

        if (scoreSide == 0) {
            img = homeCrest;
            crestX = 45;
            nameX = 80;
            nameAnchor = 6;
            scoreX = 140;
            scoreAnchor = 10;
        } else {
            img = awayCrest;
            crestX = 276;
            nameX = 272;
            scoreX = 212;
            nameAnchor = 10;
            scoreAnchor = 6;
        }
        graphics.drawImage(img, crestX, 59, Graphics.TOP | Graphics.LEFT);
        drawText(selectedTeamNames[(scoreSide << 1) + 1], nameX, 68, nameAnchor);
        setFont(titleFont, titleFontMap);
        drawText(String.valueOf(GameState.scores[scoreSide]), scoreX, 68, scoreAnchor);
        setFont(font, fontMap);
    }

    private static final void drawScoreHeader() {
        drawHeaderBar(-33, 54, 266);
        drawText("-", 176, 68, Graphics.VCENTER | Graphics.HCENTER);
        drawScoreRow(0, 68);
        drawScoreRow(1, 68);
    }

    private static void drawLabelBar(String s, int y) {
        graphics.setColor(7042411);
        graphics.fillRect(0, y, 352, textBlockHeight);
        graphics.setColor(3686456);
        graphics.fillRect(0, y + textBlockHeight, 352, 1);
        graphics.setColor(0);
        graphics.fillRect(0, y + textBlockHeight + 1, 352, 1);
        drawWrappedText(s, '|', 176, y + (textBlockHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }

    private static final void drawShootoutScore(boolean withDivider) {
        // Summary row only from period 4 on. The low byte of scores 2 and 3 is shown, and period 5
        // adds scores 4 and 5 to it.
        if (GameState.matchPeriod > 3) {
            graphics.setColor(10529952);
            graphics.fillRect(0, 85, 352, 22);
            int home = GameState.scores[2] & 255;
            int away = GameState.scores[3] & 255;
            if (GameState.matchPeriod == 5) {
                home += GameState.scores[4];
                away += GameState.scores[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawText("-", 176, 97, Graphics.VCENTER | Graphics.HCENTER);
            drawText(homeText, 176 - 36, 97, Graphics.VCENTER | Graphics.RIGHT);
            drawText(awayText, 176 + 36, 97, Graphics.VCENTER | Graphics.LEFT);
            // Brackets are placed outside the measured score text so they sit around both numbers.
            drawText("( ", 176 - 36 - measureText(homeText), 97, Graphics.VCENTER | Graphics.RIGHT);
            drawText(" ) " + texts[224], 176 + 36 + measureText(awayText), 97, Graphics.VCENTER | Graphics.LEFT);
            // Forces the divider whenever the summary row was drawn.
            withDivider = true;
        }

        if (withDivider) {
            drawDivider(0, 107, 352);
        }
    }

    private static final void setupPitchPlayers()
    {
        // Reads all 22 slots from the "/v" resource.
        openResource("/v"); 

        // Counts i from 21 down to 0: the test reads i and then decrements it, so the body sees
        // 21..0 and the loop stops once i was 0. Slots are loaded in reverse index order from the
        // one open resource, so load(i) must read the data for slot i at that point in the stream.
        for (int i = 22; 0 != i--;) {
            GameState.pitchPlayers[i].configure(i);
        }

        // Must run after every slot has loaded; closing earlier would cut off the remaining reads.
        closeAndClear();
    }

    /**
     * Sets listStart to level and listEnd to the first index after it whose key is larger than the
     * key at level, or creditLineCount if none is. creditLines is read as pairs, with the key at odd
     * position (index*2+1), so [listStart, listEnd) spans the entries sharing level's key when keys
     * are in ascending order.
     */
    private static final void creditsPageFrom(int firstLine) {
        listStart = firstLine;
        int key = creditLines[(listStart << 1) + 1];

        // Starts at level itself; its own key is never greater than key, so the first hit is
        // always past it.
        for (int index = listStart; index < creditLineCount; index++) {

            if (creditLines[(index << 1) + 1] > key) {
                listEnd = index;
                return;
            }
        }

        listEnd = creditLineCount;
    }

    /**
     * Mirror of creditsPageFrom: listEnd is the exclusive end, and the key is taken from the entry
     * just before it, (level*2)-1 = ((level-1)*2)+1. level must be at least 1, or the index
     * becomes -1.
     */
    private static final void creditsPageBefore(int endLine) {
        listEnd = endLine;
        int key = creditLines[(listEnd << 1) - 1];
        int index = listEnd;

        // Walks back from level-1 to 0; the first smaller key marks the start of the range one
        // entry later, e.g. keys 2,5,5 with level 3 give listStart 1.
        while ((index--) > 0) {

            if (creditLines[(index << 1) + 1] < key) {
                listStart = index + 1;
                return;
            }
        }

        listStart = 0;
    }


	
	
	
	










	private static final int WIDTH = 352, HEIGHT = 416;
	
	


	private static AnimatedSprite currentFont;
	private static byte[] glyphMap;

	/**
	 * Exchanges two entries of squadPlayers and rewrites each Match's index so it keeps equal to its new
	 * position; the index writes read the old objects, so they must come before the array swap.
	 */
	public static final void swapPlayers(int first, int second) {
        Match match;
		(match = squadPlayers[first]).rosterIndex = second;
		squadPlayers[second].rosterIndex = first;
		squadPlayers[first] = squadPlayers[second];
		squadPlayers[second] = match;
	}

	/**
	 * Picks the banner image and titleTextId from gameMode and difficulty. When hide is true it also
	 * sets the matching bit of achievementFlags, which buildSaveData stores. The two createDataImage
	 * numbers are read from resource "/k", which must be open at the time.
	 */
	private static final void loadCompetitionBanner(boolean awarded) {
		int flagBits = 0;
		openResource("/k");
		if (gameMode == 8) {
			if (competitionType == 7) {
				bannerImage = createDataImage(17092, 3467);
				if (awarded) {
					titleTextId = 36;
				} else {
					titleTextId = 205;
				}
				flagBits = 1;
			} else {
				bannerImage = createDataImage(13751, 3341);
				switch (competitionType) {
				case 1:
					if (awarded) {
						titleTextId = 25;
					} else {
						titleTextId = 174;
					}
					flagBits = 2;
					break;
				case 2:
					if (awarded) {
						titleTextId = 30;
					} else {
						titleTextId = 176;
					}
					flagBits = 4;
					break;
				case 3:
					if (awarded) {
						titleTextId = 33;
					} else {
						titleTextId = 177;
					}
					flagBits = 8;
					break;
				case 4:
					if (awarded) {
						titleTextId = 38;
					} else {
						titleTextId = 179;
					}
					flagBits = 16;
				}
			}
		} else if (gameMode == 10) {
			if (promotionPending) {
				if (!firstDivision) {
					bannerImage = createDataImage(23892, 2970);
				}
			} else if (competitionType == 7) {
				bannerImage = createDataImage(26862, 3623);
				flagBits = 8192;
				if (awarded) {
					titleTextId = 35;
				} else {
					titleTextId = 275;
				}
			} else {
				bannerImage = createDataImage(20559, 3333);
				flagBits = 16384;
				if (awarded) {
					titleTextId = 34;
				} else {
					titleTextId = 272;
				}
			}
		} else {
			switch (competitionType) {
			case 5:
				bannerImage = createDataImage(33766, 2305);
				if (awarded) {
					titleTextId = 27;
				} else {
					titleTextId = 93;
				}
				flagBits = 256;
				break;
			case 6:
				bannerImage = createDataImage(30485, 3281);
				if (awarded) {
					titleTextId = 26;
				} else {
					titleTextId = 92;
				}
				flagBits = 128;
				break;
			case 7:
				bannerImage = createDataImage(36071, 2611);
				if (awarded) {
					titleTextId = 31;
				} else {
					titleTextId = 101;
				}
				flagBits = 32;
				break;
			case 8:
				bannerImage = createDataImage(38682, 2985);
				if (awarded) {
					titleTextId = 28;
				} else {
					titleTextId = 100;
				}
				flagBits = 64;
				break;
			default:
				bannerImage = createDataImage(41667, 2507);
				switch (competitionType) {
				case 1:
					if (awarded) {
						titleTextId = 24;
					} else {
						titleTextId = 91;
					}
					flagBits = 512;
					break;
				case 2:
					if (awarded) {
						titleTextId = 29;
					} else {
						titleTextId = 94;
					}
					flagBits = 1024;
					break;
				case 3:
					if (awarded) {
						titleTextId = 32;
					} else {
						titleTextId = 95;
					}
					flagBits = 2048;
					break;
				case 4:
					if (awarded) {
						titleTextId = 37;
					} else {
						titleTextId = 96;
					}
					flagBits = 4096;
				}
			}
		}
		if (awarded) {
			// achievementFlags is a short, so flag 16384 is its highest usable bit.
			achievementFlags |= flagBits;
		}
		closeAndClear();
	}

	private static final void setModeTitle() {
		switch (gameMode) {
		case 8:
			titleTextId = 180;
			break;
		case 9:
			titleTextId = 98;
			break;
		case 10:
			titleTextId = 271;
			break;
		default:
			titleTextId = 200;
		}
	}

	/**
	 * In mode 34 without a bonus, triples whose first value is 256 are left out; the size len - 3
	 * assumes exactly one such triple. Mode 35 leaves out five ids and so assumes exactly five
	 * matching triples.
	 */
	private static final void buildPauseMenu() {
		int arr[] = null;
		if (gameMode == 34) {
			if (!tipTraining) {
				arr = menus[18];
				int len = arr.length;
				activeRows = new int[len - 3];
				int count = 0;
				for (int idx = 0; idx < len; idx += 3) {
					if (arr[idx] != 256) {
						activeRows[count] = arr[idx];
						activeRows[count + 1] = arr[idx + 1];
						activeRows[count + 2] = arr[idx + 2];
						count += 3;
					}
				}
			} else {
				activeRows = menus[18];
			}
		} else if (gameMode == 35) {
			arr = menus[18];
			int len = arr.length;
			activeRows = new int[len - 15];
			int count = 0;
			for (int idx = 0; idx < len; idx += 3) {
				if (arr[idx] != 218 && arr[idx] != 152 && arr[idx] != 12 &&
						arr[idx] != 256 && arr[idx] != 238) {
					activeRows[count] = arr[idx];
					activeRows[count + 1] = arr[idx + 1];
					activeRows[count + 2] = arr[idx + 2];
					count += 3;
				}
			}
		} else {
			activeRows = menus[17];
		}
		setupMenu(-1, 4);
	}

	private static final void drawGroupGrid(int count, int left, int columns) {
		int gridHeight = teamRows * 75;
		graphics.setColor(0xD4D7B4);
		graphics.fillRect(0, 100, WIDTH, gridHeight);
		int idx = 0;
		while (idx < count) {
			int currentX = left + 6 + 66 * (idx % columns);
			int currentY = 105 + 75 * (idx / columns);
			if (selectedIndex == idx) {
				graphics.setColor(0xBC0000);
				graphics.drawRect(currentX - 3, currentY - 3, 59, 69);
				graphics.setColor(0xFF3615);
				graphics.drawRect(currentX - 2, currentY - 2, 57, 67);
			}
			int doY = currentY;
			graphics.setColor(0x6B756B);
			graphics.drawRect(currentX - 1, doY - 1, 55, 65);
			graphics.setClip(currentX, doY, 54, 64);
			// each team's picture is a 64-pixel row of the strip
			graphics.drawImage(groupImages, currentX,
					doY - ((groupOffset + idx) << 6), Graphics.TOP | Graphics.LEFT);
			if (demoMode && groupOffset + idx != 0)
			{
				doY = currentY;
				while (doY < currentY + 64) {
					graphics.drawImage(lockImage, currentX, doY, Graphics.TOP | Graphics.LEFT);
					doY += 18;
				}
			}
			graphics.setClip(0, 0, WIDTH, HEIGHT);
			idx++;
		}
		int panelY = gridHeight + 100;
		drawPanel(0, panelY, 20, WIDTH, 3);
		// groupChoices holds two ints per team, so << 1 gives the pair and + 1 picks the label.
		int labelIndex = groupChoices[(groupOffset + selectedIndex << 1) + 1];
		if (competitionType != -1) {
			switch (labelIndex) {
			case 175:
				labelIndex = 176;
				break;
			case 178:
				labelIndex = 179;
				break;
			default:
				break;
			}
		}
		drawText(texts[labelIndex], 176, panelY + 17,
				Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(39, panelY + 8, 12, 18);
		graphics.drawImage(arrowImage, 27, panelY + 8,
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		// mirrored copy of the arrow on the right side
		graphics.drawRegion(arrowImage, 12, 0, 12, 18, 2,
				301, panelY + 8,
				Graphics.TOP | Graphics.LEFT);
	}

	private static final Image chooseTeam(int pickSide, int pickIndex) {
		matchTeams[pickSide] = new int[5];
		for (int idx = 0; idx < 5; idx++) {
			matchTeams[pickSide][idx] = teamList[pickIndex * 5 + idx];
		}
		selectedTeamNames[pickSide << 1] = teamNames[pickIndex << 1];
		selectedTeamNames[(pickSide << 1) + 1] = teamNames[(pickIndex << 1) + 1];
		return cropImage(crestStrip, matchTeams[pickSide][1], 31, 19, 18);
	}

	/**
	 * Copies one cell of a vertical strip into a new image one pixel larger than x by y and draws
	 * a black border on its edge. Cell index starts at y offset index * scale, so index 2 with
	 * scale 18 reads the strip from row 36.
	 */
	public static final Image cropImage(Image src, int index, int cropWidth, int cropHeight, int scale) {
        Image image;
        Graphics g;

        // The extra pixel on each side leaves room for drawRect, which covers x + 1 by y + 1
        // pixels.
        g = (image = Image.createImage(cropWidth + 1, cropHeight + 1)).getGraphics();
		g.drawImage(src, 1, 1 + index * -scale, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.drawRect(0, 0, cropWidth, cropHeight);
		return image;
	}

	/**
	 * Reads 808 bytes from resource "/r" and splits them into formationDigits, formationVariants and formationLayouts;
	 * formationIndex and readFormation depend on this having run.
	 */
	public static final void loadFormations() {
		openResource("/r");
		loadBuffer(0, 808);
		closeStream();
		byte total = 0;
		formationVariants = new byte[20];
		formationDigits = new byte[30];
		int readPos = 0;
		int k = 0;
		int formation = 0;
		// entries alternate: three code bytes, then one level count
		while (formation < 10) {
			if (k == 0) {
				int j = formation * 3;
				for (int i = 0; i < 3; i++) {
					formationDigits[j++] = resourceData[readPos++];
				}
				k = 1;
				continue;
			}
			formationVariants[formation] = resourceData[readPos++];
			// formationVariants[10..19] hold running totals, the start of each group; with counts 3, 5,
			// 2 the starts are 0, 3, 8.
			formationVariants[formation + 10] = total;
			// total is a byte, so a sum past 127 wraps to negative and the formationLayouts size below
			// would be wrong.
			total += formationVariants[formation];
			formation++;
			k = 0;
		}
		// Each team owns 32 bytes of formationLayouts, which is what readFormation indexes with teamIndex
		// << 5.
		int layoutSize = total << 5;
		formationLayouts = new byte[layoutSize];
		for (int i = 0; layoutSize != i; i++) {
			formationLayouts[i] = resourceData[readPos++];
		}
		closeAndClear();
	}

	/**
	 * Fills 33 ints: a fixed first triple (-42, 0, 1) and then ten triples of x, y and a
	 * power-of-two bit read from the team's 32-byte block. Only 30 of the 32 bytes are read.
	 */
	private static final void readFormation(int layoutIndex, int[] steps) {
		int idx = 0;
		steps[idx++] = -42;
		steps[idx++] = 0;
		steps[idx++] = 1;

		int x, y, d;
		int idc = layoutIndex << 5;
		for (int player = 1; player < 11; player++) {
			x = formationLayouts[idc++];
			// Scales with rounding to nearest: a stored value of 100 gives (4700 + 64) >> 7 = 37.
			x = x * 47 + 64 >> 7;
			y = formationLayouts[idc++];
			y = y * 27 + 64 >> 7;
			// The third byte is a bit position, so 3 gives 8; it must stay below 31 to avoid a
			// sign bit or wrap.
			d = 1 << formationLayouts[idc++];
			steps[idx++] = x;
			steps[idx++] = y;
			steps[idx++] = d;
		}
	}

	private static final int[] buildFormation(int formationSide) {
		int[] r = new int[33];
		readFormation(formationIndex(matchTeams[formationSide][2]), r);
		return r;
	}

	private static final void setFormationHelp(int i, int l2) {
		helpTextId = i;
		textBlockHeight = measureBlock(texts[helpTextId], '|');
		textTop = 185;
		timer = 24;
	}

	private static final void scrollHelpText() {
		if (textBlockHeight > clipHeight) {
			if (timer == 0) {
				if (frameCount % 2 == 0) {
					textTop--;
				}
				if (textTop + textBlockHeight < clipTop + 1) {
					textTop = clipTop + clipHeight;
				}
			} else {
				timer--;
			}
		}
	}

	/**
	 * Turns a packed code into a team index: a group start from formationVariants[10..19] plus an offset
	 * within the group. With bit 12 set, the group comes from bits 8-11 and the offset from bits
	 * 6-7; without it, the group comes from bits 2-5 and the offset from bits 0-1. A group above 9
	 * would index past the array.
	 */
	public static final int formationIndex(int i) {
		if ((i & 1 << 12) != 0) {
			return formationVariants[10 + ((i & 0xf00) >> 8)] + ((i & 192) >> 6);
		} else {
			return formationVariants[10 + ((i & 60) >> 2)] + ((i & 3));
		}
	}

	private static final void reloadSquads() {
		if (previousState == 48 || previousState == 50 || previousState == 49) {
			loadPlayers(false);
			homeFormation = buildFormation(0);
		}
	}

	private static void loadTrophyImage() {
		openResource("/k");
		if ((achievementFlags & 1 << subSelection) != 0) {
			bannerImage = createDataImage(trophyImageOffsets[subSelection][0],
					trophyImageOffsets[subSelection][1]);
		} else {
			bannerImage = createDataImage(44174, 1399);
		}
		closeAndClear();
	}

	private static final void enterSoundMenu() {
		selectedIndex = 0;
		int arr[] = options[2];
		int len = arr.length - 1;
		activeRows = new int[len * 3];
		for (int idx = 0; idx < len; idx++) {
			int offset = idx * 3;
			activeRows[offset] = arr[idx + 1];
			activeRows[offset + 1] = 0;
			activeRows[offset + 2] = -1;
		}
		setupMenu(-1, 1);
		rightSoftLabel = 209;
		leftSoftLabel = -1;
	}

	/**
	 * Builds a reverse lookup: result[v] = position of byte v within the glyphCount bytes just
	 * loaded, and -1 for bytes not present. A byte that appears twice keeps its last position.
	 */
	private static final void buildGlyphMap(byte result[], int base, int glyphCount) {
		loadBuffer(base, glyphCount);
		int i = 0;
		// base is reused as a loop counter once loadBuffer has been given its value.
		for (base = 0; base < result.length; base++) {
			result[base] = -1;
		}
		for (base = 0; base < glyphCount; base++) {
			result[resourceData[i++] & 0xff] = (byte) base;
		}
	}

	public static final void setFont(final AnimatedSprite font, final byte[] newGlyphMap) {
		currentFont = font;
		GameCanvas.glyphMap = newGlyphMap;
		lineHeight = font.getHeightAt(0, 0);
	}

	public static final int glyphWidth(char c) {
		return currentFont.getWidthAt(0, glyphMap[c]);
	}

	/**
	 * Sums glyph widths with one pixel overlap between neighbours, the same measure drawText uses.
	 * Space and '|' count 4 pixels and characters without a glyph take the width of 'Z'.
	 */
	public static final int measureText(final String s) {
		if (s == null) {
			return 0;
		}
		final int length = s.length();
		if (length == 0) {
			return 0;
		}
		int width = 0;
		char[] textBuffer = new char[length];
		s.getChars(0, length, textBuffer, 0);
		for (int i = length; --i >= 0;) {
			char ch = textBuffer[i];
			if (ch == ' ' || ch == '|') {
				width += 4;
			} else {
				// A char above 255 indexes past a 256-entry table; drawText masks with 0xFF here
				// and this method does not.
				byte glyphIndex = glyphMap[ch];
				if (glyphIndex == (byte) 0xFF) {
					glyphIndex = glyphMap['Z'];
				}
				width += currentFont.getWidthAt(0, glyphIndex);
			}
		}
		// Neighbouring glyphs overlap by one pixel, so the width loses length - 1.
		return width - (length - 1);
	}

	private static final String[] loadStringArray(char ext, int count) {
		String strings[] = new String[count];
		DataInputStream stream = new DataInputStream(SoundMidlet.canvas
				.getClass().getResourceAsStream("/" + String.valueOf(ext)));
		int idx = 0;
		while (idx < count) {
			try {
				strings[idx] = stream.readUTF();
				idx++;
			} catch (Throwable e) {
				System.err
						.println("Error while loading strings: " + e.toString());
				return null;
			}
		}
		return strings;
	}

	private static void setClipRange(int top, int height) {
		clipTop = top;
		clipHeight = height;
	}

	/**
	 * Counts pieces, not separators: text without the char gives 1 and "a|b|" gives 3.
	 */
	private static final int countSegments(final String text, final char str) {
		int numTokens = 0, fromIndex = 0;
		do {
			fromIndex = text.indexOf(str, fromIndex);
			numTokens++;
			if (fromIndex != -1) {
				fromIndex++;
			}
		} while (fromIndex != -1);
		return numTokens;
	}

	/**
	 * Block height for text split on '|': each line is lineHeight high with 4 pixels between
	 * lines. The char argument is unused and '|' is always the separator.
	 */
	public static final int measureBlock(final String text, char str) {
        int height;
        height = countSegments(text, '|');
		return height * (lineHeight + 4) - 4;
	}

	/**
	 * Draws '|'-separated lines inside the clip band set by setClipRange and stops once a line
	 * starts below it. Lines wholly above the band are skipped but still move the position.
	 */
	public static final void drawWrappedText(String text, char separator, int argX, int lineY, int justif) {
		int lineCount = countSegments(text, '|');
		int endIndex = text.length();
		int idx = 0;
		if ((justif & Graphics.BASELINE) != 0 || (justif & Graphics.VCENTER) != 0) {
			// Vertical centring moves up by half the block height, the same value measureBlock
			// returns.
			lineY -= (lineCount * lineHeight + (lineCount - 1 << 2)) >> 1;
		}
		if ((justif & Graphics.BOTTOM) != 0) {
			lineY -= lineCount * lineHeight + (lineCount - 1 << 2);
		}
		// Removes bits 0x32 (VCENTER, BOTTOM, BASELINE) so each line is then drawn top-aligned
		// with 0x10.
		int lineAnchor = justif ^ justif & 0x32;
		graphics.setClip(0, clipTop, WIDTH, clipHeight);
		while (idx < endIndex && lineY < clipTop + clipHeight) {
			int nextIndex = text.indexOf('|', idx);
			if (nextIndex == -1) {
				nextIndex = endIndex;
			}
			if (lineY + lineHeight >= clipTop) {
				drawText(text.substring(idx, nextIndex), argX, lineY,
						lineAnchor | Graphics.TOP);
			}
			idx = nextIndex + 1;
			lineY += lineHeight + 4;
		}
		graphics.setClip(0, 0, WIDTH, HEIGHT);
	}

	/**
	 * Draws text with the current bitmap font. Glyphs overlap one pixel, and space or '|' leaves a
	 * 4-pixel gap without drawing.
	 */
	public static final void drawText(String text, int x, int y, int justif) {
		char[] textBuffer = new char[text.length()];
		int[][] glyphInfo = new int[text.length()][2];
		int textWidth = 0;
		text.getChars(0, glyphInfo.length, textBuffer, 0);
		for (int i = 0; i < glyphInfo.length; i++) {
			if (textBuffer[i] == ' ' || textBuffer[i] == '|') {
				glyphInfo[i][0] = -1;
				glyphInfo[i][1] = 4;
				textWidth += 4;
			} else {
				byte glyphIndex = glyphMap[textBuffer[i] & 0xFF];
				if (glyphIndex == (byte) 0xFF) {
					glyphIndex = glyphMap['Z'];
				}
				glyphInfo[i][0] = glyphIndex;
				glyphInfo[i][1] = currentFont.getWidthAt(0, glyphIndex);
				textWidth += glyphInfo[i][1];
			}
		}
		textWidth -= (text.length() - 1);
		if ((justif & (Graphics.BASELINE | Graphics.VCENTER)) != 0) {
			y -= lineHeight >> 1;
		} else if ((justif & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		if ((justif & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		} else if ((justif & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		for (int i = 0; i < glyphInfo.length; i++) {
			if (glyphInfo[i][0] != -1) {
				AnimatedSprite font = currentFont;
				font.frame = glyphInfo[i][0];
				// Sets the frame pointer by hand rather than through a setter; it has to match how
				// AnimatedSprite lays out its frame data.
				font.dataPos = font.frameOffset + font.frame * (4 * font.layerCount);
				currentFont.paint(x, y, 0, false);
			}
			x += glyphInfo[i][1] - 1;
		}
	}

	/**
	 * Packs the settings into 20 bytes. Bytes 0-3 hold the hash of the MIDlet-Version property, so
	 * a save can be matched to the build that wrote it. The remaining fields are big-endian; only
	 * the lower 24 bits of unlockFlags and 16 bits of cupSaveSize, leagueSaveSize and multiLeagueSaveSize are kept.
	 */
	private static final byte[] buildSaveData() {
		int id = midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] data = new byte[20];
		data[0] = (byte) (id >> 24);
		data[1] = (byte) (id >> 16 & 0xff);
		data[2] = (byte) (id >> 8 & 0xff);
		data[3] = (byte) id;
		data[4] = setupDone;
		data[5] = language;
		// Packs five option indexes, each counted from 1, into bit fields at bits 0, 1, 2, 3 and
		// 5. Overlap is avoided only if the first three are 1 or 2, options[1][0] is at most 4
		// and options[0][0] is at most 4.
		data[6] = (byte) ((options[4][0] - 1) + ((options[5][0] - 1) << 1)
				+ ((options[3][0] - 1) << 2)
				+ ((options[1][0] - 1) << 3)
				+ ((options[0][0] - 1) << 5));
		data[7] = tipShown;
		data[8] = (byte) ((unlockFlags >> 16) & 0xFF);
		data[9] = (byte) ((unlockFlags >> 8) & 0xFF);
		data[10] = (byte) (unlockFlags & 0xFF);
		data[11] = savedCompetitions;
		data[12] = (byte) ((cupSaveSize >> 8) & 0xFF);
		data[13] = (byte) (cupSaveSize & 0xFF);
		data[14] = (byte) ((leagueSaveSize >> 8) & 0xFF);
		data[15] = (byte) (leagueSaveSize & 0xFF);
		data[16] = (byte) ((multiLeagueSaveSize >> 8) & 0xFF);
		data[17] = (byte) (multiLeagueSaveSize & 0xFF);
		data[18] = (byte) (achievementFlags >> 8 & 0xFF);
		data[19] = (byte) (achievementFlags & 0xFF);
		return data;
	}

	private static final void saveSettings() {
		saveRecord("cnf", buildSaveData(), 20);
	}

	/**
	 * Sizes the tables for the current mode: count sets how many slots exist, and matchCount is
	 * count << shift (shift 4 gives count * 16).
	 */
	private static final void initCompetition() {
		short cellCount;
		int count;
		eliminated = false;
		matchCount = 0;
		if (gameMode == 8) {
			count = 20;
			cellCount = (short) (count * 16);
			roundCount = 19;
			rankOrder = new byte[count];
			for (int i = count; i-- > 0;) {
				rankOrder[i] = (byte) i;
			}
			groupStage = false;
			bracketDepth = 0;
			options[12][0] = 2;
		} else if (gameMode == 10) {
			count = 10;
			cellCount = (short) (count * 16);
			roundCount = 9;
			firstDivision = false;
			otherDivision = new int[count];
			rankOrder = new byte[count];
			for (int i = count; i-- > 0;) {
				rankOrder[i] = (byte) i;
			}
			groupStage = false;
			bracketDepth = 0;
			promotionPending = false;
			options[12][0] = 2;
		} else {
			int shift;
			if (competitionType > 5) {
				if (competitionType == 7) {
					count = 32;
					roundCount = 7;
					bracketDepth = 3;
				} else {
					count = 16;
					roundCount = 6;
					bracketDepth = 2;
				}
				if (round <= 3) {
					shift = 4;
					groupStage = true;
					rankOrder = new byte[count];
					for (int i = count; i-- > 0;) {
						rankOrder[i] = (byte) i;
					}
					options[12][0] = 2;
				} else {
					shift = 1;
					// In this branch only half the slots are used and rankOrder is not rebuilt, so
					// it keeps its earlier contents.
					count = count >> 1;
					groupStage = false;
					options[12][0] = 1;
				}
			} else {
				shift = 1;
				count = 16;
				roundCount = 4;
				bracketDepth = 3;
				groupStage = false;
				options[12][0] = 1;
			}
			cellCount = (short) (count << shift);
		}
		teamEntries = new int[count * 3];
		standings = new short[cellCount];
		teamCount = count;
	}

	/**
	 * The names block starts 149 bytes into resourceData, and each entry is a 2-byte big-endian
	 * length followed by UTF data, the layout readUTF expects. idx is added to 149 as a byte
	 * offset, and the first string found there is skipped. Returns null if the data is too short
	 * or malformed.
	 */
	private static final String readTeamName(int idx) {
		try {
			idx += 149;
			// skip the string stored first, then read the one after it
			int j = (resourceData[idx] & 0xff) << 8
					| resourceData[idx + 1] & 0xff;
			idx += j + 2;
			j = (resourceData[idx] & 0xff) << 8 | resourceData[idx + 1] & 0xff;
			return DataInputStream.readUTF(new DataInputStream(
					new ByteArrayInputStream(resourceData, idx, j + 2)));
		} catch (Throwable e) {
			System.err.println("Error while loading team's name for a competition: " + e.toString());
		}
		return null;
	}


   private static int formationCount;
   public static int nextPeriodLabel;

   private static final void drawAboutScreen() {
      if (repaintFlags != 0) {
         drawBackground();
         drawCenteredLabel(0, titleY);
         drawPanel(0, 59, 20, 352, 2);
         drawArrowButton(0, 94, 246, 73);
         int y = 90;
         if (subSelection == 0) {
            drawText(texts[162], 176, 73, Graphics.VCENTER | Graphics.HCENTER);

            for(int item = listStart; item < listEnd; ++item) {
               String label = "";
               int id;
               if (item == 0) {
                  label = midlet.getAppProperty("MIDlet-Name");
               } else if ((id = creditLines[item << 1]) == 292) {
                  label = new StringBuffer().append(label).append(texts[id]).append(' ').append(midlet.getAppProperty("MIDlet-Version")).toString();
                  String build;
                  if ((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                     label = new StringBuffer().append(label).append(" - ").append(texts[11]).append(' ').append(build).toString();
                  }
               } else {
                  label = fixedTexts[id];
               }

               // Each row is as tall as the wrapped text plus 10 px of padding; even and odd rows
               // alternate their fill colour.
               textBlockHeight = measureBlock(label, '|') + 10;
               if ((item & 1) == 0) {
                  graphics.setColor(13948852);
               } else {
                  graphics.setColor(10725237);
               }

               graphics.fillRect(0, y, 352, textBlockHeight);
               drawWrappedText(label, '|', 8, y + (textBlockHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
               y += textBlockHeight;
            }
         } else {
            drawText(texts[90], 176, 73, Graphics.VCENTER | Graphics.HCENTER);
            int remaining = 3;

            // Even indexes give a heading, odd indexes its text; at most three headings, and so
            // three pairs, are drawn per page.
            for(int k = listStart << 1; k < 24; ++k) {
               String text;
               if ((k & 1) != 0) {
                  text = tipTexts[k >> 1];
                  graphics.setColor(13948852);
               } else {
                  if (remaining-- <= 0) {
                     break;
                  }

                  text = texts[tipTitleIds[k >> 1]];
                  graphics.setColor(10725237);
               }

               textBlockHeight = measureBlock(text, '|') + 10;
               graphics.fillRect(0, y, 352, textBlockHeight);
               drawWrappedText(text, '|', 176, y + (textBlockHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
               y += textBlockHeight;
            }
         }

         drawDivider(0, y, 352);
      }

      drawSoftkeys(false);
      if (softkeyPressed == 2) {
         // Back always leaves the screen.
         nextState = previousState;
      } else if ((keysPressed & 4) != 0) {
         if (subSelection == 0) {
            if (listStart == 0) {
               subSelection = 1;
               // Stepping back from the first info page lands on the last credits page, whose
               // start index is a multiple of three: 11 - 11 % 3 = 9.
               listStart = 9;
            } else {
               creditsPageBefore(listStart);
            }
         } else if (listStart == 0) {
            subSelection = 0;
            creditsPageBefore(creditLineCount);
         } else {
            listStart -= 3;
         }
      } else if ((keysPressed & 8) != 0) {
         if (subSelection == 0) {
            if (listEnd >= creditLineCount) {
               subSelection = 1;
               listStart = 0;
            } else {
               creditsPageFrom(listEnd);
            }
         } else if (listStart >= 9) {
            subSelection = 0;
            creditsPageFrom(0);
         } else {
            listStart += 3;
         }
      }

   }

   private static final void enterGroupSelect() {
      int divisor;
      int total;
      if (gameMode != 8 && competitionType != 6 && competitionType != 5) {
         divisor = 3;
         total = 6;
         groupOffset = 0;
      } else {
         divisor = 4;
         total = 4;
         groupOffset = 1;
      }

      // Gives 2 passes in the normal layout (6 / 3) and 1 in the alternate layout (4 / 4).
      teamRows = total / divisor;
      rightSoftLabel = 209;
      leftSoftLabel = 1;
      boolean bonusOn = demoMode;
      selectedIndex = 0;
      if (previousState == 48) {
         matchTeams[0] = null;
         matchTeams[1] = null;
         // Choice 48 resets both entries and all remembered indices to -1, meaning none.
         homeTeam = homeGroup = awayTeam = awayGroup = -1;
      } else if (homeGroup != -1) {
         int target = -1;
         if (awayGroup != -1) {
            target = awayGroup;
            awayGroup = -1;
         } else if (matchTeams[0] == null) {
            target = homeGroup;
            homeGroup = -1;
         }

         if (!demoMode) {
            int pos;
            // Linear scan of the pairs in groupChoices for the target id; with target -1 the loop
            // stops at 0. An absent id would run past the end of the array.
            for(pos = 0; target > -1 && target != groupChoices[pos << 1]; ++pos) {
            }

            // groupOffset is 1 in the four-row layout, so the selection index skips the header
            // entry there.
            selectedIndex = pos - groupOffset;
         }
      }

      if (homeGroup == -1) {
         if (gameMode == 8) {
            titleTextId = 249;
         } else {
            titleTextId = 251;
         }
      } else if (awayGroup == -1) {
         titleTextId = 250;
      }

   }

   private static final void enterPreMatchMenu() {
      int useAlt;
      if (gameMode > 7 && gameMode < 11) {
         int alive = 0;

         // Counts the slots not yet done among the first eleven; squadPlayers must hold at least eleven
         // entries.
         for(int left = 11; left-- > 0; alive += squadPlayers[left].unavailable ? 0 : 1) {
         }

         useAlt = alive >= 7 ? 1 : 0;
      } else {
         useAlt = 1;
      }

      reloadSquads();
      activeRows = menus[7];
      if (useAlt != 0) {
         activeRows[0] = 225;
         if (!demoMode && tipShown == 0) {
            activeRows[2] = 53;
         } else {
            activeRows[2] = 6;
         }
      } else {
         activeRows[0] = 147;
         activeRows[2] = 48;
      }

      setupMenu(90, 4);
      rightSoftLabel = 209;
      leftSoftLabel = 1;
   }

   private static final void enterFormationScreen() {
      int info;
      int sel;
      if (((info = matchTeams[0][2]) & 4096) != 0) {
         // With bit 12 set the slot comes from bits 8 to 11, e.g. 0x1300 gives slot 3; otherwise
         // from bits 2 to 5.
         sel = (info & 3840) >> 8;
         selectedIndex = 0;
      } else {
         sel = (info & 60) >> 2;
      }

      activeRows = new int[20];
      formationCount = 0;

      for(int i = 0; i < 10; ++i) {
         if (formationUnlockMasks[i] == -1 || (unlockFlags & formationUnlockMasks[i]) != 0) {
            if ((info & 4096) == 0 && sel == i) {
               // Row 0 of the list is the extra header row, so visible entries are offset by one.
               selectedIndex = formationCount + 1;
            }

            activeRows[formationCount << 1] = i;
            int count = formationVariants[i];
            // Exactly one of the two unlock bits set, detected by the XOR, shows one fewer variant
            // for level 0.
            if (i == 0 && (((unlockFlags & 131072) != 0) ^ ((unlockFlags & 262144) != 0))) {
               --count;
            }

            activeRows[(formationCount << 1) + 1] = count;
            ++formationCount;
         }
      }

      // The window shows nine rows, listStart inclusive to listEnd exclusive, scrolled so the
      // selection is at most the last visible row.
      listEnd = (listStart = FixedMath.max(0, selectedIndex - 8)) + 9;
      setFormationHelp(sel + 119, 182);
      rightSoftLabel = -1;
      leftSoftLabel = 1;
      setClipRange(182, 166);
   }

   private static final void drawFormationScreen() {
      if (repaintFlags != 0) {
         drawBackground();
         drawCenteredLabel(15, smallTitleY);
         drawHeaderBar(0, 50, 200);
         drawTeamRadar(0, 54, false, false);
         drawTeamRadar(1, 54, false, false);
         graphics.setColor(13948852);
         graphics.fillRect(0, 81, 352, 59);
         drawDivider(0, 140, 352);
         drawFormation(homeFormation, 62, 110, 0, false);
         drawFormation(awayFormation, 290, 110, 0, true);
      }

      int y = 155;
      drawDivider(0, 152, 352);

      for(int item = listStart; item < listEnd; ++item) {
         if (item == selectedIndex) {
            drawSelectedRow(0, y, 176);
         } else {
            drawMenuRow(0, y, 112, false);
         }

         if (item == 0) {
            drawText(texts[106], 88, y + 11, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            int slot = item - 1;
            int base = activeRows[slot << 1] * 3;
            String text = new StringBuffer().append(String.valueOf(formationDigits[base])).append('-').append(String.valueOf(formationDigits[base + 1])).append('-').append(String.valueOf(formationDigits[base + 2])).toString();
            if (activeRows[(slot << 1) + 1] > 1) {
               char letter = 'A';
               if (item == selectedIndex) {
                  letter = (char)(65 + (matchTeams[0][2] & 3));
               }

               text = new StringBuffer().append(text).append(' ').append(letter).toString();
               drawArrowButton(item, 41, 123, y + 11);
            }

            drawText(text, 88, y + 11, Graphics.VCENTER | Graphics.HCENTER);
         }

         y += 22;
      }

      if (repaintFlags != 0) {
         drawDivider(0, y, 352);
         if (listStart > 0) {
            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 176, 138, Graphics.TOP | Graphics.HCENTER);
         }

         if (listEnd <= formationCount) {
            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 176, y + 5, Graphics.TOP | Graphics.HCENTER);
         }

         graphics.setColor(7042411);
         graphics.fillRect(176, 155, 176, 198);
         graphics.setColor(3883323);
         graphics.fillRect(176, 177, 176, 1);
         drawText(texts[107], 264, 166, Graphics.VCENTER | Graphics.HCENTER);
      }

      graphics.setColor(13948852);
      graphics.fillRect(180, 181, 168, 168);
      drawWrappedText(texts[helpTextId], '|', 181, textTop, Graphics.TOP | Graphics.LEFT);
      drawSoftkeys(false);
      if (softkeyPressed == 2) {
         nextState = previousState;
      } else if ((keysPressed & 48) != 0) {
         // Moving up or down keeps only bits 8 to 11 and bits 6 to 7 of the packed entry value,
         // clearing bit 12 and the low selection bits so they are set again below.
         matchTeams[0][2] = (short)(matchTeams[0][2] & 3840 | matchTeams[0][2] & 192);
         if ((keysPressed & 16) != 0) {
            if (--selectedIndex < listStart) {
               if (listStart > 0) {
                  --listStart;
                  --listEnd;
               } else {
                  // Wrapping upward jumps to the last window; the list has formationCount + 1 rows
                  // including the header row.
                  listStart = (listEnd = formationCount + 1) - 9;
                  selectedIndex = listEnd - 1;
               }
            }
         } else if ((keysPressed & 32) != 0 && ++selectedIndex >= listEnd) {
            if (listEnd < formationCount + 1) {
               ++listStart;
               ++listEnd;
            } else {
               // Wrapping past the end returns to the top window and the header row.
               listStart = 0;
               listEnd = 9;
               selectedIndex = 0;
            }
         }

         int slot;
         int sub;
         if (selectedIndex == 0) {
            slot = (matchTeams[0][2] & 3840) >> 8;
            sub = (matchTeams[0][2] & 192) >> 6;
            // Bit 12 marks that the first row is selected; enterFormationScreen then reads the slot
            // from bits 8 to 11 instead of bits 2 to 5.
            matchTeams[0][2] |= 4096;
         } else {
            slot = activeRows[selectedIndex - 1 << 1];
            sub = 0;
            // Bits 2 to 5 hold the chosen slot; this only ORs it in, relying on the clear above.
            matchTeams[0][2] |= slot << 2;
         }

         // formationVariants beyond index 10 hold each slot's base index for the stat table, and the
         // variant is added to it.
         readFormation(formationVariants[slot + 10] + sub, homeFormation);
         setFormationHelp(slot + 119, 182);
      } else if ((keysPressed & 12) != 0 && selectedIndex != 0 && activeRows[(selectedIndex - 1 << 1) + 1] > 1) {
         int slot = activeRows[selectedIndex - 1 << 1];
         // The low two bits hold the variant index within the slot, shown as letter 'A' plus that
         // index.
         int sub = matchTeams[0][2] & 3;
         matchTeams[0][2] &= ~sub;
         if ((keysPressed & 4) != 0) {
            if (--sub < 0) {
               // Variant index wraps in both directions within 0 to formationVariants[slot] - 1.
               sub = formationVariants[slot] - 1;
            }
         } else if ((keysPressed & 8) != 0) {
            ++sub;
            sub %= formationVariants[slot];
         }

         matchTeams[0][2] |= sub;
         readFormation(formationVariants[slot + 10] + sub, homeFormation);
      } else {
         scrollHelpText();
      }

   }

   private static final void enterIntervalMenu() {
      if (previousState == 60) {
         reloadMenuImages(true);
      }

      if (!demoMode) {
         (activeRows = menus[20])[0] = nextPeriodLabel;
      } else {
         int[] src;
         int length;
         (activeRows = new int[(length = (src = menus[20]).length) + 3])[0] = 138;
         activeRows[1] = 0;
         activeRows[2] = 19;
         activeRows[3] = nextPeriodLabel;

         for(int k = 1; k < length; ++k) {
            activeRows[k + 3] = src[k];
         }

         // The last slot written here is index length, which still lies inside the copied range.
         activeRows[length] = 115;
      }

      setupMenu(110, 1);
      rightSoftLabel = 209;
      leftSoftLabel = -1;
   }

   private static final void drawMatchStats() {
      if (repaintFlags != 0) {
         drawBackground();
         drawCenteredLabel(196, titleY);
         drawScoreHeader();
         drawShootoutScore(true);
         int y = 110;

         for(int row = 0; row < 18; row += 3) {
            int homeValue = GameState.matchStats[row];
            int awayValue = GameState.matchStats[row + 1];
            String suffix;
            if (row != 0) {
               suffix = "";
            } else {
               // When both are zero the percentage would divide by zero, so an even 50/50 split is
               // shown instead.
               if (homeValue == 0 && awayValue == 0) {
                  homeValue = 50;
                  awayValue = 50;
               } else {
                  // Non-empty first row is shown as percentages of homeValue + awayValue, with integer division;
                  // for example homeValue = 3, awayValue = 1 gives 75 and 25, so the pair always sums to 100.
                  homeValue = homeValue * 100 / (homeValue + awayValue);
                  awayValue = 100 - homeValue;
               }

               suffix = " %";
            }

            if ((row & 1) != 0) {
               graphics.setColor(10725237);
            } else {
               graphics.setColor(13948852);
            }

            graphics.fillRect(0, y, 352, 20);
            y += 10;
            drawText(texts[GameState.matchStats[row + 2]], 176, y, Graphics.VCENTER | Graphics.HCENTER);
            drawText(new StringBuffer().append(homeValue).append(suffix).toString(), 40, y, Graphics.VCENTER | Graphics.HCENTER);
            drawText(new StringBuffer().append(awayValue).append(suffix).toString(), 312, y, Graphics.VCENTER | Graphics.HCENTER);
            y += 10;
         }

         drawDivider(0, y, 352);
      }

      drawSoftkeys(false);
      if (previousState == 60) {
         if (softkeyPressed == 1) {
            nextState = 48;
         }
      } else if (softkeyPressed == 2) {
         nextState = previousState;
      }

   }

   private static final void drawScorers() {
      if (repaintFlags != 0) {
         drawBackground();
         drawCenteredLabel(143, titleY);
         drawScoreHeader();
         drawShootoutScore(GameState.scorers[0] != null);
         int row = listStart;
         if (GameState.scorers[row] != null) {
            int y = 110;

            do {
               // The minute is stored as an unsigned byte and read with & 255, so values from 128
               // up stay positive.
               int raw = GameState.goalData[row << 1] & 255;
               byte flag = GameState.goalData[(row << 1) + 1];
               graphics.setColor(13948852);
               graphics.fillRect(0, y, 264, 23);
               graphics.setColor(10725237);
               graphics.fillRect(264, y, 88, 23);
               if (flag == 0) {
                  graphics.drawImage(homeCrest, 22, y + 2, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawImage(awayCrest, 22, y + 2, Graphics.TOP | Graphics.LEFT);
               }

               String label = GameState.scorers[row].name;
               if (flag != GameState.scorers[row].side) {
                  label = new StringBuffer().append(label).append(" ( ").append(texts[144]).append(" )").toString();
               }

               drawText(label, 58, y + 11, Graphics.VCENTER | Graphics.LEFT);
               String text;
               // values from 128 up are shown reduced by 128 with a plus sign
               if (raw >= 128) {
                  text = new StringBuffer().append(raw - 128).append(" ' +").toString();
               } else {
                  text = new StringBuffer().append(raw).append(" '").toString();
               }

               drawText(text, 308, y + 11, Graphics.VCENTER | Graphics.HCENTER);
               y += 23;
               graphics.setColor(7567178);
               graphics.fillRect(0, y, 352, 1);
               ++row;
               ++y;
            } while(row < GameState.scorers.length && GameState.scorers[row] != null && row < listStart + 10);

            drawDivider(0, y - 1, 352);
            if (listStart > 0) {
               graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 348, 93, Graphics.TOP | Graphics.RIGHT);
            }

            // The down arrow and scrolling use the total of both sides' goals as the list length.
            if (listStart + 10 < GameState.scores[0] + GameState.scores[1]) {
               graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 348, y - 1 + 3 + 2, Graphics.TOP | Graphics.RIGHT);
            }
         }
      }

      drawSoftkeys(false);
      if (softkeyPressed == 2) {
         nextState = previousState;
      } else if ((keysPressed & 16) != 0 && listStart > 0) {
         --listStart;
      } else if ((keysPressed & 32) != 0 && listStart + 10 < GameState.scores[0] + GameState.scores[1]) {
         ++listStart;
      }

   }

   private static final void enterSeasonEndMenu() {
      if (gameMode == 9) {
         titleTextId = 102;
      } else {
         titleTextId = 182;
      }

      if (gameMode == 10 && (!firstDivision || rankOrder[0] != 0)) {
         activeRows = menus[24];
      } else {
         int[] src;
         int length;
         // Exactly one triple, the row whose third value is 52, is expected to be dropped, so the
         // new array is three shorter.
         activeRows = new int[(length = (src = menus[24]).length) - 3];
         int n = 0;

         for(int k = 0; k < length; k += 3) {
            if (src[k + 2] != 52) {
               activeRows[n] = src[k];
               activeRows[n + 1] = src[k + 1];
               activeRows[n + 2] = src[k + 2];
               n += 3;
            }
         }

         if (gameMode == 9) {
            if (!groupStage) {
               activeRows[2] = 30;
            } else {
               activeRows[2] = 32;
            }

            activeRows[0] = 97;
         }
      }

      setupMenu(90, 4);
      rightSoftLabel = 209;
      leftSoftLabel = -1;
   }

   private static final void drawTrophyRoom() {
      if (repaintFlags != 0) {
         drawBackground();
         drawCenteredLabel(134, titleY);
         drawHeaderBar(-33, 60, 266);
         drawText(texts[trophyNameIds[subSelection]], 176, 74, Graphics.VCENTER | Graphics.HCENTER);
         graphics.drawRegion(arrowImage, 12, 0, 12, 18, 0, 38, 74, Graphics.VCENTER | Graphics.HCENTER);
         graphics.drawRegion(arrowImage, 12, 0, 12, 18, 3, 314, 74, Graphics.VCENTER | Graphics.HCENTER);
         drawDialogPanel(176, 91, 17);
         graphics.drawImage(bannerImage, 176, 199, Graphics.VCENTER | Graphics.HCENTER);
         graphics.setColor(3422772);
         graphics.fillRect(0, 307, 352, 12);
         int x = 73;

         // Fifteen toggle boxes, one per bit of achievementFlags; the current one is highlighted whatever
         // its bit is.
         for(int bit = 0; bit < 15; ++bit) {
            int fill;
            if (subSelection == bit) {
               graphics.setColor(10787485);
               fill = 13409796;
            } else if ((achievementFlags & 1 << bit) != 0) {
               graphics.setColor(5022428);
               fill = 292540;
            } else {
               graphics.setColor(8688264);
               fill = 7108204;
            }

            graphics.drawRect(x, 308, 9, 9);
            graphics.setColor(fill);
            graphics.fillRect(x + 1, 309, 8, 8);
            x += 14;
         }

         graphics.setColor(8688264);
         graphics.drawLine(0, 319, 352, 319);
      }

      drawSoftkeys(false);
      if (softkeyPressed == 2) {
         nextState = previousState;
      } else if ((keysPressed & 12) != 0) {
         if ((keysPressed & 8) != 0) {
            // Selection wraps within 0 to 14, matching the fifteen boxes.
            if (++subSelection == 15) {
               subSelection = 0;
            }
         } else if (--subSelection < 0) {
            subSelection = 14;
         }

         loadTrophyImage();
      }

   }

   private static final void updatePauseMenu() {
      if (GameState.inReplay) {
         nextState = 61;
      } else if (!GameState.paused) {
         nextState = 60;
      } else {
         // Bit 0 alone does not force a full redraw of the game view behind the menu.
         if ((repaintFlags & ~1) != 0) {
            GameState.renderScreen();
            drawPanelTitle(220);
         }

         drawMenuList();
         drawSoftkeys(true);
         // Input state 2, or state 1 on the first row, resumes play; other confirmations are
         // handled by the selected row.
         if (softkeyPressed != 2 && (softkeyPressed != 1 || selectedIndex != 0)) {
            if (softkeyPressed == 1) {
               if (gameMode == 34) {
                  if (selectedIndex == 1) {
                     gameMode = savedGameMode;
                     applyControlOptions();
                     tipShown = 1;
                     saveSettings();
                     GameState.paused = false;
                     GameState.resetMatchState(0);
                     GameState.restoreAwaySide(true, false);
                     int length = GameState.pitchPlayers.length;

                     while(length-- > 0) {
                        // 65536 is 1.0 in 16.16 fixed point, so every player's factor is reset to
                        // neutral before the restart.
                        GameState.pitchPlayers[length].fitness = 65536;
                     }

                     GameState.setPhase(0);
                     return;
                  }
               } else if (gameMode != 35 && activeRows[selectedIndex * 3] == 241) {
                  if (GameState.startReplay(false)) {
                     selectedIndex = 0;
                  }

                  return;
               }
            }

            updateSelection();
         } else {
            if (options[4][0] == 1) {
               GameState.oneButtonControls = true;
            } else {
               GameState.oneButtonControls = false;
            }

            GameState.closeCamera = options[5][0] == 1;
            if (gameMode == 34) {
               GameState.restoreAwaySide(false, true);
            }

            GameState.paused = false;
            selectedIndex = 0;
            softkeyPressed = 0;
            if (gameMode != 34 && gameMode != 35) {
               // Track 11 plays with the first argument 0 in states 0 and 13, and with 1 in state
               // 3 only when bit 2 or bit 3 of the state flags is set.
               if (GameState.matchPhase == 0 || GameState.matchPhase == 13) {
                  SoundMidlet.playTrack(11, 0);
                  return;
               }

               if (GameState.matchPhase == 3 && 0 != (GameState.stoppageFlags & 12)) {
                  SoundMidlet.playTrack(11, 1);
               }
            }

         }
      }
   }

   // Leaving the tip's training for the real match skips the resume branch above, so the control
   // and aim rows of the training pause menu are handed to the match here.
   private static final void applyControlOptions() {
      GameState.oneButtonControls = options[4][0] == 1;
      GameState.closeCamera = options[5][0] == 1;
   }

   public static final void setNextScreen(int screen) {
      nextState = screen;
   }

   public final void run() {
      this.repaint();
      // Frame deadline is one period after the last frame; for example framesPerSecond 25 gives 1000 /
      // 25 = 40 ms. framesPerSecond must be non-zero or this throws.
      long due = lastFrameTime + 1000 / framesPerSecond;

      try {
         long wait;
         // At least 2 ms is always slept even when the frame is late, so the loop yields the
         // thread instead of spinning.
         if ((wait = due - System.currentTimeMillis()) < 2L) {
            wait = 2L;
         }

         Thread.sleep(wait);
      } catch (Exception ignored) {
      }

      // Timestamp is taken after the sleep, so the next deadline counts from when this frame
      // actually finished waiting.
      lastFrameTime = System.currentTimeMillis();

      try {
         // A further fixed 10 ms pause follows every frame regardless of the deadline.
         Thread.sleep(10L);
      } catch (Exception ignored) {
      }

   }
}
