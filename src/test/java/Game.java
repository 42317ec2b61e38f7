import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's Headless host runs it. The host loads the MIDlet's classes
 * through a class loader of its own, so they are reached by name through that loader.
 */
final class Game {
  final MIDlet midlet;
  final Canvas canvas;

  /**
   * The previous MIDlet, so start waits for a new one rather than finding the old one.
   */
  private static MIDlet last;

  private Game(MIDlet midlet, Canvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  /** Starts the MIDlet and waits for the sound question. */
  static Game start() throws Exception {
    Headless.main(new String[]{"Main"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"), 10000);
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    last = midlet;
    // The canvas is read from the MIDlet's "controls" field.
    Game game = new Game(midlet, (Canvas)field(midlet.getClass(), "controls").get(midlet));
    // State 0 is the sound question.
    game.waitState(0);
    return game;
  }

  /**
   * Leaves the game on the splash screen, where a frame does nothing.
   * (The host does not start a MIDlet again in this JVM once one has been destroyed.)
   */
  void stop() throws Exception {
    set(screen(), "state", Integer.valueOf(1));
  }

  /** Answers the sound question and goes on through the splash to the main menu. */
  void toMenu(boolean sound) throws Exception {
    // FIRE answers yes, and the raw right soft key (-7) answers no.
    press(sound ? Canvas.FIRE : -7);
    waitState(1);
    press(Canvas.DOWN);
    waitState(2);
  }

  /** From the main menu: play, choose level, the level's row, fire. */
  void startLevel(int level) throws Exception {
    ((boolean[])get("GameScreen", "unlockedLevels"))[level] = true;
    // The first press chooses play, the second chooses the level.
    press(Canvas.FIRE);
    press(Canvas.FIRE);
    chooseLevel(level);
  }

  /** In the level list, which starts at its first row. */
  void chooseLevel(int level) throws Exception {
    for(int n = 0; n < level; ++n) {
      press(Canvas.DOWN);
    }
    press(Canvas.FIRE);
    waitState(3);
  }

  String[] texts() throws Exception {
    return (String[])get("GameScreen", "texts");
  }

  /** The text of the open message, its lines joined again. */
  String message() throws Exception {
    StringBuffer text = new StringBuffer();
    String[] lines = (String[])get(screen(), "textLines");
    for(int n = 0; n < lines.length; ++n) {
      // Lines are joined with single spaces.
      text.append(n > 0 ? " " : "").append(lines[n]);
    }
    return text.toString().trim();
  }

  boolean dialogOpen() throws Exception {
    return ((Boolean)get(screen(), "dialogOpen")).booleanValue();
  }

  /** Waits for the next message, checks it and closes it. */
  void expectMessage(int text) throws Exception {
    expectMessage(texts()[text]);
  }

  void expectMessage(String text) throws Exception {
    waitFor(() -> dialogOpen(), 60000);
    org.junit.Assert.assertEquals(text, message());
    close();
  }

  /** Presses down until the open message is closed (the next may open at once). */
  void close() throws Exception {
    Object lines = get(screen(), "textLines");
    // A new message brings a new textLines array, so the loop stops at the next message even while
    // dialogOpen stays true.
    while(dialogOpen() && get(screen(), "textLines") == lines) {
      press(Canvas.DOWN);
    }
  }

  Class type(String name) throws Exception {
    // Loaded through the MIDlet's own loader, so these are the classes the running game uses.
    return Class.forName(name, true, this.midlet.getClass().getClassLoader());
  }

  Object screen() throws Exception {
    return get("GameScreen", "instance");
  }

  Object hero() throws Exception {
    return get(screen(), "hero");
  }

  Object get(String type, String name) throws Exception {
    // Static fields only.
    return field(type(type), name).get(null);
  }

  Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  void set(String type, String name, Object value) throws Exception {
    field(type(type), name).set(null, value);
  }

  void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  int num(Object target, String name) throws Exception {
    return ((Integer)get(target, name)).intValue();
  }

  Object call(String type, String name, Object... args) throws Exception {
    for(Method method : type(type).getDeclaredMethods()) {
      // The first declared method with this name and argument count wins. Boxed arguments are
      // unboxed by invoke.
      if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class type, String name) throws Exception {
    // Fields of this exact class only, not of superclasses.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** A key as the phone gives it: a game action (Canvas.UP ...) or a raw code (-6, -7, digits). */
  void press(int key) throws Exception {
    key(key);
    // Two counts make sure one whole loop that began after the key was queued has drained and
    // handled it.
    frames(2);
  }

  void key(int key) throws Exception {
    keyEvent("keyPressed", code(key));
    // Both land in the queue at once, so GameScreen sees press and release in one frame.
    keyEvent("keyReleased", code(key));
  }

  void hold(int key, boolean down) throws Exception {
    keyEvent(down ? "keyPressed" : "keyReleased", code(key));
  }

  private int code(int key) {
    // 1 to 8, except 7, are taken as game actions and turned into this canvas's key code. Negative
    // codes and digits (48 to 57) pass unchanged.
    return key >= Canvas.UP && key <= Canvas.FIRE && key != 7 ? this.canvas.getKeyCode(key) : key;
  }

  private void keyEvent(String name, int code) throws Exception {
    // The protected handlers run on the test thread; they only queue the key.
    Method method = this.canvas.getClass().getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    method.invoke(this.canvas, code);
  }

  long frame() throws Exception {
    return ((Long)get("GameScreen", "frameCounter")).longValue();
  }

  void frames(int count) throws Exception {
    // The count is taken from now.
    long end = frame() + count;
    waitFor(() -> frame() >= end, 10000);
  }

  interface Check {
    boolean holds() throws Exception;
  }

  static void waitFor(Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while(!check.holds()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(2);
    }
  }

  /** Waits until a screen is loaded and its transition has ended. */
  void waitState(int state) throws Exception {
    try {
      // A transition counts as over once its radius is negative or past 30.
      waitFor(() -> num(screen(), "state") == state && (num(screen(), "transitionRadius") < 0 || num(screen(), "transitionRadius") > 30), 15000);
    } catch (AssertionError e) {
      // On a timeout the message reports the screen's fields.
      throw new AssertionError("state " + get(screen(), "state") + " radius " + get(screen(), "transitionRadius") + " requested " + get(screen(), "requestedState") + " loadMode " + get(screen(), "loadMode") + " frame " + frame());
    }
  }
}
