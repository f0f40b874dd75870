package com.zenvitix.pcnxu.ui;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * A modal dialog choosing the file the log is written to.
 */
final class LogFileDialog extends JDialog {
	private String fileName;

	LogFileDialog(final PCNXU frame, final String file) {
		super(frame, "Set Log File", true);
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		// The current log file is preselected, so approving without a change keeps it.
		chooser.setSelectedFile(new File(file));
		chooser.addActionListener(e -> {
			// Cancel also fires an action, so fileName stays null unless a file was approved; the
			// dialog closes either way.
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
				fileName = chooser.getSelectedFile().getPath();
			}
			dispose();
		});
		getContentPane().add(chooser);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * The chosen file name, or null when the dialog was cancelled.
	 */
	String getFileName() {
		return fileName;
	}
}
