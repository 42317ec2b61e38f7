import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the Controls canvas and its loop, and vibrates for GameScreen. */
public final class Main extends MIDlet {
  public static Main app;
  private Controls controls;

  protected void startApp() {
    if(this.controls == null) {
      app = this;
      this.controls = new Controls();
      new Thread(this.controls).start();
    }
    Display.getDisplay(this).setCurrent(this.controls);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    GameScreen.stopMusic(true);
  }

  public final void vibrate(int duration) {
    Display.getDisplay(this).vibrate(duration);
  }
}
