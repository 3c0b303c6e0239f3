import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

//Pantalla de Juego
public class GameScreen extends GameCanvas implements Runnable {

	public static final String[] spriteNames = { "prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f" };


	public static int screenHeight;
	private static long startTime2;
	private static boolean[] keyPressed;

	private static byte animPhase;
	private static byte animSpeed;
	private static int[] drawParams;
	private static long randomSeed;
	private static byte[] bufferA;
	public static RecordStore recordStore;
	public static int activeSprite;


	public static byte[] mapData;
	public static byte[] cellTypes;
	public static byte[] mapData2;
	public static byte[] mapIndex;
	public static byte[] enemyTypes;
	private static byte[] queueKeys;

	private static byte[] colorBuffer;
	private static int[] queueNext;
	private static int NUM_MAPS;
	public static int[] spriteX;
	public static int[] ids;
	private static int cursorX;
	private static int mapHeight;
	public static int mapCols;


	public static int mapRows;
	public static int speedScale;
	private static int pathY;
	public static int pressureValue;
	private static int lastLayerMask;
	private static int bounceHeight;
	private static int cameraX;
	private static int dropHeight;
	private static int copyHeight;
	private static int lives;
	private static boolean grounded;
	private static int blinkTimer;
	private static int frameIndexB;
	private static boolean canJump;
	private static int hurtTimer;
	private static int idleTimer;
	private static int jumpVel;
	private static int catchTimer;

	private static int attackTimer;
	private static int deathCount;
	private static int climbTimer;
	private static int shots;
	private static int spareR;
	private static int bottomDstY;
	private static int bossHp;
	private static int animTimer;
	private static int bottomSrcY;
	public static Object[] actorFrames;
	public static int[] objectXs;
	public static int[] objectYs;
	public static byte[] actorKinds;

	public static byte[] actorStates;
	public static int[] pathBuf;


	public static byte[] actorFlags;
	private static int[] actorDirections;
	private static int menuIndex;
	private static int animStep;
	private static int menuStep;
	private static int fallSpeed;
	private static int jumpSpeed;
	private static int heldObjectIndex;
	private static int backX;
	private static int hitFrame;
	private static int dangerMask;
	private static int idleCounter;
	private static int hudRow;
	private static int pendingFlag;
	private static int landingY;
	private static int menuLast;

	private static int slideY;
	private static int bounceCount;
	private static int grabX;
	private static int grabY;
	private static int climbX;
	private static int climbY;
	private static int waitX;
	private static int waitY;
	private static int altPanelX;
	private static int altPanelY;
	private static int altPanelW;

	private static int altPanelH;
	private static int hurtCount;
	private static final int lineHeight;
	/**
	 * (y, x) offset pairs traced by the swing in updateAttack.
	 */
	private static short[] jumpCurve;
	private static Object[] spriteFrames;
	private static int resetTimer;
	private static int idleTimer2;
	private static int attackTimer2;
	private static int menuY2;
	private static int jumpTimer;
	public static boolean[] activeFlags;
	private static final int MAX_STATES;
	private static int loadStep;
	private static int loadBlink;
	private static int footTimer;
	private static int coolDown;
	private static int changedFlag;


	private static boolean leftKey;
	private static boolean pressDown;
	private static boolean moveLeft;
	private static boolean downKey;
	private static boolean confirmHeld;
	/**
	 * Per-actor tables; the loops walk 34 slots, and actorTypeA -1 marks an empty one.
	 */
	private static byte[] actorTypeA;
	private static byte[] actorGroup;
	private static byte[] actorIndex;
	private static byte[] actorMode;
	private static int[] actorX;
	private static int[] actorY;

	private static int[] actorTimer;

	private static int[] actorMinX;

	private static int[] actorMaxX;

	private static int[] actorMinY;

	private static int[] actorFlagsTwo;

	private static int[] pathIndexes;

	private static int[] pathTargetX;

	private static int[] pathTargetY;

	private static int[] pathOffsetX;

	private static int[] flag;

	private static int startLevel;

	private static int bossPhase;

	private static int waitCounter;

	private static int groupCount;

	private static int frameIndexA;


	private static int idleTicks;

	private static int jumpOffset;

	private static int jumpRemaining;

	private static int curveIndex;

	private static int curveStep;

	private static int curveQuadrant;

	private static int targetX;

	private static int targetY;

	private static int heldIndex;

	private static int heldType;

	private static boolean heldChanged;

	private static short[] hitBox;

	private static int attackIndex;

	private static boolean ledgeFound;

	private static int ledgeX;

	private static int ledgeY;

	private static int grabRange;

	private static int grabTarget;

	private static int boundsLeft;

	private static int boundsTop;


	private static int boundsRight;

