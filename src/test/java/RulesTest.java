/*
 * Calls single game routines by name after Emulator.hold rather than a boot: key mapping, bar
 * scaling and the minigame step. givePlayer sets the canvas itself as player, with a zeroed
 * 40-entry params array, so updateMinigame has a player to read. step writes pressedKeys, then
 * runs one update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the merged GameCanvas that need no data: keys, bars and the minigames. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.hold();
    }

    private static int key(int code) throws Exception {
        // Each key maps to one bit of the pressed mask, and code 99 maps to 0, so an unknown key
        // adds no bit.
        return ((Integer) Emulator.call("mapKeyCode", code)).intValue();
    }

    @Test
    public void keysMapToTheirBits() throws Exception {
        assertEquals(1, key('0'));
        assertEquals(0x20, key('5'));
        assertEquals(0x400, key(-1));
        assertEquals(0x4000, key(-5));
        assertEquals(0x10000, key(-6));
        assertEquals(0x8000, key(-7));
        assertEquals(0x80000, key('#'));
        assertEquals(0, key(99));
    }

    private static int bar(int value, int max) throws Exception {
        return ((Integer) Emulator.call("scaleToBar", value, max)).intValue();
    }

    @Test
    public void barsScaleToTwentySixPixels() throws Exception {
        // 50 of 100 gives 13, half of 26. 1 of 100 still gives 1, and 300 of 100 is capped at 26.
        assertEquals(0, bar(0, 100));
        assertEquals(1, bar(1, 100));
        assertEquals(13, bar(50, 100));
        assertEquals(26, bar(300, 100));
    }

    private static boolean step(int keys) throws Exception {
        Emulator.set("pressedKeys", keys);
        // Each call is one minigame update with the given mask; true means the minigame has ended.
        return ((Boolean) Emulator.call("updateMinigame")).booleanValue();
    }

    private static void givePlayer() throws Exception {
        Object actor = Emulator.canvas();
        Emulator.type("GameCanvas").getDeclaredField("params").set(actor, new int[40]);
        Emulator.set("player", actor);
    }

    @Test
    public void balanceEndsWhenTheNeedleTipsOver() throws Exception {
        givePlayer();
        Emulator.call("setMinigame", 1, 2);
        int steps = 0;
        // Holding bit 0x40 on every step drives the needle until it tips at minigameValue 60, with
        // minigameTimer left at 1.
        while (!step(0x40)) {
            assertTrue(++steps < 100);
        }
        assertEquals(60, Emulator.getInt("minigameValue"));
        assertEquals(1, Emulator.getInt("minigameTimer"));
    }

    @Test
    public void mashGaugeFillsWithFireAndFailsWhenItDrains() throws Exception {
        givePlayer();
        Emulator.call("setMinigame", 2, 1);
        // After steps with 0x20 and then 0x4000 (FIRE's bit) the gauge is at 24, and one empty
        // step keeps it at 24. Restarting and then idling drains it within 20 steps, ending with
        // minigameTimer -1.
        assertFalse(step(0x20));
        assertFalse(step(0x4000));
        assertEquals(24, Emulator.getInt("minigameValue"));
        assertFalse(step(0));
        assertEquals(24, Emulator.getInt("minigameValue"));
        Emulator.call("setMinigame", 2, 1);
        int steps = 0;
        while (!step(0)) {
            assertTrue(++steps < 20);
        }
        assertEquals(-1, Emulator.getInt("minigameTimer"));
    }
}
