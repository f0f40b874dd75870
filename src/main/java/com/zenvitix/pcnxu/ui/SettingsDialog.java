/*
 * Modal dialog that shows the current UDP timeout and, once closed, hands the result back through
 * getTimeout. OK, or Enter through the default button, runs accept: a parsable number is kept and
 * the dialog closes, while anything else reports an error and leaves the dialog open. Cancel only
 * disposes, so the starting value is returned. Being modal, the dialog blocks whoever shows it
 * until dispose.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog editing the UDP timeout in milliseconds.
 */
final class SettingsDialog extends JDialog {
	private final JTextField timeoutField;
	/**
	 * Holds the given value until accept parses the field successfully, so a failed parse never
	 * changes it.
	 */
	private int timeout;

	SettingsDialog(final PCNXU frame, final int timeout) {
		super(frame, "Settings", true);
		this.timeout = timeout;
		JPanel fieldPanel = new JPanel();
		fieldPanel.setBorder(new EmptyBorder(10, 5, 0, 5));
		fieldPanel.add(new JLabel("UDP Timeout (ms):"));
		timeoutField = new JTextField(Integer.toString(timeout), 8);
		fieldPanel.add(timeoutField);
		getContentPane().add(fieldPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> accept());
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * The timeout entered, or the one given when the dialog was cancelled.
	 */
	int getTimeout() {
		return timeout;
	}

	private void accept() {
		try {
			// There is no trim or range check, so " 50" fails, while 0 or a negative number is
			// accepted as it stands.
			timeout = Integer.parseInt(timeoutField.getText());
		}
		catch (NumberFormatException nfe) {
			// The dialog stays open for a corrected value
			JOptionPane.showMessageDialog(this, "The UDP timeout must be a number of milliseconds.",
				"PCNXU Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
	}
}
