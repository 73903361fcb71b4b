/*
 * Plays each event through GameDriver's own update and paint steps, pressing keys and reading
 * GameScreen's statics, the athletes and the strings painted in the last frame. resume and newGame
 * reach event select. play walks the highlight to an event and starts it. hold, framesUntil,
 * charge, run, throwAt and runUp step frames until a game condition holds, and each of them fails
 * after a frame cap. The tests cover unlocking and wrapping, false starts, hurdles, throws, jumps,
 * skeet, name entry, starting a season over and resuming saved progress.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest extends GameDriver {

    /** A game with the first events qualified at the first marks, resumed to event select. */
    static void resume(int qualified) throws Exception {
        start();
        // Set once the logos have loaded the saved state, before the menu is painted.
        for (int i = 0; GameScreen.screen != 4 && i < 300; i++) {
            game.update();
        }
        // The flags are written only after this loop, so loading the saved state before screen 4
        // cannot overwrite them. The loop calls update alone, without painting, and gives up after
        // 300 updates without failing.
        for (int i = 0; i < 8; i++) {
            GameScreen.qualified[i] = (byte) (i < qualified ? 1 : 0);
        }
        // This is a copy of the defaults. If the game raises qualifyMarks in place, a shared array
        // would move defaultQualifyMarks too, and the start-over test's comparison against it
        // would break.
        GameScreen.qualifyMarks = GameScreen.defaultQualifyMarks.clone();
        // Saved progress makes the menu paint its RESUME row, and the FIRE below resumes. play
        // then expects screen 14.
        GameScreen.hasProgress = true;
        frame();
        tap(FIRE);
        frame();
    }

    /** START on the main menu: a new game at event select. */
    static void newGame() throws Exception {
        toMenu();
        select(1);
        assertEquals(14, GameScreen.screen);
    }

    /** From event select through "Loading" to the event's intro, then play on fire. */
    static Athlete play(int event) {
        // The DOWN taps rely on the list wrapping from 7 back to 0, and each tap steps one frame.
        assertEquals(14, GameScreen.screen);
        while (GameScreen.eventIndex != event) {
            tap(DOWN);
        }
        // "Loading" is painted in the same frame as this FIRE. The next frame shows the intro,
        // screen 18, and FIRE there starts the event on screen 19.
        tap(FIRE);
        assertTrue(texts.contains("Loading"));
        frame();
        assertEquals(18, GameScreen.screen);
        tap(FIRE);
        assertEquals(19, GameScreen.screen);
        // This is always slot 0. Callers that keep it across several play calls rely on
        // athletes[0] staying the same object.
        return game.athletes[0];
    }

    /** Holds a key until the condition holds, then releases it. */
    static void hold(int key, java.util.function.BooleanSupplier until) {
        // The condition is tested before each frame, so if it already holds, the key is pressed
        // and released with no frame between. More than 300 frames fails.
        canvas.keyPressed(key);
        for (int i = 0; !until.getAsBoolean(); i++) {
            assertTrue("held too long", i < 300);
            frame();
        }
        canvas.keyReleased(key);
    }

    /**
     * Fails at 3000 frames. The condition may press keys itself, as run does.
     */
    static void framesUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited too long", i < 3000);
            frame();
        }
    }

    /** Holds right until the power bar is full. */
    static void charge() {
        // The bar counts as full at 60 while still rising.
        hold(RIGHT, () -> GameScreen.power == 60 && GameScreen.rising);
    }

    /** Runs the 100m to the finish, charging the power bar to full whenever the speed drops. */
    static void run(Athlete runner) {
        // Charging happens inside the condition, so the frames that hold spends do not count
        // toward framesUntil's cap. A charge starts only on screen 19, after spawnTimer passes 64,
        // and only when the speed is below 56.
        framesUntil(() -> {
            if (GameScreen.screen == 19 && GameScreen.spawnTimer > 64 && runner.speed < 56) {
                charge();
            }
            return GameScreen.screen != 19;
        });
    }

    @Test
    public void eventSelectWrapsOpensOnlyUnlockedEventsAndGoesBack() throws Exception {
        toMenu();
        // These values are set before START, which resets them: qualified[3] goes back to 0 and
        // event 0's mark back to 110.
        GameScreen.qualified[3] = 1;
        GameScreen.qualifyMarks[0] = 100;
        select(1);
        assertEquals(14, GameScreen.screen);
        assertEquals(0, GameScreen.qualified[3]);
        assertEquals(110, GameScreen.qualifyMarks[0]);
        // UP from event 0 wraps to 7. FIRE on event 7 stays on event select, since it is locked in
        // a new game, and DOWN wraps back to 0.
        tap(UP);
        assertEquals(7, GameScreen.eventIndex);
        tap(FIRE);
        frame();
        assertEquals(14, GameScreen.screen);
        tap(DOWN);
        assertEquals(0, GameScreen.eventIndex);
        // CANCEL returns to the main menu, and a second START still opens event 2.
        tap(CANCEL);
        frame();
        assertEquals(4, GameScreen.screen);
        select(1);
        play(2);
    }

    @Test
    public void introShowsTheMarksAndItsHelpReturnsToIt() throws Exception {
        newGame();
        // One DOWN from event 0 highlights Disc Throwing. The intro paints the attempt, the
        // qualifying mark, and the world record and season best through metres.
        tap(DOWN);
        tap(FIRE);
        frame();
        assertEquals(18, GameScreen.screen);
        for (String line : new String[] {"Disc Throwing", "Attempt 1 of 3", "Qualify: 64.0m", "Help ",
                "World record: " + metres(GameScreen.worldRecords[1]), "Season best: " + metres(GameScreen.seasonBest[1])}) {
            assertTrue(line, texts.contains(line));
        }
        // CANCEL on the intro opens the help page, screen 6, with only the disc throwing section.
        // CANCEL again returns to the intro, which starts the event on its own within 51 frames.
        tap(CANCEL);
        frame();
        assertEquals(6, GameScreen.screen);
        assertTrue(texts.contains("DISC THROWING: You"));
        assertFalse(texts.contains("100M: Beat the other"));
        tap(CANCEL);
        frame();
        assertEquals(18, GameScreen.screen);
        frames(51);
        assertEquals(19, GameScreen.screen);
    }

    @Test
    public void sprintFalseStartsDisqualifyAndARunFinishesWithATime() throws Exception {
        newGame();
        // runner is reused after the later play(0) calls.
        Athlete runner = play(0);
        // Right pressed 20 frames after the start is a false start: the first two show "Fault!"
        // and the third "Disqualified". Each one waits for faultTimer to run out, and after the
        // third the game is back at event select.
        for (int fault = 1; fault <= 3; fault++) {
            frames(20);
            tap(RIGHT);
            frame();
            assertTrue(texts.contains(fault < 3 ? "Fault!" : "Disqualified"));
            framesUntil(() -> GameScreen.faultTimer == 0);
        }
        assertEquals(14, GameScreen.screen);

        play(0);
        // Once spawnTimer has passed 64, right starts the run instead.
        framesUntil(() -> GameScreen.spawnTimer > 64);
        tap(RIGHT);
        // The slowdown moves the falling bar off its steps of 8: a release as it passes 0 stops
        // the runner, and right starts it again, twice.
        for (int stop = 0; stop < 2; stop++) {
            hold(RIGHT, () -> !GameScreen.rising && GameScreen.power > 0 && GameScreen.power < 8);
            frame();
            assertEquals(0, runner.speed);
            tap(RIGHT);
        }
        frame();
        run(runner);
        // Screen 15 shows the result of this first finish, which is only waited out.
        framesUntil(() -> GameScreen.screen != 15);

        play(0);
        run(runner);
        // A charged run ends on screen 15 with a score of at most 110, the mark a new game gives
        // event 0, so the event is qualified.
        assertEquals(15, GameScreen.screen);
        assertTrue(runner.score > 0 && runner.score <= 110);
        framesUntil(() -> texts.contains("Qualified!"));
        framesUntil(() -> GameScreen.screen != 15);
        assertEquals(1, GameScreen.qualified[0]);
    }

    @Test
    public void hurdlesAJumpClearsAHurdleAndAHurdleMetFallsAndSlowsTheRunner() throws Exception {
        // resume(5) qualifies events 0 to 4 so that event 5 opens.
        resume(5);
        Athlete runner = play(5);
        framesUntil(() -> GameScreen.spawnTimer > 64);
        charge();
        // position >> 3 is position / 8, so 168 means position 1344 or more at the jump.
        framesUntil(() -> runner.position >> 3 >= 168);
        tap(FIRE);
        assertTrue(runner.jumping);
        framesUntil(() -> runner.position >> 3 > 216);
        // Past 216 × 8 = 1728, effectState[0] is still 0, so the first hurdle was cleared. With no
        // second jump, effectState[1] turns nonzero and the speed drops by at least 16.
        assertEquals(0, game.effectState[0]);
        int speed = runner.speed;
        framesUntil(() -> game.effectState[1] != 0);
        assertTrue(runner.speed <= speed - 16);
    }

    static String metres(int score) {
        // Scores are in tenths: 643 gives "64.3m". Only one digit after the point is kept.
        return score / 10 + "." + score % 10 + "m";
    }

    /** Freezes the power at fire, raises the angle while fire is held, throws on release. */
    static void throwAt(Athlete thrower, int angle) {
        framesUntil(() -> GameScreen.power >= 60);
        // The angle rises only while fire is held, so the hold's condition sets the angle of the
        // throw.
        hold(FIRE, () -> GameScreen.angleIndex >= angle);
        framesUntil(() -> thrower.height < 0);
        assertEquals(64, thrower.speed);
        frame();
    }

    @Test
    public void throwsFreezePowerRaiseAngleAndScoreThreeAttempts() throws Exception {
        resume(4);
        Athlete thrower = play(4);
        // Fire pressed while the falling bar reads 4 leaves the power at 0. The throw still waits
        // for the bar to reach 60 again.
        framesUntil(() -> GameScreen.power == 4 && !GameScreen.rising);
        tap(FIRE);
        assertEquals(0, GameScreen.power);
        throwAt(thrower, 45);
        assertTrue(texts.toString(), texts.contains(metres(thrower.score)));
        // The test expects CANCEL and then menu item 0 to lead back to event select, which play(1)
        // checks.
        tap(CANCEL);
        select(0);
        play(1);
        // Three disc attempts, at 45 and then 15. FIRE after each result counts the attempt. The
        // first two return to the intro, where FIRE starts the next; the third ends on screen 9
        // with lastScore equal to athletes[1].score and event 1 qualified.
        for (int attempt = 1; attempt <= 3; attempt++) {
            throwAt(thrower, attempt == 1 ? 45 : 15);
            assertTrue(texts.toString(), texts.contains(metres(thrower.score)));
            tap(FIRE);
            assertEquals(attempt, GameScreen.attempts);
            if (attempt < 3) {
                assertEquals(18, GameScreen.screen);
                tap(FIRE);
            }
        }
        assertEquals(9, GameScreen.screen);
        assertEquals(game.athletes[1].score, GameScreen.lastScore);
        assertEquals(1, GameScreen.qualified[1]);
    }

    /** Runs up at full speed to the distance given. */
    static void runUp(int to) {
        // Charges once only, at the start of the run-up.
        charge();
        framesUntil(() -> GameScreen.distance >= to);
    }

    @Test
    public void longJumpFireBeforeTheLineJumpsAndNoJumpIsAFault() throws Exception {
        newGame();
        Athlete jumper = play(2);
        runUp(536);
        // Fire held from distance 536 until the angle reaches 45 jumps before the line. State 4
        // holds the result, and one more frame paints a score over 70, that is over "7.0m".
        hold(FIRE, () -> GameScreen.angleIndex >= 45);
        framesUntil(() -> jumper.state == 4);
        frame();
        assertTrue(texts.toString(), jumper.score > 70 && texts.contains(metres(jumper.score)));
        // Two FIREs lead through the intro into the next attempt. Running on to 560 with no fire
        // gives state 5 and "Fault!", and that attempt ends in state 4 with score 0.
        tap(FIRE);
        tap(FIRE);
        runUp(560);
        assertEquals(5, jumper.state);
        assertTrue(texts.contains("Fault!"));
        framesUntil(() -> jumper.state == 4);
        assertEquals(0, jumper.score);
    }

    @Test
    public void tripleJumpNeedsFireHeldAtEachTouchdown() throws Exception {
        resume(7);
        Athlete jumper = play(7);
        runUp(536);
        // Fire stays pressed from the run-up. In phases 10, 13 and 16 it is released once the
        // angle reaches 45, the jumper reaches phase + 2, and fire is pressed again except after
        // 16.
        canvas.keyPressed(FIRE);
        for (int phase = 10; phase <= 16; phase += 3) {
            int state = phase;
            framesUntil(() -> jumper.state == state && GameScreen.angleIndex >= 45);
            canvas.keyReleased(FIRE);
            framesUntil(() -> jumper.state == state + 2);
            if (phase < 16) {
                canvas.keyPressed(FIRE);
            }
        }
        framesUntil(() -> jumper.state == 4);
        // Completing all three phases scores over 160.
        assertTrue(jumper.score > 160);
        tap(FIRE);
        tap(FIRE);
        runUp(536);
        // In the second attempt fire is held only for the first phase and is not pressed again, so
        // leaving state 12 goes to state 5.
        hold(FIRE, () -> GameScreen.angleIndex >= 45);
        framesUntil(() -> jumper.state == 12);
        framesUntil(() -> jumper.state != 12);
        assertEquals(5, jumper.state);
    }

    @Test
    public void highJumpAClearanceQualifiesAndRaisesTheMarkAndAKnockedBarScoresNothing() throws Exception {
        resume(3);
        Athlete jumper = play(3);
        for (int angle : new int[] {41, 50}) {
            charge();
            // position >> 6 is position / 64, so 38 means position 2432. An angle of 41 knocks the
            // bar and scores 0; 50 clears it and scores 210.
            framesUntil(() -> jumper.position >> 6 >= 38);
            hold(FIRE, () -> GameScreen.angleIndex >= angle);
            framesUntil(() -> jumper.state == 4);
            assertEquals(angle == 50 ? 210 : 0, jumper.score);
            // Qualifying waits for the two FIREs after a result. After the clearance the event is
            // qualified and its mark rises to 220.
            assertEquals(0, GameScreen.qualified[3]);
            tap(FIRE);
            tap(FIRE);
        }
        assertEquals(1, GameScreen.qualified[3]);
        assertEquals(220, GameScreen.qualifyMarks[3]);
    }

    @Test
    public void skeetAShotAtATargetInRangeScoresAndTwentyTargetsEndTheAttempt() throws Exception {
        resume(6);
        Athlete shooter = play(6);
        // A LEFT shot straight after the start scores nothing.
        tap(LEFT);
        assertEquals(0, shooter.score);
        // Waits until either marker's frame leaves 8, then shoots to that side, LEFT for marker 8
        // and RIGHT for 9.
        framesUntil(() -> game.targets[8].frame != 8 || game.targets[9].frame != 8);
        tap(game.targets[8].frame != 8 ? LEFT : RIGHT);
        assertTrue(shooter.score > 0);
        // At tick 21 the attempt ends. The next frame paints the points, and FIRE returns to the
        // intro with one attempt counted.
        framesUntil(() -> shooter.tick == 21);
        frame();
        assertTrue(texts.contains("Points: " + shooter.score));
        tap(FIRE);
        assertEquals(18, GameScreen.screen);
        assertEquals(1, GameScreen.attempts);
    }

    @Test
    public void nameEntryAfterASeasonBestSavesTheInitialsAndTheScore() throws Exception {
        newGame();
        run(play(0));
        framesUntil(() -> GameScreen.screen == 9);
        int time = game.athletes[0].score;
        // These taps spell ZBC. CONFIRM stores it at offset 0 of scoreInitials, records the time
        // as event 0's season best and returns to event select.
        tap(DOWN);
        tap(RIGHT);
        tap(UP);
        taps(RIGHT, 2);
        tap(UP);
        tap(UP);
        tap(CONFIRM);
        assertEquals(14, GameScreen.screen);
        assertEquals("ZBC", new String(GameScreen.scoreInitials, 0, 3));
        assertEquals(time, GameScreen.seasonBest[0]);
        // The high-score list opens from item 5 and FIRE. It shows ZBC and the time as tenths, so
        // 108 is shown as "10.8".
        tap(CANCEL);
        select(5);
        tap(FIRE);
        frame();
        assertTrue(texts.contains("ZBC"));
        assertTrue(texts.contains(time / 10 + "." + time % 10));
    }

    @Test
    public void allEventsQualifiedMoveEveryMarkAndStartOver() throws Exception {
        resume(8);
        // With all eight events qualified, the next frame shows "Well done!", every flag is
        // cleared and each mark rises by its qualifyStep. FIRE goes to event select with
        // unlockedEvents at 2.
        frame();
        assertTrue(texts.contains("Well done!"));
        for (int i = 0; i < 8; i++) {
            assertEquals(0, GameScreen.qualified[i]);
            assertEquals(GameScreen.defaultQualifyMarks[i] + GameScreen.qualifyStep[i], GameScreen.qualifyMarks[i]);
        }
        tap(FIRE);
        frame();
        assertEquals(14, GameScreen.screen);
        assertEquals(2, GameScreen.unlockedEvents);
    }

    @Test
    public void leavingAnEventSavesProgressThatResumeContinuesAfterARestart() throws Exception {
        resume(2);
        play(2);
        // CONFIRM in event 2 returns to the main menu and saves the progress, so the RESUME row at
        // y 50 is painted and, after the restart, painted again.
        tap(CONFIRM);
        frame();
        assertEquals(4, GameScreen.screen);
        assertTrue(textInRow(50));
        start();
        framesUntilScreen(4, 300);
        frame();
        assertTrue(textInRow(50));
        assertEquals(1, GameScreen.qualified[1]);
        tap(FIRE);
        play(1);
        // CANCEL during play returns to the menu with item 0, RESUME, highlighted.
        tap(CANCEL);
        frame();
        assertEquals(4, GameScreen.screen);
        assertEquals(0, game.menuIndex);
    }
}
