package unnamed;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * An engine event. It travels on the AWT system event queue, which dispatches it to the
 * listeners of its source.
 */
public class CoreEvent extends AWTEvent implements ActiveEvent {
    private final int arg;

    /**
     * Events that carry nothing get an argument of 0.
     */
    public CoreEvent(final Object source, final int id) {
        this(source, id, 0);
    }

    public CoreEvent(final Object source, final int id, final int arg) {
        super(source, id);
        this.arg = arg;
    }

    /**
     * The event's argument: the percentage of the file sent for event 2111.
     */
    public final int getArg() {
        return arg;
    }

    /**
     * Because this event implements ActiveEvent, the event queue calls this method instead of
     * delivering it to a component. The source must be an EngineControl, or the cast throws.
     */
    @Override
    public final void dispatch() {
        ((EngineControl) getSource()).dispatchEvent(this);
    }
}
