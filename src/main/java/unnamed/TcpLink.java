package unnamed;

// PLACEHOLDER: replaced by the receiving-side work.
final class TcpLink {
    TcpLink(NetworkEngine client) {
    }

    void start() {
    }

    void poll() {
    }

    void idle() {
    }

    void reset() {
    }

    void close() {
    }

    int getStatus() {
        return 0;
    }
}