	private static int boundsBottom;

	private static int cameraOffX;

	private static int cameraOffY;

	private static int defaultX;

	private static int defaultY;

	private static int blockingActor;

	private static final int[] levelStartPos;


	private static void scanTiles() {
		final int len;
		// With no cell table, the group count, start cell and menu keep their previous values.
		if (GameScreen.cellTypes == null) {
			return;
		}
		GameScreen.groupCount = 0;
		// A later type-0 cell overwrites an earlier one, so the last start cell wins; its
		// coordinates are read unsigned, 0-255.
		for (int n = len = GameScreen.cellTypes.length, i = 0; i < n; ++i) {
			switch (GameScreen.cellTypes[i]) {
				case 0: {
					GameScreen.startLevel = i;
					GameScreen.defaultX = (GameScreen.mapData2[i] & 0xFF);
					GameScreen.defaultY = (GameScreen.mapIndex[i] & 0xFF);
					break;
				}
				case 11: {
					++GameScreen.groupCount;
					break;
				}
			}
		}
		setGroupMenu(GameScreen.menuStep, GameScreen.groupCount);
		GameScreen.pendingFlag = measureNumberWidth(GameScreen.groupCount);
	}

	private static void initPathBuffers() {
		pathIndexes = new int[2];
		pathTargetX = new int[2];
		pathTargetY = new int[2];
		pathOffsetX = new int[2];
		flag = new int[2];
		for (int n = 0; n < 2; ++n) {
			// -1 leaves a buffer idle; updatePaths skips it until setPathTarget gives it an actor.
			pathIndexes[n] = -1;
		}
	}

	private static void moveAlongPath(int n) {
		if (n >= 0) {
			setCameraTarget(pathTargetX[n], pathTargetY[n]);
		}
	}

	private static void setPathTarget(int bufferIndex, int targetIndex) {
		// A negative index stops following; otherwise the target snaps to the actor and both
		// offsets reset to 0.
		pathIndexes[bufferIndex] = targetIndex;
		if (targetIndex < 0) {
			return;
		}
		pathTargetX[bufferIndex] = actorX[targetIndex];
		pathTargetY[bufferIndex] = actorY[targetIndex];
		final int[] flag2 = GameScreen.pathOffsetX;
		final int n = bufferIndex;
		final int[] array = flag;
		final int n2 = bufferIndex;
		final int n3 = 0;
		array[n2] = n3;
		flag2[n] = n3;
	}

	private static void updatePaths() {
		for (int i = 0; i < pathIndexes.length; ++i) {
			if (pathIndexes[i] >= 0) {
				stepPath(i);
			}
		}
	}

	private static void stepPath(int n) {
		// The followed point is the actor plus a per-buffer offset; flag[0] is -192 (above the
		// feet) while standing and 64 after startDeath.
		final int a = actorX[pathIndexes[n]] + pathOffsetX[n];
		final int a2 = actorY[pathIndexes[n]] + flag[n];
		int n2;
		// Each call moves the target a quarter of the larger axis distance, e.g. 100 units away
		// gives a 25-unit step; under 4 units the step is 0 and the target stays put.
		if ((n2 = Math.max(Math.abs(a - pathTargetX[n]), Math.abs(a2 - pathTargetY[n])) >> 2) != 0) {
			bresenhamLine(pathBuf, pathTargetX[n], pathTargetY[n], a, a2, n2);
			pathTargetX[n] = pathBuf[0];
			pathTargetY[n] = pathBuf[1];
		}
	}


	private static void dispatchActors() {
		int n;
		// Slots with actorTypeA -1 are empty and a negative actorMode pauses a slot; both passes
		// skip them.
		for (int i = 0; i < 34; ++i) {
			if (actorTypeA[i] != -1) {
				if (actorMode[i] >= 0) {
					runActorState(i);
				}
			}
		}
		// Sprite positions are copied only after every state has run, so handlers that write slot
		// 0 directly still show the final position this frame.
		for (int j = 0; j < 34; ++j) {
			if (actorTypeA[j] != -1) {
				if ((n = actorGroup[j]) >= 0) {
					spriteX[n] = actorX[j];
					ids[n] = actorY[j];
				}
			}
		}
	}

