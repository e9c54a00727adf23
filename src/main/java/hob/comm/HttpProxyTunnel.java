/*
 * Opens a tunnel through an HTTP proxy by sending CONNECT requests over the given streams and
 * answering 407 replies with Basic or NTLM proxy authentication. openTunnel sends a plain CONNECT
 * first, then picks the scheme from the Proxy-Authenticate header and either returns a code to the
 * caller (when owner is null) or calls authenticateBasic or authenticateNtlm; both build headers
 * and go through sendAndReceive. The static authState and authType keep the chosen scheme and step
 * across calls and instances, so a later openTunnel call with authState nonzero skips the plain
 * CONNECT and resumes authentication. Results are 0 when the proxy answered 200, 1 when
 * credentials are missing or rejected, and 2 when the exchange must continue on a later call.
 */
package hob.comm;

import hob.metering.HlcCodec;
import app.io.ByteReader;
import app.tools.AppHelper;
import app.tools.HOBException;
import app.tools.WindowUtils;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

public class HttpProxyTunnel
{
  /**
   * Shared by all instances: the credentials a proxy accepted with a 200, or the last ones typed
   * at a prompt; when set they replace the "UP" argument.
   */
  static String cachedCredentials = null;

  /**
   * Set when credentials were missing, rejected or got no reply; on the next call that resumes
   * authentication with an owner present, it triggers the login prompt.
   */
  boolean retryNeeded = false;
  /**
   * 0 means the plain CONNECT has not been answered yet, 1 Basic in progress, 2 NTLM must send its
   * negotiate message, 3 the negotiate was answered but the proxy asked to close, so the next NTLM
   * call sends only the authenticate message.
   */
  static int authState = 0;
  /**
   * 0 for Basic and 1 for NTLM; selects the method that openTunnel resumes with when authState is
   * nonzero.
   */
  static int authType = 0;
  Component owner;
  DataInputStream input;
  DataOutputStream output;
  /**
   * Appended to every request; its trailing blank line ends the request, so any extra header must
   * be placed in front of this text.
   */
  static String proxyHeaders = "Proxy-Connection: Keep-alive\r\nUser-Agent: Acme Enterprise Access 060209 \r\n\r\n";
  /**
   * Set by sendAndReceive when a Proxy-Connection value contains "close"; the authenticate methods
   * consume it and return 2 instead of sending on that connection.
   */
  boolean closeRequested = false;
  /**
   * Whole proxy reply that carried the NTLM challenge, kept so the authenticate message can be
   * built on a later call.
   */
  String ntlmChallenge = "";
  /**
   * Out-parameters shared with HlcCodec and the NTLM builders: element 0 receives the result or
   * its valid length, and callers read it right after each call.
   */
  int[] lengthHolder = new int[1];
  byte[][] bufferHolder = new byte[1][];
  private boolean connectionClosed;

  /**
   * Reflects only the last reply that had a Proxy-Connection header; replies without it leave the
   * value unchanged.
   */
  public boolean isConnectionClosed()
  {
    return connectionClosed;
  }

