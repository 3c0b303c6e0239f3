import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] spritesPaths = {"prota", "aguila", "chaman", "mono",
            "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};
    public static int screenHeight;
    private static boolean paused;
    private static int frameCounter;
    private static long startTime2;
    public static byte actionId;
    public static boolean[] blocked;
    public static boolean inMenu;
    private static byte animPhase;
    private static byte animFrame;
    private static byte animSpeed;
    private static int[] drawParams;
    public static byte currentSprite;
    private static final int[] frameDelays;
    public static boolean helpShown;
    private static long lastSaveTime;
    private static byte[] bufferA;
    public static boolean[] soundLoop;
    public static boolean[] blinkFlags;
    public static RecordStore recordStore;
    public static int activeSprite;
    private static byte[] mapData3;
    public static byte[] mapData;
    public static byte[] enemyTypes;
    public static byte[] mapFlags;
    private static byte[] queueValues;
    private static byte[] colorBuffer;
    private static int scrollOffset;
    public static int[] ids;
    private static int animTimer2;
    private static int bounceHeight;
    private static boolean flipped;
    private static int cameraX;
    private static int cameraY;
    private static int copyHeight;
    private static int lives;
    private static int frameIndexA;
    private static int frameIndexB;
    private static boolean cameraReset;
    private static boolean canJump;
    private static int hurtTimer;
    private static int idleTimer;
    private static int jumpVel;
    private static int catchTimer;
    private static int health;
    private static int attackTimer;
    private static int enemyCount;
    private static int deathCount;
    private static int climbTimer;
    private static int shots;
    private static int rowCount;
    private static int bottomDstY;
    private static int bossHp;
    private static int maxLives;
    public static Object[] actorFrames;
    public static byte[] actorStates;
    public static int[] pathBuf;
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathFlags;
    public static byte[] pathOffsetX;
    private static int[] digitWidths;
    private static int[] actorData;
    private static int menuW;
    private static int centerY;
    private static int menuY;
    private static int endY;
    private static int cameraOffset;
    private static int animStep;
    private static int menuStep;
    private static int cameraAngle;
    private static int menuHold;
    private static int menuScroll;
    private static int fallSpeed;
    private static int hudX;
    private static int hudY;
    private static int hudAlt;
    private static int hudCount;
    private static int hudRow;
    private static int menuLast;
    private static int grabX;
    private static final int lineHeight;
    private static int resetTimer;
    private static int idleTimer2;
    private static int attackTimer2;
    private static int menuY2;
    private static int jumpTimer;
    private static int dialogId;
    private static int dialogArg;
    private static int dialogHeight;
    private static int dialogChoice;
    private static final int MAX_STATES;
    private static int footTimer;
    private static int fallTimer;
    private static boolean leftKey;
    private static boolean pressDown;
    private static boolean moveLeft;
    private static boolean downKey;
    private static byte[] actorTypeA;
    private static byte[] actorGroup;
    private static byte[] actorIndex;
    private static byte[] actorMode;
    private static int[] actorX;
    private static int[] actorY;
    private static int[] fnIdx;
    private static int[] actorTimer;
    private static int[] actorMinX;
    private static int[] actorMaxX;
    private static int[] actorMinY;
    private static int[] actorFlagsTwo;
    private static Object[] defs;
    private static int[] dx;
    private static int[] dy;
    private static int[] animArr;
    private static int[] velArr;
    private static int[] baseY;
    private static int[] target;
    private static int[] status;
    private static int[] actorDirections;
    private static int[] flag;
    private static int dialogWidth;
    private static int groupCount;
    private static int blinkTimer;
    private static int jumpRemaining;
    private static int grabRange;
    private static int grabTarget;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int cameraOffX;
    private static int cameraOffY;
    private static int activeCount;
    private static int freeSlot;
    private static final int[] tableA;
    private static final int[] tableB;
    private static final int[] tableC;
    private static final int[] tableD;
    private static final Object[] tableObj;

    private static void refreshView() {
        if (!pressDown) {
            if (canStand()) {
                addEntry(actorIndex[0], 240, 1, false);
                resetHitBoxes();
                // -191 - 1 is -192, the top of the 192-tall standing box set by resetHitBoxes.
                flag[0] = -191 - 1;
                actorMode[0] = 8;
            } else if (moveLeft) {
                moveHoriz(1);
            } else if (downKey) {
                moveHoriz(2);
            } else {
                addEntry(actorIndex[0], 240, 0, false);
            }
        } else if (moveLeft) {
            moveHoriz(1);
        } else if (downKey) {
            moveHoriz(2);
        }
        tickBlink();
        checkSpriteHits();
    }

    private static void resetHitBoxes() {
        // Standing box: 64 wide centred on actorX, and 192 high above the feet at actorY.
        boundsLeft = -32;
        boundsRight = 32;
        boundsTop = -191 - 1;
        boundsBottom = 0;
        actorMinX[0] = -32;
        actorMaxX[0] = 32;
        actorMinY[0] = -191 - 1;
        actorFlagsTwo[0] = 0;
    }

    private static boolean canStand() {
        // 64 / 2 is evaluated before the minus and the shift, so this is the tile under (actorX -
        // 32), the left edge of the 64-wide box.
        int leftTile = actorX[0] - 64 / 2 >> 6;
        int rightTile = actorX[0] + 64 / 2 >> 6;
        int aboveRow = (actorY[0] >> 6) - 1;
        // Standing is refused if either edge column has tile value 4 in either of the two rows
        // above the actor's row.
        return getTileStep(1, leftTile, aboveRow) != 4 && getTileStep(1, rightTile, aboveRow) != 4 &&
                getTileStep(1, leftTile, aboveRow - 1) != 4 && getTileStep(1, rightTile, aboveRow - 1) != 4;
    }

    private static void moveHoriz(int dir) {
        faceDirection(dir);
        if (dir == 1) actorX[0] += clampDeltaX(-16);
        else actorX[0] += clampDeltaX(+16);
        if (getEntryType(actorIndex[0]) != 105)
            addEntry(actorIndex[0], 105, 1, true);
        stepAnim();
    }

    private static void tickIdle() {
        if (isEntryActive(actorIndex[0])) {
        } else {
            addEntry(actorIndex[0], 4, 1, true);
            actorMode[0] = 0;
        }
        tickBlink();
        checkSpriteHits();
    }

    private static boolean canClimb() {
        int topRow = actorY[0] + boundsTop >> 6;
        int leftCol = actorX[0] + boundsLeft >> 6;
        int rightCol = actorX[0] + boundsRight >> 6;
        // Middle row of the hit box. All three probes must read tile value 1.
        int midRow = actorY[0] + boundsTop + (boundsBottom - boundsTop >> 1) >> 6;
        return getTileStep(1, leftCol, topRow) == 1 &&
                getTileStep(1, rightCol, topRow) == 1 && getTileStep(1, actorX[0] >> 6, midRow) == 1;
    }

    private static void startAttack() {
        addEntry(actorIndex[0], 52, 1, true);
        actorMode[0] = 9;
    }

    private static void updateMovement() {
        int horiz = (moveLeft || downKey) ? 1 : 0;
        int vert = (leftKey || pressDown) ? 1 : 0;
        // Vertical middle of the hit box. With the standing box (-192..0) this is actorY - 96.
        int midY = actorY[0] + boundsTop + (boundsBottom - boundsTop >> 1);
        if (moveLeft) faceDirection(1);
        else if (downKey) faceDirection(2);
        if (moveLeft) {
            // Only tile value 1 lets the actor keep moving. The probe is 16 units past the box
            // edge, one row above the middle row.
            if (getTileStep(1, actorX[0] + boundsLeft - 16 >> 6, (midY >> 6) - 1) != 1) {
                // Blocked on the left, so move only as far as the tile edge, leaving the edge one
                // unit inside its tile: a left edge at 200 gives 200 & 63 = 8, minus 1 = 7, so the
                // edge ends at 193. After this, horiz holds the distance moved, not the key flag,
                // and 0 means no move.
                horiz = (actorX[0] + boundsLeft & 64 - 1) - 1;
                actorX[0] -= horiz;
            } else actorX[0] -= 16;
        } else if (downKey) {
            if (getTileStep(1, actorX[0] + boundsRight + 16 >> 6, (midY >> 6) - 1) != 1) {
                // Same for the right edge: an edge at 200 gives 64 - 8 - 1 = 55, moving it to 255,
                // the last unit of that tile.
                horiz = 64 - (actorX[0] + boundsRight & 64 - 1) - 1;
                actorX[0] += horiz;
            } else actorX[0] += 16;
        }
        if (leftKey) {
            int topY = actorY[0] + boundsTop - 16;
            if (getTileStep(1, actorX[0] >> 6, topY >> 6) != 1) {
                vert = (actorY[0] + boundsTop & 64 - 1) - 1;
                actorY[0] -= vert;
            } else actorY[0] -= 16;
        } else if (pressDown) {
            if (getTileStep(1, actorX[0] >> 6, midY + 16 >> 6) != 1) {
                // Blocked downward: vert becomes 0, so the animation and jump checks below treat
                // this as no vertical move.
                vert = 0;
            } else actorY[0] += 16;
        }
        // vert and horiz now mean the distance actually moved, not the keys held. A blocked axis
        // reads as 0 here.
        if (leftKey && (vert == 0 || horiz == 0)) {
            if (hasItem(5) || hasItem(9)) {
                startJump(24, -30 - 30);
                return;
            }
            if (hasItem(1) && vert == 0) {
                startJump(0, -30 - 30);
                return;
            }

        }
        if (vert != 0) {
            if (getEntryType(actorIndex[0]) != 233)
                addEntry(actorIndex[0], 233, 1, true);
        } else if (horiz != 0) {
            if (getEntryType(actorIndex[0]) != 207)
                addEntry(actorIndex[0], 207, 1, true);
        } else {
            if (getEntryType(actorIndex[0]) != 52)
                addEntry(actorIndex[0], 52, 1, true);
            // Standing still with down held and hasItem(2): step one unit down, then start a jump
            // with zero speed, so the actor drops.
            if (pressDown && hasItem(2)) {
                actorY[0]++;
                startJump(0, 0);
            }
        }
        tickBlink();
        checkSpriteHits();
    }

    private static boolean hasItem(int item) {
        if (item == 5)
            if ((getKeyState(0) == 1 && getKeyState(2) == 1) || getKeyState(5) == 1) return true;
            else return false;
        if (item == 9)
            if ((getKeyState(0) == 1 && getKeyState(3) == 1) || getKeyState(7) == 1) return true;
            else return false;
        if (item == 1)
            if (getKeyState(0) == 1) return true;
            else return false;
        if (item == 2)
            if (getKeyState(1) == 1) return true;
            else return false;
        return false;
    }

    private static boolean canAct() {
        if (inMenu) {
            // actionId 20 never acts. In the menu, the action also needs key state 1.
            if ((actionId == 20) || (getKeyState(actionId) != 1))
                return false;
            else
                return true;
        }
        return actionId != 20;
    }

    private static void respawn(int i) {
        // Bottom unit of row i - 3: i = 5 gives 2 * 64 + 63 = 191.
        actorY[0] = (i - 3 << 6) + 64 - 1;
        addEntry(actorIndex[0], 20, 1, true);
        flag[0] = 192;
        cameraOffX = 0;
        cameraOffY = 192;
        actorMode[0] = 10;
    }

    private static void updateJump2() {
        if (leftKey) {
            // Moves the actor two tiles (128) before jumping out upward.
            actorY[0] += 128;
            cameraOffY = 0;
            if (moveLeft || downKey)
                startJump(24, -30 - 30);
            else startJump(0, -30 - 30);
            return;
        }
        if (moveLeft)
            faceDirection(1);
        else if (downKey)
            faceDirection(2);

        if (pressDown) {
            // Three tiles plus one unit (193), so the drop starts below the current row.
            actorY[0] += 128 + 64 + 1;
            if (moveLeft || downKey)
                startJump(24, 0);
            else startJump(0, 0);
            cameraOffY = 0;
            return;
        }

        if (moveLeft || downKey) {
            int posHero;

            if (moveLeft)
                posHero = actorX[0] - (int) 64 / 2 - (int) 24;
            else
                posHero = actorX[0] + (int) 64 / 2 + (int) 24;

            int valueTile = getTileStep(1, posHero >> 6, actorY[0] >> 6);
            if (valueTile != 0) {
                // snap to the centre of the current tile
                actorX[0] = (actorX[0] >> 6 << 6) + 64 / 2;

                if (getEntryType(actorIndex[0]) != 20)
                    addEntry(actorIndex[0], 20, 1, true);

            } else {
                if (moveLeft)
                    actorX[0] -= 24;
                else
                    actorX[0] += 24;
                if (getEntryType(actorIndex[0]) != 124)
                    addEntry(actorIndex[0], 124, 1, true);

            }

        } else if (getEntryType(actorIndex[0]) != 20)
            addEntry(actorIndex[0], 20, 1, true);
        tickBlink();
        checkSpriteHits();
    }

    private static void advanceMenu() {
        animStep = 3;
        if (menuStep == 8) return;
        advanceStage(menuStep, dialogWidth);
        // menuHold is set once, on the first call with both counters at 7.
        if (menuStep == cameraAngle && cameraAngle == 7 && menuHold == 0)
            menuHold++;
        boolean allClearedNow = allCleared();
        // Below 7 both counters advance every call. At 7 they advance only once allCleared()
        // holds. Step 8 is final and returns early.
        if (menuStep == cameraAngle && cameraAngle < 7) {
            menuStep++;
            cameraAngle++;
        } else if (cameraAngle == 7 && allClearedNow) {
            menuStep++;
            cameraAngle++;
        }
        tickBonus();
    }

    private static void drawTitle() {
        drawTextAt(hudX, centerY, 811);
    }

    private static void drawHud() {
        clearScreen(0);
        if (menuScroll >= 0) drawDialog();
    }

    private static void drawMenu() {
        int y = endY + menuY - lineHeight * 3;
        // At step 8 the item row is skipped, so the text starts one line lower.
        if (menuStep == 8) y += lineHeight;
        drawTextAt(hudY, y, 821);
        if (menuStep != 8) {
            y += lineHeight;
            clearMenuLayer();
            addItem(1, dialogWidth, 0);
            addItem(0, 341, hudAlt);
            addItem(1, groupCount, 0);
            addItem(2, 0, 0);
            addItem(0, 336, hudCount);
            drawItemRow(menuW >> 1, y, 1);
        }
        y += lineHeight;
        drawTextAt(fallSpeed, y, 171);
    }

    private static void tickBlink() {
        if (blinkTimer <= 0) return;
        blinkTimer--;
        // Odd remaining ticks unlock, even ones lock, so the sprite flashes. It always ends locked
        // at 0.
        if ((blinkTimer & 1) > 0) setSpriteLocked(actorGroup[0], false);
        else setSpriteLocked(actorGroup[0], true);
    }

    private static void faceDirection(int dir) {
        setDirection(0, dir);
        // dir 1 is left, giving a negative value of cameraOffset / 4.
        actorDirections[0] = (cameraOffset >> 2) * (dir == 1 ? -1 : 1);
    }

    private static boolean stepEnemy(int index) {
        // A hidden sprite ends the actor, and its solidity is dropped first. Callers must stop
        // when this returns false.
        if (isSpriteHidden(actorGroup[index])) {
            setSolid(fnIdx[index], false);
            removeActor(index);
            return false;
        }

        return true;
    }

    private static void checkAlive(int index) {
        if (!isEntryActive(actorIndex[index])) removeActor(index);
    }

    private static void spawnEntity(int kind, int x, int y, int dir, int[] defsArr) {
        int slot = dispatchSlot(kind, x, y, defsArr);
        setDirection(slot, dir);
        if (defsArr[20] == 1) setSlotDone(slot);
        animArr[slot] = defsArr[21];
    }

    private static void tickDying(int index) {
        int[] array = ((int[]) defs[index]);
        if (!stepEnemy(index)) return;
        if (!canJumpCheck(index))
            return;
        if (array[20] == 1) setSlotDone(index);
        actorTimer[index]--;
        if (actorTimer[index] <= 0) {
            // When the countdown ends, the death animation starts from entries 13 and 14, and the
            // actor enters mode 18.
            if (actorIndex[index] >= 0)
                addEntry(actorIndex[index], array[13], array[14], false);
            actorMode[index] = 18;
        }
    }

    private static void tickShooter(int index) {
        int[] array = ((int[]) defs[index]);
        // When the animation has finished, restart it and wait 48 ticks in mode 17.
        if (actorIndex[index] >= 0 && !isEntryActive(actorIndex[index])) {
            addEntry(actorIndex[index], array[2], array[3], true);
            actorTimer[index] = 48;
            actorMode[index] = 17;
        } else if ((actorIndex[index] < 0 || getEntryPhase(actorIndex[index]) == array[15]) && actorTimer[index] <= 0) {
            // Timer set to 1 so this branch will not fire again until the timer is counted down
            // elsewhere.
            actorTimer[index] = 1;
            int offsetX = array[16];
            int shotY = actorY[index] - array[17];
            if (facingOf(index) == 2)
                spawnShot(actorX[index] + offsetX, shotY, 2, array[18]);
            else
                spawnShot(actorX[index] - offsetX, shotY, 1, array[18]);
            requestSound(array[19]);
        }

        // Entry-less shooters go back to waiting after every call.
        if (actorIndex[index] < 0) {
            actorTimer[index] = 48;
            actorMode[index] = 17;
        }
    }

    private static int spawnShot(int x, int y, int dir, int kind) {
        int[] array = (int[]) tableObj[kind];
        int deltaY = 0, deltaY2 = 0;
        int slot = allocateSlot(x, y, array);

        if (array[14] == 0) {
            // calc de la dir del tiro según el jugador
            int deltaX = mirrorX(cameraOffX + actorX[0] + actorMinX[0], (cameraOffX + actorX[0]) + actorMaxX[0]);
            // mirrorX returns the max edge when min <= max, so the shot aims at the bottom-right
            // corner of the player's box.
            deltaY = mirrorX(cameraOffY + actorY[0] + actorMinY[0], (cameraOffY + actorY[0]) + actorFlagsTwo[0]);
            bresenhamLine(pathBuf, x, y, deltaX, deltaY, array[13]);
        } else {
            if (array[14] == 1) {
                // Here deltaY is the horizontal sign: odd dir goes left (-1), even goes right. The
                // other branch fires straight up through deltaY2.
                if ((dir & 1) > 0) deltaY = -1;
                else deltaY = 1;
            } else deltaY2 = -1;
            bresenhamLine(pathBuf, x, y,
                    x + array[13] * deltaY,
                    y + array[13] * deltaY2, array[13]);
        }

        // Per-tick velocity is the first step of the line, relative to the spawn point.
        dx[slot] = pathBuf[0] - x;
        dy[slot] = pathBuf[1] - y;
        setDirection(slot, dir);

        return slot;
    }

    private static int mirrorX(int from, int to) {
        // Equals to when to >= from: (100, 164) gives 164. Otherwise it gives 2 * from - to.
        return from + Math.abs(to - from);
    }

    private static void moveProjectile(int index) {
        int[] array = (int[]) defs[index];
        if (isSpriteHidden(actorGroup[index])) {
            removeActor(index);
            return;
        }
        actorX[index] += dx[index];
        actorY[index] += dy[index];

        int tile;
        if ((tile = getTileStep(1,
                pixelToTile(actorX[index]),
                pixelToTile(actorY[index]))) == 2 || tile == 4) {
            requestSound(array[15]);
            removeActor(index);
            spawnDust(actorX[index], actorY[index] - 64);
        }
    }

    private static void spawnFx(int kind, int x, int y) {
        int slot = dispatchSlot(kind, x, y, tableB);
        setSlotDone(slot);
    }

    private static void spawnFall(int x, int y) {
        int slot = allocateSlot(x, y, tableB);
        setSlotDone(slot);
        // Rests at baseY but starts 128 units below it in mode 15.
        baseY[slot] = actorY[slot];
        actorY[slot] += 128;
        velArr[slot] = 0;
        actorMode[slot] = 15;
    }

    private static void tickFall(int index) {
        if (!stepEnemy(index)) return;
        setSlotDone(index);
        actorTimer[index]--;
        if (actorTimer[index] <= 0) {
            actorMode[index] = 14;
            // Starts rising with velocity -80, and gravity adds 8 per step: -80, -72, ... until it
            // is back near baseY.
            velArr[index] = -80;
            baseY[index] = actorY[index];
        }
    }

    private static void tickBounce(int index) {
        tickRise(index);
        // The second step runs only if the first did not end the rise, so the motion is twice as
        // fast and still stops exactly once.
        if (actorMode[index] == 14) tickRise(index);
    }

    private static void tickRise(int index) {
        velArr[index] += 8;
        actorY[index] += velArr[index];
        if ((velArr[index] >= 0) && !isEntryActive(actorIndex[index]))
            addEntry(actorIndex[index], 102, 1, true);

        // Landed within 32 units of baseY. At menuStep 8 the actor is removed instead of resting.
        if (actorY[index] > baseY[index] - 32) {
            if (menuStep == 8) {
                removeActor(index);
                return;
            } else {
                addEntry(actorIndex[index], 87, 0, false);
                actorMode[index] = 15;
            }
        }
    }

    private static void tickSink(int index) {
        tickSinkStep(index);
        if (actorMode[index] == 15) tickSinkStep(index);
    }

    private static void tickSinkStep(int index) {
        velArr[index] -= 16;
        actorY[index] += velArr[index];
        // Velocity loses 16 per step. Once it is not positive, the sink ends in mode 16.
        if (velArr[index] <= 0) actorMode[index] = 16;
    }

    private static void tickDrop(int index) {
        int drop;
        // Moves up 8 per tick. It is clamped so it never passes baseY, then waits 6 ticks in mode
        // 12.
        if ((drop = actorY[index] - 8) <= baseY[index]) {
            actorY[index] = baseY[index];
            actorTimer[index] = 6;
            actorMode[index] = 12;
        } else actorY[index] = drop;
    }

    private static void spawnEffect(int kind, int x, int y) {
        int slot = dispatchSlot(kind, x, y, tableC);
        setSlotDone(slot);
    }

    private static void spawnFlip(int kind, int x, int y, int dir) {
        int slot = dispatchSlot(kind, x, y, tableD);
        setDirection(slot, dir);
        if (dir == 2) {
            // mirror the horizontal hit box
            int oldMinX = actorMinX[slot];
            // Mirror the box around actorX: -10..30 becomes -30..10.
            actorMinX[slot] = -actorMaxX[slot];
            actorMaxX[slot] = -oldMinX;
        }
    }

    private static void tickChase(int index) {
        if (!stepEnemy(index)) return;
        int[] defArr = (int[]) defs[index];
        // The player's box grown by 128 on every side. Player mode 23 disables the chase
        // animation.
        int left = cameraOffX + actorX[0] + actorMinX[0] - 128,
                top = cameraOffY + actorY[0] + actorMinY[0] - 128,
                right = cameraOffX + actorX[0] + actorMaxX[0] + 128,
                bottom = cameraOffY + actorY[0] + actorFlagsTwo[0] + 128;

        if (actorMode[0] != 23 && overlapsRect(index, left, top, right, bottom)) {
            if (getEntryType(actorIndex[index]) != defArr[13])
                addEntry(actorIndex[index], defArr[13], 1, true);
        } else if (getEntryType(actorIndex[index]) != defArr[2])
            addEntry(actorIndex[index], defArr[2], 2, true);

        if (defArr[15] == 1) setSlotDone(index);
    }

    private static void tickAlert(int index) {
        int[] defArr = (int[]) defs[index];
        if (!isEntryActive(actorIndex[index])) {
            addEntry(actorIndex[index], defArr[2], 2, true);
            actorMode[index] = 13;
            releaseHeldObject();
        }
    }

    private static void spawnPath(int kind, int x, int y, int[] defArr) {
        int slot = dispatchSlot(kind, x, y, defArr);
        int polygon = findPolygonAt(x, y);
        boolean isDefault = defArr[15] == 0;
        target[slot] = -1;

        if (polygon >= 0) {
            int vertex = findVertex(polygon, x, y);
            // Only a spawn point inside a polygon gets a track; otherwise target stays -1.
            target[slot] = addTrack(polygon, vertex, defArr[14], isDefault);
        } else target[slot] = -1;

        if (defArr[13] == 1) setSlotDone(slot);

        // Non-default path actors (defArr[15] != 0) start in mode 24.
        if (!isDefault) actorMode[slot] = 24;
    }

    private static void spawnTarget(int polygon, int vertex, int[] defArr) {
        // At most 16 tracked targets. A negative slot means none was free.
        if (activeCount >= 16) return;
        int slot;
        if ((slot = allocateSlot(0, 0, defArr)) < 0) return;

        target[slot] = addTrack(polygon, vertex, defArr[14], false);
        // Tracks that start past vertex 0 have flag bit 1 cleared.
        if (vertex > 0) clearTrackFlag(target[slot], 1);
    }

    private static void markTargeted(int index) {
        int track;
        if ((track = target[index]) < 0) return;
        if (grabTarget == index) actorMode[index] = 20;
    }

    private static void tickTarget(int index) {
        int[] defArr = (int[]) defs[index];
        int track;
        if ((track = target[index]) < 0) return;
        if (!isTrackActive(track)) {
            // Each removal here decrements activeCount, keeping the 16 cap in spawnTarget
            // accurate.
            activeCount--;
            setSolid(fnIdx[index], false);
            resetTrack(track);
            removeActor(index);
            return;
        } else if (pathFlags[track] == 0 && defArr[16] == 1) {
            activeCount--;
            resetTrack(track);
            removeActor(index);
            return;
        }
        updateTrack(track);
        int shiftX = pathX[track] - actorX[index];
        actorX[index] = pathX[track];
        int oldY = actorY[index];
        actorY[index] = pathY[track];
        // The actor sits 31 units below the track point.
        actorY[index] += 31;
        if (defArr[13] == 1) setSlotDone(index);
        else if (defArr[13] == 2) setDirection(index, pathOffsetX[track] & 3);
        if (grabTarget == index) {
            // the player rides along with the grabbed platform
            actorY[0] = actorY[index];
            // Same horizontal shift as the platform, clamped like normal movement.
            actorX[0] += clampDeltaX(shiftX);
            stepAnim();
            return;
        }
        // Grab only while the player is in mode 1 with jump left, the platform is rising (Y
        // decreased), the player lies between its old and new Y, and is within grabRange
        // horizontally.
        if ((actorTypeA[index] == 10 && grabTarget < 0
                && actorMode[0] == 1)
                && ((jumpRemaining > 0 && oldY > actorY[index])
                && (actorY[0] < oldY
                && (actorY[0] > actorY[index]
                && Math.abs(actorX[0] - actorX[index]) <= grabRange))))
            lockTarget(index);
    }

    private static void lockTarget(int grabIndex) {
        prepareGrab();
        actorY[0] = actorY[grabIndex];
        grabTarget = grabIndex;
        if (actorMode[0] == 1) {
            // Landing on the grabbed platform ends the jump: phase 6, mode 0.
            setEntryPhase(actorIndex[0], 6);
            actorMode[0] = 0;
            requestSound(-1);
        }
    }

    private static void resetSlot(int x, int y) {
        freeSlot = allocateSlot(x, y, tableA);
        status[freeSlot] = 0;
    }
}
