import javax.microedition.lcdui.Image;

public final class GameState {
    public static final int[] cornerOffsets = {
        0, 0, 0x0002, 0, 0, 0x00FD, 0, 0,
        0x00FE, 0, 0, 0x0059, 0, 0, 0x0082, 0,
        0, 0x00D8
    };
    public static final int[] counters = new int[6];
    private static int[] offsetPair = new int[2];
    private static int baseSpeed = 10;
    private static int[] speedTable = {10000, 12500, 10000, 13000, 10600, 12600, 10400, 13000, 11000, 13500, 11000, 13700, 11300, 13500, 11300, 13900};
    private static int[] curveTable = {
        ~1499, 16000, ~2999, 14000, 3000, 14000, 1500, 16000,
        6000, 14000, 8000, 18000, 9000, 16000, 13000, 19000,
        13200, 14000, 13500, 16000
    };
    public static final int[] turnDeltas = {2, 1, 0, 1, ~1, 1};
    private static final int[] anchorPoints;
    private static int elapsedTicks2;
    private static int goal;
    public static int gameMode;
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
    public static int playerSide;
    private static int leaderIndex;
    public static Match[] cars2;
    public static Match focusCar;
    private static int formation;
    private static int crossedCount;
    public static boolean autoFocus;
    public static boolean actionPending;
    private static Image backgroundImage2;
    private static Image imageWheel;
    public static Image imageFlag;
    private static Image imageNeedle;
    private static int[] pickupTimers;
    private static int[] extraTable;
    private static int[] coinTimers;
    private static int fadeStep;
    private static int fadeTimer;
    private static int introTimer;
    private static int introStep;
    private static boolean active;
    private static int lastScreenMode;
    private static int stageCounter;
    public static int frameCounter;
    private static int blinkTimer;
    private static int rankOffset;
    public static int flags;
    private static Match blockedCar;
    private static Match selectedCar;
    private static int pendingX;
    private static int pendingY;

    /**
     * Advances one step per call. Even steps from 0 to 8 wait for the camera to come within 170 of
     * cameraPos. Steps 1, 3 and 6 wait on a unit. Steps 4 and 7 count down. Step 9 and above fades
     * and then stops.
     */
    private static final void runPhase() {
        // Jumping to step 9 with 3 ticks left makes the first countdown tick reach 2, which starts
        // the fade at once.
        if (MainCanvas.inputState == 2) {
            frameCounter = 9;
            stageCounter = 3;
        }
        switch (frameCounter) {
            case 0:
            case 2:
            case 5:
            case 8:
                if (MathUtil.approxDistance(cameraPos[0] - camX, cameraPos[1] - camY) < 170) {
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
                        brakeH = 128;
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
        } else if (Ball.zoneCode != 0) {
            lastScreenMode = 3;
            flags |= Ball.zoneCode;
            blinkTimer = Ball.camX;
            rankOffset = Ball.camY;
        } else if (elapsedTicks2 >= goal && Ball.camX > -4480 && Ball.camX < 4480 && MathUtil.approxDistance(Ball.velX, Ball.velY) < 42) {
            lastScreenMode = 3;
            flags |= 0x2000;
            blinkTimer = Ball.camX;
            rankOffset = Ball.camY;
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
        Ball.setView(viewX, viewY, 36, true);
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
        rebuildGrid(true);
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
        Ball.setView(viewX, viewY, 36, true);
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
        Ball.setView(targetX, targetY, 36, true);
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
        int dist = MathUtil.max(MathUtil.length(relX, relY), 1);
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
        chaser.angle = MathUtil.angle(relX, relY);
        // 0x40000 / dist with >> 8 places the chaser 1024 units from the ball, on the side
        // opposite relX and relY.
        int l3 = 0x40000 / dist;
        chaser.posX = Ball.camX - (relX * l3 >> 8);
        chaser.posY = Ball.camY - (relY * l3 >> 8);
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
                        other.posX = 9600 + MathUtil.random(2048);
                    } else {
                        other.posX = ~11647 + MathUtil.random(2048);
                    }
                    if (targetY > 5161 || targetY < ~5160) {
                        // Doubling random(5161) spreads these units across the full -5161..5161
                        // band. The other two branches cover only one half.
                        other.posY = ~5160 + (MathUtil.random(5161) << 1);
                    } else if (targetY < 0) {
                        other.posY = MathUtil.random(5161);
                    } else {
                        other.posY = ~5160 + MathUtil.random(5161);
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
                other.posX = targetX + (2342 * MathUtil.cos(angle) >> 8);
                other.posY = targetY + (2342 * MathUtil.sin(angle) >> 8);
                other.setAction(30, true);
            }
        }
        MainCanvas.setMessage(MainCanvas.labels[131], 0);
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
        MainCanvas.setMessage(MainCanvas.labels[222], 0);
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
            (car = cars2[i]).posX = (car.altitude << 8) - 1536 + MathUtil.random(256);
            if (car.side == 0) {
                car.posY = 256 + MathUtil.random(1024);
            } else {
                car.posY = ~255 - MathUtil.random(1024);
            }
            car.setAction(29, true);
        }
        Match car;
        placeStartCars(car = findIdleCar());
        if (MainCanvas.gameMode != 35 && gameMode == 4 && playerSide == 0 && crossedCount == 0) {
            MainCanvas.setMessage(MainCanvas.labels[223], 0);
        }
        SoundMidlet.playTrack(6, 1);
        statusText = car.label;
        active = true;
        introTimer = 0;
        introStep = 0;
        autoFocus = true;
        actionPending = false;
    }

    private static final void loadLevelAssets() {
        // Mode 35 sets difficulty bit 2, so later loads take the short path to step 7.
        if (MainCanvas.gameMode == 35) {
            stageCounter = 48;
            fadeTimer = 48;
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
            menuOffset = 106;
            // Only when bits 0 and 1 are both clear does the full intro load assets. pickupTimers
            // holds 150 entries. coinTimers holds 10, half of curveTable's 20 values, each started
            // at random(10).
            if ((difficulty & 3) == 0) {
                frameCounter = 0;
                pickupTimers = new int[150];
                coinTimers = new int[curveTable.length >> 1];
                // extraTable is made only when random(baseSpeed) returns 0, and imageWheel is
                // loaded only if it exists.
                if (MathUtil.random(baseSpeed) == 0) {
                    extraTable = new int[speedTable.length >> 1];
                }
                imageNeedle = imageFlag;
                // Both images are read from "/u" between the open and closeAndClear, so they must
                // stay inside that bracket. The second range starts where the first ends.
                MainCanvas.openResource("/u");
                backgroundImage2 = MainCanvas.createDataImage(0, 146);
                if (extraTable != null) {
                    imageWheel = MainCanvas.createDataImage(146, 403);
                }
                MainCanvas.closeAndClear();
                for (int i = coinTimers.length; i-- > 0; coinTimers[i] = MathUtil.random(10)) {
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
}
