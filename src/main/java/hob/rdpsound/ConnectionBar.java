/*
 * Implements a slide-in toolbar for a remote session. Its buttons pin the bar, open a popup menu,
 * minimise the window, toggle full screen and stop the session, and the popup items open an
 * options dialog, disable the bar, or show the keypad or remote-support views. Unpinned, the bar
 * rests hidden above baseY and slides down and up through a chain of timer jobs whose payload
 * letters O, D, C and U are handled in handle. pendingTask names the one live job, and
 * scheduleSwitch replaces it. Mouse events feed setClosePending and drag moves, setBarBounds
 * supplies baseY and the horizontal limits, and pin state and x-position are read from and saved
 * to the registry.
 */
package hob.rdpsound;

import app.io.BaseRegistry;
import app.io.CoreUtils;
import app.io.Node;
import app.io.RegistryAccessException;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;
import hob.ui.RowPredicate;
import hob.ui.ShadowBorder;
import hob.ui.TreeComponent;
import hob.ui.TreeContainer;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import hob.tabscroll.WrapperPanel;
import hob.a.widgets.BaseButton;
import hob.a.widgets.ImageButton;
import hob.a.widgets.TextLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import hob.hltc.RdpConstants;

class ConnectionBar extends WrapperPanel implements RowPredicate, JobHandler, ActionListener {
    
    private ImageButton pinButton;
    
    private TextLabel titleLabel;
    
    private ImageButton helpButton;
    
    private PopupMenu popupMenu;
    
    private MenuItem shortcutItem;
    
    /**
     * Set by setFullScreen; together with disabled it decides shouldShow, and saveSettings writes
     * nothing while it is false.
     */
    private boolean active;
    
    /**
     * Pinned state. When true the bar is shown or hidden at once at baseY; when false it slides
     * via timer jobs. It is toggled by the pin button and stored as FIXED.
     */
    private boolean fixed;
    
    /**
     * Set by the 'd' menu item, by setShown and from the CONNBAR no-option; while true shouldShow
     * is false.
     */
    private boolean disabled;
    
    /**
     * Only mode 1 is checked, in handleClick, where it limits the clicks that open the bar to the
     * bar's own horizontal span.
     */
    private int showMode;
    
    // current x-position of bar
    private int posX;
    
    /**
     * Left limit for the bar's x, taken from the x passed to setBarBounds.
     */
    private int minX;
    
    /**
     * Right limit (x + width from setBarBounds); the bar's right edge is kept at or left of the
     * smaller of this and the parent's width.
     */
    private int maxX;
    
    // y-position of the fully shown bar
    private int baseY;
    
    // pixels to scroll per step, 0 means no scrolling
    private int scrollStep;
    
    /**
     * Milliseconds before the open job runs when initialize, setShown, handleClick or pinning
     * reveals the bar.
     */
    private int openDelay;
    
    /**
     * Milliseconds the bar stays down after sliding in, and the delay before a close job from
     * setShown, setClosePending or collapse.
     */
    private int closeDelay;
    
    /**
     * True between mouse press and release; while set, enter and exit events do not start opening
     * or closing.
     */
    private boolean dragging;
    
    /**
     * Tracks enter and exit so that a release outside the bar after a drag can start the close.
     */
    private boolean mouseInside;
    
    /**
     * Press x in bar coordinates; moveTo shifts the bar by the latest drag x minus this.
     */
    private int dragStartX;
    
    /**
     * Latest drag x, or Integer.MIN_VALUE when no move is queued; this sentinel lets
     * processMouseMotionEvent post only one DragMover at a time.
     */
    private int lastDragX = Integer.MIN_VALUE;
    
    // true while the mouse is over the bar
    private boolean closePending;
    
    private SessionWindow2 session;
    
    /**
     * Options dialog built by the 'o' action; testRow clears it so that the next 'o' builds a new
     * one.
     */
    private TreeComponent keypadWindow;
    
    /**
     * The one timer job the slide logic treats as current, read and replaced under the instance
     * lock. A job that finds it is no longer this one does not reschedule.
     */
    private TimerJob pendingTask;
    
