/*
 * Builds a binary tree of listeners so that one reference stands for many; an event reaches the
 * first branch fully, then the second.
 */
package unnamed;

/**
 * Chains two listeners into one, in the manner of java.awt.AWTEventMulticaster.
 */
final class ListenerMulticaster implements EngineListener {
    private final EngineListener first, second;

    private ListenerMulticaster(final EngineListener first, final EngineListener second) {
        this.first = first;
        this.second = second;
    }

    /**
     * A null side gives back the other side, so a single listener is its own chain; adding one
     * listener twice makes it called twice.
     */
    static EngineListener add(final EngineListener chain, final EngineListener listener) {
        if (chain == null) {
            return listener;
        }
        if (listener == null) {
            return chain;
        }
        return new ListenerMulticaster(chain, listener);
    }

    /**
     * Drops every occurrence by reference and rebuilds the tree bottom-up in the same order; a
     * pair with one empty side collapses to the other.
     */
    static EngineListener remove(final EngineListener chain, final EngineListener listener) {
        if (chain == listener || chain == null) {
            return null;
        }
        if (!(chain instanceof ListenerMulticaster)) {
            return chain;
        }
        final ListenerMulticaster pair = (ListenerMulticaster) chain;
        return add(remove(pair.first, listener), remove(pair.second, listener));
    }

    @Override
    public void handleEvent(final CoreEvent event) {
        first.handleEvent(event);
        second.handleEvent(event);
    }
}
