package com.zenvitix.pcnxu.ui;

import javax.swing.JMenu;

// PLACEHOLDER: replaced by the profile-menu work.
final class ProfileMenu extends JMenu {
    ProfileMenu(PCNXU frame, String lastProfile) {
        super("Profile");
    }
}
