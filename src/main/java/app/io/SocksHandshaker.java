/*
 * Runs the client side of a SOCKS handshake on an open stream pair and returns a status code, 0
 * meaning success. doSocksHandshaking first sends a SOCKS5 greeting. Version 1 offers
 * username/password or no authentication; version 2 sends WSP text entries and offers methods 131
 * and 132. Depending on the method byte the proxy picks, it calls authenticateUserPass,
 * negotiateWspAuth or negotiateWspMethod, and chains them while each returns another method byte.
 * Unless a WSP step zeroed the port or no server was given, it then sends a SOCKS5 or SOCKS4
 * connect request and reads the reply. The context table collects the credentials and selection
 * that were sent.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import hob.hltc.RdpConstants;

// Implements the SOCKS4/SOCKS5/WSP handshake over an open stream.
public class SocksHandshaker {
    /**
     * Tag passed to the logger with every message from this class.
     */
    private static String logTag = "c_jssocks";

    // Lee exactamente una cantidad 'count' de bytes del
    // stream de entrada y devuelve un arreglo con esos bytes leídos.
    private static byte[] readFully(InputStream input, int count) throws IOException {
        // Allocates exactly count bytes and has IoUtil.readFully fill them, so each caller gets a
        // fresh array of the size it asked for.
        byte[] buffer = new byte[count];
        IoUtil.readFully(input, buffer, 0, count);
        return buffer;
    }

    // Realiza el handshaking SOCKS/WSP en el flujo dado y devuelve
    // un código de resultado.
    public static int doSocksHandshaking(InputStream input, OutputStream output, String proxyUser,
            String proxyPassword, CredentialCallback callback, String socksserver, int socksport, int socksversion,
            String service, Hashtable context) throws IOException {
        // Called before any RdpConstants default below is read.
        RdpConstants.initialize();
        // Without a table from the caller, the values stored below go into a private one and are
        // lost on return.
        if (context == null)
            context = new Hashtable();

        // Surrounding spaces are dropped. A null server skips both the server entry and the
        // connect request.
        String server = (socksserver != null) ? socksserver.trim() : null;
        // One buffer serves both the greeting and the later connect request; len counts how many
        // of its bytes are sent.
        byte[] packet = new byte[1024];
        int len;

        if (socksversion > 0) {
            switch (socksversion) {
            // SOCKS5 greeting offering two methods, 2 (username/password) and 0 (no
            // authentication).
            case 1:
                packet[0] = 5;
                packet[1] = 2;
                packet[2] = 2;
                packet[3] = 0;
                len = 4;
                break;
            case 2:
                // WSP greeting: 5 and 0, then NUL-terminated UTF-8 strings for the service and the
                // optional language, userid, password and server entries. An empty string closes
                // the list, and a count of 3 follows, with methods 0, 131 and 132.
                packet[0] = 5;
                packet[1] = 0;
                len = 2 + ProtoOutput.writeUtf8(packet, 2, service);
                // A NUL is added only if the text did not already end with one. Service "svc"
                // gives len 5 and a NUL at index 5, so len becomes 6. An empty service writes
                // nothing and uses the 0 at index 1 as its terminator.
                if (packet[len - 1] != 0)
                    packet[len++] = 0;

                // A language in the context takes precedence over the default; an empty language
                // leaves the entry out.
                String language = (String) context.get("WSP_SOCKS_LANGUAGE");
                if (language == null)
                    language = RdpConstants.defaultLanguage;
                if (language != null && language.length() > 0) {
                    len += ProtoOutput.writeUtf8(packet, len, "language=" + language);
                    if (packet[len - 1] != 0)
                        packet[len++] = 0;
                }

                if (proxyUser != null && proxyUser.length() > 0) {
                    len += ProtoOutput.writeUtf8(packet, len, "userid=" + proxyUser);
                    if (packet[len - 1] != 0)
                        packet[len++] = 0;
                    // The context records each value that went into the greeting.
                    context.put("WSP_SOCKS_USER", proxyUser);
                }

                if (proxyPassword != null && proxyPassword.length() > 0) {
                    len += ProtoOutput.writeUtf8(packet, len, "password=" + proxyPassword);
                    if (packet[len - 1] != 0)
                        packet[len++] = 0;
                    context.put("WSP_SOCKS_PASSWORD", proxyPassword);
                    // Cleared once sent, so negotiateWspAuth receives null and asks the callback
                    // if the proxy later wants a password.
                    proxyPassword = null;
                }

                if (server != null && server.length() > 0) {
                    len += ProtoOutput.writeUtf8(packet, len, "server=" + server);
                    if (packet[len - 1] != 0)
                        packet[len++] = 0;
                    context.put("WSP_SOCKS_SELECTION", server);
                }

                // Empty string that ends the text entries.
                packet[len++] = 0;

                packet[len++] = 3;
                packet[len++] = 0;
                packet[len++] = (byte) 0x83;
                packet[len++] = (byte) 0x84;
                break;
            // An unknown version returns 3 before anything is written.
            default:
                return 3;
            }

            output.write(packet, 0, len);
            output.flush();
            byte[] reply = readFully(input, 2);

            // A reply whose first byte is 0 and whose second lies between 'Z' and ']' returns 1 at
            // once, before any method handling.
            if (reply[0] == 0 && reply[1] >= 'Z' && reply[1] <= ']')
                return 1;

            // 0xFF reads as -1 in a signed byte: the proxy accepted none of the offered methods.
            if (socksversion > 0 && reply[1] == -1) {
                if (PlatformInfo.logger.isEnabled())
                    PlatformInfo.logger.logMessage(logTag, "doSocksHandshaking", "SOCKS Proxy rejects all authentication methods");
                return 4;
            }

            // Each helper returns 0 to leave the loop or a negative code on failure. The WSP
            // helpers can also return the proxy's next method byte, which runs another round. For
            // example, 131 answered by 132 runs negotiateWspAuth and then negotiateWspMethod. If
            // the proxy chose method 0, result is 0 and the loop is skipped.
            int result = reply[1] & 0xFF;
            while (result > 0) {
                switch (result) {
                case 2:
                    if (socksversion != 1)
                        return 4;
                    result = authenticateUserPass(input, output, proxyUser, proxyPassword, callback, context);
                    // Any failure gives 6 when the caller supplied a password and 5 otherwise;
                    // this includes -7 from a declined prompt.
                    if (result != 0 && proxyPassword != null)
                        return 6;
                    if (result != 0)
                        return 5;
                    break;
                case 131:
                    if (socksversion != 2)
                        return 4;
                    result = negotiateWspAuth(input, output, proxyUser, proxyPassword, callback, context);
                    // Zeroing the port makes the handshake end after the WSP exchange, with no
                    // connect request.
                    socksport = 0;
                    break;
                case 132:
                    if (socksversion != 2)
                        return 4;
                    result = negotiateWspMethod(input, output, server, callback, context);
                    socksport = 0;
                    break;
                default:
                    return 4;
                }
            }

            // After the loop, result is 0 or negative, and the negated value is returned. Codes
            // above 2 are logged first: -7 is logged and returns 7, while -2 returns 2 silently.
            if (result < 0) {
                int code = -result;
                if (code > 2) {
                    switch (socksversion) {
                    case 1:
                        if (PlatformInfo.logger.isEnabled())
                            PlatformInfo.logger.logMessage(logTag, "doSocksHandshaking",
                                    "SOCKS authentication failed (code=" + code + ")");
                        break;
                    case 2:
                        if (PlatformInfo.logger.isEnabled())
                            PlatformInfo.logger.logMessage(logTag, "doSocksHandshaking",
                                    "Web Secure Proxy authentication failed (code=" + code + ")");
                        break;
                    default:
                        break;
                    }
                }
                return code;
            }
        }

        // With no server, or with port 0, nothing is left to connect, so success is returned here.
        if (server == null || socksport == 0)
            return 0;

        // Null when the text does not parse as IPv4; the server is then sent as a host name.
        byte[] serverIp = CoreUtils.parseIpv4OrNull(server);
        boolean udp = false;

        if (socksversion > 0) {
            // SOCKS5 request: version 5, command 1, reserved 0, then address type 3 (a length byte
            // and the name) or 1 (four IPv4 bytes), and finally the port.
            packet[0] = 5;
            packet[1] = udp ? (byte) 3 : (byte) 1;
            packet[2] = 0;
            if (serverIp == null) {
                packet[3] = 3;
                int hoststart = 5;
                len = ProtoOutput.writeUtf8(packet, hoststart, server);
                // The length must fit one byte, so at most 255 bytes of the name are sent. A
                // 300-byte name is cut to 255, and the port is written at index 260.
                len = Math.min(len, 255);
                packet[hoststart - 1] = (byte) len;
                len += hoststart;
            } else {
                packet[3] = 1;
                System.arraycopy(serverIp, 0, packet, 4, 4);
                len = 8;
            }
            // Port in network order, high byte first; 1080 gives 4 and 56.
            packet[len++] = (byte) (socksport >> 8);
            packet[len++] = (byte) socksport;
        } else {
            // SOCKS4 needs a user id. An empty one is asked for with request 1, and a declined
            // prompt returns 7. If it is still empty, the literal "JWT" is sent.
            if (proxyUser == null || proxyUser.length() == 0) {
                String[] actual = new String[3];
                if (callback.getCredentials(RdpConstants.defaultRealm, proxyUser, 1, actual)) {
                    if (actual[0] != null)
                        proxyUser = actual[0];
                } else {
                    return 7;
                }
                if (proxyUser == null || proxyUser.length() == 0)
                    proxyUser = "JWT";
            }

            context.put("SOCKSPROXYUSER", proxyUser);

            // SOCKS4 request: version 4, command 1, the port, the IPv4 address at bytes 4 to 7,
            // then the NUL-terminated user id from index 8.
            packet[0] = 4;
            packet[1] = 1;
            packet[2] = (byte) (socksport >> 8);
            packet[3] = (byte) socksport;
            len = 8 + ProtoOutput.writeUtf8(packet, 8, proxyUser);
            packet[len++] = 0;

            if (serverIp == null) {
                packet[4] = 0;
                packet[5] = 0;
                packet[6] = 0;
                packet[7] = 1;
                len += ProtoOutput.writeUtf8(packet, len, server);
                packet[len++] = 0;
            } else {
                System.arraycopy(serverIp, 0, packet, 4, 4);
            }
        }

        output.write(packet, 0, len);
        output.flush();

        byte[] reply = readFully(input, 2);

        // A first byte of 0 marks a SOCKS4 reply. Only 90 is accepted, and the remaining six bytes
        // of port and address are read and dropped.
        if (reply[0] == 0) {
            if (reply[1] != 90)
                return 4;
            readFully(input, 6);
            return 0;
        }

        // SOCKS5 reply: status 2 returns 5 and other nonzero statuses return 4. Status 0 is
        // followed by a reserved byte, an address type, the bound address and two port bytes; all
        // of them are read, so the stream is left just past the reply.
        if (reply[0] == 5) {
            switch (reply[1]) {
            case 0:
                reply = readFully(input, 2);
                String boundIp;
                // After the re-read, reply[1] is the address type: 1 means four IPv4 bytes, 3 a
                // length byte and then a name, 4 sixteen IPv6 bytes. Any other type returns 4.
                switch (reply[1]) {
                case 1:
                    byte[] ip = readFully(input, 4);
                    boundIp = CoreUtils.formatIpv4(ip, 0, 4);
                    break;
                case 3:
                    int hostlen = readFully(input, 1)[0] & 0xFF;
                    byte[] hostBytes = readFully(input, hostlen);
                    boundIp = ByteReader.readLatin1(hostBytes, 0, hostlen, hostlen);
                    break;
                case 4:
                    byte[] ip6 = readFully(input, 16);
                    boundIp = CoreUtils.formatIpv6(ip6, 0, 16);
                    break;
                default:
                    return 4;
                }
                byte[] portBytes = readFully(input, 2);
                int boundPort = ByteReader.readUint16BE(portBytes, 0, 2);
                if (udp) {
                    context.put("_socks5_udp_ip", boundIp);
                    context.put("_socks5_udp_port", String.valueOf(boundPort));
                }
                break;
            case 2:
                return 5;
            default:
                return 4;
            }
        }

        // A first reply byte other than 0 or 5 also ends here with 0.
        return 0;
    }

    /**
     * Sends the username/password request (version 1, then a length byte and the bytes of each
     * field). Returns 0 when accepted, -7 when no credentials are available and -5 when the proxy
     * refuses. The given values are used directly only when both are non-null; otherwise the
     * callback is asked with request 3.
     */
    private static int authenticateUserPass(InputStream input, OutputStream output, String user, String password,
            CredentialCallback callback, Hashtable context) throws IOException {
        String[] params = null;
        if (user != null && password != null) {
            params = new String[2];
            params[0] = user;
            params[1] = password;
        } else {
            params = new String[3];
            if (!callback.getCredentials(RdpConstants.defaultRealm, user, 3, params))
                params = null;
        }

        byte[] buffer;
        int len;
        int result;
        // Without credentials, an empty login of bytes 1, 0, 0 is still sent, and -7 returns
        // without waiting for a reply.
        if (params == null || params[0].length() == 0) {
            buffer = new byte[3];
            buffer[0] = 1;
            len = 3;
            result = -7;
        } else {
            user = params[0];
            password = params[1];
            buffer = new byte[1024];
            buffer[0] = 1;
            len = 1;
            // For user "bob", length byte 3 is at index 1 and the name at 2 to 4, so the password
            // starts at 5.
            len = writeLengthByte(buffer, len, user);
            len = writeLengthByte(buffer, len, password);
            result = 0;
        }

        output.write(buffer, 0, len);
        output.flush();

        if (result < 0)
            return result;

        byte[] reply = readFully(input, 2);
        // Status 0 accepts the login, and the credentials that worked are kept in the context.
        int code = reply[1] & 0xFF;

        if (code == 0) {
            if (context != null) {
                context.put("SOCKSPROXYUSER", user);
                context.put("SOCKSPROXYPASSWORD", password);
            }
            return 0;
        }

        // Any nonzero status is logged in hex and returned as -5.
        if (PlatformInfo.logger.isEnabled())
            PlatformInfo.logger.logMessage(logTag, "m_sockslogin",
                    "authentication aborted (reason=" + Integer.toHexString(code) + ")");
        return -5;
    }

    /**
     * Answers the proxy's credential requests for method 131. The loop ends with 0 on a type byte
     * of 0, with -5 or -7 on failure, or with the reply byte when a reply other than 131 arrives.
     * Each round reads a type byte whose bits say what follows and what is wanted, then sends the
     * requested fields as length-prefixed strings after 5 and 131, then reads a two-byte reply. On
     * every exit, the last user and sent password are stored in the context.
     */
    private static int negotiateWspAuth(InputStream input, OutputStream output, String user, String password,
            CredentialCallback callback, Hashtable context) throws IOException {
        String sentPassword = null;
        boolean isSilent = false;
        // Silent mode, set by a context value of YES, suppresses only the report(realm, 0) call.
        String silent = (String) context.get("WSP_SOCKS_SILENT");
        if (silent != null && silent.equalsIgnoreCase("YES"))
            isSilent = true;

        int type;
        String realm;
        byte[] buffer;
        byte[] reply;
        int result;
        String confirmed;
        while (true) {
            type = readFully(input, 1)[0] & 0xFF;
            if (type == 0) {
                result = 0;
                break;
            }

            // Bit 2 adds a second byte as bits 8 to 15, which carry flags 16384 and 32768.
            if ((type & 2) != 0)
                type |= (readFully(input, 1)[0] & 0xFF) << 8;
            // Bit 8 brings a user name from the proxy. Bit 4 brings a realm; without it the
            // default realm is used.
            if ((type & 8) != 0)
                user = readString(input);
            realm = ((type & 4) != 0) ? readString(input) : RdpConstants.defaultRealm;

            // Bit 1 means failure. The callback hears of it only if the proxy sent a realm, and -5
            // ends the loop.
            if ((type & 1) != 0) {
                if ((type & 4) != 0)
                    callback.report(realm, 1);
                result = -5;
                break;
            }

            // When neither 128 (user) nor 64 (password) is set, only a report is made and nothing
            // is sent before the reply is read.
            if ((type & 192) == 0) {
                if (!isSilent)
                    callback.report(realm, 0);
            } else {
                confirmed = null;
                // Non-empty credentials from the caller are used once, unless flag 16384 is set.
                // Clearing password makes any later request go to the callback.
                if (user != null && password != null && user.length() != 0 && password.length() != 0
                        && (type & 16384) == 0) {
                    sentPassword = password;
                    password = null;
                } else {
                    // Maps type bits to request bits: type 192 (user and password) gives request
                    // 3, and flag 16384 adds 8. A declined prompt ends with -7.
                    int request = 0;
                    if ((type & 128) != 0)
                        request |= 1;
                    if ((type & 64) != 0)
                        request |= 2;
                    if ((type & 32768) != 0)
                        request |= 4;
                    if ((type & 16384) != 0)
                        request |= 8;
                    String[] actual = new String[3];
                    if (!callback.getCredentials(realm, user, request, actual)) {
                        result = -7;
                        break;
                    }
                    if ((type & 128) != 0)
                        user = actual[0];
                    if ((type & 64) != 0)
                        sentPassword = actual[1];
                    // Either high flag fetches a third value, which is sent after the user and
                    // password fields.
                    if ((type & 49152) != 0)
                        confirmed = actual[2];
                }

                buffer = new byte[2048];
                buffer[0] = 5;
                buffer[1] = (byte) 131;
                int len = 2;

                if ((type & 128) != 0)
                    len = writeStringField(buffer, len, user);
                // If a password is requested but still missing, the loop ends with -5 and nothing
                // is sent.
                if ((type & 64) != 0) {
                    if (sentPassword == null) {
                        result = -5;
                        break;
                    }
                    len = writeStringField(buffer, len, sentPassword);
                }
                if (confirmed != null)
                    len = writeStringField(buffer, len, confirmed);

                output.write(buffer, 0, len);
                output.flush();
            }

            // A reply byte of 131 means the proxy wants another round.
            reply = readFully(input, 2);
            if ((reply[1] & 0xFF) != 131) {
                result = reply[1] & 0xFF;
                break;
            }
        }

        if (user != null)
            context.put("WSP_SOCKS_USER", user);
        if (sentPassword != null)
            context.put("WSP_SOCKS_PASSWORD", sentPassword);

        return result;
    }

    /**
     * Handles method 132, where the proxy sends a list of method names to choose from or a status.
     * Each round reads a type byte and an optional delay, realm and list. It then ends with a
     * code, sends the chosen name, or reports to the callback. Finally it reads a two-byte reply:
     * 132 repeats the round and any other byte is returned.
     */
    private static int negotiateWspMethod(InputStream input, OutputStream output, String socksserver,
            CredentialCallback callback, Hashtable context) throws IOException {
        int type;
        int delay;
        String realm;
        int selected;
        Vector methods = null;
        String selection = socksserver;

        int result;
        byte[] buffer;
        byte[] reply;
        while (true) {
            type = readFully(input, 1)[0] & 0xFF;
            delay = 0;

            // Callback flag 1 aborts with -7; the check runs after the type byte is read.
            if ((callback.getFlags() & 1) != 0)
                return -7;

            // Bit 16 carries a delay, which later reaches the callback in the upper 16 bits.
            if ((type & 16) != 0)
                delay = readVarint(input);

            // The realm is a string from the proxy when bit 8 is set, else domainRealm when a list
            // follows (bit 4), else defaultDomain.
            if ((type & 8) != 0)
                realm = readString(input);
            else if ((type & 4) != 0)
                realm = RdpConstants.domainRealm;
            else
                realm = RdpConstants.defaultDomain;

            // The names are ended by an empty string, and an empty list returns -4. A new list
            // replaces the one from the previous round.
            if ((type & 4) != 0) {
                methods = new Vector();
                while (true) {
                    String method = readString(input);
                    if (method.length() == 0)
                        break;
                    methods.addElement(method);
                }
                if (methods.isEmpty())
                    return -4;
            }

            // Bits 1, 32 and 128 end the exchange: 1 alone gives -5, 32 alone gives -2, 128 alone
            // gives 0, and any mix gives -4. If the proxy sent a realm string, the callback is
            // told first.
            if ((type & 161) != 0) {
                if ((type & 8) != 0)
                    callback.report(realm, 1);
                switch (type & 161) {
                case 1:
                    return -5;
                case 32:
                    return -2;
                case 128:
                    return 0;
                default:
                    return -4;
                }
            }

            // A choice is needed when bit 2 is set, unless bit 64 is set and a server was passed
            // in.
            if ((type & 2) != 0 && ((type & 64) == 0 || socksserver == null)) {
                // A preset selection is kept only if it matches a listed name, ignoring case. The
                // search runs from the end, and index falls below 0 when nothing matches.
                if (selection != null && selection.length() != 0 && methods != null) {
                    int index = methods.size();
                    while (--index >= 0) {
                        if (selection.equalsIgnoreCase((String) methods.elementAt(index)))
                            break;
                    }
                    if (index < 0)
                        selection = null;
                }

                // Otherwise the user picks from the sorted names, and a negative choice returns
                // -7.
                if (selection == null) {
                    if (methods == null)
                        methods = new Vector();
                    String[] choices = CoreUtils.toStringArray(methods);
                    IoUtil.getInstance().sortStrings(choices, (Locale) null);
                    selected = callback.selectMethod(realm, choices);
                    if (selected < 0)
                        return -7;
                    selection = choices[selected];
                }

                // Sends 5, 132, 128 and the chosen name as a length-prefixed string; result here
                // is only the byte count.
                buffer = new byte[2048];
                buffer[0] = 5;
                buffer[1] = (byte) 132;
                buffer[2] = (byte) 128;
                result = writeStringField(buffer, 3, selection);
                output.write(buffer, 0, result);
                output.flush();

                if (context != null)
                    context.put("WSP_SOCKS_SELECTION", selection);
                // Cleared so that a later round asking again goes to the callback instead of
                // reusing this choice.
                selection = null;
            } else {
                // Report only: bit 0 stands for flag 64, and a delay adds bit 1 plus the delay
                // shifted left by 16. Flag 64 with delay 30 gives 0x1E0003, after which flag 64
                // returns -5.
                selected = 0;
                if ((type & 64) != 0)
                    selected |= 1;
                if (delay > 0)
                    selected = selected | 2 | delay << 16;

                callback.report(realm, selected);

                if ((type & 64) != 0)
                    return -5;
            }

            reply = readFully(input, 2);
            if ((reply[1] & 0xFF) != 132)
                break;
        }

        return reply[1] & 0xFF;
    }

    /**
     * Reads a number sent as 7-bit groups, most significant group first; a set high bit means more
     * bytes follow. For example, 0x81 0x00 gives 128. The check before each shift throws once
     * another group would no longer fit in an int.
     */
    private static int readVarint(InputStream input) throws IOException {
        int result = 0;
        byte[] chunk;
        do {
            chunk = readFully(input, 1);
            if (result > (Integer.MAX_VALUE >> 7))
                throw new IOException("varint too long");
            result = result << 7 | (chunk[0] & 0x7F);
        } while (chunk[0] < 0);
        return result;
    }

    /**
     * Reads a varint byte length, then that many bytes, decoded as UTF-8. A length of zero returns
     * an empty string without reading further.
     */
    private static String readString(InputStream input) throws IOException {
        int len = readVarint(input);
        if (len == 0)
            return "";
        // The read buffer is at most 1024 bytes. The output stream grows only as data actually
        // arrives, whatever the declared length.
        int chunkSize = Math.min(len, 1024);
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            IoUtil.readFully(input, chunk, 0, n);
            collected.write(chunk, 0, n);
            remaining -= n;
        }
        byte[] data = collected.toByteArray();
        return ByteReader.readUtf8(data, 0, len);
    }

    // Writes the string preceded by its encoded length; returns the new offset.
    private static int writeStringField(byte[] buffer, int offset, String value) {
        // The prefix counts UTF-8 bytes, not chars, so "é" gets length 2. The returned offset lies
        // just past the text.
        int pos = offset + ProtoOutput.writeVarint32(buffer, offset, ProtoOutput.computeUtf8Size(value, 0, value.length()));
        return pos + ProtoOutput.writeUtf8(buffer, pos, value);
    }

    // Writes the string preceded by a single length byte (capped at 255); returns the new offset.
    private static int writeLengthByte(byte[] buffer, int offset, String value) {
        // The text is written one byte in, and the length byte goes in front of it. Above 255
        // bytes, the length reads 255 and the returned offset drops the rest, which the next field
        // overwrites.
        int len = ProtoOutput.writeUtf8(buffer, offset + 1, value);
        if (len > 255)
            len = 255;
        buffer[offset++] = (byte) len;
        return offset + len;
    }
}
