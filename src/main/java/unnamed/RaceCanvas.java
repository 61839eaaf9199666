/*
 * Runs one race at a time on a full-screen canvas. loadTrack turns a per-level track data file
 * into a table of straight and arc segments, updateRoad projects the 40 track positions ahead of
 * the player into roadSegments, and paint draws sky, road, scenery, rival bikes, the track map and
 * the HUD from that state. A RaceTimer thread, started anew by each loadTrack, plays the start
 * countdown and then loops about every 25 ms: it moves the racers, resolves collisions, counts
 * laps and, when the player finishes, builds the finishing order and points. keyPressed steers
 * while racing and, once a result panel is up, moves on to the score panel, the next track or the
 * menu depending on gameMode. startRace or resumeRace must set mode, level and results before they
 * call loadTrack, and paint and updateRoad are synchronized on the canvas, so paint never runs
 * while roadSegments is being rewritten.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.notthefly.mobile.Fly_IceRaceN30.Fly_IceRaceN30;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that runs and draws a race.
 */
public class RaceCanvas extends FullCanvas {

    /**
     * Indexed by gameLevel in loadTrack to build the sky image path /images/<name>.png, so
     * gameLevel must stay within 0 to 3.
     */
    private static final String[] backgroundNames = new String[] {
        "back1", "back2", "back3", "back4"
    };
    
    private static final String[] groundNames = new String[] {
        "ground1", "ground2", "ground3", "ground4"
    };

    /**
     * One row per gameLevel holding two object numbers: loadTrack loads /images/obj<n>.png for
     * each into objectImages, and drawRoadside uses the same numbers to pick rows of objectSizes.
     * For example, level 1 loads obj1 for the left side and obj0 for the right side.
     */
    private static final int[][] objectSlots = new int[][] {
        new int[] { 0, 3 },
        new int[] { 1, 0 },
        new int[] { 2, 3 },
        new int[] { 2, 0 },
    };

    private static final int[][] teamColors = new int[][] {
        new int[] { 0x49, 0xb9, 0x49 },
        new int[] { 0xfa, 0xc8, 0x00 },
        new int[] { 0x55, 0x55, 0x66 },
        new int[] { 0xdf, 0xf4, 0xfa }
    };
    /**
     * Rider colours: bikeImages and carImages are sized by this list, and their files are
     * /images/bike_<colour>.png and /images/car_<colour>_on_map.png. The values 0 to 2 in
     * orderPerms index it.
     */
    private static final String[] colorNames = new String[] { "blue", "yellow", "green" };
    
    /**
     * Slots 0 to 2 name the rivals by colour index, and slot 3 names the player; startRace and
     * resumeRace overwrite slot 3 with the player name held by the MIDlet.
     */
    private String[] racerNames = new String[4];
    /**
     * Text colours for names on the score and finish panels: entry 3 is used for the player, and
     * entries 0 to 2 are reached through orderPerms, the same way as the names.
     */
    private static final int[] rankColors = new int[] {
        0x0000ff, 0xffbf00, 0x00ff00, 0xff0000
    };
    
    /**
     * All six orderings of 0, 1 and 2. Rival r is shown with the colour, bike sheet, map marker,
     * name and text colour at orderPerms[permIndex][r]. For example, with permIndex 3 rival 0 uses
     * colour 1, rival 1 uses colour 2 and rival 2 uses colour 0.
     */
    private static final int[][] orderPerms = new int[][] {
        new int[] { 0, 1, 2 }, new int[] { 0, 2, 1 }, 
        new int[] { 1, 0, 2 }, new int[] { 1, 2, 0 }, 
        new int[] { 2, 0, 1 }, new int[] { 2, 1, 0 }
    };
    /**
     * Chosen at random by startRace or restored by resumeRace, and kept for all tracks of a series
     * so each rival keeps its look.
     */
    public int permIndex = 0;
    
    /**
     * Position of the track map.
     */
    public int mapX = 0;
    public int mapY = 0;

    /**
     * How many times the player is
     * crossing the finish line.
     */
    private int lapCount;
    /**
     * One-based lap the player is on, recomputed each tick from rider.spriteOffset / trackLength +
     * 1 and clamped to lapCount when the race ends. The HUD shows it next to lapCount.
     */
    private int currentLap;

    /**
     * Number of track positions in one lap, ten per data point. Code that looks ahead subtracts it
     * once to wrap a position back to the start.
     */
    private int trackLength;
    /**
     * Player's current standing, counting from 1: each tick it becomes 1 plus the number of rivals
     * in the race whose spriteOffset is larger than the player's. The HUD draws it.
     */
    private int finishCount;
    /**
     * Number of rivals on the grid ahead of the player, which is also the player's zero-based
     * start slot: loadTrack enters racers 0 to playerPlace - 1, and the finish panel lists
     * playerPlace + 1 rows. In mode 1 loadTrack lowers it by one on each track after the first.
     */
    private int playerPlace;
    /**
     * The code handles three values: 0 records a single race at the finish, 1 drops the trailing
     * racers after each track and ends in a knockout win, and 2 adds up points over several tracks
     * and ends in a tournament win.
     */
    public int gameMode;
    /**
     * Built when the player finishes, as rows of {id, distance}, where ids 0 to 2 are rival
     * indexes and 3 is the player. It is sorted by distance, largest first, so row 0 is the
     * winner.
     */
    private int[][] finishOrder;
    /**
     * Rows of {id, points} with the same id scheme as finishOrder. After each race in modes 1 and
     * 2 it is sorted by points, highest first, and loadTrack uses that order as the starting grid
     * of the next track.
     */
    public int[][] results = new int[4][2];

    private Image trackImage;
    /**
     * Raw track file bytes read as triplets {x, y, segment type}, one per data point; x and y are
     * map coordinates, halved when markers are drawn.
     */
    private byte[] trackData;
    /**
     * One entry per run of equal segment types. Row 0 holds {type, length in positions} and row 1
     * holds {first position, last position}. For a straight, rows 2 and 3 are the start and end
     * points times 100 and row 4 is the change per position. For a curve, row k + 2 holds the
     * point at position offset k.
     */
    private int[][][] trackPath;

    private Image backgroundImage;
    private Image carMapImage;
    private Bike rider;
    private Rival[] racers = new Rival[3];
    private Image[] carImages = new Image[colorNames.length];

    private Image groundImage;

    private String timeText = "0:00.0";
    /**
     * Frame of lightImage shown during the countdown, from 0 to 3; -1 hides the lights once the
     * race has started.
     */
    private int countdownStep = 0;
    private int lastKey = 0;
    private int frameCount;
    
    private boolean running;
    /**
     * False while a track loads and for one second after the finish, and keyPressed ignores every
     * key while it is false.
     */
    private boolean raceActive;
    private boolean showScore;
    private boolean showWin;
    private boolean showKnockout;
    private boolean paused;
    /**
     * While set, paint only clears the screen to white, so images released by releaseImages are
     * not drawn. startRace and resumeRace clear it.
     */
    private boolean blanked;
    /**
     * Set by RaceTimer when the player crosses the final line; while it is set, the next key press
     * is taken as leaving the finish panel rather than as steering.
     */
    private boolean finishShown;
    /**
     * Set while the race is paused from a soft key. RaceTimer skips all updates while it is true,
     * and resumeTimer clears it.
     */
    private boolean idle;

    private Fly_IceRaceN30 game;
    
    private Sound startSound;
    private Sound hitSound;
    private Sound finishSound;
    public static final int[][] noteFreqs = new int[][] {
        new int[] { 880, 932, 988 },
        new int[] { 200, 200, 250 }
    };
    private static final int[] lapColors = new int[] {
        0xffffff, 0xff0000
    };
    private static final int[][] hudColors = new int[][] {
        new int[] { 0xffffff, 0xdddddd },
        new int[] { 0xffffff, 0xdddddd },
        new int[] { 0xffffff, 0xdddddd },
        new int[] { 0xffffff, 0xdddddd }
    };

    private byte[][] stripePattern = new byte[2][40];
    private byte phase;

    /**
     * keyPressed pauses through this reference and resumeTimer adds the paused time to it.
     * loadTrack asks the previous thread to stop before it replaces it.
     */
    private RaceTimer raceThread = null;

    private static final int[] hudRows = new int[] { 39, 59, 79 };

