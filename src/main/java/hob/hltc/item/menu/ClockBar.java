/*
 * Builds a toolbar strip with two areas: a centre row of item buttons, laid out one row by eight
 * columns, and an east panel fixed at 110 pixels wide. The east panel holds a minus button and a
 * delete button, each only when its icon loads, plus a short-format clock whose tooltip shows the
 * full date. The constructor starts the clock by scheduling a JobTimer job with this bar as
 * handler, handle rewrites both texts, and close cancels the job and dismisses the tooltip. When
 * the bar first gets a native peer, addNotify puts a placeholder button in the row, and the first
 * addItem call takes it out.
 */
package hob.hltc.item.menu;

import hob.tabscroll.WrapperPanel;
import hob.hltc.item.ToolItem;
import app.io.IoUtil;
import app.io.PlatformInfo;
import hob.hltc.RdpConstants;
import hob.rdpsound.SessionWindow2;
import hob.task.JobHandler;
import hob.task.JobTimer;
import hob.task.TimerJob;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class ClockBar extends WrapperPanel implements JobHandler {

    private Dimension      screenSize;
    private Panel          itemPanel;
    private WrapperPanel   barPanel;
    private ImageButton    minusButton;
    private ImageButton    deleteButton;
    private Label          clockLabel;
    private String         timeText;
    private Tooltip        dateTip;

    private  TimerJob               refreshTimer;
    /**
     * Size given to every button made by addButton.
     */
    private static final Dimension  buttonSize = new Dimension(150, 25);

    private SessionWindow2            context;
    /**
     * Non-null while the placeholder made by addNotify is still in the item row; addItem removes
     * it and resets this to null.
     */
    private ImageButton             notifyButton;

    public ClockBar(SessionWindow2 context) {
        this.context = context;
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        addKeyListener(new EscapeKeyListener(this));
        setBackground(SystemColor.control);
        setLayout(new BorderLayout(0, 0));
        setFocusTraversable(false);
        Container itemPanelContainer = new Panel();
        itemPanelContainer.setLayout(new hob.ui.SingleComponentLayout(33));
        GridLayout itemLayout = new GridLayout(1, 8);
        itemPanel = new WrapperPanel(itemLayout);
        barPanel = new SeparatorPanel(this);
        barPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Anchor 10, fill 1 and gridwidth 0 are the GridBagConstraints values CENTER, BOTH and
        // REMAINDER; one constraints object is reused and adjusted before each child is added.
        gbc.anchor = 10;
        gbc.insets = new Insets(2, 5, 0, 0);
        gbc.fill = 1;
        gbc.weightx = 1.0;
        // If the icon resource cannot be loaded, the button is not created, its field stays null
        // and the clock takes the space.
        Image img = loadIcon("/hob/hltc/twpj/tools/navigate_minus.raw");
        if (img != null) {
            minusButton = new ImageButton(img, "", RdpConstants.minusButtonText, null, 3,
                    (ToolItem) null, 0 );
            minusButton.addMouseListener(new MinusButtonListener(this));
            barPanel.add(minusButton, gbc);
        }
        // The delete button gets no left inset, so it sits against the minus button.
        gbc.insets = new Insets(2, 0, 0, 0);
        img = loadIcon("/hob/hltc/twpj/tools/delete2.raw");
        if (img != null) {
            deleteButton = new ImageButton(img, "", RdpConstants.deleteButtonText, null, 3,
                    (ToolItem) null, 0 );
            deleteButton.addMouseListener(new DeleteButtonListener(this));
            barPanel.add(deleteButton, gbc);
        }
        clockLabel = new Label();
        startClock();
        gbc.fill = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // The clock gets a top inset of 5 instead of 2 when PlatformInfo.isUnixReserved is true;
        // gridwidth 0 makes it end the row.
        if (!PlatformInfo.isUnixReserved())
            gbc.insets = new Insets(2, 5, 0, 5);
        else
            gbc.insets = new Insets(5, 5, 0, 5);
        gbc.gridwidth = 0;
        barPanel.add(clockLabel, gbc);
        // The width is fixed using the preferred height at this moment, so this call has to follow
        // adding all three children.
        setFixedWidth(barPanel, 110);
        itemPanelContainer.add(itemPanel);
        add(itemPanelContainer, "Center");
        add(barPanel, "East");
        setVisible(true);
    }

    public void close() {
        stopTimer();
    }

    public void addNotify() {
        // super.addNotify runs first because Component.createImage returns null until the
        // component is displayable.
        super.addNotify();
        if (notifyButton == null)
            notifyButton = addButton(
                    createImage(16, 16), "Remote Desktop Taskbar",
                    "Remote Desktop Taskbar", null, 1);
    }

    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    /**
     * Reads a classpath resource relative to ClockBar and turns its bytes into an Image through
     * Toolkit; returns null when the resource is missing or reading fails, and prints the path to
     * standard error in the failure case.
     */
    static Image loadIcon(String imgPath) {
        try {
            InputStream imgStream = ClockBar.class.getResourceAsStream(imgPath);
            if (imgStream == null)
                return null;
            byte imgData[] = IoUtil.readAndClose(imgStream);
            Image img = Toolkit.getDefaultToolkit().createImage(imgData);
            return img;
        } catch (IOException ex) {
            System.err.println((new StringBuffer())
                    .append("c_taskbar.get_icon_from_file(): failed to read icon ")
                    .append(imgPath).toString());
        }
        return null;
    }

    private void setFixedWidth(WrapperPanel wp, int width) {
        Dimension dim = new Dimension(width, wp.getPreferredSize().height);
        wp.setFixedSize(dim);
    }

    /**
     * itemPanel's parent is itemPanelContainer, whose parent is this bar, so validate lays out the
     * whole bar again; this only works after the constructor has added itemPanelContainer.
     */
    public void addItem(Component comp) {
        if (notifyButton != null) {
            removeItem(notifyButton);
            notifyButton = null;
        }
        itemPanel.add(comp);
        itemPanel.getParent().getParent().validate();
    }

    public void removeItem(Component comp) {
        itemPanel.remove(comp);
        itemPanel.getParent().getParent().validate();
    }

    /**
     * Appends a buttonSize button to the item row and returns it so the caller can later pass it
     * to removeItem; unlike addItem, it leaves the placeholder in place.
     */
    public ImageButton addButton(Image img, String id, String tip, Dimension minSize, int refresh) {
        ImageButton button = new ImageButton(img, id, tip, buttonSize, refresh,
                (ToolItem) null, 0 );

        itemPanel.add(button);

        itemPanel.getParent().getParent().validate();

        return button;
    }

    private void startClock() {
        dateTip = new Tooltip(formatDate(), clockLabel);
        clockLabel.setText(formatTime());
        // Keeps the returned TimerJob so stopTimer can cancel it.
        refreshTimer = JobTimer.getInstance().schedule(3000, -1, this, null);
    }

    private void stopTimer() {
        // Returns early when no job is pending, so a second close does nothing.
        TimerJob refreshTimerRef = refreshTimer;
        if (refreshTimerRef == null)
            return;

        JobTimer.getInstance().cancel(refreshTimerRef);
        refreshTimer = null;
        dateTip.dismiss();
    }

    public void handle(TimerJob job) {
        // Both strings are recomputed from the current time on each run.
        timeText = formatTime();
        clockLabel.setText(timeText);
        dateTip.setText(formatDate());
    }

    private static String formatTime() {
        // Style 3 is DateFormat.SHORT in the default locale.
        return DateFormat.getTimeInstance(3).format(new Date());
    }

    private static String formatDate() {
        // Style 0 is DateFormat.FULL, shown only in the tooltip.
        return DateFormat.getDateInstance(0).format(new Date());
    }


    /**
     * Static accessor that lets package-level helpers holding a ClockBar reach its SessionWindow2.
     */
    static SessionWindow2 getContext(ClockBar clockBar)
    {
        return clockBar.context;
    }

}
