import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

  private Game(MIDlet midlet, Canvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  /** Starts the MIDlet and waits for the sound question. */
  static Game start() throws Exception {
    Headless.main(new String[]{"Main"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    Game game = new Game(midlet, (Canvas)field(midlet.getClass(), "controls").get(midlet));
    game.painter().start();
    game.waitState(0);
    return game;
  }

  /** The Headless host draws nothing: this paints each frame, as the screen would. */
  private Thread painter() throws Exception {
    Image image = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
    Method paint = this.canvas.getClass().getDeclaredMethod("paint", Graphics.class);
    paint.setAccessible(true);
    Thread thread = new Thread(() -> {
      long painted = -1;
      while(true) {
        try {
          if(frame() != painted) {
            painted = frame();
            paint.invoke(this.canvas, image.getGraphics());
          }
          Thread.sleep(2);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    thread.setDaemon(true);
    return thread;
  }

  Class type(String name) throws Exception {
    return Class.forName(name, true, this.midlet.getClass().getClassLoader());
  }

  Object screen() throws Exception {
    return get("GameScreen", "instance");
  }

  Object hero() throws Exception {
    return get(screen(), "hero");
  }

  Object get(String type, String name) throws Exception {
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
      if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** A key as the phone gives it: a game action (Canvas.UP ...) or a raw code (-6, -7, digits). */
  void press(int key) throws Exception {
    int code = key >= Canvas.UP && key <= Canvas.FIRE && key != 7 ? this.canvas.getKeyCode(key) : key;
    keyEvent("keyPressed", code);
    keyEvent("keyReleased", code);
    frames(2);
  }

  void hold(int action, boolean down) throws Exception {
    keyEvent(down ? "keyPressed" : "keyReleased", this.canvas.getKeyCode(action));
  }

  private void keyEvent(String name, int code) throws Exception {
    Method method = this.canvas.getClass().getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    method.invoke(this.canvas, code);
  }

  long frame() throws Exception {
    return ((Long)get("GameScreen", "frameCounter")).longValue();
  }

  void frames(int count) throws Exception {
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
    waitFor(() -> num(screen(), "state") == state && (num(screen(), "transitionRadius") < 0 || num(screen(), "transitionRadius") > 30), 15000);
  }
}
