import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Pacman extends GameCanvas
        implements CommandListener, PlayerListener, Runnable {
    private static final String[][] soundTypes = {
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}, 
        {"mid", "midi"}};

    GameScreen strings;
    private static final byte[] memory = new byte[32768];

    private static int[] decisionBits = new int[16];

    int frameIndex = 0;
    
    private static int auxValue;

    private static int lives;

    private static boolean paused = false;

    private static boolean soundOn = false;

    private static boolean loaded2 = false;
    private static int phase = 0;

    private static int moveCount;

    private static int bonusFruit = 0;

    private static int[] ghostTargets;

    private static Image frameBuffer = null;

    private static Image backBuffer = null;

    private static Graphics backGraphics = null;

    private static boolean busy = false;

    private static InputStream dataStream3 = null;

    private static int[] pngSizes = {225, 5369, 132, 746, 746, 903};

    private static int accumulator;

    private static int counterALow;

    private static int counter;

    private static int operand;

    private static int tileRow;

    private static int tileColumn;

    private static int posY;

    private static int posX;

    private static int address;

    private static int targetAddress;

    private static int prevInput4 = 0;

    private static int flashTimer = 0;

    private static int animFrame2 = 0;

    private static int eatenCount = 0;

    private static boolean dirty = false;

    
    /**
     * Walks the four ghost slots from 4 down to 1, skipping those flagged in 19884..19887. It
     * stops at the first ghost whose tile equals the player's, and counter ends at 0 when none
     * matches.
     */
    private static void pickStartDirection()
    {
        counter = 0x4;
        tileColumn = (memory[19769] & 0xFF);
        tileRow = (memory[19770] & 0xFF);
        if ((memory[19887] & 0xFF) == 0) 
        {
            posX = (memory[19767] & 0xFF);
            posY = (memory[19768] & 0xFF);
            if (getCounterD() == getCounterC()) 
            {
                nextStep();
                return ;
            }
        }
        counter--;
        if ((memory[19886] & 0xFF) == 0) 
        {
            posX = (memory[19765] & 0xFF);
            posY = (memory[19766] & 0xFF);
            if (getCounterD() == getCounterC()) 
            {
                nextStep();
                return ;
            }
        }
        counter--;
        if ((memory[19885] & 0xFF) == 0) 
        {
            posX = (memory[19763] & 0xFF);
            posY = (memory[19764] & 0xFF);
            if (getCounterD() == getCounterC()) 
            {
                nextStep();
                return ;
            }
        }
        counter--;
        if ((memory[19884] & 0xFF) == 0) 
        {
            posX = (memory[19761] & 0xFF);
            posY = (memory[19762] & 0xFF);
            if (getCounterD() == getCounterC()) 
            {
                nextStep();
                return ;
            }
        }
        counter--;
        nextStep();
    }

    private static void nextStep()
    {
        // 19876 holds the matched slot for the next tick, and chooseMove does nothing while it is
        // non-zero.
        memory[19876] = (byte)counter;
        memory[19877] = (byte)counter;
        if ((counter & 0xFF) == 0) 
        {
            return;
        }
        phase = 2;
        // 19878 + slot holds the per-ghost flag that resetLevel3 sets to 1. Touching a flagged
        // ghost bumps 19920, and bit 3 of 20156 is set.
        if ((memory[19878 + (counter & 0xFF)] & 0xFF) == 0) 
        {
            return;
        }
        memory[19877] = (byte)0;
        memory[19920] = (byte)(memory[19920] + 1);
        counter = (memory[19920] & 0xFF);
        counter++;
        drawHighScore();
        memory[20156] = (byte)(memory[20156] | 8);
    }

    /**
     * Pixel-distance variant of the collision test. It uses unsigned byte differences, so a ghost
     * at or above the player by less than 4 on both axes counts as a hit.
     */
    private static void chooseMove()
    {
        if (memory[19876] != 0) 
        {
            return;
        }
        if ((memory[19878] & 0xFF) == 0) 
        {
            return;
        }
        operand = 0x4;
        counter = 0x4;
        address = 19720;
        if (memory[19887] != 0) 
        {
            checkNextPath();
            return;
        }
        // The difference is masked to a byte, so a ghost left of the player wraps to a large value
        // and fails the test. The check is one-sided by design of the arithmetic.
        if (((memory[19718] & 0xFF) - (memory[address+0] & 0xFF) & 0xFF) >= operand) 
        {
            checkNextPath();
            return;
        }
        if (((memory[19719] & 0xFF) - (memory[address+1] & 0xFF) & 0xFF) < operand) 
        {
            nextStep();
            return;
        }
        checkNextPath();
    }

    private static void checkNextPath()
    {
        counter--;
        if (memory[19886] != 0) 
        {
            checkThirdPath();
            return;
        }
        if (((memory[19716] & 0xFF) - (memory[address+0] & 0xFF) & 0xFF) >= operand) 
        {
            checkThirdPath();
            return;
        }
        if (((memory[19717] & 0xFF) - (memory[address+1] & 0xFF) & 0xFF) < operand) 
        {
            nextStep();
            return;
        }
        checkThirdPath();
    }

    private static void checkThirdPath()
    {
        counter--;
        if (memory[19885] != 0) 
        {
            checkFourthPath();
            return;
        }
        if (((memory[19714] & 0xFF) - (memory[address+0] & 0xFF) & 0xFF) >= operand) 
        {
            checkFourthPath();
            return;
        }
        if (((memory[19715] & 0xFF) - (memory[address+1] & 0xFF) & 0xFF) < operand) 
        {
            nextStep();
            return;
        }
        checkFourthPath();
    }

    private static void checkFourthPath()
    {
        counter--;
        if (memory[19884] != 0) 
        {
            endPathCheck();
            return;
        }
        if (((memory[19712] & 0xFF) - (memory[address+0] & 0xFF) & 0xFF) >= operand) 
        {
            endPathCheck();
            return;
        }
        if (((memory[19713] & 0xFF) - (memory[address+1] & 0xFF) & 0xFF) < operand) 
        {
            nextStep();
            return;
        }
        endPathCheck();
    }

    private static void endPathCheck()
    {
        counter--;
        nextStep();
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
                    // While the 19869 counter is not 255, each tick only decrements it and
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
                        // Each decisionBits entry is a 32-step pattern that rotates one bit per
                        // call. The carried-out top bit comes back in at bit 0, so the pattern
                        // repeats every 32 ticks.
                        if ((decisionBits[1] & 0x80000000) == 0)
                        { decisionBits[1] = decisionBits[1]*2;
                          return;
                        }
                        decisionBits[1] = decisionBits[1]*2+1;
                    } else {
                        if ((decisionBits[0] & 0x80000000) == 0)
                        { decisionBits[0] = decisionBits[0]*2;
                          return;
                        }
                        decisionBits[0] = decisionBits[0]*2+1;
                    }
                    memory[19870] = memory[19982]; //pellet count
                    operand = 0;
                    // A player tile row in 33..58 goes through the full four-direction input
                    // handling. Other rows only allow left/right style changes, and 19903 is
                    // raised so the pellet logic below is skipped.
                    if ((memory[19770] & 0xFF) >= 33 && (memory[19770] & 0xFF) < 59) 
                    {
                        state = 6315;
                        continue;
                    }
                    memory[19903] = (byte)1;
                    // A 1 in 19968, or 19972 at 16 or more, hands movement to chooseRoute instead
                    // of reading the keys.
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
                    // The input mask is active-low: a clear bit means the key is pressed. Bit 2 is
                    // tested before bit 4, so bit 2 wins when both are held.
                    if ((inputMask & 0x2) == 0) 
                    {
                        memory[19760] = (byte)2;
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
                    memory[19760] = (byte)0;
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
                    // Keys are checked in a fixed priority of bits 2, 4, 1, 8. Each pressed key
                    // loads its step vector from the 13055..13062 table into the pending move at
                    // 19750.
                    if ((inputMask & 0x2) == 0) 
                    {
                        memory[19772] = (byte)2;
                        memory[19750] = memory[13059];
                        memory[19751] = memory[13060];
                        counter = 0;
                    } else if ((inputMask & 0x4) == 0) 
                    {
                        memory[19772] = (byte)0;
                        memory[19750] = memory[13055];
                        memory[19751] = memory[13056];
                        counter = 0;
                    } else if ((inputMask & 0x1) == 0) 
                    {
                        memory[19772] = (byte)3;
                        memory[19750] = memory[13061];
                        memory[19751] = memory[13062];
                        counter = 0;
                    } else if ((inputMask & 0x8) == 0) 
                    {
                        memory[19772] = (byte)1;
                        memory[19750] = memory[13057];
                        memory[19751] = memory[13058];
                        counter = 0;
                    } else {
                        // With no key held, the current direction is kept as the pending one.
                        // counter is set to 1 so that the decrement below leaves it non-zero and
                        // the current direction is re-tested at 6422.
                        memory[19750] = memory[19740];
                        memory[19751] = memory[19741];
                        counter = 1;
                    }
                    address = 19750;
                    targetAddress = 19769;
                    refreshPlayerTile();
                    // The top two bits both set (0xC0) marks the probed tile as blocked. Any other
                    // result lets the pending direction take effect at 6464.
                    if ((accumulator & 0xC0) != 192) 
                    {
                        state = 6464;
                        continue;
                    }
                    counter--;
                    if ((counter & 0xFF) != 0) 
                    {
                        state = 6422;
                        continue;
                    }
                    // The player stops only when blocked and already centred (offset 4 within the
                    // 8-pixel cell) on the axis of travel. Bit 0 of the direction selects which
                    // axis is tested.
                    if ((memory[19760] & 0xFF & 0x1) == 0) 
                    {
                        if ((memory[19721] & 0xFF & 0x7) == 0x4) 
                        {
                            phase = 2;
                            return ;
                        }
                        state = 6464;
                        continue;
                    }
                    if ((memory[19720] & 0xFF & 0x7) == 0x4) 
                    {
                        phase = 2;
                        return ;
                    }
                    state = 6464;
                    continue;
                }
            case 6422:
                address = 19740;
                refreshPlayerTile();
                if ((accumulator & 0xC0) != 192) 
                {
                    state = 6480;
                    continue;
                }
                if ((memory[19760] & 0xFF & 0x1) == 0) 
                {
                    if ((memory[19721] & 0xFF & 0x7) == 0x4) 
                    {
                        phase = 2;
                        return ;
                    }
                    state = 6480;
                    continue;
                }
                if ((memory[19720] & 0xFF & 0x7) == 0x4) 
                {
                    phase = 2;
                    return ;
                }
                state = 6480;
                continue;
            case 6464:
                memory[19740] = memory[19750];
                memory[19741] = memory[19751];
                counter--;
                if ((counter & 0xFF) == 0) 
                {
                    state = 6480;
                    continue;
                }
                // This runs only when a key actually chose the direction (counter was 0). That
                // key's direction code becomes the current one, and the code falls through to 6480
                // to move.
                memory[19760] = memory[19772];
            case 6480:
                address = 19740;
                targetAddress = 19720;
                computeCursorPosition();
                // keep the sprite centred on the axis it is not moving along
                if ((memory[19760] & 0xFF & 0x1) == 0) 
                {
                    if ((posX & 0x7) == 0x4) 
                    {
                        state = 6533;
                        continue;
                    }
                    if ((posX & 0x7) >= 0x4) 
                    {
                        posX--;
                        state = 6533;
                        continue;
                    }
                    posX++;
                    state = 6533;
                    continue;
                }
                if ((posY & 0x7) == 0x4) 
                {
                    state = 6533;
                    continue;
                }
                if ((posY & 0x7) >= 0x4) 
                {
                    posY--;
                    state = 6533;
                    continue;
                }
                posY++;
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
            // Pixel position to tile: for example, x=100 gives (100>>3)+32 = 44, and y=100 gives
            // (100>>3)+30 = 42.
            memory[19720] = (byte)posX;
            memory[19721] = (byte)posY;
            posX = ((posX & 0xFF) >> 3) + 32;
            posY = ((posY & 0xFF) >> 3) + 30;
            memory[19769] = (byte)posX;
            memory[19770] = (byte)posY;
            address = 19903;
            int previous = (memory[address] & 0xFF);
            // 19903 is a one-shot flag read and cleared here. When it was set, this tick skips the
            // bonus and pellet handling.
            writeByte(address, 0);
            if (previous != 0) 
            {
                return;
            }
            if ((memory[19922] & 0xFF) != 0) 
            {
                int bonusValue = (memory[19924] & 0xFF);
                if (bonusValue != 0) 
                {
                    posX = (memory[19720] & 0xFF);
                    posY = (memory[19721] & 0xFF);
                    // 32916 is the single cell where the bonus is collected. Its digits are
                    // written into two row trails at columns 25 and 28, and bit 4 of 20156 is set.
                    if (getCounterD() == 32916) 
                    {
                        counter = 25;
                        operand = bonusValue;
                        writeRowTrail();
                        operand = 21 + bonusValue;
                        counter = 28;
                        writeRowTrail();
                        clearFlags();
                        setCounterD(6597);
                        drawRows();
                        memory[20156] = (byte)(memory[20156] | 4);
                    }
                }
            }
            memory[19869] = (byte)-1;
            posX = (memory[19769] & 0xFF);
            posY = (memory[19770] & 0xFF);
            selectTileIndexA();
            int tile = (memory[getCounterD()] & 0xFF);
            // Only tile values 16 and 20 count as pellets. The eaten cell is overwritten with 64
            // so it is not counted twice.
            if (tile != 16 && tile != 20) 
            {
                return;
            }
            address = 19982;
            writeByte(address, memory[address] + 1);
            int tileKind = ((tile & 0xF) >> 1);
            writeByte(getCounterD(), 64);
            counter = 25;
            operand = tileKind >> 1;
            writeRowTrail();
            // Pause after eating: value 16 gives tileKind 0, so the pause is 1. Value 20 gives
            // tileKind 2, so the pause is (2+1)*2 = 6, which checkLevelClear treats as the
            // trigger.
            if (++tileKind != 1) 
            {
                tileKind *= 2;
            }
            memory[19869] = (byte)tileKind;
            countDots();
            checkLevelClear();
            // The parity of the pellet count alternates bits 0 and 1 of 20156, so the two flags
            // are never set together.
            if ((memory[19982] & 0xFF & 0x1) == 0) 
            {
                memory[20156] = (byte)((memory[20156] & 0xFF | 0x1) & ~0x2);
                return;
            }
            memory[20156] = (byte)(memory[20156] & 0xFF & ~0x1 | 0x2);
            return;
        }
    }

    /**
     * Only turns at a cell centre. Off centre, the entity keeps moving along its current vector.
     */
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
            moveTowardTarget();
            return ; 
            }
        } else
        {
            if ((memory[19721] & 0xFF & 0x7) != 0x4) 
            {
              moveTowardTarget();
            return ; 
            } else
            {
                advanceRoute();
                return ;
            }
        }
    }

    /**
     * The player (index 5) gets a new cursor target, and the pending vector at 19750 becomes the
     * current one before stepping.
     */
    private static void advanceRoute()
    {
                        accumulator = 0x5;
                        updateDirectionFlags();
                        if ((counterALow & 1) == 0)
                         setCursor(23, 0);
                        address = 19750;
                        targetAddress = 19730;
                        computeCursorPosition();
                        memory[19730] = (byte)posX;
                        memory[19731] = (byte)posY;
                        memory[19740] = memory[19750];
                        memory[19741] = memory[19751];
                        memory[19760] = memory[19772];
                        moveTowardTarget();
    }

    private static void moveTowardTarget()
    {
         address = 19740; 
         targetAddress = 19720;
       
         computeCursorPosition();
    }

    private static void checkLevelClear()
    {
        if (memory[19869] != 6) 
        {
            return;
        }
        resetLevel3();
    }

    /**
     * Sets all four ghost flags and both flag banks to 1. It also rewrites the four ghost home
     * pairs to (28, 17) through writeByte, so each write goes through its side effects.
     */
    private static void resetLevel3()
    {
        memory[19915] = memory[19901];
        memory[19916] = memory[19902];
        memory[19878] = (byte)1;
        memory[19879] = (byte)1;
        memory[19880] = (byte)1;
        memory[19881] = (byte)1;
        memory[19882] = (byte)1;
        memory[19889] = (byte)1;
        memory[19890] = (byte)1;
        memory[19891] = (byte)1;
        memory[19892] = (byte)1;
        memory[19893] = (byte)1;
        memory[19912] = (byte)0;
        memory[19920] = (byte)0;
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

    /**
     * Counts the pellet toward the first stage not yet released, checked in the order 19986,
     * 19875, 19874, 19873. With 19875 set, nothing is counted.
     */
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

    /**
     * The ghost speed pattern is picked by mode priority: 19865 is tested first, then 19879,
     * 19895, 19894, and the default pattern comes last.
     */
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
        updateGhostRelease();
        posX = (memory[19761] & 0xFF);
        posY = (memory[19762] & 0xFF);
        setCounterB(19865);
        tileIsPellet();
        // pick the speed pattern for the ghost's mode; skip this tick when the bit shifted out is clear
        if (memory[19865] != 0) 
        {
            if ((decisionBits[6] & 0x80000000) == 0)
            { decisionBits[6] = decisionBits[6]*2;
              return;
            }
            decisionBits[6] = decisionBits[6]*2+1;
        } else if (memory[19879] != 0) 
        {
            if ((decisionBits[5] & 0x80000000) == 0)
            { decisionBits[5] = decisionBits[5]*2;
              return;
            }
            decisionBits[5] = decisionBits[5]*2+1;
        } else if (memory[19895] != 0) 
        {
            if ((decisionBits[2] & 0x80000000) == 0)
            { decisionBits[2] = decisionBits[2]*2;
              return;
            }
            decisionBits[2] = decisionBits[2]*2+1;
        } else if (memory[19894] != 0) 
        {
            if ((decisionBits[3] & 0x80000000) == 0)
            { decisionBits[3] = decisionBits[3]*2;
              return;
            }
            decisionBits[3] = decisionBits[3]*2+1;
        } else {
            if ((decisionBits[4] & 0x80000000) == 0)
            { decisionBits[4] = decisionBits[4]*2;
              return;
            }
            decisionBits[4] = decisionBits[4]*2+1;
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
     * At a cell centre, a ghost in a flagged state aims for cursor 12. Otherwise it aims for 8,
     * unless its target tile holds 26.
     */
    private static void moveBlinky()
    {
        accumulator = 0x1;
        updateDirectionFlags();
        if ((counterALow & 1) == 0) 
        {
            if (memory[19879] != 0) 
            {
                setCursor(12, 0);
            } else {
                posX = (memory[19722] & 0xFF);
                posY = (memory[19723] & 0xFF);
                selectTileIndexB();
                if ((memory[getCounterD()] & 0xFF) != 26) 
                {
                    setCursor(8, 0);
                }
            }
        }
        applyQueuedMoveRight();
        address = 19742;
        targetAddress = 19722;
        computeCursorPosition();
        memory[19722] = (byte)posX;
        memory[19723] = (byte)posY;
        memory[19732] = memory[19742];
        memory[19733] = memory[19743];
        memory[19752] = memory[19756];
        stepBlinky();
    }

    private static void stepBlinky()
    {
        address = 19732;
        targetAddress = 19712;
        computeCursorPosition();
        memory[19712] = (byte)posX;
        memory[19713] = (byte)posY;
        // Same pixel-to-tile mapping as the player: offsets +32 and +30 over 8-pixel cells.
        posX = ((posX & 0xFF) >> 3) + 32;
        posY = ((posY & 0xFF) >> 3) + 30;
        memory[19761] = (byte)posX;
        memory[19762] = (byte)posY;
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
        posX = (memory[19763] & 0xFF);
        posY = (memory[19764] & 0xFF);
        setCounterB(19866);
        tileIsPellet();
        if (memory[19866] != 0) 
        {
            if ((decisionBits[9] & 0x80000000) == 0)
            { decisionBits[9] = decisionBits[9]*2;
              return;
            }
            decisionBits[9] = decisionBits[9]*2+1;
        } else if (memory[19880] != 0) 
        {
            if ((decisionBits[8] & 0x80000000) == 0)
            { decisionBits[8] = decisionBits[8]*2;
              return;
            }
            decisionBits[8] = decisionBits[8]*2+1;
        } else {
            if ((decisionBits[7] & 0x80000000) == 0)
            { decisionBits[7] = decisionBits[7]*2;
              return;
            }
            decisionBits[7] = decisionBits[7]*2+1;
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
        updateDirectionFlags();
        if ((counterALow & 1) == 0) 
        {
            if (memory[19880] != 0) 
            {
                setCursor(13, 0);
            } else {
                posX = (memory[19724] & 0xFF);
                posY = (memory[19725] & 0xFF);
                selectTileIndexB();
                if ((memory[getCounterD()] & 0xFF) != 26) 
                {
                    setCursor(9, 0);
                }
            }
        }
        checkPendingMoveUp();
        address = 19744;
        targetAddress = 19724;
        computeCursorPosition();
        memory[19724] = (byte)posX;
        memory[19725] = (byte)posY;
        memory[19734] = memory[19744];
        memory[19735] = memory[19745];
        memory[19753] = memory[19757];
        stepPinky();
    }

    private static void stepPinky()
    {
        address = 19734;
        targetAddress = 19714;
        computeCursorPosition();
        memory[19714] = (byte)posX;
        memory[19715] = (byte)posY;
        posX = ((posX & 0xFF) >> 3) + 32;
        posY = ((posY & 0xFF) >> 3) + 30;
        memory[19763] = (byte)posX;
        memory[19764] = (byte)posY;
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
        posX = (memory[19765] & 0xFF);
        posY = (memory[19766] & 0xFF);
        setCounterB(19867);
        tileIsPellet();
        if (memory[19867] != 0) 
        {
            if ((decisionBits[12] & 0x80000000) == 0)
            { decisionBits[12] = decisionBits[12]*2;
              return;
            }
            decisionBits[12] = decisionBits[12]*2+1;
        } else if (memory[19881] != 0) 
        {
            if ((decisionBits[11] & 0x80000000) == 0)
            { decisionBits[11] = decisionBits[11]*2;
              return;
            }
            decisionBits[11] = decisionBits[11]*2+1;
        } else {
            if ((decisionBits[10] & 0x80000000) == 0)
            { decisionBits[10] = decisionBits[10]*2;
              return;
            }
            decisionBits[10] = decisionBits[10]*2+1;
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
        updateDirectionFlags();
        if ((counterALow & 1) == 0) 
        {
            if (memory[19881] != 0) 
            {
                setCursor(14, 0);
            } else {
                posX = (memory[19726] & 0xFF);
                posY = (memory[19727] & 0xFF);
                selectTileIndexB();
                if ((memory[getCounterD()] & 0xFF) != 26) 
                {
                    setCursor(10, 0);
                }
            }
        }
        checkPendingMoveDown();
        address = 19746;
        targetAddress = 19726;
        computeCursorPosition();
        memory[19726] = (byte)posX;
        memory[19727] = (byte)posY;
        memory[19736] = memory[19746];
        memory[19737] = memory[19747];
        memory[19754] = memory[19758];
        stepInky();
    }

    private static void stepInky()
    {
        address = 19736;
        targetAddress = 19716;
        computeCursorPosition();
        memory[19716] = (byte)posX;
        memory[19717] = (byte)posY;
        posX = ((posX & 0xFF) >> 3) + 32;
        posY = ((posY & 0xFF) >> 3) + 30;
        memory[19765] = (byte)posX;
        memory[19766] = (byte)posY;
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
        posX = (memory[19767] & 0xFF);
        posY = (memory[19768] & 0xFF);
        setCounterB(19868);
        tileIsPellet();
        if (memory[19868] != 0) 
        {
            if ((decisionBits[15] & 0x80000000) == 0)
            { decisionBits[15] = decisionBits[15]*2;
              return;
            }
            decisionBits[15] = decisionBits[15]*2+1;
        } else if (memory[19882] != 0) 
        {
            if ((decisionBits[14] & 0x80000000) == 0)
            { decisionBits[14] = decisionBits[14]*2;
              return;
            }
            decisionBits[14] = decisionBits[14]*2+1;
        } else {
            if ((decisionBits[13] & 0x80000000) == 0)
            { decisionBits[13] = decisionBits[13]*2;
              return;
            }
            decisionBits[13] = decisionBits[13]*2+1;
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
        updateDirectionFlags();
        if ((counterALow & 1) == 0) 
        {
            if (memory[19882] != 0) 
            {
                setCursor(15, 0);
            } else {
                posX = (memory[19728] & 0xFF);
                posY = (memory[19729] & 0xFF);
                selectTileIndexB();
                if ((memory[getCounterD()] & 0xFF) != 26) 
                {
                    setCursor(11, 0);
                }
            }
        }
        checkPendingMoveLeft();
        address = 19748;
        targetAddress = 19728;
        computeCursorPosition();
        memory[19728] = (byte)posX;
        memory[19729] = (byte)posY;
        memory[19738] = memory[19748];
        memory[19739] = memory[19749];
        memory[19755] = memory[19759];
        stepClyde();
    }

    private static void stepClyde()
    {
        address = 19738;
        targetAddress = 19718;
        computeCursorPosition();
        memory[19718] = (byte)posX;
        memory[19719] = (byte)posY;
        posX = ((posX & 0xFF) >> 3) + 32;
        posY = ((posY & 0xFF) >> 3) + 30;
        memory[19767] = (byte)posX;
        memory[19768] = (byte)posY;
    }

    // bit 0 of counterALow is cleared only when the tile value lies in 33..58
    private static void updateDirectionFlags()
    {
        // The ghost index is doubled so it addresses that ghost's position pair: index 1 reads
        // 19723 and index 5 (the player, from advanceRoute) reads 19731.
        accumulator *= 2;
        int cell = 19721 + (accumulator & 0xFF);
        // Values 29 and 62 are swapped for 61 and 30 in place and then fall through to set the
        // flag, so they never count as being in range.
        if ((memory[cell] & 0xFF) == 29) 
        {
            writeByte(cell, 61);
        } else if ((memory[cell] & 0xFF) == 62) 
        {
            writeByte(cell, 30);
        } else if ((memory[cell] & 0xFF) >= 33 && (memory[cell] & 0xFF) < 59) 
        {
            counterALow &= ~1;
            return;
        }
        // Bit 0 set means the cell was outside 33..58. Callers then pick a new cursor target,
        // because setCursor runs only when this bit is clear.
        counterALow |= 1;
    }
}
