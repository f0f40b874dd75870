/*
 * Tests the program's startup options and its timeout dialog. The two startup tests launch a
 * separate JVM through start and judge it only from outside, either by a loopback listener being
 * reached or by the exit code. The dialog test drives a SettingsDialog in this JVM on the event
 * thread, using find to reach its controls and showingMessage to wait for the error pane.
 */
package com.zenvitix.pcnxu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PCNXUTest {
    @TempDir
    Path home;

    /** Starts the program in its own JVM, as a user does, with a fresh home and preferences. */
    private Process start(final String... args) throws Exception {
        // Uses the same Java binary and class path as the test run, with user.home and the
        // preferences root inside the temporary directory, so the program starts with nothing
        // stored.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), PCNXU.class.getName()));
        cmd.addAll(List.of(args));
        // Output and error are merged and discarded, so the child can never block on a full pipe.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    void commandLineProfileConnectsAtStart() throws Exception {
        // The port is chosen by the system and passed to the program as the fourth field of the -c
        // value.
        try (ServerSocket remote = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            remote.setSoTimeout(30000);
            Process p = start("-s", "-a", "-c", "0:0:127.0.0.1:" + remote.getLocalPort() + ":1:1");
            try {
                // Passes once the program connects; if it never does, the 30 s timeout set above
                // makes accept throw and fail the test.
                remote.accept().close();
            } finally {
                p.destroy();
                p.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void unknownProfileExits102() throws Exception {
        Process p = start("-s", "-p", "NoSuchProfile");
        try {
            // waitFor is true only if the process ended within 30 s.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(102, p.exitValue());
        } finally {
            p.destroy();
        }
    }

    @Test
    void settingsRefuseNonNumber() throws Exception {
        SettingsDialog dlg = new SettingsDialog(null, 20000);
        // invokeLater, because setVisible on a modal dialog does not return until the dialog
        // closes.
        EventQueue.invokeLater(() -> dlg.setVisible(true));
        // The controls exist once the dialog is built, so they are found before it shows: the
        // first field and the first button in depth-first order.
        JTextField field = find(dlg, JTextField.class);
        JButton ok = find(dlg, JButton.class);
        EventQueue.invokeAndWait(() -> field.setText("abc"));
        EventQueue.invokeLater(ok::doClick);
        JOptionPane message = showingMessage();
        assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
        EventQueue.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        // Once the bad value is refused, the dialog stays open and still reports its initial
        // 20000.
        assertTrue(dlg.isShowing());
        assertEquals(20000, dlg.getTimeout());
        EventQueue.invokeAndWait(() -> field.setText("1500"));
        EventQueue.invokeAndWait(ok::doClick);
        assertEquals(1500, dlg.getTimeout());
    }

    private static JOptionPane showingMessage() throws InterruptedException {
        // Tries 100 times at 50 ms intervals, about 5 s, looking in every showing window.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
                if (pane != null) {
                    return pane;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    /**
     * Searches depth first and returns the first component of the type, or null if there is none.
     */
    private static <T extends Component> T find(final Container c, final Class<T> type) {
        for (Component k : c.getComponents()) {
            T found = type.isInstance(k) ? type.cast(k) : k instanceof Container x ? find(x, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
