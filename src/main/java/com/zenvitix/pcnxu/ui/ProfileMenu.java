package com.zenvitix.pcnxu.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

import unnamed.ConnectionProfile;
import unnamed.CoreException;

/**
 * The Profile menu: "Default" and every stored profile, the one in force
 * marked, then New..., Edit... and Delete.
 */
final class ProfileMenu extends JMenu implements ActionListener {

    private final PCNXU frame;
    /**
     * These command items are built once and added again by each rebuild, so they keep their
     * listeners.
     */
    private final JMenuItem newItem = new JMenuItem("New..."), editItem = new JMenuItem("Edit..."),
        deleteItem = new JMenuItem("Delete");

    ProfileMenu(final PCNXU frame, final String lastProfile) {
        super("Profile");
        this.frame = frame;
        setMnemonic(KeyEvent.VK_P);
        newItem.addActionListener(this);
        editItem.addActionListener(this);
        deleteItem.addActionListener(this);
        // A stored last profile (or the -p one) is loaded; otherwise the engine's profile,
        // "Default" or the one made from -c, is kept.
        try {
            // A name that is not in the store is passed over silently.
            if (Arrays.asList(ConnectionProfile.listProfiles()).contains(lastProfile))
                frame.setProfile(ConnectionProfile.loadProfile(lastProfile));
        } catch (CoreException ce) { showError(frame, ce.getMessage()); }
        rebuild();
    }

    /* Lists "Default", the stored profiles and an unstored profile in force, then the commands. */
    private void rebuild() {
        // The whole menu is rebuilt after every action, so the mark and the enabled states follow
        // the profile in force.
        removeAll();
        String current = frame.getProfile().getName();
        TreeSet<String> names = new TreeSet<String>();
        try { names.addAll(Arrays.asList(ConnectionProfile.listProfiles())); }
        catch (CoreException ce) { showError(frame, ce.getMessage()); }
        // Delete is offered only for a stored profile; an unstored one in force cannot be deleted.
        deleteItem.setEnabled(names.contains(current));
        // "Default" cannot be edited; the form would need another name for it.
        editItem.setEnabled(!current.equals("Default"));
        // Adding current keeps an unstored profile listed. Removing and then prepending "Default"
        // puts it first exactly once, whether or not one is stored.
        names.add(current);
        names.remove("Default");
        List<String> list = new ArrayList<String>(names);
        list.add(0, "Default");
        // One group, so only one item can show as in force.
        ButtonGroup group = new ButtonGroup();
        for (String name : list) {
            // A radio item's action command is its label, which actionPerformed takes as the
            // profile name.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, name.equals(current));
            item.addActionListener(this);
            group.add(item);
            add(item);
        }
        addSeparator();
        add(newItem);
        add(editItem);
        add(deleteItem);
    }

    public void actionPerformed(final ActionEvent e) {
        Object source = e.getSource();
        try {
            if (source == newItem || source == editItem) {
                // Edit fills the form from a profile built from the one in force.
                ConnectionProfile profile = source == newItem ? new ConnectionProfile()
                    : new ConnectionProfile(frame.getProfile());
                // While online nothing is stored: setProfile refuses the change and tells the user.
                if (frame.isOnline() || edit(frame, profile)) frame.setProfile(profile);
            }
            else if (source == deleteItem) {
                // Deleted only once "Default" is in force, so not while online.
                String name = frame.getProfile().getName();
                // This switch is the test: while online setProfile refuses it, the name stays, and
                // nothing is deleted.
                frame.setProfile(new ConnectionProfile());
                if (frame.getProfile().getName().equals("Default")) ConnectionProfile.deleteProfile(name);
            }
            else if (e.getActionCommand().equals("Default")) frame.setProfile(new ConnectionProfile());
            else frame.setProfile(ConnectionProfile.loadProfile(e.getActionCommand()));
        } catch (CoreException ce) { showError(frame, ce.getMessage()); }
        // The menu is rebuilt after an error too, to show what is actually in force.
        rebuild();
    }

