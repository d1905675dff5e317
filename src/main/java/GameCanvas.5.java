import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one entity whose setup and drawing depend on type. The static tables are shared
 * sprite data indexed by set, with room for 30 sets.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static String displayText;
    public static int screenIndex;
    public static boolean stopRequested = false;
    public static boolean gameOver = false;
    public static GameCanvas player;
    public static short[] levelData;
    public static Graphics graphics;
    public static int tick;
    public static GameCanvas[] entities;
    public static Image[] images;
    public static int gameMode;
    public static int levelIndex;
    public static int blockCount = -1;
    public static int stageNumber;
    public static int inputState;
    public static int cameraX;
    public static int cameraY;
    public static boolean loadingSave;
    public static int[][] colorTable;
    public static int timer;
    public static long lastTick;
    private static byte[][] layerData = new byte[3][];
    public static byte[][] moduleSizes = new byte[30][];
    public static short[][] frameModuleStart = new short[30][];
    public static byte[][] frameRects = new byte[30][];
    public static byte[][] frameModules = new byte[30][];
    public static short[][] animFrameStart = new short[30][];
    public static byte[][] animFrames = new byte[30][];
    public static byte[][][] moduleRemaps = new byte[30][][];
    public static int[] remapIndex = new int[30];
    public static int[] paletteIndex = new int[30];
    public static Image[][][][] moduleImageCache = new Image[30][][][];
    public int type;
    public int flags;
    public int entityId;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int layer;
    public int state;
    public int stateParam;
    public int hitPoints;
    public int animTimer;
    public int rightExtent;
    public int leftExtent;
    public int spriteSet;
    public int animation;
    public int frame;
    public int frameTime;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public static GameCanvas focusEntity;

    private static void drawAnimFrame(int set, int anim, int frameIndex, int x, int y, int transform, int shiftX, int shiftY) {
        int stride = animFrames[set].length >> 2;
        int entry = animFrameStart[set][anim] + frameIndex;
        // Each animation table holds four equal columns of length stride: the frame's low byte, a
        // byte whose bits 2-3 give frame bits 8-9 and whose bits 0-1 give a flip, then x and y
        // offsets. For example, 0x05 with 0x04 gives frame 0x105.
        int frameId = animFrames[set][entry] & 0xff | (animFrames[set][entry + stride] & 0xc) << 6;
        if ((transform & 0x20) != 0) {
            // Offsets are stored at a 16-pixel scale and shrunk to the 11-pixel screen scale, so
            // 16 becomes 11. A mirrored axis adds the offset instead of subtracting it.
            int dx = animFrames[set][entry + (stride << 1)] * 11 / 16;
            if ((transform & 1) != 0) {
                shiftX += dx;
            } else {
                shiftX -= dx;
            }
            int dy = animFrames[set][entry + 3 * stride] * 11 / 16;
            if ((transform & 2) != 0) {
                shiftY += dy;
            } else {
                shiftY -= dy;
            }
        }
        // Because & binds tighter than ^, only the entry's two flip bits toggle the caller's
        // transform. Higher bits such as 0x20 pass through unchanged.
        drawFrame(set, frameId, x - shiftX, y - shiftY, transform ^ animFrames[set][entry + stride] & 3, shiftX, shiftY);
    }

    private static void getFrameRect(int set, int[] rect, int frameId, int transform, int x, int y) {
        int index = frameId << 2;
        byte left = frameRects[set][index++];
        byte top = frameRects[set][index++];
        // Left and top are signed bytes, while width and height are read unsigned, 0..255.
        int width = frameRects[set][index++] & 0xff;
        int height = frameRects[set][index] & 0xff;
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
        // frameModuleStart has one more entry than there are frames, so the next frame's start
        // marks where this one ends.
        int moduleCount = frameModuleStart[set][frameId + 1] - frameModuleStart[set][frameId];
        for (int i = 0; i < moduleCount; i++) {
            drawFrameModule(set, frameId, i, x, y, transform);
        }
    }

    private static void drawFrameModule(int set, int frameId, int index, int x, int y, int transform) {
        // frameModules also has four columns of length stride: module index, x offset, y offset
        // and flags. frameModuleStart gives each frame's first row.
        int entry = frameModuleStart[set][frameId] + index;
        int stride = frameModules[set].length >> 2;
        int moduleFlags = frameModules[set][entry + 3 * stride] & 0xff;
        int module = frameModules[set][entry] & 0xff;
        // A remap index below 0 keeps the stored module numbers. Otherwise the selected table
        // substitutes them.
        if (remapIndex[set] >= 0) {
            module = moduleRemaps[set][remapIndex[set]][module] & 0xff;
        }
        int drawX;
        if ((transform & 1) != 0) {
            // When mirrored, the module is reflected about x. A module 10 wide at offset 3 spans
            // x+3..x+13 normally and x-13..x-3 when flipped.
            drawX = x - ((moduleSizes[set][module << 1] & 0xff) + frameModules[set][entry + stride]);
        } else {
            drawX = x + frameModules[set][entry + stride];
        }
        int drawY;
        if ((transform & 2) != 0) {
            drawY = y - ((moduleSizes[set][(module << 1) + 1] & 0xff) + frameModules[set][entry + (stride << 1)]);
        } else {
            drawY = y + frameModules[set][entry + (stride << 1)];
        }
        // Again & comes before ^, so the module's low four flag bits toggle the frame transform.
        drawModule(set, module, drawX, drawY, transform ^ moduleFlags & 0xf);
    }

    private static void drawModule(int set, int module, int x, int y, int transform) {
        // The mirror bits map to Sprite transforms: bit 0 to TRANS_MIRROR (2) and bit 1 to
        // TRANS_MIRROR_ROT180 (1). Both together give 3, which is TRANS_ROT180.
        int mirror = transform & 3;
        Image image = null;
        if (moduleImageCache != null) {
            // Images are cached per set, module and palette, so each palette of a module is loaded
            // once as its own image.
            image = moduleImageCache[set][module][paletteIndex[set]][0];
        }
        if (image == null) {
            // A module that cannot be loaded is skipped without drawing. Nothing is cached for it,
            // so the load is tried again on the next draw.
            if ((image = loadModuleImage(set, module)) == null) {
                return;
            }
            moduleImageCache[set][module][paletteIndex[set]][0] = image;
        }
        // bit 0 mirrors horizontally, bit 1 flips vertically
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                ((mirror & 1) != 0 ? 2 : 0) | ((mirror & 2) != 0 ? 1 : 0), x, y, 0);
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
        layer = 2;
        this.type = type;
        this.spriteSet = spriteSet;
        switch (this.type) {
            case 8:
                this.params = new int[15];
                entityId = args[0];
                state = 0;
                hitPoints = args[1];
                // args[2..3] go to params[0..1], args[4..5] are skipped, and args[6..12] fill
                // params[4..10].
                System.arraycopy(args, 2, this.params, 0, 2);
                this.params[2] = 10;
                this.params[3] = 10;
                System.arraycopy(args, 6, this.params, 4, 7);
                flags |= 0x800000;
                break;
            case 9:
                layer = 1;
                flags |= 0x42000000;
                this.params = new int[2];
                hitPoints = 1;
                state = args[0];
                entityId = args[1];
                // flags are set before setAnimation because it reads bit 0x2000000 to apply the
                // frame offset.
                setAnimation(state);
                break;
            case 10:
                this.spriteSet = args[0];
                if (args[1] >= 0) {
                    frame = args[1];
                    // A frameTime of -1 marks a static frame, which drawSprite draws directly
                    // instead of playing an animation.
                    frameTime = -1;
                } else {
                    setAnimation(args[2]);
                    frame = args[3];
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
                    layer = 2;
                    break;
                }
                layer = 0;
                break;
            case 20:
                stateParam = -1;
                flags = 32;
                state = 0;
                // Type 20 becomes a registered entity only when no save is loading and gameMode is
                // 2. In every other case it returns here, skipping bounds and addEntity.
                if (!loadingSave) {
                    if (gameMode == 2) {
                        break;
                    }
                    addToGroup(0, this);
                    addToGroup(1, this);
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
                layer = 0;
                stateParam = 1;
                frameTime = -1;
                break;
            case 29:
                layer = 0;
                flags |= 0x2000000;
                this.params = new int[1];
                state = args[0];
                entityId = args[1];
                hitPoints = 1;
                setAnimation(args[0]);
                break;
            case 31:
                this.params = new int[3];
                System.arraycopy(args, 0, this.params, 0, 3);
                layer = 0;
                state = 0;
                setAnimation((this.params[2] == -1 ? 4 : 0) + 0);
                break;
            case 36:
                this.params = new int[6];
                flags = -1065353216;
                entityId = args[0];
                animation = -1;
                frame = 0;
                frameTime = -1;
                this.params[0] = args[2];
                break;
            case 37:
                entityId = args[0];
                state = 0;
                layer = 0;
                hitPoints = 1;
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
                            frame = 2;
                            frameTime = -1;
                            break;
                        default:
                            break;
                    }
                    this.params[7] -= heightAdjust;
                    addToGroup(0, this);
                    addToGroup(1, this);
                    break;
                }
            case 52:
                flags |= 0x40800000;
                entityId = args[0];
                state = args[1];
                stateParam = 20480;
                break;
            case 65537:
                this.params = new int[16];
                hitPoints = 1;
                this.params[15] = args[0];
                this.params[10] = 768;
                flags = 41943040;
                state = 4;
                initCollider();
                setAnimation(9);
                if (args[0] == 0) {
                    focusEntity = this;
                    entityId = 199;
                }
                break;
            case 65568:
                entityId = args[0];
                if (entityId == 77) {
                    flags |= 0xc0000000;
                }
                this.params = new int[15];
                this.params[10] = 0;
                // Snaps x to the centre of its tile, so 0x3456 becomes 0x3800.
                this.posX = (this.posX & ~0xfff) + 2048;
                initCollider();
                if (args[1] == 0) {
                    state = 4;
                    updateBounds();
                    rightExtent = bounds[2] - posX;
                    leftExtent = this.posX - bounds[0];
                } else {
                    setAnimation(2);
                    state = 6;
                    // The tile below becomes type 7 and blockCount drops by 2.
                    setTile(this.posX >> 12, (this.posY >> 12) + 1, 7);
                    blockCount -= 2;
                    this.params[2] = this.posY;
                }
                layer = 0;
                hitPoints = 1;
                // Scaled by 16/11 and then divided by 16, so 22 becomes 2.
                this.params[5] = args[2] * 16 / 11 >> 4;
                this.params[6] = args[3] * 16 / 11 >> 4;
                this.params[14] = 0;
                break;
            case 196608:
                entityId = 197;
                layer = 1;
                this.params = new int[24];
                this.params[10] = 2048;
                break;
            case 327683:
                entityId = 199;
                this.params = new int[19];
                this.params[10] = 768;
                this.params[9] = 1;
                this.params[14] = 144;
                this.params[15] = 144;
                hitPoints = 100;
                state = 4;
                stateParam = 0;
                // The flags include 0x2000000, and bit 0 is set before setAnimation, so the first
                // frame offset is applied already mirrored.
                flags = -1040187392;
                // Every instance of this type replaces focusEntity.
                focusEntity = this;
                if (args[0] == 1) {
                    flags |= 1;
                }
                setAnimation(110);
                initCollider();
                break;
            case 458754:
                entityId = 198;
                layer = 1;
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
                stateParam = 4;
                hitPoints = 1;
                setAnimation(3);
                initCollider();
                this.params[18] = this.posY;
                break;
            case 2097175:
                entityId = 196;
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
                layer = 1;
                this.params = new int[9];
                frameTime = -1;
                animation = -1;
                frame = args[0];
                flags = 536870912;
                break;
            case 4194354:
                this.params = new int[10];
                this.params[0] = args[0] * 16 / 11;
                this.params[1] = args[1] * 16 / 11;
                entityId = args[2];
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
                hitPoints = this.params[7] + 1;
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
                hitPoints = this.params[6];
                this.spriteSet = -1;
                break;
            case 6291467:
                entityId = args[5];
                this.params = new int[6];
                this.params[0] = (args[0] << 4) / 11;
                this.params[1] = (args[1] << 4) / 11;
                this.params[4] = args[2];
                this.params[5] = args[3];
                this.params[2] = args[4] & 1;
                target = findEntity(args[6]);
                if (this.params[2] == 2) {
                    this.params[2] = 1;
                }
                if ((args[4] & 2) != 0) {
                    hitPoints = -1;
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
                target = player;
                flags |= 0x800000;
                break;
            case 6291469:
                this.params = new int[9];
                this.params[0] = (args[0] << 4) / 11;
                this.params[1] = (args[1] << 4) / 11;
                this.params[2] = args[2];
                this.params[4] = args[3];
                this.params[8] = args[4];
                target = player;
                flags |= 0x800000;
                break;
            case 8912930:
                this.params = new int[6];
                setAnimation(0);
                layer = 2;
                hitPoints = 10;
                if (args[0] == 0) {
                    flags = -1040187392;
                    this.params[0] = args[1];
                    this.params[3] = args[2];
                    this.params[4] = args[3];
                    this.params[5] = args[4];
                    break;
                }
                entityId = args[1];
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
                initCollider();
                // An args[4] above 1 takes a shorter setup that leaves params[22], params[36..39]
                // and hitPoints at 0.
                if (args[4] > 1) {
                    state = 3;
                    animTimer = -1;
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
                stateParam = 4;
                hitPoints = 50;
                setAnimation(this.params[19]);
                this.params[27] = this.posY;
                break;
            default:
                break;
        }
        // Types with bit 0x400000 take their box size from params[0] and params[1], scaled by 256.
        if ((this.type & 0x400000) != 0 && this.type != 2097175) {
            bounds[0] = this.posX;
            bounds[1] = this.posY;
            bounds[2] = this.posX + (this.params[0] << 8);
            bounds[3] = this.posY + (this.params[1] << 8);
        } else {
            updateBounds();
        }
        // Every type reaches this point except type 20 when it returns early.
        addEntity(this);
    }

    private void setAnimation(int animation) {
        // animFrameStart has one extra trailing entry, so valid animations are 0..length-2.
        // Negative, out-of-range or spriteless requests change nothing.
        if (animation >= 0 && spriteSet >= 0 && animation < animFrameStart[spriteSet].length - 1) {
            // Requesting the current animation keeps its frame and time, so calling this every
            // tick does not restart it.
            if (animation != this.animation) {
                this.animation = animation;
                frame = 0;
                frameTime = 0;
                offsetX = 0;
                offsetY = 0;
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
        this.posX -= offsetX;
        this.posY -= offsetY;
        int stride = animFrames[spriteSet].length >> 2;
        int entry = animFrameStart[spriteSet][animation] + frame;
        offsetX = animFrames[spriteSet][entry + 2 * stride] << 8;
        if ((flags & 1) != 0) {
            offsetX = -offsetX;
        }
        offsetY = animFrames[spriteSet][entry + 3 * stride] << 8;
        if ((flags & 2) != 0) {
            offsetY = -offsetY;
        }
        this.posX += offsetX;
        this.posY += offsetY;
        // undo the shift on blocked axes when it moves into a solid tile
        if ((flags & 0xc) != 0) {
            // Only types with bit 0x10000 check tiles. The row at posY is scanned from
            // posX-params[10] to posX+params[10], and the first solid tile undoes x when flag 4 is
            // set and y when flag 8 is set.
            int tileY = this.posY >> 12;
            if ((type & 0x10000) != 0) {
                int fromTileX = this.posX - params[10] >> 12;
                int toTileX = this.posX + params[10] >> 12;
                for (int tileX = fromTileX; tileX <= toTileX; tileX++) {
                    if (isSolidTile(tileX, tileY)) {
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
        if (frame != getFrameCount(spriteSet, animation) - 1) {
            return false;
        }
        int duration;
        // A duration of 0 makes the last frame count as finished at once. Otherwise its last tick
        // must be reached.
        if ((duration = getFrameDuration(spriteSet, animation, frame)) != 0 && frameTime != duration - 1) {
            return false;
        }
        return true;
    }

    private void drawSprite() {
        if (spriteSet < 0) {
            return;
        }
        // 4096 world units map to 11 screen pixels, so posX+cameraX of 8192 lands 22 pixels in.
        int screenX = 0 + ((1 + posX + cameraX) * 11 >> 12);
        int screenY = 0 + ((posY + cameraY) * 11 >> 12);
        if (frameTime >= 0) {
            // flags double as the transform: bits 0 and 1 mirror, and bit 0x20 applies per-frame
            // offsets.
            drawAnimFrame(spriteSet, animation, frame, screenX, screenY, flags, 0, 0);
            return;
        }
        // A negative frame together with a negative frameTime draws nothing.
        if (frame >= 0) {
            drawFrame(spriteSet, frame, screenX, screenY, flags, 0, 0);
        }
    }

    private void draw() {
        // Bit 0x800000 hides the entity entirely, and several types set it at construction.
        if ((flags & 0x800000) != 0) {
            return;
        }
        // blink while the hit timer runs
        if ((type & 0x10000) != 0 && params[8] > 0) {
            // The hit timer counts down once per draw and odd values are skipped, so the sprite
            // shows on every other draw.
            params[8]--;
            if ((params[8] & 1) == 1) {
                return;
            }
        }
        switch (type) {
            case 9:
                if (state == 0) {
                    int screenX = 0 + (posX + cameraX >> 8) * 11 / 16;
                    int bob;
                    // animTimer%6 folds to 0,1,2,3,2,1, giving a bob of up to 3 pixels.
                    if ((bob = animTimer % 6) > 3) {
                        bob = 6 - bob;
                    }
                    drawFrame(25, 8 + (animTimer & 1), screenX, 3 + bob, 0, 0, 0);
                    return;
                }
                break;
            case 20:
                if (stateParam >= 0) {
                    if (spriteSet == 1) {
                        // paletteIndex and remapIndex are static and per set, so this recolors
                        // every later draw that uses the same set.
                        paletteIndex[spriteSet] = stateParam;
                        break;
                    }
                    remapIndex[spriteSet] = stateParam;
                }
                break;
            case 25:
                drawCustomSprite();
                return;
            case 40:
                if (spriteSet < 0) {
                    // Without a sprite set, this type shows as a 2-by-2 red square at its scaled
                    // position.
                    fillColorRect(16711680, 0 + ((posX >> 8) * 11 >> 4) + ((cameraX >> 8) * 11 >> 4),
                            0 + ((posY >> 8) * 11 >> 4) + ((cameraY >> 8) * 11 >> 4), 2, 2);
                    return;
                }
                drawSprite();
                return;
            case 41:
                posX = target.posX;
                // Places it 10240 units, 2.5 tiles, above the target.
                posY = target.posY - 10240;
                remapIndex[spriteSet] = 0;
                paletteIndex[spriteSet] = 0;
                break;
            case 65537:
                paletteIndex[spriteSet] = params[15];
                break;
            case 458754:
                // The overlay is drawn before the sprite, then execution falls through to share
                // the remap and shift.
                if ((flags & 0x80000) != 0 && state == 4 && stateParam == 0 && params[25] == 0) {
                    drawOverlay();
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
                animTimer--;
                if (animTimer < 0) {
                    animTimer = 30;
                }
                if (animTimer < 20) {
                    return;
                }
                break;
            case 8912930:
                if (state == 0) {
                    int bob;
                    if ((bob = animTimer % 6) > 3) {
                        bob = 6 - bob;
                    }
                    int screenX;
                    if (params[0] == 0) {
                        screenX = 126 + bob;
                    } else {
                        screenX = 2 + bob;
                    }
                    int screenY = (0 + (cameraY + params[3] >> 8)) * 11 / 16;
                    drawFrame(25, 10 + (animTimer & 1), screenX, screenY, params[0], 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
        drawSprite();
    }
}
