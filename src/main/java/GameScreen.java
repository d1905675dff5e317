/*
 * Runs the whole game on one canvas: the constructor starts a thread whose run() loads startup
 * assets, plays the intro, and then repaints about every 30 ms until state becomes 0. Each paint
 * calls renderScene, which works out newly pressed keys and dispatches on the static state value
 * to the intro, splash text, main menu, loading screen, level title, gameplay, pause menu or text
 * pages. Nearly all data lives in static fields shared with GameObject, Layer and SoundPlayer:
 * object lists, tile maps, camera, HUD, cutscene script state and a small menu state stack.
 * Resource packs are opened with openResource, read by entry index with getResourceBytes and
 * released with closeResource, so reads must happen between those two calls. A level loads over
 * many frames in drawLoading, one loadStep per frame, with a progress bar.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Set by the constructor before the game thread starts, so static code such as repaintNow and
     * gameLoop can reach the canvas.
     */
    private static GameScreen instance;
    /**
     * Shared generator for the snow and splash effects; nextInt() % n can be negative, so callers
     * wrap results in Math.abs or let later wrapping handle it.
     */
    public static Random random = new Random();
    /**
     * Filled from the MIDlet-Version property in loadStartup and put in place of the "*" on the
     * first about page.
     */
    public static String version;
    /**
     * Screen state that renderScene switches on: 1 intro, 2 splash text, 4 transition, 5 main
     * menu, 6 loading, 7 level title, 8 gameplay, 9 pause menu, 11 text pages; gameLoop stops when
     * it becomes 0.
     */
    public static int state;
    /**
     * Per-state frame counter that also acts as a redraw flag: most draw methods repaint their
     * static parts when it is 0 or below and then set it to 1. Setting it to -1 before entering
     * the pause menu makes that menu's first increment land on 0.
     */
    public static int stateFrame;
    /**
     * Set by hideNotify and cleared by showNotify; while set, waitFrames and gameLoop spin without
     * repainting, so no game time passes.
     */
    public static boolean paused = false;
    /**
     * Guards paint against re-entry; a paint that arrives while another is rendering returns at
     * once.
     */
    public static boolean painting = false;
    /**
     * The splash and logo layers are only needed for the intro; runIntro drops them once the main
     * menu starts.
     */
    public static Layer splashLayer;
    public static Layer logoLayer;
    public static Layer introLayer;
    public static Layer gameLayer; // also serves as the font
    /**
     * One slot per sprite set number, matching the four-byte rows of spriteSetInfo. Slot 27 is
     * drawn for hint and caption portraits, 28 for the logo frames in transitions and 29 for HUD
     * icons.
     */
    public static Layer[] spriteSets = new Layer[30];
    /**
     * Tile sheets live only during loading: loadLevelStep turns them into tileImages and
     * backTileImages and then drops them.
     */
    public static Layer tileSheet;
    public static Layer backTileSheet;
    public static GameObject player;
    /**
     * 0 while the player is alive, 1 once a death has been noticed (the next gameplay frame shows
     * the death popup), 2 once a death or time-out popup is showing.
     */
    public static int deathState;
    /**
     * Sequence of key bits, as produced by mapKey, that must be pressed in order on the top main
     * menu; for example 262144 is what mapKey returns for key code 42. Completing it unlocks all
     * levels and the cheat keys handled in updateGame.
     */
    public static int[] cheatCode = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    /**
     * Position reached in cheatCode; any pressed key that is not the expected one resets it to 0.
     */
    public static int cheatIndex;
    public static boolean cheatUnlocked;
    /**
     * Set when the display is shown again or requestRepaint is called. The next paint resets frame
     * state and, during gameplay, opens the pause menu; gameLoop also skips its frame wait while
     * it is set.
     */
    private boolean releaseState;
    public static Graphics graphics;
    /**
     * Layer-0 objects, at most 64; they get screen positions only when the view moves and are
     * drawn before the tile foreground.
     */
    public static GameObject[] backgroundObjects;
    public static int backgroundCount;
    /**
     * Every non-background object, at most 200. enemyObjects and specialObjects hold subsets of
     * these same objects, so a removal must update those lists too.
     */
    public static GameObject[] objects;
    public static int objectCount;
    public static GameObject[] enemyObjects;
    public static int enemyCount;
    public static GameObject[] specialObjects;
    public static int specialCount;
    /**
     * Spawn records for the loaded level, read by spawnLevelObjects on every spawn or respawn.
     */
    public static byte[] objectData;
    /**
     * Counts uids while spawnLevelObjects runs and is set to -1 afterwards, so objects created
     * later get uid -1 and are never recorded as removed for checkpoints.
     */
    public static int idCounter;
    /**
     * Map size in tiles; each tile spans 16 world units and is drawn 11 pixels wide.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static short[] backTileIds;
    public static byte[] backTileMap;
    public static short[] tileIds;
    /**
     * Main tile index per map cell, into tileImages; backTileMap plays the same role for
     * backTileImages.
     */
    public static byte[] tileMap;
    /**
     * Per-cell flags: bit 0 marks a foreground tile that drawTiles draws late and the tile cache
     * leaves out; bits 1 to 3 hold the tile type read by getTileType.
     */
    public static byte[] tileFlags;
    public static Image[] tileImages;
    public static Image[] backTileImages;
    /**
     * Level whose files and images are loaded, or -1 for none; drawLoading compares it with
     * selectedLevel to skip reloading.
     */
    public static int levelIndex;
    /**
     * Mode byte from the level header: 1 makes the camera snap per screen (scrolling false), 2
     * adds snow and has no back tile sheet, and only mode 0 draws the foreground tile pass.
     */
    public static int levelMode;
    public static int selectedLevel;
    /**
     * Level that the saved checkpoint belongs to, or -1; restoreCheckpoint ignores the checkpoint
     * for any other level.
     */
    public static int checkpointLevel;
    /**
     * Highest unlocked level, saved by syncRecords; setMenu shows level entries up to maxLevel + 1
     * items.
     */
    public static int maxLevel;
    /**
     * Last level started, saved by syncRecords; below 0 the continue item is hidden, and endLevel
     * sets -2 after the final level.
     */
    public static int lastLevel;
    /**
     * Per level: a mode byte, a count byte and that many sprite set numbers, walked by
     * loadSprites.
     */
    public static byte[] levelHeaders;
    /**
     * 37 rows of four bytes: the first three bytes form the object type, whose low byte is also
     * the kind matched against spawn records, and the fourth is a variant.
     */
    public static byte[] objectTypes;
    /**
     * Four bytes per sprite set: pack group (negative for sets loaded once by loadStage), entry
     * index, palette count and a flag that asks for frames to be built at load time.
     */
    public static byte[] spriteSetInfo;
    /**
     * True once the sets with a negative group have been loaded; loadStage is then skipped and
     * startTransition opens straight away instead of closing first.
     */
    private static boolean commonLoaded;
    /**
     * Undo stack of (old flags, cell index) pairs pushed by setTileType; 32 shorts hold 16
     * changes.
     */
    public static short[] tileUndo;
    public static int tileUndoTop;
    /**
     * Cutscene to start after cutsceneDelay frames; -1 means none.
     */
    public static int pendingCutscene;
    public static int cutsceneDelay;
    /**
     * Frames spent riding while facing one way; computeTarget ramps the camera lead over the first
     * six.
     */
    public static int lookRightCount;
    public static int lookLeftCount;
    /**
     * Camera target in negated 8.8 fixed point, like cameraX and cameraY.
     */
    public static int targetX;
    public static int targetY;
    /**
     * While set by event 254, computeTarget keeps the last target in scrolling levels.
     */
    public static boolean cameraFrozen;
    public static boolean scrolling;
    /**
     * Remaining shake frames; shakeVertical chooses the axis the offset is added to.
     */
    public static int shakeCount;
    public static boolean shakeVertical;
    /**
     * Width of the black side borders, 0 to 15 pixels, changed each frame by borderSpeed in
     * drawWorld.
     */
    public static int borderWidth;
    public static int borderSpeed;
    /**
     * Height of the coloured top and bottom bars, 0 to 8 pixels, changed each frame by flashSpeed.
     */
    public static int flashHeight;
    public static int flashSpeed;
    /**
     * World view rectangle computed by computeView; background, objects and drawBufferPart all
     * clip to it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Camera in negated 8.8 world units: 0 shows the map's top-left corner and more negative
     * values move right or down, clamped in drawWorld.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen positions, sideways speeds and sizes of the 80 snowflakes; only allocated for
     * levelMode 2.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static byte[] snowSize;
    private static boolean snowActive;
    /**
     * Bit mask of screen parts to repaint, -1 for all: bit 0 the top cutscene bar, bit 1 the
     * bottom bar and caption, bit 0x10000 the hint panel, and 0x20000, 0x40000 and 0x80000 the
     * three bars. drawHud clears the upper 16 bits each frame.
     */
    public static int dirtyFlags;
    /**
     * Set when a bar value changes; drawHud restarts hudTimer so the bars are redrawn for the
     * following frames.
     */
    public static boolean hudChanged = false;
    public static int hudTimer = 0;
    /**
     * Last drawn bar lengths; -1 means nothing drawn yet, so the first value is shown without a
     * flash. The flash fields count down the blink frames.
     */
    public static int healthBar;
    public static int healthFlash;
    public static int energyBar;
    public static int energyFlash;
    public static int bossBar;
    public static int bossFlash;
    /**
     * Hint text index in string table 3 and its portrait frame, -1 for none; a hint shrinks the
     * world view to 86 pixels.
     */
    public static int hintId;
    public static int hintIcon;
    /**
     * HUD icon frame and its timer: above 1 the icon is held, 1 or 0 the icon blinks.
     */
    public static int iconId;
    public static int iconTimer;
    /**
     * Meter state for startMeter and updateMeter: meterTimer -1 means no meter, meterMode picks
     * the kind, and value, velocity and speed are used per mode.
     */
    public static int meterTimer;
    public static int meterValue;
    public static int meterVelocity;
    public static int meterSpeed;
    public static int meterMode;
    /**
     * Pixel offset and start time for scrolling text, shared by the long hint in drawHud and the
     * wide menu label in drawMainMenu.
     */
    private static int scrollOffset = 0;
    private static long scrollTime = 0L;
    /**
     * Tile and pixel view last handled by trackCamera; -1 forces the whole tile cache to be
     * redrawn.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastPixelY;
    public static int lastPixelX;
    // tile cache of 12x12 tiles, redrawn only where the view moved
    public static Image backBuffer = Image.createImage(132, 132);
    /**
     * Graphics of backBuffer; redrawRegion draws tiles into it and drawBackground copies it to the
     * screen.
     */
    public static Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * Control mode set by event 200 and cleared to -1 by event 201; a checkpoint saves and
     * restores it.
     */
    public static int controlMode;
    /**
     * Popup text index, or -1 when no popup is up; popupType picks the text table and what closing
     * does, popupPhase drives the bar slide.
     */
    public static int popupText;
    public static int popupType;
    public static int popupPhase;
    /**
     * Cutscene scripts of the loaded level, laid out as startScript reads them.
     */
    public static byte[] scriptData;
    /**
     * True while a script runs; gameplay then only updates actors and the script.
     */
    public static boolean inCutscene;
    /**
     * Counts down by 2 per frame while the cutscene bars move; the bars are settled at 0.
     */
    public static int cutsceneTimer;
    /**
     * Script bounds: scriptStart is the first op, scriptEnd one past the last, and scriptSkip the
     * jump target when the player skips (or negative to end instead).
     */
    public static int scriptIndex;
    public static int scriptStart;
    public static int scriptSkip;
    public static int scriptEnd;
    /**
     * Next byte to run; scriptOps counts ops run and scriptWait the frames left before running
     * more.
     */
    public static int scriptPc;
    public static int scriptOps;
    public static int scriptWait;
    /**
     * When set the script restarts at its end instead of ending the cutscene; used for the
     * transition background.
     */
    public static boolean cutsceneLoop;
    /**
     * Script camera in 8.8 units, panned toward scriptTargetX/Y over scriptPanSteps frames.
     */
    public static int scriptX;
    public static int scriptY;
    public static int scriptTargetX;
    public static int scriptTargetY;
    public static int scriptPanSteps;
    /**
     * Script actors by slot; op 21 creates them, op 34 points a slot at an existing object and op
     * 22 clears it.
     */
    public static GameObject[] actors;
    /**
     * Caption portrait frame (255 for none), frame count before it hides, and text index in table
     * 3 (-1 for none).
     */
    public static int captionIcon;
    public static int captionTimer;
    public static int captionText;
    /**
     * Flipped by each spawn of a kind 18 actor so consecutive ones get different offsets.
     */
    public static boolean alternateSpawn = false;
    /**
     * State arrays saved at the checkpoint, one per qualifying object; element 0 of each must be
     * the object's uid.
     */
    public static int[][] savedObjects;
    public static int savedObjectCount;
    public static int savedControlMode;
    /**
     * Spawn position in 8.8 units; -1, -1 means use the player record in the level data.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFacing;
    /**
     * Event number replayed through runEvent after a respawn, 0 for none.
     */
    public static int spawnItem;
    public static boolean hasCheckpoint;
    /**
     * Uids of objects removed since the level started; at a checkpoint they are copied to
     * savedRemovedIds, and addObject skips objects whose uid is listed there.
     */
    public static int removedCount;
    public static int[] removedIds;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    /**
     * Current menu index into menus, cursor position (1 is the first item) and the item shown
     * before the last move.
     */
    public static int menuId;
    public static int menuCursor;
    public static int previousItem;
    /**
     * The shared row of menus for menuId; setMenu and updateContinueItem change its hidden bits in
     * place.
     */
    public static int[] menuItems;
    public static int visibleCount;
    /**
     * Confirmation countdown: positive while a chosen item blinks, negative while the arrows close
     * and reopen after a menu change.
     */
    public static int selectTimer;
    public static int pendingAction;
    public static int selectBlink;
    /**
     * Frames left in the label slide after moving the cursor, and its direction (1 or -1).
     */
    public static int slideTimer;
    public static int slideDirection;
    /**
     * Current x positions of the two arrow glyphs around the item box, 23 and 106 at rest.
     */
    public static int arrowLeftX;
    public static int arrowRightX;
    /**
     * Frame counter for the pause menu cursor blink.
     */
    public static int cursorBlink;
    // per menu: title, items, left and right soft key; 0x20000 marks a hidden item
    private static int[][] menus = {{39, 1, 2, 3, 5, 6, 7, 39, 36},
            {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36}, {3, 19, 21, 35, 36},
            {39, 23, 3, 5, 24, 25, 7, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
    /**
     * Saved by syncRecords; when set off, menu item 21 also clears the hint.
     */
    public static boolean vibrateOn;
    public static boolean soundOn;
    /**
     * Direction of the wide menu label scroll; reset to forward when the cursor moves.
     */
    private static boolean scrollForward = true;
    /**
     * Menu state stack with room for eight entries; stackDepth -1 means empty.
     */
    private static int[] stackState = new int[8];
    private static int[] stackMenu = new int[8];
    private static int[] stackCursor = new int[8];
    private static int stackDepth;
    /**
     * Loading step run on the next loading frame; drawLoading advances it by one per frame.
     */
    public static int loadStep;
    /**
     * True when loading leads to a playable level with a title screen, false when it leads back to
     * the main menu with the level drawn behind it.
     */
    public static boolean newLevel;
    /**
     * Start time of loading; a new level stays on the loading screen for at least 3000 ms.
     */
    public static long loadStart;
    /**
     * Page shown by drawPages (offset from pageBase) or by drawSplashText.
     */
    public static int page;
    public static int pageBase;
    public static int pageCount;
    /**
     * 0 static menu frame, 1 curtains opening, 2 curtains closing, 3 open with the world running
     * behind the menu.
     */
    public static int transitionMode;
    public static int transitionStep;
    /**
     * Pixel rows of the two curtain bars; computeView clips the world between them in states 4 and
     * 5.
     */
    public static int curtainTop;
    public static int curtainBottom;
    /**
     * Frame number inside waitFrames, starting at -1; drawIntro keys its animation on it.
     */
    public static int introTick;
    /**
     * Colour per splash band; 0xFFFFFF (16777215) is white.
     */
    public static int[] splashColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * Two random insets per line for 8 bands of 20 lines, filled by initSplash.
     */
    public static int[] splashRandom = new int[320];
    /**
     * keysDown is written by the key callbacks; at each frame renderScene copies it to keysHeld
     * and sets keysPressed to bits that were not held in the last frame.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDown;
    /**
     * Keys released before their press was seen in a frame; renderScene clears keysDown after such
     * a frame.
     */
    public static int keysReleased;
    /**
     * Frames left during which key presses are ignored; gameLoop decrements it once per frame.
     */
    public static int inputDelay;
    /**
     * Double-tap detector: 3 or 5 after one press of a key in the 0x1010 or 0x2040 group, 4 or 6
     * after a second press of the same group within 500 ms.
     */
    public static int tapState;
    public static long tapTime;
    /**
     * Five string tables, each a byte array plus end offsets: 0 menu labels, 1 screen texts, 2
     * splash texts, 3 level texts.
     */
    private static byte[][] stringData;
    private static short[][] stringIndex;
    /**
     * State of the pack opened by openResource: entry count, offsets, preloaded entries, or the
     * stream and the next entry a streamed read may return.
     */
    public static String resourceName;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    /**
     * Entry 6 of the "/d2" pack, kept until loadMusic passes it to SoundPlayer.createPlayers.
     */
    public static byte[] musicData;
    public static SoundPlayer soundPlayer;
    /**
     * Stops loadMusic from reading the music pack more than once.
     */
    public static boolean musicLoaded;

    static {
        System.currentTimeMillis();
        // Allocates the five string table slots; sound starts with no player, which loadMusic
        // creates during the first level load.
        stringData = new byte[5][];
        stringIndex = new short[5][];
        String[] mediaTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        soundPlayer = null;
        musicLoaded = false;
    }

    /**
     * Canvas takes the full screen, registers itself as the static instance, becomes the current
     * display and starts the game thread. The instance is set before the thread starts because the
     * thread's static methods repaint through it.
     */
    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again without touching game state.
     */
    public final void show() {
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
    }

    /**
     * Whole life of the game thread: assets, intro, then the loop until state 0. The yield gives
     * the UI thread a chance to show the canvas before loading starts.
     */
    public final void run() {
        Thread.yield();
        loadAssets();
        runIntro();
        gameLoop();
    }

    /**
     * All game logic runs inside paint through renderScene, driven by repaintNow on the game
     * thread. When releaseState is set, the frame first forces a full redraw and, in gameplay with
     * no death or popup, opens the pause menu.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        if (releaseState) {
            stateFrame = 0;
            dirtyFlags = -1;
            switch (state) {
                case 8:
                    if (deathState == 0 && popupText < 0) {
                        pushState();
                        state = 9;
                        setMenu(3, 1);
                        // -1 so that drawPauseMenu's first increment reaches 0 and it redraws its
                        // frozen background.
                        stateFrame = -1;
                    }
                    break;
                case 9:
                    stateFrame = -1;
                    break;
                default:
                    break;
            }
            // Cleared before rendering so that a set during this frame, from another thread,
            // survives to the next paint.
            releaseState = false;
        }
        renderScene(g);
        // Only true if showNotify or requestRepaint set the flag again while this frame rendered;
        // the view is then blanked with white until the next paint.
        if (releaseState) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 116);
        }
        painting = false;
    }

    /**
     * Marks the next paint for a full reset and pause, and stops the current sound.
     */
    public final void requestRepaint() {
        releaseState = true;
        stopSound();
    }

    /**
     * Stops sound, including the looping track, and detaches the canvas from the display.
     */
    public static void shutdown() {
        stopSound();
        SoundPlayer.stopLoop();
        Display.getDisplay(GameMidlet.midlet).setCurrent(null);
    }

    /**
     * Called when the canvas is hidden: freezes both loops and stops sound.
     */
    public final void hideNotify() {
        paused = true;
        stopSound();
    }

    /**
     * Called when the canvas is shown again: ignores keys for five frames so a key used to return
     * is not taken as input, and sets releaseState so the next paint pauses gameplay.
     */
    public final void showNotify() {
        setInputDelay(5);
        paused = false;
        releaseState = true;
    }

    /**
     * Reads the "/d1" pack fully into memory and builds the data the intro and menus need: colour
     * table, level headers, object types, sprite set table, splash, logo, intro and font layers,
     * and string table 2. Any exception ends loading quietly and leaves later fields null.
     */
    private static void loadAssets() {
        try {
            // Clears shared state held in Layer, GameObject and SoundPlayer before any layer is
            // loaded.
            Layer.sharedState[0] = 0;
            GameObject.focusObject = null;
            SoundPlayer.currentTrack = -1;
            System.gc();
            openResource("/d1", true);
            // Entry 3 is read before any layer is created so Layer.colorTable is in place for the
            // loads below.
            Layer.colorTable = getResourceBytes(3, false);
            levelHeaders = getResourceBytes(4, false);
            objectTypes = getResourceBytes(5, false);
            spriteSetInfo = getResourceBytes(6, false);
            splashLayer = new Layer();
            splashLayer.load(getResourceBytes(0, false), 0);
            splashLayer.buildFrames(0, 0, -1, -1);
            logoLayer = new Layer();
            logoLayer.load(getResourceBytes(1, false), 0);
            logoLayer.buildFrames(0, 0, -1, -1);
            loadStrings(2, getResourceBytes(7, false), getResourceBytes(8, false));
            introLayer = new Layer();
            introLayer.load(getResourceBytes(9, false), 0);
            gameLayer = new Layer();
            gameLayer.load(getResourceBytes(2, false), 0);
            gameLayer.prepare();
            // Drops the pack; the arrays taken from it stay referenced by the fields above.
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Repaints frames + 1 times, with introTick running from -1 up to frames - 1 while each frame
     * draws, and busy-yields until delay ms have passed since the previous frame started. Paused
     * periods do not count. For example waitFrames(168, 20) gives 169 frames of at least 20 ms.
     */
    private static void waitFrames(int frames, int delay) {
        long start = System.currentTimeMillis();
        introTick = -1;
        while (introTick < frames) {
            Thread.yield();
            if (paused) {
                continue;
            }
            repaintNow();
            introTick++;
            long duration;
            do {
                Thread.yield();
            } while ((duration = System.currentTimeMillis() - start) < delay && duration >= 0L);
            start = System.currentTimeMillis();
        }
    }

    /**
     * Intro sequence: the splash animation, then four splash text pages in the order 0, 3, 1, 2,
     * then startup loading and the main menu in transitionMode 0. The intro-only layers, colours
     * and string table 2 are dropped afterwards to free memory.
     */
    private void runIntro() {
        state = 1;
        waitFrames(168, 20);
        state = 2;
        page = 0;
        waitFrames(36, 100);
        page = 3;
        waitFrames(36, 100);
        page = 1;
        waitFrames(36, 100);
        page = 2;
        waitFrames(50, 50);
        loadStartup();
        stateFrame = 0;
        state = 5;
        transitionMode = 0;
        setMenu(5, 1);
        logoLayer = null;
        splashLayer = null;
        splashColors = null;
        splashRandom = null;
        clearStrings(2);
    }

    /**
     * Loads the "/d2" pack in full: a sine table of 181 little-endian shorts, string tables 0 and
     * 1 and the music data, then loads saved progress and allocates the object, removal and tile
     * undo arrays once for the whole run. prepareLevel then starts from a clean level state, with
     * levelIndex -1 meaning no level is loaded.
     */
    private static void loadStartup() {
        openResource("/d2", true);
        GameObject.sineTable = new short[181];
        byte[] data = getResourceBytes(0, false);
        for (int i = 0; i < 181; i++) {
            GameObject.sineTable[i] = readShort(data, i << 1);
        }
        loadStrings(0, getResourceBytes(1, false), getResourceBytes(2, false));
        // Drops the pack's references to the entries just used; loadStrings keeps its own
        // reference to the string bytes, so only the offset tables are freed.
        releaseResource(1);
        releaseResource(2);
        loadStrings(1, getResourceBytes(3, false), getResourceBytes(4, false));
        releaseResource(3);
        releaseResource(4);
        musicData = getResourceBytes(6, false);
        closeResource();
        // Sets maxLevel, lastLevel and vibrateOn from the record store, or their defaults on a
        // first run.
        syncRecords(false);
        version = GameMidlet.midlet.getAppProperty("MIDlet-Version");
        backgroundObjects = new GameObject[64];
        objects = new GameObject[200];
        enemyObjects = new GameObject[200];
        specialObjects = new GameObject[200];
        removedIds = new int[200];
        savedRemovedIds = new int[200];
        tileUndo = new short[32];
        tileUndoTop = -1;
        levelIndex = -1;
        resetStack();
        prepareLevel();
        System.gc();
    }

    /**
     * Main loop: one repaint per frame, each at least 30 ms apart, with inputDelay counted down
     * once per frame. When state becomes 0 (exit chosen in a menu), progress is saved and the
     * MIDlet is destroyed.
     */
    private static void gameLoop() {
        while (state != 0) {
            Thread.yield();
            if (paused) {
                continue;
            }
            if (inputDelay > 0) {
                inputDelay--;
            }
            long start = System.currentTimeMillis();
            repaintNow();
            // After a display return the next frame is rendered at once, so the pause menu shows
            // without waiting out a frame.
            if (!instance.releaseState) {
                long duration;
                do {
                    Thread.yield();
                } while ((duration = System.currentTimeMillis() - start) < 30L && duration >= 0L);
            }
        }
        syncRecords(true);
        GameMidlet.midlet.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint has finished, so each frame's logic completes on this
     * thread's schedule before the loop measures its wait.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void renderScene(Graphics g) {
        // keys that went down since the previous frame
        keysPressed = ~keysHeld & keysDown;
        // From here keysHeld is this frame's snapshot; keysPressed was computed from the previous
        // snapshot just above.
        keysHeld = keysDown;
        graphics = g;
        // Every state starts drawing with the full 128 by 116 clip.
        setClip(0, 0, 128, 116);
        switch (state) {
            case 1:
                drawIntro();
                break;
            case 2:
                drawSplashText();
                break;
            case 4:
                drawTransition();
                break;
            case 5:
                drawMainMenu();
                break;
            case 6:
                drawLoading();
                break;
            case 7:
                drawLevelTitle();
                break;
            case 8:
                updateGame();
                break;
            case 9:
                drawPauseMenu();
                break;
            case 11:
                drawPages();
                break;
            default:
                break;
        }
        // keyReleased adds a key to keysReleased only when it was not yet seen as held, meaning it
        // went down and up within one frame. The press still counts as pressed for this frame, and
        // clearing keysDown here keeps it from counting as held in the next. Example: 0x20 pressed
        // and released between frames gives keysPressed 0x20 now and 0 next frame.
        if (keysReleased != 0) {
            keysDown = 0;
        }
        keysReleased = 0;
        graphics = null;
    }

    /**
     * Draws the two soft key labels from string table 0 in the bottom corners; label 39 is drawn
     * as nothing.
     */
    private static void drawSoftKeys(Graphics g, int leftLabel, int rightLabel) {
        gameLayer.paletteIndex = 0;
        if (leftLabel != 39) {
            gameLayer.drawString(g, getString(0, leftLabel), 2, 116, 36);
        }
        if (rightLabel != 39) {
            gameLayer.drawString(g, getString(0, rightLabel), 126, 116, 40);
        }
    }

    /**
     * Linear search; returns the first object with the tag or null.
     */
    public static GameObject findObject(int tag) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].tag == tag) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Registers a new object. While spawning (idCounter >= 0) each object gets the next uid, and
     * an object whose uid was removed before the checkpoint is not registered at all, so it stays
     * gone after a respawn. This works because every spawn pass starts idCounter at 0 and walks
     * the same records in the same order. Lists that are full drop the object.
     */
    public static void addObject(GameObject object) {
        if (idCounter >= 0) {
            object.uid = ++idCounter;
            for (int i = 0; i < savedRemovedCount; i++) {
                if (object.uid == savedRemovedIds[i]) {
                    return;
                }
            }
        } else {
            object.uid = -1;
        }
        // Layer 0 goes only to the background list; such objects never think or reach the enemy
        // lists.
        if (object.layer == 0) {
            if (backgroundCount < 64) {
                backgroundObjects[backgroundCount] = object;
                backgroundCount++;
            }
            return;
        }
        if (objectCount < 200) {
            objects[objectCount] = object;
            objectCount++;
            // An object with the 0x80000 bit is added to both objects and enemyObjects and is
            // never also put in specialObjects.
            if ((object.type & 0x80000) != 0) {
                enemyObjects[enemyCount] = object;
                enemyCount++;
                return;
            }
            if (object.type == 8388633) {
                specialObjects[specialCount] = object;
                specialCount++;
            }
        }
    }

    /**
     * Marks an object dead with flag 0x1000; updateObjects compacts it out of objects at the end
     * of the pass. The uid is recorded so a checkpoint can keep the object removed, except for uid
     * -1, the player, GameObject.ann, or a full list.
     */
    public static void removeObject(GameObject object) {
        if (object == null) {
            return;
        }
        if (object.uid != -1 && removedCount < removedIds.length && object != player && object != GameObject.ann) {
            removedIds[removedCount++] = object.uid;
        }
        if ((object.type & 0x80000) != 0) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemyObjects[i] == object) {
                    // Swaps the last enemy into the hole, so removal is constant time but enemy
                    // order changes.
                    enemyObjects[i] = enemyObjects[enemyCount - 1];
                    enemyObjects[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
            // Objects with flag 0x8000 count toward targetsLeft; removing the last one while a
            // cutscene is pending starts it 13 frames later through updateGame.
            if ((object.flags & 0x8000) != 0) {
                GameObject.targetsLeft--;
                if (GameObject.targetsLeft <= 0 && pendingCutscene >= 0) {
                    cutsceneDelay = 13;
                }
            }
        }
        object.flags |= 0x1000;
    }

    /**
     * Runs level steps chosen by bits: 1 clears checkpoint and objects, 2 spawns all objects, 8
     * starts play, 16 spawns the player only, 32 starts the menu transition. Menu item 24 passes
     * 11 (1 + 2 + 8): drop the checkpoint, respawn everything and start playing again.
     */
    private static void handleFlags(int flags) {
        if ((flags & 1) != 0) {
            clearCheckpoint();
            clearObjects();
        }
        if ((flags & 2) != 0) {
            spawnLevelObjects(false);
            GameObject.standardLevel = levelIndex != 1;
        }
        // The lastTile values of -1 force trackCamera to refill the whole tile cache. restoreTiles
        // undoes tile type changes made since the level loaded.
        if ((flags & 8) != 0) {
            lastTileY = -1;
            lastTileX = -1;
            state = 8;
            restoreTiles();
            // Mode 0 or 2 plays track 1 and mode 1 track 2.
            if (levelMode != 0 && levelMode != 2) {
                if (levelMode == 1) {
                    playTrack(2);
                }
            } else {
                playTrack(1);
            }
            // The level's opening cutscene, script 1, runs only without a checkpoint.
            if (!hasCheckpoint) {
                startCutscene(1, false);
            }
            setInputDelay(10);
        }
        if ((flags & 0x10) != 0) {
            spawnLevelObjects(true);
            // Rebuilds the logo frames that prepareLevel dropped.
            spriteSets[28].buildFrames(0, 0, -1, -1);
        }
        if ((flags & 0x20) != 0) {
            // On the first call commonLoaded is still false, so the curtains first close and then
            // open; later calls only open.
            startTransition(commonLoaded);
            commonLoaded = true;
            playTrack(0);
            setInputDelay(10);
        }
    }

    /**
     * Clears the camera and objects, and when the selected level differs from the loaded one also
     * drops every per-level array and sprite set so memory is free for the next load. Sets whose
     * group byte is negative are shared and kept. A checkpoint from another level is cleared.
     */
    private static void prepareLevel() {
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
        if (levelIndex != selectedLevel) {
            tileUndoTop = -1;
            for (int i = 0, j = 0; i < 30; i++, j += 4) {
                if (spriteSetInfo[j] >= 0) {
                    spriteSets[i] = null;
                }
            }
            backTileIds = null;
            backTileMap = null;
            tileIds = null;
            tileMap = null;
            tileImages = null;
            snowX = null;
            snowY = null;
            snowSpeed = null;
            snowSize = null;
            tileFlags = null;
            scriptData = null;
            objectData = null;
            clearStrings(3);
            // Marks no level loaded so drawLoading reloads the files instead of skipping to step
            // 14.
            levelIndex = -1;
        }
        if (checkpointLevel != selectedLevel) {
            clearCheckpoint();
        }
        if (spriteSets[28] != null) {
            spriteSets[28].frameImages = null;
        }
        clearObjects();
    }

    /**
     * Drops every object reference, including the static ones in GameObject, so old objects can be
     * collected, then resets per-level state.
     */
    private static void clearObjects() {
        player = null;
        GameObject.focusObject = null;
        GameObject.kong = null;
        GameObject.vRex = null;
        GameObject.eventObject = null;
        GameObject.ann = null;
        GameObject.jack = null;
        GameObject.heldObject = null;
        GameObject.grabbedObject = null;
        GameObject.thrownObject = null;
        GameObject.cachedTarget = null;
        for (int i = 0; i < 64; i++) {
            backgroundObjects[i] = null;
        }
        backgroundCount = 0;
        for (int i = 0; i < 200; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < 200; i++) {
            enemyObjects[i] = null;
        }
        enemyCount = 0;
        for (int i = 0; i < 200; i++) {
            specialObjects[i] = null;
        }
        specialCount = 0;
        resetState();
        System.gc();
    }

    /**
     * Per-level defaults; -1 means "none" for cutscene, popup, icon, meter, hint, control mode and
     * bars, and -1 for the last tile and pixel forces a full tile cache redraw. endCutscene does
     * nothing unless a cutscene is running.
     */
    private static void resetState() {
        GameObject.targetsLeft = 0;
        GameObject.globalTimer = 0;
        deathState = 0;
        lastTileX = -1;
        lastTileY = -1;
        lastPixelX = -1;
        lastPixelY = -1;
        dirtyFlags = -1;
        borderWidth = 0;
        borderSpeed = 0;
        flashHeight = 0;
        flashSpeed = 0;
        shakeCount = 0;
        controlMode = -1;
        pendingCutscene = -1;
        cutsceneDelay = -1;
        popupText = -1;
        iconId = -1;
        meterTimer = -1;
        hintId = -1;
        hintIcon = -1;
        cameraFrozen = false;
        snowActive = true;
        healthBar = -1;
        healthFlash = 0;
        energyBar = -1;
        energyFlash = 0;
        bossBar = -1;
        bossFlash = 0;
        endCutscene();
    }

    /**
     * Creates objects from the level's spawn records. Each record is one count byte and that many
     * signed little-endian 16-bit values: kind, x, y, then up to 14 properties. Kinds with no
     * objectTypes row are skipped. With playerOnly set, only type 4194325 is created, which is
     * used when the level is shown behind the menu.
     */
    private static void spawnLevelObjects(boolean playerOnly) {
        idCounter = 0;
        int pos = 0;
        byte[] data;
        if ((data = objectData) == null) {
            return;
        }
        int[] values = new int[17];
        int[] properties = new int[14];
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                values[i] = 0;
            }
            // values is cleared for each record so fields a short record leaves out are read as 0.
            int count = data[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                values[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = values[0];
            // Positions are stored in 11-pixel tile units and converted to 16-unit world
            // coordinates: 11 becomes 16, one tile.
            int objectX = values[1] * 16 / 11;
            int objectY = values[2] * 16 / 11;
            for (int i = 0; i < 14; i++) {
                properties[i] = values[i + 3];
            }
            int offset;
            // Finds the 4-byte objectTypes row whose first byte equals the kind; offset ends at
            // 148 when none of the 37 rows matches.
            for (offset = 0; offset < 148 && kind != (objectTypes[offset] & 0xff); offset += 4) {
            }
            if (offset < 148) {
                int type = readInt(objectTypes, offset) & 0xffffff;
                byte variant = objectTypes[offset + 3];
                if (playerOnly && type != 4194325) {
                    continue;
                }
                // The player: spawns at the checkpoint if one is set, otherwise records the
                // level's position and facing as the spawn. The camera snaps to its target and the
                // tile cache is marked for a full redraw.
                if ((type & 0x20000) != 0) {
                    if (spawnX == -1 && spawnY == -1) {
                        // Shifting by 8 turns whole units into the 8.8 fixed point used for
                        // positions.
                        spawnX = objectX << 8;
                        spawnY = objectY << 8;
                        spawnFacing = properties[0] != 0;
                    }
                    player = new GameObject(type, variant, 0, 0, null);
                    player.place(spawnX, spawnY, spawnFacing);
                    computeTarget();
                    cameraX = targetX;
                    cameraY = targetY;
                    lastTileX = -1;
                    lastTileY = -1;
                    continue;
                }
                // Placed 16 units to the side of the spawn point: x + 16 when spawnFacing is true,
                // x - 16 when false, at the spawn height.
                if (type == 327683) {
                    objectX = (spawnX >> 8) - (spawnFacing ? -16 : 16);
                    objectY = spawnY >> 8;
                }
                new GameObject(type, variant, objectX, objectY, properties);
            }
        }
        // Objects created after spawning get uid -1 in addObject and are never tracked for
        // checkpoints.
        idCounter = -1;
        GameObject.setupAll(levelMode == 2 ? 256 : 5);
        // Restores saved objects and removals only when the checkpoint belongs to this level.
        restoreCheckpoint();
        if (spawnItem != 0 && !playerOnly) {
            runEvent(spawnItem, 1);
        }
        System.gc();
    }

    /**
     * Reads a short array whose count is byte 2 and whose entries start at byte 3, two
     * little-endian bytes each. For the main tile header bytes 0 and 1 are the map size, read
     * separately in loadLevelFiles.
     */
    private static short[] readShorts(byte[] data) {
        if (data == null) {
            return null;
        }
        int count;
        short[] array = new short[count = data[2] & 0xff];
        int offset = 3;
        for (int i = 0; i < count; i++) {
            array[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
        }
        return array;
    }

    /**
     * With load true, reads the sprite sets listed for levelIndex from the packs "/s0" to "/s3",
     * one group at a time so only one pack is open. Each set loads its main entry and, if it has
     * palettes, palette j from the entry j after the main one. With load false, builds all frame
     * images of per-level sets whose fourth info byte is positive and drops their raw data to save
     * memory.
     */
    private static void loadSprites(boolean load) {
        if (load) {
            int index = 0;
            int level = 0;
            // Skips the headers of earlier levels: each is 2 bytes plus its count of set numbers.
            // Example: if level 0 lists 3 sets, level 1's header starts at byte 5.
            while (level++ < levelIndex) {
                index += 2 + levelHeaders[index + 1];
            }
            levelMode = levelHeaders[index++];
            byte count = levelHeaders[index++];
            for (int group = 0; group < 4; group++) {
                int opened = -1;
                int pointer = index;
                // The packs are streamed, and a streamed read returns null for any entry behind
                // the one last read, so a level's sets in one group must appear in ascending entry
                // order.
                for (int i = 0; i < count; i++) {
                    byte set;
                    int info = (set = levelHeaders[pointer++]) << 2;
                    if (group == spriteSetInfo[info]) {
                        if (opened == -1) {
                            opened = 0;
                            openResource(new StringBuffer().append("/s").append(spriteSetInfo[info]).toString(), false);
                        }
                        info++;
                        spriteSets[set] = new Layer();
                        spriteSets[set].load(getResourceBytes(spriteSetInfo[info], false), 0);
                        info++;
                        if (spriteSetInfo[info] > 0) {
                            // Palette 0 of each set is cleared; the other palettes come from the
                            // pack.
                            spriteSets[set].setPalette(0, null);
                            for (int j = 1; j < spriteSetInfo[info]; j++) {
                                byte[] bytes = getResourceBytes(spriteSetInfo[info - 1] + j, false);
                                spriteSets[set].setPalette(j, bytes);
                            }
                        }
                    }
                }
            }
            closeResource();
            return;
        }
        for (int i = 0, j = 3; i < 30; i++, j += 4) {
            if (spriteSetInfo[j - 3] >= 0 && spriteSets[i] != null && spriteSetInfo[j] > 0) {
                for (int k = 0; k < spriteSets[i].imageCount; k++) {
                    spriteSets[i].buildFrames(k, 0, -1, -1);
                }
                spriteSets[i].rawData = null;
                spriteSets[i].frameData = null;
                spriteSets[i].frameRects = null;
                System.gc();
            }
        }
    }

    /**
     * Reads the nine entries of levelIndex from the streamed "/l" pack in ascending order, as a
     * streamed read requires: back tile header, main tile header, back and main tile maps, tile
     * flags, spawn records, scripts, and string table 3 with its offsets.
     */
    private static void loadLevelFiles() {
        openResource("/l", false);
        int offset = levelIndex * 9;
        byte[] bytes = getResourceBytes(0 + offset, false);
        byte[] bytes2 = getResourceBytes(1 + offset, false);
        backTileMap = getResourceBytes(2 + offset, false);
        tileMap = getResourceBytes(3 + offset, false);
        tileFlags = getResourceBytes(4 + offset, false);
        objectData = getResourceBytes(5 + offset, false);
        scriptData = getResourceBytes(6 + offset, false);
        loadStrings(3, getResourceBytes(7 + offset, false), getResourceBytes(8 + offset, false));
        closeResource();
        // The main tile header starts with the map width and height in tiles.
        mapWidth = bytes2[0] & 0xff;
        mapHeight = bytes2[1] & 0xff;
        backTileIds = readShorts(bytes);
        tileIds = readShorts(bytes2);
        System.gc();
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Loads sprite sets whose group byte is negative from the preloaded "/s" pack over several
     * loading frames: stage 0 opens the pack, stage 3 builds set 0 and stage 4 builds sets 1 to
     * 29, then closes the pack. Each built set is released from the pack at once to save memory.
     */
    private static void loadStage(int stage) {
        switch (stage) {
            case 0:
                openResource("/s", true);
                return;
            case 1:
                if (spriteSetInfo[0] < 0) {
                    getResourceBytes(spriteSetInfo[1], false);
                    return;
                }
                break;
            case 3:
                if (spriteSetInfo[0] < 0) {
                    byte set = spriteSetInfo[1];
                    byte[] array = resourceData[set];
                    spriteSets[0] = new Layer();
                    spriteSets[0].load(array, 0);
                    releaseResource(set);
                    if (spriteSetInfo[3] > 0) {
                        spriteSets[0].buildFrames(0, 0, -1, -1);
                        spriteSets[0].rawData = null;
                        spriteSets[0].frameData = null;
                        spriteSets[0].frameRects = null;
                        System.gc();
                        return;
                    }
                }
                break;
            case 4: {
                // j steps through spriteSetInfo in rows of four so that j = 4 * i.
                for (int i = 1, j = 4; i < 30; i++, j += 4) {
                    if (spriteSetInfo[j] < 0) {
                        spriteSets[i] = new Layer();
                        spriteSets[i].load(getResourceBytes(spriteSetInfo[j + 1], false), 0);
                        releaseResource(spriteSetInfo[j + 1]);
                        if (spriteSetInfo[j + 3] > 0) {
                            spriteSets[i].buildFrames(0, 0, -1, -1);
                            spriteSets[i].rawData = null;
                            spriteSets[i].frameData = null;
                            spriteSets[i].frameRects = null;
                            System.gc();
                        }
                    }
                }
                closeResource();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs one level loading step for steps 8 to 14: files, sprites, tile sheets, music, frame
     * images, then main and back tile images. Splitting them lets drawLoading draw its bar between
     * steps.
     */
    private static void loadLevelStep(int level, int step) {
        switch (step) {
            case 8:
                levelIndex = level;
                loadLevelFiles();
                return;
            case 9:
                loadSprites(true);
                return;
            case 10:
                // Mode 1 levels use fixed screens; other modes scroll.
                scrolling = levelMode != 1;
                tileSheet = loadLayer(new StringBuffer().append("/t").append(levelMode).toString());
                if (levelMode == 2) {
                    backTileSheet = null;
                } else {
                    backTileSheet = loadLayer("/ts");
                }
                // Drops Layer's shared cache so it does not keep images from the previous level.
                Layer.tileCache = null;
                return;
            case 11:
                loadMusic();
                return;
            case 12:
                loadSprites(false);
                return;
            case 13:
                tileImages = buildImages(tileSheet, tileIds, 0);
                tileSheet = null;
                System.gc();
                return;
            case 14:
                // Level 2 draws its back tiles with palette 1.
                backTileImages = buildImages(backTileSheet, backTileIds, levelIndex == 2 ? 1 : 0);
                backTileSheet = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the foreground bit on a width by height block of cells. There is no bounds check, so
     * the block must lie inside the map.
     */
    public static void markTiles(int col, int row, int width, int height) {
        for (int y = 0; y < height; y++) {
            int offset = col + (row + y) * mapWidth;
            int x = 0;
            while (x < width) {
                tileFlags[offset] |= 1;
                x++;
                offset++;
            }
        }
    }

    /**
     * Loads entry 0 of a preloaded pack into a new Layer; any failure returns null.
     */
    private static Layer loadLayer(String name) {
        Layer layer = null;
        try {
            openResource(name, true);
            (layer = new Layer()).load(getResourceBytes(0, false), 0);
            closeResource();
        } catch (Exception e) {
        }
        return layer;
    }

    /**
     * Turns each tile id into an image through the layer's palette; negative ids and a null layer
     * leave null entries or a null array.
     */
    private static Image[] buildImages(Layer layer, short[] ids, int paletteIndex) {
        Image[] images = null;
        try {
            if (layer != null) {
                images = new Image[ids.length];
                layer.paletteIndex = paletteIndex;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] >= 0) {
                        images[i] = layer.getImage(ids[i]);
                    }
                }
            }
        } catch (Exception e) {
        }
        return images;
    }

    /**
     * Returns the tile type from bits 1 to 3 of the cell flags, or -1 outside the map. Example:
     * flags 0x0B give (0x0B & 0xF) >> 1 = 5.
     */
    public static int getTileType(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = x + y * mapWidth;
            return (tileFlags[index] & 0xf) >> 1;
        }
        return -1;
    }

    /**
     * Changes a cell's tile type and records the old flags for restoreTiles. value must already be
     * shifted into bits 1 to 3, for example 4 for type 2, since the 0xF1 mask keeps bit 0 and the
     * high bits. More than 16 changes before a restore would overflow tileUndo.
     */
    public static void setTileType(int x, int y, int value) {
        int index = x + y * mapWidth;
        tileUndo[++tileUndoTop] = (short) tileFlags[index];
        tileUndo[++tileUndoTop] = (short) index;
        tileFlags[index] &= 0xf1;
        tileFlags[index] |= value;
    }

    /**
     * Pops pairs in reverse order, so a cell changed twice ends with its original flags.
     */
    private static void restoreTiles() {
        while (tileUndoTop >= 0) {
            short index = tileUndo[tileUndoTop--];
            tileFlags[index] = (byte) tileUndo[tileUndoTop--];
        }
    }

    /**
     * Central event dispatcher for scripts (op 43), objects and checkpoints. Events 1 to 3 set the
     * caption, 100 to 199 trigger all objects with that tag, and 200 and above control music,
     * death, cutscenes, level end, shake, camera, control modes, popups, hints and snow.
     */
    public static void runEvent(int event, int value) {
        if (event == 1) {
            captionIcon = value;
            dirtyFlags |= 2;
        } else if (event == 2) {
            captionTimer = value;
        } else if (event == 3) {
            captionText = value;
            dirtyFlags |= 2;
        } else if (event >= 100 && event <= 199) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].tag == event) {
                    objects[i].trigger(value);
                }
            }
        } else if (event == 250) {
            playTrack(value);
        } else if (event == 249) {
            // For event 249, value 100 deals 1000 damage, 0 starts the death popup on the next
            // gameplay frame, and any other value shows a type 1 popup with that text at once.
            if (value == 100) {
                player.hurt(1000, 1);
            } else if (value == 0) {
                deathState = 1;
            } else {
                deathState = 2;
                showPopup(1, value);
            }
        } else if (event == 248) {
            // Notices a player whose health has dropped to 0 or below and starts the death popup.
            if (deathState == 0 && player != null && player.health <= 0) {
                deathState = 1;
            }
        } else if (event == 251) {
            startCutscene(value, false);
        } else if (event == 255) {
            endLevel(value);
        } else if (event == 253) {
            shake(value);
        } else if (event == 254) {
            if (value == 1) {
                computeTarget();
            }
            // Freezing recomputes the target first so the camera holds the current view.
            cameraFrozen = value == 1;
        } else if (event == 200) {
            controlMode = value;
            GameObject.targetsLeft = 0;
            if (controlMode == 4) {
                startMeter(3, 4);
            }
        } else if (event == 201) {
            if (controlMode == 1 || controlMode == 2 || controlMode == 3) {
                GameObject.ann.action = 4;
            }
            controlMode = -1;
            meterTimer = -1;
        } else if (event == 203) {
            showPopup(2, value);
        } else if (event == 204) {
            // Value 255 cancels any pending cutscene and its delay; other values wait for
            // targetsLeft to reach 0 through removeObject.
            if (value == 255) {
                cutsceneDelay = -1;
                pendingCutscene = -1;
                return;
            }
            GameObject.targetsLeft = 0;
            pendingCutscene = value;
        } else if (event == 205) {
            // Shows hint 2, starts a mode 1 meter with six rounds and puts the player into action
            // 13 with animation 56.
            setHint(2, -1);
            startMeter(1, 6);
            player.action = 13;
            player.subAction = 4;
            player.timer = 20;
            player.setAnimation(56);
        } else if (event == 230) {
            snowActive = value == 1;
        } else if (event == 232) {
            removeObject(GameObject.eventObject);
            GameObject.eventObject = null;
        }
    }

    /**
     * 255 means the game is finished: a type 3 popup returns to the main menu and lastLevel -2
     * hides the continue item. Otherwise the next level is selected and unlocked; levels 2 and 4
     * go straight to loading, the others first show a type 5 popup whose closing starts the load.
     * Progress is saved either way.
     */
    private static void endLevel(int nextLevel) {
        if (nextLevel == 255) {
            showPopup(3, 18);
            lastLevel = -2;
            playTrack(4);
        } else {
            if (levelIndex != 2 && levelIndex != 4) {
                showPopup(5, levelIndex);
                playTrack(3);
            } else {
                state = 6;
                loadStep = 0;
                stateFrame = 0;
                newLevel = true;
            }
            selectedLevel = nextLevel;
            checkpointLevel = -1;
            if (maxLevel < nextLevel) {
                maxLevel = nextLevel;
            }
        }
        syncRecords(true);
    }

    /**
     * Lets each live object think when it has the always-active flag 0x40000000 or is in range,
     * then removes objects marked 0x1000 while keeping the order of the rest. Example: [a, x, b]
     * with x marked becomes [a, b] and objectCount 2. An exception stops the pass quietly,
     * skipping both the rest of the thinking and the compaction.
     */
    private static void updateObjects() {
        try {
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].flags & 0x1000) == 0 && ((objects[i].flags & 0x40000000) != 0 || objects[i].inRange(1))) {
                    objects[i].think();
                }
            }
            int kept = 0;
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].flags & 0x1000) != 0) {
                    objects[i] = null;
                } else {
                    if (kept != i) {
                        objects[kept] = objects[i];
                        objects[i] = null;
                    }
                    kept++;
                }
            }
            objectCount = kept;
        } catch (Exception e) {
        }
    }

    /**
     * Advances animation for the same objects that think: always-active ones or those in range.
     */
    private static void animateObjects() {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x40000000) != 0 || objects[i].inRange(1)) {
                objects[i].animate();
            }
        }
    }

    /**
     * Computes the camera target in negated 8.8 units. A full screen is 121 pixels, which is 176
     * world units, so 22528 (88 << 8) centres an x position, and 14848 (58 << 8) and 29952 (117 <<
     * 8) put the player about a third in from the right or left edge. Fixed-screen levels instead
     * snap to the screen holding the player.
     */
    private static void computeTarget() {
        GameObject target = player;
        if (scrolling) {
            if (cameraFrozen) {
                return;
            }
            boolean riding = target.anim == 17;
            // Action 16 frames the object the player is attached to instead of the player.
            if (target.action == 16) {
                int[] bounds;
                targetX = -((bounds = target.attachedTo.getBounds())[0] + bounds[2]) / 2 + ((target.flags & 1) == 0 ? 14848 : 29952);
                targetY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (borderWidth <= 0 && target.action != 13 && !riding) {
                // Facing comes from flag bit 0 and is flipped during action 10.
                int facing = ((target.flags & 1) == 0 ? 1 : 0) ^ (target.action == 10 ? 1 : 0);
                if (riding) {
                    targetX = -target.x + (facing != 0 ? 8960 : 35840);
                } else if (target.action != 15 && target.anim != 77 && target.anim != 76 && target.anim != 80 && target.anim != 79) {
                    targetX = -target.x + (facing != 0 ? 14848 : 29952);
                } else {
                    int[] bounds;
                    targetX = -((bounds = target.getBounds())[0] + bounds[2]) / 2 + 22528;
                }
                targetY = -target.y;
                // Vertical offsets: flag 0x400 adds 132 units (3/4 of a screen), flag 0x800 adds
                // 58, and actions 9 and 10 centre at 88; otherwise the player sits 132 units down.
                if ((target.flags & 0x400) != 0) {
                    targetY += 33792;
                } else if ((target.flags & 0x800) != 0) {
                    targetY += 14848;
                } else if (target.action != 10 && target.action != 9) {
                    targetY = -target.y + 33792;
                } else {
                    targetY += 22528;
                }
            } else {
                // With borders shown, action 13 or riding, the target centres the player's bounds;
                // vertically only while borderWidth is 0, using half the view height.
                int[] bounds;
                targetX = -((bounds = target.getBounds())[0] + bounds[2]) / 2 + 22528;
                if (borderWidth == 0) {
                    targetY = -(bounds[1] + bounds[3]) / 2 + (clipH / 2 << 8);
                }
            }
            // Adds a look-ahead that grows by 1/6 of 48 units per frame up to 48 units. Example:
            // after 3 frames riding right, targetX gains 12288 * 3 / 6 = 6144, which is 24 units.
            if ((target.params[18] > 4 || riding) && borderWidth == 0) {
                if (riding && (target.flags & 1) != 0) {
                    lookRightCount++;
                } else {
                    lookRightCount = 0;
                }
                if (riding && (target.flags & 1) == 0) {
                    lookLeftCount++;
                } else {
                    lookLeftCount = 0;
                }
                targetX += lookRightCount < 6 ? 12288 * lookRightCount / 6 : 12288;
                targetX -= lookLeftCount < 6 ? 12288 * lookLeftCount / 6 : 12288;
            }
        } else {
            // fixed screens: snap to the screen that holds the player
            int[] bounds = target.getBounds();
            // Example: x = 50000 gives targetX -50000, and -50000 % 45056 = -4944, so targetX
            // becomes -45056, the second screen. The remainder keeps the sign of the dividend, so
            // negative values round toward zero.
            int playerX = target.x;
            int centerY = bounds[1] + bounds[3] >> 1;
            targetX = -playerX;
            targetX -= targetX % 45056;
            targetY = -centerY;
            targetY -= targetY % 45056;
        }
    }

    /**
     * Positive amounts shake vertically and play track 6 from 10 upward; zero or negative amounts
     * shake horizontally for -amount frames.
     */
    public static void shake(int amount) {
        if (amount > 0) {
            shakeCount = amount;
            shakeVertical = true;
            if (amount >= 10) {
                playTrack(6);
            }
        } else {
            shakeCount = -amount;
            shakeVertical = false;
        }
    }

    /**
     * Borders grow 2 pixels per frame in drawWorld until they reach 15.
     */
    public static void openBorders() {
        borderSpeed = 2;
    }

    /**
     * Shrinks both the side borders and the top and bottom bars back to 0.
     */
    public static void closeEffects() {
        borderSpeed = -2;
        flashSpeed = -2;
    }

    public static void startFlash() {
        flashSpeed = 2;
    }

    public static void stopFlash() {
        flashSpeed = -2;
    }

    /**
     * Sets the world clip. In play the view is 121 pixels square starting at x 4; while the
     * cutscene bars are settled it shows rows 11 to 86, and a hint limits its height to 86. In
     * menus it lies between the curtains with a 2-pixel margin: curtains at 26 and 89 give y 28
     * and height 60, while closed curtains at 56 and 53 give a negative height, so nothing shows.
     */
    private static void computeView() {
        int offsetX = 0;
        int offsetY = 0;
        int top;
        int height;
        if (state != 4 && state != 5) {
            top = 0;
            height = 121;
            if (inCutscene && cutsceneTimer == 0) {
                top = 11;
                height = 75;
            }
            if (hintId >= 0 && height > 86) {
                height = 86;
            }
        } else {
            top = curtainTop + 2;
            height = curtainBottom - curtainTop - 3;
        }
        clipX = offsetX + 4;
        clipY = top + offsetY;
        clipW = 121;
        clipH = height;
    }

    /**
     * Moves the camera, updates the border and bar animations, then draws in order: cached
     * background tiles, background objects, foreground tiles (mode 0 only), objects of layers 2 to
     * 4 (or cutscene actors), snow, borders and bars. In state 9 the camera and animations stay
     * frozen so the pause menu shows a still picture.
     */
    private static void drawWorld() {
        int shakeOffset = 0;
        if (state != 9) {
            // Lowest camera value, where the map's right or bottom edge meets the view edge.
            // Example: mapWidth 20 gives 220 - 121 = 99 pixels, shifted to 25344 and scaled by
            // 16/11 to 36864, so minX is -36864.
            int minX = -(mapWidth * 11 - 121 << 8) * 16 / 11;
            int minY = -(mapHeight * 11 - 121 << 8) * 16 / 11;
            if (inCutscene) {
                cameraX = scriptX;
                cameraY = scriptY;
            } else if (scrolling) {
                if (targetX > 0) {
                    targetX = 0;
                }
                if (targetX < minX) {
                    targetX = minX;
                }
                if (targetY > 0) {
                    targetY = 0;
                }
                if (targetY < minY) {
                    targetY = minY;
                }
                // Scrolling cameras close half the remaining distance each frame: from 0 toward
                // -1000 they go -500, -750, -875.
                cameraY = (cameraY + targetY) / 2;
                cameraX = (cameraX + targetX) / 2;
            } else {
                cameraX = targetX;
                cameraY = targetY;
            }
            if (shakeCount > 0) {
                // The offset is shakeCount * 128 with its sign alternating each frame; at
                // shakeCount 5 it is -640, half a world unit per step.
                shakeOffset = shakeCount << 7;
                if ((shakeCount & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                if (shakeVertical) {
                    cameraY += shakeOffset;
                } else {
                    cameraX += shakeOffset;
                }
                shakeCount--;
            }
            // Clamped again because the shake can push the camera past the map edges.
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            borderWidth += borderSpeed;
            flashHeight += flashSpeed;
            if (borderWidth < 0) {
                borderWidth = 0;
                borderSpeed = 0;
            }
            if (borderWidth > 15) {
                borderWidth = 15;
                borderSpeed = 0;
            }
            if (flashHeight < 0) {
                flashHeight = 0;
                flashSpeed = 0;
            }
            if (flashHeight > 8) {
                flashHeight = 8;
                flashSpeed = 0;
            }
        }
        int viewX = -(cameraX >> 8);
        int viewY = -(cameraY >> 8);
        try {
            // Background objects get new screen positions only when the view moved; other objects
            // move on their own, so they are updated every frame.
            boolean moved = viewX != lastPixelX || viewY != lastPixelY;
            if (moved) {
                for (int i = 0; i < backgroundCount; i++) {
                    backgroundObjects[i].computeScreen();
                }
            }
            for (int i = 0; i < objectCount; i++) {
                objects[i].computeScreen();
            }
        } catch (Exception e) {
        }
        computeView();
        try {
            trackCamera(viewX, viewY);
            drawBackground();
            setClip(clipX, clipY, clipW, clipH);
            for (int i = 0; i < backgroundCount; i++) {
                if (backgroundObjects[i].inRange(2)) {
                    backgroundObjects[i].draw(graphics);
                }
            }
            if (levelMode == 0) {
                drawTiles(viewX, viewY);
            }
        } catch (Exception e) {
        }
        try {
            setClip(clipX, clipY, clipW, clipH);
            // While the bars are still closing (timer 12 or more) objects are drawn as normal;
            // after that only cutscene actors and the objects that animate in cutscenes are drawn.
            if (inCutscene && cutsceneTimer < 12) {
                if (inCutscene) {
                    drawActors();
                }
            } else {
                for (int layer = 2; layer <= 4; layer++) {
                    for (int i = 0; i < objectCount; i++) {
                        // Flag 0x80000000 draws an object even when it is out of range.
                        if (objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].inRange(2))) {
                            objects[i].draw(graphics);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (levelMode == 2) {
            drawSnow();
        }
        if (borderWidth > 0) {
            setClip(4, 0, 121, 121);
            graphics.setColor(0);
            graphics.fillRect(4, clipY, borderWidth, clipH);
            graphics.fillRect(125 - borderWidth, clipY, borderWidth, clipH);
        }
        if (flashHeight > 0) {
            setClip(4, 0, 121, 121);
            graphics.setColor(4456448);
            graphics.fillRect(4, 0, 121, flashHeight);
            graphics.fillRect(4, 121 - flashHeight, 121, flashHeight);
        }
        // On fixed screens a shake shifts the picture, so black strips cover the top two rows and,
        // in level 1 without a hint, the bottom two.
        if (!scrolling && shakeOffset != 0) {
            if (inCutscene) {
                setClip(4, 0, 0, 86);
            } else {
                setClip(4, 0, 121, 121);
            }
            graphics.setColor(0);
            graphics.fillRect(4, 0, 121, 2);
            if (hintId < 0 && levelIndex == 1) {
                graphics.fillRect(4, 119, 121, 2);
            }
        }
    }

    /**
     * Spreads 80 flakes over the view. random.nextInt() % 100 lies in -99 to 99, so positions
     * start in -119 to 119 and drawSnow wraps them into 0 to 120. Speeds are -10 to -6 pixels
     * sideways per frame, and a non-zero size draws a 2 by 2 flake.
     */
    private static void initSnow() {
        snowX = new int[80];
        snowY = new int[80];
        snowSpeed = new int[80];
        snowSize = new byte[80];
        for (int i = 0; i < 80; i++) {
            snowX[i] = random.nextInt() % 100 * 121 / 100;
            snowY[i] = random.nextInt() % 100 * 121 / 100;
            snowSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            snowSize[i] = (byte) (random.nextInt() % 2);
        }
        snowActive = true;
    }

    /**
     * Moves the flakes unless snow is off or the pause menu is showing, wraps them into the
     * 121-pixel square and stores the wrapped values back so they never grow without bound.
     * Positions are in screen pixels, so snow does not move with the camera.
     */
    private static void drawSnow() {
        for (int i = 0; i < 80; i++) {
            if (snowActive && state != 9) {
                snowX[i] += snowSpeed[i];
                snowY[i] += 2;
            }
            int x = snowX[i] + 0;
            int y = snowY[i] + 0;
            while (x < 0) {
                x += 121;
            }
            while (x >= 121) {
                x -= 121;
            }
            while (y < 0) {
                y += 121;
            }
            while (y >= 121) {
                y -= 121;
            }
            snowX[i] = x;
            snowY[i] = y;
            graphics.setColor(16777215);
            if (snowSize[i] != 0) {
                graphics.fillRect(x, y, 2, 2);
            } else {
                graphics.fillRect(x, y, 1, 1);
            }
        }
    }

    // draws the tiles flagged as foreground on top of the objects
    private static void drawTiles(int viewX, int viewY) {
        // Walks the visible cells and draws only those with foreground bit 0, straight to the
        // screen. Example: viewX 40 gives 40 * 11 / 16 = 27 pixels and 27 % 11 = 5, so startX is
        // -1, col is 2, and cols is (40 + 175 >> 4) - 2 = 11, so 12 columns are drawn.
        setClip(clipX, clipY, clipW, clipH);
        int startX = 4 - viewX * 11 / 16 % 11;
        int startY = 0 - viewY * 11 / 16 % 11;
        int col = viewX >> 4;
        int row = viewY >> 4;
        int cols = (viewX + 176 - 1 >> 4) - col;
        int rows = (viewY + 176 - 1 >> 4) - row;
        for (int i = 0; i <= rows; i++) {
            int index = col + (row + i) * mapWidth;
            int drawY = startY + i * 11;
            for (int j = 0; j <= cols; j++) {
                int drawX = startX + j * 11;
                int tile;
                if ((tileFlags[index] & 1) == 0) {
                    tile = -1;
                } else {
                    tile = tileMap[index] & 0xff;
                }
                if (tile >= 0 && tileImages[tile] != null) {
                    graphics.drawImage(tileImages[tile], drawX, drawY, 20);
                }
                index++;
            }
        }
    }

    /**
     * Setting all upper dirty bits makes drawHud repaint the hint panel and the bars.
     */
    public static void setHint(int id, int icon) {
        hintId = id;
        hintIcon = icon;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Also repaints the black side strips, so it needs graphics and must only be called during a
     * paint.
     */
    public static void clearHint() {
        hintId = -1;
        hintIcon = -1;
        dirtyFlags |= 0xffff0000;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 4, 116);
        graphics.fillRect(125, 0, 3, 116);
    }

    /**
     * A held icon (timer above 1) is not replaced by another. Ids above 4 are held for 8 frames;
     * lower ids keep the old timer and, once it reaches 1 or 0, drawHud blinks them by toggling
     * between 0 and 1.
     */
    public static void showIcon(int id) {
        if (iconTimer <= 1) {
            iconId = id;
        }
        if (id > 4) {
            iconTimer = 8;
        }
    }

    /**
     * Starts a meter: mode 1 a needle that swings from 0, mode 2 a bar filled to 13 of 26, mode 3
     * a countdown from 300, which drawHud shows as 00:30. meterTimer counts rounds for mode 1 and
     * blinks for modes 2 and 3.
     */
    public static void startMeter(int mode, int timer) {
        meterMode = mode;
        meterTimer = timer;
        switch (meterMode) {
            case 1:
                meterValue = 0;
                meterVelocity = 0;
                meterSpeed = 256;
                return;
            case 2:
                meterValue = 13;
                meterVelocity = 1;
                return;
            case 3:
                meterValue = 300;
                break;
            default:
                break;
        }
    }

    /**
     * Advances a meter one frame and returns true when a round ends. Mode 1 keeps the needle up
     * with the two key groups against a speed that grows by 1/24 of itself each frame; reaching
     * ±60 ends a round. Mode 2 fills by taps and drains by one per frame; reaching 0 ends the
     * meter.
     */
    public static boolean updateMeter() {
        switch (meterMode) {
            case 1:
                // 0x1010 is the mapKey bits for key code 2 and digit 4, 0x2040 those for key code
                // 5 and digit 6; each press pushes by 512, limited to ±1024.
                if ((keysPressed & 0x1010) != 0) {
                    meterVelocity -= 512;
                }
                if ((keysPressed & 0x2040) != 0) {
                    meterVelocity += 512;
                }
                if (Math.abs(meterVelocity) > 1024) {
                    if (meterVelocity < 0) {
                        meterVelocity = -1024;
                    } else {
                        meterVelocity = 1024;
                    }
                }
                // Damping: velocity loses an eighth per frame. Example: speed 256 with velocity 0
                // becomes 256 + 10 = 266, adding 1 to meterValue.
                meterVelocity -= meterVelocity / 8;
                meterSpeed = meterSpeed + meterSpeed / 24 + meterVelocity / 4;
                if (meterSpeed > 1024) {
                    meterSpeed = 1024;
                } else if (meterSpeed < -1024) {
                    meterSpeed = -1024;
                } else if (meterSpeed == 0) {
                    meterSpeed = 64;
                }
                // The speed is in 1/256 steps, so the largest speed 1024 moves the needle 4 per
                // frame.
                meterValue += meterSpeed >> 8;
                if (Math.abs(meterValue) > 60) {
                    if (meterValue < 0) {
                        meterValue = -60;
                    } else {
                        meterValue = 60;
                    }
                    meterSpeed = 0;
                    meterTimer--;
                    return true;
                }
                break;
            case 2:
                if (meterValue < 26) {
                    showIcon(1);
                }
                // Taps add 6 only while below 25, then clamp to 26: 22 becomes 28 and then 26,
                // while at exactly 25 taps add nothing and the bar keeps draining.
                if ((keysPressed & 0x4020) != 0) {
                    if (meterValue < 25) {
                        meterValue += 6;
                    }
                    if (meterValue > 26) {
                        meterValue = 26;
                    }
                    break;
                }
                if (meterValue < 26 && meterValue > 0) {
                    meterValue--;
                }
                if (meterValue == 0) {
                    meterTimer = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws a 22-pixel bar line at y + 1: the background colour over the full width, the fill
     * colour up to length, and white over the fill on odd flash frames.
     */
    private static void drawBar(int x, int y, int style, int length, int flash) {
        int fillColor;
        int backColor;
        switch (style) {
            case 1:
                fillColor = 41215;
                backColor = 470582;
                break;
            case 2:
                fillColor = 12058624;
                backColor = 4002308;
                break;
            default:
                fillColor = 16711680;
                backColor = 5838342;
                break;
        }
        graphics.setColor(backColor);
        graphics.drawLine(x, y + 1, x + 21, y + 1);
        if (length > 0) {
            graphics.setColor(fillColor);
            graphics.drawLine(x, y + 1, x + length, y + 1);
        }
        if ((flash & 1) == 1) {
            graphics.setColor(16777215);
            graphics.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    /**
     * Maps value out of max to 0 to 21 pixels; any non-zero value shows at least 1. Examples: 30
     * of 100 gives 6, 2 of 100 gives 0 and then 1.
     */
    private static int scaleBar(int value, int max) {
        if (value == 0) {
            return 0;
        }
        int length;
        if ((length = value * 21 / max) <= 0) {
            length = 1;
        }
        if (length > 21) {
            length = 21;
        }
        return length;
    }

    /**
     * Draws the HUD over the world each gameplay frame: side strips, action icon, meter, then
     * either the hint panel or the health, energy and boss bars with names and soft keys. Bar
     * changes start a six-frame blink and a redraw period through hudTimer. Finally it clears the
     * upper dirty bits so unchanged parts are not redrawn.
     */
    private static void drawHud() {
        boolean isJack = player == GameObject.jack;
        boolean hasAnn = GameObject.ann != null;
        boolean hasBoss = GameObject.vRex != null;
        // HUD timers only run when not paused and no popup is showing.
        boolean ticking = state != 9 && popupText < 0;
        int portrait = 0;
        int partnerPortrait = -1;
        if (isJack) {
            portrait = 2;
            if (hasAnn) {
                partnerPortrait = 3;
            }
        } else if (hasBoss) {
            partnerPortrait = 1;
        }
        drawFrameEdges(graphics);
        int health = scaleBar(player.health, 100);
        if (healthBar != health) {
            dirtyFlags |= 0x20000;
            if (healthBar >= 0) {
                // 6 - (flash & 1) restarts the blink at 6 or 5 so the current on or off phase
                // carries on without a jump. A bar drawn for the first time (value -1) does not
                // blink.
                healthFlash = 6 - (healthFlash & 1);
            }
            hudChanged = true;
        }
        if (healthFlash > 0) {
            healthFlash--;
            dirtyFlags |= 0x20000;
            hudChanged = true;
        }
        int energy;
        if (isJack) {
            if (hasAnn) {
                energy = scaleBar(GameObject.ann.health, 100);
            } else {
                energy = 0;
            }
        } else {
            // The second bar shows player.params[14] out of 50 unless the player is
            // GameObject.jack, whose second bar shows GameObject.ann's health.
            energy = scaleBar(player.params[14], 50);
        }
        if (energyBar != energy) {
            dirtyFlags |= 0x40000;
            if (energyBar >= 0) {
                energyFlash = 6 - (energyFlash & 1);
            }
            hudChanged = true;
        }
        if (energyFlash > 0) {
            energyFlash--;
            dirtyFlags |= 0x40000;
            hudChanged = true;
        }
        int boss = bossBar;
        if (!isJack && hasBoss) {
            // The boss bar scales to 500 in level 5 and to 700 otherwise.
            boss = scaleBar(GameObject.vRex.health, levelIndex == 5 ? 500 : 700);
        }
        if (bossBar != boss) {
            dirtyFlags |= 0x80000;
            if (bossBar >= 0) {
                bossFlash = 6 - (bossFlash & 1);
            }
            hudChanged = true;
        }
        if (bossFlash > 0) {
            bossFlash--;
            dirtyFlags |= 0x80000;
            hudChanged = true;
        }
        setClip(0, 0, 128, 116);
        Layer icons = spriteSets[29];
        if (iconId >= 0) {
            if (iconTimer > 1) {
                if (meterTimer >= 0 && (iconId == 5 || iconId == 13)) {
                    icons.drawFrame(graphics, iconId, 64, 108, 0, 0, 0);
                } else if (meterTimer >= 0 && (iconId == 7 || iconId == 15)) {
                    icons.drawFrame(graphics, iconId, 64, 108, 0, 0, 0);
                } else {
                    icons.drawFrame(graphics, iconId, 64, 108, 0, 0, 0);
                }
                if (ticking) {
                    iconTimer--;
                    if (iconTimer == 1) {
                        iconId = -1;
                    }
                }
            } else {
                int icon = iconId;
                // In the blinking phase, icon 1 is swapped for frame 2 or 0 depending on which
                // side of GameObject.vRex the player stands, under the shown params conditions.
                if (hasBoss && icon == 1 && player.params[23] > 0 && player.params[23] < 4 && player.params[16] != 1) {
                    if (player.x < GameObject.vRex.x) {
                        icon = 2;
                    } else {
                        icon = 0;
                    }
                }
                // iconTimer is 0 or 1 here and picks the blink sub-frame.
                icons.drawSubFrame(graphics, icon, iconTimer, 64, 108, 0, 0, 0);
                if (ticking) {
                    iconTimer = 1 - iconTimer;
                }
            }
        }
        if (meterTimer >= 0) {
            switch (meterMode) {
                case 1:
                    if (meterTimer < 6 && ticking) {
                        meterTimer--;
                    }
                    if ((meterTimer & 1) == 0) {
                        icons.drawFrame(graphics, 16, 64, 84, 0, 0, 0);
                        // Colour shifts with the needle's distance from upright: 0 gives (128,
                        // 255, 0) and 60 gives (212, 89, 42).
                        graphics.setColor(128 + Math.abs(meterValue) * 127 / 90, 255 - Math.abs(meterValue) * 250 / 90, Math.abs(meterValue) * 64 / 90);
                        graphics.drawLine(64, 84, 64 + (GameObject.cosine(meterValue - 90) * 45 >> 8), 84 + (GameObject.sine(meterValue - 90) * 45 >> 8));
                        graphics.drawLine(64, 84, 64 + (GameObject.cosine(meterValue - 90 - 1) * 45 >> 8), 84 + (GameObject.sine(meterValue - 90 - 1) * 45 >> 8));
                        graphics.drawLine(64, 84, 64 + (GameObject.cosine(meterValue - 90 + 1) * 45 >> 8), 84 + (GameObject.sine(meterValue - 90 + 1) * 45 >> 8));
                    }
                    break;
                case 2:
                    icons.drawFrame(graphics, 17, 64, 83, 0, 0, 0);
                    if (meterValue == 26 && ticking) {
                        meterTimer--;
                    }
                    if ((meterTimer & 1) == 0) {
                        graphics.setColor(Layer.blendColor(16711680, 255, meterValue, 26));
                        // The bar grows upward from y 84 by meterValue pixels, blended from one
                        // colour to the other as it fills.
                        graphics.fillRect(63, 84 - meterValue, 3, meterValue);
                    }
                    break;
                case 3: {
                    graphics.setColor(0);
                    graphics.fillRect(50, 0, 28, 11);
                    gameLayer.paletteIndex = 0;
                    // meterValue counts frames and is shown as if in tenths: 300 shows "00:30",
                    // and 95 shows "00:09" because values below 100 get an extra 0.
                    String minutes = new StringBuffer().append("0").append(meterValue / 600).append(":").toString();
                    if (meterValue < 100) {
                        minutes = new StringBuffer().append(minutes).append("0").toString();
                    }
                    String time = new StringBuffer().append(minutes).append("").append(meterValue % 600 / 10).toString();
                    if ((meterTimer & 1) == 0) {
                        gameLayer.drawString(graphics, time, 64, 1, 17);
                    }
                    if (meterValue > 0) {
                        if (ticking) {
                            meterValue--;
                        }
                        break;
                    }
                    // At zero the timer counts down from 4, blinking the text, and then shows the
                    // time-out popup.
                    if (ticking) {
                        meterTimer--;
                        if (meterTimer == 0) {
                            deathState = 2;
                            showPopup(1, 1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // getString returns the literal "" for a missing or empty entry, so this identity test
        // matches exactly those cases.
        if (hintId >= 0 && getString(3, hintId) != "") {
            // The panel is repainted only when setHint, showPopup or another caller set the dirty
            // bit, not every frame.
            if ((dirtyFlags & 0x10000) != 0) {
                graphics.setColor(2826511);
                graphics.fillRect(0, 86, 128, 30);
                graphics.setColor(6112796);
                graphics.drawLine(0, 87, 128, 87);
                graphics.setColor(0);
                graphics.drawLine(0, 86, 128, 86);
                gameLayer.paletteIndex = 0;
                if (hintIcon >= 0) {
                    graphics.setColor(-8076544);
                    graphics.drawRect(7, 90, 17, 22);
                    spriteSets[27].drawFrame(graphics, hintIcon, 8, 91, 0, 0, 0);
                    gameLayer.drawText(graphics, getString(3, hintId), 80, 101, 3);
                } else if (levelIndex != 3 || hintId != 1) {
                    gameLayer.drawText(graphics, getString(3, hintId), 64, 102, 3);
                }
                drawSoftKeys(graphics, 39, 36);
            }
        } else {
            // A full second bar also keeps the bar display alive.
            if (hudChanged || !isJack && player.params[14] == 50) {
                if (hudTimer == 0) {
                    hudTimer = 60;
                } else if (hudTimer < 65) {
                    hudTimer = 65;
                }
                hudChanged = false;
            }
            // Bars are redrawn while hudTimer counts down by 2 per frame, so 60 gives 30 frames of
            // redraws.
            if (hudTimer > 0) {
                hudTimer -= 2;
                int slide = 0;
                if (60 - hudTimer < -5) {
                    slide = -5 - (60 - hudTimer);
                } else if (hudTimer < -5) {
                    slide = -5 - hudTimer;
                }
                icons.drawFrame(graphics, portrait, 68, 97 + slide, 0, 0, 0);
                if (partnerPortrait >= 0) {
                    icons.drawFrame(graphics, partnerPortrait, 68, 97 + slide, 0, 0, 0);
                }
                if (isJack) {
                    drawBar(24, 112 + slide, 0, health, healthFlash);
                } else {
                    drawBar(29, 108 + slide, 0, health, healthFlash);
                }
                healthBar = health;
                if (isJack) {
                    if (hasAnn) {
                        drawBar(65, 112 + slide, 0, energy, energyFlash);
                    }
                } else {
                    drawBar(29, 112 + slide, 1, energy, energyFlash);
                }
                energyBar = energy;
                if (hasBoss) {
                    drawBar(86, 108 + slide, 2, boss, bossFlash);
                }
                bossBar = boss;
            }
            drawSoftKeys(graphics, 39, 36);
            if (isJack) {
                gameLayer.drawString(graphics, "JACK", 4, 122, 20);
                if (hasAnn) {
                    gameLayer.drawString(graphics, "ANN", 53, 122, 20);
                }
            } else {
                gameLayer.drawString(graphics, "KONG", 4, 122, 20);
                if (hasBoss) {
                    gameLayer.drawString(graphics, "V-REX", 59, 122, 20);
                }
            }
        }
        drawSoftKeys(graphics, 39, 36);
        // Hint 1 of level 3 is taller than the panel, so it is drawn clipped to the panel's 27
        // text rows and scrolled.
        if (levelIndex == 3 && hintId == 1) {
            // long hint text that scrolls up line by line
            if (scrollTime == 0L) {
                scrollTime = System.currentTimeMillis();
            }
            graphics.setColor(2826511);
            graphics.fillRect(0, 86, 128, 30);
            graphics.setColor(6112796);
            graphics.drawLine(0, 87, 128, 87);
            graphics.setColor(0);
            graphics.drawLine(0, 86, 128, 86);
            gameLayer.paletteIndex = 0;
            graphics.setClip(0, 89, 128, 27);
            gameLayer.drawText(graphics, getString(3, hintId), 64, 89 - scrollOffset, 17);
            gameLayer.measureText(getString(3, hintId));
            // When the text is taller than the panel minus a 4-pixel margin, it scrolls one pixel
            // per frame after 3000 ms; once it reaches the bottom, it waits 3000 ms more and
            // starts again from the top. Example: text height 50 scrolls until scrollOffset is 24.
            if (30 + scrollOffset - Layer.textHeight < 4) {
                if (System.currentTimeMillis() - scrollTime > 3000L) {
                    scrollOffset++;
                    if (30 + scrollOffset - Layer.textHeight == 4) {
                        scrollTime = System.currentTimeMillis();
                    }
                }
            } else if (System.currentTimeMillis() - scrollTime > 3000L) {
                scrollTime = System.currentTimeMillis();
                scrollOffset = 0;
            }
        } else if (scrollTime != 0L) {
            scrollTime = 0L;
            scrollOffset = 0;
        }
        drawSoftKeys(graphics, 39, 36);
        // Keeps the low bits, which belong to the cutscene bars, and clears the HUD bits handled
        // this frame.
        dirtyFlags &= 0xffff;
    }

    // redraws into the tile cache only the rows and columns that came into view
    private static void trackCamera(int x, int y) {
        // x and y are the view's top-left in world units, 16 per tile; the cache covers 12 by 12
        // tiles and wraps. After a jump of 12 tiles or more, or when no earlier view is known, the
        // whole cache is refilled; otherwise only the newly exposed column strip and row strip are
        // redrawn. Example: tileX 5 to 6 with y unchanged redraws column 17 for rows tileY to
        // tileY + 12, and the row strip is empty.
        int tileX = x >> 4;
        int tileY = y >> 4;
        int oldTileX = lastPixelX >> 4;
        int oldTileY = lastPixelY >> 4;
        // Same tile as before: only the pixel position is stored; no tile came into view.
        if (tileX == lastTileX && tileY == lastTileY) {
            lastTileX = tileX;
            lastTileY = tileY;
            lastPixelX = x;
            lastPixelY = y;
            return;
        }
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - oldTileX) >= 12 || Math.abs(tileY - oldTileY) >= 12) {
            redrawRegion(tileX, tileY, tileX + 12, tileY + 12);
        } else {
            int minX = x >= lastPixelX ? oldTileX : tileX;
            int minY = y >= lastPixelY ? oldTileY : tileY;
            int otherX = tileX + oldTileX - minX;
            int otherY = tileY + oldTileY - minY;
            int left;
            int right = (left = lastPixelX < x ? minX + 12 : minX) - minX + otherX;
            // The pixel position changed inside the same column, so the strip would be empty; it
            // is widened by one column on the trailing side.
            if (left == right) {
                if (x > lastPixelX) {
                    left--;
                } else if (x < lastPixelX) {
                    right++;
                }
            }
            int top;
            int bottom = top = lastPixelY <= y ? otherY : minY;
            redrawRegion(left, top, right, bottom + 12);
            int stripLeft = otherX;
            int stripRight = minX + 12;
            int stripTop = lastPixelY < y ? minY + 12 : minY;
            int stripBottom = lastPixelY < y ? otherY + 12 : otherY;
            if (stripTop == stripBottom) {
                if (y > lastPixelY) {
                    stripTop--;
                } else if (y < lastPixelY) {
                    stripBottom++;
                }
            }
            redrawRegion(stripLeft, stripTop, stripRight, stripBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastPixelX = x;
        lastPixelY = y;
    }

    /**
     * Draws the back tile and then the main tile of one cell into the cache; foreground cells
     * leave out their main tile because drawTiles draws it later. index must lie inside the map.
     */
    private static void drawTileAt(Graphics g, int index, int x, int y) {
        if (backTileMap != null) {
            int tile = backTileMap[index] & 0xff;
            if (backTileImages[tile] != null) {
                g.drawImage(backTileImages[tile], x, y, 20);
            }
        }
        if ((tileFlags[index] & 1) == 0) {
            int tile = tileMap[index] & 0xff;
            if (tileImages[tile] != null) {
                g.drawImage(tileImages[tile], x, y, 20);
            }
        }
    }

    /**
     * Redraws map cells left to right - 1 and top to bottom - 1 into the cache, clamped to the map
     * size. Cells land at position modulo 132, so column 13 goes to x 143 % 132 = 11, the slot
     * column 1 used.
     */
    private static void redrawRegion(int left, int top, int right, int bottom) {
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        if (left != right && top != bottom) {
            setBufferClip(0, 0, 132, 132);
            for (int col = left; col < right; col++) {
                for (int row = top; row < bottom; row++) {
                    int index = col + row * mapWidth;
                    int x = col * 11 % 132;
                    int y = row * 11 % 132;
                    drawTileAt(backBufferGraphics, index, x, y);
                }
            }
        }
    }

    // the tile cache wraps around, so it is drawn in four parts
    private static void drawBackground() {
        // The cache wraps, so the part from its pixel offset to its right edge goes at the view's
        // left and the part before it follows. Example: a 27-pixel offset gives a 105-pixel part
        // drawn from cache x 27 and a 27-pixel part from cache x 0.
        int offsetX = -(cameraX >> 8) * 11 / 16 % 132;
        int offsetY = -(cameraY >> 8) * 11 / 16 % 132;
        int width1 = 132 - offsetX;
        int width2 = 132 - width1;
        int height1 = 132 - offsetY;
        int height2 = 132 - height1;
        drawBufferPart(4, 0, width1, height1, 4 - offsetX, 0 - offsetY);
        drawBufferPart(4 + width1, 0, width2, height1, 4 + width1, 0 - offsetY);
        drawBufferPart(4, 0 + height1, width1, height2, 4 - offsetX, 0 + height1);
        drawBufferPart(4 + width1, 0 + height1, width2, height2, 4 + width1, 0 + height1);
    }

    /**
     * Clips one part of the cache to the world view and draws the whole cache image placed so that
     * only the clip shows; parts with no area left are skipped.
     */
    private static void drawBufferPart(int x, int y, int width, int height, int imageX, int imageY) {
        if (x < clipX) {
            width = width - clipX + x;
            x = clipX;
        }
        if (y < clipY) {
            height = height - clipY + y;
            y = clipY;
        }
        if (x + width > clipX + clipW) {
            width = clipX + clipW - x;
        }
        if (y + height > clipY + clipH) {
            height = clipY + clipH - y;
        }
        if (width > 0 && height > 0) {
            setClip(x, y, width, height);
            graphics.drawImage(backBuffer, imageX, imageY, 0);
        }
    }

    /**
     * Opens a popup starting at phase 2 (bars already 22 pixels high), or directly at its
     * full-screen phase 5 during a cutscene. Input waits 10 frames so a key already held cannot
     * close it at once.
     */
    public static void showPopup(int type, int text) {
        popupText = text;
        popupType = type;
        popupPhase = 2;
        dirtyFlags |= 0xffff0000;
        if (inCutscene) {
            popupPhase = 5;
        }
        borderSpeed = 0;
        borderWidth = 0;
        iconId = -1;
        setInputDelay(10);
    }

    /**
     * Types 3 and 4 return to the main menu through restartGame, type 5 starts loading
     * selectedLevel, and other types just close. The dirty bits make the HUD redraw what the popup
     * covered.
     */
    private static void closePopup() {
        if (popupType != 3 && popupType != 4) {
            if (popupType == 5) {
                state = 6;
                loadStep = 0;
                stateFrame = 0;
                newLevel = true;
            }
        } else {
            restartGame();
        }
        popupText = -1;
        dirtyFlags |= 0xffff0000;
        dirtyFlags |= 0x1000;
    }

    /**
     * Slides black bars in 11 pixels per phase until phase 5, then shows a full black screen with
     * the text. Type 1, the death or time-out popup, waits for a choice: retry or return to the
     * menu. Other types close when any key is held.
     */
    private static void drawPopup() {
        setClip(0, 0, 128, 116);
        if (popupPhase >= 5 && popupPhase < 45) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 116);
            gameLayer.paletteIndex = 0;
            if (popupType == 1) {
                gameLayer.drawText(graphics, getString(1, 0 + popupText), 64, 58, 3);
                drawSoftKeys(graphics, 31, 30);
                // Retry: clearObjects also resets popupText to -1, then objects respawn from the
                // checkpoint if one exists and handleFlags(8) resumes play.
                if ((keysPressed & 0x14020) != 0) {
                    clearObjects();
                    spawnLevelObjects(false);
                    handleFlags(8);
                } else if ((keysPressed & 0x8000) != 0) {
                    menuAction(30);
                }
            } else {
                if (popupType == 3) {
                    gameLayer.drawText(graphics, getString(1, 18), 64, 58, 3);
                } else if (popupType == 4) {
                    gameLayer.drawText(graphics, getString(1, popupText), 64, 58, 3);
                } else if (popupType == 5) {
                    gameLayer.drawText(graphics, getString(1, 19), 64, 58, 3);
                } else {
                    gameLayer.drawText(graphics, getString(3, popupText), 64, 58, 3);
                }
                drawSoftKeys(graphics, 39, 36);
                if (keysHeld != 0) {
                    closePopup();
                    return;
                }
            }
        } else {
            int barHeight;
            if (popupPhase < 5) {
                // Example: phase 2 draws 22-pixel bars at top and bottom; phase 5 covers the whole
                // 116-pixel screen.
                barHeight = popupPhase * 11;
            } else {
                barHeight = (50 - popupPhase) * 11;
            }
            int bottom = 116 - barHeight;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, barHeight);
            graphics.fillRect(0, bottom, 128, barHeight);
            graphics.setColor(-8076544);
            graphics.drawLine(4, barHeight - 1, 124, barHeight - 1);
            graphics.drawLine(4, bottom + 1, 124, bottom + 1);
            graphics.setColor(-16777216);
            if (barHeight < -11) {
                graphics.drawLine(4, barHeight - 1 + 11, 124, barHeight - 1 + 11);
            }
            if (bottom > 132) {
                graphics.drawLine(4, bottom + 1 - 11, 124, bottom + 1 - 11);
            }
        }
        if (popupPhase < 5) {
            popupPhase++;
        }
        if (popupPhase > 50) {
            closePopup();
        }
    }

    /**
     * Starts script index. A normal cutscene starts its bars at timer 25, closing to black and
     * reopening; a looping one (the transition background) starts settled. Index 1, the level
     * intro, starts at 11 so the bars only open, and updates once so the script runs before the
     * first frame is drawn.
     */
    public static void startCutscene(int index, boolean loop) {
        inCutscene = true;
        if (loop) {
            cutsceneLoop = true;
            cutsceneTimer = 0;
        } else {
            cutsceneLoop = false;
            cutsceneTimer = 25;
        }
        borderSpeed = 0;
        borderWidth = 0;
        flashHeight = 0;
        iconId = -1;
        startScript(index);
        dirtyFlags = -1;
        if (index == 1) {
            cutsceneTimer = 11;
            updateCutscene();
        }
    }

    /**
     * Finds script index in scriptData. After a leading byte, each script is a 16-bit length L;
     * when L is positive it is followed by a 16-bit skip offset and L bytes of ops. Example: a
     * first script with L 10 at offset 1 puts the second at 1 + 2 + 2 + 10 = 15. A negative skip
     * offset stays negative and makes skipping end the cutscene.
     */
    public static void startScript(int index) {
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptData, 1);
        // skip the preceding scripts; each starts with its length
        while (scriptIndex < index) {
            scriptIndex++;
            if (scriptEnd > 0) {
                scriptStart += 4 + scriptEnd;
            } else {
                scriptStart += 2;
            }
            scriptEnd = readShort(scriptData, scriptStart);
        }
        scriptStart += 2;
        if (scriptEnd > 0) {
            scriptSkip = readShort(scriptData, scriptStart);
            scriptStart += 2;
            if (scriptSkip >= 0) {
                scriptSkip += scriptStart;
            }
        }
        // scriptEnd becomes absolute, one past the last op byte.
        scriptEnd += scriptStart;
        scriptPc = scriptStart;
        scriptOps = 0;
        scriptWait = 0;
        // The script camera starts at the current camera with its fraction bits cleared.
        scriptX = cameraX & ~0xff;
        scriptY = cameraY & ~0xff;
        scriptTargetX = 0;
        scriptTargetY = 0;
        scriptPanSteps = 0;
        captionText = -1;
        captionIcon = 255;
        // A fresh array of 256 slots each time, so actors of an earlier script are dropped.
        actors = new GameObject[256];
    }

    /**
     * Ends the cutscene and hands control back. The player returns to action 4 and flags 0xc00 are
     * cleared, unless a player other than GameObject.jack is in action 13. The camera snaps to the
     * player's target and the tile cache is marked for a full redraw.
     */
    public static void endCutscene() {
        if (!inCutscene) {
            return;
        }
        inCutscene = false;
        cutsceneLoop = false;
        dirtyFlags |= 0xffff0000;
        if (player != null && (player == GameObject.jack || player.action != 13)) {
            player.flags &= ~0xc00;
            player.action = 4;
            player.subAction = 0;
            computeTarget();
            setInputDelay(5);
        }
        actors = null;
        GameObject.resetAfterCutscene();
        cameraX = targetX;
        cameraY = targetY;
        lastTileX = -1;
        lastTileY = -1;
        shakeCount = 0;
    }

    public static boolean isScriptDone() {
        // True when every op has run and no wait is pending.
        if (scriptPc == scriptEnd && scriptWait == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs one cutscene frame once the bars stop closing (timer below 12): caption countdown, skip
     * and pause keys, camera pan, cutscene animations and actors, then the script.
     */
    private static void updateCutscene() {
        if (cutsceneTimer >= 12) {
            return;
        }
        if (cutsceneTimer == 0 && captionTimer > 0) {
            captionTimer--;
            if (captionTimer == 0) {
                captionText = -1;
                dirtyFlags |= 2;
            }
        }
        // Skip and pause are only read after the first op has run and never for looping scripts.
        // Holding the select group (0x4020) jumps to the skip point or ends the script when it has
        // none; pressing 0x10000 opens the pause menu.
        if (!cutsceneLoop && scriptPc > scriptStart) {
            if ((keysHeld & 0x4020) != 0) {
                if (scriptSkip < 0) {
                    endCutscene();
                    return;
                }
                if (scriptPc <= scriptSkip) {
                    scriptPc = scriptSkip;
                    scriptWait = 0;
                }
            } else if ((keysPressed & 0x10000) != 0) {
                pushState();
                state = 9;
                setMenu(3, 1);
                stateFrame = -1;
                return;
            }
        }
        if (scriptPanSteps > 0) {
            // Each frame moves 1/steps of the remaining distance, so the pan lands exactly after
            // steps frames. Example: 0 toward -400 in 4 steps gives -100, -200, -300, -400.
            scriptX = ((scriptPanSteps - 1) * scriptX + scriptTargetX) / scriptPanSteps;
            scriptY = ((scriptPanSteps - 1) * scriptY + scriptTargetY) / scriptPanSteps;
            scriptPanSteps--;
        }
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].type & 0x800000) != 0 && objects[i].inRange(2)) {
                objects[i].animate();
            }
        }
        for (int i = 0; i < 256; i++) {
            GameObject actor;
            if ((actor = actors[i]) != null) {
                // Actors created by the script (flag 0x8000000) go to their next animation when
                // one ends and stop moving.
                if ((actor.flags & 0x8000000) != 0 && actor.anim >= 0 && actor.animFinished()) {
                    actor.advanceAnim();
                    actor.vx = 0;
                    actor.vy = 0;
                }
                actor.computeScreen();
                // Flag 0x20000000 freezes an actor. Actors think only when in range, except the
                // player, GameObject.ann and actors of type 557090, which always think.
                if ((actor.flags & 0x20000000) == 0) {
                    if (actor.inRange(2) && actor != player && actor != GameObject.ann || actor.type == 557090) {
                        actor.think();
                    }
                    actor.animate();
                }
            }
        }
        runScript();
    }

    /**
     * Runs ops until a wait is set or the script ends; each op is one byte followed by its
     * operands, and unknown ops use only the op byte. At the end a looping script restarts, any
     * other ends the cutscene.
     */
    public static void runScript() {
        while (true) {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPc >= scriptEnd) {
                if (cutsceneLoop) {
                    scriptPc = scriptStart;
                    scriptOps = 0;
                    scriptWait = 0;
                    return;
                }
                endCutscene();
                return;
            }
            byte op = scriptData[scriptPc++];
            scriptOps++;
            switch (op) {
                case 11: {
                    // pan the camera to a point in the given number of frames
                    short x = readShort(scriptData, scriptPc);
                    // Operands: x and y as 16-bit values and a step count byte; 0 steps jumps at
                    // once.
                    scriptPc += 2;
                    short y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    int steps = scriptData[scriptPc++] & 0xff;
                    scriptTargetX = -(x << 8);
                    scriptTargetY = -(y << 8);
                    if (steps == 0) {
                        scriptX = scriptTargetX;
                        scriptY = scriptTargetY;
                    }
                    scriptPanSteps = steps;
                    continue;
                }
                case 21: {
                    // Operands: slot, an unused byte, kind, x, y and an unused byte. Kind 6 is
                    // created through the five-argument constructor; other kinds get small
                    // position tweaks and action -1. Spawns of kind 18 alternate between two
                    // offsets.
                    int slot = scriptData[scriptPc++] & 0xff;
                    scriptPc++;
                    int kind = scriptData[scriptPc++] & 0xff;
                    int x = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    int y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    scriptPc++;
                    if (kind == 6) {
                        actors[slot] = new GameObject(26, kind, x, y, null);
                    } else {
                        if (kind == 20) {
                            x -= 2;
                            y--;
                        } else if (kind == 18 && !alternateSpawn) {
                            x++;
                            y--;
                            alternateSpawn = true;
                        } else if (kind == 18 && alternateSpawn) {
                            x += 2;
                            y--;
                            alternateSpawn = false;
                        }
                        actors[slot] = new GameObject(kind, x, y, 4);
                        actors[slot].action = -1;
                    }
                    actors[slot].flags |= 0x8000000;
                    continue;
                }
                case 22: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    actors[slot] = null;
                    continue;
                }
                case 23: {
                    // Op 23 sets and op 24 clears the bits of a 32-bit little-endian mask on the
                    // actor's flags.
                    int slot = scriptData[scriptPc++] & 0xff;
                    int mask = readInt(scriptData, scriptPc);
                    scriptPc += 4;
                    actors[slot].flags |= mask;
                    continue;
                }
                case 24: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int mask = readInt(scriptData, scriptPc);
                    scriptPc += 4;
                    actors[slot].flags &= ~mask;
                    continue;
                }
                case 25: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int anim;
                    // The byte 255 stands for -1. With both -1 the current animation restarts from
                    // frame 0; otherwise animFrame -1 starts the new one on its next step.
                    if ((anim = scriptData[scriptPc++] & 0xff) == 255) {
                        anim = -1;
                    }
                    int nextAnim;
                    if ((nextAnim = scriptData[scriptPc++] & 0xff) == 255) {
                        nextAnim = -1;
                    }
                    if (anim < 0 && nextAnim < 0) {
                        actors[slot].animFrame = 0;
                        continue;
                    }
                    actors[slot].anim = anim;
                    actors[slot].nextAnim = nextAnim;
                    actors[slot].animFrame = -1;
                    continue;
                }
                case 26: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    actors[slot].setAnimation(animation);
                    continue;
                }
                case 27: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int animation = scriptData[scriptPc++] & 0xff;
                    // Like op 26 with one extra byte that is skipped.
                    scriptPc++;
                    actors[slot].setAnimation(animation);
                    continue;
                }
                case 29: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    actors[slot].advanceAnim();
                    continue;
                }
                case 30: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short x = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    // Op 30 places the actor at whole units converted to 8.8.
                    actors[slot].x = x << 8;
                    actors[slot].y = y << 8;
                    continue;
                }
                case 31: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    short x = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    short y = readShort(scriptData, scriptPc);
                    scriptPc += 2;
                    // Op 31 stores a target point: type 20 actors keep it in params[0] and
                    // params[1], created if missing; others in params[1] and params[2].
                    if (actors[slot].type == 20) {
                        if (actors[slot].params == null) {
                            actors[slot].params = new int[2];
                        }
                        actors[slot].params[0] = x << 8;
                        actors[slot].params[1] = y << 8;
                        continue;
                    }
                    actors[slot].params[1] = x << 8;
                    actors[slot].params[2] = y << 8;
                    continue;
                }
                case 33: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int subAction = scriptData[scriptPc++] & 0xff;
                    actors[slot].subAction = subAction;
                    continue;
                }
                case 34: {
                    int slot = scriptData[scriptPc++] & 0xff;
                    int tag = scriptData[scriptPc++] & 0xff;
                    // Binds the slot to the first object with this tag; the slot is null when none
                    // exists.
                    actors[slot] = findObject(tag);
                    continue;
                }
                case 42: {
                    int wait;
                    // The op after a wait of n runs n frames later: the loop returns with n - 1
                    // left, and the next frames count down the rest.
                    scriptWait = wait = scriptData[scriptPc++] & 0xff;
                    continue;
                }
                case 43:
                    // Runs event and value, one byte each, through runEvent.
                    runEvent(scriptData[scriptPc++] & 0xff, scriptData[scriptPc++] & 0xff);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Draws the objects that animate in cutscenes, then actors in slot order so higher slots
     * appear on top. Nothing is drawn while the bars are still closing.
     */
    private static void drawActors() {
        if (cutsceneTimer >= 12) {
            return;
        }
        try {
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].type & 0x800000) != 0 && objects[i].inRange(2)) {
                    objects[i].draw(graphics);
                }
            }
            for (int i = 0; i < 256; i++) {
                if (actors[i] != null && actors[i].inRange(2)) {
                    actors[i].draw(graphics);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the caption only while the bars are settled; with a portrait (captionIcon below 255)
     * the text is placed to its right.
     */
    private static void drawCaption() {
        if (state == 9) {
            return;
        }
        if (captionText != -1 && cutsceneTimer == 0) {
            gameLayer.paletteIndex = 0;
            if (captionIcon < 255) {
                graphics.setColor(-8076544);
                graphics.drawRect(7, 89, 17, 22);
                spriteSets[27].drawFrame(graphics, captionIcon, 8, 90, 0, 0, 0);
                gameLayer.drawText(graphics, getString(3, captionText), 28, 101, 6);
                return;
            }
            gameLayer.drawText(graphics, getString(3, captionText), 64, 101, 3);
        }
    }

    /**
     * Animates and draws the black cutscene bars. cutsceneTimer drops by 2 per frame (not in the
     * pause menu): from 25 the bars grow 10, 30, 50 and then stay at 58 each, covering the screen,
     * and below 12 they shrink back to 50 and 30 until they settle at 11 on top and 30 below when
     * the timer reaches 0.
     */
    private static void drawCutsceneBars() {
        setClip(0, 0, 128, 116);
        int topBar = 11;
        int bottomBar = 30;
        if (cutsceneTimer > 1) {
            if (state != 9) {
                cutsceneTimer -= 2;
            }
            int step;
            int size;
            // step is 24 - timer while closing and timer + 2 while opening, times 10 pixels, up to
            // 58, half the 116-pixel screen.
            if ((size = (step = cutsceneTimer >= 12 ? 24 - cutsceneTimer : cutsceneTimer + 2) * 10) > 58) {
                size = 58;
            }
            if (cutsceneTimer >= 12) {
                topBar = size;
                bottomBar = size;
            } else {
                if (size > 11) {
                    topBar = size;
                }
                if (size > 30) {
                    bottomBar = size;
                }
            }
            dirtyFlags |= 0xf;
        } else if (cutsceneTimer == 1) {
            dirtyFlags |= 0xf;
            cutsceneTimer = 0;
        }
        // Top bar with side strips, and once settled the heading string; bit 1 marks it for
        // repainting.
        if ((dirtyFlags & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 4, 121);
            graphics.fillRect(125, 0, 125, 121);
            dirtyFlags &= ~1;
            graphics.setColor(-16777216);
            graphics.fillRect(4, 0, 121, topBar + 0);
            graphics.setColor(-8076544);
            graphics.drawLine(4, 0 + topBar - 1, 124, 0 + topBar - 1);
            if (cutsceneTimer == 0) {
                gameLayer.paletteIndex = 0;
                gameLayer.drawString(graphics, getString(1, 21), 64, 1, 17);
            }
        }
        // Bottom bar with caption and soft key; bit 2 marks it, and captions set it when they
        // change.
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 116 - bottomBar, 128, bottomBar);
            graphics.setColor(-8076544);
            graphics.drawLine(4, 116 - bottomBar, 124, 116 - bottomBar);
            drawCaption();
            drawSoftKeys(graphics, 39, 36);
        }
    }

    /**
     * Removes the checkpoint; spawn -1, -1 makes spawnLevelObjects use the level's own player
     * position.
     */
    private static void clearCheckpoint() {
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnItem = 0;
        savedControlMode = -1;
        savedObjects = null;
        removedCount = 0;
        savedObjectCount = 0;
        savedRemovedCount = 0;
        hasCheckpoint = false;
    }

    /**
     * Saves state for objects of type 37, type 65537 or with bit 0x200000, together with the
     * removals so far, so a respawn can rebuild this moment.
     */
    private static void saveCheckpoint() {
        hasCheckpoint = true;
        checkpointLevel = selectedLevel;
        savedObjectCount = 0;
        savedObjects = new int[200][];
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].type == 37 || objects[i].type == 65537 || (objects[i].type & 0x200000) != 0) {
                savedObjects[savedObjectCount] = objects[i].saveState();
                savedObjectCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemovedIds[i] = removedIds[i];
        }
        savedRemovedCount = removedCount;
        savedControlMode = controlMode;
    }

    /**
     * Copies the saved removals back and restores saved state to objects whose uid matches element
     * 0 of a saved array; it must run after spawning so the objects exist.
     */
    private static void restoreCheckpoint() {
        if (checkpointLevel != selectedLevel) {
            return;
        }
        for (int i = 0; i < savedRemovedCount; i++) {
            removedIds[i] = savedRemovedIds[i];
        }
        removedCount = savedRemovedCount;
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < savedObjectCount; j++) {
                if (savedObjects[j][0] == objects[i].uid) {
                    objects[i].restoreState(savedObjects[j]);
                }
            }
        }
        controlMode = savedControlMode;
    }

    /**
     * Stores a respawn point in whole units (converted to 8.8) with facing and an event to replay,
     * then saves the checkpoint.
     */
    public static void setCheckpoint(int x, int y, boolean facing, int item) {
        spawnX = x << 8;
        spawnY = y << 8;
        spawnFacing = facing;
        spawnItem = item;
        saveCheckpoint();
    }

    /**
     * One gameplay frame: cheat keys, the delayed cutscene, then exactly one of cutscene, popup or
     * play. In play objects think, the camera target updates, the world and HUD are drawn and
     * objects animate, and a noticed death opens its popup.
     */
    private static void updateGame() {
        if (cheatUnlocked) {
            // With the cheat unlocked, 0x80 (digit 7) refills health and the second bar, and 0x200
            // (digit 9) ends the level.
            if ((keysPressed & 0x80) != 0) {
                player.health = 100;
                if (player == GameObject.kong) {
                    GameObject.kong.params[14] = 50;
                }
            }
            if ((keysPressed & 0x200) != 0) {
                endCutscene();
                pendingCutscene = -1;
                if (levelIndex < 10) {
                    runEvent(255, levelIndex + 1);
                } else {
                    runEvent(255, 255);
                }
            }
        }
        if (cutsceneDelay >= 0) {
            cutsceneDelay--;
            // The pending cutscene waits while the player is dead; in action 1 it is retried,
            // since cutsceneDelay 1 reaches -1 two frames later.
            if (cutsceneDelay < 0 && player.health > 0 && deathState == 0) {
                if (player.action != 1) {
                    startCutscene(pendingCutscene, false);
                    pendingCutscene = -1;
                } else {
                    cutsceneDelay = 1;
                }
            }
        }
        if (inCutscene) {
            updateCutscene();
            if (inCutscene) {
                drawWorld();
                drawCutsceneBars();
            }
            return;
        }
        if (popupText >= 0) {
            drawWorld();
            drawHud();
            drawPopup();
            return;
        }
        // The pause key only works while no death is being handled.
        if (deathState == 0 && (keysPressed & 0x10000) != 0) {
            pushState();
            state = 9;
            setMenu(3, 1);
            stateFrame = -1;
            return;
        }
        updateObjects();
        // updateObjects may change the state, for example when a level ends, so the frame is only
        // drawn while still in play.
        if (state == 8 && !inCutscene) {
            computeTarget();
            drawWorld();
            drawHud();
            animateObjects();
            if (deathState == 1) {
                deathState = 2;
                showPopup(1, 0);
            }
        }
    }

    /**
     * Pause menu over a frozen game. On the first frame (stateFrame 0) it redraws the world once,
     * darkens it with diagonal lines every 2 pixels, draws bands and the soft keys; then it draws
     * the item list once and the blinking cursor every frame. A chosen item runs on the same
     * frame, and stateFrame -1 makes the next frame redraw everything.
     */
    private static void drawPauseMenu() {
        stateFrame++;
        if (stateFrame == 0) {
            dirtyFlags = -1;
            drawWorld();
            if (inCutscene) {
                drawCutsceneBars();
            } else {
                drawHud();
            }
            setClip(0, 0, 128, 116);
            graphics.setColor(0);
            for (int x = -116; x < 128; x += 2) {
                graphics.drawLine(x, 0, x + 116, 116);
            }
            graphics.fillRect(0, 0, 128, 28);
            graphics.fillRect(0, 89, 128, 27);
            graphics.setColor(0);
            graphics.fillRect(0, 28, 4, 61);
            graphics.fillRect(125, 28, 3, 61);
            drawBars(28, 89);
            drawSoftKeys(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            stateFrame++;
        }
        setClip(0, 0, 128, 116);
        if (stateFrame == 1) {
            drawMenuList(graphics, 64, 57);
        }
        drawMenuCursor(graphics, 64, 57);
        handleMenuInput();
        if (selectTimer > 0) {
            menuAction(pendingAction);
            stateFrame = -1;
            selectTimer = 0;
        }
    }

    /**
     * Opens a submenu from a menu: remembers the current label for the swap animation, saves the
     * state and starts the -7 arrow countdown.
     */
    private static void openMenu(int id) {
        previousItem = menuItems[menuCursor] & 0xffff;
        pushState();
        setMenu(id, 1);
        selectTimer = -7;
    }

    /**
     * Switches to menu id with the cursor at cursor. For menu 1 (levels) item i, which is level i
     * - 1, is shown only when i <= maxLevel + 1, so maxLevel 2 shows levels 0 to 2. This changes
     * the shared menus row in place. The cursor then moves forward, wrapping, to the first visible
     * item; with no visible items it stays as given.
     */
    private static void setMenu(int id, int cursor) {
        menuId = id;
        menuCursor = cursor;
        menuItems = menus[id];
        visibleCount = 0;
        if (id == 1) {
            for (int i = 1; i <= menuItems.length - 3; i++) {
                if (i <= maxLevel + 1) {
                    menuItems[i] &= ~0x20000;
                } else {
                    menuItems[i] |= 0x20000;
                }
            }
        }
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                visibleCount++;
            }
        }
        if (visibleCount > 0) {
            while ((menuItems[menuCursor] & 0x20000) != 0) {
                menuCursor++;
                if (menuCursor > menuItems.length - 3) {
                    menuCursor = 1;
                }
            }
        }
        slideTimer = 0;
        slideDirection = 0;
        selectTimer = 0;
        pendingAction = -1;
        arrowLeftX = 23;
        arrowRightX = 106;
    }

    /**
     * Main menu frame: cheat code check, background, soft keys and arrows, then either the current
     * item label in its box or the slide animation after a cursor move. A popup such as the cheat
     * message takes over input while it is up.
     */
    private static void drawMainMenu() {
        if (menuId == 0 && keysPressed != 0) {
            if ((keysPressed & cheatCode[cheatIndex]) != 0) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    cheatUnlocked = true;
                    maxLevel = 10;
                    showPopup(4, 23);
                }
            } else {
                cheatIndex = 0;
            }
        }
        // The intro image is the background until the first transition drops it; after that the
        // level scene runs behind the curtains through drawTransition.
        if (introLayer != null) {
            if (stateFrame == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.setClip(4, 0, 121, 116);
                introLayer.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
                stateFrame++;
            }
        } else {
            drawTransition();
        }
        if (stateFrame == 1) {
            setClip(0, 0, 128, 116);
            drawSoftKeys(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if (visibleCount > 1 || selectTimer != 0) {
                // Arrow glyphs "b" and "a" use palette 1 on the side the label is sliding toward.
                gameLayer.paletteIndex = slideDirection > 0 ? 1 : 0;
                gameLayer.drawString(graphics, "b", arrowLeftX, 98, 10);
                gameLayer.paletteIndex = slideDirection < 0 ? 1 : 0;
                gameLayer.drawString(graphics, "a", arrowRightX, 98, 6);
            }
            stateFrame++;
        }
        if (popupText >= 0) {
            drawPopup();
            return;
        }
        if (slideTimer == 0) {
            if (menuId == 5) {
                setClip(0, 8, 128, 10);
                gameLayer.drawString(graphics, menuLabel(menuItems[menuCursor] & 0xffff), 65, 8, 1);
            } else {
                setClip(arrowLeftX + 2, 93, arrowRightX - arrowLeftX - 4, 10);
                gameLayer.paletteIndex = (selectTimer & 1) == 1 && selectTimer > 0 && selectBlink == 0 ? 1 : 0;
                // During the first three frames of a menu change the previous label still shows in
                // the box.
                if (selectTimer < -3) {
                    gameLayer.drawString(graphics, menuLabel(previousItem), 65, 98, 3);
                } else {
                    gameLayer.measureText(menuLabel(menuItems[menuCursor] & 0xffff));
                    // Item 12 of the level menu can be wider than the 78-pixel box; it scrolls one
                    // pixel per 1000 ms until its end shows, then back to the start.
                    if (menuItems == menus[1] && (menuItems[menuCursor] & 0xffff) == 12 && 78 - Layer.textWidth < 2) {
                        // label too wide for the box: scroll it back and forth
                        if (scrollTime == 0L) {
                            scrollTime = System.currentTimeMillis();
                        }
                        graphics.setColor(0);
                        graphics.fillRect(25, 93, 78, 10);
                        gameLayer.drawString(graphics, menuLabel(menuItems[menuCursor] & 0xffff), 25 - scrollOffset + 1, 98, 6);
                        gameLayer.measureText(menuLabel(menuItems[menuCursor] & 0xffff));
                        if (78 + scrollOffset - Layer.textWidth < 2 && scrollForward) {
                            if (System.currentTimeMillis() - scrollTime > 1000L) {
                                scrollOffset++;
                                if (78 + scrollOffset - Layer.textWidth >= 2) {
                                    scrollTime = System.currentTimeMillis();
                                    scrollForward = false;
                                }
                            }
                        } else if (System.currentTimeMillis() - scrollTime > 1000L) {
                            scrollOffset--;
                            if (scrollOffset == 0) {
                                scrollTime = System.currentTimeMillis();
                                scrollForward = true;
                            }
                        }
                    } else {
                        scrollOffset = 0;
                        scrollTime = 0L;
                        gameLayer.drawString(graphics, menuLabel(menuItems[menuCursor] & 0xffff), 65, 98, 3);
                    }
                }
            }
            // A soft-key action, which differs from the item under the cursor, runs at once;
            // choosing the item itself waits until selectTimer reaches 1 so the label can blink.
            // With pendingAction -1, menuAction receives 0xffff and does nothing.
            if (selectTimer == 1 || pendingAction != menuItems[menuCursor]) {
                menuAction(pendingAction);
                pendingAction = -1;
            }
            if (selectTimer > 0) {
                selectTimer--;
                return;
            }
            if (selectTimer >= 0) {
                selectBlink = 0;
                handleMenuInput();
                return;
            }
            stateFrame = 0;
            // Arrow animation over selectTimer -7 to -1: at -7 the arrows are at 23 and 106, at -4
            // at 62 and 67, then they open out again to 36 and 93 at -1 and rest at 23 and 106.
            if (selectTimer < -3) {
                arrowLeftX = 23 + 78 * (7 + selectTimer) / 6;
                arrowRightX = 106 - 78 * (7 + selectTimer) / 6;
            } else {
                arrowLeftX = 23 + 78 * -selectTimer / 6;
                arrowRightX = 106 - 78 * -selectTimer / 6;
            }
            selectTimer++;
            if (selectTimer == 0) {
                arrowLeftX = 23;
                arrowRightX = 106;
            }
        } else {
            graphics.setColor(0);
            setClip(25, 93, 78, 10);
            graphics.fillRect(25, 93, 78, 10);
            gameLayer.paletteIndex = 0;
            // The new label slides 78 pixels in over 6 frames with the old one beside it. Example:
            // direction -1 and slideTimer 6 put the new label at 143, off to the right, and the
            // old one at 65.
            int x = 65 - slideDirection * 78 * slideTimer / 6;
            gameLayer.drawString(graphics, menuLabel(menuItems[menuCursor] & 0xffff), x, 98, 3);
            int previousX = x + 78 * slideDirection;
            gameLayer.drawString(graphics, menuLabel(previousItem), previousX, 98, 3);
            slideTimer--;
            if (slideTimer == 0) {
                stateFrame = 0;
                slideDirection = 0;
            }
        }
    }

    /**
     * Draws 16 overlapping lines, each narrower and lighter, from grey 15 to 255. Example:
     * halfWidth 60 starts 120 pixels wide and ends 8 pixels wide in the brightest shade.
     */
    private static void drawFadeLine(Graphics g, int centerX, int y, int halfWidth) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int width = halfWidth - (i * halfWidth >> 4);
            g.drawLine(centerX - width, y, centerX + width - 1, y);
        }
    }

    /**
     * Lays visible items out 10 pixels apart, centred on centerY, with the title, if any, above a
     * fading line. Example: 4 items and centerY 57 start at y 37; the title moves them to 47, and
     * after the -7 the rows fall at 50, 60, 70 and 80.
     */
    private static void drawMenuList(Graphics g, int centerX, int centerY) {
        setClipOn(g, 0, 0, 128, 116);
        int y = centerY - visibleCount * 10 / 2;
        if ((menuItems[0] & 0xffff) != 39) {
            y += 10;
            gameLayer.paletteIndex = 0;
            gameLayer.drawString(g, menuLabel(menuItems[0] & 0xffff), centerX, y - 20, 17);
            drawFadeLine(g, 65, y - 4, 60);
        }
        y -= 7;
        gameLayer.paletteIndex = 0;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                gameLayer.drawString(g, menuLabel(item & 0xffff), centerX, y + row * 10, 17);
                row++;
            }
        }
    }

    /**
     * Redraws the item under the cursor in palette 1 for 4 of every 8 frames, using the same
     * layout as drawMenuList. Hidden items before the cursor are subtracted to find its visible
     * row.
     */
    private static void drawMenuCursor(Graphics g, int centerX, int centerY) {
        if (visibleCount <= 0) {
            return;
        }
        int y = centerY - visibleCount * 10 / 2 - 7;
        if ((menuItems[0] & 0xffff) != 39) {
            y += 10;
        }
        int row = menuCursor;
        for (int i = 1; i < menuCursor; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        gameLayer.paletteIndex = cursorBlink % 8 < 4 ? 1 : 0;
        gameLayer.drawString(g, menuLabel(menuItems[menuCursor] & 0xffff), centerX, y + row * 10, 17);
        cursorBlink++;
    }

    /**
     * Toggle items show the string at item when on and item + 1 when off. Item 2 shows string 2
     * before any level is unlocked and string 0 after.
     */
    private static String menuLabel(int item) {
        if (item == 19) {
            return getString(0, soundOn ? item : item + 1);
        }
        if (item == 21) {
            return getString(0, vibrateOn ? item : item + 1);
        }
        if (item == 2) {
            return getString(0, maxLevel == 0 ? 2 : 0);
        }
        return getString(0, item);
    }

    /**
     * Moves the cursor or picks an action. 0x1414 (key codes 1 and 2, digits 2 and 4) moves back
     * and 0x2940 (key codes 5 and 6, digits 6 and 8) moves forward, wrapping and skipping hidden
     * items. 0x8000 takes the left soft key entry, 0x10000 the right one, and 0x4020 (key code 20,
     * digit 5) the item itself. With one visible item the soft key acts at once.
     */
    private static void handleMenuInput() {
        if (visibleCount > 1) {
            if ((keysPressed & 0x1414) != 0) {
                scrollForward = true;
                playTrack(-2);
                previousItem = menuItems[menuCursor] & 0xffff;
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = menuItems.length - 3;
                    }
                } while ((menuItems[menuCursor] & 0x20000) != 0);
                cursorBlink = 0;
                stateFrame = 0;
                slideTimer = 6;
                slideDirection = 1;
            } else if ((keysPressed & 0x2940) != 0) {
                scrollForward = true;
                playTrack(-2);
                previousItem = menuItems[menuCursor] & 0xffff;
                do {
                    menuCursor++;
                    if (menuCursor > menuItems.length - 3) {
                        menuCursor = 1;
                    }
                } while ((menuItems[menuCursor] & 0x20000) != 0);
                cursorBlink = 0;
                stateFrame = 0;
                slideTimer = 6;
                slideDirection = -1;
            }
        }
        if ((keysPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 2] != 39) {
                pendingAction = menuItems[menuItems.length - 2];
                selectTimer = 3;
                selectBlink = 1;
                if (visibleCount == 1) {
                    menuAction(pendingAction);
                }
            }
        } else if ((keysPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 1] != 39) {
                pendingAction = menuItems[menuItems.length - 1];
                selectTimer = 3;
                if (visibleCount == 1) {
                    menuAction(pendingAction);
                }
            }
        } else if ((keysPressed & 0x4020) != 0 && visibleCount > 1) {
            pendingAction = menuItems[menuCursor];
            selectTimer = 3;
        }
    }

    /**
     * Runs a menu item by its low 16 bits. Items 8 to 18 start levels 0 to 10, 1 continues
     * lastLevel, 2 opens level select or starts level 0, the toggles flip sound and vibration, 23
     * resumes play, 24 restarts the level, 27 exits, and 28, 31 and 35 go back a menu. 36 runs the
     * item under the cursor.
     */
    private static void menuAction(int action) {
        int item;
        switch (item = action & 0xffff) {
            case 1:
                menuAction(8 + lastLevel);
                return;
            case 2:
                if (maxLevel == 0) {
                    menuAction(8);
                    return;
                }
                openMenu(1);
                return;
            case 3:
                openMenu(2);
                return;
            case 4:
                pushState();
                state = 12;
                return;
            case 5:
                openPages(25, 5);
                return;
            case 6:
                openPages(30, 10);
                return;
            case 7:
                openMenu(4);
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // The menu state is saved so the loading path can return to it.
                pushState();
                selectedLevel = item - 8;
                checkpointLevel = -1;
                state = 6;
                loadStep = 0;
                stateFrame = 0;
                newLevel = true;
                break;
            case 19:
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                } else if (state == 5) {
                    playTrack(0);
                }
                stateFrame = 0;
                return;
            case 21:
                vibrateOn = !vibrateOn;
                // Vibration is saved at once.
                syncRecords(true);
                stateFrame = 0;
                if (!vibrateOn) {
                    clearHint();
                    return;
                }
                break;
            case 23:
                setInputDelay(2);
                // Resume: popState returns to gameplay; everything is redrawn and the side strips
                // cleared.
                popState();
                dirtyFlags = -1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 4, 121);
                graphics.fillRect(125, 0, 125, 121);
                return;
            case 24:
                popState();
                // Restart the level: 11 clears the checkpoint and objects, respawns and starts
                // play.
                handleFlags(11);
                return;
            case 25:
                openMenu(6);
                return;
            case 27:
                // State 0 ends gameLoop, which saves and exits.
                state = 0;
                return;
            case 35:
                // In the pause menu, back means resume.
                if (state == 9) {
                    menuAction(23);
                    return;
                }
                // falls through
            case 28:
            case 31:
                // Back: the popped menu gets the previous label for the swap animation.
                previousItem = menuItems[menuCursor] & 0xffff;
                popState();
                stateFrame = -1;
                selectTimer = -7;
                return;
            case 33:
            case 34:
                soundOn = item == 33;
                // falls through
            case 30:
                restartGame();
                return;
            case 36:
                if (visibleCount > 0) {
                    menuAction(menuItems[menuCursor]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Goes back to the main menu the long way: the stack is cleared, state 5 with menu 0 is
     * pushed, and a loading pass with newLevel false rebuilds the level scene. At its end
     * handleFlags(32) starts the transition, whose last step pops back to that menu.
     */
    private static void restartGame() {
        setInputDelay(10);
        resetStack();
        state = 5;
        updateContinueItem();
        setMenu(0, 1);
        pushState();
        state = 6;
        loadStep = 0;
        stateFrame = 0;
        newLevel = false;
    }

    /**
     * Shows the continue item only when a last level is stored.
     */
    private static void updateContinueItem() {
        if (lastLevel < 0) {
            menus[0][1] |= 0x20000;
            return;
        }
        menus[0][1] &= ~0x20000;
    }

    /**
     * Saves state, menu and cursor; there is room for eight levels of nesting.
     */
    private static void pushState() {
        stackDepth++;
        stackState[stackDepth] = state;
        stackMenu[stackDepth] = menuId;
        stackCursor[stackDepth] = menuCursor;
        menuCursor = 1;
        stateFrame = 0;
    }

    /**
     * Restores the saved state and rebuilds its menu through setMenu, so hidden items are checked
     * again.
     */
    private static void popState() {
        state = stackState[stackDepth];
        setMenu(stackMenu[stackDepth], stackCursor[stackDepth]);
        stackDepth--;
        stateFrame = 0;
    }

    private static void resetStack() {
        stackDepth = -1;
        stateFrame = 0;
    }

    // loads a level over several frames while drawing a progress bar
    private static void drawLoading() {
        // Draws the loading screen once and then runs one loadStep per frame while filling the bar
        // 59 * loadStep / 16 pixels wide (step 8 gives 29). Steps: 1 stops sound and saves
        // lastLevel for a new level, 2 prepareLevel, 3 to 7 shared sprite sets, 8 to 14 level
        // data, 15 snow and spawning, 16 the title screen or the menu transition.
        if (stateFrame <= 0) {
            setClip(0, 0, 128, 116);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            if (introLayer != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.setClip(4, 0, 121, 116);
                introLayer.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
            } else if (newLevel) {
                gameLayer.paletteIndex = 0;
                gameLayer.drawText(graphics, getString(1, 40 + selectedLevel), 64, 46, 3);
            } else {
                drawBars(56, 53);
            }
            graphics.setColor(4337419);
            graphics.drawRect(32, 108, 64, 7);
            graphics.drawRect(34, 110, 60, 3);
            loadStart = System.currentTimeMillis();
            stateFrame = 1;
        }
        gameLayer.paletteIndex = 0;
        gameLayer.drawString(graphics, getString(1, 20), 64, 106, 33);
        int width = 59 * loadStep / 16;
        graphics.setColor(9204786);
        graphics.fillRect(35, 111, width, 2);
        if (loadStep != 0) {
            if (loadStep == 1) {
                stopSound();
                if (newLevel) {
                    lastLevel = selectedLevel;
                    syncRecords(true);
                }
                System.gc();
            } else if (loadStep == 2) {
                prepareLevel();
            } else if (loadStep >= 3 && loadStep <= 7) {
                if (!commonLoaded) {
                    loadStage(loadStep - 3);
                }
            } else if (loadStep >= 8 && loadStep <= 14) {
                // When the selected level is already loaded (prepareLevel kept it), the level
                // steps are skipped: loadStep 14 becomes 15 after the increment below.
                if (loadStep == 8 && levelIndex != -1 && levelIndex == selectedLevel) {
                    loadStep = 14;
                } else {
                    loadLevelStep(selectedLevel, loadStep);
                }
            } else {
                if (loadStep != 15) {
                    if (newLevel) {
                        // A new level stays on the loading screen until 3000 ms after loading
                        // began, busy-waiting on this thread.
                        while (System.currentTimeMillis() - loadStart < 3000L) {
                        }
                        setInputDelay(5);
                        stateFrame = 0;
                        state = 7;
                    } else {
                        handleFlags(32);
                    }
                    System.gc();
                    return;
                }
                if (levelMode == 2) {
                    initSnow();
                }
                if (newLevel) {
                    handleFlags(2);
                } else {
                    handleFlags(16);
                }
            }
        }
        loadStep++;
    }

    /**
     * Shows the level name (table 1) and, except for levels 2 and 4, the menu label (table 0),
     * with a prompt that shows on frames 8 to 15 of every 16. Any key starts play.
     */
    private static void drawLevelTitle() {
        if (stateFrame == 0) {
            setClip(0, 0, 128, 116);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            gameLayer.paletteIndex = 0;
            gameLayer.drawString(graphics, getString(1, 7 + selectedLevel), 64, 58, 33);
            if (levelIndex != 2 && levelIndex != 4) {
                gameLayer.drawString(graphics, getString(0, 8 + selectedLevel), 64, 68, 33);
            }
        }
        if (stateFrame % 16 == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 104, 128, 116);
        } else if (stateFrame % 16 == 8) {
            gameLayer.paletteIndex = 1;
            gameLayer.drawText(graphics, getString(1, 22), 64, 114, 33);
        }
        stateFrame++;
        if (keysPressed != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 4, 121);
            graphics.fillRect(125, 0, 125, 121);
            handleFlags(8);
        }
    }

    /**
     * Shows count text pages from table 1 starting at base; openPages(25, 5) shows strings 25 to
     * 29.
     */
    private static void openPages(int base, int count) {
        pushState();
        pageBase = base;
        pageCount = count;
        page = 0;
        state = 11;
    }

    /**
     * Redraws only when the page changes. 0x1010 goes back and leaves before the first page,
     * 0x12040 goes forward and leaves after the last, and 0x8000 leaves at once.
     */
    private static void drawPages() {
        if (stateFrame <= 0) {
            setClip(0, 0, 128, 116);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 116);
            gameLayer.paletteIndex = 0;
            String text = getString(1, pageBase + page);
            if (pageBase == 30 && page == 0) {
                // the "*" in the first about page stands for the version
                int index = text.indexOf("*");
                // The first page of the base-30 pages has its "*" replaced by the application
                // version.
                text = new StringBuffer().append(text.substring(0, index)).append(version).append(text.substring(index + 1))
                        .toString();
            }
            gameLayer.drawText(graphics, text, 64, 58, 3);
            drawSoftKeys(graphics, 37, 38);
            stateFrame = 1;
        }
        if ((keysPressed & 0x1010) != 0) {
            playTrack(-2);
            stateFrame = 0;
            page--;
            if (page < 0) {
                popState();
                stateFrame = -1;
            }
        } else if ((keysPressed & 0x12040) != 0) {
            playTrack(-2);
            page++;
            stateFrame = 0;
            if (page >= pageCount) {
                popState();
                stateFrame = -1;
            }
        } else if ((keysPressed & 0x8000) != 0) {
            stateFrame = 0;
            page = 0;
            popState();
            stateFrame = -1;
        }
    }

    /**
     * Starts the menu transition with the looping script 0 running behind. full opens the
     * curtains; otherwise they first close from the screen edges (mode 2) and then open.
     */
    private static void startTransition(boolean full) {
        state = 4;
        transitionStep = 0;
        if (full) {
            transitionMode = 1;
            stateFrame = 0;
        } else {
            transitionMode = 2;
            stateFrame = 1;
        }
        startCutscene(0, true);
    }

    /**
     * Draws two 3-pixel bands at top and bottom with a lighter line in each.
     */
    private static void drawBars(int top, int bottom) {
        graphics.setColor(2630173);
        graphics.fillRect(4, top - 1, 121, 3);
        graphics.fillRect(4, bottom - 1, 121, 3);
        graphics.setColor(3878952);
        graphics.drawLine(4, top, 124, top);
        graphics.drawLine(4, bottom, 124, bottom);
    }

    /**
     * Draws the curtain transition between loading and the menu. Mode 1 holds the curtains at 56
     * and 53 for 11 steps, opens them 5 up and 6 down for steps 11 to 16 to 26 and 89, and then
     * pops back to the menu in mode 3. Mode 2 closes them from 6 and 113 over 10 steps to 56 and
     * 53 and then switches to mode 1.
     */
    private static void drawTransition() {
        Layer logo;
        boolean hasLogo = (logo = spriteSets[28]) != null;
        if (stateFrame <= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            if (introLayer != null) {
                graphics.setClip(4, 0, 121, 116);
                introLayer.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
            }
        }
        switch (transitionMode) {
            // Static closed curtains with both logo frames, used before the first transition.
            case 0:
                stateFrame = 1;
                drawBars(56, 53);
                if (hasLogo) {
                    logo.drawFrame(graphics, 0, 64, 47, 0, 0, 0);
                    logo.drawFrame(graphics, 1, 64, 94, 0, 0, 0);
                }
                break;
            case 1:
            case 3:
                if (transitionStep == 0) {
                    curtainTop = 56;
                    curtainBottom = 53;
                } else if (transitionStep >= 11 && transitionStep <= 16) {
                    curtainTop -= 5;
                    curtainBottom += 6;
                }
                updateCutscene();
                drawWorld();
                if (transitionMode == 1) {
                    setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, curtainTop - 1);
                    graphics.fillRect(0, curtainBottom + 1, 128, 116 - curtainBottom - 1);
                    drawBars(curtainTop, curtainBottom);
                }
                if (stateFrame <= 0) {
                    setClip(0, 0, 128, 116);
                    drawBars(curtainTop, curtainBottom);
                    if (hasLogo) {
                        logo.drawFrame(graphics, 1, 64, curtainBottom + 29, 0, 0, 0);
                    }
                    stateFrame = 1;
                }
                if (hasLogo) {
                    // The top logo follows the opening curtain once it rises above 47.
                    if (curtainTop < 47) {
                        logo.drawFrame(graphics, 0, 64, curtainTop + 7, 0, 0, 0);
                        break;
                    }
                    logo.drawFrame(graphics, 0, 64, 47, 0, 0, 0);
                }
                break;
            case 2:
                stateFrame = 1;
                if (transitionStep == 0) {
                    curtainTop = 6;
                    curtainBottom = 113;
                } else if (transitionStep >= 1 && transitionStep <= 10) {
                    curtainTop += 5;
                    curtainBottom -= 6;
                }
                setClip(0, 0, 128, 116);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, curtainTop - 1);
                graphics.fillRect(0, curtainBottom + 1, 128, 116 - curtainBottom - 1);
                drawBars(curtainTop, curtainBottom);
                if (hasLogo) {
                    logo.drawFrame(graphics, 1, 64, curtainBottom + 29, 0, 0, 0);
                    logo.drawFrame(graphics, 0, 64, curtainTop - 7, 0, 0, 0);
                }
                transitionStep++;
                if (transitionStep >= 11) {
                    // The intro image is not needed after the first close, so it is dropped here.
                    introLayer = null;
                    System.gc();
                    startTransition(true);
                }
                break;
            default:
                break;
        }
        if (transitionMode == 1) {
            stateFrame = 0;
            transitionStep++;
            // After step 16 the menu is popped back in and mode 3 keeps the scene running behind
            // it.
            if (transitionStep >= 17) {
                transitionMode = 3;
                popState();
            }
        }
    }

    /**
     * Fills the screen black and draws splash text page page from table 2; page 2 adds the logo
     * and a second text above.
     */
    private static void drawSplashText() {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 128, 116);
        gameLayer.paletteIndex = 0;
        if (page == 2) {
            if (logoLayer != null) {
                logoLayer.drawFrame(graphics, 0, 64, 25, 0, 0, 0);
            }
            gameLayer.drawText(graphics, getString(2, 0 + page + 0), 64, 100, 17);
            gameLayer.drawText(graphics, getString(2, 0 + page + 2), 64, 3, 17);
            return;
        }
        gameLayer.drawText(graphics, getString(2, 0 + page), 64, 58, 3);
    }

    private static void initSplash() {
        int index = 0;
        for (int band = 0; band < 8; band++) {
            for (int line = 0; line < 20; line++) {
                int distance;
                if ((distance = line - 10) < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                splashRandom[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                splashRandom[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws bands in order, each line cut by its left and right insets and widened by spread * 10
     * on both sides; lines whose insets cross are skipped. All bands share rows 48 to 67, and
     * later bands, with larger insets, lie over the middle of earlier ones.
     */
    private static void drawSplashBands(int bands, int spread) {
        int index = 0;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(splashColors[band]);
            for (int line = 0; line < 20; line++) {
                int left = splashRandom[index++] - spread * 10;
                int right = 128 - splashRandom[index++] + spread * 10;
                if (left < right) {
                    graphics.drawLine(left, 48 + line, right, 48 + line);
                }
            }
        }
    }

    /**
     * Splash animation keyed on introTick: tick 10 clears and seeds the bands, ticks 11 to 14 show
     * 2 to 8 bands narrowing (spread 14, 10, 6, 2), ticks 15 to 18 redraw 2 to 8 bands widening,
     * and from tick 19 the splash image is drawn.
     */
    private static void drawIntro() {
        if (introTick == 10 || stateFrame == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            stateFrame++;
        }
        if (introTick == 10) {
            initSplash();
        }
        if (introTick >= 11 && introTick <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 38, 128, 40);
        }
        if (introTick >= 11 && introTick <= 14) {
            int bands;
            drawSplashBands(bands = (introTick - 10) * 2, 2 * (9 - bands));
        }
        if (introTick >= 15 && introTick <= 18) {
            int bands;
            drawSplashBands(bands = (introTick - 14) * 2, bands);
        }
        if (introTick >= 19 && splashLayer != null) {
            splashLayer.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
        }
    }

    private static void setClipOn(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void setBufferClip(int x, int y, int width, int height) {
        backBufferGraphics.setClip(x, y, width, height);
    }

    /**
     * Ignores key presses for frames game frames and clears all key state so nothing pressed
     * earlier carries over.
     */
    public static void setInputDelay(int frames) {
        inputDelay = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Stores only the latest key, replacing keysDown, so one key counts at a time. Two presses of
     * keys in the same direction group within 500 ms set tapState to 4 or 6; the state is kept
     * until another key of either group is pressed.
     */
    public final void keyPressed(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        keysDown = mapKey(keyCode);
        // detect double taps left and right
        if ((keysDown & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - tapTime < 500L) {
                tapState = 4;
                tapTime = 0L;
            } else {
                tapState = 3;
                tapTime = now;
            }
        }
        if ((keysDown & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - tapTime < 500L) {
                tapState = 6;
                tapTime = 0L;
            } else {
                tapState = 5;
                tapTime = now;
            }
        }
        System.currentTimeMillis();
    }

    /**
     * Key repeat re-applies the key, ignored while input is delayed.
     */
    public final void keyRepeated(int keyCode) {
        if (inputDelay > 0) {
            return;
        }
        keysDown = mapKey(keyCode);
    }

    /**
     * Releases are not delayed. A key already seen as held is cleared at once; one released before
     * any frame saw it is kept in keysReleased so renderScene still reports the press.
     */
    public final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((keysHeld & key) != 0) {
            keysDown &= ~key;
            return;
        }
        keysReleased |= key;
    }

    /**
     * Maps key codes to single bits. Negative codes down to -30 count like their positive values
     * and lower ones map to nothing. Digits '0' to '9' (codes 48 to 57) give bits 0 to 9, '#'
     * gives 524288 and '*' 262144. Example: -5 gives 8192.
     */
    private static int mapKey(int keyCode) {
        if (keyCode < -30) {
            keyCode = 0;
        }
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 20:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Builds a string table. With offsets, the table is a 16-bit count followed by 16-bit end
     * positions, each one past its string's last byte. Without offsets each zero byte ends a
     * string: "ab\0c\0" gives ends 3 and 5, so string 0 is "ab" and string 1 is "c".
     */
    private static void loadStrings(int table, byte[] bytes, byte[] offsets) {
        stringData[table] = bytes;
        if (offsets != null) {
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            stringIndex[table] = new short[count];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                stringIndex[table][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
            }
        } else {
            // without an offset table the strings are zero terminated
            int count = 0;
            for (int i = 0; i < stringData[table].length; i++) {
                if (stringData[table][i] == 0) {
                    count++;
                }
            }
            stringIndex[table] = new short[count];
            int index = 0;
            for (int i = 0; i < stringData[table].length; i++) {
                if (stringData[table][i] == 0) {
                    stringIndex[table][index++] = (short) (i + 1);
                }
            }
        }
    }

    /**
     * Frees a table; getString on it fails until it is loaded again.
     */
    private static void clearStrings(int table) {
        stringIndex[table] = null;
        stringData[table] = null;
    }

    /**
     * String index runs from the previous end (0 for the first) to its own end minus one. Indexes
     * out of range and empty entries return the literal "". Bytes are turned into text with the
     * platform's default encoding.
     */
    private static String getString(int table, int index) {
        if (index >= 0 && index < stringIndex[table].length) {
            int start = index == 0 ? 0 : stringIndex[table][index - 1] & 0xffff;
            int length;
            if ((length = (stringIndex[table][index] & 0xffff) - start - 1) == 0) {
                return "";
            }
            return new String(stringData[table], start, length);
        }
        return "";
    }

    /**
     * Keeps progress in one 3-byte record: maxLevel, lastLevel and the vibration flag; saving
     * overwrites the first record or adds one. With no record, loading sets maxLevel 0, lastLevel
     * -1 and vibration on. Any storage error is ignored and the store is closed either way.
     */
    private static void syncRecords(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("KK", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] bytes;
                (bytes = new byte[3])[0] = (byte) maxLevel;
                // lastLevel is stored as a signed byte, so -1 and -2 read back unchanged.
                bytes[1] = (byte) lastLevel;
                bytes[2] = vibrateOn ? (byte) 1 : (byte) 0;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } else if (records.hasNextElement()) {
                byte[] record;
                maxLevel = (record = store.getRecord(records.nextRecordId()))[0];
                lastLevel = record[1];
                vibrateOn = record[2] != 0;
            } else {
                maxLevel = 0;
                lastLevel = -1;
                vibrateOn = true;
            }
            records.destroy();
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Little-endian signed 16 bits: bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give -1.
     */
    public static short readShort(byte[] array, int offset) {
        return (short) (array[offset++] & 0xff | (array[offset] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit integer read from four bytes.
     */
    public static int readInt(byte[] array, int offset) {
        return array[offset++] & 0xff | (array[offset++] & 0xff) << 8 | (array[offset++] & 0xff) << 16 | (array[offset] & 0xff) << 24;
    }

    // a resource pack starts with a count and a table of entry offsets
    private static void openResource(String name, boolean preload) {
        // Only one pack is open at a time, so opening closes the previous one. The pack header is
        // a 16-bit count and that many 32-bit little-endian offsets; entry i runs from offset i to
        // offset i + 1, so only count - 1 entries exist, and entry 0 must start right after the
        // header. Preloading reads every entry into memory; otherwise the stream is read forwards
        // on demand. Errors leave the pack partly set up.
        closeResource();
        resourceName = name;
        try {
            resourceStream = "a".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (preload) {
                resourceData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int length;
                    if ((length = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[length];
                        resourceStream.read(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceCursor = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Closes the stream and forgets the pack; arrays already handed out stay valid.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourceName = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Drops the pack's reference to one preloaded entry so it can be collected once the caller
     * lets go of it.
     */
    private static void releaseResource(int index) {
        if (index >= 0 && index < resourceCount - 1 && resourceData != null) {
            resourceData[index] = null;
        }
    }

    /**
     * Returns entry index of the open pack, or null for an empty entry or an index out of range.
     * Preloaded packs return the stored array. Streamed packs only read forwards, so an entry
     * behind the cursor returns null; earlier entries are skipped over. Example: with the cursor
     * at 0, reading entry 3 skips offset 3 - offset 0 bytes and leaves the cursor at 4.
     */
    private static byte[] getResourceBytes(int index, boolean decompress) {
        byte[] bytes = null;
        if (index >= 0 && index < resourceCount - 1) {
            int length;
            if ((length = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceData == null) {
                // streamed packs can only be read forwards
                try {
                    if (index < resourceCursor) {
                        return null;
                    }
                    int skip;
                    if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0) {
                        resourceStream.skip(skip);
                    }
                    bytes = new byte[length];
                    resourceStream.read(bytes);
                    resourceCursor = index + 1;
                } catch (Exception e) {
                }
                System.gc();
            } else {
                bytes = resourceData[index];
            }
            if (decompress) {
                bytes = Layer.decompress(bytes);
                // A preloaded pack keeps the decompressed bytes, so the next read of the entry
                // gets them without decompressing again.
                if (resourceData != null) {
                    resourceData[index] = bytes;
                    System.gc();
                }
            }
            return bytes;
        }
        return null;
    }

    /**
     * Reads the 28 tracks from the "/m" pack once, starts the SoundPlayer thread if it does not
     * exist yet and builds the players with musicData.
     */
    private static void loadMusic() {
        if (musicLoaded) {
            return;
        }
        musicLoaded = true;
        byte[][] tracks = new byte[28][];
        openResource("/m", false);
        for (int i = 0; i < 28; i++) {
            tracks[i] = getResourceBytes(0 + i, false);
        }
        closeResource();
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
            new Thread(soundPlayer).start();
        }
        SoundPlayer.createPlayers(tracks, musicData);
    }

    /**
     * Requests a track when sound is on and a player exists; negative values, including the -2 the
     * menus pass, request nothing.
     */
    public static void playTrack(int track) {
        if (track == -1) {
            return;
        }
        if (soundOn && track >= 0) {
            if (soundPlayer != null) {
                soundPlayer.requestTrack(track);
            }
        }
    }

    /**
     * Stops the current track only once a player exists.
     */
    private static void stopSound() {
        if (soundPlayer != null) {
            SoundPlayer.stopCurrent();
        }
    }

    /**
     * Paints the black strips left and right of the 121-pixel world view.
     */
    private static void drawFrameEdges(Graphics g) {
        g.setClip(0, 0, 128, 116);
        g.setColor(0);
        g.fillRect(0, 0, 4, 121);
        g.fillRect(125, 0, 3, 121);
    }
}
