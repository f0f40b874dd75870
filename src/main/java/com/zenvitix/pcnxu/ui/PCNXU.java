/*
 * Runs a Swing desktop front-end around a NetworkEngine. The constructor loads saved preferences
 * and parses command-line options into a profile choice. It then checks the Java version,
 * redirects standard output and error into a log file, and takes a single-instance lock through a
 * crumb file and a bound UDP socket. After that it creates the engine, queues window construction
 * on the event thread and keeps the launching thread in an icon-polling loop. The engine reports
 * link and audio activity through handleEvent, which switches indicator icons and calls
 * updateControls to enable or disable buttons. shutdown stops the engine, writes the preferences
 * back under the same keys and exits.
 */
package com.zenvitix.pcnxu.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import unnamed.ConnectionProfile;
import unnamed.CoreEvent;
import unnamed.CoreException;
import unnamed.EngineListener;
import unnamed.NetworkEngine;

/**
 * GUI front-end for PCNXU.
 *
 */
public class PCNXU extends JFrame implements EngineListener {

    /**
     * Minimum Java version as major, minor and micro parts, compared element by element in
     * checkJavaVersion; the error text there spells the same value out separately.
     */
    private static final int[] minJavaVersion = {1, 5, 0};

    // Swing components
	JLabel linkLabel;
	JLabel rxLabel, txLabel;

    JToggleButton onlineButton;
    JButton pttButton;
    JToggleButton pttLockButton, muteButton;

	JMenuItem exitItem, viewLogItem, setLogFileItem;
    JCheckBoxMenuItem timeStampItem, enableDebugItem;
	JMenuItem statisticsItem;
    JMenuItem transmitFileItem, settingsItem, tcpConsoleItem;
    JCheckBoxMenuItem alwaysOnTopItem;
	JMenuItem aboutItem;

	/**
	 * linkOkIcon also serves as the lit receive indicator in handleEvent, while txOnIcon and
	 * txOffIcon are used only for the transmit label.
	 */
	ImageIcon activeIcon, linkOkIcon, offIcon, txOnIcon, txOffIcon;

    /**
     * Created only after the instance lock is taken; handleEvent, updateControls, setProfile and
     * shutdown all dereference it.
     */
    NetworkEngine core;

    /**
     * Cleared only by shutdown, which ends the polling loop that the launching thread stays in.
     */
    private boolean running = true;
	/**
	 * Deadlines in currentTimeMillis for turning the Tx and Rx icons off; -1 means none is
	 * pending.
	 */
	private long txIconTimeout;
	private long rxIconTimeout;
    /**
     * Window position, last profile name, log file, logging flags, timeout and always-on-top state
     * are loaded from preferences in the constructor and written back by shutdown, so the keys
     * must match in both places.
     */
    int windowX, windowY;
    String lastProfile;
    String logFileName;
    boolean timeStamp, enableDebug;
    private int udpTimeout;
    boolean alwaysOnTop;

	private FileOutputStream logStream = null;
	/**
	 * Original console streams, captured once by ensureStreams before the first redirection.
	 */
	private PrintStream stdOut = null, stdErr = null;

	/**
	 * Stays bound for the life of the process, so a second instance that reads this port from
	 * crumbFile fails to bind it.
	 */
	private DatagramSocket crumbSocket = null;
	private File crumbFile = null;
    boolean isMac;

    String appName;

