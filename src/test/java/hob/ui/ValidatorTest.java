/*
 * Builds one unmasked field through PeerFactory on a frame and runs each validator over it: set
 * the validator with an optional argument, enter text, re-validate and read the formatted text
 * back. Accepted input comes back as that text, refused input as null. The frame is disposed after
 * each test.
 */
package hob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gui.awt.wrap.PeerFactory;

import java.awt.Frame;

import org.junit.After;
import org.junit.Test;

/**
 * The validators accept and refuse the text of a field built by the factory.
 */
public class ValidatorTest {

  private final Frame frame = new Frame();
  private final WidgetFactory factory = new PeerFactory(frame, false);
  private final PasswordComponent field =
      factory.createUnmaskedSpinner((ValueComponent) factory.getLayout(), "Center", 16, 0);

  @After
  public void dispose() {
    frame.dispose();
  }

  /**
   * Sets the validator before the text and re-validates before reading, so the result reflects
   * only this validator, argument and text; the one field is reused by every call.
   */
  private String check(TextFormatter validator, Object arg, String text) {
    field.setFormatter(validator, arg);
    field.setText(text);
    field.updateValidity();
    return field.getFormattedText();
  }

  @Test
  public void rangedNumber() {
    RangedNumberValidator port = new RangedNumberValidator("{0}", true, false, 1, 65535);
    assertEquals("3389", check(port, null, " 3389 "));
    assertNull(check(port, null, "0"));
    assertNull(check(port, null, "65536"));
    assertNull(check(port, null, "x1"));
    assertNull(check(port, null, ""));
    // a range given with the field wins over the validator's own
    assertNull(check(port, new Integer[] {new Integer(10), new Integer(20)}, "3389"));
    // With its third argument true the validator accepts an empty field and gives the empty string
    // where the two-limit one gave null.
    assertEquals("", check(new RangedNumberValidator("{0}", true, true), null, ""));
  }

  @Test
  public void pattern() {
    PatternValidator required = new PatternValidator("{0}", true);
    assertEquals("host", check(required, null, " host "));
    assertNull(check(required, null, "   "));
    // Not required, blank text passes with its spaces kept, while the required validator refuses
    // it.
    assertEquals("   ", check(new PatternValidator("{0}", false), null, "   "));
  }

  @Test
  public void qualifiedName() {
    QualifiedNameValidator domainRequired = new QualifiedNameValidator("{0}", true, false, 0);
    assertEquals("dom\\user", check(domainRequired, null, "dom\\user"));
    assertEquals("dom\\user@host", check(domainRequired, null, "dom\\user@host"));
    assertNull(check(domainRequired, null, "user"));
    assertNull(check(domainRequired, null, "dom\\"));
    assertNull(check(domainRequired, null, "dom\\user@"));
    // With the third flag true and the number 2, a bare name or empty text is accepted but any
    // domain or host part is refused, the reverse of domainRequired above.
    QualifiedNameValidator plain = new QualifiedNameValidator("{0}", true, true, 2);
    assertEquals("user", check(plain, null, "user"));
    assertEquals("", check(plain, null, ""));
    assertNull(check(plain, null, "dom\\user"));
    assertNull(check(plain, null, "user@host"));
  }
}
