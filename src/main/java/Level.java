/**
 * Each instance is a sprite: it shares frame variants, animation steps and bounds with a prototype
 * in the static sprites table, and keeps its own position, animation state, mirror flag and
 * palette shift. A frame variant is a byte array whose first five bytes are a header and whose
 * parts follow as four-byte records: an x offset, a y offset and a 16-bit index into frameData.
 * frameData holds a five-byte record per frame (source x, y, width, height and image number). An
 * animation is a short array with three header values followed by steps of timer, dx, dy and
 * variant, or of timer and variant when its type is 4. Static counters track which images the
 * acquired sprites use, and unloadUnused frees or loads images to match those counters.
 */
public final class Level {

    public int frameGroup;

    private byte[][] frameVariants;

    private short[][] animSequences;

    private short[] bounds;

    public int offsetX;

    public int offsetY;

    public boolean visible = true;

    private byte lastFrame = -1;

    public byte mirror = 0;

    private short variant = 0;

    public short animId = -1;

    private short animPos = -1;

    private short frameTimer;

    private short loopCount;

    public int layerIndex = -1;

    public int flags;

    public int paletteIndex;

    static Level[] sprites;

    private static int[] refCounts;

    private static GameImage[] images;

    private static byte[] imageFlags;

    private static boolean[] imageLoaded;

    private static int[] imageUsage;

    private static byte[] frameData;

    public byte paletteShift;

    public Level() {
    }

    /**
     * Copies only array references from the prototype, so every instance made from one sprite id
     * shares its frame, animation and bounds data.
     */
    public Level(int spriteId) {
        final Level prototype = sprites[spriteId];
        this.frameGroup = prototype.frameGroup;
        this.animSequences = prototype.animSequences;
        this.frameVariants = prototype.frameVariants;
        this.bounds = prototype.bounds;
        this.offsetX = prototype.offsetX;
        this.offsetY = prototype.offsetY;
        this.visible = prototype.visible;
        this.lastFrame = prototype.lastFrame;
        this.paletteShift = prototype.paletteShift;
        this.mirror = prototype.mirror;
        this.variant = prototype.variant;
        this.animId = prototype.animId;
        this.animPos = prototype.animPos;
        this.frameTimer = prototype.frameTimer;
        this.loopCount = prototype.loopCount;
    }

    public final void draw(int x1, int y1) {
        if (!visible) {
            return;
        }
        if (variant == -1) {
            return;
        }

        final int xCoord = x1 + offsetX;
        final int yCoord = y1 + offsetY;
        final byte mirrorFlag = mirror;

        byte flip = 0;
        byte[] frameCoords;
        // Only a variant whose header byte has 2 in its low two bits can be drawn mirrored.
        if ((((frameCoords = this.frameVariants[this.variant]))[0] & 3) == 2 && mirrorFlag != 0) {
            flip = 2;
        }

        final Renderer graphics = Platform.getRenderer();
        final long dMask = -1L;
        long bitMask = 1L;

        int z = 5;
        while (z < frameCoords.length) {
            if ((dMask & bitMask) != 0) {
                int i1 = frameCoords[z++];
                final byte b1 = frameCoords[z++];
                int framePtr = ((frameCoords[z++] & 0xff) << 8) | (frameCoords[z++] & 0xff);
                // frameData has five bytes per frame, so frame 3 starts at byte 15.
                framePtr *= 5;
                int i3 = frameData[framePtr++] & 0xff;
                int i4 = frameData[framePtr++] & 0xff;
                int i5 = frameData[framePtr++] & 0xff;
                int i6 = frameData[framePtr++] & 0xff;
                int imgIndex = frameData[framePtr] & 0xff;
                byte imgFlags = imageFlags[imgIndex];
                // A palette shift is used only if it is below the image's palette count, kept in
                // the low seven bits of imageFlags; otherwise palette 0 is drawn.
                byte paletteIndex = (byte) (paletteShift < (imgFlags & 127) ? paletteShift : 0);
                GameImage image = null;
                imgIndex += paletteIndex;
                // obrazky s otocenou variantou maji palety zdvojene
                if ((imgFlags & 0x80) != 0) {
                    imgIndex += paletteIndex;
                    if (flip == 2) {
                        ++imgIndex;
                        image = images[imgIndex];
                        i3 = image.image.getWidth() - i3 - i5;
                    }
                }
                if (image == null) {
                    image = images[imgIndex];
                }

                if (flip == 2) {
                    // Mirrors the part around the sprite's origin; a part at x 3 that is 10 wide
                    // is drawn at x -13.
                    i1 = -i1 - i5;
                }

                graphics.drawRegion(image, i3, i4, i5, i6, 0, i1 + xCoord, b1 + yCoord, 20);

            }
            bitMask <<= 1;
        }
    }