  /**
   * Reads "UP" as user:password, "CN" and "DN" as computer and domain names with defaults, and
   * puts "HOST" verbatim into the CONNECT line, e.g. "host:443" gives "CONNECT host:443 HTTP/1.0".
   */
  public Integer openTunnel(DataInputStream input, DataOutputStream output, Hashtable args)
    throws HOBException, IOException
  {
    String destHost = null;

    String credentials = (String)args.get("UP");

    String computerName = (String)args.get("CN");
    if ((computerName == null) || (computerName.length() == 0)) {
      computerName = "computer";
      System.out.println("HTTPProxy: Computer name is null, set to 'computer'");
    }
    String domainName = (String)args.get("DN");
    if ((domainName == null) || (domainName.length() == 0)) {
      domainName = "domain";
      System.out.println("HTTPProxy: Domain name is null, set to 'domain'");
    }
    destHost = (String)args.get("HOST");

    String tunnelCommand = "CONNECT " + destHost + " HTTP/1.0\r\n";
    this.input = input;
    this.output = output;

    // A single space avoids null checks later and holds no ':', so it counts as missing
    // credentials.
    if (credentials == null) {
      credentials = " ";
    }

    String lastCredentials = credentials;
    if (cachedCredentials != null) {
      lastCredentials = cachedCredentials;
    }

    this.closeRequested = false;

    if (authState == 0)
    {
      String rspstr = sendAndReceive(tunnelCommand + proxyHeaders);
      if (rspstr == null) {
        throw new HOBException(6005, "HTTP Proxy");
      }
      String status = statusField(rspstr);

      // statusField narrows the check to the status area, e.g. "HTTP/1.0 200 Connection
      // established" yields " 200 Connect", which contains "200 ".
      if (status.indexOf("200 ") != -1)
      {
        return new Integer(0);
      }

      if (status.indexOf("407 ") == -1) {
        System.out.println("HTTP PROXY ERROR: /n" + rspstr);
        throw new HOBException(6005, "HTTP Proxy");
      }

      if (rspstr.indexOf("Proxy-Authenticate: Basic") != -1)
      {
        // With no owner no dialog can be shown, so the scheme and state are stored and the caller
        // decides: 1 if the credentials lack ':', else 2 so it calls again and resumes.
        if (this.owner == null)
        {
          authType = 0;
          authState = 1;
          boolean needCredentials = hasCredentialSeparator(lastCredentials) == false;
          this.closeRequested = false;
          return new Integer(needCredentials ? 1 : 2);
        }

        return authenticateBasic(tunnelCommand, lastCredentials);
      }
      if (rspstr.indexOf("Proxy-Authenticate: NTLM") != -1)
      {
        if (this.owner == null)
        {
          authType = 1;
          authState = 2;
          boolean needCredentials = hasCredentialSeparator(lastCredentials) == false;
          this.closeRequested = false;
          return new Integer(needCredentials ? 1 : 2);
        }

        return authenticateNtlm(rspstr, tunnelCommand, lastCredentials, computerName, domainName);
      }

      System.out.println("HTTP PROXY ERROR: /n" + rspstr);
      throw new HOBException(6004, "HTTP Proxy");
    }
    // Resumed path after a rejection: the prompt result is cached before the proxy has accepted
    // it.
    if ((this.retryNeeded) && (this.owner != null)) {
      lastCredentials = promptCredentials(lastCredentials);
      cachedCredentials = lastCredentials;
    }

    if (authType == 0) {
      return authenticateBasic(tunnelCommand, lastCredentials);
    }
    if (authType == 1) {
      return authenticateNtlm("", tunnelCommand, lastCredentials, computerName, domainName);
    }
    throw new HOBException(6004, "HTTP Proxy");
  }

  /**
   * Sends CONNECT with a Basic header made from the whole "user:password" string encoded by
   * HlcCodec. Returns 2 without sending if the last reply asked to close, 1 on missing
   * credentials, no reply or 407, 0 on 200 after caching the credentials; any other status throws.
   */
  Integer authenticateBasic(String httpCommand, String credentials)
    throws HOBException
  {
    authType = 0;
    authState = 1;

    // Clearing the flag lets the next call send on the new connection.
    if (this.closeRequested) {
      this.closeRequested = false;
      return new Integer(2);
    }
    if (hasCredentialSeparator(credentials) == false) {
      this.retryNeeded = true;
      return new Integer(1);
    }

    this.retryNeeded = false;

    // The bytes come from the default charset, and all of them are encoded.
    byte[] input = credentials.getBytes();
    int inputlen = input.length;
    HlcCodec.encode(input, inputlen, this.bufferHolder, this.lengthHolder);
    String encodedCredentials = new String(this.bufferHolder[0], 0, this.lengthHolder[0]);

    String rspstr = sendAndReceive(httpCommand + "Proxy-Authorization: Basic " + encodedCredentials + "\r\n" + proxyHeaders);

    if (rspstr == null) {
      this.retryNeeded = true;
      return new Integer(1);
    }

    String status = statusField(rspstr);

    if (status.indexOf("200 ") != -1)
    {
      cachedCredentials = credentials;
      return new Integer(0);
    }

    if (status.indexOf("407 ") != -1) {
      this.retryNeeded = true;
      return new Integer(1);
    }

    System.out.println("HTTP PROXY Error: \n" + rspstr);
    throw new HOBException(6005, "HTTP Proxy");
  }

