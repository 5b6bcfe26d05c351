import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The extra modes of the main menu (287 → 11): training (132, mode 34) and the penalty shoot-out (222, mode 35). */
public class ModesTest {

    @Test
    public void trainingSetsItsOpponentsAndHintsAndQuitsToTheMenu() throws Exception {
        chooseExtraMode(132, 1);
        // One team only: its settings come next.
        Phone.waitForState(12);
        Phone.frames(2);
        // The rows are the menu's label numbers, in order.
        assertEquals("108 48 12 218 152", Phone.rows());
        Phone.pick(218);
        // From a known value: an earlier training in this JVM leaves its own.
        GameCanvas.trainingOpponents = 0;
        // From 0, three presses right give the 3 opponents checked once play starts.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.pick(152);
        // Hints start from 1 so that one press right must give 2.
        GameCanvas.options[15][0] = 1;
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.options[15][0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(60);
        assertEquals(34, GameCanvas.gameMode);
        // Ten frames for the opponent count to take effect on the pitch.
        Phone.frames(10);
        assertEquals(3, opponents());
        // Its own pause menu: opponents and hints can be changed in play, and the match resumes with them.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(59);
        Phone.frames(2);
        assertEquals("245 218 152 258 238 12 48 195 116", Phone.rows());
        Phone.pick(218);
        // Two more presses from 3 give 5 opponents.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(60);
        Phone.frames(10);
        assertEquals(5, opponents());
        quitToMenu();
    }

    @Test
    public void theTipsTrainingStartsTheRealMatch() throws Exception {
        toMainMenu();
        // With tipShown 0 the tip (53) is shown before the match.
        setTipShown(0);
        Phone.pick(164);
        Phone.press(Phone.FIRE);
        Phone.waitForState(53);
        Phone.frames(2);
        // Row 294 of the tip starts training (mode 34) instead of the match.
        Phone.pick(294);
        Phone.press(Phone.FIRE);
        Phone.waitForState(60);
        assertEquals(34, GameCanvas.gameMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(59);
        Phone.frames(2);
        // Training reached from the tip has one row more, 256, which starts the real match (mode
        // 6) with all 11 away players.
        assertEquals("245 256 218 152 258 238 12 48 195 116", Phone.rows());
        Phone.pick(256);
        Phone.press(Phone.FIRE);
        Phone.waitForState(60);
        assertEquals(6, GameCanvas.gameMode);
        Phone.frames(10);
        assertEquals(11, opponents());
        quitToMenu();
    }

    @Test
    public void shootOutRunsFromTheMenuToTheResultAndBack() throws Exception {
        startShootOut();
        // The player takes the home kicks with the fire key, held and let go; the away taker shoots by himself.
        while (GameCanvas.currentState == 60) {
            Phone.waitUntil("a kick", () -> GameState.matchPhase == 12 || GameCanvas.currentState != 60);
            // Only home kicks need keys; fire is held four frames and then given 20 frames, again
            // while the kick is still waiting.
            while (GameState.matchPhase == 12 && GameState.attackingSide == 0) {
                SoundMidlet.canvas.keyPressed(Phone.FIRE);
                Phone.frames(4);
                SoundMidlet.canvas.keyReleased(Phone.FIRE);
                Phone.frames(20);
            }
            Phone.waitUntil("the kick's result", () -> GameState.matchPhase != 12);
        }
        Phone.waitForState(48);
        // Each side's shoot-out word holds a bit a kick taken of the first five (01 scored, 10 missed):
        // no side is out of reach before three kicks each.
        assertTrue(Integer.toHexString(GameState.scores[2]) + " " + Integer.toHexString(GameState.scores[3]),
                Integer.bitCount(GameState.scores[2] >> 8) >= 3 && Integer.bitCount(GameState.scores[3] >> 8) >= 3);
        // The shoot-out's result menu has three rows; 195 leads to the main menu.
        Phone.frames(2);
        assertEquals("236 280 195", Phone.rows());
        Phone.pick(195);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
    }

    @Test
    public void shootOutGoesToSuddenDeathUntilOneSideLeadsAfterEqualKicks() throws Exception {
        startShootOut();
        // Ten kicks are five for each side, taken in turn.
        for (int kick = 0; kick < 10; kick++) {
            kick(true);
        }
        // Five each, all scored: 5-5, each kick marked scored (1) in the HUD's two-bit fields.
        Phone.waitUntil("the next kick", () -> GameState.matchPhase == 12);
        // Period 5 is the shoot-out.
        assertEquals(5, GameState.matchPeriod);
        // 0x155 is 01 01 01 01 01 in binary: five kicks each marked 01, scored; the low byte, 5,
        // is the goal count.
        assertEquals(5 | 0x155 << 8, GameState.scores[2]);
        assertEquals(5 | 0x155 << 8, GameState.scores[3]);
        // Sudden death: both score, level after equal kicks, so it goes on.
        kick(true);
        kick(true);
        // Home misses: away has still to kick, so the shoot-out goes on.
        kick(false);
        // In the eleventh round, with the away keeper off the pitch, the away kick goes to the
        // first of their players on the pitch counting back from the keeper round to the last (21).
        Field round = GameState.class.getDeclaredField("shootoutRound");
        round.setAccessible(true);
        // Round index 10 is the eleventh round.
        round.setInt(null, 10);
        // Player 11 is the away keeper.
        GameState.pitchPlayers[11].outOfPlay = true;
        Phone.waitUntil("the next kick", () -> GameState.matchPhase == 12 || GameCanvas.currentState != 60);
        assertEquals(60, GameCanvas.currentState);
        assertEquals(5, GameState.matchPeriod);
        // ballChasers[1] holds the away side's taker.
        assertSame(GameState.pitchPlayers[21], GameState.ballChasers[1]);
        kick(true);
        Phone.waitForState(48);
        // Bit 0 of resultFlags set: the away side won.
        assertEquals(1, GameState.resultFlags & 1);
        Phone.frames(2);
        Phone.pick(195);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
    }

    /** The away players on the pitch (a player taken off in training is marked active). */
    private static int opponents() {
        int n = 0;
        // Indices 11 to 21 are the away side.
        for (int i = 11; i < 22; i++) {
            n += GameState.pitchPlayers[i].outOfPlay ? 0 : 1;
        }
        return n;
    }

    private static void quitToMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(59);
        Phone.frames(2);
        Phone.pick(195);
        Phone.press(Phone.FIRE);
        Phone.waitForState(47);
        Phone.frames(2);
        Phone.pick(294);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
    }

    private static void setTipShown(int value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("tipShown");
        f.setAccessible(true);
        // tipShown is a byte field, so the value is boxed as a Byte.
        f.set(null, (byte) value);
    }

    /** From the main menu, the extra modes (11), the mode with the given label and the first team of each group shown. */
    private static void chooseExtraMode(int label, int teams) throws Exception {
        toMainMenu();
        Phone.pick(287);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        Phone.pick(label);
        Phone.press(Phone.FIRE);
        // Per side, group (36) and then team (37); the right softkey takes the first shown.
        for (int side = 0; side < teams; side++) {
            Phone.waitForState(36);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(37);
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    private static void startShootOut() throws Exception {
        chooseExtraMode(222, 2);
        // The shoot-out goes on through kits (38) and settings (12).
        Phone.waitForState(38);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(60);
        assertEquals(35, GameCanvas.gameMode);
    }

    /**
     * Lets the engine set up the next kick (its play state 12) and ends it, before the taker shoots,
     * with the ball in the net or past the line beside the goal.
     */
    private static void kick(boolean goal) {
        Phone.waitUntil("a kick", () -> GameState.matchPhase == 12 || GameCanvas.currentState != 60);
        // Three frames so the engine has set the kick up before the ball is moved.
        Phone.frames(3);
        if (goal) {
            // Home attacks the +x goal, away the -x goal; y 0 is in the net, y 5000 beside the
            // goal.
            TrackCamera.placeBall(GameState.attackingSide == 0 ? 13700 : -13700, 0, 0, false);
        } else {
            TrackCamera.placeBall(GameState.attackingSide == 0 ? 13700 : -13700, 5000, 0, false);
        }
        Phone.waitUntil("the kick's result", () -> GameState.matchPhase != 12);
    }

    /**
     * Starts the MIDlet again and goes on to the main menu, whatever the saved settings. The old
     * MIDlet's canvas was hidden, which left the shared pause screen up: the right softkey closes it.
     */
    private static void toMainMenu() throws Exception {
        // Unlike the helper of MatchTest, this one always starts the MIDlet again.
        Phone.start();
        Phone.waitUntil("the main menu", () -> {
            int s = GameCanvas.currentState;
            if (paused()) {
                SoundMidlet.canvas.keyPressed(Phone.RIGHT_SOFT);
                Phone.sleep(200);
                SoundMidlet.canvas.keyReleased(Phone.RIGHT_SOFT);
            } else if (s == 0 || s == 1 || s == 2 || s == 4) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentState == 5;
        });
        Phone.frames(2);
    }

    private static boolean paused() {
        try {
            return (Boolean) Phone.field("paused");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
