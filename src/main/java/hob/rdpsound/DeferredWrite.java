/*
 * Holds a copy of one smart-card payload together with its two short values and writer, so that a
 * work queue can later send it through the owning DeviceRedirector's transmitSmartCard when
 * execute is called.
 */
package hob.rdpsound;

import hob.task.WorkHandler;
import app.tools.ByteWriter;

class DeferredWrite implements WorkHandler
{
 private byte[] data;
 private ByteWriter writer;
 private short left;
 private short top;
 private int length;
 private final DeviceRedirector channel;

 DeferredWrite(DeviceRedirector owner, short left, short top, byte[] source,
   ByteWriter fileWriter, int count)
 {
  channel = owner;
  writer = fileWriter;
  length = count;
  data = new byte[count];
  // Copying lets the caller reuse its buffer at once; source must hold at least count bytes.
  System.arraycopy(source, 0, data, 0, count);
  this.left = left;
  this.top = top;
 }

 public void execute(int id, Object arg)
 {
  channel.transmitSmartCard(left, top, data, length, writer);
 }
}
