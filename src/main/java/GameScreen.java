/*
 * Runs every screen of the game from one object. The state number selects what update, paint and
 * onKeyPressed do, covering a music prompt, a splash, the desert menu, gameplay and a loading bar.
 * A screen change starts with requestScreen, which closes an iris transition in paint. changeState
 * then shows the loading bar and starts a thread that runs loadScreen, which releases the old
 * screen's sprites, builds the new ones and sets state last. During play, update runs a script
 * chosen by levelIndex and stage, then steps the hero, the particle and float-text tables and the
 * object array from buildLevel; drawWorld draws them behind an eased camera. Settings, unlocked
 * levels and scores are kept in numbered slots of one record store, and music goes through MIDI
 * players.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so changeState can build screens on a separate thread, and PlayerListener so
 * playerUpdate can restart music that reaches its end.
 */
public final class GameScreen
implements Runnable, PlayerListener  {
  /**
   * The most recently constructed screen. The static music methods register it as the player
   * listener, so it must exist before any music starts.
   */
  public static GameScreen instance;
  /**
   * The state that was current when changeState was last called. loadScreen reads it to decide
   * which sprites to release and which menu page opens.
   */
  public int previousState = -1;
  /**
   * Selects what update, paint and the key handlers do. 0 is the screen where key 5 turns music on
   * and key 20 turns it off, 1 the splash, 2 the desert menu, 3 gameplay and 4 the loading bar.
   * Because it starts at 4, the first frames show the loading bar.
   */
  public int state = 4;
  /**
   * The screen the loader thread is building. loadScreen copies it into state only after
   * everything for that screen is ready.
   */
  public int loadMode = -1;
  /**
   * The target given to requestScreen. paint applies it once the closing transition reaches full
   * size.
   */
  public int requestedState = -1;
  /**
   * Written by the loader thread and read by paint. It is 0 when changeState starts a load and 24
   * when loadScreen finishes, and 24 is the full scale of the loading bar.
   */
  public static volatile int loadProgress = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  public Font font;
  /**
   * Lines of the current text after setText wraps it. The menu text view, the centred confirmation
   * text and the dialog bar all share it, so setting one replaces the others.
   */
  private String[] textLines;
  /**
   * The width last passed to wrapText. drawText uses it to place right- and centre-anchored lines.
   */
  private int textWidth;
  /**
   * Saved as the text true or false: vibration in record slot 1, music in slot 0.
   */
  public static boolean vibrationOn = true;
  public static boolean musicOn = true;
  /**
   * Frame clock read, through modulo, by every blink and animation test. update sets it to 0 when
   * energy runs out, so the fly-away offset in drawWorld starts at zero.
   */
  public static long frameCounter = 0L;
  /**
   * Strings looked up by index. Several contain the markers 1234 or 4321, which replaceFirst swaps
   * for numbers.
   */
  public static String[] texts;
  public static final Random random = new Random();
  public ImageBank background;
  public Sprite loaderSprite;
  /**
   * Frames left in the loader animation on screen 0. When paint counts it down to 20, the splash
   * is requested.
   */
  public int loaderFrames = 0;
  public ImageBank groundTiles;
  public ImageBank rockTiles;
  public Sprite frameSprite;
  public ImageBank plankTiles;
  public Sprite plankSprite;
  public Sprite bodySprite;
  public Sprite headSprite;
  public Sprite wingSprite;
  public Sprite cloudSprite;
  public Sprite sunSprite;
  public ImageBank cactusTiles;
  public Sprite arrowUpSprite;
  public Sprite arrowDownSprite;
  public Sprite fontSprite;
  public Sprite pointsFontSprite;
  public Sprite tipLeftSprite;
  public Sprite tipRightSprite;
  public Sprite sepikSprite;
  /**
   * Frames before the level's music starts. loadScreen sets it to 10, and update plays the track
   * when it reaches 1.
   */
  public int musicDelay = 0;
  /**
   * Horizontal shift of the menu figure, stepped by scrollSpeed and stopped at 0 or -13.
   * scrollSpeed -1 slides the text frame in and +1 slides it back out.
   */
  public int scrollX = 0;
  public int scrollSpeed = 0;
  /**
   * Frames left with the head's blink frame on the menu screen.
   */
  public int blinkTimer = 0;
  /**
   * Offset of the bobbing menu arrows, bouncing between 0 and 5 one step per frame.
   */
  public int bobOffset = 0;
  public int bobDirection = 0;
  /**
   * Whether each scroll arrow is drawn in the text view. updateTitle sets both from scrollLine.
   */
  public boolean arrowUpEnabled = true;
  public boolean arrowDownEnabled = true;
  /**
   * Plank slide step from 0 to 5. A key sets menuAnimDir to 1. At 5 the item changes by menuStep
   * and the direction reverses, and at 0 the slide stops.
   */
  public int menuAnim = 0;
  public int menuAnimDir = 0;
  /**
   * Main menu labels. The music and vibration entries carry an on or off suffix, so items are
   * matched with startsWith.
   */
  public String[] menuItems;
  public int menuIndex = 0;
  public int menuStep = 0;
  /**
   * First shown line in the menu text view, and how many lines fit there.
   */
  public int scrollLine = 0;
  public int visibleLines = 0;
  public MenuList playMenu;
  public MenuList levelSelector;
  public MenuList attemptSelector;
  /**
   * Unlock flag per level index, saved in record slot 2 as flags joined by |.
   */
  public static boolean[] unlockedLevels = new boolean[20];
  /**
   * The five best totals, each followed by |. updateHighScores keeps them sorted high to low and
   * saves them in record slot 3.
   */
  public static String highScores = "0|0|0|0|0|";
  /**
   * Menu page: 0 the sliding plank, 1 scrolled text, 2 the play submenu, 3 level choice, 4
   * attempt-count choice, 5 the reset confirmation.
   */
  public int menuMode = 0;
  /**
   * Frames left for the blinking message box on the menu, and the text shown in it.
   */
  public int messageTimer = 0;
  public String messageText = "";
  /**
   * Running total across levels, saved in record slot 4. Over 7000, it can open the last level.
   */
  public static int totalScore = 0;
  /**
   * 1 for a single chosen level; 2 to 4 for the attempts game. In that game each attempt's score
   * goes into attemptScores, and attemptCount counts finished attempts.
   */
  public int attemptsTotal = 1;
  public int attemptCount = 0;
  public int[] attemptScores;
  public int bestScore = 0;
  /**
   * First dialog line shown in the bottom bar.
   */
  public int textScroll = 0;
  /**
   * While true, the bottom dialog is drawn and keys scroll or close it instead of steering.
   */
  public boolean dialogOpen = true;
  /**
   * Frames in one talk-and-rest cycle of the dialog head. It is drawn again, between 50 and 150,
   * at the end of each cycle.
   */
  public int blinkPeriod = 100;
  /**
   * Frames left for a dialog tip to blink after a scroll or a new message. -1 means it is drawn
   * steadily.
   */
  public int leftArrowFlash = -1;
  public int rightArrowFlash = -1;
  public MenuList popupMenu;
  public boolean popupOpen = false;
  /**
   * Counts key presses on the menu so each press moves to the next palette.
   */
  public int stepCounter = 0;
  /**
   * Size of the iris circles: 0 to transitionMax while a transition runs, outside that range when
   * idle. It starts at -2, so nothing is drawn.
   */
  private int transitionRadius = -2;
  /**
   * True while the circles shrink to reveal a new screen, false while they grow to cover the old
   * one.
   */
  private boolean transitionIn = true;
  private int transitionMax = 30;
  /**
   * Lines that fit in the last text box drawn. update and the key handler compare it with
   * textLines to tell whether more text follows.
   */
  public int visibleLineCount = 0;
  /**
   * Player built by playMusic when MIDI players are not preloaded.
   */
  public static Player currentMusic;
  /**
   * Track that playMusic replays when given -1.
   */
  public static int currentTrack = 0;
  /**
   * Set by stopMusic so that the end event of a player stopped on purpose does not restart the
   * track. The next player event clears it.
   */
  public static boolean ignoreEndOfMedia = false;
  /**
   * Chooses between the preloaded players in midiPlayers and a new player per track. The static
   * block sets it to true.
   */
  public static boolean useMidiPreload = false;
  public static Player[] midiPlayers;
  public static Player activeMidi;
  public static final String[] midiFiles;
  /**
   * Camera limit for the horizon. Once cameraY + 208 < -20, drawWorld centres the view on the
   * tunnel, and the tutorial compares against similar depths.
   */
  private int horizonY = 208;
  private byte[] topMap;
  private byte[] bottomMap;
  private byte[] tunnelMap;
  private byte[] backMap;
  private byte[] goodiesMap;
  /**
   * Hero motion. Its phase and verticalSpeed are static fields of HeroState, so every method reads
   * them as HeroState.phase and HeroState.verticalSpeed.
   */
  private HeroState hero = new HeroState();
  private ParticleSystem particles = new ParticleSystem(41);
  private Sprite heroSprite;
  /**
   * Makes drawWorld outline every object while the dialog holds the controls. Tutorial stage 6
   * turns it on.
   */
  private boolean highlightObjects = false;
  /**
   * Gates the per-frame gameplay in update and the hero animation in drawWorld. showMessage clears
   * it, and closing the dialog sets it again.
   */
  private boolean controlsEnabled = true;
  /**
   * Cleared once when energy reaches 0 in phase 1. That freezes the controls, sends the hero
   * sprite off screen and leads to the failure message.
   */
  private boolean energyLeft = true;
  private Sprite tapHintSprite;
  private Sprite gaugeSprite;
  private Sprite donkeySprite;
  private Sprite dustLeftSprite;
  private Sprite dustRightSprite;
  private Sprite vultureSprite;
  private Sprite nestSprite;
  private Sprite eggSprite;
  private Sprite tequilaSprite;
  private Sprite skullSprite;
  private Sprite cactusGameSprite;
  private Sprite stickSprite;
  private Sprite banditoSprite;
  /**
   * Egg outcome of the current run, read by the level 4, 6 and 7 scripts.
   */
  private boolean eggSaved = false;
  private boolean eggBroken = false;
  /**
   * Position in the current level's script. Each level's switch in update moves it forward, and in
   * most scripts a value with no case ends the run through onLevelComplete. 50 marks the
   * energy-out failure.
   */
  private int stage = 0;
  /**
   * Sprite frame drawn for a dead hero. A crash in checkCollisions picks 16 or 17.
   */
  private static int crashFrame = 15;
  private int tileWidth = 22;
  private int tileHeight = 22;
  private int mapOriginX = 88;
  /**
   * 280 - 15 * 22 = -50, so row 15 of the top layer lies at y 280, the origin from which hero
   * coordinates are measured.
   */
  private int mapY =  280 - 15 * tileHeight;
  private TiledLayer topLayer;
  /**
   * Top-left of the tunnel layer in world coordinates, right under the top layer. Object positions
   * are built from it.
   */
  private int layerX;
  private int layerY;
  private TiledLayer middleLayer;
  private TiledLayer backLayer;
  private TiledLayer goodiesLayer;
  /**
   * Top-left of the bottom layer, directly below the 80-row tunnel. A falling level 4 egg breaks
   * once it passes goodiesY.
   */
  private int goodiesX;
  private int goodiesY;
  /**
   * The level being played. It indexes levelAssets, the music and palette tables, and the script
   * switch in update.
   */
  private int levelIndex = 0;
  /**
   * Set when the current run has earned its reward. onLevelComplete banks the score and unlocks
   * the next level only while it is set.
   */
  private static boolean rewardPending = false;
  /**
   * Frames of pause after an event. While it is above 0, the level script and the hero keys wait.
   * The level 2 script also counts it below zero.
   */
  private static int delayTimer = 0;
  /**
   * For each level index, the number in the tunnel file name and the number in the goodies file
   * name. For example, index 3 loads tunnel3.dat and goodies9.dat.
   */
  public int[][] levelAssets = {
      {5, 0}, {4, 1}, {2, 2}, {3, 3}, {0, 4},
      {1, 5}, {4, 6}, {4, 7}, {5, 8}, {3, 9},
      {2, 11}, {0, 10}, {0, 0}};
  /**
   * One row per level object: [0] x and [1] y in world coordinates, [2] sprite frame (also the
   * walk or hit state for some types), [3] type code, [4] a per-type state such as touched, held
   * or broken.
   */
  private int[][] objects;
  private boolean hintVisible = false;
  private int[][] particleTable; // [n][0]=x,[n][1]=y,[n][2]=time,[n][3]=type
  private int[][] floatTable; // [n][0]=x,[n][1]=y,[n][2]=value
  /**
   * Sky colour rules, one value per red, green and blue channel. setPalette copies a row, and
   * drawSkyGradient reads it.
   */
  private int[][] palettes = {
      {1, 2, 1},
      {2, 0, 0},
      {3, 3, 2},
      {2, 1, 1},
      {1, 3, 2},
      {2, 2, 1},
      {0, 2, 1},
      {1, 2, 2},
      {2, 2, 0},
      {0, 2, 3},
      {1, 2, 3},
      {2, 0, 1},
      {2, 0, 2},
      {3, 2, 2},
      {3, 1, 2},
      {2, 1, 0}};
  /**
   * Eased camera offsets. drawWorld moves them part of the way to their target each frame.
   */
  private int cameraY = 100;
  private int cameraX = 0;
  /**
   * Channel rules from the current palette row.
   */
  private int skyRed;
  private int skyGreen;
  private int skyBlue;
  /**
   * Set at the end of buildLevel and cleared when the hero passes x 385 in phase 3. paintGame and
   * drawWorld draw nothing while it is false.
   */
  private boolean levelLoaded = false;
  /**
   * Seven points of the gauge needle. Rows holding -1000 stand for the pivot. Each other row holds
   * a phase step added to the swing index and a length change added to half the gauge size.
   */
  private int[][] arcOffsets = {
      {-1000, 0}, {1, -4}, {4, -4}, {0, 0},
      {-4, -4}, {-1, -4}, {-1000, 0}};

  /**
   * Loads the splash image used as background by screens 1 and 4 and the small system font, then
   * publishes this object as instance for the music listeners.
   */
  public GameScreen(int mode) {
    this.background = ImageBank.load(resourcePath("splash"));
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    instance = this;
  }

  /**
   * Advances one frame of the current screen. Only the menu and gameplay states do work here; the
   * other screens are driven from paint and the key handler.
   */
  public final void update() {
    switch(this.state) {
      case 0:
        return;
      case 1:
        return;
      case 2:
        this.updateTitle();
        return;
      case 3:
        // Plays the level's track once the countdown set by loadScreen reaches 1. The table maps
        // level index to track number.
        --this.musicDelay;
        if(this.musicDelay == 1) {
          playMusic(new int[]{1, 3, 2, 1, 2, 3, 1, 2, 3, 1, 2, 3}[this.levelIndex]);
          this.musicDelay = 0;
        }
        // In phase 3 the particle effect is started once at the hero. After hero.x passes 385,
        // onLevelComplete decides between reward and replay.
        if(HeroState.phase == 3) {
          if(!this.particles.isActive()) {
            this.particles.start();
            this.particles.stop();
            this.particles.setPosition(this.hero.x, this.hero.y);
          }
          if(this.hero.x > 385) {
            this.levelLoaded = false;
            this.onLevelComplete();
          }
        }
        // On level 4, while the hero is in phase 0 before x 385, the extra egg in the second-last
        // row is held at state 0, which updateObjects treats as falling.
        if(this.levelIndex == 4 && HeroState.phase == 0 && this.hero.x < 385) {
          this.objects[this.objects.length - 2][4] = 0;
        }
        // Energy ran out in phase 1. This fires once because energyLeft is cleared. frameCounter
        // goes to 0 so the fly-away in drawWorld starts from zero, and a 50-frame pause runs
        // before the message.
        if(this.hero.energy == 0 && HeroState.phase == 1 && this.energyLeft) {
          frameCounter = 0L;
          this.energyLeft = false;
          this.controlsEnabled = false;
          delayTimer = 50;
        }
        // After the pause, the failure message appears once. Stage 50 blocks a repeat, and in most
        // scripts it matches no case, so the run ends when the dialog closes. In the attempts game
        // the lost attempt scores 0.
        if(!this.energyLeft && delayTimer == 0 && this.stage < 50) {
          if(this.attemptsTotal == 1) {
            this.showMessage(texts[88]);
          } else {
            this.attemptScores[this.attemptCount] = 0;
            ++this.attemptCount;
            this.showMessage(replaceFirst(texts[89], "1234", String.valueOf(this.hero.score)));
          }
          this.stage = 50;
        }
        // The pause counts down only while positive, because the level 2 script uses negative
        // values as its own counter.
        if(delayTimer > 0) {
          --delayTimer;
        }
        // Scripts and physics run only with a level loaded and the dialog closed. The script part
        // also waits out any pause.
        if(this.levelLoaded && this.controlsEnabled) {
          if(delayTimer <= 0) {
            if(this.attemptsTotal == 1) {
              // Single-level scripts, one per level index. Each shows the level's intro at stage
              // 0, waits in stage 1 for the run to end, then shows a success or failure message
              // and moves to a stage with no case, which calls onLevelComplete. Success messages
              // also set rewardPending.
              tutorial:
              switch(this.levelIndex) {
                // Level 0 is the tutorial, and its messages come from texts[71 + stage]. Reaching
                // phase 2 before stage 8 skips the remaining hints to stage 7.
                case 0:
                  if(HeroState.phase == 2 && this.stage < 8) {
                    this.stage = 7;
                  }
                  switch(this.stage) {
                    case 0:
                      this.hintVisible = false;
                      this.showMessage(texts[71 + this.stage]);
                      ++this.stage;
                      break tutorial;
                    case 1:
                      this.hintVisible = true;
                      this.tapHintSprite.setFrame(2);
                      this.showMessage(texts[71 + this.stage]);
                      ++this.stage;
                      break tutorial;
                    case 2:
                      if(HeroState.phase == 0) {
                        this.hintVisible = false;
                      }
                      if(this.hero.x < 385) {
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                        this.hintVisible = true;
                      }
                      break tutorial;
                    case 3:
                      if(HeroState.phase == 3) {
                        this.hintVisible = false;
                      }
                      // Stages 3 to 7 wait for the camera to pass fixed depths. cameraY falls as
                      // the view goes down; for example, stage 3 fires once cameraY < -370.
                      if(this.cameraY + 350 < -20) {
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                        this.tapHintSprite.setFrame(0);
                        this.hintVisible = true;
                      }
                      break tutorial;
                    case 4:
                      if(this.cameraY + 620 < -20) {
                        this.hintVisible = false;
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                      }
                      break tutorial;
                    case 5:
                      if(this.cameraY + 800 < -20) {
                        this.hintVisible = false;
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                      }
                    // Stages 5 and 6 run on into the next case, so several depth checks can pass
                    // in one frame.
                    case 6:
                      if(this.cameraY + 950 < -20) {
                        this.highlightObjects = true;
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                      }
                    case 7:
                      if(this.cameraY + 1300 < -20) {
                        this.tapHintSprite.setFrame(2);
                        this.hintVisible = true;
                        this.highlightObjects = false;
                        this.showMessage(texts[71 + this.stage]);
                        ++this.stage;
                      }
                      break;
                    // Stage 8 waits for the phase 2 and death checks below.
                    case 8:
                      break;
                    // Stage 9 follows phase 2 with negative speed: it shows texts[79] and jumps to
                    // 11, which has no case and ends the run. Stage 10 follows a death and shows
                    // texts[80].
                    case 9:
                      this.showMessage(texts[71 + this.stage - 1]);
                      this.stage += 2;
                      break tutorial;
                    case 10:
                      this.showMessage(texts[71 + this.stage - 1]);
                      ++this.stage;
                      break tutorial;
                    default:
                      this.onLevelComplete();
                      break tutorial;
                  }
                  // Only stages 5 to 8 leave the switch with a plain break; the others use break
                  // tutorial and skip these checks. Phase 2 with negative speed earns the reward,
                  // and a death moves two stages to the failure text.
                  if(HeroState.phase == 2) {
                    this.hintVisible = false;
                    if(HeroState.verticalSpeed < 0) {
                      delayTimer = 50;
                      rewardPending = true;
                      ++this.stage;
                    }
                  }
                  if(this.hero.dead) {
                    delayTimer = 50;
                    this.hintVisible = false;
                    ++this.stage;
                    ++this.stage;
                  }
                  break;
                // Level 1 judges depth. Ending phase 2 with hero.y over 80 * 22 = 1760 goes to
                // success stage 2, otherwise to failure stage 3. drawWorld marks that depth with
                // blinking boxes.
                case 1:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[47]);
                      ++this.stage;
                      break;
                    case 1:
                      if(HeroState.verticalSpeed < 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        if(this.hero.y > 80 * this.tileHeight) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      // The success stage adds 2, skipping the failure stage and landing on 4,
                      // which ends the run.
                      this.showMessage(texts[28]);
                      rewardPending = true;
                      this.stage += 2;
                      break;
                    case 3:
                      this.showMessage(texts[29]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 2 waits for four frames of phase 2 with negative speed before judging,
                // counting delayTimer from -1 down to -5. This lets updateObjects first set
                // rewardPending when the stick is touched, which it does only while stage is 1.
                case 2:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[48]);
                      ++this.stage;
                      break;
                    case 1:
                      if(HeroState.phase == 2 && HeroState.verticalSpeed < 0) {
                        if(delayTimer == 0) {
                          delayTimer = -1;
                        }
                        if(delayTimer < 0) {
                          --delayTimer;
                        }
                        if(delayTimer == -5) {
                          delayTimer = 50;
                          if(rewardPending) {
                            ++this.stage;
                          } else {
                            this.stage = 3;
                          }
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[30]);
                      rewardPending = true;
                      this.stage = 4;
                      break;
                    case 3:
                      this.showMessage(texts[31]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 3 counts touched cacti: a type 27 row keeps [4] above 0 after contact.
                // Four or more is a success, fewer a failure.
                case 3:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[49]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.hero.energy == 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        int hitCount = 0;
                        for(int n = 0; n < this.objects.length; ++n) {
                          if(this.objects[n][3] == 27 && this.objects[n][4] > 0) {
                            ++hitCount;
                          }
                        }
                        if(hitCount >= 4) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[32]);
                      rewardPending = true;
                      this.stage += 2;
                      break;
                    case 3:
                      this.showMessage(texts[33]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 4: a broken egg goes straight to stage 4 and its message. Otherwise, at
                // energy 0 in phase 2, a saved egg succeeds. Stages 2, 3 and 4 all end on 5, past
                // every message.
                case 4:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[50]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.eggBroken) {
                        this.stage = 4;
                      }
                      if(this.hero.energy == 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        if(this.eggSaved) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[34]);
                      rewardPending = true;
                      this.stage += 3;
                      break;
                    case 3:
                      this.showMessage(texts[35]);
                      this.stage += 2;
                      break;
                    case 4:
                      this.showMessage(texts[40]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 5 counts vultures, types 28 and 29, whose frame a hit has set to 5. Six or
                // more succeed.
                case 5:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[51]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.hero.energy == 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        int hitCount = 0;
                        for(int n = 0; n < this.objects.length; ++n) {
                          if((this.objects[n][3] == 28 || this.objects[n][3] == 29) && this.objects[n][2] == 5) {
                            ++hitCount;
                          }
                        }
                        if(hitCount >= 6) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[58]);
                      rewardPending = true;
                      this.stage += 2;
                      break;
                    case 3:
                      this.showMessage(texts[59]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 6 judges the egg when phase 2 ends with negative speed: saved, broken or
                // neither. Each outcome stage then jumps to 5 to finish.
                case 6:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[52]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.eggBroken) {
                        this.stage = 4;
                      }
                      if(HeroState.phase == 2 && HeroState.verticalSpeed < 0) {
                        delayTimer = 50;
                        if(this.eggSaved) {
                          ++this.stage;
                        } else if(this.eggBroken) {
                          this.stage = 4;
                        } else {
                          this.stage = 3;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[60]);
                      rewardPending = true;
                      this.stage = 5;
                      break;
                    case 3:
                      this.showMessage(texts[61]);
                      this.stage = 5;
                      break;
                    case 4:
                      this.showMessage(texts[41]);
                      this.stage = 5;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Same egg rules as level 6, with messages 53, 62, 63 and 42. The egg here is the
                // last object row.
                case 7:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[53]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.eggBroken) {
                        this.stage = 4;
                      }
                      if(HeroState.phase == 2 && HeroState.verticalSpeed < 0) {
                        delayTimer = 50;
                        if(this.eggSaved) {
                          ++this.stage;
                        } else if(this.eggBroken) {
                          this.stage = 4;
                        } else {
                          this.stage = 3;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[62]);
                      rewardPending = true;
                      this.stage = 5;
                      break;
                    case 3:
                      this.showMessage(texts[63]);
                      this.stage = 5;
                      break;
                    case 4:
                      this.showMessage(texts[42]);
                      this.stage = 5;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 8 counts bottles of type 30 marked collected with [4] = 1. Seven or more
                // succeed.
                case 8:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[54]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.hero.energy == 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        int hitCount = 0;
                        for(int n = 0; n < this.objects.length; ++n) {
                          if(this.objects[n][3] == 30 && this.objects[n][4] == 1) {
                            ++hitCount;
                          }
                        }
                        if(hitCount >= 7) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[64]);
                      rewardPending = true;
                      this.stage += 2;
                      break;
                    case 3:
                      this.showMessage(texts[65]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 9 succeeds when the hero finishes with bonusReady set.
                case 9:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[55]);
                      ++this.stage;
                      break;
                    case 1:
                      if(this.hero.energy == 0 && HeroState.phase == 2) {
                        delayTimer = 50;
                        if(this.hero.bonusReady) {
                          ++this.stage;
                        } else {
                          this.stage += 2;
                        }
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[82]);
                      rewardPending = true;
                      this.stage += 2;
                      break;
                    case 3:
                      this.showMessage(texts[83]);
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 10 reaches stage 2 only through updateObjects, when the hero meets the
                // donkey object slowly enough. Ending phase 2 at energy 0 here is a failure.
                case 10:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[56]);
                      ++this.stage;
                      break;
                    case 1:
                      if(HeroState.phase == 2 && HeroState.verticalSpeed < 0 && this.hero.energy == 0) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    // After the success message, stage 4 waits while the donkey object walks left.
                    // updateObjects bumps stage to 5 once it passes layerX, and that ends the run.
                    case 2:
                      this.showMessage(texts[84]);
                      rewardPending = true;
                      this.stage = 4;
                      if(this.hero.dead) {
                        delayTimer = 50;
                        this.stage = 3;
                      }
                      break;
                    case 3:
                      this.showMessage(texts[85]);
                      this.stage += 2;
                      break;
                    case 4:
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Level 11 rewards either ending: phase 2 with negative speed and death both lead
                // to the reward message.
                case 11:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[57]);
                      ++this.stage;
                      break;
                    case 1:
                      if(HeroState.phase == 2 && HeroState.verticalSpeed < 0) {
                        delayTimer = 50;
                        ++this.stage;
                      }
                      if(this.hero.dead) {
                        delayTimer = 50;
                        ++this.stage;
                      }
                      break;
                    case 2:
                      this.showMessage(texts[86]);
                      rewardPending = true;
                      ++this.stage;
                      break;
                    default:
                      this.onLevelComplete();
                      break;
                  }
                  break;
                // Index 12 only shows texts[46].
                case 12:
                  switch(this.stage) {
                    case 0:
                      this.showMessage(texts[46]);
                      ++this.stage;
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
            } else {
              // Attempts game. Stage 0 opens each attempt, 1 waits for the run to end, 2 records a
              // score, 3 records a failed attempt as 0, and 4 idles after the summary. Any other
              // stage calls onLevelComplete, which here only resets the level.
              switch(this.stage) {
                case 0:
                  {
                    // All attempts are played: list each score and keep the highest, so scores
                    // {120, 80} give two lines and bestScore 120. attemptCount then goes one past
                    // attemptsTotal, and the dialog handler takes that as the signal to return to
                    // the menu.
                    if(this.attemptCount >= this.attemptsTotal) {
                      String summary = new StringBuffer().append(texts[92]).append(":\n").toString();
                      this.bestScore = 0;
                      for(int n = 0; n < this.attemptScores.length; ++n) {
                        summary = new StringBuffer().append(summary).append("- ").append(texts[90]).append(" #").append(n + 1).append(": ").append(this.attemptScores[n]).append(" ").append(texts[91]).append(" ,\n").toString();
                        if(this.attemptScores[n] >= this.bestScore) {
                          this.bestScore = this.attemptScores[n];
                        }
                      }
                      this.showMessage(summary);
                      this.stage = 4;
                      ++this.attemptCount;
                      break;
                    }
                    String message;
                    // The first attempt gets an intro. Later ones report the last score and the
                    // best so far through the 1234 and 4321 markers.
                    if(this.attemptCount == 0) {
                      message = new StringBuffer().append(texts[93]).append(" ").append(replaceFirst(texts[94], "1234", String.valueOf(this.attemptCount + 1))).toString();
                    } else {
                      String result = replaceFirst(replaceFirst(texts[95], "1234", String.valueOf(this.attemptScores[this.attemptCount - 1])), "4321", String.valueOf(this.bestScore));
                      message = new StringBuffer().append(result).append(replaceFirst(texts[96], "1234", String.valueOf(this.attemptCount + 1))).toString();
                    }
                    this.showMessage(message);
                    ++this.stage;
                    break;
                  }
                case 1:
                  if(this.hero.energy == 0 && HeroState.phase == 2) {
                    delayTimer = 50;
                    this.stage = 2;
                  }
                  if(this.hero.dead) {
                    delayTimer = 50;
                    this.stage = 3;
                  }
                  break;
                case 2:
                  {
                    // Stores this attempt's score and rescans every slot for the best; unplayed
                    // slots still hold 0. A tie counts as a new best, so {50, 90, 0} with 90 as
                    // the current score is one.
                    this.attemptScores[this.attemptCount] = this.hero.score;
                    this.bestScore = this.attemptScores[0];
                    for(int n = 1; n < this.attemptScores.length; ++n) {
                      if(this.attemptScores[n] >= this.bestScore) {
                        this.bestScore = this.attemptScores[n];
                      }
                    }
                    boolean newBest = this.attemptScores[this.attemptCount] >= this.bestScore;
                    ++this.attemptCount;
                    String message = replaceFirst(texts[97], "1234", String.valueOf(this.hero.score));
                    if(newBest) {
                      message = replaceFirst(texts[98], "1234", String.valueOf(this.hero.score));
                    }
                    this.showMessage(message);
                    // Adding 3 lands on stage 5, which has no case, so the next frame resets the
                    // level for the next attempt.
                    this.stage += 3;
                    break;
                  }
                case 3:
                  this.attemptScores[this.attemptCount] = 0;
                  ++this.attemptCount;
                  this.showMessage(replaceFirst(texts[99], "1234", String.valueOf(this.hero.score)));
                  // Stage 5 likewise resets the level for the next attempt.
                  this.stage += 2;
                  break;
                case 4:
                  break;
                default:
                  this.onLevelComplete();
                  break;
              }
            }
          }
          // Physics for one frame. The tile under the hero's centre goes to HeroState, and a
          // nonzero tile throws dust. Then the hero, the effect tables and the objects advance.
          int tile = this.checkCollisions();
          if(tile > 0) {
            this.spawnParticlesAtHero(0);
          }
          this.hero.applyTile(tile);
          this.hero.tick();
          this.particles.track(this.hero.x + 20, this.hero.y + 20, HeroState.phase);
          this.updateParticles();
          this.updateFloatTexts();
          this.updateObjects();
        }

        // Dialog head animation. During the first half of each blinkPeriod the head alternates
        // frames 0 and 2, then it rests on 0. At the last frame of a period, a new length from 50
        // to 150 is drawn.
        if(this.dialogOpen) {
          int blinkPhase = (int)frameCounter % this.blinkPeriod;
          if(blinkPhase < this.blinkPeriod / 2) {
            if(frameCounter % 1L == 0L) {
              int frame = this.headSprite.getFrame();
              if(frame == 0) {
                this.headSprite.setFrame(2);
              } else if(frame == 2) {
                this.headSprite.setFrame(0);
              }
            }
          } else if(blinkPhase > this.blinkPeriod / 2) {
            this.headSprite.setFrame(0);
            if(blinkPhase == this.blinkPeriod - 1) {
              this.blinkPeriod = randomRange(50, 150);
            }
          }
          // The left tip hides at the first line. The right tip switches to frame 2 once the last
          // line is visible, and the method returns early because nothing else remains.
          if(this.textScroll == 0) {
            this.tipLeftSprite.setVisible(false);
          } else {
            this.tipLeftSprite.setVisible(true);
          }
          if(this.textScroll + this.visibleLineCount >= this.textLines.length) {
            this.tipRightSprite.setFrame(2);
            return;
          }
          this.tipRightSprite.setFrame(1);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the current screen, then the iris transition on top. paint also drives timers such as
   * loaderFrames and the transition size, so it must run once per frame.
   */
  public final void paint(Graphics graphics) {
    graphics.setFont(this.font);
    switch(this.state) {
      case 0:
        {
          // Screen 0 background: 93 bands, each screenHeight / 93 + 1 pixels high, so together
          // they cover the screen. Green and blue drop by one per band, and red drops by one every
          // 6 bands.
          int rows = screenHeight / 93 + 1;
          int bandHeight = rows > 0 ? rows : 1;
          int shade = 0;
          for(int row = 0; row < 93; ++row) {
            if(row % 6 == 0) {
              ++shade;
            }
            graphics.setColor(254 - shade, 245 - row, 105 - row);
            graphics.fillRect(0, row * bandHeight, screenWidth, bandHeight);
          }
          this.drawBitmapText(graphics, texts[43], centerX, centerY, false, Graphics.HCENTER);
          this.drawBitmapText(graphics, texts[44], 1, screenHeight - this.fontSprite.getHeight() - 1, false, Graphics.LEFT);
          this.drawBitmapText(graphics, texts[45], screenWidth - 1, screenHeight - this.fontSprite.getHeight() - 1, false, Graphics.RIGHT);
          // After key 5 sets 40 frames the loader animates, and 20 frames later the splash is
          // requested.
          --this.loaderFrames;
          if(this.loaderFrames > 0) {
            this.loaderSprite.nextFrame();
          }
          if(this.loaderFrames == 20) {
            this.requestScreen(1);
          }
          this.loaderSprite.setPosition(centerX - this.loaderSprite.getWidth() / 2, centerY - this.loaderSprite.getHeight() - 5);
          this.loaderSprite.paint(graphics);
          break;
        }
      case 1:
        if(this.background != null) {
          this.background.draw(graphics, 0, 0);
        }
        // The prompt text shows on 2 of every 4 frames.
        if(frameCounter % 4L >= 2L) {
          this.drawBitmapText(graphics, texts[81], screenWidth - 3, screenHeight - this.fontSprite.getHeight() - 3, false, Graphics.RIGHT);
        }
        break;
      case 2:
        this.paintDesert(graphics);
        break;
      case 3:
        this.paintGame(graphics);
        if(this.dialogOpen) {
          this.paintBottomBar(graphics);
        }
        if(this.popupOpen) {
          // The pause popup box is sized to the menu rows plus a 2-pixel margin on each side.
          int boxHeight = this.popupMenu.rowCount * this.font.getHeight();
          graphics.setColor(255, 204, 0);
          graphics.fillRoundRect(centerX - 60 - 2, 8, 125, boxHeight + 4, 7, 7);
          graphics.setColor(251, 27, 0);
          graphics.drawRoundRect(centerX - 60 - 2, 8, 125, boxHeight + 4, 7, 7);
          graphics.drawRoundRect(centerX - 60 - 2 - 1, 7, 127, boxHeight + 4 + 2, 8, 8);
          this.popupMenu.draw(graphics, centerX - 60, 10, 100, Graphics.HCENTER);
        }
        break;
      case 4:
        {
          // Loading screen background: the splash image while the menu sprites load (mode 1),
          // otherwise the animated sprite if it exists.
          if(this.background != null && this.loadMode == 1) {
            this.background.draw(graphics, 0, 0);
          } else if(this.sepikSprite != null) {
            this.sepikSprite.setPosition(centerX - this.sepikSprite.getWidth() / 2, centerX - this.sepikSprite.getHeight() / 2);
            this.sepikSprite.nextFrame();
            this.sepikSprite.paint(graphics);
          }
          String label = new StringBuffer().append(texts[67]).append(".").toString();
          // Trailing dots. Each frame adds 30 to the angle, and every 90 adds a dot. Frame 5 gives
          // 150 and one extra dot; frame 13 gives 390, wrapped to 30, and none.
          int angle = (int)frameCounter % 360 * 30;
          int dots = angle > 360 ? angle % 360 : angle;
          for(int n = 0; n < dots / 90; ++n) {
            label = new StringBuffer().append(label).append(".").toString();
          }
          graphics.setColor(-1);
          graphics.drawString(label, 5, screenHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawRect(5, screenHeight - 10, screenWidth - 10, 5);
          graphics.setColor(-16776961);
          // The bar fill scales with loadProgress over 24: empty while loading, full when
          // loadScreen ends.
          graphics.fillRect(6, screenHeight - 10 + 1, (screenWidth - 10 - 1) * loadProgress / 24, 4);
          break;
        }
      default:
        break;
    }

    // Sizes up to transitionMax + 1 still reach paintTransition. Once a covering transition steps
    // past that, it is no longer drawn.
    if(this.transitionRadius < this.transitionMax + 2) {
      this.paintTransition(graphics);
    }

    // the closing transition has finished: load the requested screen
    if(this.transitionRadius == this.transitionMax) {
      this.changeState(this.requestedState);
    }
  }

  /**
   * Per-frame animation of the desert menu: head blink, cloud drift, sun flicker, arrow bob, plank
   * slide, frame slide, and the text-view arrow limits.
   */
  private void updateTitle() {
    // Random blink. Each frame a fresh divisor from 1 to 301 is drawn, and when frameCounter
    // divides evenly the head shows frame 1 for one frame.
    if(frameCounter % (randomInt(300) + 1) == 0L && this.blinkTimer == 0) {
      this.headSprite.setFrame(1);
      this.blinkTimer = 1;
    }

    if(this.blinkTimer > 0) {
      --this.blinkTimer;
    } else {
      this.headSprite.setFrame(0);
    }

    this.cloudSprite.move(-1, 0);
    // A cloud that has fully left on the left re-enters at the right edge, at a random height
    // above the ground that leaves room for the cloud.
    if(this.cloudSprite.getX() + this.cloudSprite.getWidth() < 0) {
      this.cloudSprite.setPosition(screenWidth, randomInt(screenHeight - this.groundTiles.height - this.cloudSprite.getHeight() - 5));
    }

    // The sun alternates between normal and rotated every frame.
    if(frameCounter % 2L == 0L) {
      this.sunSprite.setTransform(Sprite.TRANS_NONE);
    } else {
      this.sunSprite.setTransform(Sprite.TRANS_ROT90);
    }

    if(this.bobOffset == 5) {
      this.bobDirection = -1;
    } else if(this.bobOffset == 0) {
      this.bobDirection = 1;
    }

    bobOffset += bobDirection;
    // At the peak of the slide the item changes by menuStep, wrapping at both ends: from the last
    // of six items, +1 gives 0.
    if(this.menuAnim == 5) {
      this.menuAnimDir = -1;
      this.menuIndex += this.menuStep;
      if(this.menuIndex >= this.menuItems.length) {
        this.menuIndex = 0;
      }

      if(this.menuIndex < 0) {
        this.menuIndex = this.menuItems.length - 1;
      }
    }

    this.menuAnim += this.menuAnimDir;
    if(this.menuAnim == 0) {
      this.menuAnimDir = 0;
    }

    // scrollX moves one step per frame until it reaches -13 or 0.
    this.scrollX += this.scrollSpeed;
    if(this.scrollX == -13 || this.scrollX == 0) {
      this.scrollSpeed = 0;
    }

    // In the text view the up arrow shows unless the first line is at the top, and the down arrow
    // only while lines remain below.
    if(this.menuMode == 1) {
      if(this.scrollLine == 0) {
        this.arrowUpEnabled = false;
      } else {
        this.arrowUpEnabled = true;
      }

      if(this.scrollLine + this.visibleLines == this.textLines.length) {
        this.arrowDownEnabled = false;
      } else if(this.textLines.length > this.visibleLines) {
        this.arrowDownEnabled = true;
      } else {
        this.arrowDownEnabled = false;
      }
    }

    if(this.messageTimer > 0) {
      --this.messageTimer;
    }

  }

  /**
   * Draws the menu scene: sky, ground, corner labels on planks, sun, cloud, rocks, cactus, the
   * figure holding the item plank, the arrows, the sliding frame with the current page, and the
   * blinking message box.
   */
  private void paintDesert(Graphics g) {
    // 66 sky bands share the height above the ground, each at least 1 pixel. Below the last band,
    // the sky is filled with the colour of band 65.
    int skyHeight = screenHeight - this.groundTiles.height;
    int bands = skyHeight / 66;
    int bandHeight = bands > 0?bands:1;

    int n;
    for(n = 0; n < 66; ++n) {
      g.setColor(  43 + n, 134 + n, 185 + n);
      g.fillRect(0, n * bandHeight, screenWidth, bandHeight);
    }

    g.setColor(108, 199, 250);
    g.fillRect(0, 66 * bandHeight, screenWidth, screenHeight);
    int tileCount;
    // Enough ground tiles to cover the width, rounded up: a 176-wide screen with 50-wide tiles
    // needs 4.
    if(screenWidth % this.groundTiles.width == 0) {
      tileCount = screenWidth / this.groundTiles.width;
    } else {
      tileCount = screenWidth / this.groundTiles.width + 1;
    }

    for(n = 0; n < tileCount; ++n) {
      this.groundTiles.draw(g, n * this.groundTiles.width, screenHeight - this.groundTiles.height);
    }

    this.plankTiles.draw(g, 61 - this.plankTiles.width, screenHeight - 21);
    // The left label is texts[10], or texts[44] on the reset confirmation. The right one is
    // texts[11] on the main page, texts[45] on the confirmation and texts[12] elsewhere.
    drawBitmapText(g, this.menuMode == 5?texts[44]:texts[10], 24, screenHeight - 21 + 5, false, Graphics.HCENTER);
    this.plankTiles.draw(g, screenWidth - 61, screenHeight - 21);
    if(this.menuMode == 0) {
      drawBitmapText(g, texts[11], screenWidth - 30, screenHeight - 21 + 5, false, Graphics.HCENTER);
    } else {
      drawBitmapText(g, this.menuMode == 5?texts[45]:texts[12], screenWidth - 30, screenHeight - 21 + 5, false, Graphics.HCENTER);
    }

    this.sunSprite.setPosition(97, 5);
    this.sunSprite.paint(g);
    this.cloudSprite.paint(g);
    this.rockTiles.draw(g, screenWidth - this.rockTiles.width, screenHeight - this.groundTiles.height - this.rockTiles.height + 2);
    this.cactusTiles.draw(g, 90, screenHeight - 21 - 102);
    this.bodySprite.setPosition(1 + this.scrollX, screenHeight - 21 - 62);
    this.headSprite.setPosition(21 + this.scrollX, this.bodySprite.getY() - 36);
    this.wingSprite.setPosition(30 + this.scrollX, this.bodySprite.getY());
    // The plank slides left 20 pixels per menuAnim step, so it is 100 pixels out at the peak.
    this.plankSprite.setPosition(this.wingSprite.getX() + 31 - this.menuAnim * 20, this.wingSprite.getY() + 4);
    this.plankSprite.paint(g);
    drawBitmapText(g, this.menuItems[this.menuIndex], this.plankSprite.getX() + 13, this.plankSprite.getY() + (this.plankSprite.getHeight() >> 1) - (this.fontSprite.getHeight() >> 1) - 2, false, Graphics.LEFT);
    if(this.menuAnim <= 2) {
      this.wingSprite.paint(g);
    } else {
      // wing flap drawn as three arcs
      g.setColor(-4144960);
      // Arc radii are one, two and three thirds of the wing width, all centred 4 pixels inside the
      // wing's top-left corner.
      int inner = this.wingSprite.getWidth() / 3;
      int middle = inner * 2;
      int outer = inner * 3;
      g.drawArc(this.wingSprite.getX() + 4 - inner, this.wingSprite.getY() + 4 - inner, inner * 2, inner * 2, 90 * 3, 120);
      g.drawArc(this.wingSprite.getX() + 4 - middle, this.wingSprite.getY() + 4 - middle, middle * 2, middle * 2, 280, 110);
      g.drawArc(this.wingSprite.getX() + 4 - outer, this.wingSprite.getY() + 4 - outer, outer * 2, outer * 2, 300, 85);
    }

    this.bodySprite.paint(g);
    this.headSprite.paint(g);
    // On the main page the arrows sit above and below the plank. Their x undoes the plank's slide
    // so they stay in place, and bobOffset moves them toward the plank and back. On other pages
    // they sit at the left edge and show only when scrolling is possible.
    if(this.menuMode == 0) {
      this.arrowUpSprite.setPosition(this.plankSprite.getX() + (this.plankSprite.getWidth() >> 1) - (this.arrowUpSprite.getWidth() >> 1) + this.menuAnim * 20, this.plankSprite.getY() - this.arrowUpSprite.getHeight() - 5 + this.bobOffset);
      this.arrowDownSprite.setPosition(this.plankSprite.getX() + (this.plankSprite.getWidth() >> 1) - (this.arrowUpSprite.getWidth() >> 1) + this.menuAnim * 20, this.plankSprite.getY() + this.plankSprite.getHeight() + 5 - this.bobOffset);
      this.arrowUpSprite.paint(g);
      this.arrowDownSprite.paint(g);
    } else {
      this.arrowUpSprite.setPosition(1, this.frameSprite.getY() + this.bobOffset);
      this.arrowDownSprite.setPosition(1, this.frameSprite.getY() + this.arrowDownSprite.getHeight() + 10 - this.bobOffset);
      if(this.arrowUpEnabled) {
        this.arrowUpSprite.paint(g);
      }

      if(this.arrowDownEnabled) {
        this.arrowDownSprite.paint(g);
      }
    }

    // While sliding, the frame moves 2 * |scrollX| pixels per frame in the direction scrollSpeed
    // gives. It stops 17 pixels inside the figure's right edge and never goes past the screen's
    // right edge.
    if(this.scrollSpeed != 0) {
      this.frameSprite.move(-this.scrollX * 2 * this.scrollSpeed, 0);
      if(this.frameSprite.getX() < this.bodySprite.getX() + this.bodySprite.getWidth() - 17) {
        this.frameSprite.setPosition(this.bodySprite.getX() + this.bodySprite.getWidth() - 17, this.frameSprite.getY());
      }
    }

    if(this.frameSprite.getX() > screenWidth) {
      this.frameSprite.setPosition(screenWidth, this.frameSprite.getY());
    }

    this.frameSprite.paint(g);
    int frameX = this.frameSprite.getX();
    int frameY = this.frameSprite.getY();
    switch(this.menuMode) {
      case 1:
        g.setColor(0);
        // Page 1 shows as many lines as fit in 130 pixels. The same count bounds scrolling in
        // updateTitle and the key handler.
        this.visibleLines = 130 / this.font.getHeight();
        this.drawTextBox(g, frameX + 13, frameY + 11, this.scrollLine, 130, 0, 0, Graphics.LEFT);
        break;
      case 2:
        this.playMenu.draw(g, frameX + 13, frameY + 11, 130, Graphics.LEFT);
        break;
      case 3:
        this.levelSelector.draw(g, frameX + 13, frameY + 11, 130, Graphics.LEFT);
        break;
      case 4:
        this.attemptSelector.draw(g, frameX + 13, frameY + 11, 130, Graphics.LEFT);
        break;
      // Page 5 centres the confirmation text in the frame.
      case 5:
        g.setColor(0);
        this.drawCenteredText(g, frameX + 13, frameY + 11, 130);
        break;
      default:
        break;
    }

    // The message box blinks, shown on 3 of every 6 frames while messageTimer runs.
    if(this.messageTimer > 0 && frameCounter % 6L >= 3L) {
      int messageWidth = this.font.stringWidth(this.messageText);
      g.setColor(255, 204, 0);
      g.fillRect(centerX - messageWidth / 2 - 2, centerY - 2, messageWidth + 4, this.font.getHeight() + 4);
      g.setColor(251, 27, 0);
      g.drawRect(centerX - messageWidth / 2 - 2, centerY - 2, messageWidth + 4, this.font.getHeight() + 4);
      g.setColor(0);
      g.drawString(this.messageText, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
    }

  }

  /**
   * Draws the dialog bar: a rounded box across the bottom with the head at the left, the body
   * below it, both tips at the right and the wrapped text beside the head. drawTextBox also
   * refreshes visibleLineCount for update and the key handler.
   */
  public final void paintBottomBar(Graphics g) {
    this.headSprite.setPosition(0, screenHeight - this.headSprite.getHeight());
    g.setColor(255, 204, 0);
    g.fillRoundRect(0, this.headSprite.getY() - 5, screenWidth - 1, this.headSprite.getHeight() + 5, 10, 10);
    g.setColor(251, 27, 0);
    g.drawRoundRect(0, this.headSprite.getY() - 5, screenWidth - 1, this.headSprite.getHeight() + 5, 10, 10);
    this.tipLeftSprite.setPosition(screenWidth - this.tipLeftSprite.getWidth() - 2, this.headSprite.getY() - 5);
    this.tipRightSprite.setPosition(screenWidth - this.tipRightSprite.getWidth() - 2, screenHeight - this.tipRightSprite.getHeight());
    // After a scroll or a new message, each tip blinks on even frames until its counter drops
    // below 0.
    if(this.leftArrowFlash >= 0) {
      if(frameCounter % 2L == 0L) {
        this.tipLeftSprite.paint(g);
      }

      --this.leftArrowFlash;
    } else {
      this.tipLeftSprite.paint(g);
    }

    if(this.rightArrowFlash >= 0) {
      if(frameCounter % 2L == 0L) {
        this.tipRightSprite.paint(g);
      }

      --this.rightArrowFlash;
    } else {
      this.tipRightSprite.paint(g);
    }

    this.bodySprite.setPosition(this.headSprite.getX() - 21, this.headSprite.getY() + 36);
    this.bodySprite.paint(g);
    this.headSprite.paint(g);
    g.setColor(0);
    this.drawTextBox(g, this.headSprite.getWidth() + 2, this.headSprite.getY() - 5 + 2, this.textScroll, this.headSprite.getHeight() + 5 - 2, 0, 0, Graphics.LEFT);
  }

  /**
   * Opens the dialog with a new message. It wraps the text to the space between the head and the
   * tips, returns to the first line and disables controls, which pauses the script and physics in
   * update until the player closes the dialog.
   */
  public final void showMessage(String message) {
    this.rightArrowFlash = 10;
    this.setText(message, screenWidth - this.headSprite.getWidth() - this.tipLeftSprite.getWidth() - 2);
    this.textScroll = 0;
    this.dialogOpen = true;
    this.controlsEnabled = false;
  }

  /**
   * Stores unlockedLevels in record slot 2 as each flag's text followed by |, such as
   * true|true|false|…
   */
  public static final void saveUnlocks() {
    String data = "";

    for(int n = 0; n < unlockedLevels.length; ++n) {
      data = new StringBuffer().append(data).append(unlockedLevels[n]).append("|").toString();
    }

    saveRecord(data, 2);
  }

  /**
   * Adds a run's score to the running total, saves the total in slot 4 and offers it to the
   * high-score list.
   */
  public static final void addScore(int points) {
    totalScore += points;
    saveRecord(String.valueOf(totalScore), 4);
    updateHighScores(totalScore);
  }

  /**
   * Replaces the first match of pattern; text without a match comes back unchanged. For example,
   * ("Score 1234", "1234", "50") gives "Score 50".
   */
  public static final String replaceFirst(String text, String pattern, String replacement) {
    int index = text.indexOf(pattern);
    StringBuffer buffer = new StringBuffer(text);
    if(index != -1) {
      buffer.delete(index, index + pattern.length());
      buffer.insert(index, replacement);
    }

    return buffer.toString();
  }

  /**
   * Merges score into the saved list. The stored entries plus the new one are sorted high to low,
   * and the lowest is dropped so the count stays the same; 500|300|0|0|0| with 400 becomes
   * 500|400|300|0|0|. Entries that fail to parse count as 0.
   */
  public static final void updateHighScores(int score) {
    Vector stored = splitString(highScores, "|");
    int[] scores = new int[stored.size() + 1];
    scores[stored.size()] = score;

    for(int n = 0; n < stored.size(); ++n) {
      try {
        scores[n] = Integer.parseInt((String)stored.elementAt(n));
      } catch (Exception e) {
        ;
      }
    }

    // Bubble sort, descending. One pass per element covers the worst case.
    for(int pass = 0; pass < scores.length; ++pass) {
      for(int n = 0; n < scores.length - 1; ++n) {
        if(scores[n] < scores[n + 1]) {
          int swap = scores[n];
          scores[n] = scores[n + 1];
          scores[n + 1] = swap;
        }
      }
    }

    highScores = "";

    for(int n = 0; n < scores.length - 1; ++n) {
      highScores = new StringBuffer().append(highScores).append(scores[n]).append("|").toString();
    }

    saveRecord(highScores, 3);
  }

  /**
   * Handles a key press for the current state. Any exception is swallowed, so a failing action
   * simply does nothing.
   */
  public final void onKeyPressed(int key) {
    try {
      if(this.state == 2) {
        // Each menu key moves to the next palette, wrapping after 16.
        this.setPalette((this.stepCounter++ + 1) % this.palettes.length);
        switch(key) {
          case 15:
          case Canvas.KEY_NUM2:
            // On the main page, up and down start a plank slide that will step the item by -1 or
            // +1. The head shows frame 2 for 8 frames.
            if(this.menuMode == 0) {
              this.menuAnimDir = 1;
              this.headSprite.setFrame(2);
              this.blinkTimer = 8;
              this.menuStep = -1;
              return;
            }
            switch(this.menuMode) {
              case 1:
                if(this.scrollLine > 0) {
                  --this.scrollLine;
                }
                return;
              case 2:
                this.playMenu.moveUp();
                return;
              case 3:
                this.levelSelector.moveUp();
                return;
              case 4:
                this.attemptSelector.moveUp();
                return;
              default:
                return;
            }
          case 17:
          case Canvas.KEY_NUM8:
            if(this.menuMode == 0) {
              this.menuAnimDir = 1;
              this.headSprite.setFrame(2);
              this.blinkTimer = 8;
              this.menuStep = 1;
              return;
            }
            switch(this.menuMode) {
              case 1:
                if(this.scrollLine + this.visibleLines < this.textLines.length) {
                  ++this.scrollLine;
                }
                return;
              case 2:
                this.playMenu.moveDown();
                return;
              case 3:
                this.levelSelector.moveDown();
                return;
              case 4:
                this.attemptSelector.moveDown();
                return;
              default:
                return;
            }
          case 19:
          case 21:
          case Canvas.KEY_NUM5:
            // Select on the main page, ignored while the frame is still sliding. Items are matched
            // by prefix against texts 0 to 5, because the toggles carry an on/off suffix.
            if(this.menuMode == 0 && this.scrollSpeed == 0) {
              if(this.menuItems[this.menuIndex].startsWith(texts[0])) {
                this.scrollSpeed = -1;
                this.menuMode = 2;
                return;
              }
              if(this.menuItems[this.menuIndex].startsWith(texts[1])) {
                this.scrollSpeed = -1;
                this.scrollLine = 0;
                this.menuMode = 1;
                // High-score page: lists the saved entries numbered from 1, one per line.
                Vector scores = splitString(highScores, "|");
                String list = "";

                for(int n = 0; n < scores.size(); ++n) {
                  list = new StringBuffer().append(list).append(n + 1).append(": ").append(scores.elementAt(n)).append("\n").toString();
                }

                this.setText(list, 121);
                return;
              }
              if(this.menuItems[this.menuIndex].startsWith(texts[2])) {
                this.scrollLine = 0;
                this.setText(texts[13], 121);
                this.scrollSpeed = -1;
                this.menuMode = 1;
                return;
              }
              if(this.menuItems[this.menuIndex].startsWith(texts[3])) {
                this.scrollLine = 0;
                this.setText(texts[14], 121);
                this.scrollSpeed = -1;
                this.menuMode = 1;
                return;
              }
              // Toggles music, starts track 0 or stops the music, and saves the choice in slot 0.
              // The label is then rebuilt with the new state.
              if(this.menuItems[this.menuIndex].startsWith(texts[4])) {
                musicOn = !musicOn;
                if(musicOn) {
                  playMusic(0);
                } else {
                  stopMusic(true);
                }
                saveRecord(String.valueOf(musicOn), 0);
                this.menuItems[this.menuIndex] = new StringBuffer().append(texts[4]).append(" ").append(musicOn?texts[8]:texts[9]).toString();
                return;
              }
              // Toggles vibration, saves it in slot 1 and calls vibrate(500) when it is turned on.
              if(this.menuItems[this.menuIndex].startsWith(texts[5])) {
                vibrationOn = !vibrationOn;
                saveRecord(String.valueOf(vibrationOn), 1);
                this.menuItems[this.menuIndex] = new StringBuffer().append(texts[5]).append(" ").append(vibrationOn?texts[8]:texts[9]).toString();
                if(vibrationOn) {
                  vibrate(500);
                  return;
                }
              }
              return;
            }
            // Select on the other pages. The text view slides back to the main page, and play
            // submenu items 0, 1 and 2 open the level choice, the reset confirmation and the
            // attempt choice.
            switch(this.menuMode) {
              case 1:
                if(this.scrollSpeed == 0) {
                  this.scrollSpeed = 1;
                  this.menuMode = 0;
                }
                return;
              case 2:
                if(this.playMenu.selected == 0) {
                  this.menuMode = 3;
                }

                if(this.playMenu.selected == 1) {
                  this.arrowUpSprite.setVisible(false);
                  this.arrowDownSprite.setVisible(false);
                  this.setText(texts[66], 121);
                  this.menuMode = 5;
                }

                if(this.playMenu.selected == 2) {
                  this.menuMode = 4;
                }
                return;
              case 3:
                // Only unlocked levels start. Otherwise a 20-frame message names the level through
                // the 1234 marker.
                if(unlockedLevels[this.levelSelector.selected]) {
                  this.levelIndex = this.levelSelector.selected;
                  this.changeState(3);
                  this.attemptsTotal = 1;
                  return;
                }
                this.messageText = replaceFirst(texts[7], "1234", String.valueOf(this.levelSelector.selected));
                this.messageTimer = 20;
                return;
              case 4:
                // Attempts game: choices 0 to 2 mean 2 to 4 attempts. The level is random from 1
                // to 10, because randomInt(10) gives 0 to 10 and 0 is moved to 1.
                this.attemptsTotal = this.attemptSelector.selected + 2;
                this.attemptScores = new int[this.attemptsTotal];
                this.attemptCount = 0;
                this.bestScore = 0;
                this.levelIndex = randomInt(10);
                this.levelIndex = this.levelIndex == 0?1:this.levelIndex;
                this.changeState(3);
                return;
              case 5:
                this.arrowUpSprite.setVisible(true);
                this.arrowDownSprite.setVisible(true);

                // Reset confirmed. Every level from index 2 up is locked again, the last-level
                // flag in slot 5 and the total in slot 4 are cleared, and the level list opens.
                for(int n = 2; n < unlockedLevels.length; ++n) {
                  unlockedLevels[n] = false;
                }

                saveUnlocks();
                saveRecord("false", 5);
                totalScore = 0;
                saveRecord(String.valueOf(totalScore), 4);
                this.menuMode = 3;
                return;
              default:
                return;
            }
          // Key 20. On the main page it sets Controls.confirm. On the text and play pages, once
          // the frame has stopped, it slides back to the main page. The level, attempt and reset
          // pages return to the play submenu.
          case 20:
            if(this.menuMode == 0) {
              Controls.confirm = true;
              return;
            }
            if(this.menuMode != 2 && this.menuMode != 1 && this.menuMode != 6 || this.scrollSpeed != 0) {
              switch(this.menuMode) {
                case 3:
                  this.menuMode = 2;
                  return;
                case 4:
                  this.menuMode = 2;
                  return;
                case 5:
                  this.arrowUpSprite.setVisible(true);
                  this.arrowDownSprite.setVisible(true);
                  this.menuMode = 2;
                  return;
                default:
                  return;
              }
            }
            this.scrollSpeed = 1;
            this.menuMode = 0;
            return;
          default:
            return;
        }
      }
      // Screen 0. Key 5 (or 19, 21) starts the menu music and the loader animation, whose
      // countdown in paint then requests the splash. Key 20 turns music off and requests the
      // splash at once.
      if(this.state == 0) {
        switch(key) {
          case 19:
          case 21:
          case Canvas.KEY_NUM5:
            {
              playMusic(0);
              musicOn = true;
              this.loaderFrames = 40;
              this.loaderSprite.setFrameSequence(new int[]{0, 1});
              return;
            }
          case 20:
            musicOn = false;
            this.requestScreen(1);
            return;
          default:
            return;
        }
      }
      // Any key leaves the splash for the menu.
      if(this.state == 1) {
        this.requestScreen(2);
        return;
      }
      if(this.state == 3) {
        // Pause popup. Select resumes, ends the run through onLevelComplete, toggles music or
        // vibration, or quits to the menu, matched by the prefixes of texts 68, 69, 4, 5 and 70.
        if(this.popupOpen) {
          switch(key) {
            case 15:
            case Canvas.KEY_NUM2:
              this.popupMenu.moveUp();
              break;
            case 17:
            case Canvas.KEY_NUM8:
              this.popupMenu.moveDown();
              break;
            case 19:
            case 20:
            case 21:
            case Canvas.KEY_NUM5:
              {
                String item = this.popupMenu.items[this.popupMenu.selected];
                if(item.startsWith(texts[68])) {
                  this.popupOpen = false;
                  this.controlsEnabled = true;
                  return;
                }
                if(item.startsWith(texts[69])) {
                  this.onLevelComplete();
                  this.popupOpen = false;
                  this.controlsEnabled = true;
                  return;
                }
                if(item.startsWith(texts[4])) {
                  musicOn = !musicOn;
                  this.popupMenu.items[this.popupMenu.selected] = new StringBuffer().append(texts[4]).append(" ").append(musicOn?texts[8]:texts[9]).toString();
                  this.popupMenu.refresh();
                  // Turning music back on resumes currentTrack through -1.
                  if(musicOn) {
                    playMusic(-1);
                  } else {
                    stopMusic(true);
                  }
                  saveRecord(String.valueOf(musicOn), 0);
                  return;
                }
                if(item.startsWith(texts[5])) {
                  vibrationOn = !vibrationOn;
                  this.popupMenu.items[this.popupMenu.selected] = new StringBuffer().append(texts[5]).append(" ").append(vibrationOn?texts[8]:texts[9]).toString();
                  this.popupMenu.refresh();
                  saveRecord(String.valueOf(vibrationOn), 1);
                  return;
                }
                if(item.startsWith(texts[70])) {
                  this.popupOpen = false;
                  this.changeState(2);
                }
                return;
              }
            default:
              break;
          }
        } else if(this.dialogOpen) {
          // With the dialog open, up scrolls back. Keys 5, 8 or 17 scroll forward and, at the last
          // line, close the dialog and give back control. A finished attempts game, marked by
          // attemptCount past attemptsTotal, then returns to the menu.
          switch(key) {
            case 15:
            case Canvas.KEY_NUM2:
              if(this.textScroll > 0) {
                --this.textScroll;
                this.leftArrowFlash = 10;
                this.rightArrowFlash = 10;
              }
              break;
            case 17:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM8:
              if(this.textScroll + this.visibleLineCount < this.textLines.length) {
                ++this.textScroll;
                this.leftArrowFlash = 10;
                this.rightArrowFlash = 10;
                break;
              }
              this.dialogOpen = false;
              this.controlsEnabled = true;
              if(this.attemptsTotal != 1 && this.attemptCount >= this.attemptsTotal + 1) {
                this.changeState(2);
              }
              break;
            default:
              break;
          }
        } else if(delayTimer == 0) {
          // Steering is accepted only when no pause is running. Left and right call setLeft or
          // setRight with true, and onKeyReleased passes false.
          switch(key) {
            case 16:
            case Canvas.KEY_NUM6:
              this.hero.setRight(true);
              break;
            case 18:
            case Canvas.KEY_NUM4:
              this.hero.setLeft(true);
              break;
            case 21:
            case Canvas.KEY_NUM5:
              // The action key depends on the phase. Phase 0 leaps before x 385 and restarts the
              // particles at the hero. Phase 1 calls openRope, except before tutorial stage 8 or
              // when the hero is dead, where the run ends instead. Phase 4 resets the hero with
              // gallopTimer 100 and setRange from 1760 to 1760 plus 7 cells.
              switch(HeroState.phase) {
                case 0:
                  if(this.hero.x < 385) {
                    this.particles.stop();
                    this.hero.leap(3);
                    this.particles.start();
                    this.particles.setPosition(this.hero.x + 10, this.hero.y + 10);
                  }
                  break;
                case 1:
                  if(this.levelIndex == 0 && this.stage < 8) {
                    break;
                  }
                  if(this.hero.dead) {
                    this.onLevelComplete();
                    break;
                  }
                  this.hero.openRope();
                  break;
                case 4:
                  this.particles.clear();
                  this.hero.reset();
                  this.hero.gallopTimer = 100;
                  this.hero.setRange(this.middleLayer.getHeight(), this.middleLayer.getHeight() + 7 * this.topLayer.getCellHeight());
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
        }

        // Keys 19 and 20 open the pause popup whenever it is closed, and freeze the controls.
        switch(key) {
          case 19:
          case 20:
            this.popupOpen = true;
            this.controlsEnabled = false;
            return;
          default:
            return;
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Clears a steering flag in the game when the key that set it is released.
   */
  public final void onKeyReleased(int key) {
    if(this.state == 3) {
      switch(key) {
        case 16:
        case Canvas.KEY_NUM6:
          this.hero.setRight(false);
          break;
        case 18:
        case Canvas.KEY_NUM4:
          this.hero.setLeft(false);
          return;
        default:
          break;
      }
    }

  }

  /**
   * Builds the menu sprites from images, for load mode 1 and when the menu is rebuilt after a
   * game. The results of the first ImageBank.load calls are not kept.
   */
  private void loadSprites() {
    ImageBank.load(resourcePath("skaly"));
    ImageBank.load(resourcePath("sep_glowa"));
    ImageBank.load(resourcePath("kaktus"));
    ImageBank.load(resourcePath("font"));
    ImageBank.load(resourcePath("sep_glowa"));
    ImageBank.load(resourcePath("deska"));
    ImageBank.load(resourcePath("pustynia"));
    ImageBank.load(resourcePath("chmura"));
    ImageBank.load(resourcePath("slonce"));
    ImageBank.load(resourcePath("sep_skrzydlo"));
    ImageBank.load(resourcePath("strzalki"));
    // 59 by 47 frames cycled 0, 1, 2, 1 on the loading screen.
    this.sepikSprite = new Sprite(ImageBank.image(resourcePath("sepik")), 59, 47);
    this.sepikSprite.setFrameSequence(new int[]{0, 1, 2, 1});
    this.groundTiles = ImageBank.load(resourcePath("pustynia"));
    this.rockTiles = ImageBank.load(resourcePath("skaly"));
    this.frameSprite = new Sprite(ImageBank.image(resourcePath("ramka")));
    this.plankTiles = ImageBank.load(resourcePath("deska"));
    this.plankSprite = new Sprite(ImageBank.image(resourcePath("deska")));
    this.bodySprite = new Sprite(ImageBank.image(resourcePath("sep_tulow")));
    this.headSprite = new Sprite(ImageBank.image(resourcePath("sep_glowa")), 44, 53);
    // The text frame starts at the right edge, 170 pixels above the bottom, and the slide in
    // paintDesert brings it in.
    this.frameSprite.setPosition(screenWidth, screenHeight - 170);
    this.wingSprite = new Sprite(ImageBank.image(resourcePath("sep_skrzydlo")));
    this.cactusTiles = ImageBank.load(resourcePath("kaktus"));
    this.cloudSprite = new Sprite(ImageBank.image(resourcePath("chmura")));
    this.cloudSprite.setPosition(6, 4);
    this.sunSprite = new Sprite(ImageBank.image(resourcePath("slonce")));
    // A centre reference pixel keeps the sun in place when updateTitle rotates it.
    this.sunSprite.defineReferencePixel(this.sunSprite.getWidth() / 2, this.sunSprite.getHeight() / 2);
    this.arrowDownSprite = new Sprite(ImageBank.image(resourcePath("strzalki")), 22, 18);
    // Frame 1 of the arrow sheet is the down arrow; the up arrow keeps frame 0.
    this.arrowDownSprite.setFrame(1);
    this.arrowUpSprite = new Sprite(ImageBank.image(resourcePath("strzalki")), 22, 18);
    this.fontSprite = new Sprite(ImageBank.image(resourcePath("font")), 7, 10);
  }

  /**
   * Runs on the loader thread started by changeState. It releases what the previous screen held,
   * empties image caches when needed, builds the screen for loadMode, fills the bar and starts the
   * opening transition. state is set only at the end, so update and paint keep showing the loading
   * bar until every field is ready.
   */
  private void loadScreen() {
    switch(this.previousState) {
      case 2:
        this.groundTiles = null;
        this.rockTiles = null;
        this.frameSprite = null;
        this.plankTiles = null;
        this.plankSprite = null;
        this.bodySprite = null;
        this.headSprite = null;
        this.wingSprite = null;
        this.cloudSprite = null;
        this.sunSprite = null;
        this.cactusTiles = null;
        this.arrowUpSprite = null;
        this.arrowDownSprite = null;
        this.fontSprite = null;
        this.pointsFontSprite = null;
        this.tipLeftSprite = null;
        this.tipRightSprite = null;
        this.playMenu = null;
        this.levelSelector = null;
        this.attemptSelector = null;
        stopMusic(true);
        break;
      case 3:
        this.fontSprite = null;
        this.pointsFontSprite = null;
        this.groundTiles = null;
        this.rockTiles = null;
        this.heroSprite = null;
        this.tapHintSprite = null;
        this.gaugeSprite = null;
        this.donkeySprite = null;
        this.dustLeftSprite = null;
        this.dustRightSprite = null;
        this.vultureSprite = null;
        this.nestSprite = null;
        this.eggSprite = null;
        this.tequilaSprite = null;
        this.skullSprite = null;
        this.cactusGameSprite = null;
        this.stickSprite = null;
        this.banditoSprite = null;
        this.bodySprite = null;
        this.headSprite = null;
        this.tipLeftSprite = null;
        this.popupMenu = null;
        this.topMap = null;
        this.bottomMap = null;
        this.tunnelMap = null;
        this.backMap = null;
        this.goodiesMap = null;
        this.topLayer = null;
        this.middleLayer = null;
        this.backLayer = null;
        this.goodiesLayer = null;
        stopMusic(true);
        break;
      default:
        break;
    }

    // Caches are emptied when the game is loaded from another screen, and when the menu or the
    // game is loaded after the game. A menu loaded from the splash keeps the images already made
    // in mode 1.
    if(this.loadMode != 0 && this.loadMode != 1 && this.previousState != 3 && this.loadMode != 2) {
      ImageBank.unloadAll();
    }

    if(this.previousState == 3 && this.loadMode == 2 || this.previousState == 3 && this.loadMode == 3) {
      ImageBank.unloadAll();
    }

    // The screen-0 loader image and sprite are released when the menu sprites load.
    if(this.loadMode == 1) {
      ImageBank.unload(resourcePath("sounds"));
      this.loaderSprite = null;
    }

    if(this.loadMode == 2) {
      this.background = null;
    }

    // Collects garbage and logs free memory before building the new screen.
    System.gc();
    System.out.println(new StringBuffer().append("przed zaladowaniem: ").append(Runtime.getRuntime().freeMemory()).toString());
    switch(this.loadMode) {
      case 0:
        // Mode 0: the loader sprite starting on frame 2, and the bitmap font.
        this.loaderSprite = new Sprite(ImageBank.image(resourcePath("sounds")), 30, 33);
        this.loaderSprite.setFrame(2);
        this.fontSprite = new Sprite(ImageBank.image(resourcePath("font")), 7, 10);
        break;
      case 1:
        this.loadSprites();
        break;
      case 2:
        {
          this.setPalette(2);
          this.menuMode = 0;
          this.scrollX = 0;
          this.scrollSpeed = 0;
          // Returning from a single-level game opens the level list, and from the attempts game
          // the play submenu. In both cases the frame slides in and the menu sprites are rebuilt,
          // because the game released them.
          if(this.previousState == 3) {
            if(this.attemptsTotal == 1) {
              this.scrollSpeed = -1;
              this.menuMode = 3;
            } else {
              this.scrollSpeed = -1;
              this.menuMode = 2;
            }

            this.loadSprites();
          }

          // Six items from texts 0 to 5, the last two labelled with their on or off state.
          this.menuItems = sliceTexts(0, 5);
          this.menuItems[4] = new StringBuffer().append(texts[4]).append(" ").append(musicOn?texts[8]:texts[9]).toString();
          this.menuItems[5] = new StringBuffer().append(texts[5]).append(" ").append(vibrationOn?texts[8]:texts[9]).toString();
          this.playMenu = new MenuList(this, sliceTexts(36, 38), false, false);
          this.levelSelector = new MenuList(this, sliceTexts(16, 26), true, true);
          // The attempt choices read 2, 3 and 4 followed by texts[15]. onKeyPressed maps selection
          // n to n + 2 attempts.
          String[] attemptOptions = new String[]{new StringBuffer().append("2 ").append(texts[15]).toString(), new StringBuffer().append("3 ").append(texts[15]).toString(), new StringBuffer().append("4 ").append(texts[15]).toString()};
          this.attemptSelector = new MenuList(this, attemptOptions, false, false);
          playMusic(0);
          break;
        }
      case 3:
        {
          // Level data: the shared top, bottom and back maps, plus the tunnel and goodies maps
          // numbered by levelAssets for this level.
          this.topMap = readResource("top.dat");
          this.bottomMap = readResource("bottom.dat");
          this.tunnelMap = readResource(new StringBuffer().append("tunnel").append(this.levelAssets[this.levelIndex][0]).append(".dat").toString());
          this.goodiesMap = readResource(new StringBuffer().append("goodies").append(this.levelAssets[this.levelIndex][1]).append(".dat").toString());
          this.backMap = readResource("backlayer.dat");
          // Fetches each game image through ImageBank.image before the sprites are built; these
          // results are not kept.
          ImageBank.image(resourcePath("amigo"));
          ImageBank.image(resourcePath("skaly"));
          ImageBank.image(resourcePath("osiolek"));
          ImageBank.image(resourcePath("sepik"));
          ImageBank.image(resourcePath("tiles_gray"));
          ImageBank.image(resourcePath("tiles"));
          ImageBank.image(resourcePath("sep_glowa"));
          ImageBank.image(resourcePath("kurz2"));
          ImageBank.image(resourcePath("font"));
          ImageBank.image(resourcePath("laska"));
          ImageBank.image(resourcePath("sep_tulow"));
          ImageBank.image(resourcePath("pustynia"));
          ImageBank.image(resourcePath("font_punkty"));
          ImageBank.image(resourcePath("kurz1"));
          ImageBank.image(resourcePath("bandito"));
          ImageBank.image(resourcePath("kaktus_game"));
          ImageBank.image(resourcePath("strzalki_plansza"));
          ImageBank.image(resourcePath("wskaznik"));
          ImageBank.image(resourcePath("czaszka"));
          ImageBank.image(resourcePath("arrows_tip"));
          ImageBank.image(resourcePath("jajo"));
          ImageBank.image(resourcePath("gniazdo"));
          ImageBank.image(resourcePath("tequila"));
          this.fontSprite = new Sprite(ImageBank.image(resourcePath("font")), 7, 10);
          this.pointsFontSprite = new Sprite(ImageBank.image(resourcePath("font_punkty")), 16, 17);
          this.popupOpen = false;
          this.controlsEnabled = true;
          this.groundTiles = ImageBank.load(resourcePath("pustynia"));
          this.rockTiles = ImageBank.load(resourcePath("skaly"));
          this.heroSprite = new Sprite(ImageBank.image(resourcePath("amigo")), 42, 46);
          this.heroSprite.defineReferencePixel(this.heroSprite.getWidth() / 2, this.heroSprite.getHeight() / 2);
          // The hero collides through a 1 by 1 rectangle at (15, 15) of its frame.
          this.heroSprite.defineCollisionRectangle(15, 15, 1, 1);
          new Sprite(ImageBank.image(resourcePath("arrows")), 16, 16);
          this.tapHintSprite = new Sprite(ImageBank.image(resourcePath("strzalki_plansza")), 23, 21);
          this.gaugeSprite = new Sprite(ImageBank.image(resourcePath("wskaznik")), 34, 34);
          this.donkeySprite = new Sprite(ImageBank.image(resourcePath("osiolek")), 60, 60);
          this.dustLeftSprite = new Sprite(ImageBank.image(resourcePath("kurz2")), 50, 42);
          this.dustRightSprite = new Sprite(ImageBank.image(resourcePath("kurz1")), 42, 42);
          this.vultureSprite = new Sprite(ImageBank.image(resourcePath("sepik")), 59, 47);
          this.nestSprite = new Sprite(ImageBank.image(resourcePath("gniazdo")), 32, 13);
          this.eggSprite = new Sprite(ImageBank.image(resourcePath("jajo")), 15, 18);
          this.tequilaSprite = new Sprite(ImageBank.image(resourcePath("tequila")), 10, 21);
          this.skullSprite = new Sprite(ImageBank.image(resourcePath("czaszka")), 34, 31);
          this.cactusGameSprite = new Sprite(ImageBank.image(resourcePath("kaktus_game")), 36, 41);
          this.stickSprite = new Sprite(ImageBank.image(resourcePath("laska")), 42, 46);
          this.banditoSprite = new Sprite(ImageBank.image(resourcePath("bandito")), 42, 46);
          this.vultureSprite.defineReferencePixel(this.vultureSprite.getWidth() / 2, this.vultureSprite.getHeight() / 2);
          this.bodySprite = new Sprite(ImageBank.image(resourcePath("sep_tulow")));
          this.headSprite = new Sprite(ImageBank.image(resourcePath("sep_glowa")), 44, 53);
          this.tipLeftSprite = new Sprite(ImageBank.image(resourcePath("arrows_tip")), 11, 11);
          this.tipRightSprite = new Sprite(ImageBank.image(resourcePath("arrows_tip")), 11, 11);
          this.tipRightSprite.setFrame(1);
          // Adding one dust particle and one float text makes sure both tables exist before update
          // and drawWorld index them. A float value of 0 leaves its slot free.
          this.spawnParticlesAtHero(0);
          this.spawnFloatTextAtHero(0);
          this.resetLevel();
          this.setPalette(new int[]{5, 11, 9, 6, 15, 0, 1, 13, 7, 8, 9, 11}[this.levelIndex]);
          // Music starts 9 frames later, when update counts musicDelay down to 1.
          this.musicDelay = 10;
          // Pause popup items: texts 68 and 69, the music and vibration toggles with their current
          // state, and texts[70].
          String[] popupItems = new String[]{texts[68], texts[69], new StringBuffer().append(texts[4]).append(" ").append(musicOn?texts[8]:texts[9]).toString(), new StringBuffer().append(texts[5]).append(" ").append(vibrationOn?texts[8]:texts[9]).toString(), texts[70]};
          this.popupMenu = new MenuList(this, popupItems, false, false);
          System.out.println(new StringBuffer().append("Po zaladowaniu gry: ").append(Runtime.getRuntime().freeMemory()).toString());
          break;
        }
      default:
        break;
    }

    // Fill the bar, start the opening iris for every screen except the splash, then switch state,
    // which ends the loading screen.
    loadProgress = 24;
    if(this.loadMode != 1) {
      this.showTransitionIn();
    }

    this.state = this.loadMode;
  }

  /**
   * Asks for a screen change through the closing iris. paint calls changeState once the circles
   * reach full size. A transition already running is left as it is.
   */
  public final void requestScreen(int screen) {
    this.requestedState = screen;
    this.hideTransitionOut();
  }

  /**
   * Shows the loading screen at once and builds screen mode on a new thread through run and
   * loadScreen. state becomes mode only when that thread finishes.
   */
  public final void changeState(int mode) {
    loadProgress = 0;
    this.previousState = this.state;
    this.state = 4;
    this.loadMode = mode;
    (new Thread(this)).start();
  }

  public final void run() {
    this.loadScreen();
  }

  /**
   * Draws the iris as a grid of filled circles, one per transitionMax-sized cell, each
   * transitionRadius across and centred in its cell; a 176-wide screen gets 6 columns. Each call
   * steps the size by 2, down when revealing and up when covering. Outside the active range, a
   * covering transition paints the screen black.
   */
  private void paintTransition(Graphics g) {
    g.setColor(-16777216);
    if(this.transitionRadius >= 0 && this.transitionRadius <= this.transitionMax) {
      if(this.transitionIn) {
        this.transitionRadius -= 2;
      } else {
        this.transitionRadius += 2;
      }

      int columns = screenWidth / this.transitionMax + 1;
      int rows = screenHeight / this.transitionMax + 1;

      for(int column = 0; column < columns; ++column) {
        for(int row = 0; row < rows; ++row) {
          g.fillArc(this.transitionMax / 2 + column * this.transitionMax - this.transitionRadius / 2, this.transitionMax / 2 + row * this.transitionMax - this.transitionRadius / 2, this.transitionRadius, this.transitionRadius, 0, 360);
        }
      }

    } else {
      if(!this.transitionIn) {
        g.fillRect(0, 0, screenWidth, screenHeight);
      }

    }
  }

  /**
   * Starts revealing from full size unless a transition is already under way.
   */
  private void showTransitionIn() {
    if(this.transitionRadius < 0 || this.transitionRadius > this.transitionMax) {
      this.transitionRadius = this.transitionMax;
      this.transitionIn = true;
    }

  }

  /**
   * Starts covering from size 0 unless a transition is already under way. paint hands over to
   * changeState when it reaches transitionMax.
   */
  private void hideTransitionOut() {
    if(this.transitionRadius < 0 || this.transitionRadius > this.transitionMax) {
      this.transitionRadius = 0;
      this.transitionIn = false;
    }

  }

  /**
   * Splits text into lines narrower than maxWidth in the current font. It breaks at spaces and at
   * each newline, skips leading spaces, and cuts a word wider than a whole line by characters. It
   * also records maxWidth in textWidth for drawText.
   */
  private String[] wrapText(String text, int maxWidth) {
    this.textWidth = maxWidth;
    String source = text;
    int start = 0;
    Vector lines = new Vector();

    while(start != -1) {
      while(start < source.length() && source.charAt(start) == ' ') {
        ++start;
        if(start >= source.length()) {
          break;
        }
      }

      int next = -1;
      String line = null;

      // Grows the candidate one word at a time from start. The loop ends explicitly when a
      // candidate is too wide, the text runs out, or a newline is reached.
      for(int end = start; end >= start; ++end) {
        int newline = source.indexOf('\n', end);
        int space = source.indexOf(' ', end);
        boolean lineBreak;
        // Takes whichever separator comes first. An end of -1 means the rest of the text.
        if(newline != -1 && (space == -1 || space != -1 && newline < space)) {
          end = newline;
          lineBreak = true;
        } else {
          end = space;
          lineBreak = false;
        }

        String candidate;
        if(end == -1) {
          candidate = source.substring(start);
        } else {
          candidate = source.substring(start, end);
        }

        // Too wide, so the previous candidate is kept. For example, with room for only "ab", in
        // "ab cd" the candidate "ab cd" fails, "ab" is kept and the next line starts at the space.
        if(this.font.stringWidth(candidate) >= maxWidth) {
          break;
        }

        line = candidate;
        next = end;
        // A newline is consumed here, while a space is skipped at the start of the next line.
        if(lineBreak) {
          ++next;
        }

        // Reaching the end leaves next at -1, which ends the outer loop after this line.
        if(end == -1 || lineBreak) {
          break;
        }
      }

      if(line == null) {
        // a single word wider than the line: cut it by characters
        int width = 0;
        // Adds characters while the running width stays under maxWidth.
        int cut;
        for(cut = start; cut < source.length(); ++cut) {
          int charWidth = this.font.charWidth(source.charAt(cut));
          if(width + charWidth >= maxWidth) {
            break;
          }

          width += charWidth;
        }

        lines.addElement(source.substring(start, cut));
        start = cut;
        continue;
      }

      lines.addElement(line);
      start = next;
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  private void setText(String text, int maxWidth) {
    this.textLines = this.wrapText(text, maxWidth);
  }

  /**
   * Draws up to lineCount wrapped lines from firstLine, each one font height below the last.
   * firstLine is clamped into the text, and right or centre anchors are placed against textWidth
   * measured from x.
   */
  public final void drawText(Graphics g, int x, int y, int firstLine, int lineCount, int offsetX, int offsetY, int anchor) {
    g.setFont(this.font);
    int drawX = x + offsetX;
    int drawY = y + offsetY;
    if(this.textLines != null) {
      if(anchor == Graphics.RIGHT) {
        drawX += this.textWidth;
      } else if(anchor == Graphics.HCENTER) {
        drawX += this.textWidth / 2;
      }

      if(firstLine > this.textLines.length - 1) {
        firstLine = this.textLines.length - 1;
      }

      if(firstLine < 0) {
        firstLine = 0;
      }

      for(int n = firstLine; n < Math.min(this.textLines.length, firstLine + lineCount); ++n) {
        g.drawString(this.textLines[n], drawX, drawY + (n - firstLine) * this.font.getHeight(), Graphics.TOP | anchor);
      }

    }
  }

  /**
   * Draws as many lines as fit in boxHeight and records that count in visibleLineCount. For
   * example, 130 pixels with a 13-pixel font shows 10 lines.
   */
  public final void drawTextBox(Graphics g, int x, int y, int firstLine, int boxHeight, int offsetX, int offsetY, int anchor) {
    int lineCount = boxHeight / this.font.getHeight();
    this.visibleLineCount = lineCount;
    this.drawText(g, x, y, firstLine, lineCount, offsetX, offsetY, anchor);
  }

  public final void drawCenteredText(Graphics g, int x, int y, int boxHeight) {
    if(this.textLines != null) {
      int lineHeight = this.font.getHeight();
      int topLine = boxHeight / lineHeight / 2 - this.textLines.length / 2;
      this.visibleLineCount = topLine;
      this.drawText(g, x, y + topLine * lineHeight, 0, this.textLines.length, 0, 0, Graphics.HCENTER);
    }

  }

  /**
   * Draws text with a sprite font, leaving a 1-pixel gap after each glyph, so "AB" in a 7-wide
   * font spans 15 pixels. RIGHT and HCENTER shift the start by all or half of that. digits selects
   * the points font, which shows only 0 to 9. The other font maps letters to capitals and covers
   * space through Z, so "a" becomes frame 33. Characters outside the font are skipped without
   * advancing, and nothing is drawn if the needed sprite is not loaded.
   */
  public final void drawBitmapText(Graphics g, String text, int x, int y, boolean digits, int anchor) {
    if(this.fontSprite == null && !digits) {
      return;
    }
    if(this.pointsFontSprite == null && digits) {
      return;
    }
    Sprite glyphs = digits?this.pointsFontSprite:this.fontSprite;
    int totalWidth = text.length() * glyphs.getWidth() + text.length() - 1;
    int penX = x;
    if(anchor == Graphics.RIGHT) {
      penX -= totalWidth;
    }

    if(anchor == Graphics.HCENTER) {
      penX -= totalWidth / 2;
    }

    for(int n = 0; n < text.length(); ++n) {
      int frame = text.charAt(n);
      if(digits) {
        frame -= '0';
        if(frame < 0 || frame > 9) {
          continue;
        }
      } else {
        if(frame >= 'a' && frame <= 'z') {
          frame -= 'a' - 'A';
        }
        frame -= ' ';
        if(frame < 0 || frame > 58) {
          continue;
        }
      }

      glyphs.setPosition(penX, y);
      glyphs.setFrame(frame);
      glyphs.paint(g);
      penX += glyphs.getWidth() + 1;
    }
  }

  /**
   * Copies texts[from] through texts[to], both included, so (0, 5) gives six strings.
   */
  public static final String[] sliceTexts(int from, int to) {
    String[] slice = new String[to - from + 1];

    for(int n = 0; n < slice.length; ++n) {
      slice[n] = texts[n + from];
    }

    return slice;
  }

  /**
   * Splits text at a one-character separator, since the next search starts one past each match. A
   * trailing separator adds no empty part, a trailing piece without one is kept, and text without
   * any separator gives an empty list. For example, "0|5|" gives "0" and "5".
   */
  public static final Vector splitString(String text, String separator) {
    Vector parts = new Vector();
    int start = 0;
    int index = text.indexOf(separator);

    while(index >= 0 && start < text.length()) {
      parts.addElement(text.substring(start, index));
      start = index + 1;
      if((index = text.indexOf(separator, start)) == -1) {
        index = text.length();
      }
    }

    return parts;
  }

  /**
   * Writes value into slot index of the record store "data", creating the store on first use; slot
   * n is record id n + 1. When the store has fewer records, the value is appended as the next
   * record, so slots line up only when the lower ones already exist. Failures are ignored. Slots:
   * 0 music, 1 vibration, 2 unlocks, 3 high scores, 4 total score, 5 last-level flag.
   */
  public static final void saveRecord(String value, int index) {
    try {
      RecordStore store = RecordStore.openRecordStore("data", true);
      int recordCount = store.getNumRecords();
      byte[] bytes = value.getBytes();
      if(index + 1 > recordCount) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(index + 1, bytes, 0, bytes.length);
      }

      store.closeRecordStore();
    } catch (RecordStoreException e) {
      ;
    }

  }

  /**
   * Reads slot index as text. Returns null when the store does not reach that slot or cannot be
   * read.
   */
  public static final String loadRecord(int index) {
    String value = null;

    try {
      RecordStore store = RecordStore.openRecordStore("data", true);
      byte[] record;
      if(index + 1 <= store.getNumRecords() && (record = store.getRecord(index + 1)) != null) {
        value = new String(record);
      }

      store.closeRecordStore();
    } catch (RecordStoreException e) {
      ;
    }

    return value;
  }

  /**
   * True until the music setting has been saved in slot 0.
   */
  public static final boolean isFirstRun() {
    return loadRecord(0) == null;
  }

  /**
   * An integer from 0 to max inclusive: the remainder lies between -max and max, and abs folds it,
   * so randomInt(1) gives 0 or 1.
   */
  public static final int randomInt(int max) {
    return Math.abs(random.nextInt() % (max + 1));
  }

  /**
   * An integer from min to max inclusive, so randomRange(50, 150) covers 50 to 150.
   */
  public static final int randomRange(int min, int max) {
    return randomInt(max - min) + min;
  }

  /**
   * Reads a whole resource below basePath, one byte at a time. Any failure, including a missing
   * resource, yields null.
   */
  public static final byte[] readResource(String name) {
    byte[] data = null;

    try {
      InputStream in = name.getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/").append(name).toString());
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      int value;
      while((value = in.read()) != -1) {
        out.write(value);
      }

      data = out.toByteArray();
    } catch (Exception e) {
      ;
    }

    return data;
  }

  /**
   * Image name for the bank: basePath, a slash, the name and the _s60 suffix.
   */
  public static final String resourcePath(String name) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(basePath());
    buffer.append("/").append(name);
    buffer.append("_s60");
    return buffer.toString();
  }

  /**
   * Fixed folder that holds every resource read here.
   */
  public static final String basePath() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("/");
    buffer.append("motorola_e1000");
    return buffer.toString();
  }

  /**
   * Creates one MIDI player per file in midiFiles, with this screen as listener. Returns true only
   * if every player was created; an exception returns false and leaves the later slots empty.
   */
  public static final boolean loadMidi() {
    midiPlayers = new Player[midiFiles.length];
    int loaded = 0;

    try {
      for(int n = 0; n < midiFiles.length; ++n) {
        InputStream in = midiFiles.getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/").append(midiFiles[n]).toString());
        midiPlayers[n] = Manager.createPlayer(in, "audio/midi");

        midiPlayers[n].addPlayerListener(instance);

        if(midiPlayers[n] != null) {
          ++loaded;
        }
      }

      if(loaded != midiFiles.length) {
        return false;
      } else {
        System.out.println("loadMidi :: size ok");
        return true;
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("loadMidi: ").append(e).toString());
      return false;
    }
  }

  /**
   * Stops the active player, then realizes, prefetches and starts the preloaded player for track
   * with a loop count of 15 and makes it active. Returns false if stopping or starting fails.
   * midiPlayers must already be filled by loadMidi.
   */
  public static final boolean playMidi(int track, int loops) {
    if(!stopMidi()) {
      return false;
    } else {
      try {
        midiPlayers[track].realize();
        midiPlayers[track].prefetch();
        midiPlayers[track].setLoopCount(15);
        midiPlayers[track].start();
        activeMidi = midiPlayers[track];
        return true;
      } catch (MediaException e) {
        System.out.println(new StringBuffer().append("playMidi: ").append(e).toString());
        return false;
      }
    }
  }

  /**
   * Stops and frees the active preloaded player. Returns true when nothing was playing or stopping
   * worked.
   */
  public static final boolean stopMidi() {
    if(activeMidi != null) {
      try {
        activeMidi.stop();
        activeMidi.deallocate();
        activeMidi = null;
      } catch (MediaException e) {
        System.out.println(new StringBuffer().append("stopMidi: ").append(e).toString());
        return false;
      }
    }

    return true;
  }

  /**
   * When music is on, starts track, or currentTrack for -1. It stops the old music first, then
   * uses a preloaded player or builds a new one from the file. Errors are ignored.
   */
  public static final void playMusic(int track) {
    if(track == -1) {
      track = currentTrack;
    }

    currentTrack = track;
    if(musicOn) {
      // stopMusic(true) marks the coming end event of the old player to be ignored.
      stopMusic(true);
      if(useMidiPreload) {
        playMidi(track, 1);
      } else {
        try {
          InputStream in = midiFiles.getClass().getResourceAsStream(new StringBuffer().append(basePath()).append("/").append(midiFiles[track]).toString());
          currentMusic = Manager.createPlayer(in, "audio/midi");
          currentMusic.realize();
          currentMusic.prefetch();
          currentMusic.addPlayerListener(instance);
          currentMusic.start();
        } catch (Exception e) {
          ;
        }
      }
    }
  }

  /**
   * Restarts the current track when a player reaches the end of media, so background music loops,
   * unless stopMusic asked to ignore that end. Any event other than STOPPED then clears the flag.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      if(event == PlayerListener.STOPPED) {
        ;
      } else {
        if(event == PlayerListener.END_OF_MEDIA && !ignoreEndOfMedia) {
          stopMusic(true);
          playMusic(-1);
        }

        ignoreEndOfMedia = false;
      }
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Stops the current music along whichever path useMidiPreload selects. ignoreEnd tells
   * playerUpdate whether the resulting end event should restart the track.
   */
  public static final void stopMusic(boolean ignoreEnd) {
    ignoreEndOfMedia = ignoreEnd;
    if(useMidiPreload) {
      stopMidi();
    } else {
      try {
        if(currentMusic != null) {
          currentMusic.stop();
          currentMusic.deallocate();
          currentMusic = null;
        }
      } catch (Exception e) {
        ;
      }

    }
  }

  /**
   * Passes duration to Main.app.vibrate when vibration is on, ignoring any failure.
   */
  public static final void vibrate(int duration) {
    try {
      if(vibrationOn) {
        Main.app.vibrate(duration);
      }
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Builds the level's tile layers from the loaded maps and the object array from goodiesMap.
   * Layers are filled off screen at (1000, 1000), and drawWorld moves them into view. The tunnel
   * sits at layerX just under the 23-row top layer, and the bottom layer just under the 80-row
   * tunnel.
   */
  private void buildLevel() {
    this.topLayer = null;
    this.middleLayer = null;
    this.backLayer = null;
    this.goodiesLayer = null;
    this.topLayer = new TiledLayer(40, 23, ImageBank.image(resourcePath("tiles")), this.tileWidth, this.tileHeight);
    fillLayer(this.topLayer, this.topMap, 40, 23, 1000, 1000);
    this.middleLayer = new TiledLayer(12, 80, ImageBank.image(resourcePath("tiles")), this.tileWidth, this.tileHeight);
    fillLayer(this.middleLayer, this.tunnelMap, 12, 80, 1000, 1000);
    this.backLayer = new TiledLayer(12, 37, ImageBank.image(resourcePath("tiles_gray")), this.tileWidth, this.tileHeight);
    fillLayer(this.backLayer, this.backMap, 12, 37, 1000, 1000);
    this.layerX = this.mapOriginX;
    this.layerY = this.mapY + this.topLayer.getHeight();
    this.goodiesX = this.layerX;
    this.goodiesY = this.layerY + this.middleLayer.getHeight();
    this.goodiesLayer = new TiledLayer(12, 9, ImageBank.image(resourcePath("tiles")), this.tileWidth, this.tileHeight);
    fillLayer(this.goodiesLayer, this.bottomMap, 12, 9, 1000, 1000);
    // Object count: one per nonzero goodies cell, two for code 32, one more on levels 4 and 7, and
    // another on level 4. The array gets one extra row for the cactus added after the loop.
    int objectCount = 0;

    for(int n = 0; n < this.goodiesMap.length; ++n) {
      if(this.goodiesMap[n] != 0) {
        ++objectCount;
      }

      if(this.goodiesMap[n] == 32) {
        ++objectCount;
      }
    }

    if(this.levelIndex == 7 || this.levelIndex == 4) {
      ++objectCount;
    }

    if(this.levelIndex == 4) {
      ++objectCount;
    }

    this.objects = new int[objectCount + 1][5];
    int slot = 0;

    // Cells run 12 per row. Cell 25 is column 1, row 2, placed at x = 22 + layerX and y = 44 +
    // layerY.
    for(int cell = 0; cell < this.goodiesMap.length; ++cell) {
      if(this.goodiesMap[cell] != 0) {
        // code 32 is an egg in a nest: two objects
        if(this.goodiesMap[cell] == 32) {
          this.objects[slot][3] = 31;
          this.objects[slot][0] = cell % 12 * this.tileWidth + this.layerX + 10;
          this.objects[slot++][1] = cell / 12 * this.tileHeight + this.layerY - 6;
          this.objects[slot][3] = 25;
        } else {
          this.objects[slot][3] = this.goodiesMap[cell];
          if(this.goodiesMap[cell] == 33) {
            // Types 33 and 29 start at frame 1. Type 29 uses frames 1 to 4 as its walking state.
            this.objects[slot][2] = 1;
          }

          if(this.goodiesMap[cell] == 29) {
            this.objects[slot][2] = 1;
          }
        }

        this.objects[slot][0] = cell % 12 * this.tileWidth + this.layerX;
        this.objects[slot++][1] = cell / 12 * this.tileHeight + this.layerY;
      }
    }

    // Every level gets a type 27 cactus one column in and 7 rows above the tunnel top.
    this.objects[slot][3] = 27;
    this.objects[slot][0] = 1 * this.tileWidth + this.layerX;
    this.objects[slot++][1] = -7 * this.tileHeight + this.layerY;
    // Level 7 adds a type 31 egg in the last row, left at (0, 0). drawWorld and updateObjects
    // handle that row apart from the rest.
    if(this.levelIndex == 7) {
      this.objects[slot][3] = 31;
    }

    // Level 4 adds, in the last two rows, an egg with state -1 over column 5, eight rows above the
    // tunnel, and a type 29 vulture at the same height.
    if(this.levelIndex == 4) {
      this.objects[slot][3] = 31;
      this.objects[slot][4] = -1;
      this.objects[slot][0] = 5 * this.tileWidth + this.layerX + this.tileWidth / 2;
      this.objects[slot++][1] = -8 * this.tileHeight + this.layerY;
      this.objects[slot][3] = 29;
      this.objects[slot][0] = 5 * this.tileWidth + this.layerX;
      this.objects[slot][1] = -8 * this.tileHeight + this.layerY;
    }

    System.gc();
    this.levelLoaded = true;
  }

  /**
   * Ends the current run. With a reward earned in the single-level game, it banks the score,
   * unlocks the next level (on level 11 it sets the last-level flag in slot 5 instead) and returns
   * to the level list. A total over 7000 while that flag still reads false starts level 11
   * instead. Every other case replays the level through resetLevel.
   */
  private void onLevelComplete() {
    if(rewardPending && this.attemptsTotal == 1) {
      addScore(this.hero.score);
      rewardPending = false;
      if(this.levelIndex != 11) {
        unlockedLevels[this.levelIndex + 1] = true;
        saveUnlocks();
      } else {
        saveRecord("true", 5);
      }

      this.scrollSpeed = -1;
      this.menuMode = 3;
      if(totalScore > 7000 && loadRecord(5).compareTo("false") == 0) {
        this.levelIndex = 11;
        this.changeState(3);
        return;
      }
      this.changeState(2);
      return;
    }

    this.resetLevel();
  }

  /**
   * Restores a level to its start: the level's palette, the egg and energy flags, script stage 0,
   * fresh layers and objects, the hero and effect tables, no pending reward and no pause.
   * Exceptions are swallowed.
   */
  private void resetLevel() {
    try {
      this.setPalette(new int[]{5, 11, 9, 6, 15, 0, 1, 13, 7, 8, 9, 11}[this.levelIndex]);
      this.energyLeft = true;
      this.eggSaved = false;
      this.eggBroken = false;
      if(this.levelIndex == 0) {
        this.hintVisible = false;
      }

      this.heroSprite.setFrame(0);
      this.stage = 0;
      this.buildLevel();
      this.hero.reset();
      this.particles.clear();
      this.clearFloatTexts();
      this.clearParticles();
      rewardPending = false;
      delayTimer = 0;
      this.highlightObjects = false;
      this.controlsEnabled = true;
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Adds a particle within spread / 2 of the hero. A spread of 40 gives offsets from -20 to 20 on
   * each axis.
   */
  private void spawnParticlesRandom(int spread, int type) {
    this.addParticles(this.hero.x + randomInt(spread) - spread / 2, this.hero.y + randomInt(spread) - spread / 2, type);
  }

  private void spawnParticlesAtHero(int type) {
    this.addParticles(this.hero.x, this.hero.y, type);
  }

  /**
   * Puts a particle in the first free slot of ten with a life of 6 frames, dropping it when all
   * ten are busy. The table is created on first use.
   */
  private void addParticles(int x, int y, int type) {
    if(this.particleTable == null) {
      this.particleTable = new int[10][4];
    }

    for(int n = 0; n < 10; ++n) {
      if(this.particleTable[n][2] == 0) {
        this.particleTable[n][0] = x;
        this.particleTable[n][1] = y;
        this.particleTable[n][2] = 6;
        this.particleTable[n][3] = type;
        return;
      }
    }

  }

  private void clearParticles() {
    if(this.particleTable != null) {
      for(int n = 0; n < 10; ++n) {
        this.particleTable[n][2] = 0;
      }
    }

  }

  /**
   * Lowers each live particle's remaining life by one frame.
   */
  private void updateParticles() {
    for(int n = 0; n < 10; ++n) {
      if(this.particleTable[n][2] > 0) {
        --this.particleTable[n][2];
      }
    }

  }

  private void clearFloatTexts() {
    if(this.floatTable != null) {
      for(int n = 0; n < 10; ++n) {
        this.floatTable[n][2] = 0;
      }
    }

  }

  /**
   * Shows value near the hero sprite's screen position, shifted by up to 5 pixels each way.
   */
  private void spawnFloatTextAtHero(int value) {
    this.addFloatText(this.heroSprite.getX() + randomInt(10) - 5, this.heroSprite.getY() + randomInt(10) - 5, value);
  }

  /**
   * The first slot whose value is 0 is free, so a value of 0 is never shown and leaves its slot
   * free. When all ten slots are busy the new text is dropped.
   */
  private void addFloatText(int x, int y, int value) {
    if(this.floatTable == null) {
      this.floatTable = new int[10][3];
    }

    for(int n = 0; n < 10; ++n) {
      if(this.floatTable[n][2] == 0) {
        this.floatTable[n][0] = x;
        this.floatTable[n][1] = y;
        this.floatTable[n][2] = value;
        return;
      }
    }

  }

  /**
   * Texts rise 4 pixels per frame and free their slot once y reaches -10 or above.
   */
  private void updateFloatTexts() {
    for(int n = 0; n < 10; ++n) {
      if(this.floatTable[n][2] != 0) {
        if(this.floatTable[n][1] > -10) {
          this.floatTable[n][1] -= 4;
        } else {
          this.floatTable[n][2] = 0;
        }
      }
    }

  }

  /**
   * Resolves the hero's contact with each object and moves the objects that animate. Contact
   * compares the hero, shifted by the same 152 and 280 origin drawWorld uses, with the object's
   * top-left, within 26 pixels across and 23 down. On levels 4 and 7 the last row is skipped in
   * the loop.
   */
  private void updateObjects() {
    for(int n = 0; n < this.objects.length - ((this.levelIndex != 7 && this.levelIndex != 4)?0:1); ++n) {
      if(Math.abs(this.hero.x - 36 - this.objects[n][0] + 64 + 88 + this.heroSprite.getWidth() / 2) < 26 && Math.abs(this.hero.y - 30 - this.objects[n][1] + 280) < 23) {
        switch(this.objects[n][3]) {
          case 25:
            // Level 7 nest. Touching it in phase 1 breaks the egg in the last row. In phase 2,
            // speed under 80 saves the egg and places it on the nest, 7 pixels right and up; a
            // faster touch breaks it.
            if(this.levelIndex == 7) {
              if(HeroState.phase == 1) {
                this.objects[this.objects.length - 1][4] = -1000;
                this.spawnParticlesAtHero(1);
                this.eggBroken = true;
              }

              if(HeroState.phase == 2 && this.objects[this.objects.length - 1][4] == 0 && !this.hero.dead) {
                if(HeroState.verticalSpeed < 80) {
                  this.objects[this.objects.length - 1][4] = 1;
                  this.spawnFloatTextAtHero(this.hero.pointsFor(31));
                  this.eggSaved = true;
                  this.objects[this.objects.length - 1][0] = this.objects[n][0] + 7;
                  this.objects[this.objects.length - 1][1] = this.objects[n][1] - 7;
                } else {
                  this.objects[n][0] = -1000;
                  this.spawnParticlesAtHero(1);
                  this.eggBroken = true;
                }
              }
            }
            break;
          case 27:
            // A cactus scores and boosts on contact, then [4] becomes 10 and counts down to 1. The
            // next touch therefore scores only after 9 frames, and [4] stays above 0 for the level
            // 3 count.
            if(this.objects[n][4] < 2) {
              this.spawnFloatTextAtHero(this.hero.pointsFor(27));
              this.hero.collect(27);
              this.spawnParticlesAtHero(1);
              vibrate(100);
              this.objects[n][4] = 10;
              this.hero.boost();
            }
            break;
          case 28:
          case 29:
            // A vulture is hit only once. Frame 5 marks it, and from then on it drifts down and
            // right each frame.
            if(this.objects[n][2] != 5) {
              this.objects[n][2] = 5;
              this.hero.collect(28);
              this.spawnFloatTextAtHero(this.hero.pointsFor(28));
              this.spawnParticlesAtHero(1);
            }
            break;
          case 30:
            // A bottle is taken once: moved away to -1000 and marked collected for the level 8
            // count.
            this.objects[n][0] = -1000;
            this.objects[n][1] = -1000;
            this.objects[n][4] = 1;
            this.spawnFloatTextAtHero(this.hero.pointsFor(30));
            this.hero.collect(30);
            this.spawnParticlesAtHero(1);
            break;
          case 31:
            // Level 4 egg: touched while falling (state 0), it is caught and then rides with the
            // hero. Level 6: in phase 1 it breaks; in phase 2 it is picked up at speed under 80
            // and breaks when faster.
            if(this.levelIndex == 4) {
              if(this.objects[n][4] == 0) {
                this.objects[n][4] = 1;
                this.spawnFloatTextAtHero(this.hero.pointsFor(31));
                this.eggSaved = true;
              }
            } else if(this.levelIndex == 6) {
              if(HeroState.phase == 1) {
                this.objects[n][4] = -1000;
                this.spawnParticlesAtHero(1);
                this.eggBroken = true;
              } else if(HeroState.phase == 2 && this.objects[n][4] == 0 && !this.hero.dead) {
                if(HeroState.verticalSpeed < 80) {
                  this.objects[n][4] = 1;
                  this.spawnFloatTextAtHero(this.hero.pointsFor(31));
                  this.eggSaved = true;
                } else {
                  this.objects[n][4] = -1000;
                  this.spawnParticlesAtHero(1);
                  this.eggBroken = true;
                }
              }
            }
            break;
          case 33:
            // The stick pays out once, only in phase 2 with speed under 34 while stage is 1. Frame
            // 0 then makes it follow the hero.
            if(HeroState.phase == 2 && this.objects[n][2] == 1 && HeroState.verticalSpeed < 34 && !this.hero.dead && this.stage == 1) {
              this.objects[n][2] = 0;
              rewardPending = true;
              this.spawnFloatTextAtHero(this.hero.pointsFor(33));
            }
            break;
          case 35:
            // Level 10 donkey. Arriving in phase 2 with speed under 100 sets it walking and moves
            // the script to stage 2. Any other touch makes verticalSpeed negative, throws dust and
            // fails the run after a 50-frame pause.
            if(this.levelIndex == 10 && this.objects[n][4] == 0 && this.stage == 1) {
              if(HeroState.phase == 2 && HeroState.verticalSpeed < 100 && !this.hero.dead) {
                this.objects[n][4] = 1;
                this.stage = 2;
                rewardPending = true;
              } else {
                HeroState.verticalSpeed = -Math.abs(HeroState.verticalSpeed);
                this.spawnParticlesAtHero(0);
                this.stage = 3;
                delayTimer = 50;
              }
            }
            break;
          default:
            break;
        }
      }

      // Per-frame motion by type, independent of contact.
      switch(this.objects[n][3]) {
        case 27:
          if(this.objects[n][4] > 1) {
            --this.objects[n][4];
          }
          break;
        case 28:
          if(this.objects[n][2] == 5) {
            this.objects[n][0] += 5;
            this.objects[n][1] += 5;
          }
          break;
        case 29:
          if(this.objects[n][2] == 5) {
            this.objects[n][0] += 4;
            this.objects[n][1] += 4;
          } else {
            // walking back and forth between the tunnel walls
            switch(this.objects[n][2]) {
              // Left walk alternates states 1 and 2, moving 3 pixels a frame; at x 88 or less it
              // turns to state 4. Right walk alternates 4 and 3 the same way, up to 264.
              case 1:
                if(this.objects[n][0] > 88) {
                  ++this.objects[n][2];
                  this.objects[n][0] -= 3;
                } else {
                  this.objects[n][2] = 4;
                }
                break;
              case 2:
                this.objects[n][2] = 1;
                this.objects[n][0] -= 3;
                break;
              case 3:
                ++this.objects[n][2];
                this.objects[n][0] += 3;
                break;
              case 4:
                if(this.objects[n][0] < 264) {
                  this.objects[n][2] = 3;
                  this.objects[n][0] += 3;
                } else {
                  this.objects[n][2] = 1;
                }
                break;
              default:
                break;
            }
          }
          break;
        case 31:
          // Level 4 egg: in state 0 it falls 7 pixels a frame and breaks with dust once below
          // goodiesY; in state 1 it rides with the hero. A level 6 egg in state 1 rides too.
          if(this.levelIndex == 4) {
            if(this.objects[n][4] == 0) {
              this.objects[n][1] += 7;
              if(this.objects[n][1] > this.goodiesY) {
                this.addParticles(this.objects[n][0], this.objects[n][1], 2);
                this.objects[n][4] = -1000;
                this.eggBroken = true;
              }
            } else if(this.objects[n][4] == 1) {
              this.objects[n][0] = this.hero.x + 88 + 64 - this.heroSprite.getWidth() / 2 + 10;
              this.objects[n][1] = this.hero.y + 280 - 8;
            }
          } else if(this.levelIndex == 6 && this.objects[n][4] == 1) {
            this.objects[n][0] = this.hero.x + 88 + 64 - this.heroSprite.getWidth() / 2 + 10;
            this.objects[n][1] = this.hero.y + 280 - 4;
          }
          break;
        case 33:
          // A collected stick (frame 0) rides with the hero.
          if(this.objects[n][2] == 0) {
            this.objects[n][0] = this.hero.x + 88 + 64 - this.heroSprite.getWidth() / 2;
            this.objects[n][1] = this.hero.y + 280 - 4;
          }
          break;
        case 35:
          // A walking donkey steps left 2 pixels a frame on frames 1 to 3. Once it is left of
          // layerX it stops and advances the level 10 script, which then ends the run.
          if(this.objects[n][4] == 1) {
            this.objects[n][2] = (int)(frameCounter % 3L) + 1;
            this.objects[n][0] -= 2;
            if(this.objects[n][0] < this.layerX) {
              this.objects[n][4] = 2;
              ++this.stage;
            }
          }
          break;
        default:
          break;
      }
    }

    // Level 4's vulture in the last row flaps between frames 1 and 2.
    if(this.levelIndex == 4) {
      this.objects[this.objects.length - 1][2] = (int)(frameCounter % 2L + 1L);
    }

  }

  /**
   * Copies a row-major cell array into layer and positions it. cells must hold columns * rows
   * entries.
   */
  private void fillLayer(TiledLayer layer, byte[] cells, int columns, int rows, int x, int y) {
    for(int row = 0; row < rows; ++row) {
      for(int column = 0; column < columns; ++column) {
        layer.setCell(column, row, cells[row * columns + column]);
      }
    }

    layer.setPosition(x, y);
  }

  /**
   * Copies palette row index into the sky channel rules. index must be below 16.
   */
  private void setPalette(int index) {
    this.skyRed = this.palettes[index][0];
    this.skyGreen = this.palettes[index][1];
    this.skyBlue = this.palettes[index][2];
  }

  /**
   * Fills the sky for a camera offset with horizontal bands whose colours follow the palette
   * rules.
   */
  private void drawSkyGradient(Graphics g, int offsetY) {
    // each channel: 2 = full, 1 = fading down, otherwise fading up
    for(int band = 0; band < 128; ++band) {
      // 128 bands of 2 pixels, shifted by (256 - screenHeight) / 1600 of the camera offset, so the
      // sky moves far slower than the map; off-screen bands are skipped. A channel with rule 1 at
      // band 10 gets 255 - 20 = 235.
      int bandY = (band << 1) + (offsetY + 64) * (256 - screenHeight) / 1600;
      if(bandY > -2 && bandY < screenHeight) {
        g.setColor(this.skyRed == 2?255:(this.skyRed == 1?1:0) * 255 + (this.skyRed == 1?-1:1) * (band << 1),
            this.skyGreen == 2?255:(this.skyGreen == 1?1:0) * 255 + (this.skyGreen == 1?-1:1) * (band << 1),
            this.skyBlue == 2?255:(this.skyBlue == 1?1:0) * 255 + (this.skyBlue == 1?-1:1) * (band << 1));
        g.fillRect(0, bandY, screenWidth, 2);
      }
    }

  }

  /**
   * Draws the playfield: eased camera, sky, ground and rocks, top and tunnel layers, objects,
   * level markers, hero and donkey animated by phase, rope or particles, dust, float texts, bonus
   * box, score, energy bar and tutorial hint. buildLevel must have run.
   */
  private void drawWorld(Graphics g, int targetX, int targetY) {
    if(!this.levelLoaded) {
      return;
    }

    // Below the horizon, or in phases 1 and 2, the camera centres the 264-wide tunnel. On a
    // 176-wide screen, targetX becomes -88 - 44 = -132.
    if(this.cameraY + this.horizonY < -20 || HeroState.phase == 1 || HeroState.phase == 2) {
      targetX = -88;
      if(this.middleLayer.getWidth() > screenWidth) {
        targetX = -88 - (this.middleLayer.getWidth() - screenWidth) / 2;
      }
    }

    // Phases 0 and 4 add half the screen height to the target, phases 1 and 3 add 20, and phase 2
    // uses it as given.
    if(HeroState.phase != 0 && HeroState.phase != 4) {
      if(HeroState.phase == 1 || HeroState.phase == 3) {
        targetY += 20;
      }
    } else {
      targetY += screenHeight / 2;
    }

    // ease the camera toward its target
    if(HeroState.phase != 2 || HeroState.verticalSpeed >= 0) {
      // Each frame closes 1/8 of the vertical gap and 1/4 of the horizontal one; cameraY 100 with
      // target -300 becomes (700 - 300) / 8 = 50. Phase 2 with negative speed freezes the camera.
      this.cameraY = (this.cameraY * 7 + targetY) / 8;
      this.cameraX = (this.cameraX * 3 + targetX) / 4;
    }

    int offsetY = this.cameraY;
    int offsetX = this.cameraX;
    // viewY never goes below screenHeight - 2260, so the view cannot scroll past the bottom of the
    // tunnel.
    int viewY = Math.max(offsetY, -this.middleLayer.getHeight() - 280 - 220 + screenHeight);
    this.drawSkyGradient(g, viewY);
    int tileCount;
    if(screenWidth % this.groundTiles.width == 0) {
      tileCount = screenWidth / this.groundTiles.width;
    } else {
      tileCount = screenWidth / this.groundTiles.width + 1;
    }

    for(int n = 0; n < tileCount; ++n) {
      // Ground and rocks move at 1/32 of the camera offset.
      this.groundTiles.draw(g, n * this.groundTiles.width, screenHeight + 10 + viewY / 32);
    }

    this.rockTiles.draw(g, screenWidth - this.rockTiles.width, screenHeight + 10 - this.rockTiles.height + 2 + viewY / 32);
    this.topLayer.setPosition(this.mapOriginX + offsetX, this.mapY + viewY);
    this.topLayer.paint(g);
    this.middleLayer.setPosition(this.layerX + offsetX, this.layerY + viewY);
    this.middleLayer.paint(g);
    // The bottom layer is only positioned here, so checkCollisions can test it in screen
    // coordinates.
    this.goodiesLayer.setPosition(this.goodiesX + offsetX, this.goodiesY + viewY);

    // On level 7 the last row, the carried egg, is drawn later, with the hero.
    for(int n = 0; n < this.objects.length - ((this.levelIndex == 7)?1:0); ++n) {
      Sprite sprite;
      // Type codes map to sprites, and unknown codes draw the skull.
      switch(this.objects[n][3]) {
        case 25:
          sprite = this.nestSprite;
          break;
        case 26:
          sprite = this.skullSprite;
          break;
        case 27:
          sprite = this.cactusGameSprite;
          break;
        case 28:
        case 29:
          sprite = this.vultureSprite;
          break;
        case 30:
          sprite = this.tequilaSprite;
          break;
        case 31:
          sprite = this.eggSprite;
          break;
        case 33:
          sprite = this.stickSprite;
          break;
        case 34:
          sprite = this.banditoSprite;
          break;
        case 35:
          sprite = this.donkeySprite;
          break;
        default:
          sprite = this.skullSprite;
          break;
      }

      sprite.setPosition(this.objects[n][0] + offsetX, this.objects[n][1] + viewY);
      sprite.setTransform(Sprite.TRANS_NONE);
      // [2] doubles as the sprite frame.
      sprite.setFrame(this.objects[n][2]);
      sprite.paint(g);
      // Level 4 outlines the extra egg in red on alternate 4-frame spans.
      if(this.levelIndex == 4 && n == this.objects.length - 2 && frameCounter / 4L % 2L == 0L) {
        g.setColor(16711680);
        g.drawRect(this.objects[n][0] + offsetX, this.objects[n][1] + viewY, sprite.getWidth(), sprite.getHeight());
      }

      // Level 3 puts a 0 digit over each touched cactus.
      if(this.levelIndex == 3 && this.objects[n][3] == 27 && this.objects[n][4] > 0) {
        drawBitmapText(g, "0", this.objects[n][0] + offsetX, this.objects[n][1] + viewY, true, Graphics.LEFT);
      }

      // While the dialog holds the controls, the tutorial highlight outlines every object on
      // alternate spans.
      if(this.highlightObjects && !this.controlsEnabled && frameCounter / 4L % 2L == 0L) {
        g.setColor(16777215);
        g.drawRect(this.objects[n][0] + offsetX, this.objects[n][1] + viewY, sprite.getWidth(), sprite.getHeight());
      }
    }

    // Level 1 blinks three boxes, two tiles apart, at depth 280 + 1760, the depth its script
    // requires.
    switch(this.levelIndex) {
      case 1:
        if(frameCounter / 2L % 2L == 0L) {
          for(int n = 0; n < 3; ++n) {
            g.setColor(16711680);
            g.fillRect(this.tileWidth * 2 + this.tileWidth * n * 2, 280 + 80 * this.tileHeight + viewY, this.tileWidth, this.tileHeight / 2);
            g.setColor(16777215);
            g.drawRect(this.tileWidth * 2 + this.tileWidth * n * 2, 280 + 80 * this.tileHeight + viewY, this.tileWidth, this.tileHeight / 2);
          }
        }
        break;
      default:
        break;
    }

    this.heroSprite.setTransform(Sprite.TRANS_NONE);
    // Hero screen position: world x from origin 152 (mapOriginX + 64) and y from 280, with the
    // sprite's bottom at that point.
    int heroX = 152 + this.hero.x + offsetX - this.heroSprite.getWidth() / 2;
    int heroY = 280 + this.hero.y + viewY - this.heroSprite.getHeight();
    this.heroSprite.setPosition(heroX, heroY);
    if(HeroState.phase != 2) {
      heroX += 10;
      heroY -= 90;
    }

    // Hero frames by phase, only while controls are active. Phase 0 alternates frames 0 and 1
    // while the donkey trots on 1 to 3. Phase 1 picks 14, a 9–11 loop, or a trio set by direction
    // and speed. Phase 2 shows 12 or 13. Phase 3 follows phase 1 and sets the donkey frame. Phase
    // 4 twitches at random.
    if(this.controlsEnabled) {
      switch(HeroState.phase) {
        case 0:
          if(this.heroSprite.getFrame() > 0) {
            this.heroSprite.setFrame(0);
          } else {
            this.heroSprite.nextFrame();
          }

          this.donkeySprite.setFrame((int)(frameCounter % 3L) + 1);
          break;
        case 1:
          if(HeroState.verticalSpeed < 0) {
            this.heroSprite.setFrame(14);
          } else if(HeroState.verticalSpeed < 100) {
            if(this.heroSprite.getFrame() < 9) {
              this.heroSprite.setFrame(9);
            }

            if(this.heroSprite.getFrame() > 10) {
              this.heroSprite.setFrame(9);
            } else {
              this.heroSprite.nextFrame();
            }
          } else if(this.hero.facing < 0) {
            this.heroSprite.setFrame(3 + (int)(frameCounter % 3L) + (HeroState.verticalSpeed > 170?3:0));
          } else {
            this.heroSprite.setFrame(23 + (int)(frameCounter % 3L) + (HeroState.verticalSpeed > 170?3:0));
          }
          break;
        case 2:
          this.heroSprite.setFrame(12);
          if(HeroState.verticalSpeed < 0) {
            this.heroSprite.setFrame(13);
          }
          break;
        case 3:
          if(HeroState.verticalSpeed < 0) {
            this.heroSprite.setFrame(2);
          } else {
            if(this.heroSprite.getFrame() < 9) {
              this.heroSprite.setFrame(9);
            }

            if(this.heroSprite.getFrame() > 10) {
              this.heroSprite.setFrame(9);
            } else {
              this.heroSprite.nextFrame();
            }
          }

          if(HeroState.verticalSpeed < 0) {
            this.donkeySprite.setFrame(4);
          } else {
            this.donkeySprite.setFrame(0);
          }
          break;
        case 4:
          if(frameCounter % 5L == 0L) {
            this.donkeySprite.setFrame(randomInt(2));
          }

          if(frameCounter % 7L == 0L) {
            this.heroSprite.setFrame(randomInt(1));
          }
          break;
        default:
          break;
      }
    }

    // The donkey is hidden in phase 2.
    if(HeroState.phase != 2) {
      this.donkeySprite.setPosition(152 + this.hero.donkeyX() + offsetX - 10 - this.donkeySprite.getWidth() / 2, 280 + this.hero.donkeyY() + viewY - 10 - this.donkeySprite.getHeight() / 2);
      this.donkeySprite.paint(g);
    }

    // Phase 2 draws a two-colour line from the top of the screen down to the hero; the other
    // phases draw the particle effect.
    if(HeroState.phase == 2) {
      g.setColor(16492034);
      g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, -1);
      g.setColor(0);
      g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, heroY + 3);
    } else {
      this.particles.draw(g, this.heroSprite.getX() + 10, this.heroSprite.getY() + 10);
    }

    // Overrides in rising priority: the crash frame for a dead hero, the fly-away after energy
    // runs out (8 pixels further each frame, since frameCounter was reset), and the level 10 ride
    // on the donkey.
    if(this.hero.dead) {
      this.heroSprite.setFrame(crashFrame);
    }

    if(!this.energyLeft) {
      this.heroSprite.setFrame(14);
      this.heroSprite.setPosition((int)(this.heroSprite.getX() + (frameCounter << 3)), (int)(this.heroSprite.getY() + (frameCounter << 3)));
    }

    if(this.levelIndex == 10 && rewardPending) {
      this.heroSprite.setFrame((int)(frameCounter / 2L) % 2);
      this.heroSprite.setPosition(this.donkeySprite.getX() + this.donkeySprite.getWidth() / 4, this.donkeySprite.getY());
    }

    this.heroSprite.paint(g);
    // Level 7 egg from the last object row: hidden when broken, carried beside the hero in state
    // 0, resting where it was saved in state 1.
    if(this.levelIndex == 7) {
      switch(this.objects[this.objects.length - 1][4]) {
        case -1000:
          this.eggSprite.setPosition(-1000, -1000);
          break;
        case 0:
          this.eggSprite.setPosition(this.heroSprite.getX() + this.eggSprite.getWidth(), this.heroSprite.getY() + this.heroSprite.getHeight() - this.eggSprite.getHeight());
          break;
        case 1:
          this.eggSprite.setPosition(this.objects[this.objects.length - 1][0] + offsetX, this.objects[this.objects.length - 1][1] + viewY);
          break;
        default:
          break;
      }

      this.eggSprite.paint(g);
    }

    // A dust life of 6 shows sheet frame 0, 4–5 shows frame 1 and 2–3 shows frame 2; a life of 1
    // is not drawn. Type 0 uses one dust sheet and other types the second.
    for(int n = 0; n < 10; ++n) {
      if(this.particleTable[n][2] / 2 > 0) {
        if(this.particleTable[n][3] == 0) {
          this.dustLeftSprite.setFrame(2 - (this.particleTable[n][2] / 2 - 1));
          this.dustLeftSprite.setPosition(152 + this.particleTable[n][0] + offsetX - 15, 280 + this.particleTable[n][1] + viewY - 18);
          this.dustLeftSprite.paint(g);
        } else {
          this.dustRightSprite.setFrame(2 - (this.particleTable[n][2] / 2 - 1));
          this.dustRightSprite.setPosition(152 + this.particleTable[n][0] + offsetX - 15, 280 + this.particleTable[n][1] + viewY - 18);
          this.dustRightSprite.paint(g);
        }
      }
    }

    // Float texts are drawn at their stored screen positions, without the camera offset.
    for(int n = 0; n < 10; ++n) {
      if(this.floatTable[n][2] != 0) {
        drawBitmapText(g, String.valueOf(this.floatTable[n][2]), this.floatTable[n][0], this.floatTable[n][1], true, Graphics.LEFT);
      }
    }

    // Bonus notice: texts[39] wrapped and shown in a box on 3 of every 6 frames.
    if(this.hero.bonusReady && frameCounter % 6L >= 3L) {
      String[] lines = this.wrapText(texts[39], 121);
      g.setColor(255, 204, 0);
      g.fillRect(centerX - 60 - 2, centerY - 2, 125, this.font.getHeight() * lines.length + 4);
      g.setColor(251, 27, 0);
      g.drawRect(centerX - 60 - 2, centerY - 2, 125, this.font.getHeight() * lines.length + 4);
      g.setColor(-16777216);
      for(int n = 0; n < lines.length; ++n) {
        g.drawString(lines[n], centerX, centerY + n * this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }
    }

    // Score and energy bar, which blink during tutorial stage 5 while its message is open.
    if(this.levelIndex != 0 || frameCounter / 2L % 2L != 0L || this.stage != 5 || !this.dialogOpen) {
      // A scoreBlink of 0 means the score is shown this frame.
      if(this.hero.scoreBlink() == 0) {
        drawBitmapText(g, String.valueOf(this.hero.score), screenWidth - 1, 1, true, Graphics.RIGHT);
      }

      // energy bar
      int barX = screenWidth - this.pointsFontSprite.getWidth() * 5 - 50;
      int barHeight = this.pointsFontSprite.getHeight();
      // The bar is hero.energy pixels wide inside a 51-pixel frame. Its green channel runs from
      // 248 at energy 50 to 48 at energy 0.
      g.setColor(255, 248 - (50 - this.hero.energy) * 4, 17 - (55 - this.hero.energy) / 4);
      g.fillRoundRect(barX, 2, this.hero.energy, barHeight - 2, 7, 7);
      g.setColor(16711680);
      g.drawRoundRect(barX - 1, 1, 51, barHeight - 1, 7, 7);
    }

    // Tutorial hint on alternate 4-frame spans. Frame 0 draws a pair, frame 0 on the left and
    // frame 1 on the right; any other frame draws one centred sprite.
    if((frameCounter >> 2) % 2L == 0L && this.controlsEnabled && this.levelIndex == 0 && this.hintVisible) {
      if(this.tapHintSprite.getFrame() == 0) {
        this.tapHintSprite.setPosition(centerX - this.tapHintSprite.getWidth() - 10, centerY);
        this.tapHintSprite.paint(g);
        this.tapHintSprite.setFrame(1);
        this.tapHintSprite.setPosition(centerX + 10, centerY);
        this.tapHintSprite.paint(g);
        this.tapHintSprite.setFrame(0);
        return;
      }
      this.tapHintSprite.setPosition(centerX - this.tapHintSprite.getWidth() / 2, centerY);
      this.tapHintSprite.paint(g);
    }
  }

  /**
   * One coordinate of a gauge needle point. Pivot rows return x or y unchanged. Other rows swing
   * around the pivot through hero.sine, indexed by the hero's tick count every 5 ticks plus the
   * row's step, and scaled to half the gauge size plus the row's length change, over 50. The
   * horizontal index is shifted by 25 of its 100 steps.
   */
  private int arcPoint(int point, int x, int y, boolean horizontal) {
    if(horizontal) {
      if(this.arcOffsets[point][0] == -1000) {
        return x;
      }
      return x - this.hero.sine(((this.hero.tickCount() + 7) / 5 - 25 + this.arcOffsets[point][0]) % 100) * (this.gaugeSprite.getWidth() / 2 + this.arcOffsets[point][1]) / 50;
    }
    if(this.arcOffsets[point][0] == -1000) {
      return y;
    }
    return y + this.hero.sine(((this.hero.tickCount() + 7) / 5 + this.arcOffsets[point][0]) % 100) * (this.gaugeSprite.getHeight() / 2 + this.arcOffsets[point][1]) / 50;
  }

  /**
   * Draws the gauge with the needle pivot at its left edge, 2 pixels above the bottom. The needle
   * is filled with four white triangles over points 1 to 5, then outlined in black from the pivot
   * through points 1 to 6, ending back at the pivot.
   */
  private void drawGauge(Graphics g, int x, int y) {
    this.gaugeSprite.setPosition(x, y);
    this.gaugeSprite.paint(g);
    int pivotY = y + (this.gaugeSprite.getHeight() - 2);
    g.setColor(16777215);
    g.fillTriangle(this.arcPoint(0, x, pivotY, true), this.arcPoint(0, x, pivotY, false), this.arcPoint(1, x, pivotY, true), this.arcPoint(1, x, pivotY, false), this.arcPoint(5, x, pivotY, true), this.arcPoint(5, x, pivotY, false));
    g.fillTriangle(this.arcPoint(1, x, pivotY, true), this.arcPoint(1, x, pivotY, false), this.arcPoint(2, x, pivotY, true), this.arcPoint(2, x, pivotY, false), this.arcPoint(3, x, pivotY, true), this.arcPoint(3, x, pivotY, false));
    g.fillTriangle(this.arcPoint(4, x, pivotY, true), this.arcPoint(4, x, pivotY, false), this.arcPoint(5, x, pivotY, true), this.arcPoint(5, x, pivotY, false), this.arcPoint(3, x, pivotY, true), this.arcPoint(3, x, pivotY, false));
    g.fillTriangle(this.arcPoint(3, x, pivotY, true), this.arcPoint(3, x, pivotY, false), this.arcPoint(5, x, pivotY, true), this.arcPoint(5, x, pivotY, false), this.arcPoint(1, x, pivotY, true), this.arcPoint(1, x, pivotY, false));
    int lastX = x;
    int lastY = pivotY;
    g.setColor(0);

    for(int point = 1; point < 7; ++point) {
      int fromX = lastX;
      int fromY = lastY;
      lastX = this.arcPoint(point, x, pivotY, true);
      lastY = this.arcPoint(point, x, pivotY, false);
      g.drawLine(fromX, fromY, lastX, lastY);
    }

  }

  /**
   * Returns the tile under a screen point, or 0 outside the layer, edges excluded. For a layer at
   * x 100 with 22-pixel cells, x 145 is column 2.
   */
  private int cellAt(TiledLayer layer, int x, int y) {
    if(x > layer.getX() && x < layer.getX() + layer.getWidth() && y > layer.getY() && y < layer.getY() + layer.getHeight()) {
      int column = (x - layer.getX()) / layer.getCellWidth();
      int row = (y - layer.getY()) / layer.getCellHeight();
      return layer.getCell(column, row);
    } else {
      return 0;
    }
  }

  /**
   * Tests the hero against the bottom layer and returns the tile under the hero's centre, from the
   * tunnel layer first and then the top layer. Bottom contact while alive, without bonusReady and
   * outside phase 4 calls touchBottom. When that returns true, eight dust puffs burst,
   * vibrate(100) is called, and the crash frame becomes 16 or 17.
   */
  private int checkCollisions() {
    int centerHeroX = this.heroSprite.getX() + this.heroSprite.getWidth() / 2;
    int centerHeroY = this.heroSprite.getY() + this.heroSprite.getHeight() / 2;
    if(this.heroSprite.collidesWith(this.goodiesLayer, false) && !this.hero.dead && !this.hero.bonusReady && HeroState.phase != 4) {
      if(this.hero.touchBottom()) {
        this.particles.burst();
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        this.spawnParticlesRandom(40, 0);
        vibrate(100);
        crashFrame = randomInt(1) + 16;
      }
    }

    int tile = this.cellAt(this.middleLayer, centerHeroX, centerHeroY);
    if(tile > 0) {
      return tile;
    } else {
      return this.cellAt(this.topLayer, centerHeroX, centerHeroY);
    }
  }

  /**
   * Draws the world with a target that follows the hero. In phases 1 and 3 it then adds the gauge
   * at the bottom-left; during tutorial stage 6 with its dialog open, the gauge moves above the
   * dialog bar on alternate 2-frame spans.
   */
  public final void paintGame(Graphics g) {
    if(!this.levelLoaded) {
      return;
    }
    this.drawWorld(g, -88 - this.hero.x, -280 - this.hero.y);
    if(HeroState.phase == 1 || HeroState.phase == 3) {
      if(this.stage == 6 && this.dialogOpen && frameCounter / 2L % 2L == 0L && this.levelIndex == 0) {
        this.drawGauge(g, 0, this.headSprite.getY() - 5 - this.gaugeSprite.getHeight());
        return;
      }
      this.drawGauge(g, 0, screenHeight - this.gaugeSprite.getHeight());
    }
  }

  /**
   * Static access to wrapText. It also sets the screen's textWidth.
   */
  public static final String[] wrapTextFor(GameScreen screen, String text, int maxWidth) {
    return screen.wrapText(text, maxWidth);
  }

  static {
    // Preloaded players are the default, and the track numbers given to playMusic index these four
    // files.
    useMidiPreload = true;
    midiFiles = new String[]{"bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid"};
  }
}
