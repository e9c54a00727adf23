/*
 * Builds a dialog panel for viewing and reassigning 14 keyboard shortcuts held by the host's
 * KeyHotkeyHandler. Each shortcut takes two ints in the handler's key table and in savedKeys: the
 * modifier bits (1 Shift, 2 Ctrl, 8 Alt) at index 2*row and the key code at 2*row+1. Choosing a
 * list row calls showRow, which shows the live and saved combinations. Key events in the capture
 * field build a candidate that the S button stores, while C clears a row, D restores its saved
 * value and A reloads the whole table. L, R and E move a row into or out of a pending matched
 * state tracked by selectedRow, and showRow and the C, D and S buttons end that state before
 * changing anything.
 */
package hob.rdpsound;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import app.io.PlatformInfo;
import hob.ui.ListComponent;
import hob.ui.PasswordComponent;
import hob.ui.TextLabel;
import hob.ui.Tooltipped;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import hob.hltc.RdpConstants;

class HotkeyPanel implements ActionListener, ItemListener, KeyListener {
    private ListComponent keyChoice;
    private TextLabel clearButton;
    private TextLabel defaultButton;
    private PasswordComponent shortcutField;
    private PasswordComponent captureField;
    private TextLabel storeButton;
    private PasswordComponent modifierField;
    private Tooltipped descriptionLabel;
    private TextLabel leftButton;
    private TextLabel editButton;
    private TextLabel rightButton;
    /**
     * Description text for each row, shown as the description label's tooltip.
     */
    private String[] rowLabels;
    /**
     * Snapshot of the handler's combinations taken when the panel is built, in the same
     * two-ints-per-row layout; the D button and the Default button's visibility compare against
     * it.
     */
    private int[] savedKeys;
    /**
     * Key code of the last accepted capture, or 0 when nothing is storable; pendingModifiers holds
     * its modifier bits.
     */
    private int pendingKey;
    private int pendingModifiers;
    /**
     * Row put into the matched state by L or R, or -1 when no row is.
     */
    private int selectedRow;
    /**
     * Modifier bits collected from modifier-only presses in the capture field, cleared on every
     * key release.
     */
    private int modifiers;
    private SessionWindow2 host;
    private AwtKeyboard keyHandler;

    /**
     * Formats a combination as modifier names in the fixed order Ctrl, Alt, Shift, each followed
     * by '+', then the key name if keyCode is non-zero; KeyEvent codes 17, 18 and 16 are Control,
     * Alt and Shift. Mods 3 with keyCode 65 gives "Ctrl+Shift+A" on an English locale, and with
     * keyCode 0 the text ends in '+'.
     */
    static String modifiersText(int mods, int keyCode) {
        String result = "";
        if ((mods & 2) != 0) {
            result = result + KeyEvent.getKeyText(17) + "+";
        }
        if ((mods & 8) != 0) {
            result = result + KeyEvent.getKeyText(18) + "+";
        }
        if ((mods & 1) != 0) {
            result = result + KeyEvent.getKeyText(16) + "+";
        }
        if (keyCode != 0) {
            result = result + KeyEvent.getKeyText(keyCode);
        }
        return result;
    }
    
