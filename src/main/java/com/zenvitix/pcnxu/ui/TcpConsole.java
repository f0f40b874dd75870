package com.zenvitix.pcnxu.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import unnamed.NetworkEngine;

/**
 * A console on the TCP link of a Normal (mode 0) connection: shows the text the remote unit
 * sends and sends each line typed.
 */
final class TcpConsole {
	static void show(final PCNXU frame, final NetworkEngine core) {
		// This is checked once at opening. Later the streams may be gone, and both handlers allow
		// for that.
		if (core.getInputStream() == null) {
			JOptionPane.showMessageDialog(frame, "There is no TCP link to the remote unit.  The console needs"
					+ " a Normal connection that is online.", "TCP Console", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final JTextArea text = new JTextArea(20, 70);
		text.setEditable(false);
		final JTextField input = new JTextField();
		input.addActionListener(e -> {
			final OutputStream out = core.getOutputStream();
			try {
				// A missing stream is reported like a failed write.
				if (out == null) {
					throw new IOException();
				}
				// Each line gets a newline and is sent in the platform's default charset.
				out.write((input.getText() + "\n").getBytes());
				out.flush();
				input.setText("");
			}
			catch (IOException ioe) {
				text.append("There is no TCP link.\n");
			}
		});
		// The engine's worker peeks at the same stream, and a read blocked in this thread would
		// hold the stream's lock and stall it, so only what is already there is read.
		final Timer timer = new Timer(100, e -> {
			// The stream is fetched on every tick, since the link may have dropped or been
			// replaced.
			final InputStream in = core.getInputStream();
			try {
				// available() bounds the read, so it returns without blocking: with 12 bytes
				// waiting, a 12-byte array is read. A failed poll is dropped, and the next tick
				// tries again.
				final int count = in == null ? 0 : in.available();
				if (count > 0) {
					final byte[] data = new byte[count];
					// Only the count actually read is shown, which may be fewer than available.
					text.append(new String(data, 0, in.read(data)));
					text.setCaretPosition(text.getDocument().getLength());
				}
			}
			catch (IOException ioe) {
			}
		});
		timer.start();
		final JDialog window = new JDialog(frame, "TCP Console");
		window.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		window.getContentPane().add(input, BorderLayout.SOUTH);
		window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(final WindowEvent we) {
				timer.stop();
			}
		});
		window.pack();
		window.setLocationRelativeTo(frame);
		window.setVisible(true);
	}
}
