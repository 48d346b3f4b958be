/*
 * Ties the MIDlet lifecycle to one shared GameCanvas. startApp creates it on the first start and
 * restores its display on every start. pauseApp and destroyApp call its onHide, and destroy also
 * clears the display before reporting termination.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sib extends MIDlet {
  static long seed = 0x12345678;

  static Sib instance;

  static GameCanvas controller = null;

  public Sib() {
    Sib.instance = this;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // MIDlet methods
  public final void startApp() {
    // It is created only once, so a start after pauseApp reuses the same controller and its state.
    if (Sib.controller == null) {
      controller = new GameCanvas();
    }
    controller.restoreDisplay();
  }

  // Called when the MIDlet is paused.

  public final void pauseApp() {
    controller.onHide();
  }

  // Called to destroy the MIDlet.
  public final void destroyApp(boolean unconditional) {
    controller.onHide();
    Display.getDisplay(this).setCurrent(null);
    this.notifyDestroyed();
  }
}
