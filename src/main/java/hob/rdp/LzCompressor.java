/*
 * Compresses one block of bytes per call against a history buffer kept between calls. Each input
 * byte is copied into the history, and a hash of it and the next two bytes finds the last history
 * position with the same hash. A checked three-byte match is extended and sent as an offset code
 * plus a length code; other bytes go out as 8- or 9-bit literals, all packed most significant bit
 * first. createState allocates the history and hash table, resetState zeroes them, initTable fills
 * the shared hash coefficients, and compress packs compressBlock's flags and output size into one
 * int.
 */
package hob.rdp;

class LzCompressor {
  // FIELDS **************************************************************************************
  // packed 32-bit hash coefficients, one per byte value (low half first)
  private static       String ByteLookupCoeffs = "\0\0\ucf93\u009c\u9f26\u0139\u6eb9\u01d6\u3e4c\u0273\u0ddf\u0310\udd72\u03ac\uad05\u0449\u7c98\u04e6\u4c2b\u0583\u1bbe\u0620\ueb51\u06bc\ubae4\u0759\u8a77\u07f6\u5a0a\u0893\u299d\u0930\uf930\u09cc\uc8c3\u0a69\u9856\u0b06\u67e9\u0ba3\u377c\u0c40\u070f\u0cdd\ud6a2\u0d79\ua635\u0e16\u75c8\u0eb3\u455b\u0f50\u14ee\u0fed\ue481\u1089\ub414\u1126\u83a7\u11c3\u533a\u1260\u22cd\u12fd\uf260\u1399\uc1f3\u1436\u9186\u14d3\u6119\u1570\u30ac\u160d?\u16aa\ucfd2\u1746\u9f65\u17e3\u6ef8\u1880\u3e8b\u191d\u0e1e\u19ba\uddb1\u1a56\uad44\u1af3\u7cd7\u1b90\u4c6a\u1c2d\u1bfd\u1cca\ueb90\u1d66\ubb23\u1e03\u8ab6\u1ea0\u5a49\u1f3d\u29dc\u1fda\uf96f\u2076\uc902\u2113\u9895\u21b0\u6828\u224d\u37bb\u22ea\u074e\u2387\ud6e1\u2423\ua674\u24c0\u7607\u255d\u459a\u25fa\u152d\u2697\ue4c0\u2733\ub453\u27d0\u83e6\u286d\u5379\u290a\u230c\u29a7\uf29f\u2a43\uc232\u2ae0\u91c5\u2b7d\u6158\u2c1a\u30eb\u2cb7~\u2d54\ud011\u2df0\u9fa4\u2e8d\u6f37\u2f2a\u3eca\u2fc7\u0e5d\u3064\uddf0\u3100\uad83\u319d\u7d16\u323a\u4ca9\u32d7\u1c3c\u3374\uebcf\u3410\ubb62\u34ad\u8af5\u354a\u5a88\u35e7\u2a1b\u3684\uf9ae\u3720\uc941\u37bd\u98d4\u385a\u6867\u38f7\u37fa\u3994\u078d\u3a31\ud720\u3acd\ua6b3\u3b6a\u7646\u3c07\u45d9\u3ca4\u156c\u3d41\ue4ff\u3ddd\ub492\u3e7a\u8425\u3f17\u53b8\u3fb4\u234b\u4051\uf2de\u40ed\uc271\u418a\u9204\u4227\u6197\u42c4\u312a\u4361\u00bd\u43fe\ud050\u449a\u9fe3\u4537\u6f76\u45d4\u3f09\u4671\u0e9c\u470e\ude2f\u47aa\uadc2\u4847\u7d55\u48e4\u4ce8\u4981\u1c7b\u4a1e\uec0e\u4aba\ubba1\u4b57\u8b34\u4bf4\u5ac7\u4c91\u2a5a\u4d2e\uf9ed\u4dca\uc980\u4e67\u9913\u4f04\u68a6\u4fa1\u3839\u503e\u07cc\u50db\ud75f\u5177\ua6f2\u5214\u7685\u52b1\u4618\u534e\u15ab\u53eb\ue53e\u5487\ub4d1\u5524\u8464\u55c1\u53f7\u565e\u238a\u56fb\uf31d\u5797\uc2b0\u5834\u9243\u58d1\u61d6\u596e\u3169\u5a0b\u00fc\u5aa8\ud08f\u5b44\ua022\u5be1\u6fb5\u5c7e\u3f48\u5d1b\u0edb\u5db8\ude6e\u5e54\uae01\u5ef1\u7d94\u5f8e\u4d27\u602b\u1cba\u60c8\uec4d\u6164\ubbe0\u6201\u8b73\u629e\u5b06\u633b\u2a99\u63d8\ufa2c\u6474\uc9bf\u6511\u9952\u65ae\u68e5\u664b\u3878\u66e8\u080b\u6785\ud79e\u6821\ua731\u68be\u76c4\u695b\u4657\u69f8\u15ea\u6a95\ue57d\u6b31\ub510\u6bce\u84a3\u6c6b\u5436\u6d08\u23c9\u6da5\uf35c\u6e41\uc2ef\u6ede\u9282\u6f7b\u6215\u7018\u31a8\u70b5\u013b\u7152\ud0ce\u71ee\ua061\u728b\u6ff4\u7328\u3f87\u73c5\u0f1a\u7462\udead\u74fe\uae40\u759b\u7dd3\u7638\u4d66\u76d5\u1cf9\u7772\uec8c\u780e\ubc1f\u78ab\u8bb2\u7948\u5b45\u79e5\u2ad8\u7a82\ufa6b\u7b1e\uc9fe\u7bbb\u9991\u7c58\u6924\u7cf5\u38b7\u7d92\u084a\u7e2f\ud7dd\u7ecb\ua770\u7f68\u7703\u8005\u4696\u80a2\u1629\u813f\ue5bc\u81db\ub54f\u8278\u84e2\u8315\u5475\u83b2\u2408\u844f\uf39b\u84eb\uc32e\u8588\u92c1\u8625\u6254\u86c2\u31e7\u875f\u017a\u87fc\ud10d\u8898\ua0a0\u8935\u7033\u89d2\u3fc6\u8a6f\u0f59\u8b0c\udeec\u8ba8\uae7f\u8c45\u7e12\u8ce2\u4da5\u8d7f\u1d38\u8e1c\ueccb\u8eb8\ubc5e\u8f55\u8bf1\u8ff2\u5b84\u908f\u2b17\u912c\ufaaa\u91c8\uca3d\u9265\u99d0\u9302\u6963\u939f\u38f6\u943c\u0889\u94d9\ud81c\u9575\ua7af\u9612\u7742\u96af\u46d5\u974c\u1668\u97e9\ue5fb\u9885\ub58e\u9922\u8521\u99bf\u54b4\u9a5c\u2447\u9af9\uf3da\u9b95\uc36d\u9c32";
  /**
   * Hash coefficient for each byte value, built once by initTable from two chars of
   * ByteLookupCoeffs per entry. It stays null until then and is shared by every instance, so
   * compressBlock depends on initTable having run first.
   */
  private static       int[]  ByteLookupArray  = null;