    /**
     * Per size index 0 to 4, {x offset, width} of one frame in a horizontal bike sprite sheet.
     * Frames sit side by side, so each offset is the previous offset plus the previous width: 0 +
     * 9 = 9, 9 + 8 = 17, and so on.
     */
    private static final int[][] bikeBounds = new int[][] {
        new int[] { 0, 9 },
        new int[] { 9, 8 },
        new int[] { 17, 6 },
        new int[] { 23, 5 },
        new int[] { 28, 3 }
    };
    /**
     * Indexed by object number (from objectSlots) and size 0 to 4, each entry is {width, height, y
     * offset} of one frame in a vertical sprite strip. Each offset is the previous offset plus the
     * previous height: 0 + 6 = 6, 6 + 8 = 14, 14 + 14 = 28, 28 + 20 = 48.
     */
    private static final int[][][] objectSizes = new int[][][] {
        new int[][] {
            new int[] { 4, 6, 0 },
            new int[] { 6, 8, 6 },
            new int[] { 10, 14, 14 },
            new int[] { 12, 20, 28 },
            new int[] { 16, 24, 48 }
        },
        new int[][] {
            new int[] { 4, 6, 0 },
            new int[] { 6, 8, 6 },
            new int[] { 10, 14, 14 },
            new int[] { 12, 20, 28 },
            new int[] { 16, 24, 48 }
        },
        new int[][] {
            new int[] { 4, 6, 0 },
            new int[] { 6, 8, 6 },
            new int[] { 10, 14, 14 },
            new int[] { 12, 20, 28 },
            new int[] { 16, 24, 48 }
        },
        new int[][] {
            new int[] { 4, 6, 0 },
            new int[] { 6, 8, 6 },
            new int[] { 10, 14, 14 },
            new int[] { 12, 20, 28 },
            new int[] { 16, 24, 48 }
        },
        new int[][] {
            new int[] { 4, 6, 0 },
            new int[] { 6, 8, 6 },
            new int[] { 10, 14, 14 },
            new int[] { 12, 20, 28 },
            new int[] { 16, 24, 49 }
        }
    };
    /**
     * Same {width, height, y offset} layout for the banner strip: heights 4, 9, 13, 18 and 22
     * stack to the offsets 0, 4, 13, 26 and 44.
     */
    private static final int[][] bannerSizes = new int[][] {
        new int[] { 8, 4, 0 },
        new int[] { 16, 9, 4 },
        new int[] { 24, 13, 13 },
        new int[] { 32, 18, 26 },
        new int[] { 40, 22, 44 }
    };
    /**
     * Sign frames are as tall as the banner frames but a quarter as wide, with the same y offsets.
     */
    private static final int[][] signSizes = new int[][] {
        new int[] { 2, 4, 0 },
        new int[] { 4, 9, 4 },
        new int[] { 6, 13, 13 },
        new int[] { 8, 18, 26 },
        new int[] { 10, 22, 44 }
    };

	private Image bannerImage;
	private Image signImage;
	private Image[] bikeImages = new Image[colorNames.length];
	private Image[] objectImages = new Image[2];
	private Image panelImage;
	/**
	 * Vertical strip of 8-pixel-high glyphs; glyph n starts at y = 8 * n. Glyphs 10 and 11 are the
	 * separators placed in hudDigits slots 1 and 4.
	 */
	private Image timeDigits;
	/**
	 * Horizontal strip of 6-pixel-wide number glyphs; paint shows glyph n by shifting the image
	 * left by 6 * n inside a 6 by 11 clip.
	 */
	private Image numberImage;
	/**
	 * Four equal frames stacked vertically, one for each countdown step.
	 */
	private Image lightImage;

	/**
	 * Needle end offsets from the pivot (63, 104), indexed by rider.getSpeedLevel(), so the speed
	 * level must lie in 0 to 12. Level 0 points left (-13, 0), level 6 straight up (0, -10) and
	 * level 12 right (13, 0).
	 */
	private static final int[][] needleOffsets = new int[][] { 
			{ -13, -12, -11, -9, -6, -4, 0, 4, 6, 9, 11, 12, 13 },
			{ 0, -2, -5, -7, -9, -9, -10, -9, -9, -7, -5, -2, 0 } 
	};

	/**
	 * X positions of the six HUD time glyphs in the order minutes, separator, tens of seconds,
	 * seconds, separator, tenths.
	 */
	private final static byte[] hudDigitX = new byte[] { 2, 8, 11, 17, 23, 26 };

	/**
	 * Glyph numbers for the time display. RaceTimer fills slots 0, 2, 3 and 5, while slots 1 and 4
	 * always hold the separators 10 and 11.
	 */
	private int[] hudDigits = new int[6];

	/**
	 * One row per track position ahead of the player, nearest first. Column 0 is the sideways
	 * offset after rotating by heading, column 1 the forward offset, and column 2 a scenery code:
	 * 0 straight, 4 or 5 for a curve side, and 1 near the start line.
	 */
	private int[][] roadSegments = new int[40][3];
	/**
	 * Cycles through 0, 1 and 2 and moves the ground image up by 30 pixels per step, so the ground
	 * seems to scroll; RaceTimer advances it faster at higher speed.
	 */
	private int scrollStep;
    /**
     * Horizontal position of the sky image, taken from heading and reduced below 90; paint draws
     * copies at -90, 0 and +90 so the 90-pixel pattern covers the width.
     */
    private int skyOffset;
    /**
     * Loop iterations since the countdown ended, used only to pace scrollStep.
     */
    private long ticks;
    private int tickCounter;
    /**
     * Time a soft key paused the race; resumeTimer adds now minus this to the timer's start time,
     * so the race clock leaves out the pause.
     */
    private long pauseStart;
    private long lastPause;
    /**
     * Shortest lap of the last race in tenths of a second, passed to recordRace as an int.
     */
    private long bestTime;
    /**
     * Whole race time of the last race in tenths of a second.
     */
    private long totalTime;
    /**
     * One slot per lap. RaceTimer stores the clock in tenths each time a lap is completed, and at
     * the finish the list is turned into single-lap times.
     */
    private long[] lapTimes;
    public static Random random = new Random();

    /**
     * Index of the current track, 0 to 3, used for the sky, object, map and track data files.
     */
    public int gameLevel;
    public int laneCount = 0;
    /**
     * Direction of the road ahead as returned by TrigTable.angle; updateRoad only takes a new
     * value when it differs by more than 1.
     */
    private int heading; 


