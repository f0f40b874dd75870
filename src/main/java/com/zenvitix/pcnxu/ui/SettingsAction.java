/*
 * Menu listener that opens the frame's showSettings, the same method the Mac application menu's
 * Settings item reaches.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/Settings: edits the UDP timeout.
 */
final class SettingsAction implements ActionListener {
	private final PCNXU frame;

	SettingsAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		frame.showSettings();
	}
}
