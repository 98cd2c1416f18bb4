import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Sound cue player that replays a cue after it reaches its end. */
public final class SoundPlayer extends GameHost implements PlayerListener {

    /** MIME subtypes indexed by {@link #soundIndex}. */
    private static final String[] MIME_SUBTYPES = {
        "midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"
    };

    /** Encoding index into {@link #MIME_SUBTYPES}. */
    private int soundIndex;

    /** Embedded cue bytes, or {@code null} to load the cue as a resource. */
    private byte[] soundData;

    /** Wall-clock timestamp, in milliseconds, of the last end-of-media event. */
    private int lastEndTime;
    private Player player;

    /** 1 once playback has started; 0 after release or stop. */
    private int ready;

    public SoundPlayer(int type, byte[] data) {
        this.soundIndex = type;
        this.soundData = data;
        GameHost.register(this);
    }

    /** Starts the cue, making up to three attempts with 2 s waits between them. */
    public final void play() {

        // The 150 ms pause gives the audio device time to settle after a previous player was
        // released.
        Platform.sleep(150);

        int attempts = 0;
        while (true) {
            // A player kept from an earlier call only needs to be prefetched again; if that
            // throws, a new one is built from the cue bytes below.
            if (player != null) {
                try {
                    player.prefetch();
                } catch (Exception e) {
                    release();
                }
            }
            if (player == null) {
                // Each attempt opens a fresh stream because the one given to createPlayer is
                // closed in the finally block.
                InputStream in = null;
                try {
                    try {
                        in = this.soundData != null
                                ? new ByteArrayInputStream(this.soundData, 0, this.soundData.length)
                                : getClass().getResourceAsStream(null);
                        // The MIME type comes from soundIndex, so soundIndex must lie within 0..5.
                        player = Manager.createPlayer(in, "audio/" + MIME_SUBTYPES[this.soundIndex]);
                        player.addPlayerListener(this);
                        player.realize();
                        player.prefetch();
                        player.setLoopCount(1);
                    } catch (Exception e) {
                        // A half-built player is closed so the next attempt and release() never
                        // see it.
                        if (player != null) {
                            try { player.close(); } catch (Exception ig) {}
                            player = null;
                        }
                    }
                } finally {
                    try { in.close(); } catch (Exception ig) {}
                }
            }

            // Creation failure gives up at once; only a failed start() is retried.
            if (player == null) {
                return;
            }
            boolean failed = false;
            try {
                player.start();
            } catch (Exception e) {
                failed = true;
            }
            if (failed) {
                attempts++;
                release();
                Platform.sleep(2000);
            }
            // A start that succeeds leaves the loop with ready set to 1; after the third failed
            // start the method returns with ready still 0.
            if (!failed || attempts >= 3) {
                if (failed) {
                    return;
                }
                Platform.sleep(150);
                this.ready = 1;
                return;
            }
        }
    }

    /** Stops and deallocates the native player. */
    public final void release() {
        ready = 0;
        if (player == null) {
            return;
        }
        try { player.stop(); } catch (Exception e) {}
        try { player.deallocate(); } catch (Exception e) {}
        try { player.close(); } catch (Exception e) {}
        player = null;
        Platform.sleep(150);
    }

    /** Stops playback, releases the player and clears {@link #ready}. */
    public final void stop() {

        ready = 0;
        if (player == null) {
            return;
        }

        try { player.stop(); } catch (Exception e) {}
        try { player.deallocate(); } catch (Exception e) {}
        try { player.close(); } catch (Exception e) {}
        player = null;
        Platform.sleep(150);
    }

    // PlayerListener
    public final void playerUpdate(Player player, String event, Object data) {
        // The event constants are compared by reference, matching the shared string constants the
        // platform passes in.
        if (event == "endOfMedia") {
            // The cast keeps only the low 32 bits of the time; replayIfDue subtracts values cast
            // the same way, so the difference stays small.
            this.lastEndTime = (int) System.currentTimeMillis();
            // Handing this sound to the canvas lets the main loop call replayIfDue on it.
            GameCanvas.endedSound = this;
        }
        if (event == "deviceAvailable") {
            GameCanvas.paused = false;
        } else if (event == "deviceUnavailable") {
            GameCanvas.paused = true;
        }
    }

    /** Once 500 ms have passed since end of media, restarts the cue if it was playing. */
    public final void replayIfDue() {

        int elapsed;
        // Clamping to zero means a negative difference waits like a fresh end; for example, an end
        // at 10,000 and a current time of 10,300 give 300, so the method returns without
        // replaying.
        if ((elapsed = Math.max(0, (int) System.currentTimeMillis() - this.lastEndTime)) < 500) {
            return;
        }
        // Cleared before play() so the loop does not try the same sound again until the next end
        // of media.
        GameCanvas.endedSound = null;
        if (ready == 1) {
            play();
        }
    }
}
