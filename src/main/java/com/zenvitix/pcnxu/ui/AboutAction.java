/*
 * Menu listener that hands each About click to the frame's showAbout and keeps no state of its
 * own.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Help/About.
 */
final class AboutAction implements ActionListener {
	private final PCNXU frame;

	AboutAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		frame.showAbout();
	}
}
