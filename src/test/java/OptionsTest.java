import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class OptionsTest {
    private static final File HOME = new File(System.getProperty("java.io.tmpdir"), "options-" + System.nanoTime());

    /** Start: an option and the language changed in Options are read back on the next start. */
    @Test
    public void optionsAreSavedAndReadBackOnTheNextStart() throws Exception {
        String first = child("", "options");
        assertEquals("63 3 0 2 1 4 5 13 58 13 5 | 1 1 2 1 1 2", first);
        assertEquals("63 3 1 4 5 | 1 1 2 1 1 2", child("", "menu"));
    }

    // --- child JVMs: the same saves (HOME), a JAD of our own ---

    /** Runs the MIDlet in a new JVM with the saves of HOME; answers "states | settings". */
    private static String child(String jadLine, String script) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dphone.home=" + HOME.getPath(),
                "OptionsTest", jadLine, script).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = p.getInputStream().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        p.waitFor();
        String s = out.toString("UTF-8");
        int at = s.lastIndexOf("states:");
        return at < 0 ? s : s.substring(at + 7).trim();
    }

    private static final StringBuilder seen = new StringBuilder();

    private static void watch() {
        Thread t = new Thread(() -> {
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
        t.setDaemon(true);
        t.start();
    }

    /** From the start to the main menu, answering the first-run prompts with fire. */
    private static void toMainMenu() {
        while (GameCanvas.currentState != 5) {
            int s = GameCanvas.currentState;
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

    public static void main(String[] args) throws Exception {
        System.setProperty("phone.home", System.getProperty("phone.home"));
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
                Phone.press(Phone.DOWN);
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                Phone.waitForState(13);
                Phone.frames(3);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitForState(5);
                break;
            default:
                break;
        }
        Phone.frames(3);
        System.out.println("states:" + seen + " | " + settings());
        System.exit(0);
    }
}
