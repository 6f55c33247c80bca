/*
 * Drives the menu front end of a block game on a MIDP canvas as a state machine keyed by the byte
 * screenState. paint and handleKey each switch on it to draw and react to the current screen, and
 * setScreen does the setup for each state. Most transitions go through requestAction, which stores
 * the target in pendingAction and restarts the background fade; paint applies it with setScreen
 * once BackgroundEffects.fadeTransition reports the fade done. A message box can overlay any
 * screen, and the pendingStart, pendingQuit and pendingReset flags tell handleGlobalKey which
 * prompt its two soft keys answer. The run method paces frames at about 20 per second, polls held
 * keys for the two scrolling screens and asks the canvas to render, releasing images once running
 * turns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields carry state that static helpers and other classes read (screen state, soft keys,
 * message box, statistics); instance fields keep the scroll, list and wave-animation state that
 * the instance methods use.
 */
public final class MainScreen implements Runnable {

    /**
     * Set by the constructor. The static handleGlobalKey and requestGame call createGame on it, so
     * a screen must be constructed before either runs.
     */
    public static Mid midlet;
    /**
     * Each image here is loaded only while its field is null, so once releaseAssets clears them
     * the next loadImages call loads them again. udArrows stacks an up and a down arrow, each
     * arrowHalf tall; lrArrows puts a left and a right arrow side by side, each half its width.
     * Drawing code clips to one half.
     */
    private static Image udArrows, lrArrows;
    private static Image priIcons, secIcons;
    /**
     * Width of one icon frame in each strip: the strip width divided by iconFrames, so both strips
     * are cut into the same number of frames.
     */
    private static int priIconWidth, secIconWidth;
    /**
     * Frame count of the primary icon strip, taken as width over height, so its frames are square;
     * initScreens also uses it as the main menu's item count.
     */
    public static byte iconFrames;
    private static Image priTile, secTile;
    public static Image optionHand;
    public static Image optionTab;
    private static Image pulseCorners;
    /**
     * Half the tile widths, used to space the centre tile and its two neighbours on the main menu.
     */
    public static int priTileHalf, secTileHalf;
    public static int priTileWidth, priTileHeight;
    public static int secTileWidth, secTileHeight;
    /**
     * Set true at the start of showMessage and false at its end, so it is true only while a
     * message is being built.
     */
    public static boolean messageActive = false;

    /**
     * Height of the soft-key strip at the bottom of the screen and of the top and bottom margins
     * that clip scrolled text; the constructor sets it to one line of font 1 minus 2.
     */
    public static int edgeMargin;

    /**
     * Indices into GameResources.uiTexts for the labels of the two soft keys, or -1 for no label;
     * handleKey drops a soft-key press whose command is -1.
     */
    private static int leftCommand, rightCommand;

    /**
     * Vertical shift of the text on screen 2; scrollTextKeys keeps it at or below 0, so the text
     * only ever moves up from its start.
     */
    private int scrollY = 0;
    /**
     * paintAbout sets it once the whole text has scrolled above the screen top; it stops further
     * upward scrolling and hides the lower arrow.
     */
    private boolean bottomReached = false;

    /**
     * Index into placeholderTexts, set to 0 when main menu item 4 is chosen.
     */
    private int textIndex = -1;
    private final String[] placeholderTexts = {
        " "
    };
    /**
     * Label ids in uiTexts for the main-menu items, picked by selectedIndex[0] to caption the
     * centre tile. The selection runs up to iconFrames minus 1, so the icon strip may hold at most
     * seven frames.
     */
    private final int[] optionTextIds = {16, 22, 18, 19, 20, 33, 8};
    /**
     * helpTexts ids for the rows of list screen 1, and its length is that screen's item count. Row
     * 0 resumes the game and each later row opens a text block.
     */
    private int[] menuTextIds = {18, 41, 42, 43, 44};

    public static boolean
            startingGame = false;

    /**
     * Wrapped lines shared by screens 2, 6, 7 and 99 and by the text blocks of screens 1 and 3.
     * Code that switches screens must refill it; paint rebuilds it for screen 7 when it is null.
     */
    public static String[] currentLines;
    /**
     * Half-open window [textTop, textEnd) of currentLines that drawTextBlock shows while
     * textScrollable holds; handleTextPaging slides it one line at a time.
     */
    public static byte textTop, textEnd;
    public static boolean textScrollable = false;

    private static boolean centered;

    /**
     * Width that text is wrapped to: the screen width less menuMargin on each side, e.g. 240 - 10
     * = 230.
     */
    public static int wrapWidth;
    public static int menuMargin = 5;

    /**
     * Number of lines that fit in a scrollable text block, worked out by setTextBlock.
     */
    public static byte visibleLines;
    private static int textX, textY, textBoxHeight, textBoxWidth;
    /**
     * Vertical offset that centres a scrollable block's visible lines inside its box; never
     * negative.
     */
    public static int textOffsetY;

    /**
     * Half the height of udArrows, which is the height of one arrow; layouts reserve arrowHalf, or
     * twice it, for the scroll arrows.
     */
    public static byte arrowHalf;
    /**
     * textMode makes list screen 1 show a text block instead of its rows; layoutItem sets
     * listScrolls when the rows are taller than the space below the header.
     */
    private boolean textMode = false, listScrolls = false;

    /**
     * Half-open window [scrollTop, scrollBottom) of list rows shown while listScrolls holds;
     * visibleCount is its size.
     */
    private byte scrollTop, scrollBottom, visibleCount;
    private int listTop;

    /**
     * Milliseconds between toggles of arrowVisible, so arrows blink 400 ms on and 400 ms off.
     */
    private static long blinkPeriod = 400L;
    public static long blinkStart;
    public static boolean arrowVisible = false;

