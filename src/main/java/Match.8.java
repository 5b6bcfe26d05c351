/**
 * One player of either side. Pitch.cars2 holds 22 of them, slots 0 to 10 for side 0 and 11 to 21
 * for side 1. The static members are shared by both sides.
 */
public final class Match {

    private static final int CAMERA_RECOIL = 36;

    private static final int BASE_SPEED_1 = 111;
    private static final int BASE_SPEED_2 = 125;

    private static final int HEADING_SNAP = 16;

    private static final int ABILITY_FORMATION = 4;

    private static final int REPEL_FORCE = 32000;
    private static final int REPEL_RANGE_LONG = 2048;
    private static final int REPEL_STRENGTH = 42496;

    /**
     * Indices into each cache row: start x, start y, then the unit direction's x and y.
     */
    private static final int EDGE_CURSOR = 0;
    private static final int EDGE_FUEL = 1;
    private static final int EDGE_OIL = 2;
    private static final int EDGE_GPS = 3;

    public int side;
    public int teamBase;
    public int altitude;
    public int skill;
    public int pace;
    public int power;
    public byte position;
    public String name;
    public int flags;
    public int worldX;
    public int worldY;
    public int worldZ;
    public int velZ;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    private int aimX;
    private int aimY2;
    public int range;
    private static int alertTimer;
    public boolean active;
    public static final int[] pairBuffer = new int[2];
    public static byte[] dataBuffer;
    private static final byte[][] codeTableBytes = new byte[2][];
    private static final int[][] codeTableInts = new int[2][];
    public static final int[][] quantTable = new int[2][4];
    public int homeX;
    public int homeY;
    public static int ballX;
    public static int ballY;
    public static int ballZ;
    public int skillFlags;
    private static int aimDx;
    private static int aimDy;
    public int eventB;
    private static int[] sideCounters = new int[2];
    public byte variant;
    public Animator animator;
    private static short[] frameTable;
    public int state = -1;
    public int currentCommand = -1;
    private int lastPitchD = -1;
    public int commandArg;
    private int baseSpeed;
    private int actionFlags;
    private int fineStepC;
    private static int[] gainScratch = new int[2];
    private Match chaseTarget;
    private int coarseStepA;
    private int coarseStepB;
    private int attackStep;
    private static int lastStatusCode;
    private int aimX2;
    private int aimY;
    private boolean aimXLocked;
    private boolean aimYLocked;
    private int distToDest;
    private int cooldownTicks;
    private int impulseX;
    private int impulseY;
    private int residualE;
    private int residualF;
    private int forceX;
    private int forceY;
    private static final int[][] cache = new int[2][4];
    private static int collideMask;
    private static final int[] edgeLimit = new int[2];
    private static int dirtyMaskB;

