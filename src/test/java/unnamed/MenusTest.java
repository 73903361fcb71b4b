/*
 * Drives the main menu and its screens: options, help pages, credits and high scores. It uses
 * GameDriver's frame and key helpers and checks screen numbers, menuIndex, scrollY and painted
 * strings. Some tests restart the MIDlet to confirm that a choice was saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest extends GameDriver {

    @Test
    public void mainMenuWrapsAndOpensEachItem() throws Exception {
        toMenu();
        // The menu opens on item 1, START. UP wraps to 5 and DOWN wraps back.
        assertEquals(1, game.menuIndex);
        tap(UP);
        assertEquals(5, game.menuIndex);
        tap(DOWN);
        assertEquals(1, game.menuIndex);
        // Items 1 to 5 open screens 14, 5, 13, 7 and 16. select only presses DOWN, so the wrap
        // from 5 to 1 keeps each item reachable.
        int[] screens = {14, 5, 13, 7, 16};
        for (int item = 1; item <= 5; item++) {
            select(item);
            assertEquals("item " + item, screens[item - 1], GameScreen.screen);
            tap(CANCEL);
            frame();
            assertEquals(4, GameScreen.screen);
        }
    }

    @Test
    public void optionsToggleAndBackSavesThem() throws Exception {
        toMenu();
        // FIRE toggles sound and, after DOWN, vibration. CANCEL saves both, so they read 0 after a
        // restart.
        select(2);
        assertTrue(texts.contains("SOUND ON"));
        tap(FIRE);
        frame();
        assertTrue(texts.contains("SOUND OFF"));
        tap(DOWN);
        tap(FIRE);
        frame();
        assertTrue(texts.contains("VIBRATE OFF"));
        tap(CANCEL);
        frame();
        assertEquals(4, GameScreen.screen);
        start();
        framesUntilScreen(4, 300);
        assertEquals(0, canvas.soundOn);
        assertEquals(0, canvas.vibrateOn);
    }

    @Test
    public void helpPagesScrollWithinTheirLength() throws Exception {
        toMenu();
        select(3);
        String[][] pages = {TextResources.howToPlayText, TextResources.eventsText, TextResources.controlsText};
        for (int page = 0; page < 3; page++) {
            while (game.menuIndex != page) {
                tap(DOWN);
            }
            tap(FIRE);
            frame();
            assertEquals(6, GameScreen.screen);
            // assertEquals on arrays compares identity here, so helpPages must be the very array
            // of the page chosen.
            assertEquals(pages[page], TextResources.helpPages);
            tap(UP);
            assertEquals(0, GameScreen.scrollY);
            tap(DOWN);
            assertEquals(10, GameScreen.scrollY);
            tap(LEFT);
            assertEquals(0, GameScreen.scrollY);
            // UP stops at 0, DOWN adds 10 and LEFT goes back to 0. RIGHT stops at ten pixels per
            // line minus 113: 20 lines give 87, and 11 lines or fewer give 0.
            int max = Math.max(0, pages[page].length * 10 - 113);
            taps(RIGHT, 20);
            assertEquals(max, GameScreen.scrollY);
            tap(CANCEL);
            frame();
            assertEquals(13, GameScreen.screen);
        }
        tap(CANCEL);
        frame();
        assertEquals(4, GameScreen.screen);
    }

    @Test
    public void aboutScrollsTheCreditsWithTheVersionAndReturnsByItself() throws Exception {
        toMenu();
        // The version line must appear before the last credit line, and the credits return to the
        // menu by themselves within 400 frames.
        select(4);
        assertEquals(7, GameScreen.screen);
        int versionFrame = -1, lastLineFrame = -1;
        for (int i = 0; GameScreen.screen == 7; i++) {
            assertTrue("still on the credits", i < 400);
            frame();
            if (versionFrame < 0 && texts.contains("Northwind Athletics v1.0.0")) {
                versionFrame = i;
            }
            if (lastLineFrame < 0 && texts.contains("www.northwind.example")) {
                lastLineFrame = i;
            }
        }
        assertTrue(versionFrame >= 0 && lastLineFrame > versionFrame);
        assertEquals(4, GameScreen.screen);
    }

    @Test
    public void highScoresViewListsThemAndClearAsksFirst() throws Exception {
        toMenu();
        select(5);
        assertEquals(16, GameScreen.screen);
        tap(FIRE);
        frame();
        assertEquals(8, GameScreen.screen);
        for (int i = 0; i < 8; i++) {
            assertTrue(TextResources.eventNames[i], texts.contains(TextResources.eventNames[i]));
        }
        assertTrue(texts.contains("MSX"));
        assertTrue(texts.contains("11.0"));
        assertTrue(texts.contains("2.10"));
        tap(CANCEL);
        frame();
        assertEquals(16, GameScreen.screen);
        // CANCEL at "Are you sure?" keeps the scores. FIRE reopens the question and CONFIRM clears
        // the initials to AAA and the season bests to the qualifying defaults, which a restart
        // keeps.
        tap(DOWN);
        tap(FIRE);
        frame();
        assertTrue(texts.contains("Are you sure?"));
        byte[] initials = GameScreen.scoreInitials.clone();
        int[] bests = GameScreen.seasonBest.clone();
        tap(CANCEL);
        frame();
        assertEquals(16, GameScreen.screen);
        assertArrayEquals(initials, GameScreen.scoreInitials);
        assertArrayEquals(bests, GameScreen.seasonBest);
        tap(FIRE);
        tap(CONFIRM);
        frame();
        assertEquals(8, GameScreen.screen);
        assertTrue(texts.contains("AAA"));
        assertArrayEquals(GameScreen.defaultQualifyMarks, GameScreen.seasonBest);
        start();
        framesUntilScreen(4, 300);
        assertEquals("AAA", new String(GameScreen.scoreInitials, 21, 3));
        assertArrayEquals(GameScreen.defaultQualifyMarks, GameScreen.seasonBest);
    }
}
