import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one actor, whose setup and drawing depend on its type. The static fields are
 * shared game state and per-update scratch results, and player is the actor the others compare
 * against. The static sprite tables are indexed by set, with room for 30 sets.
 * Positions are fixed point with 12 fractional bits: 4096 is one tile and posX >> 12 is the
 * column. Adding 2048 first rounds to the nearest column, e.g. 0x5800 + 0x800 >> 12 = 6.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static int pendingWarp = 0;
    public static Random random = new Random();
    public static String appVersion;
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static int screenState;
    public static int screenFrame;
    public static int updateTick;
    public static boolean meterFullShown = false;
    public static boolean paused = false;
    public static boolean canvasHidden = false;
    public static boolean painting = false;
    public static GameCanvas player;
    // Game phase: 0=playing, 1=dead, 2=death animation
    public static int deathState;
    private static int[] cheatCode = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    private static int cheatIndex = 0;
    private static boolean cheatUnlocked = false;
    public static short[] cosineTable;
    public static boolean menuSlideForward = false;
    public static Image moreGamesImage;
    public static int menuSlideTimer = 0;
    public static boolean settingFlag;
    public static Player activePlayer = null;
    public static boolean musicWasPlaying = false;
    public static Graphics graphics;
    public static int dirtyFlags;
    public static int healthBar;
    public static int healthFlash;
    public static int meterBar;
    public static int meterFlash;
    public static int hintId;
    public static int announceIndex;
    public static int announceTimer;
    public static int minigameTimer;
    public static int minigameValue;
    public static int minigameVelocity;
    public static int minigameSpeed;
    public static int minigameMode;
    public static int hudBlinkTick;
    public static int animatedBlockCount;
    // 6 bytes per animated block: width, height, frame, column, row, type
    public static byte[] animatedBlocks;
    public static GameCanvas[] entities;
    public static int entityCount;
    public static GameCanvas[] actors;
    public static int actorCount;
    public static byte[] levelHeaders;
    public static byte[] unitTypes;
    public static byte[] resourceIndex;
    public static byte[] mapData;
    public static int idCounter;
    public static int mapWidth;
    public static int mapHeight;
    public static int backMapWidth;
    public static int backMapHeight;
    public static int cameraMinX;
    public static int cameraMinY;
    public static byte[] backTileMap;
    public static byte[] tileMap;
    public static byte[] collisionMap;
    public static Image[] tileImages;
    public static Image[] skyTileImages;
    public static int skyTileBudget;
    public static int levelTileBudget;
    public static int currentArea;
    public static int levelType;
    public static int levelIndex;
    public static int checkpointLevel;
    public static int highestLevel;
    public static int continueLevel;
    // Undo stack for tile changes: pairs of (old byte, index)
    public static short[] undoStack = new short[16];
    public static int undoTop = -1;
    public static int pendingScript;
    public static int pendingScriptDelay;
    public static int vehicleLeftFrames;
    public static int vehicleRightFrames;
    public static boolean cameraLocked;
    public static boolean scrollingView;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int shakeAmount;
    public static boolean verticalShake;
    public static int viewInset;
    public static int viewInsetSpeed;
    private static int viewClipX;
    private static int viewClipY;
    private static int viewClipWidth;
    private static int viewClipHeight;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int shakeOffset;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeedX;
    private static byte[] largeStar;
    private static boolean starsMoving;
    public static int renderedRow;
    public static int renderedCol;
    public static int renderedViewY;
    public static int renderedViewX;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image backgroundImage = Image.createImage(128, 140);
    public static Graphics backgroundGraphics = backgroundImage.getGraphics();
    public static int panelState;
    public static int transitionMessage = -1;
    public static int transitionType;
    public static int transitionTimer;
    public static byte[] scriptBytes;
    public static boolean scriptRunning;
    public static int cutsceneBarStep;
    public static int scriptIndex;
    public static int scriptStart;
    public static int scriptSkipTarget;
    public static int scriptEnd;
    public static int scriptCursor;
    public static int scriptWaitFrames;
    public static boolean scriptLooping;
    public static int scriptCameraX;
    public static int scriptCameraY;
    public static int cameraPanTargetX;
    public static int cameraPanTargetY;
    public static int cameraPanFrames;
    public static GameCanvas[] scriptActors;
    public static int captionTimer;
    public static int captionStringId;
    public static int[][] checkpointEntityStates;
    public static int checkpointX;
    public static int checkpointY;
    public static int bonusType;
    public static int bonusTimer;
    public static boolean checkpointFacingLeft;
    public static int checkpointCommand;
    public static boolean checkpointReached;
    public static boolean redrawAll;
    public static int currentMenu;
    public static int menuCursor;
    public static int[] menuItems;
    public static int menuItemCount;
    public static int[][] menuLayouts = {{37, 1, 2, 3, 14, 4, 5, 6, 37, 29}, {37, 7, 8, 9, 10, 11, 12, 13, 28, 29},
            {14, 28, 29}, {37, 16, 14, 4, 17, 18, 6, 28, 29}, {37, 19, 21, 20}, {37, 25, 27, 26}, {37, 22, 24, 23}};
    public static boolean menuLocked;
    public static boolean soundEnabled = true;
    private static int[] stackedMenus = new int[9];
    private static int[] stackedMenuCursors = new int[9];
    private static int[] stackedGameStates = new int[9];
    private static int stateStackTop;
    private static int loadingStep;
    private static boolean playAfterLoading;
    public static int textPageIndex;
    public static int introTick;
    public static int bandTop;
    public static int bandBottom;
    public static int bandTopStep;
    public static int bandBottomStep;
    public static boolean menuBackdropLoaded;
    public static int heldKeys;
    public static int pressedKeys;
    public static int currentKeys;
    /* input state */
    public static int releasedKeys;
    public static int cooldown;
    public static int doubleTapState;
    public static long firstTapTime;
    /* sound */
    public static ByteArrayInputStream[] soundStreams;
    public static Player musicPlayer;
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static byte[][] stringTables = new byte[3][];
    public static short[][] stringEndOffsets = new short[3][];
    private static String loadedPackName;
    private static int packEntryCount;
    private static byte[][] resourceBlobs;
    private static int[] lineWidths = new int[20];
    private static int textHeight;
    private static byte[] charMap;
    public static int[] pixelBuffer = new int[3072];
    public static byte[][] spriteModules = new byte[30][];
    public static short[][] frameModuleStarts = new short[30][];
    public static byte[][] frameBounds = new byte[30][];
    public static byte[][] spriteFrameModules = new byte[30][];
    public static short[][] animFrameStarts = new short[30][];
    public static byte[][] spriteAnims = new byte[30][];
    public static byte[][][] moduleRemaps = new byte[30][][];
    public static int[] remapIndex = new int[30];
    public static short[][][] spriteColors = new short[30][][];
    public static byte[] runLengthBits = new byte[30];
    public static int[] paletteIndex = new int[30];
    public static byte[][] modulePixelData = new byte[30][];
    public static short[][] modulePixelOffsets = new short[30][];
    public static Image[][][][] spriteImages = new Image[30][][][];
    public static int[] moduleTransforms;
    public static boolean loadModuleRemaps;
    public int spriteType;
    public int flags;
    public int actorId;
    public int unitNumber;
    // Positions are fixed point with 12 fraction bits; one tile is 4096 units.
    public int posX;
    public int posY;
    public int frameOffsetX;
    public int frameOffsetY;
    public int drawLayer;
    public int state;
    public int stateStep;
    public int actorHealth;
    // Generic state timer, decremented each frame
    public int stateTimer;
    public boolean removeAfterAnimation = false;
    public int rightExtent;
    public int leftExtent;
    public static boolean skipThreatCheck = false;
    public int spriteSet;
    public int animation;
    public int animFrame;
    public int frameTime;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas linkedActor;
    public GameCanvas[] nextInList = new GameCanvas[3];
    // Heads of the three object lists in slots 0..2, their tails in slots 3..5.
    public static GameCanvas[] actorLists = new GameCanvas[6];
    public static GameCanvas activeInfoZone;
    public static GameCanvas partner;
    public static GameCanvas enemyBehind;
    public static GameCanvas enemyAhead;
    public static GameCanvas itemActor;
    public static boolean enemyOnScreen;
    public static int enemiesRemaining;
    public static int lastComboStage;
    public static boolean bonusShown;
    public static int attackCooldown;
    // Scratch rectangle shared by the collision helpers.
    public static int[] scratchBounds = new int[4];
    public static int nextPlayerHitTick = -1;
    public int climbCount;
    // Animation a script actor moves on to when its current one ends, or -1 for none.
    public int nextAnim = -1;
    public static int doublePressX = -1;
    public static int doublePressCount = 0;
    public static int dropPatternIndex;
    private static int[] charWidths = {9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

    public GameCanvas()
    {
        backBuffer = Image.createImage(143, 154);
        try
        {
            moreGamesImage = Image.createImage("/igp_new.png");
        } catch (Exception e)
        {
            // the image is optional; a failed load is ignored
        }
        backGraphics = backBuffer.getGraphics();
        setFullScreenMode(true);
        Display.getDisplay(GloftKIKO.app).setCurrent(this);
        AppSupport.attach(GloftKIKO.app);
        new UrlLauncher();
        // The thread starts last, so run sees backGraphics and the display already set up.
        new Thread(this).start();
    }

    public final void refreshScreen()
    {
        // A paused canvas is made the current displayable again before the repaint is requested.
        if (paused)
        {
            paused = false;
            Display.getDisplay(GloftKIKO.app).setCurrent(this);
        }
        repaint();
    }

    public final void run()
    {
        Thread.yield();
        player = null;
        loadResources("/d1");
        
        charMap = resourceBlobs[0];
        decodeFrame(0, resourceBlobs[2], -1);
        decodeFrame(1, resourceBlobs[3], -1);
        buildTileTable(0, 7);
        buildTileTable(1, 8);
        decodeFrame(4, resourceBlobs[1], -1);
        
        // Sprite 4 is turned into images once for each of the three paletteIndex values.
        // clearFrameData must come after all three builds.
        paletteIndex[4] = 0;
        buildFrameImages(4);
        paletteIndex[4] = 1;
        buildFrameImages(4);
        paletteIndex[4] = 2;
        buildFrameImages(4);
        releaseFrame(4);
        // The strings are copied out of the blobs before unloadResources is called.
        titleText = new String(resourceBlobs[4]);
        subtitleText = new String(resourceBlobs[5]);
        footerText = new String(resourceBlobs[6]);
        
        unloadResources();
        screenState = 1;
        while (screenState != 0)
        {
            Thread.yield();
            // While hidden, the loop keeps spinning but neither repaints nor counts cooldown down.
            // The loop ends only when screenState is set to 0, and then settings are saved and the
            // app is destroyed.
            if (canvasHidden)
            {
                continue;
            }
            if (cooldown > 0)
            {
                cooldown--;
            }
            long frameStart = System.currentTimeMillis();
            repaint();
            // Keeps each loop at least 83 ms, so there are no more than about 12 repaints per
            // second (1000 / 83). The wait spins with yield rather than sleeping.
            while (System.currentTimeMillis() - frameStart < 83l)
            {
                Thread.yield();
            }
        }
        persistSettings(true);
        GloftKIKO.app.destroyApp(true);
    }

    public static void releaseDisplay()
    {
        // Sound is stopped before the canvas is taken off the display.
        stopSound();
        Display.getDisplay(GloftKIKO.app).setCurrent(null);
    }

    public final void hideNotify()
    {
        canvasHidden = true;
        // -1 sets every dirty bit, so the whole HUD is redrawn after the canvas comes back.
        dirtyFlags = -1;
        screenFrame = 0;
        if (activePlayer != null)
        {
            // The flag records that music was playing, so showNotify can restart it.
            musicWasPlaying = activePlayer.getState() == Player.STARTED;
            System.out.println(new StringBuffer().append("Previously Player is Started ID:").append(activePlayer.getState()).toString());
            System.out.println(new StringBuffer().append("Need Resume Sound:").append(musicWasPlaying).toString());
        }
        stopSound();
        if (screenState == 8)
        {
            // While deathState is nonzero or a transition message shows, hiding returns here,
            // skipping the pause menu and blockInput.
            if (deathState != 0 || transitionMessage >= 0)
            {
                return;
            }
            pushState();
            screenState = 9;
            enterMenu(3, 1);
        } else
        if (screenState == 9 && currentMenu == 3)
        {
            enterMenu(3, 1);
        }
        blockInput(10);
    }

    public final void showNotify()
    {
        canvasHidden = false;
        System.out.println("In Show Notify");
        // Music is resumed only in state 5, not in menu 5, and only if it was playing
        // when the canvas was hidden.
        if (screenState == 5 && currentMenu != 5 && musicWasPlaying)
        {
            playSound(0);
            musicWasPlaying = false;
        }
    }

    private static void fillRectColor(int color, int x, int y, int width, int height)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawLineColor(int color, int x1, int x2, int y1, int y2)
    {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void paint(Graphics screen)
    {
        // Drops a repaint that arrives while hidden or while a previous paint is still running.
        // Every path below must reach the reset of painting, or drawing stops for good.
        if (canvasHidden || painting)
        {
            return;
        }
        painting = true;
        // Edge detection: a bit counts as pressed only if it is set in currentKeys now and was
        // clear in heldKeys on the previous paint. heldKeys must be updated after this line, or
        // every held key would read as pressed on every frame.
        pressedKeys = ~heldKeys & currentKeys;
        heldKeys = currentKeys;
        graphics = screen;
        graphics = screen;
        graphics.setClip(0, 0, 128, 160);
        switch (screenState)
        {
            case 1:
            {
                fillRectColor(0, 0, 0, 128, 160);
                paletteIndex[4] = 0;
                // Boot sequence timing. Paints 0-33 show frame 0, paints 34-68 show the footer and
                // frame 1, paints 69-138 show titleText and paints 139-210 show subtitleText. The
                // switch happens on the paint where stateTimer was 210, which is 211 paints, or at
                // least about 17.5 s at 83 ms each.
                if (stateTimer < 69)
                {
                    if (stateTimer < 34)
                    {
                        drawFrame(0, 0, 64, 80, 0, 0, 0);
                    } else
                    {
                        drawText(footerText, 64, 77, 3);
                        drawFrame(1, 0, 64, 80, 0, 0, 0);
                    }
                } else
                {
                    drawText(stateTimer < 139 ? titleText : subtitleText, 64, 81, 3);
                }
                if (stateTimer++ > 209)
                {
                    clearFrameData(0);
                    clearFrameData(1);
                    screenState = 2;
                    stateTimer = 0;
                }
                break;
            }

            case 2:
            {
                 // State 2 runs for a single paint. It loads everything the menus need and leaves
                 // for state 5 before returning.
                 footerText = null;
                 subtitleText = null;
                 titleText = null;
                loadResources("/d2");
                cosineTable = new short[181];
                byte[] sourceBytes = resourceBlobs[4];
                // The table is built from running differences. Entry 0 is 256, and each of entries
                // 1..90 is the previous entry minus the next resource byte. Entry 180 - i is the
                // negation of entry i, so entry 180 is -256. Entry 90 is written only by the
                // forward pass.
                cosineTable[0] = 256;
                for (int index = 0; index < 90; index++)
                {
                    cosineTable[index + 1] = (short)(cosineTable[index] - sourceBytes[index]);
                    cosineTable[180 - index] = (short)(-cosineTable[index]);
                }
                levelHeaders = resourceBlobs[5];
                unitTypes = resourceBlobs[6];
                resourceIndex = resourceBlobs[7];
                loadSoundStreams();
                int spriteIndex = 27;
                // resourceIndex is read as 3-byte records from the end, and the middle byte of
                // each record selects the blob. Sprites 27, 26, 25 and 24 take the last four
                // records in that order.
                int dataPos = resourceIndex.length - 3;
                while (spriteIndex > 23)
                {
                    // Only sprites 24 and 25 are turned into images and have their frame data
                    // dropped here. Sprites 26 and 27 keep their decoded frame data.
                    loadModuleRemaps = spriteIndex == 25 || spriteIndex == 24;
                    decodeFrame(spriteIndex, resourceBlobs[resourceIndex[dataPos + 1]], -1);
                    if (loadModuleRemaps)
                    {
                        buildFrameImages(spriteIndex);
                        releaseFrame(spriteIndex);
                    }
                    spriteIndex--;
                    dataPos -= 3;
                }
                unloadResources();
                persistSettings(false);
                appVersion = GloftKIKO.app.getAppProperty("MIDlet-Version");
                // Capacity is 128 each. registerUnit does no bounds check, so callers must keep
                // entityCount and actorCount below this.
                entities = new GameCanvas[128];
                actors = new GameCanvas[128];
                currentArea = -1;
                stateStackTop = -1;
                screenFrame = 0;
                // enterMenu runs while screenFrame is 0. screenFrame only becomes 1 afterwards.
                screenState = 5;
                enterMenu(5, 1);
                screenFrame = 1;
                titleText = null;
                break;
            }

            case 4:
            {
                stepIntro();
                break;
            }

            case 5:
            {
                updateMenu();
                break;
            }

            case 6:
            {
                drawProgress();
                break;
            }

            case 7:
            {
                drawSplash();
                break;
            }

            case 8:
            {
                updateGame();
                break;
            }

            case 9:
            {
                drawMenu();
                break;
            }

  
            case 10:
            {
                drawNameInput(31, 12);
                break;
            }

            case 11:
            {
                drawNameInput(26, 5);
                break;
            }

        
            case 13:
            {
                drawTitle();
                break;
            }

     
        }
        // Once any release is reported, all held bits are cleared at once, not just the released
        // key's bits. Pressed edges are then recomputed from zero on the next paint.
        if (releasedKeys != 0)
        {
            currentKeys = 0;
        }
        releasedKeys = 0;
        painting = false;
        // Saves the current clip, draws a black line across row 0 at full screen size, then
        // restores the clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 128, 160);
        drawLineColor(0, 0, 128, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // graphics is only valid during paint. The static draw helpers must not be called from
        // outside it.
        graphics = null;
    }

    private static void drawDialogText(int rightLabel, int leftLabel)
    {
        paletteIndex[4] = 0;
        drawText(readTileString(0, leftLabel), 2, 158, 36);
        drawText(readTileString(0, rightLabel), 126, 158, 40);
    }

    private static void drawDialogTextWithHints(int rightLabel, int leftLabel)
    {
        paletteIndex[4] = 0;
        drawText(readTileString(0, leftLabel), 2, 158, 36);
        drawText(readTileString(0, rightLabel), 126, 158, 40);
        // The label drawn on the left is triggered by bit 65536 and the one on the right by bit
        // 32768. Id 37 is drawn but never run as an action.
        if (leftLabel != 37 && (pressedKeys & 65536) != 0)
        {
            runMenuAction(leftLabel);
        }
        if (rightLabel != 37 && (pressedKeys & 32768) != 0)
        {
            runMenuAction(rightLabel);
        }
    }

    private static void setSelection(int selection)
    {
        hintId = selection;
        // 458752 is 65536 | 131072 | 262144, the three HUD redraw bits that drawHud checks, so the
        // panel and both bars are redrawn.
        dirtyFlags |= 458752;
        if (selection < 0)
        {
            redrawAll = true;
        }
    }

    private static void setAnnouncement(int mode)
    {
        // A new announcement replaces the current one only when no timed countdown is running
        // (announceTimer <= 1). For example, mode 5 sets announceTimer to 8, and drawHud then shows
        // the sprite for 7 paints before clearing it.
        if (announceTimer <= 1)
        {
            announceIndex = mode;
        }
        if (mode > 4)
        {
            announceTimer = 8;
        }
    }

    private static void setMinigame(int newStage, int frame)
    {
        minigameMode = newStage;
        minigameTimer = frame;
        if (minigameMode == 1)
        {
            minigameValue = 0;
            minigameVelocity = 0;
            minigameSpeed = 256;
            return;
        }
        if (minigameMode == 2)
        {
            minigameValue = 12;
            minigameVelocity = 1;
            return;
        }
        // Any mode other than 1 or 2 is treated as a countdown. 300 units show as "00:30" in
        // drawHud, because 600 units make one minute and 10 units make one second.
        minigameValue = 300;
    }

    private static boolean updateMinigame()
    {
        player.params[18] = 0;
        if (minigameMode == 1)
        {
            // Mode 1: each press changes minigameVelocity by 512. The value is clamped to +-1024
            // and then loses 1/8 of itself every call, so input fades out if keys are not pressed
            // again.
            if ((pressedKeys & 4112) != 0)
            {
                minigameVelocity -= 512;
            }
            if ((pressedKeys & 8256) != 0)
            {
                minigameVelocity += 512;
            }
            if (Math.abs(minigameVelocity) > 1024)
            {
                if (minigameVelocity < 0)
                {
                    minigameVelocity = -1024;
                } else
                {
                    minigameVelocity = 1024;
                }
            }
            minigameVelocity -= minigameVelocity / 8;
            // minigameSpeed grows by 1/24 of itself plus minigameVelocity / 4, clamped to +-1024. A
            // zero is replaced by 64 so the value never stops. Values from 256 to 511 add 1 per
            // call to minigameValue, and the arithmetic shift sends small negative values to -1,
            // not 0.
            minigameSpeed = minigameSpeed + minigameSpeed / 24 + minigameVelocity / 4;
            if (minigameSpeed > 1024)
            {
                minigameSpeed = 1024;
            } else
            if (minigameSpeed < -1024)
            {
                minigameSpeed = -1024;
            } else
            if (minigameSpeed == 0)
            {
                minigameSpeed = 64;
            }
            minigameValue += minigameSpeed >> 8;
            // Crossing +-60 clamps the value, resets the drift and uses up one minigameTimer. The
            // caller sees true.
            if (Math.abs(minigameValue) > 60)
            {
                if (minigameValue < 0)
                {
                    minigameValue = -60;
                } else
                {
                    minigameValue = 60;
                }
                minigameSpeed = 0;
                minigameTimer--;
                return true;
            }
        } else
        {
            if (minigameValue < 24)
            {
                setAnnouncement(1);
            }
            // Mode 2: each press adds 9 while the value is below 23, capped at 24, so from 12 it
            // takes two presses (21, then 30 capped to 24). Without presses the value drains by 1.
            // Once at 24 it no longer drains. Reaching 0 ends the minigame with minigameTimer set
            // to -1.
            if ((pressedKeys & 16416) != 0)
            {
                if (minigameValue < 23)
                {
                    minigameValue += 9;
                }
                if (minigameValue > 24)
                {
                    minigameValue = 24;
                }
            } else
            {
                if (minigameValue < 24 && minigameValue > 0)
                {
                    minigameValue--;
                }
                if (minigameValue == 0)
                {
                    minigameTimer = -1;
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawMeterBar(int x, int y, boolean filled, int width, int flags)
    {
        int edgeColor;
        int midColor;
        int emptyColor;
        if (filled)
        {
            edgeColor = 0xb00000;
            midColor = 0xff0000;
            emptyColor = 5838342;
        } else
        {
            edgeColor = 0x6fb0;
            midColor = 41215;
            emptyColor = 470582;
        }
        if ((flags & 1) == 1)
        {
            edgeColor = 13421772;
            midColor = 0xffffff;
        }
        if (width > 0)
        {
            drawLineColor(edgeColor, x, x + width, y, y);
            drawLineColor(edgeColor, x, x + width, y + 2, y + 2);
            drawLineColor(midColor, x, x + width, y + 1, y + 1);
        }
        // The bar is 27 px wide, running from x to x + 26. Columns past the filled width use the
        // third color, so at width 26 one background column is still drawn. Odd flags switch the
        // filled part to the light colors, which makes the bar blink.
        fillRectColor(emptyColor, x + width, y, 26 - width + 1, 3);
        drawLineColor(emptyColor, x + width, x + 26, y + 1, y + 1);
    }

    private static int scaleToBar(int value, int max)
    {
        // Maps value into 0..26 bar pixels. Only 0 gives 0: any other value that scales to 0 or
        // below shows 1 px, and anything over max is capped at 26. For example, 50 of 100 gives
        // 13, and 1 of 100 gives 1.
        if (value == 0)
        {
            return 0;
        }
        int scaled;
        if ((scaled = value * 26 / max) <= 0)
        {
            scaled = 1;
        }
        if (scaled > 26)
        {
            scaled -= scaled - 26;
        }
        return scaled;
    }

    private static void drawHud()
    {
        int bossFlag = levelType == 1 ? 1 : 0;
        int hasTarget = partner != null ? 1 : 0;
        int targetRow = -1;
        int targetValue = 0;
        if (bossFlag != 0)
        {
            if (hasTarget != 0)
            {
                targetRow = 3;
                targetValue = scaleToBar(partner.actorHealth, 100);
            }
        } else
        {
            targetValue = scaleToBar(player.params[14], 50);
        }
        int playerHealth = scaleToBar(player.actorHealth, 100);
        // healthBar is the width last drawn for the health bar. A negative value means nothing has
        // been drawn yet, so the first draw does not blink.
        if (healthBar != playerHealth)
        {
            dirtyFlags |= 131072;
            if (healthBar >= 0)
            {
                // Restarts the blink at 6 or 5 depending on parity. Each nonzero count forces a
                // redraw, and odd counts use the highlight colors.
                healthFlash = 6 - (healthFlash & 1);
            }
        }
        if (healthFlash > 0)
        {
            healthFlash--;
            dirtyFlags |= 131072;
        }
        if (meterBar != targetValue)
        {
            dirtyFlags |= 262144;
            if (meterBar >= 0)
            {
                meterFlash = 6 - (meterFlash & 1);
            }
        }
        // While params[14] is at 50 or more, the counter keeps decreasing past zero. Its low bit
        // keeps alternating, so the second bar blinks for as long as the value stays there.
        if (player.params[14] >= 50 || meterFlash > 0)
        {
            meterFlash--;
            dirtyFlags |= 262144;
        }
        graphics.setClip(0, 0, 128, 160);
        if (announceIndex >= 0)
        {
            if (announceTimer > 1)
            {
                drawFrame(27, announceIndex, 64, 138, 0, 0, 0);
                announceTimer--;
                if (announceTimer == 1)
                {
                    announceIndex = -1;
                }
            } else
            {
                // Without a countdown, the announcement alternates between frame 0 and frame 1
                // every 4 calls.
                if (hudBlinkTick == 0)
                {
                    drawAnimFrame(27, announceIndex, announceTimer, 64, 138, 0, 0, 0);
                }
                if (hudBlinkTick == 0)
                {
                    announceTimer = 1 - announceTimer;
                }
                hudBlinkTick = (hudBlinkTick + 1) % 4;
            }
        }
        if (minigameTimer >= 0)
        {
            if (minigameMode == 1)
            {
                int yShift = 16;
                if (hintId >= 0)
                {
                    yShift = -5;
                }
                graphics.setColor(15684153);
                graphics.fillArc(40, yShift + 94, 48, 48, 30, 120);
                graphics.setColor(15698993);
                graphics.fillArc(40, yShift + 94, 48, 48, 46, 88);
                graphics.setColor(13542705);
                graphics.fillArc(40, yShift + 94, 48, 48, 55, 70);
                graphics.setColor(11906361);
                graphics.fillArc(40, yShift + 94, 48, 48, 64, 52);
                graphics.setColor(5946698);
                graphics.fillArc(40, yShift + 94, 48, 48, 73, 34);
                graphics.setColor(0xffffff);
                graphics.drawLine(64, yShift + 94 + 24, 64 + (sineOf(minigameValue - 90) * 30 >> 8), (yShift + 94 + 24) - (sineOf(minigameValue) * 30 >> 8));
            } else
            if (minigameMode == 2)
            {
                int yShift = 0;
                if (hintId >= 0)
                {
                    yShift = -10;
                }
                drawFrame(27, 8, 64, 110 + yShift, 0, 0, 0);
                // When the mode-2 bar is full, minigameTimer counts down and the bar is drawn only
                // on even values, so it blinks.
                if (minigameValue == 24)
                {
                    minigameTimer--;
                }
                if ((minigameTimer & 1) == 0)
                {
                    fillRectColor(blendColor(0xff0000, 255, minigameValue, 24), 63, (110 - minigameValue) - 1 + yShift, 3, minigameValue);
                }
            } else
            if (minigameMode == 3)
            {
                fillRectColor(0, 49, 0, 30, 12);
                paletteIndex[4] = 0;
                String timeText = new StringBuffer().append("0").append(minigameValue / 600).append(":").toString();
                // Pads the seconds to two digits. Every value below 100 is under 10 seconds,
                // because 10 units make one second.
                if (minigameValue < 100)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                String timeLine = new StringBuffer().append(timeText).append("").append(minigameValue % 600 / 10).toString();
                if ((minigameTimer & 1) == 0)
                {
                    drawText(timeLine, 64, 1, 17);
                }
                if (minigameValue > 0)
                {
                    minigameValue--;
                } else
                {
                    minigameTimer--;
                    if (minigameTimer == 0)
                    {
                        deathState = 2;
                        startLevel(1, 1);
                    }
                }
            }
        }
        if (hintId >= 0)
        {
            if ((dirtyFlags & 65536) != 0 || minigameTimer >= 0)
            {
                int meterShift;
                if (currentArea == 3 && hintId == 1)
                {
                    meterShift = 10;
                } else
                {
                    meterShift = 0;
                }
                fillRectColor(2826511, 0, 130 - meterShift, 128, 30 + meterShift);
                drawLineColor(6112796, 0, 128, 131 - meterShift, 131 - meterShift);
                drawLineColor(0, 0, 128, 130 - meterShift, 130 - meterShift);
                paletteIndex[4] = 0;
                drawText(readTileString(2, hintId), 64, 147 - (meterShift >> 1), 3);
                drawText("c", 126, 158, 40);
            }
        } else
        {
            if ((dirtyFlags & 65536) != 0)
            {
                fillRectColor(0, 0, 140, 128, 20);
                paletteIndex[4] = 0;
                drawText(readTileString(1, targetRow < 0 && currentArea != 4 ? 21 : 22), 1, targetRow >= 0 ? 147 : 144, 20);
                if (targetRow >= 0)
                {
                    drawText(readTileString(1, 23), 55, 147, 20);
                }
                drawText("c", 121, 159, 36);
            }
            if ((dirtyFlags & 131072) != 0)
            {
                if (bossFlag != 0)
                {
                    drawMeterBar(23, 149, true, playerHealth, healthFlash);
                } else
                {
                    drawMeterBar(25, 143, true, playerHealth, healthFlash);
                }
                healthBar = playerHealth;
            }
            if ((dirtyFlags & 262144) != 0)
            {
                if (bossFlag != 0)
                {
                    if (hasTarget != 0)
                    {
                        drawMeterBar(74, 149, true, targetValue, meterFlash);
                    }
                } else
                {
                    drawMeterBar(25, 147, false, targetValue, meterFlash);
                }
                meterBar = targetValue;
            }
        }
        if (player.spriteType == 196608 && hintId == -1)
        {
            if (player.params[14] >= 50)
            {
                paletteIndex[4] = 0;
                drawText(readTileString(0, 38), 55, 122, 20);
                meterFullShown = true;
            } else
            if (meterFullShown)
            {
                meterFullShown = false;
                fillRectColor(0, 54, 140, 30, 20);
            }
        }
        // Clears the three redraw bits handled above and keeps the low 16 bits.
        dirtyFlags &= 65535;
    }

    private static GameCanvas findUnitById(int id)
    {
        // Linear search over the registered units only. Returns null when no unit has the id.
        for (int index = 0; index < entityCount; index++)
        {
            if (entities[index].actorId == id)
            {
                return entities[index];
            }
        }
        return null;
    }

    private static void registerUnit(GameCanvas unit)
    {
        if (idCounter >= 0)
        {
            // The counter is incremented before it is assigned, so the first id is one more than
            // the starting value. A negative counter turns numbering off and marks the unit with
            // -1.
            unit.unitNumber = ++idCounter;
        } else
        {
            unit.unitNumber = -1;
        }
        entities[entityCount] = unit;
        entityCount++;
        // Units with spriteType 25 are also tracked in actors.
        if (unit.spriteType == 25)
        {
            actors[actorCount] = unit;
            actorCount++;
        }
    }

    private static void unregisterUnit(GameCanvas unit)
    {
        if (unit == null)
        {
            return;
        }
        if ((unit.spriteType & 524288) != 0)
        {
            removeFromList(2, unit);
            // Each flagged unit removed lowers enemiesRemaining. When it reaches 0 and
            // pendingScript is not negative, pendingScriptDelay is set to 4.
            if ((unit.flags & 16384) != 0)
            {
                enemiesRemaining--;
                if (enemiesRemaining <= 0 && pendingScript >= 0)
                {
                    pendingScriptDelay = 4;
                }
            }
        }
        removeFromList(0, unit);
        removeFromList(1, unit);
        // The returned count replaces entityCount, so entities stays packed for findUnitById.
        entityCount = removeFromArray(unit, entities, entityCount);
    }

    /**
     * Removes only the first match and returns the new length. An absent element leaves the array
     * and the length unchanged.
     */
    private static int removeFromArray(GameCanvas a, GameCanvas[] arr, int len) {
        for (int i = 0; i < len; ++i) {
            if (arr[i] == a) {
                arr[i] = null;
                System.arraycopy(arr, i + 1, arr, i, len - i - 1);
                arr[--len] = null;
                break;
            }
        }
        return len;
    }

    /**
     * Bits are handled in a fixed order. Bit 1 clears state before bit 2 reloads entities, and bit
     * 0x10 reloads only the record header.
     */
    private static void applyFlags(int flags) {
        redrawAll = true;
        if ((flags & 1) != 0) {
            clearCheckpoint();
            clearGameState();
        }
        if ((flags & 2) != 0) {
            loadEntities(false);
            bonusShown = currentArea != 1;
        }
        if ((flags & 8) != 0) {
            renderedRow = -1;
            renderedCol = -1;
            redrawAll = true;
            screenState = 8;
            undoTileChanges();
            if (levelType == 1) {
                playSound(2);
            } else {
                playSound(1);
            }
            if (!checkpointReached) {
                if (levelIndex != 4) {
                    beginTransition(1, false);
                } else {
                    beginTransition(6, false);
                }
            }
            blockInput(10);
        }
        if ((flags & 0x10) != 0) {
            loadEntities(true);
        }
        if ((flags & 0x20) != 0) {
            screenState = 5;
            // The band starts 2 rows high around row 80 and opens 5 rows per step in each
            // direction.
            bandTop = 79;
            bandBottom = 81;
            bandTopStep = -5;
            bandBottomStep = 5;
            introTick = 0;
            menuBackdropLoaded = true;
            screenFrame = 1;
            beginTransition(0, true);
            playSound(0);
            blockInput(10);
        }
    }

    private static void resetLevelState() {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Targets above 3 map to one level index lower, so 3 and 4 share index 3. The second test
        // forces target 4 to reload anyway.
        if (currentArea != (levelIndex <= 3 ? levelIndex : levelIndex - 1)
                || (currentArea == 3 && levelIndex == 4)) {
            undoTop = -1;
            for (int i = 0; i < 24; ++i) {
                // Frames 3 and 4 are never released here. Frame 1 is always released, and the
                // others are kept only when both levels list them.
                if (i != 4 && i != 3
                        && (i == 1 || !isTileShared(i, currentArea, levelIndex))) {
                    clearFrameData(i);
                }
            }
            backTileMap = null;
            tileMap = null;
            tileImages = null;
            skyTileImages = null;
            starX = null;
            starY = null;
            starSpeedX = null;
            largeStar = null;
            collisionMap = null;
            scriptBytes = null;
            mapData = null;
            stringTables[2] = null;
            // -1 marks no level loaded, so the next reset always takes this branch.
            currentArea = -1;
        }
        if (checkpointLevel != levelIndex) {
            clearCheckpoint();
        }
        clearFrameImages(26);
        clearFrameImages(27);
        clearGameState();
    }

    private static void clearGameState() {
        player = null;
        player = null;
        partner = null;
        activeInfoZone = null;
        enemyAhead = null;
        itemActor = null;
        animatedBlocks = null;
        // Entity and actor arrays have 128 slots. Neighbor links are cut so cleared entities do
        // not keep each other reachable.
        for (int i = 127; i >= 0; --i) {
            if (entities[i] != null) {
                entities[i].nextInList[0] = null;
                entities[i].nextInList[1] = null;
                entities[i].nextInList[2] = null;
            }
            entities[i] = null;
            actors[i] = null;
        }
        for (int i = 5; i >= 0; --i) {
            actorLists[i] = null;
        }
        entityCount = 0;
        animatedBlockCount = 0;
        actorCount = 0;
        deathState = 0;
        renderedCol = -1;
        renderedRow = -1;
        renderedViewX = -1;
        renderedViewY = -1;
        dirtyFlags = -1;
        viewInset = 0;
        viewInsetSpeed = 0;
        shakeAmount = 0;
        panelState = -1;
        pendingScript = -1;
        pendingScriptDelay = -1;
        transitionMessage = -1;
        announceIndex = -1;
        minigameTimer = -1;
        hintId = -1;
        healthBar = -1;
        meterBar = -1;
        healthFlash = 0;
        meterFlash = 0;
        cameraLocked = false;
        starsMoving = true;
        enemiesRemaining = 0;
        endTransition();
    }

    private static void loadEntities(boolean headerOnly) {
        idCounter = 0;
        int pos = 0;
        if (mapData == null) {
            return;
        }
        // Header: record count followed by 6-byte records
        animatedBlockCount = mapData[pos++] & 0xff;
        if (animatedBlockCount > 0) {
            animatedBlocks = new byte[6 * animatedBlockCount];
            System.arraycopy(mapData, 1, animatedBlocks, 0, animatedBlocks.length);
            pos = 1 + animatedBlocks.length;
        }
        if (headerOnly) {
            return;
        }
        int[] args = new int[20];
        while (pos < mapData.length) {
            // length counts 16-bit values including type, x and y, so length - 3 are arguments.
            // args holds 20, so length can be at most 23.
            int length = mapData[pos++] & 0xff;
            short type = (short) (mapData[pos++] & 0xff | (mapData[pos++] & 0xff) << 8);
            short tileX = (short) (mapData[pos++] & 0xff | (mapData[pos++] & 0xff) << 8);
            short tileY = (short) (mapData[pos++] & 0xff | (mapData[pos++] & 0xff) << 8);
            for (int a = 0; a < length - 3; ++a) {
                args[a] = (short) (mapData[pos++] & 0xff | (mapData[pos++] & 0xff) << 8);
            }
            // Convert level tile size to internal size
            int x = (tileX << 12) / 11;
            // Example: tileX 11 gives 45056 / 11 = 4096. Positions in the level data are scaled by
            // 4096 / 11.
            int y = (tileY << 12) / 11;
            int id = -1;
            int t;
            for (t = 0; t < unitTypes.length; t += 3) {
                if (type == (unitTypes[t] & 0xff)) {
                    // The table matches on the low byte of the type, and its second byte becomes
                    // bits 16 and up of the id. Bit 0x20000 marks the player.
                    id = type + ((unitTypes[t + 1] & 0xff) << 16);
                    break;
                }
            }
            if (id >= 0) {
                byte spriteSet = unitTypes[t + 2];
                if ((id & 0x20000) != 0) {
                    // A spawn of (-1, -1) means unset, so only the first player record sets the
                    // spawn. Later loads reuse the stored spawn.
                    if (checkpointX == -1 && checkpointY == -1) {
                        checkpointX = x;
                        checkpointY = y;
                        checkpointFacingLeft = args[0] != 0;
                    }
                    player = new GameCanvas(id, spriteSet, x, y, args);
                    player.initPlayer(checkpointX, checkpointY, checkpointFacingLeft);
                    // Snap the camera straight to its target so the first frame does not scroll in
                    // from the origin.
                    updateCamera();
                    cameraOffsetX = cameraTargetX;
                    cameraOffsetY = cameraTargetY;
                    renderedCol = -1;
                    renderedRow = -1;
                } else {
                    if (id == 327683) {
                        // Placed 16 << 8 from the spawn, to the right when checkpointFacingLeft and
                        // to the left otherwise.
                        x = checkpointX - ((checkpointFacingLeft ? -16 : 16) << 8);
                        y = checkpointY;
                    }
                    // Records with id 10 are skipped when args[0] is 10, or when args[0] is 11 and
                    // args[3] is 4.
                    if ((id != 10 || args[0] != 10)
                            && (id != 10 || args[0] != 11 || args[3] != 4)) {
                        new GameCanvas(id, spriteSet, x, y, args);
                    }
                }
            }
        }
        // idCounter is 0 while records are being created and -1 once spawning has finished.
        idCounter = -1;
        restoreCheckpoint();
        if (checkpointCommand != 0) {
            handleCommand(checkpointCommand, 1);
        }
    }

    private static boolean isTileShared(int tile, int levelA, int levelB) {
        // Level numbers above 3 shift down by one, the same mapping resetLevelState uses. A level
        // that maps below zero, such as index -1, shares nothing.
        if (levelA > 3) {
            --levelA;
        }
        if (levelB > 3) {
            --levelB;
        }
        if (levelA < 0 || levelB < 0) {
            return false;
        }
        // levelHeaders starts with one offset per level. At each offset sits the level type byte,
        // followed by that level's asset ids up to the next offset. Level 5 runs to the end of the
        // table.
        int startA = levelHeaders[levelA] + 1;
        int endA = (levelA != 5) ? levelHeaders[levelA + 1] : levelHeaders.length;
        int startB = levelHeaders[levelB] + 1;
        int endB = (levelB != 5) ? levelHeaders[levelB + 1] : levelHeaders.length;
        while ((startA < endA) && (levelHeaders[startA] != tile)) {
            ++startA;
        }
        while ((startB < endB) && (levelHeaders[startB] != tile)) {
            ++startB;
        }
        if (startA >= endA || startB >= endB) {
            return false;
        }
        return true;
    }

    /**
     * Returns true once the slot lies past the level's asset list or is its last entry, which ends
     * the loading stages.
     */
    private static boolean loadAssetAt(int slot) {
        int start = levelHeaders[currentArea];
        ++start;
        int count = ((currentArea == 5) ? levelHeaders.length : levelHeaders[currentArea + 1]) - start;
        if (slot >= count) {
            return true;
        }
        byte tile = levelHeaders[start + slot];
        if (spriteModules[tile] == null) {
            // resourceIndex holds three bytes per tile: the file suffix, the blob index, and a
            // flag that keeps single-frame data when nonzero.
            int id = tile * 3;
            loadResources(new StringBuffer().append("/s").append(
                                    resourceIndex[id]).toString());
            ++id;
            loadModuleRemaps = true;
            decodeFrame(tile, resourceBlobs[resourceIndex[id]], id + 1);
            if (tile == 1) {
                paletteIndex[tile] = (currentArea == 2 || currentArea == 0) ? 1 : 0;
            }
            resourceBlobs[resourceIndex[id]] = null;
            ++id;
            buildFrameImages(tile);
            if (resourceIndex[id] == 0 && spriteColors[tile].length == 1) {
                releaseFrame(tile);
            }
            moduleTransforms = null;
            loadModuleRemaps = false;
        }
        // Resources are unloaded only after the last asset, so earlier slots reuse what is already
        // loaded.
        if (slot == count - 1) {
            unloadResources();
            return true;
        }
        return false;
    }

    private static void loadLevel() {
        loadResources("/l0a");
        byte[] header = resourceBlobs[12 + currentArea];
        mapWidth = header[0] & 0xff;
        backMapWidth = header[1] & 0xff;
        mapHeight = header[2] & 0xff;
        backMapHeight = header[3] & 0xff;
        levelTileBudget = header[4] & 0xff;
        skyTileBudget = header[5] & 0xff;
        System.out.println(new StringBuffer().append("_nSkySizeX:").append(
                                   backMapWidth).append("_nSkySizeY:").append(backMapHeight).toString());
        tileMap = resourceBlobs[0 + currentArea];
        collisionMap = resourceBlobs[6 + currentArea];
        // Levels of type 2 load no sky data, so backTileMap stays as it was.
        if (levelType != 2) {
            byte[] sourceTiles;
            if (currentArea != 1 && currentArea != 4) {
                sourceTiles = resourceBlobs[30];
            } else {
                sourceTiles = resourceBlobs[31];
            }
            // Crop only when the map is smaller than the sky on both axes. The first mapWidth
            // columns of each of the first mapHeight rows are kept.
            if (mapWidth >= backMapWidth || mapHeight >= backMapHeight) {
                backTileMap = sourceTiles;
            } else {
                // Crop the sky map to the level size
                backTileMap = new byte[mapWidth * mapHeight];
                for (int r = 0; r < mapHeight; ++r) {
                    System.arraycopy(sourceTiles, r * backMapWidth, backTileMap, r * mapWidth,
                                     mapWidth);
                }
                backMapWidth = mapWidth;
                backMapHeight = mapHeight;
            }
        }
        // The shift binds after the subtraction. Example: mapWidth 20 gives (220 - 128) << 12 =
        // 376832, / 11 = 34257, so cameraMinX = -34257.
        cameraMinX = -((mapWidth * 11 - 128 << 12) / 11);
        cameraMinY = -((mapHeight * 11 - 140 << 12) / 11);
        mapData = resourceBlobs[18 + currentArea];
        scriptBytes = resourceBlobs[24 + currentArea];
        unloadResources();
        loadResources("/d1");
        buildTileTable(2, 9 + currentArea);
        unloadResources();
        cameraOffsetX = 0;
        cameraOffsetY = 0;
    }

    private static boolean loadLevelStage(int level, int stage) {
        drawDialogTextWithHints(37, 37);
        if (stage == 2) {
            currentArea = level;
            levelType = levelHeaders[levelHeaders[currentArea]];
            loadLevel();
        } else if (stage == 3) {
            scrollingView = levelType != 1;
            tileImages = loadTileImages(levelType, tileMap, levelTileBudget);
        } else if (stage == 4) {
            // Scrolling levels and level 2 prerender a screen from backTileMap. Fixed screens
            // build sky tile images instead.
            if (levelType != 2) {
                if (scrollingView || (level == 2)) {
                    System.out.println("Loading tilesset1");
                    System.out.println("Level_LoadingTilesetSK....");
                    renderTileMap((level == 2) ? 1 : 0);
                    System.out.println("...Level_LoadingTilesetSK");
                } else {
                    System.out.println("loading tileset2");
                    System.out.println("Level_loadTileset...");
                    skyTileImages = loadTileImages(3, backTileMap, skyTileBudget);
                    System.out.println("....Level_loadTileset");
                }
            }
        } else {
            // Stages from 5 on load one sprite asset each
            return loadAssetAt(stage - 5);
        }
        return false;
    }

    private static void renderTileMap(int variant) {
        try {
            loadResources("/t");
            decodeFrame(29, resourceBlobs[3], -1);
            paletteIndex[29] = variant;
            unloadResources();
            // drawModule draws through the static graphics, so it is swapped to backgroundGraphics
            // for this pass and put back afterwards.
            Graphics savedGraphics = graphics;
            graphics = backgroundGraphics;
            for (int col = 0; col < 11; ++col) {
                for (int row = 0; row < 12; ++row) {
                    drawModule(29, backTileMap[col + row * 11] & 0xff,
                                       col * 11, row * 11, 0);
                }
            }
            // Column 10 is redrawn at x 117 and row 11 at y 129, so the 11-pixel grid fills
            // exactly 128 by 140.
            for (int row = 0; row < 12; ++row) {
                drawModule(29, backTileMap[10 + row * 11] & 0xff,
                                   117, row * 11, 0);
            }
            drawModule(29, backTileMap[131] & 0xff, 117, 129, 0);
            for (int col = 0; col < 11; ++col) {
                drawModule(29, backTileMap[col + 121] & 0xff,
                                   col * 11, 129, 0);
            }
            graphics = savedGraphics;
        } catch (Exception error) {
            System.out.println(
                new StringBuffer().append("Iexceptie:").append(
                    error).toString());
        }
        System.gc();
    }

    private static Image[] loadTileImages(int area, byte[] tiles,
                                          int budget) {
        if (tiles == null) {
            return null;
        } else {
            loadResources("/t");
            decodeFrame(3, resourceBlobs[area], -1);
            // A zero low byte means the count is in the high byte and variant 1 is used. Example:
            // 0x0500 gives 5 tiles.
            if (((budget & 0xff) == 0)) {
                budget >>= 8;
                paletteIndex[3] = 1;
            }
            unloadResources();
            Image[] images = new Image[spriteModules[3].length
                                       >> 1];
            // Walk the map from both ends, building each used tile once
            for (int idx = (tiles.length >> 1) - 1;
                            idx > 0 && budget > 0; --idx) {
                int tileA;
                if ((tileA = tiles[idx] & 0xff) != 255 && images[tileA]
                                == null) {
                    new StringBuffer().append("map[").append(idx).append(
                        "]").toString();
                    images[tileA] = buildSpriteImage(3, tileA);
                    --budget;
                }
                int tileB;
                if ((tileB = tiles[tiles.length - idx] & 0xff) != 255
                                && images[tileB] == null) {
                    new StringBuffer().append("map[").append(idx).append(
                        "]").toString();
                    images[tileB] = buildSpriteImage(3, tileB);
                    --budget;
                }
            }
            clearFrameData(3);
            return images;
        }
    }

    private static int getTileAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int pos = x + y * mapWidth;
            // Two 4-bit cells per byte, even cells in the high nibble
            return collisionMap[pos >> 1]
                   >> ((pos & 1) == 0 ? 4 : 0) & 15;
        } else {
            return -1;
        }
    }

    private static void setTileWithUndo(int x, int y, int tile) {
        int pos = x + y * mapWidth;
        // Each change pushes two shorts, the old packed byte and then its byte index, so 16 slots
        // hold eight changes between undos. The tile must fit in 4 bits.
        undoStack[++undoTop] = (short) (collisionMap[pos
                                               >> 1]);
        undoStack[++undoTop] = (short) (pos
                                               >> 1);
        // Clear only the target nibble. An even cell keeps the low nibble (mask 15) and an odd
        // cell keeps the high one (mask 240).
        collisionMap[pos >> 1] &= (pos & 1) == 0 ? 15 : 240;
        collisionMap[pos >> 1] |= tile << ((pos & 1) == 0 ? 4 : 0);
    }

    private static void undoTileChanges() {
        while (undoTop >= 0) {
            // Pop in reverse of the push order: the index comes off first, then the old byte. The
            // & 255 undoes the sign extension from the short cast.
            short index = undoStack[undoTop--];
            collisionMap[index] = (byte) (undoStack[undoTop--] & 255);
        }
    }

    private static void handleCommand(int code, int value) {
        if (code == 2) {
            captionTimer = value;
        } else if (code == 3) {
            captionStringId = value;
            dirtyFlags |= 2;
        } else if (code >= 100 && code <= 199) {
            // Codes 100 to 199 go to every entity whose actorId equals the code.
            for (int i = 0; i < entityCount; ++i) {
                if (entities[i].actorId == code) {
                    entities[i].handleEvent(value);
                }
            }
        } else if (code == 249) {
            if (value == 0) {
                deathState = 1;
            } else {
                deathState = 2;
                startLevel(1, value);
            }
        } else if (code == 248) {
            if (deathState == 0 && player != null
                    && player.actorHealth <= 0) {
                deathState = 1;
            }
        } else if (code == 251) {
            beginTransition(value, false);
        } else if (code == 255) {
            if (value == 255) {
                startLevel(3, 14);
                continueLevel = -2;
                stateStackTop = -1;
            } else {
                if (currentArea != 2) {
                    startLevel(5, currentArea);
                } else {
                    screenState = 6;
                    loadingStep = 0;
                    screenFrame = 0;
                    playAfterLoading = true;
                }
                levelIndex = value;
                checkpointLevel = -1;
                // highestLevel only grows and records the highest level reached.
                if (highestLevel < value) {
                    highestLevel = value;
                }
            }
            persistSettings(true);
        } else if (code == 253) {
            setScrollSpeed(value);
        } else if (code == 254) {
            cameraLocked = false;
            if (value == 1) {
                updateCamera();
                cameraLocked = true;
            }
        } else if (code == 200) {
            panelState = value;
            enemiesRemaining = 0;
            if (panelState == 1 || panelState == 3) {
                partner.state = 4;
            }
            minigameTimer = -1;
        } else if (code == 201) {
            minigameTimer = -1;
            panelState = -1;
            partner.state = 4;
        } else if (code == 203) {
            startLevel(2, value);
        } else if (code == 204) {
            enemiesRemaining = 0;
            pendingScript = value;
        } else if (code == 205) {
            setSelection(2);
            setMinigame(1, 5);
            player.state = 13;
            player.stateStep = 4;
            player.stateTimer = 20;
        } else if (code == 230) {
            starsMoving = value == 1;
        }
    }

    private static void updateActors() {
        ++updateTick;
        for (GameCanvas a = actorLists[1]; a != null;
                        a = a.nextInList[1]) {
            if (a.flags != -1) {
                a.runKindAction();
            }
        }
    }

    private static void updateCamera() {
        if (!scrollingView) {
            // Fixed screens: snap to the screen grid
            cameraTargetX = -player.posX;
            // Java's % keeps the dividend's sign, so this rounds toward zero to a multiple of
            // 45056 (11 << 12). Example: -50000 leaves -45056.
            cameraTargetX -= cameraTargetX % 45056;
            cameraTargetY = -(player.posY - 2500);
            cameraTargetY -= cameraTargetY % 45056;
            return;
        }
        if (cameraLocked) {
            return;
        }
        int vehicle = player.animation == 17 ? 1 : 0;
        if (player.state == 16) {
            cameraTargetX = -((player.bounds[0] + player.bounds[2]) / 2)
                             + (((player.flags & 1) == 0) ? 15360
                                + 512 : 30720 + 1024);
            cameraTargetY = -((player.bounds[1]
                                         + player.bounds[3]) / 2) + 10240;
        } else if (viewInset > 0 || player.state == 13
                        || vehicle != 0) {
            cameraTargetX = -((player.bounds[0]
                                         + player.bounds[2]) >> 1) + 23808;
            if (levelType != 2) {
                cameraTargetY = -((player.bounds[1]
                                             + player.bounds[3]) >> 1) + (viewClipHeight
                                                                          << 7) + (viewClipY << 8);
            } else if (vehicle != 0) {
                cameraTargetY = -player.posY + 51968;
            } else {
                cameraTargetY = -((player.bounds[1]
                                             + player.bounds[3]) >> 1) + (viewClipHeight
                                                                          << 7) + (viewClipY << 8);
            }
        } else {
            // Keep more room ahead of the player in the facing direction
            int flip = ((player.flags & 1) == 0 ? 1 : 0) ^ (player.state == 10 ? 1 : 0);
            if (vehicle != 0) {
                cameraTargetX = -player.posX + (flip != 0 ? 9472 : 37888);
            } else {
                if (player.state == 15
                                || player.animation == 48
                                || player.animation == 47
                                || player.animation == 47
                                || player.animation == 47) {
                    cameraTargetX = -((player.bounds[0]
                                                 + player.bounds[2]) >> 1) + 23808;
                } else {
                    cameraTargetX = -player.posX + (flip != 0 ? 15360
                                                             + 512 : 30720 + 1024);
                }
            }
            cameraTargetY = -player.posY;
            if ((player.flags & 1024) != 0) {
                cameraTargetY += (levelType != 2) ? (152 << 8) : (vehicle
                                                          != 0 ? (203 << 8) : (177 << 8));
            } else if ((player.flags & 2048) != 0) {
                cameraTargetY += 17138 + 14;
            } else if (((player.state == 10)
                                    || (player.state == 9))) {
                cameraTargetY += 25970 + 14;
            } else {
                if (levelType != 2) {
                    cameraTargetY = -player.posY + (152 << 8);
                } else if (vehicle != 0) {
                    cameraTargetY = -player.posY + (152 << 8);
                } else {
                    cameraTargetY = -player.posY + (177 << 8);
                }
            }
        }
        // Bob offsets apply only with no view inset, and only in a vehicle or when params[18]
        // exceeds 4.
        if (!(player.params[18] > 4 || vehicle != 0) || viewInset != 0) {
            return;
        }
        if (vehicle != 0 && (player.flags & 1) != 0) {
            ++vehicleLeftFrames;
        } else {
            vehicleLeftFrames = 0;
        }
        if (vehicle != 0 && (player.flags & 1) == 0) {
            ++vehicleRightFrames;
        } else {
            vehicleRightFrames = 0;
        }
        // Each offset ramps over six frames up to 12288. Example: vehicleLeftFrames 3 adds 6144.
        cameraTargetX += ((vehicleLeftFrames < 6) ? (12288
                                              * vehicleLeftFrames / 6) : 12288);
        cameraTargetX -= ((vehicleRightFrames < 6) ? (12288
                                              * vehicleRightFrames / 6) : 12288);
    }

    private static void setScrollSpeed(int speed) {
        // Positive values set verticalShake and negative ones clear it. Only the magnitude is kept,
        // so zero stops shaking with verticalShake false.
        if (speed > 0) {
            shakeAmount = speed;
            verticalShake = true;
            if (speed >= 10) {
                playSound(4);
            }
        } else {
            shakeAmount = -speed;
            verticalShake = false;
        }
    }

    private static void updateShake() {
        if (screenState == 4 || screenState == 5) {
            // During the band states the view is clipped to the band's interior with a 2-row
            // margin.
            viewClipX = 0;
            viewClipY = bandTop + 2;
            viewClipWidth = 128;
            viewClipHeight = bandBottom - bandTop - 4;
            return;
        }
        viewInset += viewInsetSpeed;
        if (viewInset < 0) {
            viewInset = 0;
            viewInsetSpeed = 0;
        }
        // The inset is clamped to 0..24, and hitting either end stops its motion. Example: inset
        // 24 leaves a width of 80.
        if (viewInset > 24) {
            viewInset = 24;
            viewInsetSpeed = 0;
        }
        if (viewInset != 0) {
            redrawAll = true;
        }
        viewClipX = 0 + viewInset;
        viewClipY = 0;
        viewClipWidth = 128 - (viewInset << 1);
        viewClipHeight = 140;
        // While a script runs, the view is limited to rows 11 to 108.
        if (scriptRunning) {
            if (viewClipY < 11) {
                viewClipHeight -= 11 - viewClipY;
                viewClipY = 11;
            }
            if (viewClipY + viewClipHeight > 108) {
                viewClipHeight = 108 - viewClipY;
            }
        }
        if (hintId >= 0 && viewClipHeight > 130) {
            viewClipHeight = 130;
        }
    }

    private static void drawSpriteObject(int index, int viewX, int viewY) {
        int base = index * 6;
        byte column = animatedBlocks[base + 3];
        byte row = animatedBlocks[base + 4];
        int left = column << 4;
        int top = row << 4;
        // Blocks are culled against the 186x203 world-unit view. Column and row are in 16-unit
        // tiles, and width and height are in tiles.
        if (left < viewX + 186 && left + (animatedBlocks[base + 0] << 4) >= viewX && top < viewY + 203 && top + (animatedBlocks[base + 1] << 4) >= viewY) {
            byte type = animatedBlocks[base + 5];
            byte frame = animatedBlocks[base + 2];
            // World tiles of 16 units are drawn as 11-pixel tiles. Example: column 5 with viewX 32
            // is drawn at 55 - 22 = 33.
            int startX = column * 11 - viewX * 11 / 16;
            int drawY = row * 11 - viewY * 11 / 16;
            int rowStart = row * mapWidth;
            int r = 0;
            while (r < animatedBlocks[base + 1]) {
                if (drawY >= viewClipY - 11) {
                    if (drawY > viewClipY + viewClipHeight) {
                        break;
                    }
                    int drawX = startX;
                    int cell = rowStart + column;
                    int c = 0;
                    while (c < animatedBlocks[base + 0]) {
                        if (drawX >= -11) {
                            if (drawX > 128) {
                                break;
                            }
                            drawAnimFrame(7, type, frame, drawX, drawY, 0, 0, 0);
                            int tile;
                            if ((tile = tileMap[cell] & 0xff) != 255 && tileImages[tile] != null) {
                                graphics.drawImage(tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        drawX += 11;
                        c++;
                        cell++;
                    }
                }
                r++;
                drawY += 11;
                rowStart += mapWidth;
            }
            // Only blocks in view advance their frame, which cycles through 0 to 3.
            int nextFrame = (frame + 1) % 4;
            animatedBlocks[base + 2] = (byte) nextFrame;
        }
    }

    private static void renderFrame() {
        int shake = 0;
        if (scriptRunning) {
            cameraOffsetX = scriptCameraX;
            cameraOffsetY = scriptCameraY;
        } else {
            if (scrollingView) {
                if (cameraTargetX > 0) {
                    cameraTargetX = 0;
                }
                if (cameraTargetX < cameraMinX) {
                    cameraTargetX = cameraMinX;
                }
                if (cameraTargetY > 0) {
                    cameraTargetY = 0;
                }
                if (cameraTargetY < cameraMinY) {
                    cameraTargetY = cameraMinY;
                }
                // Easing moves halfway to the clamped target each frame.
                cameraOffsetY = (cameraOffsetY + cameraTargetY) / 2;
                cameraOffsetX = (cameraOffsetX + cameraTargetX) / 2;
            } else {
                cameraOffsetX = cameraTargetX;
                cameraOffsetY = cameraTargetY;
            }
        }

        // screen shake
        if (shakeAmount > 0) {
            if (scrollingView) {
                // shakeAmount << 7 equals shakeAmount/2 pixels in 8-bit fixed point.
                shake = shakeAmount << 7;
                if ((shakeAmount & 1) != 0) {
                    shake = -shake;
                }
                if (verticalShake) {
                    cameraOffsetY += shake;
                } else {
                    cameraOffsetX += shake;
                }
            } else {
                shakeOffset = shakeAmount >> 1;
                if ((shakeAmount & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                cameraOffsetY += shakeOffset;
            }
            shakeAmount--;
        }
        // snap the camera to whole tiles of the 11-pixel grid
        cameraOffsetX = ((cameraOffsetX * 11) >> 4);
        cameraOffsetY = ((cameraOffsetY * 11) >> 4);
        cameraOffsetX &= 0xFFFFFF00;
        cameraOffsetY &= 0xFFFFFF00;

        cameraOffsetX = (cameraOffsetX << 4) / 11;
        cameraOffsetY = (cameraOffsetY << 4) / 11;
        if (cameraOffsetX > 0) {
            cameraOffsetX = 0;
        }

        if (cameraOffsetX < cameraMinX) {
            cameraOffsetX = cameraMinX;
        }
        if (cameraOffsetY > 0) {
            cameraOffsetY = 0;
        }

        if (cameraOffsetY < cameraMinY) {
            cameraOffsetY = cameraMinY;
        }

        // Camera offsets are fixed point with 8 fraction bits and are never positive. Negating
        // gives the world position of the view.
        int viewX = -(cameraOffsetX >> 8);
        int viewY = -(cameraOffsetY >> 8);
        boolean moved = (viewX != renderedViewX) || (viewY != renderedViewY);

        // While a script runs, objects are updated here only when cutsceneBarStep is 12 or more.
        // updateObjects handles the other case, so one path runs in each frame.
        if (!scriptRunning || cutsceneBarStep >= 12) {
            // A short shake moves the view less than one screen. The existing visible list can
            // then be reused instead of being rebuilt from every entity.
            if (levelType == 1 && (!moved || shakeAmount != 0 && Math.abs(viewY - renderedViewY) < 192 && Math.abs(viewX - renderedViewX) < 176)) {
                for (GameCanvas actor = actorLists[1]; actor != null; actor = actor.nextInList[1]) {
                    actor.computeBounds();
                }

            } else {

                // The lists must be cleared first because updateVisibility rebuilds them from
                // scratch.
                for (int head = 5; head >= 0; head--) {
                    actorLists[head] = null;
                }

                for (int index = 0; index < entityCount; index++) {
                    entities[index].updateVisibility(moved);
                }

            }
            if (!scrollingView) {
                cameraOffsetY += shakeOffset << 8;
            }
        }

        updateShake();

        graphics.setClip(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
        if (levelType == 0 || currentArea == 2) {
            drawBackground();
        }

        for (int index = animatedBlockCount - 1; index >= 0; index--) {
            drawSpriteObject(index, viewX, viewY);
        }
        for (int index = 0; index < animatedBlockCount; index++) {
            if (entities[index] == null || (entities[index].flags & 0x2000) == 0) {
                continue;
            }
            entities[index].draw();
        }

        drawTiles(viewX, viewY);

        updateViewport(viewX, viewY);

        if (levelType == 2) {
            drawStars();
        }
        graphics.setClip(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
        // Actors are drawn in three passes by drawLayer (0, then 1, then 2), so higher values
        // appear on top.
        for (int layer = 0; layer <= 2; layer++) {
            for (GameCanvas actor = actorLists[0]; actor != null; actor = actor.nextInList[0]) {
                if (actor.drawLayer == layer) {
                    actor.draw();
                }
            }
        }

        if (!scrollingView && shake != 0) {
            graphics.setClip(viewClipX, viewClipY, viewClipWidth, viewClipHeight);
            fillRectColor(0, 0, 0, 128, 3);
            fillRectColor(0, 0, 137, 128, 3);
        }
    }

    private static void initStars() {
        starX = new int[80];
        starY = new int[80];
        starSpeedX = new int[80];
        largeStar = new byte[80];
        for (int star = 0; star < 80; star++) {
            // nextInt() % 100 lies between -99 and 99, so start positions can be negative.
            // drawStars wraps them into view.
            starX[star] = random.nextInt() % 100 * 128 / 100;
            starY[star] = random.nextInt() % 100 * 140 / 100;
            // Horizontal speed ranges from -10 to -6.
            starSpeedX[star] = -10 + Math.abs(random.nextInt() % 5);
            // The value can be -1, 0 or 1. Any nonzero value gives a 2x2 star.
            largeStar[star] = (byte) (random.nextInt() % 2);
        }

        starsMoving = true;
    }

    private static void drawStars() {
        for (int star = 0; star < 80; star++) {
            // Stars stop moving while screenState is 9.
            if (starsMoving && screenState != 9) {
                starX[star] += starSpeedX[star];
                starY[star] += 2;
            }
            int x = starX[star];
            int y = starY[star];
            // wrap around the 128x140 view
            for (; x < 0; x += 128) {
            }
            for (; x >= 128; x -= 128) {
            }
            for (; y < 0; y += 140) {
            }
            for (; y >= 140; y -= 140) {
            }
            starX[star] = x;
            starY[star] = y;
            graphics.setColor(16777215);
            if (largeStar[star] != 0) {
                graphics.fillRect(x, y, 2, 2);
            } else {
                graphics.fillRect(x, y, 1, 1);
            }
        }
    }

    private static void drawTiles(int viewX, int viewY) {
        // Sub-tile pixel offset of the first column. Example: viewX 40 gives 440/16 = 27, then 27
        // % 11 = 5, so drawing starts at -5. cols = (225>>4) - 2 = 12, and 13 columns are drawn.
        int startX = 0 - viewX * 11 / 16 % 11;
        int startY = 0 - viewY * 11 / 16 % 11;
        int firstCol = viewX >> 4;
        int firstRow = viewY >> 4;
        int cols = ((viewX + 186 - 1 >> 4) - firstCol);
        int rows = ((viewY + 203 - 1 >> 4) - firstRow);

        for (int row = 0; row <= rows; row++) {
            // In area 4 the back layer uses its own row stride.
            int backRow = firstCol + ((firstRow + row) * (currentArea != 4 ? mapWidth : backMapWidth));
            int frontRow = firstCol + ((firstRow + row) * mapWidth);
            int drawY = startY + row * 11;
            for (int col = 0; col <= cols; col++) {
                int drawX = startX + col * 11;
                int backCell = backRow + col;
                int frontCell = frontRow + col;
                // An exception skips only the current cell, and the rest of the row still draws.
                try {
                    int tile = tileMap[frontCell] & 0xff;
                    int backTile;
                    if (levelType == 1 && currentArea != 2 && (backTile = backTileMap[backCell] & 0xff) < skyTileImages.length && skyTileImages[backTile] != null) {
                        graphics.drawImage(skyTileImages[backTile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (tile >= 0 && tile != 255 && tileImages[tile] != null) {
                        graphics.drawImage(tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } catch (Exception e) {
                    System.out.println("Exceptie: " + e);
                }

            }

        }

    }

    private static void updateViewport(int viewX, int viewY) {
        int col = viewX >> 4;
        int row = viewY >> 4;
        int lastCol = renderedViewX >> 4;
        int lastRow = renderedViewY >> 4;

        // Runs before the early return, so it happens every frame.
        for (int index = 0; index < actorCount; index++) {
            if ((actors[index].flags & 0x402000) == 0x402000) {
                actors[index].drawRope();
            }
        }

        // renderedCol and renderedRow hold the tile column and row last rendered into the back
        // buffer. If they are unchanged, only the pixel position is recorded.
        if (col == renderedCol && row == renderedRow) {
            renderedViewX = viewX;
            renderedViewY = viewY;
            return;
        }
        // The back buffer is 13x14 tiles and wraps in both directions. When the view moves less
        // than that, only the newly exposed column band and row band are drawn. A -1 in the saved
        // tile position forces a full redraw.
        if (scrollingView && (renderedCol != -1 || renderedRow != -1)
                && Math.abs(col - lastCol) < 13 && Math.abs(row - lastRow) < 14) {
            // redraw only the tiles that scrolled into the wrapping back buffer
            int fromCol;
            int toCol;
            if (viewX > renderedViewX) {
                fromCol = lastCol + 13;
                toCol = col + 13;
            } else {
                fromCol = col;
                toCol = lastCol;
            }
            // The first call fills the new columns across the whole view height. The second fills
            // the new rows across the columns not already covered.
            renderRegion(fromCol, row, toCol, row + 14);
            int stripFromCol;
            int stripToCol;
            if (viewX > renderedViewX) {
                stripFromCol = col;
                stripToCol = lastCol + 13;
            } else {
                stripFromCol = lastCol;
                stripToCol = col + 13;
            }
            int fromRow;
            int toRow;
            if (viewY > renderedViewY) {
                fromRow = lastRow + 14;
                toRow = row + 14;
            } else {
                fromRow = row;
                toRow = lastRow;
            }
            renderRegion(stripFromCol, fromRow, stripToCol, toRow);
        } else {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 143, 154);
            // Full redraw: clear the buffer and render a window of 13x14 tiles when scrollingView
            // is set, otherwise 11x12.
            renderRegion(col, row, col + (scrollingView ? 13 : 11), row + (scrollingView ? 14 : 12));
        }
        renderedCol = col;
        renderedRow = row;
        renderedViewX = viewX;
        renderedViewY = viewY;
    }

    private static void drawTile(int cell, int tx, int ty) {
        int tile;
        if ((tile = tileMap[cell] & 0xff) != 255 && tileImages[tile] != null) {
            backGraphics.drawImage(tileImages[tile], tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawBackground() {
       graphics.drawImage(backgroundImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );
    }

    /**
     * fromCol to toCol bound the columns and fromRow to toRow the rows, and both ends are
     * exclusive. Ends are clamped to the map size, and an empty range draws nothing.
     */
    private static void renderRegion(int fromCol, int fromRow, int toCol, int toRow) {
        if (toCol > mapWidth) {
            toCol = mapWidth;
        }
        if (toRow > mapHeight) {
            toRow = mapHeight;
        }
        if (fromCol >= toCol || fromRow >= toRow) {
            return;
        }
        backGraphics.setClip(0, 0, 143, 154);
        int wrapWidth, wrapHeight;
        if (scrollingView) {
            wrapWidth = 143;
            wrapHeight = 154;
        } else {
            wrapWidth = 121;
            wrapHeight = 132;
        }
        int rowStart = fromRow * mapWidth;
        int pixelY = fromRow * 11;
        for (int y = fromRow; y < toRow; y++) {
            int pixelX = fromCol * 11;
            for (int x = fromCol; x < toCol; x++) {
                // Pixel positions wrap modulo the buffer size (143 = 13*11, 154 = 14*11), so the
                // buffer stores a toroidal window of the map.
                drawTile(rowStart + x, pixelX % wrapWidth, pixelY % wrapHeight);
                pixelX += 11;
            }

            rowStart += mapWidth;
            pixelY += 11;
        }
    }

    private static void startLevel(int type, int message) {
        transitionMessage = message;
        transitionType = type;
        transitionTimer = 2;
        // Setting the high 16 bits marks those areas for redraw.
        dirtyFlags |= 0xffff0000;
        // While a script runs, the closing bars are skipped and the message screen shows at once.
        if (scriptRunning) {
            transitionTimer = 7;
        }
        viewInsetSpeed = 0;
        viewInset = 0;
        announceIndex = -1;
        blockInput(10);
        screenFrame = 0;
    }

    private static void finishTransition() {
        if (transitionType == 3 || transitionType == 4) {
            startNewGame();
        } else if (transitionType == 6) {
            screenState = 6;
            loadingStep = 0;
            screenFrame = 0;
            playAfterLoading = true;
        } else if (transitionType == 5) {
            // On levels 4 and 6 this chains straight into a type-6 transition at its message
            // stage. It returns before transitionMessage is reset.
            if (levelIndex == 4 || levelIndex == 6) {
                startLevel(6, currentArea);
                transitionTimer = 7;
                return;
            }
            screenState = 6;
            loadingStep = 0;
            screenFrame = 0;
            playAfterLoading = true;
        }
        transitionMessage = -1;
        dirtyFlags |= 0xffff0000;
        redrawAll = true;
    }

    private static void drawTransition() {
        graphics.setClip(0, 0, 128, 160);

        if (transitionTimer >= 7 && transitionTimer < 47) {
            fillRectColor(0xff000000, 0, 0, 128, 160);

            paletteIndex[4] = 0;
            if (transitionType == 1) {
                drawText(readTileString(1, transitionMessage), 64, 80, 3);
                drawDialogText(24, 23);
                if ((pressedKeys & 0x14020) != 0) {
                    clearGameState();
                    loadEntities(false);
                    applyFlags(8);
                } else if ((pressedKeys & 0x8000) != 0) {
                    runMenuAction(23);
                }
            } else {
                if (transitionType == 3) {
                    drawText(readTileString(1, 14), 64, 80, 3);
                } else if (transitionType == 4) {
                    drawText(readTileString(1, transitionMessage), 64, 80, 3);
                } else if (transitionType == 5) {
                    drawText(readTileString(1, 15), 64, 80, 3);
                } else if (transitionType == 6) {
                    drawText(readTileString(1, currentArea == 3 ? 16 : 17), 64, 80, 3);
                } else {
                    drawText(readTileString(2, transitionMessage), 64, 80, 3);
                }
                drawDialogText(37, 30);
                if ((pressedKeys & 0x10000) != 0) {
                    finishTransition();
                    return;
                }
            }
        } else {
            // black bars closing in from the top and bottom
            int height;
            if (transitionTimer < 7) {
                // Bar height grows by 11 pixels per frame. At frame 6 each bar is 66 high, leaving
                // the middle 28 rows open.
                height = transitionTimer * 11;
            } else {
                // For frames 47 to 54 the bars shrink. Frame 47 gives 77, leaving 6 rows open, and
                // frame 54 gives 0.
                height = (54 - transitionTimer) * 11;
            }
            int bottom = 160 - height;
            fillRectColor(0xff000000, 0, 0, 128, height);
            fillRectColor(0xff000000, 0, bottom, 128, height);
            drawLineColor(0xff84c300, 0, 128, height - 1, height - 1);
            drawLineColor(0xff84c300, 0, 128, bottom + 1, bottom + 1);
        }

        if (transitionTimer < 7) {
            transitionTimer++;
        }
        if (transitionTimer > 54) {
            finishTransition();
        }
    }

    private static void beginTransition(int script, boolean fast) {
        scriptRunning = true;
        if (fast) {
            scriptLooping = true;
            cutsceneBarStep = 0;
            scrollingView = true;
        } else {
            scriptLooping = false;
            // A value of 12 or more keeps updateObjects idle so renderFrame updates the objects.
            // Script 1 sets 11 and runs one scripted update at once.
            cutsceneBarStep = 25;
        }
        viewInsetSpeed = 0;
        viewInset = 0;
        announceIndex = -1;
        loadLevelHeader(script);
        dirtyFlags = -1;
        if (script == 1 || script == 6 && levelIndex == 4) {
            scrollingView = true;
            renderedRow = -1;
            renderedCol = -1;
            cutsceneBarStep = 11;
            updateObjects();
        } else if (scrollingView) {
            renderedRow = -1;
            renderedCol = -1;
        }
    }

    /**
     * Scripts sit back to back from offset 1. Each starts with a little-endian 16-bit length L. A
     * script with L of zero is just those 2 bytes. Otherwise a second 16-bit value follows, then L
     * bytes, so it takes 4 + L bytes. For example, script 0 with L = 5 spans offsets 1 to 9, and
     * the next length is read at 10.
     */
    private static void loadLevelHeader(int script) {
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = ((scriptBytes[scriptStart] & 0xff) + ((scriptBytes[scriptStart + 1] & 0xff) << 8));
        // skip the preceding scripts, each prefixed by its 16-bit length
        do {
            if (scriptIndex >= script) {
                break;
            }
            scriptIndex++;
            scriptStart += 2;
            if (scriptEnd > 0) {
                scriptStart = scriptStart + (scriptEnd + 2);
            }
            scriptEnd = ((scriptBytes[scriptStart] & 0xff) + ((scriptBytes[scriptStart + 1] & 0xff) << 8));
        } while (true);
        scriptStart += 2;
        if (scriptEnd > 0) {
            scriptSkipTarget = ((scriptBytes[scriptStart] & 0xff) + ((scriptBytes[scriptStart + 1] & 0xff) << 8));
            scriptStart += 2;
            // A positive skip target is stored relative to the start of the script body and
            // becomes an absolute offset here. Zero or negative values keep their meaning for the
            // skip key.
            if (scriptSkipTarget > 0) {
                scriptSkipTarget += scriptStart;
            }
        }
        // From here on scriptEnd is the end offset of the script and scriptCursor is the read
        // cursor. isLoadComplete compares the two.
        scriptEnd += scriptStart;
        scriptCursor = scriptStart;
        scriptWaitFrames = 0;
        // Start easing from the current camera with its fraction bits cleared.
        scriptCameraX = cameraOffsetX & 0xFFFFFF00;
        scriptCameraY = cameraOffsetY & 0xFFFFFF00;

        cameraPanTargetX = 0;
        cameraPanTargetY = 0;
        cameraPanFrames = 0;
        captionStringId = -1;
        scriptActors = new GameCanvas[100];
    }

    private static void endTransition() {
        if (!scriptRunning) {
            return;
        }
        if (levelType == 1) {
            renderedViewX = -1;
            renderedViewX = -1;
        }
        // Only levelType 1 leaves scrollingView clear when the script ends.
        scrollingView = levelType != 1;
        scriptRunning = false;
        scriptLooping = false;
        dirtyFlags |= 0xffff0000;
        redrawAll = true;
        if (player != null && (levelType == 1 || player.state != 13)) {
            player.flags &= 0xfffff3ff;
            player.state = 4;
            player.stateStep = 0;
            updateCamera();
            blockInput(5);
        }
        scriptActors = null;
        cameraOffsetX = cameraTargetX;
        cameraOffsetY = cameraTargetY;
        // A -1 tile position makes the next updateViewport redraw the whole back buffer.
        renderedCol = -1;
        renderedRow = -1;
        shakeAmount = 0;
    }

    private static boolean isLoadComplete() {
        // Loading is complete only when the cursor has reached the end of the script and
        // scriptWaitFrames is 0.
        if (scriptCursor < scriptEnd || scriptWaitFrames != 0) {
            return false;
        }
        return true;
    }

    private static void updateObjects() {
        if (cutsceneBarStep >= 12) {
            return;
        }
        if (cutsceneBarStep == 0 && captionTimer > 0) {
            captionTimer--;
            if (captionTimer == 0) {
                captionStringId = -1;
                dirtyFlags |= 2;
            }
        }
        if (!scriptLooping && scriptCursor > scriptStart) {
            if ((heldKeys & 0x4020) != 0) {
                if (scriptSkipTarget < 0) {
                    endTransition();
                    return;
                }
                // Skipping only moves the cursor forward, to the script's skip target.
                if (scriptCursor <= scriptSkipTarget) {
                    scriptCursor = scriptSkipTarget;
                    scriptWaitFrames = 0;
                }
            } else if ((pressedKeys & 0x8000) != 0) {
                pushState();
                stopSound();
                screenState = 9;
                enterMenu(3, 1);
                screenFrame = -1;
                blockInput(5);
                return;
            }
        }
        // ease the scripted camera toward its target
        if (cameraPanFrames > 0) {
            scriptCameraX = (((cameraPanFrames - 1) * scriptCameraX + cameraPanTargetX) / cameraPanFrames);
            scriptCameraY = (((cameraPanFrames - 1) * scriptCameraY + cameraPanTargetY) / cameraPanFrames);
            cameraPanFrames--;
        }
        for (int head = 5; head >= 0; head--) {
            actorLists[head] = null;
        }

        // The loop stops at the first null entry, so objects must be packed from index 0 with a
        // null after the last one.
        for (int index = 0; scriptActors[index] != null; index++) {
            GameCanvas actor;
            if (((actor = scriptActors[index]).flags & 0x8000000) != 0 && actor.frameTime >= 0 && actor.isAnimationFinished()) {
                actor.startNextAnim();
                actor.frameOffsetX = 0;
                actor.frameOffsetY = 0;
            }

            actor.updateVisibility(true);
            if ((actor.flags & 0x20000000) != 0) {
                continue;
            }
            if (((actor.flags & 0x2000) != 0 && actor != player && actor != partner) || actor.spriteType == 8912930) {
                actor.runKindAction();
            }

            actor.updateFrame();
        }


        runScript();
    }

    /**
     * Runs script ops from scriptCursor until a wait or the end of the script. A wait of n returns
     * at once from the next n calls. At the end a looping script (scriptLooping) starts over, and
     * any other ends the cutscene. Positions are world units, 16 to a tile, and x and y are
     * signed 16-bit. Operands: 11 x, y, steps; 21 slot, sprite set, kind, x, y, animation; 22 and
     * 29 slot; 23 and 24 slot, 4-byte mask; 25 slot, animation, next (255 = none); 26 slot,
     * animation; 30 and 31 slot, x, y; 33 slot, value; 34 slot, actor id; 42 frames; 43 event,
     * value; 44 sound (255 stops it). An unknown op takes no operands.
     */
    private static void runScript() {
        while (true) {
            if (scriptWaitFrames > 0) {
                scriptWaitFrames--;
                return;
            }
            if (scriptCursor >= scriptEnd) {
                if (scriptLooping) {
                    scriptCursor = scriptStart;
                    return;
                }
                endTransition();
                return;
            }
            GameCanvas actor;
            int value;
            switch (scriptBytes[scriptCursor++]) {
                case 11:
                    // pan the camera to a point in the given number of frames
                    cameraPanTargetX = -(readScriptShort() << 8);
                    cameraPanTargetY = -(readScriptShort() << 8);
                    cameraPanFrames = readScriptByte();
                    if (cameraPanFrames == 0) {
                        scriptCameraX = cameraPanTargetX;
                        scriptCameraY = cameraPanTargetY;
                    }
                    continue;
                case 21: {
                    int slot = readScriptByte();
                    int set = readScriptByte();
                    int kind = readScriptByte();
                    int x = readScriptShort() << 8;
                    actor = new GameCanvas(kind, set, x, readScriptShort() << 8, null);
                    // Kind 20 is not registered as a level entity during a cutscene, and state -1
                    // keeps its update from blinking or removing it.
                    actor.state = -1;
                    actor.flags |= 0x8000000;
                    actor.setAnimation(readScriptByte());
                    scriptActors[slot] = actor;
                    continue;
                }
                case 22:
                    // updateObjects stops at the first empty slot, so the later actors move down
                    // one slot.
                    removeFromArray(scriptActors[readScriptByte()], scriptActors, scriptActors.length);
                    continue;
                case 23:
                    actor = scriptActors[readScriptByte()];
                    actor.flags |= readScriptShort() & 0xffff | readScriptShort() << 16;
                    continue;
                case 24:
                    actor = scriptActors[readScriptByte()];
                    actor.flags &= ~(readScriptShort() & 0xffff | readScriptShort() << 16);
                    continue;
                case 25:
                    actor = scriptActors[readScriptByte()];
                    if ((value = readScriptByte()) != 255) {
                        actor.setAnimation(value);
                    }
                    actor.nextAnim = (value = readScriptByte()) != 255 ? value : -1;
                    continue;
                case 26:
                    actor = scriptActors[readScriptByte()];
                    actor.setAnimation(readScriptByte());
                    continue;
                case 29:
                    scriptActors[readScriptByte()].startNextAnim();
                    continue;
                case 30:
                    actor = scriptActors[readScriptByte()];
                    actor.posX = readScriptShort() << 8;
                    actor.posY = readScriptShort() << 8;
                    continue;
                case 31:
                    // A per-frame velocity: kind 20 moves by params 0 and 1, the others read
                    // params 1 and 2 and must already have them.
                    actor = scriptActors[readScriptByte()];
                    value = actor.spriteType == 20 ? 0 : 1;
                    if (actor.params == null) {
                        actor.params = new int[2];
                    }
                    actor.params[value] = readScriptShort() << 8;
                    actor.params[value + 1] = readScriptShort() << 8;
                    continue;
                case 33:
                    actor = scriptActors[readScriptByte()];
                    actor.stateStep = readScriptByte();
                    continue;
                case 34:
                    value = readScriptByte();
                    scriptActors[value] = findUnitById(readScriptByte());
                    continue;
                case 42:
                    scriptWaitFrames = readScriptByte();
                    continue;
                case 43:
                    // The event byte is read before the value byte.
                    handleCommand(readScriptByte(), readScriptByte());
                    continue;
                case 44:
                    if ((value = readScriptByte()) == 255) {
                        stopSound();
                    } else {
                        playSound(value);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    private static int readScriptByte() {
        return scriptBytes[scriptCursor++] & 0xff;
    }

    private static int readScriptShort() {
        scriptCursor += 2;
        return (short) (scriptBytes[scriptCursor - 2] & 0xff | (scriptBytes[scriptCursor - 1] & 0xff) << 8);
    }

    /**
     * Moves a script actor on to its queued animation, once. Without one the animation repeats.
     */
    private void startNextAnim() {
        if (nextAnim >= 0) {
            setAnimation(nextAnim);
            nextAnim = -1;
        }
    }

    /**
     * cutsceneBarStep falls by 2 per frame from 25. At 12 and above the bars close over the view,
     * and below 12 they open again to the settled bars: rows 0 to 10 and 108 down, where
     * updateShake clips the view. The caption (captionStringId, a level string) shows once they
     * have settled.
     */
    private static void drawCutsceneBars() {
        graphics.setClip(0, 0, 128, 160);
        int topBar = 11;
        int bottomBar = 52;
        if (cutsceneBarStep > 1) {
            // The pause menu draws the bars without moving them.
            if (screenState != 9) {
                cutsceneBarStep -= 2;
            }
            int size = (cutsceneBarStep >= 12 ? 24 - cutsceneBarStep : cutsceneBarStep + 2) * 14;
            if (size > 80) {
                size = 80;
            }
            if (cutsceneBarStep >= 12) {
                topBar = size;
                bottomBar = size;
            } else {
                if (size > topBar) {
                    topBar = size;
                }
                if (size > bottomBar) {
                    bottomBar = size;
                }
            }
            dirtyFlags |= 3;
        } else if (cutsceneBarStep == 1) {
            dirtyFlags |= 3;
            cutsceneBarStep = 0;
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            fillRectColor(0, 0, 0, 128, topBar);
            drawLineColor(0xff84c300, 0, 128, topBar - 1, topBar - 1);
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            fillRectColor(0, 0, 160 - bottomBar, 128, bottomBar);
            drawLineColor(0xff84c300, 0, 128, 160 - bottomBar, 160 - bottomBar);
            paletteIndex[4] = 0;
            if (captionStringId >= 0 && cutsceneBarStep == 0) {
                drawText(readTileString(2, captionStringId), 64, 128, 3);
            }
            // the pause glyph, as drawHud shows it
            drawText("c", 121, 159, 36);
        }
    }

    /**
     * Returns true while the intro runs, and returns false with screenFrame at 1 once introTick
     * passes 18. The bands move only while introTick is 11 to 16.
     */
    private static boolean stepIntro() {
        if (introTick >= 11 && introTick <= 16) {
            bandTop += bandTopStep;
            bandBottom += bandBottomStep;
            screenFrame = 1;
        }
        // The screen clear and band drawing run only while screenFrame is at most 1. The increment
        // below limits that to one frame unless the band window resets it.
        if (screenFrame <= 1) {
            fillRectColor(0, 0, 0, 128, 160);
        }
        updateObjects();
        renderFrame();
        if (screenFrame <= 1) {
            graphics.setClip(0, 0, 128, 160);
            drawFrameLines(bandTop, bandBottom);
            if (menuBackdropLoaded) {
                drawFrame(26, 1, 64, bandBottom + 34, 0, 0, 0);
            }
            screenFrame++;
        }
        if (menuBackdropLoaded) {
            drawFrame(26, 0, 64, bandTop + 2, 0, 0, 0);
        }
        introTick++;
        if (introTick > 18) {
            screenFrame = 1;
            return false;
        }
        return true;
    }

    /**
     * All key state is cleared so a key held across the transition does not act after it.
     */
    private static void blockInput(int value) {
        cooldown = value;
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
    }

    public final void keyPressed(int key) {
        // While cooldown is positive, presses and repeats are dropped, but releases still go
        // through.
        if (cooldown > 0) {
            return;
        }
        System.out.println("Key Pressed................" + key);
        currentKeys = mapKeyCode(key);
        System.out.println("Key Pressed................" + currentKeys);
        // 4112 is the bits of -3 and '4' (4096|16). A second press within 500 ms sets
        // doubleTapState to 4, and clearing firstTapTime makes a third press start a new pair.
        if ((currentKeys & 4112) != 0) {
            long now = System.currentTimeMillis();
            if (doubleTapState == 3 && now - firstTapTime < 500L) {
                doubleTapState = 4;
                firstTapTime = 0L;
            } else {
                doubleTapState = 3;
                firstTapTime = now;
            }
        }
        // This works the same way for 8256, the bits of -4 and '6' (8192|64), giving 6.
        if ((currentKeys & 8256) != 0) {
            long now = System.currentTimeMillis();
            if (doubleTapState == 5 && now - firstTapTime < 500L) {
                doubleTapState = 6;
                firstTapTime = 0L;
            } else {
                doubleTapState = 5;
                firstTapTime = now;
            }
        }
    }

    public final void keyRepeated(int key) {
        if (cooldown > 0) {
            return;
        }
        currentKeys = mapKeyCode(key);
    }

    public final void keyReleased(int key) {
        int mapped = mapKeyCode(key);
        // A key that is also in heldKeys is removed from currentKeys. Otherwise the release is
        // queued in releasedKeys.
        if ((heldKeys & mapped) != 0) {
            currentKeys &= ~mapped;
        } else {
            releasedKeys |= mapped;
        }
    }

    /**
     * Each key maps to its own bit so masks can combine. Unlisted codes give 0.
     */
    private static int mapKeyCode(int key) {
        switch (key) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 262144;
            case KEY_POUND:
                return 524288;
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            case -6:
                return 65536;
            case -7:
                return 32768;
        }
        return 0;
    }

    private static void loadSoundStreams() {
        soundStreams = new ByteArrayInputStream[10];
        for (int i = 0; i < 10; i++) {
            try {
                // Stream i comes from blob 8+i. A missing blob leaves the slot null, and playSound
                // skips it.
                byte[] sound = resourceBlobs[8 + i];
                if (sound == null) {
                    soundStreams[i] = null;
                    continue;
                }
                soundStreams[i] = new ByteArrayInputStream(sound);
            } catch (Exception e) {
                System.out.println("Exceptie loadsound:" + i + "\n" + e);
            }
        }
    }

    private static void playSound(int index) {
        // index must be below 10, the size of soundStreams. Negative values mean no sound.
        if (!soundEnabled || index < 0 || soundStreams[index] == null) {
            return;
        }
        // The previous player is closed first, so only one plays at a time.
        stopSound();
        try {
            // reset rewinds to the start so the same stream can play again.
            soundStreams[index].reset();
            musicPlayer = Manager.createPlayer(soundStreams[index], soundMimeTypes[2]);
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
            activePlayer = musicPlayer;
        } catch (Exception e) {
            System.out.println("exceptie la sunt " + e);
        }
    }

    private static void stopSound() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Zero bytes end each string, and stringEndOffsets holds the position just past each
     * terminator. For bytes A, B, 0, C, 0 it is {3, 5}.
     */
    private static void buildTileTable(int index, int blobIndex) {
        stringTables[index] = resourceBlobs[blobIndex];
        int count = 0;
        for (int j = 0; j < stringTables[index].length; j++) {
            if (stringTables[index][j] == 0) {
                count++;
            }
        }
        stringEndOffsets[index] = new short[count];
        int k = 0;
        for (int m = 0; m < stringTables[index].length; m++) {
            if (stringTables[index][m] == 0) {
                stringEndOffsets[index][k++] = (short) (m + 1);
            }
        }
    }

    private static String readTileString(int table, int index) {
        // With {3, 5}, string 0 starts at 0 with length 2 and string 1 starts at 3 with length 1.
        // Masking with 0xffff keeps offsets up to 65535 positive.
        int start = index == 0 ? 0 : stringEndOffsets[table][index - 1] & 0xffff;
        int length = (stringEndOffsets[table][index] & 0xffff) - start - 1;
        if (length == 0) {
            return "";
        }
        return new String(stringTables[table], start, length);
    }

    /**
     * Settings live in one 4-byte record in store "KK", and the first record is overwritten.
     * highestLevel and continueLevel are kept as signed bytes, so values outside -128 to 127 do not
     * survive a round trip. With no record, defaults are set and nothing is written.
     */
    private static void persistSettings(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KK", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[4];
                record[0] = (byte) highestLevel;
                record[1] = (byte) continueLevel;
                record[2] = menuLocked ? (byte) 1 : (byte) 0;
                record[3] = settingFlag ? (byte) 1 : (byte) 0;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                highestLevel = record[0];
                continueLevel = record[1];
                menuLocked = record[2] != 0;
                settingFlag = record[3] != 0;
            } else {
                highestLevel = 0;
                continueLevel = -1;
                menuLocked = true;
                settingFlag = false;
            }
            enumeration.destroy();
        } catch (Exception e) {
        }
        // Closing has its own try so it runs even when reading or writing failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The same name returns without reloading. Format: blob count (1 byte), then per blob a 16-bit
     * little-endian length and its bytes. Failures are swallowed after loadedPackName is set, so
     * the same name is not retried until unloadResources clears it.
     */
    private static void loadResources(String name) {
        if (loadedPackName != null && name.compareTo(loadedPackName) == 0) {
            return;
        }
        unloadResources();
        loadedPackName = name;
        try {
            int i;
            byte[][] blobs;
            int count;
            InputStream stream = "a".getClass().getResourceAsStream(name);
            resourceBlobs = blobs = new byte[count = stream.read()][];
            for (i = 0; i < count; ++i) {
                blobs[i] = new byte[(stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)];
                stream.read(blobs[i]);
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    private static void unloadResources() {
        // Clearing loadedPackName makes the next loadResources reload even for the same name.
        loadedPackName = null;
        for (int i = 0; i < packEntryCount; i++) {
            resourceBlobs[i] = null;
        }
        resourceBlobs = null;
        packEntryCount = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Flag 128 only measures, filling lineWidths per line and textHeight with the total height.
     * Flags 1 and 8 center or right-align each line, and 2 and 32 center or bottom-align the
     * block. Text may hold at most 20 lines.
     */
    private static void drawText(String text, int x, int y, int flags) {
        int stride = spriteFrameModules[4].length >> 2;
        int top = y - spriteModules[4][2];
        int left = x;
        // 43 is 1|2|8|32, so any alignment runs the measuring pass first. That call passes only
        // 128, so it never recurses further.
        if ((flags & 43) != 0) {
            // measuring pass: fills lineWidths and textHeight for alignment
            drawText(text, x, top, 128);
            if ((flags & 32) != 0) {
                top -= textHeight;
            } else if ((flags & 2) != 0) {
                top -= textHeight >> 1;
            }
            if ((flags & 8) != 0) {
                left -= lineWidths[0];
            } else if ((flags & 1) != 0) {
                left -= lineWidths[0] >> 1;
            }
        }
        int baseTop = top;
        int savedState = paletteIndex[4];
        int length = text.length();
        int line = 0;
        if ((flags & 128) != 0) {
            lineWidths[0] = 0;
            textHeight = spriteModules[4][1] & 0xFF;
        }
        for (int pos = 0; pos < length; pos++) {
            // Only the low 8 bits of each char index charMap.
            int ch = text.charAt(pos) & 0xFF;
            if (ch == 32) {
                if ((flags & 128) != 0) {
                    lineWidths[line] += 3;
                } else {
                    left += 3;
                }
            } else if (ch == 10) {
                left = x;
                line++;
                if ((flags & 128) != 0) {
                    lineWidths[line] = 0;
                    // Each line adds 2 pixels of spacing to the glyph height byte.
                    textHeight += 2 + (spriteModules[4][1] & 0xFF);
                } else {
                    if ((flags & 8) != 0) {
                        left -= lineWidths[line];
                    } else if ((flags & 1) != 0) {
                        left -= lineWidths[line] >> 1;
                    }
                    baseTop += 2 + (spriteModules[4][1] & 0xFF);
                }
            } else {
                int glyph;
                if (ch < 32) {
                    // Code 1 takes the next char as the palette row for the following glyphs, and
                    // code 2 takes the next char as a raw glyph index. Both need a following char.
                    // Other control codes are skipped, and the row is restored after the loop.
                    if (ch == 1) {
                        pos++;
                        paletteIndex[4] = text.charAt(pos);
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    pos++;
                    glyph = text.charAt(pos);
                } else {
                    glyph = charMap[ch] & 0xFF;
                }
                // Out-of-range glyphs fall back to glyph 0, first against the part count of module
                // 0, then against the sprite table.
                if (glyph >= frameModuleStarts[4][1] - frameModuleStarts[4][0]) {
                    glyph = 0;
                }
                int index;
                if ((index = (spriteFrameModules[4][glyph] & 0xFF) << 1) >= spriteModules[4].length) {
                    glyph = index = 0;
                }
                if ((flags & 128) != 0) {
                    // The advance is the sprite width minus this glyph's x offset plus glyph 0's x
                    // offset. spriteFrameModules[4][glyph+stride] is the x column.
                    lineWidths[line] += (spriteModules[4][index] & 0xFF) - spriteFrameModules[4][glyph + stride]
                            + spriteFrameModules[4][stride];
                } else {
                    drawFrameModule(4, 0, glyph, left, baseTop, 0);
                    left += (spriteModules[4][index] & 0xFF) - spriteFrameModules[4][glyph + stride]
                            + spriteFrameModules[4][stride];
                }
            }
        }
        paletteIndex[4] = savedState;
    }

    private static void releaseFrame(int index) {
        modulePixelData[index] = null;
        modulePixelOffsets[index] = null;
        spriteColors[index] = null;
    }

    private static void clearFrameImages(int index) {
        // Only palette row 0 of each sprite is cleared here; clearFrameData drops the whole array
        // afterwards.
        for (int i = spriteImages[index].length - 1; i >= 0; --i) {
            spriteImages[index][i][0][0] = null;
            spriteImages[index][i][0][1] = null;
            spriteImages[index][i][0][2] = null;
            spriteImages[index][i][0][3] = null;
        }
    }

    private static void clearFrameData(int index) {
        if (spriteImages[index] != null) {
            clearFrameImages(index);
        }
        spriteModules[index] = null;
        modulePixelData[index] = null;
        modulePixelOffsets[index] = null;
        spriteImages[index] = null;
        frameModuleStarts[index] = null;
        frameBounds[index] = null;
        spriteFrameModules[index] = null;
        animFrameStarts[index] = null;
        spriteAnims[index] = null;
        moduleRemaps[index] = null;
        spriteColors[index] = null;
    }

    private static void decodeFrame(int index, byte[] data, int blobIndex) {
        int pos = 0;
        // Blob layout, with multi-byte counts little-endian: sprite count (1 byte) with a width
        // and height byte per sprite; part count (2 bytes) with four byte columns per part; module
        // count (2 bytes) with a part count byte per module; mask count (2 bytes) with four byte
        // columns; frame count (1 byte) with an entry count byte per frame; palette rows and
        // columns (1 byte each) with a 16-bit color per entry; then a 16-bit pixel data length per
        // sprite, followed by the pixel data.
        short spriteCount = (short) (data[pos++] & 0xFF);
        if (spriteCount > 0) {
            spriteModules[index] = new byte[spriteCount << 1];
            System.arraycopy(data, pos, spriteModules[index], 0, spriteModules[index].length);
            pos += spriteModules[index].length;
        }
        short glyphCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (glyphCount > 0) {
            spriteFrameModules[index] = new byte[glyphCount << 2];
            System.arraycopy(data, pos, spriteFrameModules[index], 0, spriteFrameModules[index].length);
            pos += spriteFrameModules[index].length;
        }
        short moduleCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (moduleCount > 0) {
            // Prefix sums with one extra end entry, so module i owns parts frameModuleStarts[i] up
            // to frameModuleStarts[i+1]. Part counts 2 and 3 give {0, 2, 5}.
            frameModuleStarts[index] = new short[moduleCount + 1];
            short run = 0;
            for (int i = 0; i < moduleCount; i++) {
                frameModuleStarts[index][i] = run;
                run = (short) (run + (data[pos++] & 0xFF));
            }
            frameModuleStarts[index][moduleCount] = run;
            frameBounds[index] = new byte[moduleCount << 2];
            for (int i = 0; i < moduleCount; i++) {
                byte span = (byte) (frameModuleStarts[index][i + 1] - frameModuleStarts[index][i]);
                int box = i << 2;
                // The box starts at left and top -1 and size 0, so left and top never come out
                // above -1. Width and height are measured from that minimum.
                frameBounds[index][box] = -1;
                frameBounds[index][box + 1] = -1;
                frameBounds[index][box + 2] = 0;
                frameBounds[index][box + 3] = 0;
                for (int j = 0; j < span; j++) {
                    int idx = frameModuleStarts[index][i] + j;
                    int sprite = spriteFrameModules[index][idx] & 0xFF;
                    // Parts are stored column-wise: sprite id at idx, x offset at idx+glyphCount,
                    // y offset at idx+2*glyphCount and flags at idx+3*glyphCount.
                    byte partX = spriteFrameModules[index][idx + glyphCount];
                    byte partY = spriteFrameModules[index][idx + (glyphCount << 1)];
                    if (frameBounds[index][box] > partX) {
                        frameBounds[index][box] = partX;
                    }
                    if (frameBounds[index][box + 1] > partY) {
                        frameBounds[index][box + 1] = partY;
                    }
                    if (frameBounds[index][box + 2] < partX + spriteModules[index][sprite << 1] - frameBounds[index][box]) {
                        frameBounds[index][box + 2] = (byte) (partX + spriteModules[index][sprite << 1]
                                - frameBounds[index][box]);
                    }
                    if (frameBounds[index][box + 3] < partY + spriteModules[index][(sprite << 1) + 1]
                            - frameBounds[index][box + 1]) {
                        frameBounds[index][box + 3] = (byte) (partY + spriteModules[index][(sprite << 1) + 1]
                                - frameBounds[index][box + 1]);
                    }
                }
            }
        }
        short maskCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (maskCount > 0) {
            spriteAnims[index] = new byte[maskCount * 4];
            System.arraycopy(data, pos, spriteAnims[index], 0, spriteAnims[index].length);
            pos += spriteAnims[index].length;
        }
        short startCount = (short) (data[pos++] & 0xFF);
        if (startCount > 0) {
            animFrameStarts[index] = new short[startCount + 1];
            short run = 0;
            for (int i = 0; i < startCount; i++) {
                animFrameStarts[index][i] = run;
                run = (short) (run + (data[pos++] & 0xFF));
            }
            animFrameStarts[index][startCount] = run;
        }
        int rows = data[pos++] & 0xFF;
        int cols = data[pos++] & 0xFF;
        spriteColors[index] = new short[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                spriteColors[index][i][j] = (short) ((data[pos++] & 0xFF)
                        | ((data[pos++] & 0xFF) << 8));
            }
        }
        // bits per color index, the rest of each byte holds the run length
        cols--;
        runLengthBits[index] = 0;
        while (cols != 0) {
            cols >>= 1;
            runLengthBits[index]++;
        }
        // For 16 palette columns cols-1 is 15, which takes 4 shifts, so the shift is 8-4=4 and a
        // token 0x35 means color 3 for 5 pixels. With 1 column the shift is 8, so every token is a
        // run of up to 255 pixels of color 0.
        runLengthBits[index] = (byte) (8 - runLengthBits[index]);
        if (spriteCount > 0) {
            modulePixelOffsets[index] = new short[spriteCount];
            int offset = 0;
            for (int i = 0; i < spriteCount; i++) {
                modulePixelOffsets[index][i] = (short) offset;
                offset += (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            }
            modulePixelData[index] = new byte[offset];
            System.arraycopy(data, pos, modulePixelData[index], 0, offset);
        }
        moduleRemaps[index] = new byte[4][];
        remapIndex[index] = -1;
        paletteIndex[index] = 0;
        spriteImages[index] = new Image[spriteCount][rows][4];
        // With loadModuleRemaps set, palette remaps are loaded. moduleTransforms then records, for
        // each sprite, the OR of the flag bits of every part that uses it, across all remap slots.
        if (loadModuleRemaps) {
            moduleTransforms = new int[spriteCount];
            if (blobIndex != -1 && resourceIndex[blobIndex] > 0) {
                loadPalette(index, 0, null);
                // Slot 0 is the identity map. Slots 1 and up come from consecutive blobs starting
                // at resourceIndex[blobIndex-1]+i, and at most four slots exist.
                for (int i = 1; i < resourceIndex[blobIndex]; i++) {
                    loadPalette(index, i, resourceBlobs[resourceIndex[blobIndex - 1] + i]);
                }
            }
            for (int i = 0; i < moduleCount; i++) {
                // moduleRemaps[index] was just created with four slots, so variants is always 4.
                // Empty slots use the unmapped sprite id.
                int variants = moduleRemaps[index] != null ? moduleRemaps[index].length : 1;
                for (int v = 0; v < variants; v++) {
                    for (int k = 0; k < frameModuleStarts[index][i + 1] - frameModuleStarts[index][i]; k++) {
                        int p = frameModuleStarts[index][i] + k;
                        int sprite = spriteFrameModules[index][p] & 0xFF;
                        if (moduleRemaps[index][v] != null) {
                            sprite = moduleRemaps[index][v][sprite] & 0xFF;
                        }
                        int flag;
                        // A part with both low flag bits set counts as flag 4 instead of 3.
                        if (((flag = (spriteFrameModules[index][p + 3 * glyphCount] & 0xF))
                                & 3) == 3) {
                            flag = 4;
                        }
                        moduleTransforms[sprite] |= 0 ^ flag;
                    }
                }
            }
        }
    }

    private static Image buildSpriteImage(int index, int module) {
        int[] pixels = pixelBuffer;
        int offset = module << 1;
        int w = spriteModules[index][offset] & 0xFF;
        int h = spriteModules[index][offset + 1] & 0xFF;
        int pos = modulePixelOffsets[index][module] & 0xFFFF;
        int filled = 0;
        int total;
        // w*h must fit in the 3072 entries of pixelBuffer. The last run may overshoot total; those
        // extra pixels land past w*h and are not part of the image, but they must still fit in the
        // buffer.
        if ((total = w * h) == 0) {
            System.out.println("Sprite_no=" + index + " modulul=" + module + " NU A FOST cachuit ( ds=0)");
            return null;
        }
        byte shift = runLengthBits[index];
        int mask = (1 << shift) - 1;
        byte[] blob = modulePixelData[index];
        while (filled < total) {
            int token = blob[pos++] & 0xFF;
            byte code = (byte) (token >> shift);
            int run = token & mask;
            while (run-- > 0) {
                // The palette row comes from paletteIndex, so the same run data gives differently
                // colored images for each row.
                int color = spriteColors[index][paletteIndex[index]][code] & 0xFFFF;
                // 0xF0F marks a transparent pixel
                int argb = 0;
                if (color != 0xF0F) {
                    // Each 4-bit channel is scaled by 17, so 0xF becomes 255 and 0x8 becomes 136.
                    int r = ((color & 0xF00) >> 8) * 17;
                    int g = ((color & 0xF0) >> 4) * 17;
                    int b = (color & 0xF) * 17;
                    argb = 0xFF000000 | r << 16 | g << 8 | b;
                }
                pixels[filled++] = argb;
            }
        }
        // Sprite set 13 is made half transparent. Every pixel with a nonzero color gets alpha
        // 0x80, while transparent and pure black pixels keep their alpha.
        if (index == 13) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int px;
                    if ((px = pixelBuffer[y * w + x] & 0xFFFFFF) != 0) {
                        pixelBuffer[y * w + x] = 0x80000000 | px;
                    }
                }
            }
        }
        return Image.createRGBImage(pixelBuffer, w, h, true);
    }

    /**
     * Images are built only for the current palette row, into variant 0.
     */
    private static void buildFrameImages(int index) {
        for (int i = (spriteModules[index].length >> 1) - 1; i >= 0; --i) {
            spriteImages[index][i][paletteIndex[index]][0] = buildSpriteImage(index, i);
        }
    }

    private static void loadPalette(int index, int slot, byte[] data) {
        int count = spriteModules[index].length >> 1;
        // This starts as the identity map, so sprites not listed in data keep their own id.
        moduleRemaps[index][slot] = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleRemaps[index][slot][i] = (byte) (i & 0xFF);
        }
        if (data == null) {
            return;
        }
        int i = 0;
        // data is read as (from, to) byte pairs, so it must have even length, and from must be
        // below the sprite count.
        while (i < data.length) {
            int from = data[i++] & 0xFF;
            byte to = data[i++];
            moduleRemaps[index][slot][from] = to;
        }
    }

    private static int readModuleNibble(int index, int frame, int offset) {
        // This is the upper nibble of column 1 of the mask table; getAnimFrameRect uses the low bits of
        // that column.
        return (spriteAnims[index][animFrameStarts[index][frame] + offset + (spriteAnims[index].length >> 2)] & 0xF0) >> 4;
    }

    private static int moduleLength(int index, int frame) {
        return animFrameStarts[index][frame + 1] - animFrameStarts[index][frame];
    }

    private static void getAnimFrameRect(int index, int[] rect, int frame, int offset, int x, int y, int flags) {
        int stride = spriteAnims[index].length >> 2;
        int at = animFrameStarts[index][frame] + offset;
        // The id is 10 bits. The low 8 come from column 0 and bits 8 and 9 from bits 2 and 3 of
        // column 1 (0xC << 6 = 0x300).
        int id = (spriteAnims[index][at] & 0xFF)
                | ((spriteAnims[index][at + stride] & 0xC) << 6);
        if ((flags & 32) != 0) {
            // Offsets are scaled by 11/16, truncating toward zero, so 16 becomes 11 and -5 becomes
            // -3. Flag bits 1 and 2 decide whether the scaled offset is added or subtracted.
            int dx = spriteAnims[index][at + (stride << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                x += dx;
            } else {
                x -= dx;
            }
            int dy = spriteAnims[index][at + 3 * stride] * 11 / 16;
            if ((flags & 2) != 0) {
                y += dy;
            } else {
                y -= dy;
            }
        }
        // The two low bits of column 1 are XORed into flags, so a part's own flip combines with
        // the caller's.
        getFrameRect(index, rect, id, flags ^ (spriteAnims[index][at + stride] & 3), x, y);
    }

    private static void drawAnimFrame(int set, int anim, int frameIndex, int x, int y, int transform, int shiftX, int shiftY) {
        int stride = spriteAnims[set].length >> 2;
        int entry = animFrameStarts[set][anim] + frameIndex;
        // Each animation table holds four equal columns of length stride: the frame's low byte, a
        // byte whose bits 2-3 give frame bits 8-9 and whose bits 0-1 give a flip, then x and y
        // offsets. For example, 0x05 with 0x04 gives frame 0x105.
        int frameId = spriteAnims[set][entry] & 0xff | (spriteAnims[set][entry + stride] & 0xc) << 6;
        if ((transform & 0x20) != 0) {
            // Offsets are stored at a 16-pixel scale and shrunk to the 11-pixel screen scale, so
            // 16 becomes 11. A mirrored axis adds the offset instead of subtracting it.
            int dx = spriteAnims[set][entry + (stride << 1)] * 11 / 16;
            if ((transform & 1) != 0) {
                shiftX += dx;
            } else {
                shiftX -= dx;
            }
            int dy = spriteAnims[set][entry + 3 * stride] * 11 / 16;
            if ((transform & 2) != 0) {
                shiftY += dy;
            } else {
                shiftY -= dy;
            }
        }
        // Because & binds tighter than ^, only the entry's two flip bits toggle the caller's
        // transform. Higher bits such as 0x20 pass through unchanged.
        drawFrame(set, frameId, x - shiftX, y - shiftY, transform ^ spriteAnims[set][entry + stride] & 3, shiftX, shiftY);
    }

    private static void getFrameRect(int set, int[] rect, int frameId, int transform, int x, int y) {
        int index = frameId << 2;
        byte left = frameBounds[set][index++];
        byte top = frameBounds[set][index++];
        // Left and top are signed bytes, while width and height are read unsigned, 0..255.
        int width = frameBounds[set][index++] & 0xff;
        int height = frameBounds[set][index] & 0xff;
        int rectX;
        if ((transform & 1) != 0) {
            rectX = x + (left + width);
        } else {
            rectX = x - left;
        }
        int rectY;
        if ((transform & 2) != 0) {
            rectY = y + (top + height);
        } else {
            rectY = y - top;
        }
        // The rect is stored negated relative to x and y. At x=0 with left -2 and width 8 it spans
        // -2..6, and -6..2 when mirrored.
        rect[0] = -rectX;
        rect[1] = -rectY;
        rect[2] = width + rect[0];
        rect[3] = height + rect[1];
    }

    private static void drawFrame(int set, int frameId, int x, int y, int transform, int shiftX, int shiftY) {
        // frameModuleStarts has one more entry than there are frames, so the next frame's start
        // marks where this one ends.
        int moduleCount = frameModuleStarts[set][frameId + 1] - frameModuleStarts[set][frameId];
        for (int i = 0; i < moduleCount; i++) {
            drawFrameModule(set, frameId, i, x, y, transform);
        }
    }

    private static void drawFrameModule(int set, int frameId, int index, int x, int y, int transform) {
        // spriteFrameModules also has four columns of length stride: module index, x offset, y
        // offset and flags. frameModuleStarts gives each frame's first row.
        int entry = frameModuleStarts[set][frameId] + index;
        int stride = spriteFrameModules[set].length >> 2;
        int moduleFlags = spriteFrameModules[set][entry + 3 * stride] & 0xff;
        int module = spriteFrameModules[set][entry] & 0xff;
        // A remap index below 0 keeps the stored module numbers. Otherwise the selected table
        // substitutes them.
        if (remapIndex[set] >= 0) {
            module = moduleRemaps[set][remapIndex[set]][module] & 0xff;
        }
        int drawX;
        if ((transform & 1) != 0) {
            // When mirrored, the module is reflected about x. A module 10 wide at offset 3 spans
            // x+3..x+13 normally and x-13..x-3 when flipped.
            drawX = x - ((spriteModules[set][module << 1] & 0xff) + spriteFrameModules[set][entry + stride]);
        } else {
            drawX = x + spriteFrameModules[set][entry + stride];
        }
        int drawY;
        if ((transform & 2) != 0) {
            drawY = y - ((spriteModules[set][(module << 1) + 1] & 0xff) + spriteFrameModules[set][entry + (stride << 1)]);
        } else {
            drawY = y + spriteFrameModules[set][entry + (stride << 1)];
        }
        // Again & comes before ^, so the module's low four flag bits toggle the frame transform.
        drawModule(set, module, drawX, drawY, transform ^ moduleFlags & 0xf);
    }

    private static void drawModule(int set, int module, int x, int y, int transform) {
        // The mirror bits map to Sprite transforms: bit 0 to TRANS_MIRROR (2) and bit 1 to
        // TRANS_MIRROR_ROT180 (1). Both together give 3, which is TRANS_ROT180.
        int mirror = transform & 3;
        Image image = null;
        if (spriteImages != null) {
            // Images are cached per set, module and palette, so each palette of a module is loaded
            // once as its own image.
            image = spriteImages[set][module][paletteIndex[set]][0];
        }
        if (image == null) {
            // A module that cannot be loaded is skipped without drawing. Nothing is cached for it,
            // so the load is tried again on the next draw.
            if ((image = buildSpriteImage(set, module)) == null) {
                return;
            }
            spriteImages[set][module][paletteIndex[set]][0] = image;
        }
        // bit 0 mirrors horizontally, bit 1 flips vertically
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                ((mirror & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE)
                        | ((mirror & 2) != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE), x, y, 0);
    }

    private static int blendColor(int fromColor, int toColor, int step, int steps) {
        // Step is clamped to 0..steps, so an out-of-range step returns one of the end colors.
        if (step < 0) {
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }
        int fromRed = fromColor >> 16 & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;
        int red = fromRed + (toRed - fromRed) * step / steps;
        int blue = fromBlue + (toBlue - fromBlue) * step / steps;
        // Each channel interpolates linearly with truncating division, and alpha is forced to
        // 0xFF. For example, black to 0xFF0000 at step 1 of 2 gives 0xFF7F0000.
        return -16777216 + (red << 16) + (fromGreen + (toGreen - fromGreen) * step / steps << 8) + blue;
    }

    /**
     * Each type reads args at fixed positions, so args must reach the highest index its case
     * reads.
     */
    private GameCanvas(int type, int spriteSet, int posX, int posY, int[] args) {
        this.posX = posX;
        this.posY = posY;
        drawLayer = 2;
        this.spriteType = type;
        this.spriteSet = spriteSet;
        switch (this.spriteType) {
            case 8:
                this.params = new int[15];
                actorId = args[0];
                state = 0;
                actorHealth = args[1];
                // args[2..3] go to params[0..1], args[4..5] are skipped, and args[6..12] fill
                // params[4..10].
                System.arraycopy(args, 2, this.params, 0, 2);
                this.params[2] = 10;
                this.params[3] = 10;
                System.arraycopy(args, 6, this.params, 4, 7);
                flags |= 0x800000;
                break;
            case 9:
                drawLayer = 1;
                flags |= 0x42000000;
                this.params = new int[2];
                actorHealth = 1;
                state = args[0];
                actorId = args[1];
                // flags are set before setAnimation because it reads bit 0x2000000 to apply the
                // frame offset.
                setAnimation(state);
                break;
            case 10:
                this.spriteSet = args[0];
                if (args[1] >= 0) {
                    animFrame = args[1];
                    // A frameTime of -1 marks a static frame, which drawSprite draws directly
                    // instead of playing an animation.
                    frameTime = -1;
                } else {
                    setAnimation(args[2]);
                    animFrame = args[3];
                }
                if ((args[4] & 1) == 0) {
                    flags |= 0x20010000;
                }
                if ((args[4] & 2) != 0) {
                    flags |= 1;
                }
                if ((args[4] & 4) != 0) {
                    flags |= 2;
                }
                if ((args[4] & 8) != 0) {
                    drawLayer = 2;
                    break;
                }
                drawLayer = 0;
                break;
            case 20:
                stateStep = -1;
                flags = 32;
                state = 0;
                // Type 20 becomes a registered entity only when no script is running and levelType
                // is 2. In every other case it returns here, skipping bounds and registerUnit.
                if (!scriptRunning) {
                    if (levelType == 2) {
                        break;
                    }
                    addToList(0, this);
                    addToList(1, this);
                }
                return;
            case 25:
                this.params = new int[7];
                this.params[0] = args[0];
                this.params[1] = 7;
                this.params[3] = args[1] << 8;
                if ((args[2] & 1) != 0) {
                    flags |= 0xc00000;
                }
                this.params[6] = args[3];
                state = 0;
                drawLayer = 0;
                stateStep = 1;
                frameTime = -1;
                break;
            case 29:
                drawLayer = 0;
                flags |= 0x2000000;
                this.params = new int[1];
                state = args[0];
                actorId = args[1];
                actorHealth = 1;
                setAnimation(args[0]);
                break;
            case 31:
                this.params = new int[3];
                System.arraycopy(args, 0, this.params, 0, 3);
                drawLayer = 0;
                state = 0;
                setAnimation((this.params[2] == -1 ? 4 : 0) + 0);
                break;
            case 36:
                this.params = new int[6];
                flags = -1065353216;
                actorId = args[0];
                animation = -1;
                animFrame = 0;
                frameTime = -1;
                this.params[0] = args[2];
                break;
            case 37:
                actorId = args[0];
                state = 0;
                drawLayer = 0;
                actorHealth = 1;
                setAnimation(0);
                break;
            case 40:
                {
                    // params is the caller's args array itself, so the params[7] adjustment below
                    // also changes args.
                    this.params = args;
                    flags |= 0x40002000;
                    int heightAdjust = 0;
                    switch (this.params[6]) {
                        case 0:
                            heightAdjust = 8;
                            break;
                        case 1:
                            animation = -1;
                            frameTime = -1;
                            heightAdjust = 16;
                            break;
                        case 3:
                            heightAdjust = 7;
                            animation = -1;
                            animFrame = 2;
                            frameTime = -1;
                            break;
                        default:
                            break;
                    }
                    this.params[7] -= heightAdjust;
                    addToList(0, this);
                    addToList(1, this);
                    break;
                }
            case 52:
                flags |= 0x40800000;
                actorId = args[0];
                state = args[1];
                stateStep = 20480;
                break;
            case 65537:
                this.params = new int[16];
                actorHealth = 1;
                this.params[15] = args[0];
                this.params[10] = 768;
                flags = 41943040;
                state = 4;
                snapToGround();
                setAnimation(9);
                if (args[0] == 0) {
                    partner = this;
                    actorId = 199;
                }
                break;
            case 65568:
                actorId = args[0];
                if (actorId == 77) {
                    flags |= 0xc0000000;
                }
                this.params = new int[15];
                this.params[10] = 0;
                // Snaps x to the centre of its tile, so 0x3456 becomes 0x3800.
                this.posX = (this.posX & ~0xfff) + 2048;
                snapToGround();
                if (args[1] == 0) {
                    state = 4;
                    computeBounds();
                    rightExtent = bounds[2] - posX;
                    leftExtent = this.posX - bounds[0];
                } else {
                    setAnimation(2);
                    state = 6;
                    // The tile below becomes type 7 and undoTop drops by 2.
                    setTileWithUndo(this.posX >> 12, (this.posY >> 12) + 1, 7);
                    undoTop -= 2;
                    this.params[2] = this.posY;
                }
                drawLayer = 0;
                actorHealth = 1;
                // Scaled by 16/11 and then divided by 16, so 22 becomes 2.
                this.params[5] = args[2] * 16 / 11 >> 4;
                this.params[6] = args[3] * 16 / 11 >> 4;
                this.params[14] = 0;
                break;
            case 196608:
                actorId = 197;
                drawLayer = 1;
                this.params = new int[24];
                this.params[10] = 2048;
                break;
            case 327683:
                actorId = 199;
                this.params = new int[19];
                this.params[10] = 768;
                this.params[9] = 1;
                this.params[14] = 144;
                this.params[15] = 144;
                actorHealth = 100;
                state = 4;
                stateStep = 0;
                // The flags include 0x2000000, and bit 0 is set before setAnimation, so the first
                // frame offset is applied already mirrored.
                flags = -1040187392;
                // Every instance of this type replaces partner.
                partner = this;
                if (args[0] == 1) {
                    flags |= 1;
                }
                setAnimation(110);
                snapToGround();
                break;
            case 458754:
                actorId = 198;
                drawLayer = 1;
                this.params = new int[28];
                this.params[9] = 0;
                this.params[10] = 768;
                this.params[14] = -1;
                break;
            case 851972:
                this.params = new int[30];
                this.params[9] = 2;
                this.params[10] = 768;
                this.params[14] = (args[0] << 8) * 16 / 11;
                this.params[15] = (args[1] << 8) * 16 / 11;
                this.params[16] = args[2];
                this.params[17] = args[3];
                this.params[28] = args[5];
                this.params[29] = args[6];
                this.params[19] = 36;
                this.params[20] = 97;
                this.params[21] = 62;
                this.params[22] = 4096;
                flags = 33554432;
                if ((args[4] & 1) != 0) {
                    flags |= 1;
                }
                state = 10;
                stateStep = 4;
                actorHealth = 1;
                setAnimation(3);
                snapToGround();
                this.params[18] = this.posY;
                break;
            case 2097175:
                actorId = 196;
                this.params = new int[5];
                // These args are in screen pixels, and 11 pixels become 4096 units, one tile.
                bounds[0] = (args[0] << 12) / 11;
                bounds[1] = (args[1] << 12) / 11;
                bounds[2] = (args[0] + args[2] << 12) / 11;
                bounds[3] = (args[1] + args[3] << 12) / 11;
                this.params[4] = args[4];
                setAnimation(40);
                break;
            case 4194318:
                drawLayer = 1;
                this.params = new int[9];
                frameTime = -1;
                animation = -1;
                animFrame = args[0];
                flags = 536870912;
                break;
            case 4194354:
                this.params = new int[10];
                this.params[0] = args[0] * 16 / 11;
                this.params[1] = args[1] * 16 / 11;
                actorId = args[2];
                state = (args[3] & 2) == 0 ? 0 : 1;
                this.params[4] = args[3] & 1;
                this.params[2] = args[4];
                this.params[3] = args[5];
                this.params[5] = args[6] * 16 / 11;
                this.params[6] = args[7] * 16 / 11;
                this.params[7] = args[8];
                // args[9] packs two digits, so 47 gives params[8]=4 and params[9]=7.
                this.params[8] = args[9] / 10;
                this.params[9] = args[9] % 10;
                actorHealth = this.params[7] + 1;
                // With spriteSet -1, drawSprite draws nothing and setAnimation ignores every
                // request.
                this.spriteSet = -1;
                break;
            case 4194355:
                this.params = new int[9];
                state = 1;
                this.params[0] = args[0] * 16 / 11;
                this.params[1] = args[1] * 16 / 11;
                this.params[2] = args[2];
                this.params[3] = args[3];
                this.params[4] = args[4] * 16 / 11 << 8;
                // params[5] holds the span from start to end, not the end itself. Inputs 11 and 22
                // give 4096 and 4096.
                this.params[5] = (args[5] * 16 / 11 << 8) - this.params[4];
                this.params[6] = args[6];
                this.params[7] = args[7];
                this.params[8] = args[8];
                actorHealth = this.params[6];
                this.spriteSet = -1;
                break;
            case 6291467:
                actorId = args[5];
                this.params = new int[6];
                this.params[0] = (args[0] << 4) / 11;
                this.params[1] = (args[1] << 4) / 11;
                this.params[4] = args[2];
                this.params[5] = args[3];
                this.params[2] = args[4] & 1;
                linkedActor = findUnitById(args[6]);
                if (this.params[2] == 2) {
                    this.params[2] = 1;
                }
                if ((args[4] & 2) != 0) {
                    actorHealth = -1;
                }
                flags |= 0x800000;
                break;
            case 6291468:
                this.params = new int[8];
                this.params[0] = (args[0] << 4) / 11;
                this.params[1] = (args[1] << 4) / 11;
                this.params[4] = (args[2] << 4) / 11;
                this.params[5] = (args[3] << 4) / 11;
                this.params[2] = 1;
                this.params[6] = args[5];
                linkedActor = player;
                flags |= 0x800000;
                break;
            case 6291469:
                this.params = new int[9];
                this.params[0] = (args[0] << 4) / 11;
                this.params[1] = (args[1] << 4) / 11;
                this.params[2] = args[2];
                this.params[4] = args[3];
                this.params[8] = args[4];
                linkedActor = player;
                flags |= 0x800000;
                break;
            case 8912930:
                this.params = new int[6];
                setAnimation(0);
                drawLayer = 2;
                actorHealth = 10;
                if (args[0] == 0) {
                    flags = -1040187392;
                    this.params[0] = args[1];
                    this.params[3] = args[2];
                    this.params[4] = args[3];
                    this.params[5] = args[4];
                    break;
                }
                actorId = args[1];
                this.params[1] = 0;
                this.params[2] = 0;
                state = 4;
                break;
            case 10027014:
                this.params = new int[41];
                this.params[23] = (args[0] << 8) * 16 / 11;
                this.params[24] = (args[1] << 8) * 16 / 11;
                this.params[25] = args[2];
                this.params[26] = args[3];
                this.params[19] = 10;
                this.params[20] = 4;
                this.params[21] = 3;
                this.params[32] = args[8];
                flags = 33554432;
                if ((args[4] & 1) != 0) {
                    flags |= 1;
                }
                this.params[10] = 3072;
                snapToGround();
                // An args[4] above 1 takes a shorter setup that leaves params[22], params[36..39]
                // and actorHealth at 0.
                if (args[4] > 1) {
                    state = 3;
                    stateTimer = -1;
                    setAnimation(2);
                    break;
                }
                // args[6] and args[7] each pack two numbers split at hundreds. 1234 gives 34 and
                // 12, stored in reverse slot order for args[7].
                this.params[36] = args[6] % 100;
                this.params[37] = args[6] / 100;
                this.params[38] = args[7] / 100;
                this.params[39] = args[7] % 100;
                this.params[22] = 10240;
                state = 4;
                stateStep = 4;
                actorHealth = 50;
                setAnimation(this.params[19]);
                this.params[27] = this.posY;
                break;
            default:
                break;
        }
        // Types with bit 0x400000 take their box size from params[0] and params[1], scaled by 256.
        if ((this.spriteType & 0x400000) != 0 && this.spriteType != 2097175) {
            bounds[0] = this.posX;
            bounds[1] = this.posY;
            bounds[2] = this.posX + (this.params[0] << 8);
            bounds[3] = this.posY + (this.params[1] << 8);
        } else {
            computeBounds();
        }
        // Every type reaches this point except type 20 when it returns early.
        registerUnit(this);
    }

    private void setAnimation(int animation) {
        // animFrameStarts has one extra trailing entry, so valid animations are 0..length-2.
        // Negative, out-of-range or spriteless requests change nothing.
        if (animation >= 0 && spriteSet >= 0 && animation < animFrameStarts[spriteSet].length - 1) {
            // Requesting the current animation keeps its frame and time, so calling this every
            // tick does not restart it.
            if (animation != this.animation) {
                this.animation = animation;
                animFrame = 0;
                frameTime = 0;
                frameOffsetX = 0;
                frameOffsetY = 0;
            }
            if ((flags & 0x2000000) != 0) {
                applyFrameOffset();
            }
            return;
        }
    }

    private void applyFrameOffset() {
        int oldX = this.posX;
        int oldY = this.posY;
        // The previous offset is removed before the new one is added, so offsets never accumulate.
        // These use <<8 with no 11/16 scaling.
        this.posX -= frameOffsetX;
        this.posY -= frameOffsetY;
        int stride = spriteAnims[spriteSet].length >> 2;
        int entry = animFrameStarts[spriteSet][animation] + animFrame;
        frameOffsetX = spriteAnims[spriteSet][entry + 2 * stride] << 8;
        if ((flags & 1) != 0) {
            frameOffsetX = -frameOffsetX;
        }
        frameOffsetY = spriteAnims[spriteSet][entry + 3 * stride] << 8;
        if ((flags & 2) != 0) {
            frameOffsetY = -frameOffsetY;
        }
        this.posX += frameOffsetX;
        this.posY += frameOffsetY;
        // undo the shift on blocked axes when it moves into a solid tile
        if ((flags & 0xc) != 0) {
            // Only types with bit 0x10000 check tiles. The row at posY is scanned from
            // posX-params[10] to posX+params[10], and the first solid tile undoes x when flag 4 is
            // set and y when flag 8 is set.
            int tileY = this.posY >> 12;
            if ((spriteType & 0x10000) != 0) {
                int fromTileX = this.posX - params[10] >> 12;
                int toTileX = this.posX + params[10] >> 12;
                for (int tileX = fromTileX; tileX <= toTileX; tileX++) {
                    if (isSolid(tileX, tileY)) {
                        if ((flags & 4) != 0) {
                            this.posX = oldX;
                        }
                        if ((flags & 8) != 0) {
                            this.posY = oldY;
                            return;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    private boolean isAnimationFinished() {
        if (animFrame != moduleLength(spriteSet, animation) - 1) {
            return false;
        }
        int duration;
        // A duration of 0 makes the last frame count as finished at once. Otherwise its last tick
        // must be reached.
        if ((duration = readModuleNibble(spriteSet, animation, animFrame)) != 0 && frameTime != duration - 1) {
            return false;
        }
        return true;
    }

    private void drawSprite() {
        if (spriteSet < 0) {
            return;
        }
        // 4096 world units map to 11 screen pixels, so posX+cameraOffsetX of 8192 lands
        // 22 pixels in.
        int screenX = 0 + ((1 + posX + cameraOffsetX) * 11 >> 12);
        int screenY = 0 + ((posY + cameraOffsetY) * 11 >> 12);
        if (frameTime >= 0) {
            // flags double as the transform: bits 0 and 1 mirror, and bit 0x20 applies per-frame
            // offsets.
            drawAnimFrame(spriteSet, animation, animFrame, screenX, screenY, flags, 0, 0);
            return;
        }
        // A negative frame together with a negative frameTime draws nothing.
        if (animFrame >= 0) {
            drawFrame(spriteSet, animFrame, screenX, screenY, flags, 0, 0);
        }
    }

    private void draw() {
        // Bit 0x800000 hides the entity entirely, and several types set it at construction.
        if ((flags & 0x800000) != 0) {
            return;
        }
        // blink while the hit timer runs
        if ((spriteType & 0x10000) != 0 && params[8] > 0) {
            // The hit timer counts down once per draw and odd values are skipped, so the sprite
            // shows on every other draw.
            params[8]--;
            if ((params[8] & 1) == 1) {
                return;
            }
        }
        switch (spriteType) {
            case 9:
                if (state == 0) {
                    int screenX = 0 + (posX + cameraOffsetX >> 8) * 11 / 16;
                    int bob;
                    // stateTimer%6 folds to 0,1,2,3,2,1, giving a bob of up to 3 pixels.
                    if ((bob = stateTimer % 6) > 3) {
                        bob = 6 - bob;
                    }
                    drawFrame(25, 8 + (stateTimer & 1), screenX, 3 + bob, 0, 0, 0);
                    return;
                }
                break;
            case 20:
                if (stateStep >= 0) {
                    if (spriteSet == 1) {
                        // paletteIndex and remapIndex are static and per set, so this recolors
                        // every later draw that uses the same set.
                        paletteIndex[spriteSet] = stateStep;
                        break;
                    }
                    remapIndex[spriteSet] = stateStep;
                }
                break;
            case 25:
                drawRope();
                return;
            case 40:
                if (spriteSet < 0) {
                    // Without a sprite set, this type shows as a 2-by-2 red square at its scaled
                    // position.
                    fillRectColor(16711680, 0 + ((posX >> 8) * 11 >> 4) + ((cameraOffsetX >> 8) * 11 >> 4),
                            0 + ((posY >> 8) * 11 >> 4) + ((cameraOffsetY >> 8) * 11 >> 4), 2, 2);
                    return;
                }
                drawSprite();
                return;
            case 41:
                posX = linkedActor.posX;
                // Places it 10240 units, 2.5 tiles, above the target.
                posY = linkedActor.posY - 10240;
                remapIndex[spriteSet] = 0;
                paletteIndex[spriteSet] = 0;
                break;
            case 65537:
                paletteIndex[spriteSet] = params[15];
                break;
            case 458754:
                // The overlay is drawn before the sprite, then execution falls through to share
                // the remap and shift.
                if ((flags & 0x80000) != 0 && state == 4 && stateStep == 0 && params[25] == 0) {
                    drawAimDots();
                }
                // falls through
            case 327683:
            case 851972:
                remapIndex[spriteSet] = params[9];
                // falls through
            case 196608:
                // The 512-unit shift is undone after drawing, so only the image moves, not the
                // world position.
                posY += 512;
                drawSprite();
                posY -= 512;
                return;
            case 4194318:
                // Counts 30 down to 0 and wraps, showing only at 20..30, which is 11 of every 31
                // draws.
                stateTimer--;
                if (stateTimer < 0) {
                    stateTimer = 30;
                }
                if (stateTimer < 20) {
                    return;
                }
                break;
            case 8912930:
                if (state == 0) {
                    int bob;
                    if ((bob = stateTimer % 6) > 3) {
                        bob = 6 - bob;
                    }
                    int screenX;
                    if (params[0] == 0) {
                        screenX = 126 + bob;
                    } else {
                        screenX = 2 + bob;
                    }
                    int screenY = (0 + (cameraOffsetY + params[3] >> 8)) * 11 / 16;
                    drawFrame(25, 10 + (stateTimer & 1), screenX, screenY, params[0], 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
        drawSprite();
    }

	/* Advances the current animation by one tick once the frame's delay has elapsed. */
	private void updateFrame()
	{
		// Negative spriteSet or frameTime means no animation runs. A delay of 0 holds the
		// frame forever.
		if (spriteSet < 0 || frameTime < 0) { return; }
		if ((flags & 0x20000000) != 0) { return; }
		int delay;
		if ((delay = readModuleNibble(spriteSet, animation, animFrame)) == 0) { return; }
		frameTime++;
		if ((delay > frameTime)) { return; }
		frameTime = 0;
		// After the last frame, the animation wraps to frame 0 and movement stops.
		if ((++animFrame >= moduleLength(spriteSet, animation)))
		{
			animFrame = 0; frameOffsetX = frameOffsetY = 0;
			return;
		}
		if ((flags & (0x02000000)) != 0) { applyFrameOffset(); }
	}

	private void copyBounds(int dst[])
	{
		System.arraycopy(bounds, 0, dst, 0, 4);
	}

	private int[] boundsWithPadding(int pad)
	{
		int out[] = new int[4];

		// A positive pad shrinks the box by pad*256 on each side.
		out[0] = bounds[0] + (pad<<8);
		out[1] = bounds[1] + (pad<<8);
		out[2] = bounds[2] - (pad<<8);
		out[3] = bounds[3] - (pad<<8);
		return out;
	}

	private int[] computeBounds()
	{
		if ((spriteType & (0x00400000)) != 0) { return bounds; }
		if (spriteType == 40 && spriteSet < 0)
		{
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + 256;
			bounds[3] = posY + 256;
		}
		else if (spriteType == 25)
		{
			bounds[1] = posY;
			bounds[3] = posY + params[0] * 2234;
			bounds[0] = posX - 2048;
			bounds[2] = posX + 2048;
		}
		else if (spriteType == 36)
		{
			bounds[0] = posX - 10240;
			bounds[1] = posY - 10240;
			bounds[2] = posX + 10240;
			bounds[3] = posY + 10240;
		}
		else if (spriteSet >= 0)
		{
			if (frameTime >= 0)
			{ getAnimFrameRect(spriteSet,bounds,animation,animFrame,0,0,flags); }
			else if (animFrame >= 0)
			{ getFrameRect(spriteSet,bounds,animFrame,flags,0,0); }
			// Part boxes are scaled by 4096/11 before the position is added, so a box edge of 11
			// becomes 4096 (one tile, since >>12 gives the tile index). Shifting before dividing
			// keeps the fraction.
			bounds[0]<<=12; bounds[0]/=11; bounds[0] += posX;
			bounds[1]<<=12; bounds[1]/=11; bounds[1] += posY;
			bounds[2]<<=12; bounds[2]/=11; bounds[2] += posX;
			bounds[3]<<=12; bounds[3]/=11; bounds[3] += posY;
			if ((spriteType & (0x00010000)) != 0)
			{ bounds[1] += 256; bounds[3] += 256; }
		}
		return bounds;
	}

	private void updateVisibility(boolean checkCollide)
	{
		boolean culled = false, calcBounds = false, doContact = false;
		nextInList[0] = null;
		nextInList[1] = null;
		if (scrollingView)
		{
			if (spriteType != 65568 && spriteType != 4194355)
			{
				// The bonus window is the normal 47616 by 51968 window with one more screen of
				// margin on every side: x runs from -cameraOffsetX-47616 to 95232-cameraOffsetX.
				if (posX > 95232 - cameraOffsetX ||
					posX < -cameraOffsetX - 47616 ||
					posY > 103936 - cameraOffsetY ||
					posY < -cameraOffsetY - 51968)
				{
					flags &= ~(0x2000|0x1000); culled = true;
				}
			}
		}
		else
		{
			if (spriteType != 25)
			{
				// leftExtent and rightExtent widen the test on the left and right.
				if ((posX-leftExtent > 47616 - cameraOffsetX ||
					posX+rightExtent < -cameraOffsetX ||
					posY > 51968 - cameraOffsetY ||
					posY < -cameraOffsetY))
				{
					// Objects targeting the player, or with 0x00200000 in spriteType, keep their
					// list flags while off screen.
					if (linkedActor != player && (spriteType & (0x00200000)) == 0)
					{ flags &= ~(0x2000|0x1000); }
					culled = true;
				}
			}
		}
		if (culled == false)
		{
			if ((spriteType & (0x00400000)) == 0 && (flags & (0x20000000)) == 0 ||
				checkCollide == true)
			{
				doContact = ((flags & (0x80000000))==0); calcBounds = (scriptRunning!=true && levelType != 1 && (flags & (0x40000000|0x20000000))==0);
				flags &= ~(0x2000|0x1000);
			}

			/* compute bounds */
			if (currentArea == 2)
			{
				bounds[0] = posX - 6144;
				bounds[2] = posX + 6144;
				bounds[1] = posY - 6144;
				bounds[3] = posY + 6144;
			}
			else { computeBounds(); }

			if (doContact == true)
			{
				if ((bounds[0] > 47616 - cameraOffsetX ||
					 bounds[2] < -cameraOffsetX ||
					 bounds[1] >= 51968 - cameraOffsetY ||
					 bounds[3] <= -cameraOffsetY))
				{ doContact = false; }
				else { flags |= (0x2000); }
			}
			if (calcBounds)
			{
				if (doContact == false && player != null && player.spriteType == 196608)
				{
					if (Math.abs(player.posX - posX) < 11904)
					{ flags |= 0x1000; }
				}
			}
		}
		
		/* register in contact list (type 0) */
		if ((flags & (0x80000000)) != 0 ||
			((flags & 0x800000) == 0 || spriteType == 38) && (flags & (0x2000)) != 0 ||
			this == player.linkedActor)
		{ addToList(0,this); flags |= (0x2000); }

		/* register in near list (type 1) */
		if ((flags & (0x20000000)) == 0 && (flags & (0xC0000000|0x00003000)) != 0 ||
			this == player.linkedActor)
		{ addToList(1,this); flags |= (0x1000); }
	}

	private boolean isAhead(GameCanvas target)
	{
		// 0x00800000 in spriteType inverts the result. Equal x counts as ahead for either facing.
		boolean notInverted = (spriteType & (0x00800000)) == 0;
		
		if ((flags & 1) != 0 && target.posX <= posX ||
			(flags & 1) == 0 && target.posX >= posX)
		{
			return notInverted;
		}
		else if (notInverted == false)
		{ return true; }
		else { return false; }
	}


	private void faceTarget(GameCanvas target) { if (isAhead(target) == false) { flags ^= (1); } }
	private boolean isNear(GameCanvas target,int distance)
	{
		if (target == null ||
			Math.abs(posX - target.posX) > distance ||
			Math.abs(posY - target.posY) > 8192)
		{ return false; }

		// The player with actorId 197 is seen from either side. Vertical reach is always two tiles
		// (8192).
		if ((target == player && target.actorId == 197) ||
			isAhead(target) == true)
		{ return true; }
		
		return false;
	}

	private void runKindAction()
	{
		// stateTimer counts down every tick before dispatch, so handlers see the
		// already-decremented value. Flags 8 and 4 last one tick and must be set again by the
		// handler.
		stateTimer--;
		flags &= ~(8|4);
		switch (spriteType)
		{
			case 40: updateMovement(); break;
			case 458754: updatePlayer(); break;
			case 65537: updateMinigameNpc(); break;
			case 65568: updateChase(); break;
			case 4194354: updateDropper(); break;
			case 4194355: fireProjectile(); break;
			case 851972: updateState(); break;
			case 196608: updateActor(); break;
			case 10027014: updateEnemy(); break;
			case 37: updateGate(); break;
			case 8: spawnChild(); break;
			case 20: updateBlinker(); break;
			case 25: updateRope(); break;
			case 9: updateFallingObject(); break;
			case 29: updateAi(); break;
			case 31: updateTargetLock(); break;
			case 6291467: updateExitTrigger(); break;
			case 6291468: updateCheckpointZone(); break;
			case 6291469: updateHintZone(); break;
			case 2097175: updateInfoZone(); break;
			case 52: updateStalk(); break;
			case 8912930: updatePatrol(); break;
			case 327683: runAiBehavior(); break;
			case 36: updateSwarm(); break;
		}
		// These types mirror their position into params[0..1] every tick. tryStep relies on
		// params[0] to undo a move.
		if ((spriteType & (0x00010000)) != 0)
		{
			params[0] = posX;
			params[1] = posY;
		}
	}

	private void handleEvent(int code)
	{
		switch (spriteType)
		{
			case 327683:
			{
				if (code < 100)
				{
					state = 11;
					endTransition();
					loadLevelHeader(code);
					updateWaiting();
				}
				else if (code < 200)	// Focus On someone.
				{
					linkedActor = findUnitById(code);
					linkedActor.state = 5;
					linkedActor.linkedActor = this;
					linkedActor.flags |= (0x40000000);
					if ((linkedActor.flags & (0x00001000)) == 0)
					{ addToList(1,linkedActor); }
				}
				else if (code == 200)	// Let go!
				{
					if (linkedActor != null)
					{
						linkedActor.state = 4;
						linkedActor.flags &= ~(0x40000000);
						linkedActor.linkedActor = null;
					}
					linkedActor = null;
				}
				else if (code == 202)
				{ state = 4; }
				else if (code == 201 ||
					code == 203 && (enemyOnScreen == true || player.state == 13))
				{ state = 10; }
				break;
			}
			case 4194354:
			{
				state = code; dropPatternIndex = 0;

				if (state == 0)
				{ linkedActor = null; flags &= ~(0x40000000); }
				else
				{
					flags |= (0x40000000);
					if (params[4] == 1)
					{ actorHealth = params[7] + 1; }
				}
				break;
			}
			case 52: { state = code; actorHealth = 22; break; }

			case 37: state = code; break;
			case 29:
			{
				if (code > 0)
				{
					int anim = (3 + code);

					if (code == 0 || code == 4)
					{ stateStep = 1; }
					else if (code == 1 || code == 2)
					{ stateStep = 2; }
					else { stateStep = 0; }

					if ((flags & (0x00002000)) == 0)
					{ anim = (state = stateStep); }
					else
					{ state = 3; }
					setAnimation(anim); playSound(5);
				}
				break;
			}
			case 458754:
			{
				if (code == 1) { bonusShown = false; return; }

				bonusShown = true;
				state = 13;
				loadLevelHeader(code);
				runScript();
				if (isLoadComplete()  == true)
				{ state = 4; stateStep = 0; }
				break;
			}
			case 65537:
			{
				if (code == 0) { state = 4; }
				else if (code == 1) { state = 5; }
				else if (code == 2) { state = 6; stateStep = 0; }
				break;
			}
			case 6291467:
			{
				actorHealth = -code;
				break;
			}
			case 8:
			{
				if (state == 0)
				{
					state = code;
					enemiesRemaining += actorHealth;
					flags |= (0x40000000);
				}
				break;
			}
			case 36:
			{
				if (code == 100)
				{
					state = 1; flags &= ~(0x00800000);
					params[1] = 0; params[2] = 0;
					params[5] = 1;
				}
				else if (code > 0)
				{
					if (state == 0)
					{
						// Only one type-36 object is active at a time: all of them, this one
						// included, get event 0 first, and then this one becomes state 1.
						for (int i=0;i<entityCount;i++)
						{
							if (entities[i].spriteType == 36)
							{ entities[i].handleEvent(0); }
						}
						state = 1; flags &= ~0x00800000;
						loadLevelHeader(code);
						params[1] = 0; params[2] = 0;
						params[5] = 0;
					}
				}
				else
				{
					state = 0; flags |= (0x00800000);
				}
				break;
			}
		}
	}

	private int[] saveState()
	{
		int len = (params != null ? params.length : 0);
		int save[] = new int[12 + len];

		save[0] = unitNumber;
		save[1] = posX;
		save[2] = posY;
		save[3] = frameOffsetX;
		save[4] = frameOffsetY;
		save[5] = flags;
		save[6] = state;
		save[7] = stateStep;
		save[8] = actorHealth;
		save[9] = animation;
		save[10] = animFrame;
		save[11] = frameTime;

		// A type-37 object saved in state 1 comes back in state 3.
		if (spriteType == 37 && state == 1)
		{ save[6] = 3; }

		for (int i=0;i<len;i++)
		{ save[12+i] = params[i]; }
		return save;
	}

	private void restoreState(int save[])
	{
		posX = save[1];
		posY = save[2];
		frameOffsetX = save[3];
		frameOffsetY = save[4];
		flags = save[5];
		state = save[6];
		stateStep = save[7];
		actorHealth = save[8];
		animation = save[9];
		animFrame = save[10];
		frameTime = save[11];

		// params must hold at least save.length-12 entries. Slot 0 is written by saveState but not
		// read back here.
		int len = save.length-12;
		for (int i=0;i<len;i++)
		{ params[i] = save[12+i]; }
	}

	private boolean updateByState()
	{
		if (state == 0) { updateIdle(); }
		else if (state == 1) { updateWalk(); }
		else if (state == 2) { updateCountdown(); }
		else if (state == 3) { updateRecover(); }
		else { return false; }
		
		return true;
	}

	private void setStateWithVars(int anim,int nextState,int nextSubState)
	{
		setAnimation(anim);
		params[5] = nextState;
		params[6] = nextSubState;
		state = 0;
	}

	private void updateIdle()
	{
		if (animation == 53 && spriteType == 196608 && animFrame == 4 ||
			animation == 2 && spriteType == 10027014)
		{
			if (isRowClear(posX,(posY>>12)+1) == false)
			{
				animFrame--;
				posY += stepVar(3, 3072, 512);
			}
			else
			{ posY = ((posY>>12)<<12) + 3840; }
		}
		// State 0 plays one animation, then continues with the state and stateStep left in
		// params[5] and params[6] by setStateWithVars.
		if (isAnimationFinished()) { state = params[5]; stateStep = params[6]; }
	}

	private void setAttack(int anim,int recovery)
	{
		setAnimation(anim);
		params[12] = recovery; state = 2;
		actorHealth = 0;
	}

	private void updateCountdown()
	{
		if (isAnimationFinished())
		{
			state = 3;
			// params[12] from setAttack is the recovery length. Zero removes the object at once
			// through applyAction(0,0).
			stateTimer = params[12];
			if (stateTimer == 0)
			{ applyAction(0,0); }
		}
	}

	private void updateRecover()
	{
		actorHealth = 0; setAnimation(2);
		if ((spriteType & (0x00100000)) != 0)
		{
			// With flag 0x4000, at most 5 ticks of recovery remain.
			if ((flags & 0x4000) != 0 && stateTimer > 5)
			{ stateTimer = 5; }
			else if (stateTimer == 4)
			{ params[8] = 4; }
		}
		if (stateTimer == 0)
		{ applyAction(0,0); }
	}

	private boolean climbWall(int limit)
	{
		int move = (params[10]<<1);
		int xmove = ((flags & 1) == 0) ? move : -move;
		int tileX = (posX + xmove)>>12; int tileY = posY>>12;

		for (int i=0;i<limit;i++)
		{
			if (isSolid(tileX,tileY-i))
			{
				// Puts the near edge 256 short of the wall: 4352 is one tile plus 256 when facing
				// left.
				posX = ((tileX)<<12) +
					(((flags & 1)==0) ? -move-256:move+4352);
				return true;
			}
		}
		return false;
	}

	private boolean isRowClear(int x,int row)
	{
		// Example: x 8192, params[10] 1024 covers tiles 1 and 2.
		int left = ((x-(params[10]))>>12);
		int right = ((x+(params[10]))>>12);

		if (spriteType == 10027014 && animation == 2)
		{
			// This kind also looks 1536 further ahead in its facing direction.
			if ((flags & 1) == 0)
			{ right = ((x+(params[10])+1536)>>12); }
			else { left = ((x-(params[10])-1536)>>12); }
		}

		for (int col=left; col<=right; col++)
		{
			if (isPassable(col,row) == false) { return false; }
		}
		return true;
	}

	private void snapToGround()
	{
		int row = ((posY>>12));
		// Moves down past rows that are not clear, stopping at mapHeight, then up through clear
		// rows. If no row stops it, row reaches -1 and posY becomes -256.
		while (row < mapHeight && isRowClear(posX, row) == false)
		{ row++; }
		while (row >= 0 && isRowClear(posX, row) == true)
		{ row--; }
		posY = ((row<<12)+3840);
	}

	private boolean tryFall()
	{
		int startRow = (posY>>12);

		// Objects within three rows of mapHeight, or with flag 0x00040000, never start a fall here.
		if (startRow - 3 < mapHeight && (flags & (0x00040000)) == 0)
		{
			if ((flags & (0x00100000)) != 0 )
			{
				// Standing on linkedActor (0x00100000) lasts only while posX stays inside
				// linkedActor's horizontal bounds.
				if (posX < linkedActor.bounds[0] || posX > linkedActor.bounds[2])
				{
					flags &= ~(0x00100000);
					setStateWithVars(109,4,0);
					linkedActor = null;
				}
				else { return false; }
			}

			if (isRowClear(posX, startRow + 1) == false)
			{
				// params[2] keeps the height where the fall started, so checkEdgeTurn measures the
				// whole drop. It is kept when already falling or during player state 7 with
				// stateStep above 2.
				if (!(this == player && state == 7 && stateStep > 2) && state != 1)
				{ params[2] = posY; }
				params[3] = 0; params[4] = 0;
				if (spriteType == 196608) { params[18] = 0; }
				state = 1; updateWalk();
				return true;
			}
			snapToGround(); return false;
		}
		return false;
	}

	private void resolveWallCollision()
	{
		int left = ((posX-(params[10]))>>12);
		int right = ((posX+(params[10]))>>12); int row = posY>>12;
		boolean leftSolid = isSolid(left, row);
		boolean rightSolid = isSolid(right, row);
		// Wedged between two solid tiles, x is left alone.
		if (leftSolid == true && rightSolid == true)
		{ return; }
		if (leftSolid == true)
		{
			posX = (left<<12) + (params[10]) + 4352;
			params[4] = 0;
		}
		if (rightSolid == true)
		{
			posX = (right<<12) - (params[10]) - 256;
			params[4] = 0;
		}
	}

	private int stepVar(int which, int target, int speed)
	{
		int val = params[which]; val += speed;
		// Example: params[3] 2816 plus 512 is clamped to 3072, three quarters of a tile per tick.
		if (speed > 0) { if (val > target) { val = target; } }
		else { if (val < target) { val = target; } }
		params[which] = val;
		return val;
	}

	private void updateWalk()
	{
		flags |= (0x40000000);
		setAnimation(0);
		// params[4] is in 1/256 of a position unit per tick.
		posX += (params[4]<<8);
		posY += stepVar(3,3072,512);
		resolveWallCollision();

		int startRow,startCol;

		/* Check edges */
		if ((startRow = (posY>>12)) -3 >= mapHeight)
		{
			flags &= ~(0x800|0x400);
			applyAction(1000,0);
			return;
		}

		/** Check colision and action with objs. */
		startCol = (posX>>12);
		if (actorHealth > 0)
		{
			if (spriteType == 196608)
			{
				// params[23] is a countdown that delays the ledge checks.
				if (params[23] > 0)
				{ params[23]--; }
				else
				{
					int cWall = 999;
					
					flags &= ~(0x800|0x400);
					if (params[18] > 5)
					{ flags |= (0x800); }
					if ((flags & 1) != 0)
					{
						if (isClearPath(startCol-3,startCol-2,startRow-3,startRow-4)) { cWall = 0; }
						else if (isClearPath(startCol-2,startCol-1,startRow-3,startRow-4)) { cWall = 1; }
						else if (isClearPath(startCol-1,startCol-0,startRow-3,startRow-4)) { cWall = 2; }
					}
					else
					{
						if (isClearPath(startCol+2,startCol+1,startRow-3,startRow-4)) { cWall = 0; }
						else if (isClearPath(startCol+1,startCol+0,startRow-3,startRow-4)) { cWall = -1; }
					}
					if (cWall != 999)
					{
						posX = ((startCol)+cWall)<<12;
						// Lands one row below startRow, 3840 into that row.
						posY = (startRow<<12)+4096+3840;
						state = 8; stateStep = 1;
						flags &= ~(0x800|0x400);
						updateSlide();
						return;
					}

					if (tryClimb(true) == true) { return; }
					else if (isSolidColumn(posX, posY))
					{
						state = 15; stateStep = 0; params[3] = 0; return;
					}
				}
			}
			else if (spriteType == 458754) { if (tryClimbLedge(false) == true) { return; } }
		}

		if (isRowClear(posX, startRow) == true)
		{
			flags &= ~(0x800|0x400);
			snapToGround();
			checkEdgeTurn();
		}
	}

	private void checkEdgeTurn()
	{
		if (this == partner)
		{
			if (player.spriteType == 458754 && player.params[26] == 1)
			{
				setStateWithVars(49,4,0);
				player.setStateWithVars(48,4,0);
				player.params[26] = 0;
				return;
			}
		}

		int inc = 15;
		// Fall height in whole tiles, rounded by adding half a tile: a drop of 6 tiles with
		// distLim 8 and inc 15 gives applyAction((6-4)*15 = 30, 2). Drops of 4 or less give zero
		// or negative damage, which applyAction clamps to 0.
		int distOff = ((posY-(params[2])+2048)>>12);
		int distLim = 8;
		params[11] = distOff;

		if (scrollingView)
		{
			distLim = 14; inc = 10;
		}
		// Falls longer than distLim tiles (8, or 14 with scrollingView) cost 1000 health, whatever
		// it was.
		if (distOff > distLim)
		{ applyAction(1000,1); }
		else
		{
			applyAction((distOff - (distLim>>1)) * inc,2);
		}
	}

	private void applyAction(int damage, int reaction)
	{
		// Reaction 0 removes the object: the player or partner restarts the level, and only
		// once, while deathState is still 0. Anyone else is unregistered.
		if (reaction == 0)
		{
			if (this == player || this == partner)
			{
				if (deathState == 0)
				{
					deathState = 2;
					startLevel(1,(this == partner ? 6 : 0));
				}
			}
			else
			{
				unregisterUnit(this);
			}
			return;
		}
		else if (actorHealth <= 0 && reaction != 2 && reaction != 1)
		{
			state = 3;
			if ((spriteType & (0x00020000)) != 0)
			{ stateTimer = 8; }
			else { stateTimer = 100; }

			return;
		}

		// Negative damage counts as none, and health never goes below 0.
		if (damage < 0) { damage = 0; }
		actorHealth -= damage; if (actorHealth < 0) { actorHealth = 0; }
		switch (spriteType)
		{
			case 65568:
			{
				state = 4; actorHealth = 1;
				tryFillPit(); break;
			}
			case 458754:
			case 327683:
			{
				reactToHeroHit(reaction); break;
			}
			case 196608:
			{
				updateAction(reaction); break;
			}
			case 10027014:
			{
				reactToHit(reaction); break;
			}
			case 8912930:
			{
				state = 3; stateTimer = 10;
				flags |= (0x00800000);
				break;
			}
			case 851972:
			{
				// This type returns early and skips the death check below.
				onCrash(reaction);
				return;
			}
			default:
			{
				break;
			}
		}
		if (actorHealth <= 0 && state == 0)
		{
			params[5] = 3;
			if ((spriteType & (0x00020000)) != 0)
			{ stateTimer = 8; }
			else { stateTimer = 100; }
		}
	}

	private boolean isClearBelow()
	{
		// Checks the current row and the two rows above it across the object's width.
		int left = ((posX-(params[10]))>>12);
		int right = ((posX+(params[10]))>>12);
		int startRow = (posY>>12);

		for (int row=0;row<3;row++)
		{
			for (int x = left; x <= right; x++)
			{
				if (isSolid(x,startRow-row)) { return false; }
			}
		}
		return true;
	}

	private boolean tryStep(int dir)
	{
		setAnimation(dir);
		if (isClearBelow() == false)
		{ posX = params[0]; return false; }
		return true;
	}

	private void initPlayer(int x,int y,boolean back)
	{
		/* Processing done on player instance. */
		player = this; linkedActor = null;

		actorHealth = 100; params[14] = 0;
		// Sets 0x40000000 and 0x02000000, which lets updateFrame call applyFrameOffset.
		flags = 0x42000000;

		if (back) { flags |= (0x00000001); }
		state = 4; stateStep = 0;
		setAnimation(3);

		posX = x;
		// Starts half a tile's eighth above y so that snapToGround settles it. params[0..2] are
		// seeded so the first fall is measured from here.
		posY = y - 512;
		snapToGround();
		params[0] = posX;
		params[1] = posY;
		params[2] = posY;
	}

    /**
     * Writes its results into the static fields enemyBehind, enemyAhead and itemActor, so they
     * describe only the actor that called it most recently. It scans living actors on list 2. Bit 0
     * of flags set means facing left. enemyBehind ends up the nearest actor behind, enemyAhead the
     * nearest ahead, and itemActor the nearest type 10027014 ahead. An actor with equal posX counts
     * as being on the right.
     */
    private void findNeighbours() {
        GameCanvas leftEnemy = null;
        GameCanvas rightEnemy = null;
        enemyBehind = null;
        enemyAhead = null;
        itemActor = null;
        if (spriteType == 0x30000 && linkedActor != null)
            return;
        boolean grabbing = spriteType == 0x30000 && state == 15;

        enemyOnScreen = false;
        for (GameCanvas other = actorLists[2]; other != null;
                other = other.nextInList[2]) {
            if (other.actorHealth > 0) {
                if ((other.flags & 8192) != 0) {
                    enemyOnScreen = true;
                }
                int dy = Math.abs(posY - other.posY);
                // vertical range differs when looking from state 15
                if ((grabbing || dy <= 8192) && (!grabbing || dy >= 4096 && dy <= 16384)) {
                    if (posX > other.posX) {
                        if (enemyBehind == null || enemyBehind.posX < other.posX)
                            enemyBehind = other;
                    } else if (enemyAhead == null || enemyAhead.posX > other.posX)
                        enemyAhead = other;
                    if (other.spriteType == 10027014) {
                        if (posX > other.posX) {
                            if (leftEnemy == null || leftEnemy.posX < other.posX)
                                leftEnemy = other;
                        } else if (rightEnemy == null || rightEnemy.posX > other.posX)
                            rightEnemy = other;
                    }
                }
            }
        }
        // From state 15 the sides are not swapped: enemyBehind is the nearest on the left,
        // enemyAhead the nearest on the right, and itemActor stays null.
        if (grabbing) {
            return;
        }
        if ((flags & 1) != 0) {
            GameCanvas other = enemyBehind;
            enemyBehind = enemyAhead;
            enemyAhead = other;
            itemActor = leftEnemy;
        } else {
            itemActor = rightEnemy;
        }
    }

    /**
     * Fills the meter in params[14], capped at 50. params[20] becomes 1 only on the call that
     * first reaches the cap. Has no effect with levelType 2.
     */
    private void addMeter(int amount)
    {
        if (levelType != 2)
        {
            int oldMeter = params[14];
            params[14] += amount;
            if (params[14] >= 50)
            {
                params[14] = 50;
                if (oldMeter != 50)
                    params[20] = 1;
            }
        }
    }

    private void updateActor()
    {
        setAnnouncement(-1);
        
        if (attackCooldown > 0)  attackCooldown--;

        findNeighbours();
        
        // Must run after findNeighbours and before the state handlers, which read params[15] and
        // params[16] as the range band of these two targets.
        enemyBehind = pickTarget(enemyBehind, 15);
        enemyAhead = pickTarget(enemyAhead, 16);
        
        flags |= 0xc200000c;
        params[18]++;
        
        // Keeps a living actor inside a box shifted by minus cameraTargetX and cameraTargetY. The
        // box spans 1 to 10.625 tiles across (4096 to 43520) and 1 to 11.6875 tiles down (4096 to
        // 47872).
        if (cameraLocked && actorHealth > 0) {
            if(posX < 4096 - cameraTargetX)   posX = 4096 - cameraTargetX;
            if(posX > 43520 - cameraTargetX)   posX = 43520 - cameraTargetX;
            if(posY < 4096 - cameraTargetY)   posY = 4096 - cameraTargetY;
            if(posY > 47872 - cameraTargetY)   posY = 47872 - cameraTargetY;
        }
        
        if (updateByState()) return;
        
        // Speed is cleared outside states 4 to 6, so a stale value never carries into them.
        // climbCount limits repeated frame 7 steps in checkWallAhead.
        if (state != 4 && state != 5 && state != 6)  params[22] = 0;
        if (state != 6)  climbCount = 0;
        
        switch (state)
        {
            case 4:
                handleIdle();
                break;

            case 6:
                handleChase();
                break;

            case 7:
                updateLanding();
                break;

            case 8:
                updateSlide();
                break;

            case 9:
                updateClimb();
                break;

            case 10:
                updateWallHang();
                break;

            case 11:
                setAnimation(19);
                if (stateTimer % 3 == 0) {
                    addMeter(4);
                }
                if (stateTimer < 0)
                {
                    state = 4;
                    stateStep = 0;
                    stateTimer = 30;
                    viewInsetSpeed = -4;
                    return;
                }
                break;

            case 12: // healing
                setAnimation(30);
                if (stateTimer % 3 == 0)
                {
                    actorHealth += 5;
                    if (actorHealth > 100)
                    {
                        actorHealth = 100;
                    }
                    linkedActor.stateTimer += 3;
                }
                if (stateTimer < 0)
                {
                    state = 4;
                    stateStep = 0;
                    linkedActor = null;
                }
                break;

            case 13:
                switch (stateStep)
                {
                    case 0:
                        setAnimation(36);
                        if (heldKeys != 0)
                        {
                            setSelection(-1);
                            stateTimer = 18;
                            stateStep = 1;
                        }
                        break;

                    case 1:
                        if (updateMinigame())
                        {
                            state = 4;
                            stateStep = 0;
                            // 0xdf7fffff clears exactly the 0x20800000 bits set on activeInfoZone
                            // when this sequence began.
                            activeInfoZone.flags &= 0xdf7fffff;
                        } else if (minigameTimer < 0)
                        {
                            stateStep = 2;
                            stateTimer = 2;
                        }
                        break;

                    case 2:
                        setAnimation(36);
                        if (stateTimer < 0)
                            stateStep = 3;
                        break;

                    case 3:
                        setAnimation(37);
                        if (isAnimationFinished())
                        {
                            setSelection(2);
                            setMinigame(1, 5);
                            stateTimer = 20;
                            stateStep = 4;
                            cameraLocked = true;
                        }
                        break;

                    case 4:
                        setAnimation(38);
                        if ((heldKeys & 0x3050) != 0)
                        {
                            setSelection(-1);
                            stateStep = 5;
                        }
                        break;

                    case 5:
                        setAnimation(38);
                        if (updateMinigame() || minigameTimer < 0)
                        {
                            stateStep = 6;
                        }
                        break;

                    case 6:
                        setAnimation(39);
                        if (isAnimationFinished())
                        {
                            state = 4;
                            stateStep = 0;
                            unregisterUnit(activeInfoZone);
                            activeInfoZone = null;
                            cameraLocked = false;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 14:
                // Until the timer from checkGroundDrop runs out, input can still flip the facing
                // or snap to a ledge; after that, setAttack(2, 0) takes over.
                if (stateTimer > 0)
                {
                    setAnimation(13);
                    if (tryFlipFacing())
                    {
                        return;
                    }
                    setAnnouncement(3);
                } else 
                    setAttack(2, 0);
                break;
            case 15:
                updateGrab();
                break;
            default:
                break;
        }
    }

    /**
     * Tries the current facing first and flips bit 0 only when the other direction matches.
     * Returns true once trySnapToLedge has run, whatever that did.
     */
    private boolean tryFlipFacing()
    {
        if (isInputActive(false, flags))
        {
            trySnapToLedge();
            return true;
        }
        if (isInputActive(false, flags ^ 1))
        {
            flags ^= 1;
            trySnapToLedge();
            return true;
        } else
        {
            return false;
        }
    }
          
    private void handleIdle()
    {
        int hasTarget;
        if (stateStep != 0)
        {
            params[22] = 0;
            handleStateChange();
            return;
        }

        // Setting params[20] to 2 makes the full-meter action fire once per fill. addMeter sets it
        // back to 1 only when the meter climbs to 50 from below.
        if (params[20] == 1)
        {
            setStateWithVars(19, 11, 0);
            playSound(3);
            stateTimer = 18;
            params[20] = 2;
            viewInsetSpeed = 4;
            return;
        }

        hasTarget = (enemyBehind != null || enemyAhead != null) ? 1 : 0;
        lastComboStage = 0;
        params[18] = 0;
        params[23] = 0;
        
        if (hasTarget != 0)
            setAnimation(29);
        else if (animation != 7 || isAnimationFinished())
            setAnimation(3);
        if (params[22] != 0)
            updateVelocity(false);
        if (tryFall())
            return;
        if (updateTargeting())
            return;
        else if (checkGroundDrop())
            return;
        else if (tryFlipFacing())
            return;
        
        if (isPressedDirection(true))
        {
            flags ^= 1;
            setStateWithVars(13, 4, 0);
            return;
        } else if (isPressedOpposite(true)) {
            // a second press close to the last start position falls through to a jump attempt
            if (Math.abs(doublePressX - posX) >> 13 == 0) {
                // doublePressCount and doublePressX are static, so every actor shares this
                // double-press count. Being within two tiles means the >> 13 is 0, that is
                // |dx| < 8192. The first press tries a jump; a second press resets the count,
                // switches to walking and tries a jump again.
                doublePressCount++;
                if (doublePressCount == 1)
                {
                    if (tryStartJump()) {
                        setAnimation(7);
                    } else {
                        state = 6;
                        doublePressCount = 0;
                    }
                } else {
                    doublePressCount = 0;
                    state = 6;
                    tryStartJump();
                }
            } else {
                doublePressCount = 0;
                state = 6;
            }
            doublePressX = posX;
        }
    }

    private boolean checkWallAhead()
    {
        int col = posX + 2048 >> 12;
        int nearCol = col + ((flags & 1) == 0 ? 1 : -2);
        int farCol = col + ((flags & 1) == 0 ? 2 : -3);
        int row = posY >> 12;
        if (isBlockedColumn(nearCol, row) || isBlockedColumn(farCol, row)) {

            // params[2] holds posY from the last ledge grab in tryClimb. Only at that same height
            // does a blocked path lead to state 7.
            if (posY != params[2]) {
                state = 4;
                stateStep = 0;
            } else {
                setStateWithVars(7, 4, 0);
            }
            params[22] = 0;
            return true;
        }
        // Returns false, so movement continues, when the tile under the far column is passable.
        // Otherwise posX snaps to a tile edge. If the near column's tile below is not passable
        // either, the snap lands one column back against the facing. From here on the method
        // always returns true.
        boolean passable = isPassable(farCol, row + 1);
        if (passable)
            return false;
        passable = isPassable(nearCol, row + 1);
        if (!passable) {
            if ((flags & 1) == 0)
                col--;
            else
                col++;
        }
        posX = col << 12;
        // tryStartJump runs only when this is not a walk or idle with fewer than two climbs. A
        // successful jump sets state 9, and frame 7 is then skipped.
        if ((state == 6 || state == 4) && climbCount < 2 ||
                !tryStartJump()) {
            // When animation is already 7, frame 7 is set again only once isAnimationFinished
            // reports true.
            if (animation != 7 || isAnimationFinished())
            {
                setAnimation(7);
                climbCount++;
                params[22] = 0;
            }
        }
        return true;
    }

    /**
     * Looks for type 3 tiles under the actor's rounded column and the column to its left. With the
     * rounded column at 6: a match only under column 6 snaps to column 7, a match only under
     * column 5 snaps to column 5, and a match under both stays at 6. The actor then enters state
     * 14 with a timer of 15.
     */
    private boolean checkGroundDrop()
    {
        int shift = 0;
        int matches = 0;
        int col = posX + 2048 >> 12;
        int row = posY >> 12;
        if (getTileAt(col + 0, row + 1) == 3) {
            shift++;
            matches++;
        }
        if (getTileAt(col - 1, row + 1) == 3) {
            shift--;
            matches++;
        }
        // matches == 2 covers the case where both tiles match and shift cancels to 0.
        if (shift == 0 && matches != 2)
            return false;
        posX = col + shift << 12;
        stateTimer = 15;
        state = 14;
        return true;
    }

    /**
     * Only with levelType 2. params[22] is horizontal speed, changed by 128 per call and clamped to
     * ±0xC00. From rest, 24 accelerating calls reach 0xC00. Speed stays a multiple of 128 here, so
     * deceleration lands exactly on 0.
     */
    private void updateVelocity(boolean accelerate)
    {
        int speed;
        if (levelType != 2)
            return;
        if ((speed = params[22]) != 0)
        {
            // backwards means the speed points against the facing. The facing is flipped only for
            // the wall test, so that checkWallAhead looks in the direction of travel.
            boolean backwards = ((flags & 1) == 0) ^ (speed > 0);
            if (backwards) {
                flags ^= 1;
                boolean blocked = checkWallAhead();
                flags ^= 1;
                if (blocked) {
                    return;
                }
            }
            else if (checkWallAhead())
                return;
            // While accelerating along the facing, posX is not moved here.
            if (backwards || !accelerate)
                posX += speed;
        }
        
        if (accelerate) {
            if ((flags & 1) == 0) {
                speed += 128;
                if (speed > 0xC00)
                    speed = 0xC00;
            } else {
                speed -= 128;
                if (speed < -0xC00)
                    speed = -0xC00;
            }
        }
        else if (speed > 0)
            speed -= 128;
        else if (speed < 0)
            speed += 128;

        params[22] = speed;
    }

    private void handleChase()
    {
        if (isPressedOpposite(true))
        {
            if (climbCount == 0)
                setAnimation(6);
            updateVelocity(true);
            if (checkGroundDrop())
                return;
            if (checkWallAhead())
                return;
            if (animFrame == 0 || animFrame == 2)
            {
                setScrollSpeed(4);
                return;
            }
        } else {
            state = 4;
            stateStep = 0;
            handleIdle();
        }
    }

    /**
     * Sets params[slot] to a range band. Band 1 is under five tiles (80 after the >> 8 is 80 *
     * 256 = 20480), band 2 is under seven tiles, and band 3 means out of range or null. With flag
     * 0x100000, every column between the two actors must be passable on this row and the one
     * below. Otherwise the target is dropped and the band stays 3.
     */
    private GameCanvas pickTarget(GameCanvas target, int slot)
    {
        params[slot] = 3;
        if (target != null)
        {
            int fromCol = target.posX >> 12;
            int toCol = posX >> 12;
            int row = posY >> 12;
            if ((fromCol > toCol))
            {
                int swap = fromCol;
                fromCol = toCol;
                toCol = swap;
            }
            if ((flags & 0x100000) != 0)
            {
                for (int col = fromCol; col < toCol; col++)
                {
                    if (isPassable(col, row))
                    {
                        if (isPassable(col, row + 1))
                            continue;
                    }
                    return null;
                }

            }
            int dist;
            if ((dist = Math.abs(target.posX - posX) >> 8) < 80)
                params[slot] = 1;
            else
            if (dist < 112)
                params[slot] = 2;
            return target;
        } else
        {
            return null;
        }
    }

    private boolean tryStartJump()
    {
        int col = posX + 2048 >> 12;
        int row = posY >> 12;
        if ((flags & 1) != 0)
        {
            if (isClearLanding(col - 2, col - 3, row + 1, row))
            {
                posX = col << 12;
                state = 9;
                stateStep = 0;
                return true;
            }
        } else
        if (isClearLanding(col + 1, col + 2, row + 1, row))
        {
            posX = col << 12;
            state = 9;
            stateStep = 0;
            return true;
        }
        return false;
    }

    private boolean updateTargeting()
    {
        if (panelState == 3)
        {
            partner.flags = 8388608;
            return false;
        }
        
        boolean hasTarget = (enemyBehind != null || enemyAhead != null);
        if ((pressedKeys & 0x900) != 0)
            if (!tryStartJump())
                return true;
        boolean healFound = false;
        GameCanvas healTarget = null;
        if (levelType != 2)
        {
            // The heal search runs only when neither target is usable (null or band 3) and health
            // is below 100. It takes the first actor in state 3 ahead within 12 tiles horizontally
            // and 4 vertically. If none matches, healTarget ends as null and healFound stays false.
            if (enemyBehind == null || params[15] == 3)
            if (enemyAhead == null || params[16] == 3)
            if (actorHealth < 100)
                for (healTarget = actorLists[2]; healTarget != null; healTarget = healTarget.nextInList[2])
                    if (healTarget.state == 3 && isAhead(healTarget) && Math.abs(posX - healTarget.posX) <= 12 * 0x1000 && Math.abs(posY - healTarget.posY) <= 4 * 0x1000)
                    {
                        healFound = true;
                        break;
                    }   

            if ((pressedKeys & 0x4020) != 0)
            {
                if (healFound)
                {
                    linkedActor = healTarget;
                    // Both timers start at 36. Each heal tick in state 12 adds 5 health, capped at
                    // 100, and adds 3 to the other actor's timer.
                    state = 12;
                    stateTimer = 36;
                    healTarget.stateTimer = stateTimer;
                    return true;
                }
                
                if (activeInfoZone != null)
                {
                    // Places the actor 2.25 tiles (9216) left of activeInfoZone on its row,
                    // facing it.
                    posX = activeInfoZone.posX - 9216;
                    posY = activeInfoZone.posY;
                    faceTarget(activeInfoZone);
                    activeInfoZone.flags |= 0x20800000;
                    removeFromList(1, activeInfoZone);
                    setStateWithVars(35, 13, 0);
                    setSelection(1);
                    setMinigame(2, 4);
                    stateTimer = 18;
                    return true;
                }
                // params[17] holds the sub-state queued for when the current animation ends; 0
                // means none.
                params[17] = 0;
                stateStep = 3;
                if (enemyAhead != null && params[16] == 1)
                    enemyAhead.updateSpot();
                return true;
            }
        } else
        {
            if ((pressedKeys & 0x4020) != 0)
            {
                if (enemyAhead != null)
                {
                    params[17] = 0;
                    stateStep = 3;
                    if ((enemyAhead.spriteType & 0x100000) != 0 && params[16] == 1)
                        enemyAhead.updateSpot();
                } else
                {
                    params[17] = 0;
                    stateStep = 3;
                }
                return true;
            }
        }
        if (!hasTarget)
            return false;
        if (isPressedDirection(false) && enemyBehind != null && params[15] == 1)
        {
            flags ^= 1;
            setStateWithVars(13, 4, 3);
            return true;
        }
        if (isPressedOpposite(false) && enemyAhead != null)
        {
            stateStep = 24;
            return true;
        }
        if (levelType != 2 && (heldKeys & 1) != 0 && stateTimer < 0)
        {
            state = 11;
            playSound(3);
            stateTimer = 18;
            return true;
        } else
        {
            return false;
        }
    }

    private void handleAttackFrame()
    {
        switch (animation)
        {
        case 21:
            if (enemyAhead != null && params[16] == 1)
            {
                if ((enemyAhead.spriteType & 0x10000) != 0)
                    enemyAhead.faceTarget(this);
                enemyAhead.applyAction(10, 9);
                if (!meterFullShown)
                    addMeter(10);
            }
            return;

        case 22:
            if (enemyAhead != null && params[16] != 3 && (enemyAhead.spriteType != 8978479) && rectsOverlap(enemyAhead.bounds, bounds))
            {
                enemyAhead.faceTarget(this);
                enemyAhead.applyAction(10, 10);
                if (!meterFullShown)
                    addMeter(10);
            }
            return;

        case 23:
            setScrollSpeed(10);
            if (!meterFullShown)
                addMeter(10);
            return;
        }
    }

    /**
     * True when the actor's column and the next three along the facing each have a non-solid tile
     * at foot level and ground beneath.
     */
    private boolean checkPathClear()
    {
        int row = posY >> 12;
        int col = posX >> 12;
        boolean facingLeft = (flags & 1) != 0;
        for (int k = 0; k <= 3; k++)
        {
            int dx = facingLeft ? -k : k;
            if (isSolid(col + dx, row) || !isGroundTile(col + dx, row + 1))
                return false;
        }
        return true;
    }

    private void handleStateChange()
    {
        int hitFrame = -1;
        switch (stateStep)
        {
        case 3:
            lastComboStage = 1;
            setAnimation(21);
            hitFrame = 1;

            if ((pressedKeys & 0x4020) != 0)
            {
                if (checkPathClear())
                {
                    if (enemyAhead == null || (enemyAhead.spriteType != 0x190005))
                        params[17] = 24;
                } else
                {
                    params[17] = 4;
                }
            }

            if (isPressedOpposite(false) && checkPathClear() && enemyAhead != null && (enemyAhead.spriteType != 0x190005))
            {
                params[17] = 24;
            }
            // Queueing the stage already playing ends the chain instead of repeating it.
            if (params[17] == 3)
                params[17] = 0;
            break;

        case 4:
            lastComboStage = 2;
            setAnimation(22);
            hitFrame = 2;
            if ((pressedKeys & 0x4020) != 0 && enemyAhead != null && params[16] == 1)
            {
                params[17] = 5;
            }
            if (isPressedOpposite(false) && checkPathClear() && enemyAhead != null)
            {
                params[17] = 24;
            }
            if (params[17] == 4)
                params[17] = 0;
            break;

        case 5:
            lastComboStage = 0;
            if (enemyAhead != null && enemyAhead.spriteType == 10027014 && params[16] == 1)
            {
                linkedActor = enemyAhead;
                linkedActor.faceTarget(this);
                linkedActor.posY = posY;
                if (linkedActor.posX < posX)
                {
                    // Puts the grabbed actor on its own row, 12 tiles away on the side it already
                    // occupies, and sets it to state 11.
                    linkedActor.posX = posX - 12 * 0x1000;
                } else
                {
                    linkedActor.posX = posX + 12 * 0x1000;
                }
                setAnimation(23);
                stateStep = 7;
                linkedActor.state = 11;
            } else
            {
                stateStep = 0;
                setAnimation(29);
            }
            break;

        case 7:
            hitFrame = 22;
            setAnimation(23);
            params[17] = 0;
            if (isAnimationFinished())
                linkedActor = null;
            break;

        case 24:
            tryStep(20);
            if ((pressedKeys & 0x4020) != 0)
            {
                if (!checkGroundDrop())
                {
                    // lastComboStage records the stage played before the dash. 0 resumes stage 3, 1
                    // resumes stage 4, and 2 resumes stage 5, the last only with enemyAhead in
                    // close range.
                    if (lastComboStage == 0)
                        params[17] = 3;
                    else
                    if (lastComboStage == 1)
                        params[17] = 4;
                    else
                    if (lastComboStage == 2 && enemyAhead != null && params[16] == 1)
                        params[17] = 5;
                }
            }
            if (params[17] == 24)
                params[17] = 0;
            break;

        default:
            break;
        }
        // The hit is applied only when animFrame equals the frame chosen in hitFrame for this
        // stage, and only while frameTime is 0.
        if (animFrame == hitFrame && frameTime == 0)
            handleAttackFrame();
        // A sub-state's animation runs to its last frame before the sub-state queued in params[17]
        // takes over. Queueing 0 returns to plain idle. Death (state 3) is entered only at this
        // boundary.
        if (isAnimationFinished())
        {
            stateStep = params[17];
            if (actorHealth <= 0)
            {
                state = 3;
                stateTimer = 8;
            }
        }
    }

    private void trySnapToLedge()
    {
        int col = posX + 2048 >> 12;
        int farCol = col;
        int midCol = col;
        int nearCol = col;
        if ((flags & 1) == 0)
        {
            farCol += 2;
            midCol++;
        } else
        {
            farCol -= 3;
            midCol -= 2;
            nearCol--;
        }
        int row = posY >> 12;
        int farRows = 0;
        int midRows = 0;
        int nearRows = 0;
        // bit n set when the tile n rows above is solid
        for (int up = 0; up < 6; up++)
        {
            if (isSolid(farCol, row - up))
                farRows |= 1 << up;
            if (isSolid(midCol, row - up))
                midRows |= 1 << up;
            if (isSolid(nearCol, row - up))
                nearRows |= 1 << up;
        }

        int ledgeSide;
        // 0x70 tests rows 4 and 5 above; bit 6 is never set. A value of 16 means row 4 is solid
        // and row 5 open, which is a ledge edge. Only the sign of ledgeSide is used: a negative
        // value steps col back one tile before snapping.
        if ((farRows & 0x70) == 16 && (midRows & 0x70) == 0)
            ledgeSide = 5;
        else
        if ((midRows & 0x70) == 16 && (nearRows & 0x70) == 0)
            ledgeSide = -5;
        else
        {
            // Mask 7 covers the three rows from the feet up.
            if ((farRows & 7) == 0 && (midRows & 7) == 0)
            {
                state = 7;
                stateStep = 0;
                updateLanding();
            } else
            if (!tryClimb(false))
                setStateWithVars(7, 4, 0);
            return;
        }
        if (ledgeSide < 0)
        {
            if ((flags & 1) == 0)
                col--;
            else
                col++;
        }
        int snapX = col << 12;
        // 3840 puts the actor 15/16 of a tile down its row.
        int snapY = (row << 12) + 3840;
        skipThreatCheck = true;
        posX = snapX;
        posY = snapY;
        state = 8;
        stateStep = 0;
        flags &= 0xfdffffff;
    }

    /**
     * Scans up to five rows (three when shortReach is set) from the feet upward for a type 4 tile
     * in the next three columns along the facing. The farthest column is preferred, but only when
     * the middle one is solid; then the middle, then the nearest. The tile on the near side of the
     * match must be neither type 5 nor passable.
     */
    private boolean tryClimb(boolean shortReach)
    {
        int dir = (flags & 1) != 0 ? -1 : 1;
        int nearCol = (posX + 2048 >> 12) + ((flags & 1) != 0 ? -1 : 0);
        int midCol = nearCol + dir;
        int farCol = midCol + dir;
        int row = posY >> 12;
        int rows = shortReach ? 3 : 5;
        for (int up = 0; up < rows; up++)
        {
            int col;
            int sideCol;
            int nearTile = getTileAt(nearCol, row - up);
            int midTile = getTileAt(midCol, row - up);
            int farTile = getTileAt(farCol, row - up);
            if (farTile == 4 && isSolid(midCol, row - up))
                col = farCol;
            else
            if (midTile == 4)
                col = midCol;
            else
            if (nearTile == 4)
                col = nearCol;
            else
                continue;
            if (getTileAt(sideCol = col - dir, row - up) == 5 || isPassable(sideCol, row - up))
                continue;
            int hangRow = row - up;
            int n;
            // Slides down at most three rows, as long as type 4 continues below and the row three
            // above is not type 4. n records how far it slid, which picks the timer and speed
            // below.
            for (n = 0; n < 3; n++)
            {
                if (getTileAt(col, hangRow - 3) == 4)
                    break;
                if (getTileAt(col, hangRow + 1) != 4)
                    break;
                hangRow++;
            }

            if (shortReach)
            {
                if (isPassable(col, hangRow - 4))
                    return false;
            }
            // 0x800 centres the actor in the tile column.
            posX = (col << 12) + 0x800;
            posY = hangRow << 12;
            params[3] = 0;
            // checkWallAhead compares posY against this value.
            params[2] = posY;
            state = 10;
            if (!shortReach)
            {
                if (n == 0)
                {
                    stateTimer = 12;
                    setScrollSpeed(-14);
                } else
                {
                    stateTimer = 0;
                    setScrollSpeed(-10);
                    params[3] = 0x200;
                }
            } else
            {
                stateTimer = 6;
            }
            updateWallHang();
            return true;
        }

        return false;
    }

    /**
     * Takes fixed-point coordinates. True only when the tile and the three tiles above it are all
     * type 1.
     */
    private static boolean isSolidColumn(int x, int y)
    {
        int col = x >> 12;
        int row = y >> 12;
        for (int m = 0; m < 4; m++)
        {
            if (getTileAt(col, row - m) != 1)
                return false;
        }

        return true;
    }

    /**
     * True when the tile four rows above the feet is type 5, the tile above that is passable, and
     * the next one up is not passable.
     */
    private boolean checkLadderTop()
    {
        int row;
        int col = posX >> 12;
        int headRow = (posY >> 12) - 3;
        if (getTileAt(col, row = headRow - 1) != 5)
            return false;
        row--;
        if (!isPassable(col, row) || isPassable(col, row - 1))
            return false;
        return true;
    }

	private boolean canStepTo(int dir) {
		// bit 0 clear steps right, set steps left
		int tileX = posX >> 12;
		int nextX = tileX + ((dir & 1) == 0 ? 1 : -1);
		int tileY = posY >> 12;
		if (getTileAt(tileX, tileY) != 1)
			return false;
		if (getTileAt(nextX, tileY) == 5)
			return false;
		return true;
	}

	private boolean snapToWall() {
		// The + 0x800 rounds to the nearest tile, and facing left looks one tile back. For
		// example, posX 0x5900 gives (0x6100 >> 12) = 6.
		int wallX = (posX + 0x800 >> 12) + ((flags & 0x1) == 0 ? 0 : -1);
		if (getTileAt(wallX, posY >> 12) == 5) {
			if ((flags & 0x1) == 0)
				posX = (wallX << 12) - 2560;
			else
				posX = (wallX << 12) + 2560 + 4096;
			// This clears bit 25 (0x2000000), which updateMinigameNpc sets each tick.
			flags &= 0xfdffffff;
			return true;
		}
		return false;
	}

	/**
	 * This returns true only while standing on tile type 1. On tile type 5 it restores the
	 * position saved in params[0] and params[1].
	 */
	private boolean checkRespawn() {
		int tileX = posX >> 12;
		int tileY = posY >> 12;
		if (getTileAt(tileX, tileY) == 5) {
			posX = params[0];
			posY = params[1];
			stateTimer = 15;
			setStateWithVars(47, 15, 0);
			return false;
		} else if (getTileAt(tileX, tileY) != 1) {
			if (!tryFall()) {
				flags &= ~0xc00;
				params[2] = posY;
				checkEdgeTurn();
			}
			return false;
		} else
			return true;
	}

	private void updateGrab() {
		boolean leftHeld = params[23] == 0 && (heldKeys & 0x1012) != 0;
		boolean rightHeld = params[23] == 0 && (heldKeys & 0x2048) != 0;
		boolean upHeld = params[23] == 0 && (heldKeys & 0x404) != 0;
		// && binds tighter than ?:. When params[23] is nonzero both results are false anyway, so
		// this is the held key in the facing direction.
		boolean wantTurn = params[23] == 0 && (flags & 0x1) != 0 ? leftHeld : rightHeld;
		flags &= ~0xc00;
		switch (stateStep) {
		case 0:
			setAnimation(47);
			params[21] = 0;
			if (upHeld && isSolidColumn(posX, posY))
				stateStep = 1;
			else if (leftHeld && canStepTo(1)) {
				setStateWithVars((flags & 0x1) != 0 ? 47 : 48, 0xf, 3);
				flags |= 0x1;
			} else if (rightHeld && canStepTo(0)) {
				setStateWithVars((flags & 0x1) == 0 ? 47 : 48, 0xf, 3);
				flags &= ~0x1;
			}
			if (stateTimer < 0) {
				if (stateTimer < -5) {
					flags &= ~0x400;
					flags |= 0x800;
				}
				posY += stepVar(3, 0x800, 64);
				checkRespawn();
			}
			break;
		case 1:
			params[22] = 0;
			setAnimation(49);
			if (isSolidColumn(posX, posY)) {
				flags |= 0x400;
				flags &= ~0x800;
				if (checkLadderTop()) {
					// This snaps to the tile top and lifts by 2816. For example, posY 0x7A00
					// becomes 0x7000 - 0xB00 = 0x6500.
					posY = (posY & 0xfffff000) - 2816;
					setStateWithVars(50, 4, 0);
				} else if (!upHeld) {
					setStateWithVars(47, 0xf, 0);
					stateTimer = 11;
					params[3] = 0;
				}
			} else {
				stateTimer = 15;
				flags &= 0xfdffffff;
				params[3] = 0;
				posY = params[1];
				setStateWithVars(47, 0xf, 0);
			}
			break;
		case 3:
			// Only bit 0 of flags is read by canStepTo, so the whole word can be passed.
			if (canStepTo(flags)) {
				if (params[21] == 1)
					wantTurn |= upHeld;
				setAnimation(17);
				if (snapToWall() || !wantTurn) {
					setStateWithVars(47, 0xf, 0);
					stateTimer = 11;
					params[3] = 0;
					return;
				}
			} else if (snapToWall()) {
				setStateWithVars(47, 0xf, 0);
				stateTimer = 11;
				params[3] = 0;
				return;
			} else {
				flags &= ~0xc00;
				state = 7;
				if ((heldKeys & 0x404) != 0)
					stateStep = 1;
				else {
					stateStep = 3;
					params[2] = posY;
					// This is the same jump setup as case 2 in updateLanding. It sets the start Y,
					// params[3] = -128 and a horizontal ±2304 by facing, so keep both in step.
					params[3] = -128;
					params[4] = (flags & 0x1) == 0 ? 2304 : -2304;
					params[18] = 0;
				}
				// This runs the new state in the same tick.
				updateLanding();
			}
			break;
		default:
			break;
		}
	}

	private void updateLanding() {
		flags &= ~0xc00;
		setAnimation(8 + stateStep);
		int tileX = posX + 2048 >> 12;
		int tileY = posY >> 12;
		if (stateStep == 4 && animFrame == 2) {
			// 999 is a sentinel meaning no clear path was found.
			int jumpDir = 999;
			if ((flags & 0x1) != 0) {
				if (isClearPath(tileX - 1, tileX - 2, tileY + 1, tileY))
					jumpDir = -1;
				else if (isClearPath(tileX + 0, tileX - 1, tileY + 1, tileY))
					jumpDir = -2;
			} else if (isClearPath(tileX + 0, tileX + 1, tileY + 1, tileY))
				jumpDir = 1;
			else if (isClearPath(tileX - 1, tileX + 0, tileY + 1, tileY))
				jumpDir = 2;
			if (jumpDir != 999) {
				// Subtraction binds before the shift, so this is (tileX - jumpDir) << 12. For
				// example, 10 - (-1) gives 11 << 12 = 45056.
				posX = tileX - jumpDir << 12;
				state = 9;
				stateStep = 0;
				updateClimb();
				updateFrame();
				return;
			}
			setScrollSpeed(10);
		}
		// This is sampled before any stateStep change below, so it refers to the frame chosen
		// above.
		boolean onGround = isAnimationFinished();
		int frontX;
		if ((flags & 0x1) != 0)
			frontX = tileX - 3;
		else
			frontX = tileX + 2;
		if ((flags & 0x1) != 0) {
			if (stateStep == 0 && isClearPath(frontX - 1, frontX - 0, tileY - 4, tileY - 5)) {
				// This places the actor 3840 units (0.9375 tile) into the row. The stateStep 1
				// branch adds one more tile.
				posY = (tileY << 12) + 3840;
				state = 8;
				stateStep = 1;
				flags &= 0xfdffffff;
				return;
			}
			if (stateStep == 1 && isClearPath(frontX - 0, frontX + 1, tileY - 3, tileY - 4)) {
				posY = (tileY << 12) + 4096 + 3840;
				state = 8;
				stateStep = 1;
				updateSlide();
				return;
			}
		} else {
			if (stateStep == 0 && isClearPath(frontX + 0, frontX - 1, tileY - 4, tileY - 5)) {
				posY = (tileY << 12) + 3840;
				state = 8;
				stateStep = 1;
				flags &= 0xfdffffff;
				return;
			}
			if (stateStep == 1 && isClearPath(frontX - 0, frontX - 1, tileY - 3, tileY - 4)) {
				posY = (tileY << 12) + 4096 + 3840;
				state = 8;
				stateStep = 1;
				updateSlide();
				return;
			}
		}
		if (stateStep != 4 && tryClimb(false))
			return;
		if (isSolidColumn(posX, posY)) {
			state = 15;
			// With levelType 0, the grab starts in stateStep 3, and params[21] = 1 lets up also
			// count as continuing.
			if (levelType == 0) {
				stateStep = 3;
				params[21] = 1;
			} else
				stateStep = 1;
			updateGrab();
			return;
		}
		if (isSolid(frontX, tileY) || isSolid(frontX, tileY - 1)) {
			posX = tileX << 12;
			if (!tryFall()) {
				setAnimation(3);
				state = 4;
				stateStep = 0;
			}
			return;
		}
		// stateStep values 0 to 2 advance only when the current animation has ended.
		if (onGround) {
			switch (stateStep) {
			case 0:
				stateStep = 1;
				break;
			case 1:
				stateStep = 2;
				break;
			case 2:
				stateStep = 3;
				params[2] = posY;
				params[3] = -128;
				params[4] = (flags & 0x1) == 0 ? 2304 : -2304;
				params[18] = 0;
				break;
			case 3:
				posX += stepVar(4, 0, (flags & 0x1) == 0 ? -128 : 128);
				posY += stepVar(3, 2048, 128);
				// 9984 is added before the shift, which probes 2.4375 tiles below.
				int probeY = posY + 9984 >> 12;
				int probeX = posX + ((flags & 0x1) != 0 ? -9728 : 5632);
				if (isRowClear(probeX, probeY) || isRowClear(probeX, (posY >> 12) + 1))
					checkEdgeTurn();
				else if (Math.abs(params[4]) < 1280) {
					params[4] = 0;
					state = 1;
					updateWalk();
				} else if (params[18] > 3)
					flags |= 0x800;
				break;
			case 4:
				if (actorHealth <= 0)
					state = 3;
				else if (!checkGroundDrop()) {
					state = 4;
					stateStep = 0;
					params[22] = (flags & 0x1) == 0 ? 1536 : -1536;
				}
				break;
			default:
				break;
			}
		}
	}

	private void updateSlide() {
		flags &= ~0xc;
		setAnimation(14 + stateStep);
		if (isAnimationFinished())
			stateStep++;
		if (stateStep == 3) {
			state = 4;
			stateStep = 0;
		}
	}

	private void updateClimb() {
		flags |= 0x800;
		flags &= ~0x40c;
		if (stateStep == 0) {
			setAnimation(32);
			if (isAnimationFinished())
				stateStep = 1;
		} else {
			setAnimation(33);
			if ((pressedKeys & 0x404) != 0 || isPressedDirection(false)) {
				flags ^= 0x1;
				flags &= ~0xc00;
				setStateWithVars(34, 4, 0);
			} else if ((pressedKeys & 0x900) != 0 || isPressedOpposite(false)) {
				flags &= ~0xc00;
				flags ^= 0x1;
				// Facing is flipped to try climbing the other way. If that fails, facing is
				// restored and the actor drops 1.5 tiles down and 1.25 tiles forward, with fall
				// data reset.
				if (!tryClimb(true)) {
					flags ^= 0x1;
					posX += (flags & 0x1) == 0 ? 5120 : -5120;
					posY += 6144;
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
					params[18] = 0;
					state = 1;
					updateWalk();
				}
			}
		}
	}

	private void updateWallHang() {
		flags &= ~0xc;
		// This snaps within the tile, to 0.25 tile facing right or 0.75 tile facing left. For
		// example, 0x5A00 facing right gives 0x5400.
		posX = (posX & 0xfffff000) + ((flags & 0x1) == 0 ? 1024 : 3072);
		int tileX = posX >> 12;
		int tileY = posY >> 12;
		// This is false only when all three tiles above are type 4.
		boolean holeFree = getTileAt(tileX, tileY - 1) != 4 || getTileAt(tileX, tileY - 2) != 4
				|| getTileAt(tileX, tileY - 3) != 4;
		if ((heldKeys & 0x404) != 0) {
			flags |= 0x400;
			flags &= ~0x800;
			if (!holeFree)
				setAnimation(26);
			params[3] = 0;
		} else if ((heldKeys & 0x900) != 0) {
			flags |= 0x800;
			flags &= ~0x400;
			setAnimation(28);
			params[3] = 0;
		} else {
			if (isInputActive(false, flags ^ 0x1)) {
				posY += 5888;
				posX = (posX & 0xfffff000) + 2048;
				flags ^= 0x1;
				flags &= ~0xc00;
				state = 7;
				stateStep = 1;
				updateLanding();
				return;
			}
			// && binds first, so with animation 26 or 28 this waits for the animation to end.
			if (animation != 26 && animation != 28 || isAnimationFinished()) {
				setAnimation(27);
				if (stateTimer <= 0) {
					flags &= ~0x400;
					flags |= 0x800;
					posY += stepVar(3, 0x800, 64);
					// tileY is refreshed so the ledge and wall checks below use the new row. posX
					// is unchanged here.
					tileY = posY >> 12;
				}
			}
		}
		int nearX = tileX;
		int farX = tileX;
		if ((flags & 0x1) == 0) {
			nearX--;
			farX -= 2;
		} else {
			nearX++;
			farX += 2;
		}
		if ((heldKeys & 0x404) != 0 && isClearPath(tileX, nearX, tileY - 3, tileY - 4)) {
			posX = farX << 12;
			posY = (tileY << 12) + 4096 + 3840;
			state = 8;
			stateStep = 1;
			flags &= ~0xc00;
			updateSlide();
			return;
		}
		if (holeFree && animation != 28) {
			setAnimation(27);
			return;
		}
		if (getTileAt(tileX, tileY) != 4) {
			if ((flags & 0x1) == 0)
				posX -= 4096;
			else
				posX += 2048;
			posY += 10240;
			if (!tryFall()) {
				params[2] = posY;
				snapToGround();
				checkEdgeTurn();
			}
			flags &= ~0xc00;
		}
	}

	private void updateAction(int action) {
		params[22] = 0;
		switch (action) {
		case 1:
			setScrollSpeed(20);
			snapToGround();
			setAttack(41, 8);
			break;
		case 2:
			if (state == 7) {
				// posX is shifted temporarily to ground-snap at the probe column, then restored,
				// so only posY changes.
				int offset = (flags & 0x1) == 0 ? 5632 : -9728;
				posX += offset;
				snapToGround();
				posX -= offset;
				posY -= 5888;
				stateStep = 4;
				break;
			}
			setScrollSpeed(10);
			if (actorHealth > 0) {
				setStateWithVars(1, 4, 0);
				break;
			}
			setAttack(41, 8);
			break;
		case 6:
			if (!tryFall())
				if (actorHealth <= 0)
					setAttack(2, 8);
				else {
					setStateWithVars(53, 4, 0);
					playSound(6);
				}
			break;
		case 7:
			if (!tryFall()) {
				if (actorHealth <= 0)
					setAttack(25, 8);
				else {
					setStateWithVars(25, 4, 0);
				}
				playSound(6);
			}
			break;
		case 13:
			// The inner else pairs with the state test. The last else pairs with the health test.
			if (actorHealth <= 0)
				if (state == 4 || state == 5 || state == 6) {
					setAttack(43, 8);
				} else {
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
					params[18] = 0;
					state = 1;
					updateWalk();
				}
			else
				params[8] = 10;
			break;
		case 15:
		case 16:
			if (actorHealth <= 0) {
				if (!tryFall())
					setAttack(2, 8);
				break;
			}
			if (state == 15) {
				int delay;
				if (params[23] > 0) {
					delay = 1;
					params[23] = 8;
					params[2] = posY;
					params[3] = 0;
					params[4] = 0;
				} else
					delay = 15;
				setStateWithVars((flags & 0x1) == 0 ? 46 : 46, delay, 0);
				params[3] = 0;
				playSound(6);
			} else if (state != 0) {
				// Action 15 gives 6 or 7 from bit 0 of params[8]. Action 16 gives 0.
				params[8] = action == 15 ? (params[8] & 0x1) + 6 : 0;
				playSound(6);
			}
			break;
		default:
			break;
		}
		if (actorHealth <= 0)
			playSound(-1);
	}

	private void updateMinigameNpc() {
		flags |= 0x2000000;
		if (updateByState())
			return;
		switch (state) {
		case 4:
			if (currentArea == 6)
				drawLayer = 0;
			if (player.posX < posX)
				flags &= ~0x1;
			else
				flags |= 0x1;
			setAnimation(9);
			break;
		case 5:
			drawLayer = 0;
			if (player.posX < posX)
				flags &= ~0x1;
			else
				flags |= 0x1;
			setAnimation(9);
			break;
		case 6:
			drawLayer = 2;
			switch (stateStep) {
			case 0:
				setAnimation(9);
				if (player.state == 13 && player.stateStep == 5)
					stateStep = 1;
				break;
			case 1:
				setAnimation(10);
				if (getTileAt(posX >> 12, posY >> 12) == 3)
					stateStep = 2;
				break;
			case 2:
				setAnimation(14);
				if (getTileAt(posX >> 12, posY >> 12) != 3 && isAnimationFinished()) {
					stateStep = 3;
					stateTimer = 10;
				} else if (player.stateStep == 6)
					state = 8;
				break;
			case 3:
				minigameTimer = -1;
				setAnimation(10);
				break;
			default:
				break;
			}
			break;
		case 8:
			setAnimation(0);
			posY += 768;
			// The actor sinks 768 units per tick until it passes 51968 minus cameraOffsetY, which
			// is 12.6875 tiles.
			if (posY > 51968 - GameCanvas.cameraOffsetY) {
				deathState = 2;
				startLevel(1, 3);
			}
			break;
		}
	}

	private void resolveOverlap(int mode) {
		if (mode == 0)
			return;
		int range = params[22];
		// Overlap means within 2 tiles vertically and under params[22] horizontally.
		boolean inRange = Math.abs(player.posY - posY) < 8192 && Math.abs(posX - player.posX) < range;
		if (inRange) {
			if (player.spriteType == 196608 && player.state == 1) {
				stateTimer = 7;
				state = 7;
				return;
			}
			if (player.spriteType == 458754
					&& (player.state == 1 || player.state == 7 && player.stateStep >= 2 && player.stateStep <= 4)) {
				unregisterUnit(linkedActor);
				stateTimer = 20;
				applyAction(40, 15);
				return;
			}
			// The sign follows the side player is on, so it is pushed away. For example, posX
			// 40000, player at 38000 and range 6000 put player at 34000.
			if (player.posX < posX)
				range = -range;
			// Mode 1 moves player first. If player has no clear space below, mode 2 moves this
			// actor instead. If neither fits, both stay.
			if (mode == 1) {
				int savedX = player.posX;
				player.posX = posX + range;
				if (!player.isClearBelow()) {
					player.posX = savedX;
					mode = 2;
				} else
					player.tryFall();
			}
			if (mode == 2) {
				int savedX = posX;
				posX = player.posX - range;
				if (!isClearBelow()) {
					posX = savedX;
					return;
				}
				tryFall();
			}
		}
	}

	private void updateWander(boolean immediate) {
		// patrols between params[14] and params[15]
		switch (stateStep) {
		case 0:
		case 1:
			if (stateStep == 1)
				flags |= 0x1;
			else
				flags &= ~0x1;
			setAnimation(36);
			if (stateTimer <= 0) {
				// For this spriteType a negative timer keeps it waiting. Case 4 sets -1 timers, so
				// it then stands still indefinitely.
				if (stateTimer != 0 && spriteType == 10027014)
					break;
				if (stateStep == 1) {
					flags &= ~0x1;
					params[6] = 2;
				} else {
					flags |= 0x1;
					params[6] = 3;
				}
				stateStep = 6;
				setAnimation(62);
			}
			break;
		case 2:
			if (posX >= params[15]) {
				stateStep = 0;
				stateTimer = params[17];
				break;
			}
			flags |= 0x4;
			setAnimation(params[20]);
			break;
		case 3:
			if (posX <= params[14]) {
				stateStep = 1;
				stateTimer = params[16];
				break;
			}
			flags |= 0x4;
			setAnimation(params[20]);
			break;
		case 4:
			setAnimation(params[19]);
			// A changed row collapses both patrol bounds to the current x, with timers set to -1.
			if (params[18] != posY) {
				params[14] = posX;
				params[15] = posX;
				params[16] = -1;
				params[17] = -1;
			}
			if (immediate)
				if (posX < params[15]) {
					stateStep = 2;
				} else {
					stateStep = 0;
					stateTimer = params[17];
				}
			else if (posX > params[14]) {
				stateStep = 3;
			} else {
				stateStep = 1;
				stateTimer = params[16];
			}
			break;
		case 6:
			flags |= 0x4;
			setAnimation(params[21]);
			if (isAnimationFinished())
				stateStep = params[6];
			break;
		}
	}

	private void updateAttack() {
		// This is reset every call, to 18 tiles.
		params[29] = 0x12000;
		switch (stateStep) {
		case 0:
			setAnimation(5);
			faceTarget(player);
			if (stateTimer <= 0)
				if (isNear(player, params[29]))
					stateStep = 1;
				else {
					state = 4;
					stateStep = 4;
				}
			break;
		case 1:
			// Within 6 tiles the attack starts at once.
			if (isNear(player, 24576)) {
				state = 6;
				stateStep = 0;
				stateTimer = 1;
			} else if (!isNear(player, this.params[29])) {
				state = 4;
				stateStep = 4;
			} else if (hasFloorAhead(3, 2, true)) {
				flags |= 0x4;
				setAnimation(6);
			} else {
				state = 4;
				stateStep = 4;
			}
			break;
		default:
			break;
		}
	}

	private int getThreatLevel() {
		// skipThreatCheck is consumed, so it suppresses only one check.
		if (skipThreatCheck) {
			skipThreatCheck = false;
			return 0;
		}
		// No threat while player has a linkedActor, has no health, or has animation 21 to 23.
		if (player.linkedActor != null || player.actorHealth <= 0)
			return 0;
		int otherKind = player.animation;
		if (otherKind == 21 || otherKind == 22 || otherKind == 23)
			return 0;
		if (animation == 6 || animation == 4 || otherKind == 14 || otherKind == 15 || otherKind == 16 || otherKind == 32
				|| otherKind == 33 || otherKind == 34 || otherKind == 9 || otherKind == 10 || otherKind == 11
				|| otherKind == 97 || otherKind == 47 || otherKind == 48 || otherKind == 47 || otherKind == 17
				|| otherKind == 49 || otherKind == 47 || otherKind == 85)
			return 2;
		return 1;
	}

	private void updateSpot() {
		int percent = nextPercent();
		if (percent < params[32] && isAhead(player) && hasFloorAhead(2, 1, false)) {
			state = 6;
			stateStep = 2;
		}
	}

	/**
	 * This walks steps tiles in the facing direction, or the opposite when reverse is set. Each
	 * tile needs ground in the row below and height clear tiles above. Then every tile within
	 * ±params[10] of the end position must be ground.
	 */
	private boolean hasFloorAhead(int steps, int height, boolean reverse) {
		int tileX = posX >> 12;
		int dirStep = -1;
		if ((flags & 0x1) == 0)
			dirStep = 1;
		int rowY = (posY >> 12) + 1;
		if (reverse)
			dirStep = -dirStep;
		for (int step = 0; step < steps; step++) {
			// tileX advances before the test, so the first tile checked is the neighbour.
			if (!isGroundTile(tileX += dirStep, rowY))
				return false;
			for (int rise = 1; rise <= height; rise++)
				if (isSolid(tileX, rowY - rise))
					return false;
		}
		int span = steps << 12;
		int endPos = posX + (dirStep == 1 ? span : -span);
		// For example, posX 0x5800 facing right with 3 steps gives endPos 0x8800. With params[10]
		// 0x800 that checks tiles 8 and 9.
		int minTile = endPos - params[10] >> 12;
		int maxTile = endPos + params[10] >> 12;
		for (int tile = minTile; tile <= maxTile; tile++)
			if (!isGroundTile(tile, rowY))
				return false;
		return true;
	}

    /**
     * Only the three grabbers attack, and only while the player holds nothing and is not in state
     * 14. In any other case the attack is abandoned through stateStep 1. Player animation 19 turns
     * the attack into stateStep 2.
     */
    private void attackPlayer(int anim, int hitFrame, int damage, int reaction) {
        int playerAnim = player.animation;
        if (player.linkedActor == null && (this == enemyBehind || this == enemyAhead || this == itemActor) && playerAnim != 0 && player.state != 14) {
            if (playerAnim == 19) {
                stateStep = 2;
                return;
            }
            setAnimation(anim);
            // Land the hit once on the given frame, at most every 40 ticks
            if (animFrame == hitFrame && frameTime == 0 && rectsOverlap(player.bounds, bounds) && nextPlayerHitTick < updateTick) {
                player.applyAction(damage, reaction);
                // nextPlayerHitTick is static, so the 40-tick gap is shared by all three grabbers
                // rather than kept per enemy.
                nextPlayerHitTick = updateTick + 40;
            }
            if (isAnimationFinished()) {
                stateStep = 0;
                stateTimer = 7;
                attackCooldown = 6;
                if (anim == 17) {
                    stateStep = 7;
                }
            }
            return;
        }
        stateStep = 1;
    }

    private void updateEnemy() {
        if ((flags & 0x4000) == 0 && actorHealth > 0) {
            // Bits 30 and 31 are cleared at the start of every update for a living enemy without
            // bit 0x4000. A state that needs them, such as state 8 setting 0x40000000, must set
            // them again each tick.
            flags &= 0x3fffffff;
        }
        if (updateByState()) {
            return;
        }
        if (actorHealth > 0) {
            // params[35] latches, so the reaction to player animation 19 starts once per
            // occurrence. It rearms only after the player leaves that animation.
            if (player.animation == 19) {
                if (params[35] == 0 && hasFloorAhead(2, 1, false)) {
                    faceTarget(player);
                    state = 6;
                    stateStep = 2;
                    params[35] = 1;
                } else {
                    stateTimer = 7;
                }
            } else {
                params[35] = 0;
            }
        }
        switch (state) {
            case 4:
                // 36864 is 9 tiles. Chasing starts inside 9 tiles, but updateCombat raises
                // params[29] to 18 tiles. Combat is dropped only past that, so the enemy does not
                // flicker between approach and combat at the boundary.
                params[29] = 36864;
                if (isNear(player, params[29])) {
                    state = 5;
                    stateStep = 0;
                    stateTimer = 1;
                    return;
                }
                updateWander((flags & 1) == 0);
                resolveOverlap(getThreatLevel());
                return;
            case 5:
                updateAttack();
                return;
            case 7:
                setAnimation(7);
                if (stateTimer <= 0) {
                    if (actorHealth <= 0) {
                        params[12] = 2;
                        state = 3;
                        stateTimer = 100;
                        return;
                    }
                    params[30] = 36864;
                    setStateWithVars(8, 4, 4);
                }
                return;
            case 8:
                flags |= 0x40000004;
                setAnimation(params[33]);
                if (isAnimationFinished() && !tryFall()) {
                    if (actorHealth <= 0) {
                        state = 3;
                        stateTimer = 100;
                        return;
                    }
                    stateTimer = 7;
                    state = 7;
                }
                return;
            case 11:
                actorHealth = 0;
                setAnimation(30);
                if (isAnimationFinished() && !checkPitBelow()) {
                    flags ^= 1;
                    state = 3;
                    stateTimer = 100;
                }
                return;
            case 12:
                flags |= 4;
                setAnimation(params[34]);
                if (isAnimationFinished()) {
                    if (actorHealth <= 0) {
                        if (!tryFall() && !checkPitBelow()) {
                            playSound(7);
                            params[12] = 2;
                            stateTimer = 100;
                            state = 3;
                            return;
                        }
                    } else {
                        state = 6;
                        stateStep = 0;
                        stateTimer = 2;
                    }
                }
                return;
            default:
                resolveOverlap(getThreatLevel());
                if (checkPitBelow()) {
                    return;
                }
                if (tryFall()) {
                    return;
                }
                if (state == 6) {
                    updateCombat();
                }
                return;
        }
    }

    /**
     * Picks the next combat stateStep from distance and a roll against cumulative thresholds.
     * Within 4 tiles it uses params[38] then params[39], and only when attackCooldown has run out.
     * Within 6 tiles it uses params[36] then params[37]. For example, params[38] = 30 and
     * params[39] = 20 give stateStep 5 below 30, and stateStep 2 from 30 to 49 if hasFloorAhead
     * allows it.
     */
    private void chooseAction() {
        faceTarget(player);
        int roll = nextPercent();
        int previousSubState = this.stateStep;
        this.stateStep = 0;
        if (isNear(player, 16384)) {
            if (attackCooldown <= 0) {
                if (roll < params[38]) {
                    this.stateStep = 5;
                } else if (roll < params[38] + params[39] && hasFloorAhead(2, 1, false)) {
                    this.stateStep = 2;
                }
            }
        } else if (isNear(player, 24576)) {
            if (roll < params[36]) {
                this.stateStep = 3;
            } else if (roll < params[36] + params[37] && attackCooldown <= 0) {
                this.stateStep = 4;
            }
        } else {
            if (!isNear(player, params[29])) {
                state = 4;
                this.stateStep = 4;
                return;
            }
            if (roll < params[36] + params[37]) {
                this.stateStep = 3;
            }
        }
        if (previousSubState == this.stateStep) {
            stateTimer = 1;
        }
    }

    private void updateCombat() {
        // 73728 is 18 tiles, and chooseAction uses it as the distance that sends the enemy back to
        // approaching (state 4).
        params[29] = 73728;
        switch (stateStep) {
            case 0:
                if (stateTimer > 0) {
                    setAnimation(22);
                    return;
                }
                chooseAction();
                return;
            case 1:
                stateStep = 0;
                stateTimer = 7;
                break;
            case 2:
                flags |= 4;
                setAnimation(21);
                if (isAnimationFinished()) {
                    stateStep = 0;
                    stateTimer = 7;
                    resolveWallCollision();
                    return;
                }
                break;
            case 3:
                if (hasFloorAhead(1, 1, true)) {
                    flags |= 4;
                    setAnimation(6);
                    chooseAction();
                    return;
                }
                stateStep = 0;
                stateTimer = 7;
                setAnimation(22);
                return;
            case 4:
                attackPlayer(17, 6, 20, 7);
                return;
            case 5:
                attackPlayer(18, 4, 15, 6);
                return;
            case 6:
                setAnimation(11);
                if (animFrame == 2) {
                    player.applyAction(20, -1);
                }
                if (animFrame >= 6) {
                    stateStep = 0;
                    stateTimer = 7;
                    return;
                }
                break;
            case 7:
                setAnimation(22);
                if (isAnimationFinished()) {
                    stateStep = 0;
                    stateTimer = 1;
                    return;
                }
                break;
            case 8:
                setAnimation(31);
                if (isAnimationFinished()) {
                    stateStep = 4;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void reactToHit(int hitType) {
        switch (hitType) {
            case 1:
            case 2:
                setAttack(2, 100);
                break;
            case 9:
            case 10:
                playSound(-1);
                state = 12;
                // Hit types 9 and 10 select animations 27 and 28, which state 12 plays.
                params[34] = 18 + hitType;
                if (player.params[20] == 2) {
                    player.params[14] = 0;
                    player.params[20] = 0;
                    actorHealth = 0;
                }
                break;
            default:
                break;
        }
        if (actorHealth <= 0 && state == 0) {
            setAttack(animation, 100);
        }
    }

    /**
     * Only one child is alive at a time. health counts the children still to spawn, and the
     * spawner removes itself after the last one.
     */
    private void spawnChild() {
        if (state == 1 && (linkedActor == null || linkedActor.state == 3)) {
            linkedActor = new GameCanvas(10027014, 2, posX, posY, params);
            linkedActor.flags |= 0x40004000;
            actorHealth--;
            if (actorHealth == 0) {
                unregisterUnit(this);
            }
        }
    }

    private boolean checkPitBelow() {
        int shift = 0;
        // + binds tighter than >>, so this is (posX + 2048) >> 12, the tile nearest posX + half a
        // tile.
        int column = posX + 2048 >> 12;
        int row = posY >> 12;
        int found = 0;
        if (getTileAt(column + 0, row + 1) == 3) {
            shift++;
            found = 1;
        }
        if (getTileAt(column - 1, row + 1) == 3) {
            shift--;
            found = 1;
        }
        if (found != 0) {
            // (column + shift) << 12. Tile 3 only under column c moves posX to (c + 1) << 12, only
            // under c - 1 moves it to (c - 1) << 12, and under both leaves it at c << 12.
            posX = column + shift << 12;
            state = 8;
            params[33] = 33;
            return true;
        }
        return false;
    }

    /**
     * Keeps state as 1 while inside the watched actor's box. It reports edges in stateStep: 1 on
     * the tick of entry, 2 on the tick of leaving, 0 otherwise. Callers must read stateStep in the
     * same tick.
     */
    private void checkTargetOverlap() {
        GameCanvas watched = this.linkedActor;
        stateStep = 0;
        if (watched.actorHealth > 0 && (watched.linkedActor == null || watched.linkedActor.spriteType == 25 || watched.linkedActor.spriteType == 65568)) {
            watched.computeBounds();
            watched.copyBounds(scratchBounds);
            if (spriteType == 6291467 && params[4] == 600) {
                scratchBounds[0] = watched.posX - 6144;
                scratchBounds[2] = watched.posX + 6144;
            } else if (state == 0) {
                shrinkBounds(8);
            }
            if (rectsOverlap(scratchBounds, bounds)) {
                if (state == 0) {
                    if (params[2] == 1 && spriteType != 6291468) {
                        flags = -1;
                    } else if (spriteType == 6291468) {
                        unregisterUnit(this);
                    }
                    stateStep = 1;
                }
                state = 1;
                return;
            }
            if (state == 1) {
                stateStep = 2;
            }
            state = 0;
            return;
        }
        // A dead or already-held watched actor resets state without the stateStep 2 exit report, so
        // exit handlers do not run on this path.
        state = 0;
    }

    private void updateExitTrigger() {
        if (actorHealth < 0) {
            return;
        }
        checkTargetOverlap();
        if (stateStep == 1) {
            if (actorHealth == 0) {
                if (params[4] != 0) {
                    // Packs the destination as params[4] << 16 | params[5] << 8 | low byte. For
                    // example, params[4] = 2 and params[5] = 3 give 0x020301. params[5] must stay
                    // within 0..255, or it spills into the params[4] bits. The low byte is 10 only
                    // for levelIndex 3 with params 251 and 4; every other exit gets 1.
                    pendingWarp = params[4] << 16 | params[5] << 8 | (currentArea == 3 && params[4] == 251 && params[5] == 4 ? 10 : 1);
                    if (player.spriteType == 458754) {
                        player.state = 14;
                    }
                    return;
                }
            } else {
                if (actorHealth > 0) {
                    // A positive health skips that many entries before the exit fires; it stops at
                    // 0.
                    actorHealth--;
                }
                state = 0;
            }
        }
    }

    private void updateHintZone() {
        if (!menuLocked && params[4] < 0) {
            return;
        }
        checkTargetOverlap();
        if (stateStep == 1) {
            if (params[4] >= 0) {
                setSelection(params[4]);
                if (currentArea == 1 && params[4] == 1) {
                    bonusShown = false;
                }
                // The hint is cleared on leaving, or once stateTimer is 0.
                stateTimer = 50;
                return;
            }
        } else if (stateStep == 2 || stateTimer == 0) {
            if (params[4] >= 0) {
                setSelection(-1);
            }
            if (params[2] == 2) {
                unregisterUnit(this);
            }
        }
    }

    private void updateCheckpointZone() {
        if (player.state == 1) {
            return;
        }
        checkTargetOverlap();
        if (stateStep == 1) {
            boolean facingLeft = false;
            // params[6] of 0 keeps the player's current facing, 1 forces bit 0 set, and any other
            // value clears it.
            if (params[6] == 0) {
                facingLeft = (player.flags & 1) != 0;
            } else if (params[6] == 1) {
                facingLeft = true;
            }
            setCheckpoint(params[4], params[5], facingLeft, params[7]);
        }
    }

    private void updateInfoZone() {
        if (panelState != 4) {
            return;
        }
        if (rectsOverlap(player.bounds, bounds)) {
            // 64260 is 251 << 8 | 4, so the hint stays hidden while the warp packed from params
            // 251 and 4 is pending, whatever its low byte.
            if (state == 0 && params[4] >= 0 && pendingWarp >> 8 != 64260) {
                setSelection(params[4]);
            }
            if (player.isAhead(this)) {
                activeInfoZone = this;
            }
            state = 1;
            return;
        }
        if (state == 1) {
            if (params[4] >= 0) {
                setSelection(-1);
            }
            activeInfoZone = null;
        }
        state = 0;
    }

    private void updateDropper() {
        if (state == 2) {
            if (stateTimer < 0) {
                unregisterUnit(linkedActor);
                state = 0;
                linkedActor = null;
                if (player.actorHealth > 0) {
                    handleCommand(params[8], params[9]);
                    return;
                }
            }
        } else if (state == 1 && pointInRect(player.posX, player.posY, computeBounds()) && stateTimer <= 0) {
            int dropX;
            if (params[4] == 0) {
                // dropPatternIndex is static, so every dropper shares one position in the pattern.
                // Mask 0xb has bits 0, 1 and 3 set, so indices 0..5 take params[6], params[6],
                // params[5], params[6], params[5], params[5].
                if (dropPatternIndex >= 6) {
                    dropPatternIndex = 0;
                }
                // Alternate between the two drop columns in a fixed pattern
                if ((0xb & 1 << dropPatternIndex) == 0) {
                    dropX = params[5] << 8;
                } else {
                    dropX = params[6] << 8;
                }
                dropPatternIndex++;
            } else {
                // Both branches give dropX in posX units, 4096 per tile. A roll of 0
                // lands one tile left of the player and a roll of 50 lands on the player.
                dropX = player.posX + nextPercent() * 8192 / 100 - 4096;
            }
            int[] motion = {0, 0};
            linkedActor = new GameCanvas(9, 5, dropX, 0, motion);
            linkedActor.stateTimer = 15;
            if (params[4] == 1) {
                actorHealth--;
                if (actorHealth == 1) {
                    state = 2;
                    stateTimer = 40;
                    return;
                }
            }
            // Next delay is params[2] plus a share of params[3]. For example, 20 + 50 * 30 / 100 =
            // 35 ticks.
            stateTimer = params[2] + nextPercent() * params[3] / 100;
        }
    }

    private void updateFallingObject() {
        switch (state) {
            case 0:
                flags |= 0x80000000;
                if (stateTimer == 0) {
                    posY = -cameraOffsetY;
                    params[1] = 0;
                    state = 1;
                    return;
                }
                break;
            case 1:
                {
                    setAnimation(0);
                    // Speed grows 512 per tick up to 3072, under one tile (4096). A step therefore
                    // cannot pass through the floor row tested below.
                    int speed = params[1] + 512;
                    if (speed > 3072) {
                        speed = 3072;
                    }
                    params[1] = speed;
                    posY += speed;
                    int column = posX + 2048 >> 12;
                    int row = posY >> 12;
                    if (isPassable(column - 1, row + 1) && isPassable(column, row + 1)) {
                        posY = row << 12;
                        state = 2;
                    }
                    copyBounds(scratchBounds);
                    shrinkBounds(8);
                    // params[0] latches, so one falling object damages the player at most once.
                    if (player.state != 1 && rectsOverlap(scratchBounds, player.bounds) && params[0] == 0 && player.actorHealth > 0) {
                        params[0] = 1;
                        player.applyAction(15, 13);
                        return;
                    }
                    break;
                }
            case 2:
                setAnimation(1);
                if (isAnimationFinished()) {
                    state = 3;
                    return;
                }
                break;
            case 3:
                setAnimation(2);
                if (stateTimer <= 0) {
                    unregisterUnit(this);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Health below 0 removes the actor. Otherwise health is the period between toggles of bit
     * 0x800000. While that bit is set, tryClimbLedge ignores this actor as a blocker.
     */
    private void updateBlinker() {
        if (params != null) {
            posX += params[0];
            posY += params[1];
        }
        if (removeAfterAnimation && isAnimationFinished()) {
            state = 1;
        }
        switch (state) {
            case 0:
                flags &= ~0x800000;
                if (actorHealth < 0) {
                    state = 1;
                    return;
                }
                state = 2;
                stateTimer = actorHealth;
                return;
            case 1:
                unregisterUnit(this);
                state = 3;
                return;
            case 2:
                flags |= 0x800000;
                if (stateTimer < 0) {
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateWaiting() {
        runScript();
        if (isLoadComplete()) {
            if (state != 10) {
                state = 4;
                stateStep = 0;
            }
            if (this == player) {
                partner.state = 4;
            }
        }
    }

    private boolean isEdgeAhead(int reach) {
        if (!isSolid(posX + ((flags & 1) == 0 ? reach : -reach) >> 12, (posY >> 12) + 1)) {
            return true;
        }
        return false;
    }

    private boolean checkHazards() {
        if (climbWall(3)) {
            setAnimation(this == partner ? 110 : 3);
            state = 4;
            stateStep = 0;
            return true;
        }
        if (getTileAt((posX >> 12) + ((flags & 1) == 0 ? 1 : -1), (posY >> 12) + 1) == 7) {
            // Snaps to the centre of the current tile before starting action 119.
            posX = (posX & ~0xfff) + 2048;
            setStateWithVars(119, 4, 0);
            return true;
        }
        if ((flags & 0x100000) == 0 && linkedActor != null && linkedActor.spriteType == 65568) {
            state = 4;
            stateStep = 0;
            return true;
        }
        return tryFall();
    }

    private boolean checkPitEdge() {
        // Runs only when the fraction bits 8..11 of posY are all set, the last sixteenth of a tile
        // (3840..4095).
        if ((posY & 0xf00) != 3840) {
            return false;
        }
        int firstColumn = posX - params[10] >> 12;
        int lastColumn = posX + params[10] >> 12;
        int row = posY >> 12;
        for (int column = firstColumn; column <= lastColumn; column++) {
            if (getTileAt(column, row + 1) == 3) {
                posX = (column << 12) + 2048;
                // 4608 places the actor an eighth of a tile into the row below, inside the pit.
                posY = (row << 12) + 4608;
                applyAction(1000, 7);
                return true;
            }
        }
        return false;
    }

    private void tryClimbOrFall() {
        int reach = params[10] + 2048;
        int column = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int row = posY >> 12;
        if (!tryClimbLedge(true)) {
            if (isBlockedColumn(column, row)) {
                setAnimation(this == partner ? 110 : 3);
                state = 4;
                stateStep = 0;
                return;
            }
            state = 7;
            stateStep = 0;
            updateFall();
        }
        flags &= ~0x100000;
    }

    /**
     * Looks for a ledge one or two rows above the head (posY minus 1.875 tiles). It returns true
     * whenever a ledge exists, even when a blocker prevents both climbing and hanging.
     */
    private boolean tryClimbLedge(boolean allowHigh) {
        int reach = params[10];
        int frontColumn = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int nextColumn = frontColumn + ((flags & 1) == 0 ? 1 : -1);
        int headRow = posY - 7680 >> 12;
        int ledgeHeight = -1;
        if (isClearPath(nextColumn, frontColumn, headRow - 0, headRow - 1)) {
            ledgeHeight = 0;
        } else if (isClearPath(nextColumn, frontColumn, headRow - 1, headRow - 2)) {
            ledgeHeight = 1;
        }
        if (ledgeHeight >= 0) {
            int ledgeRow = headRow - ledgeHeight;
            int blocker = 0;
            int probeX = (frontColumn << 12) + ((flags & 1) == 0 ? 7680 : -3584);
            for (GameCanvas actor = actorLists[0]; actor != null; actor = actor.nextInList[0]) {
                if ((actor.flags & 0x800000) == 0 && actor.actorHealth > 0) {
                    int width;
                    if (actor.spriteType == 851972) {
                        width = 4096;
                    } else {
                        if (actor.spriteType != 65568) {
                            continue;
                        }
                        width = 8192;
                    }
                    int actorRow = actor.posY >> 12;
                    if (Math.abs(probeX - actor.posX) < width && ledgeRow - 1 == actorRow) {
                        blocker = 1;
                        // Being within one tile of the wider actor gives blocker 2, which neither
                        // climbs nor hangs.
                        if (actor.spriteType == 65568 && Math.abs(probeX - actor.posX) < 4096) {
                            blocker = 2;
                        }
                        break;
                    }
                }
            }
            if (blocker == 0) {
                if (ledgeHeight == 0) {
                    posY = (ledgeRow << 12) + 9984;
                    stateStep = 1;
                } else {
                    if (!allowHigh) {
                        return false;
                    }
                    posY = (ledgeRow << 12) + 12032;
                    stateStep = 0;
                }
                state = 8;
                posX = (frontColumn << 12) + 2048;
                updateClimbUp();
            } else if (!allowHigh && blocker == 1) {
                // (frontColumn + 1) << 12 when facing bit 0 is clear, otherwise frontColumn << 12,
                // so the hang point is the near edge of the front tile.
                posX = frontColumn + ((flags & 1) == 0 ? 1 : 0) << 12;
                posY = (ledgeRow << 12) + 5888;
                state = 9;
                updateHang();
            }
            return true;
        }
        return false;
    }

    private void updateFall() {
        setAnimation(25 + stateStep);
        if (stateStep == 3) {
            posX += stepVar(4, 0, (flags & 1) == 0 ? -64 : 64);
            posY += stepVar(3, 2048, 128);
        }
        if (stateStep != 4 && tryClimbLedge(false)) {
            // updatePlayer sets 0x02000000 again at the start of every tick, so this clear holds
            // only for the rest of the current tick.
            flags &= 0xfdffffff;
            linkedActor = null;
            return;
        }
        if (climbWall(2)) {
            linkedActor = null;
            if (stateStep != 4 && tryClimbLedge(false)) {
                flags &= 0xfdffffff;
                return;
            }
            if (!tryFall()) {
                params[2] = posY;
                checkEdgeTurn();
            }
            return;
        }
        if (isAnimationFinished()) {
            switch (stateStep) {
                case 0:
                case 1:
                    break;
                case 2:
                    params[2] = posY;
                    params[3] = -128;
                    params[4] = (flags & 1) == 0 ? 2048 : -2048;
                    break;
                case 3:
                    {
                        int step = (flags & 1) == 0 ? 2048 : -2048;
                        int belowRow = (posY + 2048 >> 12) + 1;
                        if (isRowClear(posX + step, belowRow)) {
                            checkEdgeTurn();
                            return;
                        }
                        // Horizontal speed under 1280 (under a third of a tile) ends the slide and
                        // returns to walking.
                        if (Math.abs(params[4]) < 1280) {
                            params[4] = 0;
                            state = 1;
                            updateWalk();
                            return;
                        }
                        return;
                    }
                case 4:
                    if (checkPitEdge()) {
                        return;
                    }
                    state = 4;
                    stateStep = 0;
                    return;
                default:
                    return;
            }
            stateStep++;
            return;
        }
    }

    private boolean isCrateAt(int column, int otherColumn, int row) {
        for (GameCanvas actor = actorLists[0]; actor != null; actor = actor.nextInList[0]) {
            if (actor.spriteType == 65568) {
                int actorColumn = actor.posX >> 12;
                int actorRow = actor.posY >> 12;
                if (column == actorColumn || otherColumn == actorColumn) {
                    if (row == actorRow) {
                        return true;
                    }
                    // The partner is also blocked by a matching actor one row lower.
                    if (this == partner && row == actorRow - 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean snapToLedge() {
        // While bit 0x100000 is set no snapping happens; tryClimbOrFall clears it.
        if ((flags & 0x100000) != 0) {
            return false;
        }
        int column = posX >> 12;
        int row = posY >> 12;
        if (isClearLanding(column, column - 1, row + 1, row) && !isCrateAt(column - 1, column - 2, row + 3)) {
            posX = (column << 12) + 3840;
            flags &= ~1;
            return true;
        }
        if (isClearLanding(column, column + 1, row + 1, row) && !isCrateAt(column + 1, column + 2, row + 3)) {
            posX = (column << 12) + 256;
            flags |= 1;
            return true;
        }
        return false;
    }

    private void updateClimbUp() {
        if (stateStep == 0) {
            setAnimation(58);
            if (isAnimationFinished()) {
                stateStep = 1;
                return;
            }
        } else if (stateStep == 1) {
            setAnimation(22);
            if (isAnimationFinished()) {
                state = 4;
                stateStep = 0;
                resolveWallCollision();
            }
        }
    }

    private void dropFromLedge() {
        // Drops 1.375 tiles and moves 3/16 of a tile back against the facing direction.
        posY += 5632;
        posX += (flags & 1) == 0 ? -768 : 768;
        if (!tryFall()) {
            setAnimation(this == partner ? 110 : 3);
            state = 4;
            stateStep = 0;
            snapToGround();
        }
    }

    private void updatePlayer() {
        setAnnouncement(-1);
        findNeighbours();
        flags |= 0xc2000000;
        if (updateByState()) {
            return;
        }
        switch (state) {
            case 4:
                updateStand();
                return;
            case 5:
                updatePlayerWalk();
                return;
            case 6:
                updateRun();
                return;
            case 7:
                updateFall();
                return;
            case 8:
                updateClimbUp();
                return;
            case 9:
                updateHang();
                return;
            case 10:
                updatePush();
                return;
            case 12:
                updateHurt();
                return;
            case 13:
                updateWaiting();
                break;
            case 14:
                updateVictory();
                return;
            default:
                break;
        }
    }

    private void updateStand() {
        // On a rope the rope places the hero and followRope takes the keys.
        if ((flags & 0x40000) != 0) {
            setAnimation(34);
            return;
        }
        if (stateStep == 1) {
            // The throw plays out, then the aim pose returns.
            setAnimation(37);
            if (isAnimationFinished()) {
                stateStep = 0;
            }
            return;
        }
        // Standing on the ground again lets the last rope be grabbed once more.
        params[24] = 0;
        if (tryFall()) {
            flags &= ~0x80000;
            return;
        }
        if (checkPitEdge()) {
            return;
        }
        if ((flags & 0x80000) != 0) {
            // Aiming: up and down raise and lower the curve, FIRE throws while no shot is out,
            // and a direction key ends the aim.
            setAnimation(36);
            if ((pressedKeys & 0x404) != 0 && params[27] < 4) {
                params[27]++;
                computeTrajectory(false);
            } else if ((pressedKeys & 0x900) != 0 && params[27] > 0) {
                params[27]--;
                computeTrajectory(false);
            } else if ((pressedKeys & 0x4020) != 0 && params[25] == 0) {
                // The shot takes the aimed curve, params[15..22], as its own params.
                int[] curve = new int[8];
                System.arraycopy(params, 15, curve, 0, 8);
                GameCanvas shot = new GameCanvas(40, -1, curve[0] << 8, curve[1] << 8, curve);
                shot.flags |= flags & 1;
                params[25]++;
                stateStep = 1;
                setAnimation(37);
                return;
            }
            if ((heldKeys & 0x3050) == 0) {
                return;
            }
            flags &= ~0x80000;
        }
        setAnimation(3);
        if ((pressedKeys & 0x4020) != 0) {
            flags |= 0x80000;
            computeTrajectory(false);
            setAnimation(36);
        } else if (isInputActive(false, flags)) {
            tryClimbOrFall();
        } else if ((pressedKeys & 0x900) != 0) {
            // Down at an edge lowers the hero until he hangs from it.
            if (snapToLedge()) {
                setStateWithVars(21, 9, 0);
            }
        } else if (isPressedDirection(true)) {
            flags ^= 1;
            setStateWithVars(117, 4, 0);
        } else if (isPressedOpposite(true)) {
            stateStep = 0;
            if (linkedActor != null && linkedActor.spriteType == 65568 && (flags & 0x100000) == 0) {
                state = 10;
                updatePush();
            } else {
                state = 5;
                updatePlayerWalk();
            }
        }
    }

    private void updatePlayerWalk() {
        if (!isPressedOpposite(true)) {
            state = 4;
            setAnimation(3);
            return;
        }
        // A double tap toward the facing (doubleTapState: 6 right, 4 left) starts running.
        if (doubleTapState == ((flags & 1) == 0 ? 6 : 4)) {
            state = 6;
            updateRun();
            return;
        }
        if (isInputActive(false, flags)) {
            tryClimbOrFall();
            return;
        }
        if (checkHazards() || checkPitEdge()) {
            return;
        }
        // Walking stops at an edge; running, jumping or lowering gets past it.
        if (isEdgeAhead(params[10] + 2048)) {
            state = 4;
            setAnimation(3);
            return;
        }
        setAnimation(6);
    }

    private void updateRun() {
        if (!isPressedOpposite(true)) {
            state = 4;
            stateStep = 0;
            setAnimation(3);
            return;
        }
        if (isInputActive(false, flags)) {
            tryClimbOrFall();
            return;
        }
        if (checkHazards() || checkPitEdge()) {
            return;
        }
        // The long stride of the set (the partner runs with it too).
        setAnimation(112);
    }

    private void updateHang() {
        setAnimation(24);
        if (isInputActive(false, flags)) {
            // The hang is one tile above the low climb's start (tryClimbLedge), so the climb
            // continues from there.
            posY += 4096;
            state = 8;
            stateStep = 1;
            updateClimbUp();
        } else if ((pressedKeys & 0x900) != 0) {
            dropFromLedge();
        }
    }

    private void updatePush() {
        GameCanvas crate = linkedActor;
        if (crate != null && crate.spriteType == 65568) {
            int ahead = (flags & 1) == 0 ? 2048 : -2048;
            if (isPressedOpposite(true) && (crate.state == 4 || crate.state == 5)
                    && !isSolid(crate.posX + ahead >> 12, crate.posY >> 12)) {
                // In state 5 the crate keeps two tiles ahead of the hero (updateChase).
                crate.state = 5;
                crate.linkedActor = this;
                setAnimation(6);
                if (getTileAt(crate.posX >> 12, (crate.posY >> 12) + 1) != 3) {
                    return;
                }
                // Over a pit the crate drops in and fills it (tryFillPit).
                crate.state = 4;
                crate.applyAction(0, 2);
            } else if (crate.state == 5) {
                crate.state = 4;
            }
            crate.linkedActor = null;
            linkedActor = null;
            state = 4;
            stateStep = 0;
            setAnimation(3);
            return;
        }
        // Arms up under the hanging partner: params[26] tells her to drop, and checkEdgeTurn
        // ends this state with the catch when she lands.
        setAnimation(47);
        params[26] = 1;
        if ((partner.state != 9 && partner.state != 1) || (heldKeys & 0x3050) != 0) {
            params[26] = 0;
            state = 4;
            stateStep = 0;
        }
    }

    private void updateHurt() {
        if (actorHealth <= 0) {
            setAttack(23, 8);
            return;
        }
        if (stateStep == 0) {
            stateTimer = 12;
            params[8] = 12;
            stateStep = 1;
        }
        setAnimation(20);
        if (stateTimer < 0 && !tryFall()) {
            state = 4;
            stateStep = 0;
            setAnimation(3);
        }
    }

    private void updateVictory() {
        // The level is over: the hero celebrates and takes no more keys.
        flags &= ~0x80000;
        setAnimation(40);
    }

    /**
     * Fills params[15..22] with the aimed shot in the shot's own layout (kind 40 kind 1): start x
     * and y in 1/256 units one tile ahead of the hand (the shot starts 16 back), stretch, climb
     * (params[27] is the aim 0..4), reach of the drawn aim, bend, kind and progress. When a shot
     * is gone the aim is refreshed only while the hero still aims and has no other shot out.
     */
    private void computeTrajectory(boolean refresh) {
        if (refresh && ((flags & 0x80000) == 0 || params[25] > 0)) {
            return;
        }
        params[15] = (posX >> 8) + ((flags & 1) == 0 ? 16 : -16);
        params[16] = (posY >> 8) - 40;
        params[17] = 256;
        params[18] = 128 + (params[27] << 6);
        params[19] = 112;
        params[20] = 20480;
        params[21] = 1;
        params[22] = 0;
    }

    private void drawAimDots() {
        // One dot per tile along the curve the shot will fly (computeCurve on params[15..20]).
        for (int n = 0; n <= params[19]; n += 16) {
            int x = params[15] + ((flags & 1) == 0 ? n : -n) << 8;
            int y = params[16] + computeCurve(n, 15) << 8;
            fillRectColor(0xffffff, (x + cameraOffsetX) * 11 >> 12, (y + cameraOffsetY) * 11 >> 12, 2, 2);
        }
    }

    private void reactToHeroHit(int reaction) {
        switch(reaction) {
        case 7:
            setAttack(23, 4);
            break;
        case 2:
            if(checkPitEdge()) {
                setAttack(23, 4);
            } else if(actorHealth <= 0) {
                snapToGround();
                setAttack(23, 8);
            } else {
                int yOff = (posY >> 12) + 1;
                if(state == 7) {
                    // Probes half a tile ahead in the facing direction; the shift is undone
                    // afterwards and the actor is raised by half a tile.
                    int dx = (flags & 1) == 0 ? 2048 : -2048;
                    posX += dx;
                    climbWall(2);
                    snapToGround();
                    if(getTileAt(posX >> 12, yOff) == 3) {
                        // Snaps to the centre of the current tile: clearing the low 12 bits gives
                        // the tile start and 2048 is half a tile, e.g. 0x5A00 becomes 0x5800.
                        posX = (posX & 0xfffff000) + 2048;
                    }
                    posX -= dx;
                    posY -= 2048;
                    stateStep = 4;
                } else if(getTileAt(posX >> 12, yOff) == 3) {
                    posX = (posX & 0xfffff000) + 2048;
                    setStateWithVars(1, 4, 0);
                } else {
                    setStateWithVars(1, 4, 0);
                }
            }
            if(this == player && params[11] >= 3) {
                setScrollSpeed(4);
            }
            break;
        case 6:
            if(this == partner) {
                setAttack(23, 8);
            } else if(actorHealth <= 0) {
                boolean fromTrail = (flags & 0x40000) != 0;
                if(fromTrail || state == 7) {
                    if(fromTrail) {
                        // Both ends of the trail link are cleared so neither actor keeps pointing
                        // at the other.
                        flags &= ~0x40000;
                        linkedActor.state = 0;
                        linkedActor.linkedActor = null;
                        linkedActor = null;
                    }
                    params[3] = 0;
                    params[4] = 0;
                    state = 1;
                    updateWalk();
                } else if(linkedActor != null) {
                    linkedActor.state = 4;
                    setAttack(23, 8);
                } else {
                    params[10] = 2048;
                    if(!tryFall()) {
                        setAttack(23, 8);
                    }
                }
            } else {
                if(linkedActor != null) {
                    params[8] = 4;
                }
                if(this == player) {
                    playSound(8);
                }
            }
            break;
        case 1:
            snapToGround();
            setAttack(23, 8);
            setScrollSpeed(4);
            break;
        case 13:
        case 15:
        case 16:
            if(this == player && state >= 4 && state <= 6 && linkedActor == null) {
                state = 12;
                stateStep = 0;
            }
            break;
    }
        // Runs after every event, so any event that leaves the player at zero health reaches
        // playSound(-1).
        if(actorHealth <= 0 && this == player) {
            playSound(-1);
        }
    }

    private void runAiBehavior() {
        // Bits 31, 30 and 25 are set again every tick, so clearing bit 25 below lasts only for the
        // rest of this tick.
        flags |= 0xc2000000;
        if(updateByState()) return;
        switch(state) {
        case 5:
            if(adjustForBlocker()) {
                flags &= 0xfdffffff;
                state = 4;
            } else if(checkHazards())
                ;
            else {
                // 4608 is just over one tile (4096) and 12800 just over three.
                boolean rightOfPlayer = posX - player.posX > 4608;
                boolean leftOfPlayer = player.posX - posX > 4608;
                boolean farRightOfPlayer = posX - player.posX > 12800;
                boolean farLeftOfPlayer = player.posX - posX > 12800;
                if(!isAhead(player)) {
                    flags ^= 1;
                    stateTimer = 8;
                    setStateWithVars(117, 4, 0);
                } else if((farRightOfPlayer || farLeftOfPlayer) && !isEdgeAhead(6144)) {
                    setAnimation(112);
                } else if(rightOfPlayer || leftOfPlayer) {
                    if(isAnimationFinished())
                        setAnimation(111);
                } else if(isAnimationFinished()) {
                    state = 4;
                    stateStep = 0;
                    stateTimer = 8;
                }
            }
            break;
        case 7:
            updateFall();
            break;
        case 8:
            updateClimbUp();
            break;
        case 4:
            // The player counts as below only when at least one tile lower, outside animations 0,
            // 21, 22 and 24, and with bit 20 of this actor clear.
            boolean playerBelow = player.posY - posY >= 4096 && player.animation != 24 && player.animation != 22 && player.animation != 21 && player.animation != 0 && (flags & 1048576) == 0;
            boolean playerFar = Math.abs(posX - player.posX) > 4608;
            if(!tryFall()) {
                if(checkPitEdge()) return;
                checkHazards();
                setAnimation(110);
                if(!isAhead(player)) {
                    flags ^= 1;
                    setStateWithVars(117, 4, 0);
                } else if((playerBelow && !playerFar) || (playerBelow && playerFar && isEdgeAhead(3840))) {
                    if(snapToLedge()) {
                        setStateWithVars(21, 9, 0);
                        stateTimer = 58;
                    }
                } else if(playerBelow && snapToLedge()) {
                    setStateWithVars(21, 9, 0);
                    stateTimer = 58;
                } else if(playerFar) {
                    if(linkedActor != null && linkedActor.spriteType == 65568 && (flags & 1048576) == 0) {
                        if(linkedActor.state == 4) {
                            flags |= 1048576;
                            // Places this actor 7424 behind the target on the side it came from;
                            // bit 20 keeps this branch from running twice.
                            posX = linkedActor.posX + ((flags & 1) == 0 ? -7424 : 7424);
                            setStateWithVars(67, 4, 0);
                        }
                    } else if(isPassingAhead()) {
                        tryClimbOrFall();
                    } else {
                        state = 5;
                    }
                }
            }
            break;
        case 9:
            if(stateStep == 0) {
                int row = posY >> 12;
                int dropDepth = 0;
                // Counts clear-less rows downward from the actor, never past row mapHeight.
                while(row < mapHeight && !isRowClear(posX, row)) {
                    row++;
                    dropDepth++;
                }
                if(dropDepth < 5) dropFromLedge(); else {
                    boolean outsideFirstZone = posX < 202752 || posX > 206848 ||
                                    posY < 58368 || posY > 74752;
                    boolean outsideSecondZone = posX < 125952 || posX > 130048 ||
                                    posY < 58368 || posY > 74752;
                    boolean inDropZone = !outsideFirstZone || !outsideSecondZone;
                    setAnimation(57);
                    if(player.state == 4 && player.stateStep == 0 && (player.flags & 917504) == 0 &&
                                    player.isAhead(this) && !isAhead(player) && Math.abs(player.posX - posX) < 8192 &&
                                    player.posY - posY == (dropDepth << 12) - 2048) {
                        stateStep = 1;
                        player.params[26] = 0;
                        // The player is placed 3840 on the side opposite the actor's facing.
                        player.posX = posX + (((flags & 1) == 0 ? -1 : 1) * 3840);
                        player.setStateWithVars(46, 10, 0);
                        setSelection(-1);
                    } else {
                        if(!inDropZone && player.posY < posY) {
                            state = 8;
                            stateStep = 1;
                            posY += 4096;
                            updateClimbUp();
                        }
                        if(inDropZone && hintId == -1)
                            setSelection(2);
                    }
                }
            } else if(stateStep == 1 && (stateTimer < 0 || player.params[26] == 1) && player.params[26] == 1)
                dropFromLedge();
            break;
        case 10:
            setAnimation(110);
            break;
        case 11:
            updateWaiting();
            break;
    }
    }

    private boolean isPassingAhead() {
        // The look-ahead is params[10] plus half a tile.
        int reach = params[10] + 1536 + 512;
        int nearColumn;
        int farColumn;
        if((flags & 1) == 0) {
            nearColumn = posX + reach >> 12;
            farColumn = posX + 12800 >> 12;
        } else {
            nearColumn = posX - reach >> 12;
            farColumn = posX - 12800 >> 12;
        }
        // True when the tile below the near column is not type 2 but the one 12800 ahead is, or
        // when the near column is blocked.
        if(getTileAt(nearColumn, (posY >> 12) + 1) != 2 && getTileAt(farColumn, (posY >> 12) + 1) == 2) return true;
        if(isBlockedColumn(nearColumn, posY >> 12)) return true;
        return false;
    }

    private boolean adjustForBlocker() {
        if((flags & 1048576) != 0) return false;
        int reach = params[10] + 1536;
        int column = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        if(getTileAt(column, (posY >> 12) + 1) != 2) {
            // Leaves the probe point 256 short of the blocking column: facing right it lands at
            // reach + 256 before the column start, facing left at reach + 256 past its far edge
            // (4096 + 256 = 4352).
            posX = (column << 12) + ((flags & 1) == 0 ? -reach - 256 : reach + 4352);
            return true;
        }
        return false;
    }

    private void updateState() {
        if(actorHealth <= 0) {
            if(params[28] > 0) {
                handleCommand(params[28], params[29]);
                params[28] = -1;
            }
            if(linkedActor != null) {
                unregisterUnit(linkedActor);
            }
        }
        if(updateByState()) return;
        switch(state) {
        case 12:
            updateThrow();
            break;
        case 11:
            updateHelper();
            break;
        case 10:
            if(isPlayerNear()) {
                spawnHelper();
            } else {
                updateWander((flags & 1) == 0);
                updateSignal();
            }
            break;
    }
    }

    private void updateSignal() {
        int signal;
        if(state == 13 || player.state == 8 || player.actorHealth <= 0) {
            signal = 0;
        } else if(player.animation == 21 || player.animation == 24) {
            signal = 2;
        } else {
            signal = 1;
        }
        setAnnouncement(signal);
    }

    private boolean isPlayerNear() {
        if((flags & 4096) != 0) {
            if(currentArea == 1) {
                faceTarget(player);
            }
            // The player is lowered two tiles for the range test when in state 9 and restored
            // before returning, so the probe never moves the player.
            int savedY = player.posY;
            if(player.state == 9) {
                player.posY += 8192;
            }
            boolean near = isNear(player, 24576) || isNear(partner, 24576);
            player.posY = savedY;
            return near;
        }
        return false;
    }

    private void spawnHelper() {
        // The previous shadow is released before the new one replaces linkedActor.
        unregisterUnit(linkedActor);
        setAnimation(3);
        linkedActor = spawnShadow(64, this);
        stateTimer = 2;
        state = 11;
        stateStep = 0;
    }

    private void spawnDecoy() {
        unregisterUnit(linkedActor);
        linkedActor = spawnShadow(60, this);
        stateTimer = 2;
        state = 11;
        stateStep = 1;
    }

    private void updateHelper() {
        setAnimation(3);
        if(stateStep == 1) {
            if(isPlayerNear()) spawnHelper();
        } else if(stateStep == 0 && !isPlayerNear()) spawnDecoy();
        if(stateTimer < 0) {
            if(stateStep == 0) {
                state = 12;
                stateStep = 0;
                stateTimer = 1;
            } else {
                state = 10;
                stateStep = 4;
            }
            unregisterUnit(linkedActor);
            linkedActor = null;
        }
        updateSignal();
    }

    private void updateThrow() {
        switch(stateStep) {
        case 0:
            setAnimation(108);
            if(!isPlayerNear()) {
                state = 10;
                stateStep = 4;
            }
            if(stateTimer <= 0) stateStep = 1;
            break;
        case 1:
            setAnimation(37);
            if(animFrame == 6 && frameTime == 0) {
                // Works in 1/256 units: the shot starts 24 ahead in the facing direction and 23
                // up, and the low 8 bits of the position are dropped.
                int shotX = (posX >> 8) + ((flags & 1) != 0 ? -24 : 24);
                int shotY = (posY >> 8) - 23;
                // Integer division gives 71234, used as the curve's divisor in computeCurve.
                int shotCurve = 1638400 / 23;
                int[] shotParams = new int[] {shotX, shotY, 256, 0, 112, shotCurve, 0, 0};
                GameCanvas shot = new GameCanvas(40, 15, shotX << 8, shotY << 8, shotParams);
                // The shot inherits only the facing bit.
                shot.flags = shot.flags | (flags & 1);
                shot.setAnimation(38);
            }
            if(isAnimationFinished()) {
                state = 12;
                stateStep = 0;
                stateTimer = 20;
            }
            break;
    }
        updateSignal();
    }

    private void onCrash(int reaction) {
        // Events 1 and 2 are non-lethal; any other value kills the actor.
        if(reaction == 2 || reaction == 1) {
            setAttack(1, 100);
        } else {
            actorHealth = 0;
            setAttack(23, 100);
            playSound(9);
        }
    }

    private void advanceAlongPath(int step) {
        params[7] += step;
        int offset = params[7];
        if((flags & 1) == 0) {
            offset = -offset;
        }
        // Addition binds tighter than the shift, so the sum is scaled by 256; a clear facing bit 1
        // mirrors the path offset.
        posX = params[0] + offset << 8;
        // params[2] is the divisor here, so a path actor needs it nonzero.
        posY = params[1] + (params[7] * params[3]) / params[2] << 8;
    }

    // Vertical offset on a parabola described by params[base + 2 .. base + 5].
    private int computeCurve(int distance, int base) {
        int scaled = distance << 8;
        int stretched = scaled * params[base + 2] >> 8;
        // The shift applies to the whole difference. With the shot's params {.., 256, 0, ..,
        // 71234} and distance = 160: scaled = stretched = 40960, 40960² / 71234 = 23552, and
        // 23552 >> 8 = 92. The square fits in an int only while stretched stays at or below 46340.
        return stretched * stretched / params[base + 5] - scaled * params[base + 3] / params[base + 2] >> 8;
    }

    private void advanceAlongCurve(int step) {
        params[7] += step;
        posX = params[0] + ((flags & 1) == 0 ? params[7] : -params[7]) << 8;
        posY = params[1] + computeCurve(params[7], 0) << 8;
    }

    private boolean tryHit(GameCanvas target, int damage, int reaction) {
        if(target != null) {
            if(target.actorHealth > 0) {
                computeBounds();
                target.copyBounds(scratchBounds);
                if(rectsOverlap(bounds, scratchBounds)) {
                    // A negative damage skips applyAction, so the hit only removes this
                    // projectile.
                    if(damage >= 0) {
                        target.applyAction(damage, reaction);
                    }
                    unregisterUnit(this);
                    // Removing a params[6] == 1 projectile lowers player.params[25] and recomputes
                    // the trajectory, the same as when it leaves the play area.
                    if(params[6] == 1) {
                        --player.params[25];
                        player.computeTrajectory(true);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Sweeps the projectile from (previousX, previousY) to its current position and tests it against active actors.
    private void notifyNeighbors(boolean groundShot, int previousX, int previousY) {
        int startX = posX;
        int startY = posY;

        GameCanvas actor = actorLists[0];
        while(actor != null) {
            if((actor.flags & 8388608) == 0) {
                if((actor.flags & 1073741824) != 0 || (actor.flags & 4096) != 0) {
                    int step;
                    if(groundShot) {
                        if(actor.spriteType == 458754 || actor.spriteType == 327683) {
                            for(step = 0; step <= 2; ++step) {
                                // Samples three points from the previous position (step 0) to the
                                // current one (step 2) so an actor lying between two frames is
                                // still hit; posX and posY are left at the sampled point.
                                posX = (startX * step + previousX * (2 - step)) / 2;
                                posY = (startY * step + previousY * (2 - step)) / 2;
                                // tryHit has already unregistered this projectile on a hit, so the
                                // sweep must stop.
                                if(tryHit(actor, 50, 6)) return;
                            }
                        }
                    } else if(actor.spriteType == 851972) {
                        step = 0;
                        while(step <= 4) {
                            posX = (startX * step + previousX * (4 - step)) / 4;
                            posY = (startY * step + previousY * (4 - step)) / 4;
                            if(tryHit(actor, 17, 6)) {
                                return;
                            }

                            ++step;
                        }
                    }
                    if((actor.spriteType == 29 || actor.spriteType == 37 || actor.spriteType == 65568) && tryHit(actor, -1, -1)) {
                        return;
                    }
                }
            }

            actor = actor.nextInList[0];
        }

    }

    private void updateMovement() {
        if(isSolid(posX >> 12, posY >> 12) || (flags & 8192) == 0 ||
                        params[1] << 8 < posY && isSolid(posX >> 12, (posY >> 12) - 1)) {
            unregisterUnit(this);
            if(params[6] == 1) {
                --player.params[25];
                player.computeTrajectory(true);
                return;
            }
            return;
        }
        switch(params[6]) {
        case 3:
            advanceAlongPath(7);
            tryHit(player, 1, 16);
            break;
        case 1:
            int oldX = posX;
            int oldY = posY;
            advanceAlongCurve(16);
            // A vertical change of 2 or less counts as level flight; bit 1 is set only while
            // descending.
            if(Math.abs(oldY - posY) <= 2) {
                animFrame = 0;
                flags &= 0xfffffffd;
            } else if(oldY < posY) {
                animFrame = 1;
                flags |= 2;
            } else {
                animFrame = 1;
                flags &= 0xfffffffd;
            }
            notifyNeighbors(false, oldX, oldY);
            break;
        case 0:
            // Start and target are the same point here, so all three ground samples test one
            // position.
            notifyNeighbors(true, posX, posY);
            advanceAlongCurve(8);
            break;
    }
    }

    private void updateRope() {
        int angularSpeed = params[2];
        int angle = params[3];
        if(angularSpeed != 0 || angle != 0) {
            angle += angularSpeed << 1;
            angularSpeed -= sineOf(90 - (angle >> 8)) << 1;
            if(params[6] == 1) {
                int previousSubState = stateStep;
                stateStep = angle > 0 ? 1 : -1;
                if(previousSubState != stateStep) {
                    // Crossing the centre damps the swing speed by an eighth, e.g. 1280 becomes
                    // 1120.
                    angularSpeed -= angularSpeed >> 3;
                }
            }
        }
        // The locals are written back before followRope and read again after it, so any change
        // made there is not overwritten by stale values.
        if(state == 1) {
            params[2] = angularSpeed;
            params[3] = angle;
            player.followRope();
            angularSpeed = params[2];
            angle = params[3];
        }
        switch(state) {
        case 0: {
            if(player.state != 7 && (player.state != 1 || !player.isAhead(this))) break;
            // player.params[24] and player bit 18, both set below, stop the player from
            // reattaching to the same rope at once.
            if(player.params[24] == unitNumber || (player.flags & 262144) != 0 || player.actorHealth <= 0)
                break;
            int slot = findAttachSlot();
            if(slot < 0) break;
            // A slot of 0 is stored as 1, so params[1] is never 0 after this.
            params[1] = slot == 0 ? 1 : slot;
            state = 1;
            player.linkedActor = this;
            if((flags & 4194304) == 0) {
                if(params[1] == 0) {
                    params[1] = 2;
                }
                if(params[6] == 1) {
                    if((player.flags & 1) != 0) {
                        // The extra push of 512 to the angle and 1280 to the speed points away
                        // from the player's facing.
                        angle -= 512;
                        angularSpeed -= 1280;
                    } else {
                        angle += 512;
                        angularSpeed += 1280;
                    }
                }
                params[2] = angularSpeed;
                params[3] = angle;
            }
            hangPlayerOnRope();
            player.flags |= 262144;
            player.state = 4;
            player.stateStep = 0;
            player.params[24] = unitNumber;
            player.setAnimation(34);
            break;
        }
        case 1: 
            hangPlayerOnRope();
            break;
        }
        if(angle < -20480) {
            // The angle is clamped to ±20480, which is ±80 once shifted right by 8 as every caller
            // does; the swing speed is zeroed at the stop.
            angle = -20480;
            angularSpeed = 0;
        }
        if(angle > 20480) {
            angle = 20480;
            angularSpeed = 0;
        }
        // Only values 0..127 pass this mask; a negative angle or speed keeps its high bits, so the
        // snap to rest happens from the positive side only.
        if((angle & ~0x7f) == 0 && (angularSpeed & ~0x7f) == 0) {
            angularSpeed = 0;
            angle = 0;
        }
        params[2] = angularSpeed;
        params[3] = angle;
    }

    private void hangPlayerOnRope() {
        // Each segment is 2234 long; with params[1] = 4 the grip point is 8936 from the anchor and
        // the player hangs 10240 below it.
        int ropeLength = params[1] * 2234;
        int angle = params[3] >> 8;
        int offsetX = ropeLength * sineOf(90 - angle) >> 8;
        int ropeOffsetY = ropeLength * sineOf(angle) >> 8;
        player.posX = posX + offsetX;
        player.posY = posY + ropeOffsetY + 10240;
    }

    private void followRope() {
        GameCanvas rope = linkedActor;
        // Left and right pump the swing, each only while the rope already swings that way. 128
        // is the least speed that updateRope does not snap back to rest.
        if ((rope.flags & 0x400000) == 0) {
            if ((heldKeys & 0x1010) != 0) {
                flags |= 1;
                if (rope.params[2] <= 0) {
                    rope.params[2] -= 128;
                }
            } else if ((heldKeys & 0x2040) != 0) {
                flags &= ~1;
                if (rope.params[2] >= 0) {
                    rope.params[2] += 128;
                }
            }
        }
        boolean jump = (pressedKeys & 0x4424) != 0;
        if (!jump && (pressedKeys & 0x900) == 0) {
            return;
        }
        // Letting go clears both ends of the link. params[24] still names this rope, so it does
        // not catch the hero again at once.
        flags &= ~0x40000;
        rope.state = 0;
        linkedActor = null;
        params[2] = posY;
        params[3] = 0;
        params[4] = 0;
        if (!jump) {
            state = 1;
            return;
        }
        // The jump takes the grip point's speed: the angle moves speed * 2 / 256 degrees a tick,
        // which is speed / 7334 radians.
        int length = rope.params[1] * 2234;
        int angle = rope.params[3] >> 8;
        int speedX = (length * sineOf(angle) >> 8) * rope.params[2] / 7334;
        int speedY = -(length * sineOf(90 - angle) >> 8) * rope.params[2] / 7334;
        if (speedX > 512) {
            flags &= ~1;
        } else if (speedX < -512) {
            flags |= 1;
        }
        speedX = Math.min(Math.max(Math.abs(speedX), 1024), 2048);
        params[4] = (flags & 1) == 0 ? speedX : -speedX;
        params[3] = Math.min(Math.max(speedY, -1536), -128);
        state = 7;
        stateStep = 3;
    }

    // Returns the even segment index where the player touches the rope, or -1.
    private int findAttachSlot() {
        GameCanvas climber;
        if((climber = player).posY < posY + 4096) {
            return -1;
        }
        int reach = 2234 * params[0];
        if(climber.posX > posX + reach) {
            return -1;
        }
        if(climber.posX < posX - reach) {
            return -1;
        }
        if(climber.posY > posY + reach + 12288) {
            return -1;
        }
        // A rope needs at least four segments to be grabbed.
        if(params[0] < 4) {
            return -1;
        }
        climber.computeBounds();
        climber.copyBounds(scratchBounds);
        if((flags & 4194304) != 0) {
            // The probe box is cut off two tiles above the climber.
            if(scratchBounds[1] < climber.posY - 8192) {
                scratchBounds[1] = climber.posY - 8192;
            }
            if(climber.state == 7) {
                scratchBounds[0] = climber.posX - 1024;
                scratchBounds[2] = climber.posX + 1024;
            }
        }
        int angle = params[3] >> 8;
        int stepX = 2234 * sineOf(90 - angle) >> 8;
        int stepY = 2234 * sineOf(angle) >> 8;
        int hitIndex = -1;
        bounds[1] = posY;
        bounds[3] = posY + stepY;
        for(int segment = 0; segment < params[1]; ++segment) {
            if(stepX > 0) {
                bounds[0] = posX + segment * stepX - 1024;
                bounds[2] = posX + segment * stepX + stepX + 1024;
            } else {
                bounds[0] = posX + segment * stepX + stepX - 1024;
                bounds[2] = posX + segment * stepX + 1024;
            }

            if(rectsOverlap(scratchBounds, bounds)) {
                hitIndex = segment;
                break;
            }

            bounds[1] += stepY;
            bounds[3] += stepY;
        }

        if(hitIndex == -1) {
            int offset = stepX * params[1];
            if(stepX > 0) {
                bounds[0] = posX + offset - 1024;
                bounds[2] = posX + offset + stepX + 1024;
            } else {
                bounds[0] = posX + offset + stepX - 1024;
                bounds[2] = posX + offset + 1024;
            }

            for(int segment = params[1]; segment < params[0]; ++segment) {
                bounds[1] = posY + segment * stepY;
                bounds[3] = posY + segment * stepY + stepY;
                if(rectsOverlap(scratchBounds, bounds)) {
                    hitIndex = segment;
                    break;
                }
            }
        }
        // The segment loops used bounds as scratch space, so it is rebuilt here before either
        // return.
        computeBounds();
        if(hitIndex == -1) return -1;
        // The result is clamped to four segments short of the rope end and rounded down to an even
        // index, e.g. a hit on segment 7 of 12 returns 6.
        if(hitIndex > params[0] - 4) hitIndex = params[0] - 4;
        return hitIndex & 65534;
    }

    private void drawRope() {
        // Scales the 1/256 position by 11/16, e.g. 160 becomes 110.
        int x = (posX >> 8) * 11 >> 4;
        x += (cameraOffsetX >> 8) * 11 >> 4;
        int y = posY + cameraOffsetY;
        if((flags & 4194304) != 0) {
            int count = params[0];
            for(int i = 1; i <= count; ++i) {
                int py = y * 11 >> 12;
                // Drawing stops once a segment is below 140; segments far above are skipped but
                // still advance y.
                if(py > 140) return;
                if(py > -4468) {
                    drawFrame(spriteSet, 4, x, py, 0, 0, 0);
                }
                y += 2234;
            }
            y *= 11;
            int dy = y >> 12;
            drawFrame(spriteSet, 10, x, dy, 0, 0, 0);
        } else {
            y = y * 11 >> 12;
            int angle = params[3];
            int stepX = 24574 * sineOf(90 - (angle >> 8)) >> 12;
            int stepY = 24574 * sineOf(angle >> 8) >> 12;
            // Maps the angle to a frame 0..8: 23040 + 2880 recentres the ±20480 range and 5760 is
            // one step, so angle 0 gives 25920 / 5760 = 4, the frame also used for the hanging
            // segments.
            int rot = (angle + 23040 + 2880) / 5760;
            int major = params[1];
            int total = params[0];
            int dx = x << 8;
            int dy = y << 8;
            // With no horizontal step all segments hang straight, and only the first uses the
            // angled frame.
            if(stepX == 0) major = 1;
            for(int i = 1; i <= major; ++i) {
                drawFrame(spriteSet, rot, dx >> 8, dy >> 8, 0, 0, 0);
                dx += stepX;
                dy += stepY;
            }
            x = dx >> 8;
            y = dy >> 8;
            for(int i = major + 1; i <= total; ++i) {
                drawFrame(spriteSet, 4, x, y, 0, 0, 0);
                // Hanging segments are drawn 5 apart.
                y += 5;
            }
        }
    }

    private void updateAi() {
        if (player.posX < posX) {
            drawLayer = 0;
        } else {

            drawLayer = 2;
            
        }

        if (state != 2) {
            // Reach is 1 << 12 + 1 << 10 = 5120 units, a tile and a quarter.
            pushActor(player, ((1 << 12) + (1 << 10)));
            pushActor(partner, ((1 << 12) + (1 << 10)));
        }

        if (state == 3) {
            if (isAnimationFinished() == true) {
                state = stateStep;
            }
        } else {
            setAnimation(state);
        }
    }

    private boolean pushActor(GameCanvas targetObject, int distance) {
        if (targetObject == null || targetObject.actorHealth <= 0) {
            return false;
        }
        int moveAmount = distance;
        int[] actorBB;
        targetObject.computeBounds();
        actorBB = targetObject.bounds;
        computeBounds();
        int[] thisBB;
        copyBounds(scratchBounds);
        thisBB = scratchBounds;
        if (spriteType == 65568) {
            if ((targetObject.flags & (1 << 20)) != 0) {
                return false;
            }
            // An actor standing inside this object's box while in state 1, or in state 7 with a
            // non-zero stateStep, is attached to it. Bit 20 marks it as attached, it is set one
            // tile higher, and both objects point at each other. This counts as no push.
            if ((targetObject.state == 1 || (targetObject.state == 7 && targetObject.stateStep != 0)) && pointInRect(targetObject.posX, targetObject.posY, thisBB) == true) {
                targetObject.state = 1;
                targetObject.flags |= 1 << 20;

                targetObject.posY = posY - (1 << 12);
                targetObject.linkedActor = this;
                linkedActor = targetObject;
                targetObject.checkEdgeTurn();
                return false;
            }
            // For type 65568 the box top is raised to 15 pixels above y.
            thisBB[1] = posY - (3840) + 1;
        }

        boolean invert = targetObject.posX < posX;
        if (targetObject.state == 7) {
            if (stateStep == 3 && targetObject.params[4] != 0) {
                invert = targetObject.params[4] > 0;
            }
        }

        // The push box is narrowed by one pixel (256 units) on each side, and the actor's box is
        // reduced to its x column, so only the actor's centre line counts for the overlap.
        thisBB[0] = posX - moveAmount + (1 << 8);
        thisBB[2] = posX + moveAmount - (1 << 8);

        actorBB[0] = targetObject.posX;
        actorBB[2] = targetObject.posX;
        if (invert == true) {
            moveAmount = -moveAmount;
        }
        if (rectsOverlap(scratchBounds, actorBB) == true) {
            // Places the actor exactly distance units away on its own side; with distance 5120 and
            // the actor to the left, actor.x becomes x - 5120.
            targetObject.posX = posX + moveAmount;
            if (targetObject.tryFall() == false) {
                // Clears bit 25 of this object's own flags when the pushed actor does not fall.
                flags &= 0xFDFFFFFF;
                if (targetObject.state == 7) {
                    targetObject.state = 4;
                    targetObject.stateStep = 0;
                    targetObject.setAnimation(3);
                }
            }
            return true;
        }
        return false;
    }

    private void linkNeighbour(GameCanvas targetObject) {
        if (targetObject == null) {
            return;
        }
        if ((targetObject.flags & (1 << 18)) != 0) {
            return;
        }
        int actorDistance = Math.abs(posX - targetObject.posX);
        // Links only an actor that is ahead, less than half a tile away vertically, and one to two
        // tiles away horizontally.
        if (targetObject.isAhead(this) == true
                && Math.abs(posY - targetObject.posY) < (1 << 11)
                && actorDistance <= (1 << 13) && actorDistance >= (1 << 12)) {
            targetObject.linkedActor = this;
            return;
        }
        // Releases the link when the actor is out of range, unless it is attached (bit 20).
        if (targetObject.linkedActor == this && (targetObject.flags & (1 << 20)) == 0) {
            targetObject.linkedActor = null;
        }
    }

    private void updateChase() {
        if (state == 5) {
            setAnimation(0);
            // In state 5 it stands two tiles from its target, on the side given by the target's
            // facing bit.
            posX = linkedActor.posX + ((linkedActor.flags & 1) != 0 ? -(1 << 13) : (1 << 13));
            linkNeighbour(partner);
            return;
        }
        // Snaps x to the centre of its tile column; a tile is 1 << 12 units wide, so 0x3A40
        // becomes 0x3000 + 0x800 = 0x3800.
        posX = (posX & ~0xfff) + (1 << 11);
        if (updateByState() == true) {
            pushActor(player, (1 << 13));
            return;
        }
        if (state == 4) {
            setAnimation(0);
            if (player.animation != 22 && player.animation != 21
                    && player.animation != 24 && player.animation != 109) {
                pushActor(player, (1 << 13));
            }
            linkNeighbour(player);
            if (partner != null
                    && partner.state != 11) {
                pushActor(partner, (3 << 11));
                linkNeighbour(partner);
                return;
            }
        } else {
            // Both names refer to the same array, so the one-pixel raise of the top edge also
            // applies to the player test below.
            int[] thisBB = computeBounds(), actorBB = thisBB;
            thisBB[1] -= (1 << 8);
            posY = params[2];
            if (pointInRect(player.posX, player.posY, actorBB) == true) {
                posY += (1 << 8);
            }
            setAnimation(2);
        }
    }

    private boolean tryFillPit() {
        int tileX = (posX >> 12);
        int tileY = (posY >> 12) + 1;
        // Tile 3 under the object switches it to state 3 and replaces the tile with 7 through the
        // undoable setter, with y saved in args[2].
        if (getTileAt(tileX, tileY) == 3) {
            setStateWithVars(3, 6, 0);
            setTileWithUndo(tileX, tileY, 7);
            params[2] = posY;
            return true;
        }
        return false;
    }

    private boolean findTargetNearby() {
        GameCanvas targetObject = actorLists[0];
        while (targetObject != null) {
            boolean isActor;
            // Candidates are walked in list 0 order and the first match wins. A candidate must
            // have type bit 18 or be type 65568, have bit 23 clear, have bit 30 or bit 12 set, be
            // alive, and be within a quarter tile vertically. An actor in state 7 qualifies only
            // with stateStep 4.
            if (((isActor = (targetObject.spriteType & (1 << 18)) != 0)
                    || targetObject.spriteType == 65568)
                    && (targetObject.flags & (1 << 23)) == 0
                    && ((targetObject.flags & (1 << 30)) != 0 || (targetObject.flags & (1 << 12)) != 0)
                    && targetObject.actorHealth > 0
                    && Math.abs(posY - targetObject.posY) <= (1 << 10)
                    && (isActor == false || targetObject.state != 7 || targetObject.stateStep == 4)) {
                int xRange;
                // Type 65568 targets get half a tile of horizontal slack on each side; other
                // targets must lie strictly inside this object's box.
                if (targetObject.spriteType == 65568) {
                    xRange = (1 << 11);
                } else {
                    xRange = 0;
                }
                if (bounds[0] < (targetObject.posX + xRange)
                        && (targetObject.posX - xRange) < bounds[2]) {
                    linkedActor = targetObject;
                    return true;
                }
            }
            targetObject = targetObject.nextInList[0];
        }
        return false;
    }

    private void updateTargetLock() {
        // When args[2] is -1, the second set of four frames is used.
        int animationOffset = params[2] == -1 ? 4 : 0;

        if (linkedActor != null) {
            if (Math.abs(posY - linkedActor.posY) >= (1 << 11) || bounds[0] >= linkedActor.posX || linkedActor.posX >= bounds[2]) {
                linkedActor = null;
                if (findTargetNearby() == false) {
                    if (params[1] >= 0) {
                        setAnimation(animationOffset + 3);
                        state = 2;
                        stateStep = 0;
                        handleCommand(params[0], params[2]);
                    }
                }
            }
        } else if (findTargetNearby() == true) {
            if (params[1] >= 0) {
                setAnimation(animationOffset + 1);
                state = 2;
                stateStep = 1;
                handleCommand(params[0], params[1]);
                // With a negative args[2], setting args[1] to -1 makes the acquire command run
                // only once.
                if (params[2] < 0) {
                    params[1] = -1;
                }
            }
        }

        switch (state) {
            case 0:
                setAnimation(animationOffset + 0);
                break;
            case 1:
                setAnimation(animationOffset + 2);
                break;
            case 2:
                // State 2 is a transition that lasts until its animation ends, then falls back to
                // stateStep.
                if (isAnimationFinished() == true) {
                    state = stateStep;
                }
                break;
            default:
                break;
        }
    }

    private void updateGate() {
        setAnimation(state);
        if (state == 0 || state == 1) {
            pushActor(player, ((1 << 12) + (1 << 11)));
        }
    }

    private void fireProjectile() {
        if (state == 0) {
            return;
        }
        boolean playerIsInAttackRange;
        playerIsInAttackRange = pointInRect(player.posX, player.posY, computeBounds());
        if (playerIsInAttackRange == true && stateTimer <= 0) {
            // The spawn x is args[4] plus a random percentage of args[5]; with 1000, 200 and a
            // roll of 50 this gives 1100.
            int xPosition = params[4] + ((nextPercent() * params[5]) / 100);
            int side = nextPercent() & 1;
            int[] arguments = {0, side, xPosition, -1, 0};
            // Only the last shot carries args[7] and args[8].
            if (actorHealth == 1) {
                arguments[3] = params[7];
                arguments[4] = params[8];
            }
            linkedActor = new GameCanvas(8912930, 8, 0, 0, arguments);
            linkedActor.stateTimer = 15;
            actorHealth--;
            // The cooldown is args[2] plus a random percentage of args[3].
            stateTimer = params[2] + ((nextPercent() * params[3]) / 100);
            if (actorHealth <= 0) {
                state = 0;
            }
        }
    }

    private void updatePatrol() {
        if (state == 0) {
            // Bit 31 stays set while waiting for stateTimer to reach zero.
            flags |= 0x80000000;
            if (stateTimer == 0) {
                flags &= 0x7FFFFFFF;
                posX = -cameraOffsetX;
                // A zero args[0] enters from the right edge and moves left; args[0] is also ORed
                // into the flags, where bit 0 is the facing bit.
                if (params[0] == 0) {
                    posX += 47616;
                }
                flags |= params[0];
                posY = params[3];
                state = 1;
                stateTimer = 6;
            }
        } else if (state == 1) {
            // Leaving the screen is judged by the edge that trails in the direction of travel.
            boolean isOutOfScreenBounds = ((flags & 1) == 0
                    && (bounds[2] < -cameraOffsetX))
                    || ((flags & 1) != 0 && (bounds[0] > 47616 - cameraOffsetX));
            if (isOutOfScreenBounds) {
                state = 5;
                stateTimer = 10;
                flags |= (1 << 23);
            } else {
                setAnimation(0);
                if (params[0] == 0) {
                    // Moves 1280 units, which is 5 pixels, per update.
                    posX -= 1280;
                } else {
                    posX += 1280;
                }
                if (stateTimer < 0) {
                    state = 2;
                    stateTimer = 7;
                }
            }
        } else if (state == 2) {
            setAnimation(1);
            if (params[0] == 0) { // Facing left
                posX -= 1280;
            } else { // Facing right
                posX += 1280;

            }
            if (stateTimer < 0) {
                state = 1;
                stateTimer = 6;
            }
            // Fires once per animation cycle, 5 pixels ahead in the facing direction. The
            // projectile position is first reduced to whole pixels.
            if (animFrame == 1 && frameTime == 0) {
                int xOffset = (posX >> 8) + ((flags & 1) == 0 ? -5 : +5);
                int[] arguments = {xOffset, posY >> 8, sineOf(0), 0, 0, 0, 3, 0};
                GameCanvas projectile = new GameCanvas(40, 14, xOffset << 8, posY, arguments);
                projectile.flags |= (flags & 1);
                return;
            }
        } else if (state == 3 || state == 5) {
            // The command in args[4] and args[5] runs at most once. After it runs, or once args[4]
            // is -1, the object unregisters itself.
            if (stateTimer <= 0 && params[4] >= 0 && player.actorHealth > 0) {
                handleCommand(params[4], params[5]);
                params[4] = -1;
            }
            if (params[4] == -1) {
                unregisterUnit(this);
                if (state == 3) {
                    GameCanvas pieceObject;
                    pieceObject = new GameCanvas(20, 24, posX, posY, null);
                    pieceObject.setAnimation(1);
                    pieceObject.removeAfterAnimation = true;
                }
            }
        } else if (state == 4) {
            setAnimation(0);
            posX += params[1];
            posY += params[2];
        }
    }

    private void spawnDebris(int extraChance) {
        player.copyBounds(scratchBounds);
        shrinkBounds(4);
        int[] playerBox = scratchBounds;
        int xPos;
        int yPos;
        int spreadX;
        int spreadY;
        int hits = 0;
        xPos = (playerBox[0] + playerBox[2]) >> 1;
        yPos = (playerBox[1] + playerBox[3]) >> 1;
        // Gives 2 or 3 pieces, since (2 * roll) / 100 is 0 or 1.
        int pieceCount = 2 + ((2 * nextPercent()) / 100);
        for (int j = 0; j < pieceCount; j++) {
            boolean pointInTarget;
            GameCanvas pieceObject;
            pieceObject = new GameCanvas(20, 24, 0, 0, null);
            pieceObject.removeAfterAnimation = true;
            // spreadX ranges from stateStep down to about stateStep - 2560, and spreadY from
            // -stateStep to just under stateStep. A coin flip mirrors x, and another swaps the two
            // axes.
            spreadX = stateStep - ((2560 * nextPercent()) / 100);
            spreadY = ((stateStep << 1) * nextPercent()) / 100 - stateStep;
            if (nextPercent() < 50) {
                spreadX = -spreadX;
            }
            if (nextPercent() < extraChance) {
                pieceObject.setAnimation(1);
            } else {
                pieceObject.setAnimation(0);
            }
            if (nextPercent() < 50) {
                pieceObject.flags |= 1;
            } else {
                pieceObject.flags &= ~1;
            }
            if (nextPercent() < 50) {
                pieceObject.posX = xPos + spreadX;
                pieceObject.posY = yPos + spreadY;
            } else {
                pieceObject.posX = xPos + spreadY;
                pieceObject.posY = yPos + spreadX;
            }
            // Hits are counted only while stateTimer is negative. Each piece landing inside the
            // player's box, shrunk by 4 pixels, adds 15, and any hit restarts a 20-update
            // cooldown.
            if (stateTimer < 0) {
                pointInTarget = pointInRect(pieceObject.posX, pieceObject.posY, scratchBounds);
                if (pointInTarget == true) {
                    hits += 15;
                }
            }
        }
        if (hits > 0) {
            player.applyAction(hits, 15);
            stateTimer = 20;
        }
    }

    private void updateStalk() {
        if (state == 1) {
            int extraChance = 0;
            if ((player.state == 10 && player.animation == 27)
                    || (player.state == 15 && player.stateStep == 0)) {
                if (stateStep > 2560) {
                    stateStep -= 256;
                    // stateStep falls by 256 per update towards 2560. extraChance grows as it
                    // falls; at stateStep 10240 it is (20480 - 10240) >> 7 = 80.
                    extraChance += ((2560 << 3) - stateStep) >> 7;
                }
            } else {
                // The spread is reset to its widest, 2560 << 3 = 20480, as soon as the player
                // leaves the listed states.
                stateStep = 2560 << 3;
            }

            spawnDebris(extraChance);
            return;
        } else if (state == 2) {
            if (actorHealth == 22) {
                stateStep = 45 << 8;
                stateTimer = 10;
            }

            if (actorHealth <= 1 || player.state == 1) {
                state = 0;
                return;
            }
            System.out.println("hit the stupid ape");
            if (stateStep > 2560) {
                stateStep -= 512;
            }
            spawnDebris(50);
            actorHealth--;
        }
    }

    private void updateSwarm() {
        int hits;

        if (state == 0) {
            return;
        }
        if (params[5] == 0) {
            scriptLooping = true;
            runScript();
        }
        if (state == 1) {
            animFrame = 0;
            
            posX += params[1];
            posY += params[2];
            
            // The player's bottom edge is saved so the enlarged box, half again as tall, can be
            // put back after the overlap test.
            int savedBottom = player.bounds[3];
            
            if (player.state == 15 && player.stateStep == 0) {
                player.bounds[3] = player.bounds[3] + ((player.bounds[3] - player.bounds[1]) >> 1);
            }
            
            if (rectsOverlap(boundsWithPadding(30), player.boundsWithPadding(16)) == true) {
                state = 2;
                stateTimer = 4;
            }
            
            player.bounds[3] = savedBottom;
        } else if (state == 2) {
            int savedBottom = player.bounds[3];
            
            if (player.state == 15 && player.stateStep == 0) {
                player.bounds[3] = player.bounds[3] + ((player.bounds[3] - player.bounds[1]) >> 1);
            }
            
            if (rectsOverlap(boundsWithPadding(30), player.boundsWithPadding(16)) == true) {
                if (stateTimer == 0) {
                    state = 3;
                    // Entering state 3 zeroes the health of every entity of type 36.
                    for (int i = 0; i < entityCount; i++) {
                        if (entities[i].spriteType == 36) {
                            entities[i].actorHealth = 0;
                        }
                    }
                    actorHealth = 22;
                    stateStep = 45 << 8;
                    player.params[23] = 1;
                    stateTimer = 10 * 3;
                    return;
                }
            } else {
                state = 1;
            }
            player.bounds[3] = savedBottom;
            if ((stateTimer & 1) == 0) {
                animFrame = 0;
            } else {
                animFrame = -1;
            }
            return;

        } else {
            if (actorHealth <= 1 || player.state == 1) {
                if (player.state == 15 && player.params[23] > 0) {
                    player.params[23] = 0;
                }
            } else {
                if (stateStep > 2560) {
                    stateStep -= 512;
                }
                hits = 0;

                int xPosition;
                int yPosition;
                int[] playerBox = player.boundsWithPadding(4);
                xPosition = (playerBox[0] + playerBox[2]) >> 1;
                yPosition = (playerBox[1] + playerBox[3]) >> 1;
                int pieceCount = 2 + ((2 * nextPercent()) / 100);
                for (int j = 0; j < pieceCount; j++) {
                    GameCanvas pieceObject;
                    pieceObject = new GameCanvas(20, 24, 0, 0, null);
                    pieceObject.flags = 0xC0002000;
                    pieceObject.setAnimation(nextPercent() / (100 / 2)); 
                    pieceObject.removeAfterAnimation = true;
                    int[] spread = new int[2];
                    // 1 - 2 * (roll / 50) gives +1 or -1, which sets the side of the spread.
                    spread[0] = (stateStep - (2560 * nextPercent()) / 100) * (1 - (2 * (nextPercent() / 50))); 
                    spread[1] = ((stateStep << 1) * nextPercent()) / 100 - stateStep;
                    // Choosing spreadIndex 0 or 1 decides which spread value goes to x and which
                    // to y.
                    int spreadIndex = nextPercent() / (100 / 2);
                    pieceObject.posX = xPosition + spread[spreadIndex];
                    pieceObject.posY = yPosition + spread[1 - spreadIndex];
                    // Pieces hit only once health has fallen below 12, and any hit ends the attack
                    // by zeroing health.
                    if (actorHealth < 12 && pieceObject.posX <= playerBox[2] && pieceObject.posX >= playerBox[0] && pieceObject.posY <= playerBox[3] && pieceObject.posY >= playerBox[1]) {
                        hits += 15;
                    }
                }
                actorHealth--;
                if (hits > 0) {
                    player.applyAction(hits, 15);
                    actorHealth = 0;
                }
            }

            // While stateTimer is above 15 it sticks to the player's centre, and animFrame
            // alternates between 0 and -1 on each stateTimer step.
            if (stateTimer > (3 * 5)) {
                posX = (player.bounds[0] + player.bounds[2]) >> 1;
                posY = (player.bounds[1] + player.bounds[3]) >> 1;

                if ((stateTimer & 1) == 0) {
                    animFrame = 0;
                } else {
                    animFrame = -1;
                }
            } else {
                animFrame = 0;
            }
            // Bit 23 is cleared when the counter runs out, so findTargetNearby can pick this
            // object again.
            if (stateTimer < 0) {
                flags &= ~(1 << 23);
                state = 1;
            }
        }
    }

    private static void addToList(int list, GameCanvas targetObject) {

        if (actorLists[0 + list] == null) {
            actorLists[0 + list] = targetObject;
            actorLists[3 + list] = targetObject;
        } else {

            if (list == 0) {
                // List 0 is kept sorted by depth.
                GameCanvas p = actorLists[0];
                GameCanvas q = null;

                // The strict step past equal depths puts a new object after all objects of the
                // same depth, so equal depths keep their insertion order.
                while (p != null && p.drawLayer <= targetObject.drawLayer) {
                    q = p;
                    p = p.nextInList[0];
                }
                targetObject.nextInList[0] = p;
                if (q != null) {
                    q.nextInList[0] = targetObject;
                } else {
                    actorLists[0] = targetObject;
                }
            } else {
                // Appends at the tail kept in slot 3 + list; this path is only reached for lists 1
                // and 2.
                actorLists[3 + list].nextInList[list] = targetObject;
                actorLists[3 + list] = targetObject;
            }
        }
        // Objects whose type has bit 19 set are put on list 2 as well as list 1.
        if (list == 1 && (targetObject.spriteType & (1 << 19)) != 0) {
            addToList(2, targetObject);
        }
    }

    private static void removeFromList(int list, GameCanvas targetObject) {
        GameCanvas p = actorLists[0 + list];
        GameCanvas q = null;
        while (p != targetObject && p != null) {
            q = p;
            p = p.nextInList[list];
        }
        // Removing an object that is not on the list does nothing.
        if (p == null) {
            return;
        }
        if (q != null) {
            q.nextInList[list] = p.nextInList[list];
        } else {
            actorLists[0 + list] = p.nextInList[list];
        }
        // When the last node is removed, the tail moves back to its predecessor, or to null when
        // the list becomes empty.
        if (targetObject == actorLists[3 + list]) {
            actorLists[3 + list] = q;
        }
    }

    private static GameCanvas spawnShadow(int animation, GameCanvas targetObject) {
        GameCanvas shadowObject;
        shadowObject = new GameCanvas(41, 15, targetObject.posX, targetObject.posY - 10240, null);
        addToList(0, shadowObject);
        addToList(1, shadowObject);

        shadowObject.setAnimation(animation);
        shadowObject.linkedActor = targetObject;
        return shadowObject;
    }

    /**
     * Used as a percentage roll, so nextPercent() < 50 succeeds about half the time.
     */
    private static int nextPercent() {
        return Math.abs(random.nextInt()) % 100;

    }

    /**
     * Rectangles are [left, top, right, bottom] and all edges are inclusive, so touching
     * rectangles overlap.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {

        if (a[0] <= b[2]
                && a[2] >= b[0]
                && a[1] <= b[3]
                && a[3] >= b[1]) {
            return true;
        }
        return false;
    }

    private static boolean pointInRect(int x, int y, int[] r) {
        if (x >= r[0]
                && x <= r[2]
                && y >= r[1]
                && y <= r[3]) {
            return true;
        }
        return false;
    }

    /**
     * Works only on scratchBounds. amount is in pixels, so 4 moves each edge in by 1024 units.
     */
    private static void shrinkBounds(int amount) {
        int delta = amount << 8; 
        scratchBounds[0] += delta;
        scratchBounds[1] += delta;
        scratchBounds[2] -= delta;
        scratchBounds[3] -= delta;
    }

    /**
     * Checks the tile at y and the two tiles above it.
     */
    private static boolean isBlockedColumn(int x, int y) {

        if (isSolid(x, y - 2) == true
                || isSolid(x, y - 1) == true
                || isSolid(x, y) == true) {
            return true;
        }
        return false;
    }

    /**
     * The top-left tile must be exactly tile 2, and the other three corners must not be solid.
     */
    private static boolean isClearPath(int xLeft, int xRight, int yTop, int yBottom) {
        if (getTileAt(xLeft, yTop) == 2
                && !isSolid(xLeft, yBottom)
                && !isSolid(xRight, yTop)
                && !isSolid(xRight, yBottom)) {
            return true;
        }
        return false;
    }

    /**
     * Also requires the two tiles below xRight, yTop to be clear.
     */
    private static boolean isClearLanding(int xLeft, int xRight, int yTop, int yBottom) {
        if (isClearPath(xLeft, xRight, yTop, yBottom) == true
                && !isSolid(xRight, yTop + 1)
                && !isSolid(xRight, yTop + 2)) {
            return true;
        }
        return false;
    }

    private static final boolean isPassable(int x, int y) {
        int tile;
        tile = getTileAt(x, y);
        if (tile == 2
                || tile == 3
                || tile == 3
                || tile == 7) {
            return true;
        }
        return false;
    }

    private static final boolean isGroundTile(int x, int y) {

        int tile = getTileAt(x, y);
        if (tile == 2) {
            return true;
        }
        return false;
    }

    private static final boolean isSolid(int x, int y) {
        int tile;

        // A -1 tile counts as solid.
        tile = getTileAt(x, y);
        if (tile == 2
                || tile == 3
                || tile == 3
                || tile == -1) {
            return true;
        }
        return false;
    }

    private static int sineOf(int angle) {
        // The table is read for 0..180 only, with angles above 180 mirrored. Angles below -360
        // give a negative index.
        int mod = (angle + 360) % 360;

        if (mod <= 180) {
            return cosineTable[mod];
        } else {
            return cosineTable[360 - mod];
        }
    }

    private boolean isPressedDirection(boolean held) {
        int keys;
        if (held == true) {
            keys = GameCanvas.heldKeys;
        } else {
            keys = GameCanvas.pressedKeys;
        }
        // Bit 0 of flags picks the key mask for the facing side. A true argument reads heldKeys,
        // and false reads pressedKeys.
        if ((keys & ((flags & 1) == 0 ? 4112 : 8256)) != 0) {
            return true;
        }
        return false;
    }

    private boolean isPressedOpposite(boolean held) {
        int keys;
        if (held == true) {
            keys = heldKeys;
        } else {
            keys = pressedKeys;
        }
        // The masks are swapped, so this tests the side opposite to the facing.
        if ((keys & ((flags & 1) != 0 ? 4112 : 8256)) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isInputActive(boolean isPressed, int direction) {
        int keys;
        if (isPressed == true) {
            keys = heldKeys;
        } else {
            keys = pressedKeys;
        }
        // Bits 0x404 always count. Bit 8 counts only when direction bit 0 is clear, and bit 2 only
        // when it is set.
        if ((keys & 0x404) == 0
                && ((keys & 8) == 0
                || (direction & 1) != 0)
                && ((keys & 2) == 0
                || (direction & 1) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Entries 1 to length-3 are the items, the last two the soft keys. 0x20000 hides an item: the
     * level list shows levels 0 to highestLevel only. The cursor moves on to a visible item.
     */
    private static void enterMenu(int menu, int cursor)
    {
        currentMenu = menu;
        menuCursor = cursor;
        menuItems = menuLayouts[menu];
        menuItemCount = 0;
        menuSlideTimer = 0;
        if (menu == 1)
        {
            for (int i = 1; i <= menuItems.length - 3; i++)
            {
                if (i <= highestLevel + 1)
                {
                    menuItems[i] &= ~0x20000;
                } else
                {
                    menuItems[i] |= 0x20000;
                }
            }
        }
        for (int i = 1; i <= menuItems.length - 3; i++)
        {
            if ((menuItems[i] & 0x20000) == 0)
            {
                menuItemCount++;
            }
        }
        if (menuItemCount > 0 && (menuItems[menuCursor] & 0x20000) != 0)
        {
            menuCursor = nextItem(menuCursor, 1);
        }
    }

    private static int nextItem(int cursor, int step)
    {
        do
        {
            cursor += step;
            if (cursor < 1)
            {
                cursor = menuItems.length - 3;
            } else
            if (cursor > menuItems.length - 3)
            {
                cursor = 1;
            }
        } while ((menuItems[cursor] & 0x20000) != 0);
        return cursor;
    }

    /**
     * Up and down move the cursor over the visible items and FIRE runs the item. Returns the
     * cursor's step: -1, 1, or 0 when it did not move.
     */
    private static int moveMenuCursor()
    {
        int step = 0;
        if ((pressedKeys & 0x1414) != 0)
        {
            step = -1;
        } else
        if ((pressedKeys & 0x2940) != 0)
        {
            step = 1;
        } else
        if ((pressedKeys & 0x4020) != 0)
        {
            runMenuAction(menuItems[menuCursor]);
        }
        if (step != 0)
        {
            menuCursor = nextItem(menuCursor, step);
        }
        return step;
    }

    /**
     * Item 14 shows the sound state, and item 2 reads "select level" once a level past the first
     * is reached.
     */
    private static String menuLabel(int item)
    {
        if (item == 14)
        {
            return readTileString(0, soundEnabled ? 14 : 15);
        }
        if (item == 2)
        {
            return readTileString(0, highestLevel == 0 ? 2 : 0);
        }
        return readTileString(0, item);
    }

    /**
     * The stack has 9 slots and no bounds check. stateStackTop is -1 when it is empty.
     */
    private static void pushState()
    {
        stateStackTop++;
        stackedGameStates[stateStackTop] = screenState;
        stackedMenus[stateStackTop] = currentMenu;
        stackedMenuCursors[stateStackTop] = menuCursor;
        menuCursor = 1;
        screenFrame = 0;
    }

    private static void popState()
    {
        screenState = stackedGameStates[stateStackTop];
        enterMenu(stackedMenus[stateStackTop], stackedMenuCursors[stateStackTop]);
        stateStackTop--;
        screenFrame = 0;
    }

    private static void openMenu(int menu)
    {
        pushState();
        enterMenu(menu, 1);
    }

    /**
     * Items 7 to 13 start levels 0 to 6, 1 continues the last level, 29 runs the highlighted item
     * and 28 goes back (in the pause menu it resumes). Bits above 0xffff are masked off.
     */
    private static void runMenuAction(int item)
    {
        item &= 0xffff;
        switch (item)
        {
            case 1:
                runMenuAction(7 + continueLevel);
                return;
            case 2:
                if (highestLevel == 0)
                {
                    runMenuAction(7);
                    return;
                }
                openMenu(1);
                return;
            case 3:
                pushState();
                screenState = 13;
                return;
            case 4:
                pushState();
                textPageIndex = 0;
                screenState = 11;
                return;
            case 5:
                pushState();
                textPageIndex = 0;
                screenState = 10;
                return;
            case 6:
                openMenu(4);
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                pushState();
                levelIndex = item - 7;
                checkpointLevel = -1;
                screenState = 6;
                loadingStep = 0;
                screenFrame = 0;
                playAfterLoading = true;
                return;
            case 14:
                soundEnabled = !soundEnabled;
                if (!soundEnabled)
                {
                    stopSound();
                } else
                if (screenState == 5)
                {
                    playSound(0);
                }
                return;
            case 16:
                blockInput(2);
                popState();
                dirtyFlags = -1;
                return;
            case 17:
                popState();
                applyFlags(11);
                return;
            case 18:
                openMenu(6);
                return;
            case 20:
                screenState = 0;
                return;
            case 26:
            case 27:
                soundEnabled = item == 26;
                // falls through
            case 23:
                startNewGame();
                return;
            case 28:
                if (screenState == 9)
                {
                    runMenuAction(16);
                    return;
                }
                // falls through
            case 21:
            case 24:
                popState();
                return;
            case 29:
                if (menuItemCount > 0)
                {
                    runMenuAction(menuItems[menuCursor]);
                }
                return;
        }
    }

    /**
     * Empties the stack, sets main menu 0 and loads the menu background with playAfterLoading false.
     * Loading ends in applyFlags(0x20), which shows the title and then this menu in screenState 5.
     */
    private static void startNewGame()
    {
        blockInput(10);
        stateStackTop = -1;
        if (continueLevel < 0)
        {
            menuLayouts[0][1] |= 0x20000;
        } else
        {
            menuLayouts[0][1] &= ~0x20000;
        }
        screenState = 5;
        enterMenu(0, 1);
        screenState = 6;
        loadingStep = 0;
        screenFrame = 0;
        playAfterLoading = false;
    }

    private static void drawFrameLines(int top, int bottom)
    {
        drawLineColor(0xff84c300, 0, 128, top, top);
        drawLineColor(0xff84c300, 0, 128, bottom, bottom);
    }

    /**
     * The main menu shows one item at a time between two arrows, over the title backdrop, or over
     * the closed title before any level is loaded. Menu 5 shows its question at the top.
     */
    private void updateMenu()
    {
        if (menuBackdropLoaded)
        {
            // The title: the menu shows once the curtains have opened over the backdrop.
            if (stepIntro())
            {
                return;
            }
        } else
        {
            fillRectColor(0, 0, 0, 128, 160);
            drawFrameLines(79, 81);
            drawFrame(26, 1, 64, 115, 0, 0, 0);
            drawFrame(26, 0, 64, 81, 0, 0, 0);
        }
        // The cheat code is read on menu 0 only, and any wrong key starts it over.
        if (currentMenu == 0 && pressedKeys != 0)
        {
            if ((pressedKeys & cheatCode[cheatIndex]) != 0)
            {
                cheatIndex++;
                if (cheatIndex == cheatCode.length)
                {
                    cheatIndex = 0;
                    cheatUnlocked = true;
                    highestLevel = 6;
                    startLevel(4, 24);
                }
            } else
            {
                cheatIndex = 0;
            }
        }
        if (transitionMessage >= 0)
        {
            drawTransition();
            return;
        }
        graphics.setClip(0, 0, 128, 160);
        paletteIndex[4] = 0;
        if (currentMenu == 5)
        {
            drawText(menuLabel(menuItems[menuCursor] & 0xffff), 64, 20, 3);
        } else
        {
            if (menuItemCount > 1)
            {
                drawText("b", 23, 128, 10);
                drawText("a", 106, 128, 6);
            }
            graphics.setClip(25, 118, 78, 20);
            // The new label slides in over 6 frames, with the old one a box width behind.
            int x = 65;
            if (menuSlideTimer > 0)
            {
                int shift = menuSlideForward ? 78 : -78;
                x += shift * menuSlideTimer / 6;
                drawText(menuLabel(menuItems[nextItem(menuCursor, menuSlideForward ? -1 : 1)] & 0xffff), x - shift, 128, 3);
                menuSlideTimer--;
            }
            drawText(menuLabel(menuItems[menuCursor] & 0xffff), x, 128, 3);
            graphics.setClip(0, 0, 128, 160);
        }
        drawDialogTextWithHints(menuItems[menuItems.length - 1], menuItems[menuItems.length - 2]);
        if (menuItemCount > 1 && screenState == 5)
        {
            int step = moveMenuCursor();
            if (step != 0)
            {
                menuSlideTimer = 6;
                menuSlideForward = step > 0;
            }
        }
    }

    /**
     * The first frame draws the frozen world with the HUD or the cutscene bars and hatches it.
     * Every frame then draws the list in its box, with the cursor item blinking.
     */
    private void drawMenu()
    {
        if (screenFrame <= 0)
        {
            dirtyFlags = -1;
            renderFrame();
            if (scriptRunning)
            {
                drawCutsceneBars();
            } else
            {
                drawHud();
            }
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            for (int x = -160; x < 128; x += 2)
            {
                graphics.drawLine(x, 0, x + 160, 160);
            }
            screenFrame = 1;
        }
        graphics.setClip(0, 0, 128, 160);
        int top = 70 - menuItemCount * 5;
        fillRectColor(0, 0, top - 6, 128, menuItemCount * 10 + 12);
        drawFrameLines(top - 6, top + menuItemCount * 10 + 5);
        fillRectColor(0, 0, 148, 128, 12);
        int row = 0;
        for (int i = 1; i <= menuItems.length - 3; i++)
        {
            if ((menuItems[i] & 0x20000) != 0)
            {
                continue;
            }
            paletteIndex[4] = i == menuCursor && (screenFrame & 4) == 0 ? 1 : 0;
            drawText(menuLabel(menuItems[i] & 0xffff), 64, top + row * 10 + 5, 3);
            row++;
        }
        screenFrame++;
        drawDialogTextWithHints(menuItems[menuItems.length - 1], menuItems[menuItems.length - 2]);
        if (menuItemCount > 1 && screenState == 9 && moveMenuCursor() != 0)
        {
            screenFrame = 1;
        }
    }

    /**
     * Pages base to base+pages-1 of table 1, page textPageIndex. The "*" of the first about page stands
     * for the version. Left or 4 goes back, right, 6 or the right soft key forward, and going past
     * either end or the left soft key returns to the menu.
     */
    private void drawNameInput(int base, int pages)
    {
        if (screenFrame <= 0)
        {
            fillRectColor(0, 0, 0, 128, 160);
            paletteIndex[4] = 0;
            String text = readTileString(1, base + textPageIndex);
            if (base == 31 && textPageIndex == 0)
            {
                int index = text.indexOf('*');
                text = new StringBuffer().append(text.substring(0, index)).append(appVersion).append(text.substring(index + 1)).toString();
            }
            drawText(text, 64, 80, 3);
            drawDialogText(31, 30);
            screenFrame = 1;
        }
        if ((pressedKeys & 0x1010) != 0)
        {
            screenFrame = 0;
            textPageIndex--;
            if (textPageIndex < 0)
            {
                popState();
            }
        } else
        if ((pressedKeys & 0xa040) != 0)
        {
            screenFrame = 0;
            textPageIndex++;
            if (textPageIndex >= pages)
            {
                popState();
            }
        } else
        if ((pressedKeys & 0x10000) != 0)
        {
            popState();
        }
    }

    /**
     * More games: the picture /igp_new.png. FIRE, 5 or the right soft key hands the JAD's
     * More-Games-URL to UrlLauncher and returns; the left soft key only returns.
     */
    private void drawTitle()
    {
        if (screenFrame <= 0)
        {
            fillRectColor(0, 0, 0, 128, 160);
            if (moreGamesImage != null)
            {
                graphics.drawImage(moreGamesImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawDialogText(29, 28);
            screenFrame = 1;
        }
        if ((pressedKeys & 0xc020) != 0)
        {
            UrlLauncher.launchUrl = GloftKIKO.app.getAppProperty("More-Games-URL");
            UrlLauncher.launchPending = true;
            popState();
        } else
        if ((pressedKeys & 0x10000) != 0)
        {
            popState();
        }
    }

    private void drawProgress()
    {
        // One loading step per paint: loadingStep is the step, and playAfterLoading is set for a level that
        // is played (clear for the menu backdrop).
        int area = levelIndex <= 3 ? levelIndex : levelIndex - 1;
        if (screenFrame <= 0)
        {
            fillRectColor(0, 0, 0, 128, 160);
            paletteIndex[4] = 0;
            if (playAfterLoading)
            {
                drawText(readTileString(1, 7 + levelIndex), 64, 70, 3);
            }
            graphics.setColor(4337419);
            graphics.drawRect(32, 136, 64, 7);
            graphics.drawRect(34, 138, 60, 3);
            screenFrame = 1;
        }
        graphics.setClip(0, 0, 128, 160);
        paletteIndex[4] = 0;
        drawText(readTileString(1, 20), 64, 128, 3);
        graphics.setColor(9204786);
        graphics.fillRect(35, 139, loadingStep >= 100 ? 59 : Math.min(59, 59 * loadingStep / 16), 2);
        if (loadingStep == 1)
        {
            stopSound();
            // The level being loaded becomes the one Continue resumes.
            if (playAfterLoading)
            {
                continueLevel = levelIndex;
                persistSettings(true);
            }
            System.gc();
        } else if (loadingStep == 2)
        {
            resetLevelState();
            // A level still loaded skips the loading stages.
            if (currentArea == area)
            {
                loadingStep = 99;
            }
        } else if (loadingStep > 2 && loadingStep < 100)
        {
            if (loadLevelStage(area, loadingStep - 1))
            {
                loadingStep = 99;
            }
        } else if (loadingStep == 100)
        {
            if (levelType == 2)
            {
                initStars();
            }
            if (playAfterLoading)
            {
                applyFlags(2);
            } else
            {
                applyFlags(16);
            }
        } else if (loadingStep == 101)
        {
            if (playAfterLoading)
            {
                blockInput(5);
                screenFrame = 0;
                screenState = 7;
            } else
            {
                applyFlags(32);
            }
            System.gc();
            return;
        }
        loadingStep++;
    }

    private void drawSplash()
    {
        // The prompt blinks: it is drawn on frame 8 of every 16 and cleared on frame 0.
        if (screenFrame == 0)
        {
            fillRectColor(0, 0, 0, 128, 160);
            paletteIndex[4] = 0;
            drawText(readTileString(1, 7 + levelIndex), 64, 70, 3);
        }
        if (screenFrame % 16 == 0)
        {
            fillRectColor(0, 0, 126, 128, 16);
        } else if (screenFrame % 16 == 8)
        {
            paletteIndex[4] = 1;
            drawText(readTileString(1, 18), 64, 134, 3);
        }
        screenFrame++;
        if (pressedKeys != 0)
        {
            applyFlags(8);
        }
    }

    private void updateGame()
    {
        // With the cheat on, '7' (0x80) fills health and the meter and '9' (0x200) ends the level.
        if (cheatUnlocked)
        {
            if ((pressedKeys & 0x80) != 0)
            {
                player.actorHealth = 100;
                if (player.spriteType == 196608)
                {
                    player.params[14] = 50;
                }
            }
            if ((pressedKeys & 0x200) != 0)
            {
                endTransition();
                pendingScript = -1;
                handleCommand(255, levelIndex < 6 ? levelIndex + 1 : 255);
            }
        }
        if (scriptRunning)
        {
            updateObjects();
            if (scriptRunning)
            {
                renderFrame();
                drawCutsceneBars();
            }
            return;
        }
        if (transitionMessage >= 0)
        {
            renderFrame();
            drawHud();
            drawTransition();
            return;
        }
        // The right soft key pauses, but only while the player is alive.
        if (deathState == 0 && (pressedKeys & 0x8000) != 0)
        {
            pushState();
            screenState = 9;
            enterMenu(3, 1);
            screenFrame = -1;
            blockInput(5);
            return;
        }
        updateActors();
        if (screenState != 8 || scriptRunning)
        {
            return;
        }
        updateCamera();
        renderFrame();
        drawHud();
        for (GameCanvas actor = actorLists[1]; actor != null; actor = actor.nextInList[1])
        {
            actor.updateFrame();
        }
        if (deathState == 1)
        {
            deathState = 2;
            startLevel(1, 0);
        }
        // The pending cutscene starts once its countdown runs out, a frame later while the player
        // is in state 1.
        if (pendingScriptDelay >= 0)
        {
            pendingScriptDelay--;
            if (pendingScriptDelay < 0 && player.actorHealth > 0 && deathState == 0)
            {
                if (player.state != 1)
                {
                    beginTransition(pendingScript, false);
                    pendingScript = -1;
                } else
                {
                    pendingScriptDelay = 1;
                }
            }
        }
        // The exit's event runs when the low byte of pendingWarp counts down to 0.
        if ((pendingWarp & 0xff) != 0)
        {
            pendingWarp--;
            if ((pendingWarp & 0xff) == 0)
            {
                int warp = pendingWarp;
                pendingWarp = 0;
                handleCommand(warp >> 16, warp >> 8 & 0xff);
            }
        }
    }

    private static void setCheckpoint(int x, int y, boolean facing, int item)
    {
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFacingLeft = facing;
        checkpointCommand = item;
        checkpointReached = true;
        checkpointLevel = levelIndex;
        // Types 37 and 65537 and type bit 0x200000 keep their state. Every other numbered unit
        // keeps only its id, so a unit missing from the records was removed before this point.
        checkpointEntityStates = new int[entityCount][];
        for (int i = 0; i < entityCount; i++)
        {
            GameCanvas unit = entities[i];
            if (unit.spriteType == 37 || unit.spriteType == 65537 || (unit.spriteType & 0x200000) != 0)
            {
                checkpointEntityStates[i] = unit.saveState();
            } else
            {
                checkpointEntityStates[i] = new int[] {unit.unitNumber};
            }
        }
    }

    private static void clearCheckpoint()
    {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacingLeft = false;
        checkpointCommand = 0;
        checkpointReached = false;
        checkpointEntityStates = null;
    }

    private static void restoreCheckpoint()
    {
        if (checkpointEntityStates == null)
        {
            return;
        }
        // Backwards, since unregisterUnit packs entities.
        for (int i = entityCount - 1; i >= 0; i--)
        {
            GameCanvas unit = entities[i];
            int[] save = null;
            for (int j = 0; j < checkpointEntityStates.length; j++)
            {
                if (checkpointEntityStates[j][0] == unit.unitNumber)
                {
                    save = checkpointEntityStates[j];
                }
            }
            if (save == null)
            {
                if (unit.unitNumber >= 0)
                {
                    unregisterUnit(unit);
                }
            } else if (save.length > 1)
            {
                unit.restoreState(save);
            }
        }
    }
}
