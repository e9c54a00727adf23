/*
 * Builds AWT-backed UI peers: each create method makes a widget from the tabscroll or widgets
 * libraries, wraps it in a ComponentBase subclass, and usually installs a KeyListenerChain that
 * includes this factory. Window and embedded-panel creators also bind the Escape key to a closing
 * action command on the new window, dialog or title header. The constructor stores a
 * FrameComponent for the given frame in the inherited layout field, and createWidget falls back to
 * getLayout() when a parent chain runs out. Menus are built in order: createModel installs a
 * MenuBar, createBinding nests Menus under it, and createHandle adds items. Each step casts the
 * parent wrapper's getCommand() to a MenuBar or Menu.
 */
package gui.awt.wrap;

import hob.ui.ActionComponent;
import hob.ui.Activatable;
import hob.ui.BaseComponent;
import hob.ui.CheckComponent;
import hob.ui.ComboComponent;
import hob.ui.ContainerVisitable;
import hob.ui.FilterableTree;
import hob.ui.GridComponent;
import hob.ui.IndexedTree;
import hob.ui.NamedNode;
import hob.ui.NodeContainer;
import hob.ui.Painter;
import hob.ui.PasswordComponent;
import hob.ui.ShadowBorder;
import hob.ui.SwingUtils;
import hob.ui.TextLabel;
import hob.ui.ToggleComponent;
import hob.ui.TreeComponent;
import hob.ui.Tooltipped;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.ui.WindowSupport;
import hob.tabscroll.AutoSizeTextArea;
import hob.tabscroll.BaseDialog;
import hob.tabscroll.BaseFrame;
import hob.tabscroll.BasePanel;
import hob.tabscroll.BaseWindow;
import hob.tabscroll.ChoiceField;
import hob.tabscroll.HotKeyButton;
import hob.tabscroll.ListBox;
import hob.tabscroll.ScrollTabPanel;
import hob.tabscroll.SelectOnFocusField;
import hob.tabscroll.TitledContentPanel;
import hob.tabscroll.TitledPanel;
import hob.tabscroll.TrimLabel;
import hob.tabscroll.WrappedLabelPanel;
import hob.tabscroll.WrapperPanel;
import hob.a.widgets.GridPanel;
import hob.a.widgets.ImageButton;
import hob.a.widgets.LayoutPanel;
import app.io.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.net.URL;

public class PeerFactory extends FormBuilder {

  /**
   * The root FrameComponent has no parent peer. manageDisposal is passed through unchanged, while
   * the frames created later in createWidget pass false.
   */
  public PeerFactory(Frame frame, boolean manageDisposal) {
    super(0, "AWT");
    layout = new FrameComponent(null, frame, this, manageDisposal);
  }

  /**
   * Gives the peer a fresh chain, so the only entry this method adds is this factory.
   */
  private KeyListenerChain attachDefault(ComponentBase peer) {
    return attach(peer, new KeyListenerChain());
  }

  /**
   * Callers may fill the chain before calling this method, as createButton does with its button.
   * This factory is then added through addSecond, and the chain is installed only after that, so
   * the dispatcher starts with both entries.
   */
  private KeyListenerChain attach(ComponentBase peer,
      KeyListenerChain chain) {
    chain.addSecond(this);
    peer.installKeyDispatcher(chain);
    return chain;
  }

  /** Routes the Escape key of the window to the given action command. */
  private void bindEscape(ComponentBase peer, ActionListener target,
      String command) {
    // The keystroke is Escape with no modifiers. addEntry maps it to the name "window.escape", and
    // bindAction links that same name to the target and command, so the two strings must stay
    // equal.
    peer.addEntry(1, readCell(
        KeyEvent.VK_ESCAPE, 0), "window.escape");
    peer.bindAction("window.escape", target, command);
  }

  /**
   * Resolves the resource against this class, so names starting with "/" are absolute classpath
   * paths. A null name or a missing resource gives null instead of an exception, so callers can
   * receive a null icon.
   */
  private Image getImage(String name) {
    if(name == null) {
      return null;
    }

    URL url = getClass().getResource(name);

    if(url == null) {
      return null;
    }

    return Toolkit.getDefaultToolkit().getImage(url);
  }

