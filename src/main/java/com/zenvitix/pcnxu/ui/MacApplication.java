package com.zenvitix.pcnxu.ui;

// PLACEHOLDER: replaced by the main-window work.
final class MacApplication {
    static void init(PCNXU frame) {
    }

    static void addAboutMenuItem() {
    }

    static void addPreferencesMenuItem() {
    }

    static void setEnabledAboutMenu(boolean enabled) {
    }

    static void setEnabledPreferencesMenu(boolean enabled) {
    }
}
