package hob.ui;

import java.awt.Color;
import java.awt.event.TextListener;

/**
 * Text-holding widget with optional formatting.
 */
public interface TextComponent2 extends BaseComponent
{
    String getText();
    void setText(String text);
    void setEditable(boolean editable);
    void addTextListener(TextListener listener);
    /**
     * The info object is passed to the formatter as its context.
     */
    void setFormatter(TextFormatter formatter, Object info);
    TextFormatter getFormatter();
    Object getTextValue();
    boolean isTextValid();
    String getFormattedText();
    void setBackground(Color color);
    /**
     * Validators check the text only while the field is enabled.
     */
    boolean isValidationEnabled();
    /**
     * A field the user can edit must hold a valid value.
     */
    boolean isRequired();

    void updateValidity();
}