    /**
     * Builds an image button from normal and rollover images; a null label leaves it with no
     * listener and no label. The one-letter labels passed in match the cases in actionPerformed.
     */
    private ImageButton createButton(Image image, Image image2, String arg) {
        
        ImageButton imagebutton = new ImageButton(image, image2);
        
        imagebutton.setStatePainters(BaseButton.defaultStates, null);
        
        imagebutton.setStateFlag(256, false);
        
        if (arg != null) {
            imagebutton.addActionListener(this);
            imagebutton.setLabel(arg);
        }
        
        return imagebutton;
        
    }
    
    public ConnectionBar(SessionWindow2 session, RdpSettings2 settings, WidgetFactory fa)throws FileNotFoundException {
        
        Class var_class = getClass();
        
        Image img_pin_nrm = fa.requireImage(var_class, "icon_pin.gif");
        Image img_pin_roll = fa.requireImage(var_class, "icon_pin_rollover.gif");
        Image img_pin_pin_nrm = fa.requireImage(var_class, "icon_pinned.gif");
        Image img_pin_pin_roll = fa.requireImage(var_class, "icon_pinned_rollover.gif");
        Image img_help = fa.requireImage(var_class, "icon_hilfe.gif");
        Image img_help_roll = fa.requireImage(var_class, "icon_hilfe_rollover.gif");
        Image img_fen_nrm = fa.requireImage(var_class, "icon_mini.gif");
        Image img_fen_roll = fa.requireImage(var_class, "icon_mini_rollover.gif");
        Image img_min_nrm = fa.requireImage(var_class, "icon_fenster.gif");
        Image img_min_roll = fa.requireImage(var_class, "icon_fenster_rollover.gif");
        Image img_schl_nrm = fa.requireImage(var_class, "icon_schliessen.gif");
        Image img_schl_roll = fa.requireImage(var_class, "icon_schliessen_rollover.gif");
        
        ImageButton pin_button = createButton(img_pin_nrm, img_pin_roll, "P");
        
        pin_button.setStateFlag(512, true);
        pin_button.setStateImage(0, img_pin_nrm);
        pin_button.setStateImage(1, img_pin_roll);
        pin_button.setStateImage(4, img_pin_pin_nrm);
        pin_button.setStateImage(5, img_pin_pin_roll);
        pin_button.setStateImage(7, img_pin_pin_nrm);
        pin_button.setStateImage(7, img_pin_pin_roll);
        
        ImageButton help_button = createButton(img_help, img_help_roll, "Q");
        
        String tit;
        
        // The title is the display name, the TITLE setting, or both joined by " - "; when both are
        // null a fixed fallback is used.
        tit = settings.getDisplayName();
        
        String host = settings.get("TITLE");
        
        if (host != null) {
            tit = tit != null ? (new StringBuffer()).append(tit).append(" - ").append(host).toString() : host;
        }
        
        if (tit == null) {
            tit = "Remote Desktop Viewer";
        }
        
        TextLabel titel_label = new TextLabel(tit, 36);
        
        titel_label.setCharCount(20);
        titel_label.setFont(new Font("Dialog", Font.BOLD, 12));
        
        ImageButton fen_button = createButton(img_fen_nrm, img_fen_roll, "M");
        
        ImageButton schl_button = createButton(img_min_nrm, img_min_roll, "F");
        
        ImageButton bt4 = createButton(img_schl_nrm, img_schl_roll, "C");
        
        PopupMenu popup_menu = new PopupMenu();
        MenuItem item_title = new MenuItem(RdpConstants.connBarMenuTitle);
        MenuItem item_fen = new MenuItem(RdpConstants.optionsMenuLabel);
        item_fen.setActionCommand("o");
        item_fen.addActionListener(this);
        MenuItem item_shortcut = new MenuItem(CoreUtils.fillTemplateOne(RdpConstants.disableBarTemplate, "Ctrl+Alt+K"));
        item_shortcut.setActionCommand("d");
        item_shortcut.addActionListener(this);
        MenuItem item_ip = new MenuItem((new StringBuffer()).append(RdpConstants.keypadDialogLabel).append("...").toString());
        item_ip.setActionCommand("k");
        item_ip.addActionListener(this);
        MenuItem item_max = new MenuItem((new StringBuffer()).append(RdpConstants.keypadPanelLabel).append("...").toString());
        item_max.setActionCommand("a");
        item_max.addActionListener(this);
        
        popup_menu.add(item_title);
        popup_menu.add(item_fen);
        popup_menu.add(item_shortcut);
        popup_menu.add(item_ip);
        popup_menu.add(item_max);
        
        // Built-in defaults. Any of these six fields that the registry read below does not reach
        // keeps its value from here.
        fixed = true;
        posX = -1;
        scrollStep = 1;
        openDelay = 150;
        closeDelay = 800;
        showMode = 1;
        
        this.session = session;
        
        setPainter(new ShadowBorder(2, null, null, 224));
        setBackground(new Color(249, 253, 255));
        setCursor(Cursor.getDefaultCursor());
        setLayout(new FlowLayout());
        // 48 is MOUSE_EVENT_MASK (16) plus MOUSE_MOTION_EVENT_MASK (32), so processMouseEvent and
        // processMouseMotionEvent receive events even without registered listeners.
        enableEvents(48L);
        setClearBackground(false);
        add(pin_button);
        add(help_button);
        add(titel_label);
        add(fen_button);
        add(schl_button);
        add(bt4);
        add(popup_menu);
        
        BaseRegistry registry = null;
        
        try {
            registry = settings.openConnection(true);
            
            Node node = registry.openSubKey(registry.getRootKey(7), "connbar");
            
            fixed = registry.getBoolean(node, "FIXED", false);
            showMode = registry.getInt(node, "SHOWING", 0);
            posX = registry.getInt(node, "XCOORD", -1);
            // Negative SCROLLING values are raised to 0, which handle treats as jumping straight
            // to the end position.
            scrollStep = Math.max(registry.getInt(node, "SCROLLING", 2), 0);
            openDelay = registry.getInt(node, "OPENDELAY", 150);
            closeDelay = registry.getInt(node, "CLOSEDELAY", 800);
            
            registry.closeKey(node);
        }
        catch (RegistryAccessException exception) {}
        catch (Exception exception1) {
            System.err.println((new StringBuffer()).append("failed to read connection bar settings: ").append(exception1).toString());
            
            CoreUtils.rethrowIfThreadDeath(exception1);
        }
        finally {
            if (registry != null) {
                registry.dispose();
            }
        }
        
        // The pin button's toggled look follows the loaded fixed value.
        pin_button.setToggled(fixed);
        
        this.pinButton = pin_button;
        this.helpButton = help_button;
        this.titleLabel = titel_label;
        this.popupMenu = popup_menu;
        this.shortcutItem = item_shortcut;
        
        disabled = settings.isNoOption("CONNBAR");
        
        // Replaces the initial Ctrl+Alt+K text with the label the keyboard handler reports, or
        // disables the item when that label is null.
        setConnectionLabel(session.getKeyboardHandler().getKeyLabel(12));
        
    }
    
