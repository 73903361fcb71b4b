/*
 * Runs an eight-event athletics game on a 128x128 canvas as one state machine keyed by the static
 * byte screen. keyPressed and keyReleased set static input flags; update advances one tick and
 * paint draws one frame, and both read and clear those flags, so several screens (name entry, the
 * scores submenu, the clear confirmation, the throw flight and the sprint countdown) change state
 * from paint as well as from update. The switch in update and the one in paint both run under the
 * lock on this object, so they never interleave. Starting an event passes through screen 12, where
 * loadLevel cuts sprite frames and builds the background from map and tile resources; updateEvent
 * and drawScene then dispatch on eventIndex. Progress, marks, records and initials live in static
 * arrays that loadState and saveState copy to and from a single record of the record store named
 * state.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.talvitra.athletics.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and is read and written by update, paint and the key handlers alike.
 * The instance keeps the images, the two athletes, the ten targets and the map buffer. A second
 * instance would share every static field with the first.
 */
public final class GameScreen {

    public final GameMIDlet midlet;
    public final GameCanvas canvas;
    /**
     * Plays tones and vibration. Each update also calls its static lightsOn or lightsOff,
     * depending on the time since the last key press.
     */
    public final Feedback feedback;

    /**
     * Has 91 entries, so any index from 0 to 90 is valid, and the values rise from 0 to 100.
     * Launch code multiplies angleTable[angleIndex] by speed for the vertical velocity and
     * angleTable[90 - angleIndex] by speed for the horizontal one. advanceAngle and updateThrow
     * clamp angleIndex at 90, which keeps both reads in range. At angle 50, for example, the reads
     * are entries 50 and 40, which hold 76 and 64.
     */
    public static final byte[] angleTable = {
        0,  1,  3,  5,  6,  8, 10, 12, 13, 15, 17, 19, 20, 22,
       24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42, 43, 45,
       46, 48, 49, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65,
       66, 68, 69, 70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81,
       82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93,
       93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99,
       99, 99, 99, 99, 99, 99,100
    };

    /**
     * Holds three character bytes for each of the eight events, 24 in all: event i owns entries
     * i*3 to i*3+2. Name entry writes them, the clear confirmation resets each byte to 65, and
     * they form the first 24 bytes of the saved record.
     */
    public static byte[] scoreInitials  = {77, 83, 88, 75, 69, 76, 83, 84,
            86, 73, 71, 82, 74, 65, 78, 76, 79, 66, 80, 79, 84, 74, 65, 86};
    /**
     * Best result per event, in the event's own scoring units. The timed events 0 and 5 count
     * tenths of a second, and lower is better there. drawScores shows event 3 with two decimals,
     * event 6 as whole numbers and the rest with one decimal. Each value is saved as two bytes, so
     * it must stay within 0 to 65535 to survive a save and load.
     */
    public static int[]  seasonBest     = {110, 640, 70, 210, 200, 140, 200, 160};
    /**
     * Set to 1 once an event's qualifying mark is met, else 0. The event-select screen sums these
     * flags to unlock events. When all eight are 1, it clears them and raises every mark by
     * qualifyStep.
     */
    public static byte[] qualified      = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set to 1 by drawWorldRecord during paint, which marks the event with (W) in the event list.
     * Cleared together with qualified when a round is completed or a new game starts.
     */
    public static byte[] recordSet      = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Added to each qualifying mark when all eight events are qualified, and to the high jump mark
     * on every clearance. The timed events 0 and 5 have negative steps, so their target times go
     * down.
     */
    public static byte[] qualifyStep      = {-4, 5, 5, 10, 2, -4, 40, 5};
    /**
     * Working marks, changed by qualifyStep and saved with progress. A new game copies
     * defaultQualifyMarks back over them.
     */
    public static int[]  qualifyMarks     = {110, 640, 70, 210, 200, 145, 200, 160};
    public static final int[]  defaultQualifyMarks = {110, 640, 70, 210, 200, 145, 200, 160};
    /**
     * Working records, replaced whenever a result passes them and saved with progress. The clear
     * confirmation copies defaultWorldRecords back over them.
     */
    public static int[]  worldRecords      = {98, 694, 98, 239, 224, 135, 300, 180};
    public static final int[]  defaultWorldRecords = {98, 694, 98, 239, 224, 135, 300, 180};

    /**
     * keyPressed sets these flags and keyReleased clears them. Handlers that must act once per
     * press also clear them after acting, so a held key does not repeat the action on the next
     * tick.
     */
    public static boolean keyUp     = false;
    public static boolean keyDown   = false;
    public static boolean keyRight  = false;
    public static boolean keyLeft   = false;
    public static boolean actionPressed = false;
    public static boolean confirmPressed = false;
    public static boolean cancelPressed = false;
    /**
     * Lets event code and paint-time code ask for a vibration. update performs it at most once per
     * tick and then clears the flag.
     */
    public static boolean vibratePending  = false;
    /**
     * True while a game is under way. It makes the main menu start at row 0, which returns to
     * event select without resetting, instead of row 1. It also decides whether loadState reads
     * the progress part of the record.
     */
    public static boolean hasProgress = false;
    /**
     * Set when a level loads and cleared on leaving it. saveState ORs it with hasProgress when
     * writing the progress flag.
     */
    public static boolean stateDirty = false;
    /**
     * power runs from 0 to 64 and drives both the power bar and the launch speed. angleIndex runs
     * from 0 to 90 and indexes angleTable.
     */
    public static int power, angleIndex;
    /**
     * charging is true while the power meter sweeps; rising says whether the meter is climbing or
     * falling.
     */
    public static boolean charging, rising;
    /**
     * Set when help is opened from the event intro, so that cancelling out of help goes back to
     * the intro rather than to the help menu.
     */
    public static boolean startRun = false;
    /**
     * screen values: 0 to 3 logos, 4 main menu, 5 settings, 6 help text, 7 credits, 8 top scores,
     * 9 name entry, 10 round complete, 12 loading, 13 help menu, 14 event select, 15 result, 16
     * scores menu, 17 clear confirmation, 18 event intro, 19 event in play. loadedScreen names the
     * screen whose images are loaded, and -1 forces a reload. attempts counts finished tries, and
     * the non-sprint events end at 3.
     */
    public static byte screen, loadedScreen, transition, attempts;
    /**
     * frameTimer rises once per update and is reset at many transitions. It is then read as a
     * timeout: over 50 ends the intro, over 200 ends a result screen. menuState records which text
     * overlay is built: 1 for the main menu, 2 for the event list, 0 for none.
     */
    public static int frameTimer, menuState, scrollY;
    /**
     * Number of qualified events, raised to at least 2. Event i can be started when i <=
     * unlockedEvents. With nothing qualified, events 0, 1 and 2 are open; with three qualified,
     * events 0 to 3 are open.
     */
    public static byte unlockedEvents = 0;

    /**
     * 1024 bytes of tile indices, filled by loadMap. drawTiles reads them as a 16 by 16 grid.
     * drawTileRow and the scrolling column code read them as four rows of 256 columns.
     */
    public byte[] mapData       = null;
    /**
     * Three letter codes edited on the name entry screen, followed by bytes 10 and 0. drawText
     * turns all five bytes into the string shown.
     */
    public byte[] initialsBuffer   = null;
    /**
     * Per-event effect counters, cleared by loadLevel. Slot 0 times the knocked high jump bar and
     * the shooting hit burst, and slots 1 and 2 hold the burst position. The hurdles use slots 0
     * to 7, one slot per hurdle.
     */
    public byte[] effectState;
    /**
     * Exists only while loadState() or saveState() runs. recordPos is the cursor for both reading
     * and writing.
     */
    public static byte[] recordBuffer;

    /**
     * Launch velocities, set at takeoff and reduced by gravity each tick. recordPos is the byte
     * cursor into recordBuffer.
     */
    public static int velocityY, velocityX, recordPos;
    /**
     * blinkTick rises once per paint and drives blinking text; the shooting event also zeroes it
     * on each shot and reads it as the time since. stateCounter is reused by each screen: the
     * frame count for logos and credits, the letter position in name entry, and the blinking row
     * on the scores table. distance is the camera scroll in pixels, and offsetY is the top of the
     * ground image.
     */
    public static int blinkTick, stateCounter, distance, offsetY;
    /**
     * eventIndex (0 to 7) picks the event. lastScore holds the result that name entry stores as a
     * season best. spawnTimer is the sprint countdown and also the shooting spawn timer.
     */
    public static int eventIndex, lastScore, spawnTimer;
    /**
     * pauseTimer paces the sprint slowdown; subSecond, tenths and seconds make up the sprint
     * clock. faults counts fouls, and faultTimer times the fault message.
     */
    public static int pauseTimer, subSecond, tenths, seconds, faults, faultTimer;
    /**
     * Time of the last key press, compared with the clock in update to switch the backlight.
     */
    public static long lastInputTime;

    /* A negative entry steps the frame index back to loop the animation. */
    public static final byte[] animRun      = {9, 10, 11, 0, 1, 2, 3, 4, 5, -6};
    public static final byte[] animStart    = {6, 7, 7, 8, -4};
    public static final byte[] animIdle     = {12, -1};
    /**
     * animCrouch and animSet have no negative entry. The sprint sets them only together with
     * screen 15, where drawSprint forces the frame to 0 or 1 on every paint.
     */
    public static final byte[] animCrouch   = {12, 13};
    public static final byte[] animSet      = {12, 14};
    public static final byte[] animLand     = {18, 19, 20, 21, -4};
    public static final byte[] animJump     = {1, 6, 22, 23, 24, 25, 26, -1};
    public static final byte[] animFall     = {10, 12, -1};
    public static final byte[] animFault    = {4, 27, 28, -1};
    public static final byte[] animEnd      = {1, 29, -1};
    public static final byte[] animFinish   = {1, 6, 22, 23, 24, 25, 26, 27, -1};

    /**
     * Indexed by animIndex: 0 run, 1 start, 2 idle, 3 crouch, 4 set, 5 land, 6 jump, 7 fall, 8
     * fault, 9 end, 10 finish. A worked case with the run loop: frames 0 to 8 show images 9, 10,
     * 11 and then 0 to 5. At frame 9 the entry -6 moves the frame back to 3, so images 0 to 5
     * repeat while 9, 10 and 11 play only once.
     */
    public static final byte[][] animations = {
        animRun, animStart, animIdle, animCrouch, animSet, animLand,
        animJump, animFall, animFault, animEnd, animFinish
    };

    /**
     * menuIndex is the highlighted row of whichever menu is open. defaultMenuIndex is the first
     * main menu row the cursor may reach: 0 when a game is in progress and 1 otherwise.
     */
    public byte menuIndex = 1;
    public byte defaultMenuIndex = 1;

    /**
     * Graphics of the offscreen image being built: background while tiles are drawn, or overlay
     * while menu and event list text is rendered. loadLevel relies on loadTrackImages leaving it
     * pointed at background.
     */
    private Graphics drawer;
    /**
     * Sprite frames cut by loadFrames, up to 44 slots, shared by every instance. Set to null when
     * leaving an event or the help menu so the images can be collected.
     */
    private static Image[] frames = null;
    /**
     * background is the 128x128 scene or logo; overlay holds prebuilt text or a second scene.
     * menuImage is the menu art, and interfaceImage holds the power bar and angle meter art.
     */
    private Image tileSheet, background, overlay, menuImage, interfaceImage;

    /**
     * athletes[0] is the player. athletes[1] is the sprint opponent in events 0 and 5; in the
     * other events it holds the best score of the attempts so far.
     */
    public Athlete[] athletes;
    /**
     * Targets 0 to 7 are the flying targets of the shooting event; 8 and 9 are the left and right
     * aim markers.
     */
    public Target[] targets;

    /**
     * Row spacing in pixels, fixed at 10 by useFont whatever the font.
     */
    public int lineHeight;

