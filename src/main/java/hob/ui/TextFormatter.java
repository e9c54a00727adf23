/*
 * Checks and formats a text widget's contents, or a plain string, under a context object.
 */
package hob.ui;

public interface TextFormatter
{
    boolean isValid(TextComponent2 textComponent, Object context);
    String format(TextComponent2 textComponent, Object context);
    String formatText(String text, Object context);
}
