package com.zenvitix.pcnxu.ui;

import java.awt.event.WindowAdapter;

// PLACEHOLDER: replaced by the main-window work.
final class WindowCloseHandler extends WindowAdapter {
    WindowCloseHandler(PCNXU frame) {
    }
}
