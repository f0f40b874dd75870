/*
 * Menu listener that passes its frame to the static PCNXU.selectLogFile, which does the choosing
 * and storing.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/Logging/Set Log File.
 */
final class SetLogFileAction implements ActionListener {
	private final PCNXU frame;

	SetLogFileAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		PCNXU.selectLogFile(frame);
	}
}
