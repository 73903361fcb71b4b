/*
 * Runs the game's own loop thread through startApp and pauseApp, watching frameTimer and whether
 * Feedback is playing. pauseLoop hands the frames back to the tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

public class PauseTest extends GameDriver {

    /** Lets the game loop run until it has stepped the frames and the tone is as wanted. */
    static void runLoop(int frames, boolean playing) throws Exception {
        // Resuming runs the real loop. The wait ends once frameTimer has advanced and the tone
        // state matches.
        midlet.startApp();
        int until = GameScreen.frameTimer + frames;
        waitFor(() -> GameScreen.frameTimer >= until && canvas.feedback.isPlaying() == playing);
    }

    @Test
    public void pauseAppStopsTheLoopAndTheSoundAndStartAppResumesThem() throws Exception {
        toMenu();
        runLoop(20, true);
        // returns once the loop waits, or fails
        pauseLoop();
        assertFalse(canvas.feedback.isPlaying());
    }

    @Test
    public void theMenuToneKeepsItsPriorityAndSoundOffPlaysNone() throws Exception {
        toMenu();
        runLoop(1, true);
        // The menu tone's priority, 20, stays in place when a priority 1 tone is requested. With
        // sound off, a tone is never started.
        Field priority = Feedback.class.getDeclaredField("soundPriority");
        priority.setAccessible(true);
        assertEquals(20, priority.getInt(canvas.feedback));
        canvas.feedback.playTone((byte) 1, 128, 1);
        assertEquals(20, priority.getInt(canvas.feedback));
        pauseLoop();

        select(2);
        tap(FIRE);
        tap(CANCEL);
        frame();
        assertEquals(4, GameScreen.screen);
        runLoop(20, false);
        canvas.feedback.playTone((byte) 1, 128, 1);
        assertFalse(canvas.feedback.isPlaying());
        pauseLoop();
    }
}
