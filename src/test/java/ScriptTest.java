import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cutscene scripts of the level packs run by runScript. Frames of a cutscene are driven as the play
 * frame does them: updateObjects, renderFrame and the bars.
 */
public class ScriptTest {
    private static Object image;

    @BeforeClass
    public static void start() throws Exception {
        try {
            Emulator.boot();
        } catch (UnsupportedOperationException menusNotYetWritten) {
            // state 2 has loaded everything before it opens the first menu
        }
        Class<?> imageClass = Emulator.type("javax.microedition.lcdui.Image");
        image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 128, 160);
    }

    private static void graphics() throws Exception {
        Emulator.set("graphics", image.getClass().getMethod("getGraphics").invoke(image));
    }

    private static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class,
                int.class, int.class).invoke(image, rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Loads a target level as the loading screen does and spawns its actors. */
    private static void load(int target) throws Exception {
        int level = target <= 3 ? target : target - 1;
        graphics();
        Emulator.set("levelIndex", target);
        // until the play side lands: no checkpoint (resetSavedState), and no restore after spawning
        Emulator.set("levelTimer", target);
        Emulator.set("bonusX", -1);
        Emulator.set("bonusY", -1);
        Emulator.call("resetLevelState");
        for (int stage = 2; stage <= 4; stage++) {
            Emulator.call("loadLevelStage", level, stage);
        }
        for (int slot = 0; !((Boolean) Emulator.call("loadAssetAt", slot)).booleanValue(); slot++) {
        }
        try {
            Emulator.call("applyFlags", 2);
        } catch (UnsupportedOperationException finishSpawningNotYetWritten) {
            // every record has been spawned before finishSpawning
        }
    }

    /** One cutscene frame with the given keys held; returns whether the cutscene still runs. */
    private static boolean cut(int held, int pressed) throws Exception {
        graphics();
        Emulator.set("heldKeys", held);
        Emulator.set("pressedKeys", pressed);
        Emulator.call("updateObjects");
        if (running()) {
            Emulator.call("renderFrame");
            Emulator.call("drawCutsceneBars");
        }
        return running();
    }

    private static boolean running() throws Exception {
        return ((Boolean) Emulator.get("saveExists")).booleanValue();
    }

    private static Object actor(int slot) throws Exception {
        Object[] actors = (Object[]) Emulator.get("partyMembers");
        return actors == null ? null : actors[slot];
    }

    private static int field(Object g, String name) throws Exception {
        java.lang.reflect.Field f = g.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(g);
    }

    @Test
    public void openingCutscenePlaysThenPlayStarts() throws Exception {
        load(0);
        Emulator.call("applyFlags", 8);
        assertTrue(running());
        Object player = Emulator.get("player");
        assertTrue(actor(0) == player);
        // bars settle, then the caption and a walking actor
        int frames = 0;
        while (Emulator.getInt("menuScroll") > 0) {
            cut(0, 0);
            frames++;
        }
        assertEquals(13, Emulator.getInt("partyLeader"));
        assertEquals(0, pixel(64, 5));
        assertEquals(0x84c300, pixel(64, 10));
        assertEquals(0x84c300, pixel(64, 108));
        Object walker = actor(1);
        assertEquals(20, field(walker, "spriteType"));
        int x = field(walker, "posX");
        int frame = field(walker, "stateTimer");
        boolean animated = false;
        for (int i = 0; i < 10; i++, frames++) {
            cut(0, 0);
            animated |= field(walker, "stateTimer") != frame;
        }
        assertEquals(x - 10 * 256, field(walker, "posX"));
        assertTrue(animated);
        // its 7-frame animation ends and the queued one follows
        while (field(walker, "homeY") != 11) {
            cut(0, 0);
            frames++;
        }
        while (field(walker, "homeY") == 11) {
            cut(0, 0);
            frames++;
        }
        assertEquals(0, field(walker, "homeY"));
        assertEquals(0, field(walker, "velX"));
        while (cut(0, 0)) {
            assertTrue(++frames < 200);
        }
        assertNull(Emulator.get("partyMembers"));
        assertEquals(4, field(player, "animId"));
        assertEquals(8, Emulator.getInt("gameState2"));
    }

    @Test
    public void holdingFireSkipsToTheSceneEnd() throws Exception {
        load(0);
        Emulator.call("beginTransition", 1, false);
        for (int i = 0; i < 8; i++) {
            cut(0, 0);
        }
        assertNotNull(actor(1));
        // the skip target: the clean-up part runs at once and the scene ends
        assertFalse(cut(0x4000, 0));
        assertEquals(-1, Emulator.getInt("menuHeight") - 1);
        assertEquals(1, Emulator.getInt("partyCount"));
        // a scene with a negative skip target ends at once
        Emulator.call("beginTransition", 2, false);
        for (int i = 0; i < 8; i++) {
            cut(0, 0);
        }
        assertTrue(running());
        assertFalse(cut(0x20, 0));
    }

    @Test
    public void eventsStartScenesThatReturnToPlay() throws Exception {
        load(1);
        Emulator.set("gameState2", 8);
        Emulator.call("handleCommand", 251, 2);
        assertTrue(running());
        int frames = 0;
        while (cut(0, 0)) {
            assertTrue(++frames < 200);
        }
        assertTrue(frames > 30);
        assertEquals(4, field(Emulator.get("player"), "animId"));
        // a script run by an actor's event in play: the actor waits in state 13 until it ends
        Object player = Emulator.get("player");
        Emulator.callOn(player, "loadLevelHeader", 3);
        for (int i = 0; i < 20; i++) {
            Emulator.call("runScript");
            assertFalse((Boolean) Emulator.call("isLoadComplete"));
        }
        Emulator.call("runScript");
        assertTrue((Boolean) Emulator.call("isLoadComplete"));
        assertFalse(running());
        assertEquals(6, Emulator.getInt("dialogLine"));
    }

    @Test
    public void titleBackdropLoops() throws Exception {
        load(0);
        Emulator.call("clearGameState");
        Emulator.call("applyFlags", 0x30);
        int start = Emulator.getInt("menuTop");
        boolean looped = false;
        for (int i = 0; i < 200; i++) {
            cut(0x4000, 0x8000);
            looped |= Emulator.getInt("menuWidth") == start;
        }
        assertTrue(looped);
        assertTrue(running());
        assertEquals(5, Emulator.getInt("gameState2"));
        assertNotNull(actor(1));
    }

    @Test
    public void everyLevelsScenesPlayThrough() throws Exception {
        for (int level = 0; level < 6; level++) {
            // targets 3 and 4 share level index 3
            load(level > 3 ? level + 1 : level);
            Emulator.call("beginTransition", 0, true);
            for (int i = 0; i < 80; i++) {
                assertTrue(cut(0, 0));
            }
            for (int script = 1; script <= 2; script++) {
                Emulator.call("beginTransition", script, false);
                int frames = 0;
                while (cut(0, 0)) {
                    assertTrue(++frames < 300);
                }
                assertEquals(4, field(Emulator.get("player"), "animId"));
            }
        }
    }
}
