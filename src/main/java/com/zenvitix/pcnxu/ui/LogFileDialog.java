package com.zenvitix.pcnxu.ui;

import javax.swing.JDialog;

// PLACEHOLDER: replaced by the tools-windows work.
final class LogFileDialog extends JDialog {
    LogFileDialog(PCNXU frame, String file) {
    }

    String getFileName() {
        return null;
    }
}
