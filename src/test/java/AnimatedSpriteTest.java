import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Sprites: the frames an animation steps through. */
public class AnimatedSpriteTest {

    /** Playing an animation again starts it from its first frame, wherever it had got to. */
    @Test
    public void playingAgainRestartsFromTheFirstFrame() {
        // One sub-image a frame, 4 bytes each; function 0 has 3 frames from offset 0.
        AnimatedSprite sprite = new AnimatedSprite(1, new byte[12], new short[] {0, 3});
        sprite.play(0, 1);
        int first = sprite.dataPos;
        // Two updates move dataPos off the first frame, as the next assert checks, so the restart
        // below can be seen.
        sprite.update();
        sprite.update();
        assertNotEquals(first, sprite.dataPos);
        sprite.play(0, 1);
        assertEquals(first, sprite.dataPos);
    }
}
