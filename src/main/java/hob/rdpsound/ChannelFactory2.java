/*
 * Declares a channel handler that brackets its work with begin and end, reports whether it is
 * active, and opens and closes a ProtocolLayer channel over a SocketConnection.
 */
package hob.rdpsound;

import app.io.ProtoException;
import hob.hltc.compress.ProtocolLayer;
import hob.rdp.CodedException;
import hob.rdp.SocketConnection;
import app.tools.TriFunction;

import java.io.IOException;

interface ChannelFactory2
{
 void begin();

 void end();

 boolean isActive();

 ProtocolLayer openChannel(final SocketConnection rdpState, final TriFunction bulkCompressor) throws IOException;

 void closeChannel(final ProtocolLayer socket, final SocketConnection rdpState) throws ProtoException, CodedException, IOException, CloneNotSupportedException;
}
