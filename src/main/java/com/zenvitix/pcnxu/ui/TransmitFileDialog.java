package com.zenvitix.pcnxu.ui;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import unnamed.CoreEvent;
import unnamed.CoreException;
import unnamed.EngineListener;
import unnamed.NetworkEngine;

/**
 * Lets the user pick an audio file and transmits it, keying the transmitter for the file's
 * length and showing its progress.
 */
final class TransmitFileDialog extends JDialog implements EngineListener {
	private final PCNXU frame;
	private final NetworkEngine core;
	private final JProgressBar progress = new JProgressBar(0, 100);

	TransmitFileDialog(final PCNXU frame, final NetworkEngine core) {
		super(frame, "Transmit File");
		this.frame = frame;
		this.core = core;
		final JFileChooser chooser = new JFileChooser();
		// Cancelling the chooser returns before sending, listening or keying, and the dialog is
		// never shown.
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = chooser.getSelectedFile();
		// The file is handed over before keying, so a refused file leaves nothing keyed. Both
		// calls only set what the link workers act on at their next pass.
		try {
			core.sendFile(file);
		}
		catch (CoreException ce) {
			JOptionPane.showMessageDialog(frame, ce.getMessage(), "PCNXU Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		core.addListener(this);
		core.throttle();
		progress.setStringPainted(true);
		final JLabel label = new JLabel("Transmitting " + file.getName());
		label.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(progress, BorderLayout.CENTER);
		// Closing the window leaves the listener registered, so the unkey still follows at 100.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	/**
	 * Shows the file progress of event 2111; once the whole file is read, the transmitter is
	 * unkeyed unless PTT Lock holds it.
	 */
	public void handleEvent(final CoreEvent ce) {
		if (ce.getID() == 2111) {
			// The argument is a percentage, which matches the bar's 0 to 100 range.
			progress.setValue(ce.getArg());
			if (ce.getArg() == 100) {
				// The listener is removed once done, so later events do not reach this dialog.
				core.removeListener(this);
				if (!frame.pttLockButton.isSelected()) {
					core.unthrottle();
				}
			}
		}
	}
}
