import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {

    @Test
    public void firstStartWalksThroughLanguageAndSoundToTheMainMenu() {
        Phone.start();
        assertEquals(98, MainScreen.screenState);
        Phone.waitForScreen(5);
        assertEquals(2, GameResources.languageLabels.length);
        assertEquals("Nederlands", GameResources.languageLabels[1]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(99);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
        assertFalse(GameResources.soundOn);
        assertEquals("Play", GameResources.uiTexts[16]);
        assertEquals(7, MainScreen.itemCounts[0]);
        // the chosen language is saved, so a later start skips the language list
        assertNotNull(Mid.gameState.loadRecord("opt"));
        GameResources.languageIndex = -1;
        Mid.gameState.loadOptions();
        assertFalse(Mid.gameState.loadLanguages());
    }
}
