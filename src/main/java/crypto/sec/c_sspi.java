/*
 * Runs a CredSSP client login through JNI calls to the platform security package, then provides
 * encrypt and decrypt on the resulting context. Native credential structures and handles are held
 * in long fields, where 0 or null means not allocated. The calls must come in this order:
 * allocSchannelCred, optionally allocSpnegoCred, allocCredsspCred (which is given the other two),
 * acquireCredentials, initSecurityContext until it returns 0, and then encryptMessage,
 * decryptMessage or the wrapped streams. handshake performs this sequence over a socket, and
 * release frees everything.
 */
package crypto.sec;

import app.io.BufferedInput;
import app.io.ByteReader;
import app.io.Config;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.PlatformInfo;
import app.io.ProtoOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class c_sspi
{
    private static String logTag = "c_sspi";

    /**
     * Static, so once the library check succeeds it is skipped for the rest of the class's life. A
     * false result or a throw leaves it false, so the next create checks again.
     */
    private static boolean libraryLoaded;

    private String principal;
    private String packageName;

    /**
     * Holds the two native handle halves. Null until acquireCredentials succeeds.
     */
    private long[] credentialsHandle;
    /**
     * Null until the first successful initSecurityContext. Each later successful step overwrites
     * both halves.
     */
    private long[] contextHandle;

    /**
     * The third value returned by the native credential call.
     */
    private long expiry;

    private long schannelCred;
    private long spnegoCred;
    private long credsspCred;

    /**
     * Returns null instead of throwing when the library is unavailable or its check throws;
     * ThreadDeath is rethrown. protocol must be 0, otherwise the constructor throws.
     */
    public static c_sspi create(Config config, String principal, int protocol)
    {
        if (!libraryLoaded) {
            try {
                if (!config.isLibraryAvailable("hob.cuc.sec.jnisspi")) {
                    return null;
                }
                libraryLoaded = true;
            } catch (Throwable th) {
                CoreUtils.rethrowIfThreadDeath(th);
                if (PlatformInfo.logger.isEnabled()) {
                    PlatformInfo.logger.logThrowable(logTag, "load", "could not load SSPI DLL", th);
                }
                return null;
            }
        }

        return new c_sspi(principal, protocol);
    }

    /**
     * Receive a TLS/SSL record header and determine the size of the rest of
     * the record. The input buffer's position is rewinded to the start of
     * the record header.
     */
    private static int readTlsRecordSize(final ByteReader input)
        throws IOException
    {
        final int recordHeaderStart = input.position();
        // The content type byte is skipped without being checked.
        input.readUnsignedByte();
        final int version = input.readUint16BEAt();
        if (version != 0x0301) {    // TLS 1.0
            throw new IOException("invalid SSL version");
        }
        final int contentLength = input.readUint16BEAt();
        input.rewindTo(recordHeaderStart);
        // The caller then reads the header and body together; a body length of 291 gives 296
        // bytes.
        return contentLength + 5; // 5 == TLS record header size
    }

    /**
     * Runs the CredSSP handshake over the socket and stores the wrapped
     * input and output streams in streams[0] and streams[1].
     */
    public static int handshake(final c_sspi sspi, final Socket socket, final Object[] streams,
                               final String servername, final String domainAndLogin,
                               final String password, final String login)
        throws IOException
    {
        // These are preset values. Any slot that splitOnBackslash leaves alone keeps the full
        // string as the domain and login as the username.
        final String[] results = {domainAndLogin, login};
        IoUtil.splitOnBackslash(domainAndLogin, results);
        final String domain = results[0];
        final String username = results[1];

        final InputStream socketIn = socket.getInputStream();
        final OutputStream socketOut = socket.getOutputStream();
        final ByteReader input = new ByteReader(new BufferedInput(socketIn, 1024));
        ProtoOutput output;

        // 128 is the flags argument. No algorithms are disabled and the remaining settings are 0.
        sspi.allocSchannelCred(null, 128, 0, 0, 0, 0);

        // Without a domain no SPNEGO credential is built, so allocCredsspCred receives whatever
        // spnegoCred holds, which is 0 on a new instance.
        if (domain != null) {
            sspi.allocSpnegoCred(domain, username, password);
        }

        sspi.allocCredsspCred(51);

        int status = sspi.acquireCredentials(2);
        if (isError(status)) {
            return status;
        }

        // A single ProtoOutput is reused for every outgoing token, and each initSecurityContext
        // call resets it around the native buffer.
        output = new ProtoOutput(0);

        // The first call has no server data. A recvSize of 0 means input is not read.
        status = sspi.initSecurityContext("TERMSRV/" + servername, 49437, 0, null,
                                          0, output, 0);

        if (isError(status)) {
            return status;
        }

        socketOut.write(output.getBuffer(), output.getStart(), output.size());

        // Each round reads exactly one TLS record from the socket, passes it in and sends the
        // reply. A status above 0 asks for another round and 0 ends the loop. A negative status is
        // returned and streams is left untouched.
        do {
            status = sspi.initSecurityContext("TERMSRV/" + servername, 49437, 0, input,
                                              readTlsRecordSize(input), output, 0);
            if (isError(status)) {
                return status;
            }

            socketOut.write(output.getBuffer(), output.getStart(), output.size());
        } while (status != 0);

        // The streams are wrapped only after a 0 status, and around the raw socket streams.
        streams[0] = sspi.wrapInputStream(socketIn);
        streams[1] = sspi.wrapOutputStream(socketOut);

        return status;
    }

    private c_sspi(final String principal, final int protocol)
    {
        this.principal = principal;

        // Only code 0 is known and maps to the CREDSSP package. Any other value throws.
        switch (protocol) {
        case 0:
            final String packageName = "CREDSSP";
            this.packageName = packageName;
            break;
        default:
            throw new IllegalArgumentException("unknown package " +
                                               protocol);
        }
    }

    private static boolean isError(final int status)
    {
        return status < 0;
    }

    /**
     * True only for these four fixed status codes.
     */
    public static boolean isIgnorableStatus(final int status)
    {
        return (status == -2146893044) ||
               (status == -2146893042) ||
               (status == -2146892961) ||
               (status == -2146892962);
    }

    /**
     * Frees native resources if release was not called earlier. A second release frees nothing
     * twice because each field is cleared after it is freed.
     */
    protected void finalize()
    {
        release();
    }

    /**
     * Frees the context first, then the credentials handle, then the CredSSP structure, and after
     * it the SPNEGO and SCHANNEL structures that were passed to it.
     */
    public void release()
    {
        if (this.contextHandle != null) {
            n_delete_security_context(this.contextHandle);
            this.contextHandle = null;
        }
        if (this.credentialsHandle != null) {
            n_free_credentials_handle(this.credentialsHandle);
            this.credentialsHandle = null;
        }

        freeCredsspCred();
        freeSpnegoCred();
        freeSchannelCred();
    }

    private void freeSchannelCred()
    {
        if (this.schannelCred != 0L) {
            n_free_schannel_cred(this.schannelCred);
            this.schannelCred = 0L;
        }
    }

    public void freeCredsspCred()
    {
        if (this.credsspCred != 0L) {
            n_free_credssp_cred(this.credsspCred);
            this.credsspCred = 0L;
        }
    }

    public void allocSchannelCred(int[] algToDisable, int flags, int sessionLifespan, int dwCredFormat,
                                  int dwSSLFlags, int dwMinStrength)
    {
        // Any earlier structure is freed first, so calling this again does not leak it. A 0
        // returned by the native call throws Error.
        freeSchannelCred();
        this.schannelCred = n_alloc_schannel_cred(null, 0L,
                                                  algToDisable, flags, sessionLifespan,
                                                  dwCredFormat, dwSSLFlags, dwMinStrength);
        if (this.schannelCred == 0L) {
            throw new Error("failed to allocate SCHANNEL_CRED structure");
        }
    }

    private static native long n_alloc_schannel_cred(long[] historyHandle, long certChain,
                                                     int[] blacklist, int flags, int protocol,
                                                     int dwCredFormat, int dwSSLFlags,
                                                     int minStrength);
    private static native void n_free_schannel_cred(long schannel);

    public void allocSpnegoCred(String domain, String username, String password)
    {
        freeSpnegoCred();
        this.spnegoCred = n_alloc_spnego_cred(domain, username, password);
        if (this.spnegoCred == 0) {
            throw new Error("failed to allocate SPNEGO_CRED structure");
        }
    }

    public void freeSpnegoCred()
    {
        if (this.spnegoCred != 0L) {
            n_free_spnego_cred(this.spnegoCred);
            this.spnegoCred = 0L;
        }
    }

    private static native long n_alloc_spnego_cred(String domain, String username, String password);
    private static native void n_free_spnego_cred(long spnego);

    public void allocCredsspCred(int authzFlags)
    {
        freeCredsspCred();
        // Passes the current schannelCred and spnegoCred, so those must be allocated before this
        // call to be included.
        this.credsspCred = n_alloc_credssp_cred(authzFlags, this.schannelCred, this.spnegoCred);

        if (this.credsspCred == 0) {
            throw new Error("failed to allocate CREDSSP_CRED structure");
        }
    }

    private static native long n_alloc_credssp_cred(int authzFlags, long schannelCred, long spnegoCred);
    private static native void n_free_credssp_cred(long credssp);

    /*
     * AcquireCredentialsHandle(...)
     */
    public int acquireCredentials(final int credUse)
    {
        // Only one successful acquire is allowed per instance until release clears the handle.
        if (this.credentialsHandle != null) {
            throw new IllegalStateException("already initialized");
        }

        // The native call fills two handle halves and then the expiry.
        final long[] credentials = new long[3];

        final int status = n_acquire_credentials_handle(this.principal,
                                                        this.packageName,
                                                        credUse,
                                                        0L,             // logonID
                                                        this.credsspCred,
                                                        credentials);

        if (!isError(status)) {
            this.credentialsHandle = new long[2];
            this.credentialsHandle[0] = credentials[0];
            this.credentialsHandle[1] = credentials[1];
            this.expiry = credentials[2];
            // The next initSecurityContext then starts a new context, because contextHandle is
            // null.
            this.contextHandle = null;
        }
        return status;
    }

    private static native int n_acquire_credentials_handle(String principal, String packageName,
                                                           int credUse, long logonID, long credssp,
                                                           long[] handles);

    private static native int n_free_credentials_handle(long[] credentialsHandle);

    /*
     * InitializeSecurityContext(...)
     */
    public int initSecurityContext(String targetName, int contextReq, int targetDataRep,
                                   ByteReader input, int recvSize,
                                   ProtoOutput output,
                                   int reserved)
    {
        if (this.credentialsHandle == null) {
            throw new IllegalStateException("no credentials handle");
        }

        final long[] extra = new long[6];
        final byte[] inBuffer;

        // Exactly recvSize bytes are taken from input. With 0 or less, input may be null and is
        // not read.
        if (recvSize > 0) {
            inBuffer = new byte[recvSize];
            input.readBytes(inBuffer, 0, recvSize);
        } else {
            inBuffer = null;
        }
        // outBuffer[0] is read back after the call and given to output, so the native side can
        // replace the buffer.
        final byte[][] outBuffer = new byte[1][];
        outBuffer[0] = output.getBuffer();

        final int status = n_initialize_security_context(this.credentialsHandle,
                                                         this.contextHandle,
                                                         targetName,
                                                         contextReq,
                                                         targetDataRep,
                                                         inBuffer,
                                                         0,
                                                         recvSize,
                                                         outBuffer,
                                                         reserved,
                                                         extra);

        // On failure the context handle and output are left as they were.
        if (isError(status)) {
            return status;
        }

        if (this.contextHandle == null) {
            this.contextHandle = new long[2];
        }
        // The results slots are: 0 the output offset, 1 the output length, 2 and 3 the two halves
        // of the context handle.
        this.contextHandle[0] = extra[2];
        this.contextHandle[1] = extra[3];

        final int outAt = (int) extra[0];
        final int outSize = (int) extra[1];

        // With no token, output is only moved to start at outAt and marked. Otherwise it spans
        // outAt up to outAt+outSize; for example, offset 0 and length 120 cover bytes 0 to 119.
        if (outSize <= 0) {
            output.setStart(outAt);
            output.markLimit();
        } else {
            output.reset(outBuffer[0], outAt, outAt + outSize);
        }

        return status;
    }

    private static native int n_initialize_security_context(long[] credentialsHandle,
                                                            long[] contextHandle,
                                                            String targetName,
                                                            int contextReq,
                                                            int targetDataRep,
                                                            byte[] sendBuffer,
                                                            int sendOffset,
                                                            int sendSize,
                                                            byte[][] recvBuffer,
                                                            int recvOffset,
                                                            long[] results);

    /*
     * DeleteSecurityContext(...)
     */

    private static native int n_delete_security_context(long[] contextHandle);

    /*
     * EncryptMessage(...)
     */
    public int encryptMessage(byte[] plain, int offset, int size, ProtoOutput output)
        throws IOException
    {
        if (this.contextHandle == null) {
            throw new IllegalStateException("no context handle");
        }

        final byte[][] buffers = new byte[1][];
        buffers[0] = output.getBuffer();
        final int[] offsets_and_lengths = new int[1];
        // Unlike initSecurityContext, a negative status here throws IOException with the code in
        // hex, so a status that is returned is never negative.
        final int status = n_encrypt_message(this.contextHandle, 0, plain, offset, size, 0, buffers, offsets_and_lengths);

        if (isError(status)) {
            throw new IOException("EncryptMessage failed with error 0x" + Integer.toHexString(status));
        }

        // The output length comes back in the single slot, and output then spans the buffer from
        // index 0 to that length.
        final int outSize = offsets_and_lengths[0];
        output.reset(buffers[0], 0, outSize);

        return status;
    }

    private static native int n_encrypt_message(long[] contextHandle,
                                                int qualityOfProtection,
                                                byte[] input,
                                                int offset,
                                                int size,
                                                int sequenceNumber,
                                                byte[][] outBuffer,
                                                int[] offsets_and_lengths);

    /*
     * DecryptMessage(...)
     */
    private static native int n_decrypt_message(long[] contextHandle,
                                                byte[] buffer,
                                                int offset,
                                                int size,
                                                int sequenceNumber,
                                                byte[][] outputBuffer,
                                                int[] offsetsAndLengths);

    public int decryptMessage(byte[] buffer, int offset, int size, ProtoOutput output)
        throws IOException
    {
        if (this.contextHandle == null) {
            throw new IllegalStateException("no context handle");
        }

        final byte[][] buffers = new byte[1][];
        buffers[0] = output.getBuffer();
        // Two slots are passed, but only the first, the output length, is read.
        final int[] offsets_and_lengths = new int[2];
        final int status = n_decrypt_message(this.contextHandle, buffer, offset, size, 0, buffers, offsets_and_lengths);

        if (isError(status)) {
            throw new IOException("DecryptMessage failed with error 0x" + Integer.toHexString(status));
        }

        final int outSize = offsets_and_lengths[0];
        output.reset(buffers[0], 0, outSize);

        return status;
    }

    /**
     * The wrapper is built on this instance. handshake calls these two methods only after the
     * context is complete.
     */
    public InputStream wrapInputStream(final InputStream base)
    {
        return new RecordInputStream(this, base);
    }

    public OutputStream wrapOutputStream(final OutputStream base)
    {
        return new RecordOutputStream(this, base);
    }
}