	/**
	 * Game Canvas
	 * @param game the MIDlet that owns this canvas
	 */
	public RaceCanvas(Fly_IceRaceN30 game) {
		
		// Get game reference.
		this.game = game;
		
		// Failures are only printed, so the canvas is still built even if some resources are
		// missing.
		try {
			loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Loads the images and tones used on every track, names the racers and creates the player's
	 * bike and the three rivals. Per-track images come later from loadTrack. The inner catch means
	 * a missing resource leaves its field and the later ones null while names, racers and HUD
	 * glyphs are still set.
	 */
	private void loadResources() throws Exception {
		
        try
        {
        	// Load images
            carMapImage = Image.createImage("/images/car_on_map.png");
            bannerImage = Image.createImage("/images/banner.png");
            signImage = Image.createImage("/images/sign.png");
            panelImage = Image.createImage("/images/panel.png");
            lightImage = Image.createImage("/images/light.png");
            timeDigits = Image.createImage("/images/time.png");
            
            for(int i = 0; i < bikeImages.length; i++)
            {
            	// Each colour has a road sprite sheet and a map marker, matched by index so that
            	// orderPerms can choose both at once.
            	bikeImages[i] = Image.createImage((new StringBuffer()).append("/images/bike_").append(colorNames[i]).append(".png").toString());
                carImages[i] = Image.createImage((new StringBuffer()).append("/images/car_").append(colorNames[i]).append("_on_map.png").toString());
            }

            numberImage = Image.createImage("/images/number.png");
            groundImage = Image.createImage("/images/ground.png");
            // Each tone is stored as hex text and turned into bytes by hexToBytes before the Sound
            // is built in FORMAT_TONE.
            startSound = new Sound(hexToBytes("024A3A55CDD185C9D004000910CAE49800"), Sound.FORMAT_TONE);
            hitSound = new Sound(hexToBytes("024A3A5189BDBDB404000B10CAEA28C000"), Sound.FORMAT_TONE);
            finishSound = new Sound(hexToBytes("024A3A4D91A5940400111CCAE52052052062049800"), Sound.FORMAT_TONE);
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
        
        racerNames[0] = "Johan";
        racerNames[1] = "Yves";
        racerNames[2] = "Marina";
        racerNames[3] = "YOU";
        // The bike and every rival get this canvas so they can call back into it, for example for
        // getSegmentType.
        rider = new Bike(this);

        for(int i = 0; i < racers.length; i++) {
        	racers[i] = new Rival(this, i);
        }

        // Separator glyphs for the clock; loadTrack sets the same two values again after it clears
        // the digits.
        hudDigits[1] = 10;
        hudDigits[4] = 11;
        System.gc();
		
	}
	
	/**
	 * Turns each pair of hex characters into one byte, so "0A1F" gives {10, 31}. It returns null
	 * for odd length, for a pair that starts with '-', or for a pair that is not hex.
	 */
	private byte[] hexToBytes(String s)
    {
        if(s.length() % 2 != 0)
        {
            return null;
        }
        
        byte bytes[] = new byte[s.length() / 2];
        for(int i = 0; i < bytes.length; i++)
        {
            String s1 = s.substring(i * 2, (i * 2) + 2);
            // Integer.parseInt accepts a leading sign, so "-F" would parse as -15; this check
            // rejects such pairs.
            if(s1.charAt(0) == '-')
            {
                return null;
            }
            
            int value;
            try
            {
                value = Integer.parseInt(s1, 16);
            }
            catch(NumberFormatException _ex)
            {
                return null;
            }
            
            // Values above 0x7F wrap on the cast: "CD" parses as 205 and is stored as -51.
            bytes[i] = (byte)value;
        }

        return bytes;
    }
	
	/**
	 * Draws back to front: sky, ground, road rows, sprites from far to near, map, dashboard, HUD
	 * digits, countdown lights, and whichever result panels are set. Anchor 4 is LEFT, 8 RIGHT, 1
	 * HCENTER, 16 TOP and 32 BOTTOM.
	 */
	public synchronized void paint(Graphics g)
    {
        if(blanked)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The top 25 rows are the sky band, and the sky image hangs from y = 25 by its bottom
        // edge.
        g.setColor(18, 227, 252);
        g.fillRect(0, 0, getWidth(), 25);
        g.drawImage(backgroundImage, skyOffset, 25, 4 | 32);
        g.drawImage(backgroundImage, skyOffset - 90, 25, 4 | 32);
        g.drawImage(backgroundImage, skyOffset + 90, 25, 4 | 32);
        int stripeLen = 0;
        g.setClip(0, 25, getWidth(), getHeight() - 25);
        g.setColor(0xffffff);
        g.fillRect(0, 25, getWidth(), getHeight() - 25);
        // The ground image is drawn three times, left-, centre- and right-aligned, and raised by
        // 30 pixels for each scrollStep, clipped to the area below the sky.
        g.drawImage(groundImage, 0, 25 - 30 * scrollStep, 4 | 16);
        g.drawImage(groundImage, getWidth() / 2, 25 - 30 * scrollStep, 16 | 1);
        g.drawImage(groundImage, getWidth(), 25 - 30 * scrollStep, 16 | 8);
        g.setClip(0, 0, getWidth(), getHeight());
        // Road surface, two scan lines per row
        for(int row = 0; row < roadSegments.length / 2; row++)
        {
            int line = row * 2;
            // The road narrows with distance: width is 140 at row 0, 70 at row 20 and 7 at row 38.
            // Row y is 64 - line, so near rows sit at the bottom, and each drawn band covers two
            // rows.
            int width = 140 - line * 140 / 40;
            // The rotated sideways offset is scaled down by 4, and the rider's lean shifts the
            // whole road the other way.
            int offset = roadSegments[line][0] / 4 + rider.lean;
            int left = (getWidth() - width - 2 * offset) / 2;
            int center = getWidth() / 2 - offset;
            int y = 65 - line - 1;
            g.setColor(0xabcaf4);
            // Border width falls with distance, from 6 pixels at row 0 to 1 at row 38.
            int edge = (40 - line) / 8 + 1;
            g.fillRect(left, y, width, 2);
            g.setColor(0xc7e0ff);
            g.fillRect(left + edge, y, width - edge * 2, 2);
            g.setColor(0xabcaf4);
            g.fillRect(center - width / 8, y, width / 4, 2);
            int pos = rider.trackPos + line;
            if(pos >= trackLength)
            {
                pos -= trackLength;
            }
            // Draws the checkered start band near position 0. stripeLen is fixed from the first
            // row that meets it, for example 8 at row 0. Positions 0 to 8 are drawn black-left and
            // white-right, and positions 9 to 15 the other way round. A row outside the band
            // resets stripeLen so the next row measures it again.
            if(stripeLen == 0)
            {
                stripeLen = (roadSegments.length - line) / 5;
            }
            if(pos <= stripeLen)
            {
                g.setColor(0);
                g.fillRect(left + edge, y, width / 2 - edge, 2);
                g.setColor(0xffffff);
                g.fillRect(center, y, width / 2 - edge, 2);
            } else
            if(pos < 2 * stripeLen && pos > stripeLen)
            {
                g.setColor(0xffffff);
                g.fillRect(left + edge, y, width / 2 - edge, 2);
                g.setColor(0);
                g.fillRect(center, y, width / 2 - edge, 2);
            } else
            {
                stripeLen = 0;
            }
        }

        // Racers and roadside objects, far to near
        for(int line = roadSegments.length - 1; line >= 0; line--)
        {
            // Walks from the farthest row to the nearest so nearer sprites are painted over
            // farther ones. left and right are the road edges where roadside scenery is anchored.
            int width = 140 - line * 140 / 40;
            int offset = roadSegments[line][0] / 4 + rider.lean;
            int left = (getWidth() - width) / 2 - offset;
            int right = (getWidth() + width) / 2 - offset;
            int center = getWidth() / 2 - offset;
            int y = 65 - (line + 1) * 1;
            int pos = rider.trackPos + line;
            if(pos >= trackLength)
            {
                pos -= trackLength;
            }
            for(int r = 0; r < racers.length; r++)
            {
                if(racers[r].inRace)
                {
                    // A rival is drawn on the row whose position equals its trackPos plus 10, so a
                    // rival level with the player appears on row 10, and one up to 10 positions
                    // behind still shows on rows 0 to 9.
                    int racerPos = racers[r].trackPos + 10;
                    if(racerPos >= trackLength)
                    {
                        racerPos -= trackLength;
                    }
                    if(pos == racerPos)
                    {
                        // Lean is in full-width units, since the road is 140 pixels wide at row 0,
                        // so it is scaled to this row's width.
                        int dx = racers[r].lean * width / 140;
                        // Picks the frame: rows 0 to 15 give size 0, the widest 9-pixel frame, and
                        // rows 32 to 39 give size 3; the clamp keeps rows 0 to 7 at size 0.
                        int scale = 5 - line / 8;
                        if(scale >= 5)
                        {
                            scale = 4;
                        }
                        int size = 4 - scale;
                        if(!racers[r].finished)
                        {
                            drawRacerSprite(g, bikeImages[orderPerms[permIndex][r]], size, center + dx, y, racers[r].wheelFrame);
                        }
                    }
                }
            }

            // At most one scenery item per row, only on rows coded 0. Positions with pos % 80
            // equal to 15 get a left object and 55 a right object, pos % 400 equal to 120 a left
            // banner and 280 a right banner. Curve rows (code 4 or 5) get a sign at every pos % 20
            // equal to 5. Math.abs(x) < 1 on an int only holds when x is 0.
            if(roadSegments[line][2] == 0 && Math.abs(pos % 80 - 15) < 1)
            {
                // Size index 6 - line / 8, capped at 4: rows 0 to 23 use the largest frame, row 24
                // gives 3 and rows 32 to 39 give 2.
                int size = 5 - line / 8 + 1;
                if(size >= 5)
                {
                    size = 4;
                }
                drawRoadside(g, 0, 6, size, left, right, y);
            } else
            if(roadSegments[line][2] == 0 && pos % 80 == 55)
            {
                int size = 5 - line / 8 + 1;
                if(size >= 5)
                {
                    size = 4;
                }
                drawRoadside(g, 1, 7, size, left, right, y);
            } else
            if(roadSegments[line][2] == 0 && pos % 400 == 120)
            {
                int size = 5 - line / 8 + 1;
                if(size >= 5)
                {
                    size = 4;
                }
                drawBanner(g, 2, size, left, right, y);
            } else
            if(roadSegments[line][2] == 0 && pos % 400 == 280)
            {
                int size = 5 - line / 8 + 1;
                if(size >= 5)
                {
                    size = 4;
                }
                drawBanner(g, 3, size, left, right, y);
            } else
            if((roadSegments[line][2] == 4 || roadSegments[line][2] == 5) && pos % 20 == 5)
            {
                int size = 5 - line / 8 + 1;
                if(size >= 5)
                {
                    size = 4;
                }
                drawSign(g, roadSegments[line][2], size, left, right, y);
            }
        }

        g.drawImage(trackImage, mapX, mapY, 4 | 16);
        // The marker sits at the map point of the data point that holds the position (trackPos /
        // 10), halved to map pixels and moved 2 pixels up and left so it is centred on the point.
        g.drawImage(carMapImage, mapX + trackData[rider.trackPos / 10 * 3] / 2 - 2, mapY + trackData[rider.trackPos / 10 * 3 + 1] / 2 - 2, 4 | 16);
        for(int r = 0; r < racers.length; r++)
        {
            if(racers[r].inRace)
            {
                if(racers[r].finished)
                {
                    // A rival that has finished is drawn at the first data point, that is, on the
                    // start line.
                    g.drawImage(carImages[orderPerms[permIndex][r]], mapX + trackData[0] / 2 - 1, mapY + trackData[1] / 2 - 1, 4 | 16);
                } else
                {
                    g.drawImage(carImages[orderPerms[permIndex][r]], mapX + trackData[racers[r].trackPos / 10 * 3] / 2 - 1, mapY + trackData[racers[r].trackPos / 10 * 3 + 1] / 2 - 1, 4 | 16);
                }
            }
        }

        g.drawImage(panelImage, 0, 65, 32 | 4);
        g.setClip((getWidth() - 29) / 2, 32, 29, 22);
        // rider.bikeImage is a vertical strip of 22-pixel frames; shifting it up by (frame + 1) *
        // 22 from y = 54 puts frame n in the 29 by 22 window at y = 32.
        g.drawImage(rider.bikeImage, (getWidth() - 29) / 2, 54 - (rider.getSpriteFrame() + 1) * 22, 4 | 16);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 0, 0);
        g.drawRect(24, 57, 48, 4);
        // The speed bar is 48 pixels long and fills 4 pixels per speed level, so level 12 fills
        // it.
        g.fillRect(24, 57, 4 * rider.getSpeedLevel(), 4);
        g.setColor(0xffcccc);
        g.drawLine(63, 104, 63 + needleOffsets[0][rider.getSpeedLevel()], 104 + needleOffsets[1][rider.getSpeedLevel()]);
        for(int d = 0; d < hudDigits.length; d++)
        {
            g.setClip(hudDigitX[d], 2, 6, 8);
            // Shifting the strip up by 8 times the glyph number brings that glyph into the 6 by 8
            // clip.
            g.drawImage(timeDigits, hudDigitX[d], 2 - hudDigits[d] * 8, 4 | 16);
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(80);
        g.setClip(2, 54, 6, 11);
        // The four dashboard numbers are, in order, current lap, lapCount, the player's standing,
        // and playerPlace + 1.
        g.drawImage(numberImage, 2 - currentLap * 6, 54, 4 | 16);
        g.setClip(12, 54, 6, 11);
        g.drawImage(numberImage, 12 - lapCount * 6, 54, 4 | 16);
        g.setClip(77, 54, 6, 11);
        g.drawImage(numberImage, 77 - finishCount * 6, 54, 4 | 16);
        g.setClip(87, 54, 6, 11);
        g.drawImage(numberImage, 87 - (playerPlace + 1) * 6, 54, 4 | 16);
        g.setClip(0, 0, getWidth(), getHeight());
        if(countdownStep >= 0)
        {
            // lightImage holds four equal frames stacked vertically, and countdownStep picks one.
            g.setClip((getWidth() - lightImage.getWidth()) / 2, 4, lightImage.getWidth(), lightImage.getHeight() / 4);
            g.drawImage(lightImage, getWidth() / 2, 4 - lightImage.getHeight() / 4 * countdownStep, 16 | 1);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Raised by keyPressed when the player leads the points table at the end of a mode 2
        // series; the next key returns to the menu.
        if(showWin)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x5f5f5f);
            g.fillRect(2, 20, getWidth() - 2, 56);
            g.setColor(0x8f8f8f);
            g.fillRect(1, 17, getWidth() - 2, 56);
            g.setColor(0x2f2f2f);
            g.drawRect(1, 17, getWidth() - 2, 56);
            g.setColor(0xff0000);
            g.drawString("CONGRATULATIONS!", getWidth() / 2, 24, 16 | 1);
            g.setColor(0);
            g.drawString("YOU WON", getWidth() / 2, 44, 16 | 1);
            g.drawString("THE TOURNAMENT!", getWidth() / 2, 64, 16 | 1);
        }
        // Points table after a mode 2 race. The box is 65 pixels tall with three rivals and 11
        // shorter for each fewer, and rows are 11 pixels apart from y = 24.
        if(showScore)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x5f5f5f);
            g.fillRect(2, 9, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.setColor(0x8f8f8f);
            g.fillRect(1, 7, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.setColor(0x2f2f2f);
            g.drawRect(1, 7, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.drawRect(1, 7, getWidth() - 2, 12);
            g.setColor(0xff0000);
            g.drawString("SCORE", getWidth() / 2, 9, 16 | 1);
            g.setColor(0);
            for(int row = 0; row < results.length; row++)
            {
                // Id 3 is the player, whose name and colour are not permuted; ids 0 to 2 go
                // through orderPerms like the bike images.
                if(results[row][0] >= 3)
                {
                    g.setColor(rankColors[3]);
                    g.drawString(racerNames[3], 8, 24 + row * 11, 4 | 16);
                } else
                {
                    g.setColor(rankColors[orderPerms[permIndex][results[row][0]]]);
                    g.drawString(racerNames[orderPerms[permIndex][results[row][0]]], 8, 24 + row * 11, 4 | 16);
                }
                // Points are right-aligned at x = 93 by the RIGHT | TOP anchor.
                g.drawString((new StringBuffer()).append(results[row][1]).append(" ").append("Points").toString(), 93, 24 + row * 11, 8 | 16);
            }

        }
        // Finish panel: the first playerPlace + 1 rows of finishOrder, each as its place number
        // and a name centred at x = 70.
        if(finishShown)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x5f5f5f);
            g.fillRect(2, 9, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.setColor(0x8f8f8f);
            g.fillRect(1, 7, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.setColor(0x2f2f2f);
            g.drawRect(1, 7, getWidth() - 2, 65 - (3 - playerPlace) * 11);
            g.drawRect(1, 7, getWidth() - 2, 12);
            g.setColor(0xff0000);
            g.drawString("FINISH!", getWidth() / 2, 9, 16 | 1);
            g.setColor(0);
            for(int row = 0; row <= playerPlace; row++)
            {
                g.setColor(0);
                g.drawString((new StringBuffer()).append(row + 1).append(" ").append("Place").toString(), 8, 24 + row * 11, 4 | 16);
                if(finishOrder[row][0] >= 3)
                {
                    g.setColor(rankColors[3]);
                    g.drawString(racerNames[3], 70, 24 + row * 11, 16 | 1);
                } else
                {
                    g.setColor(rankColors[orderPerms[permIndex][finishOrder[row][0]]]);
                    g.drawString(racerNames[orderPerms[permIndex][finishOrder[row][0]]], 70, 24 + row * 11, 16 | 1);
                }
            }

        }
        // Raised by keyPressed when the player survives every mode 1 elimination.
        if(showKnockout)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x5f5f5f);
            g.fillRect(2, 20, getWidth() - 2, 56);
            g.setColor(0x8f8f8f);
            g.fillRect(1, 17, getWidth() - 2, 56);
            g.setColor(0x2f2f2f);
            g.drawRect(1, 17, getWidth() - 2, 56);
            g.setColor(0xff0000);
            g.drawString("CONGRATULATIONS!", getWidth() / 2, 24, 16 | 1);
            g.setColor(0);
            g.drawString("YOU WON", getWidth() / 2, 44, 16 | 1);
            g.drawString("THE KNOCKOUT!", getWidth() / 2, 64, 16 | 1);
        }
    }
	
	/**
	 * Adds back the slot that loadTrack removes from playerPlace in mode 1 from the second track on.
	 */
	public int getDisplayPlace() {
		if(gameMode == 1 && gameLevel > 0) {
			return playerPlace + 1;
		}
		return playerPlace;
	}

	/**
	 * Wraps the position once, then checks every segment; if ranges overlapped the last match
	 * would win, and a position inside none gives type 0.
	 */
	public int getSegmentType(int position)
    {
        int pos = position;
        if(pos >= trackLength)
        {
            pos -= trackLength;
        }
        int segmentType = 0;

        for(int k = 0; k < trackPath.length; k++)
        {
            if(pos >= trackPath[k][1][0] && pos <= trackPath[k][1][1])
            {
                segmentType = trackPath[k][0][0];
            }
        }

        return segmentType;
    }
	
	/**
	 * Used before images are released, so any repaint in the meantime draws only a white screen.
	 */
	public void blankScreen() {
		blanked = true;
        repaint();
	}
	
	/**
	 * Pushes the timer's start time forward by the length of the pause, so the clock continues
	 * from where it stopped. It needs pauseStart from the soft-key handler and a running
	 * RaceTimer.
	 */
	public void resumeTimer() {
		idle = false;
		raceThread.addElapsed(System.currentTimeMillis() - pauseStart);
	}
	
	/**
	 * The order matters: stop the timer loop, blank the screen so paint no longer draws track
	 * images, release them, then hand control to the menu. releaseImages sleeps one second on the
	 * calling thread.
	 */
	public void exitRace() {
		raceThread.requestStop();
		blankScreen();
		System.gc();
		releaseImages();
		game.showMenu();
	}
	
	/**
	 * Keys are handled in priority order: nothing while raceActive is false, soft keys pause, a
	 * shown result panel uses the key to move on, and only then does the key steer.
	 */
	public void keyPressed(int keyCode) {
		
        if(!raceActive) {
            return;
        }
		
        // Soft keys pause the race
        if(keyCode == -6 || keyCode == -7)
        {
            idle = true;
            pauseStart = System.currentTimeMillis();
            game.pauseGame(gameMode, gameLevel);
            return;
        }
        
        // Leaving the finish panel depends on the mode: mode 2 moves to the points table, mode 1
        // decides whether the player is eliminated, and mode 0 records the race.
        if(finishShown)
        {
            if(gameMode == 2)
            {
                showScore = true;
                finishShown = false;
                repaint();
            }
            if(gameMode == 1)
            {
                finishShown = false;
                game.recordRace(gameLevel, lapCount, (int)totalTime, (int)bestTime, false);
                showScore = false;
                // In mode 1 results holds only the race just run, sorted by points, so the row
                // checked moves up each track. After the first track (level 1) it checks row 3,
                // after the second row 2, and after the third row 1. If the player holds that row,
                // the run ends at the menu.
                gameLevel++;
                if(results[results.length - gameLevel][0] == 3)
                {
                    game.showMenu();
                    System.gc();
                } else
                {
                    // Surviving the third track pushes the level to 3; it is set back to 2 for the
                    // knockout panel so that level stays within the four tracks.
                    if(gameLevel > 2)
                    {
                        showKnockout = true;
                        gameLevel--;
                        repaint();
                        return;
                    }
                    loadTrack();
                }
            }
            if(gameMode == 0)
            {
                game.recordRace(gameLevel, lapCount, (int)totalTime, (int)bestTime, true);
                System.gc();
            }
            return;
        }
        
        if(showWin)
        {
            showWin = false;
            game.showMenu();
            System.gc();
            return;
        }
        
        if(showKnockout)
        {
            showKnockout = false;
            game.showMenu();
            System.gc();
            return;
        }
        
        // Leaving the mode 2 points table records the race and moves to the next track. The series
        // ends after the fourth track, or after the third when getTrackStatus(3) returns -1. At
        // the end, the player leading results[0] gets the win panel, and anyone else goes back to
        // the menu.
        if(showScore)
        {
            game.recordRace(gameLevel, lapCount, (int)totalTime, (int)bestTime, false);
            gameLevel++;
            if(gameLevel == 3)
            {
                if(game.getTrackStatus(3) == -1)
                {
                    if(results[0][0] == 3)
                    {
                        // An extra record is made for level 3, with one lap and zero times, before
                        // the level is stepped back.
                        game.recordRace(gameLevel, 1, 0, 0, false);
                        gameLevel--;
                        showWin = true;
                        showScore = false;
                        repaint();
                    } else
                    {
                        game.showMenu();
                    }
                } else
                {
                    loadTrack();
                }
            } else
            if(gameLevel == 4)
            {
                if(results[0][0] == 3)
                {
                    gameLevel--;
                    showWin = true;
                    showScore = false;
                    repaint();
                } else
                {
                    game.showMenu();
                }
            } else
            {
                loadTrack();
            }
            System.gc();
            return;
        }

        switch (keyCode) {
        case KEY_NUM2:
            lastKey = 1;
            break;
        case KEY_NUM4:
            lastKey = 2;
            break;
        case KEY_NUM5:
            lastKey = 8;
            break;
        case KEY_NUM6:
            lastKey = 5;
            break;
        case KEY_NUM8:
            lastKey = 6;
            break;
        default:
            break;
        }
        
        // -1 to -4 are the platform's up, down, left and right key codes. Digit keys 1, 3, 7 and 9
        // combine a steering side with ACCEL_UP or ACCEL_DOWN.
        if(keyCode == -3 || keyCode == KEY_NUM4)
        {
            rider.setSteer(Bike.STEER_LEFT);
        } else
        if(keyCode == -4 || keyCode == KEY_NUM6)
        {
            rider.setSteer(Bike.STEER_RIGHT);
        } else
        if(keyCode == -1 || keyCode == KEY_NUM2)
        {
            rider.accelDir = Bike.ACCEL_UP;
        } else
        if(keyCode == -2 || keyCode == KEY_NUM8)
        {
            rider.accelDir = Bike.ACCEL_DOWN;
        } else
        if(keyCode == KEY_NUM1)
        {
            rider.setSteer(Bike.STEER_LEFT);
            rider.accelDir = Bike.ACCEL_UP;
        } else
        if(keyCode == KEY_NUM3)
        {
            rider.setSteer(Bike.STEER_RIGHT);
            rider.accelDir = Bike.ACCEL_UP;
        } else
        if(keyCode == KEY_NUM7)
        {
            rider.setSteer(Bike.STEER_LEFT);
            rider.accelDir = Bike.ACCEL_DOWN;
        } else
        if(keyCode == KEY_NUM9)
        {
            rider.setSteer(Bike.STEER_RIGHT);
            rider.accelDir = Bike.ACCEL_DOWN;
        }

    }
	
	/**
	 * Any release clears both steering and acceleration, even if another key is still held.
	 */
	public void keyReleased(int i)
    {
        rider.setSteer(Bike.STEER_NONE);
        rider.accelDir = Bike.DIR_NONE;
    }

	/**
	 * Starts a new race or series from the menu. The lapCount argument is one less than the laps
	 * driven: passing 2 gives a 3-lap race, since the race ends when currentLap passes
	 * this.lapCount. Results start with ids 0 to 3 and no points, so a first track uses the plain
	 * grid order.
	 */
	public void startRace(int gameMode, int gameLevel, int playerPlace, int lapCount)
    {
        System.gc();
        this.gameMode = gameMode;
        this.gameLevel = gameLevel;
        this.playerPlace = playerPlace;
        racerNames[3] = game.playerName;
        laneCount = game.laneCount;

        idle = false;

        results = new int[4][2];
        frameCount = 0;
        finishShown = false;
        paused = false;
        blanked = false;
        showWin = false;
        showKnockout = false;
        showScore = false;

        currentLap = 1;
        this.lapCount = lapCount + 1;
        // nextInt() % 6 lies between -5 and 5, so its absolute value is always a valid index into
        // orderPerms.
        permIndex = Math.abs(random.nextInt() % orderPerms.length);
        for(int r = 0; r < racers.length; r++)
        {
            racers[r].spriteY = 0;
        }

        for(int r = 0; r < results.length; r++)
        {
            results[r][0] = r;
            results[r][1] = 0;
        }

        loadTrack();
        System.gc();
        phase = 0;
    }

    /**
     * Restores a saved series: order and points give the id and points of each of the four results
     * rows, in table order, and must hold at least four entries. Mode 1 always uses 3 laps and
     * mode 2 uses 4, while mode 0 keeps the lapCount of the last race.
     */
    public void resumeRace(byte mode, int level, byte order[], int perm, int place, byte points[])
    {
        System.gc();
		
        gameMode = mode;
        gameLevel = level;
        permIndex = perm;
        playerPlace = place;
		
        if(gameMode == 1) {
            lapCount = 3;
		}

        if(gameMode == 2) {
            lapCount = 4;
		}

        results = new int[4][2];
        racerNames[3] = game.playerName;
        laneCount = game.laneCount;

        idle = false;

        frameCount = 0;
        finishShown = false;
        paused = false;
        blanked = false;
        showWin = false;
        showKnockout = false;
        showScore = false;
        currentLap = 1;

        for(int r = 0; r < racers.length; r++)
        {
            racers[r].spriteY = 0;
        }

        for(int r = 0; r < results.length; r++)
        {
            results[r][0] = order[r];
            results[r][1] = points[r];
        }

        loadTrack();
        System.gc();
        phase = 0;
    }

    /**
     * Drops the per-track images and segment table so the garbage collector can reclaim them
     * before the next track loads, then blocks the calling thread for one second.
     */
    public void releaseImages() {
		System.gc();
        backgroundImage = null;
        for(int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
		}
        trackImage = null;
        trackPath = null;
        System.gc();
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception _ex) { }
        System.gc();
	}