	private static void runActorState(int n) {
		// Modes 0-11, 23, 28 and 29 work on slot 0 and ignore n; the rest act on slot n. Unknown
		// modes do nothing.
		switch (actorMode[n]) {
			case 0: {
				updateIdle();
				break;
			}
			case 1: {
				updateJump();
				break;
			}
			case 2: {
				updateSlide();
				break;
			}
			case 3: {
				updateWait();
				break;
			}
			case 4: {
				updateAttack();
				break;
			}
			case 5: {
				updateCatch();
				break;
			}
			case 6: {
				updateDeath();
				break;
			}
			case 7: {
				updateSpin();
				break;
			}
			case 8: {
				tickIdle();
				break;
			}
			case 9: {
				updateMovement();
				break;
			}
			case 10: {
				updateJump2();
				break;
			}
			case 11: {
				updateFall();
				break;
			}
			case 12: {
				tickFall(n);
				break;
			}
			case 13: {
				tickChase(n);
				break;
			}
			case 14: {
				tickBounce(n);
				break;
			}
			case 15: {
				tickSink(n);
				break;
			}
			case 16: {
				tickDrop(n);
				break;
			}
			case 17: {
				tickDying(n);
				break;
			}
			case 18: {
				tickShooter(n);
				break;
			}
			case 19: {
				moveProjectile(n);
				break;
			}
			case 20: {
				tickTarget(n);
				break;
			}
			case 21: {
				tickAlert(n);
				break;
			}
			case 22: {
				stepEnemy(n);
				break;
			}
			case 23: {
				updateRecover();
				break;
			}
			case 24: {
				tickSwing(n);
				break;
			}
			case 25: {
				checkAlive(n);
				break;
			}
			case 26: {
				tickRise(n);
				break;
			}
			case 27: {
				tickFlash(n);
				break;
			}
			case 28: {
				tickPull();
				break;
			}
			case 29: {
				tickPush();
				break;
			}
		}
	}


	// Clamps a horizontal move of the player to the map edges and to the blocking actor.
	private static int clampDeltaX(final int n) {
		int delta;
		// The sweep may shorten the move; the left clamp then stops the box edge exactly at 0.
		if ((delta = sweepHorizontal(GameScreen.actorX[0] + GameScreen.boundsLeft, GameScreen.actorY[0] + GameScreen.boundsTop, GameScreen.actorX[0] + GameScreen.boundsRight, GameScreen.actorY[0] + GameScreen.boundsBottom, n)) < 0) {
			if (GameScreen.actorX[0] + GameScreen.boundsLeft + delta < 0) {
				delta = -(GameScreen.actorX[0] + GameScreen.boundsLeft);
			}
		} else if (delta > 0 && GameScreen.actorX[0] + GameScreen.boundsRight + delta >> 6 >= GameScreen.mapCols << 4) {
			// Each map column spans 16 tiles, so the right limit is mapCols << 10. For example,
			// mapCols 2 gives 2048, and a right edge at 2000 moving 100 is cut to 48.
			delta = -(GameScreen.actorX[0] + GameScreen.boundsRight - (GameScreen.mapCols << 10));
		}
		// Only rightward moves are stopped by the blocking actor; its x plus menuIndex acts as a
		// wall for the right edge.
		if (GameScreen.blockingActor >= 0 && delta >= 0 && delta > 0 && GameScreen.actorX[0] + GameScreen.boundsRight + delta > GameScreen.actorX[GameScreen.blockingActor] + GameScreen.menuIndex) {
			delta = GameScreen.actorX[GameScreen.blockingActor] + GameScreen.menuIndex - (GameScreen.actorX[0] + GameScreen.boundsRight);
		}
		return delta;
	}

	private static int probeDistance(final int n) {
		return sweepVertical(GameScreen.actorX[0] + GameScreen.boundsLeft, GameScreen.actorY[0] + GameScreen.boundsTop, GameScreen.actorX[0] + GameScreen.boundsRight, GameScreen.actorY[0] + GameScreen.boundsBottom, n);
	}

	private static void loadLevelAt(final int n, final int n2) {
		// These are the centre of tile column n and the last unit of tile row n2, e.g. n 3 and n2
		// 5 give 224 and 383.
		final int a = n * 64 + 32;
		final int a2 = n2 * 64 + 64 - 1;
		GameScreen.flag[0] = -192;
		findStartPosition(a, a2, GameScreen.levelStartPos);
		faceDirection(2);
		// Standing box: 64 wide and 192 tall, with the feet at actorY.
		GameScreen.boundsLeft = -32;
		GameScreen.boundsRight = 32;
		GameScreen.boundsTop = -64 - 128;
		GameScreen.boundsBottom = 0;
		GameScreen.cameraOffX = 0;
		GameScreen.cameraOffY = 0;
		GameScreen.frameIndexA = 0;
		GameScreen.grabTarget = -1;
		GameScreen.heldIndex = -1;
		// Frames without input allowed before the idle animation switches.
		GameScreen.idleTicks = 32;
	}

