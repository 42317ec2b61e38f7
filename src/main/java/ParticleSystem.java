import javax.microedition.lcdui.Graphics;

/**
 * The dust that trails the hero through the air. Particles live in level points; the
 * emitter puffs one a tick while it runs, and a burst throws a ring of them at once.
 */
public final class ParticleSystem {
  private int[][] particles; // [n][0]=x,[n][1]=y,[n][2]=speed x,[n][3]=speed y,[n][4]=life
  private boolean emitting = false;
  private int emitX;
  private int emitY;
  private int trackX;
  private int trackY;

  public ParticleSystem(int capacity) {
    this.particles = new int[capacity][5];
  }

  public final void start() {
    this.emitting = true;
  }

  public final void stop() {
    this.emitting = false;
  }

  public final boolean isActive() {
    if(this.emitting) {
      return true;
    }
    for(int n = 0; n < this.particles.length; ++n) {
      if(this.particles[n][4] > 0) {
        return true;
      }
    }
    return false;
  }

  public final void setPosition(int x, int y) {
    this.emitX = x;
    this.emitY = y;
  }

  public final void burst() {
    for(int n = 0; n < 12; ++n) {
      this.add(GameScreen.randomRange(-6, 6), GameScreen.randomRange(-6, 6), 10);
    }
  }

  /** Each tick: the particles drift and fade; in the air the emitter follows the hero and puffs. */
  public final void track(int x, int y, int phase) {
    this.trackX = x;
    this.trackY = y;
    for(int n = 0; n < this.particles.length; ++n) {
      if(this.particles[n][4] > 0) {
        this.particles[n][0] += this.particles[n][2];
        this.particles[n][1] += this.particles[n][3];
        --this.particles[n][4];
      }
    }
    if(this.emitting && (phase == 1 || phase == 3)) {
      this.add(GameScreen.randomRange(-1, 1), -2, 8);
      this.setPosition(x, y);
    }
  }

  private void add(int speedX, int speedY, int life) {
    for(int n = 0; n < this.particles.length; ++n) {
      if(this.particles[n][4] == 0) {
        this.particles[n][0] = this.emitX;
        this.particles[n][1] = this.emitY;
        this.particles[n][2] = speedX;
        this.particles[n][3] = speedY;
        this.particles[n][4] = life;
        return;
      }
    }
  }

  public final void clear() {
    this.emitting = false;
    for(int n = 0; n < this.particles.length; ++n) {
      this.particles[n][4] = 0;
    }
  }

  /** x, y: where the last tracked point stands on the screen. */
  public final void draw(Graphics g, int x, int y) {
    g.setColor(230, 200, 140);
    for(int n = 0; n < this.particles.length; ++n) {
      int life = this.particles[n][4];
      if(life > 0) {
        g.fillArc(x + this.particles[n][0] - this.trackX + 11 - life / 2, y + this.particles[n][1] - this.trackY + 13 - life / 2, life, life, 0, 360);
      }
    }
  }
}
