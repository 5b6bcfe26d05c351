import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[][] layoutTable;
    private static final int layoutBase;
    private static int[][] menus;
    public static final int[][] options;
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
    private static int inputDelay;
    private static MIDlet midlet;
    public static Graphics graphics;
    private static boolean demoMode;
    private static String buyUrl;
    private static boolean moreGamesEnabled;
    private static String moreGamesUrl;
    public static Image menuImage;
    private static Image lockImage;
    private static Image splashLogo;
    private static Image splashLogoFull;
    private static Image menuBackground;
    private static Image titleLogo;
    private static Image panelImage;
    private static Image frameImage;
    private static Image borderImage;
    private static Image menuBarImage;
    private static Image waitIcon;
    private static Image nextButton;
    private static Image prevButton;
    private static Image buyButton;
    private static Image buyButtonPressed;
    private static Image okButton;
    private static Image backButton;
    private static Image[] homePlayerImages;
    private static Image[] awayPlayerImages;
    private static Image arrowImage;
    private static Image previewImage;
    private static Image headerImage;
    private static Image footerImage;
    private static Image iconImage;
    private static Image badgeImage;
    public static Image pitchImage;
    public static Image homeTeamIcon;
    public static Image awayTeamIcon;
    private static Image stadiumImage;
    private static Image trophyImage;
    private static Image dialogImage;
    private static Image cupImage;
    private static Image cardImage;
    private static Image nextKeyImage;
    private static InputStream resourceStream;
    public static byte[] resourceData;
    public static byte[] kitData;
    private static RecordStore recordStore;
    private static int unlockMask;
    private static byte language;
    private static byte setupDone;
    private static short achievementFlags;
    private static byte savedCompetitions;
    private static byte tipShown;
    private static int cupSaveSize;
    private static int leagueSaveSize;
    private static int multiLeagueSaveSize;
    private static String messageText;
    private static int[] teamGroupOffsets;
    private static int competitionType;
    private static final int[] teamSlotTable;
    private static final int[] optionStepTable;
    public static String[] texts;
    private static String[] extraTexts;
    private static String[] footerTexts;
    private static AnimatedSprite smallFont;
    public static AnimatedSprite font;
    public static AnimatedSprite titleFont;
    private static AnimatedSprite dialogFont;
    public static final byte[] fontMap;
    public static final byte[] titleFontMap;
    private static byte[] dialogFontMap;
    public static int lineHeight;
    private static int clipY;
    private static int clipHeight;
    private static int round;
    private static int roundCount;
    private static int savedLevel;
    private static int savedType;
    private static int competitionNameId;
    private static int[] teamEntries;
    private static int teamCount;
    private static short[] standings;
    private static byte[] rankOrder;
    private static byte[] fixtures;
    private static int matchCount;
    private static boolean fromTeamSelect;
    private static boolean groupStage;
    private static boolean eliminated;
    private static int pageCount;
    private static int[] reserveTeams;
    private static boolean firstDivision;
    private static boolean promotionPending;
    private static int[] eventData;
    public static int animationTimer;
    private static int listTop;
    private static int listBottom;
    private static int optionCount;
    private static int scrollOffset;
    private static int[] currentMenu;
    private static int menuTop;
    private static int selection;
    private static boolean waitIconShown;
    private static String noticeText;
    private static int previousState;
    public static int currentState;
    private static int nextState;
    private static int returnState;
    private static int savedReturnState;
    public static int gameMode;
    private static int savedGameMode;
    private static int loadingStep;
    private static int subSelection;
    private static int savedOptionValue;
    private static String[] teamNames;
    private static int[] teamList;
    private static int teamListSize;
    private static int homeTeam;
    private static int awayTeam;
    private static int homeGroup;
    private static int awayGroup;
    public static int[][] selectedTeams;
    private static String[] selectedTeamNames;
    private static int teamRows;
    private static int groupOffset;
    private static int kitFrame;
    private static int homeKit;
    private static int awayKit;
    private static int kitChoice;
    private static int listStart;
    private static int listEnd;
    private static boolean creditsDone;
    private static int creditsColor;
    private static int creditsLine;
    private static int[] homeLineup;
    private static int[] awayLineup;
    public static int softkeyPressed;
    private static int titleHeight;
    private static int smallTitleHeight;
    private static int timer;
    private static int titleTextId;
    private static int textBlockHeight;
    private static int[] scrollData;
    private static boolean quickMatch;
    private static int textTop;
    private static int helpPage;
    public static int infoTitleId;
    public static int softkeyBack;
    public static int softkeyLabel;
    public static Match[] matches;
    public static int frameCount;
    private static boolean paused;
    private static int blinkCounter;
    private static int transitionFrames;
    public static int repaintFlags;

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
            if (nextKeyImage != null) {
                graphics.drawImage(nextKeyImage, 352, 416, 40);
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
            drawText(lines[0], 176, 148, 3);
            setFont(font, fontMap);
            if (blinkCounter / 10 == 0) {
                drawText(lines[1], 176, 188, 3);
            }
            drawText(lines[2], 350, 414, 40);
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
                new StringBuffer().append("Exit state: ").append(currentState).toString();
                repaintFlags |= 8;
                // entering state 38 first shows the wait icon for one frame
                if (!waitIconShown && (0x4000000000L & 1L << nextState) != 0L) {
                    waitIconShown = true;
                    graphics.drawImage(waitIcon, 351, 1, 24);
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
                        saveConfig();
                        break;
                    case 3:
                        splashLogo = null;
                        splashLogoFull = null;
                        // The splash images are dropped here and the menu artwork is loaded in
                        // their place. Offsets and lengths index into the opened resource, so each
                        // pair must match that file's layout.
                        openResource("/i");
                        titleLogo = loadImage(74130, 1904);
                        menuBackground = loadImage(76034, 410);
                        releaseResource();
                        openResource("/j");
                        arrowImage = loadImage(0, 1223);
                        nextKeyImage = loadImage(1223, 1197);
                        okButton = loadImage(2420, 189);
                        backButton = loadImage(2609, 184);
                        nextButton = loadImage(2793, 188);
                        prevButton = loadImage(2981, 184);
                        if (demoMode) {
                            buyButton = loadImage(3165, 188);
                            buyButtonPressed = loadImage(3353, 184);
                            // Demo mode forces the first option to 1.
                            options[0][0] = 1;
                        }
                        menuBarImage = loadImage(3537, 1171);
                        waitIcon = loadImage(4708, 1197);
                        GameState.keyIcons = loadImage(5905, 1230);
                        releaseResource();
                        initMenus();
                        applySettings((byte) 0, true);
                        break;
                    case 4:
                        titleLogo = null;
                        openResource("/l");
                        menuBackground = loadImage(0, 26819);
                        releaseResource();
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
                        menuBackground = null;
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
                        saveConfig();
                        break;
                    case 14:
                        saveConfig();
                        break;
                    case 15:
                        if (nextState == 59) {
                            returnToGame();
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
                        saveConfig();
                        if (competitionType == -1) {
                            previewImage = null;
                        }
                        break;
                    case 23:
                        {
                            // The saved competition is only reloaded when it is resumed towards
                            // the table (31), the cup screen (30) or the end screen (51). Going
                            // anywhere but the main menu otherwise clears it.
                            if (nextState != 31 && nextState != 51 && nextState != 30) {
                                if (nextState != 5) {
                                    resetCompetition(false);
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
                            initTeamEntries();
                            openResource("/o");
                            loadData(0, 23037);
                            closeResource();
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
                            selectTeamEntry(0, teamEntries[0]);
                            releaseResource();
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
                                        reserveTeams[n] = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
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
                            // Zero events leaves eventData as it was before the load.
                            if ((eventCount = data[pos++] & 0xff) != 0) {
                                eventData = new int[eventCount];
                                for (int n = 0; eventCount != n; n++) {
                                    eventData[n] = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16
                                            | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                }
                            }
                            if (gameMode == 9 && groupStage) {
                                // Groups hold 4 teams each, so 16 teams give 4 groups, sorted over
                                // [0,4), [4,8) and so on.
                                int groups = teamCount >> 2;
                                for (int group = 0; groups != group; group++) {
                                    int first;
                                    sortStandings(first = group << 2, first + 4);
                                }
                            } else if (gameMode == 8 || gameMode == 10) {
                                sortStandings(0, teamCount);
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
                        releaseResource();
                        break;
                    case 29:
                        dialogImage = null;
                        break;
                    case 30:
                        cupImage = null;
                        break;
                    case 39:
                        if (nextState == 48) {
                            GameState.setPhase(3);
                            break;
                        }
                        if (nextState == 6 && gameMode > 7 && gameMode < 11) {
                            // After a competition match, a 1-in-4 draw sets option 11 to 1;
                            // otherwise it is set to 2.
                            if (Randomizer.nextInt(4) != 0) {
                                options[11][0] = 2;
                                break;
                            }
                            options[11][0] = 1;
                        }
                        break;
                    case 40:
                        setClipRange(0, 416);
                        options[4][0] = savedOptionValue;
                        break;
                    case 42:
                        setClipRange(0, 416);
                        break;
                    case 43:
                        if (nextState == 59) {
                            returnToGame();
                        }
                        break;
                    case 44:
                        if (nextState == 5) {
                            releaseGameImages(false);
                            break;
                        }
                        if (nextState == 60) {
                            GameState.startMatch(true);
                            returnToGame();
                        }
                        break;
                    case 47:
                        if (nextState == 5) {
                            releaseGameImages(true);
                        }
                        break;
                    case 48:
                        if (nextState != 45 && nextState != 46) {
                            if (gameMode > 7 && gameMode < 11) {
                                // In a knockout cup, slot 0 is the player's team and it plays
                                // fixture 1. Each standings entry uses two shorts: wins, then the
                                // goals of the last match. A loss by the player sets `eliminated`.
                                if (gameMode == 9 && !groupStage) {
                                    standings[1] = (short) GameState.score[0];
                                    standings[(fixtures[1] << 1) + 1] = (short) GameState.score[1];
                                    if ((GameState.resultFlags & 1) == 0) {
                                        standings[0]++;
                                    } else {
                                        standings[fixtures[1] << 1]++;
                                        eliminated = true;
                                    }
                                    prepareRound();
                                    // Fixture 0 is the player's own match, already recorded above.
                                    // The remaining fixtures are simulated from index 1.
                                    for (int n = 1; matchCount != n; n++) {
                                        byte home = fixtures[n << 1];
                                        byte away = fixtures[(n << 1) + 1];
                                        int[] result = simulateMatch(home, away);
                                        standings[(home << 1) + 1] = (short) result[0];
                                        standings[(away << 1) + 1] = (short) result[1];
                                        if (result[0] > result[1]) {
                                            standings[home << 1]++;
                                        } else {
                                            standings[away << 1]++;
                                        }
                                        recordResult(result, home, away);
                                    }
                                    // The round only advances while the player is still in. An
                                    // eliminated run keeps its round number for the end screen.
                                    if (!eliminated) {
                                        round++;
                                    }
                                    updateRankings();
                                    updateGroupFlags(false);
                                } else {
                                    addResult(0, fixtures[1] << 4, (short) GameState.score[0], (short) GameState.score[1]);
                                    prepareRound();
                                    for (int n = 1; matchCount != n; n++) {
                                        byte home = fixtures[n << 1];
                                        byte away = fixtures[(n << 1) + 1];
                                        int[] result = simulateMatch(home, away);
                                        addResult(home << 4, away << 4, (short) result[0], (short) result[1]);
                                        recordResult(result, home, away);
                                    }
                                    if (!groupStage) {
                                        sortStandings(0, teamCount);
                                    } else {
                                        int groups = teamCount >> 2;
                                        for (int group = 0; groups != group; group++) {
                                            int first;
                                            sortStandings(first = group << 2, first + 4);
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
                                    updateRankings();
                                    updateGroupFlags(false);
                                }
                                // The competition ends after the last round. In multi-league mode
                                // it only ends when the player is in the first division and ranked
                                // first; otherwise the season carries on through state 51.
                                if (round == roundCount && (gameMode != 10 || firstDivision && rankOrder[0] == 0)) {
                                    resetCompetition(false);
                                    finishRound(true);
                                } else if (eliminated) {
                                    nextState = 51;
                                    resetCompetition(false);
                                    finishRound(false);
                                } else {
                                    // The message state 54 returns to the state that was
                                    // originally requested.
                                    returnState = nextState;
                                    nextState = 54;
                                    int eventCount;
                                    if (eventData == null) {
                                        eventCount = 0;
                                    } else {
                                        eventCount = eventData.length;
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
                                            data[pos++] = (byte) (reserveTeams[n] >> 8);
                                            data[pos++] = (byte) reserveTeams[n];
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
                                        data[end++] = (byte) (eventData[n] >> 24);
                                        data[end++] = (byte) (eventData[n] >> 16 & 0xff);
                                        data[end++] = (byte) (eventData[n] >> 8 & 0xff);
                                        data[end++] = (byte) eventData[n];
                                    }
                                    // The saved-competition bit is set before saveConfig, so the
                                    // config written next already reports this save.
                                    savedCompetitions |= savedFlag;
                                    saveRecord(recordName, data, size);
                                    saveConfig();
                                    finishRound(false);
                                }
                                // After any competition match, the team names are reloaded because
                                // releaseGameImages and the match loading drop the menu data.
                                releaseGameImages(false);
                                openResource("/o");
                                loadData(0, 23037);
                                closeResource();
                                teamNames = new String[teamCount];
                                for (int n = 0; n < teamCount; n++) {
                                    teamNames[n] = readTeamName(teamEntries[n * 3]);
                                }
                                releaseResource();
                                break;
                            }
                            finishRound(false);
                            releaseGameImages(false);
                        }
                        break;
                    case 49:
                        // Reading the promotion message clears the flag, so it is shown only once.
                        if (promotionPending) {
                            promotionPending = false;
                        }
                        dialogImage = null;
                        messageText = null;
                        // States 49, 50 and 54 are overlays. Leaving them puts back the state and
                        // return target that were current before the overlay, so `previousState`
                        // below records that older state.
                        currentState = previousState;
                        returnState = savedReturnState;
                        break;
                    case 50:
                        messageText = null;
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
                                loadData(0, 23037);
                                closeResource();
                                int pos = 0;
                                for (int n = 0; n < teamCount; n++) {
                                    int previous = teamEntries[pos];
                                    // A team is swapped with its reserve-list counterpart when its
                                    // top-two status differs from `swapSides`. The team it
                                    // replaces moves into the reserve list, so both leagues keep a
                                    // full set of teams.
                                    if ((swapSides ^ (firstPlace != n && secondPlace != n ? 0 : 1)) != 0) {
                                        int team = reserveTeams[n];
                                        teamEntries[pos++] = team;
                                        teamEntries[pos++] = resourceData[team];
                                        teamEntries[pos++] = (resourceData[team + 113] & 0xff) << 16
                                                | (resourceData[team + 113 + 1] & 0xff) << 8 | resourceData[team + 113 + 2] & 0xff;
                                        teamNames[n] = readTeamName(team);
                                        reserveTeams[n] = previous;
                                    } else {
                                        pos += 3;
                                    }
                                    rankOrder[n] = (byte) n;
                                }
                                releaseResource();
                                round = 0;
                                // A new season starts with empty standings of 160 shorts and no
                                // events.
                                standings = new short[160];
                                eventData = null;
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
                        dialogImage = null;
                        break;
                    case 56:
                        if (nextState == 57) {
                            // Clearing the progress also resets the unlocks, and level 4 falls
                            // back to level 1.
                            achievementFlags = 0;
                            unlockMask = 0;
                            if (options[1][0] == 4) {
                                options[1][0] = 1;
                            }
                            resetCompetition(true);
                        }
                        break;
                    case 59:
                        if (nextState == 5) {
                            releaseGameImages(true);
                        }
                        break;
                    case 60:
                        // Leaving play drops any key press still pending, so it cannot trigger an
                        // action on the next screen.
                        keysPressed = 0;
                        SoundMidlet.leaveGame();
                        break;
                    case 63:
                        noticeText = null;
                        break;
                    default:
                        break;
                }
                previousState = currentState;
                new StringBuffer().append("Enter state: ").append(nextState).toString();
                currentState = nextState;
                // A pause that arrived during the exit handlers stops the enter handler from
                // running. State 6 is excluded so loading can finish.
                if (paused && currentState != 6) {
                    break stateUpdate;
                }
                switch (currentState) {
                    case 0:
                        enterLanguageSelect();
                        break;
                    case 1:
                        enterSoundSelect();
                        break;
                    case 2:
                        enterOptionSelect();
                        break;
                    case 3:
                        {
                            openResource("/i");
                            splashLogo = loadImage(0, 398);
                            splashLogoFull = loadImage(398, 1938);
                            loadFontMap(fontMap, 2336, 123);
                            font = new AnimatedSprite(1, GameState.readBytes(2459, 492), null);
                            font.frames[0] = GameState.createDataImage(2951, 2341);
                            font.frameData[0] = GameState.readBytes(5292, 428);
                            font.setFrame(0);
                            loadFontMap(titleFontMap, 5720, 52);
                            titleFont = new AnimatedSprite(1, GameState.readBytes(5772, 204), null);
                            titleFont.frames[0] = GameState.createDataImage(5976, 1912);
                            titleFont.frameData[0] = GameState.readBytes(7888, 200);
                            titleFont.setFrame(0);
                            loadFontMap(dialogFontMap, 8088, 42);
                            dialogFont = new AnimatedSprite(1, GameState.readBytes(8130, 180), null);
                            dialogFont.frames[0] = GameState.createDataImage(8310, 1877);
                            dialogFont.frameData[0] = GameState.readBytes(10187, 176);
                            dialogFont.setFrame(0);
                            setFont(font, fontMap);
                            SoundMidlet.loadTracks();
                            releaseResource();
                            titleHeight = 14 + (titleFont.getHeightAt(0, 0) >> 1);
                            smallTitleHeight = 8 + (titleFont.getHeightAt(0, 0) >> 1);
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
                                unlockMask = ((config[8] & 0xff) << 16) + ((config[9] & 0xff) << 8) + (config[10] & 0xff);
                                savedCompetitions = config[11];
                                cupSaveSize = ((config[12] & 0xff) << 8) + (config[13] & 0xff);
                                leagueSaveSize = ((config[14] & 0xff) << 8) + (config[15] & 0xff);
                                multiLeagueSaveSize = ((config[16] & 0xff) << 8) + (config[17] & 0xff);
                                achievementFlags = (short) (((config[18] & 0xff) << 8) + (config[19] & 0xff));
                            } else {
                                resetCompetition(true);
                            }
                            // The splash timer starts at -1, so the first increment shows fade
                            // frame 0.
                            timer = -1;
                            break;
                        }
                    case 4:
                        SoundMidlet.playSound(12, 1);
                        break;
                    case 5:
                        enterMainMenu();
                        break;
                    case 6:
                        loadingStep = -1;
                        break;
                    case 11:
                        currentMenu = menus[10];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 12:
                        enterConfirmMenu();
                        break;
                    case 13:
                        currentMenu = menus[12];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 14:
                        currentMenu = menus[16];
                        textBlockHeight = 0;
                        setupMenu(-1, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        repaintFlags |= 0xe0;
                        break;
                    case 15:
                        if (previousState == 59) {
                            restoreMenuGraphics(false);
                        }
                        currentMenu = menus[14];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 16:
                        {
                            softkeyLabel = -1;
                            softkeyBack = 1;
                            int topic = options[8][0];
                            setHelpText(options[8][topic], 94);
                            setClipRange(91, 293);
                            break;
                        }
                    case 17:
                        setHelpTopic(options[10][0]);
                        selection = 0;
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        setClipRange(91, 293);
                        break;
                    case 18:
                        subSelection = 0;
                        selection = 0;
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        setHelpPage(0);
                        break;
                    case 19:
                    case 20:
                        optionCount = 0;
                        if (currentState == 20) {
                            setHelpText(141, 94);
                        } else {
                            setHelpText(139, 94);
                        }
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        setClipRange(91, 293);
                        break;
                    case 21:
                        {
                            currentMenu = menus[28];
                            currentMenu[2] = previousState;
                            String label;
                            // The text in texts[114] holds segments separated by '*'. In full
                            // games outside the plain quick match, either every segment is joined
                            // with spaces or, when no competition is running (type -1), all but
                            // the last segment. Otherwise only the first segment is shown.
                            if (previousState != 5 && !demoMode && (gameMode != 34 || quickMatch) && gameMode != 35) {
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
                            textBlockHeight = measureLines(label, '|') + 10;
                            if (previousState != 59) {
                                setupMenu(90 + textBlockHeight + 2, 1);
                            } else {
                                setupMenu(-1, 1);
                                menuTop += textBlockHeight >> 1;
                            }
                            softkeyLabel = 209;
                            softkeyBack = 1;
                            break;
                        }
                    case 22:
                        if (competitionType >= 0) {
                            currentMenu = menus[6];
                        } else {
                            currentMenu = menus[5];
                        }
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        if (competitionType == -1) {
                            openResource("/k");
                            previewImage = loadImage(0, 6504);
                            releaseResource();
                        }
                        break;
                    case 23:
                        {
                            prepareModeScreen();
                            currentMenu = menus[2];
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
                            savedType = (byte) ((data[0] & 0xf0) >> 4);
                            savedLevel = data[0] & 0xf;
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
                                currentMenu[0] = 207;
                                currentMenu[5] = 30;
                            } else {
                                currentMenu[0] = 208;
                                // A multi-league save at round 9 resumes on the season-end screen
                                // (51) and not on the table.
                                if (gameMode == 10 && round == 9) {
                                    currentMenu[5] = 51;
                                } else {
                                    currentMenu[5] = 31;
                                }
                            }
                            setupMenu(90, 4);
                            selection = 1;
                            softkeyLabel = 209;
                            softkeyBack = 1;
                            break;
                        }
                    case 24:
                        prepareModeScreen();
                        homeGroup = -1;
                        currentMenu = menus[3];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 25:
                        prepareModeScreen();
                        currentMenu = menus[4];
                        setupMenu(90, 4);
                        selection = 0;
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 26:
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        openResource("/o");
                        loadData(0, 23037);
                        closeResource();
                        openResource("/p");
                        loadSecondaryData(0, 27962);
                        closeResource();
                        break;
                    case 27:
                    case 28:
                        homeGroup = -1;
                        if (currentState == 28) {
                            currentMenu = menus[9];
                        } else {
                            currentMenu = menus[8];
                        }
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 29:
                        {
                            softkeyLabel = 255;
                            softkeyBack = 1;
                            prepareMatchTeams(false);
                            setMessage(texts[titleTextId], 2);
                            initTeamEntries();
                            teamEntries[0] = selectedTeams[0][0];
                            teamEntries[1] = selectedTeams[0][1];
                            teamEntries[2] = selectedTeams[0][3];
                            (teamNames = new String[teamCount])[0] = selectedTeamNames[1];
                            openResource("/m");
                            loadData(1925, 642);
                            closeResource();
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
                                            index = Randomizer.nextInt(poolSize);
                                        } while ((team = pool[index]) == -1 || team == teamEntries[0]);
                                        reserveTeams[remaining] = team;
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
                                            reserveTeams[n] = team;
                                        } else {
                                            pool[n - teamCount] = team;
                                        }
                                    }
                                }
                            }
                            openResource("/o");
                            loadData(0, 23037);
                            closeResource();
                            int slot = teamCount;
                            // Slots are filled from `teamCount - 1` down to 1, each from an unused
                            // pool entry. Used entries are marked -1, so a pool with fewer usable
                            // teams than slots never ends the loop.
                            while (slot-- > 1) {
                                int index;
                                int team;
                                do {
                                    index = Randomizer.nextInt(poolSize);
                                } while ((team = pool[index]) == -1 || team == teamEntries[0]);
                                teamEntries[slot * 3] = team;
                                teamEntries[slot * 3 + 1] = resourceData[team];
                                teamEntries[slot * 3 + 2] = (resourceData[team + 113] & 0xff) << 16
                                        | (resourceData[team + 113 + 1] & 0xff) << 8 | resourceData[team + 113 + 2] & 0xff;
                                teamNames[slot] = readTeamName(team);
                                pool[index] = -1;
                            }
                            releaseResource();
                            break;
                        }
                    case 30:
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        openResource("/k");
                        cupImage = loadImage(9565, 4186);
                        releaseResource();
                        break;
                    case 31:
                        listStart = 0;
                        softkeyBack = 1;
                        if (gameMode == 10 && round == 9 && matchCount == 0) {
                            softkeyLabel = -1;
                            break;
                        }
                        softkeyLabel = 209;
                        break;
                    case 32:
                        selection = 0;
                        listStart = 0;
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 33:
                        if (round != roundCount && !eliminated) {
                            softkeyLabel = 209;
                        } else {
                            softkeyLabel = -1;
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
                                        System.arraycopy(createPairings(2), 0, pairs, 0, 4);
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
                                    fixtures = createPairings(matchCount);
                                }
                            }
                            softkeyBack = 1;
                        } else {
                            softkeyBack = -1;
                        }
                        listStart = 0;
                        break;
                    case 36:
                        enterGroupSelect();
                        break;
                    case 37:
                        {
                            softkeyLabel = 209;
                            softkeyBack = 1;
                            selection = 0;
                            // Coming back to team selection undoes the latest pick. In mode 34, or
                            // when the away group is unset, the home pick is undone; otherwise the
                            // away pick is. The cursor is placed on the team that was removed.
                            if (selectedTeams[0] != null) {
                                if (selectedTeams[1] != null) {
                                    selectedTeams[1] = null;
                                    awayTeamIcon = null;
                                    if (gameMode == 34) {
                                        selection = homeTeam;
                                        homeTeam = -1;
                                        selectedTeams[0] = null;
                                        homeTeamIcon = null;
                                    } else {
                                        selection = awayTeam;
                                    }
                                    awayTeam = -1;
                                } else if (awayGroup == -1) {
                                    selection = homeTeam;
                                    homeTeam = -1;
                                    selectedTeams[0] = null;
                                    homeTeamIcon = null;
                                }
                            }
                            if (homeTeam == -1) {
                                titleTextId = 251;
                                loadTeamList(homeGroup);
                            } else if (awayTeam == -1) {
                                titleTextId = 250;
                                loadTeamList(awayGroup);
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
                                if ((listStart = selection - (selection & 7)) / 8 + 4 > visibleRows) {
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
                        if (matches == null) {
                            createMatches(true);
                            homeLineup = buildLineup(0);
                            awayLineup = buildLineup(1);
                            kitChoice = 0;
                            homeKit = 0;
                            awayKit = 1;
                        }
                        if (homePlayerImages == null) {
                            openResource("/o");
                            homePlayerImages = new Image[4];
                            awayPlayerImages = new Image[4];
                            kitData = new byte[132];
                            int homeIndex = selectedTeams[0][0] + 1;
                            int awayIndex = selectedTeams[1][0] + 1;
                            // Both kit blocks are read in ascending index order. When both teams
                            // are the same, one read is copied into both halves.
                            if (homeIndex >= awayIndex) {
                                System.arraycopy(readResource(awayIndex, 66), 0, kitData, 66, 66);
                                if (awayIndex == homeIndex) {
                                    System.arraycopy(kitData, 66, kitData, 0, 66);
                                } else {
                                    System.arraycopy(readResource(homeIndex, 66), 0, kitData, 0, 66);
                                }
                            } else {
                                System.arraycopy(readResource(homeIndex, 66), 0, kitData, 0, 66);
                                System.arraycopy(readResource(awayIndex, 66), 0, kitData, 66, 66);
                            }
                            closeResource();
                            openResource("/q");
                            loadData(0, 686);
                            homePlayerImages[0] = createPaletteImage(59, 0, 33);
                            homePlayerImages[1] = createPaletteImage(59, 33, 33);
                            awayPlayerImages[0] = createPaletteImage(59, 66, 33);
                            awayPlayerImages[1] = createPaletteImage(59, 99, 33);
                            loadData(686, 1337);
                            homePlayerImages[2] = createPaletteImage(50, 0, 27);
                            homePlayerImages[3] = createPaletteImage(50, 33, 27);
                            awayPlayerImages[2] = createPaletteImage(50, 66, 27);
                            awayPlayerImages[3] = createPaletteImage(50, 99, 27);
                            releaseResource();
                        }
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 39:
                        enterKitConfirm();
                        break;
                    case 40:
                        currentMenu = menus[13];
                        savedOptionValue = options[4][0];
                        selection = 0;
                        optionCount = 2;
                        subSelection = 0;
                        applyGameOptions(options[6][0], options[4][0]);
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        setClipRange(107, 277);
                        break;
                    case 41:
                        selection = 0;
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        listStart = 0;
                        listEnd = 14;
                        creditsLine = -1;
                        creditsColor = 8766418;
                        creditsDone = false;
                        break;
                    case 42:
                        enterRecords();
                        break;
                    case 43:
                        if (previousState == 59) {
                            restoreMenuGraphics(true);
                        }
                        currentMenu = menus[19];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 44:
                        enterInfoScreen();
                        break;
                    case 45:
                        if (previousState == 60) {
                            if (gameMode != 35 && (GameState.resultFlags & 2) == 0) {
                                if ((GameState.resultFlags & 3) == 0) {
                                    SoundMidlet.playSound(2, 1);
                                } else {
                                    SoundMidlet.playSound(3, 1);
                                }
                            }
                            restoreMenuGraphics(true);
                            softkeyLabel = 209;
                            softkeyBack = -1;
                            break;
                        }
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        break;
                    case 46:
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        listStart = 0;
                        break;
                    case 47:
                        {
                            currentMenu = menus[27];
                            currentMenu[2] = previousState;
                            String label;
                            if (!demoMode && (gameMode != 34 || quickMatch) && gameMode != 35) {
                                if (competitionType == -1) {
                                    label = texts[246].substring(0, texts[246].lastIndexOf('*')).replace('*', ' ');
                                } else {
                                    label = texts[246].replace('*', ' ');
                                }
                            } else {
                                label = texts[246].substring(0, texts[246].indexOf('*'));
                            }
                            textBlockHeight = measureLines(label, '|') + 10;
                            if (previousState != 59) {
                                setupMenu(90 + textBlockHeight + 2, 1);
                            } else {
                                setupMenu(-1, 1);
                                menuTop += textBlockHeight >> 1;
                            }
                            softkeyLabel = 209;
                            softkeyBack = 1;
                            break;
                        }
                    case 48:
                        if (previousState == 60) {
                            restoreMenuGraphics(true);
                        }
                        if (gameMode == 7) {
                            currentMenu = menus[22];
                        } else if (gameMode == 35) {
                            currentMenu = menus[23];
                        } else {
                            currentMenu = menus[21];
                            if (gameMode > 7 && gameMode < 11) {
                                if (gameMode == 9) {
                                    currentMenu[0] = 145;
                                } else {
                                    currentMenu[0] = 146;
                                }
                                if (round < roundCount - 1) {
                                    currentMenu[2] = 33;
                                } else {
                                    currentMenu[2] = 51;
                                }
                                fromTeamSelect = false;
                            } else {
                                currentMenu[0] = 226;
                                currentMenu[2] = 6;
                            }
                        }
                        setupMenu(110, 1);
                        softkeyLabel = 209;
                        softkeyBack = -1;
                        break;
                    case 49:
                        SoundMidlet.playSound(4, 1);
                        softkeyLabel = 209;
                        softkeyBack = -1;
                        subSelection = 0;
                        setMessage(texts[titleTextId], 2);
                        prepareMatchTeams(true);
                        break;
                    case 50:
                        SoundMidlet.playSound(4, 1);
                        softkeyLabel = 209;
                        softkeyBack = -1;
                        subSelection = 0;
                        break;
                    case 51:
                        enterCompetitionEnd();
                        break;
                    case 53:
                        currentMenu = menus[1];
                        textBlockHeight = measureLines(texts[288], '|') + 10;
                        setupMenu(90 + textBlockHeight + 2, 1);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 54:
                        timer = 18;
                        break;
                    case 55:
                        softkeyLabel = -1;
                        softkeyBack = 1;
                        subSelection = 0;
                        prepareRoundResults();
                        break;
                    case 56:
                        currentMenu = menus[25];
                        textBlockHeight = measureLines(texts[243], '|') + 10;
                        setupMenu(90 + textBlockHeight + 2, 1);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 57:
                        timer = 18;
                        break;
                    case 58:
                        currentMenu = menus[26];
                        setupMenu(90, 4);
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        break;
                    case 59:
                        selection = 0;
                        textBlockHeight = 0;
                        buildPauseMenu();
                        if (demoMode) {
                            currentMenu[currentMenu.length - 3] = 115;
                        }
                        softkeyLabel = 209;
                        softkeyBack = 1;
                        transitionFrames = 18;
                        repaintFlags |= 0xe0;
                        break;
                    case 60:
                        transitionFrames = 12;
                        repaintFlags |= 0xe0;
                        break;
                    case 61:
                        transitionFrames = 12;
                        repaintFlags |= 0xe0;
                        break;
                    case 62:
                        saveConfig();
                        break;
                    case 63:
                        enterNotice();
                        break;
                    default:
                        break;
                }
            }
            switch (currentState) {
                case 0:
                    if (repaintFlags != 0) {
                        drawTitleBackground();
                        drawTitleBar(28 + selection);
                        graphics.drawImage(nextKeyImage, 352, 416, 40);
                        drawText("NEXT", 350, 414, 40);
                    }
                    drawMenuItems();
                    if ((keysPressed & 0x201) != 0) {
                        // Either of the two select keys in mask 0x201 confirms. The text file is
                        // chosen by a digit equal to the selection, '0' + index.
                        texts = loadTexts((char) (48 + selection), 309);
                        language = (byte) selection;
                        nextState = 2;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 1:
                    if (repaintFlags != 0) {
                        drawTitleBackground();
                        drawTitleBar(258);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 1) {
                        options[2][0] = selection + 1;
                        nextState = 4;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 2:
                    if (repaintFlags != 0) {
                        drawTitleBackground();
                        drawTitleBar(48);
                        drawMultilineText(texts[45], '|', 176, 240, 17);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 1) {
                        options[4][0] = selection + 1;
                        nextState = 1;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 352, 416);
                    if (++timer < 8) {
                        // fade the logo background in from white
                        int red = 255 - ((255 - splashColor[0]) * timer >> 3);
                        int green = 255 - ((255 - splashColor[1]) * timer >> 3);
                        int blue = 255 - ((255 - splashColor[2]) * timer >> 3);
                        graphics.setColor(red, green, blue);
                        graphics.fillRect(83, 186, 200, 44);
                        graphics.drawImage(splashLogo, 83, 208, 6);
                        break;
                    }
                    graphics.drawImage(splashLogoFull, 83, 208, 6);
                    if (timer >= 0) {
                        // When setup was already done, the saved language is loaded and language
                        // selection is skipped.
                        if (setupDone == 1) {
                            texts = loadTexts((char) (48 + language), 309);
                            nextState = 1;
                            break;
                        }
                        nextState = 0;
                    }
                    break;
                case 4:
                    drawTitleBackground();
                    if (demoMode) {
                        drawText(texts[133], 334, 10, 24);
                    }
                    graphics.drawImage(titleLogo, 176, 90, 17);
                    if (frameCount % 18 < 9) {
                        drawText(texts[237], 176, 248, 17);
                    }
                    drawMultilineText(footerTexts[18], '|', 176, 406, 33);
                    if (keysPressed != 0) {
                        nextState = 5;
                    }
                    break;
                case 5:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(195, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (demoMode && buyUrl != null && softkeyPressed == 1 && currentMenu[selection * 3] == 138) {
                        try {
                            midlet.platformRequest(buyUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    if (moreGamesEnabled && moreGamesUrl != null && softkeyPressed == 1 && currentMenu[selection * 3] == 140) {
                        try {
                            midlet.platformRequest(moreGamesUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    // kitChoice 0–3 maps to (home, away) kits of (0,1), (1,1), (1,0) and (0,0),
                    // taken from bits of 6 and 3. The two sides never both get kit 1 with the same
                    // index by accident; every combination is listed here.
                    updateMenuSelection();
                    break;
                case 6:
                    {
                        new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(loadingStep).toString();
                        switch (loadingStep) {
                            case 0:
                                SoundMidlet.stopSound();
                                break;
                            case 1:
                                SoundMidlet.releaseAll();
                                initPlayers();
                                break;
                            case 2:
                                headerImage = null;
                                badgeImage = null;
                                lockImage = null;
                                menuImage = null;
                                trophyImage = null;
                                iconImage = null;
                                dialogImage = null;
                                homePlayerImages = null;
                                awayPlayerImages = null;
                                currentMenu = null;
                                scrollData = null;
                                teamList = null;
                                teamNames = null;
                                extraTexts = null;
                                footerTexts = null;
                                releaseMenuResources();
                                break;
                            case 3:
                                GameState.loadSprites();
                                break;
                            case 4:
                                GameState.initBoard(false);
                                break;
                            case 5:
                                GameState.loadFrames();
                                break;
                            case 6:
                                GameState.loadTeams();
                                break;
                            case 7:
                                GameState.loadLevels();
                                break;
                            case 8:
                                GameState.resetBoard();
                                break;
                            case 9:
                                GameState.loadCards();
                                break;
                            case 10:
                                GameState.loadIcons();
                                break;
                            case 11:
                                Rules.reset();
                                break;
                            case 12:
                                openResource("/v");
                                GameState.loadVersion();
                                break;
                            case 13:
                                (GameState.cursorImages = new Image[3])[2] = GameState.createDataImage(1622, 5315);
                                loadSecondaryData(6937, 12);
                                GameState.cursorImages[1] = GameState.sliceImage(44, 0, 6);
                                GameState.cursorImages[0] = GameState.sliceImage(44, 6, 6);
                                GameState.flagData = GameState.readBytes(6949, 2808);
                                (GameState.slotImages = new Image[3])[2] = GameState.createDataImage(9757, 110);
                                loadSecondaryData(9867, 6);
                                GameState.slotImages[1] = GameState.sliceImage(44, 0, 3);
                                GameState.slotImages[0] = GameState.sliceImage(44, 3, 3);
                                GameState.lineData = GameState.readBytes(9873, 36);
                                GameState.jerseyImages = new Image[3];
                                GameState.jerseyData = new byte[3][];
                                GameState.jerseyImages[2] = GameState.createDataImage(9909, 8467);
                                GameState.jerseyData[2] = GameState.readBytes(18376, 1128);
                                break;
                            case 14:
                                {
                                    // Each team's 4-bit field per kit carries a 3-bit colour
                                    // index, and each index covers 6 bytes of two RGB colours. If
                                    // the away colour equals the home colour, the away team's
                                    // other kit is used.
                                    int homeColor = (selectedTeams[0][4] >> (homeKit << 2) & 7) * 6;
                                    int awayColor;
                                    if ((awayColor = (selectedTeams[1][4] >> (awayKit << 2) & 7) * 6) == homeColor) {
                                        awayColor = (selectedTeams[1][4] >> (1 - awayKit << 2) & 7) * 6;
                                    }
                                    loadSecondaryData(19504, 48);
                                    GameState.colorTable[0] = (kitData[homeColor] & 0xff) << 16 | (kitData[homeColor + 1] & 0xff) << 8
                                            | kitData[homeColor + 2] & 0xff;
                                    GameState.colorTable[1] = (kitData[homeColor + 3] & 0xff) << 16 | (kitData[homeColor + 4] & 0xff) << 8
                                            | kitData[homeColor + 5] & 0xff;
                                    GameState.colorTable[2] = (kitData[awayColor] & 0xff) << 16 | (kitData[awayColor + 1] & 0xff) << 8
                                            | kitData[awayColor + 2] & 0xff;
                                    GameState.colorTable[3] = (kitData[awayColor + 3] & 0xff) << 16 | (kitData[awayColor + 4] & 0xff) << 8
                                            | kitData[awayColor + 5] & 0xff;
                                    releaseResource();
                                    break;
                                }
                            case 15:
                                {
                                    openResource("/n");
                                    pitchImage = loadImage(6248, 4494);
                                    GameState.loadStrings();
                                    releaseResource();
                                    openResource("/o");
                                    byte[] kits = new byte[66];
                                    // Each kit strip is 33 bytes. Kit 1 of a team starts 33 bytes
                                    // after kit 0.
                                    int homeIndex = selectedTeams[0][0] + 1 + homeKit * 33;
                                    int awayIndex = selectedTeams[1][0] + 1 + awayKit * 33;
                                    // For the same team, or when the home team comes first, reads
                                    // go in ascending index order. The extra 45-byte block for the
                                    // home team is read at its position in that order.
                                    if (selectedTeams[0][0] == selectedTeams[1][0]) {
                                        if (homeIndex >= awayIndex) {
                                            System.arraycopy(readResource(awayIndex, 33), 0, kits, 33, 33);
                                            if (homeIndex == awayIndex) {
                                                System.arraycopy(kits, 33, kits, 0, 33);
                                            } else {
                                                System.arraycopy(readResource(homeIndex, 33), 0, kits, 0, 33);
                                            }
                                        } else {
                                            System.arraycopy(readResource(homeIndex, 33), 0, kits, 0, 33);
                                            System.arraycopy(readResource(awayIndex, 33), 0, kits, 33, 33);
                                        }
                                        loadSecondaryData(selectedTeams[0][0] + 67, 45);
                                    } else if (selectedTeams[0][0] > selectedTeams[1][0]) {
                                        System.arraycopy(readResource(awayIndex, 33), 0, kits, 33, 33);
                                        System.arraycopy(readResource(homeIndex, 33), 0, kits, 0, 33);
                                        loadSecondaryData(selectedTeams[0][0] + 67, 45);
                                    } else {
                                        System.arraycopy(readResource(homeIndex, 33), 0, kits, 0, 33);
                                        loadSecondaryData(selectedTeams[0][0] + 67, 45);
                                        System.arraycopy(readResource(awayIndex, 33), 0, kits, 33, 33);
                                    }
                                    closeResource();
                                    openResource("/q");
                                    // The first 9 bytes of each side's strip are staged in the
                                    // shared buffer before the kit image is built.
                                    System.arraycopy(kits, 0, Splash.buffer, 0, 9);
                                    System.arraycopy(kits, 33, Splash.buffer, 9, 9);
                                    int kitSet = selectedTeams[0][3] >> 20 & 3;
                                    loadData(GameState.kitOffsets[kitSet][0], GameState.kitOffsets[kitSet][1]);
                                    System.arraycopy(kitData, 0, resourceData, 44, 45);
                                    GameState.kitImage = createKitImage(89);
                                    kitData = kits;
                                    loadData(4929, 11867);
                                    GameState.jerseyImages[0] = GameState.sliceImage(47, 0, 33);
                                    GameState.jerseyImages[1] = GameState.sliceImage(47, 33, 33);
                                    GameState.jerseyData[0] = GameState.readBytes(16796, 1440);
                                    GameState.jerseyData[1] = GameState.jerseyData[0];
                                    releaseResource();
                                    break;
                                }
                            case 16:
                                loadMatchAssets();
                                break;
                            case 17:
                                GameState.loadMenus();
                                break;
                            case 18:
                                new Splash();
                                break;
                            case 19:
                                GameState.loadPlayers();
                                break;
                            case 20:
                                GameState.clearAll();
                                break;
                            case 21:
                                GameState.loadTables();
                                break;
                            case 22:
                                GameState.loadBoards();
                                break;
                            case 23:
                                GameState.setPhase(0);
                                break;
                            case 24:
                                GameState.loadScores();
                                break;
                            case 25:
                                GameState.startGame();
                                nextState = 60;
                                break;
                            default:
                                break;
                        }
                        // Each frame runs one loading step. 26 steps at 7 px each fill 182 px of
                        // the 183-px bar.
                        loadingStep++;
                        drawBackground();
                        drawText(texts[193], 176, 205, 33);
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
                        drawHeader(287, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 12:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(287, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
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
                    updateMenuSelection();
                    break;
                case 13:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(219, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(true);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 14:
                    if ((repaintFlags & ~1) != 0) {
                        GameState.drawGame();
                        drawTitleBar(219);
                    }
                    drawMenuItems();
                    handleSoftkeys(true);
                    updateMenuSelection();
                    break;
                case 15:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(151, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (GameState.interruptedInPlay) {
                            nextState = 59;
                            break;
                        }
                        nextState = 5;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 16:
                    {
                        int topic = options[7][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawHeader(136, smallTitleHeight);
                            drawBar(0, 59, 20, 352, 2);
                            drawText(texts[options[7][topic]], 176, 73, 3);
                            drawArrows(0, 39, 301, 73);
                        }
                        drawScrollText(90, 295);
                        handleSoftkeys(false);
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
                        updateScrollText();
                        break;
                    }
                case 17:
                    {
                        int topic = options[9][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawHeader(162, smallTitleHeight);
                            drawBar(0, 59, 20, 352, 2);
                            drawText(texts[options[9][topic]], 176, 73, 3);
                            drawArrows(0, 39, 301, 73);
                        }
                        switch (helpPage) {
                            case 155:
                                {
                                    drawTextFrame(90, 295);
                                    graphics.setClip(10, 94, 16, 10);
                                    graphics.drawImage(GameState.keyIcons, 10, 94, 20);
                                    graphics.setClip(0, 0, 352, 416);
                                    drawText(texts[155], 30, 94, 20);
                                    int secondY = 102 + lineHeight;
                                    graphics.setClip(10, secondY, 16, 10);
                                    graphics.drawImage(GameState.keyIcons, 10, secondY - 10, 20);
                                    graphics.setClip(0, 0, 352, 416);
                                    drawText(texts[156], 30, secondY, 20);
                                    int thirdY = secondY + (8 + lineHeight);
                                    graphics.setClip(10, thirdY, 16, 10);
                                    graphics.drawImage(GameState.keyIcons, 10, thirdY - 20, 20);
                                    graphics.setClip(0, 0, 352, 416);
                                    drawText(texts[157], 30, thirdY, 20);
                                    break;
                                }
                            case 159:
                                {
                                    drawTextFrame(90, 295);
                                    drawMultilineText(texts[159], '|', 10, textTop, 20);
                                    int secondY = textTop + measureLines(texts[159], '|') + 16;
                                    drawMultilineText(texts[160], '|', 30, secondY, 20);
                                    int thirdY = secondY + measureLines(texts[160], '|') + 16;
                                    drawMultilineText(texts[161], '|', 30, thirdY, 20);
                                    graphics.setClip(0, clipY, 352, clipHeight);
                                    GameState.drawCrest(12, secondY + 2);
                                    GameState.drawBadge(12, thirdY + 2, 0);
                                    graphics.setClip(0, 0, 352, 416);
                                    break;
                                }
                            default:
                                drawScrollText(90, 295);
                                break;
                        }
                        handleSoftkeys(false);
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
                            setHelpTopic(topic);
                            break;
                        }
                        updateScrollText();
                        break;
                    }
                case 18:
                    updateHelpList();
                    break;
                case 19:
                case 20:
                    if (repaintFlags != 0) {
                        drawBackground();
                        if (currentState == 20) {
                            drawHeader(140, titleHeight);
                        } else {
                            drawHeader(138, titleHeight);
                        }
                        drawMenu(90, 352);
                        drawScrollText(90, 295);
                    }
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = previousState;
                        break;
                    }
                    updateScrollText();
                    break;
                case 21:
                    if ((repaintFlags & ~1) != 0) {
                        String label;
                        if (previousState != 5 && !demoMode && (gameMode != 34 || quickMatch) && gameMode != 35) {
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
                                drawHeader(115, titleHeight);
                            } else {
                                drawHeader(113, titleHeight);
                            }
                            drawMenu(90, 352);
                            drawMessageBox(label, 90);
                        } else {
                            GameState.drawGame();
                            if (demoMode) {
                                drawTitleBar(115);
                            } else {
                                drawTitleBar(116);
                            }
                            drawMessageBox(label, menuTop - textBlockHeight - 2);
                        }
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    updateMenuSelection();
                    break;
                case 22:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(137, titleHeight);
                        drawMenu(90, 352);
                        if (competitionType == -1) {
                            int previewY = menuTop + (optionCount - 1) * 22 + 22 + 3;
                            graphics.setColor(13948852);
                            graphics.fillRect(0, previewY, 352, 78);
                            graphics.setClip(119, previewY + 5, 114, 68);
                            graphics.drawImage(previewImage, 119, previewY + 5 - (options[13][0] - 1) * 68, 20);
                            graphics.setClip(0, 0, 352, 416);
                            drawSeparator(0, previewY + 78, 352);
                        }
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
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
                    updateMenuSelection();
                    break;
                case 23:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(titleTextId, titleHeight);
                        drawMenu(90, 352);
                        String summary;
                        if (selection == 1) {
                            int levelTextId = options[1][savedLevel];
                            summary = new StringBuffer().append(texts[competitionNameId]).append(" - ").append(texts[105]).append(' ')
                                    .append(String.valueOf(round + 1)).append('|').append(texts[108]).append(": ")
                                    .append(texts[levelTextId]).toString();
                        } else {
                            summary = texts[206];
                        }
                        textBlockHeight = measureLines(summary, '|') + 10;
                        graphics.setColor(10725237);
                        graphics.fillRect(0, 170, 352, textBlockHeight);
                        drawMultilineText(summary, '|', 176, 175, 17);
                        drawSeparator(0, 167, 352);
                        drawSeparator(0, 170 + textBlockHeight, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 5;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 24:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(titleTextId, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 22;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 25:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(titleTextId, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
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
                    updateMenuSelection();
                    break;
                case 26:
                    updateFixtureScreen();
                    break;
                case 27:
                case 28:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(248, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 24;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        competitionType = (byte) currentMenu[selection * 3 + 2];
                        titleTextId = currentMenu[selection * 3];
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
                    updateMenuSelection();
                    break;
                case 29:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                        }
                        drawShade(0, 208, 6);
                        graphics.drawImage(dialogImage, 176, 208, 3);
                        setFont(dialogFont, dialogFontMap);
                        drawAnimation(208);
                        setFont(font, fontMap);
                        handleSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = 37;
                            break;
                        }
                        if (softkeyPressed != 1 && animationTimer > 0) {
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
                    updateCupScreen();
                    break;
                case 31:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(183, titleHeight);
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
                            drawBar(0, 40, 20, 352, 2);
                            rowsY += 14;
                            drawText(division, 176, 54, 3);
                            rowsY += 14;
                            upArrowY = 48;
                            downArrowY = 380;
                        } else {
                            upArrowY = 26;
                            downArrowY = 353;
                        }
                        if (listStart > 0) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 338, upArrowY, 17);
                        }
                        if (listStart + 7 < teamCount) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 338, downArrowY, 17);
                        }
                        drawTeamRows(7, rowsY);
                    }
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (round == roundCount) {
                            nextState = 51;
                        } else if (fromTeamSelect) {
                            nextState = 37;
                        } else {
                            nextState = 5;
                        }
                        awayTeam = -1;
                        awayTeamIcon = null;
                        break;
                    }
                    if (softkeyPressed == 1) {
                        if (eventData != null && round < roundCount) {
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
                            drawHeader(97, titleHeight);
                            drawBar(0, 47, 20, 352, 2);
                            // The group letter is 'A' plus the index of the 4-team group:
                            // listStart 8 shows 'C'.
                            char groupLetter = (char) (65 + (listStart >> 2));
                            drawText(new StringBuffer().append(texts[148]).append(' ').append(groupLetter).toString(), 176, 61, 3);
                            drawArrows(0, 114, 226, 61);
                            drawTeamRows(4, 75);
                        }
                        handleSoftkeys(false);
                        if (softkeyPressed == 2) {
                            if (round == 0) {
                                nextState = 37;
                                awayTeam = -1;
                                awayTeamIcon = null;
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
                                if (eventData != null && round < roundCount && !eliminated) {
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
                            advanceGroupStage();
                            updateGroupFlags(true);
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
                    updateFixtures();
                    break;
                case 36:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawHeader(titleTextId, titleHeight);
                            drawTeamPanel(0, 69, 200);
                            if (selectedTeams[0] != null) {
                                drawTeamSlot(0, 73, false, false);
                            }
                        }
                        if (gameMode != 8 && competitionType != 6 && competitionType != 5) {
                            int columns = 6;
                            // With none of the low 16 unlock bits set, the last grid column is
                            // hidden.
                            if ((unlockMask & 0xffff) == 0) {
                                columns--;
                            }
                            if (repaintFlags != 0) {
                                drawGroupGrid(columns, 76, 3);
                            }
                            if (!demoMode) {
                                moveGridCursor(columns, 3, teamRows);
                            }
                        } else {
                            if (repaintFlags != 0) {
                                drawGroupGrid(4, 44, 4);
                            }
                            if (!demoMode) {
                                moveGridCursor(4, 4, teamRows);
                            }
                        }
                        handleSoftkeys(false);
                        if (softkeyPressed == 2) {
                            if (selectedTeams[0] == null) {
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
                                group = teamSlotTable[groupOffset + selection << 1];
                            }
                            if (selectedTeams[0] == null) {
                                homeGroup = group;
                                if (gameMode == 8 && competitionType >= 0) {
                                    competitionType = (byte) (groupOffset + selection);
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
                        drawHeader(titleTextId, titleHeight);
                        drawTeamPanel(0, 60, 200);
                        drawVsBox(111, 95, 130, 110);
                        drawTeamIcons();
                        if (selectedTeams[0] == null) {
                            drawTeamSlot(0, 64, true, true);
                        } else {
                            drawTeamSlot(0, 64, false, true);
                            drawTeamSlot(1, 64, true, true);
                        }
                        int gridHeight;
                        if (teamRows > 4) {
                            gridHeight = 140;
                        } else {
                            gridHeight = 35 * teamRows;
                        }
                        drawSeparator(0, 212, 352);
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
                            if (selection == index) {
                                graphics.setColor(6382649);
                                graphics.drawRect(x - 2, y - 2, 35, 23);
                            }
                            drawTeamFlag(x, y, teamList[index * 5 + 1]);
                            if (demoMode && n >= 6) {
                                graphics.setClip(x + 1, y + 1, 30, 18);
                                graphics.drawImage(lockImage, x + 1, y + 1, 20);
                                graphics.setClip(0, 0, 352, 416);
                            }
                        }
                        int footerY = gridHeight + 215;
                        drawBar(0, footerY, 15, 352, 3);
                        graphics.setClip(34, footerY + 8, 12, 18);
                        graphics.drawImage(arrowImage, 22, footerY + 8, 20);
                        graphics.setClip(0, 0, 352, 416);
                        graphics.drawRegion(arrowImage, 12, 0, 12, 18, 2, 306, footerY + 8, 20);
                        drawText(teamNames[selection << 1], 176, footerY + 17, 3);
                        if (listStart > 0) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 5, 333, 198, 20);
                        }
                        if (listEnd < teamListSize) {
                            graphics.drawRegion(arrowImage, 12, 0, 12, 18, 6, 333, footerY + 12, 20);
                        }
                    }
                    handleSoftkeys(false);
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
                        if (selectedTeams[0] == null) {
                            homeTeam = selection;
                            homeTeamIcon = createTeamIcon(0, homeTeam);
                            if (competitionType >= 0) {
                                nextState = 29;
                            } else if (gameMode == 34) {
                                awayTeam = homeTeam;
                                awayTeamIcon = createTeamIcon(1, awayTeam);
                                nextState = 12;
                            } else {
                                nextState = 36;
                            }
                        } else {
                            awayTeam = selection;
                            awayTeamIcon = createTeamIcon(1, awayTeam);
                            nextState = 38;
                        }
                        teamList = null;
                        break;
                    }
                    if (demoMode) {
                        moveGridCursor(6, 8, 1);
                        break;
                    }
                    moveGridCursor(teamListSize, 8, teamRows);
                    break;
                case 38:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(252, titleHeight);
                        drawTeamPanel(0, 60, 200);
                        drawVsBox(111, 95, 130, 110);
                        drawTeamIcons();
                        drawTeamSlot(0, 64, false, true);
                        drawTeamSlot(1, 64, false, true);
                        drawSeparator(0, 212, 352);
                    }
                    graphics.setColor(13948852);
                    graphics.fillRect(0, 215, 352, 80);
                    graphics.setColor(10725237);
                    graphics.fillRect(0, 221, 80, 22);
                    graphics.fillRect(272, 221, 80, 22);
                    drawBar(0, 295, 20, 352, 3);
                    drawText(texts[291], 176, 312, 3);
                    drawText(texts[278 - homeKit], 77, 232, 10);
                    drawText(texts[278 - awayKit], 275, 232, 6);
                    graphics.setColor(6382649);
                    graphics.fillRect(0, 243, 79, 1);
                    graphics.fillRect(273, 243, 80, 1);
                    graphics.drawImage(homePlayerImages[2 + homeKit], 53, 248, 17);
                    graphics.drawRegion(awayPlayerImages[2 + awayKit], 0, 0, 30, 44, 2, 299, 248, 17);
                    graphics.setColor(10725237);
                    graphics.fillRect(90, 235, 32, 40);
                    graphics.fillRect(230, 235, 32, 40);
                    graphics.setColor(9080412);
                    graphics.drawRect(90, 235, 32, 40);
                    graphics.drawRect(230, 235, 32, 40);
                    graphics.setClip(97, 238, 17, 33);
                    graphics.drawImage(homePlayerImages[homeKit], 97, 238 - kitFrame * 33, 20);
                    graphics.setClip(238, 238, 17, 33);
                    graphics.drawImage(awayPlayerImages[awayKit], 238, 238 - kitFrame * 33, 20);
                    graphics.setClip(140, 246, 12, 18);
                    graphics.drawImage(arrowImage, 128, 246, 20);
                    graphics.setClip(0, 0, 352, 416);
                    graphics.drawRegion(arrowImage, 12, 0, 12, 18, 2, 200, 246, 20);
                    handleSoftkeys(false);
                    // The small kit preview advances one of 6 frames every second frame, through
                    // 33-px strips.
                    if (frameCount % 2 == 0) {
                        kitFrame = ++kitFrame % 6;
                    }
                    if (softkeyPressed == 2) {
                        homePlayerImages = null;
                        awayPlayerImages = null;
                        matches = null;
                        if (competitionType >= 0) {
                            selectedTeams[1] = null;
                            awayTeamIcon = null;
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
                        homeKit = (6 & 1 << kitChoice) >> kitChoice;
                        awayKit = (3 & 1 << kitChoice) >> kitChoice;
                    }
                    break;
                case 39:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(201, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        nextState = 38;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 40:
                    {
                        int topValue = options[4][0];
                        int bottomValue = options[6][0];
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawHeader(48, titleHeight);
                            if (0 == selection) {
                                drawHighlight(0, 50, 352);
                            } else {
                                drawOptionRow(0, 50, 288, false);
                            }
                            drawArrows(0, 109, 231, 61);
                            drawText(texts[options[4][topValue]], 176, 61, 3);
                            drawBar(0, 75, 20, 352, 2);
                            drawText(texts[options[6][bottomValue]], 176, 89, 3);
                            drawArrows(1, 109, 231, 89);
                        }
                        drawScrollText(106, 279);
                        handleSoftkeys(false);
                        if (softkeyPressed == 2) {
                            nextState = previousState;
                            break;
                        }
                        if ((keysPressed & 0xc) != 0) {
                            if ((keysPressed & 4) != 0) {
                                if (selection == 0) {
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
                                    subSelection = optionStepTable[(bottomValue - 1 << 2) + (topValue - 1 << 1) + 1] - 1;
                                }
                            } else if ((keysPressed & 8) != 0) {
                                if (selection == 0) {
                                    topValue++;
                                    if (topValue > options[4].length - 1) {
                                        topValue = 1;
                                    }
                                    options[4][0] = topValue;
                                } else if (++subSelection >= optionStepTable[(bottomValue - 1 << 2) + (topValue - 1 << 1) + 1]) {
                                    subSelection = 0;
                                    bottomValue++;
                                    if (bottomValue > options[6].length - 1) {
                                        bottomValue = 1;
                                    }
                                    options[6][0] = bottomValue;
                                }
                            }
                            applyGameOptions(bottomValue, topValue);
                            break;
                        }
                        if ((keysPressed & 0x10) != 0) {
                            if (--selection < 0) {
                                selection = optionCount - 1;
                            }
                            break;
                        }
                        if ((keysPressed & 0x20) != 0) {
                            selection = ++selection % optionCount;
                            break;
                        }
                        updateScrollText();
                        break;
                    }
                case 41:
                    updateCredits();
                    break;
                case 42:
                    updateRecords();
                    break;
                case 43:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(118, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 2) {
                        if (GameState.interruptedInPlay) {
                            nextState = 59;
                            break;
                        }
                        nextState = 44;
                        break;
                    }
                    updateMenuSelection();
                    break;
                case 44:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(infoTitleId, titleHeight);
                        drawInfoPanel();
                        drawInfoText(true);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (demoMode && buyUrl != null && softkeyPressed == 1 && selection == 0) {
                        try {
                            midlet.platformRequest(buyUrl);
                            break;
                        } catch (Throwable e) {
                            System.err.println("Error while trying to connect on the web browser:" + e.toString());
                            break;
                        }
                    }
                    updateMenuSelection();
                    break;
                case 45:
                    updateMatchEnd();
                    break;
                case 46:
                    updateMatchStats();
                    break;
                case 47:
                    if ((repaintFlags & ~1) != 0) {
                        String label;
                        if (!demoMode && (gameMode != 34 || quickMatch) && gameMode != 35) {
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
                            drawHeader(195, titleHeight);
                            drawMenu(90, 352);
                            drawMessageBox(label, 90);
                        } else {
                            GameState.drawGame();
                            drawTitleBar(195);
                            drawMessageBox(label, menuTop - textBlockHeight - 2);
                        }
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    updateMenuSelection();
                    break;
                case 48:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(200, titleHeight);
                        drawInfoPanel();
                        drawInfoText(true);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    updateMenuSelection();
                    break;
                case 49:
                    if (repaintFlags != 0) {
                        drawBackground();
                    }
                    drawShade(0, 208, 6);
                    if (dialogImage != null) {
                        graphics.drawImage(dialogImage, 176, 208, 3);
                    }
                    if (animationTimer > 0) {
                        setFont(dialogFont, dialogFontMap);
                        drawAnimation(208);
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
                        drawMultilineText(message, '|', 176, 208, 3);
                    } else if (messageText != null) {
                        setFont(dialogFont, dialogFontMap);
                        drawText(texts[4], 176, 188, 33);
                        setFont(font, fontMap);
                        drawMultilineText(messageText, '|', 176, 192, 17);
                    }
                    handleSoftkeys(false);
                    if (softkeyPressed == 1) {
                        if (animationTimer > 0) {
                            animationTimer = 0;
                            break;
                        }
                        // A message with extra text takes two presses: the first reveals the text
                        // and the second leaves.
                        if (messageText != null && subSelection == 0) {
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
                    drawShade(0, 208, 6);
                    setFont(dialogFont, dialogFontMap);
                    drawText(texts[4], 176, 188, 33);
                    setFont(font, fontMap);
                    drawMultilineText(messageText, '|', 176, 192, 17);
                    handleSoftkeys(false);
                    if (softkeyPressed == 1) {
                        nextState = returnState;
                    }
                    break;
                case 51:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(titleTextId, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    updateMenuSelection();
                    break;
                case 53:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(286, titleHeight);
                        drawMenu(90, 352);
                        drawMessageBox(texts[288], 90);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    if (softkeyPressed == 1) {
                        if (selection == 1) {
                            quickMatch = true;
                            savedGameMode = gameMode;
                            gameMode = 34;
                        } else {
                            tipShown = 1;
                            saveConfig();
                        }
                    }
                    updateMenuSelection();
                    break;
                case 54:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                        }
                        drawShade(0, 208, 6);
                        drawText(texts[104], 176, 208, 3);
                        if (timer != 0) {
                            timer--;
                            break;
                        }
                        nextState = returnState;
                        break;
                    }
                case 55:
                    updateRoundResults();
                    break;
                case 56:
                    if (repaintFlags != 0) {
                        drawBackground();
                        drawHeader(112, titleHeight);
                        drawMenu(90, 352);
                        drawMessageBox(texts[243], 90);
                    }
                    drawMenuItems();
                    handleSoftkeys(false);
                    updateMenuSelection();
                    break;
                case 57:
                    {
                        if (repaintFlags != 0) {
                            drawBackground();
                            drawShade(0, 208, 6);
                            drawMultilineText(texts[103], '|', 176, 208, 3);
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
                        drawHeader(167, titleHeight);
                        drawMenu(90, 352);
                    }
                    drawMenuItems();
                    handleSoftkeys(true);
                    if (softkeyPressed == 1) {
                        texts = loadTexts((char) (48 + selection), 309);
                        language = (byte) selection;
                        saveConfig();
                    }
                    updateMenuSelection();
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
                    if (GameState.interruptedInPlay) {
                        nextState = 59;
                        break;
                    }
                    GameState.updateGame();
                    GameState.drawGame();
                    break;
                case 61:
                    {
                        if (GameState.inReplay) {
                            GameState.drawGame();
                            break;
                        }
                        if (GameState.interruptedInPlay) {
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
                        graphics.fillRect(0, 0, 352, 416);
                        break;
                    }
                    if (repaintFlags != 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 352, 416);
                        drawMultilineText(noticeText, '|', 176, 208, 3);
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
        SoundMidlet.stopSound();
        paused = true;
        if (currentState == 60) {
            GameState.interruptedInPlay = true;
        }
        if (currentState == 61) {
            GameState.interruptedInReplay = true;
        }
    }

    public final void showNotify() {
        // While paused, nothing is redrawn here; the pause screen in paint handles resuming.
        if (paused && currentState != 6) {
            return;
        }
        repaintFlags |= 2;
        if (SoundMidlet.shouldResumeMusic()) {
            SoundMidlet.playSound(12, 1);
        }
        // Key state is cleared because releases that happened while hidden were never delivered,
        // and keys would otherwise stay held.
        keyState = 0;
        repaint();
        serviceRepaints();
    }
}