  /**
   * Each byte becomes one char; the newline is kept in the result, and reaching end of stream
   * before a newline throws even if bytes were read.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int ch;
    while ((ch = in.read()) >= 0) {
      sb.append((char)ch);
      if (ch == 10)
        break;
    }
    if (ch < 0) {
      throw new IOException("EOF reached");
    }
    return sb.toString();
  }

  /**
   * Loops because read may return fewer bytes than asked; end of stream before len bytes arrive
   * throws.
   */
  public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
  {
    while (len > 0) {
      int ret = in.read(b, off, len);
      if (ret < 0)
        throw new IOException("incomplete data");
      off += ret;
      len -= ret;
    }
  }

  /**
   * Characters 8 to 20 of a response hold the status code after "HTTP/1.x", e.g. " 407 Proxy A".
   * A shorter response is cut at its end.
   */
  private static String statusField(String response)
  {
    return response.substring(Math.min(8, response.length()), Math.min(20, response.length()));
  }

  /**
   * Chunk data may be followed by CRLF or by a bare LF.
   */
  private static boolean isBlankLine(String str)
  {
    return (str.equals("\r\n")) || (str.equals("\n"));
  }

  /**
   * Credentials count as present only when they contain ':' (code 58); ":" alone passes with an
   * empty user and password.
   */
  private static boolean hasCredentialSeparator(String credentials)
  {
    return credentials.indexOf(58) != -1;
  }

  /**
   * Writes the request as default-charset bytes, reads the header byte by byte until a blank line,
   * end of stream or a read timeout, then discards any body so the stream sits at the next
   * response. Any exception, including a bad Content-Length, gives null.
   */
  String sendAndReceive(String httpCommand)
  {
    try {
      this.output.write(httpCommand.getBytes());

      StringBuffer buf = new StringBuffer();
      boolean check_newLine = false;
      int cr;
      while (true) {
        // The blank-line test runs only right after a '\n' was appended, not on every byte.
        if ((check_newLine) && 
          (endsWithBlankLine(buf.toString()))) {
          break;
        }
        check_newLine = false;
        try
        {
          cr = this.input.read();
          if (cr == -1)
          {
            System.out.println("HTTP PROXY end of stream");
            break;
          }
          char c = (char)cr;
          if (c == '\n') {
            check_newLine = true;
          }
          buf.append(c);
        } catch (InterruptedIOException ioe) {
          System.out.println("HTTP PROXY Timeout");
          break;
        }
      }
      String rspstr = buf.toString();
      // A value containing "close", in any case, sets both flags; any other value clears them; no
      // header leaves them as they were.
      int idx1Connection = rspstr.indexOf("Proxy-Connection:");
      if (idx1Connection != -1) {
        String conn = null;
        int idx2Connection = findLineEnd(rspstr, idx1Connection + "Proxy-Connection:".length());
        conn = rspstr.substring(idx1Connection + "Proxy-Connection:".length(), idx2Connection).trim();
        if (conn.toLowerCase().indexOf("close") != -1) {
          this.closeRequested = true;
          this.connectionClosed = true;
        }
        else {
          this.connectionClosed = (this.closeRequested = false);
        }

      }

      // Only the first, case-sensitive match is used; e.g. "Content-Length: 120" skips 120 body
      // bytes.
      int idx1 = rspstr.indexOf("Content-Length:");
      if (idx1 != -1) {
        int idx2 = findLineEnd(rspstr, idx1 + "Content-Length:".length());
        String size = rspstr.substring(idx1 + "Content-Length:".length(), idx2).trim();
        cr = 0;
        try {
          cr = Integer.valueOf(size, 10).intValue();
        } catch (Exception exc) {
          AppHelper.logError(0, exc, 0, "HTTP PROXY Content Length Exception");
          return null;
        }
        this.input.skipBytes(cr); return rspstr;
      }

      int idxContentLength = rspstr.indexOf("Transfer-Encoding:");

      // Without Content-Length or Transfer-Encoding no body is read.
      if (idxContentLength < 0) {
        return rspstr;
      }
      idxContentLength += "Transfer-Encoding:".length();
      idx1 = rspstr.indexOf(10, idxContentLength);
      if (idx1 < 0) {
        throw new HOBException(6002, "invalid header");
      }
      String transferEncoding = rspstr.substring(idxContentLength, idx1).trim();
      if (!transferEncoding.equalsIgnoreCase("Chunked"))
        return rspstr;
      // Each chunk is a hex size line, that many bytes and a line end, and size 0 ends the body;
      // e.g. "1a" reads 26 bytes through a scratch buffer of at most 4096 bytes and drops them.
      int nbytes;
      do {
        String chunkSizeStr = readLine(this.input).trim();
        // A size line that is not plain hex throws NumberFormatException, which the outer catch
        // turns into null.
        nbytes = Integer.parseInt(chunkSizeStr, 16);
        if (nbytes < 0) throw new HOBException(6002, "invalid chunked packet");
        if (nbytes > 0) {
          byte[] b = new byte[Math.min(nbytes, 4096)];
          int remaining = nbytes;
          while (remaining > 0) {
            int n = Math.min(remaining, b.length);
            readFully(this.input, b, 0, n);
            remaining -= n;
          }
        }
        String line = readLine(this.input);
        if (!isBlankLine(line)) throw new HOBException(6002, "invalid chunked packet");
      }
      while (nbytes != 0);

      return rspstr;
    }
    catch (Exception exc)
    {
      AppHelper.logError(0, exc, 0, "HTTP PROXY sendRecHTTP Exception");
      return null;
    }
  }

