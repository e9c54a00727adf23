/*
 * Shows a table of records read through a JSSEWIC1 object, with a menu, column toggles and Note,
 * Kill and Close buttons, and stores the layout in a registry key. The constructor builds the
 * interface and restores column visibility, order, widths, sort state, size and position. start
 * reads permission flags, fills the table through refresh and enables the frame, while stop saves
 * the options and disables it. Each row's cell object is a long[] of record id and the pass it was
 * last seen in; refresh uses it to drop vanished rows and onTick to update single rows.
 */
package hob.rdpsound;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import app.io.BaseRegistry;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.KeyValuePair;
import app.io.Node;
import app.io.RegistryAccessException;
import hob.ui.ActionComponent;
import hob.ui.BaseComponent;
import hob.ui.GridComponent;
import hob.ui.NamedNode;
import hob.ui.TextLabel;
import hob.ui.TreeComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.ui.WindowSupport;
import hob.hltc.RdpConstants;

class TraceWindow
implements hob.ui.NodePredicate, ActionListener, ItemListener
{
private NamedNode frame;
private JwtClientBase settings;
private JSSEWIC1 platform;
/**
 * The menu items mirror the Note and Kill buttons; updateButtons sets each pair the same way.
 */
private hob.ui.Activatable noteMenuItem;
private hob.ui.Activatable killMenuItem;
/**
 * One toggle per column: toggle nr matches sessionFields entries 2*nr (key) and 2*nr+1 (title).
 */
private hob.ui.ToggleComponent[] columnChecks;
private GridComponent table;
private TextLabel noteButton;
private TextLabel killButton;
/**
 * Guards start and stop against repeats and makes onTick and refresh do nothing while stopped.
 */
private boolean running;
/**
 * This flag and allowCopy are reread from the settings flags on each start.
 */
private boolean allowKill;
private boolean allowCopy;
/**
 * Incremented for each refresh pass; after a full pass, rows whose stored pass differs are
 * removed.
 */
private long passCounter;
/**
 * Created by the first Note command and reused afterwards.
 */
private EntryEditor noteDialog;
//
   static TraceWindow create(TreeComponent parent, JwtClientBase settings)
   {
      NamedNode node;
      //
      node = (NamedNode) parent.getFactory().createWidget(parent, 1, RdpConstants.nodeName);
      //
      try {
         // Any construction failure, such as a missing platform object, is printed and yields
         // null, so callers must check the result.
         return new TraceWindow(node, settings);
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
      return null;
   }
//
   public TraceWindow(NamedNode frame, JwtClientBase settings)
   throws Exception
   {
      JSSEWIC1 platform;
      // One modifier value shared by all three menu shortcuts.
      final int shortcutModifiers = 2;
      //
      if ((platform = JSSEWIC1.fromSession(settings)) == null)
      throw new Exception("True windows is not supported");
      this.frame = frame;
      this.settings = settings;
      this.platform = platform;
      {
         WidgetFactory factory = frame.getFactory();
         ActionComponent root = factory.createModel(frame);
         // Filled by the column loop below with the title of each of the eight columns, then used
         // as table headings.
         String[] labels = new String[8];
         {
            ActionComponent menu = factory.createBinding(root, RdpConstants.menuTitle);
            hob.ui.Activatable item;
            {
               item = factory.createHandle(menu, RdpConstants.noteLabel + "...");
               // Shortcut and action command pairs for the menu handles; actionPerformed dispatches on
               // the command.
               item.setShortcut(78, shortcutModifiers);//n
               item.setActionCommand("N");
               item.addActionListener3(this);
               this.noteMenuItem = item;
            }
            {
               item = factory.createHandle(menu, RdpConstants.killLabel);
               item.setShortcut(75, shortcutModifiers);//k
               item.setActionCommand("K");
               item.addActionListener3(this);
               this.killMenuItem = item;
            }
            {
               item = factory.createHandle(menu, RdpConstants.closeLabel);
               item.setShortcut(88, shortcutModifiers);//x
               item.setActionCommand("X");
               item.addActionListener3(this);
            }
         }
         {
            ActionComponent menu = factory.createBinding(factory.createBinding(root, RdpConstants.optionsTitle), RdpConstants.actionsTitle);
            String[] columns = RdpConstants.sessionFields;
            //
            this.columnChecks = new hob.ui.ToggleComponent[8];
            for (int nr = 0;nr < 8;nr ++)
            {
               // sessionFields holds key and title pairs: column 3 takes its key from entry 6 and
               // its title from entry 7.
               int field = nr << 1;
               String title = columns[field + 1];
               //
               labels[nr] = title;
               {
                  hob.ui.ToggleComponent item;
                  //
                  item = factory.createHandle(menu, title, true);
                  // The command V_ plus the column number lets actionPerformed find the toggle
                  // again, so "V_3" maps to columnChecks[3].
                  item.setActionCommand("V_" + nr);
                  item.addActionListener3(this);
                  this.columnChecks[nr] = item;
               }
            }
         }
         GridComponent table;
         {
            ValueComponent panel = factory.createContainer(frame, "Center", factory.readValue(10, 10), new Insets(5, 5, 5, 5), 0);
            //
            {
               // Initial widths in column order, replaced below if HEADINGS is stored.
               int[] widths = {200, 100, 50, 200, 100, 50, 100, 50};
               //
               table = factory.createListBox(panel, "Center", labels, 32, 0);
               //
               table.setIndices(labels, widths);
            }
            {
               ValueComponent cols = factory.createContainer(panel, "South", 3, 2);
               //
               {
                  TextLabel button = factory.createButton(cols, null, RdpConstants.noteLabel + "...");
                  //
                  button.setActionCommand("N");//n
                  button.addActionListener(this);
                  this.noteButton = button;
               }
               {
                  TextLabel button = factory.createButton(cols, null, RdpConstants.killLabel);
                  //
                  button.setActionCommand("K");//k
                  button.addActionListener(this);
                  this.killButton = button;
               }
               {
                  TextLabel button = factory.createButton(cols, null, RdpConstants.closeLabel);
                  //
                  button.setActionCommand("X");//x
                  button.addActionListener(this);
               }
            }
         }
         {
            // Defaults used when nothing is stored: sort by column 0, ascending.
            BaseRegistry registry = null;
            int sortIndex = 0;
            boolean ascending = true;
            //
            try {
               int left, top, width, height;
               //
               registry = JwtClientBase.openRegistry(true);
               {
                  // Every value read under this key is written back by saveOptions under the same
                  // name.
                  Node key = registry.openSubKey(registry.getRootKey(7), "twam");
                  String value;
                  //
                  if ((value = registry.getString(key, "COLUMNVIEW", null)) != null)
                  {
                     KeyValuePair pair;
                     String[] names;
                     int[] states;
                     //
                     pair = RemoteSupport.parseParams(value, null);
                     names = (String[]) pair.getKey();
                     states = (int[]) pair.getValue();
                     for (int nr = 0;nr < names.length;nr ++)
                     {
                        String name = names[nr];
                        int field = CoreUtils.indexOfKey(RdpConstants.sessionFields, name);
                        //
                        if (field >= 0)
                        {
                           boolean state = states[nr] != 0;
                           //
                           {
                              hob.ui.ToggleComponent check;
                              //
                              check = columnChecks[field >> 1];
                              check.setChecked(state);
                           }
                           table.setFlag(RdpConstants.sessionFields[field + 1], state);
                        }
                     }
                  }
                  if ((value = registry.getString(key, "HEADINGS", null)) != null)
                  {
                     KeyValuePair pair;
                     //
                     pair = RemoteSupport.parseParams(value, RdpConstants.sessionFields);
                     // HEADINGS restores column order and widths, parsed against sessionFields.
                     table.setIndices((String[]) pair.getKey(), (int[]) pair.getValue());
                  }
                  sortIndex = registry.getInt(key, "SORTCOL", sortIndex);
                  // Descending order sets the top bit: column 2 descending becomes 0x80000002,
                  // which saveOptions splits the same way.
                  if (!registry.getBoolean(key, "SORTASC", ascending)) sortIndex |= 0x80000000;
                  //
                  left = registry.getInt(key, "WINDOWX", Integer.MAX_VALUE);
                  top = registry.getInt(key, "WINDOWY", Integer.MAX_VALUE);
                  width = registry.getInt(key, "WINDOWW", 566);
                  height = registry.getInt(key, "WINDOWH", 350);
                  //
                  frame.setSize(new Dimension(width, height));
                  if ((left != Integer.MAX_VALUE)
                  &&(top != Integer.MAX_VALUE))
                  {
                     Rectangle bounds;
                     //
                     bounds = new Rectangle(left, top, width, height);
                     // restore the position only if it still lies on a monitor
                     if (WindowSupport.getBestMonitorBounds(bounds, WindowSupport.getInstance().getMonitorBounds()).contains(left, top)) frame.setLocation(bounds.getLocation());
                  }
                  registry.closeKey(key);
               }
            }
            catch (RegistryAccessException exc) {}
            catch (Exception exc)
            {
               System.err.println("failed to read TWAM options: " + exc);
            }
            finally {
               if (registry != null) registry.dispose();
            }
            // selectRow receives the combined sort value with its top bit.
            table.selectRow(sortIndex);
         }
         this.table = table;
      }
      updateButtons();
      // The icon is set only when the frame's underlying value is an AWT Frame.
      if (frame.getValue() instanceof java.awt.Frame) ((java.awt.Frame)frame.getValue()).setIconImage(frame.getFactory().loadImage(TraceWindow.class, "/hob/hltc/oszillograph.png"));
      // The filter lets test stop the window on close-type events.
      frame.addFilter(this);
      //
      table.addItemListener4(this);
   }
   static Image decodeImage(WidgetFactory factory, byte[] data)
   {
      try
      {
         int offset = 0;
         // Layout: a 4-byte little-endian length, that many bytes of color data, then another
         // 4-byte length and the alpha data; a first length of 100 puts the second length at
         // offset 104 and the alpha data at 108.
         int length = ByteReader.readInt32LE(data, offset, data.length);
         offset += 4;
         {
            ByteArrayInputStream color = new ByteArrayInputStream(data, offset, length);
            offset += length;
            length = ByteReader.readInt32LE(data, offset, data.length);
            offset += 4;
            {
               ByteArrayInputStream alpha = new ByteArrayInputStream(data, offset, length);
               //
               return factory.createMaskedImage(color, alpha);
            }
         }
      }
      catch (Error exc)
      {
         // Any Error goes to rethrowIfThreadDeath and is otherwise dropped; it and an IOException
         // both lead to a null result.
         CoreUtils.rethrowIfThreadDeath(exc);
      }
      catch (IOException exc) {}
      return null;
   }
//
   public synchronized void start()
   {
      if (this.running) return;
      this.running = true;
      {
         int state;
         //
         state = settings.getFlags();
         // Bits 0x20000 and 0x40000 of the settings flags enable Kill and Note; they are reread on
         // every start.
         this.allowKill = (state & 0x20000) != 0;
         this.allowCopy = (state & 0x40000) != 0;
      }
      // refresh runs before the frame is enabled, so the first shown table is already filled.
      refresh();
      frame.setEnabled(true);
   }
   public synchronized void stop()
   {
      if (!this.running) return;
      this.running = false;
      // Options are saved on every stop, including the one triggered through test when the window
      // closes.
      saveOptions();
      frame.setEnabled(false);
   }
   public synchronized void onTick(int type, long uid)
   {
      if (!this.running) return;
      switch (type)
      {
         // Types 0 and 1 show or update the record under the current pass; if it cannot be read,
         // control falls through to case 2 and its row is removed. Type 2 removes the row and
         // other types are ignored.
         case 0:
         case 1: if (showRecord(uid, this.passCounter)) return;
         case 2:
         {
            int index = indexOf(uid);
            //
            if (index >= 0) table.removeRow(index);
            break;
         }
         default:
            break;
      }
   }
//
   private boolean showRecord(long uid, long pass)
   {
      JSSEWIC1 platform = this.platform;
      GridComponent table = this.table;
      Image image = null;
      // Eight cells in column order; platform string indices 0 to 3 fill columns 1, 3, 0 and 4,
      // with null becoming an empty string.
      String[] label = new String[8];
      int field;
      //
      try {
         String value;
         //
         if ((value = platform.m_00_0012(uid, 0)) == null) value = "";
         label[1] = value;
         if ((value = platform.m_00_0012(uid, 1)) == null) value = "";
         label[3] = value;
         if ((value = platform.m_00_0012(uid, 2)) == null) value = "";
         label[0] = value;
         if ((value = platform.m_00_0012(uid, 3)) == null) value = "";
         label[4] = value;
         label[2] = Integer.toString(platform.m_00_0013(uid, 0));
         {
            int count = platform.m_00_0013(uid, 1);
            //
            label[5] = Integer.toString(count);
            if (count > 0)
            {
               // Value 2 is treated as seconds and scaled by 1000 to milliseconds for Date.
               long last = ((long) platform.m_00_0013(uid, 2)) * 1000;
               Calendar now = Calendar.getInstance();
               {
                  int year = now.get(Calendar.YEAR);
                  int day = now.get(Calendar.DAY_OF_YEAR);
                  Date date = new Date(last);
                  //
                  now.setTime(date);
                  // A record from today shows only a medium time, any other day shows date and
                  // time; column 6 stays empty when the count is 0.
                  if ((year == now.get(Calendar.YEAR))
                  &&(day == now.get(Calendar.DAY_OF_YEAR))) value = DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM).format(date);
                  else value = DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(date);
                  label[6] = value;
               }
            }
            else label[6] = "";
         }
         // Column 7 shows the id in hex, so 255 becomes "ff".
         label[7] = Long.toHexString(uid);
         {
            byte[] data = platform.m_00_0017(uid, 0);
            //
            if (data != null) image = decodeImage(table.getFactory(), data);
         }
      }
      catch (IllegalArgumentException exc) {return false;}
//
      if ((field = indexOf(uid)) >= 0)
      {
         long[] cells = (long[]) table.getCell(field);
         Image previous;
         //
         cells[1] = pass;
         if ((previous = table.getImage(field, 0)) != null) previous.flush();
         table.setImage(image, table.findIndexFrom(label, cells, field), 0);
      }
      else
      {
         // A new row is keyed by {uid, pass}.
         field = table.findIndexOf(label, new long[] {uid, pass});
         if (image != null) table.setImage(image, field, 0);
      }
      return true;
   }
   private void refresh()
   {
      JSSEWIC1 platform = this.platform;
      GridComponent table = this.table;
      long uid;
      //
      while (true)
      {
         uid = 0;
         ++ this.passCounter;
         if (!this.running) return;
//
         try {
            do {
               if ((uid = platform.m_00_0011(uid)) == 0) break;
            }
            while (showRecord(uid, this.passCounter));
         }
         catch (IllegalArgumentException exc) {continue;}
         // a record could not be read: start a new pass
         if (uid != 0) continue;
         // Only a walk that reached 0 leaves the loop.
         break;
      }
      // rows not seen in this pass are gone
      for (int nr = 0, count = table.getContent();nr < count;)
      {
         // nr advances only when the row stays, since removeRow shifts later rows up; count
         // shrinks to match.
         long[] id = (long[]) table.getCell(nr);
         //
         if (id[1] != this.passCounter)
         {
            Image image = table.getImage(nr, 0);
            //
            if (image != null) image.flush();
            table.removeRow(nr);
            -- count;
         }
         else ++ nr;
      }
      // Row count and selection may have changed, so the buttons are re-evaluated.
      updateButtons();
   }
   private int indexOf(long uid)
   {
      // Linear search by record id in element 0 of each row's long[]; returns -1 if absent.
      for (int nr = 0, count = this.table.getContent();nr < count;nr ++)
      {
         long[] id = (long[]) this.table.getCell(nr);
         //
         if (id[0] == uid) return nr;
      }
      return -1;
   }
   private long recordIdAt(int row)
   {
      long[] id = (long[]) this.table.getCell(row);
      //
      return id[0];
   }
//
   public void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();
      //
      if (command.startsWith("V_"))
      {
         // A malformed suffix gives -1 and is ignored.
         int column = CoreUtils.parseIntOrDefault(command.substring("V_".length()), -1);
         //
         if (column == -1) return;
         // Shows or hides the column whose title sits at entry 2*column+1.
         this.table.setFlag(RdpConstants.sessionFields[(column << 1) + 1], columnChecks[column].isChecked());
      }
      else
      if (command.equals("N"))
      {
         EntryEditor dialog = this.noteDialog;
//
         if ((dialog != null)
         &&(dialog.getWindow().isVisible()))
         {
            dialog.getWindow().collapseAll();
            return;
         }
         Hashtable<JSSEWIC1, RdpSession2> owners = new Hashtable<JSSEWIC1, RdpSession2>();
         RdpSession2[] refs;
         String[] labels;
         int size = 0;
         int selected = -1;
         //
         {
            GridComponent table = this.table;
            //
            synchronized (this)
            {
               {
                  int selection = table.getSelectedRow();
                  int count = table.getContent();
                  //
                  labels = new String[count];
                  refs = new RdpSession2[count];
                  for (int nr = 0;nr < count;nr ++)
                  {
                     JSSEWIC1 platform;
                     RdpSession2 context;
                     long id = recordIdAt(nr);
                     //
                     platform = this.platform.m_00_0014(id, 0);
                     // one entry per owning session
                     if (owners.get(platform) == null)
                     {
                        // Rows whose platform has no listener in settings are skipped entirely.
                        if ((context = settings.findListenerFor(platform)) == null) continue;
                        owners.put(platform, context);
                        refs[size] = context;
                        labels[size ++] = platform.m_00_0012(id, 0);
                     }
                     // Maps the table selection to its platform's dialog entry: if rows 0 and 1
                     // share a platform and row 1 is selected, selected becomes 0.
                     if (selection == nr) selected = size - 1;
                  }
               }
            }
         }
         if (dialog == null)
         {
            TreeComponent window;
            //
            {
               WidgetFactory factory = this.frame.getFactory();
               //
               window = factory.createWidget(this.frame, 0, RdpConstants.noteLabel);
            }
            dialog = new EntryEditor(window, "Center", true);
            this.noteDialog = dialog;
         }
         // refs and labels are sized to the row count, but only the first size entries are filled
         // and used.
         dialog.setItems(refs, labels, size, selected);
         dialog.getWindow().setEnabled(true);
      }
      else
      if (command.equals("K"))
      {
         GridComponent table;
         long uid;
         //
         table = this.table;
         synchronized (this)
         {
            int selected = table.getSelectedRow();
            //
            if (selected < 0) return;
            uid = recordIdAt(selected);
         }
         // The id is captured under the lock, and the platform call is made outside it.
         this.platform.m_00_0015(uid);
      }
      else
      if (command.equals("X")) stop();
   }
   public void itemStateChanged(ItemEvent event)
   {
      updateButtons();
   }
   /**
    * Types 2 and 3 stop the window and are reported handled; other types return false.
    */
   public boolean test(TreeComponent component, int type)
   {
      if ((type == 2)
      ||(type == 3))
      {
         stop();
         return true;
      }
      return false;
   }
   private void updateButtons()
   {
      {
         // Kill needs a selected row and allowKill; Note below needs at least one row and
         // allowCopy.
         boolean active = this.table.getSelectedRow() != -1;
         //
         this.killMenuItem.setActive(active && this.allowKill);
         this.killButton.setEnabled(active && this.allowKill);
      }
      {
         boolean active;
         //
         active = (this.table.getContent() > 0) && this.allowCopy;
         this.noteMenuItem.setActive(active);
         this.noteButton.setEnabled(active);
      }
   }
   private void saveOptions()
   {
      BaseRegistry registry = null;
      //
      try {
         registry = JwtClientBase.openRegistry(false);
         {
            Node key = registry.openSubKey(registry.getRootKey(7), "twam");
            String value;
            //
            {
               int count = this.columnChecks.length;
               String[] names = new String[count];
               int[] states = new int[count];
               {
                  String[] columns = RdpConstants.sessionFields;
                  //
                  for (int nr = 0;nr < count;nr ++)
                  {
                     // COLUMNVIEW stores keys (even entries), not titles, matching the key lookup
                     // in the constructor.
                     int field = nr << 1;
                     //
                     names[nr] = columns[field];
                     states[nr] = this.columnChecks[nr].isChecked() ? 1 : 0;
                  }
               }
               value = RemoteSupport.joinParams(count, names, states, null);
               registry.setString(key, "COLUMNVIEW", value);
               value = RemoteSupport.joinParams(this.table.findIndices(names, states), names, states, RdpConstants.sessionFields);
               registry.setString(key, "HEADINGS", value);
            }
            {
               BaseComponent window = this.frame;
               Point origin = window.getLocation();
               Dimension size = window.getSize();
               // The value keeps the sort direction in its top bit: 0x80000002 stores SORTCOL 2
               // and SORTASC false.
               int sort = this.table.getSelectedCount();
               //
               registry.setInt(key, "SORTCOL", sort & 0x7FFFFFFF);
               registry.setBoolean(key, "SORTASC", (sort & 0x80000000) == 0);
               registry.setInt(key, "WINDOWX", origin.x);
               registry.setInt(key, "WINDOWY", origin.y);
               registry.setInt(key, "WINDOWW", size.width);
               registry.setInt(key, "WINDOWH", size.height);
            }
            registry.closeKey(key);
         }
         // Failures here are handled like those when reading: RegistryAccessException is ignored,
         // others are logged, and the registry is always disposed.
         registry.flush();
      }
      catch (RegistryAccessException exc) {}
      catch (Exception exc)
      {
         System.err.println("failed to write TWAM options: " + exc);
      }
      finally {
         if (registry != null) registry.dispose();
      }
   }
}
