/*
 * A Label whose preferred height is cut by a fixed amount and never drops below zero; setText
 * invalidates it so layout picks up the new size.
 */
package hob.tabscroll;

import java.awt.Dimension;
import java.awt.Label;

public class TrimLabel
	extends Label
{

  private int heightReduction;

  public TrimLabel(String text)
  {
    super(text);
  }

  public TrimLabel(String text, int alignment, int heightReduction)
  {
    super(text, alignment);
    this.heightReduction = heightReduction;
  }

  public void setText(String text)
  {
    super.setText(text);
    invalidate();
  }

  public Dimension getPreferredSize()
  {
    Dimension sz = super.getPreferredSize();
    // A height of 20 with a reduction of 4 gives 16; a reduction of 25 gives 0.
    sz.height -= heightReduction;
    if (sz.height < 0) {
      sz.height = 0;
    }
    return sz;
  }

}
