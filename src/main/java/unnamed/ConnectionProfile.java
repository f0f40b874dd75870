package unnamed;

import java.awt.Toolkit;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The <code>ConnectionProfile</code> class represents a
 * <i>connection profile</i>, which stores user settings.
 * It handles profile persistence and change event notification.
 * 
 * @see unnamed.CoreEvent
 * @see unnamed.EngineControl
 * @see unnamed.EngineListener
 * @see unnamed.NetworkEngine
 */
public final class ConnectionProfile implements EngineControl {
  
  /**
   * Lists the names of the available profiles.
   * 
   * @return An array of <code>String</code>s with the profile names.
   * @throws CoreException If an error occurred with the persistence layer.
   */
  public static String[] listProfiles() throws CoreException {
    /* Try to browse the profile directory */
    try {
      // Each profile is a child node under this path, and its node name is the profile name.
      return Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles").childrenNames();
    } catch (BackingStoreException e) { throw new CoreException(206); }
  }
  /**
   * Retrieves a <code>ConnectionProfile</code> from its name.
   * 
   * @param name The name of the profile to be retrieved.
   * @return The <code>ConnectionProfile</code> stored as <code>name</code>.
   * @throws CoreException If the profile cannot be loaded.
   */
  public static ConnectionProfile loadProfile(String name) throws CoreException {
    Preferences profileNode;
    
    // Existence is checked first because Preferences.node() would otherwise create an empty
    // profile.
    try {
      /* Check if the profile exists */
      if (!Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles").nodeExists(name)) throw new CoreException(207);
      
      profileNode = Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles/"+name);
      
      ConnectionProfile profile = new ConnectionProfile();
      // setName rejects "Default", so a stored profile of that name fails with 209. Out-of-range
      // stored values rejected by the setters fail the same way.
      profile.setName(name);
      // Each setter that changes a field marks it dirty and posts a change event. The flags are
      // cleared before returning.
      profile.setConnMode(profileNode.getInt("connMode", 0));
      profile.setAudioPort(profileNode.getInt("audioPort", 1221));
      profile.setVocoder(profileNode.getInt("vocoder", 1));
      profile.setFullDuplex(profileNode.getBoolean("fullDuplex", false));
      String remoteAddrText = profileNode.get("remoteAddr", "0.0.0.0");
      // The address is used only if it has exactly four dotted numbers, each 0 to 255. Anything
      // else keeps the default 0.0.0.0.
      if (!remoteAddrText.equals("0.0.0.0")) {
        byte[] ip = new byte[4];
        StringTokenizer st = new StringTokenizer(remoteAddrText, ".");
        int n;
        if (st.countTokens() == 4) {
          try {
            for (int i = 0; i < 4; ++i) {
              n = Integer.parseInt(st.nextToken());
              if (n < 0 || n > 255) throw new Exception();
              ip[i] = (byte)n;
            }
            profile.setRemoteAddress(ip);
          } catch (Exception e) {
            // Not a valid IP address, use default
          }
        }
      }
      profile.setRemotePort(profileNode.getInt("remotePort", 1221));
      
      /* Clean flags */
      profile.dirtyFields = 0;
      /* Return it */
      return profile;
    } catch (IllegalArgumentException e) { throw new CoreException(209);
    } catch (BackingStoreException e) { throw new CoreException(206); }
  }
  /**
   * Saves a <code>ConnectionProfile</code> under its name,
   * if it has unsaved changes.
   * 
   * @param profile The profile to store.
   * @throws CoreException If an error occurred with the persistence layer.
   */
  public static void saveProfile(ConnectionProfile profile) throws CoreException {
    Preferences profileNode;
    
    /* Check to see if the profile needs saving */
    if (profile.dirtyFields == 0) return;
    
    try {
      profileNode = Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles/"+profile.name);
      
      // Every field is written, not only the dirty ones.
      profileNode.putInt("connMode", profile.connMode);
      profileNode.putInt("audioPort", profile.audioPort);
      profileNode.putInt("vocoder", profile.vocoder);
      profileNode.putBoolean("fullDuplex", profile.fullDuplex);
      profileNode.put("remoteAddr", profile.getRemoteAddressText());
      profileNode.putInt("remotePort", profile.remotePort);
      
      // The dirty flags are cleared only after the flush succeeds. A failed save keeps the profile
      // dirty.
      profileNode.flush();
      /* Clean flags */
      profile.dirtyFields = 0;
    } catch (BackingStoreException e) { throw new CoreException(206); }
  }
  /**
   * Deletes an existing <code>ConnectionProfile</code>.
   * 
   * @param name The name of the profile to delete.
   * @throws CoreException If the deletion operation was not successful.
   */
  public static void deleteProfile(String name) throws CoreException {
    Preferences profileNode = Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles");
    
    try {
      // A missing name is a no-op. Checking first also avoids creating the node just to remove it.
      if (!profileNode.nodeExists(name)) return;
      profileNode = Preferences.userRoot().node("/com/zenvitix/pcnxu/profiles/"+name);
      profileNode.removeNode();
      profileNode.flush();
    } catch (BackingStoreException e) { throw new CoreException(206); }
  }
  
  
  /* Member data */
  private static byte[] DEFAULT_ADDRESS = new byte[] {0, 0, 0, 0};
  private String name;              public final String getName() { return name; }
  private int connMode;             public final int getConnMode() { return connMode; }
  private int audioPort;            public final int getAudioPort() { return audioPort; }
  private int vocoder;              public final int getVocoder() { return vocoder; }
  private boolean fullDuplex;       public final boolean isFullDuplex() { return fullDuplex; }
  private byte[] remoteAddress;
  private int remotePort;           public final int getRemotePort() { return remotePort; }
  // Bitmask of changed fields: 0x01 connMode, 0x02 audioPort, 0x04 vocoder,
  // 0x08 fullDuplex, 0x10 remoteAddr, 0x20 remotePort, 0x40 name
  private int dirtyFields;

  private EngineListener listener;  // Change event listeners
  
  
  /* Creates a new <code>ConnectionProfile</code> with default values. */
  public ConnectionProfile() {
    /* Load defaults */
    name = "Default";
    connMode = 0;
    audioPort = 1221;
    vocoder = 1;
    fullDuplex = false;
    // Instances built with defaults share this array. copyFrom gives each copy its own array.
    remoteAddress = DEFAULT_ADDRESS;
    remotePort = 1221;
    
    /* Clean flags */
    dirtyFields = 0;
  }
  /**
   * Creates a <code>ConnectionProfile</code> with values from another,
   * or default values if the source is <code>null</code>.
   * 
   * @param source The <code>ConnectionProfile</code> from which to copy.
   */
  public ConnectionProfile(ConnectionProfile source) {
    /* Copy the object */
    if (source != null) copyFrom(source);
    /* Load defaults */
    else {
      name = "Default";
      connMode = 0;
      audioPort = 1221;
      vocoder = 1;
      fullDuplex = false;
      remoteAddress = DEFAULT_ADDRESS;
      remotePort = 1221;
      
      /* Clean flags */
      dirtyFields = 0;
    }
  }
  
  /**
   * Defines the name of the profile.
   * A change notification is sent only if the value is different.
   * 
   * @param name The new name of the profile.
   */
  public final void setName(String name) {
    /* No null allowed */
    if (name == null) throw new IllegalArgumentException("name = " + name);
    // The name is compared and stored trimmed, so " Default " is rejected too. An empty name is
    // accepted.
    name = name.trim();
    /* Invalid names */
    if (name.equals("Default")) throw new IllegalArgumentException("name = " + name);
    
    /* Prevent useless event producing */
    if (this.name.equals(name)) return;
    
    /* Set value and signal change */
    this.name = name;
    dirtyFields |= 0x40;
    postChange(0x40);
  }
  /** Defines the connection mode.
    * A change notification is sent only if the value has been modified.
    * 
    * @param connMode The new connection mode.
    * @throws IllegalArgumentException If <code>connMode</code> is not one
    *         of the supported connection modes of the class.
    */
  public final void setConnMode(int connMode) {
    // Modes 0 to 2 are accepted, and vocoders 1 to 5 in setVocoder. Equal values return early, so
    // they set no dirty bit and post no event.
    if (connMode < 0 || connMode > 2)
      throw new IllegalArgumentException("connMode = " + connMode);
    if (this.connMode == connMode) return;
    this.connMode = connMode;
    dirtyFields |= 1;
    postChange(1);
  }
  /** Defines the <i>local</i> audio port.
    * A change notification is sent only if the value changes.
    * 
    * @param audioPort The new local audio port.
    * @throws IllegalArgumentException If <code>audioPort</code> is outside the
    *         [0, 65535] range.
    */
  public final void setAudioPort(int audioPort) {
    if (audioPort < 0 || audioPort > 65535)
      throw new IllegalArgumentException("audioPort = " + audioPort);
    if (this.audioPort == audioPort) return;
    this.audioPort = audioPort;
    dirtyFields |= 2;
    postChange(2);
  }
  /** Defines the audio vocoder.
    * A change notification is sent only if the value is different.
    * 
    * @param vocoder The new audio vocoder.
    * @throws IllegalArgumentException If <code>vocoder</code> is not supported.
    */
  public final void setVocoder(int vocoder) {
    if (vocoder < 1 || vocoder > 5)
      throw new IllegalArgumentException("vocoder = " + vocoder);
    if (this.vocoder == vocoder) return;
    this.vocoder = vocoder;
    dirtyFields |= 4;
    postChange(4);
  }
  /** Defines whether full- or half-duplex mode is to be used.
    * A change notification is sent only if the value is different.
    * 
    * @param fullDuplex <code>true</code> for full duplex,
    *        <code>false</code> for half duplex.
    */
  public final void setFullDuplex(boolean fullDuplex) {
    if (this.fullDuplex == fullDuplex) return;
    this.fullDuplex = fullDuplex;
    dirtyFields |= 8;
    postChange(8);
  }
  /**
   * Defines the remote IP address.
   * A change notification is sent only if the value is different.
   * <b>Warning:</b> <code>remoteAddress</code> is <i>not</i> duplicated here,
   * the passed reference may therefore be modified along the way with
   * undefined consequences.
   * 
   * @param remoteAddress The new IP address.
   */
  public final void setRemoteAddress(byte[] remoteAddress) {
    // Arrays.equals compares contents, so a new array holding the same address counts as no
    // change.
    if (Arrays.equals(this.remoteAddress, remoteAddress)) return;
    this.remoteAddress = remoteAddress;
    dirtyFields |= 0x10;
    postChange(0x10);
  }
  /** Defines the remote port.
    * A change notification is sent only if the value is different.
    * 
    * @param remotePort The new remote port.
    * @throws IllegalArgumentException If <code>remotePort</code> is
    *         outside the [0, 65535] range.
    */
  public final void setRemotePort(int remotePort) {
    if (remotePort < 0 || remotePort > 65535)
      throw new IllegalArgumentException("remotePort = " + remotePort);
    if (this.remotePort == remotePort) return;
    this.remotePort = remotePort;
    dirtyFields |= 0x20;
    postChange(0x20);
  }
  
  
  /**
   * Returns the profile's remote IP address, as an array of four bytes.
   * The array is returned by reference, meaning that any modification
   * to it could have undefined consequences.
   * 
   * @return The four dotted numbers of the address.
   */
  public final byte[] getRemoteIPAddress() { return remoteAddress; }
  /**
   * Returns the profile's remote IP address, in a readable format.
   * 
   * @return A <code>String</code> of dotted numbers.
   */
  public final String getRemoteAddressText() {
    StringBuffer buf = new StringBuffer();
    // (b+256)%256 maps a signed byte to 0..255. For example, -64 becomes 192.
    buf.append((remoteAddress[0]+256)%256);
    buf.append(".");
    buf.append((remoteAddress[1]+256)%256);
    buf.append(".");
    buf.append((remoteAddress[2]+256)%256);
    buf.append(".");
    buf.append((remoteAddress[3]+256)%256);
    return buf.toString();
  }
  
  
  /* Copies the fields of <code>source</code>. */
  public final void copyFrom(ConnectionProfile source) {
    // Unlike the setters, this posts no change event and does not validate. It also copies the
    // dirty flags.
    name = new String(source.name);
    connMode = source.connMode;
    audioPort = source.audioPort;
    vocoder = source.vocoder;
    
    fullDuplex = source.fullDuplex;
    // Only the first four bytes are copied, into a fresh array, so later changes to the source's
    // array do not show here.
    remoteAddress = new byte[4];
    remoteAddress[0] = source.remoteAddress[0];
    remoteAddress[1] = source.remoteAddress[1];
    remoteAddress[2] = source.remoteAddress[2];
    remoteAddress[3] = source.remoteAddress[3];
    remotePort = source.remotePort;
    dirtyFields = source.dirtyFields;
  }
  /** Returns a bitmask of the differing member fields with
    * a <code>ConnectionProfile</code> of the same class.
    * 
    * @param profile The <code>ConnectionProfile</code> to
    *        compare to this object.
    * @return A bitmask of the differing member fields.
    */
  public final int diffFields(ConnectionProfile profile)
  {
    int diff = 0;
    // The bits match the dirtyFields mask, so a result of 0 means the settings are equal.
    if (name.equals(profile.name) == false) diff |= 0x40;
    if (connMode != profile.connMode) diff |= 1;
    if (audioPort != profile.audioPort) diff |= 2;
    if (vocoder != profile.vocoder) diff |= 4;
    if (fullDuplex != profile.fullDuplex) diff |= 8;
    if (remotePort != profile.remotePort) diff |= 0x20;
    if (Arrays.equals(remoteAddress, profile.remoteAddress) == false) diff |= 0x10;
    
    return diff;
  }
  /**
   * Checks if another <code>ConnectionProfile</code> has the
   * same settings as this object, i.e. if calling
   * <code>diffFields()</code> would return <code>0</code>.
   *
   * @param another The object to compare to.
   * @return <code>true</code> if equal, <code>false</code> otherwise.
   * @see ConnectionProfile#diffFields
   */
  public final boolean isSameAs(ConnectionProfile another)
  { if (diffFields(another) == 0) return true; return false; }
  
  /** Returns the loaded values of a <code>ConnectionProfile</code>.
    * 
    * @return The member fields' values.
    */
  public final String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(super.toString());
    buf.append(" [_name = ");
    buf.append(name);
    buf.append(" _connMode = ");
    buf.append(connMode);
    buf.append(" _audioPort = ");
    buf.append(audioPort);
    buf.append(" _vocoder = ");
    buf.append(vocoder);
    buf.append(" _fullDuplex = ");
    buf.append(fullDuplex);
    buf.append(" _remoteAddr = ");
    buf.append(getRemoteAddressText());
    buf.append(" _remotePort = ");
    buf.append(remotePort);
    buf.append(" _dirtyFields = ");
    buf.append(dirtyFields);
    buf.append("]");
    return buf.toString();
  }
  
  /**
   * Adds a listener for change events.
   * 
   * @param newListener The new listener to add.
   */
  public final void addListener(EngineListener newListener) {
    listener = ListenerMulticaster.add(listener, newListener);
  }
  /**
   * Removes a listener for change events.
   * 
   * @param oldListener The old listener to remove.
   */
  public final void removeListener(EngineListener oldListener) {
    listener = ListenerMulticaster.remove(listener, oldListener);
  }
  /* Fires a <code>CoreEvent</code> with the given arguments */
  public final void dispatchEvent(CoreEvent event) {
    // With no listeners added this does nothing.
    if (listener == null) return;
    listener.handleEvent(event);
  }
  /* Posts a change notification event */
  private void postChange(int dirtyFlags) {
    // The event is queued on the AWT event queue, so listeners see it later on the event thread.
    // It carries only the source and id 2112, not which fields changed.
    CoreEvent ev = new CoreEvent(this, 2112);
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
  }
}
