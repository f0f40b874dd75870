package com.zenvitix.pcnxu.ui;

import javax.swing.JDialog;

// PLACEHOLDER: replaced by the main-window work.
final class SettingsDialog extends JDialog {
    SettingsDialog(PCNXU frame, int timeout) {
    }

    int getTimeout() {
        return 0;
    }
}
