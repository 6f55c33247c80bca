import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Run by DemoTest in its own JVM, with the demo /lang of src/test/demo ahead of the game's; that
 * /lang also lists a language, de, that has no text file.
 */
public class DemoVariant {

    /**
     * The cheat sequence #55* ends level 1; in the demo this closes the game and opens screen 7 in
     * its place.
     */
    static void playToLevelTwo() {
        GameTest.play();
        TutorialTest.keys("#55*");
        Phone.waitForScreen(7);
        assertNull(Mid.game);
        assertEquals("The demo ends after level 2. Get the full game?", GameResources.demoMessage);
        assertTrue(MainScreen.currentLines[0].startsWith("The demo ends"));
    }

    @Test
    public void playStopsAfterLevelTwoAndTheDemoScreenOffersTheFullGame() {
        Phone.toMainMenu();
        assertTrue(GameResources.demoMode);
        // de has no text file, so only the two languages that do have one are offered.
        assertArrayEquals(new String[]{"English", "Nederlands"}, GameResources.languageLabels);
        assertEquals("http://localhost:8080/full", GameResources.demoUrl);
        playToLevelTwo();
        // The right soft key goes back to the main menu and keeps the MIDlet running, so the demo
        // can be played again; the left one ends it.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
        assertFalse(Mid.destroyed);
        playToLevelTwo();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Mid.destroyed);
    }
}
