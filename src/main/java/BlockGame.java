/*
 * Runs a falling-block puzzle on a 6-column board kept in flat byte arrays. A game thread (run)
 * paces frames at about 20 ms and asks the canvas to render, while paint draws from the same
 * state. Each update applies gravity (recordResult), finds and scores runs of three or more
 * (checkMatches, flushCombos), animates clears and slides (tick), and raises the stack a pixel at
 * a time until addRow pushes in a new bottom row. onKey moves a two-cell cursor and starts swaps,
 * or drives the pause menu and the confirmation dialogs. Steps that change the board take
 * syncLock, but paint reads the arrays without it; phase, paused and the MainScreen dialog state
 * decide which paths run.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlockGame implements Runnable {
	/**
	 * Time of the last render request; run asks the canvas for a frame only when 40 ms have passed
	 * since this.
	 */
	public static long lastTickTime = 0L;
	public static long nowTime = 0L;
	public static int frameTicks = 0;
	/**
	 * Pixels a swapping cell slides per tick: 5 in normal play, 1 after startLevel, and back to 5
	 * after clearLevelState.
	 */
	public static int speedLevel = 5;
	/**
	 * Pixels added to a falling cell per dropOne call. It is 10 normally and 2 during the timed
	 * fast-drop state, and layoutBoard rescales it when Mid.started is set.
	 */
	private int fallSpeed = 10;
	/**
	 * Start value of the bonusTicks countdown. tick sets it to 305 - 5 * level, so level 2 gives
	 * 295, and it is 100 above level 40.
	 */
	public int pace = 300;
	public static Object syncLock = new Object();
	/**
	 * Quiet ticks counted by tickDrop; once it passes quietLimit the stack rises one pixel and the
	 * count restarts.
	 */
	public int idleTicks;
	public int dropDelay;
	public int baseDropDelay;
	public int quietLimit;
	public int level;
	/**
	 * Score at which the next level starts: 300 at first, then raised by 300 + level * 250 at each
	 * level-up.
	 */
	public int nextLevelScore;
	/**
	 * Grows by amount * 3 / level for each paid-out combo and drains by 20 each tick; while it is
	 * above zero, neither tickDrop nor the countdown advance.
	 */
	public int pressure = 0;
	public static int boardRows = 11;
	/**
	 * First index of row 11 (66 with 11 rows). A filled cell from here to bufferStart + 5 is what
	 * markActiveColumns and requestBonus test for.
	 */
	public static final int bufferStart = 6 * boardRows;
	public static int boardWidthPx;
	public static int panelX;
	public static short baseCellSize = 25;
	public static short cellSize = 25;
	private int cellPx;
	public static final int halfCell = cellSize >> 1;
	public int boardX;
	public int boardY;
	public static int chanceBlank;
	public static int chanceRed;
	public static int chanceGreen;
	public static int chanceTotal;
	public static boolean tutorialShown = false;
	public static boolean gameOverShown = false;
	public static boolean stopped = false;
	public boolean countdownActive = false;
	private static long fps;
	private int matchDelay = 0;
	public static boolean needsRedraw = true;
	/**
	 * Per-cell flags that make drawBoard repaint that cell even when needsRedraw is off; drawBoard
	 * clears each one after drawing it.
	 */
	private byte[] redrawFlags = new byte[144];
	/**
	 * Marks a cell for a one-frame sideways shift during the countdown; animateFall draws it and
	 * clears the mark.
	 */
	private byte[] shakeFlags = new byte[144];
	/**
	 * Marks a cell drawn shifted by animateFall, so the next drawBoard erases it before drawing it
	 * in place.
	 */
	private byte[] bumpFlags = new byte[144];
	/**
	 * Horizontal slide in pixels of a swapping cell, for rows 0..11. Positive values move toward
	 * idx + 1 and negative values toward idx - 1; tick swaps the bytes once the slide passes a
	 * cell width.
	 */
	private byte[] offsets = new byte[6 * (boardRows + 1)];
	/**
	 * Pixels a cell has fallen toward the row below, for rows 0..12. dropOne moves the byte down a
	 * row once this reaches cellSize.
	 */
	private byte[] fallTimers = new byte[6 * (boardRows + 2)];
	/**
	 * Set to 1 on cells that fell or were refilled after a clear. A run that contains one counts
	 * as a chain link in checkMatches.
	 */
	private byte[] freshFlags = new byte[144];
	/**
	 * Clear-animation counters. 0 means idle; checkMatches sets 1 and tick counts up. Effects
	 * start at 30, and plain cells empty at 60.
	 */
	private byte[] clearTimers = new byte[144];
	/**
	 * The board: index = col + row * 6 over 24 rows, with row 0 at the bottom rising into view as
	 * scrollOffset grows. 0 is empty and 1..5 are plain values. 10..21 are the cells of multi-cell
	 * pieces, and bit 0x20 on a plain value marks a cell that clears every cell of its base value.
	 */
	private byte[] cells = new byte[144];
	/**
	 * Cells already counted during one checkMatches call, so a cell shared by a vertical and a
	 * horizontal run scores once.
	 */
	private byte[] clearMarks = new byte[6 * (boardRows + 1)];
	/**
	 * 1 for each column that has a cell in row 11, or that a piece joins to such a column, as
	 * found by markActiveColumns.
	 */
	private byte[] columnActive = new byte[6];
	public static final String[] modeNames = new String[11];

	private Random rng = new Random();
	private static Graphics gfx = null;
	/**
	 * Left column of the cursor. The cursor covers cursorCol and cursorCol + 1, so this stays in
	 * 0..4.
	 */
	private int cursorCol = 3;
	private int cursorRow = boardRows >> 1;
	private int[] stats = new int[11];
	private int[] shownStats = new int[11];
	/**
	 * Pixels the stack has risen since the last addRow. When it reaches cellSize, addRow shifts
	 * every row up and sets it back to 0.
	 */
	private int scrollOffset = 0;
	public int tickCounter = 0;
	/**
	 * Ticks left before gravity, the countdown and the rise may run again. A match resets it to 90
	 * and a piece refill to 20; tick lowers it by one, down to 0.
	 */
	private int quietTimer = 90;
	private boolean hasClearing = false;
	/**
	 * Asks updateDrops to run checkMatches once falling has stopped and matchDelay is 0.
	 */
	private boolean needsRebuild = false;
	private boolean isStepping = false;
	private boolean wasStepping = false;
	public static boolean renderPending = false;
	private int scorePopupTicks = 0;
	private int chainPopupTicks = 0;
	/**
	 * Chain counter: raised for each run that holds a fresh cell, copied to the front combo's
	 * multiplier, and reset to 1 by flushCombos.
	 */
	private int nextSerial = 1;
	/**
	 * Combos in progress: new ones go in at index 0, so the last element is the oldest and
	 * flushCombos pays it out first.
	 */
	private Vector comboQueue = null;
	private Vector chainPopups = null;
	private Vector scorePopups = null;

	/**
	 * Countdown that runs while row 11 is occupied. tick lowers it only when quietTimer and
	 * pressure are 0 and nothing is falling; on the playing board, reaching 1 in handleIdle ends
	 * the game.
	 */
	private int bonusTicks = 0;
	/**
	 * Set by requestBonus. While it is set, updateGame raises the stack a pixel per frame until
	 * addRow clears it.
	 */
	private boolean pendingReset = false;
	public static BlockGame instance = null;
	public static byte seedBump;
	public static int[] sessionStats = {0, 0, 0};
	public static long startTime;
	public static long gameStartMs = 0L;
	public static int secondsPart = 0;
	public static int minutesPart = 0;
	public static Image footerImage = null, panelImage = null, cubeSheet = null,
		cubeSheetBackup = null, columnImage = null, handleImage = null, sliderImage = null,
		miniCubeImage = null, clockImage = null;
	public static int panelW, panelH;
	public static int timerY = 0, scoreY = 0, bestY = 0, topMargin = 0;
	public static int topBarH = 0;
	public static Image bgImage = null, cursorImage = null;
	public static int columnHeight;
	private int chainLength;
	public static boolean exiting = false;
	private int seed;
	public static byte phase = 0;
	private boolean demoMode;
	public long countdownStart = 0L;
	public boolean redrawBg = false;
	public static boolean skipFrame = false;
	public static boolean bonusRequested = false;
	public boolean pendingMenu = false;
	public static long pauseStart = 0L;
	public int bestScore = 0;
	public static boolean menuRequested = false;
	public static int fillPercent = 84;
	public static Object waitLock = new Object();
	public static boolean stopRequested = false, disposing = false;
	public static int frameDebt = 0, lagBudget = 0;
	private static int fpsFrames, fpsTotal;
	private boolean boardChanged = true;
	private static long elapsedMs = 0L;
	public static boolean timerRunning = false;
	public static long frameStart, lastFrameMs = 0L;
	public static byte catchUpCount = 0;
	public static int frameDeltaMs = 0, frameLag = 0;
	public static long fpsWindowStart = System.currentTimeMillis();
	public static int drawCount = 0, updateCount = 0;
	public static long timeSeed = 0L;
	public static boolean paused = false, menuOpen = false;
	private static boolean quitConfirm = false, restartConfirm = false;
	private byte[] clearedColumns = new byte[6];
	public long fastDropStart = 0L;
	private int fastTicks = 0, fastRounds = 0;
	public int levelTier = 0;
	public boolean fallPending = false;
	public boolean refillPending = false;
	private boolean refillNeeded = false;
	/**
	 * Colours for the HUD tier box and the clock background, indexed by levelTier, which is capped
	 * at the last index, 12.
	 */
	private static final int[] tierColors = {8773141, 8773141, 8773141, 8773141, 8773141, 11133455, 14346505,
		16772612, 16772612, 16499728, 16295449, 15819054, 15408196};
	public static long pauseAt;
	public static boolean pauseRequested = false;
	public static int rescanCount = 0;
	private short lockedIndex = -1;
	private long landTime = 0L;
	private boolean landingActive = false;
	private short lockIndex = -1;
	public boolean shakeRequested = false;
	public final int panelSpan = 2 + 6 * baseCellSize;
	private static int paintTicks = 0;
	public static int layoutTop, layoutUnit, layoutGap, layoutPad;
	public int shownScore = 0;
	public int shownLevel = 0;
	public int shownTime = 0;
	public int shownTier = 0;
	public int shownGoal = 0;
	public int shownNext = 0;
	public static boolean fullRedraw = false;
	public int goalWidth = 0;
	public int nextWidth = 0;
	public static int rightX = 0;
	public int lineGap;
	public int smallLineGap;
	public static int paintCount = 0;
	public int cellCount = 0;
	private static int lastWidthValue = 0;
	private int lastStat = -1;
	private boolean showFps = false;
	public static boolean needLayout = false;
	/**
	 * Advances 2 per tick during the countdown and wraps at (boardRows + 1) * cellSize = 300;
	 * drawBoard turns it into the row that shakes.
	 */
	private short scrollPhase = 0;
	public static int paintsInGame = 0, paintsDemo = 0;
	private int menuCount = 0;
	private int menuSel;
	public static int boardTopY;
	public int lastScoreW = 0;
	public long playDuration = 0L;
	public static int bestRun = 0, bestChain = 0, pieceTotal = 0;
	private static boolean finished = false;
	public static boolean running;
	public static boolean bonusMode = false;
	private static int tutorialIndex = 1;
	private static Vector script;
	public static int scriptWait = 0;
	private static int scriptPos = 0;
	private static TutorialEvent currentStep = null;
	public static boolean introDone = false, waiting = false, gameEnded = false;

	static {
		// Layout values set from Mid's platform flags before any instance exists; Mid.started wins
		// over Mid.loaded.
		if (Mid.started) {
			topMargin = 0;
		} else if (Mid.loaded) {
			topMargin = 20;
		}
		if (Mid.started) {
			fillPercent = 83;
		}
	}

	/**
	 * A null argument makes this the playing board: it loads the shared images once, sets the
	 * piece odds and starts the game thread. A non-null argument only lays out a second board
	 * beside instance, and demoMode stays false. In both cases layoutBoard runs last, because it
	 * reads the images and boardX set here.
	 */
	public BlockGame(BlockGame stats) {
		finished = false;
		stopRequested = false;
		disposing = false;
		lineGap = GameResources.getLineHeight(1) - 3;
		smallLineGap = GameResources.getLineHeight(2) - 3;

		if (stats == null) {
			phase = 0;
			if (bgImage == null) {
				bgImage = Mid.loadImage("/grey_back.png");
				topBarH = bgImage.getHeight();
			}
			if (!Mid.started && !Mid.loaded && miniCubeImage == null) {
				miniCubeImage = Mid.loadImage("/mini_cube.png");
			}
			if (clockImage == null) {
				clockImage = Mid.loadImage("/clock.png");
			}
			if (panelImage == null) {
				if (Mid.started) {
					panelImage = Mid.loadImage("/s40_console.png");
				} else if (Mid.loaded) {
					panelImage = Mid.loadImage("/s40_console.png");
				} else {
					panelImage = Mid.loadImage("/frame_right_panel.png");
				}
			}
			if (panelImage != null) {
				panelW = panelImage.getWidth();
				panelH = panelImage.getHeight();
			} else {
				panelW = 59;
				panelH = 109;
			}
			if (!Mid.started && !Mid.loaded && footerImage == null) {
				footerImage = Mid.loadImage("/well_footer.png");
			}
			// Height of the side strip: 11 rows of 25 px plus 1, which is 276.
			columnHeight = boardRows * baseCellSize + 1;
			if (!Mid.started && !Mid.loaded) {
				if (cursorImage == null) {
					cursorImage = Mid.loadImage("/cursor_big.png");
				}
				// Builds the 4-pixel-wide edge strip beside the board, one vertical line per
				// shade, so the strip doesn't need an image file.
				columnImage = Image.createImage(4, columnHeight);
				Graphics col = columnImage.getGraphics();
				col.setColor(0xCDCDCD);
				col.drawLine(0, 0, 0, columnHeight);
				col.setColor(0xC0C0C0);
				col.drawLine(1, 0, 1, columnHeight);
				col.setColor(0x7A7A7A);
				col.drawLine(2, 0, 2, columnHeight);
				col.setColor(0x000000);
				col.drawLine(3, 0, 3, columnHeight);
			} else if (cursorImage == null) {
				cursorImage = Mid.loadImage("/cursor_small.png");
			}
			// Keeps any cube sheet loaded earlier, so releaseAssets can restore it after it nulls
			// the images.
			if (cubeSheetBackup == null) {
				cubeSheetBackup = cubeSheet;
			}
			if (cubeSheet == null) {
				if (!Mid.started && !Mid.loaded) {
					if (Mid.running) {
						cubeSheet = Mid.loadImage("/cubes25.png");
					} else {
						cubeSheet = Mid.loadImage("/cubes16.png");
					}
				} else {
					cubeSheet = Mid.loadImage("/cubes12.png");
				}
			}
			// Odds for randomPiece out of 100. Rolls 0..7 give value 7, rolls 8 and 9 give a
			// flagged value, and the rest give plain values, because chanceBlank is 0 and
			// chanceTotal equals chanceGreen.
			chanceBlank = 0;
			chanceRed = 8 + chanceBlank;
			chanceGreen = 2 + chanceRed;
			chanceTotal = 0 + chanceGreen;
			demoMode = true;
			GameView.setGameMode();
			// The thread starts only after every image and odds field it reads has been set.
			new Thread(this).start();
		}
		layoutBoard();
	}

	/**
	 * Fills the menu and dialog titles from the text tables. drawMenu and the dialogs index
	 * modeNames, so this has to run before they do.
	 */
	public static final void initModeNames() {
		modeNames[0] = GameResources.helpTexts[34];
		modeNames[1] = GameResources.helpTexts[33];
		modeNames[2] = GameResources.uiTexts[37];
		modeNames[3] = GameResources.uiTexts[8];
		modeNames[4] = GameResources.uiTexts[7];
		modeNames[5] = GameResources.uiTexts[9];
		modeNames[6] = GameResources.uiTexts[10];
		modeNames[7] = GameResources.helpTexts[30];
		modeNames[8] = GameResources.uiTexts[8];
		modeNames[9] = GameResources.uiTexts[7];
		modeNames[10] = GameResources.helpTexts[32];
	}

	/**
	 * Places the board and HUD from the screen size. A second board goes to the right of
	 * instance's board: with instance.boardX at 5 and 25 px cells, it starts at 5 + 150 + 15 =
	 * 170. On a 320 px high screen, layoutTop is 80, layoutUnit 3, layoutGap 13 and layoutPad 10.
	 */
	private void layoutBoard() {
		cellSize = baseCellSize;
		if (Mid.started) {
			// With 25 px cells this turns 10 into 250 / 16 = 15 pixels per fall step.
			fallSpeed = fallSpeed * cellSize / 16;
		}
		cellPx = cellSize;
		boardWidthPx = 6 * cellSize;
		if (demoMode) {
			if (Mid.started) {
				boardX = 0;
				boardY = -2;
			} else if (Mid.loaded) {
				boardX = 0;
				boardY = 0;
			} else {
				boardX = 5;
			}
		} else {
			boardX = instance.boardX + 6 * cellSize + 15;
		}
		panelX = boardX + 6 * baseCellSize + 1;
		if (!Mid.started && !Mid.loaded) {
			rightX = panelX + columnImage.getWidth();
			boardY = 0;
		} else {
			rightX = panelX;
		}
		layoutTop = GameView.screenHeight >> 2;
		layoutUnit = GameView.screenHeight / 100;
		layoutGap = GameView.screenHeight / 24;
		layoutPad = GameView.screenHeight >> 5;
		if (!Mid.started && !Mid.loaded) {
			// Reads sliderImage's height, so that image has to be set before layoutBoard runs in
			// this branch.
			boardTopY = layoutTop + panelH + layoutPad + (sliderImage.getHeight() >> 1) - (GameResources.getLineHeight(1) >> 1);
		} else {
			boardTopY = topMargin + 90;
		}
		if (Mid.running) {
			timerY = layoutTop + layoutGap;
			scoreY = timerY + 33;
			bestY = scoreY + GameResources.getLineHeight(1) + 33;
		}
	}

	/**
	 * Reuses an existing list by emptying it, and creates one only when none exists yet.
	 */
	private Vector resetList(Vector list) {
		if (list == null) {
			list = new Vector();
		} else {
			list.removeAllElements();
		}
		return list;
	}

	/**
	 * Puts the board into a fresh game: counters, timers, the RNG seed, the popup lists and a
	 * newly filled board. It holds syncLock, so the game thread never sees a half-reset board.
	 */
	private void resetGame() {
		synchronized (syncLock) {
			// Leaves the pause menu first, so a restarted game starts unpaused.
			if (demoMode) {
				resumeGame(true);
			}
			lastStat = -1;
			lockedIndex = 0;
			chainLength = 0;
			tickCounter = 0;
			quietTimer = 0;
			bonusTicks = 0;
			scorePopupTicks = 60;
			chainPopupTicks = 60;
			nextSerial = 1;
			idleTicks = 0;
			dropDelay = 125;
			baseDropDelay = dropDelay;
			quietLimit = 75;
			// Gives 75 * 16 / 25 = 48 with 25 px cells.
			quietLimit = scaleToCells(quietLimit);
			nextLevelScore = 300;
			level = 1;
			pressure = 0;
			// Seeds the generator from the session start time plus timeSeed, offset by seedBump,
			// so each game's sequence follows from those values.
			seed = (int) (startTime + timeSeed);
			rng.setSeed(seed + seedBump);

			isStepping = false;
			wasStepping = false;
			hasClearing = false;
			boardChanged = true;
			renderPending = false;
			scorePopups = resetList(scorePopups);
			chainPopups = resetList(chainPopups);
			comboQueue = resetList(comboQueue);
			scrollOffset = 0;
			cursorCol = 2;
			cursorRow = boardRows >> 1;

			// A single loop of 144 resets every per-cell array; the length checks keep it inside
			// fallTimers (78) and offsets (72).
			for (int i = 0; i < 144; i++) {
				if (i < fallTimers.length) {
					fallTimers[i] = 0;
					if (i < offsets.length) {
						offsets[i] = 0;
					}
				}
				freshFlags[i] = 0;
				clearTimers[i] = 0;
				cells[i] = 0;
			}
			fillBoard();
			needsRedraw = true;
		}
	}

	private static int scaleToCells(int value) {
		return value * 16 / cellSize;
	}

	/**
	 * In bonus mode the board comes from the tutorial script instead. Otherwise it fills the first
	 * fillPercent percent of rows 0..10 with plain values: 66 * 84 / 100 = 55 cells, which is rows
	 * 0..8 plus column 0 of row 9; at 83 percent it is 54 cells, rows 0..8 only.
	 */
	private void fillBoard() {
		if (bonusMode) {
			loadLevelScript(tutorialIndex);
			return;
		}
		int count = bufferStart * fillPercent / 100;
		for (int i = 0; i < 144; i++) {
			if (i < count) {
				cells[i] = randomCell(i, false);
			} else {
				cells[i] = 0;
			}
		}
		// Queues a match check for the new board.
		needsRebuild = true;
	}

	/**
	 * Reloads the tutorial events for index and restarts the script at its first event with no
	 * wait.
	 */
	private void loadLevelScript(int index) {
		if (script == null) {
			script = new Vector();
		} else {
			script.removeAllElements();
		}
		TutorialEvent.loadEvents(index, script);
		scriptWait = 0;
		scriptPos = 0;
		currentStep = null;
	}

	public static final String loadResource(String path) throws Throwable {
		return Mid.readResource(path);
	}

	/**
	 * Reads /tutBoard<index>.txt, a list of numbers separated by spaces or newlines, into cells,
	 * clearing the board first. If the resource can't be read, the board is left as it was; a
	 * token that isn't a number throws out of this method.
	 */
	private void loadTutorial(int index) {
		String path = new StringBuffer().append("/tutBoard").append(index).append(".txt").toString();
		String text;
		try {
			text = loadResource(path);
		} catch (Throwable e) {
			return;
		}

		for (int i = 0; i < 144; i++) {
			cells[i] = 0;
		}

		int cellIndex = 0;
		StringBuffer buffer = new StringBuffer();

		// Running one step past the end feeds a final newline, so the last token is stored too.
		for (int k = 0; k <= text.length(); k++) {
			char ch;
			if (k == text.length()) {
				ch = '\n';
			} else {
				ch = text.charAt(k);
			}

			if ((ch == ' ' || ch == '\n') && buffer.length() > 0) {
				String token = buffer.toString();
				buffer.delete(0, buffer.length());
				int parsed = Integer.parseInt(token);
				// the file lists rows from the top of the 24-row buffer downwards
				int target = cellIndex % 6 + (23 - cellIndex / 6) * 6;
				// Worked example: token 0 goes to index 138 (row 23, column 0) and token 7 goes to
				// 1 + 22 * 6 = 133.
				cells[target] = (byte) parsed;
				cellIndex++;
			} else if (ch >= ' ') {
				buffer.append(ch);
			}
		}
		scrollOffset = 0;
		needsRedraw = true;
		boardChanged = true;
	}

	/**
	 * Rolls 0..99 against the chance thresholds. With the constructor's odds, rolls below 8 give
	 * 7, rolls 8 and 9 give 32 + 1..5 (a flagged plain value), and 10..99 give a plain value 1..5.
	 * plainOnly forces the roll to chanceTotal, so only 1..5 can come out; values 6 and 9 need
	 * thresholds the constructor doesn't set.
	 */
	private byte randomPiece(boolean plainOnly) {
		int roll = nextRandom(100);
		if (plainOnly) {
			roll = chanceTotal;
		}
		byte piece;
		if (roll < chanceBlank) {
			piece = 6;
		} else if (roll < chanceRed) {
			piece = 7;
		} else if (roll < chanceGreen) {
			piece = (byte) (32 + (1 + nextRandom(5)));
		} else if (roll < chanceTotal) {
			piece = 9;
		} else {
			piece = (byte) (1 + nextRandom(5));
		}
		return piece;
	}

	/**
	 * Takes the absolute value of the next random int and reduces it modulo bound.
	 */
	private int nextRandom(int bound) {
		return Math.abs(rng.nextInt()) % bound;
	}

	/**
	 * Waits on waitLock instead of using Thread.sleep, so a notify on waitLock can end the wait
	 * early. run calls this only with more than 10 ms, since wait(0) would block until notified.
	 */
	private void sleep(int millis) {
		try {
			synchronized (waitLock) {
				waitLock.wait(millis);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Zeroes the timing, frame-pacing and per-game records and restarts the clock at the current
	 * time. endCountdown calls it, so the play clock starts only after the countdown.
	 */
	private void resetStats() {
		tickCounter = 0;
		timerRunning = false;
		gameStartMs = System.currentTimeMillis();
		minutesPart = 0;
		secondsPart = 0;
		playDuration = 0L;
		bestRun = 0;
		bestChain = 0;
		pieceTotal = 0;
		fpsTotal = 0;
		elapsedMs = 0L;
		catchUpCount = 0;
		frameDeltaMs = 0;
		frameLag = 0;
		fpsWindowStart = System.currentTimeMillis();
		frameDebt = 0;
		fpsFrames = 0;
		lagBudget = 0;
		cellCount = 0;
		paintCount = 0;
		needLayout = true;
		needsRedraw = true;
	}

	/**
	 * Runs once the board has settled. Taking combos from the oldest end, it finishes any that are
	 * not yet finished, adds the scaled total to the score in stats[0] and to pressure, and
	 * records the best run and chain on the playing board. Example: a total of 90 at level 3 adds
	 * 90 to pressure, which tick drains in 5 ticks and holds the rise for that long.
	 */
	private void flushCombos() {
		synchronized (syncLock) {
			if (nextSerial != 1) {
				nextSerial = 1;
			}
			// Drops the fresh marks from the last cascade, so later runs don't count as chains.
			if (refillPending) {
				refillPending = false;
				for (int i = 0; i < freshFlags.length; i++) {
					freshFlags[i] = 0;
				}
			}
			while (comboQueue.size() > 0) {
				Accumulator combo = peekCombo(-1);
				if (!combo.finished) {
					combo.finish();
					int amount = combo.scaledTotal();
					stats[0] += amount;
					if (demoMode && amount > bestRun) {
						bestRun = amount;
					}
					if (demoMode && combo.multiplier > bestChain) {
						bestChain = combo.multiplier;
					}
					pressure += amount * 3 / level;
				}
				comboQueue.removeElementAt(comboQueue.size() - 1);
			}
		}
	}

	private void clearRender() {
		renderPending = false;
		needLayout = true;
	}

	/**
	 * Raises the whole stack one pixel. Each falling cell gets one more pixel of fall, which keeps
	 * it at the same screen position while the board under it moves up.
	 */
	private void bumpRows() {
		synchronized (syncLock) {
			needsRedraw = true;
			scrollOffset++;
			for (int i = 0; i < fallTimers.length; i++) {
				if (0 != fallTimers[i]) {
					fallTimers[i]++;
				}
			}
			BackgroundEffects.updateParticlePositions();
		}
	}

	/**
	 * True when a slide may end in this cell: the cell must be empty, no neighbour may already be
	 * sliding into it, and the cell above must not be falling into it.
	 */
	private boolean canPlace(int index) {
		int column = index % 6;
		if (0 != cells[index]) {
			return false;
		}
		if (column < 5 && offsets[index + 1] < 0) {
			return false;
		}
		if (column > 0 && offsets[index - 1] > 0) {
			return false;
		}
		if (index < fallTimers.length - 6 && fallTimers[index + 6] > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the game-over text. hit means the score is non-zero and at least one entry in the
	 * top-score table. Within hit, a score not above bestScore (the old best, taken in
	 * endLevelWith) gets the ranked text, and a higher score gets the new-best text. gameOverShown
	 * lets the dialog open once per game; with force set, the text of an open dialog is replaced
	 * instead.
	 */
	private void showScoreDialog(boolean force) {
		if (MainScreen.messageOpen && !force) {
			return;
		}
		if (BackgroundEffects.isFading()) {
			return;
		}
		needsRedraw = true;
		StringBuffer buffer = new StringBuffer();
		boolean hit = false;
		for (int i = 0; i < MainScreen.topScores.length; i++) {
			if (stats[0] >= MainScreen.topScores[i] && stats[0] != 0) {
				hit = true;
				break;
			}
		}
		if (hit) {
			if (stats[0] <= bestScore && bestScore != 0) {
				if (!Mid.started && !Mid.loaded) {
					buffer.append(GameResources.helpTexts[9]);
					buffer.append(" \n \n");
				}
				buffer.append(new StringBuffer().append(GameResources.helpTexts[10]).append(": \n").toString());
				buffer.append(stats[0]);
				buffer.append(new StringBuffer().append(" ").append(GameResources.helpTexts[7]).append(" \n \n").toString());
			} else {
				if (!Mid.started && !Mid.loaded) {
					buffer.append(GameResources.uiTexts[2]);
					buffer.append(" \n \n");
				}
				buffer.append(new StringBuffer().append(GameResources.helpTexts[6]).append(": \n").toString());
				buffer.append(stats[0]);
				buffer.append(new StringBuffer().append(" ").append(GameResources.helpTexts[7]).toString());
				if (!Mid.started && !Mid.loaded && bestScore != 0) {
					buffer.append(new StringBuffer().append(" \n \n").append(GameResources.helpTexts[8]).append(": ").toString());
					buffer.append(bestScore);
				}
				if (!gameOverShown) {
					buffer.append(" \n \n");
				}
			}
		} else {
			buffer.append(new StringBuffer().append(GameResources.helpTexts[11]).append(" \n").toString());
			buffer.append(stats[0]);
			buffer.append(new StringBuffer().append(" ").append(GameResources.helpTexts[7]).append(" \n \n").toString());
		}
		if (!gameOverShown) {
			buffer.append(GameResources.helpTexts[12]);
		}
		if (force) {
			if (MainScreen.messageOpen) {
				MainScreen.updateMessage(buffer.toString());
			}
			return;
		}
		if (!gameOverShown) {
			if (paused) {
				resumeGame(true);
			}
			MainScreen.showMessage(GameResources.uiTexts[3], buffer.toString(), 3);
			MainScreen.extraFlag = true;
			gameOverShown = true;
			tutorialShown = true;
		}
		// Sound 9 plays for a score that entered the table, sound 5 otherwise.
		if (hit) {
			GameResources.playSound(9);
			return;
		}
		GameResources.playSound(5);
	}

	/**
	 * Draws a selection marker left of the label, with the hand image when selected and the tab
	 * image when not, and returns the y of the next item: one marker height plus 2 below.
	 */
	private int drawMenuItem(Graphics graphics, String label, int x, int y, boolean selected) {
		int halfH = MainScreen.optionHand.getHeight() >> 1;
		graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		if (selected) {
			int markX = x - 5 - MainScreen.optionHand.getWidth();
			graphics.drawImage(MainScreen.optionHand, markX, y + halfH, Graphics.LEFT | Graphics.VCENTER);
			GameResources.drawTextTop(0, label, x, y + halfH - GameResources.getLineHeight(0) / 2, Graphics.LEFT);
		} else {
			int markX = x - 5 - MainScreen.optionTab.getWidth();
			graphics.drawImage(MainScreen.optionTab, markX, y + halfH, Graphics.LEFT | Graphics.VCENTER);
			GameResources.drawTextTop(1, label, x, y + halfH - GameResources.getLineHeight(0) / 2, Graphics.LEFT);
		}
		return y + MainScreen.optionHand.getHeight() + 2;
	}

	/**
	 * Scans for three or more equal cells in a line, once vertically and once horizontally, and
	 * starts their clear animation. Cells compare with the 0x20 flag masked, so a flagged 3
	 * matches a plain 3. Piece cells 10..21, sliding cells and cells past tick 1 of a clear never
	 * match. Each run adds level * 10 per newly counted cell to one ScorePopup for the whole call,
	 * so a run of three at level 2 adds 60, and the popup's count goes into the front combo.
	 */
	private void checkMatches() {
		synchronized (syncLock) {
			drawCount++;
			int matched = 0;
			int scored = 0;
			ScorePopup scorePopup = null;
			for (int pass = 0; pass < 2; pass++) {
				int startRow, endRow, startCol, endCol, stepSize;
				// Pass 0 goes up each column with centres on rows 2..10, so a triple spans rows
				// 1..11 and row 0, still rising, is never matched. Pass 1 goes along rows 1..11
				// with centres on columns 1..4.
				if (pass == 0) {
					startRow = 2;
					endRow = boardRows;
					startCol = 0;
					endCol = 6;
					stepSize = 6;
				} else {
					startRow = 1;
					endRow = 5;
					startCol = 1;
					endCol = boardRows + 1;
					stepSize = 1;
				}
				for (int outer = startCol; outer < endCol; outer++) {
					for (int inner = startRow; inner < endRow; inner++) {
						boolean flagged = false;
						int runLength = 0;
						int pos;
						if (pass == 0) {
							pos = outer + inner * 6;
						} else {
							pos = inner + outer * 6;
						}
						int origin = pos;
						if (0 != cells[pos] && (cells[pos] < 10 || cells[pos] > 21)
								&& (cells[pos - stepSize] & ~0x20) == (cells[pos] & ~0x20)
								&& (cells[pos] & ~0x20) == (cells[pos + stepSize] & ~0x20)
								&& clearTimers[pos - stepSize] <= 1 && clearTimers[pos] <= 1 && clearTimers[pos + stepSize] <= 1
								&& offsets[pos - stepSize] == 0 && offsets[pos] == 0 && offsets[pos + stepSize] == 0) {
							quietTimer = 90;
							matched++;
							int runStart = pos - stepSize;
							int runEnd;
							// Extends the run while the next cell has the same base value, is not
							// past tick 1 of a clear and is not sliding.
							for (runEnd = pos + stepSize; canPlaceRun(pass, runEnd)
									&& (cells[runEnd + stepSize] & ~0x20) == (cells[runEnd] & ~0x20)
									&& clearTimers[runEnd + stepSize] <= 1 && offsets[runEnd + stepSize] == 0; runEnd += stepSize) {
							}
							// Moves the scan position past the run, so its cells aren't tried
							// again as new centres.
							inner = runEndIndex(pass, runEnd);
							markRun(runStart, runEnd, pass);
							// A run of value 9 starts the timed fast-drop state.
							if (cells[pos] == 9) {
								startFastDrop();
							}
							int counted = 0;
							for (int scan = runStart; scan <= runEnd; scan += stepSize) {
								clearTimers[scan] = 1;
								runLength++;
								// A flagged cell marks its base value (1..5) for the clear-all
								// step below.
								if ((cells[scan] & 0x20) != 0) {
									clearedColumns[cells[scan] & ~0x20] = 1;
								}
								// Cells already in clearMarks belong to a crossing run and are not
								// counted again: a cross of two runs of three shares one cell and
								// scores 5 cells.
								if (clearMarks[scan] != 0) {
									counted++;
								} else if (freshFlags[scan] == 1) {
									flagged = true;
								}
								clearMarks[scan] = 1;
							}
							int points = runLength - counted;
							pieceTotal += points;
							scored += points;
							// A run that holds a fresh cell is a chain link, so it gets a popup
							// numbered with the next chain step.
							if (flagged) {
								chainPopups.addElement(new ChainPopup(tickCounter, runStart));
								peekChainPopup(-1).value = ++nextSerial;
							}
							if (scorePopup == null) {
								scorePopup = new ScorePopup(tickCounter);
							}
							scorePopup.addCount(level * 10 * points);
							scorePopup.setCells(runStart, runEnd);
							if (cells[origin] == 6) {
								scorePopup.mark();
							}
						}
					}
				}
			}
			if (matched != 0) {
				// Histogram of cells cleared per call, with 10 or more landing in the last slot;
				// slot 0 holds the score itself.
				if (scored >= stats.length) {
					stats[stats.length - 1]++;
				} else {
					stats[scored]++;
				}
				scorePopups.insertElementAt(scorePopup, 0);
				Accumulator combo = peekCombo(0);
				if (combo == null) {
					combo = new Accumulator(tickCounter);
					comboQueue.insertElementAt(combo, 0);
				}
				combo.add(scorePopup.count);
				combo.multiplier = nextSerial;
				boolean anyColumn = false;
				for (int col = 0; col < clearedColumns.length; col++) {
					if (clearedColumns[col] != 0) {
						anyColumn = true;
					}
				}
				// Every plain cell whose base value was marked, in rows 1..10 (and row 11 when
				// scrollOffset is 0), starts clearing as well.
				if (anyColumn) {
					int limit = bufferStart;
					if (scrollOffset == 0) {
						limit += 6;
					}
					for (int k = 6; k < limit; k++) {
						if (cells[k] != 0 && (cells[k] & ~0x20) < 6 && clearedColumns[cells[k] & ~0x20] != 0 && clearTimers[k] == 0) {
							clearTimers[k] = 1;
						}
					}
				}
				for (int col = 0; col < clearedColumns.length; col++) {
					clearedColumns[col] = 0;
				}
				// clearMarks only has to hold for one call, so it is wiped here.
				for (int k = 0; k < bufferStart + 6; k++) {
					clearMarks[k] = 0;
				}
			}
		}
	}

	/**
	 * Whether a run that ends at index may take one more cell. For columns, the run's last cell
	 * must be below row 10 (below row 11 when scrollOffset is 0); for rows, index must not be in
	 * column 5.
	 */
	private boolean canPlaceRun(int pass, int index) {
		if (pass == 0) {
			int rows = boardRows - 1;
			if (scrollOffset == 0) {
				rows++;
			}
			if (index / 6 < rows) {
				return true;
			}
			return false;
		}
		if ((index + 1) % 6 != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the inner loop's new position after a run: for columns, the row above the run's end,
	 * (index + 6) / 6; for rows, the column after it, or 5 when the run ends in column 5. The
	 * loop's own increment then moves one further.
	 */
	private int runEndIndex(int pass, int index) {
		if (pass == 0) {
			return (index + 6) / 6;
		}
		if ((index + 1) % 6 != 0) {
			return (index + 1) % 6;
		}
		return 5;
	}

	/**
	 * Starts a 30000 ms state that tick checks: falls step 2 px instead of 10, and clear timers
	 * advance only on one tick in six.
	 */
	private void startFastDrop() {
		fastDropStart = System.currentTimeMillis();
		fallSpeed = 2;
	}

	private void stopFastDrop() {
		fastDropStart = 0L;
		fallSpeed = 10;
	}

	private void markRun(int start, int end, int pass) {
		if (pass == 0) {
			markNeighbors(start, end, true);
			return;
		}
		markNeighbors(start, end, false);
	}

	/**
	 * Finds piece cells (10..21) touching a cleared span, skipping any already at timer 1, and
	 * passes them to flagPieces. For a vertical span it looks past both ends and along both sides,
	 * checking one side only in columns 0 and 5. For a horizontal span it looks at both ends and
	 * at the rows on either side, checking only row 1 when the span lies in row 0.
	 */
	private void markNeighbors(int start, int end, boolean vertical) {
		synchronized (syncLock) {
			Vector found = new Vector();
			if (vertical) {
				if (start > 6 && cells[start - 6] >= 10 && cells[start - 6] <= 21 && clearTimers[start - 6] != 1) {
					found.addElement(new Integer(start - 6));
				}
				if (cells[end + 6] >= 10 && cells[end + 6] <= 21 && clearTimers[end + 6] != 1) {
					found.addElement(new Integer(end + 6));
				}
				int cursor = start;
				boolean leftEdge = false;
				boolean rightEdge = false;
				if (start % 6 == 0) {
					leftEdge = true;
				} else if (start % 6 == 5) {
					rightEdge = true;
				}
				if (leftEdge) {
					for (; cursor <= end; cursor += 6) {
						int cell = cursor + 1;
						if (cells[cell] >= 10 && cells[cell] <= 21 && clearTimers[cell] != 1) {
							found.addElement(new Integer(cell));
						}
					}
				} else if (rightEdge) {
					for (; cursor <= end; cursor += 6) {
						int cell = cursor - 1;
						if (cells[cell] >= 10 && cells[cell] <= 21 && clearTimers[cell] != 1) {
							found.addElement(new Integer(cell));
						}
					}
				} else {
					for (; cursor <= end; cursor += 6) {
						for (int side = cursor - 1; side <= cursor + 1; side += 2) {
							if (cells[side] >= 10 && cells[side] <= 21 && clearTimers[side] != 1) {
								found.addElement(new Integer(side));
							}
						}
					}
				}
			} else {
				if (start % 6 > 0 && cells[start - 1] >= 10 && cells[start - 1] <= 21 && clearTimers[start - 1] != 1) {
					found.addElement(new Integer(start - 1));
				}
				if (end % 6 < 5 && cells[end + 1] >= 10 && cells[end + 1] <= 21 && clearTimers[end + 1] != 1) {
					found.addElement(new Integer(end + 1));
				}
				int cursor = start;
				boolean topEdge = false;
				if (start < 6) {
					topEdge = true;
				}
				if (topEdge) {
					for (; cursor <= end; cursor++) {
						int below = cursor + 6;
						if (cells[below] >= 10 && cells[below] <= 21 && clearTimers[below] != 1) {
							found.addElement(new Integer(below));
						}
					}
				} else {
					for (; cursor <= end; cursor++) {
						for (int other = cursor - 6; other <= cursor + 6; other += 12) {
							if (cells[other] >= 10 && cells[other] <= 21 && clearTimers[other] != 1) {
								found.addElement(new Integer(other));
							}
						}
					}
				}
			}
			flagPieces(found);
		}
	}

	/**
	 * Widens each found cell to its whole piece by walking left to a left-end code (19, 16, 10 or
	 * 13) and right to a right-end code (21, 18, 12 or 15). It marks every cell of the piece for
	 * clearing and recurses through markNeighbors, so touching pieces join in. Setting the timers
	 * to 1 before recursing is what keeps the recursion from visiting a piece twice.
	 */
	private void flagPieces(Vector indices) {
		synchronized (syncLock) {
			for (int n = 0; n < indices.size(); n++) {
				int low = ((Integer) indices.elementAt(n)).intValue();
				int high = low;
				// walk to the left and right end codes of the multi-cell piece
				while (cells[low] != 19 && cells[low] != 16 && cells[low] != 10 && cells[low] != 13) {
					low--;
				}
				while (cells[high] != 21 && cells[high] != 18 && cells[high] != 12 && cells[high] != 15) {
					high++;
				}
				for (int mark = low; mark <= high; mark++) {
					clearTimers[mark] = 1;
				}
				markNeighbors(low, high, false);
			}
		}
	}

	/**
	 * Index -1 returns the oldest combo (the last element), any other value a position; the result
	 * is null only when the queue is empty.
	 */
	private Accumulator peekCombo(int index) {
		if (comboQueue.size() == 0) {
			return null;
		}
		if (index == -1) {
			return (Accumulator) comboQueue.lastElement();
		}
		return (Accumulator) comboQueue.elementAt(index);
	}

	private ScorePopup peekScorePopup(int index) {
		return (ScorePopup) scorePopups.elementAt(index);
	}

	private ChainPopup peekChainPopup(int index) {
		if (index == -1) {
			return (ChainPopup) chainPopups.lastElement();
		}
		return (ChainPopup) chainPopups.elementAt(index);
	}

	/**
	 * One game tick. It advances the counters, the countdown scroll and the fast-drop pacing, then
	 * walks every cell once to run clear timers and swap slides. After that it works out
	 * levelTier, eases the shown stats toward the real ones and applies level-ups.
	 */
	private void tick() {
		synchronized (syncLock) {
			tickCounter++;
			updateCount++;
			quietTimer--;
			if (quietTimer < 0) {
				quietTimer = 0;
			}
			pressure -= 20;
			if (pressure < 0) {
				pressure = 0;
			}
			// Re-entering is fine because this thread already holds syncLock.
			synchronized (syncLock) {
				if (quietTimer == 0 && pressure == 0 && !isStepping) {
					bonusTicks--;
				}
				if (bonusTicks <= 0) {
					bonusTicks = 0;
				} else {
					scrollPhase += 2;
					if (scrollPhase >= (boardRows + 1) * cellSize) {
						scrollPhase = 0;
					}
				}
			}
			matchDelay--;
			if (matchDelay < 0) {
				matchDelay = 0;
			}
			int baseX = boardX;
			// Effects are placed with the same row flip and scroll shift that drawBoard uses, so
			// they appear over their cells.
			int topY = boardY + cellPx - scrollOffset;
			boolean stepTimers = true;
			// For 30000 ms after startFastDrop, clear timers step only on every sixth tick;
			// fastTicks counts the five skipped ticks. After that, stopFastDrop restores normal
			// speed.
			if (fastDropStart != 0L) {
				if (System.currentTimeMillis() - fastDropStart < 30000L) {
					if (fastTicks < 5) {
						fastTicks++;
						stepTimers = false;
					} else {
						fastTicks = 0;
						fastRounds++;
						stepTimers = true;
					}
				} else {
					fastRounds = 0;
					fastTicks = 0;
					stopFastDrop();
					stepTimers = true;
				}
			}
			hasClearing = false;
			boolean moving = false;
			int topFilled = 0;
			for (int idx = 0; idx < 144; idx++) {
				if (cells[idx] != 0) {
					topFilled = idx;
				}
				if (clearTimers[idx] > 0) {
					hasClearing = true;
					// Timer 30 spawns the clear effect once: a bomb effect for 6, a sound for
					// flagged cells on the playing board, and a ball for other plain values.
					// Values 7 and 9 and piece cells get no effect here.
					if (clearTimers[idx] == 127) {
						clearTimers[idx] = 30;
					} else if (clearTimers[idx] == 30) {
						int col = idx % 6;
						int row = boardRows - 1 - idx / 6;
						if (cells[idx] == 6) {
							BackgroundEffects.addBomb(col * cellSize + baseX + (cellSize >> 1), row * cellSize + topY + (cellSize >> 1), 0L);
						} else if ((cells[idx] & 0x20) != 0) {
							if (demoMode) {
								GameResources.playSound(8);
							}
						} else if (cells[idx] != 9 && !isPiece(idx) && cells[idx] != 7) {
							BackgroundEffects.addBall(col * cellSize + baseX + (cellSize >> 1), row * cellSize + topY + (cellSize >> 1), 0L, cells[idx]);
						}
					}
					if (stepTimers) {
						clearTimers[idx]++;
					}
				}
				if (clearTimers[idx] >= 30) {
					// A 7 explodes at 30, and clearCell takes its neighbours with it.
					if (cells[idx] == 7) {
						int col = idx % 6;
						int row = boardRows - 1 - idx / 6;
						BackgroundEffects.addExplosion(col * cellSize + baseX + (cellSize >> 1), row * cellSize + topY + (cellSize >> 1), 0L);
						clearCell(idx);
					} else if (cells[idx] >= 10 && cells[idx] <= 21) {
						if (matchDelay == 0) {
							clearTimers[idx] = 0;
							redrawFlags[idx] = 1;
							cells[idx] = randomPiece(false);
							freshFlags[idx] = 1;
							refillPending = true;
							if (idx == lockedIndex) {
								lockedIndex = -1;
								lockIndex = -1;
							}
							matchDelay = 20;
							quietTimer = 20;
							boardChanged = true;
						}
					} else if (clearTimers[idx] >= 60) {
						if (cells[idx] != 7) {
							clearTimers[idx] = 0;
							cells[idx] = 0;
							boardChanged = true;
							propagateFall(idx);
							freshFlags[idx] = 0;
							redrawFlags[idx] = 1;
						} else if (clearTimers[idx] >= 1) {
							clearCell(idx);
						}
					}
				}
				if (idx < offsets.length) {
					if (offsets[idx] != 0) {
						moving = true;
					}
					if (offsets[idx] > 0) {
						redrawFlags[idx] = 1;
						offsets[idx] += speedLevel;
					} else if (offsets[idx] < 0) {
						redrawFlags[idx] = 1;
						offsets[idx] -= speedLevel;
					}
					// Past cellSize - 1 the slide is done and the bytes swap. The +1 side is
					// visited first, so it reaches 26 (1 + 5 * 5) while its partner is still at
					// -21; zeroing the partner keeps the pair from swapping twice.
					if (offsets[idx] > cellSize - 1) {
						offsets[idx] = 0;
						redrawFlags[idx + 1] = 1;
						redrawFlags[idx] = 1;
						needsRebuild = true;
						offsets[idx + 1] = 0;
						byte swap = cells[idx + 1];
						cells[idx + 1] = cells[idx];
						cells[idx] = swap;
						// Swapping into an empty cell lets gravity act, so boardChanged wakes
						// recordResult.
						if (swap == 0) {
							boardChanged = true;
						}
					} else if (offsets[idx] < 1 - cellSize) {
						offsets[idx] = 0;
						redrawFlags[idx - 1] = 1;
						redrawFlags[idx] = 1;
						byte swap = cells[idx - 1];
						cells[idx - 1] = cells[idx];
						cells[idx] = swap;
						if (swap == 0) {
							boardChanged = true;
						}
						needsRebuild = true;
					}
				}
			}
			if (!moving) {
				fallPending = false;
			}
			// levelTier is the highest occupied row, capped at 12 by tierColors' length; moveDown
			// also uses it as the cursor's row limit.
			int previousLevelTier = levelTier;
			levelTier = topFilled / 6;
			if (levelTier >= tierColors.length) {
				levelTier = tierColors.length - 1;
			}
			if (previousLevelTier != levelTier) {
				needLayout = true;
			}
			int statCount = stats.length;
			for (int s = 0; s < statCount; s++) {
				// Every fourth tick, each shown stat closes half its gap plus one: a gap of 60
				// goes 29, 14, 6, 2, 0.
				if (shownStats[s] < stats[s] && tickCounter % 4 == 0) {
					int diff = stats[s] - shownStats[s];
					int step = diff / 2 + 1;
					if (step > diff) {
						step = diff;
					}
					shownStats[s] += step;
				}
			}
			// Several thresholds can pass in one tick. Each adds 300 + level * 250, so levels
			// start at 300, 850 and 1650 points.
			while (stats[0] >= nextLevelScore) {
				nextLevelScore += 300 + level * 250;
				// The idle rise speeds up with each level: 48 becomes 41 at level 2.
				quietLimit = quietLimit * 6 / 7;
				level++;
				// With GameResources.demoMode set, reaching level 2 outside bonus mode ends play
				// at once.
				if (GameResources.demoMode && level >= 2 && !bonusMode) {
					finishLevel();
					return;
				}
				if (level > 40) {
					pace = 100;
				} else {
					pace = -5 * level + 305;
				}
				needLayout = true;
				BackgroundEffects.startIntro(true);
			}
		}
	}

	/**
	 * Empties a cell at the end of its clear and blasts its 3x3 neighbourhood, which stops at
	 * columns 0 and 5, above row 0 and at the top row. A neighbour whose timer is more than one
	 * tick behind this cell's is emptied, except a 7, which is set to 30 so it explodes on the
	 * next tick; piece cells are left in place. Cells above the top neighbour row are flagged to
	 * fall.
	 */
	private void clearCell(int idx) {
		int col = idx % 6;
		int row = idx / 6;
		int colStart = -1;
		int colEnd = 1;
		int rowStart = -6;
		int rowEnd = 6;
		if (row == 1) {
			rowStart = 0;
		}
		if (col == 0) {
			colStart = 0;
		}
		if (col == 5) {
			colEnd = 0;
		}
		if (row == boardRows) {
			rowEnd = 0;
		}
		for (int dx = colStart; dx <= colEnd; dx++) {
			for (int dy = rowStart; dy <= rowEnd; dy += 6) {
				if (clearTimers[idx] - clearTimers[idx + dx + dy] > 1) {
					int neighbor = idx + dx + dy;
					if (!isPiece(neighbor)) {
						clearTimers[neighbor] = 0;
						if (cells[neighbor] == 7) {
							clearTimers[neighbor] = 30;
						} else {
							cells[neighbor] = 0;
						}
					}
					if (dy == rowEnd) {
						propagateFall(neighbor);
					}
					freshFlags[neighbor] = 0;
				}
			}
		}
		clearTimers[idx] = 0;
		cells[idx] = 0;
		boardChanged = true;
		needsRedraw = true;
		freshFlags[idx] = 0;
	}

	/**
	 * Walks up from idx while the cell above is filled, marking each one as fresh so its next
	 * match counts as a chain, and flags that a cascade is under way. It stops before row 23.
	 */
	private void propagateFall(int idx) {
		for (; idx < 138 && cells[idx + 6] != 0; idx += 6) {
			refillPending = true;
			refillNeeded = true;
			freshFlags[idx + 6] = 1;
		}
	}

	/**
	 * A cell is settled when it is filled and has no slide, no fall and no clear in progress.
	 */
	private boolean isSettled(int idx) {
		return 0 != cells[idx] && 0 == offsets[idx] && 0 == fallTimers[idx] && 0 == clearTimers[idx];
	}

	/**
	 * Routes a key by state. It does nothing while stopped, not running or counting down. Paused,
	 * it uses menu keys; with a dialog open, the dialog answers; otherwise, cursor moves and
	 * swaps, with no play keys in bonus mode. In every dialog, keyCodes[11] takes the confirming
	 * branch and keyCodes[12] the other.
	 */
	public final void onKey(int key) {
		if (!running || stopped || countdownActive) {
			return;
		}
		if (paused) {
			if (key != Canvas.KEY_NUM2 && key != GameResources.keyCodes[7]) {
				if (key != Canvas.KEY_NUM8 && key != GameResources.keyCodes[8]) {
					if (key == GameResources.keyCodes[11] || key == Canvas.KEY_NUM5 || key == GameResources.keyCodes[3]) {
						menuSelect();
					}
					return;
				}
				menuNext();
				return;
			}
			menuPrev();
			return;
		}
		if (MainScreen.messageOpen) {
			// Keys are ignored until the dialog reports state 1.
			if (MainScreen.messageState != 1) {
				return;
			}
			if (MainScreen.pendingQuit) {
				MainScreen.handleGlobalKey(key);
				return;
			}
			if (!quitConfirm && !MainScreen.extraFlag && !restartConfirm && MainScreen.startingGame) {
				script.size();
			}
			// Game-over dialog: keyCodes[11] starts a new game through phase 0, and keyCodes[12]
			// just closes it.
			if (MainScreen.extraFlag) {
				if (key != GameResources.keyCodes[11] && key != GameResources.keyCodes[12]) {
					return;
				}
				if (key == GameResources.keyCodes[11]) {
					hideDialogs();
					phase = 0;
					MainScreen.extraFlag = false;
					return;
				}
				MainScreen.extraFlag = false;
				BackgroundEffects.resetFade();
				tutorialShown = false;
				MainScreen.hideMessage();
				return;
			}
			if (key == GameResources.keyCodes[11] || key == GameResources.keyCodes[12]) {
				if (tutorialShown) {
					BackgroundEffects.resetFade();
					tutorialShown = false;
				}
				if (restartConfirm) {
					if (key == GameResources.keyCodes[11]) {
						startLevel();
						restartConfirm = false;
						MainScreen.dismissMessage();
						return;
					}
					restartConfirm = false;
					MainScreen.hideMessage();
					pauseGame();
					return;
				}
				// At the end of the tutorial script, the answer decides between ending the session
				// and starting a normal game.
				if (waiting) {
					waiting = false;
					if (scriptPos >= script.size()) {
						if (MainScreen.startingGame) {
							MainScreen.startingGame = false;
							if (key == GameResources.keyCodes[12]) {
								endSession();
							} else {
								gameOver();
							}
						} else {
							gameOver();
						}
						MainScreen.hideMessage();
						return;
					}
				}
				// Quit confirmation: declining returns to the pause menu. Confirming records the
				// game up to pauseAt (except in bonus mode) and then ends the session or resets
				// the fade.
				if (quitConfirm) {
					quitConfirm = false;
					if (key != GameResources.keyCodes[11]) {
						needsRedraw = true;
						needLayout = true;
						BackgroundEffects.clearFrame();
						fullRedraw = true;
						MainScreen.hideMessage();
						pauseGame();
						return;
					}
					playDuration = pauseAt - gameStartMs;
					if (!bonusMode) {
						endLevelWith(false, true);
					} else {
						clearLevelState();
					}
					if (MainScreen.startingGame) {
						endSession();
						MainScreen.hideMessage();
						return;
					}
					BackgroundEffects.resetFade();
				}
				if (pendingMenu) {
					pendingMenu = false;
					if (key == GameResources.keyCodes[11]) {
						MainScreen.hideMessage();
						gameOver();
						return;
					}
					MainScreen.hideMessage();
					pauseGame();
					return;
				}
				MainScreen.hideMessage();
			}
			return;
		}
		// keyCodes[11] opens the pause menu unless a bonus-mode dialog is active; the digit
		// mapping below still runs.
		if (key == GameResources.keyCodes[11] && !isBonusActive()) {
			pauseGame();
		}
		if (bonusMode) {
			return;
		}
		switch (GameResources.mapDigitKey(key)) {
			case 1:
				swapAtCursor();
				return;
			case 2:
				moveLeft();
				return;
			case 4:
				moveRight();
				return;
			case 8:
				moveDown();
				return;
			case 16:
				moveUp();
				return;
			default:
				switch (key) {
					case Canvas.KEY_NUM0:
						requestBonus();
						return;
					default:
						return;
				}
		}
	}

	/**
	 * Opens the pause menu only when no dialog is open or active and the game isn't already
	 * paused. pauseAt serves as the game's end time if the player quits from the menu.
	 */
	public final void pauseGame() {
		if (!MainScreen.messageOpen && !MainScreen.messageActive && !paused) {
			pauseAt = System.currentTimeMillis();
			paused = true;
			pauseRequested = true;
			needsRedraw = true;
			needLayout = true;
			menuSel = 0;
			BackgroundEffects.clearFrame();
			menuOpen = true;
			GameResources.stopSound();
			MainScreen.setSoftKeys(31, -1);
		}
	}

	private void resumeGame(boolean playSound) {
		if (paused) {
			paused = false;
			restartConfirm = false;
			needsRedraw = true;
			needLayout = true;
			BackgroundEffects.clearFrame();
			fullRedraw = true;
			if (playSound) {
				GameResources.playSound(1);
			}
			MainScreen.setSoftKeys(37, -1);
		}
	}

	private void restartAll() {
		resetGame();
		zeroStats();
		needLayout = true;
		needsRedraw = true;
	}

	/**
	 * Starts a swap of the two cells under the cursor. It acts only in phase 2, or in phase 1 with
	 * seedBump at 0, and never with piece cells. Two settled cells slide past each other, and one
	 * settled cell next to a placeable empty cell slides into it alone. fallPending stays set only
	 * when the swap began while the board was busy, which holds off flushCombos until tick sees
	 * nothing sliding.
	 */
	private void swapAtCursor() {
		synchronized (syncLock) {
			if (phase != 2 && (phase != 1 || seedBump != 0)) {
				return;
			}
			int idx = cursorCol + cursorRow * 6;
			if (cells[idx] >= 10 && cells[idx] <= 21 || cells[idx + 1] >= 10 && cells[idx + 1] <= 21) {
				return;
			}
			if (isSettled(idx) && isSettled(idx + 1)) {
				offsets[idx] = 1;
				offsets[idx + 1] = -1;
				fallPending = true;
			} else {
				if (isSettled(idx) && canPlace(idx + 1)) {
					offsets[idx] = 1;
					fallPending = true;
				}
				if (isSettled(idx + 1) && canPlace(idx)) {
					offsets[idx + 1] = -1;
					fallPending = true;
				}
			}
			if (fallPending && canAct()) {
				fallPending = false;
			}
		}
	}

	/**
	 * Menu order: 0 resumes, 1 cycles the volume, 2 restarts (or leaves the script in bonus mode),
	 * 3 quits. Items 2 and 3 close the menu and open a confirmation that onKey handles.
	 */
	private void menuSelect() {
		if (menuSel == 0) {
			resumeGame(true);
			return;
		}
		if (menuSel == 1) {
			GameResources.cycleVolume();
			GameResources.stopSound();
			return;
		}
		if (menuSel == 2) {
			if (!bonusMode) {
				resumeGame(false);
				restartConfirm = true;
				MainScreen.showMessage(modeNames[1], GameResources.helpTexts[16], 3);
				needsRedraw = true;
				needLayout = true;
				return;
			}
			resumeGame(false);
			pendingMenu = true;
			MainScreen.showMessage(modeNames[1], GameResources.helpTexts[17], 3);
			needsRedraw = true;
			needLayout = true;
			return;
		}
		if (menuSel == 3) {
			resumeGame(false);
			needsRedraw = true;
			needLayout = true;
			quitConfirm = true;
			if (MainScreen.startingGame) {
				MainScreen.showMessage(modeNames[1], GameResources.helpTexts[14], 3);
				return;
			}
			MainScreen.showMessage(modeNames[1], GameResources.helpTexts[15], 3);
		}
	}

	private void moveLeft() {
		if (cursorCol > 0) {
			markCursor();
			cursorCol--;
		}
	}

	/**
	 * Stops at column 4, since the cursor spans two columns.
	 */
	private void moveRight() {
		if (cursorCol < 4) {
			markCursor();
			cursorCol++;
		}
	}

	/**
	 * Raises cursorRow, which draws the cursor one row higher, up to levelTier, the highest
	 * occupied row.
	 */
	private void moveDown() {
		if (cursorRow < levelTier) {
			markCursor();
			cursorRow++;
		}
	}

	/**
	 * Wraps from the first item to the last; drawMenu sets menuCount to 4.
	 */
	private void menuPrev() {
		if (menuSel == 0) {
			menuSel = menuCount - 1;
			return;
		}
		menuSel--;
	}

	/**
	 * At row 1 the cursor can't go lower, so the key asks for a new row instead.
	 */
	private void moveUp() {
		if (cursorRow > 1) {
			markCursor();
			cursorRow--;
			return;
		}
		requestBonus();
	}

	/**
	 * Wraps from the last item back to the first.
	 */
	private void menuNext() {
		if (menuSel == menuCount - 1) {
			menuSel = 0;
			return;
		}
		menuSel++;
	}

	/**
	 * Marks both cells under the cursor for repaint before it moves, so the cells at the old
	 * position are drawn again.
	 */
	private void markCursor() {
		int idx = cursorCol + cursorRow * 6;
		redrawFlags[idx] = 1;
		redrawFlags[idx + 1] = 1;
	}

	/**
	 * Asks the stack to rise to the next row now. This takes effect only when no countdown runs
	 * and row 11 is empty: pendingReset then makes updateGame add a pixel each frame until addRow,
	 * up to 25 frames for a 25 px row.
	 */
	private void requestBonus() {
		bonusRequested = true;
		if (bonusTicks == 0) {
			boolean anyFilled = false;
			for (int row = bufferStart; row < bufferStart + 6; row++) {
				if (cells[row] != 0) {
					anyFilled = true;
					break;
				}
			}
			if (!anyFilled) {
				pendingReset = true;
			}
		}
	}

	/**
	 * Marks the columns with a cell in row 11 and returns whether there are any; a column that
	 * newly becomes active restarts the shake scroll. Walking down each occupied column, every
	 * piece cell also marks the other columns its piece spans.
	 */
	private boolean markActiveColumns() {
		boolean any = false;
		for (int row = bufferStart; row < bufferStart + 6; row++) {
			if (cells[row] != 0) {
				if (columnActive[row % 6] == 0) {
					scrollPhase = 0;
				}
				columnActive[row % 6] = 1;
				any = true;
			} else {
				columnActive[row - bufferStart] = 0;
			}
		}
		if (any) {
			for (int row = bufferStart; row < bufferStart + 6; row++) {
				int idx = row;
				while (cells[idx] != 0) {
					if (cells[idx] >= 10 && cells[idx] <= 21) {
						if (idx % 6 != 5) {
							for (int right = idx + 1; cells[right] >= 10 && cells[right] <= 21 && columnActive[right % 6] == 0; right++) {
								columnActive[right % 6] = 1;
								if (right % 6 == 5) {
									break;
								}
							}
						}
						if (idx % 6 != 0) {
							for (int left = idx - 1; cells[left] >= 10 && cells[left] <= 21 && columnActive[left % 6] == 0; left--) {
								columnActive[left % 6] = 1;
								if (left % 6 == 0) {
									break;
								}
							}
						}
					}
					idx -= 6;
					if (idx <= 0) {
						break;
					}
				}
			}
		}
		return any;
	}

	/**
	 * Moves every row up by one and adds a new row 0 once the stack has risen a full cell. It does
	 * nothing while row 23 holds a cell, which stops the rise. Timers, fresh marks and slides move
	 * with their cells, the cursor moves up with them, and popups advance so they stay over their
	 * cells.
	 */
	private void addRow() {
		synchronized (syncLock) {
			boolean blocked = false;
			for (int i = 138; i < 144; i++) {
				if (cells[i] != 0) {
					blocked = true;
				}
			}
			if (blocked) {
				return;
			}
			if (cursorRow < boardRows) {
				cursorRow++;
			}
			for (int col = 0; col < 6; col++) {
				for (int row = 23; row >= 1; row--) {
					int idx = col + row * 6;
					cells[idx] = cells[idx - 6];
					freshFlags[idx] = freshFlags[idx - 6];
					if (freshFlags[idx] != 0) {
						refillPending = true;
					}
					clearTimers[idx] = clearTimers[idx - 6];
					if (idx < fallTimers.length) {
						fallTimers[idx] = fallTimers[idx - 6];
						if (idx < offsets.length) {
							offsets[idx] = offsets[idx - 6];
						}
					}
				}
			}
			for (int col = 0; col < 6; col++) {
				offsets[col] = 0;
				fallTimers[col] = 0;
				clearTimers[col] = 0;
				freshFlags[col] = 0;
				redrawFlags[col + 6] = 1;
				// A scripted row from the current tutorial event replaces the random one.
				if (bonusMode && pendingReset && currentStep != null) {
					cells[col] = currentStep.newRow[col];
				} else {
					cells[col] = randomCell(col, true);
				}
			}
			for (int k = 0; k < chainPopups.size(); k++) {
				peekChainPopup(k).advance();
			}
			for (int k = 0; k < scorePopups.size(); k++) {
				peekScorePopup(k).advance();
			}
			// The rows have moved a full cell, so the pixel rise starts over and any forced rise
			// ends.
			scrollOffset = 0;
			pendingReset = false;
			needsRebuild = true;
		}
	}

	/**
	 * Draws until the value differs from its vertical neighbour and from the cell at index - 1
	 * (that check is skipped at index 0). The vertical neighbour is the cell above for a new
	 * bottom row and the cell below for a board fill, since the fill runs upward. Only board fills
	 * are limited to plain values; new bottom rows can also hold 7 and flagged values.
	 */
	private byte randomCell(int index, boolean fromTop) {
		boolean plainOnly = true;
		if (fromTop) {
			plainOnly = false;
		}
		byte candidate;
		do {
			candidate = randomPiece(plainOnly);
		} while ((fromTop ? candidate == cells[index + 6] : index >= 6 && candidate == cells[index - 6])
				|| index != 0 && candidate == cells[index - 1]);
		return candidate;
	}

	/**
	 * One gravity pass over rows 0..22: each filled cell above an empty one falls. A piece falls
	 * only as a whole, and only if every cell under it is empty and not being slid into. Rows up
	 * to 12 fall gradually through dropOne, and higher rows move a whole row at once. The result
	 * tells whether anything moved, and updateDrops keeps calling it while true; an exception also
	 * counts as movement, so the pass runs again next frame.
	 */
	private boolean recordResult() {
		try {
			boolean changed;
			synchronized (syncLock) {
				rescanCount++;
				boolean moved = false;
				for (int row = 0; row < 23; row++) {
					for (int col = 0; col < 6; col++) {
						int idx = col + row * 6;
						if (0 != cells[idx + 6] && 0 == cells[idx]) {
							if (idx + 6 < fallTimers.length && cells[idx + 6] != 16) {
								if (fallTimers[idx + 6] != 0) {
									moved = true;
									dropOne(idx + 6);
									continue;
								}
								// A neighbour sliding into this cell has claimed it, so the cell
								// above waits.
								if (col < 5 && offsets[idx + 1] < 0 || col > 0 && offsets[idx - 1] > 0) {
									continue;
								}
							}
							if (cells[idx + 6] >= 10 && cells[idx + 6] <= 21) {
								// Code 19 starts a piece that ends at code 21 in the same row; it
								// falls only if all cells under it are clear.
								if (cells[idx + 6] == 19) {
									int startIdx = idx + 6;
									boolean clear = true;
									idx++;
									for (; cells[idx + 6] != 21; idx++) {
										if (cells[idx] != 0 || idx % 6 != 0 && idx < offsets.length && offsets[idx - 1] > 0) {
											clear = false;
										}
									}
									int endIdx = idx + 6;
									if (cells[idx] != 0 || idx % 6 != 5 && idx + 1 < offsets.length && offsets[idx + 1] < 0) {
										clear = false;
									}
									col = endIdx % 6;
									if (clear) {
										moved = true;
										if (row + 1 < boardRows + 2) {
											for (int k = startIdx; k <= endIdx; k++) {
												dropOne(k);
											}
										} else {
											for (int k = startIdx; k <= endIdx; k++) {
												cells[k - 6] = cells[k];
												cells[k] = 0;
											}
										}
									}
								} else if (cells[idx + 6] == 16) {
									int startIdx = idx + 6;
									boolean ok = true;
									idx++;
									for (; cells[idx + 6] != 18; idx++) {
										if (cells[idx] != 0 || idx % 6 != 0 && idx < offsets.length && offsets[idx - 1] > 0) {
											ok = false;
										}
									}
									if (cells[idx] != 0 || idx % 6 != 5 && idx + 1 < offsets.length && offsets[idx + 1] < 0) {
										ok = false;
									}
									int endIdx = idx + 6;
									col = endIdx % 6;
									if (ok) {
										moved = true;
										lockedIndex = (short) startIdx;
										boolean overflow = false;
										int scan = startIdx + 6;
										int count = 2;
										while (cells[scan] >= 10 && cells[scan] <= 21 && cells[scan] != 10) {
											scan += 6;
											count++;
											if (scan > 144) {
												overflow = true;
												break;
											}
										}
										chainLength = count;
										if (cells[scan] < 10 || cells[scan] > 21 || overflow) {
											count--;
										}
										int step = 0;
										// The part of the stack that would lie above row 12 can't
										// use fall timers, so it moves a whole row at once.
										if (row + count < boardRows + 2) {
											for (; step < count; step++) {
												for (int k = startIdx; k <= endIdx; k++) {
													dropOne(k);
												}
												startIdx += 6;
												endIdx += 6;
											}
										} else {
											if (row + 1 < boardRows + 2) {
												boolean anyDropped = false;
												for (; step < boardRows + 1 - row; step++) {
													for (int k = startIdx; k <= endIdx; k++) {
														if (dropOne(k)) {
															anyDropped = true;
														}
													}
													startIdx += 6;
													endIdx += 6;
												}
												if (anyDropped) {
													for (; step < count; step++) {
														for (int k = startIdx; k <= endIdx; k++) {
															cells[k - 6] = cells[k];
															cells[k] = 0;
															freshFlags[k - 6] = freshFlags[k];
															freshFlags[k] = 0;
														}
														startIdx += 6;
														endIdx += 6;
													}
												}
												continue;
											}
											for (; step < count; step++) {
												for (int k = startIdx; k <= endIdx; k++) {
													cells[k - 6] = cells[k];
													cells[k] = 0;
												}
												startIdx += 6;
												endIdx += 6;
											}
										}
									}
								}
							} else {
								// A plain cell falls by fall timer up to row 12 and jumps a whole
								// row above it.
								moved = true;
								if (row < boardRows + 1) {
									dropOne(idx + 6);
									if (fallTimers[idx + 6] >= cellPx) {
										cells[idx] = cells[idx + 6];
										cells[idx + 6] = 0;
										fallTimers[idx + 6] = 0;
										if (freshFlags[idx + 6] >= 1) {
											freshFlags[idx] = freshFlags[idx + 6];
											freshFlags[idx + 6] = 0;
										}
									}
								} else {
									cells[idx] = cells[idx + 6];
									cells[idx + 6] = 0;
								}
							}
						}
					}
				}
				changed = moved;
			}
			return changed;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Adds fallSpeed to a cell's fall and moves it down a row once the total reaches cellSize: at
	 * 10 px per call a 25 px cell moves on the third call (30), at 2 px on the thirteenth. It
	 * returns true only on the call that moves the cell. For a piece, a filled cell among the six
	 * from two rows below the old index counts as landing and requests a shake.
	 */
	private boolean dropOne(int idx) {
		fallTimers[idx] += fallSpeed;
		redrawFlags[idx] = 1;
		if (fallTimers[idx] >= cellSize) {
			cells[idx - 6] = cells[idx];
			cells[idx] = 0;
			if (freshFlags[idx] >= 1) {
				freshFlags[idx - 6] = freshFlags[idx];
				freshFlags[idx] = 0;
			}
			fallTimers[idx] = 0;
			redrawFlags[idx - 6] = 1;
			// The tracked piece from recordResult also starts the 1000 ms landing shake in
			// drawBoard the first time it lands.
			if (idx == lockedIndex) {
				if (lockIndex != lockedIndex) {
					boolean clear = true;
					for (int k = idx - 12; k < idx - 6; k++) {
						if (cells[k] != 0) {
							clear = false;
							break;
						}
					}
					if (!clear) {
						if (GameResources.soundOn) {
							shakeRequested = true;
						}
						lockIndex = (short) (lockedIndex - 6);
						landTime = System.currentTimeMillis();
						landingActive = true;
						needsRedraw = true;
					}
					return true;
				}
				lockIndex -= 6;
			} else if (isPiece(idx)) {
				boolean clear = true;
				for (int k = idx - 12; k < idx - 6; k++) {
					if (cells[k] != 0) {
						clear = false;
						break;
					}
				}
				if (!clear) {
					shakeRequested = true;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	private boolean isPiece(int idx) {
		if (cells[idx] >= 10 && cells[idx] <= 21) {
			return true;
		}
		return false;
	}

	private void showCountdown() {
		if (countdownActive) {
			drawCountdown();
		}
	}

	/**
	 * Normal in-play paint: the background when a full redraw is due, the board in the playing
	 * phases, and the HUD only when needLayout asks for it. needsRedraw stays on during the
	 * landing shake, so the whole board keeps redrawing.
	 */
	private void drawFrame() {
		if (needsRedraw) {
			clearPanel();
		}
		if (phase == 2 || phase == 1 && seedBump == 0) {
			drawBoard();
		}
		if (!landingActive) {
			needsRedraw = false;
		}
		if (needLayout) {
			drawHud();
			needLayout = false;
		}
	}

	/**
	 * Blacks out the board's column span, then redraws the top background image over it.
	 */
	private void clearPanel() {
		gfx.setColor(0x000000);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		gfx.fillRect(boardX - 1, 0, panelSpan, GameView.screenHeight - MainScreen.edgeMargin);
		if (!Mid.started && !Mid.loaded) {
			gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			gfx.drawImage(footerImage, 1, columnHeight, Graphics.TOP | Graphics.LEFT);
		}
		gfx.setClip(boardX - 1, 0, panelSpan, GameView.screenHeight);
		gfx.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	/**
	 * Called while a dialog, fade or pause covers the game; it notes when the cover began.
	 * stopTimer then adds that span to gameStartMs, so the play clock skips covered time. While
	 * timerRunning is set, updateGame runs no game logic.
	 */
	public final void startTimer() {
		if (!timerRunning) {
			pauseStart = System.currentTimeMillis();
			timerRunning = true;
		}
	}

	public final void stopTimer() {
		if (timerRunning) {
			timerRunning = false;
			gameStartMs += System.currentTimeMillis() - pauseStart;
		}
	}

	/**
	 * With no dialog, fade or pause, it closes any covered span and draws the play frame, plus the
	 * countdown in phase 1. Otherwise it opens the covered span and redraws the whole board and
	 * HUD each frame; when paused, only the first paint after pauseGame does this. The dialog,
	 * fade and pause menu are then drawn over it. A finished fade ends the session and stops the
	 * game thread.
	 */
	public final void paint(Graphics g) {
		gfx = g;
		paintTicks++;
		if (!MainScreen.messageOpen && !BackgroundEffects.isFading() && !paused) {
			stopTimer();
			if (phase == 1 || phase == 2 || phase == 3) {
				if (!countdownActive) {
					drawFrame();
				}
				if (phase == 1) {
					showCountdown();
				}
			}
			return;
		}
		startTimer();
		if (!paused || pauseRequested) {
			pauseRequested = false;
			needsRedraw = true;
			clearPanel();
			drawBoard();
			fullRedraw = true;
			drawHud();
			fullRedraw = true;
		}
		if (MainScreen.messageOpen) {
			if (!MainScreen.paintMessageBox(gfx)) {
				needsRedraw = true;
				needLayout = true;
			}
			skipFrame = false;
		}
		if (BackgroundEffects.isFading()) {
			if (BackgroundEffects.fadeTransition(gfx)) {
				quitConfirm = false;
				renderPending = true;
				finished = true;
				releaseAssets();
				running = false;
			}
			skipFrame = false;
		}
		if (paused) {
			drawMenu(gfx);
			skipFrame = false;
			menuOpen = false;
		}
	}

	private void drawHud() {
		drawHudAll();
	}

	/**
	 * Repaints the side panel. The fixed parts (frames, labels, level slider) are drawn only when
	 * fullRedraw is set. Each value below is redrawn only when it differs from its shown copy.
	 */
	private void drawHudAll() {
		int hudTop = layoutTop + panelH + layoutPad;
		int sliderH = sliderImage.getHeight();
		int sliderW = sliderImage.getWidth();
		int hudY = layoutTop - layoutPad - sliderH;

		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		gfx.drawImage(columnImage, 1, 0, Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(columnImage, panelX, 0, Graphics.TOP | Graphics.LEFT);
		gfx.setColor(0x000000);
		gfx.fillRect(0, columnHeight, rightX, GameView.screenHeight - columnHeight);
		gfx.drawLine(0, 0, 0, GameView.screenHeight);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		gfx.drawImage(footerImage, 1, columnHeight, Graphics.TOP | Graphics.LEFT);

		if (fullRedraw) {
			if (GameView.screenWidth > 240) {
				int bgWidth = bgImage.getWidth();
				gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				gfx.setColor(0x000000);
				gfx.fillRect(bgWidth, 0, GameView.screenWidth - bgWidth - panelW, GameView.screenHeight - MainScreen.edgeMargin);
			}
			gfx.setClip(rightX, 0, GameView.screenWidth - panelX, topBarH);
			gfx.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			gfx.setColor(0x000000);
			gfx.fillRect(rightX, topBarH, GameView.screenWidth - panelX, GameView.screenHeight - topBarH);
			gfx.drawImage(panelImage, GameView.screenWidth - panelW, layoutTop, Graphics.TOP | Graphics.LEFT);

			if (!MainScreen.messageOpen) {
				if (!paused) {
					if (!isBonusActive()) {
						MainScreen.setSoftKeys(37, -1);
					}
				} else {
					MainScreen.setSoftKeys(31, -1);
				}
			}
			// Setting the shown copies to -1 forces every value below to redraw after a full
			// repaint.
			shownScore = -1;
			shownTime = -1;
			shownTier = -1;
			shownGoal = -1;
			shownNext = -1;
			shownLevel = -1;
			drawHudBackground(hudY);

			int labelY = hudY - layoutUnit - smallLineGap;
			int labelX = GameView.screenWidth - (panelW >> 1);
			GameResources.drawTextTopCenter(2, GameResources.uiTexts[26], labelX, labelY);

			int iconX = GameView.screenWidth - panelW + (sliderW >> 1);
			int iconY = hudY + (sliderImage.getHeight() >> 1);
			gfx.drawImage(miniCubeImage, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);

			if (Mid.running) {
				int textX = GameView.screenWidth - (panelW >> 1);
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[38], textX, timerY);
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[28], textX, scoreY);
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[26], textX, scoreY + GameResources.getLineHeight(1));
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[39], textX, bestY);
			} else {
				int textX = GameView.screenWidth - (panelW >> 1);
				int textY = layoutTop + layoutGap + 1;
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[38], textX, textY);
				textY = textY + (lineGap << 1);
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[28], textX, textY);
				textY = textY + lineGap;
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[26], textX, textY);
				textY = textY + (lineGap << 1);
				GameResources.drawTextTopCenter(1, GameResources.uiTexts[39], textX, textY);
			}
			fullRedraw = false;
		}
		if (shownLevel != level) {
			shownLevel = level;
			int labelY = hudY + (sliderImage.getHeight() >> 1) - (smallLineGap >> 1);
			int labelX = GameView.screenWidth - (panelW - sliderW >> 1);
			GameResources.drawTextTopCenter(2, Integer.toString(level), labelX, labelY);
		}
		if (shownScore != shownStats[0]) {
			drawScore(panelW);
		}
		if (shownGoal != nextLevelScore) {
			int textX = GameView.screenWidth - (panelW >> 1);
			int textY;
			if (Mid.running) {
				textY = scoreY + 2 * GameResources.getLineHeight(1) + 2;
			} else {
				textY = layoutTop + layoutGap + 1 + (lineGap << 2);
			}
			String goalText = String.valueOf(nextLevelScore);
			int measured = GameResources.measureText(2, goalText);
			int boxW = measured;
			// The backing box takes the wider of the old and new widths, so it fully covers a
			// longer old number.
			if (goalWidth != measured) {
				if (goalWidth > measured) {
					boxW = goalWidth;
				} else {
					boxW = measured;
				}
			}
			gfx.setColor(0x000000);
			gfx.fillRect(textX - (boxW >> 1), textY - 1, boxW, GameResources.getLineHeight(2) - 1);
			GameResources.drawTextTopCenter(2, goalText, textX, textY);
			shownGoal = nextLevelScore;
		}
		if (shownNext != MainScreen.topScores[0]) {
			int textX = GameView.screenWidth - (panelW >> 1);
			int textY;
			if (Mid.running) {
				textY = bestY + GameResources.getLineHeight(1) + 2;
			} else {
				textY = layoutTop + layoutGap + 1 + lineGap * 6;
			}
			String bestText = String.valueOf(MainScreen.topScores[0]);
			int measured = GameResources.measureText(2, bestText);
			int boxW = measured;
			if (nextWidth != measured) {
				if (goalWidth > measured) {
					boxW = goalWidth;
				} else {
					boxW = measured;
				}
			}
			gfx.setColor(0x000000);
			gfx.fillRect(textX - (boxW >> 1), textY - 1, boxW, smallLineGap);
			GameResources.drawTextTopCenter(2, bestText, textX, textY);
			shownNext = MainScreen.topScores[0];
		}
		// A tier change repaints the tier box in its colour, and either change redraws the clock
		// over it.
		if (shownTier != levelTier || shownTime != minutesPart * 60 + secondsPart) {
			if (shownTier != levelTier) {
				int boxY = hudTop + 2;
				int boxX = GameView.screenWidth - panelW + 2;
				gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
				gfx.setColor(tierColors[levelTier]);
				gfx.fillRect(boxX + 1, boxY + 1, panelW + sliderImage.getWidth(), sliderImage.getHeight() - 4 - 2);
			}
			int clockX = GameView.screenWidth - panelW + (sliderImage.getWidth() >> 1) - 3;
			gfx.drawImage(clockImage, clockX + 1, boardTopY + (lineGap >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
			drawClock();
		}
		MainScreen.paintSoftKeys(gfx);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	private void drawHudBackground(int y) {
		int sliderH = sliderImage.getHeight();
		int handleH = handleImage.getHeight();
		int x = GameView.screenWidth - panelW + (sliderImage.getWidth() >> 1);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		gfx.drawImage(handleImage, x, y, Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(handleImage, x, y + sliderH - handleH, Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(sliderImage, x - (sliderImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws cells that changed or are animating, then the popups, cursor and debug text, in
	 * board coordinates translated by the scroll.
	 */
	private void drawBoard() {
		if (!demoMode) {
			paintsInGame++;
		} else {
			paintsDemo++;
		}
		gfx.setClip(boardX, boardY, 6 * cellPx, boardRows * cellPx);
		int baseX = boardX;
		// After this translation, row r is drawn at y = (boardRows - r - 1) * cellSize. Row 11
		// therefore starts scrollOffset pixels above the board top, and row 0 peeks in from below
		// as the stack rises.
		int topY = boardY + cellPx - scrollOffset;
		// For 1000 ms after the tracked piece lands, a chain of 4 or more rows jitters the board
		// by 1, 0, -1 and -2 px as tickCounter advances.
		if (landingActive) {
			if (System.currentTimeMillis() - landTime < 1000L) {
				if (chainLength >= 4) {
					topY += 1 - (tickCounter & 3);
				}
			} else {
				landingActive = false;
				needLayout = true;
			}
		}
		gfx.translate(baseX, topY);

		for (int row = 0; row < 24; row++) {
			for (int col = 0; col < 6; col++) {
				int idx = col + row * 6;
				if (cells[idx] != 0) {
					cellCount++;
				}
				if (needsRedraw || redrawFlags[idx] != 0 || clearTimers[idx] != 0) {
					// Row 0 is clipped to the pixels already in view and drawn with
					// BackgroundEffects.overlayImage over it; piece cells are not drawn there.
					if (row == 0) {
						if (clearTimers[idx] == 0) {
							redrawFlags[idx] = 0;
						}
						if (0 != cells[idx] && (cells[idx] < 10 || cells[idx] > 21)) {
							if (!Mid.started && !Mid.loaded) {
								gfx.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellSize, scrollOffset + 1);
							} else {
								gfx.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellSize, scrollOffset);
							}
							if (!Mid.started && !Mid.loaded) {
								drawCell(col * cellSize - ((cells[idx] & ~0x20) - 1) * cellSize, (boardRows - row - 1) * cellSize, cells[idx]);
								gfx.drawImage(BackgroundEffects.overlayImage, col * cellSize, (boardRows - row - 1) * cellSize, Graphics.TOP | Graphics.LEFT);
							} else if (scrollOffset > 0) {
								drawCell(col * cellSize - ((cells[idx] & ~0x20) - 1) * cellSize, (boardRows - row - 1) * cellSize, cells[idx]);
								gfx.drawImage(BackgroundEffects.overlayImage, col * cellSize, (boardRows - row - 1) * cellSize, Graphics.TOP | Graphics.LEFT);
							}
						}
					} else if (0 != cells[idx]) {
						if (clearTimers[idx] == 0) {
							redrawFlags[idx] = 0;
						}
						paintCount++;
						// A clearing plain cell plays BackgroundEffects' animation for timers
						// 1..29 and is erased from 30 on. A 7 is the exception: it keeps animating
						// until timer 60 - particleLife[2] and is then left undrawn. With a dialog
						// open or the game paused, clearing plain cells are skipped.
						if (clearTimers[idx] > 0) {
							if (cells[idx] < 10 || cells[idx] > 21) {
								if (!MainScreen.messageOpen && !paused) {
									if (clearTimers[idx] < 30) {
										int x = col * cellSize;
										int y = (boardRows - row - 1) * cellSize;
										BackgroundEffects.drawCell(gfx, x, y, BackgroundEffects.frameCounter, cells[idx]);
										continue;
									}
									if (clearTimers[idx] < 60) {
										if (cells[idx] == 7) {
											if (clearTimers[idx] > 60 - BackgroundEffects.particleLife[2]) {
												continue;
											}
											int x = col * cellSize;
											int y = (boardRows - row - 1) * cellSize;
											BackgroundEffects.drawCell(gfx, x, y, BackgroundEffects.frameCounter, cells[idx]);
											continue;
										}
										if (!needsRedraw) {
											eraseCell(col, row);
										}
										cellPx = cellSize;
									}
								}
								continue;
							}
							// Clearing pieces blink for timers 1..29: drawn when timer % 6 is 0..2
							// and erased when it is 3..5, so three ticks on and three off.
							if (clearTimers[idx] > 0 && clearTimers[idx] < 30) {
								// multi-cell pieces blink while clearing
								if (3 > clearTimers[idx] % 6) {
									gfx.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellPx, cellPx);
									drawCell(col * cellSize - ((cells[idx] & ~0x20) - 1) * cellSize, (boardRows - row - 1) * cellSize, cells[idx]);
									continue;
								}
								if (!needsRedraw) {
									eraseCell(col, row);
								}
								continue;
							}
						}
						// Offset into cubeSheet so the clip shows frame value - 1; value 3 shifts
						// the sheet left by 2 * 25 = 50 px.
						int shift = ((cells[idx] & ~0x20) - 1) * cellSize;
						if (bumpFlags[idx] != 0) {
							eraseCell(col, row);
							bumpFlags[idx] = 0;
							redrawFlags[idx] = 1;
						}
						// Rows 0..11 can slide and fall, row 12 can only fall, and higher rows are
						// drawn in place.
						if (idx < offsets.length) {
							if (shakeFlags[idx] != 0 && bonusTicks > 0) {
								animateFall(idx, col, row, shift);
							} else {
								shakeFlags[idx] = 0;
								if (!needsRedraw && (offsets[idx] > 0 || fallTimers[idx] > 0)) {
									eraseCell(col, row);
								}
								// Keeps the clip on screen: a cell falling past the visible height
								// is clipped one cell above the limit.
								int bottomY = (boardRows - row - 1) * cellSize + fallTimers[idx] + cellSize;
								int limitY = GameView.screenHeight - gfx.getTranslateY();
								int shownX = col * cellSize + offsets[idx];
								int clipTop;
								if (bottomY > limitY) {
									clipTop = limitY - cellSize;
								} else {
									clipTop = bottomY - cellSize;
								}
								gfx.setClip(shownX, clipTop, cellSize, cellSize);
								drawCell(shownX - shift, (boardRows - row - 1) * cellSize + fallTimers[idx], cells[idx]);
							}
						} else if (idx < fallTimers.length) {
							if (!needsRedraw && fallTimers[idx] > 0) {
								eraseCell(col, row);
							}
							int cellY = (boardRows - row - 1) * cellSize + fallTimers[idx];
							gfx.setClip(col * cellSize, cellY, cellSize, cellSize);
							drawCell(col * cellSize - shift, (boardRows - row - 1) * cellSize + fallTimers[idx], cells[idx]);
						} else {
							if (!needsRedraw) {
								eraseCell(col, row);
							}
							gfx.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellSize, cellSize);
							drawCell(col * cellSize - shift, (boardRows - row - 1) * cellSize, cells[idx]);
						}
					} else if (redrawFlags[idx] != 0) {
						if (!needsRedraw) {
							eraseCell(col, row);
						}
						redrawFlags[idx] = 0;
					}
				}
			}
		}
		gfx.setClip(boardX - baseX, boardY - topY, 6 * cellPx, boardRows * cellPx);
		// While the countdown runs, each active column gets a shake mark on row ((boardRows + 1) *
		// cellSize - scrollPhase) / cellSize. That row starts at 12 and moves down one row per 25
		// px of scrollPhase, about every 12 or 13 ticks.
		if (bonusTicks > 0 && quietTimer == 0) {
			for (int col = 0; col < 6; col++) {
				gfx.setClip(boardX - baseX, (columnActive[col] - 2) * cellSize, 6 * cellSize, (boardRows - columnActive[col] + 1) * cellSize);
				if (columnActive[col] != 0) {
					int idx = col + ((boardRows + 1) * cellSize - scrollPhase) / cellSize * 6;
					shakeFlags[idx] = 1;
					redrawFlags[idx] = 1;
				}
			}
		}
		gfx.setClip(-baseX, -topY, GameView.screenWidth, GameView.screenHeight);
		for (int k = 0; k < scorePopups.size(); k++) {
			ScorePopup scorePopup = peekScorePopup(k);
			// Popups last 60 ticks; removing at k-- keeps the loop from skipping the next one.
			if (tickCounter - scorePopup.startTick < scorePopupTicks) {
				if (demoMode) {
					scorePopup.draw(0, true);
				} else {
					scorePopup.draw(boardX - instance.boardX, false);
				}
			} else {
				scorePopups.removeElementAt(k--);
			}
		}
		for (int k = 0; k < chainPopups.size(); k++) {
			ChainPopup chainPopup = peekChainPopup(k);
			if (tickCounter - chainPopup.startTick < chainPopupTicks) {
				if (demoMode) {
					chainPopup.draw(0, true);
				} else {
					chainPopup.draw(boardX - instance.boardX, false);
				}
			} else {
				chainPopups.removeElementAt(k--);
			}
		}
		gfx.translate(-baseX, -topY);
		gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		if (shownStats[0] != lastStat) {
			needLayout = true;
			lastStat = shownStats[0];
		}
		if (demoMode && secondsPart != lastWidthValue) {
			lastWidthValue = secondsPart;
			drawClock();
			lastWidthValue = secondsPart;
		}
		if (demoMode) {
			int cursorY = boardY + (boardRows - cursorRow) * cellPx - scrollOffset;
			gfx.drawImage(cursorImage, boardX + cursorCol * cellPx, cursorY, Graphics.TOP | Graphics.LEFT);
		}
		if (demoMode && showFps) {
			gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			gfx.setColor(0x000000);
			gfx.fillRect(0, 0, GameView.screenWidth, 40);
			gfx.setColor(0xFFFFFF);
			gfx.drawString(new StringBuffer().append(" FPS: ").append((int) fps).append(" Dts: ").append(frameDebt).toString(),
					0, 5, Graphics.TOP | Graphics.LEFT);
		}
		if (comboQueue.size() != 0) {
			peekCombo(0).describe();
		}
		// On the playing board, while the stack is below row 4 and no row was requested, this only
		// sets skipFrame. Otherwise a pending skipFrame makes GameView invalidate everything.
		if (levelTier < 4 && !bonusRequested && demoMode) {
			skipFrame = true;
			return;
		}
		if (skipFrame) {
			GameView.invalidateAll();
		}
		skipFrame = false;
	}

	/**
	 * Draws a cell 3 px left of its place for one frame of the countdown shake. It then marks the
	 * cell and its left neighbour for erase and repaint on the next frame, which undoes the shift;
	 * in column 0 the edge strip is redrawn instead.
	 */
	public final void animateFall(int idx, int col, int row, int shift) {
		offsets[idx] -= 3;
		if (!needsRedraw) {
			eraseCell(col, row);
		}
		gfx.setClip(col * cellSize + offsets[idx], (boardRows - row - 1) * cellSize + fallTimers[idx], cellSize, cellSize);
		drawCell(col * cellSize + offsets[idx] - shift, (boardRows - row - 1) * cellSize + fallTimers[idx], cells[idx]);
		offsets[idx] += 3;
		shakeFlags[idx] = 0;
		redrawFlags[idx] = 1;
		bumpFlags[idx] = 1;
		if (idx % 6 == 0) {
			gfx.drawImage(columnImage, -4, -cellSize, Graphics.TOP | Graphics.LEFT);
			return;
		}
		redrawFlags[idx - 1] = 1;
		bumpFlags[idx - 1] = 1;
	}

	/**
	 * Resets the translation, builds the frame for four items if none is cached, and draws the
	 * items top down. Height = 22 + (marker height + 2) * 4 + 5, so a 16 px marker gives 99.
	 */
	private void drawMenu(Graphics graphics) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		menuCount = 3;
		menuCount++;
		int width = GameView.screenWidth;
		int height = 22 + (MainScreen.optionHand.getHeight() + 2) * menuCount + 5;
		if (BackgroundEffects.frameMissing() || redrawBg) {
			BackgroundEffects.buildFrame(width, height, false);
			redrawBg = false;
		}
		int centerX = GameView.screenWidth >> 1;
		int titleY = GameView.screenHeight / 2 - height / 2;
		BackgroundEffects.drawFrame(graphics, centerX, titleY);
		titleY += 5;
		int titleX = GameView.screenWidth >> 1;
		if (quitConfirm) {
			GameResources.drawTextTopCenter(1, modeNames[1], titleX, titleY);
		} else {
			GameResources.drawTextTopCenter(1, GameResources.uiTexts[37], titleX, titleY);
		}
		int firstY = (GameView.screenHeight >> 1) - (BackgroundEffects.frameHeight() >> 1);
		firstY += 22;
		int itemX = GameView.screenWidth >> 2;
		// Bonus mode shows different labels for the same four actions handled by menuSelect.
		if (bonusMode) {
			int itemA = drawMenuItem(graphics, modeNames[4], itemX, firstY, menuSel == 0);
			int itemB = drawMenuItem(graphics, GameResources.getVolumeLabel(), itemX, itemA, menuSel == 1);
			int itemC = drawMenuItem(graphics, modeNames[7], itemX, itemB, menuSel == 2);
			drawMenuItem(graphics, modeNames[3], itemX, itemC, menuSel == 3);
			return;
		}
		int itemA = drawMenuItem(graphics, modeNames[9], itemX, firstY, menuSel == 0);
		int itemB = drawMenuItem(graphics, GameResources.getVolumeLabel(), itemX, itemA, menuSel == 1);
		int itemC = drawMenuItem(graphics, modeNames[10], itemX, itemB, menuSel == 2);
		drawMenuItem(graphics, modeNames[8], itemX, itemC, menuSel == 3);
	}

	/**
	 * Draws the whole cube sheet with x shifted, so the caller's clip shows one frame. A flagged
	 * cell gets a second frame over it: the caller's x is col * cellSize - (base - 1) * cellSize,
	 * and the extra shift of (8 - base) * cellSize always lands on frame 7. For example, base 3
	 * shifts by 2 cells and then by 5 more.
	 */
	private void drawCell(int x, int y, byte value) {
		gfx.drawImage(cubeSheet, x, y, Graphics.TOP | Graphics.LEFT);
		if ((value & 0x20) != 0) {
			int mirrorX = x - (8 - (value & ~0x20)) * cellSize;
			gfx.drawImage(cubeSheet, mirrorX, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Formats minutes and zero-padded seconds, so 125 s reads 2:05. It draws them over a box in
	 * the current tier colour and records the time shown.
	 */
	private void drawClock() {
		String clockText = new StringBuffer().append(minutesPart).append(secondsPart < 10 ? ":0" : ":").append(secondsPart).toString();
		shownTime = minutesPart * 60 + secondsPart;
		int clockY = boardTopY;
		clockY += 2;
		int clockX = GameView.screenWidth - 36;
		gfx.setColor(tierColors[levelTier]);
		gfx.fillRect(clockX - 1, clockY, 38, GameResources.getLineHeight(1));
		if (!Mid.started && !Mid.loaded) {
			GameResources.drawTextTop(1, clockText, GameView.screenWidth - 6, clockY, Graphics.RIGHT);
			return;
		}
		GameResources.drawTextTop(1, clockText, GameView.screenWidth, clockY, Graphics.RIGHT);
	}

	/**
	 * Draws the eased score centred in the panel over a black box. The box keeps the wider of the
	 * last and new widths, so a longer old number is fully covered.
	 */
	private void drawScore(int width) {
		int x;
		int y;
		String scoreText;
		int measured;
		if (!Mid.started && !Mid.loaded) {
			x = GameView.screenWidth - (width >> 1);
			if (Mid.running) {
				y = timerY + GameResources.getLineHeight(1) + 2;
			} else {
				y = layoutTop + panelW / 3 + 2;
			}
			scoreText = String.valueOf(shownStats[0]);
			measured = GameResources.measureText(2, scoreText);
		} else {
			x = GameView.screenWidth - (width - 4 >> 1);
			y = topMargin + 41;
			scoreText = String.valueOf(shownStats[0]);
			measured = GameResources.measureText(0, scoreText);
		}
		int boxW = measured;
		if (lastScoreW != measured) {
			if (lastScoreW > measured) {
				boxW = lastScoreW;
			} else {
				boxW = measured;
			}
		}
		gfx.setColor(0x000000);
		int boxX = x - (boxW >> 1);
		if (!Mid.started && !Mid.loaded) {
			gfx.fillRect(boxX, y - 1, boxW, GameResources.getLineHeight(2) - 1);
			GameResources.drawTextTopCenter(2, scoreText, x, y);
		} else {
			gfx.fillRect(boxX, y - 1, boxW, GameResources.getLineHeight(0) - 1);
			GameResources.drawTextTopCenter(0, scoreText, x, y);
		}
		shownScore = shownStats[0];
		lastScoreW = boxW;
	}

	/**
	 * Restores the background under a cell: plain black below the top bar, bgImage inside it, and
	 * both where the cell straddles the bar's lower edge. Coordinates are translated board
	 * coordinates, so the bar's edge is at topBarH minus the current Y translation.
	 */
	private void eraseCell(int col, int row) {
		int cellTop = (boardRows - row - 1) * cellSize;
		int cellBottom = cellTop + cellSize;
		int colX = col * cellSize;
		int translateY = gfx.getTranslateY();
		int limitY = topBarH - translateY;
		if (cellTop >= limitY) {
			gfx.setClip(colX, cellTop, cellSize, cellSize);
			gfx.setColor(0x000000);
			gfx.fillRect(colX, cellTop, cellSize, cellSize);
			return;
		}
		if (cellBottom > limitY && cellTop < limitY) {
			gfx.setClip(colX, cellTop, cellSize, cellSize);
			gfx.setColor(0x000000);
			gfx.fillRect(colX, cellTop, cellSize, cellSize);
			gfx.drawImage(bgImage, -gfx.getTranslateX(), -translateY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		gfx.setClip(colX, cellTop, cellSize, cellSize);
		gfx.drawImage(bgImage, -gfx.getTranslateX(), -translateY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Zeroes the real and shown stats together, so the easing in tick doesn't count up from an old
	 * score.
	 */
	private void zeroStats() {
		if (stats == null) {
			stats = new int[11];
		}
		int length = stats.length;
		for (int i = 0; i < length; i++) {
			stats[i] = 0;
			shownStats[i] = 0;
		}
	}

	/**
	 * Game over from the countdown: it closes dialogs, shows the final score at once, records the
	 * play time and records the result. It then moves to phase 3, where run keeps calling
	 * showScoreDialog.
	 */
	private void endLevel() {
		hideDialogs();
		shownStats[0] = stats[0];
		playDuration = System.currentTimeMillis() - gameStartMs;
		renderPending = true;
		phase = 3;
		endLevelWith(true, false);
	}

	/**
	 * The game thread. Each pass first starts a game if phase is 0: new seed, reset board, and a
	 * countdown unless in bonus mode. It then paces itself against a 20 ms frame, with frameLag
	 * summing how far frames ran over. From 16 ms behind it skips rendering, at most 5 frames in a
	 * row; otherwise it renders at most once per 40 ms and sleeps off a lead of more than 10 ms.
	 * An 8 ms frame leaves frameLag at -12, so it sleeps 12 ms. Exceptions inside a pass are
	 * swallowed, so the loop keeps going.
	 */
	public final void run() {
		running = true;
		do {
			try {
				if (disposing || stopRequested || exiting || finished) {
					break;
				}
				if (phase == 0) {
					gameOverShown = false;
					clearRender();
					initSeed();
					restartAll();
					if (!bonusMode) {
						countdownActive = true;
					} else {
						gameStartMs = System.currentTimeMillis();
						timerRunning = false;
						fullRedraw = true;
					}
					phase = 1;
				}
				frameStart = System.currentTimeMillis();
				frameDeltaMs = (int) (frameStart - lastFrameMs);
				lastFrameMs = frameStart;
				// The first frame and any gap over a second count as an ordinary 20 ms frame, so a
				// long stall doesn't trigger catch-up.
				if (tickCounter == 0) {
					frameDeltaMs = 20;
				}
				if (frameDeltaMs > 1000) {
					frameDeltaMs = 20;
				}
				frameLag += frameDeltaMs - 20;
				if (frameLag >= 16 && catchUpCount < 5) {
					catchUpCount++;
					frameDebt++;
				} else {
					nowTime = System.currentTimeMillis();
					if (nowTime - lastTickTime >= 40L) {
						lastTickTime = nowTime;
						Mid.canvas.render();
						frameTicks++;
					}
					fpsFrames++;
					fpsTotal++;
					if (frameLag < -10) {
						lagBudget -= frameLag;
						sleep(-frameLag);
					}
					catchUpCount = 0;
				}
				// Recomputes fps once per second from the frames rendered in that window.
				long sinceWindow = frameStart - fpsWindowStart;
				if (sinceWindow >= 1000L) {
					fps = fpsFrames * 1000 / sinceWindow;
					fpsFrames = 0;
					fpsWindowStart = System.currentTimeMillis();
				}
				switch (phase) {
					case 1:
						checkCountdown();
						if (countdownActive) {
							continue;
						}
						break;
					case 2:
						break;
					case 3:
						advanceBuild();
						continue;
					default:
						continue;
				}
				// When GameView.waitUntilVisible returns true, the game pauses, the covered span
				// closes and lastFrameMs restarts, so the gap doesn't count as lag; otherwise one
				// game update runs.
				if (GameView.waitUntilVisible()) {
					GameView.visible = true;
					GameView.currentTime();
					Mid.game.pauseGame();
					endFrame();
					lastFrameMs = System.currentTimeMillis();
					GameResources.stopSound();
				} else {
					updateGame();
				}
			} catch (Throwable e) {
			}
		} while (running);
		// After the loop ends, the thread frees its assets and returns to the menu unless Mid is
		// already destroyed.
		try {
			releaseAssets();
			if (!Mid.destroyed) {
				Mid.instance.returnToMenu();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Drops image, list and board references; cubeSheet goes back to any backup the constructor
	 * kept. The board arrays become null, so no game method may run on this instance afterwards.
	 */
	public final void releaseAssets() {
		GameResources.stopSound();

		cubeSheet = null;
		cursorImage = null;
		miniCubeImage = null;
		clockImage = null;
		bgImage = null;
		panelImage = null;
		footerImage = null;
		columnImage = null;
		if (cubeSheetBackup != null) {
			cubeSheet = cubeSheetBackup;
		}
		cubeSheetBackup = null;

		if (null != script) {
			script.removeAllElements();
			script = null;
		}
		if (null != scorePopups) {
			scorePopups.removeAllElements();
			scorePopups = null;
		}
		if (null != comboQueue) {
			comboQueue.removeAllElements();
			comboQueue = null;
		}
		if (null != chainPopups) {
			chainPopups.removeAllElements();
			chainPopups = null;
		}

		redrawFlags = null;
		offsets = null;
		fallTimers = null;
		freshFlags = null;
		clearTimers = null;
		cells = null;
		BackgroundEffects.clearFrame();
	}

	/**
	 * The countdown ends once 3000 ms have passed since drawCountdown first ran: 3 - 3000 / 1000 =
	 * 0, which is below 1.
	 */
	private void checkCountdown() {
		if (countdownActive && countdownStart != 0L
				&& (int) (3L - (System.currentTimeMillis() - countdownStart) / 1000L) < 1) {
			BackgroundEffects.releaseImages();
			endCountdown();
			countdownActive = false;
			fullRedraw = true;
			GameResources.playSound(1);
		}
	}

	private void endCountdown() {
		timerRunning = false;
		countdownStart = 0L;
		resetStats();
		BackgroundEffects.startIntro(false);
	}

	/**
	 * The first call only stamps countdownStart, so the 3 s count begins when it is first painted.
	 * Later calls show 3 minus the whole seconds elapsed: at 1500 ms it shows 2.
	 */
	private void drawCountdown() {
		tutorialShown = false;
		if (countdownStart != 0L) {
			int secondsLeft = (int) (3L - (System.currentTimeMillis() - countdownStart) / 1000L);
			gfx.setColor(0x000000);
			gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			gfx.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int centerX = GameView.screenWidth >> 1;
			int centerY = GameView.screenHeight / 5 * 2;
			if (secondsLeft > 0) {
				BackgroundEffects.drawCountNum(gfx, centerX, centerY, secondsLeft);
			}
			BackgroundEffects.addSpark(centerX + BackgroundEffects.randomSigned(15), centerY + BackgroundEffects.randomSigned(20), 0L, 5);
			return;
		}
		countdownStart = System.currentTimeMillis();
	}

	/**
	 * One game update in a fixed order: restart if startLevel asked for it, stop while the cover
	 * timer runs, the script step, gravity and matching, the idle rise, a forced rise, a new row
	 * if one is due, the tick, and the clock. Nothing runs while renderPending is set. The clock
	 * splits the time since gameStartMs into minutes and seconds, so 125000 ms becomes 2 and 5.
	 */
	private void updateGame() {
		if (!renderPending) {
			try {
				if (introDone) {
					gameStartMs = System.currentTimeMillis();
					timerRunning = false;
					introDone = false;
					fullRedraw = true;
					restartAll();
				}
				if (timerRunning) {
					return;
				}
				if (bonusMode) {
					runScript();
				}
				updateDrops();
				tickDrop();
				if (pendingReset) {
					bumpRows();
				}
				maybeRescan();
				tick();
				elapsedMs = System.currentTimeMillis() - gameStartMs;
				secondsPart = (int) elapsedMs / 1000;
				minutesPart = secondsPart / 60;
				secondsPart %= 60;
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Runs the next tutorial event once scriptWait has passed and no dialog, pause or menu holds
	 * it. Event type 0 shows a message and waits for a key, 1 moves the cursor, 2 swaps, 4 loads a
	 * board file, and 5 asks for a row (retried while one is pending). Any event other than a
	 * message sets the wait to its duration, and running past the last event calls gameOver.
	 */
	private void runScript() {
		if (tickCounter >= scriptWait && !waiting && !paused && !menuOpen) {
			if (scriptPos >= script.size()) {
				gameOver();
				return;
			}
			TutorialEvent step = (TutorialEvent) script.elementAt(scriptPos);
			scriptPos++;
			switch (step.type) {
				case 0:
					if (scriptPos == script.size() && MainScreen.startingGame) {
						MainScreen.showMessage(GameResources.uiTexts[5], GameResources.helpTexts[25], 4);
						waiting = true;
						menuRequested = false;
						break;
					}
					MainScreen.showMessage(GameResources.uiTexts[5], step.message, 1);
					waiting = true;
					break;
				case 1:
					if (step.directional) {
						if (step.posX > 0) {
							moveRight();
						} else if (step.posX < 0) {
							moveLeft();
						}
						if (step.posY > 0) {
							moveUp();
							break;
						}
						if (step.posY < 0) {
							moveDown();
						}
						break;
					}
					// Absolute position: the column is clamped to 0..4 and then raised to at least
					// 1, which skips the row check. A row of 10 or more becomes the top row (11
					// before the stack rises, 10 after) at column 4.
					markCursor();
					cursorCol = step.posX;
					if (cursorCol < 0) {
						cursorCol = 0;
					} else if (cursorCol > 4) {
						cursorCol = 4;
					}
					cursorRow = step.posY;
					if (cursorCol < 1) {
						cursorCol = 1;
						break;
					}
					if (cursorRow >= boardRows - 1) {
						if (scrollOffset == 0) {
							cursorRow = boardRows;
						} else {
							cursorRow = boardRows - 1;
						}
						cursorCol = 4;
					}
					break;
				case 2:
					swapAtCursor();
					break;
				case 4:
					loadTutorial(step.posX);
					break;
				case 5:
					if (pendingReset) {
						scriptPos--;
						break;
					}
					currentStep = step;
					requestBonus();
					break;
				default:
					break;
			}
			if (step.type != 0) {
				scriptWait = tickCounter + step.duration;
			}
		}
	}

	/**
	 * Settles the board in order. Gravity passes run while the board is quiet and changed, and a
	 * match check is queued when falling stops. Once settled, the top row decides the countdown,
	 * queued matches are checked after matchDelay and when no cascade is pending, and combos are
	 * paid out when nothing is clearing.
	 */
	private void updateDrops() {
		wasStepping = isStepping;
		if (0 == quietTimer && boardChanged) {
			isStepping = recordResult();
			if (!isStepping) {
				boardChanged = false;
			}
			if (shakeRequested) {
				if (GameResources.soundOn) {
					shakeRequested = true;
				}
				shakeRequested = false;
			}
		}
		if (wasStepping && !isStepping) {
			refillNeeded = false;
			needsRebuild = true;
		}
		if (!isStepping) {
			if (quietTimer == 0) {
				if (markActiveColumns()) {
					handleIdle();
				} else {
					bonusTicks = 0;
				}
			}
			if (needsRebuild && matchDelay == 0 && !refillNeeded) {
				checkMatches();
				needsRebuild = false;
			}
			if (canAct() && !fallPending) {
				flushCombos();
				refillNeeded = false;
			}
		}
	}

	/**
	 * True when no clear animation is running and quietTimer has reached 0.
	 */
	private boolean canAct() {
		if (!hasClearing && quietTimer == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a row once the stack has risen a full cell height.
	 */
	private void maybeRescan() {
		if (scrollOffset >= cellSize) {
			addRow();
		}
	}

	/**
	 * Called while row 11 is occupied. It starts the countdown at pace, and when the countdown is
	 * at 1 on the playing board the game ends. In bonus mode it is held at 2, so the script can't
	 * end that way.
	 */
	private void handleIdle() {
		if (bonusMode) {
			bonusTicks = 2;
		}
		if (bonusTicks == 0) {
			bonusTicks = pace;
			dropDelay = baseDropDelay + 10;
			return;
		}
		if (bonusTicks == 1 && demoMode) {
			endLevel();
		}
	}

	/**
	 * Idle rise: with quietLimit at 48, the stack rises one pixel every 50 quiet ticks, so a 25 px
	 * row takes 1250 ticks, about 25 s at 20 ms per tick.
	 */
	private void tickDrop() {
		if (0 == quietTimer && bonusTicks == 0 && pressure <= 0) {
			if (idleTicks > quietLimit) {
				bumpRows();
				idleTicks = 0;
				return;
			}
			idleTicks++;
		}
	}

	/**
	 * Phase 3 work: keeps the game-over dialog up through showScoreDialog.
	 */
	private void advanceBuild() {
		showScoreDialog(false);
	}

	private void hideDialogs() {
		resumeGame(true);
		MainScreen.dismissMessage();
	}

	/**
	 * Adds the game to the running totals and inserts the score into the descending top-score
	 * table: it takes the first slot whose entry it meets or beats and shifts the rest down,
	 * dropping the last. For example, {900, 500, 200} with 600 becomes {900, 600, 500}, and a
	 * score below every entry is not entered. bestScore keeps the old top entry for
	 * showScoreDialog.
	 */
	private void endLevelWith(boolean first, boolean second) {
		int runTotal = stats[0];
		MainScreen.totalScore += runTotal;
		MainScreen.statPieces += pieceTotal;
		bestScore = MainScreen.topScores[0];
		int slot = 0;
		while (slot < MainScreen.topScores.length) {
			if (runTotal < MainScreen.topScores[slot]) {
				slot++;
				continue;
			}
			for (int shift = MainScreen.topScores.length - 2; shift >= slot; shift--) {
				MainScreen.topScores[shift + 1] = MainScreen.topScores[shift];
			}
			MainScreen.topScores[slot] = runTotal;
			break;
		}
		if (bestRun > MainScreen.statRows) {
			MainScreen.statRows = bestRun;
		}
		if (bestChain > MainScreen.statCombos) {
			MainScreen.statCombos = bestChain;
		}
		MainScreen.playTimeMs += playDuration;
		MainScreen.resetGame();
	}

	/**
	 * Stamps the session start time that seeds the next game and zeroes the session counters.
	 */
	private void initSeed() {
		startTime = System.currentTimeMillis();
		seedBump = 0;
		for (int i = 0; i < sessionStats.length; i++) {
			sessionStats[i] = 0;
		}
	}

	/**
	 * Switches to the scripted bonus mode from anywhere: slow slides and the script from its first
	 * event. It sets introDone so the running game's updateGame restarts the board.
	 */
	public static final void startLevel() {
		bonusMode = true;
		speedLevel = 1;
		scriptPos = 0;
		Mid.firstRun = false;
		MainScreen.resetGame();
		if (Mid.game != null) {
			introDone = true;
		}
		GameResources.playSound(1);
		menuRequested = true;
	}

	/**
	 * Phase 0 makes run start a fresh game on its next pass.
	 */
	public final void gameOver() {
		clearLevelState();
		hideDialogs();
		phase = 0;
	}

	/**
	 * Ends the thread's loop: finished stops run's next pass and running ends the do-while, after
	 * which run returns to the menu.
	 */
	public final void endSession() {
		clearLevelState();
		gameEnded = true;
		quitConfirm = false;
		renderPending = true;
		finished = true;
		releaseAssets();
		running = false;
	}

	public final void clearLevelState() {
		bonusMode = false;
		scriptWait = 0;
		scriptPos = 0;
		currentStep = null;
		tutorialIndex = 1;
		speedLevel = 5;
		menuRequested = false;
	}

	/**
	 * Uses the same thresholds as tick: 0..299 is level 1, 300..849 level 2 and 850..1649 level 3.
	 */
	public static final int levelForScore(int score) {
		int threshold = 300;
		int level = 1;
		while (score >= threshold) {
			threshold += 300 + level * 250;
			level++;
		}
		return level;
	}

	/**
	 * True only in bonus mode, with menuRequested set and a dialog active.
	 */
	private boolean isBonusActive() {
		if (bonusMode && menuRequested) {
			if (MainScreen.messageActive) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void beginFrame() {
		startTimer();
		GameView.keyState = 0;
	}

	public final void endFrame() {
		stopTimer();
		GameView.keyState = 0;
	}

	/**
	 * Moves the board down five rows: cells 30 onward shift to the start and the top 30 cells
	 * (rows 19..23) are cleared. Timers and flags stay where they were.
	 */
	public final void scrollBuffer() {
		System.arraycopy(cells, 30, cells, 0, cells.length - 30);
		for (int i = 0; i < 30; i++) {
			cells[cells.length - 30 + i] = 0;
		}
		needsRedraw = true;
	}

	/**
	 * Sets the score to the next threshold, so the next tick raises the level.
	 */
	public final void syncScore() {
		stats[0] = nextLevelScore;
	}

	/**
	 * Stops the game thread like endSession, and also records that the intro has been shown.
	 */
	private void finishLevel() {
		quitConfirm = false;
		renderPending = true;
		finished = true;
		releaseAssets();
		running = false;
		GameResources.introShown = true;
	}
}
