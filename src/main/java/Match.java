public final class Match
{

	private static int peakLimitA = FixedMath.sqrt(9216);
	private static int peakLimitB = FixedMath.sqrt(1864135);
	private static final int coneCos = FixedMath.cos(80);
	private static final int cosNarrow = FixedMath.cos(32);
	/**
	 * Shift binds more loosely than subtraction, so this is (cosNarrow - coneCos) << 8, then
	 * divided by 213 (255 - 42).
	 */
	private static final int ratioScale = (cosNarrow - coneCos << 8) / (255 - 42);
	private static final int cosSpread = FixedMath.cos(32);
	private static final int sinSmall = FixedMath.sin(16);
	private static final int cosMid = FixedMath.cos(36);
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

	private static int sharedLastTick;

	private int aimX;

	private int aimY2;

	public int range;

	private static int sharedAlertTimer;

	public Match leader;

	public byte fireMode;
	public boolean active;

	public int animFrame;

	public static final int[] pairBuffer = new int[2];

	public static byte[] dataBuffer;

	private static final byte[][] codeTableBytes = new byte[2][];
	private static final int[][] codeTableInts = new int[2][];

	public static final int[][] quantTable = new int[2][4];

	public int energyLevel;

	public int energyOffset;

	private int aimAngle;

	private int aimScale;

	private static int sharedModeA;

	private static boolean sharedFireFlag;
	public static int sharedX;
	public static int sharedY;
	public static int sharedZ;
	public static int sharedA;
	public int statusFlags;
	private static int sharedCounterB;

	private static int sharedCounterC;

	private static int sharedCounterD;

	private static int sharedIndexA;

	private static int sharedIndexB;

	public static int sharedTotal;

	private static Match sharedUnitA;

	private static boolean sharedReady;
	private static int sharedScaleA;
	private static int sharedScaleB;
	private static int sharedScaleC;
	private static int sharedScaleD;
	private static int sharedScaleE;
	private static int sharedScaleF;

	public int pendingCount;

	public int pendingTotal;

	public int jumpOffset;

	private static Match sharedCachedUnit;

	private static Match sharedGuard;

	private static int[] sharedSides = new int[2];

	public byte controlBits;

	public int fixedPoint;

	public AnimatedSprite animator;

	private int retryLimit = 2;

	private static byte[] sharedCosine;

	private static byte[] sharedBytes;

	private static short[] shortData;

	private static short[] shortTable;

	public int action = -1;

	public int state = -1;

	public int currentCommand = -1;

	private int lastPitchD = -1;

	private int idleTimer;

	private int lastGainB;

	private static final int[] filterTaps = new int[] {
		1024, 0, -512, 512, 0,
		-1024, -512, 512
	};
	public static Match focusUnit;
	public int pendingEvent;
	public static int sharedRound;
	public static int sharedLimit;
	public static int sharedTick;
	public int frameCounter;

	public static final int[] bandOrder = new int[] {
		9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
	};

	private static final int[][][] bandTables = new int[][][] {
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
	private static int sharedBaseA;
	private static int sharedBaseB;
	public int commandArg;
	private static short[][][] frameTable;
	private int fineStepA;
	private int fineStepB;
	private int fineStepC;
	private static int[] sharedGains = new int[2];
	private Match chaseTarget;
	private int coarseStepA;
	private int coarseStepB;
	private int attackStep;
	private int approachRate;
	private static int sharedStatus;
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
	private final static int[][] sharedCache = new int[2][4];
	private static int sharedSlot;

	private final static int[] sharedEdge = new int[2];

	private static int sharedSlotB;

	private static int sharedSlotC;
	/**
	 * encodedLength is fixed for the life of the instance. configure must be called before the
	 * unit is used, because side, altitude and position are only set there.
	 */
	public Match(int encodedLength)
	{
		this.encodedLength = encodedLength;
		this.fixedPoint = 65536;
	}
	/**
	 * Repeated calls reset position and velocity but never clear bits already set in flags.
	 */
	public final void configure(int altitude)
	{
		// values of 11 and above belong to the second side
		if (altitude < 11)
		{
			this.altitude = altitude;
			side = 0;
			baseY = 0;
		}
		else
		{
			// Rebases the second side onto the same 0..10 range as the first. For example, 14
			// gives side 1, altitude 3 and baseY 11.
			this.altitude = altitude - 11;
			side = 1;
			baseY = 11;
		}

		// Tests the rebased value, so an input of either 0 or 11 sets bit 0x1. The bit is only
		// ever OR'd in here, never cleared.
		if (this.altitude == 0)
		{
			flags |= 0x1;
		}

		loadFrames();

		// Both sides start from the same position, whatever their altitude.
		posX = 14592;
		posY = 10200;

		lastIndex = -1;
		velX = 0;
		velY = 0;

		Match self = this;
		attackStep = 2;
	}

	/**
	 * Nulls only the shared reference fields so the tables and units can be collected. Counters,
	 * scales and flags keep their values.
	 */
	public static final void releaseSharedState()
	{
		sharedUnitA = null;
		sharedCachedUnit = null;
		sharedGuard = null;
		focusUnit = null;
		sharedCosine = null;
		shortData = null;
		sharedBytes = null;
		shortTable = null;
		// These holder arrays are final, so their slots are cleared rather than the arrays
		// themselves.
		codeTableBytes[0] = null;
		codeTableBytes[1] = null;
		codeTableInts[0] = null;
		codeTableInts[1] = null;
		dataBuffer = null;
		frameTable = null;
	}


}
