// Stands in for the remote radio unit the program links to: on one TCP and one UDP port of
// 127.0.0.1 it echoes console text over TCP and sends each UDP datagram back to its sender.
// Run: java stubs.RemoteUnit PORT (ends when killed); tests: new RemoteUnit(port) ... close().
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteUnit implements Closeable {
  private final ServerSocket server;
  private final DatagramSocket udp;
  private final List<Socket> links = new CopyOnWriteArrayList<>();

  public static void main(final String[] args) throws IOException {
    new RemoteUnit(Integer.parseInt(args[0]));
  }

  /** Binds both ports (UDP with address reuse, as the program's socket) and serves them on threads. */
  public RemoteUnit(final int port) throws IOException {
    InetAddress local = InetAddress.getLoopbackAddress();
    server = new ServerSocket(port, 50, local);
    udp = new DatagramSocket(null);
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(local, port));
    new Thread(this::accept, "RemoteUnit TCP").start();
    new Thread(this::bounce, "RemoteUnit UDP").start();
  }

  private void accept() {
    try {
      while (true) {
        Socket link = server.accept();
        links.add(link);
        System.out.println("RemoteUnit: connection from " + link.getRemoteSocketAddress());
        new Thread(() -> echo(link), "RemoteUnit console").start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  /** Sends every line (every byte) it receives back, until either side closes. */
  private void echo(final Socket link) {
    try (link) {
      link.getInputStream().transferTo(link.getOutputStream());
    } catch (IOException e) {
      // dropped
    }
    links.remove(link);
  }

  private void bounce() {
    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
    try {
      for (int count = 1; true; count++) {
        packet.setLength(65536);
        udp.receive(packet);
        udp.send(packet);
        if (count % 50 == 0) System.out.println("RemoteUnit: " + count + " datagrams sent back");
      }
    } catch (IOException e) {
      // closed
    }
  }

  /** Closes both ports and drops every TCP connection. */
  public void close() throws IOException {
    server.close();
    udp.close();
    for (Socket link : links) link.close();
  }
}
