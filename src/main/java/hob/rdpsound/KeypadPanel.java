/*
 * Builds a keyboard settings view with a hotkey tab and a keypad tab, and keeps it in step with
 * the session's keyboard handler. On the keypad tab, a checkbox and a three-choice combo together
 * set the session's keyboard mode. Three toggle buttons with red or green bullet icons drive the
 * lock-state bits 4, 2 and 1. refresh and syncState pull state from the session into the controls,
 * while itemStateChanged and actionPerformed push changes back; key and focus events rerun
 * syncState so the icons follow changes made at the keyboard.
 */
package hob.rdpsound;

import hob.rdp.FrameEncoder;
import hob.ui.CheckComponent;
import hob.ui.ComboComponent;
import hob.ui.TextLabel;
import hob.ui.TitledComponent;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.ui.WidgetFactory;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import hob.hltc.RdpConstants;

class KeypadPanel implements ActionListener, FocusListener, ItemListener, KeyListener {
    
    /** Ist der keypad-mode aktiv?
     */
    private CheckComponent checkBoxC; 
    
    /** Wann wird der keypad_mode aktiv
     */
    private ComboComponent comboBox;
    
    /** Zustand c
     */
    private TextLabel buttonC;
    
    /** Zustand n
     */
    private TextLabel buttonN;
    
    /** Zustand s
     */
    private TextLabel buttonS;
    
    /** Bullet bei zustand c (true=green)
     */
    private boolean flagC;
    
    /** Bullet bei zustand n
     */
    private boolean flagN;
    
    /** Bullet bei zustand s
     */
    private boolean flagS;
    
    /** Green oder Red signalbild für c zustand
     */
    private TitledComponent iconC;
    
    /** Green oder Red signalbild für n zustand
     */
    private TitledComponent iconN;
    
    /** Green oder Red signalbild für s zustand
     */
    private TitledComponent iconS;
    
    /** SessionWindow 
     */
    private SessionWindow2 session;
    
    /** Checkbox für den Key-mode
     */
    private CheckComponent checkBoxS;
    
    /** Das Hauptpanel auf dem alles ausgeführt wird
     */
    private ValueHolder panel;  
    
    /**
     * The widgets are created and refresh runs before any listener is added, so the initial
     * setSelected calls cannot reach itemStateChanged and change the session mode.
     */
    public KeypadPanel (ValueComponent parent, Object conhandle, SessionWindow2 session, boolean keymode) {
        
        this.session = session;
        
        WidgetFactory fa = parent.getFactory();
        
        ValueComponent tabPane = fa.createContainer(parent, conhandle, fa.readValue(10, 10), null, 0);
        
        ValueHolder panel = fa.createGroup(tabPane, "Center");
        
        Insets ins = new Insets(5,5,5,5);
        
        ValueComponent p7 = fa.createContainer(panel, RdpConstants.hotkeyTabTitle, fa.readDefault(), ins); 
        
        new HotkeyPanel(p7, "Center", session);
        
        ValueComponent p6 = fa.createContainer(panel, RdpConstants.keypadTabTitle, fa.createEmpty(), ins);   
        
        ValueComponent p5 = fa.createContainer(p6, fa.createLayoutCell (0, 0, 0, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH), 
        fa.createEmpty(), RdpConstants.keypadModeGroupTitle, 15, 15);   
        
        CheckComponent checkBoxC = fa.createCheckbox(p5, fa.createLayoutCell(0, 0, 0, 1,  GridBagConstraints.NORTHWEST),  RdpConstants.mapKeypadLabel);
        
        // Carriage returns in the hint are turned into spaces so the label shows it as one run of
        // text.
        fa.createLabel(p5, fa.createLayoutCell(0, 1, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0)), RdpConstants.keypadModeHint.replace('\r', ' ')); 
        
        ComboComponent comboBox = fa.createStringSink(p5, fa.createLayoutCell(0, 2, 0, 0, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL)); 
        
