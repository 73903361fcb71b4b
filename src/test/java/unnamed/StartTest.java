package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void logosShowTheVersionThenTheMainMenuShowsStart() throws Exception {
        start();
        // A stalled machine may pass the first logo before the loop pauses: start again.
        for (int tries = 0; GameScreen.screen != 0 && tries < 5; tries++) {
            start();
        }
        frame();
        assertTrue(texts.toString(), texts.contains("Stadium Sports v1.0.0"));
        framesUntilScreen(4, 300);
        frame();
        // No saved progress: the RESUME row stays empty, START to HIGH SCORES are painted.
        assertFalse(textInRow(50));
        for (int row = 1; row <= 5; row++) {
            assertTrue("row " + row, textInRow(50 + row * 10));
        }
        assertEquals(1, game.menuIndex);
        assertEquals(0xF04040, pixel(9, 60));
        assertTrue(texts.contains(" Select"));
        assertTrue(texts.contains("Quit "));
    }
}
