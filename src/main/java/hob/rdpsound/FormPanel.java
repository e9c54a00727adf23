/*
 * Builds a titled form panel holding a multi-line text label, optionally preceded by a side label,
 * and keeps the pieces so that later calls can change the shown text. buildWithSize creates the
 * titled header, nests a content panel when a label is given, and in option mode adds a titled
 * field to the West of the text. setMessage relies on that field, since it sets its title and
 * resizes its parent. joinLines concatenates lines with newline separators.
 */
package hob.rdpsound;

import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

class FormPanel
{
private ValueComponent topPanel;
private ValueComponent contentPanel;
private hob.ui.Tooltipped textArea;
private hob.ui.TitledComponent buttonRow;
//
   static public String joinLines(String[] input)
   {
      // Needs at least one element: {"a", "b", "c"} gives "a\nb\nc", while an empty array throws
      // ArrayIndexOutOfBoundsException on input[0].
      String buffer;
      buffer = input[0];
      for (int nr = 1;nr < input.length;nr ++) buffer += "\n" + input[nr];
      return buffer;
   }
//
   protected FormPanel(ValueComponent header, ValueComponent panel, hob.ui.Tooltipped text, hob.ui.TitledComponent button)
   {
      this.topPanel = header;
      this.contentPanel = panel;
      this.textArea = text;
      this.buttonRow = button;
   }
   static protected FormPanel build(ValueComponent parent, Object name, String title, String label, boolean option)
   {
      // Default text size of length 20 and 3 rows.
      return buildWithSize(parent, name, title, label, option, 20, 3);
   }
   static protected FormPanel buildWithSize(ValueComponent root, Object name, String title, String label, boolean option, int length, int rows)
   {
      WidgetFactory factory = root.getFactory();
      ValueComponent header;
      ValueComponent panel;
      FormPanel form;
      //
      {
         header = factory.createContainer(root, name, factory.readValue(10, 5), title, 15, 15);
         if (label != null)
         {
            factory.createField(header, "West", label);
            // With a label, the label goes West and the content sits in a nested Center panel;
            // without one, content goes directly into the header.
            panel = factory.createContainer(header, "Center", factory.readValue(5, 5));
         }
         else panel = header;
      }
      // Without option, buttonRow stays null, so setMessage is meant only for forms built with
      // option true.
      if (!option)
      {
         form = new FormPanel
            (header, panel,
               factory.createLabel(panel, "North", "", 0, length, rows),
                  null
         );
      }
      else
      {
         ValueComponent top;
         hob.ui.TitledComponent page;
         //
         top = factory.createContainer(panel, "North", factory.readValue(0, 5));
         page = factory.createField
         (
            top, "West",
               null
         );
         form = new FormPanel
            (header, panel,
               factory.createLabel(top, "Center", "", 0, length, rows),
                  page
         );
      }
      return form;
   }
//
   protected ValueComponent getTopPanel()
   {
      return this.topPanel;
   }
   protected ValueComponent getContentPanel()
   {
      return this.contentPanel;
   }
   protected void setText(String input)
   {
      this.textArea.setTooltip(input);
   }
   protected void setMessage(String input, String extra)
   {
      int padding;
      //
      setText(input);
      this.buttonRow.setTitle(extra);
      // Padding is 5 when extra text is shown and 0 otherwise, passed as the first size argument
      // of the titled field's parent.
      padding = extra != null ? 5 : 0;
      {
         hob.ui.ValueComponent parent;
         //
         parent = this.buttonRow.getParentComponent();
         parent.getFactory().setSize(parent, padding, 5);
      }
   }
}
