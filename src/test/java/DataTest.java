/*
 * Runs the game's boot and level loading through the Emulator reflection harness and checks what
 * they leave behind. The boot test paints chosen boot frames by setting stateTimer, counts light
 * pixels in row bands, then uses start() to reach the start-up frame that fills the tables and
 * sprite modules. The level test loads each of seven targets' stages and entities and checks the
 * player's sprite type, each entity's sprite set and the whole list of kinds met. Both rely on
 * start(), which holds the emulator loop so that only frame() paints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The data packs through the game's own loaders: boot texts from /d1, start-up from /d2, levels. */
public class DataTest {
    /**
     * Returns the field boxed, so int fields come back as Integer and callers unbox them.
     */
    private static Object field(Object actor, String name) throws Exception {
        java.lang.reflect.Field f = Emulator.type("GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    /** Light pixels in rows top..bottom of the last frame. */
    private static int ink(int top, int bottom) throws Exception {
        int[] rgb = Emulator.pixels();
        int n = 0;
        // Each row is 128 pixels wide, so ink(60, 100) scans indices 7680 to 12799, 40 rows.
        for (int i = top * 128; i < bottom * 128; i++) {
            // A pixel counts as light only when each of its red, green and blue bytes has both top
            // bits set, that is at least 0xC0.
            n += (rgb[i] & 0xC0C0C0) == 0xC0C0C0 ? 1 : 0;
        }
        return n;
    }

    /** Waits for the boot to start, then paints its last frame and the start-up frame (state 2). */
    private static void start() throws Exception {
        Emulator.hold();
        // Polls about ten seconds, 100 tries of 100 ms, for the boot thread to leave state 0.
        for (int i = 0; i < 100 && Emulator.getInt("screenState") == 0; i++) {
            Thread.sleep(100);
        }
        if (Emulator.getInt("screenState") == 1) {
            // Jumping the timer spares painting every boot frame one by one.
            Emulator.set("stateTimer", 210);
            Emulator.frame();
        }
        // A resourceIndex still null means start-up has not run yet; one more frame runs it.
        if (Emulator.get("resourceIndex") == null) {
            try {
                Emulator.frame();
            } catch (UnsupportedOperationException e) {
                // state 2 ends in the menu call, which is the menus' part
                assertTrue(e.getMessage().startsWith("Menus"));
            }
        }
    }

    @Test
    public void bootDrawsTheTextsOfD1AndStartUpLoadsD2() throws Exception {
        Emulator.hold();
        for (int i = 0; i < 100 && Emulator.getInt("screenState") == 0; i++) {
            Thread.sleep(100);
        }
        if (Emulator.getInt("screenState") == 1) {
            assertEquals("JUNGLE ADVENTURE", Emulator.get("titleText"));
            // Each timer value picks one moment of the boot; the ink bands check that text appears
            // in the expected rows and, at 100, nowhere above row 70.
            Emulator.set("stateTimer", 10);
            Emulator.frame();
            assertTrue(ink(60, 100) > 100);
            Emulator.set("stateTimer", 40);
            Emulator.frame();
            assertTrue(ink(73, 82) > 20);
            Emulator.set("stateTimer", 100);
            Emulator.frame();
            assertTrue(ink(77, 86) > 20);
            assertEquals(0, ink(0, 70));
            Emulator.set("stateTimer", 150);
            Emulator.frame();
            assertEquals("A JUNGLE ADVENTURE", Emulator.get("subtitleText"));
            assertTrue(ink(77, 86) > 100);
        }
        start();
        assertEquals(5, Emulator.getInt("screenState"));
        short[] cos = (short[]) Emulator.get("cosineTable");
        // The table holds cosines of whole degrees scaled by 256: 256 times cos 30° is about
        // 221.7, stored as 222, and cos 180° gives -256.
        assertEquals(222, cos[30]);
        assertEquals(-256, cos[180]);
        assertEquals(84, ((byte[]) Emulator.get("resourceIndex")).length);
        byte[][] modules = (byte[][]) Emulator.get("spriteModules");
        for (int set = 24; set < 28; set++) {
            assertNotNull(modules[set]);
        }
        assertEquals("", Emulator.call("readTileString", 0, 37));
        assertTrue(((String) Emulator.call("readTileString", 1, 31)).indexOf('*') > 0);
    }

    @Test
    public void everyLevelLoadsThroughTheGameLoaderWithItsPlayer() throws Exception {
        start();
        byte[] levels = (byte[]) Emulator.get("levelHeaders");
        int[] heroes = {196608, 196608, 196608, 196608, 196608, 458754, 196608};
        Set<Integer> kinds = new HashSet<Integer>();
        for (int target = 0; target < 7; target++) {
            // Targets 3 and 4 share level 3, so target 5 loads level 4 and target 6 loads level 5.
            int level = target <= 3 ? target : target - 1;
            Emulator.set("levelIndex", target);
            Emulator.set("checkpointLevel", target);
            Emulator.call("resetLevelState");
            // Header bytes hold each level's start; if levels[2] were 10 and levels[3] were 14,
            // level 2 would have 3 stages and the loop would load stages 2 to 7.
            int stages = (level == 5 ? levels.length : levels[level + 1]) - levels[level] - 1;
            for (int stage = 2; stage < 5 + stages; stage++) {
                Emulator.call("loadLevelStage", level, stage);
            }
            assertEquals(level, Emulator.getInt("currentArea"));
            // With no checkpoint set, loadEntities places the player from the level's own records.
            Emulator.set("checkpointX", -1);
            Emulator.set("checkpointY", -1);
            try {
                Emulator.call("loadEntities", false);
            } catch (UnsupportedOperationException e) {
                // restoreCheckpoint, after the last record, is the play part's
                assertTrue(e.getMessage().startsWith("Play"));
            }
            Object player = Emulator.get("player");
            assertEquals(heroes[target], field(player, "spriteType"));
            Object[] entities = (Object[]) Emulator.get("entities");
            for (int i = 0; i < Emulator.getInt("entityCount"); i++) {
                int kind = ((Integer) field(entities[i], "spriteType")).intValue();
                kinds.add(kind);
                // Kong's targeting calls updateSpot on the enemy ahead, which reads params[32]
                assertTrue(heroes[target] != 196608 || kind != 851972);
                int set = ((Integer) field(entities[i], "spriteSet")).intValue();
                // A negative set means the entity has no sprite set, so only non-negative sets
                // must be loaded.
                assertTrue("set " + set, set < 0 || ((byte[][]) Emulator.get("spriteModules"))[set] != null);
                if (kind == 6291467) {
                    // an exit or event zone watches an actor created before it
                    assertNotNull(field(entities[i], "linkedActor"));
                }
            }
        }
        int[] all = {196608, 458754, 327683, 10027014, 851972, 65568, 65537, 25, 8912930, 4194355,
            4194354, 8, 31, 29, 37, 36, 52, 10, 4194318, 6291467, 6291468, 6291469, 2097175};
        // Each kind must turn up in at least one of the seven levels.
        for (int kind : all) {
            assertTrue("kind " + kind, kinds.contains(kind));
        }
    }
}