    /**
     * Sizes the bar to its preferred size once it has a peer and places it at posX. A pinned bar
     * goes at baseY; an unpinned one goes one bar height above it, so the slide-down in handle
     * starts from fully hidden.
     */
    public void addNotify() {
        
        super.addNotify();
        
        Dimension dim = getPreferredSize();
        
        setSize(dim);
        
        int k = baseY;
        
        if (fixed) {
            setLocation(posX, k);
        }
        else {
            setLocation(posX, k - dim.height);
        }
        
    }
    
    public void removeNotify() {
        super.removeNotify();
    }
    
    /**
     * The IDs are the AWT constants MOUSE_CLICKED (500), MOUSE_PRESSED (501), MOUSE_RELEASED
     * (502), MOUSE_ENTERED (504) and MOUSE_EXITED (505).
     */
    protected void processMouseEvent(MouseEvent mouseevent) {
        
        super.processMouseEvent(mouseevent);
        
        switch (mouseevent.getID()) {
            case 500:
                if (mouseevent.getClickCount() == 2) {
                    session.toggleFullScreen();
                }
                
                break;
            
            case 501:
                dragging = true;
                dragStartX = mouseevent.getX();
                
                break;
                
            case 502:
                // Exits during a drag are ignored, so a release after the pointer has left the bar
                // starts the close here. posX then records where the drag left the bar.
                if (dragging && !mouseInside) {
                    setClosePending(false);
                }
                dragging = false;
                posX = getLocation().x;
                
                break;
                
            case 504:
                mouseInside = true;
                
                // Entering a shown bar marks it as hovered. This opens it at once and makes a
                // later C job keep it down.
                if (!dragging && shouldShow()) {
                    setClosePending(true);
                }
                
                break;
            case 505:
                mouseInside = false;
                
                if (!dragging) {
                    
                    Dimension dim = getSize();
                    
                    int i = mouseevent.getX();
                    
                    int j = mouseevent.getY();
                    
                    // An exit whose coordinates are still strictly inside the bar, for example x=5
                    // on a 300-wide bar, is ignored; only an exit on or past the border starts the
                    // close.
                    if (i <= 0 || i >= dim.width - 1 || j <= 0 || j >= dim.height - 1) {
                        setClosePending(false);
                    }
                }
                break;
        }
        
    }
    
