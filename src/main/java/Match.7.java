public final class Match {
	public static int aimSpeed;

	public static int globalSeedA;

	private static byte[] cosineTable;

	private static short[] shortTable;

	public static final int[] bandOrder = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10 };

	private static short[][][] frameTable;

	private static int alertTimer;

	public int side;

	public int baseY;

	public int altitude;

	public int frameIndex;

	public byte[] attributes = new byte[6];

	public int bits;

	public int ammo;

	public byte bodyHeading;

	public AnimatedSprite animator;

	public String label;

	public int flags;

	public int commandArg;

	public int state = -1;

	public int lastIndex;

	public int range;

	private int facing = 2;

	public int posX;

	public int posY;

	public int aimY3;

	private int aimAngle;

	private int aimScale;

	/**
	 * Stays -1 until a state picks a follow-up; it is passed to setAction at the end of each
	 * state.
	 */
	private int lastPitchD = -1;

	public int velX;

	public int velY;

	public int speed;

	public int angle;

	private int baseSpeed;

	public static int cameraY;

	public static int cameraZoom;

	public int statusFlags;

	public int savedVelX;

	public int savedVelY;

	public int jumpOffset;

	private static int[] cachedSide = new int[2];

	private final void updateState() {
		boolean stepped = false;

		boolean finished = this.animator.isFinished();
		int elapsed = this.animator.elapsed;

		switch (this.commandArg) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (finished && Car.lockedVehicle == this) {
				// Saved velocity is half the current one; the arithmetic shift rounds toward
				// negative infinity, so -101 becomes -51.
				this.savedVelX = this.velX >> 1;
				this.savedVelY = this.velY >> 1;
				this.jumpOffset = 0;
				Car.followTarget(this, false);
			}

			this.updateMotion(-1);
			break;
		case 4:
		case 5:
			if (elapsed > 3) {
				if (elapsed == 12) {
					this.animator.setDelay(2, true);
				}
				break;
			}
			this.updateAim();

			if (elapsed != 3) {
				break;
			}
			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				// alertTimer stores the frame on which the follow-up fired.
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 6:
			if (elapsed > 4) {
				break;
			}
			this.updateAim();
			if (elapsed != 4) {
				break;
			}

			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 7:
			if (elapsed != 4) {
				break;
			}

			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 8:
			if (elapsed != 5) {
				break;
			}

			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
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
			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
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
			if (Car.lockedVehicle == this) {
				Car.followTarget(this, true);
			}
			break;
		case 12:
			if (elapsed != 13) {
				break;
			}
			if (Car.lockedVehicle == this) {
				Car.followTarget(this, false);
			}
			break;
		case 13:

			int i = GameState.cars2.length;
			while (i-- > 0) {
				Match unit2 = GameState.cars2[i];
				// Skips itself, units with flag bit 1 set, and units already in state 38 with
				// argument 14 or 10, so no unit is commanded twice.
				if (unit2 != this && (unit2.flags & 1) == 0 && (unit2.state != 38 || unit2.commandArg != 14 && unit2.commandArg != 10)) {
					int dd = FixedMath.approxLength(this.posX - unit2.posX, this.posY - unit2.posY);

					if (dd < 480) {
						if (unit2.side != this.side) {
							if (Car.lockedVehicle != this && unit2.state == 38 && unit2.commandArg == 20) {
								GameState.captureUnit(this, this.posX, this.posY, true);
								unit2.applyCommand(38, 14, 18);
							} else {
								unit2.applyCommand(38, 10, 18);
							}
						} else {
							unit2.applyCommand(38, 10, 18);
						}
					}
				}
			}

			this.statusFlags |= 8;
			// The lock is taken only within range 480 and below camZ 128. The Car's velocity is
			// zeroed so it stays put.
			if (this.range < 480 && Car.camZ < 128) {
				Car.lockedVehicle = this;
				Car.velX = 0;
				Car.velY = 0;
				Car.velZ = 0;
			}

			if (!finished) {
				break;
			}
			// The follow-up argument records whether the lock took: 32 without it, 35 with it.
			if (Car.lockedVehicle != this) {
				this.applyCommand(38, 29, 32);
				// These returns skip the shared tail, so no displacement or setAction follows.
				return;
			}

			this.applyCommand(38, 29, 35);
			return;
		case 14:
			if (finished) {
				this.applyCommand(38, 29, this.lastPitchD);
				return;
			}

			if (elapsed >= 12) {
				if (elapsed == 15) {
					this.animator.setDelay(12, true);
				}

				break;
			}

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
			if ((this.statusFlags & 4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 16:
			if (elapsed > 3) {
				break;
			}
			this.updateCharge();
			this.updateAim();
			this.statusFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (Car.camZ >= 384 && Car.camZ <= 432 && this.range <= 240) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 17:
			if (elapsed > 3) {
				break;
			}
			this.updateCharge();
			this.updateAim();
			this.statusFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (Car.camZ > 384 && Car.camZ <= 496 && this.range <= 240) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 18:
			if (elapsed > 3) {
				break;
			}
			this.updateAim();
			this.statusFlags |= 8;
			if (elapsed != 3) {
				break;
			}
			if (Car.camZ > 0 && Car.camZ <= 384 && this.range <= 240) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 19:

			this.statusFlags |= 8;
			if (finished) {
				this.applyCommand(38, 29, lastPitchD);
				return;
			}

			if (elapsed > 6) {
				break;
			}
			this.updateAim();
			if (elapsed != 6) {
				break;
			}
			if (Car.camZ > 384 && Car.camZ < 432 && this.range <= 240 && FixedMath.random(4) != 0) {
				Car.followTarget(this, true);
				alertTimer = GameCanvas.frameCounter;
			}
			stepped = true;
			break;
		case 20:
			if (elapsed == 4) {
				int cos = FixedMath.cos(this.angle);
				int sin = FixedMath.sin(this.angle);

				int stepX, stepY;
				// Picks one of two diagonals at 45 degrees from the heading, flipped by the XOR.
				// With cos 256 and sin 0, the step is (128, 128) and the velocity becomes 128 *
				// 166 >> 8 = 83 on each axis.
				if (this.animator.tableIndex >> 1 == 36 ^ FixedMath.cos(this.angle) < 0) {
					stepX = cos - sin >> 1;
					stepY = sin + cos >> 1;
				} else {
					stepX = cos + sin >> 1;
					stepY = sin - cos >> 1;
				}

				this.velX = stepX * 166 >> 8;
				this.velY = stepY * 166 >> 8;
				alertTimer = GameCanvas.frameCounter;

				if ((this.statusFlags & 4) != 0) {
					this.triggerEffect(17);
					Car.lockedVehicle = this;
					Car.camZ = 36;
				}
				stepped = true;
			}

			// The unit holds still on elapsed 2 to 5 and moves on frames before and after.
			if (elapsed < 2 || elapsed >= 6) {
				this.posX += this.velX;
				this.posY += this.velY;
			}

			if (elapsed > 4) {
				this.updateMotion(-1);
			}

			if (!finished) {
				break;
			}

			if (Car.lockedVehicle == this) {
				// shift is attributes[1] / 4 minus 1, floored at 0. With attributes[1] = 8, shift
				// is 1 and a velocity of 100 becomes 150; any value below 8 doubles it.
				int shift = this.attributes[1] >> 2;

				shift--;

				if (shift < 0) {
					shift = 0;
				}

				this.savedVelX = this.velX + (this.velX >> shift);
				this.savedVelY = this.velY + (this.velY >> shift);
				this.jumpOffset = 0;
				Car.followTarget(this, true);
			}

			break;
		case 22:
			if (elapsed < 1) {
				break;
			}
			if (this.range > 276 || Car.camZ > 72) {
				break;
			}
			if (!rollReady(2)) {
				break;
			}
			if (GameState.playerCar != null && GameState.playerCar != this) {
				int playerDist = FixedMath.approxLength(this.posX - GameState.playerCar.posX, this.posY - GameState.playerCar.posY);
				if (playerDist <= 640) {
					// A positive dot product means the two headings are less than a quarter turn
					// apart.
					if (FixedMath.sin(this.angle) * FixedMath.sin(GameState.playerCar.angle) + FixedMath.cos(this.angle) * FixedMath.cos(GameState.playerCar.angle) > 0) {
						// The positive check keeps random from being called with zero or a
						// negative bound.
						if (GameState.trackSettings[GameState.trackIndex][12] > 0) {
							if (FixedMath.random(GameState.trackSettings[GameState.trackIndex][12]) == 0) {
								GameState.captureUnit(this, this.posX, this.posY, false);
							}
						}
					}
					// The player is commanded whenever within 640, whatever the heading test gave.
					GameState.playerCar.applyCommand(38, 10, 18);
				}
			}

			this.savedVelX = 170 * FixedMath.cos(this.angle) >> 8;
			this.savedVelY = 170 * FixedMath.sin(this.angle) >> 8;
			// After this flip, side 0 keeps a non-negative x component and side 1 a non-positive
			// one; other sides are left as computed.
			if (this.side == 0 && FixedMath.cos(this.angle) < 0 || this.side == 1 && FixedMath.cos(this.angle) > 0) {
				this.savedVelX = -this.savedVelX;
				this.savedVelY = -this.savedVelY;
			}

			this.jumpOffset = 0;
			Car.followTarget(this, true);
			alertTimer = GameCanvas.frameCounter;
			break;
		case 23:
			this.posX += this.velX;
			this.posY += this.velY;

			int aroundX = this.posX + (160 * FixedMath.cos(this.angle) >> 8);
			int aroundY = this.posY + (160 * FixedMath.sin(this.angle) >> 8);
			if (elapsed <= 6) {
				int aroundDist = FixedMath.approxLength(aroundX - Car.camX, aroundY - Car.camY);
				if (Car.lockedVehicle == null && aroundDist <= 286 && Car.camZ <= 72) {
					this.savedVelX = 0;
					this.savedVelY = 0;

					if (this.speed > 0) {
						// Rescales the velocity to length coeff; speed 256 gives coeff 42 + 324 =
						// 366. The speed > 0 check avoids dividing by zero.
						int coeff = 42 + (324 * this.speed >> 8);

						this.savedVelX = this.velX * coeff / this.speed;
						this.savedVelY = this.velY * coeff / this.speed;
					}

					this.jumpOffset = 0;
					Car.followTarget(this, true);
				}

				i = GameState.cars2.length;
				while (i-- > 0) {
					Match unit2 = GameState.cars2[i];
					if (unit2 != this && (unit2.flags & 1) == 0 && (unit2.state != 38 || unit2.commandArg != 14 && unit2.commandArg != 10)) {
						int dd = FixedMath.approxLength(aroundX - unit2.posX, aroundY - unit2.posY);
						if (dd < 200) {
							// Capture needs an opposing unit heading within 8 angle units of this
							// one; any other nearby unit is only commanded.
							if (unit2.side != this.side && FixedMath.sin(this.angle) * FixedMath.sin(unit2.angle) + FixedMath.cos(this.angle) * FixedMath.cos(unit2.angle) > FixedMath.cos(8)) {
								GameState.captureUnit(this, aroundX, aroundY, true);
								unit2.applyCommand(38, 14, 18);
							} else {
								unit2.applyCommand(38, 10, 18);
							}
						}
					}
				}
			}

			if (this.speed > 0) {
				int oldSpeed = this.speed;

				// Deceleration keeps the velocity direction. Old speed 120 and new speed 100 give
				// coeff 25600 / 120 = 213, so velX 60 becomes 60 * 213 >> 8 = 49.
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
			// The turn ramps 0, 12, 24, 36, 48, then stays at 60.
			int turn = elapsed < 5 ? elapsed * 12 : 60;
			int nangle;

			if (this.commandArg == 24) {
				nangle = this.angle + turn;
			} else {
				nangle = this.angle - turn;
			}

			aroundX = this.posX + (160 * FixedMath.cos(nangle) >> 8);
			aroundY = this.posY + (160 * FixedMath.sin(nangle) >> 8);

			int aroundDist = FixedMath.approxLength(aroundX - Car.camX, aroundY - Car.camY);
			int playerDist;

			if (elapsed == 4 && GameState.playerCar != null && GameState.playerCar != this && GameState.playerCar.side != this.side && (GameState.playerCar.flags & 1) == 0) {
				playerDist = FixedMath.approxLength(this.posX - GameState.playerCar.posX, this.posY - GameState.playerCar.posY);
				if (playerDist < 50) {
					GameState.captureUnit(this, aroundX, aroundY, true);
					GameState.playerCar.applyCommand(38, 14, 18);
				} else if (playerDist < 440) {
					GameState.playerCar.applyCommand(38, 10, 18);
				}
			}

			if (elapsed >= 4 && Car.lockedVehicle == null && aroundDist <= 286 && Car.camZ <= 72) {
				Car.setView(aroundX, aroundY, 36, false);
				this.savedVelX = 0;
				this.savedVelY = 0;
				this.jumpOffset = 0;
				Car.followTarget(this, true);
			}

			if (elapsed > 5) {
				break;
			}
			int oldSpeed = this.speed;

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
			this.statusFlags |= 8;
			Car.followTarget(this, false);
			break;
		case 27:
			if (Car.camZ < 256 && this.range < 240) {
				Car.lockedVehicle = this;
				Car.velX = 0;
				Car.velY = 0;
				Car.velZ = 0;
			}
			if (!finished) {
				break;
			}
			if (Car.lockedVehicle != this) {
				// Cases 27 to 31 only choose lastPitchD; the shared tail passes it to setAction
				// once finished.
				this.lastPitchD = 32;
				break;
			}
			this.lastPitchD = 35;
			break;
		case 28:
			if (Car.lockedVehicle != this && elapsed >= 2 && Car.camZ > 0 && Car.camZ < 512 && this.range < 240) {
				Car.lockedVehicle = this;
				Car.velX = 0;
				Car.velY = 0;
				Car.velZ = 0;
			}
			if (!finished) {
				break;
			}
			if (Car.lockedVehicle != this) {
				this.lastPitchD = 32;
				break;
			}
			this.lastPitchD = 35;
			break;
		case 30:
			if (elapsed == 2) {
				if (Car.camZ > 256 && Car.camZ < 640 && this.range < 240) {
					Car.snapBehind(this);
				}
			} else if (finished) {
				if (Car.lockedVehicle != this) {
					this.lastPitchD = 32;
					break;
				}
				this.lastPitchD = 35;
			}
			break;
		case 31:
			if (elapsed == 6) {
				if (Car.camZ > 384 && Car.camZ < 640 && this.range < 240) {
					Car.snapBehind(this);
				}
			} else if (finished) {
				if (Car.lockedVehicle != this) {
					this.lastPitchD = 32;
					break;
				}
				this.lastPitchD = 35;
			}
			break;
		case 32:
		case 33:
		case 34:
		case 35:
			this.statusFlags |= 8;
			int cos = FixedMath.cos(this.aimAngle);
			int sin = FixedMath.sin(this.aimAngle);
			int absCos = cos >= 0 ? cos : -cos;
			// pick a direction column from the aim vector
			int column;
			if (sin >= 0) {
				column = sin < absCos >> 1 ? 2 : 3;
			} else {
				column = sin > -(absCos >> 1) ? 2 : 1;
			}
			int column2 = column == 0 ? column : (column < 4 ? column - 1 : column - 2);

			// Commands 32 and 33 read rows of 20 entries per column (3 columns fill entries 0 to
			// 59), while 34 and 35 read rows of 16 starting at 60, so elapsed must stay below 20
			// or 16 for rows not to run into each other.
			int index = (this.commandArg == 33 || this.commandArg == 32) ? 0 + column2 * 20 + elapsed : 60 + (column2 << 4) + elapsed;
			int stepSpeed = (GameState.trackBytes[index] * this.aimScale >> 8) * GameState.carParams[this.side][17] >> 8;
			this.posX += stepSpeed * cos >> 8;
			this.posY += stepSpeed * sin >> 8;
			if (FixedMath.cos(this.angle) * Car.velX + FixedMath.sin(this.angle) * Car.velY < 0 && GameState.activeActor != this) {
				int shellFrame = elapsed;
				Match unit2 = this;
				int frame = this.animator.frame;
				int baseIndex = 0;
				int facingIndex = unit2.facing == 0 ? unit2.facing : (unit2.facing < 4 ? unit2.facing - 1 : unit2.facing - 2);
				if (unit2.animator.tableIndex >> 1 == 58) {
					baseIndex = 288 + facingIndex * 60 + frame * 6;
				} else if (unit2.animator.tableIndex >> 1 == 57) {
					baseIndex = 108 + facingIndex * 60 + frame * 6;
				} else if (unit2.animator.tableIndex >> 1 == 59) {
					baseIndex = 612 + facingIndex * 48 + frame * 6;
				} else if (unit2.animator.tableIndex >> 1 == 56) {
					baseIndex = 468 + facingIndex * 48 + frame * 6;
				}

				int persX = GameState.trackBytes[baseIndex + 3];
				int perseSX = GameState.trackBytes[baseIndex + 3 + 1];
				int persesX = GameState.trackBytes[baseIndex + 3 + 2];
				int persX2 = GameState.trackBytes[baseIndex];
				int perseSX2 = GameState.trackBytes[baseIndex + 1];
				int persesX2 = GameState.trackBytes[baseIndex + 2];
				// Side 1 mirrors the x offsets of both points.
				if (unit2.side == 1) {
					persX = -persX;
					persX2 = -persX2;
				}

				int persZ = (persesX << 16) / 4091;
				int persY = unit2.posY + (perseSX * -37776 << 8) / (perseSX * 208 + 70397136 >> 8);
				int persesY = unit2.posX + persX * (persY * 208 - -9670656) / 472464;
				int persesY2 = (persesX2 << 16) / 4091;
				int persY2 = unit2.posY + (perseSX2 * -37776 << 8) / (perseSX2 * 208 + 70397136 >> 8);
				int persesY3 = unit2.posX + persX2 * (persY2 * 208 - -9670656) / 472464;
				// The Car target is the midpoint of the two transformed points.
				Car.targetX = persesY + persesY3 >> 1;
				Car.targetY = persY + persY2 >> 1;
				Car.targetZ = persZ + persesY2 >> 1;
				// Both dot products are positive only when the camera point lies between the two
				// endpoints along the segment joining them; the sphere test then uses
				// carParams[side][16] as its size.
				if ((Car.camX - persesY3) * (persesY - persesY3) + (Car.camY - persY2) * (persY - persY2) + (Car.camZ - persesY2) * (persZ - persesY2) > 0 && (Car.camX - persesY) * (persesY3 - persesY) + (Car.camY - persY) * (persY2 - persY) + (Car.camZ - persZ) * (persesY2 - persZ) > 0 && FixedMath.isCollidingSpheres(persesY3, persY2, persesY2, persesY, persY, persZ, Car.camX, Car.camY, Car.camZ, GameState.carParams[unit2.side][16])) {
					// Early frames of commands 32 and 33, or a fast Car, deflect it at half speed;
					// otherwise the Car is locked onto this unit and moved to the target point.
					if ((unit2.commandArg == 33 || unit2.commandArg == 32) && shellFrame < 11 || FixedMath.approxLength3(Car.velX, Car.velY, Car.velZ) > 384) {
						int dX = persesY - persesY3;
						int dY = persY - persY2;
						int speed = FixedMath.approxLength(Car.velX, Car.velY);
						int deflectAngle = FixedMath.atan2(dX, dY);
						if ((unit2.animator.tableIndex >> 1 == 58 || unit2.animator.tableIndex >> 1 == 59) ^ unit2.side == 1) {
							deflectAngle -= 32;
						} else {
							deflectAngle += 32;
						}

						Car.velX = FixedMath.cos(deflectAngle) * (speed >> 1) >> 8;
						Car.velY = FixedMath.sin(deflectAngle) * (speed >> 1) >> 8;
						GameState.playerCar = unit2;
					} else {
						Car.lockedVehicle = unit2;
						Car.velX = 0;
						Car.velY = 0;
						Car.velZ = 0;

						Car.camX = Car.targetX;
						Car.camY = Car.targetY;
						Car.camZ = Car.targetZ;
					}
				}
			}

			if (!finished) {
				break;
			}
			// A nonzero GameState.flags forces argument 33 even while locked.
			if (Car.lockedVehicle != this || GameState.flags != 0) {
				this.applyCommand(38, 29, 33);
				return;
			}
			this.applyCommand(38, 29, 35);
			return;
		default:
			break;
		}

		// Only commands 0 to 13 have displacement tables. The offset is rotated by the heading,
		// and finished is recomputed as reaching the last table row, overriding the animator's own
		// flag.
		if (this.commandArg <= 13) {
			short persX = frameTable[this.commandArg][elapsed][0];
			short perseSX = frameTable[this.commandArg][elapsed][1];

			int posX = persX * FixedMath.cos(this.angle) - perseSX * FixedMath.sin(this.angle) >> 8;
			int posY = persX * FixedMath.sin(this.angle) + perseSX * FixedMath.cos(this.angle) >> 8;
			this.posX += posX;
			this.posY += posY;

			finished = elapsed == frameTable[this.commandArg].length - 1;
		}

		// reset runs only on the step frame and only for the focus car.
		if (stepped && GameState.focusCar == this) {
			reset();
		}

		if (finished) {
			this.setAction(this.lastPitchD, true);
		}
	}

	/**
	 * Settles heading and velocity for the command that just ended, then clears commandArg to -1.
	 */
	private final void finishState() {
		switch (this.commandArg) {
		case 3:
		case 2:
		case 1:
		case 0:
			this.angle = FixedMath.atan2(this.velX, this.velY);
			break;
		case 6:
		case 8:
			this.angle = FixedMath.atan2(this.savedVelX, this.savedVelY);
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
			// The heading vector (cos, sin) becomes (-sin, cos), a quarter turn; case 25 turns it
			// the other way.
			this.angle = FixedMath.atan2(-FixedMath.sin(this.angle), FixedMath.cos(this.angle));
			break;
		case 25:
			this.angle = FixedMath.atan2(FixedMath.sin(this.angle), -FixedMath.cos(this.angle));
			break;
		case 20:
			this.angle = FixedMath.atan2(this.velX, this.velY);
			// A finishing player car moves to action 2 if it is also the focus car, otherwise to
			// 15.
			if (GameState.playerCar == this) {
				if (GameState.focusCar == this) {
					this.setAction(2, true);
				} else {
					this.setAction(15, true);
				}
			}
			break;
		case 19:
			if (FixedMath.cos(this.angle) >= 0) {
				// Snaps to one of two fixed headings, 128 or 0, chosen by the sign of the current
				// cosine.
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
		this.commandArg = -1;
	}
}
