import javax.microedition.lcdui.Image;

public final class GameState {

	public static final int[] counters = new int[6];
	private static int baseSpeed = 10;
	public static final int[] turnDeltas = {
		2,
		1,
		0,
		1,
		-2,
		1
	};
	public static final int[] frameTable = new int[4];
	public static final int[] bestLapTimes = new int[2];

	public static int gameMode;
	public static boolean mirrored;
	public static byte[] carSlots;
	private static String message;
	private static int phase;
	private static int camX;
	private static int camY;
	private static Match pendingCar;
	private static int[] cameraPos;
	public static int playerSide;
	private static int leaderIndex;

	public static Match[] cars2;
	public static String[] carNames;
	public static Match activeActor;
	public static Match playerCar;
	private static int crossedCount;
	private static int[][] eventQueue;
	public static boolean actionPending;
	public static Image backdrop;
	public static byte[] frameData;

	private static int cueId;
	public static boolean ready;
	public static Match[] carSprites;
	public static byte[][] effectFrames;
	private static int activeSide;
	private static int camMinX;
	private static int camMaxX;
	private static int camMaxY;
	private static int camMinY;
	public static Match[] flaggedUnits;
	public static int[][] sideBounds;
	public static int difficulty3;
	public static int flags;
	private static Match blockedCar;
	private static Match selectedCar;
	private static int pendingX;
	private static int pendingY;

	/**
	 * Re-pairs only when forced, when the leading side changed, or once every 16 ticks. Partners
	 * are rebuilt from scratch, so every car's link is cleared first.
	 */
	private static final void assignOpponents(boolean force) {
		// Re-pairs only every 16 ticks unless forced or the leading side changed.
		if (activeSide == leaderIndex && !force && (GameCanvas.tick & 0xf) != 0) {
			return;
		}
		int searchBase;
		int targetBase;
		if ((activeSide = leaderIndex) == 0) {
			searchBase = 0;
			targetBase = 11;
		} else {
			searchBase = 11;
			targetBase = 0;
		}
		if (activeSide == 0) {
			setCamera(activeSide, 1, false);
		} else {
			setCamera(activeSide, 0, false);
		}
		for (int i = cars2.length; i-- > 0; ) {
			cars2[i].partner = null;
		}
		Match carrier;
		if (playerCar != null && playerCar == carSprites[1 - activeSide]
				&& ((activeSide == 1) ^ (playerCar.x < sideBounds[activeSide][2]))) {
			carrier = playerCar;
			attachNearest(searchBase, carrier, true, true);
		} else {
			carrier = null;
		}
		boolean limitReach = difficulty3 == 2;
		for (int i = 11; i-- > 0; ) {
			Match p = cars2[targetBase + i];
			if ((p.state & 1) == 0 && p.x >= camMinX && p.x <= camMaxX && p.y >= camMinY && p.y <= camMaxY
					&& (p.marks & 1) == 0 && !p.inactive && p != carrier) {
				attachNearest(searchBase, p, limitReach, false);
			}
		}
		if (carrier != null) {
			// Only the carrier's own link is cleared. The chaser picked above still points at it,
			// so that chaser stays out of the final search.
			carrier.partner = null;
			attachNearest(searchBase, carrier, true, false);
		}
	}

	/**
	 * Links car a to the closest free car among cars2[s..s+10]. A closer find releases the
	 * previous pick, so a ends with at most one partner. The limit 0x7FFFFF (8388607) acts as "no
	 * match yet".
	 */
	private static final void attachNearest(int s, Match a, boolean flag, boolean showGold) {
		int minD = 0x7FFFFF;
		for (int i = 0; i < 11; i++) {
			Match t = cars2[s + i];
			if (t.action != 17 || t.partner != null || (t.state & 1) != 0 || t.inactive) {
				continue;
			}
			if (showGold) {
				// For team 1 only cars with x greater than a.x qualify; for team 0 only cars at or
				// below a.x.
				if ((t.team == 1) ^ (t.x > a.x)) {
					continue;
				}
			}
			if (flag) {
				int dx = a.x - t.homeX;
				int dy = a.y - t.homeY;
				if (FixedMath.abs(dx) > t.getAttackMask() || FixedMath.abs(dy) > t.getDefendMask()) {
					continue;
				}
			}
			int l = FixedMath.approxLength(a.x - t.x, a.y - t.y);
			if (l < minD) {
				if (a.partner != null) {
					a.partner.partner = null;
				}
				a.partner = t;
				t.partner = a;
				minD = l;
			}
		}
	}

