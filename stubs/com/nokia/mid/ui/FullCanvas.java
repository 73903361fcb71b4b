/*
 * Stand-in for Nokia's UI API (no registry serves it): the full-screen Canvas the game extends,
 * made with MIDP 2.0's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
