package unnamed;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * The main control point for the PCNXU stack. Manages the TCP connection, the datagram socket
 * and the worker thread that keeps them up.
 */
public final class NetworkEngine implements EngineControl, EngineListener {
    private static boolean traceEnabled, timestampLogs, logEnabled;

    static {
        traceEnabled = false;
        timestampLogs = false;
        logEnabled = false;
    }

    ConnectionProfile profile;
    private Thread worker;
    TcpLink tcpLink;
    UdpLink udpLink;
    MulticastSocket multicastSocket;
    Socket socket;
    volatile boolean paused;
    boolean disconnected;
    volatile boolean suspended;
    volatile boolean throttled;
    private int timeout;
    private long connectedSince;
    BufferedInputStream input;
    BufferedOutputStream output;
    private EngineListener listener;
    volatile boolean running;

    /**
     * If set to true, then log messages will be sent to standard error.
     */
    public static void setLogEnabled(final boolean logs) {
        logEnabled = logs;
    }

    /**
     * Publish a log message.
     */
    public static void log(final String message) {
        if (logEnabled) {
            if (timestampLogs) {
                System.err.println(new Date() + ": " + message);
            } else {
                System.err.println(message);
            }
        }
    }

    /**
     * Log an exception.
     */
    public static void logException(final Throwable exception) {
        if (logEnabled) {
            exception.printStackTrace();
        }
    }

    /**
     * If set to true, then trace messages will be sent to standard error.
     */
    public static void enableTrace(final boolean trace) {
        traceEnabled = trace;
    }

    /**
     * Publish a trace message.
     */
    public static void trace(final String message) {
        if (traceEnabled) {
            if (timestampLogs) {
                System.err.println(new Date() + ": " + message);
            } else {
                System.err.println(message);
            }
        }
    }

    /**
     * Should all logging messages be preceded by the current timestamp?
     */
    public static void setTimestampLogs(final boolean timestamps) {
        timestampLogs = timestamps;
    }

    /**
     * Initialize the engine in the default (paused, disconnected) state and start the worker
     * thread.
     */
    public NetworkEngine() throws CoreException {
        running = true;
        paused = true;
        disconnected = true;
        suspended = false;
        throttled = false;
        profile = new ConnectionProfile();    // default profile
        // Default timeout is 20000 ms (20 * 1000).
        timeout = 20 * 1000;
        connectedSince = -1;
        multicastSocket = null;
        socket = null;
        input = null;
        output = null;
        listener = null;
        tcpLink = new TcpLink(this);
        udpLink = new UdpLink(this);
        // The worker starts before this engine registers as its own listener. Events posted that
        // early may not reach handleEvent.
        worker = new EngineWorker(this, "PCNXUEngine_Worker");
        worker.start();
        addListener(this);
    }

    /**
     * Set the connection profile.
     */
    public final void setProfile(final ConnectionProfile profile) {
        this.profile = profile;
    }

    /**
     * Get the connection profile.
     */
    public final ConnectionProfile getProfile() {
        return profile;
    }

    /**
     * Retrieve the current TCP connection status.
     */
    public final int getTcpStatus() {
        return tcpLink.getStatus();
    }

    /**
     * Retrieve the current UDP connection status.
     */
    public final int getUdpStatus() {
        return udpLink.getPacketCount();
    }

    /**
     * Get the uptime of the current connection in milliseconds, or -1 if there is none.
     */
    public final long getUptime() {
        // Assumes the -1 marker. A connectedSince of 0 or more counts as connected.
        if (connectedSince > -1) {
            return System.currentTimeMillis() - connectedSince;
        } else {
            return -1;
        }
    }

    /**
     * Set the connection timeout; negative values are treated as zero.
     */
    public final void setTimeout(int timeout) {
        // Clamped, so getTimeout never returns a negative value.
        if (timeout < 0) {
            timeout = 0;
        }
        this.timeout = timeout;
    }

    /**
     * Get the connection timeout.
     */
    public final int getTimeout() {
        return timeout;
    }

    /**
     * Is UDP active?
     */
    public final boolean isUdpActive() {
        return udpLink.hasLine();
    }

    /**
     * Request that the engine go offline. While paused, the worker thread disconnects.
     */
    public final void goOffline() {
        log("PCNXUEngine: pausing");
        trace("Going offline.");
        paused = true;
    }

    /**
     * Request that the engine resume normal generation of network traffic.
     */
    public final void goOnline() {
        log("PCNXUEngine: unpausing");
        trace("Going online.");
        paused = false;
    }