	/**
	 * Set by -a and -s; suppressPopups silences only dialogs that have no parent component, as
	 * showError shows.
	 */
	boolean autoConnect = false;
	private boolean suppressPopups = false;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The constructor does not return during normal running: it ends in pollIcons, which loops
        // until shutdown calls System.exit.
        new PCNXU(args);
    }

    private PCNXU(String[] args) {

		// Set the Look and Feel
		try {
			// Look-and-feel failures are ignored, leaving the default Swing look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }

        // Load settings
        Preferences prefs = Preferences.userRoot().node("/com/zenvitix/pcnxu");
        // Defaults apply when the node has no stored keys; shutdown writes the same node and keys.
        windowX = prefs.getInt("x", 25);
        windowY = prefs.getInt("y", 25);
        lastProfile = prefs.get("lastProfile", "Default");
        logFileName = prefs.get("logFileName", System.getProperty("user.home") + File.separator + "pcnxu.log");
        enableDebug = prefs.getBoolean("enableDebug", false);
        timeStamp = prefs.getBoolean("timeStamp", false);
        udpTimeout = prefs.getInt("udpTimeout", 20000);
        alwaysOnTop = prefs.getBoolean("alwaysOnTop", false);

        // Process command line arguments
		boolean setProfile = false, setConnection = false;
		String newProfileName = null, newConnection = null;
		InetAddress newIP = null;
		ConnectionProfile profile = null;
		// Options are scanned left to right, and -p and -c consume the following argument by
		// advancing i. A following argument that begins with '-' counts as missing, so a profile
		// name starting with a dash cannot be given. -h exits with code 0 before any later
		// argument is checked.
		for(int i = 0; i < args.length; i++) {
			if (args[i].equals("-h")) {
				showUsage();
				System.exit(0);
			}
			else if (args[i].equals("-a")) {
				autoConnect = true;
			}
			else if (args[i].equals("-s")) {
				suppressPopups = true;
			}
			else if (args[i].equals("-p")) {
				setProfile = true;
				if (i + 1 >= args.length || args[i+1].startsWith("-")) {
					// missing required parameter
					showUsage();
					System.exit(101);
				}
				newProfileName = args[++i];
			}
			else if (args[i].equals("-c")) {
				setConnection = true;
				if (i + 1 >= args.length || args[i+1].startsWith("-")) {
					// missing required parameter
					showUsage();
					System.exit(101);
				}
				newConnection = args[++i];
			}
			else {
				// Any unrecognised argument, including a stray value, stops startup with exit code
				// 101.
				showError(null, "Unknown option: " + args[i]);
				System.exit(101);
			}
		}

		// Both flags are collected before this check, so their order on the command line does not
		// matter.
		if (setProfile && setConnection) {
			showError(null, "Cannot specify -c and -p at the same time.");
			System.exit(101);
		}

		// The result of loadProfile is not kept. A CoreException from it ends startup with exit
		// code 102, and the name reaches the profile menu through lastProfile.
		if (setProfile) {
			// Set last profile to entered profile name
			lastProfile = newProfileName;
			try {
				ConnectionProfile.loadProfile(newProfileName);
			}
			catch (CoreException ce) {
				showError(null, ce.getMessage());
				System.exit(102);
			}
		}
		else if (setConnection) {
			// Create a new profile in memory using the given settings
			profile = new ConnectionProfile();
			// The argument is split on ':'. For example "0:5000:host:5001:1:1" gives six tokens:
			// mode 0, audio port 5000, remote host, remote port 5001, vocoder 1 and full duplex.
			// Multicast mode 2 omits the audio port, so "2:host:5001:5:0" has five tokens.
			int mode = 0, port = 0, remotePort = 0;

			StringTokenizer st = new StringTokenizer(newConnection, ":");
			int tokens = st.countTokens();
			// A coarse count check comes first; the exact count is checked against the mode below.
			if (tokens < 5 || tokens > 6) {
				showError(null, "Settings have invalid number of tokens.");
				System.exit(101);
			}

			// Token 1 is always the mode
			String token = st.nextToken();
			boolean valid = true;
			try {
				mode = Integer.parseInt(token);
			}
			catch (NumberFormatException nfe) {
				valid = false;
			}
			// valid covers the case where parsing failed and mode kept its initial 0, which would
			// otherwise pass the range check.
			if (!valid || (mode < 0 || mode > 2)) {
				showError(null, "Invalid connection type specified.");
				System.exit(101);
			}
			if (mode < 2 && tokens != 6) {
				showError(null, "Settings must contain six(6) tokens for non-multicast mode.");
				System.exit(101);
			}
			else if (mode == 2 && tokens != 5) {
				showError(null, "Settings must contain five(5) tokens for multicast mode.");
				System.exit(101);
			}
			profile.setConnMode(mode);

			// Only modes 0 and 1 carry the audio port token; in mode 2 the next token is already
			// the host.
			if (mode != 2) {
				// Get port
				token = st.nextToken();
				valid = true;
				try {
					port = Integer.parseInt(token);
				}
				catch (NumberFormatException nfe) {
					valid = false;
				}
				// Ports from 0 through 0xFFFF (65535) are accepted, zero included.
				if (!valid || (port < 0 || port > 0xFFFF)){
					showError(null, "Invalid audio port specified.");
					System.exit(101);
				}
				profile.setAudioPort(port);
			}

			// Get IP address
			token = st.nextToken();
			valid = true;
			try {
				// getByName accepts a host name or an address literal; a name is resolved here,
				// and only the raw address bytes are stored in the profile.
				newIP = InetAddress.getByName(token);
			}
			catch (UnknownHostException uhe) {
				valid = false;
			}
			if (!valid) {
				showError(null, "Invalid or unresolvable remote host specified.");
				System.exit(101);
			}
			// newIP is non-null here because a lookup failure exits above.
			profile.setRemoteAddress(newIP.getAddress());

			// Get remote port
			token = st.nextToken();
			valid = true;
			try {
				remotePort = Integer.parseInt(token);
			}
			catch (NumberFormatException nfe) {
				valid = false;
			}
			if (!valid || (remotePort < 0 || remotePort > 0xFFFF)) {
				showError(null, "Invalid remote port specified.");
				System.exit(101);
			}
			profile.setRemotePort(remotePort);

			// Get vocoder
			token = st.nextToken();
			// The port variable is reused to hold the vocoder number, which must be 1 to 5.
			valid = true;
			try {
				port = Integer.parseInt(token);
			}
			catch (NumberFormatException nfe) {
				valid = false;
			}
			if (!valid || (port < 1 || port > 5)) {
				showError(null, "Invalid vocoder specified.");
				System.exit(101);
			}
			profile.setVocoder(port);

			// Get duplex type
			token = st.nextToken();
			valid = true;
			try {
				port = Integer.parseInt(token);
			}
			catch (NumberFormatException nfe) {
				valid = false;
			}
			// Only 0 (half duplex) or 1 (full duplex) is accepted.
			if (!valid || (port < 0 || port > 1)) {
				showError(null, "Invalid duplex type specified.");
				System.exit(101);
			}
			if (port == 0) {
				profile.setFullDuplex(false);
			}
			else {
				profile.setFullDuplex(true);
			}
			// Named after the argument, as "Default" can never go online; the profile menu keeps it
			profile.setName(newConnection);
			lastProfile = profile.getName();
		}

		// Runs after argument parsing, so bad options are reported before the version. It also
		// sets isMac and appName, which titles and menus use later.
		if (!checkJavaVersion()) {
			System.exit(103);
		}

		// ensureStreams must precede redirectOutput so the console streams are captured before
		// System.out and System.err are replaced. If the file cannot be opened, output stays on
		// the console and startup continues.
		try {
			openLogFile(logFileName);
			ensureStreams();
			redirectOutput();
		}
		catch (FileNotFoundException fnfe) {
			showErrors(null, new String[] {
				"The log file cannot be opened or created. Please check the log",
				"file settings under the Tools/Logging menu."
			});
		}

		// Enable internal logging
		NetworkEngine.enableTrace(true);
		NetworkEngine.setLogEnabled(enableDebug);

		// Mutual exclusion on port
		if (!acquireCrumbLock()) {
			closeLogStream();
			System.exit(104);
		}
		else {
			try {
                core = new NetworkEngine();
                core.addListener(this);
                core.setTimeout(udpTimeout);
				// Only the profile built from -c is pushed into the engine here.
				if (profile != null) {
					core.setProfile(profile);
				}
				NetworkEngine.setTimestampLogs(timeStamp);
			}
			catch (CoreException ce) {
				NetworkEngine.logException(ce);
				showError(null, ce.getMessage());
				System.exit(105);
			}
		}

		// Build UI
		EventQueue.invokeLater(new WindowSetup(this));

		// Closing the window goes through WindowCloseHandler; the polling loop below occupies this
		// thread until shutdown exits the process.
		addWindowListener(new WindowCloseHandler(this));

		// Poll for Rx/Tx triggers
		pollIcons();
    }

    /**
     * Method for performing shutdown tasks prior to terminating.
     */
    protected final void shutdown() {
        // running is cleared first so the polling loop stops queuing icon checks. The engine is
        // then stopped before the position and profile name are read for saving.
        running = false;
        core.stop();
        windowX = getX();
        windowY = getY();
        // lastProfile is read from the engine at exit, so a profile chosen through the menu is
        // remembered for the next start.
        lastProfile = core.getProfile().getName();
        try {
            // Store settings
            Preferences prefs = Preferences.userRoot().node("/com/zenvitix/pcnxu");
            prefs.putInt("x", windowX);
            prefs.putInt("y", windowY);
            prefs.put("lastProfile", lastProfile);
            prefs.put("logFileName", logFileName);
            prefs.putBoolean("enableDebug", enableDebug);
            prefs.putBoolean("timeStamp", timeStamp);
            prefs.putInt("udpTimeout", udpTimeout);
            prefs.putBoolean("alwaysOnTop", alwaysOnTop);
            // flush forces the write. On a BackingStoreException the settings are lost without
            // notice, but shutdown continues.
            prefs.flush();
        }
        catch (BackingStoreException bse) {
        }
		// Releasing the socket and deleting the crumb file lets the next launch start without
		// finding a live lock.
		crumbSocket.close();
		crumbFile.delete();
		closeLogStream();
        System.exit(0);
    }

	/**
	 * Called by the engine for each CoreEvent; the switch keys on numeric event IDs. Events that
	 * end the link clear the Online toggle and call updateControls(false), which also releases PTT
	 * lock and mute.
	 */
	public final void handleEvent(CoreEvent ce) {
		switch (ce.getID()) {
			case 2099:
				// Link established
				linkLabel.setIcon(linkOkIcon);
				updateControls(true);
				break;

			case 2100:
				// Link closed
				linkLabel.setIcon(offIcon);
				onlineButton.setSelected(false);
				updateControls(false);
				break;

			case 2101:
				linkLabel.setIcon(offIcon);
				showError(this, "Connection dropped by remote host.");
				onlineButton.setSelected(false);
				updateControls(false);
				break;

			case 2102:
				showError(this, "Connect to remote host timed out.");
				onlineButton.setSelected(false);
				updateControls(false);
				break;

			case 2103:
				showError(this, "Failed to connect to remote host.");
				onlineButton.setSelected(false);
				updateControls(false);
				break;
			
			case 2110:
				showError(this, "Remote Address is not a valid address.");
				onlineButton.setSelected(false);
				updateControls(false);
				break;

			case 2109:
				showError(this, "Remote Address is not a valid multicast address.");
				onlineButton.setSelected(false);
				updateControls(false);
				break;

			case 2108:
				// Audio transmitted
				// Repeated transmit events keep extending this deadline, so the icon stays lit for
				// as long as audio keeps flowing.
				txIconTimeout = System.currentTimeMillis() + 500;
				txLabel.setIcon(txOnIcon);
				break;

			case 2107:
				// Audio received
				rxIconTimeout = System.currentTimeMillis() + 500;
				// Receive activity lights rxLabel with the same icon that the link indicator uses.
				rxLabel.setIcon(linkOkIcon);
				break;

			case 2106:
				// Ignore, not used at this time
				break;

			// In mode 0 the link icon stays, and a popup appears if Online is selected. Mode 1
			// turns the icon off, shows the popup and goes offline. Mode 2 turns the icon off,
			// shows no popup and stays online.
			case 2105:
				// Remote side stopped answering
				if (core.getProfile().getConnMode() != 0) {
					linkLabel.setIcon(offIcon);
				}
				if (core.getProfile().getConnMode() != 2) {
					if (onlineButton.isSelected()) {
						showError(this, "Connection to remote host has timed out.");
					}
				}
				if (core.getProfile().getConnMode() == 1) {
					onlineButton.setSelected(false);
					updateControls(false);
				}
				break;
				
			case 2104:
				// Remote side answering again
				if (core.getProfile().getConnMode() != 0) {
					linkLabel.setIcon(linkOkIcon);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * A profile named Default disables Online, PTT and PTT Lock. Otherwise Online is enabled, and
	 * if UDP is inactive PTT and lock are disabled. Only when UDP is active and onLine is true
	 * does the method return early with mute enabled; every other path falls through to disable
	 * mute.
	 */
	private void updateControls(boolean onLine) {
		if (core.getProfile().getName().equals("Default")) {
			onlineButton.setEnabled(false);
			pttButton.setEnabled(false);
			pttLockButton.setEnabled(false);
		}
		else {
			onlineButton.setEnabled(true);
			if (!core.isUdpActive()) {
				pttButton.setEnabled(false);
				pttLockButton.setEnabled(false);
			}
			else {
				if (onLine) {
					pttButton.setEnabled(true);
					pttLockButton.setEnabled(true);
					muteButton.setEnabled(true);
					return;
				}
				else {
					pttButton.setEnabled(false);
					// Deselecting a toggle in code fires no ActionListener, so the engine is told
					// directly to unthrottle or resume to match the buttons.
					if (pttLockButton.isSelected()) {
						pttLockButton.setSelected(false);
						core.unthrottle();
					}
					pttLockButton.setEnabled(false);
					if (muteButton.isSelected()) {
						muteButton.setSelected(false);
						core.resume();
					}
				}
			}
		}
		muteButton.setEnabled(false);
	}

	final ConnectionProfile getProfile() {
        return core.getProfile();
	}

	/**
	 * Profile changes are accepted only while the engine is paused; the title is updated and the
	 * controls are reset to the offline state.
	 */
	final void setProfile(ConnectionProfile profile) {
        if (core.isPaused()) {
			setTitle(appName + " - " + profile.getName());
            core.setProfile(profile);
			updateControls(false);
		}
        else {
            showError(this, "PCNXU is currently ONLINE.  Please go OFFLINE before changing profiles.");
		}
	}

	/**
	 * Online status is read from the toggle, which handleEvent clears whenever the link ends.
	 */
	final boolean isOnline() {
		return onlineButton.isSelected();
	}

	protected final void showAbout() {
		JOptionPane.showMessageDialog(this, new String[] {
			appName, "Version 3.0", "Copyright \u00a9 2008, Example Corp. All Rights Reserved"
		}, "About", JOptionPane.INFORMATION_MESSAGE);
	}

	protected final void showSettings() {
		// The dialog starts with the current timeout. After setVisible returns, its value is
		// passed to the engine and kept for saving at shutdown.
		SettingsDialog dlg = new SettingsDialog(this, udpTimeout);
		dlg.setVisible(true);
		udpTimeout = dlg.getTimeout();
        core.setTimeout(udpTimeout);
	}

	// Logging control
	private void openLogFile(String fileName) throws FileNotFoundException {
		// The new stream is opened before the old one is closed, so a FileNotFoundException leaves
		// the current log in use.
		FileOutputStream newLogStream = new FileOutputStream(fileName);
		// We can now close the existing log stream and swap the new one in
		closeLogStream();
		logStream = newLogStream;
	}

	private void closeLogStream() {
		// Does nothing when no log has been opened; close errors are ignored.
		if (logStream != null) {
			try {
				logStream.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 * Only the first call records the streams, so later calls after a redirect do not replace the
	 * originals with log streams.
	 */
	final void ensureStreams() {
		if (stdOut == null) {
			// We do this to standardize the first redirection
			stdOut = System.out;
		}
		if (stdErr == null) {
			// We do this to standardize the first redirection
			stdErr = System.err;
		}
	}

	/**
	 * System.out and System.err both write through new PrintStreams over the same file stream;
	 * nothing changes if no log is open.
	 */
	final void redirectOutput() {
		if (logStream != null) {
			System.setOut(new PrintStream(logStream));
			System.setErr(new PrintStream(logStream));
		}
	}

	/*
	 * Ensures the required JRE is available.
	 */
	private boolean checkJavaVersion() {
		// Also sets isMac and appName from os.name, so it must run before the window and menus are
		// built.
		int[] actualVersion = {0,0,0};
		String javaOS = System.getProperty("os.name");
		String javaVersion = System.getProperty("java.version");

		if (javaOS.startsWith("Mac")) {
			isMac = true;
			appName = "MacNXU";
		}
		else {
			isMac = false;
			appName = "PCNXU";
		}

		// Drop the update suffix that follows an '_'
		int index = javaVersion.indexOf('_');
		if (index != -1) {
			javaVersion = javaVersion.substring(0, index);
		}

		StringTokenizer st = new StringTokenizer(javaVersion, ".");
		for (int i = 0; i < st.countTokens(); i++) {
			try {
				actualVersion[i] = Integer.parseInt(st.nextToken());
			}
			catch (NumberFormatException nfe) {
				showErrors(null, new String[] { "Unable to determine version of Java Runtime Environment!" });
				return false;
			}
		}

		// Compare version parts from the most significant one down
		boolean compatible = true;
		// For an actual version of {1,6,0} against {1,5,0}, index 0 matches and index 1 decides: 6
		// > 5, so it is compatible. {1,4,2} fails at index 1 because 4 < 5. Equal arrays never
		// break and stay compatible.
		for (int i = 0; i < minJavaVersion.length; i++) {
			if (actualVersion[i] != minJavaVersion[i]) {
				compatible = actualVersion[i] > minJavaVersion[i];
				break;
			}
		}
		if (compatible) {
			return true;
		}
		// else
		showErrors(null, new String[] {
			"Incompatible Java Runtime Environment found!",
			"Found version " + System.getProperty("java.version") + ". Version " + "1.5.0" + " or higher required."
		});
		return false;
	}

	/**
	 * Runs on the thread that built the frame, waking every 100 ms and queuing a check on the
	 * event thread.
	 */
	private void pollIcons() {
		txIconTimeout = -1;
		rxIconTimeout = -1;

		while (running) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ignore) { }

			// -1 means no timeout is pending. Each Rx or Tx event pushes its deadline 500 ms
			// ahead, and at a 100 ms poll the icon turns off 500 to 600 ms after the last event.
			// The check runs on the event thread, where those events set the deadlines.
			EventQueue.invokeLater(() -> {
				if (rxIconTimeout == -1) {
					// Skip
				}
				else if (rxIconTimeout <= System.currentTimeMillis()) {
					rxLabel.setIcon(offIcon);
					rxIconTimeout = -1;
				}

				if (txIconTimeout == -1) {
					// Skip
				}
				else if (txIconTimeout <= System.currentTimeMillis()) {
					txLabel.setIcon(txOffIcon);
					txIconTimeout = -1;
				}
			});
		}
	}

	/* Mutex on local port for running only one instance */
	private boolean acquireCrumbLock() {
		// The crumb file in the user's home holds the UDP port that a running instance has bound.
		// A stale file whose port can be bound, or that cannot be parsed or read, is replaced. A
		// port that cannot be bound means another instance holds it, and the method returns false.
		boolean result = true;
		BufferedReader brCrumb = null;
		PrintStream psCrumb = null;

		// Check for crumb file
		crumbFile = new File(System.getProperty("user.home") + File.separator + "pcnxu.run");
		if (crumbFile.exists()) {
			NetworkEngine.log("PCNXU: Crumb file exists already.");
			try {
				brCrumb = new BufferedReader(new InputStreamReader(new FileInputStream(crumbFile)));
				String line = brCrumb.readLine();
				try {
					int port = Integer.parseInt(line);
					NetworkEngine.log("PCNXU: Crumb file contains port " + port + ".");
					try {
						// Binding succeeds only if no process holds the port, which is taken to
						// mean that the earlier instance is gone.
						crumbSocket = new DatagramSocket(port);
					}
					catch (SocketException se) {
						// Port must still be bound - assume that PCNXU is running
						NetworkEngine.log("PCNXU: Could not bind to port " + port + ".  Assuming PCNXU is already running.");
						showError(null, "PCNXU is already running.");
						result = false;
						try {
							brCrumb.close();
						}
						catch (IOException ignore) { }
						return result;
					}
					NetworkEngine.log("PCNXU: Able to bind to port " + port + ".  Assuming PCNXU is not already running.");
					// The test socket is released before a fresh one is bound below.
					crumbSocket.close();
				}
				catch (NumberFormatException nfe) {
					NetworkEngine.log("PCNXU: Could not parse crumb file.  Assuming PCNXU is not already running.");
				}
				brCrumb.close();
				crumbFile.delete();
			}
			catch (FileNotFoundException fnfe) {
				NetworkEngine.log("PCNXU: Could not open crumb file.  Assuming PCNXU is not already running.");
			}
			catch (IOException ioe) {
				NetworkEngine.log("PCNXU: Could not read crumb file.  Assuming PCNXU is not already running.");
				try {
					brCrumb.close();
				}
				catch (IOException ignore) { }
				crumbFile.delete();
			}
		}

		// Acquire a new port
		try {
			// Binding with no argument lets the system choose a free port, which is written as a
			// single line to the crumb file.
			crumbSocket = new DatagramSocket();
			int port = crumbSocket.getLocalPort();
			NetworkEngine.log("PCNXU: Crumb socket bound to port " + port + ".");
			psCrumb = new PrintStream(new FileOutputStream(crumbFile));
			psCrumb.println(port);
			psCrumb.close();
		}
		catch (FileNotFoundException fnfe) {
			NetworkEngine.log("PCNXU: Unable to open crumb file.");
			showError(this, "PCNXU is unable to initialize.");
			result = false;
		}
		catch (SocketException se) {
			NetworkEngine.log("PCNXU: Unable to bind crumb socket.");
			showError(this, "PCNXU is unable to initialize.");
			result = false;
		}
		catch (IOException ioe) {
			NetworkEngine.log("PCNXU: Unable to write to or close crumb file.");
			showError(this, "PCNXU is unable to initialize.");
			result = false;
		}

		return result;
	}

	/**************************
	 * Message Dialogs - start
	 **************************/
	private static void showUsage() {
		// Shown even when -s is given, because it does not consult suppressPopups.
		JOptionPane.showMessageDialog(null, 
			new String[] {
				"Usage: pcnxu [-p <profile>]|[-c <mode>:<audioport>:<remoteip>:<remoteport>:<vocoder>:<duplex>] [-a] [-s] [-h]",
				" -p : Load the specified profile at startup where <profile> is the name of the profile to",
				"      load.  The default is the last profile used.  Quotation marks are necessary around",
				"      the name if the profile name contains spaces.",
				" -c : Create a new profile with the following settings:",
				"      <mode> : Connection mode - 0:Normal 1:Connectionless 2:Multicast",
				"      <audioport> : Port to use for receiving packets (N/A for multicast connections)",
				"      <remoteip> : IP address of remote server or multicast group",
				"      <remoteport> : Port used to receive packets by remote server or group",
				"      <vocoder> : Vocoder to use - 1:GSM 2:G723-16 3:G723-24 4:G723-32 5:ULAW",
				"      <duplex> : Duplex mode = 0:Half 1:Full",
				" -a : Automatically connect at startup.",
				" -s : Suppress popup notifications on startup.",
				" -h : Print this help information.",
				" Exit codes are used to indicate the following conditions:",
				"    101: Invalid command line option.",
				"    102: Profile not found (when -p is specified).",
				"    103: Invalid Java version.",
				"    104: PCNXU is already running.",
				"    105: Initialization error - PCNXU was unable to start."
			}, "PCNXU Usage", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Only parentless dialogs are suppressed by -s, so startup errors stay silent while dialogs
	 * owned by the frame still appear.
	 */
	private void showError(Component parent, String msg) {
		if (parent == null && suppressPopups) {
			// Do not show
		}
		else {
			JOptionPane.showMessageDialog(parent, msg, "PCNXU Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Suppression here does not depend on the parent argument, so every message list is hidden
	 * under -s.
	 */
	private void showErrors(Component parent, String[] msg) {
		if (suppressPopups) {
			// Do not show
		}
		else {
			JOptionPane.showMessageDialog(null, msg, "PCNXU Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**************************
	 * Message Dialogs - stop
	 **************************/

	/*
	 * Builds the status indicators and the control buttons.
	 */
	static void buildControls(PCNXU frame) {
		// Reads offIcon and txOffIcon for the starting indicator state, so those icons must be set
		// before this runs. The final updateControls(false) sets the starting enabled state of the
		// buttons.
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridLayout(1, 3));
		statusPanel.setBorder(new EmptyBorder(10, 5, 5, 5));
		frame.linkLabel = new JLabel("Link Active");
		frame.linkLabel.setIcon(frame.offIcon);
		frame.linkLabel.setHorizontalAlignment(SwingConstants.CENTER);
		frame.linkLabel.setToolTipText("Indicates that a link is established with a remote site.");
		statusPanel.add(frame.linkLabel);
		frame.rxLabel = new JLabel("Audio RX");
		frame.rxLabel.setIcon(frame.offIcon);
		frame.rxLabel.setHorizontalAlignment(SwingConstants.CENTER);
		frame.rxLabel.setToolTipText("Indicates that audio is being received.");
		statusPanel.add(frame.rxLabel);
		frame.txLabel = new JLabel("Audio TX");
		frame.txLabel.setIcon(frame.txOffIcon);
		frame.txLabel.setHorizontalAlignment(SwingConstants.CENTER);
		frame.txLabel.setToolTipText("Indicates that audio is being transmitted.");
		statusPanel.add(frame.txLabel);
		frame.getContentPane().add("Center", statusPanel);

		JPanel buttonPanel = new JPanel();
		frame.onlineButton = new JToggleButton("Online");
		frame.onlineButton.setMnemonic(KeyEvent.VK_O);
		frame.onlineButton.setToolTipText("Establish links for sending and receiving audio.");
		frame.onlineButton.addActionListener(new OnlineAction(frame));
		buttonPanel.add(frame.onlineButton);
		frame.pttButton = new JButton("PTT");
		frame.pttButton.setMnemonic(KeyEvent.VK_P);
		frame.pttButton.setToolTipText("Push to talk.");
		// PTT uses a ChangeListener rather than an ActionListener, so it is notified of button
		// model changes such as press and release.
		frame.pttButton.addChangeListener(new PttListener(frame));
		buttonPanel.add(frame.pttButton);
		frame.pttLockButton = new JToggleButton("PTT Lock");
		frame.pttLockButton.setMnemonic(KeyEvent.VK_L);
		frame.pttLockButton.setToolTipText("Lock the PCNXU in the transmit state.");
		frame.pttLockButton.addActionListener(new PttLockAction(frame));
		buttonPanel.add(frame.pttLockButton);
		frame.muteButton = new JToggleButton("Mute", false);
		frame.muteButton.setMnemonic(KeyEvent.VK_M);
		frame.muteButton.setToolTipText("Mute incoming audio.");
		frame.muteButton.addActionListener(new MuteAction(frame));
		buttonPanel.add(frame.muteButton);
		frame.getContentPane().add("South", buttonPanel);
		frame.updateControls(false);
	}

	/*
	 * Builds the menu bar; on Mac the Exit, Settings and About items
	 * are provided through the application menu instead.
	 */
	static void buildMenuBar(PCNXU frame) {
		JMenuBar menuBar = new JMenuBar();
		if (!frame.isMac) {
			JMenu fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_F);
			frame.exitItem = new JMenuItem("Exit");
			frame.exitItem.setMnemonic(KeyEvent.VK_X);
			frame.exitItem.addActionListener(new ExitAction(frame));
			fileMenu.add(frame.exitItem);
			menuBar.add(fileMenu);
		}
		// The profile menu is built with the last used profile, or the one given with -p or -c,
		// from the startup settings.
		menuBar.add(new ProfileMenu(frame, frame.lastProfile));

		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		JMenu loggingMenu = new JMenu("Logging");
		loggingMenu.setMnemonic(KeyEvent.VK_L);
		frame.viewLogItem = new JMenuItem("View Log...");
		frame.viewLogItem.setMnemonic(KeyEvent.VK_V);
		frame.viewLogItem.addActionListener(new ViewLogAction(frame));
		loggingMenu.add(frame.viewLogItem);
		frame.setLogFileItem = new JMenuItem("Set Log File...");
		frame.setLogFileItem.setMnemonic(KeyEvent.VK_S);
		frame.setLogFileItem.addActionListener(new SetLogFileAction(frame));
		loggingMenu.add(frame.setLogFileItem);
		frame.timeStampItem = new JCheckBoxMenuItem("Time Stamp Log", frame.timeStamp);
		frame.timeStampItem.setMnemonic(KeyEvent.VK_T);
		frame.timeStampItem.addActionListener(new TimeStampAction(frame));
		loggingMenu.add(frame.timeStampItem);
		frame.enableDebugItem = new JCheckBoxMenuItem("Enable Debug", frame.enableDebug);
		frame.enableDebugItem.setMnemonic(KeyEvent.VK_D);
		frame.enableDebugItem.addActionListener(new EnableDebugAction(frame));
		loggingMenu.add(frame.enableDebugItem);
		toolsMenu.add(loggingMenu);
		frame.statisticsItem = new JMenuItem("Statistics...");
		frame.statisticsItem.setMnemonic(KeyEvent.VK_S);
		frame.statisticsItem.addActionListener(new StatisticsAction(frame));
		toolsMenu.add(frame.statisticsItem);
		frame.tcpConsoleItem = new JMenuItem("TCP Console...");
		frame.tcpConsoleItem.setMnemonic(KeyEvent.VK_C);
		// Index 4 of "TCP Console..." is the C of Console, so that letter is underlined rather
		// than the C in TCP.
		frame.tcpConsoleItem.setDisplayedMnemonicIndex(4);
		frame.tcpConsoleItem.addActionListener(new TcpConsoleAction(frame));
		toolsMenu.add(frame.tcpConsoleItem);
		frame.transmitFileItem = new JMenuItem("Transmit File...");
		frame.transmitFileItem.setMnemonic(KeyEvent.VK_F);
		// Index 9 of "Transmit File..." puts the underline on the F of File.
		frame.transmitFileItem.setDisplayedMnemonicIndex(9);
		frame.transmitFileItem.addActionListener(new TransmitFileAction(frame));
		toolsMenu.add(frame.transmitFileItem);
		if (!frame.isMac) {
			frame.settingsItem = new JMenuItem("Settings...");
			frame.settingsItem.setMnemonic(KeyEvent.VK_E);
			frame.settingsItem.addActionListener(new SettingsAction(frame));
			toolsMenu.add(frame.settingsItem);
		}
		menuBar.add(toolsMenu);

		JMenu windowMenu = new JMenu("Window");
		windowMenu.setMnemonic(KeyEvent.VK_W);
		frame.alwaysOnTopItem = new JCheckBoxMenuItem("Always On Top", frame.alwaysOnTop);
		frame.alwaysOnTopItem.setMnemonic(KeyEvent.VK_A);
		frame.alwaysOnTopItem.addActionListener(new AlwaysOnTopAction(frame));
		windowMenu.add(frame.alwaysOnTopItem);
		menuBar.add(windowMenu);

		if (!frame.isMac) {
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			frame.aboutItem = new JMenuItem("About");
			frame.aboutItem.setMnemonic(KeyEvent.VK_A);
			frame.aboutItem.addActionListener(new AboutAction(frame));
			helpMenu.add(frame.aboutItem);
			menuBar.add(helpMenu);
		}
		frame.setJMenuBar(menuBar);
		// On Mac the About and Preferences entries are registered through MacApplication in place
		// of the Help and Settings items left out above.
		if (frame.isMac) {
			MacApplication.init(frame);
			MacApplication.addAboutMenuItem();
			MacApplication.addPreferencesMenuItem();
			MacApplication.setEnabledAboutMenu(true);
			MacApplication.setEnabledPreferencesMenu(true);
		}
	}

	/**
	 * Lets action classes refresh button state through the private updateControls.
	 */
	static void refreshControls(PCNXU frame, boolean onLine) {
		frame.updateControls(onLine);
	}

	static void viewLog(PCNXU frame) {
		LogViewer.show(frame, frame.logFileName);
	}

	/*
	 * Lets the user pick a new log file and redirects output to it.
	 */
	static void selectLogFile(PCNXU frame) {
		// A null, empty or unchanged name leaves logging as it is. The name is stored only after
		// the new file opens, so a failure keeps both the old file and the old name.
		LogFileDialog dlg = new LogFileDialog(frame, frame.logFileName);
		dlg.setVisible(true);
		String fileName = dlg.getFileName();
		if (fileName != null && !fileName.equals("") && !fileName.equals(frame.logFileName)) {
			try {
				frame.openLogFile(fileName);
				frame.logFileName = fileName;
				frame.ensureStreams();
				frame.redirectOutput();
				LogViewer.setLogFile(frame.logFileName);
				NetworkEngine.log("PCNXU: changed log file to " + frame.logFileName);
			}
			catch (FileNotFoundException fnfe) {
				frame.showError(frame, "Log file cannot be opened for output.");
			}
		}
	}

	static void showStatistics(PCNXU frame) {
		// The statistics window, TCP console and transmit dialog below each receive the shared
		// engine along with the frame.
		StatisticsWindow.show(frame, frame.core);
	}

	static void showTcpConsole(PCNXU frame) {
		TcpConsole.show(frame, frame.core);
	}

	static void showTransmitFile(PCNXU frame) {
		new TransmitFileDialog(frame, frame.core);
	}
}
