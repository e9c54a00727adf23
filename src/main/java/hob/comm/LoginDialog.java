/*
 * Shows a modal AWT dialog asking for a user name, an optional password and an optional server,
 * then writes the answers back into the caller's array. The array holds user at index 0, password
 * at 1 (null hides the password row) and title at 2, plus server at 3 when the length is exactly
 * 4. Because the constructor makes the dialog modal and calls show(), it blocks until the dialog
 * is dismissed. The caller then reads confirmed and the array.
 */
package hob.comm;

import app.tools.WindowUtils;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

/**
 *
 * A simple dialog that is used to solicit user credentials
 *
 */
public class LoginDialog extends Dialog implements ActionListener, KeyListener, WindowListener {
    /**
     * Becomes true only through confirm (OK or Enter); Cancel and the window close box leave it
     * false.
     */
    public boolean confirmed = false;
    /**
     * The caller's array; it is read during construction and written in place by confirm or
     * cancel.
     */
    String[] values;
    Label passwordLabel = new Label();
    Label userLabel = new Label();
    Label serverLabel = new Label();
    TextField userField = new TextField();
    TextField passwordField = new TextField();
    TextField serverField = new TextField();
    Panel buttonPanel = new Panel();
    Button okButton = new Button();
    Button cancelButton = new Button();
    /**
     * Makes addNotify apply the inset adjustment only once, even if addNotify runs again.
     */
    boolean positioned = false;

    public LoginDialog(Frame frame, String[] values) {
        super(frame);
        // German labels replace the English ones when the default locale language is "de"; "OK"
        // and "Server" are never translated.
        String userTxt = "User Name:", passwordTxt = "Password:", cancelTxt = "Cancel";
        Locale l = Locale.getDefault();
        if (l.getLanguage().equalsIgnoreCase("DE")) {
            userTxt = "Benutzer-Name:";
            passwordTxt = "Passwort:";
            cancelTxt = "Abbrechen";
        }
        this.values = values;
        setLayout(new GridBagLayout());

        setBackground(SystemColor.control);
        setSize(400, 170);

        setVisible(false);
        userLabel.setText(userTxt);
        add(userLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            10, 20, 0, 0), 0, 0));
        // values needs at least three entries, since values[2] is later used as the title.
        userField.setText(values[0]);
        add(userField, new GridBagConstraints(1, 0, 1, 1, 5.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            10, 0, 0, 20), 0, 0));
        // Without a password entry the password field is never added, yet confirm still writes its
        // empty text into values[1].
        if (values[1] != null) {
            passwordLabel.setText(passwordTxt);
            add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 20, 0, 0), 0, 0));
            passwordField.setEchoChar('*');
            passwordField.setBounds(180, 76, 180, 24);
            passwordField.setText(values[1]);
            add(passwordField, new GridBagConstraints(1, 1, 1, 1, 5.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 0, 20), 0, 0));
        }
        // The server row appears only for exactly four entries; any other length ignores
        // values[3].
        if (values.length == 4) {
            serverLabel.setText("Server");
            add(serverLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 20, 0, 0), 0, 0));
            serverField.setBounds(180, 76, 180, 24);
            serverField.setText(values[3]);
            add(serverField, new GridBagConstraints(1, 2, 1, 1, 5.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 0, 20), 0, 0));
        }
        okButton.setLabel("OK");
        cancelButton.setLabel(cancelTxt);
        setTitle(values[2]);

        buttonPanel.setLayout(new GridBagLayout());
        // The button panel sits at grid row 4 and spans both columns below the optional rows.
        add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(30, 20, 10, 20), 0, 0));

        buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 20, 0, 20), 20, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 20, 0));
        addWindowListener(this);
        passwordField.addKeyListener(this);
        userField.addKeyListener(this);
        serverField.addKeyListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        WindowUtils.center(this);
        // Modality is set before show(), so show() blocks until dispose or hide. When the
        // constructor returns, confirmed and values already reflect the user's choice.
        setModal(true);
        show();
    }

    /**
     * The size is read before super.addNotify because the insets are only known once the peer
     * exists. The dialog then grows by its insets and every component shifts by the top-left
     * inset, so the 400x170 area stays free for content.
     */
    public void addNotify() {
        // Record the size of the window prior to
        // calling parents addNotify.
        Dimension d = getSize();
        super.addNotify();
        if (positioned) {
            return;
        }
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        positioned = true;
    }

    /**
     * Centers on the parent before showing, e.g. parent x=100 and width 800 with dialog width 400
     * gives x = 100 + (800 - 400) / 2 = 300.
     */
    public void setVisible(boolean flag) {
        if (flag) {
            Rectangle parentBounds = getParent().getBounds();
            Rectangle bounds = getBounds();
            setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
                parentBounds.y + (parentBounds.height - bounds.height) / 2);
        }
        super.setVisible(flag);
    }

    /**
     * Only hides the dialog and leaves values untouched, so the caller sees confirmed false with
     * values[0] unchanged. Cancel, by contrast, sets values[0] to null.
     */
    public void windowClosing(WindowEvent event) {
        if (event.getSource() == this) {
            setVisible(false);
        }
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == okButton) {
            confirm();
        } else if (source == cancelButton) {
            cancel();
        }
    }

    /**
     * Copies all fields into values before dispose, so the blocked constructor returns with the
     * new entries.
     */
    public void confirm() {
        confirmed = true;
        values[1] = passwordField.getText();
        values[0] = userField.getText();
        if (values.length == 4) {
            values[3] = serverField.getText();
        }
        dispose();
    }

    /**
     * Signals cancellation only by setting values[0] to null; the other entries keep their
     * original contents.
     */
    public void cancel() {
        values[0] = null;
        dispose();
    }

    /**
     * Enter in any of the three text fields confirms, and it acts on key release.
     */
    public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            confirm();
        }
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }
}
