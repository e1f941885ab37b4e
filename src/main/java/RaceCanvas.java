import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Inherited fields such as state, gameMode, inGame, fromSaved, paused, showingOverlay, speed,
 * speedMph, inLeftBend and inRightBend are read and written here as freely as this class's own
 * fields, so one flag change can alter several methods at once.
 */
public final class RaceCanvas extends MainCanvas {
    /**
     * Only exitApp uses this, to ask the MIDlet to destroy itself and notify the platform.
     */
    private EMidlet midlet;
    /**
     * Straight road tile loaded from /bg0.png in initRace. The rival movement loop compares tiles
     * against this exact reference with ==, so an equal-looking image loaded separately does not
     * count as straight road there.
     */
    private Image tileImage = null;
    private Image carImage = null;
    /**
     * Rival car sheets indexed by rival slot, not by car number; initRace and restoreSprites fill
     * the first carCount entries through the mapping that skips the player's car.
     */
    private Image[] carImages = new Image[8];
    /**
     * Left edge of each of the eight road tiles, parallel to tiles and tileY; bends add table
     * offsets here and the re-centring step pulls every entry back toward tileBaseX.
     */
    private int[] tileX = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Top edge of each road tile; its length of eight is the loop bound used all through the
     * update, so the tiles vector must always hold eight entries.
     */
    private int[] tileY = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Tiles recycled since the current bend pattern began; once it exceeds segmentLength the
     * recycled tiles start receiving bend images, and it drops back to 0 when segment reaches 20.
     */
    private int tilesPassed = 0;
    /**
     * Speed only goes up on a frame where this is above zero, and that frame clears it, so how
     * often it is raised sets the acceleration rate.
     */
    int onTrackTicks = 0;
    /**
     * Speed only goes down on an off-track frame where this is above zero; unlike onTrackTicks it
     * is not cleared there, only by initRace.
     */
    int offTrackTicks = 0;
    /**
     * Rotates 0 to 7 and chooses which tile a recycled tile is stacked above, so each recycled
     * tile lands on top of the one recycled just before it.
     */
    private int tileIndex = 0;
    /**
     * Frames the left key has been held; drives the lean animation and is cleared on key release
     * or when neither steering key is down.
     */
    private int leftFrames = 0;
    private int rightFrames = 0;
    /**
     * Last horizontal offset taken from a bend table and added to a recycled tile.
     */
    private int tileStep = 0;
    /**
     * Step within a 20-step bend: 0 to 12 place bend tiles and shifts, 13 to 19 place straight
     * tiles lined up with lastTileIndex, and 20 ends the bend. Values 4 to 14 also turn on a bend
     * flag during the update, and 15 upward turn both off.
     */
    private int segment;
    /**
     * Tile slot that received the segment 12 tile; tiles recycled for segments 13 to 19 copy its X
     * so the road carries on straight from where the bend ended.
     */
    private int lastTileIndex = 0;
    /**
     * Highest car index that may be picked; starts at 4 and is replaced by the second record of
     * the SampleGame store when one exists.
     */
    private int unlockedCar = 4;
    /**
     * Per-rival count of frames spent in a left bend, stepping the rival's lean frame in the same
     * way leftFrames does for the player.
     */
    private int[] spriteLeftFrames = {0, 0, 0, 0, 0, 0, 0};
    private int[] spriteRightFrames = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Highest track index that may be picked; read from the first SampleGame record and raised by
     * one step after a first place.
     */
    private int unlockedTrack;
    /**
     * Sideways pixels per frame while steering outside a bend. It rises by one each held frame up
     * to 4 and is set to 0 on release, so a new press moves 1, 2, 3, then 4 pixels per frame.
     */
    private int steerSpeed = 1;
    /**
     * Tiles recycled since initRace or the finish; the start line only scrolls with the road while
     * this is below 5.
     */
    private int segmentTicks = 0;
    /**
     * Tiles that must be recycled before the next bend begins; initRace sets 10 and each completed
     * bend loads the next value from a pattern.
     */
    private int segmentLength = 10;
    /**
     * Position in the ten-entry bend pattern, advanced once per completed bend; above 9 it lets
     * the finish line come down once more than 50 tiles have passed.
     */
    private int phaseIndex = 0;
    /**
     * Rival last handed a direction by steerSprite; only this one rival receives the 5 pixel
     * sideways drift each frame.
     */
    private int lastSteeredSprite = 0;
    /**
     * Pixels a hurdle moves in each pass of its eight-pass move loop, so one frame moves it eight
     * times this amount: 80 pixels at 10, 8 pixels at 1, none at 0 after the player hits one.
     */
    private int hurdleSpeed = 10;
    /**
     * Screen Y of the start line image; like the other height-based initialisers it calls
     * getHeight while the object is being constructed, and initRace sets it again.
     */
    private int startY = this.getHeight() / 2;
    /**
     * Screen Y of the finish line image; initRace puts it half a screen above the top and the
     * finish logic lowers it to three quarters of the height.
     */
    private int finishY = -this.getHeight() / 3;
    /**
     * Road tile slot the player's car last overlapped at pixel level; the on-track test checks
     * only this tile, and it keeps its old value on frames with no overlap.
     */
    private int lastHitTile = 6;
    /**
     * Selected circuit, 0 to 5; picks backgrounds, hurdle counts, bend patterns and rival speed
     * tables.
     */
    private int trackIndex = 0;
    /**
     * Player car start X, set in initRace to the horizontal centre.
     */
    private int startX;
    private int carStartY;
    /**
     * Cap for speed while on track; initRace raises it to 30, and speed is knocked back to 15 on
     * reaching one below it.
     */
    private int maxSpeed = 20;
    /**
     * Vertical pixels each rival moves per frame. Positive values move it down the screen, behind
     * the player, who stays at a fixed Y; negative values move it up, ahead.
     */
    private int[] spriteSpeeds = {1, 1, 1, 1, 1, 1, 1};
    /**
     * Compared with spriteHitLimit and with 10 in updateTick; updateTick clears an entry when its
     * rival leaves the middle band.
     */
    int[] spriteHits = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-track threshold set in initRace; updateTick also uses half of it as the top of the band
     * where rivals slow down.
     */
    private int spriteHitLimit = 20;
    /**
     * updateTick advances the countdown image one frame each time this exceeds 20, then clears it.
     */
    int countdownTicks = 0;
    /**
     * Random value of 0 or 1; the random-pattern mode uses it to pick the next bend direction.
     */
    private int randomLane;
    /**
     * updateTick re-rolls every rival's speed each time this exceeds 30, then clears it.
     */
    int opponentTicks = 0;
    /**
     * Counts frames so the exhaust animations only step on every third frame.
     */
    private int animTicks = 0;
    /**
     * Number of rival sprites in play: 2 in gameMode 1 and 7 otherwise, set by initRace; the HUD
     * shows carCount + 1 racers.
     */
    int carCount = 4;
    /**
     * Player's place in the race. initRace sets it to carCount + 1, and it moves down by one as
     * each rival drops below the player's Y, so 7 rivals start at 8 of 8.
     */
    private int racePosition = 5;
    /**
     * Player's chosen car, 0 to 7; picks the player sheet, the exhaust offsets and which car
     * numbers the rivals skip.
     */
    private int carIndex = 0;
    /**
     * Hurdles in use on this track, 0 to 8, set in initRace; never above the eight slots of
     * hurdleSprites.
     */
    private int hurdleCount = 8;
    /**
     * Index into hurdleHit of the hurdle the player last struck; initRace sets it to hurdleCount,
     * a slot no hurdle uses.
     */
    private int hurdleIndex = hurdleCount;
    /**
     * Tiles before each bend in gameMode 1, one entry per pattern step; the other mode uses
     * per-track tables built inside scrollTrack.
     */
    private int[] phaseLengths = {10, 10, 50, 15, 30, 10, 20, 50, 15, 100};
    /**
     * Set once the finish has been handled so the unlock and save block runs only once per race.
     */
    private boolean finished = false;
    /**
     * Whether the player is currently against each hurdle; while the entry at hurdleIndex is true
     * the on-track test fails, so a hurdle hit counts as running off the road.
     */
    private boolean[] hurdleHit = {false, false, false, false, false, false, false, false, false, false};
    /**
     * Drift direction handed out by steerSprite; movingLeft and movingRight are not both set for
     * the same rival.
     */
    private boolean[] movingLeft = {false, false, false, false, false, false, false};
    private boolean[] movingRight = {false, false, false, false, false, false, false};
    /**
     * Set in updateTick for rivals slowed in the band ahead of the player, cleared when they leave
     * it.
     */
    boolean[] spriteDone = {false, false, false, false, false, false, false};
    /**
     * True when the player's car sits inside the tile it last touched, with a 15 pixel margin each
     * side; it gates acceleration and background scrolling.
     */
    boolean onTrack = true;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Direction of the current bend: true uses the plain bend images, the rightBendShifts table
     * and inRightBend; false uses mirrored images, leftBendShifts and inLeftBend.
     */
    private boolean mirroredBg = false;
    /**
     * False during the countdown; most movement, key polling and the finish only run once
     * updateTick sets it.
     */
    boolean started = false;
    /**
     * Whether a rival has already been counted as behind the player, so racePosition changes only
     * when a rival crosses the player's Y and not on every frame it stays there.
     */
    private boolean[] spriteReady = {false, false, false, false, false, false, false};
    /**
     * Two copies of the background leapfrog: when one scrolls past the bottom it is placed
     * directly above the other, giving an endless scroll.
     */
    private Sprite bgSprite1;
    private Sprite bgSprite2;
    /**
     * Sized to the initial hurdleCount of 8, which is also the largest count initRace sets.
     */
    private Sprite[] hurdleSprites = new Sprite[hurdleCount];
    /**
     * Player exhaust, four frames wide; painted after the player car at offsets chosen by
     * carIndex.
     */
    private Sprite exhaustSprite;
    /**
     * Exhaust sprite for each rival slot, repositioned each frame to follow its car.
     */
    private Sprite[] animSprites = new Sprite[8];
    private Sprite carSprite;
    /**
     * Three-frame countdown shown before the start and hidden once started is set.
     */
    private Sprite timerSprite;
    private Sprite tempSprite;
    private Random random;
    /**
     * Rival sprites in slot order; index i pairs with carImages[i], animSprites[i],
     * spriteSpeeds[i] and the other per-rival arrays.
     */
    private Vector sprites;
    /**
     * Road tile images in slot order, parallel to tileX and tileY; scrollTrack swaps entries as
     * bends are laid.
     */
    private Vector tiles;
    /**
     * Speeds given on tracks 0 to 3 to rivals that have gone more than a screen above the top;
     * only indices 0 to 6 are read, giving 5 to 12 pixels per frame back down toward the player.
     */
    private int[] randomSpeeds = {10, 11, 5, 8, 7, 11, 12, 10, 11, 12};
    /**
     * Rival speeds for tracks 0 to 3: entry 0 in the slow-down band, a random one of the first
     * four entries otherwise.
     */
    private int[] firstTracksSpeeds = {1, 1, 2, 3, 5, 20, 12, 15};
    /**
     * Rival speeds for tracks 4 and 5: entries 0 to 3 in the same cases as firstTracksSpeeds,
     * entries 4 to 7 for rivals more than a screen ahead.
     */
    private int[] lastTracksSpeeds = {1, 1, 2, 3, 5, 6, 7, 9};
    /**
     * Horizontal shift added to a recycled tile at each segment 0 to 12 of a right bend; at
     * segment 3 the tile moves 19 pixels right, at segment 9 it moves 328.
     */
    private int[] rightBendShifts = {0, -2, 4, 19, 53, 79, 132, 205, 269, 328, 380, 374, 350};
    /**
     * Same as rightBendShifts for left bends, with negative values that move tiles left.
     */
    private int[] leftBendShifts = {0, -8, -13, -74, -133, -199, -258, -325, -350, -380, -392, -335, -275};
    /**
     * Hurdle X positions across three lanes; initRace uses slot-indexed entries and a respawn
     * picks one of the first five.
     */
    private int[] hurdleXs = {55, 120, 200, 55, 120, 200, 55, 120, 200, 55};
    /**
     * Hurdle Y positions one to ten screens above the top; a respawn picks from the first five on
     * tracks below 3 and the first three after that, so later tracks bring hurdles back sooner.
     */
    private int[] hurdleYs = {-this.getHeight(), -3 * this.getHeight(), -5 * this.getHeight(), -8 * this.getHeight(), -10 * this.getHeight(),
            -this.getHeight(), -3 * this.getHeight(), -5 * this.getHeight(), -8 * this.getHeight(), -10 * this.getHeight()};
    /**
     * Exhaust offset from a car sprite's corner, indexed by car number, so each car sheet gets its
     * own exhaust spot.
     */
    private int[] animOffsetX = {15, 19, 15, 18, 16, 19, 21, 19};
    private int[] animOffsetY = {11, 13, 11, 8, 11, 10, 11, 11};
    /**
     * Rival X positions written by saveAndReleaseRivals and used by restoreSprites to put rivals
     * back where they were.
     */
    private int[] savedSpriteX = {55, 120, 200, 55, 120, 200, 55};
    /**
     * Rival Y positions paired with savedSpriteX; the starting values match the grid in laneY.
     */
    private int[] savedSpriteY = {(this.getHeight() / 3) - 10, (this.getHeight() / 3) - 20, (this.getHeight() / 3) - 30, (this.getHeight() / 3) - 60,
            (this.getHeight() / 3) - 70, (this.getHeight() / 3) - 80, -this.getHeight() / 4};
    /**
     * Starting grid X for each rival slot, three lanes repeating.
     */
    private int[] laneX = {55, 120, 200, 55, 120, 200, 55};
    /**
     * Starting grid Y for each rival slot, rising in steps toward the top so rivals begin ahead of
     * the player.
     */
    private int[] laneY = {(this.getHeight() / 3) - 10, (this.getHeight() / 3) - 20, (this.getHeight() / 3) - 30, (this.getHeight() / 3) - 60,
            (this.getHeight() / 3) - 70, (this.getHeight() / 3) - 80, -this.getHeight() / 4};
    /**
     * Extra X shift added to the grid in gameMode 1.
     */
    private int laneShift = 40;
    /**
     * Source rectangle cut from a car sheet to show the preview on the car selection screen.
     */
    private int carSrcX = 92;
    private int carSrcY = 46;
    private int carSrcWidth = 46;
    private int carSrcHeight = 46;
    /**
     * Screen layout offsets for the selection menus, computed from the canvas size when the object
     * is built.
     */
    private int unlockLockX = (this.getWidth() / 2) + 15;
    private int carDrawX = (this.getWidth() / 2) + 20;
    private int carDrawY = this.getHeight() / 2;
    private int leftArrowX = (this.getWidth() / 2) - 40;
    private int rightArrowX = (this.getWidth() / 2) + 70;
    private int titleOffsetX = 15;
    private int titleY = 65;
    private int trackLabelOffsetX = 25;
    /**
     * Track label sits two font heights below the screen centre, so it follows the font size.
     */
    private int trackLabelY = 2 * this.defaultFont.getHeight();
    private int unlockTextY = ((3 * this.getHeight()) / 4) - 2;
    /**
     * Height of the black bar painted over the top of the race scene after the rivals and before
     * the player car.
     */
    private int hudBarHeight = 35;
    /**
     * X positions of the position label and value, measured back from the right edge.
     */
    private int posLabelX = this.getWidth() - 90;
    private int posValueX = this.getWidth() - 50;
    /**
     * Start and finish lines are drawn at this offset from the first road tile's X, so they follow
     * bends and re-centring.
     */
    private int startLineOffset = 34;
    /**
     * X that the re-centring step pulls the road tiles back toward.
     */
    private int tileBaseX = 20;

