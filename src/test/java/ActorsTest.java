import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The second hero (458754) on his level (target 5, data index 4: partner, crate and pit, rope, guard, exit), and
 * the enemy 10027014 on level 0, run by the play frame (frame() paints updateGame). Some
 * situations are built on the level's map and actors through the harness.
 */
public class ActorsTest {
    private static final int RIGHT = -4;
    private static final int LEFT = -3;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int FLOOR = (10 << 12) + 3840;
    private static byte[] map4;

    private Object jack;
    private Object ann;

    @BeforeClass
    public static void boot() throws Exception {
        try {
            Emulator.boot();
        } catch (Exception menus) {
            Emulator.set("painting", false);
        }
    }

    /** Loads a level as the menus do and starts play from its title, without the cutscene. */
    private static void play(int level) throws Exception {
        Emulator.load(level);
        byte[] map = (byte[]) Emulator.get("collisionMap");
        if (level == 5 && map4 == null) {
            map4 = map.clone();
        } else if (level == 5) {
            System.arraycopy(map4, 0, map, 0, map.length);
        }
        Emulator.set("checkpointReached", true);
        Emulator.set("cooldown", 0);
        Emulator.press(FIRE);
        assertEquals(8, Emulator.getInt("screenState"));
        Emulator.set("cooldown", 0);
        Emulator.set("doubleTapState", 0);
    }

    @Before
    public void level() throws Exception {
        play(5);
        jack = Emulator.get("player");
        ann = Emulator.get("partner");
        assertEquals(458754, get(jack, "spriteType"));
        // The partner waits (state 10) unless a test needs her.
        set(ann, "state", 10);
    }

    private static int at(int column) {
        return (column << 12) + 2048;
    }

    private static Object spawn(int kind, int set, int column, int row, int[] args) throws Exception {
        Constructor<?> c = Emulator.type("GameCanvas").getDeclaredConstructor(int.class, int.class, int.class,
                int.class, int[].class);
        c.setAccessible(true);
        return c.newInstance(kind, set, at(column), (row << 12) + 3840, args);
    }