        comboBox.addItem2(RdpConstants.keypadModeChoice1);
        comboBox.addItem2(RdpConstants.keypadModeChoice2);
        comboBox.addItem2(RdpConstants.keypadModeChoice3);
        
        ValueComponent p4  = fa.createContainer(p6, fa.createLayoutCell (0, 1, 0, 0, 1.0, 0.5, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH), fa.readDefault(), RdpConstants.lockStateGroupTitle, 15, 15);
        ValueComponent p3  = fa.createContainer(p4, "West", fa.createEmpty()); 
        
        // All three bullets start red, matching the false flags; refresh then turns green those
        // whose bit is set.
        TitledComponent iconC = fa.createField(p3, fa.createLayoutCell(0, 0, 1, 1, GridBagConstraints.WEST), "/hob/hltc/bullet_square_red.png");
        
        TextLabel buttonC = fa.createButton(p3, fa.createLayoutCell(1, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), RdpConstants.toggleCLabel);
        buttonC.setActionCommand("C");
        
        TitledComponent iconN = fa.createField(p3, fa.createLayoutCell(0, 1, 1, 1, GridBagConstraints.WEST), "/hob/hltc/bullet_square_red.png");
        
        TextLabel buttonN = fa.createButton(p3, fa.createLayoutCell(1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), RdpConstants.toggleNLabel);
        buttonN.setActionCommand("N");
        
        TitledComponent iconS = fa.createField(p3, fa.createLayoutCell(0, 2, 1, 1, GridBagConstraints.WEST), "/hob/hltc/bullet_square_red.png");
        
        TextLabel buttonS = fa.createButton(p3, fa.createLayoutCell(1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL), RdpConstants.toggleSLabel);
        buttonS.setActionCommand("S");
        
        // This checkbox starts from the keymode argument and is only read back through
        // isSouthSelected.
        CheckComponent checkBoxS = fa.createCheckbox(tabPane, "South", RdpConstants.keymodeLabel, keymode);
        
        this.panel = panel;
        this.checkBoxC = checkBoxC;
        this.comboBox = comboBox;
        this.buttonC = buttonC;
        this.buttonN = buttonN;
        this.buttonS = buttonS;
        this.iconC = iconC;
        this.iconN = iconN;
        this.iconS = iconS;
        this.checkBoxS = checkBoxS;
        
        refresh();
        
        checkBoxC.addItemListener(this);
        comboBox.addItemListener2(this);
        buttonC.addActionListener(this);
        buttonN.addActionListener(this);
        buttonS.addActionListener(this);
        
        checkBoxC.addKeyListener2(this);
        comboBox.addKeyListener2(this);
        buttonC.addKeyListener2(this);
        buttonN.addKeyListener2(this);
        buttonS.addKeyListener2(this);
        
        checkBoxC.addFocusListener2(this);
        comboBox.addFocusListener2(this);
        buttonC.addFocusListener2(this);
        buttonN.addFocusListener2(this);
        buttonS.addFocusListener2(this);
        