    /**
     * Request that the engine throttle its links. You must use unthrottle to resume normal
     * operation.
     */
    public final void throttle() {
        throttled = true;
    }

    /**
     * Resume operation after a throttle call.
     */
    public final void unthrottle() {
        throttled = false;
    }

    /**
     * Suspend the TCP link processing without disconnecting. Use resume to continue.
     */
    public final void suspend() {
        suspended = true;
    }

    /**
     * Resumes after a suspend call.
     */
    public final void resume() {
        suspended = false;
    }

    /**
     * Call this method to tell the engine to stop the worker thread; waits for it to finish.
     */
    public final void stop() {
        log("PCNXUEngine: stopping");
        // The worker exits after seeing it, which can take one 100 ms sleep or longer.
        running = false;
        try {
            // An interrupt returns early without waiting for the worker to finish.
            worker.join();
        } catch (InterruptedException exception) {
        }
    }

    /**
     * Returns whether or not the engine is in the "paused" state. The worker thread may not
     * have acted on it yet.
     */
    public final boolean isPaused() {
        return paused;
    }

    /**
     * Retrieve the buffered input stream of the TCP connection.
     */
    public final InputStream getInputStream() {
        return input;
    }

    /**
     * Retrieve the buffered output stream of the TCP connection.
     */
    public final OutputStream getOutputStream() {
        return output;
    }

    /**
     * Send a file via the UDP link. Fails if the engine is not connected.
     */
    public final void sendFile(final File file) throws CoreException {
        // Rejects the call with code 212 until the worker has finished a full connect.
        if (disconnected) {
            throw new CoreException(212);
        }
        udpLink.setInputFile(file);
    }

