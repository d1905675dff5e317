import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static Random random = new Random();
    public static String titleText;
    public static String subtitleText;
    public static int gameState2;
    public static int animStep;
    public static int frameCounter;
    public static boolean paused = false;
    public static GameCanvas player;
    public static int menuItem;
    private static int[] tileFlagTable =
        {
            0x40000, 0x80000, 0x2, 0x200,
            0x100, 0x8, 0x4, 0x80, 0x80000
        };
    public static int blinkCounter = 0;
    public static boolean ready = false;
    public static Graphics graphics;
    public static int dirtyFlags;
    public static int lastKey;
    public static int cameraLeft;
    public static int cameraTop;
    public static int selectedRow;
    public static int announceIndex;
    public static int score;
    public static int animFrame3;
    public static int bestScore2;
    public static int coinCount;
    public static int frameCounter2;
    public static int stage;
    public static int entityCount;
    // 6 bytes per animated block: width, height, frame, column, row, type
    public static byte[] blockData;
    public static GameCanvas[] entities;
    public static int entityCount2;
    public static GameCanvas[] actors;
    public static int actorCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int altMapStride;
    public static int minCameraX;
    public static int minCameraY;
    public static byte[] paletteData;
    public static byte[] hitDataOrMap;
    public static Image[] spriteImages;
    public static Image[] fontImages;
    public static int stageCount;
    public static int currentArea;
    public static int gameState;
    public static int currentLevel;
    public static int levelTime;
    public static int levelScore;
    public static int itemCount;
    public static int enemyCount;
    public static int bonusPoints;
    public static boolean hasBonus;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static boolean hitFlag;
    public static int cursorX;
    public static int introTimer;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int cameraOffsetX;
    public static int offsetY;
    public static int cameraOffsetY;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeedX;
    private static byte[] starSize;
    private static boolean starsMoving;
    public static int lastCameraX;
    public static int animTick;
    public static int lastCameraY;
    public static int lastCameraX2;
    public static Graphics backGraphics;
    public static Image backBuffer2 = Image.createImage(128, 140);
    public static int hoverIndex = -1;
    public static int comboCount;
    public static int animFrame;
    public static byte[] entityData;
    public static boolean isLoading;
    public static int deathCount;
    public static int controlState;
    public static int dataOffset;
    public static int animPhase;
    public static int deaths;
    public static int endOffset;
    public static int kills;
    public static boolean fastTransition;
    public static int deaths2;
    public static int checkpoint;
    public static int bestScore;
    public static int menuIndex;
    public static int maxUpgrade;
    public static GameCanvas[] activeObjects;
    public static int bonus;
    public static int cursorY;
    public static boolean redrawPending;
    private static int introDelay;
    private static boolean introShown;
    public static int heldKeys;
    public static int pressedKeys;
    public static long startTime;
    public static int[] animStates = new int[30];
    public int spriteType;
    public int flags;
    public int velX;
    public int velY;
    public int carRotation;
    public int actionRepeat;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] actorHeads = new GameCanvas[6];
    public static GameCanvas cameraTarget;

    private static void drawSpriteObject(int index, int viewX, int viewY) {
        int base = index * 6;
        byte column = blockData[base + 3];
        byte row = blockData[base + 4];
        int left = column << 4;
        int top = row << 4;
        // Blocks are culled against the 186x203 world-unit view. Column and row are in 16-unit
        // tiles, and width and height are in tiles.
        if (left < viewX + 186 && left + (blockData[base + 0] << 4) >= viewX && top < viewY + 203 && top + (blockData[base + 1] << 4) >= viewY) {
            byte type = blockData[base + 5];
            byte frame = blockData[base + 2];
            // World tiles of 16 units are drawn as 11-pixel tiles. Example: column 5 with viewX 32
            // is drawn at 55 - 22 = 33.
            int startX = column * 11 - viewX * 11 / 16;
            int drawY = row * 11 - viewY * 11 / 16;
            int rowStart = row * mapWidth;
            int r = 0;
            while (r < blockData[base + 1]) {
                if (drawY >= clipY - 11) {
                    if (drawY > clipY + clipHeight) {
                        break;
                    }
                    int drawX = startX;
                    int cell = rowStart + column;
                    int c = 0;
                    while (c < blockData[base + 0]) {
                        if (drawX >= -11) {
                            if (drawX > 128) {
                                break;
                            }
                            loadTileFrame(7, type, frame, drawX, drawY, 0, 0, 0);
                            int tile;
                            if ((tile = hitDataOrMap[cell] & 0xff) != 255 && spriteImages[tile] != null) {
                                graphics.drawImage(spriteImages[tile], drawX, drawY, 20);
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
            blockData[base + 2] = (byte) nextFrame;
        }
    }

    private static void renderFrame() {
        int shake = 0;
        if (isLoading) {
            cameraOffsetX = deaths2;
            offsetY = checkpoint;
        } else {
            if (hasBonus) {
                if (cameraTargetX > 0) {
                    cameraTargetX = 0;
                }
                if (cameraTargetX < minCameraX) {
                    cameraTargetX = minCameraX;
                }
                if (cameraTargetY > 0) {
                    cameraTargetY = 0;
                }
                if (cameraTargetY < minCameraY) {
                    cameraTargetY = minCameraY;
                }
                // Easing moves halfway to the clamped target each frame.
                offsetY = (offsetY + cameraTargetY) / 2;
                cameraOffsetX = (cameraOffsetX + cameraTargetX) / 2;
            } else {
                cameraOffsetX = cameraTargetX;
                offsetY = cameraTargetY;
            }
        }

        // screen shake
        if (cameraX > 0) {
            if (hasBonus) {
                // cameraX << 7 equals cameraX/2 pixels in 8-bit fixed point.
                shake = cameraX << 7;
                if ((cameraX & 1) != 0) {
                    shake = -shake;
                }
                if (hitFlag) {
                    offsetY += shake;
                } else {
                    cameraOffsetX += shake;
                }
            } else {
                cameraOffsetY = cameraX >> 1;
                if ((cameraX & 1) != 0) {
                    cameraOffsetY = -cameraOffsetY;
                }
                offsetY += cameraOffsetY;
            }
            cameraX--;
        }
        // snap the camera to whole tiles of the 11-pixel grid
        cameraOffsetX = ((cameraOffsetX * 11) >> 4);
        offsetY = ((offsetY * 11) >> 4);
        cameraOffsetX &= 0xFFFFFF00;
        offsetY &= 0xFFFFFF00;

        cameraOffsetX = (cameraOffsetX << 4) / 11;
        offsetY = (offsetY << 4) / 11;
        if (cameraOffsetX > 0) {
            cameraOffsetX = 0;
        }

        if (cameraOffsetX < minCameraX) {
            cameraOffsetX = minCameraX;
        }
        if (offsetY > 0) {
            offsetY = 0;
        }

        if (offsetY < minCameraY) {
            offsetY = minCameraY;
        }

        // Camera offsets are fixed point with 8 fraction bits and are never positive. Negating
        // gives the world position of the view.
        int viewX = -(cameraOffsetX >> 8);
        int viewY = -(offsetY >> 8);
        boolean moved = (viewX != lastCameraX2) || (viewY != lastCameraY);

        // During loading, objects are updated here only when deathCount is 12 or more.
        // updateObjects handles the other case, so one path runs in each frame.
        if (!isLoading || deathCount >= 12) {
            // A short shake moves the view less than one screen. The existing visible list can
            // then be reused instead of being rebuilt from every entity.
            if (gameState == 1 && (!moved || cameraX != 0 && Math.abs(viewY - lastCameraY) < 192 && Math.abs(viewX - lastCameraX2) < 176)) {
                for (GameCanvas g = actorHeads[1]; g != null; g = g.neighbors[1]) {
                    g.computeBounds();
                }

            } else {

                // The lists must be cleared first because updateVisibility rebuilds them from
                // scratch.
                for (int head = 5; head >= 0; head--) {
                    actorHeads[head] = null;
                }

                for (int index = 0; index < entityCount2; index++) {
                    entities[index].updateVisibility(moved);
                }

            }
            if (!hasBonus) {
                offsetY += cameraOffsetY << 8;
            }
        }

        updateShake();

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (gameState == 0 || currentArea == 2) {
            drawBackground();
        }

        for (int index = entityCount - 1; index >= 0; index--) {
            drawSpriteObject(index, viewX, viewY);
        }
        for (int index = 0; index < entityCount; index++) {
            if (entities[index] == null || (entities[index].flags & 0x2000) == 0) {
                continue;
            }
            entities[index].update();
        }

        drawTiles(viewX, viewY);

        updateViewport(viewX, viewY);

        if (gameState == 2) {
            drawStars();
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Actors are drawn in three passes by carRotation (0, then 1, then 2), so higher values
        // appear on top.
        for (int layer = 0; layer <= 2; layer++) {
            for (GameCanvas g = actorHeads[0]; g != null; g = g.neighbors[0]) {
                if (g.carRotation == layer) {
                    g.update();
                }
            }
        }

        if (!hasBonus && shake != 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            fillRectColor(0, 0, 0, 128, 3);
            fillRectColor(0, 0, 137, 128, 3);
        }
    }

    private static void initStars() {
        starX = new int[80];
        starY = new int[80];
        starSpeedX = new int[80];
        starSize = new byte[80];
        for (int star = 0; star < 80; star++) {
            // nextInt() % 100 lies between -99 and 99, so start positions can be negative.
            // drawStars wraps them into view.
            starX[star] = random.nextInt() % 100 * 128 / 100;
            starY[star] = random.nextInt() % 100 * 140 / 100;
            // Horizontal speed ranges from -10 to -6.
            starSpeedX[star] = -10 + Math.abs(random.nextInt() % 5);
            // The value can be -1, 0 or 1. Any nonzero value gives a 2x2 star.
            starSize[star] = (byte) (random.nextInt() % 2);
        }

        starsMoving = true;
    }

    private static void drawStars() {
        for (int star = 0; star < 80; star++) {
            // Stars stop moving while gameState2 is 9.
            if (starsMoving && gameState2 != 9) {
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
            if (starSize[star] != 0) {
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
            int backRow = firstCol + ((firstRow + row) * (currentArea != 4 ? mapWidth : altMapStride));
            int frontRow = firstCol + ((firstRow + row) * mapWidth);
            int drawY = startY + row * 11;
            for (int col = 0; col <= cols; col++) {
                int drawX = startX + col * 11;
                int backCell = backRow + col;
                int frontCell = frontRow + col;
                // An exception skips only the current cell, and the rest of the row still draws.
                try {
                    int tile = hitDataOrMap[frontCell] & 0xff;
                    int backTile;
                    if (gameState == 1 && currentArea != 2 && (backTile = paletteData[backCell] & 0xff) < fontImages.length && fontImages[backTile] != null) {
                        graphics.drawImage(fontImages[backTile], drawX, drawY, 20);
                    }
                    if (tile >= 0 && tile != 255 && spriteImages[tile] != null) {
                        graphics.drawImage(spriteImages[tile], drawX, drawY, 20);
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
        int lastCol = lastCameraX2 >> 4;
        int lastRow = lastCameraY >> 4;

        // Runs before the early return, so it happens every frame.
        for (int index = 0; index < actorCount; index++) {
            if ((actors[index].flags & 0x402000) == 0x402000) {
                actors[index].drawRoad();
            }
        }

        // animTick and lastCameraX hold the tile column and row last rendered into the back
        // buffer. If they are unchanged, only the pixel position is recorded.
        if (col == animTick && row == lastCameraX) {
            lastCameraX2 = viewX;
            lastCameraY = viewY;
            return;
        }
        // The back buffer is 13x14 tiles and wraps in both directions. When the view moves less
        // than that, only the newly exposed column band and row band are drawn. A -1 in the saved
        // tile position forces a full redraw.
        if (hasBonus && (animTick != -1 || lastCameraX != -1)
                && Math.abs(col - lastCol) < 13 && Math.abs(row - lastRow) < 14) {
            // redraw only the tiles that scrolled into the wrapping back buffer
            int fromCol;
            int toCol;
            if (viewX > lastCameraX2) {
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
            if (viewX > lastCameraX2) {
                stripFromCol = col;
                stripToCol = lastCol + 13;
            } else {
                stripFromCol = lastCol;
                stripToCol = col + 13;
            }
            int fromRow;
            int toRow;
            if (viewY > lastCameraY) {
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
            // Full redraw: clear the buffer and render a window of 13x14 tiles when hasBonus is
            // set, otherwise 11x12.
            renderRegion(col, row, col + (hasBonus ? 13 : 11), row + (hasBonus ? 14 : 12));
        }
        animTick = col;
        lastCameraX = row;
        lastCameraX2 = viewX;
        lastCameraY = viewY;
    }

    private static void drawTile(int cell, int tx, int ty) {
        int tile;
        if ((tile = hitDataOrMap[cell] & 0xff) != 255 && spriteImages[tile] != null) {
            backGraphics.drawImage(spriteImages[tile], tx, ty, 20);
        }
    }

    private static void drawBackground() {
       graphics.drawImage(backBuffer2 , 0 , 0 , 20 );
    }

    /**
     * x1 and y1 bound the columns, x2 and y2 bound the rows, and both ends are exclusive. Ends are
     * clamped to the map size, and an empty range draws nothing.
     */
    private static void renderRegion(int x1, int x2, int y1, int y2) {
        if (y1 > mapWidth) {
            y1 = mapWidth;
        }
        if (y2 > mapHeight) {
            y2 = mapHeight;
        }
        if (x1 >= y1 || x2 >= y2) {
            return;
        }
        backGraphics.setClip(0, 0, 143, 154);
        int iw, ih;
        if (hasBonus) {
            iw = 143;
            ih = 154;
        } else {
            iw = 121;
            ih = 132;
        }
        int ty = x2 * mapWidth;
        int tvy = x2 * 11;
        for (int y = x2; y < y2; y++) {
            int tvx = x1 * 11;
            for (int x = x1; x < y1; x++) {
                // Pixel positions wrap modulo the buffer size (143 = 13*11, 154 = 14*11), so the
                // buffer stores a toroidal window of the map.
                drawTile(ty + x, tvx % iw, tvy % ih);
                tvx += 11;
            }

            ty += mapWidth;
            tvy += 11;
        }
    }

    private static void startLevel(int type, int message) {
        hoverIndex = message;
        comboCount = type;
        animFrame = 2;
        // Setting the high 16 bits marks those areas for redraw.
        dirtyFlags |= 0xffff0000;
        // While loading, the closing bars are skipped and the message screen shows at once.
        if (isLoading) {
            animFrame = 7;
        }
        introTimer = 0;
        cursorX = 0;
        announceIndex = -1;
        startTransition(10);
        animStep = 0;
    }

    private static void finishTransition() {
        if (comboCount == 3 || comboCount == 4) {
            startNewGame();
        } else if (comboCount == 6) {
            gameState2 = 6;
            introDelay = 0;
            animStep = 0;
            introShown = true;
        } else if (comboCount == 5) {
            // On levels 4 and 6 this chains straight into a type-6 transition at its message
            // stage. It returns before hoverIndex is reset.
            if (currentLevel == 4 || currentLevel == 6) {
                startLevel(6, currentArea);
                animFrame = 7;
                return;
            }
            gameState2 = 6;
            introDelay = 0;
            animStep = 0;
            introShown = true;
        }
        hoverIndex = -1;
        dirtyFlags |= 0xffff0000;
        redrawPending = true;
    }

    private static void drawTransition() {
        graphics.setClip(0, 0, 128, 160);

        if (animFrame >= 7 && animFrame < 47) {
            fillRectColor(0xff000000, 0, 0, 128, 160);

            animStates[4] = 0;
            if (comboCount == 1) {
                drawText(readTileString(1, hoverIndex), 64, 80, 3);
                drawDialogText(24, 23);
                if ((pressedKeys & 0x14020) != 0) {
                    clearGameState();
                    loadEntities(false);
                    applyFlags(8);
                } else if ((pressedKeys & 0x8000) != 0) {
                    runMenuAction(23);
                }
            } else {
                if (comboCount == 3) {
                    drawText(readTileString(1, 14), 64, 80, 3);
                } else if (comboCount == 4) {
                    drawText(readTileString(1, hoverIndex), 64, 80, 3);
                } else if (comboCount == 5) {
                    drawText(readTileString(1, 15), 64, 80, 3);
                } else if (comboCount == 6) {
                    drawText(readTileString(1, currentArea == 3 ? 16 : 17), 64, 80, 3);
                } else {
                    drawText(readTileString(2, hoverIndex), 64, 80, 3);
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
            if (animFrame < 7) {
                // Bar height grows by 11 pixels per frame. At frame 6 each bar is 66 high, leaving
                // the middle 28 rows open.
                height = animFrame * 11;
            } else {
                // For frames 47 to 54 the bars shrink. Frame 47 gives 77, leaving 6 rows open, and
                // frame 54 gives 0.
                height = (54 - animFrame) * 11;
            }
            int bottom = 160 - height;
            fillRectColor(0xff000000, 0, 0, 128, height);
            fillRectColor(0xff000000, 0, bottom, 128, height);
            drawLineColor(0xff84c300, 0, 128, height - 1, height - 1);
            drawLineColor(0xff84c300, 0, 128, bottom + 1, bottom + 1);
        }

        if (animFrame < 7) {
            animFrame++;
        }
        if (animFrame > 54) {
            finishTransition();
        }
    }

    private static void beginTransition(int script, boolean fast) {
        isLoading = true;
        if (fast) {
            fastTransition = true;
            deathCount = 0;
            hasBonus = true;
        } else {
            fastTransition = false;
            // A value of 12 or more keeps updateObjects idle so renderFrame updates the objects.
            // Script 1 sets 11 and runs one scripted update at once.
            deathCount = 25;
        }
        introTimer = 0;
        cursorX = 0;
        announceIndex = -1;
        loadLevelHeader(script);
        dirtyFlags = -1;
        if (script == 1 || script == 6 && currentLevel == 4) {
            hasBonus = true;
            lastCameraX = -1;
            animTick = -1;
            deathCount = 11;
            updateObjects();
        } else if (hasBonus) {
            lastCameraX = -1;
            animTick = -1;
        }
    }

    /**
     * Scripts sit back to back from offset 1. Each starts with a little-endian 16-bit length L. A
     * script with L of zero is just those 2 bytes. Otherwise a second 16-bit value follows, then L
     * bytes, so it takes 4 + L bytes. For example, script 0 with L = 5 spans offsets 1 to 9, and
     * the next length is read at 10.
     */
    private static void loadLevelHeader(int script) {
        controlState = 0;
        dataOffset = 1;
        deaths = ((entityData[dataOffset] & 0xff) + ((entityData[dataOffset + 1] & 0xff) << 8));
        // skip the preceding scripts, each prefixed by its 16-bit length
        do {
            if (controlState >= script) {
                break;
            }
            controlState++;
            dataOffset += 2;
            if (deaths > 0) {
                dataOffset = dataOffset + (deaths + 2);
            }
            deaths = ((entityData[dataOffset] & 0xff) + ((entityData[dataOffset + 1] & 0xff) << 8));
        } while (true);
        dataOffset += 2;
        if (deaths > 0) {
            animPhase = ((entityData[dataOffset] & 0xff) + ((entityData[dataOffset + 1] & 0xff) << 8));
            dataOffset += 2;
            // A positive skip target is stored relative to the start of the script body and
            // becomes an absolute offset here. Zero or negative values keep their meaning for the
            // skip key.
            if (animPhase > 0) {
                animPhase += dataOffset;
            }
        }
        // From here on deaths is the end offset of the script and endOffset is the read cursor.
        // isLoadComplete compares the two.
        deaths += dataOffset;
        endOffset = dataOffset;
        kills = 0;
        // Start easing from the current camera with its fraction bits cleared.
        deaths2 = cameraOffsetX & 0xFFFFFF00;
        checkpoint = offsetY & 0xFFFFFF00;

        bestScore = 0;
        menuIndex = 0;
        maxUpgrade = 0;
        cursorY = -1;
        activeObjects = new GameCanvas[100];
    }

    private static void endTransition() {
        if (!isLoading) {
            return;
        }
        if (gameState == 1) {
            lastCameraX2 = -1;
            lastCameraX2 = -1;
        }
        // Only gameState 1 leaves hasBonus clear after loading.
        hasBonus = gameState != 1;
        isLoading = false;
        fastTransition = false;
        dirtyFlags |= 0xffff0000;
        redrawPending = true;
        if (player != null && (gameState == 1 || player.state != 13)) {
            player.flags &= 0xfffff3ff;
            player.state = 4;
            player.subState = 0;
            stopSound();
            startTransition(5);
        }
        activeObjects = null;
        cameraOffsetX = cameraTargetX;
        offsetY = cameraTargetY;
        // A -1 tile position makes the next updateViewport redraw the whole back buffer.
        animTick = -1;
        lastCameraX = -1;
        cameraX = 0;
    }

    private static boolean isLoadComplete() {
        // Loading is complete only when the cursor has reached the end of the script and kills is
        // 0.
        if (endOffset < deaths || kills != 0) {
            return false;
        }
        return true;
    }

    private static void updateObjects() {
        if (deathCount >= 12) {
            return;
        }
        if (deathCount == 0 && bonus > 0) {
            bonus--;
            if (bonus == 0) {
                cursorY = -1;
                dirtyFlags |= 2;
            }
        }
        if (!fastTransition && endOffset > dataOffset) {
            if ((heldKeys & 0x4020) != 0) {
                if (animPhase < 0) {
                    endTransition();
                    return;
                }
                // Skipping only moves the cursor forward, to the script's skip target.
                if (endOffset <= animPhase) {
                    endOffset = animPhase;
                    kills = 0;
                }
            } else if ((pressedKeys & 0x8000) != 0) {
                pushState();
                stopAllSounds();
                gameState2 = 9;
                enterMenu(3, 1);
                animStep = -1;
                startTransition(5);
                return;
            }
        }
        // ease the scripted camera toward its target
        if (maxUpgrade > 0) {
            deaths2 = (((maxUpgrade - 1) * deaths2 + bestScore) / maxUpgrade);
            checkpoint = (((maxUpgrade - 1) * checkpoint + menuIndex) / maxUpgrade);
            maxUpgrade--;
        }
        for (int head = 5; head >= 0; head--) {
            actorHeads[head] = null;
        }

        // The loop stops at the first null entry, so objects must be packed from index 0 with a
        // null after the last one.
        for (int index = 0; activeObjects[index] != null; index++) {
            GameCanvas g;
            if (((g = activeObjects[index]).flags & 0x8000000) != 0 && g.actionRepeat >= 0 && g.isAtLastFrame()) {
                g.advanceFrame();
                g.velX = 0;
                g.velY = 0;
            }

            g.updateVisibility(true);
            if ((g.flags & 0x20000000) != 0) {
                continue;
            }
            if (((g.flags & 0x2000) != 0 && g != player && g != cameraTarget) || g.spriteType == 8912930) {
                g.runKindAction();
            }

            g.updateAnimation();
        }


        updateCamera();
    }
}
