package hob.rdpsound;

/**
 * A payload of {@link HobChannel#sendDataFlags} waiting for its last chunk to be sent: the
 * handler to tell, the payload and the caller's state.
 */
final class PendingSend
{
    /**
     * Fields are final and set only by the constructor.
     */
    final DataHandler handler;
    final byte[] data;
    final Object state;

    PendingSend(DataHandler handler, byte[] data, Object state)
    {
        this.handler = handler;
        this.data = data;
        this.state = state;
    }
}
