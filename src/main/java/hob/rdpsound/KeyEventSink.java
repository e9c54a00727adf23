/*
 * Abstract contract for sinks that are started, stopped and handed events as ByteReader input.
 */
package hob.rdpsound;

import app.io.ByteReader;

public abstract class KeyEventSink
{
    public abstract void start();
    
    public abstract void stop();
    
    public abstract void handleEvent(ByteReader event);
}
