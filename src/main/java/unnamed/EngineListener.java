/*
 * Declares the callback that receives each engine event dispatched to it.
 */
package unnamed;

import java.util.EventListener;

/**
 * Receives engine events.
 */
public interface EngineListener extends EventListener {
    void handleEvent(CoreEvent event);
}
