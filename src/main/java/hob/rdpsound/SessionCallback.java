/*
 * Declares the callbacks a session uses for status, steps, flush, disconnect, wake and error
 * reports, and the monitor it waits on.
 */
package hob.rdpsound;

import app.io.ActionCallback;

interface SessionCallback extends ActionCallback
{
 int getStatus();

 void setStep(int newStep);

 void flush();

 void disconnect();
 void wake();
 public Object getMonitor();
 public ChannelFactory2 getHandler();
 void reportError(String title, String caption, String brand,
   String model, String version, Throwable t);
}
