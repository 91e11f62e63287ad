import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pacman extends MidletBase implements CommandListener, PlayerListener, Runnable {
	private static final String[][] soundTypes = { { "mid", "midi" }, // 0
			{ "mid", "midi" }, // 1
			{ "mid", "midi" }, // 2
			{ "mid", "midi" }, // 3
			{ "mid", "midi" }, // 4
			{ "mid", "midi" }, // 5
			{ "mid", "midi" }, // 6
			{ "mid", "midi" } // 7
	};

	GameScreen strings;

	private static byte[] keyStates = new byte[6];
	private static final byte[] memory = new byte[32768];
	private static final boolean[] dirtyCells = new boolean[1024];

	private static Image[] spriteImages = new Image[96];
	Image[] frameImages = new Image[4];
	int frameIndex = 0;
	private static int mode;
	private static int animFrame;
	private static int lives;
	private static int ghostCount;
	private static int scrollOffset;

	private static boolean started = false;
	private static boolean paused = false;
	private static boolean musicOn = false;
	private static boolean gameOver = false;

	private static boolean soundOn = false;
	private static boolean loaded2 = false;
	private static boolean demoMode;
	private static boolean exitRequested2;
	private static long lastTickTime;
	private static long animTime;
	private static boolean resetRequested;
	private static int runState = 0;
	private static boolean firstRun;
	private static int lastKey;
	private static int blinkTimer;
	private static int phase = 0;
	private static int lastScore = 0, hiScore = 0;
	private static int moveTimer;

	private static Player[] musicPlayers;
	private static Player currentPlayer;
	private static Player effectPlayer;
	private static boolean isPlaying = false;
	private static boolean musicLoaded;

	private static Font font = null;
	private static Image backBufferImage = null;
	private static boolean loaded = false;
	private static boolean busy = false;
	private static boolean active = false;

	private static InputStream dataStream = null;
	private static InputStream dataStream3 = null;
	private static InputStream sfxStream = null;

	private static int[] levelData = new int[2048];
	private static int accumulator;
	private static int counterALow;
	private static int loopCounter;
	private static int counterBLow;
	private static int counterCLow;
	private static int cursorY;
	private static int cursorX;
	private static int level;
	private static int bufferIndex;
	private static int address;
	private static int dotCounter;
	private static int idleTicks = 0;
	private static int prevInput4 = 0;
	private static int flashTimer = 0;
	private static int animFrame2 = 0;
	private static boolean hudFlag = false;
	private static boolean dirty = false;
	private static boolean exitRequested = false;
	private static int levelDone = 0;

	private void playMedia(int channel, int index, int loops) {
		try {
			if (channel == 0) {
				if (!musicLoaded)
					return;
				// The effect channel never interrupts a sound that is still playing; the new
				// request is dropped.
				if (effectPlayer != null && effectPlayer.getState() == Player.STARTED) {
					return;
				}
				effectPlayer = musicPlayers[index];
				effectPlayer.setLoopCount(loops);
				effectPlayer.start();
			} else {
				// Asking again for the track already playing restarts it from the beginning.
				if (currentPlayer == musicPlayers[index]) {
					if (currentPlayer.getState() == Player.STARTED) {
						currentPlayer.stop();
					}
					try {
						currentPlayer.setMediaTime(0L);
					} catch (Exception ignored) {
					}
					currentPlayer = null;
					isPlaying = false;
				}
				if (currentPlayer != null) {
					// After end of media, playerUpdate sets isPlaying; a player left in this state
					// is released here and dropped once it falls below PREFETCHED.
					if (!isPlaying) {
						currentPlayer.deallocate();
						isPlaying = true;
					}
					if (isPlaying && currentPlayer.getState() < Player.PREFETCHED) {
						currentPlayer = null;
						isPlaying = false;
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
		// Events from any player other than the current music player count as the effect channel.
		int musicIndex = eventSource == currentPlayer ? 1 : 0;
		// END_OF_MEDIA is compared by reference, which works because the listener gets the
		// interned constant.
		if (event == PlayerListener.END_OF_MEDIA) {
			eventSource.deallocate();
			if (musicIndex != 0) {
				isPlaying = true;
			} else {
				effectPlayer = null;
			}
		}
	}

	// =======================================================================
	// Game logic thread
	// =======================================================================
	public void run() {
		mode = 3;
		animFrame = 19;
		long nextFrame = System.currentTimeMillis() + animFrame * mode;
		initGame();
		resetLevel2();
		// Show intro splash for 3 seconds
		try {
			long startMillis = System.currentTimeMillis();
			while (System.currentTimeMillis() - startMillis < 3000) {
				// Cycles the four splash frames every 100 ms; this loop spins, repainting without
				// sleeping.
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
			if (musicOn) {
				setPaused(true);
				musicOn = false;
				setSoftkeys2(6);
				canvas.repaint();
			}
			if (resetRequested) {
				lastTickTime = 0;
				resetRequested = false;
				firstRun = gameOver;
				lastKey = 0;
				runState = 1;
				setSoftkeys2(7);
				setPaused(true);
				canvas.repaint();
			}
			if (runState == 1) {
				int inputBits = dotCounter;
				dotCounter = 0;
				if ((inputBits & 2) != 0) {
					if (--moveTimer < 0) {
						moveTimer = 0;
					}
					canvas.repaint();
				} else if ((inputBits & 64) != 0) {
					// Clamps scrolling so the last screenful of text lines stays in view; the
					// bound is the line count minus the lines that fit.
					if (++moveTimer > strings.lines.length - (canvas.getHeight() / font.getHeight() - 1)) {
						moveTimer = strings.lines.length - (canvas.getHeight() / font.getHeight() - 1);
					}
					canvas.repaint();
				}
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}
			if (exitRequested2) {
				animTime = 0;
				soundOn = false;
				gameOver = false;
				exitRequested2 = false;
				dirty = true;
			}
			if (dirty) {
				resetLevel2();
				for (int index = 0; index < dirtyCells.length; index++) {
					dirtyCells[index] = true;
				}
				dirty = false;
			}
			if (exitRequested) {
				startGame();
				setPaused(false);
				exitRequested = false;
				setSoftkeys2(5);
			}
			if (gameOver) {
				Thread.yield();
				continue;
			}
			if (blinkTimer <= 0) {
				// Runs up to mode steps per frame, then leaves through one of the breaks below;
				// the outer while only repeats when no break is taken.
				while (true) {
					for (int index = 0; index < mode && blinkTimer <= 0; index++) {
						if (paused) {
							if (!isInputPending()) {
								paused = false;
								if (isNewHighScore()) {
									blinkTimer = 3000;
								}
								soundOn = false;
								setSoftkeys2(8);
								saveIfHighScore();
							}
						} else if (isInputPending()) {
							paused = true;
						}
						if (blinkTimer > 0) {
							break;
						}
						if (hudFlag) {
							applySavedScore();
						}
						updateInputState();
						runMainStep();
						runDrawLoop();
					}
					if (!soundOn || paused) {
						if (demoMode && !paused && blinkTimer <= 0) {
							demoMode = false;
							mode = 3;
							animFrame = 19;
							setSoftkeys2(3);
							canvas.repaint();
							break;
						}
						if (blinkTimer <= 0) {
							writeByte(17516, 15);
							if (lastScore != (memory[19720] & 0xFF) || hiScore != (memory[19721] & 0xFF)) {
								phase++;
								lastScore = memory[19720] & 0xFF;
								hiScore = memory[19721] & 0xFF;
							}
							canvas.repaint();
						}
						break;
					}
				}
			} else {
				// While the blink timer runs, game steps are skipped and it counts down one frame
				// length (animFrame * mode ms).
				blinkTimer -= animFrame * mode;
				canvas.repaint();
			}
			long now;
			do {
				Thread.yield();
            } while ((now = System.currentTimeMillis()) < nextFrame);
			// The next deadline is set from the actual wake time, so a late frame shifts the
			// schedule instead of catching up.
			nextFrame = now + animFrame * mode;
		}
	}

	private boolean isInputPending() {
		int stateId = memory[19968] & 0xFF;
		int stateValue = memory[19971] & 0xFF;
		return (stateId == 3 || stateValue >= 2) && memory[19988] != 0;
	}

	private int readSavedScore() {
		int score = 0;
		// Three BCD bytes, read only when the marker byte matches the language
		int marker = strings.isLanguage("fr") ? 0x45 : 0x48;
		if (memory[17361] == marker) {
			for (int k = 2; k >= 0; k--) {
				// Each byte holds two BCD digits, high nibble first, and the loop starts at the
				// most significant byte (offset 2). E.g. bytes 0x56,0x34,0x12 at offsets 0..2 give
				// 123456.
				score = score * 100 + ((memory[20104 + k] >> 4 & 0xF) * 10 + (memory[20104 + k] & 0xF));
			}
		}
		return score;
	}

    private int readBestScore() {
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
		if (hudFlag) {
			return;
		}
		for (int index = 3; index >= 0; index--) {
			// The four stored bytes keyStates[2..5] form a little-endian int, with keyStates[5]
			// most significant.
			stored = (stored << 8) + (keyStates[2 + index] & 0xFF);
		}
		// Persists only when the stored best is not above the current score, so an equal score is
		// written again.
		if (stored > readSavedScore()) {
			return;
		}
		int saved = readSavedScore();
		for (int index = 0; index < 4; index++) {
			keyStates[2 + index] = (byte) (saved & 0xFF);
			saved >>= 8;
		}
		saveRecords();
	}

	private void applySavedScore() {
		int marker = strings.isLanguage("fr") ? 0x45 : 0x48;
		if (memory[17361] != marker) {
			return;
		}
		hudFlag = false;
		int value = 0;
		for (int k = 3; k >= 0; k--) {
			value = (value << 8) + (keyStates[2 + k] & 0xFF);
		}
		if (value == 0) {
			return;
		}
		// A zero value leaves the memory score untouched, so a missing record never wipes it.
		int rest = value;
        for (int j = 0; j < 3; j++) {
            // Converts the saved value back to BCD, two digits per byte, lowest pair first; e.g.
            // 1234 becomes 0x34, 0x12, 0x00.
            memory[20104 + j] = (byte) ((rest % 10) + ((rest / 10 % 10) * 16));
            rest /= 100;
        }
		int remaining = value;
        for (int k = 0; k < 6; k++) {
            // Six display digits, lowest first; once the value runs out the rest are filled with
            // 0x40 instead of zeros.
            memory[17389 + k] = (byte) (remaining != 0 ? remaining % 10 : 0x40);
            remaining /= 10;
        }
        if (levelDone > 0) {
            int levelValue = levelDone;
            for (int k = 0; k < 3; k++) {
                memory[20096 + k] = (byte) ((levelValue % 10) + ((levelValue / 10 % 10) * 16));
                levelValue /= 100;
            }
            int levelRemaining = levelDone;
            for (int k = 0; k < 6; k++) {
                memory[17399 + k] = (byte) (levelRemaining != 0 ? levelRemaining % 10 : 0x40);
                levelRemaining /= 10;
            }
            levelDone = 0;
        }
	}

	private boolean isNewHighScore() {
		int value = 0;
		for (int index = 3; index >= 0; index--) {
			value = (value << 8) + (keyStates[2 + index] & 0xFF);
		}
		if (readSavedScore() > value) {
			return true;
		}
		return false;
	}

	private void setPaused(boolean pause) {
		// Does nothing when the state is unchanged; pausing also silences both channels.
		if (gameOver == pause) {
			return;
		}
		gameOver = pause;
		if (pause) {
			stopPlayer(0);
			stopPlayer(1);
			canvas.repaint();
		}
	}

	private void startGame() {
		if (!soundOn) {
			soundOn = true;
			loaded2 = true;
			demoMode = false;
			prevInput4 = 0;
			mode = 3;
			animFrame = 19;
		}
	}

	private void resetLevel2() {
		releasePlayer(0);
		releasePlayer(1);
		resetPointer();
		initBoard();
		hudFlag = true;
	}

	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("territory", true);
			try {
				// Record 1 is overwritten when it exists; if the ID is invalid the first add
				// creates it instead.
				store.setRecord(1, keyStates, 0, keyStates.length);
			} catch (InvalidRecordIDException e) {
                store.addRecord(keyStates, 0, keyStates.length);
            }
			store.closeRecordStore();
		} catch (Exception e) {
        }
	}

	private void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("territory", true);
			if (store.getNumRecords() > 0) {
				// Replaces the array with the stored record, so keyStates takes that record's
				// length, not 6.
				keyStates = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
        }
	}

	public void startApp() {
	}

	public void pauseApp() {
		if (gameOver) {
			return;
		}
		switch (getScreenState()) {
			// Case 3 falls through on purpose so it also sets gameOver after clearing the tick
			// time.
			case 3:
				lastTickTime = 0;
			case 4:
			case 8:
				gameOver = true;
				break;
			case 5:
				setPaused(true);
				setSoftkeys2(6);
				break;
			default:
				break;
		}
	}

	public void destroyApp(boolean forced) {
	}

	// Writes emulated memory; writes into the video area mark the cell dirty
	private static void writeByte(int addr, int value) {
		// Only 0x4000..0x7FFF is writable; writes outside it are dropped silently, so copies into
		// lower addresses do nothing.
		int index = addr & 0xFFFF;
		if (index < 0x4000 || index >= 0x8000) {
			return;
		}
		// Only a changed byte in 0x4000..0x47FF marks a cell; 0x4000 and 0x4400 both map to dirty
		// cell 0, since the index keeps the low 10 bits of the address.
		if (index >= 0x4000 && index <= 0x47FF && (memory[index] & 0xFF) != (value & 0xFF)) {
			dirtyCells[index & 0x3FF] = true;
		}
		memory[index] = (byte) value;
	}

	private static int readWord(int addr) {
		// Little-endian: the byte at addr is the low half, addr+1 the high half; e.g. bytes
		// 0x34,0x12 read as 0x1234. No bounds check, so addr must be below memory.length - 1.
		return (memory[addr + 1] & 0xFF) << 8 | memory[addr] & 0xFF;
	}

	private static void writeWord(int addr, int value) {
		writeByte(addr, value);
		writeByte(addr + 1, value >> 8);
	}

	private static void addToAccumulator(int value) {
		int sum = accumulator + value;
		// Bit 0 holds the carry out of bit 7 and bit 4 the half carry out of bit 3; e.g. 0x0F +
		// 0x01 sets only the half carry, 0xFF + 0x01 sets both. The accumulator keeps its ninth
		// bit, so callers mask with 0xFF.
		counterALow = ((sum & 0x100) != 0 ? 1 : 0) | (accumulator ^ sum ^ value) & 0x10;
		accumulator = sum;
	}

	private static void addWithCarry(int value) {
		// Like addToAccumulator, but it also adds the carry kept in bit 0 of counterALow.
		int sum = accumulator + value + (counterALow & 1);
		counterALow = ((sum & 0x100) != 0 ? 1 : 0) | (accumulator ^ sum ^ value) & 0x10;
		accumulator = sum;
	}

	private static void executeOpcode() {
		// The table index joins the low accumulator byte with the carry (0x100), half carry
		// (0x200) and bit 1 of counterALow (0x400), so levelData must hold all 2048 entries.
		int index = accumulator & 0xFF;
		if ((counterALow & 1) != 0) {
			index |= 0x100;
		}
		if ((counterALow & 0x10) != 0) {
			index |= 0x200;
		}
		if ((counterALow & 2) != 0) {
			index |= 0x400;
		}
		setCounterA(levelData[index]);
	}

	private static void copyBytes(int dest, int src, int count) {
		// At or above 0x4800 no dirty tracking is needed, so a raw array copy is used; below it
		// each byte goes through writeByte so changed cells get marked.
		if (dest >= 0x4800) {
			System.arraycopy(memory, src, memory, dest, count);
			return;
		}
		// Runs at least once even when count is 0, so callers must pass count >= 1.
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

	private static void saveRegisters() {
		int savedC = getCounterC();
		setCounterC(getCounterD());
		setCounterD(savedC);
	}

	private static void swapBytes(int first, int second) {
		int tmp = memory[first] & 0xFF;
		writeByte(first, memory[second]);
		writeByte(second, tmp);
	}

	private static void writeIndexed(int index, int value) {
		setCounterD(index);
		loopCounter = value;
		setCounterC(readWord(getCounterD() + (loopCounter * 2 & 0xFF)));
		saveRegisters();
	}

	private static void setCursor(int loopValue, int counterLowValue) {
		loopCounter = loopValue;
		counterBLow = counterLowValue;
		writeRowTrail();
	}

	private static void resetPointer() {
		level = 0;
	}

	private static void countRowBytes() {
		setCounterC(0x4C90);
		loopCounter = 16;
		// Looks for the first free 3-byte slot among 16 at 0x4C90; if all are taken nothing is
		// written.
		while ((memory[getCounterC()] & 0xFF) != 0) {
			counterCLow += 3;
			if ((--loopCounter & 0xFF) == 0) {
				break;
			}
		}
		if ((loopCounter & 0xFF) == 0) {
			return;
		}
		loopCounter = 3;
		do {
			writeByte(getCounterC(), memory[getCounterD()]);
			incrementCounterD();
			counterCLow++;
		} while ((--loopCounter & 0xFF) != 0);
	}

	private static void writeRowTrail() {
		// Appends two bytes at the queue pointer kept as a word at 0x4C80, then stores the pointer
		// back.
		setCounterD(readWord(0x4C80));
		writeByte(getCounterD(), loopCounter);
		cursorX++;
		writeByte(getCounterD(), counterBLow);
		cursorX++;
		// On wrap past 0xFF the low byte restarts at 0xC0, keeping the queue inside its ring.
		if ((cursorX & 0xFF) == 0) {
			cursorX = 0xC0;
		}
		writeWord(0x4C80, getCounterD());
	}

	private static void rebuildFrame() {
		copyBytes(0x5050, 0x4E8C, 0x10);
		memory[0x5045] = (byte) (memory[0x4ECC] != 0 ? memory[0x4ECF] & 0xFF : memory[0x4E9F] & 0xFF);
		memory[0x504A] = (byte) (memory[0x4EDC] != 0 ? memory[0x4EDF] & 0xFF : memory[0x4EAF] & 0xFF);
		memory[0x504F] = (byte) (memory[0x4EEC] != 0 ? memory[0x4EEF] & 0xFF : memory[0x4EBF] & 0xFF);
		copyBytes(0x4C22, 0x4C02, 0x1C);
		// Rotates each byte left by 2 bits; e.g. 0xC1 becomes 0x07.
		memory[0x4C22] = (byte) ((memory[0x4C22] & 0xFF) << 2 | (memory[0x4C22] & 0xFF) >> 6);
		memory[0x4C24] = (byte) ((memory[0x4C24] & 0xFF) << 2 | (memory[0x4C24] & 0xFF) >> 6);
		memory[0x4C26] = (byte) ((memory[0x4C26] & 0xFF) << 2 | (memory[0x4C26] & 0xFF) >> 6);
		memory[0x4C28] = (byte) ((memory[0x4C28] & 0xFF) << 2 | (memory[0x4C28] & 0xFF) >> 6);
		memory[0x4C2A] = (byte) ((memory[0x4C2A] & 0xFF) << 2 | (memory[0x4C2A] & 0xFF) >> 6);
		memory[0x4C2C] = (byte) ((memory[0x4C2C] & 0xFF) << 2 | (memory[0x4C2C] & 0xFF) >> 6);
		if ((memory[0x4DD1] & 0xFF) == 1) {
			// The two swapped entries are 2 bytes apart, with a matching pair 0x10 further on, so
			// both tables stay in step.
			bufferIndex = 0x4C20 + ((memory[0x4DA4] & 0xFF) * 2 & 0xFF);
			swapBytes(0x4C24, bufferIndex + 0);
			swapBytes(0x4C25, bufferIndex + 1);
			swapBytes(0x4C34, bufferIndex + 0x10);
			swapBytes(0x4C35, bufferIndex + 0x11);
		}
		if (memory[0x4DA6] != 0) {
			swapBytes(0x4C22, 0x4C2A);
			swapBytes(0x4C23, 0x4C2B);
			swapBytes(0x4C32, 0x4C3A);
			swapBytes(0x4C33, 0x4C3B);
		}
		copyBytes(0x4FF2, 0x4C22, 0x0C);
		copyBytes(0x5062, 0x4C32, 0x0C);
		processTiles();
		runScript();
		dispatchState2();
		if (memory[0x4E00] != 0) {
			updateStatusCells();
			layoutSprites();
			clearStartFlag();
			updateBlink();
		}
		if ((memory[0x4E00] & 0xFF) == 1) {
			memory[0x4EAC] = 0;
			memory[0x4EBC] = 0;
		}
	}

	private static void processTiles() {
		setCounterD(0x4C84);
		writeByte(getCounterD(), memory[getCounterD()] + 1);
		incrementCounterD();
		writeByte(getCounterD(), memory[getCounterD()] - 1);
		incrementCounterD();
		setCounterC(0x0219);
		setCounterB(0x0401);
		do {
			writeByte(getCounterD(), memory[getCounterD()] + 1);
			accumulator = memory[getCounterD()] & 0xFF;
			accumulator &= 0x0F;
			saveRegisters();
			if ((accumulator & 0xFF) != (memory[getCounterD()] & 0xFF)) {
				break;
			}
			counterBLow++;
			accumulator = memory[getCounterC()] & 0xFF;
			accumulator += 0x10;
			accumulator &= 0xF0;
			writeByte(getCounterC(), accumulator);
			incrementCounterD();
			if ((accumulator & 0xFF) != (memory[getCounterD()] & 0xFF)) {
				break;
			}
			counterBLow++;
			saveRegisters();
			writeByte(getCounterD(), 0);
			incrementCounterD();
			incrementCounterC();
		} while ((--loopCounter & 0xFF) != 0);
		memory[0x4C8A] = (byte) counterBLow;
		// These are simple linear congruential steps (x*5+1, x*13+1) in 8 bits, used as
		// pseudo-random bytes.
		memory[0x4C8B] = (byte) (memory[0x4C8B] * 5 + 1);
		memory[0x4C8C] = (byte) (memory[0x4C8C] * 13 + 1);
	}

	// Counts down the 16 timed task slots and runs each task whose timer expires
	private static void runScript() {
		setCounterD(0x4C90);
		counterBLow = memory[0x4C8A] & 0xFF;
		loopCounter = 16;
		do {
			accumulator = memory[getCounterD()] & 0xFF;
			if ((accumulator & 0xFF) != 0) {
				// The top two bits of a slot give the speed class; the slot counts down only when
				// that class is below the rate set in 0x4C8A.
				accumulator &= 0xC0;
				accumulator >>= 6;
				if ((accumulator & 0xFF) < (counterBLow & 0xFF)) {
					writeByte(getCounterD(), memory[getCounterD()] - 1);
					accumulator = memory[getCounterD()] & 0xFF;
					accumulator &= 0x3F;
					// When the low 6-bit timer reaches zero the slot is cleared and its following
					// bytes choose and parameterise the task; B and D are restored after it runs.
					if ((accumulator & 0xFF) == 0) {
						writeByte(getCounterD(), accumulator);
						int savedB = getCounterB();
						int savedD = getCounterD();
						cursorX++;
						accumulator = memory[getCounterD()] & 0xFF;
						cursorX++;
						loopCounter = memory[getCounterD()] & 0xFF;
						switch (accumulator) {
							case 0:
								advanceSubState();
								break;
							case 1:
								advancePhase();
								break;
							case 2:
								advanceStep();
								break;
							case 3:
								incrementPhase();
								break;
							case 4:
								clearPending();
								break;
							case 5:
								drawHudStatus();
								break;
							case 6:
								setCursor(28, 134);
								break;
							case 7:
								advanceState();
								break;
							case 8:
								advanceScreenStep();
								break;
							case 9:
								advanceAnimStep();
								break;
							default:
								break;
						}
						setCounterB(savedB);
						setCounterD(savedD);
					}
				}
			}
			cursorX += 3;
		} while ((--loopCounter & 0xFF) != 0);
	}

	private static void clearStartFlag() {
		if(!loaded2){
            return;
        }
        loaded2 = false;
        memory[0x4E6E] = 1;
        animTime = 0;
        memory[0x4E9C] |= 2;
        memory[0x4E69] = 0;
	}

	private static void updateBlink() {
		memory[0x4DCE]++;
		// Shows the player label steadily outside play; during play it blinks, hidden while bit 4
		// of the counter is set.
		if (memory[0x4E00] != 3 && (memory[0x4E03] & 0xFF) < 2 || (memory[0x4DCE] & 0xFF & 0x10) == 0) {
			writeByte(0x43D8, 'P');
			writeByte(0x43D9, 'U');
			writeByte(0x43DA, '1');
		} else {
			fillBytes(0x43D8, 0x40, 3);
		}
	}

	private static void updateStatusCells() {
		if ((memory[0x4E06] & 0xFF) < 5) {
			return;
		}
		cursorX = memory[0x4D08] & 0xFF;
		cursorY = memory[0x4D09] & 0xFF;
		loopCounter = 8;
		counterBLow = 16;
		// Derives the sprite box corners from the centre: left is x-16, top is y+8, bottom is
		// top-16; e.g. x=100,y=50 gives left 84, top 58, bottom 42.
		int cx = cursorX;
		memory[0x4D06] = (byte) cx;
		memory[0x4DD2] = (byte) cx;
		int leftX = cx - counterBLow;
		memory[0x4D02] = (byte) leftX;
		memory[0x4D04] = (byte) leftX;
		int topY = cursorY + loopCounter;
		memory[0x4D03] = (byte) topY;
		memory[0x4D07] = (byte) topY;
		int bottomY = topY - counterBLow;
		memory[0x4D05] = (byte) bottomY;
		memory[0x4DD3] = (byte) bottomY;
	}

	private static void dispatchState2() {
		switch (memory[0x4E00] & 0xFF) {
			case 0:
				initTitleScreen();
				break;
			case 1:
				updateGameState();
				break;
			case 2:
				runPhase();
				break;
			case 3:
				runSubState();
				break;
			default:
				break;
		}
	}

	private static void initTitleScreen() {
		// Runs once: the counter at 0x4E01 is bumped after queuing the title tasks, so later calls
		// return at once.
		if ((memory[0x4E01] & 0xFF) != 0) {
			return;
		}
		setCursor(0, 0);
		setCursor(6, 0);
		setCursor(1, 0);
		setCursor(20, 0);
		setCursor(24, 0);
		setCursor(4, 0);
		setCursor(30, 0);
		setCursor(7, 0);
		memory[0x4E01] = (byte) (memory[0x4E01] + 1);
	}
}
