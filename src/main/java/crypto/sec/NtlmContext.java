package crypto.sec;

import app.crypto.DES;
import app.crypto.Rc4;
import app.io.ByteArrayBuffer;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.IoUtil;
import app.io.ProtoOutput;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public class NtlmContext implements RecordTransform {
    private String user;
    private String password;
    private String domain;
    private String workstation;
    private int requestFlags;
    private byte[] guid;
    private int state;
    private int messageType;
    private int negotiatedFlags;
    private byte[] clientSigningKey;
    private byte[] serverSigningKey;
    private byte[] clientSealingCipher;
    private byte[] serverSealingCipher;
    private int clientSeqNum;
    private int serverSeqNum;
    private byte[] negotiateMessage;
    private byte[] challengeMessage;
    // milliseconds between 1601-01-01 and 1970-01-01
    private static long windowsEpochOffset = 11644473600000L;

    public NtlmContext(String userName, String passwordValue, String domainName, String workstationName, int flags, byte[] guidBytes) {
        user = userName;
        password = passwordValue;
        domain = domainName.toUpperCase();
        workstation = workstationName.toUpperCase();
        requestFlags = flags;
        if (guidBytes != null && guidBytes.length != 32) throw new IllegalArgumentException("invalid GUID");
        guid = guidBytes;
    }

    public int unwrapRecord(ByteReader input, int inLength, ProtoOutput out, int outOffset) throws IOException {
        switch (state) {
            case 0:
                messageType = 2;
                negotiatedFlags = writeNegotiate(out, outOffset, null, null, messageType);
                out.markLimit();
                negotiateMessage = CoreUtils.copyOfRangeBytes(out.getBuffer(), out.getStart(), out.size());
                state = 1;
                return 0;
            case 1:
                int fileOffset = input.position();
                ByteArrayBuffer buf = new ByteArrayBuffer(inLength);
                input.writeRange(0, inLength, buf);
                challengeMessage = CoreUtils.truncateBytes(buf.toBytes(), inLength);
                String mech = input.readLatin1Chars(8);
                if (!mech.equals("NTLMSSP\u0000")) throw new Error("unsupported MechType " + mech);
                int msgType = input.readInt32LEAt();
                if (msgType != 2) throw new Error("invalid message type 0x" + Integer.toHexString(msgType));
                int targetNameLen = input.readUint16LEAt();
                input.skip(2);
                int targetNameOffset = input.readInt32LEAt();
                int flags = input.readInt32LEAt();
                negotiatedFlags &= flags;
                byte[] serverChallenge = new byte[8];
                input.readBytes(serverChallenge, 0, serverChallenge.length);
                input.skip(8);
                int targetInfoLen = input.readUint16LEAt();
                input.skip(2);
                int targetInfoOffset = input.readInt32LEAt();
                input.skip(8);
                int headerLen = input.position() - fileOffset;
                int remaining = inLength - headerLen;
                if (remaining < 0) throw new Error("invalid challenge message length " + inLength);
                byte[] body = new byte[remaining];
                input.readBytes(body, 0, remaining);
                ByteReader bodyReader = new ByteReader(body, 0, remaining);
                if (targetNameLen > 0) {
                    if (!fitsInBody(targetNameOffset - headerLen, targetNameLen, remaining)) throw new Error("invalid target name field");
                    bodyReader.rewindTo(targetNameOffset - headerLen);
                    String targetName = (flags & 1) != 0 ? bodyReader.readUtf16(targetNameLen >> 1) : bodyReader.readLatin1Chars(targetNameLen);
                }
                long serverTime = -1;
                int flagsOffset = -1;
                int micOffset = -1;
                if (targetInfoLen > 0) {
                    targetInfoOffset -= headerLen;
                    if (!fitsInBody(targetInfoOffset, targetInfoLen, remaining)) throw new Error("invalid target info field");
                    bodyReader.rewindTo(targetInfoOffset);
                    int infoEnd = bodyReader.position() + targetInfoLen;
                    // walk the AV pairs of the target info until the end-of-list entry
                    avPairs:
                    while (bodyReader.position() < infoEnd) {
                        int avId = bodyReader.readUint16LEAt();
                        int avLen = bodyReader.readUint16LEAt();
                        int avNext = bodyReader.position() + avLen;
                        if (avNext > infoEnd) throw new Error("invalid AV pair length " + avLen);
                        switch (avId) {
                            case 0:
                                micOffset = (bodyReader.position() - targetInfoOffset) - 4;
                                break avPairs;
                            case 1:
                                bodyReader.readUtf16(avLen >> 1);
                                break;
                            case 2:
                                bodyReader.readUtf16(avLen >> 1);
                                break;
                            case 3:
                                bodyReader.readUtf16(avLen >> 1);
                                break;
                            case 4:
                                bodyReader.readUtf16(avLen >> 1);
                                break;
                            case 5:
                                bodyReader.readUtf16(avLen >> 1);
                                break;
                            case 6:
                                if (avLen < 4) throw new Error("invalid MsvAvFlags length " + avLen);
                                flagsOffset = bodyReader.position() - targetInfoOffset;
                                bodyReader.readInt32LEAt();
                                break;
                            case 7:
                                serverTime = bodyReader.readInt64LE();
                                break;
                        }
                        bodyReader.seekTo(avNext);
                    }
                    if (micOffset < 0) throw new Error("target info without end-of-list entry");
                }
                writeAuthenticate(out, outOffset, workstation, user, password, domain, serverChallenge, body, targetInfoOffset, targetInfoLen, serverTime, flagsOffset, micOffset);
                out.markLimit();
                state = 2;
                return 3;
            default:
                throw new Error("context already initialized");
        }
    }

    public void wrapRecord(byte[] plain, int offset, int length, ProtoOutput out, int outOffset) {
        reserveBuffer(out, outOffset, 16 + length);
        Rc4.process(plain, offset, length, out.getBuffer(), outOffset + 16, clientSealingCipher);
        System.arraycopy(sign(plain, offset, length), 0, out.getBuffer(), outOffset, 16);
        out.setLimit(outOffset + 16 + length);
    }

    public boolean checkRecord(byte[] data, int offset, int length, ProtoOutput out, int outOffset) {
        int cipherOffset = offset + 16;
        int plainLength = length - 16;
        reserveBuffer(out, outOffset, plainLength);
        Rc4.process(data, cipherOffset, plainLength, out.getBuffer(), outOffset, serverSealingCipher);
        out.setLimit(outOffset + plainLength);
        return verify(out.getBuffer(), outOffset, plainLength, data, offset, 16);
    }

    public byte[] sign(byte[] data, int offset, int length) {
        if ((negotiatedFlags & 524288) != 0) return sealMessage(messageType, clientSealingCipher, clientSigningKey, clientSeqNum++, data, offset, length);
        return computeMic(clientSealingCipher, clientSeqNum++, data, offset, length);
    }

    public boolean verify(byte[] data, int offset, int length, byte[] expected, int expectedOffset, int expectedLength) {
        if ((negotiatedFlags & 524288) != 0) return CoreUtils.mismatchIndex(sealMessage(messageType, serverSealingCipher, serverSigningKey, serverSeqNum++, data, offset, length), 0, expected, expectedOffset, expectedLength) == -1;
        byte[] mic = computeMic(serverSealingCipher, serverSeqNum++, data, offset, length);
        // the random pad is not covered by the checksum
        System.arraycopy(expected, expectedOffset + 4, mic, 4, 4);
        return CoreUtils.mismatchIndex(mic, 0, expected, expectedOffset, expectedLength) == -1;
    }

    private static int writeNegotiate(ProtoOutput out, int offset, String domainName, String workstationName, int flags) throws UnsupportedEncodingException {
        int negFlags = -503152077;
        switch (flags) {
            case 2:
                negFlags |= 524288;
                break;
        }
        // clears NTLMSSP_NEGOTIATE_VERSION
        int resultFlags = (negFlags | 4 | 128) & -33554433;
        int payloadOffset = 32;
        int domainLen = 0;
        int workstationLen = 0;
        int domainOffset = payloadOffset;
        if (domainName != null) {
            domainLen = domainName.length();
            payloadOffset += domainLen;
            resultFlags |= 4096;
        }
        int workstationOffset = payloadOffset;
        if (workstationName != null) {
            workstationLen = workstationName.length();
            int workstationEnd = payloadOffset + domainLen;
            resultFlags |= 8192;
        }
        reserveBuffer(out, offset, 40 + domainLen + workstationLen);
        out.writeAsciiAll("NTLMSSP\u0000");
        out.writeInt32LE(1);
        out.writeInt32LE(resultFlags);
        out.writeInt16LE(domainLen);
        out.writeInt16LE(domainLen);
        out.writeInt32LE(domainOffset);
        out.writeInt16LE(workstationLen);
        out.writeInt16LE(workstationLen);
        out.writeInt32LE(workstationOffset);
        out.writeInt64LE(0L);
        if (domainName != null) out.writeBytes(domainName.getBytes("Cp437"));
        if (workstationName != null) out.writeBytes(workstationName.getBytes("Cp437"));
        return resultFlags;
    }

    public void writeAuthenticate(ProtoOutput out, int outOffset, String workstationName, String userName, String passwordName, String domainName, byte[] serverChallenge, byte[] body, int targetInfoOffset, int targetInfoLen, long serverTime, int flagsOffset, int micOffset) throws UnsupportedEncodingException {
        byte[] encryptedKey = null;
        int flags = negotiatedFlags;
        int micSize = 0;
        switch (messageType) {
            case 2:
                byte[] ntowf = ntowfV2(domainName, userName, passwordName);
                byte[] responseKey = ntowf;
                int extraLen = 0;
                if (serverTime != -1) {
                    micSize = 16;
                    if (flagsOffset < 0) extraLen = 8;
                }
                byte[] guidBytes = guid;
                if (guidBytes != null) extraLen += 52;
                byte[] blob = new byte[28 + targetInfoLen + extraLen + 4];
                ProtoOutput.writeLE32(blob, 0, 257);
                ProtoOutput.writeLE32(blob, 4, 0);
                if (serverTime == -1) serverTime = currentTimeFiletime();
                ProtoOutput.writeLE64(blob, 8, serverTime);
                randomBytes(blob, 16, 8);
                ProtoOutput.writeLE32(blob, 24, 0);
                int infoStart = 28;
                if (targetInfoLen > 0) System.arraycopy(body, targetInfoOffset, blob, 28, targetInfoLen);
                int cursor = 28 + micOffset;
                if (micSize > 0) {
                    if (flagsOffset < 0) {
                        // insert an MsvAvFlags entry announcing the MIC
                        System.arraycopy(blob, 28 + micOffset, blob, 28 + micOffset + extraLen, targetInfoLen - micOffset);
                        ProtoOutput.writeLE16(blob, cursor, 6);
                        int cursor2 = cursor + 2;
                        ProtoOutput.writeLE16(blob, cursor2, 4);
                        int cursor3 = cursor2 + 2;
                        ProtoOutput.writeLE32(blob, cursor3, 2);
                        cursor = cursor3 + 4;
                    } else {
                        ProtoOutput.writeLE32(blob, 28 + flagsOffset, ByteReader.readInt32LE(blob, 28 + flagsOffset, 28 + targetInfoLen) | 2);
                    }
                }
                if (guidBytes != null) {
                    ProtoOutput.writeLE16(blob, cursor, 8);
                    int cursor4 = cursor + 2;
                    ProtoOutput.writeLE16(blob, cursor4, 48);
                    int cursor5 = cursor4 + 2;
                    ProtoOutput.writeLE32(blob, cursor5, 48);
                    int cursor6 = cursor5 + 4;
                    ProtoOutput.writeLE32(blob, cursor6, 0);
                    int cursor7 = cursor6 + 4;
                    ProtoOutput.writeLE32(blob, cursor7, requestFlags >= 0 ? 1 : 0);
                    int cursor8 = cursor7 + 4;
                    ProtoOutput.writeLE32(blob, cursor8, requestFlags);
                    int cursor9 = cursor8 + 4;
                    System.arraycopy(guidBytes, 0, blob, cursor9, guidBytes.length);
                    int guidEnd = cursor9 + guidBytes.length;
                }
                ProtoOutput.writeLE32(blob, 28 + targetInfoLen + extraLen, 0);
                byte[] ntProof = hmacMd5All(ntowf, CoreUtils.concatBytes(serverChallenge, blob));
                byte[] ntResponse = CoreUtils.concatBytes(ntProof, blob);
                byte[] hashInput = new byte[serverChallenge.length + 8];
                System.arraycopy(serverChallenge, 0, hashInput, 0, serverChallenge.length);
                randomBytes(hashInput, serverChallenge.length, 8);
                byte[] hashed = hmacMd5All(responseKey, hashInput);
                byte[] lmResponse = new byte[hashed.length + 8];
                System.arraycopy(hashed, 0, lmResponse, 0, hashed.length);
                System.arraycopy(hashInput, serverChallenge.length, lmResponse, hashed.length, 8);
                byte[] keyExchange = keyExchangeKey(hmacMd5All(ntowf, ntProof), lmResponse, flags, responseKey);
                byte[] exportedKey;
                if ((flags & 1073741824) != 0) {
                    exportedKey = new byte[16];
                    randomBytes(exportedKey, 0, exportedKey.length);
                    encryptedKey = rc4CryptAll(keyExchange, exportedKey);
                } else {
                    exportedKey = keyExchange;
                }
                clientSigningKey = signingKey(flags, exportedKey, "session key to client-to-server signing key magic constant");
                serverSigningKey = signingKey(flags, exportedKey, "session key to server-to-client signing key magic constant");
                byte[] clientSealKey = sealingKey(flags, exportedKey, "session key to client-to-server sealing key magic constant");
                byte[] serverSealKey = sealingKey(flags, exportedKey, "session key to server-to-client sealing key magic constant");
                clientSealingCipher = rc4Init(clientSealKey);
                serverSealingCipher = rc4Init(serverSealKey);
                int charWidth = (flags & 1) != 0 ? 2 : 1;
                int lmLen = lmResponse.length;
                int ntLen = ntResponse.length;
                int domainBytesLen = charWidth * domainName.length();
                int userBytesLen = charWidth * userName.length();
                int workstationBytesLen = charWidth * workstationName.length();
                int keyLen = encryptedKey != null ? encryptedKey.length : 0;
                int headerSize = 72 + micSize;
                reserveBuffer(out, outOffset, headerSize + lmLen + ntLen + domainBytesLen + userBytesLen + workstationBytesLen + keyLen);
                out.writeAsciiAll("NTLMSSP\u0000");
                out.writeInt32LE(3);
                out.writeInt16LE(lmLen);
                out.writeInt16LE(lmLen);
                out.writeInt32LE(headerSize);
                int ntOffset = headerSize + lmLen;
                out.writeInt16LE(ntLen);
                out.writeInt16LE(ntLen);
                out.writeInt32LE(ntOffset);
                int domainOffset = ntOffset + ntLen;
                out.writeInt16LE(domainBytesLen);
                out.writeInt16LE(domainBytesLen);
                out.writeInt32LE(domainOffset);
                int userOffset = domainOffset + domainBytesLen;
                out.writeInt16LE(userBytesLen);
                out.writeInt16LE(userBytesLen);
                out.writeInt32LE(userOffset);
                int workstationOffset = userOffset + userBytesLen;
                out.writeInt16LE(workstationBytesLen);
                out.writeInt16LE(workstationBytesLen);
                out.writeInt32LE(workstationOffset);
                int keyOffset = workstationOffset + workstationBytesLen;
                out.writeInt16LE(keyLen);
                out.writeInt16LE(keyLen);
                out.writeInt32LE(keyOffset);
                int payloadEnd = keyOffset + keyLen;
                out.writeInt32LE(flags);
                if ((flags & 33554432) != 0) throw new Error("NTLMSSP_NEGOTIATE_VERSION not implemented");
                out.writeZeros(8);
                int micPos = out.getPosition();
                if (micSize > 0) out.writeZeros(16);
                out.writeBytes(lmResponse);
                out.writeBytes(ntResponse);
                if ((flags & 1) != 0) {
                    out.writeCharsAll(domainName);
                    out.writeCharsAll(userName);
                    out.writeCharsAll(workstationName);
                } else {
                    out.writeBytes(domainName.getBytes("Cp437"));
                    out.writeBytes(userName.getBytes("Cp437"));
                    out.writeBytes(workstationName.getBytes("Cp437"));
                }
                if (encryptedKey != null) out.writeBytes(encryptedKey);
                if (micSize > 0) {
                    // MIC over the negotiate, challenge and authenticate messages
                    byte[] hmacBuf = new byte[128];
                    ProtocolBuffer md5 = IoUtil.createDigest(1);
                    hmacKeyPad(hmacBuf, md5, exportedKey, 0, exportedKey.length);
                    md5UpdateAll(md5, negotiateMessage);
                    md5UpdateAll(md5, challengeMessage);
                    md5Update(md5, out.getBuffer(), out.getStart(), out.getPosition() - out.getStart());
                    hmacFinish(hmacBuf, md5, out.getBuffer(), micPos);
                    return;
                }
                return;
            default:
                throw new Error("not implemented");
        }
    }

    private static boolean fitsInBody(int offset, int length, int bodyLength) {
        return offset >= 0 && length >= 0 && offset <= bodyLength && length <= bodyLength - offset;
    }

    private static void reserveBuffer(ProtoOutput out, int offset, int length) {
        out.ensureCapacity(offset + length);
        out.setStart(offset);
    }

    public static void desEncryptBlocks(byte[] in, int inOffset, byte[] out, int outOffset, int[] keys, int blocks, int mode) {
        int[] block = new int[2];
        while (blocks > 0) {
            block[0] = ((in[inOffset + 3] & 255) << 24) | ((in[inOffset + 2] & 255) << 16) | ((in[inOffset + 1] & 255) << 8) | (in[inOffset] & 255);
            int inOffset2 = inOffset + 4;
            block[1] = ((in[inOffset2 + 3] & 255) << 24) | ((in[inOffset2 + 2] & 255) << 16) | ((in[inOffset2 + 1] & 255) << 8) | (in[inOffset2] & 255);
            int inOffset3 = inOffset2 + 4;
            DES.encryptBlock(block, keys, mode);
            out[outOffset] = (byte) (block[0] & 255);
            out[outOffset + 1] = (byte) ((block[0] >> 8) & 255);
            out[outOffset + 2] = (byte) ((block[0] >> 16) & 255);
            out[outOffset + 3] = (byte) ((block[0] >> 24) & 255);
            int outOffset2 = outOffset + 4;
            out[outOffset2] = (byte) (block[1] & 255);
            out[outOffset2 + 1] = (byte) ((block[1] >> 8) & 255);
            out[outOffset2 + 2] = (byte) ((block[1] >> 16) & 255);
            out[outOffset2 + 3] = (byte) ((block[1] >> 24) & 255);
            outOffset = outOffset2 + 4;
            inOffset = inOffset3;
            blocks--;
        }
        block[1] = 0;
        block[0] = 0;
    }

    private static void hmacKeyPad(byte[] pad, ProtocolBuffer md5, byte[] key, int keyOffset, int keyLength) {
        int copyLength = Math.min(keyLength, 64);
        int i = 0;
        while (i < copyLength) {
            pad[0 + i] = (byte) (key[keyOffset] ^ 54);
            pad[64 + i] = (byte) (key[keyOffset] ^ 92);
            i++;
            keyOffset++;
        }
        for (int k = copyLength; k < 64; k++) {
            pad[0 + k] = 54;
            pad[64 + k] = 92;
        }
        md5.reset();
        md5.append(pad, 0, pad.length >> 1);
    }

    private static void md5Update(ProtocolBuffer md5, byte[] data, int offset, int length) {
        md5.append(data, offset, length);
    }

    private static void md5UpdateAll(ProtocolBuffer md5, byte[] data) {
        md5.append(data, 0, data.length);
    }

    private static void hmacFinish(byte[] pad, ProtocolBuffer md5, byte[] out, int outOffset) {
        md5.appendPrefix(out, outOffset);
        md5.reset();
        md5.append(pad, pad.length >> 1, pad.length >> 1);
        md5.append(out, outOffset, 16);
        md5.appendPrefix(out, outOffset);
    }

    private static byte[] ntowfV2(String domainName, String userName, String passwordName) {
        byte[] passwordBytes = CoreUtils.toUtf16Bytes(passwordName);
        byte[] passwordHash = md5Digest(passwordBytes, 0, passwordBytes.length);
        byte[] identity = CoreUtils.concatBytes(CoreUtils.toUtf16Bytes(userName.toUpperCase()), CoreUtils.toUtf16Bytes(domainName));
        return hmacMd5(passwordHash, identity, 0, identity.length);
    }

    private static byte[] md5Digest(byte[] data, int offset, int length) {
        ProtocolBuffer md5 = IoUtil.createDigest(3);
        md5.reset();
        md5.append(data, offset, length);
        return md5.toBytes();
    }

    private static byte[] hmacMd5(byte[] key, byte[] data, int offset, int length) {
        byte[] pad = new byte[128];
        ProtocolBuffer md5 = IoUtil.createDigest(1);
        hmacKeyPad(pad, md5, key, 0, key.length);
        md5Update(md5, data, 0, data.length);
        byte[] digest = new byte[16];
        hmacFinish(pad, md5, digest, 0);
        return digest;
    }

    private static byte[] hmacMd5All(byte[] key, byte[] data) {
        return hmacMd5(key, data, 0, data.length);
    }

    private static byte[] expandDesKey(byte[] keySource, int keyOffset, byte[] plain, int plainOffset) {
        byte[] desKey = new byte[8];
        desKey[0] = (byte) ((((keySource[keyOffset + 0] >>> 1) << 1) << 0) & 255);
        desKey[1] = (byte) ((((((keySource[keyOffset + 0] & 1) << 6) | ((keySource[keyOffset + 1] & 255) >>> 2)) << 1) << 0) & 255);
        desKey[2] = (byte) ((((((keySource[keyOffset + 1] & 3) << 5) | ((keySource[keyOffset + 2] & 255) >>> 3)) << 1) << 0) & 255);
        desKey[3] = (byte) ((((((keySource[keyOffset + 2] & 7) << 4) | ((keySource[keyOffset + 3] & 255) >>> 4)) << 1) << 0) & 255);
        desKey[4] = (byte) ((((((keySource[keyOffset + 3] & 15) << 3) | ((keySource[keyOffset + 4] & 255) >>> 5)) << 1) << 0) & 255);
        desKey[5] = (byte) ((((((keySource[keyOffset + 4] & 31) << 2) | ((keySource[keyOffset + 5] & 255) >>> 6)) << 1) << 0) & 255);
        desKey[6] = (byte) ((((((keySource[keyOffset + 5] & 63) << 1) | ((keySource[keyOffset + 6] & 255) >>> 7)) << 1) << 0) & 255);
        desKey[7] = (byte) ((((keySource[keyOffset + 6] & 127) << 1) << 0) & 255);
        int[] schedule = new int[32];
        int status = DES.setKey(desKey, 0, schedule, 0);
        if (status != 0) throw new Error("DES initialization failed " + status);
        byte[] out = new byte[8];
        desEncryptBlocks(plain, plainOffset, out, 0, schedule, out.length >> 3, 0);
        return out;
    }

    private static byte[] keyExchangeKey(byte[] key, byte[] lmResponse, int flags, byte[] randomKey) {
        if ((flags & 524288) != 0) return key;
        if ((flags & 128) != 0) {
            byte[] weak = {0, -67, -67, -67, -67, -67, -67};
            weak[0] = key[7];
            return CoreUtils.concatBytes(expandDesKey(key, 0, lmResponse, 0), expandDesKey(weak, 0, lmResponse, 0));
        }
        if ((flags & 4194304) != 0) {
            byte[] result = new byte[16];
            System.arraycopy(randomKey, 0, result, 0, 8);
            return result;
        }
        return key;
    }

    private static byte[] rc4Init(byte[] key) {
        byte[] state = new byte[258];
        Rc4.setupKey(state, key, 0, key.length);
        return state;
    }

    private static byte[] rc4Crypt(byte[] key, byte[] data, int offset, int length) {
        byte[] state = rc4Init(key);
        byte[] out = new byte[length];
        Rc4.process(data, offset, length, out, 0, state);
        return out;
    }

    private static byte[] rc4CryptAll(byte[] key, byte[] data) {
        return rc4Crypt(key, data, 0, data.length);
    }

    private static void randomBytes(byte[] data, int offset, int length) {
        IoUtil.fillRandom(data, offset, length);
    }

    private static byte[] signingKey(int flags, byte[] exportedKey, String magic) {
        if ((flags & 524288) != 0) {
            ProtocolBuffer md5 = IoUtil.createDigest(1);
            md5.reset();
            md5.append(exportedKey, 0, exportedKey.length);
            byte[] magicBytes = new byte[magic.length() + 1];
            ProtoOutput.writeAscii(magicBytes, 0, magic);
            md5.append(magicBytes, 0, magicBytes.length);
            return md5.toBytes();
        }
        return null;
    }

    private static byte[] sealingKey(int flags, byte[] exportedKey, String magic) {
        if ((flags & 524288) != 0) {
            int keyLen;
            if ((flags & 536870912) != 0) {
                keyLen = 16;
            } else if ((flags & Integer.MIN_VALUE) != 0) {
                keyLen = 7;
            } else {
                keyLen = 5;
            }
            ProtocolBuffer md5 = IoUtil.createDigest(1);
            md5.reset();
            md5.append(exportedKey, 0, keyLen);
            byte[] magicBytes = new byte[magic.length() + 1];
            ProtoOutput.writeAscii(magicBytes, 0, magic);
            md5.append(magicBytes, 0, magicBytes.length);
            return md5.toBytes();
        }
        byte[] shortKey = new byte[8];
        if ((flags & Integer.MIN_VALUE) != 0) {
            System.arraycopy(exportedKey, 0, shortKey, 0, 7);
            shortKey[7] = -96;
        } else {
            System.arraycopy(exportedKey, 0, shortKey, 0, 5);
            shortKey[5] = -27;
            shortKey[6] = 56;
            shortKey[7] = -80;
        }
        return shortKey;
    }

    private static long currentTimeFiletime() {
        return (System.currentTimeMillis() + windowsEpochOffset) * 10000;
    }

    private static byte[] computeMic(byte[] sealingCipher, int seqNum, byte[] data, int offset, int length) {
        byte[] result = new byte[16];
        ProtoOutput.writeLE32(result, 0, 1);
        randomBytes(result, 4, 4);
        ProtoOutput.writeLE32(result, 12, seqNum);
        CRC32 crc = new CRC32();
        crc.update(result, 12, 4);
        crc.update(data, offset, length);
        ProtoOutput.writeLE32(result, 8, (int) crc.getValue());
        Rc4.process(result, 4, 12, result, 4, sealingCipher);
        return result;
    }

    private static byte[] computeNtlm2Signature(byte[] sealingCipher, byte[] signingKey, int seqNum, byte[] data, int offset, int length) {
        byte[] result = new byte[16];
        ProtoOutput.writeLE32(result, 0, 1);
        ProtoOutput.writeLE32(result, 4, 0);
        ProtoOutput.writeLE32(result, 12, seqNum);
        CRC32 crc = new CRC32();
        crc.update(signingKey);
        crc.update(result, 12, 4);
        crc.update(result, 4, 4);
        crc.update(data, offset, length);
        ProtoOutput.writeLE32(result, 8, (int) crc.getValue());
        ProtoOutput.writeLE32(result, 12, 0);
        Rc4.process(result, 4, 12, result, 4, sealingCipher);
        ProtoOutput.writeLE32(result, 12, ByteReader.readInt32LE(result, 12, 16) ^ seqNum);
        return result;
    }

    private static byte[] sealNtlm2(byte[] sealingCipher, byte[] signingKey, int seqNum, byte[] data, int offset, int length) {
        byte[] result = new byte[16];
        ProtoOutput.writeLE32(result, 0, 1);
        byte[] pad = new byte[128];
        ProtocolBuffer md5 = IoUtil.createDigest(1);
        hmacKeyPad(pad, md5, signingKey, 0, signingKey.length);
        ProtoOutput.writeLE32(result, 12, seqNum);
        md5Update(md5, result, 12, 4);
        md5Update(md5, data, offset, length);
        byte[] digest = new byte[16];
        hmacFinish(pad, md5, digest, 0);
        Rc4.process(digest, 0, 8, result, 4, sealingCipher);
        return result;
    }

    private static byte[] sealMessage(int messageType, byte[] sealingCipher, byte[] signingKey, int seqNum, byte[] data, int offset, int length) {
        if (messageType == 2) return sealNtlm2(sealingCipher, signingKey, seqNum, data, offset, length);
        return computeNtlm2Signature(sealingCipher, signingKey, seqNum, data, offset, length);
    }
}
