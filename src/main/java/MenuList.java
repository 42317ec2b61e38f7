import javax.microedition.lcdui.Graphics;

/**
 * A list of items in a text box: the play submenu, the level choice, the tournament choice
 * and the in-game menu. Long items wrap into several rows; the box scrolls to the selected one.
 */
public final class MenuList {
  /**
   * The wrap width, and the box width used for centring.
   */
  private static final int WIDTH = 121;
  public String[] items;
  public int selected = 0;
  public int rowCount = 0;
  private GameScreen screen;
  private boolean cyclic;
  private boolean lockable;
  private String[][] rows;
  private int firstRow = 0;

  /** cyclic: moving past an end goes round to the other; lockable: locked levels are greyed. */
  public MenuList(GameScreen screen, String[] items, boolean cyclic, boolean lockable) {
    this.screen = screen;
    this.items = items;
    this.cyclic = cyclic;
    this.lockable = lockable;
    this.refresh();
  }

  /**
   * Must run again whenever items change, or the rows and rowCount go stale.
   */
  public final void refresh() {
    this.rows = new String[this.items.length][];
    this.rowCount = 0;
    for(int n = 0; n < this.items.length; ++n) {
      this.rows[n] = GameScreen.wrapTextFor(this.screen, this.items[n], WIDTH);
      this.rowCount += this.rows[n].length;
    }
  }

  public final void moveUp() {
    if(this.selected > 0) {
      --this.selected;
    } else if(this.cyclic) {
      // Without cyclic, the selection stays at either end.
      this.selected = this.items.length - 1;
    }
  }

  public final void moveDown() {
    if(this.selected < this.items.length - 1) {
      ++this.selected;
    } else if(this.cyclic) {
      this.selected = 0;
    }
  }

  public final void draw(Graphics g, int x, int y, int height, int anchor) {
    int lineHeight = this.screen.font.getHeight();
    int visible = height / lineHeight;
    int top = 0;
    // top is the first wrapped row of the selected item.
    for(int n = 0; n < this.selected; ++n) {
      top += this.rows[n].length;
    }
    // firstRow is kept between draws and moves only as far as needed to show every row of the
    // selection.
    if(top < this.firstRow) {
      this.firstRow = top;
    }
    if(top + this.rows[this.selected].length > this.firstRow + visible) {
      this.firstRow = top + this.rows[this.selected].length - visible;
    }
    // With HCENTER, x is the box's left edge and text is drawn at its centre.
    int drawX = anchor == Graphics.HCENTER ? x + WIDTH / 2 : x;
    g.setFont(this.screen.font);
    int row = 0;
    for(int n = 0; n < this.items.length; ++n) {
      if(n == this.selected) {
        g.setColor(251, 27, 0);
      } else if(this.lockable && !GameScreen.unlockedLevels[n]) {
        g.setColor(128, 128, 128);
      } else {
        g.setColor(0);
      }
      // row counts hidden rows too, so the visible window lines up.
      for(int line = 0; line < this.rows[n].length; ++line, ++row) {
        if(row >= this.firstRow && row < this.firstRow + visible) {
          g.drawString(this.rows[n][line], drawX, y + (row - this.firstRow) * lineHeight, Graphics.TOP | anchor);
        }
      }
    }
  }
}
