import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.MediaException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements CommandListener for the softkeys, PlayerListener to learn when a sound reaches its
 * end, and Runnable for the logic thread started in the constructor; canvas, orientation,
 * getAppProperty and notifyDestroyed are inherited from GameCanvas.
 */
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

	/**
	 * Supplies the localized softkey labels, title texts and help lines; its layout is redone with
	 * a new text width whenever the maze is re-centred for a rotation.
	 */
	GameScreen strings;

	/**
	 * True when the 252-pixel-high maze does not fit the screen height; the maze is then drawn 233
	 * pixels high, the maze band starts at y 16 instead of 21, and the score box may be drawn
	 * separately by drawStatusBar.
	 */
	private static boolean compactLayout = false;

	// persistent settings record: [0] validity marker 'P', [1] sound on/off
	private static byte[]	settings = new byte[6];

	/*==[ Machine State ]=====================================================*/

	// virtual address space

	private static final byte[] memory = new byte[0x8000];
	/**
	 * One flag per video cell 0..0x3FF. writeByte sets it when a tile byte at 0x4000+n or a colour
	 * byte at 0x4400+n really changes, so both map to cell n (0x4412 marks cell 0x12);
	 * redrawDirtyCells clears each flag as it repaints the cell.
	 */
	private static final boolean[] dirtyCells = new boolean[0x400];
						// for selective screen updates

	private static final int[] colorPalette = {
			0xff0000,	0xffbdde,	0x00ffde,
			0xffbd42,	0xffff00,	0x000000,
			0x000000,	0xffffff
	};

	/**
	 * Sixteen 32-bit movement masks loaded per level by loadSpeedPatterns. Each use rotates one
	 * left by a bit, and the actor moves that tick only when the bit rotated out was 1: entries 0
	 * and 1 serve the player (normal, frightened time), 2 to 6 updateBlinky, 7 to 9 updatePinky,
	 * 10 to 12 updateInky and 13 to 15 updateClyde.
	 */
	private static int[] speedPatterns =
				new int[0x10];

	// imagery
	private static Image[]	overlayImages = new Image[6];
	/**
	 * Tile images indexed by tile code 0..0xCF; drawTile draws codes at or above 0xD0 through one
	 * of the large overlay images instead, and tile codes 0 to 9 double as the digit images on the
	 * title screen.
	 */
	private static Image[]	bgImages = new Image[208];
	/**
	 * Sprite images indexed by the number drawSprite derives: the type byte shifted right by two,
	 * remapped to 63, 88..91 or 92..95, or moved 32 to 48 higher for colour variants.
	 */
	private static Image[]	spriteImages = new Image[96];

	// logo frames
	Image[]	frameImages = new Image[4];
	/**
	 * Index into frameImages; run cycles it through 0..3 during the splash so paint state 2 shows
	 * a four-frame logo animation.
	 */
	int			frameIndex = 0;

	// editable state

	private static int	offsetX, offsetY;	// center maze
	/**
	 * Logic steps run per displayed frame; with frameMillis it fixes the frame period, 3 x 19 = 57
	 * ms by default. Dropping it to 1 shows every step and switches chooseFrameA..D to mouth
	 * frames taken from the position bytes.
	 */
	private static int	stepsPerFrame;
	/**
	 * Milliseconds per step; the run loop waits frameMillis * stepsPerFrame between frames and
	 * blinkTimer counts down by the same amount. The intermissions set it to 17 or 22 and several
	 * paths restore 19.
	 */
	private static int	frameMillis;
	/**
	 * Rectangle in frame-buffer pixels against which drawSprite trims a 14x14 sprite; initGame
	 * sets it to x 0..195 and y 9..232.
	 */
	private static int 	clipLeft, clipRight, clipTop, clipBottom;
	/**
	 * Rectangle against which drawTile trims its 7x7 background fill; the bottom edge is 232 or
	 * 251 depending on compactLayout.
	 */
	private static int	viewLeft, viewRight, viewTop, viewBottom;

	/**
	 * False until the logo splash ends; until then keyPressed ignores keys, suspendGame does
	 * nothing and getScreenState reports the loading or logo screen.
	 */
	private static boolean	started			= false;
	/**
	 * Whether isGameRunning was true during the previous step; the run loop compares it with the
	 * current result to notice a game beginning or ending.
	 */
	private static boolean	inGame			= false;
	/**
	 * Set by callbacks that want a pause and consumed by the run loop, which applies it and shows
	 * the resume and quit softkeys.
	 */
	private static boolean	pauseRequested	= false;
	/**
	 * While true the run loop skips all logic steps and frame pacing and only yields.
	 */
	private static boolean	paused		= false;
	/**
	 * True from startGame until the logic reports game over or the player quits; it marks a real
	 * game as opposed to the attract demo and makes getScreenState report 5 or 6.
	 */
	private static boolean	gameStarted			= false;
	/**
	 * Set by startGame and consumed inside rebuildFrame by applyStartRequest, which hands the
	 * start request to the game logic.
	 */
	private static boolean	startPending		= false;

	/**
	 * Set when the demo plays or the game-over screen is dismissed; the run loop turns it off and
	 * resets timing and softkeys once a batch of steps ends with no game running.
	 */
	private static boolean demoMode;
	/**
	 * Set by the quit softkey; the run loop clears the game flags and turns it into titleRequested
	 * in the same pass.
	 */
	private static boolean quitRequested;

	/**
	 * Wall-clock time of the last title-timer update in runAttract; 0 means the next update must
	 * not subtract elapsed time, which is how pauseApp and the help page keep paused time off the
	 * timer.
	 */
	private static long	lastTickTime;
	/**
	 * Title countdown in ms, set to 10000 when the attract sequence starts and reduced by
	 * runAttract; when no game runs, positive means the title screen (state 3), negative state 4
	 * and zero state 8.
	 */
	private static long 	animTime;

	/**
	 * Set by the help softkey; the run loop switches to the text page and clears it.
	 */
	private static boolean helpRequested;

	/**
	 * 1 while the help text page is shown, 0 otherwise; only then do keyRepeated and keyReleased
	 * act and getScreenState report 7.
	 */
	private static int inputMode = 0;

	private static boolean	pausedBeforeHelp;

	private static int	lastKey;
	private static boolean	gameOver2		= false;

	// timers
	private static int	blinkTimer;
	/**
	 * Counts frames in which the player's position bytes changed; bit 1 of it alternates the mouth
	 * frames in chooseFrameA..D, and touchGhost and a blocked move set it to 2.
	 */
	private static int	playerAnimCount			= 0;
	/**
	 * Player position bytes seen on the previous frame, compared in run to detect movement.
	 */
	private static int	lastPlayerX		= 0;
	private static int	lastPlayerY		= 0;
	/**
	 * Index of the first help line drawn; the run loop clamps it between 0 and the number of lines
	 * minus the visible rows.
	 */
	private static int	helpScroll;
	private static int	moveCount;
	/**
	 * Opcode most recently taken from the command ring by runCommandQueue.
	 */
	private static int	lastCommand		= 0;


	/*==[ UI Strings ]========================================================*/

	private static Command[] commands; // softkeys
	private static int[]	commandShown;	// 1 while the matching command is added

	/*==[ Music System ]======================================================*/

	private static Player[] musicPlayers;
	/**
	 * Player on channel 1, used for music and one-shot effects; playMedia replaces it and
	 * releasePlayer(1) deallocates it.
	 */
	private static Player currentPlayer;

	/**
	 * Player on channel 0, used for the looping siren only when mixing is supported; playerUpdate
	 * clears it when its sound ends.
	 */
	private static Player effectPlayer;

	/**
	 * True once currentPlayer has been deallocated, by playerUpdate at end of media or by
	 * playMedia; playMedia then drops the reference once the player falls below PREFETCHED.
	 */
	private static boolean musicReleased = false;
	/**
	 * From the supports.mixing system property; when false every channel-0 request in playMedia
	 * returns without playing.
	 */
	private static boolean	mixingSupported;

	/*==[ UI Elements ]=======================================================*/

	private static Font		font				= null;
	/**
	 * Off-screen 196x252 image holding the rendered maze tiles; redrawDirtyCells and clearScreen
	 * draw into it through graphics, and drawGame copies it to the screen, rotated when needed.
	 */
	private static Image	frameBuffer		= null;
	private static Graphics	graphics			= null;
	/**
	 * Pre-rendered pause label, white on black, sized to the string in the current font and
	 * centred over the maze in state 6.
	 */
	private static Image	pauseTextImage	= null;
	/**
	 * Pre-rendered yellow record message, blinked over the maze in state 8 while blinkTimer runs.
	 */
	private static Image	newRecordImage	= null;
	/**
	 * Screen-sized buffer with width and height swapped, created on the first resize to
	 * TRANS_ROT270; title and help pages are drawn into it and then copied rotated.
	 */
	private static Image	backImage			= null;
	private static Graphics	backGraphics		= null;

	/**
	 * Reset at the start of each redraw pass so drawTile draws at most one large overlay image per
	 * pass, however many of its tiles are dirty.
	 */
	private static boolean overlayDrawn = false;
	/**
	 * Set by finishDeath; the next redrawDirtyCells returns without drawing and clears it, and
	 * while it is set opcode 0 skips clearScreen.
	 */
	private static boolean skipRedraw = false;
	/**
	 * Set by suspendGame; drawGame clears it and skips that one paint if animTime is positive.
	 */
	private static boolean skipFrame = false;
	/**
	 * Set by playFrame when the level ends and cleared by opcode 2; while set, drawTile leaves
	 * tiles 0xCE and 0xCF undrawn.
	 */
	private static boolean levelCleared = false;

	// asset streams

	private static InputStream daaStream	= null;
	/**
	 * The asset streams are opened in the constructor and read once by loadResources; on a failed
	 * image the png, bg and sprite streams are reopened and skipped forward.
	 */
	private static InputStream romStream	= null;
	private static InputStream	pngStream	= null;
	private static InputStream	bgStream	= null;
	private static InputStream	spriteStream	= null;

	/**
	 * Copy of memory[19975] taken after each sprite pass; drawSprite compares it with the current
	 * value to decide between drawing a sprite and blanking a square.
	 */
	private static int flickerPhase		= 0;
	private static int loadProgress		= 0;

	// byte sizes of the images packed in png.dat
	private static int[] pngSizes;

	// byte sizes of the images packed in bg.dat
	private static int[] bgSizes;

	// byte sizes of the images packed in sp.dat
	private static int[] spriteSizes;

	// word table read from daa.bin
	private static int[] daaTable				= new int[0x800];

	private static int	accumulator;
	private static int	flags;
	private static int	regB;
	private static int	regC;
	private static int	regD;
	private static int	regE;
	private static int	regH;
	private static int	regL;
	private static int	boardReady;
	private static int	regIX;
	private static int	regIY;

	// pressed direction bits: 0x02 up, 0x40 down, 0x04 left, 0x20 right
	private static int	inputBits;

	private static int lastEventBits		= 0;
	private static int lastSirenBits	= 0;
	private static int lastActionBits	= 0;
	private static int lastMusicBits	= 0;
	private static int eventBits		= 0;
	private static int sirenBits		= 0;
	private static int actionBits		= 0;
	private static int musicBits		= 0;
	private static boolean scoresPending	= false;
	private static boolean titleRequested    = false;

	private static boolean startRequested	= false;

	private static int lastGameScore		= 0;

	// 16-bit values are kept split into a high and a low byte

	private static void setAF(int value) {
		// Splits a 16-bit value into accumulator (high byte) and flags (low byte); e.g.
		// 0x1234 gives 0x12 and 0x34. Bits above 16 are dropped.
		accumulator = ((value >> 8) & 0xFF);
		flags = (value & 0xFF);
	}

	private static void setBC(int value) {
		regB = ((value >> 8) & 0xFF);
		regC = (value & 0xFF);
	}

	private static int getBC() {
		// Rebuilds the 16-bit value; the low byte is masked but the high byte is not, so a
		// negative regB after decrementBC yields a negative result.
		return (regB << 8) | (regC & 0xFF);
	}
	private static void setDE(int value) {
		regD = ((value >> 8) & 0xFF);
		regE = (value & 0xFF);
	}

	private static int getDE() {
		// Masking the low byte hides the 0x100 left by incrementDE; e.g. high 0x13, low
		// 0x100 reads back as 0x1300.
		return (regD << 8) | (regE & 0xFF);
	}

	private static void setHL(int value) {
		regH = ((value >> 8) & 0xFF);
		regL = (value & 0xFF);
	}

	private static int getHL() {
		return (regH << 8) | (regL & 0xFF);
	}

	/**
	 * Adds one to the low byte and carries into the high byte; e.g. high 0x12, low 0xFF becomes
	 * high 0x13 with the low byte left at 0x100 until the next mask or getDE.
	 */
	private static void incrementDE() {
		// carry into the high byte
		regE &= 0xFF;
		regE++;
		if (regE > 0xFF) {
			regD++;
		}
	}
	/**
	 * Same carry rule as incrementDE, applied to regH:regL.
	 */
	private static void incrementHL() {
		regL &= 0xFF;
		regL++;
		if (regL > 0xFF) {
			regH++;
		}
	}

	/**
	 * Borrows from the high byte when the low byte goes below zero; e.g. 0x0100 becomes high 0x00
	 * with the low byte at -1, which the mask in getBC turns into 0xFF, giving 0x00FF.
	 */
	private static void decrementBC() {
		regC &= 0xFF;
		regC--;
		if (regC < 0) {
			regB--;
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
		commands[0] = new Command(strings.exitText, Command.SCREEN, 1);
		commands[1] = new Command(strings.backText, Command.SCREEN, 1);
		commands[2] = new Command(strings.pauseText, Command.SCREEN, 1);
		commands[3] = new Command(strings.resumeText, Command.SCREEN, 1);
		commands[4] = new Command(strings.helpText, Command.SCREEN, 1);
		commands[5] = new Command(strings.quitText, Command.SCREEN, 1);
		commandShown = new int[commands.length];
		for (int i = 0; i < commandShown.length; ++i) {
			commandShown[i] = 0;
		}

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		musicPlayers = new Player[8];

		String mixing = System.getProperty("supports.mixing");
		mixingSupported = mixing != null && mixing.equals("true");

		try {
			daaStream = getClass().getResourceAsStream("/daa.bin");
			romStream = getClass().getResourceAsStream("/rom.bin");
			pngStream = getClass().getResourceAsStream("/png.dat");
			bgStream = getClass().getResourceAsStream("/bg.dat");
			spriteStream = getClass().getResourceAsStream("/sp.dat");
		} catch(Exception e) {
		}

		new Thread(this).start();
	}

	// Sets the static fields back to the values their declarations give: the VM keeps them when
	// the MIDlet is created again, and loadResources releases the size tables.
	private static void initFields() {
		for (int i = 0; i < memory.length; ++i) {
			memory[i] = 0;
		}
		for (int i = 0; i < dirtyCells.length; ++i) {
			dirtyCells[i] = false;
		}
		compactLayout = false;
		settings = new byte[6];
		speedPatterns = new int[0x10];
		overlayImages = new Image[6];
		bgImages = new Image[208];
		spriteImages = new Image[96];
		offsetX = offsetY = stepsPerFrame = frameMillis = 0;
		clipLeft = clipRight = clipTop = clipBottom = 0;
		viewLeft = viewRight = viewTop = viewBottom = 0;
		started = inGame = pauseRequested = paused = gameStarted = startPending = false;
		demoMode = quitRequested = helpRequested = pausedBeforeHelp = gameOver2 = false;
		lastTickTime = animTime = 0;
		inputMode = lastKey = blinkTimer = playerAnimCount = lastPlayerX = lastPlayerY = 0;
		helpScroll = moveCount = lastCommand = 0;
		commands = null;
		commandShown = null;
		musicPlayers = null;
		currentPlayer = effectPlayer = null;
		musicReleased = mixingSupported = false;
		font = null;
		frameBuffer = pauseTextImage = newRecordImage = backImage = null;
		graphics = backGraphics = null;
		overlayDrawn = skipRedraw = skipFrame = levelCleared = false;
		daaStream = romStream = pngStream = bgStream = spriteStream = null;
		flickerPhase = loadProgress = 0;
		pngSizes = new int[] {
				225,	5369,	132,
				746,	746,	903
		};
		bgSizes = new int[] {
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
		spriteSizes = new int[] {
			202, 205, 189, 208, 190, 200, 206, 174, 199, 202, 184, 177, 161, 161, 148, 148, 179, 172,
			178, 169, 176, 179, 174, 171, 175, 173, 171, 172, 192, 192, 191, 191, 209, 209, 214, 214, 215, 215, 205,
			205, 174, 171, 168, 169, 204, 210, 217, 224, 213, 148, 217, 221, 212, 212, 203, 203, 193, 193, 182, 182,
			171, 171, 176, 148, 201, 201, 200, 200, 201, 201, 199, 199, 206, 206, 208, 208, 208, 208, 204, 204, 215,
			215, 222, 222, 215, 215, 207, 207, 181, 181, 176, 182, 200, 211, 220, 226
		};
		daaTable = new int[0x800];
		accumulator = flags = regB = regC = 0;
		regD = regE = regH = regL = 0;
		boardReady = regIX = regIY = inputBits = 0;
		lastEventBits = lastSirenBits = lastActionBits = lastMusicBits = 0;
		eventBits = sirenBits = actionBits = musicBits = 0;
		scoresPending = titleRequested = startRequested = false;
		lastGameScore = 0;
	}

	/*==[ Main Interface ]===================================================*/

	public boolean handleResize(int newOrientation) {

		int screenState = getScreenState();

		switch (screenState) {
			case 1:
			case 2:
				return false;
		}

		if (newOrientation != Sprite.TRANS_ROT90)
		{
			if (newOrientation == Sprite.TRANS_ROT270) // rotated: width and height swap roles
			{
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

			boolean wasCompact = compactLayout;

			if (offsetY < 0)
			{
				offsetY = ((newOrientation == Sprite.TRANS_ROT270 ? canvas.getWidth() : canvas.getHeight()) - 233) >> 1;

				compactLayout = true;
			}
			else
			{
				compactLayout = false;
			}

			switch (screenState) {

			case 4:
			case 5:
			case 6:

			case 8:

				// move the maze between the compact and the full layout
				if (compactLayout && !wasCompact) {

					graphics.copyArea(0, 21, 196, 217, 0, 16, Graphics.TOP | Graphics.LEFT);

					for (int i=22; i < 28; ++i) {
						dirtyCells[0x20|i] = true;
						dirtyCells[i] = true;
					}
				} else if (!compactLayout && wasCompact) {

					graphics.copyArea(0, 16, 196, 217, 0, 21, Graphics.TOP | Graphics.LEFT);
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
		if (screenState == 6 || screenState == 7)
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
		if (keyCode == Canvas.KEY_STAR) {

			// '*' toggles sound in any screen state; the change is saved at once
			// and players 0 and 1 are released when sound turns off.
			settings[1] = (settings[1] != 0) ? (byte)0 : (byte)1; // toggle sound

			saveRecords();

			if (settings[1] == 0 && started) {

				releasePlayer(0);
				releasePlayer(1);

			} else {

				lastSirenBits = 0;
			}

			if (animTime > 0 || paused) {

				canvas.repaint();
			}
		}

		int screenState = getScreenState();

		if (screenState == 3
			&& gameAction == Canvas.FIRE) {

			startRequested = true;
		}

		if (screenState == 4
			&& (gameAction == Canvas.FIRE || (keyCode <= Canvas.KEY_NUM9 && keyCode >= Canvas.KEY_NUM0)))
		{
			demoMode = true;

			lastGameScore = readLastScore();

			titleRequested = true;
		}

		if (screenState != 5
			&& screenState != 7) { return; }

		// The keypad digits 2, 8, 4 and 6 are accepted alongside the game actions.
		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {

			inputBits = 0x02;
		} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {

			inputBits = 0x40;
		} else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {

			inputBits = 0x04;
		} else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {

			inputBits = 0x20;
		}
	}

	public void keyRepeated(int keyCode) {

		int gameAction = canvas.getGameAction(keyCode);

		if (inputMode != 1) {
			return;
		}

		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {

			inputBits = 0x02;
		} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {

			inputBits = 0x40;
		} else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {

			inputBits = 0x04;
		} else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {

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

		lastSirenBits = 0;

		if (settings[1] == 1) {
			stopPlayer(0);
			stopPlayer(1);

			lastActionBits = actionBits;
			lastMusicBits = musicBits;
		}

		skipFrame = true;

		if (inGame) {

			pauseRequested = true;
		} else if (inputMode != 1 && paused) {

			paused = false;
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

			daaTable[i] = ((data[i << 1] << 8) + (data[(i << 1) + 1] & 0xFF));
		}
		loadProgress++;
		canvas.repaint();
		while (true) {

			try {
				romStream.read(memory);
				romStream.close();
			} catch (IOException e) {
				continue;
			}

			// French build patches a text in the ROM image
			if (strings.isLanguage("fr")) {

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

						pngStream.close();
						pngStream = getClass().getResourceAsStream("/png.dat");

						int skipped = 0;

						while (skipped < pngIndex) {

							pngStream.skip(pngSizes[skipped++]);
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

						bgStream.close();
						bgStream = getClass().getResourceAsStream("/bg.dat");

						int skipped = 0;

						while (skipped < bgIndex) {

							bgStream.skip(bgSizes[skipped++]);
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

						spriteStream.close();
						spriteStream = getClass().getResourceAsStream("/sp.dat");

						int skipped = 0;

						while (skipped < spriteIndex) {

							spriteStream.skip(spriteSizes[skipped++]);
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

			for (int sound=0; sound < 8; ++sound) {
				try {

					InputStream is = getClass().getResourceAsStream("s" + sound + "." + soundTypes[sound][0]);

					musicPlayers[sound] = Manager.createPlayer(is, "audio/" + soundTypes[sound][1]);

					musicPlayers[sound].addPlayerListener(this);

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
			offsetY = (canvas.getHeight() - 233) >> 1;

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

			helpScroll = 0;
			moveCount = 0;

			helpRequested = true;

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

			// Back while a game is running pauses instead of leaving the game.
			if (inGame && isGameRunning()) {
				pauseRequested = true;
			} else {
				paused = false;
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

			quitRequested = true;
			canvas.repaint();
		}
	}

	private void setSoftkeys(int screenState) {

		for (int i = 0; i < commandShown.length; ++i) {

			if (commandShown[i] == 1) {
				commandShown[i] = 0;
				canvas.removeCommand(commands[i]);
			}
		}

		switch (screenState) {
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
			default:
				System.err
						.println("### setSoftkeys() - unhandled game state "
								+ screenState);
				break;
		}
	}

	// draws an image centred in the maze, shifted by spriteOffsetX
	private void drawCenteredImage(Graphics gfx, Image sprite, int spriteOffsetX) {

		int 	centreY = compactLayout ? 116 : 126;
		int 	centreX = 98;

		switch (orientation) {
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
			gfx.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(),
					orientation,
					centreY + offsetY,
					centreX - spriteOffsetX + offsetX,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			gfx.drawImage(sprite, offsetX + centreX, offsetY
					+ centreY, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}

	private void drawCornerImage(Graphics gfx) {

		Image cornerImage = overlayImages[2];

		int cornerX = compactLayout ? 0 : 196 - cornerImage.getWidth();

		int margin = 4;

		switch (orientation) {
		case Sprite.TRANS_ROT90:
			gfx.drawRegion(cornerImage, 0, 0, cornerImage
					.getWidth(), cornerImage.getHeight(), orientation,
					(compactLayout ? 233 : 252) + offsetY + margin,
					offsetX + cornerX,
					Graphics.TOP | Graphics.RIGHT);
			break;
		case Sprite.TRANS_ROT270:
			gfx.drawRegion(cornerImage, 0, 0, cornerImage
					.getWidth(), cornerImage.getHeight(), orientation, offsetY,
					((196 + offsetX) - cornerX)
					- margin, Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			gfx.drawImage(cornerImage, offsetX + cornerX, offsetY,
					Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	// draws an image at a maze position, rotated to the screen orientation
	private void drawImageAt(Graphics gfx, Image img, int spriteOffsetX,
			int spriteOffsetY) {

		switch (orientation) {
		case Sprite.TRANS_ROT90:
			// Turned by TRANS_ROT90 the y coordinate is measured up from the maze bottom (233 or
			// 252) and anchored top-right; by TRANS_ROT270 x is mirrored from the right edge of the
			// 196-wide maze.
			gfx.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), orientation,
					(compactLayout ? 233 : 252) + offsetY - spriteOffsetY,
					offsetX + spriteOffsetX, Graphics.TOP | Graphics.RIGHT);
			break;
		case Sprite.TRANS_ROT270:
			gfx.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), orientation,
					offsetY + spriteOffsetY,
					((196 + offsetX) - spriteOffsetX), Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			gfx.drawImage(img, offsetX + spriteOffsetX, offsetY
					+ spriteOffsetY, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	private void drawTile(Graphics gfx, int x, int y, int tileIdx, int tileAttr) {
		int height;
		int width;
		int clipX;
		int clipY;

		height = 7;
		width = 7;
		if ((clipX = viewLeft - x) > 0 || (clipX = x + 7 - 1 - viewRight) > 0) {
			width -= clipX;
		}
		if ((clipY = viewTop - y) > 0 || (clipY = y + 7 - 1 - viewBottom) > 0) {
			height -= clipY;
		}

		// these tiles are drawn as the blank tile
		if (tileIdx == 0x2f || tileIdx == 0x40 || tileIdx == 0x14 && tileAttr == 0) {
			tileIdx = 0x1f;
		}

		// paint the background in the palette colour
		if ((tileIdx >= 0x26) && (tileIdx < 0x60) || ((tileIdx >= 0xb0) && (tileIdx < 0xb6))) {
			gfx.setColor(colorPalette[(tileAttr & 0x0f) >> 1]);
			gfx.fillRect(x, y, width, height);
		} else if (tileIdx >= 0xd0 && (tileAttr == 0x1f)) {
			tileIdx += 0x30;
		}

		if (levelCleared && ((tileIdx == 0xce) || (tileIdx == 0xcf))) return;

		// the large tiles are covered by one overlay image, drawn once per frame
		if (!overlayDrawn && tileIdx >= 0xd0 && tileIdx <= 0xfb) {
			overlayDrawn = true;
			if (compactLayout) {
				gfx.drawImage(overlayImages[3], 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			else {
				gfx.drawImage(overlayImages[3], 0, 21, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (!overlayDrawn && tileIdx >= 0x100 && tileIdx <= 0x12b) {
			overlayDrawn = true;
			if (compactLayout) {
				gfx.drawImage(overlayImages[4], 0, 16, Graphics.TOP | Graphics.LEFT);
			}
			else {
				gfx.drawImage(overlayImages[4], 0, 21, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (tileIdx < 0xd0) {
			gfx.drawImage(bgImages[tileIdx], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void redrawDirtyCells(Graphics gfx) {
		int codeAddr;  // tile codes
		int colorAddr; // tile colours
		int cell;

		codeAddr = 17407;
		colorAddr = 18431;

		// A set skipRedraw skips exactly one redraw pass and is cleared, leaving the dirty cells
		// for the next call.
		if (skipRedraw) {
			skipRedraw = false;
			return;
		}

		overlayDrawn = false;

		cell = 1023;
		while (cell >= 0) {
			if (dirtyCells[cell]) {
				dirtyCells[cell] = false;

				int column = cell & 31;
				int row = cell >> 5;
				int tile = memory[codeAddr] & 0xff;
				int color = memory[colorAddr] & 0x1f;
				int columnFromRight;
				int screenRow;

				// rows 0-1 and 30-31 lie outside the maze
				if (compactLayout) {
					if (row < 2) {
						if (column >= 22 && column < 28) {
							// The XOR swaps neighbouring columns in pairs, so 22 and 23 become 4
							// and 5 before the 27-columnFromRight flip; only codes 0x20 to 0x23
							// survive, others become the blank tile.
							columnFromRight = (27 - column) ^ 0x01;
							screenRow = row;
							if (tile < 0x20 || tile > 0x23) {
								tile = 0x1f;
							}
							drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7 + ((screenRow < 2) ? 0 : 2), tile, color);
						}
					}
					else if (row >= 30) {
						if (column >= 8 && column < 30) {
							columnFromRight = column - 2;
							screenRow = row - 30;
							drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7 + ((screenRow < 2) ? 0 : 2), tile, color);
						}
					}
					else if (column != 0) {
						columnFromRight = row - 2;
						screenRow = column + 1;
						drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7 + ((screenRow < 2) ? 0 : 2), tile, color);
					}
				}
				else {
					if (row < 2) {
						if (column >= 22 && column < 28 || column >= 4 && column < 18 && tile >= 0x90 && tile <= 0xaf) {
							columnFromRight = (column >= 22 ? column - 1 : column - 3);
							screenRow = row + 34;
							drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7, tile, color);
						}
					}
					else if (row >= 30) {
						if (column >= 8 && column < 30) {
							columnFromRight = column - 2;
							screenRow = row - 30;
							drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7, tile, color);
						}
					}
					else if (column != 0) {
						columnFromRight = row - 2;
						screenRow = column + 2;
						drawTile(gfx, ((27 - columnFromRight) * 7), screenRow * 7, tile, color);
					}
				}
			}
			cell--;
			codeAddr--;
			colorAddr--;
		}
	}

	private void drawSprite(Graphics gfx, int x, int y, int spriteIdx, int color, boolean flipped) {
		if (color == 0) {
			return;
		}
		if (spriteIdx >= 44 && spriteIdx < 48) {
			if (flipped) {
				spriteIdx += 48;
			}
			if (memory[19972] == 31) {
				spriteIdx = 63;
			}
		}
		else if (spriteIdx >= 32 && spriteIdx < 40) {
			if (color == 25) {
				spriteIdx = 88 + (spriteIdx >> 1 & 3);
			}
			else {
				int variant = color >> 1 & 3;
				if (variant != 0) {
					spriteIdx += 32 + (variant - 1 << 3);
				}
			}
		}
		else if (spriteIdx >= 28 && spriteIdx < 30 && color == 18) {
			spriteIdx += 2;
		}

		int height = 14;
		int width = 14;
		int clipX;
		if ((clipX = clipLeft - x) > 0 || (clipX = x + 14 - 1 - clipRight) > 0) {
			width -= clipX;
		}
		int clipY;
		if ((clipY = clipTop - y) > 0 || (clipY = y + 14 - 1 - clipBottom) > 0) {
			height -= clipY;
		}
		if (width > 0 && height > 0) {
			if ((memory[19975] & 0xff) >= 6 && (spriteIdx == 48 || spriteIdx == 92)) {
				return;
			}
			if ((memory[19975] & 0xff) < 13 && flickerPhase <= (memory[19975] & 0xff)) {
				drawImageAt(gfx, spriteImages[spriteIdx], x, y);
				return;
			}
			gfx.setColor(0);
			if (compactLayout) {
				gfx.fillRect(x + 98 - 7, y + 116 - 7, 28, 28);
			}
			else {
				gfx.fillRect(x + 98 - 7, y + 126 - 7, 28, 28);
			}
		}
	}

	private void drawSpriteList(Graphics gfx)
	{
		int positionAddr, attributeAddr;
		int spriteY, spriteX;
		int color, type;
		int i;

		positionAddr = 20591;
		attributeAddr = 20479;

		for (i = 7; i > 0; i--) {
			if (compactLayout) {
				spriteY = 272 - (memory[positionAddr--] & 255) - 8;
			}
			else {
				spriteY = 272 - (memory[positionAddr--] & 255);
			}
			spriteX = 239 - (memory[positionAddr--] & 255);
			if (i <= 2) {
				spriteX--;
			}

			color = memory[attributeAddr--] & 255;
			type = memory[attributeAddr--] & 255;

			// scale from 8 to 7 pixels per tile, x rounded up
			int xPixel = spriteX * 7 >> 3;
			int yPixel = spriteY * 7 >> 3;
			if ((xPixel << 3) != (spriteX * 7)) xPixel++;
			if (compactLayout) {
				drawSprite(gfx, xPixel, yPixel + 2, type >> 2, color,
					((type & 0x3) != 0));
			}
			else {
				drawSprite(gfx, xPixel, yPixel, type >> 2, color,
					((type & 0x3) != 0));
			}
		}
		flickerPhase = memory[19975] & 255;
	}

	private void drawStatusBar(Graphics gfx) {
		int codeAddr;
		int colorAddr;
		int cell;

		codeAddr = 16447;
		colorAddr = 17471;

		gfx.setColor(0);
		switch (orientation) {
		case Sprite.TRANS_ROT90:
			gfx.fillRect(offsetY, 98 + offsetX, 14, 98);
			break;
		case Sprite.TRANS_ROT270:
			gfx.fillRect(219 + offsetY, offsetX, 14, 98);
			break;
		default:
			gfx.fillRect(98 + offsetX, 219 + offsetY, 98, 14);
			break;
		}

		cell = 63;
		while (cell >= 0) {
			int column = cell & 31;
			int row = cell >> 5;
			int tile = memory[codeAddr] & 0xff;
			int color = memory[colorAddr] & 0x1f;
			if (column >= 4 && column < 18 && tile >= 0x90 && tile <= 0xaf) {
				drawImageAt(gfx, bgImages[tile], (27 - (column - 4)) * 7, (row + 31) * 7 + 2);
			}
			cell--;
			codeAddr--;
			colorAddr--;
		}

		gfx.setColor(0x0000ff);
		switch (orientation) {
		case Sprite.TRANS_ROT90:
			gfx.drawRect(offsetY, 98 + offsetX, 13, 97);
			break;
		case Sprite.TRANS_ROT270:
			gfx.drawRect(219 + offsetY, offsetX, 13, 97);
			break;
		default:
			gfx.drawRect(98 + offsetX, 219 + offsetY, 97, 13);
			break;
		}
	}


	public void drawGame(Graphics gfx) {
		if (skipFrame) {
			skipFrame = false;
			if (animTime > 0)
				return;
		}

		switch (orientation) {
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
			// draw the maze rotated
			redrawDirtyCells(graphics);
			int r = compactLayout? 233: frameBuffer.getHeight();
			gfx.drawRegion(frameBuffer, 0, 0, frameBuffer.getWidth(),
			    r, orientation, offsetY, offsetX, 0);

			drawSpriteList(gfx);

			if (compactLayout && (memory[16978] == 'R' || paused) && inputMode == 0) {
				drawStatusBar(gfx);
			}
			if (settings[1] != 0) {
				drawCornerImage(gfx);
			}
			// Erase the remaining borders
			gfx.setColor(0);
			if (offsetY > 0) {
				gfx.fillRect(0, 0, offsetY, canvas.getWidth());
				if (compactLayout) {
					gfx.fillRect(233 + offsetY, 0, offsetY + 1, canvas.getWidth());
				}
				else {
					gfx.fillRect(252 + offsetY, 0, offsetY + 1, canvas.getWidth());
				}
			}
			if (offsetX > 0) {
				gfx.fillRect(offsetY, 0, canvas.getHeight() - offsetY, offsetX);
				gfx.fillRect(offsetY, 196 + offsetX, canvas.getHeight() - offsetY,
					offsetX);
			}

			break;
		default:
			// draw the maze
			redrawDirtyCells(graphics);
			gfx.drawImage(frameBuffer, offsetX, offsetY,
				Graphics.TOP | Graphics.LEFT);

			drawSpriteList(gfx);

			if (compactLayout&& (memory[16978] == 'R' || paused) && inputMode == 0) {
				drawStatusBar(gfx);
			}

			if (settings[1] != 0) {
				if (compactLayout) {
					gfx.drawImage(overlayImages[2], offsetX, offsetY,
			    	    Graphics.TOP | Graphics.LEFT);
				}
				else {
					gfx.drawImage(overlayImages[2], 196 + offsetX, offsetY,
			    	    Graphics.TOP | Graphics.RIGHT);
				}
			}

			// Erase the remaining borders
			gfx.setColor(0);
			if (offsetY > 0) {
				gfx.fillRect(0, 0, canvas.getWidth(), offsetY);
				if (compactLayout) {
					gfx.fillRect(0, 233 + offsetY, canvas.getWidth(), offsetY + 1);
				}
				else {
					gfx.fillRect(0, 252 + offsetY, canvas.getWidth(), offsetY + 1);
				}
			}
			if (offsetX > 0) {
				gfx.fillRect(0, offsetY, offsetX, canvas.getHeight() - offsetY);
				gfx.fillRect(196 + offsetX, offsetY, offsetX,
					canvas.getHeight() - offsetY);
			}
			break;
		}
	}

	private void drawTitleScreen(Graphics gfx, int width, int height) {
		int bestScore, x1, y1;

		gfx.setColor(0);
		gfx.fillRect(0, 0, width, height);

		gfx.setColor(0xffffff);
		gfx.fillRect(offsetX + 63, offsetY, 70, 7);

		// high score heading, spelled with the tile images
		if (strings.isLanguage("fr")) {
			gfx.drawImage(bgImages[0x1f], offsetX + 63, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f], offsetX + 70, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 77, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x45],  offsetX + 84, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x43],  offsetX + 91, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x4f],  offsetX + 98, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 105, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x44],  offsetX + 112, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 119, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 126, offsetY,
				Graphics.TOP | Graphics.LEFT);
		}
		else {
			gfx.drawImage(bgImages[0x48], offsetX + 63, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x49], offsetX + 70, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x47],  offsetX + 77, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x48],  offsetX + 84, offsetY,
			    Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x1f],  offsetX + 91, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x53],  offsetX + 98, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x43],  offsetX + 105, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x4f],  offsetX + 112, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x52],  offsetX + 119, offsetY,
				Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(bgImages[0x45],  offsetX + 126, offsetY,
				Graphics.TOP | Graphics.LEFT);
		}

		// The score is stored little endian in settings 2 to 5, so bytes 0x39 0x30 0 0 give
		// 12345.
		bestScore = (settings[5] & 255) << 24
			| (settings[4] & 255) << 16
			| (settings[3] & 255) << 8
			| settings[2] & 255;

		// six digits, leading zeros left out
		if (bestScore != 0) {
			x1 = 0;
			boolean digitShown = false;
			for (int divisor = 100000; divisor > 0; divisor /= 10) {
				if (digitShown == true || bestScore / divisor % 10 > 0) {
					gfx.drawImage(bgImages[bestScore / divisor % 10], offsetX + 77 + x1, offsetY + 7,
		    			Graphics.TOP | Graphics.LEFT);
					digitShown = true;
				}
				x1 += 7;
			}
		}

		x1 = width >> 1;
		y1 = offsetY + 14 + 2 + 56;
		int y2 = height - 60;

		gfx.drawImage(overlayImages[1], x1, y1,
		    Graphics.BOTTOM | Graphics.HCENTER);

		int soundY = (3 * y1 + 2 * y2) / 5 + (font.getHeight() >> 1);
		int menuY = (4 * y1 + y2) / 5 + (font.getHeight() >> 1);

		gfx.drawString(strings.menuText, x1, menuY,
		    Graphics.BOTTOM | Graphics.HCENTER);
		gfx.drawString(strings.soundText, x1 - (settings[1] != 0? 13: 0), soundY,
		    Graphics.BOTTOM | Graphics.HCENTER);
		if (settings[1] != 0) {
			gfx.drawImage(overlayImages[2],
			    (width + font.stringWidth(strings.soundText)) >> 1, soundY - 1,
			    Graphics.BOTTOM | Graphics.LEFT);
		}

		gfx.drawImage(overlayImages[0], x1, y2,
		    Graphics.TOP | Graphics.HCENTER);

		gfx.drawString("\u00a91980,2001 ACME GAMES INC.", x1, y2 + 40,
		    Graphics.BOTTOM | Graphics.HCENTER);
		gfx.drawString("ALL RIGHTS RESERVED", x1, y2 + 58,
		    Graphics.BOTTOM | Graphics.HCENTER);

		// blinking message
		if ((10000L - animTime) % 1500L < 1000L) {
			gfx.setColor(0xff0000);
			gfx.drawString(strings.blinkText, x1, (y2 + soundY + font.getHeight()) >> 1,
			    Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void drawTextPage(Graphics gfx, int width, int height) {
		int y;

		gfx.setColor(0);
		gfx.fillRect(0, 0, width, height);

		gfx.setColor(0xffffff);
		// One font height is left free at the bottom; helpScroll must leave at least one line in
		// lines or the index runs past the end.
		for (y = 0; y < (height / font.getHeight()) - 1; y++) {
			String curText = strings.lines[helpScroll + y];
			// lines starting with %C% are centred
			if (curText.indexOf("%C%") == 0) {
				gfx.drawString(curText.substring("%C%".length()), width >> 1,
					font.getHeight() + (font.getHeight() >> 1)
					+ y * font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
			}
			else {
				gfx.drawString(curText, font.getHeight() >> 1,
					font.getHeight() + (font.getHeight() >> 1)
					+ y * font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			}
			// stop after the last line
			if (helpScroll + y + 1 >= strings.lines.length) break;
		}
	}

	// 1 loading, 2 logo, 3 title, 4-6 game, 7 text page, 8 game with blinking message
	private int getScreenState() {
		if (!started) {
			if (!scoresPending)
				return 1;
			else
				return 2;
		}
		if (inputMode != 0)
			return 7;

		if (gameStarted) {
			if (paused)
				return 6;
			else
				return 5;
		}

		if (isGameRunning())
			return 5;
		else {
			if (animTime > 0)
				return 3;
			else if (animTime < 0)
				return 4;
			else
				return 8;
		}
	}

	public void paintScreen(Graphics gfx) {
		if (!canvas.isShown()) return;

		gfx.setFont(font);

		int state = getScreenState();
		switch (state) {
		case 1:
			// loading screen with progress bar
			gfx.setColor(0);
			gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			gfx.setColor(0xffffff);
			gfx.drawString(strings.loadingText, 120, 112,
				Graphics.TOP | Graphics.HCENTER);
			gfx.drawRect(18, 140, 203, 11);
			gfx.setColor(0x0000ff);
			// loadProgress counts to 326 for a full 200 pixel bar.
			gfx.fillRect(20, 142, (loadProgress * 200) / 326, 8);
			break;
		case 2:
			// logo splash screen
			gfx.setColor(0);
			gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (frameImages[frameIndex] != null) {
				int ofsX = (canvas.getWidth() - frameImages[frameIndex].getWidth()) / 2;
				int ofsY = (canvas.getHeight() - frameImages[frameIndex].getHeight()) / 2;
				gfx.setColor(0xffffff);
				gfx.fillRect(0, ofsY + 82, canvas.getWidth(), 19);
				gfx.drawImage(frameImages[frameIndex], ofsX, ofsY, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3:
			// rotated screens are drawn off screen first
			if (orientation != Sprite.TRANS_NONE) {
				drawTitleScreen(backGraphics, backImage.getWidth(), backImage.getHeight());
				gfx.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
			    	orientation, 0, 0, 0);
			}
			else
				drawTitleScreen(gfx, canvas.getWidth(), canvas.getHeight());
			break;
		case 4:
		case 5:
			drawGame(gfx);
			break;
		case 6:
			drawGame(gfx);
			drawCenteredImage(gfx, pauseTextImage, 12);
			break;
		case 7:
			if (orientation != Sprite.TRANS_NONE) {
				drawTextPage(backGraphics, backImage.getWidth(), backImage.getHeight());
				gfx.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
			    	orientation, 0, 0, 0);
			}
			else {
				drawTextPage(gfx, canvas.getWidth(), canvas.getHeight());
			}
			break;
		case 8:
			drawGame(gfx);
			if ((blinkTimer > 0)
				&& ((blinkTimer % 400) < 200)) {
				drawCenteredImage(gfx, newRecordImage, 40);
			}
			break;
		default:
			System.err.println("### Paint(): not handling game state " + state);
			break;
		}
	}

	private void updateSounds()
	{
		eventBits = memory[0x4e9c] & 255;
		sirenBits = memory[0x4eac] & 255;
		actionBits = memory[0x4ebc] & 255;
		musicBits = memory[0x4ecc] & 255;

		// sound off: only clear the pending sound flags
		if (settings[1] == 0) {
			lastEventBits = eventBits;
			lastSirenBits = 0;
			lastActionBits = actionBits;
			lastMusicBits = musicBits;
			memory[0x4ebc] &= ~0x1f;
			memory[0x4ecc] &= ~3;
			return;
		}

		if ((lastEventBits ^ eventBits) != 0
			&& (eventBits & 1) != 0) {
			playMedia(1, 6, 1);
		}

		if ((lastSirenBits ^ sirenBits) != 0) {
			releasePlayer(0);

			if ((sirenBits & 0x40) != 0)
				playMedia(0, 8, 0);
			else if ((sirenBits & 0x01) != 0 && (sirenBits & 0x60) == 0)
				playMedia(0, 9, 0);
			else if ((sirenBits & 0x04) != 0 && (sirenBits & 0x60) == 0)
				playMedia(0, 10, 0);
			else if ((sirenBits & 0x10) != 0 && (sirenBits & 0x60) == 0)
				playMedia(0, 11, 0);
			else if ((sirenBits & 0x20) != 0 && (sirenBits & 0x40) == 0)
				playMedia(0, 12, 0);
			else if ((sirenBits & 0x02) != 0 && (sirenBits & 0x60) == 0)
				playMedia(0, 13, 0);
			else if ((sirenBits & 0x08) != 0 && (sirenBits & 0x60) == 0)
				playMedia(0, 14, 0);
		}

		if ((lastActionBits ^ actionBits) != 0
			|| (lastEventBits ^ eventBits) != 0) {
			// while player 6 is playing, the flags are cleared without a sound
			if (currentPlayer == musicPlayers[6]
				&& currentPlayer.getState() == Player.STARTED) {
				if ((actionBits & 2) != 0) {
					memory[0x4ebc] &= ~2;
				}
				else if ((actionBits & 1) != 0) {
					memory[0x4ebc] &= ~1;
				}
				else if ((actionBits & 8) != 0) {
					memory[0x4ebc] &= ~8;
				}
				else if ((actionBits & 4) != 0) {
					memory[0x4ebc] &= ~4;
				}
			}
			else {
				if ((actionBits & 2) != 0) {
					memory[0x4ebc] &= ~2;
					playMedia(1, 2, 1);
				}
				else if ((actionBits & 1) != 0) {
					memory[0x4ebc] &= ~1;
					playMedia(1, 1, 1);
				}
				else if ((actionBits & 8) != 0) {
					memory[0x4ebc] &= ~8;
					playMedia(1, 4, 1);
				}
				else if ((actionBits & 4) != 0) {
					memory[0x4ebc] &= ~4;
					playMedia(1, 5, 1);
				}
				else if ((actionBits & 0x10) != 0) {
					playMedia(1, 3, 1);
				}
			}
		}

		if ((lastMusicBits ^ musicBits) != 0) {
			if ((musicBits & 0x02) == 0)
				releasePlayer(1);

			if ((musicBits & 0x01) != 0)
				playMedia(1, 0, 1);
			else if ((musicBits & 0x02) != 0)
				playMedia(1, 7, 2);
		}

		lastEventBits = eventBits;
		lastSirenBits = sirenBits;
		lastActionBits = actionBits;
		lastMusicBits = musicBits;
	}

	private void playMedia(int channel, int index, int loops) {
		try {
			if (channel == 0) {
				if (!mixingSupported)
					return;
				if (effectPlayer != null && effectPlayer.getState() == Player.STARTED) {
					return;
				}
				effectPlayer = musicPlayers[index];
				effectPlayer.setLoopCount(loops);
				effectPlayer.start();
			} else {
				if (currentPlayer == musicPlayers[index]) {
					if (currentPlayer.getState() == Player.STARTED) {
						currentPlayer.stop();
					}
					try {
						currentPlayer.setMediaTime(0L);
					} catch (Exception ignored) {
					}
					currentPlayer = null;
					musicReleased = false;
				}
				if (currentPlayer != null) {
					// After end of media, playerUpdate sets musicReleased; a player left in this
					// state is released here and dropped once it falls below PREFETCHED.
					if (!musicReleased) {
						currentPlayer.deallocate();
						musicReleased = true;
					}
					if (musicReleased && currentPlayer.getState() < Player.PREFETCHED) {
						currentPlayer = null;
						musicReleased = false;
					}
				}
				if (currentPlayer == null) {
					currentPlayer = musicPlayers[index];
					currentPlayer.prefetch();
					currentPlayer.setLoopCount(loops);
					currentPlayer.start();
				}
			}
		} catch (MediaException ignored) {
		}
	}

	private void releasePlayer(int channel) {
		if (channel == 0) {
			if (effectPlayer != null && effectPlayer.getState() == Player.STARTED) {
				try {
					effectPlayer.stop();
				} catch (MediaException ignored) {
				}
			}
		} else {
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.deallocate();
				} catch (IllegalStateException ignored) {
				}
			}
		}
	}

	private void stopPlayer(int channel) {
		Player player = channel == 0 ? effectPlayer : currentPlayer;
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException ignored) {
			}
		}
	}

	public void playerUpdate(Player eventSource, String event, Object eventData) {
		int musicIndex = eventSource == currentPlayer ? 1 : 0;
		if (event == PlayerListener.END_OF_MEDIA) {
			eventSource.deallocate();
			if (musicIndex != 0) {
				musicReleased = true;
			} else {
				effectPlayer = null;
			}
		}
	}

	// =======================================================================
	// Game logic thread
	// =======================================================================
	public void run() {
		stepsPerFrame = 3;
		frameMillis = 19;
		long nextFrame = System.currentTimeMillis() + frameMillis * stepsPerFrame;
		initGame();
		resetToTitle();
		// Show intro splash for 3 seconds
		try {
			long startMillis = System.currentTimeMillis();
			while (System.currentTimeMillis() - startMillis < 3000) {
				frameIndex = (int) (System.currentTimeMillis() - startMillis) / 100 % 4;
				canvas.repaint();
			}
		} catch (Exception e) {
		}
		for (int index = 0; index < 4; index++) {
			frameImages[index] = null;
		}
		System.gc();
		started = true;
		while (true) {
			if (pauseRequested) {
				setPaused(true);
				pauseRequested = false;
				setSoftkeys(6);
				canvas.repaint();
			}
			if (helpRequested) {
				lastTickTime = 0;
				helpRequested = false;
				pausedBeforeHelp = paused;
				lastKey = 0;
				inputMode = 1;
				setSoftkeys(7);
				setPaused(true);
				canvas.repaint();
			}
			if (inputMode == 1) {
				int pressedBits = inputBits;
				inputBits = 0;
				if ((pressedBits & 2) != 0) {
					if (--helpScroll < 0) {
						helpScroll = 0;
					}
					canvas.repaint();
				} else if ((pressedBits & 64) != 0) {
					if (++helpScroll > strings.lines.length - (canvas.getHeight() / font.getHeight() - 1)) {
						helpScroll = strings.lines.length - (canvas.getHeight() / font.getHeight() - 1);
					}
					canvas.repaint();
				}
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}
			if (quitRequested) {
				animTime = 0;
				gameStarted = false;
				paused = false;
				quitRequested = false;
				titleRequested = true;
			}
			if (titleRequested) {
				resetToTitle();
				for (int index = 0; index < dirtyCells.length; index++) {
					dirtyCells[index] = true;
				}
				titleRequested = false;
			}
			if (startRequested) {
				startGame();
				setPaused(false);
				startRequested = false;
				setSoftkeys(5);
			}
			if (paused) {
				Thread.yield();
				continue;
			}
			if (blinkTimer <= 0) {
				// Runs up to stepsPerFrame steps, then leaves through one of the breaks below;
				// the outer while only repeats when no break is taken.
				while (true) {
					for (int index = 0; index < stepsPerFrame && blinkTimer <= 0; index++) {
						if (inGame) {
							if (!isGameRunning()) {
								inGame = false;
								if (isNewHighScore()) {
									blinkTimer = 3000;
								}
								gameStarted = false;
								setSoftkeys(8);
								saveIfHighScore();
							}
						} else if (isGameRunning()) {
							inGame = true;
						}
						if (blinkTimer > 0) {
							break;
						}
						if (scoresPending) {
							restoreScores();
						}
						updateSounds();
						runMainStep();
						runCommandQueue();
					}
					if (!gameStarted || inGame) {
						if (demoMode && !inGame && blinkTimer <= 0) {
							demoMode = false;
							stepsPerFrame = 3;
							frameMillis = 19;
							setSoftkeys(3);
							canvas.repaint();
							break;
						}
						if (blinkTimer <= 0) {
							writeByte(17516, 15);
							if (lastPlayerX != (memory[19720] & 0xFF) || lastPlayerY != (memory[19721] & 0xFF)) {
								playerAnimCount++;
								lastPlayerX = memory[19720] & 0xFF;
								lastPlayerY = memory[19721] & 0xFF;
							}
							canvas.repaint();
						}
						break;
					}
				}
			} else {
				// While the blink timer runs, game steps are skipped and it counts down one frame
				// length (frameMillis * stepsPerFrame ms).
				blinkTimer -= frameMillis * stepsPerFrame;
				canvas.repaint();
			}
			long now;
			do {
				Thread.yield();
            } while ((now = System.currentTimeMillis()) < nextFrame);
			nextFrame = now + frameMillis * stepsPerFrame;
		}
	}

	private boolean isGameRunning() {
		int stateId = memory[19968] & 0xFF;
		int stateValue = memory[19971] & 0xFF;
		return (stateId == 3 || stateValue >= 2) && memory[19988] != 0;
	}

	private int readHighScore() {
		int score = 0;
		// Three BCD bytes, read only when the marker byte matches the language
		int marker = strings.isLanguage("fr") ? 0x45 : 0x48;
		if (memory[17361] == marker) {
			for (int k = 2; k >= 0; k--) {
				score = score * 100 + ((memory[20104 + k] >> 4 & 0xF) * 10 + (memory[20104 + k] & 0xF));
			}
		}
		return score;
	}

    private int readLastScore() {
        int score = 0;
        int marker = strings.isLanguage("fr") ? 0x45 : 0x48;
        if (memory[17361] == marker) {
            for (int k = 2; k >= 0; k--) {
                score = score * 100 + ((memory[20096 + k] >> 4 & 0xF) * 10 + (memory[20096 + k] & 0xF));
            }
        }
        return score;
    }

	private void saveIfHighScore() {
		int stored = 0;
		if (scoresPending) {
			return;
		}
		for (int index = 3; index >= 0; index--) {
			// The four stored bytes settings[2..5] form a little-endian int, with settings[5]
			// most significant.
			stored = (stored << 8) + (settings[2 + index] & 0xFF);
		}
		if (stored > readHighScore()) {
			return;
		}
		int saved = readHighScore();
		for (int index = 0; index < 4; index++) {
			settings[2 + index] = (byte) (saved & 0xFF);
			saved >>= 8;
		}
		saveRecords();
	}

	private void restoreScores() {
		int marker = strings.isLanguage("fr") ? 0x45 : 0x48;
		if (memory[17361] != marker) {
			return;
		}
		scoresPending = false;
		int value = 0;
		for (int k = 3; k >= 0; k--) {
			value = (value << 8) + (settings[2 + k] & 0xFF);
		}
		if (value == 0) {
			return;
		}
		int rest = value;
        for (int j = 0; j < 3; j++) {
            memory[20104 + j] = (byte) ((rest % 10) + ((rest / 10 % 10) * 16));
            rest /= 100;
        }
		int remaining = value;
        for (int k = 0; k < 6; k++) {
            memory[17389 + k] = (byte) (remaining != 0 ? remaining % 10 : 0x40);
            remaining /= 10;
        }
        if (lastGameScore > 0) {
            int lastRest = lastGameScore;
            for (int k = 0; k < 3; k++) {
                memory[20096 + k] = (byte) ((lastRest % 10) + ((lastRest / 10 % 10) * 16));
                lastRest /= 100;
            }
            int lastRemaining = lastGameScore;
            for (int k = 0; k < 6; k++) {
                memory[17399 + k] = (byte) (lastRemaining != 0 ? lastRemaining % 10 : 0x40);
                lastRemaining /= 10;
            }
            lastGameScore = 0;
        }
	}

	private boolean isNewHighScore() {
		int value = 0;
		for (int index = 3; index >= 0; index--) {
			value = (value << 8) + (settings[2 + index] & 0xFF);
		}
		if (readHighScore() > value) {
			return true;
		}
		return false;
	}

	private void setPaused(boolean pause) {
		if (paused == pause) {
			return;
		}
		paused = pause;
		if (pause) {
			stopPlayer(0);
			stopPlayer(1);
			canvas.repaint();
		}
	}

	private void startGame() {
		if (!gameStarted) {
			gameStarted = true;
			startPending = true;
			demoMode = false;
			lastMusicBits = 0;
			stepsPerFrame = 3;
			frameMillis = 19;
		}
	}

	private void resetToTitle() {
		releasePlayer(0);
		releasePlayer(1);
		requestBoardReset();
		initBoard();
		scoresPending = true;
	}

	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("territory", true);
			try {
				store.setRecord(1, settings, 0, settings.length);
			} catch (InvalidRecordIDException e) {
                store.addRecord(settings, 0, settings.length);
            } finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
        }
	}

	private void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("territory", true);
			if (store.getNumRecords() > 0) {
				// Replaces the array with the stored record, so settings takes that record's
				// length, not 6.
				settings = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
        }
	}

	public void startApp() {
	}

	public void pauseApp() {
		if (paused) {
			return;
		}
		switch (getScreenState()) {
			// Case 3 falls through on purpose so it also sets paused after clearing the tick
			// time.
			case 3:
				lastTickTime = 0;
			case 4:
			case 8:
				paused = true;
				break;
			case 5:
				setPaused(true);
				setSoftkeys(6);
				break;
			default:
				break;
		}
	}

	public void destroyApp(boolean forced) {
	}

	// Writes emulated memory; writes into the video area mark the cell dirty
	private static void writeByte(int addr, int value) {
		int index = addr & 0xFFFF;
		if (index < 0x4000 || index >= 0x8000) {
			return;
		}
		if (index >= 0x4000 && index <= 0x47FF && (memory[index] & 0xFF) != (value & 0xFF)) {
			dirtyCells[index & 0x3FF] = true;
		}
		memory[index] = (byte) value;
	}

	private static int readWord(int addr) {
		return (memory[addr + 1] & 0xFF) << 8 | memory[addr] & 0xFF;
	}

	private static void writeWord(int addr, int value) {
		writeByte(addr, value);
		writeByte(addr + 1, value >> 8);
	}

	private static void addToAccumulator(int value) {
		int sum = accumulator + value;
		flags = ((sum & 0x100) != 0 ? 1 : 0) | (accumulator ^ sum ^ value) & 0x10;
		accumulator = sum;
	}

	private static void addWithCarry(int value) {
		// Like addToAccumulator, but it also adds the carry kept in bit 0 of flags.
		int sum = accumulator + value + (flags & 1);
		flags = ((sum & 0x100) != 0 ? 1 : 0) | (accumulator ^ sum ^ value) & 0x10;
		accumulator = sum;
	}

	private static void decimalAdjust() {
		// The table index joins the low accumulator byte with the carry (0x100), half carry
		// (0x200) and bit 1 of flags (0x400), so daaTable must hold all 2048 entries.
		int index = accumulator & 0xFF;
		if ((flags & 1) != 0) {
			index |= 0x100;
		}
		if ((flags & 0x10) != 0) {
			index |= 0x200;
		}
		if ((flags & 2) != 0) {
			index |= 0x400;
		}
		setAF(daaTable[index]);
	}

	private static void copyBytes(int dest, int src, int count) {
		if (dest >= 0x4800) {
			System.arraycopy(memory, src, memory, dest, count);
			return;
		}
		do {
			writeByte(dest, memory[src]);
			dest++;
			src++;
		} while (--count != 0);
	}

	private static void fillBytes(int dest, int value, int count) {
		for (; count > 0; count--) {
			writeByte(dest, value);
			dest++;
		}
	}

	private static void exchangeDEHL() {
		int savedC = getDE();
		setDE(getHL());
		setHL(savedC);
	}

	private static void swapBytes(int first, int second) {
		int tmp = memory[first] & 0xFF;
		writeByte(first, memory[second]);
		writeByte(second, tmp);
	}

	private static void readTableWord(int index, int value) {
		setHL(index);
		regB = value;
		setDE(readWord(getHL() + (regB * 2 & 0xFF)));
		exchangeDEHL();
	}

	private static void queueCommand(int loopValue, int counterLowValue) {
		regB = loopValue;
		regC = counterLowValue;
		pushCommand();
	}

	private static void requestBoardReset() {
		boardReady = 0;
	}

	private static void queueTimedTask() {
		setDE(0x4C90);
		regB = 16;
		while ((memory[getDE()] & 0xFF) != 0) {
			regE += 3;
			if ((--regB & 0xFF) == 0) {
				break;
			}
		}
		if ((regB & 0xFF) == 0) {
			return;
		}
		regB = 3;
		do {
			writeByte(getDE(), memory[getHL()]);
			incrementHL();
			regE++;
		} while ((--regB & 0xFF) != 0);
	}

	private static void pushCommand() {
		setHL(readWord(0x4C80));
		writeByte(getHL(), regB);
		regL++;
		writeByte(getHL(), regC);
		regL++;
		if ((regL & 0xFF) == 0) {
			regL = 0xC0;
		}
		writeWord(0x4C80, getHL());
	}

	private static void rebuildFrame() {
		copyBytes(0x5050, 0x4E8C, 0x10);
		memory[0x5045] = (byte) (memory[0x4ECC] != 0 ? memory[0x4ECF] & 0xFF : memory[0x4E9F] & 0xFF);
		memory[0x504A] = (byte) (memory[0x4EDC] != 0 ? memory[0x4EDF] & 0xFF : memory[0x4EAF] & 0xFF);
		memory[0x504F] = (byte) (memory[0x4EEC] != 0 ? memory[0x4EEF] & 0xFF : memory[0x4EBF] & 0xFF);
		copyBytes(0x4C22, 0x4C02, 0x1C);
		memory[0x4C22] = (byte) ((memory[0x4C22] & 0xFF) << 2 | (memory[0x4C22] & 0xFF) >> 6);
		memory[0x4C24] = (byte) ((memory[0x4C24] & 0xFF) << 2 | (memory[0x4C24] & 0xFF) >> 6);
		memory[0x4C26] = (byte) ((memory[0x4C26] & 0xFF) << 2 | (memory[0x4C26] & 0xFF) >> 6);
		memory[0x4C28] = (byte) ((memory[0x4C28] & 0xFF) << 2 | (memory[0x4C28] & 0xFF) >> 6);
		memory[0x4C2A] = (byte) ((memory[0x4C2A] & 0xFF) << 2 | (memory[0x4C2A] & 0xFF) >> 6);
		memory[0x4C2C] = (byte) ((memory[0x4C2C] & 0xFF) << 2 | (memory[0x4C2C] & 0xFF) >> 6);
		if ((memory[0x4DD1] & 0xFF) == 1) {
			regIX = 0x4C20 + ((memory[0x4DA4] & 0xFF) * 2 & 0xFF);
			swapBytes(0x4C24, regIX + 0);
			swapBytes(0x4C25, regIX + 1);
			swapBytes(0x4C34, regIX + 0x10);
			swapBytes(0x4C35, regIX + 0x11);
		}
		if (memory[0x4DA6] != 0) {
			swapBytes(0x4C22, 0x4C2A);
			swapBytes(0x4C23, 0x4C2B);
			swapBytes(0x4C32, 0x4C3A);
			swapBytes(0x4C33, 0x4C3B);
		}
		copyBytes(0x4FF2, 0x4C22, 0x0C);
		copyBytes(0x5062, 0x4C32, 0x0C);
		tickTaskClock();
		runTimedTasks();
		dispatchMainState();
		if (memory[0x4E00] != 0) {
			layoutBigPlayer();
			layoutSprites();
			applyStartRequest();
			updateBlink();
		}
		if ((memory[0x4E00] & 0xFF) == 1) {
			memory[0x4EAC] = 0;
			memory[0x4EBC] = 0;
		}
	}

	private static void tickTaskClock() {
		setHL(0x4C84);
		writeByte(getHL(), memory[getHL()] + 1);
		incrementHL();
		writeByte(getHL(), memory[getHL()] - 1);
		incrementHL();
		setDE(0x0219);
		setBC(0x0401);
		do {
			writeByte(getHL(), memory[getHL()] + 1);
			accumulator = memory[getHL()] & 0xFF;
			accumulator &= 0x0F;
			exchangeDEHL();
			if ((accumulator & 0xFF) != (memory[getHL()] & 0xFF)) {
				break;
			}
			regC++;
			accumulator = memory[getDE()] & 0xFF;
			accumulator += 0x10;
			accumulator &= 0xF0;
			writeByte(getDE(), accumulator);
			incrementHL();
			if ((accumulator & 0xFF) != (memory[getHL()] & 0xFF)) {
				break;
			}
			regC++;
			exchangeDEHL();
			writeByte(getHL(), 0);
			incrementHL();
			incrementDE();
		} while ((--regB & 0xFF) != 0);
		memory[0x4C8A] = (byte) regC;
		memory[0x4C8B] = (byte) (memory[0x4C8B] * 5 + 1);
		memory[0x4C8C] = (byte) (memory[0x4C8C] * 13 + 1);
	}

	// Counts down the 16 timed task slots and runs each task whose timer expires
	private static void runTimedTasks() {
		setHL(0x4C90);
		regC = memory[0x4C8A] & 0xFF;
		regB = 16;
		do {
			accumulator = memory[getHL()] & 0xFF;
			if ((accumulator & 0xFF) != 0) {
				accumulator &= 0xC0;
				accumulator >>= 6;
				if ((accumulator & 0xFF) < (regC & 0xFF)) {
					writeByte(getHL(), memory[getHL()] - 1);
					accumulator = memory[getHL()] & 0xFF;
					accumulator &= 0x3F;
					if ((accumulator & 0xFF) == 0) {
						writeByte(getHL(), accumulator);
						int savedB = getBC();
						int savedD = getHL();
						regL++;
						accumulator = memory[getHL()] & 0xFF;
						regL++;
						regB = memory[getHL()] & 0xFF;
						switch (accumulator) {
							case 0:
								advancePlayStep();
								break;
							case 1:
								advanceStartStep();
								break;
							case 2:
								advanceAttractStep();
								break;
							case 3:
								advanceEatenGhost();
								break;
							case 4:
								removeBonus();
								break;
							case 5:
								eraseBonusPoints();
								break;
							case 6:
								queueCommand(28, 134);
								break;
							case 7:
								advanceIntermission1();
								break;
							case 8:
								advanceIntermission2();
								break;
							case 9:
								advanceIntermission3();
								break;
							default:
								break;
						}
						setBC(savedB);
						setHL(savedD);
					}
				}
			}
			regL += 3;
		} while ((--regB & 0xFF) != 0);
	}

	private static void applyStartRequest() {
		if(!startPending){
            return;
        }
        startPending = false;
        memory[0x4E6E] = 1;
        animTime = 0;
        memory[0x4E9C] |= 2;
        memory[0x4E69] = 0;
	}

	private static void updateBlink() {
		memory[0x4DCE]++;
		if (memory[0x4E00] != 3 && (memory[0x4E03] & 0xFF) < 2 || (memory[0x4DCE] & 0xFF & 0x10) == 0) {
			writeByte(0x43D8, 'P');
			writeByte(0x43D9, 'U');
			writeByte(0x43DA, '1');
		} else {
			fillBytes(0x43D8, 0x40, 3);
		}
	}

	private static void layoutBigPlayer() {
		if ((memory[0x4E06] & 0xFF) < 5) {
			return;
		}
		regL = memory[0x4D08] & 0xFF;
		regH = memory[0x4D09] & 0xFF;
		regB = 8;
		regC = 16;
		int cx = regL;
		memory[0x4D06] = (byte) cx;
		memory[0x4DD2] = (byte) cx;
		int leftX = cx - regC;
		memory[0x4D02] = (byte) leftX;
		memory[0x4D04] = (byte) leftX;
		int topY = regH + regB;
		memory[0x4D03] = (byte) topY;
		memory[0x4D07] = (byte) topY;
		int bottomY = topY - regC;
		memory[0x4D05] = (byte) bottomY;
		memory[0x4DD3] = (byte) bottomY;
	}

	private static void dispatchMainState() {
		switch (memory[0x4E00] & 0xFF) {
			case 0:
				initTitleScreen();
				break;
			case 1:
				runAttract();
				break;
			case 2:
				updateGameStart();
				break;
			case 3:
				updatePlaying();
				break;
			default:
				break;
		}
	}

	private static void initTitleScreen() {
		if ((memory[0x4E01] & 0xFF) != 0) {
			return;
		}
		queueCommand(0, 0);
		queueCommand(6, 0);
		queueCommand(1, 0);
		queueCommand(20, 0);
		queueCommand(24, 0);
		queueCommand(4, 0);
		queueCommand(30, 0);
		queueCommand(7, 0);
		memory[0x4E01] = (byte) (memory[0x4E01] + 1);
	}

    private static void runAttract() {
        if (memory[20078] != 0) {
            memory[19972] = 0;
            memory[19970] = 0;
            memory[19968] = (byte) (memory[19968] + 1);
            return;
        }
        // memory[19970] is the attract-sequence step. Most cases finish by calling
        // advanceAttractStep, so the even steps 2 to 28 each run once and land on the odd value
        // that follows. Odd values other than 31, 33 and 35 fall to default and do nothing, which
        // leaves the sequence stuck until something else rewrites the step.
        switch (memory[19970] & 0xff) {
            case 0:
                queueCommand(0, 1);
                queueCommand(1, 0);
                queueCommand(4, 0);
                queueCommand(30, 0);
                animTime = 10000L;
                lastTickTime = System.currentTimeMillis();
                // The jump to 36 skips straight to the timed wait; the steps from 2 onward are
                // reached only after that wait resets the step to 0 and showAttractText advances
                // it to 1.
                memory[19970] = 36;
                break;
            case 2:
                setHL(17156);
                accumulator = 1;
                drawGhostPicture();
                regC = 12;
                showAttractText();
                break;
            case 4:
                regC = 20;
                showAttractLine();
                break;
            case 6:
                regC = 13;
                showAttractLine();
                break;
            case 8:
                setHL(17159);
                accumulator = 3;
                drawGhostPicture();
                regC = 12;
                showAttractText();
                break;
            case 10:
                regC = 22;
                showAttractLine();
                break;
            case 12:
                regC = 15;
                showAttractLine();
                break;
            case 14:
                setHL(17162);
                accumulator = 5;
                drawGhostPicture();
                regC = 12;
                showAttractText();
                break;
            case 16:
                regC = 51;
                showAttractLine();
                break;
            case 18:
                regC = 47;
                showAttractLine();
                break;
            case 20:
                setHL(17165);
                accumulator = 7;
                drawGhostPicture();
                regC = 12;
                showAttractText();
                break;
            case 22:
                regC = 53;
                showAttractLine();
                break;
            case 24:
                regC = 49;
                showAttractText();
                break;
            case 26:
                queueCommand(28, 17);
                regC = 18;
                showAttractText();
                break;
            case 28:
                regC = 19;
                showAttractText();
                initRound();
                memory[19972] = (byte) (memory[19972] - 1);
                queueCommand(17, 0);
                queueCommand(5, 1);
                queueCommand(16, 20);
                queueCommand(4, 1);
                memory[19988] = 1;
                memory[20080] = 0;
                memory[19989] = 0;
                writeByte(17202, 20);
                fillSideColumns();
                break;
            case 30:
                setHL(19872);
                regB = 33;
                accumulator = memory[19770] & 0xff;
                advanceIfMatched();
                break;
            case 31:
                setHL(19873);
                regB = 32;
                accumulator = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 32:
                setHL(19874);
                regB = 34;
                accumulator = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 33:
                setHL(19875);
                regB = 36;
                accumulator = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 34:
                if (((memory[19920] & 0xff) + (memory[19921] & 0xff) & 0xff) == 6) {
                    advanceAttractStep();
                    break;
                }
                runDemoFrame();
                break;
            case 35:
                updatePlaying();
                break;
            case 36:
                // Wait until the timer runs out, then restart the sequence
                if (animTime <= 0L) {
                    regC = 12;
                    memory[19970] = 0;
                    showAttractText();
                }
                if (lastTickTime != 0L) {
                    animTime -= System.currentTimeMillis() - lastTickTime;
                }
                lastTickTime = System.currentTimeMillis();
                canvas.repaint();
                break;
            default:
                break;
        }
    }

    private static void fillSideColumns() {
        regB = 28;
        regIX = 16448;
        do {
            writeByte(regIX + 17, 252);
            writeByte(regIX + 19, 252);
            regIX += 32;
        } while (--regB != 0);
    }

    private static void advanceIfMatched() {
        // Only the low 8 bits are compared on both sides. On a match, a 1 is written at the
        // address that was set in HL before this call.
        if ((accumulator & 0xff) == (regB & 0xff)) {
            writeByte(getHL(), 1);
            advanceAttractStep();
            return;
        }
        runDemoFrame();
    }

    private static void runDemoFrame() {
        stepActors();
        stepActors();
        toggleAnimationBit();
        blinkPowerPellets();
        colorReturningGhosts();
        applyPendingReversal();
        reverseBlinkyIfPending();
        reversePinkyIfPending();
        reverseInkyIfPending();
        reverseClydeIfPending();
    }

    private static void showAttractText() {
        regB = 28;
        pushCommand();
        setHL(1419);
        queueTimedTask();
        advanceAttractStep();
    }

    private static void advanceAttractStep() {
        memory[19970] = (byte) (memory[19970] + 1);
    }

    private static void showAttractLine() {
        regB = 28;
        pushCommand();
        setHL(1438);
        queueTimedTask();
        advanceAttractStep();
    }

    private static void applyPendingReversal() {
        if ((memory[19893] & 0xff) == 0) {
            return;
        }
        memory[19893] = 0;
        // Flipping bit 1 turns the direction around
        memory[19772] = (byte) (memory[19760] ^ 2);
        readTableWord(13055, memory[19772] & 0xff);
        memory[19750] = (byte) regL;
        memory[19751] = (byte) regH;
    }

    /**
     * This draws a 3x2 block of tiles starting at D: 177/179/181 in one row and 176/178/180 in the
     * row 32 bytes before it, since +30 follows two increments. It then moves 1024 bytes on, into
     * the matching attribute area, and fills the same six cells with accumulator while walking
     * backwards. regL is changed directly here, so incrementing it must not carry into regH.
     */
    private static void drawGhostPicture() {
        writeByte(getHL(), 177);
        regL++;
        writeByte(getHL(), 179);
        regL++;
        writeByte(getHL(), 181);
        setHL(getHL() + 30);
        writeByte(getHL(), 176);
        regL++;
        writeByte(getHL(), 178);
        regL++;
        writeByte(getHL(), 180);
        setHL(getHL() + 1024);
        writeByte(getHL(), accumulator);
        regL--;
        writeByte(getHL(), accumulator);
        regL--;
        writeByte(getHL(), accumulator);
        setHL(getHL() - 30);
        writeByte(getHL(), accumulator);
        regL--;
        writeByte(getHL(), accumulator);
        regL--;
        writeByte(getHL(), accumulator);
    }

    private static void updateGameStart() {
        if ((memory[19971] & 0xff) == 0) {
            beginStart();
        } else if ((memory[19971] & 0xff) == 1) {
            prepareNewGame();
        } else if ((memory[19971] & 0xff) == 2) {
            setupPlayfield();
        } else if ((memory[19971] & 0xff) == 4) {
            finishStart();
        }
    }

    private static void beginStart() {
        queueCommand(0, 1);
        queueCommand(1, 0);
        queueCommand(30, 0);
        memory[19971] = (byte) (memory[19971] + 1);
        memory[19926] = 1;
    }

    private static void prepareNewGame() {
        regB = 8;
        drawText();
        memory[20080] = 0;
        memory[20078] = 0;
        memory[19971] = (byte) (memory[19971] + 1);
        memory[19926] = 0;
        memory[20172] = 1;
        memory[20188] = 1;
    }

    private static void setupPlayfield() {
        queueCommand(0, 1);
        queueCommand(1, 1);
        queueCommand(2, 0);
        queueCommand(18, 0);
        queueCommand(3, 0);
        queueCommand(28, 3);
        queueCommand(28, 6);
        queueCommand(24, 0);
        queueCommand(27, 0);
        memory[19987] = 0;
        memory[19988] = memory[20079];
        memory[19989] = memory[20079];
        queueCommand(26, 0);
        setHL(1696);
        queueTimedTask();
        advanceStartStep();
    }

    private static void advanceStartStep() {
        memory[19971] = (byte) (memory[19971] + 1);
    }

    private static void finishStart() {
        memory[19989] = (byte) (memory[19989] - 1);
        drawLives();
        memory[19971] = 0;
        memory[19970] = 0;
        memory[19972] = 0;
        memory[19968] = (byte) (memory[19968] + 1);
    }

    private static void updatePlaying() {
        int step = memory[19972] & 0xff;
        if (step == 0) {
            initRound();
        } else if (step == 1) {
            beginRound();
        } else if (step == 3) {
            playFrame();
        } else if (step == 4) {
            enterDeathSequence();
        } else if (step == 6) {
            checkGameOver();
        } else if (step == 8) {
            returnToAttract();
        } else if (step == 9) {
            resetRound();
        } else if (step == 11) {
            resumePlay();
        } else if (step == 12) {
            beginLevelEnd();
        } else if (step == 14) {
            flashMazeOn();
        } else if (step == 16) {
            flashMazeOff();
        } else if (step == 18) {
            flashMazeOn();
        } else if (step == 20) {
            flashMazeOff();
        } else if (step == 22) {
            flashMazeOn();
        } else if (step == 24) {
            flashMazeOff();
        } else if (step == 26) {
            flashMazeOn();
        } else if (step == 28) {
            flashMazeOff();
        } else if (step == 30) {
            prepareNextLevel();
        } else if (step == 32) {
            checkIntermission();
        } else if (step == 34) {
            startNextLevel();
        } else if (step == 35) {
            resetRound();
        } else if (step == 37) {
            resumePlay();
        }
    }

    private static void loadLevelSettings() {
        // A regB of 0 means "use the current level": the index is then read through the
        // level pointer stored at memory[19978]/[19979].
        int levelIndex = Pacman.regB;
        if ((levelIndex & 0xff) == 0) {
            regL = memory[19978] & 0xff;
            regH = memory[19979] & 0xff;
            levelIndex = memory[getHL()] & 0xff;
        }
        // Each level entry holds six table indices
        regIX = 1942 + (levelIndex * 6 & 0xff);
        setHL(13071 + ((memory[regIX + 0] & 0xff) * 42 & 0xff));
        loadSpeedPatterns();
        memory[19888] = memory[regIX + 1];
        setHL(2115 + ((memory[regIX + 2] & 0xff) * 3 & 0xff));
        copyReleaseLimits();
        regIY = 2127 + ((memory[regIX + 3] & 0xff) * 2 & 0xff);
        memory[19899] = memory[regIY + 0];
        memory[19900] = memory[regIY + 1];
        regIY = 2145 + ((memory[regIX + 4] & 0xff) * 2 & 0xff);
        memory[19901] = memory[regIY + 0];
        memory[19902] = memory[regIY + 1];
        regIY = 2163 + ((memory[regIX + 5] & 0xff) * 2 & 0xff);
        memory[19861] = memory[regIY + 0];
        memory[19862] = memory[regIY + 1];
        drawLevelIcons();
    }

    private static void loadSpeedPatterns() {
        int source = getHL();
        for (int i = 0; i < 4; i++) {
            // Each pattern is assembled from four bytes in the order 2,3,0,1, going from least to
            // most significant. The first four patterns are loaded one each; the next three are
            // repeated into slots 7 to 15.
            speedPatterns[i] = (memory[source + 2] & 0xff) + ((memory[source + 3] & 0xff) << 8) + ((memory[source + 0] & 0xff) << 16)
                    + ((memory[source + 1] & 0xff) << 24);
            source += 4;
        }
        for (int i = 0; i < 3; i++) {
            speedPatterns[4 + i] = (memory[source + 2] & 0xff) + ((memory[source + 3] & 0xff) << 8) + ((memory[source + 0] & 0xff) << 16)
                    + ((memory[source + 1] & 0xff) << 24);
            speedPatterns[7 + i] = speedPatterns[4 + i];
            speedPatterns[10 + i] = speedPatterns[4 + i];
            speedPatterns[13 + i] = speedPatterns[4 + i];
            source += 4;
        }
        for (int i = 0; i < 14; i++) {
            memory[19846 + i] = memory[source + i];
        }
    }

    private static void copyReleaseLimits() {
        copyBytes(19896, getHL(), 3);
    }

    private static void initRound() {
        fillBytes(19977, 0, 11);
        resetDots();
        memory[19978] = memory[20083];
        memory[19979] = memory[20084];
        copyBytes(20024, 19978, 46);
        advancePlayStep();
    }

    private static void advancePlayStep() {
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void beginRound() {
        if ((memory[19968] & 0xff) == 1) {
            memory[19972] = 9;
            return;
        }
        queueCommand(17, 0);
        queueCommand(28, 131);
        queueCommand(4, 0);
        queueCommand(5, 0);
        queueCommand(16, 0);
        queueCommand(26, 0);
        setHL(2232);
        queueTimedTask();
        setHL(2236);
        queueTimedTask();
        advancePlayStep();
    }

    private static void playFrame() {
        // 244 is the value checked in memory[19982] here to end the level. It drops to one step a
        // frame and moves to step 12, where the level end begins.
        if ((memory[19982] & 0xff) == 244) {
            levelCleared = true;
            stepsPerFrame = 1;
            memory[19972] = 12;
            return;
        }
        stepActors();
        stepActors();
        releaseGhostIfIdle();
        moveGhostsInHouse();
        toggleAnimationBit();
        spawnBonus();
        updateFrightenedGhosts();
        colorReturningGhosts();
        blinkPowerPellets();
        updateScatterChase();
        updateSiren();
    }

    private static void enterDeathSequence() {
        memory[19986] = 1;
        saveDots();
        memory[19972] = (byte) (memory[19972] + 1);
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void checkGameOver() {
        if (memory[19988] != 0) {
            jumpToRoundStart();
            return;
        }
        queueCommand(28, 5);
        setHL(2393);
        queueTimedTask();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void jumpToRoundStart() {
        memory[19972] = 9;
    }

    private static void returnToAttract() {
        memory[19970] = 0;
        memory[19972] = 0;
        memory[20080] = 0;
        memory[19977] = 0;
        memory[19968] = 1;
        // Demo mode is turned on only when no game was started.
        if (!gameStarted) {
            demoMode = true;
        }
    }

    private static void resetRound() {
        queueCommand(0, 1);
        queueCommand(1, 1);
        queueCommand(2, 0);
        queueCommand(17, 0);
        queueCommand(19, 0);
        queueCommand(3, 0);
        queueCommand(4, 0);
        queueCommand(5, 0);
        queueCommand(16, 0);
        queueCommand(26, 0);
        queueCommand(28, 6);
        if (memory[19968] != 3) {
            queueCommand(28, 5);
            queueCommand(29, 0);
        }
        setHL(2487);
        queueTimedTask();
        if (memory[19968] != 1) {
            setHL(2497);
            queueTimedTask();
        }
        advancePlayStep();
    }

    private static void resumePlay() {
        memory[19972] = 3;
    }

    private static void beginLevelEnd() {
        setHL(2521);
        queueTimedTask();
        memory[19972] = (byte) (memory[19972] + 1);
        memory[20140] = 0;
        memory[20156] = 0;
    }

    private static void flashMazeOn() {
        regC = 2;
        drawMazeFlash();
    }

    private static void drawMazeFlash() {
        regB = 1;
        pushCommand();
        setHL(2544);
        queueTimedTask();
        setHL(0);
        setGhostPositions();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void flashMazeOff() {
        regC = 0;
        drawMazeFlash();
    }

    private static void prepareNextLevel() {
        queueCommand(0, 1);
        queueCommand(6, 0);
        queueCommand(17, 0);
        queueCommand(19, 0);
        queueCommand(4, 1);
        queueCommand(5, 1);
        queueCommand(16, 19);
        setHL(2596);
        queueTimedTask();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void checkIntermission() {
        memory[19982] = -11;
        memory[20140] = 0;
        memory[20156] = 0;
        memory[20172] = 2;
        memory[20188] = 2;
        int level = memory[19987] & 0xff;
        if (level > 20) {
            level = 20;
        }
        if (level == 0) {
            skipIntermission();
        } else if (level == 1) {
            stepsPerFrame = 3;
            frameMillis = 17;
            runIntermission1();
        } else if (level == 2) {
            skipIntermission();
        } else if (level == 3) {
            skipIntermission();
        } else if (level == 4) {
            stepsPerFrame = 3;
            frameMillis = 22;
            runIntermission2();
        } else if (level == 5) {
            skipIntermission();
        } else if (level == 6) {
            skipIntermission();
        } else if (level == 7) {
            skipIntermission();
        } else if (level == 8) {
            stepsPerFrame = 3;
            frameMillis = 22;
            runIntermission3();
        } else if (level == 9) {
            skipIntermission();
        } else if (level == 10) {
            skipIntermission();
        } else if (level == 11) {
            skipIntermission();
        } else if (level == 12) {
            stepsPerFrame = 3;
            frameMillis = 22;
            runIntermission3();
        } else if (level == 13) {
            skipIntermission();
        } else if (level == 14) {
            skipIntermission();
        } else if (level == 15) {
            skipIntermission();
        } else if (level == 16) {
            stepsPerFrame = 3;
            frameMillis = 22;
            runIntermission3();
        } else if (level == 17) {
            skipIntermission();
        } else if (level == 18) {
            skipIntermission();
        } else if (level == 19) {
            skipIntermission();
        } else if (level == 20) {
            skipIntermission();
        }
    }

    private static void skipIntermission() {
        memory[19972] = (byte) (memory[19972] + 2);
        memory[20172] = 0;
        memory[20188] = 0;
    }

    private static void startNextLevel() {
        memory[20172] = 0;
        memory[20188] = 0;
        fillBytes(19980, 0, 7);
        resetDots();
        memory[19972] = (byte) (memory[19972] + 1);
        memory[19987] = (byte) (memory[19987] + 1);
        regL = memory[19978] & 0xff;
        regH = memory[19979] & 0xff;
        // The table pointer stops advancing once it reaches entry 20
        if ((memory[getHL()] & 0xff) != 20) {
            incrementHL();
            memory[19978] = (byte) regL;
            memory[19979] = (byte) regH;
        }
    }

    private static void updateFrightenedGhosts() {
        if (memory[19876] != 0) {
            return;
        }
        if ((memory[19876] & 0xff) == (memory[19912] & 0xff)) {
            writeByte(19912, 14);
            regL = memory[19915] & 0xff;
            regH = memory[19916] & 0xff;
            // A result of getHL() < 256 means the 16-bit value read from 19915/19916 has a
            // high byte of 0. While that holds, each ghost flagged in 19879 to 19882 alternates
            // between colours 17 and 18.
            if (memory[19878] != 0 && getHL() < 256) {
                memory[20140] = (byte) (memory[20140] | 0x80);
                if ((memory[19467] & 0xff) == 9) {
                    memory[20140] = (byte) (memory[20140] & ~0x80);
                }
                memory[19467] = 9;
            }
            if (memory[19879] != 0) {
                regL = memory[19915] & 0xff;
                regH = memory[19916] & 0xff;
                if (getHL() < 256) {
                    if ((memory[19459] & 0xff) != 17) {
                        writeByte(19459, 17);
                    } else {
                        writeByte(19459, 18);
                    }
                }
            } else {
                writeByte(19459, 1);
            }
            if (memory[19880] != 0) {
                regL = memory[19915] & 0xff;
                regH = memory[19916] & 0xff;
                if (getHL() < 256) {
                    if ((memory[19461] & 0xff) != 17) {
                        writeByte(19461, 17);
                    } else {
                        writeByte(19461, 18);
                    }
                }
            } else {
                writeByte(19461, 3);
            }
            if (memory[19881] != 0) {
                regL = memory[19915] & 0xff;
                regH = memory[19916] & 0xff;
                if (getHL() < 256) {
                    if ((memory[19463] & 0xff) != 17) {
                        writeByte(19463, 17);
                    } else {
                        writeByte(19463, 18);
                    }
                }
            } else {
                writeByte(19463, 5);
            }
            if (memory[19882] != 0) {
                regL = memory[19915] & 0xff;
                regH = memory[19916] & 0xff;
                if (getHL() < 256) {
                    if ((memory[19465] & 0xff) != 17) {
                        writeByte(19465, 17);
                    } else {
                        writeByte(19465, 18);
                    }
                }
            } else {
                writeByte(19465, 7);
            }
        }
        writeByte(19912, memory[19912] - 1);
    }

    private static void colorReturningGhosts() {
        regB = 25;
        if ((memory[19970] & 0xff) == 34) {
            regB = 0;
        }
        regIX = 19456;
        if (memory[19884] != 0) {
            writeByte(regIX + 3, regB);
        }
        if (memory[19885] != 0) {
            writeByte(regIX + 5, regB);
        }
        if (memory[19886] != 0) {
            writeByte(regIX + 7, regB);
        }
        if (memory[19887] != 0) {
            writeByte(regIX + 9, regB);
        }
    }

    private static void blinkPowerPellets() {
        // Toggle the tiles every tenth call
        memory[19919] = (byte) (memory[19919] + 1);
        if (memory[19919] != 10) {
            return;
        }
        memory[19919] = 0;
        if ((memory[19972] & 0xff) == 3) {
            int value = 16;
            if (value == (memory[17508] & 0xff)) {
                value = 0;
            }
            writeByte(17508, value);
            writeByte(17528, value);
            writeByte(18308, value);
            writeByte(18328, value);
            return;
        }
        int value = 16;
        if (value == (memory[18226] & 0xff)) {
            value = 0;
        }
        writeByte(18226, value);
        writeByte(18040, value);
    }

    private static void moveGhostsInHouse() {
        if (memory[19876] != 0) {
            return;
        }
        // Rotate the speed pattern left; move only when the low bit is set
        memory[19860] = (byte) ((memory[19860] & 0xff) << 1 | (memory[19860] & 0xff) >> 7);
        if ((memory[19860] & 0xff & 1) == 0) {
            return;
        }
        if ((memory[19872] & 0xff) == 0) {
            regIX = 13061;
            regIY = 19712;
            addVector();
            memory[19712] = (byte) regL;
            memory[19713] = (byte) regH;
            memory[19752] = 3;
            memory[19756] = 3;
            if ((memory[19712] & 0xff) == 100) {
                memory[19722] = 44;
                memory[19723] = 46;
                memory[19732] = 0;
                memory[19733] = 1;
                memory[19742] = 0;
                memory[19743] = 1;
                memory[19752] = 2;
                memory[19756] = 2;
                memory[19872] = 1;
            }
        }
        if (memory[19873] != 1) {
            if ((memory[19873] & 0xff) == 0) {
                accumulator = memory[19714] & 0xff;
                if ((accumulator & 0xff) == 120) {
                    reversePinky();
                }
                if ((accumulator & 0xff) == 128) {
                    reversePinky();
                }
                memory[19753] = memory[19757];
                regIX = 19744;
                regIY = 19714;
                addVector();
                memory[19714] = (byte) regL;
                memory[19715] = (byte) regH;
            } else {
                regIX = 13061;
                regIY = 19714;
                addVector();
                memory[19714] = (byte) regL;
                memory[19715] = (byte) regH;
                memory[19757] = 3;
                memory[19753] = 3;
                if ((memory[19714] & 0xff) == 100) {
                    memory[19724] = 44;
                    memory[19725] = 46;
                    memory[19734] = 0;
                    memory[19735] = 1;
                    memory[19744] = 0;
                    memory[19745] = 1;
                    memory[19753] = 2;
                    memory[19757] = 2;
                    memory[19873] = 1;
                }
            }
        }
        if (memory[19874] != 1) {
            if ((memory[19874] & 0xff) == 0) {
                accumulator = memory[19716] & 0xff;
                if ((accumulator & 0xff) == 120) {
                    reverseInky();
                }
                if ((accumulator & 0xff) == 128) {
                    reverseInky();
                }
                memory[19754] = memory[19758];
                regIX = 19746;
                regIY = 19716;
                addVector();
                memory[19716] = (byte) regL;
                memory[19717] = (byte) regH;
            } else if ((memory[19874] & 0xff) == 3) {
                regIX = 13055;
                regIY = 19716;
                addVector();
                memory[19716] = (byte) regL;
                memory[19717] = (byte) regH;
                memory[19754] = 0;
                memory[19758] = 0;
                if ((memory[19717] & 0xff) == 128) {
                    memory[19874] = 2;
                }
            } else {
                regIX = 13061;
                regIY = 19716;
                addVector();
                memory[19716] = (byte) regL;
                memory[19717] = (byte) regH;
                memory[19754] = 3;
                memory[19758] = 3;
                if ((memory[19716] & 0xff) == 100) {
                    memory[19726] = 44;
                    memory[19727] = 46;
                    memory[19736] = 0;
                    memory[19737] = 1;
                    memory[19746] = 0;
                    memory[19747] = 1;
                    memory[19754] = 2;
                    memory[19758] = 2;
                    memory[19874] = 1;
                }
            }
        }
        if (memory[19875] != 1) {
            if ((memory[19875] & 0xff) == 0) {
                accumulator = memory[19718] & 0xff;
                if ((accumulator & 0xff) == 120) {
                    reverseClyde();
                }
                if ((accumulator & 0xff) == 128) {
                    reverseClyde();
                }
                memory[19755] = memory[19759];
                regIX = 19748;
                regIY = 19718;
                addVector();
                memory[19718] = (byte) regL;
                memory[19719] = (byte) regH;
            } else if ((memory[19875] & 0xff) == 3) {
                regIX = 13059;
                regIY = 19718;
                addVector();
                memory[19718] = (byte) regL;
                memory[19719] = (byte) regH;
                memory[19755] = 2;
                memory[19759] = 2;
                if ((memory[19719] & 0xff) == 128) {
                    memory[19875] = 2;
                }
            } else {
                regIX = 13061;
                regIY = 19718;
                addVector();
                memory[19718] = (byte) regL;
                memory[19719] = (byte) regH;
                memory[19755] = 3;
                memory[19759] = 3;
                if ((memory[19718] & 0xff) == 100) {
                    memory[19728] = 44;
                    memory[19729] = 46;
                    memory[19738] = 0;
                    memory[19739] = 1;
                    memory[19748] = 0;
                    memory[19749] = 1;
                    memory[19755] = 2;
                    memory[19759] = 2;
                    memory[19875] = 1;
                }
            }
        }
    }

    /*
	 *  Timer: every 8 ticks toggles the animation bit
	 */    
    private static void toggleAnimationBit() {
        int t;

        t = memory[19908] + 1;
        memory[19908] = (byte) t;

        if (t != 8) {
            return;
        }

        memory[19908] = 0;
        memory[19904] = (byte) (memory[19904] ^ 1);
    }

    /*
	 *  Switches between scatter and chase at the level's tick counts
	 */
    private static void updateScatterChase() {
        if (memory[19878] != 0) {
        	return;
        }
        
        if ((memory[19905] & 0xff) == 7) {
        	return;
        }

        // The pair is copied into regL/regH before the counter call and written back right
        // after it. Moving either side of the call would lose the update.
        regL = memory[19906] & 0xff;
        regH = memory[19907] & 0xff;

        incrementHL();

        memory[19906] = (byte) regL;
        memory[19907] = (byte) regH;
        accumulator = (memory[19905] & 0xff) * 2;
        
        regIX = 19846 + (accumulator & 0xff);
        regE = memory[regIX + 0] & 0xff;
        regD = memory[regIX + 1] & 0xff;

        if (getHL() != getDE()) {
            return;
        }

        memory[19905] = (byte) (memory[19905] + 1);

        memory[19889] = 1;

        memory[19890] = 1;

        memory[19891] = 1;

        memory[19892] = 1;
    }

    /*
	 *  Sets the siren level from the dot count
	 */
    private static void updateSiren() {
        if (memory[19877] != 0) {
            memory[20140] = 0;

            return;
        }

        if ((memory[19982] & 0xff) >= 228) {
            memory[20140] = (byte) ((memory[20140] & 0xe0) | 16);
        } else if ((memory[19982] & 0xff) >= 212) {
            memory[20140] = (byte) ((memory[20140] & 0xe0) | 8);
        } else if ((memory[19982] & 0xff) >= 180) {
            memory[20140] = (byte) ((memory[20140] & 0xe0) | 4);
        } else if ((memory[19982] & 0xff) >= 116) {
            memory[20140] = (byte) ((memory[20140] & 0xe0) | 2);
        } else {
            memory[20140] = (byte) ((memory[20140] & 0xe0) | 1);
        }
    }


    /*
	 *  Puts the bonus item out at 70 and 170 dots
	 */
    private static void spawnBonus() {
        if (memory[19877] != 0) {
        	return;
        }

        if (memory[19924] != 0) {
            return;
        }

        /* Each of the two trigger counts fires only once */
        if (memory[19982] == 70) {
            if (memory[19980] != 0) {
                return;
            }

            memory[19980] = (byte) (memory[19980] + 1);
        } else if ((memory[19982] & 0xff) == 170) {
            if (memory[19981] != 0) {
                return;
            }

            memory[19981] = (byte) (memory[19981] + 1);
        } else {
            return;
        }

        memory[19922] = (byte) 148;
        memory[19923] = (byte) 128;
        int base = 3837;
        int index;

        index = memory[19987] & 0xff;

        if (index >= 20) {
            index = 20;
        }

        base += index * 3;
        memory[19468] = memory[base];
        base++;
        memory[19469] = memory[base];
        base++;
        memory[19924] = memory[base];

        setHL(3833);
        queueTimedTask();
    }

    /*
	 *  Run a game frame
	 */
    private static void runMainStep() {
        // Only the low byte of `boardReady` decides the branch. A value of 256 therefore takes the
        // reset path.
        if ((boardReady & 0xff) != 0) {
            rebuildFrame();
        } else {
            resetBoard();
        }
    }

    private static void removeBonus() {
        memory[19924] = 0;

        clearBonusPosition();
    }

    private static void clearBonusPosition() {
        memory[19922] = 0;
        memory[19923] = 0;
    }

    /*
	 *  Erases the bonus points text
	 */
    private static void eraseBonusPoints() {
        queueCommand(28, 155);

        if ((memory[19968] & 0xff) == 1) {
            return;
        }

        queueCommand(28, 162);
    }

    /*
	 *  Main game update
	 */
    private static void stepActors() {
        runDeathAnimation();
        if (memory[19877] != 0) {
            return;
        }
        startEyesPath();
        moveBlinkyEyes();
        movePinkyEyes();
        moveInkyEyes();
        moveClydeEyes();
        // A non-zero 19876 after the path updates hands control to the eaten-ghost handler. The
        // rest of the frame is skipped.
        if (memory[19876] != 0) {
            handleEatenGhost();
            return;
        }

        findGhostOnPlayerTile(); 
        findGhostNearPlayer();
       

        // findGhostNearPlayer may set 19876, so it is checked again before any actor moves.
        if (memory[19876] != 0) {
            return;
        }

        updatePacman();
        updateBlinky();
        updatePinky();
        updateInky();
        updateClyde();       

        // The end of the frightened time and the three release checks run only when 19972 equals 3.
        if (memory[19972] != 3) {
            return;
        }

        endFrightenedTime();
        checkPinkyRelease();
        checkInkyRelease();
        checkClydeRelease();
    }

    /*
	 *  Starts the eyes of an eaten ghost on their way home
	 */
    private static void startEyesPath() {
        int slot;

        slot = memory[19883] & 0xff;
        if (slot == 0) {
            return;
        }

        slot--;

        if (slot == 0) {
            memory[19883] = 0;
            memory[19884] = 1;

            return;
        }

        slot--;

        if (slot == 0) {
            memory[19883] = 0;
            memory[19885] = 1;

            return;
        }

        slot--;

        if (slot == 0) {
            memory[19883] = 0;
            memory[19886] = 1;

            return;
        }

        memory[19887] = (byte) slot;
        slot--;
        memory[19883] = (byte) slot;
    }
    /*
	 *  Moves Blinky's eyes home
	 */
    private static void moveBlinkyEyes() {
        int stage;

        stage = memory[19884] & 0xff;

        if (stage == 1) {
            planBlinky();

            regL = memory[19712] & 0xff;
            regH = memory[19713] & 0xff;

            if (getHL() != 32868) {
                return;
            }

            memory[19884] = (byte) (memory[19884] + 1);
            return;
        }

        if (stage != 2) {
            return;
        }

        regIX = 0x3301;
        regIY = 19712;

        addVector();

        memory[19712] = (byte) regL;
        memory[19713] = (byte) regH;

        memory[19752] = 1;
        memory[19756] = 1;

        if ((memory[19712] & 0xff) != 128) {
            return;
        }

        memory[19722] = 47;
        memory[19723] = 46;
        memory[19761] = 47;
        memory[19762] = 46;

        memory[19872] = 0;

        memory[19884] = 0;
        memory[19879] = 0;

        stopEyesSoundIfIdle();
    }

    /*
	 *  Moves Pinky's eyes home
	 */
    private static void movePinkyEyes() {
        int stage;
        stage = memory[19885] & 0xff;

        if (stage == 1) {
            planPinky();

            regL = memory[19714] & 0xff;
            regH = memory[19715] & 0xff;

            if (getHL() != 32868) {
                return;
            }

            memory[19885] = (byte) (memory[19885] + 1);
            return;
        }

        if (stage != 2) {
            return;
        }

        regIX = 0x3301;
        regIY = 19714;

        addVector();

        memory[19714] = (byte) regL;
        memory[19715] = (byte) regH;

        memory[19753] = 1;
        memory[19757] = 1;

        if ((memory[19714] & 0xff) != 128) {
            return;
        }

        memory[19724] = 47;
        memory[19725] = 46;
        memory[19763] = 47;
        memory[19764] = 46;

        memory[19873] = 0;

        memory[19885] = 0;
        memory[19880] = 0;

        stopEyesSoundIfIdle();
    }

    /*
	 *  Moves Inky's eyes home
	 */
    private static void moveInkyEyes() {
        int stage;
        stage = memory[19886] & 0xff;

        if (stage == 1) {
            planInky();

            regL = memory[19716] & 0xff;
            regH = memory[19717] & 0xff;

            if (getHL() != 32868) {
                return;
            }

            memory[19886] = (byte) (memory[19886] + 1);
            return;
        }

        if (stage != 2 && stage != 3) {
            return;
        }

        if (stage == 3) {
            regIX = 0x3303;
            regIY = 19716;

            addVector();

            memory[19716] = (byte) regL;
            memory[19717] = (byte) regH;

            memory[19754] = 2;
            memory[19758] = 2;

            if ((memory[19717] & 0xff) != 144) {
                return;
            }

            memory[19726] = 47;
            memory[19727] = 48;
            memory[19765] = 47;
            memory[19766] = 48;

            memory[19754] = 1;
            memory[19758] = 1;

            memory[19874] = 0;

            memory[19886] = 0;
            memory[19881] = 0;

            stopEyesSoundIfIdle();
            return;
        }
        regIX = 0x3301;
        regIY = 19716;

        addVector();

        memory[19716] = (byte) regL;
        memory[19717] = (byte) regH;

        memory[19754] = 1;
        memory[19758] = 1;

        if ((memory[19716] & 0xff) != 128) {
            return;
        }

        memory[19886] = (byte) (memory[19886] + 1);
    }

    /*
	 *  Moves Clyde's eyes home
	 */
    private static void moveClydeEyes() {
        int stage;
        stage = memory[19887] & 0xff;

        if (stage == 1) {
            planClyde();

            regL = memory[19718] & 0xff;
            regH = memory[19719] & 0xff;

            if (getHL() != 32868) {
                return;
            }

            memory[19887] = (byte) (memory[19887] + 1);
            return;
        }

        if (stage != 2 && stage != 3) {
            return;
        }

        if (stage == 2) {
            regIX = 0x3301;
            regIY = 19718;

            addVector();

            memory[19718] = (byte) regL;
            memory[19719] = (byte) regH;

            memory[19755] = 1;
            memory[19759] = 1;

            if ((memory[19718] & 0xff) != 128) {
                return;
            }

            memory[19887] = (byte) (memory[19887] + 1);
            return;
        }

        regIX = 13055;
        regIY = 19718;

        addVector();

        memory[19718] = (byte) regL;
        memory[19719] = (byte) regH;
        memory[19755] = 0;
        memory[19759] = 0;

        if (memory[19719] != 112) {
            return;
        }

        memory[19728] = 47;
        memory[19729] = 44;
        memory[19767] = 47;
        memory[19768] = 44;

        memory[19755] = 1;
        memory[19759] = 1;

        memory[19875] = 0;

        memory[19887] = 0;
        memory[19882] = 0;

        stopEyesSoundIfIdle();
    }

    /*
	 *  Clears bit 0x40 once no path is active
	 */
    private static void stopEyesSoundIfIdle() {
        int stages;
        stages = memory[19884] & 0xff;
        stages |= (memory[19885] & 0xff);
        stages |= (memory[19886] & 0xff);
        stages |= (memory[19887] & 0xff);

        if (stages != 0) {
            return;
        }

        memory[20140] = (byte) (memory[20140] & ~0x40);
    }

    /*
	 *  Shows an eaten ghost's points, then turns it into eyes
	 */
    private static void handleEatenGhost() {
        int state;

        // Only states 0 and 2 of 19921 proceed. State 0 writes two bytes and moves to 1, which
        // then waits here. State 2 finishes through turnEatenGhostToEyes.
        state = memory[19921] & 0xff;
        if ((state != 0) && (state != 2)) {
            return;
        }

        accumulator = (memory[19876] & 0xff) * 2;

        setHL(19456 + (accumulator & 0xff));

        if (memory[19921] != 0) {
            turnEatenGhostToEyes();
            return;
        }

        regB = 39 + (memory[19920] & 0xff);
        writeByte(getHL(), regB);
        incrementHL();
        


        writeByte(getHL(), 24);
        memory[19467] = 0;
        setHL(4719);

        queueTimedTask();
        advanceEatenGhost();
    }

    private static void advanceEatenGhost() {
        memory[19921] = (byte) (memory[19921] + 1);
    }

    private static void turnEatenGhostToEyes() {
        writeByte(getHL(), 32);
        
        memory[19467] = 9;
        // The value of 19876 moves into 19883, where startEyesPath picks it up on later frames.
        // 19876 is then cleared so stepActors stops calling this.
        memory[19883] = memory[19876];
        memory[19876] = 0;
        memory[19921] = 0;
        memory[20140] = (byte) (memory[20140] | 0x40);
    }

    private static void runDeathAnimation() {
        switch (memory[19877] & 0xff) {
            case 1:
                deathPause();
                break;
            case 2:
                deathPause();
                break;
            case 3:
                deathPause();
                break;
            case 4:
                deathPause();
                break;
            case 5:
                startDeathFrames();
                break;
            case 6:
                deathFrame1();
                break;
            case 7:
                deathFrame2();
                break;
            case 8:
                deathFrame3();
                break;
            case 9:
                deathFrame4();
                break;
            case 10:
                deathFrame5();
                break;
            case 11:
                deathFrame6();
                break;
            case 12:
                deathFrame7();
                break;
            case 13:
                deathFrame8();
                break;
            case 14:
                deathFrame9();
                break;
            case 15:
                deathFrame10();
                break;
            case 16:
                finishDeath();
                break;
            default:
                break;
        }
    }

    /*
	 * Pause before the death animation
	 */
    private static void deathPause() {
        // The 19909/19910 pair is shared by every death state, so its count keeps running across
        // states instead of restarting.
        regL = memory[19909] & 0xff;
        regH = memory[19910] & 0xff;

        incrementHL();

        memory[19909] = (byte) regL;
        memory[19910] = (byte) regH;

        if (getHL() != 120) {
            return;
        }

        memory[19877] = 5;
    }

    private static void startDeathFrames() {
        setHL(0);

        setGhostPositions();
        // Each death frame writes its own byte to 19466 (0x34..0x3e) and waits for its own target.
        // Targets rise by 15 from 0xb4 (180) to 0x13b (315). The last target, 0x159 (345), is 30
        // later.
        accumulator = 0x34;
        setDE(0xb4);

        advanceDeathFrame();
    }

    /*
	 *  Advances to the next state once the counter reaches its target
	 */
    private static void advanceDeathFrame() {
        regC = accumulator;
        memory[19466] = (byte) regC;
        regL = memory[19909] & 0xff;
        regH = memory[19910] & 0xff;

        incrementHL();

        memory[19909] = (byte) regL;
        memory[19910] = (byte) regH;

        if (getHL() != getDE()) {
            return;
        }

        memory[19877] = (byte) (memory[19877] + 1);
    }

    private static void deathFrame1() {
        memory[20156] = (byte) (memory[20156] | 0x10);

        accumulator = 0x35;
        setDE(0xc3);

        advanceDeathFrame();
    }

    private static void deathFrame2() {
        accumulator = 0x36;
        setDE(0xd2);

        advanceDeathFrame();
    }

    private static void deathFrame3() {
        accumulator = 0x37;
        setDE(0xe1);

        advanceDeathFrame();
    }

    private static void deathFrame4() {
        accumulator = 0x38;
        setDE(0xf0);

        advanceDeathFrame();
    }

    private static void deathFrame5() {
        accumulator = 0x39;
        setDE(0xff);

        advanceDeathFrame();
    }

    private static void deathFrame6() {
        accumulator = 0x3a;
        setDE(0x10e);

        advanceDeathFrame();
    }

    private static void deathFrame7() {
        accumulator = 0x3b;
        setDE(0x11d);

        advanceDeathFrame();
    }

    private static void deathFrame8() {
        accumulator = 0x3c;
        setDE(0x12c);

        advanceDeathFrame();
    }

    private static void deathFrame9() {
        accumulator = 0x3d;
        setDE(0x13b);

        advanceDeathFrame();
    }

    private static void deathFrame10() {
        memory[20156] = 0x20;

        accumulator = 0x3e;
        setDE(0x159);

        advanceDeathFrame();
    }

    private static void finishDeath() {
        skipRedraw = true;

        memory[19466] = 0x3f;

        regL = memory[19909] & 0xff;
        regH = memory[19910] & 0xff;

        incrementHL();

        memory[19909] = (byte) regL;
        memory[19910] = (byte) regH;

        // The death animation ends at count 0x1b8 (440). At that point 19988 and 19989 each drop by
        // one and 19972 advances.
        if (getHL() != 0x1b8) {
            return;
        }

        memory[19988] = (byte) (memory[19988] - 1);
        memory[19989] = (byte) (memory[19989] - 1);

        hideActors();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void endFrightenedTime() {
        int frightened;

        if ((memory[19878] & 0xff) == 0) {
            return;
        }

        frightened = memory[19879] & 0xff;
        frightened |= (memory[19880] & 0xff);
        frightened |= (memory[19881] & 0xff);
        frightened |= (memory[19882] & 0xff);

        if (frightened != 0) {
            regL = memory[19915] & 0xff;
            regH = memory[19916] & 0xff;

            setHL(getHL() - 1);

            memory[19915] = (byte) regL;
            memory[19916] = (byte) regH;

            if (getHL() != 0) {
                return;
            }
        }

        memory[19467] = 9;

        if ((memory[19884] & 0xff) == 0) {
            memory[19879] = 0;
        }

        if ((memory[19885] & 0xff) == 0) {
            memory[19880] = 0;
        }

        if ((memory[19886] & 0xff) == 0) {
            memory[19881] = 0;
        }

        if ((memory[19887] & 0xff) == 0) {
            memory[19882] = 0;
        }

        memory[19915] = 0;
        memory[19916] = 0;
        memory[19878] = 0;
        memory[19912] = 0;
        memory[19920] = 0;

        memory[20140] = (byte) (memory[20140] & ~0xa0);
    }

    private static void releaseGhostIfIdle() {
        if ((memory[19982] & 0xff) != (memory[19870] & 0xff)) {
            memory[19863] = 0;
            memory[19864] = 0;

            return;
        }

        regL = memory[19863] & 0xff;
        regH = memory[19864] & 0xff;

        incrementHL();

        memory[19863] = (byte) regL;
        memory[19864] = (byte) regH;

        regE = memory[19861] & 0xff;
        regD = memory[19862] & 0xff;

        if (getHL() != getDE()) {
            return;
        }

        memory[19863] = 0;
        memory[19864] = 0;

        if ((memory[19873] & 0xff) == 0) {
            releasePinky();
            return;
        }

        if ((memory[19874] & 0xff) == 0) {
            releaseInky();
            return;
        }

        if ((memory[19875] & 0xff) == 0) {
            releaseClyde();
        }
    }

    /*
	 *  Layout sprites
	 */
    private static void layoutSprites() {
        regB = 0;
        regE = 9;
        regC = 7;
        regD = 6;
        regIX = 19456;

        writeByte(regIX + 19, ~(memory[19712] & 0xff) + regE);
        writeByte(regIX + 18, (memory[19713] & 0xff) + regD);
        writeByte(regIX + 21, ~(memory[19714] & 0xff) + regE);
        writeByte(regIX + 20, (memory[19715] & 0xff) + regD);
        writeByte(regIX + 23, ~(memory[19716] & 0xff) + regE);
        writeByte(regIX + 22, (memory[19717] & 0xff) + regC);
        writeByte(regIX + 25, ~(memory[19718] & 0xff) + regE);
        writeByte(regIX + 24, (memory[19719] & 0xff) + regC);
        writeByte(regIX + 27, ~(memory[19720] & 0xff) + regE);
        writeByte(regIX + 26, (memory[19721] & 0xff) + regC);
        writeByte(regIX + 29, ~(memory[19922] & 0xff) + regE);
        writeByte(regIX + 28, (memory[19923] & 0xff) + regC);

        updateAnimation();
    }

    private static void updateAnimation() {
        if (memory[19877] != 0) {
            updateSpriteFrames();
            return;
        }

        if (memory[19876] != 0) {
            drawSprites();
            return;
        }

        switch (memory[19760] & 0xff) {
            case 0:
                chooseFrameA();
                break;
            case 1:
                chooseFrameB();
                break;
            case 2:
                chooseFrameC();
                break;
            case 3:
                chooseFrameD();
                break;
            default:
                break;
        }

        // regB is set to 0 in layoutSprites, and none of the frame choosers shown change
        // it, so this branch decides whether the direction logic below runs.
        if ((regB & 0xff) == 0) {
            updateSpriteFrames();
            return;
        }

        regC = 0xc0;
        accumulator = memory[19466] & 0xff;
        regD = accumulator;

        if ((accumulator & regC & 0xff) == 0) {
            accumulator = regD | regC;
            storeDirection();
            return;
        }

        accumulator = memory[19760] & 0xff;

        if ((accumulator & 0xff) == 2) {
            if ((regD & 0x80) == 0) {
                updateSpriteFrames();
                return;
            }

            accumulator = regD ^ regC;
            storeDirection();
            return;
        }

        if ((accumulator & 0xff) != 3) {
            updateSpriteFrames();
            return;
        }

        if ((regD & 0x40) == 0) {
            updateSpriteFrames();
            return;
        }

        accumulator = regD ^ regC;
        storeDirection();
    }

    private static void storeDirection() {
        memory[19466] = (byte) accumulator;

        updateSpriteFrames();
    }

    private static void updateSpriteFrames() {
        regD = memory[19904] & 0xff;
        accumulator = 28 + regD;
        writeByte(regIX + 2, accumulator);
        writeByte(regIX + 4, accumulator);
        writeByte(regIX + 6, accumulator);
        writeByte(regIX + 8, accumulator);
        regC = 32;

        if (memory[19884] != 0 || (memory[19879] & 0xff) == 0) {
            writeByte(regIX + 2, (memory[19756] & 0xff) * 2 + regD + regC);
        }

        if (memory[19885] != 0 || (memory[19880] & 0xff) == 0) {
            writeByte(regIX + 4, (memory[19757] & 0xff) * 2 + regD + regC);
        }

        if (memory[19886] != 0 || (memory[19881] & 0xff) == 0) {
            writeByte(regIX + 6, (memory[19758] & 0xff) * 2 + regD + regC);
        }

        if (memory[19887] != 0 || (memory[19882] & 0xff) == 0) {
            writeByte(regIX + 8, (memory[19759] & 0xff) * 2 + regD + regC);
        }

        drawSprites();
    }

    /*
	 *  Draw sprites
	 */
    private static void drawSprites() {
        setIntermission1Sprites();
        setIntermission2Sprites();
        setIntermission3Sprites();
        if ((regB & 0xff) == 0) {
            return;
        }

        // The top two bits are set on five of the sprite bytes, and only when regB is
        // non-zero.
        regC = 0xc0;

        memory[19458] = (byte) (memory[19458] | regC);
        memory[19460] = (byte) (memory[19460] | regC);
        memory[19462] = (byte) (memory[19462] | regC);
        memory[19464] = (byte) (memory[19464] | regC);
        memory[19468] = (byte) (memory[19468] | regC);
    }

    private static void setIntermission1Sprites() {
        if ((memory[19974] & 0xff) < 5) {
            return;
        }
        int size = memory[19721] & 0xff & 0xf;

        if (size >= 12) {
            regD = 24;
        } else if (size >= 8) {
            regD = 20;
        } else if (size >= 4) {
            regD = 16;
        } else {
            regD = 20;
        }

        writeByte(regIX + 4, regD);
        regD++;

        writeByte(regIX + 6, regD);
        regD++;

        writeByte(regIX + 8, regD);
        regD++;

        writeByte(regIX + 12, regD);

        writeByte(regIX + 10, 63);

        regD = 22;

        writeByte(regIX + 5, regD);
        writeByte(regIX + 7, regD);
        writeByte(regIX + 9, regD);
        writeByte(regIX + 13, regD);
    }

    private static void setIntermission2Sprites() {
        if ((memory[19975] & 0xff) == 0) {
            return;
        }

        if ((memory[19770] & 0xff) == 61) {
            writeByte(regIX + 11, 0);
        }

        if ((memory[19975] & 0xff) < 10) {
            return;
        }

        writeByte(regIX + 2, 0x32);
        writeByte(regIX + 3, 0x1d);

        if ((memory[19975] & 0xff) < 12) {
            return;
        }

        writeByte(regIX + 2, 0x33);
    }

    private static void setIntermission3Sprites() {
        if ((memory[19976] & 0xff) == 0) {
            return;
        }

        if ((memory[19770] & 0xff) == 61) {
            writeByte(regIX + 11, 0);
        }

        if ((memory[19976] & 0xff) < 1) {
            return;
        }

        writeByte(regIX + 2, 0x08 + memory[19904]);

        if ((memory[19976] & 0xff) < 3) {
            return;
        }

        int offset = 10 + (((memory[19713] & 0xff & 0x08) >> 3));
        writeByte(regIX + 12, offset);
        offset += 2;
        writeByte(regIX + 2, offset);
        writeByte(regIX + 13, 0x1e);
    }

    /*
	 *  Choose animation frame A
	 */
    private static void chooseFrameA() {
        int frame;

        // Above one step a frame the frame alternates with bit 1 of `playerAnimCount` between two
        // fixed values. At one step a frame the low three bits of a position byte are used instead.
        if (stepsPerFrame == 1) {
            frame = (memory[19721] & 0xff) & 0x07;
        } else {
            frame = ((playerAnimCount & 2) == 0) ? 6 : 2;
        }

        if ((frame < 6) && ((memory[19982] & 0xff) != 244)) {
            if (frame >= 4) {
                writeByte(regIX + 10, 0x2e);
            } else if (frame >= 2) {
                writeByte(regIX + 10, 0x2c);
            } else {
                writeByte(regIX + 10, 0x2e);
            }
        } else {
            writeByte(regIX + 10, 0x30);
        }
    }

    /*
	 *  Choose animation frame B
	 */
    private static void chooseFrameB() {
        int frame;

        if (stepsPerFrame == 1) {
            frame = (memory[19720] & 0xff) & 0x07;
        } else {
            frame = ((playerAnimCount & 2) == 0) ? 0 : 4;
        }

        if ((memory[19982] & 0xff) == 244) {
            writeByte(regIX + 10, 0x30);
        } else if (frame >= 6) {
            writeByte(regIX + 10, 0x2f);
        } else if (frame >= 4) {
            writeByte(regIX + 10, 0x2d);
        } else if (frame >= 2) {
            writeByte(regIX + 10, 0x2f);
        } else {
            writeByte(regIX + 10, 0x30);
        }
    }

    /*
	 *  Choose animation frame C
	 */
    private static void chooseFrameC() {
        int frame;

        if (stepsPerFrame == 1) {
            frame = (memory[19721] & 0xff) & 0x07;
        } else {
            frame = ((playerAnimCount & 2) == 0) ? 0 : 4;
        }

        if ((memory[19982] & 0xff) == 244) {
            writeByte(regIX + 10, 0xb0);
        } else if (frame >= 6) {
            writeByte(regIX + 10, 0xae);
        } else if (frame >= 4) {
            writeByte(regIX + 10, 0xac);
        } else if (frame >= 2) {
            writeByte(regIX + 10, 0xae);
        } else {
            writeByte(regIX + 10, 0xb0);
        }
    }

    /*
	 *  Choose animation frame D
	 */
    private static void chooseFrameD() {
        int frame;

        if (stepsPerFrame == 1) {
            frame = (memory[19720] & 0xff) & 0x07;
        } else {
            frame = ((playerAnimCount & 2) == 0) ? 6 : 2;
        }

        if ((frame < 6) && ((memory[19982] & 0xff) != 244)) {
            if (frame >= 4) {
                writeByte(regIX + 10, 0x6f);
            } else if (frame >= 2) {
                writeByte(regIX + 10, 0x6d);
            } else {
                writeByte(regIX + 10, 0x6f);
            }
        } else {
            writeByte(regIX + 10, 0x70);
        }
    }

    /**
     * Walks the four ghost slots from 4 down to 1, skipping those flagged in 19884..19887. It
     * stops at the first ghost whose tile equals the player's, and regB ends at 0 when none
     * matches.
     */
    private static void findGhostOnPlayerTile()
    {
        regB = 0x4;
        regE = (memory[19769] & 0xFF);
        regD = (memory[19770] & 0xFF);
        if ((memory[19887] & 0xFF) == 0) 
        {
            regL = (memory[19767] & 0xFF);
            regH = (memory[19768] & 0xFF);
            if (getHL() == getDE()) 
            {
                touchGhost();
                return ;
            }
        }
        regB--;
        if ((memory[19886] & 0xFF) == 0) 
        {
            regL = (memory[19765] & 0xFF);
            regH = (memory[19766] & 0xFF);
            if (getHL() == getDE()) 
            {
                touchGhost();
                return ;
            }
        }
        regB--;
        if ((memory[19885] & 0xFF) == 0) 
        {
            regL = (memory[19763] & 0xFF);
            regH = (memory[19764] & 0xFF);
            if (getHL() == getDE()) 
            {
                touchGhost();
                return ;
            }
        }
        regB--;
        if ((memory[19884] & 0xFF) == 0) 
        {
            regL = (memory[19761] & 0xFF);
            regH = (memory[19762] & 0xFF);
            if (getHL() == getDE()) 
            {
                touchGhost();
                return ;
            }
        }
        regB--;
        touchGhost();
    }

    private static void touchGhost()
    {
        // 19876 holds the matched slot for the next tick, and findGhostNearPlayer does nothing
        // while it is non-zero.
        memory[19876] = (byte)regB;
        memory[19877] = (byte)regB;
        if ((regB & 0xFF) == 0) 
        {
            return;
        }
        playerAnimCount = 2;
        // 19878 + slot holds the per-ghost flag that frightenGhosts sets to 1. Touching a flagged
        // ghost bumps 19920, and bit 3 of 20156 is set.
        if ((memory[19878 + (regB & 0xFF)] & 0xFF) == 0) 
        {
            return;
        }
        memory[19877] = 0;
        memory[19920] = (byte)(memory[19920] + 1);
        regB = (memory[19920] & 0xFF);
        regB++;
        addScore();
        memory[20156] = (byte)(memory[20156] | 8);
    }

    private static void findGhostNearPlayer()
    {
        if (memory[19876] != 0) 
        {
            return;
        }
        if ((memory[19878] & 0xFF) == 0) 
        {
            return;
        }
        regC = 0x4;
        regB = 0x4;
        regIX = 19720;
        if (memory[19887] != 0) 
        {
            checkNearInky();
            return;
        }
        if (((memory[19718] & 0xFF) - (memory[regIX+0] & 0xFF) & 0xFF) >= regC) 
        {
            checkNearInky();
            return;
        }
        if (((memory[19719] & 0xFF) - (memory[regIX+1] & 0xFF) & 0xFF) < regC) 
        {
            touchGhost();
            return;
        }
        checkNearInky();
    }

    private static void checkNearInky()
    {
        regB--;
        if (memory[19886] != 0) 
        {
            checkNearPinky();
            return;
        }
        if (((memory[19716] & 0xFF) - (memory[regIX+0] & 0xFF) & 0xFF) >= regC) 
        {
            checkNearPinky();
            return;
        }
        if (((memory[19717] & 0xFF) - (memory[regIX+1] & 0xFF) & 0xFF) < regC) 
        {
            touchGhost();
            return;
        }
        checkNearPinky();
    }

    private static void checkNearPinky()
    {
        regB--;
        if (memory[19885] != 0) 
        {
            checkNearBlinky();
            return;
        }
        if (((memory[19714] & 0xFF) - (memory[regIX+0] & 0xFF) & 0xFF) >= regC) 
        {
            checkNearBlinky();
            return;
        }
        if (((memory[19715] & 0xFF) - (memory[regIX+1] & 0xFF) & 0xFF) < regC) 
        {
            touchGhost();
            return;
        }
        checkNearBlinky();
    }

    private static void checkNearBlinky()
    {
        regB--;
        if (memory[19884] != 0) 
        {
            endNearCheck();
            return;
        }
        if (((memory[19712] & 0xFF) - (memory[regIX+0] & 0xFF) & 0xFF) >= regC) 
        {
            endNearCheck();
            return;
        }
        if (((memory[19713] & 0xFF) - (memory[regIX+1] & 0xFF) & 0xFF) < regC) 
        {
            touchGhost();
            return;
        }
        endNearCheck();
    }

    private static void endNearCheck()
    {
        regB--;
        touchGhost();
    }

    private static void updatePacman()
    {
        int state = 6150;
        while(true) 
        {
            switch (state) 
            {
            case 6150:
                {
                    // While the counter at 19869 is not 255, each tick only decrements it and
                    // returns. A value of 255 (written as -1 below) means the player may move this
                    // tick.
                    if ((memory[19869] & 0xFF) != 255) 
                    {
                        memory[19869] = (byte)(memory[19869] - 1);
                        return;
                    }
                    // rotate the speed pattern left; skip this tick when the bit shifted out is clear
                    if (memory[19878] != 0) 
                    {
                        // Each speedPatterns entry is a 32-step pattern that rotates one bit per
                        // call. The carried-out top bit comes back in at bit 0, so the pattern
                        // repeats every 32 ticks.
                        if ((speedPatterns[1] & 0x80000000) == 0)
                        { speedPatterns[1] = speedPatterns[1]*2;
                          return;
                        }
                        speedPatterns[1] = speedPatterns[1]*2+1;
                    } else {
                        if ((speedPatterns[0] & 0x80000000) == 0)
                        { speedPatterns[0] = speedPatterns[0]*2;
                          return;
                        }
                        speedPatterns[0] = speedPatterns[0]*2+1;
                    }
                    memory[19870] = memory[19982]; //pellet count
                    regC = 0;
                    if ((memory[19770] & 0xFF) >= 33 && (memory[19770] & 0xFF) < 59) 
                    {
                        state = 6315;
                        continue;
                    }
                    memory[19903] = 1;
                    if ((memory[19968] & 0xFF) == 1) 
                    {
                        state = 6681;
                        continue;
                    }
                    if ((memory[19972] & 0xFF) >= 16) 
                    {
                        state = 6681;
                        continue;
                    }
                    int inputMask = getInputMask();
                    if ((inputMask & 0x2) == 0) 
                    {
                        memory[19760] = 2;
                        memory[19740] = memory[13059];
                        memory[19741] = memory[13060];
                        state = 6480;
                        continue;
                    }
                    if ((inputMask & 0x4) != 0) 
                    {
                        state = 6480;
                        continue;
                    }
                    memory[19760] = 0;
                    memory[19740] = memory[13055];
                    memory[19741] = memory[13056];
                    state = 6480;
                    continue;
                }
            case 6315:
                {
                    if ((memory[19968] & 0xFF) == 1) 
                    {
                        state = 6681;
                        continue;
                    }
                    if ((memory[19972] & 0xFF) >= 16) 
                    {
                        state = 6681;
                        continue;
                    }
                    int inputMask = getInputMask();
                    if ((inputMask & 0x2) == 0) 
                    {
                        memory[19772] = 2;
                        memory[19750] = memory[13059];
                        memory[19751] = memory[13060];
                        regB = 0;
                    } else if ((inputMask & 0x4) == 0) 
                    {
                        memory[19772] = 0;
                        memory[19750] = memory[13055];
                        memory[19751] = memory[13056];
                        regB = 0;
                    } else if ((inputMask & 0x1) == 0) 
                    {
                        memory[19772] = 3;
                        memory[19750] = memory[13061];
                        memory[19751] = memory[13062];
                        regB = 0;
                    } else if ((inputMask & 0x8) == 0) 
                    {
                        memory[19772] = 1;
                        memory[19750] = memory[13057];
                        memory[19751] = memory[13058];
                        regB = 0;
                    } else {
                        // With no key held, the current direction is kept as the pending one.
                        // regB is set to 1 so that the decrement below leaves it non-zero and
                        // the current direction is re-tested at 6422.
                        memory[19750] = memory[19740];
                        memory[19751] = memory[19741];
                        regB = 1;
                    }
                    regIX = 19750;
                    regIY = 19769;
                    readTileAhead();
                    if ((accumulator & 0xC0) != 192) 
                    {
                        state = 6464;
                        continue;
                    }
                    regB--;
                    if ((regB & 0xFF) != 0) 
                    {
                        state = 6422;
                        continue;
                    }
                    if ((memory[19760] & 0xFF & 0x1) == 0) 
                    {
                        if ((memory[19721] & 0xFF & 0x7) == 0x4) 
                        {
                            playerAnimCount = 2;
                            return ;
                        }
                        state = 6464;
                        continue;
                    }
                    if ((memory[19720] & 0xFF & 0x7) == 0x4) 
                    {
                        playerAnimCount = 2;
                        return ;
                    }
                    state = 6464;
                    continue;
                }
            case 6422:
                regIX = 19740;
                readTileAhead();
                if ((accumulator & 0xC0) != 192) 
                {
                    state = 6480;
                    continue;
                }
                if ((memory[19760] & 0xFF & 0x1) == 0) 
                {
                    if ((memory[19721] & 0xFF & 0x7) == 0x4) 
                    {
                        playerAnimCount = 2;
                        return ;
                    }
                    state = 6480;
                    continue;
                }
                if ((memory[19720] & 0xFF & 0x7) == 0x4) 
                {
                    playerAnimCount = 2;
                    return ;
                }
                state = 6480;
                continue;
            case 6464:
                memory[19740] = memory[19750];
                memory[19741] = memory[19751];
                regB--;
                if ((regB & 0xFF) == 0) 
                {
                    state = 6480;
                    continue;
                }
                // This runs only when a key actually chose the direction (regB was 0). That
                // key's direction code becomes the current one, and the code falls through to 6480
                // to move.
                memory[19760] = memory[19772];
            case 6480:
                regIX = 19740;
                regIY = 19720;
                addVector();
                // keep the sprite centred on the axis it is not moving along
                if ((memory[19760] & 0xFF & 0x1) == 0) 
                {
                    if ((regL & 0x7) == 0x4) 
                    {
                        state = 6533;
                        continue;
                    }
                    if ((regL & 0x7) >= 0x4) 
                    {
                        regL--;
                        state = 6533;
                        continue;
                    }
                    regL++;
                    state = 6533;
                    continue;
                }
                if ((regH & 0x7) == 0x4) 
                {
                    state = 6533;
                    continue;
                }
                if ((regH & 0x7) >= 0x4) 
                {
                    regH--;
                    state = 6533;
                    continue;
                }
                regH++;
                break;
            case 6533:
                break;
            case 6681:
                chooseRoute();
                state = 6533;
                continue;
            default:
                continue;
            }
            memory[19720] = (byte)regL;
            memory[19721] = (byte)regH;
            regL = ((regL & 0xFF) >> 3) + 32;
            regH = ((regH & 0xFF) >> 3) + 30;
            memory[19769] = (byte)regL;
            memory[19770] = (byte)regH;
            regIX = 19903;
            int previous = (memory[regIX] & 0xFF);
            writeByte(regIX, 0);
            if (previous != 0) 
            {
                return;
            }
            if ((memory[19922] & 0xFF) != 0) 
            {
                int bonusValue = (memory[19924] & 0xFF);
                if (bonusValue != 0) 
                {
                    regL = (memory[19720] & 0xFF);
                    regH = (memory[19721] & 0xFF);
                    // 32916 is the single cell where the bonus is collected. Its points are
                    // queued with commands 25 (add) and 28 (show), and bit 4 of 20156 is set.
                    if (getHL() == 32916) 
                    {
                        regB = 25;
                        regC = bonusValue;
                        pushCommand();
                        regC = 21 + bonusValue;
                        regB = 28;
                        pushCommand();
                        clearBonusPosition();
                        setHL(6597);
                        queueTimedTask();
                        memory[20156] = (byte)(memory[20156] | 4);
                    }
                }
            }
            memory[19869] = -1;
            regL = (memory[19769] & 0xFF);
            regH = (memory[19770] & 0xFF);
            pointAtTile();
            int tile = (memory[getHL()] & 0xFF);
            if (tile != 16 && tile != 20) 
            {
                return;
            }
            regIX = 19982;
            writeByte(regIX, memory[regIX] + 1);
            int tileKind = ((tile & 0xF) >> 1);
            writeByte(getHL(), 64);
            regB = 25;
            regC = tileKind >> 1;
            pushCommand();
            // Pause after eating: value 16 gives tileKind 0, so the pause is 1. Value 20 gives
            // tileKind 2, so the pause is (2+1)*2 = 6, which checkEnergizer treats as the
            // trigger.
            if (++tileKind != 1) 
            {
                tileKind *= 2;
            }
            memory[19869] = (byte)tileKind;
            countDots();
            checkEnergizer();
            if ((memory[19982] & 0xFF & 0x1) == 0) 
            {
                memory[20156] = (byte)((memory[20156] & 0xFF | 0x1) & ~0x2);
                return;
            }
            memory[20156] = (byte)(memory[20156] & 0xFF & ~0x1 | 0x2);
            return;
        }
    }

    private static void chooseRoute()
    {
        if (memory[19740] != 0) 
        {
            if ((memory[19720] & 0xFF & 0x7) == 0x4) 
            {
               advanceRoute();
            return ;
            } else
            {
            stepPlayer();
            return ; 
            }
        } else
        {
            if ((memory[19721] & 0xFF & 0x7) != 0x4) 
            {
              stepPlayer();
            return ; 
            } else
            {
                advanceRoute();
                return ;
            }
        }
    }

    /**
     * The player (index 5) gets its next direction chosen (command 23), and the pending vector at
     * 19750 becomes the current one before stepping.
     */
    private static void advanceRoute()
    {
                        accumulator = 0x5;
                        wrapThroughTunnel();
                        if ((flags & 1) == 0)
                         queueCommand(23, 0);
                        regIX = 19750;
                        regIY = 19730;
                        addVector();
                        memory[19730] = (byte)regL;
                        memory[19731] = (byte)regH;
                        memory[19740] = memory[19750];
                        memory[19741] = memory[19751];
                        memory[19760] = memory[19772];
                        stepPlayer();
    }

    private static void stepPlayer()
    {
         regIX = 19740; 
         regIY = 19720;
       
         addVector();
    }

    private static void checkEnergizer()
    {
        if (memory[19869] != 6) 
        {
            return;
        }
        frightenGhosts();
    }

    private static void frightenGhosts()
    {
        memory[19915] = memory[19901];
        memory[19916] = memory[19902];
        memory[19878] = 1;
        memory[19879] = 1;
        memory[19880] = 1;
        memory[19881] = 1;
        memory[19882] = 1;
        memory[19889] = 1;
        memory[19890] = 1;
        memory[19891] = 1;
        memory[19892] = 1;
        memory[19893] = 1;
        memory[19912] = 0;
        memory[19920] = 0;
        writeByte(19458, 28);
        writeByte(19460, 28);
        writeByte(19462, 28);
        writeByte(19464, 28);
        writeByte(19459, 17);
        writeByte(19461, 17);
        writeByte(19463, 17);
        writeByte(19465, 17);
        memory[20140] = (byte)((memory[20140] & 0xFF | 0x20) & ~0x80);
    }

    private static void countDots()
    {
        if (memory[19986] != 0) 
        {
            memory[19871] = (byte)(memory[19871] + 1);
            return;
        }
        if (memory[19875] != 0) 
        {
            return;
        }
        if (memory[19874] != 0) 
        {
            memory[19985] = (byte)(memory[19985] + 1);
            return;
        }
        if (memory[19873] != 0) 
        {
            memory[19984] = (byte)(memory[19984] + 1);
            return;
        }
        memory[19983] = (byte)(memory[19983] + 1);
    }

    private static void updateBlinky()
    {
        if ((memory[19872] & 0xFF) == 0) 
        {
            return;
        }
        if (memory[19884] != 0) 
        {
            return;
        }
        checkBlinkySpeedUps();
        regL = (memory[19761] & 0xFF);
        regH = (memory[19762] & 0xFF);
        setBC(19865);
        markTunnel();
        // pick the speed pattern for the ghost's mode; skip this tick when the bit shifted out is clear
        if (memory[19865] != 0) 
        {
            if ((speedPatterns[6] & 0x80000000) == 0)
            { speedPatterns[6] = speedPatterns[6]*2;
              return;
            }
            speedPatterns[6] = speedPatterns[6]*2+1;
        } else if (memory[19879] != 0) 
        {
            if ((speedPatterns[5] & 0x80000000) == 0)
            { speedPatterns[5] = speedPatterns[5]*2;
              return;
            }
            speedPatterns[5] = speedPatterns[5]*2+1;
        } else if (memory[19895] != 0) 
        {
            if ((speedPatterns[2] & 0x80000000) == 0)
            { speedPatterns[2] = speedPatterns[2]*2;
              return;
            }
            speedPatterns[2] = speedPatterns[2]*2+1;
        } else if (memory[19894] != 0) 
        {
            if ((speedPatterns[3] & 0x80000000) == 0)
            { speedPatterns[3] = speedPatterns[3]*2;
              return;
            }
            speedPatterns[3] = speedPatterns[3]*2+1;
        } else {
            if ((speedPatterns[4] & 0x80000000) == 0)
            { speedPatterns[4] = speedPatterns[4]*2;
              return;
            }
            speedPatterns[4] = speedPatterns[4]*2+1;
        }
        planBlinky();
    }

    private static void planBlinky()
    {
        if (memory[19732] != 0) 
        {
            if ((memory[19712] & 0xFF & 0x7) == 0x4) 
            {
                moveBlinky();
                return;
            }
            stepBlinky();
            return;
        }
        if ((memory[19713] & 0xFF & 0x7) != 0x4) 
        {
            stepBlinky();
            return;
        }
        moveBlinky();
    }

    /**
     * At a cell centre, a frightened ghost queues command 12. Otherwise it queues 8, unless its
     * tile's colour is 26.
     */
    private static void moveBlinky()
    {
        accumulator = 0x1;
        wrapThroughTunnel();
        if ((flags & 1) == 0) 
        {
            if (memory[19879] != 0) 
            {
                queueCommand(12, 0);
            } else {
                regL = (memory[19722] & 0xFF);
                regH = (memory[19723] & 0xFF);
                pointAtColor();
                if ((memory[getHL()] & 0xFF) != 26) 
                {
                    queueCommand(8, 0);
                }
            }
        }
        reverseBlinkyIfPending();
        regIX = 19742;
        regIY = 19722;
        addVector();
        memory[19722] = (byte)regL;
        memory[19723] = (byte)regH;
        memory[19732] = memory[19742];
        memory[19733] = memory[19743];
        memory[19752] = memory[19756];
        stepBlinky();
    }

    private static void stepBlinky()
    {
        regIX = 19732;
        regIY = 19712;
        addVector();
        memory[19712] = (byte)regL;
        memory[19713] = (byte)regH;
        regL = ((regL & 0xFF) >> 3) + 32;
        regH = ((regH & 0xFF) >> 3) + 30;
        memory[19761] = (byte)regL;
        memory[19762] = (byte)regH;
    }
    
    private static void updatePinky()
    {
        if (memory[19873] != 1) 
        {
            return;
        }
        if (memory[19885] != 0) 
        {
            return;
        }
        regL = (memory[19763] & 0xFF);
        regH = (memory[19764] & 0xFF);
        setBC(19866);
        markTunnel();
        if (memory[19866] != 0) 
        {
            if ((speedPatterns[9] & 0x80000000) == 0)
            { speedPatterns[9] = speedPatterns[9]*2;
              return;
            }
            speedPatterns[9] = speedPatterns[9]*2+1;
        } else if (memory[19880] != 0) 
        {
            if ((speedPatterns[8] & 0x80000000) == 0)
            { speedPatterns[8] = speedPatterns[8]*2;
              return;
            }
            speedPatterns[8] = speedPatterns[8]*2+1;
        } else {
            if ((speedPatterns[7] & 0x80000000) == 0)
            { speedPatterns[7] = speedPatterns[7]*2;
              return;
            }
            speedPatterns[7] = speedPatterns[7]*2+1;
        }
        planPinky();
    }

    private static void planPinky()
    {
        if (memory[19734] != 0) 
        {
            if ((memory[19714] & 0xFF & 0x7) == 0x4) 
            {
                movePinky();
                return;
            }
            stepPinky();
            return;
        }
        if ((memory[19715] & 0xFF & 0x7) != 0x4) 
        {
            stepPinky();
            return;
        }
        movePinky();
    }

    private static void movePinky()
    {
        accumulator = 0x2;
        wrapThroughTunnel();
        if ((flags & 1) == 0) 
        {
            if (memory[19880] != 0) 
            {
                queueCommand(13, 0);
            } else {
                regL = (memory[19724] & 0xFF);
                regH = (memory[19725] & 0xFF);
                pointAtColor();
                if ((memory[getHL()] & 0xFF) != 26) 
                {
                    queueCommand(9, 0);
                }
            }
        }
        reversePinkyIfPending();
        regIX = 19744;
        regIY = 19724;
        addVector();
        memory[19724] = (byte)regL;
        memory[19725] = (byte)regH;
        memory[19734] = memory[19744];
        memory[19735] = memory[19745];
        memory[19753] = memory[19757];
        stepPinky();
    }

    private static void stepPinky()
    {
        regIX = 19734;
        regIY = 19714;
        addVector();
        memory[19714] = (byte)regL;
        memory[19715] = (byte)regH;
        regL = ((regL & 0xFF) >> 3) + 32;
        regH = ((regH & 0xFF) >> 3) + 30;
        memory[19763] = (byte)regL;
        memory[19764] = (byte)regH;
    }
    
    private static void updateInky()
    {
        if (memory[19874] != 1) 
        {
            return;
        }
        if (memory[19886] != 0) 
        {
            return;
        }
        regL = (memory[19765] & 0xFF);
        regH = (memory[19766] & 0xFF);
        setBC(19867);
        markTunnel();
        if (memory[19867] != 0) 
        {
            if ((speedPatterns[12] & 0x80000000) == 0)
            { speedPatterns[12] = speedPatterns[12]*2;
              return;
            }
            speedPatterns[12] = speedPatterns[12]*2+1;
        } else if (memory[19881] != 0) 
        {
            if ((speedPatterns[11] & 0x80000000) == 0)
            { speedPatterns[11] = speedPatterns[11]*2;
              return;
            }
            speedPatterns[11] = speedPatterns[11]*2+1;
        } else {
            if ((speedPatterns[10] & 0x80000000) == 0)
            { speedPatterns[10] = speedPatterns[10]*2;
              return;
            }
            speedPatterns[10] = speedPatterns[10]*2+1;
        }
        planInky();
    }

    private static void planInky()
    {
        if (memory[19736] != 0) 
        {
            if ((memory[19716] & 0xFF & 0x7) == 0x4) 
            {
                moveInky();
                return;
            }
            stepInky();
            return;
        }
        if ((memory[19717] & 0xFF & 0x7) != 0x4) 
        {
            stepInky();
            return;
        }
        moveInky();
    }

    private static void moveInky()
    {
        accumulator = 0x3;
        wrapThroughTunnel();
        if ((flags & 1) == 0) 
        {
            if (memory[19881] != 0) 
            {
                queueCommand(14, 0);
            } else {
                regL = (memory[19726] & 0xFF);
                regH = (memory[19727] & 0xFF);
                pointAtColor();
                if ((memory[getHL()] & 0xFF) != 26) 
                {
                    queueCommand(10, 0);
                }
            }
        }
        reverseInkyIfPending();
        regIX = 19746;
        regIY = 19726;
        addVector();
        memory[19726] = (byte)regL;
        memory[19727] = (byte)regH;
        memory[19736] = memory[19746];
        memory[19737] = memory[19747];
        memory[19754] = memory[19758];
        stepInky();
    }

    private static void stepInky()
    {
        regIX = 19736;
        regIY = 19716;
        addVector();
        memory[19716] = (byte)regL;
        memory[19717] = (byte)regH;
        regL = ((regL & 0xFF) >> 3) + 32;
        regH = ((regH & 0xFF) >> 3) + 30;
        memory[19765] = (byte)regL;
        memory[19766] = (byte)regH;
    }
    
    private static void updateClyde()
    {
        if (memory[19875] != 1) 
        {
            return;
        }
        if (memory[19887] != 0) 
        {
            return;
        }
        regL = (memory[19767] & 0xFF);
        regH = (memory[19768] & 0xFF);
        setBC(19868);
        markTunnel();
        if (memory[19868] != 0) 
        {
            if ((speedPatterns[15] & 0x80000000) == 0)
            { speedPatterns[15] = speedPatterns[15]*2;
              return;
            }
            speedPatterns[15] = speedPatterns[15]*2+1;
        } else if (memory[19882] != 0) 
        {
            if ((speedPatterns[14] & 0x80000000) == 0)
            { speedPatterns[14] = speedPatterns[14]*2;
              return;
            }
            speedPatterns[14] = speedPatterns[14]*2+1;
        } else {
            if ((speedPatterns[13] & 0x80000000) == 0)
            { speedPatterns[13] = speedPatterns[13]*2;
              return;
            }
            speedPatterns[13] = speedPatterns[13]*2+1;
        }
        planClyde();
    }

    private static void planClyde()
    {
        if (memory[19738] != 0) 
        {
            if ((memory[19718] & 0xFF & 0x7) == 0x4) 
            {
                moveClyde();
                return;
            }
            stepClyde();
            return;
        }
        if ((memory[19719] & 0xFF & 0x7) != 0x4) 
        {
            stepClyde();
            return;
        }
        moveClyde();
    }

    private static void moveClyde()
    {
        accumulator = 0x4;
        wrapThroughTunnel();
        if ((flags & 1) == 0) 
        {
            if (memory[19882] != 0) 
            {
                queueCommand(15, 0);
            } else {
                regL = (memory[19728] & 0xFF);
                regH = (memory[19729] & 0xFF);
                pointAtColor();
                if ((memory[getHL()] & 0xFF) != 26) 
                {
                    queueCommand(11, 0);
                }
            }
        }
        reverseClydeIfPending();
        regIX = 19748;
        regIY = 19728;
        addVector();
        memory[19728] = (byte)regL;
        memory[19729] = (byte)regH;
        memory[19738] = memory[19748];
        memory[19739] = memory[19749];
        memory[19755] = memory[19759];
        stepClyde();
    }

    private static void stepClyde()
    {
        regIX = 19738;
        regIY = 19718;
        addVector();
        memory[19718] = (byte)regL;
        memory[19719] = (byte)regH;
        regL = ((regL & 0xFF) >> 3) + 32;
        regH = ((regH & 0xFF) >> 3) + 30;
        memory[19767] = (byte)regL;
        memory[19768] = (byte)regH;
    }

    // bit 0 of flags is cleared only when the tile value lies in 33..58
    private static void wrapThroughTunnel()
    {
        accumulator *= 2;
        int cell = 19721 + (accumulator & 0xFF);
        if ((memory[cell] & 0xFF) == 29) 
        {
            writeByte(cell, 61);
        } else if ((memory[cell] & 0xFF) == 62) 
        {
            writeByte(cell, 30);
        } else if ((memory[cell] & 0xFF) >= 33 && (memory[cell] & 0xFF) < 59) 
        {
            flags &= ~1;
            return;
        }
        // Bit 0 set means the cell was outside 33..58. Callers queue a new direction choice
        // only when this bit is clear.
        flags |= 1;
    }

    private static void reverseBlinkyIfPending() {
        if ((memory[0x4DB1] & 255) == 0) {
            return;
        }

        memory[0x4DB1] = 0;

        memory[0x4D2C] = (byte) (memory[0x4D28] ^ 0x02);
        readTableWord(0x32FF, (memory[0x4D2C] & 255));

        memory[0x4D1E] = (byte) regL;
        memory[0x4D1F] = (byte) regH;

        // Only when 0x4E02 is 34 is the step also copied to the second slot and the direction
        // replaced from regB.
        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D14] = (byte) regL;
        memory[0x4D15] = (byte) regH;

        memory[0x4D28] = (byte) regB;
    }

    private static void reversePinkyIfPending() {
        if ((memory[0x4DB2] & 255) == 0) {
            return;
        }

        memory[0x4DB2] = 0;
        reversePinky();
    }

    private static void reversePinky() {
        memory[0x4D2D] = (byte) (memory[0x4D29] ^ 0x02);
        readTableWord(0x32FF, (memory[0x4D2D] & 255));

        memory[0x4D20] = (byte) regL;
        memory[0x4D21] = (byte) regH;

        // Leaves the byte from 0x4E02 in accumulator when returning early. On the full path it
        // ends holding regB.
        accumulator = (memory[0x4E02] & 255);

        if ((accumulator & 255) != 34) {
            return;
        }

        memory[0x4D16] = (byte) regL;
        memory[0x4D17] = (byte) regH;

        memory[0x4D29] =  (byte) regB;
        accumulator = regB;
    }

    private static void reverseInkyIfPending() {
        if ((memory[0x4DB3] & 255) == 0) {
            return;
        }

        memory[0x4DB3] = 0;
        reverseInky();
    }

    private static void reverseInky() {
        memory[0x4D2E] = (byte) (memory[0x4D2A] ^ 0x02);
        readTableWord(0x32FF, (memory[0x4D2E] & 255));

        memory[0x4D22] = (byte) regL;
        memory[0x4D23] = (byte) regH;

        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D18] = (byte) regL;
        memory[0x4D19] = (byte) regH;

        memory[0x4D2A] = (byte) regB;

        accumulator = regB;
    }

    private static void reverseClydeIfPending() {
        if ((memory[0x4DB4] & 255) == 0) {
           return;
        }

        memory[0x4DB4] = 0;
        reverseClyde();
    }

    private static void reverseClyde() {
        memory[0x4D2F] = (byte) (memory[0x4D2B] ^ 0x02);
        readTableWord(0x32FF, (memory[0x4D2F] & 255));

        memory[0x4D24] = (byte) regL;
        memory[0x4D25] = (byte) regH;

        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D1A] = (byte) regL;
        memory[0x4D1B] = (byte) regH;

        memory[0x4D2B] = (byte) regB;
        accumulator = regB;
    }

    private static void addVector() {

        regL = (memory[regIY + 0] & 255) + (memory[regIX + 0] & 255);
        regH = (memory[regIY + 1] & 255) + (memory[regIX + 1] & 255);
    }

    private static void readTileAhead() {
        addVector();
        pointAtTile();
        accumulator = (memory[getHL()] & 255);
    }

    private static void pointAtTile() {

        setHL(0x4040 + ((regL - 32) & 255) + (((regH - 32) & 31) * 32));
    }

    private static void pointAtColor() {

        // Uses the same index formula as pointAtTile, but in the block at 0x4440.
        setHL(0x4440 + ((regL - 32) & 255) + (((regH - 32) & 31) * 32));
    }

    private static void markTunnel() {

        // Writes 1 when the cell at 0x4440 holds 27 (0x1B, the value colorMaze places) and 0
        // otherwise. The address formula is the same as pointAtColor's.
        writeByte(getBC(), ((memory[0x4440 + ((regL - 32) & 255) + (((regH - 32) & 31) * 32)] & 255) == 27) ? 1 : 0 );
    }


    private static void checkPinkyRelease() {

        if (memory[0x4DA1] != 0) {
            return;
        }

        if (memory[0x4E12] != 0) {
            if (memory[0x4D9F] != 7) {
                return;
            }
        } else {
            if ((memory[0x4E0F] & 255) < (memory[0x4DB8] & 255)) {
                return;
            }
        }

        releasePinky();
    }

    private static void releasePinky() {
        memory[0x4DA1] = 2;
    }

    private static void checkInkyRelease() {

        if (memory[0x4DA2] != 0) {
            return;
        }

        if (memory[0x4E12] != 0) {
            if (memory[0x4D9F] != 17) {
                return;
            }

        } else {
            if ((memory[0x4E10] & 255) < (memory[0x4DB9] & 255)) {
                return;
            }
        }

        releaseInky();
    }

    private static void releaseInky() {
        memory[0x4DA2] = 3;
    }

    private static void checkClydeRelease() {

        if (memory[0x4DA3] != 0) {
            return;
        }

        if (memory[0x4E12] != 0) {
            if (memory[0x4D9F] != 32) {
                return;
            }

            memory[0x4E12] = 0;
            memory[0x4D9F] = 0;
            return;

        } else {
            if ((memory[0x4E11] & 255) < (memory[0x4DBA] & 255)) {
                return;
            }
        }

        releaseClyde();
    }

    private static void releaseClyde() {
        memory[0x4DA3] = 3;
    }

    private static void checkBlinkySpeedUps() {

        if ((memory[0x4DA3] & 255) == 0) {
            return;
        }

        setHL(0x4E0E);

        if ((memory[0x4DB6] & 255) == 0) {
            int delay = 244 - (memory[getHL()] & 255);

            if ((memory[0x4DBB] & 255) < (delay & 255)) {
                return;
            }

            memory[0x4DB6] = 1;
        }

        if (memory[0x4DB7] != 0) {
            return;
        }

        int delay = 244 - (memory[getHL()] & 255);

        if ((memory[0x4DBC] & 255) < (delay & 255)) {
            return;
        }

        memory[0x4DB7] = 1;
    }

    private static void runIntermission1() {

        switch (memory[0x4E06] & 255) {

            case 0x00:
                intermission1Start();
                break;

            case 0x01:
                intermission1WaitPlayer();
                break;

            case 0x02:
                intermission1Turn();
                break;

            case 0x04:
                intermission1WaitGhost();
                break;

            case 0x05:
                intermission1WaitGhostEnd();
                break;

            case 0x06:
                intermission1Finish();
                break;

            default:
                break;
        }
    }

    private static void intermission1Start() {

        if (memory[0x4D3A] != 0x21) {
            moveIntermissionActors();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        fillSideColumns();
        advanceIntermission1();
    }

    private static void advanceIntermission1() {
        memory[0x4E06]++;
    }

    private static void moveIntermissionActors(){

        updatePacman();
        updatePacman();

        moveIntermissionGhost();
    }

    private static void moveIntermissionGhost(){

        updateBlinky();
        updateBlinky();

        toggleAnimationBit();
    }

    private static void intermission1WaitPlayer() {

         if (memory[0x4D3A] != 0x1e) {
             moveIntermissionActors();
             return;
         }

         advanceIntermission1();
     }


    private static void intermission1Turn() {

        if (memory[0x4D32] != 0x1e) {
            moveIntermissionGhost();
            return;
        }

        frightenGhosts();

        memory[0x4EAC] = 0;
        memory[0x4EBC] = 0;

        applyPendingReversal();

        memory[0x4D1C] = (byte) regL;
        memory[0x4D1D] = (byte) regH;

        memory[0x4D30] = memory[0x4D3C];

        setHL(0x216A);

        queueTimedTask();

        advanceIntermission1();
    }


    private static void intermission1WaitGhost() {

         if (memory[0x4D32] != 0x2f) {
             moveIntermissionGhost();
             return;
         }

         advanceIntermission1();
     }


    private static void intermission1WaitGhostEnd(){

         if (memory[0x4D32] != 0x3d) {
             moveIntermissionActors();
             return;
         }

        advanceIntermission1();
    }

    private static void intermission1Finish() {

        updatePacman();
        updatePacman();

        if (memory[0x4D3A] != 0x3d) {
            return;
        }

        // Resets the inner state machine to 0 before stepping the outer sequence, so the next run
        // starts from intermission1Start.
        memory[0x4E06] = 0;

        setHL(0x2196);

        queueTimedTask();

        memory[0x4E04]++;
    }

    private static void runIntermission2() {

        regIY = 0x41D2;

        switch (memory[0x4E07] & 255) {

            case 0x00:
                    intermission2Start();
                break;

            case 0x02:
                intermission2WaitPlayer();
                break;

            case 0x03:
                intermission2Wait119();
                break;

            case 0x04:
                intermission2Draw120();
                break;

            case 0x05:
                intermission2Draw123();
                break;

            case 0x06:
                intermission2Draw126();
                 break;

            case 0x07:
                intermission2Wait128();
                break;

            case 0x09:
                intermission2TearFree();
                break;

            case 0x0B:
                intermission2WaitEnd();
                break;

            case 0x0D:
                intermission2Finish();
                break;

            default:
                break;
        }
    }

    private static void intermission2Start() {

        writeByte(0x45D2, 0x01);
        writeByte(0x45D3, 0x01);
        writeByte(0x45F2, 0x01);
        writeByte(0x45F3, 0x01);

        fillSideColumns();

        writeByte(regIY + 0, 0x60);
        writeByte(regIY + 1, 0x61);

        setHL(0x21DC);

        queueTimedTask();

        advanceIntermission2();
    }

    private static void intermission2WaitPlayer() {

        if (memory[0x4D3A] != 0x2c) {
            moveIntermissionActors();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        advanceIntermission2();
    }

    private static void advanceIntermission2() {
        memory[0x4E07]++;
    }

    private static void intermission2Wait119() {

        if (memory[0x4D01] != 0x77 && memory[0x4D01] != 0x78) {
            moveIntermissionActors();
            return;
        }

        memory[0x4D4E] = (byte) 0x84;
        memory[0x4D4F] = 0x20;

        memory[0x4D50] = (byte) 0x84;
        memory[0x4D51] = 0x20;

        advanceIntermission2();
    }

    private static void intermission2Draw120() {

        if (memory[0x4D01] != 0x78) {
            moveIntermission2Actors();
            return;
        }

        writeByte(regIY + 0, 0x62);
        writeByte(regIY + 1, 0x63);

        advanceIntermission2();
    }

    private static void intermission2Draw123() {

        if (memory[0x4D01] != 0x7b) {
            moveIntermission2Actors();
            return;
        }

        writeByte(regIY + 0, 0x64);
        writeByte(regIY + 1, 0x65);
        writeByte(regIY + 32, 0x66);
        writeByte(regIY + 33, 0x67);

        advanceIntermission2();
    }

    private static void moveIntermission2Actors() {
        updatePacman();
        updatePacman();

        updateBlinky();
        toggleAnimationBit();
    }

    private static void intermission2Draw126() {

        if (memory[0x4D01] != 0x7e) {
            moveIntermission2Actors();
            return;
        }

        writeByte(regIY + 0, 0x68);
        writeByte(regIY + 1, 0x69);
        writeByte(regIY + 32, 0x6a);
        writeByte(regIY + 33, 0x6b);

        advanceIntermission2();
    }

    private static void intermission2Wait128() {

        if ((memory[0x4D01] & 255) != 0x80) {
            moveIntermission2Actors();
            return;
        }

        setHL(0x2265);

        queueTimedTask();

        advanceIntermission2();
    }

    private static void intermission2TearFree() {

        memory[0x4D01]+=2;

        writeByte(regIY + 0, 0x6c);
        writeByte(regIY + 1, 0x6d);
        writeByte(regIY + 32, 0x40);
        writeByte(regIY + 33, 0x40);

        setHL(0x2280);
        queueTimedTask();

        advanceIntermission2();
    }

    private static void intermission2WaitEnd() {

        setHL(0x2287);
        queueTimedTask();

        advanceIntermission2();
    }

    private static void intermission2Finish() {
        memory[0x4E07] = 0;

        memory[0x4E04]+=2;
    }

    private static void runIntermission3() {
        switch (memory[0x4E08] & 255) {
            case 0x00:
                intermission3Start();
                break;

            case 0x01:
                intermission3Turn();
                break;

            case 0x03:
                intermission3WaitGhost();
                break;

            case 0x04:
                intermission3WaitGhostBack();
                break;

            case 0x05:
                intermission3Finish();
                break;

            default:
                break;
        }
    }

    private static void intermission3Start() {
        if (memory[0x4D3A] != 0x25) {
            moveIntermissionActors();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        fillSideColumns();

        advanceIntermission3();
    }

    private static void advanceIntermission3() {
        memory[0x4E08]++;
    }

    private static void intermission3Turn() {
        if ((memory[0x4D01] & 255) != 0xff && (memory[0x4D01] & 255) != 0xfe) {
            moveIntermissionActors();
            return;
        }

        memory[0x4D01] += 2;

        // Sets the pending flag and consumes it immediately through reverseBlinkyIfPending.
        memory[0x4DB1] = 1;

        reverseBlinkyIfPending();

        setHL(0x22D8);
        queueTimedTask();

        advanceIntermission3();
    }

    private static void intermission3WaitGhost() {
        if ((memory[0x4D32] & 255) != 0x2d) {
            moveIntermission3Actors();
            return;
        }

        advanceIntermission3();
    }

    private static void moveIntermission3Actors() {
        memory[0x4DD2] = memory[0x4D00];
        memory[0x4DD3] = (byte) (memory[0x4D01] - 8);

        moveIntermissionActors();
    }

    private static void intermission3WaitGhostBack() {
        if ((memory[0x4D32] & 255) != 0x1e) {
            moveIntermission3Actors();
            return;
        }

        advanceIntermission3();
    }

    private static void intermission3Finish(){

        memory[0x4E08] = 0;

        setHL(0x2303);

        queueTimedTask();

        memory[0x4E04]++;
    }

    private static void initBoard() {

        fillBytes(0x4c00, 0x00, 958);

        fillBytes(0x5040,0x00,64);

        clearColors();

        // regB must be 0 before clearScreen so that the full 1024-tile clear path runs.
        regB = 0;

        clearScreen();

        memory[0x4C80] = (byte) 0xc0;
        memory[0x4C81] = 0x4c;

        memory[0x4C82] = (byte) 0xc0;
        memory[0x4C83] = 0x4c;

        fillBytes(0x4cc0, 0xff, 64);

        runCommandQueue();

    }

    // Executes queued draw commands until one with bit 7 set is reached
    private static void runCommandQueue() {

        for (;;) {

            regL = (memory[0x4C82] & 255);
            regH = (memory[0x4C83] & 255);

            int opcode = memory[getHL()] & 255;

            if ((opcode & 0x80) != 0) {
                return;
            }

            writeByte(getHL(), 0xff);

            regL++;

            regB = memory[getHL()] & 255;

            writeByte(getHL(), 0xff);

            regL++;

            if ((regL & 255) == 0) {
                regL = 0x00c0;
            }

            memory[0x4C82] = (byte) regL;
            memory[0x4C83] = (byte) regH;

            // The raw opcode is kept in lastCommand even when no branch below handles it.
            lastCommand = opcode;

            if (opcode == 0x00) {
                if (!skipRedraw) {
                    clearScreen();
                }

            } else if (opcode == 0x01) {
                colorMaze();

            } else if (opcode == 0x02) {
                levelCleared = false;
                stepsPerFrame = 3;
                frameMillis = 19;
                drawWalls();

            } else if (opcode == 0x03) {
                restoreDots();
            }

            else if (opcode == 0x04) {
                initActors();
            }

           else if (opcode == 0x05) {
                initGhostRelease();
            }

            else if (opcode == 0x06) {
                clearColors();
            }

            else if (opcode == 0x07) {
                startAttract();
            }

            else if (opcode == 0x08) {
                chooseBlinkyDirection();
            }

            else if (opcode == 0x09) {
                choosePinkyDirection();
            }

            else if (opcode == 0x0A) {
                chooseInkyDirection();
            }

            else if (opcode == 0x0B) {
                chooseClydeDirection();

            } else if (opcode == 0x0C) {
                chooseFrightenedDirection(0);
            }

           else if (opcode == 0x0D) {
                chooseFrightenedDirection(1);
            }

           else if (opcode == 0x0E) {
                chooseFrightenedDirection(2);
            }

           else if (opcode == 0x0F) {
                chooseFrightenedDirection(3);
            }

           else if (opcode == 0x10) {
                loadLevelSettings();
            }

            else if (opcode == 0x11) {
                clearActors();
            }

           else if (opcode == 0x12) {
                resetDots();
            }

           else if (opcode == 0x13) {
                eraseDots();

            } else if (opcode == 0x14) {
                initGameSettings();

            }

           else if (opcode == 0x15) {
                saveDots();
            }

           else if (opcode == 0x16) {
                incrementStep();
            }

           else if (opcode == 0x17) {
                choosePlayerDirection();
            }

            else if (opcode == 0x18) {
                resetScores();
            }

           else if (opcode == 0x19) {
                addScore();
            }

            else if (opcode == 0x1A) {
                drawLives();
            }

            else if (opcode == 0x1B) {
                drawLevelIcons();
            }

           else if (opcode == 0x1C) {
                drawText();
            }

           else if (opcode == 0x1E) {
                hideActors();
             }
        }
    }

    private static void incrementStep() {
        memory[0x4E04]++;
    }

    private static void clearScreen() {

        if (regB == 0) {

            graphics.setColor(0x000000);

            if (compactLayout){
            graphics.fillRect(0, 0, 196, 233);
            } else {
                graphics.fillRect(0, 21, 196, 231);
            }

            fillBytes(0x4000, 0x40, 1024);

        } else if (regB == 1) {

            graphics.setColor(0x000000);

            if (compactLayout){
                graphics.fillRect(0, 16, 196, 221);
            } else {
                graphics.fillRect(0, 21, 196, 217);
            }

            fillBytes(0x4040, 0x40, 896);
        }
    }

    private static void clearColors(){
        fillBytes(0x4400, 0x00, 960);
    }

    private static void drawWalls() {
        // Run-length encoded list: a value without bit 7 is a skip count followed by the tile to write

        int dest = 0x4000;
        int value;

        int src = 0x3435;

        while ((value = memory[src] & 255) != 0) {

            if ((value & 0x80) == 0) {

                dest = dest + value;
                dest--;

                src++;
                value = memory[src] & 255;
            }

            dest++;
            writeByte(dest, value);

            int saved = dest;
            writeByte(0x83E0 + ((dest & 31) * 2) - saved, value ^ 0x01);

            dest = saved;

            src++;

        }
    }

    private static void restoreDots() {
        // Restores the dot tiles from the bit masks at 0x4E16

        int dest = 0x4000;
        int rowAddr = 0x4E16;
        int srcAddr = 0x35b5;

        int rowCount = 30;
        int colCount;
        int bits;
        int value;


       // This runs 30 rows of 8 cells, 240 cells in all. Each table byte at 0x35B5 is a delta
       // added to dest, so cell addresses build up cumulatively and must match saveDots exactly.
       do {

            colCount = 8;
            bits = memory[rowAddr] & 255;

            do {

                value = memory[srcAddr] & 255;

                dest += (value & 255);


                // The most significant bit belongs to the first cell of the row. saveDots shifts
                // left once per cell, so its first cell also ends up in bit 7.
                if ((bits & 0x80) != 0) {
                    writeByte(dest, 0x10);
                }

               bits <<= 1;

                srcAddr++;

            } while (--colCount!= 0);

             rowAddr++;

        } while (--rowCount!= 0);

        writeByte(0x4064, memory[0x4e34]);
        writeByte(0x4078, memory[0x4e35]);
        writeByte(0x4384, memory[0x4e36]);
        writeByte(0x4398, memory[0x4e37]);
    }

        private static void saveDots() {
        // Stores the dot tiles as bit masks at 0x4E16

        int dest = 0x4000;
        int rowAddr = 0x4E16;
        int srcAddr = 0x35b5;

        int rowCount = 30;

        int colCount;
        int value;

        do {

            colCount = 8;

            do {

                value = memory[srcAddr] & 255;

                dest += value;

                writeByte(rowAddr, memory[rowAddr] << 1);

                if ((memory[dest] & 255) == 0x10) {
                    writeByte(rowAddr, memory[rowAddr] | 0x01);

                }

                srcAddr++;

            } while (--colCount != 0);

            rowAddr++;

        } while (--rowCount != 0);

        // This is the inverse of the tail of restoreDots, and the same four cells must be listed in
        // both places.
        memory[0x4e34] = memory[0x4064];
        memory[0x4e35] = memory[0x4078];
        memory[0x4e36] = memory[0x4384];
        memory[0x4e37] = memory[0x4398];
    }

    private static void resetDots() {

        // With every bit set, the next restoreDots writes tile 0x10 into all 240 masked cells. The
        // four extra cells get 0x14.
        fillBytes(0x4e16, 0xff, 30);

        fillBytes(0x4e34, 0x14, 4);
    }


    private static void colorMaze(){

        fillBytes(0x4440, regB == 2 ? 0x1f : 0x10, 896);

         fillBytes(0x47c0, 0x0F, 64);

        if ((regB & 255) != 1){
            return;
        }

        int pos = 0x45A0;

        for (int row = 0; row < 6; row++) {
            writeByte(pos + 12, 0x1a);
            writeByte(pos + 24, 0x1a);

             pos += 0x20;
        }

        int pos2 = 0x4440;

        for (int row = 0; row < 5; row++) {

            writeByte(pos2 + 14, 0x1b);
            writeByte(pos2 + 15, 0x1b);
            writeByte(pos2 + 16, 0x1b);

            pos2 += 0x20;
        }

        int pos3 = 0x4720;

        for (int row = 0; row < 5; row++) {

            writeByte(pos3 + 14, 0x1b);
            writeByte(pos3 + 15, 0x1b);
            writeByte(pos3 + 16, 0x1b);

            pos3 += 0x20;
        }

        writeByte(0x45ed, 0x18);
        writeByte(0x460d, 0x18);

    }

    private static void initActors() {

        writeByte(0x4C02,0x20);
        writeByte(0x4C04,0x20);
        writeByte(0x4C06,0x20);
        writeByte(0x4C08,0x20);

        writeByte(0x4C0a,0x2c);

        writeByte(0x4C0c,0x3F);

        writeByte(0x4C03,0x01);
        writeByte(0x4C05,0x03);
        writeByte(0x4C07,0x05);
        writeByte(0x4C09,0x07);

        writeByte(0x4C0b,0x09);

        writeByte(0x4C0d,0x00);

        if ((regB & 255) == 0) {

            memory[0x4D00] = 100;
            memory[0x4D01] = -128;
            memory[0x4D02] = 124;
            memory[0x4D03] = -128;
            memory[0x4D04] = 124;
            memory[0x4D05] = -112;
            memory[0x4D06] = 124;
            memory[0x4D07] = 112;

            memory[0x4D08] = -60;
            memory[0x4D09] = -128;

            memory[0x4D0A] = 44;
            memory[0x4D0B] = 46;
            memory[0x4D31] = 44;
            memory[0x4D32] = 46;

            memory[0x4D0C] = 47;
            memory[0x4D0D] = 46;
            memory[0x4D33] = 47;
            memory[0x4D34] = 46;

            memory[0x4D0E] = 47;
            memory[0x4D0F] = 48;
            memory[0x4D35] = 47;
            memory[0x4D36] = 48;

            memory[0x4D10] = 47;
            memory[0x4D11] = 44;
            memory[0x4D37] = 47;
            memory[0x4D38] = 44;

            memory[0x4D12] = 56;
            memory[0x4D13] = 46;
            memory[0x4D39] = 56;
            memory[0x4D3A] = 46;

            memory[0x4D14] = 0;
            memory[0x4D15] = 1;

            memory[0x4D1E] = 0;
            memory[0x4D1F] = 1;

            memory[0x4D16] = 1;
            memory[0x4D17] = 0;

            memory[0x4D20] = 1;
            memory[0x4D21] = 0;

            memory[0x4D18] = -1;
            memory[0x4D19] = 0;

            memory[0x4D22] = -1;
            memory[0x4D23] = 0;

            memory[0x4D1A] = -1;
            memory[0x4D1B] = 0;

            memory[0x4D24] = -1;
            memory[0x4D25] = 0;

            memory[0x4D1C] = 0;
            memory[0x4D1D] = 1;

            memory[0x4D26] = 0;
            memory[0x4D27] = 1;

            memory[0x4D28] = 2;
            memory[0x4D29] = 1;

            memory[0x4D2C] = 2;
            memory[0x4D2D] = 1;

            memory[0x4D2A] = 3;
            memory[0x4D2B] = 3;

            memory[0x4D2E] = 3;
            memory[0x4D2F] = 3;

            memory[0x4D30] = 2;
            memory[0x4D3C] = 2;

            memory[0x4DD2] = 0;
            memory[0x4DD3] = 0;

            playerAnimCount = 0;

            lastPlayerX = memory[0x4D08] & 255;
            lastPlayerY = memory[0x4D09] & 255;

            inputBits = 0;

        } else {

            memory[0x4D00] = -108;
            memory[0x4D01] = 0;

            memory[0x4D02] = -108;
            memory[0x4D03] = 0;

            memory[0x4D04] = -108;
            memory[0x4D05] = 0;

            memory[0x4D06] = -108;
            memory[0x4D07] = 0;

            memory[0x4D0A] = 50;
            memory[0x4D0B] = 30;
            memory[0x4D0C] = 50;
            memory[0x4D0D] = 30;
            memory[0x4D0E] = 50;
            memory[0x4D0F] = 30;
            memory[0x4D10] = 50;
            memory[0x4D11] = 30;

            memory[0x4D31] = 50;
            memory[0x4D32] = 30;
            memory[0x4D33] = 50;
            memory[0x4D34] = 30;
            memory[0x4D35] = 50;
            memory[0x4D36] = 30;
            memory[0x4D37] = 50;
            memory[0x4D38] = 30;

            memory[0x4D14] = 0;
            memory[0x4D15] = 1;

            memory[0x4D16] = 0;
            memory[0x4D17] = 1;

            memory[0x4D18] = 0;
            memory[0x4D19] = 1;

            memory[0x4D1A] = 0;
            memory[0x4D1B] = 1;

            memory[0x4D1E] = 0;
            memory[0x4D1F] = 1;

            memory[0x4D20] = 0;
            memory[0x4D21] = 1;

            memory[0x4D22] = 0;
            memory[0x4D23] = 1;

            memory[0x4D24] = 0;
            memory[0x4D25] = 1;

            memory[0x4D1C] = 0;
            memory[0x4D1D] = 1;

            memory[0x4D26] = 0;
            memory[0x4D27] = 1;

            fillBytes(0x4D28, 0x2, 9);

            memory[0x4D3C] = 2;

            memory[0x4D08] = -108;
            memory[0x4D09] = 8;

            memory[0x4D12] = 50;
            memory[0x4D13] = 31;
            memory[0x4D39] = 50;
            memory[0x4D3A] = 31;

            playerAnimCount = 0;

            lastPlayerX = memory[0x4D08] & 255;
            lastPlayerY = memory[0x4D09] & 255;
        }
    }


    private static void hideActors() {
        setHL(0);

        // The same coordinate goes to the saved pair, to 0x4D08/0x4D09, and, through
        // setGhostPositions, to all four position pairs.
        memory[0x4DD2] = (byte) regL;
        memory[0x4DD3] = (byte) regH;

        memory[0x4D08] = (byte) regL;
        memory[0x4D09] = (byte) regH;

        setGhostPositions();
    }

    private static void setGhostPositions() {
        memory[0x4D00] = (byte) regL;
        memory[0x4D01] = (byte) regH;

        memory[0x4D02] = (byte) regL;
        memory[0x4D03] = (byte) regH;

        memory[0x4D04] = (byte) regL;
        memory[0x4D05] = (byte) regH;

        memory[0x4D06] = (byte) regL;
        memory[0x4D07] = (byte) regH;
    }

    private static void initGhostRelease() {

        memory[0x4D94] = 0x55;

        if ((regB & 255) == 1) {
            return;
        }

        memory[0x4DA0] = 1;
    }

    private static void startAttract() {

        memory[0x4E00] = 1;

        demoMode = true;

        memory[0x4E01] = 0;
    }

    private static void clearActors(){

        // Zeroes 0x4D00..0x4DFF, which wipes every position, direction and pending-move byte set
        // up by initActors.
        fillBytes(0x4d00,0x00,256);
    }

    private static void initGameSettings() {
        memory[0x4e6b] = 1;
        memory[0x4e6d] = 1;
        memory[0x4e6f] = 0x03;
        memory[0x4e71] = memory[0x2728];

        readTableWord(0x272C, 0x0000);

        memory[0x4e73] = (byte) regL;
        memory[0x4e74] = (byte) regH;

        memory[0x4e72] = 0;
}

    private static void chooseBlinkyDirection() {
        // With bit 0 of 0x4DC1 clear and mode 3 at 0x4E04, each mover heads for a fixed target
        // given through setDE; otherwise it heads for the target read from 0x4D39/0x4D3A.
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4DB6] & 0xFF) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            regL = memory[0x4D0A] & 0xFF;
            regH = memory[0x4D0B] & 0xFF;
            accumulator = memory[0x4D2C] & 0xFF;
            setDE(0x221D);
            chooseNearestDirection();
            memory[0x4D1E] = (byte) regL;
            memory[0x4D1F] = (byte) regH;
            memory[0x4D2C] = (byte) accumulator;
        } else {
            regL = memory[0x4D0A] & 0xFF;
            regH = memory[0x4D0B] & 0xFF;
            regE = memory[0x4D39] & 0xFF;
            regD = memory[0x4D3A] & 0xFF;
            accumulator = memory[0x4D2C] & 0xFF;
            chooseNearestDirection();
            memory[0x4D1E] = (byte) regL;
            memory[0x4D1F] = (byte) regH;
            memory[0x4D2C] = (byte) accumulator;
        }
    }

    private static void choosePinkyDirection() {
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            regL = memory[0x4D0C] & 0xFF;
            regH = memory[0x4D0D] & 0xFF;
            accumulator = memory[0x4D2D] & 0xFF;
            setDE(0x391D);
            chooseNearestDirection();
            memory[0x4D20] = (byte) regL;
            memory[0x4D21] = (byte) regH;
            memory[0x4D2D] = (byte) accumulator;
        } else {
            regE = memory[0x4D39] & 0xFF;
            regD = memory[0x4D3A] & 0xFF;
            regL = memory[0x4D1C] & 0xFF;
            regH = memory[0x4D1D] & 0xFF;
            setHL(getHL() << 2);
            setHL(getHL() + getDE());
            setDE(getHL());
            regL = memory[0x4D0C] & 0xFF;
            regH = memory[0x4D0D] & 0xFF;
            accumulator = memory[0x4D2D] & 0xFF;
            chooseNearestDirection();
            memory[0x4D20] = (byte) regL;
            memory[0x4D21] = (byte) regH;
            memory[0x4D2D] = (byte) accumulator;
        }
    }

    private static void chooseInkyDirection() {
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            regL = memory[0x4D0E] & 0xFF;
            regH = memory[0x4D0F] & 0xFF;
            accumulator = memory[0x4D2E] & 0xFF;
            setDE(0x2040);
            chooseNearestDirection();
            memory[0x4D22] = (byte) regL;
            memory[0x4D23] = (byte) regH;
            memory[0x4D2E] = (byte) accumulator;
        } else {
            regC = memory[0x4D0A] & 0xFF;
            regB = memory[0x4D0B] & 0xFF;
            regE = memory[0x4D39] & 0xFF;
            regD = memory[0x4D3A] & 0xFF;
            regL = memory[0x4D1C] & 0xFF;
            regH = memory[0x4D1D] & 0xFF;
            setHL(getHL() * 2);
            setHL(getHL() + getDE());
            regL *= 2;
            regL -= regC;
            regH *= 2;
            regH -= regB;
            setDE(getHL());
            regL = memory[0x4D0E] & 0xFF;
            regH = memory[0x4D0F] & 0xFF;
            accumulator = memory[0x4D2E] & 0xFF;
            chooseNearestDirection();
            memory[0x4D22] = (byte) regL;
            memory[0x4D23] = (byte) regH;
            memory[0x4D2E] = (byte) accumulator;
        }
    }

    private static void chooseClydeDirection() {
        // This is the same test the other movers use: either condition failing switches to the
        // distance-checked path in chooseClydeChase.
        if ((memory[0x4DC1] & 0xFF & 0x01) != 0) {
            chooseClydeChase();
            return;
        }
        if (memory[0x4E04] != 3) {
            chooseClydeChase();
            return;
        }
        chooseClydeScatter();
    }

    private static void chooseClydeScatter() {
        regL = memory[0x4D10] & 0xFF;
        regH = memory[0x4D11] & 0xFF;
        accumulator = memory[0x4D2F] & 0xFF;
        setDE(0x3B40);
        chooseNearestDirection();
        memory[0x4D24] = (byte) regL;
        memory[0x4D25] = (byte) regH;
        memory[0x4D2F] = (byte) accumulator;
    }

    private static void chooseClydeChase() {
        regIX = 0x4D39;
        regIY = 0x4D10;
        computeDistance();
        // A squared distance under 64 means a true distance under 8 units; inside that range the
        // fixed-target path in chooseClydeScatter is used.
        if (getHL() < 64) {
            chooseClydeScatter();
            return;
        }
        regL = memory[0x4D10] & 0xFF;
        regH = memory[0x4D11] & 0xFF;
        regE = memory[0x4D39] & 0xFF;
        regD = memory[0x4D3A] & 0xFF;
        accumulator = memory[0x4D2F] & 0xFF;
        chooseNearestDirection();
        memory[0x4D24] = (byte) regL;
        memory[0x4D25] = (byte) regH;
        memory[0x4D2F] = (byte) accumulator;
    }

    private static void chooseFrightenedDirection(int index) {
        if ((memory[0x4DAC + index] & 0xFF) != 0) {
            setDE(0x2E2C);
            regL = memory[0x4D0A + index * 2] & 0xFF;
            regH = memory[0x4D0B + index * 2] & 0xFF;
            accumulator = memory[0x4D2C + index] & 0xFF;
            chooseNearestDirection();
            writeByte(0x4D1E + index * 2, regL);
            writeByte(0x4D1F + index * 2, regH);
            writeByte(0x4D2C + index, accumulator);
        } else {
            regL = memory[0x4D0A + index * 2] & 0xFF;
            regH = memory[0x4D0B + index * 2] & 0xFF;
            accumulator = memory[0x4D2C + index] & 0xFF;
            chooseRandomDirection();
            writeByte(0x4D1E + index * 2, regL);
            writeByte(0x4D1F + index * 2, regH);
            writeByte(0x4D2C + index, accumulator);
        }
    }

    private static void choosePlayerDirection() {
        if (memory[0x4DA7] != 0) {
            regL = memory[0x4D12] & 0xFF;
            regH = memory[0x4D13] & 0xFF;
            regE = memory[0x4D0C] & 0xFF;
            regD = memory[0x4D0D] & 0xFF;
            accumulator = memory[0x4D3C] & 0xFF;
            chooseNearestDirection();
            memory[0x4D26] = (byte) regL;
            memory[0x4D27] = (byte) regH;
            memory[0x4D3C] = (byte) accumulator;
        } else {
            regL = memory[0x4D39] & 0xFF;
            regH = memory[0x4D3A] & 0xFF;
            regC = memory[0x4D0C] & 0xFF;
            regB = memory[0x4D0D] & 0xFF;
            regL *= 2;
            regL -= regC;
            regH *= 2;
            regH -= regB;
            setDE(getHL());
            regL = memory[0x4D12] & 0xFF;
            regH = memory[0x4D13] & 0xFF;
            accumulator = memory[0x4D3C] & 0xFF;
            chooseNearestDirection();
            memory[0x4D26] = (byte) regL;
            memory[0x4D27] = (byte) regH;
            memory[0x4D3C] = (byte) accumulator;
        }
    }

    // Picks a random direction, skipping the reverse one and blocked tiles.
    private static void chooseRandomDirection() {
        memory[0x4D3E] = (byte) regL;
        memory[0x4D3F] = (byte) regH;
        accumulator ^= 0x02;
        memory[0x4D3D] = (byte) accumulator;
        nextRandom();
        accumulator &= 0x03;
        setHL(0x4D3B);
        writeByte(getHL(), accumulator);
        accumulator *= 2;
        regIX = 0x32FF + accumulator;
        regIY = 0x4D3E;
        while (true) {
            if ((memory[0x4D3D] & 0xFF) != (memory[getHL()] & 0xFF)) {
                readTileAhead();
                if ((accumulator & 0xC0) != 0xC0) {
                    regL = memory[regIX + 0] & 0xFF;
                    regH = memory[regIX + 1] & 0xFF;
                    accumulator = memory[0x4D3B] & 0xFF;
                    return;
                }
            }
            regIX += 2;
            setHL(0x4D3B);
            writeByte(getHL(), memory[getHL()] + 1);
            writeByte(getHL(), memory[getHL()] & 0x03);
        }
    }

    // Tries the four directions except the reverse one and keeps the one
    // whose next tile lies closest to the target in regE/regD.
    private static void chooseNearestDirection() {
        memory[0x4D3E] = (byte) regL;
        memory[0x4D3F] = (byte) regH;
        memory[0x4D40] = (byte) regE;
        memory[0x4D41] = (byte) regD;
        memory[0x4D3B] = (byte) accumulator;
        accumulator ^= 0x02;
        memory[0x4D3D] = (byte) accumulator;
        memory[0x4D44] = (byte) 0xFF;
        memory[0x4D45] = (byte) 0xFF;
        regIX = 0x32FF;
        regIY = 0x4D3E;
        setHL(0x4DC7);
        writeByte(getHL(), 0);
        do {
            if ((memory[0x4D3D] & 0xFF) != (memory[getHL()] & 0xFF)) {
                addVector();
                memory[0x4D42] = (byte) regL;
                memory[0x4D43] = (byte) regH;
                pointAtTile();
                if ((memory[getHL()] & 0xFF & 0xC0) != 0xC0) {
                    // computeDistance reads its two points through regIX and regIY, so
                    // the table cursor is saved here and put back after the call.
                    int savedX = regIX;
                    int savedK = regIY;
                    regIX = 0x4D40;
                    regIY = 0x4D42;
                    computeDistance();
                    regIX = savedX;
                    regIY = savedK;
                    setDE(getHL());
                    regL = memory[0x4D44] & 0xFF;
                    regH = memory[0x4D45] & 0xFF;
                    if (getHL() >= getDE()) {
                        memory[0x4D44] = (byte) regE;
                        memory[0x4D45] = (byte) regD;
                        memory[0x4D3B] = memory[0x4DC7];
                    }
                }
            }
            regIX += 2;
            setHL(0x4DC7);
            writeByte(getHL(), memory[getHL()] + 1);
        } while ((memory[getHL()] & 0xFF) != 4);

        accumulator = memory[0x4D3B] & 0xFF;
        // The index is doubled to reach its two-byte table entry and halved again afterwards, so
        // accumulator leaves holding the direction index.
        accumulator *= 2;
        accumulator &= 0xFF;
        regIX = 0x32FF + accumulator;
        regL = memory[regIX + 0] & 0xFF;
        regH = memory[regIX + 1] & 0xFF;
        accumulator >>= 1;
    }

    // Sum of the squared coordinate differences of the points at regIX and regIY.
    private static void computeDistance() {
        int x1 = memory[regIX + 0] & 0xFF;
        int x2 = memory[regIY + 0] & 0xFF;
        if (x1 >= x2) {
            accumulator = x1 - x2;
        } else {
            accumulator = x2 - x1;
        }
        squareAccumulator();
        int saved = getHL();
        int y1 = memory[regIX + 1] & 0xFF;
        int y2 = memory[regIY + 1] & 0xFF;
        if (y1 >= y2) {
            accumulator = y1 - y2;
        } else {
            accumulator = y2 - y1;
        }
        squareAccumulator();
        setHL(getHL() + saved);
    }

    // Shift-and-add multiplication of accumulator by itself.
    private static void squareAccumulator() {
        regH = regE = accumulator;
        regD = 0;
        regL = 0x00;
        regC = 8;
        do {
            if ((getHL() & 0x8000) == 0) {
                setHL(getHL() * 2);
            } else {
                setHL(getHL() * 2);
                setHL(getHL() + getDE());
            }
            regC--;
        } while (regC != 0);
    }

    // Advances the seed (seed * 5 + 1) and reads a byte at that address.
    private static void nextRandom() {
        regL = memory[0x4DC9] & 0xFF;
        regH = memory[0x4DCA] & 0xFF;
        setHL(getHL() * 5);
        incrementHL();
        regH &= 0x1F;
        accumulator = memory[getHL()] & 0xFF;
        memory[0x4DC9] = (byte) regL;
        memory[0x4DCA] = (byte) regH;
    }

    private static void eraseDots() {
        for (int index = 0x4040; index != 0x4380; index++) {
            if ((memory[index] & 0xFF) == 0x10 ||
                    (memory[index] & 0xFF) == 0x12 ||
                    (memory[index] & 0xFF) == 0x14) {
                writeByte(index, 0x40);
            }
        }
    }

    private static void addScore() {
        if ((memory[0x4E00] & 0xFF) == 0x01) {
            return;
        }
        readTableWord(0x2B17, regB);
        exchangeDEHL();
        pointAtScore();
        accumulator = regE;
        addToAccumulator(memory[getHL()] & 0xFF);
        decimalAdjust();
        writeByte(getHL(), accumulator);
        incrementHL();
        accumulator = regD;
        addWithCarry(memory[getHL()] & 0xFF);
        decimalAdjust();
        writeByte(getHL(), accumulator);
        regE = accumulator;
        incrementHL();
        accumulator = 0;
        addWithCarry(memory[getHL()] & 0xFF);
        decimalAdjust();
        writeByte(getHL(), accumulator);
        regD = accumulator;
        exchangeDEHL();
        setHL(getHL() * 16);
        int threshold = memory[0x4E71] & 0xFF;
        threshold--;
        if ((threshold & 0xFF) < (regH & 0xFF)) {
            awardExtraLife();
        }
        drawScore();
        setDE(getDE() + 0x03);
        setHL(0x4E8A);
        regB = 0x03;
        do {
            int digit = memory[getDE()] & 0xFF;
            if (digit < (memory[getHL()] & 0xFF)) {
                return;
            }
            if (digit != (memory[getHL()] & 0xFF)) {
                break;
            }
            setDE(getDE() - 1);
            setHL(getHL() - 1);
        } while ((--regB & 0xFF) != 0);
        if ((regB & 0xFF) == 0) {
            return;
        }
        pointAtScore();
        setDE(0x4E88);
        setBC(0x03);
        do {
            writeByte(getDE(), memory[getHL()]);
            incrementDE();
            incrementHL();
            decrementBC();
        } while (getBC() != 0);
        setDE(getDE() - 1);
        setBC(0x0304);
        setHL(0x43F2);
        drawBcdNumber();
    }

    private static void drawScore() {
        setBC(0x0304);
        setHL(0x43FC);
        drawBcdNumber();
    }

    private static void drawBcdNumber() {
        regB &= 0xFF;
        do {
            accumulator = memory[getDE()] & 0xFF;
            accumulator = accumulator >> 4 | accumulator << 4;
            drawDigit();
            accumulator = memory[getDE()] & 0xFF;
            drawDigit();
            setDE(getDE() - 1);
        } while (--regB != 0);
    }

    // Draws one score digit; leading zeros become blank tiles while regC counts down.
    private static void drawDigit() {
        int value = accumulator & 0x0F;
        if (value != 0) {
            regC = 0;
        } else if ((value = regC) != 0) {
            value = 0x40;
            regC--;
        }
        writeByte(getHL(), value);
        setHL(getHL() - 1);
    }

    private static void resetScores() {
        regB = 0x00;
        drawText();
        fillBytes(0x4E80, 0x00, 0x08);
        setBC(0x0304);
        setDE(0x4E82);
        setHL(0x43FC);
        drawBcdNumber();
        setBC(0x0304);
        setDE(0x4E86);
        setHL(0x43E9);
        regC = 6;
        drawBcdNumber();
    }

    private static void pointAtScore() {
        setHL(0x4E80);
    }

    private static void awardExtraLife() {
        int flagAddress = getDE() + 1;
        if ((memory[flagAddress] & 0xFF & 0x01) != 0) return;
        writeByte(flagAddress, memory[flagAddress] | 0x01);
        memory[0x4E9C] = (byte) (memory[0x4E9C] | 0x01);
        memory[0x4E14] = (byte) (memory[0x4E14] + 1);
        memory[0x4E15] = (byte) (memory[0x4E15] + 1);
        regB = memory[0x4E15] & 0xFF;
        drawLifeIcons();
    }

    private static void drawLifeIcons() {
        regB &= 0xFF;
        setHL(0x401A);
        int count = 0x05;
        if (regB != 0 && regB < 6) {
            do {
                accumulator = 0x20;
                drawIcon();
                setHL(getHL() - 2);
                count--;
                regB--;
            } while (regB != 0);
        }
        while (true) {
            count--;
            if ((count & 0x80) != 0) return;
            eraseIcon();
            setHL(getHL() - 2);
        }
    }

    private static void drawLives() {
        if ((memory[0x4E00] & 0xFF) == 0x01) {
            return;
        }
        setHL(0x2B73);
        fillTileRectangle();
        regB = memory[0x4E15] & 0xFF;
        drawLifeIcons();
    }

    private static void eraseIcon() {
        accumulator = 0x40;
        fillIcon();
    }

    private static void fillIcon() {
        int cell = getHL();
        writeByte(cell, accumulator);
        cell++;
        writeByte(cell, accumulator);
        cell += 0x1F;
        writeByte(cell, accumulator);
        cell++;
        writeByte(cell, accumulator);
    }

    private static void drawIcon() {
        int cell = getHL();
        writeByte(cell, accumulator);
        accumulator++;
        cell++;
        writeByte(cell, accumulator);
        accumulator++;
        cell += 0x1F;
        writeByte(cell, accumulator);
        accumulator++;
        cell++;
        writeByte(cell, accumulator);
    }

    // Reads a header (target address, fill tile, width, height) and fills that rectangle.
    private static void fillTileRectangle() {
        regE = memory[getHL()] & 0xFF;
        incrementHL();
        regD = memory[getHL()] & 0xFF;
        incrementHL();
        regC = memory[getHL()] & 0xFF;
        incrementHL();
        regB = memory[getHL()] & 0xFF;
        incrementHL();
        accumulator = memory[getHL()] & 0xFF;
        incrementHL();
        setHL(getDE());
        do {
            int rowPtr = getHL();
            int rowLen = regB;
            do {
                writeByte(rowPtr, regC);
                rowPtr++;
            } while (--rowLen != 0);
            setHL(getHL() + 0x20);
            accumulator--;
        } while (accumulator != 0);
    }

    private static void drawLevelIcons() {
        int count = 0;
        int state = 2;
        while (true) {
            switch (state) {
                case 2:
                    if ((memory[0x4E00] & 0xFF) == 0x01) return;
                    count = memory[0x4E13] & 0xFF;
                    count++;
                    if ((count & 0xFF) >= 0x08) {
                        state = 7;
                        continue;
                    }
                    setDE(0x3B08);
                    regB = count;
                    break;
                case 3:
                    break;
                case 7:
                    if ((count & 0xFF) >= 19) {
                        count = 19;
                    }
                    count -= 7;
                    regC = count;
                    regB = 0;
                    setHL(0x3B08);
                    setHL(getHL() + getBC());
                    setHL(getHL() + getBC());
                    exchangeDEHL();
                    regB = 7;
                    state = 3;
                    continue;
                default:
                    continue;
            }
            // Seven slots are drawn. Slots beyond the table entries are blanked in the loop below
            // until regC goes negative.
            regC = 0x07;
            setHL(0x4004);
            do {
                accumulator = memory[getDE()] & 0xFF;
                drawIcon();
                regH += 4;
                incrementDE();
                accumulator = memory[getDE()] & 0xFF;
                fillIcon();
                regH += 252;
                incrementDE();
                setHL(getHL() + 0x02);
                regC--;
            } while ((--regB & 0xFF) != 0);
            while (true) {
                regC--;
                if ((regC & 0x80) != 0) return;
                eraseIcon();
                regH += 4;
                accumulator = 0x00;
                fillIcon();
                regH += 252;
                setHL(getHL() + 0x02);
            }
        }
    }

    private static void drawText() {
        int start = 0;
        int state = 3;
        while (true) {
            switch (state) {
                case 3: {
                    readTableWord(0x36A5, regB);
                    regE = memory[getHL()] & 0xFF;
                    incrementHL();
                    regD = memory[getHL()] & 0xFF;
                    if (getDE() >= 0x8000) {
                        setDE(getDE() - 0x8000);
                    }
                    regIX = 0x4400 + getDE();
                    start = regIX;
                    regIX += 0xFC00;
                    setDE((memory[getHL()] & 0xFF & 0x80) != 0 ? 0xFFFF : 0xFFE0);
                    incrementHL();
                    int savedCount = regB;
                    setBC(0);
                    if ((savedCount & 0x80) != 0) {
                        state = 4;
                        continue;
                    }
                    int value;
                    // 0x2F ends a text run. regB counts the characters, and that count
                    // is reused for the second pass.
                    while ((value = memory[getHL()] & 0xFF) != 0x2F) {
                        writeByte(regIX, value);
                        incrementHL();
                        regIX += getDE();
                        regB++;
                    }
                    incrementHL();
                    break;
                }
                case 8:
                    break;
                case 4: {
                    int value;
                    while ((value = memory[getHL()] & 0xFF) != 0x2F) {
                        writeByte(regIX, 0x40);
                        incrementHL();
                        regIX += getDE();
                        regB++;
                    }
                    incrementHL();
                    regB++;
                    do {
                        flags = value == (memory[getHL()] & 0xFF) ? 0x40 : 0x00;
                        incrementHL();
                        setBC(getBC() - 1);
                    } while (getBC() != 0 && (flags & 0x40) == 0);
                    state = 8;
                    continue;
                }
                default:
                    continue;
            }
            regIX = start;
            int value = memory[getHL()] & 0xFF;
            if ((value & 0x80) == 0) {
                do {
                    writeByte(regIX, memory[getHL()]);
                    incrementHL();
                    regIX += getDE();
                } while (--regB != 0);
                return;
            }
            do {
                writeByte(regIX, value);
                regIX += getDE();
            } while (--regB != 0);
            return;
        }
    }

    private static void resetBoard() {
        // The board counts as ready before initBoard is called.
        boardReady = 1;
        initBoard();
    }
}
