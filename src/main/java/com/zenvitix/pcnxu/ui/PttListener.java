package com.zenvitix.pcnxu.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * PTT button: keys the transmitter while pressed, unkeys on release unless PTT Lock is held.
 */
final class PttListener implements ChangeListener {
	private final PCNXU frame;
	/**
	 * This is the press state last acted on, so events that do not change it are ignored.
	 */
	private boolean pressed;

	PttListener(final PCNXU frame) {
		this.frame = frame;
	}

	public void stateChanged(final ChangeEvent event) {
		// The model also reports rollover and arming; only press and release count.
		if (frame.pttButton.getModel().isPressed() == pressed) {
			return;
		}
		pressed = !pressed;
		if (pressed) {
			frame.core.throttle();
		}
		else if (!frame.pttLockButton.isSelected()) {
			frame.core.unthrottle();
		}
	}
}
