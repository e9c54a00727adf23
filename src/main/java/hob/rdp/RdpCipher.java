package hob.rdp;

import app.crypto.Rc4;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoOutput;
import crypto.sec.ProtocolBuffer;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class to handle many of the details of RDP's encryption scheme. Does not handle reading from
 * the stream. Just does the mechanics of encrypting and checksumming. Also does a periodic
 * re-keying to ensure a new key is used every 4096 packets.
 */
class RdpCipher {
  /** Inner pad of the MAC: 40 bytes of 0x36. */
  static final byte[] IPAD = {
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54,
    54, 54, 54, 54, 54, 54, 54, 54, 54, 54
  };

  /** Outer pad of the MAC: 48 bytes of 0x5C. */
  static final byte[] OPAD = {
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92,
    92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92, 92
  };

  private final int keyFlags;

  /**
   * 1 => 40 bit encryption, 2 => 128 bit encryption, 4 and 8 => 56 bit encryption
   */
  private final int securityLevel;

  /** The current RC4 key; replaced in place on every rekey. */
  private final byte[] initialKey;

  /** The original key, used in deriving the updated keys. */
  private final byte[] updateKey;

  private final ProtocolBuffer updateCipher;
  private final Object updateState;
  private final ProtocolBuffer encryptCipher;
  private final Object encryptState;
  private final byte[] rc4Table;
  private final byte[] macOutput;
  private final byte[] macCounter;
  private final byte[] keyBlock;
  private final byte[] keyOutput;

  /**
   * Counts packets since the last rekey; at 4097 the key is rederived and the count restarts at 1,
   * so each key covers 4096 packets.
   */
  private int packetCount;
  /**
   * MAC sequence number; advanced once per packet in either direction and never reset by a rekey.
   */
  private int sequence;

  RdpCipher(
      int keyFlags, int securityLevel, byte[] initialKey, byte[] updateKey, byte[] clientRandom)
      throws CloneNotSupportedException {
    this.keyFlags = keyFlags;
    this.securityLevel = securityLevel;
    this.initialKey = initialKey;
    this.updateKey = updateKey;
    // Holds the RC4 state: 256 permutation bytes plus two index bytes.
    rc4Table = new byte[258];
    macOutput = new byte[8];
    macCounter = new byte[4];
    keyBlock = new byte[24];
    keyOutput = new byte[16];

    // The digest is primed with the client random and the inner pad; its saved context is restored
    // for every MAC, so that prefix is hashed only once.
    ProtocolBuffer md5 = IoUtil.createDigest(2);
    md5.reset();
    md5.append(clientRandom, 0, clientRandom.length);
    md5.append(IPAD, 0, 40);

    encryptCipher = md5;
    encryptState = md5.duplicate();
    // Same as above for the outer digest, primed with the outer pad.
    ProtocolBuffer sha1 = IoUtil.createDigest(1);
    sha1.reset();
    sha1.append(clientRandom, 0, clientRandom.length);
    sha1.append(OPAD, 0, 48);

    updateCipher = sha1;
    updateState = sha1.duplicate();

    Rc4.setupKey(rc4Table, initialKey, 0, initialKey.length);
  }

  boolean decryptAndVerify(
      byte[] input, int offset, int length, int expectedMacOffset, boolean updateSequence) {
    // Rekey before processing, so packet 4097 is the first to use the new key; the RC4 table is
    // rebuilt because the key changed in place.
    if (++packetCount == 4097) {
      rekey(initialKey, updateKey);
      Rc4.setupKey(rc4Table, initialKey, 0, initialKey.length);
      packetCount = 1;
    }
    // Decrypts in place first; the MAC is taken over the plaintext, so this order must match the
    // sender's.
    Rc4.process(input, offset, length, input, offset, rc4Table);
    // compute the MAC output in a separate buffer.
    byte[] macBuffer = macOutput;
    computeMac(input, offset, length, macBuffer, 0, updateSequence, sequence);
    // Advances even when the MAC fails, keeping both sides' counters aligned.
    sequence++;
    // true when the computed MAC matches the one stored in the packet.
    return CoreUtils.mismatchIndex(macBuffer, 0, input, expectedMacOffset, 8) < 0;
  }

