import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Owns all the globally-accessible game resources (images, fonts, etc).
 */
public final class GameResources implements PlayerListener {

	public static GameResources instance;

	/**
	 * key codes read from the layout file /l
	 */
	public static final byte keyCodes[] = new byte[15];

	/**
	 * the sound volume levels
	 */
	public static final byte[] volumeLevels = new byte[]{33, 66, 100};

	/**
	 *	the current index into volumeLevels
	 */
	public static byte volumeIndex = 1;

	/**
	 * The graphics for the current Canvas, must be obtained from the current Canvas::paint methods!
	 */
	public static Graphics graphics;

	/* Sound resources */

	/**
	 *  when set, no sound is played
	 */
	public static boolean soundDisabled;
	
	/**
	 *  game's sound effects array
	 */
	public static Object[] soundClips;

	/**
	 *  a short-hand for sound player formats
	 */
	private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
	
	/**
	 *  reference to the current sound player
	 *  use stopSound() to stop/release the current player
	 */
	private static Player currentPlayer = null;

	/**
	 *  the current playing sound
	 */
	public static int currentSoundIndex = -1;

	/**
	 *  simple volume indicator
	 */
	private static final String[] volumeBars = new String[]{"II", "IIII", "IIIIII"};
	
	/**
	 *  true if audio is on - set via cycleVolume(); use playSound() to play a sound
	 */
	public static boolean soundOn = false;

	/* Image resources */

	/**
	 * image list
	 */
	public static Image[] images;

	public static byte[] imageFlags;

	/**
	 * the end index in the image list
	 */
	public static int imageEnd = Integer.MAX_VALUE;

	/**
	 * the start image index
	 */
	public static int imageStart = Integer.MAX_VALUE;

	/**
	 * character ranges of the upper- and lower-case letters in the current font
	 */
	private static int upperStart = 65,
		upperEnd = 90,
	 lowerStart = 97,
	 lowerEnd = 122,
	upperCount = GameResources.upperEnd - GameResources.upperStart,
	 lowerCount = GameResources.lowerEnd - GameResources.lowerStart,
	 totalCount = GameResources.upperCount + GameResources.lowerCount;

	/**
	 * list of characters which display differently
	 *  accented characters
	 *  permits some letters to use larger horiz. space
	 */
	private static String specialChars, specialReplacements;

	private static byte[] specialWidths;

	private static String[] extraChars;

	/**
	 * the character width of each font, or -1 if the font uses a kerning table
	 */
	private static byte[] charWidths;

	/**
	 * the height of each font
	 */
	private static byte[] charHeights;

	/**
	 * an X shift for accents, for each font in the font list
	 */
	private static byte[] charOffsetX;

	/**
	 * an Y shift for accents, for each font in the font list
	 */
	private static byte[] charOffsetY;

	/**
	 * the kerning tables, for each font in the font list
	 */
	private static byte[][] kerningTables;

	private static boolean[] capsFlags;

	private static boolean[] fixedSpacing;

	private static byte[] defaultSpacing;

	private static byte[] letterSpacing;

	public static byte[] extraData;

	public static byte fontVariant = 3;

	/* Text resources */

	/**
	 * the number of languages available
	 */
	public static int languageCount = -1;

	/**
	 * the index of the current language
	 */
	public static int languageIndex = -1;

	/**
	 * codes for each language
	 */
	public static String[] languageCodes;

	/**
	 * ui strings for the game
	 */
	public static String[] uiTexts;

	/**
	 * second string table of the language file
	 */
	public static String[] helpTexts;

	/**
	 * third string table of the language file
	 */
	public static String[] menuTexts;

	public boolean enabled = false;

	/**
	 * The portal URL
	 */
	public static String portalUrl;

	public static boolean demoMode = false;

	public static boolean introShown = false;

	public static String demoMessage = null;

	public static String demoUrl = null;

	public static String[] languageLabels = null;

	private Image splashLogo;

	private Image splashTile;

	public GameResources() {
		instance = this;
	}

	/**
	 * Maps device soft-key and arrow codes (negative) to game action ids. Any other code gives -1.
	 */
	public final static int mapGameKey(int key) {

		switch (key) {

			case -7:
				return 1;

			case -6:
				return 0;

			case -5:
				return 3;

			case -4:
				return 10;

			case -3:
				return 9;

			case -2:
				return 8;

			case -1:
				return 7;

			default:
				return -1;
		}
	}


	/**
	 * Returns a direction bitmask from the keypad digits 2, 4, 5, 6, 8 or the mapped arrow and
	 * fire keys. Any other key gives 0.
	 */
	public final static int mapDigitKey(int keyCode){
		// check if it's a number (keypad)
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			return 8;
		case Canvas.KEY_NUM4:
			return 2;
		case Canvas.KEY_NUM5:
			return 1;
		case Canvas.KEY_NUM6:
			return 4;
		case Canvas.KEY_NUM8:
			return 16;
		}
		switch(mapGameKey(keyCode)){
		case 3:
			return 1;
		case 7:
			return 8;
		case 8:
			return 16;
		case 9:
			return 2;
		case 10:
			return 4;
		}

