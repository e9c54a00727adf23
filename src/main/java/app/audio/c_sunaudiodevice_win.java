/*
 * Implements AudioDeviceControl on the JDK's shared sun.audio device object, which supplies the
 * channel count and also serves as the monitor for wait and notify.
 */
package app.audio;

import sun.audio.AudioDevice;

final class c_sunaudiodevice_win implements AudioDeviceControl
{
  public int getChannelCount()
  {
    return AudioDevice.device.openChannels();
  }

  public void notifyWaiters()
  {
    synchronized (AudioDevice.device)
    {
      AudioDevice.device.notifyAll();
    }
  }

  public void waitForNotify()
    throws InterruptedException
  {
    synchronized (AudioDevice.device)
    {
      AudioDevice.device.wait();
    }
  }
}
