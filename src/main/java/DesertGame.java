/*
 * Runs a J2ME desert game on one object as a state machine: 4 is loading, 0 the music prompt, 1
 * the splash, 2 the animated menu and 3 a level. tick and render are called every frame and the
 * key handlers change menu pages, scripted level stages and the hero. A state change starts with
 * requestTransition, whose closing animation calls startLoad. startLoad runs loadState on a new
 * thread, which frees the old state's assets, loads the new ones and then sets state to the
 * requested mode. In a level, tick drives a per-level script of messages and stage numbers gated
 * by controlsEnabled and cooldown, then steps the hero, trail, effects and the objects table, and
 * renderWorld draws tile maps, objects and the hero under an eased camera. Static helpers keep
 * settings, progress and high scores in record store "data" and play looping MIDI music through
 * one Player.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable is the body of the loader thread started by startLoad, and PlayerListener lets a
 * finished MIDI track be restarted from playerUpdate.
 */
public final class DesertGame implements Runnable, PlayerListener {
   /**
    * Set by the constructor; playMusic registers this object as the listener of every MIDI player
    * it creates, so it must exist before any music starts.
    */
   public static DesertGame instance;
   /**
    * State that was active when the current load began; loadState reads it to decide which sprites
    * and layouts to release before loading.
    */
   public int previousState = -1;
   /**
    * Starts at 4, the loading screen; loadState sets it to loadMode when a load completes, so each
    * mode number doubles as the state that follows it.
    */
   public int state = 4;
   /**
    * Mode of the load in progress, one of 0 to 3; it picks what loadState loads and becomes the
    * new state at the end.
    */
   public int loadMode = -1;
   /**
    * Load mode stored by requestTransition; render passes it to startLoad on the frame the closing
    * squares reach full size.
    */
   public int transitionType = -1;
   /**
    * Loading bar fill out of 24; written by the loader thread and read by render on the frame
    * thread, which is why it is volatile.
    */
   public static volatile int loadProgress = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public Font font;
   /**
    * Lines from the last setWrappedText call, shared by the menu text panel, the reset prompt and
    * the in-game message bar, so showing one text replaces the others.
    */
   private String[] wrappedLines;
   /**
    * Width last given to wrapText; drawTextLines adds it, or half of it, to x for right and
    * centred anchors.
    */
   private int lineWidth;
   public static boolean vibrationEnabled = true;
   public static boolean musicEnabled = true;
   public static int musicVolume = 50;
   /**
    * Frame counter used for blinking and animation timing; tick resets it to 0 when the hero runs
    * out of energy, which restarts the sprite slide drawn by renderWorld.
    */
   public static long frameTick;
   /**
    * Strings looked up by fixed index; texts that contain the tokens 1234 or 4321 get numbers put
    * in with replaceFirst.
    */
   public static String[] texts;
   public static final Random random = new Random();
   public CachedImage splashFrame;
   public AnimatedSprite soundMenu;
   /**
    * Counts down once per rendered frame of the music prompt; selecting music sets it to 40, and
    * the transition to the splash starts when it reaches 20, about 20 frames later.
    */
   public int menuTimer = 0;
   public CachedImage desertBg;
   public CachedImage rocksBg;
   public AnimatedSprite panel;
   public CachedImage plankBg;
   public AnimatedSprite signBoard;
   public AnimatedSprite vultureBody;
   public AnimatedSprite vultureHead;
   public AnimatedSprite vultureWing;
   public AnimatedSprite cloud;
   public AnimatedSprite sun;
   public CachedImage cactusImage;
   public AnimatedSprite arrowUp;
   public AnimatedSprite arrowDown;
   public AnimatedSprite charFont;
   public AnimatedSprite bigFont;
   public AnimatedSprite arrowTop;
   public AnimatedSprite arrowBottom;
   public AnimatedSprite loadingSprite;
   /**
    * Frames left before the level music starts; loadState sets 10 and tick plays the track when
    * the count reaches 1.
    */
   public int delayCounter = 0;
   /**
    * Twenty-six menu stars as {x, y}; field initializers run before the constructor body, so
    * screenWidth and screenHeight must already hold the screen size when the object is built.
    */
   private int[][] starField = new int[][]{
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)},
      {randomInt(0, screenWidth), randomInt(0, screenHeight)}
   };
   /**
    * Per-star drift counter: its sign is the sideways direction and its size the number of steps
    * left before the direction flips.
    */
   private int[] starSpeeds;
   private int maxStarSpeed = 30;
   /**
    * Horizontal slide of the menu vulture, kept between 0 and -13 by tickMenu.
    */
   public int scrollOffset = 0;
   /**
    * -1 slides the menu picture towards -13 and +1 back to 0; tickMenu resets it to 0 at either
    * end, and most menu selections wait until it is 0.
    */
   public int scrollSpeed = 0;
   /**
    * Ticks the vulture head keeps its blink or flap frame before going back to frame 0.
    */
   public int flapTimer = 0;
   /**
    * Arrow bob offset, walked 0 to 5 and back by tickMenu using bobStep as the direction.
    */
   public int bobOffset = 0;
   public int bobStep = 0;
   public boolean canScrollUp = true;
   public boolean canScrollDown = true;
   /**
    * Sign swing position from 0 to 5; the board is drawn spinPhase * 20 px to the left, and the
    * shown item changes when the swing reaches 5.
    */
   public int spinPhase = 0;
   /**
    * Swing direction: 1 on the way out, -1 on the way back, 0 at rest.
    */
   public int spinDir = 0;
   public String[] menuItems;
   /**
    * Index into menuItems shown on the sign; textStep is the -1 or +1 it moves by at the next
    * swing peak.
    */
   public int textIndex = 0;
   public int textStep = 0;
   /**
    * First line of wrappedLines shown in the text panel; visibleItemCount is how many lines fit in
    * its 87 px height.
    */
   public int firstVisibleItem = 0;
   public int visibleItemCount = 0;
   public ScrollList levelSelectList;
   public ScrollList stageSelectList;
   public ScrollList playerCountList;
   /**
    * Stage unlock flags kept in record 2; entry n enables stage n in the stage list, and finishing
    * stage n with a reward sets entry n + 1.
    */
   public static boolean[] achievementFlags = new boolean[20];
   /**
    * Five scores, highest first, each followed by |; kept in record 3 by saveHighScore.
    */
   public static String highScoreTable = "0|0|0|0|0|";
   /**
    * Menu page: 0 the main sign, 1 a scrolling text panel, 2 the game type list, 3 the stage list,
    * 4 the player count list, 5 the reset prompt.
    */
   public int menuMode = 0;
   /**
    * Ticks left for the blinking locked-stage popup in renderMenu; tickMenu counts it down.
    */
   public int hintTimer = 0;
   public String popupText = "";
   /**
    * Running total over rewarded levels, kept in record 4; advanceLevel compares it with 7000 to
    * open level 11.
    */
   public static int score = 0;
   /**
    * 1 for a single scripted level; 2 to 4 in round mode, where each round replays the same level
    * and stores a score in roundScores.
    */
   public int maxRounds = 1;
   /**
    * Round being played; after the summary it becomes maxRounds + 1, which the message handler
    * takes as the signal to return to the menu.
    */
   public int roundIndex = 0;
   public int[] roundScores;
   public int bestRound = 0;
   /**
    * First wrapped line shown in the in-game message bar.
    */
   public int messageLine = 0;
   /**
    * While true the message bar is drawn and the game keys scroll or close it instead of moving
    * the hero.
    */
   public boolean messageShown = true;
   /**
    * Frames left in the scroll arrows' blink after a scroll; -1 when they are drawn steadily.
    */
   public int topBlinkTimer = -1;
   public int bottomBlinkTimer = -1;
   public ScrollList pauseMenu;
   /**
    * Pause popup flag; while set, keys go to pauseMenu and controlsEnabled stays false.
    */
   public boolean popupVisible = false;
   public boolean soundStarted = false;
   /**
    * Size of the transition squares: -2 idle, growing from 0 while closing, shrinking from
    * transitionSize while opening; values outside 0..transitionSize mean no animation is running.
    */
   private int transitionPhase = -2;
   /**
    * True while the squares shrink (opening), false while they grow (closing).
    */
   private boolean transitionFadeIn = true;
   private int transitionSize = 30;
   /**
    * Lines that fit in the last text box drawn; tick and handleKeyPressed use it to know when the
    * message's last line is visible.
    */
   public int visibleLines = 0;
   public static Player midiPlayer;
   public static int currentTrack = 0;
   /**
    * Set by stopMusic so that an END_OF_MEDIA event that follows does not restart the track;
    * playerUpdate clears it on any event except STOPPED.
    */
   public static boolean suppressEndEvent = false;
   /**
    * When true, music goes through the prepared samplePlayers instead of a new MIDI player per
    * track.
    */
   public static boolean useSampledPlayers = false;
   public static Player[] samplePlayers;
   public static Player currentSample;
   /**
    * Adds the vibration toggle to the main menu and the pause menu.
    */
   public static boolean extendedMenu = true;
   /**
    * Depth used with cameraY in renderWorld to decide when the camera centres on the tunnel.
    */
   private int horizonY = 140;
   /**
    * Raw level bytes read by loadState: three row-major tile layouts and the goodies grid that
    * buildLevel turns into objects.
    */
   private byte[] topLayout;
   private byte[] bottomLayout;
   private byte[] tunnelLayout;
   private byte[] goodiesLayout;
   private Hero hero = new Hero();
   private TrailEffect trail = new TrailEffect(41);
   private AnimatedSprite heroSprite;
   /**
    * During the tutorial, outlines every object while a message is up.
    */
   private boolean goodiesHighlighted = false;
   /**
    * False while a message or the pause popup is up and after the hero runs out of energy; the
    * level script, hero physics and objects only advance while it is true.
    */
   private boolean controlsEnabled = true;
   /**
    * Cleared the first time energy is 0 in hero state 1, so the out-of-energy handling in tick
    * runs once per attempt.
    */
   private boolean hasEnergy = true;
   private AnimatedSprite pointerSprite;
   private AnimatedSprite gaugeSprite;
   private AnimatedSprite donkeySprite;
   private AnimatedSprite dustLarge;
   private AnimatedSprite dustSmall;
   private AnimatedSprite vultureSprite;
   private AnimatedSprite nestSprite;
   private AnimatedSprite eggSprite;
   private AnimatedSprite tequilaSprite;
   private AnimatedSprite skullSprite;
   private AnimatedSprite cactusSprite;
   private AnimatedSprite stickSprite;
   private AnimatedSprite banditoSprite;
   /**
    * Set when the level's target object is caught or placed intact.
    */
   private boolean targetHit = false;
   /**
    * Set when the level's target object is destroyed or lost; the scripts give that outcome its
    * own message.
    */
   private boolean objectiveDone = false;
   /**
    * Script position inside the current level; 50 marks an attempt already ended by lack of
    * energy.
    */
   private int stage = 0;
   /**
    * Hero frame shown while crashed; checkPickup sets 16 or 17 at each crash.
    */
   private static int blinkFrame = 15;
   private int tileWidth = 16;
   private int tileHeight = 16;
   /**
    * World x of the top map's left edge; layoutY below is 204 - 15 * 16 = -36 with 16 px tiles.
    */
   private int layoutX = 64;
   private int layoutY = 204 - 15 * this.tileHeight;
   private TileMap topMap;
   /**
    * World top-left of the tunnel map, placed by buildLevel right under the top map; bottomX and
    * bottomY put the bottom map right under the tunnel.
    */
   private int topX;
   private int topY;
   private TileMap tunnelMap;
   private TileMap bottomMap;
   private int bottomX;
   private int bottomY;
   /**
    * levelId picks layouts, script, music and colours; levelIndex is the stage list entry that was
    * chosen, used for unlocking the next one.
    */
   public int levelId = 0;
   public int levelIndex = 0;
   /**
    * Maps a stage list index to a levelId; as listed, index n gives level n.
    */
   public static int[] levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   /**
    * Set when the attempt earns the level's reward; advanceLevel then adds the score, unlocks the
    * next stage and leaves the level instead of restarting it.
    */
   private static boolean rewardPending = false;
   /**
    * Ticks to wait before the script moves on and before steering keys work; the level-2 script
    * also counts it below zero as a short check.
    */
   private static int cooldown = 0;
   /**
    * Per levelId, [0] is the N of tunnelN.dat and [1] the N of goodiesN.dat; e.g. levelId 0 reads
    * tunnel5.dat and goodies0.dat.
    */
   public static int[][] levelLayouts = new int[][]{
      {5, 0},
      {4, 1},
      {2, 2},
      {3, 3},
      {0, 4},
      {1, 5},
      {4, 6},
      {4, 7},
      {5, 8},
      {3, 9},
      {2, 11},
      {0, 10},
      {0, 0}
   };
   // Per object: [0] x, [1] y, [2] frame or sub-state, [3] type, [4] extra state.
   private int[][] objects;
   private boolean showHint = false;
   /**
    * Ten dust effects as {x, y, timer, kind}; a timer of 0 marks a free slot.
    */
   private int[][] hitEffects;
   /**
    * Ten rising score numbers as {x, y, value}; a value of 0 marks a free slot.
    */
   private int[][] floatingTexts;
   /**
    * Sky settings {red mode, green mode, blue mode, strength} read by loadLevelColors; rows 17 to
    * 21 are used in levels, 17 in the menu and 18 on the music prompt.
    */
   private int[][] levelColors = new int[][]{
      {1, 2, 1, 255},
      {2, 0, 0, 255},
      {3, 3, 2, 255},
      {2, 1, 1, 255},
      {1, 3, 2, 255},
      {2, 2, 1, 255},
      {0, 2, 1, 255},
      {1, 2, 2, 255},
      {2, 2, 0, 255},
      {0, 2, 3, 255},
      {1, 2, 3, 255},
      {2, 0, 1, 255},
      {2, 0, 2, 255},
      {3, 2, 2, 255},
      {3, 1, 2, 255},
      {2, 1, 0, 255},
      {2, 0, 2, 155},
      {0, 0, 2, 165},
      {2, 0, 2, 155},
      {0, 3, 3, 180},
      {0, 3, 2, 103},
      {0, 0, 2, 148}
   };
   /**
    * Eased camera offsets; renderWorld moves them an eighth of the way to their target each frame.
    */
   private int cameraY = 100;
   private int cameraX = 0;
   private int skyR;
   private int skyG;
   private int skyB;
   private int skyStrength;
   /**
    * False while a level is being rebuilt; tick's game logic and renderWorld skip the world until
    * buildLevel sets it again.
    */
   private boolean levelReady = false;
   /**
    * Needle outline for renderGauge as {angle offset, radius offset}; -1000 stands for the pivot
    * at the gauge base, so the shape starts and ends there.
    */
   private int[][] gaugeNeedle = new int[][]{{-1000, 0}, {1, -4}, {4, -4}, {0, 0}, {-4, -4}, {-1, -4}, {-1000, 0}};

   /**
    * Gives the stars their drift counters, loads the splash, picks the small system font and
    * publishes the object as instance; the starField initializer has already run at this point.
    */
   public DesertGame(int variant) {
      super();
      this.randomizeStarSpeeds();
      this.splashFrame = CachedImage.loadImage(resourcePath("splash"));
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      instance = this;
   }

   /**
    * Resumes the current track after the canvas was hidden; playMusic plays nothing if music is
    * disabled.
    */
   public final void onShow() {
      if (Main.canvasHide) {
         playMusic(-1);
      }
   }

   /**
    * Stops music with the end event ignored and, during a level, opens the pause popup so play
    * does not go on while hidden.
    */
   public final void onHide() {
      stopMusic(true);
      Main.canvasHide = true;
      if (this.state == 3) {
         this.popupVisible = true;
         this.controlsEnabled = false;
      }
   }

   /**
    * One frame of logic for the active state; it is synchronized with run, so a load started from
    * inside a tick begins only after the tick returns. States 0, 1 and 4 have no logic here.
    */
   public final synchronized void tick() {
      switch (this.state) {
         case 0:
            return;
         case 1:
            return;
         case 2:
            this.tickMenu();
            return;
         case 3:
            --this.delayCounter;
            if (this.delayCounter == 1) {
               // Track for each levelId, e.g. levelId 4 plays track 2; the index needs levelId in
               // 0..11.
               int[] tracks = new int[]{1, 3, 1, 1, 2, 3, 1, 2, 3, 1, 2, 3};
               playMusic(tracks[this.levelId]);
               this.delayCounter = 0;
            }

            // In hero state 3 the trail must be running; if it is off it is turned on, cleared and
            // filled with the hero's point so it does not show stale points.
            if (Hero.state == 3) {
               if (!this.trail.isTrailEnabled()) {
                  this.trail.enableTrail();
                  this.trail.clearPoints();
                  this.trail.fillPoints(this.hero.getScreenX(), this.hero.getScreenY());
               }

               // Past x 280 the attempt ends: levelReady stops world updates and drawing until
               // advanceLevel restarts or leaves the level.
               if (this.hero.getScreenX() > 280) {
                  this.levelReady = false;
                  this.advanceLevel();
               }
            }

            // On level 4, while the hero stands at the start in state 0, the egg in the
            // second-to-last slot gets [4] = 0, the value updateObjects treats as falling.
            if (this.levelId == 4 && Hero.state == 0 && this.hero.getScreenX() < 280) {
               this.objects[this.objects.length - 2][4] = 0;
            }

            // Runs once per attempt: zeroing frameTick restarts the slide that renderWorld draws
            // for a hero without energy, and the cooldown leaves 50 ticks before the message.
            if (this.hero.energy == 0 && Hero.state == 1 && this.hasEnergy) {
               frameTick = 0L;
               this.hasEnergy = false;
               this.controlsEnabled = false;
               cooldown = 50;
            }

            // After the cooldown the attempt ends with a message, and in round mode the round
            // scores 0. Setting stage 50 stops this from repeating and sends the scripts to their
            // default branch, which calls advanceLevel once the message is closed.
            if (!this.hasEnergy && cooldown == 0 && this.stage < 50) {
               if (this.maxRounds == 1) {
                  this.showMessage(texts[88]);
               } else {
                  this.roundScores[this.roundIndex] = 0;
                  this.roundIndex++;
                  this.showMessage(
                     replaceFirst(texts[89], "1234", "" + this.hero.score)
                  );
               }

               this.stage = 50;
            }

            // Only positive values count down here; negative values belong to the level-2 check.
            if (cooldown > 0) {
               cooldown--;
            }

            // The script and the simulation only run while no message or popup is open, so a stage
            // that calls showMessage waits for the player to close it before the next stage is
            // handled.
            if (this.levelReady && this.controlsEnabled) {
               if (cooldown <= 0) {
                  // Single-level play: each levelId has its own small state machine on stage,
                  // mostly intro message, wait for the outcome, success or failure message, then
                  // the default branch calling advanceLevel.
                  if (this.maxRounds == 1) {
                     tutorial:
                     switch (this.levelId) {
                        case 0:
                           // Reaching hero state 2 early jumps to stage 7, so the landing checks
                           // after this switch still run.
                           if (Hero.state == 2 && this.stage < 8) {
                              this.stage = 7;
                           }

                           switch (this.stage) {
                              case 0:
                                 this.showHint = false;
                                 this.showMessage(texts[71 + this.stage]);
                                 this.stage++;
                                 break tutorial;
                              case 1:
                                 this.showHint = true;
                                 this.pointerSprite.setFrame(2);
                                 this.showMessage(texts[71 + this.stage]);
                                 this.stage++;
                                 break tutorial;
                              case 2:
                                 if (Hero.state == 0) {
                                    this.showHint = false;
                                 }

                                 if (this.hero.getScreenX() < 280) {
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                    this.showHint = true;
                                 }
                                 break tutorial;
                              case 3:
                                 if (Hero.state == 3) {
                                    this.showHint = false;
                                 }

                                 // cameraY falls as the view goes down, so this waits for cameraY
                                 // < -210; the later stages wait for -460, -620, -720 and -1110.
                                 if (this.cameraY + 190 < -20) {
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                    this.pointerSprite.setFrame(0);
                                    this.showHint = true;
                                 }
                                 break tutorial;
                              case 4:
                                 if (this.cameraY + 440 < -20) {
                                    this.showHint = false;
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                 }
                                 break tutorial;
                              // Cases 5, 6 and 7 have no break: control drops into the next depth
                              // check, and if several messages are shown in one tick only the last
                              // stays on screen.
                              case 5:
                                 if (this.cameraY + 600 < -20) {
                                    this.showHint = false;
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                 }
                              case 6:
                                 if (this.cameraY + 700 < -20) {
                                    this.goodiesHighlighted = true;
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                 }
                              case 7:
                                 if (this.cameraY + 1090 < -20) {
                                    this.pointerSprite.setFrame(2);
                                    this.showHint = true;
                                    this.goodiesHighlighted = false;
                                    this.showMessage(texts[71 + this.stage]);
                                    this.stage++;
                                 }
                              case 8:
                                 break;
                              // Success path: texts[79] (71 + 9 - 1), then stage 11, whose default
                              // branch leaves the level with the reward.
                              case 9:
                                 this.showMessage(texts[71 + this.stage - 1]);
                                 this.stage += 2;
                                 break tutorial;
                              // Failure path: texts[80], then stage 11; without a reward
                              // advanceLevel restarts the tutorial.
                              case 10:
                                 this.showMessage(texts[71 + this.stage - 1]);
                                 this.stage++;
                                 break tutorial;
                              default:
                                 this.advanceLevel();
                                 break tutorial;
                           }

                           // Only the in-flight stages (5 to 8) reach the landing checks.
                           if (Hero.state == 2) {
                              this.showHint = false;
                              // Negative speedY in hero state 2 is the success test: the reward is
                              // set and the stage moves on by one, towards stage 9.
                              if (Hero.speedY < 0) {
                                 cooldown = 50;
                                 rewardPending = true;
                                 this.stage++;
                              }
                           }

                           // A crash moves the stage on by two, towards the failure text at stage
                           // 10.
                           if (this.hero.crashed) {
                              cooldown = 50;
                              this.showHint = false;
                              this.stage++;
                              this.stage++;
                           }
                           break;
                        case 1:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[47]);
                                 this.stage++;
                                 break;
                              case 1:
                                 if (Hero.speedY < 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    // Below tunnel row 80 (y > 80 * 16 = 1280 with 16 px tiles,
                                    // the row marked red in renderWorld) the arrival goes to stage
                                    // 2 and its reward; higher up it goes to the failure text at
                                    // stage 3.
                                    if (this.hero.getScreenY() > 80 * this.tileHeight) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
                                    this.stage = 3;
                                 }
                                 break;
                              case 2:
                                 this.showMessage(texts[28]);
                                 rewardPending = true;
                                 this.stage += 2;
                                 break;
                              case 3:
                                 this.showMessage(texts[29]);
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 2:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[48]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // The arrival must hold for four ticks: cooldown goes 0, -2, -3,
                                 // -4, -5, and at -5 the result comes from rewardPending, which
                                 // updateObjects may have set meanwhile.
                                 if (Hero.state == 2 && Hero.speedY < 0) {
                                    if (cooldown == 0) {
                                       cooldown = -1;
                                    }

                                    if (cooldown < 0) {
                                       cooldown--;
                                    }

                                    if (cooldown == -5) {
                                       cooldown = 50;
                                       if (rewardPending) {
                                          this.stage++;
                                       } else {
                                          this.stage = 3;
                                       }
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 3:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[49]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // When energy is gone in state 2, count the type-27 objects
                                 // touched at least once ([4] > 0); four or more is a success.
                                 if (this.hero.energy == 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    int count = 0;

                                    for (int i = 0; i < this.objects.length; i++) {
                                       if (this.objects[i][3] == 27 && this.objects[i][4] > 0) {
                                          count++;
                                       }
                                    }

                                    if (count >= 4) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 4:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[50]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // On level 4 updateObjects sets objectiveDone when the falling
                                 // egg passes bottomY; that outcome jumps to texts[40] at stage 4.
                                 if (this.objectiveDone) {
                                    this.stage = 4;
                                 }

                                 if (this.hero.energy == 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    if (this.targetHit) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
                                    this.stage = 3;
                                 }
                                 break;
                              // Both message stages finish at stage 5, the default branch, so the
                              // level ends after the message is closed.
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 5:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[51]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // Success needs six or more objects of types 28 and 29 knocked
                                 // into frame 5.
                                 if (this.hero.energy == 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    int count = 0;

                                    for (int i = 0; i < this.objects.length; i++) {
                                       if ((this.objects[i][3] == 28 || this.objects[i][3] == 29)
                                          && this.objects[i][2] == 5) {
                                          count++;
                                       }
                                    }

                                    if (count >= 6) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 6:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[52]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // Level 6: an egg carried on a state-2 arrival (targetHit) wins,
                                 // a destroyed egg (objectiveDone) shows texts[41], anything else
                                 // texts[61].
                                 if (this.objectiveDone) {
                                    this.stage = 4;
                                 }

                                 if (Hero.state == 2 && Hero.speedY < 0) {
                                    cooldown = 50;
                                    if (this.targetHit) {
                                       this.stage++;
                                    } else if (this.objectiveDone) {
                                       this.stage = 4;
                                    } else {
                                       this.stage = 3;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.advanceLevel();
                           }
                           break;
                        case 7:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[53]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // Level 7 follows the level-6 pattern, with the egg placed on a
                                 // nest in updateObjects setting targetHit.
                                 if (this.objectiveDone) {
                                    this.stage = 4;
                                 }

                                 if (Hero.state == 2 && Hero.speedY < 0) {
                                    cooldown = 50;
                                    if (this.targetHit) {
                                       this.stage++;
                                    } else if (this.objectiveDone) {
                                       this.stage = 4;
                                    } else {
                                       this.stage = 3;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.advanceLevel();
                           }
                           break;
                        case 8:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[54]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // Success needs seven or more type-30 objects collected, marked
                                 // by [4] == 1.
                                 if (this.hero.energy == 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    int count = 0;

                                    for (int i = 0; i < this.objects.length; i++) {
                                       if (this.objects[i][3] == 30 && this.objects[i][4] == 1) {
                                          count++;
                                       }
                                    }

                                    if (count >= 7) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 9:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[55]);
                                 this.stage++;
                                 break;
                              case 1:
                                 if (this.hero.energy == 0 && Hero.state == 2) {
                                    cooldown = 50;
                                    // On this level a dead hero at the end counts as the success
                                    // case.
                                    if (this.hero.dead) {
                                       this.stage++;
                                    } else {
                                       this.stage += 2;
                                    }
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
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
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 10:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[56]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // An arrival with no energy left is a failure; success comes only
                                 // from updateObjects, which sets stage 2 when the hero touches
                                 // the type-35 object gently.
                                 if (Hero.state == 2
                                    && Hero.speedY < 0
                                    && this.hero.energy == 0) {
                                    cooldown = 50;
                                    this.stage = 3;
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
                                    this.stage = 3;
                                 }
                                 break;
                              case 2:
                                 this.showMessage(texts[84]);
                                 rewardPending = true;
                                 this.stage = 4;
                                 if (this.hero.crashed) {
                                    cooldown = 50;
                                    this.stage = 3;
                                 }
                                 break;
                              case 3:
                                 this.showMessage(texts[85]);
                                 this.stage += 2;
                                 break;
                              // Waits while the type-35 object walks away; updateObjects moves the
                              // stage on to 5 when it passes topX, and the default branch then
                              // leaves the level.
                              case 4:
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 11:
                           switch (this.stage) {
                              case 0:
                                 this.showMessage(texts[57]);
                                 this.stage++;
                                 break;
                              case 1:
                                 // Any arrival or crash moves on to the success message and its
                                 // reward.
                                 if (Hero.state == 2 && Hero.speedY < 0) {
                                    cooldown = 50;
                                    this.stage++;
                                 }

                                 if (this.hero.crashed) {
                                    cooldown = 50;
                                    this.stage++;
                                 }
                                 break;
                              case 2:
                                 this.showMessage(texts[86]);
                                 rewardPending = true;
                                 this.stage++;
                                 break;
                              default:
                                 this.advanceLevel();
                           }
                           break;
                        case 12:
                           switch (this.stage) {
                              case 0:
                                 // Shows texts[46] once and then waits; no stage here leaves the
                                 // level.
                                 this.showMessage(texts[46]);
                                 this.stage++;
                              default:
                                 break;
                           }
                     }
                  } else {
                     // Round mode: stage 0 opens a round or, after the last one, shows the
                     // summary; 1 waits for the round to end; 2 and 3 store the score; 4 waits on
                     // the summary; 5 restarts the level for the next round.
                     switch (this.stage) {
                        case 0:
                           // All rounds played: list each round's score and keep the highest in
                           // bestRound.
                           if (this.roundIndex >= this.maxRounds) {
                              String summary = texts[92] + ":\n";
                              this.bestRound = 0;

                              for (int i = 0; i < this.roundScores.length; i++) {
                                 summary = summary
                                    + "- "
                                    + texts[90]
                                    + " #"
                                    + (i + 1)
                                    + ": "
                                    + this.roundScores[i]
                                    + " "
                                    + texts[91]
                                    + " ,\n";
                                 if (this.roundScores[i] >= this.bestRound) {
                                    this.bestRound = this.roundScores[i];
                                 }
                              }

                              this.showMessage(summary);
                              this.stage = 4;
                              // roundIndex now exceeds maxRounds, which the message handler checks
                              // so closing the summary loads the menu.
                              this.roundIndex++;
                           } else {
                              String intro = "";
                              // The first round gets the general intro plus the round number;
                              // later rounds report the previous round's score (1234) and the best
                              // so far (4321).
                              if (this.roundIndex == 0) {
                                 intro = texts[93];
                                 intro = intro + " " + replaceFirst(texts[94], "1234", String.valueOf(this.roundIndex + 1));
                              } else {
                                 intro = intro
                                    + replaceFirst(
                                       replaceFirst(texts[95], "1234", String.valueOf(this.roundScores[this.roundIndex - 1])),
                                       "4321",
                                       String.valueOf(this.bestRound)
                                    );
                                 intro = intro + replaceFirst(texts[96], "1234", String.valueOf(this.roundIndex + 1));
                              }

                              this.showMessage(intro);
                              this.stage++;
                           }
                           break;
                        case 1:
                           // The round ends when energy is gone in state 2, or on a crash.
                           if (this.hero.energy == 0 && Hero.state == 2) {
                              cooldown = 50;
                              this.stage = 2;
                           }

                           if (this.hero.crashed) {
                              cooldown = 50;
                              this.stage = 3;
                           }
                           break;
                        case 2:
                           // Example: roundScores {120, 0, 0} and round 1 scoring 150 make
                           // bestRound 150, so the round is the best and texts[98] is used; a tie
                           // with the best also counts as best.
                           this.roundScores[this.roundIndex] = this.hero.score;
                           this.bestRound = this.roundScores[0];

                           for (int i = 1; i < this.roundScores.length; i++) {
                              if (this.roundScores[i] >= this.bestRound) {
                                 this.bestRound = this.roundScores[i];
                              }
                           }

                           boolean isBest = this.roundScores[this.roundIndex] >= this.bestRound;
                           this.roundIndex++;
                           String result = replaceFirst(texts[97], "1234", String.valueOf(this.hero.score));
                           if (isBest) {
                              result = replaceFirst(texts[98], "1234", String.valueOf(this.hero.score));
                           }

                           this.showMessage(result);
                           // Stage 5 reaches the default branch, which restarts the level for the
                           // next round.
                           this.stage += 3;
                           break;
                        case 3:
                           // A crashed round scores 0.
                           this.roundScores[this.roundIndex] = 0;
                           this.roundIndex++;
                           this.showMessage(
                              replaceFirst(texts[99], "1234", String.valueOf(this.hero.score))
                           );
                           this.stage += 2;
                           break;
                        case 4:
                           break;
                        default:
                           this.advanceLevel();
                     }
                  }
               }

               int pickup;
               // The tile under the hero's centre, from the tunnel map first and then the top map;
               // a nonzero tile raises a dust puff.
               if ((pickup = this.checkPickup()) > 0) {
                  this.spawnDustAtHero(0);
               }

               // The hero gets the tile as an event every tick, 0 included, before its own step.
               this.hero.applyEvent(pickup);
               this.hero.tick();
               // The trail follows a point 10 px right of and below the hero, the same offset used
               // when it is filled and drawn.
               this.trail.update(this.hero.getScreenX() + 10, this.hero.getScreenY() + 10, Hero.state);
               this.tickHitEffects();
               this.tickFloatingTexts();
               this.updateObjects();
            }

            // While a message is up the vulture head blinks at random and the scroll arrows
            // reflect the text position.
            if (this.messageShown) {
               // The modulus is redrawn each frame between 1 and 301, so blinks start at irregular
               // intervals.
               if (frameTick % (randomInt(300) + 1) == 0L && this.flapTimer == 0) {
                  this.vultureHead.setFrame(1);
                  this.flapTimer = 1;
               }

               if (this.flapTimer > 0) {
                  this.flapTimer--;
               } else {
                  this.vultureHead.setFrame(0);
               }

               if (this.messageLine == 0) {
                  this.arrowTop.visible = false;
               } else {
                  this.arrowTop.visible = true;
               }

               // The bottom arrow switches to frame 2 once the last wrapped line is in view, and
               // to frame 1 while more lines follow.
               if (this.messageLine + this.visibleLines >= this.wrappedLines.length) {
                  this.arrowBottom.setFrame(2);
                  return;
               }

               this.arrowBottom.setFrame(1);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Each star gets a drift counter between 1 and 30 with a random sign.
    */
   private void randomizeStarSpeeds() {
      this.starSpeeds = new int[this.starField.length];

      for (int i = 0; i < this.starSpeeds.length; i++) {
         this.starSpeeds[i] = randomInt(1, this.maxStarSpeed);
         if (randomInt(0, 1) == 0) {
            this.starSpeeds[i] = -this.starSpeeds[i];
         }
      }
   }

   /**
    * Moves every star down one pixel and 1 or 2 px sideways in the direction of its counter,
    * stepping the counter towards 0; stars leaving the bottom restart at the top at a new random
    * x.
    */
   private void scrollStars() {
      for (int i = 0; i < this.starField.length; i++) {
         if (this.starSpeeds[i] > 0) {
            this.starField[i][0] = this.starField[i][0] + randomInt(1, 2);
            this.starSpeeds[i]--;
         } else if (this.starSpeeds[i] < 0) {
            this.starField[i][0] = this.starField[i][0] - randomInt(1, 2);
            this.starSpeeds[i]++;
         }

         this.starField[i][1]++;
         // At ±1 the counter becomes a new count of the opposite sign, e.g. 2 steps to 1 and turns
         // into -k for k in 1..30. A counter that reaches 0 instead (a start or new count of 1)
         // stays 0, and that star only falls.
         if (Math.abs(this.starSpeeds[i]) == 1) {
            this.starSpeeds[i] = randomInt(1, this.maxStarSpeed) * this.starSpeeds[i] * -1;
         }

         if (this.starField[i][1] >= screenHeight) {
            this.starField[i][0] = randomInt(0, screenWidth);
            this.starField[i][1] = 0;
         }
      }
   }

   /**
    * Draws the active state, then the transition over it; on the frame the closing squares reach
    * full size the stored load is started.
    */
   public final void render(Graphics g) {
      g.setFont(this.font);
      switch (this.state) {
         case 0:
            this.drawSkyGradient(g, screenHeight);
            this.drawBitmapText(g, texts[43], centerX, centerY, false, Graphics.HCENTER);
            this.drawBitmapText(g, texts[44], 1, screenHeight - this.charFont.height - 1, false, Graphics.LEFT);
            this.drawBitmapText(
               g, texts[45], screenWidth - 1, screenHeight - this.charFont.height - 1, false, Graphics.RIGHT
            );
            // The counter keeps going down on every prompt frame, but it only equals 20 once, 20
            // frames after selecting music.
            this.menuTimer--;
            if (this.menuTimer > 0) {
               this.soundMenu.advance();
            }

            if (this.menuTimer == 20) {
               this.requestTransition(1);
            }

            this.soundMenu
               .setPosition(
                  centerX - this.soundMenu.width / 2, centerY - this.soundMenu.height - 5
               );
            this.soundMenu.paint(g);
            break;
         case 1:
            if (this.splashFrame != null) {
               this.splashFrame.draw(g, 0, 0);
            }

            // The prompt blinks: it is drawn on two frames out of every four.
            if (frameTick % 4L >= 2L) {
               this.drawBitmapText(
                  g, texts[81], screenWidth - 3, screenHeight - this.charFont.height - 3, false, Graphics.RIGHT
               );
            }
            break;
         case 2:
            this.renderMenu(g);
            // Stars move once per rendered menu frame and are drawn as '*' glyphs of the bitmap
            // font.
            this.scrollStars();

            for (int i = 0; i < this.starField.length; i++) {
               this.drawBitmapText(g, "*", this.starField[i][0], this.starField[i][1], false, Graphics.LEFT);
            }
            break;
         case 3:
            this.drawScene(g);
            if (this.messageShown) {
               this.renderBottomBar(g);
            }

            if (this.popupVisible) {
               // The pause box height follows the pause list's line count, with a 2 px margin and
               // a second outline one pixel further out.
               int menuHeight = this.pauseMenu.totalLines * this.font.getHeight();
               g.setColor(115, 215, 255);
               g.fillRoundRect(centerX - 50 - 2, 8, 104, menuHeight + 4, 7, 7);
               g.setColor(16, 52, 231);
               g.drawRoundRect(centerX - 50 - 2, 8, 104, menuHeight + 4, 7, 7);
               g.drawRoundRect(centerX - 50 - 2 - 1, 7, 106, menuHeight + 4 + 2, 8, 8);
               this.pauseMenu.draw(g, centerX - 50, 10, 100, Graphics.HCENTER);
            }
            break;
         case 4:
            // 105 bands of height screenHeight / 105 + 1, each one step brighter, cover the
            // screen; e.g. 208 px gives 2 px bands, 210 px in all.
            int bandHeight;
            int stripe = ((bandHeight = screenHeight / 105 + 1) > 0 ? bandHeight : 1);

            for (int i = 0; i < 105; i++) {
               g.setColor(38 + i, 19 + i, 63 + i);
               g.fillRect(0, i * stripe, screenWidth, stripe);
            }

            // While loading the menu (loadMode 1) the splash stays up; other loads show the
            // animated sprite once loadMenuAssets has created it.
            if (this.splashFrame != null && this.loadMode == 1) {
               this.splashFrame.draw(g, 0, 0);
            } else if (this.loadingSprite != null) {
               this.loadingSprite.setPosition(
                  centerX - this.loadingSprite.width / 2, centerY - this.loadingSprite.height / 2
               );
               this.loadingSprite.advance();
               this.loadingSprite.paint(g);
            }

            String loadingText = texts[67] + ".";
            // angle is (frameTick % 360) * 30 folded below 360, giving 0 to 4 extra dots; e.g.
            // frameTick 5 gives 150 and one dot, 12 gives 360 and four, 13 gives 390 then 30 and
            // none.
            int angle;
            if ((angle = (int)frameTick % 360 * 30) > 360) {
               angle %= 360;
            }

            for (int i = 0; i < angle / 90; i++) {
               loadingText = loadingText + ".";
            }

            g.setColor(-1);
            g.drawString(loadingText, 5, screenHeight - 13, Graphics.TOP | Graphics.LEFT);
            g.drawRect(5, screenHeight - 10, screenWidth - 10, 5);
            g.setColor(-16776961);
            // Fill width is (screenWidth - 11) * loadProgress / 24, full when loadState sets 24.
            g.fillRect(6, screenHeight - 10 + 1, (screenWidth - 10 - 1) * loadProgress / 24, 4);
            break;
         default:
            break;
      }

      // Phases below transitionSize + 2 are animating or idle; after closing the phase rests at 32
      // and nothing is drawn.
      if (this.transitionPhase < this.transitionSize + 2) {
         this.drawTransition(g);
      }

      // Closing steps the phase 28 to 30 in drawTransition just above, so it equals 30 on exactly
      // one frame and the load starts once; the next frame moves it to 32.
      if (this.transitionPhase == this.transitionSize) {
         this.startLoad(this.transitionType);
      }
   }

   /**
    * Advances the menu animation by one tick: head blink, cloud drift, arrow bob, sign swing,
    * vulture slide and the text panel's scroll flags.
    */
   private void tickMenu() {
      if (frameTick % (randomInt(300) + 1) == 0L && this.flapTimer == 0) {
         this.vultureHead.setFrame(1);
         this.flapTimer = 1;
      }

      if (this.flapTimer > 0) {
         this.flapTimer--;
      } else {
         this.vultureHead.setFrame(0);
      }

      // The cloud drifts left one pixel per tick and, once fully off the left edge, comes back at
      // the right edge level with the sun's middle.
      this.cloud.move(-1, 0);
      if (this.cloud.x + this.cloud.width < 0) {
         this.cloud.setPosition(screenWidth, this.sun.y + this.sun.height / 2 - 10);
      }

      this.cloud.advance();
      // bobOffset goes 0, 1, ..., 5, 4, ..., 0 and repeats.
      if (this.bobOffset == 5) {
         this.bobStep = -1;
      } else if (this.bobOffset == 0) {
         this.bobStep = 1;
      }

      this.bobOffset += this.bobStep;
      // A swing lasts ten ticks: spinPhase rises 1 to 5, the item changes at 5, then the phase
      // falls back to 0 and spinDir stops at 0.
      if (this.spinPhase == 5) {
         this.spinDir = -1;
         this.textIndex = this.textIndex + this.textStep;
         if (this.textIndex >= this.menuItems.length) {
            this.textIndex = 0;
         }

         if (this.textIndex < 0) {
            this.textIndex = this.menuItems.length - 1;
         }
      }

      this.spinPhase += this.spinDir;
      if (this.spinPhase == 0) {
         this.spinDir = 0;
      }

      // The slide moves one pixel per tick and stops at exactly -13 or 0, so scrollSpeed should
      // only be set while scrollOffset is at one of those ends.
      this.scrollOffset += this.scrollSpeed;
      if (this.scrollOffset == -13 || this.scrollOffset == 0) {
         this.scrollSpeed = 0;
      }

      // In the text panel, the up arrow shows when lines are hidden above and the down arrow when
      // more lines follow than fit.
      if (this.menuMode == 1) {
         if (this.firstVisibleItem == 0) {
            this.canScrollUp = false;
         } else {
            this.canScrollUp = true;
         }

         if (this.firstVisibleItem + this.visibleItemCount == this.wrappedLines.length) {
            this.canScrollDown = false;
         } else if (this.wrappedLines.length > this.visibleItemCount) {
            this.canScrollDown = true;
         } else {
            this.canScrollDown = false;
         }
      }

      if (this.hintTimer > 0) {
         this.hintTimer--;
      }
   }

   /**
    * Draws the menu back to front: sky, tiled desert, soft key planks and labels, sun, cloud,
    * rocks, cactus, vulture and sign, arrows, the sliding panel with the current page, and the
    * locked-stage popup.
    */
   private void renderMenu(Graphics g) {
      this.drawSkyGradient(g, screenHeight);
      // Loads the menu images on demand when a state change has released them.
      if (this.desertBg == null) {
         this.loadMenuAssets();
      }

      // Enough desert tiles to cover the width, rounding up; e.g. a 176 px screen with 40 px tiles
      // needs 5.
      int tiles = screenWidth % this.desertBg.width == 0
            ? screenWidth / this.desertBg.width
            : screenWidth / this.desertBg.width + 1;

      for (int i = 0; i < tiles; i++) {
         this.desertBg.draw(g, i * this.desertBg.width, screenHeight - this.desertBg.height);
      }

      this.plankBg.draw(g, 52 - this.plankBg.width, screenHeight - 15);
      // Left soft key label; the reset prompt uses texts[44] and texts[45] for its two answers
      // instead of the usual labels.
      this.drawBitmapText(
         g, this.menuMode == 5 ? texts[44] : texts[10], 20, screenHeight - 15 + 5, false, Graphics.HCENTER
      );
      this.plankBg.draw(g, screenWidth - 52, screenHeight - 15);
      if (this.menuMode == 0) {
         this.drawBitmapText(g, texts[11], screenWidth - 26, screenHeight - 15 + 5, false, Graphics.HCENTER);
      } else {
         this.drawBitmapText(
            g, this.menuMode == 5 ? texts[45] : texts[12],
            screenWidth - 26, screenHeight - 15 + 5, false, Graphics.HCENTER
         );
      }

      this.sun.setPosition(97, 5);
      this.sun.paint(g);
      this.cloud.paint(g);
      this.rocksBg.draw(g, screenWidth - this.rocksBg.width, screenHeight - this.desertBg.height - this.rocksBg.height + 2);
      this.cactusImage.draw(g, 75, screenHeight - 15 - 67);
      this.vultureBody.setPosition(1 + this.scrollOffset, screenHeight - 15 - 44);
      this.vultureHead.setPosition(15 + this.scrollOffset, this.vultureBody.y - 26);
      this.vultureWing.setPosition(25 + this.scrollOffset, this.vultureBody.y);
      // The sign swings left 20 px per spinPhase step; the arrows below add the same amount back
      // so they stay in place.
      this.signBoard.setPosition(this.vultureWing.x + 17 - this.spinPhase * 20, this.vultureWing.y + 4);
      this.signBoard.paint(g);
      this.drawBitmapText(
         g,
         this.menuItems[this.textIndex],
         this.signBoard.x + 13,
         this.signBoard.y + (this.signBoard.height >> 1) - (this.charFont.height >> 1) - 2,
         false,
         Graphics.LEFT
      );
      // From phase 3 the wing is replaced by three concentric arcs of radius w/3, 2w/3 and w
      // around the point (wing.x + 4, wing.y + 4).
      if (this.spinPhase <= 2) {
         this.vultureWing.paint(g);
      } else {
         g.setColor(-4144960);
         int inner;
         int middle = (inner = this.vultureWing.width / 3) * 2;
         int outer = inner * 3;
         g.drawArc(
            this.vultureWing.x + 4 - inner,
            this.vultureWing.y + 4 - inner,
            inner * 2,
            inner * 2,
            270,
            120
         );
         g.drawArc(
            this.vultureWing.x + 4 - middle,
            this.vultureWing.y + 4 - middle,
            middle * 2,
            middle * 2,
            280,
            110
         );
         g.drawArc(
            this.vultureWing.x + 4 - outer,
            this.vultureWing.y + 4 - outer,
            outer * 2,
            outer * 2,
            300,
            85
         );
      }

      this.vultureBody.paint(g);
      this.vultureHead.paint(g);
      // On the main sign the arrows bob above and below the board; on other pages they sit at the
      // left edge and show only when the page can scroll that way.
      if (this.menuMode == 0) {
         this.arrowUp
            .setPosition(
               this.signBoard.x + (this.signBoard.width >> 1) - (this.arrowUp.width >> 1) + this.spinPhase * 20,
               this.signBoard.y - this.arrowUp.height - 5 + this.bobOffset
            );
         this.arrowDown
            .setPosition(
               this.signBoard.x + (this.signBoard.width >> 1) - (this.arrowUp.width >> 1) + this.spinPhase * 20,
               this.signBoard.y + this.signBoard.height + 5 - this.bobOffset
            );
         this.arrowUp.paint(g);
         this.arrowDown.paint(g);
      } else {
         this.arrowUp.setPosition(1, this.panel.y + this.bobOffset);
         this.arrowDown.setPosition(1, this.panel.y + this.arrowDown.height + 10 - this.bobOffset);
         if (this.canScrollUp) {
            this.arrowUp.paint(g);
         }

         if (this.canScrollDown) {
            this.arrowDown.paint(g);
         }
      }

      // The panel moves by -scrollOffset * 2 * scrollSpeed px, e.g. offset -5 with speed -1 moves
      // it 10 px left, and with speed +1 10 px right.
      if (this.scrollSpeed != 0) {
         this.panel.move(-this.scrollOffset * 2 * this.scrollSpeed, 0);
         // The panel may not slide further left than 17 px inside the vulture body's right edge.
         if (this.panel.x < this.vultureBody.x + this.vultureBody.width - 17) {
            this.panel.setPosition(this.vultureBody.x + this.vultureBody.width - 17, this.panel.y);
         }
      }

      // Sliding back stops at the right screen edge, which hides the panel.
      if (this.panel.x > screenWidth) {
         this.panel.setPosition(screenWidth, this.panel.y);
      }

      this.panel.paint(g);
      int panelX = this.panel.x;
      int panelY = this.panel.y;
      switch (this.menuMode) {
         case 1:
            g.setColor(-16777216);
            // visibleItemCount is computed here on each draw and then used by the down key's bound
            // check.
            this.visibleItemCount = 87 / this.font.getHeight();
            this.drawTextBox(
               g, panelX + 13, panelY + 11, this.firstVisibleItem, 87, 0, 0, Graphics.LEFT
            );
            break;
         case 2:
            this.levelSelectList.draw(g, panelX + 13, panelY + 11, 87, Graphics.LEFT);
            break;
         case 3:
            this.stageSelectList.draw(g, panelX + 13, panelY + 11, 87, Graphics.LEFT);
            break;
         case 4:
            this.playerCountList.draw(g, panelX + 13, panelY + 11, 87, Graphics.LEFT);
            break;
         case 5:
            g.setColor(-16777216);
            // The reset prompt text is centred vertically in the 87 px panel.
            this.drawTextCentered(g, panelX + 13, panelY + 11, 87);
            break;
         default:
            break;
      }

      // The locked-stage popup blinks, shown on three frames out of six while hintTimer runs.
      if (this.hintTimer > 0 && frameTick % 6L >= 3L) {
         int textWidth = this.font.stringWidth(this.popupText);
         g.setColor(115, 215, 255);
         g.fillRect(centerX - textWidth / 2 - 2, centerY - 2, textWidth + 4, this.font.getHeight() + 4);
         g.setColor(16, 52, 231);
         g.drawRect(centerX - textWidth / 2 - 2, centerY - 2, textWidth + 4, this.font.getHeight() + 4);
         g.setColor(-16777216);
         g.drawString(this.popupText, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Lays out the message bar at the bottom: the vulture head at the left, a rounded box, scroll
    * arrows at the right edge and the wrapped message between them.
    */
   public final void renderBottomBar(Graphics g) {
      this.vultureHead.setPosition(0, screenHeight - this.vultureHead.height);
      g.setColor(115, 215, 255);
      g.fillRoundRect(0, this.vultureHead.y - 5, screenWidth - 1, this.vultureHead.height + 5, 10, 10);
      g.setColor(16, 52, 231);
      g.drawRoundRect(0, this.vultureHead.y - 5, screenWidth - 1, this.vultureHead.height + 5, 10, 10);
      this.arrowTop.setPosition(screenWidth - this.arrowTop.width - 2, this.vultureHead.y - 5);
      this.arrowBottom.setPosition(screenWidth - this.arrowBottom.width - 2, screenHeight - this.arrowBottom.height);
      // After a scroll each arrow blinks for about ten frames, drawn only on even frames, then is
      // drawn steadily.
      if (this.topBlinkTimer >= 0) {
         if (frameTick % 2L == 0L) {
            this.arrowTop.paint(g);
         }

         this.topBlinkTimer--;
      } else {
         this.arrowTop.paint(g);
      }

      if (this.bottomBlinkTimer >= 0) {
         if (frameTick % 2L == 0L) {
            this.arrowBottom.paint(g);
         }

         this.bottomBlinkTimer--;
      } else {
         this.arrowBottom.paint(g);
      }

      this.vultureBody.setPosition(this.vultureHead.x - 15, this.vultureHead.y + 26);
      this.vultureBody.paint(g);
      this.vultureHead.paint(g);
      g.setColor(-16777216);
      // The box height here decides visibleLines, which tick and the message keys use to detect
      // the last page.
      this.drawTextBox(
         g,
         this.vultureHead.width + 2,
         this.vultureHead.y - 5 + 2,
         this.messageLine,
         this.vultureHead.height + 5 - 2,
         0,
         0,
         Graphics.LEFT
      );
   }

   /**
    * Starts a new message at its first line with the down arrow blinking; controls stay off until
    * the player closes it.
    */
   public final void showMessage(String message) {
      this.bottomBlinkTimer = 10;
      // Wrap width leaves room for the head on the left and the arrows on the right.
      this.setWrappedText(message, screenWidth - this.vultureHead.width - this.arrowTop.width - 2);
      this.messageLine = 0;
      this.messageShown = true;
      this.controlsEnabled = false;
   }

   /**
    * Writes the 20 flags as "true|" or "false|" in order into record 2.
    */
   public static final void saveAchievements() {
      String data = new String();

      for (int i = 0; i < achievementFlags.length; i++) {
         data = data + achievementFlags[i] + "|";
      }

      saveRecord(data, 2);
   }

   /**
    * The running total is stored as record 4 and also offered to the high score table, so the
    * table holds totals rather than single levels.
    */
   public static final void addScore(int points) {
      score += points;
      saveRecord("" + score, 4);
      saveHighScore(score);
   }

   /**
    * Replaces only the first occurrence and returns the text unchanged when the token is absent;
    * e.g. ("Stage 1234", "1234", "3") gives "Stage 3".
    */
   public static final String replaceFirst(String text, String token, String replacement) {
      int index = text.indexOf(token);
      StringBuffer buffer = new StringBuffer(text);
      if (index != -1) {
         buffer.delete(index, index + token.length());
         buffer.insert(index, replacement);
      }
      return buffer.toString();
   }

   /**
    * Adds newScore to the table and keeps the five highest. Example: "500|300|0|0|0|" with 400
    * sorts to 500, 400, 300, 0, 0, 0, drops the last and saves "500|400|300|0|0|" as record 3.
    */
   public static final void saveHighScore(int newScore) {
      if (highScoreTable == null) {
         highScoreTable = "0|0|0|0|0|";
      }

      Vector entries;
      int[] scores;
      (scores = new int[(entries = splitString(highScoreTable, "|")).size() + 1])[entries.size()] = newScore;

      // The new score sits in the extra last slot; entries that do not parse stay 0.
      for (int i = 0; i < entries.size(); i++) {
         try {
            scores[i] = Integer.parseInt((String)entries.elementAt(i));
         } catch (Exception e) {
         }
      }

      // Bubble sort, largest first, with one pass per element.
      for (int pass = 0; pass < scores.length; pass++) {
         for (int i = 0; i < scores.length - 1; i++) {
            if (scores[i] < scores[i + 1]) {
               int swap = scores[i];
               scores[i] = scores[i + 1];
               scores[i + 1] = swap;
            }
         }
      }

      highScoreTable = new String();

      // The smallest value, the last after sorting, is dropped so the table keeps its length.
      for (int i = 0; i < scores.length - 1; i++) {
         highScoreTable = highScoreTable + scores[i] + "|";
      }

      saveRecord(highScoreTable, 3);
   }

   /**
    * In the menu, keys move or select on the current page. On the prompt and splash they start
    * music or the next transition. In a level they go, by priority, to the pause popup, the
    * message bar or the hero, and 19 and 20 open the pause popup when neither the popup nor a
    * selection returned first.
    */
   public final void handleKeyPressed(int key) {
      if (this.state == 2) {
         switch (key) {
            case 15:
            case Canvas.KEY_NUM2:
               // On the main sign, up and down start a swing with textStep -1 or +1; tickMenu
               // changes the item at the peak of the swing.
               if (this.menuMode == 0) {
                  this.spinDir = 1;
                  this.vultureHead.setFrame(2);
                  this.flapTimer = 8;
                  this.textStep = -1;
               } else {
                  switch (this.menuMode) {
                     case 1:
                        if (this.firstVisibleItem > 0) {
                           this.firstVisibleItem--;
                        }
                        break;
                     case 2:
                        this.levelSelectList.up();
                        break;
                     case 3:
                        this.stageSelectList.up();
                        break;
                     case 4:
                        this.playerCountList.up();
                  }
               }
               break;
            case 17:
            case Canvas.KEY_NUM8:
               if (this.menuMode == 0) {
                  this.spinDir = 1;
                  this.vultureHead.setFrame(2);
                  this.flapTimer = 8;
                  this.textStep = 1;
               } else {
                  switch (this.menuMode) {
                     case 1:
                        // The panel scrolls down only while lines remain below the visible ones.
                        if (this.firstVisibleItem + this.visibleItemCount < this.wrappedLines.length) {
                           this.firstVisibleItem++;
                        }
                        break;
                     case 2:
                        this.levelSelectList.down();
                        break;
                     case 3:
                        this.stageSelectList.down();
                        break;
                     case 4:
                        this.playerCountList.down();
                  }
               }
               break;
            case 19:
            case 21:
            case Canvas.KEY_NUM5:
               // Selections on the main sign wait for the vulture slide to finish.
               if (this.menuMode == 0 && this.scrollSpeed == 0) {
                  // Items are matched by prefix because the music and vibration items carry an
                  // on/off suffix.
                  if (this.menuItems[this.textIndex].startsWith(texts[0])) {
                     this.scrollSpeed = -1;
                     this.menuMode = 2;
                  } else if (this.menuItems[this.textIndex].startsWith(texts[1])) {
                     this.scrollSpeed = -1;
                     this.firstVisibleItem = 0;
                     this.menuMode = 1;
                     // The table becomes one numbered line per stored score, wrapped at 100 px.
                     Vector entries = splitString(highScoreTable, "|");
                     String table = new String();

                     for (int i = 0; i < entries.size(); i++) {
                        table = table + (i + 1) + ": " + entries.elementAt(i) + "\n";
                     }

                     this.setWrappedText(table, 100);
                  } else if (this.menuItems[this.textIndex].startsWith(texts[2])) {
                     this.firstVisibleItem = 0;
                     this.setWrappedText(texts[13], 100);
                     this.scrollSpeed = -1;
                     this.menuMode = 1;
                  } else if (this.menuItems[this.textIndex].startsWith(texts[3])) {
                     this.firstVisibleItem = 0;
                     this.setWrappedText(texts[14], 100);
                     this.scrollSpeed = -1;
                     this.menuMode = 1;
                  } else if (this.menuItems[this.textIndex].startsWith(texts[4])) {
                     musicEnabled = !musicEnabled;
                     if (musicEnabled) {
                        playMusic(0);
                     } else {
                        stopMusic(true);
                     }

                     // Settings are stored as "true" or "false": music in record 0, vibration in
                     // record 1.
                     saveRecord(String.valueOf(musicEnabled), 0);
                     this.menuItems[this.textIndex] = texts[4]
                        + " "
                        + (musicEnabled ? texts[8] : texts[9]);
                  } else if (this.menuItems[this.textIndex].startsWith(texts[5])) {
                     vibrationEnabled = !vibrationEnabled;
                     saveRecord(String.valueOf(vibrationEnabled), 1);
                     this.menuItems[this.textIndex] = texts[5]
                        + " "
                        + (vibrationEnabled ? texts[8] : texts[9]);
                     if (vibrationEnabled) {
                        // Vibrates for 500 ms when vibration is switched on.
                        vibrate(500);
                     }
                  }
               } else {
                  switch (this.menuMode) {
                     case 1:
                        if (this.scrollSpeed == 0) {
                           this.scrollSpeed = 1;
                           this.menuMode = 0;
                        }
                        break;
                     case 2:
                        // Game type list: entry 0 opens the stage list, 1 the reset prompt with
                        // the arrows hidden, 2 the player count list.
                        if (this.levelSelectList.selected == 0) {
                           this.menuMode = 3;
                        }

                        if (this.levelSelectList.selected == 1) {
                           this.arrowUp.visible = false;
                           this.arrowDown.visible = false;
                           this.setWrappedText(texts[66], 100);
                           this.menuMode = 5;
                        }

                        if (this.levelSelectList.selected == 2) {
                           this.menuMode = 4;
                        }
                        break;
                     case 3:
                        // A locked stage shows texts[7] with the stage number for 20 ticks instead
                        // of loading.
                        if (achievementFlags[this.stageSelectList.selected]) {
                           this.levelIndex = this.stageSelectList.selected;
                           this.levelId = levelIds[this.levelIndex];
                           this.startLoad(3);
                           this.maxRounds = 1;
                        } else {
                           this.popupText = replaceFirst(
                              texts[7], "1234", String.valueOf(this.stageSelectList.selected + 1)
                           );
                           this.hintTimer = 20;
                        }
                        break;
                     // The list entries 0 to 2 give 2 to 4 rounds with fresh scores.
                     case 4:
                        this.maxRounds = this.playerCountList.selected + 2;
                        this.roundScores = new int[this.maxRounds];
                        this.roundIndex = 0;
                        this.bestRound = 0;
                        // randomInt(10) gives 0 to 10; 2 and 10 are redrawn and 0 becomes 1, so
                        // levels 1 and 3 to 9 are possible, level 1 with twice the chance of the
                        // others.
                        this.levelId = randomInt(10);

                        while (this.levelId == 2 || this.levelId == 10) {
                           this.levelId = randomInt(10);
                        }

                        this.levelId = this.levelId == 0 ? 1 : this.levelId;
                        this.startLoad(3);
                        break;
                     case 5:
                        this.arrowUp.visible = true;
                        this.arrowDown.visible = true;

                        // Reset keeps flags 0 and 1, so the first two stages stay unlocked, and it
                        // clears the level-11 record and the running score.
                        for (int i = 2; i < achievementFlags.length; i++) {
                           achievementFlags[i] = false;
                        }

                        saveAchievements();
                        saveRecord("false", 5);
                        score = 0;
                        saveRecord("" + score, 4);
                        this.menuMode = 3;
                  }
               }
               break;
            case 20:
               // Back on the main sign sets GameCanvas.stopped; on the text panel or game type
               // list it slides the panel out; on deeper pages it returns to the game type list.
               if (this.menuMode == 0) {
                  GameCanvas.stopped = true;
               } else if ((this.menuMode == 2 || this.menuMode == 1 || this.menuMode == 6) && this.scrollSpeed == 0) {
                  this.scrollSpeed = 1;
                  this.menuMode = 0;
               } else {
                  switch (this.menuMode) {
                     case 3:
                        this.menuMode = 2;
                        break;
                     case 4:
                        this.menuMode = 2;
                        break;
                     case 5:
                        this.arrowUp.visible = true;
                        this.arrowDown.visible = true;
                        this.menuMode = 2;
                  }
               }
         }
      } else {
         if (this.state == 0) {
            switch (key) {
               case 19:
               case 21:
               case Canvas.KEY_NUM5:
                  // Selecting music starts track 0 and the prompt animation; menuTimer then starts
                  // the transition to the splash.
                  if (!this.soundStarted) {
                     playMusic(0);
                     this.soundStarted = true;
                     musicEnabled = true;
                     this.menuTimer = 40;
                     int[] sequence = new int[]{0, 1};
                     this.soundMenu.setSequence(sequence);
                  }
                  break;
               // Back turns music off and goes straight to the splash.
               case 20:
                  musicEnabled = false;
                  this.requestTransition(1);
            }

            return;
         }

         // Any key on the splash goes on to the menu.
         if (this.state == 1) {
            this.requestTransition(2);
            return;
         }

         if (this.state == 3) {
            if (this.popupVisible) {
               switch (key) {
                  case 15:
                  case Canvas.KEY_NUM2:
                     this.pauseMenu.up();
                     break;
                  case 17:
                  case Canvas.KEY_NUM8:
                     this.pauseMenu.down();
                     break;
                  case 19:
                  case 20:
                  case 21:
                  case Canvas.KEY_NUM5: {
                     // Each pause item is found by its label prefix; every branch returns, so the
                     // shared key switch at the end never sees these keys.
                     String selected = this.pauseMenu.items[this.pauseMenu.selected];
                     if (selected.startsWith(texts[68])) {
                        this.popupVisible = false;
                        this.controlsEnabled = true;
                        return;
                     }

                     if (selected.startsWith(texts[69])) {
                        this.advanceLevel();
                        this.popupVisible = false;
                        this.controlsEnabled = true;
                        return;
                     }

                     if (selected.startsWith(texts[4])) {
                        musicEnabled = !musicEnabled;
                        this.pauseMenu.items[this.pauseMenu.selected] = texts[4]
                           + " "
                           + (musicEnabled ? texts[8] : texts[9]);
                        this.pauseMenu.layout();
                        if (musicEnabled) {
                           playMusic(-1);
                        } else {
                           stopMusic(true);
                        }

                        saveRecord(String.valueOf(musicEnabled), 0);
                        return;
                     }

                     if (selected.startsWith(texts[5])) {
                        vibrationEnabled = !vibrationEnabled;
                        this.pauseMenu.items[this.pauseMenu.selected] = texts[5]
                           + " "
                           + (vibrationEnabled ? texts[8] : texts[9]);
                        this.pauseMenu.layout();
                        saveRecord(String.valueOf(vibrationEnabled), 1);
                        return;
                     }

                     // Quitting level 11 also marks record 5 "true", as finishing it does in
                     // advanceLevel.
                     if (selected.startsWith(texts[70])) {
                        if (this.levelId == 11) {
                           saveRecord("true", 5);
                        }

                        this.popupVisible = false;
                        this.startLoad(2);
                     }
                     return;
                  }
               }
            } else if (this.messageShown) {
               switch (key) {
                  case 15:
                  case Canvas.KEY_NUM2:
                     if (this.messageLine > 0) {
                        this.messageLine--;
                        this.topBlinkTimer = 10;
                        this.bottomBlinkTimer = 10;
                     }
                     break;
                  case 17:
                  case 21:
                  case Canvas.KEY_NUM5:
                  case Canvas.KEY_NUM8:
                     // Scrolls one line while more remain; on the last page the key closes the
                     // message and gives control back.
                     if (this.messageLine + this.visibleLines < this.wrappedLines.length) {
                        this.messageLine++;
                        this.topBlinkTimer = 10;
                        this.bottomBlinkTimer = 10;
                     } else {
                        this.messageShown = false;
                        this.controlsEnabled = true;
                        // Closing the round summary, when roundIndex is past maxRounds, returns to
                        // the menu.
                        if (this.maxRounds != 1 && this.roundIndex >= this.maxRounds + 1) {
                           this.startLoad(2);
                        }
                     }
               }
            } else if (cooldown == 0) {
               // Hero control only works once the cooldown has run out.
               switch (key) {
                  case 16:
                  case Canvas.KEY_NUM6:
                     this.hero.steerRight(true);
                     break;
                  case 18:
                  case Canvas.KEY_NUM4:
                     this.hero.steerLeft(true);
                     break;
                  case 21:
                  case Canvas.KEY_NUM5:
                     switch (Hero.state) {
                        case 0:
                           // From hero state 0 the launch works only left of x 280; the trail
                           // starts filled at the hero's point so it has no stale points.
                           if (this.hero.getScreenX() < 280) {
                              this.trail.clearPoints();
                              this.hero.setState(3);
                              this.trail.enableTrail();
                              this.trail.fillPoints(this.hero.getScreenX() + 10, this.hero.getScreenY() + 10);
                           }
                           break;
                        case 1:
                           // During the tutorial, select does nothing in hero state 1 until stage
                           // 8.
                           if (this.levelId == 0 && this.stage < 8) {
                              break;
                           }

                           // After a crash, select ends the attempt through advanceLevel;
                           // otherwise it calls hero.openRope.
                           if (this.hero.crashed) {
                              this.advanceLevel();
                           } else {
                              this.hero.openRope();
                           }
                           break;
                        case 4:
                           // Hero state 4: select turns the trail off, resets the hero with timer
                           // 100 and gives it a target built from the tunnel height and seven
                           // top-map cells below it.
                           this.trail.disableTrail();
                           this.hero.reset();
                           this.hero.timer = 100;
                           this.hero.setTarget(this.tunnelMap.height, this.tunnelMap.height + 7 * this.topMap.cellHeight);
                     }
               }
            }

            // 19 and 20 open the pause popup in a level, even while a message is up.
            switch (key) {
               case 19:
               case 20:
                  this.popupVisible = true;
                  this.controlsEnabled = false;
            }
         }
      }
   }

   /**
    * Steering lasts while a key is held: the release turns it off again.
    */
   public final void handleKeyReleased(int key) {
      if (this.state == 3) {
         switch (key) {
            case 16:
            case Canvas.KEY_NUM6:
               this.hero.steerRight(false);
               break;
            case 18:
            case Canvas.KEY_NUM4:
               this.hero.steerLeft(false);
         }
      }
   }

   /**
    * Loads the menu images into the cache, then builds sprites from them; the two numbers given to
    * AnimatedSprite split a strip into frames, e.g. 5 by 7 for the font.
    */
   private void loadMenuAssets() {
      CachedImage.loadImage(resourcePath("skaly"));
      CachedImage.loadImage(resourcePath("sep_glowa"));
      CachedImage.loadImage(resourcePath("kaktus"));
      CachedImage.loadImage(resourcePath("font"));
      CachedImage.loadImage(resourcePath("sep_glowa"));
      CachedImage.loadImage(resourcePath("deska"));
      CachedImage.loadImage(resourcePath("pustynia"));
      CachedImage.loadImage(resourcePath("chmura"));
      CachedImage.loadImage(resourcePath("slonce"));
      CachedImage.loadImage(resourcePath("sep_skrzydlo"));
      CachedImage.loadImage(resourcePath("strzalki"));
      Main.err = "1 menu zalad ";
      Main.err = "2 menu zalad ";
      // The loading sprite loops frames 0, 1, 2, 1.
      this.loadingSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sepik")), 35, 28);
      int[] sequence = new int[]{0, 1, 2, 1};
      this.loadingSprite.setSequence(sequence);
      this.desertBg = CachedImage.loadImage(resourcePath("pustynia"));
      this.rocksBg = CachedImage.loadImage(resourcePath("skaly"));
      Main.err = "3 menu zalad ";
      this.panel = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("ramka")));
      Main.err = "3a menu zalad ";
      this.plankBg = CachedImage.loadImage(resourcePath("deska"));
      Main.err = "3b menu zalad ";
      this.signBoard = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("deska")));
      Main.err = "3c menu zalad ";
      this.vultureBody = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sep_tulow")));
      this.vultureHead = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sep_glowa")), 32, 38);
      Main.err = "4 menu zalad ";
      // The panel starts at the right screen edge, 125 px above the bottom, and slides in when
      // scrollSpeed is set.
      this.panel.setPosition(screenWidth, screenHeight - 125);
      Main.err = "5 menu zalad ";
      this.vultureWing = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sep_skrzydlo")));
      this.cactusImage = CachedImage.loadImage(resourcePath("kaktus"));
      Main.err = "100 menu zalad ";
      this.cloud = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("chmura")), 42, 8);
      this.cloud.setPosition(6, 4);
      this.sun = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("slonce")));
      // The sun's pivot is its centre.
      this.sun.setPivot(this.sun.width / 2, this.sun.height / 2);
      this.arrowDown = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("strzalki")), 16, 13);
      this.arrowDown.setFrame(1);
      this.arrowUp = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("strzalki")), 16, 13);
      this.charFont = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("font")), 5, 7);
   }

   /**
    * Runs on the loader thread: releases what the previous state held, clears the image cache when
    * a level is entered or left, loads for loadMode, then fills the bar, starts the opening
    * transition and switches state. Main.loadStatus records each step for the error report; after
    * an exception state stays 4.
    */
   private void loadState() {
      Main.loadStatus = 0;

      try {
         // Leaving the menu releases its sprites and lists, and leaving a level its sprites,
         // layouts and maps, with music stopped in both cases.
         switch (this.previousState) {
            case 2:
               this.desertBg = null;
               this.rocksBg = null;
               this.panel = null;
               this.plankBg = null;
               this.signBoard = null;
               this.vultureBody = null;
               this.vultureHead = null;
               this.vultureWing = null;
               this.cloud = null;
               this.sun = null;
               this.cactusImage = null;
               this.arrowUp = null;
               this.arrowDown = null;
               this.charFont = null;
               this.bigFont = null;
               this.arrowTop = null;
               this.arrowBottom = null;
               this.levelSelectList = null;
               this.stageSelectList = null;
               this.playerCountList = null;
               stopMusic(true);
               break;
            case 3:
               this.charFont = null;
               this.bigFont = null;
               this.desertBg = null;
               this.rocksBg = null;
               this.heroSprite = null;
               this.pointerSprite = null;
               this.gaugeSprite = null;
               this.donkeySprite = null;
               this.dustLarge = null;
               this.dustSmall = null;
               this.vultureSprite = null;
               this.nestSprite = null;
               this.eggSprite = null;
               this.tequilaSprite = null;
               this.skullSprite = null;
               this.cactusSprite = null;
               this.stickSprite = null;
               this.banditoSprite = null;
               this.vultureBody = null;
               this.vultureHead = null;
               this.arrowTop = null;
               this.pauseMenu = null;
               this.topLayout = null;
               this.bottomLayout = null;
               this.tunnelLayout = null;
               this.goodiesLayout = null;
               this.topMap = null;
               this.tunnelMap = null;
               this.bottomMap = null;
               stopMusic(true);
         }

         Main.loadStatus = 1;
         // With modes 0 to 3, this clears the cache for a level load (mode 3) started from
         // anywhere other than a level.
         if (this.loadMode != 0 && this.loadMode != 1 && this.previousState != 3 && this.loadMode != 2) {
            CachedImage.clearCache();
         }

         Main.loadStatus = 2;
         // Leaving a level, for the menu or another level, clears the cache as well.
         if (this.previousState == 3 && this.loadMode == 2
            || this.previousState == 3 && this.loadMode == 3) {
            CachedImage.clearCache();
         }

         Main.loadStatus = 3;
         // The menu preload (mode 1) drops the prompt image, and the menu entry (mode 2) drops the
         // splash.
         if (this.loadMode == 1) {
            CachedImage.remove(resourcePath("sounds"));
            this.soundMenu = null;
         }

         if (this.loadMode == 2) {
            this.splashFrame = null;
            CachedImage.remove(resourcePath("splash"));
         }

         // Memory released above is collected before the next images are loaded.
         System.gc();
         System.out.println("przed zaladowaniem: " + Runtime.getRuntime().freeMemory());
         switch (this.loadMode) {
            case 0:
               this.loadLevelColors(18);
               this.soundMenu = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sounds")), 30, 33);
               this.soundMenu.setFrame(2);
               this.charFont = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("font")), 5, 7);
               break;
            case 1:
               this.loadMenuAssets();
               break;
            case 2:
               this.loadLevelColors(17);
               this.menuMode = 0;
               this.scrollOffset = 0;
               this.scrollSpeed = 0;
               // Back from a level, the menu reopens sliding in on the stage list after a single
               // level or on the game type list after rounds, and the released menu assets are
               // loaded again.
               if (this.previousState == 3) {
                  if (this.maxRounds == 1) {
                     this.scrollSpeed = -1;
                     this.menuMode = 3;
                  } else {
                     this.scrollSpeed = -1;
                     this.menuMode = 2;
                  }

                  this.loadMenuAssets();
               }

               // textRange(0, 5) gives six items; the last two are rebuilt with the current on/off
               // suffix.
               if (extendedMenu) {
                  this.menuItems = textRange(0, 5);
                  this.menuItems[4] = texts[4]
                     + " "
                     + (musicEnabled ? texts[8] : texts[9]);
                  this.menuItems[5] = texts[5]
                     + " "
                     + (vibrationEnabled ? texts[8] : texts[9]);
               } else {
                  this.menuItems = textRange(0, 4);
                  this.menuItems[4] = texts[4]
                     + " "
                     + (musicEnabled ? texts[8] : texts[9]);
               }

               // Game types come from texts[36..38] and stages from texts[16..26].
               this.levelSelectList = new ScrollList(this, textRange(36, 38), false, false);
               this.stageSelectList = new ScrollList(this, textRange(16, 26), true, true);
               String[] playerCounts = new String[]{
                  "2 " + texts[15], "3 " + texts[15], "4 " + texts[15]
               };
               this.playerCountList = new ScrollList(this, playerCounts, false, false);
               playMusic(0);
               break;
            case 3:
               Main.loadStatus = 4;
               this.topLayout = readResource("top.dat");
               this.bottomLayout = readResource("bottom.dat");
               // File numbers come from levelLayouts for the levelId, e.g. levelId 3 reads
               // tunnel3.dat and goodies3.dat.
               this.tunnelLayout = readResource(
                  new StringBuffer().append("tunnel").append(levelLayouts[this.levelId][0]).append(".dat").toString()
               );
               this.goodiesLayout = readResource(
                  new StringBuffer().append("goodies").append(levelLayouts[this.levelId][1]).append(".dat").toString()
               );
               Main.loadStatus = 44;
               // Every level image goes into the cache first; the sprites below are then built
               // from cached images.
               CachedImage.getOrLoad(resourcePath("amigo"));
               CachedImage.getOrLoad(resourcePath("skaly"));
               CachedImage.getOrLoad(resourcePath("osiolek"));
               CachedImage.getOrLoad(resourcePath("tiles"));
               CachedImage.getOrLoad(resourcePath("sepik"));
               CachedImage.getOrLoad(resourcePath("sep_glowa"));
               CachedImage.getOrLoad(resourcePath("kurz2"));
               CachedImage.getOrLoad(resourcePath("kurz1"));
               CachedImage.getOrLoad(resourcePath("laska"));
               CachedImage.getOrLoad(resourcePath("sep_tulow"));
               CachedImage.getOrLoad(resourcePath("strzalki_plansza"));
               CachedImage.getOrLoad(resourcePath("pustynia"));
               CachedImage.getOrLoad(resourcePath("font_punkty"));
               CachedImage.getOrLoad(resourcePath("wskaznik"));
               CachedImage.getOrLoad(resourcePath("bandito"));
               CachedImage.getOrLoad(resourcePath("kaktus_game"));
               CachedImage.getOrLoad(resourcePath("czaszka"));
               CachedImage.getOrLoad(resourcePath("arrows_tip"));
               CachedImage.getOrLoad(resourcePath("gniazdo"));
               CachedImage.getOrLoad(resourcePath("jajo"));
               CachedImage.getOrLoad(resourcePath("tequila"));
               Main.loadStatus = 5;
               this.desertBg = CachedImage.loadImage(resourcePath("pustynia"));
               this.rocksBg = CachedImage.loadImage(resourcePath("skaly"));
               this.bigFont = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("font_punkty")), 11, 12);
               this.heroSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("amigo")), 30, 35);
               this.heroSprite.setPivot(this.heroSprite.width / 2, this.heroSprite.height / 2);
               this.heroSprite.setClip(15, 15, 1, 1);
               // The pointer sprite exists only in the tutorial and the stick and bandito sprites
               // only on level 2; only those levels dereference them.
               if (this.levelId == 0) {
                  this.pointerSprite = new AnimatedSprite(
                     CachedImage.getOrLoad(resourcePath("strzalki_plansza")), 23, 21
                  );
               }

               this.gaugeSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("wskaznik")));
               this.donkeySprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("osiolek")), 43, 43);
               this.dustLarge = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("kurz2")), 36, 30);
               this.dustSmall = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("kurz1")), 30, 30);
               this.vultureSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sepik")), 35, 28);
               this.nestSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("gniazdo")), 23, 9);
               this.eggSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("jajo")), 9, 11);
               this.tequilaSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("tequila")), 7, 14);
               this.skullSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("czaszka")));
               this.cactusSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("kaktus_game")));
               if (this.levelId == 2) {
                  this.stickSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("laska")), 30, 33);
                  this.banditoSprite = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("bandito")));
               }

               Main.loadStatus = 6;
               this.vultureSprite.setPivot(this.vultureSprite.width / 2, this.vultureSprite.height / 2);
               this.vultureBody = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sep_tulow")));
               this.vultureHead = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("sep_glowa")), 32, 38);
               Main.loadStatus = 7;
               this.arrowTop = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("arrows_tip")), 11, 11);
               this.arrowBottom = new AnimatedSprite(CachedImage.getOrLoad(resourcePath("arrows_tip")), 11, 11);
               this.arrowBottom.setFrame(1);
               Main.loadStatus = 8;
               // These calls create the hit effect and floating text arrays, which tickHitEffects,
               // tickFloatingTexts and renderWorld index without a null check; a value of 0 leaves
               // the text slot free.
               this.spawnDustAtHero(0);
               this.spawnFloatingText(0);
               Main.loadStatus = 9;
               // Builds the maps and objects from the layout bytes and sprites loaded above, so it
               // must come after them.
               this.restartLevel();
               Main.loadStatus = 10;
               // Sky row per levelId, the same table restartLevel uses.
               int[] colorIndices = new int[]{17, 18, 19, 20, 21, 19, 17, 20, 21, 17, 19, 18};
               this.loadLevelColors(colorIndices[this.levelId]);
               // Level music starts nine ticks after the level appears.
               this.delayCounter = 10;
               Main.loadStatus = 11;
               // Pause items: resume, texts[69] (advanceLevel), music, vibration if enabled, and
               // quit to menu.
               if (extendedMenu) {
                  String[] pauseItems = new String[]{
                     texts[68],
                     texts[69],
                     texts[4] + " " + (musicEnabled ? texts[8] : texts[9]),
                     texts[5]
                        + " "
                        + (vibrationEnabled ? texts[8] : texts[9]),
                     texts[70]
                  };
                  this.pauseMenu = new ScrollList(this, pauseItems, false, false);
               } else {
                  String[] pauseItems = new String[]{
                     texts[68],
                     texts[69],
                     texts[4] + " " + (musicEnabled ? texts[8] : texts[9]),
                     texts[70]
                  };
                  this.pauseMenu = new ScrollList(this, pauseItems, false, false);
               }

               Main.loadStatus = 12;
         }

         Main.loadStatus = 13;
         loadProgress = 24;
         // The menu preload keeps the splash up without the opening transition.
         if (this.loadMode != 1) {
            this.fadeOutTransition();
         }

         Main.loadStatus = 14;
         // Switching state last means the loaded fields are all set before tick and render use
         // them.
         this.state = this.loadMode;
         Main.loadStatus = 15;
      } catch (Exception e) {
         // The report gives the exception, the bar value, the name of the last cached image and
         // the step reached.
         Main.err = "lo:"
            + e
            + ", loadProg:"
            + loadProgress
            + ", lasLoad:"
            + ((CachedImage)CachedImage.cache.lastElement()).name
            + ", debugStat:"
            + Main.loadStatus;
      }
   }

   /**
    * Starts the closing transition; render calls startLoad(type) when the squares cover the
    * screen. The type is stored even when another transition is still animating and
    * fadeInTransition ignores the request.
    */
   public final void requestTransition(int type) {
      this.transitionType = type;
      this.fadeInTransition();
   }

   /**
    * Shows the loading screen at once with an empty bar and runs loadState on a new thread.
    */
   public final void startLoad(int mode) {
      loadProgress = 0;
      this.previousState = this.state;
      this.state = 4;
      this.loadMode = mode;
      new Thread(this).start();
   }

   /**
    * Thread body started by startLoad.
    */
   public final void run() {
      // The frame that asked for this load may still be using what the load frees: let it end first.
      synchronized (this) {
      }

      this.loadState();
   }

   /**
    * Draws a grid of rounded squares of side transitionPhase centred in transitionSize cells,
    * moving the phase by 2 per frame; e.g. a 176 by 208 screen with size 30 gets 6 by 7 squares.
    */
   private void drawTransition(Graphics g) {
      g.setColor(180, 180, 255);
      if (this.transitionPhase >= 0 && this.transitionPhase <= this.transitionSize) {
         if (this.transitionFadeIn) {
            this.transitionPhase -= 2;
         } else {
            this.transitionPhase += 2;
         }

         // One extra column and row cover the partial cells at the right and bottom edges.
         int columns = screenWidth / this.transitionSize + 1;
         int rows = screenHeight / this.transitionSize + 1;

         for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
               g.fillRoundRect(
                  this.transitionSize / 2 + col * this.transitionSize - this.transitionPhase / 2,
                  this.transitionSize / 2 + row * this.transitionSize - this.transitionPhase / 2,
                  this.transitionPhase,
                  this.transitionPhase,
                  12,
                  12
               );
            }
         }

         return;
      }

      if (!this.transitionFadeIn) {
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Starts the opening animation from full size, unless an animation is already running.
    */
   private void fadeOutTransition() {
      if (this.transitionPhase < 0 || this.transitionPhase > this.transitionSize) {
         this.transitionPhase = this.transitionSize;
         this.transitionFadeIn = true;
      }
   }

   /**
    * Starts the closing animation from 0, unless an animation is already running.
    */
   private void fadeInTransition() {
      if (this.transitionPhase < 0 || this.transitionPhase > this.transitionSize) {
         this.transitionPhase = 0;
         this.transitionFadeIn = false;
      }
   }

   /**
    * Splits text into lines narrower than maxWidth, breaking at spaces and newlines, and cutting
    * by characters when no whole word fits. Example with 5 px characters and maxWidth 60: "Hello
    * world foo" gives "Hello world" (55 px, while adding "foo" reaches 75) and then "foo". It also
    * sets lineWidth, even for callers that do not keep the result.
    */
   public final String[] wrapText(String text, int maxWidth) {
      this.lineWidth = maxWidth;
      String source = new String(text);
      int start = 0;
      Vector lines = new Vector();

      while (start != -1) {
         // Leading spaces of each line are skipped.
         while (start < source.length() && source.charAt(start) == ' ') {
            start++;
            if (start >= source.length()) {
               break;
            }
         }

         int next = -1;
         String line = null;

         // Grows the candidate one word at a time: each pass looks for the nearer of the next
         // space and newline, and end++ moves past the break just found.
         for (int end = start; end >= start; end++) {
            boolean newline = false;
            int newlineIndex = source.indexOf('\n', end);
            int spaceIndex = source.indexOf(' ', end);
            // A space is used unless a newline comes first; with neither left, end becomes -1 and
            // the candidate is the rest of the text.
            if (newlineIndex == -1 || spaceIndex != -1 && (spaceIndex == -1 || newlineIndex >= spaceIndex)) {
               end = spaceIndex;
            } else {
               end = newlineIndex;
               newline = true;
            }

            String candidate;
            if (end == -1) {
               candidate = source.substring(start);
            } else {
               candidate = source.substring(start, end);
            }

            // Width must stay strictly below maxWidth; the first candidate that is too wide ends
            // the search and keeps the previous line.
            if (this.font.stringWidth(candidate) >= maxWidth) {
               break;
            }

            line = candidate;
            next = end;
            // A newline is consumed and ends the line even when more would fit.
            if (newline) {
               next++;
            }

            if (end == -1 || newline) {
               break;
            }
         }

         if (line == null) {
            // No whole word fits: cut the text at the last character that fits.
            int width = 0;

            int end;
            for (end = start; end < source.length(); end++) {
               int charWidth = this.font.charWidth(source.charAt(end));
               if (width + charWidth >= maxWidth) {
                  break;
               }

               width += charWidth;
            }

            lines.addElement(source.substring(start, end));
            start = end;
         } else {
            lines.addElement(line);
            // next is -1 after the last piece of text, which ends the outer loop.
            start = next;
         }
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Replaces the shared lines used by the text panel, the reset prompt and the message bar.
    */
   private void setWrappedText(String text, int maxWidth) {
      this.wrappedLines = this.wrapText(text, maxWidth);
   }

   /**
    * Draws up to lineCount wrapped lines from firstLine, one font height apart; firstLine is
    * clamped into the array, so an index past the end shows the last line.
    */
   public final void drawTextLines(
      Graphics g,
      int x,
      int y,
      int firstLine,
      int lineCount,
      int offsetX,
      int offsetY,
      int anchor
   ) {
      g.setFont(this.font);
      int drawX = x + offsetX;
      int drawY = y + offsetY;
      if (this.wrappedLines != null) {
         // Right and centred anchors are measured from the width used at wrapping time.
         if (anchor == Graphics.RIGHT) {
            drawX += this.lineWidth;
         } else if (anchor == Graphics.HCENTER) {
            drawX += this.lineWidth / 2;
         }

         if (firstLine > this.wrappedLines.length - 1) {
            firstLine = this.wrappedLines.length - 1;
         }

         if (firstLine < 0) {
            firstLine = 0;
         }

         for (int i = firstLine; i < Math.min(this.wrappedLines.length, firstLine + lineCount); i++) {
            g.drawString(this.wrappedLines[i], drawX, drawY + (i - firstLine) * this.font.getHeight(), Graphics.TOP | anchor);
         }
      }
   }

   /**
    * Draws as many lines as fit in boxHeight and records that count in visibleLines; e.g. 87 px
    * with a 13 px font gives 6 lines.
    */
   public final void drawTextBox(
      Graphics g,
      int x,
      int y,
      int firstLine,
      int boxHeight,
      int offsetX,
      int offsetY,
      int anchor
   ) {
      int lineCount = boxHeight / this.font.getHeight();
      this.visibleLines = lineCount;
      this.drawTextLines(g, x, y, firstLine, lineCount, offsetX, offsetY, anchor);
   }

   /**
    * Starts the lines half the box's line count minus half the text's line count down; e.g. 87 px,
    * 13 px lines and 2 lines of text give 3 - 1 = 2, so 26 px down. That offset is stored in
    * visibleLines.
    */
   public final void drawTextCentered(Graphics g, int x, int y, int boxHeight) {
      if (this.wrappedLines != null) {
         int lineHeight = this.font.getHeight();
         int topLine = boxHeight / lineHeight / 2 - this.wrappedLines.length / 2;
         this.visibleLines = topLine;
         this.drawTextLines(g, x, y + topLine * lineHeight, 0, this.wrappedLines.length, 0, 0, Graphics.HCENTER);
      }
   }

   /**
    * Returns the glyph frame for each of fifteen character codes above 127; -1 sends any other
    * code through the plain ASCII mapping.
    */
   public final int mapAccentedChar(int code) {
      switch (code) {
         case 225:
            return 2;
         case 233:
            return 3;
         case 237:
            return 4;
         case 243:
            return 59;
         case 250:
            return 61;
         case 253:
            return 5;
         case 269:
            return 6;
         case 271:
            return 62;
         case 283:
            return 8;
         case 328:
            return 60;
         case 345:
            return 29;
         case 353:
            return 9;
         case 357:
            return 63;
         case 367:
            return 30;
         case 382:
            return 28;
         default:
            return -1;
      }
   }

   /**
    * Draws text with the bitmap fonts: digits mode uses bigFont for 0 to 9 only, otherwise
    * charFont with 64 frames. Nothing is drawn when the needed font has not been loaded.
    */
   public final void drawBitmapText(
      Graphics g,
      String text,
      int x,
      int y,
      boolean digits,
      int anchor
   ) {
      if (this.charFont != null || digits) {
         if (this.bigFont != null || !digits) {
            AnimatedSprite glyphs = digits ? this.bigFont : this.charFont;
            // Width counts every character plus 1 px gaps, e.g. "AB" in 5 px glyphs is 11 px;
            // skipped characters are counted but take no space when drawn.
            int textWidth = text.length() * glyphs.width + text.length() - 1;
            int drawX = x;
            if (anchor == Graphics.RIGHT) {
               drawX = x - textWidth;
            }

            if (anchor == Graphics.HCENTER) {
               drawX = x - textWidth / 2;
            }

            for (int i = 0; i < text.length(); i++) {
               int glyph = text.charAt(i);
               if (digits) {
                  glyph -= 48;
                  if (glyph < 0 || glyph > 9) {
                     continue;
                  }
               } else {
                  // Lower case becomes upper case, then 32 is subtracted, so space is frame 0 and
                  // 'A' (65) frame 33.
                  if (glyph >= 97 && glyph <= 122) {
                     glyph -= 32;
                  }

                  int mapped;
                  if ((mapped = this.mapAccentedChar(glyph)) == -1) {
                     glyph -= 32;
                  } else {
                     glyph = mapped;
                  }

                  // Characters outside frames 0 to 63 are skipped.
                  if (glyph < 0 || glyph > 63) {
                     continue;
                  }
               }

               glyphs.setPosition(drawX, y);
               glyphs.setFrame(glyph);
               glyphs.paint(g);
               drawX += glyphs.width + 1;
            }
         }
      }
   }

   /**
    * Both ends are included: textRange(0, 5) returns six strings.
    */
   public static final String[] textRange(int first, int last) {
      String[] result = new String[last - first + 1];

      for (int i = 0; i < result.length; i++) {
         result[i] = texts[i + first];
      }

      return result;
   }

   /**
    * Splits at each single-character separator; "a|b|" gives [a, b], "a|b" also gives [a, b], and
    * text without any separator, "abc" or "", gives an empty Vector.
    */
   public static final Vector splitString(String text, String separator) {
      Vector parts = new Vector();
      int start = 0;
      int index = text.indexOf(separator);

      while (index >= 0 && start < text.length()) {
         parts.addElement(text.substring(start, index));
         start = index + 1;
         if ((index = text.indexOf(separator, start)) == -1) {
            index = text.length();
         }
      }

      return parts;
   }

   /**
    * Record ids start at 1, so index n lives in record n + 1; when the store has fewer records the
    * value is appended as the next record instead. Store errors are ignored.
    */
   public static final void saveRecord(String value, int index) {
      try {
         RecordStore store;
         int count = (store = RecordStore.openRecordStore("data", true)).getNumRecords();
         byte[] bytes = value.getBytes();
         if (index + 1 > count) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(index + 1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
   }

   /**
    * Returns null when record index + 1 does not exist or the store fails.
    */
   public static final String readRecord(int index) {
      String value = null;
      System.out.println("rms read index: " + index);

      try {
         RecordStore store;
         if (index + 1 <= (store = RecordStore.openRecordStore("data", true)).getNumRecords()) {
            byte[] record;
            if ((record = store.getRecord(index + 1)) != null) {
               value = new String(record);
            }
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      return value;
   }

   /**
    * True when no music setting (record 0) has been stored yet.
    */
   public static final boolean isFirstRun() {
      return readRecord(0) == null;
   }

   /**
    * Returns 0 to max inclusive: the remainder of nextInt by max + 1, made non-negative.
    */
   public static final int randomInt(int max) {
      return Math.abs(random.nextInt() % (max + 1));
   }

   /**
    * Returns min to max inclusive, e.g. (1, 30) gives 1 to 30.
    */
   public static final int randomInt(int min, int max) {
      return randomInt(max - min) + min;
   }

   /**
    * Reads a resource from the device folder into a byte array; any failure, a missing resource
    * included, returns null.
    */
   public static final byte[] readResource(String name) {
      System.out.println("ladowanie read from jar: " + name);
      InputStream input = null;

      try {
         input = name.getClass()
            .getResourceAsStream(
               new StringBuffer().append(devicePath()).append("/").append(name).toString()
            );
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         int b;
         // Copies one byte at a time until end of stream.
         while ((b = input.read()) != -1) {
            output.write(b);
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         try {
            input.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Builds devicePath() + "/" + name + "_s40", e.g. "tiles" becomes devicePath() + "/tiles_s40".
    */
   public static final String resourcePath(String name) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(devicePath());
      buffer.append(new StringBuffer().append("/").append(name).toString());
      buffer.append("_s40");
      return buffer.toString();
   }

   /**
    * Root folder of the resources; every resource and music path starts with it.
    */
   public static final String devicePath() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("/");
      buffer.append("nokia_7600");
      return buffer.toString();
   }

   /**
    * Stops the current sample first and plays the chosen one with a loop count of 15; returns
    * false when the stop or the start fails.
    */
   public static final boolean playSample(int index, int loops) {
      if (stopSample()) {
         try {
            samplePlayers[index].realize();
            samplePlayers[index].prefetch();
            samplePlayers[index].setLoopCount(15);
            samplePlayers[index].start();
            currentSample = samplePlayers[index];
            return true;
         } catch (MediaException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Stops and frees the current sample; returns false only when that throws, and leaves
    * currentSample set in that case.
    */
   public static final boolean stopSample() {
      if (currentSample != null) {
         try {
            currentSample.stop();
            currentSample.deallocate();
            currentSample = null;
         } catch (MediaException e) {
            return false;
         }
      }

      return true;
   }

   /**
    * Plays a track, where -1 means the last track chosen; the choice is remembered even when music
    * is off, so enabling it later plays the right track.
    */
   public static final void playMusic(int track) {
      if (track == -1) {
         track = currentTrack;
      }

      currentTrack = track;
      if (musicEnabled) {
         // The old player is stopped and freed before a new one is made, so one player exists at a
         // time.
         stopMusic(true);
         if (useSampledPlayers) {
            playSample(track, 1);
            return;
         }

         // Tracks 0 to 3 map to the four MIDI files in the device folder.
         String[] files = new String[]{"bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid"};

         try {
            InputStream stream = files.getClass()
               .getResourceAsStream(
                  new StringBuffer().append(devicePath()).append("/").append(files[track]).toString()
               );
            midiPlayer = Manager.createPlayer(stream, "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            // The listener lets playerUpdate restart the track when it ends.
            midiPlayer.addPlayerListener(instance);
            ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(musicVolume);
            midiPlayer.start();
         } catch (Exception e) {
            Main.errSound = "playERR " + e;
         }
      }
   }

   /**
    * Loops the music: END_OF_MEDIA restarts the current track unless stopMusic asked for it to be
    * ignored.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      try {
         // STOPPED returns before the flag is cleared, so the stop itself does not use up the
         // suppression.
         if (event == STOPPED) {
            return;
         }

         if (event == END_OF_MEDIA && !suppressEndEvent) {
            stopMusic(true);
            playMusic(-1);
         }

         suppressEndEvent = false;
      } catch (Exception e) {
         Main.errSound = "playUpdERR " + e;
      }
   }

   /**
    * Stops whichever player kind is active; suppressEnd decides whether the next END_OF_MEDIA is
    * ignored.
    */
   public static final void stopMusic(boolean suppressEnd) {
      suppressEndEvent = suppressEnd;
      if (useSampledPlayers) {
         stopSample();
      } else {
         try {
            if (midiPlayer != null) {
               midiPlayer.stop();
               midiPlayer.deallocate();
               midiPlayer = null;
            }
         } catch (Exception e) {
            Main.errSound = "playStopERR " + e;
         }
      }
   }

   /**
    * Starts a vibration of the given length in ms through DeviceControl when enabled; failures are
    * ignored.
    */
   public static final void vibrate(int duration) {
      try {
         if (vibrationEnabled) {
            DeviceControl.startVibra(1, duration);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Rebuilds the three tile maps from the stored layouts and fills the objects table from the
    * goodies grid, then sets levelReady. It can run again on restart, because loadTileLayout
    * leaves the layout bytes in the same form it reads them.
    */
   private void buildLevel() {
      this.topMap = null;
      this.tunnelMap = null;
      this.bottomMap = null;
      this.topMap = new TileMap(40, 23, CachedImage.getOrLoad(resourcePath("tiles")), this.tileWidth, this.tileHeight);
      this.loadTileLayout(this.topMap, this.topLayout, 40, 23, 1000, 1000);
      this.tunnelMap = new TileMap(12, 80, CachedImage.getOrLoad(resourcePath("tiles")), this.tileWidth, this.tileHeight);
      this.loadTileLayout(this.tunnelMap, this.tunnelLayout, 12, 80, 1000, 1000);
      // Each map starts where the one above it ends: top, tunnel, then bottom.
      this.topX = this.layoutX;
      this.topY = this.layoutY + this.topMap.height;
      this.bottomX = this.topX;
      this.bottomY = this.topY + this.tunnelMap.height;
      this.bottomMap = new TileMap(12, 9, CachedImage.getOrLoad(resourcePath("tiles")), this.tileWidth, this.tileHeight);
      this.loadTileLayout(this.bottomMap, this.bottomLayout, 12, 9, 1000, 1000);
      // Slots needed: one per nonzero goodies byte, two for byte 32, one more on levels 4 and 7
      // and another on level 4, and the +1 below for the fixed type-27 object.
      int count = 0;

      for (int i = 0; i < this.goodiesLayout.length; i++) {
         if (this.goodiesLayout[i] != 0) {
            count++;
         }

         // A nest with an egg takes two slots.
         if (this.goodiesLayout[i] == 32) {
            count++;
         }
      }

      if (this.levelId == 7 || this.levelId == 4) {
         count++;
      }

      if (this.levelId == 4) {
         count++;
      }

      this.objects = new int[count + 1][5];
      int slot = 0;

      // Goodies bytes sit on a 12-column grid of tiles from (topX, topY); e.g. byte 25 is column
      // 1, row 2, so x = 16 + topX and y = 32 + topY with 16 px tiles.
      for (int i = 0; i < this.goodiesLayout.length; i++) {
         if (this.goodiesLayout[i] != 0) {
            // Byte 32 becomes an egg (type 31) 10 px right and 6 px up of the cell, followed by a
            // nest (type 25) on the cell.
            if (this.goodiesLayout[i] == 32) {
               this.objects[slot][3] = 31;
               this.objects[slot][0] = i % 12 * this.tileWidth + this.topX + 10;
               this.objects[slot++][1] = i / 12 * this.tileHeight + this.topY - 6;
               this.objects[slot][3] = 25;
            } else {
               this.objects[slot][3] = this.goodiesLayout[i];
               // Types 33 and 29 start with [2] = 1, the state updateObjects expects at first.
               if (this.goodiesLayout[i] == 33) {
                  this.objects[slot][2] = 1;
               }

               if (this.goodiesLayout[i] == 29) {
                  this.objects[slot][2] = 1;
               }
            }

            this.objects[slot][0] = i % 12 * this.tileWidth + this.topX;
            this.objects[slot++][1] = i / 12 * this.tileHeight + this.topY;
         }
      }

      // A type-27 object is always added at column 1, seven rows above the tunnel top.
      this.objects[slot][3] = 27;
      this.objects[slot][0] = 1 * this.tileWidth + this.topX;
      this.objects[slot++][1] = -7 * this.tileHeight + this.topY;
      // On level 7 the last slot is the egg handled apart from the other objects; its [4] decides
      // where renderWorld draws it.
      if (this.levelId == 7) {
         this.objects[slot][3] = 31;
      }

      // On level 4 the second-to-last slot is an egg waiting with [4] = -1 and the last slot a
      // type-29 object at the same spot.
      if (this.levelId == 4) {
         this.objects[slot][3] = 31;
         this.objects[slot][4] = -1;
         this.objects[slot][0] = 5 * this.tileWidth + this.topX + this.tileWidth / 2;
         this.objects[slot++][1] = -8 * this.tileHeight + this.topY;
         this.objects[slot][3] = 29;
         this.objects[slot][0] = 5 * this.tileWidth + this.topX;
         this.objects[slot][1] = -8 * this.tileHeight + this.topY;
      }

      System.gc();
      this.levelReady = true;
   }

   /**
    * Ends an attempt: with a reward it adds the score, unlocks the next stage and loads the menu
    * or level 11; without one it restarts the level.
    */
   private void advanceLevel() {
      if (rewardPending) {
         addScore(this.hero.score);
         rewardPending = false;
         // Stage levelIndex + 1 is unlocked; level 11 instead records its completion in record 5.
         if (this.levelId != 11) {
            achievementFlags[this.levelIndex + 1] = true;
            saveAchievements();
         } else {
            saveRecord("true", 5);
         }

         // The menu will reopen sliding in on the stage list.
         this.scrollSpeed = -1;
         this.menuMode = 3;
         // A total above 7000 with level 11 not yet finished ("false" in record 5) goes straight
         // to level 11.
         if (score > 7000 && readRecord(5).compareTo("false") == 0) {
            this.levelId = 11;
            this.startLoad(3);
         } else {
            this.startLoad(2);
         }
      } else {
         this.restartLevel();
      }

      this.donkeySprite.setFrame(0);
   }

   /**
    * Resets the attempt's flags, script stage, maps, objects, hero, trail and effects; exceptions
    * are swallowed, so a failure leaves the level partly reset.
    */
   private void restartLevel() {
      try {
         int[] colorIndices = new int[]{17, 18, 19, 20, 21, 19, 17, 20, 21, 17, 19, 18};
         this.loadLevelColors(colorIndices[this.levelId]);
         this.hasEnergy = true;
         this.targetHit = false;
         this.objectiveDone = false;
         if (this.levelId == 0) {
            this.showHint = false;
         }

         this.heroSprite.setFrame(0);
         this.stage = 0;
         // Rebuilding also restores every object to its starting state.
         this.buildLevel();
         this.hero.reset();
         this.trail.disableTrail();
         this.clearFloatingTexts();
         this.clearHitEffects();
         rewardPending = false;
         this.goodiesHighlighted = false;
         this.controlsEnabled = true;
      } catch (Exception e) {
      }
   }

   /**
    * Dust at a random point within spread / 2 of the hero, e.g. spread 40 gives offsets from -20
    * to 20.
    */
   private void spawnRandomBurst(int spread, int kind) {
      this.addHitEffect(
         this.hero.getScreenX() + randomInt(spread) - spread / 2,
         this.hero.getScreenY() + randomInt(spread) - spread / 2,
         kind
      );
   }

   private void spawnDustAtHero(int kind) {
      this.addHitEffect(this.hero.getScreenX(), this.hero.getScreenY(), kind);
   }

   /**
    * Puts a dust effect with a 6-tick timer in the first free slot and drops it when all ten are
    * busy.
    */
   private void addHitEffect(int x, int y, int kind) {
      // Vibrates except while the hero is in state 2 with negative speedY.
      if (Hero.state != 2 || Hero.speedY >= 0) {
         vibrate(100);
      }

      if (this.hitEffects == null) {
         this.hitEffects = new int[10][4];
      }

      for (int i = 0; i < 10; i++) {
         if (this.hitEffects[i][2] == 0) {
            this.hitEffects[i][0] = x;
            this.hitEffects[i][1] = y;
            this.hitEffects[i][2] = 6;
            this.hitEffects[i][3] = kind;
            return;
         }
      }
   }

   private void clearHitEffects() {
      if (this.hitEffects != null) {
         for (int i = 0; i < 10; i++) {
            this.hitEffects[i][2] = 0;
         }
      }
   }

   /**
    * Counts down every active effect; renderWorld draws it from timer 6 down to 2.
    */
   private void tickHitEffects() {
      for (int i = 0; i < 10; i++) {
         if (this.hitEffects[i][2] > 0) {
            this.hitEffects[i][2]--;
         }
      }
   }

   private void clearFloatingTexts() {
      if (this.floatingTexts != null) {
         for (int i = 0; i < 10; i++) {
            this.floatingTexts[i][2] = 0;
         }
      }
   }

   private void spawnFloatingText(int value) {
      this.addFloatingText(
         this.heroSprite.x + randomInt(10) - 5, this.heroSprite.y + randomInt(10) - 5, value
      );
   }

   /**
    * Puts a rising number in the first free slot; a value of 0 would leave the slot looking free.
    */
   private void addFloatingText(int x, int y, int value) {
      if (this.floatingTexts == null) {
         this.floatingTexts = new int[10][3];
      }

      for (int i = 0; i < 10; i++) {
         if (this.floatingTexts[i][2] == 0) {
            this.floatingTexts[i][0] = x;
            this.floatingTexts[i][1] = y;
            this.floatingTexts[i][2] = value;
            return;
         }
      }
   }

   /**
    * Numbers rise 4 px per tick and are freed once at or above y = -10.
    */
   private void tickFloatingTexts() {
      for (int i = 0; i < 10; i++) {
         if (this.floatingTexts[i][2] != 0) {
            if (this.floatingTexts[i][1] > -10) {
               this.floatingTexts[i][1] -= 4;
            } else {
               this.floatingTexts[i][2] = 0;
            }
         }
      }
   }

   /**
    * Runs contact checks for every object near the hero, then moves or animates each object by its
    * type; [3] selects the type.
    */
   private void updateObjects() {
      // On levels 4 and 7 the last slot is left out of these checks and moves.
      for (int i = 0; i < this.objects.length - (this.levelId != 7 && this.levelId != 4 ? 0 : 1); i++) {
         // Contact means within 20 px across and 17 px down of the hero's world point; e.g. hero
         // at (0, 100) with 30 px sprite width touches an object at (118, 280).
         if (Math.abs(this.hero.getScreenX() - 25 - this.objects[i][0] + 64 + 64 + this.heroSprite.width / 2) < 20
            && Math.abs(this.hero.getScreenY() - 24 - this.objects[i][1] + 204) < 17) {
            switch (this.objects[i][3]) {
               case 25:
                  // On level 7 the nest receives the egg: touching it in hero state 1 loses the
                  // egg, a state-2 arrival slower than 80 places it on the nest, a faster one
                  // knocks the nest away.
                  if (this.levelId == 7) {
                     if (Hero.state == 1) {
                        this.objects[this.objects.length - 1][4] = -1000;
                        this.spawnDustAtHero(1);
                        this.objectiveDone = true;
                     }

                     if (Hero.state == 2
                        && this.objects[this.objects.length - 1][4] == 0
                        && !this.hero.crashed) {
                        if (Hero.speedY < 80) {
                           this.objects[this.objects.length - 1][4] = 1;
                           this.spawnFloatingText(this.hero.collect(31));
                           this.targetHit = true;
                           this.objects[this.objects.length - 1][0] = this.objects[i][0] + 7;
                           this.objects[this.objects.length - 1][1] = this.objects[i][1] - 7;
                        } else {
                           this.objects[i][0] = -1000;
                           this.spawnDustAtHero(1);
                           this.objectiveDone = true;
                        }
                     }
                  }
                  break;
               case 27:
                  // A type-27 object hits at most once per 9 ticks: [4] becomes 10 and counts down
                  // to 1 before the next hit; level 3 counts any with [4] > 0 as touched.
                  if (this.objects[i][4] < 2) {
                     this.spawnFloatingText(this.hero.collect(27));
                     this.hero.penalize(27);
                     this.spawnDustAtHero(1);
                     vibrate(100);
                     this.objects[i][4] = 10;
                     this.hero.resetVelocity();
                  }
                  break;
               case 28:
               case 29:
                  // Types 28 and 29 are knocked once into frame 5, then drift away 4 px right and
                  // down per tick.
                  if (this.objects[i][2] != 5) {
                     this.objects[i][2] = 5;
                     this.hero.penalize(28);
                     this.spawnFloatingText(this.hero.collect(28));
                     this.spawnDustAtHero(1);
                  }
                  break;
               case 30:
                  // Collected items move off screen to -1000 and keep [4] = 1 for the level-8
                  // count.
                  this.objects[i][0] = -1000;
                  this.objects[i][1] = -1000;
                  this.objects[i][4] = 1;
                  this.spawnFloatingText(this.hero.collect(30));
                  this.hero.penalize(30);
                  this.spawnDustAtHero(1);
                  break;
               case 31:
                  // On level 4 the egg is caught only while falling ([4] == 0), and then follows
                  // the hero.
                  if (this.levelId == 4) {
                     if (this.objects[i][4] == 0) {
                        this.objects[i][4] = 1;
                        this.spawnFloatingText(this.hero.collect(31));
                        this.targetHit = true;
                     }
                  } else if (this.levelId == 6) {
                     // On level 6 touching the egg in hero state 1 destroys it; a state-2 arrival
                     // slower than 80 catches it, a faster one breaks it.
                     if (Hero.state == 1) {
                        this.objects[i][4] = -1000;
                        this.spawnDustAtHero(1);
                        this.objectiveDone = true;
                     } else if (Hero.state == 2
                        && this.objects[i][4] == 0
                        && !this.hero.crashed) {
                        if (Hero.speedY < 80) {
                           this.objects[i][4] = 1;
                           this.spawnFloatingText(this.hero.collect(31));
                           this.targetHit = true;
                        } else {
                           this.objects[i][4] = -1000;
                           this.spawnDustAtHero(1);
                           this.objectiveDone = true;
                        }
                     }
                  }
                  break;
               case 33:
                  // Picked up only by a slow state-2 touch (speedY < 34) while [2] is 1; [2] = 0
                  // then keeps it at the hero and sets the reward.
                  if (Hero.state == 2
                     && this.objects[i][2] == 1
                     && Hero.speedY < 34
                     && !this.hero.crashed) {
                     this.objects[i][2] = 0;
                     rewardPending = true;
                     this.spawnFloatingText(this.hero.collect(33));
                  }
                  break;
               case 35:
                  // On level 10 during stage 1, a slow state-2 touch starts the object walking and
                  // wins; any other touch makes speedY negative and fails the level after the
                  // cooldown.
                  if (this.levelId == 10
                     && this.objects[i][4] == 0
                     && this.stage == 1) {
                     if (Hero.state == 2
                        && Hero.speedY < 100
                        && !this.hero.crashed) {
                        this.objects[i][4] = 1;
                        this.stage = 2;
                        rewardPending = true;
                     } else {
                        Hero.speedY = -Math.abs(Hero.speedY);
                        this.spawnDustAtHero(0);
                        this.stage = 3;
                        cooldown = 50;
                     }
                  }
                  break;
               default:
                  break;
            }
         }

         switch (this.objects[i][3]) {
            case 27:
               // Counts the hit delay down to 1, where the object can be hit again.
               if (this.objects[i][4] > 1) {
                  this.objects[i][4]--;
               }
               break;
            case 28:
               if (this.objects[i][2] == 5) {
                  this.objects[i][0] += 4;
                  this.objects[i][1] += 4;
               }
               break;
            case 29:
               if (this.objects[i][2] == 5) {
                  this.objects[i][0] += 4;
                  this.objects[i][1] += 4;
               } else {
                  // Walk back and forth between x 64 and 192, alternating two frames per direction.
                  switch (this.objects[i][2]) {
                     // Walks between x 64 and 192 in 2 px steps, frames 1 and 2 going left and 3
                     // and 4 going right, turning at either end.
                     case 1:
                        if (this.objects[i][0] > 64) {
                           this.objects[i][2]++;
                           this.objects[i][0] -= 2;
                        } else {
                           this.objects[i][2] = 4;
                        }
                        break;
                     case 2:
                        this.objects[i][2] = 1;
                        this.objects[i][0] -= 2;
                        break;
                     case 3:
                        this.objects[i][2]++;
                        this.objects[i][0] += 2;
                        break;
                     case 4:
                        if (this.objects[i][0] < 192) {
                           this.objects[i][2] = 3;
                           this.objects[i][0] += 2;
                        } else {
                           this.objects[i][2] = 1;
                        }
                  }
               }
               break;
            case 31:
               if (this.levelId == 4) {
                  // A falling egg drops 5 px per tick; past bottomY it bursts into dust and is
                  // removed, which counts as the objective being lost.
                  if (this.objects[i][4] == 0) {
                     this.objects[i][1] += 5;
                     if (this.objects[i][1] > this.bottomY) {
                        this.addHitEffect(this.objects[i][0], this.objects[i][1], 2);
                        this.objects[i][4] = -1000;
                        this.objectiveDone = true;
                     }
                  } else if (this.objects[i][4] == 1) {
                     // A caught egg follows the hero, drawn 10 px right of the sprite's left edge.
                     this.objects[i][0] = this.hero.getScreenX() + 64 + 64 - this.heroSprite.width / 2 + 10;
                     this.objects[i][1] = this.hero.getScreenY() + 204 - 8;
                  }
               } else if (this.levelId == 6 && this.objects[i][4] == 1) {
                  this.objects[i][0] = this.hero.getScreenX() + 64 + 64 - this.heroSprite.width / 2 + 10;
                  this.objects[i][1] = this.hero.getScreenY() + 204 - 4;
               }
               break;
            case 33:
               if (this.objects[i][2] == 0) {
                  this.objects[i][0] = this.hero.getScreenX() + 64 + 64 - this.heroSprite.width / 2;
                  this.objects[i][1] = this.hero.getScreenY() + 204 - 4;
               }
               break;
            case 35:
               // A walking type-35 object moves left 2 px per tick, cycling frames 1 to 3; passing
               // topX moves the level-10 script from stage 4 to 5.
               if (this.objects[i][4] == 1) {
                  this.objects[i][2] = (int)(frameTick % 3L) + 1;
                  this.objects[i][0] -= 2;
                  if (this.objects[i][0] < this.topX) {
                     this.objects[i][4] = 2;
                     this.stage++;
                  }
               }
               break;
            default:
               break;
         }
      }

      // The last level-4 object alternates frames 1 and 2 each tick.
      if (this.levelId == 4) {
         this.objects[this.objects.length - 1][2] = (int)(frameTick % 2L + 1L);
      }
   }

   /**
    * Copies a row-major layout into the map cell by cell; tile 20 counts as empty and is written
    * back as 0, then the map is placed at the given origin until renderWorld moves it.
    */
   private void loadTileLayout(TileMap map, byte[] layout, int columns, int rows, int originX, int originY) {
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < columns; col++) {
            if (layout[row * columns + col] == 20) {
               layout[row * columns + col] = 0;
            }

            map.setCell(col, row, layout[row * columns + col]);
         }
      }

      map.setPosition(originX, originY);
   }

   /**
    * Loads one row of levelColors for drawSkyGradient.
    */
   private void loadLevelColors(int index) {
      this.skyR = this.levelColors[index][0];
      this.skyG = this.levelColors[index][1];
      this.skyB = this.levelColors[index][2];
      this.skyStrength = this.levelColors[index][3];
   }

   /**
    * Draws 128 bands 2 px high. A channel in mode 2 stays at strength, mode 1 falls from it and
    * any other mode rises from 0, by twice the row up to strength. E.g. mode 1, strength 255, row
    * 10 gives 235.
    */
   private void drawSkyGradient(Graphics g, int offset) {
      int height = screenHeight;

      for (int row = 0; row < 128; row++) {
         int y;
         // The whole gradient shifts by (offset + 64) * (256 - height) / 25600 px, and bands
         // outside the screen are skipped.
         if ((y = (row << 1) + (offset + 64) * (256 - height) / 25600) > -2 && y < height) {
            g.setColor(
               this.skyR == 2
                  ? this.skyStrength
                  : (this.skyR == 1 ? 1 : 0) * this.skyStrength
                     + (this.skyR == 1 ? -1 : 1) * ((row < this.skyStrength ? row : this.skyStrength) << 1),
               this.skyG == 2
                  ? this.skyStrength
                  : (this.skyG == 1 ? 1 : 0) * this.skyStrength
                     + (this.skyG == 1 ? -1 : 1) * ((row < this.skyStrength ? row : this.skyStrength) << 1),
               this.skyB == 2
                  ? this.skyStrength
                  : (this.skyB == 1 ? 1 : 0) * this.skyStrength
                     + (this.skyB == 1 ? -1 : 1) * ((row < this.skyStrength ? row : this.skyStrength) << 1)
            );
            g.fillRect(0, y, screenWidth, 2);
         }
      }
   }

   /**
    * Draws a level: eases the camera towards the target, then draws sky, desert, maps, objects,
    * hero, rope or trail, effects, score, energy bar and tutorial pointers.
    */
   private void renderWorld(Graphics g, int targetX, int targetY) {
      if (!this.levelReady) {
         return;
      }

      // Deep in the tunnel, or in hero states 1 and 2, the camera x centres on the tunnel instead
      // of following the hero.
      if (this.cameraY + this.horizonY < -20 || Hero.state == 1 || Hero.state == 2) {
         targetX = -64;
         targetX += 8;
         if (this.tunnelMap.width > screenWidth) {
            targetX = -56 - (this.tunnelMap.width - screenWidth) / 2;
         }
      }

      // States 0 and 4 keep the hero half a screen lower, states 1 and 3 20 px lower.
      if (Hero.state != 0 && Hero.state != 4) {
         if (Hero.state == 1 || Hero.state == 3) {
            targetY += 20;
         }
      } else {
         targetY += screenHeight / 2;
      }

      // Ease the camera towards the target.
      if (Hero.state != 2 || Hero.speedY >= 0) {
         // Moves an eighth of the distance per frame, e.g. 100 towards -100 gives (700 - 100) >> 3
         // = 75; in state 2 with negative speedY the camera holds still.
         this.cameraY = this.cameraY * 7 + targetY >> 3;
         this.cameraX = this.cameraX * 7 + targetX >> 3;
      }

      int camY = this.cameraY;
      int camX = this.cameraX;
      // The view is not allowed to move below the tunnel's end, whatever the camera says.
      int offsetY = Math.max(camY, -this.tunnelMap.height - 204 - 160 + screenHeight);
      this.drawSkyGradient(g, offsetY);
      int tiles = screenWidth % this.desertBg.width == 0
            ? screenWidth / this.desertBg.width
            : screenWidth / this.desertBg.width + 1;

      for (int i = 0; i < tiles; i++) {
         // The desert moves only 1/32 of the vertical offset, as a far layer.
         this.desertBg.draw(g, i * this.desertBg.width, screenHeight + 10 + offsetY / 32);
      }

      this.rocksBg.draw(
         g, screenWidth - this.rocksBg.width, screenHeight + 10 - this.rocksBg.height + 2 + offsetY / 32
      );
      this.topMap.setPosition(this.layoutX + camX, this.layoutY + offsetY);
      this.topMap.paint(g);
      this.tunnelMap.setPosition(this.topX + camX, this.topY + offsetY);
      this.tunnelMap.paint(g);
      // The bottom map is placed at its screen position here but not painted; checkPickup's
      // collision uses that position.
      this.bottomMap.setPosition(this.bottomX + camX, this.bottomY + offsetY);

      // On level 7 the last object, the egg, is drawn on its own after the hero.
      for (int i = 0; i < this.objects.length - (this.levelId == 7 ? 1 : 0); i++) {
         AnimatedSprite sprite;
         switch (this.objects[i][3]) {
            case 25:
               sprite = this.nestSprite;
               break;
            case 26:
               sprite = this.skullSprite;
               break;
            case 27:
               sprite = this.cactusSprite;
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

         sprite.setPosition(
            this.objects[i][0] + camX, this.objects[i][1] + offsetY
         );
         sprite.setTransform(0);
         sprite.setFrame(this.objects[i][2]);
         sprite.paint(g);
         // The waiting level-4 egg gets a blinking red outline.
         if (this.levelId == 4 && i == this.objects.length - 2 && frameTick / 4L % 2L == 0L) {
            g.setColor(16711680);
            g.drawRect(
               this.objects[i][0] + camX, this.objects[i][1] + offsetY, sprite.width, sprite.height
            );
         }

         // On level 3, touched type-27 objects get a "0" mark.
         if (this.levelId == 3 && this.objects[i][3] == 27 && this.objects[i][4] > 0) {
            this.drawBitmapText(
               g, "0", this.objects[i][0] + camX, this.objects[i][1] + offsetY, true, Graphics.LEFT
            );
         }

         if (this.goodiesHighlighted && !this.controlsEnabled && frameTick / 4L % 2L == 0L) {
            g.setColor(16777215);
            g.drawRect(
               this.objects[i][0] + camX, this.objects[i][1] + offsetY, sprite.width, sprite.height
            );
         }
      }

      switch (this.levelId) {
         case 1:
            // Level 1 marks tunnel row 80, the success depth of its script, with three blinking
            // red bars.
            if (frameTick / 2L % 2L == 0L) {
               for (int i = 0; i < 3; i++) {
                  g.setColor(16711680);
                  g.fillRect(
                     this.tileWidth * 2 + this.tileWidth * i * 2,
                     204 + 80 * this.tileHeight + offsetY,
                     this.tileWidth,
                     this.tileHeight / 2
                  );
                  g.setColor(16777215);
                  g.drawRect(
                     this.tileWidth * 2 + this.tileWidth * i * 2,
                     204 + 80 * this.tileHeight + offsetY,
                     this.tileWidth,
                     this.tileHeight / 2
                  );
               }
            }
            break;
         default:
            break;
      }

      this.heroSprite.setTransform(0);
      // The hero's world point is (128 + screenX, 204 + screenY), with the sprite drawn centred
      // above it.
      int heroX = 128 + this.hero.getScreenX() + camX - this.heroSprite.width / 2;
      int heroY = 204 + this.hero.getScreenY() + offsetY - this.heroSprite.height;
      this.heroSprite.setPosition(heroX, heroY);
      if (Hero.state != 2) {
         heroX += 10;
         heroY -= 90;
      }

      // Hero frames depend on state and speed, and are only updated while controls are on.
      if (this.controlsEnabled) {
         switch (Hero.state) {
            case 0:
               if (this.heroSprite.frameIndex > 0) {
                  this.heroSprite.setFrame(0);
               } else {
                  this.heroSprite.advance();
               }

               this.donkeySprite.setFrame((int)(frameTick % 3L) + 1);
               break;
            case 1:
               // In state 1 the frame depends on speedY: negative shows frame 14, below 100 loops
               // 9 and 10, faster picks by horizontal direction among 3 to 5 or 23 to 25, plus 3
               // above 170.
               if (Hero.speedY < 0) {
                  this.heroSprite.setFrame(14);
               } else if (Hero.speedY < 100) {
                  if (this.heroSprite.frameIndex < 9) {
                     this.heroSprite.setFrame(9);
                  }

                  if (this.heroSprite.frameIndex > 10) {
                     this.heroSprite.setFrame(9);
                  } else {
                     this.heroSprite.advance();
                  }
               } else if (this.hero.getSpeedX() < 0) {
                  this.heroSprite
                     .setFrame(3 + (int)(frameTick % 3L) + (Hero.speedY > 170 ? 3 : 0));
               } else {
                  this.heroSprite
                     .setFrame(23 + (int)(frameTick % 3L) + (Hero.speedY > 170 ? 3 : 0));
               }
               break;
            // State 2 shows frame 12, or 13 while speedY is negative.
            case 2:
               this.heroSprite.setFrame(12);
               if (Hero.speedY < 0) {
                  this.heroSprite.setFrame(13);
               }
               break;
            case 3:
               if (Hero.speedY < 0) {
                  this.heroSprite.setFrame(2);
               } else {
                  if (this.heroSprite.frameIndex < 9) {
                     this.heroSprite.setFrame(9);
                  }

                  if (this.heroSprite.frameIndex > 10) {
                     this.heroSprite.setFrame(9);
                  } else {
                     this.heroSprite.advance();
                  }
               }

               if (Hero.speedY < 0) {
                  this.donkeySprite.setFrame(4);
               } else {
                  this.donkeySprite.setFrame(0);
               }
               break;
            // In state 4 the donkey and hero switch frames at random every 5 and 7 frames.
            case 4:
               if (frameTick % 5L == 0L) {
                  this.donkeySprite.setFrame(randomInt(2));
               }

               if (frameTick % 7L == 0L) {
                  this.heroSprite.setFrame(randomInt(1));
               }
               break;
            default:
               break;
         }
      }

      // The donkey is drawn at the hero's fixed point, except in state 2, where it is hidden.
      if (Hero.state != 2) {
         this.donkeySprite
             .setPosition(
               128 + this.hero.getFixedX() + camX - 10 - this.donkeySprite.width / 2,
               204 + this.hero.getFixedY() + offsetY - 10 - this.donkeySprite.height / 2
            );
         this.donkeySprite.paint(g);
      }

      // In state 2 a vertical line is drawn above the hero: coloured from the top edge down to
      // heroY >> 4, black from there to the hero.
      if (Hero.state == 2) {
         g.setColor(16492034);
         g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, -1);
         g.setColor(0);
         g.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, heroY + 3);
      } else {
         this.trail
            .draw(g, this.heroSprite.x + 10, this.heroSprite.y + 10);
      }

      // A crashed hero shows the frame chosen in checkPickup.
      if (this.hero.crashed) {
         this.heroSprite.setFrame(blinkFrame);
      }

      // Without energy the hero shows frame 14 and slides 8 px per frame diagonally, counted from
      // the frameTick reset in tick.
      if (!this.hasEnergy) {
         this.heroSprite.setFrame(14);
         this.heroSprite
            .setPosition((int)(this.heroSprite.x + (frameTick << 3)), (int)(this.heroSprite.y + (frameTick << 3)));
      }

      // On level 10 after success the hero is drawn on the donkey sprite and alternates frames 0
      // and 1.
      if (this.levelId == 10 && rewardPending) {
         this.heroSprite.setFrame((int)(frameTick / 2L) % 2);
         this.heroSprite.setPosition(this.donkeySprite.x + this.donkeySprite.width / 4, this.donkeySprite.y);
      }

      this.heroSprite.paint(g);
      // Level-7 egg: -1000 hides it, 0 carries it beside the hero, 1 leaves it where updateObjects
      // placed it.
      if (this.levelId == 7) {
         switch (this.objects[this.objects.length - 1][4]) {
            case -1000:
               this.eggSprite.setPosition(-1000, -1000);
               break;
            case 0:
               this.eggSprite.setPosition(
                  this.heroSprite.x + this.eggSprite.width,
                  this.heroSprite.y + this.heroSprite.height - this.eggSprite.height
               );
               break;
            case 1:
               this.eggSprite.setPosition(
                  this.objects[this.objects.length - 1][0] + camX,
                  this.objects[this.objects.length - 1][1] + offsetY
               );
               break;
            default:
               break;
         }

         this.eggSprite.paint(g);
      }

      for (int i = 0; i < 10; i++) {
         // Active dust is drawn while timer / 2 > 0: timer 6 shows frame 0, 4 and 5 frame 1, 2 and
         // 3 frame 2.
         if (this.hitEffects[i][2] / 2 > 0) {
            if (this.hitEffects[i][3] == 0) {
               this.dustLarge.setFrame(2 - (this.hitEffects[i][2] / 2 - 1));
               this.dustLarge
                  .setPosition(
                     128 + this.hitEffects[i][0] + camX - 15,
                     204 + this.hitEffects[i][1] + offsetY - 18
                  );
               this.dustLarge.paint(g);
            } else {
               this.dustSmall.setFrame(2 - (this.hitEffects[i][2] / 2 - 1));
               this.dustSmall
                  .setPosition(
                     128 + this.hitEffects[i][0] + camX - 15,
                     204 + this.hitEffects[i][1] + offsetY - 18
                  );
               this.dustSmall.paint(g);
            }
         }
      }

      // Score numbers are kept in screen pixels, so they are drawn without the camera offset.
      for (int i = 0; i < 10; i++) {
         if (this.floatingTexts[i][2] != 0) {
            this.drawBitmapText(
               g,
               this.floatingTexts[i][2] + "",
               this.floatingTexts[i][0],
               this.floatingTexts[i][1],
               true,
               Graphics.LEFT
            );
         }
      }

      // The dead-hero notice blinks, three frames out of six, in a box sized to its wrapped lines.
      if (this.hero.dead && frameTick % 6L >= 3L) {
         String[] lines = this.wrapText(texts[39], 100);
         g.setColor(255, 204, 0);
         g.fillRect(centerX - 50 - 2, centerY - 2, 104, this.font.getHeight() * lines.length + 4);
         g.setColor(251, 27, 0);
         g.drawRect(centerX - 50 - 2, centerY - 2, 104, this.font.getHeight() * lines.length + 4);
         g.setColor(-16777216);

         for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], centerX, centerY + i * this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }
      }

      // The score and energy bar are hidden on alternate two-frame spans while tutorial stage 5
      // shows its message.
      if (this.levelId != 0
         || frameTick / 2L % 2L != 0L
         || this.stage != 5
         || !this.messageShown) {
         if (this.hero.getFrame() == 0) {
            this.drawBitmapText(
               g, this.hero.score + "", screenWidth - 1, 1, true, Graphics.RIGHT
            );
         }

         int barX = screenWidth - this.bigFont.width * 5 - 50;
         int barHeight = this.bigFont.height;
         g.setColor(115, 215, 255);
         // The bar's width is hero.energy in pixels, inside a 51 px frame.
         g.fillRoundRect(barX, 2, this.hero.energy, barHeight - 2, 7, 7);
         g.setColor(16, 52, 231);
         g.drawRoundRect(barX - 1, 1, 51, barHeight - 1, 7, 7);
      }

      // The tutorial pointer shows on alternate four-frame spans; frame 0 stands for a left and
      // right pair, any other frame for one centred pointer.
      if ((frameTick >> 2) % 2L == 0L && this.controlsEnabled && this.levelId == 0 && this.showHint) {
         if (this.pointerSprite.frameIndex == 0) {
            this.pointerSprite.setPosition(centerX - this.pointerSprite.width - 10, centerY);
            this.pointerSprite.paint(g);
            this.pointerSprite.setFrame(1);
            this.pointerSprite.setPosition(centerX + 10, centerY);
            this.pointerSprite.paint(g);
            this.pointerSprite.setFrame(0);
            return;
         }

         this.pointerSprite.setPosition(centerX - this.pointerSprite.width / 2, centerY);
         this.pointerSprite.paint(g);
      }
   }

   /**
    * Draws the gauge and a five-point needle from gaugeNeedle, turned by the hero's tilt via
    * hero.sineAt and returning to the base point.
    */
   private void renderGauge(Graphics g, int x, int y) {
      this.gaugeSprite.setPosition(x, y - this.gaugeSprite.height);
      this.gaugeSprite.setPosition(x, y);
      this.gaugeSprite.paint(g);
      int baseY = y + (this.gaugeSprite.height - 2);
      int pointX = x;
      int pointY = baseY;
      g.setColor(0);

      for (int i = 1; i < 7; i++) {
         int prevX = pointX;
         int prevY = pointY;
         // Each point uses index (tilt + 7) / 4 plus its angle offset, wrapped modulo 100, with x
         // taken 25 steps earlier than y, and a radius of half the gauge size plus its offset,
         // scaled by / 50.
         pointX = this.gaugeNeedle[i][0] == -1000
            ? x
            : x
               - this.hero
                     .sineAt(
                        ((this.hero.getTiltAngle() + 7) / 4 - 25 + this.gaugeNeedle[i][0]) % 100
                     )
                  * (this.gaugeSprite.width / 2 + this.gaugeNeedle[i][1])
                  / 50;
         pointY = this.gaugeNeedle[i][0] == -1000
            ? baseY
            : baseY
               + this.hero
                     .sineAt(
                        ((this.hero.getTiltAngle() + 7) / 4 + this.gaugeNeedle[i][0]) % 100
                     )
                  * (this.gaugeSprite.height / 2 + this.gaugeNeedle[i][1])
                  / 50;
         g.drawLine(prevX, prevY, pointX, pointY);
      }
   }

   /**
    * Returns the cell under a pixel, or 0 when the pixel is not strictly inside the map.
    */
   private int tileAt(TileMap map, int x, int y) {
      return x > map.x && x < map.x + map.width && y > map.y && y < map.y + map.height
         ? map.getCell(
            (x - map.x) / map.cellWidth, (y - map.y) / map.cellHeight
         )
         : 0;
   }

   /**
    * Checks for a crash against the bottom map, then returns the tile under the sprite's centre,
    * tunnel map first, 0 when there is none.
    */
   private int checkPickup() {
      int centerPointX = this.heroSprite.x + this.heroSprite.width / 2;
      int centerPointY = this.heroSprite.y + this.heroSprite.height / 2;
      if (this.heroSprite.collidesWith(this.bottomMap, false)
         && !this.hero.crashed
         && !this.hero.dead
         && Hero.state != 4) {
         // A crash sets off eight dust bursts within 20 px, a vibration, trail pause and a crash
         // frame of 16 or 17.
         if (this.hero.checkCrash()) {
            this.trail.pauseUpdates();
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            this.spawnRandomBurst(40, 0);
            vibrate(100);
            blinkFrame = randomInt(1) + 16;
         }
      }

      int tile;
      return (tile = this.tileAt(this.tunnelMap, centerPointX, centerPointY)) > 0
         ? tile
         : this.tileAt(this.topMap, centerPointX, centerPointY);
   }

   /**
    * Draws the level world around the hero and, in hero states 1 and 3, the gauge at the bottom
    * left.
    */
   public final void drawScene(Graphics g) {
      if (this.levelReady) {
         // The target puts the hero's world point at the top-left of the view; renderWorld then
         // adds the per-state offsets.
         this.renderWorld(g, -64 - this.hero.getScreenX(), -204 - this.hero.getScreenY());
         if (Hero.state == 1 || Hero.state == 3) {
            // While tutorial stage 6 shows its message, the gauge alternates between its usual
            // place and just above the message bar.
            if (this.stage == 6
               && this.messageShown
               && frameTick / 2L % 2L == 0L
               && this.levelId == 0) {
               this.renderGauge(g, 0, this.vultureHead.y - 5 - this.gaugeSprite.height);
            } else {
               this.renderGauge(g, 0, screenHeight - this.gaugeSprite.height);
            }
         }
      }
   }
}