  /**
   * History buffer, hash table and positions that compressBlock reads and updates, so matches in
   * one block can point at bytes of earlier blocks.
   */
  private     BufferHolder state;
  /**
   * One-element in/out argument for compressBlock: on entry it holds the number of usable output
   * bytes, and after a compressed block the absolute index just past the last byte written.
   */
  private     int[]        outLength;

  // CONSTRUCTOR *********************************************************************************
  public LzCompressor(int historyBufferSize, int hashTableSize) {
    // The history is zeroed and its write position set to 0 before the first block; initTable is
    // static and only fills the table on its first call.
    state = createState(historyBufferSize, hashTableSize);
    resetState(state, 0, 0);
    initTable();
    outLength = new int[1];
  }

  // PUBLIC METHODS ******************************************************************************
  /*
   * returns the block flags in the upper 16 bits and the number of
   * bytes written to out in the lower bits
   */
  public int compress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLimit) {
    // outLimit is taken as a count of bytes available from outOffset, because compressBlock sets
    // its last usable index to outOffset + outLength[0] - 1.
    outLength[0] = outLimit;
    // Java evaluates the left operand first, so compressBlock has already replaced outLength[0]
    // with its end index when the subtraction reads it. Example: flags 0x21 with output in indices
    // 10..129 and outOffset 10 gives (0x21 << 16) | 120. When compressBlock returns 0 it leaves
    // outLength[0] at outLimit, so the low bits are outLimit - outOffset.
    return compressBlock(in, inOffset, inLength, out, outOffset, outLength, state) << 16 | outLength[0] - outOffset;
  }

  /**
   * Decodes the packed coefficient string once; any later call returns 0 at once, leaving the
   * table as it is.
   */
  public static int initTable() {
    int value;
    int j;
    int i;

    if (ByteLookupArray != null) {
      return 0;
    }

    ByteLookupArray = new int[256];

    if (ByteLookupArray == null) {
      return -1;
    }

    for (i = 0, j = 0, value = 256; value != 0; value--) {
      // Entry j takes char 2j as its low 16 bits and char 2j + 1 as its high 16 bits, so the 256
      // entries read 512 chars.
      ByteLookupArray[j++] = ByteLookupCoeffs.charAt(i) & 0xFFFF | (ByteLookupCoeffs.charAt(i + 1) & 0xFFFF) << 16;
      i += 2;
    }

    return 0;
  }

  /**
   * Allocates a history of bufferSize bytes and, for a nonzero hashTableSize, a hash table with
   * that many entries. compressBlock indexes the table with hash & (hashTableSize - 1), which
   * reaches every slot only when hashTableSize is a power of two. A bufferSize other than 8192
   * selects the longer offset codes.
   */
  public static BufferHolder createState(int bufferSize, int hashTableSize) {
    BufferHolder bufferHolder;
    byte[] buffer;
    short[] hashTable;

    hashTable = (short[]) null;
    buffer = (byte[]) null;

    if ((buffer = new byte[bufferSize]) == (byte[]) null) {
      return null;
    }

    // With hashTableSize 0 no table is allocated, shorts stays null and resetState skips it.
    if (hashTableSize != 0) {
      if ((hashTable = new short[hashTableSize]) == (short[]) null) {
        hashTable = (short[]) null;
        buffer = (byte[]) null;
        return null;
      }
    }

    bufferHolder = new BufferHolder();

    if (bufferHolder == null) {
      hashTable = (short[]) null;
      buffer = (byte[]) null;
      return null;
    }

    // Field roles as compressBlock uses them: bytes is the history, shorts the table of 1-based
    // history positions, length the next history write index, offset the highest position written,
    // capacity the history size, mark the table size. limit is a flag word whose 0x80 bit records
    // that the last block fell back to uncompressed.
    bufferHolder.bytes = buffer;
    bufferHolder.shorts = hashTable;
    bufferHolder.offset = 0;
    bufferHolder.length = 0;
    bufferHolder.capacity = bufferSize;
    bufferHolder.mark = hashTableSize;
    bufferHolder.limit = 0;
    return bufferHolder;
  }

  /**
   * Zeroes the history and hash table, counting down from capacity - 1 and mark - 1 to index 0.
   * Each loop writes once before its first test, so capacity and mark must be at least 1 when the
   * arrays exist. A nonzero savePos also clears offset; savePos 0 keeps it.
   */
  public static void resetState(BufferHolder bufHold, int savePos, int saveDict) {
    byte[] buffer;
    short[] hashTable;
    int j;
    int i;

    if (bufHold == null) {
      return;
    }

    buffer = bufHold.bytes;

    if (buffer != null) {
      for (i = bufHold.capacity; ; ) {
        j = i - 1;
        buffer[j] = 0;
        if (j == 0) {
          break;
        }
        i = j;
      }
    }

    hashTable = bufHold.shorts;

    if (hashTable != null) {
      for (i = bufHold.mark; ; ) {
        j = i - 1;
        hashTable[j] = 0;
        if (j == 0) {
          break;
        }
        i = j;
      }
    }

    if (savePos != 0) {
      bufHold.offset = 0;
    }

    // With saveDict 0 the next block writes from history index 0. A nonzero saveDict puts length
    // one past capacity, so the next compressBlock sees inLength + length > capacity - 2 for every
    // inLength and restarts the history with flag 0x40. With capacity 8192, length becomes 8193.
    if (saveDict == 0) {
      bufHold.length = 0;
    } else {
      bufHold.length = bufHold.capacity + 1;
    }
  }

  /**
   * Compresses inLength bytes from in[inOffset] into out from outOffset and updates bufHold's
   * positions. On success the flags always include 0x20, include 0x01 when capacity is not 8192,
   * and include 0x40 for a history restart. 0x80 replaces 0x40 right after a fallback, and
   * outLength[0] receives the end index. Otherwise it returns 0.
   */
  public static int compressBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int[] outLength, BufferHolder bufHold) {
    /* free bits left in the 16-bit output bit buffer */
    int   codeLength = 16;
    /* 16-bit output bit buffer, filled from the most significant bit */
    short outBitMask = 0;

    int inUNum = inOffset;
    // Index of the last input byte; whatever the match loop leaves up to here is sent by the
    // literal tail loop.
    int offsetMark = inUNum + inLength - 1;
    // Each step reads the byte at inUNum and the two after it; looping only while inUNum <
    // rowLimit keeps those reads inside the input and leaves the final bytes to the tail loop.
    int rowLimit = inUNum + inLength - 3;
    int outRunner = outOffset;
    // Last index of out that may be written; the space checks compare outRunner plus a margin
    // against it.
    int outEnd = outRunner + outLength[0] - 1;

    /* current write position in the history buffer */
    int lengthTmp = bufHold.length;
    /* highest history position written so far */
    int hStartOffset = bufHold.offset;
    int LZMAX_OFFSET = bufHold.capacity;
    // Hash values are reduced to table indices with this mask; a table of 4096 entries gives
    // 0xfff.
    int hMask = bufHold.mark - 1;
    /* returned block flags */
    int tuple1 = 0;
    int outBufferFull = 0;
    /* nonzero when the history buffer is not 8K: selects the long offset encoding */
    int tuple0 = 0;
    byte[] history = bufHold.bytes;
    short[] hashTable = bufHold.shorts;

    if (LZMAX_OFFSET != 8192) {
      tuple1 = 1;
      tuple0 = 1;
    }

    // For a power-of-two capacity, distance & lengthMask is the distance modulo the history size.
    int lengthMask = LZMAX_OFFSET - 1;

    /* restart the history when the new data does not fit into it */
    if (inLength + lengthTmp == 0 || inLength + lengthTmp > LZMAX_OFFSET - 2) {
      // Example with capacity 8192: a 500-byte block arriving at history position 8000 gives 8500
      // > 8190, so it is written from index 0 and flagged 0x40. The hash table keeps its entries.
      tuple1 |= 0x40;
      lengthTmp = 0;
    }

    // Blocks of three bytes or fewer skip matching and go out entirely as literals from the tail
    // loop.
    if (inLength > 3) {
      do {
        // ch is stored before the lookup, so lengthTmp afterwards is the 1-based history position
        // of ch. The table stores such 1-based positions so that 0 can mean an empty slot.
        byte ch = in[inUNum];
        history[lengthTmp] = ch;
        inUNum++;
        lengthTmp++;
        byte todo = in[inUNum];
        byte todo2 = in[inUNum + 1];

        /* hash over the next three input bytes */
        int hash1 = ByteLookupArray[ch & 0xff] + (ByteLookupArray[todo & 0xff] << 8)
            + (ByteLookupArray[todo2 & 0xff] << 16) >> 12 & hMask;
        // Positions are stored as shorts; masking with 0xffff reads them back as 0..65535.
        int matchingOffset = hashTable[hash1] & 0xffff;
        // How many bytes back the candidate lies from ch; 1 means the candidate is the byte just
        // before ch.
        int distance = lengthTmp - matchingOffset;

        // A distance of 1 neither replaces the stored position nor yields a match. In a run such
        // as "aaaaa" the slot keeps the first byte's position, and the run's third byte can match
        // it at distance 2.
        if (distance != 1) {
          hashTable[hash1] = (short) lengthTmp;
        }

        if (lengthTmp > hStartOffset) {
          hStartOffset = lengthTmp;
        }

        // The candidate is accepted only if its slot is not empty, its three history bytes equal
        // ch and the next two input bytes, and its distance is above 1. It must also not be ch's
        // own position, and its third byte must lie within the part of the history already
        // written.
        if (matchingOffset != 0 && ch == history[matchingOffset - 1] && todo == history[matchingOffset]
            && todo2 == history[matchingOffset + 1] && distance != 1 && matchingOffset != lengthTmp
            && matchingOffset + 1 < hStartOffset) {
          int offset = distance & lengthMask;
          // Skipping the two bytes already compared makes matchingOffset the 0-based history index
          // after the three matched bytes. inUNum becomes the input index of the next byte, so the
          // loop below compares the two pairwise.
          inUNum += 2;
          matchingOffset += 2;
          /* match length */
          int token = 3;
          history[lengthTmp++] = todo;
          history[lengthTmp++] = todo2;

          /* extend the match as far as possible */
          if (in[inUNum] == history[matchingOffset]) {
            do {
              // Extension stops at the last input byte and at the highest history position known
              // at this step. This means the match loop never consumes in[offsetMark].
              if (inUNum >= offsetMark || matchingOffset >= hStartOffset) {
                break;
              }
              history[lengthTmp++] = in[inUNum++];
              matchingOffset++;
              token++;
            } while (in[inUNum] == history[matchingOffset]);
          }

          // Demands at least eight writable bytes, outRunner through outRunner + 7. Without them
          // the block is marked full and ends as a fallback, with the matched bytes already copied
          // into the history.
          if (outRunner + 7 > outEnd) {
            outBufferFull = 1;
            break;
          }

          /* offset code: prefix bits followed by the offset bits */
          int offsetCode;
          if (tuple0 == 0) {
            if (offset < 64) {
              // Short offset codes for an 8K history: below 64 the code is 1111 plus 6 bits, 10
              // bits in all; offset 5 gives 0x3c5.
              offsetCode = offset | 0x3c0;
              codeLength -= 10;
            } else if (offset < 320) {
              // 3520 + 64 = 0xe00, so the 12-bit code is 1110 followed by offset - 64 in 8 bits;
              // offset 100 gives 0xe24.
              offsetCode = offset + 3520;
              codeLength -= 12;
            } else {
              // 48832 + 320 = 0xc000, so the 16-bit code is 110 followed by offset - 320 in 13
              // bits.
              offsetCode = offset + 48832;
              codeLength -= 16;
            }
          } else if (offset < 64) {
            // Long offset codes: 11111 plus 6 bits below 64, then 11110 plus offset - 64 in 8 bits
            // (7616 + 64 = 0x1e00), then 1110 plus offset - 320 in 11 bits (28352 + 320 = 0x7000).
            offsetCode = offset | 0x7c0;
            codeLength -= 11;
          } else if (offset < 320) {
            offsetCode = offset + 7616;
            codeLength -= 13;
          } else if (offset < 2368) {
            offsetCode = offset + 28352;
            codeLength -= 15;
          } else {
            // From 2368 up the code is prefix 110 followed by offset - 2368 in 16 bits. The prefix
            // is merged here first, and the 16 bits then go through the split path below.
            offsetCode = offset - 2368;
            /* 3-bit prefix written separately, 16 offset bits follow */
            codeLength -= 3;
            if (codeLength <= 0) {
              codeLength += 8;
              outBitMask = (short) (outBitMask | 6 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
            } else {
              outBitMask |= 6 << codeLength;
            }
            codeLength -= 16;
          }

          // When the code does not fit in the free bits, its high byte is placed first and written
          // out, with one extra byte flushed beforehand if even that would overrun. The low byte
          // is left for the next step.
          if (codeLength <= 0) {
            codeLength += 8;
            if (codeLength < 0) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            outBitMask = (short) (outBitMask | (offsetCode >> 8 & 0xff) << codeLength);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
          }

          // Example with an 8K history, empty buffer and offset 5: codeLength drops to 6 and 0x3c5
          // << 6 = 0xf140 puts the code at the top. 0xf1 is written, and the last two bits stay
          // pending with codeLength 14. The short cast drops bits shifted past bit 15.
          outBitMask = (short) (outBitMask | offsetCode << codeLength);
          out[outRunner++] = (byte) (outBitMask >> 8);
          outBitMask = (short) (outBitMask << 8);
          codeLength += 8;

          // Leaves at least 8 free bits before the length code is added.
          if (codeLength < 8) {
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask <<= 8;
            codeLength += 8;
          }

          /* length code */
          int lengthBits;
          // From 4 up, a length in [2^k, 2^(k+1)) is sent as k - 1 one bits, a zero bit and its
          // low k bits; the minimum length 3 is a single 0 bit. Length 5 becomes 1001 and length
          // 20 becomes 11100100.
          if (token == 3) {
            /* single 0 bit */
            if (--codeLength <= 8) {
              // Clearing the whole buffer is enough: codeLength was at least 8 before the
              // decrement, so after the flush only the new 0 bit can still be pending.
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = 0;
              codeLength += 8;
            }
          } else if (token < 8) {
            // 4..7 plus 4 gives 8..11, that is 10 followed by the low two bits.
            token += 4;
            codeLength -= 4;
            outBitMask |= token << codeLength;
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
          } else if (token < 16) {
            // 8..15 plus 40 gives 48..55, that is 110 followed by three bits.
            token += 40;
            codeLength -= 6;
            outBitMask |= token << codeLength;
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
          } else if (token < 32) {
            // 16..31 plus 208 gives 224..239, a full byte placed and flushed at once, so
            // codeLength is unchanged.
            outBitMask = (short) (outBitMask | token + 208 << codeLength - 8);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
          } else if (token < 64) {
            // Four one bits, then token - 32 in 6 bits whose top bit is 0, form the 11110 prefix
            // of this range.
            codeLength -= 4;
            outBitMask = (short) (outBitMask | 15 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            codeLength -= 6;
            outBitMask = (short) (outBitMask | token - 32 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
          } else if (token < 128) {
            codeLength -= 5;
            outBitMask = (short) (outBitMask | 31 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            codeLength -= 7;
            outBitMask = (short) (outBitMask | token - 64 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
          } else if (token < 256) {
            codeLength -= 6;
            outBitMask = (short) (outBitMask | 63 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            outBitMask = (short) (outBitMask | token - 128 << codeLength - 8);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
          } else if (token < 512) {
            lengthBits = token & 0xff;
            codeLength -= 7;
            outBitMask = (short) (outBitMask | 127 << codeLength);
            if (codeLength <= 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            if (codeLength > 9) {
              codeLength -= 9;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              // codeLength is exactly 9 here, since the prefix step leaves at least 9 free bits.
              // The field fills the buffer down to bit 0, and both bytes go out.
              outBitMask = (short) (outBitMask | lengthBits);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            }
          } else if (token < 1024) {
            lengthBits = token & 0x1ff;
            outBitMask = (short) (outBitMask | 255 << codeLength - 8);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
            if (codeLength > 10) {
              codeLength -= 10;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
            } else {
              codeLength -= 2;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) ((short) (outBitMask << 8) | (lengthBits & 0xff) << codeLength);
            }
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
            codeLength += 8;
          } else if (token < 2048) {
            lengthBits = token & 0x3ff;
            if (codeLength < 9) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            codeLength -= 9;
            outBitMask = (short) (outBitMask | 511 << codeLength);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
            codeLength += 8;
            if (codeLength > 11) {
              codeLength -= 11;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else if (codeLength == 11) {
              outBitMask = (short) (outBitMask | lengthBits);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            } else {
              // With fewer than 11 bits free, the top bits of the field complete the buffer. The
              // remaining 11 - codeLength bits start a fresh one.
              outBitMask = (short) (outBitMask | lengthBits >> 11 - codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              codeLength = 16 - (11 - codeLength);
              outBitMask = (short) (lengthBits << codeLength);
            }
          } else if (token < 4096) {
            lengthBits = token & 0x7ff;
            if (codeLength > 10) {
              codeLength -= 10;
              outBitMask = (short) (outBitMask | 1023 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              codeLength -= 2;
              outBitMask = (short) (outBitMask | 3 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) ((short) (outBitMask << 8) | 255 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            }
            if (codeLength > 12) {
              codeLength -= 12;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
            } else {
              codeLength -= 4;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) ((short) (outBitMask << 8) | (lengthBits & 0xff) << codeLength);
            }
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
            codeLength += 8;
          } else if (token < 8192) {
            lengthBits = token & 0xfff;
            if (codeLength > 11) {
              codeLength -= 11;
              outBitMask = (short) (outBitMask | 2047 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else if (codeLength == 11) {
              outBitMask = (short) (outBitMask | 0x7ff);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            } else {
              outBitMask = (short) (outBitMask | 2047 >> 11 - codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              codeLength += 5;
              outBitMask = (short) (2047 << codeLength);
            }
            if (codeLength > 13) {
              codeLength -= 13;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              codeLength -= 5;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
              outBitMask = (short) (outBitMask | (lengthBits & 0xff) << codeLength - 8);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
            }
          } else if (token < 16384) {
            lengthBits = token & 0x1fff;
            if (codeLength > 12) {
              codeLength -= 12;
              outBitMask = (short) (outBitMask | 4095 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else if (codeLength == 12) {
              outBitMask = (short) (outBitMask | 0xfff);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            } else {
              outBitMask = (short) (outBitMask | 4095 >> 12 - codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              codeLength += 4;
              outBitMask = (short) (4095 << codeLength);
            }
            if (codeLength > 14) {
              codeLength -= 14;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              codeLength -= 6;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
              outBitMask = (short) (outBitMask | (lengthBits & 0xff) << codeLength - 8);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
            }
          } else if (token < 32768) {
            lengthBits = token & 0x3fff;
            if (codeLength > 13) {
              codeLength -= 13;
              outBitMask = (short) (outBitMask | 8191 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else if (codeLength == 13) {
              outBitMask = (short) (outBitMask | 0x1fff);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            } else {
              outBitMask = (short) (outBitMask | 8191 >> 13 - codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              codeLength += 3;
              outBitMask = (short) (8191 << codeLength);
            }
            if (codeLength > 15) {
              codeLength -= 15;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              codeLength -= 7;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
              outBitMask = (short) (outBitMask | (lengthBits & 0xff) << codeLength - 8);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
            }
          } else {
            // The 15-bit prefix 32766 is fourteen one bits and a zero, followed by the low 15 bits
            // of the length.
            lengthBits = token & 0x7fff;
            if (codeLength > 15) {
              codeLength -= 15;
              outBitMask = (short) (outBitMask | 32766 << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else if (codeLength == 15) {
              outBitMask = (short) (outBitMask | 0x7ffe);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              outBitMask = 0;
              codeLength = 16;
            } else {
              outBitMask = (short) (outBitMask | 32766 >> 15 - codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              out[outRunner++] = (byte) outBitMask;
              codeLength++;
              outBitMask = (short) (32766 << codeLength);
            }
            if (codeLength > 15) {
              codeLength -= 15;
              outBitMask = (short) (outBitMask | lengthBits << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
            } else {
              codeLength -= 7;
              outBitMask = (short) (outBitMask | (lengthBits >> 8 & 0xff) << codeLength);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
              codeLength += 8;
              outBitMask = (short) (outBitMask | (lengthBits & 0xff) << codeLength - 8);
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask = (short) (outBitMask << 8);
            }
          }
        } else {
          /* literal byte */
          if (outRunner + 2 > outEnd) {
            // A literal is sent only with at least three writable bytes left.
            outBufferFull = 1;
            break;
          }
          if ((ch & 0x80) == 0) {
            /* 8 bits as is */
            if (codeLength < 8) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
            // At least 8 bits are free here, so the byte is placed at codeLength - 8 and flushed,
            // leaving codeLength unchanged.
            outBitMask = (short) (outBitMask | ((short) ch & 0xff) << codeLength - 8);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
          } else {
            /* 9 bits: 1 followed by the low 7 bits */
            byte lowBits = (byte) (ch & 0x7f);
            if (codeLength < 9) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
              if (codeLength < 9) {
                out[outRunner++] = (byte) (outBitMask >> 8);
                outBitMask <<= 8;
                codeLength += 8;
              }
            }
            // 0x100 | lowBits is nine bits starting with 10, so a byte with bit 7 set goes out as
            // 1, 0 and its low 7 bits; 0xe9 becomes 101101001. After the flush, codeLength is one
            // lower.
            outBitMask = (short) (outBitMask | (lowBits | 0x100) << codeLength - 9);
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask = (short) (outBitMask << 8);
            codeLength--;
          }
        }
      } while (inUNum < rowLimit);
    }

    /* remaining input bytes are written as literals */
    if (inUNum < offsetMark + 1 && outBufferFull == 0) {
      // Bytes left after the match loop, which is all of them for blocks of up to three bytes, go
      // into the history but not the hash table. They are sent as literals, each entering the
      // history before its space check.
      do {
        byte ch = in[inUNum++];
        history[lengthTmp++] = ch;
        if (outRunner + 2 > outEnd) {
          outBufferFull = 1;
          break;
        }
        if ((ch & 0x80) == 0) {
          if (codeLength < 8) {
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask <<= 8;
            codeLength += 8;
          }
          outBitMask = (short) (outBitMask | ((short) ch & 0xff) << codeLength - 8);
          out[outRunner++] = (byte) (outBitMask >> 8);
          outBitMask = (short) (outBitMask << 8);
        } else {
          byte lowBits = (byte) (ch & 0x7f);
          if (codeLength < 9) {
            out[outRunner++] = (byte) (outBitMask >> 8);
            outBitMask <<= 8;
            codeLength += 8;
            if (codeLength < 9) {
              out[outRunner++] = (byte) (outBitMask >> 8);
              outBitMask <<= 8;
              codeLength += 8;
            }
          }
          outBitMask = (short) (outBitMask | (lowBits | 0x100) << codeLength - 9);
          out[outRunner++] = (byte) (outBitMask >> 8);
          outBitMask = (short) (outBitMask << 8);
          codeLength--;
        }
      } while (inUNum <= offsetMark);
    }

    /* output bit stream buffer if necessary */
    if (codeLength != 16 && outBufferFull == 0) {
      // Writes the top byte of the bit buffer; its bits below the pending ones are zero.
      out[outRunner++] = (byte) (outBitMask >> 8);
    }

    // Positions are saved even for a fallback, where resetState then moves length past capacity.
    bufHold.length = lengthTmp;
    bufHold.offset = hStartOffset;

    // Accepted only when the output is no longer than the consumed input and space never ran out;
    // equal sizes still count as compressed.
    if (outRunner - outOffset <= inUNum - inOffset && outBufferFull == 0) {
      int flags = tuple1 | 0x20;

      /* previous block was sent uncompressed: report the history reset */
      if ((bufHold.limit & 0x80) != 0) {
        // After a fallback, length was past capacity, so this block restarted its history and set
        // 0x40. That bit is swapped for 0x80, and the mark is cleared so it is reported once.
        bufHold.limit &= ~0x80;
        flags = (flags | 0x80) & ~0x40;
      }

      // Stores an absolute index, not a count; compress subtracts outOffset.
      outLength[0] = outRunner;
      return flags;
    }

    /* output would not be smaller than input: send the block uncompressed */
    resetState(bufHold, 0, 1);
    // resetState zeroes the history and hash table and puts length past capacity, so the next
    // block restarts, and this mark makes the next compressed block report it. outLength[0] is
    // left as passed, and out may hold partial output.
    bufHold.limit |= 0x80;
    return 0;
  }
}
