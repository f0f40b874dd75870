/*
 * On each click, reads the toggle's new selection and calls core.suspend when it is selected or
 * core.resume when it is cleared; nothing is kept here.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Mute toggle: stops playing received audio while selected.
 */
final class MuteAction implements ActionListener {
	private final PCNXU frame;

	MuteAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		if (frame.muteButton.isSelected()) {
			frame.core.suspend();
		}
		else {
			frame.core.resume();
		}
	}
}
