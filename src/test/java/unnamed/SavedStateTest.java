/*
 * Checks that what the game saves survives a restart of the MIDlet. Values are written straight
 * into GameScreen's statics, then saved through the options screen's CANCEL or through quitting
 * the main menu. After start() they are compared with the copies taken once the save was done.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedStateTest extends GameDriver {

    @Test
    public void whatAGameSavedComesBackAfterARestart() throws Exception {
        toMenu();
        GameScreen.scoreInitials[3] = 'Z';
        GameScreen.seasonBest[3] = 233;
        GameScreen.qualifyMarks[2] = 75;
        GameScreen.worldRecords[6] = 310;
        GameScreen.qualified[1] = 1;
        GameScreen.recordSet[6] = 1;
        GameScreen.eventIndex = 4;
        GameScreen.hasProgress = true;
        // The FIRE turns sound off, and CANCEL saves every value set above. The copies are taken
        // after that save.
        select(2);
        tap(FIRE);
        tap(CANCEL);
        frame();
        byte[] initials = GameScreen.scoreInitials.clone();
        int[] bests = GameScreen.seasonBest.clone();
        int[] marks = GameScreen.qualifyMarks.clone();
        int[] records = GameScreen.worldRecords.clone();
        byte[] qualified = GameScreen.qualified.clone();
        byte[] recordSet = GameScreen.recordSet.clone();

        start();
        framesUntilScreen(4, 300);
        frame();
        assertArrayEquals(initials, GameScreen.scoreInitials);
        assertArrayEquals(bests, GameScreen.seasonBest);
        assertArrayEquals(marks, GameScreen.qualifyMarks);
        assertArrayEquals(records, GameScreen.worldRecords);
        assertArrayEquals(qualified, GameScreen.qualified);
        assertArrayEquals(recordSet, GameScreen.recordSet);
        assertEquals(4, GameScreen.eventIndex);
        // Saved progress makes RESUME, item 0, the default and paints its row at y 50.
        assertEquals(0, canvas.soundOn);
        assertEquals(0, game.defaultMenuIndex);
        assertTrue(textInRow(50));
    }

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        toMenu();
        GameScreen.seasonBest[2] = 99;
        // CANCEL on the main menu quits. The MIDlet's context is gone, and after a restart the
        // changed season best is back.
        tap(CANCEL);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        start();
        framesUntilScreen(4, 300);
        assertEquals(99, GameScreen.seasonBest[2]);
    }
}
