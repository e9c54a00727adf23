/*
 * Abstract SSL layer for the session. create() loads the implementation class by package and class
 * name and instantiates it, wrapping any failure except ThreadDeath in a PrintException with code
 * 1. handshake() splits the account into user and domain, then runs CredSSP authentication with an
 * NTLM context and the peer's certificate over the given streams.
 */
package hob.rdpsound;

import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.IoUtil;

import crypto.sec.NtlmContext;

import hob.rdp.CredSspAuth;
import hob.ui.BaseComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class SslProvider {
  static SslProvider create()
    throws PrintException {
    try {
      final Class sslClass = CoreUtils.loadClassInPackage(
        "hob.hltc", "c_initssl_v2");
      return (SslProvider) sslClass.newInstance();
    } catch (Throwable exc) {
      CoreUtils.rethrowIfThreadDeath(exc);
      throw new PrintException(1,
        "No SSL found", exc);
    }
  }

  public abstract void configure(String protocol,
  RdpSettings2 settings, boolean client);

  public abstract Socket connect(String hostname,
  int port, Socket socket, String[] protocols,
  RdpSettings2 settings, BaseComponent client,
  ActionCallback action, boolean client_mode);

  public abstract String[] getSupportedProtocols();

  public abstract byte[]
  getPeerCertificate(Socket ssl);

  public boolean handshake(Socket ssl,
  InputStream in, OutputStream out,
  RdpSettings2 settings,
  String userAccount, String password,
  String domainArg, String workstation)
    throws IOException {
    // Preset to the full account and domainArg, so these stay the user and domain if
    // splitOnBackslash leaves the array unchanged.
    final String[] tokens =
      new String[] { userAccount, domainArg };
    IoUtil.splitOnBackslash(userAccount, tokens);
		final String user = tokens[0];
		final String domain = tokens[1];
    // The peer certificate from the established SSL socket is passed into CredSSP, tying the
    // authentication to that connection.
    final byte[] peerCert = getPeerCertificate(ssl);
		final CredSspAuth auth = new CredSspAuth(in, out,
				user, password, domain, peerCert,
				new NtlmContext(user, password, domain,
					workstation, -1, null),
				settings.getTraceLogger(),
				9,
				10);
		// Returns the result of the authentication response; I/O failures propagate as
		// IOException.
		return auth.receiveAuthResponse();
  }
}
