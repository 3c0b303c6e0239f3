import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

    public static final String[] spriteNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};

    public static int screenHeight;
    private static int frameCounter;
    private static long startTime;
    private static long startTime2;
    private static Random random;
    private static boolean[] keyPressed;
    public static boolean inMenu;
    public static Graphics graphics;
    private static byte animFrame;
    private static byte cursorY;
    private static byte animSpeed;
    public static byte[] sceneData;
    public final static int[] colorTable;
    private static Image backgroundImage;
    public static GameSprite[] sprites;
    public static boolean gameStarted;
    private static final String[] soundFiles;
    private static final String[] resourceNames;
    private static final int[] frameDelays;
    public static boolean helpShown;
    private static long lastSaveTime;
    private static long randomSeed;
    public static boolean[] blinkFlags;
    private static Player[] players;
    public static byte[] saveData;
    public static int activeSprite;
    private static byte[] mapData3;
    private static int[] mapOffsets;
    private static final int[] flipTable;
    public static byte[] frameFlags;
    public static byte[] mapData;
    public static short[] animationIndexes;
    public static byte[] cellTypes;
    public static byte[] tileSpecs;
    public static byte[] mapData2;
    public static byte[] mapIndex;
    public static byte[] enemyTypes;
    public static byte[] mapFlags;
    private static byte[] queueValues;
    private static byte[] queueKeys;
    private static byte[] colorBuffer;
    private static int[] queueNext;
    private static int cameraOffset;
    private static int freeHead;
    public static byte[] spriteFlags;
    private static Image[] images;
    private static Object[] layers;
    private static int layerCount;
    private static int cursorX;
    private static int mapHeight;
    public static int mapCols;
    public static int mapRows;

    public static int getPathStep(int cell) {
        return mapData[cell];
    }

    public static int getTileStep(int x, int y, int layer) {
        return getPathStep(getLayerPixel(x, y, layer));
    }

    /**
     * Tiles are 64 pixels wide: pixel 200 is tile 3.
     */
    public static int pixelToTile(int x) {
        return x >> 6;
    }

    /**
     * Returns the tile centre: tile 3 gives 192 + 32 = 224.
     */
    public static int tileToPixel(int x) {
        return (x << 6) + 32;
    }

    public static int speedScale;
    private static int animTimer2;
    public static int pressureValue;
    private static int lastLayerMask;

    /**
     * pressureValue is a zoom in 64ths: at 32, world 100 becomes 50 on screen. viewToScale applies
     * the reverse.
     */
    public static int scaleToView(int c) {
        return c * pressureValue >> 6;
    }

    public static int viewToScale(int c) {
        return ((c << 6) / pressureValue);
    }

    public static int screenWidth2;
    public static int screenHeight2;
    private static int heroY;
    private static int hitMarginOut;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean cameraReset;
    private static int enemyCount;
    private static int deathCount;
    public static Object[] spawnQueue;
    public static int[] objectXs;
    public static int[] objectYs;
    public static byte[] actorKinds;
    public static byte[] actorStates;
    public static int[] pathBuf;

    /**
     * (x1,y1) and (x2,y2) are the world-space top-left and bottom-right. The result is false only
     * when the box lies wholly off one screen edge.
     */
    public static boolean isInView(int x1, int y1, int x2, int y2) {
        if (scaleToView(x1) + cameraX2 > screenWidth2) {
            return false;
        }
        if (scaleToView(y1) + cameraY2 > screenHeight2) {
            return false;
        }
        if (scaleToView(x2) + cameraX2 < 0) {
            return false;
        }
        if (scaleToView(y2) + cameraY2 < 0) {
            return false;
        }
        return true;
    }

    public static void initSlots() {
        spawnQueue = new Object[2];
        objectXs = new int[2];
        objectYs = new int[2];
        actorKinds = new byte[2];
        actorStates = new byte[2];
        for (int i = 0; i < 2; i++) {
            spawnQueue[i] = null;
        }
    }

    public static int findFreeSlot() {
        for (int i = 0; i < 2; i++) {
            if (spawnQueue[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when both slots are taken. Otherwise the path is queued for drawing under key 1
     * with actorType as the draw order.
     */
    public static int addSlot(short[] b, int x, int y, int actorType) {
        int slot = findFreeSlot();

        if (slot < 0) {
            return slot;
        }

        spawnQueue[slot] = b;
        objectXs[slot] = x;
        objectYs[slot] = y;
        actorKinds[slot] = 0;
        actorStates[slot] = 0;
        enqueueItem(slot, 1, actorType);
        return slot;
    }

    public static void clearSlots() {
        for (int i = 0; i < 2; i++) {
            freeSlot(i);
        }
    }

    public static void freeSlot(int idx) {
        spawnQueue[idx] = null;
        removeQueueItem(1, idx);
    }

    public static void setSlotFlags(int slot, int state) {
        actorKinds[slot] = (byte) state;
    }


    /**
     * Draws only when the slot's state matches the layer being drawn. Bit 0 of actorKinds mirrors
     * the path horizontally.
     */
    private static void drawSlot(int slot, Graphics g, int layer) {
        if (actorStates[slot] != layer) {
            return;
        }

        int flip = 1;
        if ((actorKinds[slot] & 1) > 0) {
            flip = -1;
        }
        int x = objectXs[slot];
        int y = objectYs[slot];
        short[] path = (short[]) spawnQueue[slot];

        int lastPoint = scaleToView(x);
        int lastY = scaleToView(y);
        g.translate(cameraX2, cameraY2);
        int pos = 0;

        int i, nextX, nextY;
        // Path points are deltas from the slot position. Opcodes are 0 line, 1 n lines, 2 move
        // without drawing, 3 colour. Any other value is skipped as a single word.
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
                    // The colour is split over two words, high then low: 0x00FF and 0x0000 give
                    // 0xFF0000.
                    g.setColor((path[pos] << 16) + path[pos + 1]);
                    pos += 2;
                    break;
            }
        }
        // The camera translation is undone so later drawing is not shifted.
        g.translate(-cameraX2, -cameraY2);
    }

    public static int signum(int x) {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }

    /**
     * Walks at most steps points from (x1,y1) toward (x2,y2) and returns how many it took, clamped
     * to the major-axis length. A return below the requested count therefore means the target was
     * reached: (0,0) to (10,4) with steps 20 returns 10.
     */
    public static int bresenhamLine(int[] array, int x1, int y1, int x2, int y2, int steps) {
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
        array[0] = x1;
        array[1] = y1;

        // When |dx| <= |dy|, the axes swap so the non-diagonal step moves along y and the loop
        // runs over the longer axis.
        if (major <= minor) {
            straightX = 0;
            straightY = stepY;
            int tmp = major;
            major = minor;
            minor = tmp;
        }
        // Starting the error at half the major length rounds the minor axis to the nearest point
        // instead of always lagging behind.
        int error = major >> 1;
        if (major < steps) {
            steps = major;
        }
        for (int i = 0; i < steps; i++) {
            array[0] = x;
            array[1] = y;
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

        return steps;
    }

    // Takes a node from the free list and inserts it into the draw queue, sorted by order.
    private static void enqueueItem(int value, int key, int order) {
        if (freeHead < 0) {
            return;
        }
        // Value, key and order are stored as bytes, so only their low 8 bits survive.
        queueValues[freeHead] = (byte) value;
        int i = freeHead;
        freeHead = queueNext[freeHead];
        queueKeys[i] = (byte) key;
        colorBuffer[i] = (byte) order;
        int j = -1;
        for (int k = cameraOffset; (k >= 0) && (colorBuffer[k] <= order); k = queueNext[k]) {
            j = k;
        }
        if (j < 0) {
            queueNext[i] = cameraOffset;
            cameraOffset = i;
            return;
        }
        queueNext[i] = queueNext[j];
        queueNext[j] = i;
    }

    /**
     * Unlinks only the first node matching both key and value and pushes it onto the free list. It
     * does nothing if there is no match.
     */
    private static void removeQueueItem(int key, int value) {
        int i = -1;
        for (int j = cameraOffset; j >= 0; j = queueNext[j]) {
            if ((queueKeys[j] == key) && (queueValues[j] == value)) {
                if (i < 0) {
                    cameraOffset = queueNext[j];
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
     * Returns null if the resource cannot be opened. The callers' reads then throw into their
     * catch blocks.
     */
    private static DataInputStream openTileStream() {
        DataInputStream fileStream = null;
        try {
            fileStream = new DataInputStream(Class.forName("b").getResourceAsStream("/tmap.bin"));
        } catch (Exception e) {
        }
        return fileStream;
    }

    public static void loadMapHeader(int map) {
        try {
            DataInputStream ds = openTileStream();
            activeSprite = map;
            // The leading int counts itself, so 4 is subtracted because those bytes are already
            // consumed.
            skipBytes(ds.readInt() - 4, ds);
            mapData3 = new byte[ds.read()];
            mapOffsets = new int[mapData3.length];
            int idx = mapData3.length - 1;
            // Index entries are stored in reverse, so filling starts from the last slot.
            while (idx >= 0) {
                mapData3[idx] = ds.readByte();
                mapOffsets[idx] = ds.readInt();
                idx--;
            }
            pressureValue = ds.read();
            animTimer2 = ds.readInt();
            // speedScale is 16 times pressureValue, e.g. 4 gives 64.
            speedScale = pressureValue << 4;
            images = new javax.microedition.lcdui.Image[ds.read()];
            frameFlags = new byte[ds.read() + 1];
            mapData = new byte[frameFlags.length];
            animationIndexes = new short[mapData.length];
            // Entry 0 is reserved and not read from the stream: animation -1 and step value 3.
            animationIndexes[0] = -1;
            mapData[0] = 3;
            idx = 1;
            while (idx < frameFlags.length) {
                frameFlags[idx] = ds.readByte();
                mapData[idx] = ds.readByte();
                animationIndexes[idx] = ds.readShort();
                idx ++;
            }
            ds.close();
        } catch (Exception exception) {
            return;
        }
    }

    public static void ensureImageLoaded(int imgIdx) {
        if (images[imgIdx] == null) {
            // Image resources are numbered from 37 onward.
            images[imgIdx] = loadResourceImage(37 + imgIdx);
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

    public static void loadMap(int id) {
        int i;
        if (activeSprite == -1) {
            return;
        }
        int idx = mapData3.length - 1;
        while (idx >= 0 && mapData3[idx] != id) {
            idx--;
        }
        // Old map data is dropped before reading, so a failed load leaves no stale cells or
        // layers.
        clearPolygons();
        cellTypes = null;
        tileSpecs = null;
        mapData2 = null;
        mapIndex = null;
        enemyTypes = null;
        mapFlags = null;
        for (i = 0; i < 16; i++) {
            layers[i] = null;
        }

        try {
            DataInputStream ds = openTileStream();
            // An id missing from the index leaves idx at -1. The resulting exception ends the load
            // in the catch below.
            skipBytes(mapOffsets[idx], ds);
            int len = ds.read();
            if (len > 0) {
                cellTypes = new byte[len];
                tileSpecs = new byte[len];
                mapData2 = new byte[len];
                mapIndex = new byte[len];
                enemyTypes = new byte[len];
                mapFlags = new byte[len];
            }
            i = 0;
            // Each cell record is five bytes in the order of the arrays below.
            while (i < len) {
                cellTypes[i] = (byte) ds.read();
                tileSpecs[i] = (byte) ds.read();
                mapData2[i] = (byte) ds.read();
                mapIndex[i] = (byte) ds.read();
                enemyTypes[i] = (byte) ds.read();
                i++;
            }
            readPolygons(ds);

            // The mask is one byte, so only images 0 to 7 can stay loaded.
            int imageMask = ds.read();
            int dim = ds.read();
            // Low nibble holds columns - 1 and high nibble rows - 1. For example, 0x23 gives 4
            // columns and 3 rows, so a layer is 64 by 48 bytes.
            mapCols = (dim & 15) + 1;
            mapRows = ((dim >> 4) & 15) + 1;
            cursorX = mapCols << 4;
            mapHeight = mapRows << 4;
            layerCount = ds.read();
            int layerMask = ds.readShort();
            i = 0;
            // Bit i of the 16-bit mask says whether layer i is stored. Absent layers stay null.
            while (i < 16) {
                layers[i] = null;
                if ((layerMask & 1) > 0) {
                    layers[i] = new byte[cursorX * mapHeight];
                    readFully((byte[]) layers[i], ds);
                }
                layerMask >>= 1;
                i++;
            }
            ds.close();
            applyImageMask(imageMask);
            cameraReset = true;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Bit 7 is the solid flag. The low seven bits hold the polygon index + 1, so 0 yields -1 from
     * getPolyIndex.
     */
    public static void setSolid(int index, boolean flag) {
        if (flag) {
            enemyTypes[index] |= 0x80;
            return;
        }
        enemyTypes[index] &= 0xFF7F;
    }

    public static boolean isSolid(int index) {
        if ((enemyTypes[index] & 0x80) > 0) {
            return true;
        }
        return false;
    }

    public static int getPolyIndex(int index) {
        return (enemyTypes[index] & 0x7F) - 1;
    }



    /**
     * Bit 0x2 marks the sprite active and 0x8 locked. Other bits are left unchanged.
     */
    public static void setSpriteActive(int index, boolean active) {
        if (active) {
            spriteFlags[index] |= 0x2;
            return;
        }
        spriteFlags[index] &= 0xFFFD;
    }

    public static boolean isSpriteActive(int index) {
        if ((spriteFlags[index] & 0x2) > 0) {
            return true;
        }
        return false;
    }

    public static void setSpriteLocked(int index, boolean locked) {
        if (locked) {
            spriteFlags[index] |= 0x8;
            return;
        }
        spriteFlags[index] &= 0xFFF7;
    }
    private static Object[] polyX;
    private static Object[] polyY;
    private static Object[] polyBounds;
    public static boolean[] polyActive;
    private static byte[] trackPoly;
    public static int[] pathX;
    public static int[] pathY;
    private static byte[] trackPoint;
    public static int[] pathFlags;
    private static byte[] trackFlags;
    public static byte[] actorFlags;

    /**
     * Coordinates are unsigned bytes shifted by a negative per-map offset, so they span -255 to
     * 255. Bounds are minX, minY, maxX, maxY in the same units. A count of 0 leaves the polygon
     * arrays null.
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

    public static void initTracks(int count) {
        trackPoly = new byte[count];
        pathX = new int[count];
        pathY = new int[count];
        trackPoint = new byte[count];
        pathFlags = new int[count];
        trackFlags = new byte[count];
        actorFlags = new byte[count];
        resetTracks();
    }

    public static void resetTracks() {
        for (int i = 0; i < trackPoly.length; i++) {
            resetTrack(i);
        }
    }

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
     * at the tile centre. pathFlags is id + 1, so id 0 still moves one point per update.
     */
    public static int addTrack(int poly, int startPoint, int id, boolean flag) {
        int t = findFreeTrack();
        startPoint %= ((short[]) polyX[poly]).length;
        trackPoly[t] = (byte) poly;
        trackPoint[t] = (byte) startPoint;
        pathX[t] = tileToPixel(((short[]) polyX[poly])[startPoint]);
        pathY[t] = tileToPixel(((short[]) polyY[poly])[startPoint]);
        pathFlags[t] = id + 1;
        // 3 sets flag 1 (forward) and flag 2 (keep moving at path ends). Flag 2 is dropped when
        // flag is false.
        trackFlags[t] = 3;
        if (!flag) {
            clearTrackFlag(t, 2);
        }
        return t;
    }

    public static void setTrackFlag(int track, int flag) {
        trackFlags[track] = ((byte) (trackFlags[track] | flag));
    }

    public static void clearTrackFlag(int track, int flag) {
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
     * Moves the track up to pathFlags points toward its next vertex. pathFlags doubles as speed
     * and as a stop marker, where 0 means stopped.
     */
    public static void updateTrack(int track) {
        if (pathFlags[track] == 0) {
            return;
        }
        int poly = trackPoly[track];
        int nextPoint = nextTrackPoint(poly, trackPoint[track], hasTrackFlag(track, 1));
        int nextX = tileToPixel(((short[]) polyX[poly])[nextPoint]);
        int nextY = tileToPixel(((short[]) polyY[poly])[nextPoint]);
        int count = bresenhamLine(pathBuf, pathX[track], pathY[track], nextX, nextY, pathFlags[track]);

        // Fewer points than requested means the vertex was reached, so the track advances to it
        // and picks the next direction. Flag 1 is forward, and without flag 2 the track stops at a
        // path end.
        if (count < pathFlags[track]) {
            trackPoint[track] = (byte) nextPoint;
            int next2 = nextTrackPoint(poly, trackPoint[track], hasTrackFlag(track, 1));
            if ((next2 == 0) && (trackPoint[track] > 1)) {
                if (!hasTrackFlag(track, 2)) {
                    pathFlags[track] = 0;
                }
            } else if (next2 < trackPoint[track]) {
                if (!hasTrackFlag(track, 2) && hasTrackFlag(track, 1)) {
                    pathFlags[track] = 0;
                }
                clearTrackFlag(track, 1);
            } else if ((next2 > 0) && (trackPoint[track] == 0)) {
                if ((!hasTrackFlag(track, 2)) && (!hasTrackFlag(track, 1))) {
                    pathFlags[track] = 0;
                }
                setTrackFlag(track, 1);
            } else {
                setTrackFlag(track, 1);
            }
        }
        // Low two bits of actorFlags give the horizontal heading (0x2 for increasing x, 0x1 for
        // decreasing). Bits 0x8 and 0x4 do the same for y. An axis with no movement keeps its old
        // bits.
        int actor = 0;
        if ((actor = pathBuf[0] - pathX[track]) != 0) {
            actorFlags[track] = ((byte) (actorFlags[track] & 0xFC));
            if (actor > 0) {
                actorFlags[track] = ((byte) (actorFlags[track] | 0x2));
            } else {
                actorFlags[track] = ((byte) (actorFlags[track] | 0x1));
            }
        }
        if ((actor = pathBuf[1] - pathY[track]) != 0) {
            actorFlags[track] = ((byte) (actorFlags[track] & 0xF3));
            if (actor > 0) {
                actorFlags[track] = ((byte) (actorFlags[track] | 0x8));
            } else {
                actorFlags[track] = ((byte) (actorFlags[track] | 0x4));
            }
        }
        pathX[track] = pathBuf[0];
        pathY[track] = pathBuf[1];
    }

    /**
     * At the last vertex in the travel direction, a closed path (first vertex equals last) wraps
     * to 0. An open path turns back one vertex, and a single-vertex path stays put.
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
     * A polygon switches on when (x,y) is within heroY of its bounds. Each non-solid cell tied to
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
                if ((bounds[0] - heroY <= x) && (bounds[1] - heroY <= y) && (bounds[2] + heroY >= x) && (bounds[3] + heroY >= y)) {
                    polyActive[i] = true;
                    int j = enemyTypes.length - 1;
                    while (j >= 0) {
                        if ((getPolyIndex(j) == i) && (!isSolid(j))) {
                            dispatchBehavior(j, mapData2[j] & 0xFF, mapIndex[j] & 0xFF);
                        }
                        j--;
                    }
                }
            }
            i--;
        }
    }

    /**
     * Switching off uses its own margin, hitMarginOut, so the two thresholds can differ.
     */
    public static void deactivatePolygons(int x, int y) {
        int i = polyBounds.length - 1;
        while (i >= 0) {
            if (polyActive[i]) {
                short[] bounds = (short[]) polyBounds[i];
                if ((bounds[0] - hitMarginOut > x) || (bounds[1] - hitMarginOut > y) || (bounds[2] + hitMarginOut < x) || (bounds[3] + hitMarginOut < y)) {
                    polyActive[i] = false;
                }
            }
            i--;
        }
    }

    /**
     * A free track (polygon -1) is never active.
     */
    public static boolean isTrackActive(int track) {
        int i;
        if ((i = trackPoly[track]) < 0) {
            return false;
        }
        return polyActive[i];
    }
    private static byte[] animLengths;
    private static short[] entryTimers;
    private static short[] entryTypes;
    private static byte[] entryPhases;
    private static byte[] entryDelays;
    private static byte[] entryRepeats;
    private static boolean[] entryLoops;

    public static final void initItems(int count) {
        animLengths = loadResourceBytes(1);
        entryTimers = new short[count];
        entryTypes = new short[count];
        entryPhases = new byte[count];
        entryDelays = new byte[count];
        entryRepeats = new byte[count];
        entryLoops = new boolean[count];
        for (count--; count >= 0; count--) {
            entryTimers[count] = -1;
        }
    }

    public static final void resetItems() {
        for (int i = entryTimers.length - 1; i >= 0; i--) {
            entryTimers[i] = -1;
        }
    }

    /**
     * Returns -1 when every entry is in use. A timer of -1 marks an entry free, and the timer is
     * truncated to a short.
     */
    public static final int addItem(int timer) {
        for (int i = 0; i < entryTimers.length; i++) {
            if (entryTimers[i] == -1) {
                entryTimers[i] = (short) timer;
                entryTypes[i] = -1;
                entryPhases[i] = 0;
                entryDelays[i] = 0;
                entryRepeats[i] = 0;
                entryLoops[i] = false;
                return i;
            }
        }
        return -1;
    }



}
