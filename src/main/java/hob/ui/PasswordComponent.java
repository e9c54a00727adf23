/*
 * Text widget with a masked mode toggled by setMasked.
 */
package hob.ui;

public interface PasswordComponent extends TextComponent2
{
    String getText();

    void setText(String text);

	void setMasked(boolean masked);
}
