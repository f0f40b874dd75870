package com.zenvitix.pcnxu.ui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import unnamed.NetworkEngine;

/**
 * A window with the packet counts and the uptime of the link, updated every second while open.
 */
final class StatisticsWindow {
	static void show(final PCNXU frame, final NetworkEngine core) {
		final JLabel sent = new JLabel();
		final JLabel received = new JLabel();
		final JLabel uptime = new JLabel();
		final ActionListener update = e -> {
			sent.setText("Packets sent: " + core.getUdpStatus());
			received.setText("Packets received: " + core.getTcpStatus());
			// Milliseconds become whole seconds; 3725000 ms shows as 1:02:05.
			final long seconds = core.getUptime() / 1000;
			// An uptime of -1 shows "none", and the seconds computed from it go unused.
			uptime.setText("Uptime: " + (core.getUptime() == -1 ? "none"
					: String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
		};
		// The labels are filled once now, so pack sizes the window around real text.
		update.actionPerformed(null);
		final Timer timer = new Timer(1000, update);
		timer.start();
		final JPanel panel = new JPanel(new GridLayout(3, 1, 0, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 60));
		panel.add(sent);
		panel.add(received);
		panel.add(uptime);
		final JDialog window = new JDialog(frame, "Statistics");
		window.getContentPane().add(panel);
		window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(final WindowEvent we) {
				// Without this stop the timer would keep updating the closed window every second.
				timer.stop();
			}
		});
		window.pack();
		// The right margin, packed around the first texts, is handed to the labels to grow into.
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		window.setLocationRelativeTo(frame);
		window.setVisible(true);
	}
}
