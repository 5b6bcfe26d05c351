import javax.microedition.lcdui.Image;

public final class GameState {
    public static final int[] colorTable = {0, 0, 2, 0, 0, 253, 0, 0, 254, 0, 0, 89, 0, 0, 130, 0, 0, 216};
    public static final int[] scores = new int[6];
    private static int[][] hintLabelIds = {{74, 75, 54, 55, 56, 57, 58, 67, 68, 80, 81, 82, 83},
            {76, 77, 59, 60, 61, 62, 63, 64, 69, 70, 71, 72, 84, 85, 86, 87}};
    private static final int cosThreshold = FixedMath.cos(12);
    private static int stepCount = 10;
    private static int[] startPositions = {10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000,
            13700, 11300, 13500, 11300, 13900};
    private static int[] setPiecePositions = {9600, 13000, 9600, 14000, 9600, 15000, 9600, 16000, 11600, 14000, 11600,
            15000, 11600, 16000, 11600, 17000, 10000, 14000, 10350, 14000, 10700, 14000, 11000, 14000, 11300, 14000};
    public static final int[] pitchColors = {2374750, 21756, 0, 0};
    private static final int[] neighbourOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    private static final int[] rightSideOffsets = {4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4};
    private static final int[] leftSideOffsets = {-2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5};
    public static final int[] stepPattern = {2, 1, 0, 1, -2, 1};
    public static final int[] lineCoords;
    private static final boolean[] flagTable;
    private static final int[] valueTable;
    public static boolean paused;
    private static int lastX;
    private static int lastY;
    private static int lastZ;
    public static int matchState;
    public static int matchPhase;
    public static boolean mirrored;
    public static Player[] squad;
    private static String messageText;
    public static int displayFlags;
    private static String hintText;
    private static int hintTimer;
    private static int hintIndex;
    public static int screenX;
    public static int screenY;
    private static int[] layout;
    private static int cameraPan;
    private static int cameraZoom;
    private static int cameraTilt;
    public static int viewX;
    public static int viewY;
    private static boolean cameraLocked;
    private static int followX;
    private static int followY;
    private static Player focusPlayer;
    private static int[] focusPoint;
    private static int focusZoom;
    private static int pointZoom;
    private static int cameraSide;
    public static Player[] players;
    public static Player primaryPlayer;
    public static Player activePlayer;
    public static Player selectedPlayer;
    public static int[][] formationGrid;
    public static int[] slotIndices;
    public static Player secondaryPlayer;
    public static Image[] kitImages;
    private static int[][] drawList;
    private static int drawCount;
    private static int particleLimit;
    private static short[][] sceneryItems;
    private static boolean effectPending;
    public static boolean showSelection;
    public static boolean showMarked;
    public static boolean closeCamera;
    private static Image homeIcon;
    private static Image awayIcon;
    private static Image barFrame;
    private static Image barFill;
    private static Image markerImage;
    public static Image overlayImage;
    public static Image panelImage;
    private static Image figureSheet;
    private static Image figureAltSheet;
    private static Image penaltyMarks;
    private static Image shootoutPanel;
    private static Image suddenDeathPanel;
    private static Image benchImage;
    private static Image propSheet;
    private static Animation effectAnim;
    private static int[] particleOffsets;
    private static int[] particleColors;
    private static int pendingState;
    private static Image[] shadeImages;
    private static int bannerTimer;
    private static int figureFrame;
    private static Image radarFrame;
    private static int cursorX;
    private static int cursorY;
    private static int[][] replayFrames;
    private static int replayPos;
    private static int replayWrite;
    private static int replayLength;
    public static boolean replayPaused;
    public static boolean replayActive;
    private static boolean recording;
    private static int recordTimer;
    private static int replayEndDelay;
    private static boolean autoReplay;
    public static short[] layoutData;
    public static Player markedPlayer;
    public static Player[] pendingPlayers;
    public static int subState;
    public static int playState;
    private static int hintState;
    public static int restartType;
    private static int figureFacing;
    public static int scoreFlags;
    private static Player offsidePlayer;
    private static Player figurePlayer;