	private static Match findIdleCar() {
		int so = (playerSide == 0) ? 0 : 11;
		// The start value lies in 1..11. With crossedCount 3 it starts at 8, so the first car
		// checked is index 7 of the side.
		int i = 11 - crossedCount % 11;
		Match car;
		// Steps backwards, wrapping around, until an active car is found.
		do {
			if (i == 0) {
				i = 11;
			} else {
				i--;
			}
		} while ((car = cars2[i + so]).inactive);
		return car;
	}

	private static final void setupCameraFocus() {
		Match.setSelectedMode(166);
		if (difficulty3 == 13) {
			Match.focusUnit = findNearestUnit(0, 1, true, true);
			for (int i = cars2.length; i -- > 0; ) {
				if ((cars2[i].state & 1) == 0) {
					cars2[i].stop();
					cars2[i].setAction(37, false);
				}
			}
			if (Match.focusUnit.x < 0) {
				Match.bitBudgetB = -6720;
			} else {
				Match.bitBudgetB = 6720;
			}

			Match.bitBudgetC = 8704;
			return;
		}


		if (((flags & 4) == 0) ^ (playerCar.team == 1)) {
			Match.focusUnit = playerCar;
		} else if (activeActor != null && (((flags & 4) == 0) ^ (activeActor.team == 1))) {
			Match.focusUnit = activeActor;
		} else {
			Match.focusUnit = findNearestUnit(1 - playerCar.team, 1, true, true);
		}
		Match.focusUnit.stop();
		Match.focusUnit.setAction(37, false);
		Match[] a5 = findNearestUnits(Match.focusUnit.team, 4, 1, true, true);
		for (int i = a5.length; i -- > 0; ) {
			a5[i].role = Match.focusUnit.role;
			a5[i].setAction(37, false);
		}
		// With baseIndex 0 this covers indices 12..21: the other block of cars2, all but its first
		// entry.
		int so1 = 11 - Match.focusUnit.baseIndex + 1;
		int eo = 11 - Match.focusUnit.baseIndex + 11;
		for (int i = eo; i-- > so1; ) {
			cars2[i].setAction(37, false);
		}
		if (Match.focusUnit.role == 0) {
			Match.bitBudgetC = Match.focusUnit.y;
		} else if (Match.focusUnit.y > 0) {
			Match.bitBudgetC = 7904;
		} else {
			Match.bitBudgetC = -7904;
		}
		// Clamps the x target to the range -11840..11840.
		if (Match.focusUnit.x < -11840) {
			Match.bitBudgetB = -11840;
		} else if (Match.focusUnit.x > 11840) {
			Match.bitBudgetB = 11840;
		} else {
			Match.bitBudgetB = Match.focusUnit.x;
		}
		Match.bitBudgetD = 0;
	}

	private static final void placeStartCars(Match a) {
		if (playerSide == 0) {
			camX = 11904;
			TrackCamera.setView(10624, 0, 36, true);
		} else {
			camX = -11904;
			TrackCamera.setView(-10624, 0, 36, true);
		}
		camY = 0;
		pendingCar = null;
		cameraPos = new int[] {camX, camY};
		Match.setSelectedMode(125);
		// b is the first car of the leading side.
		Match b = cars2[leaderIndex * 11];
		if (playerSide == 0) {
			a.x = TrackCamera.camX - 512;
			a.y = 256;
			a.angle = 0;
			b.x = 13440;
			b.y = 0;
			b.angle = 128;
		} else {
			a.x = TrackCamera.camX + 512;
			a.y = 256;
			a.angle = 128;
			b.x = -13440;
			b.y = 0;
			b.angle = 0;
		}
		carSprites[playerSide] = a;
		carSprites[leaderIndex] = b;
		if (a.team == 0) {
			a.setAction(7, true);
			b.setAction(36, true);
			setFocus(a);
		} else {
			a.setAction(28, true);
			b.setAction(11, true);
			setFocus(b);
		}
		Match.setSideFlag(66, 0);
		Match.setSideFlag(66, 1);
	}

