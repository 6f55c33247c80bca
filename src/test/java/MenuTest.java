/*
 * Walks each main-menu screen with key presses through Phone and checks the static state of
 * MainScreen and GameResources. The tests run in name order and share one MIDlet. As the tests use
 * them, carousel items 1 to 6 open screens 3, 4, 1, 2 and 6, and item 6 opens the exit prompt. g
 * ends the MIDlet, so it must stay last by name.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's screens, by keys alone; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Before
    public void onMainMenu() {
        if (Mid.mainScreen == null) {
            Phone.toMainMenu();
        }
        // after a failed test: close its dialog and go back
        MainScreen.pendingReset = MainScreen.pendingQuit = false;
        MainScreen.hideMessage();
        for (int i = 0; i < 3 && MainScreen.screenState != 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.pause(800);
        }
        Phone.waitForScreen(0);
    }

    /** Moves the carousel to the option and opens it. */
    private static void open(int option, int screen) {
        // The carousel wraps, so pressing RIGHT reaches any option from 0 to 6. There is no
        // timeout, so option must be in that range.
        while (MainScreen.selectedIndex[0] != option) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(screen);
    }

    /**
     * Trims each line and ends it with '|', so an empty line shows up as "||".
     */
    private static String lines() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < MainScreen.currentLines.length; i++) {
            b.append(MainScreen.currentLines[i].trim()).append('|');
        }
        return b.toString();
    }

    private static void back() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
    }

    @Test
    public void a_carouselWrapsBothWays() {
        // LEFT at item 0 wraps to 6, and the '6' key moves right from 6 back to 0. The '4' key
        // moves left, and RIGHT undoes it.
        MainScreen.selectedIndex[0] = 0;
        Phone.press(Phone.LEFT);
        assertEquals(6, MainScreen.selectedIndex[0]);
        Phone.press('6');
        assertEquals(0, MainScreen.selectedIndex[0]);
        Phone.press('4');
        Phone.press(Phone.RIGHT);
        assertEquals(0, MainScreen.selectedIndex[0]);
    }

    @Test
    public void b_scoresShowTotalsTopFiveAndTimeAndPage() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as "1:02:05". Zero entries are
        // left out of the top five, so there is no "3. " line. The best level of 2 matches
        // levelForScore(600), not the total of 900.
        MainScreen.totalScore = 900;
        MainScreen.topScores = new int[]{600, 300, 0, 0, 0};
        MainScreen.playTimeMs = 3725000L;
        open(1, 3);
        String text = lines();
        assertTrue(text, text.startsWith("Total score|900||Top five|1. 600|2. 300||Best level|2|"));
        assertFalse(text, text.contains("3. "));
        assertTrue(text, text.endsWith("Play time|1:02:05|"));
        // the text is longer than the box: paging moves by one line and stops at both ends
        assertTrue(MainScreen.textScrollable);
        // UP at the top keeps textTop at 0. Forty DOWN presses are more than enough to reach the
        // end, where the last visibleLines lines fill the box.
        Phone.press(Phone.UP);
        assertEquals(0, MainScreen.textTop);
        for (int i = 0; i < 40; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(MainScreen.currentLines.length, MainScreen.textEnd);
        assertEquals(MainScreen.textEnd - MainScreen.visibleLines, MainScreen.textTop);
        back();
    }

    @Test
    public void c_settingsCycleSoundSwitchLanguageAndResetStatistics() {
        open(2, 4);
        // Sound starts off, as Phone.toMainMenu leaves it. One FIRE turns it on with the label II,
        // and three more bring it back to off.
        Phone.press(Phone.FIRE);
        assertTrue(GameResources.soundOn);
        assertEquals("Sound: II", GameResources.getVolumeLabel());
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(GameResources.soundOn);
        assertEquals("Sound: off", GameResources.getVolumeLabel());

        // The language item toggles between index 0 and index 1, and the hints and labels change
        // at once.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameResources.languageIndex);
        assertEquals("Instellingen", MainScreen.screenHints[4]);
        assertEquals("Geluid: uit", GameResources.getVolumeLabel());
        Phone.press(Phone.FIRE);
        assertEquals(0, GameResources.languageIndex);
        assertEquals("Settings", MainScreen.screenHints[4]);

        // 42 marks the statistic. The right soft key (No) keeps it, while FIRE followed by the
        // left soft key (Yes) clears it and opens a notice that the left soft key closes.
        MainScreen.statPieces = 42;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(MainScreen.messageOpen && MainScreen.pendingReset);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainScreen.messageOpen);
        assertEquals(42, MainScreen.statPieces);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, MainScreen.statPieces);
        assertEquals("Scores and statistics cleared.", Phone.text(MainScreen.messageLines));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(MainScreen.messageOpen);

        // Leaving settings saves the options, so the 2 set before back() comes back from
        // loadOptions.
        GameResources.volumeIndex = 2;
        back();
        GameResources.volumeIndex = 0;
        Mid.resources.loadOptions();
        assertEquals(2, GameResources.volumeIndex);
    }

    @Test
    public void d_helpTopicShowsItsPageAndBackLeavesPageThenList() {
        // The help list has five topics. FIRE on the third opens its page, and the right soft key
        // returns to the list, screen 1, before the fourth topic is opened.
        open(3, 1);
        assertEquals(5, MainScreen.itemCounts[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(lines(), lines().startsWith("Each cleared cube scores"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, MainScreen.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(lines(), lines().startsWith("Purple bombs explode"));
        Phone.press(Phone.RIGHT_SOFT);
        back();
    }

    @Test
    public void e_aboutScrollsWhileDownIsHeld() throws Exception {
        open(4, 2);
        assertTrue(lines(), lines().contains("A block-swapping puzzle"));
        // scrollY is a private instance field, read from Mid.mainScreen by reflection.
        Field scrollY = MainScreen.class.getDeclaredField("scrollY");
        scrollY.setAccessible(true);
        assertEquals(0, scrollY.getInt(Mid.mainScreen));
        // keyPressed without keyReleased holds the key down for 400 ms.
        Mid.canvas.keyPressed(Phone.DOWN);
        Phone.pause(400);
        Mid.canvas.keyReleased(Phone.DOWN);
        int scrolled = scrollY.getInt(Mid.mainScreen);
        assertTrue("scrolled " + scrolled, scrolled < 0);
        // scrollY does not change after release. Holding UP for the same time brings it back to
        // exactly 0.
        Phone.pause(200);
        assertEquals(scrolled, scrollY.getInt(Mid.mainScreen));
        Mid.canvas.keyPressed(Phone.UP);
        Phone.pause(400);
        Mid.canvas.keyReleased(Phone.UP);
        assertEquals(0, scrollY.getInt(Mid.mainScreen));
        back();
    }

    @Test
    public void f_linkScreenNoReturnsToTheMenu() {
        open(5, 6);
        assertEquals("More games", MainScreen.screenHints[6]);
        assertTrue(lines(), lines().startsWith("Visit our website"));
        back();
    }

    @Test
    public void g_exitAsksAndYesEndsTheMidlet() {
        // FIRE on Exit opens a prompt while the screen state stays 0. No keeps the MIDlet running,
        // and FIRE then the left soft key (Yes) destroys it and stops the loop.
        open(6, 0);
        assertTrue(MainScreen.messageOpen && MainScreen.pendingQuit);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainScreen.messageOpen);
        assertFalse(Mid.destroyed);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Mid.destroyed);
        assertFalse(MainScreen.running);
    }
}
