/*
 * Gives a device's channel count and lets threads wait for and send notifications.
 */
package app.audio;

public interface AudioDeviceControl
{
  public int getChannelCount();

  public void notifyWaiters();

  public void waitForNotify()
    throws InterruptedException;
}