    /**
     * Start time of the title card and the splash screen; each moves on once 3000 ms have passed
     * and no fade is running.
     */
    public static long screenStart;
    private long animStamp;
    /**
     * One period of a triangle wave from -4 to 4 in 16 steps, read by animatedOffset at waveIndex.
     */
    private int[] waveTable = {0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Indices into waveTable; animatedOffset advances each one every 200 ms and wraps it after the
     * last entry.
     */
    private int[] pulseOffsets = {2, 5, 8, 11, 14};
    /**
     * Current waveTable index, advanced every 100 ms, so one full wave takes 1.6 seconds.
     */
    private int waveIndex = 8;
    private long waveStamp;

    /**
     * Screen to switch to once the running fade completes; requestAction sets it and paint hands
     * it to setScreen.
     */
    public static byte pendingAction = -1;
    /**
     * Message kind passed to showMessage; values 1 to 4 choose soft-key labels and 0 leaves them
     * as they are.
     */
    public static byte messageType;
    public static int panelWidth, panelHeight;

    /**
     * Message box phase read by paintMessageBox: 0 slides down, 1 is at rest, 2 slides up and then
     * closes. Phase 1 is the only one in which handleKey passes keys to handleGlobalKey.
     */
    public static byte messageState;

    public static boolean messageOpen = false;

    /**
     * Current and resting top edge of the message box; showMessage sets both to the centred
     * position.
     */
    public static int messageY, messageTargetY;
    public static String messageTitle;
    public static String[] messageLines;
    public static boolean extraFlag = false;
    /**
     * Each flag marks which question the open message is asking, so handleGlobalKey can act on the
     * answer; either soft key clears it.
     */
    public static boolean pendingStart = false;
    public static boolean pendingQuit = false;
    public static boolean pendingReset = false;

    /**
     * Current screen: 0 to 7 are menu screens, 98 the title card, 99 the prompt whose keys set
     * soundOn, 100 the running game and 102 the splash. Arrays indexed by screen hold 8 entries,
     * so only 0 to 7 may index them.
     */
    public static byte screenState;
    /**
     * The screen before the last setScreen; setScreen uses it to tidy up after leaving the title
     * card or the splash.
     */
    public static byte previousState;

    /**
     * Height of one line of font 1, used as bottom padding in the list and text layouts.
     */
    private int lineGap;

    /**
     * Height of the header area of each screen; lists and text blocks are laid out below it. It is
     * 30 plus the strip image height, or 102 plus that height on the main menu.
     */
    private int[] itemBoxHeights;
    private static int listIndent = 0;

    /**
     * Selected row, item count, header text and list height for each screen, indexed by
     * screenState and sized 8 in initScreens.
     */
    public static byte[] selectedIndex;
    public static byte[] itemCounts = null;
    public static String[] screenHints = null;
    public static int[] itemContentHeights;

    /**
     * Score and play statistics that buildScoreText shows on screen 3 and resetStats zeroes;
     * topScores is read up to its first zero.
     */
    public static int totalScore;
    public static int[] topScores = new int[5];

    public static int statPieces;
    public static int statRows;
    public static int statCombos;
    public static long playTimeMs;

    /**
     * Keeps run looping; clearing it ends the loop, and run then calls releaseAssets.
     */
    public static boolean running;
    /**
     * Counts paint calls.
     */
    private static int frameCount;
    public static Thread screenThread;

    private boolean topReached = false;
    private int scrollOffset;

    /**
     * Frame pacing for run. frameDelayMs is 1000 / 20 = 50 ms, computed once when the object is
     * made, so changing fps later does not change it.
     */
    public int fps = 20;
    public long lastFrameTime = 0;
    public long frameDelayMs = 1000 / fps;

    /**
     * Last labels passed to setSoftKeys, kept so it can tell when they change.
     */
    private static int lastSoftLeft = -1;
    private static int lastSoftRight = -1;

    /**
     * Screens 1 and 2 redraw their static background only while this is set. drawBackdrop clears
     * it after a draw with no fade running; state changes, scrolling and list keys set it again.
     */
    public static boolean dirty = false;

    /**
     * Loads images, sizes the layout, builds the tables for each screen and picks the first
     * screen. A fresh start goes to the title card, a restore after a finished game goes to list
     * screen 1 with sound, and any other restore goes to the main menu. The thread made here is
     * not started; startThread makes a new one and starts that.
     */
    public MainScreen(Mid app, boolean restoreState) {
        midlet = app;
        lineGap = GameResources.getLineHeight(1);

        loadImages(!restoreState);
        // The message panel width starts at three quarters of the screen; showMessage resets it
        // for each message.
        panelWidth = GameView.screenWidth * 3 / 4;
        wrapWidth = GameView.screenWidth - menuMargin * 2;

        // Must follow loadImages, because initScreens reads iconFrames and priTileHalf, which come
        // from the loaded images.
        initScreens();
        if (!restoreState) {
            setScreen((byte) 98);
        } else if (BlockGame.gameEnded) {
            BlockGame.gameEnded = false;

            setScreen((byte) 1);
            GameResources.playSound(0);
        } else {
            setScreen((byte) 0);
        }

        // All timers start together, so the blink, the wave and the 3-second screen timer count
        // from construction.
        blinkStart = System.currentTimeMillis();
        animStamp = System.currentTimeMillis();
        waveStamp = System.currentTimeMillis();
        screenStart = System.currentTimeMillis();

        screenThread = new Thread(this);

        running = true;
        edgeMargin = GameResources.getLineHeight(1) - 2;
    }

    /**
     * Loads each image that is still null and recomputes the sizes derived from the images.
     * Repeated calls only fill in what is missing, such as after releaseAssets.
     */
    public static final void loadImages(boolean isFirstLaunch) {

        if (BlockGame.handleImage == null) {
            BlockGame.handleImage = Mid.loadImage("/frame_circle.png");
        }

        if (BlockGame.sliderImage == null) {
            BlockGame.sliderImage = Mid.loadImage("/frame_hor.png");
        }

        if (udArrows == null) {
            udArrows = Mid.loadImage("/UDArrows.png");
            arrowHalf = (byte) (udArrows.getHeight() / 2);
            udArrows.getWidth();
        }

        if (priIcons == null) {
            priIcons = Mid.loadImage("/priIcons.png");
        }

        if (secIcons == null) {
            secIcons = Mid.loadImage("/secIcons.png");
        }


        // Square frames in one row: a strip 140 pixels wide and 20 high gives 7 frames of 20
        // pixels each.
        iconFrames = (byte) (priIcons.getWidth() / priIcons.getHeight());

        priIconWidth = priIcons.getWidth() / iconFrames;
        // The secondary strip is cut into the same count, so a 70-pixel strip of 7 frames gives
        // 10-pixel icons.
        secIconWidth = secIcons.getWidth() / iconFrames;

        if (priTile == null) {
            priTile = Mid.loadImage("/priTile.png");
        }

        if (secTile == null) {
            secTile = Mid.loadImage("/secTile.png");
        }


        priTileWidth = priTile.getWidth();
        priTileHeight = priTile.getHeight();

        secTileWidth = secTile.getWidth();
        secTileHeight = secTile.getHeight();

        priTileHalf = priTileWidth / 2;
        secTileHalf = secTileWidth / 2;


        if (lrArrows == null) {
            lrArrows = Mid.loadImage("/LRArrows.png");
        }

        if (pulseCorners == null) {
            pulseCorners = Mid.loadImage("/pulseCorners.png");
        }

        if (optionHand == null) {
            optionHand = Mid.loadImage("/textOptionHand.png");
        }

        if (optionTab == null) {
            optionTab = Mid.loadImage("/textOptionTab.png");
        }

        // Left edge for list text. drawListItem puts the hand 5 pixels left of the text, so a
        // 12-pixel hand gives 27 and the hand starts 10 pixels from the screen edge.
        listIndent = 10 + optionHand.getWidth() + 5;
    }

    /**
     * Sizes the tables for screens 0 to 7 and fills in defaults, then sets counts and heights for
     * the main menu, settings and list screens before loading header texts. Header heights include
     * the background strip image when one is loaded.
     */
    public final void initScreens() {
        screenHints = new String[8];
        selectedIndex = new byte[8];
        itemCounts = new byte[8];
        itemContentHeights = new int[8];
        itemBoxHeights = new int[8];

        for (int k = 0; k < 8; k++) {
            selectedIndex[k] = 0;
            itemCounts[k] = 0;
            itemContentHeights[k] = 0;
            screenHints[k] = "";

            if (BackgroundEffects.stripImage != null) {
                itemBoxHeights[k] = (30 + BackgroundEffects.stripImage.getHeight());
            } else {
                itemBoxHeights[k] = 30;
            }
        }
        screenHints[0] = "";
        // The main menu carousel has one item per icon frame. Its content height is the primary
        // tile plus 10 pixels and two lines of font 2.
        itemCounts[0] = iconFrames;
        itemContentHeights[0] = priTileHalf * 2 + 10 + GameResources.getLineHeight(2) * 2;

        if (BackgroundEffects.stripImage != null) {
            itemBoxHeights[0] = 102 + BackgroundEffects.stripImage.getHeight();
        } else {
            itemBoxHeights[0] = 102;
        }

        // Settings rows are volume and the final row, with a language row between them when more
        // than one language is loaded; paintSettings and handleSettingsKey use the same order.
        int count = 2;
        if (GameResources.languageCount > 1) {
            count = 3;
        }
        itemCounts[4] = (byte) count;
        // rowHeight reads itemCounts, so each count must be stored before its height is computed.
        itemContentHeights[4] = rowHeight((byte) 4);
        itemCounts[1] = (byte) menuTextIds.length;
        itemContentHeights[1] = rowHeight((byte) 1);

        refreshLabels();

        int unusedA = 0;
        int unusedB = 0;
    }

    /**
     * Copies header texts from the current text tables into screenHints, so calling it again after
     * text is reloaded brings the headers up to date. Both parts are skipped until initScreens has
     * made the arrays.
     */
    public static final void refreshLabels() {
        if (screenHints != null) {
            screenHints[4] = GameResources.uiTexts[18];
            screenHints[1] = GameResources.helpTexts[53];
            screenHints[2] = "";
            screenHints[3] = GameResources.uiTexts[22];

            screenHints[5] = "";
            screenHints[6] = GameResources.uiTexts[33];
        }

        if (GameResources.languageLabels != null && itemCounts != null) {
            // Screen 5 lists one row per language label.
            itemCounts[5] = (byte) GameResources.languageLabels.length;
        }
    }

    /**
     * Starts a fresh thread each time, since a Java thread can be started only once.
     */
    public final void startThread() {
        screenThread = new Thread(this);
        running = true;
        screenThread.start();
    }

    // Bit 0x20 of the frame also overlays the eighth frame of the strip.
    public static final void drawCubeSlice(Graphics graphics, int x, int y, int frame) {
        // The caller's clip is saved and put back at the end, so the clip changes only while this
        // cell is drawn.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setClip(x, y, BlockGame.cellSize, BlockGame.cellSize);
        // Shifting the strip left by cellSize * frame (bit 0x20 aside) brings that frame under the
        // clip. For example, with cellSize 12 and frame 3 the strip is drawn at x - 36.
        graphics.drawImage(BlockGame.cubeSheet, x - (BlockGame.cellSize * (frame & ~0x20)), y, Graphics.TOP | Graphics.LEFT);
        // Drawn under the same clip as the first frame, so the eighth frame lies over it in the
        // same cell.
        if ((frame & 0x20) != 0) {
            graphics.drawImage(BlockGame.cubeSheet, x - (7 * BlockGame.cellSize), y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the current screen, then applies a finished fade, then draws any open message box on
     * top so it covers the screen.
     */
    public final void paint(Graphics graphics) {
        frameCount++;

        switch (screenState) {
            case 0:
                paintMainMenu(graphics);
                break;
            case 1:
                paintMenuList(graphics);
                break;
            case 2:
                paintAbout(graphics);
                break;
            case 3:
                paintTextOnly(graphics);
                break;
            case 4:
                paintSettings(graphics);
                break;
            case 5:
                paintOptions(graphics);
                break;
            case 6:
                paintHelp(graphics);
                break;
            case 7: {
                // Screen 7 needs wrapped lines; when they are missing, setScreen(7) wraps the demo
                // message again and resets the scroll.
                if (currentLines == null) {
                    setScreen((byte) 7);
                }
                paintScrollingHelp(graphics);
                break;
            }
            case 100:
                break;
            case 102:
                // The splash is drawn through the resources object rather than through this
                // Graphics, and startLoading moves on after three seconds.
                startLoading();
                break;
            case 99:
                paintMessage(graphics);
                break;
            case 98:
                paintTitleCard(graphics);
                break;
        }

        // Because of the &&, fadeTransition is called only while a fade runs. When it reports the
        // fade done, the screen stored by requestAction takes effect.
        if (BackgroundEffects.isFading() && BackgroundEffects.fadeTransition(graphics)) {
            setScreen(pendingAction);
        }

        if (messageOpen) {
            paintMessageBox(graphics);
        }
    }

    private void paintMessage(Graphics graphics) {
        drawBackdrop(graphics);
        drawTextBlock(graphics);
    }

    /**
     * Language list of screen 5, with rows one and a quarter lines apart, e.g. a 16-pixel line
     * gives 20. row++ compares before it increments, so row k is highlighted when selectedIndex
     * equals k.
     */
    private void paintOptions(Graphics graphics) {
        drawBackdrop(graphics);
        int row = 0;
        int x = GameView.screenWidth / 3, y = GameView.screenHeight / 4;
        int step = GameResources.getLineHeight(0) + (GameResources.getLineHeight(0) >> 2);
        for (int k = 0; k < GameResources.languageLabels.length; k++) {
            drawListItem(graphics, x, y, GameResources.languageLabels[k], selectedIndex[screenState] == row++, true, false);
            y += step;
        }
        paintSoftKeys(graphics);
    }

    /**
     * Draws the wrapped lines of screen 7 shifted by scrollOffset, inside a clip that leaves
     * edgeMargin free at top and bottom, with scroll arrows at the edges.
     */
    private void paintScrollingHelp(Graphics graphics) {
        drawBackdrop(graphics);

        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int margin = edgeMargin;

        graphics.setClip(0, margin, GameView.screenWidth,
                GameView.screenHeight - (margin << 1));
        GameResources.drawLines(1, currentLines, GameView.screenWidth >> 1, scrollOffset + (margin << 1), Graphics.HCENTER);

        // topReached is set once the end of the text sits above the lower arrow area. For example,
        // text 400 high on a 320 screen with arrowHalf 8 reaches it when scrollOffset drops below
        // -96, and scrollPageKeys then stops scrolling further.
        if (scrollOffset + GameResources.measureLines(1, currentLines) - GameView.screenHeight + (arrowHalf << 1) < 0) {
            topReached = true;
        }

        int unused = 0;
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

        // The up arrow shows whenever the text has moved, since scrollOffset stays at or below 0.
        if (scrollOffset != 0) {
            graphics.setClip(0, 0, GameView.screenWidth, arrowHalf);
            graphics.drawImage(udArrows, GameView.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        int bottomY = GameView.screenHeight - arrowHalf;

        if (!topReached) {
            graphics.setClip(0, bottomY, GameView.screenWidth, arrowHalf);
            graphics.drawImage(udArrows, GameView.screenWidth / 2, bottomY + arrowHalf, Graphics.HCENTER | Graphics.BOTTOM);
        }

        paintSoftKeys(graphics);
    }

    /**
     * Draws the wrapped lines of screen 6 from a third of the way down; the soft keys come from
     * drawBackdrop.
     */
    private void paintHelp(Graphics graphics) {
        drawBackdrop(graphics);
        int y = GameView.screenHeight / 3;

        GameResources.drawLines(1, currentLines, GameView.screenWidth >> 1, y, Graphics.HCENTER);
    }

    /**
     * Screen 102: the splash shows for at least 3 seconds and until any fade ends, then
     * continueAfterSplash picks the next screen.
     */
    private void startLoading() {
        if (System.currentTimeMillis() > screenStart + 3000
                && !BackgroundEffects.isFading()) {
            continueAfterSplash();
        } else {
            Mid.resources.drawSplash();
        }
    }

    /**
     * Screen 98: the title image on white for 3 seconds, then straight to the splash through
     * setScreen, without a fade.
     */
    private void paintTitleCard(Graphics graphics) {
        if (System.currentTimeMillis() > screenStart + 3000
                && !BackgroundEffects.isFading()) {
            setScreen((byte) 102);
        } else {
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            if (null == BackgroundEffects.titleImage) {
                BackgroundEffects.loadTitle();
            }
            graphics.drawImage(BackgroundEffects.titleImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Main menu carousel: the selected item's big tile in the centre, the small tiles of the
     * previous and next items on either side, and blinking left and right arrows outside them.
     */
    private void paintMainMenu(Graphics graphics) {
        drawBackdrop(graphics);
        updateBlink();

        int leftX = (GameView.screenWidth >> 1) - (priTileWidth >> 1) - 5 - secTileWidth - 5 - lrArrows.getWidth() / 2;
        int rowY;
        // Minus binds tighter than shift, so this is the header height plus half the space below
        // it: a header of 102 on a 320 screen gives 102 + 109 = 211.
        int centerY = itemBoxHeights[screenState] + (GameView.screenHeight - itemBoxHeights[screenState] >> 1);
        rowY = centerY - (lrArrows.getHeight() >> 1);

        if (arrowVisible) {
            int offsetLeft = animatedOffset(0);
            // The clip is half the image wide, so only the left arrow shows here.
            graphics.setClip(leftX, rowY + offsetLeft, lrArrows.getWidth() / 2, lrArrows.getHeight());
            graphics.drawImage(lrArrows, leftX, rowY + offsetLeft,
                    Graphics.TOP | Graphics.LEFT);
        }
        int rightX = (GameView.screenWidth >> 1) + (priTileWidth >> 1) + 5 + secTileWidth + 5;

        if (arrowVisible) {
            int offsetRight = animatedOffset(4);
            graphics.setClip(rightX, rowY + offsetRight, lrArrows.getWidth() / 2, lrArrows.getHeight());
            // Drawing the image half its width to the left puts the right arrow under the clip.
            graphics.drawImage(lrArrows, rightX - lrArrows.getWidth() / 2, rowY + offsetRight,
                    Graphics.TOP | Graphics.LEFT);
        }

        int tileX = (GameView.screenWidth >> 1) - priTileHalf - 5 - secTileHalf;
        int tileCenterY = itemBoxHeights[screenState] + (GameView.screenHeight - itemBoxHeights[screenState] >> 1);
        // Every offset added here comes from animatedOffset with an index from 0 to 4, so each is
        // 0.
        int offsetA = animatedOffset(1);
        drawOptionCell(graphics, adjacentLanguage(true), false, tileX, tileCenterY + offsetA);
        int tileRightX = (GameView.screenWidth >> 1) + priTileHalf + 5 + secTileHalf;
        int offsetB = animatedOffset(3);
        drawOptionCell(graphics, adjacentLanguage(false), false, tileRightX, tileCenterY + offsetB);
        int midX = GameView.screenWidth >> 1;
        drawOptionCell(graphics, selectedIndex[screenState], true, midX, tileCenterY + animatedOffset(2));
    }

    /**
     * Settings rows from top to bottom are the volume label, the language row with its extra line
     * when there is more than one language, and the final row. row counts the rows drawn before
     * the last one, so it is 1 or 2, the same index handleSettingsKey checks.
     */
    private void paintSettings(Graphics graphics) {
        drawBackdrop(graphics);
        int row = 0;
        int listY = computeListTop();

        int x = GameView.screenWidth / 3;
        String label = GameResources.getVolumeLabel();
        byte selected = selectedIndex[screenState];
        row++;
        int nextY = drawListItem(graphics, x, listY, label, selected == 0, true, false);

        if (GameResources.languageCount > 1) {
            String label2 = GameResources.uiTexts[29];
            byte selected2 = selectedIndex[screenState];
            row++;
            int y2 = drawListItem(graphics, x, nextY, label2, selected2 == 1, true, false);
            // Takes back the 5-pixel gap that drawListItem adds, places the extra line of font 1
            // there, then moves on a full row.
            y2 -= 5;
            GameResources.drawTextTop(1, GameResources.uiTexts[32], x, y2, Graphics.LEFT);

            nextY = y2 + rowSpacing(screenState);
        }

        drawListItem(graphics, x, nextY, GameResources.helpTexts[54], selectedIndex[screenState] == row, true, false);

        paintSoftKeys(graphics);
    }

    /**
     * Screen 1 has three modes: a text block while textMode holds, a window of rows with arrows
     * while listScrolls holds, or every row starting from computeListTop.
     */
    private void paintMenuList(Graphics graphics) {
        drawBackdrop(graphics);
        int row = 0;
        int listY = computeListTop();

        if (textMode) {
            drawTextBlock(graphics);
        } else if (listScrolls) {
            if (scrollTop > 0 && arrowVisible) {
                graphics.setClip(0, listY, GameView.screenWidth, arrowHalf);
                graphics.drawImage(udArrows, GameView.screenWidth / 2, listY, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
            int rowY = listY + arrowHalf;
            // Only rows in [scrollTop, scrollBottom) are drawn, starting below the space left for
            // the up arrow.
            for (int k = scrollTop; k < scrollBottom; k++) {
                rowY = drawListItem(graphics, listIndent, rowY,
                        GameResources.helpTexts[menuTextIds[k]], selectedIndex[screenState] == k, true, false);
            }
            // Backs over the gap after the last row so the down arrow sits right below it.
            rowY -= 5;
            if (scrollBottom < itemCounts[screenState] && arrowVisible) {
                graphics.setClip(0, rowY, GameView.screenWidth, arrowHalf);
                graphics.drawImage(udArrows, GameView.screenWidth / 2, rowY + arrowHalf, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
        } else {
            while (row < itemCounts[screenState]) {
                listY = drawListItem(graphics, listIndent, listY,
                        GameResources.helpTexts[menuTextIds[row]], selectedIndex[screenState] == row++, true, false);
            }
        }
    }

    private void paintTextOnly(Graphics graphics) {
        drawBackdrop(graphics);
        drawTextBlock(graphics);
    }

    /**
     * Screen 2: the text scrolls by scrollY, and the title image and version line follow its end,
     * so they come into view as the text scrolls up.
     */
    private void paintAbout(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int margin = edgeMargin;

        graphics.setClip(0, margin, GameView.screenWidth,
                GameView.screenHeight - (margin << 1));
        GameResources.drawLines(1, currentLines, GameView.screenWidth >> 1, scrollY, Graphics.HCENTER);

        // Once the bottom of the text is above the top of the screen, bottomReached stops further
        // upward scrolling.
        if (scrollY + GameResources.measureLines(1, currentLines) < 0) {
            bottomReached = true;
        }

        if (null == BackgroundEffects.titleImage) {
            BackgroundEffects.loadTitle();
        }

        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // Starting point before the text height and scroll are added, so the image lands one line
        // below the end of the text.
        int titleY = (GameView.screenHeight >> 1) - (BackgroundEffects.titleImage.getHeight() >> 1) - GameResources.getLineHeight(1) * 2;

        titleY += GameResources.measureLines(1, currentLines) + scrollY;

        titleY += GameResources.getLineHeight(1);
        graphics.drawImage(BackgroundEffects.titleImage, GameView.screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);

        titleY += BackgroundEffects.titleImage.getHeight();
        titleY += GameResources.getLineHeight(1);

        GameResources.drawTextTopCenter(1, new StringBuffer()
                .append("ver: ").append(Mid.version.toLowerCase()).toString(), GameView.screenWidth >> 1, titleY);

        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

        if (scrollY != 0) {
            graphics.setClip(0, 0, GameView.screenWidth, arrowHalf);
            graphics.drawImage(udArrows, GameView.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }

        int bottomY = GameView.screenHeight - arrowHalf;

        if (!bottomReached) {
            graphics.setClip(0, bottomY, GameView.screenWidth, arrowHalf);
            graphics.drawImage(udArrows, GameView.screenWidth / 2, bottomY + arrowHalf, Graphics.HCENTER | Graphics.BOTTOM);
        }

        paintSoftKeys(graphics);
    }

    /**
     * Moves the box one step of its slide, then draws the frame, the title and the wrapped body at
     * messageY. Returns false once the slide out ends and the message is cleared, true otherwise.
     */
    public static final boolean paintMessageBox(Graphics graphics) {
        switch (messageState) {
            case 0:
                // Slides down 25 pixels per paint and stops exactly at messageTargetY, entering
                // phase 1.
                messageY += 25;
                if (messageY > messageTargetY) {
                    messageY = messageTargetY;
                    messageState = 1;
                }
                break;
            case 2:
                // Slides up 50 pixels per paint; once below messageTargetY the box closes and
                // frees its text and frame.
                messageY -= 50;
                if (messageY < messageTargetY) {
                    messageOpen = false;
                    messageLines = null;
                    messageTitle = null;
                    BackgroundEffects.clearFrame();

                    return false;
                }
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int titleY = messageY;
        BackgroundEffects.drawFrame(graphics, GameView.screenWidth >> 1, titleY);

        // The title sits 6 pixels below the frame top; the body starts 22 pixels down.
        int textY = titleY + 8;
        textY -= 2;

        GameResources.drawTextTopCenter(1, messageTitle, GameView.screenWidth >> 1, textY);

        int bodyY = messageY + 19 + 3;
        GameResources.drawLines(1, messageLines, GameView.screenWidth >> 1, bodyY, Graphics.HCENTER);
        // While a message is open this keeps arrowVisible set.
        updateBlink();

        int unused = 0;
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        paintSoftKeys(graphics);

        return true;
    }

    /**
     * Routes a key to the handler for the current screen, or to handleGlobalKey when a message is
     * at rest. Keys are dropped while a fade runs or a message slides.
     */
    public final void handleKey(int keyCode) {
        // keyCodes[11] and keyCodes[12] are the soft keys, and which one belongs to the left label
        // depends on whether keyCodes[0] equals keyCodes[11]. A soft key whose label is -1 does
        // nothing.
        if (GameResources.keyCodes[0] == GameResources.keyCodes[11]) {
            if (keyCode == GameResources.keyCodes[12] && rightCommand == -1) {
                return;
            }
            if (keyCode == GameResources.keyCodes[11] && leftCommand == -1) {
                return;
            }
        } else {
            if (keyCode == GameResources.keyCodes[12] && leftCommand == -1) {
                return;
            }
            if (keyCode == GameResources.keyCodes[11] && rightCommand == -1) {
                return;
            }
        }
        if (BackgroundEffects.isFading()) {
            return;
        }
        if (!messageOpen) {
            switch (screenState) {
                case 0:
                    handleMainMenuKey(keyCode);
                    break;
                case 1:
                    handleListKey(keyCode);
                    break;
                case 2:
                    handleTextKeys(keyCode);
                    break;
                case 3:
                    handleSubKey(keyCode);
                    break;
                case 4:
                    // Up and down move the selection first; other keys go to the screen's own
                    // handler.
                    if (!handleSelectionKeys(keyCode)) {
                        handleSettingsKey(keyCode);
                    }
                    break;
                case 5:
                    if (!handleSelectionKeys(keyCode)) {
                        handleMessageKey(keyCode);
                    }
                    break;
                case 6:
                    handleExitKey(keyCode);
                    break;
                case 7:
                    handlePlatformKey(keyCode);
                    break;
                case 100:
                    break;
                case 99:
                    // Screen 99 takes its two soft keys as the sound answer and the paging keys
                    // for its text block.
                    handleSoundKey(keyCode);
                    handleTextPaging(keyCode);
                    break;
                case 102:
                case 98:
                    break;
            }
        } else if (messageState == 1) {
            handleGlobalKey(keyCode);
        }
    }

    public static final void handleGlobalKey(int keyCode) {
        // With a start prompt pending, keyCodes[11] restores the saved game and keyCodes[12]
        // starts a new one. Either way the game follows.
        if (pendingStart && (keyCode == GameResources.keyCodes[11] || keyCode == GameResources.keyCodes[12])) {
            pendingStart = false;
            GameResources.stopSound();

            if (keyCode == GameResources.keyCodes[11]) {
                BlockGame.startLevel();
            } else {
                Mid.firstRun = false;
                resetGame();
            }

            // The game screen is entered directly rather than through setScreen, with fadeState
            // set before the game is made and the message hidden.
            screenState = 100;
            BackgroundEffects.fadeState = 3;
            midlet.createGame();
            hideMessage();
            return;
        }
        // On quit, keyCodes[11] stops the sound, ends the run loop and destroys the app; either
        // key then dismisses the prompt.
        if (pendingQuit && (keyCode == GameResources.keyCodes[11] || keyCode == GameResources.keyCodes[12])) {
            pendingQuit = false;

            if (keyCode == GameResources.keyCodes[11]) {
                GameResources.stopSound();

                running = false;
                try {
                    midlet.destroyApp(true);
                } catch (Throwable e) {
                }
            }

            dismissMessage();
        }
        // keyCodes[11] zeroes the statistics and returns at once, because resetStats opens a new
        // message that must stay open; keyCodes[12] just dismisses.
        if (pendingReset && (keyCode == GameResources.keyCodes[11] || keyCode == GameResources.keyCodes[12])) {
            pendingReset = false;
            if (keyCode == GameResources.keyCodes[11]) {
                resetStats();
                return;
            }
            dismissMessage();
            return;
        }
        // With no prompt pending, keyCodes[11] dismisses a plain message.
        if (keyCode == GameResources.keyCodes[11]) {
            dismissMessage();
        }

    }

    /**
     * Screen 99: keyCodes[11] turns sound on and keyCodes[12] turns it off, and either one fades
     * to the main menu.
     */
    private void handleSoundKey(int keyCode) {

        boolean handled = false;
        if (keyCode == GameResources.keyCodes[11]) {

            GameResources.soundOn = true;
            handled = true;
        } else if (keyCode == GameResources.keyCodes[12]) {

            GameResources.soundOn = false;
            handled = true;
        }
        if (handled) {

            requestAction((byte) 0);
        }

    }

    /**
     * Screen 3: paging keys scroll the score text first; keyCodes[12] returns to the main menu.
     */
    private void handleSubKey(int keyCode) {
        if (handleTextPaging(keyCode)) {
            return;
        }

        if (keyCode == GameResources.keyCodes[12]) {
            requestAction((byte) 0);
            return;
        }
    }

    /**
     * Screen 5: confirming a row makes it the language, reloads the text, saves options through
     * resetGame and shows the screen-99 prompt directly.
     */
    private void handleMessageKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == GameResources.keyCodes[3] || keyCode == GameResources.keyCodes[11]) {
            GameResources.languageIndex = selectedIndex[screenState];
            Mid.resources.loadText(false);
            resetGame();
            showHelpPrompt();
            return;
        }
    }

    /**
     * Screen 6: keyCodes[11] waits for painting to stop, polling every 50 ms, then asks the
     * platform to open portalUrl and closes the app. Exceptions are caught so the close still
     * happens. keyCodes[12] goes back.
     */
    private void handleExitKey(int keyCode) {
        if (keyCode == GameResources.keyCodes[11]) {
            int unused = 0;
            try {
                while (GameView.painting) {
                    Thread.sleep(50);
                }
                Mid.instance.platformRequest(GameResources.portalUrl);
            } catch (Exception e) {
            }
            GameResources.stopSound();
            try {
                Mid.instance.destroyApp(true);
            } catch (Exception e) {
            }
        } else if (keyCode == GameResources.keyCodes[12]) {
            requestAction((byte) 0);
        }
    }

    /**
     * Screen 7: with a demo link set it behaves like screen 6 but opens demoUrl; without one,
     * keyCodes[11] returns to the main menu. updateSoftKeys labels the keys to match.
     */
    private void handlePlatformKey(int keyCode) {
        if (GameResources.demoUrl != null) {
            if (keyCode == GameResources.keyCodes[11]) {
                int unused = 0;
                try {
                    while (GameView.painting) {
                        Thread.sleep(50);
                    }
                    Mid.instance.platformRequest(GameResources.demoUrl);
                } catch (Exception e) {
                }
                GameResources.stopSound();
                try {
                    Mid.instance.destroyApp(true);
                } catch (Exception e) {
                }
            } else if (keyCode == GameResources.keyCodes[12]) {
                requestAction((byte) 0);
            }
        } else if (keyCode == GameResources.keyCodes[11]) {
            requestAction((byte) 0);
        }
    }

    /**
     * Main menu: the select keys act on the centre item, while 4 or 6 and keyCodes[9] or
     * keyCodes[10] turn the carousel.
     */
    private void handleMainMenuKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == GameResources.keyCodes[3] || keyCode == GameResources.keyCodes[11]) {
            switch (selectedIndex[screenState]) {
                case 0:
                    // After the first run the game starts at once. On the first run, a prompt with
                    // pendingStart asks first, and handleGlobalKey then starts the game.
                    if (!Mid.firstRun) {
                        GameResources.stopSound();
                        setScreen((byte) 100);
                        midlet.createGame();
                        break;
                    }
                    pendingStart = true;
                    showMessage(GameResources.helpTexts[18], GameResources.helpTexts[19], 3);
                    break;
                case 1:
                    requestAction((byte) 3);
                    break;
                case 2:
                    // Sound is turned back on here so it plays while the settings screen is open.
                    if (GameResources.soundDisabled) {
                        GameResources.soundDisabled = false;
                        GameResources.playSound(0);
                    }
                    requestAction((byte) 4);
                    break;
                case 3:
                    requestAction((byte) 1);
                    break;
                case 4:
                    textIndex = 0;
                    // setScreen(2) wraps loadRecordText into currentLines when the fade ends, so
                    // these lines are replaced then.
                    currentLines = GameResources.wrapText(placeholderTexts[textIndex], wrapWidth);
                    requestAction((byte) 2);
                    break;
                case 5: {
                    // setScreen(6) leaves currentLines alone, so paintHelp draws these lines.
                    currentLines = GameResources.wrapText(GameResources.uiTexts[34], wrapWidth);
                    requestAction((byte) 6);
                    break;
                }
                case 6:
                    showQuitPrompt();
                    break;
            }
        } else if (keyCode == Canvas.KEY_NUM4 || keyCode == GameResources.keyCodes[9]) {
            moveSelectionUp();
        } else if (keyCode == Canvas.KEY_NUM6 || keyCode == GameResources.keyCodes[10]) {
            moveSelectionDown();
        }
    }

    /**
     * Settings: step walks the row layout, 0 for volume, 1 for language when present, then the
     * final row, so a confirm acts on the row at selectedIndex. With one language the final row is
     * 1; with two or more it is 2. keyCodes[12] saves options and goes back.
     */
    private void handleSettingsKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == GameResources.keyCodes[3] || keyCode == GameResources.keyCodes[11]) {
            int step = 0;
            if (selectedIndex[screenState] == 0) {
                GameResources.cycleVolume();
                // After cycleVolume the sound is stopped, and started again only while soundOn
                // holds.
                if (GameResources.soundOn) {
                    GameResources.stopSound();
                    GameResources.playSound(0);
                } else {
                    GameResources.stopSound();
                }
            }

            step++;

            if (GameResources.languageCount > 1) {
                if (selectedIndex[screenState] == 1) {
                    Mid.resources.nextLanguage();
                }
                step++;
            }

            if (selectedIndex[screenState] == step) {
                pendingReset = true;
                showMessage(GameResources.helpTexts[21], GameResources.helpTexts[22], 3);
            }
            return;
        }

        if (keyCode == GameResources.keyCodes[12]) {
            resetGame();
            requestAction((byte) 0);
            return;
        }
    }

    /**
     * Stops the run loop and drops the screen images, the title image, the thread reference and
     * currentLines; loadImages reloads any image that is null.
     */
    public final void releaseAssets() {
        running = false;

        udArrows = null;
        lrArrows = null;
        priTile = null;
        secTile = null;
        pulseCorners = null;

        priIcons = null;
        secIcons = null;

        BackgroundEffects.titleImage = null;

        screenThread = null;
        currentLines = null;
    }

    /**
     * Each pass waits until frameDelayMs has passed since the last frame, polls held keys for
     * screens 2 and 7, renders, requests sound 0 on most screens, then sleeps to a 50 ms tick. Any
     * throwable is caught, so one bad frame does not end the loop.
     */
    public final void run() {
        lastFrameTime = 0;
        Mid.canvas.updateSize();
        long nextTick = System.currentTimeMillis();
        while (running) {
            try {
                long now = System.currentTimeMillis();

                // lastFrameTime is 0 only on the first pass, so the first frame is drawn without
                // waiting.
                if (lastFrameTime == 0) {
                    lastFrameTime = now;
                }

                if (now - lastFrameTime < frameDelayMs) {
                    Thread.sleep(frameDelayMs - (now - lastFrameTime));
                }

                lastFrameTime = now;

                if (screenState == 2) {
                    scrollTextKeys();
                }

                if (screenState == 7) {
                    scrollPageKeys();
                }
                Mid.canvas.render();

                // Sound 0 is requested only when waitUntilVisible returns true, sound is not
                // disabled and the screen is not 5, 98, 99 or 102.
                boolean painting = GameView.waitUntilVisible();
                if (painting && !GameResources.soundDisabled
                        && screenState != 5
                        && screenState != 102
                        && screenState != 98
                        && screenState != 99) {
                    GameResources.playSound(0);
                }

                // nextTick moves on 50 ms per pass from the start time; when a pass runs late,
                // later passes skip this sleep until the tick catches up with the clock.
                long after = System.currentTimeMillis();
                if (after < nextTick) {
                    try {
                        Thread.sleep(nextTick - after);
                    } catch (InterruptedException inte) {
                    }
                }

                nextTick += 50L;
            } catch (Throwable e) {
            }
        }

        releaseAssets();
    }

    /**
     * Runs every frame on screen 7. Key bit 0x10 moves the text up 20 pixels until topReached; bit
     * 8 moves it down, clears topReached and stops at 0. At 20 frames a second that is 400 pixels
     * a second.
     */
    private void scrollPageKeys() {
        if ((GameView.keyState & 0x10) != 0) {
            if (!topReached) {
                scrollOffset -= 20;
            }
        }

        if ((GameView.keyState & 8) != 0) {
            if (topReached) {
                topReached = false;
            }
            scrollOffset += 20;

            if (scrollOffset >= 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Works like scrollPageKeys but for screen 2, using scrollY and bottomReached, and sets dirty
     * so the background is redrawn under the moved text.
     */
    private void scrollTextKeys() {
        if ((GameView.keyState & 0x10) != 0) {
            if (!bottomReached) {
                scrollY -= 20;
                dirty = true;
            }
        }

        if ((GameView.keyState & 8) != 0) {
            if (bottomReached) {
                bottomReached = false;
            }
            scrollY += 20;

            if (scrollY >= 0) {
                scrollY = 0;
            }
            dirty = true;
        }
    }

    private void handleTextKeys(int keyCode) {
        if (keyCode == GameResources.keyCodes[12]) {
            requestAction((byte) 0);
        }
    }

    /**
     * Text mode shows only a right label, uiTexts[0]; list mode shows 31 and 36, the labels screen
     * 1 uses.
     */
    private void setTextMode(boolean active) {
        textMode = active;
        if (active) {
            setSoftKeys(-1, 0);
        } else {
            setSoftKeys(31, 36);
        }
    }

    /**
     * Screen 1. In text mode, paging keys scroll and keyCodes[12] returns to the list; otherwise
     * up and down move the selection, select opens the row and keyCodes[12] fades to the main
     * menu. Each handled key sets dirty so the static background is redrawn.
     */
    private void handleListKey(int keyCode) {
        if (textMode) {
            if (!handleTextPaging(keyCode)) {
                if (keyCode == GameResources.keyCodes[12]) {
                    // Returns without leaving text mode only when keyCodes[11] and keyCodes[12]
                    // are the same code.
                    if (keyCode == GameResources.keyCodes[11]) {
                        return;
                    }
                    setTextMode(false);
                }
            }
            dirty = true;
            return;
        }

        if (handleSelectionKeys(keyCode)) {
            dirty = true;
            return;
        }

        if (keyCode == GameResources.keyCodes[3] || keyCode == Canvas.KEY_NUM5 || keyCode == GameResources.keyCodes[11]) {
            // Row 0 resumes the game; every other row shows text from readTextBlock(3, row - 1) in a
            // text block.
            if (selectedIndex[screenState] == 0) {
                GameResources.stopSound();
                // The game screen is set directly with startingGame raised; setScreen(1) lowers it
                // again.
                BlockGame.startLevel();
                startingGame = true;
                screenState = 100;
                midlet.createGame();

            } else {
                try {
                    if (selectedIndex[screenState] != 0) {
                        // The block starts 2 pixels below the header, is wrapWidth wide and is two
                        // font-1 lines shorter than the space below the header. If reading the
                        // text throws, the list stays on screen.
                        setTextBlock(Mid.resources.readTextBlock(3, selectedIndex[screenState] - 1),
                                menuMargin, itemBoxHeights[screenState] + 2, wrapWidth,
                                GameView.screenHeight - itemBoxHeights[screenState] - (lineGap << 1), false);
                        setTextMode(true);
                    }
                } catch (Exception e) {
                }
            }
            dirty = true;
            return;
        }
        if (keyCode == GameResources.keyCodes[12]) {
            if (!textMode) {

                requestAction((byte) 0);
            } else {
                setTextMode(false);
            }
            dirty = true;
            return;
        }

    }

    /**
     * Height of all rows on a screen: one row spacing per row and a 5-pixel gap between rows. For
     * example, 5 rows of 20 give 100 + 20 = 120. An empty screen gives 0.
     */
    private int rowHeight(byte screen) {
        int total = 0;
        int count = 0;

        if ((count = itemCounts[screen]) <= 0) {
            return 0;
        }

        byte spacing = rowSpacing(screen);
        for (int r = 0; r < count; r++) {
            total += spacing;
        }
        int height = total + 5 * (count - 1);

        return height;
    }

    /**
     * Decides whether a screen's rows fit below the header; if not, finds how many do and opens a
     * window at the top. It mixes screen and screenState, so callers must set screenState to
     * screen first, as setScreen does.
     */
    private void layoutItem(byte screen) {
        if (itemCounts[screen] == 0) {
            listScrolls = false;
            return;
        }
        itemContentHeights[screen] = rowHeight(screen);
        int available = GameView.screenHeight - itemBoxHeights[screenState] - lineGap - 4;

        if (itemContentHeights[screenState] > available) {
            listScrolls = true;

            int inner = available - (arrowHalf * 2);
            byte spacing = rowSpacing(screen);
            visibleCount = 0;
            int fit = 0;
            // Grows the count until that many rows and gaps reach the inner height, then backs off
            // by one. With 100 pixels and spacing 20, 5 rows need 120, so 4 fit. The inner height
            // leaves out an arrow above and below.
            while (visibleCount < itemCounts[screenState]) {
                if ((fit = visibleCount * spacing + (visibleCount - 1) * 5) >= inner) {
                    visibleCount--;
                    break;
                }
                visibleCount++;
            }
            scrollTop = 0;
            scrollBottom = (byte) (scrollTop + visibleCount);

            int rowsHeight = visibleCount * spacing + (visibleCount - 1) * 5 + (2 * arrowHalf);
            listTop = (itemBoxHeights[screenState] + GameView.screenHeight / 2) - lineGap;

            listTop -= rowsHeight / 2 + arrowHalf;

            int bottomSpace = GameView.screenHeight - itemBoxHeights[screenState] - lineGap - 4;

            listTop += (bottomSpace - rowsHeight);
        } else {
            // When the rows fit, text mode is turned off too, which restores the list's soft keys.
            listScrolls = false;
            setTextMode(false);
        }
    }

    /**
     * The switch is deferred: paint calls setScreen(action) once the restarted fade finishes, and
     * handleKey ignores keys in the meantime.
     */
    private void requestAction(byte action) {
        pendingAction = action;
        BackgroundEffects.restartFade();
    }

    /**
     * Order matters. previousState keeps the old screen, then screenState changes, then the
     * selection and background are reset for the new screen. The setup for the screen runs next,
     * and the soft keys are set last so they match the new screen.
     */
    public final void setScreen(byte state) {
        rememberState(state);
        screenState = state;
        dirty = true;

        // Leaving the title card or the splash resizes the canvas, and leaving the splash also
        // frees it.
        if (previousState == 98) {
            Mid.canvas.updateSize();
        }

        if (previousState == 102) {
            Mid.resources.clearSplash();
            Mid.canvas.updateSize();
        }

        // Selections survive on screens 100, 102 and 5; clearItem also keeps those of the main
        // menu and of transient screens.
        if (state != 100 && state != 102 && state != 5) {
            clearItem(state);
        }

        if (state != 100 && state != 102
                && state != 98) {
            BackgroundEffects.loadBackground(backgroundFor(), true);
        }

        // busy flips on every screen change, and drawBackdrop passes it to drawScrolling.
        BackgroundEffects.busy = !BackgroundEffects.busy;
        switch (screenState) {
            case 0:
                GameResources.playSound(0);
                break;
            case 1:
                layoutItem((byte) 1);
                startingGame = false;
                break;
            case 2:
                try {
                    // If the text cannot be read, the screen shows ERROR instead of failing.
                    currentLines = GameResources.wrapText(loadRecordText(), wrapWidth);
                } catch (Throwable e) {
                    currentLines = GameResources.wrapText("ERROR", wrapWidth);
                }
                scrollY = 0;
                bottomReached = false;
                break;
            case 3:
                // The score text is centred, starts 2 pixels below the header and ends one line
                // above the bottom.
                setTextBlock(buildScoreText(), menuMargin, itemBoxHeights[screenState] + 2,
                        wrapWidth, GameView.screenHeight - itemBoxHeights[screenState] - lineGap - 2, true);
                break;
            case 4:
                layoutItem((byte) 4);
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                currentLines = GameResources.wrapText(
                        GameResources.demoMessage, wrapWidth);
                scrollOffset = 0;
                break;
            case 98:
                screenStart = System.currentTimeMillis();
                break;
            case 100:
                BackgroundEffects.fadeState = 3;
                GameResources.soundDisabled = false;
                break;
            case 102:
                // Entering 102 loads the splash and restarts its 3-second timer.
                Mid.resources.loadSplash();

                screenStart = System.currentTimeMillis();
                break;
        }
        updateSoftKeys();
    }

    /**
     * Sets the soft-key labels for the current screen. On settings they depend on the selected
     * row, with rows 0 and 1 getting 30 and later rows 31, which is why handleSelectionKeys calls
     * this after each move. Screens 98, 99 and 102 keep the labels they have, and drawBackdrop
     * sets those of screen 99 each frame.
     */
    public static final void updateSoftKeys() {
        switch (screenState) {
            case 0:
                setSoftKeys(31, -1);
                return;
            case 1:
                setSoftKeys(31, 36);
                return;
            case 2:
                setSoftKeys(-1, 0);
                return;
            case 3:
                setSoftKeys(-1, 0);
                return;
            case 4:
                switch (selectedIndex[4]) {
                    case 0:
                    case 1:
                        setSoftKeys(30, 0);
                        return;
                    default:
                        setSoftKeys(31, 0);
                        return;
                }
            case 5:
                setSoftKeys(14, -1);
                return;
            case 6:
                setSoftKeys(9, 10);
                return;
            case 7:
                if (GameResources.demoUrl != null) {
                    setSoftKeys(9, 10);
                    return;
                }
                setSoftKeys(14, -1);
                return;
            case 98:
                return;
            case 99:
                break;
            case 100:
                setSoftKeys(-1, -1);
                break;
            case 102:
                return;
        }
    }

    /**
     * Stores the label indices that paintSoftKeys and handleKey read; the previous pair is
     * recorded only when it changes.
     */
    public static final void setSoftKeys(int left, int right) {
        leftCommand = left;
        rightCommand = right;
        if (lastSoftLeft == leftCommand
                && lastSoftRight == rightCommand) {
            return;
        }
        lastSoftLeft = leftCommand;
        lastSoftRight = rightCommand;
    }

    public static final void paintSoftKeys(Graphics graphics) {
        // With a game present, the soft-key strip is cleared to black first.
        if (Mid.game != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            graphics.fillRect(0, GameView.screenHeight - edgeMargin, GameView.screenWidth,
                    edgeMargin);
        }
        // Labels sit in the bottom strip, the left one at x 1 and the right one right-aligned 2
        // pixels from the edge.
        if (leftCommand != -1) {
            GameResources.drawTextTop(1, GameResources.uiTexts[leftCommand], 1,
                    GameView.screenHeight - edgeMargin, Graphics.LEFT);
        }
        if (rightCommand != -1) {
            GameResources.drawTextTop(1, GameResources.uiTexts[rightCommand], GameView.screenWidth - 2,
                    GameView.screenHeight - edgeMargin, Graphics.RIGHT);
        }
    }

    private void rememberState(int nextState) {
        // Must run before screenState is overwritten, so previousState holds the screen being
        // left.
        previousState = screenState;
        if (!isNotTransient(nextState)) {
            return;
        }
    }

    /**
     * The game, screen 2, the title card and the splash count as transient, and clearItem leaves
     * their selection untouched.
     */
    private boolean isNotTransient(int state) {
        if (state == 100 || state == 2 || state == 98 || state == 102) {
            return false;
        }

        return true;
    }

    /**
     * Resets a menu screen's selection to its first row and restarts the blink; the main menu
     * keeps its carousel position between visits.
     */
    private void clearItem(int screen) {
        if (!isNotTransient(screen)) {
            return;
        }

        if (screen == 0) {
            return;
        }
        selectedIndex[screen] = 0;
        resetBlink();
    }

    /**
     * Moves to the next row, wrapping from the last to the first: with 3 rows, 2 goes to 0. With
     * fewer than 2 rows it does nothing and returns false.
     */
    private boolean moveSelectionDown() {
        if (itemCounts[screenState] < 2) {
            return false;
        }

        if (selectedIndex[screenState] < itemCounts[screenState] - 1) {
            selectedIndex[screenState]++;
        } else {
            selectedIndex[screenState] = 0;
        }
        resetBlink();
        return true;

    }

    private void resetBlink() {
        blinkStart = System.currentTimeMillis();
        arrowVisible = true;
    }

    /**
     * Moves to the previous row, wrapping from the first to the last: with 3 rows, 0 goes to 2.
     * With one row it stays at 0, but the blink still restarts.
     */
    private void moveSelectionUp() {
        if (itemCounts[screenState] == 0) {
            return;
        }

        if (selectedIndex[screenState] > 0) {
            selectedIndex[screenState]--;
        } else {
            selectedIndex[screenState] = (byte) (itemCounts[screenState] - 1);
        }

        arrowVisible = true;
        blinkStart = System.currentTimeMillis();
    }

    /**
     * Rewraps the body of an open message to new text. The width is panelWidth less 10, or widened
     * to the title's width when the title nearly fills the panel. Does nothing when no message is
     * shown.
     */
    public static final void updateMessage(String text) {
        if (messageLines == null) {
            return;
        }
        if (GameResources.measureText(1, messageTitle) + 10 >= panelWidth - 6) {
            messageLines = GameResources.wrapText(text, Math.max(panelWidth,
                    GameResources.measureText(1, messageTitle)) - 10);
        } else {
            messageLines = GameResources.wrapText(text, panelWidth - 10);
        }
    }

    /**
     * Wraps the text to the panel and sizes the panel as 19 for the title, plus the body height,
     * plus 6 and 19 more. It then builds the frame and places it centred and already at rest. For
     * example, a 48-pixel body gives a 92-pixel panel resting at 160 - 46 = 114 on a 320 screen.
     * The type then sets the soft keys.
     */
    public static final void showMessage(String title, String text, int type) {
        messageActive = true;

        BlockGame.skipFrame = false;
        panelWidth = GameView.screenWidth;
        messageTitle = title;

        // When the title is wide, the width becomes the larger of the panel and the title plus 10,
        // capped at the screen width.
        if (GameResources.measureText(1, messageTitle) + 10 >= panelWidth - 10) {
            int maxWidth = Math.max(panelWidth, GameResources.measureText(1, messageTitle) + 10);

            int minWidth = Math.min(GameView.screenWidth, maxWidth);

            panelWidth = minWidth;
            messageLines = GameResources.wrapText(text, minWidth - 10);
            panelHeight = 19 + GameResources.measureTextBlock(messageLines)
                    + 6 + 19;

            BackgroundEffects.buildFrame(minWidth, panelHeight, true);
            messageLines = GameResources.wrapText(text, minWidth - 10);
        } else {
            messageLines = GameResources.wrapText(text, panelWidth - 10);
            panelHeight = 19 + GameResources.measureTextBlock(messageLines)
                    + 6 + 19;

            messageLines = GameResources.wrapText(text, panelWidth - 10);
            BackgroundEffects.buildFrame(panelWidth, panelHeight, true);
        }

        messageTargetY = GameView.screenHeight / 2 - panelHeight / 2;
        // Set just above the screen and then to the target, so the box appears at once in phase 1
        // without sliding in.
        messageY = 0 - panelHeight - 1;
        messageState = 1;
        messageY = messageTargetY;

        messageOpen = true;
        messageType = (byte) type;
        messageActive = false;

        switch (messageType) {
            case 0:
                break;
            case 1:
                setSoftKeys(14, -1);
                break;
            case 2:
                setSoftKeys(14, 15);
                break;
            case 3:
                setSoftKeys(9, 10);
                break;
            case 4:
                setSoftKeys(14, 0);
                break;
        }
    }

    /**
     * Also clears keyState, so a key still held from the prompt does not scroll the screen behind
     * it.
     */
    public static final void dismissMessage() {
        hideMessage();

        GameView.keyState = 0;
    }

    /**
     * Restores the current screen's soft keys and frees the message text and frame.
     */
    public static final void hideMessage() {
        messageOpen = false;

        updateSoftKeys();
        messageLines = null;
        messageTitle = null;
        BackgroundEffects.clearFrame();
    }

    /**
     * Slides the text window one line: 2 or keyCodes[7] up, 8 or keyCodes[8] down, never past the
     * first or last line. With 10 lines and 4 visible, textTop stops at 6. Returns true for a
     * paging key even at the edge, and false when the text does not scroll or the key is another
     * one.
     */
    private boolean handleTextPaging(int keyCode) {
        if (!textScrollable) {
            return false;
        }

        if (!(keyCode == Canvas.KEY_NUM2 || keyCode == GameResources.keyCodes[7])) {
            if (keyCode == Canvas.KEY_NUM8 || keyCode == GameResources.keyCodes[8]) {
                if (textScrollable) {
                    if (textEnd + 1 <= currentLines.length) {
                        textTop++;
                        textEnd++;
                    }
                    dirty = true;
                    return true;
                }
                return false;
            }
            return false;
        }
        if (textScrollable) {
            if (textTop - 1 >= 0) {
                textTop--;
                textEnd--;
            }
            dirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Up and down for menus. In a scrolling list, moving past the edge of the window shifts the
     * window with the selection and stops at the first or last row instead of wrapping; otherwise
     * the selection wraps. Soft keys are updated after each move, and true means the key was used.
     */
    private boolean handleSelectionKeys(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || keyCode == GameResources.keyCodes[7]) {
            if (listScrolls) {
                if (selectedIndex[screenState] == scrollTop) {
                    if (scrollTop > 0) {
                        scrollTop--;
                        scrollBottom--;
                        selectedIndex[screenState]--;
                    }
                } else {
                    moveSelectionUp();
                }
            } else {
                moveSelectionUp();
            }
            updateSoftKeys();
            return true;
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == GameResources.keyCodes[8]) {
            if (listScrolls) {
                if (selectedIndex[screenState] == scrollBottom - 1) {
                    if (scrollBottom - 1 < itemCounts[screenState] - 1) {
                        scrollTop++;
                        scrollBottom++;
                        selectedIndex[screenState]++;
                    }
                } else {
                    moveSelectionDown();
                }
            } else {
                moveSelectionDown();
            }
            updateSoftKeys();
            return true;
        }
        return false;
    }

    // Wraps the text and works out how many lines fit, enabling paging when it overflows.
    public static final void setTextBlock(String text, int x, int y, int width, int maxHeight, boolean centered) {
        int textHeight;
        if (text == null || text == "") {
            text = "YOU PASSED A NULL STRING";
        }
        currentLines = GameResources.wrapText(text, width);
        textHeight = GameResources.measureTextBlock(currentLines) + 4;
        MainScreen.centered = centered;
        textBoxHeight = maxHeight;
        textBoxWidth = width;

        // When the text is taller than the box, paging is turned on with as many lines as fit
        // between two arrows. With 100 pixels left and 16-pixel lines, 7 lines need 112, so 6 fit.
        // textOffsetY then centres the lines in the box and never moves them above it.
        if (textHeight > maxHeight) {
            textScrollable = true;

            int fitHeight = maxHeight - (2 * arrowHalf);
            visibleLines = 0;
            while (visibleLines < currentLines.length) {
                if (visibleLines * GameResources.getLineSpacing(1) >= fitHeight) {
                    visibleLines--;
                    break;
                }
                visibleLines++;
            }
            textTop = 0;
            textEnd = (byte) (textTop + visibleLines);
            int usedHeight = 4 + (2 * arrowHalf) + (visibleLines * GameResources.getLineSpacing(1));
            int clipHeight = 2 * arrowHalf + fitHeight;

            textOffsetY = (clipHeight - usedHeight) / 2;

            if (textOffsetY < 0) {
                textOffsetY = 0;
            }
        } else {
            // When the text fits, drawTextBlock shows every line, starting from the first.
            textScrollable = false;
        }
        textX = x;
        textY = y;
    }

    /**
     * Draws the block set up by setTextBlock: blinking arrows when it pages, then each line from
     * textTop, starting two arrow halves below the top of the block. Text is centred on the block
     * or left-aligned at its x.
     */
    public static final void drawTextBlock(Graphics graphics) {
        int baseY = textY;
        if (textScrollable) {
            updateBlink();
            int topY = baseY + textOffsetY;
            if (textTop != 0 && arrowVisible) {
                graphics.setClip(0, topY, GameView.screenWidth, arrowHalf);
                graphics.drawImage(udArrows, GameView.screenWidth / 2, topY,
                        Graphics.HCENTER | Graphics.TOP);
            }
            // The down arrow shows only while lines remain below the window; its bottom sits at
            // the box bottom shifted by textOffsetY.
            if (textEnd != currentLines.length && arrowVisible) {
                int bottomY = textY + textBoxHeight + textOffsetY;
                graphics.setClip(0, bottomY - arrowHalf, GameView.screenWidth, arrowHalf);
                graphics.drawImage(udArrows, GameView.screenWidth / 2, bottomY,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        if (!textScrollable) {
            textTop = 0;
            textEnd = (byte) currentLines.length;
        }
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int lineIndex = 0;

        for (int line = textTop; line < textEnd; line++) {
            String segment = currentLines[line];
            int lineY = textY + textOffsetY
                    + lineIndex * GameResources.getLineHeight(1) + (arrowHalf << 1);
            if (centered) {
                // On the score screen, lines that start with a digit use font 0 and the rest use
                // font 1; empty lines are skipped but still take up a row.
                if (screenState == 3) {
                    if (segment.length() < 1) {
                        lineIndex++;
                        continue;
                    }
                    if (segment.charAt(0) >= '0' && segment.charAt(0) <= '9') {
                        GameResources.drawTextTopCenter(0, segment,
                                textX + textBoxWidth / 2, lineY);
                    } else {
                        GameResources.drawTextTopCenter(1, segment,
                                textX + textBoxWidth / 2, lineY);
                    }
                } else {
                    GameResources.drawTextTopCenter(1, segment,
                            textX + textBoxWidth / 2, lineY);
                }
            } else {
                GameResources.drawTextTop(1, segment, textX, lineY, Graphics.LEFT);
            }
            lineIndex++;
        }
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Background index for the current screen, used by setScreen and showHelpPrompt; screens not
     * listed get 5.
     */
    public static final int backgroundFor() {
        switch (screenState) {
            case 0:
                return 3;
            case 1:
            case 2:
                return 0;
            case 3:
                return 4;
            case 5:
                return 1;
            case 99:
                return 2;
            default:
                break;
        }
        return 5;
    }

    /**
     * Flips arrowVisible once blinkPeriod has passed since the last flip. It is called while
     * painting, so arrows blink only while frames are drawn. They stay on while a message is open
     * or a fade runs.
     */
    public static final void updateBlink() {
        if (messageOpen
                || BackgroundEffects.isFading()) {
            arrowVisible = true;
            return;
        }

        if (System.currentTimeMillis()
                - blinkStart > blinkPeriod) {
            arrowVisible = !arrowVisible;
            blinkStart = System.currentTimeMillis();
        }
    }

    /**
     * Draws one carousel item centred on x, y. A selected item gets the big tile with its icon
     * frame, a caption and four pulsing corners; otherwise it gets the small tile and icon. The
     * clip is reset at the end.
     */
    private void drawOptionCell(Graphics graphics, int index, boolean selected, int x, int y) {
        if (selected) {
            int cellX = x;
            int cellY = y;
            graphics.setClip(cellX - (priTileWidth >> 1), cellY - (priTileHeight >> 1),
                    priTileWidth, priTileHeight);
            graphics.drawImage(priTile, cellX, cellY, Graphics.VCENTER | Graphics.HCENTER);
            int iconX = cellX - (priIconWidth >> 1);
            int iconY = cellY - (priIconWidth >> 1);
            // Icons are square frames in a horizontal strip, picked by offsetting the strip by
            // index * priIconWidth.
            graphics.setClip(iconX, iconY, priIconWidth, priIconWidth);
            graphics.drawImage(priIcons, iconX - (index * priIconWidth),
                    iconY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            // The caption sits one and a half lines plus 5 pixels above the tile top, then moves
            // down 7. It uses the main menu's selection, which is the item paintMainMenu passes as
            // selected.
            int labelY = y - (priTileHeight >> 1) - 5 - GameResources.getLineHeight(1) - (GameResources.getLineHeight(1) >> 1);
            GameResources.drawTextTopCenter(1, GameResources.uiTexts[optionTextIds[selectedIndex[screenState]]],
                    x, labelY + 7);
            // The corner gap pulses with BackgroundEffects.absScaledSine, so the four corners breathe around the
            // tile.
            int gap = 2 + BackgroundEffects.absScaledSine(BackgroundEffects.frameCounter, 6);
            int cornerX = x - priTileHalf - gap;
            int cornerY = y - (priTileHeight >> 1) - gap;
            // pulseCorners holds four corners in a 2 by 2 grid of cornerSize squares; each draw
            // offsets the image so the wanted quarter lands under a clip of cornerSize.
            int cornerSize = pulseCorners.getWidth() / 2;
            graphics.setClip(cornerX, cornerY, cornerSize, cornerSize);
            graphics.drawImage(pulseCorners, cornerX, cornerY,
                    Graphics.LEFT | Graphics.TOP);
            int lowerY = y + (priTileHeight >> 1) + gap;
            graphics.setClip(cornerX, lowerY - cornerSize, cornerSize, cornerSize);
            graphics.drawImage(pulseCorners, cornerX, lowerY - 2
                    * cornerSize, Graphics.LEFT | Graphics.TOP);
            int rightX = x + (priTileWidth >> 1) + gap;
            int upperY = y - (priTileHeight >> 1) - gap;
            graphics.setClip(rightX - cornerSize, upperY, cornerSize, cornerSize);
            graphics.drawImage(pulseCorners, rightX - 2 * cornerSize, upperY,
                    Graphics.LEFT | Graphics.TOP);
            int lowerY2 = y + (priTileHeight >> 1) + gap;
            graphics.setClip(rightX - cornerSize, lowerY2 - cornerSize, cornerSize, cornerSize);
            graphics.drawImage(pulseCorners, rightX - 2 * cornerSize, lowerY2 - 2
                    * cornerSize, Graphics.LEFT | Graphics.TOP);
        } else {
            int cellX = x;
            int cellY = y;
            graphics.setClip(cellX - (secTileWidth >> 1), cellY - (secTileHeight >> 1),
                    secTileWidth, secTileHeight);
            graphics.drawImage(secTile, cellX, cellY, Graphics.VCENTER | Graphics.HCENTER);
            int iconX = cellX - (secIconWidth >> 1);
            int iconY = cellY - (secIconWidth >> 1);
            graphics.setClip(iconX, iconY, secIconWidth, secIconWidth);
            graphics.drawImage(secIcons, iconX - (index * secIconWidth),
                    iconY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    // Advances the wave animation; only index 5 gets a non-zero offset.
    private int animatedOffset(int index) {
        // Every 200 ms each pulseOffsets entry moves one step through the 16 positions of
        // waveTable.
        if (System.currentTimeMillis() - animStamp > 200) {
            for (int k = 0; k < pulseOffsets.length; k++) {
                int value = pulseOffsets[k];
                value++;
                if (value > waveTable.length - 1) {
                    value = 0;
                }
                pulseOffsets[k] = value;
            }
            animStamp = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - waveStamp > 100) {
            waveIndex++;

            if (waveIndex > waveTable.length - 1) {
                waveIndex = 0;
            }
            waveStamp = System.currentTimeMillis();
        }

        if (index != 5) {
            return 0;
        }
        return waveTable[waveIndex];
    }

    /**
     * Draws the background, the header for the current screen and the soft keys. Screens 1 and 2
     * redraw a static background only when dirty; the others draw the scrolling background every
     * frame.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

        if (screenState != 2
                && screenState != 1) {
            BackgroundEffects.drawScrolling(graphics, BackgroundEffects.busy);
        } else {
            if (dirty) {
                BackgroundEffects.drawBackground(graphics);

                if (!BackgroundEffects.isFading()) {
                    dirty = false;
                }
            }
        }
        if (screenState == 0) {
            BackgroundEffects.drawTitle(graphics);
        } else if (screenState == 99) {
            BackgroundEffects.drawHeader(graphics, GameResources.helpTexts[29], 19);
            // The soft keys of screen 99 are set on each paint, since updateSoftKeys leaves them
            // alone.
            setSoftKeys(9, 10);
        } else if (screenState == 6) {
            BackgroundEffects.drawHeader(graphics, GameResources.uiTexts[33], 19);
        } else if (screenState < 8 && screenState >= 0
                && screenHints[screenState] != null
                && screenHints[screenState] != "") {
            // Other menu screens show their screenHints text; the range check keeps 98, 100 and
            // 102 from indexing the 8-entry array.
            BackgroundEffects.drawHeader(graphics, screenHints[screenState], 19);
        }

        paintSoftKeys(graphics);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

    }

    /**
     * Draws one list row at y and returns where the next row starts. Without useAltHighlight the
     * text is left-aligned at x, after a hand for the active row or a tab otherwise; with it, the
     * text is centred between left and right arrows. Text is centred vertically in the row, and
     * matchSelection makes the marker blink.
     */
    private int drawListItem(Graphics graphics, int x, int y, String text, boolean active, boolean matchSelection, boolean useAltHighlight) {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        updateBlink();
        int textWidth = GameResources.measureText(1, text);
        if (!useAltHighlight) {
            int unusedIndex = 0;
            if (active) {
                Image icon = optionHand;
                if (matchSelection) {
                    if (arrowVisible) {
                        graphics.drawImage(icon, x - 5 - icon.getWidth(),
                                y + rowSpacing(screenState) / 2, Graphics.LEFT | Graphics.VCENTER);
                    }
                    GameResources.drawTextTop(0, text, x,
                            y + rowSpacing(screenState) / 2 - GameResources.getLineHeight(0) / 2,
                            Graphics.LEFT);
                } else {
                    graphics.drawImage(icon, x - 5 - icon.getWidth(),
                            y + rowSpacing(screenState) / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                GameResources.drawTextTop(0, text, x,
                        y + rowSpacing(screenState) / 2 - GameResources.getLineHeight(0) / 2,
                        Graphics.LEFT);
            } else {
                int tabX = x - 5 - optionTab.getWidth();
                graphics.drawImage(optionTab, tabX,
                        y + rowSpacing(screenState) / 2, Graphics.LEFT | Graphics.VCENTER);
                GameResources.drawTextTop(1, text, x,
                        y + rowSpacing(screenState) / 2 - GameResources.getLineHeight(0) / 2,
                        Graphics.LEFT);
            }
        } else {
            if (active) {
                if (matchSelection) {
                    if (arrowVisible) {
                        int arrowX = x - (textWidth >> 1) - 5 - (lrArrows.getWidth() >> 1);
                        int arrowY = y + rowSpacing(screenState) / 2;
                        graphics.setClip(arrowX, arrowY - (lrArrows.getHeight() / 2),
                                lrArrows.getWidth() / 2, lrArrows.getHeight());
                        graphics.drawImage(lrArrows, arrowX - (lrArrows.getWidth() / 2), arrowY,
                                Graphics.LEFT | Graphics.VCENTER);
                        int rightArrowX = x + (textWidth >> 1) + 5;
                        graphics.setClip(rightArrowX, arrowY - (lrArrows.getHeight() / 2),
                                lrArrows.getWidth() / 2, lrArrows.getHeight());
                        graphics.drawImage(lrArrows, rightArrowX,
                                arrowY, Graphics.LEFT | Graphics.VCENTER);
                    }
                } else {
                    int arrowX = (GameView.screenWidth >> 1) - (textWidth >> 1) - 5 - (lrArrows.getWidth() >> 1);
                    int arrowY = y + rowSpacing(screenState) / 2;
                    graphics.setClip(arrowX, arrowY - (lrArrows.getHeight() / 2),
                            lrArrows.getWidth() / 2, lrArrows.getHeight());
                    graphics.drawImage(lrArrows, arrowX - (lrArrows.getWidth() / 2), arrowY,
                            Graphics.LEFT | Graphics.VCENTER);
                    int rightArrowX = (GameView.screenWidth >> 1) + (textWidth >> 1) + 5;
                    graphics.setClip(rightArrowX, arrowY - (lrArrows.getHeight() / 2),
                            lrArrows.getWidth() / 2, lrArrows.getHeight());
                    graphics.drawImage(lrArrows, rightArrowX,
                            arrowY, Graphics.LEFT | Graphics.VCENTER);
                }
                GameResources.drawTextTopCenter(0, text, x,
                        y + rowSpacing(screenState) / 2 - GameResources.getLineHeight(0) / 2);
            } else {
                GameResources.drawTextTopCenter(1, text, x,
                        y + rowSpacing(screenState) / 2 - GameResources.getLineHeight(0) / 2);
            }
        }
        // The next row starts one row spacing plus 5 below, so a spacing of 20 puts rows 25 pixels
        // apart.
        return y + rowSpacing(screenState) + 5;
    }

    /**
     * The index before or after selectedIndex[0], wrapping around the main menu's item count: with
     * 7 items, 0 goes back to 6 and 6 goes forward to 0.
     */
    private int adjacentLanguage(boolean backward) {
        byte current = selectedIndex[0];
        if (backward) {
            if (current == 0) {
                return itemCounts[0] - 1;
            }
            return current - 1;
        }
        if (current == itemCounts[0] - 1) {
            return 0;
        }
        return current + 1;
    }

    /**
     * The same for every screen: one font-1 line plus 6, e.g. 14 + 6 = 20.
     */
    private byte rowSpacing(byte screen) {
        return (byte) (GameResources.getLineHeight(1) + 6);
    }

    /**
     * Top of the list block, centred in the space below the header; for a scrolling list the block
     * is the visible rows plus both arrows. With a 30 header, a 320 screen, lineGap 14 and 120 of
     * rows: 30 + 138 - 60 = 108.
     */
    private int computeListTop() {
        int available = GameView.screenHeight - itemBoxHeights[screenState] - lineGap;

        if (itemCounts[screenState] == 0) {
            return itemBoxHeights[screenState] + (available >> 1);
        }

        if (listScrolls) {
            int blockHeight;
            int totalH = (blockHeight = visibleCount * rowSpacing(screenState) + (visibleCount - 1) * 5)
                    + (arrowHalf * 2);
            return itemBoxHeights[screenState] + (available >> 1) - (totalH >> 1);
        }
        return itemBoxHeights[screenState] + (available >> 1) - (itemContentHeights[screenState] >> 1);
    }

    /**
     * Builds the score screen text as label and value pairs on their own lines, with blank lines
     * between them. Top scores, and the level for the best one, appear only when the best score is
     * above 0, and the list stops at the first zero. Play time reads h:mm:ss, so 3725000 ms gives
     * 1:02:05.
     */
    private String buildScoreText() {
        String text = "" + GameResources.helpTexts[56];
        text = text + " \n" + totalScore + " \n \n";

        if (0 < topScores[0]) {
            text = text + GameResources.helpTexts[45] + "";

            for (int k = 0; k < topScores.length
                    && 0 < topScores[k]; k++) {
                text = text + " \n" + (k + 1) + ". "
                        + topScores[k];
            }

            text = text + " \n \n";

            text = text + GameResources.helpTexts[46] + "";
            text = text + " \n" + BlockGame.levelForScore(topScores[0]) + " \n \n";
        }

        text = text + GameResources.helpTexts[47] + "";
        text = text + " \n" + statPieces + " \n \n";

        text = text + GameResources.helpTexts[48] + "";
        text = text + " \n" + statRows + " \n \n";

        text = text + GameResources.helpTexts[49] + "";
        text = text + " \n" + statCombos + " \n \n";

        text = text + GameResources.helpTexts[50] + "";

        int totalSeconds = (int) (playTimeMs / 1000L);
        int seconds = totalSeconds % 60;

        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 60 / 60;

        String secText = seconds < 10 ? "0" + seconds : "" + seconds;
        String minText = minutes < 10 ? "0" + minutes : "" + minutes;
        text = text + " \n" + hours + ":" + minText + ":" + secText;
        return text;
    }

    /**
     * Asks whether to quit; handleGlobalKey acts on the answer.
     */
    public static final void showQuitPrompt() {
        pendingQuit = true;
        showMessage(GameResources.helpTexts[27], GameResources.helpTexts[26], 3);
    }

    /**
     * Clears scores and statistics, saves through resetGame and shows a notice with one soft key.
     * pendingReset is already clear, so keyCodes[11] closes the notice.
     */
    private static void resetStats() {
        for (int k = 0; k < topScores.length; k++) {
            topScores[k] = 0;
        }
        totalScore = 0;
        statPieces = 0;
        statRows = 0;
        statCombos = 0;
        playTimeMs = 0L;

        resetGame();
        showMessage(GameResources.helpTexts[23], GameResources.helpTexts[24], 1);
    }

    /**
     * Text for screen 2, or empty when resources are missing.
     */
    private String loadRecordText() throws Throwable {
        if (Mid.resources != null) {
            return Mid.resources.readTextBlock(7, 0);
        }
        return "";
    }

    /**
     * Enters screen 99 directly, without setScreen or a fade, loads its background and fills its
     * text block starting 20 pixels below the header height of screen 1.
     */
    private void showHelpPrompt() {
        screenState = 99;
        BackgroundEffects.loadBackground(backgroundFor(), true);
        String text;
        text = GameResources.helpTexts[51] + "\n \n" + GameResources.helpTexts[52];
        setTextBlock(text, menuMargin, itemBoxHeights[1] + 20,
                wrapWidth, GameView.screenHeight - lineGap - (itemBoxHeights[1] + 20), true);
    }

    /**
     * Offers the language list on screen 5 when resources are enabled and there is more than one
     * language; otherwise goes to the screen-99 prompt.
     */
    private void continueAfterSplash() {
        if (Mid.resources.enabled && GameResources.languageCount > 1) {
            setScreen((byte) 5);
            return;

        }

        showHelpPrompt();
    }

    /**
     * Saves options through the resources object when there is one.
     */
    public static final void resetGame() {
        if (Mid.resources != null) {
            Mid.resources.saveOptions();
        }
    }

    /**
     * Creates the game through midlet only when resources exist.
     */
    public static final void requestGame() {
        if (Mid.resources != null) {
            midlet.createGame();
        }
    }
}
