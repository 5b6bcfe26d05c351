import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the match: the pause screen and menu, team management, and the replay buffer. */
public class IngameTest {

    /**
     * Losing the screen pauses the match; the right softkey brings the pause menu, where a
     * substitution and a new formation are made before play resumes. The formation is on the pitch
     * at the kick-off; the substitution stays linked until the next stoppage.
     */
    @Test
    public void pauseSubstituteChangeFormationAndResume() throws Exception {
        startQuickMatch();
        SoundMidlet.canvas.hideNotify();
        assertTrue(GameState.paused);
        // The pause screen stops the frames until a key brings the game back.
        int frame = GameCanvas.frameCount;
        Phone.sleep(300);
        assertEquals(frame, GameCanvas.frameCount);
        SoundMidlet.canvas.keyPressed(Phone.RIGHT_SOFT);
        SoundMidlet.canvas.keyReleased(Phone.RIGHT_SOFT);
        Phone.waitForState(59);

        // Pause menu row 2, team management, then its row 0, the line-up.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(43);
        Phone.press(Phone.FIRE);
        Phone.waitForState(41);
        // Ten DOWNs from row 0 reach index 10 and fire picks it; then DOWN and fire pick index 11.
        Match starter = GameCanvas.squadPlayers[10];
        Match substitute = GameCanvas.squadPlayers[11];
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The swap is only linked here and counted in pendingSubs; it is not made at once.
        assertSame(substitute, starter.swapPartner);
        assertEquals(1, GameCanvas.pendingSubs);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(43);

        // Row 1, the formation: the second formation of the list.
        int formation = GameCanvas.matchTeams[0][2];
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(42);
        // The formation changes as the cursor moves, without a fire press.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        int chosen = GameCanvas.matchTeams[0][2];
        assertNotEquals(formation, chosen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(43);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(59);

        // Back resumes play; the left softkey then skips the walk-on to the kick-off.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(60);
        assertFalse(GameState.paused);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the kick-off", () -> GameState.matchPhase == 1);
        assertEquals(chosen, Match.formationCodes[0]);
        // The kick-off is not a stoppage, so the link still stands.
        assertSame(substitute, starter.swapPartner);
    }

    /**
     * The ring of 120 frames recorded in play is replayed from the pause menu from the oldest frame
     * to the newest, in order across the wrap; nothing is recorded meanwhile; 4 rewinds, 5 pauses,
     * and the left softkey leaves to the pause menu.
     */
    @Test
    public void replayPlaysTheRecordedFramesInOrder() throws Exception {
        startQuickMatch();
        Phone.press(Phone.LEFT_SOFT);
        // A full ring whose oldest frame is well inside it, so the playback crosses the wrap.
        Phone.waitUntil("a full replay buffer", () -> (Integer) read("replayLength") == 119
                && (Integer) read("replayWrite") >= 40 && (Integer) read("replayWrite") < 100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(59);
        // clone copies only the outer array, so the assertSame checks below prove that no frame
        // array was replaced.
        int[][] frames = ((int[][]) read("replayFrames")).clone();
        // In a full ring, the next write slot holds the oldest frame.
        int oldest = (Integer) read("replayWrite");

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(61);
        assertTrue(GameState.inReplay);
        // Each frame shows the next recorded one until the newest, where playback holds.
        int expected = (Integer) read("replayPos");
        // A few paints may pass before this read, so playback may already be up to 3 frames past
        // the oldest.
        assertTrue((expected - oldest + 120) % 120 < 4);
        int start = GameCanvas.frameCount;
        for (int frame = start; !GameState.replayPaused; Phone.sleep(1)) {
            assertTrue("the replay did not stop at the newest frame", frame - start < 300);
            int pos = (Integer) read("replayPos");
            int now = GameCanvas.frameCount;
            // One frame a paint: a poll that came late may see a few at once, never a step back.
            int step = (pos - expected + 120) % 120;
            assertTrue("replay went from " + expected + " to " + pos, step <= now - frame + 1);
            expected = pos;
            frame = now;
        }
        // The newest frame is the one before the oldest: oldest 50 gives 49.
        assertEquals((oldest + 119) % 120, expected);
        // An unchanged write slot shows that nothing was recorded during playback.
        assertEquals(oldest, (int) (Integer) read("replayWrite"));
        for (int i = 0; i < 120; i++) {
            assertSame(frames[i], ((int[][]) read("replayFrames"))[i]);
        }

        // Holding 4 rewinds frame by frame; 5 plays on from there.
        SoundMidlet.canvas.keyPressed(Phone.LEFT);
        Phone.frames(10);
        SoundMidlet.canvas.keyReleased(Phone.LEFT);
        Phone.frames(2);
        int rewound = (Integer) read("replayPos");
        // The key is held for 10 frames and at least 8 must be rewound, which leaves room for key
        // latency.
        assertTrue((expected - rewound + 120) % 120 >= 8);
        assertTrue(GameState.replayPaused);
        Phone.press(Phone.FIRE);
        assertFalse(GameState.replayPaused);
        Phone.frames(4);
        assertTrue((Integer) read("replayPos") != rewound);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(59);
        assertFalse(GameState.inReplay);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(60);
        Phone.frames(5);
        // Back in play, recording moves the write slot on again.
        assertNotEquals(oldest, (int) (Integer) read("replayWrite"));
    }

    /**
     * Goes to the main menu (from a match through the pause menu; from elsewhere by starting the
     * MIDlet again) and starts a quick match (row 0).
     */
    private static void startQuickMatch() throws Exception {
        int state = GameCanvas.currentState;
        // Restarts the MIDlet unless it is at the main menu (5) or in the match (59 to 61).
        if (SoundMidlet.canvas == null || state != 5 && (state < 59 || state > 61)) {
            Phone.start();
        }
        if (GameCanvas.currentState >= 59 && GameCanvas.currentState <= 61) {
            // Leave a replay, pause, then quit to the main menu (row 5), yes.
            if (GameCanvas.currentState == 61) {
                Phone.press(Phone.LEFT_SOFT);
            }
            if (GameCanvas.currentState == 60) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Phone.waitForState(59);
            // Row 5 of the pause menu quits. State 47 asks to confirm, and DOWN then fire answers
            // yes.
            for (int i = 0; i < 5; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForState(47);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        Phone.waitUntil("the main menu", () -> {
            int s = GameCanvas.currentState;
            if (s == 0 || s == 1 || s == 2 || s == 4) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentState == 5;
        });
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the match", () -> {
            // State 53 is the tip screen before the match, passed with fire.
            if (GameCanvas.currentState == 53) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentState == 60;
        });
    }

    /** Reads a private static field of GameState (the replay buffer's). */
    private static Object read(String field) {
        try {
            java.lang.reflect.Field f = GameState.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