	private static void updateIdle() {
		boolean b = false;
		// The order sets key priority: diagonal jumps beat single keys, and pressDown beats a
		// plain jump.
		if (leftKey && downKey) { //UP + RIGHT
			faceDirection(2);
			startJump(24, -60);
		} else if (leftKey && moveLeft) { //UP + LEFT
			faceDirection(1);
			startJump(24, -60);
		} else if (pressDown) {
			startDeath();
		} else if (leftKey) { //JUMP
			startJump(0, -60);
		} else if (moveLeft) { //LEFT
			// A press against the current facing only turns the player; walking starts on the next
			// frame with the key still held.
			if (getDirection(0) != 1) {
				faceDirection(1);
			} else {
				walkStep(1, -32);
			}
		} else if (downKey) { //RIGHT
			if (getDirection(0) != 2) {
				faceDirection(2);
			} else {
				walkStep(2, 32);
			}
		} else if (confirmHeld) {
			startCatch();
		} else {
			b = true;
			if (getEntryType(GameScreen.actorIndex[0]) != 4) {
				addEntry(GameScreen.actorIndex[0], 4, 1, true);
			}
		}
		if (b) {
			--GameScreen.idleTicks;
			if (GameScreen.idleTicks < 0) {
				setIdleAnimation(false);
				setIdleDisplay(false);
			}
		} else {
			GameScreen.idleTicks = 32;
			clearPose();
			clearFallState();
		}
		// While riding a platform, passing mapRows * speedScale after scaleToView knocks the
		// player off with a zero-speed hurt.
		if (GameScreen.grabTarget >= 0 && scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.speedScale) {
			startHurt(0, 0);
			return;
		}
		tickBlink();
		checkSpriteHits();
	}

	private static void checkJumpLanding() {
		// A positive probe means the unit below the feet is free, so the player is unsupported.
		if (probeDistance(1) > 0) {
			if (GameScreen.grabTarget < 0) {
				if (!findPlatformBelow(GameScreen.actorY[0])) {
					startJump(0, 0);
				}
			} else if (GameScreen.grabTarget >= 0 && Math.abs(GameScreen.actorX[0] - GameScreen.actorX[GameScreen.grabTarget]) > GameScreen.grabRange) {
				// Moves the feet one unit down before falling, off the platform top.
				final int[] actorY = GameScreen.actorY;
				final int n = 0;
				++actorY[n];
				startJump(0, 0);
			}
		}
	}

	/**
	 * n is the signed step from updateIdle, ±32 units (half a tile) per frame.
	 */
	private static void walkStep(final int direction, final int n) {
		faceDirection(direction);
		final int[] actorX = GameScreen.actorX;
		final int n2 = 0;
		actorX[n2] += clampDeltaX(n);
		if (getEntryType(GameScreen.actorIndex[0]) != 71) {
			addEntry(GameScreen.actorIndex[0], 71, 1, true);
		}
		// Checked after the step, so walking off an edge or out of a platform's range starts a
		// fall.
		checkJumpLanding();
	}

	private static boolean findPlatformBelow(final int n) {
		for (int i = 1; i < 34; ++i) {
			// Slot 0 is skipped. The first type-10 actor within grabRange whose top lies between n
			// and the current foot y is taken, so passing the previous foot y catches platforms
			// crossed in one step.
			if (GameScreen.actorTypeA[i] == 10 && Math.abs(GameScreen.actorX[0] - GameScreen.actorX[i]) <= GameScreen.grabRange && GameScreen.actorY[0] >= GameScreen.actorY[i] && n <= GameScreen.actorY[i]) {
				lockTarget(i);
				return true;
			}
		}
		return false;
	}

	private static void startJump(final int numWords, final int n) {
		GameScreen.flag[0] = -192;
		resetHitBoxes();
		GameScreen.grabTarget = -1;
		// Vertical speed is positive downward and gains 8 per substep. -60 gives -56, -48, ... and
		// turns downward after 7 substeps; n 0 starts a plain fall at 4.
		GameScreen.jumpRemaining = n + 4;
		// Horizontal drift follows facing; startHurt mirrors this to push backwards.
		if (getDirection(0) == 2) {
			GameScreen.jumpOffset = numWords;
		} else {
			GameScreen.jumpOffset = -numWords;
		}
		addEntry(GameScreen.actorIndex[0], 34, 0, false);
		if (GameScreen.jumpRemaining >= 0) {
			setEntryPhase(GameScreen.actorIndex[0], 3);
		}
		GameScreen.actorMode[0] = 1;
		requestSound(-1);
	}

	private static void updateJump() {
		// Two substeps run per frame; the second is skipped once the first leaves mode 1, e.g. on
		// landing or grabbing a ledge.
		updateAirborne();
		if (GameScreen.actorMode[0] == 1) {
			updateAirborne();
		}
		tickBlink();
		checkSpriteHits();
	}