    /**
     * Only MOUSE_DRAGGED (506) is handled. Each drag updates lastDragX, but a DragMover carrying
     * posX is posted only when lastDragX held the sentinel, so drags that arrive before moveTo
     * resets it only refresh the target x.
     */
    protected void processMouseMotionEvent(MouseEvent mouseevent) {
        
        super.processMouseMotionEvent(mouseevent);
        
        int i = mouseevent.getID();
        if (i != 506) {
            return;
        }
        
        boolean flag = lastDragX == Integer.MIN_VALUE;
        
        lastDragX = mouseevent.getX();
        
        if (!flag) {
            return;
        }
        
        int j = posX;
        
        DragMover notifier = new DragMover(this, j);
        
        WindowSupport.getInstance().postEvent2(notifier);
        
    }
    
    /**
     * Moves the bar to i plus the drag offset. Its right edge is clamped to the smaller of the
     * parent width and maxX, then its left edge to minX, so minX wins when the bar is too wide.
     * Example: i=100, dragStartX=20, lastDragX=50, content width 200, parent 800, maxX 1000, minX
     * 0 gives x=130; i=700 gives 730, which is cut to 600.
     */
    void moveTo(int i) {
        
        i += lastDragX - dragStartX;
        
        int k = WindowSupport.getComponentWidth(getParent());
        
        int l = getContentWidth();
        
        if (k > maxX) {
            k = maxX;
        }
        
        if (i + l > k) {
            i = k - l;
        }
        
        if (i < minX) {
            i = minX;
        }
        
        setLocation(i, baseY);
        
        // Flushes the toolkit so the move appears at once during the drag.
        Toolkit.getDefaultToolkit().sync();
        
        posX = i;
        
        // Re-arms processMouseMotionEvent to post the next move.
        lastDragX = Integer.MIN_VALUE;
        
    }
    
