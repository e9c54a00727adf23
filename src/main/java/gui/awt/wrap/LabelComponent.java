/*
 * Wraps a plain AWT label or a wrapped-label panel and lets callers set the displayed text through
 * setTooltip.
 */
package gui.awt.wrap;

import hob.ui.Tooltipped;
import hob.ui.ValueComponent;
import hob.tabscroll.WrappedLabelPanel;

import java.awt.Component;
import java.awt.Label;

public class LabelComponent
	extends ComponentBase
	implements Tooltipped {

	public LabelComponent(ValueComponent pc, Label l, Object data) {
		super(pc, l, data);
	}
	public LabelComponent(ValueComponent pc, WrappedLabelPanel l, Object data) {
		super(pc, l, data);
	}
	public void setTooltip(String tip) {
		Component comp = component;

		// Sets the visible text, not a hover tip; other component types are ignored.
		if(comp instanceof Label)
			((Label) comp).setText(tip);
		else if(comp instanceof WrappedLabelPanel)
			((WrappedLabelPanel) comp).setText2(tip);
	}
}
