/*
 * Shows an image panel whose title is the name of an image loaded through the parent's factory.
 */
package gui.awt.wrap;

import hob.ui.TitledComponent;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;
import hob.a.widgets.ImagePanel;

import java.awt.Image;

public class ImageComponent
	extends ComponentBase
	implements TitledComponent
{

	public ImageComponent(ValueComponent pc, ImagePanel panel, Object data) {
		super(pc, panel, data);
	}
	/**
	 * A null name skips the factory and yields null, which setTitle passes on to the panel.
	 */
	private Image loadImage(String name) {
		if(name == null)
			return null;
		WidgetFactory WidgetFactory = getFactory();
		return WidgetFactory.loadImage(name);
	}
	
	public void setTitle(String name) {
		ImagePanel p = (ImagePanel)component;
		Image image1 = loadImage(name);
		p.setImage(image1);
	}
}
