/*
 * Builds the GameCanvas and hands the MIDlet lifecycle to it: the first startApp shows and starts
 * the canvas, later calls resume it, and pauseApp and destroyApp pause and stop it.
 */
package com.talvitra.athletics;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {
    private static MIDlet instance = null;
    public GameCanvas gameCanvas = null;

    public static MIDlet getInstance() { return instance; }

    public GameMIDlet() {
        gameCanvas = new GameCanvas(this);
        instance = this;
    }

    /**
     * A null current displayable marks the first start. After that the canvas is already on screen
     * and only resumes.
     */
    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.start();
        } else {
            // resume
            if (gameCanvas != null) { gameCanvas.resume(); }
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) { gameCanvas.pause(); }
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null) { gameCanvas.stop(); }
    }

    /**
     * destroyApp runs first so the canvas saves state and mutes before the platform is told the
     * MIDlet has ended.
     */
    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
