import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The image cache: each image is read once and counts one step of the loading bar. */
public final class ImageBank {
  /**
   * Keyed by the path without ".png".
   */
  private static Hashtable cache = new Hashtable();
  public Image image;
  public int width;
  public int height;

  public static final Image image(String path) {
    Image image = (Image)cache.get(path);
    if(image == null) {
      try {
        image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
      } catch (IOException e) {
        // A failed read adds no step and caches nothing.
        throw new RuntimeException(path);
      }
      cache.put(path, image);
      // Only a real read counts; a cache hit adds no step, and a path read again after unload
      // counts again.
      ++GameScreen.loadProgress;
    }
    return image;
  }

  public static final ImageBank load(String path) {
    ImageBank bank = new ImageBank();
    bank.image = image(path);
    bank.width = bank.image.getWidth();
    bank.height = bank.image.getHeight();
    return bank;
  }

  public final void draw(Graphics g, int x, int y) {
    g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final void unloadAll() {
    cache.clear();
  }

  /** The sound question is answered: its speaker frames leave the cache. */
  public static final void unload(String path) {
    cache.remove(path);
  }
}
