/*
 * Copies the item's check into frame.timeStamp, the field kept for saving, then passes the same
 * value to the static NetworkEngine.setTimestampLogs so the engine logs to match.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.NetworkEngine;

/**
 * Tools/Logging/Time Stamp Log; the choice is stored on exit.
 */
final class TimeStampAction implements ActionListener {
	private final PCNXU frame;

	TimeStampAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		frame.timeStamp = frame.timeStampItem.isSelected();
		NetworkEngine.setTimestampLogs(frame.timeStamp);
	}
}
