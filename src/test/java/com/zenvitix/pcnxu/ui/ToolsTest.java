/*
 * Tests the statistics window, the TCP console and file sending against a real NetworkEngine. Each
 * test starts with no windows and a fresh engine whose events go to a queue. online brings the
 * engine up against a RemoteUnit, and await takes events until a given id. find polls the showing
 * windows from the event thread until components of a type appear.
 */
package com.zenvitix.pcnxu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.RemoteUnit;
import unnamed.ConnectionProfile;
import unnamed.CoreEvent;
import unnamed.CoreException;
import unnamed.NetworkEngine;

@Timeout(30)
class ToolsTest {
	/**
	 * Holds events in arrival order; await removes them, so events it skips are gone for later
	 * waits.
	 */
	final BlockingQueue<CoreEvent> events = new LinkedBlockingQueue<>();
	NetworkEngine core;
	RemoteUnit unit;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		// Windows left by an earlier test would otherwise be picked up by find.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		core = new NetworkEngine();
		core.addListener(events::add);
	}

	@AfterEach
	void stop() throws Exception {
		core.stop();
		if (unit != null) {
			unit.close();
		}
	}

	/** Puts the engine online in mode 0, full duplex, against the remote-unit stand-in. */
	void online() throws Exception {
		final ConnectionProfile profile = new ConnectionProfile();
		profile.setName("Test");
		// Both sockets only supply free port numbers and are closed before use, so RemoteUnit can
		// then bind the TCP one.
		try (ServerSocket remote = new ServerSocket(0); DatagramSocket audio = new DatagramSocket()) {
			profile.setRemotePort(remote.getLocalPort());
			profile.setAudioPort(audio.getLocalPort());
		}
		unit = new RemoteUnit(profile.getRemotePort());
		profile.setRemoteAddress(InetAddress.getLoopbackAddress().getAddress());
		profile.setFullDuplex(true);
		core.setProfile(profile);
		core.goOnline();
		await(2099);
	}

	/** Waits for event id and gives its argument. */
	int await(final int id) throws InterruptedException {
		CoreEvent event;
		// Blocks on take; the class-wide 30 s timeout turns a missing event into a failure instead
		// of a hang.
		while ((event = events.take()).getID() != id) {
		}
		return event.getArg();
	}

	/** The showing components of the type, waiting until there is one. */
	static <T> List<T> find(final Class<T> type) throws Exception {
		final List<T> found = new ArrayList<>();
		// Each pass sleeps 50 ms and then gathers on the event thread, so components are read
		// while Swing is not changing them.
		while (found.isEmpty()) {
			Thread.sleep(50);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing()) {
						collect(w, type, found);
					}
				}
			});
		}
		return found;
	}

	/**
	 * Pre-order: a matching container comes before its children, so get(0) is the first match in
	 * that order.
	 */
	static <T> void collect(final Component c, final Class<T> type, final List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	@Test
	void statisticsFollowTheLink() throws Exception {
		EventQueue.invokeAndWait(() -> StatisticsWindow.show(null, core));
		// Reads the statistics window's third label before any link exists.
		assertEquals("Uptime: none", find(JLabel.class).get(2).getText());
		online();
		core.throttle();
		String text = "";
		// The three labels joined by commas must show at least one packet sent, at least ten
		// received and an uptime of 1 to 9 seconds; any other showing label would break the match.
		while (!text.matches("Packets sent: [1-9]\\d*,Packets received: [1-9]\\d+,Uptime: 0:00:0[1-9]")) {
			Thread.sleep(100);
			text = "";
			for (JLabel label : find(JLabel.class)) {
				text += (text.isEmpty() ? "" : ",") + label.getText();
			}
		}
		for (JLabel label : find(JLabel.class)) {
			// Once the window is laid out, no label may be narrower than its text needs.
			assertTrue(label.getWidth() >= label.getPreferredSize().width, label.getText() + " is cut");
		}
	}

	@Test
	void consoleEchoesTypedLine() throws Exception {
		online();
		EventQueue.invokeAndWait(() -> TcpConsole.show(null, core));
		final JTextField input = find(JTextField.class).get(0);
		EventQueue.invokeAndWait(() -> {
			input.setText("status 1");
			// postActionEvent fires the field's action listeners, as Enter would.
			input.postActionEvent();
		});
		final JTextArea text = find(JTextArea.class).get(0);
		// RemoteUnit sends the bytes back; the area must end up holding exactly the line and one
		// newline.
		while (!text.getText().equals("status 1\n")) {
			Thread.sleep(50);
		}
	}

	@Test
	void consoleWithoutLinkSaysSo() throws Exception {
		// invokeLater, because without a link show waits on a modal message.
		EventQueue.invokeLater(() -> TcpConsole.show(null, core));
		final JOptionPane message = find(JOptionPane.class).get(0);
		assertTrue(message.getMessage().toString().startsWith("There is no TCP link"));
		EventQueue.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	void fileIsSentToTheEnd() throws Exception {
		online();
		core.throttle();
		await(2107);
		// An 8 kHz file gives its length; one converted from another rate does not.
		for (int rate : new int[] {8000, 22050}) {
			final File wav = dir.resolve(rate + ".wav").toFile();
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[rate * 2]),
					new AudioFormat(rate, 16, 1, true, false), rate), AudioFileFormat.Type.WAVE, wav);
			core.sendFile(wav);
			// Each file counts as sent once a 2111 event carries 100.
			while (await(2111) != 100) {
			}
		}
	}

	@Test
	void transmitWhileOfflineShowsNotConnected() throws Exception {
		EventQueue.invokeLater(() -> new TransmitFileDialog(null, core));
		final JFileChooser chooser = find(JFileChooser.class).get(0);
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(dir.resolve("t.wav").toFile());
			chooser.approveSelection();
		});
		final JOptionPane message = find(JOptionPane.class).get(0);
		// The message shown must equal that of CoreException 212.
		assertEquals(new CoreException(212).getMessage(), message.getMessage());
		EventQueue.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}
}
