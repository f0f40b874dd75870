/*
 * Menu listener that passes its frame to the static PCNXU.viewLog, which finds and shows the log.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/Logging/View Log.
 */
final class ViewLogAction implements ActionListener {
	private final PCNXU frame;

	ViewLogAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		PCNXU.viewLog(frame);
	}
}
