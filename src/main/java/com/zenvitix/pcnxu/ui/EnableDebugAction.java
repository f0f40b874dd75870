/*
 * Copies the menu item's check into frame.enableDebug, the field kept for saving, then passes the
 * same value to the static NetworkEngine.setLogEnabled switch.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.NetworkEngine;

/**
 * Tools/Logging/Enable Debug; the choice is stored on exit.
 */
final class EnableDebugAction implements ActionListener {
	private final PCNXU frame;

	EnableDebugAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		frame.enableDebug = frame.enableDebugItem.isSelected();
		NetworkEngine.setLogEnabled(frame.enableDebug);
	}
}
