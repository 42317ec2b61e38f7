import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that takes the keys, and the game loop: sets GameScreen up before the first
 * paint, then each frame counts, updates and repaints it until the player confirms the exit.
 */
public final class Controls extends Canvas implements Runnable {
  /**
   * Set true elsewhere to end the game; the loop sees it only between frames, then destroys the
   * MIDlet.
   */
  public static boolean confirm = false;
  private GameScreen screen;
  // keys wait here for the loop, so that GameScreen is only changed on one thread
  private Vector keys = new Vector();

  public Controls() {
    this.setFullScreenMode(true);
    GameScreen.screenWidth = this.getWidth();
    GameScreen.screenHeight = this.getHeight();
    GameScreen.centerX = GameScreen.screenWidth / 2;
    GameScreen.centerY = GameScreen.screenHeight / 2;
    // Screen size and texts are set before the GameScreen is built. texts.txt gives one entry per
    // line.
    Vector lines = GameScreen.splitString(new String(GameScreen.readResource("texts.txt")), "\n");
    GameScreen.texts = new String[lines.size()];
    lines.copyInto(GameScreen.texts);
    // Settings are read before the first state starts.
    loadSettings();
    this.screen = new GameScreen(0);
    GameScreen.loadMidi();
    this.screen.changeState(0);
  }

  /** Reads the saved records, or writes all six in order on the first run. */
  public static final void loadSettings() {
    // On the first run only levels 0 and 1 are open, and records 0 to 5 are written in order so
    // that later loads find all six.
    if(GameScreen.isFirstRun()) {
      GameScreen.unlockedLevels[0] = true;
      GameScreen.unlockedLevels[1] = true;
      GameScreen.saveRecord(String.valueOf(GameScreen.musicOn), 0);
      GameScreen.saveRecord(String.valueOf(GameScreen.vibrationOn), 1);
      GameScreen.saveUnlocks();
      GameScreen.saveRecord(GameScreen.highScores, 3);
      GameScreen.saveRecord(String.valueOf(GameScreen.totalScore), 4);
      GameScreen.saveRecord("false", 5);
      return;
    }
    GameScreen.musicOn = "true".equals(GameScreen.loadRecord(0));
    GameScreen.vibrationOn = "true".equals(GameScreen.loadRecord(1));
    // Each "|"-separated entry of record 2 sets the level at the same index.
    Vector unlocks = GameScreen.splitString(GameScreen.loadRecord(2), "|");
    for(int n = 0; n < unlocks.size(); ++n) {
      GameScreen.unlockedLevels[n] = "true".equals(unlocks.elementAt(n));
    }
    GameScreen.highScores = GameScreen.loadRecord(3);
    // Record 4 must hold a decimal number for parseInt.
    GameScreen.totalScore = Integer.parseInt(GameScreen.loadRecord(4));
  }

  public final void run() {
    while(!confirm) {
      long start = System.currentTimeMillis();
      // Keys queued since the last frame reach GameScreen in arrival order, before this frame's
      // update. In each entry, 1 is a press and 0 a release.
      while(this.keys.size() > 0) {
        int[] key = (int[])this.keys.elementAt(0);
        this.keys.removeElementAt(0);
        if(key[1] == 1) {
          this.screen.onKeyPressed(key[0]);
        } else {
          this.screen.onKeyReleased(key[0]);
        }
      }
      // Counted before the update; the tests wait on this counter.
      ++GameScreen.frameCounter;
      try {
        this.screen.update();
      } catch (RuntimeException e) {
        // a level's end starts the next screen's loader, which clears what the rest of that frame uses
      }
      // serviceRepaints waits for the paint, so each loop paints one finished frame before it
      // sleeps.
      this.repaint();
      this.serviceRepaints();
      // The frame lasts about 60 ms. If work took 45 ms the loop sleeps 15; if it took 58 or more
      // it still sleeps 5.
      long rest = 60 - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 5 ? rest : 5);
      } catch (InterruptedException e) {
        ;
      }
    }
    Main.app.destroyApp(true);
    Main.app.notifyDestroyed();
  }

  protected final void paint(Graphics g) {
    this.screen.paint(g);
  }

  protected final void keyPressed(int keyCode) {
    // Called on the event thread, which only queues the key.
    this.keys.addElement(new int[]{this.gameKey(keyCode), 1});
  }

  protected final void keyReleased(int keyCode) {
    this.keys.addElement(new int[]{this.gameKey(keyCode), 0});
  }

  /** The codes GameScreen reads: 15 up, 16 right, 17 down, 18 left, 19/20 soft keys, 21 fire, digits as they are. */
  private int gameKey(int keyCode) {
    // Soft keys and digits are matched before getGameAction, so digits keep their own codes.
    if(keyCode == -6) {
      return 19;
    }
    if(keyCode == -7) {
      return 20;
    }
    if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return keyCode;
    }
    switch(this.getGameAction(keyCode)) {
      case UP:
        return 15;
      case RIGHT:
        return 16;
      case DOWN:
        return 17;
      case LEFT:
        return 18;
      case FIRE:
        return 21;
      default:
        // Any other key passes through unchanged.
        return keyCode;
    }
  }
}
