/*
 * Runs one pitch player of a football match per instance. update moves the unit through a numbered
 * state machine each frame. It then adds up steering, separation, spring and boundary forces into
 * a velocity, limits the speed by attribute, fitness and speedCap, and picks the running
 * animation. Ball decisions go through planners such as planShot, findPassTarget, passTo, tryShot
 * and longBall; these write one static aim vector, and playKick picks a move for it and hands it
 * to playMove. State 38 then steps that move in updateState until it asks for the saved resume
 * state. Many static fields are shared by all 22 units, among them controlState, kickCharge, the
 * plan fields, runner and the three unit masks, so each decision overwrites the last. configure
 * must run before update, loadMoveSteps before any move numbered 13 or less, initSide before
 * layoutSide and applySideForces, and setSideLine and setBallClearance before the forces that read
 * them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one pitch player. GameState.pitchPlayers holds the first side at indices 0 to
 * 10 and the second at 11 to 21, which configure reflects in sideBase. Loops that start at 11 -
 * sideBase therefore reach the eleven units of the other side, and loops from sideBase reach the
 * unit's own side.
 */
public final class Match
{

	/**
	 * Taking the integer root 96, a rise r gives sqrt(r << 8) · 96 >> 8 = 6 · sqrt(r), which
	 * equals sqrt(2 · 18 · r). That is the upward speed that just reaches r under a fall of 18 per
	 * frame squared, the same 18 used by kickAhead and tryRandomShot. For example, a rise of 100
	 * gives sqrt(25600) = 160, and 160 · 96 >> 8 = 60.
	 */
	private static int peakLimitA = FixedMath.sqrt(9216);
	/**
	 * The root is about 1365. planShot, kickIntoSpace and longBall compute (sqrt(rise << 8) +
	 * sqrt(fall << 8)) · 1365 >> 8. This comes to 256 · (sqrt(rise) + sqrt(fall)) / 3, which is
	 * 256 times the frames needed to climb to the peak and drop back under a fall of 18. Dividing
	 * an offset shifted left by 8 by it therefore gives a horizontal speed per frame.
	 */
	private static int peakLimitB = FixedMath.sqrt(1864135);
	/**
	 * With 256 angle units to a turn, 80 units lies past a quarter turn, so this cosine is
	 * negative, about -98. Cones built on it therefore reach a little behind the sideways
	 * direction. facesKickTarget starts from it for costs up to 320, and kickIntoSpace uses it to
	 * admit cells.
	 */
	private static final int coneCos = FixedMath.cos(80);
	/**
	 * About 181, the cosine of an eighth of a turn. It caps facesKickTarget above a cost of 533
	 * and bounds the forward and backward cones in playKick and longBall. pursue and the state 14
	 * hold test also use it.
	 */
	private static final int cosNarrow = FixedMath.cos(32);
	/**
	 * Shift binds more loosely than subtraction, so this is (cosNarrow - coneCos) << 8, then
	 * divided by 213 (255 - 42).
	 */
	// 阈值在 320 到 533 之间线性增长
	private static final int ratioScale = (cosNarrow - coneCos << 8) / (255 - 42);
	/**
	 * Same value as cosNarrow. Without hold, findPassTarget returns a clear plan at once only when
	 * planFacing exceeds it, that is, when the receiver lies within an eighth of a turn of the
	 * facing.
	 */
	private static final int cosSpread = FixedMath.cos(32);
	/**
	 * About 98, the sine of 16 angle units. State 9 uses it to stop baseAngle from swinging far
	 * off the x axis.
	 */
	private static final int sinSmall = FixedMath.sin(16);
	/**
	 * About 163, since 36 of 256 units is roughly 51 degrees. It splits motion into forward,
	 * sideways and backward for the animation choice, and decides between the two run rates in
	 * state 33.
	 */
	private static final int cosMid = FixedMath.cos(36);
	/**
	 * 0 for the first side, which attacks toward x = +13440, and 1 for the second side, which
	 * attacks toward -13440. Most of the geometry mirrors on it.
	 */
	public int side;

	/**
	 * 0 or 11, the first pitchPlayers index of this unit's side. teamIndex + sideBase is the
	 * unit's slot, and also its bit in lineMask, clearanceMask and outsideMask.
	 */
	public int sideBase;

	/**
	 * 0 to 10 within the side after configure. Slot 0 is the keeper slot, which configure marks
	 * with roleBit bit 0 and initSide places at the keeper home.
	 */
	public int teamIndex;

	public int rosterIndex;

	/**
	 * Set once from the constructor argument. State 37 uses its two low bits to spread following
	 * units in y around the set-piece taker.
	 */
	public final int squadIndex;

	/**
	 * Ratings read by index. [0] gates crosses in state 13 and, with [1], the volley move in
	 * playKick. [1] also sets the kick boost at the end of move 20. [2] sets the marking gap. [3]
	 * sets recovery in state 18, the shot check in state 13 and the strength test in
	 * alertNeighbors. [4] sets top speed and [5] the keeper's reaction delay. rollReady can take
	 * any index.
	 */
	public byte[] attributes = new byte[6];

	/**
	 * Look byte of the /p record (offset 4): bits 0-1 pick the skin sheet, bits 2-3 the hair
	 * sheet (loadFrames), and the whole value is the portrait cell in the squad screen.
	 */
	public int appearance;

	/**
	 * Natural position of the player as one role bit, 1 << n from the high nibble of byte 3 of
	 * the /p record: bit 0 keeper, 1-2 defence (0x06), 3-5 midfield (0x38), 6-7 attack (0xC0).
	 * roleBit holds the same kind of bit for the formation slot the player stands in.
	 */
	public int roleMask;

	/**
	 * Shirt number, the low nibble of byte 3 of the /p record. It is the player's index in the
	 * team list and the key of his saved results ((team << 4) + number).
	 */
	public int number;

	/**
	 * Handed from the outgoing to the incoming player when a substitution is made during the
	 * match (GameState.applySubstitutions); nothing else reads it.
	 */
	public byte condition;

	public byte swapMark;

	public Match swapPartner;

	public String name;
	/**
	 * negXKeyMask and posXKeyMask are the key bits read as a move toward negative and positive x.
	 * Both hold 0 until assigned, and a mask of 0 matches no key, so no x movement is read until
	 * then.
	 */
	public static int negXKeyMask;
	public static int posXKeyMask;
	/**
	 * Bit 0 marks the keeper: configure sets it for teamIndex 0, and initSide sets it for the
	 * first slot of each side. initSide writes every other slot as 1 << role value from the
	 * formation layout. The masks 0x6, 0x38 and 0xC0 group defence, midfield and attack in
	 * marking, runs and markRangeX.
	 */
	public int roleBit;

	/**
	 * posX and posY are the pitch position. The pitch clamp keeps units within ±13440 in x and
	 * ±8704 in y, and the goal lines lie at x = ±13440.
	 */
	public int posX;

	public int posY;

	/**
	 * nextX and nextY predict where the unit is heading. measureBall moves the position runSpeed ·
	 * 6 toward the aim, or leaves it unchanged when runSpeed is 0. The pass planners aim at this
	 * point rather than at posX and posY.
	 */
	public int nextX;

	public int nextY;

	/**
	 * velX and velY are the per-frame displacement. The movement pass rebuilds them from the
	 * forces each frame, limits them, and adds them to the position.
	 */
	public int velX;

	public int velY;

	/**
	 * Length of the velocity after the speed limit and fitness factor. A value of 0 sends update
	 * to the standing animations.
	 */
	public int speed;

	/**
	 * Heading in 256 units per turn: 0 faces +x, 64 faces +y and 128 faces -x, as cos and sin use
	 * it. turnToward changes it 16 units at a time.
	 */
	public int angle;

	/**
	 * Pitch cell index in rows of 32 cells. configure sets it to -1, and state 16 then skips its
	 * free-cell search.
	 */
	public int gridTile;


	/**
	 * ballDx and ballDy are the offset from the unit to the ball, refreshed by measureBall.
	 * Relative setAim calls pass them directly as a steering offset.
	 */
	private int ballDx;

	private int ballDy;

	/**
	 * Approximate length of (ballDx, ballDy). It feeds the ball flags, the reach and clearance
	 * tests and the tackle checks.
	 */
	public int ballDist;


	/**
	 * The opponent this unit marks in state 17. With none set, the unit walks back to its home
	 * spot instead.
	 */
	public Match markPartner;

	/**
	 * Card and injury bits of the squad screen: 0x1-0x4 come from the saved results of the
	 * competition, 0x8 is a booking and 0x10 a sending-off in the current match.
	 */
	public byte cardFlags;
	/**
	 * Set for a unit that is out of play: sent off, or left out of a training side.
	 */
	public boolean outOfPlay;

	/**
	 * Set by the squad check for a suspended or injured player; he is swapped for a free
	 * substitute before the match.
	 */
	public boolean unavailable;

	/**
	 * Bit 0 picks marker row 10 or row 20 when drawAt marks this unit as the pass target.
	 */
	public int aheadFlags;

	/**
	 * Formation code of each side, stored by initSide from GameCanvas.matchTeams[side][2].
	 */
	public static final int[] formationCodes = new int[2];

	/**
	 * Two signed bytes per pitch slot, x then y in formation units, so slot s sits at 2s and 2s +
	 * 1. initSide fills one side's 22 bytes, so the array needs room for 44 bytes before initSide
	 * runs for both sides.
	 */
	public static byte[] formationPoints;

	/**
	 * Per side, one byte per spring link. The low nibble names one slot and the high nibble the
	 * other, both as offsets from the side's base.
	 */
	private static final byte[][] formationLinks = new byte[2][];
	/**
	 * Per side, the rest length of each link in formationLinks, measured on formation points
	 * shifted left by 8.
	 */
	private static final int[][] linkRestLengths = new int[2][];

	/**
	 * Per side: x span, minimum x, y span and minimum y of the ten outfield formation points.
	 * layoutSide turns these into pitch scales.
	 */
	public static final int[][] formationBounds = new int[2][4];

	/**
	 * homeX and homeY are the unit's home spot. layoutSide sets them for outfield slots and
	 * initSide for the keeper. resetToHome, state 17 and state 24 return units to it.
	 */
	public int homeX;

	public int homeY;

	/**
	 * aimAngle is the heading of a dive for moves 32 to 35. aimScale stretches the dive steps,
	 * where 256 keeps the table length unchanged.
	 */
	private int aimAngle;

	private int aimScale;


	/**
	 * measureBall rebuilds these flags each frame. Bit 1 means the ball is ahead or within 240.
	 * Bit 2 means it is within 960 and also ahead or within 480. Bit 4 means it is low, within 240
	 * and not held by another unit, so the unit can play it. Some moves then add bit 8 for the
	 * rest of the frame.
	 */
	public int ballFlags;


	/**
	 * kickVelX, kickVelY and kickVelZ carry the ball velocity that a kick hands to
	 * TrackCamera.kickBall. playKick copies the plan into them, and aimShotAtGoal may turn them
	 * toward the goal during the move's early frames.
	 */
	public int kickVelZ;


	/**
	 * Form of the player for this match, 0, 1 or 2, rolled when the squad is read; it picks the
	 * stamina curve GameState.sideMoraleCurves[side][form].
	 */
	public byte form;

	/**
	 * 0 to 65536, full at construction. Its top byte sets the speed factor between three quarters
	 * and full. Running above 125 drains it, and moving under 50 refills it.
	 */
	public int fitness;

	public AnimatedSprite animator;


	/**
	 * keeperSpriteShorts and the matching sprite arrays are loaded by the first loadFrames call
	 * for that kind of unit and then shared by every unit of that kind. releaseSharedState drops
	 * them.
	 */
	private static short[] keeperSpriteShorts;

	/**
	 * Outfield counterpart of keeperSpriteShorts, loaded together with outfieldSpriteBytes.
	 */
	private static short[] outfieldSpriteShorts;

	/**
	 * -1 means none for previousState, state and requestedState; update changes state only when
	 * requestedState differs from it.
	 */
	public int previousState = -1;

	/**
	 * The current behaviour number. Only the top of update changes it, copying requestedState.
	 * State 38 plays a move.
	 */
	public int state = -1;

	/**
	 * Written by setAction, requestKick and playMove. The top of update applies it on the
	 * following update.
	 */
	public int requestedState = -1;

	/**
	 * Stays -1 until a state picks a follow-up; it is passed to setAction at the end of each
	 * state.
	 */
	// action held back while requestedState is 38
	private int resumeState = -1;

	/**
	 * A per-state counter whose meaning changes with the state. Most set pieces count it down,
	 * states 10, 13 and 35 count it up, and state 33 uses it as a four-frame cycle.
	 */
	private int idleTimer;

	/**
	 * Position in wanderSteps during state 30. An even value means the next step must be picked,
	 * an odd value means the unit is walking to it.
	 */
	private int wanderIndex;

	/**
	 * The four steps sum to (0, 0), so a unit that walks all of them in turn comes back to where
	 * it began.
	 */
	private static final int[] wanderSteps = new int[] {
		1024, 0, -512, 512, 0,
		-1024, -512, 512
	};
	/**
	 * The unit taking the current set piece. In state 37 the other units line up around it and
	 * wait for its forceMask to reach -1.
	 */
	public static Match setPieceTaker;
	/**
	 * 0 at the start of the walk-out, then the index of the next waypoint, and 4 once the last one
	 * is reached. A value of 2 or more lets the next unit in line start.
	 */
	public int walkOutStep;

	/**
	 * Offsets from sideBase into GameState.pitchPlayers, scanned from the end in state 12, so offset 10
	 * walks first, then 0 to 9.
	 */
	public static final int[] walkOutOrder = new int[] {
		9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
	};

	/**
	 * Per side, four waypoints that each unit walks in state 12 before it turns to its lineup aim.
	 */
	private static final int[][][] walkOutPath = new int[][][] {
		{
			new int[] {16485, 10873},
			new int[] {16400, 11300},
			new int[] {13682, 8022},
			new int[] {1000, 8022},
		},
		{
			new int[] {17001, 10873},
			new int[] {16900, 11300},
			new int[] {13989, 7420},
			new int[] {13989, 7420},
		}
	};
	/**
	 * Move number playing while state is 38. playMove sets it and finishState clears it to -1.
	 */
	public int currentMove;
	/**
	 * Per move, per frame, a (dx, dy) step in the unit's facing frame, read as big-endian shorts
	 * by loadMoveSteps. Moves 0 to 13 walk this table in updateState, and playKick sums it to
	 * predict where a move ends.
	 */
	private static short[][][] moveSteps;
	/**
	 * Bits of the force set to suppress during the movement pass. -1 suppresses all of them and
	 * freezes the unit, -2 leaves only the approach.
	 */
	private int forceMask;
	private Match chaseTarget;
	private int steerX;
	private int steerY;
	/**
	 * 1 turns toward chaseTarget, 4 turns toward (steerX, steerY), and any other value turns along
	 * the ball offset.
	 */
	private int steerMode;
	/**
	 * Approach rate passed to the movement pass. 0 switches the approach off, and the states use
	 * 50, 83, 125 and 166.
	 */
	private int runSpeed;
	/**
	 * destX and destY hold the aim: an absolute point when aimXLocked is set, otherwise an offset
	 * from the unit.
	 */
	private int destX;
	private int destY;
	/**
	 * aimXLocked makes the aim absolute. aimYLocked on top of it adds braking near the point.
	 */
	private boolean aimXLocked;
	private boolean aimYLocked;
	/**
	 * Distance to the aim, recomputed in measureBall and in the movement pass. setAim sets 8388607
	 * so that a fresh aim never reads as already reached in states 30 and 37.
	 */
	private int distToDest;
	/**
	 * Contact counter for applyUnitSeparation: -4 after a contact, otherwise alternating between 0
	 * and 4.
	 */
	private int cooldownTicks;
	/**
	 * impulseX and impulseY are the separation push from applyUnitSeparation, applied through
	 * force bit 2.
	 */
	private int impulseX;
	private int impulseY;
	/**
	 * repelX and repelY are the repel between the sides from applyUnitSeparation, applied through
	 * force bit 4.
	 */
	private int repelX;
	private int repelY;
	/**
	 * forceX and forceY are the formation spring force from applySideForces, applied through force
	 * bit 8 and capped there.
	 */
	private int forceX;
	private int forceY;


	/**
	 * squadIndex is fixed for the life of the instance. configure must be called before the
	 * unit is used, because side, teamIndex and position are only set there.
	 */
	public Match(int encodedLength)
	{
		this.squadIndex = encodedLength;
		// Every unit starts at full fitness, 65536.
		this.fitness = 65536;
	}
	/**
	 * Repeated calls reset position and velocity but never clear bits already set in roleBit.
	 */
	public final void configure(int altitude)
	{
		// values of 11 and above belong to the second side
		if (altitude < 11)
		{
			this.teamIndex = altitude;
			side = 0;
			sideBase = 0;
		}
		else
		{
			// Rebases the second side onto the same 0..10 range as the first. For example, 14
			// gives side 1, altitude 3 and sideBase 11.
			this.teamIndex = altitude - 11;
			side = 1;
			sideBase = 11;
		}

		// Only the first slot of each side is marked as keeper here. initSide later overwrites
		// roleBit for every slot.
		if (this.teamIndex == 0)
		{
			roleBit |= 0x1;
		}

		// loadFrames reads roleBit and side, so it has to follow both assignments above. It also
		// builds a new AnimatedSprite for this unit.
		loadFrames();

		// Both sides start from the same position, whatever their teamIndex.
		posX = 14592;
		posY = 10200;

		// -1 marks no cell until one is assigned, so state 16 skips its search.
		gridTile = -1;
		velX = 0;
		velY = 0;

		// steerMode 2 steers along the ball offset.
		steerMode = 2;
	}

	/**
	 * Nulls only the shared reference fields so the tables and units can be collected. Counters,
	 * scales and roleBit keep their values.
	 */
	public static final void releaseSharedState()
	{
		// Only static references are cleared, so the shared tables can be collected. After this,
		// loadFrames reloads sprite data on its next call, and loadMoveSteps and initSide must run
		// again before moves or formation forces are used.
		reachCheckedPlayer = null;
		oneTwoPlayer = null;
		runner = null;
		setPieceTaker = null;
		outfieldSpriteBytes = null;
		keeperSpriteShorts = null;
		keeperSpriteBytes = null;
		outfieldSpriteShorts = null;
		formationLinks[0] = null;
		formationLinks[1] = null;
		linkRestLengths[0] = null;
		linkRestLengths[1] = null;
		formationPoints = null;
		moveSteps = null;
	}


    /**
     * Cosine of the widest angle between the facing and the aim (planDx, planDy) that still counts
     * as ahead. Both readers, state 0 with controlState 512 and tryShot, test the same shared aim
     * vector against -(distance * FACING_LIMIT), so the goal counts as behind once it is more
     * than a quarter turn (cos(64) = 0) away from the facing; tryShot gives up there, and state
     * 0 then turns the unit toward the goal.
     */
    private static final int FACING_LIMIT = FixedMath.cos(64);
    /**
     * Frame of the latest kick, trap or tackle start. Several states wait sideSettings delays
     * counted from it, and the keeper in state 32 reacts a few frames after it.
     */
    private static int lastKickFrame;
    /**
     * Penalty dive pick: 0 means none, 1 and 2 dive to one side, 3 and 4 to the other.
     */
    private static int diveChoice;
    /**
     * Set once the penalty kick is taken. Penalty keepers in states 11 and 36 may then move along
     * the goal line.
     */
    private static boolean shotTaken;
    /**
     * flatKickRange, lowKickRange, liftedKickBase and liftedKickTrim tune the short low passes in
     * planShot. The static block sets flatKickRange to 0.
     */
    public static int flatKickRange;
    public static int lowKickRange;
    public static int liftedKickBase;
    public static int liftedKickTrim;
    /**
     * Input stage of the controlled unit, shared by all units. 1 is idle, 2 fire held, 4 pass, 8
     * one-two, 16 through ball, 32 charging and 64 releasing a long ball, 128 pursue, 256 charging
     * and 512 releasing a shot, and 1024 slide. reset returns it to 1.
     */
    private static int controlState;
    /**
     * 0 to 256, raised while the fire or shot key is held. The shot radius and height and the
     * reach of the long kicks grow with it.
     */
    public static int kickCharge;
    /**
     * reachCheckedPlayer, reachResult and reachCheckFrame cache the last canReachBall answer for
     * one unit for one frame.
     */
    private static Match reachCheckedPlayer;
    private static boolean reachResult;
    /**
     * planDx and planDy are the horizontal part of the aim vector the planners build for playKick.
     * planDist is the distance to the target.
     */
    private static int planDx;
    private static int planDy;
    private static int planDist;
    /**
     * The passer of a started one-two. returnOneTwo lets a teammate play the ball back to this
     * unit.
     */
    private static Match oneTwoPlayer;
    /**
     * The one unit currently running to runTarget. makeRun steers it there until the run ends.
     */
    private static Match runner;
    private static int[] runTarget = new int[2];
    private static byte[] outfieldSpriteBytes;
    private static byte[] keeperSpriteBytes;
    /**
     * Celebration variant picked by chooseVariant and read by the state 37 animations. Value 1
     * near the spot plays animation 39, and value 5 starts the chain at 42 instead of 40.
     */
    public int attackPhase;
    /**
     * setPieceX and setPieceY are the ball spot of the current set piece. They are the aim of the
     * taker and the reference point for the other units in state 37.
     */
    public static int setPieceX;
    public static int setPieceY;
    /**
     * Shared alternating offset for units lining up in state 37. Each unit's entry moves it on, so
     * the order of entry sets the places.
     */
    public static int spreadOffset;
    /**
     * Kick chosen by requestKick for state 19, or -1 for none.
     */
    private static int pendingKick;
    /**
     * Set-piece aim angle shared by all units. placeNearPlayer, placeRight and the state 8 entry
     * set it, and keys turn it in states 3, 8 and 9.
     */
    private static int baseAngle;
    /**
     * Force bits this unit asks for. The movement pass ORs in sideForces and then clears the bits
     * in forceMask.
     */
    private int forceBits;
    /**
     * Extra force bits for every unit of a side, set by setSideForces.
     */
    private static int[] sideForces = new int[2];
    /**
     * Top speed for all units, set by setSpeedCap. The movement pass cuts each unit's limit to it.
     */
    private static int speedCap;
    /**
     * Per side, a boundary point and a direction of length 256, set by setSideLine. Force bit 0x10
     * pushes units back across it.
     */
    private static final int[][] boundaryLines = new int[2][4];
    /**
     * lineMask, clearanceMask and outsideMask hold one bit per unit, at index altitude + sideBase. A bit
     * is set while its unit is pushed by the boundary line, held by the edge limit, or outside the
     * pitch, and several states wait for these masks to be zero.
     */
    private static int lineMask;
    /**
     * Per-side radius for force bit 0x20, compared against ballDist.
     */
    private static final int[] ballClearance = new int[2];
    /**
     * One bit per unit, set while the unit is more than 192 inside ballClearance.
     */
    private static int clearanceMask;
    /**
     * One bit per unit, set while the unit is more than 192 beyond the pitch limits.
     */
    private static int outsideMask;

