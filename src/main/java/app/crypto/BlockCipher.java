/*
 * Implements a table-driven block cipher on 16-byte blocks in cipher-block-chaining mode, packing
 * every 32-bit word little-endian from byte arrays. initTables must run first: it fills the two
 * substitution boxes from the strings and derives eight 256-entry lookup tables that fold
 * substitution and column mixing into one lookup per byte. Key expansion and block processing read
 * these static tables, so they depend on that call. expandKey turns a 4-, 6- or 8-word key into an
 * encryption schedule, prepareDecryptKey reorders and remixes that schedule for decryption, and
 * processBlocks dispatches to the CBC encrypt or decrypt loop, which reads and updates the
 * caller's chaining vector.
 */
package app.crypto;

/**
 * All state is static, so one set of tables is shared by every caller of the class.
 */
public class BlockCipher {
    // Source text for the substitution boxes; each character supplies one table byte.
    private static String sboxForwardText =
        "\143\174\167\173\362\153\157\305\060\001\147\053\376\327\253\166" +
        "\312\202\311\175\372\131\107\360\255\324\242\257\234\244\162\300" +
        "\267\375\223\046\066\077\367\314\064\245\345\361\161\330\061\025" +
        "\004\307\043\303\030\226\005\232\007\022\200\342\353\047\262\165" +
        "\011\203\054\032\033\156\132\240\122\073\326\263\051\343\057\204" +
        "\123\321\000\355\040\374\261\133\152\313\276\071\112\114\130\317" +
        "\320\357\252\373\103\115\063\205\105\371\002\177\120\074\237\250" +
        "\121\243\100\217\222\235\070\365\274\266\332\041\020\377\363\322" +
        "\315\014\023\354\137\227\104\027\304\247\176\075\144\135\031\163" +
        "\140\201\117\334\042\052\220\210\106\356\270\024\336\136\013\333" +
        "\340\062\072\012\111\006\044\134\302\323\254\142\221\225\344\171" +
        "\347\310\067\155\215\325\116\251\154\126\364\352\145\172\256\010" +
        "\272\170\045\056\034\246\264\306\350\335\164\037\113\275\213\212" +
        "\160\076\265\146\110\003\366\016\141\065\127\271\206\301\035\236" +
        "\341\370\230\021\151\331\216\224\233\036\207\351\316\125\050\337" +
        "\214\241\211\015\277\346\102\150\101\231\055\017\260\124\273\026";
    /**
     * Same layout as the forward text; initTables copies both strings character by character, so
     * each must hold exactly 256 characters, and only the low eight bits of each character are
     * kept.
     */
    private static String sboxInverseText =
        "\122\011\152\325\060\066\245\070\277\100\243\236\201\363\327\373" +
        "\174\343\071\202\233\057\377\207\064\216\103\104\304\336\351\313" +
        "\124\173\224\062\246\302\043\075\356\114\225\013\102\372\303\116" +
        "\010\056\241\146\050\331\044\262\166\133\242\111\155\213\321\045" +
        "\162\370\366\144\206\150\230\026\324\244\134\314\135\145\266\222" +
        "\154\160\110\120\375\355\271\332\136\025\106\127\247\215\235\204" +
        "\220\330\253\000\214\274\323\012\367\344\130\005\270\263\105\006" +
        "\320\054\036\217\312\077\017\002\301\257\275\003\001\023\212\153" +
        "\072\221\021\101\117\147\334\352\227\362\317\316\360\264\346\163" +
        "\226\254\164\042\347\255\065\205\342\371\067\350\034\165\337\156" +
        "\107\361\032\161\035\051\305\211\157\267\142\016\252\030\276\033" +
        "\374\126\076\113\306\322\171\040\232\333\300\376\170\315\132\364" +
        "\037\335\250\063\210\007\307\061\261\022\020\131\047\200\354\137" +
        "\140\121\177\251\031\265\112\015\055\345\172\237\223\311\234\357" +
        "\240\340\073\115\256\052\365\260\310\353\273\074\203\123\231\141" +
        "\027\053\004\176\272\167\326\046\341\151\024\143\125\041\014\175";
    /**
     * Null until initTables runs; expandKey, prepareDecryptKey and the encryption loop index it
     * directly.
     */
    private static byte[] sbox;
    /**
     * Used only by the final decryption round; for prepareDecryptKey to work, inverseSbox[sbox[b]]
     * must equal b for every byte b.
     */
    private static byte[] inverseSbox;
    /**
     * Each entry packs the mixed column produced by one substituted byte s, low byte first: 2·s,
     * s, s, 3·s in GF(2^8).
     */
    private static int[] encTable0;
    /**
     * encTable1 to encTable3 hold the encTable0 words rotated left by 8, 16 and 24 bits, one table
     * per input row, so a round needs no separate shifting.
     */
    private static int[] encTable1;
    private static int[] encTable2;
    private static int[] encTable3;
    /**
     * Each entry packs the inverse column mix of inverseSbox[x], low byte first: 14·s, 9·s, 13·s,
     * 11·s; decTable1 to decTable3 are its 8-, 16- and 24-bit rotations.
     */
    private static int[] decTable0;
    private static int[] decTable1;
    private static int[] decTable2;
    private static int[] decTable3;
    /**
     * Becomes 1 only after every table is filled, which makes initTables run its work once.
     */
    private static int initialized = 0;

