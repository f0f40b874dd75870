package com.zenvitix.pcnxu.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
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
        assertTrue(ConnectionProfile.loadProfile("Repeater").isSameAs(p));
        ConnectionProfile.deleteProfile("Repeater");
        assertFalse(Arrays.asList(ConnectionProfile.listProfiles()).contains("Repeater"));
    }

    @Test
    @Timeout(30)
    void refusedAddressKeepsFormOpenAndStoresNothing() throws Exception {
        boolean[] stored = {true};
        Thread form = new Thread(() -> {
            try { stored[0] = ProfileMenu.edit(null, new ConnectionProfile()); } catch (Exception e) { }
        });
        form.start();
        JOptionPane pane = pane("Profile");
        JPanel fields = (JPanel) pane.getMessage();
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) fields.getComponent(1)).setText("Short");
            ((JTextField) fields.getComponent(7)).setText("1.2.3");
            pane.setValue(JOptionPane.OK_OPTION);
        });
        close(pane("PCNXU Error"), JOptionPane.OK_OPTION);
        JOptionPane again = pane("Profile");
        assertEquals("1.2.3", ((JTextField) ((JPanel) again.getMessage()).getComponent(7)).getText());
        close(again, JOptionPane.CANCEL_OPTION);
        form.join();
        assertFalse(stored[0]);
        assertFalse(Arrays.asList(ConnectionProfile.listProfiles()).contains("Short"));
    }

    /* The option pane of the showing dialog of that title, once it has reset its value on showing. */
    private static JOptionPane pane(final String title) throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals(title)) {
                    Thread.sleep(300);
                    return (JOptionPane) d.getContentPane().getComponent(0);
                }
            Thread.sleep(50);
        }
    }

    private static void close(final JOptionPane pane, final int value) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }
}
