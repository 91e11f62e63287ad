import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Pacman extends GameCanvas implements CommandListener, PlayerListener, Runnable {

	// file extension and MIME subtype of each sound resource s0..s7
	private static final String[][] soundTypes = {
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
			{ "mid", "midi" },
	};

	GameScreen strings;

	private static boolean compactLayout = false;

	// persistent settings record: [0] validity marker 'P', [1] sound on/off
	private static byte[]	settings = new byte[6];

	/*==[ Machine State ]=====================================================*/

	// virtual address space

	private static final byte[] memory = new byte[0x8000];
	private static final boolean[] dirtyCells = new boolean[0x400];
						// for selective screen updates

	private static final int[] colorPalette = {
			0xff0000,	0xffbdde,	0x00ffde,
			0xffbd42,	0xffff00,	0x000000,
			0x000000,	0xffffff
	};

	private static int[] decisionBits =
				new int[0x10];

	// imagery
	private static Image[]	overlayImages = new Image[6];
	private static Image[]	bgImages = new Image[208];
	private static Image[]	spriteImages = new Image[96];

	// logo frames
	Image[]	frameImages = new Image[4];
	int			frameIndex = 0;

	// editable state

	private static int	offsetX, offsetY;	// center maze
	private static int	mode;
	private static int	animFrame;
	private static int 	clipLeft, clipRight, clipTop, clipBottom;
	private static int	viewLeft, viewRight, viewTop, viewBottom;

	private static boolean	started			= false;
	private static boolean	inGame			= false;
	private static boolean	pauseRequested	= false;
	private static boolean	gameOver		= false;
	private static boolean	soundOn			= false;
	private static boolean	loaded2		= false;

	private static boolean demoMode;
	private static boolean exitRequested2;

	private static long	lastTickTime;
	private static long 	animTime;

	private static boolean resetRequested;

	private static int inputMode = 0;

	private static boolean	firstRun;

	private static int	lastKey;
	private static boolean	gameOver2		= false;

	// timers
	private static int	blinkTimer;
	private static int	phase			= 0;
	private static int	lastScore		= 0;
	private static int	hiScore		= 0;
	private static int	moveTimer;
	private static int	moveCount;
	private static int	bonusFruit		= 0;


	/*==[ UI Strings ]========================================================*/

	private static Command[] commands; // softkeys
	private static int[]	commandShown;	// 1 while the matching command is added

	/*==[ Music System ]======================================================*/

	private static Player[] musicPlayers;
	private static Player currentPlayer;

	private static Player effectPlayer;

	private static boolean isPlaying = false;
	private static boolean	mixingSupported;

	/*==[ UI Elements ]=======================================================*/

	private static Font		font				= null;
	private static Image	frameBuffer		= null;
	private static Graphics	graphics			= null;
	private static Image	pauseTextImage	= null;
	private static Image	newRecordImage	= null;
	private static Image	backImage			= null;
	private static Graphics	backGraphics		= null;

	private static boolean loaded = false;
	private static boolean dirtyFlag = false;
	private static boolean busy = false;
	private static boolean active = false;

	// asset streams

	private static InputStream daaStream	= null;
	private static InputStream romStream	= null;
	private static InputStream	pngStream	= null;
	private static InputStream	bgStream	= null;
	private static InputStream	spriteStream	= null;

	private static int flickerPhase		= 0;
	private static int loadProgress		= 0;

	// byte sizes of the images packed in png.dat
	private static int[] pngSizes = {
			225,	5369,	132,
			746,	746,	903
	};

	// byte sizes of the images packed in bg.dat
	private static int[] bgSizes = {
		110, 108, 110, 112, 112, 110, 110, 109, 110, 110, 110, 107, 110, 106, 110, 109, 115, 115,
		115, 115, 145, 145, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 122, 119, 118, 116, 101, 101, 120,
		120, 106, 110, 105, 109, 109, 109, 109, 101, 124, 122, 124, 126, 126, 124, 124, 123, 124, 124, 126, 118,
		103, 103, 103, 103, 101, 124, 121, 124, 120, 124, 123, 124, 121, 120, 120, 124, 118, 124, 124, 120, 124,
		124, 124, 124, 119, 118, 120, 123, 126, 122, 126, 126, 124, 124, 124, 119, 102, 104, 119, 104, 118, 104,
		110, 104, 116, 104, 111, 104, 105, 127, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101,
		101, 101, 101, 101, 101, 101, 107, 110, 109, 109, 106, 108, 106, 111, 105, 111, 106, 111, 106, 101, 101,
		136, 125, 132, 121, 133, 141, 121, 132, 139, 138, 118, 121, 132, 136, 149, 143, 124, 130, 132, 122, 126,
		131, 130, 133, 129, 121, 124, 121, 122, 121, 106, 105, 120, 121, 142, 153, 120, 120, 101, 101, 101, 101,
		101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 104,
		104
	};

	// byte sizes of the images packed in sp.dat
	private static int[] spriteSizes = {
		202, 205, 189, 208, 190, 200, 206, 174, 199, 202, 184, 177, 161, 161, 148, 148, 179, 172,
		178, 169, 176, 179, 174, 171, 175, 173, 171, 172, 192, 192, 191, 191, 209, 209, 214, 214, 215, 215, 205,
		205, 174, 171, 168, 169, 204, 210, 217, 224, 213, 148, 217, 221, 212, 212, 203, 203, 193, 193, 182, 182,
		171, 171, 176, 148, 201, 201, 200, 200, 201, 201, 199, 199, 206, 206, 208, 208, 208, 208, 204, 204, 215,
		215, 222, 222, 215, 215, 207, 207, 181, 181, 176, 182, 200, 211, 220, 226
	};

	// word table read from daa.bin
	private static int[] levelData				= new int[0x800];

	private static int	accumulator;
	private static int	counterALow;
	private static int	loopCounter;
	private static int	counterBLow;
	private static int	counterCHigh;
	private static int	counterCLow;
	private static int	cursorY;
	private static int	cursorX;
	private static int	level;
	private static int	bufferIndex;
	private static int	address;

	// pressed direction bits: 0x02 up, 0x40 down, 0x04 left, 0x20 right
	private static int	inputBits;

	private static int frameCounter		= 0;
	private static int idleTicks	= 0;
	private static int prevInput3	= 0;
	private static int prevInput4	= 0;
	private static int flashTimer		= 0;
	private static int animFrame2		= 0;
	private static int input3		= 0;
	private static int eatenCount		= 0;
	private static boolean hudFlag	= false;
	private static boolean dirty    = false;

	private static boolean exitRequested	= false;

	private static int levelDone		= 0;

	// 16-bit values are kept split into a high and a low byte

	private static void setCounterA(int value) {
		// Splits a 16-bit value into accumulator (high byte) and counterALow (low byte); e.g.
		// 0x1234 gives 0x12 and 0x34. Bits above 16 are dropped.
		accumulator = ((value >> 8) & 0xFF);
		counterALow = (value & 0xFF);
	}

	private static void setCounterB(int value) {
		loopCounter = ((value >> 8) & 0xFF);
		counterBLow = (value & 0xFF);
	}

	private static int getCounterB() {
		// Rebuilds the 16-bit value; the low byte is masked but the high byte is not, so a
		// negative loopCounter after decrementCounterB yields a negative result.
		return (loopCounter << 8) | (counterBLow & 0xFF);
	}
	private static void setCounterC(int value) {
		counterCHigh = ((value >> 8) & 0xFF);
		counterCLow = (value & 0xFF);
	}

	private static int getCounterC() {
		// Masking the low byte hides the 0x100 left by incrementCounterC; e.g. high 0x13, low
		// 0x100 reads back as 0x1300.
		return (counterCHigh << 8) | (counterCLow & 0xFF);
	}

	private static void setCounterD(int value) {
		cursorY = ((value >> 8) & 0xFF);
		cursorX = (value & 0xFF);
	}

	private static int getCounterD() {
		return (cursorY << 8) | (cursorX & 0xFF);
	}

	/**
	 * Adds one to the low byte and carries into the high byte; e.g. high 0x12, low 0xFF becomes
	 * high 0x13 with the low byte left at 0x100 until the next mask or getCounterC.
	 */
	private static void incrementCounterC() {
		// carry into the high byte
		counterCLow &= 0xFF;
		// The low byte is masked first, so a stale overflowed value such as 0x100 restarts from
		// 0x00 instead of growing further.
		counterCLow++;
		if (counterCLow > 0xFF) {
			counterCHigh++;
		}
	}
	/**
	 * Same carry rule as incrementCounterC, applied to cursorY:cursorX.
	 */
	private static void incrementCounterD() {
		cursorX &= 0xFF;
		cursorX++;
		if (cursorX > 0xFF) {
			cursorY++;
		}
	}

	/**
	 * Borrows from the high byte when the low byte goes below zero; e.g. 0x0100 becomes high 0x00
	 * with the low byte at -1, which the mask in getCounterB turns into 0xFF, giving 0x00FF.
	 */
	private static void decrementCounterB() {
		counterBLow &= 0xFF;
		counterBLow--;
		if (counterBLow < 0) {
			loopCounter--;
		}
	}

	/*==[ Application Entrypoint ]===========================================*/

	public Pacman() {
		initFields();

		String defaultLanguage = null;
		String runtimeLocalize = getAppProperty("NAMCO-RUNTIME-LOCALIZE");
		if (runtimeLocalize != null && runtimeLocalize.charAt(0) == 'Y')
		{
			defaultLanguage = System.getProperty("microedition.locale");
		}

		if (defaultLanguage == null
			|| getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(
					defaultLanguage.substring(0, 2)) == -1) {
			defaultLanguage = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
		}
		if (defaultLanguage == null)
			defaultLanguage = "en";
		strings = new GameScreen(defaultLanguage);

		canvas.setCommandListener(this);

		commands = new Command[6];
		commands[0] = new Command(strings.exitText, 1, 1);
		commands[1] = new Command(strings.backText, 1, 1);
		commands[2] = new Command(strings.pauseText, 1, 1);
		commands[3] = new Command(strings.resumeText, 1, 1);
		commands[4] = new Command(strings.resetText, 1, 1);
		commands[5] = new Command(strings.quitText, 1, 1);
		commandShown = new int[commands.length];
		for (int i = 0; i < commandShown.length; ++i) {
			commandShown[i] = 0;
		}

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		musicPlayers = new Player[8];

		String jf = System.getProperty("supports.mixing");
		mixingSupported = jf != null && jf.equals("true");

		try {
			daaStream = getClass().getResourceAsStream("/daa.bin");
			romStream = getClass().getResourceAsStream("/rom.bin");
			pngStream = getClass().getResourceAsStream("/png.dat");
			bgStream = getClass().getResourceAsStream("/bg.dat");
			spriteStream = getClass().getResourceAsStream("/sp.dat");
		} catch(Exception e) {
		}

		// Loading and the game loop run on this thread, so the constructor returns before any
		// resource is loaded.
		new Thread(this).start();
	}

	/*==[ Main Interface ]===================================================*/

	public boolean handleResize(int popupState) {

		int f = getScreenState();

		// In screen states 1 and 2 nothing is laid out yet, so the resize is refused.
		switch (f) {
			case 1:
			case 2:
				return false;
		}

		if (popupState != 5)
		{
			if (popupState == 6) // rotated: width and height swap roles
			{
				// In a rotated layout the maze's 196 width runs along the screen height and its
				// 252 height along the width, so the centring offsets use the swapped dimensions.
				offsetX = (canvas.getHeight() - 196) >> 1;
				offsetY = (canvas.getWidth() - 252) >> 1;

				if (backImage == null)
				{
					backImage = Image.createImage(canvas.getHeight(),
							canvas.getWidth());
					backGraphics = backImage.getGraphics();
				}
				strings.layout(font,
						canvas.getHeight() - font.getHeight());

				System.gc();
			}
			else
			{
				offsetX = (canvas.getWidth() - 196) >> 1;
				offsetY = (canvas.getHeight() - 252) >> 1;

				strings.layout(font,
						canvas.getWidth() - font.getHeight());
				System.gc ();
			}

			boolean compactLayoutTemp = compactLayout;

			// When the full 252-pixel height does not fit, the compact 233-pixel layout is used,
			// centred instead; initGame applies the same rule.
			if (offsetY < 0)
			{
				offsetY = (canvas.getWidth() - 233) >> 1;

				compactLayout = true;
			}
			else
			{
				compactLayout = false;
			}

			switch (f) {

			case 4:
			case 5:
			case 6:

			case 8:

				// move the maze between the compact and the full layout
				if (compactLayout && !compactLayoutTemp) {

					graphics.copyArea(0, 21, 196, 217, 0, 16, 0);

					for (int i=22; i < 28; ++i) {
						dirtyCells[0x20|i] = true;
						dirtyCells[i] = true;
					}
				} else if (!compactLayout && compactLayoutTemp) {

					graphics.copyArea(0, 16, 196, 217, 0, 21, 0);
					graphics.setColor(0);
					graphics.fillRect(154, 0, 42, 14);
					graphics.fillRect(0, 14, 196, 7);

					for (int i=22; i < 28; ++i) {
						dirtyCells[0x20|i] = true;
						dirtyCells[i] = true;
					}
					for (int i=4; i < 18; ++i) {
						dirtyCells[0x20|i] = true;
						dirtyCells[i] = true;
					}
				}
			}
		}
		if (f == 6 || f == 7)
		{
			canvas.repaint();
		}
		return true;
	}
	public void keyPressed(int keyCode) {

		if (keyCode == 0) {
			return;
		}

		if (!started) {
			return;
		}

		int gameAction = canvas.getGameAction(keyCode);
		if (keyCode == 42) {

			// Key 42 is '*', which toggles sound in any screen state; the change is saved at once
			// and players 0 and 1 are released when sound turns off.
			settings[1] = (settings[1] != 0) ? (byte)0 : (byte)1; // toggle sound

			saveRecords();

			if (settings[1] == 0 && started) {

				releasePlayer(0);
				releasePlayer(1);

			} else {

				idleTicks = 0;
			}

			if (animTime > 0 || gameOver) {

				canvas.repaint();
			}
		}

		int screenState = getScreenState();

		if (screenState == 3
			&& gameAction == 8) {

			exitRequested = true;
		}

		// In screen state 4 fire or any digit key starts the game.
		if (screenState == 4
			&& (gameAction == 8 || (keyCode <= '9' && keyCode >= '0')))
		{
			demoMode = true;

			levelDone = readBestScore();

			dirty = true;
		}

		// Direction keys only count in screen states 5 and 7; the last direction pressed replaces
		// the earlier ones.
		if (screenState != 5
			&& screenState != 7) { return; }

		// Keys 50, 56, 52 and 54 are the keypad digits 2, 8, 4 and 6, accepted alongside the game
		// actions.
		if (gameAction == Canvas.UP || keyCode == 50) {

			inputBits = 0x02;
		} else if (gameAction == Canvas.DOWN || keyCode == 56) {

			inputBits = 0x40;
		} else if (gameAction == Canvas.LEFT || keyCode == 52) {

			inputBits = 0x04;
		} else if (gameAction == Canvas.RIGHT || keyCode == 54) {

			inputBits = 0x20;
		}
	}

	public void keyRepeated(int keyCode) {

		int gameAction = canvas.getGameAction(keyCode);

		// Repeats and releases only change input in inputMode 1; in other modes the last direction
		// stays held.
		if (inputMode != 1) {
			return;
		}

		if (gameAction == Canvas.UP || keyCode == 50) {

			inputBits = 0x02;
		} else if (gameAction == Canvas.DOWN || keyCode == 56) {

			inputBits = 0x40;
		} else if (gameAction == Canvas.LEFT || keyCode == 52) {

			inputBits = 0x04;
		} else if (gameAction == Canvas.RIGHT || keyCode == 54) {

			inputBits = 0x20;
		}
	}
	public void keyReleased(int keyCode) {

		if (inputMode == 1) {

			inputBits = 0;
		}
	}

	public synchronized void hideNotify() {
		pauseApp();
	}

	public synchronized void suspendGame() {

		if (!started) {
			return;
		}

		idleTicks = 0;

		if (settings[1] == 1) {
			stopPlayer(0);
			stopPlayer(1);

			prevInput3 = input3;
			prevInput4 = eatenCount;
		}

		busy = true;

		if (inGame) {

			pauseRequested = true;
		} else if (inputMode != 1 && gameOver) {

			gameOver = false;
		}
	}

	/*==[ Bootloader ]=======================================================*/

	public void loadResources() {

		byte[] data = null;

		loadProgress = 0;

		try {
			frameBuffer = Image.createImage(196, 252);
			graphics = frameBuffer.getGraphics();
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 196, 252);
		} catch (Exception e) {}

		// Pre-rendered text images avoid drawing these strings with the font every frame.
		pauseTextImage = Image.createImage(font.stringWidth(strings.pauseText),
				font.getHeight());
		Graphics gfx = pauseTextImage.getGraphics();
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, pauseTextImage.getWidth(), pauseTextImage.getHeight());
				gfx.setColor(0xffffff);
				gfx.drawString(strings.pauseText,
						0, 0, Graphics.LEFT | Graphics.TOP);

		newRecordImage = Image.createImage(
				font.stringWidth("NEW RECORD!!"),
				font.getHeight());
		gfx = newRecordImage.getGraphics();
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, newRecordImage.getWidth(),
						newRecordImage.getHeight());
				gfx.setColor(0xffff00);
				gfx.drawString("NEW RECORD!!",
						0, 0, Graphics.LEFT | Graphics.TOP);

		loadProgress++;

		canvas.repaint();

		try {
			data = new byte[0x1000];
			daaStream.read(data);
			daaStream.close();
		} catch (IOException e) {
			;
		}

		// big-endian words
		for (int i = 0; i < 0x800; ++i) {

			// Each word is two bytes, high byte first; the high byte keeps its sign, e.g. bytes
			// 0xFF 0x01 give -255, while the low byte is masked to 0..255.
			levelData[i] = ((data[i << 1] << 8) + (data[(i << 1) + 1] & 0xFF));
		}
		loadProgress++;
		canvas.repaint();
		// Runs once: every path reaches the break at the end, and only an IOException on the ROM
		// read loops back.
		while (true) {

			try {
				// The ROM fills the start of memory; a short read leaves the remainder zero.
				romStream.read(memory);
				romStream.close();
			} catch (IOException e) {
				continue;
			}

			// French build patches a text in the ROM image
			if (strings.isLanguage("fr")) {

				// Overwrites ten bytes of text in the ROM image with the French-build values; the
				// offsets and codes must match the ROM layout.
				memory[14101] = 64;
				memory[14102] = 64;
				memory[14103] = 82;
				memory[14104] = 69;
				memory[14105] = 67;
				memory[14106] = 79;
				memory[14107] = 82;
				memory[14108] = 68;
				memory[14109] = 64;
				memory[14110] = 64;
			}
			loadProgress++;
			canvas.repaint();

			// overlay PNGs; a failed image reopens the file, skips to it and tries again
			int pngIndex = 0;
			while (pngIndex < 6) {
				try {

					data = new byte[pngSizes[pngIndex]];

					pngStream.read(data);

					overlayImages[pngIndex] = Image.createImage(data, 0, data.length);
					pngIndex++;
				} catch (Exception e) {

					try {

						pngStream = getClass().getResourceAsStream("resource:png.dat");

						int sz2 = 0;

						while (sz2 < pngIndex) {

							pngStream.skip(pngSizes[sz2++]);
						}
						// Retries the same index; if the image can never be decoded this loop
						// never ends.
						continue;
					} catch (Exception e2) {
						continue;
					}
				}
				loadProgress++;
				canvas.repaint();
			}

			try {
				pngStream.close();
			} catch (Exception e) {}

			// background PNGs
			int bgIndex = 0;
			while (bgIndex < 208) {
				try {

					data = new byte[bgSizes[bgIndex]];

					bgStream.read(data);

					bgImages[bgIndex] = Image.createImage(data, 0, data.length);
					bgIndex++;
				} catch (Exception e) {

					try {

						bgStream = getClass().getResourceAsStream("resource:bg.dat");

						int sz2 = 0;

						while (sz2 < bgIndex) {

							bgStream.skip(bgSizes[sz2++]);
						}
						continue;
					} catch (Exception e2) {
						continue;
					}
				}
				loadProgress++;
				canvas.repaint();
			}

			try {
				bgStream.close();
			} catch (Exception e) {}

			// sprite PNGs
			int spriteIndex = 0;
			while (spriteIndex < 96) {
				try {

					data = new byte[spriteSizes[spriteIndex]];

					spriteStream.read(data);

					spriteImages[spriteIndex] = Image.createImage(data, 0, data.length);
					spriteIndex++;
				} catch (Exception e) {

					try {

						spriteStream = getClass().getResourceAsStream("resource:sp.dat");

						int sz2 = 0;

						while (sz2 < spriteIndex) {

							spriteStream.skip(spriteSizes[sz2++]);
						}
						continue;
					} catch (Exception e2) {
						continue;
					}
				}
				loadProgress++;
				canvas.repaint();
			}

			try {
				spriteStream.close();
			} catch (Exception e) {}

			for (int sz3=0; sz3 < 8; ++sz3) {
				try {

					// Resource names are s0..s7 plus the extension from soundTypes; a missing
					// sound leaves its player null and skips its progress step.
					InputStream is = getClass().getResourceAsStream("s" + sz3 + "." + soundTypes[sz3][0]);

					musicPlayers[sz3] = Manager.createPlayer(is, "audio/" + soundTypes[sz3][1]);

					musicPlayers[sz3].addPlayerListener(this);

					loadProgress++;
					canvas.repaint();
				} catch (Exception e) {}
			}

			strings.layout(font, canvas.getWidth()
					- font.getHeight());

			loadProgress++;
			canvas.repaint();

			String[] logoImages = {
					"/namco-logo240p1.png",
					"/namco-logo240p3.png",
					"/namco-logo240p2.png",
					"/namco-logo240p3.png",
			};

			try {
				for (int i=0; i < 4; ++i) {
					frameImages[i] = Image.createImage(logoImages[i]);
					loadProgress++;
					canvas.repaint();
				}
			} catch (IOException ioe) {
			}

			// The size tables are only needed while loading and are released here so the garbage
			// collector can reclaim them; loadResources must not run a second time after this.
			pngSizes = null;
			bgSizes = null;
			spriteSizes = null;

			System.gc();

			break;
		}
	}

	public void initGame() {

		loadRecords();

		// a missing 'P' marker means no valid settings record: write the defaults
		if (settings[0] != 'P') {
			settings[0] = 'P';
			settings[1] = 1;
			settings[2] = 0;
			settings[3] = 0;
			settings[4] = 0;
			settings[5] = 0;

			saveRecords();
		}

		loadResources();

		offsetX = (canvas.getWidth() - 196) >> 1;
		offsetY = (canvas.getHeight() - 252) >> 1;

		if (offsetY < 0) {
			offsetY = (canvas.getWidth() - 233) >> 1;

			compactLayout = true;
		} else {
			compactLayout = false;
		}

		viewLeft = 0;
		viewRight = 0x00c3;
		viewTop = 0;

		viewBottom = compactLayout ? 232 : 251;

		clipLeft = 0;
		clipRight = 0x00C3;
		clipTop = 9;
		clipBottom = 232;

		for (int i=0; i < dirtyCells.length; ++i) {
			dirtyCells[i] = true;
		}
	}

	// =======================================================================

	// active-low input byte built from the pressed direction
	private static int getInputMask() {

		int inputMask = 0xff;

		if((inputBits & 0x02) != 0) {
			// up
			inputMask ^= 1;
		}
		if((inputBits & 0x40) != 0) {
			// down
			inputMask ^= 8;
		}
		if((inputBits & 0x04) != 0) {
			// left
			inputMask ^= 2;
		}
		if((inputBits & 0x20) != 0) {
			// right
			inputMask ^= 4;
		}

		return inputMask;
	}

	public void commandAction(Command c, Displayable displayable) {

		if (c == commands[4]) {

			moveTimer = 0;
			moveCount = 0;

			// Both move counters are cleared before the reset flag is raised.
			resetRequested = true;

			if (settings[1] == 1) {

				stopPlayer(0);
				stopPlayer(1);
			}
			canvas.repaint();
			return;
		}

		if (c == commands[0]) // exit
		{
			notifyDestroyed();
			return;
		}

		if (c == commands[1])
		{
			if (settings[1] == 1) {

				stopPlayer(0);
				stopPlayer(1);
			}

			inputMode = 0;

			// Back while a game is running and input is pending pauses instead of leaving the
			// game.
			if (inGame && isInputPending()) {
				pauseRequested = true;
			} else {
				gameOver = false;
				setSoftkeys(3);
			}
			canvas.repaint();
			return;
		}

		if (c == commands[2]) // pause
		{
			pauseRequested = true;
			if (settings[1] == 1) {
				stopPlayer(0);
				stopPlayer(1);
			}
			return;
		}

		if (c == commands[3]) // resume
		{
			setPaused(false);

			setSoftkeys(5);

			inputBits = 0;

			canvas.repaint();
		}

		if (c == commands[5])
		{
			inputMode = 0;

			inGame = false;

			exitRequested2 = true;
			canvas.repaint();
		}
	}

	private void setSoftkeys(int flowState) {

		// Every command is removed first, so only the commands chosen for the new state remain;
		// commandShown keeps removeCommand from running on commands that are not added.
		for (int i = 0; i < commandShown.length; ++i) {

			if (commandShown[i] == 1) {
				commandShown[i] = 0;
				canvas.removeCommand(commands[i]);
			}
		}

		switch (flowState) {
			case 2:
				break;
			case 3:
			case 4:
			case 8:
				commandShown[0] = 1;
				canvas.addCommand(commands[0]);
				commandShown[4] = 1;
				canvas.addCommand(commands[4]);
				break;
			case 5:
				commandShown[2] = 1;
				canvas.addCommand(commands[2]);
				commandShown[4] = 1;
				canvas.addCommand(commands[4]);
				break;
			case 6:
				commandShown[3] = 1;
				canvas.addCommand(commands[3]);
				commandShown[5] = 1;
				canvas.addCommand(commands[5]);
				break;
			case 7:
				commandShown[1] = 1;
				canvas.addCommand(commands[1]);
				break;
			// Unknown states leave no softkeys at all.
			default:
				System.err
						.println("### setSoftkeys() - unhandled game state "
								+ flowState);
				break;
		}
	}

	// draws an image centred in the maze, shifted by spriteOffsetX
	private void drawCenteredImage(Graphics gfx, Image sprite, int spriteOffsetX) {

		// The maze centre is x 98 and y 126, or y 116 in the compact layout; in rotated
		// orientations the axes swap and the horizontal shift is applied along the screen's
		// vertical axis.
		int 	ghostTopOffset = compactLayout ? 116 : 126;
		int 	ghostLeftOffset = 98;

		switch (orientation) {
		case 5:
		case 6:
			gfx.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(),
					orientation,
					ghostTopOffset + spriteOffsetX + offsetY,
					ghostLeftOffset - spriteOffsetX + offsetX,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			gfx.drawImage(sprite, offsetX + ghostLeftOffset, offsetY
					+ ghostTopOffset, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}

	private void drawCornerImage(Graphics gfx) {

		Image ySpriteSheetIndex = overlayImages[2];

		// The corner image sits at the left edge in the compact layout and is right-aligned to the
		// 196-wide maze otherwise.
		int assetIndex = compactLayout ? 0 : 196 - ySpriteSheetIndex.getWidth();

		int spriteOffsetX = 4;

		switch (orientation) {
		case 5:
			gfx.drawRegion(ySpriteSheetIndex, 0, 0, ySpriteSheetIndex
					.getWidth(), ySpriteSheetIndex.getHeight(), orientation,
					(compactLayout ? 233 : 252) + offsetY + spriteOffsetX,
					offsetX + assetIndex,
					Graphics.TOP | Graphics.RIGHT);
			break;
		case 6:
			gfx.drawRegion(ySpriteSheetIndex, 0, 0, ySpriteSheetIndex
					.getWidth(), ySpriteSheetIndex.getHeight(), orientation, offsetY,
					((196 + offsetX) - assetIndex)
					- spriteOffsetX, Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			gfx.drawImage(ySpriteSheetIndex, offsetX + assetIndex, offsetY,
					Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	// draws an image at a maze position, rotated to the screen orientation
	private void drawImageAt(Graphics graphics2, Image img, int spriteOffsetX,
			int spriteOffsetY) {

		switch (orientation) {
		case 5:
			// In orientation 5 the y coordinate is measured up from the maze bottom (233 or 252)
			// and anchored top-right; in 6 x is mirrored from the right edge of the 196-wide maze.
			graphics2.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), orientation,
					(compactLayout ? 233 : 252) + offsetY - spriteOffsetY,
					offsetX + spriteOffsetX, Graphics.TOP | Graphics.RIGHT);
			break;
		case 6:
			graphics2.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), orientation,
					offsetY + spriteOffsetY,
					((196 + offsetX) - spriteOffsetX), Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			graphics2.drawImage(img, offsetX + spriteOffsetX, offsetY
					+ spriteOffsetY, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}
}
