package com.zenvitix.pcnxu.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window showing the text of the log file, read again each time it is shown.
 */
final class LogViewer {
	private static JDialog window;
	private static JTextArea text;
	private static String logFile;

	static void show(final PCNXU frame, final String file) {
		logFile = file;
		// There is only one viewer. It is built on first use, and later calls only reload it and
		// bring it to the front.
		if (window == null) {
			text = new JTextArea(25, 80);
			text.setEditable(false);
			window = new JDialog(frame, "Log Viewer");
			window.getContentPane().add(new JScrollPane(text));
			window.pack();
			window.setLocationRelativeTo(frame);
		}
		load();
		window.setVisible(true);
		window.toFront();
	}

	/**
	 * The viewer, if it is open, shows the given file from now on.
	 */
	static void setLogFile(final String file) {
		logFile = file;
		// A hidden viewer is left alone, because show reads the file again anyway.
		if (window != null && window.isVisible()) {
			load();
		}
	}

	private static void load() {
		window.setTitle("Log Viewer - " + logFile);
		try {
			text.setText(new String(Files.readAllBytes(Paths.get(logFile))));
		}
		catch (IOException ioe) {
			// A missing or unreadable file shows this note in place of its text.
			text.setText("Unable to read " + logFile);
		}
	}
}