    // Expands a key of 4, 6 or 8 little-endian words into the round key schedule.
    public static int expandKey(final byte[] key, int offset, final int words, final int[] result) {
        // w indexes the last word already filled; each pass reads result[w], advances w, then
        // writes the new result[w].
        int w = words - 1;
        // Index of the last schedule word: words*4+28 words in all, i.e. 44, 52 or 60 for 4, 6 or
        // 8 key words, four words for each of words+7 round keys; result must be at least that
        // long.
        final int terminus = words * 4 + 28 - 1;
        int r_con = 0x01;
        // key[offset] becomes the low byte, so the first key byte is byte 0 of the word in every
        // later shift.
        result[0] = ((key[offset + 3] & 255) << 24)
                | ((key[offset + 2] & 255) << 16)
                | ((key[offset + 1] & 255) << 8)
                | (key[offset] & 255);
        result[1] = ((key[offset + 4 + 3] & 255) << 24)
                | ((key[offset + 4 + 2] & 255) << 16)
                | ((key[offset + 4 + 1] & 255) << 8)
                | (key[offset + 4] & 255);
        result[2] = ((key[offset + 8 + 3] & 255) << 24)
                | ((key[offset + 8 + 2] & 255) << 16)
                | ((key[offset + 8 + 1] & 255) << 8)
                | (key[offset + 8] & 255);
        result[3] = ((key[offset + 12 + 3] & 255) << 24)
                | ((key[offset + 12 + 2] & 255) << 16)
                | ((key[offset + 12 + 1] & 255) << 8)
                | (key[offset + 12] & 255);
        if (words == 4) {
            offset += 16;
        } else if (words == 6) {
            result[4] = ((key[offset + 16 + 3] & 255) << 24)
                    | ((key[offset + 16 + 2] & 255) << 16)
                    | ((key[offset + 16 + 1] & 255) << 8)
                    | (key[offset + 16] & 255);
            result[5] = ((key[offset + 20 + 3] & 255) << 24)
                    | ((key[offset + 20 + 2] & 255) << 16)
                    | ((key[offset + 20 + 1] & 255) << 8)
                    | (key[offset + 20] & 255);
            offset += 24;
        } else {
            // The first four words are already stored and 16 key bytes read by this point, so an
            // unsupported count still overwrites result[0..3] before returning -1.
            if (words != 8) {
                return -1;
            }
            result[4] = ((key[offset + 16 + 3] & 255) << 24)
                    | ((key[offset + 16 + 2] & 255) << 16)
                    | ((key[offset + 16 + 1] & 255) << 8)
                    | (key[offset + 16] & 255);
            result[5] = ((key[offset + 20 + 3] & 255) << 24)
                    | ((key[offset + 20 + 2] & 255) << 16)
                    | ((key[offset + 20 + 1] & 255) << 8)
                    | (key[offset + 20] & 255);
            result[6] = ((key[offset + 24 + 3] & 255) << 24)
                    | ((key[offset + 24 + 2] & 255) << 16)
                    | ((key[offset + 24 + 1] & 255) << 8)
                    | (key[offset + 24] & 255);
            result[7] = ((key[offset + 28 + 3] & 255) << 24)
                    | ((key[offset + 28 + 2] & 255) << 16)
                    | ((key[offset + 28 + 1] & 255) << 8)
                    | (key[offset + 28] & 255);
            offset += 32;
        }
        do {
            int key_word = result[w++];
            // Position of the new word within its key-length group: 0 starts a group and gets the
            // full transform; for an 8-word key, position 4 gets substitution only.
            byte key_terminus_word = (byte) (w % words);
            // With byte 0 in the low bits, the packed result puts sbox of bytes 1, 2, 3 and 0 into
            // positions 0 to 3, a one-byte rotation, and the XOR with r_con touches only byte 0.
            if (key_terminus_word == 0) {
                // Rotate, substitute and mix in the round constant.
                key_word = (((sbox[key_word & 255] & 255) << 24)
                        | ((sbox[(key_word >> 24) & 255] & 255) << 16)
                        | ((sbox[(key_word >> 16) & 255] & 255) << 8)
                        | (sbox[(key_word >> 8) & 255] & 255)) ^ r_con;
                // r_con doubles each group; past 128 the shift sets bit 8, and 27 is 256 reduced
                // by the field polynomial, so the sequence runs 1, 2, 4, ..., 128, 27, 54.
                r_con <<= 1;
                if ((r_con & 256) != 0) {
                    r_con = 27;
                }
            } else if (words == 8 && key_terminus_word == 4) {
                // Every byte is substituted in place with no rotation and no constant; for an
                // 8-word key this hits w = 12, 20, 28 and so on.
                key_word = (sbox[key_word & 255] & 255)
                        | ((sbox[(key_word >> 8) & 255] & 255) << 8)
                        | ((sbox[(key_word >> 16) & 255] & 255) << 16)
                        | ((sbox[(key_word >> 24) & 255] & 255) << 24);
            }
            // Each new word is the transformed previous word XOR the word one key length back,
            // e.g. for a 4-word key result[4] = f(result[3]) ^ result[0] and result[5] = result[4]
            // ^ result[1].
            result[w] = result[w - words] ^ key_word;
        } while (w < terminus);
        return 0;
    }