    public final void applyCommand(int slot, int command, int pitch) {
        // 38 is the state in which a command animation plays
        if ((state == 38) && (command == commandArg)) {
            // Re-issuing the command already playing does nothing, so its animation is not
            // restarted.
            return;
        }
        switch (command) {
            case 0:
            case 1:
                if (animator.play(6 + (command << 1), 0)) {
                    animator.setDelay(1, true);
                    if ((skillFlags & ABILITY_FORMATION) != 0) {
                        if (command == 0) {
                            raiseEvent(17);
                        }
                        TrackCamera.lockedVehicle = this;
                        TrackCamera.camZ = CAMERA_RECOIL;
                        alertTimer = GameCanvas.frameCounter;
                    }
                } else {
                    // If the clip cannot start, heading is set from the current velocity and the
                    // command is dropped without touching state.
                    heading = FixedMath.atan2(velX, velY);
                    return;
                }
                break;
            case 2:
            case 3: {
                // The clip choice flips when the heading points to negative x.
                int clip =
                        (((FixedMath.cos(heading)) < 0) ^ ((command) == 2))
                                ? 28 : 29;
                if (animator.play(clip, 0)) {
                    animator.setDelay(1, true);
                    if ((skillFlags & ABILITY_FORMATION) != 0) {
                        raiseEvent(17);
                        TrackCamera.lockedVehicle = this;
                        TrackCamera.camZ = CAMERA_RECOIL;
                        alertTimer = GameCanvas.frameCounter;
                    }
                } else {
                    heading = FixedMath.atan2(velX, velY);
                    return;
                }
                break;
            }
            case 4:
            case 5:
                animator.play(11, 0);
                animator.setDelay(1, true);
                break;
            case 6:
                animator.play(
                        ((((FixedMath.cos(heading)) * (aimDy)) > ((FixedMath.sin(heading)) * (aimDx))) ^
                                ((FixedMath.cos(heading)) < 0))
                                ? 17
                                : 18,
                        0);
                animator.setDelay(1, true);
                break;
            case 7:
                animator.play(19, 0);
                animator.setDelay(1, true);
                break;
            case 8:
                animator.play(
                        ((((FixedMath.cos(heading)) * (aimDy)) > ((FixedMath.sin(heading)) * (aimDx))) ^
                                ((FixedMath.cos(heading)) < 0))
                                ? 20
                                : 21,
                        0);
                animator.setDelay(1, true);
                break;
            case 9:
                animator.play(10, 0);
                animator.setDelay(1, true);
                break;
            case 10:
                if (!animator.play(13, 0)) {
                    return;
                }
                animator.setDelay(2, true);
                break;
            case 11:
                animator.play(49, 0);
                animator.setDelay(1, true);
                break;
            case 12:
                animator.play(50, 0);
                animator.setDelay(1, true);
                break;
            case 13:
                animator.play(60, 0);
                animator.setDelay(1, true);
                break;
            case 14:
                if (!animator.play(14, 0)) {
                    return;
                }
                animator.setDelay(2, true);
                if (speed < 50) {
                    speed = 50;
                }
                // Speed is raised to at least 50 and then cut to two thirds: 50 becomes 33, 90
                // becomes 60. Velocity is then re-derived from the new speed and heading.
                speed = speed * 12 / 18;
                velX = (speed) * FixedMath.cos(heading) >> 8;
                velY = (speed) * FixedMath.sin(heading) >> 8;
                break;
            case 15:
                animator.play(9, 0);
                animator.setDelay(1, true);
                break;
            case 16:
                if (((FixedMath.cos(heading)) >= 0) ^ ((eventB) < 0)) {
                    animator.play(25, 0);
                } else {
                    animator.play(26, 0);
                }
                animator.setDelay(1, true);
                break;
            case 17:
                if (((FixedMath.cos(heading)) >= 0) ^ ((eventB) < 0)) {
                    animator.play(24, 0);
                } else {
                    animator.play(27, 0);
                }
                animator.setDelay(1, true);
                break;
            case 18:
                animator.play(34, 0);
                animator.setDelay(1, true);
                break;
            case 19:
                animator.play(35, 0);
                animator.setDelay(1, true);
                break;
            case 20: {
                animator.play(36, 0);
                int cos = FixedMath.cos(heading);
                int sin = FixedMath.sin(heading);
                Match nearest = null;
                int dist = 8388607;

                int i;
                int end;
                Match car;
                int dx;
                int dy;
                int d;
                // nearest opponent in front of this player
                for (i = (11 - teamBase), end = i + 11; i != end; ++i) {
                    car = Pitch.cars2[i];
                    dx = car.worldX - worldX;
                    dy = car.worldY - worldY;
                    if (cos * dx + sin * dy > 0) {
                        d = FixedMath.approxLength(dx, dy);
                        if ((nearest == null) || (d < dist)) {
                            nearest = car;
                            dist = d;
                        }
                    }
                }
                boolean behind;
                if (nearest == null) {
                    // With no one ahead, the side falls back to the sign of worldY.
                    behind = (worldY < 0);
                } else {
                    behind =
                            (((nearest.worldX - worldX) * -sin) + ((nearest.worldY - worldY) * cos) < 0);
                }
                if (behind ^ ((FixedMath.cos(heading)) < 0)) {
                    animator.play(36, 0);
                } else {
                    animator.play(37, 0);
                }
                animator.setDelay(1, true);
            }
            break;
            case 21:
                if (!animator.play(33, 0)) {
                    return;
                }
                animator.setDelay(0, true);
                break;
            case 22:
                animator.play(32, 0);
                animator.setDelay(1, true);
                if ((speed != 0) && (range >= 240)) {
                    // The skip is 46080/speed times the velocity >>8. Velocity scales with speed,
                    // so the distance does not depend on speed: speed 100 gives af 460, speed 200
                    // gives 230. Speed 0 is excluded because it would divide by zero.
                    int af = 46080 / speed;
                    worldX += ((velX) * af) >> 8;
                    worldY += ((velY) * af) >> 8;
                    updateTargeting();
                }
                break;
            case 23:
                animator.play(12, 0);
                animator.setDelay(1, true);
                if (speed > (BASE_SPEED_2)) {
                    speed = (BASE_SPEED_2);
                }
                // Speed is clamped to 125 first, so for non-negative speed baseSpeed ends between
                // 111 and 236. The shift pair sign-extends the low 24 bits and leaves such values
                // unchanged.
                baseSpeed = (BASE_SPEED_1) + (((speed) << 8) >> 8);
                speed = baseSpeed;
                velX = (speed) * FixedMath.cos(heading) >> 8;
                velY = (speed) * FixedMath.sin(heading) >> 8;
                alertTimer = GameCanvas.frameCounter;
                break;
            case 24:
            case 25:
                if (speed > (BASE_SPEED_2)) {
                    speed = (BASE_SPEED_2);
                }
                baseSpeed = (BASE_SPEED_1) + (((speed) << 8) >> 8);
                speed = baseSpeed;
                velX = (speed) * FixedMath.cos(heading) >> 8;
                velY = (speed) * FixedMath.sin(heading) >> 8;
                if ((command == 24) ^ ((FixedMath.cos(heading)) < 0)) {
                    animator.play(15, 0);
                } else {
                    animator.play(16, 0);
                }
                animator.setDelay(1, true);
                alertTimer = GameCanvas.frameCounter;
                break;
            case 26:
                animator.play(23, 0);
                animator.setDelay(1, true);
                break;
            case 27:
                animator.play(47, 0);
                animator.setDelay(1, true);
                break;
            case 28:
                animator.play(48, 0);
                animator.setDelay(1, true);
                break;
            case 29:
                if ((flags & 1) == 0) {
                    animator.play(31, 0);
                    animator.setDelay(2, true);
                } else {
                    animator.play(55, 0);
                    animator.setDelay(1, true);
                    if (TrackCamera.lockedVehicle == this) {
                        TrackCamera.camZ = 224;
                    }
                }
                break;
            case 30:
                animator.play(53, 0);
                animator.setDelay(1, true);
                break;
            case 31:
                animator.play(54, 0);
                animator.setDelay(1, true);
                break;
            case 32:
                animator.play(57, 0);
                animator.setDelay(1, true);
                break;
            case 33:
                animator.play(58, 0);
                animator.setDelay(1, true);
                break;
            case 34:
                animator.play(59, 0);
                animator.setDelay(1, true);
                break;
            case 35:
                animator.play(56, 0);
                animator.setDelay(1, true);
                break;
            default:
                return;
        }
        if (state == 38) {
            finishState();
        }
        currentCommand = 38;
        commandArg = command;
        // lastPitchD takes the given pitch, or else the previous state; this path never stores 38
        // in it.
        if ((pitch) != 38) {
            lastPitchD = pitch;
        } else if ((state) != 38) {
            lastPitchD = state;
        }
        updateState();
    }

