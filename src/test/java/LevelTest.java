/*
 * Plays the game through Game the way a player would: it starts a level, lets its goal message
 * open, then sets the hero's fields directly to skip the long fall. It closes the message with the
 * keys that open the rope at that spot and reads back the message that follows. The helpers chain
 * in the same order each test uses: begin or goal waits for the goal, fallFrom places the hero,
 * closeAndFire or fallThrough lets him move, and expectWin or expectLoss checks the outcome.
 * Message texts are checked by their index in the texts array, not by their wording.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Levels played through GameScreen as the MIDlet runs it. While a level's goal is on screen
 * the hero stands still: there the tests put him where a long fall would have brought him.
 */
public class LevelTest {
  private Game game;

  @Before
  public void start() throws Exception {
    this.game = Game.start();
    // false answers the sound question with the right soft key, so no music plays during the
    // tests.
    this.game.toMenu(false);
  }

  @After
  public void stop() throws Exception {
    // The MIDlet is left running on the splash rather than exited, and the next test's Game.start
    // waits for a MIDlet other than this one.
    this.game.stop();
  }

  private Object screen() throws Exception {
    return this.game.screen();
  }

  private Object hero() throws Exception {
    return this.game.hero();
  }

  private int heroNum(String name) throws Exception {
    return this.game.num(hero(), name);
  }

  private int phase() throws Exception {
    return ((Integer)this.game.get("HeroState", "phase")).intValue();
  }

  private int stage() throws Exception {
    return this.game.num(screen(), "stage");
  }

  /** Starts the level and waits for its goal. */
  private void begin(int level) throws Exception {
    this.game.startLevel(level);
    goal(level);
  }

  private void goal(int level) throws Exception {
    this.game.waitState(3);
    // The goal is the message open at stage 1. The tutorial, level 0, has its own text at 71;
    // every other level has the one at 46 + level.
    Game.waitFor(() -> this.game.dialogOpen() && stage() == 1, 10000);
    assertEquals(this.game.texts()[level == 0 ? 71 : 46 + level], this.game.message());
  }

  /** The hero falls at top speed from (x, y); the depths that pay, as the start's fire sets them. */
  private void fallFrom(int x, int y) throws Exception {
    // A test that skips the start's fire would otherwise leave the range unset, and no rebound
    // could pay.
    this.game.set(hero(), "rangeTop", 1760);
    this.game.set(hero(), "rangeBottom", 1914);
    this.game.set(hero(), "x", x);
    this.game.set(hero(), "y", y);
    this.game.set("HeroState", "phase", 1);
    this.game.set("HeroState", "verticalSpeed", 180);
  }

  /** Closes the goal and, in the same frame, fires: the rope catches where the hero is. */
  private void closeAndFire(boolean fire) throws Exception {
    String[] lines = (String[])this.game.get(screen(), "textLines");
    // The lines beyond those visible each take one down press to scroll, and one more press closes
    // the message. For example, 7 lines with 5 visible take 3 presses.
    int presses = Math.max(0, lines.length - this.game.num(screen(), "visibleLineCount")) + 1;
    for(int n = 0; n < presses; ++n) {
      // key rather than press: the keys wait in the queue without waiting for a frame, and
      // Controls handles the whole queue before the next update. The fire therefore reaches the
      // screen before the hero has moved from where fallFrom put him.
      this.game.key(Canvas.DOWN);
    }
    if(fire) {
      this.game.key(Canvas.FIRE);
    }
    this.game.frames(2);
  }

  /** Puts the count-th object with this code where the hero at (x, y) touches it. */
  private int[] place(int code, int count, int x, int y) throws Exception {
    int[][] objects = (int[][])this.game.get(screen(), "objects");
    for(int n = 0; n < objects.length; ++n) {
      // Counts down the matches, so with count 2 the third object with the code is taken.
      if(objects[n][3] == code && count-- == 0) {
        // The offsets between the hero's point and an object's coordinates, applied as given.
        objects[n][0] = x + 137;
        objects[n][1] = y + 250;
        // The row itself is returned so the caller can change its other columns.
        return objects[n];
      }
    }
    throw new AssertionError("no object " + code);
  }

  /** Objects on the hero's way down; he falls through them and opens the rope below them. */
  private void collect(int code, int count) throws Exception {
    for(int n = 0; n < count; ++n) {
      // At 500, 620, 740 and so on; even seven objects end at 1220, above where the rope opens.
      place(code, n, 61, 500 + n * 120);
    }
    fallThrough();
  }

  private void fallThrough() throws Exception {
    fallFrom(61, 300);
    closeAndFire(false);
    Game.waitFor(() -> this.game.num(hero(), "y") > 1450, 20000);
    // Opened below every placed object, so the hero has passed them all first.
    this.game.key(Canvas.FIRE);
  }

