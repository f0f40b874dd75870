package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * File/Exit: saves the settings and ends the program.
 */
final class ExitAction implements ActionListener {
	private final PCNXU frame;

	ExitAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		// This is the same path as closing the window and the Mac Quit item.
		frame.shutdown();
	}
}
