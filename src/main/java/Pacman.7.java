import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Pacman extends GameCanvas implements CommandListener, PlayerListener, Runnable {

    private static boolean compactLayout = false;

    private static byte keyStates[] = new byte[6];

    // Emulated address space
    private static final byte memory[] = new byte[32768];
    private static Image overlayImages[] = new Image[6];
    private static Image bgImages[] = new Image[208];

    int frameIndex = 0;

    private static int offsetX;

    private static int mode;

    private static int animFrame;

    private static int clipLeft;

    private static int clipRight;

    private static int clipTop;

    private static int lives;

    private static int lastX;

    private static int lastY;

    private static boolean paused = false;

    private static boolean musicOn = false;

    private static boolean soundOn = false;

    private static boolean demoMode;

    private static long lastTickTime;

    private static long animTime;

    private static boolean gameOver2 = false;

    private static int phase = 0;

    private static int lastScore = 00;

    private static int hiScore = 00;

    private static int bonusFruit = 0;

    private static Player effectPlayer;

    private static boolean isPlaying = false;

    private static Graphics graphics = null;
    private static Image backBufferImage = null;
    private static Image backImage = null;

    private static Graphics backGraphics = null;

    private static boolean loaded = false;
    private static boolean dirtyFlag = false;
    private static boolean busy = false;
    private static boolean active = false;
    private static InputStream introStream = null;
    private static InputStream dataStream3 = null;

    private static int flickerPhase = 0;

    private static int accumulator;

    private static int loopCounter;

    private static int cursorY;
    private static int cursorX;
    private static int bufferIndex;

    private static int address;

    private static int dotCounter;

    private static int flashTimer = 0;

    private static int animFrame2 = 0;

    private static int input3 = 0;

    private static boolean hudFlag = false;

    private static boolean dirty = false;

    private static void applyQueuedMoveRight() {
        if ((memory[0x4DB1] & 255) == 0) {
            return;
        }

        // The pending flag is cleared before the move is applied, so each flag set triggers one
        // move.
        memory[0x4DB1] = 0;

        // Stores the direction with bit 1 flipped. For example, 2 becomes 0 and 1 becomes 3. The
        // original in 0x4D28 is left untouched unless the 34 check below passes.
        memory[0x4D2C] = (byte) (memory[0x4D28] ^ 0x02);
        writeIndexed(0x32FF, (memory[0x4D2C] & 255));

        // The step pair is saved before the 34 check, so it is updated even when the direction is
        // not.
        memory[0x4D1E] = (byte) cursorX;
        memory[0x4D1F] = (byte) cursorY;

        // Only when 0x4E02 is 34 is the step also copied to the second slot and the direction
        // replaced from loopCounter.
        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D14] = (byte) cursorX;
        memory[0x4D15] = (byte) cursorY;

        memory[0x4D28] = (byte) loopCounter;
    }

    private static void checkPendingMoveUp() {
        if ((memory[0x4DB2] & 255) == 0) {
            return;
        }

        memory[0x4DB2] = 0;
        applyMoveUp();
    }

    private static void applyMoveUp() {
        memory[0x4D2D] = (byte) (memory[0x4D29] ^ 0x02);
        writeIndexed(0x32FF, (memory[0x4D2D] & 255));

        memory[0x4D20] = (byte) cursorX;
        memory[0x4D21] = (byte) cursorY;

        // Leaves the byte from 0x4E02 in accumulator when returning early. On the full path it
        // ends holding loopCounter.
        accumulator = (memory[0x4E02] & 255);

        if ((accumulator & 255) != 34) {
            return;
        }

        memory[0x4D16] = (byte) cursorX;
        memory[0x4D17] = (byte) cursorY;

        memory[0x4D29] =  (byte) loopCounter;
        accumulator = loopCounter;
    }

    private static void checkPendingMoveDown() {
        if ((memory[0x4DB3] & 255) == 0) {
            return;
        }

        memory[0x4DB3] = 0;
        applyMoveDown();
    }

    private static void applyMoveDown() {
        memory[0x4D2E] = (byte) (memory[0x4D2A] ^ 0x02);
        writeIndexed(0x32FF, (memory[0x4D2E] & 255));

        memory[0x4D22] = (byte) cursorX;
        memory[0x4D23] = (byte) cursorY;

        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D18] = (byte) cursorX;
        memory[0x4D19] = (byte) cursorY;

        memory[0x4D2A] = (byte) loopCounter;

        accumulator = loopCounter;
    }

    private static void checkPendingMoveLeft() {
        if ((memory[0x4DB4] & 255) == 0) {
           return;
        }

        memory[0x4DB4] = 0;
        applyMoveLeft();
    }

    private static void applyMoveLeft() {
        memory[0x4D2F] = (byte) (memory[0x4D2B] ^ 0x02);
        writeIndexed(0x32FF, (memory[0x4D2F] & 255));

        memory[0x4D24] = (byte) cursorX;
        memory[0x4D25] = (byte) cursorY;

        if (memory[0x4E02] != 34) {
            return;
        }

        memory[0x4D1A] = (byte) cursorX;
        memory[0x4D1B] = (byte) cursorY;

        memory[0x4D2B] = (byte) loopCounter;
        accumulator = loopCounter;
    }

    private static void computeCursorPosition() {

        // Neither sum is masked, so a coordinate can exceed 255. Callers that build tile addresses
        // mask it afterwards.
        cursorX = (memory[address + 0] & 255) + (memory[bufferIndex + 0] & 255);
        cursorY = (memory[address + 1] & 255) + (memory[bufferIndex + 1] & 255);
    }

    private static void refreshPlayerTile() {
        computeCursorPosition();
        selectTileIndexA();
        accumulator = (memory[getCounterD()] & 255);
    }

    private static void selectTileIndexA() {

        // The tile address is 0x4040 + (x-32 masked to 8 bits) + ((y-32 masked to 5 bits) * 32).
        // For example, x=0x30 and y=0x25 give 0x4040 + 16 + 160 = 0x40F0. Because x is not limited
        // to 31, large x values run into later rows.
        setCounterD(0x4040 + ((cursorX - 32) & 255) + (((cursorY - 32) & 31) * 32));
    }

    private static void selectTileIndexB() {

        // Uses the same index formula as selectTileIndexA, but in the block at 0x4440.
        setCounterD(0x4440 + ((cursorX - 32) & 255) + (((cursorY - 32) & 31) * 32));
    }

    private static void tileIsPellet() {

        // Writes 1 when the cell at 0x4440 holds 27 (0x1B, the value drawEdges places) and 0
        // otherwise. The address formula is the same as selectTileIndexB's.
        writeByte(getCounterB(), ((memory[0x4440 + ((cursorX - 32) & 255) + (((cursorY - 32) & 31) * 32)] & 255) == 27) ? 1 : 0 );
    }


    private static void checkTimerA() {

        if (memory[0x4DA1] != 0) {
            return;
        }

        // While 0x4E12 is nonzero, the release is keyed to the counter at 0x4D9F reaching 7
        // exactly. Otherwise it is keyed to the counter at 0x4E0F reaching at least the threshold
        // at 0x4DB8, compared unsigned.
        if (memory[0x4E12] != 0) {
            if (memory[0x4D9F] != 7) {
                return;
            }
        } else {
            if ((memory[0x4E0F] & 255) < (memory[0x4DB8] & 255)) {
                return;
            }
        }

        setTimerA();
    }

    private static void setTimerA() {
        memory[0x4DA1] = 2;
    }

    private static void checkTimerB() {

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

        setTimerB();
    }

    private static void setTimerB() {
        memory[0x4DA2] = 3;
    }

    private static void checkTimerC() {

        if (memory[0x4DA3] != 0) {
            return;
        }

        // The 32 case also clears 0x4E12 and 0x4D9F and returns without setting 0x4DA3, so the
        // next call takes the threshold path.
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

        setTimerC();
    }

    private static void setTimerC() {
        memory[0x4DA3] = 3;
    }

    private static void updateGhostRelease() {

        if ((memory[0x4DA3] & 255) == 0) {
            return;
        }

        setCounterD(0x4E0E);

        // Once 0x4DB6 is set, this first check is skipped on later calls, and only 0x4DB7 is still
        // waited on.
        if ((memory[0x4DB6] & 255) == 0) {
            // The limit is 244 minus the byte at 0x4E0E. For example, 4 gives 240. A value above
            // 244 makes the result negative, and masking wraps it, so 250 gives 250.
            int delay = 244 - (memory[getCounterD()] & 255);

            if ((memory[0x4DBB] & 255) < (delay & 255)) {
                return;
            }

            memory[0x4DB6] = 1;
        }

        if (memory[0x4DB7] != 0) {
            return;
        }

        int delay = 244 - (memory[getCounterD()] & 255);

        if ((memory[0x4DBC] & 255) < (delay & 255)) {
            return;
        }

        memory[0x4DB7] = 1;
    }

    private static void runStateMachine() {

        // Value 3 and anything above 6 have no case, so the state stays put and nothing happens on
        // that call.
        switch (memory[0x4E06] & 255) {

            case 0x00:
                stateStartIntro();
                break;

            case 0x01:
                stateWaitIntro();
                break;

            case 0x02:
                stateDeathSequence();
                break;

            case 0x04:
                stateWaitRestart();
                break;

            case 0x05:
                stateWaitEnd();
                break;

            case 0x06:
                stateGameOver();
                break;

            default:
                break;
        }
    }

    private static void stateStartIntro() {

        if (memory[0x4D3A] != 0x21) {
            resetLevel();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        setPelletRow();
        advanceState();
    }

    private static void advanceState() {
        memory[0x4E06]++;
    }

    private static void resetLevel(){

        updatePacman();
        updatePacman();

        resetGhosts();
    }

    private static void resetGhosts(){

        updateBlinky();
        updateBlinky();

        advanceTimer();
    }

    private static void stateWaitIntro() {

         if (memory[0x4D3A] != 0x1e) {
             resetLevel();
             return;
         }

         advanceState();
     }


    private static void stateDeathSequence() {

        if (memory[0x4D32] != 0x1e) {
            resetGhosts();
            return;
        }

        resetLevel3();

        memory[0x4EAC] = 0;
        memory[0x4EBC] = 0;

        updatePlayerDirection();

        memory[0x4D1C] = (byte) cursorX;
        memory[0x4D1D] = (byte) cursorY;

        memory[0x4D30] = memory[0x4D3C];

        setCounterD(0x216A);

        drawRows();

        advanceState();
    }


    private static void stateWaitRestart() {

         if (memory[0x4D32] != 0x2f) {
             resetGhosts();
             return;
         }

         advanceState();
     }


    private static void stateWaitEnd(){

         if (memory[0x4D32] != 0x3d) {
             resetLevel();
             return;
         }

        advanceState();
    }

    private static void stateGameOver() {

        updatePacman();
        updatePacman();

        if (memory[0x4D3A] != 0x3d) {
            return;
        }

        // Resets the inner state machine to 0 before stepping the outer sequence, so the next run
        // starts from stateStartIntro.
        memory[0x4E06] = 0;

        setCounterD(0x2196);

        drawRows();

        memory[0x4E04]++;
    }

    private static void runScreenScript() {

        // Every screen step draws relative to this fixed base. Offsets +32 and +33 address the row
        // below.
        address = 0x41D2;

        // Values 1, 8, 10, 12 and above 13 have no case, so the script stalls at that step unless
        // 0x4E07 is changed elsewhere.
        switch (memory[0x4E07] & 255) {

            case 0x00:
                    screenIntroDraw();
                break;

            case 0x02:
                screenWaitStart();
                break;

            case 0x03:
                screenDrawSet119();
                break;

            case 0x04:
                screenDrawStage120();
                break;

            case 0x05:
                screenDrawStage123();
                break;

            case 0x06:
                screenDrawStage126();
                 break;

            case 0x07:
                screenDrawStage128();
                break;

            case 0x09:
                screenDrawStage();
                break;

            case 0x0B:
                screenWaitEnd();
                break;

            case 0x0D:
                screenFinish();
                break;

            default:
                break;
        }
    }

    private static void screenIntroDraw() {

        writeByte(0x45D2, 0x01);
        writeByte(0x45D3, 0x01);
        writeByte(0x45F2, 0x01);
        writeByte(0x45F3, 0x01);

        setPelletRow();

        writeByte(address + 0, 0x60);
        writeByte(address + 1, 0x61);

        setCounterD(0x21DC);

        drawRows();

        advanceScreenStep();
    }

    private static void screenWaitStart() {

        if (memory[0x4D3A] != 0x2c) {
            resetLevel();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        advanceScreenStep();
    }

    private static void advanceScreenStep() {
        memory[0x4E07]++;
    }

    private static void screenDrawSet119() {

        if (memory[0x4D01] != 0x77 && memory[0x4D01] != 0x78) {
            resetLevel();
            return;
        }

        memory[0x4D4E] = (byte) 0x84;
        memory[0x4D4F] = (byte) 0x20;

        memory[0x4D50] = (byte) 0x84;
        memory[0x4D51] = (byte) 0x20;

        advanceScreenStep();
    }

    private static void screenDrawStage120() {

        if (memory[0x4D01] != 0x78) {
            skipScreenFrame();
            return;
        }

        writeByte(address + 0, 0x62);
        writeByte(address + 1, 0x63);

        advanceScreenStep();
    }

    private static void screenDrawStage123() {

        if (memory[0x4D01] != 0x7b) {
            skipScreenFrame();
            return;
        }

        writeByte(address + 0, 0x64);
        writeByte(address + 1, 0x65);
        writeByte(address + 32, 0x66);
        writeByte(address + 33, 0x67);

        advanceScreenStep();
    }

    private static void skipScreenFrame() {
        updatePacman();
        updatePacman();

        updateBlinky();
        advanceTimer();
    }

    private static void screenDrawStage126() {

        if (memory[0x4D01] != 0x7e) {
            skipScreenFrame();
            return;
        }

        writeByte(address + 0, 0x68);
        writeByte(address + 1, 0x69);
        writeByte(address + 32, 0x6a);
        writeByte(address + 33, 0x6b);

        advanceScreenStep();
    }

    private static void screenDrawStage128() {

        if ((memory[0x4D01] & 255) != 0x80) {
            skipScreenFrame();
            return;
        }

        setCounterD(0x2265);

        drawRows();

        advanceScreenStep();
    }

    private static void screenDrawStage() {

        // This step has no wait condition, so it fires on the first call after the previous step
        // and advances at once. Byte arithmetic wraps at 256.
        memory[0x4D01]+=2;

        writeByte(address + 0, 0x6c);
        writeByte(address + 1, 0x6d);
        writeByte(address + 32, 0x40);
        writeByte(address + 33, 0x40);

        setCounterD(0x2280);
        drawRows();

        advanceScreenStep();
    }

    private static void screenWaitEnd() {

        setCounterD(0x2287);
        drawRows();

        advanceScreenStep();
    }

    private static void screenFinish() {
        memory[0x4E07] = 0;

        // Moves the outer sequence on by two, while the other scripts step 0x4E04 by one.
        memory[0x4E04]+=2;
    }

    private static void runAnimScript() {
        // Value 2 and anything above 5 have no case, so the animation stalls there.
        switch (memory[0x4E08] & 255) {
            case 0x00:
                animStart();
                break;

            case 0x01:
                animKeyFrame();
                break;

            case 0x03:
                animCheckFlag();
                break;

            case 0x04:
                checkAnimFlag();
                break;

            case 0x05:
                animFinish();
                break;

            default:
                break;
        }
    }

    private static void animStart() {
        if (memory[0x4D3A] != 0x25) {
            resetLevel();
            return;
        }

        memory[0x4DA0] = 1;
        memory[0x4DB7] = 1;

        setPelletRow();

        advanceAnimStep();
    }

    private static void advanceAnimStep() {
        memory[0x4E08]++;
    }

    private static void animKeyFrame() {
        // Compared unsigned, so only 0xFE and 0xFF pass. Adding 2 then wraps them to 0 and 1.
        if ((memory[0x4D01] & 255) != 0xff && (memory[0x4D01] & 255) != 0xfe) {
            resetLevel();
            return;
        }

        memory[0x4D01] += 2;

        // Sets the pending flag and consumes it immediately through applyQueuedMoveRight.
        memory[0x4DB1] = 1;

        applyQueuedMoveRight();

        setCounterD(0x22D8);
        drawRows();

        advanceAnimStep();
    }

    private static void animCheckFlag() {
        if ((memory[0x4D32] & 255) != 0x2d) {
            resetAnimPosition();
            return;
        }

        advanceAnimStep();
    }

    private static void resetAnimPosition() {
        memory[0x4DD2] = memory[0x4D00];
        // Byte subtraction wraps, so values below 8 roll over to the top of the range.
        memory[0x4DD3] = (byte) (memory[0x4D01] - 8);

        resetLevel();
    }

    private static void checkAnimFlag() {
        if ((memory[0x4D32] & 255) != 0x1e) {
            resetAnimPosition();
            return;
        }

        advanceAnimStep();
    }

    private static void animFinish(){

        memory[0x4E08] = 0;

        setCounterD(0x2303);

        drawRows();

        memory[0x4E04]++;
    }

    private static void initBoard() {

        // Clears the work area first so later steps start from zero. The draw queue at 0x4CC0 is
        // refilled with 0xFF below, because zero would be read as opcode 0.
        fillBytes(0x4c00, 0x00, 958);

        fillBytes(0x5040,0x00,64);

        clearMazeArea();

        // loopCounter must be 0 before drawFloor so that the full 1024-tile clear path runs.
        loopCounter = 0;

        drawFloor();

        // Both queue pointers start at 0xC0 on page 0x4C, the first slot of the 64-byte queue
        // filled below.
        memory[0x4C80] = (byte) 0xc0;
        memory[0x4C81] = (byte) 0x4c;

        memory[0x4C82] = (byte) 0xc0;
        memory[0x4C83] = (byte) 0x4c;

        fillBytes(0x4cc0, 0xff, 64);

        runDrawLoop();

    }

    // Executes queued draw commands until one with bit 7 set is reached
    private static void runDrawLoop() {

        for (;;) {

            cursorX = (memory[0x4C82] & 255);
            cursorY = (memory[0x4C83] & 255);

            int opcode = memory[getCounterD()] & 255;

            // The queue is pre-filled with 0xFF by initBoard and each consumed byte is overwritten
            // with 0xFF, so an empty or fully drained queue always stops the loop here.
            if ((opcode & 0x80) != 0) {
                return;
            }

            // Consumed bytes are marked 0xFF so a later pass cannot run the same entry twice.
            writeByte(getCounterD(), 0xff);

            cursorX++;

            loopCounter = memory[getCounterD()] & 255;

            writeByte(getCounterD(), 0xff);

            cursorX++;

            // The read position wraps inside 0xC0..0xFF instead of running off the page. For
            // example, 0xFE plus 2 gives 0x100, which becomes 0xC0.
            if ((cursorX & 255) == 0) {
                cursorX = 0x00c0;
            }

            memory[0x4C82] = (byte) cursorX;
            memory[0x4C83] = (byte) cursorY;

            // The raw opcode is kept in bonusFruit even when no branch below handles it.
            bonusFruit = opcode;

            // Opcodes 0x1D and anything above 0x1E match no branch, but they are still consumed
            // and their argument is skipped.
            if (opcode == 0x00) {
                if (!dirtyFlag) {
                    drawFloor();
                }

            } else if (opcode == 0x01) {
                drawEdges();

            } else if (opcode == 0x02) {
                active = false;
                mode = 3;
                animFrame = 19;
                drawDots();

            } else if (opcode == 0x03) {
                drawWallsA();
            }

            else if (opcode == 0x04) {
                initPlayerSprites();
            }

           else if (opcode == 0x05) {
                setDirectionFlag();
            }

            else if (opcode == 0x06) {
                clearMazeArea();
            }

            else if (opcode == 0x07) {
                setPowerMode();
            }

            else if (opcode == 0x08) {
                saveLevelState();
            }

            else if (opcode == 0x09) {
                saveGhostState();
            }

            else if (opcode == 0x0A) {
                saveEnemyState();
            }

            else if (opcode == 0x0B) {
                checkLevelComplete();

            } else if (opcode == 0x0C) {
                clearCell(0);
            }

           else if (opcode == 0x0D) {
                clearCell(1);
            }

           else if (opcode == 0x0E) {
                clearCell(2);
            }

           else if (opcode == 0x0F) {
                clearCell(3);
            }

           else if (opcode == 0x10) {
                loadLevelData();
            }

            else if (opcode == 0x11) {
                clearPortal();
            }

           else if (opcode == 0x12) {
                resetWallsBuffer();
            }

           else if (opcode == 0x13) {
                markDots();

            } else if (opcode == 0x14) {
                setGhostStart();

            }

           else if (opcode == 0x15) {
                drawWallsB();
            }

           else if (opcode == 0x16) {
                incrementStep();
            }

           else if (opcode == 0x17) {
                saveFruitState();
            }

            else if (opcode == 0x18) {
                drawEnding();
            }

           else if (opcode == 0x19) {
                drawHighScore();
            }

            else if (opcode == 0x1A) {
                drawBoard();
            }

            else if (opcode == 0x1B) {
                updateMap();
            }

           else if (opcode == 0x1C) {
                decodeSprite();
            }

           else if (opcode == 0x1E) {
                setSpawnPoint();
             }
        }
    }

    private static void incrementStep() {
        memory[0x4E04]++;
    }

    private static void drawFloor() {

        // Only 0 and 1 do anything. 0 clears all 1024 tiles from 0x4000, and 1 clears the 896
        // tiles from 0x4040, leaving the first and last two rows. Any other value draws nothing.
        if (loopCounter == 0) {

            graphics.setColor(0x000000);

            if (compactLayout){
            graphics.fillRect(0, 0, 196, 233);
            } else {
                graphics.fillRect(0, 21, 196, 231);
            }

            fillBytes(0x4000, 0x40, 1024);

        } else if (loopCounter == 1) {

            graphics.setColor(0x000000);

            if (compactLayout){
                graphics.fillRect(0, 16, 196, 221);
            } else {
                graphics.fillRect(0, 21, 196, 217);
            }

            fillBytes(0x4040, 0x40, 896);
        }
    }

    private static void clearMazeArea(){
        fillBytes(0x4400, 0x00, 960);
    }

    private static void drawDots() {
        // Run-length encoded list: a value without bit 7 is a skip count followed by the tile to write

        int dest = 0x4000;
        int value;

        int src = 0x3435;

        // A zero byte ends the list, so zero can never be used as a skip count or a tile value
        // here.
        while ((value = memory[src] & 255) != 0) {

            // A byte without bit 7 is a skip: dest moves ahead by that count minus one, and the
            // next byte is the tile, so after the dest++ below the net step is exactly the skip
            // count. A byte with bit 7 set is itself the tile and lands in the very next cell.
            if ((value & 0x80) == 0) {

                dest = dest + value;
                dest--;

                src++;
                value = memory[src] & 255;
            }

            dest++;
            writeByte(dest, value);

            int saved = dest;
            // This writes the same tile, with bit 0 flipped, to a second cell in the same column.
            // For example, dest 0x4005 gives 0x83E0 + 10 - 0x4005 = 0x43E5.
            writeByte(0x83E0 + ((dest & 31) * 2) - saved, value ^ 0x01);

            // Restores dest after the second write, so the run-length walk continues from the
            // first cell.
            dest = saved;

            src++;

        }
    }

    private static void drawWallsA() {
        // Restores the dot tiles from the bit masks at 0x4E16

        int dest = 0x4000;
        int rowAddr = 0x4E16;
        int srcAddr = 0x35b5;

        int rowCount = 30;
        int colCount;
        int bits;
        int value;


       // This runs 30 rows of 8 cells, 240 cells in all. Each table byte at 0x35B5 is a delta
       // added to dest, so cell addresses build up cumulatively and must match drawWallsB exactly.
       do {

            colCount = 8;
            bits = memory[rowAddr] & 255;

            do {

                value = memory[srcAddr] & 255;

                dest += (value & 255);


                // The most significant bit belongs to the first cell of the row. drawWallsB shifts
                // left once per cell, so its first cell also ends up in bit 7.
                if ((bits & 0x80) != 0) {
                    writeByte(dest, 0x10);
                }

               bits <<= 1;

                srcAddr++;

            } while (--colCount!= 0);

             rowAddr++;

        } while (--rowCount!= 0);

        // These four cells are not covered by the bit masks, so their tiles are restored byte for
        // byte from 0x4E34..0x4E37.
        writeByte(0x4064, memory[0x4e34]);
        writeByte(0x4078, memory[0x4e35]);
        writeByte(0x4384, memory[0x4e36]);
        writeByte(0x4398, memory[0x4e37]);
    }

        private static void drawWallsB() {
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

                // The shift happens before the test, so after 8 cells the first cell sits in bit 7
                // and the last cell sits in bit 0. Any bits already in the byte are shifted out.
                writeByte(rowAddr, memory[rowAddr] << 1);

                if ((memory[dest] & 255) == 0x10) {
                    writeByte(rowAddr, memory[rowAddr] | 0x01);

                }

                srcAddr++;

            } while (--colCount != 0);

            rowAddr++;

        } while (--rowCount != 0);

        // This is the inverse of the tail of drawWallsA, and the same four cells must be listed in
        // both places.
        memory[0x4e34] = memory[0x4064];
        memory[0x4e35] = memory[0x4078];
        memory[0x4e36] = memory[0x4384];
        memory[0x4e37] = memory[0x4398];
    }

    private static void resetWallsBuffer() {

        // With every bit set, the next drawWallsA writes tile 0x10 into all 240 masked cells. The
        // four extra cells get 0x14.
        fillBytes(0x4e16, 0xff, 30);

        fillBytes(0x4e34, 0x14, 4);
    }


    private static void drawEdges(){

        // Argument 2 fills with 0x1F and every other value fills with 0x10. Only argument 1 goes
        // on to draw the extra cells below.
        fillBytes(0x4440, loopCounter == 2 ? 0x1f : 0x10, 896);

         fillBytes(0x47c0, 0x0F, 64);

        if ((loopCounter & 255) != 1){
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

    private static void initPlayerSprites() {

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

        // Negative literals are byte values: -128 is 0x80, -60 is 0xC4, and -108 is 0x94.
        if ((loopCounter & 255) == 0) {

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

            phase = 0;

            // These are read back after the store, so they are 196 and 128 here, and 148 and 8 in
            // the other branch.
            lastScore = memory[0x4D08] & 255;
            hiScore = memory[0x4D09] & 255;

            dotCounter = 0;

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

            // Fills 0x4D28..0x4D30 with 2, covering every direction byte, including 0x4D30.
            fillBytes(0x4D28, 0x2, 9);

            memory[0x4D3C] = 2;

            memory[0x4D08] = -108;
            memory[0x4D09] = 8;

            memory[0x4D12] = 50;
            memory[0x4D13] = 31;
            memory[0x4D39] = 50;
            memory[0x4D3A] = 31;

            phase = 0;

            lastScore = memory[0x4D08] & 255;
            hiScore = memory[0x4D09] & 255;
        }
    }


    private static void setSpawnPoint() {
        setCounterD(0);

        // The same coordinate goes to the saved pair, to 0x4D08/0x4D09, and, through
        // setPlayerPosition, to all four position pairs.
        memory[0x4DD2] = (byte) cursorX;
        memory[0x4DD3] = (byte) cursorY;

        memory[0x4D08] = (byte) cursorX;
        memory[0x4D09] = (byte) cursorY;

        setPlayerPosition();
    }

    private static void setPlayerPosition() {
        memory[0x4D00] = (byte) cursorX;
        memory[0x4D01] = (byte) cursorY;

        memory[0x4D02] = (byte) cursorX;
        memory[0x4D03] = (byte) cursorY;

        memory[0x4D04] = (byte) cursorX;
        memory[0x4D05] = (byte) cursorY;

        memory[0x4D06] = (byte) cursorX;
        memory[0x4D07] = (byte) cursorY;
    }

    private static void setDirectionFlag() {

        memory[0x4D94] = 0x55;

        // Argument 1 sets only 0x4D94 and leaves 0x4DA0 as it was.
        if ((loopCounter & 255) == 1) {
            return;
        }

        memory[0x4DA0] = 1;
    }

    private static void setPowerMode() {

        memory[0x4E00] = 1;

        demoMode = true;

        memory[0x4E01] = 0;
    }

    private static void clearPortal(){

        // Zeroes 0x4D00..0x4DFF, which wipes every position, direction and pending-move byte set
        // up by initPlayerSprites.
        fillBytes(0x4d00,0x00,256);
    }

    private static void setGhostStart() {
        memory[0x4e6b] = 1;
        memory[0x4e6d] = 1;
        memory[0x4e6f] = 0x03;
        memory[0x4e71] = memory[0x2728];

        writeIndexed(0x272C, 0x0000);

        memory[0x4e73] = (byte) cursorX;
        memory[0x4e74] = (byte) cursorY;

        memory[0x4e72] = 0;
}}
