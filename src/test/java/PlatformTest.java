/*
 * Tests the platform layer through the running game set up by MidletTest. The areas covered are a
 * big-endian DataReader over in-memory bytes, font colour and width tables read by reflection,
 * frame loading into image slots, the sound cue switched by option 2, and record store round
 * trips. Platform state is static and shared between tests, so the sound test sets option 2 back
 * to 0 before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The platform layer under the running MIDlet: data files, fonts, sprite images, sound, records. */
public class PlatformTest extends MidletTest {

    /**
     * Wraps a byte array so each test can give DataReader exact bytes without a resource file.
     */
    static DataReader reader(byte[] data) {
        return new DataReader(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void dataReaderReadsBigEndianSignedAndUnsignedAndSkipsBlocks() {
        // Trace: ff reads as -1 signed and the next ff as 255 unsigned; fe 00 gives short 0xfe00;
        // skipBytes takes 0 2 as a count and passes 9 9; then 01 02 03 04 is the int; skipInt
        // passes 0 0 0 5 as plain bytes, since 7 is read next.
        DataReader r = reader(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 0, 0, 2, 9, 9, 1, 2, 3, 4,
                0, 0, 0, 5, 7});
        assertEquals(-1, r.readByte());
        assertEquals(255, r.readUnsignedByte());
        assertEquals((short) 0xfe00, r.readShort());
        r.skipBytes();
        assertEquals(0x01020304, r.readInt());
        r.skipInt();
        assertEquals(7, r.readByte());
        // Past the end a read gives 0 instead of an exception.
        assertEquals(0, r.readShort());
    }

    @Test
    public void fontTableGivesColoursSizesAndTextWidths() throws Exception {
        // fontColors and fontHandles are private statics, read by reflection through MidletTest's
        // get.
        int[] colours = (int[]) get(FontTable.class, "fontColors");
        int[] handles = (int[]) get(FontTable.class, "fontHandles");
        assertEquals(0xffffff, colours[0]);
        assertEquals(2, handles[0]);
        assertEquals(0, handles[1]);
        // Style 1 maps to handle 0, so its widths come from Platform.fonts[0] and its baseline is
        // that font's height minus 4.
        assertEquals(Platform.fonts[0].getHeight() - 4, FontTable.getBaseline(1));
        assertEquals(Platform.fonts[0].stringWidth("Play"), FontTable.stringWidth(1, "Play"));
        assertTrue(FontTable.stringWidth(0, "Play") > FontTable.stringWidth(0, "Pl"));
        // The '|' forces a line break, so "eight" stands alone on the last line, and each wrapped
        // line fits 60 pixels in style 1.
        String[] lines = Form.wrapText("one two three four five six seven|eight", 60, 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(FontTable.stringWidth(1, lines[i]) <= 60);
        }
        assertEquals("eight", lines[lines.length - 1]);
    }

    @Test
    public void loadFramesPutsPalettesAndFlippedCopiesInTheSlotsLevelDrawReads() throws Exception {
        // The bytes after the first five of /s1 are used as one PNG and written twice below.
        InputStream in = PlatformMIDlet.class.getResourceAsStream("/s1");
        in.skip(5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            png.write(b);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Flag 0x82 followed by two length-prefixed copies of the image, read as two palettes.
        out.writeByte(0x82);
        for (int k = 0; k < 2; k++) {
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        GameImage[] images = new GameImage[8];
        byte[] flags = new byte[8];
        Drawing.loadFrames(reader(file.toByteArray()), images, flags, 1, -1);
        assertEquals((byte) 0x82, flags[1]);
        // Palette k of a flipped image is at slot i + 2k; i + 2k + 1 holds its flipped copy.
        assertNotNull(images[1]);
        assertNull(images[2]);
        assertNotNull(images[3]);
        assertEquals(8, images[3].image.getWidth());
        // An image further into a buffer decodes from its offset.
        byte[] padded = new byte[png.size() + 3];
        System.arraycopy(png.toByteArray(), 0, padded, 3, png.size());
        assertEquals(8, Platform.loadImage(padded, 3, png.size()).image.getWidth());
        // reset clears the shared buffer so out writes a new file with flag 2.
        file.reset();
        // Without the 0x80 bit the two palettes land in adjacent slots 5 and 6, not at stride 2 as
        // with 0x82, where they went to 1 and 3.
        out.writeByte(2);
        for (int k = 0; k < 2; k++) {
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        Drawing.loadFrames(reader(file.toByteArray()), images, flags, 5, -1);
        assertNotNull(images[5]);
        assertNotNull(images[6]);
        // A missing optional image or file gives null, as the callers expect.
        assertNull(Platform.loadImage("/lp__en"));
        assertNull(Platform.openResource("/l9"));
    }

    @Test
    public void tickerPlaysTheCueOnlyWithSoundOnAndResetStopsIt() throws Exception {
        // With option 2 at 0, start leaves GameHost's head unchanged; with 1, a new SoundPlayer
        // becomes the head.
        GameBase.setOption(2, 0);
        Object before = get(GameHost.class, "head");
        Ticker.start(1);
        assertSame(before, get(GameHost.class, "head"));
        GameBase.setOption(2, 1);
        Ticker.start(1);
        Object player = get(GameHost.class, "head");
        assertNotSame(before, player);
        assertTrue(player instanceof SoundPlayer);
        // reset drops ready to 0 and releases the underlying player.
        Ticker.reset();
        assertEquals(0, get(player, "ready"));
        assertNull(get(player, "player"));
        // Switched back off so later tests run without sound.
        GameBase.setOption(2, 0);
        // A cue without bytes has no resource to load: play gives up instead of throwing.
        new SoundPlayer(0, null).play();
    }

    @Test
    public void recordsRoundTripThroughTheirStores() {
        // Record 7 reads as null before any write.
        assertNull(Platform.readRecord(7));
        // Only the first 3 bytes, as given by the length, are stored.
        Platform.writeRecord(7, new byte[] {1, 2, 3, 4}, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.readRecord(7));
        // A second, shorter write replaces the record rather than keeping the old bytes after it.
        Platform.writeRecord(7, new byte[] {9}, 1);
        assertArrayEquals(new byte[] {9}, Platform.readRecord(7));
    }
}
