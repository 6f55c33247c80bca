import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, with the system
 * class loader so the tests see the game's static state, and presses keys as the phone does.
 */
public final class Phone {
    /**
     * Negative codes are the soft and arrow keys; digits, '#' and '*' are sent as their char
     * values.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the given screen state. */
    public static synchronized void start() {
        // The emulator is launched only once per JVM; later calls just wait for the main screen.
        if (!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Mid"});
        }
        waitFor("the title card", new Condition() {
            public boolean holds() {
                return Mid.mainScreen != null;
            }
        });
    }

    /** A key press and release, as the canvas receives them. */
    public static void press(int key) {
        Mid.canvas.keyPressed(key);
        Mid.canvas.keyReleased(key);
        // The pause gives the game thread time to handle the key before the next one.
        pause(150);
    }

    public static void waitFor(String what, Condition condition) {
        // Waits time out after 15 s and poll every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the main screen shows the given state and no fade runs. */
    public static void waitForScreen(final int state) {
        waitFor("screen " + state, new Condition() {
            public boolean holds() {
                // A screen counts as reached only once no fade is running.
                return Mid.mainScreen != null && MainScreen.screenState == state && !BackgroundEffects.isFading();
            }
        });
    }

    /** From a fresh start: English, no sound, main menu. */
    public static void toMainMenu() {
        // This expects the first-start screens: FIRE picks the first language, English, and the
        // right soft key turns sound off.
        start();
        waitForScreen(5);
        press(FIRE);
        waitForScreen(99);
        press(RIGHT_SOFT);
        waitForScreen(0);
    }

    /** Wrapped lines joined back with single spaces. */
    public static String text(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line is trimmed, so the padding of wrapped lines is dropped.
            b.append(i == 0 ? "" : " ").append(lines[i].trim());
        }
        return b.toString();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
