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
                     ByteReader reader, int ebx, int eax) {
        this.owner = owner;
        this.command = code;

        parameters = null;
        if (ebx > 0 && ebx <= reader.available()) {
            parameters = new byte[ebx];
            reader.readBytes(parameters, 0, ebx);
        }

        length = eax;
    }

    public void execute(int requestType, Object data) {
        owner.dispatch((short) requestType, this.command,
                       parameters, this.length,
                       (ByteWriter) data
        );
    }
}