    public final void setGroup(int group) {
        fineStepC = group;
    }

    public static final void setSideFlag(int flag, int side) {
        gainScratch[side] = flag;
    }

    public final void stopMoving() {
        attackStep = 2;
    }

    private final void setChaseTarget(Match target) {
        // A null target or the player itself is ignored and leaves attackStep as it was.
        if ((target != null) && (target != this)) {
            chaseTarget = target;
            attackStep = 1;
        }
    }

    private final void setMoveTarget(int x, int y) {
        coarseStepA = x;
        coarseStepB = y;
        attackStep = 4;
    }

    // turns the heading one step towards (dx, dy) unless that step overshoots
    private final void turnToward(int dx, int dy) {
        int diff =
                ((FixedMath.cos(heading)) * (dy) - (FixedMath.sin(heading)) * (dx));
        int newHeading = heading;
        if (diff > 0) {
            newHeading += (HEADING_SNAP);
        } else {
            newHeading -= (HEADING_SNAP);
        }
        int newDiff =
                ((FixedMath.cos(newHeading)) * (dy) - (FixedMath.sin(newHeading)) * (dx));
        // The step is kept if the target stays on the same side or the cross product shrinks in
        // size. A step that swings further past the target than it was off is dropped, so the
        // heading settles instead of flipping back and forth.
        if (((diff > 0) && ((newDiff > 0) || (-newDiff < diff)))
                || ((diff <= 0) && ((newDiff < 0) || (newDiff < -diff)))) {
            heading = newHeading;
        }
    }

