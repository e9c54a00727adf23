/*
 * Represents one Windows registry key whose native handle is opened on demand and recorded in the
 * registry's shared openKeys vector. A handle of 0 means the key is not yet opened, and -1, set by
 * WinRegistry.removeKey, means it is closed.
 */
package app.io;

import app.tools.HOBException;

import java.util.Vector;

class WinRegistryKey extends Node {

  private long handle;
  private Vector openKeys;

  protected WinRegistryKey(final Node parentKey, final String name,
      final Vector openKeys) {
    super(parentKey, name);
    this.openKeys = openKeys;
  }

  final void setHandle(final long handle) {
    this.handle = handle;
  }

  // Opens the key lazily relative to the nearest ancestor that already has a handle.
  final long resolveHandle(final c_winjni winJni)
      throws RegistryException {
    // Walks up at most 513 ancestors, prefixing each name with a backslash, until one holds a
    // handle. For example, key K under P with an opened grandparent G opens 'P\K' from G's handle
    // using K's own access flags.
    if (this.handle != 0) {
      return this.handle;
    }
    try {
      WinRegistryKey parent = (WinRegistryKey) getParent();
      String subKeyNamePath = getName();
      int depth = 0;
      while (depth <= 512) {
        if (depth != 0) {
          subKeyNamePath = parent.getName() + '\\' + subKeyNamePath;
          parent = (WinRegistryKey) parent.getParent();
        }
        final long parentHandle = parent.handle;
        if (parentHandle != 0) {
          final long handle = winJni.openRegistryKey(parentHandle,
              subKeyNamePath, WinRegistry.toWindowsAccess(getAccessFlags()));
          setHandle(handle);
          this.openKeys.addElement(this);
          return handle;
        }
        depth++;
      }
    } catch (final RegistryAccessException ae) {
      ae.printStackTrace();
    } catch (final HOBException ie) {
      ie.printStackTrace();
    }
    throw new RegistryException("Can't find a valid parent key!");
  }

  final long closeHandle(final c_winjni winJni)
      throws RegistryException {
    final long handle = resolveHandle(winJni);
    // A negative handle, such as the -1 left by an earlier close, is returned without touching
    // openKeys.
    if (handle < 0) {
      return handle;
    }
    WinRegistry.removeKey(this.openKeys, this);
    return handle;
  }

  @Override
  void setAccessFlags(int access) {
    // The view change flag 0x40000 is never stored on a key.
    if ((access & 0x40000)
        == 0x40000) {
      access = access ^ 0x40000;
    }
    super.setAccessFlags(access);
  }

}
