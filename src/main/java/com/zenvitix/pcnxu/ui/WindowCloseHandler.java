package com.zenvitix.pcnxu.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shuts the program down when the window is closed.
 */
final class WindowCloseHandler extends WindowAdapter {
	private final PCNXU frame;

	WindowCloseHandler(final PCNXU frame) {
		this.frame = frame;
	}

	public void windowClosing(final WindowEvent event) {
		// This runs for the close box, because WindowSetup sets DO_NOTHING_ON_CLOSE.
		frame.shutdown();
	}
}
