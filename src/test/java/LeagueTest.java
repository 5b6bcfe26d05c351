import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The three competitions of the main menu (league 8, cup 9, multi-league 10), driven by keys. A round's
 * own match is ended through the call the match engine makes at full time (the score, the result bits
 * and GameCanvas.setNextScreen(45)); everything after it (the other results, the table, the save) is
 * the game's own code.
 */
public class LeagueTest {
    private static final int LEAGUE = 2, CUP = 3, MULTI_LEAGUE = 4; // rows of the main menu

    /** League: start, play a round, the table and its order, leave, continue from the "lg" record. */
    @Test
    public void leagueRoundIsTabledSavedAndContinued() throws Exception {
        startNew(LEAGUE);
        press(Phone.FIRE); // category: league of the default country, straight to the team choice
        pressUntil(31, 37, 29);
        assertEquals(0, get("round"));

        playRound(2, 0);
        assertEquals(1, get("round"));
        short[] table = (short[]) get("standings");
        // points, won, drawn, lost, scored, conceded, difference of the player's side (entry 0)
        assertArrayEquals(new short[]{3, 1, 0, 0, 2, 0, 2}, java.util.Arrays.copyOf(table, 7));
        byte[] order = (byte[]) get("rankOrder");
        int points = 0;
        for (int n = 0; n < 20; n++) {
            points += table[n << 4];
            if (n > 0) {
                // rankOrder lists team indices best first, so each pair of neighbours must be in
                // order.
                int a = order[n - 1] << 4, b = order[n] << 4;
                // points, then goal difference, then goals scored
                assertTrue("rank " + n, table[a] > table[b] || table[a] == table[b]
                        && (table[a + 6] > table[b + 6] || table[a + 6] == table[b + 6] && table[a + 4] >= table[b + 4]));
            }
        }
        // ten matches: 3 points a win, 2 a draw
        int draws = 0;
        for (int n = 0; n < 20; n++) {
            draws += table[(n << 4) + 2];
        }
        // 20 teams play 10 matches. A win adds 3 points in all and a draw adds 2, and each drawn
        // match shows twice in column 2. Worked: 2 drawn matches give draws = 4, and 3 × 8 + 2 × 2
        // = 28 = 30 - 2.
        assertEquals(30 - draws / 2, points);
        // Bit 0 of savedCompetitions is the league save; the cup uses bit 1 (2) and the
        // multi-league bit 2 (4).
        assertEquals(1, (byte) get("savedCompetitions") & 1);

        short[] saved = table.clone();
        toMainMenu();
        down(LEAGUE);
        press(Phone.FIRE);
        // State 23, the choice of New or Continue, shows because a league save exists.
        assertEquals(23, GameCanvas.currentState);
        press(Phone.FIRE); // Continue
        Phone.waitForState(31);
        assertEquals(1, get("round"));
        short[] loaded = (short[]) get("standings");
        for (int n = 0; n < 20; n++) {
            for (int k = 0; k < 7; k++) {
                assertEquals("team " + n + " column " + k, saved[(n << 4) + k], loaded[(n << 4) + k]);
            }
        }
        assertArrayEquals(order, (byte[]) get("rankOrder"));

        // top scorers (26) early in a season, when fewer than nine players have scored
        set("playerRecords", java.util.Arrays.copyOf((int[]) get("playerRecords"), 3));
        press(Phone.FIRE);
        assertEquals(25, GameCanvas.currentState);
        press(Phone.DOWN);
        press(Phone.FIRE);
        assertEquals(26, GameCanvas.currentState);
        press(Phone.LEFT_SOFT); // the list was drawn: the frames go on and back leads to the round menu
        assertEquals(25, GameCanvas.currentState);
    }

