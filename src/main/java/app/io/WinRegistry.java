/*
 * Implements the registry backend on Windows through c_winjni native calls. The constructor checks
 * the requested access against the OS word size and builds the full paths of eight root keys.
 * getRootKey opens or derives those roots, and openSubKeyPath builds a chain of WinRegistryKey
 * nodes down a path but opens or creates only the last one. Opened keys collect in one openKeys
 * vector that the keys also append to, and closeKey and close release them. Access flags go
 * through resolveAccess and toWindowsAccess before a native call, and value types are translated
 * both ways.
 */
package app.io;

import app.tools.HOBException;

import java.util.Vector;

public class WinRegistry extends BaseRegistry {

  private c_winjni winJni;
  /**
   * Each key given a handle here or by WinRegistryKey.resolveHandle is appended; close walks this
   * vector to release them all.
   */
  private Vector openKeys;

  /**
   * Both fields are static, so the most recent constructor call sets them for every instance:
   * which view flag replaces 0x40000, and whether view flags are allowed.
   */
  private static boolean viewFlagFirst;
  private static boolean is64Bit;

  public WinRegistry(final c_winjni registryAccessor,
      final int access, final String processToken)
      throws RegistryException, RegistryAccessException {
    super(access);

    this.winJni = registryAccessor;
    viewFlagFirst = PlatformInfo.is64BitOs();

    // A failure of the native word-size query becomes a RegistryException that carries its
    // message.
    try {
      is64Bit = !this.winJni.isWindows32();

    } catch (final HOBException hobe) {
      throw new RegistryException(hobe.getMessage());
    }

    if (access == 0) {
      throw new RegistryException("No access right flag!");
    }

    // The constructor fails whenever maskFlags(access, false) changes the value; the message names
    // the view flags as the cause.
    if (!is64Bit) {
      if (access != maskFlags(access, false)) {
        throw new RegistryAccessException("c_registry_winreg don't "
            + "support IM_FLAG_VIEW_* flags on 32bit operating systems.");
      }
    }

    this.openKeys = new Vector();

    // Slots are filled lazily by getRootKey, and index i matches ROOT_KEY_NAMES[i] and
    // keyNames[i].
    children = new WinRegistryKey[ROOT_KEY_COUNT];

    keyNames = new String[ROOT_KEY_COUNT];

    keyNames[0] = ROOT_KEY_NAMES[0];
    keyNames[1] = ROOT_KEY_NAMES[1];
    keyNames[2] = ROOT_KEY_NAMES[2];
    keyNames[3] = ROOT_KEY_NAMES[3];
    keyNames[4] = ROOT_KEY_NAMES[4];

    // Roots 5 to 7 are full paths below roots 3 and 2, joined with '/'. Root 7 appends the process
    // token to root 6, so its path depends on the constructor argument.
    keyNames[5] = keyNames[3] + '/' + "SOFTWARE" + '/' + "ExampleVendor";
    keyNames[6] = keyNames[2] + '/' + "Software" + '/' + "ExampleVendor";

    keyNames[7] = keyNames[6] + '/' + processToken;
  }

  // Replaces the view change flag (0x40000) by one of the view flags 0x10000 / 0x20000.
  private static int resolveViewFlag(int access)
      throws RegistryAccessException {
    // Flags without 0x40000 pass unchanged. For example, 0x40001 becomes 0x10001 when
    // viewFlagFirst is true and 0x20001 when it is false, while 0x50001 throws because a view is
    // already fixed.
    if ((access & 0x40000) != 0x40000) {
      return access;
    }
    if (((access & 0x10000) == 0x10000)
        || ((access & 0x20000) == 0x20000)) {
      throw new RegistryAccessException("Can't set the IM_FLAG_VIEW_CHANGE in"
          + " combination with other IM_FLAG_VIEW_* flags!");
    }
    access ^= 0x40000;
    if (viewFlagFirst) {
      access |= 0x10000;
    } else {
      access |= 0x20000;
    }
    return access;
  }

  private int resolveAccess(int access)
      throws RegistryAccessException {
    // On 32-bit systems view flags are stripped by maskFlags instead of being resolved.
    if (!is64Bit) {
      access = maskFlags(access, true);
    } else {
      access = resolveViewFlag(access);
    }
    return access;
  }