	private static final void chooseNearest(int s) {
		Match C;
		if ((C = carSprites[s]) == null) {
			flaggedUnits[s] = null;
			return;
		}
		int kx = C.x;
		int ky = C.y;
		// Cars in the middle band (|y| < 5161) or in their own half are never flagged.
		if (ky > -5161 && ky < 5161 || s == 0 && kx < 6400 || s == 1 && kx > -6400) {
			flaggedUnits[s] = null;
		} else {
			byte[] is = effectFrames[s];
			int sx = (s == 0) ? 10624 : -10624;
			if (ky < 0) {
				// Moves y 8704 (68*128) toward the centre line before the proximity test.
				ky += 68 * 128;
			} else {
				ky -= 68 * 128;
			}
			for (int i = 0; i < 11; i++) {
				Match p = cars2[is[i]];
				if (p.inactive) {
					// The scan stops at the first inactive car, so effectFrames[s] is expected to
					// list active cars first.
					break;
				}
				// A car qualifies when it lies within 3072 (24*128) of the reference point on both
				// axes.
				if (FixedMath.maxAbs(p.x - sx, p.y - ky) < 24 * 128) {
					flaggedUnits[s] = p;
					return;
				}
			}
			flaggedUnits[s] = C;
		}
	}


	public static final void restoreCars(boolean a, boolean b) {
		for (int i = 0; i < 11; i++) {
			Match p = cars2[i + 11];
			// Only the second block of cars is touched. Entries below GameCanvas.lastValue, or all
			// of them when a is set, are reactivated, and the rest are deactivated.
			if (a || i < GameCanvas.lastValue) {
				if (p.inactive) {
					p.inactive = false;

					if (b) {
						if (p.queuedAction == -1) {
							if (p.savedAction == -1 || p.savedAction == 38 || p.savedAction == 19) {
								if ((p.state & 1) != 0) {
									p.setAction(32, true);
								} else {
									p.setAction(17, true);
								}
							} else {
								p.setAction(p.savedAction, true);
							}
						}
						if (p.savedAction == -1) {
							p.x = p.homeX;
							p.y = p.homeY;
						}
					}
				}
			} else {
				p.inactive = true;
			}
		}
	}