    /**
     * Runs one frame: switches to the requested state, runs the behaviour of the current state,
     * then integrates the movement forces and picks the matching animation.
     */
    public final void update() {
        // An out-of-play unit is first asked to enter state -1. On the next frame it finds state
        // -1, clears its mask bits and does nothing else.
        if (this.outOfPlay) {
            if (this.state == -1) {
                // Each unit owns bit altitude + sideBase in the three shared masks. Clearing it here
                // means the states that wait for a mask to be zero do not wait on an idle unit.
                // Java takes int shift counts modulo 32, so an index of 32 or more would share a
                // lower bit.
                int clearMask = ~(1 << this.teamIndex + this.sideBase);
                lineMask &= clearMask;
                clearanceMask &= clearMask;
                outsideMask &= clearMask;
                return;
            }
            // Action -1 is neither 38 nor 19, so this request always lands. The switch below then
            // moves the unit to -1 in this same frame, and its movement pass still runs once.
            setAction(-1, true);
        }
        // Refreshes ballDx, ballDy, ballDist, nextX, nextY and ballFlags before any state reads
        // them.
        measureBall();
        // A change is applied only when requestedState differs from state. The exit switch still
        // sees the old state, and previousState keeps it afterwards.
        if (this.requestedState != this.state) {
            // Leave the current state.
            switch (this.state) {
                case 0:
                case 2:
                case 13:
                case 18:
                case 33:
                    // Leaving these states drops any chase target or face point, so steering falls
                    // back to the ball offset.
                    this.steerMode = 2;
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
                    // Leaving these states lifts the force mask, so every requested force applies
                    // again.
                    this.forceMask = 0;
                    break;
                case 5:
                    // reset is static and clears the shared input stage and kick charge, so
                    // leaving state 5 also cancels any half-made input of the controlled unit.
                    reset();
                    this.steerMode = 2;
                    this.forceMask = 0;
                    break;
                case 6:
                case 27:
                    // The camera stops following this unit when it leaves states 6 and 27, whose
                    // entries set it.
                    GameState.cameraTarget = null;
                    break;
                case 10:
                case 35:
                    // checkStun reads requestedState, so it can tell whether the keeper is moving
                    // on to 10 or 35.
                    checkStun();
                    break;
                case 12:
                    this.forceMask = 0;
                    // A walkOutStep of 2 counts as past the first waypoint in the state 12 scan,
                    // so units waiting on this one are released when it leaves.
                    this.walkOutStep = 2;
                    break;
                case 19:
                    // Clears the pending kick, so a later entry into state 19 does not replay it.
                    pendingKick = -1;
                    this.forceMask = 0;
                    break;
                case 25:
                case 32:
                case 37:
                    this.steerMode = 2;
                    this.forceMask = 0;
                    break;
                case 38:
                    // Leaving the move state settles the heading and speed the move leaves behind
                    // and clears currentMove.
                    finishState();
                    break;
                default:
                    break;
            }
            // previousState is what the state 10 entry and startAttack read to learn where the
            // unit came from.
            this.previousState = this.state;
            this.state = this.requestedState;
            // Enter the new state; states that break out of the switch normally end up standing still.
            enterState: {
                switch (this.state) {
                    case 0:
                    case 2:
                    case 15:
                    case 17:
                        // forceBits 1 is the approach alone. sideForces bits are still ORed in by
                        // the movement pass.
                        this.forceBits = 1;
                        break enterState;
                    case 1:
                        this.forceBits = 1;
                        this.runSpeed = 0;
                        // reset clears the shared input stage, so a unit entering state 1 starts
                        // the controlled unit's input afresh.
                        reset();
                        // runner and oneTwoPlayer are shared by all units, so a unit entering
                        // this state drops them only when they belong to its own side.
                        if (runner != null && runner.side == this.side) {
                            runner = null;
                        }
                        if (oneTwoPlayer != null && oneTwoPlayer.side == this.side) {
                            oneTwoPlayer = null;
                        }
                        break enterState;
                    case 3:
                        // placeNearPlayer puts the unit 512 behind the ball and masks the edge
                        // push and the clamp (0x60).
                        placeNearPlayer();
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        // The aim is the unit's current spot, so it stays put until keys in state
                        // 3 turn baseAngle.
                        setAim(this.posX, this.posY, true, true);
                        this.idleTimer = 0;
                        break enterState;
                    case 4:
                        placeAtEdge();
                        this.idleTimer = 0;
                        break enterState;
                    case 5:
                        placeAbove();
                        this.idleTimer = 0;
                        break enterState;
                    case 6:
                        this.forceBits = 1;
                        GameState.cameraTarget = this;
                        break enterState;
                    case 7:
                        break;
                    case 8:
                        // 96 masks bits 0x20 and 0x40, the edge push and the clamp, so the taker
                        // can stand at the ball.
                        this.forceMask = 96;
                        this.velX = 0;
                        this.velY = 0;
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        setAim(this.posX, this.posY, true, true);
                        // baseAngle is shared by every unit, so the latest entry into state 8 sets
                        // it for all of them.
                        baseAngle = this.angle;
                        break enterState;
                    case 9:
                        placeRight();
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        setAim(this.posX, this.posY, true, true);
                        break enterState;
                    case 10:
                        // Entering 10 from anything but 35 turns into 35 and runs enterGoalKick.
                        // Only 10 entered from 35 stays 10, with approach only (forceMask -2).
                        if (this.previousState != 35) {
                            this.requestedState = 35;
                            this.state = this.requestedState;
                            startAttack();
                            break enterState;
                        }
                        reset();
                        this.forceMask = -2;
                        this.runSpeed = 50;
                        break enterState;
                    case 11:
                        this.forceMask = -1;
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        this.velX = 0;
                        this.velY = 0;
                        // diveChoice 0 means no dive is chosen yet. Keys in state 11 pick one
                        // before the kick.
                        diveChoice = 0;
                        // After the kick the keeper tracks the ball for 24 frames, then gives up
                        // if no dive was chosen.
                        this.idleTimer = 24;
                        shotTaken = false;
                        break enterState;
                    case 12:
                        this.forceMask = -1;
                        this.walkOutStep = 0;
                        // The subtraction binds before the shift. With altitude + sideBase of 3, the
                        // unit starts at x = (3 - 11) << 8 = -2048 on the line y = 8704 that the
                        // pitch clamp uses.
                        this.posX = this.teamIndex + this.sideBase - 11 << 8;
                        this.posY = 8704;
                        break enterState;
                    case 13:
                        this.forceBits = 1;
                        this.runSpeed = 125;
                        // idleTimer starts negative and counts up in state 13, so the decisions
                        // wait sideSettings[side][10] frames.
                        this.idleTimer = -GameState.sideSettings[this.side][10];
                        break enterState;
                    case 14:
                        this.forceBits = 1;
                        this.steerMode = 2;
                        this.idleTimer = GameState.sideSettings[this.side][8];
                        if (runner != null && runner.side == this.side) {
                            runner = null;
                        }
                        if (oneTwoPlayer != null && oneTwoPlayer.side == this.side) {
                            oneTwoPlayer = null;
                        }
                        break enterState;
                    case 18: {
                        // Recovery time is 9 - (9 >> (4 - attributes[3] / 4)) frames.
                        // attributes[3] of 0 gives 9, 4 gives 8, 8 gives 7, and 12 to 15 give 5.
                        this.idleTimer = 9;
                        int shift = 4 - (this.attributes[3] >> 2);
                        this.idleTimer -= 9 >> shift;
                        this.runSpeed = 0;
                        this.forceBits = 1;
                        // A face point one cosine step ahead keeps the current heading while the
                        // unit stands.
                        setFacePoint(this.posX + FixedMath.cos(this.angle), this.posY + FixedMath.sin(this.angle));
                        break enterState;
                    }
                    case 19:
                        this.forceBits = 1;
                        this.forceMask = -1;
                        // Aims at the ball spot with braking, so the taker walks up to it and
                        // stops there.
                        setAim(TrackCamera.ballX, TrackCamera.ballY, true, true);
                        this.runSpeed = 125;
                        break enterState;
                    case 20:
                        placeNearPlayer();
                        this.forceBits = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 21:
                        break;
                    case 22:
                        placeAtEdge();
                        this.idleTimer = 30;
                        break enterState;
                    case 23:
                        this.forceBits = 0;
                        // forceMask 16 drops only the boundary-line push (0x10).
                        this.forceMask = 16;
                        this.posX = 0;
                        // Side 0 starts 960 up the y axis facing -y (angle -64), and side 1
                        // mirrors it. Both stand at x = 0.
                        if (this.side == 0) {
                            this.posY = 960;
                            this.angle = -64;
                        } else {
                            this.posY = -960;
                            this.angle = 64;
                        }
                        measureBall();
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 0;
                        break enterState;
                    case 24:
                        this.forceMask = 0;
                        this.forceBits = 32;
                        if (GameState.lastKicker == null) {
                            // With no kick yet, the unit is dropped within 64 of its home spot at
                            // rest and then turned to face the ball.
                            this.posX = this.homeX + FixedMath.random(128) - 64;
                            this.posY = this.homeY + FixedMath.random(128) - 64;
                            this.velX = 0;
                            this.velY = 0;
                            int activeForces;
                            // A unit that lands closer than ballClearance[side] to the origin is moved
                            // out to x = -ballClearance for side 0 or +ballClearance for side 1. With
                            // forceBits 32 and forceMask 0 set just above, only the distance
                            // decides.
                            if (((activeForces = (this.forceBits | sideForces[this.side]) & ~this.forceMask) & 0x20) != 0
                                    && FixedMath.length(this.posX, this.posY) < ballClearance[this.side]) {
                                if (this.side == 0) {
                                    this.posX = -ballClearance[this.side];
                                } else {
                                    this.posX = ballClearance[this.side];
                                }
                            }
                            measureBall();
                            this.angle = FixedMath.atan2(this.ballDx, this.ballDy);
                        }
                        break enterState;
                    case 25:
                        placeAbove();
                        this.idleTimer = 30;
                        break enterState;
                    case 26:
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        this.forceMask = 0;
                        this.idleTimer = 6;
                        // A zero relative offset adds no approach velocity, so only the other
                        // forces move the unit.
                        setAim(0, 0, false, false);
                        break enterState;
                    case 27:
                        this.forceBits = 1;
                        this.runSpeed = 125;
                        this.forceMask = 0;
                        setAim(0, 0, false, false);
                        GameState.cameraTarget = this;
                        break enterState;
                    case 28:
                        this.forceMask = -1;
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 29:
                        this.forceMask = -1;
                        this.velX = 0;
                        this.velY = 0;
                        this.idleTimer = 12;
                        break enterState;
                    case 30:
                        this.forceBits = 1;
                        this.forceMask = 8;
                        this.runSpeed = 125;
                        // wanderSteps holds four (dx, dy) steps, and an even index picks one to
                        // start with. In state 30 an even wanderIndex means the next step is due and
                        // an odd one means the unit is walking to it.
                        this.wanderIndex = FixedMath.random(wanderSteps.length) & ~1;
                        // A random pause of 0 to 11 frames comes before the first step.
                        this.idleTimer = FixedMath.random(12);
                        break enterState;
                    case 31:
                        this.forceMask = -1;
                        this.idleTimer = 30;
                        break enterState;
                    case 32:
                        this.forceBits = 1;
                        this.forceMask = 64;
                        break enterState;
                    case 33:
                        this.forceBits = 1;
                        this.idleTimer = 0;
                        break enterState;
                    case 34:
                        placeRight();
                        this.forceBits = 0;
                        this.idleTimer = 30;
                        break enterState;
                    case 35:
                        startAttack();
                        break enterState;
                    case 36:
                        this.forceMask = -1;
                        this.forceBits = 1;
                        this.runSpeed = 50;
                        this.velX = 0;
                        this.velY = 0;
                        // random(5) gives 0 to 4, so one time in five the keeper picks no dive and
                        // only tracks the ball.
                        diveChoice = FixedMath.random(5);
                        this.idleTimer = 24;
                        shotTaken = false;
                        break enterState;
                    case 37:
                        if (GameState.matchPhase == 13) {
                            // resultFlags & 3 names the side that takes part; units of the other
                            // side fall through to standing still.
                            if (this.side == (GameState.resultFlags & 3)) {
                                int targetX;
                                int targetY;
                                // The taker aims at the ball spot itself, with impulse and clamp
                                // masked (66 is 0x42).
                                if (setPieceTaker == this) {
                                    targetX = setPieceX;
                                    targetY = setPieceY;
                                    this.forceBits = 1;
                                    this.forceMask = 66;
                                } else {
                                    // Non-focus units land on either side of setPieceX:
                                    // random(1024) on from 1280 behind, or random(1280) on from
                                    // 256 ahead. y is taken below setPieceY by random(2560).
                                    if (FixedMath.random(2) == 0) {
                                        targetX = setPieceX - 1280 + FixedMath.random(1024);
                                    } else {
                                        targetX = setPieceX + 256 + FixedMath.random(1280);
                                    }
                                    targetY = setPieceY - FixedMath.random(2560);
                                    this.forceBits = 3;
                                    this.forceMask = 64;
                                }
                                setAim(targetX, targetY, true, true);
                                setFacePoint(targetX, targetY << 1);
                                // 166 is the fastest rate any state uses.
                                this.runSpeed = 166;
                                break enterState;
                            }
                            break;
                        }
                        if (GameState.matchPeriod != 4 && GameState.matchPeriod != 5
                                && ((this.side == 0) ^ ((GameState.stoppageFlags & 4) != 0))) {
                            this.forceBits = 3;
                            this.forceMask = 64;
                            if (setPieceTaker == this) {
                                setAim(setPieceX, setPieceY, true, true);
                            } else {
                                // spreadOffset is shared by all units. It flips sign for each unit
                                // and grows by 800 on every second flip, so from 0 the offsets run
                                // 800, -800, 1600, -1600, 2400, placing units alternately on
                                // either side of the target.
                                if ((spreadOffset = -spreadOffset) >= 0) {
                                    spreadOffset += 800;
                                }
                                setAim(setPieceX + spreadOffset, setPieceY, true, true);
                            }
                            setFacePoint(setPieceX, setPieceY << 1);
                            this.runSpeed = 166;
                            break enterState;
                        }
                        break;
                    default:
                        break enterState;
                }
                // Only the cases that leave with a plain break get here: 7, 21 and the
                // non-matching branches of 37. forceMask -1 masks every force bit in the movement
                // code, so with the zeroed velocity the unit stands still until a later state
                // changes forceMask.
                this.forceMask = -1;
                this.velX = 0;
                this.velY = 0;
            }
        }
        // Behaviour of the current state.
        switch (this.state) {
            case 0: {
                // Only the controlled unit stays in state 0. Others go to 32 if they are the
                // keeper, to 16 if their side attacks, and to 17 otherwise. States 1 and 2 open
                // with the same hand-off.
                if (GameState.controlledPlayer != this) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                    break;
                }
                // Outside matchPhase 3, a unit whose side lost the attack goes to state 1, and one
                // whose ball is no longer within 960 goes to state 2.
                if (GameState.matchPhase != 3) {
                    if (GameState.attackingSide != this.side) {
                        setAction(1, true);
                        break;
                    }
                    if ((this.ballFlags & 2) == 0) {
                        setAction(2, true);
                        break;
                    }
                }
                // -1 allows every input result, so from here the controlled unit can pass, shoot,
                // cross, start a one-two or slide.
                readControls(-1);
                applyKeyMove();
                updateRunSpeed();
                // In matchPhase 3 the keys still steer, but no ball action may start; the input
                // stage is forced back to idle.
                if (GameState.matchPhase == 3) {
                    controlState = 1;
                    break;
                }
                // tryPrimaryAction carries out the input stage. When it starts nothing, the unit
                // dribbles toward the ball.
                if (!tryPrimaryAction(this.state)) {
                    int targetY = this.ballDy;
                    if (controlState == 512 && planDx * FixedMath.cos(this.angle) + planDy * FixedMath.sin(this.angle)
                            < -(planDist * FACING_LIMIT)) {
                        if (planDy > 0) {
                            targetY -= 120;
                        } else {
                            targetY += 120;
                        }
                        if (this.side == 0) {
                            setFacePoint(13440, 0);
                        } else {
                            setFacePoint(-13440, 0);
                        }
                        // Clearing bit 4 here means the movement pass below does not brake this
                        // frame, so the unit can come round toward the goal.
                        this.ballFlags &= ~4;
                    }
                    // A relative aim on the ball offset makes the unit run at runSpeed straight
                    // for the ball.
                    setAim(this.ballDx, targetY, false, false);
                }
                break;
            }
            case 1: {
                // Same hand-off as state 0 for units that are not controlled.
                if (GameState.controlledPlayer != this) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                    break;
                }
                // A ball at height 384 or above is left to state 2.
                if (TrackCamera.ballZ >= 384) {
                    setAction(2, true);
                    break;
                }
                // A tackle key (a double press in one-button mode, or a release of key 2
                // otherwise) tries a tackle first and resets the input stage on success.
                if ((GameState.oneButtonControls && (GameCanvas.doublePressed & 1) != 0
                        || !GameState.oneButtonControls && (GameCanvas.keysReleased & 2) != 0) && tryTackle(2)) {
                    controlState = 1;
                    break;
                }
                // With no fire key held the unit only traps a controllable ball, or otherwise
                // walks where the keys point.
                if (GameState.oneButtonControls && (GameCanvas.keyState & 1) == 0 || !GameState.oneButtonControls && (GameCanvas.keyState & 3) == 0) {
                    if (!stopBall(0)) {
                        applyKeyMove();
                        updateRunSpeed();
                    }
                    break;
                }
                // The opponent who touched the ball last still has it close, so the unit tries a
                // tackle or slide first, then runs to where the carrier can be cut off.
                if (GameState.lastTouch != null && GameState.lastTouch.side != this.side && !GameState.lastTouch.outOfPlay
                        && (GameState.lastTouch.ballFlags & 2) != 0) {
                    if (!GameState.oneButtonControls && (GameCanvas.keyState & 2) != 0 && this.ballDist < 540 && tryTackle(2)
                            || trySlide(2)) {
                        break;
                    }
                    // Solve for the time at which the carrier can be intercepted.
                    int dx = GameState.lastTouch.posX - this.posX;
                    int dy = GameState.lastTouch.posY - this.posY;
                    // 27556 is 166 squared, the runSpeed set further down when the carrier is
                    // far away. So quadA is the carrier's squared speed minus that squared rate,
                    // and time solves quadA·t² + quadB·t + quadC = 0 over the offset dx, dy. All
                    // three terms are shifted right by 8 alike, which leaves the roots as they
                    // are.
                    int quadA = GameState.lastTouch.velX * GameState.lastTouch.velX
                            + GameState.lastTouch.velY * GameState.lastTouch.velY - 27556 >> 8;
                    int quadB = GameState.lastTouch.velX * dx + GameState.lastTouch.velY * dy >> 8;
                    int quadC = dx * dx + dy * dy >> 8;
                    int time;
                    // quadA 0 leaves a linear equation; with quadB also 0 no time exists and -1
                    // marks that.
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
                    if (time > 0) {
                        targetX = GameState.lastTouch.posX + GameState.lastTouch.velX * time - this.posX;
                        targetY = GameState.lastTouch.posY + GameState.lastTouch.velY * time - this.posY;
                    } else {
                        targetX = this.ballDx;
                        targetY = this.ballDy;
                    }
                    int relX = GameState.lastTouch.posX - this.posX;
                    int relY = GameState.lastTouch.posY - this.posY;
                    if (GameState.lastTouch.ballDx * relX + GameState.lastTouch.ballDy * relY > 0
                            && GameState.lastTouch.ballDist != 0) {
                        // The 51200 / ballDist factor divides out the length of the carrier's aim
                        // vector. When ballDist equals that length the sidestep is 51200 >> 8 = 200
                        // units across the aim, whatever the distance: ballDist 1024 gives offset 50,
                        // and 1024 · 50 >> 8 = 200. The cross-product test below picks the side,
                        // and ballDist != 0 above guards the division.
                        int offset = 51200 / GameState.lastTouch.ballDist;
                        if (GameState.lastTouch.ballDx * relY < GameState.lastTouch.ballDy * relX) {
                            targetX -= GameState.lastTouch.ballDy * offset >> 8;
                            targetY += GameState.lastTouch.ballDx * offset >> 8;
                        } else {
                            targetX += GameState.lastTouch.ballDy * offset >> 8;
                            targetY -= GameState.lastTouch.ballDx * offset >> 8;
                        }
                    }
                    setAim(targetX, targetY, false, false);
                    // Near the cut-off point the unit drops to speedCapRow[0] instead of
                    // sprinting.
                    if (FixedMath.length(targetX, targetY) < 1024) {
                        this.runSpeed = GameState.speedCapRow[0];
                    } else {
                        this.runSpeed = 166;
                    }
                } else {
                    if (stopBall(0)) {
                        break;
                    }
                    // The side's ball chaser runs to the chase point from chaseInfo, absolute in x
                    // only and so without braking. Any other unit runs straight at the ball.
                    if (GameState.ballChasers[this.side] == this) {
                        setAim(GameState.chaseInfo[this.side][0], GameState.chaseInfo[this.side][1], true, false);
                    } else {
                        setAim(this.ballDx, this.ballDy, false, false);
                    }
                    this.runSpeed = 166;
                }
                // Chasing costs fitness every frame on top of the running drain.
                adjustFitness(-5);
                break;
            }
            case 2: {
                // Same hand-off as state 0 for units that are not controlled.
                if (GameState.controlledPlayer != this) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                    break;
                }
                // matchPhase 3 takes the controlled unit back to state 0.
                if (GameState.matchPhase == 3) {
                    setAction(0, true);
                    break;
                }
                // When the side's chaser is the keeper, the outfield unit drops back to state 1.
                if (GameState.ballChasers[this.side] != null && (GameState.ballChasers[this.side].roleBit & 1) != 0) {
                    setAction(1, true);
                    break;
                }
                // tryBlockFlank may start block move 22, which resumes in state 16.
                if (!tryBlockFlank(16)) {
                    // When the other side's chase flag is 1 and the ball is low, the unit switches
                    // to defending in state 1.
                    if (GameState.chaseInfo[1 - this.side][5] == 1 && TrackCamera.ballZ < 384) {
                        setAction(1, true);
                        break;
                    }
                    readControls(-1);
                    // While charging or releasing a shot with the ball ahead, the unit faces
                    // halfway between the ball and the goal, because the two unit vectors are
                    // added.
                    if ((this.ballFlags & 1) != 0 && (controlState == 256 || controlState == 512)) {
                        int goalX;
                        if (this.side == 0) {
                            goalX = 13440;
                        } else {
                            goalX = -13440;
                        }
                        int ballAngle = FixedMath.atan2(TrackCamera.ballX - this.posX, TrackCamera.ballY - this.posY);
                        int goalAngle = FixedMath.atan2(goalX - this.posX, 0 - this.posY);
                        setFacePoint(this.posX + FixedMath.cos(ballAngle) + FixedMath.cos(goalAngle),
                                this.posY + FixedMath.sin(ballAngle) + FixedMath.sin(goalAngle));
                    } else {
                        this.steerMode = 2;
                    }
                    // stopBall is tried only in the listed input stages. tryPrimaryAction then
                    // runs whenever no trap happened.
                    if ((controlState != 1 && controlState != 2 && controlState != 32 && controlState != 256 || !stopBall(0))
                            && !tryPrimaryAction(0)) {
                        this.runSpeed = 166;
                        // Idle with direction keys held: if the keys point toward the ball on
                        // either axis (a neutral key counts as pointing to positive x or y), the
                        // unit aims straight at the ball and skips its run.
                        if (controlState == 1 && (GameCanvas.keyState & 0x3c) != 0) {
                            int inputX = 0;
                            int inputY = 0;
                            if ((GameCanvas.keyState & negXKeyMask) != 0) {
                                inputX = -256;
                            } else if ((GameCanvas.keyState & posXKeyMask) != 0) {
                                inputX = 256;
                            }
                            if ((GameCanvas.keyState & 0x10) != 0) {
                                inputY = 256;
                            } else if ((GameCanvas.keyState & 0x20) != 0) {
                                inputY = -256;
                            }
                            if ((this.ballDx > 0) ^ (inputX < 0) || (this.ballDy > 0) ^ (inputY < 0)) {
                                setAim(TrackCamera.ballX, TrackCamera.ballY, true, true);
                                break;
                            }
                        }
                        // makeRun takes over when this unit is the runner. Otherwise the chaser
                        // heads for its chase point and the others for the ball.
                        if (!makeRun()) {
                            if (GameState.ballChasers[this.side] == this) {
                                setAim(GameState.chaseInfo[this.side][0], GameState.chaseInfo[this.side][1], true, true);
                                break;
                            }
                            setAim(TrackCamera.ballX, TrackCamera.ballY, true, true);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Keys turn baseAngle 4 units a frame, within limits that depend on the signs of
                // posX and posY.
                if ((GameCanvas.keyState & negXKeyMask) != 0) {
                    if (this.posY > 0) {
                        if (this.posX < 0 && baseAngle < 192 || this.posX > 0 && baseAngle < 224) {
                            baseAngle += 4;
                        }
                    } else if (this.posX < 0 && baseAngle > 64 || this.posX > 0 && baseAngle > 32) {
                        baseAngle -= 4;
                    }
                } else if ((GameCanvas.keyState & posXKeyMask) != 0) {
                    if (this.posY > 0) {
                        if (this.posX < 0 && baseAngle > 160 || this.posX > 0 && baseAngle > 192) {
                            baseAngle -= 4;
                        }
                    } else if (this.posX < 0 && baseAngle < 96 || this.posX > 0 && baseAngle < 64) {
                        baseAngle += 4;
                    }
                }
                // The aim stands 512 behind (ballX, ballY) along baseAngle, taking cos at its full
                // scale of 256 as the >> 8 does.
                setAim(TrackCamera.ballX - (512 * FixedMath.cos(baseAngle) >> 8),
                        TrackCamera.ballY - (512 * FixedMath.sin(baseAngle) >> 8), true, true);
                if (GameState.phaseStep >= 3 && GameCanvas.messageTimer == 0) {
                    // While no clearanceMask bit is set, the timer stays at 9. Once one is set, input
                    // is still polled for 9 more frames and then not again until all bits clear.
                    // States 4 and 5 follow the same pattern, and 4 also waits on lineMask and
                    // outsideMask.
                    if (clearanceMask == 0) {
                        this.idleTimer = 9;
                    } else {
                        if (this.idleTimer == 0) {
                            break;
                        }
                        this.idleTimer--;
                    }
                    readControls(68);
                    // The pass result starts kick 0 (passToBest). The long input starts kick 3, a
                    // kickAhead along the turned angle.
                    if (controlState == 4) {
                        requestKick(19, 0);
                        break;
                    }
                    if (controlState == 64) {
                        requestKick(19, 3);
                    }
                }
                break;
            }
            case 4: {
                // Waits for messages to end. Once they have, input is read for up to 9 frames
                // while any unit is still pushed by a line or the clearance radius or is outside.
                if (GameCanvas.messageTimer == 0) {
                    if (lineMask == 0 && clearanceMask == 0 && outsideMask == 0) {
                        this.idleTimer = 9;
                    } else {
                        if (this.idleTimer == 0) {
                            break;
                        }
                        this.idleTimer--;
                    }
                    readControls(4);
                    if (controlState == 4) {
                        if (this.side == 0) {
                            // A short fixed kick of (58, 141), mirrored for side 1; kickFlat
                            // always resumes in state 24.
                            kickFlat(58, 141, 0, 24);
                            break;
                        }
                        kickFlat(-58, -141, 0, 24);
                    }
                }
                break;
            }
            case 5: {
                // The holder keeps turning toward the controlled unit while waiting for input.
                setChaseTarget(GameState.controlledPlayer);
                if (clearanceMask == 0) {
                    this.idleTimer = 9;
                } else {
                    if (this.idleTimer == 0) {
                        break;
                    }
                    this.idleTimer--;
                }
                readControls(68);
                if (controlState == 4) {
                    // The pass result chips to the controlled unit. The long input kicks straight
                    // ahead with a power from 192 upward.
                    chipTo(GameState.controlledPlayer, false, 29);
                    break;
                }
                if (controlState == 64) {
                    // kickCharge 0 gives a power of 192, and 256 gives 192 + 277 = 469.
                    kickAhead(712, 192 + (kickCharge * 277 >> 8), 29);
                }
                break;
            }
            case 6: {
                // matchPhase 2 returns the unit to state 0.
                if (GameState.matchPhase == 2) {
                    setAction(0, true);
                    break;
                }
                // Rate from the keys: 0 with none held, 166 on a double press, and otherwise at
                // least 125.
                if ((GameCanvas.heldDirection & 0x3c) == 0) {
                    this.runSpeed = 0;
                } else if ((GameCanvas.doublePressed & 0x3c) != 0) {
                    this.runSpeed = 166;
                } else if (this.runSpeed < 125) {
                    this.runSpeed = 125;
                }
                if ((GameCanvas.heldDirection & 0x3c) != 0) {
                    int moveX;
                    // A move in x is allowed only while the unit stays within 2560 of the ball on
                    // that side.
                    if ((GameCanvas.heldDirection & negXKeyMask) != 0 && this.posX > TrackCamera.ballX - 2560) {
                        moveX = -256;
                    } else if ((GameCanvas.heldDirection & posXKeyMask) != 0 && this.posX < TrackCamera.ballX + 2560) {
                        moveX = 256;
                    } else {
                        moveX = 0;
                    }
                    int moveY;
                    if ((GameCanvas.heldDirection & 0x20) != 0) {
                        moveY = -256;
                    } else if ((GameCanvas.heldDirection & 0x10) != 0) {
                        moveY = 256;
                    } else {
                        moveY = 0;
                    }
                    setAim(moveX, moveY, false, false);
                }
                break;
            }
            case 7: {
                // The penalty taker shoots when the shot input is released, once messages are
                // over.
                if (GameCanvas.messageTimer == 0) {
                    readControls(512);
                    if (controlState == 512) {
                        // shotTaken lets the keeper start moving along his line.
                        shotTaken = true;
                        requestKick(19, 5);
                    }
                }
                break;
            }
            case 8: {
                int goalDx;
                if (this.side == 0) {
                    // goalDx is the ball's x offset from the goal being attacked.
                    goalDx = TrackCamera.ballX - 13440;
                } else {
                    goalDx = TrackCamera.ballX + 13440;
                }
                int newAngle = baseAngle;
                // Which keys turn baseAngle depends on whether the ball is wide of the goal in y
                // or level with it, and on the side.
                if (TrackCamera.ballY > 0 && FixedMath.abs(goalDx) < TrackCamera.ballY) {
                    if ((GameCanvas.keyState & negXKeyMask) != 0) {
                        newAngle += 8;
                    } else if ((GameCanvas.keyState & posXKeyMask) != 0) {
                        newAngle -= 8;
                    }
                } else if (TrackCamera.ballY < 0 && FixedMath.abs(goalDx) < -TrackCamera.ballY) {
                    if ((GameCanvas.keyState & negXKeyMask) != 0) {
                        newAngle -= 8;
                    } else if ((GameCanvas.keyState & posXKeyMask) != 0) {
                        newAngle += 8;
                    }
                } else if (this.side == 0) {
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        newAngle += 8;
                    } else if ((GameCanvas.keyState & 0x10) != 0) {
                        newAngle -= 8;
                    }
                } else if ((GameCanvas.keyState & 0x20) != 0) {
                    newAngle -= 8;
                } else if ((GameCanvas.keyState & 0x10) != 0) {
                    newAngle += 8;
                }
                int cos = FixedMath.cos(newAngle);
                int sin = FixedMath.sin(newAngle);
                // A new angle is kept only while it points from (ballX, ballY) toward the goal at
                // ±13440 within 32 angle units. The aim then lies 1024 behind that point, since
                // cos << 10 >> 8 is cos · 4.
                if (goalDx * cos + TrackCamera.ballY * sin < -FixedMath.cos(32) * FixedMath.length(goalDx, TrackCamera.ballY)) {
                    setAim(TrackCamera.ballX - (cos << 10 >> 8), TrackCamera.ballY - (sin << 10 >> 8), true, true);
                    baseAngle = newAngle;
                }
                if (GameState.phaseStep >= 3 && GameCanvas.messageTimer == 0) {
                    // 580 allows pass, long ball and shot (0x4, 0x40 and 0x200).
                    readControls(580);
                    if (controlState == 4) {
                        requestKick(19, 8);
                        break;
                    }
                    if (controlState == 64) {
                        requestKick(19, 9);
                        break;
                    }
                    if (controlState == 512) {
                        requestKick(19, 7);
                    }
                }
                break;
            }
            case 9: {
                int sin = FixedMath.sin(baseAngle);
                // baseAngle may swing only while its sine stays within sinSmall either way, that is,
                // within 16 angle units of the x axis.
                if ((GameCanvas.keyState & 0x10) != 0 && sin > -sinSmall) {
                    if (this.side != 0) {
                        baseAngle += 4;
                    } else {
                        baseAngle -= 4;
                    }
                } else if ((GameCanvas.keyState & 0x20) != 0 && sin < sinSmall) {
                    if (this.side == 0) {
                        baseAngle += 4;
                    } else {
                        baseAngle -= 4;
                    }
                }
                // 240 · cos >> 6 puts the aim 960 behind (ballX, ballY) with cos at 256.
                setAim(TrackCamera.ballX - (240 * FixedMath.cos(baseAngle) >> 6),
                        TrackCamera.ballY - (240 * FixedMath.sin(baseAngle) >> 6), true, true);
                // 516 allows pass and shot (0x4 and 0x200).
                readControls(516);
                if (controlState == 4) {
                    requestKick(19, 0);
                    break;
                }
                if (controlState == 512) {
                    requestKick(19, 1);
                }
                break;
            }
            case 10: {
                // Counts the frames the keeper has held the ball; the controlled keeper may act
                // for 72 of them.
                this.idleTimer++;
                if (GameState.controlledPlayer == this && this.idleTimer <= 72) {
                    if ((GameCanvas.keyState & negXKeyMask) != 0) {
                        // The keeper may walk along x only inside his own area: side 0 between
                        // -12672 and -10624, side 1 between 10624 and 12672.
                        if (this.side == 0 && this.posX > -12672 || this.side == 1 && this.posX > 10624) {
                            setAim(this.posX - 256, this.posY, true, true);
                        }
                    } else if ((GameCanvas.keyState & posXKeyMask) != 0
                            && (this.side == 0 && this.posX < -10624 || this.side == 1 && this.posX < 12672)) {
                        setAim(this.posX + 256, this.posY, true, true);
                    }
                    // The keeper can release the ball by input only in matchPhase 8.
                    if (GameState.matchPhase == 8) {
                        readControls(516);
                        if (controlState == 4) {
                            // A pass with the ball's current height as peak and speed cap 298,
                            // falling back to a kick ahead, resuming in keeper state 32.
                            passToBest(TrackCamera.ballZ, 298, 0, 32);
                            break;
                        }
                        if (controlState == 512) {
                            int power;
                            int reach;
                            // power passes 533 once kickCharge reaches 100, because 100 · 384 >> 8 =
                            // 150 gives 534. From there reach is 2000, below it 1100; action 1 of
                            // state 19 uses the same rule.
                            if ((power = 384 + (kickCharge * 384 >> 8)) > 533) {
                                reach = 2000;
                            } else {
                                reach = 1100;
                            }
                            longBall(reach, power, 32);
                        }
                    }
                    break;
                }
                // Once the time runs out, or when another unit is controlled, state 35 takes over
                // and the AI releases the ball.
                setAction(35, true);
                break;
            }
            case 11: {
                // Once shotTaken is set, the unit may only approach (forceMask -2) toward x =
                // -13184 for side 0 or 13184 for side 1, on y = 0.
                if (shotTaken) {
                    this.forceMask = -2;
                    if (this.side == 0) {
                        setAim(-13184, 0, true, true);
                    } else {
                        setAim(13184, 0, true, true);
                    }
                }
                // Before the kick, key 0x10 picks dive 1 or 2 and key 0x20 picks dive 3 or 4.
                if (GameState.lastTouch == null) {
                    if ((GameCanvas.keysPressed & 0x10) != 0) {
                        diveChoice = 1 + FixedMath.random(2);
                        break;
                    }
                    if ((GameCanvas.keysPressed & 0x20) != 0) {
                        diveChoice = 3 + FixedMath.random(2);
                    }
                    break;
                }
                // With no dive picked the keeper tracks the ball for idleTimer frames, then
                // returns to keeper state 32.
                if (diveChoice == 0) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        trackPenaltyBall();
                        break;
                    }
                    setAction(32, true);
                    break;
                }
                // aimAngle lies a quarter turn off the facing, on one side or the other by dive
                // pick and side.
                if ((diveChoice == 1 || diveChoice == 2) ^ (this.side == 0)) {
                    this.aimAngle = this.angle - 64 & 0xff;
                } else {
                    this.aimAngle = this.angle + 64 & 0xff;
                }
                this.aimScale = 256;
                // Passing 38 as the resume argument makes playMove keep the current state, so the
                // keeper comes back to state 11 after the dive.
                switch (diveChoice) {
                    case 1:
                        playMove(38, 34, 38);
                        break;
                    case 2:
                        playMove(38, 33, 38);
                        break;
                    case 3:
                        playMove(38, 35, 38);
                        break;
                    case 4:
                        playMove(38, 32, 38);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                if (GameState.phaseStep >= 1) {
                    // Wait until the neighbours ahead in the line have moved on, then walk the waypoints.
                    int remaining = walkOutOrder.length;
                    Match neighbour;
                    // The scan walks walkOutOrder from its end, so it checks the units at offsets 10,
                    // 0, 1, ..., 9 from sideBase in pitchPlayers. This unit walks only when every unit
                    // checked before it is outOfPlay or has walkOutStep 2 or more. Otherwise the
                    // loop ends with no move this frame, so offset 10 walks first, then 0, 1 and
                    // so on.
                    do {
                        int previous = remaining;
                        remaining = previous - 1;
                        if (previous <= 0 || (neighbour = GameState.pitchPlayers[this.sideBase + walkOutOrder[remaining]]) == this) {
                            if (this.walkOutStep != walkOutPath[this.side].length) {
                                if (this.walkOutStep == 0) {
                                    // On its first walking frame the unit jumps to waypoint 0 and
                                    // may only approach, because forceMask -2 keeps force bit 1
                                    // alone.
                                    this.posX = walkOutPath[this.side][this.walkOutStep][0];
                                    this.posY = walkOutPath[this.side][this.walkOutStep][1];
                                    this.forceBits = 1;
                                    this.forceMask = -2;
                                    this.runSpeed = 125;
                                }
                                // A waypoint is reached within 125 on both axes. With 4 waypoints
                                // per side, walkOutStep runs from 0 to 4, and the final aim is
                                // set once, on the frame it reaches 4.
                                if (FixedMath.abs(this.posX - walkOutPath[this.side][this.walkOutStep][0]) < 125
                                        && FixedMath.abs(this.posY - walkOutPath[this.side][this.walkOutStep][1]) < 125) {
                                    this.walkOutStep++;
                                    if (this.walkOutStep < walkOutPath[this.side].length) {
                                        setAim(walkOutPath[this.side][this.walkOutStep][0],
                                                walkOutPath[this.side][this.walkOutStep][1], true, true);
                                        break;
                                    }
                                    if (this.side == 0) {
                                        // The final x follows this unit's index in walkOutOrder, with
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
                    } while (neighbour.outOfPlay || neighbour.walkOutStep >= 2);
                }
                break;
            }
            case 13: {
                // The carrier state. The controlled unit goes to 0, and a unit that no longer has
                // the last touch falls back to 16 or 17.
                if (GameState.controlledPlayer == this) {
                    setAction(0, true);
                    break;
                }
                if (GameState.lastTouch != this) {
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                    break;
                }
                // In matchPhase 3 the carrier stands still.
                if (GameState.matchPhase == 3) {
                    this.runSpeed = 0;
                    break;
                }
                if (GameState.matchPhase != 9) {
                    // idleTimer counts up from the negative delay set on entry, so decisions begin
                    // when it reaches 0.
                    this.idleTimer++;
                    // threats holds one band bit and one pressure bit from getThreatFlags.
                    int threats = getThreatFlags();
                    // hasPartner: the away pass target is a teammate other than this unit.
                    boolean hasPartner = GameState.awayPassTarget != null && GameState.awayPassTarget != this
                            && GameState.awayPassTarget.side == this.side;
                    // Only side 1 decides by itself here. It acts once the entry delay has passed,
                    // or earlier when pressed deep in its own half (0x100).
                    if ((this.idleTimer >= 0 || (threats & 0x100) != 0) && this.side != 0) {
                        boolean fresh;
                        int passMode;
                        // 8388607 (2^23 - 1) is written to idleTimer when the unit stops with
                        // ballFlags bit 4. Later increments keep it at or above that value, so
                        // fresh stays false for the rest of the state and urgent, flankFree and
                        // pressed all become true.
                        if (fresh = this.idleTimer < 8388607) {
                            passMode = 2;
                        } else {
                            passMode = 1;
                        }
                        boolean urgent = !(fresh && (threats & 0x100) == 0);
                        boolean flankFree = !(fresh && (threats & 0x20) != 0);
                        boolean pressed = !(fresh && (threats & 0x40) == 0);
                        // Band 1, deep in the own half: clear upfield when urgent, otherwise pass
                        // to the partner or to any teammate with a clear plan.
                        if ((threats & 1) != 0) {
                            Match teammate;
                            if (urgent && pursue(16) || (hasPartner
                                    && (passTo(GameState.awayPassTarget, 0, 597, fresh, 16)
                                            || throughBallTo(GameState.awayPassTarget, true, 16))
                                    || (teammate = findPassTarget(0, 597, true, true)) != null
                                            && (passTo(teammate, 0, 597, fresh, 16) || throughBallTo(teammate, true, 16)))) {
                                break;
                            }
                        } else if ((threats & 2) != 0) {
                            Match teammate;
                            if (hasPartner && (throughBallTo(GameState.awayPassTarget, true, 16)
                                    || passTo(GameState.awayPassTarget, 0, 597, true, 16))
                                    || ((teammate = findPassTarget(0, 597, true, true)) != null
                                            && (throughBallTo(teammate, true, 16) || pressed && oneTwoWith(teammate, true, 16))
                                            || passToBest(0, 597, 2, 16) || pressed && passToBest(1100, 597, passMode, 16)
                                            || flankFree && this.speed >= 83 && ((this.side == 1) ^ (this.velX < 0))
                                                    && passToBest(1100, 597, 1, 16))) {
                                break;
                            }
                        } else if ((threats & 4) != 0) {
                            Match teammate;
                            if (GameState.crossTargets[this.side] != null && GameState.crossTargets[this.side] != this
                                    && returnOneTwo(16)
                                    || hasPartner && (throughBallTo(GameState.awayPassTarget, true, 16)
                                            || passTo(GameState.awayPassTarget, 0, 597, true, 16))
                                    || ((teammate = findPassTarget(0, 597, true, true)) != null
                                            && (throughBallTo(teammate, true, 16) || pressed && oneTwoWith(teammate, true, 16))
                                            || passToBest(0, 597, 2, 16) || pressed && passToBest(1100, 597, passMode, 16))) {
                                break;
                            }
                        } else if ((threats & 8) != 0) {
                            Match teammate;
                            if (hasPartner && (throughBallTo(GameState.awayPassTarget, true, 16)
                                    || passTo(GameState.awayPassTarget, 0, 597, true, 16))
                                    || (teammate = findPassTarget(0, 597, true, true)) != null
                                            && (throughBallTo(teammate, true, 16) || oneTwoWith(teammate, true, 16))
                                    || (passToBest(0, 597, 2, 16) || flankFree && passToBest(1100, 597, passMode, 16)
                                            || pressed && this.attributes[3] >= 12 && tryRandomShot(true, 1024, 16))) {
                                break;
                            }
                        } else if ((threats & 0x10) != 0) {
                            if (tryRandomShot(true, 0, 16)) {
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
                                    // The cross needs the facing toward the attacked goal with
                                    // |sin| < 2 |cos|, that is within about 63 degrees of the x
                                    // axis.
                                    crossed = (this.side == 1) == (cos < 0) && FixedMath.abs(sin) < FixedMath.abs(cos << 1)
                                            ? kickIntoSpace(15) : false;
                                }
                                if (crossed) {
                                    break;
                                }
                            }
                            Match teammate;
                            if (hasPartner && (throughBallTo(GameState.awayPassTarget, true, 16)
                                    || passTo(GameState.awayPassTarget, 1100, 597, true, 16))
                                    || ((teammate = findPassTarget(0, 597, true, true)) != null
                                            && throughBallTo(teammate, true, 16)
                                            || (flankFree || FixedMath.abs(this.posX) > 10624
                                                    && FixedMath.abs(this.posY) < 2345) && tryRandomShot(true, -1, 16))) {
                                break;
                            }
                        }
                    }
                    // 9 · cos, with cos up to 256, looks about 2304 ahead. If that point leaves
                    // the pitch, or an opponent presses from ahead, the carrier slows to 125.
                    if (FixedMath.abs(this.posX + 9 * FixedMath.cos(this.angle)) <= 13440
                            && FixedMath.abs(this.posY + 9 * FixedMath.sin(this.angle)) <= 8704 && (threats & 0x40) == 0) {
                        this.runSpeed = 166;
                    } else {
                        this.runSpeed = 125;
                    }
                    // A dodge keeps the ball, so the unit comes back to this state 13.
                    if (!trySlide(13)) {
                        // With the ball under control the carrier stops, faces the goal or a
                        // teammate, and sets idleTimer to its cap.
                        if ((this.ballFlags & 4) != 0) {
                            this.runSpeed = 0;
                            if ((threats & 0x10) != 0) {
                                if (this.side == 0) {
                                    setFacePoint(13440, 0);
                                } else {
                                    setFacePoint(-13440, 0);
                                }
                            } else if (hasPartner) {
                                setChaseTarget(GameState.awayPassTarget);
                            } else {
                                setChaseTarget(findPassTarget(1100, 597, false, false));
                            }
                            this.idleTimer = 8388607;
                            break;
                        }
                        this.steerMode = 2;
                        // Dribbles toward the chase point if this unit is the chaser, otherwise
                        // toward the ball, both as relative aims.
                        if (GameState.ballChasers[this.side] == this) {
                            setAim(GameState.chaseInfo[this.side][0] - this.posX,
                                    GameState.chaseInfo[this.side][1] - this.posY, false, false);
                            break;
                        }
                        setAim(this.ballDx, this.ballDy, false, false);
                    }
                }
                break;
            }
            case 14: {
                if (GameState.controlledPlayer == this) {
                    setAction(0, true);
                    break;
                }
                if (GameState.lastTouch == this) {
                    setAction(13, true);
                    break;
                }
                // Only the side's chaser stays in state 14.
                if (GameState.ballChasers[this.side] != this) {
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                    break;
                }
                // While a keeper holds the ball the unit waits, and the delay keeps restarting.
                if (TrackCamera.holder != null && (TrackCamera.holder.roleBit & 1) != 0) {
                    this.idleTimer = GameState.sideSettings[this.side][8];
                    break;
                }
                // After an opposing kick the unit waits sideSettings[side][9] frames.
                if (GameState.lastKicker != null && GameState.lastKicker.side != this.side
                        && lastKickFrame + GameState.sideSettings[this.side][9] > GameCanvas.frameCount) {
                    break;
                }
                // With the ball not ahead, the unit stops and turns toward it.
                if ((this.ballFlags & 1) == 0) {
                    this.runSpeed = 0;
                    this.steerMode = 2;
                    break;
                }
                // Closing down an opposing carrier who still has the ball close.
                if (GameState.lastTouch != null && GameState.lastTouch.side != this.side && !GameState.lastTouch.outOfPlay
                        && (GameState.lastTouch.ballFlags & 2) != 0) {
                    // While idleTimer runs the unit takes position off the carrier. Once it
                    // reaches 0 the unit tries to win the ball.
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        int ownGoalX;
                        if (this.side == 0) {
                            ownGoalX = -13440;
                        } else {
                            ownGoalX = 13440;
                        }
                        int relX = GameState.lastTouch.posX - this.posX;
                        int relY = GameState.lastTouch.posY - this.posY;
                        // The product of the own-goal-to-carrier vector and the unit-to-carrier
                        // vector is positive when the unit stands on the goal side of the carrier.
                        if ((GameState.lastTouch.posX - ownGoalX) * relX + GameState.lastTouch.posY * relY > 0) {
                            int facing;
                            // If the carrier's aim points away from this unit, the unit returns to
                            // its chaseInfo point when more than 1024 out, and otherwise stops.
                            if ((facing = GameState.lastTouch.ballDx * relX + GameState.lastTouch.ballDy * relY) > 0) {
                                if (this.ballDist > 1024) {
                                    setAim(GameState.chaseInfo[this.side][0], GameState.chaseInfo[this.side][1], true, true);
                                    this.runSpeed = 125;
                                    this.idleTimer = GameState.sideSettings[this.side][8];
                                    break;
                                }
                                this.runSpeed = 0;
                                break;
                            }
                            int scaledDistance = FixedMath.length(relX, relY) * GameState.lastTouch.ballDist >> 8;
                            // Taking ballDist as the length of the carrier's aim, this holds when
                            // that aim points back at this unit within 32 angle units; the unit
                            // then waits where it is.
                            if (facing < -FixedMath.cos(32) * scaledDistance) {
                                this.runSpeed = 0;
                                break;
                            }
                            // Otherwise the unit stands sideSettings[side][7] ahead of the carrier
                            // along the carrier's angle, and idleTimer restarts from
                            // sideSettings[side][8].
                            int offsetX = FixedMath.cos(GameState.lastTouch.angle) * GameState.sideSettings[this.side][7] >> 8;
                            int offsetY = FixedMath.sin(GameState.lastTouch.angle) * GameState.sideSettings[this.side][7] >> 8;
                            setAim(GameState.lastTouch.posX + offsetX, GameState.lastTouch.posY + offsetY, true, true);
                            this.runSpeed = 125;
                            this.idleTimer = GameState.sideSettings[this.side][8];
                            break;
                        }
                    }
                    // The ternary calls trySlide only when the test before the ? holds.
                    if (!(rollReady(2) && ((this.ballFlags & 4) != 0 || GameState.lastTouch == null
                            || GameState.lastTouch.speed <= 0) ? trySlide(15) : false)) {
                        // tryTackle runs only when every listed condition holds, and
                        // stopBall(13) runs only when no tackle was made.
                        if (!(this.side != 0 && GameState.chaseInfo[1 - this.side][5] != 0 && this.ballDist <= 540
                                && TrackCamera.ballZ <= 72
                                && lastKickFrame + GameState.sideSettings[this.side][11] <= GameCanvas.frameCount
                                && rollReady(2)
                                && FixedMath.cos(this.angle) * this.ballDx + FixedMath.sin(this.angle) * this.ballDy
                                        >= 32 * this.ballDist ? tryTackle(15) : false)
                                && !stopBall(13)) {
                            int targetX = this.ballDx;
                            int targetY = this.ballDy;
                            int relX = GameState.lastTouch.posX - this.posX;
                            int relY = GameState.lastTouch.posY - this.posY;
                            if (GameState.lastTouch.ballDx * relX + GameState.lastTouch.ballDy * relY > 0
                                    && GameState.lastTouch.ballDist != 0) {
                                int offset = 51200 / GameState.lastTouch.ballDist;
                                if (GameState.lastTouch.ballDx * relY < GameState.lastTouch.ballDy * relX) {
                                    targetX -= GameState.lastTouch.ballDy * offset >> 8;
                                    targetY += GameState.lastTouch.ballDx * offset >> 8;
                                } else {
                                    targetX += GameState.lastTouch.ballDy * offset >> 8;
                                    targetY -= GameState.lastTouch.ballDx * offset >> 8;
                                }
                            }
                            setAim(targetX, targetY, false, false);
                            this.runSpeed = GameState.sideSettings[this.side][6];
                            adjustFitness(-5);
                        }
                    }
                    break;
                }
                // With the carrier gone or no longer close, the unit moves to state 15.
                setAction(15, true);
                break;
            }
            case 15: {
                // A keeper in state 15 returns to keeper state 32.
                if ((this.roleBit & 1) != 0) {
                    setAction(32, true);
                    break;
                }
                if (GameState.controlledPlayer == this) {
                    setAction(2, true);
                    break;
                }
                // A flank block or a trap ends the frame here.
                if (!tryBlockFlank(16) && !stopBall(13)) {
                    if (GameState.ballChasers[this.side] != this) {
                        if (GameState.attackingSide == this.side) {
                            setAction(16, true);
                            break;
                        }
                        setAction(17, true);
                        break;
                    }
                    if (!makeRun() && (GameState.lastKicker == null || GameState.lastKicker.side == this.side
                            || lastKickFrame + GameState.sideSettings[this.side][9] <= GameCanvas.frameCount)) {
                        if (GameState.lastTouch != null && GameState.lastTouch.side != this.side
                                && !GameState.lastTouch.outOfPlay && (GameState.lastTouch.ballFlags & 2) != 0) {
                            setAction(14, true);
                            break;
                        }
                        // Side 1 shoots in band 16, or with a ball at 128 or higher in band 8,
                        // then tries a clearance or a high ball on.
                        if (this.side != 0) {
                            int threats;
                            if (((threats = getThreatFlags()) & 0x10) != 0 || TrackCamera.ballZ >= 128 && (threats & 8) != 0) {
                                int shotMode;
                                if ((threats & 0x10) != 0) {
                                    shotMode = -1;
                                } else {
                                    shotMode = 0;
                                }
                                if (tryRandomShot(true, shotMode, 16)) {
                                    break;
                                }
                            }
                            if ((threats & 0x100) != 0 && pursue(16)
                                    || TrackCamera.ballZ > 384 && passToBest(TrackCamera.ballZ + 256, 384, 1, 16)) {
                                break;
                            }
                        }
                        // Otherwise the unit runs hard to the chase point.
                        setAim(GameState.chaseInfo[this.side][0], GameState.chaseInfo[this.side][1], true, true);
                        this.steerMode = 2;
                        this.runSpeed = 166;
                    }
                }
                break;
            }
            case 16: {
                if (GameState.controlledPlayer == this) {
                    setAction(2, true);
                    break;
                }
                if (GameState.ballChasers[this.side] == this) {
                    setAction(15, true);
                    break;
                }
                if (GameState.attackingSide != this.side) {
                    setAction(17, true);
                    break;
                }
                if (!makeRun()) {
                    // lane is the offside column of this side, a column index in the row of 32.
                    int lane = GameState.offsideColumns[this.side];
                    // gridTile is a cell in rows of 32. The low 5 bits are the column and the
                    // rest is the row start, which is already a multiple of 32.
                    int column = this.gridTile & 0x1f;
                    int row = this.gridTile & ~0x1f;
                    int laneShift;
                    if (this.sideBase == 0) {
                        laneShift = -1;
                    } else {
                        laneShift = 1;
                    }
                    // Once past offsideLines[side] in its attacking direction, the unit is sent back
                    // to its lane column in the same row, shifted one column by sideBase.
                    if (this.side == 0 && this.posX > GameState.offsideLines[this.side]
                            || this.side == 1 && this.posX < GameState.offsideLines[this.side]) {
                        setAimTarget(row + lane + laneShift, false);
                        this.runSpeed = 166;
                        this.forceBits = 1;
                        break;
                    }
                    // Units that are not support runners: attackers look for free cells, and the
                    // others hold their formation lines.
                    if (GameState.supportRunners[0] != this && GameState.supportRunners[1] != this) {
                        if ((this.roleBit & 0xc0) != 0 && GameState.lastTouch != null) {
                            if (this.gridTile != -1) {
                                // Look for a free cell with a better value, first along the row, then across rows.
                                int cell = this.gridTile;
                                boolean acrossRows = false;
                                int step;
                                if (this.sideBase == 0) {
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
                                    if (GameState.crossTargets[this.side] != null) {
                                        limitX = 12032;
                                    } else {
                                        limitX = 10624;
                                    }
                                    // The row scan walks from the current cell toward the row's
                                    // end in the attacking direction and stops at the first free
                                    // cell that has a better value and is not behind the lane
                                    // limit.
                                    for (int candidate = this.gridTile; endCell != candidate; candidate += step) {
                                        // Column 0 lies at x = -14336 and column 31 at 13440, 896
                                        // apart.
                                        int candidateX = (candidate & 0x1f) * 896 - 14336;
                                        if (candidate != this.gridTile && GameState.cellCounts[candidate] <= 0
                                                && (candidateX <= limitX || this.side != 0)
                                                && (candidateX >= -limitX || this.side != 1)) {
                                            short higherValue;
                                            short lowerValue;
                                            int aheadColumn;
                                            int behindColumn;
                                            if (this.side == 0) {
                                                higherValue = GameState.cellValues[candidate];
                                                lowerValue = GameState.cellValues[this.gridTile];
                                                aheadColumn = candidate & 0x1f;
                                                behindColumn = lane - 4;
                                            } else {
                                                higherValue = GameState.cellValues[this.gridTile];
                                                lowerValue = GameState.cellValues[candidate];
                                                aheadColumn = lane + 4;
                                                behindColumn = candidate & 0x1f;
                                            }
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
                                // This unit's byte in formationPoints picks which rows of the same
                                // column are searched. A positive value searches rows 1 to 7
                                // (cells column + 32 to column + 224); otherwise rows 8 to 14 are
                                // searched.
                                if (formationPoints[(this.sideBase + this.teamIndex << 1) + 1] > 0) {
                                    firstCell = column + 32;
                                    lastCell = column + 256;
                                } else {
                                    firstCell = column + 256;
                                    lastCell = column + 512 - 32;
                                }
                                for (int candidate = firstCell; lastCell != candidate; candidate += 32) {
                                    if (candidate != this.gridTile && GameState.cellCounts[candidate] <= 0
                                            && GameState.cellValues[candidate] != GameState.cellValues[cell]
                                            && ((GameState.cellValues[candidate] > GameState.cellValues[cell]) ^ (this.side != 0))) {
                                        cell = candidate;
                                        acrossRows = true;
                                        break;
                                    }
                                }
                                // With no better cell, the unit holds position under the residual
                                // force alone (forceBits 4).
                                if (cell != this.gridTile) {
                                    setAimTarget(cell, acrossRows);
                                    this.forceBits = 1;
                                } else {
                                    this.forceBits = 4;
                                }
                                // Without a cross target, a unit that is at or beyond a point 1280
                                // short of the offside line jogs at 125; otherwise it sprints at
                                // 166.
                                if (GameState.crossTargets[this.side] == null
                                        && (this.side != 0 || this.posX >= GameState.offsideLines[this.side] - 1280)
                                        && (this.side != 1 || this.posX <= GameState.offsideLines[this.side] + 1280)) {
                                    this.runSpeed = 125;
                                } else {
                                    this.runSpeed = 166;
                                }
                            }
                            break;
                        }
                        int targetX;
                        // Defence bit 4 follows formationLines[side][1], midfield bit 0x10 follows
                        // [2], and every other role its own home x.
                        if ((this.roleBit & 4) != 0) {
                            targetX = GameState.formationLines[this.side][1];
                        } else if ((this.roleBit & 0x10) != 0) {
                            targetX = GameState.formationLines[this.side][2];
                        } else {
                            targetX = this.homeX;
                        }
                        setAim(targetX, this.homeY, true, true);
                        // Within 1280 of its spot the unit switches to forceBits 9, approach
                        // plus the external force, at the slow rate 50.
                        if (FixedMath.approxLength(targetX - this.posX, this.homeY - this.posY) < 1280) {
                            this.forceBits = 9;
                            this.runSpeed = 50;
                            break;
                        }
                        this.forceBits = 1;
                        this.runSpeed = 125;
                        break;
                    }
                    // Support runners head for their assigned cell and then hold there under the
                    // residual force.
                    int pressCell;
                    if (GameState.supportRunners[0] == this) {
                        pressCell = GameState.supportCells[0];
                    } else {
                        pressCell = GameState.supportCells[1];
                    }
                    if (this.gridTile != pressCell) {
                        setAimTarget(pressCell, true);
                        // Near the cell, with no cross target and the lead chaser not sprinting,
                        // the runner jogs at 125.
                        if (FixedMath.approxLength(GameState.cellX - this.posX, GameState.cellY - this.posY) < 1280
                                && GameState.crossTargets[this.side] == null && GameState.leadChaser.runSpeed != 166) {
                            this.runSpeed = 125;
                        } else {
                            this.runSpeed = 166;
                        }
                        this.forceBits = 1;
                        break;
                    }
                    this.runSpeed = 50;
                    this.forceBits = 4;
                }
                break;
            }
            case 17: {
                if (GameState.controlledPlayer == this) {
                    setAction(1, true);
                    break;
                }
                if (GameState.ballChasers[this.side] == this) {
                    setAction(14, true);
                    break;
                }
                if (GameState.attackingSide == this.side) {
                    setAction(16, true);
                    break;
                }
                if (this.markPartner != null) {
                    // The mark point is recomputed on one GameCanvas.frameCount value in four;
                    // between those frames only the depth clamp below runs, on the aim already
                    // set.
                    if ((GameCanvas.frameCount & 3) == 0) {
                        int markX;
                        int markY;
                        // Marking the opposing chaser uses its chase point, not its position.
                        if (this.markPartner == GameState.ballChasers[1 - this.side]) {
                            markX = GameState.chaseInfo[1 - this.side][0];
                            markY = GameState.chaseInfo[1 - this.side][1];
                            this.runSpeed = GameState.sideSettings[this.side][4];
                        } else {
                            markX = this.markPartner.posX;
                            markY = this.markPartner.posY;
                            // With no opposing cross target and the marker goal-side of its man,
                            // the marker matches his speed, at least 50 and at most the side's
                            // marking rate.
                            if (GameState.crossTargets[1 - this.side] == null
                                    && (this.side == 1) == (this.posX >= this.markPartner.posX)) {
                                this.runSpeed = FixedMath.min(FixedMath.max(this.markPartner.speed, 50),
                                        GameState.sideSettings[this.side][4]);
                            } else {
                                this.runSpeed = GameState.sideSettings[this.side][4];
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
                        if (GameState.matchPhase != 10 && GameState.matchPhase != 6 && GameState.matchPhase != 9) {
                            if ((this.roleBit & 6) != 0) {
                                // The gap is the side setting plus 512 - 32 · attributes[2], so a
                                // rating of 0 adds 512 and 15 adds 32.
                                gap = GameState.sideSettings[this.side][1] + (512 - (this.attributes[2] << 5));
                            } else if ((this.roleBit & 0x38) != 0) {
                                gap = GameState.sideSettings[this.side][2] + (512 - (this.attributes[2] << 5));
                            } else if ((this.roleBit & 0xc0) == 0) {
                                gap = 0;
                            } else {
                                gap = GameState.sideSettings[this.side][3] + (512 - (this.attributes[2] << 5));
                            }
                        } else {
                            // In matchPhases 6, 9 and 10 every outfield role stands 768 off; only
                            // a roleBit with none of these bits gets 0.
                            gap = (this.roleBit & 6) != 0 ? 768 : (this.roleBit & 0x38) != 0 ? 768 : (this.roleBit & 0xc0) != 0 ? 768 : 0;
                        }
                        // The aim lies gap units from the marked point toward the centre of the
                        // own goal.
                        setAim(markX + toGoalX * gap / goalDistance, markY + toGoalY * gap / goalDistance, true, true);
                        this.forceBits = 1;
                    }
                } else {
                    if (GameState.matchPhase == 6) {
                        setAction(30, true);
                        break;
                    }
                    setAim(this.homeX, this.homeY, true, true);
                    if (GameState.crossTargets[1 - this.side] == null
                            && FixedMath.length(this.homeX - this.posX, this.homeY - this.posY) <= 2560
                            && TrackCamera.ballX != GameState.offsideLines[1 - this.side]) {
                        this.runSpeed = 50;
                        this.forceBits = 9;
                    } else {
                        this.runSpeed = GameState.sideSettings[this.side][4];
                        this.forceBits = 1;
                    }
                }
                // The aim is pulled back to ±12032 so that markers never stand deeper than that,
                // and the approach is forced on.
                int targetX = this.destX;
                if (this.side == 0 && targetX < -12032) {
                    targetX = -12032;
                    this.forceBits = 1;
                } else if (this.side == 1 && targetX > 12032) {
                    targetX = 12032;
                    this.forceBits = 1;
                }
                setAim(targetX, this.destY, true, true);
                break;
            }
            case 18: {
                // Counts down the recovery time set on entry, then hands the unit back to its
                // role.
                this.idleTimer--;
                if (this.idleTimer <= 0) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.controlledPlayer == this) {
                        setAction(1, true);
                        break;
                    }
                    setAction(17, true);
                }
                break;
            }
            case 19: {
                // Entry sets forceMask to -1, which is odd, so the kick waits until messageTimer is 0
                // and cameraSubject is null. forceMask -2 then marks the wait as done and allows
                // approach only.
                if ((this.forceMask & 1) != 0) {
                    if (GameCanvas.messageTimer != 0 || GameState.cameraSubject != null) {
                        break;
                    }
                    this.forceMask = -2;
                }
                int nextState;
                // The resume state is 32 for the keeper and 16 for outfield units in normal play,
                // and 29 in matchPeriods 4 and 5.
                if (GameState.matchPeriod != 4 && GameState.matchPeriod != 5) {
                    if ((this.roleBit & 1) != 0) {
                        nextState = 32;
                    } else {
                        nextState = 16;
                    }
                } else {
                    nextState = 29;
                }
                // pendingKick selects the kick. Leaving state 19 resets it to -1, which lands in the
                // default and only moves on to nextState.
                switch (pendingKick) {
                    case 0:
                        passToBest(0, 533, 0, nextState);
                        break;
                    case 1: {
                        int power;
                        int reach;
                        if ((power = 384 + (kickCharge * 384 >> 8)) > 533) {
                            reach = 2000;
                        } else {
                            reach = 1100;
                        }
                        longBall(reach, power, nextState);
                        break;
                    }
                    case 2:
                        // Kick 2: one time in four a held pass, otherwise a clearance through
                        // pursue.
                        if (FixedMath.random(4) == 0 && passToBest(0, 533, 2, nextState)) {
                            break;
                        }
                        pursue(nextState);
                        break;
                    case 3: {
                        // Kick 3 fires along baseAngle turned 25 units, the direction chosen by
                        // the signs of posX and posY, then restores the facing.
                        int savedAngle = this.angle;
                        this.angle = baseAngle;
                        if ((this.posX < 0) ^ (this.posY > 0)) {
                            this.angle -= 25;
                        } else {
                            this.angle += 25;
                        }
                        kickAhead(1400, 384 + (kickCharge * 384 >> 8), nextState);
                        this.angle = savedAngle;
                        break;
                    }
                    case 4: {
                        // As above, the facing is turned 25 only for the passToBest call and then
                        // restored.
                        int savedAngle = this.angle;
                        if ((this.posX < 0) ^ (this.posY > 0)) {
                            this.angle -= 25;
                        } else {
                            this.angle += 25;
                        }
                        passToBest(1400, 768, 0, nextState);
                        this.angle = savedAngle;
                        break;
                    }
                    case 5:
                        tryShot(nextState);
                        break;
                    case 6:
                        tryRandomShot(false, -1, nextState);
                        break;
                    case 7:
                        tryShot(nextState);
                        break;
                    case 8:
                        passToBest(0, 533, 0, nextState);
                        break;
                    case 9:
                        // Kick 9 is a long ball reaching 1100, with a speed from 384 up to 597 at
                        // full charge.
                        longBall(1100, 384 + (kickCharge * 213 >> 8), nextState);
                        break;
                    case 10:
                        // Kick 10 is always a pass inside the own half (side 0 below 4480, side 1
                        // above -4480); beyond it a shot is tried first.
                        if (this.side == 0 && this.posX < 4480 || this.side == 1 && this.posX > -4480
                                || !tryRandomShot(true, 0, nextState)) {
                            passToBest(1100, 533, 0, nextState);
                        }
                        break;
                    default:
                        setAction(nextState, true);
                        break;
                }
                break;
            }
            case 20: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                // Waits 30 frames, then for phaseStep 3 and no unit inside the clearance radius,
                // before taking kick 4.
                if (GameState.phaseStep >= 3 && clearanceMask == 0) {
                    requestKick(19, 4);
                }
                break;
            }
            case 21: {
                // Once anybody kicks, the unit returns to its normal role.
                if (GameState.lastKicker != null) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                }
                break;
            }
            case 22: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                // Same as state 4, without input: the kick is taken once every unit has settled.
                if (lineMask == 0 && clearanceMask == 0 && outsideMask == 0) {
                    if (this.side == 0) {
                        kickFlat(58, 141, 0, 24);
                        break;
                    }
                    kickFlat(-58, -141, 0, 24);
                }
                break;
            }
            case 23: {
                // The kick-off receiver. Once it controls the ball the match moves to phase 2;
                // after the first kick it starts running at 125.
                if ((this.ballFlags & 4) != 0) {
                    setAction(13, true);
                    GameState.setPhase(2);
                } else if (this.idleTimer == 0 && GameState.lastKicker != null) {
                    this.idleTimer = 1;
                    this.forceBits = 1;
                    this.runSpeed = 125;
                }
                // An aim absolute in x only, so the unit runs at the ball without braking.
                setAim(TrackCamera.ballX, TrackCamera.ballY, true, false);
                break;
            }
            case 24: {
                // In matchPhase 2 the unit returns to its normal role.
                if (GameState.matchPhase == 2) {
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    setAction(17, true);
                }
                break;
            }
            case 25: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    // In the last 12 frames a held chip is tried each frame; otherwise the holder
                    // keeps turning toward the best short target. After the timer the chip is
                    // taken once no unit is inside the clearance radius.
                    if (this.idleTimer < 12 && clearanceMask == 0 && chipTo(null, true, 29)) {
                        break;
                    }
                    setChaseTarget(findPassTarget(528, 298, false, false));
                    break;
                }
                if (clearanceMask == 0) {
                    chipTo(null, false, 29);
                }
                break;
            }
            case 26: {
                if (GameState.matchPhase == 2) {
                    setAction(16, true);
                    break;
                }
                // With no camera target the unit stands.
                if (GameState.cameraTarget == null) {
                    setAim(0, 0, false, false);
                    break;
                }
                int targetX = this.posX;
                int targetY = this.posY;
                boolean move = false;
                if ((GameState.cameraTarget.posX > TrackCamera.ballX) ^ (this.posX < TrackCamera.ballX)) {
                    if (this.posX < TrackCamera.ballX) {
                        move = true;
                        targetX = TrackCamera.ballX + 768;
                    } else if (this.posX > TrackCamera.ballX) {
                        move = true;
                        targetX = TrackCamera.ballX - 768;
                    }
                }
                if (TrackCamera.ballY > 0) {
                    if ((GameState.cameraTarget.posY > TrackCamera.ballY - 2560) ^ (this.posY < TrackCamera.ballY - 2560)) {
                        if (this.posY > TrackCamera.ballY - 2560) {
                            move = true;
                            targetY = TrackCamera.ballY - 3840;
                        } else if (this.posY < TrackCamera.ballY - 2560) {
                            move = true;
                            targetY = TrackCamera.ballY - 1280;
                        }
                    }
                } else if ((GameState.cameraTarget.posY > TrackCamera.ballY + 2560) ^ (this.posY < TrackCamera.ballY + 2560)) {
                    if (this.posY < TrackCamera.ballY + 2560) {
                        move = true;
                        targetY = TrackCamera.ballY + 3840;
                    } else if (this.posY > TrackCamera.ballY + 2560) {
                        move = true;
                        targetY = TrackCamera.ballY + 1280;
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
                    // After its delay, a side 0 unit takes control on keys 0xC0. The old
                    // controlled unit is asked without force to enter 26, and this one enters 6.
                    if ((GameCanvas.keysPressed & 0xc0) != 0) {
                        GameState.controlledPlayer.setAction(26, false);
                        GameState.controlledPlayer = this;
                        setAction(6, true);
                    }
                }
                break;
            }
            case 27: {
                // Once the ball moves in y, the unit leaves for state 16.
                if (TrackCamera.velY != 0) {
                    setAction(16, true);
                    break;
                }
                if (GameState.lastTouch != null) {
                    // Plans a pass from the carrier to this unit and stands still if that pass
                    // would be clear.
                    GameState.lastTouch.planShot(this.posX, this.posY, 0, 528, 298, false);
                    if (GameState.lastTouch.isClearOfThreats(0)) {
                        this.runSpeed = 0;
                        setAim(0, 0, false, false);
                        break;
                    }
                    // Search the cells around the carrier for one it can reach with a clear path.
                    int carrierTile = GameState.toCellIndex(GameState.lastTouch.posX, GameState.lastTouch.posY);
                    int rowStep;
                    if (TrackCamera.ballY > 0) {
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
                    for (int i = 0; i < GameState.turnDeltas.length; i += 2) {
                        // turnDeltas holds (column, row) pairs, mirrored by side and by the
                        // sign of ballY. The row offset is shifted left by 5 because rows are 32
                        // cells apart. The first cell inside ±13440 with a clear path is taken,
                        // and the loop then ends; with none found, the previous aim stays.
                        GameState.locateCell(carrierTile + columnStep * GameState.turnDeltas[i]
                                + (rowStep * GameState.turnDeltas[i + 1] << 5));
                        if (FixedMath.abs(GameState.cellX) < 13440) {
                            GameState.lastTouch.planShot(GameState.cellX, GameState.cellY, 0, 528, 298, false);
                            if (GameState.lastTouch.isClearOfThreats(0)) {
                                this.runSpeed = 125;
                                setAim(GameState.cellX, GameState.cellY, true, true);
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
                // After 30 frames the taker shoots with kick 6, and shotTaken lets the keeper
                // move.
                shotTaken = true;
                requestKick(19, 6);
                break;
            }
            case 29: {
                // Returns to play after a kick, waiting idleTimer frames when phase 9 or 10 is
                // involved.
                if (GameState.lastTouch != null && ((this.roleBit & 1) != 0 || GameState.matchPeriod != 4 && GameState.matchPeriod != 5)
                        && (GameState.matchPhase != 6 || (this.roleBit & 1) != 0 || GameState.ballChasers[this.side] == this)) {
                    if (this.idleTimer != 0 && (GameState.previousPhase == 9 || GameState.matchPhase == 9
                            || GameState.previousPhase == 10 || GameState.matchPhase == 10)) {
                        this.idleTimer--;
                        break;
                    }
                    if ((this.roleBit & 1) != 0) {
                        setAction(32, true);
                        break;
                    }
                    if (GameState.attackingSide == this.side) {
                        setAction(16, true);
                        break;
                    }
                    setAction(17, true);
                }
                break;
            }
            case 30: {
                boolean leave;
                switch (GameState.matchPhase) {
                    case 6:
                        // In phase 6 the unit leaves once the ball is inside ±10624 or it becomes
                        // the chaser; in phase 10 once someone kicks; in any other phase at once.
                        leave = TrackCamera.ballX > -10624 && TrackCamera.ballX < 10624 || GameState.ballChasers[this.side] == this;
                        break;
                    case 10:
                        leave = GameState.lastKicker != null;
                        break;
                    default:
                        leave = true;
                        break;
                }
                if (leave) {
                    setAction(16, false);
                    break;
                }
                if ((this.wanderIndex & 1) == 0) {
                    setAim(this.posX + wanderSteps[this.wanderIndex], this.posY + wanderSteps[this.wanderIndex + 1], true, true);
                    this.wanderIndex++;
                    break;
                }
                // Near a step's target the unit waits the random pause, then takes the next step.
                // The modulo wraps the index from 8 back to 0.
                if (this.distToDest < 256) {
                    if (this.idleTimer != 0) {
                        this.idleTimer--;
                        break;
                    }
                    this.idleTimer = FixedMath.random(12);
                    this.wanderIndex = ++this.wanderIndex % wanderSteps.length;
                }
                break;
            }
            case 31: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                // From phaseStep 3 on, the taker takes kick 10.
                if (GameState.phaseStep >= 3) {
                    requestKick(19, 10);
                }
                break;
            }
            case 32: {
                if (GameState.matchPhase != 3 && GameState.matchPhase != 4 && GameState.matchPhase != 5) {
                    // The unit reacts (15 - attributes[5]) >> 2 frames after lastKickFrame: 3 frames
                    // at attribute 0 and none from 12 up.
                    if (GameCanvas.frameCount >= lastKickFrame + (1 * (15 - this.attributes[5]) >> 2)) {
                        if (isPathBlocked()) {
                            setAction(33, true);
                            break;
                        }
                        if (tryPursue()) {
                            break;
                        }
                    }
                    // The threat is the side's own chaser when it leads the chase race, else the
                    // other side's chaser, else the ball.
                    int threatX;
                    int threatY;
                    if (GameState.ballChasers[this.side] != null && (GameState.ballChasers[1 - this.side] == null
                            || GameState.chaseInfo[this.side][3] < GameState.chaseInfo[1 - this.side][3]
                            || GameState.chaseInfo[this.side][3] == 20
                                    && GameState.chaseInfo[this.side][4] < GameState.chaseInfo[1 - this.side][4])) {
                        threatX = GameState.ballChasers[this.side].posX;
                        threatY = GameState.ballChasers[this.side].posY;
                    } else if (GameState.ballChasers[1 - this.side] != null) {
                        threatX = GameState.ballChasers[1 - this.side].posX;
                        threatY = GameState.ballChasers[1 - this.side].posY;
                    } else {
                        threatX = TrackCamera.ballX;
                        threatY = TrackCamera.ballY;
                    }
                    // With ballX past either goal line at ±13440, the threat point is mirrored
                    // through that line (26880 is twice 13440) and its y is negated. The stand
                    // point is then worked out as if the threat were on the pitch.
                    if (TrackCamera.ballX > 13440) {
                        threatX = 26880 - threatX;
                        threatY = -threatY;
                    } else if (TrackCamera.ballX < -13440) {
                        threatX = -26880 - threatX;
                        threatY = -threatY;
                    }
                    // threatX becomes the offset from the own goal line.
                    if (this.side == 0) {
                        threatX += 13440;
                    } else {
                        threatX -= 13440;
                    }
                    // A face point one threat offset ahead turns the keeper along the direction
                    // from goal to threat.
                    setFacePoint(this.posX + threatX, this.posY + threatY);
                    int goalX;
                    if (this.side == 0) {
                        goalX = -13440;
                    } else {
                        goalX = 13440;
                    }
                    // Moving toward the goal line at goalX (velX with the same sign) uses rate
                    // 125; otherwise sideSettings[side][13] is used.
                    if (this.velX * goalX > 0) {
                        this.runSpeed = 125;
                    } else {
                        this.runSpeed = GameState.sideSettings[this.side][13];
                    }
                    // With the threat within 256 of the goal centre, the keeper goes for the ball.
                    if (FixedMath.abs(threatX) < 256 && FixedMath.abs(threatY) < 256) {
                        setAim(this.ballDx, this.ballDy, false, false);
                        break;
                    }
                    // How far in front of the goal line to stand.
                    int depth;
                    // Depth is a set value when an opposing chaser with the ball stands at the
                    // offside line, 3072 when the opposing line is high, 768 when it is deep, and
                    // a blend in between.
                    if (TrackCamera.ballX < GameState.offsideLines[1 - this.side] + 256
                            && TrackCamera.ballX > GameState.offsideLines[1 - this.side] - 256
                            && GameState.ballChasers[1 - this.side] != null
                            && (GameState.ballChasers[1 - this.side].ballFlags & 2) != 0) {
                        depth = GameState.sideSettings[this.side][15];
                    } else if ((this.side == 0 && GameState.offsideLines[1] > -2560 || this.side == 1 && GameState.offsideLines[0] < 2560)
                            && GameState.ballChasers[1 - this.side] != null
                            && (GameState.ballChasers[1 - this.side].ballFlags & 2) != 0) {
                        depth = 3072;
                    } else if (this.side == 0 && GameState.offsideLines[1] < -7680 || this.side == 1 && GameState.offsideLines[0] > 7680) {
                        depth = 768;
                    } else {
                        // Between the fixed cases, depth is blended on the other side's offsideLines
                        // entry. For side 0, -2560 gives blend 0 and depth 3072, and -7680 gives
                        // blend 256 and depth 768. -5120 gives 128 and (128 · 3072 + 128 · 768) >>
                        // 8 = 1920.
                        int blend;
                        if (this.side == 0) {
                            blend = (-2560 - GameState.offsideLines[1] << 8) / 5120;
                        } else {
                            blend = (GameState.offsideLines[0] - 2560 << 8) / 5120;
                        }
                        depth = (256 - blend) * 3072 + blend * 768 >> 8;
                    }
                    // Shifting by 4 shrinks the threat offset before it is squared below.
                    int dirX = threatX >> 4;
                    int dirY = threatY >> 4;
                    int scaledX = dirX << 10 >> 8;
                    int scaledY = dirY * depth >> 8;
                    int scale;
                    // With dirY 0 the stand point lies depth from the goal centre in x; with dirX
                    // 0 it lies 1024 off in y. In between it lies on that ellipse in the threat's
                    // direction.
                    int targetX = (scale = (depth << 10) / FixedMath.sqrt(scaledX * scaledX + scaledY * scaledY)) * dirX >> 8;
                    if (this.side == 0) {
                        targetX -= 13440;
                    } else {
                        targetX += 13440;
                    }
                    int targetY = scale * dirY >> 8;
                    // A stand point outside ±13696 snaps onto the goal line.
                    if (targetX > 13696) {
                        targetX = 13440;
                    } else if (targetX < -13696) {
                        targetX = -13440;
                    }
                    setAim(targetX, targetY, true, true);
                    break;
                }
                this.runSpeed = 0;
                break;
            }
            case 33: {
                if (GameState.matchPhase != 3 && GameState.matchPhase != 4 && GameState.matchPhase != 5) {
                    // The keeper goes back to 32 once the path is no longer blocked.
                    if (!isPathBlocked()) {
                        setAction(32, true);
                        break;
                    }
                    if (!tryPursue()) {
                        if ((this.ballFlags & 4) != 0) {
                            // While ballFlags bit 4 is set, the unit looks for a teammate only
                            // every fourth frame, with idleTimer counting from 0 to 3.
                            if (this.idleTimer < 3) {
                                this.idleTimer++;
                                break;
                            }
                            this.idleTimer = 0;
                            setChaseTarget(findPassTarget(1100, 533, false, false));
                            break;
                        }
                        int targetX;
                        int targetY;
                        // The chaser runs to its chase point. Any other keeper heads for the other
                        // side's chase point at the fast rate.
                        if (GameState.ballChasers[this.side] == this) {
                            targetX = GameState.chaseInfo[this.side][0];
                            targetY = GameState.chaseInfo[this.side][1];
                            // Facing within 36 angle units of the target selects
                            // sideSettings[side][14]; otherwise [13] is used.
                            if ((targetX - this.posX) * FixedMath.cos(this.angle) + (targetY - this.posY) * FixedMath.sin(this.angle)
                                    > FixedMath.length(targetX - this.posX, targetY - this.posY) * cosMid) {
                                this.runSpeed = GameState.sideSettings[this.side][14];
                            } else {
                                this.runSpeed = GameState.sideSettings[this.side][13];
                            }
                        } else {
                            targetX = GameState.chaseInfo[1 - this.side][0];
                            targetY = GameState.chaseInfo[1 - this.side][1];
                            this.runSpeed = GameState.sideSettings[this.side][14];
                        }
                        setAim(targetX, targetY, true, false);
                    }
                    break;
                }
                this.runSpeed = 0;
                break;
            }
            case 34: {
                if (this.idleTimer != 0) {
                    this.idleTimer--;
                    break;
                }
                if (lineMask == 0) {
                    requestKick(19, 2);
                }
                break;
            }
            case 35: {
                this.idleTimer++;
                int cos = FixedMath.cos(this.angle);
                // Until the facing lies within 32 units of the attacked direction, nothing else
                // happens.
                if (this.side == 0 && cos <= FixedMath.cos(32) || this.side == 1 && cos >= -FixedMath.cos(32)) {
                    break;
                }
                // A keeper not yet back behind ±11776 walks back with the approach alone.
                if (this.side == 0 && this.posX > -11776 || this.side == 1 && this.posX < 11776) {
                    this.forceMask = -2;
                    break;
                }
                // After 36 frames the AI releases the ball.
                if (this.idleTimer > 36) {
                    // After 36 frames with matchPhase 8, the long kick is taken outright three
                    // times in four. Otherwise passToBest is tried first, and the long kick
                    // follows only if that fails.
                    if (GameState.matchPhase == 8 && (FixedMath.random(4) != 0 || !passToBest(TrackCamera.ballZ, 298, 2, 32))) {
                        pursue(32);
                    }
                    break;
                }
                // The controlled keeper is handed to state 10 for input.
                if (GameState.controlledPlayer == this) {
                    setAction(10, true);
                }
                break;
            }
            case 36: {
                if (shotTaken) {
                    this.forceMask = -2;
                    if (this.side == 0) {
                        setAim(-13184, 0, true, true);
                    } else {
                        setAim(13184, 0, true, true);
                    }
                }
                if (GameState.lastTouch != null) {
                    if (diveChoice == 0) {
                        if (this.idleTimer != 0) {
                            this.idleTimer--;
                            trackPenaltyBall();
                            break;
                        }
                        setAction(32, true);
                        break;
                    }
                    if ((diveChoice == 1 || diveChoice == 2) ^ (this.side == 0)) {
                        this.aimAngle = this.angle - 64 & 0xff;
                    } else {
                        this.aimAngle = this.angle + 64 & 0xff;
                    }
                    this.aimScale = 256;
                    switch (diveChoice) {
                        case 1:
                            playMove(38, 34, 38);
                            break;
                        case 2:
                            playMove(38, 33, 38);
                            break;
                        case 3:
                            playMove(38, 35, 38);
                            break;
                        case 4:
                            playMove(38, 32, 38);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 37: {
                // Once the unit stops it keeps forceMask -1 and stays where it is.
                if (this.forceMask != -1) {
                    if (GameState.matchPhase != 13 && setPieceTaker != null && setPieceTaker != this) {
                        // Followers keep adjusting behind the taker until they arrive and the
                        // taker has settled.
                        if (this.distToDest > this.runSpeed || setPieceTaker.forceMask != -1) {
                            // The two low bits of squadIndex spread units 0, 64, 128 or 192 off
                            // setPieceTaker's y, mirrored when setPieceY is positive.
                            int offsetY = (this.squadIndex & 3) << 6;
                            if (setPieceY > 0) {
                                offsetY = -offsetY;
                            }
                            setAim(this.destX, setPieceTaker.posY + offsetY, true, true);
                            break;
                        }
                    } else if (this.distToDest > this.runSpeed) {
                        break;
                    }
                    this.forceMask = -1;
                    this.velX = 0;
                    this.velY = 0;
                }
                break;
            }
            case 38:
                updateState();
                break;
            default:
                break;
        }
        // Movement: sum the active forces, limit the speed and pick the animation.
        if (this.state != 38 && this.requestedState != 38) {
            boolean braking = (this.ballFlags & 4) != 0;
            // The old velocity is kept only for the acceleration limit below.
            int previousVelX = this.velX;
            int previousVelY = this.velY;
            this.velX = 0;
            this.velY = 0;
            int forces;
            // Each bit of forces switches on one velocity term below: 1 steers toward the aim, 2
            // adds the impulse, 4 the residual, 8 the capped force, 0x10 the boundary-line push,
            // 0x20 the edge-limit push and 0x40 the pitch clamp. forceMask is a mask of bits to
            // suppress. -1 clears every bit and leaves the unit still. -2 keeps only bit 1. 0
            // keeps all of them. 96 (0x60) drops the edge push and the clamp, and 66 (0x42) drops
            // the impulse and the clamp. The per-side sideForces bits are added before the mask,
            // so they are suppressed the same way.
            if (((forces = (this.forceBits | sideForces[this.side]) & ~this.forceMask) & 1) != 0) {
                if (this.runSpeed != 0) {
                    int dx;
                    int dy;
                    // aimXLocked selects an absolute aim, measured as the destination point minus
                    // the position. Otherwise destX and destY are already an offset from the unit.
                    if (this.aimXLocked) {
                        dx = this.destX - this.posX;
                        dy = this.destY - this.posY;
                    } else {
                        dx = this.destX;
                        dy = this.destY;
                    }
                    this.distToDest = FixedMath.length(dx, dy);
                    int factor;
                    if (!this.aimXLocked) {
                        if (this.distToDest != 0) {
                            // In relative mode the full runSpeed is applied along the offset
                            // however short it is; a zero offset is skipped to avoid dividing by
                            // zero.
                            factor = (this.runSpeed << 8) / this.distToDest;
                            this.velX += factor * dx >> 8;
                            this.velY += factor * dy >> 8;
                        }
                    } else if (!this.aimYLocked) {
                        // With only x locked, the unit moves at runSpeed while it is at least
                        // one step away and then adds nothing, so it stops short rather than
                        // overshoot.
                        if (this.distToDest >= this.runSpeed) {
                            factor = (this.runSpeed << 8) / this.distToDest;
                            this.velX += factor * dx >> 8;
                            this.velY += factor * dy >> 8;
                        }
                    } else if (this.distToDest >= 50) {
                        // Slow down when getting close to the destination.
                        int brakeSquare;
                        // Braking starts once distToDest · 62 falls below runSpeed squared,
                        // and the speed then follows sqrt(62 · distToDest). For rate 166 this is
                        // below about 444 units (27556 / 62), for 125 below about 252. At 100
                        // units the speed is sqrt(6200), about 78, and within 50 units no approach
                        // velocity is added at all.
                        if ((brakeSquare = this.distToDest * 62) > this.runSpeed * this.runSpeed) {
                            factor = (this.runSpeed << 8) / this.distToDest;
                        } else {
                            factor = (FixedMath.sqrt(brakeSquare) << 8) / this.distToDest;
                        }
                        this.velX += factor * dx >> 8;
                        this.velY += factor * dy >> 8;
                    }
                }
            }
            // The separation impulse from applyUnitSeparation.
            if ((forces & 2) != 0) {
                this.velX += this.impulseX;
                this.velY += this.impulseY;
            }
            // The repel between the sides from applyUnitSeparation.
            if ((forces & 4) != 0) {
                this.velX += this.repelX;
                this.velY += this.repelY;
            }
            if ((forces & 8) != 0) {
                int force;
                // Above 32000 the spring force is scaled to exactly 125 (8192000 / force, then >>
                // 16). Below it force >> 8 is used, which also gives 125 at 32000, so the cap
                // joins smoothly.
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
                int relX = this.posX - boundaryLines[this.side][LINE_X];
                int relY = this.posY - boundaryLines[this.side][LINE_Y];
                int penetration;
                boolean pushed;
                // boundaryLines[side] is a point and a direction, and penetration is the cross
                // product of the offset from that point with the direction. Only the positive side
                // is pushed back along the line's normal, and the unit's lineMask bit is set
                // once penetration passes 192.
                if ((penetration = relX * boundaryLines[this.side][LINE_DY] - relY * boundaryLines[this.side][LINE_DX]) > 0) {
                    this.velX -= penetration * boundaryLines[this.side][LINE_DY] >> 8;
                    this.velY += penetration * boundaryLines[this.side][LINE_DX] >> 8;
                    pushed = penetration > 192;
                } else {
                    pushed = false;
                }
                if (pushed) {
                    lineMask |= 1 << this.teamIndex + this.sideBase;
                } else {
                    lineMask &= ~(1 << this.teamIndex + this.sideBase);
                }
            } else {
                lineMask &= ~(1 << this.teamIndex + this.sideBase);
            }
            if ((forces & 0x20) != 0) {
                boolean pushed;
                if (this.ballDist < ballClearance[this.side] && this.ballDist != 0) {
                    // The push runs against the aim vector and grows as ballDist falls under
                    // ballClearance. ballClearance 1000 with ballDist 800 gives push = 200 · 256 / 800 = 64,
                    // a quarter of the aim vector, which is 200 units if ballDist is that vector's
                    // length. ballDist 0 is left out to avoid dividing by zero, and the clearanceMask
                    // bit is set only while the unit is more than 192 inside the limit.
                    int push = (ballClearance[this.side] - this.ballDist << 8) / this.ballDist;
                    this.velX -= push * this.ballDx >> 8;
                    this.velY -= push * this.ballDy >> 8;
                    pushed = this.ballDist < ballClearance[this.side] - 192;
                } else {
                    pushed = false;
                }
                if (pushed) {
                    clearanceMask |= 1 << this.teamIndex + this.sideBase;
                } else {
                    clearanceMask &= ~(1 << this.teamIndex + this.sideBase);
                }
            } else {
                clearanceMask &= ~(1 << this.teamIndex + this.sideBase);
            }
            if ((forces & 0x40) != 0) {
                boolean outside = false;
                // Beyond ±13440 in x or ±8704 in y, the velocity is raised to at least the
                // distance back to the line. The unit therefore reaches the line within one frame
                // unless it is already moving inward faster. The outsideMask bit is set only beyond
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
                    outsideMask |= 1 << this.teamIndex + this.sideBase;
                } else {
                    outsideMask &= ~(1 << this.teamIndex + this.sideBase);
                }
            } else {
                outsideMask &= ~(1 << this.teamIndex + this.sideBase);
            }
            if (!braking) {
                // Limit the change of velocity per frame.
                int deltaX = this.velX - previousVelX;
                int deltaY = this.velY - previousVelY;
                int delta;
                // A change longer than 31 is cut back to 31 along its own direction; scale is the
                // fraction (delta - 31) / delta that is removed. Example: delta 62 gives scale
                // 128, which halves the change to 31.
                if ((delta = FixedMath.length(deltaX, deltaY)) > 31) {
                    int scale = (delta - 31 << 8) / delta;
                    this.velX -= deltaX * scale >> 8;
                    this.velY -= deltaY * scale >> 8;
                }
            } else {
                // While braking (ballFlags bit 4, read before any of this frame's forces), the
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
                // speedCap, so before the fitness factor the unit is never sped up.
                if ((limit = 208 * (48 + (1 + this.attributes[4])) >> 6) > this.speed) {
                    limit = this.speed;
                }
                if (limit > speedCap) {
                    limit = speedCap;
                }
                int newSpeed;
                // fitness >> 8 sets the final factor (768 + that) / 1024. A value of 0 gives
                // three quarters and 256 gives full speed; for example, limit 160 with fitness
                // 0 gives 120. The velocity is rescaled to newSpeed and keeps its direction.
                int scale = ((newSpeed = limit * (768 + (this.fitness >> 8)) >> 10) << 8) / this.speed;
                this.velX = this.velX * scale >> 8;
                this.velY = this.velY * scale >> 8;
                this.speed = newSpeed;
            }
            // Fast running over 125 costs 20 a frame (scaled by the clock rate), and moving under
            // 50 restores 5.
            if (this.speed > 125) {
                adjustFitness(-20);
            } else if (this.speed < 50) {
                adjustFitness(5);
            }
            // Standing still: pick a stand animation by state, still turn, and skip the position
            // update.
            if (this.speed == 0) {
                if (this.state != 5 && this.state != 25) {
                    if (this.state != 35 && this.state != 10) {
                        if (this.state == 37) {
                            boolean celebrating;
                            if (GameState.matchPhase == 13) {
                                celebrating = this.side == (GameState.resultFlags & 3);
                            } else {
                                celebrating = GameState.matchPeriod != 4 && GameState.matchPeriod != 5
                                        ? (this.side == 0) ^ ((GameState.stoppageFlags & 4) != 0)
                                        : this.side == GameState.attackingSide && (GameState.stoppageFlags & 0xc) != 0;
                            }
                            boolean started;
                            if (celebrating) {
                                // AnimatedSprite ids are compared as tableIndex >> 1, the same numbers
                                // play takes.
                                if (this.animator.tableIndex >> 1 == 39) {
                                    return;
                                }
                                if (this.animator.tableIndex >> 1 != 38) {
                                    started = this.animator.play(38, 0);
                                    this.animator.setDelay(1, true);
                                } else {
                                    started = true;
                                }
                            } else {
                                if (this.animator.tableIndex >> 1 != 44 && this.animator.tableIndex >> 1 != 45) {
                                    if (GameState.matchPhase == 13 && FixedMath.random(2) == 0) {
                                        started = this.animator.play(45, 0);
                                    } else {
                                        started = this.animator.play(44, 0);
                                    }
                                    this.animator.setDelay(1, true);
                                } else {
                                    started = true;
                                }
                            }
                            if (!started) {
                                this.animator.play(0, 0);
                            }
                        } else if (braking && FixedMath.length(TrackCamera.velX, TrackCamera.velY) < 42
                                && this.animator.play(30, 1)) {
                            // This is reached only when braking, with the ball's planar speed
                            // under 42 and play(30, 1) accepted; the call is last in the
                            // condition, so it runs only after the other tests pass. The ball is
                            // then bound to this unit with its velocity zeroed and ballZ set to 36.
                            this.animator.setDelay(0, false);
                            TrackCamera.holder = this;
                            TrackCamera.velX = 0;
                            TrackCamera.velY = 0;
                            TrackCamera.velZ = 0;
                            TrackCamera.ballZ = 36;
                        } else if (this.ballDist < 2560) {
                            this.animator.play(1, 1);
                            this.animator.setDelay(0, false);
                        } else {
                            this.animator.play(0, 1);
                            this.animator.setDelay(0, false);
                        }
                    } else {
                        // States 35 and 10 stand with animation 46, states 5 and 25 with animation
                        // 22.
                        this.animator.play(46, 0);
                        this.animator.setDelay(0, true);
                    }
                } else {
                    this.animator.play(22, 0);
                    this.animator.setDelay(0, true);
                }
                steer();
                return;
            }
            // forward is the velocity projected on the facing. Compared with cosMid · speed, it
            // splits motion into within 36 angle units of the facing, within 36 of the reverse,
            // and sideways in between.
            int forward = FixedMath.cos(this.angle) * this.velX + FixedMath.sin(this.angle) * this.velY;
            int threshold = cosMid * this.speed;
            int mode;
            int animation;
            int animationFlag;
            // Forward motion. Keepers run with 1 to 3 (52 in states 10 and 35, 5 in phases 11 and
            // 12). Outfield units use 1 to 4 by speed, with lower thresholds to keep an animation
            // already playing.
            if (forward >= threshold) {
                if ((this.roleBit & 1) != 0) {
                    if (GameState.matchPhase != 12 && GameState.matchPhase != 11) {
                        if (this.state != 10 && this.state != 35) {
                            // The thresholds depend on whether the animation is already playing.
                            // AnimatedSprite 3 starts at speed 56 but holds down to 43, and animation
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
                        && (this.side == (GameState.resultFlags & 3) || (this.side == 0) ^ ((GameState.stoppageFlags & 4) != 0))) {
                    if (this.attackPhase == 1 && this.distToDest < 1280
                            && (setPieceTaker == null || setPieceTaker == this || setPieceTaker.forceMask == -1)) {
                        mode = 1;
                        animation = 39;
                        animationFlag = 0;
                    } else {
                        // Animations 40 to 43 form a chain, and each finished one moves on to the
                        // next.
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
                if ((this.roleBit & 1) == 0) {
                    if (this.speed >= 145 || braking && this.speed >= 109) {
                        if (FixedMath.cos(this.angle) * this.velY > FixedMath.sin(this.angle) * this.velX) {
                            playMove(38, 2, this.state);
                            return;
                        }
                        playMove(38, 3, this.state);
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
            } else if ((this.roleBit & 1) == 0) {
                if (this.speed >= 145) {
                    playMove(38, 0, this.state);
                    return;
                }
                if (braking) {
                    playMove(38, 1, this.state);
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
            // A moving unit's position changes only here and in moves; a standing unit returned
            // earlier.
            this.posX += this.velX;
            this.posY += this.velY;
            if (animation != this.animator.tableIndex >> 1) {
                if (this.animator.play(animation, animationFlag)) {
                    this.animator.setDelay(mode, false);
                    return;
                }
                // If play refuses animation 2, animation 3 in mode 1 is used instead.
                if (animation == 2) {
                    this.animator.play(3, 1);
                    this.animator.setDelay(1, false);
                    return;
                }
            } else if (mode != this.animator.frameDelay) {
                this.animator.setDelay(mode, false);
            }
        }
    }

    /**
     * Penalty keeper with no dive chosen (diveChoice 0, states 11 and 36) while he waits for the
     * shot: he keeps facing the ball and, once the kick is on its way (shotTaken), moves along
     * his goal line at x = -13184 or 13184 toward the ball's y, kept within 837 of the centre,
     * the offset tryShot aims a shot at on either side of the goal.
     */
    private final void trackPenaltyBall() {
        setFacePoint(TrackCamera.ballX, TrackCamera.ballY);
        // Before the kick forceMask -1 masks every force, so only the facing changes. Once
        // shotTaken has set forceMask -2, the approach to this aim moves him.
        if (shotTaken) {
            int lineY = TrackCamera.ballY;
            if (lineY > 837) {
                lineY = 837;
            } else if (lineY < -837) {
                lineY = -837;
            }
            if (this.side == 0) {
                setAim(-13184, lineY, true, true);
            } else {
                setAim(13184, lineY, true, true);
            }
        }
    }


  /**
   * Frames of sprint left after a double press, shared by all units through updateRunSpeed.
   */
  private static int sprintTicks;
  private static int lastInputFrame;
  /**
   * Frames fire has been held in stage 2 before a longer stage is chosen.
   */
  private static int fireHoldFrames;
  /**
   * Chosen shot side: 1 aims 837 toward +y, -1 toward -y, 0 the goal centre.
   */
  private static int shotSide;
  private static int reachCheckFrame;
  /**
   * planDx, planDy, planVelZ and planSpeed form one aim vector and its length. They are static, so all
   * units share them. Every planner below writes them before it calls playKick, and they
   * must be set again for each decision.
   */
  private static int planVelZ;
  private static int planSpeed;
  /**
   * Cosine, times 256, between the facing and the direction to the last planned target.
   */
  private static int planFacing;
  public int kickVelX;
  public int kickVelY;
  /**
   * Sprite facing 0 to 4 from updateDirection, starting at 2, the sideways facing.
   */
  private int facing = 2;

  /**
   * Returns one band bit (1, 2, 4, 8, 16) ORed with exactly one of 0x20 (no other chaser), 0x40
   * (ahead), 0x80 (behind) or 0x100 (band 1 with the other chaser present or ballZ at least 384).
   */
  private final int getThreatFlags() {
    int signedX;
    // signedX is positive toward the goal this side attacks.
    if (side == 0) signedX = posX;
    else signedX = -posX;

    // Classify the lane position into a coarse threat band.
    int threatBand;
    // Bands: 1 beyond 6720 into the own half, 4 past 6400 forward and wide of ±5161 in y, 16 past
    // 8320, 8 past 4480, else 2. Example: side 0 at (9000, 0) is band 16, at (9000, 6000) band 4.
    if (signedX < -6720) threatBand = 1;
    else if (signedX > 6400 && (posY < -5161 || posY > 5161)) threatBand = 4;
    else if (signedX > 8320) threatBand = 16;
    else if (signedX > 4480) threatBand = 8;
    else threatBand = 2;

    int otherSide = 1 - side;
    Match other;
    // The other chaser counts only if present, not in state 18, and its chaseInfo[][3] lead times 166
    // is at most 1792; a lead of 10 gives 1660 and counts, 11 gives 1826 and does not.
    int otherPresent = (other = GameState.ballChasers[otherSide]) != null && other.state != 18 && (GameState.chaseInfo[otherSide][3] - GameState.chaseInfo[side][3]) * 166 <= 1792 ? 1 : 0;
    if (threatBand == 1 && (otherPresent != 0 || TrackCamera.ballZ >= 384)) return threatBand | 0x100;

    if (otherPresent == 0) return threatBand | 0x20;

    // Ahead means the other chaser lies in front of this unit's facing.
    if (FixedMath.cos(angle) * (other.posX - posX) + FixedMath.sin(angle) * (other.posY - posY) > 0) return threatBand | 0x40;
    else return threatBand | 0x80;
  }

  /**
   * Returns a contact point {x, y, z} for frame index of a dive table. The table base matches
   * animation 58 (flagA and flagB), 57 (flagB only), 59 (flagA only) or 56 (neither), as in moves
   * 32 to 35 of updateState, and the point is projected around (originX, originY).
   */
  private final int[] computeOffsets(int index, int originX, int originY, boolean flagA, boolean flagB) {
    int[] offsets = new int[3];

    int padding = 0;
    int facingIdx;

    // Facings 0 to 4 fold to rows 0, 0, 1, 2 and 2, so each table has three rows.
    if (facing == 0) facingIdx = facing;
    else if (facing < 4) facingIdx = facing - 1;
    else facingIdx = facing - 2;

    int tableBase;
    if (flagA && flagB) tableBase = 288 + facingIdx * 60 + index * 6;
    else if (!flagA && flagB) tableBase = 108 + facingIdx * 60 + index * 6;
    else if (flagA && !flagB) tableBase = 612 + facingIdx * 48 + index * 6;
    else tableBase = 468 + facingIdx * 48 + index * 6;

    // Project the 3D offset into the 2D view; mirror horizontally for the far side.
    int entry = tableBase + 3;
    int dx = GameState.contactOffsets[entry];
    byte dy = GameState.contactOffsets[entry + 1];
    byte dz = GameState.contactOffsets[entry + 2];

    if (side == 1) dx = -dx;

    // Fixed-point scaling converts world units to screen pixels.
    offsets[2] = (dz << 16) / 4091;

    // The same projection constants appear in advance and in moves 32 to 35, so all three place
    // contact points alike.
    offsets[1] = originY + (dy * -37776 << 8) / (dy * 208 + 70397136 >> 8);
    offsets[0] = originX + dx * (offsets[1] * 208 - -9670656) / 472464;

    return offsets;
  }

  /**
   * Decides whether the keeper leaves state 32 for 33. True on a defend key from the human side,
   * when the own chaser wins the race or is through in front of goal, or when an opposing runner
   * at the offside line is nearer than the own chaser.
   */
  private final boolean isPathBlocked() {
    // Side 0 with two-button controls: keys 0xC0 with chase flag 0 force the answer.
    if (!GameState.oneButtonControls && (GameCanvas.keyState & 0xC0) != 0 && side == 0 && GameState.chaseInfo[side][5] == 0) return true;

    // If this is our side's chaser:
    if (GameState.ballChasers[side] == this) {
      int offX;
    
      int dist;
      int offY;
      // offX is the chaser's x distance from the own goal line: positive into the pitch for side
      // 0, negative for side 1.
      if (side == 0) offX = GameState.ballChasers[side].posX -  -13440;
      else offX = GameState.ballChasers[side].posX - 13440;

      offY      = GameState.ballChasers[side].posY;
      dist      = FixedMath.approxLength(offX, offY);

      // True with no opposing chaser, a lower chaseInfo[][3], [3] at 20 with a lower [4], or the
      // cone-and-facing test; in mode 34 the cone test also needs dist under 1536 +
      // trainingOpponents*6144/11.
      if (GameState.ballChasers[1 - side] == null || GameState.chaseInfo[side][3] < GameState.chaseInfo[1 - side][3] || GameState.chaseInfo[side][3] == 20 && GameState.chaseInfo[side][4] < GameState.chaseInfo[1 - side][4] || (offX << 8 < -dist * FixedMath.cos(32) && side == 1 || offX << 8 > dist * FixedMath.cos(32) && side == 0) && offX * FixedMath.cos(GameState.ballChasers[1 - side].angle) + offY * FixedMath.sin(GameState.ballChasers[1 - side].angle) < 0 && (GameCanvas.gameMode != 34 || dist < 1536 + GameCanvas.trainingOpponents * 6144 / 11)) return true;
      else return false;
    } else if (GameState.ballChasers[1 - side] != null) {
      int offX;
      int dist;
      if (side == 0) offX = -(GameState.ballChasers[1 - side].posX - -13440);
      else offX = GameState.ballChasers[1 - side].posX - 13440;

      dist = FixedMath.approxLength(offX, GameState.ballChasers[1 - side].posY);
      // The own chaser exists, the ball is in the own third beyond ±7808, the opposing chaser has
      // it close inside the goal cone, the ball is at the offside line, and the opposing chaser is
      // nearer to this keeper.
      if (GameState.ballChasers[side] != this && GameState.ballChasers[side] != null && (side == 0 && TrackCamera.ballX < -7808 || side == 1 && TrackCamera.ballX > 7808) && (GameState.ballChasers[1 - side].ballFlags & 2) != 0 && (offX << 8 < -dist * FixedMath.cos(32) && side == 1 || offX << 8 > dist * FixedMath.cos(32) && side == 0) && TrackCamera.ballX < GameState.offsideLines[1 - side] + 256 && TrackCamera.ballX > GameState.offsideLines[1 - side] - 256 && FixedMath.approxLength(GameState.ballChasers[1 - side].posX - posX, GameState.ballChasers[1 - side].posY - posY) < FixedMath.approxLength(GameState.ballChasers[side].posX - posX, GameState.ballChasers[side].posY - posY)) return true;
      else return false;
    } else return false;
  }

  /**
   * Refreshes the ball offset and flags each frame and predicts nextX and nextY. ballFlags is
   * rebuilt from 0, so bit 8 set by a move lasts until the next call.
   */
  private final void measureBall() {
    ballDx = TrackCamera.ballX - posX;
    ballDy = TrackCamera.ballY - posY;
    ballDist = FixedMath.approxLength(ballDx, ballDy);

    ballFlags = 0;

    nextX = posX;
    nextY = posY;

    // With runSpeed 0, nextX and nextY stay at the position.
    if (runSpeed != 0) {
      int dx;
      int dy;
      int step;

      // When locked, destX/destY is an absolute point; otherwise it is already an offset from the
      // player.
      if (aimXLocked) {
        dx = destX - posX;
        dy = destY  - posY;
      } else {
        dx = destX;
        dy = destY;
      }

      distToDest = FixedMath.approxLength(dx, dy);
      if (distToDest != 0) {
        // Moves the aim point runSpeed*6 units toward the destination whatever the distance;
        // rate 125, distance 3000 gives step 64, so dx 3000 adds 750.
        step = (runSpeed * 6 << 8) / distToDest;

        nextX += (dx * step >> 8);
        nextY += (dy * step >> 8);
      }
    }

    int dot;
    if ((dot = ballDx * FixedMath.cos(angle) + ballDy * FixedMath.sin(angle)) >= 0 || ballDist <= 240) ballFlags |= 1;

    if (ballDist <= 960 && (dot >= 0 || ballDist <= 480)) {
      ballFlags |= 2;
      if (TrackCamera.ballZ <= 192 && ballDist <= 240 && (dot >= 0 || ballDist <= 120) && (TrackCamera.holder == null || TrackCamera.holder == this)) ballFlags |= 4;
    }
  }

  /**
   * Marking reach in x by role: defence and midfield 3840, attack 1280, keeper 0.
   */
  public final int markRangeX() {
    // The first matching flag group decides the value:
    if ((roleBit & 0x6) != 0) return 3840;
    if ((roleBit & 0x38) != 0) return 3840;
    if ((roleBit & 0xC0) != 0) return 1280;

    return 0;
  }

  /**
   * Marking reach in y: 4352 for every outfield role, 0 for the keeper.
   */
  public final int markRangeY() {
    // The first matching flag group decides the value:
    if ((roleBit & 0x6) != 0) return 4352;

    if ((roleBit & 0x38) != 0) return 4352;

    if ((roleBit & 0xC0) != 0) return 4352;

    return 0;
  }

  /**
   * After a pendingEvent the rate holds 166 for 12 more calls, then falls to 125 until the next
   * event; sprintTicks is static and shared.
   */
  private final void updateRunSpeed() {
    // Do we need to update approach speed?
    if (GameState.controlledPlayer != this) {
      return;
    }

    // Should we zero our approach speed?
    if ((GameCanvas.heldDirection & 0x3C) == 0 && (controlState == 1 || (ballFlags & 2) == 0 || (ballFlags & 4) != 0)) {
      runSpeed = 0;
      return;
    }

    // Should approach fast?
    if ((GameCanvas.doublePressed & 0x3C) != 0) {
      runSpeed = 166;
      sprintTicks = 0;
      return;
    }

    // Fast if not fast too long:
    if (runSpeed >= 166 && sprintTicks < 12) {
      sprintTicks++;
      runSpeed = 166;
      return;
    }

    // Otherwise slow:
    runSpeed = 125;
  }

  /**
   * Points the controlled unit one 256 step in the key direction, relative to itself. With no x
   * key and no y key the aim stays as it was.
   */
  private final void applyKeyMove() {
    int dir;

    // Is keyMove appropriate?
    if (GameState.controlledPlayer != this || controlState != 1 || (GameCanvas.heldDirection & 0x3C) == 0) {
      return;
    }

    // Pick the dominant direction:
    if ((GameCanvas.heldDirection & negXKeyMask) != 0) {
      // negXKeyMask and posXKeyMask act as button masks; negXKeyMask wins if both match.
      dir = -256;
    } else if ((GameCanvas.heldDirection & posXKeyMask) != 0) {
      dir = 256;
    } else {
      dir = 0;
    }

    // Add the other axes:
    if ((GameCanvas.heldDirection & 0x20) != 0) {
      setAim(dir, -256, false, false);
    } else if ((GameCanvas.heldDirection & 0x10) != 0) {
      setAim(dir, 256, false, false);
    } else if(dir != 0) {
      setAim(dir, 0, false, false);
    }
  }

  /**
   * Each transition stamps lastInputFrame with GameCanvas.frameCount; resetIfIdle returns to state 1 once 18
   * ticks pass without a stamp. oneButtonControls selects which ruleset runs.
   */
  private final void readControls(int input) {
    // Is state automation available?
    if (GameState.controlledPlayer != this && state != 5) {
      return;
    }

    int fire;
    int move;
    int stepsNeeded;

    // input is a mask of the results allowed here: 0x4 pass, 0x8 one-two, 0x10 through ball, 0x40
    // long ball (32 then 64), 0x80 stage 128, 0x200 shot (256 then 512), 0x400 slide. -1 allows
    // all of them.
    if (GameState.oneButtonControls) {
      // Do we have to cancel our current action?
      if ((GameCanvas.keysPressed & 1) != 0) {
        // A fresh press cancels a charge, or starts fire stage 2; a double press just after a pass
        // turns it into a through ball when allowed.
        if (controlState == 4 && (GameCanvas.doublePressed & 1) != 0 && (input & 0x10) != 0) {
          controlState = 16;
        } else if (controlState == 256 || controlState == 512 || controlState == 32 || controlState == 64) {
          controlState = 1;
          kickCharge = 0;
          fireHoldFrames = 0;
        } else {
          controlState = 2;
          kickCharge = 0;
          fireHoldFrames = 0;
        }

        // Remember when the input was taken:
        lastInputFrame = GameCanvas.frameCount;
        return;
      }

      switch (controlState) {
      case 32:
        if ((GameCanvas.keysReleased & 0x1) != 0 || kickCharge >= 256) {
          controlState = 64;
          lastInputFrame = GameCanvas.frameCount;
          return;
        }

        // Build up kickCharge, capped at 256:
        if ((GameCanvas.keyState & 0x1) != 0) {
          // Adding 25 a frame reaches the cap of 256 on the eleventh held frame, and the next call
          // releases.
          kickCharge += 25;

          if (kickCharge > 256) kickCharge = 256;

          lastInputFrame = GameCanvas.frameCount;
          return;
        }
        break;
      case 256:
        if ((GameCanvas.keysReleased & 0x1) != 0 || kickCharge >= 256) {
          controlState = 512;
          lastInputFrame = GameCanvas.frameCount;
        } else if ((GameCanvas.keyState & 0x1) != 0) {
          // Build up kickCharge, capped at 256:
          kickCharge += 51;

          if (kickCharge > 256) kickCharge = 256;

          lastInputFrame = GameCanvas.frameCount;
        }

        // Pick the aiming side:
        if ((GameCanvas.keyState & 0x10) != 0) shotSide = 1;
        else if ((GameCanvas.keyState & 0x20) != 0) shotSide = -1;
        // shotSide is still updated on the call that moves to 512.
        break;
      case 2:
        if ((GameCanvas.keyState & 0x1) != 0) {
          fire = GameState.crossTargets[side] != null && (input & 0x80) != 0 ? 1 : 0;
          // The long-ball stage is offered short of 4480 toward goal while also past -4480 or
          // facing forward, or whenever shots are not allowed, provided 0x40 is allowed.
          move = (side == 0 && posX < 4480 && (posX > -4480 || FixedMath.cos(angle) >= 0) || side == 1 && posX > -4480 && (posX < 4480 || FixedMath.cos(angle) <= 0) || (input & 0x200) == 0) && (input & 0x40) != 0 ? 1 : 0;

          // A pending choice takes one extra step:
          if (fire == 0 && move == 0) stepsNeeded = 2;
          else stepsNeeded = 3;

          // fireHoldFrames counts odd frames until stepsNeeded is reached before any choice is acted
          // on.
          if (fireHoldFrames < stepsNeeded) {
            fireHoldFrames++;
          } else if (fire != 0) controlState = 128;
          else if (move != 0) controlState = 32;
          else if ((input & 0x200) != 0) controlState = 256;

          lastInputFrame = GameCanvas.frameCount;
          return;
        }

        // Releasing fire before a stage is chosen makes a pass.
        if ((GameCanvas.keysReleased & 0x1) != 0 && (input & 0x4) != 0) {
          controlState = 4;
          lastInputFrame = GameCanvas.frameCount;
        }
        break;
      }

      return;
    }

    // Do we want to cancel an action?
    if ((GameCanvas.keysPressed & 1) != 0) {
      if (controlState == 4 && (GameCanvas.doublePressed & 1) != 0 && (input & 0x8) != 0) {
        controlState = 8;
      } else if ((controlState == 256 || controlState == 512) && (ballFlags & 2) != 0 && TrackCamera.ballZ < 72 && (input & 0x400) != 0) {
        controlState = 1024;
      } else if (controlState == 256 || controlState == 512 || controlState == 32 || controlState == 64) {
        controlState = 1;
        kickCharge = 0;
        fireHoldFrames = 0;
      } else {
        controlState = 2;
        kickCharge = 0;
        fireHoldFrames = 0;
      }

      // Remember when the input was taken:
      lastInputFrame = GameCanvas.frameCount;
      return;
    }

    // Key 2 starts a shot charge.
    if ((GameCanvas.keysPressed & 2) != 0 && (input & 0x200) != 0) {
      controlState = 256;

      kickCharge = 0;
      fireHoldFrames = 0;
      lastInputFrame = GameCanvas.frameCount;
      return;
    }

    // Keys 0xC0 start a through ball.
    if ((GameCanvas.keysPressed & 0xC0) != 0 && (input & 0x10) != 0) {
      controlState = 16;

      kickCharge = 0;
      fireHoldFrames = 0;
      lastInputFrame = GameCanvas.frameCount;
      return;
    }

    switch (controlState) {
    case 32:
      if ((GameCanvas.keysReleased & 0x1) != 0 || kickCharge >= 256) {
        controlState = 64;

        lastInputFrame = GameCanvas.frameCount;
        return;
      }

      // Build up kickCharge, capped at 256:
      if ((GameCanvas.keyState & 0x1) != 0) {
        kickCharge += 25;

        if (kickCharge > 256) kickCharge = 256;

        lastInputFrame = GameCanvas.frameCount;
        return;
      }
      break;
    case 256:
      // With two buttons a shot is released by letting go of key 2.
      if ((GameCanvas.keysReleased & 0x2) != 0 || kickCharge >= 256) {
        controlState = 512;

        lastInputFrame = GameCanvas.frameCount;
      } else if ((GameCanvas.keyState & 0x3) != 0) {
        // Build up kickCharge, capped at 256:
        kickCharge += 51;

        if (kickCharge > 256) kickCharge = 256;

        lastInputFrame = GameCanvas.frameCount;
      }

      // Pick the aiming side:
      if ((GameCanvas.keyState & 0x10) != 0) shotSide = 1;
      else if ((GameCanvas.keyState & 0x20) != 0) shotSide = -1;
      break;
    case 2:
      if ((GameCanvas.keysReleased & 0x1) != 0 && (input & 0x4) != 0) {
        controlState = 4;

        lastInputFrame = GameCanvas.frameCount;
        return;
      }

      if ((GameCanvas.keyState & 0x1) != 0) {
        // Fire held for three frames becomes stage 128 when a cross target exists, or otherwise
        // the long-ball charge.
        if (fireHoldFrames < 3) {
          fireHoldFrames++;
        } else if (GameState.crossTargets[side] != null && (input & 0x80) != 0) {
          controlState = 128;
        } else if ((input & 0x40) != 0) {
          controlState = 32;
          kickCharge = 0;
        }

        lastInputFrame = GameCanvas.frameCount;
        return;
      }
    }
  }

  /**
   * Runs during early frames of pass moves. A double press with two buttons, while the stage is a
   * pass, starts a one-two run with the home pass target.
   */
  private final void updateCharge() {
    if (this == GameState.controlledPlayer && controlState == 4) {
      if (!GameState.oneButtonControls && (GameCanvas.doublePressed & 1) != 0) {
        startOneTwo(GameState.homePassTarget);
      }
    }
  }

  /**
   * During a shot move's early frames, turns the kick velocity toward the goal post offset ±837
   * chosen by keys, keeping the planar and the total speed.
   */
  private final void aimShotAtGoal() {
    // Only the focus player aims:
    if (this != GameState.controlledPlayer) return;

    // The random pick returns without aiming; the next call sees shotSide set.
    if (controlState == 512) {
      // Pick the aiming side from the keys, or at random:
      if ((GameCanvas.keyState & 0x10) != 0) {
        shotSide = 1;
      } else if ((GameCanvas.keyState & 0x20) != 0) {
        shotSide = -1;
      } else if (GameState.difficultyIndex == 0 && shotSide == 0) {
        if (FixedMath.random(2) == 0) shotSide = -1;
        else shotSide = 1;
        return;
      }

      int kickSpeed;
      int planarSpeed;
      int targetX = 13440;
      int targetY;
      int planarRatio;
      int totalRatio;

      // The target lies on this side's end line:
      if (side == 1) targetX = -13440;

      // Offset it to the chosen side:
      targetY = 0;
      if (shotSide > 0) targetY += 837;
      else if (shotSide < 0) targetY -= 837;

      // Current speeds, to be kept while turning:
      kickSpeed  = FixedMath.approxLength3(kickVelX, kickVelY, kickVelZ);
      // Planar scaling first, then total scaling, restores the original 3D length; kickVelZ
      // changes only in the second pass.
      planarSpeed = FixedMath.approxLength(kickVelX, kickVelY);

      // Point at the target:
      kickVelX = targetX - posX;
      kickVelY = targetY - posY;

      // Restore the planar speed:
      planarRatio = (planarSpeed << 8) / FixedMath.approxLength(kickVelX, kickVelY);
      kickVelX = kickVelX * planarRatio >> 8;
      kickVelY = kickVelY * planarRatio >> 8;

      // Restore the total speed:
      totalRatio = (kickSpeed << 8) / FixedMath.approxLength3(kickVelX, kickVelY, kickVelZ);
      kickVelX = kickVelX * totalRatio >> 8;
      kickVelY = kickVelY * totalRatio >> 8;
      kickVelZ = kickVelZ * totalRatio >> 8;
    }
  }

  /**
   * Carries out the controlled unit's input stage by calling the matching planner. With none, a
   * moving or idle unit with the ball under control pushes it along its aim. Returns true once a
   * move or kick has started.
   */
  private final boolean tryPrimaryAction(int input) {
    // Only the focus player takes commands:
    if (GameState.controlledPlayer != this) {
      return false;
    }

    switch (controlState) {
    case 8:
      if (!oneTwoWith(GameState.homePassTarget, false, input)) {
        break;
      }

      return true;
    case 16:
      if (!throughBallTo(GameState.homePassTarget, false, input)) {
        break;
      }

      return true;
    case 4:
      if (!passTo(GameState.homePassTarget, 0, 533, false, input)) {
        break;
      }

      return true;
    case 1024:
      if (!trySlide(input)) {
        break;
      }

      // Runs only after trySlide succeeds.
      playMove(38, 20, input);
      return true;
    case 512:
      if (!tryShot(input)) {
        break;
      }

      return true;
    case 128:
      if (!pursue(input)) {
        break;
      }

      return true;
    case 64:
      // Radius grows from 384 at kickCharge 0 to 533 at 256.
      if (!longBall(950, 384 + (kickCharge * 149 >> 8), input)) {
        break;
      }

      return true;
    default:
      break;
    }

    // Otherwise, if we are moving or idle:
    if (speed != 0 || controlState == 1) {
      // Launch toward the aim point when close enough:
      if (canReachBall() && (ballFlags & 4) != 0) {
        int dx;
        int dy;

        if (aimXLocked) {
          dx = destX - posX;
          dy = destY - posY;
        } else {
          dx = destX;
          dy = destY;
        }

        int dist = FixedMath.approxLength(dx, dy);
        if (dist != 0) {
          int power;

          // With no 0x3C frame bits set, power comes from holdTimer and below 49 no launch
          // happens; speed 31 or less launches with zero power.
          if ((GameCanvas.keyState & 0x3C) == 0) {
            // Too weak a push does nothing:
            if ((power = FixedMath.sqrt((GameState.gravity << 1) * speed * GameCanvas.holdTimer)) < 49) return false;
          } else if (speed >= 145) power = 233;
          else if (speed > 50) power = 170;
          else if (speed > 31) power = 85;
          else power = 0;

          // The push goes along the aim with length power.
          int ratio = (power << 8) / dist;
          kickVelX = dx * ratio >> 8;
          kickVelY = dy * ratio >> 8;
          kickVelZ = 0;
          alertNeighbors(17);
          TrackCamera.kickBall(this, false);
          setAction(input, true);
          return true;
        }
      }
    }

    // No command to issue:
    return false;
  }

  /**
   * 18 frames without any change of input return the input stage to idle.
   */
  public static final void resetIfIdle() {
    // If it's been a while, then reset automatically:
    if (lastInputFrame + 18 <= GameCanvas.frameCount) {
      reset();
    }
  }

  /**
   * Static: clears aiming state shared by every player and zeroes GameState.focusTimer.
   */
  public static final void reset() {
    controlState = 1;
    kickCharge = 0;
    fireHoldFrames = 0;
    shotSide = 0;
    lastInputFrame = GameCanvas.frameCount;

    GameState.focusTimer = 0;
  }

  /**
   * Returns 0 when planned, 1 when facesKickTarget refuses, 2 when the heights rule it out, 3 when
   * over limit or for the flat fallback, 4 at zero distance. Results go to static fields shared by
   * all players, so each call overwrites the last.
   */
  public final int planShot(int targetX, int targetY, int heightA, int heightB, int limit, boolean checkClear) {
    // Setup:
    planDx = targetX - posX;
    planDy = targetY - posY;

    if ((planDist = FixedMath.approxLength(planDx, planDy)) == 0) {
      planVelZ = 0;
      planSpeed = 0;
      return 4;
    }

    // planFacing is the cosine, times 256, between the facing and the direction to the target.
    planFacing = (planDx * FixedMath.cos(angle) + planDy * FixedMath.sin(angle)) / planDist;
    int rawDist;
    int ratio;
    int ballZ = TrackCamera.ballZ;
    // Short, low shots:
    if (planDist <= lowKickRange && ballZ <= 36 && heightA <= 36) {
      if (planDist > flatKickRange) {
        // Beyond flatKickRange the pass is lifted slightly: its horizontal speed is sqrt(2g · d +
        // liftedKickBase) - liftedKickTrim and planVelZ is 64.
        rawDist = FixedMath.sqrt((GameState.gravity << 1) * planDist + liftedKickBase) - liftedKickTrim;

        // Normalize the direction:
        ratio = (rawDist << 8) / planDist;
        planDx = (planDx * ratio) >> 8;
        planDy = (planDy * ratio) >> 8;

        // Lift it slightly:
        planVelZ = 64;

        planSpeed = FixedMath.approxLength3(planDx, planDy, planVelZ);
      } else {
        // A flat pass uses speed sqrt(2g · d + 36864). 36864 is 192 squared, so even a very short
        // pass starts at 192.
        planSpeed = FixedMath.sqrt((GameState.gravity << 1) * planDist + 36864);

        // Normalize the direction:
        ratio = (planSpeed << 8) / planDist;
        planDx = (planDx * ratio) >> 8;
        planDy = (planDy * ratio) >> 8;

        // Keep it flat:
        planVelZ = 0;
      }
    } else {
      // A short shot that failed only on height gets its peak forced to ballZ + 64.
      if (planDist <= lowKickRange && heightA <= 36) heightB = ballZ + 64;
      else if (heightB > 36) {
        // The root terms below need heightB at or above both ballZ and heightA; otherwise the plan
        // ends with 2 before they are taken.
        if (heightB < ballZ || heightB < heightA) return 2;
      } else if (ballZ > 36 || heightA > 36) return 2;
      else {
        // Reached only when every height is at most 36 and planDist exceeds lowKickRange.
        if (checkClear && !facesKickTarget(limit)) return 1;
        else {
          planVelZ = 0;
          planSpeed  = planDist;
          return 3;
        }
      }

      // Arc over the peak height:
      int gapA = FixedMath.sqrt((heightB - ballZ) << 8);
      // sizeSum is 256 times the frames needed to climb from ballZ to heightB and fall to heightA
      // (see peakLimitB), so dividing the offset by it gives the horizontal speed.
      int sizeSum = (gapA + FixedMath.sqrt((heightB - heightA) << 8)) * peakLimitB >> 8;

      planDx = ((planDx << 8) / sizeSum);
      planDy = ((planDy << 8) / sizeSum);
      // The vertical speed that just reaches heightB from ballZ.
      planVelZ = gapA * peakLimitA >> 8;

      // A plan faster than limit is refused with 1, or reported as 3 so that callers may scale it
      // down.
      if ((planSpeed = FixedMath.approxLength3(planDx, planDy, planVelZ)) > limit) {
        if (checkClear && !facesKickTarget(limit)) return 1;
        else return 3;
      }
    }

    if (checkClear && !facesKickTarget(planSpeed)) return 1;
    else return 0;
  }

  /**
   * Caches one answer per frame: reachCheckFrame holds the frame stamp, reachCheckedPlayer the player, reachResult the
   * result. The first call in a frame always recomputes, and asking about another player replaces the
   * cache.
   */
  private final boolean canReachBall() {
    // The result is cached per frame for the last player asked:
    if (reachCheckFrame != GameCanvas.frameCount) reachCheckFrame = GameCanvas.frameCount;
    else if (reachCheckedPlayer == this) return reachResult;

    reachCheckedPlayer = this;
    // Outside messageTimer 0 with null substitutionNames the answer is always false.
    if (GameCanvas.messageTimer == 0 && GameState.substitutionNames == null) {
      // Is this very close to the player?:
      if (TrackCamera.holder != null) reachResult = TrackCamera.holder == this;
      else if (ballDx * TrackCamera.velX + ballDy * TrackCamera.velY > 0) reachResult = ballDist <= 646;
      else reachResult = ballDist <= 646 + FixedMath.approxLength(TrackCamera.velX, TrackCamera.velY) * 15;
    } else reachResult = false;

    return reachResult;
  }

  /**
   * Reads planDx, planDy, planSpeed and planDist from the static fields left by the most recent
   * planShot, so it must follow planShot on the same player. Returns false when the earliest hit
   * time, less the shot's own travel time planDist/planSpeed, times 166 falls below threshold.
   */
  public final boolean isClearOfThreats(int threshold) {
    int best = 8388607;
    int idx;
    Match other;
    int dxA;
    int dyA;
    int proj;
    int rel;
    int disc;
    int reach;

    // reach is (planSpeed² - 166²) >> 8, how much faster the ball is than an opponent running at
    // 166.
    reach = planSpeed * planSpeed - 27556 >> 8;

    // Scans exactly 11 slots of GameState.pitchPlayers from 11 - sideBase, e.g. sideBase 0 covers 11..21 and
    // sideBase 11 covers 0..10. Only players whose outOfPlay flag is false are tested.
    idx = 11 - sideBase;
    int end = idx + 11;
    for (; idx != end; idx++) {
      if (!(other = GameState.pitchPlayers[idx]).outOfPlay) {
        dxA = other.posX - posX;
        dyA = other.posY - posY;

        // Reject obvious misses, but remember projection:
        if ((proj = dxA * planDx + dyA * planDy + 39840 >> 8) < 0 && reach > 0) {
          // Nope:
        } else {
          // At positive (besides zero) projection, confirm hit
          // possibility:
          rel = dxA * dxA + dyA * dyA - 57600 >> 8;

          int t;
          if (reach == 0) {
            // Reject otherwise impossible hits:
            if (proj == 0) continue;
            // With reach 0 the quadratic becomes linear, giving t = rel / (2*proj); proj 0 would
            // divide by zero, so that player is skipped.
            t = rel / (proj << 1);
          }
          // Without a discriminant, we can't reach the matching
          // point:
          else if ((disc = proj * proj - reach * rel) < 0) continue;
          else t = (proj - FixedMath.sqrt(disc)) / reach;

          if (t < best) best = t;
        }
      }
    }

    // If there are threats:
    if ((best - planDist / planSpeed) * 166 < threshold) {
      // There are threats:
      return false;
    } else {
      // All clear!
      return true;
    }
  }


    /*****************************************************************************
     * 游戏单位信息
     *****************************************************************************/


    /**
     * Costs under 256 always pass. From 256 to 320 the limit is coneCos, and above 533 it is
     * cosNarrow. In between it rises linearly from coneCos, ending close to cosNarrow because
     * the slope is truncated.
     */
    private static boolean facesKickTarget(int cost) {
        if (cost < 256) {
            return true;
        }
        int limit;
        if (cost > 533) {
            limit = cosNarrow;
        } else {
            limit = coneCos;
            if (cost > 320) {
                limit += ((cost - 320) * ratioScale) >> 8;
            }
        }
        if (planFacing >= limit) {
            return true;
        }
        return false;
    }

    // 根据当前状态选择动作，成功时提交命令
    private final boolean playKick(int resumeAfter) {
        int maneuver;
        if ((state != 5) && (state != 25)) {
            if ((state == 35) || (state == 10)) {
                if ((planSpeed > 533) || (planVelZ > 64)) {
                    maneuver = 11;
                } else {
                    maneuver = 12;
                }
            } else {
                int cosA = FixedMath.cos(angle);
                int sinA = FixedMath.sin(angle);
                int passA;
                if ((posX > -4480) && (this.posX < 4480)) {
                    passA = 0;
                } else if (!this.animator.hasFrames(35)) {
                    // Move 19 needs its frames, attributes[0] + attributes[1] of at least 28, a
                    // plan faster than 533 whose x points opposite the facing's x, and the ball
                    // 384 to 432 high six frames on.
                    passA = 0;
                } else if ((this.attributes[0] + this.attributes[1]) >= 28 && planSpeed > 533 &&
                        !((cosA >= 0) ^ (planDx < 0))) {
                    TrackCamera.sampleAlongPath(6);
                    passA = ((TrackCamera.targetZ >= 384) && (TrackCamera.targetZ <= 432)) ? 1 : 0;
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
                    if (animator.hasFrames(25) && self1.animator.hasFrames(26)) {
                        // Moves 16 and 17 need the ball coming toward the unit.
                        if ((cosLocal * TrackCamera.velX + sinLocal * TrackCamera.velY) > 0) {
                            passB = 0;
                        } else {
                            TrackCamera.sampleAlongPath(3);
                            if ((TrackCamera.targetZ >= 384) && (TrackCamera.targetZ <= 432)) {
                                int limitB = FixedMath.length3(TrackCamera.velX, TrackCamera.velY, TrackCamera.velZ);
                                // The smaller allowance of 106 applies when |sin| < 2|cos| and
                                // kickVelX points against the facing's x direction. Otherwise 213
                                // is added, and the sum is capped at 533 below.
                                if (!((cosLocal >= 0) ^ (self1.kickVelX < 0)) &&
                                        (FixedMath.abs(sinLocal) < FixedMath.abs(cosLocal << 1))) {
                                    limitB += 106;
                                } else {
                                    limitB += 213;
                                }

                                if (limitB > 533) {
                                    limitB = 533;
                                }

                                // A plan faster than the allowance is shortened to it.
                                if (planSpeed > limitB) {
                                    int scaleB = (limitB << 8) / planSpeed;
                                    planDx = (planDx * scaleB) >> 8;
                                    planDy = (planDy * scaleB) >> 8;
                                    planVelZ = (planVelZ * scaleB) >> 8;
                                    planSpeed = limitB;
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
                        if (animator.hasFrames(24) && self2.animator.hasFrames(27)) {
                            if ((cosC * TrackCamera.velX + sinC * TrackCamera.velY) > 0) {
                                passC = 0;
                            } else {
                                TrackCamera.sampleAlongPath(3);
                                // The same test for a ball 432 to 496 high picks move 17.
                                if ((TrackCamera.targetZ >= 432) && (TrackCamera.targetZ <= 496)) {
                                    int limitC = FixedMath.length3(TrackCamera.velX, TrackCamera.velY, TrackCamera.velZ);
                                    if (!((cosC >= 0) ^ (self2.kickVelX < 0)) &&
                                            (FixedMath.abs(sinC) < FixedMath.abs(cosC << 1))) {
                                        limitC += 106;
                                    } else {
                                        limitC += 213;
                                    }

                                    if (limitC > 533) {
                                        limitC = 533;
                                    }

                                    if (planSpeed > limitC) {
                                        int scaleC = (limitC << 8) / planSpeed;
                                        planDx = (planDx * scaleC) >> 8;
                                        planDy = (planDy * scaleC) >> 8;
                                        planVelZ = (planVelZ * scaleC) >> 8;
                                        planSpeed = limitC;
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
                            int passD;
                            // Move 18 needs a fast plan in the facing's x direction and the ball
                            // 128 to 288 high three frames on.
                            if ((planSpeed > 533) && !((cosA >= 0) ^ (planDx > 0))) {
                                if (!this.animator.hasFrames(34)) {
                                    passD = 0;
                                } else {
                                    TrackCamera.sampleAlongPath(3);
                                    passD = ((TrackCamera.targetZ >= 128) && (TrackCamera.targetZ <= 288)) ? 1 : 0;
                                }
                            } else {
                                passD = 0;
                            }

                            if (passD != 0) {
                                codeA = 3;
                                maneuver = 18;
                            } else {
                                // Lifted plans: 7 or 5 straight ahead, refused within an eighth of
                                // a turn of straight back, else 8 or 6 to the side.
                                if (planVelZ > 64) {
                                    int dotE = planDx * cosA + planDy * sinA;
                                    int lenF = FixedMath.hypot(planDx, planDy);
                                    if (dotE > (lenF * cosNarrow)) {
                                        if ((planSpeed < 533) && animator.hasFrames(19)) {
                                            codeA = 4;
                                            maneuver = 7;
                                        } else if (animator.hasFrames(11)) {
                                            codeA = 3;
                                            maneuver = 5;
                                        } else {
                                            return false;
                                        }
                                    } else {
                                        if (dotE < (-lenF * cosNarrow)) {
                                            return false;
                                        }

                                        if ((planSpeed < 533) &&
                                                (FixedMath.abs(sinA) < FixedMath
                                                        .abs(cosA >> 1)) &&
                                                animator.hasFrames(20) &&
                                                animator.hasFrames(21)) {
                                            codeA = 5;
                                            maneuver = 8;
                                        } else if (animator.hasFrames(17)
                                                && animator.hasFrames(18)) {
                                            codeA = 4;
                                            maneuver = 6;
                                        } else {
                                            return false;
                                        }
                                    }
                                } else if ((speed > 50) && animator.hasFrames(10)) {
                                    codeA = 1;
                                    maneuver = 9;
                                } else if (animator.hasFrames(9)) {
                                    codeA = 1;
                                    maneuver = 15;
                                } else {
                                    return false;
                                }

                                // For these kicks the ball must be no higher than 128 after codeA
                                // frames.
                                TrackCamera.sampleAlongPath(codeA);
                                if (TrackCamera.targetZ > 128) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                // For maneuvers up to 13, the first codeA step offsets of moveSteps[maneuver] are
                // summed and rotated by the facing into world space. This gives where the unit
                // stands when the move ends, so moveSteps[maneuver] needs at least codeA rows.
                int x = this.posX;
                int y = this.posY;
                if (maneuver <= 13) {
                    int dxTarget = 0;
                    int dyTarget = 0;
                    short[][] steps = moveSteps[maneuver];
                    for (int limit = 0; limit < codeA; limit++) {
                        dxTarget += steps[limit][0];
                        dyTarget += steps[limit][1];
                    }

                    x += ((cosA * dxTarget - sinA * dyTarget) >> 8);
                    y += ((sinA * dxTarget + cosA * dyTarget) >> 8);
                }

                int dxTarget = TrackCamera.ballX - x;
                int dyTarget = TrackCamera.ballY - y;
                int limit;

                // The reach from the end spot is 240 with the ball in front and 120 with it
                // behind.
                if ((dxTarget * cosA + dyTarget * sinA) < 0) {
                    limit = 120;
                } else {
                    limit = 240;
                }

                int distTarget;
                // Too far by up to 150 pulls the unit in so that the ball ends at limit - 20.
                // Example: limit 240 and distance 300 give excess 80, so the unit moves 80 toward
                // the ball and ends 220 away.
                if ((distTarget = FixedMath.hypot(dxTarget, dyTarget)) > (limit - 20)) {
                    if (distTarget > (limit + 150)) {
                        return false;
                    }

                    int excess;
                    int scale = (((excess = (distTarget - limit + 20)) << 8) / distTarget);
                    this.posX += ((dxTarget * scale) >> 8);
                    this.posY += ((dyTarget * scale) >> 8);
                    measureBall();
                }
            }
        } else {
            maneuver = 26;
        }

        // The kick velocity is copied from the plan for TrackCamera.kickBall to use when the move
        // makes contact.
        kickVelX = planDx;
        kickVelY = planDy;
        kickVelZ = planVelZ;
        playMove(38, maneuver, resumeAfter);
        return true;
    }

    /**
     * The scan covers at most 11 entries of this side's team order and stops at the first outOfPlay
     * unit. With hold set it also stops at this unit and skips candidates with flag bit 1. Aim
     * points outside ±13440 by ±8704 are ignored.
     */
    public final Match findPassTarget(int peakHeight, int maxSpeed, boolean hold, boolean strict) {
        Match best = null;
        int bestDist = 8388607;
        boolean bestFlag = false;
        int bestAx = 0;
        int bestAy = 0;
        int bestAz = 0;
        int bestScale = 0;
        // Candidates come in the side's rankedPlayers order, so earlier ones win ties.
        byte[] ids = GameState.rankedPlayers[side];
        for (int idx = 0; idx < 11; idx++) {
            Match candidate;
            if ((candidate = GameState.pitchPlayers[ids[idx]]) == this) {
                if (hold) {
                    break;
                }
                continue;
            }
            if (candidate.outOfPlay) {
                break;
            }

            if (hold && ((candidate.roleBit & 1) != 0)) {
                continue;
            }

            // Receivers whose predicted spot lies off the pitch are skipped.
            if ((candidate.nextX > 13440) || (candidate.nextX < -13440) ||
                    (candidate.nextY > 8704) || (candidate.nextY < -8704)) {
                continue;
            }

            int planned;
            if ((planned = planShot(candidate.nextX, candidate.nextY, 0, peakHeight, maxSpeed, strict)) == 0) {
                boolean reachable;
                // A plan that is clear of threats is returned at once when hold is set or planFacing
                // is above cosSpread.
                if ((reachable = isClearOfThreats(1024)) && (hold || (planFacing > cosSpread))) {
                    return candidate;
                }

                // Otherwise the first clear plan beats any later one. Without hold, plans that are
                // not clear compete by the shared planDist value.
                if (!bestFlag && (reachable || !hold && (planDist < bestDist))) {
                    best = candidate;
                    bestDist = planDist;
                    bestFlag = reachable;
                    bestAx = planDx;
                    bestAy = planDy;
                    bestAz = planVelZ;
                    bestScale = planSpeed;
                }
            } else if ((planned == 3) && !bestFlag && !hold && (planDist < bestDist)) {
                best = candidate;
                bestDist = planDist;
                int scaleX = (maxSpeed << 8) / planSpeed;
                bestAx = (planDx * scaleX) >> 8;
                bestAy = (planDy * scaleX) >> 8;
                bestAz = (planVelZ * scaleX) >> 8;
                bestScale = maxSpeed;
            }
        }

        // The chosen receiver's plan is written back to the shared fields, because later
        // candidates overwrote them.
        if (best != null) {
            planDx = bestAx;
            planDy = bestAy;
            planVelZ = bestAz;
            planSpeed = bestScale;
        }
        return best;
    }

    /**
     * Kicks along the given flat vector, whose length becomes the speed, and always resumes in
     * state 24.
     */
    private final boolean kickFlat(int targetX, int targetY, int extraA, int extraB) {
        if (!canReachBall()) {
            return false;
        }
        planDx = targetX;
        planDy = targetY;
        planVelZ = 0;
        planSpeed = FixedMath.length3(targetX, targetY, 0);
        return playKick(24);
    }

    /**
     * Kicks along the facing at total speed speedIn, lifted so that the ball rises reach - ballZ.
     * A reach at or below the ball's height gives a flat kick.
     */
    private final boolean kickAhead(int reach, int speedIn, int mode) {
        if (!canReachBall()) {
            return false;
        }
        int ax;
        if (reach <= TrackCamera.ballZ) {
            ax = speedIn;
            planVelZ = 0;
        } else {
            // The vertical part follows v² = 2·18·h so that the rise reaches reach. A rise of 100
            // gives a term of 3600 and a planVelZ of 60, and a speed of 384 then keeps about 379
            // horizontally. The term must not exceed speedIn².
            int term = ((reach - TrackCamera.ballZ) * 18) << 1;
            ax = FixedMath.sqrt((speedIn * speedIn) - term);
            planVelZ = FixedMath.sqrt(term);
        }
        planDx = (ax * FixedMath.cos(angle)) >> 8;
        planDy = (ax * FixedMath.sin(angle)) >> 8;
        planSpeed = speedIn;
        return playKick(mode);
    }

    /**
     * Finds the pitch cell of best value (highest for side 0, lowest for side 1) within range and
     * inside the coneCos cone of the facing, and lifts the ball to it. Keeper kicks peak at 2000
     * at speed 768.
     */
    private final boolean kickIntoSpace(int mode) {
        if (!canReachBall()) {
            return false;
        }
        int peakHeight;
        int maxSpeed;
        if ((roleBit & 1) != 0) {
            peakHeight = 2000;
            maxSpeed = 768;
        } else if (TrackCamera.ballZ > 384) {
            peakHeight = 950;
            maxSpeed = 384;
        } else {
            peakHeight = 1100;
            maxSpeed = 533;
        }

        int heightRoot = FixedMath.sqrt((peakHeight - TrackCamera.ballZ) << 8);
        int sum = (heightRoot + FixedMath.sqrt((peakHeight - 448) << 8)) * peakLimitB >> 8;
        int lateral = (heightRoot * peakLimitA) >> 8;
        int horizSpeed = FixedMath.sqrt((maxSpeed * maxSpeed) - (lateral * lateral));
        // maxDist is the flight time times horizSpeed: how far a ball rising to peakHeight and
        // falling to 448 travels.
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
        // Rows 1 to 14 of 32 columns, skipping the first and last column of each row.
        for (int cell = 32; cell < 480; cell++) {
            int low;
            if (((low = (cell & 31)) == 0) || (low == 31)) {
                continue;
            }
            short value = GameState.cellValues[cell];
            if ((side == 0) ^ (value < best)) {
                GameState.locateCell(cell);
                int dx = GameState.cellX - posX;
                int dy = GameState.cellY - posY;
                int cellDist;
                if (((cellDist = FixedMath.hypot(dx, dy)) < maxDist) && ((dx * cosA + dy * sinA) > (cellDist * coneCos))) {
                    best = value;
                    bestX = dx;
                    bestY = dy;
                    bestDist = cellDist;
                }
            }
        }

        if (bestDist == 0) {
            return false;
        }

        // When planShot returns nonzero, the aim is set to horizSpeed toward the chosen cell, with
        // vertical part lateral and length maxSpeed.
        if (planShot(posX + bestX, posY + bestY, 432, peakHeight, maxSpeed, false) != 0) {
            int scaleF = (horizSpeed << 8) / bestDist;
            planDx = (bestX * scaleF) >> 8;
            planDy = (bestY * scaleF) >> 8;
            planVelZ = lateral;
            planSpeed = maxSpeed;
        }

        return playKick(mode);
    }

    /**
     * Traps a controllable ball moving at 384 or slower in the plane by handing kickBall a zero
     * kick, then switches to mode.
     */
    private final boolean stopBall(int mode) {
        if (((ballFlags & 4) == 0) || (FixedMath.hypot(TrackCamera.velX, TrackCamera.velY) > 384)) {
            return false;
        }
        runSpeed = 0;
        kickVelX = 0;
        kickVelY = 0;
        kickVelZ = 0;
        TrackCamera.kickBall(this, false);
        setAction(mode, true);
        return true;
    }

    /**
     * Passes to the unit's predicted spot. With hold the plan must be clear of threats. Without it
     * a too-fast plan is scaled to speedIn, and a missing or failed target gives a plain kick
     * ahead at 384.
     */
    private final boolean passTo(Match unit, int minDist, int speedIn, boolean hold, int mode) {
        if (!canReachBall()) {
            return false;
        }
        if ((unit == null) || (unit == this)) {
            if (hold) {
                return false;
            }
        } else {
            int planned;
            if ((planned = planShot(unit.nextX, unit.nextY, 0, minDist, speedIn, true)) == 0) {
                if ((!hold || isClearOfThreats(1024)) && playKick(mode)) {
                    return true;
                }
                return false;
            }
            if (hold) {
                return false;
            }

            // 3 means over the limit, so the plan is scaled to speedIn.
            if (planned == 3) {
                int scaleA = (speedIn << 8) / planSpeed;
                planDx = (planDx * scaleA) >> 8;
                planDy = (planDy * scaleA) >> 8;
                planVelZ = (planVelZ * scaleA) >> 8;
                planSpeed = speedIn;
                return playKick(mode);
            }
        }
        return kickAhead(0, 384, mode);
    }

    /**
     * Plays into the space ahead of unit toward the attacked goal, or to a fixed spot when unit is
     * null. Success makes unit the runner to that spot.
     */
    private final boolean throughBallTo(Match unit, boolean hold, int mode) {
        if (!canReachBall()) {
            return false;
        }
        int outX;
        int outY;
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
            // A receiver beyond ±9216 in x is led toward the goal centre instead of straight along
            // x.
            if (FixedMath.abs(unit.posX) < 9216) {
                yy = unit.posY;
            } else {
                yy = 0;
            }
            int dxA = sideX - unit.posX;
            int dyA = yy - unit.posY;

            int laneLen = FixedMath.hypot(dxA, dyA);
            int gap;
            // The lead is gap · 125 / 384 + 768 along the lane. Example: a receiver 3840 away is
            // led 2018 ahead.
            int ratio = ((((gap = FixedMath.hypot(unit.posX - posX, unit.posY - posY)) * 125) / 384 +
                    768) << 8) / laneLen;
            outX = unit.posX + ((dxA * ratio) >> 8);
            outY = unit.posY + ((dyA * ratio) >> 8);

            // The lead spot stays inside 11904 in x and ±7168 in y.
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
            if ((!hold || isClearOfThreats(1024)) && playKick(mode)) {
                // runTarget and runner are shared by all units, so this replaces any earlier
                // guard point.
                if (unit != null) {
                    runTarget[0] = outX;
                    runTarget[1] = outY;
                    runner = unit;
                }
                return true;
            }
            return false;
        }
        if (hold) {
            return false;
        }

        if (planned == 3) {
            // 136448 is 533 · 256, so the plan is rescaled to 533.
            int scaleB = 136448 / planSpeed;
            planDx = (planDx * scaleB) >> 8;
            planDy = (planDy * scaleB) >> 8;
            planVelZ = (planVelZ * scaleB) >> 8;
            planSpeed = 533;
            return playKick(mode);
        }
        return passTo(unit, 0, 533, hold, mode);
    }

    /**
     * Kicks to the best receiver from findPassTarget. holdCode 2 needs a clear receiver, 1 any
     * receiver, and 0 also kicks ahead at 384 when there is none.
     */
    private final boolean passToBest(int kickPeak, int kickSpeedCap, int holdCode, int mode) {
        if (!canReachBall()) {
            return false;
        }

        // A holdCode of 2 means hold. Only holdCode 0 falls back to an arc.
        if (findPassTarget(kickPeak, kickSpeedCap, holdCode == 2, true) != null) {
            return playKick(mode);
        }

        if (holdCode != 0) {
            return false;
        }

        return kickAhead(0, 384, mode);
    }

    /**
     * Lifts the ball toward the cross target's predicted spot, or to x = ±10624 on the centre
     * line, rising from 448 to 900 at up to 597. Facing well away as last toucher turns it into
     * kickAhead.
     */
    private final boolean pursue(int mode) {
        if (!canReachBall()) {
            return false;
        }
        int planned;
        if ((GameState.crossTargets[side] == null) || (GameState.crossTargets[side] == this)) {
            int px;
            if (side == 0) {
                px = 10624;
            } else {
                px = -10624;
            }
            planned = planShot(px, 0, 448, 900, 597, false);
        } else {
            planned = planShot(GameState.crossTargets[side].nextX, GameState.crossTargets[side].nextY, 448, 900, 597, false);
        }

        if (planned == 3) {
            // 152832 is 597 · 256, so the plan is rescaled to 597.
            int scaleC = 152832 / planSpeed;
            planDx = (planDx * scaleC) >> 8;
            planDy = (planDy * scaleC) >> 8;
            planVelZ = (planVelZ * scaleC) >> 8;
            planSpeed = 597;
        } else if ((planFacing < -cosNarrow) && (GameState.lastTouch == this)) {
            return kickAhead(900, 597, mode);
        }
        return playKick(mode);
    }

    /**
     * Lifts the ball along the facing with total speed dist, peaking at radius. It aims at the
     * first teammate within 512 of the landing distance inside the cosNarrow cone, or else
     * straight ahead.
     */
    private final boolean longBall(int radius, int dist, int mode) {
        if (!canReachBall()) {
            return false;
        }
        // radius must be at least TrackCamera's height. planVelZ is the vertical part of dist, and
        // horizSpeed is the rest.
        int heightRoot = FixedMath.sqrt((radius - TrackCamera.ballZ) << 8);
        int sum = (heightRoot + FixedMath.sqrt((radius - 432) << 8)) * peakLimitB >> 8;
        planVelZ = (heightRoot * peakLimitA) >> 8;
        planSpeed = dist;
        int horizSpeed = FixedMath.sqrt((dist * dist) - (planVelZ * planVelZ));
        int maxDist = (sum * horizSpeed) >> 8;
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);
        byte[] ids = GameState.rankedPlayers[side];
        Match candidate;
        for (int idx = 0; idx < 11; idx++) {
            if ((candidate = GameState.pitchPlayers[ids[idx]]).outOfPlay) {
                break;
            }

            planDx = candidate.posX - posX;
            planDy = candidate.posY - posY;
            // A teammate qualifies at a nonzero distance within 512 of maxDist and inside the
            // cos(32) cone ahead. The scan stops at the first outOfPlay unit.
            if (((planDist = FixedMath.hypot(planDx, planDy)) != 0) &&
                    (FixedMath.abs(planDist - maxDist) <= 512) &&
                    ((planDx * cosA + planDy * sinA) >= (planDist * cosNarrow))) {
                int scaleD;
                planDx = ((scaleD = (horizSpeed << 8) / planDist) * planDx) >> 8;
                planDy = (scaleD * planDy) >> 8;
                return playKick(mode);
            }
        }

        planDx = (horizSpeed * cosA) >> 8;
        planDy = (horizSpeed * sinA) >> 8;
        return playKick(mode);
    }

    /**
     * Side 1 needs a rollReady(0) success first, while side 0 always goes on.
     */
    private final boolean oneTwoWith(Match unit, boolean hold, int mode) {
        if (!((side == 0) || rollReady(0))) {
            return false;
        }

        if (!canReachBall()) {
            return false;
        }

        if ((unit == null) || (unit == this)) {
            if (hold) {
                return false;
            }
        } else {
            int planned;
            if ((planned = planShot(unit.nextX, unit.nextY, 0, 0, 533, true)) == 0) {
                if ((hold && !isClearOfThreats(1024)) || !playKick(mode)) {
                    return false;
                }

                // On success, startOneTwo records a guard point beside the unit.
                startOneTwo(unit);
                return true;
            }

            if (hold) {
                return false;
            }

            if (planned == 3) {
                int scaleE = 136448 / planSpeed;
                planDx = (planDx * scaleE) >> 8;
                planDy = (planDy * scaleE) >> 8;
                planVelZ = (planVelZ * scaleE) >> 8;
                planSpeed = 533;
                return playKick(mode);
            }
        }

        if (hold) {
            return false;
        }

        return kickAhead(0, 384, mode);
    }

    /**
     * Makes this unit the runner to a spot 3840 forward, capped at the offside line, and 2560 from
     * the partner's y toward this unit, kept inside ±8704.
     */
    private final boolean startOneTwo(Match unit) {
        if ((unit == null) || (unit == this)) {
            return false;
        }

        // oneTwoPlayer and runTarget are static, so only one follow point exists at a time.
        oneTwoPlayer = this;

        if (side == 0) {
            runTarget[0] = posX + 3840;
            if (runTarget[0] > GameState.offsideLines[side]) {
                runTarget[0] = GameState.offsideLines[side];
            }
        } else if (side == 1) {
            runTarget[0] = posX - 3840;
            if (runTarget[0] < GameState.offsideLines[side]) {
                runTarget[0] = GameState.offsideLines[side];
            }
        }

        int dy;
        if ((dy = unit.posY - posY) >= 0) {
            runTarget[1] = unit.posY - 2560;
        } else {
            runTarget[1] = unit.posY + 2560;
        }

        if (runTarget[1] > 8704) {
            runTarget[1] = 8704;
        } else if (runTarget[1] < -8704) {
            runTarget[1] = -8704;
        }

        runner = this;
        return true;
    }

    /**
     * The partner of the one-two passer plays a through ball back, or else runs at 166 to its
     * chase point or the ball's target.
     */
    private final boolean returnOneTwo(int mode) {
        // Only a different unit of the same side is retried, and success clears oneTwoPlayer.
        if ((oneTwoPlayer == null) || (oneTwoPlayer.side != side) || (oneTwoPlayer == this)) {
            return false;
        }

        if (throughBallTo(oneTwoPlayer, false, 16)) {
            oneTwoPlayer = null;
            return true;
        }

        runSpeed = 166;
        if (GameState.ballChasers[side] == this) {
            setAim(GameState.chaseInfo[side][0], GameState.chaseInfo[side][1], true, true);
        } else {
            setAim(TrackCamera.targetX, TrackCamera.targetY, true, true);
        }

        return false;
    }

    /**
     * Runs this unit, if it is the runner, to runTarget at 166. Within 1024 of it, or when the
     * ball is heading within 1024 of it, the run ends.
     */
    private final boolean makeRun() {
        if (runner != this) {
            return false;
        }

        if ((FixedMath.hypot(runTarget[0] - posX, runTarget[1] - posY) < 1024) ||
                (FixedMath.hypot(runTarget[0] - TrackCamera.targetX, runTarget[1] - TrackCamera.targetY) < 1024)) {
            runner = null;
            return false;
        }

        setAim(runTarget[0], runTarget[1], true, false);
        runSpeed = 166;
        forceBits = 1;
        return true;
    }

    /**
     * Chips at peak 528 and speed 298 to unit, or to the first teammate with a clear plan, always
     * resuming in state 29.
     */
    private final boolean chipTo(Match unit, boolean hold, int mode) {
        if (!canReachBall()) {
            return false;
        }

        if (unit != null) {
            if (planShot(unit.posX, unit.posY, 192, 528, 298, true) == 0) {
                if (!hold || isClearOfThreats(1024)) {
                    return playKick(29);
                }
                return false;
            }
        } else {
            byte[] ids = GameState.rankedPlayers[side];
            Match candidate;
            for (int idx = 0; idx < 11; idx++) {
                if ((candidate = GameState.pitchPlayers[ids[idx]]).outOfPlay) {
                    break;
                }

                if ((candidate != this) &&
                        (planShot(candidate.posX, candidate.posY, 192, 528, 298, true) == 0) &&
                        (!hold || isClearOfThreats(1024))) {
                    return playKick(29);
                }
            }
        }

        if (hold) {
            return false;
        }

        return kickAhead(528, 298, 29);
    }


	/**
	 * Sets the static aim vector (planDx, planDy, planVelZ) toward goalX with a length of about
	 * radius, then hands over to playKick. Returns false when not near the player or when
	 * either length is zero.
	 */
	private final boolean tryShot(int mode) {
		if (!canReachBall()) {
			return false;
		}

		int goalX = 13440;
		if (this.side == 1) {
			goalX = -13440;
		}

		int biasY = 0;
		if (shotSide > 0) {
			biasY += 837;
		} else if (shotSide < 0) {
			biasY -= 837;
		}

		int radius;
		if (kickCharge < 153) {
			// The radius grows with kickCharge and meets the 640 cap: kickCharge 152 gives 533 + 106 =
			// 639.
			radius = 533 + (kickCharge * 179 >> 8);
		} else {
			radius = 640;
		}

		planDx = goalX - this.posX;
		planDy = biasY - this.posY;

		if ((planDist = FixedMath.hypot(planDx, planDy)) == 0) {
			return false;
		}

		// The goal lies behind the heading by more than FACING_LIMIT times its distance; then the
		// aim is given up unless ballDist is within runSpeed.
		if ((planDx * FixedMath.cos(this.angle) + planDy * FixedMath.sin(this.angle)) < -planDist
				* FACING_LIMIT) {
			if (this.ballDist > this.runSpeed) {
				return false;
			}
		}

		int height;
		if (kickCharge <= 153) {
			// Height jumps at the branch: kickCharge 153 gives 28 + 28 = 56, and kickCharge 154 gives
			// 66.
			height = 28 + (kickCharge * 47 >> 8);
		} else {
			height = 66 + ((kickCharge - 153) * 69 >> 8);
		}

		if (TrackCamera.ballZ > 384) {
			height -= 28;
		}

		int scaleK = (radius << 8) / planDist;
		planDx = planDx * scaleK >> 8;
		planDy = planDy * scaleK >> 8;
		planVelZ = height * radius >> 8;

		int aimLength;
		// This also keeps the division by aimLength below off zero.
		if ((aimLength = FixedMath.length3(planDx, planDy, planVelZ)) == 0) {
			return false;
		}

		// Rescale the 3D aim vector to the chosen radius
		int lengthScale = (radius << 8) / aimLength;
		planDx = planDx * lengthScale >> 8;
		planDy = planDy * lengthScale >> 8;
		planVelZ = planVelZ * lengthScale >> 8;
		planSpeed = radius;

		return this.playKick(mode);
	}

	/**
	 * Shoots at a random spot on the goal line. up picks 546 to 1091 off centre either way,
	 * otherwise anywhere within ±1093. Height and arc are solved for a total speed of 640, and a
	 * mode of 0 or more asks isClearOfThreats for that margin.
	 */
	private final boolean tryRandomShot(boolean up, int mode, int extra) {
		if (!this.rollReady(0)) {
			return false;
		}
		if (!canReachBall()) {
			return false;
		}

		int goalX;
		if (this.side == 0) {
			goalX = 13440;
		} else {
			goalX = -13440;
		}

		// Stops only when the unit stands beyond the attacked goal line.
		if (((goalX > this.posX ? 1 : 0) ^ (this.side == 0 ? 1 : 0)) != 0) {
			return false;
		}

		int aimZ;
		if (up) {
			if (FixedMath.random(2) == 0) {
				aimZ = 546 + FixedMath.random(546);
			} else {
				aimZ = -546 - FixedMath.random(546);
			}
		} else {
			aimZ = FixedMath.random(2186) - 1093;
		}

		planDx = goalX - this.posX;
		planDy = aimZ - this.posY;

		int height;
		if ((planDist = FixedMath.hypot(planDx, planDy)) > 1408) {
			// Beyond 1408 the target height is 192 to 659, else 36 to 191.
			height = FixedMath.random(468) + 156 + 36;
		} else {
			height = FixedMath.random(156) + 36;
		}
		planVelZ = height - TrackCamera.ballZ;

		// No solution for the launch arc when the discriminant is negative
		int halfA = (planDist * 18) >> 8;
		int halfB = (planVelZ * 18) >> 7;
		int disc;
		if ((disc = 1600 * (1600 - halfB) - halfA * halfA) < 0) {
			return false;
		}

		int sliceY;
		int launchScale = FixedMath.sqrt(sliceY = (1600 - (halfB >> 1)) + FixedMath.sqrt(disc) << 7);
		planDx = (planDx * launchScale) / planDist;
		planDy = (planDy * launchScale) / planDist;
		// sqrt(sliceY) is the horizontal speed and planVelZ its vertical partner, so together they
		// make 640 (409600 is 640²). A negative discriminant means 640 cannot reach the target.
		planVelZ = FixedMath.sqrt(409600 - sliceY);
		planSpeed = 640;

		if (mode >= 0) {
			if (!this.isClearOfThreats(mode)) {
				return false;
			}
		}

		return this.playKick(extra);
	}

	/**
	 * Starts slide move 20 when the ball, four frames on, is no higher than 72 and within 240 of
	 * where the unit will be in two frames.
	 */
	private final boolean trySlide(int mode) {
		if (!canReachBall()) {
			return false;
		}


		if (animator.hasFrames(36)
				&& this.animator.hasFrames(37)) {
			TrackCamera.sampleAlongPath(4);
			if (TrackCamera.targetZ <= 72
					&& FixedMath.hypot(TrackCamera.targetX - this.posX - (this.velX << 1), TrackCamera.targetY
							- this.posY - (this.velY << 1)) < 240) {
				this.playMove(38, 20, mode);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sets kickVelX/Y from a fixed pull toward goalX plus pushes away from nearby units, then
	 * alerts neighbours and makes the ball follow.
	 */
	private final boolean tryRamTarget() {
		if (canReachBall()) {
			if ((ballFlags & 4) != 0) {
				int sumX = 0;
				int sumY = 0;

				int goalX;
				if (side == 0) {
					goalX = 13440;
				} else {
					goalX = -13440;
				}

				int goalDist;
				int pull;
				int goalDx;
				if ((goalDist = FixedMath.hypot(goalDx = goalX - TrackCamera.ballX, TrackCamera.ballY)) != 0) {
					// The pull toward the goal has length 170 (43520 / 256).
					pull = 43520 / goalDist;
					sumX += goalDx * pull >> 8;
					sumY -= TrackCamera.ballY * pull >> 8;
				}

				// Push away from each unit in the range, weighted by inverse squared distance
				int idx;
				// Walks 11 consecutive slots starting at 11 - sideBase: sideBase 0 covers 11..21, and
				// sideBase 11 covers 0..10.
				int endIdx = (idx = 11 - this.sideBase) + 11;
				for (; idx != endIdx; idx++) {
					Match unit;
					int push;
					int dx = (unit = GameState.pitchPlayers[idx]).posX - this.posX;
					int dy = unit.posY - this.posY;

					if ((push = dx * dx + dy * dy >> 8) != 0) {
						// Each opposing unit pushes with length 174080 / distance, so one 1000
						// away adds about 174.
						push = 174080 / push;
						sumX -= dx * push >> 8;
						sumY -= dy * push >> 8;
					}
				}

				// Near a touchline or goal line the push may not point further out.
				if (TrackCamera.ballX <= -12416) {
					sumX = FixedMath.max(sumX, 0);
				} else if (TrackCamera.ballX >= 12416) {
					sumX = FixedMath.min(sumX, 0);
				}
				if (TrackCamera.ballY <= -7680) {
					sumY = FixedMath.max(sumY, 0);
				} else if (TrackCamera.ballY >= 7680) {
					sumY = FixedMath.min(sumY, 0);
				}

				int mag;
				if ((mag = FixedMath.hypot(sumX, sumY)) < 49) {
					return false;
				}

				// 85 when the push points behind the facing, 170 below speed 145, 233 at or above
				// it.
				int gain;
				if (sumX * FixedMath.cos(this.angle) + sumY * FixedMath.sin(this.angle) < 0) {
					gain = 85;
				} else if (speed < 145) {
					gain = 170;
				} else {
					gain = 233;
				}

				int norm = (gain << 8) / mag;
				kickVelX = sumX * norm >> 8;
				kickVelY = sumY * norm >> 8;
				kickVelZ = 0;
				alertNeighbors(17);
				TrackCamera.kickBall(this, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a tackle on an opposing carrier. The unit first turns to the ball when it lies within
	 * about 83 degrees of the facing, then side-tackles with 24 or 25 when both face the same way
	 * within 540, else plays 23.
	 */
	private final boolean tryTackle(int mode) {
		if (GameState.lastTouch == null) {
			return false;
		}
		if (GameState.lastTouch.side == side) {
			return false;
		}
		if (GameState.chaseInfo[side][5] == 1) {
			return false;
		}
		if ((ballFlags & 4) != 0) {
			return false;
		}
		if ((roleBit & 1) != 0) {
			return false;
		}
		if ((ballFlags & 1) == 0) {
			return false;
		}
		if (FixedMath.cos(this.angle) * ballDx + FixedMath.sin(this.angle) * ballDy > 32 * this.ballDist) {
			this.angle = FixedMath.atan2(ballDx, ballDy);
			this.velX = FixedMath.cos(this.angle) * this.speed >> 8;
			this.velY = FixedMath.sin(this.angle) * this.speed >> 8;
		}

		int align;
		if ((align = FixedMath.cos(this.angle) * FixedMath.cos(GameState.lastTouch.angle)
				+ FixedMath.sin(this.angle) * FixedMath.sin(GameState.lastTouch.angle)) > 0) {
			if (this.ballDist < 540) {
				int rx = GameState.lastTouch.posX - this.posX;
				int ry = GameState.lastTouch.posY - this.posY;
				if (FixedMath.cos(this.angle) * ry < FixedMath.sin(this.angle) * rx) {
					this.playMove(38, 25, mode);
					return true;
				}
				this.playMove(38, 24, mode);
				return true;
			}
		}
		this.playMove(38, 23, mode);
		return true;
	}

	/**
	 * Knocks opposing units with the ball at their feet within 480 into move 10 when this unit's
	 * attributes[3] band is at least theirs. Returns whether any was hit.
	 */
	private final boolean alertNeighbors(int mode) {
		boolean alerted = false;

		int idx;
		int endIdx = (idx = 11 - this.sideBase) + 11;
		for (; idx != endIdx; idx++) {
			Match unit;
			// Only in-play slots are considered. Each must be on the other side, have ballFlags
			// bit 4 set and roleBit bit 1 clear, not already be running command 10, 14, 23, 24 or 25
			// in state 38, and lie within 480.
			if (!(unit = GameState.pitchPlayers[idx]).outOfPlay) {
				Match other = unit;
				int flag;
				if (other != null && other.side != this.side
						&& (other.ballFlags & 4) != 0 && !other.outOfPlay) {
					if ((other.roleBit & 1) == 0) {
						if (other.state != 38
								|| (other.currentMove != 10 && other.currentMove != 14
										&& other.currentMove != 23
										&& other.currentMove != 24 && other.currentMove != 25)) {
							if (FixedMath.hypot(other.posX - this.posX, other.posY - this.posY) <= 480
									&& this.attributes[3] >> 2 >= other.attributes[3] >> 2) {
								other.playMove(38, 10, 17);
								flag = 1;
							} else {
								flag = 0;
							}
						} else {
							flag = 0;
						}
					} else {
						flag = 0;
					}
				} else {
					flag = 0;
				}

				if (flag != 0) {
					alerted = true;
				}
			}
		}
		return alerted;
	}

	/**
	 * Blocks an opposing carrier's low ball within 420 when it lies within about 59 degrees of the
	 * facing: the unit turns to it and plays move 22.
	 */
	private final boolean tryBlockFlank(int mode) {
		if (GameState.lastTouch == null) {
			return false;
		}
		if (GameState.lastTouch.side == this.side) {
			return false;
		}
		if ((GameState.lastTouch.ballFlags & 2) == 0) {
			return false;
		}
		if (TrackCamera.ballZ > 72) {
			return false;
		}
		if ((ballFlags & 1) == 0) {
			return false;
		}

		if (this.ballDist < 420) {
			if (FixedMath.cos(this.angle) * ballDx + FixedMath.sin(this.angle) * ballDy > FixedMath.cos(42)
					* this.ballDist) {
				this.angle = FixedMath.atan2(ballDx, ballDy);
				this.velX = FixedMath.cos(this.angle) * this.speed >> 8;
				this.velY = FixedMath.sin(this.angle) * this.speed >> 8;
				this.playMove(38, 22, mode);
				return true;
			}
		}
		return false;
	}

	/**
	 * Samples the ball path for a save within 240. 128 to 384 high after 2 frames gives move 28,
	 * low after 4 frames 27, 384 to 512 after 2 frames 30, and 512 to 640 after 6 frames 31.
	 */
	private final boolean trySave() {
		if (GameState.lastKicker != null && GameState.lastKicker.side == this.side) {
			return false;
		}

		// Each sample overwrites TrackCamera.target*, so each check reads only its own sample. The
		// first altitude band that matches within 240 wins.
		TrackCamera.sampleAlongPath(2);
		if (TrackCamera.targetZ <= 384 && TrackCamera.targetZ >= 128) {
			if (FixedMath.hypot(posX - TrackCamera.targetX, posY - TrackCamera.targetY) < 240) {
				this.playMove(38, 28, 35);
				return true;
			}
		}

		TrackCamera.sampleAlongPath(4);
		if (TrackCamera.targetZ <= 128) {
			if (FixedMath.hypot(this.posX - TrackCamera.targetX, this.posY - TrackCamera.targetY) < 240) {
				this.playMove(38, 27, 35);
				return true;
			}
		}

		TrackCamera.sampleAlongPath(2);
		if (TrackCamera.targetZ > 384 && TrackCamera.targetZ <= 512) {
			if (FixedMath.hypot(this.posX - TrackCamera.targetX, this.posY - TrackCamera.targetY) < 240) {
				this.playMove(38, 30, 35);
				return true;
			}
		}

		TrackCamera.sampleAlongPath(6);
		if (TrackCamera.targetZ > 512 && TrackCamera.targetZ <= 640) {
			if (FixedMath.hypot(this.posX - TrackCamera.targetX, this.posY - TrackCamera.targetY) < 240) {
				this.playMove(38, 31, 35);
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeper decisions with the ball in his half: save, dive across the ball's path, or smother a
	 * close low ball. With the ball he then passes, kicks into space or clears it.
	 */
	private final boolean tryPursue() {
		if (GameState.stoppageFlags != 0) {
			return false;
		}
		if (((TrackCamera.ballX < 0 ? 1 : 0) ^ (this.side == 0 ? 1 : 0)) != 0) {
			return false;
		}
		if (this.posY < 3753 && this.posY > -3753
				&& (this.posX > 10624 || this.posX < -10624)) {
			// Only when the last kick was not made by a teammate.
			if (GameState.lastKicker == null || GameState.lastKicker.side != this.side) {
				if (this.trySave()) {
					return true;
				}

				int result;
				// reachesGoal(30) and a facing out from goal allow a dive.
				if (TrackCamera.reachesGoal(30) && (this.side != 0 || FixedMath.cos(this.angle) >= 0)
						&& (this.side != 1 || FixedMath.cos(this.angle) <= 0)) {
					int dirX;
					int dirY;
					if ((this.side == 0 && this.posX < -12032
							&& this.posX > -13440 || this.side == 1
							&& this.posX > 12032 && this.posX < 13440)
							&& this.posY < 2345 && this.posY > -2345) {
						// On the goal line within ±2345 the dive line runs across, along y;
						// elsewhere it is square to the facing.
						dirX = FixedMath.cos(64);
						dirY = FixedMath.sin(64);
					} else {
						dirX = FixedMath.cos(this.angle + 64);
						dirY = FixedMath.sin(this.angle + 64);
					}

					// Find the first path segment that crosses this unit's line
					int[] hit = new int[3];
					int hitIndex = -1;
					TrackCamera.sampleAlongPath(0);
					int px = TrackCamera.targetX;
					int py = TrackCamera.targetY;
					int pz = TrackCamera.targetZ;

					int step = 0;
					// The ball path is walked for 15 frames; the first segment crossing the dive
					// line gives the hit point, its midpoint.
					while (step < 15) {
						TrackCamera.sampleAlongPath(step + 1);
						int nx = TrackCamera.targetX;
						int ny = TrackCamera.targetY;
						int nz = TrackCamera.targetZ;
						if (!FixedMath.segmentsIntersect(px, py, nx, ny, this.posX,
								this.posY, dirX, dirY)) {
							px = nx;
							py = ny;
							pz = nz;
							++step;
							continue;
						}
						hit[0] = px + nx >> 1;
						hit[1] = py + ny >> 1;
						hit[2] = pz + nz >> 1;
						hitIndex = step;
						break;
					}

					if (hitIndex == -1) {
						result = 0;
					} else {
						int hdx = hit[0] - this.posX;
						int hdy = hit[1] - this.posY;
						int hitDist = FixedMath.hypot(hdx, hdy);
						int ux = this.posX;
						int uy = this.posY;
						if (hitDist != 0) {
							// sk is an 8-bit fraction that moves ux,uy toward the hit by
							// sideSettings[side][13] * hitIndex. The hit must be at least that far
							// away to be used.
							int sk = (GameState.sideSettings[this.side][13] << 8)
									* hitIndex / hitDist;
							ux += hdx * sk >> 8;
							uy += hdy * sk >> 8;
						}

						if (hit[0] <= 13440 && hit[0] >= -13440 && hitDist >= 240
								&& hitDist >= FixedMath.hypot(this.posX - ux,
										this.posY - uy)) {
							int hitAngle = FixedMath.atan2(hdx, hdy);
							boolean mirrorTurn = (this.side == 0 ^ FixedMath.sin(hitAngle
									- this.angle) < 0) ? true : false;
							int hitCos = FixedMath.cos(hitAngle);
							int hitSin = FixedMath.sin(hitAngle);
							int mag;
							if (hitCos >= 0) {
								mag = hitCos;
							} else {
								mag = -hitCos;
							}

							// Sector and band fold the hit direction into three rows, as moves 32
							// to 35 do.
							int sector;
							if (hitSin >= 0) {
								if (hitSin < mag >> 1)
									sector = 2;
								else
									sector = 3;
							} else if (hitSin > -(mag >> 1))
								sector = 2;
							else
								sector = 1;

							int band;
							if (sector == 0)
								band = sector;
							else if (sector < 4)
								band = sector - 1;
							else
								band = sector - 2;

							int probeX = this.posX;
							int probeY = this.posY;
							int bestDiff = 8388607;
							int bestI = -1;
							int bestDist = -1;
							int bestOwnDist = -1;
							int bestKind = 0;

							// The table at 60 + band · 16 matches moves 34 and 35, and the table
							// at band · 20 matches 32 and 33. Each step is projected to a contact
							// point, and the one whose height is nearest the ball's wins.
							for (int n = 0; n < 10; n++) {
								int idx = 60 + (band << 4) + n;
								probeX += GameState.contactOffsets[idx] * hitCos >> 8;
								probeY += GameState.contactOffsets[idx] * hitSin >> 8;
								int[] alt = this.computeOffsets(n >> 1, probeX, probeY, mirrorTurn,
										false);
								if (FixedMath.hypot(this.posX - alt[0], this.posY
										- alt[1]) > FixedMath.hypot(this.posX - hit[0],
										this.posY - hit[1])) {
									if (FixedMath.abs(alt[2]
											- hit[2]) < bestDiff) {
										bestDist = FixedMath.hypot(alt[0]
												- this.posX, alt[1]
												- this.posY);
										bestOwnDist = FixedMath.hypot(hit[0]
												- this.posX, hit[1]
												- this.posY);
										bestKind = 0;
										bestI = n;
										bestDiff = FixedMath.abs(alt[2]
												- hit[2]);
									}
								}
							}

							int jumpX = this.posX;
							int jumpY = this.posY;
							for (int n = 4; n < 10; n++) {
								int idx = 0 + band * 20 + n;
								jumpX += GameState.contactOffsets[idx] * hitCos >> 8;
								jumpY += GameState.contactOffsets[idx] * hitSin >> 8;
								int[] alt = this.computeOffsets(n >> 1, jumpX, jumpY, mirrorTurn,
										true);
								if (FixedMath.hypot(this.posX - alt[0], this.posY
										- alt[1]) > FixedMath.hypot(this.posX - hit[0],
										this.posY - hit[1])) {
									if (hit[2] > alt[2]) {
										if (FixedMath.abs(alt[2]
												- hit[2]) < bestDiff) {
											bestDist = FixedMath.hypot(alt[0]
													- this.posX, alt[1]
													- this.posY);
											bestOwnDist = FixedMath.hypot(hit[0]
													- this.posX, hit[1]
													- this.posY);
											bestI = n;
											bestKind = 1;
											bestDiff = FixedMath.abs(alt[2]
													- hit[2]);
										}
									}
								}
							}

							// The dive is taken only if the ball reaches the line later than the
							// chosen dive frame.
							if (hitIndex >= bestI) {
								result = 0;
							} else {
								this.aimAngle = hitAngle;
								if (bestDist != -1) {
									this.aimScale = (bestOwnDist << 8)
											/ bestDist;
								}
								if (bestKind != 0) {
									if (mirrorTurn)
										this.playMove(38, 33, 38);
									else
										this.playMove(38, 32, 38);
								} else {
									if (mirrorTurn)
										this.playMove(38, 34, 38);
									else
										this.playMove(38, 35, 38);
								}
								result = 1;
							}
						} else {
							result = 0;
						}
					}
				} else {
					result = 0;
				}

				if (result != 0) {
					return true;
				}

				Match act;
				int flag;
				if ((act = GameState.lastKicker) != null && act.side != this.side
						&& (act.ballFlags & 2) != 0 && TrackCamera.ballZ <= 128) {
					if (this.posY > 3753 || this.posY < -3753
							|| this.side == 0 && this.posX > -10624
							|| this.side == 1 && this.posX < 10624) {
						flag = 0;
					} else {
						// The carrier's ball six frames on must lie ahead, and within six frames
						// of the keeper's own motion, for move 13.
						int leadX = TrackCamera.ballX + 6 * act.velX - this.posX;
						int leadY = TrackCamera.ballY + 6 * act.velY - this.posY;
						if (leadX * FixedMath.cos(this.angle) + leadY * FixedMath.sin(this.angle) < 0) {
							flag = 0;
						} else {
							int reachX = 6 * this.velX;
							int reachY = 6 * this.velY;
							if (FixedMath.hypot(leadX, leadY) > FixedMath.hypot(reachX, reachY)) {
								flag = 0;
							} else {
								this.playMove(38, 13, 38);
								flag = 1;
							}
						}
					}
				} else {
					flag = 0;
				}

				if (flag != 0) {
					return true;
				}
			}
		}

		// With the ball, pass first.
		if (this.passToBest(1100, 533, 2, 32)) {
			return true;
		}

		// Flanking is only tried when not holding a safe position while facing the own side
		if (GameState.ballChasers[1 - this.side] != null
				&& GameState.ballChasers[this.side] != null
				&& GameState.lastTouch != null
				&& GameState.lastTouch.side == this.side
				&& (GameState.chaseInfo[this.side][3] < GameState.chaseInfo[1 - this.side][3] || GameState.chaseInfo[this.side][3] == 20
						&& GameState.chaseInfo[this.side][4] < GameState.chaseInfo[1 - this.side][4])
				|| this.side == 0 && this.posX > -11136 || this.side == 1
				&& this.posX < 11136 || this.posY > 4649
				|| this.posY < -4649) {
			if (this.side == 0 && FixedMath.cos(this.angle) > 0
					|| this.side == 1 && FixedMath.cos(this.angle) < 0) {
				if (this.kickIntoSpace(32)) {
					return true;
				}
			}
		}

		if (this.side == 0 && this.posX < -10624 || this.side == 1
				&& this.posX > 10624) {
			if (this.posY < 5161 && this.posY > -5161) {
				if (this.tryRamTarget()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Succeeds one time in 4 - attributes[mode] / 4: 1 in 4 at 0 to 3, 1 in 2 at 8 to 11, and
	 * always at 12 to 15.
	 */
	private final boolean rollReady(int mode) {
		if (FixedMath.random(4 - (this.attributes[mode] >> 2)) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * fitness always ends within 0..65536.
	 */
	private final void adjustFitness(int delta) {
		// delta scales with GameState.clockRate.
		int step = delta * GameState.clockRate;
		this.fitness = this.fitness + step;
		// The second term uses |step|, so it always raises fitness: step -100 with curve 128
		// nets -100 + 50 = -50.
		this.fitness = this.fitness + ((FixedMath.abs(step) * GameState.sideMoraleCurves[this.side][this.form]) >> 8);

		if (this.fitness < 0) {
			this.fitness = 0;
		} else if (this.fitness > 65536) {
			this.fitness = 65536;
		}
	}

	/**
	 * Adds amount · 5 · (256 + the unit's morale curve) to every unit's fitness, capped at 65536.
	 * Example: amount 10 with curve 0 adds 12800.
	 */
	public static final void restAllPlayers(int amount) {
		int length = GameState.pitchPlayers.length;
		Match unit;
		int drop;
		while (true) {
			int left = length;
			length = left - 1;
			if (left <= 0) {
				return;
			}
			unit = GameState.pitchPlayers[length];
			drop = (amount * 5) * (256 + GameState.sideMoraleCurves[unit.side][unit.form]);
			unit.fitness = FixedMath.min(65536, unit.fitness + drop);
		}
	}

	/**
	 * Draws the unit's layers at screen point (x, y), advances its animation unless paused, and
	 * draws the control marker.
	 */
	public final void drawAt(int x, int y) {
		// Layers 1 to 5 are always painted, layer 6 only while this unit holds the ball, then
		// layer 7, and the last frame when roleBit bit 1 is set.
		for (int frame = 1; frame < 6; ++frame) {
			this.animator.paint(x, y, frame, true);
		}
		if (this.advance(true)) {
			this.animator.paint(x, y, 6, true);
		}
		this.animator.paint(x, y, 7, true);
		if ((this.roleBit & 1) != 0) {
			this.animator.paint(x, y, this.animator.layerCount - 1,
					true);
		}
		if (!GameState.paused) {
			this.animator.update();
		}

		int rowOffset;
		// Marker row 0 is used for the auto-focus player. Otherwise only the left-focus player with an
		// action pending gets a marker, alternating rows 10 and 20 with aheadFlags parity.
		if (!(GameState.showControlled && this == GameState.controlledPlayer)) {
			if (!(GameState.showPassTarget && this == GameState.homePassTarget)) {
				return;
			}
			if ((this.aheadFlags & 1) == 0) {
				rowOffset = 10;
			} else {
				rowOffset = 20;
			}
		} else {
			rowOffset = 0;
		}

		// The 16x10 marker is centred 36 above the unit.
		GameCanvas.graphics.drawRegion(GameState.shadowImage, 0, rowOffset, 16, 10, 0, x,
				y - 36, Graphics.TOP | Graphics.HCENTER);
	}

	public final void finishFrame() {
		// Runs the ball follow without shifting the view, then advances the animation unless
		// paused.
		this.advance(false);
		if (!GameState.paused) {
			this.animator.update();
		}
	}

	/**
	 * Keeps a held ball on the box of the unit's sprite layer 6, projected back to pitch
	 * coordinates. Returns whether the unit still holds it.
	 */
	private final boolean advance(boolean moveCam) {
		if (TrackCamera.holder != this) {
			return false;
		}
		// An empty layer 6 releases the ball lock; only the drawing path also recentres the
		// view.
		if (this.animator.getWidth(6) == 0) {
			TrackCamera.holder = null;
			if (moveCam) {
				GameState.projectPoint(TrackCamera.ballX, TrackCamera.ballY, TrackCamera.ballZ, GameState.mirrored);
				TrackCamera.drawBall(GameState.screenX, GameState.screenY);
			}
			return false;
		}

		// Place the ball relative to this unit from the box of sprite layer 6
		int dx = (this.animator.getX(6) << 1) + this.animator.getWidth(6);
		int dy = (this.animator.getY(6) << 1) + this.animator.getHeight(6);
		int dist;
		int dz = (dist = (TrackCamera.ballZ * 4091 >> 8) + (dy << 7))
				* -37776
				/ (dist * 208 + 70397136 >> 8);
		// dx is twice the box centre, hence the divisor 944928, twice the 472464 of
		// computeOffsets.
		int dxScaled = dx * (dz * 208 - -9670656) / 944928;
		if (GameState.mirrored) {
			TrackCamera.ballX = this.posX - dxScaled;
		} else {
			TrackCamera.ballX = this.posX + dxScaled;
		}
		TrackCamera.ballY = this.posY + dz;
		return true;
	}

	/**
	 * Paints layer 0 with the frame of the current facing.
	 */
	public final void placeAt(int x, int y) {
		this.animator.setFrame(this.facing);
		this.animator.paint(x, y, 0, true);
	}


	/**
	 * Maps the heading to sprite facing 0 to 4 and a horizontal flip. Some sprite tables force or
	 * forbid the straight up and down facings.
	 */
	public final void updateDirection()
	{
		// During the walk-out the unit shows facing 0 until past its second waypoint.
		if (this.state == 12 && this.walkOutStep <= 2)
		{
			this.facing = 0;
			return;
		}
		int cosA = FixedMath.cos(this.angle);
		int sinA = FixedMath.sin(this.angle);
		// one bit per sprite table; the masks below select tables with special facing rules
		final long tableBit = 1L << (this.animator.tableIndex >> 1);
		final boolean noFullTurn = (0x1FE980B800000000L & tableBit) != 0x0L;
		final boolean forceFullTurn = (0x8E0C0C00000000L & tableBit) != 0x0L;
		final boolean forceTurn = (0xC0400C00000L & tableBit) != 0x0L;
		final int absCos = FixedMath.abs(cosA);
		final int halfCos = absCos >> 1;
		// Facing 2 is sideways, 3 and 4 serve positive sin and 1 and 0 negative sin. |sin| at half
		// |cos| and at twice |cos| are the boundaries.
		if (sinA >= 0)
		{
			if (sinA >= halfCos && !forceFullTurn || forceTurn)
			{
			    if (sinA >= (absCos << 1) && !noFullTurn || forceFullTurn)
			    {
					this.facing = 4;
					// Tables outside this mask leave straight up or down with flipFlags cleared and
					// return before the horizontal flip is set.
					if ((0x3C3F378000L & tableBit) == 0x0L)
					{
						this.animator.flipFlags = 0;
						return;
					}
			    }
			    else
			    {
					this.facing = 3;
			    }
			}
			else
			{
				this.facing = 2;
			}
		}
		else if (sinA <= -halfCos && !forceFullTurn || forceTurn)
		{
		    if (sinA <= -(absCos << 1) && !noFullTurn || forceFullTurn)
		    {
				this.facing = 0;
				if ((0x3C3F378000L & tableBit) == 0x0L)
				{
					this.animator.flipFlags = 0;
					return;
				}
		    }
		    else
		    {
				this.facing = 1;
		    }
		}
		else
		{
			this.facing = 2;
		}
		int animFlipX;
	 	// Flip 2 is used when the heading points to -x, inverted when the view is mirrored.
	 	if (cosA >= 0 ^ GameState.mirrored)
	 	{
			animFlipX = 0;
	 	}
	 	else
	 	{
			animFlipX = 2;
	 	}

		this.animator.flipFlags = animFlipX;
	}

	/**
	 * Builds the unit's AnimatedSprite. Keepers get 9 layers with the keeper sheet and kit 2,
	 * others 8 layers with the side's kit; sprite data is loaded once and shared.
	 */
	public final void loadFrames()
	{
		int kit;
		if ((this.roleBit & 0x1) != 0x0)
		{
			kit = 2;
			if (keeperSpriteBytes == null && keeperSpriteShorts == null)
			{
				Match.keeperSpriteBytes = GameState.loadBytes(55864, 20016);
				Match.keeperSpriteShorts = GameState.loadShorts(75880, 244);
			}
			this.animator = new AnimatedSprite(9, Match.keeperSpriteBytes, Match.keeperSpriteShorts);
			// The extra last layer holds the keeper image, which drawAt paints only for keepers.
			this.animator.images[this.animator.layerCount - 1] = GameState.keeperLayerImage;
			this.animator.regionData[this.animator.layerCount - 1] = GameState.keeperLayerRegions;
		}
		else
		{
			kit = this.side;
			if (Match.outfieldSpriteBytes == null)
			{
				Match.outfieldSpriteBytes = GameState.loadBytes(19552, 36128);
				Match.outfieldSpriteShorts = GameState.loadShorts(55680, 184);
			}
			this.animator = new AnimatedSprite(8, Match.outfieldSpriteBytes, Match.outfieldSpriteShorts);
		}
		this.animator.anchor = 33;
		// Bits 2-3 of appearance select the digit image, 0..3.
		int digitIndex = (this.appearance & 0xC) >> 2;
		int skinTone;
		int skinIndex;
		// Bits 0-1 give 0..3, and 3 is clamped to frame 2 because only three skin frames are
		// indexed.
		if ((skinTone = (this.appearance & 0x3)) >= 3 )
		{
			skinIndex = 2;
		}
		else
		{
			skinIndex = skinTone;
		}
		this.animator.images[0] = GameState.shadowImage;
		this.animator.images[1] = GameState.jerseyImages[kit];
		this.animator.images[2] = GameState.skinImages[skinIndex];
		this.animator.images[3] = GameState.jerseyImages[kit];
		this.animator.images[4] = GameState.hairImages[digitIndex];
		this.animator.images[5] = GameState.skinImages[skinIndex];
		this.animator.images[6] = TrackCamera.ballImage;
		this.animator.images[7] = GameState.skinImages[skinIndex];
		this.animator.regionData[0] = GameState.shadowRegions;
		this.animator.regionData[1] = GameState.jerseyRegions[kit];
		this.animator.regionData[2] = GameState.skinRegions;
		this.animator.regionData[3] = GameState.jerseyRegions[kit];
		this.animator.regionData[4] = GameState.hairRegions;
		this.animator.regionData[5] = GameState.skinRegions;
		this.animator.regionData[6] = TrackCamera.ballRegions;
		this.animator.regionData[7] = GameState.skinRegions;
	}

	/**
	 * Places the set-piece taker 512 behind the ball along baseAngle: 48 or 80 units by stoppage
	 * flag 0x10, negated by flag 0x40.
	 */
	private final void placeNearPlayer()
	{
		this.forceMask = 0x60;
		this.velX = 0;
		this.velY = 0;
		if ((GameState.stoppageFlags & 0x10) != 0x0)
		{
			Match.baseAngle = 80;
		}
		else
		{
			Match.baseAngle = 48;
		}
		if ((GameState.stoppageFlags & 0x40) != 0x0)
		{
			Match.baseAngle = -Match.baseAngle;
		}
		Match.baseAngle &= 255;
		// The player is placed behind the ball along baseAngle. The shift by 8 divides 512 times
		// the cosine by 256.
		this.posX = TrackCamera.ballX - (512 * FixedMath.cos(Match.baseAngle) >> 8);
		this.posY = TrackCamera.ballY - (512 * FixedMath.sin(Match.baseAngle) >> 8);
		this.measureBall();
	}

	/**
	 * Places the unit 960 to one side of the ball in x, with baseAngle 0 or 128 pointing at the
	 * ball.
	 */
	private final void placeRight()
	{
		this.velX = 0;
		this.velY = 0;
		if ((GameState.stoppageFlags & 0x10) != 0x0)
		{
			this.posX = TrackCamera.ballX - 960;
			Match.baseAngle = 0;
		}
		else
		{
			this.posX = TrackCamera.ballX + 960;
			Match.baseAngle = 128;
		}
		this.posY = TrackCamera.ballY;
		this.measureBall();
	}

	/**
	 * Kick-off spot: 160 from the centre in the own half, facing the other half, frozen.
	 */
	private final void placeAtEdge()
	{
		this.forceMask = -1;
		this.velX = 0;
		this.velY = 0;
		if (this.side == 0)
		{
			this.posX = -160;
			this.angle = 0;
		}
		else
		{
			this.posX = 160;
			this.angle = 128;
		}
		this.posY = 0;
		this.measureBall();
	}

	/**
	 * Puts the unit on the ball, makes it the holder and lifts the ball to 512, facing +y or -y by
	 * stoppage flag 1.
	 */
	private final void placeAbove()
	{
		this.forceMask = -1;
		this.velX = 0;
		this.velY = 0;
		this.posX = TrackCamera.ballX;
		this.posY = TrackCamera.ballY;
		this.measureBall();
		TrackCamera.holder = this;
		TrackCamera.ballZ = 512;
		if ((GameState.stoppageFlags & 0x1) != 0x0)
		{
			this.angle = 64;
		}
		else
		{
			this.angle = -64;
		}
		if ((GameState.stoppageFlags & 0x1) != 0x0)
		{
			this.setFacePoint(this.posX, this.posY + 256);
		}
		else
		{
			this.setFacePoint(this.posX, this.posY - 256);
		}
	}

	public final void moveWithOffset(final int offsetX, final int offsetY)
	{
		this.posX = TrackCamera.ballX + offsetX;
		this.posY = TrackCamera.ballY;
		// The offset is applied toward y = 0, whichever side of zero the ball is on.
		if (this.posY < 0)
		{
			this.posY += offsetY;
		}
		else
		{
			this.posY -= offsetY;
		}
		this.measureBall();
	}

	/**
	 * The keeper takes the ball: he is frozen, holds the ball at 32 and walks out to ±12288 at 83.
	 * In phases 2 and 6 his side gets the attack and the phase moves to 8.
	 */
	private final void startAttack()
	{
		this.forceMask = -1;
		this.velX = 0;
		this.velY = 0;
		this.setFacePoint(0, this.posY);
		this.forceBits = 1;
		this.runSpeed = 83;
		if (this.side == 0)
		{
			this.setAim(-12288, this.posY, true, true);
		}
		else
		{
			this.setAim(12288, this.posY, true, true);
		}
		TrackCamera.holder = this;
		TrackCamera.ballZ = 32;
		// The hold timer restarts unless the keeper is coming back from state 10.
		if (this.previousState != 10)
		{
			this.idleTimer = 0;
		}
		if (GameState.matchPhase == 2 || GameState.matchPhase == 6)
		{
			GameState.setAttackingSide(this.side, false);
			GameState.setPhase(8);
		}
	}

	/**
	 * Leaving states 10 and 35 for another state lifts the freeze and ends phase 8.
	 */
	private final void checkStun()
	{
		if (this.requestedState != 10 && this.requestedState != 35)
		{
			this.steerMode = 2;
			this.forceMask = 0;
			if (GameState.matchPhase == 8)
			{
				GameState.setPhase(2);
			}
		}
	}

	/**
	 * Requests a state for the next update. 38 and 19 are refused here, since only playMove and
	 * requestKick enter them. During a move, a request without force is kept as the state to
	 * resume.
	 */
	public final void setAction(final int action, final boolean force)
	{
		if (action != 38 && action != 19)
		{
			if (this.requestedState == 38 && !force)
			{
				this.resumeState = action;
				return;
			}
			this.requestedState = action;
		}
	}

	/**
	 * Picks 0, 1, 3 or 5, or 1, 3 or 5 in phase 13, since 2 and 4 are moved up by one.
	 */
	public final void chooseVariant()
	{
		final int offset = (GameState.matchPhase == 13) ? 1 : 0;
		this.attackPhase = offset + FixedMath.random(6 - offset);
		if (this.attackPhase == 2 || this.attackPhase == 4)
		{
			++this.attackPhase;
		}
	}

	private final void requestKick(final int value, final int limit)
	{
		// The second argument is the kick that state 19 plays.
		this.requestedState = 19;
		Match.pendingKick = limit;
	}

	// reads a table of short arrays stored as big-endian 16-bit values
	public static final void loadMoveSteps()
	{
		// Format: a group count, then per group a row count, a column count and rows × columns
		// shorts, all big-endian.
		GameCanvas.loadBuffer(0, 866);
		int pos = 0;
		final short groupCount = (short)(((GameCanvas.resourceData[pos++] & 0xFF) << 8) | (GameCanvas.resourceData[pos++] & 0xFF));
		Match.moveSteps = new short[groupCount][][];
		for (int i = 0; i < groupCount; ++i)
		{
			final short rowCount = (short)(((GameCanvas.resourceData[pos++] & 0xFF) << 8) | (GameCanvas.resourceData[pos++] & 0xFF));
			Match.moveSteps[i] = new short[rowCount][];
			final short columnCount = (short)(((GameCanvas.resourceData[pos++] & 0xFF) << 8) | (GameCanvas.resourceData[pos++] & 0xFF));
			for (int j = 0; j != rowCount; ++j)
			{
				Match.moveSteps[i][j] = new short[columnCount];
				for (int k = 0; k < columnCount; ++k)
				{
					Match.moveSteps[i][j][k] = (short)(((GameCanvas.resourceData[pos++] & 0xFF) << 8) | (GameCanvas.resourceData[pos++] & 0xFF));
				}
			}
		}
	}

	static
	{
		Match.posXKeyMask = 0;
		Match.flatKickRange = 0;
	}


	/**
	 * Starting speed of moves 23 to 25, which decay from it.
	 */
	private int baseSpeed;


	/**
	 * Steps the move in currentMove by the animator's elapsed frame. It makes contact with the
	 * ball on the move's frame, moves the unit, and requests resumeState when the move ends. Moves
	 * up to 13 also walk moveSteps.
	 */
	private final void updateState() {
		boolean stepped = false;

		// finished is read before the step; for moves up to 13 the step table redefines it below.
		boolean finished = this.animator.isFinished();
		int elapsed = this.animator.elapsed;

		switch (this.currentMove) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Moves 0 to 3 release a held ball at half the unit's velocity when they finish.
			if (finished && TrackCamera.holder == this) {
				this.kickVelX = this.velX >> 1;
				this.kickVelY = this.velY >> 1;
				this.kickVelZ = 0;
				TrackCamera.kickBall(this, false);
			}

			this.adjustFitness(-1);
			break;
		case 4:
		case 5:
			// Moves 4 and 5 aim on frames 0 to 3 and kick on frame 3.
			if (elapsed > 3) {
				if (elapsed == 12) {
					this.animator.setDelay(2, true);
				}
				break;
			}
			this.aimShotAtGoal();

			if (elapsed != 3) {
				break;
			}
			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				// lastKickFrame stores the frame on which the follow-up fired.
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 6:
			if (elapsed > 4) {
				break;
			}
			this.aimShotAtGoal();
			if (elapsed != 4) {
				break;
			}

			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 7:
			if (elapsed != 4) {
				break;
			}

			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 8:
			if (elapsed != 5) {
				break;
			}

			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 9:
			if (elapsed > 1) {
				break;
			}
			this.updateCharge();
			if (elapsed != 1) {
				break;
			}
			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 10:
			if (elapsed == 12) {
				this.animator.setDelay(1, true);
			}

			break;
		case 11:
			if (elapsed != 14) {
				break;
			}
			if (TrackCamera.holder == this) {
				TrackCamera.kickBall(this, true);
			}
			break;
		case 12:
			if (elapsed != 13) {
				break;
			}
			if (TrackCamera.holder == this) {
				TrackCamera.kickBall(this, false);
			}
			break;
		// Move 13 knocks every non-keeper within 480 over. It calls a foul on an opponent
		// mid-slide when this unit does not hold the ball, and grabs a low ball within 480.
		case 13:

			int i = GameState.pitchPlayers.length;
			while (i-- > 0) {
				Match player = GameState.pitchPlayers[i];
				if (player != this && (player.roleBit & 1) == 0 && (player.state != 38 || player.currentMove != 14 && player.currentMove != 10)) {
					int dd = FixedMath.approxLength(this.posX - player.posX, this.posY - player.posY);

					if (dd < 480) {
						if (player.side != this.side) {
							if (TrackCamera.holder != this && player.state == 38 && player.currentMove == 20) {
								GameState.awardFoul(this, this.posX, this.posY, true);
								player.playMove(38, 14, 18);
							} else {
								player.playMove(38, 10, 18);
							}
						} else {
							player.playMove(38, 10, 18);
						}
					}
				}
			}

			this.ballFlags |= 8;
			// The lock is taken only within ballDist 480 and below ballZ 128. The ball's velocity is
			// zeroed so it stays put.
			if (this.ballDist < 480 && TrackCamera.ballZ < 128) {
				TrackCamera.holder = this;
				TrackCamera.velX = 0;
				TrackCamera.velY = 0;
				TrackCamera.velZ = 0;
			}

			if (!finished) {
				break;
			}
			// When finished, move 29 follows, resuming in 32 without the ball or in 35 with it.
			if (TrackCamera.holder != this) {
				this.playMove(38, 29, 32);
				return;
			}

			this.playMove(38, 29, 35);
			return;
		case 14:
			if (finished) {
				this.playMove(38, 29, this.resumeState);
				return;
			}

			if (elapsed >= 12) {
				if (elapsed == 15) {
					this.animator.setDelay(12, true);
				}

				break;
			}

			// Move 14 carries the unit along its velocity for its first 12 frames.
			this.posX += this.velX;
			this.posY += this.velY;

			break;
		case 15:
			if (elapsed > 1) {
				break;
			}
			this.updateCharge();
			if (elapsed != 1) {
				break;
			}
			if ((this.ballFlags & 4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 16:
			if (elapsed > 3) {
				break;
			}
			this.updateCharge();
			this.aimShotAtGoal();
			this.ballFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (TrackCamera.ballZ >= 384 && TrackCamera.ballZ <= 432 && this.ballDist <= 240) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 17:
			if (elapsed > 3) {
				break;
			}
			this.updateCharge();
			this.aimShotAtGoal();
			this.ballFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (TrackCamera.ballZ > 384 && TrackCamera.ballZ <= 496 && this.ballDist <= 240) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 18:
			if (elapsed > 3) {
				break;
			}
			this.aimShotAtGoal();
			this.ballFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (TrackCamera.ballZ > 0 && TrackCamera.ballZ <= 384 && this.ballDist <= 240) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 19:

			this.ballFlags |= 8;
			if (finished) {
				this.playMove(38, 29, resumeState);
				return;
			}

			if (elapsed > 6) {
				break;
			}
			this.aimShotAtGoal();
			if (elapsed != 6) {
				break;
			}
			if (TrackCamera.ballZ > 384 && TrackCamera.ballZ < 432 && this.ballDist <= 240 && FixedMath.random(4) != 0) {
				TrackCamera.kickBall(this, true);
				lastKickFrame = GameCanvas.frameCount;
			}
			stepped = true;
			break;
		case 20:
			if (elapsed == 4) {
				int cos = FixedMath.cos(this.angle);
				int sin = FixedMath.sin(this.angle);

				int stepX, stepY;
				// Frame 4 turns the velocity 45 degrees to the side the animation leans, with
				// length about 117 (181 · 166 >> 8).
				if (this.animator.tableIndex >> 1 == 36 ^ FixedMath.cos(this.angle) < 0) {
					stepX = cos - sin >> 1;
					stepY = sin + cos >> 1;
				} else {
					stepX = cos + sin >> 1;
					stepY = sin - cos >> 1;
				}

				this.velX = stepX * 166 >> 8;
				this.velY = stepY * 166 >> 8;
				lastKickFrame = GameCanvas.frameCount;

				if ((this.ballFlags & 4) != 0) {
					this.alertNeighbors(17);
					TrackCamera.holder = this;
					TrackCamera.ballZ = BALL_TRAP_Z;
				}
				stepped = true;
			}

			if (elapsed < 2 || elapsed >= 6) {
				this.posX += this.velX;
				this.posY += this.velY;
			}

			if (elapsed > 4) {
				this.adjustFitness(-1);
			}

			if (!finished) {
				break;
			}

			if (TrackCamera.holder == this) {
				// When it finishes holding, the kick is velocity plus velocity >> shift:
				// attributes[1] of 0 to 7 doubles it, 8 to 11 gives 1.5 times and 12 to 15 gives
				// 1.25 times.
				int shift = this.attributes[1] >> 2;

				shift--;

				if (shift < 0) {
					shift = 0;
				}

				this.kickVelX = this.velX + (this.velX >> shift);
				this.kickVelY = this.velY + (this.velY >> shift);
				this.kickVelZ = 0;
				TrackCamera.kickBall(this, true);
			}

			break;
		case 22:
			if (elapsed < 1) {
				break;
			}
			if (this.ballDist > 276 || TrackCamera.ballZ > 72) {
				break;
			}
			if (!rollReady(2)) {
				break;
			}
			// Taking the ball from a close opponent who faces the same way may be a foul, with a
			// chance set by difficulty, and it knocks the opponent over.
			if (GameState.lastTouch != null && GameState.lastTouch != this) {
				int playerDist = FixedMath.approxLength(this.posX - GameState.lastTouch.posX, this.posY - GameState.lastTouch.posY);
				if (playerDist <= 640) {
					if (FixedMath.sin(this.angle) * FixedMath.sin(GameState.lastTouch.angle) + FixedMath.cos(this.angle) * FixedMath.cos(GameState.lastTouch.angle) > 0) {
						if (GameState.difficultySettings[GameState.difficultyIndex][12] > 0) {
							if (FixedMath.random(GameState.difficultySettings[GameState.difficultyIndex][12]) == 0) {
								GameState.awardFoul(this, this.posX, this.posY, false);
							}
						}
					}
					GameState.lastTouch.playMove(38, 10, 18);
				}
			}

			// The ball leaves at 170 along the facing, turned round if that would point toward the
			// own goal.
			this.kickVelX = 170 * FixedMath.cos(this.angle) >> 8;
			this.kickVelY = 170 * FixedMath.sin(this.angle) >> 8;
			if (this.side == 0 && FixedMath.cos(this.angle) < 0 || this.side == 1 && FixedMath.cos(this.angle) > 0) {
				this.kickVelX = -this.kickVelX;
				this.kickVelY = -this.kickVelY;
			}

			this.kickVelZ = 0;
			TrackCamera.kickBall(this, true);
			lastKickFrame = GameCanvas.frameCount;
			break;
		case 23:
			this.posX += this.velX;
			this.posY += this.velY;

			int aroundX = this.posX + (160 * FixedMath.cos(this.angle) >> 8);
			int aroundY = this.posY + (160 * FixedMath.sin(this.angle) >> 8);
			if (elapsed <= 6) {
				int aroundDist = FixedMath.approxLength(aroundX - TrackCamera.ballX, aroundY - TrackCamera.ballY);
				if (TrackCamera.holder == null && aroundDist <= 286 && TrackCamera.ballZ <= 72) {
					this.kickVelX = 0;
					this.kickVelY = 0;

					if (this.speed > 0) {
						// Kick speed is 42 + 324 · speed / 256; speed 100 gives 168.
						int coeff = 42 + (324 * this.speed >> 8);

						this.kickVelX = this.velX * coeff / this.speed;
						this.kickVelY = this.velY * coeff / this.speed;
					}

					this.kickVelZ = 0;
					TrackCamera.kickBall(this, true);
				}

				i = GameState.pitchPlayers.length;
				while (i-- > 0) {
					Match player = GameState.pitchPlayers[i];
					if (player != this && (player.roleBit & 1) == 0 && (player.state != 38 || player.currentMove != 14 && player.currentMove != 10)) {
						int dd = FixedMath.approxLength(aroundX - player.posX, aroundY - player.posY);
						if (dd < 200) {
							if (player.side != this.side && FixedMath.sin(this.angle) * FixedMath.sin(player.angle) + FixedMath.cos(this.angle) * FixedMath.cos(player.angle) > FixedMath.cos(8)) {
								GameState.awardFoul(this, aroundX, aroundY, true);
								player.playMove(38, 14, 18);
							} else {
								player.playMove(38, 10, 18);
							}
						}
					}
				}
			}

			if (this.speed > 0) {
				int oldSpeed = this.speed;

				// The speed loses a sixth of baseSpeed each frame.
				this.speed -= this.baseSpeed / 6;

				if (this.speed < 0) {
					this.speed = 0;
					this.velX = 0;
					this.velY = 0;

					break;
				}

				int coeff = (this.speed << 8) / oldSpeed;

				this.velX = this.velX * coeff >> 8;
				this.velY = this.velY * coeff >> 8;
			}

			break;
		case 24:
		case 25:
			this.posX += this.velX;
			this.posY += this.velY;
			// Moves 24 and 25 turn the contact point up to 60 units off the facing, 12 per frame.
			int turn = elapsed < 5 ? elapsed * 12 : 60;
			int nangle;

			if (this.currentMove == 24) {
				nangle = this.angle + turn;
			} else {
				nangle = this.angle - turn;
			}

			aroundX = this.posX + (160 * FixedMath.cos(nangle) >> 8);
			aroundY = this.posY + (160 * FixedMath.sin(nangle) >> 8);

			int aroundDist = FixedMath.approxLength(aroundX - TrackCamera.ballX, aroundY - TrackCamera.ballY);
			int playerDist;

			if (elapsed == 4 && GameState.lastTouch != null && GameState.lastTouch != this && GameState.lastTouch.side != this.side && (GameState.lastTouch.roleBit & 1) == 0) {
				playerDist = FixedMath.approxLength(this.posX - GameState.lastTouch.posX, this.posY - GameState.lastTouch.posY);
				// At frame 4, an opponent within 50 is fouled and one within 440 knocked over.
				if (playerDist < 50) {
					GameState.awardFoul(this, aroundX, aroundY, true);
					GameState.lastTouch.playMove(38, 14, 18);
				} else if (playerDist < 440) {
					GameState.lastTouch.playMove(38, 10, 18);
				}
			}

			if (elapsed >= 4 && TrackCamera.holder == null && aroundDist <= 286 && TrackCamera.ballZ <= 72) {
				TrackCamera.placeBall(aroundX, aroundY, 36, false);
				this.kickVelX = 0;
				this.kickVelY = 0;
				this.kickVelZ = 0;
				TrackCamera.kickBall(this, true);
			}

			if (elapsed > 5) {
				break;
			}
			int oldSpeed = this.speed;

			// The speed loses a fifth of baseSpeed each frame up to frame 5.
			this.speed -= this.baseSpeed / 5;

			if (this.speed <= 0) {
				this.speed = 0;
				this.velX = 0;
				this.velY = 0;

				break;
			}

			int coeff = (this.speed << 8) / oldSpeed;

			this.velX = this.velX * coeff >> 8;
			this.velY = this.velY * coeff >> 8;

			break;
		case 26:
			if (elapsed != 3) {
				break;
			}
			this.ballFlags |= 8;
			// Move 26 releases the held ball at frame 3.
			TrackCamera.kickBall(this, false);
			break;
		case 27:
			// Catch moves lock a ball below 256 and within 240 to the keeper.
			if (TrackCamera.ballZ < 256 && this.ballDist < 240) {
				TrackCamera.holder = this;
				TrackCamera.velX = 0;
				TrackCamera.velY = 0;
				TrackCamera.velZ = 0;
			}
			if (!finished) {
				break;
			}
			if (TrackCamera.holder != this) {
				// Cases 27 to 31 only choose resumeState; the shared tail passes it to setAction
				// once finished.
				this.resumeState = 32;
				break;
			}
			this.resumeState = 35;
			break;
		case 28:
			if (TrackCamera.holder != this && elapsed >= 2 && TrackCamera.ballZ > 0 && TrackCamera.ballZ < 512 && this.ballDist < 240) {
				TrackCamera.holder = this;
				TrackCamera.velX = 0;
				TrackCamera.velY = 0;
				TrackCamera.velZ = 0;
			}
			if (!finished) {
				break;
			}
			if (TrackCamera.holder != this) {
				this.resumeState = 32;
				break;
			}
			this.resumeState = 35;
			break;
		case 30:
			if (elapsed == 2) {
				// Frame 2 of move 30 and frame 6 of move 31 call keeperSave for a ball in reach.
				if (TrackCamera.ballZ > 256 && TrackCamera.ballZ < 640 && this.ballDist < 240) {
					TrackCamera.keeperSave(this);
				}
			} else if (finished) {
				if (TrackCamera.holder != this) {
					this.resumeState = 32;
					break;
				}
				this.resumeState = 35;
			}
			break;
		case 31:
			if (elapsed == 6) {
				if (TrackCamera.ballZ > 384 && TrackCamera.ballZ < 640 && this.ballDist < 240) {
					TrackCamera.keeperSave(this);
				}
			} else if (finished) {
				if (TrackCamera.holder != this) {
					this.resumeState = 32;
					break;
				}
				this.resumeState = 35;
			}
			break;
		case 32:
		case 33:
		case 34:
		case 35:
			this.ballFlags |= 8;
			int cos = FixedMath.cos(this.aimAngle);
			int sin = FixedMath.sin(this.aimAngle);
			int absCos = cos >= 0 ? cos : -cos;
			// pick a direction column from the aim vector
			int column;
			if (sin >= 0) {
				// The column comes from the aim: 2 near the x axis, 3 for positive sin, 1 for
				// negative. columnIndex turns it into 0 to 2.
				column = sin < absCos >> 1 ? 2 : 3;
			} else {
				column = sin > -(absCos >> 1) ? 2 : 1;
			}
			int columnIndex = column == 0 ? column : (column < 4 ? column - 1 : column - 2);

			int index = (this.currentMove == 33 || this.currentMove == 32) ? 0 + columnIndex * 20 + elapsed : 60 + (columnIndex << 4) + elapsed;
			// The step length scales the table entry by aimScale and by sideSettings[side][17].
			int stepSpeed = (GameState.contactOffsets[index] * this.aimScale >> 8) * GameState.sideSettings[this.side][17] >> 8;
			this.posX += stepSpeed * cos >> 8;
			this.posY += stepSpeed * sin >> 8;
			// Contact is tested only while the ball moves toward the keeper and he was not the
			// kicker.
			if (FixedMath.cos(this.angle) * TrackCamera.velX + FixedMath.sin(this.angle) * TrackCamera.velY < 0 && GameState.lastKicker != this) {
				Match player = this;
				int frame = this.animator.frame;
				int baseIndex = 0;
				int facingIndex = player.facing == 0 ? player.facing : (player.facing < 4 ? player.facing - 1 : player.facing - 2);
				if (player.animator.tableIndex >> 1 == 58) {
					baseIndex = 288 + facingIndex * 60 + frame * 6;
				} else if (player.animator.tableIndex >> 1 == 57) {
					baseIndex = 108 + facingIndex * 60 + frame * 6;
				} else if (player.animator.tableIndex >> 1 == 59) {
					baseIndex = 612 + facingIndex * 48 + frame * 6;
				} else if (player.animator.tableIndex >> 1 == 56) {
					baseIndex = 468 + facingIndex * 48 + frame * 6;
				}

				int persX = GameState.contactOffsets[baseIndex + 3];
				int perseSX = GameState.contactOffsets[baseIndex + 3 + 1];
				int persesX = GameState.contactOffsets[baseIndex + 3 + 2];
				int offsetAX = GameState.contactOffsets[baseIndex];
				int offsetAY = GameState.contactOffsets[baseIndex + 1];
				int offsetAZ = GameState.contactOffsets[baseIndex + 2];
				if (player.side == 1) {
					persX = -persX;
					offsetAX = -offsetAX;
				}

				int persZ = (persesX << 16) / 4091;
				int persY = player.posY + (perseSX * -37776 << 8) / (perseSX * 208 + 70397136 >> 8);
				int persesY = player.posX + persX * (persY * 208 - -9670656) / 472464;
				int pointAZ = (offsetAZ << 16) / 4091;
				int pointAY = player.posY + (offsetAY * -37776 << 8) / (offsetAY * 208 + 70397136 >> 8);
				int pointAX = player.posX + offsetAX * (pointAY * 208 - -9670656) / 472464;
				// The ball target is the midpoint of the two transformed points.
				TrackCamera.targetX = persesY + pointAX >> 1;
				TrackCamera.targetY = persY + pointAY >> 1;
				TrackCamera.targetZ = persZ + pointAZ >> 1;
				// Both dot products are positive only when the ball point lies between the two
				// endpoints along the segment joining them; the sphere test then uses
				// sideSettings[side][16] as its size.
				if ((TrackCamera.ballX - pointAX) * (persesY - pointAX) + (TrackCamera.ballY - pointAY) * (persY - pointAY) + (TrackCamera.ballZ - pointAZ) * (persZ - pointAZ) > 0 && (TrackCamera.ballX - persesY) * (pointAX - persesY) + (TrackCamera.ballY - persY) * (pointAY - persY) + (TrackCamera.ballZ - persZ) * (pointAZ - persZ) > 0 && FixedMath.isNearLine(pointAX, pointAY, pointAZ, persesY, persY, persZ, TrackCamera.ballX, TrackCamera.ballY, TrackCamera.ballZ, GameState.sideSettings[player.side][16])) {
					// Early frames of commands 32 and 33, or a fast ball, deflect it at half speed;
					// otherwise the ball is locked onto this unit and moved to the target point.
					if ((player.currentMove == 33 || player.currentMove == 32) && elapsed < 11 || FixedMath.approxLength3(TrackCamera.velX, TrackCamera.velY, TrackCamera.velZ) > 384) {
						int dX = persesY - pointAX;
						int dY = persY - pointAY;
						int speed = FixedMath.approxLength(TrackCamera.velX, TrackCamera.velY);
						int deflectAngle = FixedMath.atan2(dX, dY);
						if ((player.animator.tableIndex >> 1 == 58 || player.animator.tableIndex >> 1 == 59) ^ player.side == 1) {
							deflectAngle -= 32;
						} else {
							deflectAngle += 32;
						}

						TrackCamera.velX = FixedMath.cos(deflectAngle) * (speed >> 1) >> 8;
						TrackCamera.velY = FixedMath.sin(deflectAngle) * (speed >> 1) >> 8;
						GameState.lastTouch = player;
					} else {
						TrackCamera.holder = player;
						TrackCamera.velX = 0;
						TrackCamera.velY = 0;
						TrackCamera.velZ = 0;

						TrackCamera.ballX = TrackCamera.targetX;
						TrackCamera.ballY = TrackCamera.targetY;
						TrackCamera.ballZ = TrackCamera.targetZ;
					}
				}
			}

			if (!finished) {
				break;
			}
			// A nonzero GameState.stoppageFlags forces argument 33 even while locked.
			if (TrackCamera.holder != this || GameState.stoppageFlags != 0) {
				this.playMove(38, 29, 33);
				return;
			}
			this.playMove(38, 29, 35);
			return;
		default:
			break;
		}

		// Moves up to 13 walk the step table, rotated into the facing, and end on its last row, so
		// elapsed must stay below the row count.
		if (this.currentMove <= 13) {
			short persX = moveSteps[this.currentMove][elapsed][0];
			short perseSX = moveSteps[this.currentMove][elapsed][1];

			int posX = persX * FixedMath.cos(this.angle) - perseSX * FixedMath.sin(this.angle) >> 8;
			int posY = persX * FixedMath.sin(this.angle) + perseSX * FixedMath.cos(this.angle) >> 8;
			this.posX += posX;
			this.posY += posY;

			finished = elapsed == moveSteps[this.currentMove].length - 1;
		}

		// reset runs only on the step frame and only for the focus player.
		if (stepped && GameState.controlledPlayer == this) {
			reset();
		}

		if (finished) {
			this.setAction(this.resumeState, true);
		}
	}

	/**
	 * Settles heading and velocity for the command that just ended, then clears currentMove to -1.
	 */
	private final void finishState() {
		switch (this.currentMove) {
		case 3:
		case 2:
		case 1:
		case 0:
			// Moves 0 to 3 end facing along their velocity.
			this.angle = FixedMath.atan2(this.velX, this.velY);
			break;
		case 6:
		case 8:
			this.angle = FixedMath.atan2(this.kickVelX, this.kickVelY);
			this.velX = 0;
			this.velY = 0;
			this.speed = 0;
			break;
		case 28:
		case 27:
		case 22:
		case 14:
		case 10:
		case 29:
			this.velX = 0;
			this.velY = 0;
			this.speed = 0;
			break;
		case 24:
			// atan2(-sin, cos) is the heading plus 64, so move 24 ends a quarter turn one way and
			// move 25 a quarter turn the other.
			this.angle = FixedMath.atan2(-FixedMath.sin(this.angle), FixedMath.cos(this.angle));
			break;
		case 25:
			this.angle = FixedMath.atan2(FixedMath.sin(this.angle), -FixedMath.cos(this.angle));
			break;
		case 20:
			this.angle = FixedMath.atan2(this.velX, this.velY);
			// A finishing lastTouch player moves to action 2 if it is also the focus player, otherwise to
			// 15.
			if (GameState.lastTouch == this) {
				if (GameState.controlledPlayer == this) {
					this.setAction(2, true);
				} else {
					this.setAction(15, true);
				}
			}
			break;
		case 19:
			// Move 19 ends facing 128 if it faced +x and 0 otherwise, standing still.
			if (FixedMath.cos(this.angle) >= 0) {
				this.angle = 256 / 2;
			} else {

				this.angle = 0;
			}
			this.velX = 0;
			this.velY = 0;
			this.speed = 0;

			break;
		default:
			break;
		}
		this.currentMove = -1;
	}


    /**
     * Height at which a trapped ball is held.
     */
    private static final int BALL_TRAP_Z = 36;

    /**
     * Moves 23 to 25 start at 111 plus the unit's speed capped at 125, so at 111 to 236.
     */
    private static final int BASE_SPEED_1 = 111;
    private static final int BASE_SPEED_2 = 125;

    /**
     * Angle units turnToward moves per call.
     */
    private static final int HEADING_SNAP = 16;

    /**
     * Value 4. playMove reads it as the controllable-ball bit of ballFlags, and
     * applyUnitSeparation reads it as the residual force bit of forceBits.
     */
    private static final int ABILITY_FORMATION = 4;

    /**
     * Repel between the sides: 32000 / dist within 1024, and four times 32000 over dist² >> 8
     * beyond.
     */
    private static final int REPEL_FORCE = 32000;
    /**
     * Same-side range within which a unit on the ball pushes teammates.
     */
    private static final int REPEL_RANGE_LONG = 2048;
    /**
     * Same-side push of 42496 / dist.
     */
    private static final int REPEL_STRENGTH = 42496;

    /**
     * Indices into each boundaryLines row: start x, start y, then the unit direction's x and y.
     */
    private static final int LINE_X = 0;
    private static final int LINE_Y = 1;
    private static final int LINE_DX = 2;
    private static final int LINE_DY = 3;

    /**
     * Starts a move in state 38: plays the command's animation and sets any velocity or ball lock
     * the move needs. It also settles a move already playing, saves pitch as the state to resume,
     * and runs the first step at once through updateState.
     */
    public final void playMove(int slot, int command, int pitch) {
        // 38 is the state in which a command animation plays
        if ((state == 38) && (command == currentMove)) {
            return;
        }
        switch (command) {
            case 0:
            case 1:
                // Move 0 plays animation 6 and move 1 animation 8; a refused animation only turns
                // the unit to its velocity.
                if (animator.play(6 + (command << 1), 0)) {
                    animator.setDelay(1, true);
                    // With the ball at the feet the unit traps it at height 36 and stamps
                    // lastKickFrame; move 0 also knocks close opponents.
                    if ((ballFlags & ABILITY_FORMATION) != 0) {
                        if (command == 0) {
                            alertNeighbors(17);
                        }
                        TrackCamera.holder = this;
                        TrackCamera.ballZ = BALL_TRAP_Z;
                        lastKickFrame = GameCanvas.frameCount;
                    }
                } else {
                    angle = FixedMath.atan2(velX, velY);
                    return;
                }
                break;
            case 2:
            case 3: {
                int clip =
                        (((FixedMath.cos(angle)) < 0) ^ ((command) == 2))
                                ? 28 : 29;
                if (animator.play(clip, 0)) {
                    animator.setDelay(1, true);
                    if ((ballFlags & ABILITY_FORMATION) != 0) {
                        alertNeighbors(17);
                        TrackCamera.holder = this;
                        TrackCamera.ballZ = BALL_TRAP_Z;
                        lastKickFrame = GameCanvas.frameCount;
                    }
                } else {
                    angle = FixedMath.atan2(velX, velY);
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
                        ((((FixedMath.cos(angle)) * (planDy)) > ((FixedMath.sin(angle)) * (planDx))) ^
                                ((FixedMath.cos(angle)) < 0))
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
                        ((((FixedMath.cos(angle)) * (planDy)) > ((FixedMath.sin(angle)) * (planDx))) ^
                                ((FixedMath.cos(angle)) < 0))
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
                // Speed is first raised to at least 50 and then cut to two thirds, so it is at
                // least 33.
                speed = speed * 12 / 18;
                velX = (speed) * FixedMath.cos(angle) >> 8;
                velY = (speed) * FixedMath.sin(angle) >> 8;
                break;
            case 15:
                animator.play(9, 0);
                animator.setDelay(1, true);
                break;
            case 16:
                if (((FixedMath.cos(angle)) >= 0) ^ ((kickVelX) < 0)) {
                    animator.play(25, 0);
                } else {
                    animator.play(26, 0);
                }
                animator.setDelay(1, true);
                break;
            case 17:
                if (((FixedMath.cos(angle)) >= 0) ^ ((kickVelX) < 0)) {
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
                int cos = FixedMath.cos(angle);
                int sin = FixedMath.sin(angle);
                Match nearest = null;
                int dist = 8388607;

                int i;
                int end;
                Match player;
                int dx;
                int dy;
                int d;
                // nearest opponent in front of this player
                for (i = (11 - sideBase), end = i + 11; i != end; ++i) {
                    player = GameState.pitchPlayers[i];
                    dx = player.posX - posX;
                    dy = player.posY - posY;
                    if (cos * dx + sin * dy > 0) {
                        d = FixedMath.approxLength(dx, dy);
                        if ((nearest == null) || (d < dist)) {
                            nearest = player;
                            dist = d;
                        }
                    }
                }
                boolean behind;
                if (nearest == null) {
                    // With no one ahead, the side falls back to the sign of posY.
                    behind = (posY < 0);
                } else {
                    behind =
                            (((nearest.posX - posX) * -sin) + ((nearest.posY - posY) * cos) < 0);
                }
                if (behind ^ ((FixedMath.cos(angle)) < 0)) {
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
                if ((speed != 0) && (ballDist >= 240)) {
                    // If the ball is 240 or more away, the unit jumps about 180 along its velocity
                    // (46080 / speed, times velocity, >> 8).
                    int af = 46080 / speed;
                    posX += ((velX) * af) >> 8;
                    posY += ((velY) * af) >> 8;
                    measureBall();
                }
                break;
            case 23:
                animator.play(12, 0);
                animator.setDelay(1, true);
                if (speed > (BASE_SPEED_2)) {
                    speed = (BASE_SPEED_2);
                }
                // The shift pair leaves the speed unchanged, so baseSpeed is 111 plus speed.
                baseSpeed = (BASE_SPEED_1) + (((speed) << 8) >> 8);
                speed = baseSpeed;
                velX = (speed) * FixedMath.cos(angle) >> 8;
                velY = (speed) * FixedMath.sin(angle) >> 8;
                lastKickFrame = GameCanvas.frameCount;
                break;
            case 24:
            case 25:
                if (speed > (BASE_SPEED_2)) {
                    speed = (BASE_SPEED_2);
                }
                baseSpeed = (BASE_SPEED_1) + (((speed) << 8) >> 8);
                speed = baseSpeed;
                velX = (speed) * FixedMath.cos(angle) >> 8;
                velY = (speed) * FixedMath.sin(angle) >> 8;
                if ((command == 24) ^ ((FixedMath.cos(angle)) < 0)) {
                    animator.play(15, 0);
                } else {
                    animator.play(16, 0);
                }
                animator.setDelay(1, true);
                lastKickFrame = GameCanvas.frameCount;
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
                if ((roleBit & 1) == 0) {
                    animator.play(31, 0);
                    animator.setDelay(2, true);
                } else {
                    animator.play(55, 0);
                    animator.setDelay(1, true);
                    if (TrackCamera.holder == this) {
                        // A keeper's move 29 raises a held ball to 224.
                        TrackCamera.ballZ = 224;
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
        // A move replacing another first settles the old one.
        if (state == 38) {
            finishState();
        }
        requestedState = 38;
        currentMove = command;
        // resumeState takes the given pitch, or else the previous state; this path never stores 38
        // in it.
        if ((pitch) != 38) {
            resumeState = pitch;
        } else if ((state) != 38) {
            resumeState = state;
        }
        // The move's first step runs within this same call.
        updateState();
    }

    /**
     * Sets forceMask directly.
     */
    public final void setGroup(int group) {
        forceMask = group;
    }

    public static final void setSideForces(int flag, int side) {
        sideForces[side] = flag;
    }

    public final void stopMoving() {
        steerMode = 2;
    }

    private final void setChaseTarget(Match target) {
        // A null target or the player itself is ignored and leaves steerMode as it was.
        if ((target != null) && (target != this)) {
            chaseTarget = target;
            steerMode = 1;
        }
    }

    private final void setFacePoint(int x, int y) {
        steerX = x;
        steerY = y;
        steerMode = 4;
    }

    // turns the heading one step towards (dx, dy) unless that step overshoots
    private final void turnToward(int dx, int dy) {
        // diff is the cross product of the heading and (dx, dy); a positive value means the target
        // lies toward larger angles. The 16-unit step is kept only if it overshoots by less than
        // it corrects, so the heading settles within one step.
        int diff =
                ((FixedMath.cos(angle)) * (dy) - (FixedMath.sin(angle)) * (dx));
        int newHeading = angle;
        if (diff > 0) {
            newHeading += (HEADING_SNAP);
        } else {
            newHeading -= (HEADING_SNAP);
        }
        int newDiff =
                ((FixedMath.cos(newHeading)) * (dy) - (FixedMath.sin(newHeading)) * (dx));
        if (((diff > 0) && ((newDiff > 0) || (-newDiff < diff)))
                || ((diff <= 0) && ((newDiff < 0) || (newDiff < -diff)))) {
            angle = newHeading;
        }
    }

    private final void steer() {
        if (steerMode == 1) {
            // steerMode becomes 1 only in setChaseTarget, which also sets a non-null chaseTarget.
            turnToward(chaseTarget.posX - posX, chaseTarget.posY - posY);
            return;
        }
        if (steerMode == 4) {
            turnToward(steerX - posX, steerY - posY);
            return;
        }
        // Any other steerMode, including 2 from stopMoving, steers along (ballDx, ballDy) taken as a
        // direction, not a point.
        turnToward(ballDx, ballDy);
    }

    public static final void setSpeedCap(int mode) {
        speedCap = mode;
    }

    /**
     * Sets the aim. x and y form an absolute point when xLocked is set, and an offset from the
     * unit otherwise.
     */
    private final void setAim(int x, int y, boolean xLocked, boolean yLocked) {
        destX = x;
        destY = y;
        aimXLocked = xLocked;
        aimYLocked = yLocked;
        distToDest = 8388607;
    }

    /**
     * Aims at the centre of the cell whose index is passed as side, using the cell's y when toHome
     * is true and homeY otherwise, always absolute with braking.
     */
    private final void setAimTarget(int side, boolean toHome) {
        GameState.locateCell(side);
        destX = GameState.cellX;
        if (toHome) {
            destY = GameState.cellY;
        } else {
            destY = homeY;
        }
        aimXLocked = true;
        aimYLocked = true;
        distToDest = 8388607;
    }

    /**
     * Every fourth frame, rebuilds each unit's impulse and repel from pairs close to each other.
     * The results then stay in place for the next three frames.
     */
    public static final void applyUnitSeparation() {
        if ((GameCanvas.frameCount & 3) != 0) {
            return;
        }

        for (int i = 22; i-- > 0; ) {
            Match player = GameState.pitchPlayers[i];
            player.impulseX = 0;
            player.impulseY = 0;
            player.repelX = 0;
            player.repelY = 0;
            // Each pass a player touched in the previous pass holds -4 and is reset to 0, so it is
            // tested against every other player. Otherwise the value alternates between 0 and 4.
            // Pairs where both hold a positive value are skipped, so two players out of contact are
            // tested only on passes where at least one of them holds 0.
            if (player.cooldownTicks < -3) {
                player.cooldownTicks = 0;
                continue;
            }
            if (player.cooldownTicks > 0) {
                player.cooldownTicks -= 4;
            } else {
                player.cooldownTicks = 4;
            }
        }

        // ramActive: either side has force bit 4 in sideForces.
        boolean ramActive = (((sideForces[0]) | (sideForces[1])) & 4) != 0;

        for (int i = 22; i-- > 1; ) {
            Match player = GameState.pitchPlayers[i];
            if (player.outOfPlay) {
                continue;
            }
            boolean aPlayer = (player.state == 0) || (player.state == 13);
            for (int j = 0; j < i; ++j) {
                Match other = GameState.pitchPlayers[j];
                if (other.outOfPlay || ((player.cooldownTicks > 0) && (other.cooldownTicks > 0))) {
                    continue;
                }
                int dx = other.posX - player.posX;
                int dy = other.posY - player.posY;
                int dist = FixedMath.approxLength(dx, dy);
                // Coincident players are skipped, because every force below divides by dist.
                if (dist == 0) {
                    continue;
                }
                // Within 1600 both units count as in contact; within 400 they are pushed apart.
                if (dist <= 1600) {
                    player.cooldownTicks = -4;
                    other.cooldownTicks = -4;
                    if (dist <= 400) {
                        // Example: dist 200 gives force 106, and dx 200 then moves each player by 82
                        // in opposite directions.
                        int force = 21248 / dist;
                        int fx = ((dx) * force) >> 8;
                        int fy = ((dy) * force) >> 8;
                        player.impulseX -= fx;
                        player.impulseY -= fy;
                        other.impulseX += fx;
                        other.impulseY += fy;
                    }
                }
                if ((player.side) != (other.side)) {
                    // Opposing pairs repel only while bit 4 is asked for. Example: dist 1000 gives
                    // force 32 and a push of dx / 8, while dist 2000 gives force 8.
                    if (ramActive || (((player.forceBits) | (other.forceBits)) & ABILITY_FORMATION) != 0) {
                        int force;
                        if (dist <= 1024) {
                            force = ((REPEL_FORCE)) / dist;
                        } else {
                            force = (4 * (REPEL_FORCE)) / ((dist * dist) >> 8);
                        }
                        if (force != 0) {
                            int fx = ((dx) * force) >> 8;
                            int fy = ((dy) * force) >> 8;
                            player.repelX -= fx;
                            player.repelY -= fy;
                            other.repelX += fx;
                            other.repelY += fy;
                            player.cooldownTicks = -4;
                            other.cooldownTicks = -4;
                        }
                    }
                } else if ((dist <= (REPEL_RANGE_LONG))
                        && (((player.roleBit) | (other.roleBit)) & 1) == 0
                        && (aPlayer ^ ((other.state == 0) || (other.state == 13))))
                {
                    int force = ((REPEL_STRENGTH)) / dist;
                    int fx = ((dx) * force) >> 8;
                    int fy = ((dy) * force) >> 8;
                    if (aPlayer) {
                        other.impulseX += fx;
                        other.impulseY += fy;
                    } else {
                        player.impulseX -= fx;
                        player.impulseY -= fy;
                    }
                    player.cooldownTicks = -4;
                    other.cooldownTicks = -4;
                }
            }
        }
    }

    /**
     * Builds one side's formation. The keeper gets formation point (-47, 0) and home x ±12032; the
     * ten others come from the layout scaled to 40 across and 68 deep, with their role bits, the
     * bounds, and the spring links with rest lengths.
     */
    public static final void initSide(int side) {
        int base;
        if (side == 0) {
            base = 0;
            GameState.pitchPlayers[0].homeX = -12032;
        } else {
            base = 11;
            GameState.pitchPlayers[11].homeX = 12032;
        }
        GameState.pitchPlayers[base].homeY = 0;
        GameState.pitchPlayers[base].roleBit = 1;
        int def = base << 1;
        formationPoints[def++] = -47;
        formationPoints[def++] = 0;
        int sideDef = GameCanvas.matchTeams[side][2];
        // Each layout takes 32 bytes: ten (x, y, role) triples, then a two-byte offset of its link
        // table in resourceData.
        int sideData = GameCanvas.formationIndex(sideDef) << 5;
        // xSpan is the tenth x minus the first x, the width used to scale x to 40.
        int xSpan = GameCanvas.formationLayouts[sideData + 27] - GameCanvas.formationLayouts[sideData];
        int minX = 8388607;
        int maxX = -8388607;
        int minY = 8388607;
        int maxY = -8388607;
        int p = sideData;
        for (int i = 1; i < 11; ++i) {
            int x = GameCanvas.formationLayouts[p++] * 40 / xSpan;
            int y = GameCanvas.formationLayouts[p++] * 68 / 254;
            GameState.pitchPlayers[i + base].roleBit = (1 << GameCanvas.formationLayouts[p++]);
            // y is negated for side 1, and negated once more when the view is mirrored.
            if ((side == 1) ^ GameState.mirrored) {
                y = -y;
            }
            if (maxX < x) {
                maxX = x;
            }
            if (minX > x) {
                minX = x;
            }
            if (maxY < y) {
                maxY = y;
            }
            if (minY > y) {
                minY = y;
            }
            formationPoints[def++] = (byte) x;
            formationPoints[def++] = (byte) y;
        }
        formationBounds[side][0] = maxX - minX;
        formationBounds[side][1] = minX;
        formationBounds[side][2] = maxY - minY;
        formationBounds[side][3] = minY;
        // The link table starts with a count byte, followed by one byte per link.
        int tableOff = (GameCanvas.formationLayouts[p] & 0xff) << 8 | (GameCanvas.formationLayouts[p + 1] & 0xff);
        byte size = GameCanvas.resourceData[tableOff];
        byte[] buff = new byte[size];
        int[] dists = new int[size];
        for (int i = 0; i < size; ++i) {
            byte b = GameCanvas.resourceData[++tableOff];
            int slotA = base + (b & 0xf);
            int slotB = base + ((b & 0xf0) >> 4);
            int linkDx = formationPoints[slotB << 1] - formationPoints[slotA << 1] << 8;
            int linkDy =
                    formationPoints[(slotB << 1) + 1] - formationPoints[(slotA << 1) + 1] << 8;
            buff[i] = b;
            dists[i] = FixedMath.approxLength(linkDx, linkDy);
        }
        formationLinks[side] = buff;
        linkRestLengths[side] = dists;
        formationCodes[side] = sideDef;
    }

    /**
     * Flips every formation y and the keepers' home y for a mirrored view.
     */
    public static final void mirrorSides() {
        // i walks the odd bytes, the y of each of the 22 stored points, while p walks the 22 players.
        for (int i = 1, p = GameState.pitchPlayers.length; p-- > 0; i += 2) {
            formationPoints[i] = (byte) (-formationPoints[i]);
            Match player = GameState.pitchPlayers[p];
            if ((player.roleBit & 1) != 0) {
                player.homeY = -player.homeY;
            }
        }
        // The new minimum y is -(span + old minimum), which is the old maximum negated.
        formationBounds[0][3] = -(formationBounds[0][2] + formationBounds[0][3]);
        formationBounds[1][3] = -(formationBounds[1][2] + formationBounds[1][3]);
    }

    public static final void layoutSide(int side, int startX, int rangeX, int startY, int rangeY) {
        int[] q = formationBounds[side];
        int scaleX;
        int offsetX;
        if (side == 0) {
            // Side 0 maps the smallest formation x to startX and the largest to rangeX, and side 1
            // maps them the other way round. Example: startX 0, rangeX 8000, span 40 gives scale 200.
            // Scales are truncated, so the far edge falls short by less than the span. A zero span
            // divides by zero.
            scaleX = (rangeX - startX) / q[0];
            offsetX = startX - (scaleX * q[1]);
        } else {
            scaleX = (startX - rangeX) / q[0];
            offsetX = rangeX - (scaleX * q[1]);
        }
        // y maps the same way for both sides.
        int scaleY = (rangeY - startY) / q[2];
        int offsetY = startY - (scaleY * q[3]);
        int base;
        if (side == 0) {
            base = 0;
        } else {
            base = 11;
        }
        for (int i = base + 11; i-- > base; ) {
            Match player = GameState.pitchPlayers[i];
            // Keepers keep the home set by initSide.
            if ((player.roleBit & 1) == 0) {
                // teamIndex picks the formation slot, and players with flag bit 0 set keep their home.
                int xIdx = (base + player.teamIndex) << 1;
                player.homeX = offsetX + (formationPoints[xIdx] * scaleX);
                player.homeY = offsetY + (formationPoints[xIdx + 1] * scaleY);
            }
        }
    }

    /**
     * Puts every unit in play within 64 of its home spot, at rest and facing the ball.
     */
    public static final void resetToHome() {
        for (int i = GameState.pitchPlayers.length; i-- > 0; ) {
            Match player = GameState.pitchPlayers[i];
            if (player.outOfPlay) {
                continue;
            }
            player.posX = player.homeX;
            player.posY = player.homeY;
            player.posX += (FixedMath.random(128) - 64);
            player.posY += (FixedMath.random(128) - 64);
            player.velX = 0;
            player.velY = 0;
            player.angle = FixedMath.atan2((TrackCamera.ballX - player.posX), (TrackCamera.ballY - player.posY));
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
            Match player = GameState.pitchPlayers[i];
            player.forceX = 0;
            player.forceY = 0;
        }
        byte[] links = formationLinks[side];
        int[] restLen = linkRestLengths[side];
        for (int i = (links.length); i-- > 0; ) {
            Match a = GameState.pitchPlayers[base + (links[i] & 0xf)];
            Match partner = GameState.pitchPlayers[base + ((links[i] & 0xf0) >> 4)];
            if (a.outOfPlay || partner.outOfPlay) {
                continue;
            }
            int dx = partner.posX - a.posX;
            int vY = partner.posY - a.posY;
            int dist = FixedMath.approxLength(dx, vY);
            if (dist == 0) {
                continue;
            }
            int dvAlong = (partner.velX - a.velX) * dx + (partner.velY - a.velY) * vY;
            int stretch = 32 * (dvAlong / dist);
            // Damped spring: 192 per unit of length beyond the rest length, plus 32 times the rate
            // at which the ends separate. Dividing by dist lets the product with (dx, vY) point
            // along the link, and positive values pull the ends together. Example: dist 1000, rest
            // 800, no relative motion: 192*200/1000 = 38, so a gets 38*dx and partner the opposite.
            int dampedStretch = stretch + 192 * (dist - restLen[i]);
            dampedStretch /= dist;
            int fx = dampedStretch * dx;
            int fy = dampedStretch * vY;
            a.forceX += fx;
            a.forceY += fy;
            partner.forceX -= fx;
            partner.forceY -= fy;
        }
    }

    /**
     * Sets a side's boundary line from (x, y) toward (nx, ny), with a direction of length 256. It
     * also sets every lineMask bit of that side (0x7ff is bits 0 to 10, 0x3ff800 bits 11 to 21),
     * so waiting states hold until each unit's next movement pass clears its bit.
     */
    public static final void setSideLine(int x, int y, int nx, int ny, int side) {
        if (side == 0) {
            lineMask |= 0x7ff;
        } else {
            lineMask |= 0x3ff800;
        }
        boundaryLines[side][LINE_X] = x;
        boundaryLines[side][LINE_Y] = y;
        int dx = nx - x;
        int dy = ny - y;
        int len = FixedMath.approxLength(dx, dy);
        boundaryLines[side][LINE_DX] = (dx << 8) / len;
        boundaryLines[side][LINE_DY] = (dy << 8) / len;
    }

    /**
     * Sets a side's ball clearance radius and sets all of that side's clearanceMask bits, which
     * each unit's next movement pass clears or keeps.
     */
    public static final void setBallClearance(int limit, int side) {
        if (side == 0) {
            clearanceMask |= 0x7ff;
        } else {
            clearanceMask |= 0x3ff800;
        }
        ballClearance[side] = limit;
    }
}
