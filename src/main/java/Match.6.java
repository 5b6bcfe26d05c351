public final class Match
{

	public static int count;
	public static final int[] pairBuffer;

	public int side;
	public int variant;
	public int ammo;
	public int range;
	public byte[] attributes = new byte[6];
	public int bits;
	public int ammoType;
	public byte bodyHeading;
	public String label;
	public int flags;
	public int posX;
	public int posY;
	public int posZ;
	public int velX;
	public int velY;
	public int angle;
	public int health;
	public int frameIndex;
	public boolean active;
	public int lastIndex;
	public int animFrame;
	public int energyOffset;
	public static int cameraX;
	private static Match spareMatch;

	public int action;
	public int state;
	public int currentCommand;
	// action held back while currentCommand is 38
	private int lastPitchD;
	private int idleTimer;

	private static final int[] filterTaps;
	public int attackPhase;
	public int frameCounter;
	private static final int[][][] bandTables;
	private static int limitA;
	private static int baseAngle;
	private static short[][][] frameTable;
	public AnimatedSprite animator;
	private int facing;
	private int actionFlags;
	private int fineStepC;
	private int attackStep;
	private int approachRate;
	private boolean aimYLocked;
	private static final int[][] bandScratch;

	public Match()
	{
		this.facing = 2;
		this.action = -1;
		this.state = -1;
		this.currentCommand = -1;
		this.lastPitchD = -1;
	}

	private static byte[] cosineTable;
	private static byte[] byteData;
	private static short[] shortData;
	private static short[] shortTable;

	public final void updateDirection()
	{
		if (this.state == 12 && this.frameCounter <= 2)
		{
			this.facing = 0;
			return;
		}
		int cosA = FixedMath.cos(this.angle);
		int sinA = FixedMath.sin(this.angle);
		// one bit per sprite table; the masks below select tables with special facing rules
		final long tableBit = 1L << (this.animator.tableIndex >> 1);
		// Each mask tests the bit for the current sprite table, so a table can override the facing
		// thresholds below.
		final boolean noFullTurn = (0x1FE980B800000000L & tableBit) != 0x0L;
		final boolean forceFullTurn = (0x8E0C0C00000000L & tableBit) != 0x0L;
		final boolean forceTurn = (0xC0400C00000L & tableBit) != 0x0L;
		final int absCos = FixedMath.abs(cosA);
		final int halfCos = absCos >> 1;
		if (sinA >= 0)
		{
			// Facing follows the slope of the angle. |sin| below half of |cos| gives side view 2,
			// at least half gives diagonal 3 or 1, at least double gives 4 or 0. For cos=100,
			// sin=60: 60 >= 50 gives 3, and 60 < 200 keeps it from being 4.
			if (sinA >= halfCos && !forceFullTurn || forceTurn)
			{
			    if (sinA >= (absCos << 1) && !noFullTurn || forceFullTurn)
			    {
					this.facing = 4;
					// Tables outside this mask leave straight up or down with flags cleared and
					// return before the horizontal flip is set.
					if ((0x3C3F378000L & tableBit) == 0x0L)
					{
						this.animator.flags = 0;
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
					this.animator.flags = 0;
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
	 	// Negative cosine flips the sprite. The global mirrored flag inverts that choice.
	 	if (cosA >= 0 ^ GameState.mirrored)
	 	{
			animFlipX = 0;
	 	}
	 	else
	 	{
			animFlipX = 2;
	 	}

		this.animator.flags = animFlipX;
	}

	public final void loadFrames()
	{
		int carBody;
		if ((this.flags & 0x1) != 0x0)
		{
			carBody = 2;
			// The sprite data is loaded once into statics and shared by every later instance with
			// this flag.
			if (byteData == null && shortData == null)
			{
				Match.byteData = GameState.loadBytes(55864, 20016);
				Match.shortData = GameState.loadShorts(75880, 244);
			}
			this.animator = new AnimatedSprite(9, Match.byteData, Match.shortData);
			// The last image and frame slots are swapped for the logo after the sprite is built.
			this.animator.images[this.animator.frameCount - 1] = GameState.imageLogo;
			this.animator.frameData[this.animator.frameCount - 1] = GameState.frameData;
		}
		else
		{
			carBody = this.side;
			if (Match.cosineTable == null)
			{
				Match.cosineTable = GameState.loadBytes(19552, 36128);
				Match.shortTable = GameState.loadShorts(55680, 184);
			}
			this.animator = new AnimatedSprite(8, Match.cosineTable, Match.shortTable);
		}
		this.animator.anchor = 33;
		// Bits 2-3 of bits select the digit image, 0..3.
		int digitIndex = (this.bits & 0xC) >> 2;
		int wheelIdx;
		int wheelFrame;
		// Bits 0-1 give 0..3, and 3 is clamped to frame 2 because only three wheel frames are
		// indexed.
		if ((wheelIdx = (this.bits & 0x3)) >= 3 )
		{
			wheelFrame = 2;
		}
		else
		{
			wheelFrame = wheelIdx;
		}
		this.animator.images[0] = GameState.backdrop;
		this.animator.images[1] = GameState.smokeFrames[carBody];
		this.animator.images[2] = GameState.carFrames[wheelFrame];
		this.animator.images[3] = GameState.smokeFrames[carBody];
		this.animator.images[4] = GameState.digitImages[digitIndex];
		this.animator.images[5] = GameState.carFrames[wheelFrame];
		this.animator.images[6] = TrackCamera.skyImage;
		this.animator.images[7] = GameState.carFrames[wheelFrame];
		this.animator.frameData[0] = GameState.menuBytes;
		this.animator.frameData[1] = GameState.smokeFrameBytes[carBody];
		this.animator.frameData[2] = GameState.carFrameBytes;
		this.animator.frameData[3] = GameState.smokeFrameBytes[carBody];
		this.animator.frameData[4] = GameState.skidFrameBytes;
		this.animator.frameData[5] = GameState.carFrameBytes;
		this.animator.frameData[6] = TrackCamera.paletteData;
		this.animator.frameData[7] = GameState.carFrameBytes;
	}

	private final void placeNearPlayer()
	{
		this.attackStep = 0x60;
		this.velX = 0;
		this.velY = 0;
		if ((GameState.flags & 0x10) != 0x0)
		{
			Match.baseAngle = 80;
		}
		else
		{
			Match.baseAngle = 48;
		}
		if ((GameState.flags & 0x40) != 0x0)
		{
			Match.baseAngle = -Match.baseAngle;
		}
		// Masking wraps a negated angle into 0..255, so -48 becomes 208 and -80 becomes 176.
		Match.baseAngle &= 255;
		// The car is placed behind the camera along baseAngle. The shift by 8 divides 512 times
		// the cosine by 256.
		this.posX = TrackCamera.camX - (512 * FixedMath.cos(Match.baseAngle) >> 8);
		this.posY = TrackCamera.camY - (512 * FixedMath.sin(Match.baseAngle) >> 8);
		this.updateTargeting();
	}

	private final void placeRight()
	{
		this.velX = 0;
		this.velY = 0;
		if ((GameState.flags & 0x10) != 0x0)
		{
			this.posX = TrackCamera.camX - 960;
			Match.baseAngle = 0;
		}
		else
		{
			this.posX = TrackCamera.camX + 960;
			Match.baseAngle = 128;
		}
		this.posY = TrackCamera.camY;
		this.updateTargeting();
	}

	private final void placeAtEdge()
	{
		this.attackStep = -1;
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
		this.updateTargeting();
	}

	private final void placeAbove()
	{
		this.attackStep = -1;
		this.velX = 0;
		this.velY = 0;
		this.posX = TrackCamera.camX;
		this.posY = TrackCamera.camY;
		this.updateTargeting();
		TrackCamera.lockedVehicle = this;
		TrackCamera.camZ = 512;
		if ((GameState.flags & 0x1) != 0x0)
		{
			this.angle = 64;
		}
		else
		{
			this.angle = -64;
		}
		// Flag bit 0 picks both the heading and whether the target is 256 above or below.
		if ((GameState.flags & 0x1) != 0x0)
		{
			this.setMoveTarget(this.posX, this.posY + 256);
		}
		else
		{
			this.setMoveTarget(this.posX, this.posY - 256);
		}
	}

	public final void moveWithOffset(final int offsetX, final int offsetY)
	{
		this.posX = TrackCamera.camX + offsetX;
		this.posY = TrackCamera.camY;
		// The offset is applied toward y = 0, whichever side of zero the camera is on.
		if (this.posY < 0)
		{
			this.posY += offsetY;
		}
		else
		{
			this.posY -= offsetY;
		}
		this.updateTargeting();
	}

	private final void startAttack()
	{
		this.attackStep = -1;
		this.velX = 0;
		this.velY = 0;
		this.setMoveTarget(0, this.posY);
		this.actionFlags = 1;
		this.approachRate = 83;
		if (this.side == 0)
		{
			this.setAim(-12288, this.posY, true, true);
		}
		else
		{
			this.setAim(12288, this.posY, true, true);
		}
		TrackCamera.lockedVehicle = this;
		TrackCamera.camZ = 32;
		if (this.action != 10)
		{
			this.idleTimer = 0;
		}
		// Only phases 2 and 6 move to 8. checkStun moves phase 8 back to 2.
		if (GameState.phase == 2 || GameState.phase == 6)
		{
			GameState.setSide(this.side, false);
			GameState.setPhase(8);
		}
	}

	private final void checkStun()
	{
		// While the command is 10 or 35, stun state and phase are left unchanged.
		if (this.currentCommand != 10 && this.currentCommand != 35)
		{
			this.fineStepC = 2;
			this.attackStep = 0;
			if (GameState.phase == 8)
			{
				GameState.setPhase(2);
			}
		}
	}

	public final void setAction(final int action, final boolean force)
	{
		// Actions 38 and 19 are never stored here. Other actions are held back instead of applied
		// while 38 is current, unless forced.
		if (action != 38 && action != 19)
		{
			if (this.currentCommand == 38 && !force)
			{
				this.lastPitchD = action;
				return;
			}
			this.currentCommand = action;
		}
	}

	public final void chooseVariant()
	{
		// In phase 13 the lowest value is raised by one. A roll of 2 or 4 is bumped to 3 or 5, so
		// neither value is kept.
		final int offset = (GameState.phase == 13) ? 1 : 0;
		this.attackPhase = offset + FixedMath.random(6 - offset);
		if (this.attackPhase == 2 || this.attackPhase == 4)
		{
			++this.attackPhase;
		}
	}

	private final void setPendingAction(final int value, final int limit)
	{
		this.currentCommand = 19;
		Match.limitA = limit;
	}

	// reads a table of short arrays stored as big-endian 16-bit values
	public static final void loadTiles()
	{
		// The layout is a group count, then per group a row count, a column count and rows times
		// columns values. Every count is read as a signed short, so a count with the top bit set
		// turns negative and array creation throws.
		GameCanvas.loadBuffer(0, 866);
		int pos = 0;
		final short groupCount = (short)(((GameCanvas.packedData[pos++] & 0xFF) << 8) | (GameCanvas.packedData[pos++] & 0xFF));
		Match.frameTable = new short[groupCount][][];
		for (int i = 0; i < groupCount; ++i)
		{
			final short rowCount = (short)(((GameCanvas.packedData[pos++] & 0xFF) << 8) | (GameCanvas.packedData[pos++] & 0xFF));
			Match.frameTable[i] = new short[rowCount][];
			final short columnCount = (short)(((GameCanvas.packedData[pos++] & 0xFF) << 8) | (GameCanvas.packedData[pos++] & 0xFF));
			for (int j = 0; j != rowCount; ++j)
			{
				Match.frameTable[i][j] = new short[columnCount];
				for (int k = 0; k < columnCount; ++k)
				{
					Match.frameTable[i][j][k] = (short)(((GameCanvas.packedData[pos++] & 0xFF) << 8) | (GameCanvas.packedData[pos++] & 0xFF));
				}
			}
		}
	}

	static
	{
		Match.count = 0;
		pairBuffer = new int[2];
		Match.cameraX = 0;

		filterTaps = new int[] { 1024, 0, -512, 512, 0, -1024, -512, 512 };
		bandTables = new int[][][] { { { 16485, 10873 }, { 16400, 11300 }, { 13682, 8022 }, { 1000, 8022 } }, { { 17001, 10873 }, { 16900, 11300 }, { 13989, 7420 }, { 13989, 7420 } } };
		bandScratch = new int[2][4];
	}
}
