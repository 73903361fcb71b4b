/*
 * Full-screen canvas that owns the game loop thread, the chosen fonts, the sound and vibration
 * flags and the Feedback instance, and passes painting and key events on to the GameScreen. The
 * loop runs at about 15 frames a second: it updates, repaints synchronously, then waits out the
 * rest of the frame on this object's monitor. pause() and resume() toggle the paused flag and wake
 * the loop with notify, and stop() saves state and clears loopThread so the loop exits. Feedback
 * is unmuted by start and resume and muted by pause and stop.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.talvitra.athletics.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public final GameScreen sceneManager;
    public final Feedback feedback;

    public static final Random random = new Random();
    public final Font gameFont;
    public final Font hudFont;

    public byte vibrateOn = 1;
    public byte soundOn = 1;

    public final int screenHeight;

    private volatile Thread loopThread = null;
    public volatile boolean paused = false;

    public GameCanvas(GameMIDlet midlet) {
        int gameFontHeight = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM).getHeight();
        int gameLargeFontHeight = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE).getHeight();
        int gameFontSize;
        screenHeight = getHeight();

        feedback = new Feedback(this);

        sceneManager = new GameScreen(midlet,this,feedback);

        // A size is chosen if more than 14 of its lines fit the screen height. For example, with
        // height 208 and large and medium fonts 15 and 13 high, 208/15 gives 13, which is too few,
        // and 208/13 gives 16, so medium is chosen.
        if ((screenHeight/gameLargeFontHeight)>14) {
            gameFontSize = Font.SIZE_LARGE;
        } else if ((screenHeight/gameFontHeight)>14) {
            gameFontSize = Font.SIZE_MEDIUM;
        } else {
            gameFontSize = Font.SIZE_SMALL;
        }

        gameFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,gameFontSize);

        // The HUD font needs only more than 7 lines to fit, so it is never smaller than gameFont.
        if ((screenHeight/gameLargeFontHeight)>7) {
            gameFontSize = Font.SIZE_LARGE;
        } else if ((screenHeight/gameFontHeight)>7) {
            gameFontSize = Font.SIZE_MEDIUM;
        } else {
            gameFontSize = Font.SIZE_SMALL;
        }

        hudFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,gameFontSize);

    }

    @Override
    public final void showNotify() {
        resume();
    }

    @Override
    public final void hideNotify() {
        pause();
    }

    @Override
    public final void paint(Graphics g) {
        sceneManager.paint(g);
    }

    @Override
    public final void keyPressed(int keyCode) {
        // The static flags are set before sceneManager sees the key, so its handler reads the
        // current state. Only cancel and confirm are cleared on release.
        switch (keyCode) {
            case -7:
                GameScreen.cancelPressed = true;
                break;
            case -6:
                GameScreen.confirmPressed = true;
                break;
            case -5:
                GameScreen.actionPressed = true;
                break;
        }

        sceneManager.keyPressed(keyCode);
    }

    @Override
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                GameScreen.cancelPressed = false;
                break;
            case -6:
                GameScreen.confirmPressed = false;
                break;
        }
		
        sceneManager.keyReleased(keyCode);
    }

    public final void run() { // Runnable
        // target frame rate = 15fps 
        final int frameInterval = 67; // user input check / repaint rate 67ms - 15fps

        Thread currentThread = Thread.currentThread();

        try { 
        // A thread keeps looping only while it is still loopThread, so stop() or a new start()
        // makes the old thread leave after its current frame.
        while (currentThread == loopThread) {
            while (paused && (currentThread == loopThread))
                try {
                    // Woken by the notify in resume() or stop().
                    synchronized (this) { this.wait(); }
                } catch (Exception ignored) {}
            if (!paused) {
                long now = System.currentTimeMillis();
                sceneManager.update();
                System.gc();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis()-now;
                // A 20 ms frame waits the remaining 47 ms. wait is used rather than sleep so the
                // notify in stop() or resume() ends it early.
                if (elapsed < frameInterval)
                    synchronized(this) {
                        this.wait(frameInterval-elapsed);
                    }
                else Thread.yield();
            }
        }
        } catch (InterruptedException ignored) { /*ignored*/ }
    }

    public final synchronized void start() {
        loopThread = new Thread(this);
        loopThread.start();
		
        feedback.unmute();
    }

    /**
     * The notify wakes a waiting loop so it sees that loopThread is null and returns.
     */
    public final synchronized void stop() {
        sceneManager.saveState();
        feedback.mute();
        loopThread = null;
        notify();
    }

    public final void pause() {
        synchronized (this) { paused = true; }
        feedback.mute();
    }

    public final void resume() {
        synchronized (this) { paused = false; }
        synchronized (this) { this.notify(); }
        feedback.unmute();
    }

    /**
     * For a nextInt() of -3, the shifts clear only the sign bit, giving 2147483645, and modulo 10
     * then yields 5. max must be positive, because zero throws ArithmeticException.
     */
    public static int randomBelow(int max) {
        // Returns a non-negative random number below max
        return ((random.nextInt()<<1)>>>1)%max;
    }
}