    private static Field field(String name) throws Exception {
        Field f = Emulator.type("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int get(Object actor, String name) throws Exception {
        return field(name).getInt(actor);
    }

    private static void set(Object actor, String name, int value) throws Exception {
        field(name).setInt(actor, value);
    }

    private static int[] params(Object actor) throws Exception {
        return (int[]) field("params").get(actor);
    }

    private static void tile(int x, int y, int value) throws Exception {
        byte[] map = (byte[]) Emulator.get("collisionMap");
        int pos = x + y * Emulator.getInt("mapWidth");
        int shift = (pos & 1) == 0 ? 4 : 0;
        map[pos >> 1] = (byte) (map[pos >> 1] & ~(15 << shift) | value << shift);
    }

    private static int tileAt(int x, int y) throws Exception {
        return ((Integer) Emulator.call("getTileAt", x, y)).intValue();
    }

    private static void key(int code, boolean down) throws Exception {
        Emulator.set("cooldown", 0);
        Emulator.call(down ? "keyPressed" : "keyReleased", code);
    }

    private static void tick() throws Exception {
        Emulator.frame();
    }

    /** Ticks until the actor reaches the state, at most 20 frames. */
    private static void until(Object actor, int state) throws Exception {
        for (int i = 0; i < 20 && get(actor, "state") != state; i++) {
            tick();
        }
        assertEquals(state, get(actor, "state"));
    }

    private static void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    private static void tap(int code) throws Exception {
        key(code, true);
        tick();
        key(code, false);
        tick();
    }

    private static Object unit(int type) throws Exception {
        Object[] all = (Object[]) Emulator.get("entities");
        for (int i = 0; i < Emulator.getInt("entityCount"); i++) {
            if (get(all[i], "spriteType") == type && get(all[i], "flags") != -1) {
                return all[i];
            }
        }
        return null;
    }

    @Test
    public void heroStandsWalksRunsAndTurns() throws Exception {
        set(jack, "posX", at(2));
        tick();
        assertEquals(4, get(jack, "state"));
        assertEquals(3, get(jack, "animation"));
        key(RIGHT, true);
        ticks(6);
        assertEquals(5, get(jack, "state"));
        assertTrue(get(jack, "posX") > at(2) + 4096);
        key(RIGHT, false);
        tick();
        assertEquals(4, get(jack, "state"));
        // A second tap within 500 ms runs.
        Emulator.set("doubleTapState", 0);
        tap(RIGHT);
        key(RIGHT, true);
        tick();
        assertEquals(6, get(jack, "state"));
        assertEquals(112, get(jack, "animation"));
        key(RIGHT, false);
        tick();
        assertEquals(4, get(jack, "state"));
        key(LEFT, true);
        tick();
        key(LEFT, false);
        assertEquals(1, get(jack, "flags") & 1);
        assertEquals(117, get(jack, "animation"));
        until(jack, 4);
    }

    @Test
    public void walkingStopsAtEdgesButRunningGoesOver() throws Exception {
        set(jack, "posX", at(2));
        for (int row = 11; row < 14; row++) {
            tile(5, row, 0);
        }
        key(RIGHT, true);
        ticks(12);
        assertEquals(4, get(jack, "state"));
        assertEquals(FLOOR, get(jack, "posY"));
        assertTrue(get(jack, "posX") < 5 << 12);
        key(RIGHT, false);
        tick();
        Emulator.set("doubleTapState", 0);
        tap(RIGHT);
        key(RIGHT, true);
        tick();
        assertEquals(6, get(jack, "state"));
        for (int i = 0; i < 12 && get(jack, "state") == 6; i++) {
            tick();
        }
        assertEquals(1, get(jack, "state"));
        key(RIGHT, false);
    }

    @Test
    public void heroClimbsLowersHangsAndDrops() throws Exception {
        // A block two tiles high in front: up climbs it from the low start.
        set(jack, "posX", at(2));
        tile(3, 9, 2);
        tile(3, 10, 2);
        tick();
        tap(UP);
        assertEquals(8, get(jack, "state"));
        assertEquals((9 << 12) + 9984, get(jack, "posY"));
        ticks(8);
        assertEquals(4, get(jack, "state"));
        // A drop to the right: down lowers him backwards off the edge until he hangs.
        for (int row = 11; row < 14; row++) {
            tile(5, row, 0);
        }
        set(jack, "posX", at(4));
        set(jack, "posY", FLOOR);
        tick();
        tap(DOWN);
        assertEquals((4 << 12) + 256, get(jack, "posX"));
        assertEquals(1, get(jack, "flags") & 1);
        until(jack, 9);
        tick();
        assertEquals(24, get(jack, "animation"));
        int hangY = get(jack, "posY");
        tap(UP);
        assertEquals(8, get(jack, "state"));
        assertEquals(hangY + 4096, get(jack, "posY"));
        // Hanging again over the drop, down lets go: 1.375 tiles lower and 3/16 back.
        set(jack, "state", 9);
        set(jack, "posY", FLOOR);
        set(jack, "posX", at(5));
        tap(DOWN);
        assertEquals(1, get(jack, "state"));
    }

    @Test
    public void levelsStepAndPlatformAreClimbedAndTheRopeReachedByTheSetsMoves() throws Exception {
        // On the level's own map: two climbs end on the platform top, a step from the wall stop
        // keeps the ledge in reach, and a jump from the platform's edge reaches the rope.
        set(jack, "posX", at(11));
        key(RIGHT, true);
        ticks(6);
        key(RIGHT, false);
        for (int top = 8; top >= 6; top -= 2) {
            tap(UP);
            until(jack, 4);
            assertEquals((top << 12) + 3840, get(jack, "posY"));
        }
        assertEquals(at(13), get(jack, "posX"));
        Object rope = unit(25);
        set(jack, "posX", at(15));
        tick();
        tap(UP);
        for (int i = 0; i < 20 && field("linkedActor").get(jack) != rope; i++) {
            tick();
        }
        assertEquals(rope, field("linkedActor").get(jack));
    }

    @Test
    public void heroPushesCrateIntoPit() throws Exception {
        Object crate = unit(65568);
        assertEquals(3, tileAt(10, 11));
        set(jack, "posX", at(5));
        tick();
        assertEquals(crate, field("linkedActor").get(jack));
        key(RIGHT, true);
        for (int i = 0; i < 40 && get(jack, "state") != 4 || i < 2; i++) {
            tick();
            assertTrue(get(jack, "state") == 10 || get(jack, "state") == 4);
        }
        key(RIGHT, false);
        assertEquals(7, tileAt(10, 11));
        assertNull(field("linkedActor").get(jack));
        until(crate, 6);
    }

    @Test
    public void heroIsHurtAndRecovers() throws Exception {
        Emulator.callOn(jack, "applyAction", 15, 13);
        assertEquals(85, get(jack, "actorHealth"));
        assertEquals(12, get(jack, "state"));
        tick();
        assertEquals(20, get(jack, "animation"));
        ticks(12);
        assertEquals(12, get(jack, "state"));
        ticks(2);
        assertEquals(4, get(jack, "state"));
        // Not while hanging, and a hit that takes the last health kills.
        set(jack, "state", 9);
        Emulator.callOn(jack, "applyAction", 15, 16);
        assertEquals(9, get(jack, "state"));
        set(jack, "state", 4);
        Emulator.callOn(jack, "applyAction", 100, 13);
        tick();
        assertEquals(2, get(jack, "state"));
        assertEquals(23, get(jack, "animation"));
    }

    @Test
    public void heroCelebratesAtTheExit() throws Exception {
        set(jack, "posX", at(32));
        key(RIGHT, true);
        for (int i = 0; i < 40 && get(jack, "state") != 14; i++) {
            tick();
        }
        key(RIGHT, false);
        assertEquals(14, get(jack, "state"));
        int x = get(jack, "posX");
        ticks(4);
        assertEquals(x, get(jack, "posX"));
    }

    private static Object shot() throws Exception {
        return unit(40);
    }

    private int aimDots() throws Exception {
        Class<?> image = Emulator.type("javax.microedition.lcdui.Image");
        Object img = image.getMethod("createImage", int.class, int.class).invoke(null, 128, 160);
        Emulator.set("graphics", image.getMethod("getGraphics").invoke(img));
        Emulator.call("fillRectColor", 0, 0, 0, 128, 160);
        Emulator.callOn(jack, "draw");
        int[] rgb = new int[128 * 160];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(img, rgb, 0, 128, 0, 0, 128, 160);
        int white = 0;
        for (int p : rgb) {
            white += (p & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return white / 4;
    }

    @Test
    public void heroAimsShootsAndTheAimReturnsWhenTheShotIsGone() throws Exception {
        // Seven tiles off, the guard (patrolling around column 9) does not see him.
        set(jack, "posX", at(2));
        Object guard = spawn(851972, 10, 9, 10, new int[] {104, 104, 0, 0, 0, 0, 0});
        tick();
        assertEquals(0, aimDots());
        tap(FIRE);
        assertEquals(0x80000, get(jack, "flags") & 0x80000);
        assertEquals(36, get(jack, "animation"));
        assertTrue(aimDots() > 4);
        tap(DOWN);
        assertEquals(128, params(jack)[18]);
        tap(UP);
        assertEquals(192, params(jack)[18]);
        tap(FIRE);
        Object shot = shot();
        assertNotNull(shot);
        assertEquals(1, params(shot)[6]);
        assertEquals(1, params(jack)[25]);
        assertEquals(0, aimDots());
        // The aim now starts from where he stands when the shot is gone.
        set(jack, "posX", at(1));
        for (int i = 0; i < 30 && shot() != null; i++) {
            tick();
        }
        assertNull(shot());
        assertEquals(0, params(jack)[25]);
        assertEquals((at(1) >> 8) + 16, params(jack)[15]);
        assertEquals(0, get(guard, "actorHealth"));
        for (int i = 0; i < 10 && get(jack, "stateStep") != 0; i++) {
            tick();
        }
        assertTrue(aimDots() > 4);
        // A direction key ends the aim.
        key(LEFT, true);
        tick();
        key(LEFT, false);
        assertEquals(0, get(jack, "flags") & 0x80000);
    }

    /** The widest angle over 24 ticks, pumping along the swing or not. */
    private static int swing(Object rope, boolean pump) throws Exception {
        int amplitude = 0;
        for (int round = 0; round < 4; round++) {
            int key = params(rope)[2] >= 0 ? RIGHT : LEFT;
            if (pump) {
                key(key, true);
            }
            for (int i = 0; i < 6; i++) {
                tick();
                amplitude = Math.max(amplitude, Math.abs(params(rope)[3]));
            }
            if (pump) {
                key(key, false);
            }
        }
        return amplitude;
    }

    /** Puts the hero in the air beside the rope's fourth segment until the rope takes him. */
    private void grab(Object rope) throws Exception {
        params(jack)[24] = 0;
        params(rope)[2] = 0;
        params(rope)[3] = 0;
        for (int i = 0; i < 10 && field("linkedActor").get(jack) != rope; i++) {
            set(jack, "posX", get(rope, "posX"));
            set(jack, "posY", get(rope, "posY") + 4 * 2234 + 8192);
            set(jack, "state", 7);
            set(jack, "stateStep", 3);
            tick();
        }
        assertEquals(rope, field("linkedActor").get(jack));
    }

    @Test
    public void heroSwingsOnARopeAndLetsGo() throws Exception {
        Object rope = unit(25);
        grab(rope);
        assertEquals(1, get(rope, "state"));
        assertEquals(4, get(jack, "state"));
        assertEquals(34, get(jack, "animation"));
        // From rest, the keys alone build the swing up.
        params(rope)[2] = 0;
        params(rope)[3] = 0;
        assertEquals(0, swing(rope, false));
        assertTrue(swing(rope, true) > 8 << 8);
        int id = get(rope, "unitNumber");
        tap(FIRE);
        assertNull(field("linkedActor").get(jack));
        assertEquals(0, get(jack, "flags") & 0x40000);
        assertEquals(0, get(rope, "state"));
        assertEquals(id, params(jack)[24]);
        // Grabbed again, down lets go into a fall.
        grab(rope);
        key(DOWN, true);
        tick();
        key(DOWN, false);
        assertEquals(1, get(jack, "state"));
    }

    @Test
    public void partnerDropsIntoTheHerosArms() throws Exception {
        set(ann, "posX", get(jack, "posX") + 3840);
        set(ann, "posY", (6 << 12) + 3840);
        set(ann, "state", 9);
        set(ann, "stateStep", 1);
        set(ann, "flags", get(ann, "flags") | 1);
        Emulator.callOn(jack, "setStateWithVars", 46, 10, 0);
        for (int i = 0; i < 30 && get(jack, "animation") != 48; i++) {
            tick();
        }
        assertEquals(48, get(jack, "animation"));
        assertEquals(49, get(ann, "animation"));
        assertEquals(100, get(ann, "actorHealth"));
        assertEquals(0, params(jack)[26]);
    }

    @Test
    public void partnerFollows() throws Exception {
        set(ann, "state", 4);
        int x = get(ann, "posX");
        set(jack, "posX", at(6));
        ticks(4);
        assertEquals(5, get(ann, "state"));
        assertTrue(get(ann, "animation") == 111 || get(ann, "animation") == 112);
        assertTrue(get(ann, "posX") > x);
    }

    @Test
    public void apeClimbsLevel0sWallHangsOverItsEdgeAndDrops() throws Exception {
        // Level 0's wall: columns 20-23, five rows high. Up where his walk stops climbs onto it.
        play(0);
        Object ape = Emulator.get("player");
        set(unit(10027014), "posX", at(1));
        set(ape, "posX", 18 << 12);
        until(ape, 4);
        tap(UP);
        assertEquals(8, get(ape, "state"));
        until(ape, 4);
        assertEquals((5 << 12) + 3840, get(ape, "posY"));
        assertEquals((20 << 12) + 3072, get(ape, "posX"));
        // Down at the far edge lowers him over it to the hang; up brings him back, turned round.
        set(ape, "posX", 22 << 12);
        tap(DOWN);
        assertEquals(9, get(ape, "state"));
        ticks(8);
        assertEquals(33, get(ape, "animation"));
        tap(UP);
        assertEquals(34, get(ape, "animation"));
        until(ape, 4);
        assertEquals(22 << 12, get(ape, "posX"));
        assertEquals((5 << 12) + 3840, get(ape, "posY"));
        assertEquals(1, get(ape, "flags") & 1);
        // Hanging again, down lets go: he falls to the floor beyond the wall.
        set(ape, "flags", get(ape, "flags") & ~1);
        tap(DOWN);
        ticks(8);
        tap(DOWN);
        assertEquals(1, get(ape, "state"));
        until(ape, 4);
        assertEquals(FLOOR, get(ape, "posY"));
        assertTrue(get(ape, "posX") > 24 << 12);
        // From this side, walking left to the wall, up climbs onto it too.
        key(LEFT, true);
        ticks(20);
        key(LEFT, false);
        until(ape, 4);
        tap(UP);
        ticks(20);
        assertEquals(4, get(ape, "state"));
        assertEquals((5 << 12) + 3840, get(ape, "posY"));
    }

    @Test
    public void apeCatchesTheNetClimbsOverItsTopAndStepsAlongIt() throws Exception {
        // Target 6's net: code 1 in columns 6-8, rows 5-10, but code 5 under column 8, at its
        // sides and above it, under its ledge, whose top is row 3.
        play(6);
        Object ape = Emulator.get("player");
        set(ape, "posX", at(6));
        ticks(2);
        key(UP, true);
        tick();
        assertEquals(15, get(ape, "state"));
        for (int i = 0; i < 20 && get(ape, "state") != 4; i++) {
            tick();
        }
        key(UP, false);
        assertEquals((2 << 12) + 3840, get(ape, "posY"));
        // The ledge's zone sends event 203: a message popup of the level's texts.
        for (int i = 0; i < 10 && Emulator.getInt("transitionMessage") < 0; i++) {
            tick();
        }
        assertEquals(2, Emulator.getInt("transitionType"));
        assertEquals(5, Emulator.getInt("transitionMessage"));
        Emulator.set("transitionMessage", -1);
        // Let go half way up, he hangs; right steps him along to the wall, and the 5 below column
        // 8 holds him up; from column 7 he slides down off the net.
        set(ape, "posY", FLOOR);
        set(ape, "posX", at(6));
        tick();
        key(UP, true);
        ticks(5);
        key(UP, false);
        key(RIGHT, true);
        for (int i = 0; i < 30 && get(ape, "posX") >> 12 != 8; i++) {
            tick();
        }
        ticks(3);
        key(RIGHT, false);
        assertEquals((9 << 12) - 2560, get(ape, "posX"));
        ticks(30);
        assertEquals(9, get(ape, "posY") >> 12);
        key(LEFT, true);
        for (int i = 0; i < 30 && get(ape, "posX") >> 12 != 7; i++) {
            tick();
        }
        key(LEFT, false);
        for (int i = 0; i < 40 && get(ape, "state") != 4; i++) {
            tick();
        }
        assertEquals(FLOOR, get(ape, "posY"));
    }

    @Test
    public void apeClimbsTheVineOntoItsLedgeAndDownOffIt() throws Exception {
        // Target 6's vine: code 4 in column 12, rows 6-10, under the ledge's edge (row 5).
        play(6);
        Object ape = Emulator.get("player");
        set(ape, "posX", at(11));
        ticks(2);
        key(UP, true);
        tick();
        assertEquals(10, get(ape, "state"));
        assertEquals(26, get(ape, "animation"));
        for (int i = 0; i < 30 && get(ape, "state") != 4; i++) {
            tick();
        }
        key(UP, false);
        assertEquals((4 << 12) + 3840, get(ape, "posY"));
        assertEquals(12, get(ape, "posX") >> 12);
        // Caught again from the floor, down climbs him down off its foot.
        set(ape, "posY", FLOOR);
        set(ape, "posX", at(11));
        tick();
        tap(UP);
        assertEquals(10, get(ape, "state"));
        key(DOWN, true);
        tick();
        assertEquals(28, get(ape, "animation"));
        for (int i = 0; i < 20 && get(ape, "state") == 10; i++) {
            tick();
        }
        key(DOWN, false);
        until(ape, 4);
        assertEquals(FLOOR, get(ape, "posY"));
    }

    @Test
    public void riverDropperDropsItsRocksAroundKong() throws Exception {
        play(1);
        Object kong = Emulator.get("player");
        Object dropper = unit(4194354);
        set(kong, "posX", get(dropper, "posX"));
        for (int i = 0; i < 60 && Emulator.of(dropper, "linkedActor") == null; i++) {
            tick();
        }
        assertTrue(Math.abs(get(Emulator.of(dropper, "linkedActor"), "posX") - get(kong, "posX")) <= 4096);
    }

    @Test
    public void templeHazardsPiecesLandInARingThatMissesTheApeWhileItIsWide() throws Exception {
        play(3);
        Object ape = Emulator.get("player");
        Object hazard = unit(36);
        for (int i = 0; i < 20; i++) {
            set(hazard, "state", 3);
            set(hazard, "actorHealth", 11);
            set(hazard, "stateStep", 45 << 8);
            set(hazard, "stateTimer", 30);
            tick();
        }
        assertEquals(100, get(ape, "actorHealth"));
    }

    @Test
    public void enemyKeepsFacingAttacksAndReacts() throws Exception {
        play(0);
        Object kong = Emulator.get("player");
        Object enemy = unit(10027014);
        // This kind sees the other way (spriteType bit 0x800000): bit 0 clear, it looks left.
        set(kong, "posX", at(1));
        set(enemy, "posX", at(11));
        ticks(3);
        // Out of reach it idles, keeping the facing it was placed with.
        assertEquals(4, get(enemy, "state"));
        assertEquals(0, get(enemy, "flags") & 1);
        set(kong, "posX", at(6));
        ticks(4);
        assertEquals(6, get(enemy, "state"));
        Emulator.callOn(enemy, "applyAction", 10, 9);
        assertEquals(12, get(enemy, "state"));
        assertEquals(27, params(enemy)[34]);
        assertEquals(40, get(enemy, "actorHealth"));
    }
}
