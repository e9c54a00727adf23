/*
 * Builds an editing dialog with a session chooser combo, a two-column name and value table, name
 * and value fields, and OK and Cancel buttons, and drives it from list, table, text and action
 * events. setItems fills the combo and calls loadItem, which disables the controls and sends one
 * asynchronous request per session. accept receives each answer, puts the returned names into the
 * table with optional images, and re-enables the controls when the remaining counter reaches zero.
 * OK either resends an existing entry or sends a new name and value through the chosen session,
 * then disables the window.
 */
package hob.rdpsound;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import app.io.ActionCallback;
import hob.ui.ComboComponent;
import hob.ui.GridComponent;
import hob.ui.NodePredicate;
import hob.ui.PasswordComponent;
import hob.ui.TextLabel;
import hob.ui.TreeComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.hltc.RdpConstants;

final class EntryEditor
implements NodePredicate, ActionCallback, ActionListener, ItemListener, TextListener
{
private TreeComponent window;
private boolean editable;
/**
 * Session names parallel to items: index nr of both arrays refers to the same session, shown as
 * combo entry nr + 1 because entry 0 is the placeholder.
 */
private String[] labels;
private RdpSession2[] items;
/**
 * Only the first count entries of items and labels are used; the arrays passed in may be longer.
 */
private int count;
/**
 * One flag per requested session, set when its answer arrives so that a repeated callback for the
 * same index is ignored.
 */
private boolean[] pending;
/**
 * Requests sent but not yet answered; the controls stay disabled while this is above zero.
 */
private int remaining;
private ComboComponent list;
private GridComponent valueTable;
private PasswordComponent nameField;
private PasswordComponent valueField;
private TextLabel saveButton;
//
   EntryEditor(TreeComponent component, Object constraint, boolean editable)
   {
      TextLabel cancelButton;
      //
      this.window = component;
      this.editable = editable;
      {
         WidgetFactory factory = component.getFactory();
         ValueComponent frame = factory.createContainer(component, constraint, factory.readValue(10, 10), new Insets(5, 5, 5, 5), 0);
         {
            ValueComponent panel = factory.createContainer(frame, "Center", factory.createEmpty(), RdpConstants.borderTitle, 15, 15);
            {
               factory.createLabel(panel, factory.createLayoutCell(0, 0, 1, 1, 17), RdpConstants.listLabel + ":");
               this.list = factory.createStringSink(panel, factory.createLayoutCell(1, 0, 0, 1, 1.0, 0.0, 17, 2));
            }
            {
               String[] labels = new String[] {RdpConstants.nameLabel, RdpConstants.valueColumn};
               GridComponent table;
               //
               table = factory.createListBox(panel, factory.createLayoutCell(0, 1, 0, 1, 1.0, 1.0, 17, 1, new Insets(10, 0, 10, 0)), labels, 32, 0);
               table.setIndices(labels, new int[] {200, 100});
               this.valueTable = table;
            }
            {
               hob.ui.PasswordComponent input;
               //
               factory.createLabel(panel, factory.createLayoutCell(0, 2, 1, 1, 17), RdpConstants.nameLabel + ":");
               input = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 2, 0, 1, 1.0, 0.0, 17, 2), 30, 1);
               // updateButtons overrides this flag when it runs at the end of the constructor and
               // on every selection change.
               input.setMasked(editable);
               this.nameField = input;
            }
            {
               hob.ui.PasswordComponent input;
               //
               factory.createLabel(panel, factory.createLayoutCell(0, 3, 1, 0, 17), RdpConstants.valueLabel);
               input = factory.createUnmaskedSpinner(panel, factory.createLayoutCell(1, 3, 0, 0, 1.0, 0.0, 17, 2), 30, 1);
               input.setMasked(editable);
               this.valueField = input;
            }
         }
         {
            ValueComponent cols = factory.createContainer(frame, "South", 2);
            hob.ui.TextLabel button;
            //
            button = factory.createButton(cols, null, RdpConstants.okLabel);
            button.setActionCommand("O");//o
            this.saveButton = button;
            button = factory.createButton(cols, null, RdpConstants.cancelLabel);
            button.setActionCommand("C");//c
            cancelButton = button;
         }
      }
      this.list.addItemListener2(this);
      this.valueTable.addItemListener4(this);
      // Text listeners are added only in editable mode, so only then does typing update the OK
      // button state.
      if (editable)
      {
         this.nameField.addTextListener(this);
         this.valueField.addTextListener(this);
      }
      this.saveButton.addActionListener(this);
      cancelButton.addActionListener(this);
      component.addFilter(this);
      // Sets the initial mask and OK-button state before any items exist.
      updateButtons();
   }