	/**
	 * Position data belongs to the slot, not the car. Before a car leaves its old slot, olds saves
	 * that slot's values so that the car moving in can take them over.
	 */
	private static final void reorderCars(int side) {
		int start = (side == 0) ? 0 : 16;
		int so = (side == 0) ? 0 : 11;
		int[][] olds = new int[11][];
		int idx = 0;

		String[] orderNames = new String[6];
		for (int i = 0; i < 11; i++) {
			Match p = GameCanvas.slots[i + start];
			Match r = cars2[i + so];
			if (p != r) {
				if (i < 10) {
					int[] on = new int[6];
					on[0] = p.state;
					on[1] = p.x;
					on[2] = p.y;
					on[3] = p.homeX;
					on[4] = p.homeY;
					on[5] = p.rating;
					olds[p.slot] = on;
				}

				// The old state is kept so that a car leaving the state-bit-0 condition gets
				// action 17.
				int k = p.state;

				int[] o = olds[i];
				if (o == null) {
					p.state = r.state;
					p.x = r.x;
					p.y = r.y;
					p.homeX = r.homeX;
					p.homeY = r.homeY;
					p.rating = r.rating;
				} else {
					p.state = o[0];
					p.x = o[1];
					p.y = o[2];
					p.homeX = o[3];
					p.homeY = o[4];
					p.rating = o[5];
				}
				p.slot = i;
				if (p.swapState != 2) {
					cars2[i + so] = p;

					if ((p.state & 1) != 0) {
						p.resetPose();
						p.setAction(32, true);
					} else if ((k & 1) != 0) {
						p.resetPose();
						p.setAction(17, true);
					}
					continue;
				}
			}

			if (p.swapState == 2) {
				Match P = p;
				Match p2;
				(p2 = p.replacement).slot = P.slot;
				p2.state = P.state;
				p2.x = P.x;
				p2.y = P.y;
				p2.homeX = P.homeX;
				p2.homeY = P.homeY;
				p2.rating = P.rating;
				p2.condition = P.condition;
				p2.swapState = 0;
				p2.replacement = null;
				if ((p2.state & 1) != 0) {
					p2.setAction(32, true);
				} else {
					p2.setAction(17, true);
				}
				p2.refresh();
				P.attachment = null;
				p2.resetPose();
				cars2[p2.slot + p2.baseIndex] = p2;
				GameCanvas.swapSlots(P.id, p2.id);
				p = p2;

				// Names are stored in pairs (outgoing, incoming). Six entries allow at most three
				// swaps.
				orderNames[idx++] = P.name;
				orderNames[idx++] = p.name;
			}
		}

		if (idx > 0 && gameMode != 4 && gameMode != 5) {
			carNames = new String[idx];
			int no = idx >> 1;
			for (int i = 0; i < no; i++) {
				// Incoming names fill the first half and outgoing names the second:
				// [out1,in1,out2,in2] becomes [in1,in2,out1,out2].
				carNames[i] = orderNames[(i << 1) + 1];
				carNames[i + no] = orderNames[i << 1];
			}
			cueId = 36;
		}
	}

	public static final void saveLayout(boolean a) {
		int value;
		if (a) {
			if ((value = counters[1] - counters[0]) <= -2) {
				GameCanvas.backdropGrid[1][2] = 9;
			} else if (value == -1) {
				GameCanvas.backdropGrid[1][2] = 25;
			} else if (value == 0) {
				// A difference of zero keeps the existing value and adds bit 4096.
				GameCanvas.backdropGrid[1][2] |= 4096;
			} else if (value == 1) {
				GameCanvas.backdropGrid[1][2] = 38;
			} else {
				GameCanvas.backdropGrid[1][2] = 29;
			}
		}
		boolean b0 = Match.pairBuffer[0] != GameCanvas.backdropGrid[0][2],
			b1 = Match.pairBuffer[1] != GameCanvas.backdropGrid[1][2];
		// Side data is reloaded only for a side whose grid value no longer matches pairBuffer.
		if (b0 || b1) {
			if (!a) {
				GameCanvas.loadTeamData();
			}
			GameCanvas.openResource("/s");
			GameCanvas.loadBuffer(0, 366);
			GameCanvas.closeStream();
			if (b0) {
				Match.initSide(0);
			}
			if (b1) {
				Match.initSide(1);
			}
			GameCanvas.closeAndClear();
			GameCanvas.edgeData = null;
			GameCanvas.levelCounts = null;
			GameCanvas.codeBytes = null;
		}
	}

	/**
	 * Side 1 mirrors side 0 with a negated limit. With limit 100, side 0 gives min(value, 100) and
	 * side 1 gives max(value, -100).
	 */
	private static final int clampLow(int side, int value, int limit) {
		if (side == 0) {
			return (value < limit) ? value : limit;
		}
		return (value > -limit) ? value : -limit;
	}

	private static final int clampHigh(int side, int value, int limit) {
		if (side == 0) {
			return (value > limit) ? value : limit;
		}
		return (value < -limit) ? value : -limit;
	}

	public static final void setSide(int side, boolean f) {
		if ((side == 0) ^ f) {
			playerSide = 0;
			leaderIndex = 1;
		} else {
			playerSide = 1;
			leaderIndex = 0;
		}
	}
	
