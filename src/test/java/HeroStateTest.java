/*
 * Checks HeroState's rules one at a time by calling its methods and reading its fields directly,
 * with no canvas or loop involved. Phase and verticalSpeed are static and shared by every
 * HeroState, so each test sets them itself or relies on the reset before it. The numbers asserted
 * are traced from the constants HeroState applies each tick: gravity 10, top speed 180, steering
 * steps of 2 up to 8, and the gallop of 4 a tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The hero's rules, the ones GameScreen's levels rest on. */
public class HeroStateTest {
  /**
   * JUnit makes a fresh test object per test, but the static phase and speed survive between
   * tests, so the reset below is needed.
   */
  private HeroState hero = new HeroState();

  @Before
  public void reset() {
    this.hero.reset();
    // The same paying depths LevelTest gives a level, so rope scores here match those in the
    // played levels.
    this.hero.setRange(1760, 1914);
  }

  private void ticks(int count) {
    for(int n = 0; n < count; ++n) {
      this.hero.tick();
    }
  }

  /**
   * Mid-tunnel at top speed, as if the hero had fallen a long way.
   */
  private void fallFrom(int y) {
    HeroState.phase = 1;
    HeroState.verticalSpeed = 180;
    this.hero.x = 68;
    this.hero.y = y;
  }

  @Test
  public void theDonkeyWaitsForFireThenGallopsToTheCliffAndStops() {
    this.ticks(5);
    assertEquals(4, HeroState.phase);
    assertEquals(652, this.hero.x);
    // The first tick only switches to the gallop; the 100 ticks after it each move x by -4, so 652
    // - 400 = 252, and the timer reaching 0 returns to phase 4.
    this.hero.gallopTimer = 100;
    this.ticks(1);
    assertEquals(0, HeroState.phase);
    this.ticks(100);
    assertEquals(4, HeroState.phase);
    assertEquals(252, this.hero.x);
  }

  @Test
  public void aLeapFromAnywhereFireWorksLandsInTheShaft() {
    // Starts 252, 285, 318, 351 and 384. leap(3) gives speed -120, and the y steps -11, -10, ...
    // bring y from -25 to 0 on the 25th tick. Each of those ticks moves x by -10, so x ends 250
    // lower: 2 to 134.
    for(int start = 252; start < 385; start += 33) {
      this.reset();
      this.hero.x = start;
      this.hero.leap(3);
      assertEquals(3, HeroState.phase);
      this.ticks(25);
      assertEquals(1, HeroState.phase);
      assertTrue(this.hero.x >= 2 && this.hero.x <= 134);
    }
    this.reset();
    this.hero.x = 380;
    // In the air steering is not applied, so the right key only turns the facing and the leap goes
    // right: 380 + 10 = 390.
    this.hero.setRight(true);
    this.hero.leap(3);
    this.ticks(1);
    assertTrue(this.hero.x > 385);
  }

  @Test
  public void theFallSpeedsUpToTopSpeed() {
    this.fallFrom(200);
    // Speed 0 + 10 moves y by 10 / 10 = 1. Within 30 more ticks the speed is capped at 180.
    HeroState.verticalSpeed = 0;
    this.ticks(1);
    assertEquals(10, HeroState.verticalSpeed);
    assertEquals(201, this.hero.y);
    this.ticks(30);
    assertEquals(180, HeroState.verticalSpeed);
  }

  @Test
  public void steeringMovesTheWayTheKeyPointsAndStopsOnRelease() {
    this.fallFrom(200);
    this.hero.setLeft(true);
    this.ticks(5);
    assertEquals(-1, this.hero.facing);
    // The left steps -2, -4, -6, -8, -8 take x from 68 to 40. The right steps then run -6 ... 8,
    // 8, 8 and add 24.
    assertEquals(68 - 2 - 4 - 6 - 8 - 8, this.hero.x);
    this.hero.setLeft(false);
    this.hero.setRight(true);
    this.ticks(10);
    assertEquals(1, this.hero.facing);
    assertEquals(40 + 24, this.hero.x);
    this.hero.setRight(false);
    // With no key held the speed drifts back by 1 a tick, from 8 to 0 in 8 ticks, so after 10
    // ticks the hero no longer moves.
    this.ticks(10);
    int x = this.hero.x;
    this.ticks(5);
    assertEquals(x, this.hero.x);
  }

  @Test
  public void aWallThrowsTheHeroBackAndCostsEnergy() {
    this.fallFrom(200);
    this.hero.x = 0;
    this.hero.applyTile(0);
    assertEquals(50, this.hero.energy);
    // Left of the middle at 68 the throw is +10. From 130 it is -10. Twenty more hits push energy
    // below 0, which is held at 0.
    this.hero.applyTile(1);
    assertEquals(10, this.hero.x);
    assertEquals(45, this.hero.energy);
    this.hero.x = 130;
    this.hero.applyTile(1);
    assertEquals(120, this.hero.x);
    for(int n = 0; n < 20; ++n) {
      this.hero.applyTile(1);
    }
    assertEquals(0, this.hero.energy);
    // Off the rope and out of the fall, walls do nothing.
    HeroState.phase = 0;
    this.hero.x = 300;
    this.hero.applyTile(2);
    assertEquals(300, this.hero.x);
  }

