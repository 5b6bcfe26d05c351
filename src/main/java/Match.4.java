public final class Match
{
    private static int heightScale = FixedMath.sqrt(9216), widthScale = FixedMath.sqrt(1864135);

    private static final int baseLimit = FixedMath.cos(80);
    private static final int highLimit = FixedMath.cos(32);
    // 阈值在 320 到 533 之间线性增长
    private static final int distanceSlope = ((highLimit - baseLimit) << 8) / (533 - 320);
    private static final int blockSizeA = FixedMath.cos(32);

    /*****************************************************************************
     * 游戏单位信息
     *****************************************************************************/
    public int side;

    public int baseY;
    public int altitude;

    public int frameIndex;
    public final int encodedLength;

    public byte[] attributes = new byte[6];
    public int bits;
    public int ammo;

    public Match target;
    public String label;

    public static int globalSeedA;
    public static int count;

    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int aimY3;
    public int speed;
    public int angle;
    public Match leader;

    public boolean active;

    public static final int[] pairBuffer = new int[2];

    public int statusFlags;
    private static boolean initialized;
    /**
     * aimDx, aimDy, deltaZ and scale form one aim vector and its length. They are static, so all
     * units share them. Every planner below writes them before it calls chooseManeuver, and they
     * must be set again for each decision.
     */
    private static int aimDx;
    private static int aimDy;
    private static int deltaZ;
    private static int scale;
    private static int distance;
    private static int energy;
    public int savedVelX;
    public int savedVelY;
    public int jumpOffset;
    private static Match cachedUnit;
    private static Match guardTarget;
    private static int[] cachedSide = new int[2];
    public AnimatedSprite animator;
    private static short[] shortTable;
    public int state = -1;
    private static short[][][] frameTable;
    private int actionFlags;
    private Match chaseTarget;
    private int approachRate;

    /**
     * Costs under 256 always pass. From 256 to 320 the limit is baseLimit, and above 533 it is
     * highLimit. In between it rises linearly from baseLimit, ending close to highLimit because
     * the slope is truncated.
     */
    private static boolean hasEnergyFor(int cost) {
        if (cost < 256) {
            return true;
        }
        int limit;
        if (cost > 533) {
            limit = highLimit;
        } else {
            limit = baseLimit;
            if (cost > 320) {
                limit += ((cost - 320) * distanceSlope) >> 8;
            }
        }
        if (energy >= limit) {
            return true;
        }
        return false;
    }

    // 根据当前状态选择动作，成功时提交命令
    private final boolean chooseManeuver(int seed) {
        int maneuver;
        // States 5 and 25 skip every check and always issue maneuver 26 with the aim the caller
        // left. States 35 and 10 pick 11 or 12 and also skip the landing-gap check below.
        if ((state != 5) && (state != 25)) {
            if ((state == 35) || (state == 10)) {
                if ((scale > 533) || (deltaZ > 64)) {
                    maneuver = 11;
                } else {
                    maneuver = 12;
                }
            } else {
                // Special moves are tried in a fixed order: 19, then 16, 17 and 18, then the
                // generic set. The first that passes wins, and 16 and 17 may shorten the shared
                // aim before it is saved.
                int cosA = FixedMath.cos(angle);
                int sinA = FixedMath.sin(angle);
                int cosVal = cosA;
                Match self = this;
                int passA;
                if ((posX > -4480) && (self.posX < 4480)) {
                    passA = 0;
                } else if (!self.animator.hasAction(35)) {
                    passA = 0;
                } else if ((self.attributes[0] + self.attributes[1]) >= 28 && scale > 533 &&
                        !((cosVal >= 0) ^ (aimDx < 0))) {
                    TrackCamera.predict(6);
                    passA = ((TrackCamera.predictedZ >= 384) && (TrackCamera.predictedZ <= 432)) ? 1 : 0;
                } else {
                    passA = 0;
                }

                int codeA;
                if (passA != 0) {
                    codeA = 6;
                    maneuver = 19;
                } else {
                    int sinLocal = sinA;
                    int cosLocal = cosA;
                    Match self1 = this;
                    int passB;
                    if (animator.hasAction(25) && self1.animator.hasAction(26)) {
                        // Rejected when TrackCamera's ground velocity has a positive part along
                        // the facing.
                        if ((cosLocal * TrackCamera.velX + sinLocal * TrackCamera.velY) > 0) {
                            passB = 0;
                        } else {
                            TrackCamera.predict(3);
                            if ((TrackCamera.predictedZ >= 384) && (TrackCamera.predictedZ <= 432)) {
                                int limitB = FixedMath.hypot3(TrackCamera.velX, TrackCamera.velY, TrackCamera.velZ);
                                // The smaller allowance of 106 applies when |sin| < 2|cos| and
                                // savedVelX points against the facing's x direction. Otherwise 213
                                // is added, and the sum is capped at 533 below.
                                if (!((cosLocal >= 0) ^ (self1.savedVelX < 0)) &&
                                        (FixedMath.abs(sinLocal) < FixedMath.abs(cosLocal << 1))) {
                                    limitB += 106;
                                } else {
                                    limitB += 213;
                                }

                                if (limitB > 533) {
                                    limitB = 533;
                                }

                                // The rescale keeps the direction and sets the length to limitB.
                                // With limitB 400 and scale 533 the factor is 192, so each part
                                // shrinks to three quarters.
                                if (scale > limitB) {
                                    int scaleB = (limitB << 8) / scale;
                                    aimDx = (aimDx * scaleB) >> 8;
                                    aimDy = (aimDy * scaleB) >> 8;
                                    deltaZ = (deltaZ * scaleB) >> 8;
                                    scale = limitB;
                                }

                                passB = 1;
                            } else {
                                passB = 0;
                            }
                        }
                    } else {
                        passB = 0;
                    }

                    if (passB != 0) {
                        codeA = 3;
                        maneuver = 16;
                    } else {
                        int sinC = sinA;
                        int cosC = cosA;
                        Match self2 = this;
                        int passC;
                        if (animator.hasAction(24) && self2.animator.hasAction(27)) {
                            if ((cosC * TrackCamera.velX + sinC * TrackCamera.velY) > 0) {
                                passC = 0;
                            } else {
                                TrackCamera.predict(3);
                                // Same test as move 16, but for heights 432 to 496 and actions 24
                                // and 27.
                                if ((TrackCamera.predictedZ >= 432) && (TrackCamera.predictedZ <= 496)) {
                                    int limitC = FixedMath.hypot3(TrackCamera.velX, TrackCamera.velY, TrackCamera.velZ);
                                    if (!((cosC >= 0) ^ (self2.savedVelX < 0)) &&
                                            (FixedMath.abs(sinC) < FixedMath.abs(cosC << 1))) {
                                        limitC += 106;
                                    } else {
                                        limitC += 213;
                                    }

                                    if (limitC > 533) {
                                        limitC = 533;
                                    }

                                    if (scale > limitC) {
                                        int scaleC = (limitC << 8) / scale;
                                        aimDx = (aimDx * scaleC) >> 8;
                                        aimDy = (aimDy * scaleC) >> 8;
                                        deltaZ = (deltaZ * scaleC) >> 8;
                                        scale = limitC;
                                    }

                                    passC = 1;
                                } else {
                                    passC = 0;
                                }
                            }
                        } else {
                            passC = 0;
                        }

                        if (passC != 0) {
                            codeA = 3;
                            maneuver = 17;
                        } else {
                            int cosD = cosA;
                            Match self3 = this;
                            int passD;
                            // Move 18 needs an aim longer than 533 whose x part points the same
                            // way as the facing's x direction. It also needs a height of 128 to
                            // 288 three steps ahead.
                            if ((scale > 533) && !((cosD >= 0) ^ (aimDx > 0))) {
                                if (!self3.animator.hasAction(34)) {
                                    passD = 0;
                                } else {
                                    TrackCamera.predict(3);
                                    passD = ((TrackCamera.predictedZ >= 128) && (TrackCamera.predictedZ <= 288)) ? 1 : 0;
                                }
                            } else {
                                passD = 0;
                            }

                            if (passD != 0) {
                                codeA = 3;
                                maneuver = 18;
                            } else {
                                if (deltaZ > 64) {
                                    int dotE = aimDx * cosA + aimDy * sinA;
                                    int lenF = FixedMath.hypot(aimDx, aimDy);
                                    // This tests that the aim lies within the cos(32) cone ahead.
                                    // An aim within the same cone behind rejects the maneuver.
                                    if (dotE > (lenF * highLimit)) {
                                        if ((scale < 533) && animator.hasAction(19)) {
                                            codeA = 4;
                                            maneuver = 7;
                                        } else if (animator.hasAction(11)) {
                                            codeA = 3;
                                            maneuver = 5;
                                        } else {
                                            return false;
                                        }
                                    } else {
                                        if (dotE < (-lenF * highLimit)) {
                                            return false;
                                        }

                                        if ((scale < 533) &&
                                                (FixedMath.abs(sinA) < FixedMath
                                                        .abs(cosA >> 1)) &&
                                                animator.hasAction(20) &&
                                                animator.hasAction(21)) {
                                            codeA = 5;
                                            maneuver = 8;
                                        } else if (animator.hasAction(17)
                                                && animator.hasAction(18)) {
                                            codeA = 4;
                                            maneuver = 6;
                                        } else {
                                            return false;
                                        }
                                    }
                                } else if ((speed > 50) && animator.hasAction(10)) {
                                    codeA = 1;
                                    maneuver = 9;
                                } else if (animator.hasAction(9)) {
                                    codeA = 1;
                                    maneuver = 15;
                                } else {
                                    return false;
                                }

                                // Only the generic moves check the predicted height after their
                                // own step count. They fail above 128.
                                TrackCamera.predict(codeA);
                                if (TrackCamera.predictedZ > 128) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                // For maneuvers up to 13, the first codeA step offsets of frameTable[maneuver] are
                // summed and rotated by the facing into world space. This gives where the unit
                // stands when the move ends, so frameTable[maneuver] needs at least codeA rows.
                int x = this.posX;
                int y = this.posY;
                if (maneuver <= 13) {
                    int dxTarget = 0;
                    int dyTarget = 0;
                    short[][] steps = frameTable[maneuver];
                    for (int limit = 0; limit < codeA; limit++) {
                        dxTarget += steps[limit][0];
                        dyTarget += steps[limit][1];
                    }

                    x += ((cosA * dxTarget - sinA * dyTarget) >> 8);
                    y += ((sinA * dxTarget + cosA * dyTarget) >> 8);
                }

                int dxTarget = TrackCamera.posX - x;
                int dyTarget = TrackCamera.posY - y;
                int limit;

                // The allowed gap is 120 when TrackCamera lies behind the facing and 240 when it
                // lies ahead.
                if ((dxTarget * cosA + dyTarget * sinA) < 0) {
                    limit = 120;
                } else {
                    limit = 240;
                }

                int distTarget;
                // A gap of zero never reaches the division below. Gaps beyond limit+150 reject the
                // maneuver instead of moving the unit that far.
                if ((distTarget = FixedMath.hypot(dxTarget, dyTarget)) > (limit - 20)) {
                    if (distTarget > (limit + 150)) {
                        return false;
                    }

                    int excess;
                    // This scale is a local and hides the shared aim length. The unit moves by
                    // excess/dist of the gap, which leaves a gap of limit-20. With limit 240 and
                    // dist 300, excess is 80 and scale is 68, so the unit moves about 80 units and
                    // about 220 remain.
                    int scale = (((excess = (distTarget - limit + 20)) << 8) / distTarget);
                    this.posX += ((dxTarget * scale) >> 8);
                    this.posY += ((dyTarget * scale) >> 8);
                    updateTargeting();
                }
            }
        } else {
            maneuver = 26;
        }

        // The final aim is stored on the unit before the command is issued.
        savedVelX = aimDx;
        savedVelY = aimDy;
        jumpOffset = deltaZ;
        applyCommand(38, maneuver, seed);
        return true;
    }

    /**
     * The scan covers at most 11 entries of this side's team order and stops at the first active
     * unit. With hold set it also stops at this unit and skips candidates with flag bit 1. Aim
     * points outside ±13440 by ±8704 are ignored.
     */
    public final Match findNearestTarget(int x, int y, boolean hold, boolean strict) {
        Match best = null;
        // This value stands for "no candidate yet".
        int bestDist = 8388607;
        boolean bestFlag = false;
        int bestAx = 0;
        int bestAy = 0;
        int bestAz = 0;
        int bestScale = 0;
        byte[] ids = GameState.teamOrder[side];
        for (int idx = 0; idx < 11; idx++) {
            Match candidate;
            if ((candidate = GameState.units[ids[idx]]) == this) {
                if (hold) {
                    break;
                }
                continue;
            }
            if (candidate.active) {
                break;
            }

            if (hold && ((candidate.flags & 1) != 0)) {
                continue;
            }

            if ((candidate.aimX3 > 13440) || (candidate.aimX3 < -13440) ||
                    (candidate.aimY3 > 8704) || (candidate.aimY3 < -8704)) {
                continue;
            }

            int planned;
            if ((planned = planShot(candidate.aimX3, candidate.aimY3, 0, x, y, strict)) == 0) {
                boolean reachable;
                // A plan that is clear of threats is returned at once when hold is set or energy
                // is above blockSizeA.
                if ((reachable = isClearOfThreats(1024)) && (hold || (energy > blockSizeA))) {
                    return candidate;
                }

                // Otherwise the first clear plan beats any later one. Without hold, plans that are
                // not clear compete by the shared distance value.
                if (!bestFlag && (reachable || !hold && (distance < bestDist))) {
                    best = candidate;
                    bestDist = distance;
                    bestFlag = reachable;
                    bestAx = aimDx;
                    bestAy = aimDy;
                    bestAz = deltaZ;
                    bestScale = scale;
                }
            } else if ((planned == 3) && !bestFlag && !hold && (distance < bestDist)) {
                best = candidate;
                bestDist = distance;
                int scaleX = (y << 8) / scale;
                bestAx = (aimDx * scaleX) >> 8;
                bestAy = (aimDy * scaleX) >> 8;
                bestAz = (deltaZ * scaleX) >> 8;
                bestScale = y;
            }
        }

        // planShot runs once per candidate and overwrites the shared aim, so the kept candidate's
        // aim is restored here.
        if (best != null) {
            aimDx = bestAx;
            aimDy = bestAy;
            deltaZ = bestAz;
            scale = bestScale;
        }
        return best;
    }

    private final boolean moveToPoint(int targetX, int targetY, int extraA, int extraB) {
        if (!isNearPlayer()) {
            return false;
        }
        aimDx = targetX;
        aimDy = targetY;
        deltaZ = 0;
        scale = FixedMath.hypot3(targetX, targetY, 0);
        return chooseManeuver(24);
    }

    private final boolean moveOnArc(int reach, int speedIn, int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        int ax;
        // At or below TrackCamera's height, the whole speed goes horizontal.
        if (reach <= TrackCamera.posZ) {
            ax = speedIn;
            deltaZ = 0;
        } else {
            // The vertical part follows v² = 2·18·h so that the rise reaches reach. A rise of 100
            // gives a term of 3600 and a deltaZ of 60, and a speed of 384 then keeps about 379
            // horizontally. The term must not exceed speedIn².
            int term = ((reach - TrackCamera.posZ) * 18) << 1;
            ax = FixedMath.sqrt((speedIn * speedIn) - term);
            deltaZ = FixedMath.sqrt(term);
        }
        aimDx = (ax * FixedMath.cos(angle)) >> 8;
        aimDy = (ax * FixedMath.sin(angle)) >> 8;
        scale = speedIn;
        return chooseManeuver(mode);
    }

    private final boolean flankPosition(int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        int lim;
        int lim2;
        if ((flags & 1) != 0) {
            lim = 2000;
            lim2 = 768;
        } else if (TrackCamera.posZ > 384) {
            lim = 950;
            lim2 = 384;
        } else {
            lim = 1100;
            lim2 = 533;
        }

        // maxDist is sum times the horizontal speed left over after lateral. Cells farther than
        // maxDist are skipped.
        int heightRoot = FixedMath.sqrt((lim - TrackCamera.posZ) << 8);
        int sum = (heightRoot + FixedMath.sqrt((lim - 448) << 8)) * widthScale >> 8;
        int lateral = (heightRoot * heightScale) >> 8;
        int horizSpeed = FixedMath.sqrt((lim2 * lim2) - (lateral * lateral));
        int maxDist = (sum * horizSpeed) >> 8;

        short best;
        if (side == 0) {
            best = -32767;
        } else {
            best = 32767;
        }
        int bestX = 0;
        int bestY = 0;
        int bestDist = 0;
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);
        // Cells 32 to 479 are scanned, skipping any whose low five bits are 0 or 31.
        for (int cell = 32; cell < 480; cell++) {
            int low;
            if (((low = (cell & 31)) == 0) || (low == 31)) {
                continue;
            }
            short value = GameState.cellValues[cell];
            // Side 0 keeps the highest value, with ties going to the later cell. Side 1 keeps the
            // strictly lowest. A cell counts only within maxDist and inside the cos(80) cone
            // ahead.
            if ((side == 0) ^ (value < best)) {
                GameState.locateCell(cell);
                int dx = GameState.cellX - posX;
                int dy = GameState.cellY - posY;
                int cellDist;
                if (((cellDist = FixedMath.hypot(dx, dy)) < maxDist) && ((dx * cosA + dy * sinA) > (cellDist * baseLimit))) {
                    best = value;
                    bestX = dx;
                    bestY = dy;
                    bestDist = cellDist;
                }
            }
        }

        // bestDist stays 0 when no cell qualified.
        if (bestDist == 0) {
            return false;
        }

        // When planShot returns nonzero, the aim is set to horizSpeed toward the chosen cell, with
        // vertical part lateral and length lim2.
        if (planShot(posX + bestX, posY + bestY, 432, lim, lim2, false) != 0) {
            int scaleF = (horizSpeed << 8) / bestDist;
            aimDx = (bestX * scaleF) >> 8;
            aimDy = (bestY * scaleF) >> 8;
            deltaZ = lateral;
            scale = lim2;
        }

        return chooseManeuver(mode);
    }

    private final boolean retreatToBase(int mode) {
        // Needs status bit 4 and a TrackCamera ground speed of at most 384.
        if (((statusFlags & 4) == 0) || (FixedMath.hypot(TrackCamera.velX, TrackCamera.velY) > 384)) {
            return false;
        }
        int zero = 0;
        Match self = this;
        approachRate = zero;
        savedVelX = 0;
        savedVelY = 0;
        jumpOffset = 0;
        TrackCamera.setHolder(this, false);
        setAction(mode, true);
        return true;
    }

    private final boolean approachUnit(Match unit, int minDist, int speedIn, boolean hold, int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        if ((unit == null) || (unit == this)) {
            if (hold) {
                return false;
            }
        } else {
            int planned;
            // A result of 0 commits the maneuver; with hold set, only when clear of threats. A
            // failed commit returns false without trying the fallbacks below.
            if ((planned = planShot(unit.aimX3, unit.aimY3, 0, minDist, speedIn, true)) == 0) {
                if ((!hold || isClearOfThreats(1024)) && chooseManeuver(mode)) {
                    return true;
                }
                return false;
            }
            if (hold) {
                return false;
            }

            // A result of 3 keeps the aim direction and sets its length to speedIn.
            if (planned == 3) {
                int scaleA = (speedIn << 8) / scale;
                aimDx = (aimDx * scaleA) >> 8;
                aimDy = (aimDy * scaleA) >> 8;
                deltaZ = (deltaZ * scaleA) >> 8;
                scale = speedIn;
                return chooseManeuver(mode);
            }
        }
        // Also reached with no unit when hold is off.
        return moveOnArc(0, 384, mode);
    }

    private final boolean engageUnit(Match unit, boolean hold, int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        int outX;
        int outY;
        // Without a unit the point is fixed on the x axis, positive for side 0.
        if ((unit == null) || (unit == this)) {
            if (hold) {
                return false;
            }
            if (side == 0) {
                outX = 10624;
            } else {
                outX = -10624;
            }
            outY = 0;
        } else {
            int sideX;
            if (side == 0) {
                sideX = 13440;
            } else {
                sideX = -13440;
            }
            int yy;
            // Inside |posX| < 9216 the lane runs straight along x from the unit. Farther out it
            // slants toward y 0.
            if (FixedMath.abs(unit.posX) < 9216) {
                yy = unit.posY;
            } else {
                yy = 0;
            }
            int dxA = sideX - unit.posX;
            int dyA = yy - unit.posY;

            int laneLen = FixedMath.hypot(dxA, dyA);
            int gap;
            // The point lies 768 plus gap·125/384 along the lane from the unit. A gap of 3840 puts
            // it 2018 units out.
            int ratio = ((((gap = FixedMath.hypot(unit.posX - posX, unit.posY - posY)) * 125) / 384 +
                    768) << 8) / laneLen;
            outX = unit.posX + ((dxA * ratio) >> 8);
            outY = unit.posY + ((dyA * ratio) >> 8);

            // x is capped at 11904 in the side's own direction, and y at ±7168.
            if ((side == 0) && (outX > 11904)) {
                outX = 11904;
            } else if ((side == 1) && (outX < -11904)) {
                outX = -11904;
            }

            if (outY > 7168) {
                outY = 7168;
            } else if (outY < -7168) {
                outY = -7168;
            }
        }

        int planned;
        if ((planned = planShot(outX, outY, 0, 0, 533, true)) == 0) {
            if ((!hold || isClearOfThreats(1024)) && chooseManeuver(mode)) {
                // cachedSide and guardTarget are shared by all units, so this replaces any earlier
                // guard point.
                if (unit != null) {
                    cachedSide[0] = outX;
                    cachedSide[1] = outY;
                    guardTarget = unit;
                }
                return true;
            }
            return false;
        }
        if (hold) {
            return false;
        }

        if (planned == 3) {
            // 136448 is 533·256, so the aim is rescaled to length 533.
            int scaleB = 136448 / scale;
            aimDx = (aimDx * scaleB) >> 8;
            aimDy = (aimDy * scaleB) >> 8;
            deltaZ = (deltaZ * scaleB) >> 8;
            scale = 533;
            return chooseManeuver(mode);
        }
        return approachUnit(unit, 0, 533, hold, mode);
    }

    private final boolean attackPoint(int x, int y, int range, int mode) {
        if (!isNearPlayer()) {
            return false;
        }

        // A range of 2 means hold. Only range 0 falls back to an arc.
        if (findNearestTarget(x, y, range == 2, true) != null) {
            return chooseManeuver(mode);
        }

        if (range != 0) {
            return false;
        }

        return moveOnArc(0, 384, mode);
    }

    private final boolean pursue(int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        int planned;
        if ((GameState.keepers[side] == null) || (GameState.keepers[side] == this)) {
            int px;
            if (side == 0) {
                px = 10624;
            } else {
                px = -10624;
            }
            // With no keeper, or this unit as keeper, the target is a fixed point. The planned
            // height is always 448.
            planned = planShot(px, 0, 448, 900, 597, false);
        } else {
            planned = planShot(GameState.keepers[side].aimX3, GameState.keepers[side].aimY3, 448, 900, 597, false);
        }

        if (planned == 3) {
            // 152832 is 597·256, so the aim is rescaled to length 597.
            int scaleC = 152832 / scale;
            aimDx = (aimDx * scaleC) >> 8;
            aimDy = (aimDy * scaleC) >> 8;
            deltaZ = (deltaZ * scaleC) >> 8;
            scale = 597;
        } else if ((energy < -highLimit) && (GameState.activeUnit == this)) {
            return moveOnArc(900, 597, mode);
        }
        return chooseManeuver(mode);
    }

    private final boolean orbitTarget(int radius, int dist, int mode) {
        if (!isNearPlayer()) {
            return false;
        }
        // radius must be at least TrackCamera's height. deltaZ is the vertical part of dist, and
        // horizSpeed is the rest.
        int heightRoot = FixedMath.sqrt((radius - TrackCamera.posZ) << 8);
        int sum = (heightRoot + FixedMath.sqrt((radius - 432) << 8)) * widthScale >> 8;
        deltaZ = (heightRoot * heightScale) >> 8;
        scale = dist;
        int horizSpeed = FixedMath.sqrt((dist * dist) - (deltaZ * deltaZ));
        int maxDist = (sum * horizSpeed) >> 8;
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);
        byte[] ids = GameState.teamOrder[side];
        Match candidate;
        for (int idx = 0; idx < 11; idx++) {
            if ((candidate = GameState.units[ids[idx]]).active) {
                break;
            }

            aimDx = candidate.posX - posX;
            aimDy = candidate.posY - posY;
            // A teammate qualifies at a nonzero distance within 512 of maxDist and inside the
            // cos(32) cone ahead. The scan stops at the first active unit.
            if (((distance = FixedMath.hypot(aimDx, aimDy)) != 0) &&
                    (FixedMath.abs(distance - maxDist) <= 512) &&
                    ((aimDx * cosA + aimDy * sinA) >= (distance * highLimit))) {
                int scaleD;
                aimDx = ((scaleD = (horizSpeed << 8) / distance) * aimDx) >> 8;
                aimDy = (scaleD * aimDy) >> 8;
                return chooseManeuver(mode);
            }
        }

        // With no teammate found, the aim runs straight ahead.
        aimDx = (horizSpeed * cosA) >> 8;
        aimDy = (horizSpeed * sinA) >> 8;
        return chooseManeuver(mode);
    }

    private final boolean attackUnit(Match unit, boolean hold, int mode) {
        // Side 0 always passes; other sides need rollReady(0).
        if (!((side == 0) || rollReady(0))) {
            return false;
        }

        if (!isNearPlayer()) {
            return false;
        }

        if ((unit == null) || (unit == this)) {
            if (hold) {
                return false;
            }
        } else {
            int planned;
            if ((planned = planShot(unit.aimX3, unit.aimY3, 0, 0, 533, true)) == 0) {
                if ((hold && !isClearOfThreats(1024)) || !chooseManeuver(mode)) {
                    return false;
                }

                // On success, setFollowTarget records a guard point beside the unit.
                setFollowTarget(unit);
                return true;
            }

            if (hold) {
                return false;
            }

            if (planned == 3) {
                int scaleE = 136448 / scale;
                aimDx = (aimDx * scaleE) >> 8;
                aimDy = (aimDy * scaleE) >> 8;
                deltaZ = (deltaZ * scaleE) >> 8;
                scale = 533;
                return chooseManeuver(mode);
            }
        }

        if (hold) {
            return false;
        }

        return moveOnArc(0, 384, mode);
    }

    private final boolean setFollowTarget(Match unit) {
        if ((unit == null) || (unit == this)) {
            return false;
        }

        // cachedUnit and cachedSide are static, so only one follow point exists at a time.
        cachedUnit = this;

        if (side == 0) {
            // The x point is 3840 ahead, capped at the side's lineX. Sides other than 0 and 1 keep
            // the old x.
            cachedSide[0] = posX + 3840;
            if (cachedSide[0] > GameState.lineX[side]) {
                cachedSide[0] = GameState.lineX[side];
            }
        } else if (side == 1) {
            cachedSide[0] = posX - 3840;
            if (cachedSide[0] < GameState.lineX[side]) {
                cachedSide[0] = GameState.lineX[side];
            }
        }

        int dy;
        // The y point sits 2560 from the unit's y toward this unit, then is clamped to ±8704.
        if ((dy = unit.posY - posY) >= 0) {
            cachedSide[1] = unit.posY - 2560;
        } else {
            cachedSide[1] = unit.posY + 2560;
        }

        if (cachedSide[1] > 8704) {
            cachedSide[1] = 8704;
        } else if (cachedSide[1] < -8704) {
            cachedSide[1] = -8704;
        }

        guardTarget = this;
        return true;
    }

    private final boolean retargetAfterLoss(int mode) {
        // Only a different unit of the same side is retried, and success clears cachedUnit.
        if ((cachedUnit == null) || (cachedUnit.side != side) || (cachedUnit == this)) {
            return false;
        }

        if (engageUnit(cachedUnit, false, 16)) {
            cachedUnit = null;
            return true;
        }

        int zz = 166;
        Match self = this;
        approachRate = zz;
        if (GameState.leaders[side] == this) {
            setAim(GameState.leaderTargets[side][0], GameState.leaderTargets[side][1], true, true);
        } else {
            setAim(TrackCamera.targetX, TrackCamera.targetY, true, true);
        }

        // Returns false even though a new aim was set.
        return false;
    }

    private final boolean returnToGuard() {
        if (guardTarget != this) {
            return false;
        }

        // The guard is dropped once the unit or TrackCamera's target is within 1024 of the point.
        if ((FixedMath.hypot(cachedSide[0] - posX, cachedSide[1] - posY) < 1024) ||
                (FixedMath.hypot(cachedSide[0] - TrackCamera.targetX, cachedSide[1] - TrackCamera.targetY) < 1024)) {
            guardTarget = null;
            return false;
        }

        setAim(cachedSide[0], cachedSide[1], true, false);
        int zz = 166;
        Match self = this;
        approachRate = zz;
        int one = 1;
        Match self1 = this;
        actionFlags = one;
        return true;
    }

    private final boolean holdOrPatrol(Match unit, boolean hold, int mode) {
        if (!isNearPlayer()) {
            return false;
        }

        if (unit != null) {
            // This uses positions rather than aim points and always issues maneuver 29.
            if (planShot(unit.posX, unit.posY, 192, 528, 298, true) == 0) {
                if (!hold || isClearOfThreats(1024)) {
                    return chooseManeuver(29);
                }
                return false;
            }
        } else {
            byte[] ids = GameState.teamOrder[side];
            Match candidate;
            for (int idx = 0; idx < 11; idx++) {
                if ((candidate = GameState.units[ids[idx]]).active) {
                    break;
                }

                if ((candidate != this) &&
                        (planShot(candidate.posX, candidate.posY, 192, 528, 298, true) == 0) &&
                        (!hold || isClearOfThreats(1024))) {
                    return chooseManeuver(29);
                }
            }
        }

        if (hold) {
            return false;
        }

        return moveOnArc(528, 298, 29);
    }

}
