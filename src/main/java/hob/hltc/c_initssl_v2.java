package hob.hltc;

import app.io.ActionCallback;
import hob.rdpsound.RdpSettings2;
import hob.rdpsound.SslProvider;
import hob.ui.BaseComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS provider that SslProvider.create loads by name: TLS over an open socket through the
 * JDK's JSSE. Server certificates are checked only when SERVERCERTIFICATES is set; then the
 * certificates in SSLDIR/SSLFILE are trusted besides the JDK's own.
 */
public class c_initssl_v2 extends SslProvider {

  private SSLSocketFactory factory;

  public void configure(String protocol, RdpSettings2 settings, boolean client) {
    try {
      TrustManager[] trust;
      if (settings.isYesOption("SERVERCERTIFICATES")) {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store; a KeyStore takes no entries before it is
        // loaded.
        ks.load(null, null);
        String file = settings.get("SSLFILE");
        if (file != null && file.length() > 0) {
          File f = new File(settings.getOrDefault("SSLDIR", ""), file);
          InputStream in = new FileInputStream(f);
          try {
            int i = 0;
            // The file may hold several certificates, and each gets its own alias c0, c1, and so
            // on.
            for (Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator(); it.hasNext(); )
              ks.setCertificateEntry("c" + i++, (Certificate) it.next());
          } finally {
            in.close();
          }
        }
        // Giving a store of its own replaces the JDK's default trust. Copying the default issuers
        // in keeps their certificates accepted next to those from SSLFILE.
        TrustManagerFactory def = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        def.init((KeyStore) null);
        int j = 0;
        for (TrustManager tm : def.getTrustManagers())
          if (tm instanceof X509TrustManager)
            for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers())
              ks.setCertificateEntry("d" + j++, c);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // An empty store is passed as null, so the factory falls back to the JDK's default trust.
        tmf.init(ks.size() > 0 ? ks : null);
        trust = tmf.getTrustManagers();
      } else {
        // Without SERVERCERTIFICATES, every chain is accepted and no certificate is checked.
        trust = new TrustManager[] { new X509TrustManager() {
          public void checkClientTrusted(X509Certificate[] chain, String authType) {}
          public void checkServerTrusted(X509Certificate[] chain, String authType) {}
          public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      // There are no key managers, so this side presents no certificate of its own. A null
      // SecureRandom takes the default.
      ctx.init(null, trust, null);
      factory = ctx.getSocketFactory();
    } catch (Exception e) {
      throw new IllegalStateException("TLS setup failed: " + e);
    }
  }

  /**
   * Runs the handshake over socket (a new connection to hostname:port when socket is null) and
   * returns the TLS socket, or null when the handshake fails.
   */
  public Socket connect(String hostname, int port, Socket socket, String[] protocols,
  RdpSettings2 settings, BaseComponent client, ActionCallback action, boolean client_mode) {
    try {
      // Setup happens on the first connect when configure has not been called before.
      if (factory == null)
        configure(null, settings, client_mode);
      SSLSocket ssl;
      if (socket != null)
        ssl = (SSLSocket) factory.createSocket(socket,
          hostname != null ? hostname : socket.getInetAddress().getHostAddress(),
          port != 0 ? port : socket.getPort(), true);
      else
        ssl = (SSLSocket) factory.createSocket(hostname, port);
      // This must be set before startHandshake, because the mode cannot change once the handshake
      // has begun.
      ssl.setUseClientMode(client_mode);
      ssl.startHandshake();
      return ssl;
    } catch (Exception e) {
      // Failure is reported and null is returned, so callers must check for null.
      settings.reportErrorWithCause("TLS handshake failed", e);
      return null;
    }
  }

  public String[] getSupportedProtocols() {
    try {
      return SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
    } catch (Exception e) {
      return new String[] { "TLS" };
    }
  }

  /**
   * The server's public key as CredSSP binds it: the contents of the subjectPublicKey bit string
   * of the certificate's key info.
   */
  public byte[] getPeerCertificate(Socket ssl) {
    try {
      // Index 0 is the server's own certificate; the rest is its chain.
      Certificate cert = ((SSLSocket) ssl).getSession().getPeerCertificates()[0];
      byte[] spki = cert.getPublicKey().getEncoded();
      int[] pos = { 0 };
      // SubjectPublicKeyInfo is a SEQUENCE of AlgorithmIdentifier and BIT STRING. The outer header
      // is entered and the algorithm is skipped whole.
      readHeader(spki, pos);            // SubjectPublicKeyInfo
      pos[0] += readHeader(spki, pos);  // skip AlgorithmIdentifier
      int len = readHeader(spki, pos);  // BIT STRING
      // The first content byte of the BIT STRING counts unused bits and is dropped: a 271-byte BIT
      // STRING yields 270 key bytes.
      byte[] key = new byte[len - 1];   // first byte: unused bits
      System.arraycopy(spki, pos[0] + 1, key, 0, len - 1);
      return key;
    } catch (Exception e) {
      return null;
    }
  }

  // reads a DER tag and length at pos[0], leaves pos[0] at the contents and returns their length
  private static int readHeader(byte[] der, int[] pos) {
    int p = pos[0] + 1;
    int len = der[p++] & 0xFF;
    // In the long form the low seven bits give the number of length bytes; 0x82 0x01 0x0E means
    // 270.
    if (len >= 0x80) {
      int n = len & 0x7F;
      len = 0;
      while (n-- > 0)
        len = (len << 8) | (der[p++] & 0xFF);
    }
    pos[0] = p;
    return len;
  }
}