    public final void update() {
        // animPos of -1 marks an animation that has run out its loops, so a finished sprite stays
        // on its last frame.
        if (animId == -1 || animPos == -1) {
            return;
        }
        short[] anim = animSequences[animId];
        if (anim == null) {
            return;
        }

        // Each call first lowers frameTimer, and a step is read only when it reaches -1. A step
        // with timer 2 is loaded leaving 1 and is shown for two calls, while a timer of 0 falls
        // straight through to the next step in the same call.
        while (--frameTimer == -1) {
            if (animPos == anim.length) {
                loopCount++;
                // anim[1] is the loop limit; a value of 0 or less repeats forever. Once the limit
                // is reached the active Layout, if any, gets the sprite, its animation id and the
                // third header value.
                if (loopCount >= anim[1] && anim[1] > 0) {

                    animPos = -1;

                    Layout layout;
                    if ((layout = GameBase.activeGame) != null) {
                        layout.drawLayer(this, animId, anim[2]);
                    }
                    return;
                }
                // Restarts at the first step with timer 0, so the next pass of the loop reads that
                // step at once.
                animPos = 3;
                frameTimer = 0;
                continue;
            }
            frameTimer = (short) anim[animPos++];
            if (anim[0] != 4) {
                animPos++;
                animPos++;
            }
            variant = anim[animPos++];
        }
        // The current step's dx and dy are added on every call, not just when the step changes, so
        // the sprite keeps moving for as long as the step lasts.
        if (anim[0] != 4) {
            final short n1 = anim[animPos - 3];
            final short n2 = anim[animPos - 2];
            offsetX += n1;
            offsetY += n2;
        }
    }

    public final void setAnimationIfChanged(int animKey) {
        // An animation that is already running is left alone, so calling this every frame does not
        // keep restarting it.
        if (animId != animKey || animPos == -1) {
            startAnimation(animKey);
        }
    }

    public final void startAnimation(int a) {
        animId = (short) a;
        // animPos 3 is the first step after the three header values, and a timer of 0 makes the
        // next update read that step at once.
        animPos = 3;
        frameTimer = 0;
        loopCount = 0;
    }

    public final int getAnimationCount() {
        return animSequences.length;
    }

    private int getLeft() {
        // A variant index past the end gives an edge of 0.
        if (variant >= frameVariants.length) {
            final StringBuffer stringBuffer = new StringBuffer().append("ASSERT: spatne zvolena varianta ")
                    .append((int) variant);
            return 0;
        }
        // Mirroring swaps the sides and negates them: left 2 and right 10 become left -10 and
        // right -2.
        return mirror != 0 ? -frameVariants[variant][3] : frameVariants[variant][1];
    }

    public final int getTop() {
        if (variant >= frameVariants.length) {
            StringBuffer stringBuffer = new StringBuffer().append("ASSERT: spatne zvolena varianta ")
                    .append((int) variant);
            return 0;
        }
        return frameVariants[variant][2];
    }

    private int getRight() {
        if (variant >= this.frameVariants.length) {
            StringBuffer stringBuffer = new StringBuffer().append("ASSERT: spatne zvolena varianta ")
                    .append((int) variant);
            return 0;
        }
        return mirror != 0 ? -frameVariants[variant][1] : frameVariants[variant][3];
    }

