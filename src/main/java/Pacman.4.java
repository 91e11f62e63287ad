import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Pacman extends PacmanBase implements CommandListener, PlayerListener, Runnable {

    private static final String[][] soundTypes = {
        {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"},
        {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}
    };
    private static boolean initialized = false;
    // Emulated address space of the game
    private static final byte[] memory = new byte[0x8000];
    private static final int[] colorPalette = {16711680, 16760286, 65502, 16760130, 16776960, 0, 0, 16777215};
    private static int[] levelColors = new int[16];
    Image[] images = new Image[4];
    private static int screenIndex;
    private static int displayMode;
    private static int cutsceneSound;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int cellSize;
    private static boolean paused = false;
    private static boolean soundOn = false;
    private static boolean demoMode;
    private static boolean gameStarted;
    private static long lastTickTime;
    private static long animTime;
    private static int repaintCount = 0;
    private static boolean keyPressed;
    private static boolean musicPlaying = false;
    private static int currentTrack = 0;
    private static Player effectPlayer;
    private static boolean playerReady = false;
    private static boolean soundEnabled;
    private static Font smallFont = null;
    private static boolean exitRequested = false;
    private static boolean running = false;
    private static boolean modeChanged = false;
    private static InputStream soundStream = null;
    private static InputStream musicStream = null;
    private static InputStream dataStream = null;
    private static int lastKey = 0;
    private static int amgetID;
    private static int loopCounter;
    private static int counterBLow;
    private static int regH;
    private static int regL;
    private static int auxPointer;
    private static int bufferIndex;
    private static int tableIndex;
    private static int frameDelay = 0;
    private static int frameTime = 0;
    private static int menuIndex = 0;
    private static boolean needsRedraw = false;

    private static void updateGame() {
        // Once memory[20078] is non-zero, the attract sequence is abandoned: both step counters
        // are cleared and the top-level state at memory[19968] moves on, so none of the cases
        // below run this tick.
        if (memory[20078] != 0) {
            memory[19972] = 0;
            memory[19970] = 0;
            memory[19968] = (byte) (memory[19968] + 1);
            return;
        }
        // memory[19970] is the attract-sequence step. Most cases finish by calling advanceStep, so
        // the even steps 2 to 28 each run once and land on the odd value that follows. Odd values
        // other than 31, 33 and 35 fall to default and do nothing, which leaves the sequence stuck
        // until something else rewrites the step.
        switch (memory[19970] & 0xff) {
            case 0:
                writePort(0, 1);
                writePort(1, 0);
                writePort(4, 0);
                writePort(30, 0);
                // 10000 ms is the countdown that case 36 uses before it restarts the sequence from
                // step 0.
                animTime = 10000L;
                lastTickTime = System.currentTimeMillis();
                // The jump to 36 skips straight to the timed wait; the steps from 2 onward are
                // reached only after that wait resets the step to 0 and startLevelIntro advances
                // it to 1.
                memory[19970] = 36;
                break;
            case 2:
                setCounterD(17156);
                amgetID = 1;
                initializePlayfield();
                counterBLow = 12;
                startLevelIntro();
                break;
            case 4:
                counterBLow = 20;
                showStatusScreen();
                break;
            case 6:
                counterBLow = 13;
                showStatusScreen();
                break;
            case 8:
                setCounterD(17159);
                amgetID = 3;
                initializePlayfield();
                counterBLow = 12;
                startLevelIntro();
                break;
            case 10:
                counterBLow = 22;
                showStatusScreen();
                break;
            case 12:
                counterBLow = 15;
                showStatusScreen();
                break;
            case 14:
                setCounterD(17162);
                amgetID = 5;
                initializePlayfield();
                counterBLow = 12;
                startLevelIntro();
                break;
            case 16:
                counterBLow = 51;
                showStatusScreen();
                break;
            case 18:
                counterBLow = 47;
                showStatusScreen();
                break;
            case 20:
                setCounterD(17165);
                amgetID = 7;
                initializePlayfield();
                counterBLow = 12;
                startLevelIntro();
                break;
            case 22:
                counterBLow = 53;
                showStatusScreen();
                break;
            case 24:
                counterBLow = 49;
                startLevelIntro();
                break;
            case 26:
                writePort(28, 17);
                counterBLow = 18;
                startLevelIntro();
                break;
            case 28:
                counterBLow = 19;
                startLevelIntro();
                initRound();
                // initRound advanced memory[19972] by one, and this decrement undoes it, so the
                // demo play step starts again from 0.
                memory[19972] = (byte) (memory[19972] - 1);
                writePort(17, 0);
                writePort(5, 1);
                writePort(16, 20);
                writePort(4, 1);
                memory[19988] = 1;
                memory[20080] = 0;
                memory[19989] = 0;
                writeByte(17202, 20);
                fillSideColumns();
                break;
            case 30:
                setCounterD(19872);
                loopCounter = 33;
                // Each of steps 30 to 33 waits for an actor value in memory to reach a target (33,
                // 32, 34, 36). Until it does, the demo frame keeps running and the step stays put.
                amgetID = memory[19770] & 0xff;
                advanceIfMatched();
                break;
            case 31:
                setCounterD(19873);
                loopCounter = 32;
                amgetID = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 32:
                setCounterD(19874);
                loopCounter = 34;
                amgetID = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 33:
                setCounterD(19875);
                loopCounter = 36;
                amgetID = memory[19762] & 0xff;
                advanceIfMatched();
                break;
            case 34:
                // Step 34 ends once the sum of memory[19920] and memory[19921], taken modulo 256,
                // equals 6. For example, 4 + 2 ends it, and so does 255 + 7.
                if (((memory[19920] & 0xff) + (memory[19921] & 0xff) & 0xff) == 6) {
                    advanceStep();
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
                    counterBLow = 12;
                    memory[19970] = 0;
                    startLevelIntro();
                }
                // lastTickTime == 0 means no earlier tick has been recorded, so no elapsed time is
                // subtracted.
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
        // The loop writes 28 rows with a 32-byte stride, starting at 16448 and ending at 16448 +
        // 27*32 = 17312, putting tile 252 into columns 17 and 19 of each row.
        loopCounter = 28;
        bufferIndex = 16448;
        do {
            writeByte(bufferIndex + 17, 252);
            writeByte(bufferIndex + 19, 252);
            bufferIndex += 32;
        } while (--loopCounter != 0);
    }

    private static void advanceIfMatched() {
        // Only the low 8 bits are compared on both sides. On a match, a 1 is written at the
        // address that was set in register pair D before this call.
        if ((amgetID & 0xff) == (loopCounter & 0xff)) {
            writeByte(getCounterD(), 1);
            advanceStep();
            return;
        }
        runDemoFrame();
    }

    private static void runDemoFrame() {
        // The actors are stepped twice per frame, ahead of the player update, in the same order
        // that playFrame uses.
        stepActors();
        stepActors();
        updatePlayer();
        blinkPowerPellets();
        colorReturningGhosts();
        applyPendingReversal();
        checkCollisions();
        updateSounds();
        updateTimers();
        animateSprites();
    }

    private static void startLevelIntro() {
        loopCounter = 28;
        writeRowTrail();
        setCounterD(1419);
        drawRows();
        advanceStep();
    }

    private static void advanceStep() {
        memory[19970] = (byte) (memory[19970] + 1);
    }

    private static void showStatusScreen() {
        loopCounter = 28;
        writeRowTrail();
        setCounterD(1438);
        drawRows();
        advanceStep();
    }

    /**
     * A queued reversal is consumed here. The flag is cleared first, so it can act only once.
     */
    private static void applyPendingReversal() {
        if ((memory[19893] & 0xff) == 0) {
            return;
        }
        memory[19893] = 0;
        // Flipping bit 1 turns the direction around
        memory[19772] = (byte) (memory[19760] ^ 2);
        loadDirectionVector(13055, memory[19772] & 0xff);
        memory[19750] = (byte) regL;
        memory[19751] = (byte) regH;
    }

    /**
     * This draws a 3x2 block of tiles starting at D: 177/179/181 in one row and 176/178/180 in the
     * row 32 bytes before it, since +30 follows two increments. It then moves 1024 bytes on, into
     * the matching attribute area, and fills the same six cells with amgetID while walking
     * backwards. regL is changed directly here, so incrementing it must not carry into regH.
     */
    private static void initializePlayfield() {
        writeByte(getCounterD(), 177);
        regL++;
        writeByte(getCounterD(), 179);
        regL++;
        writeByte(getCounterD(), 181);
        setCounterD(getCounterD() + 30);
        writeByte(getCounterD(), 176);
        regL++;
        writeByte(getCounterD(), 178);
        regL++;
        writeByte(getCounterD(), 180);
        setCounterD(getCounterD() + 1024);
        writeByte(getCounterD(), amgetID);
        regL--;
        writeByte(getCounterD(), amgetID);
        regL--;
        writeByte(getCounterD(), amgetID);
        setCounterD(getCounterD() - 30);
        writeByte(getCounterD(), amgetID);
        regL--;
        writeByte(getCounterD(), amgetID);
        regL--;
        writeByte(getCounterD(), amgetID);
    }

    private static void updateGameStart() {
        // Steps 3 and any value above 4 match no branch, so the game-start sequence pauses until
        // memory[19971] is set elsewhere.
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
        writePort(0, 1);
        writePort(1, 0);
        writePort(30, 0);
        memory[19971] = (byte) (memory[19971] + 1);
        memory[19926] = 1;
    }

    private static void prepareNewGame() {
        loopCounter = 8;
        resetScoreDigits();
        memory[20080] = 0;
        memory[20078] = 0;
        memory[19971] = (byte) (memory[19971] + 1);
        memory[19926] = 0;
        memory[20172] = 1;
        memory[20188] = 1;
    }

    private static void setupPlayfield() {
        writePort(0, 1);
        writePort(1, 1);
        writePort(2, 0);
        writePort(18, 0);
        writePort(3, 0);
        writePort(28, 3);
        writePort(28, 6);
        writePort(24, 0);
        writePort(27, 0);
        memory[19987] = 0;
        // Both life counters are seeded from memory[20079]. finishStart then takes one from
        // memory[19989] for the life that is put into play.
        memory[19988] = memory[20079];
        memory[19989] = memory[20079];
        writePort(26, 0);
        setCounterD(1696);
        drawRows();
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
        // memory[19972] is the in-play step. Odd steps without a branch, such as 2, 5 and 7, are
        // waits that other code moves forward. The maze flash alternates on and off from step 14
        // to step 28, and each handler advances the step by one.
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
        // A loopCounter of 0 means "use the current level": the index is then read through the
        // level pointer stored at memory[19978]/[19979].
        int levelIndex = Pacman.loopCounter;
        if ((levelIndex & 0xff) == 0) {
            regL = memory[19978] & 0xff;
            regH = memory[19979] & 0xff;
            levelIndex = memory[getCounterD()] & 0xff;
        }
        // Each level entry holds six table indices
        bufferIndex = 1942 + (levelIndex * 6 & 0xff);
        setCounterD(13071 + ((memory[bufferIndex + 0] & 0xff) * 42 & 0xff));
        loadLevelColors();
        memory[19888] = memory[bufferIndex + 1];
        setCounterD(2115 + ((memory[bufferIndex + 2] & 0xff) * 3 & 0xff));
        copyLevelTimers();
        tableIndex = 2127 + ((memory[bufferIndex + 3] & 0xff) * 2 & 0xff);
        memory[19899] = memory[tableIndex + 0];
        memory[19900] = memory[tableIndex + 1];
        tableIndex = 2145 + ((memory[bufferIndex + 4] & 0xff) * 2 & 0xff);
        memory[19901] = memory[tableIndex + 0];
        memory[19902] = memory[tableIndex + 1];
        tableIndex = 2163 + ((memory[bufferIndex + 5] & 0xff) * 2 & 0xff);
        memory[19861] = memory[tableIndex + 0];
        memory[19862] = memory[tableIndex + 1];
        applyLevelSettings();
    }

    private static void loadLevelColors() {
        int address = getCounterD();
        for (int i = 0; i < 4; i++) {
            // Each colour is assembled from four bytes in the order 2,3,0,1, going from least to
            // most significant. The first four colours are loaded one each; the next three are
            // repeated into slots 7 to 15.
            levelColors[i] = (memory[address + 2] & 0xff) + ((memory[address + 3] & 0xff) << 8) + ((memory[address + 0] & 0xff) << 16)
                    + ((memory[address + 1] & 0xff) << 24);
            address += 4;
        }
        for (int i = 0; i < 3; i++) {
            levelColors[4 + i] = (memory[address + 2] & 0xff) + ((memory[address + 3] & 0xff) << 8) + ((memory[address + 0] & 0xff) << 16)
                    + ((memory[address + 1] & 0xff) << 24);
            levelColors[7 + i] = levelColors[4 + i];
            levelColors[10 + i] = levelColors[4 + i];
            levelColors[13 + i] = levelColors[4 + i];
            address += 4;
        }
        for (int i = 0; i < 14; i++) {
            memory[19846 + i] = memory[address + i];
        }
    }

    private static void copyLevelTimers() {
        copyBytes(19896, getCounterD(), 3);
    }

    private static void initRound() {
        fillBytes(19977, 0, 11);
        resetMazeState();
        memory[19978] = memory[20083];
        memory[19979] = memory[20084];
        // 46 bytes are copied starting at the freshly set level pointer. The pointer has to be
        // written before this copy so that the copy includes it.
        copyBytes(20024, 19978, 46);
        advancePlayStep();
    }

    private static void advancePlayStep() {
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void beginRound() {
        // When the top-level state memory[19968] is 1, the on-screen setup is skipped and play
        // jumps straight to step 9 (resetRound).
        if ((memory[19968] & 0xff) == 1) {
            memory[19972] = 9;
            return;
        }
        writePort(17, 0);
        writePort(28, 131);
        writePort(4, 0);
        writePort(5, 0);
        writePort(16, 0);
        writePort(26, 0);
        setCounterD(2232);
        drawRows();
        setCounterD(2236);
        drawRows();
        advancePlayStep();
    }

    private static void playFrame() {
        // 244 is the value checked in memory[19982] here to end the level. It switches the display
        // mode and moves to step 12, where the level end begins.
        if ((memory[19982] & 0xff) == 244) {
            modeChanged = true;
            displayMode = 1;
            memory[19972] = 12;
            return;
        }
        stepActors();
        stepActors();
        readInput();
        moveGhostsInHouse();
        updatePlayer();
        updateFruit();
        updateFrightenedGhosts();
        colorReturningGhosts();
        blinkPowerPellets();
        updateScore();
        checkLevelCleared();
    }

    private static void enterDeathSequence() {
        memory[19986] = 1;
        freezeActors();
        // Adding two moves the step from 4 to 6, past the odd wait step, so the game-over check
        // comes next.
        memory[19972] = (byte) (memory[19972] + 1);
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void checkGameOver() {
        // If any lives remain, play goes back to the round reset at step 9. Otherwise the
        // game-over rows are drawn and the step advances to 7.
        if (memory[19988] != 0) {
            jumpToRoundStart();
            return;
        }
        writePort(28, 5);
        setCounterD(2393);
        drawRows();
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
        // Demo mode is turned on only when sound is off.
        if (!soundOn) {
            demoMode = true;
        }
    }

    private static void resetRound() {
        writePort(0, 1);
        writePort(1, 1);
        writePort(2, 0);
        writePort(17, 0);
        writePort(19, 0);
        writePort(3, 0);
        writePort(4, 0);
        writePort(5, 0);
        writePort(16, 0);
        writePort(26, 0);
        writePort(28, 6);
        if (memory[19968] != 3) {
            writePort(28, 5);
            writePort(29, 0);
        }
        setCounterD(2487);
        drawRows();
        if (memory[19968] != 1) {
            setCounterD(2497);
            drawRows();
        }
        advancePlayStep();
    }

    private static void resumePlay() {
        memory[19972] = 3;
    }

    private static void beginLevelEnd() {
        setCounterD(2521);
        drawRows();
        memory[19972] = (byte) (memory[19972] + 1);
        memory[20140] = 0;
        memory[20156] = 0;
    }

    private static void flashMazeOn() {
        counterBLow = 2;
        drawMazeFlash();
    }

    private static void drawMazeFlash() {
        loopCounter = 1;
        writeRowTrail();
        setCounterD(2544);
        drawRows();
        setCounterD(0);
        applyMazeColor();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void flashMazeOff() {
        counterBLow = 0;
        drawMazeFlash();
    }

    private static void prepareNextLevel() {
        writePort(0, 1);
        writePort(6, 0);
        writePort(17, 0);
        writePort(19, 0);
        writePort(4, 1);
        writePort(5, 1);
        writePort(16, 19);
        setCounterD(2596);
        drawRows();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void checkIntermission() {
        // -11 is stored as the byte 245, which differs from the 244 that playFrame checks for, so
        // the level-end trigger does not fire again straight away.
        memory[19982] = -11;
        memory[20140] = 0;
        memory[20156] = 0;
        memory[20172] = 2;
        memory[20188] = 2;
        int level = memory[19987] & 0xff;
        // Levels above 20 are capped at 20, so intermissions only ever play on levels 1, 4, 8, 12
        // and 16.
        if (level > 20) {
            level = 20;
        }
        if (level == 0) {
            skipIntermission();
        } else if (level == 1) {
            displayMode = 3;
            cutsceneSound = 17;
            playFirstIntermission();
        } else if (level == 2) {
            skipIntermission();
        } else if (level == 3) {
            skipIntermission();
        } else if (level == 4) {
            displayMode = 3;
            cutsceneSound = 22;
            playSecondIntermission();
        } else if (level == 5) {
            skipIntermission();
        } else if (level == 6) {
            skipIntermission();
        } else if (level == 7) {
            skipIntermission();
        } else if (level == 8) {
            displayMode = 3;
            cutsceneSound = 22;
            playThirdIntermission();
        } else if (level == 9) {
            skipIntermission();
        } else if (level == 10) {
            skipIntermission();
        } else if (level == 11) {
            skipIntermission();
        } else if (level == 12) {
            displayMode = 3;
            cutsceneSound = 22;
            playThirdIntermission();
        } else if (level == 13) {
            skipIntermission();
        } else if (level == 14) {
            skipIntermission();
        } else if (level == 15) {
            skipIntermission();
        } else if (level == 16) {
            displayMode = 3;
            cutsceneSound = 22;
            playThirdIntermission();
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
        // Adding two skips the intermission's odd wait step and lands on startNextLevel.
        memory[19972] = (byte) (memory[19972] + 2);
        memory[20172] = 0;
        memory[20188] = 0;
    }

    private static void startNextLevel() {
        memory[20172] = 0;
        memory[20188] = 0;
        fillBytes(19980, 0, 7);
        resetMazeState();
        memory[19972] = (byte) (memory[19972] + 1);
        memory[19987] = (byte) (memory[19987] + 1);
        regL = memory[19978] & 0xff;
        regH = memory[19979] & 0xff;
        // The table pointer stops advancing once it reaches entry 20
        if ((memory[getCounterD()] & 0xff) != 20) {
            stepLevelPointer();
            memory[19978] = (byte) regL;
            memory[19979] = (byte) regH;
        }
    }

    private static void updateFrightenedGhosts() {
        // Nothing runs while memory[19876] is non-zero. Because the next comparison then checks 0
        // against memory[19912], the colour refresh happens only when that countdown reaches 0; it
        // is then reloaded with 14.
        if (memory[19876] != 0) {
            return;
        }
        if ((memory[19876] & 0xff) == (memory[19912] & 0xff)) {
            writeByte(19912, 14);
            regL = memory[19915] & 0xff;
            regH = memory[19916] & 0xff;
            // A result of getCounterD() < 256 means the 16-bit value read from 19915/19916 has a
            // high byte of 0. While that holds, each ghost flagged in 19879 to 19882 alternates
            // between colours 17 and 18.
            if (memory[19878] != 0 && getCounterD() < 256) {
                memory[20140] = (byte) (memory[20140] | 0x80);
                if ((memory[19467] & 0xff) == 9) {
                    memory[20140] = (byte) (memory[20140] & ~0x80);
                }
                memory[19467] = 9;
            }
            if (memory[19879] != 0) {
                regL = memory[19915] & 0xff;
                regH = memory[19916] & 0xff;
                if (getCounterD() < 256) {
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
                if (getCounterD() < 256) {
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
                if (getCounterD() < 256) {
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
                if (getCounterD() < 256) {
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
        // The countdown is decremented on every call, including right after it has been reloaded
        // with 14.
        writeByte(19912, memory[19912] - 1);
    }

    private static void colorReturningGhosts() {
        loopCounter = 25;
        // During attract step 34, returning ghosts are given colour 0 instead of 25.
        if ((memory[19970] & 0xff) == 34) {
            loopCounter = 0;
        }
        bufferIndex = 19456;
        if (memory[19884] != 0) {
            writeByte(bufferIndex + 3, loopCounter);
        }
        if (memory[19885] != 0) {
            writeByte(bufferIndex + 5, loopCounter);
        }
        if (memory[19886] != 0) {
            writeByte(bufferIndex + 7, loopCounter);
        }
        if (memory[19887] != 0) {
            writeByte(bufferIndex + 9, loopCounter);
        }
    }

    private static void blinkPowerPellets() {
        // Toggle the tiles every tenth call
        memory[19919] = (byte) (memory[19919] + 1);
        if (memory[19919] != 10) {
            return;
        }
        memory[19919] = 0;
        // In play step 3 the four tiles at the maze corners blink; in any other step two different
        // tiles blink. The tile is set to 16 unless it already holds 16, in which case it is set
        // to 0.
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
            bufferIndex = 13061;
            tableIndex = 19712;
            stepPosition();
            memory[19712] = (byte) regL;
            memory[19713] = (byte) regH;
            memory[19752] = 3;
            memory[19756] = 3;
            // When the ghost reaches coordinate 100, its position and direction fields are reset
            // and its state is set to 1 (done), so the ghost is not moved again.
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
                amgetID = memory[19714] & 0xff;
                // The ghost bounces when its coordinate is 120 or 128, which keeps it moving
                // between those two limits.
                if ((amgetID & 0xff) == 120) {
                    bounceSecondGhost();
                }
                if ((amgetID & 0xff) == 128) {
                    bounceSecondGhost();
                }
                memory[19753] = memory[19757];
                bufferIndex = 19744;
                tableIndex = 19714;
                stepPosition();
                memory[19714] = (byte) regL;
                memory[19715] = (byte) regH;
            } else {
                bufferIndex = 13061;
                tableIndex = 19714;
                stepPosition();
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
                amgetID = memory[19716] & 0xff;
                if ((amgetID & 0xff) == 120) {
                    bounceThirdGhost();
                }
                if ((amgetID & 0xff) == 128) {
                    bounceThirdGhost();
                }
                memory[19754] = memory[19758];
                bufferIndex = 19746;
                tableIndex = 19716;
                stepPosition();
                memory[19716] = (byte) regL;
                memory[19717] = (byte) regH;
            } else if ((memory[19874] & 0xff) == 3) {
                bufferIndex = 13055;
                tableIndex = 19716;
                stepPosition();
                memory[19716] = (byte) regL;
                memory[19717] = (byte) regH;
                memory[19754] = 0;
                memory[19758] = 0;
                // In state 3 the ghost moves until its second coordinate reaches 128, and then
                // switches to state 2.
                if ((memory[19717] & 0xff) == 128) {
                    memory[19874] = 2;
                }
            } else {
                bufferIndex = 13061;
                tableIndex = 19716;
                stepPosition();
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
                amgetID = memory[19718] & 0xff;
                if ((amgetID & 0xff) == 120) {
                    bounceFourthGhost();
                }
                if ((amgetID & 0xff) == 128) {
                    bounceFourthGhost();
                }
                memory[19755] = memory[19759];
                bufferIndex = 19748;
                tableIndex = 19718;
                stepPosition();
                memory[19718] = (byte) regL;
                memory[19719] = (byte) regH;
            } else if ((memory[19875] & 0xff) == 3) {
                bufferIndex = 13059;
                tableIndex = 19718;
                stepPosition();
                memory[19718] = (byte) regL;
                memory[19719] = (byte) regH;
                memory[19755] = 2;
                memory[19759] = 2;
                if ((memory[19719] & 0xff) == 128) {
                    memory[19875] = 2;
                }
            } else {
                bufferIndex = 13061;
                tableIndex = 19718;
                stepPosition();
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
}
