/*
 * MIDlet entry point that keeps itself and a single MainCanvas in static fields, reads the
 * demo-mode property, and forwards lifecycle events to the canvas.
 */
package com.ixtatec.jewelq2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import ixtetec.MainCanvas;
import ixtetec.NetworkTask;

public class IxteTec2 extends MIDlet {

    public static MIDlet midlet;
    public static MainCanvas game = null;
    public static boolean demoMode = false;

    public IxteTec2() {
        midlet = this;
        NetworkTask.readAppProperties( this );
    }

    public void startApp() {
        try {
            // Demo mode is on only when the property is exactly Y; a missing property leaves it
            // off.
            String mode = getAppProperty( "UNITYDEMOMODE" );
            if ( mode != null && mode.equals( "Y" ) ) {
                demoMode = true;
            }
        } catch ( Exception ex ) {
        }
        // startApp can run again after a pause, so the canvas is created and started only once,
        // while the display is set to it every time.
        if ( game == null ) {
            game = new MainCanvas( this );
            game.start();
            game.showNotify();
        }
        Display.getDisplay( this ).setCurrent( game );
    }

    public void destroyApp( boolean unconditional ) {
        exit();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public final void exit() {
        if ( game != null ) {
            MainCanvas.stopThread();
        }
        notifyDestroyed();
    }

}