    public final int getBottom() {
        if (variant >= frameVariants.length) {
            final StringBuffer stringBuffer = new StringBuffer().append("ASSERT: spatne zvolena varianta ")
                    .append((int) variant);
            return 0;
        }
        return frameVariants[variant][4];
    }

    /**
     * Metoda pro rychle zjisteni kolize podle offsetu objektu.
     */
    public static boolean overlaps(Level a, int a_x, int a_y, Level b, int b_x, int b_y) {
        final int alx1 = a.offsetX + a.getLeft();
        final int arx2 = a.offsetX + a.getRight();
        final int aly1 = a.offsetY + a.getTop();
        final int ary2 = a.offsetY + a.getBottom();
        final int blx1 = b.offsetX + b.getLeft();
        final int brx2 = b.offsetX + b.getRight();
        final int bly1 = b.offsetY + b.getTop();
        final int bry2 = b.offsetY + b.getBottom();

        if (arx2 >= blx1 && alx1 <= brx2 && ary2 >= bly1 && aly1 <= bry2) {
            return true;
        }
        return false;
    }



    /**
     * Must run before loadFrameData, which marks entries in imageLoaded, and before any acquire or
     * unloadUnused.
     */
    public static void initImages(int count) {
        images = new GameImage[count];
        imageLoaded = new boolean[count];
        imageUsage = new int[count];
        imageFlags = new byte[count];
    }

    /**
     * Sizes the prototype table and the reference counts that acquire and release index by sprite
     * id.
     */
    public static void initSprites(int count) {
        sprites = new Level[count];
        refCounts = new int[count];
    }

    /**
     * Nacte varianty framu a animace a spocita hranice variant.
     */
    public final void load(DataReader reader) {
        reader.readShort();
        reader.readShort();
        reader.skipInt();
        final int frameVariantsCount = reader.readShort();
        frameVariants = new byte[frameVariantsCount][];
        for (int i = 0; i < frameVariantsCount; i++) {
            // Each variant is a five-byte header plus four bytes per part, so a short value of 3
            // reads 17 bytes.
            byte[] list = new byte[5 + (reader.readShort() << 2)];
            reader.readFully(list);
            frameVariants[i] = list;
        }

        short animCount = reader.readShort();
        animSequences = new short[animCount][];
        for (int i = 0; i < animSequences.length; i++) {
            short[] figure;
            short bLength = reader.readShort();
            byte type = reader.readByte();
            // A sequence of type 4 holds two shorts per step and any other type four; three steps
            // of type 4 make an array of 9 shorts.
            figure = new short[3 + (bLength * (type == 4 ? 2 : 4))];
            figure[0] = (short) (type);
            figure[1] = (short) (reader.readByte());
            figure[2] = (short) (reader.readByte());

            for (int j = 3; j < figure.length; j++) {
                figure[j] = reader.readShort();
            }

            animSequences[i] = figure;
        }

        // Bounds are worked out from frameData, so loadFrameData has to run before load.
        final int frameCount = frameVariants.length;
        final short[] bds = new short[frameCount * 4];
        int idx = 0;
        for (int i = 0; i < frameCount; i++) {
            int lx = Integer.MAX_VALUE;
            int by = Integer.MAX_VALUE;
            int rx = -Integer.MAX_VALUE;
            int ty = -Integer.MAX_VALUE;
            final byte[] coords = frameVariants[i];
            for (int z = 5; z < coords.length; z += 4) {
                final byte bcx = coords[z];
                final byte bcy = coords[z + 1];
                int framePtr = ((coords[z + 2] & 255) << 8) | (coords[z + 3] & 255);
                // zaznam ma 5 bajtu: x, y, w, h, picId
                framePtr *= 5;
                // Each part widens the box to its own offset plus the width and height of its
                // frame record.
                int width = frameData[framePtr + 2] & 0xff;
                int height = frameData[framePtr + 3] & 0xff;
                lx = Math.min(lx, bcx);
                by = Math.min(by, bcy);
                rx = Math.max(rx, bcx + width);
                ty = Math.max(ty, bcy + height);
            }
            bds[idx++] = (short) lx;
            bds[idx++] = (short) by;
            bds[idx++] = (short) rx;
            bds[idx] = (short) ty;
            idx++;
        }
        bounds = bds;
    }

