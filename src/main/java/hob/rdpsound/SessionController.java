/*
 * Declares the controller that attaches a UI component to settings, loads, stores and checks those
 * settings, writes defaults through a callback and RemoteSupport, and resumes or resets the
 * session.
 */
package hob.rdpsound;

import hob.ui.ValueComponent;

public interface SessionController
{
 public abstract void attach(ValueComponent component, Object info, RdpSettings2 config);

 public abstract boolean loadSettings(RdpSettings2 config, boolean value, int i, int j, int k);

 public abstract void writeDefaults(SessionCallback callback, RemoteSupport support);

 public abstract int storeSettings(RdpSettings2 config, int i);

 public abstract int checkStatus(RdpSettings2 config, int i);

 public abstract void resume();

 public abstract void onReset();
}
