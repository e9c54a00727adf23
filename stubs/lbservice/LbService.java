package lbservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the load balancing service that runs beside each terminal server, written from the
 * client's side (hob.rdpsound.LoadBalancer). It listens on a UDP port of 127.0.0.1 and answers each
 * query ("QRX LB\0" "Q\0" and tags) with one reply ("QRX LB\0" "R\0" and tags) describing the one
 * server it was configured with: load (tag 0, hundredths of a percent), name (14), address and RDP
 * port (18) and, when the query names an application (tag 2, empty for any), each matching
 * published application (48). The reply goes to the query's port tag (7), else to the sender.
 * A tag is a varint length that counts its own bytes, a type byte, then its data.
 */
public class LbService implements Runnable {
    private final DatagramSocket socket;
    private final byte[] address;
    private final int rdpPort;
    private final int load;
    private final String name;
    private final String[][] apps;

    /** apps holds {name, title, command} per published application. */
    public LbService(String address, int rdpPort, int load, String name, String[][] apps) throws IOException {
        this.address = InetAddress.getByName(address).getAddress();
        this.rdpPort = rdpPort;
        this.load = load;
        this.name = name;
        this.apps = apps;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "lb service stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    public void run() {
        byte[] buffer = new byte[1536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] reply = answer(ByteBuffer.wrap(buffer, 0, packet.getLength()), packet);
                if (reply != null)
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // a malformed query gets no answer
            }
        }
    }

    private byte[] answer(ByteBuffer query, DatagramPacket packet) {
        if (!readZ(query).equals("QRX LB") || !readZ(query).equals("Q"))
            return null;
        String app = null;
        while (query.hasRemaining()) {
            int end = query.position();
            end += readVarint(query);
            switch (query.get() & 0xff) {
            case 2:
                app = new String(query.array(), query.position(), end - query.position(), StandardCharsets.UTF_8);
                break;
            case 7:
                packet.setPort(query.getShort() & 0xffff);
                break;
            default:
                break;
            }
            query.position(end);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("QRX LB\0R\0".getBytes(StandardCharsets.US_ASCII));
        tag(out, 0, new byte[] {(byte) (load >> 8), (byte) load});
        tag(out, 14, name.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        target.writeBytes(address);
        target.write(rdpPort >> 8);
        target.write(rdpPort);
        tag(out, 18, target.toByteArray());
        for (int i = 0; app != null && i < apps.length; i++) {
            if (app.length() > 0 && !app.equals(apps[i][0]))
                continue;
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            for (int item = 0; item < 3; item++)
                tag(entry, item, apps[i][item].getBytes(StandardCharsets.UTF_8));
            tag(out, 48, entry.toByteArray());
        }
        return out.toByteArray();
    }

    private static String readZ(ByteBuffer in) {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.get()) != 0;)
            text.append((char) c);
        return text.toString();
    }

    private static int readVarint(ByteBuffer in) {
        int value = 0;
        byte b;
        do {
            b = in.get();
            value = (value << 7) | (b & 0x7f);
        } while (b < 0);
        return value;
    }

    private static void tag(ByteArrayOutputStream out, int type, byte[] data) {
        int length = 1 + data.length;
        int size = 1;
        while (((length + size) >>> (7 * size)) != 0)
            size++;
        int value = length + size;
        for (int shift = 7 * (size - 1); shift > 0; shift -= 7)
            out.write(((value >>> shift) & 0x7f) | 0x80);
        out.write(value & 0x7f);
        out.write(type);
        out.writeBytes(data);
    }
}
