package com.zenvitix.pcnxu.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// PLACEHOLDER: replaced by the main-window work.
final class PttListener implements ChangeListener {
    PttListener(PCNXU frame) {
    }

    public void stateChanged(ChangeEvent event) {
    }
}
