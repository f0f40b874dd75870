package com.zenvitix.pcnxu.ui;

import unnamed.NetworkEngine;

// PLACEHOLDER: replaced by the tools-windows work.
final class TransmitFileDialog {
    TransmitFileDialog(PCNXU frame, NetworkEngine core) {
    }
}
