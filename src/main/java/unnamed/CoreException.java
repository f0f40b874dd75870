/*
 * Carries an engine failure either as a numeric code, whose message comes from a fixed table, or
 * as a plain message with code 0.
 */
package unnamed;

/**
 * An engine failure, with a code for the known failures or a plain message.
 */
public class CoreException extends Exception {
    /**
     * Zero for an exception built from a plain message; unknown codes still keep their number.
     */
    private final int code;

    public CoreException(final int code) {
        super(messageFor(code));
        this.code = code;
    }

    public CoreException(final String message) {
        super(message);
        code = 0;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Each listed code maps to a fixed text; any other code, for example 204, gives "Error 204.".
     */
    private static String messageFor(final int code) {
        switch (code) {
            case 200: return "Connection ended by remote host.";
            case 201: return "Connect to remote host timed out.";
            case 202: return "Failed to connect to remote host.";
            case 203: return "Unable to open the audio socket.";
            case 206: return "Unable to access the stored profiles.";
            case 207: return "Profile does not exist.";
            case 209: return "Profile contains invalid settings.";
            case 210: return "Remote Address is not a valid multicast address.";
            case 211: return "Remote Address is not a valid address.";
            case 212: return "Unable to transmit audio.  PCNXU is not connected.";
            default: return "Error " + code + ".";
        }
    }
}
