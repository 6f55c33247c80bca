import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas: paints the current screen and forwards key events to it.
 */
public final class GameView extends GameCanvas {
    // FIELDS //
	/**The graphics to draw everything with */
	public static Graphics graphics = null;

    public static int screenWidth;
    public static int screenHeight;

    /** 0 = nothing to paint, 1 = Mid.game, 2 = Mid.mainScreen. */
    private static int mode = 0;

    /** Counts painted frames. */
    private int paintCount = 0;
    /** Counts painted frames. */
    private int renderCount = 0;

    /** Cleared after each painted frame. */
    public static boolean painting = false;

	/** Keys pressed.
		When this value is zero, no key is pressed. */
    public static int keyState = 0;

	/** True while the canvas is shown. */
    public static boolean visible;
	/** Set when the canvas gets hidden; cleared by waitUntilVisible(). */
    public static boolean hidden;

	private static int cheatCode;
	private static int cheatStep;
	private static boolean cheatActive;

	public GameView() {
        super(false);
	}

	/**
	 * Reads the dimensions of the canvas.
	 */
	public final void updateSize() {
        // Set up the dimensions of the screen/canvas
        screenWidth = getWidth();
        screenHeight = getHeight();
	}

	/**
	Paints a frame and flushes it to the screen, unless no mode is set.
	*/
	public final void render() {
		// Nothing is painted or flushed until a mode has been chosen.
		if(mode == 0) {
			return;
		}
		paintFrame();
        flushGraphics();
	}

	/** Paints the current screen into the canvas graphics. */
	public final void paintFrame() {
        // Fetched on every frame and published to GameResources, so shared drawing code always
        // uses the current canvas graphics.
        graphics = getGraphics();
		Graphics paintgraphics = graphics;

		// If this is null, there is nothing to do
		if (null == graphics)
			return;

		// set global graphics
		GameResources.graphics = graphics;

		paintCount++;
		renderCount++;

        if (mode == 1) {
	        if (Mid.game == null) {
	            return;
	        }
            Mid.game.paint(graphics);
	    } else if (mode == 2) {
	        if (Mid.mainScreen == null) {
	            return;
	        }
	        Mid.mainScreen.paint(graphics);
	    }

		// Background effects are updated and drawn after the screen so they appear on top of it.
		BackgroundEffects.advanceParticles();
		BackgroundEffects.drawEffects(paintgraphics);

		// When effects need a full repaint, every game screen part is flagged for the next frame.
		if(BackgroundEffects.particlesActive){
			invalidateAll();
		}

		painting = false;
	}

	/** Marks all parts of the game screen for repainting. */
	public static final void invalidateAll() {
		BlockGame.fullRedraw = true;
		BlockGame.needsRedraw = true;
		BlockGame.needLayout = true;
	}

	public final void keyReleased(int k) {
		keyState &= ~GameResources.mapDigitKey(k);
	}

	/** Handles cheat input first, then records the key and passes it to the current screen. */
	public final void keyPressed(int k) {
        // Keys consumed by the cheat sequence never reach keyState or the screen.
        if (handleCheatKey(k)) {
            return;
        }

		keyState |= GameResources.mapDigitKey(k);

	    if (mode == 1 && Mid.game != null) {
            Mid.game.onKey(k);
	    } else if (mode == 2 && Mid.mainScreen != null) {
	        Mid.mainScreen.handleKey(k);
	    }
	}

    public static final void setMenuMode() {
        mode = 2;
    }

    public static final void setGameMode() {
        mode = 1;
    }

	public final void showNotify() {
	    visible = true;
	    // The result is discarded.
	    currentTime();
	}

	/** Hide: pauses the game screen. */
	public final void hideNotify() {
    	hidden = true;
    	visible = false;
    	currentTime();

        // Hiding the canvas always pauses a running game.
        if (Mid.game != null) {
            Mid.game.pauseGame();
        }
	    GameResources.stopSound();
	}

	/**
	@return current time in milliseconds, truncated to int
	*/
	public static final int currentTime() {
	    return (int)System.currentTimeMillis();
	}

	/** If the canvas was hidden, waits until it is shown again.
	@return True if the canvas had been hidden, otherwise false
	*/
	public static final boolean waitUntilVisible() {
		if (hidden) {
			hidden = false;
			// Unless the main screen state is 100, a resume is flagged for after returning.
			if (MainScreen.screenState != 100) {
				GameResources.soundDisabled = true;
			}
			// Wait until canvas comes visible
			try {
				// Blocks the calling thread in 100 ms steps until showNotify sets visible; an
				// interrupt ends the wait early.
				while (!visible) {
					Thread.sleep(100L);
				}
			} catch (Exception e) {
				// ignore
			}
			return true;
		}
		return false;
	}

	/** Cheat input: '#', two digits, then '*'. */
	public final boolean handleCheatKey(int k) {
		if (cheatActive) {
			if (cheatStep == 2 && k == '*') {
				cheatStep++;
				// After '*' the step is always 3, so the sequence ends whatever applyCheat
				// returns.
				if (this.applyCheat(cheatCode, cheatStep) || (cheatStep == 3)) {
					cheatActive = false;
				}
				return true;
			} else if (cheatStep < 2 && k >= '0' && k <= '9') {
				// Each digit fills its own byte, so digits 5 then 7 give 0x0507.
				cheatCode = (cheatCode << 8) | (k - '0');
				cheatStep++;
				return true;
			}
			// Any other key, or a third digit, ends the sequence, and is then still checked as a
			// possible new '#'.
			cheatActive = false;
		}
		if (k == '#') {
			cheatCode = 0;
			cheatStep = 0;
			cheatActive = true;
			return true;
		}
		return false;
	}

	public final boolean applyCheat(int code, int step) {
		// Only a complete sequence of two digits and '*' is applied.
		if (step != 3) return false;

		switch (code) {
		case 0x0505:
			if (Mid.game != null) {
				Mid.game.syncScore();
			}
			break;
		case 0x0506:
			if (Mid.game != null) {
				Mid.game.scrollBuffer();
			}
			break;
		case 0x0507:
			if (Mid.resources != null) {
				Mid.resources.saveOptions();
			}
			break;
		case 0x0808:
			if (Mid.resources != null) {
				Mid.resources.deleteOptions();
			}
			if (Mid.game != null) {
				BlockGame.needsRedraw = true;
				BlockGame.needLayout = true;
			}
			break;
		}
		// Returns true for any complete code, including ones with no case.
		return true;
	}
}
