/*
 * Checks the MIDlet's first start and the font reader. The first test expects state 98 right after
 * Phone.start, followed by the language list and then the sound prompt. That holds only when this
 * class is the first to start the MIDlet in the JVM.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @Test
    public void firstStartWalksThroughLanguageAndSoundToTheMainMenu() {
        Phone.start();
        // Screen 5 is the language list, and FIRE there takes its first entry, English. The right
        // soft key at screen 99 leaves sound off, and the main menu shows seven items.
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
        assertNotNull(Mid.resources.loadRecord("opt"));
        // Clearing the index first means only the saved record can restore it before loadLanguages
        // runs.
        GameResources.languageIndex = -1;
        Mid.resources.loadOptions();
        assertFalse(Mid.resources.loadLanguages());
    }

    /**
     * Reads a private static GameResources field, so no instance is needed.
     */
    static Object font(String name) throws Exception {
        Field f = GameResources.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void fontReaderStepsOverFlaggedSetsAndCapsFontsMeasureLowerAsUpper() throws Exception {
        Phone.start();
        // Copies the whole /font resource byte by byte.
        InputStream in = StartupTest.class.getResourceAsStream("/font");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        byte[] font = out.toByteArray();
        // flag bit 4 on the first image set
        font[0] |= 4;
        // charWidths[2] has the same value after reading the edited font, so the flagged image set
        // was stepped over.
        byte width = ((byte[]) font("charWidths"))[2];
        GameResources.readFontData(new DataInputStream(new ByteArrayInputStream(font)));
        assertEquals(width, ((byte[]) font("charWidths"))[2]);
        // a caps-only kerning font: 'b' is measured as 'B', not as glyph 0
        ((boolean[]) font("capsFlags"))[0] = true;
        ((byte[]) font("charWidths"))[0] = -1;
        ((byte[][]) font("kerningTables"))[0] = new byte[]{4, 9};
        assertEquals(GameResources.measureText(0, "B"), GameResources.measureText(0, "b"));
        // Reload the real font, so later tests do not measure with the edited tables.
        Mid.resources.loadFont();
    }
}
