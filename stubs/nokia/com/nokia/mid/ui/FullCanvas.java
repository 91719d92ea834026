/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. Written from its one caller, GameCanvas: a MIDP Canvas that covers the whole screen.
 * The soft keys reach keyPressed as the key codes the phone sends (-6 / -7 on MicroEmulator).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
