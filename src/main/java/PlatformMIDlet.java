import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it creates the canvas, whose own thread runs the game. */
public class PlatformMIDlet extends MIDlet {

    /**
     * Set on the first startApp; a non-null value means the game is already running.
     */
    static PlatformMIDlet instance;
    static Display display;

    protected void startApp() {
        // The phone calls startApp again after a pause or a window restore; the game starts once,
        // later calls show the canvas again.
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            new GameCanvas().start();
        } else {
            GameCanvas.instance.showNotify();
        }
    }

    /** The phone hides the MIDlet (a minimized window): the canvas's hide path pauses the game. */
    protected void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    /**
     * Nothing is saved here on exit.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
