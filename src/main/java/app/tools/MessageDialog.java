package app.tools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 *
 * Modal message dialog with user-definable buttons.
 * Use class filed result to obtain action performed.
 */
public class MessageDialog
    extends java.awt.Dialog
    implements java.awt.event.ActionListener, java.awt.event.KeyListener,
        java.awt.event.WindowListener
{
    /**
    * User clicked the OK button.
    */
    static public final int RESULT_OK = 1;
    /**
    * User clicked the Cancel button.
    */
    static public final int RESULT_CANCEL = 2;
    /**
    * User clicked the Yes button.
    */
    static public final int RESULT_YES = 4;
    /**
    * User clicked the No button.
    */
    static public final int RESULT_NO = 8;
    /**
    * User clicked the Help button.
    */
    static public final int RESULT_HELP = 16;
    /**
    * User clicked the Yes to All button.
    */
    static public final int RESULT_YESTOALL = 32;
    /**
    * User clicked the No to All button.
    */
    static public final int RESULT_NOTOALL = 64;
    /**
    * User clicked the Add button.
    */
    static public final int RESULT_ADD = 128;
    /**
    * User clicked the Update button.
    */
    static public final int RESULT_UPDATE = 256;

    /**
     * Message type.
     */
    static public final int MSGT_QUESTION = 0x40000;
    /**
     * The type values sit above bit 15 so they can be OR-ed with the RESULT_ button flags in one
     * int; the constructor reads them back with the mask 0x70000.
     */
    static public final int MSGT_ERROR = 0x30000;
    static public final int MSGT_WARNING = 0x20000;

    /**
     * Zero until a button is pressed or the window is closed, so a dialog dismissed another way
     * reports 0.
     */
    public int result;

    /**
     * Holds the combined type and button bits exactly as passed in; the OK default added in the
     * constructor is not stored back here.
     */
    int messageType;
    /**
     * Stays null if the bundle cannot be loaded, so every lookup through it must tolerate a null
     * bundle.
     */
    ResourceBundle resources;
    /**
     * Buttons appear in the order addButton is called, not in the order of their bit values.
     */
    Panel buttonPanel;
    /**
     * Optional checkbox shown below the message; when checked, the result
     * returned by getResult() carries the flag 0x80000.
     */
    Checkbox checkbox;

    /**
     * Displays a modal dialog containing a message, and that user has to confirm
     * to proceed, providing buttons with default text and icons, if available.
     *
     * @param comp the component that requests this action
     * @param title dialog title. If this is null, it uses the first enclosing
     *        window's title (frame, dialog) or name in case of other components.
     * @param message message to be displayed
     * @param confirmType one of WARNING | CANCEL, YES | NO,
     *        YES | NO | CANCEL, OK | CANCEL, OK | YESTOALL |NOTOALL | CANCEL
     * @return result of the user's action
     */
    static public final int showMessage(java.awt.Component comp, // parent
                                        String title,
                                        String message,
                                        int confirmType)
    {
        // No icon URL is passed, so the stock icon for the message type is chosen when the image
        // directory is configured.
        MessageDialog dlg = new MessageDialog(comp, title, message,
                                confirmType, null);
        // show() blocks because the dialog is modal, so getResult() runs only after dismiss() has
        // hidden it.
        dlg.show();
        int ret = dlg.getResult();
        dlg.dispose();
        return ret;
    }

    /**
     * Creates a modal dialog containing a message, and that user has to confirm
     * to proceed, providing buttons with default text and icons, if available.
     *
     * @param comp the component that requests this action
     * @param title dialog title. If this is null, it uses the first enclosing
     *        window's title (frame, dialog) or name in case of other components.
     * @param message message to be displayed
     * @param confirmType one of WARNING | CANCEL, YES | NO,
     *        YES | NO | CANCEL, OK | CANCEL, OK | YESTOALL |NOTOALL | CANCEL
     * @param iconUrl URL of the icon to add to the message. If this is null
     *        it uses one of the stock images, depending of the messageType
     */
    public MessageDialog(Component comp, String title, String message,
                         int confirmType, java.net.URL iconUrl)
    {
        // No checkbox is created, so getResult() never carries the 0x80000 flag for dialogs built
        // this way.
        this(comp, title, message,
            confirmType, iconUrl,
            null, false);
    }

    /**
     * Creates a modal dialog containing a message, and that user has to confirm
     * to proceed, providing buttons with default text and icons, if available.
     *
     * @param comp the component that requests this action
     * @param title dialog title. If this is null, it uses the first enclosing
     *        window's title (frame, dialog) or name in case of other components.
     * @param message message to be displayed
     * @param messageType message type combined with the buttons to show
     * @param iconUrl URL of the icon to add to the message. If this is null
     *        it uses one of the stock images, depending of the messageType
     * @param checkLabel if specified adds a checkbox with this label below
     *        the message
     * @param autoRepeat initial state of the checkbox
     */
    public MessageDialog(java.awt.Component comp, String title, String message,
                         int messageType, java.net.URL iconUrl,
                         String checkLabel, boolean autoRepeat)
    {
        // The dialog must be modal for showMessage to block until the user answers.
        super(WindowUtils.frameOf(comp), true/*modal*/);

        // The title is taken from the window that encloses comp, falling back to the window that
        // frameOf(null) returns.
        if (title == null) {
            // try to look for the first enclosing window
            Component activeWindow = WindowUtils.windowOf(comp);
            if (activeWindow == null)
                activeWindow = WindowUtils.frameOf(null);
            // Any failure here, including a null window, leaves title null and the dialog shows no
            // title.
            try
            {
                if (activeWindow instanceof java.awt.Frame)
                    title = ((java.awt.Frame)activeWindow).getTitle();
                else if (activeWindow instanceof java.awt.Dialog)
                    title = ((java.awt.Dialog)activeWindow).getTitle();
                else
                    title = activeWindow.getName();
            }
            catch (Exception ex)
            {
            }
        }
        this.setTitle(title);

        this.messageType = messageType;
        // Gives the dialog the platform control colour instead of inheriting it from the owner.
        setBackground(SystemColor.control);
        try
        {
            // A missing bundle is only logged; addButton then falls back to the built-in English
            // text.
            resources = AppHelper.getBundle("hob.tools.res.ResTools");
        }
        catch (java.util.MissingResourceException ex)
        {System.err.println("MessageDialog - "+ ex.getLocalizedMessage());}

        // The 5-pixel horizontal gap separates the icon in WEST from the message in CENTER.
        setLayout(new BorderLayout(5, 0));

        Panel messagePanel = new Panel();
        messagePanel.setLayout(new BorderLayout());
        add(messagePanel, BorderLayout.CENTER);

        messagePanel.add(new WrappedLabel(message), BorderLayout.CENTER);

        if (checkLabel != null)
        {
            // add a panel containing a checkbox and with FlowLayout
            Panel checkPanel = new Panel();
            // The checkbox sits in its own FlowLayout panel so it keeps its preferred size instead
            // of being stretched by BorderLayout.
            checkPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            messagePanel.add(checkPanel, BorderLayout.SOUTH);
            checkbox = new Checkbox(checkLabel);
            checkbox.setState(autoRepeat);
            checkPanel.add(checkbox);
        }

        buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        add(buttonPanel, BorderLayout.SOUTH);

        Image icon = null;
        if (iconUrl == null)
        {
            String resIconsDir = (String)Registry.lookup("image.dir");
            if (resIconsDir != null)
            {
                String resIconName;
                // Only bits 16 to 18 select the icon. For example 0x30000 | RESULT_OK gives
                // 0x30000, which is the error icon. Any type outside the three constants,
                // including 0, gets the info icon.
                switch (messageType & 0x70000)
                {
                    case MSGT_ERROR: resIconName = "md_error"; break;
                    case MSGT_WARNING: resIconName = "md_warn"; break;
                    case MSGT_QUESTION: resIconName = "md_quest"; break;
                    default: resIconName = "md_info";
                }
                // The image directory string must end with a separator, because the file name is
                // appended to it directly.
                String resFullPath = resIconsDir +resIconName +".png";
                //first try to load this image from the class path
                try
                {
                    // The class path is tried first; getResource failures are swallowed so that
                    // the URL and image loaders are still tried.
                    iconUrl = getClass().getResource(resFullPath);
                }
                catch (Throwable ex)
                {
                    iconUrl = null;
                }
                if (iconUrl == null)
                {
                    // The image is loaded directly only when no URL can be built, so at most one
                    // of iconUrl and icon is used.
                    iconUrl = AppHelper.buildUrl(resFullPath);
                    if (iconUrl == null)
                        icon = AppHelper.loadImage(getClass(), resFullPath);
                }
            }
        }

        if (iconUrl != null || icon != null)
        {
            ImageView imgv = null;
            if (icon != null)
                imgv = new ImageView(icon);
            else
                imgv = new ImageView(iconUrl);
            // The 5-pixel padding value leaves a small gap between the icon and the edge of the
            // dialog.
            imgv.setPadding(5, 0, 0, 0);
            add(imgv, BorderLayout.WEST);
        }

        // When no button bit is set in the low 16 bits, OK is added so the dialog can always be
        // closed with a button.
        if ((messageType & 0xFFFF) == 0) {
            messageType |= MessageDialog.RESULT_OK;
        }
        if ((messageType & MessageDialog.RESULT_OK) != 0) {
            // The first argument is the bundle key and the second the fallback text; the keys
            // match the button entries in ResTools.
            addButton("\u0100", "  OK  ", MessageDialog.RESULT_OK);
        }
        if ((messageType & MessageDialog.RESULT_UPDATE) != 0) {
            addButton("\u0112", "Update", MessageDialog.RESULT_UPDATE);
        }
        if ((messageType & MessageDialog.RESULT_ADD) != 0) {
            addButton("\u0111", "Add", MessageDialog.RESULT_ADD);
        }
        if ((messageType & MessageDialog.RESULT_YES) != 0) {
            addButton("\u0102", "Yes", MessageDialog.RESULT_YES);
        }

        if ((messageType & MessageDialog.RESULT_YESTOALL) != 0) {
            addButton("\u0106", "Yes to All", MessageDialog.RESULT_YESTOALL);
        }
        if ((messageType & MessageDialog.RESULT_NO) != 0) {
            addButton("\u0103", "No", MessageDialog.RESULT_NO);
        }
        if ((messageType & MessageDialog.RESULT_NOTOALL) != 0) {
            addButton("\u0107", "No to All", MessageDialog.RESULT_NOTOALL);
        }
        if ((messageType & MessageDialog.RESULT_HELP) != 0) {
            addButton("\u0104", "Help", MessageDialog.RESULT_HELP);
        }
        if ((messageType & MessageDialog.RESULT_CANCEL) != 0) {
            addButton("\u0101", "Cancel", MessageDialog.RESULT_CANCEL);
        }

        // Without this listener the window close box would not set RESULT_CANCEL or hide the
        // dialog.
        addWindowListener(this);
    }

    void addButton(String wrKey, String defText, int command)
    {
        // An empty string from the bundle, for example when the bundle is null or the key is
        // missing, selects the default text.
        String resValue = AppHelper.getBundleString(resources, wrKey);
        if (resValue.length() == 0) {
            resValue = defText;
        }

        Button button = new Button(resValue);
        // The action command holds the RESULT_ value in decimal, and actionPerformed and
        // keyReleased parse it back to an int.
        button.setActionCommand(Integer.toString(command));
        buttonPanel.add(button);
        button.addActionListener(this);
        // The key listener lets Enter activate the focused button, because AWT buttons do not do
        // that by themselves.
        button.addKeyListener(this);
    }

    /**
     * Might be called once the dialog is dismissed.
     *
     * @return action performed on the dialog, with 0x80000 added if the checkbox is checked
     */
    public final int getResult()
    {
        // The flag is OR-ed into the stored field, so repeated calls keep returning it even if the
        // checkbox is later cleared.
        if (checkbox != null && checkbox.getState())
            result |= 0x80000;
        return result;
    }

    /**
	 * Notifies this component that it has been added to a container.
	 * The dialog is sized from the resource bundle and then centered.
     */
    public void addNotify() {
        super.addNotify();
        // The size applies to the client area and comes from key U+0105, for example 332x150 in
        // English. The window's insets are then added around it.
        java.awt.Dimension size = AppHelper.getBundleDimension(resources, "\u0105");
        java.awt.Insets ins = getInsets();
        // Setting the size after super.addNotify() is needed because the insets are only known
        // once the peer exists.
        setSize(ins.left + ins.right + size.width, ins.top + ins.bottom + size.height);

        // Centering must follow setSize so that it uses the final dimensions.
        WindowUtils.center(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The command is always one of the decimal RESULT_ values set in addButton.
        int ret = Integer.parseInt(ev.getActionCommand());
        dismiss(ret);
    }

    void dismiss(int result)
    {
        this.result = result;
        // Hiding the dialog releases the modal show() call; the dialog is hidden, not disposed.
        setVisible(false);
    }

    public void windowOpened(java.awt.event.WindowEvent e)
    {
    }

    public void windowClosing(java.awt.event.WindowEvent e) {
        // Closing the window counts as Cancel even when no Cancel button is shown.
        dismiss(RESULT_CANCEL);
    }

    public void windowClosed(java.awt.event.WindowEvent e)
    {
    }

    public void windowIconified(java.awt.event.WindowEvent e)
    {
    }

    public void windowDeiconified(java.awt.event.WindowEvent e)
    {
    }

    public void windowActivated(java.awt.event.WindowEvent e)
    {
    }

    public void windowDeactivated(java.awt.event.WindowEvent e)
    {
    }

    public void keyReleased(java.awt.event.KeyEvent event)
    {
        if (event.getSource() instanceof Button) {
            if (event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
                // Only buttons register this listener, so the action command parses the same way
                // as in actionPerformed.
                dismiss(Integer.parseInt(((Button) event.getSource()).getActionCommand()));
            }
        }
    }

    public void keyTyped(java.awt.event.KeyEvent e)
    {
    }

    public void keyPressed(java.awt.event.KeyEvent e)
    {
    }

}
