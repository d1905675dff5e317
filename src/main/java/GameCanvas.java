import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static int frameTick = 0;
    public static Random random = new Random();
    public static String appVersion;
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static int gameState2;
    public static int animStep;
    public static int subState;
    public static boolean flashFlag = false;
    public static boolean paused = false;
    public static boolean busy = false;
    public static boolean painting = false;
    public static GameCanvas player;
    public static int phase;
    private static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    private static int keyIndex = 0;
    private static boolean keyLatch = false;
    public static short[] shortTable;
    public static boolean optionFlag = false;
    public static Image logoImage;
    public static int menuIndex = 0;
    public static boolean settingFlag;
    public static Player activePlayer = null;
    public static boolean isLoading = false;
    public static Graphics graphics;
    public static int dirtyFlags;
    public static int lastKey;
    public static int flickerA;
    public static int cameraLeft;
    public static int cameraTop;
    public static int cursorX;
    public static int announceIndex;
    public static int score;
    public static int animFrame3;
    public static int bestScore2;
    public static int coinCount;
    public static int frameCounter2;
    public static int stage;
    public static int hudBlinkTick;
    public static int hudValue;
    public static byte[] levelData;
    public static GameCanvas[] entities;
    public static int entityCount2;
    public static GameCanvas[] actors;
    public static int spawnCount;
    public static byte[] tileData;
    public static byte[] tileData2;
    public static byte[] resourceIndex;
    public static byte[] mapData;
    public static int idCounter;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapCols;
    public static int mapRows;
    public static byte[] layerData1;
    public static byte[] layerData2;
    public static byte[] layerData3;
    public static Image[] tileImages;
    public static Image[] tileImages2;
    public static int cameraX;
    public static int cameraY;
    public static int currentArea;
    public static int gameState;
    public static int levelIndex;
    public static int levelTimer;
    public static int enemyCount;
    public static int itemCount;
    public static short[] eventQueue = new short[16];
    public static int pendingEvent = -1;
    public static int clickX;
    public static int actionCode;
    public static int actionParam;
    public static int actionTimer;
    public static boolean dialogOpen;
    public static boolean dialogDone;
    public static int dialogX;
    public static int dialogY;
    public static int dialogLine;
    public static boolean scriptActive;
    public static int scriptPos;
    public static int scriptWait;
    private static int workX;
    private static int workY;
    private static int workW;
    private static int workH;
    public static int targetX;
    public static int targetY;
    public static int targetDir;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static byte[] pathMap;
    private static boolean pathFound;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int fadeLevel;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image panelImage = Image.createImage(128, 140);
    public static Graphics panelGraphics = panelImage.getGraphics();
    public static int panelState;
    public static int hoverIndex = -1;
    public static int transitionTarget;
    public static int transitionTimer;
    public static byte[] saveData;
    public static boolean saveExists;
    public static int menuScroll;
    public static int menuCount;
    public static int menuTop;
    public static int menuSelected;
    public static int menuLast;
    public static int menuWidth;
    public static int menuHeight;
    public static boolean menuChanged;
    public static int textX;
    public static int textY;
    public static int textLen;
    public static int textPos;
    public static int textSpeed;
    public static GameCanvas[] partyMembers;
    public static int partyCount;
    public static int partyLeader;
    public static int[][] statTable;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static int bonusTimer;
    public static boolean bonusActive;
    public static int comboCount;
    public static boolean comboActive;
    public static boolean failed;
    public static int animationStep;
    public static int animationTimer;
    public static int[] menuItems;
    public static int menuItemCount;
    public static int[][] menuLayouts = {{37, 1, 2, 3, 14, 4, 5, 6, 37, 29}, {37, 7, 8, 9, 10, 11, 12, 13, 28, 29},
            {14, 28, 29}, {37, 16, 14, 4, 17, 18, 6, 28, 29}, {37, 19, 21, 20}, {37, 25, 27, 26}, {37, 22, 24, 23}};
    public static boolean menuLocked;
    public static boolean firstRun = true;
    private static int[] slotX = new int[9];
    private static int[] slotY = new int[9];
    private static int[] slotState = new int[9];
    private static int queueHead;
    private static int queueTail;
    private static boolean queueBusy;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int effectTimer;
    public static int effectFrame;
    public static int effectColor;
    public static boolean effectActive;
    public static int heldKeys;
    public static int pressedKeys;
    public static int heldKeys2;
    public static int releasedKeys;
    public static int cooldown;
    public static int lastKeyCode;
    public static long startTime;
    public static ByteArrayInputStream[] soundStreams;
    public static Player musicPlayer;
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static byte[][] soundData = new byte[3][];
    public static short[][] glyphTables = new short[3][];
    private static String loadedPackName;
    private static int packEntryCount;
    private static byte[][] resourceBlobs;
    private static int[] packOffsets = new int[20];
    private static int packSize;
    private static byte[] charMap;
    public static int[] pixelBuffer = new int[3072];
    public static byte[][] spriteModules = new byte[30][];
    public static short[][] spriteModuleSizes = new short[30][];
    public static byte[][] spriteFrames = new byte[30][];
    public static byte[][] spriteFrameModules = new byte[30][];
    public static short[][] spriteFrameOffsets = new short[30][];
    public static byte[][] spriteAnims = new byte[30][];
    public static byte[][][] spritePalettes = new byte[30][][];
    public static int[] spriteFlags = new int[30];
    public static short[][][] spriteColors = new short[30][][];
    public static byte[] spriteFormats = new byte[30];
    public static int[] animStates = new int[30];
    public static byte[][] spriteAnimFrames = new byte[30][];
    public static short[][] spriteAnimOffsets = new short[30][];
    public static Image[][][][] spriteImages = new Image[30][][][];
    public static int[] spriteTemp;
    public static boolean carBlocked;
    public int spriteType;
    public int flags;
    public int actorId;
    public int carRowB;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int direction;
    public int animId;
    public int frameIndex;
    public int actorHealth;
    public int blinkTimer;
    public boolean removed = false;
    public int boxWidth;
    public int boxHeight;
    public static boolean editMode = false;
    public int homeX;
    public int homeY;
    public int stateTimer;
    public int aiState;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas owner;
    public GameCanvas[] children = new GameCanvas[3];
    public static GameCanvas[] effectActors = new GameCanvas[6];
    public static GameCanvas selectedActor;
    public static GameCanvas cameraTarget;
    public static GameCanvas doorActor;
    public static GameCanvas npcActor;
    public static GameCanvas itemActor;
    public static boolean bossActive;
    public static int bonusTimer2;
    public static int bonusCount;
    public static boolean bonusShown;
    public static int bonusScore;
    public static int[] scoreDigits = new int[4];
    public static int highlighted = -1;
    public int linkIndex;
    public static int lastSound = -1;
    public static int soundVolume = 0;
    public static int soundTimer;
    private static int[] charWidths = {9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

    public GameCanvas()
    {
        backBuffer = Image.createImage(143, 154);
        try
        {
            logoImage = Image.createImage("/igp_new.png");
        } catch (Exception e)
        {
            // the image is optional; a failed load is ignored
        }
        backGraphics = backBuffer.getGraphics();
        setFullScreenMode(true);
        Display.getDisplay(GloftKIKO.app).setCurrent(this);
        AppSupport.attach(GloftKIKO.app);
        new Bootstrap();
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
        
        // Sprite 4 is turned into images once for each of the three animStates values.
        // clearFrameData must come after all three builds.
        animStates[4] = 0;
        buildFrameImages(4);
        animStates[4] = 1;
        buildFrameImages(4);
        animStates[4] = 2;
        buildFrameImages(4);
        clearFrameData(4);
        // The strings are copied out of the blobs before unloadResources is called.
        titleText = new String(resourceBlobs[4]);
        subtitleText = new String(resourceBlobs[5]);
        footerText = new String(resourceBlobs[6]);
        
        unloadResources();
        gameState2 = 1;
        while (gameState2 != 0)
        {
            Thread.yield();
            // While hidden, the loop keeps spinning but neither repaints nor counts cooldown down.
            // The loop ends only when gameState2 is set to 0, and then settings are saved and the
            // app is destroyed.
            if (busy)
            {
                continue;
            }
            if (cooldown > 0)
            {
                cooldown--;
            }
            long currentTimeMillis = System.currentTimeMillis();
            repaint();
            // Keeps each loop at least 83 ms, so there are no more than about 12 repaints per
            // second (1000 / 83). The wait spins with yield rather than sleeping.
            while (System.currentTimeMillis() - currentTimeMillis < 83l)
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
        busy = true;
        // -1 sets every dirty bit, so the whole HUD is redrawn after the canvas comes back.
        dirtyFlags = -1;
        animStep = 0;
        if (activePlayer != null)
        {
            // 400 is the MMAPI Player.STARTED state. The flag records that music was playing, so
            // showNotify can restart it.
            isLoading = activePlayer.getState() == 400;
            System.out.println(new StringBuffer().append("Previously Player is Started ID:").append(activePlayer.getState()).toString());
            System.out.println(new StringBuffer().append("Need Resume Sound:").append(isLoading).toString());
        }
        stopSound();
        if (gameState2 == 8)
        {
            // While phase is nonzero or something is hovered, hiding returns here, skipping the
            // pause menu and startTransition.
            if (phase != 0 || hoverIndex >= 0)
            {
                return;
            }
            pushState();
            gameState2 = 9;
            enterMenu(3, 1);
        } else
        if (gameState2 == 9 && animationStep == 3)
        {
            enterMenu(3, 1);
        }
        startTransition(10);
    }

    public final void showNotify()
    {
        busy = false;
        System.out.println("In Show Notify");
        // Music is resumed only in state 5, not in animation step 5, and only if it was playing
        // when the canvas was hidden.
        if (gameState2 == 5 && animationStep != 5 && isLoading)
        {
            playSound(0);
            isLoading = false;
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
        if (busy || painting)
        {
            return;
        }
        painting = true;
        // Edge detection: a bit counts as pressed only if it is set in heldKeys2 now and was clear
        // in heldKeys on the previous paint. heldKeys must be updated after this line, or every
        // held key would read as pressed on every frame.
        pressedKeys = ~heldKeys & heldKeys2;
        heldKeys = heldKeys2;
        graphics = screen;
        graphics = screen;
        graphics.setClip(0, 0, 128, 160);
        switch (gameState2)
        {
            case 1: // '\001'
            {
                fillRectColor(0, 0, 0, 128, 160);
                animStates[4] = 0;
                // Boot sequence timing. Paints 0-33 show frame 0, paints 34-68 show the footer and
                // frame 1, paints 69-138 show titleText and paints 139-210 show subtitleText. The
                // switch happens on the paint where blinkTimer was 210, which is 211 paints, or at
                // least about 17.5 s at 83 ms each.
                if (blinkTimer < 69)
                {
                    if (blinkTimer < 34)
                    {
                        drawFrames(0, 0, 64, 80, 0, 0, 0);
                    } else
                    {
                        drawText(footerText, 64, 77, 3);
                        drawFrames(1, 0, 64, 80, 0, 0, 0);
                    }
                } else
                {
                    drawText(blinkTimer < 139 ? titleText : subtitleText, 64, 81, 3);
                }
                if (blinkTimer++ > 209)
                {
                    releaseFrame(0);
                    releaseFrame(1);
                    gameState2 = 2;
                    blinkTimer = 0;
                }
                break;
            }

            case 2: // '\002'
            {
                 // State 2 runs for a single paint. It loads everything the menus need and leaves
                 // for state 5 before returning.
                 footerText = null;
                 subtitleText = null;
                 titleText = null;
                loadResources("/d2");
                shortTable = new short[181];
                byte[] sourceBytes = resourceBlobs[4];
                // The table is built from running differences. Entry 0 is 256, and each of entries
                // 1..90 is the previous entry minus the next resource byte. Entry 180 - i is the
                // negation of entry i, so entry 180 is -256. Entry 90 is written only by the
                // forward pass.
                shortTable[0] = 256;
                for (int index = 0; index < 90; index++)
                {
                    shortTable[index + 1] = (short)(shortTable[index] - sourceBytes[index]);
                    shortTable[180 - index] = (short)(-shortTable[index]);
                }
                tileData = resourceBlobs[5];
                tileData2 = resourceBlobs[6];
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
                    carBlocked = spriteIndex == 25 || spriteIndex == 24;
                    decodeFrame(spriteIndex, resourceBlobs[resourceIndex[dataPos + 1]], -1);
                    if (carBlocked)
                    {
                        buildFrameImages(spriteIndex);
                        clearFrameData(spriteIndex);
                    }
                    spriteIndex--;
                    dataPos -= 3;
                }
                unloadResources();
                persistSettings(false);
                appVersion = ((MIDlet) GloftKIKO.app).getAppProperty("MIDlet-Version");
                // Capacity is 128 each. registerUnit does no bounds check, so callers must keep
                // entityCount2 and spawnCount below this.
                entities = new GameCanvas[128];
                actors = new GameCanvas[128];
                currentArea = -1;
                queueHead = -1;
                animStep = 0;
                // enterMenu runs while animStep is 0. animStep only becomes 1 afterwards.
                gameState2 = 5;
                enterMenu(5, 1);
                animStep = 1;
                titleText = null;
                break;
            }

            case 4: // '\004'
            {
                stepIntro();
                break;
            }

            case 5: // '\005'
            {
                updateMenu();
                break;
            }

            case 6: // '\006'
            {
                drawProgress();
                break;
            }

            case 7: // '\007'
            {
                drawSplash();
                break;
            }

            case 8: // '\b'
            {
                updateFrame2();
                break;
            }

            case 9: // '\t'
            {
                drawMenu();
                break;
            }

  
            case 10: // '\n'
            {
                drawNameInput(31, 12);
                break;
            }

            case 11: // '\013'
            {
                drawNameInput(26, 5);
                break;
            }

        
            case 13: // '\r'
            {
                drawTitle();
                break;
            }

     
        }
        // Once any release is reported, all held bits are cleared at once, not just the released
        // key's bits. Pressed edges are then recomputed from zero on the next paint.
        if (releasedKeys != 0)
        {
            heldKeys2 = 0;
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

    private static void drawDialogText(int first, int second)
    {
        int left = first;
        int right = second;
        int leftCopy = left;
        animStates[4] = 0;
        drawText(readTileString(0, right), 2, 158, 36);
        drawText(readTileString(0, leftCopy), 126, 158, 40);
    }

    private static void drawDialogTextWithHints(int first, int second)
    {
        int left = first;
        int right = second;
        int leftCopy = left;
        animStates[4] = 0;
        drawText(readTileString(0, right), 2, 158, 36);
        drawText(readTileString(0, leftCopy), 126, 158, 40);
        // The label drawn on the left is triggered by bit 65536 and the one on the right by bit
        // 32768. Id 37 is drawn but never run as an action.
        if (right != 37 && (pressedKeys & 65536) != 0)
        {
            runMenuAction(right);
        }
        if (leftCopy != 37 && (pressedKeys & 32768) != 0)
        {
            runMenuAction(leftCopy);
        }
    }

    private static void setSelection(int selection)
    {
        cursorX = selection;
        // 458752 is 65536 | 131072 | 262144, the three HUD redraw bits that drawHud checks, so the
        // panel and both bars are redrawn.
        dirtyFlags |= 458752;
        if (selection < 0)
        {
            failed = true;
        }
    }

    private static void setPendingMode(int mode)
    {
        // A new announcement replaces the current one only when no timed countdown is running
        // (score <= 1). For example, mode 5 sets score to 8, and drawHud then shows the sprite for
        // 7 paints before clearing it.
        if (score <= 1)
        {
            announceIndex = mode;
        }
        if (mode > 4)
        {
            score = 8;
        }
    }

    private static void setMinigame(int newStage, int frame)
    {
        stage = newStage;
        animFrame3 = frame;
        if (stage == 1)
        {
            bestScore2 = 0;
            coinCount = 0;
            frameCounter2 = 256;
            return;
        }
        if (stage == 2)
        {
            bestScore2 = 12;
            coinCount = 1;
            return;
        }
        // Any stage other than 1 or 2 is treated as a countdown. 300 units show as "00:30" in
        // drawHud, because 600 units make one minute and 10 units make one second.
        bestScore2 = 300;
    }

    private static boolean updateMinigame()
    {
        player.params[18] = 0;
        if (stage == 1)
        {
            // Stage 1: each press changes coinCount by 512. The value is clamped to +-1024 and
            // then loses 1/8 of itself every call, so input fades out if keys are not pressed
            // again.
            if ((pressedKeys & 4112) != 0)
            {
                coinCount -= 512;
            }
            if ((pressedKeys & 8256) != 0)
            {
                coinCount += 512;
            }
            if (Math.abs(coinCount) > 1024)
            {
                if (coinCount < 0)
                {
                    coinCount = -1024;
                } else
                {
                    coinCount = 1024;
                }
            }
            coinCount -= coinCount / 8;
            // frameCounter2 grows by 1/24 of itself plus coinCount / 4, clamped to +-1024. A zero
            // is replaced by 64 so the value never stops. Values from 256 to 511 add 1 per call to
            // bestScore2, and the arithmetic shift sends small negative values to -1, not 0.
            frameCounter2 = frameCounter2 + frameCounter2 / 24 + coinCount / 4;
            if (frameCounter2 > 1024)
            {
                frameCounter2 = 1024;
            } else
            if (frameCounter2 < -1024)
            {
                frameCounter2 = -1024;
            } else
            if (frameCounter2 == 0)
            {
                frameCounter2 = 64;
            }
            bestScore2 += frameCounter2 >> 8;
            // Crossing +-60 clamps the value, resets the drift and uses up one animFrame3. The
            // caller sees true.
            if (Math.abs(bestScore2) > 60)
            {
                if (bestScore2 < 0)
                {
                    bestScore2 = -60;
                } else
                {
                    bestScore2 = 60;
                }
                frameCounter2 = 0;
                animFrame3--;
                return true;
            }
        } else
        {
            if (bestScore2 < 24)
            {
                setPendingMode(1);
            }
            // Stage 2: each press adds 9 while the value is below 23, capped at 24, so from 12 it
            // takes two presses (21, then 30 capped to 24). Without presses the value drains by 1.
            // Once at 24 it no longer drains. Reaching 0 ends the stage with animFrame3 set to -1.
            if ((pressedKeys & 16416) != 0)
            {
                if (bestScore2 < 23)
                {
                    bestScore2 += 9;
                }
                if (bestScore2 > 24)
                {
                    bestScore2 = 24;
                }
            } else
            {
                if (bestScore2 < 24 && bestScore2 > 0)
                {
                    bestScore2--;
                }
                if (bestScore2 == 0)
                {
                    animFrame3 = -1;
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawMeterBar(int x, int y, boolean filled, int width, int flags)
    {
        int i;
        int j;
        int k;
        if (filled)
        {
            i = 0xb00000;
            j = 0xff0000;
            k = 5838342;
        } else
        {
            i = 0x6fb0;
            j = 41215;
            k = 470582;
        }
        if ((flags & 1) == 1)
        {
            i = 13421772;
            j = 0xffffff;
        }
        if (width > 0)
        {
            drawLineColor(i, x, x + width, y, y);
            drawLineColor(i, x, x + width, y + 2, y + 2);
            drawLineColor(j, x, x + width, y + 1, y + 1);
        }
        // The bar is 27 px wide, running from x to x + 26. Columns past the filled width use the
        // third color, so at width 26 one background column is still drawn. Odd flags switch the
        // filled part to the light colors, which makes the bar blink.
        fillRectColor(k, x + width, y, 26 - width + 1, 3);
        drawLineColor(k, x + width, x + 26, y + 1, y + 1);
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
        int bossFlag = gameState == 1 ? 1 : 0;
        int hasTarget = cameraTarget != null ? 1 : 0;
        int targetRow = -1;
        int targetValue = 0;
        if (bossFlag != 0)
        {
            if (hasTarget != 0)
            {
                targetRow = 3;
                targetValue = scaleToBar(cameraTarget.actorHealth, 100);
            }
        } else
        {
            targetValue = scaleToBar(player.params[14], 50);
        }
        int playerHealth = scaleToBar(player.actorHealth, 100);
        // lastKey is the width last drawn for the health bar. A negative value means nothing has
        // been drawn yet, so the first draw does not blink.
        if (lastKey != playerHealth)
        {
            dirtyFlags |= 131072;
            if (lastKey >= 0)
            {
                // Restarts the blink at 6 or 5 depending on parity. Each nonzero count forces a
                // redraw, and odd counts use the highlight colors.
                flickerA = 6 - (flickerA & 1);
            }
        }
        if (flickerA > 0)
        {
            flickerA--;
            dirtyFlags |= 131072;
        }
        if (cameraLeft != targetValue)
        {
            dirtyFlags |= 262144;
            if (cameraLeft >= 0)
            {
                cameraTop = 6 - (cameraTop & 1);
            }
        }
        // While params[14] is at 50 or more, the counter keeps decreasing past zero. Its low bit
        // keeps alternating, so the second bar blinks for as long as the value stays there.
        if (player.params[14] >= 50 || cameraTop > 0)
        {
            cameraTop--;
            dirtyFlags |= 262144;
        }
        graphics.setClip(0, 0, 128, 160);
        if (announceIndex >= 0)
        {
            if (score > 1)
            {
                drawFrames(27, announceIndex, 64, 138, 0, 0, 0);
                score--;
                if (score == 1)
                {
                    announceIndex = -1;
                }
            } else
            {
                // Without a countdown, the announcement alternates between frame 0 and frame 1
                // every 4 calls.
                if (hudBlinkTick == 0)
                {
                    drawSprite(27, announceIndex, score, 64, 138, 0, 0, 0);
                }
                if (hudBlinkTick == 0)
                {
                    score = 1 - score;
                }
                hudBlinkTick = (hudBlinkTick + 1) % 4;
            }
        }
        if (animFrame3 >= 0)
        {
            if (stage == 1)
            {
                int yShift = 16;
                if (cursorX >= 0)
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
                graphics.drawLine(64, yShift + 94 + 24, 64 + (sineOf(bestScore2 - 90) * 30 >> 8), (yShift + 94 + 24) - (sineOf(bestScore2) * 30 >> 8));
            } else
            if (stage == 2)
            {
                int yShift = 0;
                if (cursorX >= 0)
                {
                    yShift = -10;
                }
                drawFrames(27, 8, 64, 110 + yShift, 0, 0, 0);
                // When the stage-2 bar is full, animFrame3 counts down and the bar is drawn only
                // on even values, so it blinks.
                if (bestScore2 == 24)
                {
                    animFrame3--;
                }
                if ((animFrame3 & 1) == 0)
                {
                    fillRectColor(blendColor(0xff0000, 255, bestScore2, 24), 63, (110 - bestScore2) - 1 + yShift, 3, bestScore2);
                }
            } else
            if (stage == 3)
            {
                fillRectColor(0, 49, 0, 30, 12);
                animStates[4] = 0;
                String timeText = new StringBuffer().append("0").append(bestScore2 / 600).append(":").toString();
                // Pads the seconds to two digits. Every value below 100 is under 10 seconds,
                // because 10 units make one second.
                if (bestScore2 < 100)
                {
                    timeText = new StringBuffer().append(timeText).append("0").toString();
                }
                String timeLine = new StringBuffer().append(timeText).append("").append(bestScore2 % 600 / 10).toString();
                if ((animFrame3 & 1) == 0)
                {
                    drawText(timeLine, 64, 1, 17);
                }
                if (bestScore2 > 0)
                {
                    bestScore2--;
                } else
                {
                    animFrame3--;
                    if (animFrame3 == 0)
                    {
                        phase = 2;
                        startLevel(1, 1);
                    }
                }
            }
        }
        if (cursorX >= 0)
        {
            if ((dirtyFlags & 65536) != 0 || animFrame3 >= 0)
            {
                int meterShift;
                if (currentArea == 3 && cursorX == 1)
                {
                    meterShift = 10;
                } else
                {
                    meterShift = 0;
                }
                fillRectColor(2826511, 0, 130 - meterShift, 128, 30 + meterShift);
                drawLineColor(6112796, 0, 128, 131 - meterShift, 131 - meterShift);
                drawLineColor(0, 0, 128, 130 - meterShift, 130 - meterShift);
                animStates[4] = 0;
                drawText(readTileString(2, cursorX), 64, 147 - (meterShift >> 1), 3);
                drawText("c", 126, 158, 40);
            }
        } else
        {
            if ((dirtyFlags & 65536) != 0)
            {
                fillRectColor(0, 0, 140, 128, 20);
                animStates[4] = 0;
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
                    drawMeterBar(23, 149, true, playerHealth, flickerA);
                } else
                {
                    drawMeterBar(25, 143, true, playerHealth, flickerA);
                }
                lastKey = playerHealth;
            }
            if ((dirtyFlags & 262144) != 0)
            {
                if (bossFlag != 0)
                {
                    if (hasTarget != 0)
                    {
                        drawMeterBar(74, 149, true, targetValue, cameraTop);
                    }
                } else
                {
                    drawMeterBar(25, 147, false, targetValue, cameraTop);
                }
                cameraLeft = targetValue;
            }
        }
        if (player.spriteType == 196608 && cursorX == -1)
        {
            if (player.params[14] >= 50)
            {
                animStates[4] = 0;
                drawText(readTileString(0, 38), 55, 122, 20);
                flashFlag = true;
            } else
            if (flashFlag)
            {
                flashFlag = false;
                fillRectColor(0, 54, 140, 30, 20);
            }
        }
        // Clears the three redraw bits handled above and keeps the low 16 bits.
        dirtyFlags &= 65535;
    }

    private static GameCanvas findUnitById(int id)
    {
        // Linear search over the registered units only. Returns null when no unit has the id.
        for (int index = 0; index < entityCount2; index++)
        {
            if (entities[index].actorId == id)
            {
                return entities[index];
            }
        }
        return null;
    }

    private static void registerUnit(GameCanvas lc)
    {
        if (idCounter >= 0)
        {
            // The counter is incremented before it is assigned, so the first id is one more than
            // the starting value. A negative counter turns numbering off and marks the unit with
            // -1.
            lc.carRowB = ++idCounter;
        } else
        {
            lc.carRowB = -1;
        }
        entities[entityCount2] = lc;
        entityCount2++;
        // Units with spriteType 25 are also tracked in actors.
        if (lc.spriteType == 25)
        {
            actors[spawnCount] = lc;
            spawnCount++;
        }
    }

    private static void unregisterUnit(GameCanvas lc)
    {
        if (lc == null)
        {
            return;
        }
        if ((lc.spriteType & 524288) != 0)
        {
            removeFromList(2, lc);
            // Each flagged unit removed lowers bonusTimer2. When it reaches 0 and clickX is not
            // negative, action 4 is queued.
            if ((lc.flags & 16384) != 0)
            {
                bonusTimer2--;
                if (bonusTimer2 <= 0 && clickX >= 0)
                {
                    actionCode = 4;
                }
            }
        }
        removeFromList(0, lc);
        removeFromList(1, lc);
        // The returned count replaces entityCount2, so entities stays packed for findUnitById.
        entityCount2 = removeFromArray(lc, entities, entityCount2);
    }
}
