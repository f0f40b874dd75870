package com.zenvitix.pcnxu.ui;

// PLACEHOLDER: replaced by the tools-windows work.
final class LogViewer {
    static void show(PCNXU frame, String file) {
    }

    static void setLogFile(String file) {
    }
}
