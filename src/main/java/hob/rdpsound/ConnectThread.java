/*
 * Runs on its own thread and walks an EndpointList, one endpoint at a time and one address within
 * it at a time, until a ConnectListener accepts a socket or declines to go on. Every listener
 * callback, every step of the route's iteration and every read of the one-slot abort flag happens
 * while holding the shared lock, so another thread can stop it by setting the flag under that
 * lock. Name resolution holds only the endpoint's own monitor. The TCP connect holds no lock at
 * all.
 */
package hob.rdpsound;

import app.io.ConnectListener;
import app.io.EndpointList;
import app.io.IoUtil;
import app.io.ProxyEndpoint;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class ConnectThread extends Thread {

    /**
     * Shared monitor that guards the abort flag, the route's iteration state and every listener
     * callback.
     */
    private final Object lock;
    /**
     * One-slot array, so the creator keeps a reference it can set to true; this thread only reads
     * it, under lock.
     */
    private final boolean[] abortFlag;
    private final EndpointList route;
    private final ConnectListener listener;
    private final int localPort;
    private final int timeout;

    ConnectThread(Object lock, boolean[] abortFlag, EndpointList route,
                  ConnectListener listener, int localPort, int timeout, String name) {
        super(name);
        this.lock = lock;
        this.abortFlag = abortFlag;
        this.route = route;
        this.listener = listener;
        this.localPort = localPort;
        this.timeout = timeout;
    }

    public void run() {
        // Value handed to onSocket when the route runs out: it stays 1 if no endpoint has resolved
        // yet and becomes 2 once any endpoint resolves, and it is never reset during the run.
        int status = 1;
        while (true) {
            String host;
            ProxyEndpoint endpoint;
            int port;
            synchronized (lock) {
                if (abortFlag[0]) {
                    return;
                }
                // When the route is exhausted, the listener decides through onSocket whether to
                // start over; a route with nothing left after resetAll ends the thread instead of
                // spinning.
                if (!route.nextEndpoint()) {
                    if (!listener.onSocket(status, null)) {
                        return;
                    }
                    route.resetAll();
                    if (!route.hasNextEndpoint()) {
                        return;
                    }
                    continue;
                }
                endpoint = route.getCurrent();
                host = endpoint.getHost();
                port = endpoint.getPort();
                if (!listener.onServer(host, port)) {
                    return;
                }
            }
            boolean addressesReset = false;
            // Resolution is serialized per endpoint while the shared lock is free, so other
            // threads can take the lock during a slow lookup.
            synchronized (endpoint) {
                if (!endpoint.isResolved()) {
                    try {
                        route.resolveEndpoint(endpoint);
                    } catch (UnknownHostException ex) {
                        System.err.println(new StringBuffer().append("Unable to reach server '")
                                .append(host).append("': ").append(ex.getMessage()).toString());
                        synchronized (lock) {
                            if (abortFlag[0] || !listener.onServerEvent(host, 1, ex.getMessage())) {
                                return;
                            }
                        }
                        // A resolution failure is reported as server event 1; if the listener
                        // returns true, the loop moves on to the next endpoint.
                        continue;
                    }
                }
                status = 2;
            }
            while (true) {
                InetAddress address;
                synchronized (lock) {
                    if (abortFlag[0]) {
                        return;
                    }
                    // Runs only on the first pass for this endpoint, so the address cursor is
                    // rewound once before its addresses are tried.
                    if (!addressesReset) {
                        if (!listener.onServerEvent(host, 0, null)) {
                            return;
                        }
                        endpoint.resetIndex();
                        addressesReset = true;
                    }
                    // No addresses left: leave the inner loop and advance to the next endpoint.
                    if (!endpoint.nextAddress()) {
                        break;
                    }
                    address = endpoint.currentAddress();
                    if (!listener.onAddress(address)) {
                        return;
                    }
                }
                try {
                    // Slot the listener may fill with a socket it opened itself; it is read only
                    // when the result is 2.
                    Socket[] socketReceiver = new Socket[1];
                    int connectResult;
                    synchronized (lock) {
                        if (abortFlag[0]) {
                            return;
                        }
                        // The last two flags tell the listener whether this is the final endpoint
                        // and the final address, computed before the attempt.
                        connectResult = listener.connectAddress(
                                address, port,
                                !route.hasNextEndpoint(),
                                !endpoint.hasNextAddress(),
                                socketReceiver);
                    }
                    // Result 1 ends the thread, 3 tries the next address, 4 abandons this
                    // endpoint, 2 takes the listener's socket, and any other value opens the
                    // socket here.
                    if (connectResult == 1) {
                        return;
                    }
                    if (connectResult == 3) {
                        continue;
                    } else if (connectResult == 4) {
                        break;
                    } else {
                        Socket socket;
                        if (connectResult == 2) {
                            socket = socketReceiver[0];
                        } else {
                            socket = IoUtil.getInstance().connect(
                                    address, port, localPort, timeout);
                        }
                        // If the run was not aborted and onSocket returns true, the listener now
                        // owns the socket and it stays open; in every other case it is closed
                        // below.
                        synchronized (lock) {
                            if (!abortFlag[0]) {
                                listener.onAddressEvent(address, 0, null);
                                if (listener.onSocket(0, socket)) {
                                    return;
                                }
                            }
                        }
                        if (socket != null) {
                            socket.close();
                        }
                        return;
                    }
                } catch (Throwable ex) {
                    // Any failure, including from connect or close, is logged and reported as
                    // address event 1; a true reply moves on to the next address.
                    System.err.println(new StringBuffer().append("Unable to connect to server '")
                            .append(address).append(":").append(port)
                            .append("': ").append(ex.getMessage()).toString());
                    synchronized (lock) {
                        if (abortFlag[0] || !listener.onAddressEvent(
                                address, 1, ex.getMessage())) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
