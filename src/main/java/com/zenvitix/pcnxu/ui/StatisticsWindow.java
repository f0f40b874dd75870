package com.zenvitix.pcnxu.ui;

import unnamed.NetworkEngine;

// PLACEHOLDER: replaced by the tools-windows work.
final class StatisticsWindow {
    static void show(PCNXU frame, NetworkEngine core) {
    }
}
