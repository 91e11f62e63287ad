import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Pacman extends GameBase implements CommandListener, PlayerListener, Runnable {

    private static final String[][] soundTypes = {{"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}};
    private static final byte[] memory = new byte[0x8000];
    private static int lives;
    private static int ghostCount;
    private static boolean started = false;
    private static boolean soundOn = false;
    private static boolean demoMode;
    private static boolean exitRequested2;
    private static boolean gameOver2 = false;
    private static int lastScore = 0;
    private static int moveTimer;
    private static int bonusFruit = 0;
    private static Player[] musicPlayers;
    private static Player currentPlayer;
    private static boolean loaded = false;
    private static boolean busy = false;
    private static InputStream dataStream3 = null;
    private static int[] intBuffer = new int[2048];
    private static int turnAccum;
    private static int flags;
    private static int levelDataCount;
    private static int counterBLow;
    private static int counterCHigh;
    private static int counterALow;
    private static int moveCtr2;
    private static int pixelLen;
    private static int level;
    private static int bufferIdx;
    private static int pixelStart;
    private static boolean stateFlag = false;

    private static void saveLevelState() {
        // With bit 0 of 0x4DC1 clear and mode 3 at 0x4E04, each mover heads for a fixed target
        // given through setCounterC; otherwise it heads for the target read from 0x4D39/0x4D3A.
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4DB6] & 0xFF) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            pixelLen = memory[0x4D0A] & 0xFF;
            moveCtr2 = memory[0x4D0B] & 0xFF;
            turnAccum = memory[0x4D2C] & 0xFF;
            setCounterC(0x221D);
            computePath();
            memory[0x4D1E] = (byte) pixelLen;
            memory[0x4D1F] = (byte) moveCtr2;
            memory[0x4D2C] = (byte) turnAccum;
        } else {
            pixelLen = memory[0x4D0A] & 0xFF;
            moveCtr2 = memory[0x4D0B] & 0xFF;
            counterALow = memory[0x4D39] & 0xFF;
            counterCHigh = memory[0x4D3A] & 0xFF;
            turnAccum = memory[0x4D2C] & 0xFF;
            computePath();
            memory[0x4D1E] = (byte) pixelLen;
            memory[0x4D1F] = (byte) moveCtr2;
            memory[0x4D2C] = (byte) turnAccum;
        }
    }

    private static void saveGhostState() {
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            pixelLen = memory[0x4D0C] & 0xFF;
            moveCtr2 = memory[0x4D0D] & 0xFF;
            turnAccum = memory[0x4D2D] & 0xFF;
            setCounterC(0x391D);
            computePath();
            memory[0x4D20] = (byte) pixelLen;
            memory[0x4D21] = (byte) moveCtr2;
            memory[0x4D2D] = (byte) turnAccum;
        } else {
            counterALow = memory[0x4D39] & 0xFF;
            counterCHigh = memory[0x4D3A] & 0xFF;
            pixelLen = memory[0x4D1C] & 0xFF;
            moveCtr2 = memory[0x4D1D] & 0xFF;
            setCounterD(getCounterD() << 2);
            setCounterD(getCounterD() + getCounterC());
            setCounterC(getCounterD());
            pixelLen = memory[0x4D0C] & 0xFF;
            moveCtr2 = memory[0x4D0D] & 0xFF;
            turnAccum = memory[0x4D2D] & 0xFF;
            computePath();
            memory[0x4D20] = (byte) pixelLen;
            memory[0x4D21] = (byte) moveCtr2;
            memory[0x4D2D] = (byte) turnAccum;
        }
    }

    private static void saveEnemyState() {
        if ((memory[0x4DC1] & 0xFF & 0x01) == 0
                && (memory[0x4E04] & 0xFF) == 3) {
            pixelLen = memory[0x4D0E] & 0xFF;
            moveCtr2 = memory[0x4D0F] & 0xFF;
            turnAccum = memory[0x4D2E] & 0xFF;
            setCounterC(0x2040);
            computePath();
            memory[0x4D22] = (byte) pixelLen;
            memory[0x4D23] = (byte) moveCtr2;
            memory[0x4D2E] = (byte) turnAccum;
        } else {
            counterBLow = memory[0x4D0A] & 0xFF;
            levelDataCount = memory[0x4D0B] & 0xFF;
            counterALow = memory[0x4D39] & 0xFF;
            counterCHigh = memory[0x4D3A] & 0xFF;
            pixelLen = memory[0x4D1C] & 0xFF;
            moveCtr2 = memory[0x4D1D] & 0xFF;
            setCounterD(getCounterD() * 2);
            setCounterD(getCounterD() + getCounterC());
            pixelLen *= 2;
            pixelLen -= counterBLow;
            moveCtr2 *= 2;
            moveCtr2 -= levelDataCount;
            setCounterC(getCounterD());
            pixelLen = memory[0x4D0E] & 0xFF;
            moveCtr2 = memory[0x4D0F] & 0xFF;
            turnAccum = memory[0x4D2E] & 0xFF;
            computePath();
            memory[0x4D22] = (byte) pixelLen;
            memory[0x4D23] = (byte) moveCtr2;
            memory[0x4D2E] = (byte) turnAccum;
        }
    }

    private static void checkLevelComplete() {
        // This is the same test the other movers use: either condition failing switches to the
        // distance-checked path in updateTimer.
        if ((memory[0x4DC1] & 0xFF & 0x01) != 0) {
            updateTimer();
            return;
        }
        if (memory[0x4E04] != 3) {
            updateTimer();
            return;
        }
        saveBonusState();
    }

    private static void saveBonusState() {
        pixelLen = memory[0x4D10] & 0xFF;
        moveCtr2 = memory[0x4D11] & 0xFF;
        turnAccum = memory[0x4D2F] & 0xFF;
        setCounterC(0x3B40);
        computePath();
        memory[0x4D24] = (byte) pixelLen;
        memory[0x4D25] = (byte) moveCtr2;
        memory[0x4D2F] = (byte) turnAccum;
    }

    private static void updateTimer() {
        bufferIdx = 0x4D39;
        pixelStart = 0x4D10;
        computeDistance();
        // A squared distance under 64 means a true distance under 8 units; inside that range the
        // fixed-target path in saveBonusState is used.
        if (getCounterD() < 64) {
            saveBonusState();
            return;
        }
        pixelLen = memory[0x4D10] & 0xFF;
        moveCtr2 = memory[0x4D11] & 0xFF;
        counterALow = memory[0x4D39] & 0xFF;
        counterCHigh = memory[0x4D3A] & 0xFF;
        turnAccum = memory[0x4D2F] & 0xFF;
        computePath();
        memory[0x4D24] = (byte) pixelLen;
        memory[0x4D25] = (byte) moveCtr2;
        memory[0x4D2F] = (byte) turnAccum;
    }

    private static void clearCell(int index) {
        // The position bytes of each entry are two apart and its direction byte is one apart, so
        // entry 2 reads 0x4D0E/0x4D0F and 0x4D2E.
        if ((memory[0x4DAC + index] & 0xFF) != 0) {
            setCounterC(0x2E2C);
            pixelLen = memory[0x4D0A + index * 2] & 0xFF;
            moveCtr2 = memory[0x4D0B + index * 2] & 0xFF;
            turnAccum = memory[0x4D2C + index] & 0xFF;
            computePath();
            writeByte(0x4D1E + index * 2, pixelLen);
            writeByte(0x4D1F + index * 2, moveCtr2);
            writeByte(0x4D2C + index, turnAccum);
        } else {
            pixelLen = memory[0x4D0A + index * 2] & 0xFF;
            moveCtr2 = memory[0x4D0B + index * 2] & 0xFF;
            turnAccum = memory[0x4D2C + index] & 0xFF;
            // When the flag is zero, a random walk picks the direction instead of the
            // nearest-target search.
            walkPath();
            writeByte(0x4D1E + index * 2, pixelLen);
            writeByte(0x4D1F + index * 2, moveCtr2);
            writeByte(0x4D2C + index, turnAccum);
        }
    }

    private static void saveFruitState() {
        // A nonzero flag at 0x4DA7 makes this mover aim at the position stored at 0x4D0C/0x4D0D.
        if (memory[0x4DA7] != 0) {
            pixelLen = memory[0x4D12] & 0xFF;
            moveCtr2 = memory[0x4D13] & 0xFF;
            counterALow = memory[0x4D0C] & 0xFF;
            counterCHigh = memory[0x4D0D] & 0xFF;
            turnAccum = memory[0x4D3C] & 0xFF;
            computePath();
            memory[0x4D26] = (byte) pixelLen;
            memory[0x4D27] = (byte) moveCtr2;
            memory[0x4D3C] = (byte) turnAccum;
        } else {
            pixelLen = memory[0x4D39] & 0xFF;
            moveCtr2 = memory[0x4D3A] & 0xFF;
            counterBLow = memory[0x4D0C] & 0xFF;
            levelDataCount = memory[0x4D0D] & 0xFF;
            pixelLen *= 2;
            pixelLen -= counterBLow;
            moveCtr2 *= 2;
            moveCtr2 -= levelDataCount;
            setCounterC(getCounterD());
            pixelLen = memory[0x4D12] & 0xFF;
            moveCtr2 = memory[0x4D13] & 0xFF;
            turnAccum = memory[0x4D3C] & 0xFF;
            computePath();
            memory[0x4D26] = (byte) pixelLen;
            memory[0x4D27] = (byte) moveCtr2;
            memory[0x4D3C] = (byte) turnAccum;
        }
    }

    // Picks a random direction, skipping the reverse one and blocked tiles.
    private static void walkPath() {
        memory[0x4D3E] = (byte) pixelLen;
        memory[0x4D3F] = (byte) moveCtr2;
        // Flipping bit 1 turns a direction into its reverse (0 and 2, 1 and 3), which is stored at
        // 0x4D3D so it can be skipped.
        turnAccum ^= 0x02;
        memory[0x4D3D] = (byte) turnAccum;
        nextRandom();
        // The walk starts from a random direction in the range 0 to 3; the loop below tries the
        // next one in turn until it finds one that is allowed.
        turnAccum &= 0x03;
        setCounterD(0x4D3B);
        writeByte(getCounterD(), turnAccum);
        turnAccum *= 2;
        // Each direction has a two-byte step entry in the table at 0x32FF; direction 3 reads
        // 0x32FF + 6 = 0x3305.
        bufferIdx = 0x32FF + turnAccum;
        pixelStart = 0x4D3E;
        while (true) {
            // The reverse of the current heading is never taken, so a walker only turns back when
            // no other direction is accepted.
            if ((memory[0x4D3D] & 0xFF) != (memory[getCounterD()] & 0xFF)) {
                refreshPlayerTile();
                // A tile whose top two bits are both set counts as blocked, so another direction
                // is tried.
                if ((turnAccum & 0xC0) != 0xC0) {
                    pixelLen = memory[bufferIdx + 0] & 0xFF;
                    moveCtr2 = memory[bufferIdx + 1] & 0xFF;
                    turnAccum = memory[0x4D3B] & 0xFF;
                    return;
                }
            }
            bufferIdx += 2;
            setCounterD(0x4D3B);
            writeByte(getCounterD(), memory[getCounterD()] + 1);
            // Masking with 0x03 wraps direction 3 back to 0, so all four directions get a turn.
            writeByte(getCounterD(), memory[getCounterD()] & 0x03);
        }
    }

    // Tries the four directions except the reverse one and keeps the one
    // whose next tile lies closest to the target in counterALow/counterCHigh.
    private static void computePath() {
        memory[0x4D3E] = (byte) pixelLen;
        memory[0x4D3F] = (byte) moveCtr2;
        memory[0x4D40] = (byte) counterALow;
        memory[0x4D41] = (byte) counterCHigh;
        memory[0x4D3B] = (byte) turnAccum;
        turnAccum ^= 0x02;
        memory[0x4D3D] = (byte) turnAccum;
        // The best distance starts at 0xFFFF, so the first allowed direction always replaces it.
        memory[0x4D44] = (byte) 0xFF;
        memory[0x4D45] = (byte) 0xFF;
        bufferIdx = 0x32FF;
        pixelStart = 0x4D3E;
        setCounterD(0x4DC7);
        // 0x4DC7 counts the directions tried, from 0 up to 4.
        writeByte(getCounterD(), 0);
        do {
            if ((memory[0x4D3D] & 0xFF) != (memory[getCounterD()] & 0xFF)) {
                computeCursorPosition();
                memory[0x4D42] = (byte) pixelLen;
                memory[0x4D43] = (byte) moveCtr2;
                selectTileIndexA();
                // Candidates whose next tile has both top bits set are left out of the comparison.
                if ((memory[getCounterD()] & 0xFF & 0xC0) != 0xC0) {
                    // computeDistance reads its two points through bufferIdx and pixelStart, so
                    // the table cursor is saved here and put back after the call.
                    int savedX = bufferIdx;
                    int savedK = pixelStart;
                    bufferIdx = 0x4D40;
                    pixelStart = 0x4D42;
                    computeDistance();
                    bufferIdx = savedX;
                    pixelStart = savedK;
                    setCounterC(getCounterD());
                    pixelLen = memory[0x4D44] & 0xFF;
                    moveCtr2 = memory[0x4D45] & 0xFF;
                    // The best distance so far is reloaded before this test. Because the test is
                    // "not smaller", a tie goes to the later direction.
                    if (getCounterD() >= getCounterC()) {
                        memory[0x4D44] = (byte) counterALow;
                        memory[0x4D45] = (byte) counterCHigh;
                        // Stores the index of the winning direction; the step entry for it is read
                        // once the loop ends.
                        memory[0x4D3B] = memory[0x4DC7];
                    }
                }
            }
            bufferIdx += 2;
            setCounterD(0x4DC7);
            writeByte(getCounterD(), memory[getCounterD()] + 1);
        } while ((memory[getCounterD()] & 0xFF) != 4);

        turnAccum = memory[0x4D3B] & 0xFF;
        // The index is doubled to reach its two-byte table entry and halved again afterwards, so
        // turnAccum leaves holding the direction index.
        turnAccum *= 2;
        turnAccum &= 0xFF;
        bufferIdx = 0x32FF + turnAccum;
        pixelLen = memory[bufferIdx + 0] & 0xFF;
        moveCtr2 = memory[bufferIdx + 1] & 0xFF;
        turnAccum >>= 1;
    }

    // Sum of the squared coordinate differences of the points at bufferIdx and pixelStart.
    private static void computeDistance() {
        int x1 = memory[bufferIdx + 0] & 0xFF;
        int x2 = memory[pixelStart + 0] & 0xFF;
        // The subtraction is ordered so that the difference is never negative before it is
        // squared.
        if (x1 >= x2) {
            turnAccum = x1 - x2;
        } else {
            turnAccum = x2 - x1;
        }
        multiplyBits();
        // The x term is kept here because the y square overwrites the counter.
        int saved = getCounterD();
        int y1 = memory[bufferIdx + 1] & 0xFF;
        int y2 = memory[pixelStart + 1] & 0xFF;
        if (y1 >= y2) {
            turnAccum = y1 - y2;
        } else {
            turnAccum = y2 - y1;
        }
        multiplyBits();
        setCounterD(getCounterD() + saved);
    }

    // Shift-and-add multiplication of turnAccum by itself.
    private static void multiplyBits() {
        moveCtr2 = counterALow = turnAccum;
        counterCHigh = 0;
        pixelLen = 0x00;
        counterBLow = 8;
        do {
            // Bit 15 is tested before each doubling; when it is set, the multiplicand is added
            // after the shift.
            if ((getCounterD() & 0x8000) == 0) {
                setCounterD(getCounterD() * 2);
            } else {
                setCounterD(getCounterD() * 2);
                setCounterD(getCounterD() + getCounterC());
            }
            counterBLow--;
        } while (counterBLow != 0);
    }

    // Advances the seed (seed * 5 + 1) and reads a byte at that address.
    private static void nextRandom() {
        pixelLen = memory[0x4DC9] & 0xFF;
        moveCtr2 = memory[0x4DCA] & 0xFF;
        setCounterD(getCounterD() * 5);
        incrementCounterD();
        // Masking the high byte with 0x1F keeps both the seed and the address read below 0x2000.
        moveCtr2 &= 0x1F;
        turnAccum = memory[getCounterD()] & 0xFF;
        memory[0x4DC9] = (byte) pixelLen;
        memory[0x4DCA] = (byte) moveCtr2;
    }

    private static void markDots() {
        // The scan runs from 0x4040 up to 0x437F; any cell holding 0x10, 0x12 or 0x14 becomes
        // 0x40.
        for (int index = 0x4040; index != 0x4380; index++) {
            if ((memory[index] & 0xFF) == 0x10 ||
                    (memory[index] & 0xFF) == 0x12 ||
                    (memory[index] & 0xFF) == 0x14) {
                writeByte(index, 0x40);
            }
        }
    }

    private static void drawHighScore() {
        if ((memory[0x4E00] & 0xFF) == 0x01) {
            return;
        }
        writeIndexed(0x2B17, levelDataCount);
        saveRegisters();
        resetPosition();
        turnAccum = counterALow;
        addToAccumulator(memory[getCounterD()] & 0xFF);
        executeOpcode();
        writeByte(getCounterD(), turnAccum);
        incrementCounterD();
        turnAccum = counterCHigh;
        addWithCarry(memory[getCounterD()] & 0xFF);
        executeOpcode();
        writeByte(getCounterD(), turnAccum);
        counterALow = turnAccum;
        incrementCounterD();
        turnAccum = 0;
        addWithCarry(memory[getCounterD()] & 0xFF);
        executeOpcode();
        writeByte(getCounterD(), turnAccum);
        counterCHigh = turnAccum;
        saveRegisters();
        setCounterD(getCounterD() * 16);
        int threshold = memory[0x4E71] & 0xFF;
        threshold--;
        if ((threshold & 0xFF) < (moveCtr2 & 0xFF)) {
            triggerBonus();
        }
        drawStatusBar();
        setCounterC(getCounterC() + 0x03);
        setCounterD(0x4E8A);
        levelDataCount = 0x03;
        // The three score bytes are compared from the most significant one down; a smaller byte
        // means no new record, so the method leaves.
        do {
            int digit = memory[getCounterC()] & 0xFF;
            if (digit < (memory[getCounterD()] & 0xFF)) {
                return;
            }
            if (digit != (memory[getCounterD()] & 0xFF)) {
                break;
            }
            setCounterC(getCounterC() - 1);
            setCounterD(getCounterD() - 1);
        } while ((--levelDataCount & 0xFF) != 0);
        // After all three bytes match, the score counts as equal and is not copied.
        if ((levelDataCount & 0xFF) == 0) {
            return;
        }
        resetPosition();
        setCounterC(0x4E88);
        setCounterB(0x03);
        // Copies the three score bytes into the record at 0x4E88 before it is redrawn.
        do {
            writeByte(getCounterC(), memory[getCounterD()]);
            incrementCounterC();
            incrementCounterD();
            decrementCounterB();
        } while (getCounterB() != 0);
        setCounterC(getCounterC() - 1);
        setCounterB(0x0304);
        setCounterD(0x43F2);
        copyRows();
    }

    private static void drawStatusBar() {
        setCounterB(0x0304);
        setCounterD(0x43FC);
        copyRows();
    }

    private static void copyRows() {
        levelDataCount &= 0xFF;
        do {
            turnAccum = memory[getCounterC()] & 0xFF;
            // Swapping the nibbles puts the high digit first, so each byte draws two digits, high
            // then low.
            turnAccum = turnAccum >> 4 | turnAccum << 4;
            writeTile();
            turnAccum = memory[getCounterC()] & 0xFF;
            writeTile();
            setCounterC(getCounterC() - 1);
        } while (--levelDataCount != 0);
    }

    // Draws one score digit; leading zeros become blank tiles while counterBLow counts down.
    private static void writeTile() {
        int value = turnAccum & 0x0F;
        if (value != 0) {
            counterBLow = 0;
        } else if ((value = counterBLow) != 0) {
            // A leading zero is drawn as the blank tile 0x40 for as long as the countdown lasts.
            value = 0x40;
            counterBLow--;
        }
        writeByte(getCounterD(), value);
        // Digits are written right to left, so the screen address goes down after each one.
        setCounterD(getCounterD() - 1);
    }

    private static void drawEnding() {
        levelDataCount = 0x00;
        decodeSprite();
        fillBytes(0x4E80, 0x00, 0x08);
        setCounterB(0x0304);
        setCounterC(0x4E82);
        setCounterD(0x43FC);
        copyRows();
        setCounterB(0x0304);
        setCounterC(0x4E86);
        setCounterD(0x43E9);
        // Six leading zeros of the second score are blanked, while the first row is drawn with
        // whatever countdown is already set.
        counterBLow = 6;
        copyRows();
    }

    private static void resetPosition() {
        setCounterD(0x4E80);
    }

    private static void triggerBonus() {
        int flagAddress = getCounterC() + 1;
        // Bit 0 of the flag byte makes the bonus fire only once: it is set here and checked on
        // entry.
        if ((memory[flagAddress] & 0xFF & 0x01) != 0) return;
        writeByte(flagAddress, memory[flagAddress] | 0x01);
        memory[0x4E9C] = (byte) (memory[0x4E9C] | 0x01);
        memory[0x4E14] = (byte) (memory[0x4E14] + 1);
        memory[0x4E15] = (byte) (memory[0x4E15] + 1);
        levelDataCount = memory[0x4E15] & 0xFF;
        drawSpriteRow();
    }

    private static void drawSpriteRow() {
        levelDataCount &= 0xFF;
        setCounterD(0x401A);
        int count = 0x05;
        // Only counts from 1 to 5 draw icons. Each drawn icon uses four tiles numbered upward from
        // 0x20.
        if (levelDataCount != 0 && levelDataCount < 6) {
            do {
                turnAccum = 0x20;
                writeQuadInc();
                setCounterD(getCounterD() - 2);
                count--;
                levelDataCount--;
            } while (levelDataCount != 0);
        }
        while (true) {
            count--;
            // count goes below zero after the last of the five slots; bit 7 then ends the loop.
            // The leftover slots are blanked.
            if ((count & 0x80) != 0) return;
            fillBlock();
            setCounterD(getCounterD() - 2);
        }
    }

    private static void drawBoard() {
        if ((memory[0x4E00] & 0xFF) == 0x01) {
            return;
        }
        setCounterD(0x2B73);
        drawMaze();
        levelDataCount = memory[0x4E15] & 0xFF;
        drawSpriteRow();
    }

    private static void fillBlock() {
        turnAccum = 0x40;
        writeQuad();
    }

    /**
     * Writes a 2x2 block: the cells at offsets 0 and 1 and the two cells one 32-wide row below
     * (0x20 and 0x21).
     */
    private static void writeQuad() {
        int cell = getCounterD();
        writeByte(cell, turnAccum);
        cell++;
        writeByte(cell, turnAccum);
        cell += 0x1F;
        writeByte(cell, turnAccum);
        cell++;
        writeByte(cell, turnAccum);
    }

    private static void writeQuadInc() {
        int cell = getCounterD();
        writeByte(cell, turnAccum);
        // The tile number goes up once per cell, so a 2x2 picture takes four consecutive tiles.
        turnAccum++;
        cell++;
        writeByte(cell, turnAccum);
        turnAccum++;
        cell += 0x1F;
        writeByte(cell, turnAccum);
        turnAccum++;
        cell++;
        writeByte(cell, turnAccum);
    }

    // Reads a header (target address, fill tile, width, height) and fills that rectangle.
    private static void drawMaze() {
        counterALow = memory[getCounterD()] & 0xFF;
        incrementCounterD();
        counterCHigh = memory[getCounterD()] & 0xFF;
        incrementCounterD();
        counterBLow = memory[getCounterD()] & 0xFF;
        incrementCounterD();
        levelDataCount = memory[getCounterD()] & 0xFF;
        incrementCounterD();
        turnAccum = memory[getCounterD()] & 0xFF;
        incrementCounterD();
        setCounterD(getCounterC());
        do {
            int rowPtr = getCounterD();
            int rowLen = levelDataCount;
            do {
                writeByte(rowPtr, counterBLow);
                rowPtr++;
            } while (--rowLen != 0);
            setCounterD(getCounterD() + 0x20);
            turnAccum--;
        } while (turnAccum != 0);
    }

    private static void updateMap() {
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
                    setCounterC(0x3B08);
                    levelDataCount = count;
                    break;
                case 3:
                    break;
                case 7:
                    // The index is capped at 19 and then lowered by 7, so it points at the last
                    // seven table entries.
                    if ((count & 0xFF) >= 19) {
                        count = 19;
                    }
                    count -= 7;
                    counterBLow = count;
                    levelDataCount = 0;
                    setCounterD(0x3B08);
                    setCounterD(getCounterD() + getCounterB());
                    setCounterD(getCounterD() + getCounterB());
                    saveRegisters();
                    levelDataCount = 7;
                    state = 3;
                    continue;
                default:
                    continue;
            }
            // Seven slots are drawn. Slots beyond the table entries are blanked in the loop below
            // until counterBLow goes negative.
            counterBLow = 0x07;
            setCounterD(0x4004);
            do {
                turnAccum = memory[getCounterC()] & 0xFF;
                writeQuadInc();
                moveCtr2 += 4;
                incrementCounterC();
                turnAccum = memory[getCounterC()] & 0xFF;
                writeQuad();
                // Adding 252 to the low byte is the same as subtracting 4, which undoes the
                // earlier +4.
                moveCtr2 += 252;
                incrementCounterC();
                setCounterD(getCounterD() + 0x02);
                counterBLow--;
            } while ((--levelDataCount & 0xFF) != 0);
            while (true) {
                counterBLow--;
                if ((counterBLow & 0x80) != 0) return;
                fillBlock();
                moveCtr2 += 4;
                turnAccum = 0x00;
                writeQuad();
                moveCtr2 += 252;
                setCounterD(getCounterD() + 0x02);
            }
        }
    }

    private static void decodeSprite() {
        int start = 0;
        int state = 3;
        while (true) {
            switch (state) {
                case 3: {
                    writeIndexed(0x36A5, levelDataCount);
                    counterALow = memory[getCounterD()] & 0xFF;
                    incrementCounterD();
                    counterCHigh = memory[getCounterD()] & 0xFF;
                    // Addresses with bit 15 set are folded down by 0x8000 before the screen base
                    // 0x4400 is added.
                    if (getCounterC() >= 0x8000) {
                        setCounterC(getCounterC() - 0x8000);
                    }
                    bufferIdx = 0x4400 + getCounterC();
                    start = bufferIdx;
                    bufferIdx += 0xFC00;
                    // Bit 7 of the header picks the write stride: 0xFFFF steps one cell back and
                    // 0xFFE0 steps one 32-cell row back.
                    setCounterC((memory[getCounterD()] & 0xFF & 0x80) != 0 ? 0xFFFF : 0xFFE0);
                    incrementCounterD();
                    int savedCount = levelDataCount;
                    setCounterB(0);
                    // Bit 7 of the entry number selects the erase form, which writes blank 0x40
                    // tiles in place of the text.
                    if ((savedCount & 0x80) != 0) {
                        state = 4;
                        continue;
                    }
                    int value;
                    // 0x2F ends a text run. levelDataCount counts the characters, and that count
                    // is reused for the second pass.
                    while ((value = memory[getCounterD()] & 0xFF) != 0x2F) {
                        writeByte(bufferIdx, value);
                        incrementCounterD();
                        bufferIdx += getCounterC();
                        levelDataCount++;
                    }
                    incrementCounterD();
                    break;
                }
                case 8:
                    break;
                case 4: {
                    int value;
                    while ((value = memory[getCounterD()] & 0xFF) != 0x2F) {
                        writeByte(bufferIdx, 0x40);
                        incrementCounterD();
                        bufferIdx += getCounterC();
                        levelDataCount++;
                    }
                    incrementCounterD();
                    levelDataCount++;
                    do {
                        flags = value == (memory[getCounterD()] & 0xFF) ? 0x40 : 0x00;
                        incrementCounterD();
                        setCounterB(getCounterB() - 1);
                    } while (getCounterB() != 0 && (flags & 0x40) == 0);
                    state = 8;
                    continue;
                }
                default:
                    continue;
            }
            bufferIdx = start;
            int value = memory[getCounterD()] & 0xFF;
            // A first byte with bit 7 clear starts per-character values; with bit 7 set, that one
            // value fills the whole run.
            if ((value & 0x80) == 0) {
                do {
                    writeByte(bufferIdx, memory[getCounterD()]);
                    incrementCounterD();
                    bufferIdx += getCounterC();
                } while (--levelDataCount != 0);
                return;
            }
            do {
                writeByte(bufferIdx, value);
                bufferIdx += getCounterC();
            } while (--levelDataCount != 0);
            return;
        }
    }

    private static void resetGame2() {
        // The level is reset before initBoard is called.
        level = 1;
        initBoard();
    }
}
