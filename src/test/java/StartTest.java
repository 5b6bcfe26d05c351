import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Phone.start();
        for (int s : new int[]{0, 2, 1, 4}) {
            Phone.waitForState(s);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForState(5);
        // The settings chosen on the first run are saved: a later start skips language and controls.
        assertEquals("63 3 1 4 5", Phone.restart(5));
    }
}
