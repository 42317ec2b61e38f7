/**
 * The hero in a level: his place, motion, energy and score. x and y are level points
 * (y = 0 is the surface, the tunnel runs from about y 176 down to 1936, its middle at x 68).
 * Phases: 4 waits on the donkey, 0 gallops toward the cliff, 3 leaps, 1 falls down the
 * tunnel, 2 bounces on the rope. Speeds are in tenths of a point a tick.
 */
public final class HeroState {
  private static final int START_X = 652;
  private static final int RIDE_Y = -25;
  private static final int MIDDLE_X = 68;
  private static final int GRAVITY = 10;
  private static final int TOP_SPEED = 180;
  /**
   * A quarter wave: index 0 to 25 covers a quarter of a 100-step turn, scaled to 50.
   */
  private static final int[] SINES = {
      0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 29, 32, 34,
      36, 39, 40, 42, 44, 45, 46, 48, 48, 49, 50, 50, 50};
  public static int phase = 4;
  public static int verticalSpeed = 0;
  public int x;
  public int y;
  public int energy;
  public int score;
  public boolean dead;
  public boolean bonusReady;
  public int facing = -1;
  public int gallopTimer;
  private int speedX;
  private boolean left;
  private boolean right;
  private int donkeyX;
  private int ropeY;
  private int rangeTop;
  private int rangeBottom;
  private int ticks;
  private int scoreFlash;

  /** Back on the donkey at the start, waiting for fire. */
  public final void reset() {
    // phase and verticalSpeed are static, shared by every HeroState, so a reset sets them for all.
    phase = 4;
    verticalSpeed = 0;
    this.x = START_X;
    this.y = RIDE_Y;
    this.donkeyX = this.x;
    this.energy = 50;
    this.score = 0;
    this.dead = false;
    this.bonusReady = false;
    this.facing = -1;
    this.gallopTimer = 0;
    this.speedX = 0;
    this.left = false;
    this.right = false;
    this.ticks = 0;
    this.scoreFlash = 0;
  }

  /** The depths, in level points, where a rebound earns points. */
  public final void setRange(int top, int bottom) {
    this.rangeTop = top;
    this.rangeBottom = bottom;
  }

  public final void tick() {
    ++this.ticks;
    if(this.scoreFlash > 0) {
      --this.scoreFlash;
    }
    if(this.dead) {
      return;
    }
    switch(phase) {
      case 4:
        // Any positive gallopTimer starts the gallop on the next tick; that tick does not move.
        if(this.gallopTimer > 0) {
          phase = 0;
        }
        break;
      case 0:
        // the donkey gallops the way the hero faces until the run's time is up
        this.x = Math.min(this.x + this.facing * 4, START_X + 140);
        this.donkeyX = this.x;
        if(--this.gallopTimer <= 0) {
          this.gallopTimer = 0;
          phase = 4;
        }
        break;
      case 3:
        // y moves verticalSpeed / 10, truncated. After leap(3) the speed runs -110, -100, …, so
        // the hero rises and then falls back to y 0 after 25 ticks.
        verticalSpeed += GRAVITY;
        this.y += verticalSpeed / 10;
        this.x += this.speedX;
        // The positive speed keeps a leap from ending on its first ticks.
        if(this.y >= 0 && verticalSpeed > 0) {
          phase = 1;
          // The leap's drift ends here; from now on only steering moves x.
          this.speedX = 0;
        }
        break;
      case 1:
        this.steer();
        // At most 180, which is 18 points a tick.
        verticalSpeed = Math.min(verticalSpeed + GRAVITY, TOP_SPEED);
        this.y += verticalSpeed / 10;
        this.x += this.speedX;
        break;
      case 2:
        this.steer();
        boolean falling = verticalSpeed > 0;
        // below the point where it caught, the rope pulls up; above it the hero falls back
        verticalSpeed += this.y > this.ropeY ? -GRAVITY : GRAVITY;
        // One energy is lost every 4 ticks on the rope.
        if(this.ticks % 4 == 0 && this.energy > 0) {
          --this.energy;
        }
        // the bounce dies with the energy; then the rope hauls the hero up
        verticalSpeed = Math.max(-this.energy * 4, Math.min(verticalSpeed, this.energy * 4));
        if(this.energy == 0) {
          verticalSpeed = -30;
        }
        // Points come once per bounce, on the tick the fall turns, strictly below rangeTop. A turn
        // at 1890 with the top at 1760 gives 390.
        if(falling && verticalSpeed <= 0 && this.y > this.rangeTop && this.y <= this.rangeBottom) {
          this.addPoints((this.y - this.rangeTop) * 3);
        }
        this.y += verticalSpeed / 10;
        this.x += this.speedX;
        break;
      default:
        break;
    }
  }

