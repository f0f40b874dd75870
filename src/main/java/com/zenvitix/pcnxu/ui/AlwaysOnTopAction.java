package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Window/Always On Top; the choice is stored on exit.
 */
final class AlwaysOnTopAction implements ActionListener {
	private final PCNXU frame;

	AlwaysOnTopAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		// The field keeps the choice for storing on exit, while the window applies it at once.
		frame.alwaysOnTop = frame.alwaysOnTopItem.isSelected();
		frame.setAlwaysOnTop(frame.alwaysOnTop);
	}
}
