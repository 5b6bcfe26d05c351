import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses fire on each screen until the given state shows (the loading state 6 runs alone). */
    private static void fireUntil(int state) {
        // The wait is bounded at 30 seconds; if the state never shows, the waitForState after the
        // loop is what reports it.
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.currentState != state && System.currentTimeMillis() < end) {
            int s = GameCanvas.currentState;
            // States 3, 63 and 6 get no keys and are only given frames to move on by themselves;
            // every other screen is pressed on with fire.
            if (s == 3 || s == 63 || s == 6) {
                Phone.frames(3);
            } else {
                Phone.press(Phone.FIRE);
            }
        }
        Phone.waitForState(state);
    }

    /**
     * Goes to the main menu from the post-match menu another test left; from anywhere else it starts
     * the MIDlet again (the old canvas, hidden, left the shared pause screen up: the right softkey
     * closes it).
     */
    private static void toMainMenu() throws Exception {
        // The && binds tighter than ||: the MIDlet restarts when there is no canvas, or when the
        // state is neither the post-match menu (48) nor the main menu (5).
        if (SoundMidlet.canvas == null || GameCanvas.currentState != 48 && GameCanvas.currentState != 5) {
            Phone.start();
            java.lang.reflect.Field paused = GameCanvas.class.getDeclaredField("paused");
            paused.setAccessible(true);
            Phone.waitUntil("the main menu", () -> {
                try {
                    // "paused" is a static field, hence get(null); it comes back boxed as a
                    // Boolean.
                    if ((Boolean) paused.get(null)) {
                        SoundMidlet.canvas.keyPressed(Phone.RIGHT_SOFT);
                        // The press is held 200 ms before the release so the canvas sees the key
                        // down for at least one frame.
                        Phone.sleep(200);
                        SoundMidlet.canvas.keyReleased(Phone.RIGHT_SOFT);
                    } else if (GameCanvas.currentState != 5 && GameCanvas.currentState != 3 && GameCanvas.currentState != 63) {
                        Phone.press(Phone.FIRE);
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                return GameCanvas.currentState == 5;
            });
            // Two frames let the main menu settle before the caller's first key.
            Phone.frames(2);
            return;
        }
        if (GameCanvas.currentState == 48) {
            // A friendly's post-match menu (gameMode 7) needs four presses to reach its last row,
            // any other mode three.
            for (int i = GameCanvas.gameMode == 7 ? 4 : 3; i > 0; i--) {
                Phone.press(Phone.DOWN); // to "main menu", the last row
            }
        }
        fireUntil(5);
    }

    /** From the loading of a match: skips the walk-on with the left softkey, waits for the kick-off. */
    private static void skipToKickOff() {
        Phone.waitForState(60);
        // The left softkey only skips the walk-on once matchPhase is 0, so the press waits for it.
        Phone.waitUntil("the walk-on", () -> GameState.matchPhase == 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the kick-off", () -> GameState.matchPhase == 1);
    }

    /** Places the ball, free and rolling, at x, y. */
    private static void rollBall(int x, int y, int velX) {
        // A null holder leaves the ball free; a ballZ of 36 is the ball on the ground, the height
        // the bounce check compares against.
        TrackCamera.holder = null;
        TrackCamera.ballX = x;
        TrackCamera.ballY = y;
        TrackCamera.ballZ = 36;
        TrackCamera.velX = velX;
        TrackCamera.velY = 0;
        TrackCamera.velZ = 0;
    }

    /** In open play, runs the period's clock out with the ball at rest on the centre spot. */
    private static void runOutTheClock() throws Exception {
        // Open play is set and given two frames before the clock is touched, so the period end is
        // judged in phase 2.
        GameState.setPhase(2);
        Phone.frames(2);
        // The clock set equal to the period's length ends the period on the next check.
        field("matchClock").setInt(null, field("periodLength").getInt(null));
        rollBall(0, 0, 0);
    }

    @Test
    public void quickMatchPlaysFromKickOffToThePostMatchMenu() throws Exception {
        toMainMenu();
        // Main menu, "Play now": the tip (53) offers training; fire keeps the match.
        Phone.press(Phone.FIRE);
        fireUntil(6);
        assertEquals(6, GameCanvas.gameMode);
        skipToKickOff();
        // Kick-off: each side stands in its own half, home (side 0) on the left.
        for (Match m : GameState.pitchPlayers) {
            // Only players with bit 0 of roleBit clear are checked for their half.
            if ((m.roleBit & 1) == 0) {
                assertTrue("side " + m.side + " at " + m.homeX, m.side == 0 ? m.homeX <= 0 : m.homeX >= 0);
            }
        }
        // The kick-off taker plays the ball (on the fire key when the player's side kicks off): play starts.
        for (int i = 0; i < 30 && GameState.matchPhase == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, GameState.matchPhase);
        // The last touch was a home player's, but the ball lies loose nearest the away player farthest
        // from the home side: the away side is seen to be the side first to it.
        Match far = null;
        // Indices 12 to 21 are searched against home players 0 to 10; the one whose nearest home
        // player is farthest away wins. A best of -1 makes the first one always taken.
        for (int i = 12, best = -1; i < 22; i++) {
            int gap = Integer.MAX_VALUE;
            for (int j = 0; j < 11; j++) {
                gap = Math.min(gap, FixedMath.hypot(GameState.pitchPlayers[i].posX - GameState.pitchPlayers[j].posX, GameState.pitchPlayers[i].posY - GameState.pitchPlayers[j].posY));
            }
            if (gap > best) {
                best = gap;
                far = GameState.pitchPlayers[i];
            }
        }
        GameState.lastTouch = GameState.pitchPlayers[9];
        // The ball is put 500 units nearer the centre than him, on his y.
        rollBall(far.posX + (far.posX > 0 ? -500 : 500), far.posY, 0);
        Phone.waitUntil("the away side first to the ball", () -> GameState.lastTouch == GameState.pitchPlayers[9]
                && GameState.chaseInfo[1][5] == 1 && GameState.chaseInfo[0][5] == 0);
        // Open play runs by itself: an away midfielder given a loose ball plays it on.
        Match away = GameState.pitchPlayers[16];
        rollBall(away.posX, away.posY, 0);
        Phone.waitUntil("an away player on the ball", () -> TrackCamera.holder != null && TrackCamera.holder.side == 1);
        // Each of his touches as he turns with the ball (moves 0 to 3) knocks it on as it ends.
        Match carrier = TrackCamera.holder;
        Phone.waitUntil("a touch", () -> carrier.state == 38 && carrier.currentMove >= 0 && carrier.currentMove <= 3);
        boolean[] knockedOn = {false};
        Phone.waitUntil("the touch's end", () -> {
            // The holder may change and come back during the touch, so a change at any frame
            // counts.
            knockedOn[0] |= TrackCamera.holder != carrier;
            return carrier.state != 38;
        });
        assertTrue(knockedOn[0] || TrackCamera.holder != carrier);
        int ballX = TrackCamera.ballX, ballY = TrackCamera.ballY;
        // The ball must move more than 1000 units from where the touch left it.
        Phone.waitUntil("the ball played on", () -> FixedMath.hypot(TrackCamera.ballX - ballX, TrackCamera.ballY - ballY) > 1000);
        // The path the players read ahead has a ball falling to the ground bounce up again, as it
        // does (the pause menu, 59, holds the ball still meanwhile).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(59);
        // The ball is dropped from a height of 60 at a vertical speed of -100 while moving along x
        // at 100.
        rollBall(0, 0, 100);
        TrackCamera.ballZ = 60;
        TrackCamera.velZ = -100;
        java.lang.reflect.Field path = TrackCamera.class.getDeclaredField("predictedPath");
        path.setAccessible(true);
        ((int[]) path.get(null))[0] = -1;
        TrackCamera.sampleAlongPath(4);
        assertTrue("height " + TrackCamera.targetZ, TrackCamera.targetZ > 36);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(60);
        // A home player's shot into the right-hand goal counts for the home side.
        GameState.setPhase(2);
        Phone.frames(2);
        // Up to ten tries until either side scores; the kicker and last touch are set again each
        // try in case a player touched the ball in between.
        for (int i = 0; i < 10 && GameState.scores[0] + GameState.scores[1] == 0; i++) {
            GameState.lastKicker = GameState.lastTouch = GameState.pitchPlayers[9];
            // Rolls at +300 along x from x 13300, y 900, towards the right-hand goal.
            rollBall(13300, 900, 300);
            Phone.frames(4);
        }
        assertEquals(1, GameState.scores[0]);
        assertEquals(0, GameState.scores[1]);
        assertEquals(GameState.pitchPlayers[9], GameState.scorers[0]);
        // The celebration and the replay (61) lead back to play.
        Phone.waitForState(61);
        Phone.waitUntil("play after the goal", () -> GameCanvas.currentState == 60 && GameState.matchPhase == 2);
        // Full time in the second half with a winner: the statistics (45), then the post-match menu.
        GameState.matchPeriod = 1;
        runOutTheClock();
        Phone.waitForState(45);
        // The low two bits of resultFlags are 0 for a home win here, 1 for an away win in the
        // tests below.
        assertEquals(0, GameState.resultFlags & 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(48);
        // Its rows: play again, statistics, scorers (46), main menu; back leaves the scorers.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(46);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(48);
    }

    @Test
    public void periodsEndAtTheIntervalAndALevelScoreGoesToExtraTime() throws Exception {
        toMainMenu();
        Phone.press(Phone.FIRE);
        fireUntil(6);
        GameCanvas.options[12][0] = 1; // extra time and penalties on
        skipToKickOff();
        // Read before the first half ends, because the interval doubles it.
        int half = field("periodLength").getInt(null);
        // First half over with the away side a goal up: the interval menu (44); the second half
        // lasts as long again, the away side in the formation its lead gives (GameState.refreshFormations).
        GameState.scores[1] = 1;
        runOutTheClock();
        Phone.waitForState(44);
        assertEquals(1, GameState.matchPeriod);
        // The clock runs on across the halves: the second half ends when it reaches twice the
        // first half's length.
        assertEquals(2 * half, field("periodLength").getInt(null));
        Phone.press(Phone.FIRE);
        // After the interval there is no walk-on, so only the kick-off is waited for.
        skipToKickOffAfterInterval();
        // Second half over at 1:1: extra time, after the interval menu again.
        GameState.scores[0] = 1;
        runOutTheClock();
        Phone.waitForState(44);
        assertEquals(2, GameState.matchPeriod);
        // Extra time starts its clock from 0.
        assertEquals(0, field("matchClock").getInt(null));
        // A winner at the end of extra time ends the match.
        Phone.press(Phone.FIRE);
        skipToKickOffAfterInterval();
        // Period 3 is set directly, so this period's end is the end of extra time.
        GameState.matchPeriod = 3;
        GameState.scores[1] = 2;
        runOutTheClock();
        Phone.waitForState(45);
        assertEquals(1, GameState.resultFlags & 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(48);
    }

    private static void skipToKickOffAfterInterval() {
        Phone.waitForState(60);
        Phone.waitUntil("the kick-off", () -> GameState.matchPhase == 1);
    }

    @Test
    public void friendlyPlaysWithTheKeysAndTheClock() throws Exception {
        toMainMenu();
        // Main menu, "Friendly": setup (22), group and team of each side (36, 37), kits (38),
        // pre-match menu (39: kick-off), the tip (53), loading.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(22);
        fireUntil(6);
        assertEquals(7, GameCanvas.gameMode);
        skipToKickOff();
        for (int i = 0; i < 30 && GameState.matchPhase == 1; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, GameState.matchPhase);
        // In open play the clock runs and the right key moves the player under control.
        int clock = field("matchClock").getInt(null);
        Match player = GameState.controlledPlayer;
        int x = player.posX;
        // The key is held down over 20 frames, not pressed and released at once.
        SoundMidlet.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(20);
        SoundMidlet.canvas.keyReleased(Phone.RIGHT);
        assertTrue(field("matchClock").getInt(null) > clock);
        // The right key runs towards the right of the screen, the pitch's -x when the view is mirrored.
        assertTrue(player.posX + " from " + x, GameState.mirrored ? player.posX < x : player.posX > x);
        // An away player's ball over the far touchline: the home thrower holds it up beyond the line
        // (the throw-in, 9) until the fire key throws it in.
        GameState.lastKicker = GameState.lastTouch = GameState.pitchPlayers[16];
        // The ball starts at y 8500 and moves +200 in y per step, over the far touchline.
        rollBall(0, 8500, 0);
        TrackCamera.velY = 200;
        Phone.waitUntil("the throw-in", () -> GameState.matchPhase == 9 && TrackCamera.holder != null);
        Phone.frames(20);
        assertEquals(9, GameState.matchPhase);
        // 8704 lies beyond the throw-in's side line at 8192.
        assertTrue("ball at y " + TrackCamera.ballY, TrackCamera.ballY >= 8704);
        // A team-mate caught near the thrower beyond the side line that the throw-in sets (y 8192)
        // is pushed back inside it, and the thrower, who waits for him, throws.
        Match thrower = TrackCamera.holder;
        // The mate is player 10 when the thrower is 9, otherwise player 9.
        Match mate = GameState.pitchPlayers[thrower == GameState.pitchPlayers[9] ? 10 : 9];
        mate.posX = thrower.posX + 1000;
        // 8576 is beyond the 8192 line, so he must be pushed back in.
        mate.posY = 8576;
        Phone.waitUntil("the team-mate back inside the line", () -> mate.posY < 8192);
        for (int i = 0; i < 20 && TrackCamera.holder != null; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitUntil("the ball thrown in", () -> GameState.matchPhase == 2);
        // Second half with the home side ahead: full time with a winner.
        GameState.matchPeriod = 1;
        GameState.scores[0] = 1;
        runOutTheClock();
        Phone.waitForState(45);
        Phone.press(Phone.FIRE);
        Phone.waitForState(48);
    }
}