    private final void steer() {
        if (attackStep == 1) {
            // attackStep becomes 1 only in setChaseTarget, which also sets a non-null chaseTarget.
            turnToward(chaseTarget.worldX - worldX, chaseTarget.worldY - worldY);
            return;
        }
        if (attackStep == 4) {
            turnToward(coarseStepA - worldX, coarseStepB - worldY);
            return;
        }
        // Any other attackStep, including 2 from stopMoving, steers along (aimX, aimY2) taken as a
        // direction, not a point.
        turnToward(aimX, aimY2);
    }

    public static final void setSelectedMode(int mode) {
        lastStatusCode = mode;
    }

    private final void setAim(int x, int y, boolean xLocked, boolean yLocked) {
        aimX2 = x;
        aimY = y;
        aimXLocked = xLocked;
        aimYLocked = yLocked;
        distToDest = 8388607;
    }

    private final void setAimTarget(int side, boolean toHome) {
        Pitch.setMapPosition(side);
        aimX2 = Pitch.focusX;
        if (toHome) {
            aimY = Pitch.focusY;
        } else {
            aimY = homeY;
        }
        aimXLocked = true;
        aimYLocked = true;
        distToDest = 8388607;
    }

    public static final void applyUnitSeparation() {
        // Runs only on every fourth frame. The impulses and residuals are cleared and rebuilt on
        // those frames.
        if ((GameCanvas.frameCounter & 3) != 0) {
            return;
        }

        for (int i = 22; i-- > 0; ) {
            Match car = Pitch.cars2[i];
            car.impulseX = 0;
            car.impulseY = 0;
            car.residualE = 0;
            car.residualF = 0;
            // Each pass a car touched in the previous pass holds -4 and is reset to 0, so it is
            // tested against every other car. Otherwise the value alternates between 0 and 4.
            // Pairs where both hold a positive value are skipped, so two cars out of contact are
            // tested only on passes where at least one of them holds 0.
            if (car.cooldownTicks < -3) {
                car.cooldownTicks = 0;
                continue;
            }
            if (car.cooldownTicks > 0) {
                car.cooldownTicks -= 4;
            } else {
                car.cooldownTicks = 4;
            }
        }

        boolean ramActive = (((gainScratch[0]) | (gainScratch[1])) & 4) != 0;

        // i runs from 21 down to 1 and j stays below i, so each pair is visited once and slot 0 is
        // only ever the second member.
        for (int i = 22; i-- > 1; ) {
            Match car = Pitch.cars2[i];
            if (car.active) {
                continue;
            }
            boolean aPlayer = (car.state == 0) || (car.state == 13);
            for (int j = 0; j < i; ++j) {
                Match other = Pitch.cars2[j];
                if (other.active || ((car.cooldownTicks > 0) && (other.cooldownTicks > 0))) {
                    continue;
                }
                int dx = other.worldX - car.worldX;
                int dy = other.worldY - car.worldY;
                int dist = FixedMath.approxLength(dx, dy);
                // Coincident cars are skipped, because every force below divides by dist.
                if (dist == 0) {
                    continue;
                }
                if (dist <= 1600) {
                    car.cooldownTicks = -4;
                    other.cooldownTicks = -4;
                    if (dist <= 400) {
                        // Example: dist 200 gives force 106, and dx 200 then moves each car by 82
                        // in opposite directions.
                        int force = 21248 / dist;
                        int fx = ((dx) * force) >> 8;
                        int fy = ((dy) * force) >> 8;
                        car.impulseX -= fx;
                        car.impulseY -= fy;
                        other.impulseX += fx;
                        other.impulseY += fy;
                    }
                }
                if ((car.side) != (other.side)) {
                    if (ramActive || (((car.actionFlags) | (other.actionFlags)) & ABILITY_FORMATION) != 0) {
                        int force;
                        if (dist <= 1024) {
                            force = ((REPEL_FORCE)) / dist;
                        } else {
                            // Inside 1024 the push falls off as 1/dist, beyond it as 1/dist². The
                            // branches meet at 1024: 32000/1024 and 128000/(1024*1024>>8 = 4096)
                            // both give 31. From dist 5725 on the integer division gives 0, and
                            // then neither push nor cooldown is applied.
                            force = (4 * (REPEL_FORCE)) / ((dist * dist) >> 8);
                        }
                        if (force != 0) {
                            int fx = ((dx) * force) >> 8;
                            int fy = ((dy) * force) >> 8;
                            car.residualE -= fx;
                            car.residualF -= fy;
                            other.residualE += fx;
                            other.residualF += fy;
                            car.cooldownTicks = -4;
                            other.cooldownTicks = -4;
                        }
                    }
                } else if ((dist <= (REPEL_RANGE_LONG))
                        && (((car.flags) | (other.flags)) & 1) == 0
                        && (aPlayer ^ ((other.state == 0) || (other.state == 13))))
                {
                    // Only pairs where exactly one of the two is in state 0 or 13 reach here. Only
                    // the other one is pushed away, and the one in state 0 or 13 keeps its place.
                    // Example: dist 1000 gives force 42.
                    int force = ((REPEL_STRENGTH)) / dist;
                    int fx = ((dx) * force) >> 8;
                    int fy = ((dy) * force) >> 8;
                    if (aPlayer) {
                        other.impulseX += fx;
                        other.impulseY += fy;
                    } else {
                        car.impulseX -= fx;
                        car.impulseY -= fy;
                    }
                    car.cooldownTicks = -4;
                    other.cooldownTicks = -4;
                }
            }
        }
    }

