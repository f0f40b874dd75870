/*
 * Menu listener that passes its frame to the static PCNXU.showStatistics, which does all the work.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tools/Statistics.
 */
final class StatisticsAction implements ActionListener {
	private final PCNXU frame;

	StatisticsAction(final PCNXU frame) {
		this.frame = frame;
	}

	public void actionPerformed(final ActionEvent event) {
		PCNXU.showStatistics(frame);
	}
}
