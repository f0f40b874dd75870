package unnamed;

/**
 * A source of engine events: keeps its listeners and hands each of its events to them.
 */
public interface EngineControl {
    void addListener(EngineListener listener);

    void removeListener(EngineListener listener);

    /**
     * CoreEvent.dispatch calls this on the thread that runs the event queue.
     */
    void dispatchEvent(CoreEvent event);
}
