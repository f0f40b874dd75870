package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Receives the remote side's UDP packets on the engine's worker thread and plays their audio.
 * Also watches the remote side's silence and posts 2105 and 2104 for it in modes 0 and 1.
 */
final class TcpLink {
    NetworkEngine client;
    SourceDataLine line;
    // The largest packet UdpLink sends is 808 bytes; PCM has room for 24 GSM frames of 33 bytes.
    byte[] packetData = new byte[808];
    /**
     * The 8-byte header leaves 800 bytes of audio, and 800 / 33 rounds down to 24 frames.
     */
    byte[] pcm = new byte[24 * 320];
    DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
    int packetCount;
    long lastHeard;
    boolean answering;  // 2104 posted, 2105 not since
    boolean silent;     // 2105 posted for this silence

    TcpLink(final NetworkEngine client) {
        this.client = client;
        try {
            // Playback uses the first format in UdpLink's table.
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, UdpLink.formats[0].format));
            line.open(UdpLink.formats[0].format);
            line.start();
        } catch (Exception exception) {
            // No playback line: packets are still counted and signalled.
            line = null;
        }
    }

    final int getStatus() {
        return packetCount;
    }

    final void start() {
        // The silence timer starts now, so 2105 comes only after a full timeout from start.
        lastHeard = System.currentTimeMillis();
        answering = false;
        silent = false;
    }

    /**
     * Takes one packet, plays its audio and posts 2107.
     */
    final void poll() {
        receive(true);
    }

    /**
     * Takes one packet and drops it.
     */
    final void idle() {
        receive(false);
    }

    /**
     * In mode 1, ends what 2104 began, as UdpLink does on pause in mode 2.
     */
    final void reset() {
        if (answering && client.getProfile().getConnMode() == 1) {
            client.postEvent(2105);
        }
        answering = false;
        // getStatus reads 0 again after a reset.
        packetCount = 0;
    }

    final void close() {
        if (line != null) {
            line.close();
        }
    }

    private void receive(final boolean play) {
        // In mode 2 this method posts neither 2104 nor 2105.
        final boolean signal = client.getProfile().getConnMode() != 2;
        try {
            if (client.receivePacket(packet)) {
                packetCount++;
                lastHeard = System.currentTimeMillis();
                silent = false;
                // 2104 is posted once until a silence or a reset clears answering.
                if (signal && !answering) {
                    answering = true;
                    client.postEvent(2104);
                }
                // Header byte 1 is the vocoder, byte 3 the frame count and byte 4 is 1 for audio.
                if (play && packetData[4] == 1 && packetData[3] > 0) {
                    if (line != null) {
                        // Audio starts after the 8-byte header.
                        final int length = AudioCodec.decode(packetData[1], packetData, 8, packet.getLength() - 8, pcm, 0);
                        // Only what the line has room for, so the worker never waits on it.
                        line.write(pcm, 0, Math.min(length, line.available()));
                    }
                    // 2107 is posted even when there is no playback line.
                    client.postEvent(2107);
                }
                // A received packet skips the silence check.
                return;
            }
        } catch (SocketTimeoutException exception) {
            // Nothing arrived within the socket's timeout.
        } catch (IOException exception) {
            NetworkEngine.logException(exception);
        }
        // This is reached on a timeout, an I/O error, or when receivePacket returns false. The
        // silent flag keeps 2105 to one posting per silence.
        if (signal && !silent && System.currentTimeMillis() - lastHeard > client.getTimeout()) {
            silent = true;
            answering = false;
            client.postEvent(2105);
        }
    }
}
