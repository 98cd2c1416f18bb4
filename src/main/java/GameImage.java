import javax.microedition.lcdui.Image;

/** An image the engine draws; {@link #mutable} is set when it can be drawn into. */
public final class GameImage {

    Image image;
    boolean mutable;

    /**
     * The constructor leaves mutable false.
     */
    GameImage(Image image) {
        this.image = image;
    }
}