  /**
   * Returns the index of the next '\n' at or after pos, moved back onto a preceding '\r', so
   * substring(pos, result) drops the line end; -1 when no '\n' follows.
   */
  private static int findLineEnd(String str, int pos)
  {
    int idx2 = str.indexOf('\n', pos);

    if ((idx2 > 0) && (str.charAt(idx2 - 1) == '\r')) {
      idx2--;
    }

    return idx2;
  }

  private static boolean endsWithBlankLine(String str)
  {
    return (str.endsWith("\r\n\r\n")) || (str.endsWith("\n\n"));
  }

  /**
   * In state 2 sends the negotiate message and stores the reply as the challenge, then parses that
   * challenge, builds the authenticate message and sends it. Return codes match authenticateBasic.
   */
  Integer authenticateNtlm(String interResult, String httpCommand, String credentials, String computerName, String domainName)
    throws HOBException, IOException
  {
    authType = 1;
    System.out.println("HTTPProxy.NTLM_Auth() State:" + authState);
    String rspstr;
    // State 0 here means openTunnel passed the first 407 straight in; a close request from that
    // reply returns 2 so the negotiate goes on a new connection.
    if (authState == 0) {
      authState = 2;
      if (this.closeRequested) {
        this.closeRequested = false;
        return new Integer(2);
      }
    }

    if (!hasCredentialSeparator(credentials)) {
      this.retryNeeded = true;
      return new Integer(1);
    }if (authState == 2) {
      byte[] startSequence = createNtlmNegotiateMessage(computerName, domainName);
      rspstr = httpCommand + "Proxy-Authorization: NTLM " + new String(startSequence, 0, this.lengthHolder[0]) + "\r\n";

      rspstr = sendAndReceive(rspstr + proxyHeaders);
      // State stays 2, so the next call sends the negotiate again.
      if (rspstr == null)
      {
        System.out.println("HTTP PROXY negotiate return null");
        return new Integer(2);
      }
      this.ntlmChallenge = rspstr;
      // The authenticate message must go on the next connection, so state 3 makes that call skip
      // the negotiate.
      if (this.closeRequested) {
        authState = 3;
        this.closeRequested = false;
        return new Integer(2);
      }

    }

    authType = 1;
    String user = null; String pwd = null;
    // Splits at the first ':', so "bob:a:b" gives user "bob" and password "a:b".
    int separator = credentials.indexOf(58);
    if (separator != -1) {
      user = credentials.substring(0, separator);
      pwd = credentials.substring(separator + 1, credentials.length());
    } else {
      this.retryNeeded = true;
      return new Integer(1);
    }

    String header = "Proxy-Authenticate: NTLM";
    int posChallenge = this.ntlmChallenge.indexOf(header);
    int posChallengeEnd = 0;

    if (posChallenge == -1) {
      throw new HOBException(6004, "HTTP Proxy");
    }
    posChallenge += header.length();

    posChallengeEnd = findLineEnd(this.ntlmChallenge, posChallenge);
    String sm2 = null;

    if (posChallengeEnd <= posChallenge) {
      throw new HOBException(6004, "HTTP Proxy no challenge received!");
    }

    // The +1 skips the space after "NTLM"; ISO-8859-1 keeps one byte per char for decoding.
    sm2 = this.ntlmChallenge.substring(posChallenge + 1, posChallengeEnd);
    HlcCodec.decode(sm2.getBytes("8859_1"), sm2.length(), this.bufferHolder, this.lengthHolder);
    byte[] inNstmMsg = this.bufferHolder[0];
    // Reads below are bounded by the valid decoded length, not the buffer size.
    int msgLength = (inNstmMsg == null) ? 0 : Math.min(this.lengthHolder[0], inNstmMsg.length);

    // the challenge must be an NTLM type 2 message
    if (msgLength < 32 || inNstmMsg[8] != 2) {
      throw new HOBException(6004, "HTTP Proxy");
    }
    // Byte 12 is the low byte of the domain length and bytes 16 to 19 hold its offset; e.g. length
    // 12 at offset 56 needs msgLength of at least 68.
    byte bytLenOfDomainName = inNstmMsg[12];
    int idxDomainName = ByteReader.readInt32LE(inNstmMsg, 16, msgLength);
    if (bytLenOfDomainName > 0
        && (idxDomainName < 0 || idxDomainName > msgLength - bytLenOfDomainName)) {
      throw new HOBException(6004, "HTTP Proxy");
    }
    if (bytLenOfDomainName > 0) {
      // The domain from the challenge replaces the "DN" value for the authenticate message.
      domainName = new String(inNstmMsg, idxDomainName, bytLenOfDomainName, "UTF-16LE");
    }
    byte[] sm3 = createNtlmAuthMessage(computerName, user, pwd, domainName, inNstmMsg);
    rspstr = httpCommand + "Proxy-Authorization: NTLM " + new String(sm3, 0, this.lengthHolder[0]) + "\r\n";
    rspstr = sendAndReceive(rspstr + proxyHeaders);
    if (rspstr == null)
    {
      authState = 2;
      System.out.println("HTTP PROXY authentication return null");
      return new Integer(2);
    }
    String status = statusField(rspstr);

    if (status.indexOf("200 ") != -1)
    {
      cachedCredentials = credentials;
      // Reset to 2 so a later tunnel starts NTLM again with a negotiate.
      authState = 2;
      return new Integer(0);
    }

    if (status.indexOf("407 ") != -1)
    {
      this.retryNeeded = true;
      return new Integer(1);
    }

    System.out.println("HTTP PROXY ERROR: /n" + rspstr);
    throw new HOBException(6005, "HTTP Proxy");
  }

