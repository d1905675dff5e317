import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static Random random = new Random();
    public static String text;
    public static String subText;
    public static String infoText;
    public static int transCount;
    public static int activeObjectIndex;
    public static GameCanvas player;
    public static int state;
    public static short[] sineTable;
    public static boolean gameOver = false;
    public static boolean paused;
    public static int displayScore;
    public static int totalTransformations;
    public static int textCount;
    public static GameCanvas[] entities;
    public static int entityCount;
    public static int cameraY;
    public static int scrollX;
    public static int cameraX;
    public static Image backBuffer = Image.createImage(128, 140);
    public static Graphics graphics = backBuffer.getGraphics();
    public static boolean scriptFlag;
    public static GameCanvas[] activeObjects;
    public static int[] menuOptions;
    public static int keyStates;
    public static int keyPressed;
    public static long keyTimer;
    public static ByteArrayInputStream[] soundStreams;
    public static Player soundPlayer;
    private static byte[][] tileData = new byte[3][];
    private static String currentTileLevel;
    public static int[] backgroundPixels = new int[3 * 1024];
    public static byte[][] frameMasks = new byte[30][];
    public static int[] animStates = new int[30];
    public static Image[][][][] animImages = new Image[30][][][];

    public int type;
    public int flags;
    public int x;
    public int y;
    public int depth;
    public int aiState;
    public int subState;
    public int health;
    public int counter;
    public boolean canOvertake = false;
    public int dx;
    public int dy;
    public int spriteId;
    public int animation;
    public int frameIndex;
    public int frameTick;
    public int[] boundingBox = new int[4];
    public int[] args;
    public GameCanvas target;
    public GameCanvas[] nextInList = new GameCanvas[3];

    // Heads of the three object lists in slots 0..2, their tails in slots 3..5.
    public static GameCanvas[] lists = new GameCanvas[6];
    public static GameCanvas aimTracker;
    // Scratch rectangle shared by the collision helpers.
    public static int[] tempBounds = new int[4];

    private void updateAi() {
        if (player.x < x) {
            depth = 0;
        } else {

            depth = 2;
            
        }

        if (aiState != 2) {
            // Reach is 1 << 12 + 1 << 10 = 5120 units, a tile and a quarter.
            pushActor(player, ((1 << 12) + (1 << 10)));
            pushActor(aimTracker, ((1 << 12) + (1 << 10)));
        }

        if (aiState == 3) {
            if (isAtLastFrame() == true) {
                aiState = subState;
            }
        } else {
            setFrame(aiState);
        }
    }

    private boolean pushActor(GameCanvas targetObject, int distance) {
        if (targetObject == null || targetObject.health <= 0) {
            return false;
        }
        int moveAmount = distance;
        int[] actorBB;
        targetObject.computeBounds();
        actorBB = targetObject.boundingBox;
        computeBounds();
        int[] thisBB;
        copyBounds(tempBounds);
        thisBB = tempBounds;
        if (type == 65568) {
            if ((targetObject.flags & (1 << 20)) != 0) {
                return false;
            }
            // An actor standing inside this object's box while in state 1, or in state 7 with a
            // non-zero subState, is attached to it. Bit 20 marks it as attached, it is set one
            // tile higher, and both objects point at each other. This counts as no push.
            if ((targetObject.aiState == 1 || (targetObject.aiState == 7 && targetObject.subState != 0)) && pointInRect(targetObject.x, targetObject.y, thisBB) == true) {
                targetObject.aiState = 1;
                targetObject.flags |= 1 << 20;

                targetObject.y = y - (1 << 12);
                targetObject.target = this;
                target = targetObject;
                targetObject.checkEdgeTurn();
                return false;
            }
            // For type 65568 the box top is raised to 15 pixels above y.
            thisBB[1] = y - (3840) + 1;
        }

        boolean invert = targetObject.x < x;
        if (targetObject.aiState == 7) {
            if (subState == 3 && targetObject.args[4] != 0) {
                invert = targetObject.args[4] > 0;
            }
        }

        // The push box is narrowed by one pixel (256 units) on each side, and the actor's box is
        // reduced to its x column, so only the actor's centre line counts for the overlap.
        thisBB[0] = x - moveAmount + (1 << 8);
        thisBB[2] = x + moveAmount - (1 << 8);

        actorBB[0] = targetObject.x;
        actorBB[2] = targetObject.x;
        if (invert == true) {
            moveAmount = -moveAmount;
        }
        if (rectsOverlap(tempBounds, actorBB) == true) {
            // Places the actor exactly distance units away on its own side; with distance 5120 and
            // the actor to the left, actor.x becomes x - 5120.
            targetObject.x = x + moveAmount;
            if (targetObject.tryFall() == false) {
                // Clears bit 25 of this object's own flags when the pushed actor does not fall.
                flags &= 0xFDFFFFFF;
                if (targetObject.aiState == 7) {
                    targetObject.aiState = 4;
                    targetObject.subState = 0;
                    targetObject.setFrame(3);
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
        int actorDistance = Math.abs(x - targetObject.x);
        // Links only an actor that is ahead, less than half a tile away vertically, and one to two
        // tiles away horizontally.
        if (targetObject.isAhead(this) == true
                && Math.abs(y - targetObject.y) < (1 << 11)
                && actorDistance <= (1 << 13) && actorDistance >= (1 << 12)) {
            targetObject.target = this;
            return;
        }
        // Releases the link when the actor is out of range, unless it is attached (bit 20).
        if (targetObject.target == this && (targetObject.flags & (1 << 20)) == 0) {
            targetObject.target = null;
        }
    }

    private void updateChase() {
        if (aiState == 5) {
            setFrame(0);
            // In state 5 it stands two tiles from its target, on the side given by the target's
            // facing bit.
            x = target.x + ((target.flags & 1) != 0 ? -(1 << 13) : (1 << 13));
            linkNeighbour(aimTracker);
            return;
        }
        // Snaps x to the centre of its tile column; a tile is 1 << 12 units wide, so 0x3A40
        // becomes 0x3000 + 0x800 = 0x3800.
        x = (x & ~0xfff) + (1 << 11);
        if (updateByState() == true) {
            pushActor(player, (1 << 13));
            return;
        }
        if (aiState == 4) {
            setFrame(0);
            if (player.animation != 22 && player.animation != 21
                    && player.animation != 24 && player.animation != 109) {
                pushActor(player, (1 << 13));
            }
            linkNeighbour(player);
            if (aimTracker != null
                    && aimTracker.aiState != 11) {
                pushActor(aimTracker, (3 << 11));
                linkNeighbour(aimTracker);
                return;
            }
        } else {
            // Both names refer to the same array, so the one-pixel raise of the top edge also
            // applies to the player test below.
            int[] thisBB = computeBounds(), actorBB = thisBB;
            thisBB[1] -= (1 << 8);
            y = args[2];
            if (pointInRect(player.x, player.y, actorBB) == true) {
                y += (1 << 8);
            }
            setFrame(2);
        }
    }

    private boolean tryStepUp() {
        int tileX = (x >> 12);
        int tileY = (y >> 12) + 1;
        // Tile 3 under the object switches it to state 3 and replaces the tile with 7 through the
        // undoable setter, with y saved in args[2].
        if (getTileAt(tileX, tileY) == 3) {
            setStateWithVars(3, 6, 0);
            setTileWithUndo(tileX, tileY, 7);
            args[2] = y;
            return true;
        }
        return false;
    }

    private boolean findTargetNearby() {
        GameCanvas targetObject = lists[0];
        while (targetObject != null) {
            boolean isActor;
            // Candidates are walked in list 0 order and the first match wins. A candidate must
            // have type bit 18 or be type 65568, have bit 23 clear, have bit 30 or bit 12 set, be
            // alive, and be within a quarter tile vertically. An actor in state 7 qualifies only
            // with subState 4.
            if (((isActor = (targetObject.type & (1 << 18)) != 0)
                    || targetObject.type == 65568)
                    && (targetObject.flags & (1 << 23)) == 0
                    && ((targetObject.flags & (1 << 30)) != 0 || (targetObject.flags & (1 << 12)) != 0)
                    && targetObject.health > 0
                    && Math.abs(y - targetObject.y) <= (1 << 10)
                    && (isActor == false || targetObject.aiState != 7 || targetObject.subState == 4)) {
                int xRange;
                // Type 65568 targets get half a tile of horizontal slack on each side; other
                // targets must lie strictly inside this object's box.
                if (targetObject.type == 65568) {
                    xRange = (1 << 11);
                } else {
                    xRange = 0;
                }
                if (boundingBox[0] < (targetObject.x + xRange)
                        && (targetObject.x - xRange) < boundingBox[2]) {
                    target = targetObject;
                    return true;
                }
            }
            targetObject = targetObject.nextInList[0];
        }
        return false;
    }

    private void updateTargetLock() {
        // When args[2] is -1, the second set of four frames is used.
        int animationOffset = args[2] == -1 ? 4 : 0;

        if (target != null) {
            if (Math.abs(y - target.y) >= (1 << 11) || boundingBox[0] >= target.x || target.x >= boundingBox[2]) {
                target = null;
                if (findTargetNearby() == false) {
                    if (args[1] >= 0) {
                        setFrame(animationOffset + 3);
                        aiState = 2;
                        subState = 0;
                        handleCommand(args[0], args[2]);
                    }
                }
            }
        } else if (findTargetNearby() == true) {
            if (args[1] >= 0) {
                setFrame(animationOffset + 1);
                aiState = 2;
                subState = 1;
                handleCommand(args[0], args[1]);
                // With a negative args[2], setting args[1] to -1 makes the acquire command run
                // only once.
                if (args[2] < 0) {
                    args[1] = -1;
                }
            }
        }

        switch (aiState) {
            case 0:
                setFrame(animationOffset + 0);
                break;
            case 1:
                setFrame(animationOffset + 2);
                break;
            case 2:
                // State 2 is a transition that lasts until its animation ends, then falls back to
                // subState.
                if (isAtLastFrame() == true) {
                    aiState = subState;
                }
                break;
            default:
                break;
        }
    }

    private void updateIdle() {
        setFrame(aiState);
        if (aiState == 0 || aiState == 1) {
            pushActor(player, ((1 << 12) + (1 << 11)));
        }
    }

    private void fireProjectile() {
        if (aiState == 0) {
            return;
        }
        boolean playerIsInAttackRange;
        playerIsInAttackRange = pointInRect(player.x, player.y, computeBounds());
        if (playerIsInAttackRange == true && counter <= 0) {
            // The spawn x is args[4] plus a random percentage of args[5]; with 1000, 200 and a
            // roll of 50 this gives 1100.
            int xPosition = args[4] + ((nextPercent() * args[5]) / 100);
            int side = nextPercent() & 1;
            int[] arguments = {0, side, xPosition, -1, 0};
            // Only the last shot carries args[7] and args[8].
            if (health == 1) {
                arguments[3] = args[7];
                arguments[4] = args[8];
            }
            target = new GameCanvas(8912930, 8, 0, 0, arguments);
            target.counter = 15;
            health--;
            // The cooldown is args[2] plus a random percentage of args[3].
            counter = args[2] + ((nextPercent() * args[3]) / 100);
            if (health <= 0) {
                aiState = 0;
            }
        }
    }

    private void updatePatrol() {
        if (aiState == 0) {
            // Bit 31 stays set while waiting for counter to reach zero.
            flags |= 0x80000000;
            if (counter == 0) {
                flags &= 0x7FFFFFFF;
                x = -cameraX;
                // A zero args[0] enters from the right edge and moves left; args[0] is also ORed
                // into the flags, where bit 0 is the facing bit.
                if (args[0] == 0) {
                    x += 47616;
                }
                flags |= args[0];
                y = args[3];
                aiState = 1;
                counter = 6;
            }
        } else if (aiState == 1) {
            // Leaving the screen is judged by the edge that trails in the direction of travel.
            boolean isOutOfScreenBounds = ((flags & 1) == 0
                    && (boundingBox[2] < -cameraX))
                    || ((flags & 1) != 0 && (boundingBox[0] > 47616 - cameraX));
            if (isOutOfScreenBounds) {
                aiState = 5;
                counter = 10;
                flags |= (1 << 23);
            } else {
                setFrame(0);
                if (args[0] == 0) {
                    // Moves 1280 units, which is 5 pixels, per update.
                    x -= 1280;
                } else {
                    x += 1280;
                }
                if (counter < 0) {
                    aiState = 2;
                    counter = 7;
                }
            }
        } else if (aiState == 2) {
            setFrame(1);
            if (args[0] == 0) { // Facing left
                x -= 1280;
            } else { // Facing right
                x += 1280;

            }
            if (counter < 0) {
                aiState = 1;
                counter = 6;
            }
            // Fires once per animation cycle, 5 pixels ahead in the facing direction. The
            // projectile position is first reduced to whole pixels.
            if (frameIndex == 1 && frameTick == 0) {
                int xOffset = (x >> 8) + ((flags & 1) == 0 ? -5 : +5);
                int[] arguments = {xOffset, y >> 8, sineOf(0), 0, 0, 0, 3, 0};
                GameCanvas projectile = new GameCanvas(40, 14, xOffset << 8, y, arguments);
                projectile.flags |= (flags & 1);
                return;
            }
        } else if (aiState == 3 || aiState == 5) {
            // The command in args[4] and args[5] runs at most once. After it runs, or once args[4]
            // is -1, the object unregisters itself.
            if (counter <= 0 && args[4] >= 0 && player.health > 0) {
                handleCommand(args[4], args[5]);
                args[4] = -1;
            }
            if (args[4] == -1) {
                unregisterUnit(this);
                if (aiState == 3) {
                    GameCanvas pieceObject;
                    pieceObject = new GameCanvas(20, 24, x, y, null);
                    pieceObject.setFrame(1);
                    pieceObject.canOvertake = true;
                }
            }
        } else if (aiState == 4) {
            setFrame(0);
            x += args[1];
            y += args[2];
        }
    }

    private void spawnDebris(int extraChance) {
        player.copyBounds(tempBounds);
        shrinkBounds(4);
        int[] bounds = tempBounds;
        int xPos;
        int yPos;
        int spreadX;
        int spreadY;
        int hits = 0;
        xPos = (bounds[0] + bounds[2]) >> 1;
        yPos = (bounds[1] + bounds[3]) >> 1;
        // Gives 2 or 3 pieces, since (2 * roll) / 100 is 0 or 1.
        int pieceCount = 2 + ((2 * nextPercent()) / 100);
        for (int j = 0; j < pieceCount; j++) {
            boolean pointInTarget;
            GameCanvas pieceObject;
            pieceObject = new GameCanvas(20, 24, 0, 0, null);
            pieceObject.canOvertake = true;
            // spreadX ranges from subState down to about subState - 2560, and spreadY from
            // -subState to just under subState. A coin flip mirrors x, and another swaps the two
            // axes.
            spreadX = subState - ((2560 * nextPercent()) / 100);
            spreadY = ((subState << 1) * nextPercent()) / 100 - subState;
            if (nextPercent() < 50) {
                spreadX = -spreadX;
            }
            if (nextPercent() < extraChance) {
                pieceObject.setFrame(1);
            } else {
                pieceObject.setFrame(0);
            }
            if (nextPercent() < 50) {
                pieceObject.flags |= 1;
            } else {
                pieceObject.flags &= ~1;
            }
            if (nextPercent() < 50) {
                pieceObject.x = xPos + spreadX;
                pieceObject.y = yPos + spreadY;
            } else {
                pieceObject.x = xPos + spreadY;
                pieceObject.y = yPos + spreadX;
            }
            // Hits are counted only while counter is negative. Each piece landing inside the
            // player's box, shrunk by 4 pixels, adds 15, and any hit restarts a 20-update
            // cooldown.
            if (counter < 0) {
                pointInTarget = pointInRect(pieceObject.x, pieceObject.y, tempBounds);
                if (pointInTarget == true) {
                    hits += 15;
                }
            }
        }
        if (hits > 0) {
            player.applyAction(hits, 15);
            counter = 20;
        }
    }

    private void updateStalk() {
        if (aiState == 1) {
            int extraChance = 0;
            if ((player.aiState == 10 && player.animation == 27)
                    || (player.aiState == 15 && player.subState == 0)) {
                if (subState > 2560) {
                    subState -= 256;
                    // subState falls by 256 per update towards 2560. extraChance grows as it
                    // falls; at subState 10240 it is (20480 - 10240) >> 7 = 80.
                    extraChance += ((2560 << 3) - subState) >> 7;
                }
            } else {
                // The spread is reset to its widest, 2560 << 3 = 20480, as soon as the player
                // leaves the listed states.
                subState = 2560 << 3;
            }

            spawnDebris(extraChance);
            return;
        } else if (aiState == 2) {
            if (health == 22) {
                subState = 45 << 8;
                counter = 10;
            }

            if (health <= 1 || player.aiState == 1) {
                aiState = 0;
                return;
            }
            System.out.println("hit the stupid ape");
            if (subState > 2560) {
                subState -= 512;
            }
            spawnDebris(50);
            health--;
        }
    }

    private void updateCombat() {
        int hits;

        if (aiState == 0) {
            return;
        }
        if (args[5] == 0) {
            scriptFlag = true;
            runScript();
        }
        if (aiState == 1) {
            frameIndex = 0;
            
            x += args[1];
            y += args[2];
            
            // The player's bottom edge is saved so the enlarged box, half again as tall, can be
            // put back after the overlap test.
            int oldHeadAnchor = player.boundingBox[3];
            
            if (player.aiState == 15 && player.subState == 0) {
                player.boundingBox[3] = player.boundingBox[3] + ((player.boundingBox[3] - player.boundingBox[1]) >> 1);
            }
            
            if (rectsOverlap(insetBounds(30), player.insetBounds(16)) == true) {
                aiState = 2;
                counter = 4;
            }
            
            player.boundingBox[3] = oldHeadAnchor;
        } else if (aiState == 2) {
            int oldHeadAnchor = player.boundingBox[3];
            
            if (player.aiState == 15 && player.subState == 0) {
                player.boundingBox[3] = player.boundingBox[3] + ((player.boundingBox[3] - player.boundingBox[1]) >> 1);
            }
            
            if (rectsOverlap(insetBounds(30), player.insetBounds(16)) == true) {
                if (counter == 0) {
                    aiState = 3;
                    // Entering state 3 zeroes the health of every entity of type 36.
                    for (int i = 0; i < entityCount; i++) {
                        if (entities[i].type == 36) {
                            entities[i].health = 0;
                        }
                    }
                    health = 22;
                    subState = 45 << 8;
                    player.args[23] = 1;
                    counter = 10 * 3;
                    return;
                }
            } else {
                aiState = 1;
            }
            player.boundingBox[3] = oldHeadAnchor;
            if ((counter & 1) == 0) {
                frameIndex = 0;
            } else {
                frameIndex = -1;
            }
            return;

        } else {
            if (health <= 1 || player.aiState == 1) {
                if (player.aiState == 15 && player.args[23] > 0) {
                    player.args[23] = 0;
                }
            } else {
                if (subState > 2560) {
                    subState -= 512;
                }
                hits = 0;

                int xPosition;
                int yPosition;
                int[] bounds = player.insetBounds(4);
                xPosition = (bounds[0] + bounds[2]) >> 1;
                yPosition = (bounds[1] + bounds[3]) >> 1;
                int pieceCount = 2 + ((2 * nextPercent()) / 100);
                for (int j = 0; j < pieceCount; j++) {
                    GameCanvas pieceObject;
                    pieceObject = new GameCanvas(20, 24, 0, 0, null);
                    pieceObject.flags = 0xC0002000;
                    pieceObject.setFrame(nextPercent() / (100 / 2)); 
                    pieceObject.canOvertake = true;
                    int[] spread = new int[2];
                    // 1 - 2 * (roll / 50) gives +1 or -1, which sets the side of the spread.
                    spread[0] = ((subState - 2560 * nextPercent()) / 100) * (1 - (2 * (nextPercent() / 50))); 
                    spread[1] = ((subState << 1) * nextPercent()) / 100 - subState;
                    // Choosing spreadIndex 0 or 1 decides which spread value goes to x and which
                    // to y.
                    int spreadIndex = nextPercent() / (100 / 2);
                    pieceObject.x = xPosition + spread[spreadIndex];
                    pieceObject.y = yPosition + spread[1 - spreadIndex];
                    // Pieces hit only once health has fallen below 12, and any hit ends the attack
                    // by zeroing health.
                    if (health < 12 && pieceObject.x <= bounds[2] && pieceObject.x >= bounds[0] && pieceObject.y <= bounds[3] && pieceObject.y >= bounds[1]) {
                        hits += 15;
                    }
                }
                health--;
                if (hits > 0) {
                    player.applyAction(hits, 15);
                    health = 0;
                }
            }

            // While counter is above 15 it sticks to the player's centre, and frameIndex
            // alternates between 0 and -1 on each counter step.
            if (counter > (3 * 5)) {
                x = (player.boundingBox[0] + player.boundingBox[2]) >> 1;
                y = (player.boundingBox[1] + player.boundingBox[3]) >> 1;

                if ((counter & 1) == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex = -1;
                }
            } else {
                frameIndex = 0;
            }
            // Bit 23 is cleared when the counter runs out, so findTargetNearby can pick this
            // object again.
            if (counter < 0) {
                flags &= ~(1 << 23);
                aiState = 1;
            }
        }
    }

    private static void addToList(int list, GameCanvas targetObject) {

        if (lists[0 + list] == null) {
            lists[0 + list] = targetObject;
            lists[3 + list] = targetObject;
        } else {

            if (list == 0) {
                // List 0 is kept sorted by depth.
                GameCanvas p = lists[0];
                GameCanvas q = null;

                // The strict step past equal depths puts a new object after all objects of the
                // same depth, so equal depths keep their insertion order.
                while (p != null && p.depth <= targetObject.depth) {
                    q = p;
                    p = p.nextInList[0];
                }
                targetObject.nextInList[0] = p;
                if (q != null) {
                    q.nextInList[0] = targetObject;
                } else {
                    lists[0] = targetObject;
                }
            } else {
                // Appends at the tail kept in slot 3 + list; this path is only reached for lists 1
                // and 2.
                lists[3 + list].nextInList[list] = targetObject;
                lists[3 + list] = targetObject;
            }
        }
        // Objects whose type has bit 19 set are put on list 2 as well as list 1.
        if (list == 1 && (targetObject.type & (1 << 19)) != 0) {
            addToList(2, targetObject);
        }
    }

    private static void removeFromList(int list, GameCanvas targetObject) {
        GameCanvas p = lists[0 + list];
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
            lists[0 + list] = p.nextInList[list];
        }
        // When the last node is removed, the tail moves back to its predecessor, or to null when
        // the list becomes empty.
        if (targetObject == lists[3 + list]) {
            lists[3 + list] = q;
        }
    }

    private static GameCanvas spawnShadow(int animation, GameCanvas targetObject) {
        GameCanvas shadowObject;
        shadowObject = new GameCanvas(41, 15, targetObject.x, targetObject.y - 10240, null);
        addToList(0, shadowObject);
        addToList(1, shadowObject);

        shadowObject.setFrame(animation);
        shadowObject.target = targetObject;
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
     * Works only on tempBounds. amount is in pixels, so 4 moves each edge in by 1024 units.
     */
    private static void shrinkBounds(int amount) {
        int delta = amount << 8; 
        tempBounds[0] += delta;
        tempBounds[1] += delta;
        tempBounds[2] -= delta;
        tempBounds[3] -= delta;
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
            return sineTable[mod];
        } else {
            return sineTable[360 - mod];
        }
    }

    private boolean isPressedDirection(boolean test_pressed) {
        int keys;
        if (test_pressed == true) {
            keys = GameCanvas.keyStates;
        } else {
            keys = GameCanvas.keyPressed;
        }
        // Bit 0 of flags picks the key mask for the facing side. A true argument reads keyStates,
        // and false reads keyPressed.
        if ((keys & ((flags & 1) == 0 ? 4112 : 8256)) != 0) {
            return true;
        }
        return false;
    }

    private boolean isPressedOpposite(boolean test_pressed) {
        int keys;
        if (test_pressed == true) {
            keys = keyStates;
        } else {
            keys = keyPressed;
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
            keys = keyStates;
        } else {
            keys = keyPressed;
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
}
