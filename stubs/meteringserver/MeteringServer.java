package meteringserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the metering server that counts the sessions' use, written from the client's side
 * (hob.metering.MeteringClient). It listens on 127.0.0.1, on TCP for the client's frame (frame
 * length, five header fields of which the fifth is the command 11, the payload length, each 32 bit
 * big-endian, then the payload) and on UDP of the same port for the payload alone. The payload is a
 * usage report: type 5, the UDP answer port and the interval in seconds (32 bit each), then the
 * sender's address, the client's name and the request table (16 bit request id and 16 bit count
 * per request), each behind a 16 bit length. The reports are kept for whoever started it.
 * It never grants: no acknowledgement (type 6 with an interval) is ever sent; a TCP connection is
 * closed once its report is read and a UDP report gets no answer, so the client counts the
 * metering as failed.
 */
public class MeteringServer {
    /** A usage report as received: the sender's address, the client's name, request id to count. */
    public static class Report {
        public String address, user;
        public final Map<Integer, Integer> requests = new LinkedHashMap<>();
    }

    private final ServerSocket server;
    private final DatagramSocket udp;
    private final List<Report> reports = new ArrayList<>();

    public MeteringServer(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, local);
        udp = new DatagramSocket(server.getLocalPort(), local);
        start(this::acceptTcp);
        start(this::receiveUdp);
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop, "metering server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        udp.close();
        server.close();
    }

    /** The reports received so far, after waiting up to timeoutMillis for at least count of them. */
    public synchronized List<Report> awaitReports(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; reports.size() < count && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return new ArrayList<>(reports);
    }

    private void acceptTcp() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                int[] header = new int[7];
                for (int i = 0; i < header.length; i++)
                    header[i] = in.readInt();
                byte[] payload = new byte[header[6]];
                in.readFully(payload);
                if (header[0] == 28 + payload.length && header[5] == 11)
                    keep(payload, payload.length);
                // closed without an acknowledgement: the refusal
            } catch (IOException | RuntimeException e) {
                // a broken frame is no report
            }
        }
    }

    private void receiveUdp() {
        byte[] buffer = new byte[1500];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                keep(buffer, packet.getLength());
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // a malformed report is dropped, unanswered like every other
            }
        }
    }

    private void keep(byte[] data, int length) {
        ByteBuffer in = ByteBuffer.wrap(data, 0, length);
        if (in.getInt() != 5)
            return;
        in.getInt(); // UDP answer port: never answered
        in.getInt(); // interval
        Report report = new Report();
        report.address = new String(block(in), StandardCharsets.UTF_8);
        report.user = new String(block(in), StandardCharsets.UTF_8);
        ByteBuffer table = ByteBuffer.wrap(block(in));
        while (table.remaining() >= 4)
            report.requests.put(table.getShort() & 0xFFFF, table.getShort() & 0xFFFF);
        synchronized (this) {
            reports.add(report);
            notifyAll();
        }
    }

    private static byte[] block(ByteBuffer in) {
        byte[] b = new byte[in.getShort() & 0xFFFF];
        in.get(b);
        return b;
    }
}