    public static void loadFrameData(DataReader reader) {
        int dataLen = reader.readShort();
        // Each frame takes five bytes: four read from the stream plus the image number.
        frameData = new byte[dataLen * 5];

        int groupCount = reader.readShort();
        int frameIdx = 0;
        for (int z = groupCount; z > 0; z--) {
            int cnt = reader.readShort();
            // Every frame in a group uses the same image. A group with a count of 3 and image 7
            // writes 15 bytes and marks image 7 as one that unloadUnused manages.
            int pic = reader.readUnsignedByte();
            for (int r = cnt; r > 0; r--) {
                reader.readFully(frameData, frameIdx, 4);
                frameIdx += 4;
                frameData[frameIdx++] = (byte) pic;
                imageLoaded[pic] = true;
            }
        }
    }

    public static void acquire(int spriteId) {
        // A sprite is counted at most once, so acquiring it twice and releasing it once leaves it
        // unreferenced.
        if (refCounts[spriteId] == 0) {
            refCounts[spriteId]++;
            final Level a = sprites[spriteId];
            a.addUsage(1);
        }
    }

    public static void release(int spriteId) {
        // Ids beyond the table are ignored, and a count already at zero is not lowered again.
        if (spriteId >= sprites.length) {
            return;
        }
        if (refCounts[spriteId] > 0) {
            refCounts[spriteId]--;
            final Level a = sprites[spriteId];
            a.addUsage(-1);
        }
    }

    private void addUsage(int plus) {
        // Counts one use per part, so a sprite with two variants of three parts each, all on image
        // 5, changes imageUsage[5] by 6.
        for (int i = 0; i < frameVariants.length; i++) {
            final byte[] coords = frameVariants[i];
            for (int z = 5; z < coords.length;) {
                // Skips the part's x and y bytes to reach its frame index.
                z += 2;
                final short framePtr = (short) (((short) (coords[z++] & 255) << 8) | (short) (coords[z++] & 255));

                final int picId = frameData[(int) framePtr * 5 + 4] & 0xff;
                imageUsage[picId] += plus;
            }
        }
    }

    public static void unloadUnused() {
        int imageUsageLength = imageUsage.length;
        for (int i = 0; i < imageUsageLength; i++) {
            // The freeing pass runs before the loading pass, so memory from unused images is
            // released before new images are loaded.
            if (imageLoaded[i]) {
                if (imageUsage[i] == 0 && images[i] != null) {
                    images[i] = null;
                    int size = imageFlags[i] & 0x7f;
                    boolean doubleCount = (imageFlags[i] & 0x80) != 0;
                    if (doubleCount) {
                        // An image with mirrored variants fills two slots per palette, so three
                        // palettes clear six slots starting at i.
                        size <<= 1;
                    }
                    imageFlags[i] = 0;
                    for (int _j = 0; _j < size; _j++) {
                        images[i + _j] = null;
                    }
                }
            }
        }

        int cnt = 0;
        for (int i = 0; i < imageUsageLength; i++) {
            if (imageLoaded[i]) {
                if (imageUsage[i] > 0 && images[i] == null) {
                    DataReader dr = Platform.openResource("/s" + i);
                    Drawing.loadFrames(dr, images, imageFlags, i, -1);
                    // For such images the following resource is loaded into the next slot as well.
                    if ((imageFlags[i] & 0x80) != 0) {
                        dr.close();
                        dr = Platform.openResource("/s" + (i + 1));
                        Drawing.loadFrames(dr, images, imageFlags, i + 1, -1);
                    }
                    dr.close();
                    cnt++;
                    // Every fourth image loaded, Platform.sleep(0) is called between loads.
                    if ((cnt & 3) == 0) {
                        Platform.sleep(0);
                    }
                }
            }
        }
    }

}