    /**
     * Handle an engine event: tracks when the connection came up and goes offline on some
     * failures.
     */
    @Override
    public final void handleEvent(final CoreEvent event) {
        switch (event.getID()) {
            case 2099: {
                connectedSince = System.currentTimeMillis();
                break;
            }
            case 2100: {
                connectedSince = -1;
                break;
            }
            case 2101: {
                connectedSince = -1;
                break;
            }
            case 2102: {
                break;
            }
            case 2103: {
                break;
            }
            case 2104: {
                // The mode test reduces to mode 1: in that mode the uptime starts with event 2104,
                // not 2099.
                if (profile.getConnMode() != 2 && profile.getConnMode() == 1) {
                    connectedSince = System.currentTimeMillis();
                }
                break;
            }
            case 2105: {
                // In mode 2 event 2105 is ignored. In other modes it takes the engine offline, and
                // mode 1 also clears its uptime.
                if (profile.getConnMode() != 2) {
                    if (profile.getConnMode() == 1) {
                        connectedSince = -1;
                    }
                    goOffline();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void addListener(final EngineListener listener) {
        this.listener = ListenerMulticaster.add(this.listener, listener);
    }

    @Override
    public final void removeListener(final EngineListener listener) {
        this.listener = ListenerMulticaster.remove(this.listener, listener);
    }

    @Override
    public final void dispatchEvent(final CoreEvent anEvent) {
        if (listener == null) {
            return;
        }
        listener.handleEvent(anEvent);
    }

    final void postEvent(final int id) {
        final CoreEvent event = new CoreEvent(this, id);
        // Events go through the AWT system event queue, so listeners run on the event dispatch
        // thread, not on the worker.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    final void postEventWithArg(final int id, final int arg) {
        final CoreEvent event = new CoreEvent(this, id, arg);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /**
     * Post the progress of the file being sent, in percent of its bytes.
     */
    final void reportFileProgress(final int total, final int read) {
        postEventWithArg(2111, total > 0 ? (int) (read * 100L / total) : 0);
    }

    final UdpLink getUdpLink() {
        return udpLink;
    }

    /**
     * Send a packet on the datagram socket; returns false if there is no socket.
     */
    final boolean sendPacket(final DatagramPacket packet) throws IOException {
        if (multicastSocket == null) {
            return false;
        }
        multicastSocket.send(packet);
        return true;
    }

    /**
     * Receive a packet from the datagram socket; returns false if there is no socket.
     */
    final boolean receivePacket(final DatagramPacket packet) throws IOException {
        if (multicastSocket == null) {
            return false;
        }
        multicastSocket.receive(packet);
        return true;
    }

    /**
     * Disconnect from the remote host and reset state variables.
     */
    final void disconnect() {
        // Idempotent: the paused worker calls this on every pass. A TCP socket left from a setup
        // that failed after connecting is still closed.
        if (disconnected && socket == null) {
            return;
        }
        disconnected = true;
        tcpLink.reset();
        udpLink.pause();
        if (socket != null) {
            trace("Disconnecting from " + socket.getInetAddress().getHostAddress() + ":" + socket
                    .getPort());
            // Event 2100 is posted only when a TCP socket existed; modes without TCP post no
            // disconnect event here.
            postEvent(2100);
            try {
                // The socket is closed before the streams. An exception stops the remaining stream
                // closes, but the fields are cleared below regardless.
                socket.close();
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException exception) {
            }
        }
        socket = null;
        output = null;
        input = null;
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        multicastSocket = null;
    }

    /**
     * Peeks at the TCP input to test whether the remote side has closed the connection.
     */
    final boolean checkConnection() {
        try {
            // The socket timeout is dropped to 1 ms so the peek cannot block the worker. A timeout
            // means no data but the connection is alive, so it returns true.
            final int timeout = socket.getSoTimeout();
            socket.setSoTimeout(1);
            // mark and reset put the peeked byte back in the buffer, so the TCP link still reads
            // it.
            input.mark(500);
            final int check;
            // The earlier timeout is put back however the read ends, so later reads of the TCP
            // input keep it.
            try {
                check = input.read();
            } finally {
                socket.setSoTimeout(timeout);
            }
            input.reset();
            if (check != -1) {
                return true;
            }
            return false;
        } catch (SocketTimeoutException exception) {
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Body of the worker thread: applies profile changes, connects while the engine is online,
     * disconnects while it is paused and drives the TCP and UDP links until stopped.
     */
    static void runWorker(final NetworkEngine engine) {
        // The worker keeps its own copy of the profile, so a setProfile call takes effect only
        // when the next diff sees it, and only while the engine is online.
        final ConnectionProfile active = new ConnectionProfile(engine.profile);
        while (engine.running) {
            try {
                // The loop wakes every 100 ms, so pause, stop and profile changes can take up to
                // that long to be noticed.
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
            }
            // While paused, every pass calls disconnect. That is cheap because disconnect returns
            // at once when already disconnected.
            if (!engine.paused) {
                try {
                    // A nonzero diff is a bitmask of changed fields. Bits in 0x33 force a
                    // reconnect; other changes are copied in and applied to the open connection.
                    final int changes = active.diffFields(engine.profile);
                    if (changes != 0) {
                        log("PCNXUEngine: changing profile");
                        active.copyFrom(engine.profile);
                        // some changes need a new connection
                        if ((changes & 0x33) != 0) {
                            engine.disconnect();
                        }
                    }
                    // Validation runs before any socket is opened. Mode 2 needs a multicast group
                    // address; other modes reject wildcard and multicast addresses with code 211.
                    if (engine.disconnected) {
                        // mode 2 is multicast and needs a multicast group address
                        try {
                            final InetAddress address = InetAddress.getByAddress(active.getRemoteIPAddress());
                            if (active.getConnMode() == 2 && !address.isMulticastAddress()) {
                                throw new CoreException(210);
                            }
                            if (active.getConnMode() != 2
                                    && (address.isAnyLocalAddress() || address.isMulticastAddress())) {
                                throw new CoreException(211);
                            }
                        } catch (UnknownHostException exception) {
                            throw new CoreException(211);
                        }
                        // Only mode 0 opens a TCP socket. Modes 1 and 2 run on the datagram socket
                        // alone, so socket, input and output stay null for them.
                        if (engine.socket == null && active.getConnMode() == 0) {
                            try {
                                engine.socket = new Socket();
                                final InetSocketAddress remote = new InetSocketAddress(
                                        InetAddress.getByAddress(active.getRemoteIPAddress()), active.getRemotePort());
                                trace("Connecting to " + active.getRemoteAddressText() + ":" + active.getRemotePort());
                                // The 10000 ms connect limit is fixed here and does not use the
                                // timeout field.
                                engine.socket.connect(remote, 10000);
                                trace("Connected to " + active.getRemoteAddressText() + ":" + active.getRemotePort());
                                engine.input = new BufferedInputStream(engine.socket.getInputStream());
                                engine.output = new BufferedOutputStream(engine.socket.getOutputStream());
                                engine.postEvent(2099);
                            } catch (SocketTimeoutException exception) {
                                engine.socket = null;
                                engine.input = null;
                                engine.output = null;
                                // Failure events are posted only if the engine is still online. A
                                // goOffline during the blocking connect then ends it quietly.
                                if (!engine.paused) {
                                    trace("Connect to " + active.getRemoteAddressText() + ":" + active.getRemotePort()
                                            + " timed out");
                                    engine.postEvent(2102);
                                }
                                // Throwing leaves disconnected true and reaches the catch below,
                                // which takes the engine offline. A failed connect is not retried
                                // until goOnline is called again.
                                throw new CoreException(201);
                            } catch (IOException exception) {
                                engine.socket = null;
                                engine.input = null;
                                engine.output = null;
                                if (!engine.paused) {
                                    trace("Connect to " + active.getRemoteAddressText() + ":" + active.getRemotePort()
                                            + " failed");
                                    logException(exception);
                                    engine.postEvent(2103);
                                }
                                throw new CoreException(202);
                            }
                        }
                        if (engine.multicastSocket == null) {
                            try {
                                if (active.getConnMode() == 2) {
                                    // In mode 2 the socket binds the profile port and joins the
                                    // group. Other modes bind the local port and use the socket
                                    // only for point-to-point datagrams.
                                    engine.multicastSocket = new MulticastSocket(active.getRemotePort());
                                    engine.multicastSocket.setTimeToLive(128);
                                    log("PCNXUEngine: joining multicast group " + active.getRemoteAddressText());
                                    engine.multicastSocket.joinGroup(InetAddress.getByAddress(active.getRemoteIPAddress()));
                                    engine.multicastSocket.setLoopbackMode(true);
                                } else {
                                    engine.multicastSocket = new MulticastSocket(active.getAudioPort());
                                }
                                // Receive timeout is 100 ms for codec 5 and 200 ms otherwise.
                                // receivePacket blocks at most that long, which bounds how long a
                                // UDP poll can hold up this loop.
                                if (active.getVocoder() == 5) {
                                    engine.multicastSocket.setSoTimeout(100);
                                } else {
                                    engine.multicastSocket.setSoTimeout(200);
                                }
                            } catch (IOException exception) {
                                if (engine.multicastSocket != null) {
                                    engine.multicastSocket.close();
                                }
                                engine.multicastSocket = null;
                                logException(exception);
                                engine.postEvent(2106);
                                throw new CoreException(203);
                            }
                        }
                        engine.tcpLink.start();
                        engine.udpLink.unpause();
                        // Cleared only after both sockets exist and both links started. Any
                        // exception above leaves it true, so the next online pass retries the
                        // whole setup.
                        engine.disconnected = false;
                    }
                    // Runs on every pass in mode 0. A peer close raises code 200, which sends the
                    // engine offline through the catch.
                    if (active.getConnMode() == 0 && !engine.checkConnection()) {
                        trace("Connection to " + engine.socket.getInetAddress().getHostAddress() + ":"
                                + engine.socket.getPort() + " ended by remote side");
                        engine.postEvent(2101);
                        throw new CoreException(200);
                    }
                    // Suspend (Mute) idles the TCP link. Throttle keys the transmitter and idles
                    // the TCP link too, unless the profile is full duplex, in which case TCP keeps
                    // polling.
                    if (!engine.suspended && (active.isFullDuplex() || !engine.throttled)) {
                        engine.tcpLink.poll();
                    } else {
                        engine.tcpLink.idle();
                    }
                    if (engine.throttled) {
                        engine.udpLink.startTalking();
                    } else {
                        engine.udpLink.stopTalking();
                    }
                } catch (CoreException exception) {
                    // Only validation failures get their own events; every CoreException ends with
                    // the engine offline.
                    if (exception.getCode() == 210) {
                        engine.postEvent(2109);
                    } else if (exception.getCode() == 211) {
                        engine.postEvent(2110);
                    }
                    engine.goOffline();
                }
            } else {
                engine.disconnect();
            }
        }
        // Final teardown repeats disconnect without its early return, so sockets left open are
        // still closed when running goes false.
        engine.tcpLink.close();
        engine.udpLink.stop();
        if (engine.socket != null) {
            trace("Disconnecting from " + engine.socket.getInetAddress().getHostAddress() + ":"
                    + engine.socket.getPort());
            engine.postEvent(2100);
            try {
                engine.socket.close();
                if (engine.input != null) {
                    engine.input.close();
                }
                if (engine.output != null) {
                    engine.output.close();
                }
            } catch (IOException exception) {
            }
        }
        engine.socket = null;
        engine.output = null;
        engine.input = null;
        if (engine.multicastSocket != null) {
            engine.multicastSocket.close();
        }
        engine.multicastSocket = null;
    }
}
