package app.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Messages come from a table filled by subclasses in loadResources, which runs during construction
 * before subclass field initialisers.
 */
public abstract class MessageBundle extends ResourceBundle {

protected Hashtable table = new Hashtable();
protected abstract void loadResources();

public MessageBundle() {
  loadResources();
}

protected final void putResource(String key, Object value) {
  table.put(key, value);
}

public final Object handleGetObject(String key) {
  Object val = table.get(key);
  
  if (val == null) {
    // Missing keys yield a marker followed by the key's characters in hex
    StringBuffer unmatched = new StringBuffer();
    // Missing keys return a visible marker with the key in hex, e.g. key "ab" gives "X--X 6162",
    // as a String.
    unmatched.append("X--X ");
    for (int i = 0; i < key.length(); i++)
      unmatched.append(Integer.toHexString(key.charAt(i)));
    System.out.println("Warning : Resource key missing - \\u" + unmatched);
    return unmatched.toString();
  } else {
    return val;
  }
}

/** Get the available keys of the resource bundle, including all parent bundles. */
public Enumeration getKeys() {
  Hashtable table = this.table;
  Enumeration e;

  // With a parent the keys are merged into a fresh table, so duplicates appear once.
  if (parent != null) {
    table = new Hashtable();
    e = parent.getKeys();
    while (e.hasMoreElements()) {
      table.put(e.nextElement(), this);
    }
    e = this.table.keys();
    while (e.hasMoreElements()) {
      table.put(e.nextElement(), this);
    }
    return table.keys();
  }

  return table.keys();
}

}