	private static void updateAirborne() {
		final int jumpRemaining = GameScreen.jumpRemaining;
		// Pressing confirm mid-air starts a catch once; the slot is flipped when facing right.
		if (GameScreen.heldIndex < 0 && confirmHeld) {
			GameScreen.heldIndex = addSlot((short[]) GameScreen.spriteFrames[0], GameScreen.actorX[0], GameScreen.actorY[0], 5);
			if (getDirection(0) == 2) {
				setSlotFlags(GameScreen.heldIndex, 1);
			}
			addEntry(GameScreen.actorIndex[0], 80, 1, false);
			setEntryPhase(GameScreen.actorIndex[0], 1);
			requestSound(2);
		}
		if (GameScreen.heldIndex < 0) {
			if (moveLeft) {  //LEFT
				GameScreen.jumpOffset = -24;
				faceDirection(1);
			} else if (downKey) { //RIGHT
				GameScreen.jumpOffset = 24;
				faceDirection(2);
			}

			if (jumpRemaining <= 0) {
				if (getEntryPhase(GameScreen.actorIndex[0]) == 0) {
					setEntryPhase(GameScreen.actorIndex[0], 1);
				} else if (GameScreen.jumpRemaining > -8) {
					setEntryPhase(GameScreen.actorIndex[0], 3);
				} else if (GameScreen.jumpRemaining > -16) {
					setEntryPhase(GameScreen.actorIndex[0], 2);
				}
			} else if (GameScreen.jumpRemaining > 16) {
				setEntryPhase(GameScreen.actorIndex[0], 5);
			} else if (GameScreen.jumpRemaining > 8) {
				setEntryPhase(GameScreen.actorIndex[0], 4);
			}
		}

		// Only downward motion is probed; rising applies the full speed.
		int clearanceDistance = jumpRemaining;
		if (GameScreen.jumpRemaining > 0) {
			clearanceDistance = probeDistance(clearanceDistance);
		}
		GameScreen.actorY[0] += clearanceDistance;
		final int x = GameScreen.actorX[0] >> 6;
		final int y = GameScreen.actorY[0] >> 6;
		if (GameScreen.jumpRemaining > 0) {
			if (GameScreen.heldIndex < 0) {
				// Checks every tile row crossed in this substep, not only the final one.
				for (int i = (GameScreen.actorY[0] - clearanceDistance) >> 6; i <= y; ++i) {
					if (getTileStep(1, x, i - 3) == 0) {
						respawn(i);
						return;
					}
				}
				if (GameScreen.jumpRemaining > 0) {
					scanLedge(GameScreen.actorY[0] - clearanceDistance);
					if (GameScreen.ledgeFound) {
						climbLedge();
						return;
					}
				}
				if (canClimb()) {
					startClimb();
					return;
				}
			}
			if (findPlatformBelow(GameScreen.actorY[0] - clearanceDistance)) {
				return;
			}
		}
		if (GameScreen.jumpRemaining > 0) {
			// The probe shortened the move, so the feet hit ground and the player lands in mode 0.
			if (clearanceDistance < GameScreen.jumpRemaining) {
				releaseHeldObject();
				setEntryPhase(GameScreen.actorIndex[0], 6);
				GameScreen.actorMode[0] = 0;
				requestSound(-1);
			} else if (scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.speedScale) {
				releaseHeldObject();
				enterRecover();
				return;
			}
		}
		// Drift applies only while moving vertically; a substep with no vertical motion keeps x.
		if (clearanceDistance != 0) {
			if (GameScreen.jumpOffset != 0) {
				final int[] actorX = GameScreen.actorX;
				final int n3 = 0;
				actorX[n3] += clampDeltaX(GameScreen.jumpOffset);
			}
		}
		if (GameScreen.heldIndex >= 0) {
			updateHeldObject();
			if (GameScreen.actorMode[0] != 1) {
				return;
			}
			if (!isEntryActive(GameScreen.actorIndex[0])) {
				releaseHeldObject();
			}
		}
		// Gravity, applied after any early return has been ruled out.
		GameScreen.jumpRemaining += 8;
	}

	private static void releaseHeldObject() {
		if (GameScreen.heldIndex >= 0) {
			freeSlot(GameScreen.heldIndex);
			GameScreen.heldIndex = -1;
		}
	}

	private static void startHurt(final int numWords, final int n) {
		// In mode 4 the swing's hitbox slot would otherwise stay allocated.
		if (GameScreen.actorMode[0] == 4) {
			freeSlot(GameScreen.attackIndex);
		}
		releaseHeldObject();
		setSpriteLocked(GameScreen.actorGroup[0], true);
		GameScreen.grabTarget = -1;
		GameScreen.jumpRemaining = n + 4;
		if (getDirection(0) == 2) {
			GameScreen.jumpOffset = -numWords;
		} else {
			GameScreen.jumpOffset = numWords;
		}
		addEntry(GameScreen.actorIndex[0], 138, 0, false);
		GameScreen.actorMode[0] = 11;
	}