    /**
     * For each event, the line of the events help text where that event's section starts.
     * handleIntro multiplies it by lineHeight to set scrollY.
     */
    public static final int[]  startOffsets = {2, 32, 48, 73, 40, 15, 81, 57};
    /**
     * Vertical shake of the knocked high jump bar, indexed by effectState[0], which climbs from 1
     * to 14 and then stays there.
     */
    public static final byte[] bounceOffsets = {0, 0, -2, -3, -4, -4, -3, -2,
                                                0, 2, 5, 8, 12, 16, 20};
    /**
     * Horizontal offset of the shooter sprite for its three frames: 0 after a left shot, 1 at
     * rest, 2 after a right shot.
     */
    public static final byte[] poseOffsets  = {0, 8, 12};
    /**
     * Six burst directions, each with six (x, y) steps. drawShooting reads steps 0 to 4 while
     * effectState[0] counts down from 5.
     */
    public static final byte[][][] burstSteps = {
        {{2,2},{4,4},{6,6},{7,8},{8,10},{9,12}},
        {{-2,2},{-4,4},{-6,6},{-7,8},{-8,10},{-9,12}},
        {{-2,-2},{-4,-4},{-6,-5},{-7,-5},{-8,-4},{-9,-3}},
        {{2,-2},{4,-4},{6,-5},{7,-5},{8,-4},{9,-3}},
        {{0,-3},{0,-6},{0,-8},{1,-9},{1,-9},{1,-8}},
        {{0,3},{0,6},{0,8},{1,10},{1,12},{1,14}}
    };
    /**
     * Wind-up x offsets for the throw, indexed by frameBase + frame: entries 0 to 5 serve the
     * discus and 6 to 11 the weight.
     */
    public static final byte[] frameOffsets = {0, 0, 0, 0, 8, 8, 0, 0, 8, 16, 24, 24};
    /**
     * Ticks per animation frame, indexed by speed >> 3, so faster runners change frames sooner.
     * Speed 16 gives 6 ticks and speed 64 gives 1. Speeds stay at or below 64, which keeps the
     * index at 8 or less.
     */
    public static final byte[] frameTiming  = {8, 7, 6, 5, 4, 3, 2, 1, 1, 1};
    /**
     * Hurdle x positions, in the same pixel units as distance, one per effectState slot.
     */
    public static final int[] hurdlePositions = {200, 400, 600, 800,
                                                 1000, 1200, 1400, 1600};
    /**
     * Drawing offsets for each frame image, as (dx, dy) pairs read at image * 2 and image * 2 + 1.
     */
    public static final int[] spriteOffsets = {0, 0, 2, 0, 7, 0, 0, 0, 2, 0, 7, 0, 8, 0, 0, -4, 0, 0, 0, 22, 0, 19, 0, 11, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 4, 0, 4, 8, 0, 8, 0, 8, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    /* Source rectangles (x, y, width, height) of the sprite frames; a zero width ends a set. */
    public static final int[] frameRects = {0, 40, 30, 40, 34, 40, 23, 40, 71, 40, 21, 40, 96, 40, 31, 40, 130, 40, 23, 40, 167,
            40, 18, 40, 104, 0, 20, 40, 127, 0, 41, 40, 168, 0, 30, 40, 0, 22, 32, 19, 32, 19, 32, 21, 64, 11, 37, 29,
            0, 80, 24, 40, 24, 80, 24, 40, 48, 80, 24, 40, 72, 80, 17, 21, 0, 0, 29, 17, 72, 104, 27, 16, 104, 80, 24,
            40, 128, 80, 17, 40, 152, 80, 24, 40, 176, 80, 17, 40, 0, 0, 0, 0, 0, 0, 24, 40, 24, 0, 32, 40, 56, 0, 24,
            40, 80, 0, 32, 40, 112, 0, 16, 40, 128, 0, 32, 40, 160, 0, 16, 8, 160, 8, 16, 16, 160, 24, 16, 16, 0, 0, 0,
            0, 0, 0, 32, 40, 32, 0, 32, 40, 64, 0, 40, 40, 104, 0, 32, 40, 136, 0, 24, 40, 160, 0, 24, 40, 184, 0, 16,
            8, 184, 8, 16, 16, 184, 24, 16, 16, 0, 0, 0, 0, 0, 0, 32, 40, 32, 0, 24, 40, 56, 0, 40, 40, 96, 0, 24, 40,
            120, 0, 40, 40, 24, 40, 24, 40, 48, 40, 40, 40, 112, 40, 32, 40, 0, 0, 0, 0, 0, 0, 24, 40, 24, 0, 24, 33,
            48, 0, 32, 25, 80, 0, 32, 24, 112, 0, 32, 27, 144, 0, 24, 26, 168, 0, 24, 26, 192, 0, 8, 32, 136, 32, 64, 8,
            88, 24, 16, 16, 0, 0, 0, 0, 0, 0, 24, 32, 24, 0, 24, 32, 48, 0, 24, 32, 80, 0, 16, 16, 96, 0, 16, 16, 112,
            0, 16, 16, 80, 16, 16, 16, 96, 16, 16, 16, 112, 16, 16, 16, 0, 0, 0, 0, 200, 0, 24, 40, 224, 0, 24, 40, 200,
            40, 24, 40, 0, 0, 0, 0};

    /**
     * Allocates buffers and actors but loads no images. Starting at screen 0 with loadedScreen -1
     * makes the first update load the first logo.
     */
    public GameScreen(GameMIDlet midlet, GameCanvas canvas, Feedback feedback) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.feedback = feedback;

        mapData = new byte[16 * 64];
        initialsBuffer = new byte[5];
        effectState = new byte[10];

        athletes = new Athlete[2];
        for (int i = 0; i < 2; i++) {
            athletes[i] = new Athlete();
        }

        targets = new Target[10];
        for (int i = 0; i < 10; i++) {
            targets[i] = new Target();
        }

        // Initials start as three 65s followed by bytes 10 and 0. Name entry edits only the first
        // three.
        initialsBuffer[0] = 65;
        initialsBuffer[1] = 65;
        initialsBuffer[2] = 65;
        initialsBuffer[3] = 10;
        initialsBuffer[4] = 0;

        lastInputTime = System.currentTimeMillis();
        loadedScreen = -1;
        stateDirty = false;
        hasProgress = false;
        screen = 0;
    }

    /**
     * Clears all ten targets, the two aim markers included. The next updateShooting call places
     * the markers again.
     */
    private void resetTargets() {
        for (int i = 0; i < 10; i++) {
            targets[i].x = 0;
            targets[i].y = 0;
            targets[i].speed = 0;
            targets[i].lift = 0;
            targets[i].frame = 0;
            targets[i].age = 0;
            targets[i].movingRight = false;
            targets[i].active = false;
        }
    }