//
   synchronized void setItems(RdpSession2[] items, String[] name, int length, int index)
   {
      ComboComponent box;
      //
      this.count = 0;
      {
         box = this.list;
         //
         box.clearItems();
         // Entry 0 is a placeholder meaning all sessions; real sessions start at entry 1, hence
         // the +1 and -1 shifts throughout.
         box.addItem2("<" + RdpConstants.placeholderName + ">");
         for (int nr = 0;nr < length;nr ++) box.addItem2(name[nr]);
         // Index -1 selects the placeholder at entry 0; index 2 selects entry 3, which shows
         // name[2].
         box.setSelectedIndex(index < 0 ? 0 : index + 1);
      }
      this.labels = name;
      this.items = items;
      this.count = length;
      // The placeholder gives -1 here, which loadItem treats as a request for every session.
      loadItem(box.getSelectedIndex() - 1);
      updateButtons();
   }
//
   public void itemStateChanged(ItemEvent event)
   {
      if (this.list.handleItemEvent(event))
      {
         int index;
         //
         if (event.getStateChange() != ItemEvent.SELECTED) return;
         updateButtons();
         if ((index = this.list.getSelectedIndex()) < 0) return;
         loadItem(index - 1);
      }
      else
      if (this.valueTable.handleItemEvent(event))
      {
         GridComponent table = this.valueTable;
         int index;
         String name = null;
         //
         if ((index = table.getSelectedRow()) >= 0) name = table.getCellText(index, 0);
         this.nameField.setText(name);
         this.valueField.setText(null);
         updateButtons();
      }
   }
   TreeComponent getWindow()
   {
      return this.window;
   }
   private void applyEdit(RdpSession2 ref, String name)
   {
      // Only the name is sent, with null as the second argument.
      ref.sendCredentials(name, null);
   }
   public void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();
      //
      if (command.equals("O"))
      {
         {
            int index;
            //
            if ((index = this.list.getSelectedIndex()) < 0) return;
            {
               GridComponent table = this.valueTable;
               //
               if (index == 0)
               {
                  if ((index = table.getSelectedRow()) < 0) return;
                  {
                     RdpSession2 ref = (RdpSession2) table.getCell(index);
                     String name = table.getCellText(index, 0);
                     //
                     applyEdit(ref, name);
                     return;
                  }
               }
               {
                  RdpSession2 ref;
                  String name;
                  String text;
                  //
                  ref = this.items[index - 1];
                  name = this.nameField.getText();
//
                  for (int nr = 0, count = table.getContent();nr < count;nr ++)
                  if ((table.getCell(nr) == ref)
                  &&(name.equals(table.getCellText(nr, 0)))) {
                     applyEdit(ref, name);
                     this.window.setEnabled(false);
                     return;
                  }
                  // The name is sent as typed while the value text is trimmed.
                  text = this.valueField.getText().trim();
                  ref.sendAuthentication(name, text, null);
                  this.window.setEnabled(false);
               }
            }
         }
      }
      else
      if (command.equals("C")) this.window.setEnabled(false);
   }
   public void textValueChanged(TextEvent event)
   {
      updateButtons();
   }
   /**
    * For filter types 2 and 3 the window is disabled and true reports the event handled; any other
    * type returns false.
    */
   public boolean test(TreeComponent component, int type)
   {
      if ((type == 2)
      ||(type == 3))
      {
         component.setEnabled(false);
         return true;
      }
      return false;
   }
   /**
    * This clears the table and sends one asynchronous request per chosen session, tagged with its
    * index. The controls stay disabled until every accepted request is answered through
    * accept. A request that sendRequest refuses is not counted as pending.
    */
   private synchronized void loadItem(int index)
   {
      ComboComponent box;
      GridComponent table;
      int count;
      //
      if (!RemoteSupport.isReady(box = this.list)) return;
      table = this.valueTable;
//
      table.clearRows();
      if ((count = this.count) <= 0) return;
      box.setEnabled(false);
      table.setEnabled(false);
      this.nameField.setEnabled(false);
      this.valueField.setEnabled(false);
      this.nameField.setText(null);
      this.valueField.setText(null);
      // OK is disabled here and not re-enabled at the end of loading; the next updateButtons
      // decides its state.
      this.saveButton.setEnabled(false);
//
      this.pending = new boolean[count];
      this.remaining = 0;
//
      // index < 0 requests all sessions
      for (int nr = 0;nr < count;nr ++)
      if ((index < 0)
      ||(nr == index)) {
         RdpSession2 reference = this.items[nr];
         //
         ++ this.remaining;
         if (!reference.sendRequest(this, new Integer(nr))) -- this.remaining;
      }
      // When every request was refused or none matched, no accept call will follow, so the
      // controls are re-enabled here.
      if (this.remaining <= 0)
      {
         box.setEnabled(true);
         table.setEnabled(true);
         this.nameField.setEnabled(true);
         this.valueField.setEnabled(true);
      }
   }
   private void updateButtons()
   {
      int index = this.list.getSelectedIndex();
      // Only a real session entry (index above 0) in editable mode turns the mask flag on; the
      // placeholder at entry 0 turns it off.
      boolean active = (index > 0) && this.editable;
//
      this.nameField.setMasked(active);
      this.valueField.setMasked(active);
      // OK needs any selection, the placeholder included, plus a non-blank name; a name of only
      // spaces leaves it disabled.
      this.saveButton.setEnabled((index >= 0) && (this.nameField.getText().trim().length() > 0));
   }
   public synchronized void accept(Object result, Object ref)
   {
      int index;
      //
      if (!((index = ((Integer) ref).intValue()) >= 0)
      ||(index >= this.pending.length)) return;
      // A second answer for the same index is dropped so that remaining is lowered at most once
      // per session.
      if (this.pending[index]) return;
      this.pending[index] = true;
      -- this.remaining;
//
      {
         Object[] data;
         //
         if ((data = (Object[]) result) != null)
         {
            String[] pair = new String[2];
            String name = this.labels[index];
            RdpSession2 source = this.items[index];
            GridComponent table = this.valueTable;
            //
            pair[1] = name;
            for (int nr = 0;nr < data.length;nr ++)
            {
               // Each entry is an array with the row name at element 0 and optional image bytes,
               // in the layout decodeImage reads, at element 1.
               Object[] value = (Object[]) data[nr];
               byte[] image;
               //
               pair[0] = (String) value[0];
               image = (byte[]) value[1];
               //
               int row = table.findIndexOf(pair, source);
               //
               if (image != null)
               {
                  Image variable;
                  //
                  if ((variable = TraceWindow.decodeImage(table.getFactory(), image)) != null) table.setImage(variable, row, 0);
               }
            }
            // Clears the table selection after the new rows were placed.
            table.selectRow(-1);
         }
      }
//
      if (this.remaining <= 0)
      {
         this.list.setEnabled(true);
         this.valueTable.setEnabled(true);
         this.nameField.setEnabled(true);
         this.valueField.setEnabled(true);
      }
   }
}
