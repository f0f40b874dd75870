/*
 * Runs the audio sender's loop on its own named thread by handing the link to UdpLink.runWorker.
 */
package unnamed;

/**
 * The audio sender's worker thread.
 */
final class SenderThread extends Thread {
    private final UdpLink link;

    SenderThread(final UdpLink link, final String name) {
        super(name);
        this.link = link;
    }

    @Override
    public void run() {
        UdpLink.runWorker(link);
    }
}
