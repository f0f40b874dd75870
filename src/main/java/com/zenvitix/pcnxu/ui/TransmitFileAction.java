/*
 * Menu listener that passes its frame to the static PCNXU.showTransmitFile, which does the
 * choosing and sending.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/Transmit File.
 */
final class TransmitFileAction implements ActionListener {
	private final PCNXU frame;

	TransmitFileAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		PCNXU.showTransmitFile(frame);
	}
}