    /**
     * Builds an event from scratch. It first drops the old images and collects garbage, then
     * resets the clock, the fault and attempt counters and both athletes. It then loads sprite
     * frames, background and maps for eventIndex. The first loadFrames call for an event passes
     * slot 0, which allocates a new frames array; later calls add frames at higher slots.
     */
    private void loadLevel() {
        background = null;
        overlay = null;
        tileSheet = null;
        menuImage = null;
        drawer = null;

        System.gc();

        menuState = 0;

        // Entering an event counts as progress, so the main menu offers its first row afterwards.
        hasProgress = true;

        distance = 0;
        offsetY = 0;
        power = 0;
        charging = false;
        // A score of -1 means no result yet. The sprint clock runs while the score is -1, and
        // drawJump and drawIntro ignore that value.
        resetAthlete(0);
        resetAthlete(1);
        lastScore = 0;
        spawnTimer = 0;
        pauseTimer = 0;
        subSecond = 0;
        tenths = 0;
        seconds = 0;
        faults = 0;
        faultTimer = 0;
        angleIndex = 0;
        attempts = 0;

        for (int i = 0; i < effectState.length; i++) {
            effectState[i] = 0;
        }

        resetTargets();

        switch (eventIndex) {
            case 0 :
            case 5 :
                loadFrames("/sprites", 0, 0);
                loadFrames("/sprites2",0,22);
                loadFrames("/sprites2",292,34);
                // Leaves drawer on the freshly built track background. drawTileRow then overwrites
                // rows 72 to 103 of it from the event map.
                loadTrackImages();
                loadMap("/100m.map", 16*64);
                drawTileRow();
                break;

            case 1 :
            case 4 : {
                String sprites = "/disc";
                int firstRect = 92;
                if (eventIndex == 4) {
                    sprites = "/weight";
                    firstRect = 132;
                }
                loadFrames(sprites, firstRect, 0);
                loadTrackImages();
                loadMap("/throw.map", 16*64);
                loadTileSheet("/tilesdisc.png");
                drawTiles();

                // The side view just drawn is copied into overlay before background is redrawn
                // from the top-view map. drawThrow shows overlay during the wind-up and background
                // during the flight.
                overlay = Image.createImage(128,128);
                drawer = overlay.getGraphics();
                drawer.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);
                drawer = background.getGraphics();

                loadMap("/top.map", 16*64);
                loadTileSheet("/tilestop.png");
                drawTiles();
                // The throw starts with the power meter already sweeping, so updateThrow only
                // waits for fire.
                charging = true;
                rising = true;
                break;
            }

            case 2 :
            case 7 : {
                String mapName = "/jump";
                loadFrames("/sprites", 0, 0);
                // Jump frames are stored after the 22 run frames.
                loadFrames("/jump", 172, 22);
                loadTrackImages();

                if (eventIndex == 7) {
                    mapName = "/triple";
                }

                loadMap(mapName + ".map", 16 * 64);
                loadTileSheet("/tilesjump.png");

                drawTileRow();
                // The athlete starts on animLand frame 1; adjustPose switches to the run animation
                // once speed passes 32.
                athletes[0].animIndex = 5;
                athletes[0].frame = 1;
                break;
            }

            case 3 :
                loadFrames("/sprites", 0, 0);
                loadFrames("/high", 208, 22);
                loadTrackImages();
                loadMap("/high.map", 16*64);
                loadTileSheet("/tileshigh.png");
                drawTileRow();
                athletes[0].animIndex = 5;
                athletes[0].frame = 1;
                break;

            case 6 :
                loadFrames("/shoot", 252, 0);
                loadTrackImages();
                loadMap("/shoot.map", 16*64);
                loadTileSheet("/shoot.png");
                drawTiles();
                athletes[0].frame = 1;
                athletes[0].score = 0;
                // One call places the two aim markers before the first paint.
                updateShooting();
                break;
        }
    }

    private void resetAthlete(int i) {
        athletes[i].position = 0;
        athletes[i].height = 0;
        athletes[i].speed = 0;
        athletes[i].counter = 0;
        athletes[i].frame = 0;
        athletes[i].tick = 0;
        athletes[i].score = -1;
        athletes[i].animIndex = 0;
        athletes[i].state = 0;
        athletes[i].finished = false;
        athletes[i].jumping = false;
    }

    /**
     * Loads the tile sheet used by drawTile() and the interface image. A load failure is
     * ignored.
     */
    private void loadTileSheet(String str) {
        tileSheet = null;

        System.gc();
        try {
            tileSheet = Image.createImage(str);
            // The interface image is reloaded with every tile sheet, so the power bar and angle
            // meter art is present after any successful loadTileSheet call.
            interfaceImage = Image.createImage("/interface.png");
            System.gc();
        } catch (IOException e) {
            return;
        }
    }

    private void loadMap(String str, int size) {
        try {
            InputStream is = getClass().getResourceAsStream(str);
            for (int i = 0; i < size; i++) {
                // At the end of the stream, read returns -1, which is stored as byte -1 and read
                // by drawTile as tile 255. A missing resource gives a null stream; the resulting
                // exception is caught, and the rest of mapData keeps its old contents.
                mapData[i] = (byte) is.read();
            }
            is.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws one frame for the current screen. Several cases here also read and clear input and
     * change screen. The throw flight and the sprint countdown advance inside the draw methods, so
     * the paint rate affects game timing.
     */
    public final void paint(Graphics g) {
            // Counts paints. Testing (blinkTick & 4) makes text visible for 4 paints and hidden
            // for 4.
            blinkTick++;

            useFont(canvas.gameFont, g);
            // Earlier draws may have left a smaller clip on g, so each frame starts from the full
            // screen.
            g.setClip(0, 0, 128, 128);

            synchronized(this) {
                switch (screen) {
                    case 0 : {
                        drawLogo(g);
                        g.setColor(0);
                        String version = midlet.getAppProperty("MIDlet-Version");
                        g.drawString(
                            "Stadium Sports" + " v" + version,
                            64,
                            113,
                            (Graphics.TOP|Graphics.HCENTER)
                        );
                        break;
                    }

                    case 1 :
                    case 2 :
                    case 3 :
                        drawLogo(g);
                        break;

                    case 4 :
                        drawMainMenu(g);
                        break;

                    case 5 :
                        drawSettings(g);
                        break;

                    case 6 :
                        drawHelpText(g);
                        break;

                    case 7 :
                        drawCredits(g);
                        break;

                    case 8 :
                        drawScores(g);
                        break;

                    case 9 :
                        loadMenuAssets();
                        drawEnterName(g);
                        break;

                    case 10 :
                        // end.png is loaded into overlay once. If loading fails, the game goes
                        // straight back to event select.
                        if (loadedScreen != 10) {
                            try {
                                overlay = null;
                                System.gc();
                                overlay = Image.createImage("/end.png");
                                loadedScreen = 10;
                            } catch (IOException e) {
                                screen = 14;
                            }
                        }

                        g.setColor(0x61FF);
                        g.fillRect(0, 0, 128, 24);
                        g.drawImage(background, 0, 24, 0);
                        g.drawImage(overlay, 0, 0, 0);

                        useFont(canvas.hudFont, g);
                        drawText(
                            "Well done!",
                            64, 5, Graphics.TOP|Graphics.HCENTER, g
                        );
                        drawText(
                            "TRY IT AGAIN",
                            64, 25, Graphics.TOP|Graphics.HCENTER, g
                        );

                        // Any press leaves for event select and drops overlay. menuState is still
                        // 0 at this point, so event select rebuilds its list.
                        if (actionPressed || confirmPressed) {
                            actionPressed = false;
                            confirmPressed=false;
                            overlay = null;
                            screen = 14;
                        }
                        break;

                    case 12 :
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);
                        drawText("Loading",
                            64, 60,
                            (Graphics.TOP|Graphics.HCENTER),
                            g
                        );
                        break;

                    case 13 :
                        loadMenuAssets();
                        drawMenuFrame(g);
                        drawMenuIcon(0, 0, 0, 4,
                                     128, 43, g);
                        g.setClip(0, 0, 128, 128);
                        drawText(TextResources.menuItems[3], 64, 60,
                                 (Graphics.TOP|Graphics.HCENTER), g);

                        for (int i = 0; i < TextResources.helpTitles.length; i++) {
                            drawText(TextResources.helpTitles[i], 64,
                                     80 + i * lineHeight, (Graphics.TOP|Graphics.HCENTER), g);
                        }
                        break;

                    case 14 :
                        loadMenuAssets();
                        drawTitleBar(g);
                        g.setClip(0, 0, 128, 128);
                        drawText("SELECT EVENT", 64, 10, (Graphics.TOP|Graphics.HCENTER), g);
                        g.setColor(0xF04040);
                        // Highlight bar behind the selected event row, 34 pixels down like the
                        // list overlay.
                        g.fillRect(8, 34 + eventIndex * lineHeight - 1, 112, lineHeight + 1);

                        // The event list is built into overlay once on entry. menuState 2 marks it
                        // as built until another screen resets menuState.
                        if (menuState != 2) {

                            menuState = 2;
                            byte count = 0;
                            unlockedEvents = 0;

                            for (int i = 0; i < 8; i++) {
                                // count and unlockedEvents are bytes that sum eight flags of 0 or
                                // 1, so they reach at most 8.
                                count += qualified[i];
                                unlockedEvents += qualified[i];
                            }
                            if (unlockedEvents < 2) unlockedEvents = 2;

                            // With every event qualified, the round is complete: the flags clear,
                            // the marks step, and the round-complete screen follows. The list is
                            // still built for this paint.
                            if (count == 8) {
                                for (int i = 0; i < 8; i++) {
                                    recordSet[i] = 0;
                                    qualified[i] = 0;
                                    qualifyMarks[i] +=  qualifyStep[i];
                                }
                                menuState = 0;
                                screen = 10;
                            }

                            drawer = null;
                            overlay = null;

                            // The height fits every event name at one row each. The ARGB fill has
                            // alpha 0, so the image stays transparent under the text.
                            overlay = DirectUtils.createImage(128, TextResources.eventNames.length *
                                                             lineHeight, 0x000000);
                            drawer = overlay.getGraphics();

                            useFont(canvas.gameFont, drawer);

                            for (int i = 0; i < 8; i++) {
                                String locked = " (Locked)";
                                String completion = qualified[i] == 1 ? " (Q)" : "";
                                if (recordSet[i] != 0) {
                                    completion = " (W)";
                                }
                                // Uses the same i <= unlockedEvents test that update applies
                                // before starting an event.
                                if (i <= unlockedEvents) {
                                    locked = "";
                                }
                                drawText(
                                    TextResources.eventNames[i].concat(locked).concat(completion),
                                    64, i * lineHeight,
                                    (Graphics.TOP | Graphics.HCENTER), drawer
                                );
                            }
                        }

                        g.drawImage(overlay, 0, 34, Graphics.TOP|Graphics.LEFT);
                        break;

                    case 15 : {
                        drawScene(g);
                        g.setClip(0, 0, 128, 128);

                        if (athletes[0].score < worldRecords[eventIndex]) {
                            drawWorldRecord(g);
                        }
                        drawSeasonBest(g);

                        String msg = "Already qualified!";
                        if (qualified[eventIndex] == 0) {
                            msg = athletes[0].score > qualifyMarks[eventIndex] ?
                                "Not qualified" :
                                "Qualified!";
                        }

                        // Shown while bit 2 of blinkTick is clear, so the message blinks 4 paints
                        // on and 4 off.
                        if ((blinkTick & 4) == 0) {
                            drawText(msg, 64, 54,
                                     Graphics.TOP|Graphics.HCENTER, g);
                        }
                        break;
                    }

                    case 16 :
                        drawTitleBar(g);
                        drawMenuIcon(0, 0, 0, 4,
                                     128, 43, g);
                        g.setClip(0, 0, 128, 128);

                        drawText(TextResources.menuItems[5], 64, 60,
                                 (Graphics.TOP|Graphics.HCENTER), g);

                        g.setColor(0xF04040);
                        g.fillRect(8, 84 + menuIndex * lineHeight - 1,
                                   112, lineHeight);

                        g.setClip(0, 0, 128, 128);
                        drawText("View", 64, 84,
                                 (Graphics.TOP|Graphics.HCENTER), g);
                        drawText("Clear", 64, 84 + lineHeight,
                                 (Graphics.TOP|Graphics.HCENTER), g);

                        // This submenu takes its input in paint: up picks View, down picks Clear,
                        // and fire opens the chosen screen. All flags are cleared at the end, so
                        // each press acts once.
                        if (keyUp) {
                            menuIndex = 0;
                        }
                        if (keyDown) {
                            menuIndex = 1;
                        }

                        if ((confirmPressed || actionPressed) && menuIndex == 0) {
                            screen = 8;
                        }

                        if ((confirmPressed || actionPressed) && menuIndex == 1) {
                            screen = 17;
                        }

                        // Returns to the main menu with row 5, the top scores row, highlighted.
                        if (cancelPressed) {
                            screen = 4;
                            menuIndex = 5;
                        }

                        confirmPressed = false;
                        cancelPressed = false;
                        actionPressed = false;
                        keyRight = false;
                        keyLeft = false;
                        break;

                    case 17 :
                        drawTitleBar(g);
                        drawMenuIcon(0, 0, 0, 4,
                                     128, 43, g);
                        g.setClip(0, 0, 128, 128);

                        drawText(TextResources.menuItems[5], 64, 60,
                                 (Graphics.TOP|Graphics.HCENTER), g);
                        drawText("Are you sure?", 64,
                                 94, (Graphics.TOP|Graphics.HCENTER), g);

                        if (cancelPressed) {
                            screen = 16;
                        }

                        // Confirming resets every event's initials to 65s, its season best to the
                        // default qualifying mark and its world record to the default. It then
                        // saves and shows the table.
                        if (confirmPressed) {
                            for (int i = 0; i < 8; i++) {
                                for (int t = 0; t < 3; t++) {
                                    scoreInitials[i * 3 + t] = 65;
                                }
                                seasonBest[i] = defaultQualifyMarks[i];
                            }
                            for (int i = 0; i < 8; i++) {
                                worldRecords[i] = defaultWorldRecords[i];
                            }
                            saveState();
                            screen = 8;
                        }

                        confirmPressed = false;
                        cancelPressed = false;
                        break;

                    case 18 :
                        drawIntro(g);
                        break;

                    case 19 :
                        drawScene(g);
                        break;
                }
            }
    }

    public final synchronized void update() {
            // Counts updates; screens use it as a timeout and reset it on entry.
            frameTimer++;
            if (vibratePending) {
                feedback.vibrate(100, 300);
                vibratePending = false;
            }

            // Dim the backlight after 30 seconds without input.
            if (System.currentTimeMillis() - lastInputTime > 30 * 1000) {
                Feedback.lightsOff();
            } else {
                Feedback.lightsOn();
            }

            switch (screen) {
                case 0 :
                case 1 :
                case 2 :
                case 3 :
                    // Each logo image is loaded once, on the first update of its screen. A load
                    // failure skips to the main menu.
                    if (loadedScreen != screen) {
                        try {
                            background = null;
                            System.gc();
                            background = Image.createImage("/logo" + screen + ".png");
                            loadedScreen = screen;
                        } catch (IOException e) {
                            screen = 4;
                        }
                        stateCounter = 0;
                    }

                    // Leaves after about 50 updates or on a press. The post-increment compares the
                    // old count, and stateCounter is reset to 0 at load, so the test passes on the
                    // 52nd update.
                    if (stateCounter++ > 50 || actionPressed || confirmPressed) {
                        screen++;
                        stateCounter = 0;
                        background = null;
                        System.gc();
                        actionPressed = false;
                        confirmPressed = false;
                        // The saved record is read again on each logo change, so settings and
                        // scores are in place by the time screen 4 opens.
                        loadState();
                    }
                    break;

                case 4 :
                    // Tone 0 is restarted whenever nothing is playing, so it repeats for as long
                    // as the main menu is shown.
                    if (!feedback.isPlaying()) {
                        feedback.playTone((byte)0, 128, 0);
                    }
                    handleMenu();
                    break;

                case 5 :
                    handleSettings();
                    break;

                case 6 :
                    if (cancelPressed) {
                        screen = 13;
                        if (startRun) {
                            startRun = false;
                            screen = 18;
                            frameTimer = 0;
                        }
                        actionPressed = false;
                        cancelPressed = false;
                    }

                    if (keyRight) {
                        // Left and right page by 128 pixels and are cleared. Up and down are not
                        // cleared here, so they move one line per update while held.
                        scrollY += 128;
                        keyRight = false;
                    }

                    if (keyLeft) {
                        scrollY -= 128;
                        keyLeft = false;
                    }

                    if (keyUp)  scrollY -= lineHeight;
                    if (keyDown) scrollY += lineHeight;

                    if (scrollY < 0) scrollY = 0;

                    // The upper limit is the text height minus the view height, 128 - 15 = 113
                    // with lineHeight 10; 30 lines give 300 - 113 = 187. With 11 lines or fewer
                    // the limit is negative and overrides the 0 clamp above; drawHelpText then
                    // resets scrollY to 0.
                    if (scrollY > TextResources.helpPages.length *
                                  lineHeight -
                                  (128 -
                                  (lineHeight + (lineHeight >> 1)))) {
                        scrollY = TextResources.helpPages.length *
                                  lineHeight -
                                  (128 -
                                  (lineHeight + (lineHeight >> 1)));
                    }
                    break;

                case 7 :
                    if (actionPressed || cancelPressed) {
                        screen = 4;
                        actionPressed = false;
                        cancelPressed = false;
                    }
                    break;

                case 8 :
                    if (actionPressed || cancelPressed) {
                        screen = 16;
                        menuIndex = 0;
                        actionPressed = false;
                        cancelPressed = false;
                    }
                    break;

                case 9 :
                    if (keyUp) {
                        // Up and down change the letter at position stateCounter by one and are
                        // then cleared, so each press moves one step.
                        initialsBuffer[stateCounter]++;
                        keyUp = false;
                    }
                    if (keyDown) {
                        initialsBuffer[stateCounter]--;
                        keyDown = false;
                    }

                    // Letter codes wrap within 65 to 90. Up from 90 gives 91, which becomes 65,
                    // and down from 65 gives 90.
                    if (initialsBuffer[stateCounter] > 90)
                        initialsBuffer[stateCounter] = 65;

                    if (initialsBuffer[stateCounter] < 65)
                        initialsBuffer[stateCounter] = 90;

                    // Left and right move the cursor between the three letters, clamped at 0 and
                    // 2, with a click tone.
                    if (keyRight || keyLeft) {
                        stateCounter = keyRight ? stateCounter + 1 :
                                                  stateCounter - 1;
                        if (stateCounter < 0) stateCounter = 0;
                        if (stateCounter > 2) stateCounter = 2;
                        feedback.playTone((byte)2, 128, 1);
                        keyRight = false;
                        keyLeft = false;
                    }

                    // Confirm stores the three letters at eventIndex * 3 and lastScore as the
                    // season best, then saves and returns to event select.
                    if (confirmPressed) {
                        int pos = eventIndex * 3;
                        confirmPressed = false;
                        scoreInitials[pos++] = initialsBuffer[0];
                        scoreInitials[pos++] = initialsBuffer[1];
                        scoreInitials[pos] = initialsBuffer[2];
                        seasonBest[eventIndex] = lastScore;
                        screen = 14;
                        saveState();
                    }
                    break;

                case 10 :
                    break;

                case 11 :
                    break;

                case 12 :
                    // The loading screen lasts one update: it moves straight to the intro and
                    // loads the level here.
                    screen = 18;
                    lastScore = 0;
                    feedback.stopTone();
                    loadLevel();
                    // Any value other than 4 makes loadMenuAssets reload the menu images when the
                    // menus return.
                    loadedScreen = 19;
                    stateCounter = 0;
                    frameTimer = 0;
                    stateDirty = true;
                    break;

                case 13 :
                    if (cancelPressed) {
                        screen = 4;
                        menuIndex = 3;
                        cancelPressed = false;
                        frames = null;
                    }

                    if (keyUp && menuIndex != 0) {
                        menuIndex--;
                        keyUp = false;
                    }

                    if (keyDown && menuIndex < TextResources.helpTitles.length - 1) {
                        menuIndex++;
                        keyDown = false;
                    }

                    // Fire opens the help text for the selected topic, scrolled to the top.
                    if (actionPressed || confirmPressed) {
                        screen = 6;
                        scrollY = 0;
                        switch (menuIndex) {
                            case 0:
                                TextResources.helpPages = TextResources.howToPlayText;
                                break;
                            case 1:
                                TextResources.helpPages = TextResources.eventsText;
                                break;
                            case 2:
                                TextResources.helpPages = TextResources.controlsText;
                                break;
                        }
                    }
                    actionPressed = false;
                    confirmPressed = false;
                    break;

                case 14 :
                    // The event choice wraps from 7 to 0 and from 0 to 7. The arrow flags are
                    // cleared on every update, so a held key moves one row.
                    if (keyDown) eventIndex++;
                    if (eventIndex == 8) eventIndex = 0;
                    if (keyUp)   eventIndex--;
                    if (eventIndex < 0) eventIndex = 7;

                    // Locked events cannot be started. unlockedEvents is computed when paint
                    // builds the event list.
                    if (
                        (actionPressed || confirmPressed) &&
                        (eventIndex <= unlockedEvents)
                    ) {
                        screen = 12;
                    }
                    if (cancelPressed) {
                        screen = 4;
                    }

                    confirmPressed = false;
                    actionPressed = false;
                    cancelPressed = false;
                    keyDown = false;
                    keyUp = false;
                    break;

                case 15 :
                case 19 :
                    // A nonzero transition pauses play until confirm clears it. Otherwise, confirm
                    // or cancel abandons the event: frames are freed, progress is kept and saved,
                    // and the main menu returns.
                    if (transition == 0) {
                        if (confirmPressed || cancelPressed) {
                            cancelPressed = false;
                            screen = 4;
                            frames = null;
                            stateDirty = false;
                            hasProgress = true;
                            saveState();
                            feedback.stopTone();
                        } else {
                            updateEvent();
                        }
                    } else if (confirmPressed) {
                        transition = 0;
                    }
                    confirmPressed = false;
                    break;

                case 18 :
                    handleIntro();
                    break;
            }
    }


    /**
     * Moves through the main menu rows from defaultMenuIndex to the last row, wrapping at both
     * ends. With defaultMenuIndex 1 and seven rows, up from 1 gives 6 and down from 6 gives 1.
     * Cancel quits.
     */
    private void handleMenu() {
        if (keyUp) {
            if (menuIndex == defaultMenuIndex) {
                menuIndex = (byte) (TextResources.menuItems.length - 1);
            } else {
                --menuIndex;
            }
            keyUp = false;
        }

        if (keyDown) {
            menuIndex = menuIndex ==
            TextResources.menuItems.length - 1 ?
                defaultMenuIndex :
                (byte)(menuIndex + 1);
            keyDown = false;
        }

        if (cancelPressed) {
            feedback.stopTone();
            midlet.quit();
        }

        if (actionPressed || confirmPressed) {
            actionPressed = false;
            confirmPressed = false;

            // Row 0 returns to event select and keeps progress. Row 1 starts over by clearing
            // qualification and marks. Rows 2 to 5 open settings, help, credits and the scores
            // menu, and row 6 quits.
            switch (menuIndex) {
                case 0:
                    screen = 14;
                    break;

                case 1:
                    screen = 14;
                    eventIndex = 0;
                    for (int i = 0; i < 8; i++) {
                        qualified[i] = 0;
                        recordSet[i] = 0;
                        qualifyMarks[i] = defaultQualifyMarks[i];
                    }
                    hasProgress = false;
                    menuIndex = 1;
                    defaultMenuIndex = 1;
                    break;

                case 2:
                    screen = 5;
                    menuIndex = 0;
                    break;

                case 3:
                    screen = 13;
                    menuIndex = 0;
                    stateCounter = 0;
                    break;

                case 4:
                    screen = 7;
                    stateCounter = 0;
                    break;

                case 5:
                    // 34 is outside rows 0 to 7, so the scores table blinks no row when opened
                    // from here.
                    stateCounter = 34;
                    screen = 16;
                    menuIndex = 0;
                    break;

                case 6:
                    feedback.stopTone();
                    midlet.quit();
                    break;
            }
        }
    }

    private void handleSettings() {
        if (keyUp && menuIndex != 0) {
            menuIndex--;
            keyUp = false;
        }
        // The cursor stays within the option rows and does not wrap.
        if (keyDown && menuIndex < TextResources.optionLabels.length - 1) {
            menuIndex++;
            keyDown = false;
        }
        if (actionPressed || confirmPressed) {

            // soundOn and vibrateOn index onOffLabels, so they must stay 0 or 1; XOR with 1
            // keeps them so. Turning option 0 off stops the current tone. Option 1 asks for a
            // vibration on the next update.
            switch (menuIndex) {
                case 0:
                    canvas.soundOn ^= 1;
                    if (canvas.soundOn == 0) {
                        feedback.stopTone();
                    }
                    break;

                case 1:
                    canvas.vibrateOn ^= 1;
                    vibratePending = true;
                    break;
            }
            actionPressed = false;
            confirmPressed = false;
        }

        keyRight = false;
        keyLeft = false;

        // Leaving settings saves them and highlights row 2, the settings row, in the main menu.
        if (cancelPressed) {
            cancelPressed = false;
            saveState();
            screen = 4;
            menuIndex = 2;
        }

    }

    /**
     * Starts play on fire or after about 50 updates, with the camera reset. Cancel opens the
     * events help at this event's section, and startRun routes help's cancel back here.
     */
    private void handleIntro() {
        if (actionPressed || frameTimer > 50) {
            distance = 0;
            offsetY = 0;
            screen = 19;
            actionPressed = false;
            frameTimer = 0;
        }
        if (cancelPressed) {
            cancelPressed = false;
            keyRight = false;
            startRun = true;
            screen = 6;
            TextResources.helpPages = TextResources.eventsText;
            scrollY = startOffsets[eventIndex] * lineHeight;
        }
    }

    private void updateEvent() {
        switch (eventIndex) {
            case 0 :
            case 5 :
                updateSprint();
                break;
            case 1 :
            case 4 :
                updateThrow();
                break;
            case 2 :
            case 7 :
                updateLongJump();
                break;
            case 3 :
                updateHighJump();
                break;
            case 6 :
                updateShooting();
                break;
        }
    }

    /**
     * One tick of the shooting event. blinkTick counts paints and is zeroed on each shot, so it
     * acts as the shot cooldown. A side key fires only after more than 5 paints, and the shooter
     * returns to the centre frame after the same wait.
     */
    private void updateShooting() {
        if (keyRight && blinkTick > 5) {
            athletes[0].frame = 2;
            blinkTick = 0;
        }
        if (keyLeft && blinkTick > 5) {
            athletes[0].frame = 0;
            blinkTick = 0;
        }

        if (blinkTick > 5) athletes[0].frame = 1;
        if (blinkTick == 1) {
            feedback.playTone((byte)1, 128, 1);
        }

        // After more than 20 updates, the first free target among 0 to 7 launches with lift 8. One
        // random bit decides whether it starts from the right edge (x 112) or the left edge (x 0).
        // Each launch is counted in athletes[0].tick.
        if (spawnTimer > 20) {
            for (int i = 0; i < 8; i++) {
                if (!targets[i].active) {
                    if ((GameCanvas.randomBelow(255) & 32) == 0) {
                        targets[i].x = 112;
                        targets[i].movingRight = false;
                    } else {
                        targets[i].x = 0;
                        targets[i].movingRight = true;
                    }
                    targets[i].y = 0;
                    targets[i].speed = 2 + GameCanvas.randomBelow(2);
                    targets[i].lift = 8;
                    targets[i].age = 0;
                    targets[i].active = true;
                    spawnTimer = 0; athletes[0].tick++;
                    break;
                }
            }
        }

        // spawnTimer stops growing after the 20th launch, so no more targets appear.
        if (athletes[0].tick < 20) {
            spawnTimer++;
        }

        // The aim markers are rebuilt each tick at x 32 and 80. Their age and y then follow the
        // oldest target on their side.
        targets[8].age = 0;
        targets[9].age = 0;
        targets[9].x = 80;
        targets[8].x = 32;
        targets[8].y = 64;
        targets[9].y = 64;
        targets[8].frame = 8;
        targets[9].frame = 8;

        boolean playTone = false;
        for (int i = 0; i < 8; i++) {
            if (targets[i].active) {
                playTone = true;
                if (targets[i].movingRight) {
                    targets[i].x += targets[i].speed;
                } else {
                    targets[i].x -= targets[i].speed;
                }
                // y changes by lift minus age / 8, so a target climbs and then falls: age 0 adds
                // 8, age 64 adds 0 and age 88 takes away 3. Age grows by 2 per tick, and the
                // target drops out at age 90 or when it passes either edge.
                targets[i].y += targets[i].lift - (targets[i].age>>3);
                if (targets[i].age < 90) targets[i].age += 2;
                else targets[i].active = false;
                if (targets[i].x < 0 || targets[i].x > 128) targets[i].active = false;

                // Targets left of centre belong to the left marker, the rest to the right one.
                if (targets[i].x < 64) {
                    if (targets[8].age < targets[i].age) {
                        targets[8].age = targets[i].age;
                        targets[8].y = 80 - (targets[i].y >> 1);
                    }
                    // A target is in range when its x lies strictly between the marker's x - 4 and
                    // x + 5, which is 29 to 36 for the left marker. Being in range changes the
                    // marker frame and lets the matching key score.
                    if (
                        targets[8].x - 4 < targets[i].x &&
                        targets[8].x > targets[i].x - 5) {
                        targets[8].frame = 6 + ((frameTimer >> 2) & 1);
                        // blinkTick is 0 here only in the same update that fired the shot (at the
                        // top of this method), so each press can hit at most one target.
                        if (keyLeft && blinkTick == 0) {
                            targets[i].active = false;
                            // Younger targets score more, 20 - age / 8: age 16 gives 18 points and
                            // age 88 gives 9. effectState starts the 5-step hit burst at the
                            // target's position.
                            athletes[0].score += 20 - (targets[i].age >> 3);
                            effectState[0] = 5;
                            effectState[1] = (byte)targets[i].x;
                            effectState[2] = (byte)targets[i].y;
                        }
                    }
                } else {
                    if (targets[9].age < targets[i].age) {
                        targets[9].age = targets[i].age;
                        targets[9].y = 80 - (targets[i].y>>1);
                    }
                    if (
                        targets[9].x - 4 < targets[i].x &&
                        targets[9].x > targets[i].x - 5) {
                        targets[9].frame = 6 + (frameTimer & 1);
                        if (keyRight && blinkTick == 0) {
                            targets[i].active = false;
                            athletes[0].score += 20 - (targets[i].age >> 3);
                            effectState[0] = 5;
                            effectState[1] = (byte)targets[i].x;
                            effectState[2] = (byte)targets[i].y;
                        }
                    }
                }
            }
        }

        // Once the 20th target has launched and none is left in flight, the result stage begins
        // with frameTimer restarted.
        if (!playTone && athletes[0].tick == 20) {
            athletes[0].tick++;
            frameTimer = 0;
        }
        keyRight = false;
        keyLeft = false;

        // On fire, or after 200 updates, the attempt is scored. athletes[1] keeps the best score,
        // and the record and qualification are updated. Play then returns to the intro; after the
        // third attempt it goes to event select instead, with name entry if the best beats the
        // season best.
        if (athletes[0].tick == 21) {
            if (actionPressed || frameTimer > 200) {
                if (athletes[1].score < athletes[0].score) {
                    athletes[1].score = athletes[0].score;
                }
                if (athletes[1].score > worldRecords[eventIndex]) {
                    worldRecords[eventIndex] = athletes[1].score;
                }
                if (athletes[0].score >= qualifyMarks[eventIndex]) {
                    qualified[eventIndex] = 1;
                }
                resetTargets();
                attempts++;
                resetAthlete(0);
                athletes[0].score = 0;
                screen = 18;
                frameTimer = 0;
                updateShooting();

                if (attempts == 3) {
                    screen = 14;
                    if (athletes[1].score > seasonBest[eventIndex]) {
                        openNameEntry();
                    }
                }
            }
        }
    }

    /**
     * Runs the run-up and jump as a state machine on athletes[0].state: 0 run-up, 1 aiming the
     * takeoff angle, 2 launch, 3 flight, 4 waiting on the result, 5 fault.
     */
    private void updateHighJump() {
        if (athletes[0].state == 0) {
            if (!charging) {
                if (keyRight) {
                    power = 8;
                    charging = true;
                    rising = true;
                }
            } else {
                // Power climbs by 4 from 8 and, at 64 or more, drops by 8 until it reaches 0.
                // Releasing right starts the run; speed then creeps up by 1 per frame toward the
                // power held at release (below).
                power = rising ? power + 4 : power - 8;
                if (power >= 64) rising = false;
                if (power <= 0) rising = true;
                if (!keyRight) {
                    if (athletes[0].speed == 0) {
                        athletes[0].speed = 1;
                    }
                    charging = false;
                }
            }
        }
        // Once the first release has set speed above 0, speed climbs by one per tick toward power.
        // A speed already above power is left unchanged.
        if (athletes[0].speed != 0 && athletes[0].speed < power) {
            athletes[0].speed++;
        }

        switch (athletes[0].state) {
            case 0: {
                // Fire on the ground with speed set starts the takeoff at angle 20. Running on to
                // position 2944 (46 * 64) without taking off is a fault.
                if (actionPressed &&
                    athletes[0].height == 0 &&
                    athletes[0].speed != 0) {
                    athletes[0].state++;
                    angleIndex = 20;
                    spawnTimer = 0;
                    athletes[0].animIndex = 10;
                    athletes[0].frame = 0;
                }

                athletes[0].position += athletes[0].speed;
                if (
                    athletes[0].position >> 6 >= 46 &&
                    athletes[0].height == 0
                ) {
                    faults++;
                    faultTimer = 32;
                    athletes[0].score = 0;
                    athletes[0].state = 5;
                }
            }
            break;

            case 1:
            {
                athletes[0].animIndex = 6;
                athletes[0].frame = 0;
                advanceAngle();
            }
            break;

            case 2:
            {
                // The horizontal part is (angleTable * speed) >> 4, since * binds before >>. At
                // angle 50 and speed 40, velocityY = 76 * 40 = 3040 and velocityX = (64 * 40) >> 4
                // = 160, which moves the athlete 1 unit per tick after the / 100 below.
                velocityY = angleTable[angleIndex] * athletes[0].speed;
                velocityX = angleTable[90 - angleIndex] * athletes[0].speed >> 4;
                athletes[0].state++;
            }
            break;

            case 3:
            {
                // counter grows by 350 per tick and is subtracted from height, so it acts as
                // growing gravity: the athlete rises while counter is below velocityY and falls
                // after.
                athletes[0].height += velocityY;
                athletes[0].height -= athletes[0].counter;
                athletes[0].counter += 350;
                athletes[0].position += velocityX/100;

                // Knocking the bar.
                if (
                    velocityY < athletes[0].counter &&
                    effectState[0] == 0 &&
                    athletes[0].height > 15000 &&
                    athletes[0].position >> 6 > 37 &&
                    (velocityY / 22) < qualifyMarks[eventIndex]
                ) {
                    // The bar is knocked when the athlete is descending above height 15000, past
                    // position 37 * 64, with a score that would miss the mark. effectState[0]
                    // starts the bar shake, and the score is later zeroed.
                    effectState[0] = 1;
                    feedback.playTone((byte)3, 128, 1);
                    vibratePending = true;
                }

                // Falling below -15000 without landing counts as a fault.
                if (athletes[0].height < -15000) {
                    faults++;
                    faultTimer = 32;
                    athletes[0].score = 0;
                    athletes[0].state = 5;
                }

                if (
                    athletes[0].height < 15000 &&
                    athletes[0].counter > 6000 &&
                    athletes[0].position >> 6 > 38 &&
                    angleIndex < 65
                ) {
                    athletes[0].height = 36000;
                    athletes[0].state = 4;
                    actionPressed = false;
                    athletes[0].frame = 0;
                    athletes[0].tick = 0;
                    athletes[0].animIndex = 7;
                    frameTimer = 0;
                    vibratePending = true;

                    // The landing score is velocityY / 22, zero if the bar was knocked, capped at
                    // the current mark. With velocityY 3040 that gives 138.
                    int score = velocityY / 22;
                    if (effectState[0] != 0) {
                        score = 0;
                    }
                    if (score > qualifyMarks[eventIndex]) {
                        score = qualifyMarks[eventIndex];
                    }
                    athletes[0].score = score;
                }
            }
            break;

            case 4:
            {
                // Waits for fire or 200 updates before scoring the attempt and resetting for the
                // next one.
                if (!actionPressed && frameTimer <= 200) {
                    break;
                }
                actionPressed = false;

                if (athletes[1].score < athletes[0].score) {
                    athletes[1].score = athletes[0].score;
                }

                // Scores are capped at the mark (state 3), so equality means the bar was cleared.
                // Clearing it qualifies the event and raises the mark by qualifyStep.
                if (athletes[0].score == qualifyMarks[eventIndex]) {
                    qualifyMarks[eventIndex] += qualifyStep[eventIndex];
                    qualified[eventIndex] = 1;
                }

                distance = 0;
                power = 0;
                charging = false;
                resetAthlete(0);
                drawTileRow();
                athletes[0].animIndex = 5;
                athletes[0].frame = 1;
                pauseTimer = 0;
                faultTimer = 0;
                angleIndex = 0;
                effectState[0] = 0;
                attempts++;
                screen = 18;
                frameTimer = 0;

                if (attempts == 3) {
                    screen = 14;

                    if (athletes[1].score >
                        seasonBest[eventIndex]) {
                        openNameEntry();
                    }
                }

                if (athletes[1].score >
                    worldRecords[eventIndex]) {

                    worldRecords[eventIndex] = athletes[1].score;
                }
            }
            break;

            case 5:
            {
                /* Fault: hold the athlete still until the timer runs out. */
                athletes[0].speed = 0;
                velocityX = 0;
                power = 0;
                athletes[0].height = 1;
                athletes[0].frame = 1;
                athletes[0].tick = 0;
                athletes[0].animIndex = 7;

                // The fault holds for 32 ticks, then moves to the result state with a score of 0.
                if (--faultTimer == 0) {
                    athletes[0].state = 4;
                    actionPressed = false;
                    frameTimer = 0;
                }
            }
            break;

            default:
            break;
        }

        // Drives the bar shake: once started, effectState[0] steps from 1 up to 14, one step per
        // tick, then stops.
        if (effectState[0] != 0 && effectState[0] < bounceOffsets.length - 1) {
            effectState[0]++;
        }

        // The camera follows position / 8 until it reaches 280 and then holds.
        if (distance < 280) {
            distance = athletes[0].position >> 3;
        }
    }

    /**
     * Raises the angle by 3 per tick while fire is held. The tick that finds fire released still
     * adds 3 and moves to the next state. At 90 the angle clamps, and a held fire also moves on.
     * From 20, holding fire for 10 ticks reaches 50, and the release tick makes it 53.
     */
    private void advanceAngle() {
        if (!actionPressed) athletes[0].state++;
        angleIndex += 3;
        if (angleIndex >= 90) {
            angleIndex = 90;
            if (actionPressed) athletes[0].state++;
        }
    }

    /**
     * Handles the long jump and the triple jump. The run-up matches the high jump, with states 0
     * to 5 as there, except that takeoff in the triple jump goes to state 10 instead of 1.
     */
    private void updateLongJump() {
        if (athletes[0].state == 0) {
            if (!charging) {
                if (keyRight) {
                    power = 8;
                    charging = true;
                    rising = true;
                }
            } else {
                power = rising ? power + 4 : power - 8;
                if (power >= 64) rising = false;
                if (power <= 0) rising = true;
                if (!keyRight) {
                    if (athletes[0].speed == 0) {
                        athletes[0].speed = 1;
                    }
                    charging = false;
                }
            }
        }
        if (athletes[0].speed != 0 && athletes[0].speed < power) {
            athletes[0].speed++;
        }

        switch (athletes[0].state) {
            case 0:
            {
                if (actionPressed &&
                    athletes[0].height == 0 &&
                    athletes[0].speed != 0) {
                    athletes[0].state++;

                    if (eventIndex == 7) {
                        athletes[0].state = 10;
                    }
                }

                athletes[0].position += athletes[0].speed;

                // Passing the board without taking off is a fault when distance is 552 to 559
                // (distance >> 3 == 69). Speed never exceeds power's maximum of 64, so distance
                // grows by at most 8 per tick and cannot skip that window.
                if (distance >> 3 == 69 && athletes[0].height == 0) {
                    faults++;
                    faultTimer = 32;
                    athletes[0].score = 0;
                    athletes[0].state = 5;
                }
            }
            break;

            case 1:
            {
                athletes[0].animIndex = 6;
                athletes[0].frame = 0;
                advanceAngle();
            }
            break;

            case 2:
            {
                velocityY = angleTable[angleIndex] * athletes[0].speed;
                // Unlike the high jump, there is no >> 4 here; the full product is divided by 90
                // below.
                velocityX = angleTable[90 - angleIndex] * athletes[0].speed;
                athletes[0].state++;
            }
            break;

            case 3:
            {
                // Gravity takes 300 from velocityY per tick.
                athletes[0].height += velocityY;
                velocityY -= 300;
                athletes[0].position += velocityX/90;

                if (athletes[0].height < 0) {
                    athletes[0].height = 0;
                    athletes[0].state++;
                    athletes[0].frame = 0;
                    athletes[0].tick = 0;
                    athletes[0].animIndex = 7;
                    frameTimer = 0;
                    vibratePending = true;

                    // The board sits at distance 544, and the score is half the distance past it,
                    // floored at 0. Landing at distance 700 scores 78, shown as 7.8m.
                    int j = distance - 544;
                    j >>= 1;
                    if (j < 0) j = 0;
                    athletes[0].score = j;
                }
            }
            break;

            case 4:
            {
                if (!actionPressed && frameTimer <= 200) {
                    break;
                }

                if (athletes[0].score > worldRecords[eventIndex]) {
                    worldRecords[eventIndex] = athletes[0].score;
                }

                if (athletes[1].score < athletes[0].score) {
                    athletes[1].score = athletes[0].score;
                }

                if (athletes[0].score >= qualifyMarks[eventIndex]) {
                    qualified[eventIndex] = 1;
                }

                actionPressed = false;
                distance = 0;
                power = 0;
                charging = false;
                resetAthlete(0);
                drawTileRow();
                athletes[0].animIndex = 5;
                athletes[0].frame = 1;
                pauseTimer = 0;
                faultTimer = 0;
                angleIndex = 0;
                attempts++;
                screen = 18;
                frameTimer = 0;

                if (attempts == 3) {
                    screen = 14;

                    if (athletes[1].score >
                        seasonBest[eventIndex]) {
                        openNameEntry();
                    }
                }
            }
            break;

            case 5:
            {
                /* Fault: hold the athlete still until the timer runs out. */
                athletes[0].speed = 0;
                velocityX = 0;
                power = 0;
                athletes[0].height = 1;
                athletes[0].frame = 1;
                athletes[0].tick = 0;
                athletes[0].animIndex = 7;

                if (--faultTimer == 0) {
                    athletes[0].state = 4;
                    actionPressed = false;
                    frameTimer = 0;
                }
            }
            break;

            /* Triple jump: states 10-12, 13-15 and 16-18 are its three phases. */
            case 16:
                // States 16, 13 and 10 share the aiming code by falling through. Each if sets the
                // animation only for its own state, so 16 gets 6, 13 gets 9 and 10 gets 8.
                if (athletes[0].state == 16) {
                    athletes[0].animIndex = 6;
                }
            case 13:
                if (athletes[0].state == 13) {
                    athletes[0].animIndex = 9;
                }
            case 10:
            {
                if (athletes[0].state == 10) {
                    athletes[0].animIndex = 8;
                }

                athletes[0].frame = 0;
                athletes[0].tick = 0;

                advanceAngle();
            }
            break;

            // The same launch as the long jump, used for each of the three phases.
            case 11:
            case 14:
            case 17:
            {
                velocityY = angleTable[angleIndex] * athletes[0].speed;
                velocityX = angleTable[90 - angleIndex] * athletes[0].speed;
                athletes[0].state++;
            }
            break;

            case 12:
            case 15:
            {
                // The first two phases fall under stronger gravity (550) and move by velocityX /
                // 100.
                athletes[0].height += velocityY;
                velocityY -= 550;
                athletes[0].position += velocityX/100;

                if (athletes[0].height < 0) {
                    athletes[0].height = 0;

                    // Fire must be held at touchdown to go on to the next phase, with the angle
                    // restarting from 0; otherwise the landing is a fault.
                    if (!actionPressed) {
                        faults++;
                        faultTimer = 32;
                        athletes[0].score = 0;
                        athletes[0].state = 5;
                    } else {
                        athletes[0].state++;
                        angleIndex = 0;
                    }
                }
            }
            break;

            // The last phase lands like the long jump and scores from distance the same way.
            case 18:
            {
                athletes[0].height += velocityY;
                velocityY -= 300;
                athletes[0].position += velocityX/100;

                if (athletes[0].height < 0) {
                    athletes[0].height = 0;
                    athletes[0].state = 4;
                    athletes[0].frame = 0;
                    actionPressed = false;
                    frameTimer = 0;
                    vibratePending = true;

                    athletes[0].tick = 0;
                    athletes[0].animIndex = 7;

                    int j = distance - 544;
                    j >>= 1;

                    if (j < 0) j = 0;
                    athletes[0].score = j;
                }
            }
            break;

            default:
            break;
        }

        // Unlike the high jump, the camera here follows the athlete with no cap.
        distance = athletes[0].position >> 3;
    }

    /**
     * The throw only charges and aims here; the flight itself runs in drawThrow() during paint.
     * The power meter starts sweeping (loadLevel sets charging). Fire freezes it above 0,
     * holding fire raises the angle, and releasing it, or reaching 90, sets speed to the power.
     */
    private void updateThrow() {
        // Power moves in steps of 4 both up and down, unlike the jumps, which climb by 4 and fall
        // by 8. The freeze needs power above 0, so the speed copied from power is at least 4,
        // which drawThrow needs before it starts the wind-up.
        if (athletes[0].speed == 0) {
            if (!charging) {
                if (!actionPressed) {
                    athletes[0].speed = power;
                } else {
                    angleIndex += 3;
                    if (angleIndex >= 90) {
                        angleIndex = 90;
                        athletes[0].speed = power;
                    }
                }
                return;
            } else {
                power = rising ? power + 4 : power - 4;
                if (power >= 64) rising = false;
                if (power <= 0) rising = true;
                if (actionPressed && power > 0) {
                    charging = false;
                }
            }
        } else {
            if(power < 8) power = 8;
        }

    }

    /**
     * One sprint tick. spawnTimer is advanced by drawSprint during paint, and the clock, the power
     * input and the opponent's acceleration run only after it passes 64.
     */
    private void updateSprint() {
        if (spawnTimer > 64) {
            updatePower();

            if (athletes[0].score == -1) {
                // The clock: subSecond rises every frame, and on odd frames a second time in the
                // hurdles. Every third subSecond, and every 11 frames, adds one to tenths; ten
                // tenths add one to seconds. The score is seconds * 10 + tenths, so seconds 11
                // and tenths 4 give 114, shown as "11.4".
                subSecond++;

                if (
                    eventIndex == 5 &&
                    (frameTimer & 1) != 0
                ) {
                    subSecond++;
                }

                if (frameTimer >= 11) {
                    frameTimer = 0;
                    tenths++;
                }

                if (subSecond >= 3) {
                    subSecond = 0;
                    tenths++;
                }

                if (tenths >= 10) {
                    tenths = 0;
                    seconds++;
                }
            }

            // The opponent speeds up by one per tick to 59, and up to 64 while it is more than 400
            // position units behind the player.
            if (
                athletes[1].speed < 59 ||
                (
                    athletes[1].position <
                        athletes[0].position - 400 &&
                        athletes[1].speed < 64)
                ) {
                athletes[1].speed++;
            }
        }

        if (athletes[0].speed > 8) {
            // Above speed 8, speed and power drop by 1 every 17th tick, because the post-increment
            // compares pauseTimer before adding.
            if (pauseTimer++ == 16) {
                athletes[0].speed--;
                power--;
                pauseTimer = 0;
            }
        }

        for (int i = 0; i < 2; i++) {
            // The player stops at position 14464, and the opponent 192 units earlier, at 14272.
            // Passing 13671 fixes the time as the score; after that, speed is kept at 32 or more
            // until the stop.
            if (athletes[i].position < 14464 - i * 64 * 3) {
                athletes[i].position += athletes[i].speed;
                if (athletes[i].position > 13671 && athletes[i].score == -1) {
                    athletes[i].score = seconds * 10 + tenths;
                }
                if (
                    athletes[i].score != -1 &&
                    athletes[i].speed < 32
                ) {
                    athletes[i].speed = 32;
                }
            } else {
                // The player's first stop zeroes power and sets counter to 140, the number of
                // ticks the result stays up.
                if (i == 0 && athletes[0].counter == 0) {
                    power = 0;
                    athletes[0].counter = 140;
                    blinkTick = 0;
                }
                athletes[i].animIndex = 2;
                athletes[i].frame = 0;
                athletes[i].jumping = false;
                athletes[i].speed = 0;
                athletes[i].finished = true;
            }
        }
        // When both have stopped, the result screen follows. The runner with the lower or equal
        // time gets animCrouch and the other gets animSet.
        if (athletes[0].finished && athletes[1].finished) {
            screen = 15;
            if (athletes[0].score <= athletes[1].score) {
                athletes[0].animIndex = 3;
                athletes[1].animIndex = 4;
            } else {
                athletes[1].animIndex = 3;
                athletes[0].animIndex = 4;
            }
        }
        // The camera follows the player up to 1728 and then holds.
        if (distance < 1728) {
            distance = athletes[0].position >> 3;
            offsetY = 0;
        }
        // On screen 15, counter counts down. At 0, or on fire, the result is recorded and event
        // select or name entry follows.
        if (screen == 15) {
            --athletes[0].counter;
            if (athletes[0].counter <= 0 || actionPressed) {
                screen = 14;
                actionPressed = false;
                if (athletes[0].score <= qualifyMarks[eventIndex]) {
                    qualified[eventIndex] = 1;
                }
                if (athletes[0].score < worldRecords[eventIndex]) {
                    worldRecords[eventIndex] = athletes[0].score;
                }
                // lastScore is set after openNameEntry, which loads athletes[1].score into it, so
                // the player's own time is the value stored.
                if (athletes[0].score < seasonBest[eventIndex]) {
                    openNameEntry();
                    lastScore = athletes[0].score;
                }
            }
        }
    }

    /**
     * Switches to name entry at the first letter and takes the best of the attempts, from
     * athletes[1], as the score to store.
     */
    private void openNameEntry() {
        screen = 9;
        stateCounter = 0;
        lastScore = athletes[1].score;
    }

    /**
     * From standstill the first right press sets speed 32. Later presses sweep power up by 4 from
     * 8 to 64 and down by 8 to 0 (both clamped), and releasing sets speed to that power, so a late
     * release can slow the runner.
     */
    private void updatePower() {
        if (!charging) {
            if (keyRight) {
                if (athletes[0].speed == 0) {
                    athletes[0].speed = 32;
                    athletes[0].frame++;
                    athletes[0].tick = 0;
                } else {
                    power = 8;
                    charging = true;
                    rising = true;
                }
            }
        } else {
            power = rising ? power + 4 : power - 8;
            if (power >= 64) {
                power = 64;
                rising = false;
            }
            if (power <= 0) {
                power = 0;
                rising = true;
            }
            if (!keyRight) {
                athletes[0].speed = power;
                charging = false;
            }
        }
    }

    /**
     * Chooses softKeyLabels entries for each screen, with -1 for none, and draws them on the
     * bottom text row, left- and right-aligned.
     */
    private void drawSoftKeys(Graphics g) {
        int right = -1;
        int left = -1;
        switch (screen) {
            case 4:
                left = 0;
                right = 3;
                break;
            case 5:
                left = 0;
                right = 2;
                break;
            case 6:
                right = 2;
                break;
            case 7:
                right = 2;
                break;
            case 8:
                right = 2;
                break;
            case 9:
                left = 0;
                break;
            case 13:
                left = 0;
                right = 2;
                break;
            case 14:
                left = 0;
                right = 2;
                break;
            case 16:
                left = 0;
                right = 2;
                break;
            case 17:
                left = 5;
                right = 7;
                break;
            case 18:
                right = 6;
                break;
            default:
                break;
        }
        if (left != -1) {
            drawText(" " + TextResources.softKeyLabels[left], 0, 128 - lineHeight, Graphics.TOP|Graphics.LEFT, g);
        }
        if (right != -1) {
            drawText(TextResources.softKeyLabels[right] + " ", 128, 128 - lineHeight, Graphics.TOP|Graphics.RIGHT, g);
        }
    }

    /**
     * Draws nothing until update has loaded the logo image for this screen.
     */
    private void drawLogo(Graphics g) {
        if (background != null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(background, 64, 64, Graphics.HCENTER|Graphics.VCENTER);
        }
    }

    private void drawBlankScreen(Graphics g) {
        g.setColor(0x6060A0);
        g.fillRect(0, 0, 128, 128);
        drawSoftKeys(g);
    }

    /**
     * Draws a sky band over the top 24 pixels and the scrolling ground below it. distance grows by
     * one per paint, so the menu ground keeps moving.
     */
    private void drawTitleBar(Graphics g) {
        g.setColor(0x61FF);
        g.fillRect(0, 0, 128, 24);
        distance++;
        offsetY = 24;
        g.setClip(0, 0, 128, 128);
        drawGround(g);
        drawSoftKeys(g);
    }

    private void drawMenuFrame(Graphics g) {
        drawTitleBar(g);
        if (screen != 13) {
            drawMenuIcon(0, 0, 0, 4, 128, 43, g);
        }
        // The highlight lines up with the text: main menu rows start at y 50, and other menus'
        // options at 80. Settings row 1, for example, is highlighted from 30 + 50 + 10 - 1 = 89,
        // one pixel above its text at 90.
        int top = screen == 4 ? 0 : 30;
        g.setClip(0, 0, 128, 128);
        g.setColor(0xF04040);
        g.fillRect(8, top + 50 + menuIndex * lineHeight - 1, 112, lineHeight);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The menu text is rendered into overlay once and reused while menuState stays 1. Rows before
     * defaultMenuIndex are left blank, and row i sits at i * lineHeight, matching the highlight
     * from drawMenuFrame.
     */
    private void drawMainMenu(Graphics g) {
        loadMenuAssets();
        drawMenuFrame(g);
        if (menuState != 1) {
            menuState = 1;
            drawer = null;
            overlay = null;
            overlay = DirectUtils.createImage(128, TextResources.menuItems.length * lineHeight, 0);
            drawer = overlay.getGraphics();
            useFont(canvas.gameFont, drawer);
            for (int i = defaultMenuIndex; i < TextResources.menuItems.length; i++) {
                drawText(TextResources.menuItems[i], 64, i * lineHeight, Graphics.TOP|Graphics.HCENTER, drawer);
            }
        }
        g.drawImage(overlay, 0, 50, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Shows the event name, the attempt number for non-sprint events, and the qualifying mark,
     * world record and season best. Event 3 values are shown in hundredths and event 6 values as
     * whole numbers; the rest have one decimal.
     */
    private void drawIntro(Graphics g) {
        int divisor = 10;
        int best = seasonBest[eventIndex];
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawSoftKeys(g);
        if (eventIndex != 0 && eventIndex != 5) {
            drawText("Attempt ".concat(String.valueOf(attempts + 1)).concat(" of 3"), 64, 48, Graphics.TOP|Graphics.HCENTER, g);
        }
        drawText(TextResources.eventNames[eventIndex], 64, 34, Graphics.TOP|Graphics.HCENTER, g);
        if (eventIndex == 3) {
            divisor = 100;
        }
        drawText("Qualify: ".concat(eventIndex == 6 ? String.valueOf(qualifyMarks[eventIndex]) : formatDecimal(qualifyMarks[eventIndex], divisor))
                .concat(TextResources.unitLabels[eventIndex]), 64, 74, Graphics.TOP|Graphics.HCENTER, g);
        drawText("World record: ".concat(eventIndex == 6 ? String.valueOf(worldRecords[eventIndex]) : formatDecimal(worldRecords[eventIndex], divisor))
                .concat(TextResources.unitLabels[eventIndex]), 64, 88, Graphics.TOP|Graphics.HCENTER, g);
        // Timed events count lower as better, the others higher.
        if (athletes[1].score != -1 && (eventIndex != 0 && eventIndex != 5 ? best < athletes[1].score : best > athletes[1].score)) {
            best = athletes[1].score;
        }
        drawText("Season best: ".concat(eventIndex == 6 ? String.valueOf(best) : formatDecimal(best, divisor))
                .concat(TextResources.unitLabels[eventIndex]), 64, 102, Graphics.TOP|Graphics.HCENTER, g);
    }

    private void drawScene(Graphics g) {
        switch (eventIndex) {
            case 0:
            case 5:
                drawSprint(g);
                break;
            case 1:
            case 4:
                drawThrow(g);
                break;
            case 2:
            case 7:
                drawJump(g);
                break;
            case 3:
                drawHighJump(g);
                break;
            case 6:
                drawShooting(g);
                break;
        }
    }

    /**
     * Each target is drawn at height 80 - y / 2, with frame 5, 4 or 3 as its age passes 32 and 64.
     */
    private void drawShooting(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        for (int i = 0; i < 8; i++) {
            if (targets[i].active) {
                drawFrame(targets[i].x, 80 - (targets[i].y >> 1), 5 - (targets[i].age >> 5), g);
            }
        }
        drawFrame(targets[8].x, targets[8].y, targets[8].frame, g);
        drawFrame(targets[9].x, targets[9].y, targets[9].frame, g);
        // The clip keeps the burst above the bottom HUD band.
        g.setClip(0, 0, 128, 104);
        if (effectState[0] != 0) {
            g.setColor(-1);
            for (int i = 0; i < 6; i++) {
                // The hit burst: effectState[0] counts down from 5, so the step index 5 - count
                // runs 0 to 4. Each of the 6 directions plots a 2x2 pixel at twice the offset in
                // burstSteps.
                g.fillRect(8 + (byte) (effectState[1] + burstSteps[i][5 - effectState[0]][0] * 2),
                        8 + (byte) (80 - (effectState[2] >> 1) + burstSteps[i][5 - effectState[0]][1] * 2), 2, 2);
            }
            effectState[0]--;
        }
        int recoil;
        byte shift;
        // For two paints after a side shot (blinkTick 2 and 3), the shooter drops 2 pixels and
        // shifts 2 pixels away from the side fired: left for frame 2, right for frame 0.
        if (athletes[0].frame != 1 && blinkTick < 4 && blinkTick > 1) {
            recoil = 2;
            shift = (byte) (athletes[0].frame == 2 ? -2 : 2);
        } else {
            recoil = 0;
            shift = 0;
        }
        drawFrame(44 + poseOffsets[athletes[0].frame] + shift, 72 + recoil, athletes[0].frame, g);
        g.setClip(0, 0, 128, 128);
        drawText("Points: ".concat(String.valueOf(athletes[0].score)), 40, 110, Graphics.TOP|Graphics.LEFT, g);
        if (athletes[0].tick == 21) {
            String msg = "Already qualified!";
            if (qualified[eventIndex] == 0) {
                msg = athletes[0].score < qualifyMarks[eventIndex] ? "Not qualified" : "Qualified!";
            }
            if (athletes[0].score > worldRecords[eventIndex]) {
                drawWorldRecord(g);
            }
            drawSeasonBest(g);
            if ((blinkTick & 4) == 0) {
                drawText(msg, 64, 32, Graphics.TOP|Graphics.HCENTER, g);
            }
        }
    }

    private void drawHighJump(Graphics g) {
        drawJump(g);
    }

    /**
     * Draws the high jump scenery frames 31 and 29 and the bar, frame 30. The bar sits at 75 -
     * mark / 10 plus the shake offset, so the default mark of 200 puts it at y 55. As it shakes,
     * it slides right by half of effectState[0].
     */
    private void drawHighJumpBar(Graphics g) {
        if (eventIndex == 3) {
            drawFrame(56 - distance, 56, 31, g);
            drawFrame(337 - distance, 48, 29, g);
            drawFrame(398 - distance, 48, 29, g);
            drawFrame(336 - distance + (effectState[0] >> 1), 75 - qualifyMarks[eventIndex] / 10 + bounceOffsets[effectState[0]], 30, g);
        }
    }

    /**
     * Shared by the long, triple and high jump. On the ground, animation frames advance at the
     * frameTiming rate; in the air they advance every 5 ticks.
     */
    private void drawJump(Graphics g) {
        String faultMsg = "Fault!";
        drawGround(g);
        g.setClip(0, 0, 128, 128);
        drawHighJumpBar(g);
        if (faultTimer > 0) {
            if (faults == 3) {
                faultMsg = "Disqualified";
            }
            drawText(faultMsg, 64, 42, Graphics.TOP|Graphics.HCENTER, g);
        }
        adjustPose();
        if (athletes[0].speed != 0) {
            athletes[0].tick++;
        }
        byte delay = frameTiming[athletes[0].speed >> 3];
        if (athletes[0].state != 0) {
            delay = 5;
        }
        if (athletes[0].tick >= delay) {
            athletes[0].frame++;
            athletes[0].tick = 0;
        }
        if (athletes[0].state == 1) {
            athletes[0].frame = 0;
            athletes[0].animIndex = 6;
        }
        // On the result screen, the frame alternates between 0 and 1 every 8 paints.
        if (screen == 15) {
            athletes[0].frame = blinkTick >> 3 & 1;
        }
        byte image = animations[athletes[0].animIndex][athletes[0].frame];
        if (image < 0) {
            athletes[0].frame += image;
            image = animations[athletes[0].animIndex][athletes[0].frame];
        }
        // The screen x is 16 + position / 8 - distance plus the frame's dx. Height lifts the
        // sprite one pixel per 1500, so height 30000 raises it by 20 pixels.
        drawFrame(16 + (athletes[0].position >> 3) - distance + spriteOffsets[image << 1],
                62 + spriteOffsets[(image << 1) + 1] - athletes[0].height / 1500, image, g);
        // Redraw the bar in front of the athlete while clearing it.
        if (velocityY < athletes[0].counter && angleIndex < 65 && athletes[0].height > 1) {
            drawHighJumpBar(g);
        }
        if (athletes[0].score != -1) {
            if (eventIndex != 3) {
                drawText(formatDecimal(athletes[0].score, 10).concat("m"), 64, 56, Graphics.TOP|Graphics.HCENTER, g);
            }
            if (athletes[0].score > worldRecords[eventIndex]) {
                drawWorldRecord(g);
            }
            drawSeasonBest(g);
            String msg = "Already qualified!";
            if (qualified[eventIndex] == 0) {
                msg = athletes[0].score < qualifyMarks[eventIndex] ? "Not qualified" : "Qualified!";
            }
            if (athletes[0].height > 1) {
                drawHighJumpBar(g);
            }
            if ((blinkTick & 4) == 0) {
                drawText(msg, 64, 32, Graphics.TOP|Graphics.HCENTER, g);
            }
        }
        drawAngleMeter(g);
        drawPowerBar(g);
    }

    /**
     * Splits the value into units and a fraction by divisor. With divisor 100, a one-digit
     * remainder gets a leading 0, so 205 gives 2.05; with divisor 10, 114 gives 11.4.
     */
    private static String formatDecimal(int value, int divisor) {
        String fraction = String.valueOf(value % divisor);
        if (divisor == 100 && value % divisor < 10) {
            fraction = "0".concat(fraction);
        }
        return String.valueOf(value / divisor).concat(".").concat(fraction);
    }

    /**
     * Runs the throw's animation and flight during paint. scale turns position into screen x, and
     * unitDivisor / 10 turns it into the score. For the discus that divisor is 1968 / 10 = 196, so
     * position 12740 scores 65, shown as 6.5m.
     */
    private void drawThrow(Graphics g) {
        int frameBase = 0;
        int scale;
        int unitDivisor;
        if (eventIndex == 4) {
            frameBase = 6;
            scale = 5000;
            unitDivisor = 6150;
        } else {
            scale = 1600;
            unitDivisor = 1968;
        }
        if (athletes[0].frame != 6) {
            // Wind-up: animate until the release frame.
            g.drawImage(overlay, 0, 0, Graphics.TOP|Graphics.LEFT);
            if (athletes[0].speed != 0) {
                athletes[0].tick++;
            }
            // Once speed is set, wind-up frames advance every 3 paints. At frame 6 the launch
            // velocities are taken, and this branch is not entered again until the next attempt
            // resets frame to 0.
            if (athletes[0].tick >= 3) {
                athletes[0].frame++;
                athletes[0].tick = 0;
            }
            if (athletes[0].frame == 6) {
                velocityY = angleTable[angleIndex] * athletes[0].speed;
                velocityX = angleTable[90 - angleIndex] * athletes[0].speed;
                // state is 1 - randomBelow(2) and is added to tick on every flight step. The drawn
                // y grows by tick / 4, so when state is nonzero the projectile drifts down the
                // screen.
                athletes[0].state = (byte) (1 - GameCanvas.randomBelow(2));
            } else {
                drawFrame(28 + frameOffsets[frameBase + athletes[0].frame] - frameBase, 58, athletes[0].frame, g);
            }
            drawAngleMeter(g);
            drawPowerBar(g);
            return;
        }
        g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        // Flight continues while height is not negative. frameTimer is held at 0 throughout, so
        // the 200-update wait starts at landing.
        if (athletes[0].height >= 0) {
            athletes[0].position += velocityX;
            athletes[0].height += velocityY;
            athletes[0].tick += athletes[0].state;
            velocityY -= 300;
            frameTimer = 0;
            athletes[0].score = athletes[0].position / (unitDivisor / 10);
        } else {
            drawText(formatDecimal(athletes[0].position / (unitDivisor / 10), 10).concat("m"), 64, 40, Graphics.TOP|Graphics.HCENTER, g);
            if (athletes[0].score > worldRecords[eventIndex]) {
                drawWorldRecord(g);
            }
            drawSeasonBest(g);
            String msg = "Already qualified!";
            if (qualified[eventIndex] == 0) {
                msg = athletes[0].score < qualifyMarks[eventIndex] ? "Not qualified" : "Qualified!";
            }
            if ((blinkTick & 4) == 0) {
                drawText(msg, 64, 28, Graphics.TOP|Graphics.HCENTER, g);
            }
            // Since frameTimer counts updates, the automatic advance comes 200 updates after
            // landing.
            if (actionPressed || frameTimer > 200) {
                actionPressed = false;
                if (athletes[1].score < athletes[0].score) {
                    athletes[1].score = athletes[0].score;
                }
                if (athletes[0].score >= qualifyMarks[eventIndex]) {
                    qualified[eventIndex] = 1;
                }
                athletes[0].speed = 0;
                athletes[0].frame = 0;
                athletes[0].tick = 0;
                athletes[0].height = 0;
                athletes[0].position = 0;
                power = 0;
                // Setting charging restarts the power sweep for the next attempt.
                charging = true;
                rising = true;
                angleIndex = 0;
                attempts++;
                if (athletes[1].score > worldRecords[eventIndex]) {
                    worldRecords[eventIndex] = athletes[1].score;
                }
                screen = 18;
                frameTimer = 0;
                if (attempts == 3) {
                    screen = 14;
                    if (athletes[1].score > seasonBest[eventIndex]) {
                        openNameEntry();
                    }
                }
            }
        }
        // Frame 6 is used below height 20000, frame 7 up to 30000 and frame 8 above that.
        int pose = athletes[0].height < 20000 ? 6 : 7;
        if (athletes[0].height > 30000) {
            pose = 8;
        }
        drawFrame(-8 + athletes[0].position / scale, 57 + athletes[0].tick / 4, pose, g);
    }

    /**
     * This has a side effect in paint: recordSet marks the event with (W) in the event list and is
     * saved.
     */
    private void drawWorldRecord(Graphics g) {
        recordSet[eventIndex] = 1;
        drawText("WORLD RECORD!", 64, 4, Graphics.TOP|Graphics.HCENTER, g);
    }

    /**
     * Timed events 0 and 5 need a lower time than the season best. The others need a higher score
     * than both the season best and the best of earlier attempts in athletes[1].
     */
    private void drawSeasonBest(Graphics g) {
        String text = "";
        if (eventIndex != 0 && eventIndex != 5
                ? athletes[0].score > seasonBest[eventIndex] && athletes[0].score > athletes[1].score
                : athletes[0].score < seasonBest[eventIndex]) {
            text = "Season best!";
        }
        drawText(text, 64, 16, Graphics.TOP|Graphics.HCENTER, g);
    }

    /**
     * The meter is made of two cut-outs of interfaceImage. A black bar covers the top 20 - angle /
     * 4 rows of the right cut-out, with the angle capped at 80: angle 40 leaves 10 rows covered,
     * and 80 uncovers them all. The high jump reads its art from x 96 instead of 72.
     */
    private void drawAngleMeter(Graphics g) {
        int srcX = 72;
        if (eventIndex == 3) {
            srcX = 96;
        }
        g.setClip(106, 104, 16, 24);
        g.drawImage(interfaceImage, -6, 104, Graphics.TOP|Graphics.LEFT);
        int angle = angleIndex > 80 ? 80 : angleIndex;
        g.setClip(80, 104, 16, 24);
        g.setColor(0);
        g.drawImage(interfaceImage, 80 - srcX, 104, Graphics.TOP|Graphics.LEFT);
        g.fillRect(83, 106, 11, 20 - angle / 4);
    }

    /**
     * Draws the race and also runs its countdown, false starts, hurdle collisions and hurdle jumps
     * during paint.
     */
    private void drawSprint(Graphics g) {
        int[] image = {0, 0};
        drawGround(g);
        g.setClip(0, 0, 128, 128);
        drawText("Time: ".concat(String.valueOf(seconds))
                            .concat(".").concat(String.valueOf(tenths)),
                            70, 110, Graphics.TOP | Graphics.LEFT, g);
        // The countdown word changes every 32 paints (spawnTimer >> 5 gives 0, 1, 2). At 64, the
        // opponent starts at speed 16 and the start tone plays.
        if (spawnTimer < 95) {
            String str = TextResources.countdownWords[spawnTimer >> 5];
            if (faultTimer != 0) {
                str = "Fault!";
                faultTimer--;
                if (faults == 2) {
                    str = "Disqualified";
                }
                // When a fault's 32 paints run out, the countdown restarts and the fault is
                // counted; the third fault ends the event. Because counting waits for the timer,
                // Disqualified shows while faults is 2, during the third fault.
                if (faultTimer == 0) {
                    spawnTimer = 0;
                    faults++;
                    if (faults == 3) {
                        screen = 14;
                    }
                }
            } else {
                spawnTimer++;
            }
            drawText(str, 64, 50, (Graphics.TOP|Graphics.HCENTER), g);

            for (int i = 0; i < 2; i++) {
                athletes[i].animIndex = 0;
                if (spawnTimer < 64) {
                    athletes[i].frame = spawnTimer>>5;
                }
            }
            if (spawnTimer == 64) {
                athletes[1].speed = 16;
                feedback.playTone((byte)1, 128, 1);
            }
            // Running before the start is a false start.
            if (spawnTimer < 64 && keyRight) {
                // A false start freezes the countdown, because spawnTimer advances here only while
                // faultTimer is 0.
                faultTimer = 32;
            }
        }
        if (eventIndex == 5) {
            // Only hurdles in the visible range are drawn and tested.
            for(int i = 0; i < hurdlePositions.length; i++) {
                if (hurdlePositions[i] - 16 < distance + 128 &&
                    hurdlePositions[i] + 32 > distance) {
                    drawFrame(hurdlePositions[i] -
                                    distance + 8 + 16, 80, 15, g);

                    // effectState[i] 0 is a standing hurdle. Knocking it sets 2, which climbs to 5
                    // at one step per paint; this changes the hurdle frame to 15 + state / 2 and
                    // lowers it by 4 pixels.
                    int offset = effectState[i] > 1 ? 4 : 0;
                    drawFrame(hurdlePositions[i] -
                                    distance + 16,
                                    84 + offset,
                                    15 + (effectState[i] >> 1),
                                    g);

                    if (effectState[i] > 0 &&
                        effectState[i] < 5) {
                        effectState[i]++;
                    }

                    // The player knocks a hurdle when within 16 pixels either side of it while not
                    // jumping. Speed drops by 16, to no less than 8, and power follows it. Each
                    // hurdle can be knocked once.
                    if (
                        athletes[0].position >> 3 >
                        hurdlePositions[i] - 16 &&
                        athletes[0].position >> 3 <
                        hurdlePositions[i] + 16 &&
                        effectState[i] == 0 &&
                        !athletes[0].jumping) {
                        effectState[i] = 2;
                        athletes[0].speed -= 16;
                        if (athletes[0].speed < 8) {
                            athletes[0].speed = 8;
                        }

                        power = athletes[0].speed;
                        feedback.playTone((byte)4, 128, 1);
                        vibratePending = true;
                    }

                    // The opponent jumps on its own in the 16 pixels before each hurdle.
                    if(
                        athletes[1].position >> 3 >
                        hurdlePositions[i] - 16 &&
                        athletes[1].position >> 3 <
                        hurdlePositions[i] &&
                        !athletes[1].jumping) {
                        athletes[1].jumping = true;
                        athletes[1].state = 0;
                    }
                }
            }

            // While an athlete is jumping over a hurdle, state counts 0 to 8 and picks
            // animStart frames state/2; at 9 the jump ends and running resumes at animRun frame 4.
            if (actionPressed && !athletes[0].jumping &&
                !athletes[0].finished &&
                athletes[0].speed != 0) {
                actionPressed = false;
                athletes[0].jumping = true;
                athletes[0].state = 0;
            }

            for (int i = 0; i < 2; i++) {
                if (athletes[i].jumping) {
                    athletes[i].animIndex = 1;
                    athletes[i].tick = 0;
                    athletes[i].frame = athletes[i].state >> 1;
                    athletes[i].state++;
                    if (athletes[i].state == 9) {
                        athletes[i].jumping = false;
                        athletes[i].animIndex = 0;
                        athletes[i].frame = 4;
                    }
                }
            }
        }

        adjustPose();

        for (int i = 0; i < 2; i++) {
            if (athletes[i].speed != 0) {
                athletes[i].tick++;
            }

            // Frames advance for each runner as in drawJump. Athlete 1 draws from frame slots 22
            // onward and is drawn first, 4 pixels right and 4 up, so the player appears in front.
            if (athletes[i].tick >= frameTiming[athletes[i].speed>>3]) {
                athletes[i].frame++;
                athletes[i].tick = 0;
            }

            if (screen == 15) {
                athletes[i].frame = (blinkTick>>3)&1;
            }

            image[i] = animations[athletes[i].animIndex][athletes[i].frame];

            if (image[i] < 0) {
                athletes[i].frame += image[i];
                image[i] = animations[athletes[i].animIndex][athletes[i].frame];
            }
        }

        for(int i = 1; i >= 0; i--) {
            drawFrame(16 + (athletes[i].position >> 3) - distance +
                        spriteOffsets[image[i]<<1] + (i*4),
                        62 + spriteOffsets [1 + (image[i]<<1)]
                        - (i * 4), image[i] + (22 * i), g);
        }

        drawPowerBar(g);
    }

    /**
     * Switches between the run animation and animLand around speed 32. A runner slower than 32 at
     * run frame 5 drops to animLand frame 0, and a runner faster than 32 at animLand frame 1 picks
     * up run frame 5.
     */
    private void adjustPose() {
        if (athletes[0].animIndex == 0 && athletes[0].speed < 32) {
            if (athletes[0].frame == 5) {
                athletes[0].animIndex = 5;
                athletes[0].frame = 0;
            }
        }
        if (athletes[0].animIndex == 5 && athletes[0].speed > 32) {
            if (athletes[0].frame == 1) {
                athletes[0].frame = 5;
                athletes[0].animIndex = 0;
            }
        }
    }

    /**
     * A black box covers the unfilled part of the 64-pixel bar, starting at x 3 + power. Power 0
     * hides all 64 pixels, and power 64 hides none.
     */
    private void drawPowerBar(Graphics g) {
        g.setColor(0);
        g.setClip(0, 104, 70, 128);
        g.drawImage(interfaceImage, 0, 104, Graphics.TOP|Graphics.LEFT);
        g.fillRect(3 + power, 116, 64 - power, 10);
    }

    /**
     * soundOn and vibrateOn index onOffLabels directly.
     */
    private void drawSettings(Graphics g) {
        drawMenuFrame(g);
        drawText(TextResources.menuItems[2], 64, 60, Graphics.TOP|Graphics.HCENTER, g);
        drawText(TextResources.optionLabels[0].concat(TextResources.onOffLabels[canvas.soundOn]), 64, 80,
                Graphics.TOP|Graphics.HCENTER, g);
        drawText(TextResources.optionLabels[1].concat(TextResources.onOffLabels[canvas.vibrateOn]), 64,
                80 + lineHeight, Graphics.TOP|Graphics.HCENTER, g);
    }

    private void drawCredits(Graphics g) {
        stateCounter++;
        if (stateCounter == (TextResources.creditsMessage.length << 3) + 128 + 34) {
            screen = 4;
        }
        drawBlankScreen(g);
        g.setClip(0, 0, 128, 128 - (lineHeight + (lineHeight >> 1)));
        for (int i = 0; i < TextResources.creditsMessage.length; i++) {
            int y = 128 + i * (lineHeight + 1) - stateCounter;
            if (TextResources.creditsMessage[i] != "" && y > -lineHeight && y < 128) {
                drawText(TextResources.creditsMessage[i], 64, y, Graphics.TOP|Graphics.HCENTER, g);
            }
        }
    }

    private void drawScores(Graphics g) {
        byte[] initials = new byte[3];
        drawTitleBar(g);
        g.setClip(0, 0, 128, 128);
        drawText("TOP SCORES", 64, 8, Graphics.TOP|Graphics.HCENTER, g);
        for (int i = 0; i < 8; i++) {
            for (int t = 0; t < 3; t++) {
                initials[t] = scoreInitials[i * 3 + t];
            }
            // The row equal to stateCounter blinks, hidden while bit 1 of blinkTick is set. Rows
            // are 12 pixels apart; event 3 uses divisor 100 and event 6 whole numbers.
            if (stateCounter != i || (blinkTick & 2) == 0) {
                drawText(TextResources.eventNames[i], 1, 20 + i * 12, Graphics.TOP|Graphics.LEFT, g);
                drawText(initials, 78, 20 + i * 12, Graphics.TOP|Graphics.LEFT, g);
                int divisor = i == 3 ? 100 : 10;
                drawText(i == 6 ? String.valueOf(seasonBest[i]) : formatDecimal(seasonBest[i], divisor), 102, 20 + i * 12,
                        Graphics.TOP|Graphics.LEFT, g);
            }
        }
    }

    private void drawEnterName(Graphics g) {
        drawBlankScreen(g);
        drawText("Season best!", 64, 8, Graphics.TOP|Graphics.HCENTER, g);
        drawText("ENTER YOUR NAME", 64, 48, Graphics.TOP|Graphics.HCENTER, g);
        // Blink the selected letter as an underscore cursor.
        byte saved = initialsBuffer[stateCounter];
        if ((frameTimer & 2) != 0) {
            initialsBuffer[stateCounter] = 95;
        }
        drawText(initialsBuffer, 52, 64, Graphics.TOP|Graphics.LEFT, g);
        initialsBuffer[stateCounter] = saved;
    }

    /**
     * Draws the bar only when the content overflows. Positions use values shifted left by 4 for
     * precision: total 300, visible 110 and offset 150 give a thumb at y 1760 / 32 = 55 with
     * height 1760 / 43 = 40. An offset of 0 skips the division.
     */
    private static void drawScrollBar(Graphics g, int total, int visible, int offset, int top, int height) {
        if (visible < total) {
            g.setColor(0xC0C0C0);
            g.fillRect(124, top, 3, height);
            int thumbY = offset <= 0 ? 0 : (height << 4) / ((total << 4) / offset);
            int thumbHeight = (height << 4) / ((total << 4) / visible);
            g.setColor(0x404040);
            g.fillRect(124, top + thumbY, 3, thumbHeight);
        }
    }

    private void drawHelpText(Graphics g) {
        drawBlankScreen(g);
        // Rows that fit above the soft key row: (128 - 15) / 10 = 11, giving a view 110 pixels
        // tall.
        int rows = (128 - (lineHeight + (lineHeight >> 1))) / lineHeight;
        int viewHeight = rows * lineHeight;
        if (TextResources.helpPages.length - 1 < rows) {
            scrollY = 0;
        }
        drawScrollBar(g, TextResources.helpPages.length * lineHeight, viewHeight, scrollY, 0, viewHeight);
        drawSoftKeys(g);
        g.setClip(0, 0, 128, viewHeight);
        for (int i = 0; i < TextResources.helpPages.length; i++) {
            int y = i * lineHeight - scrollY;
            if (TextResources.helpPages[i] != "" && y > -8 && y < 128) {
                drawText(TextResources.helpPages[i], 4, y, Graphics.TOP|Graphics.LEFT, g);
            }
        }
    }

    /**
     * Returns the byte as 0 to 255, so -1 gives 255.
     */
    private static int toUnsigned(byte b) {
        if (b < 0) {
            return 256 + b;
        }
        return b;
    }

    /**
     * Clips to the target box and offsets menuImage so that its (srcX, srcY) corner lands at (x,
     * y).
     */
    private void drawMenuIcon(int srcX, int srcY, int x, int y, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(menuImage, x - srcX, y - srcY, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Runs when the menus return, while loadedScreen is not 4. It frees the event images, picks
     * the first main menu row from hasProgress and rebuilds the track background for the title bar
     * ground.
     */
    private void loadMenuAssets() {
        if (loadedScreen != 4) {
            if (hasProgress) {
                defaultMenuIndex = 0;
                menuIndex = 0;
            } else {
                defaultMenuIndex = 1;
                menuIndex = 1;
            }
            stateDirty = false;
            try {
                tileSheet = null;
                frames = null;
                overlay = null;
                System.gc();
                menuImage = Image.createImage("/menu.png");
            } catch (IOException e) {}
            loadTrackImages();
            loadedScreen = 4;
        }
    }

    private void drawTile(int x, int y, byte b, Graphics g) {
        int cellX, cellY;
        // The sheet holds 32 columns of 8x8 cells: the low 5 bits pick the column and the top 3
        // bits pick the row. Byte 69 gives column 5 (x 40) and row 2 (64 >> 2 = y 16).
        cellX = (toUnsigned(b) & 31) << 3;
        cellY = (toUnsigned(b) & 224) >> 2;
        g.setClip(x, y, 8, 8);
        g.drawImage(tileSheet, x - cellX, y - cellY, Graphics.TOP|Graphics.LEFT);
    }

    // Cuts the frames listed in frameRects from a sprite sheet, starting at slot first.
    private static void loadFrames(String name, int offset, int first) {
        System.gc();
        // Slot 0 starts a new array; any other slot adds to the current one.
        if (first == 0) {
            frames = null;
            frames = new Image[44];
        }
        int slot = first;
        try {
            Image image = Image.createImage(name + 1 + ".png");
            // Reads frameRects in groups of x, y, width and height, starting at offset (92 for the
            // discus, for example). The sheet file is the name plus 1, such as /sprites1.png, and
            // cutting stops at slot 37.
            for (int i = offset; frameRects[i + 2] != 0; i += 4) {
                frames[slot] = DirectUtils.createImage(frameRects[i + 2], frameRects[i + 3], 0xFF00FF);
                Graphics g = frames[slot].getGraphics();
                g.drawImage(image, -frameRects[i], -frameRects[i + 1], Graphics.TOP|Graphics.LEFT);
                // Each cut is drawn onto a new image filled with an alpha-0 colour and then copied
                // into an immutable image. If loading fails, the slots filled so far stay.
                frames[slot] = Image.createImage(frames[slot]);
                if (++slot >= 37) {
                    break;
                }
            }
            System.gc();
        } catch (IOException e) {
            return;
        }
    }

    private static void drawFrame(int x, int y, int index, Graphics g) {
        g.drawImage(frames[index], x, y, Graphics.TOP|Graphics.LEFT);
    }

    // Draws the background in three parallax bands.
    private void drawGround(Graphics g) {
        if (screen == 19) {
            drawNextTileColumn();
        }
        // The three bands scroll at distance / 8, distance / 4 and distance, each wrapped at 128
        // and drawn twice to cover the seam. Distance 300 gives offsets 37, 75 and 44.
        int far = distance >> 3 & 0x7f;
        g.setClip(0, offsetY, 128, offsetY + 320);
        g.drawImage(background, -far, offsetY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(background, 128 - far, offsetY, Graphics.TOP|Graphics.LEFT);
        int middle = distance >> 2 & 0x7f;
        g.setClip(0, offsetY + 32, 128, offsetY + 40 + 32);
        g.drawImage(background, -middle, offsetY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(background, 128 - middle, offsetY, Graphics.TOP|Graphics.LEFT);
        int near = distance & 0x7f;
        g.setClip(0, offsetY + 40 + 32, 128, offsetY + 40 + 32 + 20 + 11);
        g.drawImage(background, -near, offsetY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(background, 128 - near, offsetY, Graphics.TOP|Graphics.LEFT);
        if (screen == 19) {
            drawScrollingTiles(g);
        }
    }

    /**
     * Builds the 128x128 track background from /tiles.png and /fondo.map, then blacks out rows 104
     * and below for the HUD. drawer is left pointing at background.
     */
    private void loadTrackImages() {
        loadTileSheet("/tiles.png");
        loadMap("/fondo.map", 1024);
        background = Image.createImage(128, 128);
        drawer = background.getGraphics();
        drawTiles();
        drawer.setColor(0);
        drawer.setClip(0, 0, 128, 128);
        drawer.fillRect(0, 104, 128, 128);
    }

    private void drawTiles () {
        for (int y = 0; y < 128; y+=8) {
            for (int x = 0; x < 128; x+=8) {
                // The mapData index x / 8 + y * 2, with y in pixels stepping by 8, gives row * 16
                // + column over the first 256 bytes.
                drawTile(x, y, mapData[(x >> 3) + (y << 1)], drawer);
            }
        }
    }

    private void drawTileRow () {
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 128; x+=8) {
                // Fills rows 72 to 103, the track band, from four map rows 256 bytes apart, using
                // the first 16 columns of each.
                drawTile(x, 72 + (y <<3), mapData[(x>>3) + (y*256)], drawer);
            }
        }
    }

    /**
     * Treats the track band of background as a ring of 16 tile columns. The map column 128 pixels
     * ahead of the camera's tile column is written into slot column & 127; at distance 300 that is
     * map column 53 written at x 40.
     */
    private void drawNextTileColumn() {
        int column = distance & 0xfff8;
        for (int y = 0; y < 4; y++) {
            drawTile((128 + column) & 0x7f, 72 + (y << 3), mapData[16 + (column >> 3) + y * 256], drawer);
        }
    }

    /**
     * The ring slot just rewritten also shows at the left screen edge, at x -(distance & 7), so
     * the map column that belongs there is drawn straight to the screen on top of it.
     */
    private void drawScrollingTiles(Graphics g) {
        int column = distance & 0xfff8;
        for (int y = 0; y < 4; y++) {
            drawTile(-(distance & 7), 72 + (y << 3), mapData[(column >> 3) + y * 256], g);
        }
    }

    /**
     * Records the press time for the backlight and raises the flag for the game action.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = canvas.getGameAction(keyCode);
        lastInputTime = System.currentTimeMillis();
        switch (gameAction) {
            case Canvas.UP:
                keyUp = true;
                break;
            case Canvas.LEFT:
                keyLeft = true;
                break;
            case Canvas.RIGHT:
                keyRight = true;
                break;
            case Canvas.DOWN:
                keyDown = true;
                break;
            case Canvas.FIRE:
                actionPressed = true;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        int gameAction = canvas.getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP:
                keyUp = false;
                break;
            case Canvas.LEFT:
                keyLeft = false;
                break;
            case Canvas.RIGHT:
                keyRight = false;
                break;
            case Canvas.DOWN:
                keyDown = false;
                break;
            case Canvas.FIRE:
                actionPressed = false;
                break;
            default:
                break;
        }
    }

    private void drawText(byte[] chars, int x, int y, int anchor, Graphics g) {
        drawText(new String(chars), x, y, anchor, g);
    }

    // Text with a one-pixel black shadow.
    private static void drawText(String str, int x, int y, int anchor, Graphics g) {
        g.setColor(0);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(str, x, y, anchor);
    }

    private void useFont(Font font, Graphics g) {
        g.setFont(font);
        lineHeight = 10;
    }

    // Reads a two-byte little-endian value from the record buffer.
    private int readShort() {
        // Little-endian: bytes 128 and 2 give 128 + 2 * 256 = 640.
        recordPos += 2;
        return toUnsigned(recordBuffer[recordPos - 2]) + toUnsigned(recordBuffer[recordPos - 1]) * 256;
    }

    private static boolean readBoolean() {
        return recordBuffer[recordPos++] != 0;
    }

    /**
     * Reads the single record: 24 initials, 8 two-byte season bests, the vibrate and sound bytes
     * and the progress flag. eventIndex, the marks, the records and the two flag arrays follow
     * only when the flag is set. A record store error leaves whatever was read so far in place.
     */
    private void loadState() {
        recordBuffer = new byte[512];
        recordPos = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("state", true);
            if (store.getNumRecords() != 0) {
                store.getRecord(1, recordBuffer, 0);
                for (int i = 0; i < 24; i++) {
                    scoreInitials[i] = recordBuffer[recordPos++];
                }
                for (int i = 0; i < 8; i++) {
                    seasonBest[i] = readShort();
                }
                canvas.vibrateOn = recordBuffer[recordPos++];
                canvas.soundOn = recordBuffer[recordPos++];
                hasProgress = readBoolean();
                if (hasProgress) {
                    eventIndex = recordBuffer[recordPos++];
                    for (int i = 0; i < 8; i++) {
                        qualifyMarks[i] = readShort();
                    }
                    for (int i = 0; i < 8; i++) {
                        worldRecords[i] = readShort();
                    }
                    for (int i = 0; i < 8; i++) {
                        qualified[i] = recordBuffer[recordPos++];
                    }
                    for (int i = 0; i < 8; i++) {
                        recordSet[i] = recordBuffer[recordPos++];
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
        recordBuffer = null;
    }

    /**
     * Writes the low byte and then value / 256, so 640 becomes 128 and 2.
     */
    private static void writeShort(int value) {
        recordBuffer[recordPos++] = (byte) (value & 0xff);
        recordBuffer[recordPos++] = (byte) (value / 256);
    }

    private static void writeBoolean(boolean value) {
        recordBuffer[recordPos++] = value ? (byte) 1 : (byte) 0;
    }

    /**
     * Writes the whole layout that loadState reads, 92 bytes at the start of a 512-byte record,
     * including the progress fields even when the flag is false. The first save adds the record,
     * and later saves replace record 1.
     */
    public final void saveState() {
        recordBuffer = new byte[512];
        recordPos = 0;
        for (int i = 0; i < 24; i++) {
            recordBuffer[recordPos++] = scoreInitials[i];
        }
        for (int i = 0; i < 8; i++) {
            writeShort(seasonBest[i]);
        }
        recordBuffer[recordPos++] = canvas.vibrateOn;
        recordBuffer[recordPos++] = canvas.soundOn;
        // Written as true while an event is loaded or a game is under way.
        writeBoolean(stateDirty | hasProgress);
        recordBuffer[recordPos++] = (byte) eventIndex;
        for (int i = 0; i < 8; i++) {
            writeShort(qualifyMarks[i]);
        }
        for (int i = 0; i < 8; i++) {
            writeShort(worldRecords[i]);
        }
        for (int i = 0; i < 8; i++) {
            recordBuffer[recordPos++] = qualified[i];
        }
        for (int i = 0; i < 8; i++) {
            recordBuffer[recordPos++] = recordSet[i];
        }
        try {
            RecordStore store = RecordStore.openRecordStore("state", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            } else {
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {}
        recordBuffer = null;
    }

}