    /**
     * Loads the unlock progress: record 0 becomes unlockedTrack and record 1 unlockedCar. Any read
     * or parse failure is caught, so fields set before the failure keep their new values and the
     * rest keep defaults; with only one record, unlockedTrack is read and unlockedCar stays 4.
     */
    public RaceCanvas(EMidlet eMidlet) {
        try {
            this.midlet = eMidlet;

            this.gameData.open("SampleGame");
            this.unlockRecords = this.gameData.readAll();
            this.gameData.close();

            if (this.unlockRecords.size() > 0) {
                this.unlockedTrack = Integer.parseInt(this.unlockRecords.elementAt(0).toString());
                this.unlockedCar = Integer.parseInt(this.unlockRecords.elementAt(1).toString());
                this.unlockRecords.removeAllElements();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a horizontally flipped copy made through Image.createImage with TRANS_MIRROR; used
     * to build right-leaning car frames from sheets drawn leaning left.
     */
    private static Image mirrorImage(Image image) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
    }

    /**
     * Starts the menu music and readies the background and collision sounds through the inherited
     * playback helpers.
     */
    public final void loadSounds() {
        playMusic("menu.mid");
        playSound("bg.wav");
        playEffect("collision.wav");
    }

    /**
     * Paints the circuit selection screen. Anchor 3 is HCENTER|VCENTER, so images and text are
     * centred on the given point. Images are loaded on every call, failures are swallowed, and the
     * closing repaint asks for the next frame, so the screen redraws continuously.
     */
    public final void drawTrackSelect(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            Image menuBg = Image.createImage("/menu.png");
            g.drawImage(menuBg, this.getWidth() / 2, this.getHeight() / 2, 3);

            this.mainFont.drawString(g, "SELECT CIRCUIT", (this.getWidth() / 2) + titleOffsetX, titleY, 3);

            g.drawImage(Image.createImage("/left.png"), leftArrowX, carDrawY, 3);
            g.drawImage(Image.createImage("/right.png"), rightArrowX, carDrawY, 3);

            this.mainFont.drawString(g, "TRACK " + (trackIndex + 1), (this.getWidth() / 2) + trackLabelOffsetX, (this.getHeight() / 2) + trackLabelY, 3);
            Image trackImage = Image.createImage("/circuit" + trackIndex + ".png");
            g.drawImage(trackImage, carDrawX, carDrawY, 3);

            // A track above unlockedTrack gets a lock and a hint naming the track before it: at
            // index 2, whose label reads TRACK 3, the hint reads CLEAR TRACK 2.
            if (trackIndex > this.unlockedTrack) {
                g.drawImage(Image.createImage("/lock.png"), carDrawX, carDrawY, 3);
                if (trackIndex != 0) {
                    this.infoFont.drawString(g, "CLEAR TRACK " + trackIndex, carDrawX, unlockTextY, 3);
                }
            }
            this.repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Paints the car selection screen with a 46 by 46 crop of the chosen car's sheet, using the
     * same centred anchor and continuous repaint as drawTrackSelect.
     */
    public final void drawCarSelect(Graphics g) {
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            Image menuBg = Image.createImage("/menu.png");
            g.drawImage(menuBg, this.getWidth() / 2, this.getHeight() / 2, 3);

            this.mainFont.drawString(g, "SELECT CAR", (this.getWidth() / 2) + titleOffsetX, titleY, 3);

            g.drawImage(Image.createImage("/left.png"), leftArrowX, this.getHeight() / 2, 3);
            g.drawImage(Image.createImage("/right.png"), rightArrowX, this.getHeight() / 2, 3);

            Image previewCar = Image.createImage("/car" + carIndex + ".png");
            previewCar = Image.createImage(previewCar, carSrcX, carSrcY, carSrcWidth, carSrcHeight, 0);
            g.drawImage(previewCar, carDrawX, carDrawY, 3);

            // A car above unlockedCar shows a lock and names the track label that unlocks it: car
            // 5 shows UNLOCK TRACK 4, and car 5 is unlocked once unlockedTrack reaches 3, the
            // point at which TRACK 4 becomes selectable.
            if (carIndex > this.unlockedCar) {
                int requiredTrack = carIndex - 1;
                g.drawImage(Image.createImage("/lock.png"), unlockLockX, carDrawY, 3);
                this.infoFont.drawString(g, "UNLOCK TRACK " + requiredTrack, carDrawX, unlockTextY, 3);
            }
            this.repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread for the given milliseconds; an interruption is printed and the
     * method returns early.
     */
    public final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the win artwork centred and asks for another repaint; load failures are swallowed.
     */
    public final void drawWinScreen(Graphics g) {
        try {
            Image winBg = Image.createImage("/youWon.png");
            g.drawImage(winBg, this.getWidth() / 2, this.getHeight() / 2, 3);
            this.repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Runs one frame of game logic (steering, AI, collisions, scrolling) and draws the race.
     */
    public final void updateAndDrawRace(Graphics g) {
        try {
            try {
                // The whole logic step is skipped while an overlay is up; painting further down
                // still runs, so the scene stays visible but frozen.
                if (!this.showingOverlay) {
                    // Tiles are recycled first so the collision and movement checks below see this
                    // frame's road layout.
                    this.scrollTrack();
                    // Keeps the player's car within the screen width before any steering is
                    // applied.
                    if (this.carSprite.getX() < 0) {
                        this.resumeSound();
                        this.carSprite.setPosition(0, this.carSprite.getY());
                    } else if (this.carSprite.getX() + this.carSprite.getWidth() > this.getWidth()) {
                        this.resumeSound();
                        this.carSprite.setPosition(this.getWidth() - this.carSprite.getWidth(), this.carSprite.getY());
                    }

                    // Updates the race position. A rival moving from above the player's Y to below
                    // it lowers racePosition by one and is flagged; moving back above raises it
                    // and clears the flag. With 7 rivals, racePosition starts at 8 and reads 6
                    // once two rivals have dropped behind.
                    for (int carIndex = 0; carIndex < this.carCount; ++carIndex) {
                        Sprite rivalCar = (Sprite) this.sprites.elementAt(carIndex);
                        if (rivalCar != null) {
                            if (rivalCar.getY() > this.carSprite.getY() && !this.spriteReady[carIndex]) {
                                this.spriteReady[carIndex] = true;
                                --this.racePosition;
                            } else if (rivalCar.getY() < this.carSprite.getY() && this.spriteReady[carIndex]) {
                                this.spriteReady[carIndex] = false;
                                ++this.racePosition;
                            }
                        }
                    }

                    // Rival lean animation. On the first bend frame the rival gets its plain sheet
                    // (left bend) or a mirrored copy (right bend); the counter then shows frame 4
                    // for counts 1 to 5 and steps through 3, 2, 1, 0 at counts 6 to 9, holding the
                    // last frame after that.
                    for (int carIndex = 0; carIndex < this.carCount; ++carIndex) {
                        Sprite rivalCar = (Sprite) this.sprites.elementAt(carIndex);
                        if (this.inLeftBend) {
                            if (this.spriteLeftFrames[carIndex] == 0) {
                                rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                            }

                            ++this.spriteLeftFrames[carIndex];
                            if (this.spriteLeftFrames[carIndex] < 6) {
                                rivalCar.setFrame(4);
                            } else if (this.spriteLeftFrames[carIndex] < 7) {
                                rivalCar.setFrame(3);
                            } else if (this.spriteLeftFrames[carIndex] < 8) {
                                rivalCar.setFrame(2);
                            } else if (this.spriteLeftFrames[carIndex] < 9) {
                                rivalCar.setFrame(1);
                            } else if (this.spriteLeftFrames[carIndex] < 10) {
                                rivalCar.setFrame(0);
                            }
                        } else if (this.inRightBend) {
                            if (this.spriteRightFrames[carIndex] == 0) {
                                rivalCar.setImage(mirrorImage(this.carImages[carIndex]), mirrorImage(this.carImages[carIndex]).getWidth() / 3, mirrorImage(this.carImages[carIndex]).getHeight() / 2);
                            }

                            ++this.spriteRightFrames[carIndex];
                            if (this.spriteRightFrames[carIndex] < 6) {
                                rivalCar.setFrame(4);
                            } else if (this.spriteRightFrames[carIndex] < 7) {
                                rivalCar.setFrame(3);
                            } else if (this.spriteRightFrames[carIndex] < 8) {
                                rivalCar.setFrame(2);
                            } else if (this.spriteRightFrames[carIndex] < 9) {
                                rivalCar.setFrame(1);
                            } else if (this.spriteRightFrames[carIndex] < 10) {
                                rivalCar.setFrame(0);
                            }
                        } else if (!this.inRightBend && !this.inLeftBend) {
                            rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                            rivalCar.setFrame(5);
                            this.spriteRightFrames[carIndex] = 0;
                            this.spriteLeftFrames[carIndex] = 0;
                        }
                    }

                    // Player steering animation: left uses the plain sheet, right a mirrored copy.
                    // Steering with the bend steps frames 3 to 0 as the count passes 5, 6, 7 and
                    // 8; steering outside that bend shows frame 4. steerSpeed also ramps up to 4
                    // here.
                    if (this.leftPressed) {
                        if (this.leftFrames == 0) {
                            this.carSprite.setImage(this.carImage, this.carImage.getWidth() / 3, this.carImage.getHeight() / 2);
                        }

                        ++this.leftFrames;
                        if (this.steerSpeed < 4) {
                            ++this.steerSpeed;
                        }

                        if (this.inLeftBend) {
                            if (this.leftFrames < 6) {
                                this.carSprite.setFrame(3);
                            } else if (this.leftFrames < 7) {
                                this.carSprite.setFrame(2);
                            } else if (this.leftFrames < 8) {
                                this.carSprite.setFrame(1);
                            } else if (this.leftFrames < 9) {
                                this.carSprite.setFrame(0);
                            }
                        } else {
                            this.carSprite.setFrame(4);
                        }
                    } else if (this.rightPressed) {
                        if (this.rightFrames == 0) {
                            this.carSprite.setImage(mirrorImage(this.carImage), mirrorImage(this.carImage).getWidth() / 3, mirrorImage(this.carImage).getHeight() / 2);
                        }

                        ++this.rightFrames;
                        if (this.steerSpeed < 4) {
                            ++this.steerSpeed;
                        }

                        if (this.inRightBend) {
                            if (this.rightFrames < 6) {
                                this.carSprite.setFrame(3);
                            } else if (this.rightFrames < 7) {
                                this.carSprite.setFrame(2);
                            } else if (this.rightFrames < 8) {
                                this.carSprite.setFrame(1);
                            } else if (this.rightFrames < 9) {
                                this.carSprite.setFrame(0);
                            }
                        } else {
                            this.carSprite.setFrame(4);
                        }
                    } else if (!this.rightPressed && !this.leftPressed) {
                        this.carSprite.setImage(this.carImage, this.carImage.getWidth() / 3, this.carImage.getHeight() / 2);
                        this.carSprite.setFrame(5);
                        this.rightFrames = 0;
                        this.leftFrames = 0;
                    }

                    // Speed reaching one below maxSpeed drops back to 15: with maxSpeed 30, speed
                    // 29 becomes 15 and climbs again.
                    if (this.speed == this.maxSpeed - 1) {
                        this.speed = 15;
                    }

                    // While left is held a frame of 0 or 1 alternates between the two each frame;
                    // while right is held either becomes 0.
                    if (this.leftPressed) {
                        if (this.carSprite.getFrame() == 0) {
                            this.carSprite.setFrame(1);
                        } else if (this.carSprite.getFrame() == 1) {
                            this.carSprite.setFrame(0);
                        }
                    } else if (this.rightPressed) {
                        if (this.carSprite.getFrame() == 0) {
                            this.carSprite.setFrame(0);
                        } else if (this.carSprite.getFrame() == 1) {
                            this.carSprite.setFrame(0);
                        }
                    }

                    // The background only scrolls while on track after the start: at the current
                    // speed above 5, at 2 pixels for speeds 2 to 5, and not at all at 1 or 0.
                    if (this.onTrack && this.started) {
                        if (this.bgSprite1.getY() > this.getHeight()) {
                            this.bgSprite1.setPosition(0, this.bgSprite2.getY() - this.bgSprite2.getHeight());
                        }

                        if (this.bgSprite2.getY() > this.getHeight()) {
                            this.bgSprite2.setPosition(0, this.bgSprite1.getY() - this.bgSprite2.getHeight());
                        }

                        if (this.speed > 5) {
                            this.bgSprite1.move(0, this.speed);
                            this.bgSprite2.move(0, this.speed);
                        } else if (this.speed > 1) {
                            this.bgSprite1.move(0, 2);
                            this.bgSprite2.move(0, 2);
                        }
                    }

                    // The start line rides down with the road only for the first five recycled
                    // tiles.
                    if (this.started) {
                        if (this.segmentTicks < 5) {
                            this.startY += this.speed;
                        }

                        // After the last pattern step and more than 50 further tiles, the finish
                        // line descends 5 pixels a frame below speed 5 and 10 otherwise. On
                        // reaching three quarters of the height, fromSaved marks the race over;
                        // from finishY of -160 on a 320-pixel screen that takes 40 frames at speed
                        // 5 or more to reach 240.
                        if (this.phaseIndex > 9 && this.tilesPassed > 50) {
                            int finishStep;
                            if (this.speed < 5) {
                                finishStep = 5;
                            } else {
                                finishStep = 10;
                            }

                            if (this.finishY < (3 * this.getHeight()) / 4) {
                                this.finishY += finishStep;
                            } else {
                                this.fromSaved = true;
                                this.paused = false;
                            }
                        }

                        this.repaint();
                    }

                    // A second clamp after steering, which also ends a bend and releases the
                    // steering key for the side the car hit; the right side leaves a 5 pixel gap.
                    if (this.carSprite.getX() < 0) {
                        this.resumeSound();
                        this.carSprite.setPosition(0, this.carSprite.getY());
                        this.inLeftBend = false;
                        this.leftPressed = false;
                    }

                    if (this.carSprite.getX() + this.carSprite.getWidth() > this.getWidth()) {
                        this.resumeSound();
                        this.carSprite.setPosition(this.getWidth() - this.carSprite.getWidth() - 5, this.carSprite.getY());
                        this.inRightBend = false;
                        this.rightPressed = false;
                    }

                    // Records the last tile slot in this order that the car overlaps at pixel
                    // level, which the on-track test below then uses.
                    for (int lane = 0; lane < this.tileY.length; ++lane) {
                        Image tile = (Image) this.tiles.elementAt(lane);
                        if (this.carSprite.collidesWith(tile, this.tileX[lane], this.tileY[lane], true)) {
                            this.lastHitTile = lane;
                        }
                    }

                    // In gameMode 0 on track 0 the current hurdle flag is cleared so hurdle hits
                    // never block the on-track test there.
                    if (this.gameMode == 0 && this.trackIndex == 0) {
                        this.hurdleHit[this.hurdleIndex] = false;
                    }

                    // On track means no active hurdle hit, pixel overlap with the last touched
                    // tile, and the car wholly inside that tile less 15 pixels each side: for a
                    // tile at X 20 and 200 wide, the car's left edge must exceed 35 and its right
                    // edge stay below 205.
                    if (!this.hurdleHit[this.hurdleIndex] && this.carSprite.collidesWith((Image) this.tiles.elementAt(this.lastHitTile), this.tileX[this.lastHitTile], this.tileY[this.lastHitTile], true)
                            && this.carSprite.getX() > this.tileX[this.lastHitTile] + 15 && this.carSprite.getX() + this.carSprite.getWidth() < this.tileX[this.lastHitTile] + ((Image) this.tiles.elementAt(this.lastHitTile)).getWidth() - 15) {
                        this.onTrack = true;
                        // Acceleration adds one speed step up to maxSpeed and 5 mph up to 150,
                        // only when onTrackTicks is positive, then clears it.
                        if (this.onTrackTicks > 0) {
                            if (this.speed < this.maxSpeed) {
                                ++this.speed;
                            }

                            if (this.speedMph < 150) {
                                this.speedMph += 5;
                            }

                            this.onTrackTicks = 0;
                        }
                    } else {
                        this.onTrack = false;
                        if (this.offTrackTicks > 0) {
                            if (this.speed > 0) {
                                --this.speed;
                            }

                            if (this.speedMph > 0) {
                                this.speedMph -= 5;
                            }

                            if (this.speedMph < 0) {
                                this.speedMph = 0;
                            }
                        }
                    }

                    // Re-centring: for each tile in turn, if its X is more than 5 from tileBaseX
                    // every tile moves 5 pixels toward it, and rivals on a non-straight tile are
                    // nudged 2 pixels with them. With all tiles at 40 and a base of 20, the checks
                    // move them to 35, 30, then 25, where neither test passes.
                    if (this.started) {
                        int horizontalCheck;
                        for (horizontalCheck = 0; horizontalCheck < 8; ++horizontalCheck) {
                            Image horizontalTile = (Image) this.tiles.elementAt(horizontalCheck);
                            int shiftIndex;
                            if (this.tileX[horizontalCheck] < this.tileBaseX + 5) {
                                for (shiftIndex = 0; shiftIndex < this.tileY.length; ++shiftIndex) {
                                    this.tileX[shiftIndex] += 5;
                                }

                                for (shiftIndex = 0; shiftIndex < this.carCount; ++shiftIndex) {
                                    Sprite rivalCar = (Sprite) this.sprites.elementAt(shiftIndex);
                                    if (shiftIndex < this.carCount && horizontalTile != this.tileImage && rivalCar.collidesWith(horizontalTile, this.tileX[horizontalCheck], this.tileY[horizontalCheck], true)) {
                                        rivalCar.setPosition(rivalCar.getX() + 2, rivalCar.getY());
                                    }
                                }
                            }

                            if (this.tileX[horizontalCheck] > this.tileBaseX + 5) {
                                for (shiftIndex = 0; shiftIndex < this.tileY.length; ++shiftIndex) {
                                    this.tileX[shiftIndex] -= 5;
                                }

                                for (shiftIndex = 0; shiftIndex < this.carCount; ++shiftIndex) {
                                    Sprite rivalCar = (Sprite) this.sprites.elementAt(shiftIndex);
                                    if (shiftIndex < this.carCount && horizontalTile != this.tileImage && rivalCar.collidesWith(horizontalTile, this.tileX[horizontalCheck], this.tileY[horizontalCheck], true)) {
                                        rivalCar.setPosition(rivalCar.getX() - 2, rivalCar.getY());
                                    }
                                }
                            }
                        }

                        // Road scroll: every tile moves down by speed, and in a bend also sideways
                        // by speed, right in a left bend and left in a right bend, so the road
                        // appears to curve.
                        for (horizontalCheck = 0; horizontalCheck < this.tileY.length; ++horizontalCheck) {
                            this.tileY[horizontalCheck] += this.speed;
                            if (this.inLeftBend) {
                                this.tileX[horizontalCheck] += this.speed;
                            }

                            if (this.inRightBend) {
                                this.tileX[horizontalCheck] += -this.speed;
                            }
                        }

                        // A rival that has gone fully above the top is moved to the player's X,
                        // keeping its Y.
                        for (horizontalCheck = 0; horizontalCheck < this.carCount; ++horizontalCheck) {
                            Sprite rivalCar = (Sprite) this.sprites.elementAt(horizontalCheck);
                            if (rivalCar.getY() < -rivalCar.getHeight()) {
                                rivalCar.setPosition(this.carSprite.getX(), rivalCar.getY());
                            }
                        }

                        // Rivals near an edge are nudged 1 pixel toward the centre and given a new
                        // drift direction. The check reads as X below 50, or X above width minus
                        // 100 outside a bend, so the left-edge nudge also applies in bends; the
                        // outer loop repeats it eight times, up to 8 pixels a frame.
                        for (horizontalCheck = 0; horizontalCheck < this.tileY.length; ++horizontalCheck) {
                            for (int rivalIndex = 0; rivalIndex < this.carCount; ++rivalIndex) {
                                Sprite rivalCar = (Sprite) this.sprites.elementAt(rivalIndex);
                                if (rivalCar.getX() < 50 || rivalCar.getX() > this.getWidth() - 100 && !this.inLeftBend && !this.inRightBend) {
                                    if (rivalCar.getX() < this.getWidth() / 2) {
                                        rivalCar.move(1, 0);
                                        this.steerSprite(rivalIndex);
                                    } else {
                                        rivalCar.move(-1, 0);
                                        this.steerSprite(rivalIndex);
                                    }
                                }
                            }
                        }

                        // At speed 10 or less every rival gets speed minus 10, so at speed 4
                        // rivals move up 6 pixels a frame and pull ahead of a slow player; above
                        // 10 they keep their previous speeds.
                        for (horizontalCheck = 0; horizontalCheck < this.carCount; ++horizontalCheck) {
                            this.sprites.elementAt(horizontalCheck);
                            if (this.speed <= 10) {
                                this.spriteSpeeds[horizontalCheck] = this.speed - 10;
                            }
                        }

                        // Runs once when the finish line has landed: stops the car, clears
                        // steering, and sets inGame so scrollTrack stops recycling tiles.
                        if (this.fromSaved && !this.inGame && !this.finished) {
                            this.speed = 0;
                            this.finished = true;
                            this.leftPressed = false;
                            this.rightPressed = false;
                            this.segmentTicks = 0;
                            this.inGame = true;
                            // In gameMode 2 a first place raises unlockedTrack by one only when
                            // the finished track is the highest unlocked one; the six branches
                            // together amount to trackIndex equal to unlockedTrack for indices 0
                            // to 5, so winning an earlier track again changes nothing.
                            if (this.gameMode == 2) {
                                if (this.racePosition < 2) {
                                    if (this.trackIndex == 0) {
                                        if (this.unlockedTrack == 0) {
                                            ++this.unlockedTrack;
                                        }
                                    } else if (this.trackIndex == 1) {
                                        if (this.unlockedTrack == 1) {
                                            ++this.unlockedTrack;
                                        }
                                    } else if (this.trackIndex == 2) {
                                        if (this.unlockedTrack == 2) {
                                            ++this.unlockedTrack;
                                        }
                                    } else if (this.trackIndex == 3) {
                                        if (this.unlockedTrack == 3) {
                                            ++this.unlockedTrack;
                                        }
                                    } else if (this.trackIndex == 4) {
                                        if (this.unlockedTrack == 4) {
                                            ++this.unlockedTrack;
                                        }
                                    } else if (this.trackIndex == 5) {
                                        if (this.unlockedTrack == 5) {
                                            ++this.unlockedTrack;
                                        }
                                    }
                                }

                                // Car unlocks follow the unlocked track in gameMode 2, whatever
                                // the place: unlockedTrack 3 takes cars from 4 to 5, 4 from 5 to
                                // 6, and 5 from 6 to 7, each at most one step per finish.
                                if (this.unlockedTrack == 3) {
                                    if (this.unlockedCar == 4) {
                                        ++this.unlockedCar;
                                    }
                                } else if (this.unlockedTrack == 4) {
                                    if (this.unlockedCar == 5) {
                                        ++this.unlockedCar;
                                    }
                                } else if (this.unlockedTrack == 5) {
                                    if (this.unlockedCar == 6) {
                                        ++this.unlockedCar;
                                    }
                                }
                            }

                            // Replaces the progress store: any existing SampleGame records are
                            // read, the store is removed through StoreUtil.deleteStore, and the
                            // two values are written in the order track then car, which is the
                            // order the constructor reads them back.
                            this.repaint();
                            this.gameData.open("SampleGame");
                            this.unlockRecords = this.gameData.readAll();
                            this.gameData.close();
                            if (this.unlockRecords.size() > 0) {
                                StoreUtil.deleteStore("SampleGame");
                                this.unlockRecords.removeAllElements();
                            }

                            this.gameData.open("SampleGame");
                            this.gameData.write(String.valueOf(this.unlockedTrack));
                            this.gameData.write(String.valueOf(this.unlockedCar));
                            this.gameData.close();
                        }

                        // This image is only used for its width when knocking a struck hurdle to
                        // the side of the screen.
                        Image hurdleImage = Image.createImage("/left.png");
                        // Hurdles only run in gameMode 2 on tracks after the first, the same
                        // condition under which initRace creates them.
                        if (this.gameMode == 2 && this.trackIndex != 0) {
                            int obstacleLane;
                            // On straight road every hurdle is shown; in a bend a hurdle is hidden
                            // only when it spans the whole screen, above the top and below the
                            // bottom at once.
                            if (!this.inLeftBend && !this.inRightBend) {
                                for (obstacleLane = 0; obstacleLane < this.hurdleCount; ++obstacleLane) {
                                    this.hurdleSprites[obstacleLane].setVisible(true);
                                }
                            } else {
                                for (obstacleLane = 0; obstacleLane < this.hurdleCount; ++obstacleLane) {
                                    if (this.hurdleSprites[obstacleLane].getY() < 0 && this.hurdleSprites[obstacleLane].getY() + this.hurdleSprites[obstacleLane].getHeight() > this.getHeight()) {
                                        this.hurdleSprites[obstacleLane].setVisible(false);
                                    }
                                }
                            }

                            // The inner loop runs once per tile slot without using the slot, so
                            // each hurdle moves eight times hurdleSpeed per frame whenever speed
                            // is above 5.
                            for (obstacleLane = 0; obstacleLane < this.hurdleCount; ++obstacleLane) {
                                for (int tileSlot = 0; tileSlot < this.tileY.length; ++tileSlot) {
                                    if (this.speed > 5) {
                                        this.hurdleSprites[obstacleLane].move(0, this.hurdleSpeed);
                                    }
                                }

                                // A hurdle below the screen is respawned above it in frame 0 at a
                                // random lane of the first five X values and a random height from
                                // the first hurdleRange Y values; the absolute value of nextInt
                                // modulo n gives 0 to n - 1.
                                if (this.hurdleSprites[obstacleLane].getY() > this.getHeight()) {
                                    int hurdleRange;
                                    if (this.trackIndex < 3) {
                                        hurdleRange = 5;
                                    } else {
                                        hurdleRange = 3;
                                    }

                                    this.hurdleSprites[obstacleLane].setVisible(true);
                                    this.hurdleSprites[obstacleLane].setFrame(0);
                                    this.hurdleSprites[obstacleLane].setPosition(this.hurdleXs[Math.abs(this.random.nextInt() % 5)], this.hurdleYs[Math.abs(this.random.nextInt() % hurdleRange)]);
                                }

                                // A visible hurdle in frame 0 that a rival hits from below while
                                // on screen is pushed to the nearer side edge, raised 30 pixels
                                // and moved to its next frame, so it stops counting as a frame-0
                                // obstacle.
                                if (this.hurdleSprites[obstacleLane].isVisible()) {
                                    for (int rivalIndex = 0; rivalIndex < this.carCount; ++rivalIndex) {
                                        Sprite rivalCar = (Sprite) this.sprites.elementAt(rivalIndex);
                                        if (rivalCar.collidesWith(this.hurdleSprites[obstacleLane], true) && rivalCar.getY() > this.hurdleSprites[obstacleLane].getY() && this.hurdleSprites[obstacleLane].getY() > 0 && this.hurdleSprites[obstacleLane].getY() < this.getHeight() && this.hurdleSprites[obstacleLane].getFrame() == 0) {
                                            if (this.hurdleSprites[obstacleLane].getFrame() < 5) {
                                                if (this.hurdleSprites[obstacleLane].getX() < this.getWidth() / 2) {
                                                    this.hurdleSprites[obstacleLane].setPosition(hurdleImage.getWidth(), this.hurdleSprites[obstacleLane].getY() - 30);
                                                } else {
                                                    this.hurdleSprites[obstacleLane].setPosition(this.getWidth() - hurdleImage.getWidth(), this.hurdleSprites[obstacleLane].getY() - 30);
                                                }

                                                this.hurdleSprites[obstacleLane].nextFrame();
                                            }

                                            if (this.hurdleSprites[obstacleLane].getFrame() == 4) {
                                                this.hurdleSprites[obstacleLane].setVisible(false);
                                            }
                                        }
                                    }

                                    // The player striking a frame-0 hurdle above the car drops
                                    // speed to 10, takes 20 mph off above 100, halts hurdle
                                    // scrolling, and flags the hit so the on-track test fails.
                                    // Only hurdles at the first two lane X values are pushed
                                    // aside; others just advance a frame.
                                    if (this.carSprite.collidesWith(this.hurdleSprites[obstacleLane], true) && this.hurdleSprites[obstacleLane].getY() < this.carSprite.getY() && this.hurdleSprites[obstacleLane].getFrame() == 0) {
                                        this.hurdleIndex = obstacleLane;
                                        this.speed = 10;
                                        if (this.speedMph > 100) {
                                            this.speedMph -= 20;
                                        }

                                        this.hurdleSpeed = 0;
                                        this.hurdleHit[obstacleLane] = true;
                                        if (this.hurdleSprites[obstacleLane].getFrame() < 5) {
                                            if (this.hurdleSprites[obstacleLane].getX() == this.hurdleXs[0]) {
                                                this.hurdleSprites[obstacleLane].setPosition(hurdleImage.getWidth(), this.hurdleSprites[obstacleLane].getY() - 30);
                                            } else if (this.hurdleSprites[obstacleLane].getX() == this.hurdleXs[1]) {
                                                this.hurdleSprites[obstacleLane].setPosition(this.getWidth() - hurdleImage.getWidth(), this.hurdleSprites[obstacleLane].getY() - 30);
                                            }

                                            this.hurdleSprites[obstacleLane].nextFrame();
                                        }

                                        if (this.hurdleSprites[obstacleLane].getFrame() == 4) {
                                            this.hurdleSprites[obstacleLane].setVisible(false);
                                        }
                                    } else {
                                        this.hurdleHit[obstacleLane] = false;
                                        this.hurdleSpeed = 1;
                                    }
                                }
                            }
                        }

                        // Exhausts step on every third frame: shown and animated on straight road
                        // above speed 3, with the player's hidden while steering; in a bend or at
                        // low speed all are hidden.
                        ++this.animTicks;
                        if (this.animTicks > 2) {
                            if (!this.inLeftBend && !this.inRightBend && this.speed > 3) {
                                if (!this.leftPressed && !this.rightPressed) {
                                    this.exhaustSprite.setVisible(true);
                                    this.exhaustSprite.nextFrame();
                                } else {
                                    this.exhaustSprite.setVisible(false);
                                }

                                for (int animIndex = 0; animIndex < this.carCount; ++animIndex) {
                                    this.animSprites[animIndex].setVisible(true);
                                    this.animSprites[animIndex].nextFrame();
                                }
                            } else {
                                this.exhaustSprite.setVisible(false);
                                for (int animIndex = 0; animIndex < this.carCount; ++animIndex) {
                                    this.animSprites[animIndex].setVisible(false);
                                }
                            }

                            this.animTicks = 0;
                        }

                        // The rival last given a direction drifts 5 pixels that way each frame
                        // while its Y is above the bottom edge.
                        if (((Sprite) this.sprites.elementAt(this.lastSteeredSprite)).getY() < this.getHeight()) {
                            if (this.movingLeft[this.lastSteeredSprite]) {
                                ((Sprite) this.sprites.elementAt(this.lastSteeredSprite)).move(-5, 0);
                            } else if (this.movingRight[this.lastSteeredSprite]) {
                                ((Sprite) this.sprites.elementAt(this.lastSteeredSprite)).move(5, 0);
                            }
                        }

                        // Bend flags follow the segment only while moving: segments 4 to 14 set
                        // the flag matching mirroredBg, segments 15 and up clear both, and at
                        // speed 0 the flags keep their values.
                        if (this.segment > 3 && this.segment < 15 && this.speed > 0) {
                            if (this.mirroredBg) {
                                this.inRightBend = true;
                            } else {
                                this.inLeftBend = true;
                            }
                        } else if (this.segment >= 15 && this.speed > 0) {
                            this.inRightBend = false;
                            this.inLeftBend = false;
                        }

                        // Rival movement scans tiles in slot order. The first straight tile found
                        // moves the rival down by its speed and ends the scan; a bend tile it does
                        // not touch moves it only when speed is below 5 and the scan goes on; the
                        // first bend tile it touches moves it diagonally in a bend, or straight
                        // otherwise, and ends the scan.
                        for (int carIndex = 0; carIndex < this.carCount; ++carIndex) {
                            Sprite rivalCar = (Sprite) this.sprites.elementAt(carIndex);

                            for (int laneIndex = 0; laneIndex < this.tileY.length; ++laneIndex) {
                                Image tile = (Image) this.tiles.elementAt(laneIndex);
                                if (tile == this.tileImage) {
                                    rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                    break;
                                }

                                if (!rivalCar.collidesWith(tile, this.tileX[laneIndex], this.tileY[laneIndex], true)) {
                                    if (this.speed < 5) {
                                        if (rivalCar.getY() > this.getHeight() / 2) {
                                            if (this.inLeftBend) {
                                                rivalCar.move(this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                                this.repaint();
                                            } else if (this.inRightBend) {
                                                rivalCar.move(-this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                                this.repaint();
                                            } else {
                                                rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                                                rivalCar.setFrame(5);
                                                rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                            }
                                        } else {
                                            rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                                            rivalCar.setFrame(5);
                                            rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                            this.repaint();
                                        }
                                    }

                                    this.repaint();
                                    continue;
                                }

                                if (this.inLeftBend) {
                                    if (this.speed > 0) {
                                        rivalCar.move(this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                    } else if (this.segment > 0) {
                                        rivalCar.move(this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                    } else {
                                        rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                                        rivalCar.setFrame(5);
                                        rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                    }
                                } else if (this.inRightBend) {
                                    if (this.speed > 0) {
                                        rivalCar.move(-this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                    } else if (this.segment > 0) {
                                        rivalCar.move(-this.spriteSpeeds[carIndex], this.spriteSpeeds[carIndex]);
                                    } else {
                                        rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                                        rivalCar.setFrame(5);
                                        rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                    }
                                } else {
                                    rivalCar.setImage(this.carImages[carIndex], this.carImages[carIndex].getWidth() / 3, this.carImages[carIndex].getHeight() / 2);
                                    rivalCar.setFrame(5);
                                    rivalCar.move(0, this.spriteSpeeds[carIndex]);
                                }
                                break;
                            }
                        }

                        // Player sideways movement, first match wins. In a bend on track above
                        // speed 5 the car is carried 2 pixels right or 5 left and keys are not
                        // applied; otherwise keys move it by steerSpeed outside the bend, by speed
                        // with the bend when slow, or 5 pixels when off track.
                        if (this.inLeftBend && this.carSprite.getX() < this.getWidth() && this.onTrack && this.speed > 5) {
                            this.carSprite.move(2, 0);
                        } else if (this.inRightBend && this.carSprite.getX() > 0 && this.onTrack && this.speed > 5) {
                            this.carSprite.move(-5, 0);
                        } else if (this.leftPressed && !this.inLeftBend) {
                            this.carSprite.move(-this.steerSpeed, 0);
                        } else if (this.rightPressed && !this.inRightBend) {
                            this.carSprite.move(this.steerSpeed, 0);
                        } else if (this.leftPressed && this.onTrack && this.inLeftBend) {
                            this.carSprite.move(-this.speed, 0);
                        } else if (this.rightPressed && this.onTrack && this.inRightBend) {
                            this.carSprite.move(this.speed, 0);
                        } else if (this.leftPressed && !this.onTrack) {
                            this.carSprite.move(-5, 0);
                        } else if (this.rightPressed && !this.onTrack) {
                            this.carSprite.move(5, 0);
                        }
                    }

                    // Handles the first rival touching the player, unless that rival is within 50
                    // pixels of the bottom. The player is pushed 10 pixels away from it, that
                    // rival's speed rises by one so it drops back, and it is given a new drift
                    // direction; mph loses 5 above 100, and a further 5 if the rival is not below
                    // the player.
                    for (int idx = 0; idx < this.carCount; ++idx) {
                        Sprite rivalCar = (Sprite) this.sprites.elementAt(idx);
                        Sprite collider = rivalCar;
                        if (rivalCar.collidesWith(this.carSprite, true) && collider.getY() < this.getHeight() - 50) {
                            this.resumeEffect();
                            if (collider.getX() > this.carSprite.getX()) {
                                this.carSprite.setPosition(this.carSprite.getX() - 10, this.carSprite.getY());
                                if (this.speedMph > 100) {
                                    this.speedMph -= 5;
                                }

                                ++this.spriteSpeeds[idx];
                                this.steerSprite(idx);
                            } else {
                                this.carSprite.setPosition(this.carSprite.getX() + 10, this.carSprite.getY());
                                if (this.speedMph > 100) {
                                    this.speedMph -= 5;
                                }

                                ++this.spriteSpeeds[idx];
                                this.steerSprite(idx);
                            }

                            if (collider.getY() > this.carSprite.getY()) {
                                this.steerSprite(idx);
                            } else {
                                if (this.speedMph > 100) {
                                    this.speedMph -= 5;
                                }

                                this.steerSprite(idx);
                            }

                            break;
                        }
                    }

                    // Checks each pair of rivals once with bounding-box collision. The later one
                    // is re-steered and pushed 10 pixels sideways away; if the earlier one is on
                    // screen the higher car moves up or the lower down by 5, otherwise the earlier
                    // one gets speed -10 and climbs away.
                    for (int carIndex = 0; carIndex < this.carCount; ++carIndex) {
                        Sprite rivalCar = (Sprite) this.sprites.elementAt(carIndex);

                        for (int otherIndex = carIndex + 1; otherIndex < this.carCount; ++otherIndex) {
                            Sprite compareCar = (Sprite) this.sprites.elementAt(otherIndex);
                            if (rivalCar.collidesWith(compareCar, false)) {
                                this.steerSprite(otherIndex);
                                if (rivalCar.getX() > compareCar.getX()) {
                                    compareCar.setPosition(compareCar.getX() - 10, compareCar.getY());
                                } else {
                                    compareCar.setPosition(compareCar.getX() + 10, compareCar.getY());
                                }

                                if (rivalCar.getY() > 0 && rivalCar.getY() < this.getHeight()) {
                                    if (rivalCar.getY() > compareCar.getY()) {
                                        compareCar.setPosition(compareCar.getX(), compareCar.getY() - 5);
                                    } else {
                                        rivalCar.setPosition(rivalCar.getX(), rivalCar.getY() + 5);
                                    }
                                } else {
                                    this.spriteSpeeds[carIndex] = -10;
                                }
                            }
                        }
                    }

                    // Rival exhausts follow their cars using the offsets of the car number each
                    // slot shows; in gameMode 1 slot i uses car i + 1, matching the sheet mapping
                    // with carIndex 0.
                    for (int carIndex = 0; carIndex < this.carCount; ++carIndex) {
                        Sprite rivalCar = (Sprite) this.sprites.elementAt(carIndex);

                        int animIndex;
                        if (this.gameMode == 1) {
                            animIndex = carIndex + 1;
                        } else {
                            animIndex = carIndex;
                        }

                        this.animSprites[carIndex].setPosition(rivalCar.getX() + this.animOffsetX[animIndex], rivalCar.getY() + this.animOffsetY[animIndex]);
                    }
                }
            } catch (Exception ex) {
            }

            // Paint order: backgrounds, road tiles, start and finish lines, hurdles, rivals with
            // exhausts, the black top bar, the player, the countdown, the player's exhaust, bend
            // hints, then HUD text. Anchor 20 is TOP|LEFT.
            if (this.bgSprite1 != null) {
                this.bgSprite1.paint(g);
            }

            if (this.bgSprite2 != null) {
                this.bgSprite2.paint(g);
            }

            Image tile;
            for (int idx = 0; idx < this.tileY.length; ++idx) {
                tile = (Image) this.tiles.elementAt(idx);
                if (tile != null) {
                    g.drawImage(tile, this.tileX[idx], this.tileY[idx], 20);
                }
            }

            Image startLine = Image.createImage("/start.png");
            g.drawImage(startLine, this.tileX[0] + startLineOffset, this.startY, 20);
            Image finishLine = Image.createImage("/finish.png");
            g.drawImage(finishLine, this.tileX[0] + startLineOffset, this.finishY, 20);

            if (super.gameMode == 2 && this.trackIndex != 0) {
                for (int idx = 0; idx < this.hurdleCount; ++idx) {
                    if (this.hurdleSprites[idx] != null) {
                        this.hurdleSprites[idx].paint(g);
                    }
                }
            }

            for (int idx = 0; idx < this.carCount; ++idx) {
                Sprite rivalCar = (Sprite) this.sprites.elementAt(idx);
                if (rivalCar != null) {
                    rivalCar.paint(g);
                }

                if (this.animSprites[idx] != null) {
                    this.animSprites[idx].paint(g);
                }
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.hudBarHeight);

            if (this.carSprite != null) {
                this.carSprite.paint(g);
            }

            if (this.timerSprite != null) {
                this.timerSprite.paint(g);
            }

            if (this.exhaustSprite != null) {
                this.exhaustSprite.setPosition(this.carSprite.getX() + this.animOffsetX[this.carIndex], this.carSprite.getY() + this.animOffsetY[this.carIndex]);
                this.exhaustSprite.paint(g);
            }

            Image tutorialHint;
            // A bend hint appears once tilesPassed exceeds segmentLength minus 2 and stays until
            // segment reaches 5; with a segmentLength of 10 it shows from the ninth tile onward,
            // right1 for a right bend and left1 for a left one.
            if (this.tilesPassed > this.segmentLength - 2 && this.mirroredBg && this.segment < 5) {
                tutorialHint = Image.createImage("/right1.png");
                g.drawImage(tutorialHint, this.getWidth() / 2, 15, 3);
            }

            if (this.tilesPassed > this.segmentLength - 2 && this.segment < 5 && !this.mirroredBg) {
                tutorialHint = Image.createImage("/left1.png");
                g.drawImage(tutorialHint, this.getWidth() / 2, 15, 3);
            }

            // Shows the place out of all racers, rivals plus the player, for example 3/8 with 7
            // rivals.
            int totalRacers = this.carCount + 1;
            this.mainFont.drawString(g, "POS: ", this.posLabelX, this.infoFont.getHeight(), 20);
            this.mainFont.drawString(g, this.racePosition + "/" + totalRacers, this.posValueX, this.infoFont.getHeight(), 20);

            // After the finish the speed readout is forced to 0.
            if (this.fromSaved) {
                this.speedMph = 0;
            }

            this.mainFont.drawString(g, this.speedMph + "MPH", 2, this.infoFont.getHeight(), 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints the restart question; key * answers no and # answers yes, and anchor 24 is TOP|RIGHT
     * so YES sits against the right edge. handleKeyPressed reads these keys in state 14.
     */
    public final void drawRestartPrompt(Graphics g) {
        this.mainFont.drawString(g, "RESTART..?", this.getWidth() / 2, this.getHeight() / 2, 3);
        this.mainFont.drawString(g, "No[*]", 0, this.getHeight() - this.mainFont.getHeight(), 20);
        this.mainFont.drawString(g, "YES[#]", this.getWidth(), this.getHeight() - this.mainFont.getHeight(), 24);
        this.repaint();
    }

    /**
     * Paints the race exactly as updateAndDrawRace does but without any logic step; drawRaceResult
     * uses it as the backdrop for the result text, and it requests another repaint even if
     * painting fails.
     */
    public final void drawRaceScene(Graphics g) {
        try {
            if (this.bgSprite1 != null) {
                this.bgSprite1.paint(g);
            }

            if (this.bgSprite2 != null) {
                this.bgSprite2.paint(g);
            }

            Image image;
            for (int i = 0; i < this.tileY.length; ++i) {
                image = (Image) this.tiles.elementAt(i);
                if (image != null) {
                    g.drawImage(image, this.tileX[i], this.tileY[i], 20);
                }
            }

            image = Image.createImage("/start.png");
            g.drawImage(image, this.tileX[0] + startLineOffset, this.startY, 20);
            image = Image.createImage("/finish.png");
            g.drawImage(image, this.tileX[0] + startLineOffset, this.finishY, 20);

            if (super.gameMode == 2 && this.trackIndex != 0) {
                for (int i = 0; i < this.hurdleCount; ++i) {
                    if (this.hurdleSprites[i] != null) {
                        this.hurdleSprites[i].paint(g);
                    }
                }
            }

            for (int i = 0; i < this.carCount; ++i) {
                Sprite rivalCar = (Sprite) this.sprites.elementAt(i);
                if (rivalCar != null) {
                    rivalCar.paint(g);
                }

                if (this.animSprites[i] != null) {
                    this.animSprites[i].paint(g);
                }
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.hudBarHeight);

            if (this.carSprite != null) {
                this.carSprite.paint(g);
            }

            if (this.timerSprite != null) {
                this.timerSprite.paint(g);
            }

            if (this.exhaustSprite != null) {
                this.exhaustSprite.setPosition(this.carSprite.getX() + this.animOffsetX[this.carIndex], this.carSprite.getY() + this.animOffsetY[this.carIndex]);
                this.exhaustSprite.paint(g);
            }

            Image hint;
            if (this.tilesPassed > this.segmentLength - 2 && this.mirroredBg && this.segment < 5) {
                hint = Image.createImage("/right1.png");
                g.drawImage(hint, this.getWidth() / 2, 15, 3);
            }

            if (this.tilesPassed > this.segmentLength - 2 && this.segment < 5 && !this.mirroredBg) {
                hint = Image.createImage("/left1.png");
                g.drawImage(hint, this.getWidth() / 2, 15, 3);
            }

            int totalRacers = this.carCount + 1;
            this.mainFont.drawString(g, "POS: ", this.posLabelX, this.infoFont.getHeight(), 20);
            this.mainFont.drawString(g, this.racePosition + "/" + totalRacers, this.posValueX, this.infoFont.getHeight(), 20);

            if (this.fromSaved) {
                this.speedMph = 0;
            }

            this.mainFont.drawString(g, this.speedMph + "MPH", 2, this.infoFont.getHeight(), 20);
        } catch (Exception ex) {
        }

        this.repaint();
    }

    /**
     * Recycles road tiles and lays bends; it only acts while inGame is false in state 12. A tile
     * below the bottom goes above a neighbour: from the initial stack, slot 7 goes above slot 0,
     * slot 6 above slot 7, slot 5 above slot 6, and so on, each landing on the one moved before.
     */
    private void scrollTrack() {
        try {
            if (!super.inGame && super.state == 12) {
                for (int lane = 0; lane < this.tileY.length; ++lane) {
                    if (this.tileY[lane] > this.getHeight()) {
                        if (this.tileIndex == 0) {
                            this.tileY[lane] = this.tileY[0] - this.tileImage.getHeight();
                        } else {
                            this.tileY[lane] = this.tileY[this.tileY.length - this.tileIndex] - this.tileImage.getHeight();
                        }

                        ++this.tilesPassed;
                        ++this.segmentTicks;
                        ++this.tileIndex;
                        if (this.tileIndex == this.tileY.length) {
                            this.tileIndex = 0;
                        }

                        // Once more than segmentLength tiles have passed, each recycled tile takes
                        // the next bend piece and its shift. Segments 0 to 6 use bg0 to bg6, 7 to
                        // 11 use bg5 down to bg1 turned 180 degrees to straighten out, and 12 the
                        // straight tile.
                        if (this.tilesPassed > this.segmentLength) {
                            if (this.mirroredBg) {
                                if (this.segment < 13) {
                                    if (this.segment < 7) {
                                        // The segment 0 image is a freshly loaded /bg0.png, not
                                        // the tileImage reference, so the rival loop does not
                                        // treat it as straight road.
                                        this.tiles.setElementAt(Image.createImage("/bg" + this.segment + ".png"), lane);
                                    } else if (this.segment < 8) {
                                        this.tiles.setElementAt(rotateImage180(Image.createImage("/bg5.png")), lane);
                                    } else if (this.segment < 9) {
                                        this.tiles.setElementAt(rotateImage180(Image.createImage("/bg4.png")), lane);
                                    } else if (this.segment < 10) {
                                        this.tiles.setElementAt(rotateImage180(Image.createImage("/bg3.png")), lane);
                                    } else if (this.segment < 11) {
                                        this.tiles.setElementAt(rotateImage180(Image.createImage("/bg2.png")), lane);
                                    } else if (this.segment < 12) {
                                        this.tiles.setElementAt(rotateImage180(Image.createImage("/bg1.png")), lane);
                                    } else if (this.segment < 13) {
                                        this.tiles.setElementAt(this.tileImage, lane);
                                    }

                                    this.tileStep = this.rightBendShifts[this.segment];
                                    this.tileX[lane] += this.tileStep;
                                    if (this.segment == 12) {
                                        this.lastTileIndex = lane;
                                    }
                                } else {
                                    this.tiles.setElementAt(this.tileImage, lane);
                                    this.tileX[lane] = this.tileX[this.lastTileIndex];
                                }

                                ++this.segment;
                            } else {
                                if (this.segment < 13) {
                                    if (this.segment < 7) {
                                        this.tiles.setElementAt(mirrorTileImage(Image.createImage("/bg" + this.segment + ".png")), lane);
                                    } else if (this.segment < 8) {
                                        Image rotatedTile = rotateImage180(Image.createImage("/bg5.png"));
                                        Image mirroredTile = mirrorTileImage(rotatedTile);
                                        this.tiles.setElementAt(mirroredTile, lane);
                                    } else if (this.segment < 9) {
                                        Image rotatedTile = rotateImage180(Image.createImage("/bg4.png"));
                                        Image mirroredTile = mirrorTileImage(rotatedTile);
                                        this.tiles.setElementAt(mirroredTile, lane);
                                    } else if (this.segment < 10) {
                                        Image rotatedTile = rotateImage180(Image.createImage("/bg3.png"));
                                        Image mirroredTile = mirrorTileImage(rotatedTile);
                                        this.tiles.setElementAt(mirroredTile, lane);
                                    } else if (this.segment < 11) {
                                        Image rotatedTile = rotateImage180(Image.createImage("/bg2.png"));
                                        Image mirroredTile = mirrorTileImage(rotatedTile);
                                        this.tiles.setElementAt(mirroredTile, lane);
                                    } else if (this.segment < 12) {
                                        Image rotatedTile = rotateImage180(Image.createImage("/bg1.png"));
                                        Image mirroredTile = mirrorTileImage(rotatedTile);
                                        this.tiles.setElementAt(mirroredTile, lane);
                                    } else if (this.segment < 13) {
                                        this.tiles.setElementAt(this.tileImage, lane);
                                    }

                                    this.tileStep = this.leftBendShifts[this.segment];
                                    this.tileX[lane] += this.tileStep;
                                    if (this.segment == 12) {
                                        this.lastTileIndex = lane;
                                    }
                                } else {
                                    this.tiles.setElementAt(this.tileImage, lane);
                                    this.tileX[lane] = this.tileX[this.lastTileIndex];
                                }

                                ++this.segment;
                            }

                            // A bend ends at segment 20: counters reset and the next pattern step
                            // sets direction and length. In gameMode 1 the direction is random and
                            // the length comes from phaseLengths; after ten steps segmentLength
                            // stays 0, so each new bend begins after one further tile.
                            if (this.segment == 20) {
                                this.tilesPassed = 0;
                                this.segment = 0;

                                boolean[] mirrorFlags;
                                int[] lengthPattern;
                                if (super.gameMode == 1) {
                                    this.segmentLength = 0;
                                    if (this.phaseIndex < 10) {
                                        this.randomLane = Math.abs(this.random.nextInt() % 2);
                                        if (this.randomLane == 0) {
                                            this.mirroredBg = true;
                                        } else {
                                            this.mirroredBg = false;
                                        }

                                        this.segmentLength = this.phaseLengths[this.phaseIndex];
                                        ++this.phaseIndex;
                                    }
                                } else {
                                    // Each track pairs a direction table with a length table:
                                    // track 0 uses A/A, 1 B/F, 2 C/E, 3 D/D, 4 E/B and 5 F/C.
                                    // After the tenth step neither value changes, so later bends
                                    // repeat the last direction and length.
                                    boolean[] mirrorFlagsA = {false, false, true, true, false, true, false, false, true, false};
                                    boolean[] mirrorFlagsB = {true, false, true, true, false, true, false, true, true, false};
                                    boolean[] mirrorFlagsC = {true, false, false, true, false, true, false, false, true, false};
                                    boolean[] mirrorFlagsD = {false, true, false, true, false, true, false, true, true, false};
                                    boolean[] mirrorFlagsE = {true, false, false, true, false, true, false, false, true, true};
                                    boolean[] mirrorFlagsF = {false, true, false, true, false, true, false, true, true, false};
                                    int[] lengthPatternA = {20, 100, 40, 50, 30, 50, 10, 50, 15, 100};
                                    int[] lengthPatternB = {10, 50, 10, 150, 10, 10, 20, 50, 50, 150};
                                    int[] lengthPatternC = {10, 50, 10, 150, 100, 100, 50, 10, 50, 100};
                                    int[] lengthPatternD = {10, 20, 10, 15, 150, 100, 50, 100, 50, 100};
                                    int[] lengthPatternE = {10, 60, 10, 50, 70, 150, 50, 20, 50, 100};
                                    int[] lengthPatternF = {100, 10, 200, 15, 50, 10, 150, 10, 50, 150};
                                    if (this.trackIndex == 0) {
                                        mirrorFlags = mirrorFlagsA;
                                        lengthPattern = lengthPatternA;
                                    } else if (this.trackIndex == 1) {
                                        mirrorFlags = mirrorFlagsB;
                                        lengthPattern = lengthPatternF;
                                    } else if (this.trackIndex == 2) {
                                        mirrorFlags = mirrorFlagsC;
                                        lengthPattern = lengthPatternE;
                                    } else if (this.trackIndex == 3) {
                                        mirrorFlags = mirrorFlagsD;
                                        lengthPattern = lengthPatternD;
                                    } else if (this.trackIndex == 4) {
                                        mirrorFlags = mirrorFlagsE;
                                        lengthPattern = lengthPatternB;
                                    } else {
                                        mirrorFlags = null;
                                        lengthPattern = null;
                                    }

                                    if (this.trackIndex == 5) {
                                        mirrorFlags = mirrorFlagsF;
                                        lengthPattern = lengthPatternC;
                                    }

                                    if (mirrorFlags != null && this.phaseIndex < mirrorFlags.length) {
                                        this.mirroredBg = mirrorFlags[this.phaseIndex];
                                    }

                                    if (lengthPattern != null && this.phaseIndex < lengthPattern.length) {
                                        this.segmentLength = lengthPattern[this.phaseIndex];
                                        ++this.phaseIndex;
                                    }
                                }
                            }
                        }
                    }

                    // If redrawPending is set, the remaining tile slots wait for the next call.
                    if (super.redrawPending) {
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns a copy turned 180 degrees through TRANS_ROT180; turning a bend-entry tile this way
     * gives the matching exit tile.
     */
    private static Image rotateImage180(Image img) {
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180);
    }

    /**
     * Returns a horizontally flipped tile, turning right-bend pieces into left-bend ones.
     */
    private static Image mirrorTileImage(Image img) {
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
    }

    /**
     * Rebuilds the backgrounds and rival sprites after saveAndReleaseRivals, placing rivals at the
     * saved positions. The background depends on the mode and track, bg01 for gameMode 1 or tracks
     * 0 and 3.
     */
    public final void restoreSprites() {
        try {
            this.sprites = new Vector<>();
            Image backgroundImage = null;

            if (super.gameMode == 1) {
                backgroundImage = Image.createImage("/bg01.png");
            } else if (this.trackIndex == 0 || this.trackIndex == 3) {
                backgroundImage = Image.createImage("/bg01.png");
            } else if (this.trackIndex == 1 || this.trackIndex == 4) {
                backgroundImage = Image.createImage("/bg02.png");
            } else if (this.trackIndex == 2 || this.trackIndex == 5) {
                backgroundImage = Image.createImage("/bg03.png");
            }

            this.bgSprite1 = new Sprite(backgroundImage);
            this.bgSprite1.setPosition(0, 0);
            this.bgSprite2 = new Sprite(backgroundImage);
            this.bgSprite2.setPosition(0, -this.getHeight());

            Image[] exhaustImages = new Image[this.carCount];

            // Rival slot i shows a car number that skips the player's car: with carIndex 3 and 7
            // rivals, slots 0 to 2 show cars 0 to 2 and slots 3 to 6 show cars 4 to 7. With
            // carIndex 0 the slots show cars 1 to 7; with carIndex at or above carCount they show
            // cars 0 to carCount - 1.
            for (int idx = 0; idx < this.carCount; ++idx) {
                int mappedCar;
                if (this.carIndex < this.carCount) {
                    if (this.carIndex == 0) {
                        mappedCar = idx + 1;
                    } else if (idx >= this.carIndex) {
                        mappedCar = idx + 1;
                    } else {
                        mappedCar = idx;
                    }
                } else {
                    mappedCar = idx;
                }

                this.carImages[idx] = Image.createImage("/car" + mappedCar + ".png");
                exhaustImages[idx] = Image.createImage("/animate" + mappedCar + ".png");
            }

            for (int idx = 0; idx < this.carCount; ++idx) {
                this.tempSprite = new Sprite(this.carImages[idx], this.carImages[idx].getWidth() / 3, this.carImages[idx].getHeight() / 2);
                this.tempSprite.setPosition(this.savedSpriteX[idx], this.savedSpriteY[idx]);
                this.sprites.addElement(this.tempSprite);
                this.animSprites[idx] = new Sprite(exhaustImages[idx], exhaustImages[idx].getWidth() / 4, exhaustImages[idx].getHeight());
                this.animSprites[idx].setFrame(0);
                this.animSprites[idx].setPosition(this.animOffsetX[idx], this.animOffsetY[idx]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a race from scratch. releaseResources runs first, which also stops the timer;
     * counters, flags, tiles and sprites are then rebuilt, and startTimer runs near the end.
     * inGame ends false so scrollTrack can work, and started stays false until updateTick finishes
     * the countdown.
     */
    public final void initRace() {
        try {
            this.releaseResources();
            this.inGame = true;
            this.redrawPending = false;
            this.random = new Random();
            this.randomLane = Math.abs(this.random.nextInt() % 2);
            this.startY = this.getHeight() / 2;
            this.fromSaved = false;

            Image exhaustImage;
            if (this.gameMode == 1) {
                this.carIndex = 0;
            }

            this.finishY = -this.getHeight() / 2;
            this.speed = 0;
            this.maxSpeed = 30;
            this.countdownTicks = 0;
            this.randomLane = 0;
            this.opponentTicks = 0;
            this.segmentLength = 10;
            this.phaseIndex = 0;
            this.speedMph = 0;
            this.racePosition = 0;

            // gameMode 1 races two rivals with the player's car forced to 0, starting in third of
            // three. Other modes use seven rivals starting in eighth, with hurdle count and
            // spriteHitLimit chosen by track; track 0 gets no hurdles.
            if (this.gameMode == 1) {
                this.carCount = 2;
                this.carIndex = 0;
                this.racePosition = 3;
            } else {
                if (this.trackIndex == 0) {
                    this.hurdleCount = 0;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 50;
                } else if (this.trackIndex == 1) {
                    this.hurdleCount = 2;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 30;
                } else if (this.trackIndex == 2) {
                    this.hurdleCount = 3;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 50;
                } else if (this.trackIndex == 3) {
                    this.hurdleCount = 5;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 30;
                } else if (this.trackIndex == 4) {
                    this.hurdleCount = 6;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 50;
                } else if (this.trackIndex == 5) {
                    this.hurdleCount = 8;
                    this.hurdleIndex = this.hurdleCount;
                    this.spriteHitLimit = 50;
                }

                this.carCount = 7;
                this.racePosition = 8;
            }

            this.tilesPassed = 0;
            this.onTrackTicks = 0;
            this.offTrackTicks = 0;
            this.leftFrames = 0;
            this.rightFrames = 0;
            this.tileIndex = 0;
            this.tileStep = 0;
            this.segment = 0;
            this.lastTileIndex = 0;
            this.segmentTicks = 0;
            this.onTrack = true;
            this.leftPressed = false;
            this.rightPressed = false;
            this.mirroredBg = false;
            this.started = false;
            this.inRightBend = false;
            this.inLeftBend = false;
            this.finished = false;
            this.resetOnResume = false;
            this.sprites = new Vector<>();
            this.tiles = new Vector<>();
            this.tileImage = Image.createImage("/bg0.png");

            // Lays eight copies of the straight tile from the top of the screen downward, one tile
            // height apart, all at tileBaseX.
            for (int tileSlot = 0; tileSlot < this.tileY.length; ++tileSlot) {
                this.tileY[tileSlot] = tileSlot * this.tileImage.getHeight();
                this.tileX[tileSlot] = this.tileBaseX;
                this.tiles.addElement(this.tileImage);
            }

            Image backgroundImage = null;
            if (super.gameMode == 1) {
                backgroundImage = Image.createImage("/bg01.png");
            } else if (this.trackIndex == 0 || this.trackIndex == 3) {
                backgroundImage = Image.createImage("/bg01.png");
            } else if (this.trackIndex == 1 || this.trackIndex == 4) {
                backgroundImage = Image.createImage("/bg02.png");
            } else if (this.trackIndex == 2 || this.trackIndex == 5) {
                backgroundImage = Image.createImage("/bg03.png");
            }

            this.bgSprite1 = new Sprite(backgroundImage);
            this.bgSprite1.setPosition(0, 0);
            this.bgSprite2 = new Sprite(backgroundImage);
            this.bgSprite2.setPosition(0, -this.getHeight());
            this.carImage = Image.createImage("/car" + this.carIndex + ".png");
            this.carSprite = new Sprite(this.carImage, this.carImage.getWidth() / 3, this.carImage.getHeight() / 2);
            this.startX = this.getWidth() / 2;
            this.carStartY = this.getHeight() - this.getHeight() / 2;
            this.carSprite.setPosition(this.startX, this.carStartY);
            this.carSprite.setFrame(5);
            exhaustImage = Image.createImage("/animate" + this.carIndex + ".png");
            this.exhaustSprite = new Sprite(exhaustImage, exhaustImage.getWidth() / 4, exhaustImage.getHeight());
            this.exhaustSprite.setFrame(0);
            this.exhaustSprite.setPosition(this.animOffsetX[this.carIndex], this.animOffsetY[this.carIndex]);

            // Hurdles are built only under the same mode and track rule as the update uses; each
            // is split into five frames and placed at its slot's lane and height.
            if (super.gameMode == 2 && this.trackIndex != 0) {
                Image hurdleImage = null;
                if (this.trackIndex == 1 || this.trackIndex == 3) {
                    hurdleImage = Image.createImage("/hurdle.png");
                } else if (this.trackIndex == 2 || this.trackIndex == 4) {
                    hurdleImage = Image.createImage("/hurdle.png");
                }

                for (int hurdleSlot = 0; hurdleSlot < this.hurdleCount; ++hurdleSlot) {
                    if (this.trackIndex == 5) {
                        hurdleImage = Image.createImage("/hurdle.png");
                    }

                    this.hurdleSprites[hurdleSlot] = new Sprite(hurdleImage, hurdleImage.getWidth() / 5, hurdleImage.getHeight());
                    this.hurdleSprites[hurdleSlot].setPosition(this.hurdleXs[hurdleSlot], this.hurdleYs[hurdleSlot]);
                    this.hurdleSprites[hurdleSlot].setFrame(0);
                }
            }

            // Places the player's exhaust 10 pixels below the car's start corner, after the offset
            // placement above.
            this.exhaustSprite.setPosition(this.startX, this.carStartY + 10);
            Image timerImage = Image.createImage("/timer.png");
            this.timerSprite = new Sprite(timerImage, timerImage.getWidth() / 3, timerImage.getHeight());
            // Centres the three-frame countdown horizontally, one image height above the vertical
            // centre.
            this.timerSprite.setPosition((this.getWidth() / 2) - (this.timerSprite.getWidth() / 2), (this.getHeight() / 2) - timerImage.getHeight());
            this.timerSprite.setFrame(0);

            // Rival sheets use the same slot-to-car mapping as restoreSprites, so rivals never
            // show the player's car while carIndex is below carCount.
            Image[] exhaustImages = new Image[this.carCount];
            for (int idx = 0; idx < this.carCount; ++idx) {
                int mappedCar;
                if (this.carIndex < this.carCount) {
                    if (this.carIndex == 0) {
                        mappedCar = idx + 1;
                    } else if (idx >= this.carIndex) {
                        mappedCar = idx + 1;
                    } else {
                        mappedCar = idx;
                    }
                } else {
                    mappedCar = idx;
                }

                this.carImages[idx] = Image.createImage("/car" + mappedCar + ".png");
                exhaustImages[idx] = Image.createImage("/animate" + mappedCar + ".png");
            }

            // Rivals start upright on the grid, shifted by laneShift in gameMode 1, with their
            // lean counters and passed flags cleared.
            for (int carSlot = 0; carSlot < this.carCount; ++carSlot) {
                this.spriteReady[carSlot] = false;
                this.tempSprite = new Sprite(this.carImages[carSlot], this.carImages[carSlot].getWidth() / 3, this.carImages[carSlot].getHeight() / 2);
                if (super.gameMode == 1) {
                    this.tempSprite.setPosition(this.laneX[carSlot] + this.laneShift, this.laneY[carSlot]);
                } else {
                    this.tempSprite.setPosition(this.laneX[carSlot], this.laneY[carSlot]);
                }

                this.tempSprite.setFrame(5);
                this.sprites.addElement(this.tempSprite);
                this.spriteLeftFrames[carSlot] = 0;
                this.spriteRightFrames[carSlot] = 0;
                this.animSprites[carSlot] = new Sprite(exhaustImages[carSlot], exhaustImages[carSlot].getWidth() / 4, exhaustImages[carSlot].getHeight());
                this.animSprites[carSlot].setFrame(0);
                this.animSprites[carSlot].setPosition(this.animOffsetX[carSlot], this.animOffsetY[carSlot]);
            }

            this.startTimer();
            this.started = false;
            super.paused = false;
            super.showingOverlay = false;
            super.inGame = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records each rival's position into savedSpriteX and savedSpriteY, then drops the rival
     * sheets, exhausts, background sprites and the rival list. sprites must hold at least carCount
     * entries when called, as positions are read before the null check; restoreSprites rebuilds
     * what is dropped here.
     */
    public final void saveAndReleaseRivals() {
        if (this.bgSprite1 != null) {
            this.bgSprite1 = null;
        }

        if (this.bgSprite2 != null) {
            this.bgSprite2 = null;
        }

        for (int i = 0; i < this.carCount; ++i) {
            this.savedSpriteX[i] = ((Sprite) this.sprites.elementAt(i)).getX();
            this.savedSpriteY[i] = ((Sprite) this.sprites.elementAt(i)).getY();
            if (this.carImages[i] != null) {
                this.carImages[i] = null;
            }

            if (this.animSprites[i] != null) {
                this.animSprites[i] = null;
            }
        }

        if (this.sprites != null) {
            this.sprites.removeAllElements();
            this.sprites = null;
        }
    }

    /**
     * Stops the timer and drops every race image and sprite reference, setting inGame first so
     * scrollTrack stops. Only the first hurdleCount hurdle slots are cleared, and initRace must
     * run before another race frame uses the sprites.
     */
    public final void releaseResources() {
        super.inGame = true;
        this.stopTimer();

        if (this.carImage != null) {
            this.carImage = null;
        }

        for (int i = 0; i < 8; ++i) {
            if (this.carImages[i] != null) {
                this.carImages[i] = null;
            }
        }

        if (this.tileImage != null) {
            this.tileImage = null;
        }

        if (this.exhaustSprite != null) {
            this.exhaustSprite = null;
        }

        if (this.bgSprite1 != null) {
            this.bgSprite1 = null;
        }

        if (this.bgSprite2 != null) {
            this.bgSprite2 = null;
        }

        for (int i = 0; i < this.hurdleCount; ++i) {
            if (this.hurdleSprites[i] != null) {
                this.hurdleSprites[i] = null;
            }
        }

        if (this.sprites != null) {
            this.sprites.removeAllElements();
            this.sprites = null;
        }

        if (this.tiles != null) {
            this.tiles.removeAllElements();
            this.tiles = null;
        }

        for (int i = 0; i < this.carCount; ++i) {
            if (this.carImages[i] != null) {
                this.carImages[i] = null;
            }

            if (this.animSprites[i] != null) {
                this.animSprites[i] = null;
            }
        }

        if (this.carSprite != null) {
            this.carSprite = null;
        }

        if (this.timerSprite != null) {
            this.timerSprite = null;
        }
    }

    /**
     * Paints the result over the last race scene once the finish has landed, with inGame set,
     * state 12, and no pause or overlay. The mode is recomputed from the rival count, under four
     * meaning gameMode 1.
     */
    public final void drawRaceResult(Graphics g) {
        if (super.inGame && super.state == 12 && !super.paused && !super.showingOverlay && super.fromSaved) {
            if (this.sprites.size() < 4) {
                super.gameMode = 1;
            } else {
                super.gameMode = 2;
            }

            if (this.started) {
                try {
                    this.drawRaceScene(g);

                    try {
                        // gameMode 1 shows a win message only for first place; any other place
                        // gets encouragement.
                        if (super.gameMode == 1) {
                            if (this.racePosition == 1) {
                                this.mainFont.drawString(g, "GREAT SKILLS..!", this.getWidth() / 2, this.getHeight() / 3, 3);
                                this.mainFont.drawString(g, "MOVE ON TO TOURNAMENT.!", this.getWidth() / 2, this.getHeight() / 3 + 2 * this.infoFont.getHeight(), 3);
                            } else {
                                this.infoFont.drawString(g, "KEEP TRYING,", this.getWidth() / 2, this.getHeight() / 3, 3);
                                this.infoFont.drawString(g, "YOU CAN DO IT.!", this.getWidth() / 2, this.getHeight() / 3 + 2 * this.infoFont.getHeight(), 3);
                            }
                        } else {
                            if (super.gameMode != 2) {
                                return;
                            }

                            // On tracks 0 to 4 the place is shown with an English suffix, 2 giving
                            // 2ND and 5 giving 5TH; first place adds a cleared message with
                            // trackIndex + 1, the label of the finished track, so index 2 gives
                            // TRACK 3.
                            if (this.trackIndex < 5) {
                                int nextTrack = this.trackIndex + 1;
                                String suffix;
                                if (this.racePosition == 1) {
                                    suffix = "ST";
                                } else if (this.racePosition == 2) {
                                    suffix = "ND";
                                } else if (this.racePosition == 3) {
                                    suffix = "RD";
                                } else {
                                    suffix = "TH";
                                }

                                this.infoFont.drawString(g, "YOU FINISHED ON THE " + this.racePosition + suffix + " PLACE", this.getWidth() / 2, this.getHeight() / 3, 3);
                                if (this.racePosition == 1) {
                                    this.infoFont.drawString(g, "YOU CLEARED TRACK " + nextTrack, this.getWidth() / 2, this.getHeight() / 3 + 2 * this.infoFont.getHeight(), 3);
                                }
                            } else if (this.racePosition >= 2) {
                                int nextTrack = this.trackIndex + 1;
                                String suffix;
                                if (this.racePosition == 1) {
                                    suffix = "ST";
                                } else if (this.racePosition == 2) {
                                    suffix = "ND";
                                } else if (this.racePosition == 3) {
                                    suffix = "RD";
                                } else {
                                    suffix = "TH";
                                }

                                this.infoFont.drawString(g, "YOU FINISHED ON THE " + this.racePosition + suffix + " PLACE", this.getWidth() / 2, this.getHeight() / 3, 3);
                                if (this.racePosition == 1) {
                                    this.infoFont.drawString(g, "YOU CLEARED TRACK " + nextTrack, this.getWidth() / 2, this.getHeight() / 3 + 2 * this.infoFont.getHeight(), 3);
                                }
                            } else {
                                super.inGame = false;
                                super.state = 15;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the held-key bits from GameCanvas each call during a started race. Both steering flags
     * are cleared before the bits are read, so they follow the keys actually held, and
     * resetOnResume is true while left, right or up is down.
     */
    public final void pollKeys() {
        int keyState = this.getKeyStates();
        if (super.state == 12 && this.started) {
            this.resetOnResume = false;
            this.leftPressed = false;
            this.rightPressed = false;
            if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
                this.leftPressed = true;
                this.resetOnResume = true;
            }

            if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
                this.rightPressed = true;
                this.resetOnResume = true;
            }

            if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                this.resetOnResume = true;
            }
        }
    }

    /**
     * Timer-driven upkeep. During the countdown, each time countdownTicks passes 20 the timer
     * steps 0 to 1 to 2, and the next period hides it and sets started. After the start, stopMusic
     * is called every tick until the finish.
     */
    public final void updateTick() {
        if (this.started && !super.fromSaved) {
            this.stopMusic();
        }

        if (!this.started) {
            if (this.countdownTicks > 20) {
                if (this.timerSprite.getFrame() < 2) {
                    this.timerSprite.nextFrame();
                } else {
                    this.timerSprite.setVisible(false);
                    this.started = true;
                }

                this.countdownTicks = 0;
                return;
            }
        } else if (this.opponentTicks > 30) {
            for (int idx = 0; idx < this.carCount; ++idx) {
                Sprite rivalCar;
                if ((rivalCar = (Sprite) this.sprites.elementAt(idx)).getY() < -this.getHeight()) {
                    if (this.trackIndex != 0 && this.trackIndex != 2 && this.trackIndex != 1 && this.trackIndex != 3) {
                        if (this.trackIndex == 4 || this.trackIndex == 5) {
                            this.spriteSpeeds[idx] = this.lastTracksSpeeds[Math.abs(this.random.nextInt() % 4) + 4];
                        }
                    } else {
                        this.spriteSpeeds[idx] = this.randomSpeeds[Math.abs(this.random.nextInt() % 7)];
                    }
                } else if (rivalCar.getY() > this.spriteHitLimit / 2 && rivalCar.getY() < this.carSprite.getY() - 5 && this.spriteHits[idx] < this.spriteHitLimit) {
                    this.spriteDone[idx] = true;
                    if (this.trackIndex != 0 && this.trackIndex != 1 && this.trackIndex != 2 && this.trackIndex != 3) {
                        if (this.trackIndex == 4 || this.trackIndex == 5) {
                            this.random.nextInt();
                            this.spriteSpeeds[idx] = this.lastTracksSpeeds[0];
                        }
                    } else {
                        this.random.nextInt();
                        this.spriteSpeeds[idx] = this.firstTracksSpeeds[0];
                    }

                    if (this.spriteHits[idx] < 10 && !super.inLeftBend && !super.inRightBend) {
                        this.steerSprite(idx);
                    }
                } else {
                    this.movingLeft[idx] = false;
                    this.movingRight[idx] = false;
                    this.spriteDone[idx] = false;
                    this.spriteHits[idx] = 0;
                    if (this.trackIndex != 0 && this.trackIndex != 1 && this.trackIndex != 2 && this.trackIndex != 3) {
                        if (this.trackIndex == 4 || this.trackIndex == 5) {
                            this.spriteSpeeds[idx] = this.lastTracksSpeeds[Math.abs(this.random.nextInt() % 4)];
                        }
                    } else {
                        this.spriteSpeeds[idx] = this.firstTracksSpeeds[Math.abs(this.random.nextInt() % 4)];
                    }
                }
            }

            this.opponentTicks = 0;
        }
    }

    /**
     * Creates the Timer only when none exists and schedules a CounterTask with no delay and a 1 ms
     * period through Timer.schedule.
     */
    public final void startTimer() {
        if (super.timer == null) {
            super.timer = new Timer();
            super.timerTask = new CounterTask(this);
            super.timer.schedule(super.timerTask, 0L, 1L);
        }
    }

    /**
     * Cancels the timer and clears the field; a cancelled java.util.Timer cannot schedule again,
     * so clearing it lets startTimer create a new one.
     */
    public final void stopTimer() {
        if (super.timer != null) {
            super.timer.cancel();
            super.timer = null;
        }
    }

    /**
     * Swaps the race sound for the music through the inherited helpers.
     */
    public final void restoreMusic() {
        this.stopSound();
        this.resumeMusic();
    }

    /**
     * Routes a key press by the inherited state value; getGameAction maps the key code to FIRE,
     * LEFT, RIGHT and so on, and gameAction is compared alongside raw key codes.
     */
    public final void handleKeyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        this.getGraphics();

        switch (super.state) {
            // In state 2, # resets both selections and moves to state 8. FIRE or 5 resets the car,
            // and in gameMode 1 also clears the SampleGame1 saved race and its cached records.
            case 2:
                if (keyCode == Canvas.KEY_POUND) {
                    this.carIndex = 0;
                    this.trackIndex = 0;
                    super.state = 8;
                }

                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    if (super.gameMode == 1) {
                        super.gameData.open("SampleGame1");
                        super.gameData.close();
                        StoreUtil.deleteStore("SampleGame1");
                        if (super.savedRaceRecords.size() > 0) {
                            super.savedRaceRecords.removeAllElements();
                        }
                    }

                    this.carIndex = 0;
                }
                break;

            // Car selection: LEFT and RIGHT cycle through 0 to 7 with wrap-around. FIRE or 5 moves
            // on to track selection only for an unlocked car, and # switches to gameMode 1 and
            // state 2.
            case 10:
                try {
                    if (gameAction == Canvas.LEFT) {
                        if (this.carIndex > 0) {
                            --this.carIndex;
                        } else {
                            this.carIndex = 7;
                        }
                    }

                    if (gameAction == Canvas.RIGHT) {
                        if (this.carIndex < 7) {
                            ++this.carIndex;
                        } else {
                            this.carIndex = 0;
                        }
                    }

                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        this.trackIndex = 0;
                        if (this.carIndex <= this.unlockedCar) {
                            super.state = 13;
                        } else {
                            super.state = 10;
                        }
                    }

                    if (keyCode == Canvas.KEY_POUND) {
                        super.gameMode = 1;
                        this.carIndex = 0;
                        this.trackIndex = 0;
                        super.state = 2;
                    }
                } catch (Exception ex) {
                }
                break;

            // After the finish, FIRE or 5 releases the race. On tracks 0 to 4, gameMode 2 advances
            // the track on a first place and returns to car selection, while other modes go to
            // state 8. On the last track, a place below first goes to 10 or 8 by mode and first
            // place goes to 8.
            case 12:
                if (this.started && super.fromSaved && (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)) {
                    if (this.trackIndex < 5) {
                        this.releaseResources();
                        this.stopSound();
                        this.stopEffect();
                        super.fromSaved = false;
                        super.menuIndex = 2;
                        if (super.gameMode == 2) {
                            if (this.racePosition < 2) {
                                ++this.trackIndex;
                            }

                            this.carIndex = 0;
                            super.state = 10;
                        } else {
                            super.state = 8;
                        }
                        super.inGame = false;

                        this.repaint();
                    } else if (this.racePosition > 1) {
                        this.stopSound();
                        this.stopEffect();
                        this.releaseResources();
                        super.fromSaved = false;
                        super.menuIndex = 2;
                        if (super.gameMode == 2) {
                            super.state = 10;
                        } else {
                            super.state = 8;
                        }
                        super.inGame = false;

                        this.repaint();
                    } else {
                        this.stopSound();
                        this.stopEffect();
                        this.releaseResources();
                        super.fromSaved = false;
                        super.menuIndex = 2;
                        super.state = 8;
                        super.inGame = false;
                        this.repaint();
                    }
                }

                // Key 0 during a running race switches to the restart prompt, state 14,
                // recomputing the mode from the rival count and setting inGame so scrollTrack
                // pauses.
                if (this.started && keyCode == Canvas.KEY_NUM0 && !super.fromSaved) {
                    if (this.sprites.size() < 4) {
                        super.gameMode = 1;
                    } else {
                        super.gameMode = 2;
                    }

                    super.inGame = true;
                    this.stopSound();
                    this.stopEffect();
                    super.state = 14;
                }
                break;

            // Track selection: LEFT and RIGHT cycle the track through 0 to 5 and step optionIndex
            // the same way. FIRE or 5 clears the saved race, then for an unlocked track starts the
            // race; releaseResources here stops the timer just started, and initRace starts it
            // again.
            case 13:
                if (gameAction == Canvas.LEFT) {
                    if (this.trackIndex > 0) {
                        --this.trackIndex;
                    } else {
                        this.trackIndex = 5;
                    }

                    if (super.optionIndex > 0) {
                        --super.optionIndex;
                    } else {
                        super.optionIndex = 5;
                    }
                }

                if (gameAction == Canvas.RIGHT) {
                    if (this.trackIndex < 5) {
                        ++this.trackIndex;
                    } else {
                        this.trackIndex = 0;
                    }

                    if (super.optionIndex < 5) {
                        ++super.optionIndex;
                    } else {
                        super.optionIndex = 0;
                    }
                }

                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    super.gameData.open("SampleGame1");
                    super.gameData.close();
                    StoreUtil.deleteStore("SampleGame1");
                    if (super.savedRaceRecords.size() > 0) {
                        super.savedRaceRecords.removeAllElements();
                    }

                    if (this.trackIndex <= this.unlockedTrack) {
                        super.modeIndex = 0;
                        this.stopMusic();
                        this.startTimer();
                        if (super.inGame) {
                            super.inGame = false;
                        }

                        this.releaseResources();
                        this.initRace();
                        super.state = 12;
                    } else {
                        super.state = 13;
                    }
                }

                if (keyCode == Canvas.KEY_POUND) {
                    this.carIndex = 0;
                    this.trackIndex = 0;
                    super.state = 10;
                }
                break;

            // Restart prompt: * resumes the paused race and # rebuilds it through initRace; both
            // return to state 12.
            case 14:
                if (keyCode == Canvas.KEY_STAR) {
                    super.inGame = false;
                    super.state = 12;
                }

                if (keyCode == Canvas.KEY_POUND) {
                    this.initRace();
                    super.state = 12;
                    this.repaint();
                    break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Releasing a steering key during the race clears the matching lean counters for the player
     * and every rival, sets steerSpeed to 0 so the next press ramps up from 1 again, and drops the
     * steering flag.
     */
    public final void handleKeyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (super.state == 12 && this.started) {
            if (gameAction == Canvas.UP) {
                this.resetOnResume = false;
            }

            if (gameAction == Canvas.LEFT) {
                for (int idx = 0; idx < this.carCount; ++idx) {
                    this.spriteLeftFrames[idx] = 0;
                }

                this.leftFrames = 0;
                this.steerSpeed = 0;
                this.leftPressed = false;
                this.resetOnResume = false;
            }

            if (gameAction == Canvas.RIGHT) {
                for (int idx = 0; idx < this.carCount; ++idx) {
                    this.spriteRightFrames[idx] = 0;
                }

                this.rightFrames = 0;
                this.steerSpeed = 0;
                this.rightPressed = false;
                this.resetOnResume = false;
            }
        }
    }

    /**
     * Writes the current track, car and mode as three records in that order to SampleGame1, the
     * order loadProgress reads them back.
     */
    public final void saveProgress() {
        this.gameData.open("SampleGame1");
        this.gameData.write(String.valueOf(this.trackIndex));
        this.gameData.write(String.valueOf(this.carIndex));
        this.gameData.write(String.valueOf(super.gameMode));
        this.gameData.close();
    }

    /**
     * Restores track, car and mode from SampleGame1 by record position, then deletes the store so
     * a saved race is loaded once. There is no catch here, so a missing or non-numeric record
     * raises its exception to the caller.
     */
    public final void loadProgress() {
        this.gameData.open("SampleGame1");
        super.savedRaceRecords = this.gameData.readAll();
        this.gameData.close();

        if (super.savedRaceRecords.size() > 0) {
            this.trackIndex = Integer.parseInt(super.savedRaceRecords.elementAt(0).toString());
            this.carIndex = Integer.parseInt(super.savedRaceRecords.elementAt(1).toString());
            super.gameMode = Integer.parseInt(super.savedRaceRecords.elementAt(2).toString());
            StoreUtil.deleteStore("SampleGame1");
            super.savedRaceRecords.removeAllElements();
        }
    }

    /**
     * Paints the exit question over the win artwork using the prompt text at index 7 of
     * MainCanvas.texts; * and # label no and yes.
     */
    public final void drawExitPrompt(Graphics g) {
        try {
            g.drawImage(Image.createImage("/youWon.png"), this.getWidth() / 2, this.getHeight() / 2, 3);
            this.mainFont.drawString(g, MainCanvas.texts[7], this.getWidth() / 2, this.getHeight() / 2, 3);
            this.mainFont.drawString(g, "NO[*]", 0, this.getHeight() - this.mainFont.getHeight(), 20);
            this.mainFont.drawString(g, "YES[#]", this.getWidth(), this.getHeight() - this.mainFont.getHeight(), 24);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls destroyApp(false) on the MIDlet and then notifyDestroyed; a failure in destroyApp is
     * printed and does not stop the notification.
     */
    public final void exitApp() {
        try {
            this.midlet.destroyApp(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.midlet.notifyDestroyed();
    }

    /**
     * Picks a random drift side for one rival: the absolute value of nextInt modulo 2 gives 0 for
     * left and 1 for right, and the rival becomes lastSteeredSprite, the only one the update
     * drifts 5 pixels each frame.
     */
    private void steerSprite(int spriteIndex) {
        int steerDirection = Math.abs(this.random.nextInt() % 2);
        this.lastSteeredSprite = spriteIndex;
        if (steerDirection == 0) {
            this.movingLeft[spriteIndex] = true;
            this.movingRight[spriteIndex] = false;
        } else {
            this.movingRight[spriteIndex] = true;
            this.movingLeft[spriteIndex] = false;
        }
    }
}