  private void steer() {
    // Left wins when both keys are held. With neither held, the speed eases by 1 a tick back to 0.
    if(this.left) {
      this.speedX = Math.max(this.speedX - 2, -8);
    } else if(this.right) {
      this.speedX = Math.min(this.speedX + 2, 8);
    } else if(this.speedX != 0) {
      this.speedX -= this.speedX > 0 ? 1 : -1;
    }
  }

  /** A wall cell under the hero in the tunnel throws him back toward the middle and costs energy. */
  public final void applyTile(int tile) {
    if(tile > 0 && (phase == 1 || phase == 2)) {
      // At exactly the middle the push is to the left. The energy never goes below 0.
      int away = this.x < MIDDLE_X ? 1 : -1;
      this.x += away * 10;
      this.speedX = away * 8;
      this.energy = Math.max(0, this.energy - 5);
    }
  }

  /** The donkey bucks: the hero leaps the way he faces. */
  public final void leap(int power) {
    phase = 3;
    // leap(3) gives -120.
    verticalSpeed = -power * 40;
    // x moves speedX whole points a tick.
    this.speedX = this.facing * 10;
  }

  /** In the fall: the rope catches here. */
  public final void openRope() {
    // Does nothing outside the fall.
    if(phase == 1) {
      phase = 2;
      this.ropeY = this.y;
    }
  }

  public final void setLeft(boolean pressed) {
    this.left = pressed;
    // Only a press turns the hero; a release keeps the facing.
    if(pressed) {
      this.facing = -1;
    }
  }

  public final void setRight(boolean pressed) {
    this.right = pressed;
    if(pressed) {
      this.facing = 1;
    }
  }

  /** The bottom is touched: gently on the rope it is the bonus, anything else a crash. */
  public final boolean touchBottom() {
    // Only a downward touch counts, so the reversed speed cannot score again on the next contact.
    if(verticalSpeed <= 0) {
      return false;
    }
    // Gentle means below 100; a speed of exactly 100 is a crash.
    if(phase == 2 && verticalSpeed < 100) {
      this.bonusReady = true;
      this.addPoints(1000);
      verticalSpeed = -verticalSpeed;
    } else {
      this.dead = true;
      // tick returns early for the dead, so y stays where it is.
      verticalSpeed = 0;
    }
    return true;
  }

  /** A cactus spurs the hero on; not on the rope, where each swing through it would refill the bounce. */
  public final void boost() {
    if(phase != 2) {
      this.energy = Math.min(50, this.energy + 10);
    }
  }

  /** An object taken: its points, and a tequila gives energy. */
  public final void collect(int code) {
    this.addPoints(this.pointsFor(code));
    if(code == 30) {
      this.energy = Math.min(50, this.energy + 5);
    }
  }

  public final int pointsFor(int code) {
    switch(code) {
      case 27:
        return 100;
      case 28:
        return 200;
      case 30:
        return 150;
      case 31:
      case 33:
        return 500;
      default:
        return 0;
    }
  }

  private void addPoints(int points) {
    this.score += points;
    // The score blinks for 8 ticks.
    this.scoreFlash = 8;
  }

  /** Non-zero on the beats when the score, just grown, blinks out. */
  public final int scoreBlink() {
    // The value is non-zero while the flash is 7, 6, 3 or 2, so 4 of the 8 ticks blink.
    return this.scoreFlash & 2;
  }

  /** Where the donkey stands; it bobs as it gallops. */
  public final int donkeyX() {
    return this.donkeyX + 10;
  }

  public final int donkeyY() {
    // -20, or -23 on odd ticks of the gallop.
    return phase == 0 ? -20 - this.ticks % 2 * 3 : -20;
  }

  /** Fifty times the sine of index hundredths of a turn. */
  public final int sine(int index) {
    // Takes negatives too: -25 becomes 75.
    int n = (index % 100 + 100) % 100;
    if(n <= 25) {
      return SINES[n];
    }
    if(n <= 50) {
      // 26 to 50 mirror the quarter; 51 to 99 are the negative of n - 50, so 75 gives -50.
      return SINES[50 - n];
    }
    return -this.sine(n - 50);
  }

  /** Ticks since the level began: they turn the gauge's needle. */
  public final int tickCount() {
    return this.ticks;
  }
}