    /** Cup: the knockout bracket pairs only the winners, a defeat ends the run and drops the save. */
    @Test
    public void cupBracketAdvancesTheWinnersAndDefeatEndsIt() throws Exception {
        startNew(CUP);
        press(Phone.DOWN);
        press(Phone.FIRE); // national cups
        press(Phone.DOWN);
        press(Phone.DOWN);
        press(Phone.FIRE); // a 16-team knockout cup
        pressUntil(30, 37, 29);
        assertEquals(1, get("competitionType"));

        playRound(1, 0);
        assertEquals(1, get("round"));
        assertEquals(2, (byte) get("savedCompetitions") & 2);
        // In the cup, standings hold 2 shorts per team; the first (team << 1) is 1 for a side
        // through this round.
        short[] saved = ((short[]) get("standings")).clone();
        toMainMenu();
        down(CUP);
        press(Phone.FIRE);
        press(Phone.FIRE); // Continue
        Phone.waitForState(30);
        assertEquals(1, get("round"));
        short[] wins = (short[]) get("standings");
        for (int team = 0; team < 16; team++) {
            assertEquals("team " + team, saved[team << 1], wins[team << 1]);
        }
        pressUntil(33, 30, 25); // the next round's fixtures
        byte[] fixtures = (byte[]) get("fixtures");
        assertEquals(8, fixtures.length);
        int winners = 0;
        for (int team = 0; team < 16; team++) {
            winners += wins[team << 1];
        }
        assertEquals(8, winners);
        for (int n = 0; n < 8; n++) {
            assertEquals("team " + fixtures[n], 1, wins[fixtures[n] << 1]);
            // the bracket: a pair comes from the same block of four
            assertEquals(fixtures[n & ~1] >> 2, fixtures[n | 1] >> 2);
        }
        // Team 0, the player's side, won and comes first in the fixtures.
        assertEquals(0, fixtures[0]);

        playRound(0, 1);
        assertEquals(51, GameCanvas.currentState);
        assertTrue((Boolean) get("eliminated"));
        // The defeat clears bit 1, the cup save.
        assertEquals(0, (byte) get("savedCompetitions") & 2);
    }

    /** Multi-league: winning division 2 promotes the side, finishing last in division 1 relegates it. */
    @Test
    public void multiLeaguePromotesAndRelegates() throws Exception {
        startNew(MULTI_LEAGUE);
        press(Phone.FIRE);
        pressUntil(31, 37, 29);
        assertFalse((Boolean) get("firstDivision"));
        // teamEntries holds 3 ints per team (n * 3), and otherDivision holds one int per team.
        int[] before = ((int[]) get("teamEntries")).clone();
        int[] reserves = ((int[]) get("otherDivision")).clone();

        set("round", 8); // the last round of the season
        playRound(6, 0);
        assertEquals(9, get("round"));
        assertEquals(4, (byte) get("savedCompetitions") & 4);
        assertEquals(51, GameCanvas.currentState);
        // leave at the end of the season and continue from the "ml" record
        press(Phone.UP);
        press(Phone.FIRE); // main menu
        Phone.waitForState(5);
        down(MULTI_LEAGUE);
        press(Phone.FIRE);
        press(Phone.FIRE); // Continue
        Phone.waitForState(51);
        assertFalse((Boolean) get("firstDivision"));
        assertArrayEquals(reserves, (int[]) get("otherDivision"));
        // rankOrder[1] is the runner-up's index; that team goes up with the player's side.
        byte second = ((byte[]) get("rankOrder"))[1];
        press(Phone.FIRE); // next season
        Phone.waitForState(31);
        assertTrue((Boolean) get("firstDivision"));
        assertEquals(0, get("round"));
        int[] after = (int[]) get("teamEntries");
        // the player's side and the runner-up go up, the others of division 1 come in
        for (int n = 0; n < 10; n++) {
            // Worked: with the runner-up at index 4, entries 0 and 4 keep their teamEntries and
            // the other eight come from reserves.
            int expected = n == 0 || n == second ? before[n * 3] : reserves[n];
            assertEquals("team " + n, expected, after[n * 3]);
        }

        set("round", 8);
        playRound(0, 6);
        assertEquals(51, GameCanvas.currentState);
        // After 0-6 in the last round, the player's side (0) is last of ten.
        assertEquals(0, ((byte[]) get("rankOrder"))[9]);
        press(Phone.FIRE);
        Phone.waitForState(31);
        assertFalse((Boolean) get("firstDivision"));
        assertNotEquals(-1, get("gameMode"));
    }

