/*
 * Tests that drive the game's cutscene scripting through the Emulator helper, which reads and
 * writes game fields by name, paints frames and sends key events. The game is booted once for the
 * class and shared by every test, so the reset before each test clears what a previous test may
 * have left behind. Tests follow one order: load a level, advance frames, then check the script
 * cursor, actors, unit fields, screen state and pixels. The private helpers share no state of
 * their own; each reads the emulated game fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Cutscene scripts of the level packs, run by runScript in the play, pause and menu states. */
public class ScriptTest {
    /**
     * Runs once before any test; every test works on this one booted game, so game fields carry
     * over between tests.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.boot();
    }

    @Before
    public void reset() throws Exception {
        // a paint that threw leaves painting set
        Emulator.set("painting", false);
        // Every key press in these tests comes right after cooldown is cleared, so a test never
        // starts with a leftover cooldown.
        Emulator.set("cooldown", 0);
    }

    /** Loads a target level as the menus do and paints until its title; a key starts it. */
    private static void load(int target, boolean intro) throws Exception {
        Emulator.load(target);
        // The load must leave screen state 7 and the key press must move it to 8; a cutscene must
        // then be running exactly when an intro was asked for.
        assertEquals(7, Emulator.getInt("screenState"));
        // checkpointReached (at a checkpoint) starts play without the opening scene
        Emulator.set("checkpointReached", !intro);
        Emulator.set("cooldown", 0);
        Emulator.press('0');
        assertEquals(8, Emulator.getInt("screenState"));
        assertEquals(intro, running());
    }

    private static boolean running() throws Exception {
        // The cast fails with a ClassCastException if scriptRunning does not hold a Boolean.
        return ((Boolean) Emulator.get("scriptRunning")).booleanValue();
    }

    /** Paints until the cutscene ends and returns the frame count. */
    private static int toEnd() throws Exception {
        // Returns 0 if no cutscene is running, and the assertion stops a scene that has not ended
        // within 299 frames.
        int frames = 0;
        while (running()) {
            Emulator.frame();
            assertTrue(++frames < 300);
        }
        return frames;
    }

    private static Object actor(int slot) throws Exception {
        Object[] actors = (Object[]) Emulator.get("scriptActors");
        // The actor array is null once a scene has ended, as the opening-scene test checks, so
        // null is returned instead of indexing it.
        return actors == null ? null : actors[slot];
    }

    private static int field(Object g, String name) throws Exception {
        return ((Integer) Emulator.of(g, name)).intValue();
    }

    private static int pixel(int x, int y) throws Exception {
        // The pixel buffer is read row by row at 128 per row with the top byte masked off; (64,
        // 10) is index 10 * 128 + 64 = 1344.
        return Emulator.pixels()[y * 128 + x] & 0xffffff;
    }

    @Test
    public void openingCutscenePlaysThenPlayStarts() throws Exception {
        load(0, true);
        Object player = Emulator.get("player");
        // Slot 0 must be the very player object, compared by reference.
        assertTrue(actor(0) == player);
        // bars settle, then the caption and a walking actor
        while (Emulator.getInt("cutsceneBarStep") > 0) {
            Emulator.frame();
        }
        // One more frame after the bar step reaches 0, before the caption id and pixels are
        // checked.
        Emulator.frame();
        assertEquals(13, Emulator.getInt("captionStringId"));
        assertEquals(0, pixel(64, 5));
        assertEquals(0x84c300, pixel(64, 10));
        assertEquals(0x84c300, pixel(64, 108));
        assertEquals(0, pixel(3, 130));
        Object walker = actor(1);
        assertEquals(20, field(walker, "spriteType"));
        int x = field(walker, "posX");
        int frame = field(walker, "animFrame");
        boolean animated = false;
        for (int i = 0; i < 10; i++) {
            Emulator.frame();
            animated |= field(walker, "animFrame") != frame;
        }
        // The walker moves 256 units left per frame, so ten frames lower posX by 2560.
        assertEquals(x - 10 * 256, field(walker, "posX"));
        assertTrue(animated);
        // its 7-frame animation ends and the queued one follows
        while (field(walker, "animation") != 11) {
            Emulator.frame();
        }
        while (field(walker, "animation") == 11) {
            Emulator.frame();
        }
        assertEquals(0, field(walker, "animation"));
        assertEquals(0, field(walker, "frameOffsetX"));
        toEnd();
        assertNull(Emulator.get("scriptActors"));
        // Once the scene is over the player must be in state 4 and the screen must still be in
        // play.
        assertEquals(4, field(player, "state"));
        assertEquals(8, Emulator.getInt("screenState"));
    }

    @Test
    public void holdingFireSkipsToTheSceneEnd() throws Exception {
        load(0, true);
        Emulator.frames(8);
        assertNotNull(actor(1));
        // the skip target: the clean-up part runs at once and the scene ends
        Emulator.set("cooldown", 0);
        // The key is released only after a frame has been painted, so it is held down for that
        // frame.
        Emulator.callOn(Emulator.canvas(), "keyPressed", -5);
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyReleased", -5);
        assertFalse(running());
        assertEquals(1, Emulator.getInt("captionTimer"));
        // 32 << 8 is 8192, the posX the player is set to when the skip runs.
        assertEquals(32 << 8, field(Emulator.get("player"), "posX"));
        // a scene with a negative skip target ends at once
        Emulator.frame();
        // Starts another scene by command; this time key '5' is used to skip it.
        Emulator.call("handleCommand", 251, 2);
        Emulator.frames(8);
        assertTrue(running());
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", '5');
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyReleased", '5');
        assertFalse(running());
    }

