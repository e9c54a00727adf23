/*
 * Runs a TsRequest exchange over a stream pair: receiveAuthResponse sends an opening request, then
 * reads DER-encoded TsRequest messages, and each token found in negoTokens goes to the
 * RecordTransform to produce the next request. When the transform's flags have bit 0 set, the
 * outgoing request also carries the public key sealed by wrapRecord in field [3]. A [3] field from
 * the peer is opened with checkRecord and must match that key with its first byte one higher; the
 * user, domain and password are then encoded, wrapped and sent in field [2], which ends the
 * exchange with true. Every message is built backward in a ProtoOutput: content is prepended
 * first, and each header's length is the distance from the current position to a saved limit.
 */
package hob.rdp;

import app.io.BufferedInput;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.ProtoOutput;
import app.io.TraceWriter;
import crypto.sec.RecordTransform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CredSspAuth
{
    private OutputStream out;
    private ByteReader reader;
    private String user;
    private String domain;
    private String password;
    private byte[] publicKey;
    /**
     * Produces and consumes the security tokens: unwrapRecord takes a peer token, wrapRecord seals
     * outgoing data, and checkRecord opens the peer's sealed data.
     */
    private RecordTransform sspi;
    /**
     * Optional; when non-null, every sent and received message is traced, tagged with sendChannel
     * or recvChannel.
     */
    private TraceWriter callback;

    private int recvChannel;
    private int sendChannel;
    /**
     * Tag of the most recently parsed top-level TsRequest field, checked by receiveAuthResponse
     * when a read fails.
     */
    private int lastTag;
    /**
     * Flags from the last unwrapRecord call: bit 0 chooses whether a request carries the sealed
     * public key, and bit 1 lets a failed read after a negoTokens field end with false.
     */
    private int negotiationFlags;

    public CredSspAuth(InputStream in, OutputStream out, String user, String domain, String password, byte[] publicKey, RecordTransform sspi, TraceWriter callback, int recvChannel, int sendChannel)
    {
        this.out = out;
        this.reader = new ByteReader(new BufferedInput(in, 1024));
        this.user = user;
        this.domain = domain;
        this.password = password;
        this.publicKey = publicKey;
        this.sspi = sspi;
        this.callback = callback;
        this.recvChannel = recvChannel;
        this.sendChannel = sendChannel;
    }

    /**
     * Traces before writing, so the trace shows the packet even if the write throws.
     */
    private void sendPacket(ProtoOutput packet) throws IOException
    {
        if (callback != null)
            callback.writeStreamBytes(sendChannel, packet.getBuffer(), packet.getStart(), packet.size());
        out.write(packet.getBuffer(), packet.getStart(), packet.size());
    }

    /**
     * Builds and sends the next request from an incoming token, or from null and 0 for the opening
     * request; unwrapRecord writes the outgoing token into body and returns the flags kept in
     * negotiationFlags.
     */
    private void sendAuthRequest(ByteReader in, int recordLength) throws IOException
    {
        ProtoOutput body = new ProtoOutput(null);
        int baseSize = 48;

        negotiationFlags = sspi.unwrapRecord(in, recordLength, body, baseSize);

        // Bit 0 clear: only the token is sent, as negoTokens; every header here measures to the
        // buffer limit, so all nested lengths end where the token ends.
        if ((negotiationFlags & 1) == 0)
        {
            // Rewinds to the start of body so the headers are prepended directly in front of the
            // token bytes.
            body.setPosition(body.getStart());
            int limit = body.getLimit();
            writeOctetStringTag(body, limit);
            writeContextTag(body, 160, limit);
            writeSequenceTag(body, limit);
            writeSequenceTag(body, limit);
            writeContextTag(body, 161 , limit);
            writeVersionField(body);
            writeSequenceTag(body, limit);

            body.markStart();
            sendPacket(body);
        }
        else
        {
            // Bit 0 set: the public key is sealed and a packet of fixed capacity is laid out, with
            // pubKeyAuth as the last field.
            ProtoOutput sealed = new ProtoOutput(0);
            sspi.wrapRecord(publicKey, 0, publicKey.length, sealed, 0);

            int totalSize = baseSize + body.size() + 6 + 6 + sealed.size();
            ProtoOutput packet = new ProtoOutput(totalSize);

            packet.setLimit(totalSize);
            int limit = packet.getLimit();

            packet.prependBytesRange(sealed.getBuffer(), sealed.getStart(), sealed.size());
            writeOctetStringTag(packet, limit);
            writeContextTag(packet, 163, limit);

            // Position just before the pubKeyAuth field; the negoTokens headers measure up to here
            // so their lengths exclude the sealed key.
            int seqStart = packet.getPosition();
            // An empty token omits the negoTokens field, leaving only version followed by
            // pubKeyAuth.
            if (body.size() > 0)
            {
                packet.prependBytesRange(body.getBuffer(), body.getStart(), body.size());
                writeOctetStringTag(packet, seqStart);
                writeContextTag(packet, 160, seqStart);
                writeSequenceTag(packet, seqStart);
                writeSequenceTag(packet, seqStart);
                writeContextTag(packet, 161 , seqStart);
            }

            // Version and the outer SEQUENCE span every field, so they measure to the full limit.
            writeVersionField(packet);
            writeSequenceTag(packet, limit);

            // Marks the current position as the packet start, so sendPacket writes from the outer
            // tag onward.
            packet.markStart();
            sendPacket(packet);
        }
    }

    /**
     * Drives the whole exchange and blocks until it ends: it returns true once a pubKeyAuth field
     * has been verified and the credentials sent, and false only in the failure case below; other
     * errors propagate.
     */
    public boolean receiveAuthResponse() throws IOException
    {
        // Start with a request that carries no incoming token.
        sendAuthRequest(null, 0);

        for (;;)
        {
            int len;
            try
            {
                // readSequenceLength throws Error rather than IOException on a wrong tag, which is
                // what the catch below intercepts.
                len = readSequenceLength(reader);
            }
            catch (Error err)
            {
                // A failed read right after a negoTokens field counts as a normal end when flags
                // bit 1 is set; any other failure is rethrown.
                if (lastTag == 161 && (negotiationFlags & (1 << 1)) != 0)
                    return false;
                throw err;
            }

            // The whole message body is read into memory so it can be traced and then parsed apart
            // from the stream.
            byte[] data = readBlock(reader, len);

            if (callback != null)
                callback.writeStreamBytes(recvChannel, data, 0, len);

            // parseTsRequest returns true only through verifyPubKeyAuth, so messages carrying only
            // tokens keep the loop going.
            if (parseTsRequest(new ByteReader(data, 0, len)))
                return true;
        }
    }

    /**
     * Walks the top-level fields of one TsRequest body. Each field's end comes from its header and
     * the reader is moved there afterwards, so unread bytes inside a field are skipped; the
     * version must be 2, and any tag other than [0], [1] or [3] throws.
     */
    private boolean parseTsRequest(ByteReader in) throws IOException
    {
        boolean result = false;

        while (in.hasMore())
        {
            int tag = in.readUnsignedByte();
            int length = in.readAsn1Length();
            int position = in.position();
            int end = position + length;

            switch (tag)
            {
            case 160:
                if (in.readAsn1Integer() != 2)
                    throw new Error("unsupported TsRequest version");
                break;

            case 161:
                readSequenceLength(in); // nego token content
                readSequenceLength(in); // nego token content
                // Both headers are skipped without checking their lengths; everything left up to
                // the field's end is copied out and parsed.
                byte[] negoData = readBlock(in, end - in.position());
                result |= parseNegTokenInit(new ByteReader(negoData, 0, negoData.length));
                break;

            case 163:
                result |= verifyPubKeyAuth(in, readOctetStringLength(in));
                break;

            default:
                throw new Error("unsupported TsRequest field 0x" + Integer.toHexString(tag));
            }

            in.seekTo(end);
            lastTag = tag;
        }

        return result;
    }

    /**
     * Reads the entry inside negoTokens: field [0] holds one or more OCTET STRINGs, and each is
     * passed to sendAuthRequest as an incoming token, so one request goes out per token. Always
     * returns false, and any other tag throws.
     */
    private boolean parseNegTokenInit(ByteReader in) throws IOException
    {
        while (in.hasMore())
        {
            int tag = in.readUnsignedByte();
            int length = in.readAsn1Length();
            int end = in.position() + length;

            switch (tag)
            {
            case 160:
                while (in.position() < end)
                {
                    int blobLength = readOctetStringLength(in);
                    int blobEnd = in.position() + blobLength;

                    sendAuthRequest(in, blobLength);

                    // Moves to the token's end whatever amount unwrapRecord consumed.
                    in.seekTo(blobEnd);
                }
                in.seekTo(end);
                break;
            default:
                throw new Error("unsupported NegTokenInit field 0x" + Integer.toHexString(tag));
            }
        }

        return false;
    }

    /**
     * Checks the peer's pubKeyAuth and answers with the credentials. checkRecord must succeed, and
     * the opened bytes, with their first byte lowered by one, must equal publicKey exactly; for
     * example, a key starting 0x30 must come back starting 0x31.
     */
    private boolean verifyPubKeyAuth(ByteReader in, int authLength) throws IOException
    {
        byte[] data = readBlock(in, authLength);

        ProtoOutput plain = new ProtoOutput(null);
        if (!sspi.checkRecord(data, 0, authLength, plain, 0))
            throw new IOException("CredSSP message verification failed");

        byte[] buf = plain.getBuffer();
        int offset = plain.getStart();

        int len = plain.size();
        buf[offset]--; // the first byte is expected to be one higher than in the sent key

        // Lengths are compared first, so a shorter or longer echo fails before any byte
        // comparison; mismatchIndex gives -1 when all len bytes agree.
        if (publicKey.length != len || CoreUtils.mismatchIndex(publicKey, 0, buf, offset, len) != -1)
            throw new IOException("CredSSP invalid public key token");

        byte[] creds = encodeCredentials(password, user, domain);

        // Inner structure: SEQUENCE { [0] INTEGER 1, [1] OCTET STRING credentials }, built from
        // the end backward.
        int size2 = 15 * 2 + creds.length;
        ProtoOutput reply = new ProtoOutput(size2);
        reply.setLimit(size2);

        int limit2 = reply.getPosition();
        reply.prependBytes(creds);
        writeOctetStringTag(reply, limit2);
        writeContextTag(reply, 161, limit2);
        // The [0] field measures only up to where the [1] field begins.
        limit2 = reply.getPosition();
        reply.prependSizedInt(1);
        writeContextTag(reply, 160, limit2);
        writeSequenceTag(reply, reply.getLimit());
        reply.markStart();

        // The inner structure is sealed as a whole, and the outer message carries it in field [2].
        ProtoOutput encrypted = new ProtoOutput(null);
        sspi.wrapRecord(reply.getBuffer(), reply.getStart(), reply.size(), encrypted, 0);

        buf = encrypted.getBuffer();
        offset = encrypted.getStart();
        len = encrypted.size();

        // Sized from the whole wrapped buffer, which is at least len bytes, plus room for the
        // headers.
        int size = 15 * 2 + buf.length;
        // The same ProtoOutput gets a fresh array for the outer message.
        reply.setBuffer(new byte[size]);
        reply.setLimit(size);

        int limit = reply.getLimit();
        reply.prependBytesRange(buf, offset, len);
        writeOctetStringTag(reply, limit);
        writeContextTag(reply, 162, limit);
        writeVersionField(reply);
        writeSequenceTag(reply, limit);
        reply.markStart();

        this.sendPacket(reply);
        return true;
    }

    /**
     * Copies exactly length bytes into a new array. Negative lengths throw, and the copy goes
     * through a buffer of at most 4096 bytes, so a large declared length does not cause a large
     * allocation before any data arrives; for 10000 bytes the reads are 4096, 4096 and 1808.
     */
    private static byte[] readBlock(ByteReader in, int length) throws IOException
    {
        if (length < 0)
            throw new IOException("invalid ASN1 length " + length);
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readBytes(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Capacity estimate for one string field: 2 bytes per char plus 6, so "abc" gives 12.
     */
    private static int utf16Size(String s)
    {
        return 3 * 2 + s.length() * 2;
    }

    /**
     * Encodes SEQUENCE { [0] password, [1] user, [2] domain }, each value as an OCTET STRING; the
     * fields are prepended domain first, so they end up in that order. Returns a copy trimmed to
     * the encoded bytes.
     */
    private static byte[] encodeCredentials(String password, String user, String domain)
    {
        int size = 12 + utf16Size(password) + 6 + utf16Size(user) + 6 + utf16Size(domain);
        ProtoOutput buf = new ProtoOutput(size);
        buf.setLimit(size);

        int pos0 = buf.getPosition();
        writeUtf16String(buf, domain);
        writeContextTag(buf, 162, pos0);
        pos0 = buf.getPosition();
        writeUtf16String(buf, user);
        writeContextTag(buf, 161, pos0);
        pos0 = buf.getPosition();
        writeUtf16String(buf, password);
        writeContextTag(buf, 160, pos0);
        writeSequenceTag(buf, buf.getLimit());
        buf.markStart();
        return CoreUtils.copyOfRangeBytes(buf.getBuffer(), buf.getStart(), buf.size());
    }

    /**
     * Reads a SEQUENCE header and returns its content length; any other tag throws Error, which
     * receiveAuthResponse relies on.
     */
    private static int readSequenceLength(ByteReader in)
    {
        int tag = in.readUnsignedByte();
        if (tag != 0x30)
            throw new Error("invalid ASN1 type 0x" + Integer.toHexString(tag));
        return in.readAsn1Length();
    }

    /**
     * The same check for an OCTET STRING, tag 4.
     */
    private static int readOctetStringLength(ByteReader in)
    {
        int tag = in.readUnsignedByte();
        if (tag != 4)
            throw new Error("invalid ASN1 type 0x" + Integer.toHexString(tag));
        return in.readAsn1Length();
    }

    /**
     * Prepends a SEQUENCE header whose length covers everything from the current position up to
     * limit, so the content must already be in place.
     */
    private static void writeSequenceTag(ProtoOutput buf, int limit)
    {
        buf.prependTaggedInt(limit - buf.getPosition());
        buf.prependByte((byte) 0x30);
    }

    private static void writeOctetStringTag(ProtoOutput buf, int limit)
    {
        buf.prependTaggedInt(limit - buf.getPosition());
        buf.prependByte((byte) 0x04);
    }

    /**
     * Prepends the version field [0] holding 2, the only version parseTsRequest accepts.
     */
    private static void writeVersionField(ProtoOutput buf)
    {
        int pos = buf.getPosition();
        buf.prependSizedInt(2);
        writeContextTag(buf, 160, pos);
    }

    /**
     * Works like writeSequenceTag but with a context tag byte, 160 for [0] up to 163 for [3].
     */
    private static void writeContextTag(ProtoOutput buf, int tagNumber, int limit)
    {
        buf.prependTaggedInt(limit - buf.getPosition());
        buf.prependByte((byte) tagNumber);
    }

    /**
     * Prepends the string's characters, then an OCTET STRING header measured to where the
     * characters end.
     */
    private static void writeUtf16String(ProtoOutput buf, String s)
    {
        int limit = buf.getPosition();
        buf.writeCharsReverseAll(s);
        writeOctetStringTag(buf, limit);
    }
}
