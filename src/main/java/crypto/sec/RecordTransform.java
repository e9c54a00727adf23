package crypto.sec;

import app.io.ByteReader;
import app.io.ProtoOutput;

import java.io.IOException;

/**
 * A security context that takes part in a token exchange and then seals
 * and unseals records: unwrapRecord reads the peer's token of inLength bytes
 * and writes the answer token to out, wrapRecord seals a record, checkRecord
 * unseals one and tells whether its signature is right.
 */
public interface RecordTransform
{
    int unwrapRecord(ByteReader input, int inLength, ProtoOutput out, int outOffset)
        throws IOException;

    /**
     * The sealed bytes go to out from outOffset; plain[offset..offset+length) is the content.
     */
    void wrapRecord(byte[] plain, int offset, int length, ProtoOutput out, int outOffset);

    /**
     * Check the result before using what was written to out.
     */
    boolean checkRecord(byte[] data, int offset, int length, ProtoOutput out, int outOffset);
}