    /**
     * Lays out the list in the left column and the current, new and test fields with their buttons
     * on the right, then wires every control to this object. The action buttons start hidden, and
     * showRow makes the right ones visible for each row. Key events from the test field are passed
     * to the keyboard handler instead of being captured.
     */
    public HotkeyPanel(ValueComponent container, Object layoutCell, SessionWindow2 host) {
        WidgetFactory factory = container.getFactory();
        AwtKeyboard keyboard = host.getStandardKeyboard();
        ValueComponent panel = factory.createContainer(container, layoutCell, factory.createEmpty());
        Insets labelInset = new Insets(0, 0, 0, 10);
        factory.createLabel(panel, factory.createLayoutCell(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, labelInset), RdpConstants.hotkeyListTitle + ":");
        ListComponent appList = factory.createSeparator(panel, factory.createLayoutCell(0, 1, 1, 10, 1.0D, 1.0D, 17, 1, labelInset), 10);
        factory.createLabel(panel, factory.createLayoutCell(1, 0, 0, 1, 17), RdpConstants.currentHotkeyTitle + ":");
        PasswordComponent shortcutField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 1, 0, 1, 17, 2), 10, 1);
        shortcutField.setMasked(false);
        TextLabel clearButton = factory.createButton(panel, factory.createLayoutCell(1, 2, 0, 1, 17, 2), RdpConstants.clearHotkeyText);
        clearButton.setActionCommand("C");
        TextLabel defaultButton = factory.createButton(panel, factory.createLayoutCell(1, 3, 0, 1, 17, 2), RdpConstants.defaultHotkeyText);
        defaultButton.setActionCommand("D");
        Insets titleInset = new Insets(10, 0, 0, 0);
        factory.createLabel(panel, factory.createLayoutCell(1, 4, 0, 1, 0.0D, 0.0D, 17, 0, titleInset), RdpConstants.newHotkeyTitle + ":");
        PasswordComponent captureField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 5, 0, 1, 17, 2), 10, 1);
        TextLabel storeButton = factory.createButton(panel, factory.createLayoutCell(1, 6, 0, 1, 17, 2), RdpConstants.assignHotkeyText);
        storeButton.setActionCommand("S");
        TextLabel resetButton = factory.createButton(panel, factory.createLayoutCell(1, 7, 0, 1, 0.0D, 0.0D, 17, 2, titleInset), RdpConstants.resetAllHotkeysText);
        resetButton.setActionCommand("A");
        factory.createLabel(panel, factory.createLayoutCell(1, 8, 0, 1, 0.0D, 0.0D, 17, 0, titleInset), RdpConstants.hotkeyTestTitle + ":");
        PasswordComponent modifierField = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 9, 0, 1, 17, 2), 10, 1);
        if (keyboard.getAwtOnly() || PlatformInfo.isUnixReserved()) {
            WindowSupport.getInstance().tryRequestFocus((Component)modifierField.getValue(), false);
        }
        factory.createLabel(panel, factory.createLayoutCell(0, 11, 0, 1, 1.0D, 0.0D, 17, 0, new Insets(10, 0, 0, 0)), RdpConstants.hotkeyDescriptionTitle + ":");
        Tooltipped descriptionText = factory.createLabel(panel, factory.createLayoutCell(0, 12, 0, 1, 1.0D, 0.0D, 17, 2), null, 0, 20, 2);
        ValueComponent buttonPanel = factory.createContainer(panel, factory.createLayoutCell(0, 13, 0, 0, 0.0D, 0.0D, 10, 0, titleInset), factory.createIndexedCell(1));
        TextLabel leftButton = factory.createButton(buttonPanel, null, " <== ");
        leftButton.setActionCommand("L");
        TextLabel editButton = factory.createButton(buttonPanel, null, RdpConstants.editHotkeyText);
        editButton.setActionCommand("E");
        TextLabel rightButton = factory.createButton(buttonPanel, null, " ==> ");
        rightButton.setActionCommand("R");
        // Names and descriptions are indexed by row; both hold 14 entries, matching the 0..13
        // range the listeners check.
        String[] items = new String[] { RdpConstants.hotkeyName0, RdpConstants.hotkeyName1, RdpConstants.hotkeyName2, RdpConstants.hotkeyName3, RdpConstants.hotkeyName4, RdpConstants.hotkeyName5, RdpConstants.hotkeyName6, RdpConstants.hotkeyName7, RdpConstants.hotkeyName8, RdpConstants.hotkeyName9, RdpConstants.hotkeyName10, RdpConstants.hotkeyName11, RdpConstants.hotkeyName12, RdpConstants.hotkeyName13 };
        for (int i = 0; i < 14; ++i) {
            appList.addItem(items[i]);
        }
        
        String[] labels = new String[] { RdpConstants.hotkeyDescription0, RdpConstants.hotkeyDescription1, RdpConstants.hotkeyDescription2, RdpConstants.hotkeyDescription3, RdpConstants.hotkeyDescription4, RdpConstants.hotkeyDescription5, RdpConstants.hotkeyDescription6, RdpConstants.hotkeyDescription7, RdpConstants.hotkeyDescription8, RdpConstants.hotkeyDescription9, RdpConstants.hotkeyDescription10, RdpConstants.hotkeyDescription11, RdpConstants.hotkeyDescription12, RdpConstants.hotkeyDescription13 };
        clearButton.setVisible(false);
        defaultButton.setVisible(false);
        storeButton.setVisible(false);
        leftButton.setVisible(false);
        editButton.setVisible(false);
        rightButton.setVisible(false);

        this.host = host;
        this.savedKeys = host.getKeyboardHandler().loadKeyCombinations();
        this.rowLabels = labels;
        this.keyChoice = appList;
        this.clearButton = clearButton;
        this.defaultButton = defaultButton;
        this.shortcutField = shortcutField;
        this.captureField = captureField;
        this.storeButton = storeButton;
        this.modifierField = modifierField;
        this.descriptionLabel = descriptionText;
        this.leftButton = leftButton;
        this.editButton = editButton;
        this.rightButton = rightButton;
        // No row starts in the matched state.
        this.selectedRow = -1;
        this.keyHandler = keyboard;
        appList.addItemListener3(this);
        captureField.addKeyListener2(this);
        clearButton.addActionListener(this);
        defaultButton.addActionListener(this);
        storeButton.addActionListener(this);
        resetButton.addActionListener(this);
        modifierField.addKeyListener2(this);
        leftButton.addActionListener(this);
        editButton.addActionListener(this);
        rightButton.addActionListener(this);
    }
    /**
     * Refreshes the right side for row. The current text comes from a fresh copy of the handler's
     * table and the saved text from savedKeys; each stays empty when the stored key code is not
     * positive. Any row still in the matched state is ended first through applyRow with isDefault
     * true.
     */
    private void showRow(int row) {
        int j;
        KeyHotkeyHandler handler = this.host.getKeyboardHandler();
        int[] table = handler.copyKeyTable();
        String mappedText = "";
        j = table[(row << 1) + 1];
        
        if ( j>0 )
            mappedText = modifiersText(table[(row<<1)], j);
        
        String savedText = "";
        j = this.savedKeys[(row<<1) + 1];
        if ( j>0 )
            savedText = modifiersText(this.savedKeys[(row<<1)], j);
        
        boolean hasMapping = (mappedText.length() > 0);
        
        // Clear is offered only when something is mapped, and never for row 10. Default is offered
        // only when the live combination differs from the saved one, compared as formatted text.
        this.clearButton.setVisible( mappedText.length() > 0 && row != 10);
        this.defaultButton.setVisible( !mappedText.equals(savedText));
        this.shortcutField.setText(mappedText);
        // Selecting a row discards any half-captured combination.
        this.captureField.setText(null);
        this.storeButton.setVisible(false);
        this.descriptionLabel.setTooltip(this.rowLabels[row]);
        this.pendingKey = 0;
        if ( this.selectedRow != -1 )
            applyRow(this.selectedRow, handler, true);
        
        this.selectedRow = -1;
        
        // Row 2 offers only the right arrow and row 3 only the left; every other row offers Edit,
        // and each button appears only when the row has a mapping.
        switch (row) {
        case 2:
            this.leftButton.setVisible(false);
            this.editButton.setVisible(false);
            this.rightButton.setVisible(hasMapping);
            break;
            
        case 3:
            this.leftButton.setVisible(hasMapping);
            this.editButton.setVisible(false);
            this.rightButton.setVisible(false);
            break;
            
        default:
            this.leftButton.setVisible(false);
            this.editButton.setVisible(hasMapping);
            this.rightButton.setVisible(false);
                  
        }

    }
    
    /**
     * A row is selected only for events the list component accepts as its own; indices outside
     * 0..13 are ignored.
     */
    public void itemStateChanged(ItemEvent event) {
        if (this.keyChoice.handleItemEvent(event)) {
            int row = this.keyChoice.getSelectedIndex();
            if (row >= 0 && row < 14) {
                this.showRow(row);
            }

        }
    }
    
    /**
     * Builds a candidate combination from presses in the capture field. Events for the test field
     * are passed to the keyboard handler unchanged, and all others are consumed so the field never
     * shows raw typing.
     */
    public void keyPressed(KeyEvent event) {
        if (this.modifierField.handleKeyEvent(event)) {
            this.keyHandler.handleKeyPress(event, false, false);
        } else {
            int pressedKey = event.getKeyCode();
            event.consume();
            if (pressedKey == 0) {
                return;
            }
            
            // Starts from the bits collected by earlier modifier-only presses and adds those the
            // event reports as held.
            int combinedModifiers = this.modifiers;
            if (event.isControlDown()) {
                combinedModifiers |= 2;
            }
            if (event.isAltDown()) {
                combinedModifiers |= 8;
            }
            if (event.isShiftDown()) {
                combinedModifiers |= 1;
            }
            
            boolean isModifierOnly = true;
            // A modifier key adds its own bit and counts as modifier-only; 65406 is KeyEvent's Alt
            // Graph code, which counts as modifier-only without adding a bit.
            switch (pressedKey) {
            case 16:
                combinedModifiers |= 1;
                break;
            case 17:
                combinedModifiers |= 2;
                break;
            case 18:
                combinedModifiers |= 8;
                break;
            case 65406:
                break;
            default:
                isModifierOnly = false;
            }       
            
            String formatted = "";
            if ((combinedModifiers & 2) != 0) {
                formatted = formatted + KeyEvent.getKeyText(17) + "+";
            }
            if ((combinedModifiers & 8) != 0) {
                formatted = formatted + KeyEvent.getKeyText(18) + "+";
            }
            if ((combinedModifiers & 1) != 0) {
                formatted = formatted + KeyEvent.getKeyText(16) + "+";
            }
            if (!isModifierOnly) {
                formatted = formatted + KeyEvent.getKeyText(pressedKey);
                // In KeyEvent, codes 112–123 are F1–F12 and 61440–61451 are F13–F24.
                boolean isFunctionOrWinKey = (pressedKey >= 112 && pressedKey <= 123) || (pressedKey >= 61440 && pressedKey <= 61451);
                // A key is accepted if it is one of those function keys or Ctrl or Alt is held
                // (mask 10 = 2|8); Shift alone is not enough. Shift+A gives bits 1, and 1 & 10 is
                // 0, so the field is cleared; Ctrl+A gives 2 and is shown as a storable candidate.
                if (isFunctionOrWinKey || (combinedModifiers & 10) != 0) {
                    this.pendingKey = pressedKey;
                    this.pendingModifiers = combinedModifiers;
                    this.modifiers = 0;
                    this.captureField.setText(modifiersText(combinedModifiers, pressedKey));
                    this.storeButton.setVisible(true);
                } else {
                    this.modifiers = 0;
                    this.captureField.setText(null);
                    this.storeButton.setVisible(false);
                }
            } else {
                // Only modifiers so far: they are kept for the next press and shown with a
                // trailing '+', but nothing is storable yet.
                this.modifiers = combinedModifiers;
                this.pendingKey = 0;
                this.captureField.setText(modifiersText(combinedModifiers, 0));
            }
        }
    }
    
    /**
     * Any release clears the collected modifiers. The field is cleared too unless a full
     * combination was accepted, so an accepted candidate stays on screen after its keys are
     * released.
     */
    public void keyReleased(KeyEvent event) {
        if (this.modifierField.handleKeyEvent(event)) {
            this.keyHandler.handleKeyRelease(event, false, false);
        } else {
            if (this.pendingKey == 0) {
                this.captureField.setText(null);
                this.storeButton.setVisible(false);
            }
            this.modifiers = 0;
            event.consume();
        }
    }
    
    /**
     * Typed characters in the capture field are consumed; those from the test field go to the
     * keyboard handler.
     */
    public void keyTyped(KeyEvent event) {
        if (this.modifierField.handleKeyEvent(event)) {
            this.keyHandler.handleKeyTyped(event, false, false);
        } else {
            event.consume();
        }

    }
    
    /**
     * Works on the row's live combination, read from a fresh copy of the table. With isDefault
     * false it calls matchHotkey with the key and the Ctrl, Shift and Alt bits in that argument
     * order, shows Edit and records the row in selectedRow. With isDefault true it calls
     * consumeKey for the key and each set modifier and clears selectedRow; rows 2 and 3 then skip
     * matchHotkey and hide Edit, while other rows also call matchHotkey.
     */
    private void applyRow(int row, KeyHotkeyHandler handler, boolean isDefault) {
        int[] table = handler.copyKeyTable();
        int mod = table[row << 1];
        int key = table[(row << 1) + 1];
        boolean hasSpecialHandling = row == 2 || row == 3;
        if (!isDefault || !hasSpecialHandling) {
            handler.matchHotkey(key, (mod & 2) != 0, (mod & 1) != 0, (mod & 8) != 0);
        }
        
        if (isDefault) {
            handler.consumeKey(key);
            if ((mod & 2) != 0) {
                handler.consumeKey(17);
            }
            if ((mod & 1) != 0) {
                handler.consumeKey(16);
            }
            if ((mod & 8) != 0) {
                handler.consumeKey(18);
            }
            if (hasSpecialHandling) {
                this.editButton.setVisible(false);
            }
            this.selectedRow = -1;
        } else {
            this.editButton.setVisible(true);
            this.selectedRow = row;
        }
    }
    
    /**
     * Dispatches on the single-letter action commands for the selected list row; nothing happens
     * unless a row in 0..13 is selected.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        int row = this.keyChoice.getSelectedIndex();
        if (row >= 0 && row < 14) {
            KeyHotkeyHandler handler = this.host.getKeyboardHandler();
            boolean isDefault = false;
            if (command.equals("C")) {
                // C, D and S each end a pending matched row before changing the table, then redraw
                // the row.
                if (this.selectedRow != -1)
                    this.applyRow(this.selectedRow, handler, true);
                // Setting both parts to -1 leaves no positive key code, so showRow then shows the
                // row as empty.
                handler.setKeyCombination(row, -1, -1);
                this.showRow(row);
            } else if (command.equals("D")) {
                if (this.selectedRow != -1)
                    this.applyRow(this.selectedRow, handler, true);
                handler.setKeyCombination(row, this.savedKeys[row << 1], this.savedKeys[(row << 1) + 1]);
                this.showRow(row);
            } else if (command.equals("S")) {
                if (this.selectedRow != -1)
                    this.applyRow(this.selectedRow, handler, true);
                // Stores the last candidate accepted in keyPressed.
                handler.setKeyCombination(row, this.pendingModifiers, this.pendingKey);
                this.showRow(row);
            } else if (command.equals("A")) {
                // Reloads the handler's table; savedKeys keeps the snapshot taken at construction.
                handler.reloadKeyTable();
                this.showRow(row);
            } else if (command.equals("L") || command.equals("R") || (isDefault = command.equals("E"))) {
                this.applyRow(row, handler, isDefault);
            }
        }
    }
}
