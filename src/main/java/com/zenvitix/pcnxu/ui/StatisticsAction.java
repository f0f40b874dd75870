package com.zenvitix.pcnxu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// PLACEHOLDER: replaced by the main-window work.
final class StatisticsAction implements ActionListener {
    StatisticsAction(PCNXU frame) {
    }

    public void actionPerformed(ActionEvent event) {
    }
}
