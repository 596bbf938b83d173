/*
 * Stand-in for Nokia's UI API class FullCanvas, which no registry serves. Written from the game's
 * use of it: a Canvas that takes the whole screen, so the soft keys reach keyPressed as -6 (left)
 * and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Takes the whole screen through MIDP 2's setFullScreenMode; unlike Nokia's FullCanvas, it
        // does not refuse addCommand.
        setFullScreenMode(true);
    }
}