    /**
     * Runs the slide state machine, keyed by the first payload letter. O shows the bar and starts
     * D steps; D slides down and schedules C at the bottom; C starts U steps or leaves the bar
     * open while it is hovered; U slides up and hides the bar at the top. Each step checks that
     * its job is still pendingTask before rescheduling, so a job superseded by scheduleSwitch
     * cannot restart the chain.
     */
    public void handle(TimerJob timerjob) {
        
        String s = (String) timerjob.getPayload();
        int i;
        
        switch (s.charAt(0)) {
            case 68: // 'D'
                Point point = getLocation();
                
                i = baseY;
                
                int i1 = i;
                
                // Steps down by scrollStep without passing baseY; with a step of 0 the bar lands
                // on baseY in one move.
                if (scrollStep != 0) {
                    i1 = Math.min(point.y + scrollStep, i);
                }
                
                setLocation(point.x, i1);
                
                // Reaching baseY ends the down steps and arms a single C job after closeDelay.
                if (i1 == i) {
                    synchronized (this) {
                        if (pendingTask == timerjob) {
                            JobTimer.getInstance().cancel(timerjob);
                            pendingTask = JobTimer.getInstance().schedule(closeDelay, 1, this, "C");
                        }
                    }
                }
                
                break;
                
            case 79: // 'O'
                i = 0;
                
                if (scrollStep != 0) {
                    // Ceiling division gives the number of steps needed to cover the bar's height;
                    // for example, height 30 and step 4 give (30+3)/4 = 8.
                    i = (getContentHeight() + scrollStep - 1) / scrollStep;
                }
                
                setVisible(true);
                
                synchronized (this) {
                    if (pendingTask == timerjob) {
                        pendingTask = null;
                        
                        // A pinned bar starts no slide-down, and pendingTask stays null.
                        if (!fixed) {
                            pendingTask = JobTimer.getInstance().schedule(15, i, this, "D");
                        }
                    }
                }
                
                break;
                
            case 85: // 'U'
                Point point6 = getLocation();
                
                int j1 = getContentHeight();
                
                // k1 is the fully hidden y, one bar height above baseY.
                int k1 = baseY - j1;
                
                int i2 = k1;
                
                if (scrollStep != 0) {
                    i2 = Math.max(point6.y - scrollStep, k1);
                }
                
                setLocation(point6.x, i2);
                
                // At the top the repeating job is cancelled. The bar is hidden only if this job is
                // still current, so a newer open job keeps it visible.
                if (i2 == k1) {
                    JobTimer.getInstance().cancel(timerjob);
                    
                    synchronized (this) {
                        if (pendingTask == timerjob) {
                            pendingTask = null;
                            setVisible(false);
                        }
                    }
                }
                
                break;
                
            case 67: // 'C'
                i = 0;
                
                if (scrollStep != 0) {
                    i = (getContentHeight() + scrollStep - 1) / scrollStep;
                }
                
                synchronized (this) {
                    if (pendingTask == timerjob) {
                        // closePending false means the pointer is not over the bar, so the
                        // slide-up starts; otherwise the chain ends with the bar left open.
                        if (!closePending) {
                            pendingTask = JobTimer.getInstance().schedule(15, i, this, "U");
                        }
                        else {
                            pendingTask = null;
                        }
                    }
                }
                
                break;
                
        }
        
    }
    
    /**
     * Makes pendingTask a one-shot job with payload s after the given delay. If the current job
     * already has payload s or its follow-up s1, that motion is left running; any other pending
     * job is cancelled first. Every caller holds the instance lock.
     */
    private void scheduleSwitch(String s, String s1, int closeDelay) {
        
        if (pendingTask != null) {
            
            String s2 = (String) pendingTask.getPayload();
            
            if (s.equals(s2) || s1.equals(s2)) {
                return;
            }
            
            JobTimer.getInstance().cancel(pendingTask);
        }
        
        pendingTask = JobTimer.getInstance().schedule(closeDelay, 1, this, s);
        
    }
    
    void setScrollStep(int val) {
        scrollStep = val;
    }
    
    void setOpenDelay(int val) {
        openDelay = val;
    }
    
    void setCloseDelay(int val) {
        closeDelay = val;
    }
    
    void setShowMode(int val) {
        showMode = val;
    }
    
    /**
     * A null text disables the menu item and keeps its old label; otherwise the label is rebuilt
     * from the template.
     */
    void setConnectionLabel(String text) {
        
        shortcutItem.setEnabled(text != null);
        if (text != null) {
            shortcutItem.setLabel(CoreUtils.fillTemplateOne(RdpConstants.disableBarTemplate, text));
        }
        
    }
    
