/*
 * Declares a sink that takes byte blocks with coordinates and a last flag, or encoded output with
 * codec and flags.
 */
package hob.rdpsound;

import app.io.ProtoOutput;
import hob.rdp.Codec;

interface DataSink
{
 void write(final int serverPort, final byte[] startPts, final int x, final int y,
   final boolean last);
 void dispatch(final int serverPort, final ProtoOutput info, final Codec register, final int flags);
}
