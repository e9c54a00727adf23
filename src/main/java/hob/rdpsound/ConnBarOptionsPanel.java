/*
 * Builds the connection bar options form inside the given parent container and fills it from the
 * "connbar" subkey under root key 7. A click on OK reads the four fields, hands them to the bar,
 * and then writes them back to the registry and flushes it. A click on Cancel changes nothing.
 * Both buttons end in the same testRow(0, command) call on the listener, and any other action
 * command is ignored. Settings are loaded only once, in the constructor, so values changed
 * elsewhere later are not picked up by an open panel.
 */
package hob.rdpsound;

import app.io.BaseRegistry;
import app.io.Node;
import hob.ui.ComboComponent;
import hob.ui.PasswordComponent;
import hob.ui.RowPredicate;
import hob.ui.TextLabel;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Options of the connection bar: when it opens (on a click inside its range or anywhere along
 * the top), its scroll step and its open and close delays. OK applies them to the bar, stores
 * them under "connbar" and reports the command to the listener, as Cancel does without changes.
 */
class ConnBarOptionsPanel implements ActionListener {

    private final ConnectionBar bar;
    private final String command;
    private final RdpSettings2 settings;
    private final RowPredicate listener;
    private final ComboComponent showModeBox;
    private final PasswordComponent scrollField;
    private final PasswordComponent openDelayField;
    private final PasswordComponent closeDelayField;

    ConnBarOptionsPanel(ValueComponent parent, Object layoutCell, ConnectionBar bar, String command,
                        RdpSettings2 settings, RowPredicate listener) {
        this.bar = bar;
        this.command = command;
        this.settings = settings;
        this.listener = listener;
        WidgetFactory factory = parent.getFactory();
        ValueComponent panel = factory.createContainer(parent, layoutCell, factory.createEmpty());
        factory.createLabel(panel, factory.createLayoutCell(0, 0, 1, 1, 17, 0), "Show the bar on");
        showModeBox = factory.createStringSink(panel, factory.createLayoutCell(1, 0, 0, 1, 17, 2));
        showModeBox.addItem2("mouse over the top edge");
        showModeBox.addItem2("mouse over the bar");
        factory.createLabel(panel, factory.createLayoutCell(0, 1, 1, 1, 17, 0), "Scroll step (pixels)");
        scrollField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 1, 0, 1, 17, 2), 10, 1);
        factory.createLabel(panel, factory.createLayoutCell(0, 2, 1, 1, 17, 0), "Open delay (ms)");
        openDelayField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 2, 0, 1, 17, 2), 10, 1);
        factory.createLabel(panel, factory.createLayoutCell(0, 3, 1, 1, 17, 0), "Close delay (ms)");
        closeDelayField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 3, 0, 1, 17, 2), 10, 1);
        TextLabel okButton = factory.createButton(panel, factory.createLayoutCell(0, 4, 1, 1, 17, 0), "OK");
        okButton.setActionCommand("O");
        okButton.addActionListener(this);
        TextLabel cancelButton = factory.createButton(panel, factory.createLayoutCell(1, 4, 0, 1, 17, 0), "Cancel");
        cancelButton.setActionCommand("C");
        cancelButton.addActionListener(this);

        BaseRegistry registry = null;
        // These defaults match the fallbacks passed to parse in actionPerformed, so a missing
        // registry entry and an unreadable field give the same value.
        int showMode = 0, scrollStep = 2, openDelay = 150, closeDelay = 800;
        try {
            // Reading passes true to openConnection, while saving passes false.
            registry = settings.openConnection(true);
            Node node = registry.openSubKey(registry.getRootKey(7), "connbar");
            showMode = registry.getInt(node, "SHOWING", showMode);
            scrollStep = registry.getInt(node, "SCROLLING", scrollStep);
            openDelay = registry.getInt(node, "OPENDELAY", openDelay);
            closeDelay = registry.getInt(node, "CLOSEDELAY", closeDelay);
            // If one of the reads throws, the values read before it are kept and the later ones
            // stay at their defaults; for example, a failure on SCROLLING keeps the stored show
            // mode but uses a scroll step of 2.
            registry.closeKey(node);
        }
        catch (Exception exception) {
            // The defaults stay.
        }
        finally {
            // The registry is disposed in finally so it is released even when opening the subkey
            // or a read fails.
            if (registry != null)
                registry.dispose();
        }
        // Any stored value other than 1 selects the first item, so a stored 5 shows "mouse over
        // the top edge".
        showModeBox.setSelectedIndex(showMode == 1 ? 1 : 0);
        scrollField.setText(String.valueOf(scrollStep));
        openDelayField.setText(String.valueOf(openDelay));
        closeDelayField.setText(String.valueOf(closeDelay));
    }

    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        if ("O".equals(s)) {
            // The combo index is mapped straight to the stored mode: index 1 gives 1, and anything
            // else gives 0.
            int showMode = showModeBox.getSelectedIndex() == 1 ? 1 : 0;
            // Unparsable text falls back to the default, and negative numbers are clamped to zero:
            // "abc" gives 2, "-5" gives 0, " 7 " gives 7.
            int scrollStep = Math.max(parse(scrollField.getText(), 2), 0);
            int openDelay = Math.max(parse(openDelayField.getText(), 150), 0);
            int closeDelay = Math.max(parse(closeDelayField.getText(), 800), 0);
            // The bar is updated before saving, so a failed save still leaves the new values in
            // effect for the running bar.
            bar.setShowMode(showMode);
            bar.setScrollStep(scrollStep);
            bar.setOpenDelay(openDelay);
            bar.setCloseDelay(closeDelay);
            BaseRegistry registry = null;
            try {
                registry = settings.openConnection(false);
                Node node = registry.openSubKey(registry.getRootKey(7), "connbar");
                registry.setInt(node, "SHOWING", showMode);
                registry.setInt(node, "SCROLLING", scrollStep);
                registry.setInt(node, "OPENDELAY", openDelay);
                registry.setInt(node, "CLOSEDELAY", closeDelay);
                registry.closeKey(node);
                registry.flush();
            }
            catch (Exception exception) {
                // The error is only reported, and control still falls through to the listener call
                // below.
                settings.reportErrorWithCause("failed to save connection bar settings", exception);
            }
            finally {
                if (registry != null)
                    registry.dispose();
            }
        }
        else if (!"C".equals(s)) {
            // Commands other than "O" and "C" return without telling the listener.
            return;
        }
        // Reached after OK, whether or not the save succeeded, and after Cancel.
        listener.testRow(0, command);
    }

    private static int parse(String text, int defaultValue) {
        try {
            // Surrounding whitespace is trimmed so that values like " 150 " still parse.
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException exception) {
            return defaultValue;
        }
    }
}
