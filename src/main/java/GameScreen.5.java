import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public static final String[] spriteNames = { "prota", "aguila",
			"chaman", "mono", "piranya", "planta", "serpiente", "objetos",
			"tuto", "bola", "f" };
	public static final byte[] frameCounts = { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };

	public static int screenWidth;
	public static int screenHeight;

	private static boolean paused;
	private static int frameCounter;

	private static long lastTickTime;
	private static long startTime;

	private static Random random;

	public static byte actionId;
	private static boolean[] keyPressed;

	public static boolean[] keyHeld;

	private static byte animPhase;
	private static byte cursorY;
	private static byte animSpeed;

	public static final int[] colorTable;

	private static final int[] frameDelays;

	public static boolean optionEnabled;

	private static byte[] bufferA;
	public static byte[] saveData;
	private static byte[] mapData;
	private static int[] mapOffsets;

	private static final int[] flipTable;

	public static byte[] actorKinds;
	public static byte[] mapIndex;
	public static byte[] enemyTypes;

	public static byte[] mapFlags;
	private static byte[] queueValues;
	private static byte[] colorBuffer;
	private static int[] queueNext;
	private static int freeHead;

	public static int[] ids;
	private static Image[] images;

	public static int speedScale;
	private static int lastLayerMask;
	public static int scaledWidth;

	private static int climbTimer;
	private static int shots;
	private static int hitCount;
	private static int frameTimer;
	private static int bottomSrcY;

	public static int[] pathBuf;

	private static final int[] digitGlyphs;

	private static int maxLevel;
	private static int currentLevel;
	private static Graphics gfx;
	private static int viewWidth;
	private static int viewHeight;

	private static int centerX;
	private static int centerY;
	private static int viewportWidth;
	private static int viewportHeight;
	private static int marginX;
	private static int marginY;

	private static int scaledViewport;
	private static int gameState;
	private static int prevState;
	private static int levelOutcome;
	private static int cameraMode;

	private static int levelSetting;
	private static int cameraAngle;
	private static int menuHold;
	private static boolean showingDialog;
	private static int endDelay;

	private static final int[] menuIconIds;
	private static int[] menuIconWidths;
	private static int smallLabelWidth;

	private static Image iconImage;
	private static Image currentImage;
	private static Image overlayImage;

	private static int pageIndex;
	private static final int[] storyTextIds;
	private static final int[] storyTitleIds;

	private static int animTimer;
	private static boolean yesSelected;

	private static int promptX;
	private static int buttonLabelWidth;
	private static int headerWidth;
	private static int titleX;
	private static int subtitleX;
	private static int noticeX;
	private static int footerX;
	private static int livesLabelWidth;
	private static int scoreLabelWidth;
	private static int itemsLabelWidth;
	private static int hintLabelWidth;
	private static int messageX;
	private static int captionX;
	private static int bannerX;
	private static int detailWidth;
	private static int resultWidth;
	private static int bonusWidth;
	private static int totalWidth;
	private static int counterOffset;

	private static int mainMenuX;
	private static int mainMenuY;
	private static int pauseMenuX;
	private static int pauseMenuY;
	private static int pauseBoxX;
	private static int pauseBoxY;
	private static int pauseBoxWidth;
	private static int pauseBoxHeight;
	private static int exitMenuX;
	private static int exitMenuY;
	private static int exitBoxX;
	private static int exitBoxY;
	private static int exitBoxWidth;
	private static int exitBoxHeight;
	private static int lineGap;

	private static final int lineHeight;
	private static boolean needsRedraw;
	private static short[] shortTable;
	private static Object[] objectData;
	private static final int[] mainMenuOptions;
	private static final int[] continueMenuOptions;
	private static final int[] pauseMenuOptions;
	private static final int[] exitOptions;

	private static int menuItemCount;
	public static boolean activeFlags[];
	private static int dialogArg;
	private static int dialogWidth;
	private static int dialogChoice;

	private static final byte[] levelSpriteIds;

	private static boolean leftHudTimed;
	private static boolean rightHudTimed;
	private static int leftHudSpeed;
	private static int rightHudSpeed;
	private static int leftHudOffset;
	private static int rightHudOffset;
	private static int leftHudTimer;
	private static int rightHudTimer;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean firePressed;

	private static byte[] slotKind;
	private static byte[] slotSprite;
	private static byte[] slotTrack;
	private static byte[] slotDirection;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotSpeedX;
	private static int[] slotSpeedY;
	private static int[] slotTimer;
	private static int[] slotCounter;
	private static int[] slotParamA;
	private static int[] slotParamB;

	private static byte[] slotPhase;
	private static byte[] slotMode;
	private static Object[] slotData;
	private static int[] slotShared;
	private static int[] slotExtra;
	private static int[] slotOrigin;
	private static int[] slotDistance;
	private static int[] slotTarget;
	private static int[] slotAngle;
	private static int[] slotStep;
	private static int[] slotCooldown;
	private static int[] slotHealth;
	private static int pendingSpawn;

	private static int bossTimer;
	private static int lifeCount;
	private static int energy;
	private static int kills;

	private static int groupCount;
	private static final int[] scriptA;
	private static final int[] scriptB;
	private static final int[] scriptC;
	private static final int[] scriptD;
	private static final int[] scriptE;
	private static final int[] scriptF;
	private static final int[] scriptG;
	private static final int[] scriptH;
	private static final int[] scriptI;
	private static final int[] movePatternA;
	private static final int[] movePatternB;
	private static final int[] movePatternC;
	private static final int[] movePatternD;
	private static final int[] patrolPathA;
	private static final int[] patrolPathB;
	private static final int[] patrolPathC;
	private static final int[] patrolPathD;

	/* libera los recursos y vuelve a entrar en el nivel */
	private static void restartLevel() {
		releaseAllResources();
		startLevel();
	}

	/* abre el menú de pausa */
	private static void openPauseMenu() {
		setMenu(pauseMenuOptions, 0, pauseMenuX, pauseMenuY, pauseMenuOptions.length);
		gameState = 8;
	}

	/* vuelve al menú principal */
	private static void resetToMenu() {
		releaseAllResources();
		showMainMenu();
	}

	/* libera los recursos cargados */
	private static void releaseAllResources() {
		unloadAllImages();
		clearLayers();
		releaseBackBuffer();
		unloadLevelSprites();
		// gc runs after every reference has been dropped so the memory can be reclaimed.
		System.gc();
	}

	private static void startLevel() {
		clearLevelState();
		resetBonusTimers();
		enterLevel(cameraMode, cameraAngle);
		setInputEnabled(false);
		gameState = 11;
	}

	private static void showMainMenu() {
		setInputEnabled(false);
		currentImage = loadResourceImage(43);
		// A first save byte of -1 selects the continue menu, moved down half a line. It keeps
		// menuItemCount unless that equals the full main menu length.
		if (saveData[0] == -1) {
			setMenu(continueMenuOptions, 0, mainMenuX,
				mainMenuY + (lineHeight >> 1) - 0,
				(menuItemCount == mainMenuOptions.length ? continueMenuOptions.length : menuItemCount));
		} else {
			setMenu(mainMenuOptions, 0, mainMenuX, mainMenuY, menuItemCount);
		}
		requestSound(0);
		gameState = 0;
	}

	private static void unloadLevelSprites() {
		// For each id, the collision data is unloaded before the sprite.
		for (int i = 0; i < levelSpriteIds.length; i++) {
			unloadCollision(levelSpriteIds[i]);
			unloadSprite(levelSpriteIds[i]);
		}
	}

	public static final void tick() {
		try {
			readKeysState();
			checkCheatCode();
			// This runs before the state switch, so the exit prompt (state 13) replaces gameplay
			// in the same tick.
			if (activeFlags[2] && actionId == 15 && gameState == 2) {
				setMenu(exitOptions, 0, exitMenuX, exitMenuY, exitOptions.length);
				gameState = 13;
			}
			switch (gameState) {
			case 0:
				updateMenuTick();
				return;
			case 2:
				// Pause actions are checked before the dialog, so they work even while a dialog is
				// open.
				if (actionId == 17 || actionId == 18) {
					openPauseMenu();
					return;
				}
				// An open dialog freezes the world until fire is pressed. On that tick the dialog
				// closes and the world updates in the same tick.
				if (showingDialog) {
					updateDialogChoice(actionId);
					if (!firePressed) {
						return;
					}
					showingDialog = false;
				}
				tickAllEntries();
				dispatchActors();
				updatePaths();
				updateHud();
				moveAlongPath(pendingSpawn);
				updateSpriteVisibility();
				collectVisibleTiles();
				switch (levelOutcome) {
				case 1:
					completeLevel(false, false);
					return;
				case 2:
					failLevel(false);
					return;
				case 3:
					// The end screen ignores input for 16 ticks before canAct is checked.
					endDelay = 16;
					gameState = 14;
					return;
				}
				return;
			case 3:
				viewWidth = GameScreen.screenWidth;
				viewHeight = GameScreen.screenHeight;
				centerX = GameScreen.screenWidth >> 1;
				centerY = GameScreen.screenHeight >> 1;
				currentImage = loadResourceImage(39);
				gameState = 4;
				return;
			case 4:
				animTimer++;
				// Each splash lasts at most 48 ticks, and canAct skips it early.
				if (animTimer > 48 || canAct()) {
					// The reference is dropped before gc so the old image can be freed before the
					// next one loads.
					currentImage = null;
					System.gc();
					loadTitleImages();
					currentImage = loadResourceImage(40);
					animTimer = 0;
					gameState = 5;
				}
				return;
			case 5:
				animTimer++;
				if (animTimer > 48 || canAct()) {
					currentImage = null;
					System.gc();
					computeMenuLayout();
					yesSelected = true;
					gameState = 7;
				}
				return;
			case 6:
				animTimer++;
				if (animTimer > 48 || canAct()) {
					// This must run before currentImage is set to null, because it reads the image
					// height. With 4 items, a line height of 20 and a gap of 4, the first part is
					// (245 - 76) >> 1 = 84.
					mainMenuY = 0 + (245 - (menuItemCount * lineHeight - lineGap) >> 1)
						+ (GameScreen.screenHeight - currentImage.getHeight() >> 1);
					currentImage = null;
					System.gc();
					loadGameAssets();
					showMainMenu();
				}
				return;
			case 7:
				if (leftPressed || rightPressed) {
					yesSelected = !yesSelected;
					return;
				}
				if (firePressed) {
					beginTransition();
					return;
				}
				if (actionId == 17) {
					yesSelected = true;
					beginTransition();
					return;
				}
				if (actionId == 18) {
					yesSelected = false;
					beginTransition();
					return;
				}
				return;
			case 8:
				updatePauseMenu();
				return;
			case 9:
				updateLoading();
				return;
			case 10:
				// This passes through one tick before the loading state.
				gameState = 9;
				return;
			case 11:
				handleLevelInput();
				return;
			case 12:
			case 18:
				handleMenuNav();
				return;
			case 13:
				handleBackInput();
				return;
			case 14:
				updateHud();
				if (endDelay > 0) {
					endDelay--;
					return;
				}
				if (canAct()) {
					// menuHold 1 shows the story once. After the increment later endings restart
					// the level directly.
					if (menuHold == 1) {
						menuHold++;
						releaseAllResources();
						currentImage = loadResourceImage(45);
						// The index starts at -1, so the first fire press shows page 0.
						// storyTitleIds must be at least as long as storyTextIds.
						pageIndex = -1;
						gameState = 15;
						setInputEnabled(false);
					} else {
						restartLevel();
					}
				}
				return;
			case 15:
				updateDialogChoice(actionId);
				if (firePressed) {
					pageIndex++;
					if (pageIndex >= storyTextIds.length) {
						currentImage = null;
						overlayImage = null;
						startLevel();
					} else {
						setDialog(storyTextIds[pageIndex], storyTitleIds[pageIndex],
							GameScreen.screenWidth - 36);
					}
				}
				return;
			case 17: {
				int action = 0;
				if (leftPressed || rightPressed) {
					yesSelected = !yesSelected;
				} else {
					if (actionId == 17) {
						action = 1;
					} else if (actionId == 18) {
						action = 2;
					} else if (firePressed) {
						action = yesSelected ? 1 : 2;
					}
				}
				if (action > 0) {
					if (action == 1) {
						// Choosing yes writes -1 into saveData[0], which is the value showMainMenu
						// checks to offer the continue menu.
						saveData[0] = -1;
						startLevel();
					} else {
						showMainMenu();
					}
				}
				return;
			}
			}
		} catch (Exception ex) {
			// Any exception is printed and the tick ends. The next tick runs again with whatever
			// state was already set.
			ex.printStackTrace();
		}
	}

	private static void loadTitleImages() {
		iconImage = loadResourceImage(44);
		setPalette(0);
		loadSprite((byte) 10);
		setOverride((byte) 10, (byte) 0);
		initItemArrays();
		initDigitWidths();
		promptX = viewWidth - measureLine(7) >> 1;
		buttonLabelWidth = measureLine(4);
	}

	private static void computeMenuLayout() {
		headerWidth = measureLine(79);
		// Centering is (viewWidth - width) >> 1. A 100 wide line in a 240 view starts at x 70.
		titleX = viewWidth - measureLine(159) >> 1;
		subtitleX = viewWidth - measureLine(171) >> 1;
		messageX = viewWidth - measureLine(201) >> 1;
		captionX = viewWidth - measureLine(217) >> 1;
		bannerX = viewWidth - measureLine(189) >> 1;
		mainMenuX = viewWidth - (20 + maxLineWidth(mainMenuOptions)) >> 1;
		// The menu text sits 8 pixels in from the box edge (pauseMenuX), with 16 added for both
		// sides.
		pauseBoxWidth = 20 + maxLineWidth(pauseMenuOptions) + 16;
		// The last line has no gap after it, and 10 adds 5 pixels above and below. Three items at
		// height 20 with gap 4 give 66.
		pauseBoxHeight = pauseMenuOptions.length * lineHeight - lineGap + 10;
		pauseBoxX = viewWidth - pauseBoxWidth >> 1;
		pauseBoxY = viewHeight - pauseBoxHeight >> 1;
		pauseMenuX = pauseBoxX + 8;
		pauseMenuY = pauseBoxY + 5;
		exitBoxWidth = 20 + measureLine(899) + 10 + buttonLabelWidth + 16;
		exitBoxHeight = exitOptions.length * lineHeight - lineGap + 10;
		exitBoxX = viewWidth - exitBoxWidth >> 1;
		exitBoxY = viewHeight - exitBoxHeight >> 1;
		exitMenuX = exitBoxX + 8;
		exitMenuY = exitBoxY + 5;
		menuIconWidths = new int[10];
		// Only entries 0 to 7 and 9 are measured, and entry 8 keeps 0.
		for (int i = 0; i < 8; i++) {
			menuIconWidths[i] = measureLine(menuIconIds[i]);
		}
		menuIconWidths[9] = measureLine(menuIconIds[9]);
		measureLine(332);
		smallLabelWidth = measureLine(334);
		hintLabelWidth = measureLine(336);
		noticeX = viewWidth - measureLine(811) >> 1;
		footerX = viewWidth - measureLine(821) >> 1;
		livesLabelWidth = measureLine(363);
		itemsLabelWidth = measureLine(341);
		scoreLabelWidth = measureLine(154);
		detailWidth = measureLine(448);
		resultWidth = measureLine(461);
		bonusWidth = measureLine(467);
		totalWidth = measureLine(474);
	}

	private static void loadGameAssets() {
		pathBuf = new int[2];
		loadShortTable();
		loadObjects();
		initSpriteTables();
		initSlots();
		initTracks(34);
		loadMapHeader(0);
		initItems(34);
		initPathBuffers();
		allocateSlots();
		// The viewport is the smaller of the view and speedScale, centered. A 240 wide view with
		// speedScale 176 gives marginX (240 - 176) >> 1 = 32.
		viewportWidth = Math.min(viewWidth, speedScale);
		viewportHeight = Math.min(viewHeight, speedScale);
		marginX = viewWidth - viewportWidth >> 1;
		marginY = viewHeight - viewportHeight >> 1;
		scaledViewport = viewToScale(viewportWidth);
	}

	private static void beginTransition() {
		// The yes/no choice becomes optionEnabled, which later decides whether sound resumes.
		optionEnabled = yesSelected;
		currentImage = loadResourceImage(41);
		animTimer = 0;
		gameState = 6;
		requestSound(0);
	}

	public static final void paintScreen(Graphics g) {
		try {
			gfx = g;
			switch (gameState) {
			case 0:
				drawMenuTick();
				break;
			case 2:
				paintWorld(g);
				drawStatusBar(g);
				updateTimers();
				if (lifeCount <= 0) {
					drawGameOver();
				}
				if (showingDialog) {
					drawDialog();
				}
				// The letterbox is drawn last so it covers any world drawing that spills outside
				// the viewport.
				drawLetterbox(g);
				break;
			case 4:
			case 5:
			case 19:
				clearScreen(0xFFFFFF);
				break;
			case 6:
			case 10:
				clearScreen(0);
				break;
			case 7: {
				clearScreen(0);
				setOverride((byte) 10, (byte) 0);
				drawTextAt(promptX, viewHeight - 18 >> 1, 7);
				drawButtonPair(18, viewWidth - (18 + buttonLabelWidth), viewHeight - 18 - 9);
				break;
			}
			case 8:
				drawPauseMenu();
				break;
			case 9:
				drawLoadingBar();
				break;
			case 11:
				drawLevelSelect();
				break;
			case 12:
			case 18:
				drawDialogBox();
				break;
			case 13:
				drawAltPanel();
				break;
			case 14:
				paintWorld(g);
				drawLevelEnd();
				drawLetterbox(g);
				break;
			case 15:
				drawStory();
				break;
			case 17: {
				gfx.setColor(0);
				gfx.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				int top = GameScreen.screenHeight - 54 >> 1;
				drawTextAt(GameScreen.screenWidth - measureLine(229) >> 1, top, 229);
				top += 36;
				drawTextAt(GameScreen.screenWidth - measureLine(251) >> 1, top, 251);
				drawButtonPair(18, viewWidth - (18 + buttonLabelWidth), viewHeight - 18 - 9);
				break;
			}
			}
			// gfx is valid only during the paint call.
			gfx = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* rellena de negro los márgenes alrededor de la zona de juego */
	private static void drawLetterbox(Graphics graphics) {
		// The clip is reset to the whole view, since earlier drawing may have narrowed it. Only
		// the margins outside the viewport are painted black.
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0);
		if (marginX != 0) {
			// The side bars cover only the viewport height, while the top and bottom bars span the
			// full width.
			graphics.fillRect(0, marginY, marginX, viewportHeight);
			graphics.fillRect(marginX + viewportWidth, marginY, marginX,
				viewportHeight);
		}
		if (marginY != 0) {
			graphics.fillRect(0, 0, viewWidth, marginY);
			graphics.fillRect(0, marginY + viewportHeight, viewWidth, marginY);
		}
	}

	private static void exitState(boolean force) {
		if (gameState == 0 || gameState == 12 || gameState == 18
				|| gameState == 6 || gameState == 16 || gameState == 11
				|| gameState == 15) {
			// Only the listed states touch sound. Resuming restarts it only when optionEnabled is
			// set, and pausing always stops it.
			if (force) {
				if (optionEnabled) {
					requestSound(0);
				}
			} else {
				stopSound();
			}
		}
	}

	public static void togglePause(byte flag) {
		if (flag == 0) {
			if (gameState == 2) {
				// Opening the pause menu first sets gameState to 8, so prevState records the pause
				// menu and resuming lands there instead of in live play.
				openPauseMenu();
			}
			exitState(false);
			prevState = gameState;
			gameState = 1;
		} else {
			// With prevState at 1 there is no earlier state to go back to, so the call does
			// nothing.
			if (prevState == 1) {
				return;
			}
			needsRedraw = true;
			gameState = prevState;
			exitState(true);
		}
	}

	/* muestra los dos paneles del HUD */
	private static void showHud() {
		// Both offsets restart at the hidden position so the panels always slide in from off
		// screen.
		leftHudOffset = -10;
		showLeftHud(true);
		rightHudOffset = -10;
		showRightHud(true);
	}

	private static void showLeftHud(boolean timed) {
		leftHudSpeed = 4;
		leftHudTimer = 32;
		leftHudTimed = timed;
	}

	private static void hideLeftHud() {
		// While a timed display is running, hide requests are ignored.
		if (leftHudTimed) {
			return;
		}
		leftHudSpeed = -4;
	}

	private static void showRightHud(boolean timed) {
		rightHudSpeed = 4;
		rightHudTimer = 32;
		rightHudTimed = timed;
	}

	private static void hideRightHud() {
		if (rightHudTimed) {
			return;
		}
		rightHudSpeed = -4;
	}

	/* actualiza la posición de los paneles del HUD */
	private static void updateHud() {
		// The left panel moves 4 pixels per tick between -10 and 10, and -10 means hidden. Fully
		// sliding in takes 5 ticks.
		leftHudOffset += leftHudSpeed;
		if (leftHudOffset > 10) {
			leftHudOffset = 10;
		} else if (leftHudOffset < -10) {
			leftHudOffset = -10;
		}
		// A timed panel counts down 32 ticks and then slides back out on its own.
		if (leftHudTimed) {
			leftHudTimer--;
			if (leftHudTimer < 0) {
				leftHudSpeed = -4;
			}
		}
		rightHudOffset += rightHudSpeed;
		// The right panel can travel further than the left, up to 17.
		if (rightHudOffset > 17) {
			rightHudOffset = 17;
		} else if (rightHudOffset < -10) {
			rightHudOffset = -10;
		}
		if (rightHudTimed) {
			rightHudTimer--;
			if (rightHudTimer < 0) {
				rightHudSpeed = -4;
			}
		}
	}

	private static final void drawStatusBar(Graphics graphics) {
		// Everything below is drawn shifted by marginY, and the final translate must undo it
		// exactly.
		graphics.translate(0, marginY);
		if (leftHudOffset != -10) {
			int statusX = marginX + 2 + 9;
			int statusY = leftHudOffset - 10;
			setSpriteFrame((byte) 7, (byte) 0);
			drawSprite(statusX, statusY + 23, 7, 0);
			int barX = marginX + 4 + 19;
			// Energy is drawn on a 32 pixel bar against a maximum of 100.
			drawProgressBar(barX, statusY + 3, 32, energy, 100);
			// In camera mode 8 the lives text and the whole right panel are left out.
			if (cameraMode != 8) {
				drawTextAt(barX, leftHudOffset, 363);
				// lifeCount indexes digitGlyphs, so it must stay within that table.
				drawTextAt(barX + livesLabelWidth, leftHudOffset, digitGlyphs[lifeCount]);
			}
		}
		if (rightHudOffset != -10 && cameraMode != 8) {
			int rowY = rightHudOffset;
			int counterX = viewWidth - marginX - 21;
			drawHudFrame();
			drawCounter(1, kills, 0);
			drawCounter(0, 341, itemsLabelWidth);
			drawCounter(1, groupCount, counterOffset);
			drawItemRow(counterX - 4, rowY - 14, 2);
			setSpriteFrame((byte) 7, (byte) 0);
			drawSprite(counterX + 10, rowY, 6, 0);
		}
		graphics.translate(0, -marginY);
	}

	/* traduce la acción pulsada y las teclas mantenidas a direcciones y disparo */
	private static void readKeysState() {
		// All direction flags are cleared each tick, so they reflect only this tick's input.
		firePressed = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		// When up and down are both held, up wins. Left or right come from held keys only together
		// with up or down, which gives diagonals.
		if (keyHeld[0]) {
			upPressed = true;
		} else if (keyHeld[1]) {
			downPressed = true;
		}
		if (upPressed || downPressed) {
			if (keyHeld[2]) {
				leftPressed = true;
			} else if (keyHeld[3]) {
				rightPressed = true;
			}
		}
		// The pressed action adds to the held directions, and fire comes only from action 4.
		switch (actionId) {
		case 0:
			upPressed = true;
			return;
		case 1:
			downPressed = true;
			return;
		case 2:
			leftPressed = true;
			return;
		case 3:
			rightPressed = true;
			return;
		case 4:
			firePressed = true;
			return;
		case 5:
			leftPressed = true;
			upPressed = true;
			return;
		case 7:
			rightPressed = true;
			upPressed = true;
			return;
		case 11:
			leftPressed = true;
			downPressed = true;
			return;
		case 13:
			rightPressed = true;
			downPressed = true;
			return;
		default:
			return;
		}
	}

	private static void loadShortTable() {
		try {
			DataInputStream stream = new DataInputStream(openResource(2));
			// The format is a count byte followed by shorts. readByte is signed, so counts above
			// 127 come out negative.
			byte count = stream.readByte();
			shortTable = readShorts(count, stream);
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static void loadObjects() {
		try {
			DataInputStream stream = new DataInputStream(openResource(3));
			byte count = stream.readByte();
			objectData = new Object[count];
			// Each entry is a short length followed by that many shorts. A failed read leaves the
			// rest of the entries null.
			for (int i = 0; i < count; i++) {
				short length = stream.readShort();
				objectData[i] = readShorts(length, stream);
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static void allocateSlots() {
		slotKind = new byte[34];
		slotSprite = new byte[34];
		slotTrack = new byte[34];
		slotDirection = new byte[34];
		slotX = new int[34];
		slotY = new int[34];
		slotSpeedX = new int[34];
		slotSpeedY = new int[34];
		slotData = new Object[34];
		slotTimer = new int[34];
		slotCounter = new int[34];
		slotParamA = new int[34];
		slotParamB = new int[34];
		slotPhase = new byte[34];
		slotMode = new byte[34];
		slotShared = new int[34];
		slotExtra = new int[34];
		/* varios nombres comparten los mismos arrays */
		slotTarget = slotShared;
		slotOrigin = slotShared;
		slotDistance = slotExtra;
		slotAngle = slotShared;
		slotStep = slotExtra;
		slotCooldown = slotShared;
		slotHealth = slotShared;
		// The new slotKind array holds 0, not -1, so clearSlot does not return early. It marks
		// every slot free (-1), which findFreeSlot depends on.
		clearAllSlots();
	}

	private static void clearAllSlots() {
		for (int i = 0; i < 34; i++) {
			clearSlot(i);
		}
	}

	/**
	 * The search covers from inclusive to to exclusive and returns -1 when every slot in that
	 * range is taken.
	 */
	private static int findFreeSlot(int from, int to) {
		for (; from < to; from++) {
			if (slotKind[from] == -1) {
				return from;
			}
		}
		return -1;
	}

	/**
	 * Clearing a slot twice is harmless, because a free slot returns at once.
	 */
	private static void clearSlot(int slot) {
		if (slotKind[slot] == -1) {
			return;
		}
		// A sprite index of 0 or more is released, but a track index must be above 0. The slot is
		// marked free only after its resources are released.
		if (slotSprite[slot] >= 0) {
			releaseSprite(slotSprite[slot]);
		}
		if (slotTrack[slot] > 0) {
			releaseTrack(slotTrack[slot]);
		}
		slotKind[slot] = -1;
	}

	public static void updateActor(int slot, int offsetX, int offsetY) {
		// Unknown kinds do nothing. Kinds 16 and 17 share patrolPathC and differ only in the
		// fourth argument, as do kinds 13 and 22.
		switch (actorKinds[slot]) {
		case 1:
			updatePatrolActor(slot, offsetX, offsetY, 1, patrolPathA);
			return;
		case 2:
			updatePatrolActor(slot, offsetX, offsetY, 1, patrolPathB);
			return;
		case 3:
			updateSimpleActor(slot, offsetX, offsetY);
			return;
		case 4:
			updatePatternActor(slot, offsetX, offsetY, movePatternB);
			return;
		case 5:
			runActorScript(slot, offsetX, offsetY, scriptE);
			return;
		case 6:
			updatePatternActor(slot, offsetX, offsetY, movePatternC);
			return;
		case 7:
			updateComplexActor(slot, offsetX, offsetY);
			return;
		case 8:
			runActorScript(slot, offsetX, offsetY, scriptB);
			return;
		case 9:
			runActorScript(slot, offsetX, offsetY, scriptF);
			return;
		case 10:
			// In camera mode 8 this kind is hidden instead of running its script.
			if (cameraMode == 8) {
				setActorHidden(slot, true);
				return;
			}
			runActorScript(slot, offsetX, offsetY, scriptC);
			return;
		case 11:
			runActorScript(slot, offsetX, offsetY, scriptD);
			return;
		case 12:
			updatePatternActor(slot, offsetX, offsetY, movePatternA);
			return;
		case 13:
			updateModeActor(slot, offsetX, offsetY, 1);
			return;
		case 14:
			updatePatternActor(slot, offsetX, offsetY, movePatternD);
			return;
		case 15:
			runActorScript(slot, offsetX, offsetY, scriptA);
			return;
		case 16:
			updatePatrolActor(slot, offsetX, offsetY, 1, patrolPathC);
			return;
		case 17:
			updatePatrolActor(slot, offsetX, offsetY, 2, patrolPathC);
			return;
		case 18:
			updatePatrolActor(slot, offsetX, offsetY, 1, patrolPathD);
			return;
		case 19:
			runActorScript(slot, offsetX, offsetY, scriptH);
			return;
		case 20:
			runActorScript(slot, offsetX, offsetY, scriptI);
			return;
		case 21:
			runActorScript(slot, offsetX, offsetY, scriptG);
			return;
		case 22:
			updateModeActor(slot, offsetX, offsetY, 2);
			return;
		default:
			return;
		}
	}

}