    @Test
    public void rightSoftKeyPausesAndResumeContinues() throws Exception {
        load(0, true);
        Emulator.frames(10);
        Emulator.set("cooldown", 0);
        // In screen state 9 the script cursor and its wait count must stay frozen over ten frames.
        Emulator.press(-7);
        assertEquals(9, Emulator.getInt("screenState"));
        int pc = Emulator.getInt("scriptCursor");
        int wait = Emulator.getInt("scriptWaitFrames");
        Emulator.frames(10);
        assertEquals(pc, Emulator.getInt("scriptCursor"));
        assertEquals(wait, Emulator.getInt("scriptWaitFrames"));
        // RESUME is the first item
        Emulator.set("cooldown", 0);
        Emulator.press(-5);
        assertEquals(8, Emulator.getInt("screenState"));
        assertTrue(running());
        // The resumed scene must still need more than 30 frames, so the pause did not cut it
        // short.
        assertTrue(toEnd() > 30);
        assertEquals(8, Emulator.getInt("screenState"));
    }

    @Test
    public void eventsInPlayStartScenesThatReturnToPlay() throws Exception {
        load(1, false);
        Emulator.call("handleCommand", 251, 2);
        assertTrue(toEnd() > 30);
        assertEquals(8, Emulator.getInt("screenState"));
        // the hero waits in state 13 for a script its event starts, while play goes on
        load(5, false);
        Object jack = Emulator.get("player");
        // The hero must stay in state 13 for exactly 20 frames with no cutscene running, and the
        // loop gives up at 40.
        Emulator.call("handleCommand", 198, 3);
        assertEquals(13, field(jack, "state"));
        int frames = 0;
        while (field(jack, "state") == 13) {
            Emulator.frame();
            assertFalse(running());
            assertTrue(++frames < 40);
        }
        assertEquals(20, frames);
        assertTrue((Boolean) Emulator.get("verticalShake"));
    }

    @Test
    public void hazardsScriptLoopsItsMotionWhilePlayGoesOn() throws Exception {
        load(3, false);
        // The script moves unit 150 by 8 << 8 = 2048 per frame in 20-frame legs. After 10 frames
        // it is 10 steps right; 60 frames later it has gone 10 more right, 20 left, 20 right and
        // 10 left, so it is again at x + 20480.
        Emulator.call("handleCommand", 150, 4);
        Object hazard = Emulator.call("findUnitById", 150);
        int x = field(hazard, "posX");
        Emulator.frames(10);
        assertFalse(running());
        assertEquals(x + 10 * (8 << 8), field(hazard, "posX"));
        // 20 frames right, 20 left, and again
        Emulator.frames(60);
        assertEquals(x + 10 * (8 << 8), field(hazard, "posX"));
        assertEquals(8, Emulator.getInt("screenState"));
    }

    @Test
    public void pendingCutsceneStartsWhenTheLastTargetIsGone() throws Exception {
        load(1, false);
        Emulator.call("handleCommand", 204, 2);
        // the spawner (id 131) sends one flagged enemy
        Emulator.call("handleCommand", 131, 1);
        Object enemy = null;
        // Searches at most 20 frames and stops after the first frame that holds a match; within
        // that frame the last matching entity is kept.
        for (int i = 0; i < 20 && enemy == null; i++) {
            Emulator.frame();
            Object[] units = (Object[]) Emulator.get("entities");
            for (int n = 0; n < Emulator.getInt("entityCount"); n++) {
                if (field(units[n], "spriteType") == 10027014 && (field(units[n], "flags") & 0x4000) != 0) {
                    enemy = units[n];
                }
            }
        }
        assertNotNull(enemy);
        Emulator.call("unregisterUnit", enemy);
        // With a delay of 4 the scene must not have started after four frames and must start on
        // the fifth.
        assertEquals(4, Emulator.getInt("pendingScriptDelay"));
        Emulator.frames(4);
        assertFalse(running());
        Emulator.frame();
        assertTrue(running());
        toEnd();
        assertEquals(8, Emulator.getInt("screenState"));
    }

    @Test
    public void titleBackdropLoopsBehindTheMenu() throws Exception {
        // the title level loads, the curtains open over its scene 0 (state 4), the main menu shows
        Emulator.call("startNewGame");
        // Waits at most 200 frames for screen state 5; the assertion below fails if it never
        // comes.
        for (int i = 0; i < 200 && Emulator.getInt("screenState") != 5; i++) {
            Emulator.frame();
        }
        assertEquals(5, Emulator.getInt("screenState"));
        int start = Emulator.getInt("scriptStart");
        boolean looped = false;
        for (int i = 0; i < 150; i++) {
            Emulator.frame();
            // The cursor must come back to scriptStart at least once within 150 frames, which
            // shows the scene loops.
            looped |= Emulator.getInt("scriptCursor") == start;
        }
        assertTrue(looped);
        assertTrue(running());
        assertNotNull(actor(1));
        // a looping scene is neither skipped nor paused
        Emulator.set("heldKeys", 0x4000);
        Emulator.set("pressedKeys", 0x8000);
        Emulator.call("updateObjects");
        assertTrue(running());
        assertEquals(5, Emulator.getInt("screenState"));
    }

    @Test
    public void everyLevelsScenesPlayThrough() throws Exception {
        // For targets 0 to 6: the intro plays out, a scene started by command plays out, and after
        // 80 frames of a transition a script must be running again before the transition is ended.
        for (int target = 0; target < 7; target++) {
            load(target, true);
            toEnd();
            Emulator.call("handleCommand", 251, 2);
            toEnd();
            Emulator.call("beginTransition", 0, true);
            Emulator.frames(80);
            assertTrue(running());
            Emulator.call("endTransition");
        }
    }
}
