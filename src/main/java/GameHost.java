public abstract class GameHost {
    private static GameHost head;
    private GameHost next;

    public abstract void play();

    public abstract void stop();

    void tick() {
        stop();
    }

    void onExit() {
        // default no-op
    }

    /**
     * New hosts go to the front, so stopAll stops the most recently registered host first.
     */
    static void register(GameHost host) {
        host.next = head;
        head = host;
    }

    static void stopAll() {
        for (GameHost host = head; host != null; host = host.next) {
            host.tick();
        }
    }
}
