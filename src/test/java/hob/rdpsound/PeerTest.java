/*
 * Checks Peer's bindings and full label on a loopback Peer. A second AppEntry with a name already
 * bound is refused and gets no peer, while the first stays the one findBinding returns.
 * getFullLabel gives the address text when there is no label and the label alone while unverified,
 * and it adds the address in brackets once isVerified is set.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class PeerTest {

    private static AppEntry app(String name) {
        AppEntry app = new AppEntry();
        app.name = name;
        return app;
    }

    @Test
    public void applicationsAreBoundOncePerName() {
        Peer server = new Peer(InetAddress.getLoopbackAddress());
        AppEntry first = app("calc");
        assertTrue(server.addBinding(first));
        assertSame(server, first.getServer());

        AppEntry again = app("calc");
        assertFalse(server.addBinding(again));
        assertNull(again.getPeer());

        assertTrue(server.addBinding(app("notepad")));
        assertSame(first, server.findBinding("calc"));
        assertNull(server.findBinding("paint"));
    }

    @Test
    public void ambiguousLabelShowsTheAddress() {
        Peer server = new Peer(InetAddress.getLoopbackAddress());
        // The fields are set one at a time so that each assertion sees exactly one more field
        // filled in.
        server.ipText = "127.0.0.1";
        assertEquals("127.0.0.1", server.getFullLabel());
        server.label = "SRV1";
        assertEquals("SRV1", server.getFullLabel());
        server.isVerified = true;
        assertEquals("SRV1 (127.0.0.1)", server.getFullLabel());
    }
}
