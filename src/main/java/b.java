import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that keeps all of its state in static fields. It covers save data, resource loading,
 * a sprite and slot draw queue, and a tile map drawn through a back buffer that wraps around.
 */
public class b
extends GameCanvas
implements Runnable {
    public static final String[] spriteNames = new String[]{"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};
    public static boolean active;
    public static int state;
    public static int subState;
    private static boolean paused;
    private static int frameCounter;
    private static long lastTime;
    private static long startTime;
    private static Random rand;
    public static byte mode;
    private static boolean[] keyDown;
    private static short[] pressedTick;
    public static boolean[] keyPressed;
    public static Graphics screenGraphics;
    private static byte nextScreen;
    private static byte currentScreen;
    public static final int[] colorTable;
    public static final int[] keyCodes;
    public static byte level;
    private static final int[] durationTable;
    private static int currentSound;
    private static long soundStartTime;
    private static long soundPausedTime;
    private static byte[] soundStates;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static int actionId;
    private static int[] counters;
    private static final int[] flipTable;
    public static byte[] frameFlags;
    public static short[] animationIndexes;
    public static byte[] cellTypes;
    public static byte[] mapData2;
    public static byte[] mapIndex;
    public static byte[] enemyTypes;
    public static byte[] mapFlags;
    // Draw queue: node values, node kinds and links to the next node
    private static byte[] queueValues;
    private static byte[] queueKeys;
    private static byte[] queueExtra;
    private static int[] queueNext;
    private static int queueHead;
    private static int freeHead;
    public static byte[] spriteFrame;
    public static byte[] spriteSubFrame;
    public static byte[] cellGrid;
    public static int[] spriteX;
    public static int[] ids;
    public static byte[] spriteLayer;
    public static byte[] spriteFlags;
    private static Image[] images;
    private static Object[] layers;
    private static int layerCount;
    private static int mapCols;
    private static int mapRows;
    public static int worldCols;
    public static int worldRows;
    public static int speedScale;
    private static int animPhase;
    public static int pressureValue;
    private static int animTimer2;
    private static int heroX;
    public static int screenWidth2;
    public static int screenHeight2;
    private static int heroY;
    private static int hitMarginOut;
    private static int spriteRadius;
    private static boolean cameraClamp;
    public static int cameraX2;
    public static int cameraY2;
    private static int targetX2;
    private static int targetY2;
    private static boolean flipped;
    private static Image backBuffer;
    private static Graphics backGraphics;
    // Regions of the wrapping back buffer that must be redrawn after a scroll
    private static int colBufX;
    private static int colBufY;
    private static int colWidth;
    private static int colHeight;
    private static int colViewX;
    private static boolean drawColumn;
    private static int lastCameraX;
    private static int lastCameraY;
    private static boolean cameraReset;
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
    public static int[] pathBuf;
    public static final String[] resourceFiles;

    /**
     * currentSound is -1 when nothing is loaded, which makes this a no-op.
     */
    public static final void releaseSound() {
        if (currentSound < 0) {
            return;
        }
        b.stopCurrentSound();
        soundStates[currentSound] = 0;
        currentSound = -1;
        soundStartTime = -1L;
        soundPausedTime = 0L;
    }

    /**
     * Defaults to 22 bytes with a first byte of -1. On first run this default is stored as record
     * 1, the first ID in a new store. Any failure leaves recordStore null and keeps the defaults.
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
            b.loadSaveData();
        } catch (Exception exception) {
            recordStore = null;
        }
    }

    /**
     * saveData is dropped even when writing or closing fails.
     */
    private static void closeSaveData() {
        try {
            b.writeSaveData();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        saveData = null;
    }

    /**
     * On failure, the current saveData is kept.
     */
    public static final void loadSaveData() {
        try {
            saveData = recordStore.getRecord(1);
        } catch (Exception exception) {
        }
    }

    /**
     * Returns false when the store is missing or the write fails.
     */
    public static final boolean writeSaveData() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns null when the resource is missing or reading fails.
     */
    public static final byte[] readBytes(String string) {
        byte[] byArray = null;
        try {
            InputStream inputStream = Class.forName("b").getResourceAsStream(string);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int n = inputStream.read(); n >= 0; n = inputStream.read()) {
                byteArrayOutputStream.write(n);
            }
            byArray = byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
        }
        return byArray;
    }

    /**
     * A failed read leaves the rest of the array as 0.
     */
    public static final short[] readShorts(int n, DataInputStream dataInputStream) {
        short[] sArray = null;
        try {
            sArray = new short[n];
            for (int i = 0; i < n; ++i) {
                sArray[i] = dataInputStream.readShort();
            }
        } catch (Exception exception) {
        }
        return sArray;
    }

    // Big-endian int at the given offset, 0 when it does not fit
    public static final int readInt(byte[] byArray, int n) {
        if (n >= 0 && n + 3 < byArray.length) {
            return (byArray[n] & 0xFF) << 24 | (byArray[n + 1] & 0xFF) << 16 | (byArray[n + 2] & 0xFF) << 8 | byArray[n + 3] & 0xFF;
        }
        return 0;
    }

    /**
     * Reads repeat until the array is full or the stream ends, since one read may return fewer
     * bytes.
     */
    public static final void readFully(byte[] byArray, InputStream inputStream) {
        int n = 0;
        int pass = 0;
        try {
            int n2;
            do {
                n2 = inputStream.read(byArray, n, byArray.length - n);
            } while ((n += n2) < byArray.length && n2 != -1);
        } catch (Exception exception) {
        }
    }

    /**
     * skip may skip fewer bytes than asked, so it is repeated until n are skipped.
     */
    public static final void skipBytes(int n, InputStream inputStream) {
        try {
            long start = 0L;
            long skipped = 0L;
            while ((skipped += inputStream.skip(n - skipped)) < n) {
            }
        } catch (Exception exception) {
        }
    }

    public static final InputStream openResource(int n) {
        try {
            return Class.forName("b").getResourceAsStream("/" + resourceFiles[n]);
        } catch (Exception exception) {
            return null;
        }
    }

    public static final byte[] loadResource(int n) {
        return b.readBytes("/" + resourceFiles[n]);
    }

    public static final Image loadImage(int n) {
        try {
            return Image.createImage("/" + resourceFiles[n]);
        } catch (IOException iOException) {
            return null;
        }
    }

    /**
     * Both bounds are inclusive, so randomRange(3, 5) yields 3, 4 or 5. The >>> 1 keeps the
     * dividend non-negative. n2 must not be below n.
     */
    public static final int randomRange(int n, int n2) {
        return (rand.nextInt() >>> 1) % (n2 + 1 - n) + n;
    }

    public static void initSpriteTables() {
        actionId = -1;
        layers = new Object[16];
        layerCount = 0;
        queueValues = new byte[34];
        queueKeys = new byte[34];
        queueExtra = new byte[34];
        queueNext = new int[34];
        b.initSpriteLinks();
        spriteFrame = new byte[32];
        spriteSubFrame = new byte[32];
        cellGrid = new byte[32];
        spriteX = new int[32];
        ids = new int[32];
        spriteLayer = new byte[32];
        spriteFlags = new byte[32];
        cameraClamp = true;
        pressureValue = 16;
        heroY = 16;
        hitMarginOut = 16;
        spriteRadius = 0;
        lastCameraX = cameraX2;
        lastCameraY = cameraY2;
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
     * true resets every object through setObjectState. false copies the saved backup from mapFlags
     * into enemyTypes.
     */
    public static void restoreTiles(boolean bl) {
        int n = 0;
        if (bl) {
            while (n < enemyTypes.length) {
                b.setObjectState(n, false);
                ++n;
            }
        } else {
            System.arraycopy(mapFlags, 0, enemyTypes, 0, enemyTypes.length);
        }
    }

    /**
     * mapFlags must be at least as long as enemyTypes.
     */
    public static void backupTiles() {
        if (enemyTypes == null) {
            return;
        }
        System.arraycopy(enemyTypes, 0, mapFlags, 0, enemyTypes.length);
    }

    public static void setShake(int n, int n2) {
        animTimer2 = n;
        heroX = n2;
    }

    public static void setScreenSize(int n, int n2) {
        screenWidth2 = n;
        screenHeight2 = n2;
    }

    /**
     * Example: setVisibleRange(6, 2) gives a dispatch range of 6 tiles and a hide range of 8.
     */
    public static void setVisibleRange(int n, int n2) {
        heroY = n;
        hitMarginOut = n + n2;
    }

    public static void setSpriteRadius(int n) {
        spriteRadius = b.scaleToView(n);
    }

    /**
     * Uses the size from setScreenSize, so that must be set first. An existing buffer is kept.
     */
    public static void createBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth2, screenHeight2);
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
     * The free list is rebuilt only after the sprites and slots are cleared. Tile objects are
     * restored last.
     */
    public static void resetWorld(boolean bl) {
        b.clearSpriteFlags();
        b.clearSlots();
        b.resetPolygonActive();
        b.resetTracks();
        b.initSpriteLinks();
        b.restoreTiles(bl);
    }

    /**
     * The view centre in tiles is compared with sprite positions shifted right by 6, so positions
     * hold 64 units per tile. Example: spriteX 640 is tile 10. Only sprite nodes (kind 0) are
     * updated. Sprites more than hitMarginOut tiles from the centre on either axis get the hidden
     * bit.
     */
    public static void updateSpriteVisibility() {
        int n = (-cameraX2 + (screenWidth2 >> 1)) / pressureValue;
        int n2 = (-cameraY2 + (screenHeight2 >> 1)) / pressureValue;
        int n3 = queueHead;
        while (n3 >= 0) {
            if (queueKeys[n3] == 0) {
                byte by = queueValues[n3];
                int n4 = spriteX[by] >> 6;
                if (n4 + hitMarginOut >= n && n4 - hitMarginOut <= n) {
                    int n5 = ids[by] >> 6;
                    if (n5 + hitMarginOut >= n2 && n5 - hitMarginOut <= n2) {
                        b.setSpriteHidden(by, false);
                    } else {
                        b.setSpriteHidden(by, true);
                    }
                } else {
                    b.setSpriteHidden(by, true);
                }
            }
            n3 = queueNext[n3];
        }
        b.deactivatePolygons(n, n2);
    }

    /**
     * Dispatches every object whose enemyTypes entry is 0 and lies within heroY tiles of the view
     * centre on both axes.
     */
    public static void collectVisibleTiles() {
        int n = (-cameraX2 + (screenWidth2 >> 1)) / pressureValue;
        int n2 = (-cameraY2 + (screenHeight2 >> 1)) / pressureValue;
        if (cellTypes != null) {
            int n3 = 0;
            while (n3 < cellTypes.length) {
                if ((enemyTypes[n3] & 0x80) <= 0 && (enemyTypes[n3] & 0x7F) <= 0) {
                    int n4 = mapData2[n3] & 0xFF;
                    // entries are sorted by column, so nothing further can be in range
                    if (n4 - heroY > n) break;
                    if (n4 + heroY >= n) {
                        int n5 = mapIndex[n3] & 0xFF;
                        if (Math.abs(n5 - n2) > heroY) {
                            ++n3;
                            continue;
                        }
                        b.dispatchBehavior(n3, n4, n5);
                    }
                }
                ++n3;
            }
        }
        b.activatePolygons(n, n2);
    }

    /**
     * 0xFFFFFFBF clears only bit 0x40 and keeps the other flags.
     */
    private static void setSpriteHidden(int n, boolean bl) {
        if (bl) {
            spriteFlags[n] = (byte)(spriteFlags[n] | 0x40);
        } else {
            spriteFlags[n] = (byte)(spriteFlags[n] & 0xFFFFFFBF);
        }
    }

    public static boolean isSpriteHidden(int n) {
        if ((spriteFlags[n] & 0x40) > 0) {
            return true;
        }
        return false;
    }

    public static int getLayerPixel(int n, int n2, int n3) {
        byte[] byArray;
        // Cells outside the map read as 0, so tile entry 0 is used past the map edges.
        if (n2 < 0 || n3 < 0 || n2 >= mapCols || n3 >= mapRows) {
            return 0;
        }
        return (byArray = (byte[])layers[n])[n3 * mapCols + n2] & 0xFF;
    }

    /**
     * Centres the view on the target. With clamping on, the view stays inside the world, which is
     * speedScale * worldCols pixels wide. When the world is narrower than the screen, the later
     * check wins and the world's right or bottom edge meets the screen's.
     */
    private static void updateCamera() {
        cameraX2 = -targetX2 + (screenWidth2 >> 1);
        cameraY2 = -targetY2 + (screenHeight2 >> 1);
        if (cameraClamp) {
            int n;
            if (cameraX2 > 0) {
                cameraX2 = 0;
            }
            if (cameraY2 > 0) {
                cameraY2 = 0;
            }
            if ((n = screenWidth2 - (cameraX2 + speedScale * worldCols)) > 0) {
                cameraX2 += n;
            }
            if ((n = screenHeight2 - (cameraY2 + speedScale * worldRows)) > 0) {
                cameraY2 += n;
            }
        }
    }

    private static void scrollCamera() {
        // cameraReset forces one full redraw instead of an incremental scroll.
        if (!cameraReset) {
            b.computeScrollRegions(-(cameraX2 - lastCameraX), -(cameraY2 - lastCameraY));
            lastCameraX = cameraX2;
            lastCameraY = cameraY2;
            return;
        }
        b.resetScrollRegions();
        cameraReset = false;
    }

    /**
     * Works out which strips of the wrapping back buffer must be redrawn after the camera moved by
     * n, n2 pixels. A positive value means fresh content enters at the right or bottom edge.
     * bufferOffsetX/Y mark where the view's left and top edges sit inside the buffer. A strip that
     * crosses the buffer edge is split into a main part and a wrap part.
     */
    private static void computeScrollRegions(int n, int n2) {
        int n3 = Math.abs(n);
        int n4 = Math.abs(n2);
        int n5 = backBuffer.getWidth();
        int n6 = backBuffer.getHeight();
        int n7 = bufferOffsetX;
        int n8 = bufferOffsetY;
        drawColumn = false;
        drawWrapColumn = false;
        drawRow = false;
        drawWrapRow = false;
        // scrolled by a whole screen or more: redraw everything
        if (n3 >= n5 || n4 >= n6) {
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            colBufY = 0;
            colBufX = 0;
            colWidth = n5;
            colHeight = n6;
            colViewX = 0;
            drawColumn = true;
            return;
        }
        // Example: buffer width 176, offset 160, n = 24. The column covers buffer x 160..175
        // (width 16) and shows view x 152. The wrap column covers buffer x 0..7 and shows view x
        // 168. The new offset is 8.
        if (n > 0) {
            if (n7 + n >= n5) {
                colBufX = n7;
                colBufY = 0;
                colWidth = n5 - n7;
                colHeight = n6;
                colViewX = n5 - n;
                drawColumn = true;
                if (n7 + n > n5) {
                    wrapColBufX = 0;
                    wrapColBufY = 0;
                    wrapColWidth = n - colWidth;
                    wrapColHeight = n6;
                    drawWrapColumn = true;
                    wrapColViewX = colViewX + colWidth;
                    bufferOffsetX = wrapColWidth;
                } else {
                    bufferOffsetX = 0;
                }
            } else {
                colBufX = n7;
                colBufY = 0;
                colWidth = n;
                colHeight = n6;
                drawColumn = true;
                bufferOffsetX = n7 + n;
                colViewX = n5 - n;
            }
        } else if (n < 0) {
            if (n7 + n < 0) {
                wrapColWidth = n3 - n7;
                wrapColBufX = n5 - wrapColWidth;
                wrapColBufY = 0;
                wrapColHeight = n6;
                wrapColViewX = 0;
                drawWrapColumn = true;
                if (n7 != 0) {
                    colBufX = 0;
                    colBufY = 0;
                    colWidth = n7;
                    colHeight = n6;
                    colViewX = wrapColWidth;
                    drawColumn = true;
                }
                bufferOffsetX = wrapColBufX;
            } else {
                colBufX = n7 + n;
                colBufY = 0;
                colWidth = n3;
                colHeight = n6;
                drawColumn = true;
                colViewX = 0;
                bufferOffsetX = colBufX;
            }
        }
        // Rows follow the same rules as columns, using the buffer height and bufferOffsetY.
        if (n2 > 0) {
            if (n8 + n2 >= n6) {
                rowBufX = 0;
                rowBufY = n8;
                rowWidth = n5;
                rowHeight = n6 - n8;
                rowViewY = n6 - n2;
                drawRow = true;
                if (n8 + n2 > n6) {
                    wrapRowBufX = 0;
                    wrapRowBufY = 0;
                    wrapRowWidth = n5;
                    wrapRowHeight = n2 - rowHeight;
                    wrapRowViewY = rowViewY + rowHeight;
                    drawWrapRow = true;
                    bufferOffsetY = wrapRowHeight;
                } else {
                    bufferOffsetY = 0;
                }
            } else {
                rowBufX = 0;
                rowBufY = n8;
                rowWidth = n5;
                rowHeight = n2;
                drawRow = true;
                rowViewY = n6 - n2;
                bufferOffsetY = n8 + n2;
            }
        } else if (n2 < 0) {
            if (n8 + n2 < 0) {
                wrapRowBufX = 0;
                wrapRowHeight = n4 - n8;
                wrapRowBufY = n6 - wrapRowHeight;
                wrapRowWidth = n5;
                wrapRowViewY = 0;
                drawWrapRow = true;
                if (n8 != 0) {
                    rowBufX = 0;
                    rowBufY = 0;
                    rowWidth = n5;
                    rowHeight = n8;
                    rowViewY = wrapRowHeight;
                    drawRow = true;
                }
                bufferOffsetY = wrapRowBufY;
            } else {
                rowBufX = 0;
                rowBufY = n8 + n2;
                rowWidth = n5;
                rowHeight = n4;
                drawRow = true;
                rowViewY = 0;
                bufferOffsetY = rowBufY;
            }
        }
    }

    /**
     * Marks the whole buffer as one column to redraw, drops the wrap offsets and takes the current
     * camera as the new reference.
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
        lastCameraX = cameraX2;
        lastCameraY = cameraY2;
    }

    public static void paintWorld(Graphics graphics) {
        if (backBuffer == null) {
            return;
        }
        if (actionId < 0) {
            return;
        }
        int n5 = graphics.getClipX();
        int n6 = graphics.getClipY();
        int n7 = graphics.getClipWidth();
        int n8 = graphics.getClipHeight();
        // The scroll must be computed before any strip is drawn, because it moves the buffer
        // offsets the strips depend on.
        b.scrollCamera();
        // While flipped is set, the incremental regions are replaced by a full redraw. The flag is
        // cleared only after the strips are drawn.
        if (flipped) {
            b.resetScrollRegions();
        }
        if (drawColumn) {
            // A column spans the full buffer height, but buffer rows wrap at bufferOffsetY. View
            // row 0 therefore goes to buffer row bufferOffsetY, and the remainder goes to buffer
            // row 0.
            if (bufferOffsetY == 0) {
                b.drawLayerRange(backGraphics, 0, colBufX, colBufY, colViewX, 0, colWidth, colHeight);
            } else {
                b.drawLayerRange(backGraphics, 0, colBufX, bufferOffsetY, colViewX, 0, colWidth, screenHeight2 - bufferOffsetY);
                b.drawLayerRange(backGraphics, 0, colBufX, 0, colViewX, screenHeight2 - bufferOffsetY, colWidth, bufferOffsetY);
            }
        }
        if (drawWrapColumn) {
            if (bufferOffsetY == 0) {
                b.drawLayerRange(backGraphics, 0, wrapColBufX, wrapColBufY, wrapColViewX, 0, wrapColWidth, wrapColHeight);
            } else {
                b.drawLayerRange(backGraphics, 0, wrapColBufX, bufferOffsetY, wrapColViewX, 0, wrapColWidth, screenHeight2 - bufferOffsetY);
                b.drawLayerRange(backGraphics, 0, wrapColBufX, 0, wrapColViewX, screenHeight2 - bufferOffsetY, wrapColWidth, bufferOffsetY);
            }
        }
        if (drawRow) {
            // Rows are split the same way at bufferOffsetX.
            if (bufferOffsetX == 0) {
                b.drawLayerRange(backGraphics, 0, rowBufX, rowBufY, 0, rowViewY, rowWidth, rowHeight);
            } else {
                b.drawLayerRange(backGraphics, 0, bufferOffsetX, rowBufY, 0, rowViewY, screenWidth2 - bufferOffsetX, rowHeight);
                b.drawLayerRange(backGraphics, 0, 0, rowBufY, screenWidth2 - bufferOffsetX, rowViewY, bufferOffsetX, rowHeight);
            }
        }
        if (drawWrapRow) {
            if (bufferOffsetX == 0) {
                b.drawLayerRange(backGraphics, 0, wrapRowBufX, wrapRowBufY, 0, wrapRowViewY, wrapRowWidth, wrapRowHeight);
            } else {
                b.drawLayerRange(backGraphics, 0, bufferOffsetX, wrapRowBufY, 0, wrapRowViewY, screenWidth2 - bufferOffsetX, wrapRowHeight);
                b.drawLayerRange(backGraphics, 0, 0, wrapRowBufY, screenWidth2 - bufferOffsetX, wrapRowViewY, bufferOffsetX, wrapRowHeight);
            }
        }
        if (flipped) {
            flipped = false;
        }
        // Shifts the whole frame by the offsets set in setShake. It is undone, and the caller's
        // clip restored, before returning.
        graphics.translate(animTimer2, heroX);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // the back buffer wraps around, so it is drawn in up to four pieces
        if (bufferOffsetX == 0) {
            if (bufferOffsetY == 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(backBuffer, 0, 0, 20);
            } else {
                graphics.drawImage(backBuffer, 0, -bufferOffsetY, 20);
                graphics.drawImage(backBuffer, 0, screenHeight2 - bufferOffsetY, 20);
            }
        } else if (bufferOffsetY == 0) {
            graphics.drawImage(backBuffer, -bufferOffsetX, 0, 20);
            graphics.drawImage(backBuffer, screenWidth2 - bufferOffsetX, 0, 20);
        } else {
            // The first draw covers the whole view. The three clipped draws then overwrite the
            // right strip, the bottom strip and the corner with the buffer's wrapped start.
            graphics.drawImage(backBuffer, -bufferOffsetX, -bufferOffsetY, 20);
            graphics.setClip(screenWidth2 - bufferOffsetX, 0, bufferOffsetX, screenHeight2 - bufferOffsetY);
            graphics.drawImage(backBuffer, screenWidth2 - bufferOffsetX, -bufferOffsetY, 20);
            graphics.setClip(0, screenHeight2 - bufferOffsetY, screenWidth2 - bufferOffsetX, bufferOffsetY);
            graphics.drawImage(backBuffer, -bufferOffsetX, screenHeight2 - bufferOffsetY, 20);
            graphics.setClip(screenWidth2 - bufferOffsetX, screenHeight2 - bufferOffsetY, bufferOffsetX, bufferOffsetY);
            graphics.drawImage(backBuffer, screenWidth2 - bufferOffsetX, screenHeight2 - bufferOffsetY, 20);
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        b.drawSpriteLayers(graphics, 0, screenWidth2, screenHeight2);
        graphics.translate(-animTimer2, -heroX);
        graphics.setClip(n5, n6, n7, n8);
    }

    /**
     * Layers are drawn from n upward, so later layers cover earlier ones.
     */
    private static void drawLayerRange(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n8 = n;
        while (n8 < layerCount) {
            b.drawLayer(n8, graphics, n2, n3, n4, n5, n6, n7);
            ++n8;
        }
    }

    /**
     * Draws the tiles of layer n that appear in the view rectangle at n4, n5 (size n6 by n7) into
     * the buffer rectangle at n2, n3. Tiles are pressureValue pixels square.
     */
    private static void drawLayer(int n, Graphics graphics, int n2, int n3, int n4, int n5, int n6, int n7) {
        graphics.setClip(n2, n3, n6, n7);
        // Layer 0 first fills the area with the background colour, so empty tiles show it.
        if (n == 0) {
            graphics.setColor(animPhase);
            graphics.fillRect(n2, n3, n6, n7);
        }
        byte[] byArray = (byte[])layers[n];
        if (byArray == null) {
            return;
        }
        int n8 = pressureValue;
        int n9 = n4 - cameraX2;
        int n10 = n5 - cameraY2;
        int n11 = n9 / n8;
        int n12 = n10 / n8;
        int n13 = (n9 + n6 - 1) / n8;
        int n14 = (n10 + n7 - 1) / n8;
        // Buffer x of the first tile: its view x minus the shift from view to buffer. Example:
        // tile size 16, cameraX2 = -40 and view x 0 give tile column 2 at view x -8.
        int n15 = n11 * n8 + cameraX2 - (n4 - n2);
        int n16 = n15;
        int n17 = n12 * n8 + cameraY2 - (n5 - n3);
        while (n12 <= n14) {
            int n18 = n11;
            while (n18 <= n13) {
                int n19 = b.getLayerPixel(n, n18, n12);
                // An entry of -1 draws nothing. Otherwise bits 8-15 pick the image, and bits 0-3
                // and 4-7 the tile column and row inside it. The top two bits of frameFlags pick
                // the transform from flipTable.
                if (animationIndexes[n19] != -1) {
                    graphics.drawRegion(images[animationIndexes[n19] >> 8 & 0xFF], (animationIndexes[n19] & 0xF) * n8, (animationIndexes[n19] >> 4 & 0xF) * n8, n8, n8, flipTable[(frameFlags[n19] & 0xFF) >> 6], n16, n17, 20);
                }
                n16 += n8;
                ++n18;
            }
            n17 += n8;
            n16 = n15;
            ++n12;
        }
    }

    private static void drawSpriteLayers(Graphics graphics, int n, int n2, int n3) {
        int n4 = n;
        while (n4 < layerCount) {
            b.drawSpritesOfLayer(n4, graphics, n2, n3, true);
            ++n4;
        }
    }

    /**
     * Walks the queue in order, so queue order is drawing order within a layer. Kind 0 is a
     * sprite, kind 1 a slot, and other kinds are skipped.
     */
    private static void drawSpritesOfLayer(int n, Graphics graphics, int n2, int n3, boolean bl) {
        int n4 = queueHead;
        while (n4 >= 0) {
            switch (queueKeys[n4]) {
                case 0: {
                    b.drawSpriteInstance(queueValues[n4], graphics, n, n2, n3);
                    break;
                }
                case 1: {
                    b.drawSlot(queueValues[n4], graphics, n);
                    break;
                }
                default: {
                    break;
                }
            }
            n4 = queueNext[n4];
        }
    }

    /**
     * Draws only sprites on this layer that have flag bit 8 set and lie within spriteRadius of the
     * visible area. Flag bits 2 and 4 become 0x2000 and 0x4000 in the value passed to
     * drawCollisionRow.
     */
    private static void drawSpriteInstance(int n, Graphics graphics, int n2, int n3, int n4) {
        if (spriteLayer[n] != n2) {
            return;
        }
        if ((spriteFlags[n] & 8) == 0) {
            return;
        }
        int n5 = b.scaleToView(spriteX[n]) + cameraX2;
        int n6 = b.scaleToView(ids[n]) + cameraY2;
        if (n5 + spriteRadius <= 0 || n6 + spriteRadius <= 0 || n5 - spriteRadius >= n3 || n6 - spriteRadius >= n4) {
            return;
        }
        byte by = spriteFlags[n];
        int n7 = 0;
        if ((by & 2) > 0) {
            n7 = 8192;
        }
        if ((by & 4) > 0) {
            n7 |= 0x4000;
        }
        b.setSpriteFrame(spriteFrame[n], spriteSubFrame[n]);
        graphics.setClip(0, 0, n3, n4);
        b.drawCollisionRow(n5, n6, cellGrid[n] & 0xFF, n7);
    }

    /**
     * Flag bit 1 marks a slot in use. Returns -1 when all 32 are taken.
     */
    public static int findFreeSprite() {
        int n = 0;
        while (n < 32) {
            if ((spriteFlags[n] & 1) == 0) {
                return n;
            }
            ++n;
        }
        return -1;
    }

    /**
     * Returns -1 when no slot is free. Flags 9 set the in-use bit 1 and the drawn bit 8. The
     * sprite starts on layer 0 and is queued as kind 0.
     */
    public static int addSprite(int n, int n2, int n3, int n4, int n5) {
        int n6;
        if ((n6 = b.findFreeSprite()) < 0) {
            return -1;
        }
        spriteFrame[n6] = (byte)n;
        spriteSubFrame[n6] = 0;
        cellGrid[n6] = (byte)n2;
        spriteX[n6] = n3;
        ids[n6] = n4;
        spriteLayer[n6] = 0;
        spriteFlags[n6] = 9;
        b.enqueueItem(n6, 0, n5);
        return n6;
    }

    /**
     * Clearing all flags frees the slot, and the sprite's node leaves the draw queue.
     */
    public static void resetSprite(int n) {
        spriteFlags[n] = 0;
        b.removeQueueItem(0, n);
    }

    public static void setCameraTarget(int n, int n2) {
        targetX2 = b.scaleToView(n);
        targetY2 = b.scaleToView(n2);
        b.updateCamera();
    }

    // Chains all queue nodes into the free list and empties the queue
    private static void initSpriteLinks() {
        int n = 33;
        while (n >= 0) {
            queueNext[n] = n - 1;
            --n;
        }
        freeHead = 33;
        queueHead = -1;
    }
}
