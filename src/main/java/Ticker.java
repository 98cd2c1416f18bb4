/** Music: the cue of the menu (0) or the game (1), played through {@link SoundPlayer}. */
public final class Ticker {

    /** Stops what plays, then plays cue "/m" + n when the sound option is on. */
    public static void start(int n) {
        // Stops the old cue even when sound is off, so turning the sound off silences it.
        reset();
        if (GameBase.getOption(2) != 0) {
            DataReader reader = Platform.openResource("/m" + n);
            byte type = reader.readByte();
            // A cue resource is a type byte, an int length, then that many bytes.
            byte[] data = new byte[reader.readInt()];
            reader.readFully(data);
            reader.close();
            Platform.newStream(type, data).play();
        }
    }

    /** Stops every player. */
    public static void reset() {
        GameHost.stopAll();
    }
}