    /**
     * Shows the form for <code>profile</code> until its entries are accepted or it is
     * cancelled, then stores the profile; under a new name the old stored one is deleted.
     *
     * @return <code>true</code> if the profile was accepted and stored.
     * @throws CoreException If the store cannot be written.
     */
    static boolean edit(final Component parent, final ConnectionProfile profile) throws CoreException {
        String oldName = profile.getName();
        // "Default" shows an empty name, so a new name must be typed before the form is accepted.
        JTextField name = new JTextField(oldName.equals("Default") ? "" : oldName, 15);
        JComboBox<String> mode = new JComboBox<String>(new String[] {"Normal", "Connectionless", "Multicast"});
        // Connection modes are 0 to 2, in the order of this list.
        mode.setSelectedIndex(profile.getConnMode());
        JTextField audioPort = new JTextField("" + profile.getAudioPort());
        JTextField address = new JTextField(profile.getRemoteAddressText());
        JTextField remotePort = new JTextField("" + profile.getRemotePort());
        JComboBox<String> vocoder = new JComboBox<String>(new String[] {"GSM", "G723-16", "G723-24", "G723-32", "ULAW"});
        // Vocoders are numbered from 1, so the index is one less; GSM, vocoder 1, is index 0.
        vocoder.setSelectedIndex(profile.getVocoder() - 1);
        JComboBox<String> duplex = new JComboBox<String>(new String[] {"Half", "Full"});
        duplex.setSelectedIndex(profile.isFullDuplex() ? 1 : 0);
        String[] labels = {"Name:", "Connection Type:", "Audio Port:", "Remote Address:", "Remote Port:", "Vocoder:", "Duplex:"};
        Component[] fields = {name, mode, audioPort, address, remotePort, vocoder, duplex};
        // Zero rows lets the grid grow as needed, two columns of label and field.
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        for (int i = 0; i < fields.length; i++) {
            form.add(new JLabel(labels[i]));
            form.add(fields[i]);
        }
        // A refused entry is reported and the form shown again with what was typed.
        while (JOptionPane.showConfirmDialog(parent, form, "Profile", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Cancel or closing the form ends the loop with false. Setters that ran before a
            // refused entry have already changed profile.
            try {
                // setName refuses "Default" but not an empty name; the setters check the ports.
                if (name.getText().trim().length() == 0) throw new IllegalArgumentException("name = ");
                profile.setName(name.getText());
                profile.setConnMode(mode.getSelectedIndex());
                // A parse failure is a NumberFormatException, which is an
                // IllegalArgumentException, so it gets the same report.
                profile.setAudioPort(Integer.parseInt(audioPort.getText().trim()));
                // Limit -1 keeps empty parts, so a trailing or doubled dot gives an empty number
                // that parseInt refuses.
                String[] parts = address.getText().trim().split("\\.", -1);
                byte[] ip = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // A count other than four sets n to -1, which fails at the first part.
                    int n = parts.length == 4 ? Integer.parseInt(parts[i]) : -1;
                    if (n < 0 || n > 255) throw new IllegalArgumentException("remoteAddress = " + address.getText());
                    // 128 to 255 wrap to negative bytes with the same bits; 200 is stored as -56.
                    ip[i] = (byte)n;
                }
                profile.setRemoteAddress(ip);
                profile.setRemotePort(Integer.parseInt(remotePort.getText().trim()));
                profile.setVocoder(vocoder.getSelectedIndex() + 1);
                profile.setFullDuplex(duplex.getSelectedIndex() == 1);
                // The save comes before the old name is deleted, so a failed save leaves the old
                // profile stored.
                ConnectionProfile.saveProfile(profile);
                if (!profile.getName().equals(oldName)) ConnectionProfile.deleteProfile(oldName);
                return true;
            } catch (IllegalArgumentException iae) {
                // The message array puts the cause and the rules on separate lines.
                showError(parent, new String[] {"Invalid entry (" + iae.getMessage() + ").", "The name must not be empty"
                    + " or \"Default\", ports are 0 to 65535, the address is four numbers 0 to 255."});
            }
        }
        return false;
    }

    private static void showError(final Component parent, final Object msg) {
        JOptionPane.showMessageDialog(parent, msg, "PCNXU Error", JOptionPane.ERROR_MESSAGE);
    }
}
