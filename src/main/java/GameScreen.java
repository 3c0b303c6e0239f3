/*
 * Runs the whole game on one canvas and one thread. run() paces frames to at least 125 ms, and in
 * each frame renderFrame calls updateKeys, tick and updateSoundTimer before paintScreen draws
 * whatever gameState selects. Key events fill the pressed and held slot arrays; updateKeys reduces
 * them to one actionId, and readKeysState turns that into direction and fire flags for the menus
 * and the player's actorMode handlers. A level is built from a tile map file with layers, spawn
 * cells and path polygons, and from sprite sheets with part and pose tables. Actors live in 34
 * parallel slot arrays, while their sprites and the whip and rope shapes sit in an order-sorted
 * draw queue that paintWorld draws over a back buffer that wraps around. Progress lives in a 22
 * byte record store entry, read at startup and written when a level is finished.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that keeps all of its state in static fields. It covers save data, resource loading,
 * a sprite and slot draw queue, and a tile map drawn through a back buffer that wraps around.
 *
 * Game canvas whose state is entirely static. Entities live in 34 parallel arrays indexed by slot,
 * where slot 0 is the player and an actorKind of -1 marks a free slot. Map positions use 64 units
 * per tile, so x >> 6 gives the column.
 */
public class GameScreen extends GameCanvas implements Runnable {