    public static final void initSide(int side) {
        int base;
        if (side == 0) {
            base = 0;
            Pitch.cars2[0].homeX = -12032;
        } else {
            base = 11;
            Pitch.cars2[11].homeX = 12032;
        }
        // Slot 0 of each side gets a fixed home and flag bit 0, which keeps layoutSide from moving
        // it.
        Pitch.cars2[base].homeY = 0;
        Pitch.cars2[base].flags = 1;
        int def = base << 1;
        dataBuffer[def++] = -47;
        dataBuffer[def++] = 0;
        int sideDef = GameCanvas.entryPairs[side][2];
        int sideData = GameCanvas.decodeValue(sideDef) << 5;
        // Byte 27 is the x of the tenth triple, so x is scaled by the raw distance between the
        // first and last entries, which must not be zero. Example: raw x 100 with span 200 gives
        // 20, and raw y 127 gives 34.
        int xSpan = (int) GameCanvas.edgeData[sideData + 27] - (int) GameCanvas.edgeData[sideData];
        int minX = 8388607;
        int maxX = -8388607;
        int minY = 8388607;
        int maxY = -8388607;
        int p = sideData;
        // Each side record is 32 bytes: ten triples of x, y and a flag bit number for slots 1 to
        // 10, then a two-byte big-endian offset into packedData. Slot 0 is not in the record.
        for (int i = 1; i < 11; ++i) {
            int x = ((int) GameCanvas.edgeData[p++]) * 40 / xSpan;
            int y = ((int) GameCanvas.edgeData[p++]) * 68 / 254;
            Pitch.cars2[i + base].flags = (1 << ((int) GameCanvas.edgeData[p++]));
            // Side 1 gets y flipped, and mirrored flips both sides once more.
            if ((side == 1) ^ Pitch.mirrored) {
                y = -y;
            }
            if (maxX < x) {
                maxX = x;
            } else if (minX > x) {
                minX = x;
            }
            if (maxY < y) {
                maxY = y;
            } else if (minY > y) {
                minY = y;
            }
            dataBuffer[def++] = (byte) x;
            dataBuffer[def++] = (byte) y;
        }
        quantTable[side][0] = maxX - minX;
        quantTable[side][1] = minX;
        quantTable[side][2] = maxY - minY;
        quantTable[side][3] = minY;
        int tableOff = ((int) GameCanvas.edgeData[p] & 0xff) << 8 | ((int) GameCanvas.edgeData[p + 1] & 0xff);
        // The link count is a signed byte, so a table holds at most 127 links. Each following byte
        // names two slots, one per nibble.
        byte size = GameCanvas.packedData[tableOff];
        byte[] buff = new byte[size];
        int[] dists = new int[size];
        for (int i = 0; i < size; ++i) {
            byte b = GameCanvas.packedData[++tableOff];
            int p1 = base + (b & 0xf);
            int p2 = base + ((b & 0xf0) >> 4);
            // Rest lengths come from the stored formation points shifted left by 8, including slot
            // 0's fixed point.
            int zDiff = ((int) dataBuffer[p2 << 1]) - ((int) dataBuffer[p1 << 1]) << 8;
            int rangeDiff =
                    (((int) dataBuffer[(p2 << 1) + 1])) - ((int) dataBuffer[(p1 << 1) + 1]) << 8;
            buff[i] = b;
            dists[i] = FixedMath.approxLength(zDiff, rangeDiff);
        }
        codeTableBytes[side] = buff;
        codeTableInts[side] = dists;
        pairBuffer[side] = sideDef;
    }

