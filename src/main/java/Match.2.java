/**
 * Each instance is one moving unit driven by the per-frame state machine in update(). Static
 * fields are shared by all instances, including three bit masks in which each unit owns bit
 * altitude + baseY.
 */
public final class Match {

    private static final int FACING_LIMIT;
    private static final int SIN_16 = FixedMath.sin(16);
    private static final int COS_36 = FixedMath.cos(36);
    public int side;
    public int baseY;
    public int altitude;
    public int frameIndex;
    public final int encodedLength;
    public byte[] attributes = new byte[6];
    public int bits;
    public int ammo;
    public byte bodyHeading;
    public byte inputSampleHigh;
    public Match target;
    public String label;
    public static int globalSeedA;
    public static int count;
    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int aimY3;
    public int velX;
    public int velY;
    public int speed;
    public int angle;
    public int lastIndex;
    private int aimX;
    private int aimY2;
    public int range;
    private static int alertTimer;
    public Match leader;
    public boolean active;
    public int animFrame;
    public static final int[] pairBuffer = new int[2];
    public static byte[] dataBuffer;
    public static final int[][] quantTable = new int[2][4];
    public int energyLevel;
    public int energyOffset;
    private int aimAngle;
    private int aimScale;
    private static int behavior;
    private static boolean fireRequested;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static int phase;
    public int statusFlags;
    private static int aiState;
    public static int patience;
    private static Match lastChecked;
    private static boolean initialized;
    private static int aimDx;
    private static int aimDy;
    private static int distance;
    private static Match cachedUnit;
    private static Match guardTarget;
    private static int[] cachedSide = new int[2];
    public byte controlBits;
    public int fixedPoint;
    public AnimatedSprite animator;
    private static byte[] cosineTable;
    private static byte[] byteData;
    private static short[] shortTable;
    /**
     * -1 means none for action, state and currentCommand; update changes state only when
     * currentCommand differs from it.
     */
    public int action = -1;
    public int state = -1;
    public int currentCommand = -1;
    private int idleTimer;
    private int lastGainB;
    /**
     * Four (dx, dy) steps, read in pairs by state 30.
     */
    private static final int[] filterTaps = { 1024, 0, -512, 512, 0, -1024, -512, 512 };
    public static Match focusUnit;
    public int attackPhase;
    public static int bitBudgetB;
    public static int bitBudgetC;
    public static int bitBudgetD;
    public int frameCounter;
    /**
     * Offsets from baseY into GameState.cars2, scanned from the end in state 12, so offset 10
     * walks first, then 0 to 9.
     */
    public static final int[] bandOrder = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10 };
    /**
     * Per side, four (x, y) waypoints walked in order in state 12.
     */
    private static final int[][][] bandTables = {
            { { 16485, 10873 }, { 16400, 11300 }, { 13682, 8022 }, { 1000, 8022 } },
            { { 17001, 10873 }, { 16900, 11300 }, { 13989, 7420 }, { 13989, 7420 } } };
    private static int limitA;
    private static int baseAngle;
    private int actionFlags;
    private int fineStepC;
    private static int[] gainScratch = new int[2];
    private Match chaseTarget;
    private int attackStep;
    private int approachRate;
    private static int speedCap;
    private int aimX2;
    private int aimY;
    private boolean aimXLocked;
    private boolean aimYLocked;
    private int distToDest;
    private int impulseX;
    private int impulseY;
    private int residualE;
    private int residualF;
    private int forceX;
    private int forceY;
    /**
     * Per side, a point (x, y) and a direction (dx, dy) of the line that force bit 0x10 pushes
     * against.
     */
    private static final int[][] boundaryLines = new int[2][4];
    /**
     * collideMask, dirtyMaskB and edgeMask hold one bit per unit, at index altitude + baseY. A bit
     * is set while its unit is pushed by the boundary line, held by the edge limit, or outside the
     * pitch, and several states wait for these masks to be zero.
     */
    private static int collideMask;
    /**
     * Per-side radius for force bit 0x20, compared against range.
     */
    private static final int[] edgeLimit = new int[2];
    private static int dirtyMaskB;
    private static int edgeMask;

    /**
     * Runs one frame: switches to the requested state, runs the behaviour of the current state,
     * then integrates the movement forces and picks the matching animation.
     */
    public final void update() {
        if (this.active) {
            if (this.state == -1) {
                // Each unit owns bit altitude + baseY in the three shared masks. Clearing it here
                // means the states that wait for a mask to be zero do not wait on an idle unit.
                // Java takes int shift counts modulo 32, so an index of 32 or more would share a
                // lower bit.
                int clearMask = ~(1 << this.altitude + this.baseY);
                collideMask &= clearMask;
                dirtyMaskB &= clearMask;
                edgeMask &= clearMask;
                return;
            }
            requestState(-1, true);
        }
        updateBallVector();
        // A change is applied only when currentCommand differs from state. The exit switch still
        // sees the old state, and action keeps it afterwards.
        if (this.currentCommand != this.state) {
            // Leave the current state.
            switch (this.state) {
                case 0:
                case 2:
                case 13:
                case 18:
                case 33:
                    this.attackStep = 2;
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 11:
                case 20:
                case 21:
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 31:
                case 36:
                    this.fineStepC = 0;
                    break;
                case 5:
                    resetPlay();
                    this.attackStep = 2;
                    this.fineStepC = 0;
                    break;
                case 6:
                case 27:
                    GameState.cameraTarget = null;
                    break;
                case 10:
                case 35:
                    exitGoalKick();
                    break;
                case 12:
                    this.fineStepC = 0;
                    // A frameCounter of 2 counts as past the first waypoint in the state 12 scan,
                    // so units waiting on this one are released when it leaves.
                    this.frameCounter = 2;
                    break;
                case 19:
                    limitA = -1;
                    this.fineStepC = 0;
                    break;
                case 25:
                case 32:
                case 37:
                    this.attackStep = 2;
                    this.fineStepC = 0;
                    break;
                case 38:
                    exitAnimationState();
                    break;
                default:
                    break;
            }
            this.action = this.state;
            this.state = this.currentCommand;
            // Enter the new state; states that break out of the switch normally end up standing still.
            enterState: {
                switch (this.state) {
                    case 0:
                    case 2:
                    case 15:
                    case 17:
                        this.actionFlags = 1;
                        break enterState;
                    case 1:
                        this.actionFlags = 1;
                        this.approachRate = 0;
                        resetPlay();
                        // guardTarget and cachedUnit are shared by all units, so a unit entering
                        // this state drops them only when they belong to its own side.
                        if (guardTarget != null && guardTarget.side == this.side) {
                            guardTarget = null;
                        }
                        if (cachedUnit != null && cachedUnit.side == this.side) {
                            cachedUnit = null;
                        }
                        break enterState;
                    case 3:
                        enterCornerKick();
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        setAim(this.posX, this.posY, true, true);
                        this.idleTimer = 0;
                        break enterState;
                    case 4:
                        enterKickOff();
                        this.idleTimer = 0;
                        break enterState;
                    case 5:
                        enterThrowIn();
                        this.idleTimer = 0;
                        break enterState;
                    case 6:
                        this.actionFlags = 1;
                        GameState.cameraTarget = this;
                        break enterState;
                    case 7:
                        break;
                    case 8:
                        this.fineStepC = 96;
                        this.velX = 0;
                        this.velY = 0;
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        setAim(this.posX, this.posY, true, true);
                        // baseAngle is shared: states 3, 8, 9 and 19 read one value, and here it
                        // starts from this unit's facing.
                        baseAngle = this.angle;
                        break enterState;
                    case 9:
                        enterFreeKick();
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        setAim(this.posX, this.posY, true, true);
                        break enterState;
                    case 10:
                        // Entering 10 from anything but 35 turns into 35 and runs enterGoalKick.
                        // Only 10 entered from 35 stays 10, with approach only (fineStepC -2).
                        if (this.action != 35) {
                            this.currentCommand = 35;
                            this.state = this.currentCommand;
                            enterGoalKick();
                            break enterState;
                        }
                        resetPlay();
                        this.fineStepC = -2;
                        this.approachRate = 50;
                        break enterState;
                    case 11:
                        this.fineStepC = -1;
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        this.velX = 0;
                        this.velY = 0;
                        behavior = 0;
                        this.idleTimer = 24;
                        fireRequested = false;
                        break enterState;
                    case 12:
                        this.fineStepC = -1;
                        this.frameCounter = 0;
                        // The subtraction binds before the shift. With altitude + baseY of 3, the
                        // unit starts at x = (3 - 11) << 8 = -2048 on the line y = 8704 that the
                        // pitch clamp uses.
                        this.posX = this.altitude + this.baseY - 11 << 8;
                        this.posY = 8704;
                        break enterState;
                    case 13:
                        this.actionFlags = 1;
                        this.approachRate = 125;
                        // idleTimer starts negative and counts up in state 13, so the decisions
                        // wait carParams[side][10] frames.
                        this.idleTimer = -GameState.carParams[this.side][10];
                        break enterState;
                    case 14:
                        this.actionFlags = 1;
                        this.attackStep = 2;
                        this.idleTimer = GameState.carParams[this.side][8];
                        if (guardTarget != null && guardTarget.side == this.side) {
                            guardTarget = null;
                        }
                        if (cachedUnit != null && cachedUnit.side == this.side) {
                            cachedUnit = null;
                        }
                        break enterState;
                    case 18: {
                        this.idleTimer = 9;
                        // For attributes[3] from 0 to 15 the shift runs from 4 down to 1, so the
                        // wait runs from 9 down to 5 frames. For example, 8 gives shift 2, 9 >> 2
                        // = 2, and a wait of 7.
                        int shift = 4 - (this.attributes[3] >> 2);
                        this.idleTimer -= 9 >> shift;
                        this.approachRate = 0;
                        this.actionFlags = 1;
                        // The point passed lies one cos/sin step straight ahead, so the unit keeps
                        // its present facing.
                        faceTowards(this.posX + FixedMath.cos(this.angle), this.posY + FixedMath.sin(this.angle));
                        break enterState;
                    }
                    case 19:
                        this.actionFlags = 1;
                        this.fineStepC = -1;
                        setAim(EventCamera.camX, EventCamera.camY, true, true);
                        this.approachRate = 125;
                        break enterState;
                    case 20:
                        enterCornerKick();
                        this.actionFlags = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 21:
                        break;
                    case 22:
                        enterKickOff();
                        this.idleTimer = 30;
                        break enterState;
                    case 23:
                        this.actionFlags = 0;
                        this.fineStepC = 16;
                        this.posX = 0;
                        if (this.side == 0) {
                            this.posY = 960;
                            this.angle = -64;
                        } else {
                            this.posY = -960;
                            this.angle = 64;
                        }
                        updateBallVector();
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 0;
                        break enterState;
                    case 24:
                        this.fineStepC = 0;
                        this.actionFlags = 32;
                        if (GameState.animator == null) {
                            this.posX = this.energyLevel + FixedMath.random(128) - 64;
                            this.posY = this.energyOffset + FixedMath.random(128) - 64;
                            this.velX = 0;
                            this.velY = 0;
                            int activeForces;
                            // A unit that lands closer than edgeLimit[side] to the origin is moved
                            // out to x = -edgeLimit for side 0 or +edgeLimit for side 1. With
                            // actionFlags 32 and fineStepC 0 set just above, only the distance
                            // decides.
                            if (((activeForces = (this.actionFlags | gainScratch[this.side]) & ~this.fineStepC) & 0x20) != 0
                                    && FixedMath.length(this.posX, this.posY) < edgeLimit[this.side]) {
                                if (this.side == 0) {
                                    this.posX = -edgeLimit[this.side];
                                } else {
                                    this.posX = edgeLimit[this.side];
                                }
                            }
                            updateBallVector();
                            this.angle = FixedMath.atan2(this.aimX, this.aimY2);
                        }
                        break enterState;
                    case 25:
                        enterThrowIn();
                        this.idleTimer = 30;
                        break enterState;
                    case 26:
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        this.fineStepC = 0;
                        this.idleTimer = 6;
                        setAim(0, 0, false, false);
                        break enterState;
                    case 27:
                        this.actionFlags = 1;
                        this.approachRate = 125;
                        this.fineStepC = 0;
                        setAim(0, 0, false, false);
                        GameState.cameraTarget = this;
                        break enterState;
                    case 28:
                        this.fineStepC = -1;
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 29:
                        this.fineStepC = -1;
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 12;
                        break enterState;
                    case 30:
                        this.actionFlags = 1;
                        this.fineStepC = 8;
                        this.approachRate = 125;
                        // filterTaps holds four (dx, dy) steps, and an even index picks one to
                        // start with. In state 30 an even lastGainB means the next step is due and
                        // an odd one means the unit is walking to it.
                        this.lastGainB = FixedMath.random(filterTaps.length) & ~1;
                        this.idleTimer = FixedMath.random(12);
                        break enterState;
                    case 31:
                        this.fineStepC = -1;
                        this.idleTimer = 30;
                        break enterState;
                    case 32:
                        this.actionFlags = 1;
                        this.fineStepC = 64;
                        break enterState;
                    case 33:
                        this.actionFlags = 1;
                        this.idleTimer = 0;
                        break enterState;
                    case 34:
                        enterFreeKick();
                        this.actionFlags = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 35:
                        enterGoalKick();
                        break enterState;
                    case 36:
                        this.fineStepC = -1;
                        this.actionFlags = 1;
                        this.approachRate = 50;
                        this.velX = 0;
                        this.velY = 0;
                        // Behaviour 0 waits idleTimer frames and then goes to state 32; 1 to 4
                        // pick the animation-state variants in the switch further down, and any
                        // other value starts nothing.
                        behavior = FixedMath.random(5);
                        this.idleTimer = 24;
                        fireRequested = false;
                        break enterState;
                    case 37:
                        if (GameState.difficulty3 == 13) {
                            // difficulty & 3 names the side that takes part; units of the other
                            // side fall through to standing still.
                            if (this.side == (GameState.difficulty & 3)) {
                                int targetX;
                                int targetY;
                                if (focusUnit == this) {
                                    targetX = bitBudgetB;
                                    targetY = bitBudgetC;
                                    this.actionFlags = 1;
                                    this.fineStepC = 66;
                                } else {
                                    // Non-focus units land on either side of bitBudgetB:
                                    // random(1024) on from 1280 behind, or random(1280) on from
                                    // 256 ahead. y is taken below bitBudgetC by random(2560).
                                    if (FixedMath.random(2) == 0) {
                                        targetX = bitBudgetB - 1280 + FixedMath.random(1024);
                                    } else {
                                        targetX = bitBudgetB + 256 + FixedMath.random(1280);
                                    }
                                    targetY = bitBudgetC - FixedMath.random(2560);
                                    this.actionFlags = 3;
                                    this.fineStepC = 64;
                                }
                                setAim(targetX, targetY, true, true);
                                faceTowards(targetX, targetY << 1);
                                this.approachRate = 166;
                                break enterState;
                            }
                            break;
                        }
                        if (GameState.gameMode != 4 && GameState.gameMode != 5
                                && ((this.side == 0) ^ ((GameState.flags & 4) != 0))) {
                            this.actionFlags = 3;
                            this.fineStepC = 64;
                            if (focusUnit == this) {
                                setAim(bitBudgetB, bitBudgetC, true, true);
                            } else {
                                // bitBudgetD is shared by all units. It flips sign for each unit
                                // and grows by 800 on every second flip, so from 0 the offsets run
                                // 800, -800, 1600, -1600, 2400, placing units alternately on
                                // either side of the target.
                                if ((bitBudgetD = -bitBudgetD) >= 0) {
                                    bitBudgetD += 800;
                                }
                                setAim(bitBudgetB + bitBudgetD, bitBudgetC, true, true);
                            }
                            faceTowards(bitBudgetB, bitBudgetC << 1);
                            this.approachRate = 166;
                            break enterState;
                        }
                        break;
                    default:
                        break enterState;
                }
                // Only the cases that leave with a plain break get here: 7, 21 and the
                // non-matching branches of 37. fineStepC -1 masks every force bit in the movement
                // code, so with the zeroed velocity the unit stands still until a later state
                // changes fineStepC.
                this.fineStepC = -1;
                this.velX = 0;
                this.velY = 0;
            }
        }
        // Behaviour of the current state.
        switch (this.state) {
            case 0: {
                if (GameState.focusCar != this) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                    break;
                }
                if (GameState.difficulty3 != 3) {
                    if (GameState.playerSide != this.side) {
                        requestState(1, true);
                        break;
                    }
                    if ((this.statusFlags & 2) == 0) {
                        requestState(2, true);
                        break;
                    }
                }
                pollAction(-1);
                applyKeyMove();
                updateApproachSpeed();
                if (GameState.difficulty3 == 3) {
                    aiState = 1;
                    break;
                }
                if (!tryPrimaryAction(this.state)) {
                    int targetY = this.aimY2;
                    if (aiState == 512 && aimDx * FixedMath.cos(this.angle) + aimDy * FixedMath.sin(this.angle)
                            < -(distance * FACING_LIMIT)) {
                        if (aimDy > 0) {
                            targetY -= 120;
                        } else {
                            targetY += 120;
                        }
                        if (this.side == 0) {
                            faceTowards(13440, 0);
                        } else {
                            faceTowards(-13440, 0);
                        }
                        this.statusFlags &= ~4;
                    }
                    setAim(this.aimX, targetY, false, false);
                }
                break;
            }
            case 1: {
                if (GameState.focusCar != this) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                    break;
                }
                if (EventCamera.camZ >= 384) {
                    requestState(2, true);
                    break;
                }
                if ((GameState.musicOn && (GameCanvas.pendingEvent & 1) != 0
                        || !GameState.musicOn && (GameCanvas.controlBits & 2) != 0) && tryTackle(2)) {
                    aiState = 1;
                    break;
                }
                if (GameState.musicOn && (GameCanvas.frame & 1) == 0 || !GameState.musicOn && (GameCanvas.frame & 3) == 0) {
                    if (!retreatToBase(0)) {
                        applyKeyMove();
                        updateApproachSpeed();
                    }
                    break;
                }
                if (GameState.playerCar != null && GameState.playerCar.side != this.side && !GameState.playerCar.active
                        && (GameState.playerCar.statusFlags & 2) != 0) {
                    if (!GameState.musicOn && (GameCanvas.frame & 2) != 0 && this.range < 540 && tryTackle(2)
                            || tryIntercept(2)) {
                        break;
                    }
                    // Solve for the time at which the carrier can be intercepted.
                    int dx = GameState.playerCar.posX - this.posX;
                    int dy = GameState.playerCar.posY - this.posY;
                    // 27556 is 166 squared, the approachRate set further down when the carrier is
                    // far away. So quadA is the carrier's squared speed minus that squared rate,
                    // and time solves quadA·t² + quadB·t + quadC = 0 over the offset dx, dy. All
                    // three terms are shifted right by 8 alike, which leaves the roots as they
                    // are.
                    int quadA = GameState.playerCar.velX * GameState.playerCar.velX
                            + GameState.playerCar.velY * GameState.playerCar.velY - 27556 >> 8;
                    int quadB = GameState.playerCar.velX * dx + GameState.playerCar.velY * dy >> 8;
                    int quadC = dx * dx + dy * dy >> 8;
                    int time;
                    // A zero quadA makes the equation linear; if quadB is also zero there is no
                    // solution, and time -1 falls back to the current aim offset.
                    if (quadA == 0) {
                        if (quadB != 0) {
                            time = -quadC / quadB;
                        } else {
                            time = -1;
                        }
                    } else {
                        int discriminant;
                        if ((discriminant = quadB * quadB - (quadA * quadC << 2)) < 0) {
                            time = -1;
                        } else if (discriminant == 0) {
                            time = -quadB / (quadA << 1);
                        } else if (quadA > 0) {
                            time = (-quadB + FixedMath.sqrt(discriminant)) / (quadA << 1);
                        } else {
                            time = (-quadB - FixedMath.sqrt(discriminant)) / (quadA << 1);
                        }
                    }
                    int targetX;
                    int targetY;
                    // The target is the carrier's predicted position minus this unit's position,
                    // so it is an offset, not a point. The false flags on the setAim call below go
                    // with that.
                    if (time > 0) {
                        targetX = GameState.playerCar.posX + GameState.playerCar.velX * time - this.posX;
                        targetY = GameState.playerCar.posY + GameState.playerCar.velY * time - this.posY;
                    } else {
                        targetX = this.aimX;
                        targetY = this.aimY2;
                    }
                    int relX = GameState.playerCar.posX - this.posX;
                    int relY = GameState.playerCar.posY - this.posY;
                    if (GameState.playerCar.aimX * relX + GameState.playerCar.aimY2 * relY > 0
                            && GameState.playerCar.range != 0) {
                        // The 51200 / range factor divides out the length of the carrier's aim
                        // vector. When range equals that length the sidestep is 51200 >> 8 = 200
                        // units across the aim, whatever the distance: range 1024 gives offset 50,
                        // and 1024 · 50 >> 8 = 200. The cross-product test below picks the side,
                        // and range != 0 above guards the division.
                        int offset = 51200 / GameState.playerCar.range;
                        if (GameState.playerCar.aimX * relY < GameState.playerCar.aimY2 * relX) {
                            targetX -= GameState.playerCar.aimY2 * offset >> 8;
                            targetY += GameState.playerCar.aimX * offset >> 8;
                        } else {
                            targetX += GameState.playerCar.aimY2 * offset >> 8;
                            targetY -= GameState.playerCar.aimX * offset >> 8;
                        }
                    }
                    setAim(targetX, targetY, false, false);
                    if (FixedMath.length(targetX, targetY) < 1024) {
                        this.approachRate = GameState.gearTable[0];
                    } else {
                        this.approachRate = 166;
                    }
                } else {
                    if (retreatToBase(0)) {
                        break;
                    }
                    if (GameState.carSprites[this.side] == this) {
                        setAim(GameState.cooldowns[this.side][0], GameState.cooldowns[this.side][1], true, false);
                    } else {
                        setAim(this.aimX, this.aimY2, false, false);
                    }
                    this.approachRate = 166;
                }
                adjustStamina(-5);
                break;
            }
            case 2: {
                if (GameState.focusCar != this) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                    break;
                }
                if (GameState.difficulty3 == 3) {
                    requestState(0, true);
                    break;
                }
                if (GameState.carSprites[this.side] != null && (GameState.carSprites[this.side].flags & 1) != 0) {
                    requestState(1, true);
                    break;
                }
                if (!tryCollectBall(16)) {
                    if (GameState.cooldowns[1 - this.side][5] == 1 && EventCamera.camZ < 384) {
                        requestState(1, true);
                        break;
                    }
                    pollAction(-1);
                    if ((this.statusFlags & 1) != 0 && (aiState == 256 || aiState == 512)) {
                        int goalX;
                        if (this.side == 0) {
                            goalX = 13440;
                        } else {
                            goalX = -13440;
                        }
                        int ballAngle = FixedMath.atan2(EventCamera.camX - this.posX, EventCamera.camY - this.posY);
                        int goalAngle = FixedMath.atan2(goalX - this.posX, 0 - this.posY);
                        faceTowards(this.posX + FixedMath.cos(ballAngle) + FixedMath.cos(goalAngle),
                                this.posY + FixedMath.sin(ballAngle) + FixedMath.sin(goalAngle));
                    } else {
                        this.attackStep = 2;
                    }
                    if ((aiState != 1 && aiState != 2 && aiState != 32 && aiState != 256 || !retreatToBase(0))
                            && !tryPrimaryAction(0)) {
                        this.approachRate = 166;
                        if (aiState == 1 && (GameCanvas.frame & 0x3c) != 0) {
                            int inputX = 0;
                            int inputY = 0;
                            if ((GameCanvas.frame & globalSeedA) != 0) {
                                inputX = -256;
                            } else if ((GameCanvas.frame & count) != 0) {
                                inputX = 256;
                            }
                            if ((GameCanvas.frame & 0x10) != 0) {
                                inputY = 256;
                            } else if ((GameCanvas.frame & 0x20) != 0) {
                                inputY = -256;
                            }
                            if ((this.aimX > 0) ^ (inputX < 0) || (this.aimY2 > 0) ^ (inputY < 0)) {
                                setAim(EventCamera.camX, EventCamera.camY, true, true);
                                break;
                            }
                        }
                        if (!tryPositionalPlay()) {
                            if (GameState.carSprites[this.side] == this) {
                                setAim(GameState.cooldowns[this.side][0], GameState.cooldowns[this.side][1], true, true);
                                break;
                            }
                            setAim(EventCamera.camX, EventCamera.camY, true, true);
                        }
                    }
                }
                break;
            }
            case 3: {
                // baseAngle turns in steps of 4 inside a 32-unit window for each quarter of the
                // pitch. For posY > 0 it stays near 160 to 192 left of centre and 192 to 224 right
                // of it; otherwise near 64 to 96 and 32 to 64. At posX 0 it does not turn.
                if ((GameCanvas.frame & globalSeedA) != 0) {
                    if (this.posY > 0) {
                        if (this.posX < 0 && baseAngle < 192 || this.posX > 0 && baseAngle < 224) {
                            baseAngle += 4;
                        }
                    } else if (this.posX < 0 && baseAngle > 64 || this.posX > 0 && baseAngle > 32) {
                        baseAngle -= 4;
                    }
                } else if ((GameCanvas.frame & count) != 0) {
                    if (this.posY > 0) {
                        if (this.posX < 0 && baseAngle > 160 || this.posX > 0 && baseAngle > 192) {
                            baseAngle -= 4;
                        }
                    } else if (this.posX < 0 && baseAngle < 96 || this.posX > 0 && baseAngle < 64) {
                        baseAngle += 4;
                    }
                }
                // The aim stands 512 behind (camX, camY) along baseAngle, taking cos at its full
                // scale of 256 as the >> 8 does.
                setAim(EventCamera.camX - (512 * FixedMath.cos(baseAngle) >> 8),
                        EventCamera.camY - (512 * FixedMath.sin(baseAngle) >> 8), true, true);
                if (GameState.frameCounter >= 3 && GameCanvas.lastFrame == 0) {
                    // While no dirtyMaskB bit is set, the timer stays at 9. Once one is set, input
                    // is still polled for 9 more frames and then not again until all bits clear.
                    // States 4 and 5 follow the same pattern, and 4 also waits on collideMask and
                    // edgeMask.
                    if (dirtyMaskB == 0) {
                        this.idleTimer = 9;
                    } else {
                        if (this.idleTimer == 0) {
                            break;
                        }
                        this.idleTimer--;
                    }
                    pollAction(68);
                    if (aiState == 4) {
                        setPendingAction(19, 0);
                        break;
                    }
                    if (aiState == 64) {
                        setPendingAction(19, 3);
                    }
                }
                break;
            }
            case 4: {
                if (GameCanvas.lastFrame == 0) {
                    if (collideMask == 0 && dirtyMaskB == 0 && edgeMask == 0) {
                        this.idleTimer = 9;
                    } else {
                        if (this.idleTimer == 0) {
                            break;
                        }
                        this.idleTimer--;
                    }
                    pollAction(4);
                    if (aiState == 4) {
                        if (this.side == 0) {
                            kickTowards(58, 141, 0, 24);
                            break;
                        }
                        kickTowards(-58, -141, 0, 24);
                    }
                }
                break;
            }
            case 5: {
                lookAt(GameState.focusCar);
                if (dirtyMaskB == 0) {
                    this.idleTimer = 9;
                } else {
                    if (this.idleTimer == 0) {
                        break;
                    }
                    this.idleTimer--;
                }
                pollAction(68);
                if (aiState == 4) {
                    holdOrPatrol(GameState.focusCar, false, 29);
                    break;
                }
                if (aiState == 64) {
                    // patience 0 gives a power of 192, and 256 gives 192 + 277 = 469.
                    kickForward(712, 192 + (patience * 277 >> 8), 29);
                }
                break;
            }
            case 6: {
                if (GameState.difficulty3 == 2) {
                    requestState(0, true);
                    break;
                }
                if ((GameCanvas.buttonMask & 0x3c) == 0) {
                    this.approachRate = 0;
                } else if ((GameCanvas.pendingEvent & 0x3c) != 0) {
                    this.approachRate = 166;
                } else if (this.approachRate < 125) {
                    this.approachRate = 125;
                }
                if ((GameCanvas.buttonMask & 0x3c) != 0) {
                    int moveX;
                    if ((GameCanvas.buttonMask & globalSeedA) != 0 && this.posX > EventCamera.camX - 2560) {
                        moveX = -256;
                    } else if ((GameCanvas.buttonMask & count) != 0 && this.posX < EventCamera.camX + 2560) {
                        moveX = 256;
                    } else {
                        moveX = 0;
                    }
                    int moveY;
                    if ((GameCanvas.buttonMask & 0x20) != 0) {
                        moveY = -256;
                    } else if ((GameCanvas.buttonMask & 0x10) != 0) {
                        moveY = 256;
                    } else {
                        moveY = 0;
                    }
                    setAim(moveX, moveY, false, false);
                }
                break;
            }
            case 7: {
                if (GameCanvas.lastFrame == 0) {
                    pollAction(512);
                    if (aiState == 512) {
                        fireRequested = true;
                        setPendingAction(19, 5);
                    }
                }
                break;
            }
            case 8: {
                int goalDx;
                if (this.side == 0) {
                    goalDx = EventCamera.camX - 13440;
                } else {
                    goalDx = EventCamera.camX + 13440;
                }
                int newAngle = baseAngle;
                if (EventCamera.camY > 0 && FixedMath.abs(goalDx) < EventCamera.camY) {
                    if ((GameCanvas.frame & globalSeedA) != 0) {
                        newAngle += 8;
                    } else if ((GameCanvas.frame & count) != 0) {
                        newAngle -= 8;
                    }
                } else if (EventCamera.camY < 0 && FixedMath.abs(goalDx) < -EventCamera.camY) {
                    if ((GameCanvas.frame & globalSeedA) != 0) {
                        newAngle -= 8;
                    } else if ((GameCanvas.frame & count) != 0) {
                        newAngle += 8;
                    }
                } else if (this.side == 0) {
                    if ((GameCanvas.frame & 0x20) != 0) {
                        newAngle += 8;
                    } else if ((GameCanvas.frame & 0x10) != 0) {
                        newAngle -= 8;
                    }
                } else if ((GameCanvas.frame & 0x20) != 0) {
                    newAngle -= 8;
                } else if ((GameCanvas.frame & 0x10) != 0) {
                    newAngle += 8;
                }
                int cos = FixedMath.cos(newAngle);
                int sin = FixedMath.sin(newAngle);
                // A new angle is kept only while it points from (camX, camY) toward the goal at
                // ±13440 within 32 angle units. The aim then lies 1024 behind that point, since
                // cos << 10 >> 8 is cos · 4.
                if (goalDx * cos + EventCamera.camY * sin < -FixedMath.cos(32) * FixedMath.length(goalDx, EventCamera.camY)) {
                    setAim(EventCamera.camX - (cos << 10 >> 8), EventCamera.camY - (sin << 10 >> 8), true, true);
                    baseAngle = newAngle;
                }
                if (GameState.frameCounter >= 3 && GameCanvas.lastFrame == 0) {
                    pollAction(580);
                    if (aiState == 4) {
                        setPendingAction(19, 8);
                        break;
                    }
                    if (aiState == 64) {
                        setPendingAction(19, 9);
                        break;
                    }
                    if (aiState == 512) {
                        setPendingAction(19, 7);
                    }
                }
                break;
            }
            case 9: {
                int sin = FixedMath.sin(baseAngle);
                // baseAngle may swing only while its sine stays within SIN_16 either way, that is,
                // within 16 angle units of the x axis.
                if ((GameCanvas.frame & 0x10) != 0 && sin > -SIN_16) {
                    if (this.side != 0) {
                        baseAngle += 4;
                    } else {
                        baseAngle -= 4;
                    }
                } else if ((GameCanvas.frame & 0x20) != 0 && sin < SIN_16) {
                    if (this.side == 0) {
                        baseAngle += 4;
                    } else {
                        baseAngle -= 4;
                    }
                }
                // 240 · cos >> 6 puts the aim 960 behind (camX, camY) with cos at 256.
                setAim(EventCamera.camX - (240 * FixedMath.cos(baseAngle) >> 6),
                        EventCamera.camY - (240 * FixedMath.sin(baseAngle) >> 6), true, true);
                pollAction(516);
                if (aiState == 4) {
                    setPendingAction(19, 0);
                    break;
                }
                if (aiState == 512) {
                    setPendingAction(19, 1);
                }
                break;
            }
            case 10: {
                this.idleTimer++;
                // For up to 72 frames the unit may shuffle along x in steps of 256: side 0 between
                // -12672 and -10624, side 1 between 10624 and 12672. After that, or when it is not
                // the focus, it goes to state 35.
                if (GameState.focusCar == this && this.idleTimer <= 72) {
                    if ((GameCanvas.frame & globalSeedA) != 0) {
                        if (this.side == 0 && this.posX > -12672 || this.side == 1 && this.posX > 10624) {
                            setAim(this.posX - 256, this.posY, true, true);
                        }
                    } else if ((GameCanvas.frame & count) != 0
                            && (this.side == 0 && this.posX < -10624 || this.side == 1 && this.posX < 12672)) {
                        setAim(this.posX + 256, this.posY, true, true);
                    }
                    if (GameState.difficulty3 == 8) {
                        pollAction(516);
                        if (aiState == 4) {
                            attackPoint(EventCamera.camZ, 298, 0, 32);
                            break;
                        }
                        if (aiState == 512) {
                            int power;
                            int reach;
                            // power passes 533 once patience reaches 100, because 100 · 384 >> 8 =
                            // 150 gives 534. From there reach is 2000, below it 1100; action 1 of
                            // state 19 uses the same rule.
                            if ((power = 384 + (patience * 384 >> 8)) > 533) {
                                reach = 2000;
                            } else {
                                reach = 1100;
                            }
                            orbitTarget(reach, power, 32);
                        }
                    }
                    break;
                }
                requestState(35, true);
                break;
            }
            case 11: {
                // Once fireRequested is set, the unit may only approach (fineStepC -2) toward x =
                // -13184 for side 0 or 13184 for side 1, on y = 0.
                if (fireRequested) {
                    this.fineStepC = -2;
                    if (this.side == 0) {
                        setAim(-13184, 0, true, true);
                    } else {
                        setAim(13184, 0, true, true);
                    }
                }
                if (GameState.playerCar == null) {
                    if ((GameCanvas.keysPressed & 0x10) != 0) {
                        behavior = 1 + FixedMath.random(2);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x20) != 0) {
                        behavior = 3 + FixedMath.random(2);
                    }
                    break;
                }
                if (behavior == 0) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        trackPenaltyBall();
                        break;
                    }
                    requestState(32, true);
                    break;
                }
                // aimAngle is a quarter turn (64 of 256, as the & 0xff wrap shows) to one side of
                // the facing. Behaviours 1 and 2 turn the other way from 3 and 4, and side 0 swaps
                // both.
                if ((behavior == 1 || behavior == 2) ^ (this.side == 0)) {
                    this.aimAngle = this.angle - 64 & 0xff;
                } else {
                    this.aimAngle = this.angle + 64 & 0xff;
                }
                this.aimScale = 256;
                switch (behavior) {
                    case 1:
                        startAnimationState(38, 34, 38);
                        break;
                    case 2:
                        startAnimationState(38, 33, 38);
                        break;
                    case 3:
                        startAnimationState(38, 35, 38);
                        break;
                    case 4:
                        startAnimationState(38, 32, 38);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                if (GameState.frameCounter >= 1) {
                    // Wait until the neighbours ahead in the line have moved on, then walk the waypoints.
                    int remaining = bandOrder.length;
                    Match neighbour;
                    // The scan walks bandOrder from its end, so it checks the units at offsets 10,
                    // 0, 1, ..., 9 from baseY in cars2. This unit walks only when every unit
                    // checked before it is active or has frameCounter 2 or more. Otherwise the
                    // loop ends with no move this frame, so offset 10 walks first, then 0, 1 and
                    // so on.
                    do {
                        int previous = remaining;
                        remaining = previous - 1;
                        // previous reaching 0 means the scan ran out without finding this unit,
                        // and the unit then walks as well.
                        if (previous <= 0 || (neighbour = GameState.cars2[this.baseY + bandOrder[remaining]]) == this) {
                            if (this.frameCounter != bandTables[this.side].length) {
                                if (this.frameCounter == 0) {
                                    // On its first walking frame the unit jumps to waypoint 0 and
                                    // may only approach, because fineStepC -2 keeps force bit 1
                                    // alone.
                                    this.posX = bandTables[this.side][this.frameCounter][0];
                                    this.posY = bandTables[this.side][this.frameCounter][1];
                                    this.actionFlags = 1;
                                    this.fineStepC = -2;
                                    this.approachRate = 125;
                                }
                                // A waypoint is reached within 125 on both axes. With 4 waypoints
                                // per side, frameCounter runs from 0 to 4, and the final aim is
                                // set once, on the frame it reaches 4.
                                if (FixedMath.abs(this.posX - bandTables[this.side][this.frameCounter][0]) < 125
                                        && FixedMath.abs(this.posY - bandTables[this.side][this.frameCounter][1]) < 125) {
                                    this.frameCounter++;
                                    if (this.frameCounter < bandTables[this.side].length) {
                                        setAim(bandTables[this.side][this.frameCounter][0],
                                                bandTables[this.side][this.frameCounter][1], true, true);
                                        break;
                                    }
                                    if (this.side == 0) {
                                        // The final x follows this unit's index in bandOrder, with
                                        // the shift applied after the subtraction. Index 10 gives
                                        // (10 - 13) << 8 = -768 and index 0 gives -3328; side 1
                                        // mirrors this to positive x. Every unit lines up at y =
                                        // 6400.
                                        setAim(remaining - 13 << 8, 6400, true, true);
                                        break;
                                    }
                                    setAim(13 - remaining << 8, 6400, true, true);
                                }
                            }
                            break;
                        }
                    } while (neighbour.active || neighbour.frameCounter >= 2);
                }
                break;
            }
            case 13: {
                if (GameState.focusCar == this) {
                    requestState(0, true);
                    break;
                }
                if (GameState.playerCar != this) {
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                    break;
                }
                if (GameState.difficulty3 == 3) {
                    this.approachRate = 0;
                    break;
                }
                if (GameState.difficulty3 != 9) {
                    this.idleTimer++;
                    int threats = getThreatFlags();
                    boolean hasPartner = GameState.menuSelection != null && GameState.menuSelection != this
                            && GameState.menuSelection.side == this.side;
                    // Only side 1 runs the decisions, and only after the negative start of
                    // idleTimer has counted up to 0 or when threat bit 0x100 is set. Side 0 goes
                    // straight to the movement choice below.
                    if ((this.idleTimer >= 0 || (threats & 0x100) != 0) && this.side != 0) {
                        boolean fresh;
                        int passMode;
                        // 8388607 (2^23 - 1) is written to idleTimer when the unit stops with
                        // statusFlags bit 4. Later increments keep it at or above that value, so
                        // fresh stays false for the rest of the state and urgent, flankFree and
                        // pressed all become true.
                        if (fresh = this.idleTimer < 8388607) {
                            passMode = 2;
                        } else {
                            passMode = 1;
                        }
                        // While fresh, urgent follows threat bit 0x100, flankFree is the inverse
                        // of bit 0x20, and pressed follows bit 0x40.
                        boolean urgent = !(fresh && (threats & 0x100) == 0);
                        boolean flankFree = !(fresh && (threats & 0x20) != 0);
                        boolean pressed = !(fresh && (threats & 0x40) == 0);
                        // Only the first set bit among threats 1, 2, 4, 8 and 0x10 is handled.
                        // Each branch tries its options in order and stops at the first that
                        // succeeds; short-circuit evaluation skips the rest.
                        if ((threats & 1) != 0) {
                            Match teammate;
                            if (urgent && tryLongKick(16) || (hasPartner
                                    && (tryPassTo(GameState.menuSelection, 0, 597, fresh, 16)
                                            || tryQuickPass(GameState.menuSelection, true, 16))
                                    || (teammate = findTeammate(0, 597, true, true)) != null
                                            && (tryPassTo(teammate, 0, 597, fresh, 16) || tryQuickPass(teammate, true, 16)))) {
                                break;
                            }
                        } else if ((threats & 2) != 0) {
                            Match teammate;
                            if (hasPartner && (tryQuickPass(GameState.menuSelection, true, 16)
                                    || tryPassTo(GameState.menuSelection, 0, 597, true, 16))
                                    || ((teammate = findTeammate(0, 597, true, true)) != null
                                            && (tryQuickPass(teammate, true, 16) || pressed && attackUnit(teammate, true, 16))
                                            || attackPoint(0, 597, 2, 16) || pressed && attackPoint(1100, 597, passMode, 16)
                                            || flankFree && this.speed >= 83 && ((this.side == 1) ^ (this.velX < 0))
                                                    && attackPoint(1100, 597, 1, 16))) {
                                break;
                            }
                        } else if ((threats & 4) != 0) {
                            Match teammate;
                            if (GameState.flaggedUnits[this.side] != null && GameState.flaggedUnits[this.side] != this
                                    && tryPassForward(16)
                                    || hasPartner && (tryQuickPass(GameState.menuSelection, true, 16)
                                            || tryPassTo(GameState.menuSelection, 0, 597, true, 16))
                                    || ((teammate = findTeammate(0, 597, true, true)) != null
                                            && (tryQuickPass(teammate, true, 16) || pressed && attackUnit(teammate, true, 16))
                                            || attackPoint(0, 597, 2, 16) || pressed && attackPoint(1100, 597, passMode, 16))) {
                                break;
                            }
                        } else if ((threats & 8) != 0) {
                            Match teammate;
                            if (hasPartner && (tryQuickPass(GameState.menuSelection, true, 16)
                                    || tryPassTo(GameState.menuSelection, 0, 597, true, 16))
                                    || (teammate = findTeammate(0, 597, true, true)) != null
                                            && (tryQuickPass(teammate, true, 16) || attackUnit(teammate, true, 16))
                                    || (attackPoint(0, 597, 2, 16) || flankFree && attackPoint(1100, 597, passMode, 16)
                                            || pressed && this.attributes[3] >= 12 && tryShoot(true, 1024, 16))) {
                                break;
                            }
                        } else if ((threats & 0x10) != 0) {
                            if (tryShoot(true, 0, 16)) {
                                break;
                            }
                            if (pressed) {
                                boolean crossed;
                                if (this.attributes[0] < 10) {
                                    crossed = false;
                                } else if (this.side == 0 && this.posX > 12032 || this.side == 1 && this.posX < -12032) {
                                    crossed = false;
                                } else {
                                    int cos = FixedMath.cos(this.angle);
                                    int sin = FixedMath.sin(this.angle);
                                    crossed = (this.side == 1) == (cos < 0) && FixedMath.abs(sin) < FixedMath.abs(cos << 1)
                                            ? tryCross(15) : false;
                                }
                                if (crossed) {
                                    break;
                                }
                            }
                            Match teammate;
                            if (hasPartner && (tryQuickPass(GameState.menuSelection, true, 16)
                                    || tryPassTo(GameState.menuSelection, 1100, 597, true, 16))
                                    || ((teammate = findTeammate(0, 597, true, true)) != null
                                            && tryQuickPass(teammate, true, 16)
                                            || (flankFree || FixedMath.abs(this.posX) > 10624
                                                    && FixedMath.abs(this.posY) < 2345) && tryShoot(true, -1, 16))) {
                                break;
                            }
                        }
                    }
                    if (FixedMath.abs(this.posX + 9 * FixedMath.cos(this.angle)) <= 13440
                            && FixedMath.abs(this.posY + 9 * FixedMath.sin(this.angle)) <= 8704 && (threats & 0x40) == 0) {
                        this.approachRate = 166;
                    } else {
                        this.approachRate = 125;
                    }
                    if (!tryEvade()) {
                        if ((this.statusFlags & 4) != 0) {
                            this.approachRate = 0;
                            if ((threats & 0x10) != 0) {
                                if (this.side == 0) {
                                    faceTowards(13440, 0);
                                } else {
                                    faceTowards(-13440, 0);
                                }
                            } else if (hasPartner) {
                                lookAt(GameState.menuSelection);
                            } else {
                                lookAt(findTeammate(1100, 597, false, false));
                            }
                            this.idleTimer = 8388607;
                            break;
                        }
                        this.attackStep = 2;
                        if (GameState.carSprites[this.side] == this) {
                            setAim(GameState.cooldowns[this.side][0] - this.posX,
                                    GameState.cooldowns[this.side][1] - this.posY, false, false);
                            break;
                        }
                        setAim(this.aimX, this.aimY2, false, false);
                    }
                }
                break;
            }
            case 14: {
                if (GameState.focusCar == this) {
                    requestState(0, true);
                    break;
                }
                if (GameState.playerCar == this) {
                    requestState(13, true);
                    break;
                }
                if (GameState.carSprites[this.side] != this) {
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                    break;
                }
                if (EventCamera.lockedVehicle != null && (EventCamera.lockedVehicle.flags & 1) != 0) {
                    this.idleTimer = GameState.carParams[this.side][8];
                    break;
                }
                if (GameState.animator != null && GameState.animator.side != this.side
                        && alertTimer + GameState.carParams[this.side][9] > GameCanvas.frameCounter) {
                    break;
                }
                if ((this.statusFlags & 1) == 0) {
                    this.approachRate = 0;
                    this.attackStep = 2;
                    break;
                }
                if (GameState.playerCar != null && GameState.playerCar.side != this.side && !GameState.playerCar.active
                        && (GameState.playerCar.statusFlags & 2) != 0) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        int ownGoalX;
                        if (this.side == 0) {
                            ownGoalX = -13440;
                        } else {
                            ownGoalX = 13440;
                        }
                        int relX = GameState.playerCar.posX - this.posX;
                        int relY = GameState.playerCar.posY - this.posY;
                        // This acts only while the offsets from the own goal to the carrier and
                        // from this unit to the carrier point roughly the same way, with the unit
                        // on the goal side of the carrier.
                        if ((GameState.playerCar.posX - ownGoalX) * relX + GameState.playerCar.posY * relY > 0) {
                            int facing;
                            // If the carrier's aim points away from this unit, the unit returns to
                            // its cooldowns point when more than 1024 out, and otherwise stops.
                            if ((facing = GameState.playerCar.aimX * relX + GameState.playerCar.aimY2 * relY) > 0) {
                                if (this.range > 1024) {
                                    setAim(GameState.cooldowns[this.side][0], GameState.cooldowns[this.side][1], true, true);
                                    this.approachRate = 125;
                                    this.idleTimer = GameState.carParams[this.side][8];
                                    break;
                                }
                                this.approachRate = 0;
                                break;
                            }
                            int scaledDistance = FixedMath.length(relX, relY) * GameState.playerCar.range >> 8;
                            // Taking range as the length of the carrier's aim, this holds when
                            // that aim points back at this unit within 32 angle units; the unit
                            // then waits where it is.
                            if (facing < -FixedMath.cos(32) * scaledDistance) {
                                this.approachRate = 0;
                                break;
                            }
                            // Otherwise the unit stands carParams[side][7] ahead of the carrier
                            // along the carrier's angle, and idleTimer restarts from
                            // carParams[side][8].
                            int offsetX = FixedMath.cos(GameState.playerCar.angle) * GameState.carParams[this.side][7] >> 8;
                            int offsetY = FixedMath.sin(GameState.playerCar.angle) * GameState.carParams[this.side][7] >> 8;
                            setAim(GameState.playerCar.posX + offsetX, GameState.playerCar.posY + offsetY, true, true);
                            this.approachRate = 125;
                            this.idleTimer = GameState.carParams[this.side][8];
                            break;
                        }
                    }
                    // The ternary calls tryIntercept only when the test before the ? holds.
                    if (!(isBallReachable(2) && ((this.statusFlags & 4) != 0 || GameState.playerCar == null
                            || GameState.playerCar.speed <= 0) ? tryIntercept(15) : false)) {
                        // tryTackle runs only when every listed condition holds, and
                        // retreatToBase(13) runs only when no tackle was made.
                        if (!(this.side != 0 && GameState.cooldowns[1 - this.side][5] != 0 && this.range <= 540
                                && EventCamera.camZ <= 72
                                && alertTimer + GameState.carParams[this.side][11] <= GameCanvas.frameCounter
                                && isBallReachable(2)
                                && FixedMath.cos(this.angle) * this.aimX + FixedMath.sin(this.angle) * this.aimY2
                                        >= 32 * this.range ? tryTackle(15) : false)
                                && !retreatToBase(13)) {
                            int targetX = this.aimX;
                            int targetY = this.aimY2;
                            int relX = GameState.playerCar.posX - this.posX;
                            int relY = GameState.playerCar.posY - this.posY;
                            if (GameState.playerCar.aimX * relX + GameState.playerCar.aimY2 * relY > 0
                                    && GameState.playerCar.range != 0) {
                                int offset = 51200 / GameState.playerCar.range;
                                if (GameState.playerCar.aimX * relY < GameState.playerCar.aimY2 * relX) {
                                    targetX -= GameState.playerCar.aimY2 * offset >> 8;
                                    targetY += GameState.playerCar.aimX * offset >> 8;
                                } else {
                                    targetX += GameState.playerCar.aimY2 * offset >> 8;
                                    targetY -= GameState.playerCar.aimX * offset >> 8;
                                }
                            }
                            setAim(targetX, targetY, false, false);
                            this.approachRate = GameState.carParams[this.side][6];
                            adjustStamina(-5);
                        }
                    }
                    break;
                }
                requestState(15, true);
                break;
            }
            case 15: {
                if ((this.flags & 1) != 0) {
                    requestState(32, true);
                    break;
                }
                if (GameState.focusCar == this) {
                    requestState(2, true);
                    break;
                }
                if (!tryCollectBall(16) && !retreatToBase(13)) {
                    if (GameState.carSprites[this.side] != this) {
                        if (GameState.playerSide == this.side) {
                            requestState(16, true);
                            break;
                        }
                        requestState(17, true);
                        break;
                    }
                    if (!tryPositionalPlay() && (GameState.animator == null || GameState.animator.side == this.side
                            || alertTimer + GameState.carParams[this.side][9] <= GameCanvas.frameCounter)) {
                        if (GameState.playerCar != null && GameState.playerCar.side != this.side
                                && !GameState.playerCar.active && (GameState.playerCar.statusFlags & 2) != 0) {
                            requestState(14, true);
                            break;
                        }
                        if (this.side != 0) {
                            int threats;
                            if (((threats = getThreatFlags()) & 0x10) != 0 || EventCamera.camZ >= 128 && (threats & 8) != 0) {
                                int shotMode;
                                if ((threats & 0x10) != 0) {
                                    shotMode = -1;
                                } else {
                                    shotMode = 0;
                                }
                                if (tryShoot(true, shotMode, 16)) {
                                    break;
                                }
                            }
                            if ((threats & 0x100) != 0 && tryLongKick(16)
                                    || EventCamera.camZ > 384 && attackPoint(EventCamera.camZ + 256, 384, 1, 16)) {
                                break;
                            }
                        }
                        setAim(GameState.cooldowns[this.side][0], GameState.cooldowns[this.side][1], true, true);
                        this.attackStep = 2;
                        this.approachRate = 166;
                    }
                }
                break;
            }
            case 16: {
                if (GameState.focusCar == this) {
                    requestState(2, true);
                    break;
                }
                if (GameState.carSprites[this.side] == this) {
                    requestState(15, true);
                    break;
                }
                if (GameState.playerSide != this.side) {
                    requestState(17, true);
                    break;
                }
                if (!tryPositionalPlay()) {
                    int lane = GameState.laneColumns[this.side];
                    // lastIndex is a cell in rows of 32. The low 5 bits are the column and the
                    // rest is the row start, which is already a multiple of 32.
                    int column = this.lastIndex & 0x1f;
                    int row = this.lastIndex & ~0x1f;
                    int laneShift;
                    if (this.baseY == 0) {
                        laneShift = -1;
                    } else {
                        laneShift = 1;
                    }
                    // Once past frameTable[side] in its attacking direction, the unit is sent back
                    // to its lane column in the same row, shifted one column by baseY.
                    if (this.side == 0 && this.posX > GameState.frameTable[this.side]
                            || this.side == 1 && this.posX < GameState.frameTable[this.side]) {
                        setAimTarget(row + lane + laneShift, false);
                        this.approachRate = 166;
                        this.actionFlags = 1;
                        break;
                    }
                    if (GameState.pressers[0] != this && GameState.pressers[1] != this) {
                        if ((this.flags & 0xc0) != 0 && GameState.playerCar != null) {
                            if (this.lastIndex != -1) {
                                // Look for a free cell with a better value, first along the row, then across rows.
                                int cell = this.lastIndex;
                                boolean acrossRows = false;
                                int step;
                                if (this.baseY == 0) {
                                    step = 1;
                                } else {
                                    step = -1;
                                }
                                if (column != lane + laneShift) {
                                    int endCell;
                                    if (this.side == 0) {
                                        endCell = row + 32 - 1;
                                    } else {
                                        endCell = row;
                                    }
                                    int limitX;
                                    if (GameState.flaggedUnits[this.side] != null) {
                                        limitX = 12032;
                                    } else {
                                        limitX = 10624;
                                    }
                                    for (int candidate = this.lastIndex; endCell != candidate; candidate += step) {
                                        // Column to x: column 0 is -14336, 16 is 0 and 31 is
                                        // 13440, with columns 896 apart.
                                        int candidateX = (candidate & 0x1f) * 896 - 14336;
                                        // A candidate must be free (occupancy 0 or less), must not
                                        // be the current cell, and must lie no further than limitX
                                        // into the attacking half. limitX is 12032 when the side
                                        // has a flagged unit, else 10624.
                                        if (candidate != this.lastIndex && GameState.cellOccupancy[candidate] <= 0
                                                && (candidateX <= limitX || this.side != 0)
                                                && (candidateX >= -limitX || this.side != 1)) {
                                            short higherValue;
                                            short lowerValue;
                                            int aheadColumn;
                                            int behindColumn;
                                            if (this.side == 0) {
                                                higherValue = GameState.cellValues[candidate];
                                                lowerValue = GameState.cellValues[this.lastIndex];
                                                aheadColumn = candidate & 0x1f;
                                                behindColumn = lane - 4;
                                            } else {
                                                higherValue = GameState.cellValues[this.lastIndex];
                                                lowerValue = GameState.cellValues[candidate];
                                                aheadColumn = lane + 4;
                                                behindColumn = candidate & 0x1f;
                                            }
                                            // Side 0 wants a higher cellValue and side 1 a lower
                                            // one, each with a column bound four from the lane.
                                            // The first match in scan order wins.
                                            if (higherValue > lowerValue && aheadColumn > behindColumn) {
                                                cell = candidate;
                                                acrossRows = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                int firstCell;
                                int lastCell;
                                // This unit's byte in dataBuffer picks which rows of the same
                                // column are searched. A positive value searches rows 1 to 7
                                // (cells column + 32 to column + 224); otherwise rows 8 to 14 are
                                // searched.
                                if (dataBuffer[(this.baseY + this.altitude << 1) + 1] > 0) {
                                    firstCell = column + 32;
                                    lastCell = column + 256;
                                } else {
                                    firstCell = column + 256;
                                    lastCell = column + 512 - 32;
                                }
                                for (int candidate = firstCell; lastCell != candidate; candidate += 32) {
                                    // The row-to-row pick is compared with the cell already
                                    // chosen, which may be the pick from the row search above.
                                    // Side 0 needs a strictly higher value and side 1 a strictly
                                    // lower one, since equal values are rejected first.
                                    if (candidate != this.lastIndex && GameState.cellOccupancy[candidate] <= 0
                                            && GameState.cellValues[candidate] != GameState.cellValues[cell]
                                            && ((GameState.cellValues[candidate] > GameState.cellValues[cell]) ^ (this.side != 0))) {
                                        cell = candidate;
                                        acrossRows = true;
                                        break;
                                    }
                                }
                                // With no better cell, the unit holds position under the residual
                                // force alone (actionFlags 4).
                                if (cell != this.lastIndex) {
                                    setAimTarget(cell, acrossRows);
                                    this.actionFlags = 1;
                                } else {
                                    this.actionFlags = 4;
                                }
                                if (GameState.flaggedUnits[this.side] == null
                                        && (this.side != 0 || this.posX >= GameState.frameTable[this.side] - 1280)
                                        && (this.side != 1 || this.posX <= GameState.frameTable[this.side] + 1280)) {
                                    this.approachRate = 125;
                                } else {
                                    this.approachRate = 166;
                                }
                            }
                            break;
                        }
                        int targetX;
                        if ((this.flags & 4) != 0) {
                            targetX = GameState.wingPositions[this.side][1];
                        } else if ((this.flags & 0x10) != 0) {
                            targetX = GameState.wingPositions[this.side][2];
                        } else {
                            targetX = this.energyLevel;
                        }
                        setAim(targetX, this.energyOffset, true, true);
                        // Within 1280 of its spot the unit switches to actionFlags 9, approach
                        // plus the external force, at the slow rate 50.
                        if (FixedMath.approxLength(targetX - this.posX, this.energyOffset - this.posY) < 1280) {
                            this.actionFlags = 9;
                            this.approachRate = 50;
                            break;
                        }
                        this.actionFlags = 1;
                        this.approachRate = 125;
                        break;
                    }
                    int pressCell;
                    if (GameState.pressers[0] == this) {
                        pressCell = GameState.pressCells[0];
                    } else {
                        pressCell = GameState.pressCells[1];
                    }
                    if (this.lastIndex != pressCell) {
                        setAimTarget(pressCell, true);
                        if (FixedMath.approxLength(GameState.focusX - this.posX, GameState.focusY - this.posY) < 1280
                                && GameState.flaggedUnits[this.side] == null && GameState.pressLeader.approachRate != 166) {
                            this.approachRate = 125;
                        } else {
                            this.approachRate = 166;
                        }
                        this.actionFlags = 1;
                        break;
                    }
                    this.approachRate = 50;
                    this.actionFlags = 4;
                }
                break;
            }
            case 17: {
                if (GameState.focusCar == this) {
                    requestState(1, true);
                    break;
                }
                if (GameState.carSprites[this.side] == this) {
                    requestState(14, true);
                    break;
                }
                if (GameState.playerSide == this.side) {
                    requestState(16, true);
                    break;
                }
                if (this.leader != null) {
                    // The mark point is recomputed on one GameCanvas.frameCounter value in four;
                    // between those frames only the depth clamp below runs, on the aim already
                    // set.
                    if ((GameCanvas.frameCounter & 3) == 0) {
                        int markX;
                        int markY;
                        if (this.leader == GameState.carSprites[1 - this.side]) {
                            markX = GameState.cooldowns[1 - this.side][0];
                            markY = GameState.cooldowns[1 - this.side][1];
                            this.approachRate = GameState.carParams[this.side][4];
                        } else {
                            markX = this.leader.posX;
                            markY = this.leader.posY;
                            if (GameState.flaggedUnits[1 - this.side] == null
                                    && (this.side == 1) == (this.posX >= this.leader.posX)) {
                                this.approachRate = FixedMath.min(FixedMath.max(this.leader.speed, 50),
                                        GameState.carParams[this.side][4]);
                            } else {
                                this.approachRate = GameState.carParams[this.side][4];
                            }
                        }
                        int goalX;
                        if (this.side == 0) {
                            goalX = -13440;
                        } else {
                            goalX = 13440;
                        }
                        int toGoalX = goalX - markX;
                        int toGoalY = 0 - markY;
                        int goalDistance = FixedMath.length(toGoalX, toGoalY);
                        // Stand between the marked player and the own goal, at a gap that depends on the role.
                        int gap;
                        if (GameState.difficulty3 != 10 && GameState.difficulty3 != 6 && GameState.difficulty3 != 9) {
                            if ((this.flags & 6) != 0) {
                                // A higher attributes[2] shortens the gap: 0 adds 512, 10 adds 512
                                // - 320 = 192, and 16 adds nothing.
                                gap = GameState.carParams[this.side][1] + (512 - (this.attributes[2] << 5));
                            } else if ((this.flags & 0x38) != 0) {
                                gap = GameState.carParams[this.side][2] + (512 - (this.attributes[2] << 5));
                            } else if ((this.flags & 0xc0) == 0) {
                                gap = 0;
                            } else {
                                gap = GameState.carParams[this.side][3] + (512 - (this.attributes[2] << 5));
                            }
                        } else {
                            gap = (this.flags & 6) != 0 ? 768 : (this.flags & 0x38) != 0 ? 768 : (this.flags & 0xc0) != 0 ? 768 : 0;
                        }
                        // The aim lies gap units from the mark point along the line to the goal at
                        // (goalX, 0).
                        setAim(markX + toGoalX * gap / goalDistance, markY + toGoalY * gap / goalDistance, true, true);
                        this.actionFlags = 1;
                    }
                } else {
                    if (GameState.difficulty3 == 6) {
                        requestState(30, true);
                        break;
                    }
                    setAim(this.energyLevel, this.energyOffset, true, true);
                    if (GameState.flaggedUnits[1 - this.side] == null
                            && FixedMath.length(this.energyLevel - this.posX, this.energyOffset - this.posY) <= 2560
                            && EventCamera.camX != GameState.frameTable[1 - this.side]) {
                        this.approachRate = 50;
                        this.actionFlags = 9;
                    } else {
                        this.approachRate = GameState.carParams[this.side][4];
                        this.actionFlags = 1;
                    }
                }
                int targetX = this.aimX2;
                // Whatever aim was chosen, its x is kept no deeper than 12032 on the unit's own
                // half, and a clamp forces plain approach.
                if (this.side == 0 && targetX < -12032) {
                    targetX = -12032;
                    this.actionFlags = 1;
                } else if (this.side == 1 && targetX > 12032) {
                    targetX = 12032;
                    this.actionFlags = 1;
                }
                setAim(targetX, this.aimY, true, true);
                break;
            }
            case 18: {
                this.idleTimer--;
                if (this.idleTimer <= 0) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.focusCar == this) {
                        requestState(1, true);
                        break;
                    }
                    requestState(17, true);
                }
                break;
            }
            case 19: {
                // Entry sets fineStepC to -1, which is odd, so the kick waits until lastFrame is 0
                // and quantTable is null. fineStepC -2 then marks the wait as done and allows
                // approach only.
                if ((this.fineStepC & 1) != 0) {
                    if (GameCanvas.lastFrame != 0 || GameState.quantTable != null) {
                        break;
                    }
                    this.fineStepC = -2;
                }
                int nextState;
                if (GameState.gameMode != 4 && GameState.gameMode != 5) {
                    if ((this.flags & 1) != 0) {
                        nextState = 32;
                    } else {
                        nextState = 16;
                    }
                } else {
                    nextState = 29;
                }
                // limitA selects the kick. Leaving state 19 resets it to -1, which lands in the
                // default and only moves on to nextState.
                switch (limitA) {
                    case 0:
                        attackPoint(0, 533, 0, nextState);
                        break;
                    case 1: {
                        int power;
                        int reach;
                        if ((power = 384 + (patience * 384 >> 8)) > 533) {
                            reach = 2000;
                        } else {
                            reach = 1100;
                        }
                        orbitTarget(reach, power, nextState);
                        break;
                    }
                    case 2:
                        if (FixedMath.random(4) == 0 && attackPoint(0, 533, 2, nextState)) {
                            break;
                        }
                        tryLongKick(nextState);
                        break;
                    case 3: {
                        // The kick borrows this.angle: it is set to baseAngle turned 25 one way or
                        // the other, then restored, so the facing is unchanged after the call.
                        int savedAngle = this.angle;
                        this.angle = baseAngle;
                        if ((this.posX < 0) ^ (this.posY > 0)) {
                            this.angle -= 25;
                        } else {
                            this.angle += 25;
                        }
                        kickForward(1400, 384 + (patience * 384 >> 8), nextState);
                        this.angle = savedAngle;
                        break;
                    }
                    case 4: {
                        // As above, the facing is turned 25 only for the attackPoint call and then
                        // restored.
                        int savedAngle = this.angle;
                        if ((this.posX < 0) ^ (this.posY > 0)) {
                            this.angle -= 25;
                        } else {
                            this.angle += 25;
                        }
                        attackPoint(1400, 768, 0, nextState);
                        this.angle = savedAngle;
                        break;
                    }
                    case 5:
                        tryShotOnGoal(nextState);
                        break;
                    case 6:
                        tryShoot(false, -1, nextState);
                        break;
                    case 7:
                        tryShotOnGoal(nextState);
                        break;
                    case 8:
                        attackPoint(0, 533, 0, nextState);
                        break;
                    case 9:
                        orbitTarget(1100, 384 + (patience * 213 >> 8), nextState);
                        break;
                    case 10:
                        if (this.side == 0 && this.posX < 4480 || this.side == 1 && this.posX > -4480
                                || !tryShoot(true, 0, nextState)) {
                            attackPoint(1100, 533, 0, nextState);
                        }
                        break;
                    default:
                        requestState(nextState, true);
                        break;
                }
                break;
            }
            case 20: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                if (GameState.frameCounter >= 3 && dirtyMaskB == 0) {
                    setPendingAction(19, 4);
                }
                break;
            }
            case 21: {
                if (GameState.animator != null) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                }
                break;
            }
            case 22: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                if (collideMask == 0 && dirtyMaskB == 0 && edgeMask == 0) {
                    if (this.side == 0) {
                        kickTowards(58, 141, 0, 24);
                        break;
                    }
                    kickTowards(-58, -141, 0, 24);
                }
                break;
            }
            case 23: {
                if ((this.statusFlags & 4) != 0) {
                    requestState(13, true);
                    GameState.notifyEvent(2);
                } else if (this.idleTimer == 0 && GameState.animator != null) {
                    this.idleTimer = 1;
                    this.actionFlags = 1;
                    this.approachRate = 125;
                }
                setAim(EventCamera.camX, EventCamera.camY, true, false);
                break;
            }
            case 24: {
                if (GameState.difficulty3 == 2) {
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    requestState(17, true);
                }
                break;
            }
            case 25: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    if (this.idleTimer < 12 && dirtyMaskB == 0 && holdOrPatrol(null, true, 29)) {
                        break;
                    }
                    lookAt(findTeammate(528, 298, false, false));
                    break;
                }
                if (dirtyMaskB == 0) {
                    holdOrPatrol(null, false, 29);
                }
                break;
            }
            case 26: {
                if (GameState.difficulty3 == 2) {
                    requestState(16, true);
                    break;
                }
                if (GameState.cameraTarget == null) {
                    setAim(0, 0, false, false);
                    break;
                }
                int targetX = this.posX;
                int targetY = this.posY;
                boolean move = false;
                if ((GameState.cameraTarget.posX > EventCamera.camX) ^ (this.posX < EventCamera.camX)) {
                    if (this.posX < EventCamera.camX) {
                        move = true;
                        targetX = EventCamera.camX + 768;
                    } else if (this.posX > EventCamera.camX) {
                        move = true;
                        targetX = EventCamera.camX - 768;
                    }
                }
                if (EventCamera.camY > 0) {
                    if ((GameState.cameraTarget.posY > EventCamera.camY - 2560) ^ (this.posY < EventCamera.camY - 2560)) {
                        if (this.posY > EventCamera.camY - 2560) {
                            move = true;
                            targetY = EventCamera.camY - 3840;
                        } else if (this.posY < EventCamera.camY - 2560) {
                            move = true;
                            targetY = EventCamera.camY - 1280;
                        }
                    }
                } else if ((GameState.cameraTarget.posY > EventCamera.camY + 2560) ^ (this.posY < EventCamera.camY + 2560)) {
                    if (this.posY < EventCamera.camY + 2560) {
                        move = true;
                        targetY = EventCamera.camY + 3840;
                    } else if (this.posY > EventCamera.camY + 2560) {
                        move = true;
                        targetY = EventCamera.camY + 1280;
                    }
                }
                if (move) {
                    setAim(targetX, targetY, true, true);
                }
                if (this.side == 0) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0xc0) != 0) {
                        // The current focus unit is sent to state 26 before this unit takes the
                        // focus and enters state 6.
                        GameState.focusCar.requestState(26, false);
                        GameState.focusCar = this;
                        requestState(6, true);
                    }
                }
                break;
            }
            case 27: {
                if (EventCamera.velY != 0) {
                    requestState(16, true);
                    break;
                }
                if (GameState.playerCar != null) {
                    GameState.playerCar.planKick(this.posX, this.posY, 0, 528, 298, false);
                    if (GameState.playerCar.isPathClear(0)) {
                        this.approachRate = 0;
                        setAim(0, 0, false, false);
                        break;
                    }
                    // Search the cells around the carrier for one it can reach with a clear path.
                    int carrierTile = GameState.toTileIndex(GameState.playerCar.posX, GameState.playerCar.posY);
                    int rowStep;
                    if (EventCamera.camY > 0) {
                        rowStep = 1;
                    } else {
                        rowStep = -1;
                    }
                    int columnStep;
                    if (this.side == 0) {
                        columnStep = 1;
                    } else {
                        columnStep = -1;
                    }
                    for (int i = 0; i < GameState.searchOffsets.length; i += 2) {
                        // searchOffsets holds (column, row) pairs, mirrored by side and by the
                        // sign of camY. The row offset is shifted left by 5 because rows are 32
                        // cells apart. The first cell inside ±13440 with a clear path is taken,
                        // and the loop then ends; with none found, the previous aim stays.
                        GameState.setMapPosition(carrierTile + columnStep * GameState.searchOffsets[i]
                                + (rowStep * GameState.searchOffsets[i + 1] << 5));
                        if (FixedMath.abs(GameState.focusX) < 13440) {
                            GameState.playerCar.planKick(GameState.focusX, GameState.focusY, 0, 528, 298, false);
                            if (GameState.playerCar.isPathClear(0)) {
                                this.approachRate = 125;
                                setAim(GameState.focusX, GameState.focusY, true, true);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 28: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                fireRequested = true;
                setPendingAction(19, 6);
                break;
            }
            case 29: {
                if (GameState.playerCar != null && ((this.flags & 1) != 0 || GameState.gameMode != 4 && GameState.gameMode != 5)
                        && (GameState.difficulty3 != 6 || (this.flags & 1) != 0 || GameState.carSprites[this.side] == this)) {
                    if (this.idleTimer != 0 && (GameState.previousDifficulty3 == 9 || GameState.difficulty3 == 9
                            || GameState.previousDifficulty3 == 10 || GameState.difficulty3 == 10)) {
                        this.idleTimer--;
                        break;
                    }
                    if ((this.flags & 1) != 0) {
                        requestState(32, true);
                        break;
                    }
                    if (GameState.playerSide == this.side) {
                        requestState(16, true);
                        break;
                    }
                    requestState(17, true);
                }
                break;
            }
            case 30: {
                boolean leave;
                switch (GameState.difficulty3) {
                    case 6:
                        leave = EventCamera.camX > -10624 && EventCamera.camX < 10624 || GameState.carSprites[this.side] == this;
                        break;
                    case 10:
                        leave = GameState.animator != null;
                        break;
                    default:
                        leave = true;
                        break;
                }
                if (leave) {
                    requestState(16, false);
                    break;
                }
                // Even index: aim one step away from the current position, then go odd to wait.
                // For example, index 2 aims (-512, 512) away and becomes 3.
                if ((this.lastGainB & 1) == 0) {
                    setAim(this.posX + filterTaps[this.lastGainB], this.posY + filterTaps[this.lastGainB + 1], true, true);
                    this.lastGainB++;
                    break;
                }
                // Odd index: once within 256 of the aim and after a random pause, move to the next
                // even index, wrapping from 7 to 0. For example, 3 becomes 4, the step (0, -1024).
                if (this.distToDest < 256) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        break;
                    }
                    this.idleTimer = FixedMath.random(12);
                    this.lastGainB = ++this.lastGainB % filterTaps.length;
                }
                break;
            }
            case 31: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                if (GameState.frameCounter >= 3) {
                    setPendingAction(19, 10);
                }
                break;
            }
            case 32: {
                if (GameState.difficulty3 != 3 && GameState.difficulty3 != 4 && GameState.difficulty3 != 5) {
                    // The unit reacts (15 - attributes[5]) >> 2 frames after alertTimer: 3 frames
                    // at attribute 0 and none from 12 up.
                    if (GameCanvas.frameCounter >= alertTimer + (1 * (15 - this.attributes[5]) >> 2)) {
                        if (shouldCommitToBall()) {
                            requestState(33, true);
                            break;
                        }
                        if (tryPursue()) {
                            break;
                        }
                    }
                    int threatX;
                    int threatY;
                    if (GameState.carSprites[this.side] != null && (GameState.carSprites[1 - this.side] == null
                            || GameState.cooldowns[this.side][3] < GameState.cooldowns[1 - this.side][3]
                            || GameState.cooldowns[this.side][3] == 20
                                    && GameState.cooldowns[this.side][4] < GameState.cooldowns[1 - this.side][4])) {
                        threatX = GameState.carSprites[this.side].posX;
                        threatY = GameState.carSprites[this.side].posY;
                    } else if (GameState.carSprites[1 - this.side] != null) {
                        threatX = GameState.carSprites[1 - this.side].posX;
                        threatY = GameState.carSprites[1 - this.side].posY;
                    } else {
                        threatX = EventCamera.camX;
                        threatY = EventCamera.camY;
                    }
                    // With camX past either goal line at ±13440, the threat point is mirrored
                    // through that line (26880 is twice 13440) and its y is negated. The stand
                    // point is then worked out as if the threat were on the pitch.
                    if (EventCamera.camX > 13440) {
                        threatX = 26880 - threatX;
                        threatY = -threatY;
                    } else if (EventCamera.camX < -13440) {
                        threatX -= 26880;
                        threatY = -threatY;
                    }
                    // threatX becomes the offset from the goal line at -13440 for side 0 or +13440
                    // for side 1.
                    if (this.side == 0) {
                        threatX += 13440;
                    } else {
                        threatX -= 13440;
                    }
                    faceTowards(this.posX + threatX, this.posY + threatY);
                    int goalX;
                    if (this.side == 0) {
                        goalX = -13440;
                    } else {
                        goalX = 13440;
                    }
                    // Moving toward the goal line at goalX (velX with the same sign) uses rate
                    // 125; otherwise carParams[side][13] is used.
                    if (this.velX * goalX > 0) {
                        this.approachRate = 125;
                    } else {
                        this.approachRate = GameState.carParams[this.side][13];
                    }
                    // Returning here when the threat is within 256 of the goal centre on both axes
                    // also keeps the square root in the ellipse step nonzero. Past this point
                    // |threatX| or |threatY| is at least 256, so dirX or dirY is at least 16 in
                    // size.
                    if (FixedMath.abs(threatX) < 256 && FixedMath.abs(threatY) < 256) {
                        setAim(this.aimX, this.aimY2, false, false);
                        break;
                    }
                    // How far in front of the goal line to stand.
                    int depth;
                    // A threat offset of exactly (0, 0) would be skipped by the early return
                    // above; here depth is picked from fixed values or blended.
                    if (EventCamera.camX < GameState.frameTable[1 - this.side] + 256
                            && EventCamera.camX > GameState.frameTable[1 - this.side] - 256
                            && GameState.carSprites[1 - this.side] != null
                            && (GameState.carSprites[1 - this.side].statusFlags & 2) != 0) {
                        depth = GameState.carParams[this.side][15];
                    } else if ((this.side == 0 && GameState.frameTable[1] > -2560 || this.side == 1 && GameState.frameTable[0] < 2560)
                            && GameState.carSprites[1 - this.side] != null
                            && (GameState.carSprites[1 - this.side].statusFlags & 2) != 0) {
                        depth = 3072;
                    } else if (this.side == 0 && GameState.frameTable[1] < -7680 || this.side == 1 && GameState.frameTable[0] > 7680) {
                        depth = 768;
                    } else {
                        // Between the fixed cases, depth is blended on the other side's frameTable
                        // entry. For side 0, -2560 gives blend 0 and depth 3072, and -7680 gives
                        // blend 256 and depth 768. -5120 gives 128 and (128 · 3072 + 128 · 768) >>
                        // 8 = 1920.
                        int blend;
                        if (this.side == 0) {
                            blend = (-2560 - GameState.frameTable[1] << 8) / 5120;
                        } else {
                            blend = (GameState.frameTable[0] - 2560 << 8) / 5120;
                        }
                        depth = (256 - blend) * 3072 + blend * 768 >> 8;
                    }
                    // The stand point lies on an ellipse around the goal centre. The threat offset
                    // is cut to a sixteenth so the squares stay in int range, then x is weighted
                    // by 4 and y by depth / 256, and scale brings the weighted length to depth ·
                    // 4. For example, a threat straight out along x gives targetX = depth from the
                    // goal line, and a threat straight along y gives targetY = 1024 whatever depth
                    // is. So depth sets how far out the unit stands and 1024 how far it moves
                    // sideways.
                    int dirX = threatX >> 4;
                    int dirY = threatY >> 4;
                    int scaledX = dirX << 10 >> 8;
                    int scaledY = dirY * depth >> 8;
                    int scale;
                    int targetX = (scale = (depth << 10) / FixedMath.sqrt(scaledX * scaledX + scaledY * scaledY)) * dirX >> 8;
                    if (this.side == 0) {
                        targetX -= 13440;
                    } else {
                        targetX += 13440;
                    }
                    int targetY = scale * dirY >> 8;
                    // A stand point more than 256 beyond a goal line is put back onto that line at
                    // ±13440.
                    if (targetX > 13696) {
                        targetX = 13440;
                    } else if (targetX < -13696) {
                        targetX = -13440;
                    }
                    setAim(targetX, targetY, true, true);
                    break;
                }
                this.approachRate = 0;
                break;
            }
            case 33: {
                if (GameState.difficulty3 != 3 && GameState.difficulty3 != 4 && GameState.difficulty3 != 5) {
                    if (!shouldCommitToBall()) {
                        requestState(32, true);
                        break;
                    }
                    if (!tryPursue()) {
                        if ((this.statusFlags & 4) != 0) {
                            // While statusFlags bit 4 is set, the unit looks for a teammate only
                            // every fourth frame, with idleTimer counting from 0 to 3.
                            if (this.idleTimer < 3) {
                                this.idleTimer++;
                                break;
                            }
                            this.idleTimer = 0;
                            lookAt(findTeammate(1100, 533, false, false));
                            break;
                        }
                        int targetX;
                        int targetY;
                        if (GameState.carSprites[this.side] == this) {
                            targetX = GameState.cooldowns[this.side][0];
                            targetY = GameState.cooldowns[this.side][1];
                            // Facing within 36 angle units of the target selects
                            // carParams[side][14]; otherwise [13] is used.
                            if ((targetX - this.posX) * FixedMath.cos(this.angle) + (targetY - this.posY) * FixedMath.sin(this.angle)
                                    > FixedMath.length(targetX - this.posX, targetY - this.posY) * COS_36) {
                                this.approachRate = GameState.carParams[this.side][14];
                            } else {
                                this.approachRate = GameState.carParams[this.side][13];
                            }
                        } else {
                            targetX = GameState.cooldowns[1 - this.side][0];
                            targetY = GameState.cooldowns[1 - this.side][1];
                            this.approachRate = GameState.carParams[this.side][14];
                        }
                        setAim(targetX, targetY, true, false);
                    }
                    break;
                }
                this.approachRate = 0;
                break;
            }
            case 34: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                if (collideMask == 0) {
                    setPendingAction(19, 2);
                }
                break;
            }
            case 35: {
                this.idleTimer++;
                int cos = FixedMath.cos(this.angle);
                // Nothing happens until the unit faces +x (side 0) or -x (side 1) within 32 angle
                // units. Until it stands beyond x = -11776 or 11776 it may only approach.
                if (this.side == 0 && cos <= FixedMath.cos(32) || this.side == 1 && cos >= -FixedMath.cos(32)) {
                    break;
                }
                if (this.side == 0 && this.posX > -11776 || this.side == 1 && this.posX < 11776) {
                    this.fineStepC = -2;
                    break;
                }
                if (this.idleTimer > 36) {
                    // After 36 frames with difficulty3 8, the long kick is taken outright three
                    // times in four. Otherwise attackPoint is tried first, and the long kick
                    // follows only if that fails.
                    if (GameState.difficulty3 == 8 && (FixedMath.random(4) != 0 || !attackPoint(EventCamera.camZ, 298, 2, 32))) {
                        tryLongKick(32);
                    }
                    break;
                }
                if (GameState.focusCar == this) {
                    requestState(10, true);
                }
                break;
            }
            case 36: {
                if (fireRequested) {
                    this.fineStepC = -2;
                    if (this.side == 0) {
                        setAim(-13184, 0, true, true);
                    } else {
                        setAim(13184, 0, true, true);
                    }
                }
                if (GameState.playerCar != null) {
                    if (behavior == 0) {
                        if (this.idleTimer != 0) {
                            this.idleTimer--;
                            trackPenaltyBall();
                            break;
                        }
                        requestState(32, true);
                        break;
                    }
                    if ((behavior == 1 || behavior == 2) ^ (this.side == 0)) {
                        this.aimAngle = this.angle - 64 & 0xff;
                    } else {
                        this.aimAngle = this.angle + 64 & 0xff;
                    }
                    this.aimScale = 256;
                    switch (behavior) {
                        case 1:
                            startAnimationState(38, 34, 38);
                            break;
                        case 2:
                            startAnimationState(38, 33, 38);
                            break;
                        case 3:
                            startAnimationState(38, 35, 38);
                            break;
                        case 4:
                            startAnimationState(38, 32, 38);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 37: {
                if (this.fineStepC != -1) {
                    if (GameState.difficulty3 != 13 && focusUnit != null && focusUnit != this) {
                        if (this.distToDest > this.approachRate || focusUnit.fineStepC != -1) {
                            // The two low bits of encodedLength spread units 0, 64, 128 or 192 off
                            // focusUnit's y, mirrored when bitBudgetC is positive.
                            int offsetY = (this.encodedLength & 3) << 6;
                            if (bitBudgetC > 0) {
                                offsetY = -offsetY;
                            }
                            setAim(this.aimX2, focusUnit.posY + offsetY, true, true);
                            break;
                        }
                    } else if (this.distToDest > this.approachRate) {
                        break;
                    }
                    this.fineStepC = -1;
                    this.velX = 0;
                    this.velY = 0;
                }
                break;
            }
            case 38:
                updateAnimationState();
                break;
            default:
                break;
        }
        // Movement: sum the active forces, limit the speed and pick the animation.
        if (this.state != 38 && this.currentCommand != 38) {
            boolean braking = (this.statusFlags & 4) != 0;
            int previousVelX = this.velX;
            int previousVelY = this.velY;
            // Velocity is rebuilt from zero each frame from the force bits; the previous velocity
            // is kept only for the acceleration limit.
            this.velX = 0;
            this.velY = 0;
            int forces;
            // Each bit of forces switches on one velocity term below: 1 steers toward the aim, 2
            // adds the impulse, 4 the residual, 8 the capped force, 0x10 the boundary-line push,
            // 0x20 the edge-limit push and 0x40 the pitch clamp. fineStepC is a mask of bits to
            // suppress. -1 clears every bit and leaves the unit still. -2 keeps only bit 1. 0
            // keeps all of them. 96 (0x60) drops the edge push and the clamp, and 66 (0x42) drops
            // the impulse and the clamp. The per-side gainScratch bits are added before the mask,
            // so they are suppressed the same way.
            if (((forces = (this.actionFlags | gainScratch[this.side]) & ~this.fineStepC) & 1) != 0) {
                if (this.approachRate != 0) {
                    int dx;
                    int dy;
                    // aimXLocked selects an absolute aim, measured as the destination point minus
                    // the position. Otherwise aimX2 and aimY are already an offset from the unit.
                    if (this.aimXLocked) {
                        dx = this.aimX2 - this.posX;
                        dy = this.aimY - this.posY;
                    } else {
                        dx = this.aimX2;
                        dy = this.aimY;
                    }
                    this.distToDest = FixedMath.length(dx, dy);
                    int factor;
                    if (!this.aimXLocked) {
                        if (this.distToDest != 0) {
                            // In relative mode the full approachRate is applied along the offset
                            // however short it is; a zero offset is skipped to avoid dividing by
                            // zero.
                            factor = (this.approachRate << 8) / this.distToDest;
                            this.velX += factor * dx >> 8;
                            this.velY += factor * dy >> 8;
                        }
                    } else if (!this.aimYLocked) {
                        // With only x locked, the unit moves at approachRate while it is at least
                        // one step away and then adds nothing, so it stops short rather than
                        // overshoot.
                        if (this.distToDest >= this.approachRate) {
                            factor = (this.approachRate << 8) / this.distToDest;
                            this.velX += factor * dx >> 8;
                            this.velY += factor * dy >> 8;
                        }
                    } else if (this.distToDest >= 50) {
                        // Slow down when getting close to the destination.
                        int brakeSquare;
                        // Braking starts once distToDest · 62 falls below approachRate squared,
                        // and the speed then follows sqrt(62 · distToDest). For rate 166 this is
                        // below about 444 units (27556 / 62), for 125 below about 252. At 100
                        // units the speed is sqrt(6200), about 78, and within 50 units no approach
                        // velocity is added at all.
                        if ((brakeSquare = this.distToDest * 62) > this.approachRate * this.approachRate) {
                            factor = (this.approachRate << 8) / this.distToDest;
                        } else {
                            factor = (FixedMath.sqrt(brakeSquare) << 8) / this.distToDest;
                        }
                        this.velX += factor * dx >> 8;
                        this.velY += factor * dy >> 8;
                    }
                }
            }
            if ((forces & 2) != 0) {
                this.velX += this.impulseX;
                this.velY += this.impulseY;
            }
            if ((forces & 4) != 0) {
                this.velX += this.residualE;
                this.velY += this.residualF;
            }
            if ((forces & 8) != 0) {
                int force;
                // The force adds at most 125 to the speed. Below 32000 it adds force >> 8, and
                // 32000 >> 8 = 125. Above it, scale = 8192000 / force and force · scale >> 16 =
                // 8192000 / 65536 = 125, so both branches meet at the cap.
                if ((force = FixedMath.length(this.forceX, this.forceY)) > 32000) {
                    int scale = 8192000 / force;
                    this.velX += this.forceX * scale >> 16;
                    this.velY += this.forceY * scale >> 16;
                } else {
                    this.velX += this.forceX >> 8;
                    this.velY += this.forceY >> 8;
                }
            }
            if ((forces & 0x10) != 0) {
                int relX = this.posX - boundaryLines[this.side][0];
                int relY = this.posY - boundaryLines[this.side][1];
                int penetration;
                boolean pushed;
                // boundaryLines[side] is a point and a direction, and penetration is the cross
                // product of the offset from that point with the direction. Only the positive side
                // is pushed back along the line's normal, and the unit's collideMask bit is set
                // once penetration passes 192.
                if ((penetration = relX * boundaryLines[this.side][3] - relY * boundaryLines[this.side][2]) > 0) {
                    this.velX -= penetration * boundaryLines[this.side][3] >> 8;
                    this.velY += penetration * boundaryLines[this.side][2] >> 8;
                    pushed = penetration > 192;
                } else {
                    pushed = false;
                }
                if (pushed) {
                    collideMask |= 1 << this.altitude + this.baseY;
                } else {
                    collideMask &= ~(1 << this.altitude + this.baseY);
                }
            } else {
                collideMask &= ~(1 << this.altitude + this.baseY);
            }
            if ((forces & 0x20) != 0) {
                boolean pushed;
                if (this.range < edgeLimit[this.side] && this.range != 0) {
                    // The push runs against the aim vector and grows as range falls under
                    // edgeLimit. edgeLimit 1000 with range 800 gives push = 200 · 256 / 800 = 64,
                    // a quarter of the aim vector, which is 200 units if range is that vector's
                    // length. range 0 is left out to avoid dividing by zero, and the dirtyMaskB
                    // bit is set only while the unit is more than 192 inside the limit.
                    int push = (edgeLimit[this.side] - this.range << 8) / this.range;
                    this.velX -= push * this.aimX >> 8;
                    this.velY -= push * this.aimY2 >> 8;
                    pushed = this.range < edgeLimit[this.side] - 192;
                } else {
                    pushed = false;
                }
                if (pushed) {
                    dirtyMaskB |= 1 << this.altitude + this.baseY;
                } else {
                    dirtyMaskB &= ~(1 << this.altitude + this.baseY);
                }
            } else {
                dirtyMaskB &= ~(1 << this.altitude + this.baseY);
            }
            if ((forces & 0x40) != 0) {
                boolean outside = false;
                // Beyond ±13440 in x or ±8704 in y, the velocity is raised to at least the
                // distance back to the line. The unit therefore reaches the line within one frame
                // unless it is already moving inward faster. The edgeMask bit is set only beyond
                // 13632 or 8896, a margin of 192.
                if (this.posX < -13440) {
                    this.velX = FixedMath.max(-13440 - this.posX, this.velX);
                    outside = this.posX < -13632;
                } else if (this.posX > 13440) {
                    this.velX = FixedMath.min(13440 - this.posX, this.velX);
                    outside = this.posX > 13632;
                }
                if (this.posY < -8704) {
                    this.velY = FixedMath.max(-8704 - this.posY, this.velY);
                    outside |= this.posY < -8896;
                } else if (this.posY > 8704) {
                    this.velY = FixedMath.min(8704 - this.posY, this.velY);
                    outside |= this.posY > 8896;
                }
                if (outside) {
                    edgeMask |= 1 << this.altitude + this.baseY;
                } else {
                    edgeMask &= ~(1 << this.altitude + this.baseY);
                }
            } else {
                edgeMask &= ~(1 << this.altitude + this.baseY);
            }
            if (!braking) {
                // Limit the change of velocity per frame.
                int deltaX = this.velX - previousVelX;
                int deltaY = this.velY - previousVelY;
                int delta;
                if ((delta = FixedMath.length(deltaX, deltaY)) > 31) {
                    // When not braking, the change of velocity per frame is limited to 31 by
                    // removing the fraction (delta - 31) / delta. For example, a change of 100
                    // gives scale 69 · 256 / 100 = 176, which removes about 69 and leaves about
                    // 31.
                    int scale = (delta - 31 << 8) / delta;
                    this.velX -= deltaX * scale >> 8;
                    this.velY -= deltaY * scale >> 8;
                }
            } else {
                // While braking (statusFlags bit 4, read before any of this frame's forces), the
                // acceleration limit is skipped and the velocity loses a quarter each frame
                // instead.
                this.velX -= this.velX >> 2;
                this.velY -= this.velY >> 2;
            }
            this.speed = FixedMath.length(this.velX, this.velY);
            if (this.speed != 0) {
                int limit;
                // The top speed grows with attributes[4]: 0 gives 208 · 49 >> 6 = 159 and 15 gives
                // 208 · 64 >> 6 = 208. It is then cut to the current speed and to the shared
                // speedCap, so before the fixedPoint factor the unit is never sped up.
                if ((limit = 208 * (48 + (1 + this.attributes[4])) >> 6) > this.speed) {
                    limit = this.speed;
                }
                if (limit > speedCap) {
                    limit = speedCap;
                }
                int newSpeed;
                // fixedPoint >> 8 sets the final factor (768 + that) / 1024. A value of 0 gives
                // three quarters and 256 gives full speed; for example, limit 160 with fixedPoint
                // 0 gives 120. The velocity is rescaled to newSpeed and keeps its direction.
                int scale = ((newSpeed = limit * (768 + (this.fixedPoint >> 8)) >> 10) << 8) / this.speed;
                this.velX = this.velX * scale >> 8;
                this.velY = this.velY * scale >> 8;
                this.speed = newSpeed;
            }
            // Stamina drains 20 per frame above speed 125, recovers 5 below 50, and is unchanged
            // in between.
            if (this.speed > 125) {
                adjustStamina(-20);
            } else if (this.speed < 50) {
                adjustStamina(5);
            }
            // A stopped unit only picks an idle animation and steers. The return skips the
            // moving-unit animation choice and the position update, which would add nothing.
            if (this.speed == 0) {
                if (this.state != 5 && this.state != 25) {
                    if (this.state != 35 && this.state != 10) {
                        if (this.state == 37) {
                            boolean celebrating;
                            if (GameState.difficulty3 == 13) {
                                celebrating = this.side == (GameState.difficulty & 3);
                            } else {
                                celebrating = GameState.gameMode != 4 && GameState.gameMode != 5
                                        ? (this.side == 0) ^ ((GameState.flags & 4) != 0)
                                        : this.side == GameState.playerSide && (GameState.flags & 0xc) != 0;
                            }
                            boolean started;
                            if (celebrating) {
                                // Animation ids are compared as tableIndex >> 1, the same numbers
                                // setAnimation takes.
                                if (this.animator.tableIndex >> 1 == 39) {
                                    return;
                                }
                                if (this.animator.tableIndex >> 1 != 38) {
                                    started = this.animator.setAnimation(38, 0);
                                    this.animator.setMode(1, true);
                                } else {
                                    started = true;
                                }
                            } else {
                                if (this.animator.tableIndex >> 1 != 44 && this.animator.tableIndex >> 1 != 45) {
                                    if (GameState.difficulty3 == 13 && FixedMath.random(2) == 0) {
                                        started = this.animator.setAnimation(45, 0);
                                    } else {
                                        started = this.animator.setAnimation(44, 0);
                                    }
                                    this.animator.setMode(1, true);
                                } else {
                                    started = true;
                                }
                            }
                            if (!started) {
                                this.animator.setAnimation(0, 0);
                            }
                        } else if (braking && FixedMath.length(EventCamera.velX, EventCamera.velY) < 42
                                && this.animator.setAnimation(30, 1)) {
                            // This is reached only when braking, with the camera's planar speed
                            // under 42 and setAnimation(30, 1) accepted; the call is last in the
                            // condition, so it runs only after the other tests pass. The camera is
                            // then bound to this unit with its velocity zeroed and camZ set to 36.
                            this.animator.setMode(0, false);
                            EventCamera.lockedVehicle = this;
                            EventCamera.velX = 0;
                            EventCamera.velY = 0;
                            EventCamera.velZ = 0;
                            EventCamera.camZ = 36;
                        } else if (this.range < 2560) {
                            this.animator.setAnimation(1, 1);
                            this.animator.setMode(0, false);
                        } else {
                            this.animator.setAnimation(0, 1);
                            this.animator.setMode(0, false);
                        }
                    } else {
                        this.animator.setAnimation(46, 0);
                        this.animator.setMode(0, true);
                    }
                } else {
                    this.animator.setAnimation(22, 0);
                    this.animator.setMode(0, true);
                }
                steer();
                return;
            }
            // forward is the velocity projected on the facing. Compared with COS_36 · speed, it
            // splits motion into within 36 angle units of the facing, within 36 of the reverse,
            // and sideways in between.
            int forward = FixedMath.cos(this.angle) * this.velX + FixedMath.sin(this.angle) * this.velY;
            int threshold = COS_36 * this.speed;
            int mode;
            int animation;
            int animationFlag;
            if (forward >= threshold) {
                if ((this.flags & 1) != 0) {
                    if (GameState.difficulty3 != 12 && GameState.difficulty3 != 11) {
                        if (this.state != 10 && this.state != 35) {
                            // The thresholds depend on whether the animation is already playing.
                            // Animation 3 starts at speed 56 but holds down to 43, and animation
                            // 2, once playing, holds at any speed until a faster one takes over,
                            // so the choice does not switch back and forth at one threshold.
                            if (this.animator.tableIndex >> 1 != 3 && this.speed >= 56
                                    || this.animator.tableIndex >> 1 == 3 && this.speed >= 43) {
                                mode = 1;
                                animation = 3;
                                animationFlag = 1;
                            } else if (this.animator.tableIndex >> 1 != 2 && this.speed >= 34
                                    || this.animator.tableIndex >> 1 == 2) {
                                mode = 1;
                                animation = 2;
                                animationFlag = 1;
                            } else {
                                mode = 0;
                                animation = 1;
                                animationFlag = 1;
                            }
                        } else {
                            mode = 1;
                            animation = 52;
                            animationFlag = 1;
                        }
                    } else {
                        mode = 1;
                        animation = 5;
                        animationFlag = 1;
                    }
                    if (this.state == 12) {
                        turnToward(this.velX, this.velY);
                    } else {
                        steer();
                    }
                } else if (this.state == 37
                        && (this.side == (GameState.difficulty & 3) || (this.side == 0) ^ ((GameState.flags & 4) != 0))) {
                    if (this.attackPhase == 1 && this.distToDest < 1280
                            && (focusUnit == null || focusUnit == this || focusUnit.fineStepC == -1)) {
                        mode = 1;
                        animation = 39;
                        animationFlag = 0;
                    } else {
                        if (this.animator.tableIndex >> 1 >= 40 && this.animator.tableIndex >> 1 <= 43) {
                            if (this.animator.isFinished()) {
                                mode = 1;
                                animation = (this.animator.tableIndex >> 1) + 1;
                                animationFlag = 1;
                            } else {
                                mode = 1;
                                animation = this.animator.tableIndex >> 1;
                                animationFlag = 1;
                            }
                        } else {
                            if (this.attackPhase != 5) {
                                animation = 40;
                            } else {
                                animation = 42;
                            }
                            mode = 1;
                            animationFlag = 0;
                        }
                        turnToward(this.velX, this.velY);
                    }
                } else {
                    if (this.animator.tableIndex >> 1 != 4 && this.speed >= 140
                            || this.animator.tableIndex >> 1 == 4 && this.speed >= 117) {
                        mode = 1;
                        animation = 4;
                        animationFlag = 1;
                        turnToward(this.velX, this.velY);
                    } else if (this.animator.tableIndex >> 1 != 3 && this.speed >= 56
                            || this.animator.tableIndex >> 1 == 3 && this.speed >= 43) {
                        mode = 1;
                        animation = 3;
                        animationFlag = 1;
                        turnToward(this.velX, this.velY);
                    } else if (this.animator.tableIndex >> 1 != 2 && this.speed >= 34
                            || this.animator.tableIndex >> 1 == 2) {
                        mode = 1;
                        animation = 2;
                        animationFlag = 1;
                        steer();
                    } else {
                        mode = 0;
                        animation = 1;
                        animationFlag = 1;
                        steer();
                    }
                }
            } else if (forward > -threshold) {
                if ((this.flags & 1) == 0) {
                    if (this.speed >= 145 || braking && this.speed >= 109) {
                        // Fast sideways motion starts animation state 38, with variant 2 or 3
                        // chosen by the sign of the cross product of facing and velocity. The
                        // return skips this frame's position update.
                        if (FixedMath.cos(this.angle) * this.velY > FixedMath.sin(this.angle) * this.velX) {
                            startAnimationState(38, 2, this.state);
                            return;
                        }
                        startAnimationState(38, 3, this.state);
                        return;
                    }
                    if (this.speed < 109 && !braking) {
                        mode = 1;
                        animation = 5;
                        animationFlag = 1;
                        steer();
                    } else {
                        mode = 1;
                        animation = 3;
                        animationFlag = 1;
                        turnToward(this.velX, this.velY);
                    }
                } else if (this.state == 12) {
                    mode = 1;
                    animation = 3;
                    animationFlag = 1;
                    turnToward(this.velX, this.velY);
                } else {
                    mode = 1;
                    animation = 5;
                    animationFlag = 1;
                    steer();
                }
            } else if ((this.flags & 1) == 0) {
                if (this.speed >= 145) {
                    startAnimationState(38, 0, this.state);
                    return;
                }
                if (braking) {
                    startAnimationState(38, 1, this.state);
                    return;
                }
                if (this.speed >= 109) {
                    mode = 1;
                    animation = 3;
                    animationFlag = 1;
                    turnToward(this.velX, this.velY);
                } else {
                    mode = 1;
                    animation = 7;
                    animationFlag = 1;
                    steer();
                }
            } else if (this.state != 35 && this.state != 10) {
                mode = 1;
                animation = 7;
                animationFlag = 1;
                steer();
            } else {
                mode = 1;
                animation = 51;
                animationFlag = 1;
                steer();
            }
            // Position changes only here, so the returns above that start state 38 leave the unit
            // in place for this frame.
            this.posX += this.velX;
            this.posY += this.velY;
            if (animation != this.animator.tableIndex >> 1) {
                if (this.animator.setAnimation(animation, animationFlag)) {
                    this.animator.setMode(mode, false);
                    return;
                }
                // If setAnimation refuses animation 2, animation 3 in mode 1 is used instead.
                if (animation == 2) {
                    this.animator.setAnimation(3, 1);
                    this.animator.setMode(1, false);
                    return;
                }
            } else if (mode != this.animator.mode) {
                this.animator.setMode(mode, false);
            }
        }
    }
}