    // Builds the decryption schedule: reverses the round key order and applies the inverse column mix.
    public static int prepareDecryptKey(final byte[] key, final int key_offset, final int compute_key_words, final int[] result) {
        int rounds = compute_key_words + 6 - 2;
        // The -1 of an unsupported key length is passed on before any reordering.
        int prev = expandKey(key, key_offset, compute_key_words, result);
        if (prev != 0) {
            return prev;
        }
        // Swaps whole 4-word round keys from both ends toward the middle; for a 4-word key
        // key_index starts at 40, pairs 0/40, 4/36, 8/32, 12/28, 16/24, and stops when both reach
        // 20, leaving the middle key in place.
        int key_index2 = 0;
        int key_index = (compute_key_words + 6) * 4;
        do {
            int key_word = result[key_index + 0];
            int key_word2 = result[key_index + 1];
            int key_word3 = result[key_index + 2];
            int key_word4 = result[key_index + 3];
            result[key_index + 0] = result[key_index2 + 0];
            result[key_index + 1] = result[key_index2 + 1];
            result[key_index + 2] = result[key_index2 + 2];
            result[key_index + 3] = result[key_index2 + 3];
            result[key_index2 + 0] = key_word;
            result[key_index2 + 1] = key_word2;
            result[key_index2 + 2] = key_word3;
            result[key_index2 + 3] = key_word4;
            key_index2 += 4;
            key_index -= 4;
        } while (key_index2 < key_index);
        // i = words+5 counts the inner round keys, 9 for a 4-word key, covering result[4] through
        // result[39]; the first and last keys are plain XOR whitening and stay unmixed.
        int i = compute_key_words + 6 - 1;
        int mix_index = 4;
        do {
            int key_word5 = result[mix_index + 0];
            int key_word6 = result[mix_index + 1];
            int key_word7 = result[mix_index + 2];
            int key_word8 = result[mix_index + 3];
            // decTable entries are built from inverseSbox, so looking them up at sbox[b] cancels
            // the substitution and leaves only the inverse column mix of the key word;
            // decryptBlocks can then XOR these keys straight after its table lookups.
            result[mix_index + 0] = decTable0[sbox[key_word5 & 255] & 255]
                    ^ decTable1[sbox[(key_word5 >> 8) & 255] & 255]
                    ^ decTable2[sbox[(key_word5 >> 16) & 255] & 255]
                    ^ decTable3[sbox[(key_word5 >> 24) & 255] & 255];
            result[mix_index + 1] = decTable0[sbox[key_word6 & 255] & 255]
                    ^ decTable1[sbox[(key_word6 >> 8) & 255] & 255]
                    ^ decTable2[sbox[(key_word6 >> 16) & 255] & 255]
                    ^ decTable3[sbox[(key_word6 >> 24) & 255] & 255];
            result[mix_index + 2] = decTable0[sbox[key_word7 & 255] & 255]
                    ^ decTable1[sbox[(key_word7 >> 8) & 255] & 255]
                    ^ decTable2[sbox[(key_word7 >> 16) & 255] & 255]
                    ^ decTable3[sbox[(key_word7 >> 24) & 255] & 255];
            result[mix_index + 3] = decTable0[sbox[key_word8 & 255] & 255]
                    ^ decTable1[sbox[(key_word8 >> 8) & 255] & 255]
                    ^ decTable2[sbox[(key_word8 >> 16) & 255] & 255]
                    ^ decTable3[sbox[(key_word8 >> 24) & 255] & 255];
            mix_index += 4;
        } while (--i != 0);
        // Returns 0 on success; result now holds the decryption schedule in place of the
        // encryption one.
        return 0;
    }