  // Maps the access flags to a Windows registry access mask.
  protected static int toWindowsAccess(final int access) {
    // Bit 1 adds 0x20019 and bit 2 adds 0x20006, the Windows KEY_READ and KEY_WRITE masks; 0x10000
    // maps to 0x200 and 0x20000 to 0x100. Example: 0x10003 gives 0x2021F.
    int windowsAccess = 0;
    if ((access & 2) == 2) {
      windowsAccess |= 0x20006;
    }
    if ((access & 0x10000) == 0x10000) {
      windowsAccess |= 0x200;
    }
    if ((access & 0x20000) == 0x20000) {
      windowsAccess |= 0x100;
    }
    if ((access & 1) == 1) {
      windowsAccess |= 0x20019;
    }
    return windowsAccess;
  }

  @Override
  public Node getRootKey(final int root) throws
      RegistryException, RegistryAccessException {
    // Roots are cached in children, so each one is opened at most once per instance, and later
    // calls return the same node.
    final WinRegistryKey existingKey = (WinRegistryKey) children[root];
    if (existingKey != null) {
      return existingKey;

    }
    final String rootName = ROOT_KEY_NAMES[root];
    final WinRegistryKey rootKey = new WinRegistryKey(null,
        rootName, this.openKeys);
    Node parentKey;
    // Roots 0 to 4 get handles directly from c_winjni. Roots 5 to 7 first recurse to root 3 or 2
    // and are then opened as sub keys of it. Any other index throws.
    switch (root) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        parentKey = null;
        break;
      case 5:
        parentKey = getRootKey(3);
        break;
      case 6:
        parentKey = getRootKey(2);
        break;
      case 7:
        parentKey = getRootKey(2);
        break;
      default:
        throw new RegistryException("");
    }

    if (parentKey == null) {
      long rootHandle;
      try {
        rootHandle = this.winJni.getRegistryRootkeyHandle(root);
      } catch (final HOBException hobe) {
        throw new RegistryException("getRegistryRootkeyHandle() fails! Details:"
            + hobe.getMessage());
      }
      rootKey.setHandle(rootHandle);
      // When write access is requested, the root's actual rights decide. Lacking the full read
      // mask throws, and lacking the full write mask replaces the flags with read-only 1.
      int keyAccess = this.options;
      if ((keyAccess & 2) == 2) {
        int winAccess = 0;
        try {
          winAccess = this.winJni.getRegistryKeyAccessRight(rootHandle);
        } catch (final HOBException hobe) {
          throw new RegistryException(
              "getRegistryKeyAccessRight() fails! Details:"
                  + hobe.getMessage());
        }
        if (((winAccess & 0x20019)
            != 0x20019)) {
          throw new RegistryException("Rootkey read access denied!!");
        }
        if (((winAccess & 0x20006)
            != 0x20006)) {
          keyAccess = 1;
        }
      }
      rootKey.setAccessFlags(keyAccess);
      children[root] = rootKey;
      return rootKey;
    }

