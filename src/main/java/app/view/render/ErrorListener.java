/*
 * Callback contract for reporting coded errors with their source and cause, querying status and
 * integer settings with a default, logging key/value events and handling messages.
 */
package app.view.render;

import app.io.ProtoException;
import hob.rdp.CodedException;

import java.io.IOException;

public interface ErrorListener {
   void onError(int code, Object source, Throwable cause);

   int onErrorFlags(int code, Object source, Throwable cause, int flags);

   int getStatus(int id);

   boolean handleMessage(int id, String message, Object arg) throws ProtoException, CodedException, IOException;

   void logEvent(String key, String value, int level);

   int getValue(int id, int defaultValue);
}
