/*
 * Checks profile storage and the profile form's refusals. One test goes straight through
 * ConnectionProfile's static store. The others open ProfileMenu's dialogs, either through edit on
 * a worker thread or through the running program's menu, and answer them with pane and close. Each
 * refusal test ends by checking that the stored profile list did not change.
 */
package com.zenvitix.pcnxu.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import unnamed.ConnectionProfile;

class ProfileMenuTest {

    @Test
    void storesListsLoadsAndDeletes() throws Exception {
        ConnectionProfile p = new ConnectionProfile();
        p.setName("Repeater");
        p.setConnMode(1);
        p.setAudioPort(1222);
        p.setRemoteAddress(new byte[] {127, 0, 0, 1});
        p.setVocoder(3);
        p.setFullDuplex(true);
        ConnectionProfile.saveProfile(p);
        assertTrue(Arrays.asList(ConnectionProfile.listProfiles()).contains("Repeater"));
        // The profile read back must match the saved one by isSameAs.
        assertTrue(ConnectionProfile.loadProfile("Repeater").isSameAs(p));
        ConnectionProfile.deleteProfile("Repeater");
        assertFalse(Arrays.asList(ConnectionProfile.listProfiles()).contains("Repeater"));
    }

    @Test
    @Timeout(30)
    void refusedAddressKeepsFormOpenAndStoresNothing() throws Exception {
        // Starts true, so if edit throws, the empty catch leaves it true and the check below
        // fails.
        boolean[] stored = {true};
        // edit blocks until the form is closed, so it runs off the test thread.
        Thread form = new Thread(() -> {
            try { stored[0] = ProfileMenu.edit(null, new ConnectionProfile()); } catch (Exception e) { }
        });
        form.start();
        JOptionPane pane = pane("Profile");
        JPanel fields = (JPanel) pane.getMessage();
        // Components 1 and 7 of the form's panel are text fields; one gets a three-part address,
        // and OK is pressed in the same event-thread step.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) fields.getComponent(1)).setText("Short");
            ((JTextField) fields.getComponent(7)).setText("1.2.3");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        close(pane("PCNXU Error"), JOptionPane.OK_OPTION);
        // After the error, the form comes back with the refused text still in it.
        JOptionPane again = pane("Profile");
        assertEquals("1.2.3", ((JTextField) ((JPanel) again.getMessage()).getComponent(7)).getText());
        close(again, JOptionPane.CANCEL_OPTION);
        form.join();
        assertFalse(stored[0]);
        assertFalse(Arrays.asList(ConnectionProfile.listProfiles()).contains("Short"));
    }

    @Test
    @Timeout(30)
    void editWhileOnlineIsRefusedAndStoresNothing(@TempDir final Path home) throws Exception {
        // Taken before the program starts, to compare with the list after the refused edit.
        String[] stored = ConnectionProfile.listProfiles();
        // Restored in finally, so whatever the program sets them to does not outlive the test.
        PrintStream out = System.out, err = System.err;
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The program as started with -c and -a; its constructor runs until shutdown.
            Thread program = new Thread(() -> PCNXU.main(new String[] {"-s", "-a", "-c",
                "0:0:127.0.0.1:" + remote.getLocalPort() + ":1:1"}));
            // A daemon thread, so the program's main, which does not return until shutdown, cannot
            // keep the JVM alive.
            program.setDaemon(true);
            program.start();
            PCNXU frame = null;
            while (frame == null) {
                Thread.sleep(50);
                for (Window w : Window.getWindows())
                    if (w instanceof PCNXU f && f.isShowing()) frame = f;
            }
            // The event queue runs tasks in order, so this empty task returns only after every
            // task queued before it.
            EventQueue.invokeAndWait(() -> { });    // after -a has pressed Online
            assertTrue(frame.isOnline());
            JMenuItem edit = null;
            for (Component c : frame.getJMenuBar().getComponents())
                if (c instanceof ProfileMenu menu)
                    for (Component item : menu.getMenuComponents())
                        if (item instanceof JMenuItem i && i.getText().equals("Edit...")) edit = i;
            // invokeLater, since the error dialog the click opens is modal.
            EventQueue.invokeLater(edit::doClick);
            JOptionPane refused = pane("PCNXU Error");
            assertTrue(refused.getMessage().toString().startsWith("PCNXU is currently ONLINE."));
            close(refused, JOptionPane.OK_OPTION);
            assertEquals(Arrays.asList(stored), Arrays.asList(ConnectionProfile.listProfiles()));
            // Presses the online button, then stops the core and disposes the frame.
            EventQueue.invokeAndWait(frame.onlineButton::doClick);
            frame.core.stop();
            frame.dispose();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setProperty("user.home", userHome);
        }
    }

    /* The option pane of the showing dialog of that title, once it has reset its value on showing. */
    private static JOptionPane pane(final String title) throws InterruptedException {
        // Polls with no limit of its own; the @Timeout on the calling tests bounds the wait.
        while (true) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals(title)) {
                    Thread.sleep(300);
                    // The option pane is taken as the first component of the dialog's content
                    // pane.
                    return (JOptionPane) d.getContentPane().getComponent(0);
                }
            Thread.sleep(50);
        }
    }

    private static void close(final JOptionPane pane, final int value) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }
}
