import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
    implements Runnable, CommandListener {

    public static String captionText;
    public static String messageText;
    public static String statusText;
    public static int gameState;
    public static int animStep;
    public static int frameCounter;
    public static GameCanvas player;

    // Game phase: 0=playing, 1=dead, 2=death animation
    public static int phase;
    private static int[] keyMasks = {262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    public static short[] shortTable;
    public static int globalCount = 0;
    public static boolean globalFlag = false;
    public static Graphics graphics;
    public static int updateFlags;
    public static int activeItem;
    public static int itemTimer;
    public static int activeEffect;
    public static int effectTimer;
    public static int dialogId;
    public static int menuIndex;
    public static int menuValue;
    public static int bonusTarget;
    public static int itemCount;
    public static int itemIndex;
    public static int entityRecordCount;
    public static byte[] entityData;
    public static GameCanvas[] entities;
    public static int entityCount;
    public static GameCanvas[] actors;
    public static int actorCount;
    public static byte[] tileData;
    public static byte[] tileData2;
    public static byte[] resourceIndex;
    public static byte[] levelData;
    public static int spawnState;
    public static int mapWidth;
    public static int mapHeight;
    public static int skyWidth;
    public static int skyHeight;
    public static int cameraMinX;
    public static int cameraMinY;
    public static byte[] paletteData;
    public static byte[] backgroundData;
    public static byte[] collisionMap;
    public static Image[] spriteImages;
    public static Image[] fontImages;
    public static int skyTileBudget;
    public static int levelTileBudget;
    public static int levelIndex;
    public static int levelType;
    public static int targetLevel;
    public static int loadedLevel;
    public static int maxLevel;
    public static int endingState;

    // Undo stack for tile changes: pairs of (old byte, index)
    public static short[] keyBuffer = new short[16];
    public static int undoTop = -1;
    public static int pendingDialog;
    public static int dialogState;
    public static int bobOffsetX;
    public static int bobOffsetY;
    public static boolean cameraLocked;
    public static boolean scrollingLevel;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int shakeAmount;
    public static boolean hitFlag;
    public static int viewInset;
    public static int viewInsetSpeed;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int cameraX;
    public static int cameraY;
    private static int[] cellWeights;
    private static int[] cellCosts;
    private static int[] cellDistances;
    private static byte[] cellFlags;
    private static boolean controlsEnabled;
    public static int focusIndex;
    public static int focusSubIndex;
    public static int markerX;
    public static int markerY;
    public static Graphics screenGraphics = backBuffer2.getGraphics();
    public static int bonusType;
    public static int selectedSlot = -1;
    public static byte[] hudData;
    public static boolean hudVisible;
    public static int eventParam;
    public static int pendingParam;
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnFlipped;
    public static int startCommand;
    public static boolean noTransition;
    public static boolean redrawAll;
    private static int endingStep;
    private static int cutsceneTimer;
    private static boolean cutsceneActive;
    public static int bandTimer;
    public static int bandTop;
    public static int bandBottom;
    public static int bandTopSpeed;
    public static int bandBottomSpeed;
    public static boolean bandActive;
    private static byte[][] tileData3 = new byte[3][];
    private static byte[][] resourceBlobs;
    public static byte[][] frameSpriteData = new byte[30][];
    public static short[][][] animFrames = new short[30][][];
    public static int[] animStates = new int[30];
    public static int[] sectionCache;
    public static boolean decoding;
    public int flags;
    public int actorId;
    public int state;
    public int subState;
    public int actorHealth;

    // Generic state timer, decremented each frame
    public int stateTimer;
    public int[] bounds = new int[4];
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] actorHeads = new GameCanvas[6];
    public static GameCanvas followActor;
    public static GameCanvas cameraTarget;
    public static GameCanvas bossActor;
    public static GameCanvas extraActor;
    public static int eventTimer;
    public static boolean levelNotOne;

    /**
     * Removes only the first match and returns the new length. An absent element leaves the array
     * and the length unchanged.
     */
    private static int removeFromList(GameCanvas a, GameCanvas[] arr, int len) {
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
            resetSavedState();
            clearGameState();
        }
        if ((flags & 2) != 0) {
            loadEntities(false);
            levelNotOne = levelIndex != 1;
        }
        if ((flags & 8) != 0) {
            focusIndex = -1;
            focusSubIndex = -1;
            redrawAll = true;
            gameState = 8;
            undoTileChanges();
            if (levelType == 1) {
                playSound(2);
            } else {
                playSound(1);
            }
            if (!noTransition) {
                if (targetLevel != 4) {
                    beginTransition(1, false);
                } else {
                    beginTransition(6, false);
                }
            }
            startTransition(10);
        }
        if ((flags & 0x10) != 0) {
            loadEntities(true);
        }
        if ((flags & 0x20) != 0) {
            gameState = 5;
            // The band starts 2 rows high around row 80 and opens 5 rows per step in each
            // direction.
            bandTop = 79;
            bandBottom = 81;
            bandTopSpeed = -5;
            bandBottomSpeed = 5;
            bandTimer = 0;
            bandActive = true;
            animStep = 1;
            beginTransition(0, true);
            playSound(0);
            startTransition(10);
        }
    }

    private static void resetLevelState() {
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Targets above 3 map to one level index lower, so 3 and 4 share index 3. The second test
        // forces target 4 to reload anyway.
        if (levelIndex != (targetLevel <= 3 ? targetLevel : targetLevel - 1)
                || (levelIndex == 3 && targetLevel == 4)) {
            undoTop = -1;
            for (int i = 0; i < 24; ++i) {
                // Frames 3 and 4 are never released here. Frame 1 is always released, and the
                // others are kept only when both levels list them.
                if (i != 4 && i != 3
                        && (i == 1 || !isTileShared(i, levelIndex, targetLevel))) {
                    releaseFrame(i);
                }
            }
            paletteData = null;
            backgroundData = null;
            spriteImages = null;
            fontImages = null;
            cellWeights = null;
            cellCosts = null;
            cellDistances = null;
            cellFlags = null;
            collisionMap = null;
            hudData = null;
            levelData = null;
            tileData3[2] = null;
            // -1 marks no level loaded, so the next reset always takes this branch.
            levelIndex = -1;
        }
        if (loadedLevel != targetLevel) {
            resetSavedState();
        }
        clearFrameImages(26);
        clearFrameImages(27);
        clearGameState();
    }

    private static void clearGameState() {
        player = null;
        player = null;
        cameraTarget = null;
        followActor = null;
        bossActor = null;
        extraActor = null;
        entityData = null;
        // Entity and actor arrays have 128 slots. Neighbor links are cut so cleared entities do
        // not keep each other reachable.
        for (int i = 127; i >= 0; --i) {
            if (entities[i] != null) {
                entities[i].neighbors[0] = null;
                entities[i].neighbors[1] = null;
                entities[i].neighbors[2] = null;
            }
            entities[i] = null;
            actors[i] = null;
        }
        for (int i = 5; i >= 0; --i) {
            actorHeads[i] = null;
        }
        entityCount = 0;
        entityRecordCount = 0;
        actorCount = 0;
        phase = 0;
        focusSubIndex = -1;
        focusIndex = -1;
        markerY = -1;
        markerX = -1;
        updateFlags = -1;
        viewInset = 0;
        viewInsetSpeed = 0;
        shakeAmount = 0;
        bonusType = -1;
        pendingDialog = -1;
        dialogState = -1;
        selectedSlot = -1;
        menuIndex = -1;
        bonusTarget = -1;
        dialogId = -1;
        activeItem = -1;
        activeEffect = -1;
        itemTimer = 0;
        effectTimer = 0;
        cameraLocked = false;
        controlsEnabled = true;
        eventTimer = 0;
        endTransition();
    }

    private static void loadEntities(boolean headerOnly) {
        spawnState = 0;
        int pos = 0;
        if (levelData == null) {
            return;
        }
        // Header: record count followed by 6-byte records
        entityRecordCount = levelData[pos++] & 0xff;
        if (entityRecordCount > 0) {
            entityData = new byte[6 * entityRecordCount];
            System.arraycopy(levelData, 1, entityData, 0, entityData.length);
            pos = 1 + entityData.length;
        }
        if (headerOnly) {
            return;
        }
        int[] args = new int[20];
        while (pos < levelData.length) {
            // length counts 16-bit values including type, x and y, so length - 3 are arguments.
            // args holds 20, so length can be at most 23.
            int length = levelData[pos++] & 0xff;
            short type = (short) (levelData[pos++] & 0xff | (levelData[pos++] & 0xff) << 8);
            short tileX = (short) (levelData[pos++] & 0xff | (levelData[pos++] & 0xff) << 8);
            short tileY = (short) (levelData[pos++] & 0xff | (levelData[pos++] & 0xff) << 8);
            for (int a = 0; a < length - 3; ++a) {
                args[a] = (short) (levelData[pos++] & 0xff | (levelData[pos++] & 0xff) << 8);
            }
            // Convert level tile size to internal size
            int x = (tileX << 12) / 11;
            // Example: tileX 11 gives 45056 / 11 = 4096. Positions in the level data are scaled by
            // 4096 / 11.
            int y = (tileY << 12) / 11;
            int id = -1;
            int t;
            for (t = 0; t < tileData2.length; t += 3) {
                if (type == (tileData2[t] & 0xff)) {
                    // The table matches on the low byte of the type, and its second byte becomes
                    // bits 16 and up of the id. Bit 0x20000 marks the player.
                    id = type + ((tileData2[t + 1] & 0xff) << 16);
                    break;
                }
            }
            if (id >= 0) {
                byte params = tileData2[t + 2];
                if ((id & 0x20000) != 0) {
                    // A spawn of (-1, -1) means unset, so only the first player record sets the
                    // spawn. Later loads reuse the stored spawn.
                    if (spawnX == -1 && spawnY == -1) {
                        spawnX = x;
                        spawnY = y;
                        spawnFlipped = args[0] != 0;
                    }
                    player = new GameCanvas(id, params, x, y, args);
                    player.reset2(spawnX, spawnY, spawnFlipped);
                    // Snap the camera straight to its target so the first frame does not scroll in
                    // from the origin.
                    updateCamera();
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    focusSubIndex = -1;
                    focusIndex = -1;
                } else {
                    if (id == 327683) {
                        // Placed 16 << 8 from the spawn, to the right when spawnFlipped and to the
                        // left otherwise.
                        x = spawnX - ((spawnFlipped ? -16 : 16) << 8);
                        y = spawnY;
                    }
                    // Records with id 10 are skipped when args[0] is 10, or when args[0] is 11 and
                    // args[3] is 4.
                    if ((id != 10 || args[0] != 10)
                            && (id != 10 || args[0] != 11 || args[3] != 4)) {
                        new GameCanvas(id, params, x, y, args);
                    }
                }
            }
        }
        // spawnState is 0 while records are being created and -1 once spawning has finished.
        spawnState = -1;
        finishSpawning();
        if (startCommand != 0) {
            handleCommand(startCommand, 1);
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
        // tileData starts with one offset per level. At each offset sits the level type byte,
        // followed by that level's asset ids up to the next offset. Level 5 runs to the end of the
        // table.
        int startA = tileData[levelA] + 1;
        int endA = (levelA != 5) ? tileData[levelA + 1] : tileData.length;
        int startB = tileData[levelB] + 1;
        int endB = (levelB != 5) ? tileData[levelB + 1] : tileData.length;
        while ((startA < endA) && (tileData[startA] != tile)) {
            ++startA;
        }
        while ((startB < endB) && (tileData[startB] != tile)) {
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
        int start = tileData[levelIndex];
        ++start;
        int count = ((levelIndex == 5) ? tileData.length : tileData[levelIndex + 1]) - start;
        if (slot >= count) {
            return true;
        }
        byte tile = tileData[start + slot];
        if (frameSpriteData[tile] == null) {
            // resourceIndex holds three bytes per tile: the file suffix, the blob index, and a
            // flag that keeps single-frame data when nonzero.
            int id = tile * 3;
            loadResources(new StringBuffer().append("/s").append(
                                    resourceIndex[id]).toString());
            ++id;
            decoding = true;
            decodeFrame(tile, resourceBlobs[resourceIndex[id]], id + 1);
            if (tile == 1) {
                animStates[tile] = (levelIndex == 2 || levelIndex == 0) ? 1 : 0;
            }
            resourceBlobs[resourceIndex[id]] = null;
            ++id;
            buildFrameImages(tile);
            if (resourceIndex[id] == 0 && animFrames[tile].length == 1) {
                clearFrameData(tile);
            }
            sectionCache = null;
            decoding = false;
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
        byte[] header = resourceBlobs[12 + levelIndex];
        mapWidth = header[0] & 0xff;
        skyWidth = header[1] & 0xff;
        mapHeight = header[2] & 0xff;
        skyHeight = header[3] & 0xff;
        levelTileBudget = header[4] & 0xff;
        skyTileBudget = header[5] & 0xff;
        System.out.println(new StringBuffer().append("_nSkySizeX:").append(
                                   skyWidth).append("_nSkySizeY:").append(skyHeight).toString());
        backgroundData = resourceBlobs[0 + levelIndex];
        collisionMap = resourceBlobs[6 + levelIndex];
        // Levels of type 2 load no sky data, so paletteData stays as it was.
        if (levelType != 2) {
            byte[] sourceTiles;
            if (levelIndex != 1 && levelIndex != 4) {
                sourceTiles = resourceBlobs[30];
            } else {
                sourceTiles = resourceBlobs[31];
            }
            // Crop only when the map is smaller than the sky on both axes. The first mapWidth
            // columns of each of the first mapHeight rows are kept.
            if (mapWidth >= skyWidth || mapHeight >= skyHeight) {
                paletteData = sourceTiles;
            } else {
                // Crop the sky map to the level size
                paletteData = new byte[mapWidth * mapHeight];
                for (int r = 0; r < mapHeight; ++r) {
                    System.arraycopy(sourceTiles, r * skyWidth, paletteData, r * mapWidth,
                                     mapWidth);
                }
                skyWidth = mapWidth;
                skyHeight = mapHeight;
            }
        }
        // The shift binds after the subtraction. Example: mapWidth 20 gives (220 - 128) << 12 =
        // 376832, / 11 = 34257, so cameraMinX = -34257.
        cameraMinX = -((mapWidth * 11 - 128 << 12) / 11);
        cameraMinY = -((mapHeight * 11 - 140 << 12) / 11);
        levelData = resourceBlobs[18 + levelIndex];
        hudData = resourceBlobs[24 + levelIndex];
        unloadResources();
        loadResources("/d1");
        buildTileTable(2, 9 + levelIndex);
        unloadResources();
        cameraX = 0;
        cameraY = 0;
    }

    private static void loadLevelStage(int level, int stage) {
        drawDialogTextWithHints(37, 37);
        if (stage == 2) {
            levelIndex = level;
            levelType = tileData[tileData[levelIndex]];
            loadLevel();
        } else if (stage == 3) {
            scrollingLevel = levelType != 1;
            spriteImages = loadTileImages(levelType, backgroundData, levelTileBudget);
        } else if (stage == 4) {
            // Scrolling levels and level 2 prerender a screen from paletteData. Fixed screens
            // build sky tile images instead.
            if (levelType != 2) {
                if (scrollingLevel || (level == 2)) {
                    System.out.println("Loading tilesset1");
                    System.out.println("Level_LoadingTilesetSK....");
                    renderTileMap((level == 2) ? 1 : 0);
                    System.out.println("...Level_LoadingTilesetSK");
                } else {
                    System.out.println("loading tileset2");
                    System.out.println("Level_loadTileset...");
                    fontImages = loadTileImages(3, paletteData, skyTileBudget);
                    System.out.println("....Level_loadTileset");
                }
            }
        } else {
            // Stages from 5 on load one sprite asset each
            loadAssetAt(stage - 5);
        }
    }

    private static void renderTileMap(int variant) {
        try {
            loadResources("/t");
            decodeFrame(29, resourceBlobs[3], -1);
            animStates[29] = variant;
            unloadResources();
            // drawTile draws through the static graphics, so it is swapped to screenGraphics for
            // this pass and put back afterwards.
            Graphics savedGraphics = graphics;
            graphics = screenGraphics;
            for (int col = 0; col < 11; ++col) {
                for (int row = 0; row < 12; ++row) {
                    drawTile(29, paletteData[col + row * 11] & 0xff,
                                       col * 11, row * 11, 0);
                }
            }
            // Column 10 is redrawn at x 117 and row 11 at y 129, so the 11-pixel grid fills
            // exactly 128 by 140.
            for (int row = 0; row < 12; ++row) {
                drawTile(29, paletteData[10 + row * 11] & 0xff,
                                   117, row * 11, 0);
            }
            drawTile(29, paletteData[131] & 0xff, 117, 129, 0);
            for (int col = 0; col < 11; ++col) {
                drawTile(29, paletteData[col + 121] & 0xff,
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
                animStates[3] = 1;
            }
            unloadResources();
            Image[] images = new Image[frameSpriteData[3].length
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
            releaseFrame(3);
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
        keyBuffer[++undoTop] = (short) (collisionMap[pos
                                               >> 1]);
        keyBuffer[++undoTop] = (short) (pos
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
            short index = keyBuffer[undoTop--];
            collisionMap[index] = (byte) (keyBuffer[undoTop--] & 255);
        }
    }

    private static void handleCommand(int code, int value) {
        if (code == 2) {
            eventParam = value;
        } else if (code == 3) {
            pendingParam = value;
            updateFlags |= 2;
        } else if (code >= 100 && code <= 199) {
            // Codes 100 to 199 go to every entity whose actorId equals the code.
            for (int i = 0; i < entityCount; ++i) {
                if (entities[i].actorId == code) {
                    entities[i].handleEvent(value);
                }
            }
        } else if (code == 249) {
            if (value == 0) {
                phase = 1;
            } else {
                phase = 2;
                startLevel(1, value);
            }
        } else if (code == 248) {
            if (phase == 0 && player != null
                    && player.actorHealth <= 0) {
                phase = 1;
            }
        } else if (code == 251) {
            beginTransition(value, false);
        } else if (code == 255) {
            if (value == 255) {
                startLevel(3, 14);
                endingState = -2;
                endingStep = -1;
            } else {
                if (levelIndex != 2) {
                    startLevel(5, levelIndex);
                } else {
                    gameState = 6;
                    cutsceneTimer = 0;
                    animStep = 0;
                    cutsceneActive = true;
                }
                targetLevel = value;
                loadedLevel = -1;
                // maxLevel only grows and records the highest level reached.
                if (maxLevel < value) {
                    maxLevel = value;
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
            bonusType = value;
            eventTimer = 0;
            if (bonusType == 1 || bonusType == 3) {
                cameraTarget.state = 4;
            }
            bonusTarget = -1;
        } else if (code == 201) {
            bonusTarget = -1;
            bonusType = -1;
            cameraTarget.state = 4;
        } else if (code == 203) {
            startLevel(2, value);
        } else if (code == 204) {
            eventTimer = 0;
            pendingDialog = value;
        } else if (code == 205) {
            setSelection(2);
            setMinigame(1, 5);
            player.state = 13;
            player.subState = 4;
            player.stateTimer = 20;
        } else if (code == 230) {
            controlsEnabled = value == 1;
        }
    }

    private static void updateActors() {
        ++frameCounter;
        for (GameCanvas a = actorHeads[1]; a != null;
                        a = a.neighbors[1]) {
            if (a.flags != -1) {
                a.runKindAction();
            }
        }
    }

    private static void updateCamera() {
        if (!scrollingLevel) {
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
        int vehicle = player.kind == 17 ? 1 : 0;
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
                                             + player.bounds[3]) >> 1) + (clipHeight
                                                                          << 7) + (clipY << 8);
            } else if (vehicle != 0) {
                cameraTargetY = -player.posY + 51968;
            } else {
                cameraTargetY = -((player.bounds[1]
                                             + player.bounds[3]) >> 1) + (clipHeight
                                                                          << 7) + (clipY << 8);
            }
        } else {
            // Keep more room ahead of the player in the facing direction
            int flip = ((player.flags & 1) == 0 ? 1 : 0) ^ (player.state == 10 ? 1 : 0);
            if (vehicle != 0) {
                cameraTargetX = -player.posX + (flip != 0 ? 9472 : 37888);
            } else {
                if (player.state == 15
                                || player.kind == 48
                                || player.kind == 47
                                || player.kind == 47
                                || player.kind == 47) {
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
            ++bobOffsetX;
        } else {
            bobOffsetX = 0;
        }
        if (vehicle != 0 && (player.flags & 1) == 0) {
            ++bobOffsetY;
        } else {
            bobOffsetY = 0;
        }
        // Each offset ramps over six frames up to 12288. Example: bobOffsetX 3 adds 6144.
        cameraTargetX += ((bobOffsetX < 6) ? (12288
                                              * bobOffsetX / 6) : 12288);
        cameraTargetX -= ((bobOffsetY < 6) ? (12288
                                              * bobOffsetY / 6) : 12288);
    }

    private static void setScrollSpeed(int speed) {
        // Positive values set hitFlag and negative ones clear it. Only the magnitude is kept, so
        // zero stops shaking with hitFlag false.
        if (speed > 0) {
            shakeAmount = speed;
            hitFlag = true;
            if (speed >= 10) {
                playSound(4);
            }
        } else {
            shakeAmount = -speed;
            hitFlag = false;
        }
    }

    private static void updateShake() {
        if (gameState == 4 || gameState == 5) {
            // During the band states the view is clipped to the band's interior with a 2-row
            // margin.
            clipX = 0;
            clipY = bandTop + 2;
            clipWidth = 128;
            clipHeight = bandBottom - bandTop - 4;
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
        clipX = 0 + viewInset;
        clipY = 0;
        clipWidth = 128 - (viewInset << 1);
        clipHeight = 140;
        // With the HUD shown, the view is limited to rows 11 to 108.
        if (hudVisible) {
            if (clipY < 11) {
                clipHeight -= 11 - clipY;
                clipY = 11;
            }
            if (clipY + clipHeight > 108) {
                clipHeight = 108 - clipY;
            }
        }
        if (dialogId >= 0 && clipHeight > 130) {
            clipHeight = 130;
        }
    }
}