	/**
	 * Rebuilds all per-track state for gameLevel. It releases the old images, loads the sky,
	 * objects, map and track data, builds trackPath, places racers on the grid according to
	 * gameMode, computes the first road view and starts a new RaceTimer. It runs on the calling
	 * thread, including from keyPressed, and includes the one-second sleep in releaseImages.
	 */
	public void loadTrack() {
		
		releaseImages();
        raceActive = false;
        showScore = false;
        timeText = "0:00.0";
        countdownStep = 0;
        tickCounter = 0;

        try
        {
            // Paths for the sky, objects, map and data all follow gameLevel, so their files must
            // exist for each level used.
            backgroundImage = Image.createImage((new StringBuffer()).append("/images/").append(backgroundNames[gameLevel]).append(".png").toString());
            for(int i = 0; i < objectImages.length; i++) {
                objectImages[i] = Image.createImage((new StringBuffer()).append("/images/obj").append(objectSlots[gameLevel][i]).append(".png").toString());
			}

            trackImage = Image.createImage((new StringBuffer()).append("/tracks/track").append(gameLevel).append(".png").toString());
            mapX = 35;
            mapY = 0;
            StringBuffer stringbuffer = new StringBuffer();
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/tracks/track").append(gameLevel).append(".dat").toString());
            if(inputstream != null) {
                // Each byte read becomes one char, and the string is turned back into bytes for
                // trackData.
                for(int c = inputstream.read(); c != -1; c = inputstream.read()) {
                    stringbuffer.append((char)c);
				}
                inputstream.close();
                trackData = (new String(stringbuffer)).getBytes();
            }
        }
        catch(Exception _ex) {
            System.out.println("No track data");
		}

        // Track data: x, y and segment type per point
        byte countType = -1;
        // Provisional length, ten positions per point; it is replaced at the end by the last
        // segment's end plus one.
        trackLength = (trackData.length / 3) * 10;
        int segmentCount = 0;
        // Counts runs of equal type to size trackPath; for example, types 0, 0, 1, 1, 1, 0, 0 form
        // three runs.
        for(int p = 0; p < trackData.length / 3; p++) {
            if(countType != trackData[p * 3 + 2]) {
                countType = trackData[p * 3 + 2];
                segmentCount++;
            }
		}
        trackPath = new int[segmentCount][][];

        System.gc();
        int segStart = 0;
        byte type = 0;
        int seg = 0;
        // Closes a segment at each type change and at the final point. This gives one segment per
        // run when the data starts with a type 0 point and its last run has more than one point. A
        // closed run covers positions segStart * 10 to lastPoint * 10 + 9, and its end coordinates
        // come from the point that starts the next run.
        for(int point = 0; point < trackData.length / 3; point++)
        {
            if(type != trackData[(point * 3) + 2] || point == (trackData.length / 3) - 1)
            {
                int lastPoint;
                if(point < (trackData.length / 3) - 1) {
                    lastPoint = point - 1;
				} else {
                    lastPoint = point;
				}
                // Curve rows: rows 2 and length - 1 are the end points, and steps 1 to 89 fill
                // rows 3 to 91. These line up with positions only when the run has nine points: 3
                // + 90 rows, last index 92.
                if(type != 0)
                {
                    // Curve: precomputed points along an arc
                    trackPath[seg] = new int[3 + ((lastPoint - segStart) + 1) * 10][2];
                    trackPath[seg][0][0] = type;
                    trackPath[seg][0][1] = ((lastPoint - segStart) + 1) * 10;
                    trackPath[seg][1][0] = segStart * 10;
                    trackPath[seg][1][1] = (lastPoint * 10 + 10) - 1;
                    // Coordinates are scaled by 100, and products with TrigTable values are
                    // divided by 1000, so the road stays in integers.
                    trackPath[seg][2][0] = trackData[(segStart * 3) + 0] * 100;
                    trackPath[seg][2][1] = trackData[(segStart * 3) + 1] * 100;

                    int startX = trackData[(segStart * 3) + 0] * 100;
                    int startY = trackData[(segStart * 3) + 1] * 100;
                    int endX = trackData[(point * 3) + 0] * 100;
                    int endY = trackData[(point * 3) + 1] * 100;
                    // The arc radius is the x distance between the ends for odd types and the y
                    // distance for even types. Types above 8 use half the y distance and pass
                    // doubled step values to TrigTable.
                    int radius = Math.abs(startX - endX);
                    int arcSteps = 90;
                    if(type % 2 == 0)
                    {
                        radius = Math.abs(startY - endY);
                    }

                    if(type > 8)
                    {
                        radius = Math.abs(startY - endY) / 2;
                    }
                    for(int step = 1; step < arcSteps; step++)
                    {
                        if(type == 1)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step) / 1000;
                            trackPath[seg][step + 2][1] = endY + radius * TrigTable.cos(step) / 1000;
                        }
                        if(type == 2)
                        {
                            trackPath[seg][step + 2][0] = endX - radius * TrigTable.cos(step) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step) / 1000;
                        }

                        if(type == 3)
                        {
                            trackPath[seg][step + 2][0] = startX + radius * TrigTable.sin(step) / 1000;
                            trackPath[seg][step + 2][1] = endY - radius * TrigTable.cos(step) / 1000;
                        }

                        if(type == 4)
                        {
                            trackPath[seg][step + 2][0] = endX + radius * TrigTable.cos(step) / 1000;
                            trackPath[seg][step + 2][1] = startY + radius * TrigTable.sin(step) / 1000;
                        }

                        if(type == 5)
                        {
                            trackPath[seg][step + 2][0] = startX + radius * TrigTable.sin(step) / 1000;
                            trackPath[seg][step + 2][1] = endY + radius * TrigTable.cos(step) / 1000;
                        }

                        if(type == 6)
                        {
                            trackPath[seg][step + 2][0] = endX + radius * TrigTable.cos(step) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step) / 1000;
                        }

                        if(type == 7)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step) / 1000;
                            trackPath[seg][step + 2][1] = endY - radius * TrigTable.cos(step) / 1000;
                        }

                        if(type == 8)
                        {
                            trackPath[seg][step + 2][0] = endX - radius * TrigTable.cos(step) / 1000;
                            trackPath[seg][step + 2][1] = startY + radius * TrigTable.sin(step) / 1000;
                        }

                        if(type == 9)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step * 2) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step * 2 + 90) / 1000 + radius;
                        }

                        if(type == 10)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step * 2 + 90) / 1000 + radius;
                            trackPath[seg][step + 2][1] = startY + radius * TrigTable.sin(step * 2) / 1000;
                        }

                        if(type == 11)
                        {
                            trackPath[seg][step + 2][0] = startX + radius * TrigTable.sin(step * 2) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.cos(step * 2 + 180) / 1000 - radius;
                        }

                        if(type == 12)
                        {
                            trackPath[seg][step + 2][0] = startX - radius + radius * TrigTable.sin(step * 2 + 90) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step * 2) / 1000;
                        }

                        if(type == 13)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step * 2) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.cos(step * 2 + 180) / 1000 - radius;
                        }
                        if(type == 14)
                        {
                            trackPath[seg][step + 2][0] = startX - radius * TrigTable.sin(step * 2 + 90) / 1000 + radius;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step * 2) / 1000;
                        }

                        if(type == 15)
                        {
                            trackPath[seg][step + 2][0] = startX + radius * TrigTable.sin(step * 2) / 1000;
                            trackPath[seg][step + 2][1] = startY - radius * TrigTable.sin(step * 2 + 90) / 1000 + radius;
                        }

                        if(type == 16)
                        {
                            trackPath[seg][step + 2][0] = startX - radius + radius * TrigTable.sin(step * 2 + 90) / 1000;
                            trackPath[seg][step + 2][1] = startY + radius * TrigTable.sin(step * 2) / 1000;
                        }
                    }

                    trackPath[seg][trackPath[seg].length - 1][0] = trackData[(point * 3) + 0] * 100;
                    trackPath[seg][trackPath[seg].length - 1][1] = trackData[(point * 3) + 1] * 100;
                } else
                {
                    // Straight: start, end and per-step delta
                    trackPath[seg] = new int[5][2];
                    trackPath[seg][0][0] = type;
                    trackPath[seg][0][1] = ((lastPoint - segStart) + 1) * 10;
                    trackPath[seg][1][0] = segStart * 10;
                    trackPath[seg][1][1] = (lastPoint * 10 + 10) - 1;
                    trackPath[seg][2][0] = trackData[(segStart * 3) + 0] * 100;
                    trackPath[seg][2][1] = trackData[(segStart * 3) + 1] * 100;
                    trackPath[seg][3][0] = trackData[(point * 3) + 0] * 100;
                    trackPath[seg][3][1] = trackData[(point * 3) + 1] * 100;
                    // Change per position between the end points, using last minus first position
                    // as the divisor. For example, x from 1000 to 2000 across positions 0 to 19
                    // gives 1000 / 19 = 52.
                    trackPath[seg][4][0] = (trackPath[seg][3][0] - trackPath[seg][2][0]) / (trackPath[seg][1][1] - trackPath[seg][1][0]);
                    trackPath[seg][4][1] = (trackPath[seg][3][1] - trackPath[seg][2][1]) / (trackPath[seg][1][1] - trackPath[seg][1][0]);
                }
                // The point that ended this run starts the next one, so neighbouring segments
                // share an end point.
                type = trackData[(point * 3) + 2];
                seg++;
                segStart = point;
            }
        }

        for(int k = 0; k < hudDigits.length; k++) {
            hudDigits[k] = 0;
		}

        hudDigits[1] = 10;
        hudDigits[4] = 11;
        // Final lap length in positions, shared with the bike and each rival before they reset.
        trackLength = trackPath[seg - 1][1][1] + 1;
        rider.trackLength = trackLength;
        rider.reset();
        for(int r = 0; r < racers.length; r++)
        {
            racers[r].trackLength = trackLength;
            racers[r].reset();
        }

        // The plain grid is used in mode 0 and on the first track of other modes: rivals 0 to
        // playerPlace - 1 take slots 0 upward and the player takes slot playerPlace.
        if((gameMode != 1 || gameLevel == 0) && playerPlace > 0)
        {
            for(int r = 0; r < playerPlace; r++)
            {
                // inRace marks a rival as taking part in this race. Only such rivals are moved,
                // drawn, shown on the map and counted for place and collisions.
                racers[r].inRace = true;
                racers[r].placeAt(r);
            }

        }
        rider.placeAt(playerPlace);
        finishCount = playerPlace + 1;
        // On later tracks of modes 1 and 2, the grid follows the points table: the rival or player
        // in row r starts in slot r, and finishCount follows the player's row.
        if(gameMode > 0 && gameLevel > 0)
        {
            for(int r = 0; r < results.length - 1; r++)
            {
                if(results[r][0] != 3)
                {
                    racers[results[r][0]].inRace = true;
                    racers[results[r][0]].placeAt(r);
                } else
                {
                    rider.placeAt(r);
                    finishCount = r + 1;
                }
            }

            // Mode 1 removes the rival in the last row after the first track and also the one in
            // the row above after the second. playerPlace is lowered once per track, so
            // getDisplayPlace adds the slot back.
            if(gameMode == 1)
            {
                if(gameLevel > 0)
                {
                    racers[results[results.length - 1][0]].inRace = false;
                }
                if(gameLevel > 1)
                {
                    racers[results[results.length - 2][0]].inRace = false;
                }
                playerPlace--;
            }
        }
        // Mode 2 keeps all four racers, so the whole table, including row 3, sets the grid again.
        if(gameMode == 2 && gameLevel > 0)
        {
            for(int r = 0; r < results.length; r++)
            {
                if(results[r][0] != 3)
                {
                    racers[results[r][0]].inRace = true;
                    racers[results[r][0]].placeAt(r);
                } else
                {
                    rider.placeAt(r);
                    finishCount = r + 1;
                }
            }

        }
        currentLap = 1;
        lapTimes = new long[lapCount];
        raceActive = true;
        System.gc();
        // Builds the road for the starting position before the first repaint and gives the bike
        // the matching heading.
        updateRoad();
        rider.heading = heading;
        repaint();

        // requestStop only sets a flag that the old loop checks between ticks; the new timer
        // begins with the countdown.
        if(raceThread != null)
        {
            raceThread.requestStop();
            raceThread = null;
        }
        raceThread = new RaceTimer();
        running = false;
        raceThread.start();
    }

    /**
     * Finds the segment holding the player's position and that point's coordinates. Each of the 40
     * rows is then expressed as an offset from that point, tagged with a scenery code and rotated
     * by heading. The same pass rebuilds stripePattern, passes heading to a moving bike and sets
     * skyOffset. trackPos must lie inside a segment, or segment stays -1.
     */
    public synchronized void updateRoad()
    {
        skyOffset = 0;
        int segment = -1;
        for(int s = 0; s < trackPath.length && segment == -1; s++)
        {
            if(rider.trackPos >= trackPath[s][1][0] && rider.trackPos <= trackPath[s][1][1])
            {
                segment = s;
            }
        }

        int baseX;
        int baseY;
        if(trackPath[segment][0][0] == 0)
        {
            int offset = rider.trackPos - trackPath[segment][1][0];
            baseX = (trackPath[segment][4][0] * offset) + trackPath[segment][2][0];
            baseY = (trackPath[segment][4][1] * offset) + trackPath[segment][2][1];
        } else
        {
            // A curve stores one row per position, so offset k from the segment start is row k +
            // 2.
            baseX = trackPath[segment][(rider.trackPos - trackPath[segment][1][0]) + 2][0];
            baseY = trackPath[segment][(rider.trackPos - trackPath[segment][1][0]) + 2][1];
        }
        for(int row = 0; row < roadSegments.length; row++)
        {
            int pos = rider.trackPos + row;
            if(pos >= trackLength)
            {
                pos -= trackLength;
            }
            boolean flag = false;
            // Rows go forward along the track, so the search resumes from the last segment found.
            // It starts over from segment 0 only when a position has wrapped past the end.
            for(int s = segment; s < trackPath.length && !flag; s++)
            {
                if(pos >= trackPath[s][1][0] && pos <= trackPath[s][1][1])
                {
                    flag = true;
                    segment = s;
                }
            }

            if(!flag)
            {
                for(int s = 0; s < trackPath.length && !flag; s++)
                {
                    if(pos >= trackPath[s][1][0] && pos <= trackPath[s][1][1])
                    {
                        flag = true;
                        segment = s;
                    }
                }

            }
            if(trackPath[segment][0][0] == 0)
            {
                int offset = pos - trackPath[segment][1][0];
                roadSegments[row][0] = (trackPath[segment][4][0] * offset) + trackPath[segment][2][0] - baseX;
                roadSegments[row][1] = (trackPath[segment][4][1] * offset) + trackPath[segment][2][1] - baseY;
            } else
            {
                roadSegments[row][0] = trackPath[segment][(pos - trackPath[segment][1][0]) + 2][0] - baseX;
                roadSegments[row][1] = trackPath[segment][(pos - trackPath[segment][1][0]) + 2][1] - baseY;
            }
            roadSegments[row][2] = trackPath[segment][0][0];
            if(roadSegments[row][2] != 0)
            {
                // Curve types 1 to 4 and 13 to 16 become code 4, which paint draws as a mirrored
                // sign on the left; all other curves become code 5, a sign on the right.
                if((roadSegments[row][2] >= 1 && roadSegments[row][2] <= 4) || (roadSegments[row][2] >= 13 && roadSegments[row][2] <= 16))
                {
                    roadSegments[row][2] = 4;
                } else
                {
                    roadSegments[row][2] = 5;
                }
            } else
            {
                roadSegments[row][2] = 0;
            }
            // Positions 9 to 16 get code 1, which none of paint's scenery tests matches, so
            // nothing is drawn just past the start line.
            if(pos > 8 && pos <= 16)
            {
                roadSegments[row][2] = 1;
            }
        }

        // The middle row, 20 positions ahead, sets the heading; changes of 1 or less are ignored.
        int angle = TrigTable.angle(roadSegments[roadSegments.length / 2][0], roadSegments[roadSegments.length / 2][1]);
        if(Math.abs(angle - heading) > 1)
        {
            heading = angle;
        }
        for(int row = 0; row < roadSegments.length; row++) {
            roadSegments[row][0] = TrigTable.rotateX(roadSegments[row][0], roadSegments[row][1], heading);
        }
        // Fills two complementary rows of 0/1 runs. The first run is 20 - spriteY % 20 long,
        // starts with colour (spriteY / 20) % 2, and later runs are (40 - i) / 2 long. With
        // spriteY 25, entries 0 to 14 are 1 and entries 15 to 26 are 0.
        int count = 20 - (rider.spriteY % 20);
        byte color = (byte)((rider.spriteY / 20) % 2);
        for(int i = 0; i < stripePattern[0].length; i++)
        {
            if(count == 0)
            {
                color = color == 1 ? (byte)0 : (byte)1;
                count = (40 - i) / 2;
            }
            stripePattern[0][i] = color;
            stripePattern[1][i] = color == 1 ? (byte)0 : (byte)1;
            count--;
        }

        if(rider.speed > 0) {
            rider.setHeading(heading);
		}
        skyOffset = heading;
        // Brings the heading below 90 for the sky offset; for example, 200 becomes 20.
        while(skyOffset >= 90) {
            skyOffset -= 90;
        }
        System.gc();
    }
	
	/**
	 * Timer thread for one race: a countdown of about five seconds, then a loop paced by a 25 ms
	 * sleep that updates and repaints until requestStop or the player's finish ends it. The race
	 * clock comes from the system time, not from the tick count.
	 */
	private final class RaceTimer extends Thread
    {
        private boolean stopRequested;
        /**
         * After the countdown this holds the start time in milliseconds, and addElapsed moves it
         * forward by each pause. The clock is now minus this value.
         */
        private long elapsedMillis;

        RaceTimer()
        {
            stopRequested = false;
        }

        public void addElapsed(long millis)
        {
            elapsedMillis += millis;
        }

        public void requestStop()
        {
            stopRequested = true;
        }

        public void run()
        {
            stopRequested = false;
            try
            {
                // Lights frame 0 shows for two seconds, then frames 1 to 3 for one second each
                // with a start tone, and -1 hides the lights.
                repaint();
                Thread.sleep(2000L);
                countdownStep = 1;
                repaint();
                playStartSound();
                Thread.sleep(1000L);
                countdownStep = 2;
                repaint();
                playStartSound();
                Thread.sleep(1000L);
                countdownStep = 3;
                repaint();
                playStartSound();
                Thread.sleep(1000L);
                countdownStep = -1;
            }
            catch(Exception _ex) { }

            raceActive = true;
            elapsedMillis = System.currentTimeMillis();
            ticks = 0L;
            while(!stopRequested)
            {
                if(!idle)
                {
                    lastPause = System.currentTimeMillis() - elapsedMillis;
                    ticks++;
                    // time is in tenths of a second. For example, 83,400 ms gives time 834,
                    // seconds 83 and the digits 1, 2, 3 and 4 for 1:23.4; minutes are kept to one
                    // digit.
                    long time = (System.currentTimeMillis() - elapsedMillis) / 100L;
                    long seconds = time / 10L;
                    long minutes = seconds / 60L % 10L;
                    hudDigits[0] = (int)minutes;
                    hudDigits[2] = (int)(seconds % 60L) / 10;
                    hudDigits[3] = (int)(seconds % 60L) % 10;
                    hudDigits[5] = (int)(time - (seconds * 10L));
                    rider.update();

                    for(int r = 0; r < racers.length; r++)
                    {
                        if(racers[r].inRace)
                        {
                            racers[r].update();
                            // A rival finishes when its lap count, from spriteOffset / trackLength
                            // + 1, passes lapCount.
                            if(racers[r].spriteOffset / trackLength + 1 > lapCount)
                            {
                                racers[r].markFinished();
                            }
                        }
                    }

                    // Collisions between the player and the rivals
                    for(int r = 0; r < racers.length; r++)
                    {
                        // A hit needs less than 10 positions and less than 15 lean units between
                        // the player and a rival. Both lose half their speed, and the player is
                        // pushed 20 lean units away from the rival's side.
                        if(!racers[r].finished
                                && racers[r].inRace
                                && Math.abs(rider.trackPos - racers[r].trackPos) < 10
                                && Math.abs(rider.lean - racers[r].lean) < 15)
                        {
                            rider.setSpeed(rider.speed / 2);
                            racers[r].setSpeed(racers[r].speed / 2);
                            if(rider.lean < racers[r].lean) {
                                rider.setLean(rider.lean - 20);
                            } else {
                                rider.setLean(rider.lean + 20);
                            }
                            playHitSound();
                        }
                    }

                    int prevLap = currentLap;
                    currentLap = rider.spriteOffset / trackLength + 1;
                    // Crossing into lap n stores the clock in slot n - 2, so slot 0 holds the end
                    // of lap 1; the last slot is filled when currentLap reaches lapCount + 1.
                    if(currentLap > prevLap && currentLap > 1)
                    {
                        lapTimes[currentLap - 2] = time;
                    }
                    // The player has finished. finishOrder gets playerPlace + 1 rows, always 4 in
                    // mode 1. Rows before the last take rival i and its distance, left at 0 for
                    // rivals not racing, and the last row is the player. A swap sort then orders
                    // the rows by distance, largest first.
                    if(currentLap > lapCount)
                    {
                        currentLap = lapCount;
                        game.onRaceFinished();
                        finishOrder = new int[playerPlace + 1][2];
                        if(gameMode == 1)
                        {
                            finishOrder = new int[4][2];
                        }
                        for(int i = 0; i < finishOrder.length; i++)
                        {
                            finishOrder[i][0] = i;
                            if(i < finishOrder.length - 1) {
                                if(racers[i].inRace) {
                                    finishOrder[i][1] = racers[i].spriteOffset;
								}
							} else {
                                finishOrder[i][0] = 3;
                                finishOrder[i][1] = rider.spriteOffset;
                            }
						}

                        for(int i = 0; i < finishOrder.length - 1; i++)
                        {
                            for(int j = i + 1; j < finishOrder.length; j++) {
                                if(finishOrder[i][1] < finishOrder[j][1])
                                {
                                    int id = finishOrder[i][0];
                                    int distance = finishOrder[i][1];
                                    finishOrder[i][0] = finishOrder[j][0];
                                    finishOrder[i][1] = finishOrder[j][1];
                                    finishOrder[j][0] = id;
                                    finishOrder[j][1] = distance;
                                }
							}
                        }
                        // Shown only now, so paint finds finishOrder built and sorted.
                        finishShown = true;

                        // Row i of the finish earns 3 - i points: 3, 2, 1 and 0. Mode 1 scores
                        // only this race, while mode 2 adds to the running totals. For example, a
                        // player with 4 points who finishes second reaches 6, and the table is
                        // then sorted by points.
                        if(gameMode > 0)
                        {
                            if(gameMode == 1)
                            {
                                results = new int[4][2];
                                for(int i = 0; i < results.length; i++)
                                {
                                    results[i][0] = i;
                                    results[i][1] = 0;
                                }
                            }
                            for(int i = 0; i < finishOrder.length; i++)
                            {
                                for(int j = 0; j < results.length; j++) {
                                    if(finishOrder[i][0] == results[j][0])
                                    {
                                        results[j][1] += 3 - i;
                                    }
								}
                            }

                            for(int i = 0; i < results.length - 1; i++)
                            {
                                for(int j = i + 1; j < results.length; j++) {
                                    if(results[i][1] < results[j][1])
                                    {
                                        int id = results[i][0];
                                        int score = results[i][1];
                                        results[i][0] = results[j][0];
                                        results[i][1] = results[j][1];
                                        results[j][0] = id;
                                        results[j][1] = score;
                                    }
								}
                            }
                        }
                    }
                    finishCount = 1;
                    for(int r = 0; r < racers.length; r++) {
                        if(racers[r].inRace && racers[r].spriteOffset > rider.spriteOffset) {
                            finishCount++;
                        }
					}
                    // The ground scrolls one step every 4th tick below speed 10, every 3rd below
                    // 20, and every 2nd above that, and does not move at speed 0.
                    if(rider.speed != 0)
                    {
                        if(rider.speed < 10)
                        {
                            if(ticks % 4L == 0L)
                            {
                                scrollStep++;
                            }
                        } else
                        if(rider.speed < 20)
                        {
                            if(ticks % 3L == 0L)
                            {
                                scrollStep++;
                            }
                        } else
                        if(ticks % 2L == 0L)
                        {
                            scrollStep++;
                        }
                    }
                    if(scrollStep > 2) {
                        scrollStep = 0;
					}
                    // The road view is not rebuilt while rider.crashTimer is nonzero.
                    if(rider.crashTimer == 0) {
                        updateRoad();
					}
                    repaint();
                    if(finishShown)
                    {
                        // Keys are ignored for the second that follows, so the finish panel cannot
                        // be dismissed by a key already pressed for driving.
                        raceActive = false;
                        if(lapTimes.length > 1) {
                            // Turns cumulative crossing times into per-lap times, walking
                            // backwards so each earlier entry is still cumulative when subtracted.
                            // For example, {300, 620, 950} becomes {300, 320, 330}. totalTime then
                            // takes the total and bestTime the shortest lap.
                            for(int i = lapTimes.length - 1; i > 0; i--) {
                                lapTimes[i] = lapTimes[i] - lapTimes[i - 1];
							}
						}
                        totalTime = time;
                        // With a single lap, bestTime equals the whole race time.
                        bestTime = lapTimes[0];
                        for(int i = 0; i < lapTimes.length; i++) {
                            if(bestTime > lapTimes[i]) {
                                bestTime = lapTimes[i];
							}
						}
                        try
                        {
                            Thread.sleep(1000L);
                        }
                        catch(Exception _ex) {
                            return;
						}
                        raceActive = true;
                        // Sets the flag on this thread, so the loop ends after the sleep below.
                        requestStop();
                    }
                }
                Thread.yield();
                try
                {
                    Thread.sleep(25L);
                }
                catch(Exception _ex) {
                    return;
				}
            }
        }
    }

    /**
     * Plays the start tone once, and only when the MIDlet's soundEnabled flag is set.
     */
    public void playStartSound()
    {
        if(game.soundEnabled)
        {
            stopSounds();
            startSound.play(1);
        }
    }

    public void playHitSound()
    {
        if(game.soundEnabled)
        {
            stopSounds();
            hitSound.play(1);
        }
    }

    public void playFinishSound()
    {
        if(game.soundEnabled)
        {
            stopSounds();
            finishSound.play(1);
        }
    }

    /**
     * Every play method calls this first, so only one tone plays
     * at a time.
     */
    public void stopSounds()
    {
        if(hitSound.getState() == Sound.SOUND_PLAYING)
        {
            hitSound.stop();
        }
        if(finishSound.getState() == Sound.SOUND_PLAYING)
        {
            finishSound.stop();
        }
        if(startSound.getState() == Sound.SOUND_PLAYING) {
            startSound.stop();
		}
    }

    /**
     * Clips to the width of one frame, centred on x and standing on y, and shifts the sheet left
     * by that frame's offset. For example, size 2 clips x - 3 to x + 3 and draws the sheet from x
     * - 20, so its columns 17 to 22 show.
     */
    public void drawRacerSprite(Graphics g, Image image, int size, int x, int y, int frame)
    {
        g.setClip(x - (bikeBounds[size][1] / 2), y - image.getHeight(), bikeBounds[size][1], image.getHeight());
        g.drawImage(image, (x - (bikeBounds[size][1] / 2)) - bikeBounds[size][0], y - image.getHeight(), 4 | 16);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Side 6 puts the object left of the road edge and side 7 right of it, using the left or right
     * object number of the level for the frame sizes. The clip shows one frame of the strip.
     * Raising the strip by the frame's y offset lines that frame up with the clip, and the clip is
     * one pixel wider on each side.
     */
    public void drawRoadside(Graphics g, int imageIndex, int side, int size, int leftX, int rightX, int y)
    {
        if(side == 6)
        {
            g.setClip((leftX - objectSizes[objectSlots[gameLevel][0]][size][0]) - 1, y - objectSizes[objectSlots[gameLevel][0]][size][1], objectSizes[objectSlots[gameLevel][0]][size][0] + 2, objectSizes[objectSlots[gameLevel][0]][size][1]);
            g.drawImage(objectImages[imageIndex], leftX - objectSizes[objectSlots[gameLevel][0]][size][0] / 2, (y - objectSizes[objectSlots[gameLevel][0]][size][1]) - objectSizes[objectSlots[gameLevel][0]][size][2], 16 | 1); // top, x centered
        }
        if(side == 7)
        {
            g.setClip(rightX - 1, y - objectSizes[objectSlots[gameLevel][1]][size][1], objectSizes[objectSlots[gameLevel][1]][size][0] + 2, objectSizes[objectSlots[gameLevel][1]][size][1]);
            g.drawImage(objectImages[imageIndex], rightX + objectSizes[objectSlots[gameLevel][1]][size][0] / 2, (y - objectSizes[objectSlots[gameLevel][1]][size][1]) - objectSizes[objectSlots[gameLevel][1]][size][2], 16 | 1); // top, x centered
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Side 2 draws the banner just left of the road and side 3 just right of it. The clip is
     * exactly one frame, and the strip is raised by the frame offset, as in drawRoadside.
     */
    public void drawBanner(Graphics g, int side, int size, int leftX, int rightX, int y)
    {
        if(side == 2)
        {
            g.setClip(leftX - bannerSizes[size][0], y - bannerSizes[size][1], bannerSizes[size][0], bannerSizes[size][1]);
            g.drawImage(bannerImage, leftX - (bannerSizes[size][0] / 2), (y - bannerSizes[size][1]) - bannerSizes[size][2], 0x10 | 0x01); // top, x centered
        }
        if(side == 3)
        {
            g.setClip(rightX, y - bannerSizes[size][1], bannerSizes[size][0], bannerSizes[size][1]);
            g.drawImage(bannerImage, rightX + (bannerSizes[size][0] / 2), (y - bannerSizes[size][1]) - bannerSizes[size][2], 0x10 | 0x01); // top, x centered
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Code 4 draws the sign left of the road and code 5 right of it, with the clip and strip
     * offset done as for banners.
     */
    public void drawSign(Graphics g, int side, int size, int leftX, int rightX, int y)
    {
        if(side == 4)
        {
            g.setClip(leftX - signSizes[size][0], y - signSizes[size][1], signSizes[size][0], signSizes[size][1]);
            // The left sign mirrors the right one.
            DirectUtils.getDirectGraphics(g).drawImage(signImage, leftX - (signSizes[size][0] / 2), (y - signSizes[size][1]) - signSizes[size][2], 0x10 | 0x01, DirectGraphics.FLIP_HORIZONTAL);
        }
        if(side == 5)
        {
            g.setClip(rightX, y - signSizes[size][1], signSizes[size][0], signSizes[size][1]);
            g.drawImage(signImage, rightX + (signSizes[size][0] / 2), (y - signSizes[size][1]) - signSizes[size][2], 0x10 | 0x01); // top, x centered
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

}
