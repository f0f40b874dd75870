package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * PTT Lock toggle: keeps the transmitter keyed while selected.
 */
final class PttLockAction implements ActionListener {
	private final PCNXU frame;

	PttLockAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		if (frame.pttLockButton.isSelected()) {
			frame.core.throttle();
		}
		else {
			// Clearing the lock unkeys even while the PTT button is still held.
			frame.core.unthrottle();
		}
	}
}
