/*
 * Runs the engine's worker loop on its own named thread by handing the engine to
 * NetworkEngine.runWorker.
 */
package unnamed;

/**
 * The engine's worker thread.
 */
final class EngineWorker extends Thread {
    private final NetworkEngine engine;

    EngineWorker(final NetworkEngine engine, final String name) {
        super(name);
        this.engine = engine;
    }

    @Override
    public void run() {
        NetworkEngine.runWorker(engine);
    }
}
