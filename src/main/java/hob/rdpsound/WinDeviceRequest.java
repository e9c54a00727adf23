/*
 * Holds one device request for later execution: a control code, an optional copy of the input
 * bytes and the expected output length. execute passes it to the owning device's dispatch, with
 * the request type from the work dispatcher as the command.
 */
package hob.rdpsound;

import app.io.ByteReader;
import hob.task.WorkHandler;
import app.tools.ByteWriter;

class WinDeviceRequest implements WorkHandler {

    private short command;
    private byte[] parameters;
    private int length;
    private final WinPortDevice owner;

    WinDeviceRequest(WinPortDevice owner, short code,
                     ByteReader reader, int inputLength, int outputLength) {
        this.owner = owner;
        this.command = code;

        parameters = null;
        // The input is copied only when it is positive and fully available; otherwise parameters
        // stays null and dispatch treats it as no input.
        if (inputLength > 0 && inputLength <= reader.available()) {
            parameters = new byte[inputLength];
            reader.readBytes(parameters, 0, inputLength);
        }

        length = outputLength;
    }

    public void execute(int requestType, Object data) {
        // The dispatcher's request type becomes dispatch's command argument and the stored code
        // becomes its code argument.
        owner.dispatch((short) requestType, this.command,
                       parameters, this.length,
                       (ByteWriter) data
        );
    }
}