	private static final void setMirrored(boolean r) {
		if (mirrored != r) {
			mirrored = r;
			// Sides are swapped only on an actual change, so repeated calls do not flip them back.
			Match.mirrorSides();
		}
		if (mirrored) {
			Match.globalSeedA = 8;
			Match.count = 4;
		} else {
			Match.globalSeedA = 4;
			Match.count = 8;
		}
	}

	public static final void startDrag(Match lf, int x, int y, boolean z) {
		// A non-zero flags value means an action is already set up, so the call is ignored.
		if (flags != 0) {
			return;
		}
		if(GameCanvas.gameMode != 34) {
			selectedCar = lf;
		} else {
			selectedCar = cars2[11];
		}
		pendingX = x;
		pendingY = y;

		if (
			pendingY > -5161 &&
			pendingY < 5161 &&
			(
				selectedCar.team == 0 &&
				pendingX < -9216 ||
				selectedCar.team == 1 &&
				pendingX > 9216
			)
		) {
			flags = 512;
		} else {
			flags = 1024;
		}

		if (z && GameCanvas.gameMode != 34) {
			// A roll of 0 adds 4096, a roll of 1..5 adds 2048, and any other roll adds nothing.
			int i = FixedMath.random(10);
			if (i == 0) {
				flags |= 4096;
			} else if (i <= 5) {
				flags |= 2048;
			}
		}
	}

	private static final void markAhead(int a) {
		int start = a == 0 ? 0 : 11;
		for (int i = start + 11; i-- > start; ) {
			Match p = cars2[i];
			if (((a == 1) ^ (p.x > frameTable[a]))) {
				p.marks |= 1;
			} else {
				p.marks &= -2;
			}
		}
	}

	private static final void resetSideLimits() {
		frameTable[0] = 13440;
		frameTable[1] = -13440;
		bestLapTimes[0] = 32;
		bestLapTimes[1] = 0;
		for (int i = cars2.length; i-- > 0; ) {
			cars2[i].marks = 0;
		}
		blockedCar = null;
	}

	private static final void updateSideLimits(int a) {
		int start = a == 0 ? 11 : 0;
		int c = 0;
		Match fo = null;
		int ro = 0;
		for (int i = start + 11; i-- > start; ) {
			Match p = cars2[i];
			// c counts how often the running extreme improves, not how many cars pass. Because ro
			// starts at 0, only cars beyond x 0 in the side's direction can count.
			if (((ro < p.x ^ (a == 1)) && !p.inactive)) {
				ro = p.x;
				c++;
				fo = p;
			}
		}
		if (c <= 2) {
			if (a == 0) {
				frameTable[0] = 13440;
				bestLapTimes[0] = 32;
			} else {
				frameTable[1] = -13440;
				bestLapTimes[1] = 0;
			}
			return;
		}
		int o = 0;
		// Finds the second-furthest active car by excluding fo.
		for (int i = start + 11; i-- > start; ) {
			Match p;
			if ((p = cars2[i]) != fo
				&& ((o < p.x) ^ (a == 1))
				&& !p.inactive
			) {
				o = p.x;
			}
		}
		if (((o < TrackCamera.camX) ^ (a == 1))) {
			o = TrackCamera.camX;
		}
		frameTable[a] = o;
		// With o = 0 this gives 16 (14336 / 896).
		bestLapTimes[a] = (o + 14336) / 896;
	}

	public static final void markTeammatesAhead(Match a) {
		if (blockedCar != null) {
			return;
		}
		for (int i = cars2.length; i-- > 0; ) {
			Match p;
			if ((p = cars2[i]) != a && p.team == a.team && (p.marks & 1) != 0) {
				p.marks |= 2;
			} else {
				p.marks &= -3;
			}
		}
		// Copies this team's limit as it was when the marks were taken.
		frameTable[a.team + 2] = frameTable[a.team];
	}

	public static final void noteMarkedCar(Match car) {
		if (blockedCar == null && GameCanvas.gameMode != 34) {
			if ((car.marks & 2) != 0) {
				// Only the first car found with bit 2 is kept until resetSideLimits clears it.
				blockedCar = car;
			}
		}
	}

}
