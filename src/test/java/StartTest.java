import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunSetsUpTheGameAndLaterRunsSkipIt() throws Exception {
        // Both runs share this empty folder, so the second sees what the first saved.
        File phone = Files.createTempDirectory("phone").toFile();
        // A phone the game never ran on: language, controls and sound are asked before the title.
        assertEquals("63 3 0 2 1 4 5", Phone.startIn(phone, 5));
        // The settings chosen on the first run are saved: a later start skips language and controls.
        assertEquals("63 3 1 4 5", Phone.startIn(phone, 5));
    }
}
