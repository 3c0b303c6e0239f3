import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose state is entirely static. Entities live in 34 parallel arrays indexed by slot,
 * where slot 0 is the player and an entityType of -1 marks a free slot. Map positions use 64 units
 * per tile, so x >> 6 gives the column.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] resourceNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
            "tuto", "bola", "f"};
    public static boolean active;
    public static int ticks;
    private static boolean ready;
    private static int keyCode;
    private static long lastTime;
    private static boolean[] keyFlags;
    private static byte screenId;
    private static byte nextScreen;
    public static Slot[] slots;
    private static final String[] texts;
    private static byte[] buffer;
    public static RecordStore recordStore;
    public static byte[] saveData;
    private static byte[] mapData;
    public static byte[] pointX;
    public static byte[] pointY;
    public static byte[] pointKind;
    private static byte[] tileData;
    private static byte[] tileFlags;
    private static byte[] tileExtra;
    private static int[] palette;
    public static byte[] spriteFlags;
    public static byte[] spriteLayer;
    public static byte[] spriteFrame;
    public static int[] spriteX;
    public static int[] spriteY;
    public static byte[] spriteVisible;
    private static Object[] spriteData;
    private static int spriteCount;
    public static int viewX;
    public static int viewY;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static boolean scrolling;
    public static int mapWidth;
    public static int mapHeight;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean menuOpen;
    private static int loadStep;
    private static int loadTotal;
    private static int textIndex;
    private static int textLength;
    private static int textTimer;
    public static Object[] images;
    public static int[] imageWidth;
    public static int[] imageHeight;
    private static final int[] colors;
    private static int[] tileCache;
    private static int[] rowCache;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int hudX;
    private static int bannerX;
    private static int hudWidth;
    private static int hudLeft;
    private static int hudTop;
    private static int screenHeight;
    private static int level;
    private static int checkpointState;
    private static int highestLevel;
    private static int continueLevel;
    private static int counterLabelWidth;
    private static int waveLabelWidth;
    private static int recordIconWidth;
    private static int recordLabelWidth;
    private static int blinkTimer;
    public static boolean[] cheats;
    private static int frameCounter;
    private static final int baseWidth;
    private static final int baseHeight;
    private static final int baseDepth;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static byte[] entityType;
    private static byte[] entitySprite;
    private static byte[] entityAnim;
    private static byte[] entityState;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityTile;
    private static int[] entityCounter;
    private static int[] boxLeft;
    private static int[] boxRight;
    private static int[] boxTop;
    private static int[] boxBottom;
    private static byte[] touchType;
    private static byte[] hitType;
    private static Object[] entityDefs;
    private static int[] entityHits;
    private static int[] entityOrigin;
    private static int[] entityVelocity;
    private static int effectCount;
    private static int[] effectTimer;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectRange;
    private static int[] effectSpeed;
    private static int comboCount;
    private static int lives;
    private static int health;
    private static int collected;
    private static int invulnTimer;
    private static int playerMode;
    private static boolean attackDone;
    private static int idleAnim;
    private static int playerAction;
    private static int pushX;
    private static int pushY;
    private static int checkpointCol;
    private static int checkpointRow;
    private static int enemyCount;
    private static int impactValue;
    private static int spawnerEntity;
    private static int waveTarget;
    private static int waveKills;
    private static int bannerTimer;
    private static int bannerMode;
    private static int wave;
    private static int bestWave;
    private static int hudY;
    private static int waveDelayReset;
    private static int waveDelay;
    private static final int[] cycleA;
    private static int[] cycleB;
    private static int spawnTimer;
    private static final int[] spawnerDef;
    private static final int[] bonusDef;
    private static final int[] puffDef;
    private static final int[] cycleFramesA;
    private static final int[] cycleFramesB;
    private static final int[] waveDef;

    /**
     * Applies 8 units of gravity per call and sweeps only the entity's anchor point downward. An
     * empty sweep box means only the tile directly under that point can stop the fall.
     */
    private static void updateFalling(int index) {
        entityVelocity[index] += 8;
        int moved = sweepVertical(entityX[index], entityY[index], entityX[index], entityY[index], entityVelocity[index]);
        entityY[index] += moved;
        // landed before covering the full fall distance
        if (moved < entityVelocity[index]) {
            triggerEffect(1, impactValue);
            effectX[1] = effectX[0];
            effectY[1] = effectY[0];
            effectCount = 1;
            effectSpeed[1] = -128;
            effectRange[1] = screenHeight >> 1;
            setAnimation(entityAnim[index], 170, 1, true);
            entityState[index] = 27;
        }
    }

    /**
     * Advances 16 units per call and destroys every type 2 or type 3 entity it overlaps. Only type
     * 3 counts as an enemy, so only it gives back enemyCount and its spawn point.
     */
    private static void updateRoller(int index) {
        entityX[index] += 16;
        for (int other = 0; other < 34; other++) {
            if ((entityType[other] == 3 || entityType[other] == 2)
                    && overlaps(index, entityX[other] + boxLeft[other], entityY[other] + boxTop[other], entityX[other] + boxRight[other], entityY[other] + boxBottom[other])) {
                switch (entityType[other]) {
                    case 2:
                        break;
                    case 3:
                        enemyCount--;
                        releaseSpawnPoint(entityOrigin[other]);
                        break;
                    default:
                        continue;
                }
                // The puff is placed from entityX/entityY after removal, so removeEntity has to
                // leave those coordinates as they were.
                removeEntity(other);
                spawnPuff(entityX[other], entityY[other] - 64);
            }
        }
    }

    /**
     * Starts survival mode: the first spawn comes after 80 ticks, wave 1 needs 20 kills, and the
     * wave banner shows for 8 ticks.
     */
    private static void initSurvival() {
        spawnerEntity = spawnEntity(0, 0, spawnerDef);
        spawnTimer = 80;
        waveKills = 0;
        hudY = hudTop + 10 + 14;
        waveTarget = 20;
        wave = 1;
        bannerMode = 1;
        bannerTimer = 8;
        updateBanner();
    }

    // bannerMode: 0 = new record, 1 = wave number, 2 = kills remaining
    private static void updateBanner() {
        clearBanner();
        if (bannerMode == 0) {
            setBannerPart(0, 474, recordLabelWidth);
            return;
        }
        if (bannerMode == 1) {
            setBannerPart(0, 461, waveLabelWidth);
            setBannerPart(2, 0, 0);
            setBannerPart(1, wave, 0);
            return;
        }
        setBannerPart(0, 448, counterLabelWidth);
        setBannerPart(2, 0, 0);
        // countKill clamps waveKills to waveTarget and resets it to 0 when the wave ends, so this
        // count never goes negative.
        setBannerPart(1, waveTarget - waveKills, 0);
    }

    /**
     * Only level 8 tracks kills. Reaching the target clears the field, raises the next target by
     * 20, refills health and pauses spawning by putting the spawner into state 29.
     */
    private static void countKill(int x, int y) {
        if (level != 8) {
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
            updateHealthBar(true);
            wave++;
            // Wraps after 255 because the wave number is saved in one byte and read back with &
            // 0xff.
            if (wave > 255) {
                wave = 1;
            }
            // A new best wave is written to the save record at once, and the record banner is
            // shown before the wave banner.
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
            entityState[spawnerEntity] = 29;
            return;
        }
        bannerMode = 2;
        bannerTimer = 0;
        updateBanner();
        // every 16 kills a bonus appears
        if ((waveKills - 1 & 0xf) == 15) {
            spawnEntity(x, y, bonusDef);
        }
    }

    /**
     * Removes everything except free slots and types 0, 22 and 25. Only types 3 and 4 hold a
     * counted enemy and a spawn point, so only they give those back.
     */
    private static void clearEnemies() {
        for (int index = 0; index < 34; index++) {
            if (entityType[index] != -1 && entityType[index] != 25 && entityType[index] != 0 && entityType[index] != 22) {
                if (entityType[index] == 3 || entityType[index] == 4) {
                    enemyCount--;
                    releaseSpawnPoint(entityOrigin[index]);
                }
                removeEntity(index);
                spawnPuff(entityX[index], entityY[index] - 64);
            }
        }
    }

    // cycle: [0] countdown, [1] current tile, [2] phase, [3] delay, [4] first tile, [5] last tile
    private static void stepCycle(int[] cycle, int[] frames) {
        // Each expiry sets one tile to its first or last frame depending on the phase. It then
        // moves to the next tile, wrapping from cycle[5] back to cycle[4], flips the phase and
        // reloads the countdown from cycle[3].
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
     * The banner runs record (8 ticks), then wave (8 ticks), then stays on kills remaining. An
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
            // Rolls above 5 spawn two tiles to the right and rolls below 5 two tiles to the left.
            // A roll of exactly 5 spawns directly at the player's x.
            int roll = randomRange(0, 10);
            int offset = 0;
            if (roll > 5) {
                offset = 128;
            } else if (roll < 5) {
                offset = -128;
            }
            spawnEnemyAt(entityX[0] + offset, 1023);
            spawnTimer = 80;
        }
    }

    /**
     * When the countdown ends, it places entities at points 1 and 3 and switches the spawner to
     * state 28.
     */
    private static void updateWaveDelay() {
        if (--waveDelay <= 0) {
            placeEntity(1, pointX[1], pointY[1], 1, waveDef);
            placeEntity(3, pointX[3], pointY[3], 1, waveDef);
            entityState[spawnerEntity] = 28;
        }
    }

    private static void drawSurvivalHud() {
        if (level != 8) {
            return;
        }
        drawFrame(hudLeft + hudWidth - recordIconWidth - 1, 0, 467);
        drawNumber(bestWave, hudLeft + hudWidth - 1, hudTop + 14);
        drawBannerAt(bannerX, hudY, 1);
    }

    private static void spawnPuff(int x, int y) {
        int puff = spawnEntity(x, y, puffDef);
        restartAnimation(entityAnim[puff], false);
    }

    /**
     * Direction 1 is the unmirrored sprite and faces lower x. An entity level with the player also
     * gets direction 1.
     */
    private static void faceTowardPlayer(int index) {
        if (entityX[index] - entityX[0] >= 0) {
            setFacing(index, 1);
            return;
        }
        setFacing(index, 2);
    }

    /**
     * Def layout: [0] type, [1] sprite resource (negative for none), [2] animation (negative means
     * a fixed frame taken from [3]), [4..7] box left/right/top/bottom relative to x,y, [8] state,
     * [9] touch type, [10] hit type. [11] and [12] pass through to findFreeSlot and createSprite.
     * Returns -1 when no slot is free.
     */
    private static int spawnEntity(int x, int y, int[] def) {
        int slot;
        if ((slot = findFreeSlot(def[11], 34)) < 0) {
            return -1;
        }
        entityType[slot] = (byte) def[0];
        entityX[slot] = x;
        entityY[slot] = y;
        if (def[1] >= 0) {
            entitySprite[slot] = (byte) createSprite(def[1], 0, x, y, def[12]);
            spriteX[entitySprite[slot]] = x;
            spriteY[entitySprite[slot]] = y;
            if (def[2] >= 0) {
                entityAnim[slot] = (byte) createAnimation(entitySprite[slot]);
                setAnimation(entityAnim[slot], def[2], def[3], true);
            } else {
                spriteFrame[entitySprite[slot]] = (byte) def[3];
                entityAnim[slot] = -1;
            }
        } else {
            entitySprite[slot] = -1;
            entityAnim[slot] = -1;
        }
        entityState[slot] = (byte) def[8];
        entityTile[slot] = -1;
        entityCounter[slot] = 0;
        boxLeft[slot] = def[4];
        boxRight[slot] = def[5];
        boxTop[slot] = def[6];
        boxBottom[slot] = def[7];
        touchType[slot] = (byte) def[9];
        hitType[slot] = (byte) def[10];
        entityDefs[slot] = def;
        return slot;
    }

    /**
     * Anchors the entity at the bottom centre of the tile and locks that tile. For example, column
     * 3, row 2 gives x = 224 and y = 191.
     */
    private static int spawnOnTile(int tile, int col, int row, int[] def) {
        setTileLocked(tile, true);
        int slot = spawnEntity(col * 64 + 32, row * 64 + 64 - 1, def);
        entityTile[slot] = tile;
        return slot;
    }

    /**
     * cheats[0] skips every contact. The player's box is shifted by the current push offset before
     * testing.
     */
    private static void checkPlayerContacts() {
        if (cheats[0]) {
            return;
        }
        int left = pushX + entityX[0] + boxLeft[0];
        int top = pushY + entityY[0] + boxTop[0];
        int right = pushX + entityX[0] + boxRight[0];
        int bottom = pushY + entityY[0] + boxBottom[0];
        // Starts at 1 so the player never touches itself. The scan stops at the first handler that
        // returns false.
        for (int index = 1; index < 34; index++) {
            if (entityType[index] != -1 && overlaps(index, left, top, right, bottom) && !handleContact(index)) {
                return;
            }
        }
    }

    /**
     * Edges are inclusive, so boxes that only share a border count as overlapping.
     */
    private static boolean overlaps(int index, int left, int top, int right, int bottom) {
        if (entityX[index] + boxRight[index] >= left && entityX[index] + boxLeft[index] <= right && entityY[index] + boxBottom[index] >= top && entityY[index] + boxTop[index] <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the contact ended the player's normal control (death, grab, goal or
     * hazard), so no further contacts are handled this tick.
     */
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
     * Health only changes in steps of 20 and is capped at 100, so it stays a multiple of 20. That
     * is why the exact == 0 test is reached after five hits.
     */
    private static boolean hurtPlayer() {
        if (invulnTimer > 0) {
            return true;
        }
        updateHealthBar(true);
        if (!cheats[0]) {
            health -= 20;
        }
        if (health == 0) {
            knockBack(24, -60);
            playSound(1);
            return false;
        }
        if (entityState[0] == 4) {
            pushX = 0;
            pushY = 0;
            setPlayerAnimation(idleAnim);
            movePlayer(0, 0);
        }
        // Gives 24 ticks during which further hurts are ignored.
        invulnTimer = 24;
        playSound(2);
        return true;
    }

    /**
     * Always ends the contact scan, whatever health remains.
     */
    private static boolean touchHazard() {
        setPlayerStatus(1);
        knockBack(24, -60);
        effectTimer[1] = -1;
        return false;
    }

    private static boolean touchProjectile(int index) {
        removeEntity(index);
        spawnPuff(entityX[index], entityY[index]);
        return hurtPlayer();
    }

    /**
     * Lives are capped at 9, and a life also refills health to 100.
     */
    private static boolean collectLife(int index) {
        removeEntity(index);
        lives++;
        if (lives > 9) {
            lives = 9;
        }
        health = 100;
        updateHealthBar(true);
        playSound(4);
        return true;
    }

    private static boolean collectHealth(int index) {
        removeEntity(index);
        health += 20;
        if (health > 100) {
            health = 100;
        }
        updateHealthBar(true);
        playSound(4);
        return true;
    }

    private static boolean collectItem(int index) {
        removeEntity(index);
        collected++;
        updateItemCounter(true);
        playSound(4);
        return true;
    }

    private static boolean reachGoal() {
        playSound(0);
        completeLevel();
        return false;
    }

    /**
     * Only the first checkpoint counts until resetPlayerStats clears checkpointState. The tile
     * column and row are stored.
     */
    private static boolean touchCheckpoint(int index) {
        if (checkpointState > 0) {
            return true;
        }
        checkpointCol = entityX[index] >> 6;
        checkpointRow = entityY[index] >> 6;
        checkpointState = 1;
        refreshTiles();
        playSound(3);
        return true;
    }

    /**
     * Tiles held by live entities are unlocked while rebuildTiles runs and then locked again, so
     * their lock state is the same before and after.
     */
    private static void refreshTiles() {
        for (int index = 0; index < 34; index++) {
            if (entityType[index] != -1 && entityTile[index] >= 0) {
                setTileLocked(entityTile[index], false);
            }
        }
        rebuildTiles();
        for (int index = 0; index < 34; index++) {
            if (entityType[index] != -1 && entityTile[index] >= 0) {
                setTileLocked(entityTile[index], true);
            }
        }
    }

    /**
     * Hides the player and sets its state and action to -1. This path needs def[14] to be present.
     */
    private static boolean grabbedByEnemy(int index) {
        stopPlayer();
        setSpriteVisible(entitySprite[0], false);
        entityState[0] = -1;
        playerAction = -1;
        int[] def = (int[]) entityDefs[index];
        setAnimation(entityAnim[index], def[14], 2, false);
        entityState[index] = 21;
        return false;
    }

    /**
     * The attack box is 384 units (six tiles) long on the facing side and covers the band from 128
     * to 64 units above the player's y.
     */
    private static void performAttack() {
        int left;
        int right;
        if (getFacing(0) == 1) {
            left = entityX[0] - 384;
            right = entityX[0];
        } else {
            left = entityX[0];
            right = entityX[0] + 384;
        }
        int top = entityY[0] - 128;
        int bottom = entityY[0] - 64;
        for (int index = 1; index < 34; index++) {
            if (entityType[index] != -1 && overlaps(index, left, top, right, bottom)) {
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

    private static void destroyByAttack(int index) {
        if (playerMode != 3) {
            return;
        }
        removeEntity(index);
        spawnPuff(entityX[index], entityY[index] - 64);
        countKill(entityX[index], entityY[index] - 64);
    }

    /**
     * Gives back the enemy count and spawn point before the puff and kill are recorded. Nothing
     * happens unless playerMode is 3.
     */
    private static void killEnemy(int index) {
        if (playerMode != 3) {
            return;
        }
        enemyCount--;
        releaseSpawnPoint(entityOrigin[index]);
        destroyByAttack(index);
    }

    /**
     * Snaps to the centre of the entity's tile. For example, x = 200 gives 192 + 32 = 224.
     */
    private static void hangFrom(int index) {
        stopPlayer();
        hangPlayerAt((entityX[index] >> 6 << 6) + 32, (entityY[index] >> 6 << 6) + 32);
    }

    private static void splashAt(int index) {
        if (playerMode == 3 && !attackDone) {
            if (entityX[0] > entityX[index]) {
                spawnPuff(entityX[index] + (boxRight[index] >> 1), entityY[0] - 64);
                return;
            }
            spawnPuff(entityX[index] + (boxLeft[index] >> 1), entityY[0] - 64);
            return;
        }
    }

    /**
     * Every hit spawns a puff and counts as a kill, including hits that leave entityHits above
     * zero.
     */
    private static void hitTarget(int index) {
        if (playerMode == 3 && !attackDone) {
            if (--entityHits[index] <= 0) {
                removeEntity(index);
            }
            spawnPuff(entityX[index], entityY[index] - 64);
            countKill(entityX[index], entityY[index] - 64);
            return;
        }
    }

    private static boolean isEntityBlocked(int index) {
        return isAreaBlocked(entityX[index] + boxLeft[index], entityY[index] + boxTop[index], entityX[index] + boxRight[index], entityY[index] + boxBottom[index]);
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
            // Steps at most one tile per probe so a thin wall can't be skipped. The last step is
            // shortened to the exact distance.
            travelled = travelled + 64 > distance ? distance : travelled + 64;
            int probeX;
            int col = (probeX = backward != 0 ? left - travelled : right + travelled) >> 6;
            int row = bottomRow;
            while (row >= topRow) {
                if (!isWallAt(col, row)) {
                    row--;
                    continue;
                }
                // Forward example: right = 100, distance = 100, wall in column 2. The probe is at
                // 164, so offset = 36 and the result is 64 - 36 - 1 = 27, which leaves the right
                // edge at 127, just before the wall's first unit at 128.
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
                // isFloorAt is always false when moving upward, so rising movement is never
                // blocked.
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
     * Only layer-1 tile 2 stops downward movement.
     */
    private static boolean isFloorAt(int col, int row, boolean upward) {
        if (upward) {
            return false;
        }
        int tile;
        if ((tile = getTile(1, col, row)) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Layer-1 tiles 4 and 2 block sideways movement, so tile 2 is solid both ways and tile 4 only
     * sideways.
     */
    private static boolean isWallAt(int col, int row) {
        int tile;
        if ((tile = getTile(1, col, row)) != 4 && tile != 2) {
            return false;
        }
        return true;
    }

    private static void setFacing(int index, int direction) {
        if (direction == 1) {
            setSpriteMirrored(entitySprite[index], false);
            return;
        }
        setSpriteMirrored(entitySprite[index], true);
    }

    private static int getFacing(int index) {
        if (isSpriteMirrored(entitySprite[index])) {
            return 2;
        }
        return 1;
    }

    /**
     * Record layout: [0] = 1 marks saved data, [1] level, [2] highest level, [3] lives, [4]
     * continue level (0 stays 0, anything else is stored plus one), [5] best wave.
     */
    private static void saveProgress() {
        saveData[0] = 1;
        saveData[1] = (byte) level;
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

    private static void resetPlayerStats() {
        health = 100;
        lives = saveData[3];
        collected = 0;
        checkpointState = 0;
    }

    private static void loadProgress() {
        // A first byte of -1 means the record holds no save yet. The 22 bytes are the 6 header
        // bytes plus 8 levels times 2.
        if (saveData[0] == -1) {
            for (int offset = 0; offset < 22; offset++) {
                saveData[offset] = 0;
            }
            saveData[3] = 3;
            saveData[5] = 1;
        } else {
            readSaveData();
        }
        level = saveData[1];
        highestLevel = saveData[2];
        lives = saveData[3];
        continueLevel = saveData[4];
        // Masked so waves 128 to 255 read back as positive.
        bestWave = saveData[5] & 0xff;
    }

    // per-level pairs start at offset 6: found count, then total count
    private static void setLevelFound(int levelIndex, int value) {
        if (levelIndex >= 8) {
            return;
        }
        // Level 3, for example, uses byte 12 for found and byte 13 for total. Indices of 8 and
        // above, such as survival level 8, have no entry.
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
     * Marks levels from..levelCount-1 as fully found and saves right away.
     */
    private static void unlockLevels(int from, int levelCount) {
        lives = 3;
        level = levelCount - 1;
        highestLevel = levelCount;
        for (int levelIndex = from; levelIndex < levelCount; levelIndex++) {
            setLevelTotal(levelIndex, 1);
            setLevelFound(levelIndex, 1);
        }
        saveProgress();
    }

    private static void unlockAll() {
        unlockLevels(0, 8);
        highestLevel = 7;
        collected = 1;
        continueLevel = 0;
        completeLevel();
    }

    /**
     * A level with a total of 0 has never been recorded and counts as incomplete.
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
}
