/*
 * Simulates and draws the match ball using integer fixed-point physics, with all state held in
 * public static fields that other classes read and set. load() must run before any other method,
 * because it allocates predictedPath and ballSprite; unload() drops them again. kickBall and
 * keeperSave set a new velocity from a player. update() then advances the ball one frame, handling
 * rebounds off the y barriers, the goal frame (through resolveGoalEnd and bounceOffPost) and the
 * players, and records the result in zoneCode. sampleAlongPath predicts the position a given
 * number of frames ahead from a segment table that is rebuilt at most once per frame, and
 * reachesGoal searches that prediction; drawBall and drawShadow paint the ball's sprite and its
 * shadow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// position, velocity and predicted path of the match ball, with its collisions and drawing
public final class TrackCamera
{
    private static int shadowFrames = 4;

    /**
     * Each shadow frame is 36 / 4 = 9 wide, so frame n starts at x = 9n in shadowImage.
     */
    private static int shadowWidth = 36 / shadowFrames;

    public static int ballX;

    public static int ballY;

    /**
     * Height, where 36 is ground level: update clamps to it, and load and the path prediction use
     * it.
     */
    public static int ballZ;

    public static int tileIndex;

    /**
     * The position the ball moves to this frame in update(), also used as the output of
     * sampleAlongPath.
     */
    public static int targetX;

    public static int targetY;

    public static int targetZ;

    /**
     * Layout: [0] is the frame stamp; then come 10-int flight segments (duration in 8.8 frames,
     * position, velocity, deceleration); then a roll entry made of -1, x, y, velX, velY and ground
     * speed.
     */
    private static int[] predictedPath;

    /**
     * Displacement per frame in position units; update adds it to the position before it applies
     * drag.
     */
    public static int velX;

    public static int velY;

    public static int velZ;

    /**
     * While this is non-null, update keeps the ball still and sampleAlongPath returns the current
     * spot.
     */
    public static Match holder;

    /**
     * Results from zoneFor and resolveGoalEnd: 0 on the pitch, 1 or 2 beyond y ±8704, 4 or 8 in
     * the left or right goal box, or 0x10 (left) / 0x20 (right) combined with 0x40 (y > 0) or 0x80
     * (otherwise).
     */
    public static int zoneCode;

    /**
     * Set by any goal-frame collision during one pass of resolveGoalEnd, which then runs another
     * pass.
     */
    private static boolean hitGoalFrame;

    /**
     * Loaded only while null, and unload nulls it, so every load after an unload reads it again.
     */
    private static byte[] ballFrames;

    private static short[] ballAnims;

    public static Image ballImage;

    public static byte[] ballRegions;

    private static Image shadowImage;

    public static AnimatedSprite ballSprite;

    public final static void load()
    {
        // Starts the ball at the origin, resting on the ground at height 36, with no holder.
        ballX = ballY = 0;
        ballZ = 36;
        zoneCode = 0;
        velX = velY = velZ = 0;
        holder = null;
        // 60 ints hold the stamp, at most five segments at 1..50 (the loop runs while index < 44),
        // and the six roll values ending at index 56.
        predictedPath = new int[60];
        tileIndex = GameState.toCellIndex(ballX, ballY);
        GameState.addMirroredWeight(tileIndex, (short) 32);
        GameCanvas.openResource("/u");
        // Option 11 equal to 3 builds ballImage from two buffers instead of one image read.
        if (GameCanvas.options[11][0] == 3)
        {
            GameCanvas.loadBuffer(2821, 164);
            GameCanvas.loadSecondBuffer(2985, 15);
            ballImage = GameState.loadImageRegion(41, 0, 15);
        }
        else
        {
            ballImage = GameState.loadImage(2821, 164);
        }
        ballRegions = GameState.loadBytes(3000, 32);
        if (ballFrames == null)
        {
            ballFrames = GameState.loadBytes(3032, 20);
            ballAnims = GameState.loadShorts(3052, 4);
        }
        shadowImage = GameCanvas.createDataImage(3056, 125);
        // Closes the resource opened above; every read from it must come before this line.
        GameCanvas.closeAndClear();
        ballSprite = new AnimatedSprite(1, ballFrames, ballAnims);
        ballSprite.images[0] = ballImage;
        ballSprite.regionData[0] = ballRegions;
        // The animation starts with delay 0; drawBall changes the delay to match the ball's speed.
        ballSprite.setDelay(0, true);
        ballSprite.play(0, 1);
    }

    public final static void unload()
    {
        // After this call, load must run again before any other method, because predictedPath and
        // ballSprite are null.
        holder = null;
        predictedPath = null;
        ballFrames = null;
        ballAnims = null;
        shadowImage = null;
        ballSprite = null;
        ballImage = null;
        ballRegions = null;
    }

    public final static void placeBall(int x, int y, int z, boolean clearOwners)
    {
        holder = null;
        ballX = x;
        ballY = y;
        ballZ = z;
        velX = velY = velZ = 0;
        // The zone uses the live goal box, as update does, not the larger box used for prediction.
        zoneCode = zoneFor(ballX, ballY, ballZ, false);
        if (clearOwners) GameState.lastKicker = 
        GameState.lastTouch = null;
    }

    public final static void kickBall(Match kicker, boolean playSound)
    {
        // A different locked player with flag bit 1 keeps the ball, and this call is ignored.
        if (holder != null && holder != kicker && (holder.roleBit & 1) != 0) return;
        // The kicker's kick vector becomes the new velocity in full before the checks below.
        velX = kicker.kickVelX;
        velY = kicker.kickVelY;
        velZ = kicker.kickVelZ;
        int speed;
        // A zero-length kick keeps any holder and skips the cap and inaccuracy, but still records
        // the kicker and clears the path stamp.
        if ((speed = FixedMath.approxLength3(velX, velY, velZ)) != 0)
        {
            holder = null;
            int maxSpeed;
            // Speed cap is (49 + attributes[3]) · 12. Attribute 11 gives 720: a speed of 900 gives
            // scale 720·256/900 = 204, which scales each component to about 0.8.
            if (speed > (maxSpeed = (49 + kicker.attributes[3]) * 768 >> 6))
            {
                int scale = (maxSpeed << 8) / speed;
                velX = velX * scale >> 8;
                velY = velY * scale >> 8;
                velZ = velZ * scale >> 8;
            }
            int inaccuracy;
            // An attributes[1] of 15 or more gives no inaccuracy. An attribute of 5 gives a spread
            // of 10, so the offset is random(10) − 5.
            if ((inaccuracy = 15 - kicker.attributes[1]) > 0)
            {
                // A random offset centred on zero adds a component perpendicular to the saved
                // velocity. Shift 6 halves it for difficultyIndex 0 and side 0.
                int offset = FixedMath.random(inaccuracy) - (inaccuracy >> 1);
                int shift = GameState.difficultyIndex == 0 && kicker.side == 0 ? 6 : 5;
                velX += kicker.kickVelY * offset >> shift;
                velY -= kicker.kickVelX * offset >> shift;
            }
        }
        GameState.lastKicker = 
        GameState.lastTouch = kicker;
        // Runs for every kick, including zero-speed ones and kicks during phases 11 and 12.
        GameState.markOffsideAtPass(kicker);
        // Resets the stamp, so the path is rebuilt whenever GameCanvas.frameCount is not 0.
        predictedPath[0] = 0;
        // Only kicks with a speed of 533 or more play the kick sound.
        if (playSound && speed >= 533) SoundMidlet.playTrack(9, 1);
        // A fast shot from beyond x ±4480 that crosses x = ±13440 between y ±5161 is counted in
        // matchStats[3 + side]. If it also reaches the goal, it is counted in [6 + side].
        if (GameState.matchPhase != 11 && GameState.matchPhase != 12 && speed >= 384)
        {
            int goalX;
            if (kicker.side == 0)
            {
                // Side 0 must kick from posX 4480 or more, toward +13440. Side 1 mirrors this
                // below.
                if (kicker.posX < 4480) return;
                goalX = 13440;
            }
            else
            {
                if (kicker.posX > -4480) return;
                goalX = -13440;
            }
            if (FixedMath.lineCrossesSegment(goalX, -5161, goalX, 5161, ballX, ballY, velX, velY))
            {
                GameState.matchStats[3 + kicker.side]++;
                // predictedPath was just invalidated, so this call rebuilds the path from the new
                // velocity, except when frameCount is 0.
                if (reachesGoal(30)) GameState.matchStats[6 + kicker.side]++;
            }
        }
    }

    public final static void keeperSave(Match keeper)
    {
        // Only players with roleBit bit 1 can save, and no save happens while stoppage bits 0x30
        // are set.
        if ((keeper.roleBit & 1) == 0
                || (GameState.stoppageFlags & 0x30) != 0) return;
        int speed;
        // Below 490, the keeper takes the ball and it stops.
        if ((speed = FixedMath.approxLength3(velX, velY, velZ)) < 490)
        {
            holder = keeper;
            velX = velY = velZ = 0;
        }
        else
        {
            // A faster ball is deflected: it rises by 16 in elevation and keeps 192/256 of its
            // speed.
            int elevation = 16;
            int speedFactor = 192;
            if (speed < 533)
            {
                // Between 490 and 533 the multiplier is negative, so elevation grows as speed
                // falls. At speed 490, 43·−24385 >> 16 = −16, giving elevation 32 and speedFactor
                // 192 − 63 = 129.
                elevation = 16 - ((533 - speed) * -24385 >> 16);
                speedFactor = 192 - ((533 - speed) * 381 >> 8);
            }
            // asin of the vertical share of speed (velZ/speed in 8.8) gives the current elevation,
            // and the raise is added to it.
            elevation += FixedMath.asin((velZ << 8) / speed);
            // speedFactor now holds the new speed: at speed 600 with factor 192 it is 450, and
            // velZ is 450 · sin(elevation).
            velZ = (speedFactor = speed * speedFactor >> 8) * FixedMath.sin(elevation) >> 8;
            // The horizontal magnitude is sqrt(new² − velZ²); `speed` is reused to hold its ratio
            // to the old speed, which scales velX and velY without changing their direction.
            velX = ((speed = (FixedMath.sqrt(speedFactor * speedFactor - velZ * velZ) << 8) / speed) * velX >> 8);
            velY = speed * velY >> 8;
        }
        GameState.lastTouch = keeper;
        GameState.markOffsideAtPass(keeper);
    }

    private final static int zoneFor(int x, int y, int z, boolean predicted)
    {
        // The y checks come first, so a point beyond y ±8704 gives 1 or 2 even inside the goal
        // box.
        if (y > 8704) return 2;
        if (y < -8704) return 1;
        int leftSide = 0;
        if (x < 13466)
        {
            // Within x ±13466 the ball counts as on the pitch. The left end is negated onto the
            // right end, so one set of bounds serves both ends.
            if (x > -13466) return 0;
            x = -x;
            leftSide = 1;
        }
        int heightLimit;
        int halfWidth;
        if (predicted)
        {
            // Predicted positions use a goal box 256 larger in height and half width. The live box
            // (625, 1093, 14040) matches the one resolveGoalEnd uses.
            heightLimit = 881;
            halfWidth = 1349;
        }
        else
        {
            heightLimit = 625;
            halfWidth = 1093;
        }
        // Example: x −14000, y 2000, z 100 becomes x 14000 on the left side. It misses the live
        // box (y ≥ 1093), and y > 0 gives 80.
        if (z < heightLimit && x < 14040 && y > -halfWidth && y < halfWidth)
        {
            if (leftSide != 0) return 4;
            return 8;
        }
        if (y > 0)
        {
            if (leftSide != 0) return 80;
            return 96;
        }
        if (leftSide != 0) return 144;
        return 160;
    }

    public final static int sampleAlongPath(int step)
    {
        // Steps below 1 and a held ball both return the current position and zoneCode without
        // using the table.
        if (step < 1 || holder != null)
        {
            targetX = ballX;
            targetY = ballY;
            targetZ = ballZ;
            return zoneCode;
        }
        // rebuild the predicted path once per frame
        if (predictedPath[0] != GameCanvas.frameCount)
        {
            predictedPath[0] = GameCanvas.frameCount;
            int index = 1;
            int stepVelX = velX;
            int stepVelY = velY;
            int stepVelZ = velZ;
            // The first predicted point is one frame ahead. Velocity is applied before drag, in
            // the same order update uses.
            int posX = ballX + stepVelX;
            int posY = ballY + stepVelY;
            int posZ;
            // If the first step already touches the ground, it bounces by bounceFactor, just as
            // update does.
            if ((posZ = ballZ + stepVelZ) <= 36)
            {
                posZ = 36;
                stepVelZ = -(stepVelZ * GameState.bounceFactor) >> 8;
            }
            // If the ball stays on the ground and any bounce is below 18, no flight segments are
            // written and the table is just the roll entry.
            if (posZ > 36 || stepVelZ >= 18)
            {
                int speed;
                int dragX;
                int dragY;
                int dragZ;
                // Deceleration is 11 along the velocity, plus 18 of gravity on z, matching
                // update's air step.
                if ((speed = FixedMath.length3(stepVelX, stepVelY, stepVelZ)) != 0)
                {
                    dragX = stepVelX * 11 / speed;
                    dragY = stepVelY * 11 / speed;
                    dragZ = stepVelZ * 11 / speed + 18;
                }
                else
                {
                    dragX = 0;
                    dragY = 0;
                    dragZ = 18;
                }
                // The downward speed at ground contact is sqrt(vz² + 2·a·h). With vz 0, dragZ 18
                // and a height of 900 above ground, this is sqrt(32400) = 180.
                int impactVelZ = FixedMath.sqrt(stepVelZ * stepVelZ + (dragZ * (posZ - 36) << 1));
                // Time to reach the ground in 8.8 is (vz + impact)/a. In the example, (0 +
                // 180)·256/18 = 2560, or 10 frames.
                int flightTime = (stepVelZ + impactVelZ << 8) / dragZ;
                int limit = predictedPath.length - 16;
                // each segment: duration, position, velocity, deceleration
                while (index < limit)
                {
                    predictedPath[index++] = flightTime;
                    predictedPath[index++] = posX;
                    predictedPath[index++] = posY;
                    predictedPath[index++] = posZ;
                    predictedPath[index++] = stepVelX;
                    predictedPath[index++] = stepVelY;
                    predictedPath[index++] = stepVelZ;
                    predictedPath[index++] = dragX;
                    predictedPath[index++] = dragY;
                    predictedPath[index++] = dragZ;
                    // t² is kept in 8.8, and >> 9 both rescales it and halves it, giving v·t −
                    // d·t²/2.
                    int timeSquared = flightTime * flightTime >> 8;
                    posX += (stepVelX * flightTime >> 8) - (dragX * timeSquared >> 9);
                    posY += (stepVelY * flightTime >> 8) - (dragY * timeSquared >> 9);
                    stepVelX -= dragX * flightTime >> 8;
                    stepVelY -= dragY * flightTime >> 8;
                    // Only the first segment can start above the ground. Its rebound leaves at
                    // impact·bounceFactor and rises and falls in 2v/a (<< 9).
                    if (posZ > 36)
                    {
                        posZ = 36;
                        flightTime = ((stepVelZ = impactVelZ * GameState.bounceFactor >> 8) << 9) / dragZ;
                    }
                    else
                    {
                        // Later segments start on the ground, so the launch speed and the flight
                        // time both shrink by bounceFactor.
                        stepVelZ = stepVelZ * GameState.bounceFactor >> 8;
                        flightTime = flightTime * GameState.bounceFactor >> 8;
                    }
                    // A rebound below 18 ends the bouncing, the same threshold update uses; it
                    // also keeps nextSpeed nonzero below.
                    if (stepVelZ < 18) break;
                    int nextSpeed = FixedMath.length3(stepVelX, stepVelY, stepVelZ);
                    dragX = stepVelX * 11 / nextSpeed;
                    dragY = stepVelY * 11 / nextSpeed;
                    dragZ = stepVelZ * 11 / nextSpeed + 18;
                }
            }
            // final entry: rolling on the ground
            predictedPath[index++] = -1;
            predictedPath[index++] = posX;
            predictedPath[index++] = posY;
            predictedPath[index++] = stepVelX;
            predictedPath[index++] = stepVelY;
            // The ground speed is stored for the friction formula used when reading the table.
            predictedPath[index] = FixedMath.hypot(stepVelX, stepVelY);
        }
        // Time in 8.8 frames since the first predicted position. Step 1 is ballX + velX etc., the
        // spot update() reaches next frame when nothing is hit.
        int time = step - 1 << 8;
        int index = 1;
        int segmentTime;
        // Each flight segment's duration is subtracted from time until time falls inside one, or
        // the -1 roll marker is reached.
        for (/**/;
             (segmentTime = predictedPath[index]) != -1;
             index += 10)
        {
            if (time <= segmentTime)
            {
                targetX = predictedPath[index + 1];
                targetY = predictedPath[index + 2];
                targetZ = predictedPath[index + 3];
                int segVelX = predictedPath[index + 4];
                int segVelY = predictedPath[index + 5];
                int segVelZ = predictedPath[index + 6];
                int segDragX = predictedPath[index + 7];
                int segDragY = predictedPath[index + 8];
                int segDragZ = predictedPath[index + 9];
                int timeSquared = time * time >> 8;
                targetX += ((segVelX * time >> 8)
                        - (segDragX * timeSquared >> 9));
                targetY += ((segVelY * time >> 8)
                        - (segDragY * timeSquared >> 9));
                targetZ += ((segVelZ * time >> 8)
                        - (segDragZ * timeSquared >> 9));
                // Predicted points use the larger goal box (predicted = true).
                return zoneFor(targetX, targetY, targetZ, true);
            }
            time -= segmentTime;
        }
        // index points at the -1 marker, so the pre-increments read the five roll values; time is
        // now the part left after all flights.
        targetX = predictedPath[++index];
        targetY = predictedPath[++index];
        int rollVelX = predictedPath[++index];
        int rollVelY = predictedPath[++index];
        int rollSpeed;
        // A ground speed of 0 leaves the target at the point where rolling starts.
        if ((rollSpeed = predictedPath[++index]) != 0)
        {
            int slowdown;
            // slowdown is the ground speed lost after time frames at gravity per frame. While
            // it stays below rollSpeed, the distance is v·t·(1 − slowdown/(2·rollSpeed)), i.e. v·t
            // − a·t²/2.
            if ((slowdown = time * GameState.gravity >> 8) < rollSpeed)
            {
                int moveX = rollVelX * time >> 8;
                int moveY = rollVelY * time >> 8;
                int halfSlowdown = slowdown >> 1;
                targetX += moveX - moveX * halfSlowdown / rollSpeed;
                targetY += moveY - moveY * halfSlowdown / rollSpeed;
            }
            else
            {
                // Once stopped, the roll distance is v²/(2a) along the roll direction: rollSpeed
                // 100 with gravity 10 gives 100·100/20 = 500. gravity is nonzero here,
                // since slowdown reached a positive rollSpeed.
                targetX += rollVelX * rollSpeed / (GameState.gravity << 1);
                targetY += rollVelY * rollSpeed / (GameState.gravity << 1);
            }
        }
        // Rolling is always at ground height.
        targetZ = 36;
        return zoneFor(targetX, targetY, targetZ, true);
    }

    public final static boolean reachesGoal(int steps)
    {
        int zone;
        // If the ball is still on the pitch 30 frames ahead, it does not reach the goal; if it is
        // in the goal box then, it does.
        if ((zone = sampleAlongPath(30)) == 0) return false;
        if ((zone & 12) != 0) return true;
        // Otherwise it has left the pitch elsewhere by step 30, and the search looks for an
        // earlier step inside the goal box.
        int low = 0;
        int high = 30;
        int mid = 15;
        // binary search over the path for the first step that reaches the goal
        while (low < mid)
        {
            if (((zone = sampleAlongPath(mid)) & 12) != 0) return true;
            // A non-goal zone moves the upper bound down, and an on-pitch step moves the lower
            // bound up. Example: mid 15 on the pitch makes low 15 and mid 22; a zone of 96 at 22
            // makes high 22 and mid 18.
            if (zone != 0) high = mid;
            else low = mid;
            // The loop ends once high − low ≤ 1, after about five samples.
            mid = low + high >> 1;
        }
        return false;
    }

    public final static void update()
    {
        // While locked, the ball stays put and only its zone and owner are refreshed. Once the
        // holder is outOfPlay, the lock is released.
        if (holder != null)
        {
            if (holder.outOfPlay)
            {
                holder = null;
            }
            else
            {
                GameState.lastTouch = holder;
                zoneCode = zoneFor(ballX, ballY, ballZ, false);
                return;
            }
        }
        // The unobstructed next position. The collision steps below may reflect or clamp it before
        // it is committed.
        targetX = ballX + velX;
        targetY = ballY + velY;
        targetZ = ballZ + velZ;
        if (targetY > 8704 || ballY > 8704)
        {
            // The ball's (y, z) move must cross y 9630 at a height from −256 to 286, and its (x,
            // y) move must cross that line within x 3760..13625 on either side. The reflection
            // about 9630 (2·9630 = 19260) halves and reverses velY.
            if (FixedMath.segmentsIntersect(9630, -256, 9630, 286, ballY, ballZ,
                    targetY, targetZ)
                    && (FixedMath.segmentsIntersect(13625, 9630, 3760, 9630,
                    ballX, ballY, targetX, targetY)
                    || (FixedMath.segmentsIntersect(-13625, 9630, -3760,
                    9630, ballX, ballY, targetX, targetY))))
            {
                targetY = 19260 - targetY;
                velY = -(velY << 7) >> 8;
            }
            // The same test at y 9510, for heights up to 482 and x 580..2950 on either side,
            // reflecting about 9510.
            if (FixedMath.segmentsIntersect(9510, -256, 9510, 482, ballY, ballZ,
                    targetY, targetZ)
                    && (FixedMath.segmentsIntersect(2950, 9510, 580, 9510,
                    ballX, ballY, targetX, targetY)
                    || (FixedMath.segmentsIntersect(-2950, 9510, -580,
                    9510, ballX, ballY, targetX, targetY))))
            {
                targetY = 19020 - targetY;
                velY = -(velY << 7) >> 8;
            }
            zoneCode = 2;
            // Beyond y 10780 horizontal motion stops, and velZ is set to 18.
            if (targetY > 10780)
            {
                velX = velY = 0;
                velZ = 18;
            }
        }
        else if (targetY < -8704
                || ballY < -8704)
        {
            // On the negative side, one barrier at y −9720 spans x ±13680 and reflects about
            // −9720.
            if (FixedMath.segmentsIntersect(-9720, -256, -9720, 286, ballY, ballZ,
                    targetY, targetZ)
                    && (FixedMath.segmentsIntersect(-13680, -9720, 13680,
                    -9720, ballX, ballY, targetX, targetY)))
            {
                targetY = -19440 - targetY;
                velY = -(velY << 7) >> 8;
            }
            zoneCode = 1;
        }
        else zoneCode = 0;
        // The goal-end result is ORed into the y-side code that was just set.
        if (targetX > 13404 || ballX > 13404) zoneCode |= resolveGoalEnd(false);
        else if (targetX < -13404 || ballX < -13404)
        {
            // the left end is handled by mirroring it onto the right end
            ballX = -ballX;
            targetX = -targetX;
            velX = -velX;
            zoneCode |= resolveGoalEnd(true);
            // Un-mirroring also flips any reflection resolveGoalEnd applied to targetX and velX
            // back to the left end.
            ballX = -ballX;
            targetX = -targetX;
            velX = -velX;
        }
        // Players are only checked when the ball starts or ends the frame at or below height 432.
        if (ballZ <= 432 || targetZ <= 432)
        {
            // deflection off the players
            for (int playerIndex = GameState.pitchPlayers.length - 1; playerIndex >= 0; playerIndex--)
            {
                Match player = GameState.pitchPlayers[playerIndex];
                // Skips the player that both owns and last touched the ball, and outOfPlay players.
                if (GameState.lastKicker == player && GameState.lastTouch == player || player.outOfPlay)
                    continue;
                // The ball is measured from the player's previous position (pos − vel) and moves
                // relative to the player's velocity.
                int relX = ballX - (player.posX - player.velX);
                int relY = ballY - (player.posY - player.velY);
                int relVelX = velX - player.velX;
                int relVelY = velY - player.velY;
                long approach;
                // Only a ball closing on the player (non-positive dot product) can hit it.
                if ((approach = (long) (relX * relVelX + relY * relVelY) >> 8) <= 0L)
                {
                    long distance;
                    int hitTime;
                    int hitZ;
                    // Contact radius is 160 (25600 = 160²), measured from the player's previous
                    // position. Inside it, the hit is at time 0.
                    if ((distance = (long) (relX * relX + relY * relY - 25600) >> 8) <= 0L)
                    {
                        hitTime = 0;
                        hitZ = targetZ;
                    }
                    else
                    {
                        long relSpeed;
                        long discriminant;
                        long root;
                        // The contact time solves relSpeed·t² + 2·approach·t + distance = 0 for
                        // its earlier root. It skips a player when there is no relative motion, no
                        // real root, or a root beyond relSpeed, meaning later than one frame.
                        if ((relSpeed = (long) (relVelX * relVelX + relVelY * relVelY) >> 8) == 0L
                                || (discriminant = approach * approach - relSpeed * distance) < 0L
                                || (root = -approach - FixedMath.sqrtLong(discriminant)) > relSpeed)
                            continue;
                        // hitTime is the fraction of this frame, in 8.8, at which contact happens.
                        hitTime = (int) ((root << 8) / relSpeed);
                        hitZ = ballZ + (hitTime * velZ >> 8);
                    }
                    if (hitZ <= 432)
                    {
                        // Offside is checked at every contact at or below 432, even when the ball
                        // passes below 128 or the player has ballFlags 0x8 and no deflection
                        // follows.
                        GameState.checkOffside(player);
                        if (hitZ > 128 && (player.ballFlags & 0x8) == 0)
                        {
                            int bounce;
                            // The dot product with the player's facing picks the front (bounce
                            // 20/256) or the back (80/256).
                            if (relX * FixedMath.cos(player.angle)
                                    + relY * FixedMath.sin(player.angle) >= 0)
                            {
                                // A front contact is ignored above 384. It is also ignored for a
                                // roleBit-1 player within |y| < 3753 and |x| > 10624 when nobody,
                                // or the other side, kicked last.
                                if (hitZ > 384
                                        || (player.roleBit & 0x1) != 0
                                        && (GameState.lastKicker == null
                                        || GameState.lastKicker.side != player.side)
                                        && player.posY < 3753
                                        && player.posY > -3753
                                        && (player.posX > 10624
                                        || player.posX < -10624))
                                    continue;
                                bounce = 20;
                                // A relative ground speed of 170 or more also starts move 38 on
                                // the player.
                                if (FixedMath.approxLength(relVelX, relVelY) >= 170)
                                    player.playMove(38, 21, player.state);
                            }
                            else
                            {
                                bounce = 80;
                            }
                            if (distance <= 0L)
                            {
                                int length;
                                if ((length = FixedMath.approxLength(relX, relY)) != 0)
                                {
                                    // scale = 160·256/length pushes the ball out to radius 160.
                                    // relX 80, relY 0 gives length 80, scale 512 and targetX =
                                    // posX + 160.
                                    int scale = 40960 / length;
                                    targetX = player.posX + (relX * scale >> 8);
                                    targetY = player.posY + (relY * scale >> 8);
                                }
                                else
                                {
                                    // With zero offset there is no direction to push along, so the
                                    // ball is placed 160 along the player's facing.
                                    targetX = player.posX
                                            + (160 * FixedMath.cos(player.angle) >> 8);
                                    targetY = player.posY
                                            + (160 * FixedMath.sin(player.angle) >> 8);
                                }
                            }
                            else
                            {
                                targetX = ballX + (hitTime * velX >> 8);
                                targetY = ballY + (hitTime * velY >> 8);
                                targetZ = hitZ;
                            }
                            // Horizontal velocity reverses and keeps bounce/256; velZ is only
                            // damped while rising. Players later in the loop see this velocity.
                            velX = -(velX * bounce) >> 8;
                            velY = -(velY * bounce) >> 8;
                            if (velZ > 0)
                                velZ = velZ * bounce >> 8;
                            GameState.lastTouch = player;
                            // Touching a player without roleBit 1 clears lastKicker, while
                            // lastTouch becomes that player.
                            if ((player.roleBit & 0x1) == 0)
                                GameState.lastKicker = null;
                        }
                    }
                }
            }
        }
        if (targetZ > 36)
        {
            // In the air, gravity removes 18 from velZ, then drag takes 11 off the speed along the
            // velocity direction. Example: velocity (0, 0, 100) becomes 82 and then 71.
            velZ -= 18;
            int speed;
            if ((speed = FixedMath.length3(velX, velY, velZ)) > 11)
            {
                velX -= 11 * velX / speed;
                velY -= 11 * velY / speed;
                velZ -= 11 * velZ / speed;
            }
            else velZ = velY = velX = 0;
        }
        else
        {
            // On the ground, vertical speed reflects by bounceFactor/256 and dies below 18. Ground
            // friction is gravity per frame.
            targetZ = 36;
            if ((velZ = -(velZ * GameState.bounceFactor) >> 8) < 18)
                velZ = 0;
            int groundSpeed;
            if ((groundSpeed = FixedMath.hypot(velX, velY)) > GameState.gravity)
            {
                // Friction removes gravity from the ground speed along its direction; a ground
                // speed at or below gravity stops the ball.
                velX -= GameState.gravity * velX / groundSpeed;
                velY -= GameState.gravity * velY / groundSpeed;
            }
            else velY = velX = 0;
        }
        // The (possibly changed) target becomes the ball's position only here, after every
        // collision has been resolved.
        ballX = targetX;
        ballY = targetY;
        ballZ = targetZ;
    }

    private final static void bounceOffPost()
    {
        // Works in coordinates already mirrored to the right end; resolveGoalEnd calls it a second
        // time with y negated to cover the post at −1093.
        if (FixedMath.segmentsIntersect(1093, -256, 1093, 625, ballY, ballZ, targetY,
                targetZ))
        {
            // Within 62 of the post corner (13440, 1093), the ball reflects on the axis it
            // approached along more (26880 and 2186 are twice the corner coordinates) and keeps
            // 100/256 of that component.
            if (FixedMath.segmentNearPoint(13440, 1093, ballX, ballY, targetX, targetY,
                    62))
            {
                hitGoalFrame = true;
                if (FixedMath.abs(ballX - 13440) > FixedMath.abs(ballY - 1093))
                {
                    targetX = 26880 - targetX;
                    velX = -(velX * 100) >> 8;
                }
                else
                {
                    targetY = 2186 - targetY;
                    velY = -(velY * 100) >> 8;
                }
                GameState.lastKicker = null;
                SoundMidlet.playTrack(10, 1);
            }
            // Crossing the side line x 13440..14040 at y 1093 reflects y. The result is clamped to
            // at least 36 beyond the line (1129 or 1057) so the ball cannot sit on it, and it
            // keeps 26/256.
            if (FixedMath.segmentsIntersect(13440, 1093, 14040, 1093, ballX, ballY,
                    targetX, targetY))
            {
                hitGoalFrame = true;
                targetY = 2186 - targetY;
                if (velY < 0)
                {
                    if (targetY < 1129) targetY = 1129;
                }
                else if (velY > 0 && targetY > 1057) targetY = 1057;
                velY = -(velY * 26) >> 8;
            }
        }
    }

    private final static int resolveGoalEnd(boolean leftSide)
    {
        int hitBack = 0;
        boolean fastHit = false;
        // The do-while runs up to four passes (3, 2, 1, 0), each one re-testing the adjusted
        // target; it stops as soon as a pass hits nothing.
        int attemptsLeft = 3;
        do
        {
            hitGoalFrame = false;
            // Only moves that cross z 625 within y ±1093 are tested against the top edge, in the
            // (x, z) plane.
            if (FixedMath.segmentsIntersect(-1093, 625, 1093, 625, ballY, ballZ, targetY,
                    targetZ))
            {
                // Near the front corner (13440, 625), the ball reflects along its main approach
                // axis and keeps 100/256, in the same way as the posts.
                if (FixedMath.segmentNearPoint(13440, 625, ballX, ballZ, targetX, targetZ,
                        62))
                {
                    hitGoalFrame = true;
                    if (FixedMath.abs(ballX - 13440) > FixedMath.abs(ballZ - 625))
                    {
                        targetX = 26880 - targetX;
                        velX = -(velX * 100) >> 8;
                    }
                    else
                    {
                        targetZ = 1250 - targetZ;
                        velZ = -(velZ * 100) >> 8;
                    }
                    GameState.lastKicker = null;
                    SoundMidlet.playTrack(10, 1);
                }
                // Crossing the top from x 13440 to 14040 reflects z, clamps it 36 away from 625
                // (661 or 589), and keeps 26/256.
                if (FixedMath.segmentsIntersect(13440, 625, 14040, 625, ballX, ballZ, targetX,
                        targetZ))
                {
                    hitGoalFrame = true;
                    targetZ = 1250 - targetZ;
                    if (velZ < 0)
                    {
                        if (targetZ < 661) targetZ = 661;
                    }
                    else if (velZ > 0 && targetZ > 589) targetZ = 589;
                    velZ = -(velZ * 26) >> 8;
                }
            }
            bounceOffPost();
            // Negating y lets the same post test cover y −1093; the three negations below restore
            // it.
            ballY = -ballY;
            targetY = -targetY;
            velY = -velY;
            bounceOffPost();
            ballY = -ballY;
            targetY = -targetY;
            velY = -velY;
            // The ball must cross x 14040 below height 625 and within y ±1093. It then reflects
            // about 14040 (28080), is clamped 36 away from it, and keeps 26/256.
            if (FixedMath.segmentsIntersect(14040, -256, 14040, 625, ballX, ballZ,
                    targetX, targetZ)
                    && FixedMath.segmentsIntersect(14040, -1093, 14040, 1093,
                    ballX, ballY,
                    targetX, targetY))
            {
                hitBack = 1;
                // velX above 213 before the bounce; passed to shakeNet on a goal.
                fastHit = velX > 213;
                hitGoalFrame = true;
                targetX = 28080 - targetX;
                if (velX < 0)
                {
                    if (targetX < 14076) targetX = 14076;
                }
                else if (velX > 0 && targetX > 14004) targetX = 14004;
                velX = -(velX * 26) >> 8;
            }
            if (!hitGoalFrame) break;
        }
        while (attemptsLeft-- > 0);
        int crossX;
        // A slanted line from (14800, 7240) to (14450, −7850) reflects the ball only where its
        // crossing point, crossX, is also below height 286 in (x, z). The reflection halves velX.
        if (FixedMath.segmentsIntersect(14800, 7240, 14450, -7850, ballX, ballY,
                targetX, targetY)
                && (FixedMath.segmentsIntersect(crossX = (FixedMath.solveIntersection
                        (14800, 7240, 14450,
                                -7850, ballX,
                                ballY, targetX,
                                targetY))[0],
                        0, crossX, 286,
                        ballX, ballZ,
                        targetX,
                        targetZ)))
        {
            targetX = (crossX << 1) - targetX;
            velX = -(velX << 7) >> 8;
        }
        // A target short of x 13466 gives 0, the same threshold zoneFor uses.
        if (targetX < 13466) return 0;
        // These are the live goal-box bounds that zoneFor uses. The net shakes only when this call
        // also hit the back at x 14040.
        if (targetZ < 625 && targetX < 14040 && targetY > -1093 && targetY < 1093)
        {
            if (hitBack != 0) GameState.shakeNet(fastHit);
            if (leftSide) return 4;
            return 8;
        }
        else if (targetX > 16500)
        {
            int angle;
            angle = FixedMath.random(256);
            velX = velX * FixedMath.cos(angle) >> 9;
            velY = velY * FixedMath.sin(angle) >> 9;
            velZ = 18;
        }
        if (targetY > 0)
        {
            if (leftSide) return 80;
            return 96;
        }
        else
        {
            if (leftSide) return 144;
            return 160;
        }
    }

    public final static void drawBall(int x, int y)
    {
        // The sprite is hidden while ballY is between −9720 and −9370 and the ball is on or below
        // the line from (y −9370, z 0) to (y −9720, z 286). At y −9545, a height of 143 or less is
        // hidden.
        if (ballY > -9370 || ballY < -9720
                || 350 * ballZ > 286 * (-9370 - ballY))
            ballSprite.paint(x, y, 0, true);
        int speed;
        if (!GameState.paused
                && (speed = FixedMath.maxAbs(velX, velY)) != 0)
        {
            // The frame delay falls as speed rises: speed 100 gives 533/100 − 1 = 4, and any speed
            // of 267 or more gives 0. A ball that is stopped or paused does not animate.
            int delay = FixedMath.max(0, 533 / speed - 1);
            ballSprite.setDelay(delay, false);
            ballSprite.update();
        }
    }

    public final static void drawShadow()
    {
        // The shadow is drawn for ballY below −9720 or between −9370 and 9630, and within x
        // ±16500.
        if ((ballY < -9720 || ballY > -9370 && ballY < 9630)
                && ballX > -16500 && ballX < 16500)
        {
            // Projected at height 0, directly below the ball, while the shadow's size frame
            // follows ballZ.
            GameState.projectPoint(ballX, ballY, 0, GameState.mirrored);
            int drawX = GameState.screenX - (shadowWidth >> 1);
            int drawY = GameState.screenY - 3;
            // Frame 4·ballZ/1280 is capped at 3, so ballZ 36 gives frame 0 and 960 or more gives
            // frame 3.
            int frame = FixedMath
                    .min(shadowFrames * ballZ / 1280,
                            shadowFrames - 1);
            // drawX and drawY centre the 9×6 frame on the projected point.
            GameCanvas.graphics.drawRegion(shadowImage, frame * shadowWidth, 0,
                    shadowWidth, 6, 0, drawX, drawY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
