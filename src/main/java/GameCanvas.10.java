import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static int globalMode;
    public static int globalPhase;
    public static GameCanvas player;
    public static int frameCounter;
    private static boolean cheatActive = false;
    public static boolean initialized = false;
    public static int tickCount = 0;
    public static boolean repaintNeeded;
    public static int keyState;
    public static int cursorX;
    public static int menuIndex;
    public static int menuCount;
    public static int selectedItem;
    public static int scrollOffset;
    public static int viewWidth;
    public static int viewHeight;
    public static int worldWidth;
    public static byte[] mapData;
    public static byte[] saveData;
    public static byte[] levelData;
    public static int spawnCount;
    public static int cameraX;
    public static int viewMode;
    public static int cameraOffsetX;
    public static int offsetY;
    private static boolean loading;
    public static Graphics offscreenGraphics = ((GameCanvas) null).offscreenImage.getGraphics();
    public static int scoreCount;
    public static int livesCount;
    public static int timerCount;
    public static int bonusCount;
    public static int stageCount;
    private static boolean exiting;
    public static boolean soundOn;
    public static long lastTickTime;
    public static ByteArrayInputStream[] soundStreams;
    public static String[] soundMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static byte[][] soundData = new byte[3][];
    public static int[] intBuffer = new int[3072];
    public static Image[][][][] spriteImages = new Image[30][][][];
    public static boolean musicOn;
    public int spriteType;
    public int flags;
    public int speedX;
    public int cameraRow;
    public int posX;
    public int posY;
    public int speedY;
    public int homeX;
    public int homeY;
    public int state;
    public int subState;
    public int actorHealth;
    public int stateTimer;
    public boolean hidden = false;
    public int animFrame2;
    public int attackTimer;
    public int actionRepeat;
    public int[] bounds = new int[4];
    public int[] params;
    public GameCanvas target;
    public GameCanvas[] neighbors = new GameCanvas[3];
    public static GameCanvas[] actorHeads = new GameCanvas[6];
    public static GameCanvas cameraTarget;
    public static int[] probeBox = new int[4];

    private void handleEvent2(int n) {
        switch(n) {
        case 7:
            setAttack(23, 4);
            break;
        case 2:
            if(snapToFloor()) {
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
                    subState = 4;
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
            if(this == cameraTarget) {
                setAttack(23, 8);
            } else if(actorHealth <= 0) {
                boolean fromTrail = (flags & 0x40000) != 0;
                if(fromTrail || state == 7) {
                    if(fromTrail) {
                        // Both ends of the trail link are cleared so neither actor keeps pointing
                        // at the other.
                        flags &= ~0x40000;
                        target.state = 0;
                        target.target = null;
                        target = null;
                    }
                    params[3] = 0;
                    params[4] = 0;
                    state = 1;
                    updateWalk();
                } else if(target != null) {
                    target.state = 4;
                    setAttack(23, 8);
                } else {
                    params[10] = 2048;
                    if(!tryFall()) {
                        setAttack(23, 8);
                    }
                }
            } else {
                if(target != null) {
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
            } else if(checkObstacle())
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
                } else if((farRightOfPlayer || farLeftOfPlayer) && !canStep(6144)) {
                    setFrame(112);
                } else if(rightOfPlayer || leftOfPlayer) {
                    if(isAtLastFrame())
                        setFrame(111);
                } else if(isAtLastFrame()) {
                    state = 4;
                    subState = 0;
                    stateTimer = 8;
                }
            }
            break;
        case 7:
            updateChase();
            break;
        case 8:
            updateWait();
            break;
        case 4:
            // The player counts as below only when at least one tile lower, outside animations 0,
            // 21, 22 and 24, and with bit 20 of this actor clear.
            boolean playerBelow = player.posY - posY >= 4096 && player.animationId != 24 && player.animationId != 22 && player.animationId != 21 && player.animationId != 0 && (flags & 1048576) == 0;
            boolean playerFar = Math.abs(posX - player.posX) > 4608;
            if(!tryFall()) {
                if(snapToFloor()) return;
                checkObstacle();
                setFrame(110);
                if(!isAhead(player)) {
                    flags ^= 1;
                    setStateWithVars(117, 4, 0);
                } else if((playerBelow && !playerFar) || (playerBelow && playerFar && canStep(3840))) {
                    if(tryWallTurn()) {
                        setStateWithVars(21, 9, 0);
                        // The cast and mask leave the value at 58.
                        stateTimer = (int)((short)58 & 65535L);
                    }
                } else if(playerBelow && tryWallTurn()) {
                    setStateWithVars(21, 9, 0);
                    stateTimer = (int)((short)58 & 65535L);
                } else if(playerFar) {
                    if(target != null && target.spriteType == 65568 && (flags & 1048576) == 0) {
                        if(target.state == 4) {
                            flags |= 1048576;
                            // Places this actor 7424 behind the target on the side it came from;
                            // bit 20 keeps this branch from running twice.
                            posX = target.posX + ((flags & 1) == 0 ? -7424 : 7424);
                            setStateWithVars(67, 4, 0);
                        }
                    } else if(isPassingAhead()) {
                        updateWalk2();
                    } else {
                        state = 5;
                    }
                }
            }
            break;
        case 9:
            if(subState == 0) {
                int row = posY >> 12;
                int dropDepth = 0;
                // Counts clear-less rows downward from the actor, never past row spawnCount.
                while(row < spawnCount && !isRowClear(posX, row)) {
                    row++;
                    dropDepth++;
                }
                if(dropDepth < 5) updateDrop(); else {
                    boolean outsideFirstZone = posX < 202752 || posX > 206848 ||
                                    posY < 58368 || posY > 74752;
                    boolean outsideSecondZone = posX < 125952 || posX > 130048 ||
                                    posY < 58368 || posY > 74752;
                    boolean inDropZone = !outsideFirstZone || !outsideSecondZone;
                    setFrame(57);
                    if(player.state == 4 && player.subState == 0 && (player.flags & 917504) == 0 &&
                                    player.isAhead(this) && !isAhead(player) && Math.abs(player.posX - posX) < 8192 &&
                                    player.posY - posY == (dropDepth << 12) - 2048) {
                        subState = 1;
                        player.params[26] = 0;
                        // The player is placed 3840 on the side opposite the actor's facing.
                        player.posX = posX + (((flags & 1) == 0 ? -1 : 1) * 3840);
                        player.setStateWithVars(46, 10, 0);
                        setSelection(-1);
                    } else {
                        if(!inDropZone && player.posY < posY) {
                            state = 8;
                            subState = 1;
                            posY += 4096;
                            updateWait();
                        }
                        if(inDropZone && cursorX == -1)
                            setSelection(2);
                    }
                }
            } else if(subState == 1 && (stateTimer < 0 || player.params[26] == 1) && player.params[26] == 1)
                updateDrop();
            break;
        case 10:
            setFrame(110);
            break;
        case 11:
            updateControlledActor();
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
            if(target != null) {
                unregisterUnit(target);
            }
        }
        if(updateByState()) return;
        switch(state) {
        case 12:
            updateFormation();
            break;
        case 11:
            updateHelper();
            break;
        case 10:
            if(isPlayerNear()) {
                spawnHelper();
            } else {
                setFacing((flags & 1) == 0);
                updateSignal();
            }
            break;
    }
    }

    private void updateSignal() {
        int signal;
        if(state == 13 || player.state == 8 || player.actorHealth <= 0) {
            signal = 0;
        } else if(player.animationId == 21 || player.animationId == 24) {
            signal = 2;
        } else {
            signal = 1;
        }
        setSignal(signal);
    }

    private boolean isPlayerNear() {
        if((flags & 4096) != 0) {
            if(cameraX == 1) {
                faceTarget(player);
            }
            // The player is lowered two tiles for the range test when in state 9 and restored
            // before returning, so the probe never moves the player.
            int savedY = player.posY;
            if(player.state == 9) {
                player.posY += 8192;
            }
            boolean near = isNear(player, 24576) || isNear(cameraTarget, 24576);
            player.posY = savedY;
            return near;
        }
        return false;
    }

    private void spawnHelper() {
        // The previous shadow is released before the new one replaces target.
        unregisterUnit(target);
        setFrame(3);
        target = spawnShadow(64, this);
        stateTimer = 2;
        state = 11;
        subState = 0;
    }

    private void spawnDecoy() {
        unregisterUnit(target);
        target = spawnShadow(60, this);
        stateTimer = 2;
        state = 11;
        subState = 1;
    }

    private void updateHelper() {
        setFrame(3);
        if(subState == 1) {
            if(isPlayerNear()) spawnHelper();
        } else if(subState == 0 && !isPlayerNear()) spawnDecoy();
        if(stateTimer < 0) {
            if(subState == 0) {
                state = 12;
                subState = 0;
                stateTimer = 1;
            } else {
                state = 10;
                subState = 4;
            }
            unregisterUnit(target);
            target = null;
        }
        updateSignal();
    }

    private void updateFormation() {
        switch(subState) {
        case 0:
            setFrame(108);
            if(!isPlayerNear()) {
                state = 10;
                subState = 4;
            }
            if(stateTimer <= 0) subState = 1;
            break;
        case 1:
            setFrame(37);
            if(attackTimer == 6 && actionRepeat == 0) {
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
                shot.setFrame(38);
            }
            if(isAtLastFrame()) {
                state = 12;
                subState = 0;
                stateTimer = 20;
            }
            break;
    }
        updateSignal();
    }

    private void onCrash(int n) {
        // Events 1 and 2 are non-lethal; any other value kills the actor.
        if(n == 2 || n == 1) {
            setAttack(1, 100);
        } else {
            actorHealth = 0;
            setAttack(23, 100);
            playSound(9);
        }
    }

    private void advanceAlongPath(int i) {
        params[7] += i;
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

    // Vertical offset on a parabola described by params[n1 + 2 .. n1 + 5].
    private int computeCurve(int n, int n1) {
        int scaled = n << 8;
        int stretched = scaled * params[n1 + 2] >> 8;
        // The shift applies to the whole difference. With the shot's params {.., 256, 0, ..,
        // 71234} and n = 160: scaled = stretched = 40960, 40960² / 71234 = 23552, and 23552 >> 8 =
        // 92. The square fits in an int only while stretched stays at or below 46340.
        return stretched * stretched / params[n1 + 5] - scaled * params[n1 + 3] / params[n1 + 2] >> 8;
    }

    private void advanceAlongCurve(int i) {
        params[7] += i;
        posX = params[0] + ((flags & 1) == 0 ? params[7] : -params[7]) << 8;
        posY = params[1] + computeCurve(params[7], 0) << 8;
    }

    private boolean tryHit(GameCanvas actorData, int n, int n1) {
        if(actorData != null) {
            if(actorData.actorHealth > 0) {
                computeBounds();
                actorData.copyBounds(probeBox);
                if(rectsOverlap(bounds, probeBox)) {
                    // A negative action skips applyAction, so the hit only removes this
                    // projectile.
                    if(n >= 0) {
                        actorData.applyAction(n, n1);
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

    // Sweeps the projectile from (targetX, targetY) to its current position and tests it against active actors.
    private void notifyNeighbors(boolean groundShot, int targetX, int targetY) {
        int startX = posX;
        int startY = posY;

        GameCanvas actorData = actorHeads[0];
        while(actorData != null) {
            if((actorData.flags & 8388608) == 0) {
                if((actorData.flags & 1073741824) != 0 || (actorData.flags & 4096) != 0) {
                    int step;
                    int x;
                    int y;
                    if(groundShot) {
                        if(actorData.spriteType == 458754 || actorData.spriteType == 327683) {
                            for(step = 0; step <= 2; ++step) {
                                // Samples three points from the previous position (step 0) to the
                                // current one (step 2) so an actor lying between two frames is
                                // still hit; posX and posY are left at the sampled point.
                                x = (startX * step + targetX * (2 - step)) / 2;
                                y = (startY * step + targetY * (2 - step)) / 2;
                                posX = x;
                                posY = y;
                                // tryHit has already unregistered this projectile on a hit, so the
                                // sweep must stop.
                                if(tryHit(actorData, 50, 6)) return;
                            }
                        }
                    } else if(actorData.spriteType == 851972) {
                        step = 0;
                        while(step <= 4) {
                            x = (startX * step + targetX * (4 - step)) / 4;
                            y = (startY * step + targetY * (4 - step)) / 4;
                            posX = x;
                            posY = y;
                            if(tryHit(actorData, 17, 6)) {
                                return;
                            }

                            ++step;
                        }
                    }
                    if((actorData.spriteType == 29 || actorData.spriteType == 37 || actorData.spriteType == 65568) && tryHit(actorData, -1, -1)) {
                        return;
                    }
                }
            }

            actorData = actorData.neighbors[0];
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
                attackTimer = 0;
                flags &= 0xfffffffd;
            } else if(oldY < posY) {
                attackTimer = 1;
                flags |= 2;
            } else {
                attackTimer = 1;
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

    private void updatePhysics() {
        int angularSpeed = params[2];
        int angle = params[3];
        if(angularSpeed != 0 || angle != 0) {
            angle += angularSpeed << 1;
            angularSpeed -= sineOf(90 - (angle >> 8)) << 1;
            if(params[6] == 1) {
                int previousSubState = subState;
                subState = angle > 0 ? 1 : -1;
                if(previousSubState != subState) {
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
            if(player.params[24] == cameraRow || (player.flags & 262144) != 0 || player.actorHealth <= 0)
                break;
            int slot = findAttachSlot();
            if(slot < 0) break;
            // A slot of 0 is stored as 1, so params[1] is never 0 after this.
            params[1] = slot == 0 ? 1 : slot;
            state = 1;
            player.target = this;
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
            positionTowing();
            player.flags |= 262144;
            player.state = 4;
            player.subState = 0;
            player.params[24] = cameraRow;
            player.setFrame(34);
            break;
        }
        case 1: 
            positionTowing();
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

    private void positionTowing() {
        // Each segment is 2234 long; with params[1] = 4 the grip point is 8936 from the anchor and
        // the player hangs 10240 below it.
        int ropeLength = params[1] * 2234;
        int angle = params[3] >> 8;
        int offsetX = ropeLength * sineOf(90 - angle) >> 8;
        int ropeOffsetY = ropeLength * sineOf(angle) >> 8;
        player.posX = posX + offsetX;
        player.posY = posY + ropeOffsetY + 10240;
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
        climber.copyBounds(probeBox);
        if((flags & 4194304) != 0) {
            // The probe box is cut off two tiles above the climber.
            if(probeBox[1] < climber.posY - 8192) {
                probeBox[1] = climber.posY - 8192;
            }
            if(climber.state == 7) {
                probeBox[0] = climber.posX - 1024;
                probeBox[2] = climber.posX + 1024;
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

            if(rectsOverlap(probeBox, bounds)) {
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
                if(rectsOverlap(probeBox, bounds)) {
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

    private void drawRoad() {
        // Scales the 1/256 position by 11/16, e.g. 160 becomes 110.
        int x = (posX >> 8) * 11 >> 4;
        x += (cameraOffsetX >> 8) * 11 >> 4;
        int y = posY + offsetY;
        if((flags & 4194304) != 0) {
            int count = params[0];
            for(int i = 1; i <= count; ++i) {
                int py = y * 11 >> 12;
                // Drawing stops once a segment is below 140; segments far above are skipped but
                // still advance y.
                if(py > 140) return;
                if(py > -4468) {
                    drawFrames(animFrame2, 4, x, py, 0, 0, 0);
                }
                y += 2234;
            }
            y *= 11;
            int dy = y >> 12;
            drawFrames(animFrame2, 10, x, dy, 0, 0, 0);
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
                drawFrames(animFrame2, rot, dx >> 8, dy >> 8, 0, 0, 0);
                dx += stepX;
                dy += stepY;
            }
            x = dx >> 8;
            y = dy >> 8;
            for(int i = major + 1; i <= total; ++i) {
                drawFrames(animFrame2, 4, x, y, 0, 0, 0);
                // Hanging segments are drawn 5 apart.
                y += 5;
            }
        }
    }
}
