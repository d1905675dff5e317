import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int pendingWarp = 0;
    public static String titleText;
    public static String messageText;
    public static String statusText;
    public static int menuIndex;
    public static int frameCounter;
    public static boolean paused = false;
    public static GameCanvas player;
    public static int screenMode;
    public static boolean gameOver = false;
    public static boolean soundEnabled;
    public static int score;
    public static int lives;
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static byte[] mapFlags;
    public static int tileCount;
    public static Image[] tileImages;
    public static int levelIndex;
    public static int keyState;
    public static int keyPressedMask;
    public static int keyReleasedMask;
    public static int lastKey;
    public static int dropStartY;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static Image viewImage = Image.createImage(128, 140);
    public static Graphics viewGraphics = viewImage.getGraphics();
    public static int gamePhase;
    public static int menuSelection;
    public static int menuTop;
    public static int menuCount;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLine;
    public static int textLines;
    public static int textScroll;
    public static int fadeLevel;
    public static int fadeStep;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int flashTimer;
    public static int flashColor;
    public static int loadStep;
    public static boolean alwaysShowHints;
    public static boolean musicEnabled = true;
    public static int itemCount;
    public static int keyCount;
    public static int ammoCount;
    public static int bonusCount;
    public static int timeBonus;
    public static int killCount;
    public static boolean levelComplete;
    public static int checkpointX;
    public static int checkpointY;
    public static long timeLeft;
    public static Player soundPlayer;
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static String layoutName;
    public static byte[][] frameMasks = new byte[30][];
    public static byte[][][] frameData = new byte[30][][];
    public static short[][][] animFrames = new short[30][][];
    public static boolean resourcesLoaded;
    public int spriteType;
    public int flags;
    // Positions are fixed point with 12 fraction bits; one tile is 4096 units.
    public int posX;
    public int posY;
    public int state;
    public int subState;
    public int health;
    public int timer;
    public boolean removeOnAnimEnd = false;
    public int animId;
    public int animFrame;
    public int frameTick;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] gameActors = new GameCanvas[6];
    public static GameCanvas activeTrigger;
    public static GameCanvas partner;
    public static GameCanvas grabberFirst;
    public static GameCanvas grabberSecond;
    public static GameCanvas grabberThird;
    public static boolean tutorialActive;
    public static int attackCooldown;
    public static int[] probeBox = new int[4];
    public static int nextAlert = -1;
    public static int dropPatternIndex;

    /**
     * Only the three grabbers attack, and only while the player holds nothing and is not in state
     * 14. In any other case the attack is abandoned through subState 1. Player animation 19 turns
     * the attack into subState 2.
     */
    private void attackPlayer(int anim, int hitFrame, int damage, int reaction) {
        int playerAnim = player.animId;
        if (player.target == null && (this == grabberFirst || this == grabberSecond || this == grabberThird) && playerAnim != 0 && player.state != 14) {
            if (playerAnim == 19) {
                subState = 2;
                return;
            }
            setAnimation(anim);
            // Land the hit once on the given frame, at most every 40 ticks
            if (animFrame == hitFrame && frameTick == 0 && rectsOverlap(player.bounds, bounds) && nextAlert < frameCounter) {
                player.takeDamage(damage, reaction);
                // nextAlert is static, so the 40-tick gap is shared by all three grabbers rather
                // than kept per enemy.
                nextAlert = frameCounter + 40;
            }
            if (isAnimDone()) {
                subState = 0;
                timer = 7;
                attackCooldown = 6;
                if (anim == 17) {
                    subState = 7;
                }
            }
            return;
        }
        subState = 1;
    }

    private void updateEnemy() {
        if ((flags & 0x4000) == 0 && health > 0) {
            // Bits 30 and 31 are cleared at the start of every update for a living enemy without
            // bit 0x4000. A state that needs them, such as state 8 setting 0x40000000, must set
            // them again each tick.
            flags &= 0x3fffffff;
        }
        if (updateDying()) {
            return;
        }
        if (health > 0) {
            // params[35] latches, so the reaction to player animation 19 starts once per
            // occurrence. It rearms only after the player leaves that animation.
            if (player.animId == 19) {
                if (params[35] == 0 && canReach(2, 1, false)) {
                    faceTowards(player);
                    state = 6;
                    subState = 2;
                    params[35] = 1;
                } else {
                    timer = 7;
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
                if (isWithinRange(player, params[29])) {
                    state = 5;
                    subState = 0;
                    timer = 1;
                    return;
                }
                approach((flags & 1) != 0);
                walk(computeSpeed());
                return;
            case 5:
                updateChase();
                return;
            case 7:
                setAnimation(7);
                if (timer <= 0) {
                    if (health <= 0) {
                        params[12] = 2;
                        state = 3;
                        timer = 100;
                        return;
                    }
                    params[30] = 36864;
                    startAction(8, 4, 4);
                }
                return;
            case 8:
                flags |= 0x40000004;
                setAnimation(params[33]);
                if (isAnimDone() && !checkFall()) {
                    if (health <= 0) {
                        state = 3;
                        timer = 100;
                        return;
                    }
                    timer = 7;
                    state = 7;
                }
                return;
            case 11:
                health = 0;
                setAnimation(30);
                if (isAnimDone() && !checkPitBelow()) {
                    flags ^= 1;
                    state = 3;
                    timer = 100;
                }
                return;
            case 12:
                flags |= 4;
                setAnimation(params[34]);
                if (isAnimDone()) {
                    if (health <= 0) {
                        if (!checkFall() && !checkPitBelow()) {
                            setEffect(7);
                            params[12] = 2;
                            timer = 100;
                            state = 3;
                            return;
                        }
                    } else {
                        state = 6;
                        subState = 0;
                        timer = 2;
                    }
                }
                return;
            default:
                walk(computeSpeed());
                if (checkPitBelow()) {
                    return;
                }
                if (checkFall()) {
                    return;
                }
                if (state == 6) {
                    updateCombat();
                }
                return;
        }
    }

    /**
     * Picks the next combat subState from distance and a roll against cumulative thresholds.
     * Within 4 tiles it uses params[38] then params[39], and only when attackCooldown has run out.
     * Within 6 tiles it uses params[36] then params[37]. For example, params[38] = 30 and
     * params[39] = 20 give subState 5 below 30, and subState 2 from 30 to 49 if canReach allows
     * it.
     */
    private void chooseAction() {
        faceTowards(player);
        int roll = randomPercent();
        int previousSubState = this.subState;
        this.subState = 0;
        if (isWithinRange(player, 16384)) {
            if (attackCooldown <= 0) {
                if (roll < params[38]) {
                    this.subState = 5;
                } else if (roll < params[38] + params[39] && canReach(2, 1, false)) {
                    this.subState = 2;
                }
            }
        } else if (isWithinRange(player, 24576)) {
            if (roll < params[36]) {
                this.subState = 3;
            } else if (roll < params[36] + params[37] && attackCooldown <= 0) {
                this.subState = 4;
            }
        } else {
            if (!isWithinRange(player, params[29])) {
                state = 4;
                this.subState = 4;
                return;
            }
            if (roll < params[36] + params[37]) {
                this.subState = 3;
            }
        }
        if (previousSubState == this.subState) {
            timer = 1;
        }
    }

    private void updateCombat() {
        // 73728 is 18 tiles, and chooseAction uses it as the distance that sends the enemy back to
        // approaching (state 4).
        params[29] = 73728;
        switch (subState) {
            case 0:
                if (timer > 0) {
                    setAnimation(22);
                    return;
                }
                chooseAction();
                return;
            case 1:
                subState = 0;
                timer = 7;
                break;
            case 2:
                flags |= 4;
                setAnimation(21);
                if (isAnimDone()) {
                    subState = 0;
                    timer = 7;
                    finishAction();
                    return;
                }
                break;
            case 3:
                if (canReach(1, 1, true)) {
                    flags |= 4;
                    setAnimation(6);
                    chooseAction();
                    return;
                }
                subState = 0;
                timer = 7;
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
                    player.takeDamage(20, -1);
                }
                if (animFrame >= 6) {
                    subState = 0;
                    timer = 7;
                    return;
                }
                break;
            case 7:
                setAnimation(22);
                if (isAnimDone()) {
                    subState = 0;
                    timer = 1;
                    return;
                }
                break;
            case 8:
                setAnimation(31);
                if (isAnimDone()) {
                    subState = 4;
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
                queueAnimation(2, 100);
                break;
            case 9:
            case 10:
                setEffect(-1);
                state = 12;
                // Hit types 9 and 10 select animations 27 and 28, which state 12 plays.
                params[34] = 18 + hitType;
                if (player.params[20] == 2) {
                    player.params[14] = 0;
                    player.params[20] = 0;
                    health = 0;
                }
                break;
            default:
                break;
        }
        if (health <= 0 && state == 0) {
            queueAnimation(animId, 100);
        }
    }

    /**
     * Only one child is alive at a time. health counts the children still to spawn, and the
     * spawner removes itself after the last one.
     */
    private void spawnChild() {
        if (state == 1 && (target == null || target.state == 3)) {
            target = new GameCanvas(10027014, 2, posX, posY, params);
            target.flags |= 0x40004000;
            health--;
            if (health == 0) {
                removeActor(this);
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
        if (tileAt(column + 0, row + 1) == 3) {
            shift++;
            found = 1;
        }
        if (tileAt(column - 1, row + 1) == 3) {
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
     * Keeps state as 1 while inside the watched actor's box. It reports edges in subState: 1 on
     * the tick of entry, 2 on the tick of leaving, 0 otherwise. Callers must read subState in the
     * same tick.
     */
    private void checkTargetOverlap() {
        GameCanvas watched = this.target;
        subState = 0;
        if (watched.health > 0 && (watched.target == null || watched.target.spriteType == 25 || watched.target.spriteType == 65568)) {
            watched.updateBounds();
            watched.copyBounds(probeBox);
            if (spriteType == 6291467 && params[4] == 600) {
                probeBox[0] = watched.posX - 6144;
                probeBox[2] = watched.posX + 6144;
            } else if (state == 0) {
                growProbe(8);
            }
            if (rectsOverlap(probeBox, bounds)) {
                if (state == 0) {
                    if (params[2] == 1 && spriteType != 6291468) {
                        flags = -1;
                    } else if (spriteType == 6291468) {
                        removeActor(this);
                    }
                    subState = 1;
                }
                state = 1;
                return;
            }
            if (state == 1) {
                subState = 2;
            }
            state = 0;
            return;
        }
        // A dead or already-held watched actor resets state without the subState 2 exit report, so
        // exit handlers do not run on this path.
        state = 0;
    }

    private void updateExitTrigger() {
        if (health < 0) {
            return;
        }
        checkTargetOverlap();
        if (subState == 1) {
            if (health == 0) {
                if (params[4] != 0) {
                    // Packs the destination as params[4] << 16 | params[5] << 8 | low byte. For
                    // example, params[4] = 2 and params[5] = 3 give 0x020301. params[5] must stay
                    // within 0..255, or it spills into the params[4] bits. The low byte is 10 only
                    // for levelIndex 3 with params 251 and 4; every other exit gets 1.
                    pendingWarp = params[4] << 16 | params[5] << 8 | (levelIndex == 3 && params[4] == 251 && params[5] == 4 ? 10 : 1);
                    return;
                }
            } else {
                if (health > 0) {
                    // A positive health skips that many entries before the exit fires; it stops at
                    // 0.
                    health--;
                }
                state = 0;
            }
        }
    }

    private void updateHintZone() {
        if (!alwaysShowHints && params[4] < 0) {
            return;
        }
        checkTargetOverlap();
        if (subState == 1) {
            if (params[4] >= 0) {
                showHint(params[4]);
                if (levelIndex == 1 && params[4] == 1) {
                    tutorialActive = false;
                }
                // The hint is cleared on leaving, or once timer is 0.
                timer = 50;
                return;
            }
        } else if (subState == 2 || timer == 0) {
            if (params[4] >= 0) {
                showHint(-1);
            }
            if (params[2] == 2) {
                removeActor(this);
            }
        }
    }

    private void updateTeleportZone() {
        if (player.state == 1) {
            return;
        }
        checkTargetOverlap();
        if (subState == 1) {
            boolean facingLeft = false;
            // params[6] of 0 keeps the player's current facing, 1 forces bit 0 set, and any other
            // value clears it.
            if (params[6] == 0) {
                facingLeft = (player.flags & 1) != 0;
            } else if (params[6] == 1) {
                facingLeft = true;
            }
            teleport(params[4], params[5], facingLeft, params[7]);
        }
    }

    private void updateInfoZone() {
        if (gamePhase != 4) {
            return;
        }
        if (rectsOverlap(player.bounds, bounds)) {
            // 64260 is 251 << 8 | 4, so the hint stays hidden while the warp packed from params
            // 251 and 4 is pending, whatever its low byte.
            if (state == 0 && params[4] >= 0 && pendingWarp >> 8 != 64260) {
                showHint(params[4]);
            }
            if (player.canInteract(this)) {
                activeTrigger = this;
            }
            state = 1;
            return;
        }
        if (state == 1) {
            if (params[4] >= 0) {
                showHint(-1);
            }
            activeTrigger = null;
        }
        state = 0;
    }

    private void updateDropper() {
        if (state == 2) {
            if (timer < 0) {
                removeActor(target);
                state = 0;
                target = null;
                if (player.health > 0) {
                    scheduleEvent(params[8], params[9]);
                    return;
                }
            }
        } else if (state == 1 && containsPoint(player.posX, player.posY, updateBounds()) && timer <= 0) {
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
                // Both branches give dropX at posX >> 8 scale, which is 16 per tile. A roll of 0
                // lands one tile left of the player and a roll of 50 lands on the player.
                dropX = player.posX + randomPercent() * 8192 / 100 - 4096 >> 8;
            }
            int[] motion = {0, 0};
            target = new GameCanvas(9, 5, dropX, 0, motion);
            target.timer = 15;
            if (params[4] == 1) {
                health--;
                if (health == 1) {
                    state = 2;
                    timer = 40;
                    return;
                }
            }
            // Next delay is params[2] plus a share of params[3]. For example, 20 + 50 * 30 / 100 =
            // 35 ticks.
            timer = params[2] + randomPercent() * params[3] / 100;
        }
    }

    private void updateFallingObject() {
        switch (state) {
            case 0:
                flags |= 0x80000000;
                if (timer == 0) {
                    posY = -dropStartY;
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
                    if (isFloor(column - 1, row + 1) && isFloor(column, row + 1)) {
                        posY = row << 12;
                        state = 2;
                    }
                    copyBounds(probeBox);
                    growProbe(8);
                    // params[0] latches, so one falling object damages the player at most once.
                    if (player.state != 1 && rectsOverlap(probeBox, player.bounds) && params[0] == 0 && player.health > 0) {
                        params[0] = 1;
                        player.takeDamage(15, 13);
                        return;
                    }
                    break;
                }
            case 2:
                setAnimation(1);
                if (isAnimDone()) {
                    state = 3;
                    return;
                }
                break;
            case 3:
                setAnimation(2);
                if (timer <= 0) {
                    removeActor(this);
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
        if (removeOnAnimEnd && isAnimDone()) {
            state = 1;
        }
        switch (state) {
            case 0:
                flags &= ~0x800000;
                if (health < 0) {
                    state = 1;
                    return;
                }
                state = 2;
                timer = health;
                return;
            case 1:
                removeActor(this);
                state = 3;
                return;
            case 2:
                flags |= 0x800000;
                if (timer < 0) {
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateWaiting() {
        processInput();
        if (hasControl()) {
            if (state != 10) {
                state = 4;
                subState = 0;
            }
            if (this == player) {
                partner.state = 4;
            }
        }
    }

    private boolean isEdgeAhead(int reach) {
        if (!isSolidTile(posX + ((flags & 1) == 0 ? reach : -reach) >> 12, (posY >> 12) + 1)) {
            return true;
        }
        return false;
    }

    private boolean checkHazards() {
        if (hasLanded(3)) {
            setAnimation(this == partner ? 110 : 3);
            state = 4;
            subState = 0;
            return true;
        }
        if (tileAt((posX >> 12) + ((flags & 1) == 0 ? 1 : -1), (posY >> 12) + 1) == 7) {
            // Snaps to the centre of the current tile before starting action 119.
            posX = (posX & ~0xfff) + 2048;
            startAction(119, 4, 0);
            return true;
        }
        if ((flags & 0x100000) == 0 && target != null && target.spriteType == 65568) {
            state = 4;
            subState = 0;
            return true;
        }
        return checkFall();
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
            if (tileAt(column, row + 1) == 3) {
                posX = (column << 12) + 2048;
                // 4608 places the actor an eighth of a tile into the row below, inside the pit.
                posY = (row << 12) + 4608;
                takeDamage(1000, 7);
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
            if (isWallTile(column, row)) {
                setAnimation(this == partner ? 110 : 3);
                state = 4;
                subState = 0;
                return;
            }
            state = 7;
            subState = 0;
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
        if (isClimbable(nextColumn, frontColumn, headRow - 0, headRow - 1)) {
            ledgeHeight = 0;
        } else if (isClimbable(nextColumn, frontColumn, headRow - 1, headRow - 2)) {
            ledgeHeight = 1;
        }
        if (ledgeHeight >= 0) {
            int ledgeRow = headRow - ledgeHeight;
            int blocker = 0;
            int probeX = (frontColumn << 12) + ((flags & 1) == 0 ? 7680 : -3584);
            for (GameCanvas actor = gameActors[0]; actor != null; actor = actor.neighbors[0]) {
                if ((actor.flags & 0x800000) == 0 && actor.health > 0) {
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
                    subState = 1;
                } else {
                    if (!allowHigh) {
                        return false;
                    }
                    posY = (ledgeRow << 12) + 12032;
                    subState = 0;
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
        setAnimation(25 + subState);
        if (subState == 3) {
            posX += stepOffset(4, 0, (flags & 1) == 0 ? -64 : 64);
            posY += stepOffset(3, 2048, 128);
        }
        if (subState != 4 && tryClimbLedge(false)) {
            // updatePlayer sets 0x02000000 again at the start of every tick, so this clear holds
            // only for the rest of the current tick.
            flags &= 0xfdffffff;
            target = null;
            return;
        }
        if (hasLanded(2)) {
            target = null;
            if (subState != 4 && tryClimbLedge(false)) {
                flags &= 0xfdffffff;
                return;
            }
            if (!checkFall()) {
                params[2] = posY;
                beginFall();
            }
            return;
        }
        if (isAnimDone()) {
            switch (subState) {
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
                        if (isGapAt(posX + step, belowRow)) {
                            beginFall();
                            return;
                        }
                        // Horizontal speed under 1280 (under a third of a tile) ends the slide and
                        // returns to walking.
                        if (Math.abs(params[4]) < 1280) {
                            params[4] = 0;
                            state = 1;
                            resetWalk();
                            return;
                        }
                        return;
                    }
                case 4:
                    if (checkPitEdge()) {
                        return;
                    }
                    state = 4;
                    subState = 0;
                    return;
                default:
                    return;
            }
            subState++;
            return;
        }
    }

    private boolean isCrateAt(int column, int otherColumn, int row) {
        for (GameCanvas actor = gameActors[0]; actor != null; actor = actor.neighbors[0]) {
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
        if (isLedgeEdge(column, column - 1, row + 1, row) && !isCrateAt(column - 1, column - 2, row + 3)) {
            posX = (column << 12) + 3840;
            flags &= ~1;
            return true;
        }
        if (isLedgeEdge(column, column + 1, row + 1, row) && !isCrateAt(column + 1, column + 2, row + 3)) {
            posX = (column << 12) + 256;
            flags |= 1;
            return true;
        }
        return false;
    }

    private void updateClimbUp() {
        if (subState == 0) {
            setAnimation(58);
            if (isAnimDone()) {
                subState = 1;
                return;
            }
        } else if (subState == 1) {
            setAnimation(22);
            if (isAnimDone()) {
                state = 4;
                subState = 0;
                finishAction();
            }
        }
    }

    private void dropFromLedge() {
        // Drops 1.375 tiles and moves 3/16 of a tile back against the facing direction.
        posY += 5632;
        posX += (flags & 1) == 0 ? -768 : 768;
        if (!checkFall()) {
            setAnimation(this == partner ? 110 : 3);
            state = 4;
            subState = 0;
            onLand();
        }
    }

    private void updatePlayer() {
        setKeyFilter(-1);
        updateCommon();
        flags |= 0xc2000000;
        if (updateDying()) {
            return;
        }
        switch (state) {
            case 4:
                updateStand();
                return;
            case 5:
                updateWalk();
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
}