  /**
   * Maps the status codes 1 to 4 to GIF resources, and any other code gives no icon. For example,
   * type 3 becomes "/hob/awt/tkawt/md_error.gif".
   */
  private Image getStatusIcon(int type) {
    String resource;

    switch(type) {
      case 1:
        resource = "md_info.gif";
        break;
      case 2:
        resource = "md_warn.gif";
        break;
      case 3:
        resource = "md_error.gif";
        break;
      case 4:
        resource = "md_quest.gif";
        break;
      default:
        return null;
    }
    return getImage("/hob/awt/tkawt/" + resource);
  }

  /**
   * Types 0 and 1 under a FilterableTree holder become a titled panel inside the existing window,
   * using the frame's icon, instead of a new top-level window. Every other request first walks to
   * a ContainerVisitable owner and then switches on type. Type 1 gives a frame, type 0 a dialog
   * and type 2 a bare window, and any other type throws IllegalArgumentException after the walk.
   */
  public TreeComponent createWidget(TreeContainer holder, int type,
                                               String title) {
    if((holder instanceof FilterableTree) &&
        ((type == 0) || (type == 1))) {
      TitledContentPanel panel = new TitledContentPanel(title);
      Frame frame;
      frame = SwingUtils.frameOf((Component)holder.getValue());
      panel.getHeader().setIcon(frame.getIconImage());
      AutoLayoutComponent peer = new AutoLayoutComponent(holder, panel);
      // Escape fires the header's close command, which has the same effect as its close button.
      bindEscape(peer, panel.getHeader(), "__c_title_bar__CLOSE");
      return peer;
    }

    // Walk up to the nearest container that can own a window
    BaseComponent container = holder;

    // The walk ends only when it reaches a ContainerVisitable. When a parent is null it restarts
    // from getLayout(), so that root has to be ContainerVisitable for the loop to finish.
    while(!(container instanceof ContainerVisitable)) {
      container = container.getParentComponent();

      if(container == null) {
        container = getLayout();
      }
    }

    // The container that was found must also be a TreeContainer, or this cast throws
    // ClassCastException.
    holder = (TreeContainer)container;

    ContainerVisitable vc = (ContainerVisitable)holder;

    switch(type) {
      case 1:
        BaseFrame frame = new BaseFrame(title);
        frame.setLayout(new BorderLayout());

        // Frames created here pass false for manageDisposal, unlike the root frame given to the
        // constructor.
        FrameComponent peer0 = new FrameComponent(vc, frame, this, false);
        bindEscape(peer0, frame, "Frame.windowClosing");
        return peer0;

      case 0:
        // The dialog is owned by the window that contains the holder's AWT component.
        final BaseDialog dialog = WindowSupport.getInstance().
            createWindowWrapper(SwingUtils.windowOf((Component)holder.
            getValue()), title, false);

        dialog.setLayout(new BorderLayout());

        DialogComponent peer1 = new DialogComponent(vc,
            dialog, this);
        bindEscape(peer1, dialog, "Dialog.windowClosing");

        return peer1;

      case 2:
        // Same ownership as the dialog case, but this builds a plain window context with no title.
        final BaseWindow w = WindowSupport.getInstance().
            createWindowContext(SwingUtils.windowOf((Component)holder.
            getValue()));

        w.setLayout(new BorderLayout());

        WindowController peer2 = new WindowController(vc, w, this, false);
        bindEscape(peer2, w, "Window.windowClosing");
        return peer2;

      default:
        break;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Stacks one left-aligned Label per message line in a GridPanel, and the status code picks the
   * icon through getStatusIcon. For example, three messages give a three-row grid.
   */
  protected NodeContainer createNode(IndexedTree holder, int status, String[] messages, int padding, String[] columnHeaders, int columnWidth) {
    Component[] labels = new Component[messages.length];
    for(int index = 0;index < labels.length;index++) {
      labels[index] = new Label(messages[index], Label.LEFT);
    }

    GridPanel panel = new GridPanel(labels);

    return new MessageBoxPanel((ContainerVisitable)holder, getStatusIcon(status), panel, columnHeaders, columnWidth);
  }

  /**
   * The content area starts as an empty BorderLayout panel. listener[0] receives a ChildContainer
   * over it so the caller can fill it, which means listener needs at least one slot.
   */
  protected NodeContainer createNode(IndexedTree holder, int status, String[] titles, int padding, ValueComponent[] listener) {
    LayoutPanel p = new LayoutPanel(new BorderLayout());
    MessageBoxPanel result = new MessageBoxPanel((ContainerVisitable)holder, getStatusIcon(status), p, titles, padding);
    listener[0] = new ChildContainer(result, p, false);
    return result;
  }

  /**
   * Like the status variant, but the icon is loaded from the title used as a resource path. A null
   * or missing resource leaves the box without an icon.
   */
  protected NodeContainer createNode(IndexedTree holder, String title, int padding, String[] names, int inset, ValueComponent[] listener) {
    LayoutPanel p = new LayoutPanel(new BorderLayout());
    MessageBoxPanel node = new MessageBoxPanel((ContainerVisitable)holder, getImage(title), p, names, inset);
    listener[0] = new ChildContainer(node, p, false);
    return node;
  }

  /**
   * TreeComponent is checked first, so an owner that is both kinds gets a separate dialog. Only
   * the FilterableTree path, an in-window titled panel, also installs the default key chain.
   */
  public IndexedTree createFrame(TreeContainer owner,
                                              String title) {
    if(owner instanceof TreeComponent) {
      BaseDialog dialog = WindowSupport.getInstance().
          createWindowWrapper(SwingUtils.windowOf((Component)owner.
          getValue()), title, false);

      dialog.setLayout(new BorderLayout());

      ModalDialogComponent peer = new ModalDialogComponent(
          (ContainerVisitable)owner, dialog, this);
      bindEscape(peer, dialog, "Dialog.windowClosing");

      return peer;
    }
    else if(owner instanceof FilterableTree) {
      TitledContentPanel panel = new TitledContentPanel(title);
      Frame frame;
      frame = SwingUtils.frameOf((Component)owner.getValue());
      panel.getHeader().setIcon(frame.getIconImage());

      ModalFrameComponent peer = new ModalFrameComponent(owner, panel);
      bindEscape(peer, panel.getHeader(), "__c_title_bar__CLOSE");
      attachDefault(peer);
      return peer;
    }
    // Owners that are neither TreeComponent nor FilterableTree are not supported.
    throw new IllegalStateException("Unsupported parent window");
  }

  /**
   * A true window flag raises Error, so only embedded selectors are supported.
   */
  public FilterableTree createSelector(ValueComponent parent, Object old, boolean window) {
    if (window) {
      throw new Error();
    }

    // The name is fully qualified because the imported WrapperPanel is the hob.tabscroll class, a
    // different type.
    final gui.awt.wrap.WrapperPanel panel = new gui.awt.wrap.WrapperPanel(new ValidatingPanel());

    return new ViewportContainer(parent, panel, old);
  }

  /**
   * Enter is made the button's hot key. The button is added to the chain before attach adds this
   * factory, so the chain holds both.
   */
  public TextLabel createButton(ValueComponent parent, Object old, String title) {
    HotKeyButton b = new HotKeyButton(title);

    ActionControl peer = new ActionControl(parent, b, old);
    KeyListenerChain chain = new KeyListenerChain();
    b.setHotKey(KeyEvent.VK_ENTER);
    chain.addSecond(b);
    attach(peer, chain);
    return peer;
  }

  /**
   * Despite the name, this builds an ImageButton with 2-pixel padding on every side. The image is
   * loaded relative to this class, and a null name gives an image-less button. No key chain is
   * installed here.
   */
  public TextLabel createTextField(ValueComponent parent, Object old, String name) {
    Image image = null;
    if(name != null) {
      image = loadImage(getClass(), name);
    }
    ImageButton b = new ImageButton(image);
    b.setPadding(new Insets(2, 2, 2, 2));
    ActionControl peer = new ActionControl(parent, b, old);
    return peer;
  }

  public Tooltipped createLabel(ValueComponent parent, Object old, String name) {
    TrimLabel l = new TrimLabel(name);
    LabelComponent peer = new LabelComponent(parent, l, old);
    return peer;
  }

  /**
   * Returns a new one-pixel ShadowBorder on every call, so each caller gets its own instance.
   */
  public Object getSelectionValue() {
    ShadowBorder result = new ShadowBorder(1);
    return result;
  }

  /**
   * colorModel is used as the LayoutManager. If either of the low two bits of layoutMask is set,
   * the code builds a hob.tabscroll WrapperPanel with custom insets; otherwise it builds a
   * LayoutPanel with padding. For example, a mask of 2 gives the WrapperPanel and a mask of 4
   * gives the LayoutPanel.
   */
  public ValueComponent createContainer(ValueComponent parent,
      Object old, Object colorModel, Insets padding, int layoutMask, boolean frameless, Object painter) {
    if((layoutMask & 3) != 0) {
      BasePanel panel = new WrapperPanel((LayoutManager)colorModel);

      if (padding != null) {
        panel.setCustomInsets(padding);
      }
      if(painter != null) {
        panel.setPainter((Painter)painter);
      }
      return new ContainerComponent(parent, panel, old, frameless);
    }

    LayoutPanel panel = new LayoutPanel((LayoutManager)colorModel);

    if (padding != null) {
      panel.setPadding(padding);
    }
    if(painter != null) {
      panel.setPainter((Painter)painter);
    }
    return new ContainerComponent(parent, panel, old, frameless);
  }

  /**
   * Bit 0 of flags becomes the field's boolean option. The same field is passed as both the peer's
   * component and its text content.
   */
  public PasswordComponent createSpinner(ValueComponent parent,
      Object old, int style, char echoChar, int flags) {
    SelectOnFocusField content = new SelectOnFocusField(style,
        ((flags & 1) != 0));

    content.setEchoChar(echoChar);

    TextFieldPeer peer = new TextFieldPeer(parent, content, content, old);

    attachDefault(peer);
    return peer;
  }

  public hob.ui.ListComponent createSeparator(ValueComponent parent, Object old, int flags) {
    ListBox component = new ListBox(flags);

    ListComponent peer = new ListComponent(parent, component, old);
    attachDefault(peer);
    return peer;
  }

  /**
   * Without a preferred size the table is 175 by 125, and a negative row height becomes 16.
   * Sorting starts on column 0 ascending, which ListPeer reports as sort value 0. A veto while
   * configuring the table is rethrown as Error.
   */
  public GridComponent createListBox(ValueComponent parent, Object old, String[] columnHeaders, int rowHeight, int width, Dimension preferredSize) {

    if(preferredSize == null) {
      preferredSize = new Dimension(175, 125);
    }

    try {
      ImageGrid table = new ImageGrid(columnHeaders.length, preferredSize);

      table.setBackground(SystemColor.control);
      table.setHeaderVisible(true);
      table.setMultipleMode(false);
      table.setLayoutMode(0);

      if(rowHeight < 0) {
        rowHeight = 16;
      }
      table.setRowHeight(rowHeight);
      table.sortColumn = 0;
      table.ascending = true;

      ListPeer peer = new ListPeer(parent, table, old, columnHeaders);
      attachDefault(peer);
      return peer;
    }
    catch(PropertyVetoException ex) {
      throw new Error(ex.getLocalizedMessage());
    }
  }

  public ValueComponent createContainer(ValueComponent parent, Object old,
      Object layout, String title, int hpadding, int vpadding, boolean frameless) {
    TitledPanel panel = new TitledPanel(title, (LayoutManager)layout);
    panel.setHorizontalPadding(hpadding);
    panel.setVerticalPadding(vpadding);

    return new ContainerComponent(parent, panel, old, frameless);
  }

  /**
   * The constraints string is stored as the peer's data, where the third argument of the other
   * overloads goes.
   */
  public ValueComponent createContainer(ValueHolder parent,
      String constraints, Object colorModel, Insets padding, boolean frameless) {
    BasePanel panel = new WrapperPanel((LayoutManager)colorModel);
    if (padding != null) {
      panel.setCustomInsets(padding);
    }
    return new ContainerComponent(parent, panel, constraints, frameless);
  }

  /**
   * Bit 1 of flags (value 2) loads the four arrow images and their shadows for a scrolling tab
   * strip. Otherwise the panel is built with no arrow images.
   */
  public ValueHolder createGroup(ValueComponent parent, Object old, int flags) {
    ScrollTabPanel tabs;

    if ((flags & 2) != 0) {
      Image left = loadImage("/hob/awt/hw/navigate_left.raw");
      Image leftShadow = loadImage("/hob/awt/hw/navigate_left_shadow.raw");
      Image right = loadImage("/hob/awt/hw/navigate_right.raw");
      Image rightShadow = loadImage("/hob/awt/hw/navigate_right_shadow.raw");
      tabs = new ScrollTabPanel(left, leftShadow, right, rightShadow);
    }
    else {
      tabs = new ScrollTabPanel();
    }

    SpinnerPeer peer = new SpinnerPeer(parent, tabs, old);

    attachDefault(peer);
    return peer;
  }

  public CheckComponent createCheckbox(ValueComponent parent, Object old, String title, boolean value) {
    Checkbox checkbox = new Checkbox(title, value);

    CheckboxControl band = new CheckboxControl(parent, checkbox, old);

    attachDefault(band);
    return band;
  }

  // NOTE: unused 'editable' flag
  public ComboComponent createStringSink(ValueComponent parent, Object old, boolean editable) {
    ChoiceField choiceField = new ChoiceField();

    ChoiceComponent choice = new ChoiceComponent(parent, choiceField, old);

    attachDefault(choice);
    return choice;
  }

  /**
   * group must be a CheckboxGroup, for example one returned by getSelection; any other object
   * fails the cast.
   */
  public CheckComponent createCheckbox(
      ValueComponent parent, Object old, String title, Object group,
      boolean value) {

    CheckboxGroup g = (CheckboxGroup)group;
    Checkbox checkbox = new Checkbox(title, value, g);

    CheckboxControl band = new CheckboxControl(parent, checkbox, old);

    attachDefault(band);
    return band;
  }

  /**
   * Each call creates a separate group, so radio buttons meant to exclude each other must share
   * one returned object.
   */
  public Object getSelection() {
    return new CheckboxGroup();
  }

  /**
   * Wrap mode 4 runs the area in mode 3, adds style bits 2 and 4, and wraps it in a scroll panel.
   * Style bit 0 is set when flags bit 0 is clear. spaceWrap is 1 only for rows above 0 with flags
   * bit 1 set on Windows. For example, rows 3, flags 0 and wrap 4 give wrapMode 3, style 7 and
   * spaceWrap 0.
   */
  public PasswordComponent createSpinner(ValueComponent parent, Object old,
      int rows, int columns, int wrap, int flags) {
    // wrap mode 4 is mode 3 inside a scroll wrapper
    int wrapMode = wrap;
    if(wrapMode == 4) {
      wrapMode = 3;
    }

    int spaceWrap = 0;
    if((rows > 0) && ((flags & 0x02) != 0) && PlatformInfo.isWindows()) {
      spaceWrap = 1;
    }

    int style = 0;
    if((flags & 0x01) == 0) {
      style |= 1;
    }
    // Wrap mode 4 also sets style bits 2 and 4, and below the area is placed inside an
    // AutoScrollPanel.
    if(wrap == 4) {
      style |= 6;
    }

    AutoSizeTextArea area = new AutoSizeTextArea("", rows,
        columns, wrapMode, style, spaceWrap);
    area.setBackground(Color.white);
    Component field = area;

    if(wrap == 4) {
      AutoScrollPanel wrapper = new AutoScrollPanel();
      wrapper.setView(area);
      field = wrapper;
    }

    // The peer lays out the outer field, which may be the scroll wrapper, but reads and writes
    // text through the area itself.
    TextFieldPeer peer = new TextFieldPeer(parent, field, area, old);
    attachDefault(peer);
    return peer;
  }

  public Tooltipped createLabel(ValueComponent parent, Object old, String title, int columns, int wrap, int alignment) {
    WrappedLabelPanel panel = new WrappedLabelPanel(title, columns, wrap, alignment);
    LabelComponent result = new LabelComponent(parent, panel, old);
    return result;
  }

  //
  // Menus
  //

  public ActionComponent createModel(NamedNode frame) {
    // The node's value must be a Frame. Any menu bar the frame already has is replaced.
    Frame f = (Frame)frame.getValue();

    MenuBar bar = new MenuBar();
    f.setMenuBar(bar);

    return new MenuComponentWrapper(bar);
  }

  /**
   * The parent wrapper's command is added to directly if it is a MenuBar; anything else is cast to
   * Menu.
   */
  public ActionComponent createBinding(ActionComponent parentMenu, String title) {
    Menu menu = new Menu(title);
    Object command = parentMenu.getCommand();

    if(command instanceof MenuBar) {
      ((MenuBar)command).add(menu);
    }
    else {
      ((Menu)command).add(menu);
    }
    return new MenuComponentWrapper(menu);
  }

  /**
   * Items can only go under a Menu; a MenuBar parent fails the cast.
   */
  public Activatable createHandle(ActionComponent parentMenu, String title) {
    Menu parent = (Menu)parentMenu.getCommand();
    MenuItem item = new MenuItem(title);
    parent.add(item);

    return new MenuItemComponent(item);
  }

  /**
   * The wrapper receives null as its second argument.
   */
  public ToggleComponent createHandle(
      ActionComponent parentMenu, String title, boolean state) {

    Menu parent = (Menu)parentMenu.getCommand();
    CheckMenuItem item = new CheckMenuItem(title, state);
    parent.add(item);

    return new CheckboxMenuItemComponent(item, null);
  }
}