    public static final void mirrorSides() {
        // i walks the odd bytes, the y of each of the 22 stored points, while p walks the 22 cars.
        for (int i = 1, p = Pitch.cars2.length; p-- > 0; i += 2) {
            dataBuffer[i] = (byte) (-dataBuffer[i]);
            Match car = Pitch.cars2[p];
            if ((car.flags & 1) != 0) {
                car.homeY = -car.homeY;
            }
        }
        // Negating every y turns the old maximum into the new minimum: min -10 with span 50 (max
        // 40) becomes min -40. The span is unchanged.
        quantTable[0][3] = -(quantTable[0][2] + quantTable[0][3]);
        quantTable[1][3] = -(quantTable[1][2] + quantTable[1][3]);
    }

    public static final void layoutSide(int side, int x0, int y0, int rangeX, int rangeY) {
        int[] q = quantTable[side];
        int scaleX;
        int offsetX;
        if (side == 0) {
            // Side 0 maps the smallest formation x to x0 and the largest to rangeX, and side 1
            // maps them the other way round. Example: x0 0, rangeX 8000, span 40 gives scale 200.
            // Scales are truncated, so the far edge falls short by less than the span. A zero span
            // divides by zero.
            scaleX = (rangeX - x0) / q[0];
            offsetX = x0 - (scaleX * q[1]);
        } else {
            scaleX = (x0 - rangeX) / q[0];
            offsetX = rangeX - (scaleX * q[1]);
        }
        int scaleY = (rangeY - y0) / q[2];
        int offsetY = y0 - (scaleY * q[3]);
        int base;
        if (side == 0) {
            base = 0;
        } else {
            base = 11;
        }
        for (int i = base + 11; i-- > base; ) {
            Match car = Pitch.cars2[i];
            if ((car.flags & 1) == 0) {
                // altitude picks the formation slot, and cars with flag bit 0 set keep their home.
                int xIdx = (base + car.altitude) << 1;
                car.homeX = offsetX + (((int) dataBuffer[xIdx]) * scaleX);
                car.homeY = offsetY + (((int) dataBuffer[xIdx + 1]) * scaleY);
            }
        }
    }

