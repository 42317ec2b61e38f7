/*
 * Tests the game's menu by pressing keys on a running MIDlet through the Game helper, then reading
 * or setting its internal fields by name and reading saved records by index. Each test gets a
 * fresh game from start and ends with stop. Most tests first call toMenu, which answers the sound
 * question with yes or no. In these tests record 0 holds music, 1 vibration, 2 the unlocked-level
 * flags, 3 the high scores and 4 the total score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu jobs, played through the keys of the MIDlet as it starts. */
public class MenuTest {
  /**
   * Replaced inside one test, so stop in the teardown ends whichever instance is current.
   */
  private Game game;

  @Before
  public void start() throws Exception {
    this.game = Game.start();
  }

  @After
  public void stop() throws Exception {
    this.game.stop();
  }

  private Object screen() throws Exception {
    return this.game.screen();
  }

  private int menuMode() throws Exception {
    return this.game.num(screen(), "menuMode");
  }

  /** A step of the main menu's plank, waited out. */
  private void step(int action) throws Exception {
    this.game.press(action);
    // Waits up to 5000 ms until menuAnim and menuAnimDir are both zero, so the next press or
    // assertion sees the settled menuIndex.
    Game.waitFor(() -> this.game.num(screen(), "menuAnim") == 0 && this.game.num(screen(), "menuAnimDir") == 0, 5000);
  }

  /** Fire, and the text box slid in or out. */
  private void select(int key) throws Exception {
    this.game.press(key);
    // Waits until scrollSpeed is zero, so the box has finished sliding before menuMode or the
    // message is read.
    Game.waitFor(() -> this.game.num(screen(), "scrollSpeed") == 0, 5000);
  }

  private String record(int index) throws Exception {
    return (String)this.game.call("GameScreen", "loadRecord", index);
  }

  @Test
  public void yesOrNoToSoundLeadsThroughTheSplashToTheMenu() throws Exception {
    this.game.toMenu(true);
    assertEquals(Boolean.TRUE, this.game.get("GameScreen", "musicOn"));
    // The sound question is asked only at start, so the other answer needs a new game.
    this.game.stop();
    this.game = Game.start();
    this.game.toMenu(false);
    assertEquals(Boolean.FALSE, this.game.get("GameScreen", "musicOn"));
    assertEquals(0, this.game.num(screen(), "menuIndex"));
  }

  @Test
  public void upAndDownWalkTheSixItemsRound() throws Exception {
    this.game.toMenu(false);
    String[] items = (String[])this.game.get(screen(), "menuItems");
    assertEquals(6, items.length);
    assertEquals("MUSIC OFF", items[4]);
    assertEquals("VIBRATION ON", items[5]);
    // UP from index 0 wraps to 5, and two DOWNs go 5 to 0 to 1.
    step(Canvas.UP);
    assertEquals(5, this.game.num(screen(), "menuIndex"));
    step(Canvas.DOWN);
    step(Canvas.DOWN);
    assertEquals(1, this.game.num(screen(), "menuIndex"));
  }

  @Test
  public void highScoresListTheFiveSavedScores() throws Exception {
    this.game.toMenu(false);
    // Seeded before opening the list, which shows the entries numbered and joined by spaces.
    this.game.set("GameScreen", "highScores", "500|400|300|200|100|");
    step(Canvas.DOWN);
    select(Canvas.FIRE);
    assertEquals(1, menuMode());
    assertEquals("1: 500 2: 400 3: 300 4: 200 5: 100", this.game.message());
    // The key code -7 leaves the list and returns menuMode to 0.
    select(-7);
    assertEquals(0, menuMode());
  }