    final String rootKeyFullName = keyNames[root];
    // Removes the parent's name and the '/' after it, so getSubKey receives only the part below
    // the parent root.
    final String child = rootKeyFullName.substring(parentKey.getName().length() + 1);
    WinRegistryKey rootKey2;
    try {
      rootKey2 = (WinRegistryKey) getSubKey(parentKey,
          child, parentKey.getAccessFlags());
    } catch (final RegistryAccessException exc) {
      throw new RegistryAccessException("Can't create the root key '"
          + rootName + "' (" + rootKeyFullName + ")");
    }
    // The derived key takes the root's short name, keeps its full path as its cached name and
    // drops its parent link, so it no longer hangs below root 3 or 2.
    rootKey2.setName(rootName);
    rootKey2.setCachedName(rootKeyFullName);
    rootKey2.clearParent();
    children[root] = rootKey2;
    return rootKey2;
  }

  @Override
  protected Node openSubKeyPath(final Node parentKey,
      final String[] restPathTokens, final int accessNeeded)
      throws RegistryException, RegistryAccessException {
    // Adds the read bit whenever the inherited options carry it.
    int access = accessNeeded | (this.options & 1);
    WinRegistryKey currentParentKey = (WinRegistryKey) parentKey;
    long currentParentKeyHandle = currentParentKey.resolveHandle(this.winJni);
    // A write request below a read-only parent fails before any native call.
    if (((access & 2) != 0)) {
      if (!currentParentKey.isWritable()) {
        throw new RegistryAccessException("access denied");
      }
    }
    access = resolveAccess(access);
    final int winAccess = toWindowsAccess(access);
    // Existence checks use the read mask plus only the requested view bits, so they need no write
    // rights.
    final int winPassiveAccess = 0x20019
        | (winAccess & 0x200) | (winAccess & 0x100);
    final int pathLength = restPathTokens.length;
    final StringBuffer subKeyNameBuffer = new StringBuffer(512);
    String currentSubKeyName = "";
    // Tokens are joined with backslashes into one path relative to the starting parent's handle,
    // and each growing prefix is checked, for example 'A', then 'A\B'.
    for (int i = 0; i < pathLength; i++) {
      final String subKeyName = restPathTokens[i];
      // A token with an inner backslash would split into extra levels once the tokens are joined,
      // so it is rejected.
      if (subKeyName.indexOf('\\') > 0) {
        throw new RegistryAccessException("Windows registry keys can't "
            + "contrain the '\\' char! (" + subKeyName + ")");
      }

      if (i > 0) {
        subKeyNameBuffer.append('\\');
      }
      subKeyNameBuffer.append(subKeyName);
      currentSubKeyName = subKeyNameBuffer.toString();
      if (!this.winJni
          .existRegistrySubKey(currentParentKeyHandle, currentSubKeyName, winPassiveAccess)) {
        // A missing level ends the walk with null unless bits 4 and 2 are both set; in that case
        // the walk goes on so the key can be created below.
        if ((access & 6) != 6) {
          return null;
        }
      } else {

        // Bits 0x10 and 4 together make an existing final key an error, while existing
        // intermediate levels are accepted.
        if (((access & 0x10)
            == 0x10) && (i + 1 == pathLength)
            && ((access & 4)
            == 4)) {
          throw new RegistryAccessException("the key '" + subKeyName
              + "' exists already");
        }
      }
      // Each level gets a node without a handle, parented to the one before it, so intermediate
      // keys can open lazily through resolveHandle.
      final WinRegistryKey nextParent = new WinRegistryKey(
          currentParentKey, subKeyName, this.openKeys);
      nextParent.setAccessFlags(access);
      currentParentKey = nextParent;
    }
    try {
      long subKeyHandle;
      // Bit 1 in the caller's own request, not the widened access, selects a plain open. Otherwise
      // the key is created, and when bits 8 and 2 are both set its whole tree is deleted first.
      if ((accessNeeded & 1) == 1) {
        subKeyHandle = this.winJni.openRegistryKey(
            currentParentKeyHandle, currentSubKeyName, winAccess);
      } else {

        if (((access & 0xa)
            == 0xa)) {
          this.winJni.deleteRegistryKeyTree(currentParentKeyHandle,
              currentSubKeyName, winAccess);
        }
        try {
          subKeyHandle = this.winJni.createRegistryKey(
              currentParentKeyHandle, currentSubKeyName, winAccess);
        } catch (final HOBException ex) {

          throw new RegistryAccessException(
              "Can't open the key " + currentSubKeyName
                  + " with following access mask: api-" + access + " (0x"
                  + CoreUtils.toHexWord(access) + ") windows-" + winAccess
                  + " (0x" + CoreUtils.toHexWord(winAccess) + "). Details: "
                  + ex.getMessage());
        }
      }
      // Only the last node in the chain gets a handle and is registered in openKeys.
      currentParentKey.setHandle(subKeyHandle);
      this.openKeys.addElement(currentParentKey);
      return currentParentKey;

    } catch (final HOBException ex) {

      throw new RegistryAccessException("Can't open the key '"
          + currentSubKeyName + "'. Details: " + ex.getMessage());
    }
  }

  @Override
  public void closeKey(final Node key) {
    // Errors are printed, not thrown. A handle of -1 marks a key that was already closed, so it is
    // not closed again.
    try {
      final WinRegistryKey winKey = (WinRegistryKey) key;
      final long handle = winKey.closeHandle(this.winJni);
      if (handle == -1) {
        return;
      }
      this.winJni.closeRegistryKey(handle);
    } catch (final Exception ioe) {
      System.err.println("Could not close the key (name = '" + key.getName()
          + "'). " + ioe.getMessage());
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() throws RegistryException {
    // The loop runs over an array taken before it starts, because closeHandle removes each key
    // from openKeys.
    final Object[] keys = CoreUtils.toObjectArray(this.openKeys);
    for (int i = 0; i < keys.length; i++) {
      final WinRegistryKey key = (WinRegistryKey) keys[i];
      final long handle = key.closeHandle(this.winJni);
      try {
        this.winJni.closeRegistryKey(handle);
      } catch (final HOBException hobe) {
        System.err.println("Cound not close the key.");
      }
    }
  }

  // Maps a Windows registry value type to the internal value type.
  private static int toValueType(final int winValueType) {
    // Windows codes 3, 4, 11, 1, 2 and 7 become internal 1 to 6 in that order, and 0 stays 0;
    // toWindowsValueType is the exact inverse.
    if (winValueType == 3) { return 1;
    }
    if (winValueType == 4) { return 2;
    }
    if (winValueType == 1) { return 4;
    }
    if (winValueType == 2) { return 5;
    }
    if (winValueType == 11) { return 3;
    }
    if (winValueType == 7) { return 6;
    }
    if (winValueType == 0) { return 0;
    }
    throw new IllegalArgumentException("Unknown value type '" + winValueType
        + "'.");
  }

  @Override
  protected RegistryValue findValue(final Node key, final String valueName)
      throws RegistryException {
    final WinRegistryKey winKey = (WinRegistryKey) key;
    final long handle = winKey.resolveHandle(this.winJni);
    Object[] winValue;
    try {
      // The native result holds the Windows type code at index 0 and the data at index 1. Any
      // native failure counts as an absent value and returns null.
      winValue = this.winJni.readRegistryValue(handle, "", valueName);
    } catch (final HOBException hobe) {
      return null;
    }

    final int type = toValueType(((Integer) winValue[0]).intValue());
    switch (type) {
      case 0:
        return new RegistryValue(0, winValue[1]);
      case 1:
        // Binary data (type 1) and strings (type 4) also record offset 0 and their full length;
        // the other types pass the raw object.
        return new RegistryValue(1, winValue[1],
            0, ((byte[]) winValue[1]).length);
      case 2:
        return new RegistryValue(2, winValue[1]);
      case 3:
        return new RegistryValue(3, winValue[1]);
      case 4:
        final String strValue = winValue[1].toString();
        return new RegistryValue(4, strValue,
            0, strValue.length());
      case 5:
        return new RegistryValue(5, winValue[1]);
      case 6:
        return new RegistryValue(6, winValue[1]);

    }
    throw new RegistryException("Unknown value type.");
  }

  @Override
  public void setValue(final Node key, final String name,
      final RegistryValue value) throws RegistryException,
      RegistryAccessException {
    // Fails on a read-only key before the native write.
    key.checkWritable();

    final WinRegistryKey winKey = (WinRegistryKey) key;
    final long handle = winKey.resolveHandle(this.winJni);
    try {
      this.winJni.writeRegistryValue(handle, "", name,
          toWindowsValueType(value.getType()), value.getData());
    } catch (final HOBException hobe) {
      throw new RegistryAccessException("Couldn't write the value '"
          + name + "'. Details: " + hobe.getMessage());
    }
  }

  @Override
  public boolean deleteValue(final Node key,
      final String valueName) throws RegistryException,
      RegistryAccessException {
    int winCode = 0;
    final WinRegistryKey winKey = (WinRegistryKey) key;
    final long handle = winKey.resolveHandle(this.winJni);
    try {
      winCode = this.winJni.deleteRegistryValueNamed(handle,
          "", valueName);
    } catch (final HOBException hobe) {
      throw new RegistryAccessException("Couldn't delete the value '"
          + valueName + "'. Details: " + hobe.getMessage());
    }
    // Returns true only for native code 0; a thrown error becomes a RegistryAccessException rather
    // than false.
    return winCode == 0;
  }

  @Override
  protected boolean performDelete(final Node keyFullName)
      throws RegistryException, RegistryAccessException {
    int winCode = 0;
    final WinRegistryKey winKey = (WinRegistryKey) keyFullName;
    final long handle = winKey.resolveHandle(this.winJni);
    try {
      // Deletes the key through its own handle, using an empty sub path.
      winCode = this.winJni.deleteRegistryKey(handle, "");
    } catch (final HOBException hobe) {
      throw new RegistryAccessException(
          "Couldn't delete the registry key tree '" + keyFullName.getName()
              + "'. Details: " + hobe.getMessage());
    }
    return winCode == 0;
  }

  // Maps the internal value type to a Windows registry value type.
  private long toWindowsValueType(final int appValueType) {
    switch (appValueType) {
      case 0:
        return 0L;
      case 1:
        return 3L;
      case 2:
        return 4L;
      case 3:
        return 11L;
      case 4:
        return 1L;
      case 5:
        return 2L;
      case 6:
        return 7L;
      default:
        throw new IllegalArgumentException("Unknown ca_registry value type!");
    }
  }

  protected static void removeKey(final Vector listVector, final WinRegistryKey key) {
    // Removes in constant time by moving the last element into the freed slot, so order is not
    // kept: removing a from [a, b, c] leaves [c, b]. Setting the handle to -1 marks the key
    // closed.
    final int keyIndex = listVector.indexOf(key);
    final int count = listVector.size();
    if (count > 1 || keyIndex < count - 1) {
      listVector.setElementAt(listVector.lastElement(), keyIndex);
    }
    listVector.removeElementAt(count - 1);
    key.setHandle(-1);
  }

  @Override
  public String[] listSubKeys(final Node key) throws RegistryException,
      RegistryAccessException {
    final WinRegistryKey winKey = (WinRegistryKey) key;
    final long handle = winKey.resolveHandle(this.winJni);
    String[] result;
    try {
      result = this.winJni.listRegistrySubkeys(handle, "");
    } catch (final HOBException hobe) {
      throw new RegistryAccessException(
          "Couldn't read the sub key names of the key '" + key.getCachedName()
              + "'. Details: " + hobe.getMessage());
    }
    // A null list from the native layer becomes an empty array.
    if (result == null) {
      return new String[0];

    }
    return result;
  }

  @Override
  protected boolean hasSubKeys(final Node keyFullName)
      throws RegistryException {
    // A native failure is printed and leaves -1, so the key counts as having no sub keys.
    int subKeyCount = -1;
    final WinRegistryKey winKey = (WinRegistryKey) keyFullName;
    final long handle = winKey.resolveHandle(this.winJni);
    try {
      subKeyCount = this.winJni.countRegistrySubkeys(handle, "");
    } catch (final HOBException ie) {
      ie.printStackTrace();
    }
    return subKeyCount > 0;
  }

  @Override
  protected boolean hasValues(final Node keyFullName)
      throws RegistryException {
    // Same fallback as hasSubKeys: a native failure reports no values.
    int valueCount = -1;

    final WinRegistryKey winKey = (WinRegistryKey) keyFullName;
    final long handle = winKey.resolveHandle(this.winJni);
    try {
      valueCount = this.winJni.countRegistryValues(handle, "");
    } catch (final HOBException ie) {
      ie.printStackTrace();
    }
    return valueCount > 0;
  }

  public boolean is64BitOs() {
    if (is64Bit) {
      return true;

    }
    return false;
  }

  @Override
  public int getSupportedFlags() {
    int flags = getBaseFlags();
    if (!is64BitOs()) {
      // XOR flips bits 0x20000 and 0x40000, which removes them when the base flags include both.
      flags ^= 0x20000 ^ 0x40000;
    }
    return flags;
  }

}
