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
        Emulator.boot();
        // "No" to the sound prompt: the title with its backdrop level.
        Emulator.call("runMenuAction", 27);
        while (i("screenState") != 5) {
            Emulator.frame();
        }
    }

    private static int i(String name) throws Exception {
        return Emulator.getInt(name);
    }

    private static int i(Object actor, String name) throws Exception {
        return ((Integer) Emulator.of(actor, name)).intValue();
    }

    /** Loads a level, starts it from its title and skips the opening scene with FIRE held. */
    private static Object play(int level) throws Exception {
        Emulator.load(level);
        key(-5);
        skip();
        return Emulator.get("player");
    }

    /** Skips the running scene with FIRE held. */
    private static void skip() throws Exception {
        assertEquals(8, i("screenState"));
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", -5);
        int frames = 0;
        while (((Boolean) Emulator.get("scriptRunning")).booleanValue()) {
            Emulator.frame();
            assertTrue(++frames < 400);
        }
        Emulator.callOn(Emulator.canvas(), "keyReleased", -5);
        Emulator.frame();
        assertEquals(8, i("screenState"));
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

    /**
     * Plays on with a direction held and FIRE tapped every 13 frames, as a player walks a level,
     * until a popup or the next level's loading. FIRE fills a mash gauge, and the direction tips
     * the needle. Returns the frames in which the hero held another actor, as in a throw.
     */
    private static int walk(int direction) throws Exception {
        Object hero = Emulator.get("player");
        int frames = 0;
        int holding = 0;
        while (i("transitionMessage") < 0 && i("screenState") == 8) {
            if (i(hero, "state") == 13) {
                key(i(hero, "stateStep") < 2 ? -5 : direction);
            } else if (++frames % 13 == 0) {
                key(-5);
            }
            Emulator.set("cooldown", 0);
            Emulator.callOn(Emulator.canvas(), "keyPressed", direction);
            Emulator.frame();
            if (Emulator.of(hero, "linkedActor") != null) {
                holding++;
            }
            assertTrue(frames < 700);
        }
        Emulator.callOn(Emulator.canvas(), "keyReleased", direction);
        return holding;
    }

    /** The last unit of the type (an exit comes after the level's other triggers). */
    private static Object unit(int type) throws Exception {
        Object[] units = (Object[]) Emulator.get("entities");
        for (int n = i("entityCount") - 1; n >= 0; n--) {
            if (i(units[n], "spriteType") == type) {
                return units[n];
            }
        }
        return null;
    }

    /** Paints until a popup of the type shows its message (the bars have closed). */
    private static void popup(int type) throws Exception {
        int frames = 0;
        while (i("transitionMessage") < 0 || i("transitionTimer") < 7) {
            Emulator.frame();
            assertTrue(++frames < 40);
        }
        assertEquals(type, i("transitionType"));
    }

    @Test
    public void loadingStepsThroughTheLevelSavesItAndShowsTheTitle() throws Exception {
        Emulator.set("continueLevel", -1);
        assertTrue(Emulator.load(2) > 5);
        assertEquals(7, i("screenState"));
        assertEquals(2, i("currentArea"));
        assertTrue(Emulator.get("player") != null);
        Emulator.set("continueLevel", 0);
        Emulator.call("persistSettings", false);
        assertEquals(2, i("continueLevel"));
        // Level 4 shares data area 3 with level 3 and is loaded again from it.
        Emulator.load(3);
        assertTrue(Emulator.load(4) > 5);
        assertEquals(3, i("currentArea"));
    }

    @Test
    public void titleWaitsForAKeyThenPlayStarts() throws Exception {
        Emulator.load(0);
        Emulator.frames(20);
        assertEquals(7, i("screenState"));
        key('0');
        assertEquals(8, i("screenState"));
        // The opening scene of the level runs first.
        assertTrue(((Boolean) Emulator.get("scriptRunning")).booleanValue());
    }

    @Test
    public void playMovesThePlayerCameraAndHint() throws Exception {
        Object kong = play(0);
        int x = i(kong, "posX");
        int ticks = i("updateTick");
        hold(-4, 12);
        assertTrue(i(kong, "posX") > x);
        assertTrue(i("updateTick") > ticks + 10);
        // The hint zone of the level shows its text while the player stands in it.
        assertEquals(3, i("hintId"));
        assertTrue(i("cameraTargetX") < 0);
    }

    @Test
    public void secondHeroPlaysWithThePartner() throws Exception {
        Object jack = play(5);
        assertEquals(458754, i(jack, "spriteType"));
        assertEquals(327683, i(Emulator.get("partner"), "spriteType"));
        int x = i(jack, "posX");
        // A double tap toward the facing makes the hero run.
        Thread.sleep(600);
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", -4);
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyReleased", -4);
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyPressed", -4);
        Emulator.frames(4);
        Emulator.callOn(Emulator.canvas(), "keyReleased", -4);
        assertEquals(6, i("doubleTapState"));
        assertEquals(6, i(jack, "state"));
        assertTrue(i(jack, "posX") > x);
    }

    @Test
    public void rightSoftKeyPausesAndResumeContinuesTheSameFrame() throws Exception {
        Object kong = play(0);
        hold(-4, 4);
        int x = i(kong, "posX");
        int ticks = i("updateTick");
        key(-7);
        assertEquals(9, i("screenState"));
        Emulator.frames(5);
        assertEquals(x, i(kong, "posX"));
        assertEquals(ticks, i("updateTick"));
        key(-6);
        assertEquals(8, i("screenState"));
        assertEquals(kong, Emulator.get("player"));
        // Hiding the canvas pauses too.
        Emulator.callOn(Emulator.canvas(), "hideNotify");
        Emulator.callOn(Emulator.canvas(), "showNotify");
        assertEquals(9, i("screenState"));
        key(-6);
        assertEquals(8, i("screenState"));
    }

    @Test
    public void exitZoneEndsTheLevelAndLoadsTheNext() throws Exception {
        Object kong = play(1);
        Object exit = unit(6291467);
        int[] box = (int[]) Emulator.of(exit, "bounds");
        Emulator.setOn(kong, "posX", (box[0] + box[2]) / 2);
        Emulator.set("highestLevel", 0);
        popup(5);
        assertEquals(2, i("levelIndex"));
        assertEquals(2, i("highestLevel"));
        key(-6);
        assertEquals(6, i("screenState"));
        Emulator.frame();
        while (i("screenState") == 6) {
            Emulator.frame();
        }
        assertEquals(2, i("currentArea"));
    }

    @Test
    public void riverEndsAtItsExitAfterKongThrowsTheEnemy() throws Exception {
        Object kong = play(1);
        assertTrue(walk(-4) > 0);
        // The scene that waits for the thrown enemy to be gone starts after the throw has ended.
        assertNull(Emulator.of(kong, "linkedActor"));
        assertEquals(5, i("transitionType"));
        assertEquals(2, i("levelIndex"));
    }

    @Test
    public void villageFriendClimbsOutWhileKongBalancesThenPlayGoesOnToTheExit() throws Exception {
        Object kong = play(2);
        Object friend = unit(65537);
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", -3);
        int frames = 0;
        while (i(kong, "state") != 13) {
            Emulator.frame();
            assertTrue(++frames < 60);
        }
        Emulator.callOn(Emulator.canvas(), "keyReleased", -3);
        // Her zone came first: she sinks into the pit and climbs out while the needle is kept up.
        assertEquals(6, i(friend, "state"));
        while (i(kong, "state") == 13) {
            key(i("minigameSpeed") + i("minigameValue") * 16 > 0 ? -3 : -4);
            assertTrue(++frames < 100);
        }
        assertEquals(3, i(friend, "stateStep"));
        // FIRE at the info point, the needle after its gauge tipped, the obstacle, the gate, the exit
        walk(-4);
        assertEquals(100, i(kong, "actorHealth"));
        assertEquals(6, i("screenState"));
        assertEquals(3, i("levelIndex"));
    }

    @Test
    public void fixedScreensLevelDrawsItsSkyPerCellAndStepsAScreenAtATime() throws Exception {
        Object kong = play(3);
        Emulator.frame();
        // A cloud of the level's sky layer (row 4, column 1) is drawn in its own cell.
        assertEquals(0xffccccff, Emulator.pixels()[49 * 128 + 16]);
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", -4);
        while (i(kong, "posX") < 11 << 12) {
            assertEquals(0, i("cameraOffsetX"));
            Emulator.frame();
        }
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyReleased", -4);
        assertEquals(-(11 << 12), i("cameraOffsetX"));
    }

    @Test
    public void noSkyLevelHasFallingStarsAndTheApeSlidesOn() throws Exception {
        Object kong = play(6);
        int y = ((int[]) Emulator.get("starY"))[0];
        Emulator.frame();
        assertEquals((y + 2) % 140, ((int[]) Emulator.get("starY"))[0]);
        // Walking builds up a speed that carries him on once the key is let go.
        hold(-4, 16);
        int x = i(kong, "posX");
        Emulator.frames(4);
        assertEquals(4, i(kong, "state"));
        assertTrue(i(kong, "posX") > x + 4096);
    }

    @Test
    public void deathShowsTheFailurePopupAndFireRetries() throws Exception {
        Object kong = play(0);
        hold(-4, 8);
        Emulator.call("handleCommand", 249, 0);
        popup(1);
        assertEquals(0, i("transitionMessage"));
        key(-5);
        assertEquals(-1, i("transitionMessage"));
        // Without a checkpoint the retry plays the opening scene again.
        skip();
        Object again = Emulator.get("player");
        assertTrue(again != kong);
        assertEquals(100, i(again, "actorHealth"));
        // A hit that takes all health ends in the same popup once the death animation has run.
        Emulator.callOn(again, "applyAction", 200, 1);
        popup(1);
        assertEquals(0, i("transitionMessage"));
    }

    @Test
    public void checkpointRestartsThereWithSavedStatesAndRemovedUnits() throws Exception {
        play(3);
        int units = i("entityCount");
        Object trigger = unit(6291467);
        Emulator.setOn(trigger, "actorHealth", 7);
        Emulator.set("cooldown", 0);
        Emulator.callOn(Emulator.canvas(), "keyPressed", -4);
        int frames = 0;
        while (Emulator.get("checkpointEntityStates") == null) {
            Emulator.frame();
            assertTrue(++frames < 100);
        }
        Emulator.callOn(Emulator.canvas(), "keyReleased", -4);
        assertEquals(8 << 12, i("checkpointX"));
        Emulator.setOn(trigger, "actorHealth", 3);
        Emulator.call("unregisterUnit", unit(52));
        Emulator.call("handleCommand", 249, 0);
        popup(1);
        key(-6);
        assertEquals(8 << 12, i(Emulator.get("player"), "posX"));
        assertEquals(7, i(unit(6291467), "actorHealth"));
        assertTrue(unit(52) != null);
        // The checkpoint zone, which removed itself as it fired, stays removed.
        assertEquals(units - 1, i("entityCount"));
        // A restart of the level forgets the checkpoint (flags 1 and 2 of the restart's 11; 8 would
        // run the opening cutscene, which needs the script interpreter).
        Emulator.call("applyFlags", 3);
        assertEquals(units, i("entityCount"));
        assertFalse(i(Emulator.get("player"), "posX") == 8 << 12);
    }

    @Test
    public void balanceNeedleRunsPerFrameUntilItTips() throws Exception {
        Object kong = play(0);
        Emulator.call("handleCommand", 205, 0);
        assertEquals(2, i("hintId"));
        hold(-4, 2);
        assertEquals(5, i(kong, "stateStep"));
        int frames = 0;
        while (i(kong, "stateStep") == 5) {
            Emulator.frame();
            assertTrue(++frames < 200);
        }
        assertEquals(60, Math.abs(i("minigameValue")));
    }

    @Test
    public void mashGaugeFilledWithFireLeadsToTheNeedle() throws Exception {
        Object kong = play(2);
        // The state FIRE at an info point starts (Kong's updateTargeting).
        Emulator.set("activeInfoZone", unit(2097175));
        Emulator.setOn(kong, "state", 13);
        Emulator.setOn(kong, "stateStep", 1);
        Emulator.call("setMinigame", 2, 4);
        int frames = 0;
        while (i("minigameMode") == 2) {
            key(-5);
            assertTrue(++frames < 60);
        }
        assertEquals(1, i("minigameMode"));
        assertEquals(4, i(kong, "stateStep"));
    }

    @Test
    public void countdownRunsOutIntoTheFailurePopup() throws Exception {
        play(0);
        Emulator.call("setMinigame", 3, 2);
        Emulator.set("minigameValue", 3);
        popup(1);
        assertEquals(1, i("transitionMessage"));
        assertEquals(2, i("deathState"));
    }

    @Test
    public void messagePopupClosesWithOkAndInfoPointsShowTheirText() throws Exception {
        play(2);
        Emulator.call("handleCommand", 203, 1);
        popup(2);
        Emulator.frames(5);
        assertEquals(1, i("transitionMessage"));
        key(-6);
        assertEquals(-1, i("transitionMessage"));
        assertEquals(8, i("screenState"));
        // Once info points are on (event 200, 4), standing at one shows its text.
        Emulator.call("handleCommand", 200, 4);
        Object info = unit(2097175);
        int[] box = (int[]) Emulator.of(info, "bounds");
        Emulator.setOn(Emulator.get("player"), "posX", (box[0] + box[2]) / 2);
        Emulator.frames(2);
        assertEquals(((int[]) Emulator.of(info, "params"))[4], i("hintId"));
    }

    @Test
    public void cheatKeysFillHealthAndEndTheLevel() throws Exception {
        Object kong = play(3);
        Emulator.setOn(kong, "actorHealth", 10);
        key('7');
        assertEquals(10, i(kong, "actorHealth"));
        Emulator.set("cheatUnlocked", true);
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
        assertEquals(-2, i("continueLevel"));
        // OK on the game-complete popup goes back to the title.
        key(-6);
        int frames = 0;
        while (i("screenState") != 5) {
            Emulator.frame();
            assertTrue(++frames < 100);
        }
        Emulator.set("cheatUnlocked", false);
    }
}