  /**
   * Builds a 64-byte header followed by domain, user and host as two bytes per char, then 24-byte
   * LM and NT responses, and returns it encoded by HlcCodec with the length in lengthHolder.
   * Offsets chain: domain "DOM" (6 bytes), user "bob" (6) and host "PC" (4) put the user at 70,
   * host at 76, LM at 80, NT at 104, total 128.
   */
  public byte[] createNtlmAuthMessage(String pLocalHost, String pUserName, String pPwd, String pDomain, byte[] nonce) throws IOException
  {
    byte[] lmResp = new byte[24];
    byte[] ntResp = new byte[24];

    // lmResp and ntResp are filled in place from the password and the whole challenge message.
    computeNtlmResponse(pPwd, nonce, lmResp, ntResp);

    // Domain and host are upper-cased; the user name is sent as given.
    pDomain = pDomain.toUpperCase();
    pLocalHost = pLocalHost.toUpperCase();

    short lengthDomInByte = (short)(2 * pDomain.length());
    short lengthHostInByte = (short)(2 * pLocalHost.length());
    short lengthUserInByte = (short)(2 * pUserName.length());
    short lengthLmResponse = 24;
    short lengthNtResponse = 24;

    int offsetDomInByte = 64;
    short offsetUserInByte = (short)(offsetDomInByte + lengthDomInByte);
    short offsetHostInByte = (short)(offsetUserInByte + lengthUserInByte);
    short offsetLmResponse = (short)(offsetHostInByte + lengthHostInByte);
    short offsetNtResponse = (short)(offsetLmResponse + lengthLmResponse);
    short countMsgLength = (short)(offsetNtResponse + lengthNtResponse);

    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    DataOutputStream dos = new DataOutputStream(baos);

    // DataOutputStream writes big-endian, so each writeShort(swapBytes(x)) puts x on the wire
    // little-endian.
    dos.writeBytes("NTLMSSP\000");
    dos.writeShort(768);
    dos.writeShort(0);

    dos.writeShort(swapBytes(lengthLmResponse));
    dos.writeShort(swapBytes(lengthLmResponse));
    dos.writeShort(swapBytes(offsetLmResponse));
    dos.writeShort(0);

    dos.writeShort(swapBytes(lengthNtResponse));
    dos.writeShort(swapBytes(lengthNtResponse));
    dos.writeShort(swapBytes(offsetNtResponse));
    dos.writeShort(0);

    dos.writeShort(swapBytes(lengthDomInByte));
    dos.writeShort(swapBytes(lengthDomInByte));
    dos.writeShort(swapBytes((short)offsetDomInByte));
    dos.writeShort(0);

    dos.writeShort(swapBytes(lengthUserInByte));
    dos.writeShort(swapBytes(lengthUserInByte));
    dos.writeShort(swapBytes(offsetUserInByte));
    dos.writeShort(0);

    dos.writeShort(swapBytes(lengthHostInByte));
    dos.writeShort(swapBytes(lengthHostInByte));
    dos.writeShort(swapBytes(offsetHostInByte));
    dos.writeShort(0);

    // The int and the length short complete bytes 52 to 57; the three zero shorts pad the header
    // to 64.
    dos.writeInt(0);
    dos.writeShort(swapBytes(countMsgLength));

    dos.writeShort(0);
    dos.writeShort(0);
    dos.writeShort(0);

    for (int j = 0; j < pDomain.length(); j++) {
      dos.writeShort(swapBytes((short)pDomain.charAt(j)));
    }

    for (int j = 0; j < pUserName.length(); j++) {
      dos.writeShort(swapBytes((short)pUserName.charAt(j)));
    }

    for (int j = 0; j < pLocalHost.length(); j++) {
      dos.writeShort(swapBytes((short)pLocalHost.charAt(j)));
    }

    dos.write(lmResp);
    dos.write(ntResp);
    dos.flush();

    byte[][] encodeBytes = new byte[1][];
    HlcCodec.encode(baos.toByteArray(), baos.size(), encodeBytes, this.lengthHolder);

    return encodeBytes[0];
  }

