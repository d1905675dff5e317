/*
 * Drives the game's front end through the Emulator harness with key codes and direct field writes,
 * then asserts the screen state, menu id and cursor item the game holds after each press. The game
 * is booted once in start, which records the state and menu it booted into. reset puts the shared
 * fields back before every test, because all tests run against that one booted game. Helpers build
 * the main menu or the pause menu directly, read the id under the cursor, and send a press without
 * a later frame where that press leaves the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front end: sound prompt, main menu and its items, pages, more games, exit, pause menu, cheat. */
public class MenusTest {
    /**
     * Negative codes are the direction, fire and soft keys; digit and symbol keys are passed as
     * their character codes, such as '8' or '*'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Both values are captured in start, before any test changes the game, so the sound-prompt
     * test sees the boot result whatever order the tests run in.
     */
    private static int bootState;
    private static int bootMenu;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.boot();
        bootState = Emulator.getInt("screenState");
        bootMenu = Emulator.getInt("currentMenu");
    }

    @Before
    public void reset() throws Exception {
        // Clearing cooldown lets the next press through. continueLevel -1 hides the Continue item:
        // 6 items without it, 7 with level 3 saved. highestLevel 0 makes New Game start level 0 at
        // once instead of opening the level list.
        Emulator.set("painting", false);
        Emulator.set("cooldown", 0);
        Emulator.set("transitionMessage", -1);
        Emulator.set("highestLevel", 0);
        Emulator.set("continueLevel", -1);
        Emulator.set("soundEnabled", true);
    }

    /** The main menu as startNewGame leaves it once the menu background is loaded. */
    private static void mainMenu() throws Exception {
        Emulator.call("startNewGame");
        // Setting state 5 skips the wait for the menu background, and clearing cooldown keeps the
        // first press from being swallowed.
        Emulator.set("screenState", 5);
        Emulator.set("cooldown", 0);
        assertEquals(5, Emulator.getInt("screenState"));
        assertEquals(0, menu());
    }

    private static int menu() throws Exception {
        return Emulator.getInt("currentMenu");
    }

    private static int item() throws Exception {
        // Only the low 16 bits of an entry are compared, so the ids used in the tests (2 for the
        // first main item, 6 for the last) are those low halves.
        return ((int[]) Emulator.get("menuItems"))[Emulator.getInt("menuCursor")] & 0xffff;
    }

    /** Moves the main menu's cursor down to the item. */
    private static void select(int wanted) throws Exception {
        // The cursor wraps (UP from the first item reaches the last), so an id that is not on the
        // menu would loop forever; the assertion fails after eight presses instead.
        for (int i = 0; item() != wanted; i++) {
            assertTrue(i < 8);
            Emulator.press(DOWN);
        }
    }

    /** A press whose frame leaves for a state of another issue (loading, play): no frame after it. */
    private static void tap(int code) throws Exception {
        // The release follows a single frame with no further frame, so the state that frame
        // entered is asserted before any of its own updates run.
        Emulator.callOn(Emulator.canvas(), "keyPressed", code);
        Emulator.frame();
        Emulator.callOn(Emulator.canvas(), "keyReleased", code);
    }

    private static int stackTop(String stack) throws Exception {
        // stateStackTop is -1 when the stack is empty, and indexing with it throws, so call this
        // only after something has been pushed.
        return ((int[]) Emulator.get(stack))[Emulator.getInt("stateStackTop")];
    }

    @Test
    public void bootAsksForSoundAndTheAnswerLoadsTheTitleThenTheMainMenu() throws Exception {
        // Boot leaves the screen in state 5 with menu 5, the sound prompt.
        assertEquals(5, bootState);
        assertEquals(5, bootMenu);
        Emulator.set("screenState", 5);
        Emulator.call("enterMenu", 5, 1);
        // LEFT_SOFT answers the prompt: sound goes off, the screen moves to state 6,
        // playAfterLoading is false and nothing is pushed on the state stack.
        tap(LEFT_SOFT);
        assertFalse((Boolean) Emulator.get("soundEnabled"));
        assertEquals(6, Emulator.getInt("screenState"));
        assertFalse((Boolean) Emulator.get("playAfterLoading"));
        assertEquals(-1, Emulator.getInt("stateStackTop"));
        assertEquals(0, menu());
        Emulator.set("screenState", 5);
        Emulator.call("enterMenu", 5, 1);
        // This press comes with no cooldown reset after the previous tap, and it leaves the screen
        // at 5. The press after cooldown is cleared is the one that answers, turning sound on.
        tap(RIGHT_SOFT);
        assertEquals(5, Emulator.getInt("screenState"));
        Emulator.set("cooldown", 0);
        tap(RIGHT_SOFT);
        assertTrue((Boolean) Emulator.get("soundEnabled"));
        assertEquals(6, Emulator.getInt("screenState"));
        // Loading (play issue) ends in applyFlags(0x20) with the level's scripts; an empty script 0
        // stands in for them, and cutsceneBarStep 12 keeps runScript (script issue) out of the backdrop.
        Emulator.set("scriptBytes", new byte[] {0, 0, 0});
        // This flag ends loading in the main menu: state 5, menu 0, empty stack.
        Emulator.call("applyFlags", 0x20);
        Emulator.set("cutsceneBarStep", 12);
        assertEquals(5, Emulator.getInt("screenState"));
        assertEquals(0, menu());
        assertEquals(-1, Emulator.getInt("stateStackTop"));
        Emulator.set("cooldown", 0);
        Emulator.frames(17);
        // DOWN steps from the first item, id 2, to id 3.
        Emulator.press(DOWN);
        assertEquals(2, item());
        Emulator.press(DOWN);
        assertEquals(3, item());
        Emulator.set("menuBackdropLoaded", false);
    }

    @Test
    public void upAndDownMoveOverTheVisibleItemsAndTheSoftKeySelects() throws Exception {
        mainMenu();
        assertEquals(2, item());
        // UP wraps from id 2 to the last id, 6, and DOWN brings it back. '8' then moves down to 3
        // and '2' moves back, while LEFT followed by RIGHT leaves the cursor on 2.
        Emulator.press(UP);
        assertEquals(6, item());
        Emulator.press(DOWN);
        Emulator.press('8');
        assertEquals(3, item());
        Emulator.press('2');
        Emulator.press(LEFT);
        Emulator.press(RIGHT);
        assertEquals(2, item());
        select(4);
        // RIGHT_SOFT selects just as FIRE does: on item 4 it opens state 11, the same page state
        // the help test reaches with FIRE.
        Emulator.press(RIGHT_SOFT);
        assertEquals(11, Emulator.getInt("screenState"));
    }

    @Test
    public void continueIsShownOnlyWithASavedLevelAndStartsIt() throws Exception {
        mainMenu();
        assertEquals(6, Emulator.getInt("menuItemCount"));
        Emulator.set("continueLevel", 3);
        mainMenu();
        assertEquals(7, Emulator.getInt("menuItemCount"));
        assertEquals(1, item());
        // FIRE on Continue, the first item (id 1), loads the saved level 3. It resets
        // checkpointLevel to -1 and sets playAfterLoading.
        tap(FIRE);
        assertEquals(6, Emulator.getInt("screenState"));
        assertEquals(3, Emulator.getInt("levelIndex"));
        assertEquals(-1, Emulator.getInt("checkpointLevel"));
        assertTrue((Boolean) Emulator.get("playAfterLoading"));
    }

    @Test
    public void newGameStartsLevelZeroOrOpensTheReachedLevels() throws Exception {
        mainMenu();
        // levelIndex 5 is set first so the assertion proves New Game resets it to 0 when
        // highestLevel is 0.
        Emulator.set("levelIndex", 5);
        tap(FIRE);
        assertEquals(6, Emulator.getInt("screenState"));
        assertEquals(0, Emulator.getInt("levelIndex"));
        Emulator.set("highestLevel", 2);
        mainMenu();
        // With highestLevel 2, FIRE opens menu 1 with three items, and UP wraps to id 9. LEFT_SOFT
        // returns to menu 0 with the cursor on New Game. FIRE, DOWN and RIGHT_SOFT then start the
        // second entry, level 1.
        Emulator.press(FIRE);
        assertEquals(1, menu());
        assertEquals(3, Emulator.getInt("menuItemCount"));
        Emulator.press(UP);
        assertEquals(9, item());
        Emulator.press(LEFT_SOFT);
        assertEquals(0, menu());
        assertEquals(2, item());
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        tap(RIGHT_SOFT);
        assertEquals(6, Emulator.getInt("screenState"));
        assertEquals(1, Emulator.getInt("levelIndex"));
    }

    @Test
    public void soundItemSwitchesTheMusic() throws Exception {
        mainMenu();
        select(14);
        Emulator.press(FIRE);
        assertFalse((Boolean) Emulator.get("soundEnabled"));
        assertNull(Emulator.get("musicPlayer"));
        Emulator.press(FIRE);
        assertTrue((Boolean) Emulator.get("soundEnabled"));
        // Sound is on again at this point, so stopSound leaves no music running into the next
        // test.
        Emulator.call("stopSound");
    }

    @Test
    public void helpAndAboutPagesTurnAndReturnToTheMenu() throws Exception {
        mainMenu();
        select(4);
        Emulator.press(FIRE);
        assertEquals(11, Emulator.getInt("screenState"));
        // RIGHT and '6' each turn one page forward, from 0 to 2. '4' and LEFT turn back to 0, and
        // a further LEFT on the first page returns to the menu with the cursor still on item 4.
        Emulator.press(RIGHT);
        Emulator.press('6');
        assertEquals(2, Emulator.getInt("textPageIndex"));
        Emulator.press('4');
        Emulator.press(LEFT);
        Emulator.press(LEFT);
        assertEquals(5, Emulator.getInt("screenState"));
        assertEquals(4, item());
        select(5);
        Emulator.press(FIRE);
        assertEquals(10, Emulator.getInt("screenState"));
        // Twelve RIGHT_SOFT presses run past the last page of state 10 back to the menu. FIRE
        // reopens the pages and LEFT_SOFT leaves them at once, keeping item 5.
        for (int page = 0; page < 12; page++) {
            Emulator.press(RIGHT_SOFT);
        }
        assertEquals(5, Emulator.getInt("screenState"));
        Emulator.press(FIRE);
        Emulator.press(LEFT_SOFT);
        assertEquals(5, Emulator.getInt("screenState"));
        assertEquals(5, item());
    }

    @Test
    public void moreGamesHandsTheJadUrlToTheLauncher() throws Exception {
        mainMenu();
        // The static launchUrl is cleared so the final check sees only what this test hands over.
        Emulator.type("UrlLauncher").getField("launchUrl").set(null, null);
        select(3);
        Emulator.press(FIRE);
        assertEquals(13, Emulator.getInt("screenState"));
        // Backing out of state 13 launches nothing.
        Emulator.press(LEFT_SOFT);
        assertEquals(5, Emulator.getInt("screenState"));
        assertNull(Emulator.type("UrlLauncher").getField("launchUrl").get(null));
        // FIRE reopens state 13 and a second FIRE passes the address to UrlLauncher while the
        // screen returns to 5.
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertEquals(5, Emulator.getInt("screenState"));
        assertEquals("http://www.example.com/games", Emulator.type("UrlLauncher").getField("launchUrl").get(null));
    }

    @Test
    public void exitAsksNoReturnsAndYesEndsTheLoop() throws Exception {
        mainMenu();
        select(6);
        // FIRE on item 6 opens confirmation menu 4, where FIRE changes nothing. LEFT_SOFT answers
        // no and returns to item 6. After reopening, RIGHT_SOFT answers yes and the screen drops
        // to state 0.
        Emulator.press(FIRE);
        assertEquals(4, menu());
        Emulator.press(FIRE);
        assertEquals(4, menu());
        Emulator.press(LEFT_SOFT);
        assertEquals(0, menu());
        assertEquals(6, item());
        assertEquals(5, Emulator.getInt("screenState"));
        Emulator.press(FIRE);
        tap(RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("screenState"));
    }

    /** The pause menu over a level; the world is drawn by code of the play issue, so frames start after it. */
    private static void pause() throws Exception {
        mainMenu();
        Emulator.set("screenState", 8);
        Emulator.set("deathState", 0);
        Emulator.call("hideNotify");
        // With play state 8 and deathState 0, hideNotify pauses: the screen goes to state 9 with
        // menu 3, and 8 is pushed on stackedGameStates for resuming.
        assertEquals(9, Emulator.getInt("screenState"));
        assertEquals(3, menu());
        assertEquals(8, stackTop("stackedGameStates"));
        Emulator.set("cooldown", 0);
        Emulator.set("scriptRunning", true);
    }

    @Test
    public void pauseMenuResumesQuitsWithConfirmationAndExits() throws Exception {
        pause();
        // DOWN reaches id 14 and FIRE turns sound off. UP then RIGHT_SOFT resumes, popping back to
        // state 8 and emptying the stack.
        Emulator.press(DOWN);
        assertEquals(14, item());
        Emulator.press(FIRE);
        assertFalse((Boolean) Emulator.get("soundEnabled"));
        Emulator.press(UP);
        tap(RIGHT_SOFT);
        assertEquals(8, Emulator.getInt("screenState"));
        assertEquals(-1, Emulator.getInt("stateStackTop"));
        pause();
        tap(LEFT_SOFT);
        assertEquals(8, Emulator.getInt("screenState"));
        pause();
        // menuCursor is set to an index directly. Index 5 opens menu 6, and LEFT_SOFT there
        // returns to menu 3 on id 18. FIRE then RIGHT_SOFT confirm, loading state 6 with
        // playAfterLoading false and an empty stack.
        Emulator.set("menuCursor", 5);
        Emulator.press(FIRE);
        assertEquals(6, menu());
        Emulator.press(LEFT_SOFT);
        assertEquals(3, menu());
        assertEquals(18, item());
        Emulator.press(FIRE);
        tap(RIGHT_SOFT);
        assertEquals(6, Emulator.getInt("screenState"));
        assertFalse((Boolean) Emulator.get("playAfterLoading"));
        assertEquals(-1, Emulator.getInt("stateStackTop"));
        pause();
        Emulator.set("menuCursor", 3);
        Emulator.press(FIRE);
        // Pages opened from pause return to pause state 9 on LEFT_SOFT, not to the main menu.
        // Index 6 opens confirmation menu 4, and LEFT_SOFT leaves it for menu 3.
        assertEquals(11, Emulator.getInt("screenState"));
        Emulator.press(LEFT_SOFT);
        assertEquals(9, Emulator.getInt("screenState"));
        Emulator.set("menuCursor", 6);
        Emulator.press(FIRE);
        assertEquals(4, menu());
        Emulator.press(LEFT_SOFT);
        assertEquals(3, menu());
    }

    @Test
    public void cheatCodeUnlocksEveryLevelAndAWrongKeyStartsItOver() throws Exception {
        mainMenu();
        int[] code = {'*', '#', '1', '9', '8', '3', '2', '7', '#'};
        for (int i = 0; i < 4; i++) {
            Emulator.press(code[i]);
        }
        // After four correct keys, '0' is not the fifth key of the code, so cheatIndex drops back
        // to 0.
        Emulator.press('0');
        assertEquals(0, Emulator.getInt("cheatIndex"));
        // The full nine-key run sets cheatUnlocked, raises highestLevel to 6 and queues transition
        // message 24 with type 4.
        Emulator.set("cooldown", 0);
        for (int i = 0; i < code.length; i++) {
            Emulator.press(code[i]);
        }
        assertTrue((Boolean) Emulator.get("cheatUnlocked"));
        assertEquals(6, Emulator.getInt("highestLevel"));
        assertEquals(24, Emulator.getInt("transitionMessage"));
        assertEquals(4, Emulator.getInt("transitionType"));
    }
}