  @Test
  public void theRopeCatchesBrakesAndRebounds() {
    this.fallFrom(1700);
    this.hero.openRope();
    assertEquals(2, HeroState.phase);
    int lowest = this.hero.y;
    while(HeroState.verticalSpeed >= 0) {
      this.hero.tick();
      lowest = Math.max(lowest, this.hero.y);
    }
    // The rebound is scored on the tick the speed turns, at the lowest point: (1890 - 1760) * 3 =
    // 390. Later the pull carries the hero back above the catch at 1700.
    assertEquals(1700 + 190, lowest);
    assertEquals((1890 - 1760) * 3, this.hero.score);
    this.ticks(30);
    assertTrue(this.hero.y < 1700);
  }

  @Test
  public void aReboundAboveTheRangeEarnsNothingAndTheRopeOnlyOpensInTheFall() {
    this.fallFrom(800);
    this.hero.openRope();
    // Caught at 800, the rebound turns well above 1760, so nothing is earned.
    this.ticks(21);
    assertTrue(HeroState.verticalSpeed < 0);
    assertEquals(0, this.hero.score);
    HeroState.phase = 0;
    this.hero.openRope();
    assertEquals(0, HeroState.phase);
  }

  @Test
  public void onTheRopeTheEnergyRunsOutAndTheHeroIsHauledUp() {
    this.fallFrom(1000);
    this.hero.openRope();
    // Energy drops every 4th tick: 150 ticks take 37 of the 50, leaving 13. Another 60 ticks would
    // take 15, but energy stops at 0, and the fixed haul of -30 then lifts y by 3 a tick.
    this.ticks(150);
    assertTrue(this.hero.energy < 20 && this.hero.energy > 0);
    assertTrue(Math.abs(HeroState.verticalSpeed) <= this.hero.energy * 4);
    this.ticks(60);
    assertEquals(0, this.hero.energy);
    int y = this.hero.y;
    this.ticks(1);
    assertEquals(-30, HeroState.verticalSpeed);
    assertEquals(y - 3, this.hero.y);
  }

  @Test
  public void theBottomGivesTheBonusGentlyOnTheRopeAndACrashOtherwise() {
    HeroState.phase = 2;
    // Below 100 on the rope the bottom gives 1000 points and reverses the speed, so a second touch
    // while rising returns false.
    HeroState.verticalSpeed = 60;
    assertTrue(this.hero.touchBottom());
    assertTrue(this.hero.bonusReady);
    assertFalse(this.hero.dead);
    assertEquals(1000, this.hero.score);
    assertEquals(-60, HeroState.verticalSpeed);
    assertFalse(this.hero.touchBottom());

    this.reset();
    HeroState.phase = 2;
    // Exactly 100 is not gentle. A fall without the rope crashes too, and a dead hero's tick
    // leaves y alone.
    HeroState.verticalSpeed = 100;
    assertTrue(this.hero.touchBottom());
    assertTrue(this.hero.dead);

    this.reset();
    this.fallFrom(1900);
    assertTrue(this.hero.touchBottom());
    assertTrue(this.hero.dead);
    int y = this.hero.y;
    this.ticks(5);
    assertEquals(y, this.hero.y);
  }

  @Test
  public void eachObjectHasItsEffect() {
    this.hero.energy = 30;
    this.hero.collect(27);
    // In phase 4, after reset, a boost gives its 10: 30 + 10 = 40. Later boosts and tequilas stop
    // at 50.
    this.hero.boost();
    assertEquals(100, this.hero.score);
    assertEquals(40, this.hero.energy);
    this.hero.collect(28);
    assertEquals(300, this.hero.score);
    this.hero.collect(30);
    assertEquals(450, this.hero.score);
    assertEquals(45, this.hero.energy);
    this.hero.boost();
    this.hero.collect(30);
    assertEquals(50, this.hero.energy);
    assertEquals(500, this.hero.pointsFor(31));
    assertEquals(500, this.hero.pointsFor(33));
    assertEquals(0, this.hero.pointsFor(26));
  }

  @Test
  public void theScoreBlinksWhilePointsComeIn() {
    assertEquals(0, this.hero.scoreBlink());
    this.hero.collect(30);
    int hidden = 0;
    // The flash counts 8 down to 1, and flash & 2 is non-zero for 7, 6, 3 and 2, so the score is
    // hidden on four of the eight ticks.
    for(int n = 0; n < 8; ++n) {
      hidden += this.hero.scoreBlink() != 0 ? 1 : 0;
      this.hero.tick();
    }
    assertEquals(4, hidden);
    assertEquals(0, this.hero.scoreBlink());
  }

  @Test
  public void theGaugeSineTurnsRoundAHundredSteps() {
    assertEquals(0, this.hero.sine(0));
    assertEquals(50, this.hero.sine(25));
    assertEquals(0, this.hero.sine(50));
    assertEquals(-50, this.hero.sine(75));
    // -25 wraps to 75, the negative of 25.
    assertEquals(-50, this.hero.sine(-25));
    assertEquals(this.hero.sine(10), this.hero.sine(110));
    this.ticks(7);
    assertEquals(7, this.hero.tickCount());
  }
}