  void encryptAndSend(
      byte[] buffer,
      int payloadOffset,
      int payloadLength,
      int macOffset,
      int outputOffset,
      int outputLength,
      boolean addSequence,
      OutputStream stream)
      throws IOException {
    if (++packetCount == 4097) {
      rekey(initialKey, updateKey);
      Rc4.setupKey(rc4Table, initialKey, 0, initialKey.length);
      packetCount = 1;
    }
    // write the checksum directly back into the packet buffer
    computeMac(
        buffer, payloadOffset, payloadLength, buffer, macOffset, addSequence, sequence);
    Rc4.process(
        buffer, payloadOffset, payloadLength, buffer, payloadOffset, rc4Table);
    sequence++;
    stream.write(buffer, outputOffset, outputLength);
  }

  /**
   * Derives a new key in place. The first digest runs over the previous key, the inner pad and
   * the current key; the second over the previous key, the outer pad and the first digest. The
   * result is then encrypted with RC4 keyed by itself, and for the shorter key sizes its leading
   * bytes are replaced by fixed values.
   *
   * @param key the current key; overwritten with the new key.
   * @param previousKey the original key the new key is derived from.
   */
  void rekey(byte[] key, byte[] previousKey) {
    // A separate table keeps the live RC4 state in rc4Table intact while the new key is encrypted.
    byte[] macEncryptTable = new byte[258];
    ProtocolBuffer md5 = encryptCipher;
    md5.reset();
    // Reads key.length bytes of previousKey, so previousKey must be at least as long as key.
    md5.append(previousKey, 0, key.length);
    md5.append(IPAD, 0, 40);
    md5.append(key, 0, key.length);
    md5.appendPrefix(keyBlock, 0);

    ProtocolBuffer sha1 = updateCipher;
    sha1.reset();
    sha1.append(previousKey, 0, key.length);
    sha1.append(OPAD, 0, 48);
    sha1.append(keyBlock, 0, 20);
    sha1.appendPrefix(keyOutput, 0);

    // Levels 1, 4 and 8 use 8 bytes and fix the leading bytes; level 2 uses 16. Any other level
    // leaves key unchanged.
    switch (securityLevel) {
      case 1:
        System.arraycopy(keyOutput, 0, key, 0, 8);
        Rc4.setupKey(macEncryptTable, key, 0, 8);
        Rc4.process(key, 0, 8, key, 0, macEncryptTable);
        key[0] = (byte) 0xD1;
        key[1] = 0x26;
        key[2] = (byte) 0x9E;
        break;

      case 2:
        System.arraycopy(keyOutput, 0, key, 0, 16);
        Rc4.setupKey(macEncryptTable, key, 0, 16);
        Rc4.process(key, 0, 16, key, 0, macEncryptTable);
        break;

      case 4:
      case 8:
        System.arraycopy(keyOutput, 0, key, 0, 8);
        Rc4.setupKey(macEncryptTable, key, 0, 8);
        Rc4.process(key, 0, 8, key, 0, macEncryptTable);
        key[0] = (byte) 0xD1;
    }
  }

  private void computeMac(
      byte[] payload,
      int offset,
      int length,
      byte[] macBuffer,
      int macOffset,
      boolean addSequence,
      int sequence) {
    byte[] lengthBuffer = macCounter;
    // The length goes in little-endian first; for example, 300 becomes 2C 01 00 00.
    ProtoOutput.writeLE32(lengthBuffer, 0, length);
    ProtocolBuffer md5 = encryptCipher;
    // Restores the state primed in the constructor, discarding whatever the last rekey or MAC left
    // in the digest.
    md5.setContext(encryptState);
    md5.append(lengthBuffer, 0, 4);
    md5.append(payload, offset, length);
    if (addSequence) {
      ProtoOutput.writeLE32(lengthBuffer, 0, sequence);
      md5.append(lengthBuffer, 0, 4);
    }
    md5.appendPrefix(keyBlock, 0);
    ProtocolBuffer sha1 = updateCipher;
    sha1.setContext(updateState);
    sha1.append(keyBlock, 0, 20);
    sha1.appendPrefix(keyOutput, 0);
    // Only the first 8 bytes of the outer digest form the MAC.
    System.arraycopy(keyOutput, 0, macBuffer, macOffset, 8);
  }
}
