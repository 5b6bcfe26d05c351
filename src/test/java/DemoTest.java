import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The demo and upsell JAD properties. GameCanvas's constructor only ever sets its static demo and
 * upsell flags, as on a phone where each start is a new VM, so each case runs in a child JVM of its
 * own: a flag set here would otherwise stay set for the tests that follow in this JVM.
 */
public class DemoTest {
    private static final String BUY = "http://buy.example/", MORE = "http://more.example/";

    @Test
    public void demoLocksAllButTheFriendlyAndStopsAtHalfTime() throws Exception {
        String out = child("demo", "ms-demoMode: 2", "ms-demoUrl: " + BUY);
        // Buy on top; quick match, league, cup, multi-league and the extra modes locked; no more-games row.
        assertTrue(out, out.contains("menu: 138 164x 198 180x 98x 271x 287x 219 151 0 113 | down at 198 | down at 219"));
        assertTrue(out, out.contains("options: 135x 108x 258 238 12x 48 167 134x 112x"));
        assertTrue(out, out.contains("friendly: 135x 108x 12x 48 293x 117x 260x | length 1"));
        assertTrue(out, out.contains("teams: highest 5"));
        // At the first interval Buy comes first, continue and team management are locked.
        assertTrue(out, out.contains("interval: 138 269x 118x 196 143 195 115 | down at 196 | buy stays 44"));
        assertTrue(out, out.contains("device handle the following URL: " + BUY));
    }

    @Test
    public void upsellShowsTheMoreGamesRow() throws Exception {
        String out = child("upsell", "ms-upsell: 2", "ms-upsellUrl: " + MORE);
        // Without the demo property no row is locked: two presses down go from the quick match to the league.
        assertTrue(out, out.contains("menu: 164x 198 180x 98x 271x 287x 219 151 140 0 113 | down at 180 | more stays 5"));
        assertTrue(out, out.contains("device handle the following URL: " + MORE));
    }

    @Test
    public void withoutTheirUrlsBuyAndMoreGamesShowTheirPages() throws Exception {
        // Mode 1 drops the URL; demo and upsell together drop the quick-match row.
        String out = child("pages", "ms-demoMode: 1", "ms-demoUrl: " + BUY, "ms-upsell: 1", "ms-upsellUrl: " + MORE);
        assertTrue(out, out.contains("menu: 138 198 180x 98x 271x 287x 219 151 140 0 113 | buy 19 | more 20"));
        // With mode 1 no URL is handed on; Buy and More games open states 19 and 20 instead.
        assertTrue(out, !out.contains("device handle the following URL"));
    }

    /** Runs the scenario in a new JVM on a phone the game never ran on. */
    private static String child(String scenario, String... jad) throws Exception {
        String[] args = new String[2 + jad.length];
        args[0] = "DemoTest";
        args[1] = scenario;
        System.arraycopy(jad, 0, args, 2, jad.length);
        // A directory named by System.nanoTime is new for each run, so no saved data from an
        // earlier run is found.
        return Phone.run(new File(System.getProperty("java.io.tmpdir"), "phone-" + System.nanoTime()), args);
    }

    /** The child JVM: starts the MIDlet with the JAD lines given and prints what the player meets. */
    public static void main(String[] args) throws Exception {
        String[] jad = new String[args.length - 1];
        System.arraycopy(args, 1, jad, 0, jad.length);
        Phone.start(jad);
        // The start-up screens 0, 2, 1 and 4 each wait for fire before the main menu (5).
        for (int s : new int[]{0, 2, 1, 4}) {
            Phone.waitForState(s);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForState(5);
        Phone.frames(2);
        StringBuilder menu = new StringBuilder("menu: " + Phone.rows());
        if (args[0].equals("demo")) {
            Phone.press(Phone.DOWN);
            menu.append(" | down at ").append(Phone.row());
            Phone.press(Phone.DOWN);
            menu.append(" | down at ").append(Phone.row());
            System.out.println(menu);
            Phone.press(Phone.FIRE);
            Phone.waitForState(13);
            Phone.frames(2);
            System.out.println("options: " + Phone.rows());
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForState(5);
            Phone.pick(198);
            Phone.press(Phone.FIRE);
            Phone.waitForState(22);
            Phone.frames(2);
            // options[0][0] is the friendly's match length, which the demo fixes at 1.
            System.out.println("friendly: " + Phone.rows() + " | length " + GameCanvas.options[0][0]);
            Phone.press(Phone.RIGHT_SOFT);
            int highest = 0;
            for (int side = 0; side < 2; side++) {
                Phone.waitForState(36);
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForState(37);
                // Eight presses right try to run past the end of the list; the highest
                // selectedIndex reached on either side is the demo's limit.
                for (int i = 0; i < 8; i++) {
                    Phone.press(Phone.RIGHT);
                    highest = Math.max(highest, (Integer) Phone.field("selectedIndex"));
                }
                Phone.press(Phone.RIGHT_SOFT);
            }
            System.out.println("teams: highest " + highest);
            Phone.waitForState(38);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(39);
            Phone.press(Phone.FIRE);
            Phone.waitForState(60);
            // The match engine ends the first half so (GameState's period 0): title 149, row 269.
            GameCanvas.intervalTitleId = 149;
            GameCanvas.nextPeriodLabel = 269;
            GameCanvas.setNextScreen(44);
            Phone.waitForState(44);
            Phone.frames(2);
            StringBuilder wall = new StringBuilder("interval: " + Phone.rows());
            Phone.press(Phone.DOWN);
            wall.append(" | down at ").append(Phone.row());
            // UP goes back to Buy. With a URL given, fire hands that URL on and the screen stays
            // at 44.
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.frames(5);
            System.out.println(wall.append(" | buy stays ").append(GameCanvas.currentState));
        } else if (args[0].equals("upsell")) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            menu.append(" | down at ").append(Phone.row());
            Phone.pick(140);
            Phone.press(Phone.FIRE);
            Phone.frames(5);
            System.out.println(menu.append(" | more stays ").append(GameCanvas.currentState));
        } else {
            Phone.pick(138);
            Phone.press(Phone.FIRE);
            Phone.waitForState(19);
            menu.append(" | buy 19");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForState(5);
            Phone.pick(140);
            Phone.press(Phone.FIRE);
            Phone.waitForState(20);
            System.out.println(menu.append(" | more 20"));
        }
        // System.exit ends the child JVM even while the MIDlet's threads still run.
        System.exit(0);
    }
}
