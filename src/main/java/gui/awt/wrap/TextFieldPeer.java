/*
 * Wraps an AWT text field or text area and tracks its validity with an optional TextFormatter.
 * While a formatter is set, the peer listens to its own text changes and recomputes the invalid
 * flag. Visibility, enablement and editability changes recheck validity as well. The updating flag
 * stops nested calls from validating again while one update is running.
 */
package gui.awt.wrap;

import hob.ui.PasswordComponent;
import hob.ui.TextFormatter;
import hob.ui.ValueComponent;
import hob.tabscroll.AutoSizeTextArea;
import hob.tabscroll.SelectOnFocusField;
import app.io.CoreUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class TextFieldPeer extends ComponentBase implements PasswordComponent, TextListener {
  /**
   * This is the field or area itself, which may differ from the component given to super, for
   * example a scroll wrapper.
   */
  private final TextComponent textComponent;
  /**
   * Taken at construction, and restored by setBackground(null) while the field is editable.
   */
  private final Color defaultBackground;
  private TextFormatter validator;
  private Object validatorContext;
  private boolean invalid;
  /** guard against reentrant updates */
  private boolean updating;


  public TextFieldPeer(ValueComponent window, Component comp,
      SelectOnFocusField content, Object old) {

    super(window, comp, old);

    textComponent = content;
    defaultBackground = content.getBackground();
  }

  public TextFieldPeer(ValueComponent window, Component comp,
      AutoSizeTextArea content, Object old) {

    super(window, comp, old);

    textComponent = content;
    defaultBackground = content.getBackground();
  }

  /**
   * {@inheritDoc}
   */
  protected Component getNativeComponent() {
    // Returns the text component, not a surrounding wrapper.
    return textComponent;
  }

  //
  // PasswordComponent
  //
  public String getText() {
    final String text = textComponent.getText();
    return (text != null) ? text : "";
  }

  /**
   * When the field has its own text listener, setting an equal text is skipped, with null treated
   * as empty. Otherwise that listener is sent a TEXT_VALUE_CHANGED event directly after the text
   * is set. For example, current text null and value "" count as equal, so nothing happens.
   */
  public void setText(String value) {
    TextListener listener = null;
    final TextComponent textComponent = this.textComponent;
    if (textComponent instanceof SelectOnFocusField) {
      listener = ((SelectOnFocusField)textComponent).getTextListener();
    } else if (textComponent instanceof AutoSizeTextArea) {
      listener = ((AutoSizeTextArea)textComponent).getTextListener();
    }
    if (listener != null) {
      final String current = CoreUtils.nullToEmpty(textComponent.getText());
      if (current.equals(CoreUtils.nullToEmpty(value))) {
        return;
      }
    }
    textComponent.setText(value);
    if (listener != null) {
      listener.textValueChanged(new TextEvent(textComponent, TextEvent.TEXT_VALUE_CHANGED));
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void setMasked(boolean multiLine) {
    // flag bit 8 mirrors the editable state
    if (multiLine) {
      // Flag bit 8 and the field's editable state are kept in step.
      flags |= 8;
    } else {
      flags &= ~8;
    }
    textComponent.setEditable(multiLine);
    updateValidity();
  }
  
  /**
   * {@inheritDoc}
   */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    updateValidity();
  }
  
  /**
   * {@inheritDoc}
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    updateValidity();
  }
  
  /**
   * {@inheritDoc}
   */  
  public void addTextListener(TextListener listener) {
    textComponent.addTextListener(listener);
  }
  
  /**
   * {@inheritDoc}
   */  
  public void removeTextListener(TextListener listener) {
    textComponent.removeTextListener(listener);
  }  
  
  /**
   * {@inheritDoc}
   */  
  public void setEditable(boolean multiLine) {
    // Sets updating while the nested calls run, so their updateValidity calls skip validation. The
    // closing updateValidity then validates once.
    boolean old = updating;
    updating = true;
    setVisible(multiLine);
    setMasked(multiLine);
    updating = old;
    updateValidity();
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isTextValid() {
    return !invalid;
  }

  public boolean isRequired() {
    return textComponent.isEditable();
  }

  public String getFormattedText() {
    final TextFormatter validator = this.validator;
    if (validator == null) {
      return getText();
    }
    return validator.format(this, validatorContext);
  }

  public void setFormatter(TextFormatter validator, Object context) {
    final TextFormatter current = this.validator;
    final Object currentContext = this.validatorContext;
    // Compares by identity, so an equal but distinct context still counts as a change.
    if ((current != validator) || (currentContext != context)) {
      this.validator = validator;
      validatorContext = context;
      if (validator == null) {
        if (current == null) {
          return;
        }
        // The self-listener is removed only when a formatter was set before, and the field is
        // treated as valid again.
        removeTextListener(this);
        invalid = false;
      }
      else {
        if (current == null) {
          // The peer adds itself as listener only when moving from no formatter to one, so it is
          // never registered twice.
          addTextListener(this);
        }
        // The new formatter is applied to the current text at once, not at the next edit.
        invalid = !validator.isValid(this, context);
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public TextFormatter getFormatter() {
    return validator;
  }
  
  public Object getTextValue() {
    return validatorContext;
  }

  public void updateValidity() {
    // While updating is set, nested calls return without validating, and that includes the
    // formatter triggering text events itself.
    if ((validator != null) && !updating) {
      updating = true;
      invalid = !validator.isValid(this, validatorContext);
      updating = false;
    }
  }

  //
  // TextListener
  //

  public void textValueChanged(TextEvent e) {
    updateValidity();
  }

  public void setBackground(Color color) {
    // A null color picks the saved default background for an editable field, or the system control
    // color for a read-only one.
    if (color == null) {
      color = textComponent.isEditable()
          ? defaultBackground : SystemColor.control;
    }
    textComponent.setBackground(color);
  }

}