    /**
     * The order of these names must match spriteFileIndex and spriteSetStates. All three have 11
     * entries and are read by the same index. The second entry of each config below also follows
     * this order, with 0 for prota through 9 for bola and -1 in emptyConfig25.
     */
    public static final String spriteSetNames[] = {
        "prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"
    };
    public static final byte spriteSetStates[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Receives exitGame once run() leaves its loop. The constructor sets it and nothing else
     * replaces it.
     */
    private static GameHost host;
    private static Thread gameThread;
    /**
     * Cleared by the quit entry in selectMenuItem. run() finishes the frame in progress, drops out
     * of its loop and hands control back to the host.
     */
    public static boolean running;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Starts true, so for the first 2 seconds after startTime run() only polls the screen size and
     * paints nothing. Only run() writes this field, and it only sets it to false.
     */
    private static boolean paused = true;
    /**
     * Frames drawn in the current one second window. run() resets it whenever more than 1000 ms
     * have passed since startTime, so startTime serves both the start delay and this window.
     */
    private static int frameCounter;
    private static long startTime;
    private static long frameWorkTime;
    private static long frameStartTime;
    private static Random random;

    /**
     * The one input slot picked by updateKeys for the current tick, from 0 to 19, or KEY_NONE when
     * nothing is pressed or held. tick, the menus, canAct and checkCheatCode all read this single
     * value.
     */
    public static byte actionId = GameScreen.KEY_NONE;
    /**
     * Set by keyPressed and cleared either by keyReleased or when updateKeys consumes the press. A
     * tap that is pressed and released between two ticks is therefore still seen once.
     */
    private static boolean pressedKeys[];

    /**
     * Number of ticks each slot from 0 to 14 has been held. updateKeys counts it while
     * trackHeldKeys is set, and getKeyState returns it, so a value of 1 marks the first tick of a
     * hold.
     */
    private static short keyHoldTicks[];
    public static boolean keyHeld[];

    /**
     * True during play and false in menus; openMenu and setKeyHoldTracking switch it. While false,
     * updateKeys clears keyHeld every tick, so only fresh presses reach actionId.
     */
    public static boolean trackHeldKeys;
    public static Graphics graphics;

    /**
     * Sprite that selectTextFont displaced and restoreSavedSprite puts back, or -1 when the font
     * was already current and nothing needs restoring.
     */
    private static byte savedSprite = -1;
    private static byte savedFrame = -1;
    private static byte fontSprite;
    private static byte fontVariant;
    public static byte textData[];

    /**
     * Each code keeps a rotation of 0 or 90 in its low nine bits, plus bit 0x2000 for a horizontal
     * flip and 0x4000 for a vertical flip. The eight entries cover every rotate and flip
     * combination. regionTransforms holds the matching MIDP Sprite transform constant at the same
     * index, and drawPart and drawPartList hand that constant to drawRegion.
     */
    public static final int transformCodes[] = {
        0, 90, 24576, 24666, 8192, 16474, 16384, 8282
    };
    public static final int regionTransforms[] = {
        0, 5, 3, 6, 2, 7, 1, 4
    };
    /**
     * Scratch record shared by drawPart, drawPartList, applyTransform and drawSpriteFrame. [0] and
     * [1] are the target x and y, [2] and [3] the source x and y in the sheet, [4] and [5] the
     * region width and height, [6] and [7] the anchor offsets subtracted from the target, and [8]
     * the transform.
     */
    private static int drawParams[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Serves two uses. loadCurrentImage stores the current sprite frame here and drawSpriteFrame
     * sets it back to null after each draw. Splash, menu and loading states store a full-screen
     * picture here, which drawBackground draws centred.
     */
    private static Image backgroundImage;

    /**
     * One entry per spriteNames name, created empty by initSprites. loadSprite and loadPoses fill
     * the tables, and unloadSprite and unloadPoses free them.
     */
    public static GameSprite sprites[];
    /**
     * Sprite used by drawSequence, drawPart, drawPose and getFrameWidth, chosen by setSpriteFrame;
     * -1 means none. unloadSprite resets it when the current sprite is freed.
     */
    public static byte currentSprite = -1;
    public static byte currentFrame;
    public static boolean soundEnabled = true;

    /**
     * soundFiles, soundContentTypes and soundDurations line up by index, with five entries each.
     */
    private static final String soundFiles[] = {
        "/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin", "/s4.bin"
    };
    private static final String soundContentTypes[] = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    private static final int soundDurations[] = {
        500, 2000, 500, 500, 500
    };

    private static int currentTrack;
    private static long trackStartTime;
    private static long trackElapsed;
    private static byte trackStates[];
    public static boolean trackLoaded[];
    public static boolean trackLooping[];
    private static Player players[];

    /**
     * Opened by openSaveData. It is left null when opening fails, and then the write and read
     * helpers fail and swallow their exceptions.
     */
    public static RecordStore recordStore;
    /**
     * 22 byte progress record. [0] is -1 when there is no save and 1 after saveProgress. [1] holds
     * the current level, [2] the highest level, [3] lives, [4] continueLevel plus 1 (0 for none)
     * and [5] the best survival wave. From offset 6 come the found and total item counts of levels
     * 0 to 7, two bytes per level.
     */
    public static byte saveData[];
    public static int saveSize;
    private static byte recordBuffer[];
    private static int recordOffsets[];
    /**
     * Indexed by the top two bits of a tile's tileDefFlags entry in drawLayer. The values are MIDP
     * Sprite transforms: none, mirror, mirror rotated 180 and rotated 180, so a tile can be drawn
     * plain, mirrored or flipped.
     */
    private static final int flipTransforms[] = { 0, 2, 1, 3 };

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
    /**
     * Byte offset in tmap.bin of each map's data, parallel to mapIds. loadMap skips forward to the
     * entry whose id matches.
     */
    private static int mapOffsets[];
    /**
     * Map size in tiles, 16 times mapCols and mapRows. getLayerTile indexes a layer's bytes as row
     * * mapWidth + col.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static byte cellTypes[];
    public static byte objectStates[];
    public static byte objectFlags[];
    public static int objectX[];
    public static int objectY[];
    public static byte objectFrames[];
    public static byte objectDirections[];
    /**
     * Tile sheet images, loaded from resourceFiles entry 37 + index by ensureImageLoaded. Bits 8
     * to 15 of a tileRegions entry choose the sheet here.
     */
    private static Image images[];
    private static Object imageData[];

    /**
     * Screen size captured once in tick state 3. Menu layout, the letterbox and the viewport size
     * use these values, not later changes to screenWidth.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int centerX;
    public static int cameraX;
    public static int cameraY;
    public static int swingPivotX;
    private static int centerY;
    public static int swingPivotY;
    private static int menuY;
    private static int startX;
    public static int viewOriginY;
    /**
     * Distance in tiles, on each axis, within which spawnNearbyCells dispatches cells and
     * activatePolygons switches polygons on. setVisibleRange sets it.
     */
    public static int dispatchRange;
    private static int endX;
    private static int endY;
    /**
     * State machine read by tick and paintScreen: 0 main menu, 1 hidden, 2 play, 3 to 7 the
     * startup screens, 8 pause menu, 10 and then 9 loading, 11 level select, 12 and 18 text
     * screens, 13 extra menu, 14 level end, 15 story pages, 17 overwrite confirmation.
     */
    private static int gameState;
    private static boolean grounded;
    public static int score;
    public static int lives;
    /**
     * togglePause stores here the state to return to when the canvas shows again. The initial 1
     * means a showNotify with no earlier hideNotify leaves gameState alone.
     */
    private static int prevState = 1;
    private static int animTimer;
    /**
     * Set by loadMap. On the next paint scrollCamera redraws the whole back buffer instead of only
     * the strips the camera crossed, then clears the flag.
     */
    private static boolean cameraReset;
    private static Image bufferImage;
    private static Graphics bufferGraphics;

    private static int jumpSpeed;
    private static int hurtTimer;
    /**
     * Size of one 16-tile map block in view pixels, tileSize shifted left by 4. World width on
     * screen is blockSize * mapCols, which updateCamera and the fall-off-the-map checks use.
     */
    private static int blockSize;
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
    private static int menuIndex;

    /**
     * Whip paths read from resource 3. startWhip and updateAirborne add shape 0, and
     * updateWhipShape later swaps in the path for the current animation phase.
     */
    public static Object[] whipShapes;
    /**
     * Actor positions in world units of 64 per tile. x is the horizontal centre and y the bottom
     * of the actor, as spawnOnTile shows by placing actors at col * 64 + 32 and row * 64 + 63.
     */
    public static int[] actorX;
    public static int[] actorY;
    public static byte[] actorTypes;
    public static byte[] shapeLayers;
    private static Object[] actorAnims;
    private static Object[] actorPaths;
    private static Object[] actorData;
    public static boolean[] actorActive;
    private static byte[] actorBytes;
    public static int[] actorTimer;
    public static int[] actorMinX;
    private static byte[] actorLayers;
    public static int[] actorMaxX;
    public static byte[] actorHealth;

    /**
     * openResource, loadResource and loadImage take an index into this table and prefix it with a
     * slash. From entry 4 the files come in groups per sprite set, with spriteFileIndex pointing
     * at each group's image. Tile sheet i is entry 37 + i.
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
	/**
	 * (y, x) offset pairs traced by the swing in updateSwing.
	 */
    private static short[] swingCurve;
    private static short[] fallCurve;
    private static byte[] tileFlags;
    private static byte[] tileStates;
    private static byte[] tileVariants;
    private static boolean noClip[];

    /**
     * Offsets into textData where the glyph run for each digit from 0 to 9 starts. measureDigits
     * measures them and drawNumber draws numbers from them digit by digit.
     */
    private static final int digitGlyphs[] = { 343, 345, 347, 349, 351, 353, 355, 357, 359, 361 };
    private static int[] actorCell;
    private static int[] actorMinY;
    private static int[] actorMaxY;
    private static int[] slotTargets;
    /**
     * Margin in view pixels around the map view inside which drawSpriteInstance still draws a
     * sprite. setSpriteRadius stores it already scaled.
     */
    private static int spriteRadius;
    private static int bottomSrcX;
    private static int speed;
    private static Graphics hudGraphics;

    private static int dialogChoice;
    private static int highestLevel;
    private static int pageIndex;
    private static int buttonState;
    private static int menuLayout;
    private static int arrowOffset;
    private static int labelX;
    private static int pressKeyTextX;
    /**
     * Level number used for loading, special cases and saving. Level 3 adds the ball and level 8
     * is the survival level, whose items and lives are not shown.
     */
    private static int currentLevel = 1;
    private static int hudAnchor;
    private static int gameOverTextX;
    private static int hudRow;
    private static int itemTotalWidth;
    private static int landingY;
    private static int animStep2;
    private static boolean cameraReset2;
    private static int direction;

    /**
     * Text offsets of the level names by level index. Entry 8 is -1, so drawLevelSelect and
     * computeMenuLayout use entry 9 for that index.
     */
    private static final int levelNameTexts[] = { 261, 268, 275, 282, 289, 296, 303, 310, -1, 317 };
    private static int[] currentMenu;
    private static int state;
    private static Image titleImage;
    private static Image menuImage;
    /**
     * Holds the menu cursor and the scroll arrows. drawCursor clips to its left 16 by 13 pixels,
     * and drawScrollArrow clips an 11 by 7 area to the right of the cursor: the up arrow at the
     * top, the down arrow 6 pixels lower.
     */
    private static Image cursorImage;
    /**
     * 0 while playing. updateLifeLost sets 1 (respawn at the checkpoint) or 2 (restart after game
     * over), and finishLevel sets 3 (level complete). tick acts on it after the actors have run.
     */
    private static int levelOutcome;

    /**
     * Text ranges of the story pages, read pairwise by pageIndex in tick state 15.
     */
    private static final int storyPageStarts[] = { 486, 514, 535, 625, 683 };
    private static final int storyPageEnds[] = { 512, 533, 623, 681, 809 };

    private static int bouncing;
    private static boolean needsRedraw;
    private static int firing;
    private static int mode;
    private static int resetTimer;
    private static int idleTimer2;
    private static int attackTimer2;
    private static int health;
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
    private static int itemTotal;
    private static int bossHp2;
    private static int shieldPoints;
    private static int spriteHits;
    private static int storyStage;
    private static int attackCount;
    private static int bonusPoints;
    private static int bonusTimer;
    private static int bonusMax;
    private static int endY2;
    private static int cameraFollow;
    private static int hintIndex;
    private static int altPanelW;
    private static int altPanelH;
    private static int dangerMask;
    private static int jumpVel;

    /**
     * lineHeight reads this when the class loads, so each text row is 22 pixels: 18 for the glyphs
     * and 4 of spacing.
     */
    private static int linePadding = 4;
    private static final int lineHeight = 18 + linePadding;
    private static boolean showHud = true;
    private static short[] frameTimes;
    private static Object[] frameSets;

    /**
     * The values are text offsets, and selectMenuItem switches on the same values, so each entry
     * is both a label and an action id. 85 is the sound toggle and 899 an option flag.
     */
    private static final int mainMenuOptions[] = { 72, 22, 85, 28, 33, 38 };
    private static final int noSaveMenuOptions[] = { 22, 85, 28, 33, 38 };
    private static final int pauseMenuOptions[] = { 94, 101, 115, 85, 126 };
    private static final int extraMenuOptions[] = { 899, 908, 917, 926, 94 };
    /**
     * Number of rows drawMenu shows at once for the main menu. Set to the full length, it shows
     * every item.
     */
    private static int mainMenuCount = mainMenuOptions.length;
    private static int menuOffsetX;
    private static int[] menuItems;
    private static int hudY;
    private static int rightMargin;
    private static int itemsLabelWidth;
    /**
     * [0] makes the player ignore contacts and keep health and lives, [2] enables the extra menu
     * on slot 15 during play. selectMenuItem toggles the entry whose index equals the chosen row.
     */
    public static boolean optionFlags[] = { false, false, false };

    private static byte cheatIndex;
    /**
     * Input slots to enter in order. checkCheatCode compares each tick's actionId with the entry
     * at cheatProgress.
     */
    public static final byte cheatCode[] = { 2, 11, 7, 3, 7 };
    private static int hintX = -1;
    private static int backX = -1;
    private static int hitFrame;
    private static int idleCounter;
    private static boolean titleShown;

    /**
     * Sprite ids that loading steps 1 to 10 load with their poses, and that unloadLevelSprites
     * frees when leaving a level.
     */
    private static final byte levelSpriteSets[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * loadStepSounds is 11 (1 + 10 digits), which puts the load steps at 12, 13 and 14. Changing the
     * length of levelSpriteSets shifts all four.
     */
    private static final int loadStepSounds = 1 + levelSpriteSets.length;
    private static final int loadStepMap = loadStepSounds + 1;
    private static final int loadStepLevel = loadStepMap + 1;
    private static final int loadStepLast = loadStepLevel + 1;

    private static int menuLast;
    private static int endX2;
    private static boolean dialogHasMore;
    private static boolean fireHeld;

    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int scrollStep;
    private static int pageCount;
    private static boolean redrawHud;
    private static boolean redrawMap;
    private static boolean redrawMenu;
    private static boolean redrawDialog;
    private static boolean redrawAll;

    private static byte[] cellStates;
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
    /**
     * Horizontal reach of a platform: findPlatformBelow and followTrack board the player within
     * this distance of a platform's x, and fallIfUnsupported drops the player past it.
     */
    private static int platformHalfWidth = 128;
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
     * Config layout is listed at spawnEntity. This one is the player: kind 0, sprite 0, idle
     * animation 4 at delay 1, a box from -32 to 32 wide and -192 to 0 high, mode 0, a slot search
     * starting at 0 so it takes slot 0, and draw order 4.
     */
    private static final int protaConfig0[] = { 0, 0, 4, 1, -32, 32, -192, 0, 0, 0, 0, 0, 4 };
    /**
     * The survival spawner. It has no sprite and no box and starts in mode 28, which runs
     * updateSurvival each tick.
     */
    private static final int emptyConfig25[] = { 25, -1, -1, -1, 0, 0, 0, 0, 28, 0, 0, 0, 0 };
    private static final int objectConfig20[] = { 20, 7, -1, 1, -32, 64, -64, 32, 22, 0, 12, 1, 2 };
    /**
     * The level 3 ball. It starts falling in mode 26, touches as a hazard (touch 9), and as
     * blockingActor limits how far right the player may move.
     */
    private static final int ballConfig23[] = { 23, 9, 170, 0, -128, 128, -256, 0, 26, 9, 13, 1, 3 };
    private static final int piranhaConfig7[] = { 7, 4, 87, 0, -32, 32, -32, 0, 12, 1, 10, 1, 6 };
    /**
     * Entries after [12]: [13] is the animation played when the player comes near, [14] the grab
     * animation used by grabbedByEnemy, and [15] set to 1 keeps the plant turned toward the
     * player.
     */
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
    /**
     * Path follower. [13] set to 2 faces along the track heading, [14] 16 gives 17 units per
     * update, [15] 0 keeps it moving at path ends and starts it at once, [16] 1 removes it when
     * its track stops.
     */
    private static final int eagleConfig4[] = { 4, 1, 183, 1, -64, 64, -64, 16, 20, 1, 11, 1, 3, 2, 16, 0, 1 };
    private static final int snakeConfig3[] = { 3, 6, 17, 1, -32, 32, -64, 0, 20, 1, 11, 1, 3, 2, 16, 0, 1 };
    /**
     * -platformHalfWidth and platformHalfWidth are read once, when the class loads, and give -128 and 128.
     * Changing platformHalfWidth later leaves this config and the next one as they are.
     */
    private static final int objectConfig10[] = { 10, 7, -1, 0, -platformHalfWidth, platformHalfWidth, 0, 0, 20, 0, 0, 1, 3, 0, 16, 0, 0 };
    private static final int objectConfig10Alt[] = { 10, 7, -1, 0, -platformHalfWidth, platformHalfWidth, 0, 0, 20, 0, 0, 1, 3, 0, 16, 1, 0 };
    /**
     * Shot configs, used through smallEnemyConfigs. [13] is the step length per tick, [14] the aim
     * (0 at the player, 1 horizontal, 2 straight up), and [15] the sound requested when the shot
     * hits a wall tile.
     */
    private static final int monkeyConfig8[] = { 8, 3, 133, 0, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 0, -1 };
    private static final int shamanConfig9[] = { 9, 2, 68, 1, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 1, -1 };
    private static final int objectConfig18[] = { 18, 7, -1, 4, -16, 16, -16, 16, 19, 2, 0, 1, 3, 64, 1, -1 };
    private static final int objectConfig19[] = { 19, 7, -1, 5, -16, 16, -16, 16, 19, 2, 0, 1, 3, 64, 2, -1 };
    /**
     * Indexed by a shooter's [18] entry in spawnShot.
     */
    private static final Object smallEnemyConfigs[] = { monkeyConfig8, shamanConfig9, objectConfig18, objectConfig19 };
    /**
     * Shooter layout after [12]: [13] firing animation and [14] its delay, [15] the frame that
     * releases the shot, [16] and [17] the x and y offsets of the muzzle, [18] the shot kind, [19]
     * the sound, [20] 1 to face the player, and [21] the hits needed to destroy it.
     */
    private static final int shamanConfig2[] = { 2, 2, 1, 1, -64, 64, -128, 0, 17, 1, 14, 1, 3, 89, 1, 2, 140, 96, 1, -1, 1, 2 };
    private static final int monkeyConfig1[] = { 1, 3, 42, 2, -64, 64, -128, 0, 17, 1, 14, 1, 3, 226, 1, 2, 100, 128, 0, -1, 1, 1 };
    private static final int objectConfig16[] = { 16, 7, -1, 2, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 32, 108, 2, -1, 0, 0 };
    private static final int objectConfig17[] = { 17, 7, -1, 3, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 0, 184, 3, -1, 0, 0 };

    // Index of each sprite set's ".png" entry in resourceFiles
    public static final int spriteFileIndex[] = { 4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34 };

    static {
        byte unusedStates[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int unusedAngles[] = { 0, 270, 180, 90, 8192, 8282, 16384, 16474 };
        (new String[1])[0] = "/selva.png";
    }

    public GameScreen(GameHost gameHost) {
        super(false);
        this.setFullScreenMode(true);
        host = gameHost;
        this.updateViewport();
        openSaveData();
        // 20 pressed flags cover slots 0-19, and mapKey uses 20 for "no slot". keyHoldTicks and
        // keyHeld cover only slots 0-14.
        GameScreen.pressedKeys = new boolean[20];
        GameScreen.keyHoldTicks = new short[15];
        GameScreen.keyHeld = new boolean[15];
        random = new Random(System.currentTimeMillis());
        initSprites();
        // initSound must run before startIntro, because startIntro writes into soundLoop and
        // soundCanInterrupt, which initSound allocates.
        initSound();
        GameScreen.startIntro();
        // Taken last, so the 2 second start delay in run() counts from the end of construction,
        // not from the slow resource loading above.
        GameScreen.startTime = System.currentTimeMillis();
        System.gc();
        GameScreen.gameThread = new Thread(this);
        if (GameScreen.gameThread != null) {
            GameScreen.running = true;
            GameScreen.gameThread.start();
        }
    }

    /**
     * Called on every paused pass of run(), so a size change during the start delay is picked up.
     * Menu layout later copies these values once in tick state 3.
     */
    public final void updateViewport() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * This clears all 20 pressed flags, plus keyHeld and keyHoldTicks for slots 0-14. Keys held when
     * the canvas was hidden then do not read as held afterwards.
     */
    public final void hideNotify() {
        togglePause((byte) 0);
        for (int i = 0; i < 20; ++i) {
            pressedKeys[i] = false;
            if (i < 15) {
                keyHoldTicks[i] = 0;
                keyHeld[i] = false;
            }
        }
    }

    public final void showNotify() {
        togglePause((byte) 1);
    }

    /**
     * Runs until running is false. Each pass is either a paused wait or one update, paint and
     * flush followed by a sleep that pads the frame.
     */
    public final void run() {
        while (running) {
            // The paused branch continues without sleeping, so during the start delay it polls as
            // fast as the thread runs.
            if (paused) {
                updateViewport();
                if (System.currentTimeMillis() > startTime + 2000L) {
                    paused = false;
                }
                continue;
            }
            this.renderFrame();
            flushGraphics();
            if (System.currentTimeMillis() - startTime > 1000L) {
                startTime = System.currentTimeMillis();
                frameCounter = 0;
            } else {
                ++frameCounter;
            }
            // Keep each frame at least 125 ms long
            frameWorkTime = System.currentTimeMillis() - frameStartTime;
            // frameStartTime is taken after the sleep, so the measured time covers the last update,
            // paint and flush. For example, 40 ms of work is followed by an 85 ms sleep, which
            // caps the loop at 8 frames per second. On the first frame frameStartTime is still 0, so
            // there is no sleep.
            if (frameWorkTime < 125L) {
                try {
                    Thread.sleep(125L - frameWorkTime);
                } catch (InterruptedException _ex) {
                }
            }
            frameStartTime = System.currentTimeMillis();
        }
        // Runs after the loop ends, so the frame in progress completes before the host is asked to
        // close.
        host.exitGame();
    }

    /**
     * Order matters: updateKeys picks actionId before tick reads it, and the sound timer is
     * checked after the game logic may have started a new sound.
     */
    private static final void updateState() {
        updateKeys();
        tick();
        updateSoundTimer();
    }

    /**
     * The static graphics field is what the draw helpers use. It is set only for the length of one
     * paint and then cleared, and drawSequence draws nothing while it is null.
     */
    private final void renderFrame() {
        if (graphics == null) {
            updateState();
            graphics = getGraphics();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintScreen(GameScreen.graphics);
            graphics = null;
        }
    }

    /**
     * Writes the save record before closing the store, then frees every sound player and the sound
     * arrays.
     */
    public static final void resetState() {
        closeSaveData();
        releaseAllSounds();
    }

    /**
     * Slots 0 to 14 also get the held flag, so a key can both count as a fresh press and keep
     * counting hold ticks.
     */
    public final void keyPressed(int keyCode) {
        int key;
        if ((key = mapKey(keyCode)) != KEY_NONE) {
            pressedKeys[key] = true;
        }
        // Slot 20 is already skipped above. Slots 15-18 only set the pressed flag, because keyHeld
        // covers 0-14.
        if (key <= 14) {
            keyHeld[key] = true;
        }
    }

    /**
     * Resetting the hold count here means getKeyState reads 1 again on the first tick of the next
     * press.
     */
    public final void keyReleased(int keyCode) {
        int key;
        if ((key = mapKey(keyCode)) != KEY_NONE) {
            pressedKeys[key] = false;
        }
        if (key <= 14) {
            keyHeld[key] = false;
            keyHoldTicks[key] = 0;
        }
    }

    // Maps a key code to an input slot; 20 means the key has no slot
    private final int mapKey(int keyCode) {
        // These codes map to slots 17 and 18, which the menus treat as accept and back, and which
        // open the pause menu during play.
        if (keyCode == 21) {
            return 17;
        } else if (keyCode == 22) {
            return 18;
        } else if (keyCode == -21) {
            return 17;
        } else if (keyCode == -22) {
            return 18;
        } else {
            // Canvas game actions are tried first: UP 1 goes to slot 0, LEFT 2 to slot 2, RIGHT 5
            // to slot 3, DOWN 6 to slot 1 and FIRE 8 to slot 4.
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
                    // Otherwise the character code decides. '2', '4', '6' and '8' repeat the
                    // directions and '5' is fire. '1', '3', '7' and '9' give the diagonal slots 5,
                    // 7, 11 and 13. '0' gives 14, '*' gives 15 (pause and extra menu) and '#'
                    // gives 16.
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
                            return KEY_NONE;
                    }
            }
        }
    }

    /**
     * Any key at 20 or above reads 0. While a slot 0-14 is held, it returns that slot's keyHoldTicks
     * value instead of 1. Other slots give 1 while pressed.
     */
    public static final int getKeyState(int key) {
        if (key >= 20) {
            return 0;
        } else if (key <= 14 && GameScreen.keyHeld[key]) {
            return GameScreen.keyHoldTicks[key];
        } else {
            return GameScreen.pressedKeys[key] ? 1 : 0;
        }
    }

    /**
     * Turning tracking off clears keyHeld and keyHoldTicks for all 15 slots and resets actionId to 20.
     * The pressed flags are left as they are.
     */
    public static final void setKeyHoldTracking(boolean enabled) {
        trackHeldKeys = enabled;
        if (!GameScreen.trackHeldKeys) {
            for (int i = 0; i <= 14; ++i) {
                GameScreen.keyHeld[i] = false;
                GameScreen.keyHoldTicks[i] = 0;
                GameScreen.actionId = KEY_NONE;
            }
        }
    }

            /**
             * Input slot meaning "no key". It is one past the last of the 20 slots, so getKeyState
             * returns 0 for it.
             */
            public static final byte KEY_NONE = 20;

            /**
             * Header flag bit that makes loadSprite read one extra count, and later a per-frame
             * table and a block of twice that count. It reads them only to move past them.
             */
            public static final int PHS_FLAG_GPARTS = 32768;

            public static final String spriteNames[] =
            {
            "prota",    //  0
            "aguila",   //  1
            "chaman",   //  2
            "mono",     //  3
            "piranya",  //  4
            "planta",   //  5
            "serpiente",//  6
            "objetos",  //  7
            "tuto",     //  8
            "bola",     //  9
            "f",        // 10
            };

            /**
             * Number of palette variants per sprite, beyond the base image. All are 0 here, so
             * each sprite's frames array has a single slot.
             */
            public static final byte paletteCounts[] =
            {
                0,      //  0   prota
                0,      //  1   aguila
                0,      //  2   chaman
                0,      //  3   mono
                0,      //  4   piranya
                0,      //  5   planta
                0,      //  6   serpiente
                0,      //  7   objetos
                0,      //  8   tuto
                0,      //  9   bola
                0,      //  10  f
            };

            private static GameMidlet midlet;

public static boolean gameStarted;

/**
 * Index of the sound now playing, or -1. requestSound, releaseSound and updateSoundTimer keep it
 * in step with soundPlaying.
 */
private static int currentSound;
private static long soundTimeLeft;
private static long soundCheckTime;
private static byte[] soundPlaying;
public static boolean[] soundLoop;
/**
 * Per sound, whether it may cut off another sound that is still playing. startIntro sets every
 * entry to true.
 */
public static boolean[] soundCanInterrupt;
public static byte[] cellColumns;
public static byte[] cellRows;
public static byte[] savedCellStates;
private static byte[] colorBuffer;
/**
 * Shared link array for the draw queue and its free list: each node points to the next node or to
 * -1. resetDrawQueue chains all 34 nodes into the free list.
 */
private static int[] queueNext;
private static int viewOriginX;
private static int bounceHeight;
private static int dropHeight;
private static int copyHeight;
/**
 * Base resource number per sprite. +1 gives its metadata stream and +2 its pose stream.
 */

            public static class GameSprite {
                /**
                 * Slot 0 holds the base sheet image and higher slots the palette variants.
                 * setSpriteFrame builds a missing variant on demand and falls back to slot 0 when
                 * it cannot be built.
                 */
                public Image[] frames;
                public byte frameIndex;
                public byte frameTotal;
                public boolean loaded;

                /**
                 * Bit mask from the metadata header that tells which tables follow in the file.
                 * drawPart reads the origin, size and offset tables without checking them, so a
                 * sheet drawn through drawSequence needs bits 1 to 32 set.
                 */
                public short flags;
                public short[] originX;
                public short[] originY;
                public short[] widths;
                public short[] heights;
                public short[] offsetsX;
                public short[] offsetsY;
                /**
                 * Per part, the index of its first frame. drawSequence and getFrameWidth add a
                 * frame number to it, and partCounts gives how many frames each part has.
                 */
                public short[] partStart;
                public short[] partCounts;
                public short[] subPartCounts;
                public short[] subPartBase;
                public short[] partData;
                /**
                 * Filled by loadPoses. poseSizes gives the number of pieces in each pose, and
                 * poseData holds three shorts per piece, all poses back to back.
                 */
                public short poseCount;
                public short[] poseSizes;
                public short[] poseData;
            }
        
        /**
         * Keys 0-14 can be held. In a level each held key counts frames up to 32000; outside a level
         * held flags are cleared. The lowest pressed or held key wins, and KEY_NONE means none.
         */
        private static final void updateKeys() {
            actionId = KEY_NONE;
        
            for(short i = 0; i <= 14; i++) {
                if(trackHeldKeys) {
                    if(keyHeld[i] && keyHoldTicks[i] < 32000) {
                        keyHoldTicks[i]++;
                    }
                } else {
                    keyHeld[i] = false;
                }
            }
        
            // The scan stops at the first hit, so with several keys down the lowest slot wins and
            // the rest wait. A consumed press is cleared so it acts once, while a held key keeps
            // yielding its slot every tick.
            for(byte keyIndex = 0; keyIndex < 20; keyIndex++) {
                if(pressedKeys[keyIndex]) {
                    actionId = keyIndex;
                    pressedKeys[keyIndex] = false;
                    break;
                } else if(keyIndex <= 14 && keyHeld[keyIndex]) {
                    actionId = keyIndex;
                    pressedKeys[keyIndex] = false;
                    break;
                }
            }
        }
        
        /**
         * Uses the parameters that drawPart or drawPartList just prepared. The image reference is
         * dropped after the draw, so loadCurrentImage must run again before the next call.
         */
        private static final void drawSpriteFrame() {
            graphics.drawRegion(backgroundImage,
                drawParams[2], drawParams[3], drawParams[4], drawParams[5],
                drawParams[8], drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], Graphics.TOP | Graphics.LEFT);
            backgroundImage = null;
        }
        
        private static final void loadCurrentImage() {
            GameSprite sprite = sprites[currentSprite];
            backgroundImage = sprites[currentSprite].frames[sprite.frameIndex];
        }
        
        /**
         * Adjusts the anchor and size entries of drawParams for transform index i. Example: width
         * 10, height 20 and anchor (2, 3) turned by 90 give anchor (20 - 3, 2) = (17, 2). The
         * sizes are swapped while the flips run and swapped back at the end, so [4] and [5] again
         * describe the source region drawRegion reads.
         */
        private static final void applyTransform(int i) {
            int val;
            int code = transformCodes[i];
            int rot = code & 0x01ff;
            boolean swap = false;
        
            if(rot == 90) {
                swap = true;
                int tmp = drawParams[6];
                drawParams[6] = drawParams[5] - drawParams[7];
                drawParams[7] = tmp;
        
                tmp = drawParams[4];
                drawParams[4] = drawParams[5];
                drawParams[5] = tmp;
            }
        
            // A vertical flip measures the y anchor from the bottom edge, and the horizontal flip
            // below measures x from the right edge.
            if((val = code & 0x4000) == 16384) {
                drawParams[7] = drawParams[5] - drawParams[7];
            }
        
            if((val = code & 0x2000) == 8192) {
                drawParams[6] = drawParams[4] - drawParams[6];
            }
        
            if(swap) {
                val = drawParams[4];
                drawParams[4] = drawParams[5];
                drawParams[5] = val;
            }
        }
        
        /**
         * A rotation over 90 is folded back by 180 degrees, which equals flipping both axes. For
         * example, 270 with the horizontal flip becomes 90 with the vertical flip. A code with no
         * match in transformCodes gives index 0.
         */
        private static final int findRotationIndex(int i) {
            // Codes with no match, for example a rotation other than 0, 90, 180 or 270, fall
            // through to index 0, which draws untransformed.
            int rot = i & 0x01ff;
            if(rot > 90) {
                i ^= 0x4000;
                i ^= 0x2000;
                rot -= 180;
                i = (i & 0x6000) | rot;
            }
        
            for(int n = 0; n < transformCodes.length; n++) {
                if(i == transformCodes[n]) {
                    return n;
                }
            }
        
            return 0;
        }
        
        /**
         * Allocates one empty GameSprite per sprite name. Nothing is read from disk until
         * loadSprite runs.
         */
        private void initSprites() {
            sprites = new GameSprite[spriteNames.length];
            for(int i = 0; i < spriteNames.length; i++) {
                sprites[i] = new GameSprite();
            }
        }
        
        /**
         * Builds the base image, then reads the metadata stream at the sprite's resource index
         * plus 1. Each table is read only when its flag bit is set, in a fixed order that must
         * match the file. Any exception leaves loaded false, so a later call tries again. Pose
         * data comes separately from loadPoses.
         */
        public static final void loadSprite(byte index) {
            GameSprite sprite = sprites[index];
            if(sprite.loaded) {
                return;
            }
        
            if(sprite.frames == null) {
                // Slot 0 holds the base image; slots 1..paletteCounts hold palette variants built on
                // demand.
                sprite.frames = new Image[paletteCounts[index] + 1];
                sprite.frameTotal = 0;
            }
        
            // The base image is rebuilt on every call that gets past the loaded check, so frame 0
            // is always fresh before the metadata is read.
            sprite.frames[0] = buildFrame(index, (byte)0);
            sprite.frameTotal = (byte)(sprite.frameTotal + 1);
        
            if(sprite.loaded)
                return;

            try {
                InputStream stream = openResource(spriteFileIndex[index] + 1);
                DataInputStream in = new DataInputStream(stream);
    
                short frameCount = in.readShort();
                short partCount = in.readShort();
                short partDataCount = in.readShort();
    
                sprite.flags = in.readShort();
    
                short gCount = 0;
                if((sprite.flags & PHS_FLAG_GPARTS) > 0) {
                    // The extra block holds two shorts per counted entry, hence the shift. It is
                    // read only to skip it further down.
                    gCount = (short)(in.readShort() << 1);
                }
    
                if((sprite.flags & 1) > 0) {
                    sprite.originX = readShorts(frameCount, in);
                }
                if((sprite.flags & 2) > 0) {
                    sprite.originY = readShorts(frameCount, in);
                }
                if((sprite.flags & 4) > 0) {
                    sprite.widths = readShorts(frameCount, in);
                }
                if((sprite.flags & 8) > 0) {
                    sprite.heights = readShorts(frameCount, in);
                }
                if((sprite.flags & 16) > 0) {
                    sprite.offsetsX = readShorts(frameCount, in);
                }
                if((sprite.flags & 32) > 0) {
                    sprite.offsetsY = readShorts(frameCount, in);
                }
                if((sprite.flags & PHS_FLAG_GPARTS) > 0) {
                    // A per-frame table present only with this flag, read and discarded so the
                    // tables after it start at the right place.
                    readShorts(frameCount, in);
                }
                if((sprite.flags & 0x40) > 0) {
                    sprite.partStart = readShorts(partCount, in);
                }
                if((sprite.flags & 0x80) > 0) {
                    sprite.partCounts = readShorts(partCount, in);
                }
                if((sprite.flags & 0x100) > 0) {
                    sprite.subPartCounts = readShorts(partCount, in);
                }
                if((sprite.flags & 0x200) > 0) {
                    sprite.subPartBase = readShorts(partCount, in);
                }
                if(partDataCount > 0) {
                    // The third header count sizes partData; poseCount and its arrays are
                    // filled by loadPoses.
                    sprite.partData = readShorts(partDataCount, in);
                }
                if(gCount > 0) {
                    readShorts(gCount, in);
                }
    
                in.close();
                sprite.loaded = true;
            } catch(Exception e) {
                // Ignorar errores al cargar sprite.
            }
        }
        
        /**
         * Frees the images and every metadata and pose table, so the next loadSprite reads
         * everything again. A sprite that is not loaded is left alone.
         */
        public static final void unloadSprite(int index) {
            GameSprite sprite = sprites[index];
            if(!sprite.loaded) {
                return;
            }
        
            for(int i = 0; i < sprite.frames.length; i++) {
                sprite.frames[i] = null;
            }
        
            sprite.frameTotal = 0;
            sprite.frames = null;
        
            // Clearing currentSprite keeps later draw calls from reaching a sprite whose tables
            // were just freed.
            if(currentSprite == index) {
                currentSprite = -1;
                currentFrame = 0;
            }
        
            sprite.originX = null;
            sprite.originY = null;
            sprite.widths = null;
            sprite.heights = null;
            sprite.offsetsX = null;
            sprite.offsetsY = null;
            sprite.partStart = null;
            sprite.partCounts = null;
            sprite.subPartCounts = null;
            sprite.subPartBase = null;
            sprite.partData = null;
            sprite.poseCount = 0;
            sprite.poseSizes = null;
            sprite.poseData = null;
            sprite.loaded = false;
        }
        
        /**
         * Selects the sprite and frame slot used by the next draw calls. For a sprite that is not
         * loaded it sets currentSprite to -1 instead, and getFrameWidth then returns -1.
         */
        public static final void setSpriteFrame(byte spriteIndex, byte frameIndex) {
            GameSprite sprite = sprites[spriteIndex];
            if(!sprite.loaded) {
                currentSprite = -1;
                return;
            }
        
            if(sprite.frames[frameIndex] == null) {
                loadFrame(frameIndex, spriteIndex);
                if(sprite.frames[frameIndex] == null) {
                    sprite.frames[frameIndex] = sprite.frames[0];
                }
            }
        
            currentSprite = spriteIndex;
            sprite.frameIndex = frameIndex;
        }
        
        /**
         * Index 0 loads the sprite's image file. Higher indexes load the same file's raw bytes and
         * write palette colorIndex of the .pal file over them before decoding, so each variant is
         * a recoloured copy of the sheet.
         */
        private static final Image buildFrame(int i, byte index) {
            if(index == 0) {
                Image img = loadImage(spriteFileIndex[i]);
                System.gc();
                return img;
            } else {
                byte colorIndex = (byte)(index - 1);
                int colorCount;
                int colorOffset;
                int colorPixelOffset;
                Image img = null;
        
                byte[] spriteData = loadResource(spriteFileIndex[i]);
                byte[] colorData = readBytes("/" + spriteNames[i] + ".pal");
        
                // .pal layout as read here: byte 0 is the palette count, the int at 1 the byte
                // length of one palette, the int at 5 the offset in the image file where palette
                // bytes go, and then one int per palette giving its start in the .pal data.
                colorCount = colorData[0];
                if(colorIndex >= colorCount) {
                    return null;
                }
        
                // Copy the chosen palette over the image's own palette bytes
                colorCount = readInt(colorData, 1);
                colorOffset = readInt(colorData, 5);
                colorPixelOffset = readInt(colorData, 9 + (colorIndex * 4));
        
                for(int n = 0; n < colorCount; n++) {
                    spriteData[colorOffset + n] = colorData[colorPixelOffset + n];
                }
        
                try {
                    img = Image.createImage(spriteData, 0, spriteData.length);
                } catch(Exception e) {
                }
        
                System.gc();
                return img;
            }
        }
        
        /**
         * Does nothing when the slot already holds an image, so repeated setSpriteFrame calls do
         * not rebuild a variant. frameTotal counts the slots filled.
         */
        public static final void loadFrame(byte frameIndex, byte spriteIndex) {
            GameSprite sprite = sprites[spriteIndex];
            if(sprite == null) {
                return;
            }
        
            if(sprite.frames[frameIndex] != null) {
                return;
            }
        
            sprite.frames[frameIndex] = buildFrame(spriteIndex, frameIndex);
            sprite.frameTotal = (byte)(sprite.frameTotal + 1);
        }
        
        /**
         * seq holds [part, frame, transform], optionally followed by triples of (sub-part slot,
         * frame, transform). The main frame is drawn at x and y. Each sub-part is then drawn at an
         * offset from the main frame's top-left corner taken from partData, mirrored inside the
         * main frame when its transform flips.
         */
        public static final void drawSequence(int x, int y, int[] seq) {
            if(graphics == null) {
                return;
            }
        
            short partCount;
            GameSprite sprite = sprites[currentSprite];
        
            if(sprite.partCounts != null) {
                partCount = sprite.partCounts[seq[0]];
            } else {
                partCount = 1;
            }
        
            // A frame number past the part's frame count draws nothing. Without a partCounts table
            // every part counts as having one frame.
            if(seq[1] >= partCount) {
                return;
            }
        
            int frameIndex = sprite.partStart[seq[0]] + seq[1];
            drawParams[0] = x;
            drawParams[1] = y;
            int flags = seq.length >= 3 ? seq[2] : 0;
            drawPart(frameIndex, flags);
        
            if(seq.length <= 3) {
                return;
            }
        
            short subParts;
            if(sprite.subPartCounts != null) {
                subParts = sprite.subPartCounts[seq[0]];
            } else {
                subParts = 0;
            }
        
            // Sub-parts need a part with at least one slot. A -1 in the first triple, or in any
            // later one, ends the drawing.
            if(subParts < 1 || seq[3] == -1) {
                return;
            }
        
            int i = 3;
            // Only as many triples as the part has slots are used. Example: 10 entries give 2
            // triples, cut to 1 if the part has a single slot.
            int n = (seq.length - i) / 3;
            if(n > subParts) {
                n = subParts;
            }
            n = i + n * 3;
        
            short base = sprite.subPartBase[seq[0]];
            int x0 = drawParams[0] - drawParams[6];
            int y0 = drawParams[1] - drawParams[7];
            int xRef = drawParams[4];
            int yRef = drawParams[5];
        
            while(i < n) {
                if(seq[i] == -1) {
                    return;
                }
        
                if(seq[i] >= subParts) {
                    i += 3;
                    continue;
                }
        
                // The slot's entry in partData names the part it draws, and partStart turns that
                // part plus the given frame into a frame index.
                int subFrame = sprite.partStart[sprite.partData[base + seq[i]]] + seq[i + 1];
                // partData for a part begins with one entry per slot, followed by x,y offset pairs
                // for every frame of the main part. Example: 3 slots, main frame 2 and slot 1 give
                // base + 3 + 12 + 2 = base + 17.
                int offset = base + sprite.subPartCounts[seq[0]] + sprite.subPartCounts[seq[0]] * seq[1] * 2 + seq[i] * 2;
                // A stored -1 hides this slot in this frame of the main part.
                if(sprite.partData[offset] == -1) {
                    i += 3;
                    continue;
                }
        
                drawParams[0] = x0;
                drawParams[1] = y0;
        
                int ox = sprite.partData[offset];
                int oy = sprite.partData[offset + 1];
                if(flags != 0) {
                    if((flags & 0x2000) == 8192) {
                        ox = xRef - ox;
                    }
                    if((flags & 0x4000) == 16384) {
                        oy = yRef - oy;
                    }
                }
        
                drawParams[0] += ox;
                drawParams[1] += oy;
                drawPart(subFrame, seq[i + 2]);
                i += 3;
            }
        }
        
        /**
         * Copies frame i's source region and anchor into drawParams, looks up the current image,
         * turns transform code n into a table index and lets applyTransform fix the anchor before
         * drawing.
         */
        private static final void drawPart(int i, int n) {
            GameSprite sprite = sprites[currentSprite];
            drawParams[2] = sprite.originX[i];
            drawParams[3] = sprite.originY[i];
            drawParams[4] = sprite.widths[i];
            drawParams[5] = sprite.heights[i];
            drawParams[6] = sprite.offsetsX[i];
            drawParams[7] = sprite.offsetsY[i];
            drawParams[8] = n;
            loadCurrentImage();
        
            int rotationIndex = 0;
            if(drawParams[8] != 0) {
                rotationIndex = findRotationIndex(drawParams[8]);
                applyTransform(rotationIndex);
                // transformCodes and regionTransforms are parallel. The matched index picks the value passed
                // to drawRegion as its transform.
                drawParams[8] = regionTransforms[rotationIndex];
            }
        
            drawSpriteFrame();
        }
        
        /**
         * index is a part and frame is a frame within it. Returns -1 with no current sprite, or 0
         * when the sheet has no width table.
         */
        public static final int getFrameWidth(int index, int frame) {
            if(currentSprite < 0) {
                return -1;
            }
        
            GameSprite sprite = sprites[currentSprite];
            if(sprite.widths != null) {
                return sprite.widths[sprite.partStart[index] + frame];
            }
        
            return 0;
        }
        
        /**
         * Reads the pose stream at the sprite's resource index plus 2: a pose count, the piece
         * count of each pose, then three shorts per piece. Returns false when the sprite is not
         * loaded, when poses are already present, or on a read error.
         */
        public static final boolean loadPoses(byte index) {
            GameSprite sprite = sprites[index];
            if(!(sprite.loaded)) {
                return false;
            }
        
            if(sprite.poseData != null) {
                return false;
            }
        
            try {
                Class.forName("GameScreen");
                DataInputStream in = null;
                InputStream stream = openResource(spriteFileIndex[index] + 2);
                in = new DataInputStream(stream);
                int total = 0;
                sprite.poseCount = in.readShort();
                sprite.poseSizes = new short[sprite.poseCount];
                for(int i = 0; i < sprite.poseCount; i++) {
                    sprite.poseSizes[i] = in.readShort();
                    total += sprite.poseSizes[i];
                }
                sprite.poseData = readShorts(total * 3, in);
                in.close();
            } catch(Exception e) {
                return false;
            }

            return true;
        }
        
        public static final void unloadPoses(byte spriteIndex) {
            GameSprite sprite = sprites[spriteIndex];
            sprite.poseCount = 0;
            sprite.poseSizes = null;
            sprite.poseData = null;
        }
        
        /**
         * Poses are stored back to back, so a pose starts at three times the sum of the earlier
         * pose sizes. Example: sizes 2 and 4 put pose 2 at offset (2 + 4) * 3 = 18. A row past
         * poseCount draws nothing.
         */
        public static final void drawPose(int x, int y, int row, int flags) {
            GameSprite sprite = sprites[currentSprite];
            if(row >= sprite.poseCount) {
                return;
            }
        
            int col = 0;
            for(int n = 0; n < row; n++) {
                col += sprite.poseSizes[n] * 3;
            }
        
            drawPartList(x, y, flags, sprite.poseData, col, sprite.poseSizes[row]);
        }
        
        /**
         * Each piece is a frame id in its low 13 bits with a rotation step index in its top 3
         * bits, followed by x and y. For a transformed pose the offset is rotated or flipped with
         * the pose, and the piece's own step is combined with the pose transform. Anchor offsets
         * are zeroed, so pieces are placed by their top-left corner.
         */
        public static final void drawPartList(int x, int y, int flags, short[] cmdList, int offset, int length) {
            int rotationIndex = 0;
            int partY = 0;
            GameSprite sprite = sprites[currentSprite];
        
            for(int i = 0; i < length; i++) {
                int spriteId = cmdList[offset] & 0x1fff;
                int rotStep = (cmdList[offset] & 0xe000) >> 13;
        
                // Subtracting 44 and 66 from the stored values gives the piece's offset, to which
                // x and y are added below.
                drawParams[0] = cmdList[offset + 1] - 44;
                drawParams[1] = cmdList[offset + 2] - 66;
        
                drawParams[2] = sprite.originX[spriteId];
                drawParams[3] = sprite.originY[spriteId];
                drawParams[4] = sprite.widths[spriteId];
                drawParams[5] = sprite.heights[spriteId];
                drawParams[6] = 0;
                drawParams[7] = 0;
                drawParams[8] = flags;
                loadCurrentImage();
        
                if(flags != 0 || rotStep != 0) {
                    rotationIndex = findRotationIndex(flags);
                    int rot = transformCodes[rotationIndex] & 0x01ff;
        
                    // A 90 degree turn maps the offset (x, y) to (-y, x) before any flips are
                    // applied.
                    if(rot == 90) {
                        int tmp = drawParams[1];
                        drawParams[1] = drawParams[0];
                        drawParams[0] = -tmp;
                    }
        
                    if((transformCodes[rotationIndex] & 0x4000) > 0) {
                        drawParams[1] = -drawParams[1];
                    }
        
                    if((transformCodes[rotationIndex] & 0x2000) > 0) {
                        drawParams[0] = -drawParams[0];
                    }
        
                    rotationIndex = combineRotation(rotationIndex, rotStep);
                    applyTransform(rotationIndex);
                    drawParams[8] = regionTransforms[rotationIndex];
                }
        
                drawParams[0] = drawParams[0] + x;
                drawParams[1] = drawParams[1] + y;
                drawSpriteFrame();
                offset += 3;
            }
        }
        
        /**
         * Adds the rotation of code b to code a. A sum above 90 is folded by 180 with both axes
         * flipped, and then b's own flips are applied. Example: a and b both at index 1 (90) sum
         * to 180, which becomes 0 with both flips, code 24576, which is index 2.
         */
        private static final int combineRotation(int a, int b) {
            if(b == 0) {
                return a;
            }
        
            int valA = transformCodes[a];
            int valB = transformCodes[b];
            int rot = valA & 0x01ff;
            int rot2 = valB & 0x01ff;
            rot += rot2;
        
            if(rot > 90) {
                valA ^= 0x4000;
                valA ^= 0x2000;
                rot -= 180;
            }
        
            valA = (valA & 0x6000) | rot;
            if((valB & 0x4000) > 0) {
                valA ^= 0x4000;
            }
            if((valB & 0x2000) > 0) {
                valA ^= 0x2000;
            }
        
            return findRotationIndex(valA);
        }
        
        /**
         * Selects the sprite and frame that selectTextFont switches to. Text drawing and measuring
         * use only this font.
         */
        public static final void setTextFont(byte sprite, byte frame) {
            fontSprite = sprite;
            fontVariant = frame;
        }
        
        /**
         * Each glyph byte is a part of the font sprite. -1 is a 5 pixel space and -2 ends the
         * text. With length -1 drawing runs to the -2 marker, otherwise up to and including index
         * length. Each glyph advances x by its width plus 1. The caller's sprite is put back at
         * the end.
         */
        public static final void drawTextAt(byte[] data, int x, int y, int index, int length) {
            int[] seq = new int[3];
            selectTextFont();
        
            if(gameStarted) {
                y += 14;
            }
        
            int n = index;
            while(n <= length || length == -1) {
                if(data[n] == -1) {
                    x += 5;
                } else {
                    if(data[n] == -2) {
                        break;
                    }
        
                    seq[0] = data[n];
                    drawSequence(x, y, seq);
                    x += getFrameWidth(seq[0], 0) + 1;
                }
                n++;
            }
            restoreSavedSprite();
        }
        
        /**
         * Draws text at an offset into textData up to its -2 marker.
         */
        public static final void drawTextAt(int x, int y, int index) {
            drawTextAt(textData, x, y, index, -1);
        }
        
        /**
         * Runs layoutText with drawing on, so it draws the lines as it measures. It returns false
         * once text would run past the bottom of the box, which the text screen and dialog use to
         * show a down arrow.
         */
        public static final boolean fitsText(int x, int y, int width, int height, int index, int length, int wordWrap) {
            int h = layoutText(x, y, width, height, index, length, wordWrap, true);
            if(h > height) {
                return false;
            } else {
                return true;
            }
        }
        
        /**
         * The height of 1000 keeps layoutText from stopping early. The 18 added covers the first
         * line, because layoutText only counts the moves between lines.
         */
        public static final int measureText(int width, int index, int length, int wordWrap) {
            int h = layoutText(0, 0, width, 1000, index, length, wordWrap, false);
            return h + 18;
        }
        
        /**
         * Places words greedily into lines of the given width, with a 5 pixel space after each
         * word. Example: width 100 and words of 40 and 50 put the second word at x + 45, and a
         * third word of 10 wraps because 95 + 10 exceeds 100. wordWrap is the number of lines to
         * skip: lines passed while it is still positive are neither drawn nor advance drawY, which
         * is how scrolling works.
         */
        public static final int layoutText(int x, int y, int width, int height, int index, int length, int wordWrap, boolean draw) {
            int drawY = y;
            int lineWidth = 0;
            int curIndex = index;
            int startIndex = index;
        
            // -1 separates words, -2 breaks the line
            while(true) {
                if(textData[curIndex] == -1 || curIndex >= length || textData[curIndex] == -2) {
                    int wordWidth = measureRange(startIndex, curIndex);
                    int drawX;
                    if(lineWidth + wordWidth > width) {
                        wordWrap--;
                        if(wordWrap < 0) {
                            drawY += 18;
                        }
                        drawX = x;
                        lineWidth = wordWidth + 5;
                    } else {
                        drawX = lineWidth + x;
                        lineWidth += wordWidth + 5;
                    }
        
                    // Stops as soon as another line would cross the bottom of the box. It returns
                    // height + 1 so that fitsText reports overflow.
                    if(y + height <= drawY + 18) {
                        return height + 1;
                    }
        
                    if(wordWrap <= 0 && draw) {
                        drawTextAt(textData, drawX, drawY, startIndex, curIndex);
                    }
        
                    // A run of -2 markers moves down one line each, which gives empty lines, and
                    // the next line starts at the left edge.
                    if(textData[curIndex] == -2) {
                        while(textData[curIndex] == -2) {
                            wordWrap--;
                            if(wordWrap < 0) {
                                drawY += 18;
                            }
                            curIndex++;
                        }
                        lineWidth = 0;
                        startIndex = curIndex;
                    } else {
                        startIndex = curIndex + 1;
                    }
        
                    if(curIndex >= length) {
                        return drawY - y;
                    }
                }
                curIndex++;
            }
        }
        
        public static final void setTextData(int i) {
            textData = loadResource(i);
        }
        
        /**
         * Sums glyph widths plus a 1 pixel gap for indexes from i up to but not including n.
         * layoutText calls it once for each word.
         */
        public static final int measureRange(int i, int n) {
            selectTextFont();
            int w = 0;
            while(i < n) {
                w += getFrameWidth(textData[i], 0) + 1;
                i++;
            }
            restoreSavedSprite();
            return w;
        }
        
        /**
         * Width of the text from offset i up to its -2 marker, counting -1 as a 5 pixel space, the
         * same widths drawTextAt advances by.
         */
        public static final int measureLine(int i) {
            selectTextFont();
            int w = 0;
        
            while(textData[i] != -2) {
                if(textData[i] == -1) {
                    w += 5;
                } else {
                    w += getFrameWidth(textData[i], 0) + 1;
                }
                i++;
            }
        
            restoreSavedSprite();
            return w;
        }
        
        /**
         * Widest of several text entries. computeMenuLayout uses it to size the main and pause
         * menus.
         */
        public static final int maxLineWidth(int[] lines) {
            int max = 0;
            for(int n = 0; n < lines.length; n++) {
                int w = measureLine(lines[n]);
                if(w > max) {
                    max = w;
                }
            }
            return max;
        }
        
        /**
         * Switches to the sprite and frame set by setTextFont only when not already current,
         * remembering the previous sprite for restoreSavedSprite.
         */
        public static final void selectTextFont() {
            if(currentSprite == fontSprite && sprites[currentSprite].frameIndex == fontVariant) {
                savedSprite = -1;
                return;
            }
        
            savedSprite = currentSprite;
            savedFrame = currentFrame;
            setSpriteFrame(fontSprite, fontVariant);
        }
        
        /**
         * Switches back only when selectTextFont actually changed sprites. A savedSprite of -1
         * means the font was already current.
         */
        public static final void restoreSavedSprite() {
            if(savedSprite != currentSprite && savedSprite != -1) {
                setSpriteFrame(savedSprite, savedFrame);
            }
        }
        
        private static final void createPlayers() {
            players = new Player[soundFiles.length];
        }
        
        /**
         * Creates and realizes each player once and caches it in players. Negative indexes mean no
         * sound and return false. A failed creation leaves the slot null so a later call can
         * retry.
         */
        private static final boolean loadSound(int soundIndex) {
            if(soundIndex < 0) {
                return false;
            } else if(players[soundIndex] != null) {
                return true;
            } else {
                InputStream stream;
                try {
                    Class sndClass = Class.forName("GameScreen");
                    stream = sndClass.getResourceAsStream(soundFiles[soundIndex]);
                    players[soundIndex] = Manager.createPlayer(stream, soundContentTypes[soundIndex]);
                    players[soundIndex].realize();
                } catch(Exception e) {
                    players[soundIndex] = null;
                }
        
                if(players[soundIndex] != null) {
                    return true;
                }
                return false;
            }
        }
        
        /**
         * Stops the sound first if it is the current one, then deallocates and closes the player.
         * Errors are ignored and the slot is always set to null.
         */
        private static final void releaseSound(int soundIndex) {
            if(currentSound == soundIndex) {
                releaseSound();
            }
        
            if(players[soundIndex] == null) {
                return;
            }
        
            try {
                players[soundIndex].deallocate();
                players[soundIndex].close();
            } catch(Exception e) {
            }
        
            players[soundIndex] = null;
        }
        
        /**
         * Looping sounds get a loop count of -1, which MMAPI players repeat until stopped. Others
         * play once.
         */
        private static final boolean playSound(int soundIndex) {
            try {
                players[soundIndex].prefetch();
                players[soundIndex].setLoopCount(soundLoop[soundIndex] ? (-1) : 1);
                players[soundIndex].start();
                return true;
            } catch(Exception e) {
                return false;
            }
        }
        
        private static final void stopCurrentSound() {
            try {
                players[currentSound].stop();
                players[currentSound].deallocate();
            } catch(Exception e) {
            }
        }
        
        private static final void initSound() {
            soundLoop = new boolean[soundFiles.length];
            soundCanInterrupt = new boolean[soundFiles.length];
            soundPlaying = new byte[soundFiles.length];
            soundEnabled = true;
            currentSound = -1;
            createPlayers();
        }
        
        /**
         * Non-looping sounds are treated as finished once their soundDurations time has passed.
         * Each tick subtracts the time since the last check, and at zero releaseSound frees the
         * channel. Example: a 500 ms sound checked every 125 ms is released on the fourth check.
         */
        private static final void updateSoundTimer() {
            if(soundEnabled && currentSound >= 0 && !(soundLoop[currentSound])) {
                if(soundPlaying[currentSound] == 1) {
                    soundTimeLeft -= System.currentTimeMillis() - soundCheckTime;
                    if(soundTimeLeft <= 0L) {
                        releaseSound();
                    } else {
                        soundCheckTime = System.currentTimeMillis();
                    }
                }
            }
        }
        
        /**
         * Releases every player, then drops all sound arrays. Sound calls that index these arrays
         * need initSound again after this.
         */
        private static final void releaseAllSounds() {
            for(int i = 0; i < soundFiles.length; i++) {
                releaseSound(i);
            }
            players = null;
            soundPlaying = null;
            soundLoop = null;
            soundCanInterrupt = null;
        }
        
        /**
         * Only sounds with soundCanInterrupt set may cut in on another sound, and a repeated request does
         * not restart the current sound.
         */
        public static final void requestSound(int soundIndex) {
            if(!soundEnabled || soundIndex < 0) {
                return;
            }
            if(currentSound == soundIndex) {
                return;
            }
        
            if(currentSound != -1) {
                if(!(soundCanInterrupt[soundIndex])) {
                    return;
                }
        
                releaseSound();
            }
        
            // When playback fails, currentSound stays -1, because any earlier sound was already
            // released above.
            if(!playSound(soundIndex)) {
                return;
            }
        
            currentSound = soundIndex;
            soundPlaying[soundIndex] = 1;
            // The remaining time counts down from soundDurations; soundCheckTime holds the time of the
            // last check.
            soundTimeLeft = soundDurations[soundIndex];
            soundCheckTime = System.currentTimeMillis();
        }
        

    /**
     * -1 until loadMapHeader has read tmap.bin. loadMap and paintWorld do nothing while it is
     * negative.
     */
    public static int mapHeaderId;
    private static byte[] mapIds;
    /**
     * Per tile id, read by loadMapHeader. The top two bits of tileDefFlags choose the flip,
     * tileKinds is the collision kind and tileRegions the sheet and cell. Tile id 0 is reserved:
     * kind 3 and no image.
     */
    public static byte[] tileDefFlags;
    public static byte[] tileKinds;
    public static short[] tileRegions;
    public static byte[] tileSpecs;
    // Draw queue: node values, node kinds and links to the next node
    private static byte[] queueValues;
    private static byte[] queueKinds;
    private static int cameraOffset;
    private static int freeHead;
    public static byte[] spriteFlags;
    /**
     * Up to 16 tile layers of mapWidth * mapHeight bytes each, row by row. Layer 1 is the one the
     * collision code queries.
     */
    private static Object[] layers;
    private static int layerCount;
    public static int mapCols;
    public static int mapRows;

    /**
     * How the code treats the kinds: 0 is a bar to hang from, 1 climbable, 2 solid floor and wall,
     * 3 open space, 4 wall and low ceiling.
     */
    public static int getTileKind(int cell) {
        return tileKinds[cell];
    }

    /**
     * Outside the map getLayerTile returns tile 0, so positions off the map read as kind 3, open
     * space.
     */
    public static int getTileKindAt(int layer, int col, int row) {
        return getTileKind(getLayerTile(layer, col, row));
    }

    public static int pixelToTile(int x) {
        return x >> 6;
    }

    /**
     * Centre of a tile in world units. Example: tile 5 gives 5 * 64 + 32 = 352.
     */
    public static int tileToPixel(int x) {
        return (x << 6) + 32;
    }

    /**
     * Tile size in view pixels and also the zoom in 64ths of a world unit, since a 64 unit tile
     * draws tileSize pixels. initSpriteTables sets 16 and loadMapHeader replaces it with the map's
     * value.
     */
    public static int tileSize;
    private static int lastLayerMask;

    /**
     * tileSize is a zoom in 64ths: at 32, world 100 becomes 50 on screen. viewToScale applies
     * the reverse.
     */
    public static int scaleToView(int c) {
        return c * tileSize >> 6;
    }

    public static int viewToScale(int c) {
        return ((c << 6) / tileSize);
    }

    public static int mapViewWidth;
    public static int mapViewHeight;
    /**
     * Margin in tiles beyond which sprites get the hidden bit and polygons switch off.
     * setVisibleRange keeps it at least as large as dispatchRange.
     */
    private static int hideRange;
    /**
     * Where the world origin sits in the map view, in view pixels. It becomes more negative as the
     * camera moves right or down. updateCamera sets it and the drawing code adds it.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Number of path actors counted by spawnTarget, which stops spawning at 16. followTrack,
     * killEnemy and the other removal paths decrease it.
     */
    private static int activeCount;
    /**
     * Two shape slots for the whip and the swing rope, each a path of opcodes drawn by drawShape;
     * a null path marks a free slot.
     */
    public static Object[] shapePaths;
    public static int[] shapeX;
    public static int[] shapeY;
    public static byte[] shapeFlags;
    public static int[] pathBuf;

    /**
     * Takes a box in world units and tests it, scaled to view pixels, against the map view.
     * Touching edges count as inside.
     */
    public static boolean isInView(int x1, int y1, int x2, int y2) {
        if (scaleToView(x1) + mapOffsetX > mapViewWidth) {
            return false;
        }
        if (scaleToView(y1) + mapOffsetY > mapViewHeight) {
            return false;
        }
        if (scaleToView(x2) + mapOffsetX < 0) {
            return false;
        }
        if (scaleToView(y2) + mapOffsetY < 0) {
            return false;
        }
        return true;
    }

    public static void initShapes() {
        shapePaths = new Object[2];
        shapeX = new int[2];
        shapeY = new int[2];
        shapeFlags = new byte[2];
        shapeLayers = new byte[2];
        for (int i = 0; i < 2; i++) {
            shapePaths[i] = null;
        }
    }

    /**
     * Returns the first slot with a null path, or -1 when both are in use.
     */
    public static int findFreeShape() {
        for (int i = 0; i < 2; i++) {
            if (shapePaths[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when both slots are taken. Otherwise the path is queued for drawing under key 1
     * with order as the draw order.
     */
    public static int addShape(short[] path, int x, int y, int order) {
        int slot = findFreeShape();

        if (slot < 0) {
            return slot;
        }

        shapePaths[slot] = path;
        shapeX[slot] = x;
        shapeY[slot] = y;
        shapeFlags[slot] = 0;
        shapeLayers[slot] = 0;
        enqueueItem(slot, 1, order);
        return slot;
    }

    public static void clearShapes() {
        for (int i = 0; i < 2; i++) {
            freeShape(i);
        }
    }

    /**
     * Also unlinks the shape's node from the draw queue, so the slot and the node are both free
     * again.
     */
    public static void freeShape(int idx) {
        shapePaths[idx] = null;
        removeQueueItem(1, idx);
    }

    public static void setShapeFlags(int slot, int flags) {
        shapeFlags[slot] = (byte) flags;
    }

    /**
     * Draws only when the slot's state matches the layer being drawn. Bit 0 of shapeFlags mirrors
     * the path horizontally.
     */
    private static void drawShape(int slot, Graphics g, int layer) {
        if (shapeLayers[slot] != layer) {
            return;
        }

        int flip = 1;
        if ((shapeFlags[slot] & 1) > 0) {
            flip = -1;
        }
        int x = shapeX[slot];
        int y = shapeY[slot];
        short[] path = (short[]) shapePaths[slot];

        // Path steps are world units added to the running x and y and scaled on each step, and the
        // translate makes the scaled points land in map view coordinates.
        int lastPoint = scaleToView(x);
        int lastY = scaleToView(y);
        g.translate(mapOffsetX, mapOffsetY);
        int pos = 0;

        int i, nextX, nextY;
        while (pos < path.length) {
            switch (path[pos++]) {
                case 0: // linea
                    x += path[pos++] * flip;
                    y += path[pos++];
                    nextX = scaleToView(x);
                    nextY = scaleToView(y);
                    g.drawLine(lastPoint, lastY, nextX, nextY);
                    lastPoint = nextX;
                    lastY = nextY;
                    break;
                case 1: // multilinea
                    for (i = path[pos++]; i > 0; i--) {
                        x += path[pos++] * flip;
                        y += path[pos++];
                        nextX = scaleToView(x);
                        nextY = scaleToView(y);
                        g.drawLine(lastPoint, lastY, nextX, nextY);
                        lastPoint = nextX;
                        lastY = nextY;
                    }
                    break;
                case 2: // mover sin dibujar
                    x += path[pos++] * flip;
                    y += path[pos++];
                    lastPoint = scaleToView(x);
                    lastY = scaleToView(y);
                    break;
                case 3: // (re)color
                    // The colour is packed from two shorts: the first shifted left 16 plus the
                    // second masked to 16 bits.
                    g.setColor((path[pos] << 16) + (path[pos + 1] & 0xffff));
                    pos += 2;
                    break;
            }
        }
        g.translate(-mapOffsetX, -mapOffsetY);
    }

    public static int signum(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }

    /**
     * Walks at most steps cells from (x1, y1) toward (x2, y2) along the major axis, stepping the
     * minor axis when the error passes the major length. Example: (0,0) toward (10,4) for 3 steps
     * ends at (3,1). Steps are capped at the major distance, so the walk never passes the target,
     * and the count walked is returned.
     */
    public static int bresenhamLine(int[] endPoint, int x1, int y1, int x2, int y2, int steps) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        int stepX = signum(dx);
        int stepY = signum(dy);

        int x = x1;
        int y = y1;

        int straightX = stepX;
        int straightY = 0;

        int major = Math.abs(dx);
        int minor = Math.abs(dy);
        endPoint[0] = x1;
        endPoint[1] = y1;

        if (major <= minor) {
            straightX = 0;
            straightY = stepY;
            int tmp = major;
            major = minor;
            minor = tmp;
        }
        int error = major >> 1;
        if (major < steps) {
            steps = major;
        }
        for (int i = 0; i < steps; i++) {
            error += minor;
            if (error >= major) {
                error -= major;
                x += stepX;
                y += stepY;
                continue;
            }
            x += straightX;
            y += straightY;
        }
        endPoint[0] = x;
        endPoint[1] = y;

        return steps;
    }

    // Takes a node from the free list and inserts it into the draw queue, sorted by order.
    private static void enqueueItem(int value, int key, int order) {
        // When all 34 nodes are in use the item is not queued and will not be drawn.
        if (freeHead < 0) {
            return;
        }
        queueValues[freeHead] = (byte) value;
        int i = freeHead;
        freeHead = queueNext[freeHead];
        queueKinds[i] = (byte) key;
        queueOrders[i] = (byte) order;
        int j = -1;
        // Stops at the first node with a larger order, so an item goes after every existing item
        // with the same order.
        for (int k = queueHead; (k >= 0) && (queueOrders[k] <= order); k = queueNext[k]) {
            j = k;
        }
        if (j < 0) {
            queueNext[i] = queueHead;
            queueHead = i;
            return;
        }
        queueNext[i] = queueNext[j];
        queueNext[j] = i;
    }

    /**
     * Unlinks the first node with this kind and value and pushes it onto the free list. Nothing
     * happens when no node matches.
     */
    private static void removeQueueItem(int key, int value) {
        int i = -1;
        for (int j = queueHead; j >= 0; j = queueNext[j]) {
            if ((queueKinds[j] == key) && (queueValues[j] == value)) {
                if (i < 0) {
                    queueHead = queueNext[j];
                } else {
                    queueNext[i] = queueNext[j];
                }
                queueNext[j] = freeHead;
                freeHead = j;
                return;
            }
            i = j;
        }
    }

    /**
     * Opens tmap.bin afresh on each call; readers skip forward to the part they need. Returns null
     * when the resource cannot be opened.
     */
    private static DataInputStream openTileStream() {
        DataInputStream fileStream = null;
        try {
            fileStream = new DataInputStream(Class.forName("GameScreen").getResourceAsStream("/tmap.bin"));
        } catch (Exception e) {
        }
        return fileStream;
    }

    /**
     * tmap.bin starts with an int giving the header's byte offset, skipped less the 4 bytes
     * already read. The header holds the map count, then an id and an offset per map, the tile
     * size, background colour and image count, and then three values per tile definition. Any read
     * error leaves the tables as far as they were filled.
     */
    public static void loadMapHeader(int map) {
        try {
            DataInputStream ds = openTileStream();
            mapHeaderId = map;
            skipBytes(ds.readInt() - 4, ds);
            mapIds = new byte[ds.read()];
            mapOffsets = new int[mapIds.length];
            // Map entries are stored from the last index down to 0.
            int idx = mapIds.length - 1;
            while (idx >= 0) {
                mapIds[idx] = ds.readByte();
                mapOffsets[idx] = ds.readInt();
                idx--;
            }
            tileSize = ds.read();
            backgroundColor = ds.readInt();
            // blockSize is 16 times tileSize, e.g. 4 gives 64.
            blockSize = tileSize << 4;
            images = new javax.microedition.lcdui.Image[ds.read()];
            tileDefFlags = new byte[ds.read() + 1];
            tileKinds = new byte[tileDefFlags.length];
            tileRegions = new short[tileKinds.length];
            tileRegions[0] = -1;
            tileKinds[0] = 3;
            idx = 1;
            while (idx < tileDefFlags.length) {
                tileDefFlags[idx] = ds.readByte();
                tileKinds[idx] = ds.readByte();
                tileRegions[idx] = ds.readShort();
                idx ++;
            }
            ds.close();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads tile sheet imgIdx from resourceFiles entry 37 + imgIdx, only when it is not loaded
     * yet.
     */
    public static void ensureImageLoaded(int imgIdx) {
        if (images[imgIdx] == null) {
            images[imgIdx] = loadImage(37 + imgIdx);
        }
    }

    public static void unloadImage(int id) {
        images[id] = null;
    }

    public static void unloadAllImages() {
        int idx = images.length - 1;
        while (idx >= 0) {
            unloadImage(idx);
            idx--;
        }
    }

    // Unloads the images whose bit is clear in the mask, then loads those whose bit is set.
    private static void applyImageMask(int mask) {
        int i = images.length - 1;
        int j;
        while (i >= 0) {
            j = 1 << i;
            if ((mask & j) == 0) {
                unloadImage(i);
            }
            i--;
        }
        System.gc();
        i = images.length - 1;
        while (i >= 0) {
            j = 1 << i;
            if ((mask & j) > 0) {
                ensureImageLoaded(i);
            }
            i--;
        }
    }

    /**
     * Looks up the map id in mapIds, clears the old cell, polygon and layer data, then reads from
     * the map's offset: the cell count and five bytes per cell, the polygons, the image mask, a
     * size byte, the layer count and a 16 bit layer mask.
     */
    public static void loadMap(int id) {
        int i;
        if (mapHeaderId == -1) {
            return;
        }
        int idx = mapIds.length - 1;
        while (idx >= 0 && mapIds[idx] != id) {
            idx--;
        }
        clearPolygons();
        cellTypes = null;
        tileSpecs = null;
        cellColumns = null;
        cellRows = null;
        cellStates = null;
        savedCellStates = null;
        for (i = 0; i < 16; i++) {
            layers[i] = null;
        }

        try {
            DataInputStream ds = openTileStream();
            skipBytes(mapOffsets[idx], ds);
            int len = ds.read();
            if (len > 0) {
                cellTypes = new byte[len];
                tileSpecs = new byte[len];
                cellColumns = new byte[len];
                cellRows = new byte[len];
                cellStates = new byte[len];
                savedCellStates = new byte[len];
            }
            i = 0;
            while (i < len) {
                cellTypes[i] = (byte) ds.read();
                tileSpecs[i] = (byte) ds.read();
                cellColumns[i] = (byte) ds.read();
                cellRows[i] = (byte) ds.read();
                cellStates[i] = (byte) ds.read();
                i++;
            }
            readPolygons(ds);

            int imageMask = ds.read();
            int dim = ds.read();
            // Low nibble plus 1 is the width and high nibble plus 1 the height, both in 16 tile
            // blocks. Example: 0x21 gives 2 by 3 blocks, a map of 32 by 48 tiles.
            mapCols = (dim & 15) + 1;
            mapRows = ((dim >> 4) & 15) + 1;
            mapWidth = mapCols << 4;
            mapHeight = mapRows << 4;
            layerCount = ds.read();
            int layerMask = ds.readShort();
            i = 0;
            while (i < 16) {
                layers[i] = null;
                // Bit i of the mask says layer i is stored. Absent layers stay null, and drawLayer
                // skips them after clearing to the background colour on layer 0.
                if ((layerMask & 1) > 0) {
                    layers[i] = new byte[mapWidth * mapHeight];
                    readFully((byte[]) layers[i], ds);
                }
                layerMask >>= 1;
                i++;
            }
            ds.close();
            applyImageMask(imageMask);
            // Makes the next paint redraw the whole back buffer for the new map.
            cameraReset = true;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Bit 7 is the spawned flag. The low seven bits hold the polygon index + 1, so 0 yields -1 from
     * getPolyIndex.
     */
    public static void setCellSpawned(int index, boolean spawned) {
        if (spawned) {
            cellStates[index] |= 0x80;
            return;
        }
        cellStates[index] &= 0xFF7F;
    }

    public static boolean isCellSpawned(int index) {
        if ((cellStates[index] & 0x80) > 0) {
            return true;
        }
        return false;
    }

    public static int getPolyIndex(int index) {
        return (cellStates[index] & 0x7F) - 1;
    }

    /**
     * Bit 0x2 of a sprite's flags. drawSpriteInstance turns it into the horizontal flip, and
     * getFacing reads it back as direction 2.
     */
    public static void setSpriteMirrored(int index, boolean active) {
        if (active) {
            spriteFlags[index] |= 0x2;
            return;
        }
        spriteFlags[index] &= 0xFFFD;
    }

    public static boolean isSpriteMirrored(int index) {
        if ((spriteFlags[index] & 0x2) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x8 of a sprite's flags. drawSpriteInstance skips sprites without it, which is how the
     * player is hidden and made to blink.
     */
    public static void setSpriteDrawn(int index, boolean locked) {
        if (locked) {
            spriteFlags[index] |= 0x8;
            return;
        }
        spriteFlags[index] &= 0xFFF7;
    }
    /**
     * Per polygon from the map: vertex tile columns and rows, a bounds box of minimum x, minimum
     * y, maximum x and maximum y, and the active flag that activatePolygons and deactivatePolygons
     * switch.
     */
    private static Object[] polyX;
    private static Object[] polyY;
    private static Object[] polyBounds;
    public static boolean[] polyActive;
    private static byte[] trackPoly;
    public static int[] pathX;
    public static int[] pathY;
    private static byte[] trackPoint;
    public static int[] trackSpeeds;
    private static byte[] trackFlags;
    public static byte[] trackHeadings;

    /**
     * Vertices are unsigned bytes shifted by a shared negative offset, so coordinates can reach
     * below zero. The bounds are shifted the same way, and every polygon starts inactive.
     */
    private static void readPolygons(DataInputStream ds) throws IOException {
        clearPolygons();
        int count = ds.read();
        if (count == 0) {
            return;
        }
        int offsetX = -(ds.read() & 0xFF);
        int offsetY = -(ds.read() & 0xFF);
        polyX = new Object[count];
        polyY = new Object[count];
        polyBounds = new Object[count];
        polyActive = new boolean[count];
        for (int m = 0; m < count; m++) {
            int n = ds.read();
            short[] xs = new short[n];
            short[] ys = new short[n];
            short[] bounds = new short[4];
            for (int i = 0; i < n; i++) {
                xs[i] = (short) ((ds.read() & 0xFF) + offsetX);
                ys[i] = (short) ((ds.read() & 0xFF) + offsetY);
            }
            for (int i = 0; i < 4; i++) {
                bounds[i] = (short) (ds.read() & 0xFF);
            }
            bounds[0] += offsetX;
            bounds[1] += offsetY;
            bounds[2] += offsetX;
            bounds[3] += offsetY;
            polyX[m] = xs;
            polyY[m] = ys;
            polyBounds[m] = bounds;
            polyActive[m] = false;
        }
    }

    private static void clearPolygons() {
        polyX = null;
        polyY = null;
        polyBounds = null;
        polyActive = null;
    }

    private static void resetPolygonActive() {
        int i = 0;
        while (i < polyActive.length) {
            polyActive[i] = false;
            i++;
        }
    }

    public static int getPolyVertexCount(int poly) {
        return ((short[]) polyX[poly]).length;
    }

    /**
     * One track per slot up to count, all marked free by resetTracks. pathX and pathY hold each
     * track's position in world units.
     */
    public static void initTracks(int count) {
        trackPoly = new byte[count];
        pathX = new int[count];
        pathY = new int[count];
        trackPoint = new byte[count];
        trackSpeeds = new int[count];
        trackFlags = new byte[count];
        trackHeadings = new byte[count];
        resetTracks();
    }

    public static void resetTracks() {
        for (int i = 0; i < trackPoly.length; i++) {
            resetTrack(i);
        }
    }

    /**
     * A tile belongs to a polygon only when it equals one of its vertices. The lowest numbered
     * polygon wins, and -1 means the tile is on no path.
     */
    public static int findPolygonAt(int x, int y) {
        for (int i = 0; i < polyX.length; i++) {
            if (findVertex(i, x, y) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static int findVertex(int poly, int x, int y) {
        short[] xs = (short[]) polyX[poly];
        short[] ys = (short[]) polyY[poly];
        for (int i = 0; i < xs.length; i++) {
            if ((x == xs[i]) && (y == ys[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when every track is in use.
     */
    private static int findFreeTrack() {
        for (int i = 0; i < trackPoly.length; i++) {
            if (trackPoly[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * startPoint wraps modulo the vertex count. Vertices are tile coordinates, so the start sits
     * at the tile centre. trackSpeeds is extraSpeed + 1, so extraSpeed 0 still moves one point per update.
     */
    public static int addTrack(int poly, int startPoint, int extraSpeed, boolean keepMoving) {
        int t = findFreeTrack();
        startPoint %= ((short[]) polyX[poly]).length;
        trackPoly[t] = (byte) poly;
        trackPoint[t] = (byte) startPoint;
        pathX[t] = tileToPixel(((short[]) polyX[poly])[startPoint]);
        pathY[t] = tileToPixel(((short[]) polyY[poly])[startPoint]);
        trackSpeeds[t] = extraSpeed + 1;
        // 3 sets flag 1 (forward) and flag 2 (keep moving at path ends). Flag 2 is dropped when
        // keepMoving is false.
        trackFlags[t] = 3;
        if (!keepMoving) {
            clearTrackFlag(t, 2);
        }
        return t;
    }

    public static void setTrackFlag(int track, int flag) {
        trackFlags[track] = ((byte) (trackFlags[track] | flag));
    }

    public static void clearTrackFlag(int track, int flag) {
        // XOR with all ones gives the complement, so only the given flag bits are cleared.
        trackFlags[track] = ((byte) (trackFlags[track] & (flag ^ 0xFFFFFFFF)));
    }

    public static boolean hasTrackFlag(int track, int flag) {
        if ((trackFlags[track] & flag) > 0) {
            return true;
        }
        return false;
    }

    public static void resetTrack(int track) {
        trackPoly[track] = -1;
    }

    /**
     * Moves the track up to trackSpeeds points toward its next vertex. trackSpeeds doubles as speed
     * and as a stop marker, where 0 means stopped.
     */
    public static void updateTrack(int track) {
        if (trackSpeeds[track] == 0) {
            return;
        }
        int poly = trackPoly[track];
        int nextPoint = nextTrackPoint(poly, trackPoint[track], hasTrackFlag(track, 1));
        int nextX = tileToPixel(((short[]) polyX[poly])[nextPoint]);
        int nextY = tileToPixel(((short[]) polyY[poly])[nextPoint]);
        bresenhamLine(pathBuf, pathX[track], pathY[track], nextX, nextY, trackSpeeds[track]);

        // Landing on the vertex means it was reached, so the track advances to it and picks the next
        // direction. Flag 1 is forward, and without flag 2 the track stops at a path end.
        if (pathBuf[0] == nextX && pathBuf[1] == nextY) {
            trackPoint[track] = (byte) nextPoint;
            int followingPoint = nextTrackPoint(poly, trackPoint[track], hasTrackFlag(track, 1));
            // Example for an open path of 4 vertices heading forward: on reaching vertex 3,
            // nextTrackPoint returns 2, which is below 3, so flag 1 is cleared and the next update
            // heads back to 2. A closed path wraps to vertex 0 instead.
            if ((followingPoint == 0) && (trackPoint[track] > 1)) {
                if (!hasTrackFlag(track, 2)) {
                    trackSpeeds[track] = 0;
                }
            } else if (followingPoint < trackPoint[track]) {
                if (!hasTrackFlag(track, 2) && hasTrackFlag(track, 1)) {
                    trackSpeeds[track] = 0;
                }
                clearTrackFlag(track, 1);
            } else if ((followingPoint > 0) && (trackPoint[track] == 0)) {
                if ((!hasTrackFlag(track, 2)) && (!hasTrackFlag(track, 1))) {
                    trackSpeeds[track] = 0;
                }
                setTrackFlag(track, 1);
            } else {
                setTrackFlag(track, 1);
            }
        }
        // Low two bits of trackHeadings give the horizontal heading (0x2 for increasing x, 0x1 for
        // decreasing). Bits 0x8 and 0x4 do the same for y. An axis with no movement keeps its old
        // bits.
        int moveDelta = 0;
        if ((moveDelta = pathBuf[0] - pathX[track]) != 0) {
            trackHeadings[track] = ((byte) (trackHeadings[track] & 0xFC));
            if (moveDelta > 0) {
                trackHeadings[track] = ((byte) (trackHeadings[track] | 0x2));
            } else {
                trackHeadings[track] = ((byte) (trackHeadings[track] | 0x1));
            }
        }
        if ((moveDelta = pathBuf[1] - pathY[track]) != 0) {
            trackHeadings[track] = ((byte) (trackHeadings[track] & 0xF3));
            if (moveDelta > 0) {
                trackHeadings[track] = ((byte) (trackHeadings[track] | 0x8));
            } else {
                trackHeadings[track] = ((byte) (trackHeadings[track] | 0x4));
            }
        }
        pathX[track] = pathBuf[0];
        pathY[track] = pathBuf[1];
    }

    /**
     * At the last vertex in the current direction, a closed path (first vertex equal to last)
     * returns 0 and an open path returns the neighbour on the other side. A single-vertex path
     * stays put. Anywhere else the point steps by one.
     */
    private static int nextTrackPoint(int polyId, int point, boolean forward) {
        short[] xs = (short[]) polyX[polyId];
        short[] ys = (short[]) polyY[polyId];
        int i = xs.length - 1;
        int j = 1;
        if (!forward) {
            i = 0;
            j = -1;
        }
        if (point == i) {
            if ((xs[0] == xs[(xs.length - 1)]) && (ys[0] == ys[(xs.length - 1)])) {
                return 0;
            }
            if (xs.length > 1) {
                return point - j;
            }
            return point;
        }
        return point + j;
    }

    /**
     * A polygon switches on when (x,y) is within dispatchRange of its bounds. Each non-solid cell tied to
     * it is dispatched once at that moment, not again until it was deactivated.
     */
    public static void activatePolygons(int x, int y) {
        if (cellTypes == null) {
            return;
        }
        int i = polyBounds.length - 1;
        while (i >= 0) {
            if (!polyActive[i]) {
                short[] bounds = (short[]) polyBounds[i];
                // The bounds are widened by dispatchRange on every side and the comparisons are
                // inclusive.
                if ((bounds[0] - dispatchRange <= x) && (bounds[1] - dispatchRange <= y) && (bounds[2] + dispatchRange >= x) && (bounds[3] + dispatchRange >= y)) {
                    polyActive[i] = true;
                    int j = cellStates.length - 1;
                    while (j >= 0) {
                        if ((getPolyIndex(j) == i) && (!isCellSpawned(j))) {
                            spawnCellActor(j, cellColumns[j] & 0xFF, cellRows[j] & 0xFF);
                        }
                        j--;
                    }
                }
            }
            i--;
        }
    }

    /**
     * Switching off uses its own margin, hideRange, so the two thresholds can differ.
     */
    public static void deactivatePolygons(int x, int y) {
        int i = polyBounds.length - 1;
        while (i >= 0) {
            if (polyActive[i]) {
                short[] bounds = (short[]) polyBounds[i];
                if ((bounds[0] - hideRange > x) || (bounds[1] - hideRange > y) || (bounds[2] + hideRange < x) || (bounds[3] + hideRange < y)) {
                    polyActive[i] = false;
                }
            }
            i--;
        }
    }

    /**
     * A free track or one whose polygon has switched off reports false, which followTrack uses to
     * remove its actor.
     */
    public static boolean isTrackActive(int track) {
        int i;
        if ((i = trackPoly[track]) < 0) {
            return false;
        }
        return polyActive[i];
    }
    /**
     * animData comes from resource 1: each animation is a frame count byte followed by that many
     * pose values, and animStarts holds the index of the first pose. animSprites gives the sprite
     * each slot drives, with -1 for a free slot.
     */
    private static byte[] animData;
    private static short[] animSprites;
    private static short[] animStarts;
    private static byte[] animCurrentFrames;
    private static byte[] animDelays;
    private static byte[] animCountdowns;
    private static boolean[] animLoops;

    public static final void initAnimations(int count) {
        animData = loadResource(1);
        animSprites = new short[count];
        animStarts = new short[count];
        animCurrentFrames = new byte[count];
        animDelays = new byte[count];
        animCountdowns = new byte[count];
        animLoops = new boolean[count];
        for (count--; count >= 0; count--) {
            animSprites[count] = -1;
        }
    }

    public static final void resetAnimations() {
        for (int i = animSprites.length - 1; i >= 0; i--) {
            animSprites[i] = -1;
        }
    }

    /**
     * Takes the first free slot for the given sprite and leaves it idle, with animStarts at -1,
     * until startAnimation. Returns -1 when all slots are taken.
     */
    public static final int addAnimation(int timer) {
        for (int i = 0; i < animSprites.length; i++) {
            if (animSprites[i] == -1) {
                animSprites[i] = (short) timer;
                animStarts[i] = -1;
                animCurrentFrames[i] = 0;
                animDelays[i] = 0;
                animCountdowns[i] = 0;
                animLoops[i] = false;
                return i;
            }
        }
        return -1;
    }

    private static boolean suspended;
    private static boolean[] keysDown;
    private static short[] soundIds;
    private static byte pendingSound;
    private static int[] scoreTable;
    public static byte gameMode;
    private static int totalScore;
    private static byte[] levelScores;
    private static byte[] saveBuffer;
    private static int[] tileOffsets;
    public static byte[] mapTiles;
    public static short[] mapObjects;
    public static byte[] objectState;
    public static byte[] objectDirs;
    private static int[] objectPositions;
    public static byte[] spritePose;
    public static int[] objectCoords;
    public static byte[] cellFlags;
    private static int cameraSpeed;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerState;
    private static int playerFrame;
    private static int playerDirection;
    private static int playerLives;
    private static int playerEnergy;
    private static int invincibleTimer;
    public static byte[] levelStars;
    private static int[] digitWidths;
    private static int[] partTypes;
    private static int[] partValues;
    private static int[] partWidths;
    private static int partCount;
    private static int maxSelectableLevel;
    private static int selectedLevel;
    private static int marginX;
    private static int marginY;
    private static int previousState;
    private static int stateTimer;
    private static int checkpointState;
    private static int levelTime;
    private static boolean showingDialog;
    private static int menuTimer;
    private static int[] levelNameWidths;
    private static int rightArrowWidth;
    private static Image patternImage;
    private static int moreTextBelow;
    private static boolean yesSelected;
    private static int soundLabelWidth;
    private static int loadingTextX;
    private static int rightSoftkeyWidth;
    private static int unitLabelWidth;
    private static int noRecordTextX;
    private static int tutorialTextX;
    private static int selectTitleX;
    private static int extraBoxX;
    private static int extraBoxY;
    private static int extraBoxWidth;
    private static int extraBoxHeight;
    private static int pauseBoxX;
    private static int pauseBoxY;
    private static int pauseBoxWidth;
    private static int pauseBoxHeight;
    private static int arrowMargin;
    private static boolean textScreenDirty;
    private static int menuX;
    private static int menuRows;
    private static byte cheatProgress;
    private static int dialogTextStart;
    private static int dialogTextEnd;
    private static int dialogScroll;
    private static int loadProgress;
    private static int blinkPhase;
    private static int scoreDisplay;
    private static boolean firePressed;
    private static int collected;
    private static int playerSpawnIndex;
    private static int tutorialStep;
    private static int checkpointCol;
    private static int checkpointRow;
    private static int startY;
    private static int deathTimer;
    private static int blockingActor;

    public static final void releaseAnimation(int slot) {
        animSprites[slot] = -1;
    }

    /**
     * The slot must be bound to a cell, because the refresh writes spritePose[animSprites[slot]].
     * Start must be at least 1, since the frame count is read at start - 1. The counter starts at
     * the full delay, so the first frame is held for delay ticks.
     */
    public static final void startAnimation(int slot, int start, int delay, boolean loop) {
        animStarts[slot] = (short) start;
        animCurrentFrames[slot] = 0;
        animDelays[slot] = (byte) delay;
        animCountdowns[slot] = (byte) delay;
        animLoops[slot] = loop;
        refreshSpritePose(slot);
    }

    /**
     * A delay of 0 holds the current frame, and isAnimationPlaying then reports false. Otherwise
     * the countdown falls by one each update and the frame advances when it reaches zero. Example:
     * delay 2 shows each frame for 2 updates. A non-looping animation stops when it would wrap
     * back to 0, with animStarts at -1 and its last pose still shown.
     */
    public static final void updateAnimation(int slot) {
        if (animStarts[slot] == -1) {
            return;
        }
        byte frame = animCurrentFrames[slot];
        short start = animStarts[slot];
        byte delay = animDelays[slot];
        int counter;
        if ((counter = animCountdowns[slot]) > 0) {
            counter--;
        }
        if (counter <= 0 && delay > 0) {
            // the frame count is stored just before the first frame
            int next;
            if ((next = (frame + 1) % animData[start - 1]) == 0 && !animLoops[slot]) {
                animStarts[slot] = -1;
                return;
            }
            animCountdowns[slot] = animDelays[slot];
            animCurrentFrames[slot] = (byte) next;
            refreshSpritePose(slot);
            return;
        }
        animCountdowns[slot] = (byte) counter;
        animCurrentFrames[slot] = frame;
        refreshSpritePose(slot);
    }

    public static final void setAnimationLoop(int slot, boolean loop) {
        animLoops[slot] = loop;
    }

    /**
     * False once a non-looping animation has ended and also for a held frame with delay 0. Mode
     * handlers wait on this to leave a one-shot animation.
     */
    public static final boolean isAnimationPlaying(int slot) {
        if (animStarts[slot] == -1) {
            return false;
        }
        if (animDelays[slot] == 0) {
            return false;
        }
        return true;
    }

    public static final int getAnimationFrame(int slot) {
        if (animStarts[slot] == -1) {
            return -1;
        }
        return animCurrentFrames[slot];
    }

    /**
     * The frame wraps modulo the animation's frame count. Example: frame 7 of a 5 frame animation
     * shows frame 2.
     */
    public static final void setAnimationFrame(int slot, int frame) {
        short start;
        if ((start = animStarts[slot]) == -1) {
            return;
        }
        animCurrentFrames[slot] = (byte) (frame % animData[start - 1]);
        refreshSpritePose(slot);
    }

    public static final int getAnimationValue(int slot) {
        if (animStarts[slot] == -1) {
            return -1;
        }
        return animData[animStarts[slot] + animCurrentFrames[slot]];
    }

    public static final int getAnimationStart(int slot) {
        return animStarts[slot];
    }

    /**
     * Copies the slot's current pose value into the pose of its bound sprite, which
     * drawSpriteInstance draws.
     */
    public static final void refreshSpritePose(int slot) {
        spritePose[animSprites[slot]] = (byte) getAnimationValue(slot);
    }

    public static final void updateAnimations() {
        for (int slot = 0; slot < animSprites.length; slot++) {
            if (animSprites[slot] != -1) {
                updateAnimation(slot);
            }
        }
    }

    private static void initTextParts() {
        partTypes = new int[8];
        partValues = new int[8];
        partWidths = new int[8];
        digitWidths = new int[10];
    }

    /**
     * Caches each digit's width so numbers can be measured and laid out without walking the glyphs
     * again.
     */
    private static void measureDigits() {
        for (int digit = 0; digit < 10; digit++) {
            digitWidths[digit] = measureLine(digitGlyphs[digit]);
        }
    }

    private static void clearTextParts() {
        partCount = 0;
    }

    // type 0: text id, 1: number, 2: fixed gap
    private static void addTextPart(int type, int value, int width) {
        if (partTypes == null || partCount == partTypes.length) {
            partTypes = growArray(partTypes);
            partValues = growArray(partValues);
            partWidths = growArray(partWidths);
        }
        partTypes[partCount] = type;
        partValues[partCount] = value;
        partWidths[partCount] = width;
        partCount++;
    }

    /**
     * Grows by half, or starts at 16 when there is no array. Example: 8 entries become 12.
     */
    private static int[] growArray(int[] array) {
        if (array == null) {
            return new int[16];
        }
        int length;
        int[] grown = new int[(length = array.length) + (length >> 1)];
        System.arraycopy(array, 0, grown, 0, length);
        return grown;
    }

    // align: 0 left, 1 centered, 2 right
    private static void drawTextParts(int x, int y, int align) {
        // Parts are laid out left to right with the widths from getTextPartsWidth. A number is
        // drawn right-aligned inside its part.
        if (partCount == 0) {
            return;
        }
        int width = getTextPartsWidth();
        if (align == 1) {
            x -= width >> 1;
        } else if (align == 2) {
            x -= width;
        }
        for (int part = 0; part < partCount; part++) {
            switch (partTypes[part]) {
                case 0:
                    drawTextAt(x, y, partValues[part]);
                    break;
                case 1:
                    drawNumber(partValues[part], x + partWidths[part], y);
                    break;
                default:
                    break;
            }
            x += partWidths[part];
        }
    }

    /**
     * Widths of 0 or less are measured once and stored back, so a part added with its own width
     * keeps it. Type 2 becomes a 5 pixel gap.
     */
    private static int getTextPartsWidth() {
        if (partCount == 0) {
            return 0;
        }
        int total = 0;
        for (int part = 0; part < partCount; part++) {
            if (partWidths[part] <= 0) {
                switch (partTypes[part]) {
                    case 0:
                        partWidths[part] = measureLine(partValues[part]);
                        break;
                    case 1:
                        partWidths[part] = getNumberWidth(partValues[part]);
                        break;
                    case 2:
                        partWidths[part] = 5;
                        break;
                    default:
                        break;
                }
            }
            total += partWidths[part];
        }
        return total;
    }

    /**
     * Sums the widths of the digits. Example: 120 gives the widths of 1, 2 and 0 added up.
     */
    private static int getNumberWidth(int value) {
        if (value == 0) {
            return digitWidths[0];
        }
        int width = 0;
        do {
            int digit = value % 10;
            width += digitWidths[digit];
        } while ((value /= 10) != 0);
        return width;
    }

    // draws the digits right to left, ending at rightX
    private static void drawNumber(int value, int rightX, int y) {
        if (value == 0) {
            drawTextAt(rightX - digitWidths[0], y, digitGlyphs[0]);
        }
        do {
            int digit = value % 10;
            drawTextAt(rightX -= digitWidths[digit], y, digitGlyphs[digit]);
        } while ((value /= 10) != 0);
    }

    /**
     * Loads the tiled pattern image, entry 46, that drawBackground repeats behind the level
     * select, and stops any sound.
     */
    private static void openLevelSelect(int level, int maxLevel) {
        selectedLevel = level;
        maxSelectableLevel = maxLevel;
        buildLevelInfo();
        if (patternImage == null) {
            patternImage = loadImage(46);
        }
        releaseSound();
    }

    private static void releaseMenuImages() {
        backgroundImage = null;
        patternImage = null;
    }

    /**
     * Builds the info row for selectedLevel from the save record: the found count, text 341, the
     * total count, a gap and text 336.
     */
    private static void buildLevelInfo() {
        clearTextParts();
        addTextPart(1, getLevelFound(selectedLevel), 0);
        addTextPart(0, 341, itemsLabelWidth);
        addTextPart(1, getLevelTotal(selectedLevel), 0);
        addTextPart(2, 0, 0);
        addTextPart(0, 336, unitLabelWidth);
    }

    /**
     * Left and right move within 0 to maxSelectableLevel and rebuild the info row. Fire or slot 17
     * starts loading the level, and slot 18 returns to the main menu.
     */
    private static void updateLevelSelect() {
        if (rightPressed) {
            if (selectedLevel < maxSelectableLevel) {
                selectedLevel++;
            }
            buildLevelInfo();
            return;
        }
        if (leftPressed) {
            if (selectedLevel > 0) {
                selectedLevel--;
            }
            buildLevelInfo();
            return;
        }
        if (!firePressed && actionId != 17) {
            if (actionId == 18) {
                releaseMenuImages();
                resetToMenu();
            }
            return;
        }
        releaseMenuImages();
        currentLevel = selectedLevel;
        startLoading();
    }

    private static void drawLevelSelect() {
        int nameIndex;
        // Index 8 uses name entry 9, because levelNameTexts has -1 at 8.
        if ((nameIndex = selectedLevel) == 8) {
            nameIndex++;
        }
        drawBackground(0);
        int titleY = centerY - (lineHeight << 1);
        drawTextAt(selectTitleX, titleY, 189);
        int nameY = titleY + lineHeight;
        if (selectedLevel > 0) {
            drawTextAt(centerX - 40, nameY, 332);
        }
        drawTextAt(centerX - (levelNameWidths[nameIndex] >> 1), nameY, levelNameTexts[nameIndex]);
        if (selectedLevel < maxSelectableLevel) {
            drawTextAt(centerX + 40 - rightArrowWidth, nameY, 334);
        }
        int infoY = nameY + lineHeight;
        // Level 8 shows text 217 instead of item counts. A level with no recorded total shows text
        // 201.
        if (selectedLevel == 8) {
            drawTextAt(tutorialTextX, infoY, 217);
        } else if (getLevelTotal(selectedLevel) == 0) {
            drawTextAt(noRecordTextX, infoY, 201);
        } else {
            drawTextParts(screenWidth >> 1, infoY, 1);
        }
        int barY = screenHeight - 18;
        graphics.setColor(0);
        graphics.fillRect(0, barY, screenWidth, screenHeight - barY);
        drawTextAt(18, barY, 151);
        drawTextAt(screenWidth - 18 - rightSoftkeyWidth, barY, 154);
    }

    /**
     * Slot 1 moves down and slot 0 up, wrapping at both ends. Fire and both slots 17 and 18 run
     * the highlighted item.
     */
    private static void updateMenu() {
        if (actionId == 1) {
            menuIndex++;
            if (menuIndex >= menuItems.length) {
                menuIndex = 0;
                return;
            }
        } else if (actionId == 0) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
                return;
            }
        } else if (actionId == 4 || actionId == 17 || actionId == 18) {
            selectMenuItem();
        }
    }

    /**
     * Shows menuRows items at a time, with the window placed so the highlighted row sits near its
     * middle. The sound item adds text 0 or 4 after its label, and option items add their flag's
     * state.
     */
    private static void drawMenu() {
        int rowY = menuY;
        int textX = menuX + 16 + 4;
        int first = 0;
        if (menuRows < menuItems.length && (first = menuIndex - (menuRows >> 1)) < 0) {
            first = 0;
        }
        int last;
        if ((last = first + menuRows - 1) >= menuItems.length) {
            first--;
            last--;
        }
        for (int item = first; item <= last; item++) {
            if (menuItems[item] == 85) {
                drawTextAt(textX, rowY, 79);
                if (soundEnabled) {
                    drawTextAt(textX + 5 + soundLabelWidth, rowY, 0);
                } else {
                    drawTextAt(textX + 5 + soundLabelWidth, rowY, 4);
                }
            } else {
                drawTextAt(textX, rowY, menuItems[item]);
            }
            if (menuItems[item] == 899) {
                drawTextAt(textX + 10 + measureLine(899), rowY, optionFlags[item] ? 0 : 4);
            }
            rowY += lineHeight;
        }
        if (menuItems == mainMenuOptions || menuItems == noSaveMenuOptions) {
            int arrowX = screenWidth - 11 >> 1;
            if (first > 0) {
                drawScrollArrow(arrowX, menuY - arrowMargin - 7, 0);
            }
            if (last < menuItems.length - 1) {
                drawScrollArrow(arrowX, rowY + arrowMargin, 1);
            }
        }
        int cursorY = menuY + (menuIndex - first) * lineHeight;
        drawCursor(menuX, cursorY);
    }

    /**
     * Each item's text offset is also its action. New game (22) with an existing save asks to
     * confirm the overwrite in state 17. Without a save it falls through, like 72, to the saved
     * level select below.
     */
    private static void selectMenuItem() {
        switch (menuItems[menuIndex]) {
            case 22:
                if (saveData[0] != -1) {
                    gameState = 17;
                    yesSelected = false;
                    moreTextBelow = 0;
                    backgroundImage = null;
                    patternImage = null;
                    System.gc();
                    return;
                }
                break;
            case 28:
                menuIndex = 0;
                gameState = 12;
                textScreenDirty = true;
                return;
            case 33:
                menuIndex = 0;
                gameState = 18;
                textScreenDirty = true;
                return;
            case 38:
                running = false;
                return;
            case 72:
                break;
            case 85:
                toggleSound();
                return;
            case 94:
                setKeyHoldTracking(true);
                gameState = 2;
                return;
            case 101:
                startLevel(false);
                setKeyHoldTracking(true);
                gameState = 2;
                return;
            case 115:
                showInstructions();
                return;
            case 126:
                resetToMenu();
                return;
            case 899:
                optionFlags[menuIndex] = !optionFlags[menuIndex];
                return;
            case 908:
                openLevelWarp(0, 8);
                return;
            case 917:
                openLevelWarp(0, 7);
                return;
            case 926:
                // Runs unlockAll and then falls into the default case, so the menu stays open.
                unlockAll();
            default:
                return;
        }
        backgroundImage = null;
        System.gc();
        openSavedLevelSelect();
    }

    /**
     * Switches hold tracking off, so menu input acts once per press rather than every tick a key
     * is down.
     */
    private static void openMenu(int[] items, int index, int x, int y, int rows) {
        menuItems = items;
        menuIndex = index;
        menuX = x;
        menuY = y;
        menuRows = rows;
        setKeyHoldTracking(false);
    }

    private static void updateMainMenu() {
        updateMenu();
    }

    private static void drawMainMenu() {
        drawBackground(0);
        drawMenu();
    }

    private static void updateExtraMenu() {
        updateMenu();
    }

    private static void drawExtraMenu() {
        drawBox(extraBoxX, extraBoxY, extraBoxWidth, extraBoxHeight);
        drawMenu();
    }

    /**
     * Slot 15 resumes play directly. Every other input goes to the shared menu handling.
     */
    private static void updatePauseMenu() {
        if (actionId == 15) {
            setKeyHoldTracking(true);
            gameState = 2;
            return;
        }
        updateMenu();
    }

    private static void drawPauseMenu() {
        drawBox(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight);
        drawMenu();
    }

    /**
     * menuIndex serves as the number of lines scrolled. moreTextBelow comes from the last
     * drawTextScreen. Fire, slot 17 or slot 18 return to the main menu.
     */
    private static final void updateTextScreen() {
        if (actionId == 1 && moreTextBelow == 1) {
            menuIndex++;
            textScreenDirty = true;
            return;
        }
        if (actionId == 0 && menuIndex > 0) {
            menuIndex--;
            textScreenDirty = true;
            return;
        }
        if (actionId == 4 || actionId == 17 || actionId == 18) {
            gameState = 0;
            menuIndex = 0;
        }
    }

    /**
     * Redraws only when textScreenDirty is set, which keeps the last frame's content. State 18
     * shows a different text range than state 12.
     */
    private static final void drawTextScreen() {
        if (!textScreenDirty) {
            return;
        }
        drawBox(18, 18, screenWidth - 36, screenHeight - 36);
        int textStart = 1075;
        int textEnd = 1523;
        if (gameState == 18) {
            textStart = 939;
            textEnd = 1073;
        }
        setTextFont((byte) 10, (byte) 0);
        // fitsText returns true when all text from the offset fits.
        moreTextBelow = fitsText(36, 43, screenWidth - 72, screenHeight - 86, textStart, textEnd, menuIndex) ? 0 : 1;
        if (menuIndex > 0) {
            drawScrollArrow(screenWidth - 11 >> 1, 29, 0);
        }
        if (moreTextBelow == 1) {
            drawScrollArrow(screenWidth - 11 >> 1, screenHeight - 18 - 7 - 3, 1);
        }
        textScreenDirty = false;
    }

    /**
     * A filled rounded box with an outline, used for the menus, text screens and dialogs.
     */
    private static final void drawBox(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, width, height, 16, 16);
        graphics.setColor(13878628);
        graphics.drawRoundRect(x, y, width, height, 16, 16);
    }

    /**
     * Turning sound off also stops the current sound. Turning it on restarts the looping sound 0
     * only in the main menu or level select.
     */
    private static void toggleSound() {
        if (soundEnabled) {
            soundEnabled = false;
            releaseSound();
            return;
        }
        soundEnabled = true;
        if (gameState == 0 || gameState == 11) {
            requestSound(0);
        }
    }

    /**
     * Fills with the colour, tiles patternImage over the whole screen when it is loaded, and draws
     * backgroundImage centred. Anchor 3 is the MIDP HCENTER plus VCENTER.
     */
    private static void drawBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (patternImage != null) {
            int width = patternImage.getWidth();
            int height = patternImage.getHeight();
            for (int y = 0; y < screenHeight; y += height) {
                for (int x = 0; x < screenWidth; x += width) {
                    graphics.drawImage(patternImage, x, y, 0);
                }
            }
        }
        if (backgroundImage == null) {
            return;
        }
        graphics.drawImage(backgroundImage, centerX, centerY, 3);
    }

    /**
     * The cursor sits 20 pixels left of whichever label yesSelected names.
     */
    private static void drawYesNo(int yesX, int noX, int y) {
        drawTextAt(yesX + 4 + 16, y, 0);
        drawTextAt(noX, y, 4);
        drawCursor(yesSelected ? yesX : noX - 16 - 4, y);
    }

    private static void drawCursor(int x, int y) {
        graphics.setClip(x, y, 16, 13);
        graphics.drawImage(cursorImage, x, y, 20);
    }

    // direction 0 points up, otherwise down
    private static final void drawScrollArrow(int x, int y, int direction) {
        graphics.setClip(x, y, 11, 7);
        graphics.drawImage(cursorImage, x - 16, y - (direction == 0 ? 0 : 6), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // toggles option 2 once the key sequence has been entered
    private static final void checkCheatCode() {
        byte key;
        if ((key = actionId) == KEY_NONE) {
            return;
        }
        byte[] sequence;
        if ((sequence = cheatCode)[cheatProgress] == key) {
            cheatProgress++;
            if (cheatProgress != sequence.length) {
                return;
            }
            optionFlags[2] = !optionFlags[2];
        }
        cheatProgress = 0;
    }

    /**
     * Sets the text range and width for drawDialog and scrolls back to the top.
     */
    private static final void showDialog(int textStart, int textEnd, int width) {
        dialogTextStart = textStart;
        dialogTextEnd = textEnd;
        dialogWidth = width;
        dialogScroll = 0;
    }

    /**
     * direction is the tick's actionId, so slot 0 scrolls up one line and slot 1 down, the latter
     * only while drawDialog found more text.
     */
    private static final void scrollDialog(int direction) {
        if (direction == 0 && dialogScroll > 0) {
            dialogScroll--;
            return;
        }
        if (direction == 1 && dialogHasMore) {
            dialogScroll++;
        }
    }

    /**
     * Box height is the text height capped at 54, three 18 pixel lines, plus 18 of padding above
     * and below. Example: text 36 high gives a box 72 high. Taller text widens the box by an 11
     * pixel column for the scroll arrows.
     */
    private static final void drawDialog() {
        if (dialogTextStart == -1) {
            return;
        }
        boolean scrollable = false;
        int width;
        int textHeight = measureText(width = dialogWidth - 36 - 11, dialogTextStart, dialogTextEnd, 0);
        int height = 54;
        if (textHeight > 54) {
            scrollable = true;
        }
        if (!scrollable) {
            height = textHeight;
        }
        height += 36;
        width += 36;
        if (scrollable) {
            width += 11;
        }
        int x = screenWidth - width >> 1;
        int y = screenHeight - height >> 1;
        drawBox(x, y, width, height);
        width -= 36;
        if (scrollable) {
            width -= 11;
        }
        height -= 36;
        x += 18;
        y += 18;
        // fitsText returns false while text remains, which enables scrolling down.
        dialogHasMore = !fitsText(x, y, width, height + 9, dialogTextStart, dialogTextEnd, dialogScroll);
        if (scrollable) {
            int arrowX = x + (width + 5);
            if (dialogScroll > 0) {
                drawScrollArrow(arrowX, y - 3, 0);
            }
            if (dialogHasMore) {
                drawScrollArrow(arrowX, y + 54 - 3, 1);
            }
        }
    }

    /**
     * Runs from the constructor. Sound 0 becomes the looping title sound and state 3 starts the
     * splash sequence.
     */
    public static final void startIntro() {
        soundEnabled = true;
        soundLoop[0] = true;
        loadSound(0);
        // Every sound may cut another off.
        for (int sound = 0; sound < soundCanInterrupt.length; sound++) {
            soundCanInterrupt[sound] = true;
        }
        gameState = 3;
    }

    /**
     * State 10 lasts one tick, so the loading picture, entry 42, is painted before the first
     * loading step runs in state 9.
     */
    private static void startLoading() {
        releaseSound();
        backgroundImage = loadImage(42);
        loadProgress = 0;
        blinkPhase = 0;
        gameState = 10;
    }

    // performs one loading step per call
    private static void updateLoading() {
        // After the last step the prompt stays up with blinkPhase toggling between 0 and 1, until
        // a key starts play.
        if (loadProgress == loadStepLast) {
            blinkPhase = ++blinkPhase % 2;
            if (canAct()) {
                setKeyHoldTracking(true);
                gameState = 2;
            }
            return;
        }
        // Step 0 drops the loading picture so its memory is free before the sprites load.
        if (loadProgress == 0) {
            backgroundImage = null;
            System.gc();
        } else if (loadProgress < loadStepSounds) {
            // Steps 1 to loadStepSounds - 1 map to levelSpriteSets[step - 1], so
            // loadStepSounds must be levelSpriteSets.length + 1.
            int sprite = loadProgress - 1;
            loadSprite(levelSpriteSets[sprite]);
            loadPoses(levelSpriteSets[sprite]);
        } else if (loadProgress == loadStepSounds) {
            // Loads the players needed during play. Negative entries return at once in loadSound,
            // and repeated ones find the cached player.
            loadSound(2);
            loadSound(4);
            loadSound(-1);
            loadSound(1);
            loadSound(3);
            loadSound(2);
            loadSound(-1);
            loadSound(-1);
            loadSound(-1);
            loadSound(-1);
        } else if (loadProgress == loadStepMap) {
            // The view origin and size, the dispatch range and the sprite margin must be set before loadMap.
            setViewOrigin(marginX, marginY);
            setMapViewSize(viewportWidth, viewportHeight);
            setVisibleRange(8, 8);
            setSpriteRadius(128);
            loadMap(currentLevel);
            createBackBuffer();
            scanTiles();
        } else if (loadProgress == loadStepLevel) {
            levelOutcome = 0;
            resetPlayerStats();
            startLevel(true);
        }
        loadProgress++;
    }

    /**
     * An 88 pixel wide panel at the bottom: the loading text or the press-key prompt, above a bar
     * that fills step by step.
     */
    private static void drawLoading() {
        int x = centerX - 44;
        int y = screenHeight - 10 - lineHeight;
        graphics.setColor(0);
        graphics.fillRect(x, y, 88, 10 + lineHeight);
        if (loadProgress == loadStepLast) {
            drawTextAt(pressKeyTextX, y, 171);
        } else {
            drawTextAt(loadingTextX, y, 159);
        }
        drawProgressBar(x, y + lineHeight, 88, loadProgress, loadStepLast);
    }

    /**
     * The inner bar is progress * (width - 3) / total pixels wide. Example: health 60 of 100 in a
     * 32 pixel bar fills 60 * 29 / 100 = 17 pixels.
     */
    private static void drawProgressBar(int x, int y, int width, int progress, int total) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 6);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, 6);
        graphics.setColor(16776960);
        graphics.fillRect(x + 2, y + 2, progress * (width - 3) / total, 2);
    }

    /**
     * A fresh start: the path actor count is cleared and the level is reset fully.
     */
    private static void startLevel(boolean showTutorial) {
        resetActiveCount();
        resetLevel(true, showTutorial);
    }

    private static void resetLevel(boolean full, boolean showTutorial) {
        clearAllSlots();
        resetAnimations();
        resetWorld(full);
        if (full) {
            resetPlayerStats();
        }
        // resetWorld has already reset every cell (full) or restored the checkpoint backup (after
        // a lost life). This loop then re-enables all cells except kinds 0, 5, 8 and 11, so the
        // pickups those kinds spawn keep the state the reset gave them.
        if (cellTypes != null) {
            for (int index = 0; index < cellTypes.length; index++) {
                byte type;
                if ((type = cellTypes[index]) != 0 && type != 11 && type != 8 && type != 5) {
                    setCellSpawned(index, false);
                }
            }
        }
        // After a checkpoint was touched, a lost life respawns the player at the checkpoint's tile
        // instead of the level start.
        if (checkpointState > 0) {
            spawnPlayerAt(checkpointCol, checkpointRow);
        } else {
            spawnPlayerAt(startX, startY);
        }
        setCellSpawned(playerSpawnIndex, true);
        setFollowActor(0, 0);
        setCameraFollow(0);
        collected = 0;
        blockingActor = -1;
        // Level 3 drops the ball 768 units, twelve tiles, above the player at x 320. It becomes
        // blockingActor, which limits how far right the player can move.
        if (currentLevel == 3) {
            setLevelMode(1);
            spawnBall(320, actorY[0] - 768);
        }
        if (currentLevel == 8) {
            initSurvival();
            tutorialStep = 1;
        }
        if (currentLevel == 8 && showTutorial) {
            showingDialog = true;
            showDialog(365, 446, screenWidth - 36);
        } else {
            showingDialog = false;
        }
        deathTimer = 0;
        centerCamera();
        showHud();
        levelOutcome = 0;
    }


	public static int scaledWidth;

	private static int hitCount;
	private static int frameTimer;

	private static int maxLevel;
	private static Graphics gfx;

	private static int viewportWidth;
	private static int viewportHeight;

	private static int scaledViewport;

	private static int levelSetting;
	private static int endDelay;

	private static Image overlayImage;

	private static int promptX;
	private static int buttonLabelWidth;
	private static int footerX;
	private static int livesLabelWidth;
	private static int detailWidth;
	private static int resultWidth;
	private static int bonusWidth;
	private static int totalWidth;

	private static int mainMenuX;
	private static int mainMenuY;
	private static int pauseMenuX;
	private static int pauseMenuY;
	private static int extraMenuX;
	private static int extraMenuY;

	/**
	 * Each HUD panel slides between offset -10, hidden, and its top position at 4 per tick. A
	 * timed panel starts back out on its own after 32 ticks.
	 */
	private static boolean leftHudTimed;
	private static boolean rightHudTimed;
	private static int leftHudSpeed;
	private static int rightHudSpeed;
	private static int leftHudOffset;
	private static int rightHudOffset;
	private static int leftHudTimer;
	private static int rightHudTimer;
	private static boolean downPressed;

	/**
	 * Per-slot tables for the 34 actors. actorKind holds the def's kind (-1 for free), actorSprite
	 * and actorAnim hold the sprite and animation slot (-1 for none), and actorMode is the state
	 * runActorState dispatches on.
	 */
	private static byte[] actorKind;
	private static byte[] actorSprite;
	private static byte[] actorAnim;
	private static byte[] actorMode;

	/**
	 * touchType chooses the handleContact branch when the actor overlaps the player. hitType
	 * chooses the handleAttack branch when the whip reaches it.
	 */
	private static byte[] touchType;
	private static byte[] hitType;
	private static Object[] actorDefs;
	/**
	 * Per-slot scratch values. allocateSlots points several other names at these two arrays.
	 */
	private static int[] dx;
	private static int[] dy;
	private static int[] actorTrack;
	private static int[] slotDistance;
	private static int[] actorVelY;
	private static int[] baseY;
	private static int[] entityHits;


	/* libera los recursos y vuelve a entrar en el nivel */
	private static void restartLevel() {
		releaseAllResources();
		openSavedLevelSelect();
	}

	/* abre el menú de pausa */
	private static void openPauseMenu() {
		openMenu(pauseMenuOptions, 0, pauseMenuX, pauseMenuY, pauseMenuOptions.length);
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
		System.gc();
	}

	/**
	 * Reads the save, or starts fresh values when there is none, resets health and lives, and
	 * opens the level select on currentLevel with highestLevel as the last choice.
	 */
	private static void openSavedLevelSelect() {
		readSavedProgress();
		resetPlayerStats();
		openLevelSelect(currentLevel, highestLevel);
		setKeyHoldTracking(false);
		gameState = 11;
	}

	private static void showMainMenu() {
		setKeyHoldTracking(false);
		backgroundImage = loadImage(43);
		// A first save byte of -1 selects the continue menu, moved down half a line. It keeps
		// mainMenuCount unless that equals the full main menu length.
		if (saveData[0] == -1) {
			openMenu(noSaveMenuOptions, 0, mainMenuX,
				mainMenuY + (lineHeight >> 1) - 0,
				(mainMenuCount == mainMenuOptions.length ? noSaveMenuOptions.length : mainMenuCount));
		} else {
			openMenu(mainMenuOptions, 0, mainMenuX, mainMenuY, mainMenuCount);
		}
		requestSound(0);
		gameState = 0;
	}

	private static void unloadLevelSprites() {
		// For each id, the pose data is unloaded before the sprite.
		for (int i = 0; i < levelSpriteSets.length; i++) {
			unloadPoses(levelSpriteSets[i]);
			unloadSprite(levelSpriteSets[i]);
		}
	}

	/**
	 * One update per frame: it turns actionId into direction and fire flags, checks the cheat
	 * sequence, then runs the handler for gameState. Exceptions are printed and swallowed, so a
	 * failing tick does not end the game loop.
	 */
	public static final void tick() {
		try {
			readKeysState();
			checkCheatCode();
			// This runs before the state switch, so the extra menu (state 13) replaces gameplay
			// in the same tick.
			if (optionFlags[2] && actionId == 15 && gameState == 2) {
				openMenu(extraMenuOptions, 0, extraMenuX, extraMenuY, extraMenuOptions.length);
				gameState = 13;
			}
			switch (gameState) {
			case 0:
				updateMainMenu();
				return;
			case 2:
				// Slots 17 and 18 open the pause menu ahead of any other input during play.
				if (actionId == 17 || actionId == 18) {
					openPauseMenu();
					return;
				}
				// While a dialog is up only scrolling works. Fire closes it, and the actors run in
				// the same tick.
				if (showingDialog) {
					scrollDialog(actionId);
					if (!firePressed) {
						return;
					}
					showingDialog = false;
				}
				// Order matters: animations update poses, actors move, follow points chase them,
				// the camera aims at the followed point, and then visibility and spawning work
				// from the new camera.
				updateAnimations();
				dispatchActors();
				updateFollowPoints();
				updateHud();
				aimCamera(cameraFollow);
				updateSpriteVisibility();
				spawnNearbyCells();
				switch (levelOutcome) {
				case 1:
					resetLevel(false, false);
					return;
				case 2:
					startLevel(false);
					return;
				case 3:
					endDelay = 16;
					gameState = 14;
					return;
				}
				return;
			case 3:
				// The view size and centre are fixed here, once, and the first logo, entry 39, is
				// shown on white.
				viewWidth = GameScreen.screenWidth;
				viewHeight = GameScreen.screenHeight;
				centerX = GameScreen.screenWidth >> 1;
				centerY = GameScreen.screenHeight >> 1;
				backgroundImage = loadImage(39);
				gameState = 4;
				return;
			case 4:
				animTimer++;
				// Each logo stays 48 ticks, at least 6 seconds at the 125 ms frame floor, or until
				// a key is pressed.
				if (animTimer > 48 || canAct()) {
					backgroundImage = null;
					System.gc();
					// The font and text table load here, because computeMenuLayout in the next
					// state measures text with them.
					loadTitleImages();
					backgroundImage = loadImage(40);
					animTimer = 0;
					gameState = 5;
				}
				return;
			case 5:
				animTimer++;
				if (animTimer > 48 || canAct()) {
					backgroundImage = null;
					System.gc();
					computeMenuLayout();
					yesSelected = true;
					gameState = 7;
				}
				return;
			case 6:
				animTimer++;
				if (animTimer > 48 || canAct()) {
					// This must run before backgroundImage is set to null, because it reads the image
					// height. With 4 items, a line height of 20 and a gap of 4, the first part is
					// (245 - 76) >> 1 = 84.
					mainMenuY = 0 + (245 - (mainMenuCount * lineHeight - linePadding) >> 1)
						+ (GameScreen.screenHeight - backgroundImage.getHeight() >> 1);
					backgroundImage = null;
					System.gc();
					loadGameAssets();
					showMainMenu();
				}
				return;
			case 7:
				// Left or right toggles the highlighted answer, fire confirms it, and slots 17 and
				// 18 answer yes and no directly.
				if (leftPressed || rightPressed) {
					yesSelected = !yesSelected;
					return;
				}
				if (firePressed) {
					applySoundChoice();
					return;
				}
				if (actionId == 17) {
					yesSelected = true;
					applySoundChoice();
					return;
				}
				if (actionId == 18) {
					yesSelected = false;
					applySoundChoice();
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
				// Moves on to the loading steps one tick after startLoading, so the loading screen
				// is drawn first.
				gameState = 9;
				return;
			case 11:
				updateLevelSelect();
				return;
			case 12:
			case 18:
				updateTextScreen();
				return;
			case 13:
				updateExtraMenu();
				return;
			case 14:
				updateHud();
				// The world keeps drawing for 16 ticks after the goal before a key is accepted.
				if (endDelay > 0) {
					endDelay--;
					return;
				}
				if (canAct()) {
					// storyStage 1 shows the story once. After the increment later endings restart
					// the level directly.
					if (storyStage == 1) {
						storyStage++;
						releaseAllResources();
						backgroundImage = loadImage(45);
						// The index starts at -1, so the first fire press shows page 0.
						// storyPageEnds must be at least as long as storyPageStarts.
						pageIndex = -1;
						gameState = 15;
						setKeyHoldTracking(false);
					} else {
						// After the story has been shown once, further endings reload the level
						// select directly.
						restartLevel();
					}
				}
				return;
			case 15:
				scrollDialog(actionId);
				if (firePressed) {
					pageIndex++;
					if (pageIndex >= storyPageStarts.length) {
						backgroundImage = null;
						overlayImage = null;
						openSavedLevelSelect();
					} else {
						showDialog(storyPageStarts[pageIndex], storyPageEnds[pageIndex],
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
				// Yes marks the save as absent and opens the level select, which then starts a
				// fresh record. No returns to the main menu with the save untouched.
				if (action > 0) {
					if (action == 1) {
						saveData[0] = -1;
						openSavedLevelSelect();
					} else {
						showMainMenu();
					}
				}
				return;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the cursor image, the text table (resource 0) and the font sprite 10, then measures
	 * the digits and centres the sound prompt, text 7.
	 */
	private static void loadTitleImages() {
		cursorImage = loadImage(44);
		setTextData(0);
		loadSprite((byte) 10);
		setTextFont((byte) 10, (byte) 0);
		initTextParts();
		measureDigits();
		promptX = viewWidth - measureLine(7) >> 1;
		buttonLabelWidth = measureLine(4);
	}

	/**
	 * Computes menu positions and box sizes once from text widths. The pause and extra boxes are
	 * sized from their widest item plus 20 pixels for the cursor and padding.
	 */
	private static void computeMenuLayout() {
		soundLabelWidth = measureLine(79);
		loadingTextX = viewWidth - measureLine(159) >> 1;
		pressKeyTextX = viewWidth - measureLine(171) >> 1;
		noRecordTextX = viewWidth - measureLine(201) >> 1;
		tutorialTextX = viewWidth - measureLine(217) >> 1;
		selectTitleX = viewWidth - measureLine(189) >> 1;
		mainMenuX = viewWidth - (20 + maxLineWidth(mainMenuOptions)) >> 1;
		pauseBoxWidth = 20 + maxLineWidth(pauseMenuOptions) + 16;
		pauseBoxHeight = pauseMenuOptions.length * lineHeight - linePadding + 10;
		pauseBoxX = viewWidth - pauseBoxWidth >> 1;
		pauseBoxY = viewHeight - pauseBoxHeight >> 1;
		pauseMenuX = pauseBoxX + 8;
		pauseMenuY = pauseBoxY + 5;
		extraBoxWidth = 20 + measureLine(899) + 10 + buttonLabelWidth + 16;
		extraBoxHeight = extraMenuOptions.length * lineHeight - linePadding + 10;
		extraBoxX = viewWidth - extraBoxWidth >> 1;
		extraBoxY = viewHeight - extraBoxHeight >> 1;
		extraMenuX = extraBoxX + 8;
		extraMenuY = extraBoxY + 5;
		levelNameWidths = new int[10];
		// Entry 8 is skipped because its text offset is -1, and drawLevelSelect never reads it.
		for (int i = 0; i < 8; i++) {
			levelNameWidths[i] = measureLine(levelNameTexts[i]);
		}
		levelNameWidths[9] = measureLine(levelNameTexts[9]);
		measureLine(332);
		rightArrowWidth = measureLine(334);
		unitLabelWidth = measureLine(336);
		gameOverTextX = viewWidth - measureLine(811) >> 1;
		footerX = viewWidth - measureLine(821) >> 1;
		livesLabelWidth = measureLine(363);
		itemsLabelWidth = measureLine(341);
		rightSoftkeyWidth = measureLine(154);
		detailWidth = measureLine(448);
		resultWidth = measureLine(461);
		bonusWidth = measureLine(467);
		totalWidth = measureLine(474);
	}

	/**
	 * Allocates the play-time tables. initSpriteTables must run before loadMapHeader, because it
	 * sets mapHeaderId to -1 and tileSize to 16, which the header then replaces, and blockSize
	 * from the header sizes the viewport below.
	 */
	private static void loadGameAssets() {
		pathBuf = new int[2];
		loadSwingCurve();
		loadWhipShapes();
		initSpriteTables();
		initShapes();
		// Tracks and animation slots are sized to 34, one per actor slot.
		initTracks(34);
		loadMapHeader(0);
		initAnimations(34);
		initFollowPoints();
		allocateSlots();
		// The viewport is the smaller of the view and blockSize, centered. A 240 wide view with
		// blockSize 176 gives marginX (240 - 176) >> 1 = 32.
		viewportWidth = Math.min(viewWidth, blockSize);
		viewportHeight = Math.min(viewHeight, blockSize);
		marginX = viewWidth - viewportWidth >> 1;
		marginY = viewHeight - viewportHeight >> 1;
		scaledViewport = viewToScale(viewportWidth);
	}

	private static void applySoundChoice() {
		// The yes/no choice becomes soundEnabled, which later decides whether sound resumes.
		soundEnabled = yesSelected;
		// Shows picture 41 next, in state 6, which then positions the main menu and loads the game
		// assets.
		backgroundImage = loadImage(41);
		animTimer = 0;
		gameState = 6;
		requestSound(0);
	}

	/**
	 * Draws what gameState calls for through the static graphics field set by renderFrame. State
	 * 1, hidden, draws nothing, and exceptions are printed and swallowed like in tick.
	 */
	public static final void paintScreen(Graphics g) {
		try {
			gfx = g;
			switch (gameState) {
			case 0:
				drawMainMenu();
				break;
			case 2:
				// Play order: world, status bar, survival HUD, game over text, dialog, and the
				// letterbox last, so the borders cover anything drawn past the play area.
				paintWorld(g);
				drawStatusBar(g);
				drawSurvivalHud();
				if (lives <= 0) {
					drawGameOver();
				}
				if (showingDialog) {
					drawDialog();
				}
				drawLetterbox(g);
				break;
			case 4:
			case 5:
			case 19:
				drawBackground(0xFFFFFF);
				break;
			case 6:
			case 10:
				drawBackground(0);
				break;
			case 7: {
				drawBackground(0);
				setTextFont((byte) 10, (byte) 0);
				drawTextAt(promptX, viewHeight - 18 >> 1, 7);
				drawYesNo(18, viewWidth - (18 + buttonLabelWidth), viewHeight - 18 - 9);
				break;
			}
			case 8:
				drawPauseMenu();
				break;
			case 9:
				drawLoading();
				break;
			case 11:
				drawLevelSelect();
				break;
			case 12:
			case 18:
				drawTextScreen();
				break;
			case 13:
				drawExtraMenu();
				break;
			case 14:
				paintWorld(g);
				drawLevelEnd();
				drawLetterbox(g);
				break;
			case 15:
				drawStoryPage();
				break;
			case 17: {
				gfx.setColor(0);
				gfx.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				// Two centred lines of the overwrite question, 36 pixels apart, above the yes and
				// no choice.
				int top = GameScreen.screenHeight - 54 >> 1;
				drawTextAt(GameScreen.screenWidth - measureLine(229) >> 1, top, 229);
				top += 36;
				drawTextAt(GameScreen.screenWidth - measureLine(251) >> 1, top, 251);
				drawYesNo(18, viewWidth - (18 + buttonLabelWidth), viewHeight - 18 - 9);
				break;
			}
			}
			gfx = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* rellena de negro los márgenes alrededor de la zona de juego */
	private static void drawLetterbox(Graphics graphics) {
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0);
		if (marginX != 0) {
			graphics.fillRect(0, marginY, marginX, viewportHeight);
			graphics.fillRect(marginX + viewportWidth, marginY, marginX,
				viewportHeight);
		}
		if (marginY != 0) {
			graphics.fillRect(0, 0, viewWidth, marginY);
			graphics.fillRect(0, marginY + viewportHeight, viewWidth, marginY);
		}
	}

	private static void pauseOrResumeSound(boolean resume) {
		if (gameState == 0 || gameState == 12 || gameState == 18
				|| gameState == 6 || gameState == 16 || gameState == 11
				|| gameState == 15) {
			// Only the listed states touch sound. Resuming restarts it only when soundEnabled is
			// set, and pausing always stops it.
			if (resume) {
				if (soundEnabled) {
					requestSound(0);
				}
			} else {
				releaseSound();
			}
		}
	}

	/**
	 * Hiding during play opens the pause menu first, so showing again returns to that menu rather
	 * than live play. State 1 marks the hidden canvas. Showing again restores prevState and
	 * resumes sound only in the listed states.
	 */
	public static void togglePause(byte resume) {
		if (resume == 0) {
			if (gameState == 2) {
				openPauseMenu();
			}
			pauseOrResumeSound(false);
			prevState = gameState;
			gameState = 1;
		} else {
			if (prevState == 1) {
				return;
			}
			needsRedraw = true;
			gameState = prevState;
			pauseOrResumeSound(true);
		}
	}

	/* muestra los dos paneles del HUD */
	private static void showHud() {
		leftHudOffset = -10;
		showLeftHud(true);
		rightHudOffset = -10;
		showRightHud(true);
	}

	/**
	 * timed set means updateHud slides the panel back out after 32 ticks. An untimed panel stays
	 * until hideLeftHud.
	 */
	private static void showLeftHud(boolean timed) {
		leftHudSpeed = 4;
		leftHudTimer = 32;
		leftHudTimed = timed;
	}

	/**
	 * A timed panel ignores this and runs out its own timer.
	 */
	private static void hideLeftHud() {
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
		leftHudOffset += leftHudSpeed;
		if (leftHudOffset > 10) {
			leftHudOffset = 10;
		} else if (leftHudOffset < -10) {
			leftHudOffset = -10;
		}
		if (leftHudTimed) {
			leftHudTimer--;
			if (leftHudTimer < 0) {
				leftHudSpeed = -4;
			}
		}
		rightHudOffset += rightHudSpeed;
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

	/**
	 * The translate makes HUD y positions relative to the top of the play area. The left panel
	 * shows an icon, pose 7 of sprite 7, and a 32 pixel health bar. The right panel shows
	 * collected of itemTotal with icon pose 6.
	 */
	private static final void drawStatusBar(Graphics graphics) {
		graphics.translate(0, marginY);
		if (leftHudOffset != -10) {
			int statusX = marginX + 2 + 9;
			int statusY = leftHudOffset - 10;
			setSpriteFrame((byte) 7, (byte) 0);
			drawPose(statusX, statusY + 23, 7, 0);
			int barX = marginX + 4 + 19;
			drawProgressBar(barX, statusY + 3, 32, health, 100);
			// While on level 8 the lives text and the whole right panel are left out.
			if (currentLevel != 8) {
				drawTextAt(barX, leftHudOffset, 363);
				// lives indexes digitGlyphs, so it must stay within that table.
				drawTextAt(barX + livesLabelWidth, leftHudOffset, digitGlyphs[lives]);
			}
		}
		if (rightHudOffset != -10 && currentLevel != 8) {
			int rowY = rightHudOffset;
			int counterX = viewWidth - marginX - 21;
			clearTextParts();
			addTextPart(1, collected, 0);
			addTextPart(0, 341, itemsLabelWidth);
			addTextPart(1, itemTotal, itemTotalWidth);
			drawTextParts(counterX - 4, rowY - 14, 2);
			setSpriteFrame((byte) 7, (byte) 0);
			drawPose(counterX + 10, rowY, 6, 0);
		}
		graphics.translate(0, -marginY);
	}

	/* traduce la acción pulsada y las teclas mantenidas a direcciones y disparo */
	private static void readKeysState() {
		firePressed = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		// Held keys first: up or down, and a held left or right only together with one of them.
		// Then the tick's actionId adds its directions, with the diagonal slots setting two flags.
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

	/**
	 * Resource 2 holds a byte count followed by that many shorts, read as (y, x) pairs by
	 * updateSwing. Errors are ignored.
	 */
	private static void loadSwingCurve() {
		try {
			DataInputStream stream = new DataInputStream(openResource(2));
			byte count = stream.readByte();
			swingCurve = readShorts(count, stream);
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Resource 3 holds a shape count, then per shape a length and that many shorts. Errors are
	 * ignored.
	 */
	private static void loadWhipShapes() {
		try {
			DataInputStream stream = new DataInputStream(openResource(3));
			byte count = stream.readByte();
			whipShapes = new Object[count];
			for (int i = 0; i < count; i++) {
				short length = stream.readShort();
				whipShapes[i] = readShorts(length, stream);
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static void allocateSlots() {
		actorKind = new byte[34];
		actorSprite = new byte[34];
		actorAnim = new byte[34];
		actorMode = new byte[34];
		actorX = new int[34];
		actorY = new int[34];
		actorCell = new int[34];
		actorTimer = new int[34];
		actorDefs = new Object[34];
		actorMinX = new int[34];
		actorMaxX = new int[34];
		actorMinY = new int[34];
		actorMaxY = new int[34];
		touchType = new byte[34];
		hitType = new byte[34];
		dx = new int[34];
		dy = new int[34];
		/* varios nombres comparten los mismos arrays */
		actorTrack = dx;
		slotDistance = dy;
		actorVelY = dx;
		baseY = dy;
		entityHits = dx;
		// two screen effects: the ball's landing and the hazard's hit
		effectX = new int[2];
		effectY = new int[2];
		effectTimer = new int[2];
		effectRange = new int[2];
		effectSpeed = new int[2];
		// The new actorKind array holds 0, not -1, so clearSlot does not return early. It marks
		// every slot free (-1), which findFreeSlot depends on.
		clearAllSlots();
	}

	private static void clearAllSlots() {
		for (int i = 0; i < 34; i++) {
			clearSlot(i);
		}
	}

	/**
	 * Searches slots from `from` up to but not including `to`. Returns -1 when all are taken.
	 */
	private static int findFreeSlot(int from, int to) {
		for (; from < to; from++) {
			if (actorKind[from] == -1) {
				return from;
			}
		}
		return -1;
	}

	/**
	 * Frees the slot's sprite and animation and marks the slot free. Its position is left as it
	 * was.
	 */
	private static void clearSlot(int slot) {
		if (actorKind[slot] == -1) {
			return;
		}
		if (actorSprite[slot] >= 0) {
			freeSprite(actorSprite[slot]);
		}
		if (actorAnim[slot] > 0) {
			releaseAnimation(actorAnim[slot]);
		}
		actorKind[slot] = -1;
	}

	public static void spawnCellActor(int cell, int col, int row) {
		// Unknown kinds do nothing. Kinds 16 and 17 share objectConfig16 and differ only in the
		// fourth argument, as do kinds 13 and 22.
		switch (cellTypes[cell]) {
		case 1:
			spawnEntity(cell, col, row, 1, monkeyConfig1);
			return;
		case 2:
			spawnEntity(cell, col, row, 1, shamanConfig2);
			return;
		case 3:
			spawnPiranha(cell, col, row);
			return;
		case 4:
			spawnPath(cell, col, row, eagleConfig4);
			return;
		case 5:
			spawnOnTile(cell, col, row, objectConfig11);
			return;
		case 6:
			spawnPath(cell, col, row, snakeConfig3);
			return;
		case 7:
			spawnPlant(cell, col, row);
			return;
		case 8:
			spawnOnTile(cell, col, row, objectConfig12);
			return;
		case 9:
			spawnOnTile(cell, col, row, objectConfig14);
			return;
		case 10:
			// While on level 8 this kind is hidden instead of running its script.
			if (currentLevel == 8) {
				setCellSpawned(cell, true);
				return;
			}
			spawnOnTile(cell, col, row, objectConfig15);
			return;
		case 11:
			spawnOnTile(cell, col, row, objectConfig13);
			return;
		case 12:
			spawnPath(cell, col, row, objectConfig10);
			return;
		case 13:
			spawnSidePlant(cell, col, row, 1);
			return;
		case 14:
			spawnPath(cell, col, row, objectConfig10Alt);
			return;
		case 15:
			spawnOnTile(cell, col, row, objectConfig20);
			return;
		case 16:
			spawnEntity(cell, col, row, 1, objectConfig16);
			return;
		case 17:
			spawnEntity(cell, col, row, 2, objectConfig16);
			return;
		case 18:
			spawnEntity(cell, col, row, 1, objectConfig17);
			return;
		case 19:
			spawnOnTile(cell, col, row, tutorialConfig21High);
			return;
		case 20:
			spawnOnTile(cell, col, row, tutorialConfig21Mid);
			return;
		case 21:
			spawnOnTile(cell, col, row, tutorialConfig21Low);
			return;
		case 22:
			spawnSidePlant(cell, col, row, 2);
			return;
		default:
			return;
		}
	}

    //Pantalla de Juego

	private static int NUM_MAPS;
	public static int[] spriteX;

	private static int blinkTimer;
	private static boolean canJump;
	private static int idleTimer;
	private static int catchTimer;

	private static int spareR;

	private static int[] followOffsetX;
	private static int heldObjectIndex;

	private static int slideY;
	private static int bounceCount;
	private static int grabX;
	private static int grabY;
	private static int waitX;
	private static int waitY;
	private static int altPanelX;
	private static int altPanelY;

	private static int loadStep;
	private static int loadBlink;
	private static int footTimer;
	private static int coolDown;
	private static int changedFlag;

	/**
	 * Per-actor tables; the loops walk 34 slots, and actorKind -1 marks an empty one.
	 */

	private static int[] followActor;

	private static int[] cameraFocusX;

	private static int[] cameraFocusY;


	private static int[] followOffsetY;

	private static int idleTicks;



	private static int curveIndex;

	private static int curveStep;

	private static int curveQuadrant;

	private static int whipSlot;

	private static int whipPhase;

	private static boolean whipPhaseRepeated;

	// the swing rope, drawn by drawShape: colour (opcode 3), then a line (opcode 0) to the player
	private static short[] ropeShape = { 3, 96, 12304, 0, 0, 0 };

	private static int ropeSlot;

	private static boolean ledgeFound;

	private static int ledgeX;

	private static int ledgeY;


	private static int ridingPlatform;

	private static int boundsLeft;

	private static int boundsTop;

	private static int boundsRight;

	private static int boundsBottom;

	private static int playerBoxShiftX;

	private static int playerBoxShiftY;

	/**
	 * Finds the player start, kind 0, and counts kind 11 cells as the level's items. The total is
	 * stored in the save record for the level select and measured for the HUD.
	 */
	private static void scanTiles() {
		final int len;
		if (GameScreen.cellTypes == null) {
			return;
		}
		GameScreen.itemTotal = 0;
		for (int n = len = GameScreen.cellTypes.length, i = 0; i < n; ++i) {
			switch (GameScreen.cellTypes[i]) {
				case 0: {
					GameScreen.playerSpawnIndex = i;
					GameScreen.startX = (GameScreen.cellColumns[i] & 0xFF);
					GameScreen.startY = (GameScreen.cellRows[i] & 0xFF);
					break;
				}
				case 11: {
					++GameScreen.itemTotal;
					break;
				}
			}
		}
		setLevelTotal(GameScreen.currentLevel, GameScreen.itemTotal);
		GameScreen.itemTotalWidth = getNumberWidth(GameScreen.itemTotal);
	}

	private static void initFollowPoints() {
		followActor = new int[2];
		cameraFocusX = new int[2];
		cameraFocusY = new int[2];
		followOffsetX = new int[2];
		followOffsetY = new int[2];
		for (int n = 0; n < 2; ++n) {
			// -1 leaves a buffer idle; updateFollowPoints skips it until setFollowActor gives it an actor.
			followActor[n] = -1;
		}
	}

	/**
	 * -1 leaves the camera where it is, which grabbedByEnemy uses to stop following the player.
	 */
	private static void aimCamera(int n) {
		if (n >= 0) {
			setCameraTarget(cameraFocusX[n], cameraFocusY[n]);
		}
	}

	/**
	 * Snaps the smoothed focus straight onto the actor, so the camera does not glide in from an
	 * old position.
	 */
	private static void setFollowActor(int bufferIndex, int targetIndex) {
		followActor[bufferIndex] = targetIndex;
		if (targetIndex < 0) {
			return;
		}
		cameraFocusX[bufferIndex] = actorX[targetIndex];
		cameraFocusY[bufferIndex] = actorY[targetIndex];
		followOffsetY[bufferIndex] = 0;
		followOffsetX[bufferIndex] = 0;
	}

	private static void updateFollowPoints() {
		for (int i = 0; i < followActor.length; ++i) {
			if (followActor[i] >= 0) {
				stepFollowPoint(i);
			}
		}
	}

	private static void stepFollowPoint(int bufferIndex) {
		// The followed point is the actor plus a per-buffer offset; followOffsetY[0] is -192 (above the
		// feet) while standing and 64 after startCrouch.
		final int goalX = actorX[followActor[bufferIndex]] + followOffsetX[bufferIndex];
		final int goalY = actorY[followActor[bufferIndex]] + followOffsetY[bufferIndex];
		int step;
		// Moves the focus a quarter of the larger axis distance each tick, so the camera eases in.
		// Example: 400 units away moves 100. Gaps under 4 give a step of 0 and are left as they
		// are.
		if ((step = Math.max(Math.abs(goalX - cameraFocusX[bufferIndex]), Math.abs(goalY - cameraFocusY[bufferIndex])) >> 2) != 0) {
			bresenhamLine(pathBuf, cameraFocusX[bufferIndex], cameraFocusY[bufferIndex], goalX, goalY, step);
			cameraFocusX[bufferIndex] = pathBuf[0];
			cameraFocusY[bufferIndex] = pathBuf[1];
		}
	}

	private static void dispatchActors() {
		int sprite;
		// Slots with actorKind -1 are empty and a negative actorMode pauses a slot; both passes
		// skip them.
		for (int i = 0; i < 34; ++i) {
			if (actorKind[i] != -1) {
				if (actorMode[i] >= 0) {
					runActorState(i);
				}
			}
		}
		// Positions are copied to the sprites only after every actor has moved, so drawing sees
		// this tick's final positions.
		for (int j = 0; j < 34; ++j) {
			if (actorKind[j] != -1) {
				if ((sprite = actorSprite[j]) >= 0) {
					spriteX[sprite] = actorX[j];
					spriteY[sprite] = actorY[j];
				}
			}
		}
	}

	private static void runActorState(int slot) {
		// Modes 0-11, 23, 28 and 29 work on slot 0 and ignore slot; the rest act on that slot. Unknown
		// modes do nothing.
		switch (actorMode[slot]) {
			case 0: {
				updateIdle();
				break;
			}
			case 1: {
				updateJump();
				break;
			}
			case 2: {
				updateLedgeHang();
				break;
			}
			case 3: {
				updateLedgeClimb();
				break;
			}
			case 4: {
				updateSwing();
				break;
			}
			case 5: {
				updateWhip();
				break;
			}
			case 6: {
				updateCrouch();
				break;
			}
			case 7: {
				updateCrawl();
				break;
			}
			case 8: {
				updateStandUp();
				break;
			}
			case 9: {
				updateClimb();
				break;
			}
			case 10: {
				updateBarHang();
				break;
			}
			case 11: {
				updateFall();
				break;
			}
			case 12: {
				tickPiranhaWait(slot);
				break;
			}
			case 13: {
				tickPlant(slot);
				break;
			}
			case 14: {
				tickPiranhaLeap(slot);
				break;
			}
			case 15: {
				tickSink(slot);
				break;
			}
			case 16: {
				tickPiranhaResurface(slot);
				break;
			}
			case 17: {
				tickShooterWait(slot);
				break;
			}
			case 18: {
				tickShooter(slot);
				break;
			}
			case 19: {
				moveProjectile(slot);
				break;
			}
			case 20: {
				followTrack(slot);
				break;
			}
			case 21: {
				tickPlantSwallow(slot);
				break;
			}
			case 22: {
				stepEnemy(slot);
				break;
			}
			case 23: {
				updateLifeLost();
				break;
			}
			case 24: {
				tickWaitForRider(slot);
				break;
			}
			case 25: {
				checkAlive(slot);
				break;
			}
			case 26: {
				updateFalling(slot);
				break;
			}
			case 27: {
				updateRoller(slot);
				break;
			}
			case 28: {
				updateSurvival();
				break;
			}
			case 29: {
				updateWaveDelay();
				break;
			}
		}
	}

	// Clamps a horizontal move of the player to the map edges and to the blocking actor.
	private static int clampDeltaX(final int moveX) {
		int delta;
		if ((delta = sweepHorizontal(GameScreen.actorX[0] + GameScreen.boundsLeft, GameScreen.actorY[0] + GameScreen.boundsTop, GameScreen.actorX[0] + GameScreen.boundsRight, GameScreen.actorY[0] + GameScreen.boundsBottom, moveX)) < 0) {
			if (GameScreen.actorX[0] + GameScreen.boundsLeft + delta < 0) {
				delta = -(GameScreen.actorX[0] + GameScreen.boundsLeft);
			}
		} else if (delta > 0 && GameScreen.actorX[0] + GameScreen.boundsRight + delta >> 6 >= GameScreen.mapCols << 4) {
			delta = -(GameScreen.actorX[0] + GameScreen.boundsRight - (GameScreen.mapCols << 10));
		}
		if (GameScreen.blockingActor >= 0 && delta >= 0 && delta > 0 && GameScreen.actorX[0] + GameScreen.boundsRight + delta > GameScreen.actorX[GameScreen.blockingActor] + GameScreen.menuIndex) {
			delta = GameScreen.actorX[GameScreen.blockingActor] + GameScreen.menuIndex - (GameScreen.actorX[0] + GameScreen.boundsRight);
		}
		return delta;
	}

	/**
	 * Sweeps the player's box down by moveY and returns how far it can move before a kind 2 floor,
	 * or moveY when nothing is in the way.
	 */
	private static int probeDistance(final int moveY) {
		return sweepVertical(GameScreen.actorX[0] + GameScreen.boundsLeft, GameScreen.actorY[0] + GameScreen.boundsTop, GameScreen.actorX[0] + GameScreen.boundsRight, GameScreen.actorY[0] + GameScreen.boundsBottom, moveY);
	}

	private static void spawnPlayerAt(final int col, final int row) {
		// These are the centre of tile column col and the last unit of tile row row, e.g. col 3 and row
		// 5 give 224 and 383.
		final int x = col * 64 + 32;
		final int y = row * 64 + 64 - 1;
		// The standing camera offset, 192 units above the feet.
		GameScreen.followOffsetY[0] = -192;
		spawnEntity(x, y, GameScreen.protaConfig0);
		faceDirection(2);
		GameScreen.boundsLeft = -32;
		GameScreen.boundsRight = 32;
		GameScreen.boundsTop = -64 - 128;
		GameScreen.boundsBottom = 0;
		GameScreen.playerBoxShiftX = 0;
		GameScreen.playerBoxShiftY = 0;
		GameScreen.frameIndexA = 0;
		GameScreen.ridingPlatform = -1;
		GameScreen.whipSlot = -1;
		GameScreen.idleTicks = 32;
	}

	/**
	 * Mode 0, standing. It reads the direction flags, starts the matching action or plays the idle
	 * animation, and handles the HUD, platform fall-off, blinking and contacts.
	 */
	private static void updateIdle() {
		boolean b = false;
		// The order sets key priority: diagonal jumps beat single keys, and downPressed beats a
		// plain jump.
		if (upPressed && rightPressed) { //UP + RIGHT
			faceDirection(2);
			startJump(24, -60);
		} else if (upPressed && leftPressed) { //UP + LEFT
			faceDirection(1);
			startJump(24, -60);
		} else if (downPressed) {
			startCrouch();
		} else if (upPressed) { //JUMP
			startJump(0, -60);
		} else if (leftPressed) { //LEFT
			// The first press toward the other side only turns the player around. Walking starts
			// on the next tick.
			if (getFacing(0) != 1) {
				faceDirection(1);
			} else {
				walkStep(1, -32);
			}
		} else if (rightPressed) { //RIGHT
			if (getFacing(0) != 2) {
				faceDirection(2);
			} else {
				walkStep(2, 32);
			}
		} else if (firePressed) {
			startWhip();
		} else {
			b = true;
			if (getAnimationStart(GameScreen.actorAnim[0]) != 4) {
				startAnimation(GameScreen.actorAnim[0], 4, 1, true);
			}
		}
		// After 32 idle ticks both HUD panels slide in untimed. Any action resets the count and
		// slides untimed panels back out.
		if (b) {
			--GameScreen.idleTicks;
			if (GameScreen.idleTicks < 0) {
				showLeftHud(false);
				showRightHud(false);
			}
		} else {
			GameScreen.idleTicks = 32;
			hideLeftHud();
			hideRightHud();
		}
		// While riding a platform, passing mapRows * blockSize after scaleToView knocks the
		// player off with a zero-speed hurt.
		if (GameScreen.ridingPlatform >= 0 && scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.blockSize) {
			startHurt(0, 0);
			return;
		}
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * probeDistance(1) > 0 means there is no floor right under the feet. Off a platform the player
	 * falls unless a platform is found. On a platform, leaving its half width drops the player one
	 * unit and starts a fall.
	 */
	private static void fallIfUnsupported() {
		if (probeDistance(1) > 0) {
			if (GameScreen.ridingPlatform < 0) {
				if (!findPlatformBelow(GameScreen.actorY[0])) {
					startJump(0, 0);
				}
			} else if (GameScreen.ridingPlatform >= 0 && Math.abs(GameScreen.actorX[0] - GameScreen.actorX[GameScreen.ridingPlatform]) > GameScreen.platformHalfWidth) {
				++GameScreen.actorY[0];
				startJump(0, 0);
			}
		}
	}

	/**
	 * Turns, moves by the wall-limited delta (32 units, half a tile), starts the walk animation
	 * and checks the footing.
	 */
	private static void walkStep(final int direction, final int walkDelta) {
		faceDirection(direction);
		GameScreen.actorX[0] += clampDeltaX(walkDelta);
		if (getAnimationStart(GameScreen.actorAnim[0]) != 71) {
			startAnimation(GameScreen.actorAnim[0], 71, 1, true);
		}
		fallIfUnsupported();
	}

	private static boolean findPlatformBelow(final int n) {
		for (int i = 1; i < 34; ++i) {
			// Slot 0 is skipped. The first type-10 actor within platformHalfWidth whose top lies between n
			// and the current foot y is taken, so passing the previous foot y catches platforms
			// crossed in one step.
			if (GameScreen.actorKind[i] == 10 && Math.abs(GameScreen.actorX[0] - GameScreen.actorX[i]) <= GameScreen.platformHalfWidth && GameScreen.actorY[0] >= GameScreen.actorY[i] && n <= GameScreen.actorY[i]) {
				boardPlatform(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * The drift speed is applied in the facing direction.
	 */
	private static void startJump(final int driftSpeed, final int launchSpeed) {
		GameScreen.followOffsetY[0] = -192;
		resetHitBoxes();
		GameScreen.ridingPlatform = -1;
		// Vertical speed is positive downward and gains 8 per substep. -60 gives -56, -48, ... and
		// turns downward after 7 substeps; launchSpeed 0 starts a plain fall at 4.
		GameScreen.playerSpeedY = launchSpeed + 4;
		if (getFacing(0) == 2) {
			GameScreen.playerSpeedX = driftSpeed;
		} else {
			GameScreen.playerSpeedX = -driftSpeed;
		}
		startAnimation(GameScreen.actorAnim[0], 34, 0, false);
		if (GameScreen.playerSpeedY >= 0) {
			setAnimationFrame(GameScreen.actorAnim[0], 3);
		}
		GameScreen.actorMode[0] = 1;
		requestSound(-1);
	}

	/**
	 * Mode 1 runs two airborne substeps per tick, the second only when the first did not end the
	 * jump.
	 */
	private static void updateJump() {
		updateAirborne();
		if (GameScreen.actorMode[0] == 1) {
			updateAirborne();
		}
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * One airborne substep. Fire starts an air whip, left and right set the drift, and the
	 * animation frame follows the vertical speed. Then the player moves, catches a bar, ledge,
	 * climbable area or platform, lands or falls off the map, drifts, and gains 8 of downward
	 * speed.
	 */
	private static void updateAirborne() {
		final int startSpeedY = GameScreen.playerSpeedY;
		if (GameScreen.whipSlot < 0 && firePressed) {
			GameScreen.whipSlot = addShape((short[]) GameScreen.whipShapes[0], GameScreen.actorX[0], GameScreen.actorY[0], 5);
			if (getFacing(0) == 2) {
				setShapeFlags(GameScreen.whipSlot, 1);
			}
			startAnimation(GameScreen.actorAnim[0], 80, 1, false);
			setAnimationFrame(GameScreen.actorAnim[0], 1);
			requestSound(2);
		}
		if (GameScreen.whipSlot < 0) {
			if (leftPressed) {  //LEFT
				GameScreen.playerSpeedX = -24;
				faceDirection(1);
			} else if (rightPressed) { //RIGHT
				GameScreen.playerSpeedX = 24;
				faceDirection(2);
			}

			if (startSpeedY <= 0) {
				if (getAnimationFrame(GameScreen.actorAnim[0]) == 0) {
					setAnimationFrame(GameScreen.actorAnim[0], 1);
				} else if (GameScreen.playerSpeedY > -8) {
					setAnimationFrame(GameScreen.actorAnim[0], 3);
				} else if (GameScreen.playerSpeedY > -16) {
					setAnimationFrame(GameScreen.actorAnim[0], 2);
				}
			} else if (GameScreen.playerSpeedY > 16) {
				setAnimationFrame(GameScreen.actorAnim[0], 5);
			} else if (GameScreen.playerSpeedY > 8) {
				setAnimationFrame(GameScreen.actorAnim[0], 4);
			}
		}

		// Upward movement is not swept. Only falling is limited by the floor check.
		int clearanceDistance = startSpeedY;
		if (GameScreen.playerSpeedY > 0) {
			clearanceDistance = probeDistance(clearanceDistance);
		}
		GameScreen.actorY[0] += clearanceDistance;
		final int x = GameScreen.actorX[0] >> 6;
		final int y = GameScreen.actorY[0] >> 6;
		if (GameScreen.playerSpeedY > 0) {
			if (GameScreen.whipSlot < 0) {
				// Checks every tile row the feet crossed this substep. A kind 0 tile three rows
				// above the feet is a bar to grab.
				for (int i = (GameScreen.actorY[0] - clearanceDistance) >> 6; i <= y; ++i) {
					if (getTileKindAt(1, x, i - 3) == 0) {
						grabBar(i);
						return;
					}
				}
				if (GameScreen.playerSpeedY > 0) {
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
		if (GameScreen.playerSpeedY > 0) {
			// The sweep stopping short of the full speed means the feet reached a floor, so the
			// player lands in mode 0.
			if (clearanceDistance < GameScreen.playerSpeedY) {
				releaseWhip();
				setAnimationFrame(GameScreen.actorAnim[0], 6);
				GameScreen.actorMode[0] = 0;
				requestSound(-1);
			} else if (scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.blockSize) {
				releaseWhip();
				loseLife();
				return;
			}
		}
		// Drift only applies on substeps with vertical movement. Hitting the top of the arc, with
		// a vertical speed of 0, skips it.
		if (clearanceDistance != 0) {
			if (GameScreen.playerSpeedX != 0) {
				GameScreen.actorX[0] += clampDeltaX(GameScreen.playerSpeedX);
			}
		}
		if (GameScreen.whipSlot >= 0) {
			updateWhipShape();
			if (GameScreen.actorMode[0] != 1) {
				return;
			}
			if (!isAnimationPlaying(GameScreen.actorAnim[0])) {
				releaseWhip();
			}
		}
		GameScreen.playerSpeedY += 8;
	}

	private static void releaseWhip() {
		if (GameScreen.whipSlot >= 0) {
			freeShape(GameScreen.whipSlot);
			GameScreen.whipSlot = -1;
		}
	}

	/**
	 * Knocks the player back against the facing direction and makes sure the sprite is drawn. Mode
	 * 11 ends in a lost life when the player lands.
	 */
	private static void startHurt(final int driftSpeed, final int launchSpeed) {
		if (GameScreen.actorMode[0] == 4) {
			freeShape(GameScreen.ropeSlot);
		}
		releaseWhip();
		setSpriteDrawn(GameScreen.actorSprite[0], true);
		GameScreen.ridingPlatform = -1;
		GameScreen.playerSpeedY = launchSpeed + 4;
		if (getFacing(0) == 2) {
			GameScreen.playerSpeedX = -driftSpeed;
		} else {
			GameScreen.playerSpeedX = driftSpeed;
		}
		startAnimation(GameScreen.actorAnim[0], 138, 0, false);
		GameScreen.actorMode[0] = 11;
	}

	/**
	 * Mode 11 runs two fall substeps per tick, the second only when still in mode 11.
	 */
	private static void updateFall() {
		updateFallStep();
		if (GameScreen.actorMode[0] == 11) {
			updateFallStep();
		}
	}

	/**
	 * Like a jump substep without control: touching a floor or falling past the bottom of the map
	 * loses a life.
	 */
	private static void updateFallStep() {
		int n = GameScreen.playerSpeedY;
		if (GameScreen.playerSpeedY > 0) {
			n = probeDistance(n);
		}
		GameScreen.actorY[0] += n;
		if (n <= 0) {
			if (getAnimationFrame(GameScreen.actorAnim[0]) == 0) {
				setAnimationFrame(GameScreen.actorAnim[0], 1);
			} else if (GameScreen.playerSpeedY > -8) {
				setAnimationFrame(GameScreen.actorAnim[0], 2);
			}
		} else if (GameScreen.playerSpeedY > 16) {
			setAnimationFrame(GameScreen.actorAnim[0], 4);
		} else if (GameScreen.playerSpeedY > 8) {
			setAnimationFrame(GameScreen.actorAnim[0], 3);
		}
		if (GameScreen.playerSpeedY > 0) {
			if (n < GameScreen.playerSpeedY) {
				setAnimationFrame(GameScreen.actorAnim[0], 5);
				loseLife();
				return;
			}
			if (scaleToView(GameScreen.actorY[0] + GameScreen.boundsTop) > GameScreen.mapRows * GameScreen.blockSize) {
				setAnimationFrame(GameScreen.actorAnim[0], 5);
				loseLife();
				return;
			}
		}
		if (n != 0) {
			if (GameScreen.playerSpeedX != 0) {
				GameScreen.actorX[0] += clampDeltaX(GameScreen.playerSpeedX);
			}
		}
		GameScreen.playerSpeedY += 8;
	}

	private static void loseLife() {
		// 16 frames pass before updateLifeLost decides.
		GameScreen.actorTimer[0] = 16;
		GameScreen.actorMode[0] = 23;
		// With optionFlags[0] set, health and lives are left unchanged.
		if (GameScreen.optionFlags[0]) {
			return;
		}
		GameScreen.health = 0;
		if (GameScreen.lives > 0) {
			--GameScreen.lives;
		}
	}

	private static void updateLifeLost() {
		if (GameScreen.actorTimer[0] > 0) {
			--GameScreen.actorTimer[0];
			return;
		}
		// With lives at 0 and canAct false, the player stays in mode 23 and retries every
		// frame.
		if (GameScreen.lives <= 0) {
			if (canAct()) {
				GameScreen.levelOutcome = 2;
				return;
			}
		} else {
			releaseWhip();
			GameScreen.health = 100;
			GameScreen.levelOutcome = 1;
		}
	}

	/**
	 * Looks for a ledge in the column ahead of the leading edge: a kind 2 tile with kind 3 above
	 * it, a kind 3 tile on the player's side, and 32 units of free space below the feet. The
	 * leading edge must be in the half of its tile nearest that column. A hit hangs the player 2
	 * units inside the ledge tile's edge, one unit above its top.
	 */
	private static void scanLedge(final int prevFootY) {
		final int direction = getFacing(0);
		boolean inLeadingHalf;
		int edgeX;
		if (direction == 1) {
			edgeX = (GameScreen.actorX[0] + GameScreen.boundsLeft);
			inLeadingHalf = ((edgeX & 0x3F) <= 32);
		} else {
			edgeX = (GameScreen.actorX[0] + GameScreen.boundsRight);
			inLeadingHalf = ((edgeX & 0x3F) >= 32);
		}
		if (!inLeadingHalf) {
			GameScreen.ledgeFound = false;
			return;
		}
		int x = edgeX >> 6;
		if (direction == 1) {
			--x;
		} else {
			++x;
		}
		// Scans the rows passed by a point 160 above the feet between the previous foot y prevFootY and
		// now. prevFootY must not exceed actorY[0]; otherwise the loop is empty and ledgeFound keeps its
		// old value.
		for (int lastRow = (GameScreen.actorY[0] - 128 - 32) >> 6, i = (prevFootY - 128 - 32) >> 6, j = i; j <= lastRow; ++j) {
			if (getTileKindAt(1, x, j) == 2 && getTileKindAt(1, x, j - 1) == 3 && probeDistance(32) == 32 && ((direction == 1) ? (getTileKindAt(1, x + 1, j) == 3) : (getTileKindAt(1, x - 1, j) == 3))) {
				GameScreen.ledgeFound = true;
				GameScreen.ledgeX = x << 6;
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

	/**
	 * The hang position is already known, so the player is moved onto it. playerBoxShiftY 192
	 * drops the contact box below the hanging body.
	 */
	private static void climbLedge() {
		startAnimation(GameScreen.actorAnim[0], 153, 1, true);
		GameScreen.actorX[0] = GameScreen.ledgeX;
		GameScreen.actorY[0] = GameScreen.ledgeY;
		GameScreen.actorMode[0] = 2;
		if (getFacing(0) == 2) {
			// playerBoxShiftX equals the x shift dropFromLedge makes when the player lets go.
			GameScreen.playerBoxShiftX = -GameScreen.boundsRight - 3;
		} else {
			GameScreen.playerBoxShiftX = -GameScreen.boundsLeft + 3;
		}
		GameScreen.playerBoxShiftY = 192;
	}

	/**
	 * Up without pulling away climbs up in mode 3. Up while pressing away from the wall jumps off
	 * sideways, and down lets go.
	 */
	private static void updateLedgeHang() {
		final int direction = getFacing(0);
		if (upPressed) { //TOP
			if ((direction == 2 && !leftPressed) || (direction == 1 && !rightPressed)) {
				GameScreen.playerBoxShiftX = 0;
				GameScreen.playerBoxShiftY = 0;
				startAnimation(GameScreen.actorAnim[0], 198, 1, false);
				GameScreen.actorMode[0] = 3;
			} else {
				dropFromLedge(direction);
				if (leftPressed) {
					faceDirection(1);
				} else {
					faceDirection(2);
				}
				startJump(24, -60);
			}
		} else if (downPressed) {
			dropFromLedge(direction);
			startJump(0, 0);
		}
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * Goes back to a standing spot: 257 units down (four tiles plus one) and out past the wall by
	 * the box half width plus 3.
	 */
	private static void dropFromLedge(final int n) {
		GameScreen.actorY[0] += 257;
		if (n == 2) {
			GameScreen.actorX[0] = GameScreen.actorX[0] - GameScreen.boundsRight - 3;
		} else {
			GameScreen.actorX[0] = GameScreen.actorX[0] - GameScreen.boundsLeft + 3;
		}
		GameScreen.playerBoxShiftX = 0;
		GameScreen.playerBoxShiftY = 0;
	}

	private static void updateLedgeClimb() {
		if (!isAnimationPlaying(GameScreen.actorAnim[0])) {
			startAnimation(GameScreen.actorAnim[0], 4, 1, true);
			GameScreen.actorMode[0] = 0;
		}
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * Starts mode 4 around the pivot. The quadrant depends on the facing, and the rope is added as
	 * a shape from the pivot to the player.
	 */
	private static void startSwing(final int swingPivotX, final int swingPivotY) {
		GameScreen.ridingPlatform = -1;
		startAnimation(GameScreen.actorAnim[0], 218, 0, false);
		GameScreen.swingPivotX = swingPivotX;
		GameScreen.swingPivotY = swingPivotY;
		GameScreen.curveIndex = 0;
		GameScreen.curveStep = 2;
		if (getFacing(0) == 1) {
			GameScreen.curveQuadrant = 0;
		} else {
			GameScreen.curveQuadrant = 2;
		}
		GameScreen.ropeSlot = addShape(GameScreen.ropeShape, GameScreen.swingPivotX, GameScreen.swingPivotY, 1);
		GameScreen.ropeShape[4] = (short)(GameScreen.actorX[0] - GameScreen.swingPivotX);
		GameScreen.ropeShape[5] = (short)(GameScreen.actorY[0] - GameScreen.swingPivotY);
		GameScreen.playerBoxShiftX = 0;
		GameScreen.playerBoxShiftY = 192;
		GameScreen.actorMode[0] = 4;
		updateSwing();
	}

	private static void updateSwing() {
		if (upPressed) {
			GameScreen.playerBoxShiftX = 0;
			GameScreen.playerBoxShiftY = 0;
			freeShape(GameScreen.ropeSlot);
			startJump(24, -60);
			return;
		}
		// swingCurve holds (y, x) pairs; quadrants 1 and 2 mirror x about swingPivotX.
		if (GameScreen.curveQuadrant != 1 && GameScreen.curveQuadrant != 2) {
			GameScreen.actorX[0] = GameScreen.swingPivotX + GameScreen.swingCurve[GameScreen.curveIndex + 1];
		} else {
			GameScreen.actorX[0] = GameScreen.swingPivotX - GameScreen.swingCurve[GameScreen.curveIndex + 1];
		}
		GameScreen.actorY[0] = GameScreen.swingPivotY + GameScreen.swingCurve[GameScreen.curveIndex];
		// The index walks the curve by 2 and then back. At each end the quadrant advances, giving
		// four quadrants per full swing, with quadrant 3 wrapping to 0.
		GameScreen.curveIndex += GameScreen.curveStep;
		if (GameScreen.curveIndex < 0) {
			GameScreen.curveIndex = 2;
			GameScreen.curveStep = 2;
			if (GameScreen.curveQuadrant == 3) {
				GameScreen.curveQuadrant = 0;
			} else {
				++GameScreen.curveQuadrant;
			}
		} else if (GameScreen.curveIndex >= GameScreen.swingCurve.length) {
			GameScreen.curveIndex = GameScreen.swingCurve.length - 4;
			GameScreen.curveStep = -2;
			++GameScreen.curveQuadrant;
		}
		// Picks frame 0 to 3 from the position along the curve, mirrored to 6 minus that in
		// quadrants 1 and 2 and again when facing right. Example: a curve of 20 shorts at index 10
		// gives 3 * 5 / 10 = 1.
		int prevPos = 3 * (GameScreen.curveIndex >> 1) / (GameScreen.swingCurve.length >> 1);
		if (GameScreen.curveQuadrant == 1 || GameScreen.curveQuadrant == 2) {
			prevPos = 6 - prevPos;
		}
		if (getFacing(0) == 2) {
			prevPos = 6 - prevPos;
		}
		setAnimationFrame(GameScreen.actorAnim[0], prevPos);
		// ropeShape[4] and [5] keep the offset from the swing slot's position to the player.
		GameScreen.ropeShape[4] = (short)(GameScreen.actorX[0] - GameScreen.shapeX[GameScreen.ropeSlot]);
		GameScreen.ropeShape[5] = (short)(GameScreen.actorY[0] - GameScreen.shapeY[GameScreen.ropeSlot]);
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * Mode 5, a standing whip. The shape is mirrored when facing right, and the mode ends when the
	 * whip animation does.
	 */
	private static void startWhip() {
		requestSound(2);
		GameScreen.whipSlot = addShape((short[]) GameScreen.whipShapes[0], GameScreen.actorX[0], GameScreen.actorY[0], 5);
		if (getFacing(0) == 2) {
			setShapeFlags(GameScreen.whipSlot, 1);
		}
		startAnimation(GameScreen.actorAnim[0], 116, 1, false);
		GameScreen.actorMode[0] = 5;
	}

	private static void updateWhip() {
		updateWhipShape();
		if (GameScreen.actorMode[0] != 5) {
			return;
		}
		if (!isAnimationPlaying(GameScreen.actorAnim[0])) {
			releaseWhip();
			startAnimation(GameScreen.actorAnim[0], 4, 1, true);
			GameScreen.actorMode[0] = 0;
		}
		tickBlink();
		checkPlayerContacts();
	}

	/**
	 * A finished animation reports frame -1, which uses shape 6. In the air the frame is one
	 * higher, because the air whip starts on frame 1 of a different animation. The shape follows
	 * the player and performAttack checks hits for the phase.
	 */
	private static void updateWhipShape() {
		int phase;
		if ((phase = getAnimationFrame(GameScreen.actorAnim[0])) == -1) {
			phase = 6;
		} else if (GameScreen.actorMode[0] == 1) {
			++phase;
		}
		// whipPhaseRepeated is true when the phase equals the previous call's phase.
		if (phase == GameScreen.whipPhase) {
			GameScreen.whipPhaseRepeated = true;
		} else {
			GameScreen.whipPhaseRepeated = false;
		}
		GameScreen.whipPhase = phase;
		GameScreen.shapeX[GameScreen.whipSlot] = GameScreen.actorX[0];
		GameScreen.shapeY[GameScreen.whipSlot] = GameScreen.actorY[0];
		GameScreen.shapePaths[GameScreen.whipSlot] = GameScreen.whipShapes[phase];
		performAttack();
	}

	/**
	 * The crouching box is wide and one tile high, and the camera drops to 64 below the feet. Mode
	 * 6 waits for the animation, then crawls in mode 7.
	 */
	private static void startCrouch() {
		if (leftPressed) {
			faceDirection(1);
		} else if (rightPressed) {
			faceDirection(2);
		}
		startAnimation(GameScreen.actorAnim[0], 135, 1, false);
		GameScreen.boundsLeft = -64 - 16;
		GameScreen.boundsRight = 64 + 16;
		GameScreen.boundsTop = -64 + 1;
		GameScreen.boundsBottom = 0;
		GameScreen.actorMinX[0] = -64 - 16;
		GameScreen.actorMaxX[0] = 64 + 16;
		GameScreen.actorMinY[0] = -64 + 1;
		GameScreen.actorMaxY[0] = 0;
		GameScreen.followOffsetY[0] = 64;
		GameScreen.actorMode[0] = 6;
	}

	private static void updateCrouch() {
		if (!isAnimationPlaying(GameScreen.actorAnim[0])) {
			GameScreen.actorMode[0] = 7;
		}
		tickBlink();
		checkPlayerContacts();
	}

    public static final String[] spritesPaths = {"prota", "aguila", "chaman", "mono",
            "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};
    private static int scrollOffset;
    private static boolean needsFullRedraw;
    private static int rowCount;
    private static int dialogHeight;
    private static int fallTimer;

    /**
     * Releasing down stands up only when canStand finds room. Otherwise the player keeps crawling
     * or stays low.
     */
    private static void updateCrawl() {
        if (!downPressed) {
            if (canStand()) {
                startAnimation(actorAnim[0], 240, 1, false);
                resetHitBoxes();
                followOffsetY[0] = -191 - 1;
                actorMode[0] = 8;
            } else if (leftPressed) {
                crawlStep(1);
            } else if (rightPressed) {
                crawlStep(2);
            } else {
                startAnimation(actorAnim[0], 240, 0, false);
            }
        } else if (leftPressed) {
            crawlStep(1);
        } else if (rightPressed) {
            crawlStep(2);
        }
        tickBlink();
        checkPlayerContacts();
    }

    /**
     * The standing box: 64 wide and 192 tall above the feet, used both for the tile sweeps and the
     * contact tables.
     */
    private static void resetHitBoxes() {
        boundsLeft = -32;
        boundsRight = 32;
        boundsTop = -191 - 1;
        boundsBottom = 0;
        actorMinX[0] = -32;
        actorMaxX[0] = 32;
        actorMinY[0] = -191 - 1;
        actorMaxY[0] = 0;
    }

    /**
     * No kind 4 tile may sit in either of the two rows above the feet under either side of a 64
     * wide box.
     */
    private static boolean canStand() {
        int leftTile = actorX[0] - 64 / 2 >> 6;
        int rightTile = actorX[0] + 64 / 2 >> 6;
        int aboveRow = (actorY[0] >> 6) - 1;
        return getTileKindAt(1, leftTile, aboveRow) != 4 && getTileKindAt(1, rightTile, aboveRow) != 4 &&
                getTileKindAt(1, leftTile, aboveRow - 1) != 4 && getTileKindAt(1, rightTile, aboveRow - 1) != 4;
    }

    /**
     * Crawling moves 16 units per tick, half the walking speed.
     */
    private static void crawlStep(int dir) {
        faceDirection(dir);
        if (dir == 1) actorX[0] += clampDeltaX(-16);
        else actorX[0] += clampDeltaX(+16);
        if (getAnimationStart(actorAnim[0]) != 105)
            startAnimation(actorAnim[0], 105, 1, true);
        fallIfUnsupported();
    }

    private static void updateStandUp() {
        if (isAnimationPlaying(actorAnim[0])) {
        } else {
            startAnimation(actorAnim[0], 4, 1, true);
            actorMode[0] = 0;
        }
        tickBlink();
        checkPlayerContacts();
    }

    /**
     * The top corners of the box and its middle must all lie on kind 1 tiles.
     */
    private static boolean canClimb() {
        int topRow = actorY[0] + boundsTop >> 6;
        int leftCol = actorX[0] + boundsLeft >> 6;
        int rightCol = actorX[0] + boundsRight >> 6;
        int midRow = actorY[0] + boundsTop + (boundsBottom - boundsTop >> 1) >> 6;
        return getTileKindAt(1, leftCol, topRow) == 1 &&
                getTileKindAt(1, rightCol, topRow) == 1 && getTileKindAt(1, actorX[0] >> 6, midRow) == 1;
    }

    private static void startClimb() {
        startAnimation(actorAnim[0], 52, 1, true);
        actorMode[0] = 9;
    }

    private static void updateClimb() {
        // horiz and vert start as 1 when a key is pressed and are reused as the distance moved
        // when the climb reaches the edge of the climbable area. x & 63 - 1 moves the box to one
        // unit inside its tile, so 0 means the box is already against the edge.
        int horiz = (leftPressed || rightPressed) ? 1 : 0;
        int vert = (upPressed || downPressed) ? 1 : 0;
        int midY = actorY[0] + boundsTop + (boundsBottom - boundsTop >> 1);
        if (leftPressed) faceDirection(1);
        else if (rightPressed) faceDirection(2);
        if (leftPressed) {
            if (getTileKindAt(1, actorX[0] + boundsLeft - 16 >> 6, (midY >> 6) - 1) != 1) {
                horiz = (actorX[0] + boundsLeft & 64 - 1) - 1;
                actorX[0] -= horiz;
            } else actorX[0] -= 16;
        } else if (rightPressed) {
            if (getTileKindAt(1, actorX[0] + boundsRight + 16 >> 6, (midY >> 6) - 1) != 1) {
                horiz = 64 - (actorX[0] + boundsRight & 64 - 1) - 1;
                actorX[0] += horiz;
            } else actorX[0] += 16;
        }
        if (upPressed) {
            int topY = actorY[0] + boundsTop - 16;
            if (getTileKindAt(1, actorX[0] >> 6, topY >> 6) != 1) {
                vert = (actorY[0] + boundsTop & 64 - 1) - 1;
                actorY[0] -= vert;
            } else actorY[0] -= 16;
        } else if (downPressed) {
            if (getTileKindAt(1, actorX[0] >> 6, midY + 16 >> 6) != 1) {
                vert = 0;
            } else actorY[0] += 16;
        }
        // Pushing up at the top edge, or sideways at a side edge, allows jumping off. Diagonals
        // jump sideways, plain up only when the vertical move is blocked.
        if (upPressed && (vert == 0 || horiz == 0)) {
            if (isDirectionHeld(5) || isDirectionHeld(9)) {
                startJump(24, -30 - 30);
                return;
            }
            if (isDirectionHeld(1) && vert == 0) {
                startJump(0, -30 - 30);
                return;
            }

        }
        if (vert != 0) {
            if (getAnimationStart(actorAnim[0]) != 233)
                startAnimation(actorAnim[0], 233, 1, true);
        } else if (horiz != 0) {
            if (getAnimationStart(actorAnim[0]) != 207)
                startAnimation(actorAnim[0], 207, 1, true);
        } else {
            if (getAnimationStart(actorAnim[0]) != 52)
                startAnimation(actorAnim[0], 52, 1, true);
            // Standing still with down held and isDirectionHeld(2): step one unit down, then start a jump
            // with zero speed, so the actor drops.
            if (downPressed && isDirectionHeld(2)) {
                actorY[0]++;
                startJump(0, 0);
            }
        }
        tickBlink();
        checkPlayerContacts();
    }

    /**
     * 5 is up plus left, 9 up plus right, 1 up and 2 down. A key state of exactly 1 only occurs on
     * the first tick of a hold, so each of these fires once per press.
     */
    private static boolean isDirectionHeld(int directions) {
        if (directions == 5)
            if ((getKeyState(0) == 1 && getKeyState(2) == 1) || getKeyState(5) == 1) return true;
            else return false;
        if (directions == 9)
            if ((getKeyState(0) == 1 && getKeyState(3) == 1) || getKeyState(7) == 1) return true;
            else return false;
        if (directions == 1)
            if (getKeyState(0) == 1) return true;
            else return false;
        if (directions == 2)
            if (getKeyState(1) == 1) return true;
            else return false;
        return false;
    }

    /**
     * Example: during play, a key held down counts only on the first tick. In menus any actionId
     * counts.
     */
    private static boolean canAct() {
        if (trackHeldKeys) {
            // actionId 20 never acts. While tracking holds, the action also needs key state 1.
            if ((actionId == KEY_NONE) || (getKeyState(actionId) != 1))
                return false;
            else
                return true;
        }
        return actionId != KEY_NONE;
    }

    /**
     * Puts the feet at the bottom of the tile row three below the bar and enters mode 10. The
     * camera moves to 192 below the feet.
     */
    private static void grabBar(int i) {
        actorY[0] = (i - 3 << 6) + 64 - 1;
        startAnimation(actorAnim[0], 20, 1, true);
        followOffsetY[0] = 192;
        playerBoxShiftX = 0;
        playerBoxShiftY = 192;
        actorMode[0] = 10;
    }

    /**
     * Up climbs onto the bar with a jump, and down drops below it. Sideways moves 24 units only
     * while the next position is still on a kind 0 bar tile. Otherwise the player snaps to the
     * tile centre.
     */
    private static void updateBarHang() {
        if (upPressed) {
            actorY[0] += 128;
            playerBoxShiftY = 0;
            if (leftPressed || rightPressed)
                startJump(24, -30 - 30);
            else startJump(0, -30 - 30);
            return;
        }
        if (leftPressed)
            faceDirection(1);
        else if (rightPressed)
            faceDirection(2);

        if (downPressed) {
            actorY[0] += 128 + 64 + 1;
            if (leftPressed || rightPressed)
                startJump(24, 0);
            else startJump(0, 0);
            playerBoxShiftY = 0;
            return;
        }

        if (leftPressed || rightPressed) {
            int posHero;

            if (leftPressed)
                posHero = actorX[0] - 64 / 2 - 24;
            else
                posHero = actorX[0] + 64 / 2 + 24;

            int valueTile = getTileKindAt(1, posHero >> 6, actorY[0] >> 6);
            if (valueTile != 0) {
                // snap to the centre of the current tile
                actorX[0] = (actorX[0] >> 6 << 6) + 64 / 2;

                if (getAnimationStart(actorAnim[0]) != 20)
                    startAnimation(actorAnim[0], 20, 1, true);

            } else {
                if (leftPressed)
                    actorX[0] -= 24;
                else
                    actorX[0] += 24;
                if (getAnimationStart(actorAnim[0]) != 124)
                    startAnimation(actorAnim[0], 124, 1, true);

            }

        } else if (getAnimationStart(actorAnim[0]) != 20)
            startAnimation(actorAnim[0], 20, 1, true);
        tickBlink();
        checkPlayerContacts();
    }

    /**
     * Level 8 only records the outcome. Other levels store the found count, advance the
     * progression and write the save.
     */
    private static void finishLevel() {
        levelOutcome = 3;
        if (currentLevel == 8) return;
        setLevelFound(currentLevel, collected);
        // storyStage is set once, on the first call with both counters at 7.
        if (currentLevel == highestLevel && highestLevel == 7 && storyStage == 0)
            storyStage++;
        boolean allClearedNow = allLevelsComplete();
        // Below 7 both counters advance every call. At 7 they advance only once allLevelsComplete()
        // holds. Level 8 is final and returns early.
        if (currentLevel == highestLevel && highestLevel < 7) {
            currentLevel++;
            highestLevel++;
        } else if (highestLevel == 7 && allClearedNow) {
            currentLevel++;
            highestLevel++;
        }
        saveProgress();
    }

    private static void drawGameOver() {
        drawTextAt(gameOverTextX, centerY, 811);
    }

    private static void drawStoryPage() {
        drawBackground(0);
        if (pageIndex >= 0) drawDialog();
    }

    private static void drawLevelEnd() {
        int y = viewportHeight + marginY - lineHeight * 3;
        // On level 8 the item row is skipped, so the text starts one line lower.
        if (currentLevel == 8) y += lineHeight;
        drawTextAt(footerX, y, 821);
        if (currentLevel != 8) {
            y += lineHeight;
            clearTextParts();
            addTextPart(1, collected, 0);
            addTextPart(0, 341, itemsLabelWidth);
            addTextPart(1, itemTotal, 0);
            addTextPart(2, 0, 0);
            addTextPart(0, 336, unitLabelWidth);
            drawTextParts(viewWidth >> 1, y, 1);
        }
        y += lineHeight;
        drawTextAt(pressKeyTextX, y, 171);
    }

    /**
     * Counts blinkTimer down and hides the player's sprite on odd values.
     */
    private static void tickBlink() {
        if (blinkTimer <= 0) return;
        blinkTimer--;
        if ((blinkTimer & 1) > 0) setSpriteDrawn(actorSprite[0], false);
        else setSpriteDrawn(actorSprite[0], true);
    }

    /**
     * The camera leads by a quarter of the viewport in the facing direction. Example: a viewport
     * of 176 pixels with tileSize 16 is 704 units, a lead of 176.
     */
    private static void faceDirection(int dir) {
        setFacing(0, dir);
        followOffsetX[0] = (scaledViewport >> 2) * (dir == 1 ? -1 : 1);
    }

    /**
     * A sprite that updateSpriteVisibility has hidden means the actor is far off screen. It is
     * removed and its cell can spawn again. Returns false in that case.
     */
    private static boolean stepEnemy(int index) {
        if (isSpriteHidden(actorSprite[index])) {
            setCellSpawned(actorCell[index], false);
            clearSlot(index);
            return false;
        }

        return true;
    }

    /**
     * Mode 25 removes the actor once its animation ends, which is how puffs disappear.
     */
    private static void checkAlive(int index) {
        if (!isAnimationPlaying(actorAnim[index])) clearSlot(index);
    }

    /**
     * The first argument is a cell index handed to spawnOnTile. [20] set to 1 turns the actor to
     * the player, and [21] is the hit count kept in entityHits.
     */
    private static void spawnEntity(int kind, int x, int y, int dir, int[] defsArr) {
        int slot = spawnOnTile(kind, x, y, defsArr);
        setFacing(slot, dir);
        if (defsArr[20] == 1) faceTowardPlayer(slot);
        entityHits[slot] = defsArr[21];
    }

    /**
     * Mode 17 counts down only while the actor is on screen, then starts the firing animation and
     * switches to mode 18.
     */
    private static void tickShooterWait(int index) {
        int[] array = ((int[]) actorDefs[index]);
        if (!stepEnemy(index)) return;
        if (!isActorInView(index))
            return;
        if (array[20] == 1) faceTowardPlayer(index);
        actorTimer[index]--;
        if (actorTimer[index] <= 0) {
            if (actorAnim[index] >= 0)
                startAnimation(actorAnim[index], array[13], array[14], false);
            actorMode[index] = 18;
        }
    }

    /**
     * Fires when the firing animation reaches frame [15] and the timer has run out. The timer is
     * then set to 1 so the same frame fires only once. When the animation ends, the idle animation
     * returns with a 48 tick wait in mode 17.
     */
    private static void tickShooter(int index) {
        int[] array = ((int[]) actorDefs[index]);
        if (actorAnim[index] >= 0 && !isAnimationPlaying(actorAnim[index])) {
            startAnimation(actorAnim[index], array[2], array[3], true);
            actorTimer[index] = 48;
            actorMode[index] = 17;
        } else if ((actorAnim[index] < 0 || getAnimationFrame(actorAnim[index]) == array[15]) && actorTimer[index] <= 0) {
            actorTimer[index] = 1;
            int offsetX = array[16];
            int shotY = actorY[index] - array[17];
            if (getFacing(index) == 2)
                spawnShot(actorX[index] + offsetX, shotY, 2, array[18]);
            else
                spawnShot(actorX[index] - offsetX, shotY, 1, array[18]);
            requestSound(array[19]);
        }

        if (actorAnim[index] < 0) {
            actorTimer[index] = 48;
            actorMode[index] = 17;
        }
    }

    /**
     * Spawns a shot config from smallEnemyConfigs and walks def[13] units along the aim with
     * bresenhamLine. The step reached is stored in dx and dy as the shot's fixed velocity. Returns
     * -1 when no slot is free.
     */
    private static int spawnShot(int x, int y, int dir, int kind) {
        int[] def = (int[]) smallEnemyConfigs[kind];
        int deltaY = 0, signY = 0;
        int slot = spawnEntity(x, y, def);
        if (slot < 0) return slot;

        if (def[14] == 0) {
            // calc de la dir del tiro según el jugador
            int aimX = mirrorX(playerBoxShiftX + actorX[0] + actorMinX[0], (playerBoxShiftX + actorX[0]) + actorMaxX[0]);
            deltaY = mirrorX(playerBoxShiftY + actorY[0] + actorMinY[0], (playerBoxShiftY + actorY[0]) + actorMaxY[0]);
            bresenhamLine(pathBuf, x, y, aimX, deltaY, def[13]);
        } else {
            if (def[14] == 1) {
                // Here deltaY is the horizontal sign: odd dir goes left (-1), even goes right. The
                // other branch fires straight up through signY.
                if ((dir & 1) > 0) deltaY = -1;
                else deltaY = 1;
            } else signY = -1;
            bresenhamLine(pathBuf, x, y,
                    x + def[13] * deltaY,
                    y + def[13] * signY, def[13]);
        }

        dx[slot] = pathBuf[0] - x;
        dy[slot] = pathBuf[1] - y;
        setFacing(slot, dir);

        return slot;
    }

    private static int mirrorX(int from, int to) {
        return from + Math.abs(to - from);
    }

    /**
     * Mode 19 moves by the stored velocity. It is removed when off screen, or on entering a kind 2
     * or 4 tile, which plays sound [15] and leaves a puff 64 above.
     */
    private static void moveProjectile(int index) {
        int[] array = (int[]) actorDefs[index];
        if (isSpriteHidden(actorSprite[index])) {
            clearSlot(index);
            return;
        }
        actorX[index] += dx[index];
        actorY[index] += dy[index];

        int tile;
        if ((tile = getTileKindAt(1,
                pixelToTile(actorX[index]),
                pixelToTile(actorY[index]))) == 2 || tile == 4) {
            requestSound(array[15]);
            clearSlot(index);
            spawnPuff(actorX[index], actorY[index] - 64);
        }
    }

    private static void spawnPiranha(int kind, int x, int y) {
        int slot = spawnOnTile(kind, x, y, piranhaConfig7);
        faceTowardPlayer(slot);
    }

    /**
     * Survival piranhas start 128 units below their base and rise 8 units per tick in mode 16
     * until they reach it, then wait in mode 12.
     */
    private static void spawnRisingPiranha(int x, int y) {
        int slot = spawnEntity(x, y, piranhaConfig7);
        faceTowardPlayer(slot);
        baseY[slot] = actorY[slot];
        actorY[slot] += 128;
        actorVelY[slot] = 0;
        actorMode[slot] = 15;
    }

    /**
     * Mode 12 faces the player and counts down, then leaps in mode 14 with an upward speed of 80.
     */
    private static void tickPiranhaWait(int index) {
        if (!stepEnemy(index)) return;
        faceTowardPlayer(index);
        actorTimer[index]--;
        if (actorTimer[index] <= 0) {
            actorMode[index] = 14;
            actorVelY[index] = -80;
            baseY[index] = actorY[index];
        }
    }

    private static void tickPiranhaLeap(int index) {
        stepPiranhaLeap(index);
        if (actorMode[index] == 14) stepPiranhaLeap(index);
    }

    /**
     * Gravity adds 8 per substep. Example: starting at -80 the fish rises 72 + 64 + ... + 8 = 360
     * units before falling.
     */
    private static void stepPiranhaLeap(int index) {
        actorVelY[index] += 8;
        actorY[index] += actorVelY[index];
        if ((actorVelY[index] >= 0) && !isAnimationPlaying(actorAnim[index]))
            startAnimation(actorAnim[index], 102, 1, true);

        // Landed within 32 units of baseY. At currentLevel 8 the actor is removed instead of resting.
        if (actorY[index] > baseY[index] - 32) {
            if (currentLevel == 8) {
                clearSlot(index);
                return;
            } else {
                startAnimation(actorAnim[index], 87, 0, false);
                actorMode[index] = 15;
            }
        }
    }

    /**
     * Mode 15 keeps the downward speed, reduced by 16 per substep, so the fish dips below its base
     * before mode 16 raises it back.
     */
    private static void tickSink(int index) {
        tickSinkStep(index);
        if (actorMode[index] == 15) tickSinkStep(index);
    }

    private static void tickSinkStep(int index) {
        actorVelY[index] -= 16;
        actorY[index] += actorVelY[index];
        if (actorVelY[index] <= 0) actorMode[index] = 16;
    }

    private static void tickPiranhaResurface(int index) {
        int drop;
        if ((drop = actorY[index] - 8) <= baseY[index]) {
            actorY[index] = baseY[index];
            actorTimer[index] = 6;
            actorMode[index] = 12;
        } else actorY[index] = drop;
    }

    private static void spawnPlant(int kind, int x, int y) {
        int slot = spawnOnTile(kind, x, y, plantConfig6);
        faceTowardPlayer(slot);
    }

    private static void spawnSidePlant(int kind, int x, int y, int dir) {
        int slot = spawnOnTile(kind, x, y, plantConfig24);
        setFacing(slot, dir);
        if (dir == 2) {
            // mirror the horizontal hit box
            int oldMinX = actorMinX[slot];
            actorMinX[slot] = -actorMaxX[slot];
            actorMaxX[slot] = -oldMinX;
        }
    }

    /**
     * Plays the attack animation [13] while the player's box, grown by 128 on every side, overlaps
     * the plant and the player is not already losing a life. Otherwise the plant plays its idle
     * animation [2].
     */
    private static void tickPlant(int index) {
        if (!stepEnemy(index)) return;
        int[] defArr = (int[]) actorDefs[index];
        int left = playerBoxShiftX + actorX[0] + actorMinX[0] - 128,
                top = playerBoxShiftY + actorY[0] + actorMinY[0] - 128,
                right = playerBoxShiftX + actorX[0] + actorMaxX[0] + 128,
                bottom = playerBoxShiftY + actorY[0] + actorMaxY[0] + 128;

        if (actorMode[0] != 23 && overlaps(index, left, top, right, bottom)) {
            if (getAnimationStart(actorAnim[index]) != defArr[13])
                startAnimation(actorAnim[index], defArr[13], 1, true);
        } else if (getAnimationStart(actorAnim[index]) != defArr[2])
            startAnimation(actorAnim[index], defArr[2], 2, true);

        if (defArr[15] == 1) faceTowardPlayer(index);
    }

    /**
     * Mode 21 waits for the grab animation to finish, then returns the plant to its idle mode 13
     * and costs the player a life.
     */
    private static void tickPlantSwallow(int index) {
        int[] defArr = (int[]) actorDefs[index];
        if (!isAnimationPlaying(actorAnim[index])) {
            startAnimation(actorAnim[index], defArr[2], 2, true);
            actorMode[index] = 13;
            loseLife();
        }
    }

    private static void spawnPath(int kind, int x, int y, int[] defArr) {
        int slot = spawnOnTile(kind, x, y, defArr);
        int polygon = findPolygonAt(x, y);
        boolean isDefault = defArr[15] == 0;
        actorTrack[slot] = -1;

        if (polygon >= 0) {
            int vertex = findVertex(polygon, x, y);
            // Only a spawn point inside a polygon gets a track; otherwise actorTrack stays -1.
            actorTrack[slot] = addTrack(polygon, vertex, defArr[14], isDefault);
        } else actorTrack[slot] = -1;

        if (defArr[13] == 1) faceTowardPlayer(slot);

        if (!isDefault) actorMode[slot] = 24;
    }

    /**
     * Spawns a path actor on a given vertex, at most 16 at a time. Starting past vertex 0 clears
     * flag 1, so it first heads back toward vertex 0.
     */
    private static void spawnTarget(int polygon, int vertex, int[] defArr) {
        if (activeCount >= 16) return;
        int slot;
        if ((slot = spawnEntity(0, 0, defArr)) < 0) return;
        activeCount++;

        actorTrack[slot] = addTrack(polygon, vertex, defArr[14], false);
        if (vertex > 0) clearTrackFlag(actorTrack[slot], 1);
    }

    /**
     * Mode 24 keeps the platform still until the player boards it, then switches to mode 20 to
     * move along the track.
     */
    private static void tickWaitForRider(int index) {
        int track;
        if ((track = actorTrack[index]) < 0) return;
        if (ridingPlatform == index) actorMode[index] = 20;
    }

    /**
     * Mode 20. A track whose polygon has switched off frees the actor and lets its cell spawn
     * again. A stopped track with [16] set to 1 removes the actor but keeps the cell spawned.
     */
    private static void followTrack(int index) {
        int[] defArr = (int[]) actorDefs[index];
        int track;
        if ((track = actorTrack[index]) < 0) return;
        if (!isTrackActive(track)) {
            activeCount--;
            setCellSpawned(actorCell[index], false);
            resetTrack(track);
            clearSlot(index);
            return;
        } else if (trackSpeeds[track] == 0 && defArr[16] == 1) {
            activeCount--;
            resetTrack(track);
            clearSlot(index);
            return;
        }
        updateTrack(track);
        int shiftX = pathX[track] - actorX[index];
        actorX[index] = pathX[track];
        int oldY = actorY[index];
        actorY[index] = pathY[track];
        // tileToPixel gives the tile centre, and 31 more reaches the tile's last unit, the same
        // foot line spawnOnTile uses.
        actorY[index] += 31;
        if (defArr[13] == 1) faceTowardPlayer(index);
        else if (defArr[13] == 2) setFacing(index, trackHeadings[track] & 3);
        if (ridingPlatform == index) {
            // the player rides along with the grabbed platform
            actorY[0] = actorY[index];
            actorX[0] += clampDeltaX(shiftX);
            fallIfUnsupported();
            return;
        }
        // Grab only while the player is in mode 1 with jump left, the platform is rising (Y
        // decreased), the player lies between its old and new Y, and is within platformHalfWidth
        // horizontally.
        if ((actorKind[index] == 10 && ridingPlatform < 0
                && actorMode[0] == 1)
                && ((playerSpeedY > 0 && oldY > actorY[index])
                && (actorY[0] < oldY
                && (actorY[0] > actorY[index]
                && Math.abs(actorX[0] - actorX[index]) <= platformHalfWidth))))
            boardPlatform(index);
    }

    /**
     * Puts the feet on the platform and records it, so followTrack carries the player along. A
     * player in a jump lands in mode 0.
     */
    private static void boardPlatform(int grabIndex) {
        releaseWhip();
        actorY[0] = actorY[grabIndex];
        ridingPlatform = grabIndex;
        if (actorMode[0] == 1) {
            setAnimationFrame(actorAnim[0], 6);
            actorMode[0] = 0;
            requestSound(-1);
        }
    }

    private static void spawnBall(int x, int y) {
        blockingActor = spawnEntity(x, y, ballConfig23);
        actorVelY[blockingActor] = 0;
    }

    public static boolean active;
    public static int ticks;
    private static boolean ready;
    private static int keyCode;
    private static long lastTime;
    private static boolean[] keyFlags;
    private static byte screenId;
    private static byte nextScreen;
    private static byte[] buffer;
    public static byte[] pointKind;
    private static byte[] tileData;
    private static byte[] tileExtra;
    private static int[] palette;
    public static byte[] spriteLayer;
    public static byte[] spriteSheet;
    public static int[] spriteY;
    public static byte[] spriteVisible;
    private static Object[] spriteData;
    private static int spriteCount;
    private static boolean scrolling;
    private static int menuCount;
    private static int menuTop;
    private static boolean menuOpen;
    private static int loadTotal;
    private static int textIndex;
    private static int textLength;
    private static int textTimer;
    public static int[] imageWidth;
    public static int[] imageHeight;
    private static int[] tileCache;
    private static int[] rowCache;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int level;
    private static int continueLevel;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static int effectCount;
    private static int[] effectRange;
    private static int[] effectSpeed;
    private static int comboCount;
    private static int invulnTimer;
    private static int impactValue;
    private static int spawnerEntity;
    private static int waveTarget;
    private static int waveKills;
    private static int bannerTimer;
    private static int bannerMode;
    private static int wave;
    private static int bestWave;
    private static int waveDelayReset;
    private static int waveDelay;
    /**
     * Level 8 tile cycles in stepCycle's layout. cycleA first fires after 8 ticks and cycleB after
     * 4, and both then switch a tile every 8 ticks between tiles 0 and 1 of their frame lists.
     */
    private static final int[] cycleA = { 8, 0, 0, 8, 0, 1 };
    private static int[] cycleB = { 4, 0, 1, 8, 0, 1 };
    private static final int[] cycleFramesA = { 11, 12 };
    private static final int[] cycleFramesB = { 13, 14 };

    /**
     * Mode 26: the ball falls with gravity 8. When the sweep stops it short, it starts the landing
     * effect and rolls in mode 27.
     */
    private static void updateFalling(int index) {
        actorVelY[index] += 8;
        int moved = sweepVertical(actorX[index], actorY[index], actorX[index], actorY[index], actorVelY[index]);
        actorY[index] += moved;
        // landed before covering the full fall distance
        if (moved < actorVelY[index]) {
            triggerEffect(1, impactValue);
            effectX[1] = effectX[0];
            effectY[1] = effectY[0];
            effectCount = 1;
            effectSpeed[1] = -128;
            effectRange[1] = screenHeight >> 1;
            startAnimation(actorAnim[index], 170, 1, true);
            actorMode[index] = 27;
        }
    }

    /**
     * Advances 16 units per call and destroys every type 2 or type 3 entity it overlaps. Only type
     * 3 counts as an enemy, so only it gives back activeCount and its spawn point.
     */
    private static void updateRoller(int index) {
        actorX[index] += 16;
        for (int other = 0; other < 34; other++) {
            if ((actorKind[other] == 3 || actorKind[other] == 2)
                    && overlaps(index, actorX[other] + actorMinX[other], actorY[other] + actorMinY[other], actorX[other] + actorMaxX[other], actorY[other] + actorMaxY[other])) {
                switch (actorKind[other]) {
                    case 2:
                        break;
                    case 3:
                        activeCount--;
                        resetTrack(actorTrack[other]);
                        break;
                    default:
                        continue;
                }
                // The puff is placed from actorX/actorY after removal, so clearSlot has to
                // leave those coordinates as they were.
                clearSlot(other);
                spawnPuff(actorX[other], actorY[other] - 64);
            }
        }
    }

    /**
     * Starts survival mode: the first spawn comes after 80 ticks, wave 1 needs 20 collected, and the
     * wave banner shows for 8 ticks.
     */
    private static void initSurvival() {
        spawnerEntity = spawnEntity(0, 0, emptyConfig25);
        spawnTimer = 80;
        waveKills = 0;
        hudY = marginY + 10 + 14;
        waveTarget = 20;
        wave = 1;
        bannerMode = 1;
        bannerTimer = 8;
        updateBanner();
    }

    // bannerMode: 0 = new record, 1 = wave number, 2 = collected remaining
    private static void updateBanner() {
        clearTextParts();
        if (bannerMode == 0) {
            addTextPart(0, 474, totalWidth);
            return;
        }
        if (bannerMode == 1) {
            addTextPart(0, 461, resultWidth);
            addTextPart(2, 0, 0);
            addTextPart(1, wave, 0);
            return;
        }
        addTextPart(0, 448, detailWidth);
        addTextPart(2, 0, 0);
        addTextPart(1, waveTarget - waveKills, 0);
    }

    /**
     * Only level 8 tracks collected. Reaching the target clears the field, raises the next target by
     * 20, refills health and pauses spawning by putting the spawner into state 29.
     */
    private static void countKill(int x, int y) {
        if (currentLevel != 8) {
            return;
        }
        waveKills++;
        if (waveKills > waveTarget) {
            waveKills = waveTarget;
        }
        if (waveKills == waveTarget) {
            clearEnemies();
            waveKills = 0;
            waveTarget += 20;
            health = 100;
            showLeftHud(true);
            wave++;
            if (wave > 255) {
                wave = 1;
            }
            if (wave > bestWave) {
                bestWave = wave;
                saveBestWave();
                bannerMode = 0;
            } else {
                bannerMode = 1;
            }
            bannerTimer = 8;
            updateBanner();
            waveDelay = waveDelayReset;
            actorMode[spawnerEntity] = 29;
            return;
        }
        bannerMode = 2;
        bannerTimer = 0;
        updateBanner();
        // every 16 collected a bonus appears
        if ((waveKills - 1 & 0xf) == 15) {
            spawnEntity(x, y, objectConfig12);
        }
    }

    /**
     * Removes every actor except the player, the spawner and puffs. Path actors of kinds 3 and 4
     * also give back activeCount and their tracks.
     */
    private static void clearEnemies() {
        for (int index = 0; index < 34; index++) {
            if (actorKind[index] != -1 && actorKind[index] != 25 && actorKind[index] != 0 && actorKind[index] != 22) {
                if (actorKind[index] == 3 || actorKind[index] == 4) {
                    activeCount--;
                    resetTrack(actorTrack[index]);
                }
                clearSlot(index);
                spawnPuff(actorX[index], actorY[index] - 64);
            }
        }
    }

    // cycle: [0] countdown, [1] current tile, [2] phase, [3] delay, [4] first tile, [5] last tile
    private static void stepCycle(int[] cycle, int[] frames) {
        // Each firing sets the tile to frame 0 or to its last frame, alternating by phase, then
        // moves on to the next tile of the range and wraps.
        if (--cycle[0] <= 0) {
            int tile = cycle[1];
            if (cycle[2] == 0) {
                setTileFrame(tile, 0, frames);
            } else {
                setTileFrame(tile, getFrameCount(tile) - 1, frames);
            }
            if (tile == cycle[5]) {
                cycle[1] = cycle[4];
            } else {
                tile++;
                cycle[1] = tile;
            }
            cycle[2] ^= 1;
            cycle[0] = cycle[3];
        }
    }

    /**
     * The banner runs record (8 ticks), then wave (8 ticks), then stays on collected remaining. An
     * enemy spawns every 80 ticks near the player's x.
     */
    private static void updateSurvival() {
        if (bannerTimer > 0 && --bannerTimer == 0) {
            if (bannerMode == 0) {
                bannerMode = 1;
                bannerTimer = 8;
            } else {
                bannerMode = 2;
            }
            updateBanner();
        }
        stepCycle(cycleA, cycleFramesA);
        stepCycle(cycleB, cycleFramesB);
        if (--spawnTimer <= 0) {
            // Rolls 0 to 10: above 5 spawns 128 units right of the player, below 5 to the left,
            // and 5 right at the player. y 1023 is the bottom of tile row 15.
            int roll = randomRange(0, 10);
            int offset = 0;
            if (roll > 5) {
                offset = 128;
            } else if (roll < 5) {
                offset = -128;
            }
            spawnRisingPiranha(actorX[0] + offset, 1023);
            spawnTimer = 80;
        }
    }

    /**
     * Mode 29 waits out the pause between waves, then spawns two enemies at cells 1 and 3 and
     * returns the spawner to mode 28.
     */
    private static void updateWaveDelay() {
        if (--waveDelay <= 0) {
            spawnEntity(1, cellColumns[1], cellRows[1], 1, monkeyConfig1);
            spawnEntity(3, cellColumns[3], cellRows[3], 1, monkeyConfig1);
            actorMode[spawnerEntity] = 28;
        }
    }

    /**
     * Level 8 only: text 467 and the best wave at the top right of the play area, then the banner
     * centred at hudY.
     */
    private static void drawSurvivalHud() {
        if (currentLevel != 8) {
            return;
        }
        drawTextAt(marginX + viewportWidth - bonusWidth - 1, 0, 467);
        drawNumber(bestWave, marginX + viewportWidth - 1, marginY + 14);
        drawTextParts(centerX, hudY, 1);
    }

    /**
     * A non-looping puff. Its def puts it in mode 25, which removes it when the animation ends.
     */
    private static void spawnPuff(int x, int y) {
        int puff = spawnEntity(x, y, objectConfig22);
        setAnimationLoop(actorAnim[puff], false);
    }

    /**
     * An actor level with the player, or to its right, faces direction 1.
     */
    private static void faceTowardPlayer(int index) {
        if (actorX[index] - actorX[0] >= 0) {
            setFacing(index, 1);
            return;
        }
        setFacing(index, 2);
    }

    /**
     * Def layout: [0] type, [1] sprite resource (negative for none), [2] animation (negative means
     * a fixed frame taken from [3]), [4..7] box left/right/top/bottom relative to x,y, [8] state,
     * [9] touch type, [10] hit type. [11] and [12] pass through to findFreeSlot and addSprite.
     * Returns -1 when no slot is free.
     */
    private static int spawnEntity(int x, int y, int[] def) {
        int slot;
        if ((slot = findFreeSlot(def[11], 34)) < 0) {
            return -1;
        }
        actorKind[slot] = (byte) def[0];
        actorX[slot] = x;
        actorY[slot] = y;
        if (def[1] >= 0) {
            // A new sprite starts on pose 0. A running animation or the fixed pose [3] replaces it
            // below.
            actorSprite[slot] = (byte) addSprite(def[1], 0, x, y, def[12]);
            spriteX[actorSprite[slot]] = x;
            spriteY[actorSprite[slot]] = y;
            if (def[2] >= 0) {
                actorAnim[slot] = (byte) addAnimation(actorSprite[slot]);
                startAnimation(actorAnim[slot], def[2], def[3], true);
            } else {
                spritePose[actorSprite[slot]] = (byte) def[3];
                actorAnim[slot] = -1;
            }
        } else {
            actorSprite[slot] = -1;
            actorAnim[slot] = -1;
        }
        actorMode[slot] = (byte) def[8];
        // -1 means no spawn cell. spawnOnTile fills it in afterwards.
        actorCell[slot] = -1;
        actorTimer[slot] = 0;
        actorMinX[slot] = def[4];
        actorMaxX[slot] = def[5];
        actorMinY[slot] = def[6];
        actorMaxY[slot] = def[7];
        touchType[slot] = (byte) def[9];
        hitType[slot] = (byte) def[10];
        actorDefs[slot] = def;
        return slot;
    }

    /**
     * Marks the cell spawned and places the actor at the tile's horizontal centre and bottom unit,
     * tied to the cell so it can be re-enabled later.
     */
    private static int spawnOnTile(int tile, int col, int row, int[] def) {
        setCellSpawned(tile, true);
        int slot = spawnEntity(col * 64 + 32, row * 64 + 64 - 1, def);
        actorCell[slot] = tile;
        return slot;
    }

    /**
     * optionFlags[0] skips every contact. The player's box is shifted by the current push offset before
     * testing.
     */
    private static void checkPlayerContacts() {
        if (optionFlags[0]) {
            return;
        }
        int left = playerBoxShiftX + actorX[0] + actorMinX[0];
        int top = playerBoxShiftY + actorY[0] + actorMinY[0];
        int right = playerBoxShiftX + actorX[0] + actorMaxX[0];
        int bottom = playerBoxShiftY + actorY[0] + actorMaxY[0];
        for (int index = 1; index < 34; index++) {
            // Stops at the first handler that returns false, which means the player's state
            // changed, so the remaining actors are not checked this tick.
            if (actorKind[index] != -1 && overlaps(index, left, top, right, bottom) && !handleContact(index)) {
                return;
            }
        }
    }

    /**
     * Inclusive on all four edges, so boxes that only touch count as overlapping.
     */
    private static boolean overlaps(int index, int left, int top, int right, int bottom) {
        if (actorX[index] + actorMaxX[index] >= left && actorX[index] + actorMinX[index] <= right && actorY[index] + actorMaxY[index] >= top && actorY[index] + actorMinY[index] <= bottom) {
            return true;
        }
        return false;
    }

    private static boolean handleContact(int index) {
        switch (touchType[index]) {
            case 1:
                return hurtPlayer();
            case 2:
                return touchProjectile(index);
            case 3:
                return grabbedByEnemy(index);
            case 4:
                return collectLife(index);
            case 5:
                return collectHealth(index);
            case 6:
                return collectItem(index);
            case 7:
                return touchCheckpoint(index);
            case 8:
                return reachGoal();
            case 9:
                return touchHazard();
            default:
                return true;
        }
    }

    /**
     * Each hit takes 20 of 100 health. Exactly 0 knocks the player back with startHurt, which ends
     * in a lost life on landing. A hit while swinging drops the player off the rope first.
     */
    private static boolean hurtPlayer() {
        if (invulnTimer > 0) {
            return true;
        }
        showLeftHud(true);
        if (!optionFlags[0]) {
            health -= 20;
        }
        if (health == 0) {
            startHurt(24, -60);
            requestSound(1);
            return false;
        }
        if (actorMode[0] == 4) {
            playerBoxShiftX = 0;
            playerBoxShiftY = 0;
            freeShape(ropeSlot);
            startJump(0, 0);
        }
        invulnTimer = 24;
        requestSound(2);
        return true;
    }

    /**
     * Shows the health panel, knocks the player back and sets effect 1's timer to -1. Returns
     * false, so no other contacts are checked this tick.
     */
    private static boolean touchHazard() {
        showStatusPanel(1);
        startHurt(24, -60);
        effectTimer[1] = -1;
        return false;
    }

    private static boolean touchProjectile(int index) {
        clearSlot(index);
        spawnPuff(actorX[index], actorY[index]);
        return hurtPlayer();
    }

    /**
     * Lives are capped at 9, the last digit drawStatusBar can show. Health is refilled as well.
     */
    private static boolean collectLife(int index) {
        clearSlot(index);
        lives++;
        if (lives > 9) {
            lives = 9;
        }
        health = 100;
        showLeftHud(true);
        requestSound(4);
        return true;
    }

    private static boolean collectHealth(int index) {
        clearSlot(index);
        health += 20;
        if (health > 100) {
            health = 100;
        }
        showLeftHud(true);
        requestSound(4);
        return true;
    }

    private static boolean collectItem(int index) {
        clearSlot(index);
        collected++;
        showRightHud(true);
        requestSound(4);
        return true;
    }

    private static boolean reachGoal() {
        requestSound(0);
        finishLevel();
        return false;
    }

    /**
     * Only the first checkpoint since the last full reset counts. It records the checkpoint's tile
     * for respawning and takes the cell backup that a lost life restores.
     */
    private static boolean touchCheckpoint(int index) {
        if (checkpointState > 0) {
            return true;
        }
        checkpointCol = actorX[index] >> 6;
        checkpointRow = actorY[index] >> 6;
        checkpointState = 1;
        refreshTiles();
        requestSound(3);
        return true;
    }

    /**
     * Tiles held by live entities are unlocked while backupCellStates runs and then locked again, so
     * their lock state is the same before and after.
     */
    private static void refreshTiles() {
        for (int index = 0; index < 34; index++) {
            if (actorKind[index] != -1 && actorCell[index] >= 0) {
                setCellSpawned(actorCell[index], false);
            }
        }
        backupCellStates();
        for (int index = 0; index < 34; index++) {
            if (actorKind[index] != -1 && actorCell[index] >= 0) {
                setCellSpawned(actorCell[index], true);
            }
        }
    }

    /**
     * The player's mode -1 makes dispatchActors skip it and the camera stops following. The
     * enemy's grab animation then runs in mode 21.
     */
    private static boolean grabbedByEnemy(int index) {
        releaseWhip();
        setSpriteDrawn(actorSprite[0], false);
        actorMode[0] = -1;
        cameraFollow = -1;
        int[] def = (int[]) actorDefs[index];
        startAnimation(actorAnim[index], def[14], 2, false);
        actorMode[index] = 21;
        return false;
    }

    /**
     * The whip reaches 384 units, six tiles, ahead of the player, in a band from 128 to 64 units
     * above the feet. Every actor it overlaps is handled by its hit type.
     */
    private static void performAttack() {
        int left;
        int right;
        if (getFacing(0) == 1) {
            left = actorX[0] - 384;
            right = actorX[0];
        } else {
            left = actorX[0];
            right = actorX[0] + 384;
        }
        int top = actorY[0] - 128;
        int bottom = actorY[0] - 64;
        for (int index = 1; index < 34; index++) {
            if (actorKind[index] != -1 && overlaps(index, left, top, right, bottom)) {
                handleAttack(index);
            }
        }
    }

    private static void handleAttack(int index) {
        switch (hitType[index]) {
            case 10:
                destroyByAttack(index);
                return;
            case 11:
                killEnemy(index);
                return;
            case 12:
                hangFrom(index);
                return;
            case 13:
                splashAt(index);
                return;
            case 14:
                hitTarget(index);
                return;
            default:
                return;
        }
    }

    /**
     * Only whip phase 3 hits. The puff and the kill count use the position clearSlot left behind.
     */
    private static void destroyByAttack(int index) {
        if (whipPhase != 3) {
            return;
        }
        clearSlot(index);
        spawnPuff(actorX[index], actorY[index] - 64);
        countKill(actorX[index], actorY[index] - 64);
    }

    /**
     * Gives back the enemy count and spawn point before the puff and kill are recorded. Nothing
     * happens unless whipPhase is 3.
     */
    private static void killEnemy(int index) {
        if (whipPhase != 3) {
            return;
        }
        activeCount--;
        resetTrack(actorTrack[index]);
        destroyByAttack(index);
    }

    /**
     * The swing pivot is the centre of the tile the hook actor stands in.
     */
    private static void hangFrom(int index) {
        releaseWhip();
        startSwing((actorX[index] >> 6 << 6) + 32, (actorY[index] >> 6 << 6) + 32);
    }

    /**
     * Puffs on the side of the actor nearest the player, only on the first tick of phase 3, so one
     * swing makes one splash.
     */
    private static void splashAt(int index) {
        if (whipPhase == 3 && !whipPhaseRepeated) {
            if (actorX[0] > actorX[index]) {
                spawnPuff(actorX[index] + (actorMaxX[index] >> 1), actorY[0] - 64);
                return;
            }
            spawnPuff(actorX[index] + (actorMinX[index] >> 1), actorY[0] - 64);
            return;
        }
    }

    /**
     * Each phase 3 hit takes one from entityHits. At 0 the actor is removed, and every hit makes a
     * puff and counts as a kill.
     */
    private static void hitTarget(int index) {
        if (whipPhase == 3 && !whipPhaseRepeated) {
            if (--entityHits[index] <= 0) {
                clearSlot(index);
            }
            spawnPuff(actorX[index], actorY[index] - 64);
            countKill(actorX[index], actorY[index] - 64);
            return;
        }
    }

    private static boolean isActorInView(int index) {
        return isInView(actorX[index] + actorMinX[index], actorY[index] + actorMinY[index], actorX[index] + actorMaxX[index], actorY[index] + actorMaxY[index]);
    }

    // moves a box sideways tile by tile and returns how far it can go before a wall
    private static int sweepHorizontal(int left, int top, int right, int bottom, int distance) {
        int sign = 1;
        int backward = distance < 0 ? 1 : 0;
        if (distance < 0) {
            sign = -1;
            distance = -distance;
        }
        int travelled = 0;
        int topRow = top >> 6;
        int bottomRow = bottom >> 6;
        do {
            travelled = travelled + 64 > distance ? distance : travelled + 64;
            int probeX;
            int col = (probeX = backward != 0 ? left - travelled : right + travelled) >> 6;
            int row = bottomRow;
            while (row >= topRow) {
                if (!isWallAt(col, row)) {
                    row--;
                    continue;
                }
                int offset = probeX - (col << 6);
                if (backward != 0) {
                    return sign * (travelled - 64 + offset - 1);
                }
                return sign * (travelled - offset - 1);
            }
        } while (travelled < distance);
        return sign * distance;
    }

    // moves a box vertically tile by tile and returns how far it can go before a floor
    private static int sweepVertical(int left, int top, int right, int bottom, int distance) {
        int sign = 1;
        boolean upward = distance < 0;
        if (distance < 0) {
            sign = -1;
            distance = -distance;
        }
        int travelled = 0;
        int leftCol = left >> 6;
        int rightCol = right >> 6;
        do {
            travelled = travelled + 64 > distance ? distance : travelled + 64;
            int probeY;
            int row = (probeY = upward ? top - travelled : bottom + travelled) >> 6;
            int col = rightCol;
            while (col >= leftCol) {
                if (!isFloorAt(col, row, upward)) {
                    col--;
                    continue;
                }
                int offset = probeY - (row << 6);
                if (upward) {
                    return sign * (travelled - 64 + offset - 1);
                }
                return sign * (travelled - offset - 1);
            }
        } while (travelled < distance);
        return sign * distance;
    }

    /**
     * Only kind 2 stops a fall, and nothing stops upward movement.
     */
    private static boolean isFloorAt(int col, int row, boolean upward) {
        if (upward) {
            return false;
        }
        int tile;
        if ((tile = getTileKindAt(1, col, row)) == 2) {
            return true;
        }
        return false;
    }

    private static boolean isWallAt(int col, int row) {
        int tile;
        if ((tile = getTileKindAt(1, col, row)) != 4 && tile != 2) {
            return false;
        }
        return true;
    }

    /**
     * Direction 1 clears the mirror bit and any other value sets it. getFacing reads it back as 1
     * or 2.
     */
    private static void setFacing(int index, int direction) {
        if (direction == 1) {
            setSpriteMirrored(actorSprite[index], false);
            return;
        }
        setSpriteMirrored(actorSprite[index], true);
    }

    private static int getFacing(int index) {
        if (isSpriteMirrored(actorSprite[index])) {
            return 2;
        }
        return 1;
    }

    /**
     * Writes the progress fields into the record and stores it. The per-level counts are already
     * in saveData.
     */
    private static void saveProgress() {
        saveData[0] = 1;
        saveData[1] = (byte) currentLevel;
        saveData[2] = (byte) highestLevel;
        saveData[3] = (byte) lives;
        saveData[4] = (byte) (continueLevel == 0 ? 0 : continueLevel + 1);
        saveData[5] = (byte) bestWave;
        writeSaveData();
    }

    private static void saveBestWave() {
        saveData[5] = (byte) bestWave;
        writeSaveData();
    }

    /**
     * Health is refilled and lives come from the save record. collected and the checkpoint are
     * cleared, so the level starts from its beginning.
     */
    private static void resetPlayerStats() {
        health = 100;
        lives = saveData[3];
        collected = 0;
        checkpointState = 0;
    }

    /**
     * With no save, the record is zeroed, with 3 lives and best wave 1. Otherwise it is reloaded
     * from the store. saveData's byte 0 ends at 0 here, so the menu then counts it as a save.
     */
    private static void readSavedProgress() {
        if (saveData[0] == -1) {
            for (int offset = 0; offset < 22; offset++) {
                saveData[offset] = 0;
            }
            saveData[3] = 3;
            saveData[5] = 1;
        } else {
            loadSaveData();
        }
        currentLevel = saveData[1];
        highestLevel = saveData[2];
        lives = saveData[3];
        continueLevel = saveData[4] == 0 ? 0 : saveData[4] - 1;
        // Read unsigned, so waves up to 255 survive the byte.
        bestWave = saveData[5] & 0xff;
    }

    // per-level pairs start at offset 6: found count, then total count
    private static void setLevelFound(int levelIndex, int value) {
        if (levelIndex >= 8) {
            return;
        }
        // Example: level 3's found count sits at offset 12 and its total at 13. Levels 8 and above
        // are not stored.
        saveData[6 + (levelIndex << 1)] = (byte) value;
    }

    private static int getLevelFound(int levelIndex) {
        if (levelIndex >= 8) {
            return 0;
        }
        return saveData[6 + (levelIndex << 1)];
    }

    private static void setLevelTotal(int levelIndex, int value) {
        if (levelIndex >= 8) {
            return;
        }
        saveData[6 + (levelIndex << 1) + 1] = (byte) value;
    }

    private static int getLevelTotal(int levelIndex) {
        if (levelIndex >= 8) {
            return 0;
        }
        return saveData[6 + (levelIndex << 1) + 1];
    }

    /**
     * Marks levels from `from` up to levelCount - 1 as having one item, all found, puts
     * currentLevel on the last of them and saves.
     */
    private static void unlockLevels(int from, int levelCount) {
        lives = 3;
        currentLevel = levelCount - 1;
        highestLevel = levelCount;
        for (int levelIndex = from; levelIndex < levelCount; levelIndex++) {
            setLevelTotal(levelIndex, 1);
            setLevelFound(levelIndex, 1);
        }
        saveProgress();
    }

    /**
     * After unlocking, finishLevel runs as if the last level had just been finished with its item,
     * so the normal progression and save apply.
     */
    private static void unlockAll() {
        unlockLevels(0, 8);
        highestLevel = 7;
        collected = 1;
        continueLevel = 0;
        finishLevel();
    }

    /**
     * True only when each of levels 0 to 7 has a recorded total and every item in it was found.
     */
    private static boolean allLevelsComplete() {
        boolean complete = true;
        for (int levelIndex = 0; levelIndex < 8; levelIndex++) {
            if (getLevelTotal(levelIndex) == 0 || getLevelFound(levelIndex) != getLevelTotal(levelIndex)) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    public static int subState;
    private static boolean[] keyDown;
    private static short[] pressedTick;
    public static Graphics screenGraphics;
    private static byte currentScreen;
    private static int[] counters;
    /**
     * Order of each draw queue node; the queue runs from queueHead in rising order. queueHead is
     * -1 when the queue is empty.
     */
    private static byte[] queueOrders;
    private static int queueHead;
    public static byte[] spriteVariant;
    private static int backgroundColor;
    private static boolean cameraClamp;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static Image backBuffer;
    private static Graphics backGraphics;
    // Regions of the wrapping back buffer that must be redrawn after a scroll
    private static int colBufX;
    private static int colBufY;
    private static int colWidth;
    private static int colHeight;
    private static int colViewX;
    private static boolean drawColumn;
    private static int lastMapOffsetX;
    private static int lastMapOffsetY;
    private static boolean drawRow;
    private static boolean drawWrapRow;
    private static boolean drawWrapColumn;
    private static int wrapColBufX;
    private static int wrapColBufY;
    private static int wrapColWidth;
    private static int wrapColHeight;
    private static int wrapColViewX;
    private static int rowBufX;
    private static int rowBufY;
    private static int rowWidth;
    private static int rowHeight;
    private static int rowViewY;
    private static int wrapRowBufX;
    private static int wrapRowBufY;
    private static int wrapRowWidth;
    private static int wrapRowHeight;
    private static int wrapRowViewY;
    private static int bufferOffsetX;
    private static int bufferOffsetY;

    /**
     * Stops the current sound and clears its playing mark and the duration countdown. Nothing
     * happens with no current sound.
     */
    public static final void releaseSound() {
        if (currentSound < 0) {
            return;
        }
        GameScreen.stopCurrentSound();
        soundPlaying[currentSound] = 0;
        currentSound = -1;
        soundCheckTime = -1L;
        soundTimeLeft = 0L;
    }

    /**
     * Starts with the no-save flag. On first run the record is created with that flag, otherwise
     * record 1 replaces saveData. If the store fails, recordStore is null and the flag stays.
     */
    private static final void openSaveData() {
        saveData = new byte[22];
        saveData[0] = -1;
        try {
            recordStore = RecordStore.openRecordStore("Livingstone", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
                return;
            }
            GameScreen.loadSaveData();
        } catch (Exception exception) {
            recordStore = null;
        }
    }

    private static void closeSaveData() {
        try {
            GameScreen.writeSaveData();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        saveData = null;
    }

    /**
     * Replaces saveData with the stored record 1. On failure the array in memory is left as it is.
     */
    public static final void loadSaveData() {
        try {
            saveData = recordStore.getRecord(1);
        } catch (Exception exception) {
        }
    }

    public static final boolean writeSaveData() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reads the resource a byte at a time into memory. Returns null when the resource cannot be
     * opened or read.
     */
    public static final byte[] readBytes(String path) {
        byte[] data = null;
        try {
            InputStream inputStream = Class.forName("GameScreen").getResourceAsStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int b = inputStream.read(); b >= 0; b = inputStream.read()) {
                byteArrayOutputStream.write(b);
            }
            inputStream.close();
            data = byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
        }
        return data;
    }

    /**
     * On a read error the array is returned with the remaining entries at 0.
     */
    public static final short[] readShorts(int count, DataInputStream in) {
        short[] values = null;
        try {
            values = new short[count];
            for (int i = 0; i < count; ++i) {
                values[i] = in.readShort();
            }
        } catch (Exception exception) {
        }
        return values;
    }

    // Big-endian int at the given offset, 0 when it does not fit
    public static final int readInt(byte[] data, int offset) {
        if (offset >= 0 && offset + 3 < data.length) {
            return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
        }
        return 0;
    }

    /**
     * Repeats the read until dest is full or the stream reports its end, since a single read may
     * return fewer bytes.
     */
    public static final void readFully(byte[] dest, InputStream inputStream) {
        int filled = 0;
        try {
            int count;
            do {
                count = inputStream.read(dest, filled, dest.length - filled);
            } while ((filled += count) < dest.length && count != -1);
        } catch (Exception exception) {
        }
    }

    /**
     * skip may skip fewer bytes than asked, so it is repeated until count are skipped.
     */
    public static final void skipBytes(int count, InputStream inputStream) {
        try {
            long skipped = 0L;
            while ((skipped += inputStream.skip(count - skipped)) < count) {
            }
        } catch (Exception exception) {
        }
    }

    public static final InputStream openResource(int resource) {
        try {
            return Class.forName("GameScreen").getResourceAsStream("/" + resourceFiles[resource]);
        } catch (Exception exception) {
            return null;
        }
    }

    public static final byte[] loadResource(int resource) {
        return GameScreen.readBytes("/" + resourceFiles[resource]);
    }

    public static final Image loadImage(int resource) {
        try {
            return Image.createImage("/" + resourceFiles[resource]);
        } catch (IOException iOException) {
            return null;
        }
    }

    /**
     * Both bounds are inclusive, so randomRange(3, 5) yields 3, 4 or 5. The >>> 1 keeps the
     * dividend non-negative. max must not be below min.
     */
    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    /**
     * Prepares the draw queue, 32 sprite slots and default view settings before any map loads.
     * pathBuf is the shared two-int result that bresenhamLine writes into.
     */
    public static void initSpriteTables() {
        mapHeaderId = -1;
        layers = new Object[16];
        layerCount = 0;
        queueValues = new byte[34];
        queueKinds = new byte[34];
        queueOrders = new byte[34];
        queueNext = new int[34];
        GameScreen.resetDrawQueue();
        spriteSheet = new byte[32];
        spriteVariant = new byte[32];
        spritePose = new byte[32];
        spriteX = new int[32];
        spriteY = new int[32];
        spriteLayer = new byte[32];
        spriteFlags = new byte[32];
        cameraClamp = true;
        tileSize = 16;
        dispatchRange = 16;
        hideRange = 16;
        spriteRadius = 0;
        lastMapOffsetX = mapOffsetX;
        lastMapOffsetY = mapOffsetY;
        pathBuf = new int[2];
    }

    public static void clearSpriteFlags() {
        int i = 0;
        while (i < spriteFlags.length) {
            spriteFlags[i] = 0;
            ++i;
        }
    }

    /**
     * true resets every object through setCellSpawned. false copies the saved backup from savedCellStates
     * into cellStates.
     */
    public static void restoreCellStates(boolean full) {
        int cell = 0;
        if (full) {
            while (cell < cellStates.length) {
                GameScreen.setCellSpawned(cell, false);
                ++cell;
            }
        } else {
            System.arraycopy(savedCellStates, 0, cellStates, 0, cellStates.length);
        }
    }

    /**
     * savedCellStates must be at least as long as cellStates.
     */
    public static void backupCellStates() {
        if (cellStates == null) {
            return;
        }
        System.arraycopy(cellStates, 0, savedCellStates, 0, cellStates.length);
    }

    /**
     * Position of the map view inside the screen. paintWorld translates by it while drawing the
     * world.
     */
    public static void setViewOrigin(int x, int y) {
        viewOriginX = x;
        viewOriginY = y;
    }

    /**
     * Size of the back buffer and of the area used for culling and camera clamping.
     */
    public static void setMapViewSize(int width, int height) {
        mapViewWidth = width;
        mapViewHeight = height;
    }

    /**
     * Example: 8 and 8 dispatch within 8 tiles and hide beyond 16, so sprites stay drawn a little
     * past the spawn distance.
     */
    public static void setVisibleRange(int range, int hideMargin) {
        dispatchRange = range;
        hideRange = range + hideMargin;
    }

    /**
     * Example: 128 world units at tileSize 16 become 32 view pixels.
     */
    public static void setSpriteRadius(int radius) {
        spriteRadius = GameScreen.scaleToView(radius);
    }

    /**
     * Uses the size from setMapViewSize, so that must be set first. An existing buffer is kept.
     */
    public static void createBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(mapViewWidth, mapViewHeight);
            backGraphics = backBuffer.getGraphics();
        }
    }

    public static void releaseBackBuffer() {
        backGraphics = null;
        backBuffer = null;
    }

    public static void clearLayers() {
        int i = 0;
        while (i < 16) {
            layers[i] = null;
            ++i;
        }
        layerCount = 0;
    }

    /**
     * Order: sprite flags, shapes, polygons, tracks and the draw queue are cleared before the cell
     * states are reset or restored.
     */
    public static void resetWorld(boolean full) {
        GameScreen.clearSpriteFlags();
        GameScreen.clearShapes();
        GameScreen.resetPolygonActive();
        GameScreen.resetTracks();
        GameScreen.resetDrawQueue();
        GameScreen.restoreCellStates(full);
    }

    /**
     * The view centre in tiles is compared with sprite positions shifted right by 6, so positions
     * hold 64 units per tile. Example: spriteX 640 is tile 10. Only sprite nodes (kind 0) are
     * updated. Sprites more than hideRange tiles from the centre on either axis get the hidden
     * bit.
     */
    public static void updateSpriteVisibility() {
        int centerCol = (-mapOffsetX + (mapViewWidth >> 1)) / tileSize;
        int centerRow = (-mapOffsetY + (mapViewHeight >> 1)) / tileSize;
        int node = queueHead;
        while (node >= 0) {
            if (queueKinds[node] == 0) {
                byte sprite = queueValues[node];
                // Example: with tileSize 16 and a centre at view pixel 160, centreCol is 10. A
                // sprite at x 640 is also in tile 10 and stays visible. Hidden sprites then let
                // stepEnemy and moveProjectile remove their actors.
                int spriteCol = spriteX[sprite] >> 6;
                if (spriteCol + hideRange >= centerCol && spriteCol - hideRange <= centerCol) {
                    int spriteRow = spriteY[sprite] >> 6;
                    if (spriteRow + hideRange >= centerRow && spriteRow - hideRange <= centerRow) {
                        GameScreen.setSpriteHidden(sprite, false);
                    } else {
                        GameScreen.setSpriteHidden(sprite, true);
                    }
                } else {
                    GameScreen.setSpriteHidden(sprite, true);
                }
            }
            node = queueNext[node];
        }
        GameScreen.deactivatePolygons(centerCol, centerRow);
    }

    /**
     * Dispatches every object whose cellStates entry is 0 and lies within dispatchRange tiles of the view
     * centre on both axes.
     */
    public static void spawnNearbyCells() {
        int centerCol = (-mapOffsetX + (mapViewWidth >> 1)) / tileSize;
        int centerRow = (-mapOffsetY + (mapViewHeight >> 1)) / tileSize;
        if (cellTypes != null) {
            int cell = 0;
            while (cell < cellTypes.length) {
                // Cells already spawned, or tied to a polygon (nonzero low bits), are skipped.
                // Polygon cells are left to activatePolygons.
                if ((cellStates[cell] & 0x80) <= 0 && (cellStates[cell] & 0x7F) <= 0) {
                    int col = cellColumns[cell] & 0xFF;
                    // entries are sorted by column, so nothing further can be in range
                    if (col - dispatchRange > centerCol) break;
                    if (col + dispatchRange >= centerCol) {
                        int row = cellRows[cell] & 0xFF;
                        if (Math.abs(row - centerRow) > dispatchRange) {
                            ++cell;
                            continue;
                        }
                        GameScreen.spawnCellActor(cell, col, row);
                    }
                }
                ++cell;
            }
        }
        GameScreen.activatePolygons(centerCol, centerRow);
    }

    private static void setSpriteHidden(int sprite, boolean hidden) {
        if (hidden) {
            spriteFlags[sprite] = (byte)(spriteFlags[sprite] | 0x40);
        } else {
            spriteFlags[sprite] = (byte)(spriteFlags[sprite] & 0xFFFFFFBF);
        }
    }

    public static boolean isSpriteHidden(int sprite) {
        if ((spriteFlags[sprite] & 0x40) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns tile 0 outside the map, which has no image and counts as open space.
     */
    public static int getLayerTile(int layer, int col, int row) {
        byte[] cells;
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 0;
        }
        return (cells = (byte[])layers[layer])[row * mapWidth + col] & 0xFF;
    }

    /**
     * Centres the view on the target. With clamping on, the view stays inside the world, which is
     * blockSize * mapCols pixels wide. When the world is narrower than the screen, the later
     * check wins and the world's right or bottom edge meets the screen's.
     */
    private static void updateCamera() {
        mapOffsetX = -cameraTargetX + (mapViewWidth >> 1);
        mapOffsetY = -cameraTargetY + (mapViewHeight >> 1);
        if (cameraClamp) {
            int gap;
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
            }
            if (mapOffsetY > 0) {
                mapOffsetY = 0;
            }
            if ((gap = mapViewWidth - (mapOffsetX + blockSize * mapCols)) > 0) {
                mapOffsetX += gap;
            }
            if ((gap = mapViewHeight - (mapOffsetY + blockSize * mapRows)) > 0) {
                mapOffsetY += gap;
            }
        }
    }

    /**
     * Compares this paint's map offset with the last one and marks the strips to redraw. A camera
     * moving right lowers mapOffsetX, which gives a positive moveX. After a map load it marks the
     * whole buffer instead.
     */
    private static void scrollCamera() {
        if (!cameraReset) {
            GameScreen.computeScrollRegions(-(mapOffsetX - lastMapOffsetX), -(mapOffsetY - lastMapOffsetY));
            lastMapOffsetX = mapOffsetX;
            lastMapOffsetY = mapOffsetY;
            return;
        }
        GameScreen.resetScrollRegions();
        cameraReset = false;
    }

    /**
     * Works out which strips of the wrapping back buffer must be redrawn after the camera moved by
     * moveX, moveY pixels. A positive value means fresh content enters at the right or bottom edge.
     * bufferOffsetX/Y mark where the view's left and top edges sit inside the buffer. A strip that
     * crosses the buffer edge is split into a main part and a wrap part.
     */
    private static void computeScrollRegions(int moveX, int moveY) {
        int absMoveX = Math.abs(moveX);
        int absMoveY = Math.abs(moveY);
        int bufWidth = backBuffer.getWidth();
        int bufHeight = backBuffer.getHeight();
        int oldOffsetX = bufferOffsetX;
        int oldOffsetY = bufferOffsetY;
        drawColumn = false;
        drawWrapColumn = false;
        drawRow = false;
        drawWrapRow = false;
        // scrolled by a whole screen or more: redraw everything
        if (absMoveX >= bufWidth || absMoveY >= bufHeight) {
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            colBufY = 0;
            colBufX = 0;
            colWidth = bufWidth;
            colHeight = bufHeight;
            colViewX = 0;
            drawColumn = true;
            return;
        }
        // Example: buffer width 176, offset 160, moveX = 24. The column covers buffer x 160..175
        // (width 16) and shows view x 152. The wrap column covers buffer x 0..7 and shows view x
        // 168. The new offset is 8.
        if (moveX > 0) {
            if (oldOffsetX + moveX >= bufWidth) {
                colBufX = oldOffsetX;
                colBufY = 0;
                colWidth = bufWidth - oldOffsetX;
                colHeight = bufHeight;
                colViewX = bufWidth - moveX;
                drawColumn = true;
                if (oldOffsetX + moveX > bufWidth) {
                    wrapColBufX = 0;
                    wrapColBufY = 0;
                    wrapColWidth = moveX - colWidth;
                    wrapColHeight = bufHeight;
                    drawWrapColumn = true;
                    wrapColViewX = colViewX + colWidth;
                    bufferOffsetX = wrapColWidth;
                } else {
                    bufferOffsetX = 0;
                }
            } else {
                colBufX = oldOffsetX;
                colBufY = 0;
                colWidth = moveX;
                colHeight = bufHeight;
                drawColumn = true;
                bufferOffsetX = oldOffsetX + moveX;
                colViewX = bufWidth - moveX;
            }
        } else if (moveX < 0) {
            if (oldOffsetX + moveX < 0) {
                wrapColWidth = absMoveX - oldOffsetX;
                wrapColBufX = bufWidth - wrapColWidth;
                wrapColBufY = 0;
                wrapColHeight = bufHeight;
                wrapColViewX = 0;
                drawWrapColumn = true;
                if (oldOffsetX != 0) {
                    colBufX = 0;
                    colBufY = 0;
                    colWidth = oldOffsetX;
                    colHeight = bufHeight;
                    colViewX = wrapColWidth;
                    drawColumn = true;
                }
                bufferOffsetX = wrapColBufX;
            } else {
                colBufX = oldOffsetX + moveX;
                colBufY = 0;
                colWidth = absMoveX;
                colHeight = bufHeight;
                drawColumn = true;
                colViewX = 0;
                bufferOffsetX = colBufX;
            }
        }
        if (moveY > 0) {
            if (oldOffsetY + moveY >= bufHeight) {
                rowBufX = 0;
                rowBufY = oldOffsetY;
                rowWidth = bufWidth;
                rowHeight = bufHeight - oldOffsetY;
                rowViewY = bufHeight - moveY;
                drawRow = true;
                if (oldOffsetY + moveY > bufHeight) {
                    wrapRowBufX = 0;
                    wrapRowBufY = 0;
                    wrapRowWidth = bufWidth;
                    wrapRowHeight = moveY - rowHeight;
                    wrapRowViewY = rowViewY + rowHeight;
                    drawWrapRow = true;
                    bufferOffsetY = wrapRowHeight;
                } else {
                    bufferOffsetY = 0;
                }
            } else {
                rowBufX = 0;
                rowBufY = oldOffsetY;
                rowWidth = bufWidth;
                rowHeight = moveY;
                drawRow = true;
                rowViewY = bufHeight - moveY;
                bufferOffsetY = oldOffsetY + moveY;
            }
        } else if (moveY < 0) {
            if (oldOffsetY + moveY < 0) {
                wrapRowBufX = 0;
                wrapRowHeight = absMoveY - oldOffsetY;
                wrapRowBufY = bufHeight - wrapRowHeight;
                wrapRowWidth = bufWidth;
                wrapRowViewY = 0;
                drawWrapRow = true;
                if (oldOffsetY != 0) {
                    rowBufX = 0;
                    rowBufY = 0;
                    rowWidth = bufWidth;
                    rowHeight = oldOffsetY;
                    rowViewY = wrapRowHeight;
                    drawRow = true;
                }
                bufferOffsetY = wrapRowBufY;
            } else {
                rowBufX = 0;
                rowBufY = oldOffsetY + moveY;
                rowWidth = bufWidth;
                rowHeight = absMoveY;
                drawRow = true;
                rowViewY = 0;
                bufferOffsetY = rowBufY;
            }
        }
    }

    /**
     * Marks the whole buffer as one column to redraw and puts the wrap offsets back at 0.
     */
    private static void resetScrollRegions() {
        colBufX = 0;
        colWidth = backBuffer.getWidth();
        colBufY = 0;
        colHeight = backBuffer.getHeight();
        colViewX = 0;
        drawColumn = true;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        drawWrapColumn = false;
        drawRow = false;
        drawWrapRow = false;
        lastMapOffsetX = mapOffsetX;
        lastMapOffsetY = mapOffsetY;
    }

    public static void paintWorld(Graphics graphics) {
        if (backBuffer == null) {
            return;
        }
        if (mapHeaderId < 0) {
            return;
        }
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        GameScreen.scrollCamera();
        // While needsFullRedraw is set, the incremental regions are replaced by a full redraw. The flag is
        // cleared only after the strips are drawn.
        if (needsFullRedraw) {
            GameScreen.resetScrollRegions();
        }
        // When the buffer wraps vertically, a column is drawn in two pieces: the view's top part
        // into buffer rows from bufferOffsetY down, and the rest into the rows from 0.
        if (drawColumn) {
            if (bufferOffsetY == 0) {
                GameScreen.drawLayerRange(backGraphics, 0, colBufX, colBufY, colViewX, 0, colWidth, colHeight);
            } else {
                GameScreen.drawLayerRange(backGraphics, 0, colBufX, bufferOffsetY, colViewX, 0, colWidth, mapViewHeight - bufferOffsetY);
                GameScreen.drawLayerRange(backGraphics, 0, colBufX, 0, colViewX, mapViewHeight - bufferOffsetY, colWidth, bufferOffsetY);
            }
        }
        if (drawWrapColumn) {
            if (bufferOffsetY == 0) {
                GameScreen.drawLayerRange(backGraphics, 0, wrapColBufX, wrapColBufY, wrapColViewX, 0, wrapColWidth, wrapColHeight);
            } else {
                GameScreen.drawLayerRange(backGraphics, 0, wrapColBufX, bufferOffsetY, wrapColViewX, 0, wrapColWidth, mapViewHeight - bufferOffsetY);
                GameScreen.drawLayerRange(backGraphics, 0, wrapColBufX, 0, wrapColViewX, mapViewHeight - bufferOffsetY, wrapColWidth, bufferOffsetY);
            }
        }
        if (drawRow) {
            if (bufferOffsetX == 0) {
                GameScreen.drawLayerRange(backGraphics, 0, rowBufX, rowBufY, 0, rowViewY, rowWidth, rowHeight);
            } else {
                GameScreen.drawLayerRange(backGraphics, 0, bufferOffsetX, rowBufY, 0, rowViewY, mapViewWidth - bufferOffsetX, rowHeight);
                GameScreen.drawLayerRange(backGraphics, 0, 0, rowBufY, mapViewWidth - bufferOffsetX, rowViewY, bufferOffsetX, rowHeight);
            }
        }
        if (drawWrapRow) {
            if (bufferOffsetX == 0) {
                GameScreen.drawLayerRange(backGraphics, 0, wrapRowBufX, wrapRowBufY, 0, wrapRowViewY, wrapRowWidth, wrapRowHeight);
            } else {
                GameScreen.drawLayerRange(backGraphics, 0, bufferOffsetX, wrapRowBufY, 0, wrapRowViewY, mapViewWidth - bufferOffsetX, wrapRowHeight);
                GameScreen.drawLayerRange(backGraphics, 0, 0, wrapRowBufY, mapViewWidth - bufferOffsetX, wrapRowViewY, bufferOffsetX, wrapRowHeight);
            }
        }
        if (needsFullRedraw) {
            needsFullRedraw = false;
        }
        // Shifts the whole frame by the offsets set in setViewOrigin. It is undone, and the caller's
        // clip restored, before returning.
        graphics.translate(viewOriginX, viewOriginY);
        graphics.setClip(0, 0, mapViewWidth, mapViewHeight);
        // the back buffer wraps around, so it is drawn in up to four pieces
        if (bufferOffsetX == 0) {
            if (bufferOffsetY == 0) {
                graphics.drawImage(backBuffer, 0, 0, 20);
            } else {
                graphics.drawImage(backBuffer, 0, -bufferOffsetY, 20);
                graphics.drawImage(backBuffer, 0, mapViewHeight - bufferOffsetY, 20);
            }
        } else if (bufferOffsetY == 0) {
            graphics.drawImage(backBuffer, -bufferOffsetX, 0, 20);
            graphics.drawImage(backBuffer, mapViewWidth - bufferOffsetX, 0, 20);
        } else {
            // With both offsets set, the buffer is drawn as four quadrants, each clipped to its
            // own part of the view.
            graphics.drawImage(backBuffer, -bufferOffsetX, -bufferOffsetY, 20);
            graphics.setClip(mapViewWidth - bufferOffsetX, 0, bufferOffsetX, mapViewHeight - bufferOffsetY);
            graphics.drawImage(backBuffer, mapViewWidth - bufferOffsetX, -bufferOffsetY, 20);
            graphics.setClip(0, mapViewHeight - bufferOffsetY, mapViewWidth - bufferOffsetX, bufferOffsetY);
            graphics.drawImage(backBuffer, -bufferOffsetX, mapViewHeight - bufferOffsetY, 20);
            graphics.setClip(mapViewWidth - bufferOffsetX, mapViewHeight - bufferOffsetY, bufferOffsetX, bufferOffsetY);
            graphics.drawImage(backBuffer, mapViewWidth - bufferOffsetX, mapViewHeight - bufferOffsetY, 20);
        }
        graphics.setClip(0, 0, mapViewWidth, mapViewHeight);
        GameScreen.drawSpriteLayers(graphics, 0, mapViewWidth, mapViewHeight);
        graphics.translate(-viewOriginX, -viewOriginY);
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Layers are drawn from firstLayer upward, so later layers cover earlier ones.
     */
    private static void drawLayerRange(Graphics graphics, int firstLayer, int bufX, int bufY, int viewX, int viewY, int width, int height) {
        int layer = firstLayer;
        while (layer < layerCount) {
            GameScreen.drawLayer(layer, graphics, bufX, bufY, viewX, viewY, width, height);
            ++layer;
        }
    }

    /**
     * Draws the tiles of the layer that appear in the view rectangle at viewX, viewY (width by height) into
     * the buffer rectangle at bufX, bufY. Tiles are tileSize pixels square.
     */
    private static void drawLayer(int layer, Graphics graphics, int bufX, int bufY, int viewX, int viewY, int width, int height) {
        graphics.setClip(bufX, bufY, width, height);
        // Only layer 0 clears its rectangle to the background colour first. Later layers draw on
        // top.
        if (layer == 0) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(bufX, bufY, width, height);
        }
        byte[] cells = (byte[])layers[layer];
        if (cells == null) {
            return;
        }
        int size = tileSize;
        int mapX = viewX - mapOffsetX;
        int mapY = viewY - mapOffsetY;
        int firstCol = mapX / size;
        int row = mapY / size;
        int lastCol = (mapX + width - 1) / size;
        int lastRow = (mapY + height - 1) / size;
        // Buffer x of the first tile: its view x minus the shift from view to buffer. Example:
        // tile size 16, mapOffsetX = -40 and view x 0 give tile column 2 at view x -8.
        int rowStartX = firstCol * size + mapOffsetX - (viewX - bufX);
        int drawX = rowStartX;
        int drawY = row * size + mapOffsetY - (viewY - bufY);
        while (row <= lastRow) {
            int col = firstCol;
            while (col <= lastCol) {
                int tile = GameScreen.getLayerTile(layer, col, row);
                // An entry of -1 draws nothing. Otherwise bits 8-15 pick the image, and bits 0-3
                // and 4-7 the tile column and row inside it. The top two bits of tileDefFlags pick
                // the transform from flipTransforms.
                if (tileRegions[tile] != -1) {
                    graphics.drawRegion(images[tileRegions[tile] >> 8 & 0xFF], (tileRegions[tile] & 0xF) * size, (tileRegions[tile] >> 4 & 0xF) * size, size, size, flipTransforms[(tileDefFlags[tile] & 0xFF) >> 6], drawX, drawY, 20);
                }
                drawX += size;
                ++col;
            }
            drawY += size;
            drawX = rowStartX;
            ++row;
        }
    }

    /**
     * Sprites and shapes are drawn layer by layer, and within a layer in draw queue order.
     */
    private static void drawSpriteLayers(Graphics graphics, int firstLayer, int width, int height) {
        int layer = firstLayer;
        while (layer < layerCount) {
            GameScreen.drawSpritesOfLayer(layer, graphics, width, height, true);
            ++layer;
        }
    }

    /**
     * Walks the whole queue once per layer: kind 0 nodes are sprites and kind 1 nodes shapes.
     */
    private static void drawSpritesOfLayer(int layer, Graphics graphics, int width, int height, boolean bl) {
        int node = queueHead;
        while (node >= 0) {
            switch (queueKinds[node]) {
                case 0: {
                    GameScreen.drawSpriteInstance(queueValues[node], graphics, layer, width, height);
                    break;
                }
                case 1: {
                    GameScreen.drawShape(queueValues[node], graphics, layer);
                    break;
                }
                default: {
                    break;
                }
            }
            node = queueNext[node];
        }
    }

    /**
     * Draws only sprites on this layer that have flag bit 8 set and lie within spriteRadius of the
     * visible area. Flag bits 2 and 4 become 0x2000 and 0x4000 in the value passed to
     * drawPose.
     */
    private static void drawSpriteInstance(int sprite, Graphics graphics, int layer, int width, int height) {
        if (spriteLayer[sprite] != layer) {
            return;
        }
        if ((spriteFlags[sprite] & 8) == 0) {
            return;
        }
        int x = GameScreen.scaleToView(spriteX[sprite]) + mapOffsetX;
        int y = GameScreen.scaleToView(spriteY[sprite]) + mapOffsetY;
        if (x + spriteRadius <= 0 || y + spriteRadius <= 0 || x - spriteRadius >= width || y - spriteRadius >= height) {
            return;
        }
        byte flags = spriteFlags[sprite];
        int transform = 0;
        if ((flags & 2) > 0) {
            transform = 8192;
        }
        if ((flags & 4) > 0) {
            transform |= 0x4000;
        }
        GameScreen.setSpriteFrame(spriteSheet[sprite], spriteVariant[sprite]);
        graphics.setClip(0, 0, width, height);
        GameScreen.drawPose(x, y, spritePose[sprite] & 0xFF, transform);
    }

    /**
     * Bit 1 of a sprite's flags marks the slot as used. Returns -1 when all 32 are taken.
     */
    public static int findFreeSprite() {
        int sprite = 0;
        while (sprite < 32) {
            if ((spriteFlags[sprite] & 1) == 0) {
                return sprite;
            }
            ++sprite;
        }
        return -1;
    }

    /**
     * Flags 9 set the used and drawn bits, so the sprite shows at once, and it is queued by order
     * among the other draw items.
     */
    public static int addSprite(int sheet, int pose, int x, int y, int order) {
        int sprite;
        if ((sprite = GameScreen.findFreeSprite()) < 0) {
            return -1;
        }
        spriteSheet[sprite] = (byte)sheet;
        spriteVariant[sprite] = 0;
        spritePose[sprite] = (byte)pose;
        spriteX[sprite] = x;
        spriteY[sprite] = y;
        spriteLayer[sprite] = 0;
        spriteFlags[sprite] = 9;
        GameScreen.enqueueItem(sprite, 0, order);
        return sprite;
    }

    /**
     * Clears every flag and removes the sprite's queue node.
     */
    public static void freeSprite(int sprite) {
        spriteFlags[sprite] = 0;
        GameScreen.removeQueueItem(0, sprite);
    }

    /**
     * Converts the world point to view pixels and recentres, applying the clamp when it is on.
     */
    public static void setCameraTarget(int x, int y) {
        cameraTargetX = GameScreen.scaleToView(x);
        cameraTargetY = GameScreen.scaleToView(y);
        GameScreen.updateCamera();
    }

    // Chains all queue nodes into the free list and empties the queue
    private static void resetDrawQueue() {
        int node = 33;
        while (node >= 0) {
            queueNext[node] = node - 1;
            --node;
        }
        freeHead = 33;
        queueHead = -1;
    }

    // The extra menu's level warps: the level select from level first up to level last
    private static void openLevelWarp(int first, int last) {
        releaseAllResources();
        openLevelSelect(first, last);
        setKeyHoldTracking(false);
        gameState = 11;
    }

    /**
     * Sets the countdown of screen effect 0 or 1.
     */
    private static void triggerEffect(int effect, int timer) {
        effectTimer[effect] = timer;
    }

    // The pause menu's instructions: the tutorial text over the level, closed by fire
    private static void showInstructions() {
        showDialog(365, 446, screenWidth - 36);
        showingDialog = true;
        setKeyHoldTracking(true);
        gameState = 2;
    }

    // Level 8's tile cycles: tile entry frames[index] is drawn with the transform of this frame
    private static void setTileFrame(int index, int frame, int[] frames) {
        tileDefFlags[frames[index]] = (byte) ((tileDefFlags[frames[index]] & 0x3F) | (frame << 6));
        // the tiles changed, so the whole back buffer is redrawn
        needsFullRedraw = true;
    }

    // The status panel (health and lives) slides in; 1 keeps it up for its timed spell
    private static void showStatusPanel(int timed) {
        showLeftHud(timed == 1);
    }

    // Which follow buffer the camera tracks; -1 holds the camera where it is
    private static void setCameraFollow(int bufferIndex) {
        cameraFollow = bufferIndex;
    }

    /**
     * Stores the level's mode byte in gameMode.
     */
    private static void setLevelMode(int mode) {
        gameMode = (byte) mode;
    }

    // A level (re)starts with no tracked actors alive
    private static void resetActiveCount() {
        activeCount = 0;
    }

    // A cycled tile has a frame for each transform the tiles are drawn with
    private static int getFrameCount(int index) {
        return flipTransforms.length;
    }

    // Puts the view on the followed point at once, after a level start or a respawn
    private static void centerCamera() {
        aimCamera(cameraFollow);
    }
}
