import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class OptionsTest {
    /**
     * nanoTime makes the directory new for each run; each test's child JVMs share one
     * subdirectory, so every run sees the saves of the run before.
     */
    private static final File TMP = new File(System.getProperty("java.io.tmpdir"), "options-" + System.nanoTime());

    /**
     * Options and start (#7): match length, radar and language changed in Options (13, 58) are saved in
     * "cnf" and read back on the next start, which skips the first-run prompts; so is the radar changed in
     * the in-game options of a quick match (14); a new MIDlet-Version
     * wipes the saves and asks them again. Settings: length, difficulty, radar, controls, aim, language.
     */
    @Test
    public void optionsAreSavedAndReadBackAndANewVersionWipesThem() throws Exception {
        File home = new File(TMP, "options");
        // The answer reads "states | settings | flags | log", where settings are length,
        // difficulty, radar, controls, aim and language.
        assertEquals("63 3 0 2 1 4 5 13 58 13 5 | 1 1 2 1 1 2 | 0/0 | title 12,", child(home, "", "options"));
        // read back on the next start; the in-game options (59 → 14) save too
        assertEquals("63 3 1 4 5 53 6 60 59 14 59 | 1 1 1 1 1 2 | 0/0 | title 12, read 1 1 2 1 1 2, radar 1",
                child(home, "", "ingame"));
        // Once saves exist, the start goes 63 3 1 4 5: the prompts 0 and 2 are skipped.
        assertEquals("63 3 1 4 5 | 1 1 1 1 1 2 | 0/0 | title 12,", child(home, "", "menu"));
        // MicroEmulator takes the last of two MIDlet-Version lines of the JAD
        assertEquals("63 3 0 2 1 4 5 | 2 1 1 1 1 0 | 0/0 | title 12,", child(home, "MIDlet-Version: 2.0.0", "menu"));
    }

    /**
     * Trophies: checkAchievements' awards (first win, three-goal win, hat-trick, competition won, top
     * difficulty, bonus team; unlockFlags) and the trophy of the won competition (achievementFlags, state
     * 49) are saved and kept over a restart; reset progress (56 → 57) clears both for good.
     */
    @Test
    public void trophiesAreAwardedKeptAndReset() throws Exception {
        File home = new File(TMP, "trophies");
        // The order of the runs matters: each reads the flags the one before saved.
        assertEquals("63 3 0 2 1 4 5 13 50 13 50 13 49 13 55 13 5 | 2 3 1 1 1 0 | 1f0001/1 | title 12, none 0/0, "
                + "win+hat-trick a0000/0, 3-goal win e0000/0, league won 1f0001/1, room 0", child(home, "", "award"));
        assertEquals("63 3 1 4 5 | 2 3 1 1 1 0 | 1f0001/1 | title 12,", child(home, "", "menu"));
        assertEquals("63 3 1 4 5 13 56 57 13 5 | 2 3 1 1 1 0 | 0/0 | title 12, reset 0/0", child(home, "", "reset"));
        assertEquals("63 3 1 4 5 | 2 3 1 1 1 0 | 0/0 | title 12,", child(home, "", "menu"));
    }

    /** Quit: main menu → 21 → Yes → 62 ends the MIDlet through notifyDestroyed: no frame runs after it. */
    @Test
    public void quitEndsTheMidlet() throws Exception {
        assertEquals("63 3 0 2 1 4 5 21 62 | ended, frames 0", child(new File(TMP, "quit"), "", "quit"));
    }

    /**
     * Music: the title asks for its track 12; with sound off a screen's request asks for nothing, with
     * sound on the option row asks for track 0 and the back key for track 1 (SoundMidlet.currentTrack); while
     * the match is paused (GameState.paused) nothing is asked for.
     */
    @Test
    public void musicFollowsTheSoundOption() throws Exception {
        assertEquals("63 3 0 2 1 4 5 13 5 13 5 13 5 | 2 1 1 1 1 0 | 0/0 | title 12, off none, on 0, back 1, paused 0",
                child(new File(TMP, "music"), "", "music"));
    }

    /** Help (15: modes 16, controls 40 (pages of control scheme 1), how to play 17) and About (18): their pages go round and back. */
    @Test
    public void helpAndAboutPagesGoRound() throws Exception {
        assertEquals("63 3 0 2 1 4 5 15 16 15 40 15 17 15 5 18 5 | 2 1 1 1 1 0 | 0/0 | title 12, 16:6 40:4 17:5 18:9",
                child(new File(TMP, "help"), "", "help"));
    }

    // --- child JVMs: the same saves (HOME), a JAD of our own ---

    /** Runs the MIDlet in a new JVM with the saves of HOME; answers "states | settings". */
    private static String child(File home, String jadLine, String script) throws Exception {
        String s = Phone.run(home, "OptionsTest", jadLine, script);
        // Only the last "states:" line counts; the answer is its text after the seven-character
        // prefix, up to the end of that line. Without one, the whole output is returned, so it
        // shows in the failed assertion.
        int at = s.lastIndexOf("states:");
        return at < 0 ? s : s.substring(at + 7, s.indexOf('\n', at)).trim();
    }

    private static final StringBuilder seen = new StringBuilder(), log = new StringBuilder();

    private static void watch() {
        Thread t = new Thread(() -> {
            // A first "last" of -2 makes the first state always recorded; negative states are left
            // out.
            for (int last = -2; ; Phone.sleep(2)) {
                int s = GameCanvas.currentState;
                if (s != last && s >= 0) {
                    synchronized (seen) {
                        seen.append(' ').append(s);
                    }
                    last = s;
                }
            }
        });
        // A daemon thread keeps no JVM alive by itself.
        t.setDaemon(true);
        t.start();
    }

    /** From the start to the main menu, answering the first-run prompts with fire. */
    private static void toMainMenu() {
        while (GameCanvas.currentState != 5) {
            int s = GameCanvas.currentState;
            // The log is empty only the first time the title shows, so its track is logged once.
            if (s == 4 && log.length() == 0) {
                Phone.frames(3);
                log.append("title ").append(field(SoundMidlet.class, "currentTrack")).append(", ");
            }
            if (s == 0 || s == 2 || s == 1 || s == 4) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1);
            }
        }
        Phone.frames(3);
    }

    /** Moves the menu cursor down to the row leading to the given state and confirms it. */
    private static void choose(int target) {
        // activeRows holds three ints per row, the third being the state the row leads to; at most
        // 20 presses.
        for (int i = 0; i < 20 && rows()[sel() * 3 + 2] != target; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(target);
        Phone.frames(3);
    }

    private static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets up a match result and runs checkAchievements on the canvas' own thread, as its caller does. */
    private static void award(int[] scores, Match[] scorers, boolean finalCheck) {
        // Only the two match scores are copied; the shoot-out words past them are left as they
        // are.
        System.arraycopy(scores, 0, GameState.scores, 0, 2);
        GameState.scorers = scorers;
        boolean[] done = {false};
        // callSerially runs the check on the display's thread; the caller waits until it has run.
        SoundMidlet.display.callSerially(() -> {
            try {
                java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("checkAchievements", boolean.class);
                m.setAccessible(true);
                m.invoke(null, finalCheck);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            done[0] = true;
        });
        Phone.waitUntil("checkAchievements", () -> done[0]);
    }

    private static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String flags() {
        // The casts follow the field types: unlockFlags is an int, achievementFlags a short.
        return Integer.toHexString((Integer) field(GameCanvas.class, "unlockFlags")) + "/"
                + Integer.toHexString((Short) field(GameCanvas.class, "achievementFlags"));
    }

    private static int sel() {
        return (Integer) field(GameCanvas.class, "selectedIndex");
    }

    private static int[] rows() {
        return (int[]) field(GameCanvas.class, "activeRows");
    }

    private static String settings() {
        int[][] o = GameCanvas.options;
        return o[0][0] + " " + o[1][0] + " " + o[3][0] + " " + o[4][0] + " " + o[5][0] + " "
                + field(GameCanvas.class, "language");
    }

    /**
     * Any failure still prints the states seen, and exit code 0, so the parent test gets the line
     * to compare.
     */
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (Throwable e) {
            System.out.println("states:" + seen + " | " + e);
        }
        // System.exit ends the JVM whatever threads of the MIDlet are still running.
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        // An empty first argument starts with the default JAD; any other is added to it as a JAD
        // line.
        if (args[0].length() > 0) {
            Phone.start(args[0]);
        } else {
            Phone.start();
        }
        watch();
        toMainMenu();
        switch (args[1]) {
            case "options":
                choose(13);
                // match length: the shorter one; radar: off
                Phone.press(Phone.LEFT);
                for (int i = 0; i < 3; i++) {
                    Phone.press(Phone.DOWN);
                }
                Phone.press(Phone.RIGHT);
                choose(58);
                // Two presses down pick language 2, the last figure read back in "1 1 2 1 1 2".
                Phone.press(Phone.DOWN);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                Phone.waitForState(13);
                Phone.frames(3);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                break;
            case "quit":
                choose(21);
                Phone.press(Phone.DOWN);
                // The MIDlet ends on the frame after the press: no frame is left to release the key.
                SoundMidlet.canvas.keyPressed(Phone.FIRE);
                Phone.waitForState(62);
                Object midlet = field(GameCanvas.class, "midlet");
                // The MIDlet has ended once MicroEmulator no longer holds a context for it.
                Phone.waitUntil("the MIDlet's end", () -> org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null);
                int frame = GameCanvas.frameCount;
                // Any frame counted in these 500 ms would show the MIDlet still running.
                Phone.sleep(500);
                System.out.println("states:" + seen + " | ended, frames " + (GameCanvas.frameCount - frame));
                // It exits here, so the summary line at the end is never printed for this script.
                System.exit(0);
                break;
            case "award":
                // checkAchievements runs on leaving the post-match menu; the options menu stands in
                // for it here, as leaving it changes nothing but saving.
                choose(13);
                Match p = new Match(0), r = new Match(0), q = new Match(0);
                // Only q is set to the away side.
                q.side = 1;
                // another home scorer in between breaks a hat-trick; a draw is no win: nothing
                award(new int[]{1, 1}, new Match[]{p, r, p, p, null}, false);
                log.append("none ").append(flags());
                // an away goal in between does not break it; a win by two is not a three-goal win
                award(new int[]{3, 1}, new Match[]{p, q, p, p, null}, false);
                Phone.waitForState(50);
                log.append(", win+hat-trick ").append(flags());
                Phone.press(Phone.FIRE);
                Phone.waitForState(13);
                // No scorers: only the score counts.
                award(new int[]{4, 1}, new Match[]{null}, false);
                Phone.waitForState(50);
                log.append(", 3-goal win ").append(flags());
                Phone.press(Phone.FIRE);
                Phone.waitForState(13);
                // a league (competition 7) won on the top difficulty: its trophy (state 49) and bonus team
                GameCanvas.gameMode = 8;
                set("competitionType", 7);
                set("rankOrder", new byte[]{0, 1});
                // Difficulty 3 is the top difficulty the award needs.
                GameCanvas.options[1][0] = 3;
                award(new int[]{0, 0}, new Match[]{null}, true);
                Phone.waitForState(49);
                // Up to four presses to get past the trophy screens back to the options menu.
                for (int i = 0; i < 4 && GameCanvas.currentState != 13; i++) {
                    Phone.press(Phone.FIRE);
                }
                Phone.waitForState(13);
                log.append(", league won ").append(flags());
                // the trophy room shows the 15 trophies, right goes round them
                choose(55);
                // Fifteen presses right on 15 trophies come back to the first, subSelection 0.
                for (int i = 0; i < 15; i++) {
                    Phone.press(Phone.RIGHT);
                }
                log.append(", room ").append(field(GameCanvas.class, "subSelection"));
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(13);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                break;
            case "reset":
                choose(13);
                choose(56);
                // The second row of the prompt confirms the reset (57).
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                Phone.waitForState(57);
                Phone.waitForState(13);
                log.append("reset ").append(flags());
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                break;
            case "ingame":
                log.append("read ").append(settings()).append(", ");
                // quick match (first row), through the first-match tip 53
                Phone.press(Phone.FIRE);
                // Up to 400 frames, with the tip answered with fire when it shows.
                for (int i = 0; i < 400 && GameCanvas.currentState != 60; i++) {
                    if (GameCanvas.currentState == 53) {
                        Phone.press(Phone.FIRE);
                    }
                    Phone.frames(1);
                }
                Phone.waitForState(60);
                Phone.frames(20);
                Phone.press(Phone.RIGHT_SOFT);
                Phone.waitForState(59);
                Phone.frames(3);
                choose(14);
                // Down to the radar row; one press right gives the radar 1 logged.
                Phone.press(Phone.DOWN);
                Phone.press(Phone.RIGHT);
                log.append("radar ").append(GameCanvas.options[3][0]);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(59);
                break;
            case "music":
                choose(13);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.DOWN);
                // sound off: the back key asks for no track
                Phone.press(Phone.RIGHT);
                Object before = field(SoundMidlet.class, "currentTrack");
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                log.append("off ").append(before.equals(field(SoundMidlet.class, "currentTrack")) ? "none" : "asked");
                // sound on again: the option row asks for track 0, the back key for track 1
                choose(13);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.LEFT);
                log.append(", on ").append(field(SoundMidlet.class, "currentTrack"));
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                log.append(", back ").append(field(SoundMidlet.class, "currentTrack"));
                // while the match is paused, the same request asks for nothing
                choose(13);
                // paused is set only around the back press, and cleared before the next screen.
                GameState.paused = true;
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                GameState.paused = false;
                log.append(", paused ").append(field(SoundMidlet.class, "currentTrack"));
                break;
            case "help":
                choose(15);
                for (int page : new int[]{16, 40, 17}) {
                    choose(page);
                    if (page == 40) {
                        // the second row: the pages of the scheme shown in the first
                        Phone.press(Phone.DOWN);
                    }
                    // Presses are counted until the page option is 1 again, the first page; 30 at
                    // most.
                    int pages = 0;
                    do {
                        Phone.press(Phone.RIGHT);
                        pages++;
                    } while (pages < 30 && (GameCanvas.options[page == 16 ? 7 : page == 17 ? 9 : 6][0] != 1
                            || page == 40 && (Integer) field(GameCanvas.class, "subSelection") != 0));
                    log.append(page).append(':').append(pages).append(' ');
                    Phone.press(Phone.LEFT_SOFT);
                    Phone.waitForState(15);
                }
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                choose(18);
                int pages = 0;
                do {
                    Phone.press(Phone.RIGHT);
                    pages++;
                } while (pages < 30 && ((Integer) field(GameCanvas.class, "subSelection") != 0
                        || (Integer) field(GameCanvas.class, "listStart") != 0));
                log.append(18).append(':').append(pages);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                break;
            default:
                break;
        }
        Phone.frames(3);
        // This is the one line child() reads back.
        System.out.println("states:" + seen + " | " + settings() + " | " + flags() + " | " + log);
        System.exit(0);
    }
}