  private void expectWin(int level, int text) throws Exception {
    this.game.expectMessage(text);
    this.game.waitState(2);
    // The win returns to the menu with the next level unlocked.
    assertEquals(3, this.game.num(screen(), "menuMode"));
    assertTrue(((boolean[])this.game.get("GameScreen", "unlockedLevels"))[level + 1]);
  }

  private void expectLoss(int level, int text) throws Exception {
    this.game.expectMessage(text);
    // A loss starts the level again, back at its goal.
    Game.waitFor(() -> this.game.dialogOpen() && stage() == 1, 10000);
    assertEquals(this.game.texts()[46 + level], this.game.message());
    assertEquals(3, this.game.num(screen(), "state"));
  }

  private void tutorial(boolean openTheRope) throws Exception {
    begin(0);
    Game.waitFor(() -> {
      if(this.game.dialogOpen()) {
        // Texts 79 and 80 end the tutorial, won or lost. Any other message is closed and the loop
        // goes on.
        if(this.game.message().equals(this.game.texts()[79]) || this.game.message().equals(this.game.texts()[80])) {
          return true;
        }
        this.game.press(Canvas.DOWN);
      } else if(phase() == 4 || phase() == 0 && heroNum("x") < 385 || phase() == 1 && stage() == 8 && openTheRope) {
        // Fire stands in for the player: on the donkey, in the gallop once x is below 385 (below
        // the starts HeroStateTest shows landing in the tunnel), and, only when asked, in the fall
        // at stage 8.
        this.game.press(Canvas.FIRE);
      }
      return false;
    }, 60000);
  }

  @Test
  public void theTutorialIsWonByFireAtItsLastStep() throws Exception {
    tutorial(true);
    assertEquals(this.game.texts()[79], this.game.message());
    this.game.close();
    this.game.waitState(2);
  }

  @Test
  public void theTutorialIsLostWithoutFireAndStartsAgain() throws Exception {
    tutorial(false);
    assertEquals(this.game.texts()[80], this.game.message());
    this.game.close();
    Game.waitFor(() -> this.game.dialogOpen() && stage() == 1, 10000);
    assertEquals(4, phase());
  }

  @Test
  public void aReboundBelowTheRedMarksWinsAndTheWinIsKept() throws Exception {
    // A table of five scores that the 240 earned below must rank between.
    this.game.set("GameScreen", "highScores", "900|5|0|0|0|");
    begin(1);
    fallFrom(61, 1650);
    closeAndFire(true);
    this.game.expectMessage(28);
    this.game.waitState(2);
    int score = ((Integer)this.game.get("GameScreen", "totalScore")).intValue();
    // The rope catches at 1650 and the rebound turns at 1840: (1840 - 1760) * 3 = 240.
    assertEquals((1840 - 1760) * 3, score);
    // a later run reads the level, the total and the high scores back
    ((boolean[])this.game.get("GameScreen", "unlockedLevels"))[2] = false;
    this.game.set("GameScreen", "totalScore", 0);
    this.game.set("GameScreen", "highScores", "0|0|0|0|0|");
    // Clearing the values and reading them back proves they were saved: 240 goes in second, and
    // the last 0 drops out.
    this.game.call("Controls", "loadSettings");
    assertTrue(((boolean[])this.game.get("GameScreen", "unlockedLevels"))[2]);
    assertEquals(score, ((Integer)this.game.get("GameScreen", "totalScore")).intValue());
    assertEquals("900|" + score + "|5|0|0|", this.game.get("GameScreen", "highScores"));
  }

  @Test
  public void aReboundAboveTheMarksLosesAndTheLevelStartsAgain() throws Exception {
    begin(1);
    // Caught at 1000, the turn lies above 1760, outside the paying depths.
    fallFrom(61, 1000);
    closeAndFire(true);
    expectLoss(1, 29);
  }

  @Test
  public void aCrashAtTheBottomLosesAnyLevel() throws Exception {
    begin(8);
    // No fire is sent, so the hero reaches the bottom at top speed.
    fallFrom(61, 1500);
    closeAndFire(false);
    Game.waitFor(() -> ((Boolean)this.game.get(hero(), "dead")).booleanValue(), 10000);
    expectLoss(8, 65);
  }

  @Test
  public void runningOutOfEnergyInTheFallFailsTheLevel() throws Exception {
    begin(1);
    // Left of the tunnel's middle; with 5 energy a single wall hit, costing 5, empties it.
    fallFrom(-20, 400);
    this.game.set(hero(), "energy", 5);
    closeAndFire(false);
    expectLoss(1, 88);
  }