  /**
   * Builds a 32-byte header followed by host then domain as upper-cased default-charset bytes, and
   * returns it encoded by HlcCodec with the length in lengthHolder. With host "PC" and domain
   * "DOM" the host sits at 32 and the domain at 34; a null domain sends no names and other flags.
   */
  public byte[] createNtlmNegotiateMessage(String pLocalHost, String pDomain)
    throws IOException
  {
    short lengthHostInByte = 0;
    short lengthDomInByte = 0;
    int offsetHostInByte = 0;
    short offsetDomInByte = 0;
    short negotiateFlags;

    if (pDomain != null) {
      pDomain = pDomain.toUpperCase();
      pLocalHost = pLocalHost.toUpperCase();
      lengthDomInByte = (short)pDomain.length();
      lengthHostInByte = (short)pLocalHost.length();
      offsetHostInByte = 32;
      offsetDomInByte = (short)(offsetHostInByte + lengthHostInByte);
      negotiateFlags = -19965;
    }
    else {
      negotiateFlags = -31997;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    DataOutputStream dos = new DataOutputStream(baos);

    dos.writeBytes("NTLMSSP\000");

    dos.writeShort(256);
    dos.writeShort(0);
    dos.writeShort(swapBytes(negotiateFlags));
    dos.writeShort(0);
    dos.writeShort(swapBytes(lengthDomInByte));
    dos.writeShort(swapBytes(lengthDomInByte));
    dos.writeShort(swapBytes(offsetDomInByte));
    dos.writeShort(0);
    dos.writeShort(swapBytes(lengthHostInByte));
    dos.writeShort(swapBytes(lengthHostInByte));
    dos.writeShort(swapBytes((short)offsetHostInByte));
    dos.writeShort(0);

    if (lengthHostInByte > 0) {
      dos.write(pLocalHost.getBytes());
    }
    if (lengthDomInByte > 0) {
      dos.write(pDomain.getBytes());
    }
    dos.flush();

    byte[][] encodeBytes = new byte[1][];
    HlcCodec.encode(baos.toByteArray(), baos.size(), encodeBytes, this.lengthHolder);

    return encodeBytes[0];
  }

  /**
   * Asks AppHelper.createInstance for hob.comm.ComputeNTLM with a (String, byte[], byte[], byte[])
   * constructor, passing the password, challenge and both output arrays; a failure is only logged
   * and the arrays are left as they were.
   */
  public void computeNtlmResponse(String pPwd, byte[] nonce, byte[] lmResp, byte[] ntResp)
  {
    try {
      // The Class objects are looked up once and kept in the static fields below.
      AppHelper.createInstance("hob.comm.ComputeNTLM", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass, byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass, byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass }, new Object[] { pPwd, nonce, lmResp, ntResp });
    }
    catch (Exception exc) {
      AppHelper.logError(0, exc, 0, "Cannot load hob.comm.ComputeNTLM");
    }
  }