    // ---- helpers ----

    /** Plays the round's match: kick-off from the fixtures, the result as full time gives it, then Continue. */
    private static void playRound(int home, int away) throws Exception {
        // At most 12 fire presses through the pre-match screens, stopping on state 6 or on the
        // match (60).
        for (int i = 0; i < 12 && GameCanvas.currentState != 6 && GameCanvas.currentState != 60; i++) {
            press(Phone.FIRE); // fixtures 33, kit 38, pre-match 39, tip 53
        }
        Phone.waitForState(60);
        Phone.frames(5);
        // These are the values the engine sets at full time: resultFlags 0 is a home win, 1 an
        // away win and 2 a draw.
        GameState.scores[0] = home;
        GameState.scores[1] = away;
        GameState.resultFlags = home > away ? 0 : home < away ? 1 : 2;
        GameCanvas.setNextScreen(45);
        Phone.waitForState(45);
        press(Phone.FIRE);
        Phone.waitForState(48);
        press(Phone.FIRE); // Continue: records the round
        // Presses fire on 49 and 50, waits on 48 and 54, and returns on any other state, with 12
        // tries at most.
        for (int i = 0; i < 12; i++) {
            int s = GameCanvas.currentState;
            if (s == 49 || s == 50) {
                press(Phone.FIRE);
            } else if (s == 48 || s == 54) {
                Phone.frames(2);
            } else {
                return;
            }
        }
    }

    private static void startNew(int row) throws Exception {
        toMainMenu();
        down(row);
        press(Phone.FIRE);
        // A save brings up state 23; UP to New and fire delete it, so each test starts afresh.
        if (GameCanvas.currentState == 23) {
            press(Phone.UP); // New: deletes the save
            press(Phone.FIRE);
        }
        assertEquals(22, GameCanvas.currentState);
        press(Phone.FIRE);
        assertEquals(24, GameCanvas.currentState);
    }

    private static void toMainMenu() throws Exception {
        if (SoundMidlet.canvas == null) {
            Phone.start();
        }
        // At most 40 steps: fire past the start-up screens, wait through 63, 3, 6 and negative
        // states, back out with LEFT_SOFT ten times, then force screen 5.
        for (int i = 0; i < 40 && GameCanvas.currentState != 5; i++) {
            int s = GameCanvas.currentState;
            if (s == 0 || s == 1 || s == 2 || s == 4) {
                press(Phone.FIRE);
            } else if (s == 63 || s == 3 || s == 6 || s < 0) {
                Phone.frames(5);
            } else if (i < 10) {
                press(Phone.LEFT_SOFT);
            } else {
                GameCanvas.setNextScreen(5);
                Phone.frames(3);
            }
        }
        Phone.waitForState(5);
    }

    private static void down(int n) {
        for (int i = 0; i < n; i++) {
            press(Phone.DOWN);
        }
    }

    /** Presses fire while the state is one of those passed through, until the target shows. */
    private static void pressUntil(int target, int... through) {
        for (int i = 0; i < 10 && GameCanvas.currentState != target; i++) {
            int s = GameCanvas.currentState;
            boolean known = false;
            for (int t : through) {
                known |= s == t;
            }
            // Fails at once on an unexpected screen instead of pressing fire on it.
            assertTrue("state " + s + " on the way to " + target, known);
            press(Phone.FIRE);
        }
        Phone.waitForState(target);
    }

    private static void press(int key) {
        Phone.press(key);
        // Two frames after each key let the state change show before it is read.
        Phone.frames(2);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