  @Test
  public void theStickIsTakenSlowlyOnTheRope() throws Exception {
    begin(2);
    fallFrom(61, 1336);
    closeAndFire(true);
    expectWin(2, 30);
  }

  @Test
  public void fourCactiWinLevelThree() throws Exception {
    begin(3);
    collect(27, 4);
    expectWin(3, 32);
  }

  @Test
  public void theRopeComesToRestThoughItSwingsThroughACactus() throws Exception {
    begin(3);
    fallFrom(61, 1600);
    // The cactus lies just below the catch at 1600, where the rope swings through it. boost gives
    // nothing on the rope, so the bounce still dies.
    place(27, 0, 61, 1650);
    closeAndFire(true);
    expectLoss(3, 33);
  }

  @Test
  public void theFallingEggIsCaughtAndKept() throws Exception {
    begin(4);
    int[] egg = place(31, 0, 61, 700);
    // The egg's row is returned so that its fifth column can be cleared.
    egg[4] = 0;
    fallThrough();
    expectWin(4, 34);
  }

  @Test
  public void anEggThatReachesTheBottomBreaks() throws Exception {
    begin(4);
    place(31, 0, 61, 1800)[4] = 0;
    closeAndFire(false);
    expectLoss(4, 40);
  }

  @Test
  public void sixVulturesWinLevelFive() throws Exception {
    begin(5);
    collect(28, 5);
    // Placed after fallThrough has already opened the rope below 1450.
    place(29, 0, 61, 1100);
    expectWin(5, 58);
  }

  @Test
  public void theEggTakenGentlyOnTheRopeWinsAndBreaksInTheFall() throws Exception {
    begin(6);
    fallFrom(61, 1446);
    closeAndFire(true);
    expectWin(6, 60);
    // After a win the menu shows the level list, so the level can be chosen again at once. The
    // same fall without the rope gives the other message.
    this.game.chooseLevel(6);
    goal(6);
    fallFrom(61, 1400);
    closeAndFire(false);
    this.game.expectMessage(41);
  }

  @Test
  public void theEggLaidGentlyInTheNestWinsAndBreaksInTheFall() throws Exception {
    begin(7);
    fallFrom(61, 1556);
    closeAndFire(true);
    expectWin(7, 62);
    this.game.chooseLevel(7);
    goal(7);
    fallFrom(61, 1500);
    closeAndFire(false);
    this.game.expectMessage(42);
  }

  @Test
  public void sevenTequilasWinLevelEight() throws Exception {
    begin(8);
    collect(30, 7);
    expectWin(8, 64);
  }

  @Test
  public void touchingTheBottomGentlyOnTheRopeWinsLevelNine() throws Exception {
    begin(9);
    fallFrom(61, 1790);
    closeAndFire(true);
    // The rope catches at 1790, low enough to reach the bottom below 100 and earn the bonus.
    Game.waitFor(() -> ((Boolean)this.game.get(hero(), "bonusReady")).booleanValue(), 10000);
    expectWin(9, 82);
  }

  @Test
  public void aGentleLandingOnTheDonkeyWinsAndAFallOntoItLoses() throws Exception {
    begin(10);
    // Here x is 39, and the outcome is decided by whether the rope was opened.
    fallFrom(39, 1710);
    closeAndFire(true);
    expectWin(10, 84);
    this.game.chooseLevel(10);
    goal(10);
    fallFrom(39, 1600);
    closeAndFire(false);
    expectLoss(10, 85);
  }

  @Test
  public void leftAndRightSteerTheWayTheyPointOnArrowsAndDigits() throws Exception {
    begin(1);
    fallFrom(61, 300);
    closeAndFire(false);
    // Each pair holds a key and the sign of the move it should make: the arrows and the digits 4
    // and 6 both steer. Controls passes the digits through unchanged.
    int[][] keys = {{Canvas.RIGHT, 1}, {52, -1}, {Canvas.LEFT, -1}, {54, 1}};
    for(int n = 0; n < keys.length; ++n) {
      int x = heroNum("x");
      this.game.hold(keys[n][0], true);
      this.game.frames(4);
      this.game.hold(keys[n][0], false);
      assertTrue((heroNum("x") - x) * keys[n][1] > 0);
      assertEquals(keys[n][1], heroNum("facing"));
      // Gives the steering speed time to drift back to 0 before the next key.
      this.game.frames(6);
    }
  }

