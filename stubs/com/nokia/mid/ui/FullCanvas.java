/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a Canvas that
 * turns on MIDP 2.0's full-screen mode, so the game draws over the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
