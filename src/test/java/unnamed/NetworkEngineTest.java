/*
 * Drives NetworkEngine.goOnline over loopback and checks which event it reports. online builds a
 * fresh engine with a one-off profile and forwards each event id to a queue. await skips ids until
 * the one wanted, and the 30 s class timeout fails any test whose event never comes. TcpLinkTest
 * reuses these helpers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class NetworkEngineTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    NetworkEngine engine;

    /** A UDP port nothing is bound to. */
    static int freePort() throws Exception {
        // The system picks an unused port; once the probe closes, nothing holds it.
        try (DatagramSocket probe = new DatagramSocket()) {
            return probe.getLocalPort();
        }
    }

    /** An engine whose events go to events, online with a profile for the mode and remote side. */
    static NetworkEngine online(final BlockingQueue<Integer> events, final int mode, final byte[] remote,
            final int port, final boolean fullDuplex) throws Exception {
        final NetworkEngine engine = new NetworkEngine();
        engine.addListener(event -> events.add(event.getID()));
        final ConnectionProfile profile = new ConnectionProfile();
        profile.setName("Test");
        profile.setConnMode(mode);
        // The audio port is a second free port, apart from the remote port.
        profile.setAudioPort(freePort());
        profile.setRemoteAddress(remote);
        profile.setRemotePort(port);
        profile.setFullDuplex(fullDuplex);
        engine.setProfile(profile);
        engine.goOnline();
        return engine;
    }

    /** Waits for event id, skipping the others. */
    static void await(final BlockingQueue<Integer> events, final int id) throws InterruptedException {
        while (events.take() != id) {
        }
    }

    @AfterEach
    void stop() {
        engine.stop();
    }

    @Test
    void goesOnlineAgainstListener() throws Exception {
        // The connection is never accepted here, but the backlog lets the system complete it
        // anyway.
        try (ServerSocket remote = new ServerSocket(0, 1, LOOPBACK)) {
            engine = online(events, 0, LOOPBACK.getAddress(), remote.getLocalPort(), false);
            await(events, 2099);
        }
    }

    @Test
    void linkInputWaitsForRemoteText() throws Exception {
        try (ServerSocket remote = new ServerSocket(0, 1, LOOPBACK)) {
            engine = online(events, 0, LOOPBACK.getAddress(), remote.getLocalPort(), false);
            try (Socket unit = remote.accept()) {
                await(events, 2099);
                // The worker has peeked at the idle link by then; text sent later is waited for.
                Thread.sleep(300);
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                        unit.getOutputStream().write('x');
                    } catch (Exception exception) {
                    }
                }).start();
                assertEquals('x', engine.getInputStream().read());
            }
        }
    }

    @Test
    void wildcardAddressIsInvalid() throws Exception {
        // new byte[4] is the address 0.0.0.0.
        engine = online(events, 0, new byte[4], 1, false);
        await(events, 2110);
    }

    @Test
    void multicastNeedsGroupAddress() throws Exception {
        // Mode 2 is given a loopback address, which is not a multicast group.
        engine = online(events, 2, LOOPBACK.getAddress(), 1, false);
        await(events, 2109);
    }

    @Test
    void remoteCloseDropsLink() throws Exception {
        try (ServerSocket remote = new ServerSocket(0, 1, LOOPBACK)) {
            engine = online(events, 0, LOOPBACK.getAddress(), remote.getLocalPort(), false);
            // The connection is closed as soon as it is accepted; 2101 must come before 2100,
            // since await drops whatever precedes each.
            remote.accept().close();
            await(events, 2101);
            await(events, 2100);
            assertTrue(engine.isPaused());
        }
    }
}
