/*
 * Draws the game's decorative layer from static state: a tiled background band, title and header
 * strips, bevelled frames, countdown digits, a curtain fade, and a pool of short-lived sprite
 * particles. init must run first, because it loads the shared sprites, sizes the background and
 * clears the 64 particle slots. Callers queue particles with the add methods; advanceParticles
 * steps their timers, updateParticlePositions moves some of them up, and drawEffects draws every
 * slot whose timer lies in its kind's lifetime. drawEffects draws nothing while fadeTransition's
 * state machine is running, or while the game is paused or a message is open. Images made here are
 * cached in fields and rebuilt only after releaseImages or clearFrame null them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundEffects 
{
	private static final int[] sineTable = new int[]{
		0, 88, 175, 255, 329, 392, 443, 481, 
		504, 512, 504, 481, 443, 392, 329, 255, 
		175, 88, 0, -88, -175, -256, -329, -392, 
		-443, -481, -504, -512, -504, -481, -443, -392, 
		-329, -256, -175, -88};
	/**
	 * Number of entries in one sine period (36); scaledSine wraps phases by it.
	 */
	private static final int sineLength;
	private static int quarterSine;
	/**
	 * Lifetime in ticks for each particle kind, indexed by kind: sparks (1) last 5, explosions (2)
	 * 4, bombs (3) 5, ball bursts (5) 4, letters (8) 20. Kind 0 has lifetime 0, so an empty slot
	 * never counts as live.
	 */
	public static final int[] particleLife;
	private static Image countNumsImage = null;
	private static int countNumWidth;
	private static int countNumHeight;
	public static final String[] backImagePaths;
	private static Image starStencil;
	private static Image[] ballImages;
	private static Image bombImage;
	private static int bombSize;
	private static Image frameCorners;
	private static int frameCornerSize;
	public static Image explosionImage;
	private static int explosionSize;
	/**
	 * Grows by one on each drawScrolling call and is never reset except by init; drawRepeated
	 * reduces it modulo the tile width.
	 */
	private static int scrollOffset;
	private static int scrollTick;
	private static Image cachedBackground;
	public static Image titleImage;
	public static Image stripImage;
	public static int backWidth;
	public static int backHeight;
	/**
	 * Index into backImagePaths of the image now in cachedBackground; loadBackground skips
	 * reloading only when this matches and the cache exists.
	 */
	public static int currentBackIndex;
	public static boolean busy;
	private static int particleDelay;
	private static int[] particleX;
	private static int[] particleY;
	/**
	 * For sparks and ball bursts this holds a ball colour index (0–5); for letters it holds the
	 * character. Explosions and bombs ignore it.
	 */
	private static int[] particleType;
	/**
	 * Counts up from a negative start delay; the slot is drawn only while 0 <= timer <
	 * particleLife[kind].
	 */
	private static int[] particleTimer;
	private static int[] particleKind;
	/**
	 * Next slot to overwrite. The add methods write particleType at this index before
	 * queueParticle advances it, so that order must be kept.
	 */
	private static int particleIndex;
	public static boolean particlesActive;
	private static Random random;
	public static Image overlayImage;
	public static int frameCounter;
	public static int tickCounter;
	
	/**
	 * Curtain state: 0 closing, 1 closed, 2 opening, 3 idle. The static initialiser starts it at
	 * 3, so no fade runs until resetFade or restartFade.
	 */
	public static byte fadeState;
	private static int fadeY;
	/**
	 * Pixels each curtain bar grows or shrinks per fadeTransition call.
	 */
	private static int fadeSpeed;
	private static Image frameImage;
	public static int animTick;
	
	static 
	{
		int[] colors = {0xFEE100, 0xC73C3C, 0x66CC00, 0x468CBE, 0xF3AA3D, 0xE7E7E7, 0x468CBE, 0xFEE100, 0xFF000000, 0xF3AA3D};
		// Taken from the table itself so that the wrap in scaledSine always matches the table
		// size.
		sineLength = BackgroundEffects.sineTable.length;
		particleLife = new int[]{0, 5, 4, 5, 5, 4, 4, 20, 20, 10, 3};
		backImagePaths = new String[]
		{
			"/yellow_back.png",
			"/red_back.png",
			"/green_back.png",
			"/blue_back.png",
			"/orange_back.png",
			"/white_back.png"
		};
		starStencil = null;
		ballImages = new Image[6];
		bombImage = null;
		frameCorners = null;
		BackgroundEffects.explosionImage = null;
		BackgroundEffects.scrollOffset = 0;
		BackgroundEffects.cachedBackground = null;
		BackgroundEffects.titleImage = null;
		BackgroundEffects.stripImage = null;
		BackgroundEffects.backWidth = 0;
		BackgroundEffects.backHeight = 0;
		BackgroundEffects.currentBackIndex = -1;
		BackgroundEffects.busy = false;
		particleX = new int[64];
		particleY = new int[64];
		particleType = new int[64];
		particleTimer = new int[64];
		particleKind = new int[64];
		particleIndex = 0;
		BackgroundEffects.particlesActive = false;
		random = new Random();
		BackgroundEffects.overlayImage = null;
		BackgroundEffects.frameCounter = 0;
		BackgroundEffects.tickCounter = 0;
		BackgroundEffects.fadeState = 3;
		BackgroundEffects.fadeY = 0;
		BackgroundEffects.fadeSpeed = 25;
		BackgroundEffects.frameImage = null;
		BackgroundEffects.animTick = 0;
	}
	
	public static final void init() 
	{
		BackgroundEffects.particleDelay = 20;
		BackgroundEffects.frameCounter = 0;
		if (null == overlayImage)
        {
            // A semi-transparent square one board cell in size, built once and kept across calls
            // to init.
            overlayImage = createColorImage(0x99000000, BlockGame.baseCellSize, BlockGame.baseCellSize, false);
        }
		
		if (null == explosionImage)
        {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }
		
		if (null == bombImage)
        {
            bombImage = Mid.loadImage("/bomb.png");
            bombSize = bombImage.getHeight();
        }
		
		// The six star-shaped ball sprites are tinted from a single stencil only on the first
		// init; the stencil is then dropped because every colour has been built.
		if ( null == ballImages [2] ) 
		{
			if (starStencil == null) 
			{
				starStencil = Mid.loadImage("/star_stencil.png");
			}
			
			ballImages[2] = tintImage( starStencil, 0x66cc00 );
			ballImages[3] = tintImage( starStencil, 0x468cbe );
			ballImages[5] = tintImage( starStencil, 0xe7e7e7 );
			ballImages[1] = tintImage( starStencil, 0xc73c3c );
			ballImages[0] = tintImage( starStencil, 0xfee100 );
			ballImages[4] = tintImage( starStencil, 0xf3aa3d );
			starStencil = null;
		}
		
		// Half the screen plus one pixel wide, so that drawHeader's two side-by-side copies cover
		// an odd screen width too.
		BackgroundEffects.stripImage = createFrameImage(0x96000000, GameView.screenWidth / 2 + 1, 22, false);
		// Seven 13-pixel tiles (7 × 13 = 91), so tileImage fills the width with whole tiles.
		BackgroundEffects.backWidth = 91;
		// Runs before computeBackHeight, which reads GameView.screenHeight.
		Mid.canvas.updateSize();
		computeBackHeight();
		
		BackgroundEffects.currentBackIndex = 2;
		BackgroundEffects.busy = false;
		
		// Each slot is parked off screen with kind 0 and a maximal timer, so advanceParticles
		// never counts it as live until queueParticle reuses it.
		for (int i = 0; i < 64; i++) 
		{
			particleX[i] = -22;
			particleY[i] = -22;
			particleTimer[i] = Integer.MAX_VALUE;
			particleKind[i] = 0;
		}
		
		quarterSine = BackgroundEffects.sineTable.length / 4;
		random.setSeed(System.currentTimeMillis());
		BackgroundEffects.scrollOffset = 0;
		BackgroundEffects.scrollTick = 0;
		BackgroundEffects.particlesActive = false;
	}
	
	// Rounds the screen height up to a whole number of 13-pixel tiles
	private static void computeBackHeight() 
	{
		// Example: a height of 320 leaves 8 over 13, so backHeight becomes (24 + 1) × 13 = 325; a
		// height of 325 is kept as it is.
		if (GameView.screenHeight % 13 == 0) 
		{
			BackgroundEffects.backHeight = GameView.screenHeight;
			return;
		}
		BackgroundEffects.backHeight = (GameView.screenHeight / 13 + 1) * 13;
	}
	
	public static final Image tintImage(Image image, int tint) 
	{
		Image result = null;
		int width = image.getWidth();
		int height = image.getHeight();
		int count = width * height;
		int alphaMask = 0xff000000;
		int offset = 0;
		int[] pixels = new int[count];
		try 
		{
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			// Each output pixel keeps the stencil's alpha. Its colour is the tint blended over
			// white with weight 255 minus that alpha. A fully opaque stencil pixel therefore comes
			// out white, and fainter pixels take more of the tint.
			for (int p = 0; p < count; ++p) 
			{
				int alpha = alphaMask & pixels[p];
				pixels[p] = (alpha | blendColor(0xff - (alpha >> 24) << 24 | tint, 0xffffff));
			}
			// On any failure the exception is swallowed and null is returned, so callers can get a
			// null sprite.
			result = Image.createRGBImage(pixels, width, height, true);
		}
		catch (Exception ex) {}
		return result;
	}
	
	public static final void loadBackground(int backIndex, boolean shaded) 
	{
		// The cache is reused only when the same index is requested and an image already exists.
		if (backIndex == currentBackIndex && cachedBackground != null) 
		{
			return;
		}
		computeBackHeight();
		// A fresh mutable image is created on every reload. If loading or tiling throws, it stays
		// partly drawn, but currentBackIndex is still updated.
		cachedBackground = Image.createImage(backWidth, backHeight);
		
		try 
		{
			Image image = Mid.loadImage(BackgroundEffects.backImagePaths[backIndex]);
			tileImage(cachedBackground.getGraphics(), image);
			if (shaded) 
			{
				applyShade(2105376);
			}
		}
		catch (Exception ex) {}
		currentBackIndex = backIndex;
	}
	
	// Fills the background with 13x13 tiles, each taken from a random row of the source image
	private static void tileImage(Graphics graphics, Image image) 
	{
		if (null == graphics)
            return;
		for (int x = 0; x < backWidth; x += 13) 
		{
			for (int y = 0; y < backHeight; y += 13) 
			{
				// The clip limits drawing to one 13×13 cell. Shifting the source up by 0–3 tile
				// heights picks one of four 13-pixel-high variants stacked in the source image,
				// giving a random mix per cell.
				graphics.setClip(x, y, 13, 13);
				graphics.drawImage(image, x, y - randomBelow(4) * 13, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	public static final void drawScrolling(Graphics graphics, boolean mirrored) 
	{
		if (cachedBackground == null) 
		{
			loadBackground(MainScreen.backgroundFor(), true);
		}
		drawRepeated(graphics, cachedBackground, backWidth, BackgroundEffects.scrollOffset, mirrored);
		
		++BackgroundEffects.scrollTick;
		// scrollTick is always at least 1 after the increment, so the offset advances by one pixel
		// on every call.
		if (BackgroundEffects.scrollTick >= 1) 
		{
			++BackgroundEffects.scrollOffset;
			BackgroundEffects.scrollTick = 0;
		}
	}
	
	public static final void drawBackground(Graphics graphics) 
	{
		if (cachedBackground == null) 
		{
			loadBackground(MainScreen.backgroundFor(), true);
		}
		drawRepeated(graphics, cachedBackground, backWidth, 0, false);
	}
	
	public static final int drawTitle(Graphics graphics) 
	{
		if (null == titleImage)
            loadTitle();
		graphics.drawImage(titleImage, GameView.screenWidth >> 1, 16, Graphics.TOP | Graphics.HCENTER);
		// The title is drawn at y = 16; the returned y lies below it plus one header strip (102 +
		// 22 = 124 with the 22-pixel strip made in init).
		return 102 + stripImage.getHeight();
	}
	
	public static final void drawHeader(Graphics graphics, String text, int y) 
	{
		if (BackgroundEffects.stripImage != null) 
		{
			graphics.drawImage(BackgroundEffects.stripImage, 0, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(BackgroundEffects.stripImage, BackgroundEffects.stripImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
		if (text != null && text != "") 
		{
			GameResources.drawTextTopCenter(2, text, GameView.screenWidth >> 1, y + 6);
		}
	}
	
	private static void drawRepeated(Graphics graphics, Image image, int tile, int offset, boolean mirror) 
	{
		if (offset < 0)
            offset = -offset;
		
		int rem;
		// The first copy starts left of the screen edge by the offset modulo the tile width.
		// Example: tile 91, offset 100 gives x = -9, then copies at 82, 173 and so on until x
		// reaches screenWidth.
		int x = -(rem = offset % tile);
        do {
			if (mirror) 
			{
				// In mirrored mode each copy is anchored by its right edge at screenWidth - x, so
				// the band scrolls the other way.
				graphics.drawImage(image, GameView.screenWidth - x, 0, Graphics.TOP | Graphics.RIGHT);
			}
			else 
			{
				graphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
			}
			x += tile;
		} while (x < GameView.screenWidth);
	}
	
	public static final int randomBelow(int limit) 
	{
		if (limit <= 0) 
		{
			return 0;
		}
		// Gives a value from 0 to limit - 1; randomBelow(4) yields 0, 1, 2 or 3.
		return Math.abs(BackgroundEffects.random.nextInt()) % limit;
	}
	
	public static final int randomSigned(int limit) 
	{
		if (limit <= 0) 
		{
			return 0;
		}
		// Java's remainder keeps the sign of the dividend, so the result ranges from -(limit - 1)
		// to limit - 1, centred on zero.
		return BackgroundEffects.random.nextInt() % limit;
	}
	
	public static final void drawEffects(Graphics graphics) 
	{
		// While the game's fast drop runs, the frame counter only advances every sixth call.
		if (Mid.game != null && Mid.game.fastDropStart != 0L)
		{
			if (BackgroundEffects.animTick < 5)
				BackgroundEffects.animTick++;
			else
			{
				BackgroundEffects.animTick = 0;
				BackgroundEffects.frameCounter++;
			}
		}
		else
		{
				BackgroundEffects.frameCounter++;
		}
		
		// The frame counter above still advances during a fade, a pause or a message, but nothing
		// is drawn then.
		if(BackgroundEffects.isFading())return;
		
		if ( BlockGame.paused || MainScreen.messageOpen ) 
		{
			return;
		}
		// The intro box is drawn before the particles, so particles appear on top of it.
		BackgroundEffects.drawIntroIfReady(graphics);
		if (!BackgroundEffects.particlesActive) 
		{
			return;
		}
		
		for (int i = 0; i < 64; i++) 
		{
			int kind;
			if ((kind = particleKind[i]) == 0) {}
			else 
			{
				int timer = particleTimer[i];
				
				if (timer < particleLife[kind] && timer >= 0) 
				{
					switch (kind) 
					{
						case 1: 
						{
							drawBall(graphics, particleX[i], particleY[i], timer, particleType[i]);
							break;
						}
						
						case 8: 
						{
							if ( BlockGame.paused || MainScreen.messageOpen ) 
							{
								particleTimer[i] = particleLife[8] + 1;
								break;
							}

							// The letter is centred by the 4-pixel offsets and drawn higher by its
							// timer value, so it rises one pixel per tick over its 20-tick life.
							GameResources.drawCharOn(graphics, 2, (char)particleType[i], particleX[i] - 4, particleY[i] - timer - 4);
							break;
						}
						
						case 2: 
						{
							drawExplosion(graphics, particleX[i], particleY[i], timer);
							break;
						}
						
						case 5: 
						{
							spawnBallBurst(graphics, particleX[i], particleY[i], timer, particleType[i]);
							break;
						}
						
						case 3: 
						{
							drawBomb(graphics, particleX[i], particleY[i], timer);
							break;
						}
					}
				}
			}
		}
	}
	
	// Table-based sine scaled to the given amplitude (table peak is 512)
	public static final int scaledSine(int phase, int amplitude) 
	{
		if (amplitude == 0) 
		{
			return 0;
		}
		if (amplitude < 0) 
		{
			amplitude = -amplitude;
		}
		int index;
		int value;
		if ((index = phase % BackgroundEffects.sineLength) >= 0) 
		{
			// The table peaks at 512, so each entry is divided by 512 / amplitude. Example: phase
			// 9, amplitude 64 gives 512 / 8 = 64. Phases wrap every 36 steps.
			value = BackgroundEffects.sineTable[index] / (512 / amplitude);
		}
		else 
		{
			// For a negative phase the remainder is negative; the table is read at its absolute
			// value and negated, using sine's odd symmetry.
			value = -BackgroundEffects.sineTable[-index] / (512 / amplitude);
		}
		// Integer division can overshoot the amplitude when 512 is not a multiple of it, so the
		// result is clamped to ±amplitude.
		if (value > amplitude) 
		{
			return amplitude;
		}
		if (value < -amplitude) 
		{
			return -amplitude;
		}
		return value;
	}
	
	public static final int absScaledSine(int phase, int amplitude) 
	{
		return Math.abs(scaledSine(phase, amplitude));
	}
	
	private static void drawBall(Graphics graphics, int x, int y, int frame, int type) 
	{	
		int left = x + randomSigned(0);
		int top = y + randomSigned(0);
		
		left -= 11;
		top -= 11;
		// The sprite sheet holds 22-pixel frames side by side. Frames 0 and 1 are shown whole;
		// later frames use a 19×22 window moved 2 right and 1 up, reading one pixel further into
		// the frame.
		if (frame != 0 && frame != 1) 
		{
			left += 2;
			top--;
			graphics.setClip(left, top, 19, 22);
			graphics.drawImage(ballImages[type], left - frame * 22 - 1, top, Graphics.TOP | Graphics.LEFT);
			return;
		}
		graphics.setClip(left, top, 22, 22);
		graphics.drawImage(ballImages[type], left - frame * 22, top, Graphics.TOP | Graphics.LEFT);
	}
	
	private static void spawnBallBurst(Graphics graphics, int x, int y, int frame, int type) 
	{
		int speed;
		// Each draw of a ball-burst slot queues a new spark of the same colour, spread randomly by
		// up to (10–14) × frame pixels. Example: at frame 2 the spread is 20 to 28.
		int spread = (speed = 10 + randomBelow(5)) * frame;
		addSpark(x + randomSigned(spread), y + randomSigned(spread), 0L, type);
	}
	
	private static void drawExplosion(Graphics graphics, int x, int y, int frame) 
	{
		if (null == explosionImage)
        {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }
		// From frame 2 on, each draw also throws a type-1 spark within 5 × frame pixels, and frame
		// 2 plays sound 4.
		if (frame > 1) 
		{
			final int spread = 5 * frame;
			BackgroundEffects.addSpark(x + randomSigned(spread), y + randomSigned(spread), 0L, 1);
			if (frame == 2) 
			{
				GameResources.playSound(4);
			}
		}
		final int left = x - (explosionSize >> 1);
		final int top = y - (explosionSize >> 1);
		graphics.setClip(left, top, explosionSize, explosionSize);
		// The sheet holds square frames of the image's height side by side; the clip shows one,
		// centred on x, y.
		graphics.drawImage(explosionImage, left - frame * explosionSize, top, Graphics.TOP | Graphics.LEFT);
	}
	
	private static void drawBomb(Graphics graphics, int x, int y, int frame) 
	{
		// The bomb is jittered by up to 2 pixels each draw, so it shakes.
		final int cx = x + randomSigned(3);
		final int cy = y + randomSigned(3);
		final int left = cx - (BackgroundEffects.bombSize >> 1);
		final int top = cy - (BackgroundEffects.bombSize >> 1);
		graphics.setClip(left, top, BackgroundEffects.bombSize, BackgroundEffects.bombSize);
		graphics.drawImage(BackgroundEffects.bombImage, left - frame * BackgroundEffects.bombSize, top, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void advanceParticles() 
	{
		++BackgroundEffects.tickCounter;
		if (!BackgroundEffects.particlesActive) 
		{
			return;
		}
		boolean anyActive = false;
		for (int i = 0; i < 64; i++) 
		{
			// Timers below their kind's lifetime are stepped, including negative timers of delayed
			// particles. particlesActive clears itself once every slot has reached its lifetime.
			if (BackgroundEffects.particleTimer[i] < BackgroundEffects.particleLife[BackgroundEffects.particleKind[i]]) 
			{
				++BackgroundEffects.particleTimer[i];
				anyActive = true;
			}
		}
		BackgroundEffects.particlesActive = anyActive;
	}
	
	public static final void addBall(int x, int y, long delay, int type) 
	{
		// Cell types 10–21 produce no particle and use no slot; drawCell skips the same range.
		if (type >= 10 && type <= 21) 
		{
			return;
		}
		BackgroundEffects.particleType[BackgroundEffects.particleIndex] = type;
		queueParticle(5, x, y, delay);
	}
	
	public static final void addSpark(int x, int y, long delay, int type) 
	{
		if (type >= 10 && type <= 21) 
		{
			return;
		}
		BackgroundEffects.particleType[BackgroundEffects.particleIndex] = type;
		queueParticle(1, x, y, delay);
	}
	
	public static final void addLetter(int x, int y, long delay, char letter) 
	{
		// The character is stored as its code in the int type array and cast back when drawn.
		BackgroundEffects.particleType[BackgroundEffects.particleIndex] = letter;
		queueParticle(8, x, y, delay);
	}
	
	public static final void addExplosion(int x, int y, long delay) 
	{
		queueParticle(2, x, y, delay);
	}
	
	public static final void addBomb(int x, int y, long delay) 
	{
		queueParticle(3, x, y, delay);
	}
	
	public static final Image createColorImage(int color, int width, int height, boolean markCorners) 
	{
		Image image = null;
		int count;
		int[] array = new int[count = width * height];
		try 
		{
			// Every pixel gets the same ARGB value, so the colour's top byte sets the image's
			// transparency.
			for (int p = 0; p < count; ++p) 
			{
				array[p] = color;
			}
			if (markCorners) 
			{
				whitenBorders(array, width, height);
			}
			image = Image.createRGBImage(array, width, height, true);
		}
		catch (Exception ex) {}
		return image;
	}
	
	public static final Image createFrameImage(int color, int width, int height, boolean markCorners) 
	{
		Image image;
		// A bevel is drawn on an opaque fill: three grey lines at the top and three at the bottom,
		// each band darker toward the outside edges.
		final Graphics graphics = (image = Image.createImage(width, height)).getGraphics();
		try 
		{
			graphics.setClip(0, 0, width, height);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(219, 219, 219);
			graphics.drawLine(0, 0, width, 0);
			graphics.drawLine(0, height - 3, width, height - 3);
			graphics.setColor(192, 192, 192);
			graphics.drawLine(0, 1, width, 1);
			graphics.drawLine(0, height - 2, width, height - 2);
			graphics.setColor(82, 82, 82);
			graphics.drawLine(0, 2, width, 2);
			graphics.drawLine(0, height - 1, width, height - 1);
			int count;
			int[] array = new int[count = width * height];
			image.getRGB(array, 0, width, 0, 0, width, height);
			for (int p = 0; p < count; ++p) 
			{
				// Only pixels that still hold the exact fill colour are replaced, so the grey
				// bevel lines stay opaque while the body takes the requested colour and alpha.
				if (array[p] == -16777216) 
				{
					array[p] = color;
				}
			}
			if (markCorners) 
			{
				whitenBorders(array, width, height);
			}
			image = Image.createRGBImage(array, width, height, true);
		}
		catch (Exception ex) {}
		return image;
	}
	
	public static final void buildFrame(int width, int height, boolean bottomGradient) 
	{
		// The frame is built once and reused until clearFrame nulls it, so later sizes and flags
		// are ignored in the meantime.
		if (BackgroundEffects.frameImage != null) 
		{
			return;
		}
		if (null == frameCorners)
            frameCorners = Mid.loadImage("/frame_corners.png");
		// The corner image holds four corner pieces in a 2×2 grid, so each piece is half its
		// width.
		BackgroundEffects.frameCornerSize = BackgroundEffects.frameCorners.getWidth() / 2;
		Image image;
		Graphics graphics;
		(graphics = (image = Image.createImage(width, height)).getGraphics()).setClip(0, 0, width, height);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(219, 219, 219);
		graphics.drawLine(0, 0, width, 0);
		graphics.drawLine(0, height - 3, width, height - 3);
		graphics.setColor(192, 192, 192);
		graphics.drawLine(0, 1, width, 1);
		graphics.drawLine(0, height - 2, width, height - 2);
		graphics.setColor(82, 82, 82);
		graphics.drawLine(0, 2, width, 2);
		graphics.drawLine(0, height - 1, width, height - 1);
		for (int row = 3; row < 18; row++) 
		{
			// Rows 3 to 17 form a vertical gradient from grey 240 (row 3) down to 170 (row 17),
			// five steps darker per row.
			graphics.setColor(255 - row * 5, 255 - row * 5, 255 - row * 5);
			graphics.drawLine(0, row, width, row);
		}
		if (bottomGradient) {
			for (int row = 3; row < 18; row++) 
			{
				graphics.setColor(255 - row * 5, 255 - row * 5, 255 - row * 5);
				graphics.drawLine(0, height - row - 1, width, height - row - 1);
			}
		}
		graphics.setColor(205, 205, 205);
		graphics.drawLine(0, 0, 0, height);
		graphics.drawLine(width - 3, 0, width - 3, height);
		graphics.setColor(192, 192, 192);
		graphics.drawLine(1, 0, 1, height);
		graphics.drawLine(width - 2, 0, width - 2, height);
		graphics.setColor(122, 122, 122);
		graphics.drawLine(2, 0, 2, height);
		graphics.drawLine(width - 1, 0, width - 1, height);
		// Each corner is drawn through a clip of one piece. The image is offset by a full piece
		// for the right and bottom corners, so the matching quarter of the 2×2 sheet lands in each
		// corner.
		graphics.setClip(0, 0, BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize);
		graphics.drawImage(BackgroundEffects.frameCorners, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(width - BackgroundEffects.frameCornerSize, 0, BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize);
		graphics.drawImage(BackgroundEffects.frameCorners, width - BackgroundEffects.frameCornerSize * 2, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, height - BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize);
		graphics.drawImage(BackgroundEffects.frameCorners, 0, height - BackgroundEffects.frameCornerSize * 2, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(width - BackgroundEffects.frameCornerSize, height - BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize, BackgroundEffects.frameCornerSize);
		graphics.drawImage(BackgroundEffects.frameCorners, width - BackgroundEffects.frameCornerSize * 2, height - BackgroundEffects.frameCornerSize * 2, Graphics.TOP | Graphics.LEFT);
		int count;
		int[] array = new int[count = width * height];
		image.getRGB(array, 0, width, 0, 0, width, height);
		// Pure green pixels from the corner image become transparent
		for (int pos = 0, col = 0; col < width; ++col) 
		{
			for (int row = 0; row < height; ++row) 
			{
				int index = row * width + col;
				if (array[index] == -16711936) 
				{
					array[index] = 0;
				}
			}
		}
		Image result = Image.createRGBImage(array, width, height, true);
		// The corner sheet is released once used; a later build after clearFrame loads it again.
		BackgroundEffects.frameCorners = null;
		BackgroundEffects.frameImage = result;
	}
	
	private static void applyShade(int shade) 
	{
		int[] pixels = new int[BackgroundEffects.backWidth * BackgroundEffects.backHeight];
		try 
		{
			BackgroundEffects.cachedBackground.getRGB(pixels, 0, BackgroundEffects.backWidth, 0, 0, BackgroundEffects.backWidth, BackgroundEffects.backHeight);
			for (int y = 0; y < BackgroundEffects.backHeight; y++) 
			{
				int layer;
				// Rows above screenHeight - 76 get the shade with an alpha that falls by one per
				// row. Example: backHeight 325, y = 0 gives alpha 248; y = 200 gives alpha 48.
				if (y < GameView.screenHeight - 76) 
				{
					layer = BackgroundEffects.backHeight - y - 77 << 24 | shade;
				}
				else 
				{
					// Alpha 0 makes blendColor return the background pixel unchanged, so the lower
					// rows stay unshaded.
					layer = 0;
				}
				for (int x = 0; x < BackgroundEffects.backWidth; x++) 
				{
					int index = y * BackgroundEffects.backWidth + x;
					pixels[index] = blendColor(layer, pixels[index]);
				}
			}
			// The result is created without alpha, since blendColor returns colours without an
			// alpha byte.
			BackgroundEffects.cachedBackground = Image.createRGBImage(pixels, BackgroundEffects.backWidth, BackgroundEffects.backHeight, false);
		}
		catch (Exception ex) {}
	}
	
	// Stores a particle in the 64-slot ring buffer; a negative timer delays its start
	private static void queueParticle(int kind, int x, int y, long delay) 
	{
		BackgroundEffects.particleX[BackgroundEffects.particleIndex] = x;
		BackgroundEffects.particleY[BackgroundEffects.particleIndex] = y;
		BackgroundEffects.particleKind[BackgroundEffects.particleIndex] = kind;
		
		// The delay is converted to ticks of particleDelay. Example: delay 100 with particleDelay
		// 20 gives a timer of -5, so the particle first draws after five advanceParticles calls.
		// Delays shorter than one tick still wait one.
		if (delay < BackgroundEffects.particleDelay)
			BackgroundEffects.particleTimer[BackgroundEffects.particleIndex] = -1;
		else
			BackgroundEffects.particleTimer[BackgroundEffects.particleIndex] = -(int)delay / BackgroundEffects.particleDelay;
		// Once all 64 slots are used, the oldest particle is overwritten.
		++BackgroundEffects.particleIndex;
		if (BackgroundEffects.particleIndex >= 64)
		{
			BackgroundEffects.particleIndex = 0;
		}
		
		BackgroundEffects.particlesActive = true;
	}
	
	public static final void spawnBurst(long delay) 
	{
		int index = 0;
		// Eight sparks with random ball colours at fixed points, each one tick of particleDelay
		// later than the one before. With delay 100 and particleDelay 20, their timers start from
		// -6 down to -13.
		addSpark( 64 +4, 310, delay + particleDelay, 				randomBelow( 6 ) );
		addSpark( 64+31 , 268, delay + particleDelay * 2, 		randomBelow( 6 ) );
		addSpark( 64+64, 172, delay + particleDelay * 3, 			randomBelow( 6 ) );
		addSpark( 64+65, 88, delay + particleDelay * 4, 				randomBelow( 6 ) );
		addSpark( 64+21, 56, delay + particleDelay * 5, 				randomBelow( 6 ) );
		addSpark( 64-18, 98, delay + particleDelay * 6, 				randomBelow( 6 ) );
		addSpark( 64-20, 168, delay + particleDelay * 7, 			randomBelow( 6 ) );
		addSpark( 64+29, 166, delay + particleDelay * 8, 			randomBelow( 6 ) );
	}
	
	public static final void startIntro(boolean isSavedGame) 
	{
		// Two overlapping bursts, the second starting 100 time units after the first.
		BackgroundEffects.spawnBurst(100L);
		BackgroundEffects.spawnBurst(200L);
		if (isSavedGame) 
		{
			GameResources.playSound(7);
		}
		BlockGame.fullRedraw = true;
	}
	
	// Alpha-blends c1 (alpha taken from its top byte) over c2
	public static final int blendColor(int c1, int c2) 
	{
		int alpha = c1 >>> 24;
		int inverse = 256 - alpha;
		// Each channel is weighted by alpha and by 256 - alpha, then shifted down by 8. Example:
		// red 0xFF at alpha 0x80 over red 0 gives (255 × 128) >> 8 = 127. The result has no alpha
		// byte.
		return 0xFF0000 & (c1 & 0xFF0000) * alpha + (c2 & 0xFF0000) * inverse >> 8 | 0xFF00 & (c1 & 0xFF00) * alpha + (c2 & 0xFF00) * inverse >> 8 | 0xFF & (c1 & 0xFF) * alpha + (c2 & 0xFF) * inverse >> 8;
	}
	
	private static void whitenBorders(int[] pixels, int width, int height) 
	{
		int count = width * height;
		// Three pixels at each corner (the corner and its two edge neighbours) are set to a value
		// whose alpha byte is 0, so with alpha processing the corners come out transparent. Needs
		// width and height of at least 2.
		pixels[0] = 0xFFFFFF;
		pixels[1] = 0xFFFFFF;
		pixels[width] = 0xFFFFFF;
		pixels[width - 2] = 0xFFFFFF;
		pixels[width - 1] = 0xFFFFFF;
		pixels[width * 2 - 1] = 0xFFFFFF;
		pixels[count - width] = 0xFFFFFF;
		pixels[count - width * 2] = 0xFFFFFF;
		pixels[count - width + 1] = 0xFFFFFF;
		pixels[count - 1] = 0xFFFFFF;
		pixels[count - 2] = 0xFFFFFF;
		pixels[count - width - 1] = 0xFFFFFF;
	}
	
	public static final void drawCell(Graphics graphics, int x, int y, int blinkPhase, int cellValue) 
	{
		if (cellValue >= 10 && cellValue <= 21) 
		{
			return;
		}
		// An even blinkPhase draws a black cell, giving a blink across successive values.
		if (blinkPhase % 2 == 0) 
		{
			graphics.setClip(x, y, BlockGame.cellSize, BlockGame.cellSize);
			graphics.setColor(0);
			graphics.fillRect(x, y, BlockGame.cellSize, BlockGame.cellSize);
			return;
		}
		// Odd phases draw the cube slice for cellValue - 1, so cell values start at 1.
		MainScreen.drawCubeSlice(graphics, x, y, cellValue - 1);
	}
	
	public static final void drawCountNum(final Graphics graphics, final int x, final int y, int num) 
	{
		if (null == BackgroundEffects.countNumsImage)
		{
			BackgroundEffects.countNumsImage = Mid.loadImage("/countNums.png");
			BackgroundEffects.countNumWidth = BackgroundEffects.countNumsImage.getWidth() / 3;
			BackgroundEffects.countNumHeight = BackgroundEffects.countNumsImage.getHeight();
		}
		// The sheet holds three digit frames, so num is clamped to 1–3. Example: num 2 moves the
		// sheet left by one frame width.
		if (num < 1) 
		{
			num = 1;
		}
		else if (num > 3) 
		{
			num = 3;
		}
		final int left = x - (BackgroundEffects.countNumWidth >> 1);
		final int top = y - (BackgroundEffects.countNumHeight >> 1);
		graphics.setClip(left, top, BackgroundEffects.countNumWidth, BackgroundEffects.countNumHeight);
		graphics.drawImage(BackgroundEffects.countNumsImage, left - (num - 1) * BackgroundEffects.countNumWidth, top, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Each image released here is reloaded lazily: digits by drawCountNum, the background by
	 * drawBackground or drawScrolling, the title by drawTitle.
	 */
	public static final void releaseImages() 
	{
		countNumsImage = null;
		BackgroundEffects.cachedBackground = null;
		titleImage = null;
	}
	
	public static final boolean fadeTransition(final Graphics graphics) 
	{
		boolean halfway = false;
		graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		graphics.setColor(0);
		switch (BackgroundEffects.fadeState) 
		{
			case 0: 
			{
				// Both bars grow by fadeSpeed per call until they meet at mid-screen. With a
				// height of 320 and fadeY starting at -15, seven calls reach 160.
				BackgroundEffects.fadeY += BackgroundEffects.fadeSpeed;
				if (BackgroundEffects.fadeY >= GameView.screenHeight >> 1) 
				{
					fadeState = 1;
					break;
				}
				break;
			}
			case 1: 
			{
				// True only on the single call after the bars have met, while the screen is fully
				// covered, so the caller can switch content then.
				halfway = true;
				BackgroundEffects.fadeY = GameView.screenHeight >> 1;
				fadeState = 2;
				break;
			}
			case 2: 
			{
				BackgroundEffects.fadeY -= BackgroundEffects.fadeSpeed;
				// Opening runs past zero to -5 or below, so the bars are fully gone before the
				// state goes idle.
				if (BackgroundEffects.fadeY <= -5) 
				{
					fadeState = 3;
				}
				break;
			}
		}
		if (BackgroundEffects.fadeState != 3) 
		{
			graphics.setColor(6396840);
			// The top bar is drawn one pixel taller than the bottom one.
			graphics.fillRect(0, 0, GameView.screenWidth, BackgroundEffects.fadeY + 1);
			graphics.fillRect(0, GameView.screenHeight - BackgroundEffects.fadeY, GameView.screenWidth, BackgroundEffects.fadeY);
		}
		return halfway;
	}
	
	public static final void resetFade() 
	{
		// Unlike restartFade, this also clears MainScreen.messageState and BlockGame.skipFrame
		// when starting the curtain.
		MainScreen.messageState = 0;
		BackgroundEffects.fadeState = 0;
		BlockGame.skipFrame = false;
	}
	
	public static final boolean isFading() 
	{
		if (BackgroundEffects.fadeState != 3) 
		{
			return true;
		}
		return false;
	}
	
	public static final void restartFade() 
	{
		BackgroundEffects.fadeState = 0;
	}
	
	public static final void updateParticlePositions() 
	{
		if (!BackgroundEffects.particlesActive) 
		{
			return;
		}
		for (int index = 0; index < 64; ++index) 
		{
			int kind = BackgroundEffects.particleKind[index];
			if (BackgroundEffects.particleTimer[index] < BackgroundEffects.particleLife[kind]) 
			{
				// Only sparks, bombs, explosions and kind 10 drift up one pixel per call; letters
				// rise through their timer, and ball bursts stay put.
				if (kind != 1 && kind != 3 && kind != 2 && kind != 10) 
				{
					continue;
				}
				--BackgroundEffects.particleY[index];
			}
		}
	}
	
	public static final void clearFrame() 
	{
		BackgroundEffects.frameImage = null;
	}
	
	public static final boolean frameMissing() 
	{
		if (null == BackgroundEffects.frameImage) 
		{
			return true;
		}
		return false;
	}
	
	public static final int frameHeight() 
	{
		// Requires buildFrame to have run since the last clearFrame, as frameImage is otherwise
		// null.
		return BackgroundEffects.frameImage.getHeight();
	}
	
	public static final void drawFrame(Graphics graphics, int x, int y) 
	{
		graphics.drawImage(BackgroundEffects.frameImage, x, y, Graphics.TOP | Graphics.HCENTER);
	}
	
	public static final void loadTitle() 
	{
		if (titleImage != null)
		{
			titleImage = null;
		}
		// The language code is compared without regard to case; "it" selects the localised title
		// image.
		if (GameResources.languageCodes[GameResources.languageIndex].toLowerCase().equals("it"))
		{
			titleImage = Mid.loadImage("/rubiks_title__it.png");
			return;
		}
		titleImage = Mid.loadImage("/rubiks_title.png");
	}
	
	public static final void renderIntro(final Graphics graphics) 
	{
		// The message box draws through GameResources.graphics, so the target is set first.
		GameResources.graphics = graphics;
		graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		GameResources.drawMessageBox(1, GameResources.helpTexts[4], GameView.screenHeight / 3);
	}
	
	public static final void drawIntroIfReady(final Graphics graphics) 
	{
		// With no game, an open message, a pause or bonus mode, the skipFrame flag is cleared, so
		// the intro box stays hidden until the flag is set again.
		if (Mid.game == null || MainScreen.messageOpen || BlockGame.paused || BlockGame.bonusMode) 
		{
			BlockGame.skipFrame = false;
			return;
		}
		if (BlockGame.skipFrame) 
		{
			renderIntro(graphics);
		}
	}
}