  @Test
  public void aStickTakenAfterTheReboundCountLosesAndARestartInTheCountLeavesFireWorking() throws Exception {
    begin(2);
    fallFrom(61, 1000);
    closeAndFire(true);
    // The stick is placed on the hero only once stage 3 is reached, after the rebound has been
    // counted.
    Game.waitFor(() -> stage() == 3, 10000);
    place(33, 0, heroNum("x"), heroNum("y"));
    expectLoss(2, 31);
    fallFrom(61, 1000);
    closeAndFire(true);
    Game.waitFor(() -> ((Integer)this.game.get("GameScreen", "delayTimer")).intValue() < 0, 10000);
    // The left soft key opens the game menu; its second item restarts the level during the count.
    this.game.press(-6);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    goal(2);
    closeAndFire(true);
    // The start's fire still sets the donkey galloping after that restart.
    Game.waitFor(() -> phase() == 0, 5000);
  }

  @Test
  public void theGameMenuResumesRestartsTogglesAndLeaves() throws Exception {
    begin(1);
    closeAndFire(false);
    this.game.press(-6);
    assertEquals(Boolean.TRUE, this.game.get(screen(), "popupOpen"));
    this.game.press(Canvas.FIRE);
    assertEquals(Boolean.FALSE, this.game.get(screen(), "popupOpen"));
    // The first fire resumes the game and the second is the start's fire.
    this.game.press(Canvas.FIRE);
    Game.waitFor(() -> phase() == 0, 5000);
    this.game.press(-6);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    Game.waitFor(() -> this.game.dialogOpen() && stage() == 1, 10000);
    assertEquals(4, phase());
    this.game.press(-6);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.FIRE);
    this.game.press(Canvas.DOWN);
    // The toggles are shown in the menu items and are also saved at once in records 0 and 1.
    this.game.press(Canvas.FIRE);
    String[] items = (String[])this.game.get(this.game.get(screen(), "popupMenu"), "items");
    assertEquals("MUSIC ON", items[2]);
    assertEquals("VIBRATION OFF", items[3]);
    assertEquals("true", this.game.call("GameScreen", "loadRecord", 0));
    assertEquals("false", this.game.call("GameScreen", "loadRecord", 1));
    this.game.press(Canvas.DOWN);
    // The next item leaves the level for the main menu.
    this.game.press(Canvas.FIRE);
    this.game.waitState(2);
  }

  @Test
  public void aTournamentOfTwoAttemptsEndsWithTheBestScore() throws Exception {
    this.game.press(Canvas.FIRE);
    this.game.press(Canvas.DOWN);
    this.game.press(Canvas.DOWN);
    // Play, then tournament, then its first choice.
    this.game.press(Canvas.FIRE);
    this.game.press(Canvas.FIRE);
    this.game.waitState(3);
    int[] scores = {300, 700};
    for(int n = 0; n < 2; ++n) {
      Game.waitFor(() -> this.game.dialogOpen() && stage() == 1, 10000);
      this.game.set("HeroState", "phase", 2);
      this.game.set(hero(), "ropeY", 1000);
      this.game.set(hero(), "y", 1000);
      // On the rope with energy 2, the bounce dies within a few ticks. The score is preset so each
      // attempt has a known result.
      this.game.set(hero(), "energy", 2);
      this.game.set(hero(), "score", scores[n]);
      // a stick taken on the rope wins a single level, not a tournament attempt
      ((int[][])this.game.get(screen(), "objects"))[0][3] = 33;
      // The stick is set in motion at the hero's place on the rope.
      place(33, 0, heroNum("x"), 1000)[2] = 1;
      closeAndFire(false);
      // The attempt's message has its score in place of the number 1234.
      this.game.expectMessage(this.game.texts()[98].replace("1234", String.valueOf(scores[n])));
    }
    Game.waitFor(() -> this.game.dialogOpen() && stage() == 4, 10000);
    // Stage 4 shows the tournament's result, which keeps the better of the two attempts.
    assertTrue(this.game.message().startsWith(this.game.texts()[92]));
    assertEquals(700, this.game.num(screen(), "bestScore"));
    this.game.close();
    this.game.waitState(2);
    assertEquals(2, this.game.num(screen(), "menuMode"));
  }

  @Test
  public void pastSevenThousandPointsAWinLeadsIntoTheBonusLevelOnce() throws Exception {
    // Already at 7000, so the 240 from this win takes the total past 7000.
    this.game.set("GameScreen", "totalScore", 7000);
    begin(1);
    fallFrom(61, 1650);
    closeAndFire(true);
    this.game.expectMessage(28);
    // Level 11 is the bonus level, whose goal is text 57.
    Game.waitFor(() -> this.game.num(screen(), "levelIndex") == 11 && this.game.dialogOpen() && stage() == 1, 15000);
    assertEquals(this.game.texts()[57], this.game.message());
    fallFrom(61, 1000);
    closeAndFire(true);
    this.game.expectMessage(86);
    this.game.waitState(2);
    // Record 5 is written as false on the first run; it now reads true, which marks the bonus
    // level as played.
    assertEquals("true", this.game.call("GameScreen", "loadRecord", 5));
  }
}
