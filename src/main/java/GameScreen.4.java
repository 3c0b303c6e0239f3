import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] spriteNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
            "tuto", "bola", "f"};
    private static GameHost host;
    private static Thread gameThread;
    public static boolean running;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean suspended;
    private static long lastTickTime;
    private static long frameStartTime;
    private static Random random;
    public static byte lastKey;
    private static boolean[] keysDown;
    private static short[] soundIds;
    private static byte currentSound;
    private static byte pendingSound;
    private static int[] scoreTable;
    public static byte gameMode;
    public static boolean gameFinished;
    public static boolean soundOn;
    private static int totalScore;
    private static byte[] levelScores;
    public static boolean[] gameFlags;
    public static boolean[] levelUnlocked;
    public static RecordStore recordStore;
    public static byte[] savedGame;
    private static byte[] saveBuffer;
    private static int[] tileOffsets;
    private static final int[] tileTable;
    public static byte[] mapTiles;
    public static byte[] mapFlags;
    public static short[] mapObjects;
    public static byte[] objectTypes;
    public static byte[] objectData;
    public static byte[] objectState;
    public static byte[] objectDirs;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static int[] objectPositions;
    private static int mapWidth;
    private static int mapHeight;
    public static byte[] cellFrames;
    public static int[] objectCoords;
    public static byte[] cellFlags;
    private static Image[] images;
    private static int cameraX;
    private static int cameraY;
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
    private static int jumpTimer;
    private static int hurtTimer;
    private static int attackTimer;
    private static int invincibleTimer;
    public static byte[] levelStars;
    private static byte[] animData;
    private static short[] animCells;
    private static short[] animStarts;
    private static byte[] animFrames;
    private static byte[] animDelays;
    private static byte[] animCounters;
    private static boolean[] animLoops;
    private static final int[] digitTextIds;
    private static int[] digitWidths;
    private static int[] partTypes;
    private static int[] partValues;
    private static int[] partWidths;
    private static int partCount;
    private static int maxSelectableLevel;
    private static int selectedLevel;
    private static Graphics graphics;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int centerX;
    private static int centerY;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int previousState;
    private static int gameState;
    private static int stateTimer;
    private static int tickCount;
    private static int currentLevel;
    private static int checkpointIndex;
    private static int levelTime;
    private static boolean tutorialActive;
    private static int menuTimer;
    private static final int[] levelNameIds;
    private static int[] levelNameWidths;
    private static int rightArrowWidth;
    private static Image cursorImage;
    private static Image backgroundImage;
    private static Image patternImage;
    private static int moreTextBelow;
    private static boolean yesSelected;
    private static int soundLabelWidth;
    private static int loadingTextX;
    private static int pressKeyTextX;
    private static int rightSoftkeyWidth;
    private static int separatorWidth;
    private static int unitLabelWidth;
    private static int noRecordTextX;
    private static int tutorialTextX;
    private static int selectTitleX;
    private static int optionsBoxX;
    private static int optionsBoxY;
    private static int optionsBoxWidth;
    private static int optionsBoxHeight;
    private static int pauseBoxX;
    private static int pauseBoxY;
    private static int pauseBoxWidth;
    private static int pauseBoxHeight;
    private static int arrowMargin;
    private static final int lineHeight;
    private static boolean textScreenDirty;
    private static final int[] mainMenuItems;
    private static final int[] optionsMenuItems;
    private static int menuIndex;
    private static int[] menuItems;
    private static int menuX;
    private static int menuY;
    private static int menuRows;
    public static boolean[] optionFlags;
    private static byte cheatProgress;
    public static final byte[] cheatSequence;
    private static int dialogTextStart;
    private static int dialogTextEnd;
    private static int dialogWidth;
    private static int dialogScroll;
    private static boolean dialogHasMore;
    private static final byte[] preloadSprites;
    private static final int spritesLoadedStep;
    private static final int levelLoadStep;
    private static final int levelStartStep;
    private static final int loadingDoneStep;
    private static int loadProgress;
    private static int blinkPhase;
    private static int scoreDisplay;
    private static int bonusTimer;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static int[] spawnHeights;
    private static int collectedCount;
    private static int playerSpawnIndex;
    private static int tutorialStep;
    private static int checkpointX;
    private static int checkpointY;
    private static int startX;
    private static int startY;
    private static int deathTimer;
    private static int lastCheckpoint;

    public static final void releaseAnimation(int slot) {
        animCells[slot] = -1;
    }

    /**
     * The slot must be bound to a cell, because the refresh writes cellFrames[animCells[slot]].
     * Start must be at least 1, since the frame count is read at start - 1. The counter starts at
     * the full delay, so the first frame is held for delay ticks.
     */
    public static final void startAnimation(int slot, int start, int delay, boolean loop) {
        animStarts[slot] = (short) start;
        animFrames[slot] = 0;
        animDelays[slot] = (byte) delay;
        animCounters[slot] = (byte) delay;
        animLoops[slot] = loop;
        refreshAnimationCell(slot);
    }

    /**
     * animStarts of -1 means stopped, and a stopped slot is left untouched. A delay of 0 never
     * advances, so the current frame is frozen and only refreshed.
     */
    public static final void updateAnimation(int slot) {
        if (animStarts[slot] == -1) {
            return;
        }
        byte frame = animFrames[slot];
        short start = animStarts[slot];
        byte delay = animDelays[slot];
        int counter;
        if ((counter = animCounters[slot]) > 0) {
            counter--;
        }
        if (counter <= 0 && delay > 0) {
            // the frame count is stored just before the first frame
            int next;
            // The frame count sits in animData just before the first frame. With 4 frames, frame 3
            // gives next = 4 % 4 = 0. A non-looping animation then stops there and its cell keeps
            // showing the last frame.
            if ((next = (frame + 1) % animData[start - 1]) == 0 && !animLoops[slot]) {
                animStarts[slot] = -1;
                return;
            }
            animCounters[slot] = animDelays[slot];
            animFrames[slot] = (byte) next;
            refreshAnimationCell(slot);
            return;
        }
        animCounters[slot] = (byte) counter;
        animFrames[slot] = frame;
        refreshAnimationCell(slot);
    }

    public static final void setAnimationLoop(int slot, boolean loop) {
        animLoops[slot] = loop;
    }

    /**
     * A frozen slot (delay 0) counts as not playing, even though it still has a frame.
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
        return animFrames[slot];
    }

    public static final void setAnimationFrame(int slot, int frame) {
        short start;
        if ((start = animStarts[slot]) == -1) {
            return;
        }
        animFrames[slot] = (byte) (frame % animData[start - 1]);
        refreshAnimationCell(slot);
    }

    public static final int getAnimationValue(int slot) {
        if (animStarts[slot] == -1) {
            return -1;
        }
        return animData[animStarts[slot] + animFrames[slot]];
    }

    public static final int getAnimationStart(int slot) {
        return animStarts[slot];
    }

    public static final void refreshAnimationCell(int slot) {
        cellFrames[animCells[slot]] = (byte) getAnimationValue(slot);
    }

    /**
     * Released slots (cell -1) are skipped here. Stopped slots return early inside
     * updateAnimation.
     */
    public static final void updateAnimations() {
        for (int slot = 0; slot < animCells.length; slot++) {
            if (animCells[slot] != -1) {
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

    private static void measureDigits() {
        for (int digit = 0; digit < 10; digit++) {
            digitWidths[digit] = getTextWidth(digitTextIds[digit]);
        }
    }

    private static void clearTextParts() {
        partCount = 0;
    }

    // type 0: text id, 1: number, 2: fixed gap
    private static void addTextPart(int type, int value, int width) {
        // All three arrays grow together and stay the same length, so only partTypes is checked.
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
     * A null array becomes 16 slots. Otherwise it grows by half, so 8 becomes 12, then 18.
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
        if (partCount == 0) {
            return;
        }
        // Widths must be resolved before the loop, because the loop advances x by the cached
        // widths. Centring subtracts half the total, so 60 px centred at 120 starts at 90.
        int width = getTextPartsWidth();
        if (align == 1) {
            x -= width >> 1;
        } else if (align == 2) {
            x -= width;
        }
        for (int part = 0; part < partCount; part++) {
            switch (partTypes[part]) {
                case 0:
                    drawText(x, y, partValues[part]);
                    break;
                case 1:
                    // Numbers are drawn right to left, so their right edge is the part's left edge
                    // plus its width.
                    drawNumber(partValues[part], x + partWidths[part], y);
                    break;
                default:
                    break;
            }
            x += partWidths[part];
        }
    }

    private static int getTextPartsWidth() {
        if (partCount == 0) {
            return 0;
        }
        int total = 0;
        for (int part = 0; part < partCount; part++) {
            // A width of 0 or less is measured once here and cached. A gap part is always 5 px
            // wide.
            if (partWidths[part] <= 0) {
                switch (partTypes[part]) {
                    case 0:
                        partWidths[part] = getTextWidth(partValues[part]);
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
     * Value must be non-negative, or value % 10 indexes below 0. For 305 the width is w5 + w0 +
     * w3.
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
            drawText(rightX - digitWidths[0], y, digitTextIds[0]);
        }
        do {
            int digit = value % 10;
            drawText(rightX -= digitWidths[digit], y, digitTextIds[digit]);
        } while ((value /= 10) != 0);
    }

    private static void openLevelSelect(int level, int maxLevel) {
        selectedLevel = level;
        maxSelectableLevel = maxLevel;
        buildLevelInfo();
        // The pattern is loaded once and kept until releaseMenuImages.
        if (patternImage == null) {
            patternImage = loadImage(46);
        }
        stopSound();
    }

    private static void releaseMenuImages() {
        backgroundImage = null;
        patternImage = null;
    }

    /**
     * Builds the line "score, separator text, max score, gap, unit text". Number widths of 0 are
     * measured when the line is first drawn.
     */
    private static void buildLevelInfo() {
        clearTextParts();
        addTextPart(1, getLevelScore(selectedLevel), 0);
        addTextPart(0, 341, separatorWidth);
        addTextPart(1, getLevelMaxScore(selectedLevel), 0);
        addTextPart(2, 0, 0);
        addTextPart(0, 336, unitLabelWidth);
    }

    private static void updateLevelSelect() {
        // Info is rebuilt even when the selection is already at an end.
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
        // Fire or key 17 starts the selected level. Key 18 goes back, and any other key is
        // ignored.
        if (!firePressed && lastKey != 17) {
            if (lastKey == 18) {
                releaseMenuImages();
                returnToMenu();
            }
            return;
        }
        releaseMenuImages();
        // currentLevel must be set before loading, because the loading steps read it.
        currentLevel = selectedLevel;
        startLoading();
    }

    private static void drawLevelSelect() {
        int nameIndex;
        // Level 8 takes its name from index 9, so index 8 of the name table is never shown here.
        if ((nameIndex = selectedLevel) == 8) {
            nameIndex++;
        }
        drawBackground(0);
        int titleY = centerY - (lineHeight << 1);
        drawText(selectTitleX, titleY, 189);
        int nameY = titleY + lineHeight;
        if (selectedLevel > 0) {
            drawText(centerX - 40, nameY, 332);
        }
        drawText(centerX - (levelNameWidths[nameIndex] >> 1), nameY, levelNameIds[nameIndex]);
        if (selectedLevel < maxSelectableLevel) {
            drawText(centerX + 40 - rightArrowWidth, nameY, 334);
        }
        int infoY = nameY + lineHeight;
        // Level 8 shows a fixed text instead of scores. A level whose max score is 0 shows text
        // 201 instead.
        if (selectedLevel == 8) {
            drawText(tutorialTextX, infoY, 217);
        } else if (getLevelMaxScore(selectedLevel) == 0) {
            drawText(noRecordTextX, infoY, 201);
        } else {
            drawTextParts(canvasWidth >> 1, infoY, 1);
        }
        int barY = canvasHeight - 18;
        graphics.setColor(0);
        graphics.fillRect(0, barY, canvasWidth, canvasHeight - barY);
        drawText(18, barY, 151);
        drawText(canvasWidth - 18 - rightSoftkeyWidth, barY, 154);
    }

    private static void updateMenu() {
        // Key 1 moves down and key 0 moves up, both wrapping around the list. Keys 4, 17 and 18
        // select.
        if (lastKey == 1) {
            menuIndex++;
            if (menuIndex >= menuItems.length) {
                menuIndex = 0;
                return;
            }
        } else if (lastKey == 0) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
                return;
            }
        } else if (lastKey == 4 || lastKey == 17 || lastKey == 18) {
            selectMenuItem();
        }
    }

    private static void drawMenu() {
        int rowY = menuY;
        int textX = menuX + 16 + 4;
        int first = 0;
        // Shows menuRows items, centred on the cursor and clamped at the top. When every item
        // fits, first stays 0.
        if (menuRows < menuItems.length && (first = menuIndex - (menuRows >> 1)) < 0) {
            first = 0;
        }
        int last;
        // At the bottom the window shifts up by only one row. With 6 items, 3 rows and index 5,
        // this turns 4..6 into 3..5.
        if ((last = first + menuRows - 1) >= menuItems.length) {
            first--;
            last--;
        }
        for (int item = first; item <= last; item++) {
            if (menuItems[item] == 85) {
                drawText(textX, rowY, 79);
                if (soundOn) {
                    drawText(textX + 5 + soundLabelWidth, rowY, 0);
                } else {
                    drawText(textX + 5 + soundLabelWidth, rowY, 4);
                }
            } else {
                drawText(textX, rowY, menuItems[item]);
            }
            // Toggle rows are read from optionFlags by menu position, not by item id. Reordering
            // items changes which flag each row shows.
            if (menuItems[item] == 899) {
                drawText(textX + 10 + getTextWidth(899), rowY, optionFlags[item] ? 0 : 4);
            }
            rowY += lineHeight;
        }
        // Scroll arrows appear only for these two lists.
        if (menuItems == mainMenuItems || menuItems == optionsMenuItems) {
            int arrowX = screenWidth - 11 >> 1;
            if (first > 0) {
                drawScrollArrow(arrowX, menuY - arrowMargin - 7, 0);
            }
            if (last < menuItems.length - 1) {
                drawScrollArrow(arrowX, rowY + arrowMargin, 1);
            }
        }
        // The cursor row is counted from the first visible item, not from the start of the list.
        int cursorY = menuY + (menuIndex - first) * lineHeight;
        drawCursor(menuX, cursorY);
    }

    private static void selectMenuItem() {
        switch (menuItems[menuIndex]) {
            case 22:
                // The confirmation screen opens only when a save exists. Otherwise this falls
                // through to the level select below.
                if (savedGame[0] != -1) {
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
                resetKeys(true);
                gameState = 2;
                return;
            case 101:
                // Restarting from the menu passes false, so the tutorial dialog is not shown
                // again.
                startLevel(false);
                resetKeys(true);
                gameState = 2;
                return;
            case 115:
                showInstructions();
                return;
            case 126:
                showCredits();
                return;
            case 899:
                optionFlags[menuIndex] = !optionFlags[menuIndex];
                return;
            case 908:
                openTextScreen(0, 8);
                return;
            case 917:
                openTextScreen(0, 7);
                return;
            // Falls through into default and returns.
            case 926:
                showInfoScreen();
            default:
                return;
        }
        backgroundImage = null;
        System.gc();
        showLevelSelect();
    }

    private static void openMenu(int[] items, int index, int x, int y, int rows) {
        menuItems = items;
        menuIndex = index;
        menuX = x;
        menuY = y;
        menuRows = rows;
        resetKeys(false);
    }

    private static void updateMainMenu() {
        updateMenu();
    }

    private static void drawMainMenu() {
        drawBackground(0);
        drawMenu();
    }

    private static void updateOptionsMenu() {
        updateMenu();
    }

    private static void drawOptionsMenu() {
        drawBox(optionsBoxX, optionsBoxY, optionsBoxWidth, optionsBoxHeight);
        drawMenu();
    }

    private static void updatePauseMenu() {
        // Key 15 resumes play directly, without going through the menu items.
        if (lastKey == 15) {
            resetKeys(true);
            gameState = 2;
            return;
        }
        updateMenu();
    }

    private static void drawPauseMenu() {
        drawBox(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight);
        drawMenu();
    }

    private static final void updateTextScreen() {
        // On text screens menuIndex is the scroll offset. moreTextBelow is set by the last draw,
        // so scrolling down needs a draw in between.
        if (lastKey == 1 && moreTextBelow == 1) {
            menuIndex++;
            textScreenDirty = true;
            return;
        }
        if (lastKey == 0 && menuIndex > 0) {
            menuIndex--;
            textScreenDirty = true;
            return;
        }
        if (lastKey == 4 || lastKey == 17 || lastKey == 18) {
            gameState = 0;
            menuIndex = 0;
        }
    }

    private static final void drawTextScreen() {
        // Redraws only when a key changed the offset. Anything that changes the screen must set
        // textScreenDirty.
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
        setFont((byte) 10, (byte) 0);
        boolean allShown;
        // drawTextBlock returns true when all text from the offset fits.
        moreTextBelow = (byte) ((allShown = drawTextBlock(36, 43, screenWidth - 72, screenHeight - 86, textStart, textEnd, menuIndex)) ? 0 : 1);
        if (menuIndex > 0) {
            drawScrollArrow(screenWidth - 11 >> 1, 29, 0);
        }
        if (moreTextBelow == 1) {
            drawScrollArrow(screenWidth - 11 >> 1, screenHeight - 18 - 7 - 3, 1);
        }
        textScreenDirty = false;
    }

    private static final void drawBox(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, width, height, 16, 16);
        graphics.setColor(13878628);
        graphics.drawRoundRect(x, y, width, height, 16, 16);
    }

    private static void toggleSound() {
        if (soundOn) {
            soundOn = false;
            stopSound();
            return;
        }
        soundOn = true;
        // Music restarts only in states 0 and 11. Elsewhere turning sound on stays silent until
        // music is started again.
        if (gameState == 0 || gameState == 11) {
            playMusic(0);
        }
    }

    private static void drawBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (patternImage != null) {
            int width = patternImage.getWidth();
            int height = patternImage.getHeight();
            // The pattern is tiled from the top-left corner. The background image is then centred
            // on top using anchor 3 (HCENTER | VCENTER).
            for (int y = 0; y < canvasHeight; y += height) {
                for (int x = 0; x < canvasWidth; x += width) {
                    graphics.drawImage(patternImage, x, y, 0);
                }
            }
        }
        if (backgroundImage == null) {
            return;
        }
        graphics.drawImage(backgroundImage, centerX, centerY, 3);
    }

    private static void drawYesNo(int yesX, int noX, int y) {
        drawText(yesX + 4 + 16, y, 0);
        drawText(noX, y, 4);
        // The cursor sits 16 px plus a 4 px gap to the left of the selected word, which is why
        // "yes" text is shifted right by 20.
        drawCursor(yesSelected ? yesX : noX - 16 - 4, y);
    }

    private static void drawCursor(int x, int y) {
        // Only a 16x13 area of cursorImage is shown. The clip stays set after this call.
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
        // Key 20 neither advances nor resets the sequence.
        if ((key = lastKey) == 20) {
            return;
        }
        byte[] sequence;
        if ((sequence = cheatSequence)[cheatProgress] == key) {
            cheatProgress++;
            if (cheatProgress != sequence.length) {
                return;
            }
            optionFlags[2] = !optionFlags[2];
        }
        // A wrong key resets progress without being checked as a new first key. Completing the
        // sequence also resets, so cheatProgress stays below sequence.length.
        cheatProgress = 0;
    }

    private static final void showDialog(int textStart, int textEnd, int width) {
        dialogTextStart = textStart;
        dialogTextEnd = textEnd;
        dialogWidth = width;
        dialogScroll = 0;
    }

    private static final void scrollDialog(int direction) {
        if (direction == 0 && dialogScroll > 0) {
            dialogScroll--;
            return;
        }
        if (direction == 1 && dialogHasMore) {
            dialogScroll++;
        }
    }

    private static final void drawDialog() {
        // A dialogTextStart of -1 means no dialog is open.
        if (dialogTextStart == -1) {
            return;
        }
        boolean scrollable = false;
        int width;
        // Text is measured with the 11 px arrow column already removed, so its height matches the
        // scrollable layout. 18 px of padding is on each side.
        int textHeight = getTextBlockHeight(width = dialogWidth - 36 - 11, dialogTextStart, dialogTextEnd, 0);
        int height = 54;
        // Text taller than 54 px is capped at 54 and scrolls. For example, 40 px of text gives a
        // 76 px box, while 100 px gives a 90 px box with arrows.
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
        // drawTextBlock returns false while text remains, which enables scrolling down.
        dialogHasMore = !drawTextBlock(x, y, width, height + 9, dialogTextStart, dialogTextEnd, dialogScroll);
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

    public static final void completeGame() {
        gameFinished = true;
        gameFlags[0] = true;
        loadSound(0);
        // Completing the game unlocks every level.
        for (int level = 0; level < levelUnlocked.length; level++) {
            levelUnlocked[level] = true;
        }
        gameState = 3;
    }

    private static void startLoading() {
        stopSound();
        backgroundImage = loadImage(42);
        loadProgress = 0;
        blinkPhase = 0;
        gameState = 10;
    }

    // performs one loading step per call
    private static void updateLoading() {
        // Once done, the screen blinks between phases 0 and 1 and waits for any key before play
        // begins.
        if (loadProgress == loadingDoneStep) {
            blinkPhase = ++blinkPhase % 2;
            if (anyKeyPressed()) {
                resetKeys(true);
                gameState = 2;
            }
            return;
        }
        if (loadProgress == 0) {
            backgroundImage = null;
            System.gc();
        } else if (loadProgress < spritesLoadedStep) {
            // Steps 1 to spritesLoadedStep - 1 map to preloadSprites[step - 1], so
            // spritesLoadedStep must be preloadSprites.length + 1.
            int sprite = loadProgress - 1;
            loadSpriteImage(preloadSprites[sprite]);
            loadSpriteData(preloadSprites[sprite]);
        } else if (loadProgress == spritesLoadedStep) {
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
        } else if (loadProgress == levelLoadStep) {
            // The view, the 8x8 tile size and the 128-object pool must be set before loadLevel.
            setViewOrigin(viewX, viewY);
            setViewSize(viewWidth, viewHeight);
            setTileSize(8, 8);
            initObjects(128);
            loadLevel(currentLevel);
            initCamera();
            initEnemies();
        } else if (loadProgress == levelStartStep) {
            tickCount = 0;
            resetStats();
            startLevel(true);
        }
        loadProgress++;
    }

    private static void drawLoading() {
        int x = centerX - 44;
        int y = canvasHeight - 10 - lineHeight;
        graphics.setColor(0);
        graphics.fillRect(x, y, 88, 10 + lineHeight);
        if (loadProgress == loadingDoneStep) {
            drawText(pressKeyTextX, y, 171);
        } else {
            drawText(loadingTextX, y, 159);
        }
        drawProgressBar(x, y + lineHeight, 88, loadProgress, loadingDoneStep);
    }

    private static void drawProgressBar(int x, int y, int width, int progress, int total) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 6);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, 6);
        graphics.setColor(16776960);
        // Multiplying before dividing keeps small progress from truncating to 0. With width 88,
        // total 10 and progress 5, the bar is 42 px. total must not be 0.
        graphics.fillRect(x + 2, y + 2, progress * (width - 3) / total, 2);
    }

    private static void startLevel(boolean showTutorial) {
        resetLevelData();
        resetLevel(true, showTutorial);
    }

    private static void resetLevel(boolean full, boolean showTutorial) {
        clearObjects();
        resetPlayer();
        resetMap(full);
        if (full) {
            // Saved progress is restored only on a full reset.
            restoreProgress();
        }
        // Types 0, 5, 8 and 11 are not activated by a reset.
        if (objectTypes != null) {
            for (int index = 0; index < objectTypes.length; index++) {
                byte type;
                if ((type = objectTypes[index]) != 0 && type != 11 && type != 8 && type != 5) {
                    activateObject(index, false);
                }
            }
        }
        // Once a checkpoint has been reached, the player respawns there instead of at the level
        // start.
        if (checkpointIndex > 0) {
            placePlayer(checkpointX, checkpointY);
        } else {
            placePlayer(startX, startY);
        }
        // The spawn object is activated after the player is placed.
        activateObject(playerSpawnIndex, true);
        setScroll(0, 0);
        setPlayerAction(0);
        collectedCount = 0;
        lastCheckpoint = -1;
        // Level 3 always changes mode and spawns the boss 768 above the first spawn height.
        if (currentLevel == 3) {
            setLevelMode(1);
            spawnBoss(320, spawnHeights[0] - 768);
        }
        // The tutorial is re-initialised on every reset, but its dialog appears only when
        // showTutorial is true.
        if (currentLevel == 8) {
            initTutorial();
            tutorialStep = 1;
        }
        if (currentLevel == 8 && showTutorial) {
            tutorialActive = true;
            showDialog(365, 446, screenWidth - 36);
        } else {
            tutorialActive = false;
        }
        deathTimer = 0;
        centerCamera();
        resetHud();
        tickCount = 0;
    }
}
