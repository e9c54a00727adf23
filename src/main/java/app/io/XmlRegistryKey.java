/*
 * Wraps one XML element as a registry key that remembers its parent key. A child element counts as
 * a subkey when its "type" attribute is missing or "K", and as a value when it has any other type.
 * The listing, search and yes/no methods all sort the children by that rule. Adding and removing
 * children act directly on the wrapped element.
 */
package app.io;

import java.util.Vector;

class XmlRegistryKey extends Node {
  /* ---------- private data ---------- */
  private XmlNode node;

  /* ---------- public methods ---------- */

  XmlRegistryKey(XmlRegistryKey parent,XmlNode node,String name) {
    super(parent,name);
    this.node = node;
  }

  final XmlNode getNode () {
    return node;
  }

  final String getNodeName() {
    return node.getName();
  }

  /**
   * Returns decoded names of the subkey children.
   */
  final String[] getSubkeyNames () {
    XmlNode parent = node;
    int childCount = parent.getChildCount();
    Vector valueList = new Vector();
    for (int i = 0; i < childCount; i++) {
      XmlNode ch = parent.getChild(i);
      if (XmlRegistryKey.isSubkeyNode(ch)) {
        // Child names are stored in encoded form, so each is decoded from index 0 before it is
        // listed.
        valueList.addElement (XmlRegistry.decodeName(ch.getName(),0));
      }
    }
    return (CoreUtils.toStringArray(valueList));
  }

  XmlNode getChildNode(String name) {
    // indexOfSubkey matches only typed value children, so this returns a value element, or null
    // when none has that name.
    int i = indexOfSubkey(name);
    if (i < 0) {
      return(null);
    }
    return(getChildAt(i));
  }

  private static boolean isValueNode (XmlNode ch) {
    String typeName = ch.getAttribute("type");
    if ((typeName != null) && !typeName.equals("K"))
      return true;
    return false;
  }

  private static boolean isSubkeyNode (XmlNode ch) {
    String typeName = ch.getAttribute("type");
    if (typeName == null || typeName.equals("K"))
      return true;
    return false;
  }


  public boolean hasValues() {
    XmlNode parent = node;
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      XmlNode ch = parent.getChild(i);
      if (isValueNode(ch))
        return true;
    }
    return false;
  }

  public boolean hasSubKeys() {
    XmlNode parent = node;
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      XmlNode ch = parent.getChild(i);
      if (isSubkeyNode(ch))
        return true;
    }
    return false;
  }


  /**
   * Returns the position of the first child with exactly this name that has no type or type "K",
   * or -1 if there is none. Typed value children with the same name are skipped.
   */
  int indexOfValue (String demandedName) {
    XmlNode parent = node;
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      XmlNode ch = parent.getChild(i);
      if (demandedName.equals(ch.getName()) && isSubkeyNode(ch))
        return i;
    }
    return(-1);
  }

  /**
   * Counterpart of indexOfValue: it matches only children whose type is present and is not "K".
   */
  int indexOfSubkey (String demandedName) {
    XmlNode parent = node;
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      XmlNode ch = parent.getChild(i);
      if (demandedName.equals(ch.getName()) && isValueNode(ch))
        return i;
    }
    return(-1);
  }

  XmlNode getChildAt (int pos) {
    return node.getChild(pos);
  }

  XmlNode getValueNode(String val) {
    // Uses indexOfValue, so only a subkey element is returned.
    int i = indexOfValue(val);
    if (i < 0) {
      return(null);
    }
    return (getChildAt(i));
  }

  void removeChild(int pos) {
    // pos comes from indexOfValue or indexOfSubkey on this same key, so it indexes the wrapped
    // element's current children.
    node.removeChild(pos);
  }

  void addChild(XmlNode child) {
    node.addChild(child);
  }
}