    public static final void renderScreen() {
        // While a state change is pending, dirtyFlags bits 0xe0 are set every frame.
        if (pendingState >= 0) {
            MainCanvas.dirtyFlags |= 0xe0;
        }
        if (replayActive) {
            // Replay playback: draw a recorded frame, then the replay controls
            MainCanvas.graphics.setColor(6842472);
            MainCanvas.graphics.fillRect(0, 391, 352, 25);
            MainCanvas.graphics.setColor(3753288);
            MainCanvas.graphics.fillRect(0, 391, 352, 2);
            MainCanvas.graphics.setClip(0, 20, 352, 371);
            int[] snapshot = replayFrames[replayPos];
            // Everything the live drawing code reads (view origin, ball, selection flags) is saved
            // here, overwritten from the snapshot and restored below, so the match resumes exactly
            // as it was.
            int savedViewX = viewX;
            int savedViewY = viewY;
            boolean savedShowSelection = showSelection;
            boolean savedShowMarked = showMarked;
            Player savedHolder = Ball.holder;
            int savedBallX = Ball.x;
            int savedBallY = Ball.y;
            int savedBallZ = Ball.z;
            int savedBallFrame = Ball.spriteSet.dataPos;
            // Snapshot header: 0 and 1 are the view origin, 2 is the ball holder index or -1, and
            // 3 to 6 are ball x, y, z and sprite frame. Entries start at index 7.
            viewX = snapshot[0];
            viewY = snapshot[1];
            Scene.clearFrame();
            // The offside line comes right after clearing the frame, so every sprite covers it. It
            // runs from world y 8704 to -8704 at x lineCoords[side + 2].
            if (offsidePlayer != null) {
                int lineX = lineCoords[offsidePlayer.side + 2];
                projectPoint(lineX, 8704, 0, mirrored);
                int startX = screenX;
                int startY = screenY;
                projectPoint(lineX, -8704, 0, mirrored);
                MainCanvas.graphics.setColor(16776960);
                MainCanvas.graphics.drawLine(startX, startY, screenX, screenY);
            }
            showSelection = false;
            showMarked = false;
            int holderIndex = snapshot[2];
            if (-1 == holderIndex) {
                Ball.holder = null;
            } else {
                Ball.holder = players[holderIndex];
            }
            Ball.x = snapshot[3];
            Ball.y = snapshot[4];
            Ball.z = snapshot[5];
            Ball.spriteSet.dataPos = snapshot[6];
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
                        Ball.prepare();
                        continue;
                    default:
                        {
                            // Kinds from 0x20 up are players, so the index is the low five bits.
                            // The recorded word packs frame << 3 | flags, and the live animator is
                            // restored at once.
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[readPos++];
                            Player player = players[playerIndex];
                            int oldFrame = player.animator.dataPos;
                            int oldFlags = player.animator.flags;
                            player.animator.dataPos = animState >> 3;
                            player.animator.flags = animState & 7;
                            player.placeAt(drawX, drawY);
                            player.animator.dataPos = oldFrame;
                            player.animator.flags = oldFlags;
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
                            effectAnim.flags = flip;
                            effectAnim.paint(drawX, drawY, 1 - kind, true);
                            effectAnim.dataPos = oldFrame;
                            continue;
                        }
                    case 2:
                        MainCanvas.graphics.drawImage(markerImage, drawX, drawY, 36);
                        continue;
                    case 3:
                        Ball.draw(drawX, drawY);
                        continue;
                    default:
                        {
                            int playerIndex = kind & 0x1f;
                            int animState = snapshot[drawPos++];
                            Player player = players[playerIndex];
                            int oldFrame = player.animator.dataPos;
                            int oldFlags = player.animator.flags;
                            player.animator.dataPos = animState >> 3;
                            player.animator.flags = animState & 7;
                            player.drawAt(drawX, drawY);
                            player.animator.dataPos = oldFrame;
                            player.animator.flags = oldFlags;
                            continue;
                        }
                }
            }
            drawWeather();
            viewX = savedViewX;
            viewY = savedViewY;
            showSelection = savedShowSelection;
            showMarked = savedShowMarked;
            Ball.holder = savedHolder;
            Ball.x = savedBallX;
            Ball.y = savedBallY;
            Ball.z = savedBallZ;
            Ball.spriteSet.dataPos = savedBallFrame;
            MainCanvas.graphics.setClip(0, 0, 352, 416);
            MainCanvas.moveDirection = paused ? 1 : 255;
            MainCanvas.dayNo = replayPaused ? 242 : 220;
            MainCanvas.drawButtons(false);
            MainCanvas.graphics.setColor(4153199);
            MainCanvas.graphics.drawRect(90, 398, 172, 13);
            for (int row = 400; row < 410; row += 2) {
                MainCanvas.graphics.drawRegion(shadeImages[1], 0, 0, 169, 2, 0, 92, row, 20);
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
            MainCanvas.graphics.setColor(8363935);
            MainCanvas.graphics.fillRect(92, 400, barWidth, 10);
            int iconY;
            // Without scoreFlags 4 or 8 only a plain top bar is drawn; otherwise the HUD and
            // message line are shown.
            if (0 == (scoreFlags & 0xc)) {
                MainCanvas.graphics.setColor(6842472);
                MainCanvas.graphics.fillRect(0, 0, 352, 20);
                MainCanvas.graphics.setColor(3753288);
                MainCanvas.graphics.fillRect(0, 18, 352, 2);
                iconY = 2;
            } else {
                iconY = 22;
                drawHud();
                MainCanvas.drawText(messageText, 8, 389, 36);
            }
            // Label 241 blinks: 8 frames on, 8 off.
            if (0 == (MainCanvas.frameCounter & 8)) {
                MainCanvas.drawText(MainCanvas.labels[241], 8, iconY, 20);
            }
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(294, iconY, 50, 15);
            // frame bits 4 and 8 are held rewind and forward; either one dims both the pause and
            // play icons.
            boolean rewindHeld = 0 != (MainCanvas.frame & 4);
            boolean forwardHeld = 0 != (MainCanvas.frame & 8);
            boolean pauseLit = !rewindHeld && !forwardHeld && replayPaused;
            boolean playLit = !rewindHeld && !forwardHeld && !replayPaused;
            // Rewind icon
            MainCanvas.graphics.setColor(rewindHeld ? 16777215 : 8355711);
            MainCanvas.graphics.fillRect(296, iconY + 7, 1, 1);
            MainCanvas.graphics.fillRect(297, iconY + 6, 1, 3);
            MainCanvas.graphics.fillRect(298, iconY + 5, 1, 5);
            MainCanvas.graphics.fillRect(299, iconY + 4, 1, 7);
            MainCanvas.graphics.fillRect(300, iconY + 3, 1, 9);
            MainCanvas.graphics.fillRect(301, iconY + 2, 1, 11);
            // Pause icon
            MainCanvas.graphics.setColor(pauseLit ? 16777215 : 8355711);
            MainCanvas.graphics.fillRect(308, iconY + 2, 2, 11);
            MainCanvas.graphics.fillRect(312, iconY + 2, 2, 11);
            // Play icon
            MainCanvas.graphics.setColor(playLit ? 16777215 : 8355711);
            MainCanvas.graphics.fillRect(320, iconY + 2, 1, 11);
            MainCanvas.graphics.fillRect(321, iconY + 3, 1, 9);
            MainCanvas.graphics.fillRect(322, iconY + 4, 1, 7);
            MainCanvas.graphics.fillRect(323, iconY + 5, 1, 5);
            MainCanvas.graphics.fillRect(324, iconY + 6, 1, 3);
            MainCanvas.graphics.fillRect(325, iconY + 7, 1, 1);
            // Slow-forward icon
            MainCanvas.graphics.setColor(forwardHeld ? 16777215 : 8355711);
            MainCanvas.graphics.fillRect(332, iconY + 2, 2, 11);
            MainCanvas.graphics.fillRect(336, iconY + 2, 1, 11);
            MainCanvas.graphics.fillRect(337, iconY + 3, 1, 9);
            MainCanvas.graphics.fillRect(338, iconY + 4, 1, 7);
            MainCanvas.graphics.fillRect(339, iconY + 5, 1, 5);
            MainCanvas.graphics.fillRect(340, iconY + 6, 1, 3);
            MainCanvas.graphics.fillRect(341, iconY + 7, 1, 1);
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
                    if (forwardHeld && 0 == (MainCanvas.frameCounter & 1)) {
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
                                    replayActive = false;
                                } else {
                                    autoReplay = false;
                                    pendingState = 8;
                                }
                            }
                        }
                    } else {
                        replayPaused = true;
                    }
                }
            }
            // inputState 2 leaves the replay the same way the automatic end does.
            if (MainCanvas.inputState == 2) {
                if (paused) {
                    replayActive = false;
                } else {
                    autoReplay = false;
                    pendingState = 8;
                }
            } else if (0 == (MainCanvas.keyFlags & 0x201)) {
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
            if (!autoReplay && 4 == pendingState) {
                replayActive = false;
            }
            return;
        }
        MainCanvas.graphics.setClip(0, 20, 352, 371);
        if (!paused) {
            // Camera target priority: a tracked player, then a fixed point, then the active player
            // under the test below, then the ball.
            if (focusPlayer != null && !focusPlayer.removed) {
                moveCamera(focusPlayer.posX, focusPlayer.posY, focusZoom, 8388607, false, false);
            } else if (focusPoint != null) {
                moveCamera(focusPoint[0], focusPoint[1], pointZoom, 8388607, false, false);
            } else if (playState != 1 && playState != 9 && activePlayer != null && !activePlayer.removed
                    && ((activePlayer.flags & 1) == 0 && (activePlayer.statusFlags & 2) != 0
                    && (activePlayer.state != 38 || (0x1f8270L & 1L << activePlayer.commandArg) == 0L)
                    || (activePlayer.flags & 1) != 0 && Ball.holder != null)) {
                int cos = FixedMath.cos(activePlayer.angle);
                int sin = FixedMath.sin(activePlayer.angle);
                // forward is the velocity component along the facing, on the same scale as
                // speed·cosThreshold. The test is true when the player moves more than angle 12
                // away from its facing, which locks the camera.
                int forward = activePlayer.velX * cos + activePlayer.velY * sin;
                int speed = FixedMath.hypot(activePlayer.velX, activePlayer.velY);
                int dx = activePlayer.posX - followX;
                int dy = activePlayer.posY - followY;
                projectPoint(activePlayer.posX, activePlayer.posY, 0, mirrored);
                if ((activePlayer.flags & 1) == 0 && forward < speed * cosThreshold
                        || (activePlayer.flags & 1) != 0 && activePlayer.state == 38
                        && (0xfe8002000L & 1L << activePlayer.commandArg) != 0L) {
                    cameraLocked = true;
                }
                // The lock is dropped when the projection comes within 45 px of the sides (45..307
                // of 352) or top, or passes y 371. It is also dropped when the player drifts from
                // the follow point by more than 768 units (768² = 589824), or 512 in the close
                // camera (512² = 262144).
                if (screenX < 45 || screenX > 307 || screenY < 45 || screenY > 371
                        || !closeCamera && dx * dx + dy * dy > 589824
                        || closeCamera && dx * dx + dy * dy > 262144) {
                    cameraLocked = false;
                }
                if (!cameraLocked) {
                    followX = activePlayer.posX;
                    followY = activePlayer.posY;
                    // screenX and screenY are overwritten with an offset just before moveCamera;
                    // the projection above is not needed after the edge test.
                    screenY = 0;
                    if (closeCamera) {
                        if (activePlayer.side == 0) {
                            screenX = 35;
                        } else {
                            screenX = -35;
                        }
                        int zoomTarget;
                        int zoomLimit;
                        if ((activePlayer.flags & 1) != 0 && Ball.holder != null
                                && (activePlayer.animator.tableIndex >> 1 == 52
                                || activePlayer.animator.tableIndex >> 1 == 46
                                || activePlayer.animator.tableIndex >> 1 == 51)) {
                            zoomTarget = 42;
                            zoomLimit = 8388607;
                        } else {
                            zoomTarget = 213;
                            zoomLimit = 104;
                        }
                        cameraSide = activePlayer.side;
                        moveCamera(activePlayer.posX, activePlayer.posY, zoomTarget, zoomLimit, true, true);
                    } else {
                        // The horizontal lead follows the facing's cos. It is cos·352/3 >> 9,
                        // about 58·cos/256, when the player is short of x 4480 (x negated for side
                        // 1) or faces back. It is cos·352 >> 10 = 88·cos/256 past 9216 facing
                        // forward.
                        if (activePlayer.side == 0 && (cos < 0 || activePlayer.posX < 4480)
                                || activePlayer.side == 1 && (cos > 0 || activePlayer.posX > -4480)) {
                            screenX = cos * 352 / 3 >> 9;
                        } else if (activePlayer.side == 0 && cos > 0 && activePlayer.posX > 9216
                                || activePlayer.side == 1 && cos < 0 && activePlayer.posX < -9216) {
                            screenX = cos * 352 >> 10;
                        } else {
                            // Between 4480 and 9216 the lead blends linearly. along runs 0..4736
                            // and 1212416 = 4736·256, so at along 2368 the factor is 73·cos/256.
                            int along;
                            if (activePlayer.side == 0) {
                                along = activePlayer.posX;
                            } else {
                                along = -activePlayer.posX;
                            }
                            along -= 4480;
                            screenX = ((4736 - along) * 58 + along * 88) * cos / 1212416;
                        }
                        moveCamera(activePlayer.posX, activePlayer.posY, 320, 187, true, true);
                    }
                }
            } else if (playState != 1 && playState != 9 && closeCamera) {
                if (cameraSide == 0) {
                    screenX = 35;
                } else {
                    screenX = -35;
                }
                screenY = 0;
                moveCamera(Ball.x, Ball.y, 533, 256, true, true);
            } else {
                moveCamera(Ball.x, Ball.y, 533, 215, false, true);
            }
            int pan;
            if (!mirrored) {
                pan = cameraPan;
            } else {
                pan = -cameraPan;
            }
            // Depth and height are the zoom times 208/256 and 149/256. For zoom 256: depth 208,
            // height 149, scale 120950784 / 37984 = 3184, and viewY = 208 + (3184·149 >> 16) - 3 =
            // 212. 176 and 208 are the centre of the 352×416 screen.
            int depth = cameraZoom * 208 >> 8;
            int height = cameraZoom * 149 >> 8;
            int scale = 120950784 / (depth + 37776);
            viewX = 176 - (scale * pan >> 16);
            viewY = 208 + (scale * height >> 16) - 3;
            Scene.flushFrame();
        }
        Scene.clearFrame();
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
        int index = players.length;
        while (true) {
            int remaining = index;
            index = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            Player player = players[index];
            if (!player.removed && player.drawMode != 0) {
                if (Ball.holder == player) {
                    holderIndex = index;
                }
                if (queueDrawable(0x20 | index, player.posX, player.posY, 0, player.animator.anchor, 36, 36)) {
                    player.updateDirection();
                    // drawMode 1 players are drawn at once and taken off the list. They lie under
                    // everything sorted below and are not recorded.
                    if (player.drawMode == 1) {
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
                if (showSelection && player == selectedPlayer) {
                    selected = true;
                    flashing = false;
                } else {
                    if (!showMarked || player != markedPlayer) {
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
        if (Ball.holder == null) {
            queueDrawable(3, Ball.x, Ball.y, Ball.z, 3, 0, 0);
            Ball.prepare();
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
        if (playState == 0) {
            projectPoint(15500, 12666, 0, mirrored);
            if (!mirrored) {
                // The bench is 92×42. Unmirrored it is anchored top-left and shown for x -92..351;
                // mirrored it is flipped and anchored top-right, so x 0..443.
                if (screenX >= -92 && screenX < 352) {
                    MainCanvas.graphics.drawImage(benchImage, screenX, screenY, 20);
                }
            } else if (screenX >= 0 && screenX < 444) {
                MainCanvas.graphics.drawRegion(benchImage, 0, 0, 92, 42, 2, screenX, screenY, 24);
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
                            effectAnim.flags = 0;
                        } else {
                            effectAnim.flags = 2;
                        }
                        effectAnim.paint(drawList[n][4], drawList[n][5], 1 - type, true);
                        if (recordFrame) {
                            record[writePos++] = effectAnim.dataPos;
                        }
                        break;
                    case 2:
                        MainCanvas.graphics.drawImage(markerImage, drawList[n][4], drawList[n][5], 36);
                        break;
                    case 3:
                        Ball.draw(drawList[n][4], drawList[n][5]);
                        break;
                    default:
                        {
                            int playerIndex = drawList[n][0] & 0x1f;
                            Player player = players[playerIndex];
                            if (recordFrame) {
                                record[writePos++] = player.animator.dataPos << 3 | player.animator.flags;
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
            record[3] = Ball.x;
            record[4] = Ball.y;
            record[5] = Ball.z;
            record[6] = Ball.spriteSet.dataPos;
        }
        if (figureSheet != null && figurePlayer != null) {
            projectPoint(Ball.x, Ball.y + 128, 0, mirrored);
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
            // The figure is unflipped when figureFacing > 0 on an unmirrored pitch, or ≤ 0 on a
            // mirrored one.
            if (figureFacing > 0 ^ mirrored) {
                transform = 0;
            } else {
                transform = 2;
            }
            MainCanvas.graphics.drawRegion(sheet, column * 15, 0, 15, 37, transform, screenX, screenY, 36);
        }
        if (playState == 0) {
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
                    MainCanvas.graphics.drawRegion(propSheet, propPositions[n + 2] * 18, 0, 18, 33, transform,
                            screenX, screenY, 17);
                }
            }
            projectPoint(80, 6200, 350, mirrored);
            MainCanvas.graphics.drawRegion(Ball.dotImage, 0, 0, 4, 4, 0, screenX, screenY, 20);
            drawScene();
        } else if (playState == 13 && (displayFlags & 3) == 0) {
            drawScene();
        }
        // Particles are 16 points, each repeated on a 64 px grid shifted by the view so they
        // scroll with the camera. With displayFlags 4 the lower edge grows 3 px per unpaused frame
        // from particleLimit. The bottom is capped at 391.
        if ((displayFlags & 8) != 0) {
            particleLimit = 20;
        } else if (MainCanvas.itemTable[11][0] == 3) {
            particleLimit = 20;
        } else {
            int bottom;
            if ((displayFlags & 4) == 0) {
                bottom = viewY - Scene.sceneBottom;
            } else {
                bottom = particleLimit;
                if (!paused) {
                    particleLimit += 3;
                }
            }
            if (bottom > 391) {
                bottom = 391;
            }
            boolean drift = !paused | replayActive;
            for (int n = 0; n < 32; n += 2) {
                if (drift) {
                    particleOffsets[n] += FixedMath.random(3) - 1;
                    particleOffsets[n + 1] += FixedMath.random(3);
                }
                int startX = (particleOffsets[n] + viewX) & 0x3f;
                int startY = ((particleOffsets[n + 1] + viewY) & 0x3f) + 20;
                MainCanvas.graphics.setColor(particleColors[n >> 1]);
                for (int py = startY; py < bottom; py += 64) {
                    for (int px = startX; px < 352; px += 64) {
                        MainCanvas.graphics.fillRect(px - 1, py - 1, 2, 2);
                    }
                }
            }
        }
        drawWeather();
        MainCanvas.graphics.setClip(0, 0, 352, 416);
        if ((displayFlags & 8) != 0) {
            drawHud();
            if ((MainCanvas.dirtyFlags & 0x86) != 0) {
                MainCanvas.graphics.setColor(6842472);
                MainCanvas.graphics.fillRect(0, 391, 352, 25);
                MainCanvas.graphics.setColor(3753288);
                MainCanvas.graphics.fillRect(0, 391, 352, 2);
                MainCanvas.graphics.setColor(1256241);
                MainCanvas.graphics.fillRect(layout[21], layout[22], 146, 20);
                if (showSelection && selectedPlayer != null) {
                    MainCanvas.drawText(selectedPlayer.label, layout[23], layout[24], 6);
                    if ((selectedPlayer.fireMode & 8) != 0) {
                        MainCanvas.graphics.setColor(16770048);
                        MainCanvas.graphics.fillRect(layout[25], layout[26], 10, MainCanvas.fontHeight);
                        MainCanvas.graphics.setColor(0);
                        MainCanvas.graphics.drawRect(layout[25], layout[26], 10, MainCanvas.fontHeight - 1);
                    }
                }
            }
            // Patience 256 fills layout[20] pixels; 128 fills half.
            if (showSelection && selectedPlayer != null && Player.patience > 0) {
                int barX = layout[18];
                int barY = layout[19];
                MainCanvas.graphics.drawImage(barFrame, barX, barY, 20);
                MainCanvas.graphics.drawRegion(barFill, 0, 0, layout[20] * Player.patience >> 8, 3, 0, barX + 1,
                        barY + 1, 20);
            }
            if (matchPhase == 4 && penaltyMarks != null) {
                // Penalty shoot-out: five kicks per side
                MainCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 1, layout[27], layout[29], 40);
                MainCanvas.graphics.drawRegion(shootoutPanel, 0, 0, 115, 19, 0, layout[27], layout[30], 40);
                int iconX = layout[28] + 12;
                MainCanvas.graphics.drawImage(homeIcon, iconX, layout[32], 3);
                MainCanvas.graphics.drawImage(awayIcon, iconX, layout[31], 3);
                int markX = layout[28] + 25;
                // Shoot-out results sit in scores[2] and scores[3], two bits per kick from bit 8
                // (kick n at bits 8 + 2n). 1 and 2 pick the two mark icons, and 0 leaves the slot
                // empty.
                for (int n = 0; n < 5; n++) {
                    int homeMark = (scores[2] >> (8 + (n << 1))) & 3;
                    int awayMark = (scores[3] >> (8 + (n << 1))) & 3;
                    int centerX = markX + 8;
                    if (homeMark == 1) {
                        MainCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, layout[32], 3);
                    } else if (homeMark == 2) {
                        MainCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, layout[32], 3);
                    }
                    if (awayMark == 1) {
                        MainCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, centerX, layout[31], 3);
                    } else if (awayMark == 2) {
                        MainCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, centerX, layout[31], 3);
                    }
                    markX += 18;
                }
            } else if (matchPhase == 5 && penaltyMarks != null) {
                MainCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 1, layout[33], layout[35], 40);
                MainCanvas.graphics.drawRegion(suddenDeathPanel, 0, 0, 43, 19, 0, layout[33], layout[36], 40);
                int iconX = layout[34] + 12;
                MainCanvas.graphics.drawImage(homeIcon, iconX, layout[38], 3);
                MainCanvas.graphics.drawImage(awayIcon, iconX, layout[37], 3);
                int markX = layout[34] + 25 + 8;
                // Sudden death reads the pair after the five kicks, bits 18 and 19.
                int homeMark = scores[2] >> 18 & 3;
                int awayMark = scores[3] >> 18 & 3;
                if (homeMark == 1) {
                    MainCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, layout[38], 3);
                } else if (homeMark == 2) {
                    MainCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, layout[38], 3);
                }
                if (awayMark == 1) {
                    MainCanvas.graphics.drawRegion(penaltyMarks, 0, 0, 12, 12, 0, markX, layout[37], 3);
                } else if (awayMark == 2) {
                    MainCanvas.graphics.drawRegion(penaltyMarks, 12, 0, 12, 12, 0, markX, layout[37], 3);
                }
            } else if (MainCanvas.itemTable[3][0] == 1) {
                MainCanvas.graphics.setClip(0, 20, 352, 371);
                // One corner image is drawn four times, mirrored and rotated around layout[39],
                // layout[40], to form the whole frame.
                MainCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 2, layout[39] + 1, layout[40] + 1, 40);
                MainCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 0, layout[39], layout[40] + 1, 36);
                MainCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 3, layout[39] + 1, layout[40], 24);
                MainCanvas.graphics.drawRegion(radarFrame, 0, 0, 36, 26, 1, layout[39], layout[40], 20);
                // Team draw order swaps every 16 frames so neither team's dots always hide the
                // other's. While paused the order is fixed.
                if (!paused && 0 != (MainCanvas.frameCounter & 0x10)) {
                    drawUnits(0);
                    drawUnits(1);
                } else {
                    drawUnits(1);
                    drawUnits(0);
                }
                updateCursor(Ball.x, Ball.y);
                drawCursor(cursorX, cursorY);
                MainCanvas.graphics.setClip(0, 0, 352, 416);
            }
        } else {
            MainCanvas.graphics.setColor(6842472);
            MainCanvas.graphics.fillRect(0, 0, 352, 20);
            MainCanvas.graphics.fillRect(0, 391, 352, 25);
            MainCanvas.graphics.setColor(3753288);
            MainCanvas.graphics.fillRect(0, 18, 352, 2);
            MainCanvas.graphics.fillRect(0, 391, 352, 2);
        }
        MainCanvas.drawProgress(208);
        if (MainCanvas.gameMode == 34 && MainCanvas.itemTable[15][0] != 2) {
            // level picks row 0 or 1 of hintLabelIds, so itemTable[4][0] must be 1 or 2.
            int level = MainCanvas.itemTable[4][0] - 1;
            int previousHint = hintIndex;
            // When playState differs from hintState, a state-specific hint is chosen. Indices
            // differ per level because the rows differ in length.
            if (playState != hintState) {
                switch (hintState) {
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
                if (pendingPlayers[0] != null && previousHint != 5) {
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
                hintText = MainCanvas.labels[labelId];
            } else if (!paused) {
                hintTimer++;
            }
            // '|' separates lines; 10 px is padding.
            int boxHeight = MainCanvas.measureBlock(hintText, '|') + 10;
            MainCanvas.graphics.setColor(1256241);
            MainCanvas.graphics.fillRect(0, 0, 352, boxHeight);
            if (hintTimer < 48) {
                MainCanvas.drawWrappedText(hintText, '|', 176, boxHeight >> 1, 3);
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
                    MainCanvas.graphics.drawImage(MainCanvas.backdrop, 0, row, 20);
                }
                if (3 < bannerTimer && bannerTimer < 45) {
                    int textX = 0;
                    int textWidth = MainCanvas.measureText(messageText) + 2;
                    int lineWidth;
                    // The lines and caption slide in over 44 to 43, stay from 42 to 7, and slide
                    // out over 6 to 4. At 44 a line is (45 - 44)·352/3 = 117 px.
                    if (bannerTimer > 42) {
                        lineWidth = (45 - bannerTimer) * 352 / 3;
                        if (MainCanvas.gameMode != 35) {
                            textX = (45 - bannerTimer) * textWidth / 3;
                        }
                    } else if (bannerTimer > 6) {
                        lineWidth = 352;
                        if (MainCanvas.gameMode != 35) {
                            textX = textWidth;
                        }
                    } else {
                        lineWidth = (bannerTimer - 3) * 352 / 3;
                        if (MainCanvas.gameMode != 35) {
                            textX = (bannerTimer - 3) * textWidth / 3;
                        }
                    }
                    MainCanvas.graphics.setColor(13028242);
                    MainCanvas.graphics.fillRect(352 - lineWidth, bandTop - 1, lineWidth, 1);
                    MainCanvas.graphics.fillRect(0, bandBottom, lineWidth, 1);
                    // scoreFlags 4 slides the caption in from the right, otherwise from the left.
                    // The backdrop on every other row gives a striped shade behind it.
                    if (MainCanvas.gameMode != 35) {
                        if ((scoreFlags & 4) != 0) {
                            textX = 352 - textX;
                        } else {
                            textX -= textWidth;
                        }
                        for (int row = 0; row < 10; row += 2) {
                            MainCanvas.graphics.drawRegion(MainCanvas.backdrop, 0, 0, textWidth, 2, 0, textX,
                                    bandBottom + 10 + row, 20);
                        }
                    }
                    if (lineWidth == 352) {
                        MainCanvas.graphics.drawImage(MainCanvas.leftHudImage, 45, 287, 6);
                        MainCanvas.graphics.drawImage(MainCanvas.checkedIcon, 307, 287, 10);
                        if (MainCanvas.gameMode == 35) {
                            // Goal counts are the low byte of scores[2] and scores[3]; in phase 5
                            // scores[4] and scores[5] are added.
                            int homeGoals = scores[2] & 0xff;
                            int awayGoals = scores[3] & 0xff;
                            if (matchPhase == 5) {
                                homeGoals += scores[4];
                                awayGoals += scores[5];
                            }
                            MainCanvas.setFont(MainCanvas.scoreFont, MainCanvas.scoreFontMetrics);
                            MainCanvas.drawText(String.valueOf(homeGoals), 100, 287, 6);
                            MainCanvas.drawText(String.valueOf(awayGoals), 252, 287, 10);
                            MainCanvas.setFont(MainCanvas.textFont, MainCanvas.textFontMetrics);
                            MainCanvas.drawText("-", 176, 287, 3);
                        } else {
                            MainCanvas.setFont(MainCanvas.scoreFont, MainCanvas.scoreFontMetrics);
                            // A score blinks every 4 frames while its scoreFlags bit is set (8 for
                            // the left score, 4 for the right), and stays steady while paused.
                            if (paused || 0 == (scoreFlags & 8) || 0 == (MainCanvas.frameCounter & 4)) {
                                MainCanvas.drawText(String.valueOf(scores[0]), 100, 287, 6);
                            }
                            if (paused || 0 == (scoreFlags & 4) || 0 == (MainCanvas.frameCounter & 4)) {
                                MainCanvas.drawText(String.valueOf(scores[1]), 252, 287, 10);
                            }
                            MainCanvas.setFont(MainCanvas.textFont, MainCanvas.textFontMetrics);
                            MainCanvas.drawText("-", 176, 287, 3);
                            MainCanvas.drawText(messageText, textX + 1, bandBottom + 10 + 2, 20);
                        }
                    }
                }
            }
            if (!paused) {
                bannerTimer--;
            }
        }
        drawFade();
        if (!paused && !replayActive) {
            if ((displayFlags & 8) == 0) {
                MainCanvas.dayNo = -1;
                MainCanvas.moveDirection = 255;
                MainCanvas.drawButtons(false);
            }
            // The corner marker blinks: 8 frames on, 8 off.
            if (0 == (MainCanvas.frameCounter & 8)) {
                MainCanvas.graphics.setColor(1256241);
                MainCanvas.graphics.fillRect(348, 414, 1, 1);
                MainCanvas.graphics.fillRect(347, 413, 3, 1);
                MainCanvas.graphics.fillRect(346, 412, 5, 1);
                MainCanvas.graphics.fillRect(345, 411, 7, 1);
            }
        }
        if (paused) {
            // Dim the whole screen while paused
            for (int row = 0; row < 416; row += 2) {
                MainCanvas.graphics.drawImage(shadeImages[1], 0, row, 20);
            }
            return;
        }
        // The pause key is read after drawing, so the dimmed screen first shows next frame. Bit
        // 0x200 is also one of the keys that toggle replay pause.
        if ((MainCanvas.keyFlags & 0x200) != 0) {
            paused = true;
        }
    }
}