	private static void updateFall() {
		updateFallStep();
		if (GameScreen.actorMode[0] == 11) {
			updateFallStep();
		}
	}

	private static void updateFallStep() {
		int n = GameScreen.jumpRemaining;
		if (GameScreen.jumpRemaining > 0) {
			n = probeDistance(n);
		}
		final int[] actorY = GameScreen.actorY;
		final int n2 = 0;
		actorY[n2] += n;
		if (n <= 0) {
			if (getEntryPhase(GameScreen.actorIndex[0]) == 0) {
				setEntryPhase(GameScreen.actorIndex[0], 1);
			} else if (GameScreen.jumpRemaining > -8) {
				setEntryPhase(GameScreen.actorIndex[0], 2);
			}
		} else if (GameScreen.jumpRemaining > 16) {
			setEntryPhase(GameScreen.actorIndex[0], 4);
		} else if (GameScreen.jumpRemaining > 8) {
			setEntryPhase(GameScreen.actorIndex[0], 3);
		}
		if (GameScreen.jumpRemaining > 0) {
			// A shortened move means the player hit ground; a hurt fall goes into recovery rather
			// than standing.
			if (n < GameScreen.jumpRemaining) {
				setEntryPhase(GameScreen.actorIndex[0], 5);
				enterRecover();
				return;
			}
			if (scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.speedScale) {
				setEntryPhase(GameScreen.actorIndex[0], 5);
				enterRecover();
				return;
			}
		}
		if (n != 0) {
			if (GameScreen.jumpOffset != 0) {
				final int[] actorX = GameScreen.actorX;
				final int n3 = 0;
				actorX[n3] += clampDeltaX(GameScreen.jumpOffset);
			}
		}
		GameScreen.jumpRemaining += 8;
	}

	private static void enterRecover() {
		// 16 frames pass before updateRecover decides.
		GameScreen.actorTimer[0] = 16;
		GameScreen.actorMode[0] = 23;
		// With activeFlags[0] set, waitCounter and bossPhase are left unchanged.
		if (GameScreen.activeFlags[0]) {
			return;
		}
		GameScreen.waitCounter = 0;
		if (GameScreen.bossPhase > 0) {
			--GameScreen.bossPhase;
		}
	}

	private static void updateRecover() {
		if (GameScreen.actorTimer[0] > 0) {
			--GameScreen.actorTimer[0];
			return;
		}
		// With bossPhase at 0 and canAct false, the player stays in mode 23 and retries every
		// frame.
		if (GameScreen.bossPhase <= 0) {
			if (canAct()) {
				GameScreen.animStep = 2;
				return;
			}
		} else {
			clearHeldState();
			GameScreen.waitCounter = 100;
			GameScreen.animStep = 1;
		}
	}

	private static void scanLedge(final int n) {
		final int direction = getDirection(0);
		boolean b;
		int n2;
		if (direction == 1) {
			n2 = (GameScreen.actorX[0] + GameScreen.boundsLeft);
			// The low 6 bits give the position inside the tile, 0-63, and the leading edge must be
			// in the half toward the facing side. Facing left at x 200 gives 8, which passes.
			b = ((n2 & 0x3F) <= 32);
		} else {
			n2 = (GameScreen.actorX[0] + GameScreen.boundsRight);
			b = ((n2 & 0x3F) >= 32);
		}
		if (!b) {
			GameScreen.ledgeFound = false;
			return;
		}
		int x = n2 >> 6;
		if (direction == 1) {
			--x;
		} else {
			++x;
		}
		// Scans the rows passed by a point 160 above the feet between the previous foot y n and
		// now. n must not exceed actorY[0]; otherwise the loop is empty and ledgeFound keeps its
		// old value.
		for (int a = (GameScreen.actorY[0] - 128 - 32) >> 6, i = (n - 128 - 32) >> 6, j = i; j <= a; ++j) {
			if (getTileStep(1, x, j) == 2 && getTileStep(1, x, j - 1) == 3 && probeDistance(32) == 32 && ((direction == 1) ? (getTileStep(1, x + 1, j) == 3) : (getTileStep(1, x - 1, j) == 3))) {
				GameScreen.ledgeFound = true;
				GameScreen.ledgeX = x << 6;
				// Ledge y is the last unit of row j-1, and x is 2 units inside the grabbed tile on
				// the player's side, e.g. column 5 facing left gives 320 + 62 = 382.
				GameScreen.ledgeY = (j << 6) - 1;
				if (direction == 1) {
					GameScreen.ledgeX += 62;
					return;
				}
				GameScreen.ledgeX += 2;
				return;
			} else {
				GameScreen.ledgeFound = false;
			}
		}
	}

