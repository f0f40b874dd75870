package com.zenvitix.pcnxu.ui;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Builds and shows the main window; run on the event thread.
 */
final class WindowSetup implements Runnable {
	private final PCNXU frame;

	WindowSetup(final PCNXU frame) {
		this.frame = frame;
	}

	public void run() {
		frame.activeIcon = new ImageIcon(WindowSetup.class.getResource("active.png"));
		frame.linkOkIcon = new ImageIcon(WindowSetup.class.getResource("link.png"));
		frame.offIcon = new ImageIcon(WindowSetup.class.getResource("off.png"));
		frame.txOnIcon = new ImageIcon(WindowSetup.class.getResource("tx.png"));
		// There is no separate icon: transmit off looks the same as offline.
		frame.txOffIcon = frame.offIcon;
		frame.setIconImage(frame.activeIcon.getImage());
		frame.setTitle(frame.appName + " - " + frame.getProfile().getName());
		// Controls and menus come before pack, so the window is sized around them.
		PCNXU.buildControls(frame);
		PCNXU.buildMenuBar(frame);
		// Closing goes through WindowCloseHandler only
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setAlwaysOnTop(frame.alwaysOnTop);
		frame.pack();
		// The position is set after pack, so the stored position is what takes effect.
		frame.setLocation(frame.windowX, frame.windowY);
		frame.setVisible(true);
		if (frame.autoConnect) {
			// As pressing Online does; a disabled button (profile "Default") ignores it
			frame.onlineButton.doClick();
		}
	}
}
