/*
 * Performs a one-shot encrypted download over a URL. open reads the RSA key parts, cipher suites,
 * compression list and server random from Settings, then builds a "hobsecreqQ" request carrying
 * fresh random key material and a digest. It RSA-encrypts everything from the digest slot onward
 * and sends the request hex-encoded in the hobdata query parameter through fetchReply. The
 * "hobsecreqR" reply is parsed and decrypted with keys that deriveKeys builds from the client
 * random and the server random, then checked against its embedded digest and lengths,
 * decompressed, and returned as a stream.
 */
package crypto.sec;

import app.crypto.BigNumOps;
import app.crypto.BlockCipher;
import app.crypto.Pkcs1Cipher;
import app.crypto.Rc4;
import app.crypto.Segment;
import app.crypto.SegmentPair;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoOutput;
import app.io.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class SecureFetch {
  // six-byte label prefixed to the key derivation digests (placeholder value, must match the server)
  private static final byte[] magic = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  /**
   * Compression names the client can send; open intersects them with the configured "cm" list, and
   * the reply's choice must match one of the branches in the decompress step.
   */
  private static final String[] compressions = {"gzip", "zlib", "raw"};
  /**
   * Each suite here has its own branch both in key setup and in payload decryption, so adding a
   * name needs both branches.
   */
  private static final String[] cipherSuites = {"AES-256", "AES-128", "RC4-256", "RC4-128"};
  
  /**
   * Caching is turned off. A non-200 status on HTTP connections, or any other content type, raises
   * IOException. Otherwise the whole body is read and the stream closed.
   */
  private static byte[] fetchReply(String url) throws IOException {
    URLConnection u = new java.net.URL(url).openConnection();
    u.setUseCaches(false);
    String contentType = u.getHeaderField("content-type");
    if (u instanceof java.net.HttpURLConnection) {
      int code = ((java.net.HttpURLConnection)u).getResponseCode();
      if (code != 200)
        throw new java.io.IOException("request failed (HTTP-" + code + ")");
    }
    if (!"application/x-hob-secrequest".equals(contentType))
      throw new java.io.IOException("wrong content type '" + contentType + "'");
    return IoUtil.readAndClose(u.getInputStream());
  }

  // mixes four salted digests of the key material, the key itself and the server random into targetBuf
  private static void deriveKeys(byte[] keyS, byte[] keyC, byte[] targetBuf) {
    // keyS is the client random and keyC the server nonce when called from open. The target is
    // filled by XOR, so its prior contents (zeros when freshly allocated) take part in the result.
    int n = keyS.length;
    int m = keyC.length;
    int s = targetBuf.length;

    byte[] invKeyS = new byte[n];
    CoreUtils.invertBytes(keyS, 0, invKeyS, 0, n);
    byte[] invKeyC = new byte[m];
    CoreUtils.invertBytes(keyC, 0, invKeyC, 0, m);

    // The four digests differ by the three-byte window of magic (starting at offsets 0 to 3), the
    // order of the two keys, and which key is replaced by its invertBytes copy.
    ProtocolBuffer dig1 = IoUtil.createDigest(1);
    dig1.reset();
    dig1.append(magic, 0, 3);
    dig1.append(invKeyS, 0, n);
    dig1.append(keyC, 0, m);
    byte[] k1 = dig1.toBytes();
    int e1 = k1.length;

    ProtocolBuffer dig2 = IoUtil.createDigest(2);
    dig2.reset();
    dig2.append(magic, 1, 3);
    dig2.append(keyC, 0, m);
    dig2.append(keyS, 0, n);
    byte[] k2 = dig2.toBytes();
    int e2 = k2.length;

    dig1.reset();
    dig1.append(magic, 2, 3);
    dig1.append(keyC, 0, m);
    dig1.append(keyS, 0, n);
    byte[] k3 = dig1.toBytes();
    int e3 = k3.length;

    dig2.reset();
    dig2.append(magic, 3, 3);
    dig2.append(keyS, 0, n);
    dig2.append(invKeyC, 0, m);
    byte[] k4 = dig2.toBytes();
    int e4 = k4.length;

    // Each digest is clipped to the target length. k1 and k2 cover the front and k3 and k4 the
    // back, using their last bytes. For example, with a 20-byte digest and a 16-byte target,
    // k3[4..19] lands on target[0..15]; with a 32-byte target, the front 20 bytes get k1 and k2
    // and bytes 12..31 get k3 and k4.
    int chunk1 = Math.min(s, e1);
    int chunk3 = Math.min(s, e2);
    int chunk5 = Math.min(s, e3);
    int chunk2 = Math.min(s, e4);
    CoreUtils.xorBytes(targetBuf, 0, k1, 0, chunk1, targetBuf, 0);
    CoreUtils.xorBytes(targetBuf, 0, k2, 0, chunk3, targetBuf, 0);
    CoreUtils.xorBytes(targetBuf, s - chunk5, k3, e3 - chunk5, chunk5, targetBuf, s - chunk5);
    CoreUtils.xorBytes(targetBuf, s - chunk2, k4, e4 - chunk2, chunk2, targetBuf, s - chunk2);

    int chunk4 = Math.min(s, n);
    CoreUtils.xorBytes(targetBuf, 0, keyS, 0, chunk4, targetBuf, 0);
    int chunk6 = Math.min(s, m);
    // Reversing changes only the local copy, whose last chunk6 bytes are XORed onto the tail of
    // the target.
    CoreUtils.reverseBytes(invKeyC, 0, m);
    CoreUtils.xorBytes(targetBuf, s - chunk6, invKeyC, m - chunk6, chunk6, targetBuf, s - chunk6);
  }

  // sends an RSA-encrypted session key request and returns the decrypted, verified and decompressed reply
  public static InputStream open(URL url, Settings cliCfg) throws java.io.IOException {
    IoUtil.mixEntropy("", SecureFetch.class.hashCode());
    byte[] RSA_L2W;
    byte[] RSA_L256W;
    byte[] nonce;
    String[] algoList1;
    String[] algoList2;
    String cipherName;
    int ecCount;

    {
      String secReq;
      // Settings "mod", "exp", "cs" and "rand" are all required, and a missing one raises
      // IllegalArgumentException before any network traffic.
      secReq = cliCfg.get("mod");
      if (secReq == null)
        throw new IllegalArgumentException("no RSA modulus specified");
      RSA_L2W = CoreUtils.decodeHexPrefixed(secReq);
      secReq = cliCfg.get("exp");
      if (secReq == null)
        throw new IllegalArgumentException("no RSA exponent specified");
      RSA_L256W = CoreUtils.decodeHexPrefixed(secReq);
      String suiteList = cliCfg.get("cs");
      if (suiteList == null)
        throw new IllegalArgumentException("no cipher suites specified");
      secReq = cliCfg.get("rand");
      if (secReq == null)
        throw new IllegalArgumentException("no random specified");
      nonce = CoreUtils.decodeHexPrefixed(secReq);
      // (char)58 is ':', so the suite and compression lists are colon-separated.
      algoList1 = CoreUtils.split(suiteList, (char)58);
      CoreUtils.trimAll(algoList1);
      // With a limit of 1, only the first shared suite is kept, written back into algoList1[0];
      // zero shared suites is rejected.
      if (CoreUtils.intersectLimited(cipherSuites, algoList1, algoList1, 1) == 0)
        throw new IllegalArgumentException("no cipher suite supported");
      cipherName = algoList1[0];
      secReq = cliCfg.getOrDefault("cm", "gzip:zlib:raw");
      algoList1 = CoreUtils.split(secReq, (char)58);
      CoreUtils.trimAll(algoList1);
      algoList2 = new String[compressions.length];
      // algoList2 is sized to the compression table, which bounds ecCount; ecCount may be zero if
      // nothing in "cm" is known.
      ecCount = CoreUtils.intersect(compressions, algoList1, algoList2);
    }

    // create RSA key components
    Segment S1;
    Segment S2;
    {
      S1 = new Segment();
      // A nonzero return from setFromBytes is an error code. S1 (modulus) and S2 (exponent) are
      // paired later for Pkcs1Cipher.
      int t = BigNumOps.setFromBytes(S1, RSA_L2W, 0, RSA_L2W.length);
      if (t != 0)
        throw new IllegalArgumentException("failed to deserialize L2W - errno " + t);
      S2 = new Segment();
      t = BigNumOps.setFromBytes(S2, RSA_L256W, 0, RSA_L256W.length);
      if (t != 0)
        throw new IllegalArgumentException("failed to deserialize L2W - errno " + t);
    }

    ProtoOutput sessionBuf = new ProtoOutput(544);
    byte[] serv2cliData;
    int payloadOffs;
    int payloadLen2;

    // generate request buffer
    {
      sessionBuf.setStart(0);
      // Plaintext header: ASCII tag, little-endian version 0x100, varint count of compression
      // names, each name, then the cipher and hash names.
      sessionBuf.writeAsciiAll("hobsecreqQ");
      sessionBuf.writeInt16LE(0x100);
      sessionBuf.writeVarint32Direct(ecCount);
      for (int i = 0; i < ecCount; i++)
        sessionBuf.writeLengthPrefixedUtf8(algoList2[i]);
      sessionBuf.writeLengthPrefixedUtf8(cipherName);
      sessionBuf.writeLengthPrefixedUtf8("SHA-1");

      // reserve room for the SHA-1 digest of the request
      int offsS2W = sessionBuf.getPosition();
      sessionBuf.advance(20);
      // offsS256W marks where the random key material starts, right after the digest slot.
      int offsS256W = sessionBuf.getPosition();

      byte[] cliKeyBuf = null;
      byte[] cliInitVectBuf = null;
      int[] cipherParams = new int[3];
      // RC4 suites send one random key of the key's length. AES suites also send a 16-byte random
      // used to derive the IV.
      if (cipherName.equals("RC4-128")) {
        byte[] tmp1 = new byte[16];
        IoUtil.fillRandom(tmp1, 0, tmp1.length);
        sessionBuf.writeBytes(tmp1);
        cliKeyBuf = new byte[16];
        deriveKeys(tmp1, nonce, cliKeyBuf);
      }
      else if (cipherName.equals("RC4-256")) {
        byte[] tmp1 = new byte[32];
        IoUtil.fillRandom(tmp1, 0, tmp1.length);
        sessionBuf.writeBytes(tmp1);
        cliKeyBuf = new byte[32];
        deriveKeys(tmp1, nonce, cliKeyBuf);
      }
      else if (cipherName.equals("AES-128")) {
        int t = BlockCipher.initTables();
        if (t != 0)
          throw new Error("AES init failed - errno " + t);
        byte[] tmp1 = new byte[16];
        IoUtil.fillRandom(tmp1, 0, tmp1.length);
        byte[] tmp2 = new byte[16];
        IoUtil.fillRandom(tmp2, 0, tmp2.length);
        sessionBuf.writeBytes(tmp1);
        sessionBuf.writeBytes(tmp2);
        cliKeyBuf = new byte[16];
        deriveKeys(tmp1, nonce, cliKeyBuf);
        cliInitVectBuf = new byte[16];
        // The nonce is inverted in place, so the IV derivation gets a different second input than
        // the key. The key must be derived first, or both would use the altered nonce.
        CoreUtils.invertBytes(nonce, 0, nonce, 0, nonce.length);
        deriveKeys(tmp2, nonce, cliInitVectBuf);
        // cipherParams[0] sizes the round-key array, [1] is the key length in 32-bit words passed
        // to key preparation, and [2] is the AES round count passed to block processing.
        cipherParams[0] = 176;
        cipherParams[1] = 4;
        cipherParams[2] = 10;
      }
      else if (cipherName.equals("AES-256")) {
        int t = BlockCipher.initTables();
        if (t != 0)
          throw new Error("AES init failed - errno " + t);
        byte[] tmp1 = new byte[32];
        IoUtil.fillRandom(tmp1, 0, tmp1.length);
        byte[] tmp2 = new byte[16];
        IoUtil.fillRandom(tmp2, 0, tmp2.length);
        sessionBuf.writeBytes(tmp1);
        sessionBuf.writeBytes(tmp2);
        cliKeyBuf = new byte[32];
        deriveKeys(tmp1, nonce, cliKeyBuf);
        cliInitVectBuf = new byte[16];
        CoreUtils.invertBytes(nonce, 0, nonce, 0, nonce.length);
        deriveKeys(tmp2, nonce, cliInitVectBuf);
        cipherParams[0] = 240;
        cipherParams[1] = 8;
        cipherParams[2] = 14;
      }
      else {
        throw new IllegalStateException("bad cipher state");
      }
      sessionBuf.markLimit();

      ProtocolBuffer hasher = IoUtil.createDigest(2);
      hasher.reset();
      int tmp1 = sessionBuf.getStart();
      // The digest covers the header before the slot and the key material after it, but not the
      // slot itself, and appendPrefix then stores it in the slot.
      hasher.append(sessionBuf.getBuffer(), tmp1, offsS2W - tmp1);
      hasher.append(sessionBuf.getBuffer(), offsS256W, sessionBuf.getLimit() - offsS256W);
      // write the digest into the reserved slot
      hasher.appendPrefix(sessionBuf.getBuffer(), offsS2W);
      // Everything from the slot to the limit is encrypted: digest plus randoms. That is
      // 20+16+16=52 bytes for AES-128, 36 for RC4-128, 52 for RC4-256 and 68 for AES-256.
      int tmp2 = sessionBuf.getLimit() - offsS2W;
      byte[] encBuf = new byte[tmp2 * 8];
      SegmentPair crytPair = new SegmentPair();
      crytPair.first = S1;
      crytPair.second = S2;
      int[] encValueDataOffs = new int[1];
      // encValueDataOffs passes in the buffer capacity; after the call it holds the ciphertext
      // length used below.
      encValueDataOffs[0] = encBuf.length;
      int t = Pkcs1Cipher.crypt(sessionBuf.getBuffer(), offsS2W, tmp2, encBuf, 0, encValueDataOffs, crytPair, 1);
      if (t != 0)
        throw new Error("RSA encrypt failed - errno " + t);
      // The slot and key material are overwritten in place with a varint length and the
      // ciphertext, leaving the header plaintext.
      sessionBuf.setPosition(offsS2W);
      sessionBuf.writeVarint32Direct(encValueDataOffs[0]);
      sessionBuf.writeBytesRange(encBuf, 0, encValueDataOffs[0]);

      sessionBuf.markLimit();
      String sflat = url.toString();
      // The separator is '?' unless the URL already has a query, in which case it is '&'.
      sflat += IoUtil.getInstance().getQuery(url) == null ? "?" : "&";
      sflat += "hobdata=0x" + CoreUtils.toHexStringRange(sessionBuf.getBuffer(), sessionBuf.getStart(), sessionBuf.size());
      byte[] secResp = fetchReply(sflat);
      
      // handle HS response
      ByteReader reader = new ByteReader(secResp, 0, secResp.length);
      // Reply layout: tag, version, chosen compression, cipher, hash name, varint final data
      // length, varint digested-data length, then a varint payload length and the encrypted
      // payload.
      String proto = reader.readLatin1Chars(10);
      if (!proto.equals("hobsecreqR"))
        throw new java.io.IOException("invalid reply");
      if (reader.readUint16LEAt() != 0x100)
        throw new java.io.IOException("unsupported version");
      String replyEC = reader.readPrefixedUtf8();
      String replyCipher = reader.readPrefixedUtf8();
      if (!replyCipher.equals(cipherName))
        throw new java.io.IOException("wrong cipher");
      String replySigAlg = reader.readPrefixedUtf8();
      if (!replySigAlg.equals("SHA-1"))
        throw new java.io.IOException("wrong hash algorithm");
      int cliIncomingLen = reader.readVarInt();
      int payloadLen1 = reader.readVarInt();
      // digestOffset is taken before the payload length varint, so that varint lies outside the
      // hashed header.
      int digestOffset = reader.position();
      payloadLen2 = reader.readVarInt();
      payloadOffs = reader.position();
      int digestPayloadEndOffs = payloadOffs + payloadLen2;
      // finish reading
      reader.seekTo(digestPayloadEndOffs);

      // decrypt payload
      {
        if (replyCipher.equals("RC4-128") || replyCipher.equals("RC4-256")) {
          // The RC4 payload is decrypted in place with a fresh state keyed from the derived client
          // key.
          byte[] rc4State = new byte[cipherName.equals("RC4-128") ? 258 : 258];
          Rc4.setupKey(rc4State, cliKeyBuf, 0, cliKeyBuf.length);
          Rc4.process(secResp, payloadOffs, payloadLen2, secResp, payloadOffs, rc4State);
        }
        else if (replyCipher.equals("AES-128") || replyCipher.equals("AES-256")) {
          int[] roundKeys = new int[cipherParams[0]];
          int ret = BlockCipher.prepareDecryptKey(cliKeyBuf, 0, cipherParams[1], roundKeys);
          if (ret != 0)
            throw new Error("AES key gen failed - errno " + ret);
          // Only whole 16-byte blocks are decrypted in place. The last payload byte, read
          // unsigned, gives the padding to drop; for example, 0x05 shortens payloadLen2 by 5.
          BlockCipher.processBlocks(secResp, payloadOffs, secResp, payloadOffs, roundKeys, payloadLen2 / 16, cliInitVectBuf, 0, cipherParams[2], 1);
          payloadLen2 -= 0xFF & secResp[digestPayloadEndOffs - 1];
        }
        else {
          throw new IllegalStateException("bad cipher state");
        }
      }

      // verify hash of decrypted payload
      {
        // hash the reply header and the data that follows the digest
        hasher.reset();
        // The decrypted payload starts with a 20-byte digest. The header and payloadLen1 bytes
        // after the digest are hashed and compared with it, then the remaining length must equal
        // payloadLen1. For example, payloadLen2 of 120 requires payloadLen1 of 100.
        hasher.append(secResp, 0, digestOffset);
        int digestSpanLen = payloadLen2 - 20;
        hasher.append(secResp, payloadOffs + 20, payloadLen1);
        if (CoreUtils.mismatchIndex(hasher.toBytes(), 0, secResp, payloadOffs, 20) != -1)
          throw new java.io.IOException("invalid hash");
        if (digestSpanLen != payloadLen1)
          throw new java.io.IOException("invalid data");
        payloadOffs += 20;
        payloadLen2 -= 20;
      }

      // decompress payload
      if (replyEC.equals("raw")) {
        // With "raw", the stream reads straight from the reply buffer, using the offset and length
        // left after the digest.
        serv2cliData = secResp;
      }
      else if (replyEC.equals("gzip")) {
        InputStream s2 = new ByteArrayInputStream(secResp, payloadOffs, payloadLen2);
        s2 = new GZIPInputStream(s2);
        byte[] inflated = IoUtil.readAndClose(s2);
        payloadOffs = 0;
        payloadLen2 = inflated.length;
        serv2cliData = inflated;
      }
      else if (replyEC.equals("zlib")) {
        InputStream s2 = new ByteArrayInputStream(secResp, payloadOffs, payloadLen2);
        // Inflater(true) expects deflate data without the zlib header and checksum.
        s2 = new InflaterInputStream(s2, new Inflater(true));
        byte[] inflated = IoUtil.readAndClose(s2);
        payloadOffs = 0;
        payloadLen2 = inflated.length;
        serv2cliData = inflated;
      }
      else {
        throw new IllegalStateException("unsupported compression");
      }

      // verify payload data length
      if (payloadLen2 != cliIncomingLen)
        throw new java.io.IOException("invalid data");
    }

    // The stream exposes only the payload window, not the whole backing array.
    return new ByteArrayInputStream(serv2cliData, payloadOffs, payloadLen2);
  }
}
