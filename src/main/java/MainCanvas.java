/*
 * Runs the menus, language choice, audio channels and race pause flow of a game canvas, and leaves
 * the race itself to abstract methods that a subclass supplies. One int, state, picks what paint
 * draws and how keyPressed reacts, and several screens change state themselves while painting or
 * handling keys. A background thread, started last in the constructor, moves the logo and splash
 * screens on timers. While a race runs, that thread polls keys, repaints, ticks and sleeps one
 * second per pass. The inGame flag is set whenever a race is halted, which stops those ticks and
 * reroutes keys. Three lazily created players for music, sound and effects share one volume level
 * and one on/off flag.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses supply race drawing, timers, saving and per-screen key handling. This class routes
 * paint and key events to them by state, and runs its own Runnable loop on a separate thread.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable {
	
	/**
	 * One item is drawn per row. The cursor value for item i is i + 1, and confirming copies the
	 * cursor into state, so this order must match states 1 to 6.
	 */
	private String[] menuItems = {
			"CONTINUE", "NEW GAME", "HELP", "SOUND", "ABOUT", "EXIT"
	};
	/**
	 * loadTexts fills this with exactly 22 strings from a language file. It is static, so every
	 * instance shares the loaded language. Entries 7, 8, 17 and 18 are used here as the quit
	 * prompt, the pause text and the two mode names.
	 */
	protected static final String[] texts = new String[22];
	
	/**
	 * loadLanguages probes positions 0 to 4 of this array. A probe past its end throws and is
	 * skipped by the same catch as a missing resource.
	 */
	private static String[] langFiles = { "/lan/lang.en" };
	
	
	/**
	 * Holds the positions in langFiles, and in the language name list of state 11, of the files
	 * found, packed from slot 0. Only the first langCount slots are meaningful.
	 */
	private int[] langIndexes = new int[]{
	    -1, -1, -1, -1, -1
	};
	private int langCount = 0;
	private int screenWidth;
	BitmapFont infoFont;
	BitmapFont mainFont;
	private Thread gameThread;

	int speed;
	
	/**
	 * Screens: 1 continue, 2 mode select, 3 help, 4 sound, 5 about, 6 exit, 7 logo, 8 main menu, 9
	 * splash, 10 drawCarSelect, 11 language select, 12 race, 13 drawTrackSelect, 14
	 * drawRestartPrompt, 15 drawWinScreen or exit prompt. It is volatile because the game thread
	 * and the paint and key callbacks all read and write it.
	 */
	public volatile int state;

	
	/**
	 * The play methods create each player at most once, and a player is never cleared afterwards.
	 * A null player means that channel has not been loaded yet.
	 */
	private Player musicPlayer;
	private Player soundPlayer;
	private Player effectPlayer;

	GameData gameData;
	Vector unlockRecords;
	Vector savedRaceRecords;
	Timer timer;
	TimerTask timerTask;
	private Image volumeOnImage;
	private Image volumeOffImage;
	int speedMph;
	int optionIndex;
	int menuIndex;
	int modeIndex;
	/**
	 * Ranges from 0 to 5. Every VolumeControl receives volumeLevel * 20, so level 5 maps to 100
	 * and level 3 to 60.
	 */
	private int volumeLevel = 5;
	/**
	 * Holds 1 or 2. Mode 1 starts a race at once; mode 2 goes to car select.
	 */
	int gameMode;
	/**
	 * menuTop is the y of the first main menu row, menuSpacing is the pixel step between rows, and
	 * menuCenterY is the y of the first mode-select row.
	 */
	private int menuTop;
	private int menuSpacing;
	private int menuCenterY;
	    /**
	     * Cleared when the volume reaches 0 and set again on any increase. While it is false, the
	     * resume methods stop players instead of starting them.
	     */
	    private boolean soundEnabled;
	        boolean paused;
	        /**
	         * True whenever a race is halted (paused, quit prompt shown, or left for the menu) and
	         * false while the race runs. The game thread only ticks while it is false, and the
	         * main menu shows CONTINUE only while it is true.
	         */
	        volatile boolean inGame;
	        /**
	         * Set while the quit prompt is drawn over the race, or while state 15 shows its exit
	         * prompt in place of the win screen.
	         */
	        boolean showingOverlay;
	    private volatile boolean running;
	        /**
	         * While this is true, '#' in a race acts only on the quit prompt and never opens the
	         * menu. hideNotify also draws the race scene before halting.
	         */
	        boolean fromSaved;
	        boolean inRightBend;
	        boolean inLeftBend;
	        boolean redrawPending;
	        /**
	         * Checked on the continue path: when set, it is cleared and both speed values are
	         * zeroed as the race resumes.
	         */
	        boolean resetOnResume;
	
	public Font defaultFont;

	private Font smallTextFont;
	private VolumeControl musicVolume;
	private VolumeControl soundVolume;
	private VolumeControl effectVolume;
	/**
	 * The row highlighted on the language screen, used as an index into langIndexes.
	 */
	private int languageCursor;
	private int scrollOffset;
	
	/**
	 * Order matters here. Languages are probed before the start screen is chosen, and every field,
	 * sound included, is set up before the game thread is started as the last step.
	 */
	public MainCanvas() {
	        super(false);
	        speed = 0;
	        musicPlayer = null;
	        soundPlayer = null;
	        effectPlayer = null;
	        speedMph = 0;
	        optionIndex = 0;
	        volumeLevel = 5;
	        gameMode = 1;
	        // These read getHeight before setFullScreenMode below, so they use the height the
	        // canvas has before full-screen mode is turned on.
	        menuTop = (getHeight() / 2) - 10;
	        menuSpacing = 25;
	        menuCenterY = getHeight() / 2;
	        soundEnabled = true;
	        running = true;
	        fromSaved = false;
	        inRightBend = false;
	        inLeftBend = false;
	        redrawPending = false;
	        resetOnResume = false;
	        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	        smallTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	        setFullScreenMode(true);
	        // screenWidth is read after the switch to full screen, so it spans the whole display.
	        screenWidth = getWidth();
	        loadLanguages();
	        // With a single language file there is nothing to choose, so the canvas starts at the
	        // logo; otherwise it opens the language screen.
	        if (langCount == 1) {
	            this.state = 7;
	        } else {
	            this.state = 11;
	        }
	        this.gameData = new GameData();
	        this.unlockRecords = new Vector();
	        this.savedRaceRecords = new Vector();
	        try {
	            this.volumeOnImage = Image.createImage("/vol0.png");
	            this.volumeOffImage = Image.createImage("/vol1.png");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        try {
	            // If either font image fails to load, the exception is swallowed and the font
	            // field stays null.
	            this.infoFont = new BitmapFont(Image.createImage("/lan/font_small.png"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:-/\";'!\\.#*()", 0);
	            this.mainFont = new BitmapFont(Image.createImage("/lan/font_big.png"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|", 0);
	        } catch (Exception e) {
	        }
	        // Puts the cursor on NEW GAME, the first row shown when no race is halted.
	        this.menuIndex = 2;
	        loadSounds();
	        this.gameThread = new Thread(this);
	        this.gameThread.start();
	    }

	/**
	 * Reads 22 strings in order with readUTF. If the resource is missing or shorter, the exception
	 * ends the loop, and entries not yet read keep their previous values.
	 */
	private void loadTexts(String lang) {
		try {
			InputStream inputStream = getClass().getResourceAsStream(lang);
			DataInputStream stream = new DataInputStream(inputStream);
			for (int i = 0; i < 22; i++) {
				texts[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	
    // Records which language files are present; loads the texts at once when only one is found.
    private void loadLanguages() {
        // A language counts as present when one byte can be read from it. For a missing resource,
        // getResourceAsStream returns null and the read throws.
        for (int i = 0; i < 5; i++) {
            try {
                InputStream inputStream = getClass().getResourceAsStream(langFiles[i]);
                inputStream.read();
                inputStream.close();
            } catch (Exception e) {
                continue;
            }
            // Found indexes are stored in probe order, so langIndexes stays in ascending order.
            this.langIndexes[this.langCount] = i;
            this.langCount++;
        }
        if (this.langCount == 1) {
            loadTexts(langFiles[this.langIndexes[0]]);
        }
    }

	/**
	 * On the first call, creates and realizes a MIDI player for /sound/<name> and sets its volume,
	 * but does not start it; resumeMusic starts it. Once the player exists, later calls do
	 * nothing, whatever name they pass.
	 */
	public final void playMusic(String name) {
	        try {
	            if (this.musicPlayer == null) {
	                this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(name).toString()), "audio/midi");
	                this.musicPlayer.realize();
	                this.musicVolume = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
	                this.musicVolume.setLevel(this.volumeLevel * 20);
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    
	/**
	 * Follows the same pattern as playMusic for a WAV clip on the sound channel. resumeSound is
	 * what starts it.
	 */
	public final void playSound(String name) {
	        try {
	            if (this.soundPlayer == null) {
	                this.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(name).toString()), "audio/x-wav");
	                this.soundPlayer.realize();
	                this.soundVolume = (VolumeControl) this.soundPlayer.getControl("VolumeControl");
	                this.soundVolume.setLevel(this.volumeLevel * 20);
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Follows the same pattern again for the effect channel. resumeEffect is what starts it.
	 */
	public final void playEffect(String name) {
	        try {
	            if (this.effectPlayer == null) {
	                this.effectPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(name).toString()), "audio/x-wav");
	                this.effectPlayer.realize();
	                this.effectVolume = (VolumeControl) this.effectPlayer.getControl("VolumeControl");
	                this.effectVolume.setLevel(this.volumeLevel * 20);
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	
	/**
	 * Applies soundEnabled to an existing music player: it stops the player when sound is off and
	 * starts it otherwise. It does nothing before playMusic has created the player.
	 */
	public final void resumeMusic() {
	        try {
	            if (!this.soundEnabled) {
	                if (this.musicPlayer != null) {
	                    this.musicPlayer.stop();
	                }
	            } else if (this.musicPlayer != null) {
	                this.musicPlayer.start();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Does what resumeMusic does, for the sound channel.
	 */
	public final void resumeSound() {
	        try {
	            if (!this.soundEnabled) {
	                if (this.soundPlayer != null) {
	                    this.soundPlayer.stop();
	                }
	            } else if (this.soundPlayer != null) {
	                this.soundPlayer.start();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Does what resumeMusic does, for the effect channel.
	 */
	public final void resumeEffect() {
	        try {
	            if (!this.soundEnabled) {
	                if (this.effectPlayer != null) {
	                    this.effectPlayer.stop();
	                }
	            } else if (this.effectPlayer != null) {
	                this.effectPlayer.start();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Does nothing when no player exists. Any failure is only printed.
	 */
	public final void stopMusic() {
	        try {
	            if (this.musicPlayer != null) {
	                this.musicPlayer.stop();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    public final void stopSound() {
	        try {
	            if (this.soundPlayer != null) {
	                this.soundPlayer.stop();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    public final void stopEffect() {
	        try {
	            if (this.effectPlayer != null) {
	                this.effectPlayer.stop();
	            }
	        } catch (MediaException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * These are hooks the subclass implements. paint and the key handlers call most of them, while
	 * run calls pollKeys and updateTick on the game thread.
	 */
	abstract void stopTimer();
	public abstract void initRace();
	abstract void releaseResources();
	abstract void startTimer();
	abstract void drawRaceScene(Graphics graphics);
	abstract void loadSounds();
	abstract void saveAndReleaseRivals();
	abstract void pollKeys();
	abstract void restoreMusic();
	abstract void loadProgress();
	abstract void updateTick();
	abstract void restoreSprites();
	
	/**
	 * Draws the screen for the current state. For states 1 and 6 it also performs the transition,
	 * so a repaint alone can move the game on. Images are loaded from resources on every paint.
	 * States 4, 8 and 11 and the quit prompt call repaint again, so they keep redrawing while
	 * shown.
	 */
	public void paint(Graphics g) {
	    	        
	    	        switch (this.state) {
	    	            // Continue resumes a halted race. When inGame is set, progress is saved,
	    	            // sprites are restored and the timer restarted before the race screen is
	    	            // requested.
	    	            case 1:
	    	                stopMusic();
	    	                this.redrawPending = false;
	    	                this.state = 12;
	    	                if (this.inGame) {
	    	                    saveProgress();
	    	                    restoreSprites();
	    	                    this.inGame = false;
	    	                    startTimer();
	    	                    if (this.resetOnResume) {
	    	                        this.resetOnResume = false;
	    	                        this.speed = 0;
	    	                        this.speedMph = 0;
	    	                    }
	    	                }
	    	                // Because state is now 12, this repaint draws the race screen.
	    	                repaint();
	    	                break;
	    	            case 2:
	    	                try {
	    	                    String[] modeOptions = {
	    	                          texts[17], texts[18]
	    	                    };
	    	                    g.drawImage(Image.createImage("/menu.png"), getWidth() / 2, getHeight() / 2, 3);
	    	                    this.mainFont.drawString(g, "SELECT MODE", (getWidth() / 2) + 15, 60, 3);
	    	                    for (int i = 0; i < modeOptions.length; i++) {
	    	                        this.infoFont.drawString(g, modeOptions[i], (this.screenWidth / 2) + 20, this.menuCenterY + (this.menuSpacing * i), 3);
	    	                    }
	    	                    // The arrow's y is menuCenterY - menuSpacing + menuSpacing *
	    	                    // gameMode, raised by half a font height. So mode 1 lines up with
	    	                    // row 0 at menuCenterY and mode 2 with row 1.
	    	                    g.drawImage(Image.createImage("/right.png"), getWidth() / 3, ((this.menuCenterY - this.menuSpacing) + (this.menuSpacing * this.gameMode)) - (this.defaultFont.getHeight() / 2), 20);
	    	                    break;
	    	                } catch (Exception e) {
	    	                    e.printStackTrace();
	    	                    break;
	    	                }
	    	            case 3:
	    	            	try {
	    	            		g.setColor(255, 255, 255);
	    	            		g.fillRect(0, 0, getWidth(), getHeight());
	    	            		g.setColor(0);
	    	            		g.drawImage(Image.createImage("/bg03.png"),getWidth() / 2, getHeight()/2, 3);
	    	            		g.drawImage(Image.createImage("/help.png"),getWidth() / 2, getHeight()/2, 3);
	    	            	}catch (Exception e) {

						}
	    	            
	    	                break;
	    	                
	    	            case 4:
	    	            	
	    	            	g.setColor(255, 255, 255);
		    	            g.fillRect(0, 0, getWidth(), getHeight());
	    	            	try {
	    	            		g.setColor(0);
	    	            		g.drawImage(Image.createImage("/bg03.png"),getWidth() / 2, getHeight()/2, 3);
	    	            		g.drawImage(Image.createImage("/sound.png"),getWidth() / 2, 0, 17);
	    	            		g.drawImage(Image.createImage("/vol.png"),getWidth() / 2-volumeOnImage.getWidth()/2, getHeight()/2, 3);
	    	            		g.drawImage(volumeOnImage,getWidth() / 2+volumeOnImage.getWidth()/3, getHeight()/2, 3);
                                // the clip width shows one bar segment per volume step
                                g.setClip(getWidth() / 2-volumeOnImage.getWidth()/5, getHeight()/2-25, volumeLevel*16, 55);
                                g.drawImage(volumeOffImage,getWidth() / 2+volumeOnImage.getWidth()/3, getHeight()/2, 3);
                                repaint();

							} catch (Exception e) {
								e.printStackTrace();
							}
	    	            	break;
	    	                
	    	            case 5:
	    	            	
	    	            	try {
	    	            		g.drawImage(Image.createImage("/bg03.png"),getWidth() / 2, getHeight()/2, 3);
	    	            		g.drawImage(Image.createImage("/about.png"),getWidth() / 2, getHeight()/2, 3);
							} catch (Exception e) {
								e.printStackTrace();
							}
	            
	                break;
	    	// The exit item leaves through resetToMenu, which ends the game thread and calls
	    	// exitApp.
	    	case 6:
	    	    {
    	    	
    	    	        resetToMenu();
    	                break;
                 
    	            }
    	    	        
	                    case 7:
	               g.setColor(255, 255, 255);
	                    g.fillRect(0, 0, getWidth(), getHeight());
	    	                try {
	    	                    g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, 3);
							} catch (Exception e) {
								e.printStackTrace();
							}
	    	                  
	    	                break;
	    	            case 8:
	    	                try {
	    	                	g.setColor(0,0,0);
	    	                        g.fillRect(0, 0, getWidth(), getHeight());
	    	                	g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
	    	                    
	    	                    // Row i is drawn at menuTop + menuSpacing * i. When no race is
	    	                    // halted, row 0 is skipped, but the other rows keep their
	    	                    // positions.
	    	                    if (this.inGame) {
	    	                        for (int i = 0; i < this.menuItems.length; i++) {
	    	                            this.mainFont.drawString(g, this.menuItems[i], (this.screenWidth / 2) + 30, this.menuTop + (this.menuSpacing * i), 20);
	    	                        }
	    	                    } else {
	    	                        // "CONTINUE" is only offered while a game is in progress
	    	                        for (int i = 1; i < this.menuItems.length; i++) {
	    	                           this.mainFont.drawString(g, this.menuItems[i], (this.screenWidth / 2) + 30, this.menuTop + (this.menuSpacing * i), 20);
	    	                        }
	    	                    }
	    	                    // The arrow sits at menuTop + menuSpacing * (menuIndex - 1) - 10.
	    	                    // For example, menuIndex 2 points at NEW GAME on row 1.
	    	                    g.drawImage(Image.createImage("/right.png"), getWidth() / 2, ((this.menuTop - this.menuSpacing) + (this.menuSpacing * this.menuIndex)) - 10, 20);
	    	                    // restoreMusic runs on every menu paint, and repaint keeps the
	    	                    // menu redrawing.
	    	                    restoreMusic();
	    	                    repaint();
	    	                    break;
	    	                } catch (Exception e) {
	    	                    e.printStackTrace();
	    	                    break;
	    	                }
	    	            case 9:
	    	                try {
	    	                	g.setColor(255, 255, 255);
			    	            g.fillRect(0, 0, getWidth(), getHeight());
	    	                	g.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
	    	             
	    	                    break;
	    	                } catch (Exception e) {
	    	                    e.printStackTrace();
	    	                    break;
	    	                }
	    	            case 10:
	    	                 drawCarSelect(g);
	    	                break;
	    	            case 11:
	    	                try{
	    	                	String[] langNames = {
	    	                	          "English", "Deutsch", "Español", "Italiano", "Français"
              	                 };
	    	                	g.setColor(255, 255, 255);
				    	        g.fillRect(0, 0, getWidth(), getHeight());
	    	                	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
	    	                            Font.SIZE_LARGE));
	    	                	g.setColor(0);
	    	                	
	    	                	g.drawImage(Image.createImage("/helpscreen.png"),getWidth() / 2,  getHeight() / 2, 3);
	    	                       // Only the languages found are listed, one every 30 pixels
	    	                       // starting a quarter of the way down, each named through
	    	                       // langIndexes.
	    	                       for(int i = 0; i < langCount; i++) { 
	    	                           g.drawString(langNames[langIndexes[i]], screenWidth / 2, (getHeight() / 4) + (i * 30), 17);
	    	                       }	
	    	                     
	    	                        // The highlight follows languageCursor with the same 30-pixel
	    	                        // step, so cursor 0 sits on the first listed name.
	    	                        g.drawImage(Image.createImage("/menuRect.png"), 0, ((getHeight() / 4) + (30 * languageCursor)) - (smallTextFont.getHeight() / 2) + 5, 0);
	    	                        repaint();
	    	                        break;
	    	                	}catch (Exception e) {
	    	                		break;
								}
	    	            // While the race runs (inGame false), the subclass updates and draws it. A
	    	            // halted race instead shows the pause text, the race result, or the quit
	    	            // prompt over the race scene, depending on paused and showingOverlay.
	    	            case 12:
	    	                if (!this.inGame) {
	    	                    updateAndDrawRace(g);
	    	                    return;
	    	                } else if (this.paused && this.inGame & (!this.showingOverlay)) {
	    	                    try {
	    	                        this.mainFont.drawString(g, texts[8], getWidth() / 2, getHeight() / 2, 3);
	    	                        return;
	    	                    } catch (Exception e) {
	    	                        return;
	    	                    }
	    	                } else if (!this.showingOverlay) {
	    	                    if (this.inGame) {
	    	                        drawRaceResult(g);
	    	                        break;
	    	                    }
	    	                } else {
	    	                    try {
	    	                        if (this.paused || this.showingOverlay) {
	    	                           drawRaceScene(g);
	    	                        }
	    	                        // The NO[*] and YES[#] labels match the key handling: '*'
	    	                        // resumes the race and '#' calls resetToMenu.
	    	                        mainFont.drawString(g,texts[7], getWidth() / 2, getHeight() / 2, 3);
	    	                        mainFont.drawString(g, "NO[*]", 0, getHeight() - mainFont.getHeight(), 20);
	    	                        mainFont.drawString(g, "YES[#]", getWidth(), getHeight() - mainFont.getHeight(), 24);
	    	                        repaint();
	    	                        break;
	    	                    } catch (Exception e) {
	    	                        e.printStackTrace();
	    	                        break;
	    	                    }
	    	                }
	    	            case 13:
	    	                drawTrackSelect(g);
	    	                break;
	    	            case 14:
	    	                drawRestartPrompt(g);
	    	                break;
	    	            // The exit prompt, which hideNotify sets, is drawn in place of the
	    	            // drawWinScreen view.
	    	            case 15:
	    	                if (this.showingOverlay) {
	    	                    drawExitPrompt(g);
	    	                    return;
	    	                }
	    	                drawWinScreen(g);
	    	                break;
	    	        }
	    	    }  

	    	    abstract void updateAndDrawRace(Graphics graphics);
	    	    abstract void drawWinScreen(Graphics graphics);
	    	    abstract void drawRestartPrompt(Graphics graphics);
	    	    abstract void drawTrackSelect(Graphics graphics);
	    	    abstract void drawRaceResult(Graphics graphics);
	    	    abstract void drawExitPrompt(Graphics graphics);
	    /**
	     * Silences all three channels and stops the timer. It then clears running, which ends the
	     * game thread's loop, and calls exitApp.
	     */
	    private void resetToMenu() {
	        stopMusic();
	        stopSound();
	        stopEffect();
	        this.paused = false;
	        try {
	            stopTimer();
	            this.running = false;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        exitApp();
	    }
	    abstract void drawCarSelect(Graphics graphics);
	    abstract void saveProgress();
	    abstract void exitApp();
	    
	/**
	 * Restarts music when the canvas becomes visible again on a menu-type screen. Race states are
	 * left silent here.
	 */
	public void showNotify() {
	        try {
	            if (this.state == 8 || this.state == 2 || this.state == 10 || this.state == 13 || this.state == 4 || this.state == 3 || this.state == 5) {
	                resumeMusic();
	            }
	        } catch (Exception e) {
	        }
	    }

	    /**
	     * When the canvas is hidden, a race is halted with the quit prompt showing, state 15
	     * switches to its exit prompt, and every existing player is stopped. State 14 is turned
	     * into 12 first, so the checks below halt it like a race.
	     */
	    public void hideNotify() {
	        try {
	            if (this.state == 14) {
	                this.state = 12;
	            }
	            if (this.state == 15) {
	                this.showingOverlay = true;
	            }
	            if (this.state == 12 && !this.fromSaved) {
	                this.inGame = true;
	                this.showingOverlay = true;
	                stopTimer();
	            }
	            if (this.state == 12 && this.fromSaved) {
	                // GameCanvas getGraphics draws into the off-screen buffer, so the race scene
	                // is in place before the halt.
	                drawRaceScene(getGraphics());
	                this.inGame = true;
	                this.showingOverlay = true;
	                stopTimer();
	            }
	            if (this.musicPlayer != null) {
	                stopMusic();
	            }
	            if (this.soundPlayer != null) {
	                stopSound();
	            }
	            if (this.effectPlayer != null) {
	                stopEffect();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * Works in two passes: a first block for the language screen and the in-race '*' and '#' keys,
	 * then a switch on state. When the first pass changes state, the same key also reaches the new
	 * state's case. For example, '#' in a race sets state 8, and the menu case then sees that key
	 * before repainting.
	 */
	public void keyPressed(int k) {
	        int gameKey = getGameAction(k);
	        try {
	            if (this.state == 11) {
	                if (gameKey == Canvas.DOWN) {
	                    // The wrap test uses langFiles.length. With one file, 0 > -1 holds, so
	                    // DOWN keeps the cursor at 0.
	                    if (this.languageCursor > langFiles.length - 2) {
	                        this.languageCursor = 0;
	                    } else {
	                        this.languageCursor++;
	                    }
	                }
	                if (gameKey == Canvas.UP) {
	                    this.languageCursor--;
	                    if (this.languageCursor < 0) {
	                        this.languageCursor = langFiles.length - 1;
	                    }
	                }
	                // Loads the chosen language and moves to the logo, which the game thread then
	                // times into the splash and menu.
	                if (gameKey == Canvas.FIRE) {
	                    loadTexts(langFiles[this.langIndexes[this.languageCursor]]);
	                    this.state = 7;
	                }
	            }
	            if (this.state == 12) {
	                if (this.fromSaved) {
	                    // From a saved race, '*' hides the prompt but leaves inGame set, so the
	                    // game thread does not tick.
	                    if (k == Canvas.KEY_STAR && this.showingOverlay) {
	                        this.inGame = true;
	                        this.fromSaved = true;
	                         this.showingOverlay = false;
	                        repaint();
	                    }
	                    if (k == Canvas.KEY_POUND && this.showingOverlay) {
	                       resetToMenu();
	                        repaint();
	                    }
	                } else {
	                        // '*' key: pause / resume, or dismiss the quit prompt
	                        if (k == Canvas.KEY_STAR) {
	                             try {
	                                 // Setting inGame together with paused is what stops the game
	                                 // thread's ticks, and clearing both lets them resume. Timer
	                                 // and audio are stopped or started alongside.
	                                 if (this.showingOverlay) {
	                                    startTimer();
	                                    this.inGame = false;
	                                    this.paused = false;
	                                    this.showingOverlay = false;
	                                    repaint();
	                                } else if (!this.paused) {
	                                     this.paused = true;
	                                     this.inGame = true;
	                                    stopMusic();
	                                     stopSound();
	                                    stopEffect();
	                                     stopTimer();
	                                    repaint();
	                                } else if (this.paused) {
	                                     this.paused = false;
	                                     this.inGame = false;
	                                    startTimer();
	                                    repaint();
	                                }
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                             }
	                         }
	                        // '#' key: confirm quitting, or open the menu
	                        if (k == Canvas.KEY_POUND) {
	                            if (this.showingOverlay) {
	                                resetToMenu();
	                                repaint();
	                            } else if (!this.fromSaved) {
	                                saveAndReleaseRivals();
	                                this.inGame = true;
	                                stopTimer();
	                                stopSound();
	                                stopMusic();
	                                stopEffect();
	                                this.redrawPending = true;
	                                loadProgress();
	                                this.state = 8;
	                                repaint();
	                            }
	                         }

	                     }
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	        switch (this.state) {
	            case 2:
	                handleKeyPressed(k);
	                // gameMode cycles 1 to 2 and back to 1 with DOWN or 8, and the other way with
	                // UP or 2.
	                if (gameKey == Canvas.DOWN || k == Canvas.KEY_NUM8) {
	                    if (this.gameMode < 2) {
	                        this.gameMode++;
	                    } else {
	                         this.gameMode = 1;
	                    }
	                }
	                if (gameKey == Canvas.UP || k == Canvas.KEY_NUM2) {
	                    if (this.gameMode > 1) {
	                        this.gameMode--;
	                    } else {
	                         this.gameMode = 2;
	                     }
	                }
	                // Mode 1 builds a fresh race and goes straight to the race screen with inGame
	                // cleared, so ticking begins. Mode 2 resets optionIndex and opens car select.
	                if (gameKey == Canvas.FIRE || k == Canvas.KEY_NUM5) {
	                    if (this.gameMode == 1) {
	                    	this.modeIndex = 0;
	                        stopMusic();
	                        releaseResources();
	                        initRace();
	                        if (this.inGame) {
	                            this.inGame = false;
	                        }
	                        this.state = 12;
	                    } else {
	                    	this.optionIndex = 0;
	                        this.state = 10;
	                    }
	                }
	                repaint();
	                break;
	            case 3:
	                if (gameKey == Canvas.FIRE || k == Canvas.KEY_NUM5 || k == Canvas.KEY_POUND) {
	                     this.state = 8;
	                     repaint();
	                }
	                // UP raises scrollOffset, and both UP and DOWN return before the trailing
	                // break.
	                if (gameKey == Canvas.UP) {
	                    this.scrollOffset++;
	                    return;
	                } else if (gameKey == Canvas.DOWN) {
	                    return;
	                }
	                break;
	            case 4:
	                if (gameKey == Canvas.FIRE || k == Canvas.KEY_POUND) {
	                     this.state = 8;
	                     repaint();
	                }
	                // LEFT lowers the level by one step, down to 0, and sends volumeLevel * 20 to
	                // each existing player. Reaching 0 also turns sound off and stops every
	                // player. For example, from level 1 every control gets 0 and soundEnabled is
	                // cleared.
	                if (gameKey == Canvas.LEFT) {
	                    if (this.volumeLevel > 0) {
	                        this.volumeLevel--;
	                        if (this.musicPlayer != null) {
	                             this.musicVolume.setLevel(this.volumeLevel * 20);
	                        }
	                        if (this.soundPlayer != null) {
	                             this.soundVolume.setLevel(this.volumeLevel * 20);
	                        }
	                        if (this.effectPlayer != null) {
	                            this.effectVolume.setLevel(this.volumeLevel * 20);
	                        }
	                    }
	                    if ( this.volumeLevel == 0) {
	                        try {
	                     this.soundEnabled = false;
	                  stopMusic();
	                      stopSound();
	                            stopEffect();
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                    this.state = 4;
	                    repaint();
	                    return;
	                } else if (gameKey == Canvas.RIGHT) {
	                    if (this.volumeLevel < 5) {
	                        this.soundEnabled = true;
	                        resumeMusic();
	                        this.volumeLevel++;
	                        if (this.musicPlayer != null) {
	                             this.musicVolume.setLevel(this.volumeLevel * 20);
	                        }
	                        if (this.soundPlayer != null) {
	                            this.soundVolume.setLevel(this.volumeLevel * 20);
	                        }
	                        if (this.effectPlayer != null) {
	                             this.effectVolume.setLevel(this.volumeLevel * 20);
	                        }
	                    }
	                    this.state = 4;
	                    repaint();
	                    return;
	                }
	                break;
	            case 5:
	                if (gameKey == Canvas.FIRE || k == Canvas.KEY_NUM5 || k == Canvas.KEY_POUND) {
	                     this.state = 8;
	                     repaint();
	                }
	                if (gameKey == Canvas.UP && 0 * this.scrollOffset > 0) {
	                    this.scrollOffset--;
	                    return;
	                } else if (gameKey == Canvas.DOWN && 0 * this.scrollOffset < 0) {
	                    this.scrollOffset++;
	                    return;
	                }
	                break;
	            case 8:
	                // menuIndex runs from 1 to 6 while a race is halted and from 2 to 6 otherwise,
	                // wrapping at both ends. For example, DOWN at 6 goes to 1 or 2, and UP at 2
	                // with no halted race goes to 6.
	                if (gameKey == Canvas.DOWN || k == Canvas.KEY_NUM8) {
	                    if (this.inGame) {
	                        if ( this.menuIndex > this.menuItems.length - 1) {
	                             this.menuIndex = 1;
	                        } else {
	                            this.menuIndex++;
	                        }
	                    } else if ( this.menuIndex > this.menuItems.length - 1) {
	                            this.menuIndex = 2;
	                    } else {
	                          this.menuIndex++;
	                    }
	                }
	                if (gameKey == Canvas.UP || k == Canvas.KEY_NUM2) {
	                     this.menuIndex--;
	                    if (this.inGame) {
	                        if ( this.menuIndex <= 0) {
	                             this.menuIndex = this.menuItems.length;
	                        }
	                    } else if ( this.menuIndex < 2) {
	                         this.menuIndex = this.menuItems.length;
	                    }
	                }
	                if (gameKey == Canvas.FIRE || k == Canvas.KEY_NUM5) {
	                    // Choosing NEW GAME also puts the mode cursor back on its first option.
	                    if ( this.menuIndex == 2) {
	                         this.gameMode = 1;
	                    }
	                    // menu positions map directly onto screen states
	                    this.state = this.menuIndex ;
	                }
	                repaint();
	                break;
	                            case 10:
	                handleKeyPressed(k);
	                break;
	            case 12:
	                // Keys reach the subclass only while the race runs or after a saved resume. In
	                // a halted race they only cause a repaint.
	                if (!this.inGame || this.fromSaved) {
	                	handleKeyPressed(k);
	                }
	                repaint();
	                break;
	            case 13:
	            	 handleKeyPressed(k);
	                repaint();
	                break;
	            case 14:
	                handleKeyPressed(k);
	                 repaint();
	                break;
	            case 15:
	                // FIRE returns to the main menu with the cursor on NEW GAME and stops the clip
	                // channels. While the exit prompt shows, '#' quits through resetToMenu and '*'
	                // hides the prompt.
	                if (gameKey == Canvas.FIRE) {
	                    this.menuIndex = 2;
	                    stopSound();
	                    stopEffect();
	                     this.state = 8;
	                }
	                if (k == Canvas.KEY_POUND && this.showingOverlay) {
	                      resetToMenu();
	                     repaint();
	                 }
	                if (k == Canvas.KEY_STAR && this.showingOverlay) {
	                     this.showingOverlay = false;
	                     this.state = 15;
	                     repaint();
	                    return;
	                }
	            default:
	                break;
	        }
	    }

	abstract void handleKeyPressed(int i);

	/**
	 * Sleeps the calling thread. An interrupt is only printed and cuts the wait short.
	 */
	public void sleepMillis(int x) {
	        try {
	            Thread.sleep(x);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }

	/**
	 * The game thread's loop, which ends only when resetToMenu clears running. It does work only
	 * while inGame is false; when no branch applies, the loop repeats at once without sleeping.
	 */
	public void run() {
            // Repeats the constructor's choice of start screen.
            if(langCount == 1){
                state = 7;
            }else{
                state = 11;
            }
	        while (this.running) {
	            if (!this.inGame) {
	                // The logo and splash checks run in the same pass, so the splash follows the
	                // 3.5 s logo at once, and the menu appears after 6 s in all.
	                if ( this.state == 7) {
	                    sleepMillis(3500);
	                      this.state = 9;
	                     repaint();
	                }
	                if ( this.state == 9) {
	                    sleepMillis(2500);
	                    this.state = 8;
	                   repaint();
	                }
	               // Each race tick calls pollKeys, repaints, calls updateTick and then waits 1000
	               // ms, so one pass of the loop is one tick.
	               if ( this.state == 12 && !this.inGame) {
	            	   pollKeys();
	            	   repaint();
	            	   updateTick();   
	            	   sleepMillis(1000);
	               }
	            }
	            }
	    	}

	/**
	 * Key releases reach the subclass only while a race runs; the empty branch drops them while
	 * the race is halted.
	 */
	protected void keyReleased(int keyCode) {
		if (state == 12) {
			if (inGame) {
				
			} else {
				handleKeyReleased(keyCode);
				repaint();

			}
		}
	}
	
	abstract void handleKeyReleased(int keyCode);

}
