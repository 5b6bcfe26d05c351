import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: starts SoundMidlet the way the host does, in MicroEmulator without a window, presses
 * keys on its canvas and waits for the game's state.
 */
final class Phone {
    static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    /**
     * A new folder for each JVM unless phone.home is given, which is how a restarted JVM shares
     * the saves of the one that started it.
     */
    private static final File HOME = new File(System.getProperty("phone.home",
            new File(System.getProperty("java.io.tmpdir"), "phone-" + System.nanoTime()).getPath()));

    static {
        // The file record stores live under the emulator's configuration folder in user.home: a
        // fresh folder a test JVM keeps the saves between two starts of the MIDlet and no longer.
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts the MIDlet with the suite's properties and the extra JAD lines given. */
    static void start(String... jadLines) throws IOException {
        File jad = File.createTempFile("suite", ".jad", HOME);
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Football,,SoundMidlet\nMIDlet-Name: Football\nMIDlet-Vendor: Football\n"
                    + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        final String[] args = {"--usesystemclassloader", "--resizableDevice", "352", "416", "--rms", "file",
                "--propertiesjad", jad.getPath(), "SoundMidlet"};
        // The canvas of an earlier start in this JVM must not count, so only a different canvas
        // ends the wait below.
        GameCanvas before = SoundMidlet.canvas;
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args), "host");
        // A daemon thread does not keep the JVM alive once the test is over.
        host.setDaemon(true);
        host.start();
        waitUntil("the MIDlet's canvas", () -> SoundMidlet.canvas != null && SoundMidlet.canvas != before);
    }

    interface Check {
        boolean done();
    }

    static void waitUntil(String what, Check check) {
        // Every wait gives up after 30 seconds and names the state the game was in.
        long end = System.currentTimeMillis() + 30000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            }
            sleep(5);
        }
    }

    static void waitForState(int state) {
        waitUntil("state " + state, () -> GameCanvas.currentState == state);
    }

    /** Lets the given number of frames run. */
    static void frames(int n) {
        int end = GameCanvas.frameCount + n;
        // Comparing the difference instead of the counts keeps working when frameCount overflows
        // past the largest int.
        waitUntil(n + " frames", () -> GameCanvas.frameCount - end >= 0);
    }

    /** Presses and releases a key, a frame apart, as a thumb does. */
    static void press(int keyCode) {
        SoundMidlet.canvas.keyPressed(keyCode);
        frames(2);
        SoundMidlet.canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Starts the MIDlet again in a new JVM, as the phone does after the player left the game, with the
     * saves of this one, and answers the states that it went through until it showed the given one.
     */
    static String restart(int until) throws Exception {
        return startIn(HOME, until);
    }

    /** The same, with the saves in the given folder: a new folder is a phone the game never ran on. */
    static String startIn(File home, int until) throws Exception {
        String out = run(home, "Phone", Integer.toString(until));
        int at = out.lastIndexOf("states:");
        // Seven is the length of "states:"; without the marker the whole output comes back, so a
        // failing child shows its error.
        return at < 0 ? out : out.substring(at + 7, out.indexOf('\n', at)).trim();
    }

    /** Runs the main of a test class in a new JVM with the saves in the given folder; answers what it printed. */
    static String run(File home, String... mainAndArgs) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dphone.home=" + home.getPath()));
        cmd.addAll(java.util.Arrays.asList(mainAndArgs));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waiting, so a child that fills the pipe never
        // blocks.
        String out = new String(readAll(p.getInputStream()), "UTF-8");
        p.waitFor();
        return out;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The restarted JVM: starts the MIDlet, presses fire on each screen, prints the states seen. */
    public static void main(String[] args) throws Exception {
        int until = Integer.parseInt(args[0]);
        start();
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 30000;
        // Starting at -2 makes the first state seen always count; negative states are never
        // recorded.
        for (int last = -2; last != until && System.currentTimeMillis() < end; sleep(5)) {
            int state = GameCanvas.currentState;
            if (state != last && state >= 0) {
                seen.append(' ').append(state);
                last = state;
                // Fire is not pressed on the state waited for, nor on 3, 63 and 6, which the game
                // leaves by itself.
                if (state != until && state != 3 && state != 63 && state != 6) {
                    press(FIRE);
                }
            }
        }
        System.out.println("states:" + seen);
        // exit ends the JVM even while other threads still run.
        System.exit(0);
    }

    /** Moves the cursor down to the row with the given label. */
    static void pick(int label) throws Exception {
        // At most twelve presses, so a missing label fails instead of looping.
        for (int i = 0; i < 12 && row() != label; i++) {
            press(DOWN);
        }
        if (row() != label) {
            throw new AssertionError("no row " + label + " in " + rows());
        }
    }

    static int row() throws Exception {
        // Each row takes three ints in activeRows, the first being its label.
        return ((int[]) field("activeRows"))[(Integer) field("selectedIndex") * 3];
    }

    /** The rows of the menu on screen by label, one locked in the demo marked x. */
    static String rows() throws Exception {
        int[] r = (int[]) field("activeRows");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < r.length; i += 3) {
            b.append(i == 0 ? "" : " ").append(r[i]).append(r[i + 1] < 0 ? "x" : "");
        }
        return b.toString();
    }

    /** A field of the canvas that it keeps to itself. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields can be read this way, as no instance is passed.
        return f.get(null);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Phone() {
    }
}
