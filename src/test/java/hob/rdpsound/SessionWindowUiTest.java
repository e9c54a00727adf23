package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.a.widgets.BaseButton;
import hob.a.widgets.TextLabel;
import hob.hltc.RdpConstants;
import hob.hltc.compress.KeyboardLayouts;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.BatchListener;
import hob.rdp.FrameEncoder;
import hob.rdp.Offset;
import hob.rdp.Rect;
import hob.rdp.SocketConnection;
import hob.ui.TreeComponent;
import hob.ui.WidgetFactory;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The session window's own controls. Its keyboard (AwtKeyboard) cannot be built here (no keyboard
 * database), so drawRegion stops before it sets the window and the keyboard handler; the tests put
 * in place what it would have set: the frame, and a handler of the base class the keyboards share.
 */
public class SessionWindowUiTest {

    private final Frame top = new Frame("start");

    @After
    public void dispose() {
        top.dispose();
    }

    private static RdpSettings2 settings(Hashtable values) {
        JwtClientBase host = new TestHost();
        return new RdpSettings2(values, null, null, host, "test", false);
    }

    /**
     * Reads the field and sets it first only when value is non-null, so passing null just reads
     * it.
     */
    private static Object field(Object target, Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null)
            f.set(target, value);
        return f.get(target);
    }

    /**
     * Dispatched on this thread in the order a pointer produces them. The click count is 1 only on
     * press and release.
     */
    private static void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    }

    /** The bar as drawRegion builds it shows the session's title; minimize and close act on it. */
    @Test(timeout = 30000)
    public void connectionBarShowsTheTitleAndItsButtonsActOnTheSession() throws Exception {
        RdpConstants.initialize();
        // Port 0 takes a free port. The backlog of one lets the client connect before accept is
        // called.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        try {
            Hashtable values = new Hashtable();
            values.put("DISPLAYNAME", "desk");
            values.put("TITLE", "Test");
            RdpSettings2 settings = settings(values);
            WidgetFactory factory = DialogFactory.createDialog(top, null);
            SocketConnection transport = new SocketConnection(client, client.getInputStream(),
                client.getOutputStream(), 0);
            SessionWindow2 session = new SessionWindow2(null, settings, transport,
                new ProtocolLayer(transport, null, null, null), factory.getLayout(), null, null);
            TreeComponent window = factory.createWidget(factory.getLayout(), 1, "session");
            field(session, SessionWindow2.class, "currentWindow", window);
            field(session, SessionWindow2.class, "activeKeyboard",
                new KeyHotkeyHandler("", session, KeyboardLayouts.create(settings), 11, false) {});

            ConnectionBar bar = new ConnectionBar(session, settings, factory);
            String title = null;
            BaseButton minimize = null, close = null;
            for (Component c : bar.getComponents()) {
                // The title is read from the label's own field. The buttons are told apart only by
                // their labels "M" and "C".
                if (c instanceof TextLabel)
                    title = (String) field(c, TextLabel.class, "text", null);
                else if (c instanceof BaseButton && "M".equals(((BaseButton) c).getLabel()))
                    minimize = (BaseButton) c;
                else if (c instanceof BaseButton && "C".equals(((BaseButton) c).getLabel()))
                    close = (BaseButton) c;
            }
            // DISPLAYNAME and TITLE joined by " - ".
            assertEquals("desk - Test", title);
            click(minimize);
            assertEquals(Frame.ICONIFIED, ((Frame) window.getValue()).getState());
            // Close ends the session: the server sees the connection go.
            click(close);
            // A close that never reaches the socket fails after 10 s instead of blocking until the
            // test timeout. Read returns -1 once the client side has closed.
            peer.setSoTimeout(10000);
            assertEquals(-1, peer.getInputStream().read());
        } finally {
            peer.close();
            client.close();
            server.close();
        }
    }

    /**
     * A hotkey goes out as the key sequence it stands for, the keypad's Caps Lock button switches
     * caps lock on and off by synchronize events, and Caps Lock pressed sets the state read back.
     */
    @Test(timeout = 30000)
    public void hotkeysAndKeypadLockButtonsGoOutAsInputEvents() throws Exception {
        Hashtable values = new Hashtable();
        // hotkey 1 (Ctrl+Alt+Del) on Ctrl+Alt+End: modifier mask 0xa, key code 0x23
        values.put("KEYCOMBINATIONS", "0,0,a,23");
        RdpSettings2 settings = settings(values);
        FrameEncoder encoder = KeyboardLayouts.create(settings);
        final List<String> sent = new ArrayList<String>();
        // Records each event as top:right:bottom with right and bottom in hex, the form of the
        // expected list at the end.
        encoder.process(new BatchListener() {
            public void onRects(Rect[] rects, int count) {
                try {
                    for (int i = 0; i < count; i++)
                        sent.add(field(rects[i], Rect.class, "top", null) + ":"
                            + Integer.toHexString((Integer) field(rects[i], Rect.class, "right", null)) + ":"
                            + Integer.toHexString((Integer) field(rects[i], Rect.class, "bottom", null)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            public void onOffsets(Offset[] offsets, int count) {}
        }, 0);
        SessionWindow2 session = new SessionWindow2(null, settings, null, null, null, null, null);
        KeyHotkeyHandler keys = new KeyHotkeyHandler("", session, encoder, 11, false) {};

        // What AwtKeyboard does with a key press and its release.
        assertEquals(0, keys.matchHotkey(35, true, true, true));
        assertEquals(1, keys.matchHotkey(35, true, false, true));
        // The key that fired the hotkey is taken, not sent on.
        assertTrue(keys.consumeKey(35));
        // What KeypadPanel's Caps Lock button does, twice.
        assertTrue(keys.setModifierState(4, true));
        assertTrue(keys.setModifierState(4, false));
        // Key code 58 goes out as 3a, down and then up (flag 8000).
        keys.sendKey(58, false);
        keys.sendKey(58, true);
        assertTrue(keys.isStateFlagSet());
        // The first six events are the hotkey's key sequence, pressed in order and released in
        // reverse.
        assertEquals(Arrays.asList("4:0:1d", "4:0:38", "4:100:53", "4:8100:53", "4:8000:38", "4:8000:1d",
            "0:0:4", "0:0:0", "4:0:3a", "4:8000:3a"), sent);
    }
}
