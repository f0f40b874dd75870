package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// PLACEHOLDER: replaced by the main-window work.
final class TimeStampAction implements ActionListener {
    TimeStampAction(PCNXU frame) {
    }

    public void actionPerformed(ActionEvent event) {
    }
}
