import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Each instance is one actor; static fields hold shared state and per-update scratch results.
 * Positions are fixed point with 12 fractional bits: 4096 is one tile and posX >> 12 is the
 * column. Adding 2048 first rounds to the nearest column, e.g. 0x5800 + 0x800 >> 12 = 6.
 */
public final class GameCanvas extends Canvas
        implements Runnable, CommandListener
{

    public static Random random = new Random();

    public static String titleText;
    public static String subtitleText;
    public static String footerText;

    public static int unitCount3;
    public static int unitIndex;
    public static boolean badgeFlag = false;

    public static int frameCounter;
    public static boolean gameOver = false;
    public static boolean mutedFlag;

    public static int unitCount2;

    public static int suspendTimer;
    public static int gameOverTime;
    public static int animFrame3;
    public static int imageCount2;
    public static byte[] tileData2;
    public static byte[] collisionMap;
    public static int gameMode;
    public static short[] keyBuffer = new short[16];
    public static boolean cameraLocked;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean hitFlag;
    public static int maxEnergy;
    public static int offsetY;
    public static int cameraOffsetY;
    private static int[] cellCosts;
    private static int[] cellDistances;
    public static int lastCameraX;
    public static int animTick;
    public static int lastCameraY;
    public static int lastCameraX2;
    public static Graphics graphics3 = ((GameCanvas) null).bufferImage.getGraphics();

    public static int bonusType;
    public static int selectedActor = -1;
    public static int animFrame;
    public static int deathCount;
    public static int contentActive;
    public static int state3;
    public static int state2;

    public static GameCanvas gcs[];

    public static boolean facingLeft;
    public static boolean flying;
    public static int heldKeys;
    public static int pressedKeys;

    public static ByteArrayInputStream soundStreams[];

    public static Player musicPlayer;
    private static byte tiles[][] = new byte[3][];
    public static short map[][] = new short[3][];
    private static String layoutName;

    public static byte images[][] = new byte[30][];
    public static byte masks[][] = new byte[30][];
    public static int frameCount[] = new int[30];

    public int spriteType;
    public int flags;
    public int posX;
    public int posY;
    public int state;
    public int subState;
    public int actorHealth;
    public int stateTimer;
    public static boolean debugMode = false;

    public int kind;
    public int attackTimer;
    public int actionRepeat;
    public int[] bounds = new int[4];
    public int[] params;

    public GameCanvas target;
    public GameCanvas neighbors[] = new GameCanvas[3];
    public static GameCanvas actorHeads[] = new GameCanvas[6];
    public static GameCanvas focusActor;
    public static GameCanvas cameraTarget;
    public static GameCanvas lastActor;
    public static GameCanvas bossActor;
    public static GameCanvas gripTarget;

    public static boolean hasBoss;
    public static int lastState;
    public static int cooldown2;
    public int climbCount;
    public static int lastX = -1;
    public static int pendingChange = 0;

    /**
     * Writes its results into the static fields lastActor, bossActor and gripTarget, so they
     * describe only the actor that called it most recently. It scans living actors on list 2. Bit
     * 0 of flags set means facing left. lastActor ends up the nearest actor behind, bossActor the
     * nearest ahead, and gripTarget the nearest type 10027014 ahead. An actor with equal posX
     * counts as being on the right.
     */
    private void findNeighbours() {
        GameCanvas actor = null;
        GameCanvas actor3 = null;
        lastActor = null;
        bossActor = null;
        gripTarget = null;
        if (spriteType == 0x30000 && target != null)
            return;
        boolean flagx = spriteType == 0x30000 && state == 15;

        hasBoss = false;
        for (GameCanvas localx = actorHeads[2]; localx != null;
                localx = localx.neighbors[2]) {
            if (localx.actorHealth > 0) {
                if ((localx.flags & 8192) != 0) {
                    hasBoss = true;
                }
                int i = Math.abs(posY - localx.posY);
                // vertical range differs when looking from state 15
                if ((flagx || i <= 8192) && (!flagx || i >= 4096 && i <= 16384)) {
                    if (posX > localx.posX) {
                        if (lastActor == null || lastActor.posX < localx.posX)
                            lastActor = localx;
                    } else if (bossActor == null || bossActor.posX > localx.posX)
                        bossActor = localx;
                    if (localx.spriteType == 10027014) {
                        if (posX > localx.posX) {
                            if (actor == null || actor.posX < localx.posX)
                                actor = localx;
                        } else if (actor3 == null || actor3.posX > localx.posX)
                            actor3 = localx;
                    }
                }
            }
        }
        // From state 15 the sides are not swapped: lastActor is the nearest on the left, bossActor
        // the nearest on the right, and gripTarget stays null.
        if (flagx) {
            return;
        }
        if ((flags & 1) != 0) {
            GameCanvas localx = lastActor;
            lastActor = bossActor;
            bossActor = localx;
            gripTarget = actor;
        } else {
            gripTarget = actor3;
        }
    }

    /**
     * Fills the meter in params[14], capped at 50. params[20] becomes 1 only on the call that
     * first reaches the cap. Has no effect in game mode 2.
     */
    private void addMeter(int i)
    {
        if (gameMode != 2)
        {
            int j = params[14];
            params[14] += i;
            if (params[14] >= 50)
            {
                params[14] = 50;
                if (j != 50)
                    params[20] = 1;
            }
        }
    }

    private void updateActor()
    {
        setPendingMode(-1);
        
        if (cooldown2 > 0)  cooldown2--;

        findNeighbours();
        
        // Must run after findNeighbours and before the state handlers, which read params[15] and
        // params[16] as the range band of these two targets.
        lastActor = pickTarget(lastActor, 15);
        bossActor = pickTarget(bossActor, 16);
        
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
                handleClimbStart();
                break;

            case 8:
                handleClimbEnd();
                break;

            case 9:
                handlePushWall();
                break;

            case 10:
                handleHangDrop();
                break;

            case 11:
                setFrame(19);
                if (stateTimer % 3 == 0) {
                    addMeter(4);
                }
                if (stateTimer < 0)
                {
                    state = 4;
                    subState = 0;
                    stateTimer = 30;
                    maxEnergy = -4;
                    return;
                }
                break;

            case 12: // healing
                setFrame(30);
                if (stateTimer % 3 == 0)
                {
                    actorHealth += 5;
                    if (actorHealth > 100)
                    {
                        actorHealth = 100;
                    }
                    target.stateTimer += 3;
                }
                if (stateTimer < 0)
                {
                    state = 4;
                    subState = 0;
                    target = null;
                }
                break;

            case 13:
                switch (subState)
                {
                    case 0:
                        setFrame(36);
                        if (heldKeys != 0)
                        {
                            setSelection(-1);
                            stateTimer = 18;
                            subState = 1;
                        }
                        break;

                    case 1:
                        if (updateMinigame())
                        {
                            state = 4;
                            subState = 0;
                            // 0xdf7fffff clears exactly the 0x20800000 bits set on focusActor when
                            // this sequence began.
                            focusActor.flags &= 0xdf7fffff;
                        } else if (animFrame3 < 0)
                        {
                            subState = 2;
                            stateTimer = 2;
                        }
                        break;

                    case 2:
                        setFrame(36);
                        if (stateTimer < 0)
                            subState = 3;
                        break;

                    case 3:
                        setFrame(37);
                        if (isAtLastFrame())
                        {
                            setSelection(2);
                            setMinigame(1, 5);
                            stateTimer = 20;
                            subState = 4;
                            cameraLocked = true;
                        }
                        break;

                    case 4:
                        setFrame(38);
                        if ((heldKeys & 0x3050) != 0)
                        {
                            setSelection(-1);
                            subState = 5;
                        }
                        break;

                    case 5:
                        setFrame(38);
                        if (updateMinigame() || animFrame3 < 0)
                        {
                            subState = 6;
                        }
                        break;

                    case 6:
                        setFrame(39);
                        if (isAtLastFrame())
                        {
                            state = 4;
                            subState = 0;
                            unregisterUnit(focusActor);
                            focusActor = null;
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
                    setFrame(13);
                    if (tryFlipFacing())
                    {
                        return;
                    }
                    setPendingMode(3);
                } else 
                    setAttack(2, 0);
                break;
            case 15:
                handleRespawn();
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
        int j;
        if (subState != 0)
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
            maxEnergy = 4;
            return;
        }

        j = (lastActor != null || bossActor != null) ? 1 : 0;
        lastState = 0;
        params[18] = 0;
        params[23] = 0;
        
        if (j != 0)
            setFrame(29);
        else if (kind != 7 || isAtLastFrame())
            setFrame(3);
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
            if (Math.abs(lastX - posX) >> 13 == 0) {
                // pendingChange and lastX are static, so every actor shares this double-press
                // count. Being within two tiles means the >> 13 is 0, that is |dx| < 8192. The
                // first press tries a jump; a second press resets the count, switches to walking
                // and tries a jump again.
                pendingChange++;
                if (pendingChange == 1)
                {
                    if (tryStartJump()) {
                        setFrame(7);
                    } else {
                        state = 6;
                        pendingChange = 0;
                    }
                } else {
                    pendingChange = 0;
                    state = 6;
                    tryStartJump();
                }
            } else {
                pendingChange = 0;
                state = 6;
            }
            lastX = posX;
        }
    }

    private boolean checkWallAhead()
    {
        int l = posX + 2048 >> 12;
        int i = l + ((flags & 1) == 0 ? 1 : -2);
        int j = l + ((flags & 1) == 0 ? 2 : -3);
        int k = posY >> 12;
        if (isBlockedColumn(i, k) || isBlockedColumn(j, k)) {

            // params[2] holds posY from the last ledge grab in tryClimb. Only at that same height
            // does a blocked path lead to state 7.
            if (posY != params[2]) {
                state = 4;
                subState = 0;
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
        boolean flag = isPassable(j, k + 1);
        if (flag)
            return false;
        flag = isPassable(i, k + 1);
        if (!flag) {
            if ((flags & 1) == 0)
                l--;
            else
                l++;
        }
        posX = l << 12;
        // tryStartJump runs only when this is not a walk or idle with fewer than two climbs. A
        // successful jump sets state 9, and frame 7 is then skipped.
        if ((state == 6 || state == 4) && climbCount < 2 ||
                !tryStartJump()) {
            // When kind is already 7, frame 7 is set again only once isAtLastFrame reports true.
            if (kind != 7 || isAtLastFrame())
            {
                setFrame(7);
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
        int text1x = 0;
        int k = 0;
        int l = posX + 2048 >> 12;
        int i1 = posY >> 12;
        if (getTileAt(l + 0, i1 + 1) == 3) {
            text1x++;
            k++;
        }
        if (getTileAt(l - 1, i1 + 1) == 3) {
            text1x--;
            k++;
        }
        // k == 2 covers the case where both tiles match and text1x cancels to 0.
        if (text1x == 0 && k != 2)
            return false;
        posX = l + text1x << 12;
        stateTimer = 15;
        state = 14;
        return true;
    }

    /**
     * Only in game mode 2. params[22] is horizontal speed, changed by 128 per call and clamped to
     * ±0xC00. From rest, 24 accelerating calls reach 0xC00. Speed stays a multiple of 128 here, so
     * deceleration lands exactly on 0.
     */
    private void updateVelocity(boolean flag)
    {
        int j;
        if (gameMode != 2)
            return;
        if ((j = params[22]) != 0)
        {
            // flag1 means the speed points against the facing. The facing is flipped only for the
            // wall test, so that checkWallAhead looks in the direction of travel.
            boolean flag1 = ((flags & 1) == 0) ^ (j > 0);
            if (flag1) {
                flags ^= 1;
                boolean flag2 = checkWallAhead();
                flags ^= 1;
                if (flag2) {
                    return;
                }
            }
            else if (checkWallAhead())
                return;
            // While accelerating along the facing, posX is not moved here.
            if (flag1 || !flag)
                posX += j;
        }
        
        if (flag) {
            if ((flags & 1) == 0) {
                j += 128;
                if (j > 0xC00)
                    j = 0xC00;
            } else {
                j -= 128;
                if (j < -0xC00)
                    j = -0xC00;
            }
        }
        else if (j > 0)
            j -= 128;
        else if (j < 0)
            j += 128;

        params[22] = j;
    }

    private void handleChase()
    {
        if (isPressedOpposite(true))
        {
            if (climbCount == 0)
                setFrame(6);
            updateVelocity(true);
            if (checkGroundDrop())
                return;
            if (checkWallAhead())
                return;
            if (attackTimer == 0 || attackTimer == 2)
            {
                setScrollSpeed(4);
                return;
            }
        } else {
            state = 4;
            subState = 0;
            handleIdle();
        }
    }

    /**
     * Sets params[i] to a range band. Band 1 is under five tiles (80 after the >> 8 is 80 * 256 =
     * 20480), band 2 is under seven tiles, and band 3 means out of range or null. With flag
     * 0x100000, every column between the two actors must be passable on this row and the one
     * below. Otherwise the target is dropped and the band stays 3.
     */
    private GameCanvas pickTarget(GameCanvas localx, int i)
    {
        params[i] = 3;
        if (localx != null)
        {
            int j = localx.posX >> 12;
            int i1 = posX >> 12;
            int j1 = posY >> 12;
            if ((j > i1))
            {
                int k = j;
                j = i1;
                i1 = k;
            }
            if ((flags & 0x100000) != 0)
            {
                for (int k1 = j; k1 < i1; k1++)
                {
                    if (isPassable(k1, j1))
                    {
                        if (isPassable(k1, j1 + 1))
                            continue;
                    }
                    return null;
                }

            }
            int l;
            if ((l = Math.abs(localx.posX - posX) >> 8) < 80)
                params[i] = 1;
            else
            if (l < 112)
                params[i] = 2;
            return localx;
        } else
        {
            return null;
        }
    }

    private boolean tryStartJump()
    {
        int i = posX + 2048 >> 12;
        int i1 = posY >> 12;
        if ((flags & 1) != 0)
        {
            if (isClearLanding(i - 2, i - 3, i1 + 1, i1))
            {
                posX = i << 12;
                state = 9;
                subState = 0;
                return true;
            }
        } else
        if (isClearLanding(i + 1, i + 2, i1 + 1, i1))
        {
            posX = i << 12;
            state = 9;
            subState = 0;
            return true;
        }
        return false;
    }

    private boolean updateTargeting()
    {
        if (bonusType == 3)
        {
            cameraTarget.flags = 8388608;
            return false;
        }
        
        boolean flag = (lastActor != null || bossActor != null);
        if ((pressedKeys & 0x900) != 0)
            if (!tryStartJump())
                return true;
        boolean flag1 = false;
        GameCanvas localx = null;
        if (gameMode != 2)
        {
            // The heal search runs only when neither target is usable (null or band 3) and health
            // is below 100. It takes the first actor in state 3 ahead within 12 tiles horizontally
            // and 4 vertically. If none matches, localx ends as null and flag1 stays false.
            if (lastActor == null || params[15] == 3)
            if (bossActor == null || params[16] == 3)
            if (actorHealth < 100)
                for (localx = actorHeads[2]; localx != null; localx = localx.neighbors[2])
                    if (localx.state == 3 && isAhead(localx) && Math.abs(posX - localx.posX) <= 12 * 0x1000 && Math.abs(posY - localx.posY) <= 4 * 0x1000)
                    {
                        flag1 = true;
                        break;
                    }   

            if ((pressedKeys & 0x4020) != 0)
            {
                if (flag1)
                {
                    target = localx;
                    // Both timers start at 36. Each heal tick in state 12 adds 5 health, capped at
                    // 100, and adds 3 to the other actor's timer.
                    state = 12;
                    stateTimer = 36;
                    localx.stateTimer = stateTimer;
                    return true;
                }
                
                if (focusActor != null)
                {
                    // Places the actor 2.25 tiles (9216) left of focusActor on its row, facing it.
                    posX = focusActor.posX - 9216;
                    posY = focusActor.posY;
                    faceTarget(focusActor);
                    focusActor.flags |= 0x20800000;
                    removeFromList(1, focusActor);
                    setStateWithVars(35, 13, 0);
                    setSelection(1);
                    setMinigame(2, 4);
                    stateTimer = 18;
                    return true;
                }
                // params[17] holds the sub-state queued for when the current animation ends; 0
                // means none.
                params[17] = 0;
                subState = 3;
                if (bossActor != null && params[16] == 1)
                    bossActor.startGrab();
                return true;
            }
        } else
        {
            if ((pressedKeys & 0x4020) != 0)
            {
                if (bossActor != null)
                {
                    params[17] = 0;
                    subState = 3;
                    if ((bossActor.spriteType & 0x100000) != 0 && params[16] == 1)
                        bossActor.startGrab();
                } else
                {
                    params[17] = 0;
                    subState = 3;
                }
                return true;
            }
        }
        if (!flag)
            return false;
        if (isPressedDirection(false) && lastActor != null && params[15] == 1)
        {
            flags ^= 1;
            setStateWithVars(13, 4, 3);
            return true;
        }
        if (isPressedOpposite(false) && bossActor != null)
        {
            subState = 24;
            return true;
        }
        if (gameMode != 2 && (heldKeys & 1) != 0 && stateTimer < 0)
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
        switch (kind)
        {
        case 21:
            if (bossActor != null && params[16] == 1)
            {
                if ((bossActor.spriteType & 0x10000) != 0)
                    bossActor.faceTarget(this);
                bossActor.applyAction(10, 9);
                if (!badgeFlag)
                    addMeter(10);
            }
            return;

        case 22:
            if (bossActor != null && params[16] != 3 && (bossActor.spriteType != 8978479) && boundsOverlap(bossActor.bounds, bounds))
            {
                bossActor.faceTarget(this);
                bossActor.applyAction(10, 10);
                if (!badgeFlag)
                    addMeter(10);
            }
            return;

        case 23:
            setScrollSpeed(10);
            if (!badgeFlag)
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
        int i = posY >> 12;
        int j = posX >> 12;
        boolean flag = (flags & 1) != 0;
        for (int k = 0; k <= 3; k++)
        {
            int l = flag ? -k : k;
            if (isSolid(j + l, i) || !isGroundTile(j + l, i + 1))
                return false;
        }
        return true;
    }

    private void handleStateChange()
    {
        int i = -1;
        switch (subState)
        {
        case 3:
            lastState = 1;
            setFrame(21);
            i = 1;

            if ((pressedKeys & 0x4020) != 0)
            {
                if (checkPathClear())
                {
                    if (bossActor == null || (bossActor.spriteType != 0x190005))
                        params[17] = 24;
                } else
                {
                    params[17] = 4;
                }
            }

            if (isPressedOpposite(false) && checkPathClear() && bossActor != null && (bossActor.spriteType != 0x190005))
            {
                params[17] = 24;
            }
            // Queueing the stage already playing ends the chain instead of repeating it.
            if (params[17] == 3)
                params[17] = 0;
            break;

        case 4:
            lastState = 2;
            setFrame(22);
            i = 2;
            if ((pressedKeys & 0x4020) != 0 && bossActor != null && params[16] == 1)
            {
                params[17] = 5;
            }
            if (isPressedOpposite(false) && checkPathClear() && bossActor != null)
            {
                params[17] = 24;
            }
            if (params[17] == 4)
                params[17] = 0;
            break;

        case 5:
            lastState = 0;
            if (bossActor != null && bossActor.spriteType == 10027014 && params[16] == 1)
            {
                target = bossActor;
                target.faceTarget(this);
                target.posY = posY;
                if (target.posX < posX)
                {
                    // Puts the grabbed actor on its own row, 12 tiles away on the side it already
                    // occupies, and sets it to state 11.
                    target.posX = posX - 12 * 0x1000;
                } else
                {
                    target.posX = posX + 12 * 0x1000;
                }
                setFrame(23);
                subState = 7;
                target.state = 11;
            } else
            {
                subState = 0;
                setFrame(29);
            }
            break;

        case 7:
            i = 22;
            setFrame(23);
            params[17] = 0;
            if (isAtLastFrame())
                target = null;
            break;

        case 24:
            tryStep(20);
            if ((pressedKeys & 0x4020) != 0)
            {
                if (!checkGroundDrop())
                {
                    // lastState records the stage played before the dash. 0 resumes stage 3, 1
                    // resumes stage 4, and 2 resumes stage 5, the last only with bossActor in
                    // close range.
                    if (lastState == 0)
                        params[17] = 3;
                    else
                    if (lastState == 1)
                        params[17] = 4;
                    else
                    if (lastState == 2 && bossActor != null && params[16] == 1)
                        params[17] = 5;
                }
            }
            if (params[17] == 24)
                params[17] = 0;
            break;

        default:
            break;
        }
        // The hit is applied only when attackTimer equals the frame chosen in i for this stage,
        // and only while actionRepeat is 0.
        if (attackTimer == i && actionRepeat == 0)
            handleAttackFrame();
        // A sub-state's animation runs to its last frame before the sub-state queued in params[17]
        // takes over. Queueing 0 returns to plain idle. Death (state 3) is entered only at this
        // boundary.
        if (isAtLastFrame())
        {
            subState = params[17];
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
        int i = col;
        int j = col;
        int k = col;
        if ((flags & 1) == 0)
        {
            i += 2;
            j++;
        } else
        {
            i -= 3;
            j -= 2;
            k--;
        }
        int l = posY >> 12;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        // bit n set when the tile n rows above is solid
        for (int l1 = 0; l1 < 6; l1++)
        {
            if (isSolid(i, l - l1))
                i1 |= 1 << l1;
            if (isSolid(j, l - l1))
                j1 |= 1 << l1;
            if (isSolid(k, l - l1))
                k1 |= 1 << l1;
        }

        int i2;
        // 0x70 tests rows 4 and 5 above; bit 6 is never set. A value of 16 means row 4 is solid
        // and row 5 open, which is a ledge edge. Only the sign of i2 is used: a negative value
        // steps col back one tile before snapping.
        if ((i1 & 0x70) == 16 && (j1 & 0x70) == 0)
            i2 = 5;
        else
        if ((j1 & 0x70) == 16 && (k1 & 0x70) == 0)
            i2 = -5;
        else
        {
            // Mask 7 covers the three rows from the feet up.
            if ((i1 & 7) == 0 && (j1 & 7) == 0)
            {
                state = 7;
                subState = 0;
                handleClimbStart();
            } else
            if (!tryClimb(false))
                setStateWithVars(7, 4, 0);
            return;
        }
        if (i2 < 0)
        {
            if ((flags & 1) == 0)
                col--;
            else
                col++;
        }
        int j2 = col << 12;
        // 3840 puts the actor 15/16 of a tile down its row.
        int k2 = (l << 12) + 3840;
        debugMode = true;
        posX = j2;
        posY = k2;
        state = 8;
        subState = 0;
        flags &= 0xfdffffff;
    }

    /**
     * Scans up to five rows (three when flag is set) from the feet upward for a type 4 tile in the
     * next three columns along the facing. The farthest column is preferred, but only when the
     * middle one is solid; then the middle, then the nearest. The tile on the near side of the
     * match must be neither type 5 nor passable.
     */
    private boolean tryClimb(boolean flag)
    {
        int i = (flags & 1) != 0 ? -1 : 1;
        int j = (posX + 2048 >> 12) + ((flags & 1) != 0 ? -1 : 0);
        int l = j + i;
        int i1 = l + i;
        int j2 = posY >> 12;
        int k2 = flag ? 3 : 5;
        for (int l2 = 0; l2 < k2; l2++)
        {
            int i3;
            int j3;
            int k3 = getTileAt(j, j2 - l2);
            int l3 = getTileAt(l, j2 - l2);
            int i2 = getTileAt(i1, j2 - l2);
            if (i2 == 4 && isSolid(l, j2 - l2))
                i3 = i1;
            else
            if (l3 == 4)
                i3 = l;
            else
            if (k3 == 4)
                i3 = j;
            else
                continue;
            if (getTileAt(j3 = i3 - i, j2 - l2) == 5 || isPassable(j3, j2 - l2))
                continue;
            int l1 = j2 - l2;
            int n;
            // Slides down at most three rows, as long as type 4 continues below and the row three
            // above is not type 4. n records how far it slid, which picks the timer and speed
            // below.
            for (n = 0; n < 3; n++)
            {
                if (getTileAt(i3, l1 - 3) == 4)
                    break;
                if (getTileAt(i3, l1 + 1) != 4)
                    break;
                l1++;
            }

            if (flag)
            {
                if (isPassable(i3, l1 - 4))
                    return false;
            }
            // 0x800 centres the actor in the tile column.
            int k4 = (i3 << 12) + 0x800;
            posX = k4;
            posY = l1 << 12;
            params[3] = 0;
            // checkWallAhead compares posY against this value.
            params[2] = posY;
            state = 10;
            if (!flag)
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
            handleHangDrop();
            return true;
        }

        return false;
    }

    /**
     * Takes fixed-point coordinates. True only when the tile and the three tiles above it are all
     * type 1.
     */
    private static boolean isSolidColumn(int i, int j)
    {
        int k = i >> 12;
        int l = j >> 12;
        for (int m = 0; m < 4; m++)
        {
            if (getTileAt(k, l - m) != 1)
                return false;
        }

        return true;
    }

    /**
     * True when the tile four rows above the feet is type 5, the tile above that is passable, and
     * the next one up is not passable.
     */
    private boolean checkPitBelow()
    {
        int i;
        int j = posX >> 12;
        int l = (posY >> 12) - 3;
        if (getTileAt(j, i = l - 1) != 5)
            return false;
        i--;
        if (!isPassable(j, i) || isPassable(j, i - 1))
            return false;
        return true;
    }
}
