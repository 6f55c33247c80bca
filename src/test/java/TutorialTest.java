/*
 * Tests the tutorial run from the help list, the tutorial script parser, the saved options record
 * and the cheat key sequences. All of it happens in the one shared MIDlet, and the tests run in
 * name order. @Before boots only when neither a menu nor a game exists. Test d ends with a game
 * still running at level 2.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scripted tutorial, its event parser, the saved options and the cheat keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @Before
    public void started() {
        if (Mid.mainScreen == null && Mid.game == null) {
            Phone.toMainMenu();
        }
    }

    static int score() throws Exception {
        Field f = BlockGame.class.getDeclaredField("stats");
        f.setAccessible(true);
        return ((int[]) f.get(Mid.game))[0];
    }

    /**
     * Waits until a message is open in state 1 while the game is waiting. It returns the wrapped
     * lines joined with single spaces.
     */
    static String waitForMessage() {
        Phone.waitFor("a tutorial message", new Phone.Condition() {
            public boolean holds() {
                return MainScreen.messageOpen && MainScreen.messageState == 1 && BlockGame.waiting;
            }
        });
        return Phone.text(MainScreen.messageLines);
    }

    @Test
    public void a_tutorialFromHelpPlaysItsScriptAndReturnsToHelp() throws Exception {
        Phone.waitForScreen(0);
        // Item 3 opens the help list. FIRE on its first entry starts the tutorial, whose seven
        // messages match menuTexts[0..6], each closed with the left soft key. The score is 30 by
        // the fourth message and 60 at the end.
        MainScreen.selectedIndex[0] = 3;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(1);
        Phone.press(Phone.FIRE);
        for (int m = 0; m < 7; m++) {
            assertEquals(GameResources.menuTexts[m], waitForMessage());
            assertTrue(BlockGame.bonusMode);
            if (m == 3) {
                assertEquals(30, score());
            }
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(60, score());
        assertEquals(GameResources.helpTexts[25], waitForMessage());
        // The right soft key on the closing message returns to the help list with the game gone.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(1);
        assertNull(Mid.game);
        assertFalse(BlockGame.bonusMode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
    }

    @Test
    public void b_eventParserReadsTypesQuotesCommentsDefaultsAndTrailingSpaces() {
        Vector events = new Vector();
        // Script 9 yields nine events. Event 0 is type 0 with menuTexts[1] and duration 10, events
        // 1 and 2 are type 1 with positions, event 5 is type 5 with a six-cell row, and the last
        // is type -1. Two messages are counted.
        TutorialEvent.loadEvents(9, events);
        assertEquals(9, events.size());
        TutorialEvent te = (TutorialEvent) events.elementAt(0);
        assertEquals(0, te.type);
        assertEquals(GameResources.menuTexts[1], te.message);
        assertEquals(10, te.duration);
        TutorialEvent mo = (TutorialEvent) events.elementAt(1);
        assertEquals(1, mo.type);
        assertFalse(mo.directional);
        assertEquals(3, mo.posX);
        assertEquals(4, mo.posY);
        TutorialEvent left = (TutorialEvent) events.elementAt(2);
        assertTrue(left.directional);
        assertEquals(-1, left.posX);
        assertEquals(0, left.posY);
        assertEquals(25, ((TutorialEvent) events.elementAt(3)).duration);
        assertEquals(2, ((TutorialEvent) events.elementAt(4)).posX);
        TutorialEvent gr = (TutorialEvent) events.elementAt(5);
        assertEquals(5, gr.type);
        assertArrayEquals(new byte[]{5, 4, 2, 3, 4, 5}, gr.newRow);
        assertEquals(2, ((TutorialEvent) events.elementAt(6)).type);
        assertEquals(-1, ((TutorialEvent) events.elementAt(8)).type);
        assertEquals(2, TutorialEvent.loadedMessages);
        // a missing script leaves the list as it was
        TutorialEvent.loadEvents(8, events);
        assertEquals(9, events.size());
    }

    @Test
    public void c_optionsRecordRoundTrips() {
        // Every saved field is set to a non-default value, saved, zeroed, then reloaded. Language
        // 0 is restored afterwards so later tests read English text.
        GameResources.volumeIndex = 2;
        GameResources.languageIndex = 1;
        MainScreen.topScores = new int[]{900, 400, 100, 0, 0};
        MainScreen.totalScore = 1400;
        MainScreen.statPieces = 140;
        MainScreen.statRows = 90;
        MainScreen.statCombos = 3;
        MainScreen.playTimeMs = 123456L;
        Mid.firstRun = false;
        Mid.resources.saveOptions();
        GameResources.volumeIndex = 0;
        GameResources.languageIndex = 0;
        MainScreen.topScores = new int[5];
        MainScreen.totalScore = MainScreen.statPieces = MainScreen.statRows = MainScreen.statCombos = 0;
        MainScreen.playTimeMs = 0L;
        Mid.firstRun = true;
        Mid.resources.loadOptions();
        assertEquals(2, GameResources.volumeIndex);
        assertEquals(1, GameResources.languageIndex);
        assertArrayEquals(new int[]{900, 400, 100, 0, 0}, MainScreen.topScores);
        assertEquals(1400, MainScreen.totalScore);
        assertEquals(140, MainScreen.statPieces);
        assertEquals(90, MainScreen.statRows);
        assertEquals(3, MainScreen.statCombos);
        assertEquals(123456L, MainScreen.playTimeMs);
        assertFalse(Mid.firstRun);
        GameResources.languageIndex = 0;
    }

    /**
     * Each character's code is sent as the key code.
     */
    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Phone.press(keys.charAt(i));
        }
    }

    @Test
    public void d_cheatCodesReachTheirMembers() throws Exception {
        Phone.waitForScreen(0);
        GameTest.play();
        assertEquals(1, Mid.game.level);
        // "#55*" raises the game to level 2.
        keys("#55*");
        Phone.waitFor("the next level", new Phone.Condition() {
            public boolean holds() {
                return Mid.game.level == 2;
            }
        });
        BlockGame.renderPending = true;
        // The board has seven rows. After "#56*" the old rows 5 and 6, which begin with 1 and 2,
        // drop to rows 0 and 1, and row 2 is empty.
        GameTest.board(new int[]{1, 2, 3, 4, 5, 1}, new int[][]{{2, 3, 4, 5, 1, 2}, {3, 4, 5, 1, 2, 3}, {4, 5, 1, 2, 3, 4},
            {5, 1, 2, 3, 4, 5}, {1, 2, 3, 4, 5, 1}, {2, 3, 4, 5, 1, 2}});
        // 56 drops the lowest five rows
        keys("#56*");
        assertEquals(1, GameTest.cells()[0]);
        assertEquals(2, GameTest.cells()[6]);
        assertEquals(0, GameTest.cells()[12]);
        // "#88*" deletes the opt record, and "#57*" writes it again.
        keys("#88*");
        assertNull(Mid.resources.loadRecord("opt"));
        keys("#57*");
        assertNotNull(Mid.resources.loadRecord("opt"));
        // any other key ends a sequence, and that key is not taken by it
        keys("#5");
        // The left soft key ends "#5" and still pauses the game. The '5' that follows then resumes
        // it.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(BlockGame.paused);
        Phone.press('5');
        assertFalse(BlockGame.paused);
        // a third digit ends a sequence too, and reaches the game
        Phone.press(Phone.LEFT_SOFT);
        // The third '5' ends "#55" and reaches the game, resuming it.
        keys("#555");
        assertFalse(BlockGame.paused);
        // Clear renderPending again before other tests run.
        BlockGame.renderPending = false;
    }
}