    /**
     * Takes the area the bar may use. A posX left of x, such as the initial -1, centres the bar:
     * x=0, width=1024 and a bar width of 400 give 0+512-200 = 312. The result is clamped to the
     * area, and y is moved by the change in baseY so that a bar partway through a slide keeps its
     * offset.
     */
    synchronized void setBarBounds(int x, int y, int width, int h) {
        
        Dimension dim = getPreferredSize();
        
        int w = dim.width;
        int i1 = posX;
        
        if (i1 < x) {
            i1 = x + ((width >> 1) - (w >> 1));
        }
        
        int j1 = x + width;
        
        if (i1 + w > j1) {
            i1 = j1 - w;
        }
        
        if (i1 < x) {
            i1 = x;
        }
        
        int k1 = y - baseY;
        
        posX = i1;
        minX = x;
        maxX = j1;
        baseY = y;
        
        setBounds(i1, WindowSupport.getComponentY(this) + k1, w, dim.height);
        
    }
    
    final int getBaseY() {
        return baseY;
    }
    
    /**
     * Sets disabled, then shows or hides the bar: at once when pinned, otherwise by starting an
     * open or a close job.
     */
    synchronized void setShown(boolean enabled) {
        
        this.disabled = !enabled;
        
        if (shouldShow()) {
            if (fixed) {
                setVisible(true);
            }
            else {
                scheduleSwitch("O", "D", openDelay);
            }
        }
        else {
            if (fixed) {
                setVisible(false);
            }
            else {
                scheduleSwitch("C", "U", closeDelay);
            }
        }
        
    }
    
    /**
     * Only a pinned bar can become visible here. An unpinned bar is hidden and waits for
     * initialize, handleClick or hover to slide it in.
     */
    void setFullScreen(boolean active) {
        
        this.active = active;
        
        setVisible(fixed && shouldShow());
        
    }
    
    boolean isActive() {
        return active;
    }
    
    /**
     * Starts the bar the same way setShown(true) does but leaves disabled untouched; it does
     * nothing when the bar should not show.
     */
    synchronized void initialize() {
        
        if (shouldShow()) {
            
            if (fixed) {
                setVisible(true);
            }
            else {
                scheduleSwitch("O", "D", openDelay);
            }
            
        }
        
    }
    
    boolean shouldShow() {
        return active && !disabled;
    }
    
    /**
     * Once the label has changed size, keeps the current y and posX but pulls the bar left so its
     * right edge fits within the smaller of the parent width and maxX. posX itself is not updated.
     */
    public void setTitleText(String s) {
        
        titleLabel.setText(s);
        
        int i = WindowSupport.getComponentWidth(getParent());
        Dimension dimension = getPreferredSize();
        Point point = getLocation();
        int j = posX;
        if (i > maxX) {
            i = maxX;
        }
        if (j + dimension.width > i) {
            j = i - dimension.width;
        }
        
        setBounds(j, point.y, dimension.width, dimension.height);
        validate();
        
    }
    
    /**
     * True opens the bar at once (delay 0) unless it is already opening. False starts a close only
     * when no job is pending; if a slide is running, the C job queued after the slide-down reads
     * closePending instead. A pinned bar only records the flag.
     */
    public synchronized void setClosePending(boolean flag) {
        
        closePending = flag;
        
        if (fixed) {
            return;
        }
        
        if (flag) {
            scheduleSwitch("O", "D", 0);
        }
        else {
            if (pendingTask != null) {
                return;
            }
            scheduleSwitch("C", "U", closeDelay);
        }
        
    }
    
    /**
     * Returns true when a click at x i should slide the unpinned, shown bar open. In show mode 1
     * only clicks in [posX, posX + content width) count; for example, posX=300 and width 200
     * accept 300 to 499. Other modes accept any x.
     */
    public synchronized boolean handleClick(int i) {
        
        if (fixed || !shouldShow()) {
            return false;
        }
        
        switch (showMode) {
            case 1:
                if (i < posX) {
                    return false;
                }
                if (i >= posX + getContentWidth()) {
                    return false;
                }
                break;
        }
        
        scheduleSwitch("O", "D", openDelay);
        
        return true;
        
    }
    
