package com.zenvitix.pcnxu.ui;

import java.awt.Desktop;

/**
 * The Mac application menu's About, Settings and Quit items, through java.awt.Desktop; used on a
 * Mac only. Without a handler the About item shows the system's box and Settings is disabled.
 */
final class MacApplication {
	private static PCNXU frame;

	/**
	 * This must run before any handler is set, since every handler calls into the stored frame.
	 */
	static void init(final PCNXU app) {
		frame = app;
		// Quit from the application menu stores and stops as File > Exit does
		Desktop.getDesktop().setQuitHandler((e, response) -> frame.shutdown());
	}

	static void addAboutMenuItem() {
		setEnabledAboutMenu(true);
	}

	static void addPreferencesMenuItem() {
		setEnabledPreferencesMenu(true);
	}

	static void setEnabledAboutMenu(final boolean enabled) {
		// A null handler gives the About item back to the system's own box.
		Desktop.getDesktop().setAboutHandler(enabled ? e -> frame.showAbout() : null);
	}

	static void setEnabledPreferencesMenu(final boolean enabled) {
		// A null handler disables the Settings item.
		Desktop.getDesktop().setPreferencesHandler(enabled ? e -> frame.showSettings() : null);
	}
}
