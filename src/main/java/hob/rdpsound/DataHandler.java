package hob.rdpsound;

/**
 * Told about a payload sent through {@link HobChannel#sendData}, with the state given there.
 */
interface DataHandler
{
    /** The last chunk of the payload was sent. */
    void onComplete(byte[] data, Object state);

    /** The payload was dropped before it was sent completely. */
    void onReceive(byte[] data, Object state);
}
