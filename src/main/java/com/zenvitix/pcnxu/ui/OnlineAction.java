package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Online toggle: takes the engine online or offline.
 */
final class OnlineAction implements ActionListener {
	private final PCNXU frame;

	OnlineAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		if (frame.onlineButton.isSelected()) {
			frame.core.goOnline();
			// Mode 0 enables its controls on the link event 2099; modes 1 and 2 have none.
			if (frame.getProfile().getConnMode() != 0) {
				PCNXU.refreshControls(frame, true);
			}
		}
		else {
			frame.core.goOffline();
			// Going offline disables the controls in every mode.
			PCNXU.refreshControls(frame, false);
		}
	}
}
