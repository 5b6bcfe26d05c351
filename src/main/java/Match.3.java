public final class Match {
  private static int peakLimitA;
  private static int secondScale;
  public int side;
  public int baseY;
  public int altitude;
  public int frameIndex;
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
  private static int idleCounter;
  private int aimX;
  private int aimY2;
  public int range;
  public Match leader;
  public byte fireMode;
  public boolean active;
  public static final int[] pairBuffer;
  public static int cameraX;
  public static int cameraY;
  public static int cameraZoom;
  public static int phase;
  public int statusFlags;
  private static int envelopeA;
  private static int aiState;
  private static int envelopeC;
  public static int patience;
  private static int lagA;
  private static int lagB;
  private static Match lastChecked;
  private static boolean initialized;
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
  private static int[] cachedSide;
  private int facing = 2;
  private static short[] shortTable;
  public int state = -1;
  private Match chaseTarget;
  private int approachRate;
  private int aimX2;
  private int aimY;
  private boolean aimXLocked;
  private int distToDest;

  /**
   * Returns one band bit (1, 2, 4, 8, 16) ORed with exactly one of 0x20 (no other car), 0x40
   * (ahead), 0x80 (behind) or 0x100 (band 1 with the other car present or camZ at least 384).
   */
  private final int getThreatFlags() {
    int signedX;
    if (side == 0) signedX = posX;
    else signedX = -posX;

    // Classify the lane position into a coarse threat band.
    int threatBand;
    // signedX mirrors posX for side 1 so both sides share thresholds. Band 4 is tested before 16,
    // so beyond 8320 with posY outside 5161 either way still yields 4.
    if (signedX < -6720) threatBand = 1;
    else if (signedX > 6400 && (posY < -5161 || posY > 5161)) threatBand = 4;
    else if (signedX > 8320) threatBand = 16;
    else if (signedX > 4480) threatBand = 8;
    else threatBand = 2;

    int otherSide = 1 - side;
    Match other;
    // The other car counts only if present, not in state 18, and its cooldowns[][3] lead times 166
    // is at most 1792; a lead of 10 gives 1660 and counts, 11 gives 1826 and does not.
    int otherPresent = (other = GameState.carSprites[otherSide]) != null && other.state != 18 && (GameState.cooldowns[otherSide][3] - GameState.cooldowns[side][3]) * 166 <= 1792 ? 1 : 0;
    if (threatBand == 1 && (otherPresent != 0 || TrackCamera.camZ >= 384)) return threatBand | 0x100;

    if (otherPresent == 0) return threatBand | 0x20;

    // A dot product of exactly 0 counts as behind.
    if (FixedMath.cos(angle) * (other.posX - posX) + FixedMath.sin(angle) * (other.posY - posY) > 0) return threatBand | 0x40;
    else return threatBand | 0x80;
  }

  private final int[] computeOffsets(int index, int originX, int originY, boolean flagA, boolean flagB) {
    int[] offsets = new int[3];

    int padding = 0;
    int facingIdx;

    // Facing 0 and 1 both map to 0; facing 3 and 4 both map to 2.
    if (facing == 0) facingIdx = facing;
    else if (facing < 4) facingIdx = facing - 1;
    else facingIdx = facing - 2;

    int tableBase;
    // With flagB each facing spans 60 bytes, otherwise 48; each index spans 6, and the three bytes
    // read start 3 into the entry.
    if (flagA && flagB) tableBase = 288 + facingIdx * 60 + index * 6;
    else if (!flagA && flagB) tableBase = 108 + facingIdx * 60 + index * 6;
    else if (flagA && !flagB) tableBase = 612 + facingIdx * 48 + index * 6;
    else tableBase = 468 + facingIdx * 48 + index * 6;

    // Project the 3D offset into the 2D view; mirror horizontally for the far side.
    int entry = tableBase + 3;
    // Widened to int so negating a byte of -128 for side 1 yields 128.
    int dx = GameState.trackBytes[entry];
    byte dy = GameState.trackBytes[entry + 1];
    byte dz = GameState.trackBytes[entry + 2];

    if (side == 1) dx = -dx;

    // Fixed-point scaling converts world units to screen pixels.
    offsets[2] = (dz << 16) / 4091;

    // Must run before offsets[0], which reads it; with dy 0 it equals originY.
    offsets[1] = originY + (dy * -37776 << 8) / (dy * 208 + 70397136 >> 8);
    // E.g. offsets[1] 0 and dx 10 add 10 * 9670656 / 472464 = 204 to originX.
    offsets[0] = originX + dx * (offsets[1] * 208 - -9670656) / 472464;

    return offsets;
  }

  private final boolean isPathBlocked() {
    if (!GameState.musicOn && (GameCanvas.frame & 0xC0) != 0 && side == 0 && GameState.cooldowns[side][5] == 0) return true;

    // If this is our side's car:
    if (GameState.carSprites[side] == this) {
      int offX;
    
      int dist;
      int offY;
      // Measured from x = -13440 for side 0 and +13440 for side 1.
      if (side == 0) offX = GameState.carSprites[side].posX -  -13440;
      else offX = GameState.carSprites[side].posX - 13440;

      offY      = GameState.carSprites[side].posY;
      dist      = FixedMath.approxLength(offX, offY);

      // True with no opposing car, a lower cooldowns[][3], [3] at 20 with a lower [4], or the
      // cone-and-facing test; in mode 34 the cone test also needs dist under 1536 +
      // lastValue*6144/11.
      if (GameState.carSprites[1 - side] == null || GameState.cooldowns[side][3] < GameState.cooldowns[1 - side][3] || GameState.cooldowns[side][3] == 20 && GameState.cooldowns[side][4] < GameState.cooldowns[1 - side][4] || (offX << 8 < -dist * FixedMath.cos(32) && side == 1 || offX << 8 > dist * FixedMath.cos(32) && side == 0) && offX * FixedMath.cos(GameState.carSprites[1 - side].angle) + offY * FixedMath.sin(GameState.carSprites[1 - side].angle) < 0 && (GameCanvas.gameMode != 34 || dist < 1536 + GameCanvas.lastValue * 6144 / 11)) return true;
      else return false;
    } else if (GameState.carSprites[1 - side] != null) {
      int offX;
      int dist;
      if (side == 0) offX = -(GameState.carSprites[1 - side].posX - -13440);
      else offX = GameState.carSprites[1 - side].posX - 13440;

      dist = FixedMath.approxLength(offX, GameState.carSprites[1 - side].posY);
      if (GameState.carSprites[side] != this && GameState.carSprites[side] != null && (side == 0 && TrackCamera.camX < -7808 || side == 1 && TrackCamera.camX > 7808) && (GameState.carSprites[1 - side].statusFlags & 2) != 0 && (offX << 8 < -dist * FixedMath.cos(32) && side == 1 || offX << 8 > dist * FixedMath.cos(32) && side == 0) && TrackCamera.camX < GameState.frameTable[1 - side] + 256 && TrackCamera.camX > GameState.frameTable[1 - side] - 256 && FixedMath.approxLength(GameState.carSprites[1 - side].posX - posX, GameState.carSprites[1 - side].posY - posY) < FixedMath.approxLength(GameState.carSprites[side].posX - posX, GameState.carSprites[side].posY - posY)) return true;
      else return false;
    } else return false;
  }

  private final void updateTargeting() {
    aimX = TrackCamera.camX - posX;
    aimY2 = TrackCamera.camY - posY;
    range = FixedMath.approxLength(aimX, aimY2);

    // Cleared every call so bits never carry over; bit 4 is only ever set together with bit 2.
    statusFlags = 0;

    aimX3 = posX;
    aimY3 = posY;

    if (approachRate != 0) {
      int dx;
      int dy;
      int step;

      // When locked, aimX2/aimY is an absolute point; otherwise it is already an offset from the
      // car.
      if (aimXLocked) {
        dx = aimX2 - posX;
        dy = aimY  - posY;
      } else {
        dx = aimX2;
        dy = aimY;
      }

      distToDest = FixedMath.approxLength(dx, dy);
      if (distToDest != 0) {
        // Moves the aim point approachRate*6 units toward the destination whatever the distance;
        // rate 125, distance 3000 gives step 64, so dx 3000 adds 750.
        step = (approachRate * 6 << 8) / distToDest;

        aimX3 += (dx * step >> 8);
        aimY3 += (dy * step >> 8);
      }
    }

    int dot;
    if ((dot = aimX * FixedMath.cos(angle) + aimY2 * FixedMath.sin(angle)) >= 0 || range <= 240) statusFlags |= 1;

    if (range <= 960 && (dot >= 0 || range <= 480)) {
      statusFlags |= 2;
      if (TrackCamera.camZ <= 192 && range <= 240 && (dot >= 0 || range <= 120) && (TrackCamera.lockedVehicle == null || TrackCamera.lockedVehicle == this)) statusFlags |= 4;
    }
  }

  public final int getAttackMask() {
    // The first matching flag group decides the value:
    if ((flags & 0x6) != 0) return 3840;
    if ((flags & 0x38) != 0) return 3840;
    if ((flags & 0xC0) != 0) return 1280;

    return 0;
  }

  public final int getDefendMask() {
    // The first matching flag group decides the value:
    if ((flags & 0x6) != 0) return 4352;

    if ((flags & 0x38) != 0) return 4352;

    if ((flags & 0xC0) != 0) return 4352;

    return 0;
  }

  /**
   * After a pendingEvent the rate holds 166 for 12 more calls, then falls to 125 until the next
   * event; idleCounter is static and shared.
   */
  private final void updateApproachSpeed() {
    // Do we need to update approach speed?
    if (GameState.focusCar != this) {
      return;
    }

    // Should we zero our approach speed?
    if ((GameCanvas.buttonMask & 0x3C) == 0 && (aiState == 1 || (statusFlags & 2) == 0 || (statusFlags & 4) != 0)) {
      approachRate = 0;
      return;
    }

    // Should approach fast?
    if ((GameCanvas.pendingEvent & 0x3C) != 0) {
      approachRate = 166;
      idleCounter = 0;
      return;
    }

    // Fast if not fast too long:
    if (approachRate >= 166 && idleCounter < 12) {
      idleCounter++;
      approachRate = 166;
      return;
    }

    // Otherwise slow:
    approachRate = 125;
  }

  private final void applyKeyMove() {
    int dir;

    // Is keyMove appropriate?
    if (GameState.focusCar != this || aiState != 1 || (GameCanvas.buttonMask & 0x3C) == 0) {
      return;
    }

    // Pick the dominant direction:
    if ((GameCanvas.buttonMask & globalSeedA) != 0) {
      // globalSeedA and count act as button masks; globalSeedA wins if both match.
      dir = -256;
    } else if ((GameCanvas.buttonMask & count) != 0) {
      dir = 256;
    } else {
      dir = 0;
    }

    // Add the other axes:
    if ((GameCanvas.buttonMask & 0x20) != 0) {
      // 0x20 beats 0x10; with neither and dir 0 setAim is not called.
      setAim(dir, -256, false, false);
    } else if ((GameCanvas.buttonMask & 0x10) != 0) {
      setAim(dir, 256, false, false);
    } else if(dir != 0) {
      setAim(dir, 0, false, false);
    }
  }

  /**
   * Each transition stamps envelopeA with GameCanvas.flags; resetIfIdle returns to state 1 once 18
   * ticks pass without a stamp. musicOn selects which ruleset runs.
   */
  private final void updateAiState(int input) {
    // Is state automation available?
    if (GameState.focusCar != this && state != 5) {
      return;
    }

    int fire;
    int move;
    int stepsNeeded;

    if (GameState.musicOn) {
      // Do we have to cancel our current action?
      if ((GameCanvas.keyFlags & 1) != 0) {
        if (aiState == 4 && (GameCanvas.pendingEvent & 1) != 0 && (input & 0x10) != 0) {
          aiState = 16;
        } else if (aiState == 256 || aiState == 512 || aiState == 32 || aiState == 64) {
          aiState = 1;
          patience = 0;
          envelopeC = 0;
        } else {
          aiState = 2;
          patience = 0;
          envelopeC = 0;
        }

        // Remember when the input was taken:
        envelopeA = GameCanvas.flags;
        return;
      }

      switch (aiState) {
      case 32:
        if ((GameCanvas.menuIndex & 0x1) != 0 || patience >= 256) {
          aiState = 64;
          envelopeA = GameCanvas.flags;
          return;
        }

        // Build up patience, capped at 256:
        if ((GameCanvas.frame & 0x1) != 0) {
          // At 25 per step the cap is reached on the 11th (250, then 275 clamped).
          patience += 25;

          if (patience > 256) patience = 256;

          envelopeA = GameCanvas.flags;
          return;
        }
        break;
      case 256:
        if ((GameCanvas.menuIndex & 0x1) != 0 || patience >= 256) {
          aiState = 512;
          envelopeA = GameCanvas.flags;
        } else if ((GameCanvas.frame & 0x1) != 0) {
          // Build up patience, capped at 256:
          patience += 51;

          // At 51 per step the cap is reached on the 6th (255, then 306 clamped).
          if (patience > 256) patience = 256;

          envelopeA = GameCanvas.flags;
        }

        // Pick the aiming side:
        if ((GameCanvas.frame & 0x10) != 0) lagA = 1;
        else if ((GameCanvas.frame & 0x20) != 0) lagA = -1;
        // lagA is still updated on the call that moves to 512.
        break;
      case 2:
        if ((GameCanvas.frame & 0x1) != 0) {
          fire = GameState.flaggedUnits[side] != null && (input & 0x80) != 0 ? 1 : 0;
          move = (side == 0 && posX < 4480 && (posX > -4480 || FixedMath.cos(angle) >= 0) || side == 1 && posX > -4480 && (posX < 4480 || FixedMath.cos(angle) <= 0) || (input & 0x200) == 0) && (input & 0x40) != 0 ? 1 : 0;

          // A pending choice takes one extra step:
          if (fire == 0 && move == 0) stepsNeeded = 2;
          else stepsNeeded = 3;

          // envelopeC counts odd frames until stepsNeeded is reached before any choice is acted
          // on.
          if (envelopeC < stepsNeeded) {
            envelopeC++;
          } else if (fire != 0) aiState = 128;
          else if (move != 0) aiState = 32;
          else if ((input & 0x200) != 0) aiState = 256;

          envelopeA = GameCanvas.flags;
          return;
        }

        if ((GameCanvas.menuIndex & 0x1) != 0 && (input & 0x4) != 0) {
          aiState = 4;
          envelopeA = GameCanvas.flags;
        }
        break;
      }

      return;
    }

    // Do we want to cancel an action?
    if ((GameCanvas.keyFlags & 1) != 0) {
      if (aiState == 4 && (GameCanvas.pendingEvent & 1) != 0 && (input & 0x8) != 0) {
        aiState = 8;
      } else if ((aiState == 256 || aiState == 512) && (statusFlags & 2) != 0 && TrackCamera.camZ < 72 && (input & 0x400) != 0) {
        aiState = 1024;
      } else if (aiState == 256 || aiState == 512 || aiState == 32 || aiState == 64) {
        aiState = 1;
        patience = 0;
        envelopeC = 0;
      } else {
        aiState = 2;
        patience = 0;
        envelopeC = 0;
      }

      // Remember when the input was taken:
      envelopeA = GameCanvas.flags;
      return;
    }

    if ((GameCanvas.keyFlags & 2) != 0 && (input & 0x200) != 0) {
      aiState = 256;

      patience = 0;
      envelopeC = 0;
      envelopeA = GameCanvas.flags;
      return;
    }

    if ((GameCanvas.keyFlags & 0xC0) != 0 && (input & 0x10) != 0) {
      aiState = 16;

      patience = 0;
      envelopeC = 0;
      envelopeA = GameCanvas.flags;
      return;
    }

    switch (aiState) {
    case 32:
      if ((GameCanvas.menuIndex & 0x1) != 0 || patience >= 256) {
        aiState = 64;

        envelopeA = GameCanvas.flags;
        return;
      }

      // Build up patience, capped at 256:
      if ((GameCanvas.frame & 0x1) != 0) {
        patience += 25;

        if (patience > 256) patience = 256;

        envelopeA = GameCanvas.flags;
        return;
      }
      break;
    case 256:
      if ((GameCanvas.menuIndex & 0x2) != 0 || patience >= 256) {
        aiState = 512;

        envelopeA = GameCanvas.flags;
      } else if ((GameCanvas.frame & 0x3) != 0) {
        // Build up patience, capped at 256:
        patience += 51;

        if (patience > 256) patience = 256;

        envelopeA = GameCanvas.flags;
      }

      // Pick the aiming side:
      if ((GameCanvas.frame & 0x10) != 0) lagA = 1;
      else if ((GameCanvas.frame & 0x20) != 0) lagA = -1;
      break;
    case 2:
      if ((GameCanvas.menuIndex & 0x1) != 0 && (input & 0x4) != 0) {
        aiState = 4;

        envelopeA = GameCanvas.flags;
        return;
      }

      if ((GameCanvas.frame & 0x1) != 0) {
        if (envelopeC < 3) {
          envelopeC++;
        } else if (GameState.flaggedUnits[side] != null && (input & 0x80) != 0) {
          aiState = 128;
        } else if ((input & 0x40) != 0) {
          aiState = 32;
          patience = 0;
        }

        envelopeA = GameCanvas.flags;
        return;
      }
    }
  }

  private final void updateCharge() {
    if (this == GameState.focusCar && aiState == 4) {
      if (!GameState.musicOn && (GameCanvas.pendingEvent & 1) != 0) {
        setFollowTarget(GameState.leftFocusCar);
      }
    }
  }

  private final void updateAim() {
    // Only the focus car aims:
    if (this != GameState.focusCar) return;

    // The random pick returns without aiming; the next call sees lagA set.
    if (aiState == 512) {
      // Pick the aiming side from the keys, or at random:
      if ((GameCanvas.frame & 0x10) != 0) {
        lagA = 1;
      } else if ((GameCanvas.frame & 0x20) != 0) {
        lagA = -1;
      } else if (GameState.trackIndex == 0 && lagA == 0) {
        if (FixedMath.random(2) == 0) lagA = -1;
        else lagA = 1;
        return;
      }

      int dist;
      int dist2;
      int targetX = 13440;
      int targetY;
      int planarRatio;
      int totalRatio;

      // The target lies on this side's end line:
      if (side == 1) targetX = -13440;

      // Offset it to the chosen side:
      targetY = 0;
      if (lagA > 0) targetY += 837;
      else if (lagA < 0) targetY -= 837;

      // Current speeds, to be kept while turning:
      dist  = FixedMath.approxLength3(savedVelX, savedVelY, jumpOffset);
      // Planar scaling first, then total scaling, restores the original 3D length; jumpOffset
      // changes only in the second pass.
      dist2 = FixedMath.approxLength(savedVelX, savedVelY);

      // Point at the target:
      savedVelX = targetX - posX;
      savedVelY = targetY - posY;

      // Restore the planar speed:
      planarRatio = (dist2 << 8) / FixedMath.approxLength(savedVelX, savedVelY);
      savedVelX = savedVelX * planarRatio >> 8;
      savedVelY = savedVelY * planarRatio >> 8;

      // Restore the total speed:
      totalRatio = (dist << 8) / FixedMath.approxLength3(savedVelX, savedVelY, jumpOffset);
      savedVelX = savedVelX * totalRatio >> 8;
      savedVelY = savedVelY * totalRatio >> 8;
      jumpOffset = jumpOffset * totalRatio >> 8;
    }
  }

  private final boolean tryPrimaryAction(int input) {
    // Only the focus car takes commands:
    if (GameState.focusCar != this) {
      return false;
    }

    switch (aiState) {
    case 8:
      if (!attackUnit(GameState.leftFocusCar, false, input)) {
        break;
      }

      return true;
    case 16:
      if (!engageUnit(GameState.leftFocusCar, false, input)) {
        break;
      }

      return true;
    case 4:
      if (!approachUnit(GameState.leftFocusCar, 0, 533, false, input)) {
        break;
      }

      return true;
    case 1024:
      if (!tryEvade(input)) {
        break;
      }

      // Runs only after tryEvade succeeds.
      applyCommand(38, 20, input);
      return true;
    case 512:
      if (!tryAimAt(input)) {
        break;
      }

      return true;
    case 128:
      if (!pursue(input)) {
        break;
      }

      return true;
    case 64:
      // Radius grows from 384 at patience 0 to 533 at 256.
      if (!orbitTarget(950, 384 + (patience * 149 >> 8), input)) {
        break;
      }

      return true;
    default:
      break;
    }

    // Otherwise, if we are moving or idle:
    if (speed != 0 || aiState == 1) {
      // Launch toward the aim point when close enough:
      if (isNearPlayer() && (statusFlags & 4) != 0) {
        int dx;
        int dy;

        if (aimXLocked) {
          dx = aimX2 - posX;
          dy = aimY - posY;
        } else {
          dx = aimX2;
          dy = aimY;
        }

        int dist = FixedMath.approxLength(dx, dy);
        if (dist != 0) {
          int power;

          // With no 0x3C frame bits set, power comes from holdFrames and below 49 no launch
          // happens; speed 31 or less launches with zero power.
          if ((GameCanvas.frame & 0x3C) == 0) {
            // Too weak a push does nothing:
            if ((power = FixedMath.sqrt((GameState.difficulty2 << 1) * speed * GameCanvas.holdFrames)) < 49) return false;
          } else if (speed >= 145) power = 233;
          else if (speed > 50) power = 170;
          else if (speed > 31) power = 85;
          else power = 0;

          // Sets velocity length to about power; power 170, dist 1000 gives ratio 43, so dx 1000
          // becomes 167.
          int ratio = (power << 8) / dist;
          savedVelX = dx * ratio >> 8;
          savedVelY = dy * ratio >> 8;
          jumpOffset = 0;
          changeState(17);
          TrackCamera.attach(this, false);
          commitAction(input, true);
          return true;
        }
      }
    }

    // No command to issue:
    return false;
  }

  public static final void resetIfIdle() {
    // If it's been a while, then reset automatically:
    if (envelopeA + 18 <= GameCanvas.flags) {
      reset();
    }
  }

  /**
   * Static: clears aiming state shared by every car and zeroes GameState.focusTimer.
   */
  public static final void reset() {
    aiState = 1;
    patience = 0;
    envelopeC = 0;
    lagA = 0;
    envelopeA = GameCanvas.flags;

    GameState.focusTimer = 0;
  }

  /**
   * Returns 0 when planned, 1 when hasEnergyFor refuses, 2 when the heights rule it out, 3 when
   * over limit or for the flat fallback, 4 at zero distance. Results go to static fields shared by
   * all cars, so each call overwrites the last.
   */
  public final int planShot(int targetX, int targetY, int heightA, int heightB, int limit, boolean checkClear) {
    // Setup:
    aimDx = targetX - posX;
    aimDy = targetY - posY;

    if ((distance = FixedMath.approxLength(aimDx, aimDy)) == 0) {
      deltaZ = 0;
      scale = 0;
      return 4;
    }

    // Dividing by distance leaves the forward component of the aim direction along the heading, in
    // FixedMath.cos units.
    energy = (aimDx * FixedMath.cos(angle) + aimDy * FixedMath.sin(angle)) / distance;
    int rawDist;
    int ratio;
    int camZ = TrackCamera.camZ;
    // Short, low shots:
    if (distance <= cameraY && camZ <= 36 && heightA <= 36) {
      if (distance > cameraX) {
        rawDist = FixedMath.sqrt((GameState.difficulty2 << 1) * distance + cameraZoom) - phase;

        // Normalize the direction:
        ratio = (rawDist << 8) / distance;
        aimDx = (aimDx * ratio) >> 8;
        aimDy = (aimDy * ratio) >> 8;

        // Lift it slightly:
        deltaZ = 64;

        scale = FixedMath.approxLength3(aimDx, aimDy, deltaZ);
      } else {
        scale = FixedMath.sqrt((GameState.difficulty2 << 1) * distance + 36864);

        // Normalize the direction:
        ratio = (scale << 8) / distance;
        aimDx = (aimDx * ratio) >> 8;
        aimDy = (aimDy * ratio) >> 8;

        // Keep it flat:
        deltaZ = 0;
      }
    } else {
      // A short shot that failed only on height gets its peak forced to camZ + 64.
      if (distance <= cameraY && heightA <= 36) heightB = camZ + 64;
      else if (heightB > 36) {
        // The root terms below need heightB at or above both camZ and heightA; otherwise the plan
        // ends with 2 before they are taken.
        if (heightB < camZ || heightB < heightA) return 2;
      } else if (camZ > 36 || heightA > 36) return 2;
      else {
        // Reached only when every height is at most 36 and distance exceeds cameraY.
        if (checkClear && !hasEnergyFor(limit)) return 1;
        else {
          deltaZ = 0;
          scale  = distance;
          return 3;
        }
      }

      // Arc over the peak height:
      int gapA = FixedMath.sqrt((heightB - camZ) << 8);
      int sizeSum = (gapA + FixedMath.sqrt((heightB - heightA) << 8)) * secondScale >> 8;

      aimDx = ((aimDx << 8) / sizeSum);
      aimDy = ((aimDy << 8) / sizeSum);
      deltaZ = gapA * peakLimitA >> 8;

      if ((scale = FixedMath.approxLength3(aimDx, aimDy, deltaZ)) > limit) {
        if (checkClear && !hasEnergyFor(limit)) return 1;
        else return 3;
      }
    }

    if (checkClear && !hasEnergyFor(scale)) return 1;
    else return 0;
  }

  /**
   * Caches one answer per frame: lagB holds the frame stamp, lastChecked the car, initialized the
   * result. The first call in a frame always recomputes, and asking about another car replaces the
   * cache.
   */
  private final boolean isNearPlayer() {
    // The result is cached per frame for the last car asked:
    if (lagB != GameCanvas.flags) lagB = GameCanvas.flags;
    else if (lastChecked == this) return initialized;

    lastChecked = this;
    // Outside lastFrame 0 with null carNames the answer is always false.
    if (GameCanvas.lastFrame == 0 && GameState.carNames == null) {
      // Is this very close to the player?:
      if (TrackCamera.lockedVehicle != null) initialized = TrackCamera.lockedVehicle == this;
      else if (aimX * TrackCamera.velX + aimY2 * TrackCamera.velY > 0) initialized = range <= 646;
      else initialized = range <= 646 + FixedMath.approxLength(TrackCamera.velX, TrackCamera.velY) * 15;
    } else initialized = false;

    return initialized;
  }

  /**
   * Reads aimDx, aimDy, scale and distance from the static fields left by the most recent
   * planShot, so it must follow planShot on the same car. Returns false when the earliest hit
   * time, less the shot's own travel time distance/scale, times 166 falls below threshold.
   */
  public final boolean isClearOfThreats(int threshold) {
    // Start value for the minimum; 8388607 * 166 = 1392508762 still fits in an int, so the final
    // check holds even with no candidate.
    int best = 8388607;
    int idx;
    Match other;
    int dxA;
    int dyA;
    int proj;
    int rel;
    int disc;
    int reach;

    // With reach nonzero, t is the smaller root (proj - sqrt(disc)) / reach of reach*t^2 -
    // 2*proj*t + rel = 0, so the earlier of the two crossing times is kept.
    reach = scale * scale - 27556 >> 8;

    // Scans exactly 11 slots of GameState.cars2 from 11 - baseY, e.g. baseY 0 covers 11..21 and
    // baseY 11 covers 0..10. Only cars whose active flag is false are tested.
    idx = 11 - baseY;
    int end = idx + 11;
    for (; idx != end; idx++) {
      if (!(other = GameState.cars2[idx]).active) {
        dxA = other.posX - posX;
        dyA = other.posY - posY;

        // Reject obvious misses, but remember projection:
        if ((proj = dxA * aimDx + dyA * aimDy + 39840 >> 8) < 0 && reach > 0) {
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
            // divide by zero, so that car is skipped.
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
    if ((best - distance / scale) * 166 < threshold) {
      // There are threats:
      return false;
    } else {
      // All clear!
      return true;
    }
  }

  static {
    peakLimitA = FixedMath.sqrt(9216);
    secondScale = FixedMath.sqrt(1864135);
    pairBuffer = new int[2];
    cachedSide = new int[2];
  }
}
