/*
 * Drives one game through the running MIDlet with key presses, and uses reflection on BlockGame's
 * private fields and methods to lay out boards and read results. The tests run in name order and
 * share the game that @Before starts. Tests f and g end that game, so @Before starts a new one
 * from the main menu for the next test. The board is a flat byte array of rows six cells wide,
 * with row r starting at index 6*r and row 0 at the bottom of the stack.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played through the real MIDlet, and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Reads a private BlockGame field from the current game, Mid.game.
     */
    static Object get(String name) throws Exception {
        Field f = BlockGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Mid.game);
    }

    /**
     * setInt fails with an exception unless the field takes an int.
     */
    static void set(String name, int value) throws Exception {
        Field f = BlockGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(Mid.game, value);
    }

    /**
     * Invokes a private no-argument method on the test thread, not on the game loop's thread.
     */
    static void call(String name) throws Exception {
        Method m = BlockGame.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Mid.game);
    }

    static byte[] cells() throws Exception {
        return (byte[]) get("cells");
    }

    /**
     * The score is element 0 of the stats array.
     */
    static int score() throws Exception {
        return ((int[]) get("stats"))[0];
    }

    /** Empties the board, with a full row 0 of the given codes below the rest. */
    static void board(int[] row0, int[][] rows) throws Exception {
        // The whole rewrite holds BlockGame.syncLock. Entry r of rows fills board row r+1, and
        // every cell not given stays 0.
        synchronized (BlockGame.syncLock) {
            byte[] cells = cells();
            for (int i = 0; i < cells.length; i++) {
                cells[i] = 0;
            }
            // row0 and each row must have at least six entries, or the copy throws
            // ArrayIndexOutOfBoundsException.
            for (int c = 0; c < 6; c++) {
                cells[c] = (byte) row0[c];
            }
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < 6; c++) {
                    cells[6 * (r + 1) + c] = (byte) rows[r][c];
                }
            }
            set("scrollOffset", 0);
        }
    }

    /** From the main menu: Play; the first-run prompt's No plays a game. */
    static void play() {
        // Carousel item 0 is Play.
        MainScreen.selectedIndex[0] = 0;
        Phone.press(Phone.FIRE);
        // On a first run, FIRE opens a prompt with pendingStart set instead of starting a game.
        // Its right soft key plays the game and clears firstRun.
        if (Mid.firstRun) {
            assertTrue(MainScreen.messageOpen && MainScreen.pendingStart);
            Phone.press(Phone.RIGHT_SOFT);
            assertFalse(Mid.firstRun);
        }
        // Returns only once the countdown is over and phase is 1, so that later keys act on the
        // board.
        Phone.waitFor("the game", new Phone.Condition() {
            public boolean holds() {
                return Mid.game != null && BlockGame.phase == 1 && !Mid.game.countdownActive;
            }
        });
    }

    @Before
    public void inGame() {
        // Boot the MIDlet only when nothing is running yet. A JVM where another class already
        // started it reuses that instance.
        if (Mid.mainScreen == null && Mid.game == null) {
            Phone.toMainMenu();
        }
        // After f or g has ended the game, start a fresh one from the main menu.
        if (Mid.game == null) {
            Phone.waitForScreen(0);
            play();
        }
        // Several tests set renderPending, so every test starts with it cleared.
        BlockGame.renderPending = false;
    }

    @Test
    public void a_swapLinesUpThreeThatClearAndScore() throws Exception {
        // Test a runs first, so the game is still on level 1.
        assertEquals(1, Mid.game.level);
        assertEquals(300, Mid.game.nextLevelScore);
        // Row 1 holds 1,2,1,1,3,4. With the cursor at column 0, FIRE turns it into 2,1,1,1,3,4,
        // and the three 1s at indices 7..9 clear for 30 points.
        board(new int[]{2, 3, 4, 5, 2, 3}, new int[][]{{1, 2, 1, 1, 3, 4}});
        set("cursorCol", 0);
        set("cursorRow", 1);
        int before = score();
        Phone.press(Phone.FIRE);
        // This wait works only while the score starts at 0, which is true of the first test.
        Phone.waitFor("the clear to score", new Phone.Condition() {
            public boolean holds() {
                try {
                    return score() > 0;
                } catch (Exception e) {
                    // holds() cannot throw checked reflection exceptions, so they are wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(before + 30, score());
        byte[] cells = cells();
        assertEquals(2, cells[6]);
        assertEquals(0, cells[7]);
        assertEquals(0, cells[9]);
    }

    @Test
    public void b_matchesRunBothWaysAndASharedCellScoresOnce() throws Exception {
        BlockGame.renderPending = true;
        // column 0 rows 1..3 and row 3 columns 0..2: five cells, one of them in both runs
        board(new int[]{2, 3, 4, 5, 2, 3}, new int[][]{{1, 2, 3, 4, 5, 2}, {1, 3, 4, 5, 2, 3}, {1, 1, 1, 2, 3, 4}});
        // Column 0 rows 1..3 are cells 6, 12 and 18. Row 3 columns 0..2 are cells 18, 19 and 20.
        // That makes five distinct cells, so pieceTotal grows by 5 and not 6.
        int pieces = BlockGame.pieceTotal;
        call("checkMatches");
        assertEquals(pieces + 5, BlockGame.pieceTotal);
        byte[] timers = (byte[]) get("clearTimers");
        assertEquals(1, timers[6]);
        assertEquals(1, timers[12]);
        assertEquals(1, timers[20]);
        assertEquals(0, timers[7]);
        assertEquals(0, timers[21]);
    }

    @Test
    public void c_newRowsHoldNoReadyMadePairs() throws Exception {
        BlockGame.renderPending = true;
        // Repeats 30 times to cover many generated rows. Each pass checks that no new cell in row
        // 0 equals the cell above it or the cell to its left.
        for (int n = 0; n < 30; n++) {
            board(new int[]{1, 2, 3, 4, 5, 1}, new int[][]{{2, 3, 4, 5, 1, 2}});
            call("addRow");
            byte[] cells = cells();
            for (int c = 0; c < 6; c++) {
                assertTrue(cells[c] != cells[c + 6]);
                assertTrue(c == 0 || cells[c] != cells[c - 1]);
            }
        }
    }

    @Test
    public void d_levelThresholdsAgreeWithTick() throws Exception {
        // Each level starts at its threshold: 300 gives level 2, 850 gives level 3 and 1650 gives
        // level 4.
        assertEquals(1, BlockGame.levelForScore(299));
        assertEquals(2, BlockGame.levelForScore(300));
        assertEquals(2, BlockGame.levelForScore(849));
        assertEquals(3, BlockGame.levelForScore(850));
        assertEquals(4, BlockGame.levelForScore(1650));
        BlockGame.renderPending = true;
        ((int[]) get("stats"))[0] = 850;
        // One tick at a score of 850 moves to level 3, sets the next threshold to 1650 and sets
        // pace to 290. The score is then put back to 0 for later tests.
        call("tick");
        assertEquals(BlockGame.levelForScore(850), Mid.game.level);
        assertEquals(1650, Mid.game.nextLevelScore);
        assertEquals(290, Mid.game.pace);
        ((int[]) get("stats"))[0] = 0;
    }

    @Test
    public void e_pauseMenuChoicesAndHidingPauses() throws Exception {
        // Pause menu order, as these presses show: item 0 resumes, item 1 toggles sound, item 2
        // asks about the tutorial and item 3 quits.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(BlockGame.paused);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameResources.soundOn);
        assertTrue(BlockGame.paused);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(MainScreen.messageOpen);
        assertEquals("End this game and play the tutorial?", Phone.text(MainScreen.messageLines));
        // The right soft key answers no, so the game stays paused and no tutorial starts.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainScreen.messageOpen);
        assertTrue(BlockGame.paused);
        assertFalse(BlockGame.bonusMode);
        Phone.press(Phone.FIRE);
        assertFalse(BlockGame.paused);

        // pauseApp pauses the game, and startApp does not resume it; only FIRE in the menu does.
        Mid.instance.pauseApp();
        assertTrue(BlockGame.paused);
        Mid.instance.startApp();
        Phone.pause(300);
        assertTrue(BlockGame.paused);
        Phone.press(Phone.FIRE);
        assertFalse(BlockGame.paused);
        // the clock moves on once the game loop runs again
        Object clock = get("elapsedMs");
        Phone.pause(500);
        assertNotEquals(clock, get("elapsedMs"));
    }

    @Test
    public void f_fullStackEndsTheGameAndSavesTheTable() throws Exception {
        // Alternating 1s and 2s make a checkerboard with no run of three, so nothing clears.
        // Eleven rows above row 0 fill the stack.
        int[][] rows = new int[11][6];
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 6; c++) {
                rows[r][c] = 1 + (r + c) % 2;
            }
        }
        Mid.game.pace = 20;
        board(new int[]{3, 4, 3, 4, 3, 4}, rows);
        Phone.waitFor("game over", new Phone.Condition() {
            public boolean holds() {
                return MainScreen.messageOpen && MainScreen.extraFlag;
            }
        });
        assertEquals("Game over", MainScreen.messageTitle);
        int scored = score();
        // The score reached the top of the table. Overwriting that entry and reloading the options
        // proves it was saved.
        assertEquals(scored, MainScreen.topScores[0]);
        MainScreen.topScores[0] = -1;
        Mid.resources.loadOptions();
        assertEquals(scored, MainScreen.topScores[0]);
        // the right soft key fades back to the main menu, whose scores show the game
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
        assertNull(Mid.game);
        MainScreen.selectedIndex[0] = 1;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
        assertEquals("1. " + scored, MainScreen.currentLines[4].trim());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(0);
    }

    @Test
    public void g_quitFromThePauseMenuKeepsTheScoreAndReturnsToTheMenu() throws Exception {
        // Playing 1200 ms before quitting with item 3 and its left soft key answer must add to
        // playTimeMs.
        long played = MainScreen.playTimeMs;
        Phone.pause(1200);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(MainScreen.messageOpen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(0);
        assertNull(Mid.game);
        assertTrue(MainScreen.playTimeMs > played);
    }

    /** A pixel near the corner of a cube drawn from the sheet, where the overlay frame is clear. */
    static int cubePixel(int frame) {
        // Draws one cube into a new cellSize-square image and samples the pixel at (size/5,
        // size/5).
        int size = BlockGame.cellSize;
        Image image = Image.createImage(size, size);
        MainScreen.drawCubeSlice(image.getGraphics(), 0, 0, frame);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, size / 5, size / 5, 1, 1);
        return pixel[0];
    }

    @Test
    public void h_blastsSparePiecesAndSpecialBlocksDraw() throws Exception {
        BlockGame.renderPending = true;
        // row 1: a code-7 block beside a piece cell, then three bombs; a plain cube above the 7
        board(new int[]{2, 3, 4, 5, 2, 3}, new int[][]{{7, 11, 1, 6, 6, 6}, {4, 0, 0, 0, 0, 0}});
        byte[] timers = (byte[]) get("clearTimers");
        // Arms clear timers on the code-7 cell (6) and the three bombs (9..11). One tick later the
        // cube above the 7 (cell 12) is gone, while the code-11 cell at 7 remains.
        timers[6] = timers[9] = timers[10] = timers[11] = 30;
        call("tick");
        assertEquals(0, cells()[12]);
        assertEquals(11, cells()[7]);
        // the explosion and the bombs it queued draw, as the canvas draws them
        BackgroundEffects.advanceParticles();
        // Draws onto an off-screen 240x320 image. The test passes as long as drawing does not
        // throw.
        BackgroundEffects.drawEffects(Image.createImage(240, 320).getGraphics());
        // a colour-clearing cube shows its colour's cube under the overlay frame
        assertEquals(cubePixel(1), cubePixel(0x20 | 1));
        assertTrue(cubePixel(1) != cubePixel(2));
    }
}
