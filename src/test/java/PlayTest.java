import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play: loading, level title, the play frame, level end, death, checkpoints, minigames. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        try {
            Emulator.boot();
        } catch (UnsupportedOperationException e) {
            // enterMenu of the menus issue; the tests start levels by setting the state.
            Emulator.set("painting", false);
        }
        // Another displayable in front, so the game loop's repaints no longer reach paint and
        // only frame() paints.
        Object form = Emulator.type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("");
        Class<?> display = Emulator.type("javax.microedition.lcdui.Display");
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        Object d = display.getMethod("getDisplay", Emulator.type("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        display.getMethod("setCurrent", Emulator.type("javax.microedition.lcdui.Displayable")).invoke(d, form);
        Thread.sleep(300);
    }

    private static int i(String name) throws Exception {
        return Emulator.getInt(name);
    }

    private static int i(Object actor, String name) throws Exception {
        return ((Integer) Emulator.of(actor, name)).intValue();
    }

    /** Loads a level as the menus do (state 6, new level) and paints until the title. */
    private static int load(int level) throws Exception {
        Emulator.set("painting", false);
        Emulator.set("levelIndex", level);
        Emulator.set("levelTimer", -1);
        Emulator.set("queueBusy", true);
        Emulator.set("queueTail", 0);
        Emulator.set("animStep", 0);
        Emulator.set("gameState2", 6);
        Emulator.frame();
        Emulator.set("loadStart", 0L);
        int frames = 1;
        while (i("gameState2") == 6) {
            Emulator.frame();
            assertTrue(++frames < 60);
        }
        return frames;
    }

    /** Loads a level and starts play from its title; comboActive skips the opening cutscene. */
    private static Object play(int level) throws Exception {
        load(level);
        Emulator.set("comboActive", true);
        key(-5);
        assertEquals(8, i("gameState2"));
        return Emulator.get("player");
    }

    private static void key(int code) throws Exception {
        Emulator.set("cooldown", 0);
        Emulator.press(code);
    }

    private static void hold(int code, int frames) throws Exception {
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", code);
        Emulator.frames(frames);
        Emulator.callOn(Emulator.canvas(), "keyReleased", code);
        Emulator.frame();
    }

    /** The last unit of the type (an exit comes after the level's other triggers). */
    private static Object unit(int type) throws Exception {
        Object[] units = (Object[]) Emulator.get("entities");
        for (int n = i("entityCount2") - 1; n >= 0; n--) {
            if (i(units[n], "spriteType") == type) {
                return units[n];
            }
        }
        return null;
    }

    /** Paints until a popup of the type shows its message (the bars have closed). */
    private static void popup(int type) throws Exception {
        int frames = 0;
        while (i("hoverIndex") < 0 || i("transitionTimer") < 7) {
            Emulator.frame();
            assertTrue(++frames < 40);
        }
        assertEquals(type, i("transitionTarget"));
    }

    @Test
    public void loadingStepsThroughTheLevelSavesItAndShowsTheTitle() throws Exception {
        Emulator.set("itemCount", -1);
        assertTrue(load(2) > 5);
        assertEquals(7, i("gameState2"));
        assertEquals(2, i("currentArea"));
        assertTrue(Emulator.get("player") != null);
        Emulator.set("itemCount", 0);
        Emulator.call("persistSettings", false);
        assertEquals(2, i("itemCount"));
        // Level 4 shares data area 3 with level 3 and is loaded again from it.
        load(3);
        assertTrue(load(4) > 5);
        assertEquals(3, i("currentArea"));
    }

    @Test
    public void titleWaitsForAKeyThenPlayStarts() throws Exception {
        load(0);
        Emulator.frames(20);
        assertEquals(7, i("gameState2"));
        Emulator.set("comboActive", true);
        key('0');
        assertEquals(8, i("gameState2"));
    }

    @Test
    public void playMovesThePlayerCameraAndHint() throws Exception {
        Object kong = play(0);
        int x = i(kong, "posX");
        int ticks = i("subState");
        hold(-4, 12);
        assertTrue(i(kong, "posX") > x);
        assertTrue(i("subState") > ticks + 10);
        // The hint zone of the level shows its text while the player stands in it.
        assertEquals(3, i("cursorX"));
        assertTrue(i("dialogX") < 0);
    }

    @Test
    public void exitZoneEndsTheLevelAndLoadsTheNext() throws Exception {
        Object kong = play(1);
        Object exit = unit(6291467);
        int[] box = (int[]) Emulator.of(exit, "bounds");
        Emulator.setOn(kong, "posX", (box[0] + box[2]) / 2);
        Emulator.set("enemyCount", 0);
        popup(5);
        assertEquals(2, i("levelIndex"));
        assertEquals(2, i("enemyCount"));
        key(-6);
        assertEquals(6, i("gameState2"));
        Emulator.frame();
        Emulator.set("loadStart", 0L);
        while (i("gameState2") == 6) {
            Emulator.frame();
        }
        assertEquals(2, i("currentArea"));
    }

    @Test
    public void deathShowsTheFailurePopupAndFireRetries() throws Exception {
        Object kong = play(0);
        hold(-4, 8);
        Emulator.call("handleCommand", 249, 0);
        popup(1);
        assertEquals(0, i("hoverIndex"));
        key(-5);
        assertEquals(8, i("gameState2"));
        assertEquals(-1, i("hoverIndex"));
        Object again = Emulator.get("player");
        assertTrue(again != kong);
        assertEquals(100, i(again, "actorHealth"));
        // Event 248 with health at 0 ends in the same popup.
        Emulator.setOn(again, "actorHealth", 0);
        Emulator.call("handleCommand", 248, 0);
        popup(1);
        assertEquals(0, i("hoverIndex"));
    }

    @Test
    public void checkpointRestartsThereWithSavedStatesAndRemovedUnits() throws Exception {
        Object kong = play(0);
        hold(-4, 20);
        Object enemy = unit(10027014);
        Emulator.call("unregisterUnit", enemy);
        Object hint = unit(6291469);
        Emulator.setOn(hint, "actorHealth", 7);
        int x = i(kong, "posX") >> 8 << 8;
        Emulator.call("teleport", x >> 8, i(kong, "posY") >> 8, true, 0);
        Emulator.call("unregisterUnit", hint);
        Emulator.call("handleCommand", 249, 0);
        popup(1);
        key(-6);
        Object again = Emulator.get("player");
        assertEquals(x, i(again, "posX"));
        assertEquals(1, i(again, "flags") & 1);
        assertNull(unit(10027014));
        assertEquals(7, i(unit(6291469), "actorHealth"));
        // A restart of the level forgets the checkpoint (flags 1 and 2 of the restart's 11; 8 would
        // run the opening cutscene, which needs the script interpreter).
        Emulator.call("applyFlags", 3);
        assertTrue(unit(10027014) != null);
        assertFalse(i(Emulator.get("player"), "posX") == x);
    }

    @Test
    public void balanceNeedleRunsPerFrameUntilItTips() throws Exception {
        Object kong = play(0);
        Emulator.call("handleCommand", 205, 0);
        assertEquals(2, i("cursorX"));
        hold(-4, 2);
        assertEquals(5, i(kong, "frameIndex"));
        int frames = 0;
        while (i(kong, "frameIndex") == 5) {
            Emulator.frame();
            assertTrue(++frames < 200);
        }
        assertEquals(60, Math.abs(i("bestScore2")));
    }

    @Test
    public void countdownRunsOutIntoTheFailurePopup() throws Exception {
        play(0);
        Emulator.call("setMinigame", 3, 2);
        Emulator.set("bestScore2", 3);
        popup(1);
        assertEquals(1, i("hoverIndex"));
        assertEquals(2, i("phase"));
    }

    @Test
    public void messagePopupClosesWithOk() throws Exception {
        play(0);
        Emulator.call("handleCommand", 203, 1);
        popup(2);
        Emulator.frames(5);
        assertEquals(1, i("hoverIndex"));
        key(-6);
        assertEquals(-1, i("hoverIndex"));
        assertEquals(8, i("gameState2"));
    }

    @Test
    public void cheatKeysFillHealthAndEndTheLevel() throws Exception {
        Object kong = play(3);
        Emulator.setOn(kong, "actorHealth", 10);
        key('7');
        assertEquals(10, i(kong, "actorHealth"));
        Emulator.set("keyLatch", true);
        key('7');
        assertEquals(100, i(kong, "actorHealth"));
        assertEquals(50, ((int[]) Emulator.of(kong, "params"))[14]);
        key('9');
        popup(5);
        assertEquals(4, i("levelIndex"));
        Emulator.call("clearGameState");
        play(6);
        key('9');
        popup(3);
        assertEquals(-2, i("itemCount"));
        Emulator.set("keyLatch", false);
    }
}