        // It gets only a key listener, so toggling it calls no item or action handler here.
        checkBoxS.addKeyListener2(this);
        
    }
    
    /**
     * Hook state n maps to combo index n-1, and any state of 0 or less shows the first choice; for
     * example, state 3 selects index 2. The combo is usable only while the keyboard is hooked.
     */
    void refresh() {
        
        boolean mapKeypad = session.isKeyboardHooked();
        
        checkBoxC.setSelected(mapKeypad);
        
        int i = session.getHookState();
        
        comboBox.setSelectedIndex(i > 0 ? i - 1 : 0);
        
        comboBox.setEnabled(mapKeypad);
        
        syncState();
        
    }
    
    /**
     * Picks one of two help pages according to whether the group panel's value count is zero.
     */
    void openHelp() {
        
        String url;
        
        if (panel.getValueCount() == 0) {
            url = "Content/PgKPKeypad.html";
        }
        else {
            url = "Content/PgKPSettings.html";
        }
        
        RdpConstants.showHelpPage(url);
        
    }
    
    boolean isSouthSelected() {
        
        boolean southkey = checkBoxS.isSelected();
        
        return southkey;
    }
    
    /**
     * Reacts only to events from the checkbox or the combo. With the box checked, combo index k
     * requests mode k+1, the inverse of refresh. If the box is clear or the session refuses the
     * mode, the box is cleared, the combo disabled and mode 0 set.
     */
    public void itemStateChanged(ItemEvent e) {
        
        if (checkBoxC.handleItemEvent(e) || comboBox.handleItemEvent(e)) {
            if (checkBoxC.isSelected()) {
                int i = comboBox.getSelectedIndex() + 1;
                
                if (session.setKeyboardMode(i)) {
                    comboBox.setEnabled(true);
                    return;
                }
            }
            
            checkBoxC.setSelected(false);
            comboBox.setEnabled(false);
            
            session.setKeyboardMode(0);
        }
        
    }
    
    /**
     * Each button asks the keyboard handler for the opposite of its flag on its bit: C 4, N 2, S
     * 1, the same masks syncState reads. If the handler refuses, the button is disabled and the
     * flag and icon stay as they were; otherwise both flip.
     */
    public void actionPerformed(ActionEvent e) {
        
        KeyHotkeyHandler keyHotkeyHandler = session.getKeyboardHandler();
        
        String s = e.getActionCommand();
        
        if (s.equals("C")) {
            if (!keyHotkeyHandler.setModifierState(4, !flagC)) {
                buttonC.setEnabled(false);
                return;
            }
            flagC = !flagC;
            iconC.setTitle(flagC ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
        } 
        else {
            
            if (s.equals("N")) {
                if (!keyHotkeyHandler.setModifierState(2, !flagN)) {
                    buttonN.setEnabled(false);
                    return;
                }
                flagN = !flagN;
                iconN.setTitle(flagN ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
            } 
            else {
                if (s.equals("S")) {
                    if (!keyHotkeyHandler.setModifierState(1, !flagS)) {
                        buttonS.setEnabled(false);
                        return;
                    }
                    flagS = !flagS;
                    iconS.setTitle(flagS ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
                }
            }
        }
        
    }
    
    /**
     * Reads the handler's state bits and maps them through FrameEncoder.transformFlags with the
     * default flags. Each flag and icon whose bit disagrees is flipped; for example, j=5 leaves C
     * and S green and N red. When the mapping changed the bits, updateState is called on the
     * handler.
     */
    private void syncState() {
        
        KeyHotkeyHandler keyHotkeyHandler = session.getKeyboardHandler();
        
        int i = keyHotkeyHandler.getStateBits();
        
        int j = FrameEncoder.transformFlags(i, FrameEncoder.defaultFlags());
        
        if ((j & 4) != 0 != flagC) {
            flagC = !flagC;
            iconC.setTitle(flagC ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
        }
        
        if ((j & 2) != 0 != flagN) {
            flagN = !flagN;
            iconN.setTitle(flagN ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
        }
        
        if ((j & 1) != 0 != flagS) {
            flagS = !flagS;
            iconS.setTitle(flagS ? "/hob/hltc/bullet_square_green.png" : "/hob/hltc/bullet_square_red.png");
        }
        
        if (i != j) {
            keyHotkeyHandler.updateState();
        }
        
    }
    
    /**
     * Key presses and releases can change lock state, so the icons are resynced on both.
     */
    public void keyPressed(KeyEvent e) {
        syncState();
    }
    
    public void keyReleased(KeyEvent e) {
        syncState();
    }
    
    public void keyTyped(KeyEvent keyevent) {}
    
    /**
     * Gaining focus resyncs the icons with changes made while another window had focus.
     */
    public void focusGained(FocusEvent e) {
        syncState();
    }
    
    public void focusLost(FocusEvent focusevent) {}
}
