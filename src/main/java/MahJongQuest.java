/*
 * Runs the MIDlet lifecycle around one GameCanvas. It builds and resumes the canvas on the first
 * startApp, then shows it each time. pauseApp forwards to pause, and destroyApp shuts the canvas
 * down and drops it, so a later startApp builds a fresh one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MahJongQuest extends MIDlet {
  private GameCanvas gameCanvas;
  private Display display;

  public MahJongQuest() {
    display = Display.getDisplay(this);
  }

  public final void startApp()
    throws MIDletStateChangeException {
    try {
    if(gameCanvas == null) {
      gameCanvas = new GameCanvas(this);
      gameCanvas.resume();
    }
    display.setCurrent(gameCanvas);
    gameCanvas.showNotify();
    } catch(Throwable e) {
	e.printStackTrace();
    }
  }

  public final void pauseApp() {
    if(gameCanvas != null)
      gameCanvas.pause();
  }
  
  public final void destroyApp(boolean unconditional) {
    if(gameCanvas != null) {
      gameCanvas.shutdown();
      gameCanvas = null;
    }
  }
}
