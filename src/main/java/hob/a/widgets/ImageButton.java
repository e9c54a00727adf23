/*
 * A BaseButton showing one image normally and another while the pointer is over it, pressed or
 * not. The one-argument form uses the same image for both.
 */
package hob.a.widgets;

import java.awt.Image;

public class ImageButton extends BaseButton
{
    public ImageButton(Image image, Image overImage)
    {
        super(null);
        setStateImage(IS_NORMAL, image);
        setStateImage(IS_PRESSED | IS_ARMED,
                      overImage);
        setStateImage(IS_ARMED, overImage);
    }

    public ImageButton(Image image)
    {
        this(image, image);
    }
}
