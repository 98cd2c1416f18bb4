/*
 * Puts the MIDP services the game uses behind static helpers: time and sleep, resource streams,
 * record stores, images, fonts and the one shared Renderer. init must run before text is measured
 * or drawn, since it fills the font array and the font table. Saved data lives in record stores
 * named "RMS" plus an id, each using record 1; failed reads give null and failed writes are
 * dropped. Images load from bytes or resource paths, and createImage makes blank mutable ones.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {

    static Graphics graphics;
    static final Renderer graphicsBuffer = new Renderer();
    static Font[] fonts;

    static void loadFonts() {
        // Indexes 0 and 1 are small plain and bold, 2 and 3 medium, 4 and 5 large, in MIDP face,
        // style and size codes; getFontHeight and stringWidth take these indexes.
        fonts = new Font[6];
        fonts[0] = Font.getFont(0, 0, 8);
        fonts[1] = Font.getFont(0, 1, 8);
        fonts[2] = Font.getFont(0, 0, 0);
        fonts[3] = Font.getFont(0, 1, 0);
        fonts[4] = Font.getFont(0, 0, 16);
        fonts[5] = Font.getFont(0, 1, 16);
    }

    /** Loads the fonts and the font table; all text needs them before the first scene. */
    static void init() {
        loadFonts();
        DataReader reader = openResource(FontTable.RESOURCE_PATH);
        FontTable.load(reader);
        reader.close();
    }

    public static void initAudio() {
        GameHost.stopAll();
    }

    public static void sleep(int millis) {
        // Zero or less yields instead of sleeping, so updateFrame's sleep(0) still lets other
        // threads run.
        if (millis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    public static String getAppProperty(String key) {
        return PlatformMIDlet.instance.getAppProperty(key);
    }

    public static DataReader openResource(String path) {
        InputStream in = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        // A missing resource gives null, not an exception, so callers must check.
        if (in == null) {
            return null;
        }
        return new DataReader(new DataInputStream(in));
    }

    public static byte[] readRecord(int pos) {
        // readRecord(2) reads record 1 of the store "RMS2".
        return readRecordStore("RMS" + pos, 0);
    }

    public static void writeRecord(int id, byte[] data, int length) {
        try {
            writeRecordStore("RMS" + id, 0, data, length);
        } catch (Exception e) {
        }
    }

    private static byte[] readRecordStore(String name, int value) {
        RecordStore rs = null;

        byte[] record;
        try {
            // Passing false does not create the store; a missing one throws and the catch below
            // returns null.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < 1) {
                return null;
            }

            record = rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }

        return record;
    }

    /**
     * Like a failed read, a failed write (a full store, say) is dropped: the record stays as it
     * was, and the game goes on without it. The store is always closed.
     */
    private static void writeRecordStore(String name, int mode, byte[] value, int len) {
        RecordStore rs = null;
        try {
            // Passing true creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore(name, true);
            int size = rs.getNumRecords();
            if (size < 1) {
                int padding = 1 - size - 1;

                for (int i = 0; i < padding; ++i) {
                    rs.addRecord(value, 0, 1);
                }

                // In a newly created store the first record added gets id 1, the id
                // readRecordStore reads.
                rs.addRecord(value, 0, len);
            } else {
                // An existing record 1 is replaced by the first len bytes of value.
                rs.setRecord(1, value, 0, len);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    public static GameHost newStream(int id, byte[] data) {
        return new SoundPlayer(id, data);
    }

    public static Renderer getRenderer() {
        // Always the same Renderer instance, so drawing code such as Layout.drawPanel shares its
        // clip and color.
        return graphicsBuffer;
    }

    public static int getCanvasWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getCanvasHeight() {
        return GameCanvas.screenHeight;
    }

    public static GameImage loadImage(byte[] data, int offset, int length) {
        Image i = Image.createImage(data, offset, length);
        return new GameImage(i);
    }

    public static GameImage loadImage(String path) {
        InputStream inputStream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        // Null if the resource is missing or cannot be decoded.
        Image img = inputStream == null ? null : readImage(inputStream);
        return img == null ? null : new GameImage(img);
    }

    private static Image readImage(InputStream instream) {
        Image image = null;

        try {
            image = Image.createImage(instream);
            // Reached only after a successful decode, adding 50 ms per image.
            sleep(50);
        } catch (Exception e) {
        } finally {
            try {
                instream.close();
            } catch (Exception e) {
            }

        }

        return image;
    }

    public static GameImage createImage(int width, int height) {
        GameImage im = new GameImage(Image.createImage(width, height));
        // Image.createImage(width, height) gives a blank mutable image, and the flag records that
        // it can be drawn into.
        im.mutable = true;
        return im;
    }

    public static void repaint() {
        GameCanvas.repaintAndWait();
    }

    public static int getFontHeight(int font) {
        // font is an index from loadFonts, 0 to 5; before loadFonts runs the array is null and
        // this throws.
        return fonts[font].getHeight();
    }

    public static int stringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }
}
