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
 * The second hero (458754), his partner (327683), ropes, shots and enemies on level 0's map
 * (ground from row 11). The play frame (updateFrame2) is another issue's, so tick() runs its actor
 * pass: paint's key latch, the visibility lists, updateActors and the animation step. Level 0 loads
 * sets 6 and 2 only, so the actors are built on those.
 */
public class ActorsTest {
    private static final int RIGHT = -4;
    private static final int LEFT = -3;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int FLOOR = (10 << 12) + 3840;

    private Object jack;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.hold();
        // Boot runs up to state 2, which loads the tables; its menu may not be there yet.
        for (int i = 0; i < 1000 && Emulator.get("shortTable") == null; i++) {
            Emulator.set("painting", false);
            try {
                Emulator.frame();
            } catch (Exception menusNotYetThere) {
                Emulator.set("painting", false);
            }
        }
    }

    @Before
    public void level() throws Exception {
        Emulator.set("levelIndex", 0);
        Emulator.set("levelTimer", 0);
        Emulator.set("currentArea", -1);
        Emulator.call("resetLevelState");
        Emulator.call("loadLevelStage", 0, 2);
        Emulator.call("loadLevelStage", 0, 3);
        for (int slot = 0; !((Boolean) Emulator.call("loadAssetAt", slot)).booleanValue(); slot++) {
        }
        // The map blob may be shared between loads: put back the plain ground from row 11.
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 40; x++) {
                tile(x, y, y < 11 ? 0 : 2);
            }
        }
        Emulator.set("cooldown", 0);
        Emulator.set("heldKeys", 0);
        Emulator.set("heldKeys2", 0);
        Emulator.set("lastKeyCode", 0);
        jack = spawn(458754, 6, 4, 10, new int[20]);
        Emulator.callOn(jack, "reset2", at(4), FLOOR, false);
        Emulator.set("frameTick", 0);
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
        byte[] map = (byte[]) Emulator.get("layerData3");
        int pos = x + y * Emulator.getInt("scrollX");
        int shift = (pos & 1) == 0 ? 4 : 0;
        map[pos >> 1] = (byte) (map[pos >> 1] & ~(15 << shift) | value << shift);
    }

    private static int tileAt(int x, int y) throws Exception {
        return ((Integer) Emulator.call("getTileAt", x, y)).intValue();
    }

    private static void key(int code, boolean down) throws Exception {
        Emulator.call(down ? "keyPressed" : "keyReleased", code);
    }

    /** One play frame's actor pass, with paint's key latch around it. */
    private static void tick() throws Exception {
        int held2 = Emulator.getInt("heldKeys2");
        Emulator.set("pressedKeys", ~Emulator.getInt("heldKeys") & held2);
        Emulator.set("heldKeys", held2);
        Object[] lists = (Object[]) Emulator.get("effectActors");
        java.util.Arrays.fill(lists, null);
        Object[] all = (Object[]) Emulator.get("entities");
        for (int i = 0; i < Emulator.getInt("entityCount2"); i++) {
            Emulator.callOn(all[i], "updateVisibility", true);
        }
        Emulator.call("updateActors");
        for (Object a = lists[1]; a != null; a = ((Object[]) field("children").get(a))[1]) {
            Emulator.callOn(a, "updateFrame");
        }
        if (Emulator.getInt("releasedKeys") != 0) {
            Emulator.set("heldKeys2", 0);
        }
        Emulator.set("releasedKeys", 0);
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

    @Test
    public void heroStandsWalksRunsAndTurns() throws Exception {
        tick();
        assertEquals(4, get(jack, "animId"));
        assertEquals(3, get(jack, "homeY"));
        key(RIGHT, true);
        ticks(6);
        assertEquals(5, get(jack, "animId"));
        assertTrue(get(jack, "posX") > at(4) + 4096);
        key(RIGHT, false);
        tick();
        assertEquals(4, get(jack, "animId"));
        // A second tap within 500 ms runs.
        Emulator.set("lastKeyCode", 0);
        tap(RIGHT);
        key(RIGHT, true);
        tick();
        assertEquals(6, get(jack, "animId"));
        assertEquals(7, get(jack, "homeY"));
        key(RIGHT, false);
        tick();
        assertEquals(4, get(jack, "animId"));
        key(LEFT, true);
        tick();
        key(LEFT, false);
        assertEquals(1, get(jack, "flags") & 1);
        assertEquals(117, get(jack, "homeY"));
        ticks(3);
        assertEquals(4, get(jack, "animId"));
    }

    @Test
    public void walkingStopsAtEdgesAndWallsButRunningGoesOver() throws Exception {
        for (int row = 11; row < 14; row++) {
            tile(7, row, 0);
        }
        key(RIGHT, true);
        ticks(12);
        assertEquals(4, get(jack, "animId"));
        assertEquals(FLOOR, get(jack, "posY"));
        assertTrue(get(jack, "posX") < 7 << 12);
        key(RIGHT, false);
        tick();
        Emulator.set("lastKeyCode", 0);
        tap(RIGHT);
        key(RIGHT, true);
        ticks(3);
        assertEquals(6, get(jack, "animId"));
        for (int i = 0; i < 12 && get(jack, "animId") == 6; i++) {
            set(jack, "posX", get(jack, "posX") + 1024);
            tick();
        }
        assertEquals(1, get(jack, "animId"));
        key(RIGHT, false);
    }

    @Test
    public void heroClimbsLowersHangsAndDrops() throws Exception {
        // A block two tiles high in front: up climbs it from the low start.
        tile(5, 9, 2);
        tile(5, 10, 2);
        tap(UP);
        assertEquals(8, get(jack, "animId"));
        assertEquals((9 << 12) + 9984, get(jack, "posY"));
        ticks(8);
        assertEquals(4, get(jack, "animId"));
        // A pit to the left: down lowers him backwards off the edge until he hangs.
        for (int row = 11; row < 14; row++) {
            tile(3, row, 0);
        }
        set(jack, "posX", at(4));
        tick();
        tap(DOWN);
        assertEquals((4 << 12) + 3840, get(jack, "posX"));
        assertEquals(21, get(jack, "homeY"));
        ticks(2);
        assertEquals(9, get(jack, "animId"));
        assertEquals(24, get(jack, "homeY"));
        int hangY = get(jack, "posY");
        tap(UP);
        assertEquals(8, get(jack, "animId"));
        assertEquals(hangY + 4096, get(jack, "posY"));
        // Hanging again, down lets go: 1.375 tiles lower and 3/16 back.
        set(jack, "animId", 9);
        set(jack, "posY", FLOOR);
        set(jack, "posX", (3 << 12) + 2048);
        tap(DOWN);
        assertEquals(1, get(jack, "animId"));
    }

    @Test
    public void heroPushesCrateIntoPit() throws Exception {
        Object crate = spawn(65568, 2, 6, 10, new int[] {1, 0, 22, 22});
        tile(9, 11, 3);
        tick();
        assertEquals(crate, field("owner").get(jack));
        key(RIGHT, true);
        for (int i = 0; i < 40 && get(jack, "animId") != 4 || i < 2; i++) {
            tick();
            assertTrue(get(jack, "animId") == 10 || get(jack, "animId") == 4);
            // Pushing moves by the push animation's offsets; set 6 has none for it.
            set(jack, "posX", get(jack, "posX") + 512);
        }
        key(RIGHT, false);
        assertEquals(7, tileAt(9, 11));
        assertNull(field("owner").get(jack));
        ticks(3);
        assertEquals(6, get(crate, "animId"));
    }

    @Test
    public void heroIsHurtAndRecovers() throws Exception {
        Emulator.callOn(jack, "applyAction", 15, 13);
        assertEquals(85, get(jack, "actorHealth"));
        assertEquals(12, get(jack, "animId"));
        tick();
        assertEquals(20, get(jack, "homeY"));
        ticks(12);
        assertEquals(12, get(jack, "animId"));
        ticks(2);
        assertEquals(4, get(jack, "animId"));
        // Not while hanging, and never past death.
        set(jack, "animId", 9);
        Emulator.callOn(jack, "applyAction", 15, 16);
        assertEquals(9, get(jack, "animId"));
        set(jack, "animId", 4);
        Emulator.callOn(jack, "applyAction", 100, 13);
        tick();
        assertEquals(2, get(jack, "animId"));
        assertEquals(23, get(jack, "homeY"));
    }

    @Test
    public void heroCelebratesAtTheExit() throws Exception {
        Object exit = spawn(6291467, -1, 6, 8, new int[] {33, 33, 255, 1, 0, 120, 198});
        key(RIGHT, true);
        for (int i = 0; i < 20 && get(jack, "animId") != 14; i++) {
            tick();
        }
        assertEquals(14, get(jack, "animId"));
        assertEquals(255 << 16 | 1 << 8 | 1, Emulator.getInt("frameTick"));
        int x = get(jack, "posX");
        ticks(4);
        assertEquals(40, get(jack, "homeY"));
        assertEquals(x, get(jack, "posX"));
        key(RIGHT, false);
    }

    private static Object shot() throws Exception {
        Object[] all = (Object[]) Emulator.get("entities");
        for (int i = 0; i < Emulator.getInt("entityCount2"); i++) {
            if (get(all[i], "spriteType") == 40 && get(all[i], "flags") != -1) {
                return all[i];
            }
        }
        return null;
    }

    private int overlayDots() throws Exception {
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
        // Seven tiles off, the guard does not see him (its helper shadows need set 15).
        Object guard = spawn(851972, 2, 11, 10, new int[] {0, 0, 0, 0, 0, 0, 0});
        tick();
        assertEquals(0, overlayDots());
        tap(FIRE);
        assertEquals(0x80000, get(jack, "flags") & 0x80000);
        assertEquals(36, get(jack, "homeY"));
        assertTrue(overlayDots() > 4);
        tap(DOWN);
        assertEquals(128, params(jack)[18]);
        tap(UP);
        tap(UP);
        assertEquals(256, params(jack)[18]);
        tap(FIRE);
        Object shot = shot();
        assertNotNull(shot);
        assertEquals(1, params(shot)[6]);
        assertEquals(1, params(jack)[25]);
        assertEquals(0, overlayDots());
        // The aim now starts from where he stands when the shot is gone.
        set(jack, "posX", at(3));
        for (int i = 0; i < 30 && shot() != null; i++) {
            tick();
        }
        assertNull(shot());
        assertEquals(0, params(jack)[25]);
        assertEquals((at(3) >> 8) + 16, params(jack)[15]);
        assertEquals(0, get(guard, "actorHealth"));
        assertTrue(overlayDots() > 4);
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

    @Test
    public void heroSwingsOnARopeAndLetsGo() throws Exception {
        Object rope = spawn(25, -1, 6, 2, new int[] {8, 0, 0, 1});
        set(jack, "posX", get(rope, "posX"));
        set(jack, "posY", get(rope, "posY") + 4 * 2234 + 8192);
        set(jack, "animId", 7);
        set(jack, "frameIndex", 3);
        tick();
        assertEquals(rope, field("owner").get(jack));
        assertEquals(1, get(rope, "animId"));
        assertEquals(4, get(jack, "animId"));
        assertEquals(34, get(jack, "homeY"));
        // From rest, the keys alone build the swing up.
        params(rope)[2] = 0;
        params(rope)[3] = 0;
        assertEquals(0, swing(rope, false));
        assertTrue(swing(rope, true) > 8 << 8);
        int id = get(rope, "carRowB");
        tap(FIRE);
        assertNull(field("owner").get(jack));
        assertEquals(0, get(jack, "flags") & 0x40000);
        assertEquals(0, get(rope, "animId"));
        assertTrue(get(jack, "animId") == 7 || get(jack, "animId") == 1 || get(jack, "animId") == 4);
        assertEquals(id, params(jack)[24]);
        // Grabbed again, down lets go into a fall.
        params(jack)[24] = 0;
        params(rope)[2] = 0;
        params(rope)[3] = 0;
        set(jack, "posX", get(rope, "posX"));
        set(jack, "posY", get(rope, "posY") + 4 * 2234 + 8192);
        set(jack, "animId", 7);
        set(jack, "frameIndex", 3);
        tick();
        assertEquals(rope, field("owner").get(jack));
        key(DOWN, true);
        tick();
        key(DOWN, false);
        assertEquals(1, get(jack, "animId"));
    }

    @Test
    public void partnerDropsIntoTheHerosArms() throws Exception {
        Object ann = spawn(327683, 6, 4, 6, new int[] {0});
        set(ann, "posX", get(jack, "posX") + 3840);
        set(ann, "posY", (6 << 12) + 3840);
        set(ann, "animId", 9);
        set(ann, "frameIndex", 1);
        set(ann, "flags", get(ann, "flags") | 1);
        Emulator.callOn(jack, "setStateWithVars", 46, 10, 0);
        for (int i = 0; i < 30 && get(jack, "homeY") != 48; i++) {
            tick();
        }
        assertEquals(48, get(jack, "homeY"));
        assertEquals(49, get(ann, "homeY"));
        assertEquals(100, get(ann, "actorHealth"));
        assertEquals(0, params(jack)[26]);
    }

    @Test
    public void partnerFollowsAndEnemiesKeepFacingAttackAndReact() throws Exception {
        // This kind sees the other way (spriteType bit 0x800000): bit 0 set, it looks right.
        Object enemy = spawn(10027014, 2, 1, 10, new int[] {22, 22, 10, 10, 1, 0, 3030, 3030, 30});
        set(jack, "posX", at(11));
        ticks(3);
        // Out of reach it idles, keeping the facing it was placed with.
        assertEquals(4, get(enemy, "animId"));
        assertEquals(1, get(enemy, "flags") & 1);
        set(jack, "posX", at(5));
        Object ann = spawn(327683, 6, 3, 10, new int[] {0});
        ticks(4);
        assertEquals(5, get(ann, "animId"));
        assertEquals(111, get(ann, "homeY"));
        assertEquals(6, get(enemy, "animId"));
        Emulator.callOn(enemy, "applyAction", 10, 9);
        assertEquals(12, get(enemy, "animId"));
        assertEquals(27, params(enemy)[34]);
        assertEquals(40, get(enemy, "actorHealth"));
    }
}
