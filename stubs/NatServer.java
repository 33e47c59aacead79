// Stand-in for the NAT-check server, which no package serves: run with
// `java stubs/NatServer.java PORT`. It answers each "GG2" datagram with the address and port
// that the datagram came from, as "your address is IP:PORT;".
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class NatServer {
  public static void main(String[] args) throws Exception {
    try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]))) {
      byte[] buffer = new byte[1600];
      while (true) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        if (new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1).equals("GG2")) {
          String answer = "your address is " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + ";";
          socket.send(new DatagramPacket(answer.getBytes(StandardCharsets.ISO_8859_1), answer.length(), packet.getSocketAddress()));
          System.out.println("answered: " + answer);
        }
      }
    }
  }
}
