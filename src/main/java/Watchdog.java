final class Watchdog extends Thread {

    private final GameCanvas canvas;

    Watchdog(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Restarts the canvas when no frame has been seen for more than 1.5 seconds.
    public final void run() {
        // Starts the clock fresh so the first check does not fire at once.
        GameCanvas.setFrameTime(System.currentTimeMillis());

        // A do-while, so one check runs even when the state is already 1; the loop ends only once
        // getState() returns 1.
        do {
            if (!GameCanvas.isSuspended() && System.currentTimeMillis() - GameCanvas.getFrameTime() > 1500L) {
                // The check is skipped while suspended, so a paused game is not restarted.
                canvas.hideNotify();
                canvas.showNotify();
            }

            // The time is reset on every pass, so a restart happens only after one pass stalls
            // past 1.5 s.
            GameCanvas.setFrameTime(System.currentTimeMillis());
            Platform.sleep(500);
        } while (GameCanvas.getState() != 1);
    }
}