  /**
   * Pre-fills user and password from the current "user:password", sets the title in fields[2], and
   * reads fields back after the dialog; a null user counts as cancel and throws.
   */
  private String promptCredentials(String userNameAndPassword)
  {
    try {
      String[] fields = new String[3];

      if (userNameAndPassword != null) {
        int nPos = userNameAndPassword.indexOf(":");
        if (nPos != -1) {
          fields[0] = userNameAndPassword.substring(0, nPos);
          fields[1] = userNameAndPassword.substring(nPos + 1);
        }
      }

      fields[2] = "Acme - HTTPS-Proxy Tunneling";

      new LoginDialog(WindowUtils.frameOf(this.owner), fields);
      if (fields[0] == null) {
        throw new Exception("HTTP Tunneling: Canceled");
      }

      return fields[0] + ':' + fields[1];
    } catch (Throwable thrown) {
      // The cancel exception and any other throwable leave unchecked, though neither this method
      // nor openTunnel declares them.
      throw sneakyThrow(thrown);
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

  // converts a 16-bit value to little-endian byte order
  protected static short swapBytes(short word)
  {
    // e.g. 24 (0x0018) becomes 0x1800, which writeShort emits as bytes 0x18, 0x00.
    return (short)(0xFF00 & word << 8 | 0xFF & word >>> 8);
  }

  /**
   * A missing class becomes NoClassDefFoundError, an Error that the catch (Exception) in
   * computeNtlmResponse does not catch.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static Class stringClass = null; static Class byteArrayClass = null;
}