  @Test
  public void helpAndAboutShowTheirTextsAndScroll() throws Exception {
    this.game.toMenu(false);
    step(Canvas.DOWN);
    step(Canvas.DOWN);
    select(Canvas.FIRE);
    assertEquals(this.game.texts()[13], this.game.message());
    // These presses are not waited out, and scrollLine moves one line for each press.
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.DOWN);
    assertEquals(2, this.game.num(screen(), "scrollLine"));
    this.game.press(Canvas.UP);
    assertEquals(1, this.game.num(screen(), "scrollLine"));
    select(Canvas.FIRE);
    assertEquals(0, menuMode());
    step(Canvas.DOWN);
    select(Canvas.FIRE);
    assertEquals(this.game.texts()[14], this.game.message());
    assertEquals(0, this.game.num(screen(), "scrollLine"));
  }

  @Test
  public void musicAndVibrationToggleAndTheChoiceIsKept() throws Exception {
    this.game.toMenu(false);
    // UP from 0 reaches vibration at index 5, and FIRE toggles it and writes record 1.
    step(Canvas.UP);
    select(Canvas.FIRE);
    assertEquals("VIBRATION OFF", ((String[])this.game.get(screen(), "menuItems"))[5]);
    assertEquals("false", record(1));
    // Music at index 4 was turned off by toMenu(false), so this toggle turns it on.
    step(Canvas.UP);
    select(Canvas.FIRE);
    assertEquals("MUSIC ON", ((String[])this.game.get(screen(), "menuItems"))[4]);
    assertEquals("true", record(0));
    // a later run reads the choice back
    this.game.set("GameScreen", "vibrationOn", Boolean.TRUE);
    this.game.call("Controls", "loadSettings");
    assertEquals(Boolean.FALSE, this.game.get("GameScreen", "vibrationOn"));
  }

  @Test
  public void playOpensItsSubmenuAndBackReturnsAtEachStep() throws Exception {
    this.game.toMenu(false);
    select(Canvas.FIRE);
    assertEquals(2, menuMode());
    for(int item = 0; item < 3; ++item) {
      this.game.press(Canvas.FIRE);
      // Play submenu items 0, 1 and 2 open modes 3, 5 and 4. Back returns to mode 2, and DOWN
      // moves to the next item without a wait.
      assertEquals(new int[]{3, 5, 4}[item], menuMode());
      this.game.press(-7);
      assertEquals(2, menuMode());
      this.game.press(Canvas.DOWN);
    }
    select(-7);
    assertEquals(0, menuMode());
  }

  @Test
  public void chooseLevelPlaysAnOpenLevelAndRefusesALockedOne() throws Exception {
    this.game.toMenu(false);
    select(Canvas.FIRE);
    this.game.press(Canvas.FIRE);
    // Two DOWNs reach a locked entry, which shows a timed message and leaves state at 2.
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    assertEquals("Level 2 is locked.", this.game.get(screen(), "messageText"));
    assertTrue(this.game.num(screen(), "messageTimer") > 0);
    assertEquals(2, this.game.num(screen(), "state"));
    this.game.press(Canvas.UP);
    this.game.press(Canvas.FIRE);
    // One UP goes back to an open entry, which starts play at levelIndex 1.
    this.game.waitState(3);
    assertEquals(1, this.game.num(screen(), "levelIndex"));
  }

  @Test
  public void resetProgressAsksThenLocksLevelsFromTwoAndZeroesTheTotal() throws Exception {
    this.game.toMenu(false);
    // The array is read by reference, so setting index 5 changes the game's own flags.
    boolean[] unlocked = (boolean[])this.game.get("GameScreen", "unlockedLevels");
    unlocked[5] = true;
    this.game.call("GameScreen", "addScore", 900);
    select(Canvas.FIRE);
    this.game.press(Canvas.DOWN);
    // DOWN then FIRE opens the confirmation (mode 5). A second FIRE resets progress and goes to
    // the level list (mode 3).
    this.game.press(Canvas.FIRE);
    assertEquals(5, menuMode());
    assertEquals(this.game.texts()[66], this.game.message());
    this.game.press(Canvas.FIRE);
    assertEquals(3, menuMode());
    assertTrue(unlocked[0] && unlocked[1] && !unlocked[2] && !unlocked[5]);
    assertEquals(0, ((Integer)this.game.get("GameScreen", "totalScore")).intValue());
    assertEquals("0", record(4));
    assertTrue(record(2).startsWith("true|true|false|false|false|false|"));
    assertEquals("false", record(5));
  }

  @Test
  public void aTournamentOffersTwoToFourAttemptsOnOneLevel() throws Exception {
    this.game.toMenu(false);
    select(Canvas.FIRE);
    // UP from item 0 wraps to item 2, and three DOWNs go 0, 1, 2, which opens mode 4.
    this.game.press(Canvas.UP);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    assertEquals(4, menuMode());
    // The second choice is 3 attempts. The level may be any of 1 to 10.
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    this.game.waitState(3);
    assertEquals(3, this.game.num(screen(), "attemptsTotal"));
    int level = this.game.num(screen(), "levelIndex");
    assertTrue(level >= 1 && level <= 10);
  }

  @Test
  public void theFirstRunWritesTheSixRecordsAndALaterRunReadsThem() throws Exception {
    // A first run writes defaults, with 20 level flags and only the first two true.
    assertArrayEquals(new String[]{"true", "true", "true|true|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|", "0|0|0|0|0|", "0", "false"},
        new String[]{record(0), record(1), record(2), record(3), record(4), record(5)});
    this.game.call("GameScreen", "saveRecord", "false", 0);
    this.game.call("GameScreen", "saveRecord", "true|true|true|false|", 2);
    this.game.call("GameScreen", "saveRecord", "900|0|0|0|0|", 3);
    this.game.call("GameScreen", "saveRecord", "900", 4);
    // loadSettings reads the overwritten records back into the game's fields.
    this.game.call("Controls", "loadSettings");
    assertEquals(Boolean.FALSE, this.game.get("GameScreen", "musicOn"));
    assertTrue(((boolean[])this.game.get("GameScreen", "unlockedLevels"))[2]);
    assertEquals("900|0|0|0|0|", this.game.get("GameScreen", "highScores"));
    assertEquals(900, ((Integer)this.game.get("GameScreen", "totalScore")).intValue());
  }

  @Test
  public void highScoresKeepTheBestFiveInOrder() throws Exception {
    // Six scores go in and the lowest, 50, drops out. The other five are kept in descending order
    // and saved in record 3.
    for(int score : new int[]{300, 100, 500, 200, 400, 50}) {
      this.game.call("GameScreen", "updateHighScores", score);
    }
    assertEquals("500|400|300|200|100|", this.game.get("GameScreen", "highScores"));
    assertEquals("500|400|300|200|100|", record(3));
  }
}
