import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game logic runs on the byte array `memory`. Values are stored as signed bytes and read back with
 * `& 0xff` wherever they are compared as 0..255.
 */
public class Pacman  extends Component implements CommandListener, PlayerListener, Runnable {
	
	private static final String[][] soundTypes = {
            {"mid", "midi"},
            {"mid", "midi"},            
            {"mid", "midi"},            
            {"mid", "midi"},            
            {"mid", "midi"},            
            {"mid", "midi"},            
            {"mid", "midi"},            
            {"mid", "midi"}
     };
    
    GameScreen strings;

    // 32 KB RAM
    private static final byte memory[] = new byte[0x8000];
    private static final boolean dirtyCells[] = new boolean[1024];
    
    
    Image [] frameImages = new Image[4];
    
    
    
    private static int mode;
   
    private static int lives;
    
    private static int ghostCount;
    
    private static boolean paused = false;

    private static boolean soundOn = false;
    
    private static boolean loaded2 = false;
    
    
    private static long animTime;
    private static boolean resetRequested;
    private static int lastKey;
    
    private static int blinkTimer;

    private static int phase = 0;
    

    
    private static int moveCount;

    private static int bonusFruit = 0;
    
    /*
	 *  Commands for the command listener
	 */
    private static Command[] commands;
    private static Graphics graphics = null;
    private static boolean dirtyFlag = false;
    private static boolean busy = false;
    
    
    // Input stream for the Game

    private static InputStream dataStream3 = null;
    
    
    private static int accumulator;
    private static int loopCounter;
    private static int counterBLow;
    

	private static int counterCHigh;
    private static int counterCLow;    
    private static int cursorY;
    private static int cursorX;
    private static int level;
    private static int bufferIndex;
    private static int address;
    private static int dotCounter;
    private static int flashTimer = 0;
    private static int input3 = 0;
    
    private static boolean dirty = false;
    
    private static boolean exitRequested = false;

    /*
	 *  Timer: every 8 ticks toggles the animation bit
	 */    
    private static void advanceTimer() {
        // The byte is read as signed, so `t` goes 1..8 and is reset before it can grow further.
        // The animation bit at 19904 therefore flips once every 8 calls.
        int t;

        t = memory[19908] + 1;
        memory[19908] = (byte) t;

        if (t != 8) {
            return;
        }

        memory[19908] = (byte) 0;
        memory[19904] = (byte) (memory[19904] ^ 1);
    }

    /*
	 *  Update character animation state
	 */
    private static void updateCharacter() {
    	// Nothing advances while 19878 is non-zero or once the step index at 19905 reaches 7.
    	int address;

        address = 19878;
        if (memory[address] != 0) {
        	return;
        }
        
        if ((memory[19905] & 0xff) == 7) {
        	return;
        }

        // The pair is copied into cursorX/cursorY before the counter call and written back right
        // after it. Moving either side of the call would lose the update.
        cursorX = memory[19906] & 0xff;
        cursorY = memory[19907] & 0xff;

        incrementCounterD();

        memory[19906] = (byte) cursorX;
        memory[19907] = (byte) cursorY;
        // Each step has a two-byte target in the table at 19846, indexed by step * 2. For example,
        // step 3 reads 19852 and 19853. Steps run 0..6, so the table ends at 19859.
        accumulator = (memory[19905] & 0xff) * 2;
        
        bufferIndex = 19846 + (accumulator & 0xff);
        counterCLow = memory[bufferIndex + 0] & 0xff;
        counterCHigh = memory[bufferIndex + 1] & 0xff;

        address = getCounterD();

        if (address != getCounterC()) {
            return;
        }

        // When the counter meets the step target, the step index moves on and the four flags
        // 19889..19892 are all set to 1.
        address = 19905;
        memory[address] = (byte) (memory[address] + 1);

        address = 19889;
        memory[address] = 1;

        address = 19890;
        memory[address] = 1;

        address = 19891;
        memory[address] = 1;

        address = 19892;
        memory[address] = 1;
    }