		return 0;
	}

	/**
	 * Loads the layout constants
	 */
	public final void loadLayout() {
		InputStream inputStream = getClass().getResourceAsStream("/l");
		DataInputStream input = null;
		try {
			input = new DataInputStream(inputStream);
			input.readShort();
			input.readFully(keyCodes);

			// Slots 11 and 12 start out as copies of the first two layout values.
			keyCodes[11] = keyCodes[0];
			keyCodes[12] = keyCodes[1];
			// The layout file holds the font image count, and images are sized with no extra
			// slots, so all of them are font slots from index 0.
			initImages(0, input.readByte(), 0);
			loadSoundClips(input);
		} catch (Exception e) {
			return;
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	public final byte[] loadRecord(String storeName) {
		byte data[] = null;
		boolean delete = false;
		RecordStore rs = null;
		try {
			// A missing or unreadable store is deleted, and null is returned so callers fall back
			// to defaults.
			rs = RecordStore.openRecordStore(storeName, false);
			data = rs.getRecord(1);
		} catch (Exception ex) {
			data = null;
			delete = true;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
			if (delete) {
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (RecordStoreException ex) {
				}
			}
		}
		return data;
	}

	public final void saveRecord(String storeName, byte[] data, int len) {
		boolean delete = false;
		RecordStore rs = null;
		try {
			// open the record store; create it if it doesn't exist yet
			rs = RecordStore.openRecordStore(storeName, true);

			// store the data in the record store - add a new record if needed, else overwrite it
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, len);
			} else {
				rs.setRecord(1, data, 0, len);
			}

			// Reads back record 1 so that a failed write throws and the store is removed rather
			// than left half-written.
			rs.getRecordSize(1);

		} catch (Exception ex) {
			delete = true;

		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
				if (delete) {
					RecordStore.deleteRecordStore(storeName);
				}
			} catch (RecordStoreException ex) {
				// ignore
			}
		}
	}

	/**
	 * Deletes the options/preferences.
	 */
	public final void deleteOptions() {
		try {
			RecordStore.deleteRecordStore("opt");
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Field order must match saveOptions exactly. A short or old record stops partway, and the
	 * remaining fields keep their current values.
	 */
	public final void loadOptions() {
		byte[] data = loadRecord("opt");
		if (data == null || data.length < 1) {
			return;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			volumeIndex = dis.readByte();
			languageIndex = dis.readInt();
			for (int i = 0; i < MainScreen.topScores.length; ++i) {
				MainScreen.topScores[i] = dis.readInt();
			}

			MainScreen.totalScore = dis.readInt();
			MainScreen.statPieces = dis.readInt();
			MainScreen.statRows = dis.readInt();
			MainScreen.statCombos = dis.readInt();
			MainScreen.playTimeMs = dis.readLong();
			Mid.firstRun = dis.readBoolean();
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Written in the same order loadOptions reads. Any added field must go at the end, with a
	 * matching read.
	 */
	public final void saveOptions() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// save volume setting
			dos.writeByte(volumeIndex);

			// save language ID
			dos.writeInt(languageIndex);

			// save scores
			for (int i = 0; i < MainScreen.topScores.length; ++i) {
				dos.writeInt(MainScreen.topScores[i]);
			}

			dos.writeInt(MainScreen.totalScore);
			dos.writeInt(MainScreen.statPieces);
			dos.writeInt(MainScreen.statRows);
			dos.writeInt(MainScreen.statCombos);
			dos.writeLong(MainScreen.playTimeMs);
			dos.writeBoolean(Mid.firstRun);

			byte[] data = bos.toByteArray();
			saveRecord("opt", data, data.length);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final String getVolumeLabel() {
		StringBuffer b = new StringBuffer(uiTexts[11] + ": ");
		if (!soundOn) {
			b.append(uiTexts[13]);
		} else {
			b.append(volumeBars[volumeIndex]);
		}
		return b.toString();
	}

	public static final void stopSound() {

		if (currentSoundIndex >= 0) {
			// stop/deallocate/close the current sound player
			if (currentPlayer != null) {
				try {
					currentPlayer.stop();
				} catch (Exception ex) {
				}
				try {
					currentPlayer.deallocate();
				} catch (Exception ex) {
				}
				try {
					currentPlayer.close();
				} catch (Exception ex) {
				}
				currentPlayer = null;
			}
		}
		currentSoundIndex = -1;
	}

	public static final void playSound(int soundIndex) {
		// if sound is disabled, return
		if (soundDisabled) {
			return;
		}

		if (!soundOn) // if sounds off, return
		{
			return;
		}

		InputStream is;

		try {
			// Asking for a missing or out-of-range clip still silences a looping sound when the
			// index is 0 or 1.
			if (soundClips == null || soundIndex < 0 || soundIndex >= soundClips.length || soundClips[soundIndex] == null) {
				// if this is sound 0 or 1, and some sound is currently playing, stop it now
				if (soundIndex == 1 || soundIndex == 0) {
					if (currentSoundIndex >= 0) {
						stopSound();
					}
				}

				return;
			}

			// stop the current sound, if any
			if (currentSoundIndex >= 0 && currentPlayer != null) {
				if (currentPlayer.getState() == Player.STARTED) {
					// Looping sounds 0 and 1 are left running if asked for again. Any other
					// request, or a change of loop, stops the current player first.
					if (currentSoundIndex != soundIndex || (soundIndex != 1 && soundIndex != 0)) {
						stopSound();
					} else {
						return;
					}
				} else {
					// a finished player is closed before the new one replaces it
					stopSound();
				}
			}

			if (soundClips[soundIndex] instanceof byte[]) {
				byte soundData[] = (byte[]) soundClips[soundIndex];
				// The last byte of a stored clip indexes mimeTypes and is not part of the audio,
				// so the stream is built one byte short.
				Player player = null;
				is = new ByteArrayInputStream(soundData, 0, soundData.length - 1);
				try {
					// start the new sound
					try {
						player = javax.microedition.media.Manager.createPlayer(is, "audio/" + mimeTypes[soundData[soundData.length - 1]]);

						player.realize();
						player.prefetch();

						player.addPlayerListener(instance);

						// sounds 0 and 1 loop forever
						player.setLoopCount((soundIndex == 1 || soundIndex == 0) ? -1 : 1);

						VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
						if (control != null) {
							if (volumeIndex < 0 || volumeIndex >= GameResources.volumeLevels.length) {
								volumeIndex = 1;
							}
							control.setLevel(volumeLevels[volumeIndex]);
						}

						player.start();

						// save the player and the sound playing info
						currentSoundIndex = soundIndex;
						currentPlayer = player;
					} // if sound not supported, then destroy player instance
					catch (Exception ex) {
						try {
							player.close();
						} catch (Exception e2) {
						}

						return;
					}
				} // remove stream
				finally {
					try {
						is.close();
					} catch (IOException ex) {
					}
				}
			} else {
				short tone[] = (short[]) soundClips[soundIndex];

				try {
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * Loads the sound clips.
	 */
	public final static void loadSoundClips(DataInputStream dis) throws IOException {
		// the sounds array - 10 sound slots
		soundClips = new Object[10];
		Object soundClipData = null;

		// sound clip count (short)
		int nclips = dis.readShort();

		// read each sound clip
		for (int i = 0; i < nclips; ++i) {
			try {
				byte soundDataType = dis.readByte();
				switch (soundDataType) {

					// encoded sound data; the extra last byte selects the MIME type
					case 4:
						byte[] tempData;
						soundClipData = tempData = new byte[dis.readShort() + 1];
						dis.readFully(tempData);
						break;

					// raw tone info object (3 values)
					case 5:
						short[] tone = new short[3];
						tone[0] = (short) dis.readByte();
						tone[1] = dis.readShort();
						tone[2] = (short) dis.readByte();
						soundClipData = tone;
						break;

					// unknown data - abort
					default:
						// An unknown clip type ends loading, because its length can't be known to
						// skip it.
						return;
				}

				// read sound IDs using this clip
				int count = dis.readShort();
				for (int j = 0; j < count; ++j) {
					soundClips[dis.readByte()] = soundClipData;
				}

				// reserved short
				dis.readShort();

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Cycles through off, then levels 0, 1, 2, then back to off. Index 1 is kept while off so a
	 * default exists.
	 */
	public static final void cycleVolume() {
		if (!(soundOn)) {
			soundOn = true;
			volumeIndex = 0;
		} else {
			++volumeIndex;
			if (volumeIndex >= volumeLevels.length) {
				soundOn = false;
				volumeIndex = 1;
			}
		}
	}

	/**
	 * Creates an image array
	 * @param start the first image index
	 * @param num the number of images
	 */
	public static final void initImages(int start, int num, int finalImagesCount) {
		imageStart = start;
		imageEnd = start + num;
		images = new Image[start + num + finalImagesCount];
		imageFlags = new byte[images.length];
	}

	/**
	 * Reads an image set; a negative frame loads every frame into consecutive slots,
	 * otherwise only the given frame is built into the slot at index.
	 */
	public static final void loadImageSet(DataInputStream input, int index, int frame) throws IOException {
		byte data[] = null;
		byte acFlags = input.readByte();
		short imgSize = input.readShort();
		boolean singleFrame = false;

		// Flag bit 2 means the set is animated. Without it there is exactly one frame, and no
		// frame count follows the image data.
		if ((acFlags & 2) == 0) {
			singleFrame = true;
			frame = 0;
		}
		if (imgSize == 0) {
			return;
		}
		data = new byte[imgSize];
		input.readFully(data);

		short numFrames = 1;
		if (!singleFrame) {
			numFrames = input.readShort();
		}

		if (frame < 0) {
			int currIndex = index;
			byte dst[] = new byte[imgSize];
			for (int i = 0; i < numFrames; ++i) {
				System.arraycopy(data, 0, dst, 0, data.length);

				// Every frame after the first is the base image patched by a list of (short
				// offset, byte value) pairs. The patches apply to a fresh copy of the base each
				// time, not on top of the previous frame.
				if (i > 0) {
					int changes = toUnsigned(input.readByte());
					for (int j = 0; j < changes; ++j) {
						dst[input.readShort()] = input.readByte();
					}
				}

				// Slots that are already filled are kept, but the patch data is still consumed so
				// the stream stays aligned.
				if (images[currIndex] == null) {
					images[currIndex] = Image.createImage(dst, 0, dst.length);
					try {
						// The short pause after each decode is done every time here and in
						// readImage. Its effect is not shown.
						Thread.sleep(50);
					} catch (InterruptedException ex) {
					}
				}
				++currIndex;
			}
		} else {
			int i = 0;
			if (frame > 0) {
				// skip the frames before the requested one
				while (++i < frame) {
					int changes = toUnsigned(input.readByte());
					if (changes == 0) {
						changes = input.readShort();
					}
					input.skipBytes(changes * 3);
				}
				int changes = toUnsigned(input.readByte());
				if (changes == 0) {
					changes = input.readShort();
				}
				for (int j = 0; j < changes; ++j) {
					data[input.readShort()] = input.readByte();
				}
			}
			if (images[index] == null) {
				images[index] = Image.createImage(data, 0, data.length);
			}

			// skip the remaining frames
			while (++i < numFrames) {
				input.skipBytes(toUnsigned(input.readByte()) * 3);
			}
		}

		// The low bits hold the frame count, which readFontData uses as its step. Bit 128 copies
		// flag bit 4 of the set.
		imageFlags[index] = (byte) numFrames;
		if ((acFlags & 4) != 0) {
			imageFlags[index] |= 128;
		}
	}

	public static final Image readImage(DataInputStream input, int index) throws IOException {
		Image retImage = null;
		if (index >= 0) {
			images[index] = null;
		}

		input.readByte();

		int imgSize = input.readShort();
		if (imgSize > 0) {
			byte[] data = new byte[imgSize];
			input.readFully(data, 0, imgSize);
			retImage = Image.createImage(data, 0, imgSize);
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
			if (index >= 0) {
				images[index] = retImage;
			}
		}

		return retImage;
	}

	public final void loadFont() {
		String fontPath;

		if (languageCodes[languageIndex].toLowerCase().equals("gr")) {
			fontPath = "/font__gr";
			upperStart = 913;
			upperEnd = 937;
			lowerStart = 945;
			lowerEnd = 969;
		} else if (languageCodes[languageIndex].toLowerCase().equals("ru")) {
			fontPath = "/font__ru";
			upperStart = 1040;
			upperEnd = 1071;
			lowerStart = 1072;
			lowerEnd = 1103;
		} else {
			fontPath = "/font";
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		}

		upperCount = upperEnd - upperStart;
		lowerCount = lowerEnd - lowerStart;
		totalCount = upperCount + lowerCount;

		for (int i = imageStart; i < imageEnd; ++i) {
			images[i] = null;
		}

		InputStream inputStream = getClass().getResourceAsStream(fontPath);
		DataInputStream input = null;
		try {
			input = new DataInputStream(inputStream);
			GameResources.readFontData(input);
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	public final static void readFontData(DataInputStream input) throws IOException {
		// load font images
		int num = imageEnd - imageStart;

		// Steps by each slot's frame count: loadImageSet filled that many consecutive slots, and
		// the later ones belong to the same font.
		for (int i = 0; i < num; i += GameResources.imageFlags[GameResources.imageStart + i] & 127) {
			loadImageSet(input, GameResources.imageStart + i, -1);
		}

		// read special character list and accented characters' widths
		specialChars = input.readUTF();
		specialReplacements = input.readUTF();
		specialWidths = new byte[input.readShort()];
		input.readFully(specialWidths, 0, specialWidths.length);

		// read font count in actual file
		input.readShort();

		// create extra structures which will hold extra information for fonts
		extraChars = new String[num];
		charHeights = new byte[num];
		charWidths = new byte[num];
		charOffsetX = new byte[num];
		charOffsetY = new byte[num];
		capsFlags = new boolean[num];
		fixedSpacing = new boolean[num];
		kerningTables = new byte[num][];
		letterSpacing = new byte[num];
		defaultSpacing = new byte[num];

		// read extra font information
		input.readShort();
		for (int i = 0; i < num; ++i) {
			// the real index in the images array
			int realIndex = i + imageStart;
			// how many times this font is used by sub-fonts
			int repeatEffect = GameResources.imageFlags[realIndex] & 127;

			extraChars[i] = input.readUTF();
			int nCharCount = extraChars[i].length();
			charHeights[i] = (byte) GameResources.images[realIndex].getHeight();

			// initialise default extra data values
			capsFlags[i] = false;
			kerningTables[i] = null;
			letterSpacing[i] = 0;

			// read out extra data pairs (if present)
			int count = input.readShort();
			while (--count >= 0) {
				byte type = input.readByte();

				switch (type) {
					case 0:
						capsFlags[i] = input.readBoolean();
						break;

					case 1:
						kerningTables[i] = new byte[input.readShort()];
						input.readFully(kerningTables[i]);
						break;

					case 2:
						letterSpacing[i] = input.readByte();
						break;

					case 3:
						extraData = new byte[input.readShort()];
						input.readFully(extraData);
						break;

					case 4:
						fontVariant = input.readByte();
						break;

					case 5:
						charOffsetX[i] = input.readByte();
						break;

					case 6:
						charOffsetY[i] = input.readByte();
						break;

					case 7:
						fixedSpacing[i] = input.readByte() != 0;
						break;

					case 8:
						defaultSpacing[i] = input.readByte();
						break;
				}
			}

			// set a default width for the font - works OK only if all letters are of same width

			if (kerningTables[i] != null) {
				charWidths[i] = -1;

				// set default width if not available
				if (defaultSpacing[i] <= 0) {
					defaultSpacing[i] = kerningTables[i][0];
				}
			} else if (capsFlags[i]) {
				// Worked example of fixed-width slicing: a 260-pixel Latin caps strip holds 25
				// letters plus the extra chars, so with 1 extra char the width is 260 / 26 = 10.
				// Note that the counts are end minus start, so 25, not 26, for A..Z.
				charWidths[i] = (byte) (GameResources.images[realIndex].getWidth() / (GameResources.totalCount - GameResources.lowerCount + nCharCount));
			} else {
				charWidths[i] = (byte) (GameResources.images[realIndex].getWidth() / (GameResources.totalCount + nCharCount));
			}

			// make sure we cover all the repeated effects
			while (repeatEffect > 1) {
				++i;

				// use the "base" font settings (repeat settings)
				extraChars[i] = extraChars[i - 1];
				charHeights[i] = charHeights[i - 1];
				charWidths[i] = charWidths[i - 1];
				capsFlags[i] = capsFlags[i - 1];
				kerningTables[i] = kerningTables[i - 1];
				letterSpacing[i] = letterSpacing[i - 1];
				defaultSpacing[i] = defaultSpacing[i - 1];
				charOffsetX[i] = charOffsetX[i - 1];
				charOffsetY[i] = charOffsetY[i - 1];
				fixedSpacing[i] = fixedSpacing[i - 1];

				--repeatEffect;
			}
		}
	}

	/**
	 * Draws a string to the current Canvas.
	 *
	 * @param fontIndex the font ID
	 * @param str the string to be drawn
	 * @param x the x coordinate of the anchor point
	 * @param y the y coordinate of the anchor point
	 * @param anchor the anchor point for text positioning
	 */
	public final static void drawText(final int fontIndex, final String str, int x, int y, int anchor) {
		// get the font
		Image font = GameResources.images[GameResources.imageStart + fontIndex];
		boolean useUpperOnly = GameResources.capsFlags[fontIndex];

		// align the text according to anchor point
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= GameResources.measureText(fontIndex, str);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= GameResources.measureText(fontIndex, str) >> 1;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= GameResources.charHeights[fontIndex];
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= GameResources.charHeights[fontIndex] >> 1;
		}

		int imgSrcY = 0;
		byte spaceWidth;
		byte fW = spaceWidth = GameResources.charWidths[fontIndex] != -1 ? GameResources.charWidths[fontIndex] : GameResources.defaultSpacing[fontIndex];
		byte fH = GameResources.charHeights[fontIndex];
		int charX = 0;
		byte spaceSize = GameResources.letterSpacing[fontIndex];
		int chars = str.length();
		int charsInc = (GameResources.charWidths[fontIndex] != -1 ? 0 : GameResources.kerningTables[fontIndex].length);

		// glyph index of the first extra character (like .!? etc.)
		int extraCharBase = GameResources.totalCount + 2;
		if (useUpperOnly) {
			extraCharBase = GameResources.lowerCount + 1;
		}

		for (int i = 0; i < chars; ++i) {

			char chC = str.charAt(i);

			// convert lower-case chars to upper-case before drawing them; only if 'useUpperOnly' is true
			if (useUpperOnly && ((chC >= GameResources.upperStart && chC <= GameResources.upperEnd)
					|| (chC >= GameResources.lowerStart && chC <= GameResources.lowerEnd))) {
				chC = Character.toUpperCase(chC);
			}

			// whether the accent gets the font's Y shift
			boolean applyOffsetY = false;
			byte extraWidth = 0;

			// get environment for this character
			boolean usingUpper = chC >= GameResources.upperStart && chC <= GameResources.upperEnd;
			boolean usingLower = false;
			if (!usingUpper && !useUpperOnly) {
				usingLower = chC >= GameResources.lowerStart && chC <= GameResources.lowerEnd;
			}

			// check to see if this is a special char (like accented characters)
			if (!usingUpper && !usingLower) {
				for (int j = 0, szSpecial = GameResources.specialChars.length(); j < szSpecial; ++j) {
					if (GameResources.specialChars.charAt(j) == chC) {
						// fetch the character to be displayed
						chC = GameResources.specialReplacements.charAt(j);

						// the accent type of the special char
						extraWidth = GameResources.specialWidths[j];

						// re-check characters' environment
						if (useUpperOnly) {
							chC = Character.toUpperCase(chC);
						}
						usingUpper = chC >= GameResources.upperStart && chC <= GameResources.upperEnd;
						if (!usingUpper && !useUpperOnly) {
							usingLower = chC >= GameResources.lowerStart && chC <= GameResources.lowerEnd;
						}

						break;
					}
				}
			}

			if (usingUpper) {
				charX = (chC - GameResources.upperStart);
				if (useUpperOnly) {
					applyOffsetY = true;
				}
			} else if (!usingLower) {
				// if it's a space - simply skip it
				if (chC == ' ') {
					x += spaceWidth + spaceSize;
					continue;
				}

				// check if the character exists as an extra character (like .!? etc.)
				for (int j = 0, charCount = GameResources.extraChars[fontIndex].length(); j < charCount; ++j) {
					if (GameResources.extraChars[fontIndex].charAt(j) == chC) {
						charX = j + extraCharBase;
						break;
					}
				}
			} else {
				applyOffsetY = true;
				// Lower-case glyphs follow the upper-case ones. upperCount is one less than the
				// number of letters, hence the +1.
				charX = (chC - GameResources.lowerStart + GameResources.upperCount + 1);
			}

			int nCharWidth;
			if (GameResources.charWidths[fontIndex] == -1) {
				int j = 0;
				nCharWidth = 0;
				// Kerning mode: the glyph's source x is the sum of the widths of all glyphs before
				// it, and its drawn width is its own table entry. The loop stops at charsInc, so
				// an index past the table end takes the last-reached slot's width.
				for (; charX > j && charX < charsInc; ++j) // sum the widths of the preceding glyphs
				{
					nCharWidth += GameResources.kerningTables[fontIndex][j];
				}
				fW = GameResources.kerningTables[fontIndex][j];
			} else {
				nCharWidth = charX * fW;
			}

			// draw the character
			GameResources.graphics.drawRegion(font, // src
					nCharWidth, // x_src
					0, // y_src
					fW, // width
					fH, // height
					Sprite.TRANS_NONE, // transform
					x, // x_dst
					y, // y_dst
					Graphics.TOP | Graphics.LEFT); // anchor

			// check if we have to draw an accent too
			if (extraWidth > 0) {
				int charDisplayX = fW >> 1;

				// accents are stored at the right end of the font image
				int offset = 4;

				// Accent type picks which trailing glyph column to use: 4-5 map to offset 3, 6-7
				// to offset 2, above 7 to offset 1, and anything else to offset 4.
				switch (extraWidth) {
					case 4:
					case 5:
						offset = 3;
						break;

					case 6:
					case 7:
						offset = 2;
						break;
					default:
						if (extraWidth > 7) {
							offset = 1;
						}
						break;
				}

				byte chRealWidth;
				int accentSrcX;
				if (GameResources.charWidths[fontIndex] == -1) {
					// Accents are the last few glyphs of the strip. The offset (1..4) counts back
					// from the end of the kerning table, and the source x is the image width minus
					// the widths of those trailing glyphs.
					chRealWidth = GameResources.kerningTables[fontIndex][charsInc - offset];

					accentSrcX = font.getWidth();

					while (offset > 0) {
						accentSrcX -= GameResources.kerningTables[fontIndex][charsInc - offset];
						--offset;
					}
				} else {
					chRealWidth = fW;
					accentSrcX = font.getWidth() - chRealWidth * offset;
				}

				// Odd accent types from 3 up take the lower half of the glyph row as their source,
				// so one column holds two accents.
				if (extraWidth == 3 || extraWidth == 5 || extraWidth == 7 || extraWidth == 9) {
					imgSrcY = fH >> 1;
				}

				if (extraWidth == 2) {
					charDisplayX += chRealWidth >> 1;
				}
				charDisplayX += GameResources.charOffsetX[fontIndex];

				int charDisplayY = 0;
				if (applyOffsetY || useUpperOnly) {
					charDisplayY = GameResources.charOffsetY[fontIndex];
				}
				// Lowers the accent by one pixel, except on upper-case base letters, which keep
				// the font's own Y shift.
				charDisplayY--;
				if (usingUpper) {
					charDisplayY++;
				}

				GameResources.graphics.drawRegion(font, // src
						accentSrcX, // x_src
						imgSrcY, // y_src
						chRealWidth, // width
						fH >> 1, // height
						Sprite.TRANS_NONE, // transform
						x + charDisplayX, // x_dst
						y + charDisplayY, // y_dst
						Graphics.BOTTOM | Graphics.HCENTER); // anchor

				// clear the source Y (for future iterations with normal letters)
				imgSrcY = 0;
			}

			// move to the right to draw the next character
			x += fW + spaceSize;
		}
	}

	/**
	 * Returns the width of a string in the given font.
	 */
	public final static int measureText(final int fontIndex, final String str) {
		int total = 0;
		for (int a = 0, sLen = str.length(); a < sLen; ++a) {
			total += measureChar(fontIndex, str.charAt(a));
		}
		return total;
	}

	public static final int measureChar(final int fontIndex, char character) {
		boolean useUpperOnly = GameResources.capsFlags[fontIndex];
		int nRetVal = GameResources.charWidths[fontIndex];

		if (nRetVal == -1) {
			int actualIndex = 0;

			boolean usingUpper = false, usingLower = false;

			usingUpper = (character >= GameResources.upperStart) && (character <= GameResources.upperEnd);
			if (!usingUpper && !useUpperOnly) {
				usingLower = (character >= GameResources.lowerStart) && (character <= GameResources.lowerEnd);
			}

			// check to see if this is a special char (like accented characters)
			if (!usingUpper && !usingLower) {
				for (int j = 0, szSpecial = GameResources.specialChars.length(); j < szSpecial; ++j) {
					if (GameResources.specialChars.charAt(j) == character) {
						// fetch the character to be displayed
						character = GameResources.specialReplacements.charAt(j);

						// re-check characters' environment
						usingUpper = character >= GameResources.upperStart && character <= GameResources.upperEnd;
						if (!usingUpper && !useUpperOnly) {
							usingLower = character >= GameResources.lowerStart && character <= GameResources.lowerEnd;
						}

						break;
					}
				}
			}

			// use upper case for the measure text - in a mixed upper/normal case input this is important to get the right size
			if (useUpperOnly && ((character >= GameResources.upperStart && character <= GameResources.upperEnd)
					|| (character >= GameResources.lowerStart && character <= GameResources.lowerEnd))) {
				character = Character.toUpperCase(character);
				usingUpper = true;
			}

			// set the right character; if it's not a normal alphabet letter, lookup if it's an extra character (like .?! etc.)
			if (usingUpper) {
				actualIndex = character - GameResources.upperStart;
				// otherwise, using a normal lower character
			} else if (usingLower) {
				actualIndex = character - GameResources.lowerStart + GameResources.upperCount + 1;

				// In caps-only mode usingLower is never set, so this branch only matters if that
				// rule changes. It maps the character back into the single letter block.
				if (useUpperOnly) {
					actualIndex -= GameResources.upperCount + 1;
				}
			} else {
				// if it's a space character - return the font's default spacing
				if (character == ' ') {
					return GameResources.defaultSpacing[fontIndex];
				}

				int nCharacters = GameResources.extraChars[fontIndex].length();

				// otherwise, it should be an extra char (eg. .,!? etc.) so let's find out its index
				for (int j = 0; j < nCharacters; ++j) {
					if (GameResources.extraChars[fontIndex].charAt(j) == character) {
						if (useUpperOnly) {
							// Must agree with extraCharBase in drawText. Caps-only: totalCount -
							// (lowerCount - 1) equals upperCount + 1. Mixed case: totalCount + 2.
							actualIndex += totalCount;
							actualIndex -= lowerCount - 1;
						} else {
							actualIndex += GameResources.totalCount + 1 + 1;
						}
						actualIndex += j;
						break;
					}
				}
			}

			// Uses the width from the kerning table plus the letter spacing, so fixed-width fonts
			// never reach this lookup.
			nRetVal = GameResources.kerningTables[fontIndex][actualIndex] + GameResources.letterSpacing[fontIndex];
		}
		return nRetVal;
	}

	public final static int getLineHeight(int fontId) {
		int retValue = GameResources.charHeights[fontId] + (GameResources.charHeights[fontId] >> 2);

		// Font 0 uses font 1's line height.
		if (fontId == 0) {
			retValue = GameResources.charHeights[1] + (GameResources.charHeights[1] >> 2);
		}

		return retValue;
	}

	public final void nextLanguage() {
		boolean reloadFont = false;

		String prevLang = languageCodes[languageIndex];
		++languageIndex;
		if (languageIndex >= languageCount) {
			languageIndex = 0;
		}

		if (languageCount > 1) {
			String nextLang = languageCodes[languageIndex];

			// Fonts are reloaded only when entering or leaving Greek or Russian, since the other
			// languages share the Latin font.
			reloadFont = prevLang.toLowerCase().equals("ru")
					|| prevLang.toLowerCase().equals("gr")
					|| nextLang.toLowerCase().equals("ru")
					|| nextLang.toLowerCase().equals("gr");
		}

		loadText(reloadFont);
	}

	/**
	 * Reads a UTF8 string array.
	 */
	public final static String[] readStringArray(DataInputStream dis) throws IOException {
		int size = dis.readShort();
		String[] array = new String[size];
		for (int i = 0; i < size; ++i) {
			array[i] = dis.readUTF();
		}
		return array;
	}

	/**
	 * Fills in the available languages array; picks the first one if none is selected yet.
	 */
	public final boolean loadLanguages() {
		InputStream inputStream = getClass().getResourceAsStream("/lang");
		DataInputStream dis = null;
		try {
			// read the language codes as an array of UTF8 strings
			dis = new DataInputStream(inputStream);
			languageCodes = readStringArray(dis);

			languageCount = 0;

			// don't use codes without corresponding file
			for (int i = 0; i < languageCodes.length; ++i) {
				String path = "/text__" + languageCodes[i] + ".txt";
				InputStream testStream;
				testStream = getClass().getResourceAsStream(path);
				if (testStream == null) {
					languageCodes[i] = null;
				} else {
					testStream.close();
					languageCodes[languageCount++] = languageCodes[i];
				}
			}

			// read the extra properties until the end of the stream
			while (true) {
				String readStr = dis.readUTF();
				if ("portalURL".equals(readStr)) {
					portalUrl = dis.readUTF();
				}
				if ("demo".equals(readStr)) {
					dis.readUTF();
					demoMode = true;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
		// we need to automatically choose a language - use first one
		if (languageIndex < 0) {
			languageIndex = 0;
		} else {
			return false;
		}
		BackgroundEffects.loadTitle();
		return true;
	}

	/**
	 * Reads a specific language and loads all needed fonts and text.
	 *
	 * @param forceLoadFont is true, a new font for the specified language will be loaded
	 */
	public final void loadText(boolean forceLoadFont) {
		if (languageIndex < 0 || languageIndex >= languageCount) {
			languageIndex = 0;
		}

		String textPath = "/text__" + languageCodes[languageIndex] + ".txt";
		InputStream inputStream = getClass().getResourceAsStream(textPath);

		try {
			synchronized (this) {
				// load the new font if it's needed
				if (forceLoadFont) {
					loadFont();
				}

				loadTextTables(new DataInputStream(inputStream));

				// attempt to load some demo-mode language contents
				if (demoMode) {
					loadDemoInfo();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}

		BlockGame.initModeNames();
		MainScreen.refreshLabels();

		// reload title based on selected language
		BackgroundEffects.loadTitle();
	}

	/**
	 * Loads each language's text in turn just to read its own name label (uiTexts[32]), then
	 * restores the selection. Note that the last language's texts stay loaded until the next
	 * loadText.
	 */
	public final void loadAllLanguageLabels() {
		int store = languageIndex;
		languageLabels = new String[languageCount];
		for (int i = 0; i < languageCount; ++i) {
			languageIndex = i;
			loadText(false);
			languageLabels[i] = uiTexts[32];
		}
		languageIndex = store;
	}

	public final void loadDemoInfo() throws Exception {

		InputStream inputStream = getClass().getResourceAsStream("/lang");
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(inputStream);
			readStringArray(dis);

			String demoMsg = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
			String demoURL = "demoURL__" + languageCodes[languageIndex].toLowerCase();

			demoMessage = null;
			demoUrl = null;

			// Skips the key/value pair written ahead of the demo entries in the file, which is
			// assumed to be portalURL's two strings plus the demo key.
			dis.readUTF();
			dis.readUTF();
			dis.readUTF();

			// look for the demo message
			while (true) {
				String readStr = dis.readUTF();
				String valStr = dis.readUTF();

				if (demoMsg.equals(readStr)) {
					demoMessage = valStr;
				}

				if (demoURL.equals(readStr)) {
					demoUrl = valStr;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	public final void loadTextTables(DataInputStream dis) throws Exception {
		uiTexts = null;
		uiTexts = readStringArray(dis);

		helpTexts = null;
		helpTexts = readStringArray(dis);

		menuTexts = null;
		menuTexts = readStringArray(dis);
	}

	/**
	 * Skips nBlock string tables, then lastBlock more, and returns the next table joined one entry
	 * per line.
	 */
	public final String readTextBlock(int nBlock, int lastBlock) {
		StringBuffer sBuffer = new StringBuffer();

		String textPath = "/text__" + languageCodes[languageIndex] + ".txt";
		InputStream inputStream = getClass().getResourceAsStream(textPath);
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(inputStream);

			int nChunks = nBlock;
			while (nChunks-- > 0) {
				int nSize = dis.readShort();
				while (--nSize >= 0) {
					String readUTF = dis.readUTF();
				}
			}

			nChunks = 0;
			while (nChunks++ < lastBlock) {
				int nSize = dis.readShort();
				while (--nSize >= 0) {
					String readUTF = dis.readUTF();
				}
			}

			nChunks = dis.readShort();
			while (--nChunks >= 0) {
				String readUTF = dis.readUTF();
				sBuffer.append(readUTF + " \n");
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}

		return sBuffer.toString();
	}

	public static final String[] wrapLines(String text, int maxWidth, int fontId) {
		Vector retLines = new Vector();
		int vLines;
		int startIdx = 0, endIdx;

		if ((endIdx = text.indexOf("\n")) < 0) {
			endIdx = text.length();
		}

		while (startIdx < endIdx) {
			String[] jLines;
			jLines = wrapLine(text.substring(startIdx, endIdx), maxWidth, fontId);
			for (vLines = 0; vLines < jLines.length; vLines++) {
				retLines.addElement(jLines[vLines]);
			}

			startIdx = endIdx + 1;
			if ((endIdx = text.indexOf("\n", startIdx)) < 0) {
				endIdx = text.length();
			}
		}

		String[] ret = new String[retLines.size()];
		retLines.copyInto(ret);
		return ret;
	}

	public static final String[] wrapLine(String text, int maxWidth, int fontId) {
		if (measureText(fontId, text) > maxWidth) {
			Vector retLines = new Vector();

			int startIdx = 0, endIdx = 1, j = 1;
			// Grows the candidate line one word at a time, adding the next space-delimited word,
			// until the line reaches maxWidth, then steps j back to the last character that still
			// fits.
			while (startIdx < endIdx) {
				if (measureText(fontId, text.substring(startIdx, endIdx)) >= maxWidth) {
					while (measureText(fontId, text.substring(startIdx, j)) >= maxWidth) {
						j--;
					}

					int nSpaceIndex = text.indexOf(32, j + 1);
					if (nSpaceIndex == -1) {
						int x = j;

						while (x > startIdx) {
							x--;
							if (text.charAt(x) == ' ') {
								break;
							}
						}

						// Prefers to break at the last space before j. With no usable space the
						// word is split at j.
						if (x > startIdx + 1) {
							j = x + 1;
						}

						retLines.addElement(text.substring(startIdx, j));
						startIdx = j;
					} else {
						retLines.addElement(text.substring(startIdx, j));
						startIdx = j + 1;
					}
				} else if (endIdx == text.length()) {
					retLines.addElement(text.substring(startIdx, endIdx));
					break;
				}

				j = endIdx;
				endIdx = text.indexOf(32, endIdx + 1);
				if (endIdx == -1) {
					j = endIdx = text.length();
				}
			}

			String[] ret = new String[retLines.size()];
			retLines.copyInto(ret);
			return ret;
		}
		return new String[]{text};
	}

	/**
	 * Converts a signed byte to its unsigned value.
	 */
	public static final int toUnsigned(byte value) {
		// For example, -1 becomes 255. Used for change counts that go above 127.
		return (value < 0 ? value + 256 : value);
	}

	public final void loadSplash() {
		InputStream inputStream = null;
		DataInputStream dis = null;
		inputStream = getClass().getResourceAsStream("/lm");
		try {
			dis = new DataInputStream(inputStream);
			splashLogo = readImage(dis, -1);
			splashTile = readImage(dis, -1);
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	public final void clearSplash() {
		splashLogo = null;
		splashTile = null;

	}

	public final void drawSplash() {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

		if (splashLogo == null || splashTile == null) {
			return;
		}

		graphics.drawImage(splashLogo, GameView.screenWidth / 2, GameView.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

		int w = splashTile.getWidth();
		int h = splashTile.getHeight();

		int y = 0;
		int x = 0;
		while (x < GameView.screenWidth) {
			graphics.drawImage(splashTile, x, y, 0);
			x += w;
		}
		y = GameView.screenHeight - h;

		x = 0;
		while (x < GameView.screenWidth) {
			graphics.drawImage(splashTile, x, y, 0);
			x += w;
		}
	}

	public static final void drawTextTopCenter(int fontId, String s, int x, int y) {
		drawText(fontId, s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static final void drawTextTop(int fontId, String s, int x, int y, int anchor) {
		drawText(fontId, s, x, y, anchor | Graphics.TOP);
	}

	public static final void drawHeaderBar(int y, final int height) {
		graphics.setColor(0x0000);
		graphics.fillRect(0, y, GameView.screenWidth, height);

		graphics.setColor(0xdedbde);
		graphics.drawLine(0, y, GameView.screenWidth, y);
		graphics.drawLine(0, y + height - 1, GameView.screenWidth, y + height - 1);

		graphics.setColor(0xc6c3c6);
		graphics.drawLine(0, y + 1, GameView.screenWidth, y + 1);
		graphics.drawLine(0, y + height - 2, GameView.screenWidth, y + height - 2);

		graphics.setColor(0x525152);
		graphics.drawLine(0, y + 2, GameView.screenWidth, y + 2);
		graphics.drawLine(0, y + height - 3, GameView.screenWidth, y + height - 3);
	}

	public static final void drawMessageBox(int fontId, String message, int y) {
		String[] lines = wrapLine(message, GameView.screenWidth, fontId);
		int totalHeight = measureLines(fontId, lines);
		final int border = getLineHeight(fontId) >> 1;
		int textY = y - (totalHeight >> 1) + 2;

		totalHeight += (border << 1);
		drawHeaderBar(y - (totalHeight >> 1), totalHeight);

		drawLines(fontId, lines, GameView.screenWidth >> 1, textY, Graphics.HCENTER);
	}

	/**
	 * Temporarily redirects the shared Graphics so drawText can paint into another context, then
	 * restores it.
	 */
	public static final void drawCharOn(Graphics context, int fontIndex, char c, int x, int y) {
		Graphics store = GameResources.graphics;
		GameResources.graphics = context;
		GameResources.drawText(fontIndex, "" + c, x, y, Graphics.TOP | Graphics.LEFT);
		GameResources.graphics = store;
	}

	public static final String[] wrapTextForWidth(int fontId, String textToWrap, int wrapWidth) {
		return wrapLines(textToWrap, wrapWidth, fontId);
	}

	public static final String[] wrapText(String textToWrap, int wrapWidth) {
		return wrapTextForWidth(1, textToWrap, wrapWidth);
	}

	public static final void drawLines(int font, String[] lines, int anchorX, int anchorY, int horizontalAnchor) {

		if (lines == null) {
			return;
		}

		int txtHeight = getLineHeight(font);

		for (int i = 0; i < lines.length; ++i) {
			int lineY = anchorY + i * txtHeight;
			// Lines wholly above or below the screen are skipped.
			if (lineY <= 0 - txtHeight || lineY >= GameView.screenHeight) {
				continue;
			}
			drawText(font, lines[i], anchorX, lineY, Graphics.TOP | horizontalAnchor);
		}
	}

	public static final int measureLines(int fontId, String[] lines) {
		int txtHeight = GameResources.getLineHeight(fontId);
		return lines.length * txtHeight;
	}

	public static final int measureTextBlock(String[] lines) {
		return GameResources.measureLines(1, lines);
	}

	public static final int getLineSpacing(final int fontId) {
		return getLineHeight(fontId);
	}
}