    public static final void resetToHome() {
        for (int i = Pitch.cars2.length; i-- > 0; ) {
            Match car = Pitch.cars2[i];
            if (car.active) {
                continue;
            }
            car.worldX = car.homeX;
            car.worldY = car.homeY;
            car.worldX += (FixedMath.random(128) - 64);
            car.worldY += (FixedMath.random(128) - 64);
            car.velX = 0;
            car.velY = 0;
            car.heading = FixedMath.atan2((TrackCamera.camX - car.worldX), (TrackCamera.camY - car.worldY));
        }
    }

    // spring forces along the links between players of one side
    public static final void applySideForces(int side) {
        int base;
        if (side == 0) {
            base = 0;
        } else {
            base = 11;
        }
        for (int i = base + 11; i-- > base; ) {
            Match car = Pitch.cars2[i];
            car.forceX = 0;
            car.forceY = 0;
        }
        byte[] links = codeTableBytes[side];
        int[] restLen = codeTableInts[side];
        for (int i = (links.length); i-- > 0; ) {
            Match a = Pitch.cars2[base + (links[i] & 0xf)];
            Match p2 = Pitch.cars2[base + ((links[i] & 0xf0) >> 4)];
            if (a.active || p2.active) {
                continue;
            }
            int vZ = p2.worldX - a.worldX;
            int vY = p2.worldY - a.worldY;
            int dist = FixedMath.approxLength(vZ, vY);
            if (dist == 0) {
                continue;
            }
            int dvAlong = (p2.velX - a.velX) * vZ + (p2.velY - a.velY) * vY;
            int stretch = 32 * (dvAlong / dist);
            // Damped spring: 192 per unit of length beyond the rest length, plus 32 times the rate
            // at which the ends separate. Dividing by dist lets the product with (vZ, vY) point
            // along the link, and positive values pull the ends together. Example: dist 1000, rest
            // 800, no relative motion: 192*200/1000 = 38, so a gets 38*vZ and p2 the opposite.
            int dampedStretch = stretch + 192 * (dist - restLen[i]);
            dampedStretch /= dist;
            int fz = dampedStretch * vZ;
            int fy = dampedStretch * vY;
            a.forceX += fz;
            a.forceY += fy;
            p2.forceX -= fz;
            p2.forceY -= fy;
        }
    }

    public static final void setSideLine(int x, int y, int nx, int ny, int side) {
        if (side == 0) {
            // 0x7ff sets bits 0 to 10 and 0x3ff800 bits 11 to 21, one bit per slot of the side.
            collideMask |= 0x7ff;
        } else {
            collideMask |= 0x3ff800;
        }
        cache[side][EDGE_CURSOR] = x;
        cache[side][EDGE_FUEL] = y;
        int dx = nx - x;
        int dy = ny - y;
        int len = FixedMath.approxLength(dx, dy);
        // The direction is stored as a unit vector scaled by 256, so the two points must differ.
        // Example: dx 300, dy 400, len 500 gives 153 and 204.
        cache[side][EDGE_OIL] = (dx << 8) / len;
        cache[side][EDGE_GPS] = (dy << 8) / len;
    }

    public static final void setSideLimit(int limit, int side) {
        if (side == 0) {
            dirtyMaskB |= 0x7ff;
        } else {
            dirtyMaskB |= 0x3ff800;
        }
        edgeLimit[side] = limit;
    }
}
