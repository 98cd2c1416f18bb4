public abstract class GameHost {
    private static GameHost head;
    private GameHost next;

    public abstract void onEnter();

    public abstract void onUpdate();

    void tick() {
        onUpdate();
    }

    void onExit() {
        // default no-op
    }

    /**
     * New hosts go to the front, so runAll ticks the most recently pushed host first.
     */
    static void push(GameHost host) {
        host.next = head;
        head = host;
    }

    static void runAll() {
        for (GameHost host = head; host != null; host = host.next) {
            host.tick();
        }
    }
}