	private static void climbLedge() {
		addEntry(GameScreen.actorIndex[0], 153, 1, true);
		GameScreen.actorX[0] = GameScreen.ledgeX;
		GameScreen.actorY[0] = GameScreen.ledgeY;
		GameScreen.actorMode[0] = 2;
		if (getDirection(0) == 2) {
			// cameraOffX equals the x shift applyBounce makes when the player lets go.
			GameScreen.cameraOffX = -GameScreen.boundsRight - 3;
		} else {
			GameScreen.cameraOffX = -GameScreen.boundsLeft + 3;
		}
		GameScreen.cameraOffY = 192;
	}

	private static void updateSlide() {
		final int direction = getDirection(0);
		if (leftKey) { //TOP
			// Holding the jump key without pushing away climbs up; pushing away drops off the
			// ledge and leaps.
			if ((direction == 2 && !moveLeft) || (direction == 1 && !downKey)) {
				GameScreen.cameraOffX = 0;
				GameScreen.cameraOffY = 0;
				addEntry(GameScreen.actorIndex[0], 198, 1, false);
				GameScreen.actorMode[0] = 3;
			} else {
				applyBounce(direction);
				if (moveLeft) {
					faceDirection(1);
				} else {
					faceDirection(2);
				}
				startJump(24, -60);
			}
		} else if (pressDown) {
			applyBounce(direction);
			startJump(0, 0);
		}
		tickBlink();
		checkSpriteHits();
	}

	private static void applyBounce(final int n) {
		final int[] actorY = GameScreen.actorY;
		final int n2 = 0;
		// Adding 257 to a ledge y of row*64-1 lands on the tile boundary 4 rows lower, e.g. 383
		// becomes 640.
		actorY[n2] += 257;
		if (n == 2) {
			final int[] actorX = GameScreen.actorX;
			final int n3 = 0;
			actorX[n3] = actorX[n3] - GameScreen.boundsRight - 3;
		} else {
			final int[] actorX2 = GameScreen.actorX;
			final int n4 = 0;
			actorX2[n4] = actorX2[n4] - GameScreen.boundsLeft + 3;
		}
		GameScreen.cameraOffX = 0;
		GameScreen.cameraOffY = 0;
	}

	private static void updateWait() {
		if (!isEntryActive(GameScreen.actorIndex[0])) {
			addEntry(GameScreen.actorIndex[0], 4, 1, true);
			GameScreen.actorMode[0] = 0;
		}
		tickBlink();
		checkSpriteHits();
	}

	private static void startAttack(final int targetX, final int targetY) {
		GameScreen.grabTarget = -1;
		addEntry(GameScreen.actorIndex[0], 218, 0, false);
		GameScreen.targetX = targetX;
		GameScreen.targetY = targetY;
		GameScreen.curveIndex = 0;
		GameScreen.curveStep = 2;
		if (getDirection(0) == 1) {
			GameScreen.curveQuadrant = 0;
		} else {
			GameScreen.curveQuadrant = 2;
		}
		GameScreen.attackIndex = addSlot(GameScreen.hitBox, GameScreen.targetX, GameScreen.targetY, 1);
		GameScreen.hitBox[4] = (short)(GameScreen.actorX[0] - GameScreen.targetX);
		GameScreen.hitBox[5] = (short)(GameScreen.actorY[0] - GameScreen.targetY);
		GameScreen.cameraOffX = 0;
		GameScreen.cameraOffY = 192;
		GameScreen.actorMode[0] = 4;
		updateAttack();
	}

