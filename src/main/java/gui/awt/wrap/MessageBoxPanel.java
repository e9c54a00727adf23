package gui.awt.wrap;

import hob.ui.ContainerVisitable;
import hob.ui.GridFlowLayout;
import hob.ui.NodeContainer;
import hob.ui.NodePredicate;
import hob.ui.TreeComponent;
import hob.tabscroll.HotKeyButton;
import hob.a.widgets.ImagePanel;
import hob.a.widgets.LayoutPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A message box panel with an optional icon and a row of buttons.
 * Each button closes the parent node with its index as result.
 */
public class MessageBoxPanel extends ContainerComponent implements NodePredicate, NodeContainer, ActionListener
{
	/**
	 * Each button closes the parent node with its own index. A negative defaultButton binds no
	 * Enter key.
	 */
	protected MessageBoxPanel(ContainerVisitable parent, Image icon, Component message, String[] buttonLabels, int defaultButton)
	{
		super(parent);
		LayoutPanel panel = new LayoutPanel(new BorderLayout(10, 10));
		panel.setPadding(new Insets(5, 5, 5, 5));
		if (icon != null)
			panel.add(new ImagePanel(icon), "West");
		panel.add(message, "Center");
		// The factory must be a FormBuilder, because it receives every button's key events and
		// holds the key and action maps.
		FormBuilder builder = (FormBuilder)getFactory();
		if (buttonLabels != null && buttonLabels.length != 0) {
			HotKeyButton[] buttons = new HotKeyButton[buttonLabels.length];
			Container buttonRow = new LayoutPanel(new GridFlowLayout(36, 5));
			for (int i = 0; i < buttonLabels.length; i++) {
				HotKeyButton button = new HotKeyButton(buttonLabels[i]);
				// actionPerformed parses this index back. For example, the third button closes the
				// node with result 2.
				button.setActionCommand("" + i);
				button.addActionListener(this);
				button.setMargin(10);
				button.addKeyListener(button);
				button.addKeyListener(builder);
				buttonRow.add(button);
				buttons[i] = button;
			}
			panel.add(buttonRow, "South");
		}
		setComponent(panel);
		// The parent then hands its node to addNode, which subscribes this panel to that node's
		// events.
		parent.acceptNodeContainer(this);
		if (defaultButton >= 0) {
			// Enter pressed inside the panel selects the default button
			builder.bindKey(panel, 1, builder.readCell(10, 0), "msgboxpanel.enter");
			builder.bindAction(panel, "msgboxpanel.enter", this, String.valueOf(defaultButton));
		}
	}

	public void addNode(TreeComponent node)
	{
		node.addFilter(this);
	}

	public void removeNode(TreeComponent node)
	{
		node.removeFilter(this);
	}

	/**
	 * Event id 2 closes the node with -1 and consumes the event. WindowController.windowClosing
	 * sends this id, so closing the window reports -1.
	 */
	public boolean test(TreeComponent node, int id)
	{
		if (id == 2) {
			node.isRowVisible(-1);
			return true;
		}
		return false;
	}

	public void actionPerformed(ActionEvent evt)
	{
		String command = evt.getActionCommand();
		if (command != null) {
			// An action command that is not an integer is ignored rather than closing the node.
			try {
				((TreeComponent)getParentComponent()).isRowVisible(Integer.parseInt(command));
			} catch (NumberFormatException e) {}
		}
	}
}