    /*
	 *  Update speed level
	 */
    private static void updateSpeedLevel() {
        // The top three bits of 20140 (mask 0xe0) are always kept, and only the low bits are
        // replaced. While 19877 is non-zero the whole byte is cleared instead, top bits included.
        if (memory[19877] != 0) {
            memory[20140] = (byte) 0;

            return;
        }

        // The thresholds are tested from highest to lowest, so the first match wins. For example,
        // 200 is below 212 but at least 180, so the low bits become 4.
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
	 *  Spawn enemy
	 */
    private static void spawnEnemy() {
        int base;

        base = 19877;
        if (memory[base] != 0) {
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

            // Each latch (19980 for 70, 19981 for 170) is set once and blocks any repeat at the
            // same count until something clears it.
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
        base = 3837;
        int index;

        // Entries are three bytes each, starting at 3837. The index is capped at 20, so the last
        // entry read is 3897..3899.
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

        setCounterD(3833);
        drawRows();
    }

    /*
	 *  Run a game frame
	 */
    private static void runMainStep() {
        // Only the low byte of `level` decides the branch. A value of 256 therefore takes the
        // reset path.
        if ((level & 0xff) != 0) {
            rebuildFrame();
        } else {
            resetGame2();
        }
    }

    private static void clearPending() {
        memory[19924] = 0;

        clearFlags();
    }

    private static void clearFlags() {
        memory[19922] = 0;
        memory[19923] = 0;
    }

    /*
	 *  Draw HUD status
	 */
    private static void drawHudStatus() {
        setCursor(28, 155);

        if ((memory[19968] & 0xff) == 1) {
            return;
        }

        setCursor(28, 162);
    }

    /*
	 *  Main game update
	 */
    private static void updateGame() {
        // The state dispatcher runs every frame, even when 19877 is non-zero. In that case the
        // rest of the update is skipped.
        dispatchState();
        int base;

        base = 19877;
        if (memory[base] != 0) {
            return;
        }
        updateTimers();
        updatePathOne();
        updatePathTwo();
        updatePathThree();
        updatePathFour();
        // A non-zero 19876 after the path updates hands control to the death handler. The rest of
        // the frame is skipped.
        base = 19876;
        if (memory[base] != 0) {
            handleDeath();
            return;
        }

        pickStartDirection(); 
        chooseMove();
       

        // chooseMove may set 19876, so it is checked again before any actor moves.
        base = 19876;
        if (memory[base] != 0) {
            return;
        }

        updatePacman();
        updateBlinky();
        updatePinky();
        updateInky();
        updateClyde();       

        // Round reset and the three timer checks run only when 19972 equals 3.
        base = 19972;
        if (memory[base] != 3) {
            return;
        }

        resetRound();
        checkTimerA();
        checkTimerB();
        checkTimerC();
    }

    /*
	 *  Update timers
	 */
    private static void updateTimers() {
         int playerIndex;
        int timerState;
        playerIndex = 19883;

        // A start value of 1, 2 or 3 arms path one, two or three (19884, 19885 or 19886) and
        // clears 19883. A larger value v stores v - 3 in 19887 and leaves v - 4 in 19883. For
        // example, 5 gives 19887 = 2 and 19883 = 1. The next call then arms path one.
        timerState = memory[playerIndex] & 0xff;
        if (timerState == 0) {
            return;
        }

        timerState--;

        if (timerState == 0) {
            memory[19883] = (byte) 0;
            memory[19884] = (byte) 1;

            return;
        }

        timerState--;

        if (timerState == 0) {
            memory[19883] = (byte) 0;
            memory[19885] = (byte) 1;

            return;
        }

        timerState--;

        if (timerState == 0) {
            memory[19883] = (byte) 0;
            memory[19886] = (byte) 1;

            return;
        }

        memory[19887] = (byte) timerState;
        timerState--;
        memory[19883] = (byte) timerState;
    }
    /*
	 *  Update path one position
	 */
    private static void updatePathOne() {
        int timerState;

        // Stage 1 calls the planner until the counter pair 19712/19713 reads 32868. Stage 2 moves
        // the actor until x at 19712 equals 128, then resets the positions and all state for this
        // path.
        timerState = memory[19884] & 0xff;

        if (timerState == 1) {
            planBlinky();

            cursorX = memory[19712] & 0xff;
            cursorY = memory[19713] & 0xff;

            if (getCounterD() != 32868) {
                return;
            }

            memory[19884] = (byte) (memory[19884] + 1);
            return;
        }

        if (timerState != 2) {
            return;
        }

        bufferIndex = 0x3301;
        address = 19712;

        computeCursorPosition();

        memory[19712] = (byte) cursorX;
        memory[19713] = (byte) cursorY;

        memory[19752] = 1;
        memory[19756] = 1;

        if ((memory[19712] & 0xff) != 128) {
            return;
        }

        memory[19722] = (byte) 47;
        memory[19723] = (byte) 46;
        memory[19761] = (byte) 47;
        memory[19762] = (byte) 46;

        memory[19872] = (byte) 0;

        memory[19884] = (byte) 0;
        memory[19879] = (byte) 0;

        // Bit 0x40 of 20140 is cleared only after the last path goes idle, so this call must
        // follow the path's own reset.
        clearFlagsIfIdle();
    }

    /*
	 *  Update path two position
	 */
    private static void updatePathTwo() {
        int timerState;
        timerState = memory[19885] & 0xff;

        if (timerState == 1) {
            planPinky();

            cursorX = memory[19714] & 0xff;
            cursorY = memory[19715] & 0xff;

            if (getCounterD() != 32868) {
                return;
            }

            memory[19885] = (byte) (memory[19885] + 1);
            return;
        }

        if (timerState != 2) {
            return;
        }

        bufferIndex = 0x3301;
        address = 19714;

        computeCursorPosition();

        memory[19714] = (byte) cursorX;
        memory[19715] = (byte) cursorY;

        memory[19753] = 1;
        memory[19757] = 1;

        if ((memory[19714] & 0xff) != 128) {
            return;
        }

        memory[19724] = (byte) 47;
        memory[19725] = (byte) 46;
        memory[19763] = (byte) 47;
        memory[19764] = (byte) 46;

        memory[19873] = (byte) 0;

        memory[19885] = (byte) 0;
        memory[19880] = (byte) 0;

        clearFlagsIfIdle();
    }

    /*
	 *  Update path three position
	 */
    private static void updatePathThree() {
        int timerState;
        timerState = memory[19886] & 0xff;

        if (timerState == 1) {
            planInky();

            cursorX = memory[19716] & 0xff;
            cursorY = memory[19717] & 0xff;

            if (getCounterD() != 32868) {
                return;
            }

            memory[19886] = (byte) (memory[19886] + 1);
            return;
        }

        // Path three uses an extra stage. Stage 2 moves until x equals 128, then stage 3 moves
        // until y at 19717 equals 144.
        if (timerState != 2 && timerState != 3) {
            return;
        }

        if (timerState == 3) {
            bufferIndex = 0x3303;
            address = 19716;

            computeCursorPosition();

            memory[19716] = (byte) cursorX;
            memory[19717] = (byte) cursorY;

            memory[19754] = 2;
            memory[19758] = 2;

            if ((memory[19717] & 0xff) != 144) {
                return;
            }

            memory[19726] = (byte) 47;
            memory[19727] = (byte) 48;
            memory[19765] = (byte) 47;
            memory[19766] = (byte) 48;

            memory[19754] = 1;
            memory[19758] = 1;

            memory[19874] = (byte) 0;

            memory[19886] = (byte) 0;
            memory[19881] = (byte) 0;

            clearFlagsIfIdle();
            return;
        }
        bufferIndex = 0x3301;
        address = 19716;

        computeCursorPosition();

        memory[19716] = (byte) cursorX;
        memory[19717] = (byte) cursorY;

        memory[19754] = 1;
        memory[19758] = 1;

        if ((memory[19716] & 0xff) != 128) {
            return;
        }

        memory[19886] = (byte) (memory[19886] + 1);
    }

    /*
	 *  Update path four position
	 */
    private static void updatePathFour() {
        int timerState;
        timerState = memory[19887] & 0xff;

        if (timerState == 1) {
            planClyde();

            cursorX = memory[19718] & 0xff;
            cursorY = memory[19719] & 0xff;

            if (getCounterD() != 32868) {
                return;
            }

            memory[19887] = (byte) (memory[19887] + 1);
            return;
        }

        if (timerState != 2 && timerState != 3) {
            return;
        }

        // Path four runs stage 2 on x (128) and then stage 3 until y equals 112. 112 is below 128,
        // so the unmasked compare on the next check is enough.
        if (timerState == 2) {
            bufferIndex = 0x3301;
            address = 19718;

            computeCursorPosition();

            memory[19718] = (byte) cursorX;
            memory[19719] = (byte) cursorY;

            memory[19755] = 1;
            memory[19759] = 1;

            if ((memory[19718] & 0xff) != 128) {
                return;
            }

            memory[19887] = (byte) (memory[19887] + 1);
            return;
        }

        bufferIndex = 13055;
        address = 19718;

        computeCursorPosition();

        memory[19718] = (byte) cursorX;
        memory[19719] = (byte) cursorY;
        memory[19755] = (byte) 0;
        memory[19759] = (byte) 0;

        if (memory[19719] != 112) {
            return;
        }

        memory[19728] = (byte) 47;
        memory[19729] = (byte) 44;
        memory[19767] = (byte) 47;
        memory[19768] = (byte) 44;

        memory[19755] = (byte) 1;
        memory[19759] = (byte) 1;

        memory[19875] = (byte) 0;

        memory[19887] = (byte) 0;
        memory[19882] = (byte) 0;

        clearFlagsIfIdle();
    }

    /*
	 *  Clears bit 0x40 once no path is active
	 */
    private static void clearFlagsIfIdle() {
        int timerState;
        // All four path stages are ORed together, so a single non-zero stage keeps the bit set.
        timerState = memory[19884] & 0xff;
        timerState |= (memory[19885] & 0xff);
        timerState |= (memory[19886] & 0xff);
        timerState |= (memory[19887] & 0xff);

        if (timerState != 0) {
            return;
        }

        memory[20140] = (byte) (memory[20140] & ~0x40);
    }

    /*
	 *  Handle death
	 */
    private static void handleDeath() {
        int param;
        int param2;
        param2 = 19921;
        int index;

        // Only states 0 and 2 of 19921 proceed. State 0 writes two bytes and moves to 1, which
        // then waits here. State 2 finishes through beginDeath.
        index = memory[param2] & 0xff;
        if ((index != 0) && (index != 2)) {
            return;
        }

        // The entry address is 19456 + 2 * (19876). For example, 19876 = 3 gives 19462.
        accumulator = (memory[19876] & 0xff) * 2;

        param = 19456;

        setCounterD(param + (accumulator & 0xff));

        param2 = 19921;
        if (memory[param2] != 0) {
            beginDeath();
            return;
        }

        // The first byte written is 39 plus the count at 19920.
        loopCounter = 39 + (memory[19920] & 0xff);
        param2 = getCounterD();
        writeByte(param2, loopCounter);
        incrementCounterD();
        


        writeByte(getCounterD(), 24);
        memory[19467] = 0;
        setCounterD(4719);

        drawRows();
        incrementPhase();
    }

    private static void incrementPhase() {
        memory[19921] = (byte) (memory[19921] + 1);
    }

    private static void beginDeath() {
        byte param2;

        writeByte(getCounterD(), 32);
        
        memory[19467] = 9;
        // The value of 19876 moves into 19883, where updateTimers picks it up on later frames.
        // 19876 is then cleared so updateGame stops calling this.
        param2 = (byte) (memory[19876] & 0xff);
        memory[19883] = param2;
        memory[19876] = (byte) 0;
        memory[19921] = (byte) 0;
        memory[20140] = (byte) (memory[20140] | 0x40);
    }

    private static void dispatchState() {
        // States 1..4 share one routine, which jumps straight to state 5 once the counter reaches
        // 120.
        switch (memory[19877] & 0xff) {
            case 1:
                stateStartIntro();
                break;
            case 2:
                stateStartIntro();
                break;
            case 3:
                stateStartIntro();
                break;
            case 4:
                stateStartIntro();
                break;
            case 5:
                initStage();
                break;
            case 6:
                showLogo();
                break;
            case 7:
                showOpening();
                break;
            case 8:
                showScene3();
                break;
            case 9:
                showScene4();
                break;
            case 10:
                showScene5();
                break;
            case 11:
                showScene6();
                break;
            case 12:
                showScene7();
                break;
            case 13:
                showScene8();
                break;
            case 14:
                showScene9();
                break;
            case 15:
                showScene10();
                break;
            case 16:
                finishIntro();
                break;
            default:
                break;
        }
    }

    /*
	 * Start level screen
	 */
    private static void stateStartIntro() {
        // The 19909/19910 pair is shared by every intro state, so its count keeps running across
        // states instead of restarting.
        cursorX = memory[19909] & 0xff;
        cursorY = memory[19910] & 0xff;

        incrementCounterD();

        memory[19909] = (byte) cursorX;
        memory[19910] = (byte) cursorY;

        if (getCounterD() != 120) {
            return;
        }

        memory[19877] = (byte) 5;
    }

    private static void initStage() {
        setCounterD(0);

        setPlayerPosition();
        // Each intro state writes its own byte to 19466 (0x34..0x3e) and waits for its own target.
        // Targets rise by 15 from 0xb4 (180) to 0x13b (315). The last target, 0x159 (345), is 30
        // later.
        accumulator = 0x34;
        setCounterC(0xb4);

        advanceState2();
    }

    /*
	 *  Advances to the next state once the counter reaches its target
	 */
    private static void advanceState2() {
        counterBLow = accumulator;
        memory[19466] = (byte) counterBLow;
        cursorX = memory[19909] & 0xff;
        cursorY = memory[19910] & 0xff;

        incrementCounterD();

        memory[19909] = (byte) cursorX;
        memory[19910] = (byte) cursorY;

        if (getCounterD() != getCounterC()) {
            return;
        }

        memory[19877] = (byte) (memory[19877] + 1);
    }

    private static void showLogo() {
        byte params;
        params = (byte) (memory[20156] | 0x10);
        memory[20156] = params;

        accumulator = 0x35;
        setCounterC(0xc3);

        advanceState2();
    }

    private static void showOpening() {
        accumulator = 0x36;
        setCounterC(0xd2);

        advanceState2();
    }

    private static void showScene3() {
        accumulator = 0x37;
        setCounterC(0xe1);

        advanceState2();
    }

    private static void showScene4() {
        accumulator = 0x38;
        setCounterC(0xf0);

        advanceState2();
    }

    private static void showScene5() {
        accumulator = 0x39;
        setCounterC(0xff);

        advanceState2();
    }

    private static void showScene6() {
        accumulator = 0x3a;
        setCounterC(0x10e);

        advanceState2();
    }

    private static void showScene7() {
        accumulator = 0x3b;
        setCounterC(0x11d);

        advanceState2();
    }

    private static void showScene8() {
        accumulator = 0x3c;
        setCounterC(0x12c);

        advanceState2();
    }

    private static void showScene9() {
        accumulator = 0x3d;
        setCounterC(0x13b);

        advanceState2();
    }

    private static void showScene10() {
        memory[20156] = (byte) 0x20;

        accumulator = 0x3e;
        setCounterC(0x159);

        advanceState2();
    }

    private static void finishIntro() {
        int param;

        dirtyFlag = true;

        memory[19466] = (byte) 0x3f;

        cursorX = memory[19909] & 0xff;
        cursorY = memory[19910] & 0xff;

        incrementCounterD();

        memory[19909] = (byte) cursorX;
        memory[19910] = (byte) cursorY;

        param = getCounterD();

        // The intro ends at count 0x1b8 (440). At that point 19988 and 19989 each drop by one and
        // 19972 advances.
        if (param != 0x1b8) {
            return;
        }

        memory[19988] = (byte) (memory[19988] - 1);
        memory[19989] = (byte) (memory[19989] - 1);

        setSpawnPoint();
        memory[19972] = (byte) (memory[19972] + 1);
    }

    private static void resetRound() {
        int param;

        // Nothing happens while 19878 is zero. While any of 19879..19882 is set, the pair at
        // 19915/19916 counts down, and the reset waits until it reaches zero.
        param = 19878;
        if ((memory[param] & 0xff) == 0) {
            return;
        }

        param = memory[19879] & 0xff;
        param |= (memory[19880] & 0xff);
        param |= (memory[19881] & 0xff);
        param |= (memory[19882] & 0xff);

        if (param != 0) {
            cursorX = memory[19915] & 0xff;
            cursorY = memory[19916] & 0xff;

            setCounterD(getCounterD() - 1);

            memory[19915] = (byte) cursorX;
            memory[19916] = (byte) cursorY;

            if (getCounterD() != 0) {
                return;
            }
        }

        memory[19467] = 9;

        param = 19884;

        // Each of 19879..19882 is cleared only when its path stage is idle, so a path still in
        // progress keeps its own flag.
        if ((memory[param] & 0xff) == 0) {
            memory[19879] = (byte) 0;
        }

        param = 19885;
        if ((memory[param] & 0xff) == 0) {
            memory[19880] = (byte) 0;
        }

        param = 19886;
        if ((memory[param] & 0xff) == 0) {
            memory[19881] = (byte) 0;
        }

        param = 19887;
        if ((memory[param] & 0xff) == 0) {
            memory[19882] = (byte) 0;
        }

        memory[19915] = (byte) 0;
        memory[19916] = (byte) 0;
        memory[19878] = (byte) 0;
        memory[19912] = (byte) 0;
        memory[19920] = (byte) 0;

        // Clears bits 0x80 and 0x20 of 20140 and leaves the rest.
        memory[20140] = (byte) (memory[20140] & ~0xa0);
    }

    private static void checkTileCollision() {
        // The timer pair 19863/19864 runs only while 19982 equals 19870. Otherwise it is reset to
        // zero.
        if ((memory[19982] & 0xff) != (memory[19870] & 0xff)) {
            memory[19863] = (byte) 0;
            memory[19864] = (byte) 0;

            return;
        }

        cursorX = memory[19863] & 0xff;
        cursorY = memory[19864] & 0xff;

        incrementCounterD();

        memory[19863] = (byte) cursorX;
        memory[19864] = (byte) cursorY;

        counterCLow = memory[19861] & 0xff;
        counterCHigh = memory[19862] & 0xff;

        if (getCounterD() != getCounterC()) {
            return;
        }

        memory[19863] = 0;
        memory[19864] = 0;

        // When the timer reaches its target, the first idle flag among 19873..19875 is armed, and
        // only one per expiry.
        if ((memory[19873] & 0xff) == 0) {
            setTimerA();
            return;
        }

        if ((memory[19874] & 0xff) == 0) {
            setTimerB();
            return;
        }

        if ((memory[19875] & 0xff) == 0) {
            setTimerC();
        }
    }

    /*
	 *  Layout sprites
	 */
    private static void layoutSprites() {
        loopCounter = 0;
        counterCLow = 9;
        counterBLow = 7;
        counterCHigh = 6;
        bufferIndex = 19456;

        // In int arithmetic `~x + 9` equals `8 - x`. For example, x = 128 gives -120, which is
        // passed on as is. Odd offsets take the negated x and even offsets take y plus 6 or 7.
        writeByte(bufferIndex + 19, ~(memory[19712] & 0xff) + counterCLow);
        writeByte(bufferIndex + 18, (memory[19713] & 0xff) + counterCHigh);
        writeByte(bufferIndex + 21, ~(memory[19714] & 0xff) + counterCLow);
        writeByte(bufferIndex + 20, (memory[19715] & 0xff) + counterCHigh);
        writeByte(bufferIndex + 23, ~(memory[19716] & 0xff) + counterCLow);
        writeByte(bufferIndex + 22, (memory[19717] & 0xff) + counterBLow);
        writeByte(bufferIndex + 25, ~(memory[19718] & 0xff) + counterCLow);
        writeByte(bufferIndex + 24, (memory[19719] & 0xff) + counterBLow);
        writeByte(bufferIndex + 27, ~(memory[19720] & 0xff) + counterCLow);
        writeByte(bufferIndex + 26, (memory[19721] & 0xff) + counterBLow);
        writeByte(bufferIndex + 29, ~(memory[19922] & 0xff) + counterCLow);
        writeByte(bufferIndex + 28, (memory[19923] & 0xff) + counterBLow);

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

        // loopCounter is set to 0 in layoutSprites, and none of the frame choosers shown change
        // it, so this branch decides whether the direction logic below runs.
        if ((loopCounter & 0xff) == 0) {
            updateSpriteFrames();
            return;
        }

        // 0xc0 covers the top two bits of 19466. If neither is set, both are set. Otherwise they
        // are flipped when the direction at 19760 is 2 with bit 0x80 set, or 3 with bit 0x40 set.
        counterBLow = 0xc0;
        accumulator = memory[19466] & 0xff;
        counterCHigh = accumulator;

        if ((accumulator & counterBLow & 0xff) == 0) {
            accumulator = counterCHigh | counterBLow;
            storeDirection();
            return;
        }

        accumulator = memory[19760] & 0xff;

        if ((accumulator & 0xff) == 2) {
            if ((counterCHigh & 0x80) == 0) {
                updateSpriteFrames();
                return;
            }

            accumulator = counterCHigh ^ counterBLow;
            storeDirection();
            return;
        }

        if ((accumulator & 0xff) != 3) {
            updateSpriteFrames();
            return;
        }

        if ((counterCHigh & 0x40) == 0) {
            updateSpriteFrames();
            return;
        }

        accumulator = counterCHigh ^ counterBLow;
        storeDirection();
    }

    private static void storeDirection() {
        memory[19466] = (byte) accumulator;

        updateSpriteFrames();
    }

    private static void updateSpriteFrames() {
        // The default frame is 28 plus the animation bit. A slot is given 32 + 2 * its direction +
        // the bit while its path stage runs or its flag at 19879..19882 is clear.
        counterCHigh = memory[19904] & 0xff;
        accumulator = 28 + counterCHigh;
        writeByte(bufferIndex + 2, accumulator);
        writeByte(bufferIndex + 4, accumulator);
        writeByte(bufferIndex + 6, accumulator);
        writeByte(bufferIndex + 8, accumulator);
        counterBLow = 32;

        if (memory[19884] != 0 || (memory[19879] & 0xff) == 0) {
            writeByte(bufferIndex + 2, (memory[19756] & 0xff) * 2 + counterCHigh + counterBLow);
        }

        if (memory[19885] != 0 || (memory[19880] & 0xff) == 0) {
            writeByte(bufferIndex + 4, (memory[19757] & 0xff) * 2 + counterCHigh + counterBLow);
        }

        if (memory[19886] != 0 || (memory[19881] & 0xff) == 0) {
            writeByte(bufferIndex + 6, (memory[19758] & 0xff) * 2 + counterCHigh + counterBLow);
        }

        if (memory[19887] != 0 || (memory[19882] & 0xff) == 0) {
            writeByte(bufferIndex + 8, (memory[19759] & 0xff) * 2 + counterCHigh + counterBLow);
        }

        drawSprites();
    }

    /*
	 *  Draw sprites
	 */
    private static void drawSprites() {
        drawLeftPanel();
        drawBonusIcon();
        drawRightPanel();
        if ((loopCounter & 0xff) == 0) {
            return;
        }

        // The top two bits are set on five of the sprite bytes, and only when loopCounter is
        // non-zero.
        counterBLow = 0xc0;

        memory[19458] = (byte) (memory[19458] | counterBLow);
        memory[19460] = (byte) (memory[19460] | counterBLow);
        memory[19462] = (byte) (memory[19462] | counterBLow);
        memory[19464] = (byte) (memory[19464] | counterBLow);
        memory[19468] = (byte) (memory[19468] | counterBLow);
    }

    private static void drawLeftPanel() {
        // Runs only when 19974 is at least 5. The low nibble of 19721 selects the first frame.
        // Values 0..3 and 8..11 both give 20.
        if ((memory[19974] & 0xff) < 5) {
            return;
        }
        int size = memory[19721] & 0xff & 0xf;

        if (size >= 12) {
            counterCHigh = 24;
        } else if (size >= 8) {
            counterCHigh = 20;
        } else if (size >= 4) {
            counterCHigh = 16;
        } else {
            counterCHigh = 20;
        }

        writeByte(bufferIndex + 4, counterCHigh);
        counterCHigh++;

        writeByte(bufferIndex + 6, counterCHigh);
        counterCHigh++;

        writeByte(bufferIndex + 8, counterCHigh);
        counterCHigh++;

        writeByte(bufferIndex + 12, counterCHigh);

        writeByte(bufferIndex + 10, 63);

        counterCHigh = 22;

        writeByte(bufferIndex + 5, counterCHigh);
        writeByte(bufferIndex + 7, counterCHigh);
        writeByte(bufferIndex + 9, counterCHigh);
        writeByte(bufferIndex + 13, counterCHigh);
    }

    private static void drawBonusIcon() {
        if ((memory[19975] & 0xff) == 0) {
            return;
        }

        if ((memory[19770] & 0xff) == 61) {
            writeByte(bufferIndex + 11, 0);
        }

        // 19975 steps up the override. From 10 the slot gets 0x32/0x1d, and from 12 its frame
        // becomes 0x33.
        if ((memory[19975] & 0xff) < 10) {
            return;
        }

        writeByte(bufferIndex + 2, 0x32);
        writeByte(bufferIndex + 3, 0x1d);

        if ((memory[19975] & 0xff) < 12) {
            return;
        }

        writeByte(bufferIndex + 2, 0x33);
    }

    private static void drawRightPanel() {
        if ((memory[19976] & 0xff) == 0) {
            return;
        }

        if ((memory[19770] & 0xff) == 61) {
            writeByte(bufferIndex + 11, 0);
        }

        if ((memory[19976] & 0xff) < 1) {
            return;
        }

        writeByte(bufferIndex + 2, 0x08 + memory[19904]);

        if ((memory[19976] & 0xff) < 3) {
            return;
        }

        // Bit 3 of y at 19713 picks between 10 and 11 for offset 12. Slot 2 receives that value
        // plus 2.
        int offset = 10 + (((memory[19713] & 0xff & 0x08) >> 3));
        writeByte(bufferIndex + 12, offset);
        offset += 2;
        writeByte(bufferIndex + 2, offset);
        writeByte(bufferIndex + 13, 0x1e);
    }

    /*
	 *  Choose animation frame A
	 */
    private static void chooseFrameA() {
        int frame;

        // Outside mode 1 the frame alternates with bit 1 of `phase` between two fixed values. Mode
        // 1 uses the low three bits of a position byte instead.
        if (mode == 1) {
            frame = (memory[19721] & 0xff) & 0x07;
        } else {
            frame = ((phase & 2) == 0) ? 6 : 2;
        }

        // At count 244 the closed frame is forced no matter what the position is.
        if ((frame < 6) && ((memory[19982] & 0xff) != 244)) {
            if (frame >= 4) {
                writeByte(bufferIndex + 10, 0x2e);
            } else if (frame >= 2) {
                writeByte(bufferIndex + 10, 0x2c);
            } else {
                writeByte(bufferIndex + 10, 0x2e);
            }
        } else {
            writeByte(bufferIndex + 10, 0x30);
        }
    }

    /*
	 *  Choose animation frame B
	 */
    private static void chooseFrameB() {
        int frame;

        if (mode == 1) {
            frame = (memory[19720] & 0xff) & 0x07;
        } else {
            frame = ((phase & 2) == 0) ? 0 : 4;
        }

        if ((memory[19982] & 0xff) == 244) {
            writeByte(bufferIndex + 10, 0x30);
        } else if (frame >= 6) {
            writeByte(bufferIndex + 10, 0x2f);
        } else if (frame >= 4) {
            writeByte(bufferIndex + 10, 0x2d);
        } else if (frame >= 2) {
            writeByte(bufferIndex + 10, 0x2f);
        } else {
            writeByte(bufferIndex + 10, 0x30);
        }
    }

    /*
	 *  Choose animation frame C
	 */
    private static void chooseFrameC() {
        int frame;

        if (mode == 1) {
            frame = (memory[19721] & 0xff) & 0x07;
        } else {
            frame = ((phase & 2) == 0) ? 0 : 4;
        }

        if ((memory[19982] & 0xff) == 244) {
            // This direction uses frame values in the 0xac..0xb0 range, while the others use the
            // 0x2c..0x30 and 0x6d..0x70 ranges.
            writeByte(bufferIndex + 10, 0xb0);
        } else if (frame >= 6) {
            writeByte(bufferIndex + 10, 0xae);
        } else if (frame >= 4) {
            writeByte(bufferIndex + 10, 0xac);
        } else if (frame >= 2) {
            writeByte(bufferIndex + 10, 0xae);
        } else {
            writeByte(bufferIndex + 10, 0xb0);
        }
    }

    /*
	 *  Choose animation frame D
	 */
    private static void chooseFrameD() {
        int frame;

        if (mode == 1) {
            frame = (memory[19720] & 0xff) & 0x07;
        } else {
            frame = ((phase & 2) == 0) ? 6 : 2;
        }

        if ((frame < 6) && ((memory[19982] & 0xff) != 244)) {
            if (frame >= 4) {
                writeByte(bufferIndex + 10, 0x6f);
            } else if (frame >= 2) {
                writeByte(bufferIndex + 10, 0x6d);
            } else {
                writeByte(bufferIndex + 10, 0x6f);
            }
        } else {
            writeByte(bufferIndex + 10, 0x70);
        }
    }

}
