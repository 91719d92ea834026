/*
 * Flushes pending repaints of a canvas only while it is shown, ignoring any error thrown.
 */
package ixtetec;

import javax.microedition.lcdui.Canvas;

public final class CanvasRepaint {

    public static void repaintIfShown( Canvas canvas ) {
        try {
            if ( canvas.isShown() ) {
                canvas.serviceRepaints();
            }
        } catch ( Throwable e ) {
        }
    }
}
