package com.zenvitix.pcnxu.ui;

// PLACEHOLDER: replaced by the main-window work.
final class WindowSetup implements Runnable {
    WindowSetup(PCNXU frame) {
    }

    public void run() {
    }
}