    private synchronized void collapse() {
        
        // Clears the hover flag so that the C job does not keep the bar open.
        closePending = false;
        
        if (fixed) {
            setVisible(false);
        }
        else {
            scheduleSwitch("C", "U", closeDelay);
        }
        
    }
    
    /**
     * Writes only while the bar is active. Only FIXED and XCOORD are stored here; the other values
     * read in the constructor are not written.
     */
    void saveSettings(BaseRegistry baseregistry)throws IOException {
        
        if (!active) return;
        
        Node node = baseregistry.openSubKey(baseregistry.getRootKey(7), "connbar");
        
        baseregistry.setBoolean(node, "FIXED", fixed);
        baseregistry.setInt(node, "XCOORD", posX);
        baseregistry.closeKey(node);
        baseregistry.flush();
        
    }
    
    /**
     * Dispatches on the first letter of the command sent by the buttons and menu items; an empty
     * command is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        
        String s = e.getActionCommand();
        
        if (s.length() <= 0) {
            return;
        }
        
        switch (s.charAt(0)) {
            
            case 111: // 'o'
                // 'o' creates the options dialog once; while that dialog exists, collapseAll is
                // called on it instead, and testRow later forgets it.
                TreeComponent moduleWindow = keypadWindow;
                
                if (moduleWindow != null) {
                    moduleWindow.collapseAll();
                }
                else {
                    TreeContainer mainFrame = session.getMainFrame();
                    
                    keypadWindow = mainFrame.getFactory().createWidget(mainFrame, 0, RdpConstants.optionsDialogTitle);
                    
                    new ConnBarOptionsPanel(keypadWindow, "Center", this, "o", session.getSettings(), this);
                    
                    keypadWindow.setVisible(true);
                }
                
                break;
                
            case 77: // 'M'
                session.minimizeWindow();
                
                break;
                
            case 80: // 'P'
                // The pin button's armed state becomes the new fixed value. Pinning starts an open
                // job, which makes the bar visible without sliding; unpinning schedules nothing.
                boolean theFixed = pinButton.isArmed();
                
                fixed = theFixed;
                
                if (theFixed) {
                    
                    synchronized (this) {
                        scheduleSwitch("O", "D", openDelay);
                    }
                    
                }
                
                break;
                
            case 100: // 'd'
                // 'd' sets disabled, so shouldShow stays false until setShown(true), and then
                // hides the bar.
                disabled = true;
                
                collapse();
                
                break;
                
            case 107: // 'k'
                session.showKeypad();
                
                break;
                
            case 81: // 'Q'
                Rectangle bounds = helpButton.getBounds();
                
                try {
                    // The popup opens at the help button's lower-right corner; a failure to show
                    // it is only logged.
                    popupMenu.show(helpButton.getParent(), bounds.x + bounds.width, bounds.y + bounds.height);
                }
                catch (Exception exception) {
                    System.err.println((new StringBuffer()).append("c_connbar show popupmenu: ").append(exception).toString());
                }
                
                break;
                
            case 97: // 'a'
                session.showRemoteSupport();
                
                break;
                
            case 67: // 'C'
                try {
                    // An IOException from stopping the session is ignored.
                    session.stop();
                }
                catch (IOException e1) {}
                
                break;
                
            case 70: // 'F'
                session.toggleFullScreen();
                
                break;
                
        }
        
    }
    
    /**
     * For the key "o", which is passed to ConnBarOptionsPanel, selects row 0 of the dialog and
     * drops the reference so that the next 'o' action builds a fresh dialog. Always returns true.
     */
    public boolean testRow(int rowid, Object obj) {
        
        if (obj.equals("o")) {
            
            if (keypadWindow != null) {
                keypadWindow.selectRow(0);
            }
            
            keypadWindow = null;
        }
        
        return true;
        
    }
}
