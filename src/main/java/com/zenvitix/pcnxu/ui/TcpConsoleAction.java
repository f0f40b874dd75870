/*
 * Menu listener that passes its frame to the static PCNXU.showTcpConsole and holds nothing besides
 * it.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/TCP Console.
 */
final class TcpConsoleAction implements ActionListener {
	private final PCNXU frame;

	TcpConsoleAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		PCNXU.showTcpConsole(frame);
	}
}