	private static void updateAttack() {
		// Jumping out frees the hitbox slot before leaving mode 4.
		if (leftKey) {
			GameScreen.cameraOffX = 0;
			GameScreen.cameraOffY = 0;
			freeSlot(GameScreen.attackIndex);
			startJump(24, -60);
			return;
		}
		// jumpCurve holds (y, x) pairs; quadrants 1 and 2 mirror x about targetX.
		if (GameScreen.curveQuadrant != 1 && GameScreen.curveQuadrant != 2) {
			GameScreen.actorX[0] = GameScreen.targetX + GameScreen.jumpCurve[GameScreen.curveIndex + 1];
		} else {
			GameScreen.actorX[0] = GameScreen.targetX - GameScreen.jumpCurve[GameScreen.curveIndex + 1];
		}
		GameScreen.actorY[0] = GameScreen.targetY + GameScreen.jumpCurve[GameScreen.curveIndex];
		// The index runs to the end and back, bouncing to length-4 and to 2 so end pairs are not
		// repeated, and each bounce advances the quadrant through 0-3. With 8 entries the pairs
		// used are 0, 2, 4, 6, 4, 2, 0, 2, ...
		GameScreen.curveIndex += GameScreen.curveStep;
		if (GameScreen.curveIndex < 0) {
			GameScreen.curveIndex = 2;
			GameScreen.curveStep = 2;
			if (GameScreen.curveQuadrant == 3) {
				GameScreen.curveQuadrant = 0;
			} else {
				++GameScreen.curveQuadrant;
			}
		} else if (GameScreen.curveIndex >= GameScreen.jumpCurve.length) {
			GameScreen.curveIndex = GameScreen.jumpCurve.length - 4;
			GameScreen.curveStep = -2;
			++GameScreen.curveQuadrant;
		}
		// Phase 0-2 comes from how far along the curve the index is, e.g. index 10 of 20 gives 1.
		// Each mirroring maps it to 6 - p, so two mirrorings cancel.
		int prevPos = 3 * (GameScreen.curveIndex >> 1) / (GameScreen.jumpCurve.length >> 1);
		if (GameScreen.curveQuadrant == 1 || GameScreen.curveQuadrant == 2) {
			prevPos = 6 - prevPos;
		}
		if (getDirection(0) == 2) {
			prevPos = 6 - prevPos;
		}
		setEntryPhase(GameScreen.actorIndex[0], prevPos);
		// hitBox[4] and [5] keep the offset from the swing slot's position to the player.
		GameScreen.hitBox[4] = (short)(GameScreen.actorX[0] - GameScreen.objectXs[GameScreen.attackIndex]);
		GameScreen.hitBox[5] = (short)(GameScreen.actorY[0] - GameScreen.objectYs[GameScreen.attackIndex]);
		tickBlink();
		checkSpriteHits();
	}

	private static void startCatch() {
		requestSound(2);
		GameScreen.heldIndex = addSlot((short[]) GameScreen.spriteFrames[0], GameScreen.actorX[0], GameScreen.actorY[0], 5);
		if (getDirection(0) == 2) {
			setSlotFlags(GameScreen.heldIndex, 1);
		}
		addEntry(GameScreen.actorIndex[0], 116, 1, false);
		GameScreen.actorMode[0] = 5;
	}

	private static void updateCatch() {
		updateHeldObject();
		if (GameScreen.actorMode[0] != 5) {
			return;
		}
		if (!isEntryActive(GameScreen.actorIndex[0])) {
			releaseHeldObject();
			addEntry(GameScreen.actorIndex[0], 4, 1, true);
			GameScreen.actorMode[0] = 0;
		}
		tickBlink();
		checkSpriteHits();
	}

	private static void updateHeldObject() {
		int phase;
		if ((phase = getEntryPhase(GameScreen.actorIndex[0])) == -1) {
			// A finished animation (-1) uses frame 6; airborne phases are shifted up by one.
			phase = 6;
		} else if (GameScreen.actorMode[0] == 1) {
			++phase;
		}
		// heldChanged is true when the phase equals the previous call's phase.
		if (phase == GameScreen.heldType) {
			GameScreen.heldChanged = true;
		} else {
			GameScreen.heldChanged = false;
		}
		GameScreen.heldType = phase;
		GameScreen.objectXs[GameScreen.heldIndex] = GameScreen.actorX[0];
		GameScreen.objectYs[GameScreen.heldIndex] = GameScreen.actorY[0];
		GameScreen.actorFrames[GameScreen.heldIndex] = (short[]) GameScreen.spriteFrames[phase];
		markChanged();
	}



	private static void startDeath() {
		if (moveLeft) {
			faceDirection(1);
		} else if (downKey) {
			faceDirection(2);
		}
		addEntry(GameScreen.actorIndex[0], 135, 1, false);
		// Box is wider and lower: 160 wide and 63 tall. The actorMin/Max tables for slot 0 get the
		// same numbers.
		GameScreen.boundsLeft = -64 - 16;
		GameScreen.boundsRight = 64 + 16;
		GameScreen.boundsTop = -64 + 1;
		GameScreen.boundsBottom = 0;
		GameScreen.actorMinX[0] = -64 - 16;
		GameScreen.actorMaxX[0] = 64 + 16;
		GameScreen.actorMinY[0] = -64 + 1;
		GameScreen.actorFlagsTwo[0] = 0;
		// The followed point now sits 64 below the feet instead of 192 above.
		GameScreen.flag[0] = 64;
		GameScreen.actorMode[0] = 6;
	}

	private static void updateDeath() {
		if (!isEntryActive(GameScreen.actorIndex[0])) {
			GameScreen.actorMode[0] = 7;
		}
		tickBlink();
		checkSpriteHits();
	}

}
