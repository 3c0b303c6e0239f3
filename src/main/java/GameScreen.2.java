import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas
        implements Runnable {

            /**
             * 20 lies outside key indices 0-19, so it never matches a key.
             */
            public static final byte KEY_NONE = 20;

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
             * Number of palette variants per sprite; 0 leaves only the base frame.
             */
            public static final byte frameCounts[] =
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
            private static Thread gameThread;
            public static boolean running;
            public static int screenWidth;
            public static int screenHeight;
private static boolean paused;
private static int frameCounter;
private static long startTime;
private static long lastTickTime;
private static long startTime2;
            private static Random random;
            public static byte actionId;
            private static boolean[] keyPressed;
            private static short[] entryKinds;
            public static boolean[] blocked;
            public static boolean inMenu;
            public static Graphics graphics;
            private static byte animPhase;
            private static byte animFrame;
            private static byte cursorY;
            private static byte animSpeed;
            public static byte[] sceneData;
public static final int[] animFrames;
public static final int[] colorTable;

/**
 * Draw slots: 0-1 anchor x/y, 2-3 source x/y, 4-5 width/height, 6-7 offset of the reference point
 * inside the region, 8 transform.
 */
private static int[] drawParams;
private static Image backgroundImage;
public static GameSprite[] sprites;
public static byte currentSprite;
public static byte currentFrame;
public static boolean gameStarted;

            private static final String soundFiles[];
            private static final String resourceNames[];
private static final int frameDelays[];

public static boolean helpShown;
private static int currentSound;
private static long lastSaveTime;
private static long randomSeed;
private static byte[] bufferA;
public static boolean[] soundLoop;
public static boolean[] blinkFlags;
private static Player[] players;
public static byte[] mapData2;
public static byte[] mapIndex;
public static byte[] enemyTypes;
public static byte[] mapFlags;
private static byte[] colorBuffer;
private static int[] queueNext;
private static int mapHeight;
private static int animTimer2;
private static int bounceHeight;
private static int attackTimer;
private static int dropHeight;
private static int cameraY;
private static int copyHeight;
private static int lives;
private static int frameIndexA;
private static int frameIndexB;
/**
 * Base resource number per sprite. +1 gives its metadata stream and +2 its collision stream.
 */
public static final int spriteIndex[];

            public static class GameSprite {
                public Image[] frames;
                public byte frameIndex;
                public byte frameTotal;
                public boolean loaded;

                public short flags;
                public short[] originX;
                public short[] originY;
                public short[] widths;
                public short[] heights;
                public short[] offsetsX;
                public short[] offsetsY;
                public short[] partStart;
                public short[] partCounts;
                public short[] partBase;
                public short[] partIndex;
                public short[] partData;
                public short collisionCount;
                public short[] collisionSizes;
                public short[] collisionData;
            }
        
        /**
         * Keys 0-14 can be held. In a menu each held key counts frames up to 32000; outside a menu
         * held flags are cleared. The lowest pressed or held key wins, and KEY_NONE means none.
         */
        private static final void updateKeys() {
            actionId = KEY_NONE;
        
            for(short i = 0; i <= 14; i++) {
                if(inMenu) {
                    if(blocked[i] && entryKinds[i] < 32000) {
                        entryKinds[i]++;
                    }
                } else {
                    blocked[i] = false;
                }
            }
        
            for(byte keyIndex = 0; keyIndex < 20; keyIndex++) {
                if(keyPressed[keyIndex]) {
                    actionId = keyIndex;
                    keyPressed[keyIndex] = false;
                    break;
                } else if(keyIndex <= 14 && blocked[keyIndex]) {
                    actionId = keyIndex;
                    keyPressed[keyIndex] = false;
                    break;
                }
            }
        }
        
        private static final void drawSpriteFrame() {
            graphics.drawRegion(backgroundImage,
                drawParams[2], drawParams[3], drawParams[4], drawParams[5],
                drawParams[8], drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], Graphics.TOP | Graphics.LEFT);
            // The image is cleared after every draw, so loadCurrentImage must run before each
            // drawSpriteFrame.
            backgroundImage = null;
        }
        
        private static final void loadCurrentImage() {
            GameSprite sprite = sprites[currentSprite];
            backgroundImage = sprites[currentSprite].frames[sprite.frameIndex];
        }
        
        /**
         * Bits 0-8 of the code hold the rotation in degrees, 0x4000 a vertical flip and 0x2000 a
         * horizontal flip. The reference offset is moved so the same pixel stays on the anchor
         * after the transform. For example, w=10, h=20, ox=3, oy=5 rotated 90 gives ox=15, oy=3,
         * and w/h become 20/10 for measuring flips.
         */
        private static final void applyFlip(int i) {
            int val;
            int code = animFrames[i];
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
        
            if((val = code & 0x4000) == 16384) {
                drawParams[7] = drawParams[5] - drawParams[7];
            }
        
            if((val = code & 0x2000) == 8192) {
                drawParams[6] = drawParams[4] - drawParams[6];
            }
        
            // Width and height go back to source-image sizes, because drawRegion takes the
            // untransformed region size.
            if(swap) {
                val = drawParams[4];
                drawParams[4] = drawParams[5];
                drawParams[5] = val;
            }
        }
        
        /**
         * A rotation over 90 is folded back by 180 degrees, which equals flipping both axes. For
         * example, 270 with the horizontal flip becomes 90 with the vertical flip. A code with no
         * match in animFrames gives index 0.
         */
        private static final int findRotationIndex(int i) {
            int rot = i & 0x01ff;
            if(rot > 90) {
                i ^= 0x4000;
                i ^= 0x2000;
                rot -= 180;
                i = (i & 0x6000) | rot;
            }
        
            for(int n = 0; n < animFrames.length; n++) {
                if(i == animFrames[n]) {
                    return n;
                }
            }
        
            return 0;
        }
        
        private void initSprites() {
            sprites = new GameSprite[spriteNames.length];
            for(int i = 0; i < spriteNames.length; i++) {
                sprites[i] = new GameSprite();
            }
        }
        
        public static final void loadSprite(byte index) {
            GameSprite sprite = sprites[index];
            if(sprite.loaded) {
                return;
            }
        
            if(sprite.frames == null) {
                // Slot 0 holds the base image; slots 1..frameCounts hold palette variants built on
                // demand.
                sprite.frames = new Image[frameCounts[index] + 1];
                sprite.frameTotal = 0;
            }
        
            sprite.frames[0] = buildFrame(index, (byte)0);
            sprite.frameTotal = (byte)(sprite.frameTotal + 1);
        
            if(sprite.loaded)
                return;

            // The metadata stream holds four header shorts, then one optional array per flag bit
            // in this fixed order. Reads must keep this order or every later array shifts.
            try {
                InputStream stream = openResourceStream(spriteIndex[index] + 1);
                DataInputStream in = new DataInputStream(stream);
    
                short frameCount = in.readShort();
                short partCount = in.readShort();
                short collisionCount = in.readShort();
    
                sprite.flags = in.readShort();
    
                short gCount = 0;
                if((sprite.flags & PHS_FLAG_GPARTS) > 0) {
                    // Stored as a pair count, so it is doubled to get the number of shorts.
                    gCount = (short)(in.readShort() << 1);
                }
    
                if((sprite.flags & 1) > 0) {
                    sprite.originX = readShortArray(frameCount, in);
                }
                if((sprite.flags & 2) > 0) {
                    sprite.originY = readShortArray(frameCount, in);
                }
                if((sprite.flags & 4) > 0) {
                    sprite.widths = readShortArray(frameCount, in);
                }
                if((sprite.flags & 8) > 0) {
                    sprite.heights = readShortArray(frameCount, in);
                }
                if((sprite.flags & 16) > 0) {
                    sprite.offsetsX = readShortArray(frameCount, in);
                }
                if((sprite.flags & 32) > 0) {
                    sprite.offsetsY = readShortArray(frameCount, in);
                }
                if((sprite.flags & PHS_FLAG_GPARTS) > 0) {
                    // Read and dropped only to keep the stream aligned with the arrays that
                    // follow.
                    readShortArray(frameCount, in);
                }
                if((sprite.flags & 0x40) > 0) {
                    sprite.partStart = readShortArray(partCount, in);
                }
                if((sprite.flags & 0x80) > 0) {
                    sprite.partCounts = readShortArray(partCount, in);
                }
                if((sprite.flags & 0x100) > 0) {
                    sprite.partBase = readShortArray(partCount, in);
                }
                if((sprite.flags & 0x200) > 0) {
                    sprite.partIndex = readShortArray(partCount, in);
                }
                if(collisionCount > 0) {
                    // The third header count sizes partData; collisionCount and its arrays are
                    // filled by loadCollision.
                    sprite.partData = readShortArray(collisionCount, in);
                }
                if(gCount > 0) {
                    readShortArray(gCount, in);
                }
    
                in.close();
                sprite.loaded = true;
            } catch(Exception e) {
                // Ignorar errores al cargar sprite.
            }
        }
        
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
        
            // Callers must select a frame again before drawing, since currentSprite becomes -1.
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
            sprite.partBase = null;
            sprite.partIndex = null;
            sprite.partData = null;
            sprite.collisionCount = 0;
            sprite.collisionSizes = null;
            sprite.collisionData = null;
            sprite.loaded = false;
        }
        
        public static final void setSpriteFrame(byte spriteIndex, byte frameIndex) {
            GameSprite sprite = sprites[spriteIndex];
            // Drawing needs a loaded sprite; otherwise no sprite is current.
            if(!sprite.loaded) {
                currentSprite = -1;
                return;
            }
        
            // A variant that cannot be built shares the base frame's Image.
            if(sprite.frames[frameIndex] == null) {
                loadFrame(frameIndex, spriteIndex);
                if(sprite.frames[frameIndex] == null) {
                    sprite.frames[frameIndex] = sprite.frames[0];
                }
            }
        
            currentSprite = spriteIndex;
            sprite.frameIndex = frameIndex;
        }
        
        private static final Image buildFrame(int i, byte index) {
            if(index == 0) {
                Image img = loadResourceImage(spriteIndex[i]);
                System.gc();
                return img;
            } else {
                // Frame n uses palette n-1; null is returned when the .pal file has fewer palettes
                // or the image data fails to decode.
                byte colorIndex = (byte)(index - 1);
                int colorCount;
                int colorOffset;
                int colorPixelOffset;
                Image img = null;
        
                byte[] spriteData = loadResourceBytes(spriteIndex[i]);
                byte[] colorData = readResource("/" + spriteNames[i] + ".pal");
        
                colorCount = colorData[0];
                if(colorIndex >= colorCount) {
                    return null;
                }
        
                // Copy the chosen palette over the image's own palette bytes
                colorCount = readIntBigEndian(colorData, 1);
                colorOffset = readIntBigEndian(colorData, 5);
                colorPixelOffset = readIntBigEndian(colorData, 9 + (colorIndex * 4));
        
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
         * seq holds group, frame within the group, and an optional transform. Then come triples of
         * (sub-slot, sub-frame, transform) from index 3 on.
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
            if(sprite.partBase != null) {
                subParts = sprite.partBase[seq[0]];
            } else {
                subParts = 0;
            }
        
            if(subParts < 1 || seq[3] == -1) {
                return;
            }
        
            int i = 3;
            // Triples beyond the group's sub-part count are ignored. For example, a length of 10
            // gives (10 - 3) / 3 = 2 triples, capped at subParts.
            int n = (seq.length - i) / 3;
            if(n > subParts) {
                n = subParts;
            }
            n = i + n * 3;
        
            short base = sprite.partIndex[seq[0]];
            // Sub-parts are placed from the drawn top-left of the parent. When the parent is
            // flipped, they are mirrored against its width and height.
            int x0 = drawParams[0] - drawParams[6];
            int y0 = drawParams[1] - drawParams[7];
            int xRef = drawParams[4];
            int yRef = drawParams[5];
        
            while(i < n) {
                // A sub-slot of -1 ends the list, and slots at or past subParts are skipped.
                if(seq[i] == -1) {
                    return;
                }
        
                if(seq[i] >= subParts) {
                    i += 3;
                    continue;
                }
        
                int subFrame = sprite.partStart[sprite.partData[base + seq[i]]] + seq[i + 1];
                // Sub-part offsets live in partData after the slot table. Starting at base come
                // subParts group ids, one per slot, then for each parent frame a block of subParts
                // (x, y) pairs. For example, base 40, subParts 3, frame 1 and slot 2 give 40 + 3 +
                // 3*1*2 + 2*2 = 53.
                int offset = base + sprite.partBase[seq[0]] + sprite.partBase[seq[0]] * seq[1] * 2 + seq[i] * 2;
                // An x offset of -1 marks a slot that is absent in this parent frame.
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
                applyFlip(rotationIndex);
                // animFrames and colorTable are parallel. The matched index picks the value passed
                // to drawRegion as its transform.
                drawParams[8] = colorTable[rotationIndex];
            }
        
            drawSpriteFrame();
        }
        
        /**
         * Gives the width of a group's frame, which text code uses as a glyph's advance. It gives
         * -1 with no current sprite and 0 when there is no width table.
         */
        public static final int getSpriteValue(int index, int frame) {
            if(currentSprite < 0) {
                return -1;
            }
        
            GameSprite sprite = sprites[currentSprite];
            if(sprite.widths != null) {
                return sprite.widths[sprite.partStart[index] + frame];
            }
        
            return 0;
        }
        
        public static final boolean loadCollision(byte index) {
            GameSprite sprite = sprites[index];
            if(!(sprite.loaded)) {
                return false;
            }
        
            // Returns false when already present, so existing data is never reread.
            if(sprite.collisionData != null) {
                return false;
            }
        
            try {
                Class.forName("b");
                DataInputStream in = null;
                // Collision data: a row count, each row's entry count, then three shorts per entry
                // (packed id and step, x, y).
                InputStream stream = openResourceStream(spriteIndex[index] + 2);
                in = new DataInputStream(stream);
                int total = 0;
                sprite.collisionCount = in.readShort();
                sprite.collisionSizes = new short[sprite.collisionCount];
                for(int i = 0; i < sprite.collisionCount; i++) {
                    sprite.collisionSizes[i] = in.readShort();
                    total += sprite.collisionSizes[i];
                }
                sprite.collisionData = readShortArray(total * 3, in);
                in.close();
            } catch(Exception e) {
                return false;
            }

            return true;
        }
        
        public static final void unloadCollision(byte spriteIndex) {
            GameSprite sprite = sprites[spriteIndex];
            sprite.collisionCount = 0;
            sprite.collisionSizes = null;
            sprite.collisionData = null;
        }
        
        public static final void drawCollisionRow(int x, int y, int row, int flags) {
            GameSprite sprite = sprites[currentSprite];
            if(row >= sprite.collisionCount) {
                return;
            }
        
            int col = 0;
            // Rows are stored back to back at three shorts per entry. For example, sizes {2, 4, 1}
            // put row 2 at 6 + 12 = 18.
            for(int n = 0; n < row; n++) {
                col += sprite.collisionSizes[n] * 3;
            }
        
            drawPartList(x, y, flags, sprite.collisionData, col, sprite.collisionSizes[row]);
        }
        
        public static final void drawPartList(int x, int y, int flags, short[] cmdList, int offset, int length) {
            int rotationIndex = 0;
            int partY = 0;
            GameSprite sprite = sprites[currentSprite];
        
            for(int i = 0; i < length; i++) {
                int spriteId = cmdList[offset] & 0x1fff;
                // The mask keeps the step 0-7 even when the short is negative, because
                // sign-extended bits are cleared before the shift.
                int rotStep = (cmdList[offset] & 0xe000) >> 13;
        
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
        
                // The entry position is first turned and mirrored about the list origin by the
                // outer transform; a 90 rotation maps (x, y) to (-y, x). The entry's own step is
                // combined in afterwards.
                if(flags != 0 || rotStep != 0) {
                    rotationIndex = findRotationIndex(flags);
                    int rot = animFrames[rotationIndex] & 0x01ff;
        
                    if(rot == 90) {
                        int tmp = drawParams[1];
                        drawParams[1] = drawParams[0];
                        drawParams[0] = -tmp;
                    }
        
                    if((animFrames[rotationIndex] & 0x4000) > 0) {
                        drawParams[1] = -drawParams[1];
                    }
        
                    if((animFrames[rotationIndex] & 0x2000) > 0) {
                        drawParams[0] = -drawParams[0];
                    }
        
                    rotationIndex = combineRotation(rotationIndex, rotStep);
                    applyFlip(rotationIndex);
                    drawParams[8] = colorTable[rotationIndex];
                }
        
                drawParams[0] = drawParams[0] + x;
                drawParams[1] = drawParams[1] + y;
                drawSpriteFrame();
                offset += 3;
            }
        }
        
        /**
         * Adds the two table entries' rotations and folds the sum back the way findRotationIndex
         * does. It then toggles the flips of b, and returns the combined table index. A step of 0
         * leaves a unchanged.
         */
        private static final int combineRotation(int a, int b) {
            if(b == 0) {
                return a;
            }
        
            int valA = animFrames[a];
            int valB = animFrames[b];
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
        
        public static final void setOverride(byte sprite, byte frame) {
            cursorY = sprite;
            animSpeed = frame;
        }
        
        public static final void drawText(byte[] data, int x, int y, int index, int length) {
            int[] seq = new int[3];
            saveState();
        
            if(gameStarted) {
                y += 14;
            }
        
            int n = index;
            // A length of -1 means draw until a -2 byte.
            while(n <= length || length == -1) {
                if(data[n] == -1) {
                    x += 5;
                } else {
                    if(data[n] == -2) {
                        break;
                    }
        
                    seq[0] = data[n];
                    drawSequence(x, y, seq);
                    // Each glyph advances by its width plus one pixel.
                    x += getSpriteValue(seq[0], 0) + 1;
                }
                n++;
            }
            restoreState();
        }
        
        public static final void drawTextAt(int x, int y, int index) {
            drawText(sceneData, x, y, index, -1);
        }
        
        public static final boolean fitsText(int x, int y, int width, int height, int index, int length, int wordWrap) {
            int h = layoutText(x, y, width, height, index, length, wordWrap, true);
            if(h > height) {
                return false;
            } else {
                return true;
            }
        }
        
        public static final int measureText(int width, int index, int length, int wordWrap) {
            // A large height stops overflow from ending the layout. The added 18 counts the last
            // line, since layout returns the top of the last line.
            int h = layoutText(0, 0, width, 1000, index, length, wordWrap, false);
            return h + 18;
        }
        
        /**
         * Returns the height used, or height + 1 once a line would not fit, so fitsText fails.
         * wordWrap counts leading lines to skip: its lines add no height and are not drawn, for
         * scrolling.
         */
        public static final int layoutText(int x, int y, int width, int height, int index, int length, int wordWrap, boolean draw) {
            int drawY = y;
            int lineWidth = 0;
            int curIndex = index;
            int startIndex = index;
        
            // -1 separates words, -2 breaks the line
            while(true) {
                if(sceneData[curIndex] == -1 || curIndex >= length || sceneData[curIndex] == -2) {
                    int wordWidth = measureRange(startIndex, curIndex);
                    int drawX;
                    // Lines are 18 pixels high and words are 5 pixels apart.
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
        
                    if(y + height <= drawY + 18) {
                        return height + 1;
                    }
        
                    if(wordWrap <= 0 && draw) {
                        // The end index is inclusive, so the separator byte is drawn too: -1 as a
                        // 5-pixel gap, -2 as a stop.
                        drawText(sceneData, drawX, drawY, startIndex, curIndex);
                    }
        
                    if(sceneData[curIndex] == -2) {
                        while(sceneData[curIndex] == -2) {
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
            sceneData = loadResourceBytes(i);
        }
        
        /**
         * The end index is excluded, and no space handling is needed because a word holds no -1
         * byte.
         */
        public static final int measureRange(int i, int n) {
            saveState();
            int w = 0;
            while(i < n) {
                w += getSpriteValue(sceneData[i], 0) + 1;
                i++;
            }
            restoreState();
            return w;
        }
        
        public static final int measureLine(int i) {
            saveState();
            int w = 0;
        
            // Relies on a -2 byte ending the line.
            while(sceneData[i] != -2) {
                if(sceneData[i] == -1) {
                    w += 5;
                } else {
                    w += getSpriteValue(sceneData[i], 0) + 1;
                }
                i++;
            }
        
            restoreState();
            return w;
        }
        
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
         * Switches to the sprite and frame set by setOverride only when not already current,
         * remembering the previous sprite for restoreState.
         */
        public static final void saveState() {
            if(currentSprite == cursorY && sprites[currentSprite].frameIndex == animSpeed) {
                return;
            }
        
            animPhase = currentSprite;
            animFrame = currentFrame;
            setSpriteFrame(cursorY, animSpeed);
        }
        
        public static final void restoreState() {
            // -1 means no sprite was saved.
            if(animPhase != currentSprite && animPhase != (byte)-1) {
                setSpriteFrame(animPhase, animFrame);
            }
        }
        
        private static final void createPlayers() {
            players = new Player[soundFiles.length];
        }
        
        private static final boolean loadSound(int soundIndex) {
            // Players are cached, and a failed load leaves the slot null.
            if(soundIndex < 0) {
                return false;
            } else if(players[soundIndex] != null) {
                return true;
            } else {
                InputStream stream;
                try {
                    Class sndClass = Class.forName("b");
                    stream = sndClass.getResourceAsStream(soundFiles[soundIndex]);
                    players[soundIndex] = Manager.createPlayer(stream, resourceNames[soundIndex]);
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
        
        private static final void releaseSound(int soundIndex) {
            if(currentSound == soundIndex) {
                releaseSaveSlot();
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
        
        private static final boolean playSound(int soundIndex) {
            try {
                players[soundIndex].prefetch();
                // -1 loops without end. An unloaded player throws inside the try and gives false.
                players[soundIndex].setLoopCount(soundLoop[soundIndex] ? (-1) : 1);
                players[soundIndex].start();
                return true;
            } catch(Exception e) {
                return false;
            }
        }
        
        /**
         * With no current sound the index -1 throws, and the exception is swallowed.
         */
        private static final void stopCurrentSound() {
            try {
                players[currentSound].stop();
                players[currentSound].deallocate();
            } catch(Exception e) {
            }
        }
        
        private static final void initSound() {
            soundLoop = new boolean[soundFiles.length];
            blinkFlags = new boolean[soundFiles.length];
            bufferA = new byte[soundFiles.length];
            helpShown = true;
            // -1 marks that no sound is playing.
            currentSound = -1;
            createPlayers();
        }
        
        /**
         * Only non-looping sounds time out. Elapsed time since the last check is subtracted, and
         * the slot is released at zero or below.
         */
        private static final void updateSoundTimer() {
            if(helpShown && currentSound >= 0 && !(soundLoop[currentSound])) {
                if(bufferA[currentSound] == 1) {
                    lastSaveTime -= System.currentTimeMillis() - randomSeed;
                    if(lastSaveTime <= 0L) {
                        releaseSaveSlot();
                    } else {
                        randomSeed = System.currentTimeMillis();
                    }
                }
            }
        }
        
        private static final void releaseAllSounds() {
            for(int i = 0; i < soundFiles.length; i++) {
                releaseSound(i);
            }
            players = null;
            bufferA = null;
            soundLoop = null;
            blinkFlags = null;
        }
        
        /**
         * Only sounds with blinkFlags set may cut in on another sound, and a repeated request does
         * not restart the current sound.
         */
        public static final void requestSound(int soundIndex) {
            if(!helpShown || soundIndex < 0) {
                return;
            }
            if(currentSound == soundIndex) {
                return;
            }
        
            if(currentSound != -1) {
                if(!(blinkFlags[soundIndex])) {
                    return;
                }
        
                releaseSaveSlot();
            }
        
            if(!playSound(soundIndex)) {
                return;
            }
        
            currentSound = soundIndex;
            bufferA[soundIndex] = 1;
            // The remaining time counts down from frameDelays; randomSeed holds the time of the
            // last check.
            lastSaveTime = frameDelays[soundIndex];
            randomSeed = System.currentTimeMillis();
        }
        
}
