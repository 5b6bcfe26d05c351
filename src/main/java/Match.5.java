public final class Match {
	private static int bandCountB;
	public int side;
	public int baseY;
	public int altitude;
	public int frameIndex;
	public byte[] attributes = new byte[6];
	public int bits;
	public int ammo;
	public byte bodyHeading;
	public Match target;
	public String label;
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
	private int aimX;
	private int aimY2;
	public int range;
	public Match leader;
	public boolean active;
	public int animFrame;
	public static byte[] dataBuffer;
	private int aimAngle;
	private int aimScale;
	public int statusFlags;
	public static int patience;
	private static int lagA;
	private static Match lastChecked;
	private static int aimDx;
	private static int aimDy;
	private static int deltaZ;
	private static int scale;
	private static int distance;
	public int savedVelX;
	public int savedVelY;
	public int jumpOffset;
	private static Match cachedUnit;
	public byte controlBits;
	public int fixedPoint;
	public AnimatedSprite animator;
	private int facing = 2;
	private static byte[] cosineTable;
	private static short[] shortTable;
	public int state = -1;
	public static final int[] bandOrder = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10 };
	public int commandArg;
	private int approachRate;

	/**
	 * Sets the static aim vector (aimDx, aimDy, deltaZ) toward goalX with a length of about
	 * radius, then hands over to chooseManeuver. Returns false when not near the player or when
	 * either length is zero.
	 */
	private final boolean tryAimAt(int mode) {
		if (!isNearPlayer()) {
			return false;
		}

		int goalX = 13440;
		if (this.side == 1) {
			goalX = -13440;
		}

		int biasY = 0;
		if (lagA > 0) {
			biasY += 837;
		} else if (lagA < 0) {
			biasY -= 837;
		}

		int radius;
		if (patience < 153) {
			// The radius grows with patience and meets the 640 cap: patience 152 gives 533 + 106 =
			// 639.
			radius = 533 + (patience * 179 >> 8);
		} else {
			radius = 640;
		}

		aimDx = goalX - this.posX;
		aimDy = biasY - this.posY;

		// A zero distance returns here, so the division by distance below cannot fault.
		if ((distance = FixedMath.hypot(aimDx, aimDy)) == 0) {
			return false;
		}

		// The goal lies behind the heading by more than bandCountB times its distance; then the
		// aim is given up unless range is within approachRate.
		if ((aimDx * FixedMath.cos(this.angle) + aimDy * FixedMath.sin(this.angle)) < -distance
				* bandCountB) {
			if (this.range > this.approachRate) {
				return false;
			}
		}

		int height;
		if (patience <= 153) {
			// Height jumps at the branch: patience 153 gives 28 + 28 = 56, and patience 154 gives
			// 66.
			height = 28 + (patience * 47 >> 8);
		} else {
			height = 66 + ((patience - 153) * 69 >> 8);
		}

		if (Camera.camZ > 384) {
			height -= 28;
		}

		// This is an 8-bit fixed-point rescale of the flat offset to length radius: radius 640
		// over distance 1280 gives scaleK 128, which halves each component.
		int scaleK = (radius << 8) / distance;
		aimDx = aimDx * scaleK >> 8;
		aimDy = aimDy * scaleK >> 8;
		deltaZ = height * radius >> 8;

		int dist3;
		// This also keeps the division by dist3 below off zero.
		if ((dist3 = FixedMath.length3(aimDx, aimDy, deltaZ)) == 0) {
			return false;
		}

		// Rescale the 3D aim vector to the chosen radius
		int scaleK2 = (radius << 8) / dist3;
		aimDx = aimDx * scaleK2 >> 8;
		aimDy = aimDy * scaleK2 >> 8;
		deltaZ = deltaZ * scaleK2 >> 8;
		scale = radius;

		return this.chooseManeuver(mode);
	}

	/**
	 * Builds a launch vector of length about 640 toward a random point on the goal line. It is
	 * refused on a failed roll, the wrong side, a negative discriminant or, with mode >= 0,
	 * threats.
	 */
	private final boolean tryLaunch(boolean up, int mode, int extra) {
		if (!this.rollReady(0)) {
			return false;
		}
		if (!isNearPlayer()) {
			return false;
		}

		int goalX;
		if (this.side == 0) {
			goalX = 13440;
		} else {
			goalX = -13440;
		}

		// Side 0 goes on only when posX is below 13440, and side 1 only when posX is at least
		// -13440; otherwise the launch is refused.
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

		aimDx = goalX - this.posX;
		aimDy = aimZ - this.posY;

		int height;
		if ((distance = FixedMath.hypot(aimDx, aimDy)) > 1408) {
			height = FixedMath.random(468) + 156 + 36;
		} else {
			height = FixedMath.random(156) + 36;
		}
		deltaZ = height - Camera.camZ;

		// No solution for the launch arc when the discriminant is negative
		int halfA = (distance * 18) >> 8;
		int halfB = (deltaZ * 18) >> 7;
		int disc;
		if ((disc = 1600 * (1600 - halfB) - halfA * halfA) < 0) {
			return false;
		}

		int sliceY;
		// The << 7 binds after the addition, so sliceY is the whole sum shifted, and launchScale
		// is its square root.
		int launchScale = FixedMath.sqrt(sliceY = (1600 - (halfB >> 1)) + FixedMath.sqrt(disc) << 7);
		aimDx = (aimDx * launchScale) / distance;
		aimDy = (aimDy * launchScale) / distance;
		// sliceY holds launchScale squared, so launchScale² + deltaZ² comes to about 640² =
		// 409600, which matches the scale of 640 set below.
		deltaZ = FixedMath.sqrt(409600 - sliceY);
		scale = 640;

		if (mode >= 0) {
			if (!this.isClearOfThreats(mode)) {
				return false;
			}
		}

		return this.chooseManeuver(extra);
	}

	private final boolean tryEvade(int mode) {
		if (!isNearPlayer()) {
			return false;
		}

		int cmd = mode;
		Match self = this;

		if (animator.hasFrames(36)
				&& self.animator.hasFrames(37)) {
			Camera.sampleAlongPath(4);
			if (Camera.targetZ <= 72
					&& FixedMath.hypot(Camera.targetX - self.posX - (self.velX << 1), Camera.targetY
							- self.posY - (self.velY << 1)) < 240) {
				self.applyCommand(38, 20, cmd);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sets savedVelX/Y from a fixed pull toward goalX plus pushes away from nearby units, then
	 * alerts neighbours and makes the camera follow.
	 */
	private final boolean tryRamTarget() {
		if (isNearPlayer()) {
			if ((statusFlags & 4) != 0) {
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
				if ((goalDist = FixedMath.hypot(goalDx = goalX - Camera.camX, Camera.camY)) != 0) {
					// Whatever the distance, the goal pull has a length of about 43520 >> 8 = 170:
					// goalDist 1360 gives pull 32, and 1360 * 32 >> 8 = 170.
					pull = 43520 / goalDist;
					sumX += goalDx * pull >> 8;
					sumY -= Camera.camY * pull >> 8;
				}

				// Push away from each unit in the range, weighted by inverse squared distance
				int idx;
				// Walks 11 consecutive slots starting at 11 - baseY: baseY 0 covers 11..21, and
				// baseY 11 covers 0..10.
				int endIdx = (idx = 11 - this.baseY) + 11;
				for (; idx != endIdx; idx++) {
					Match unit;
					int push;
					int dx = (unit = Game.cars2[idx]).posX - this.posX;
					int dy = unit.posY - this.posY;

					if ((push = dx * dx + dy * dy >> 8) != 0) {
						// Pairs closer than 16 (squared distance under 256) shift to zero and are
						// skipped, which keeps the divide off zero. The resulting push length
						// falls as 174080 / d: d = 680 gives push 96 and a push length of about
						// 255.
						push = 174080 / push;
						sumX -= dx * push >> 8;
						sumY -= dy * push >> 8;
					}
				}

				// Near the x bounds ±12416 and y bounds ±7680, the component pointing further out
				// is zeroed.
				if (Camera.camX <= -12416) {
					sumX = FixedMath.max(sumX, 0);
				} else if (Camera.camX >= 12416) {
					sumX = FixedMath.min(sumX, 0);
				}
				if (Camera.camY <= -7680) {
					sumY = FixedMath.max(sumY, 0);
				} else if (Camera.camY >= 7680) {
					sumY = FixedMath.min(sumY, 0);
				}

				int mag;
				// Sums under 49 are too weak to act on; this also keeps mag nonzero for the divide
				// below.
				if ((mag = FixedMath.hypot(sumX, sumY)) < 49) {
					return false;
				}

				int gain;
				// Gain is lowest when the push points against the current heading, and higher for
				// slow units.
				if (sumX * FixedMath.cos(this.angle) + sumY * FixedMath.sin(this.angle) < 0) {
					gain = 85;
				} else if (speed < 145) {
					gain = 170;
				} else {
					gain = 233;
				}

				// Rescales the sum to length gain: gain 170 over mag 340 gives norm 128.
				int norm = (gain << 8) / mag;
				savedVelX = sumX * norm >> 8;
				savedVelY = sumY * norm >> 8;
				jumpOffset = 0;
				alertNeighbors(17);
				Camera.followTarget(this, false);
				return true;
			}
		}
		return false;
	}

	private final boolean tryCloseIn(int mode) {
		if (Game.playerCar == null) {
			return false;
		}
		if (Game.playerCar.side == side) {
			return false;
		}
		if (Game.cooldowns[side][5] == 1) {
			return false;
		}
		if ((statusFlags & 4) != 0) {
			return false;
		}
		if ((flags & 1) != 0) {
			return false;
		}
		if ((statusFlags & 1) == 0) {
			return false;
		}
		// When the aim offset projected on the heading exceeds 32 * range, the heading snaps to
		// the aim and velocity is rebuilt from speed.
		if (FixedMath.cos(this.angle) * aimX + FixedMath.sin(this.angle) * aimY2 > 32 * this.range) {
			this.angle = FixedMath.angleOf(aimX, aimY2);
			this.velX = FixedMath.cos(this.angle) * this.speed >> 8;
			this.velY = FixedMath.sin(this.angle) * this.speed >> 8;
		}

		int align;
		if ((align = FixedMath.cos(this.angle) * FixedMath.cos(Game.playerCar.angle)
				+ FixedMath.sin(this.angle) * FixedMath.sin(Game.playerCar.angle)) > 0) {
			if (this.range < 540) {
				int rx = Game.playerCar.posX - this.posX;
				int ry = Game.playerCar.posY - this.posY;
				// The sign of the cross product of heading and offset to the player picks command
				// 25 or 24 for the two sides.
				if (FixedMath.cos(this.angle) * ry < FixedMath.sin(this.angle) * rx) {
					this.applyCommand(38, 25, mode);
					return true;
				}
				this.applyCommand(38, 24, mode);
				return true;
			}
		}
		this.applyCommand(38, 23, mode);
		return true;
	}

	/**
	 * Returns true if at least one unit was given command 10.
	 */
	private final boolean alertNeighbors(int mode) {
		boolean alerted = false;

		int idx;
		int endIdx = (idx = 11 - this.baseY) + 11;
		for (; idx != endIdx; idx++) {
			Match unit;
			// Only inactive slots are considered. Each must be on the other side, have statusFlags
			// bit 4 set and flags bit 1 clear, not already be running command 10, 14, 23, 24 or 25
			// in state 38, and lie within 480.
			if (!(unit = Game.cars2[idx]).active) {
				int code = 17;
				Match other = unit;
				Match me = this;
				int flag;
				if (other != null && other.side != me.side
						&& (other.statusFlags & 4) != 0 && !other.active) {
					if ((other.flags & 1) == 0) {
						if (other.state != 38
								|| (other.commandArg != 10 && other.commandArg != 14
										&& other.commandArg != 23
										&& other.commandArg != 24 && other.commandArg != 25)) {
							if (FixedMath.hypot(other.posX - me.posX, other.posY - me.posY) <= 480
									&& me.attributes[3] >> 2 >= other.attributes[3] >> 2) {
								other.applyCommand(38, 10, code);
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

	private final boolean tryBlockFlank(int mode) {
		if (Game.playerCar == null) {
			return false;
		}
		if (Game.playerCar.side == this.side) {
			return false;
		}
		if ((Game.playerCar.statusFlags & 2) == 0) {
			return false;
		}
		if (Camera.camZ > 72) {
			return false;
		}
		if ((statusFlags & 1) == 0) {
			return false;
		}

		if (this.range < 420) {
			if (FixedMath.cos(this.angle) * aimX + FixedMath.sin(this.angle) * aimY2 > FixedMath.cos(42)
					* this.range) {
				this.angle = FixedMath.angleOf(aimX, aimY2);
				this.velX = FixedMath.cos(this.angle) * this.speed >> 8;
				this.velY = FixedMath.sin(this.angle) * this.speed >> 8;
				this.applyCommand(38, 22, mode);
				return true;
			}
		}
		return false;
	}

	private final boolean tryIntercept() {
		if (Game.activeActor != null && Game.activeActor.side == this.side) {
			return false;
		}

		// Each sample overwrites Camera.target*, so each check reads only its own sample. The
		// first altitude band that matches within 240 wins.
		Camera.sampleAlongPath(2);
		if (Camera.targetZ <= 384 && Camera.targetZ >= 128) {
			if (FixedMath.hypot(posX - Camera.targetX, posY - Camera.targetY) < 240) {
				this.applyCommand(38, 28, 35);
				return true;
			}
		}

		Camera.sampleAlongPath(4);
		if (Camera.targetZ <= 128) {
			if (FixedMath.hypot(this.posX - Camera.targetX, this.posY - Camera.targetY) < 240) {
				this.applyCommand(38, 27, 35);
				return true;
			}
		}

		Camera.sampleAlongPath(2);
		if (Camera.targetZ > 384 && Camera.targetZ <= 512) {
			if (FixedMath.hypot(this.posX - Camera.targetX, this.posY - Camera.targetY) < 240) {
				this.applyCommand(38, 30, 35);
				return true;
			}
		}

		Camera.sampleAlongPath(6);
		if (Camera.targetZ > 512 && Camera.targetZ <= 640) {
			if (FixedMath.hypot(this.posX - Camera.targetX, this.posY - Camera.targetY) < 240) {
				this.applyCommand(38, 31, 35);
				return true;
			}
		}
		return false;
	}

	private final boolean tryPursue() {
		if (Game.flags != 0) {
			return false;
		}
		if (((Camera.camX < 0 ? 1 : 0) ^ (this.side == 0 ? 1 : 0)) != 0) {
			return false;
		}
		if (this.posY < 3753 && this.posY > -3753
				&& (this.posX > 10624 || this.posX < -10624)) {
			if (Game.activeActor == null || Game.activeActor.side != this.side) {
				if (this.tryIntercept()) {
					return true;
				}

				int result;
				Match self = this;
				if (Camera.hasClearView(30) && (self.side != 0 || FixedMath.cos(self.angle) >= 0)
						&& (self.side != 1 || FixedMath.cos(self.angle) <= 0)) {
					int dirX;
					int dirY;
					if ((self.side == 0 && self.posX < -12032
							&& self.posX > -13440 || self.side == 1
							&& self.posX > 12032 && self.posX < 13440)
							&& self.posY < 2345 && self.posY > -2345) {
						dirX = FixedMath.cos(64);
						dirY = FixedMath.sin(64);
					} else {
						dirX = FixedMath.cos(self.angle + 64);
						dirY = FixedMath.sin(self.angle + 64);
					}

					// Find the first path segment that crosses this unit's line
					int[] hit = new int[3];
					int hitIndex = -1;
					Camera.sampleAlongPath(0);
					int px = Camera.targetX;
					int py = Camera.targetY;
					int pz = Camera.targetZ;

					int step = 0;
					// Scans up to 15 path segments. On a crossing, hit is the segment midpoint and
					// hitIndex is its step.
					while (step < 15) {
						Camera.sampleAlongPath(step + 1);
						int nx = Camera.targetX;
						int ny = Camera.targetY;
						int nz = Camera.targetZ;
						if (!FixedMath.segmentCrosses(px, py, nx, ny, self.posX,
								self.posY, dirX, dirY)) {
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
						int hdx = hit[0] - self.posX;
						int hdy = hit[1] - self.posY;
						int dist2 = FixedMath.hypot(hdx, hdy);
						int ux = self.posX;
						int uy = self.posY;
						if (dist2 != 0) {
							// sk is an 8-bit fraction that moves ux,uy toward the hit by
							// carParams[side][13] * hitIndex. The hit must be at least that far
							// away to be used.
							int sk = (Game.carParams[self.side][13] << 8)
									* hitIndex / dist2;
							ux += hdx * sk >> 8;
							uy += hdy * sk >> 8;
						}

						if (hit[0] <= 13440 && hit[0] >= -13440 && dist2 >= 240
								&& dist2 >= FixedMath.hypot(self.posX - ux,
										self.posY - uy)) {
							int hitAngle = FixedMath.angleOf(hdx, hdy);
							boolean mirrorTurn = (self.side == 0 ^ FixedMath.sin(hitAngle
									- self.angle) < 0) ? true : false;
							int hitCos = FixedMath.cos(hitAngle);
							int hitSin = FixedMath.sin(hitAngle);
							int mag;
							if (hitCos >= 0) {
								mag = hitCos;
							} else {
								mag = -hitCos;
							}

							int sector;
							// Sector 2 is chosen when |sin| is under half of |cos|; otherwise it
							// is 3 for positive sin and 1 for negative sin, so band below is 0, 1
							// or 2.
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

							int probeX = self.posX;
							int probeY = self.posY;
							// This is the largest 24-bit signed value, so the first qualifying
							// probe always replaces it.
							int bestDiff = 8388607;
							int bestI = -1;
							int bestDist = -1;
							int bestOwnDist = -1;
							int bestKind = 0;

							for (int n = 0; n < 10; n++) {
								// Probe steps come from rows of 16 bytes per band starting at 60.
								// The jump pass below uses rows of 20 starting at 0, from entry 4.
								int idx = 60 + (band << 4) + n;
								probeX += Game.trackBytes[idx] * hitCos >> 8;
								probeY += Game.trackBytes[idx] * hitSin >> 8;
								int[] alt = self.computeOffsets(n >> 1, probeX, probeY, mirrorTurn,
										false);
								if (FixedMath.hypot(self.posX - alt[0], self.posY
										- alt[1]) > FixedMath.hypot(self.posX - hit[0],
										self.posY - hit[1])) {
									if (FixedMath.abs(alt[2]
											- hit[2]) < bestDiff) {
										bestDist = FixedMath.hypot(alt[0]
												- self.posX, alt[1]
												- self.posY);
										bestOwnDist = FixedMath.hypot(hit[0]
												- self.posX, hit[1]
												- self.posY);
										bestKind = 0;
										bestI = n;
										bestDiff = FixedMath.abs(alt[2]
												- hit[2]);
									}
								}
							}

							int jumpX = self.posX;
							int jumpY = self.posY;
							for (int n = 4; n < 10; n++) {
								int idx = 0 + band * 20 + n;
								jumpX += Game.trackBytes[idx] * hitCos >> 8;
								jumpY += Game.trackBytes[idx] * hitSin >> 8;
								int[] alt = self.computeOffsets(n >> 1, jumpX, jumpY, mirrorTurn,
										true);
								if (FixedMath.hypot(self.posX - alt[0], self.posY
										- alt[1]) > FixedMath.hypot(self.posX - hit[0],
										self.posY - hit[1])) {
									// Jump candidates also need the hit to be higher than the
									// offset point.
									if (hit[2] > alt[2]) {
										if (FixedMath.abs(alt[2]
												- hit[2]) < bestDiff) {
											bestDist = FixedMath.hypot(alt[0]
													- self.posX, alt[1]
													- self.posY);
											bestOwnDist = FixedMath.hypot(hit[0]
													- self.posX, hit[1]
													- self.posY);
											bestI = n;
											bestKind = 1;
											bestDiff = FixedMath.abs(alt[2]
													- hit[2]);
										}
									}
								}
							}

							// bestI stays -1 when no probe qualified, and any hitIndex is then at
							// least -1, so the maneuver is dropped.
							if (hitIndex >= bestI) {
								result = 0;
							} else {
								self.aimAngle = hitAngle;
								if (bestDist != -1) {
									self.aimScale = (bestOwnDist << 8)
											/ bestDist;
								}
								if (bestKind != 0) {
									if (mirrorTurn)
										self.applyCommand(38, 33, 38);
									else
										self.applyCommand(38, 32, 38);
								} else {
									if (mirrorTurn)
										self.applyCommand(38, 34, 38);
									else
										self.applyCommand(38, 35, 38);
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

				Match me = this;
				Match act;
				int flag;
				if ((act = Game.activeActor) != null && act.side != me.side
						&& (act.statusFlags & 2) != 0 && Camera.camZ <= 128) {
					if (me.posY > 3753 || me.posY < -3753
							|| me.side == 0 && me.posX > -10624
							|| me.side == 1 && me.posX < 10624) {
						flag = 0;
					} else {
						int leadX = Camera.camX + 6 * act.velX - me.posX;
						int leadY = Camera.camY + 6 * act.velY - me.posY;
						if (leadX * FixedMath.cos(me.angle) + leadY * FixedMath.sin(me.angle) < 0) {
							flag = 0;
						} else {
							int reachX = 6 * me.velX;
							int reachY = 6 * me.velY;
							if (FixedMath.hypot(leadX, leadY) > FixedMath.hypot(reachX, reachY)) {
								flag = 0;
							} else {
								me.applyCommand(38, 13, 38);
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

		if (this.attackPoint(1100, 533, 2, 32)) {
			return true;
		}

		// Flanking is only tried when not holding a safe position while facing the own side
		if (Game.carSprites[1 - this.side] != null
				&& Game.carSprites[this.side] != null
				&& Game.playerCar != null
				&& Game.playerCar.side == this.side
				&& (Game.cooldowns[this.side][3] < Game.cooldowns[1 - this.side][3] || Game.cooldowns[this.side][3] == 20
						&& Game.cooldowns[this.side][4] < Game.cooldowns[1 - this.side][4])
				|| this.side == 0 && this.posX > -11136 || this.side == 1
				&& this.posX < 11136 || this.posY > 4649
				|| this.posY < -4649) {
			if (this.side == 0 && FixedMath.cos(this.angle) > 0
					|| this.side == 1 && FixedMath.cos(this.angle) < 0) {
				if (this.flankPosition(32)) {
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

	private final boolean rollReady(int mode) {
		// Passes only on a zero roll. A larger attribute lowers the bound: attribute 8 gives
		// random(2), attribute 0 gives random(4).
		if (FixedMath.random(4 - (this.attributes[mode] >> 2)) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * fixedPoint always ends within 0..65536.
	 */
	private final void adjustMorale(int delta) {
		int step = delta * Game.activeActor_unused;
		this.fixedPoint = this.fixedPoint + step;
		// The second term uses |step|, so it always raises fixedPoint: step -100 with curve 128
		// nets -100 + 50 = -50.
		this.fixedPoint = this.fixedPoint + ((FixedMath.abs(step) * Game.curveTables[this.side][this.controlBits]) >> 8);

		if (this.fixedPoint < 0) {
			this.fixedPoint = 0;
		} else if (this.fixedPoint > 65536) {
			this.fixedPoint = 65536;
		}
	}

	public static final void decayAllMorale(int amount) {
		int length = Game.cars2.length;
		Match unit;
		int drop;
		while (true) {
			int left = length;
			length = left - 1;
			if (left <= 0) {
				return;
			}
			unit = Game.cars2[length];
			// The value is added, not subtracted, and capped at 65536; amount 1 with curve 0 adds
			// 1280.
			drop = (amount * 5) * (256 + Game.curveTables[unit.side][unit.controlBits]);
			unit.fixedPoint = FixedMath.min(65536, unit.fixedPoint + drop);
		}
	}

	public final void drawAt(int x, int y) {
		AnimatedSprite anim = this.animator;
		int one = 1;
		int six = 6;
		int drawY = y;
		int drawX = x;
		AnimatedSprite s = anim;
		// Layers 1 to 5 are always painted, layer 6 only while this unit holds the camera, then
		// layer 7, and the last frame when flags bit 1 is set.
		for (int frame = one; frame < six; ++frame) {
			s.paint(drawX, drawY, frame, true);
		}
		if (this.advance(true)) {
			this.animator.paint(x, y, 6, true);
		}
		this.animator.paint(x, y, 7, true);
		if ((this.flags & 1) != 0) {
			AnimatedSprite last;
			this.animator.paint(x, y, (last = this.animator).frameCount - 1,
					true);
		}
		if (!Game.paused) {
			this.animator.update();
		}

		int rowOffset;
		// Marker row 0 is used for the auto-focus car. Otherwise only the left-focus car with an
		// action pending gets a marker, alternating rows 10 and 20 with animFrame parity.
		if (!(Game.autoFocus && this == Game.focusCar)) {
			if (!(Game.actionPending && this == Game.leftFocusCar)) {
				return;
			}
			if ((this.animFrame & 1) == 0) {
				rowOffset = 10;
			} else {
				rowOffset = 20;
			}
		} else {
			rowOffset = 0;
		}

		// Anchor 17 is TOP | HCENTER, so the 16x10 marker is centred 36 above the unit.
		GameCanvas.graphics.drawRegion(Game.carSprite, 0, rowOffset, 16, 10, 0, x,
				y - 36, 17);
	}

	public final void finishFrame() {
		// Runs the camera follow without shifting the view, then advances the animation unless
		// paused.
		this.advance(false);
		if (!Game.paused) {
			this.animator.update();
		}
	}

	private final boolean advance(boolean moveCam) {
		if (Camera.lockedVehicle != this) {
			return false;
		}
		// An empty layer 6 releases the camera lock; only the drawing path also recentres the
		// view.
		if (this.animator.getWidth(6) == 0) {
			Camera.lockedVehicle = null;
			if (moveCam) {
				Game.projectPoint(Camera.camX, Camera.camY, Camera.camZ, Game.mirrored);
				Camera.shiftView(Game.screenX, Game.screenY);
			}
			return false;
		}

		// Place the camera relative to this unit from the box of sprite layer 6
		int dx = (this.animator.getX(6) << 1) + this.animator.getWidth(6);
		int dy = (this.animator.getY(6) << 1) + this.animator.getHeight(6);
		int dist;
		int dz = (dist = (Camera.camZ * 4091 >> 8) + (dy << 7))
				* -37776
				/ (dist * 208 + 70397136 >> 8);
		int dxScaled = dx * (dz * 208 - -9670656) / 944928;
		if (Game.mirrored) {
			Camera.camX = this.posX - dxScaled;
		} else {
			Camera.camX = this.posX + dxScaled;
		}
		Camera.camY = this.posY + dz;
		return true;
	}

	public final void placeAt(int x, int y) {
		this.animator.setFrame(this.facing);
		this.animator.paint(x, y, 0, true);
	}
}
