import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * The order of these names must match stepOffsets and spriteSetStates. All three have 11
     * entries and are read by the same index. The second entry of each config below also follows
     * this order, with 0 for prota through 9 for bola and -1 in emptyConfig25.
     */
    public static final String spriteSetNames[] = {
        "prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"
    };
    public static final byte spriteSetStates[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static GameHost host;
    private static Thread gameThread;
    public static boolean running;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * This starts true, so run waits 2 s before drawing the first frame.
     */
    private static boolean paused = true;
    private static int frameCounter;
    private static long startTime;
    private static long lastTickTime;
    private static long startTime2;
    private static Random random;

    public static byte actionId = 20;
    private static boolean keyPressed[];

    private static short entryKinds[];
    public static boolean blocked[];

    public static boolean inMenu;
    public static Graphics graphics;

    private static byte animPhase = -1;
    private static byte animFrame = -1;
    private static byte cursorY;
    private static byte animSpeed;
    public static byte sceneData[];

    public static final int animFrames[] = {
        0, 90, 24576, 24666, 8192, 16474, 16384, 8282
    };
    public static final int colorTable[] = {
        0, 5, 3, 6, 2, 7, 1, 4
    };
    private static int drawParams[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static Image backgroundImage;

    public static GameSprite sprites[];
    public static byte currentSprite = -1;
    public static byte currentFrame;
    public static boolean helpShown = true;

    /**
     * recordNames, resourceNames and frameDelays line up by index, with five entries each.
     */
    private static final String recordNames[] = {
        "/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin", "/s4.bin"
    };
    private static final String resourceNames[] = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    private static final int frameDelays[] = {
        500, 2000, 500, 500, 500
    };

    public static boolean soundEnabled;
    private static int currentTrack;
    private static long trackStartTime;
    private static long trackElapsed;
    private static byte trackStates[];
    public static boolean trackLoaded[];
    public static boolean trackLooping[];
    private static Player players[];

    public static RecordStore recordStore;
    public static byte saveData[];
    public static int saveSize;
    private static byte recordBuffer[];
    private static int recordOffsets[];
    private static final int directionOrder[] = { 0, 2, 1, 3 };

    public static byte levelData[];
    public static byte levelFlags[];
    public static short levelValues[];
    public static byte tileTypes[];
    public static byte tileAttributes[];
    public static byte tileColumns[];
    public static byte tileRows[];
    public static byte tileFrames[];
    public static byte tileLinks[];
    private static byte mapBuffer[];
    private static byte mapColumns[];
    private static byte mapRows[];
    private static int mapOffsets[];
    private static int mapWidth;
    private static int mapHeight;
    public static byte objectTypes[];
    public static byte objectStates[];
    public static byte objectFlags[];
    public static int objectX[];
    public static int objectY[];
    public static byte objectFrames[];
    public static byte objectDirections[];
    private static Image images[];
    private static Object imageData[];

    private static int menuW;
    private static int viewHeight;
    private static int centerX;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    private static int centerY;
    public static int targetY;
    private static int menuY;
    private static int startX;
    public static int heroX;
    public static int heroY;
    private static int endX;
    private static int endY;
    private static int gameState;
    private static boolean grounded;
    public static int score;
    public static int lives;
    private static int prevState;
    private static int animTimer;
    private static boolean cameraReset;
    private static Image bufferImage;
    private static Graphics bufferGraphics;

    private static int jumpSpeed;
    private static int hurtTimer;
    private static int speedScale;
    private static int itemCount;
    private static int attackTimer;
    private static boolean hurtFlash;
    private static int frameIndexA;
    private static int frameIndexB;

    private static boolean upPressed;
    private static boolean rightPressed;
    private static boolean leftPressed;
    private static boolean downHeld;

    private static int maxLives;
    private static int livesLeft;
    private static int healthPoints;
    private static int ammo;
    private static int jumpTimer;
    private static int deathCount;
    private static int bossHp;
    private static int bottomSrcY;
    private static int itemType4Count;
    private static int itemType3Count;
    private static int hurtCount;
    private static int shots;
    private static int rowIndex;
    private static int bottomDstY;
    private static int root;
    private static int cameraMode;
    private static int menuIndex;

    public static Object[] spriteFrames;
    public static int[] actorX;
    public static int[] actorY;
    public static byte[] actorTypes;
    public static byte[] actorStates;
    public static int[] actorFlags;
    private static Object[] actorAnims;
    private static Object[] actorPaths;
    private static Object[] actorData;
    public static boolean[] actorActive;
    private static byte[] actorBytes;
    public static int[] actorTimer;
    public static int[] actorMinX;
    private static byte[] actorLayers;
    public static int[] actorMaxX;
    private static byte[] actorDirections;
    public static byte[] actorHealth;

    /**
     * Each sprite set owns a .png, .bin, .flh triple in spriteSetNames order. The exception is
     * "f", which has only .png and .bin. For set 10, two past its .png entry is "mapa.png", not a
     * .flh file.
     */
    public static final String resourceFiles[] = {
        "textosa.tx", "anims.bin", "arcps.bin", "whipps.bin", "prota.png", "prota.bin", "prota.flh",
        "aguila.png", "aguila.bin", "aguila.flh", "chaman.png", "chaman.bin", "chaman.flh", "mono.png",
        "mono.bin", "mono.flh", "piranya.png", "piranya.bin", "piranya.flh", "planta.png", "planta.bin",
        "planta.flh", "serpiente.png", "serpiente.bin", "serpiente.flh", "objetos.png", "objetos.bin",
        "objetos.flh", "tuto.png", "tuto.bin", "tuto.flh", "bola.png", "bola.bin", "bola.flh", "f.png", "f.bin",
        "mapa.png", "selva.png", "logow4u.png", "logop2m.png", "logocom.png", "portada.png", "loading.png",
        "menu.png", "mano.png", "final.png", "fondo.png"
    };

    private static byte[] tileIds;
    private static short[] jumpCurve;
    private static short[] fallCurve;
    private static byte[] tileFlags;
    private static byte[] tileStates;
    private static byte[] tileVariants;
    private static boolean noClip[];

    private static final int digitGlyphs[] = { 343, 345, 347, 349, 351, 353, 355, 357, 359, 361 };
    private static int[] fnIdx;
    private static int[] actorMinY;
    private static int[] actorFlagsTwo;
    private static int[] slotTargets;
    private static int spriteRadius;
    private static int bottomSrcX;
    private static int speed;
    private static Graphics hudGraphics;

    private static int dialogChoice;
    private static int mapIndex;
    private static int cameraAngle;
    private static int menuScroll;
    private static int buttonState;
    private static int menuLayout;
    private static int arrowOffset;
    private static int labelX;
    private static int fallSpeed;
    private static int menuStep = 1;
    private static int hudAnchor;
    private static int hudX;
    private static int hudRow;
    private static int pendingFlag;
    private static int landingY;
    private static int animStep2;
    private static boolean cameraReset2;
    private static int direction;

    private static final int menuIconIds[] = { 261, 268, 275, 282, 289, 296, 303, 310, -1, 317 };
    private static int[] currentMenu;
    private static int state;
    private static Image titleImage;
    private static Image menuImage;
    private static Image cursorImage;
    private static int animStep;

    private static final int menuXPositions[] = { 486, 514, 535, 625, 683 };
    private static final int menuYPositions[] = { 512, 533, 623, 681, 809 };

    private static int bouncing;
    private static boolean needsRedraw;
    private static int firing;
    private static int mode;
    private static int bossPhase;
    private static int resetTimer;
    private static int idleTimer2;
    private static int attackTimer2;
    private static int waitCounter;
    private static int bossMode;
    private static int menuY2;
    private static int dialogId;
    private static int dialogArg;
    private static int dialogWidth;
    private static int mode2;
    private static int waitCounter2;
    private static int segX1;
    private static int segY1;
    private static int spawnTimer;
    private static int groupCount;
    private static int bossHp2;
    private static int shieldPoints;
    private static int spriteHits;
    private static int menuHold;
    private static int attackCount;
    private static int bonusPoints;
    private static int bonusTimer;
    private static int bonusMax;
    private static int endY2;
    private static int pendingSpawn;
    private static int hintIndex;
    private static int altPanelW;
    private static int altPanelH;
    private static int dangerMask;
    private static int jumpVel;

    private static int linePadding = 4;
    /**
     * This is fixed at 22 (18 + 4) when the class loads. Later changes to linePadding do not
     * change it.
     */
    private static final int lineHeight = 18 + linePadding;
    private static boolean showHud = true;
    private static short[] frameTimes;
    private static Object[] frameSets;

    private static final int mainMenuOptions[] = { 72, 22, 85, 28, 33, 38 };
    private static final int altMenuOptions[] = { 22, 85, 28, 33, 38 };
    private static final int optionsB[] = { 94, 101, 115, 85, 126 };
    private static final int optionsC[] = { 899, 908, 917, 926, 94 };
    private static int mainMenuCount = mainMenuOptions.length;
    private static int menuOffsetX;
    private static int[] menuItems;
    private static int hudY;
    private static int rightMargin;
    private static int hudAlt;
    public static boolean optionFlags[] = { false, false, false };

    private static byte cheatIndex;
    public static final byte cheatCode[] = { 2, 11, 7, 3, 7 };
    private static int hintX = -1;
    private static int backX = -1;
    private static int hitFrame;
    private static int idleCounter;
    private static boolean titleShown;

    private static final byte digitValues[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * MAX_STATES is 11 (1 + 10 digits), which puts the load steps at 12, 13 and 14. Changing the
     * length of digitValues shifts all four.
     */
    private static final int MAX_STATES = 1 + digitValues.length;
    private static final int loadStepTwo = MAX_STATES + 1;
    private static final int loadStepThree = loadStepTwo + 1;
    private static final int loadStepLast = loadStepThree + 1;

    private static int menuLast;
    private static int endX2;
    private static boolean dialogHasMore;
    private static boolean fireHeld;

    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int scrollStep;
    private static int pageIndex;
    private static int pageCount;
    private static boolean redrawHud;
    private static boolean redrawMap;
    private static boolean redrawMenu;
    private static boolean redrawDialog;
    private static boolean redrawAll;

    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static byte[] enemyDirs;
    private static byte[] enemyFrames;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static int[] enemyMinX;
    private static int[] enemyMaxX;
    private static int[] enemyTimer;
    private static int[] enemyHealth;
    private static byte[] bulletTypes;
    private static byte[] bulletStates;
    private static Object[] objectSlots;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeedX;
    private static int[] bulletSpeedY;
    private static int[] bulletTimer;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int particleCount;
    private static int[] particleTimer;
    private static int[] particleFrame;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimer;

    private static int bossX;
    private static int bossY;
    private static int bossSpeedX;
    private static int bossSpeedY;
    private static int bossFrame;
    private static int bossTimer;
    private static int bossState;
    private static int bossHits;
    private static int bossAttack;
    private static int bossWait;
    private static int bossTargetX;
    private static int bossTargetY;
    private static int bossMinX;
    private static int bossMaxX;
    private static int bossMinY;
    private static int bossMaxY;
    private static boolean bossVisible;

    private static short[] saveHeader = { 3, 206, -31706, 0, 0, 0 };
    private static int saveIndex;
    private static boolean saveDirty;

    private static int ropeX;
    private static int ropeY;
    private static int ropeSpeed = 128;
    private static int ropeAngle;
    private static int ropeLength;
    private static int ropeTimer;
    private static int ropeDir;
    private static int ropeAnchorX;
    private static int ropeAnchorY;
    private static int ropeFrame;
    private static int climbX;
    private static int climbY;
    private static int climbTimer;
    private static int climbFrame;
    private static int swimX;
    private static int swimY;
    private static int swimTimer;
    private static int swimFrame;
    private static int carryX;
    private static int carryY;
    private static int carryType;
    private static int carryTimer;
    private static int throwX;
    private static int throwY;
    private static int throwSpeed = 16;
    private static int throwTimer;

    private static final int throwOffsetsX[] = { 0, 0, 0, 24, 0, 4 };
    private static int throwOffsetsY[] = { 0, 5, 0, 40, 5, 5 };
    private static int activeConfig;

    /**
     * Each config starts with the number in its name. The arrays come in four lengths: 13, 16, 17
     * and 22 entries. Code that reads past index 12 has to know which layout it was given.
     */
    private static final int protaConfig0[] = { 0, 0, 4, 1, -32, 32, -192, 0, 0, 0, 0, 0, 4 };
    private static final int emptyConfig25[] = { 25, -1, -1, -1, 0, 0, 0, 0, 28, 0, 0, 0, 0 };
    private static final int objectConfig20[] = { 20, 7, -1, 1, -32, 64, -64, 32, 22, 0, 12, 1, 2 };
    private static final int ballConfig23[] = { 23, 9, 170, 0, -128, 128, -256, 0, 26, 9, 13, 1, 3 };
    private static final int piranhaConfig7[] = { 7, 4, 87, 0, -32, 32, -32, 0, 12, 1, 10, 1, 6 };
    private static final int plantConfig6[] = { 6, 5, 213, 2, -56, 56, -128, 0, 13, 3, 13, 1, 0, 195, 188, 1 };
    private static final int plantConfig24[] = { 24, 5, 243, 2, -160, -64, -96, 0, 13, 3, 13, 1, 0, 180, 173, 0 };
    private static final int objectConfig11[] = { 11, 7, -1, 7, -32, 32, -64, 0, 22, 4, 0, 1, 0 };
    private static final int objectConfig12[] = { 12, 7, -1, 8, -32, 32, -64, 0, 22, 5, 0, 1, 0 };
    private static final int objectConfig13[] = { 13, 7, -1, 6, -32, 32, -64, 0, 22, 6, 0, 1, 0 };
    private static final int objectConfig14[] = { 14, 7, -1, 9, -32, 32, -384, 0, 22, 7, 0, 1, 0 };
    private static final int objectConfig15[] = { 15, 7, -1, 9, -16, 16, -192, 0, 22, 8, 0, 1, 0 };
    private static final int tutorialConfig21High[] = { 21, 8, 97, 1, -32, 32, -64, 0, 22, 0, 0, 1, 0 };
    private static final int tutorialConfig21Mid[] = { 21, 8, 65, 1, -32, 32, -64, 0, 22, 0, 0, 1, 0 };
    private static final int tutorialConfig21Low[] = { 21, 8, 47, 1, -32, 32, -64, 0, 22, 0, 0, 1, 0 };
    private static final int objectConfig22[] = { 22, 7, 145, 1, 0, 0, 0, 0, 25, 0, 0, 1, 3 };
    private static final int eagleConfig4[] = { 4, 1, 183, 1, -64, 64, -64, 16, 20, 1, 11, 1, 3, 2, 16, 0, 1 };
    private static final int snakeConfig3[] = { 3, 6, 17, 1, -32, 32, -64, 0, 20, 1, 11, 1, 3, 2, 16, 0, 1 };
    /**
     * -ropeSpeed and ropeSpeed are read once, when the class loads, and give -128 and 128.
     * Changing ropeSpeed later leaves this config and the next one as they are.
     */
    private static final int objectConfig10[] = { 10, 7, -1, 0, -ropeSpeed, ropeSpeed, 0, 0, 20, 0, 0, 1, 3, 0, 16, 0, 0 };
    private static final int objectConfig10Alt[] = { 10, 7, -1, 0, -ropeSpeed, ropeSpeed, 0, 0, 20, 0, 0, 1, 3, 0, 16, 1, 0 };
    private static final int monkeyConfig8[] = { 8, 3, 133, 0, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 0, -1 };
    private static final int shamanConfig9[] = { 9, 2, 68, 1, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 1, -1 };
    private static final int objectConfig18[] = { 18, 7, -1, 4, -16, 16, -16, 16, 19, 2, 0, 1, 3, 64, 1, -1 };
    private static final int objectConfig19[] = { 19, 7, -1, 5, -16, 16, -16, 16, 19, 2, 0, 1, 3, 64, 2, -1 };
    /**
     * Every config grouped here has the same 16-entry layout.
     */
    private static final Object smallEnemyConfigs[] = { monkeyConfig8, shamanConfig9, objectConfig18, objectConfig19 };
    private static final int shamanConfig2[] = { 2, 2, 1, 1, -64, 64, -128, 0, 17, 1, 14, 1, 3, 89, 1, 2, 140, 96, 1, -1, 1, 2 };
    private static final int monkeyConfig1[] = { 1, 3, 42, 2, -64, 64, -128, 0, 17, 1, 14, 1, 3, 226, 1, 2, 100, 128, 0, -1, 1, 1 };
    private static final int objectConfig16[] = { 16, 7, -1, 2, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 32, 108, 2, -1, 0, 0 };
    private static final int objectConfig17[] = { 17, 7, -1, 3, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 0, 184, 3, -1, 0, 0 };

    // Index of each sprite set's ".png" entry in resourceFiles
    public static final int stepOffsets[] = { 4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34 };

    static {
        byte unusedStates[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int unusedAngles[] = { 0, 270, 180, 90, 8192, 8282, 16384, 16474 };
        (new String[1])[0] = "/selva.png";
    }

    public GameScreen(GameHost gameHost) {
        // Passing false keeps key events coming, so keyPressed and keyReleased are still called.
        super(false);
        this.setFullScreenMode(true);
        host = gameHost;
        this.updateViewport();
        openRecordStore();
        // 20 pressed flags cover slots 0-19, and mapKey uses 20 for "no slot". entryKinds and
        // blocked cover only slots 0-14.
        GameScreen.keyPressed = new boolean[20];
        GameScreen.entryKinds = new short[15];
        GameScreen.blocked = new boolean[15];
        random = new Random(System.currentTimeMillis());
        initSprites();
        initSound();
        GameScreen.startNewGame();
        // This is set just before the thread starts, so the 2 s paused wait in run begins after
        // setup is done.
        GameScreen.startTime = System.currentTimeMillis();
        System.gc();
        // The thread is started last, so run sees every array and the sprites and sound fully set
        // up.
        GameScreen.gameThread = new Thread(this);
        if (GameScreen.gameThread != null) {
            GameScreen.running = true;
            GameScreen.gameThread.start();
        }
    }

    /**
     * This is called on every paused tick, so a size change is picked up before the next frame is
     * drawn.
     */
    public final void updateViewport() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * This clears all 20 pressed flags, plus blocked and entryKinds for slots 0-13. Keys held when
     * the canvas was hidden then do not read as held afterwards.
     */
    public final void hideNotify() {
        setPaused((byte) 0);
        for (int i = 0; i < 20; ++i) {
            keyPressed[i] = false;
            if (i < 14) {
                entryKinds[i] = (short) 0;
                blocked[i] = false;
            }
        }
    }

    public final void showNotify() {
        setPaused((byte) 1);
    }

    public final void run() {
        while (running) {
            if (paused) {
                updateViewport();
                // startTime is also restarted every second by the frame counter below. This wait
                // is therefore measured from whenever startTime was last set, not from when paused
                // became true.
                if (System.currentTimeMillis() > startTime + 2000L) {
                    paused = false;
                }
                // Nothing sleeps here. While paused, the loop spins and keeps re-reading the
                // screen size.
                continue;
            }
            this.renderFrame();
            // getGraphics draws into the GameCanvas off-screen buffer, and nothing shows on screen
            // until flushGraphics copies it.
            flushGraphics();
            // frameCounter counts the frames drawn since startTime. Restarting the window each
            // second makes it a frames-per-second count.
            if (System.currentTimeMillis() - startTime > 1000L) {
                startTime = System.currentTimeMillis();
                frameCounter = 0;
            } else {
                ++frameCounter;
            }
            // Keep each frame at least 125 ms long
            lastTickTime = System.currentTimeMillis() - startTime2;
            // startTime2 is taken after the sleep, so the measured time covers the last update,
            // paint and flush. For example, 40 ms of work is followed by an 85 ms sleep, which
            // caps the loop at 8 frames per second. On the first frame startTime2 is still 0, so
            // there is no sleep.
            if (lastTickTime < 125L) {
                try {
                    Thread.sleep(125L - lastTickTime);
                } catch (InterruptedException _ex) {
                }
            }
            startTime2 = System.currentTimeMillis();
        }
        // This runs only after running turns false and the current frame has finished.
        host.exitGame();
    }

    private static final void updateState() {
        updateKeys();
        resetDialogs();
        updateSoundTimer();
    }

    private final void renderFrame() {
        // graphics is set only for the length of one paint and then cleared. A non-null value
        // makes this call skip the frame.
        if (graphics == null) {
            // Input, dialogs and the sound timer are updated before painting, so the frame shows
            // this tick's state.
            updateState();
            graphics = getGraphics();
            // The clip is set from the size last read by updateViewport.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintWorld(GameScreen.graphics);
            graphics = null;
        }
    }

    /**
     * This closes the record store and releases every sound player.
     */
    public static final void resetState() {
        closeRecordStore();
        releaseAllSounds();
    }

    public final void keyPressed(int keyCode) {
        int key;
        if ((key = mapKey(keyCode)) != 20) {
            keyPressed[key] = true;
        }
        // Slot 20 is already skipped above. Slots 15-18 only set the pressed flag, because blocked
        // covers 0-14.
        if (key <= 14) {
            blocked[key] = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int key;
        if ((key = mapKey(keyCode)) != 20) {
            keyPressed[key] = false;
        }
        if (key <= 14) {
            blocked[key] = false;
            // Releasing a slot 0-14 also clears its entry value. After that, getKeyState falls
            // back to the pressed flag and reads 0.
            entryKinds[key] = 0;
        }
    }

    // Maps a key code to an input slot; 20 means the key has no slot
    private final int mapKey(int keyCode) {
        // The codes 21, 22, -21 and -22 are checked before getGameAction. They reach slots 17 and
        // 18 whatever game action the device gives them.
        if (keyCode == 21) {
            return 17;
        } else if (keyCode == 22) {
            return 18;
        } else if (keyCode == -21) {
            return 17;
        } else if (keyCode == -22) {
            return 18;
        } else {
            // Game actions take precedence over the digit table: UP gives 0, DOWN 1, LEFT 2, RIGHT
            // 3 and FIRE 4. Digits 2, 8, 4, 6 and 5 give the same slots, so either path ends in
            // one slot per direction.
            switch (this.getGameAction(keyCode)) {
                case 1:
                    return 0;
                case 2:
                    return 2;
                case 5:
                    return 3;
                case 6:
                    return 1;
                case 8:
                    return 4;
                default:
                    // These codes are the characters '#', '*' and '0'-'9'. Slots 6, 8, 9, 10, 12
                    // and 19 are never returned.
                    switch (keyCode) {
                        case 35:
                            return 16;
                        case 42:
                            return 15;
                        case 48:
                            return 14;
                        case 49:
                            return 5;
                        case 50:
                            return 0;
                        case 51:
                            return 7;
                        case 52:
                            return 2;
                        case 53:
                            return 4;
                        case 54:
                            return 3;
                        case 55:
                            return 11;
                        case 56:
                            return 1;
                        case 57:
                            return 13;
                        default:
                            return 20;
                    }
            }
        }
    }

    /**
     * Any key at 20 or above reads 0. While a slot 0-14 is held, it returns that slot's entryKinds
     * value instead of 1. Other slots give 1 while pressed.
     */
    public static final int getKeyState(int key) {
        if (key >= 20) {
            return 0;
        } else if (key <= 14 && GameScreen.blocked[key]) {
            return GameScreen.entryKinds[key];
        } else {
            return GameScreen.keyPressed[key] ? 1 : 0;
        }
    }

    /**
     * Turning input off clears blocked and entryKinds for all 15 slots and resets actionId to 20.
     * The pressed flags are left as they are.
     */
    public static final void setInputEnabled(boolean enabled) {
        inMenu = enabled;
        if (!GameScreen.inMenu) {
            for (int i = 0; i <= 14; ++i) {
                GameScreen.blocked[i] = false;
                GameScreen.entryKinds[i] = (short) 0;
                GameScreen.actionId = 20;
            }
        }
    }
}
