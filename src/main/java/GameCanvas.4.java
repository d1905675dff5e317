import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static boolean paused = false;
    public static boolean paused2;

    public static String titleText;
    public static String subtitleText;

    public static int animStep;
    private static int[] tileFlagTable = new int[]{262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    public static Player activePlayer = null;
    public static Graphics graphics;
    public static int cameraLeft;
    public static int cameraTop;
    public static int cursorX;
    public static int announceIndex;
    public static int score;
    public static int frameCounter2;
    public static byte[] byteData;
    public static GameCanvas[] entities;
    public static byte[] resourceIndex;
    public static Image[] spriteImages;
    public static int currentLevel;
    public static int pendingLevel;
    public static int bonusPoints;
    public static int bonusLevel;
    public static boolean demoMode;
    public static boolean soundEnabled = true;

    public static int introTick;
    public static int bandTop;
    public static int bandBottom;
    public static int bandOffset;
    public static int bandStep;
    public static boolean demoMode2;

    public static int heldKeys;
    public static int pressedKeys;
    public static int heldKeys2;

    /* input state */
    public static int releasedKeys;
    public static int cooldown;

    public static int comboTimer;
    public static long startTime;

    /* sound */
    public static ByteArrayInputStream soundStreams[];
    public static Player musicPlayer;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static byte[][] tileData3 = new byte[3][];
    public static short[][] noteTables = new short[3][];
    private static String layoutName;
    private static int lastLoaded;
    private static byte[][] resourceBlobs;
    private static int[] lineWidths = new int[20];
    private static int chunkIndex;
    private static byte[] charMap;

    public static int[] pixelBuffer = new int[3072];

    public static byte[][] frameSpriteData = new byte[30][];

    public static short[][] frameOffsets = new short[30][];

    public static byte[][] frameBounds = new byte[30][];

    public static byte[][] frameData2 = new byte[30][];

    public static short[][] frameStarts = new short[30][];

    public static byte[][] frameMasks = new byte[30][];

    public static byte[][][] frameData = new byte[30][][];

    public static int[] currentFrame = new int[30];

    public static short[][][] animFrames = new short[30][][];

    public static byte[] frameFlags = new byte[30];

    public static int[] animStates = new int[30];

    public static byte[][] animBlobs = new byte[30][];

    public static short[][] animShorts = new short[30][];

    public static Image[][][][] animImages = new Image[30][][][];

    public static int[] sectionCache;

    public static boolean carBlocked;

    /**
     * Returns true while the intro runs, and returns false with animStep at 1 once introTick
     * passes 18. The bands move only while introTick is 11 to 16.
     */
    private static boolean stepIntro() {
        if (introTick >= 11 && introTick <= 16) {
            bandTop += bandOffset;
            bandBottom += bandStep;
            animStep = 1;
        }
        // The screen clear and band drawing run only while animStep is at most 1. The increment
        // below limits that to one frame unless the band window resets it.
        if (animStep <= 1) {
            fillRectColor(0, 0, 0, 128, 160);
        }
        updateObjects();
        renderFrame();
        if (animStep <= 1) {
            graphics.setClip(0, 0, 128, 160);
            drawFrameLines(bandTop, bandBottom);
            if (demoMode2) {
                drawFrames(26, 1, 64, bandBottom + 34, 0, 0, 0);
            }
            animStep++;
        }
        if (demoMode2) {
            drawFrames(26, 0, 64, bandTop + 2, 0, 0, 0);
        }
        introTick++;
        if (introTick > 18) {
            animStep = 1;
            return false;
        }
        return true;
    }

    /**
     * All key state is cleared so a key held across the transition does not act after it.
     */
    private static void startTransition(int value) {
        cooldown = value;
        heldKeys = 0;
        pressedKeys = 0;
        heldKeys2 = 0;
    }

    public final void keyPressed(int key) {
        // While cooldown is positive, presses and repeats are dropped, but releases still go
        // through.
        if (cooldown > 0) {
            return;
        }
        System.out.println("Key Pressed................" + key);
        heldKeys2 = mapKeyCode(key);
        System.out.println("Key Pressed................" + heldKeys2);
        // 4112 is the bits of -3 and '4' (4096|16). A second press within 500 ms sets comboTimer
        // to 4, and clearing startTime makes a third press start a new pair.
        if ((heldKeys2 & 4112) != 0) {
            long now = System.currentTimeMillis();
            if (comboTimer == 3 && now - startTime < 500L) {
                comboTimer = 4;
                startTime = 0L;
            } else {
                comboTimer = 3;
                startTime = now;
            }
        }
        // This works the same way for 8256, the bits of -4 and '6' (8192|64), giving 6.
        if ((heldKeys2 & 8256) != 0) {
            long now = System.currentTimeMillis();
            if (comboTimer == 5 && now - startTime < 500L) {
                comboTimer = 6;
                startTime = 0L;
            } else {
                comboTimer = 5;
                startTime = now;
            }
        }
    }

    public final void keyRepeated(int key) {
        if (cooldown > 0) {
            return;
        }
        heldKeys2 = mapKeyCode(key);
    }

    public final void keyReleased(int key) {
        int mapped = mapKeyCode(key);
        // A key that is also in heldKeys is removed from heldKeys2. Otherwise the release is
        // queued in releasedKeys.
        if ((heldKeys & mapped) != 0) {
            heldKeys2 &= ~mapped;
        } else {
            releasedKeys |= mapped;
        }
    }

    /**
     * Each key maps to its own bit so masks can combine. Unlisted codes give 0.
     */
    private static int mapKeyCode(int key) {
        switch (key) {
            case 48: // '0'
                return 1;
            case 49: // '1'
                return 2;
            case 50: // '2'
                return 4;
            case 51: // '3'
                return 8;
            case 52: // '4'
                return 16;
            case 53: // '5'
                return 32;
            case 54: // '6'
                return 64;
            case 55: // '7'
                return 128;
            case 56: // '8'
                return 256;
            case 57: // '9'
                return 512;
            case 42: // '*'
                return 262144;
            case 35: // '#'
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
            musicPlayer = Manager.createPlayer(soundStreams[index], mimeTypes[2]);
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
     * Zero bytes end each string, and noteTables holds the position just past each terminator. For
     * bytes A, B, 0, C, 0 it is {3, 5}.
     */
    private static void buildTileTable(int index, int blobIndex) {
        tileData3[index] = resourceBlobs[blobIndex];
        int count = 0;
        for (int j = 0; j < tileData3[index].length; j++) {
            if (tileData3[index][j] == 0) {
                count++;
            }
        }
        noteTables[index] = new short[count];
        int k = 0;
        for (int m = 0; m < tileData3[index].length; m++) {
            if (tileData3[index][m] == 0) {
                noteTables[index][k++] = (short) (m + 1);
            }
        }
    }

    private static String readTileString(int table, int index) {
        // With {3, 5}, string 0 starts at 0 with length 2 and string 1 starts at 3 with length 1.
        // Masking with 0xffff keeps offsets up to 65535 positive.
        int start = index == 0 ? 0 : noteTables[table][index - 1] & 0xffff;
        int length = (noteTables[table][index] & 0xffff) - start - 1;
        if (length == 0) {
            return "";
        }
        return new String(tileData3[table], start, length);
    }

    /**
     * Settings live in one 4-byte record in store "KK", and the first record is overwritten.
     * bonusPoints and bonusLevel are kept as signed bytes, so values outside -128 to 127 do not
     * survive a round trip. With no record, defaults are set and nothing is written.
     */
    private static void persistSettings(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KK", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] bs = new byte[4];
                bs[0] = (byte) bonusPoints;
                bs[1] = (byte) bonusLevel;
                bs[2] = demoMode ? (byte) 1 : (byte) 0;
                bs[3] = paused2 ? (byte) 1 : (byte) 0;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
                } else {
                    store.addRecord(bs, 0, bs.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                bonusPoints = record[0];
                bonusLevel = record[1];
                demoMode = record[2] != 0;
                paused2 = record[3] != 0;
            } else {
                bonusPoints = 0;
                bonusLevel = -1;
                demoMode = true;
                paused2 = false;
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
     * little-endian length and its bytes. Failures are swallowed after layoutName is set, so the
     * same name is not retried until unloadResources clears it.
     */
    private static void loadResources(String name) {
        if (layoutName != null && name.compareTo(layoutName) == 0) {
            return;
        }
        unloadResources();
        layoutName = name;
        try {
            int i;
            byte[][] arrs;
            int slot;
            InputStream stream = "a".getClass().getResourceAsStream(name);
            resourceBlobs = arrs = new byte[slot = stream.read()][];
            for (i = 0; i < slot; ++i) {
                arrs[i] = new byte[(stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)];
                stream.read(arrs[i]);
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    private static void unloadResources() {
        // Clearing layoutName makes the next loadResources reload even for the same name.
        layoutName = null;
        for (int i = 0; i < lastLoaded; i++) {
            resourceBlobs[i] = null;
        }
        resourceBlobs = null;
        lastLoaded = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Flag 128 only measures, filling lineWidths per line and chunkIndex with the total height.
     * Flags 1 and 8 center or right-align each line, and 2 and 32 center or bottom-align the
     * block. Text may hold at most 20 lines.
     */
    private static void drawText(String text, int x, int y, int flags) {
        int stride = frameData2[4].length >> 2;
        int top = y - frameSpriteData[4][2];
        int left = x;
        // 43 is 1|2|8|32, so any alignment runs the measuring pass first. That call passes only
        // 128, so it never recurses further.
        if ((flags & 43) != 0) {
            // measuring pass: fills lineWidths and chunkIndex for alignment
            drawText(text, x, top, 128);
            if ((flags & 32) != 0) {
                top -= chunkIndex;
            } else if ((flags & 2) != 0) {
                top -= chunkIndex >> 1;
            }
            if ((flags & 8) != 0) {
                left -= lineWidths[0];
            } else if ((flags & 1) != 0) {
                left -= lineWidths[0] >> 1;
            }
        }
        int baseTop = top;
        int savedState = animStates[4];
        int length = text.length();
        int line = 0;
        if ((flags & 128) != 0) {
            lineWidths[0] = 0;
            chunkIndex = frameSpriteData[4][1] & 0xFF;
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
                    chunkIndex += 2 + (frameSpriteData[4][1] & 0xFF);
                } else {
                    if ((flags & 8) != 0) {
                        left -= lineWidths[line];
                    } else if ((flags & 1) != 0) {
                        left -= lineWidths[line] >> 1;
                    }
                    baseTop += 2 + (frameSpriteData[4][1] & 0xFF);
                }
            } else {
                int glyph;
                if (ch < 32) {
                    // Code 1 takes the next char as the palette row for the following glyphs, and
                    // code 2 takes the next char as a raw glyph index. Both need a following char.
                    // Other control codes are skipped, and the row is restored after the loop.
                    if (ch == 1) {
                        pos++;
                        animStates[4] = text.charAt(pos);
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
                if (glyph >= frameOffsets[4][1] - frameOffsets[4][0]) {
                    glyph = 0;
                }
                int index;
                if ((index = (frameData2[4][glyph] & 0xFF) << 1) >= frameSpriteData[4].length) {
                    glyph = index = 0;
                }
                if ((flags & 128) != 0) {
                    // The advance is the sprite width minus this glyph's x offset plus glyph 0's x
                    // offset. frameData2[4][glyph+stride] is the x column.
                    lineWidths[line] += (frameSpriteData[4][index] & 0xFF) - frameData2[4][glyph + stride]
                            + frameData2[4][stride];
                } else {
                    drawFrame(4, 0, glyph, left, baseTop, 0);
                    left += (frameSpriteData[4][index] & 0xFF) - frameData2[4][glyph + stride]
                            + frameData2[4][stride];
                }
            }
        }
        animStates[4] = savedState;
    }

    private static void releaseFrame(int index) {
        animBlobs[index] = null;
        animShorts[index] = null;
        animFrames[index] = null;
    }

    private static void clearFrameImages(int index) {
        // Only palette row 0 of each sprite is cleared here; clearFrameData drops the whole array
        // afterwards.
        for (int i = animImages[index].length - 1; i >= 0; --i) {
            animImages[index][i][0][0] = null;
            animImages[index][i][0][1] = null;
            animImages[index][i][0][2] = null;
            animImages[index][i][0][3] = null;
        }
    }

    private static void clearFrameData(int index) {
        if (animImages[index] != null) {
            clearFrameImages(index);
        }
        frameSpriteData[index] = null;
        animBlobs[index] = null;
        animShorts[index] = null;
        animImages[index] = null;
        frameOffsets[index] = null;
        frameBounds[index] = null;
        frameData2[index] = null;
        frameStarts[index] = null;
        frameMasks[index] = null;
        frameData[index] = null;
        animFrames[index] = null;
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
            frameSpriteData[index] = new byte[spriteCount << 1];
            System.arraycopy(data, pos, frameSpriteData[index], 0, frameSpriteData[index].length);
            pos += frameSpriteData[index].length;
        }
        short glyphCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (glyphCount > 0) {
            frameData2[index] = new byte[glyphCount << 2];
            System.arraycopy(data, pos, frameData2[index], 0, frameData2[index].length);
            pos += frameData2[index].length;
        }
        short moduleCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (moduleCount > 0) {
            // Prefix sums with one extra end entry, so module i owns parts frameOffsets[i] up to
            // frameOffsets[i+1]. Part counts 2 and 3 give {0, 2, 5}.
            frameOffsets[index] = new short[moduleCount + 1];
            short run = 0;
            for (int i = 0; i < moduleCount; i++) {
                frameOffsets[index][i] = run;
                run = (short) (run + (data[pos++] & 0xFF));
            }
            frameOffsets[index][moduleCount] = run;
            frameBounds[index] = new byte[moduleCount << 2];
            for (int i = 0; i < moduleCount; i++) {
                byte span = (byte) (frameOffsets[index][i + 1] - frameOffsets[index][i]);
                int b = i << 2;
                // The box starts at left and top -1 and size 0, so left and top never come out
                // above -1. Width and height are measured from that minimum.
                frameBounds[index][b] = -1;
                frameBounds[index][b + 1] = -1;
                frameBounds[index][b + 2] = 0;
                frameBounds[index][b + 3] = 0;
                for (int j = 0; j < span; j++) {
                    int idx = frameOffsets[index][i] + j;
                    int sprite = frameData2[index][idx] & 0xFF;
                    // Parts are stored column-wise: sprite id at idx, x offset at idx+glyphCount,
                    // y offset at idx+2*glyphCount and flags at idx+3*glyphCount.
                    byte vx = frameData2[index][idx + glyphCount];
                    byte vy = frameData2[index][idx + (glyphCount << 1)];
                    if (frameBounds[index][b] > vx) {
                        frameBounds[index][b] = vx;
                    }
                    if (frameBounds[index][b + 1] > vy) {
                        frameBounds[index][b + 1] = vy;
                    }
                    if (frameBounds[index][b + 2] < vx + frameSpriteData[index][sprite << 1] - frameBounds[index][b]) {
                        frameBounds[index][b + 2] = (byte) (vx + frameSpriteData[index][sprite << 1]
                                - frameBounds[index][b]);
                    }
                    if (frameBounds[index][b + 3] < vy + frameSpriteData[index][(sprite << 1) + 1]
                            - frameBounds[index][b + 1]) {
                        frameBounds[index][b + 3] = (byte) (vy + frameSpriteData[index][(sprite << 1) + 1]
                                - frameBounds[index][b + 1]);
                    }
                }
            }
        }
        short maskCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        if (maskCount > 0) {
            frameMasks[index] = new byte[maskCount * 4];
            System.arraycopy(data, pos, frameMasks[index], 0, frameMasks[index].length);
            pos += frameMasks[index].length;
        }
        short startCount = (short) (data[pos++] & 0xFF);
        if (startCount > 0) {
            frameStarts[index] = new short[startCount + 1];
            short run = 0;
            for (int i = 0; i < startCount; i++) {
                frameStarts[index][i] = run;
                run = (short) (run + (data[pos++] & 0xFF));
            }
            frameStarts[index][startCount] = run;
        }
        int rows = data[pos++] & 0xFF;
        int cols = data[pos++] & 0xFF;
        animFrames[index] = new short[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                animFrames[index][i][j] = (short) ((data[pos++] & 0xFF)
                        | ((data[pos++] & 0xFF) << 8));
            }
        }
        // bits per color index, the rest of each byte holds the run length
        cols--;
        frameFlags[index] = 0;
        while (cols != 0) {
            cols >>= 1;
            frameFlags[index]++;
        }
        // For 16 palette columns cols-1 is 15, which takes 4 shifts, so the shift is 8-4=4 and a
        // token 0x35 means color 3 for 5 pixels. With 1 column the shift is 8, so every token is a
        // run of up to 255 pixels of color 0.
        frameFlags[index] = (byte) (8 - frameFlags[index]);
        if (spriteCount > 0) {
            animShorts[index] = new short[spriteCount];
            int offset = 0;
            for (int i = 0; i < spriteCount; i++) {
                animShorts[index][i] = (short) offset;
                offset += (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            }
            animBlobs[index] = new byte[offset];
            System.arraycopy(data, pos, animBlobs[index], 0, offset);
        }
        frameData[index] = new byte[4][];
        currentFrame[index] = -1;
        animStates[index] = 0;
        animImages[index] = new Image[spriteCount][rows][4];
        // With carBlocked set, palette remaps are loaded. sectionCache then records, for each
        // sprite, the OR of the flag bits of every part that uses it, across all remap slots.
        if (carBlocked) {
            sectionCache = new int[spriteCount];
            if (blobIndex != -1 && resourceIndex[blobIndex] > 0) {
                loadPalette(index, 0, null);
                // Slot 0 is the identity map. Slots 1 and up come from consecutive blobs starting
                // at resourceIndex[blobIndex-1]+i, and at most four slots exist.
                for (int i = 1; i < resourceIndex[blobIndex]; i++) {
                    loadPalette(index, i, resourceBlobs[resourceIndex[blobIndex - 1] + i]);
                }
            }
            for (int i = 0; i < moduleCount; i++) {
                // frameData[index] was just created with four slots, so variants is always 4.
                // Empty slots use the unmapped sprite id.
                int variants = frameData[index] != null ? frameData[index].length : 1;
                for (int v = 0; v < variants; v++) {
                    for (int k = 0; k < frameOffsets[index][i + 1] - frameOffsets[index][i]; k++) {
                        int p = frameOffsets[index][i] + k;
                        int sprite = frameData2[index][p] & 0xFF;
                        if (frameData[index][v] != null) {
                            sprite = frameData[index][v][sprite] & 0xFF;
                        }
                        int flag;
                        // A part with both low flag bits set counts as flag 4 instead of 3.
                        if (((flag = (frameData2[index][p + 3 * glyphCount] & 0xF))
                                & 3) == 3) {
                            flag = 4;
                        }
                        sectionCache[sprite] |= 0 ^ flag;
                    }
                }
            }
        }
    }

    private static Image buildSpriteImage(int index, int module) {
        int[] pixels = pixelBuffer;
        int offset = module << 1;
        int w = frameSpriteData[index][offset] & 0xFF;
        int h = frameSpriteData[index][offset + 1] & 0xFF;
        int pos = animShorts[index][module] & 0xFFFF;
        int filled = 0;
        int total;
        // w*h must fit in the 3072 entries of pixelBuffer. The last run may overshoot total; those
        // extra pixels land past w*h and are not part of the image, but they must still fit in the
        // buffer.
        if ((total = w * h) == 0) {
            System.out.println("Sprite_no=" + index + " modulul=" + module + " NU A FOST cachuit ( ds=0)");
            return null;
        }
        byte shift = frameFlags[index];
        int mask = (1 << shift) - 1;
        byte[] blob = animBlobs[index];
        while (filled < total) {
            int token = blob[pos++] & 0xFF;
            byte code = (byte) (token >> shift);
            int run = token & mask;
            while (run-- > 0) {
                // The palette row comes from animStates, so the same run data gives differently
                // colored images for each row.
                int color = animFrames[index][animStates[index]][code] & 0xFFFF;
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
        for (int i = (frameSpriteData[index].length >> 1) - 1; i >= 0; --i) {
            animImages[index][i][animStates[index]][0] = buildSpriteImage(index, i);
        }
    }

    private static void loadPalette(int index, int slot, byte[] data) {
        int count = frameSpriteData[index].length >> 1;
        // This starts as the identity map, so sprites not listed in data keep their own id.
        frameData[index][slot] = new byte[count];
        for (int i = 0; i < count; i++) {
            frameData[index][slot][i] = (byte) (i & 0xFF);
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
            frameData[index][slot][from] = to;
        }
    }

    private static int readModuleNibble(int index, int frame, int offset) {
        // This is the upper nibble of column 1 of the mask table; drawModule uses the low bits of
        // that column.
        return (frameMasks[index][frameStarts[index][frame] + offset + (frameMasks[index].length >> 2)] & 0xF0) >> 4;
    }

    private static int moduleLength(int index, int frame) {
        return frameStarts[index][frame + 1] - frameStarts[index][frame];
    }

    private static void drawModule(int index, int[] params, int frame, int offset, int x, int y, int flags) {
        int stride = frameMasks[index].length >> 2;
        int at = frameStarts[index][frame] + offset;
        // The id is 10 bits. The low 8 come from column 0 and bits 8 and 9 from bits 2 and 3 of
        // column 1 (0xC << 6 = 0x300).
        int id = (frameMasks[index][at] & 0xFF)
                | ((frameMasks[index][at + stride] & 0xC) << 6);
        if ((flags & 32) != 0) {
            // Offsets are scaled by 11/16, truncating toward zero, so 16 becomes 11 and -5 becomes
            // -3. Flag bits 1 and 2 decide whether the scaled offset is added or subtracted.
            int dx = frameMasks[index][at + (stride << 1)] * 11 / 16;
            if ((flags & 1) != 0) {
                x += dx;
            } else {
                x -= dx;
            }
            int dy = frameMasks[index][at + 3 * stride] * 11 / 16;
            if ((flags & 2) != 0) {
                y += dy;
            } else {
                y -= dy;
            }
        }
        // The two low bits of column 1 are XORed into flags, so a part's own flip combines with
        // the caller's.
        getPartBox(index, params, id, flags ^ (frameMasks[index][at + stride] & 3), x, y);
    }
}