    // CBC encryption of the given number of 16-byte blocks; the chaining value is read from and written back to iv.
    public static void encryptBlocks(final byte[] input, int in_from, final byte[] output, int out_from, final int[] keys, int blocks, final byte[] iv, final int iv_from, final int block_count) {
        // keySub carries the chaining value, first the IV and then each ciphertext block; ctx2
        // holds the current plaintext words.
        int[] keySub = new int[4];
        int[] ctx2 = new int[4];
        keySub[0] = ((iv[iv_from + 0 + 3] & 255) << 24) | ((iv[iv_from + 0 + 2] & 255) << 16) | ((iv[iv_from + 0 + 1] & 255) << 8) | (iv[iv_from + 0] & 255);
        keySub[1] = ((iv[iv_from + 4 + 3] & 255) << 24) | ((iv[iv_from + 4 + 2] & 255) << 16) | ((iv[iv_from + 4 + 1] & 255) << 8) | (iv[iv_from + 4] & 255);
        keySub[2] = ((iv[iv_from + 8 + 3] & 255) << 24) | ((iv[iv_from + 8 + 2] & 255) << 16) | ((iv[iv_from + 8 + 1] & 255) << 8) | (iv[iv_from + 8] & 255);
        keySub[3] = ((iv[iv_from + 12 + 3] & 255) << 24) | ((iv[iv_from + 12 + 2] & 255) << 16) | ((iv[iv_from + 12 + 1] & 255) << 8) | (iv[iv_from + 12] & 255);
        // A count of zero or less skips the loop, and the IV is written back unchanged.
        for (; blocks > 0; blocks--) {
            // The whole block is read into ctx2 before any output byte is written, so input and
            // output may be the same array at the same offset.
            ctx2[0] = ((input[in_from + 0 + 3] & 255) << 24) | ((input[in_from + 0 + 2] & 255) << 16) | ((input[in_from + 0 + 1] & 255) << 8) | (input[in_from + 0] & 255);
            ctx2[1] = ((input[in_from + 4 + 3] & 255) << 24) | ((input[in_from + 4 + 2] & 255) << 16) | ((input[in_from + 4 + 1] & 255) << 8) | (input[in_from + 4] & 255);
            ctx2[2] = ((input[in_from + 8 + 3] & 255) << 24) | ((input[in_from + 8 + 2] & 255) << 16) | ((input[in_from + 8 + 1] & 255) << 8) | (input[in_from + 8] & 255);
            ctx2[3] = ((input[in_from + 12 + 3] & 255) << 24) | ((input[in_from + 12 + 2] & 255) << 16) | ((input[in_from + 12 + 1] & 255) << 8) | (input[in_from + 12] & 255);
            // CBC chaining and the first key whitening combine into one XOR: plaintext ^ previous
            // ciphertext ^ first round key.
            int blk0 = ctx2[0] ^ keySub[0] ^ keys[0];
            int blk1 = ctx2[1] ^ keySub[1] ^ keys[1];
            int blk2 = ctx2[2] ^ keySub[2] ^ keys[2];
            int blk3 = ctx2[3] ^ keySub[3] ^ keys[3];
            int round;
            // block_count is the round count and must match the schedule, words+6, e.g. 10 for a
            // 4-word key; each pass does two rounds, so for 10 it runs with round = 0, 2, 4, 6
            // (keys[4..35]) and exits at round = 8, and it assumes an even count.
            for (round = 0; round < block_count - 2; round += 2) {
                // Output word j takes byte 0 of column j, byte 1 of column j+1, byte 2 of j+2 and
                // byte 3 of j+3, which applies the row shift; the four XORed table words form the
                // mixed column.
                int ref0 = encTable0[blk0 & 255] ^ encTable1[(blk1 >> 8) & 255] ^ encTable2[(blk2 >> 16) & 255] ^ encTable3[(blk3 >> 24) & 255] ^ keys[4 + round * 4];
                int ref1 = encTable0[blk1 & 255] ^ encTable1[(blk2 >> 8) & 255] ^ encTable2[(blk3 >> 16) & 255] ^ encTable3[(blk0 >> 24) & 255] ^ keys[4 + round * 4 + 1];
                int ref2 = encTable0[blk2 & 255] ^ encTable1[(blk3 >> 8) & 255] ^ encTable2[(blk0 >> 16) & 255] ^ encTable3[(blk1 >> 24) & 255] ^ keys[4 + round * 4 + 2];
                int ref3 = encTable0[blk3 & 255] ^ encTable1[(blk0 >> 8) & 255] ^ encTable2[(blk1 >> 16) & 255] ^ encTable3[(blk2 >> 24) & 255] ^ keys[4 + round * 4 + 3];
                blk0 = encTable0[ref0 & 255] ^ encTable1[(ref1 >> 8) & 255] ^ encTable2[(ref2 >> 16) & 255] ^ encTable3[(ref3 >> 24) & 255] ^ keys[4 + (round + 1) * 4];
                blk1 = encTable0[ref1 & 255] ^ encTable1[(ref2 >> 8) & 255] ^ encTable2[(ref3 >> 16) & 255] ^ encTable3[(ref0 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 1];
                blk2 = encTable0[ref2 & 255] ^ encTable1[(ref3 >> 8) & 255] ^ encTable2[(ref0 >> 16) & 255] ^ encTable3[(ref1 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 2];
                blk3 = encTable0[ref3 & 255] ^ encTable1[(ref0 >> 8) & 255] ^ encTable2[(ref1 >> 16) & 255] ^ encTable3[(ref2 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 3];
            }
            // The last full round, using keys[4 + round*4]: keys[36..39] when block_count is 10.
            int ref02 = encTable0[blk0 & 255] ^ encTable1[(blk1 >> 8) & 255] ^ encTable2[(blk2 >> 16) & 255] ^ encTable3[(blk3 >> 24) & 255] ^ keys[4 + round * 4];
            int ref12 = encTable0[blk1 & 255] ^ encTable1[(blk2 >> 8) & 255] ^ encTable2[(blk3 >> 16) & 255] ^ encTable3[(blk0 >> 24) & 255] ^ keys[4 + round * 4 + 1];
            int ref22 = encTable0[blk2 & 255] ^ encTable1[(blk3 >> 8) & 255] ^ encTable2[(blk0 >> 16) & 255] ^ encTable3[(blk1 >> 24) & 255] ^ keys[4 + round * 4 + 2];
            int ref32 = encTable0[blk3 & 255] ^ encTable1[(blk0 >> 8) & 255] ^ encTable2[(blk1 >> 16) & 255] ^ encTable3[(blk2 >> 24) & 255] ^ keys[4 + round * 4 + 3];
            // Final round: substitution and shift only, no column mix.
            keySub[0] = ((sbox[ref02 & 255] & 255) | ((sbox[(ref12 >> 8) & 255] & 255) << 8) | ((sbox[(ref22 >> 16) & 255] & 255) << 16)
                    | ((sbox[(ref32 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4];
            keySub[1] = ((sbox[ref12 & 255] & 255) | ((sbox[(ref22 >> 8) & 255] & 255) << 8) | ((sbox[(ref32 >> 16) & 255] & 255) << 16)
                    | ((sbox[(ref02 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 1];
            keySub[2] = ((sbox[ref22 & 255] & 255) | ((sbox[(ref32 >> 8) & 255] & 255) << 8) | ((sbox[(ref02 >> 16) & 255] & 255) << 16)
                    | ((sbox[(ref12 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 2];
            keySub[3] = ((sbox[ref32 & 255] & 255) | ((sbox[(ref02 >> 8) & 255] & 255) << 8) | ((sbox[(ref12 >> 16) & 255] & 255) << 16)
                    | ((sbox[(ref22 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 3];
            // keySub now holds the ciphertext, finished with keys[40..43] for 10 rounds; it is
            // written out little-endian and, left in keySub, chains into the next block.
            output[out_from + 0] = (byte) (keySub[0] & 255);
            output[out_from + 0 + 1] = (byte) ((keySub[0] >> 8) & 255);
            output[out_from + 0 + 2] = (byte) ((keySub[0] >> 16) & 255);
            output[out_from + 0 + 3] = (byte) ((keySub[0] >> 24) & 255);
            output[out_from + 4] = (byte) (keySub[1] & 255);
            output[out_from + 4 + 1] = (byte) ((keySub[1] >> 8) & 255);
            output[out_from + 4 + 2] = (byte) ((keySub[1] >> 16) & 255);
            output[out_from + 4 + 3] = (byte) ((keySub[1] >> 24) & 255);
            output[out_from + 8] = (byte) (keySub[2] & 255);
            output[out_from + 8 + 1] = (byte) ((keySub[2] >> 8) & 255);
            output[out_from + 8 + 2] = (byte) ((keySub[2] >> 16) & 255);
            output[out_from + 8 + 3] = (byte) ((keySub[2] >> 24) & 255);
            output[out_from + 12] = (byte) (keySub[3] & 255);
            output[out_from + 12 + 1] = (byte) ((keySub[3] >> 8) & 255);
            output[out_from + 12 + 2] = (byte) ((keySub[3] >> 16) & 255);
            output[out_from + 12 + 3] = (byte) ((keySub[3] >> 24) & 255);
            // Both offsets advance one block; buffers must hold blocks*16 bytes from their start
            // offsets.
            in_from += 16;
            out_from += 16;
        }
        // keySub holds the last ciphertext block, stored back so a later call continues the same
        // chain.
        iv[iv_from + 0] = (byte) (keySub[0] & 255);
        iv[iv_from + 0 + 1] = (byte) ((keySub[0] >> 8) & 255);
        iv[iv_from + 0 + 2] = (byte) ((keySub[0] >> 16) & 255);
        iv[iv_from + 0 + 3] = (byte) ((keySub[0] >> 24) & 255);
        iv[iv_from + 4] = (byte) (keySub[1] & 255);
        iv[iv_from + 4 + 1] = (byte) ((keySub[1] >> 8) & 255);
        iv[iv_from + 4 + 2] = (byte) ((keySub[1] >> 16) & 255);
        iv[iv_from + 4 + 3] = (byte) ((keySub[1] >> 24) & 255);
        iv[iv_from + 8] = (byte) (keySub[2] & 255);
        iv[iv_from + 8 + 1] = (byte) ((keySub[2] >> 8) & 255);
        iv[iv_from + 8 + 2] = (byte) ((keySub[2] >> 16) & 255);
        iv[iv_from + 8 + 3] = (byte) ((keySub[2] >> 24) & 255);
        iv[iv_from + 12] = (byte) (keySub[3] & 255);
        iv[iv_from + 12 + 1] = (byte) ((keySub[3] >> 8) & 255);
        iv[iv_from + 12 + 2] = (byte) ((keySub[3] >> 16) & 255);
        iv[iv_from + 12 + 3] = (byte) ((keySub[3] >> 24) & 255);
    }

    // CBC decryption of the given number of 16-byte blocks; the chaining value is read from and written back to iv.
    private static void decryptBlocks(final byte[] input, int in_from, final byte[] output, int out_from, final int[] keys, int blocks, final byte[] iv, final int iv_from, final int block_count) {
        // keySub holds the previous ciphertext, initially the IV; ctx2 keeps the current
        // ciphertext so it survives the output write and can become the next chaining value.
        int[] keySub = new int[4];
        int[] ctx2 = new int[4];
        keySub[0] = ((iv[iv_from + 0 + 3] & 255) << 24) | ((iv[iv_from + 0 + 2] & 255) << 16) | ((iv[iv_from + 0 + 1] & 255) << 8) | (iv[iv_from + 0] & 255);
        keySub[1] = ((iv[iv_from + 4 + 3] & 255) << 24) | ((iv[iv_from + 4 + 2] & 255) << 16) | ((iv[iv_from + 4 + 1] & 255) << 8) | (iv[iv_from + 4] & 255);
        keySub[2] = ((iv[iv_from + 8 + 3] & 255) << 24) | ((iv[iv_from + 8 + 2] & 255) << 16) | ((iv[iv_from + 8 + 1] & 255) << 8) | (iv[iv_from + 8] & 255);
        keySub[3] = ((iv[iv_from + 12 + 3] & 255) << 24) | ((iv[iv_from + 12 + 2] & 255) << 16) | ((iv[iv_from + 12 + 1] & 255) << 8) | (iv[iv_from + 12] & 255);
        for (; blocks > 0; blocks--) {
            ctx2[0] = ((input[in_from + 0 + 3] & 255) << 24) | ((input[in_from + 0 + 2] & 255) << 16) | ((input[in_from + 0 + 1] & 255) << 8) | (input[in_from + 0] & 255);
            ctx2[1] = ((input[in_from + 4 + 3] & 255) << 24) | ((input[in_from + 4 + 2] & 255) << 16) | ((input[in_from + 4 + 1] & 255) << 8) | (input[in_from + 4] & 255);
            ctx2[2] = ((input[in_from + 8 + 3] & 255) << 24) | ((input[in_from + 8 + 2] & 255) << 16) | ((input[in_from + 8 + 1] & 255) << 8) | (input[in_from + 8] & 255);
            ctx2[3] = ((input[in_from + 12 + 3] & 255) << 24) | ((input[in_from + 12 + 2] & 255) << 16) | ((input[in_from + 12 + 1] & 255) << 8) | (input[in_from + 12] & 255);
            // keys must come from prepareDecryptKey, where keys[0..3] is the last encryption round
            // key.
            int blk0 = ctx2[0] ^ keys[0];
            int blk1 = ctx2[1] ^ keys[1];
            int blk2 = ctx2[2] ^ keys[2];
            int blk3 = ctx2[3] ^ keys[3];
            int round;
            // Same pairing as encryption: for 10 rounds the loop exits at round = 8, leaving one
            // full and one final round.
            for (round = 0; round < block_count - 2; round += 2) {
                // Rows shift the other way: output word j takes byte 1 from column j-1, byte 2
                // from j-2 and byte 3 from j+1, undoing the encryption shift.
                int ref0 = decTable0[blk0 & 255] ^ decTable1[(blk3 >> 8) & 255] ^ decTable2[(blk2 >> 16) & 255] ^ decTable3[(blk1 >> 24) & 255] ^ keys[4 + round * 4];
                int ref1 = decTable0[blk1 & 255] ^ decTable1[(blk0 >> 8) & 255] ^ decTable2[(blk3 >> 16) & 255] ^ decTable3[(blk2 >> 24) & 255] ^ keys[4 + round * 4 + 1];
                int ref2 = decTable0[blk2 & 255] ^ decTable1[(blk1 >> 8) & 255] ^ decTable2[(blk0 >> 16) & 255] ^ decTable3[(blk3 >> 24) & 255] ^ keys[4 + round * 4 + 2];
                int ref3 = decTable0[blk3 & 255] ^ decTable1[(blk2 >> 8) & 255] ^ decTable2[(blk1 >> 16) & 255] ^ decTable3[(blk0 >> 24) & 255] ^ keys[4 + round * 4 + 3];
                blk0 = decTable0[ref0 & 255] ^ decTable1[(ref3 >> 8) & 255] ^ decTable2[(ref2 >> 16) & 255] ^ decTable3[(ref1 >> 24) & 255] ^ keys[4 + (round + 1) * 4];
                blk1 = decTable0[ref1 & 255] ^ decTable1[(ref0 >> 8) & 255] ^ decTable2[(ref3 >> 16) & 255] ^ decTable3[(ref2 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 1];
                blk2 = decTable0[ref2 & 255] ^ decTable1[(ref1 >> 8) & 255] ^ decTable2[(ref0 >> 16) & 255] ^ decTable3[(ref3 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 2];
                blk3 = decTable0[ref3 & 255] ^ decTable1[(ref2 >> 8) & 255] ^ decTable2[(ref1 >> 16) & 255] ^ decTable3[(ref0 >> 24) & 255] ^ keys[4 + (round + 1) * 4 + 3];
            }
            // The last full round, with keys already remixed by prepareDecryptKey.
            int ref02 = decTable0[blk0 & 255] ^ decTable1[(blk3 >> 8) & 255] ^ decTable2[(blk2 >> 16) & 255] ^ decTable3[(blk1 >> 24) & 255] ^ keys[4 + round * 4];
            int ref12 = decTable0[blk1 & 255] ^ decTable1[(blk0 >> 8) & 255] ^ decTable2[(blk3 >> 16) & 255] ^ decTable3[(blk2 >> 24) & 255] ^ keys[4 + round * 4 + 1];
            int ref22 = decTable0[blk2 & 255] ^ decTable1[(blk1 >> 8) & 255] ^ decTable2[(blk0 >> 16) & 255] ^ decTable3[(blk3 >> 24) & 255] ^ keys[4 + round * 4 + 2];
            int ref32 = decTable0[blk3 & 255] ^ decTable1[(blk2 >> 8) & 255] ^ decTable2[(blk1 >> 16) & 255] ^ decTable3[(blk0 >> 24) & 255] ^ keys[4 + round * 4 + 3];
            // Final round: inverse substitution and shift only, no column mix.
            int plain0 = ((inverseSbox[ref02 & 255] & 255) | ((inverseSbox[(ref32 >> 8) & 255] & 255) << 8) | ((inverseSbox[(ref22 >> 16) & 255] & 255) << 16)
                    | ((inverseSbox[(ref12 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4];
            int plain1 = ((inverseSbox[ref12 & 255] & 255) | ((inverseSbox[(ref02 >> 8) & 255] & 255) << 8) | ((inverseSbox[(ref32 >> 16) & 255] & 255) << 16)
                    | ((inverseSbox[(ref22 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 1];
            int plain2 = ((inverseSbox[ref22 & 255] & 255) | ((inverseSbox[(ref12 >> 8) & 255] & 255) << 8) | ((inverseSbox[(ref02 >> 16) & 255] & 255) << 16)
                    | ((inverseSbox[(ref32 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 2];
            int plain3 = ((inverseSbox[ref32 & 255] & 255) | ((inverseSbox[(ref22 >> 8) & 255] & 255) << 8) | ((inverseSbox[(ref12 >> 16) & 255] & 255) << 16)
                    | ((inverseSbox[(ref02 >> 24) & 255] & 255) << 24)) ^ keys[4 + (round + 1) * 4 + 3];
            // XOR with the previous ciphertext completes CBC decryption of this block.
            keySub[0] ^= plain0;
            keySub[1] ^= plain1;
            keySub[2] ^= plain2;
            keySub[3] ^= plain3;
            output[out_from + 0] = (byte) (keySub[0] & 255);
            output[out_from + 0 + 1] = (byte) ((keySub[0] >> 8) & 255);
            output[out_from + 0 + 2] = (byte) ((keySub[0] >> 16) & 255);
            output[out_from + 0 + 3] = (byte) ((keySub[0] >> 24) & 255);
            output[out_from + 4] = (byte) (keySub[1] & 255);
            output[out_from + 4 + 1] = (byte) ((keySub[1] >> 8) & 255);
            output[out_from + 4 + 2] = (byte) ((keySub[1] >> 16) & 255);
            output[out_from + 4 + 3] = (byte) ((keySub[1] >> 24) & 255);
            output[out_from + 8] = (byte) (keySub[2] & 255);
            output[out_from + 8 + 1] = (byte) ((keySub[2] >> 8) & 255);
            output[out_from + 8 + 2] = (byte) ((keySub[2] >> 16) & 255);
            output[out_from + 8 + 3] = (byte) ((keySub[2] >> 24) & 255);
            output[out_from + 12] = (byte) (keySub[3] & 255);
            output[out_from + 12 + 1] = (byte) ((keySub[3] >> 8) & 255);
            output[out_from + 12 + 2] = (byte) ((keySub[3] >> 16) & 255);
            output[out_from + 12 + 3] = (byte) ((keySub[3] >> 24) & 255);
            // The ciphertext block becomes the chaining value for the next block.
            System.arraycopy(ctx2, 0, keySub, 0, 4);
            in_from += 16;
            out_from += 16;
        }
        // Stores the last ciphertext block read, or the original IV when no block ran, so the next
        // call continues the chain.
        iv[iv_from + 0] = (byte) (keySub[0] & 255);
        iv[iv_from + 0 + 1] = (byte) ((keySub[0] >> 8) & 255);
        iv[iv_from + 0 + 2] = (byte) ((keySub[0] >> 16) & 255);
        iv[iv_from + 0 + 3] = (byte) ((keySub[0] >> 24) & 255);
        iv[iv_from + 4] = (byte) (keySub[1] & 255);
        iv[iv_from + 4 + 1] = (byte) ((keySub[1] >> 8) & 255);
        iv[iv_from + 4 + 2] = (byte) ((keySub[1] >> 16) & 255);
        iv[iv_from + 4 + 3] = (byte) ((keySub[1] >> 24) & 255);
        iv[iv_from + 8] = (byte) (keySub[2] & 255);
        iv[iv_from + 8 + 1] = (byte) ((keySub[2] >> 8) & 255);
        iv[iv_from + 8 + 2] = (byte) ((keySub[2] >> 16) & 255);
        iv[iv_from + 8 + 3] = (byte) ((keySub[2] >> 24) & 255);
        iv[iv_from + 12] = (byte) (keySub[3] & 255);
        iv[iv_from + 12 + 1] = (byte) ((keySub[3] >> 8) & 255);
        iv[iv_from + 12 + 2] = (byte) ((keySub[3] >> 16) & 255);
        iv[iv_from + 12 + 3] = (byte) ((keySub[3] >> 24) & 255);
    }

    /**
     * Mode 0 encrypts; any other value decrypts, and keys must be the schedule built for that
     * direction, with block_count set to its round count.
     */
    public static void processBlocks(final byte[] inBuf, final int inOff, final byte[] outBuf, final int outOff, final int[] keys, final int blocks, final byte[] iv, final int ivOff, final int block_count, final int mode) {
        if (mode == 0) {
            encryptBlocks(inBuf, inOff, outBuf, outOff, keys, blocks, iv, ivOff, block_count);
        } else {
            decryptBlocks(inBuf, inOff, outBuf, outOff, keys, blocks, iv, ivOff, block_count);
        }
    }

    /**
     * Later calls see initialized != 0 and return 0 without rebuilding; a full build also returns
     * 0.
     */
    public static int initTables() {
        if (initialized != 0) {
            return 0;
        }
        sbox = new byte[256];
        inverseSbox = new byte[256];
        encTable0 = new int[256];
        encTable1 = new int[256];
        encTable2 = new int[256];
        encTable3 = new int[256];
        decTable0 = new int[256];
        decTable1 = new int[256];
        decTable2 = new int[256];
        decTable3 = new int[256];
        if (sbox == null || inverseSbox == null || encTable0 == null || encTable1 == null || encTable2 == null || encTable3 == null || decTable0 == null || decTable1 == null || decTable2 == null || decTable3 == null) {
            inverseSbox = null;
            sbox = null;
            encTable3 = null;
            encTable2 = null;
            encTable1 = null;
            encTable0 = null;
            decTable3 = null;
            decTable2 = null;
            decTable1 = null;
            decTable0 = null;
            return -1;
        }
        // Fills both boxes from the strings, indices running from 255 down to 0.
        int i = 256;
        do {
            i--;
            sbox[i] = (byte) sboxForwardText.charAt(i);
            inverseSbox[i] = (byte) sboxInverseText.charAt(i);
        } while (i != 0);
        int i2 = 256;
        do {
            i2--;
            byte sx1 = sbox[i2];
            // hi1 is 2·s in GF(2^8): shift left, and when the top bit falls off, XOR 27 reduces
            // modulo the field polynomial; e.g. s = 0x80 gives 0x00 ^ 27 = 27, while s = 0x57
            // gives 0xAE with no reduction.
            byte hi1 = (byte) (sx1 << 1);
            if ((sx1 & 128) != 0) {
                hi1 = (byte) (hi1 ^ 27);
            }
            // Packs the column for one byte, low to high: 2·s, s, s, and 3·s computed as 2·s ^ s.
            encTable0[i2] = (((hi1 ^ sx1) & 255) << 24) | ((sx1 & 255) << 16) | ((sx1 & 255) << 8) | (hi1 & 255);
            // Rotates left by 8 bits; the mask is needed because >> is arithmetic and would
            // otherwise copy the sign bit across the high 24 bits of the OR.
            encTable1[i2] = (encTable0[i2] << 8) | ((encTable0[i2] >> 24) & 255);
            encTable2[i2] = (encTable1[i2] << 8) | ((encTable1[i2] >> 24) & 255);
            encTable3[i2] = (encTable2[i2] << 8) | ((encTable2[i2] >> 24) & 255);
            byte sx2 = inverseSbox[i2];
            byte hi2 = (byte) (sx2 << 1);
            if ((sx2 & 128) != 0) {
                hi2 = (byte) (hi2 ^ 27);
            }
            // Repeated doubling gives 4·s and then 8·s of the inverse-substituted value, reduced
            // the same way.
            byte hi4 = (byte) (hi2 << 1);
            if ((hi2 & 128) != 0) {
                hi4 = (byte) (hi4 ^ 27);
            }
            byte hi8 = (byte) (hi4 << 1);
            if ((hi4 & 128) != 0) {
                hi8 = (byte) (hi8 ^ 27);
            }
            // Combines the multiples into 14·s, 9·s, 13·s and 11·s, low byte first, as 8+4+2, 8+1,
            // 8+4+1 and 8+2+1.
            decTable0[i2] = (((hi8 ^ hi2 ^ sx2) & 255) << 24) | (((hi8 ^ hi4 ^ sx2) & 255) << 16) | (((hi8 ^ sx2) & 255) << 8) | ((hi8 ^ hi4 ^ hi2) & 255);
            decTable1[i2] = (decTable0[i2] << 8) | ((decTable0[i2] >> 24) & 255);
            decTable2[i2] = (decTable1[i2] << 8) | ((decTable1[i2] >> 24) & 255);
            decTable3[i2] = (decTable2[i2] << 8) | ((decTable2[i2] >> 24) & 255);
        } while (i2 != 0);
        // Set only after every table is filled, so an earlier failure leaves the guard open.
        initialized = 1;
        return 0;
    }
}
