/*
 * Implements the big-integer arithmetic behind modular exponentiation: byte conversion, shifts,
 * multiplication, squaring, remainder and Montgomery reduction. It works on Segment objects, whose
 * values array holds the words, top counts the words in use, and left records the array length.
 * Most temporaries come from an EntryTable used as a stack: rows are pushed at height and popped
 * by releasePool, so nested callers must release in reverse order. modPow is the entry point for
 * exponentiation. It sends even moduli to a sliding-window loop built on multiplyMod and divide,
 * and odd moduli to the same loop built on Montgomery multiplication with a SegmentSet context.
 * Both loops can report progress through a reflected callback.
 */
package app.crypto;

import java.lang.reflect.Method;

/**
 * Error codes in use: -600 for null arguments, -601 for a failed allocation, -602 for a zero
 * modulus or divisor, -605 for a non-positive output size, -607 for an even modulus on the
 * Montgomery path, -610 for a bad length or a too-small buffer, and -611 for a pool without free
 * rows.
 */
public class BigNumOps {

    // Unsigned multi-precision integers stored as little-endian arrays of 32-bit words.
    // Methods return 0 on success or a negative error code.

    // bit length of each 4-bit value
    private static final int[] bitLengths = { 0, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4 };

    /**
     * Calls method on target with value boxed as an Integer. Any Throwable from the call is
     * swallowed and reported as -1, so a failing callback never stops the exponentiation that
     * calls it; those callers ignore the return value.
     */
    private static int invokeWithInt( Object target, Method method, int value ) {
        try {
            method.invoke( target, new Integer( value ) );
            return 0;
        }
        catch ( Throwable ignored ) {
            return -1;
        }
    }

    /**
     * Zeroes count bytes from offset. A zero or negative count writes nothing, because the
     * do-while is entered only for a positive count.
     */
    private static void clearBytes( byte[] destination, int offset, int count ) {
        int index = offset;
        int remaining = count;
        if ( remaining > 0 ) {
            do {
                destination[index++] = 0;
                remaining--;
            } while ( remaining != 0 );
        }
    }

    /**
     * Same pattern as clearBytes for int words; montgomeryReduce uses it to zero the work area
     * above the copied source.
     */
    private static void clearInts( int[] destination, int offset, int count ) {
        int index = offset;
        int remaining = count;
        if ( remaining > 0 ) {
            do {
                destination[index++] = 0;
                remaining--;
            } while ( remaining != 0 );
        }
    }

    /**
     * Counts bytes up to the highest non-zero byte by shifting left one byte at a time until the
     * top byte is non-zero. Example: 0x00001234 goes 4, 3 after becoming 0x00123400, then 2 at
     * 0x12340000, so the result is 2.
     */
    public static int significantBytes( int value ) {
        int result = 0;
        int current = value;
        if ( current != 0 ) {
            result = 4;
            while ( ( current & ~0xFFFFFF ) == 0 ) {
                result--;
                current <<= 8;
            }
        }
        return result;
    }

    /**
     * Finds the highest non-zero nibble by shifting left four bits at a time, then adds the
     * table's bit count for that nibble. Example: 0x10 reaches result 1 after six shifts with top
     * nibble 1, giving 1 * 4 + 1 = 5; zero returns 0.
     */
    public static int bitLengthOfWord( int value ) {
        int result = 0;
        int current = value;
        if ( current != 0 ) {
            result = 7;
            while ( ( current & 0xF0000000 ) == 0 ) {
                result--;
                current <<= 4;
            }
            result = result * 4 + bitLengths[( current >> 28 ) & 0x0F];
        }
        return result;
    }

    /**
     * Allocates a Segment and, for a positive capacity, a word array of that length recorded in
     * left. For zero or negative capacity no array is attached and left is not set here.
     */
    public static Segment newBigNum( int capacity ) {
        Segment result = new Segment();
        if ( result == null ) {
            return null;
        }
        else {
            int[] buffer;
            if ( capacity > 0 ) {
                buffer = new int[capacity];
                if ( buffer == null ) {
                    return null;
                }
                else {
                    result.left = capacity;
                    result.values = buffer;
                }
            }
            return result;
        }
    }

    /**
     * Replaces the word array with one of exactly capacity words, which may also shrink it. With
     * an existing buffer, the first min(old, new) words are copied and top is kept. A fresh
     * allocation starts with top 0, and a capacity of zero or below drops the buffer and zeroes
     * left and top. Example: left 4 grown to 6 copies four words into a new six-word array.
     */
    public static int ensureCapacity( Segment segment, int capacity ) {
        int result;
        int[] buffer = null;
        int oldCapacity = segment.left;
        if ( oldCapacity > 0 ) {
            if ( capacity > 0 ) {
                buffer = new int[capacity];
                if ( buffer == null ) {
                    segment.top = 0;
                    result = -601;
                }
                else {
                    int[] oldBuffer = segment.values;
                    segment.values = buffer;
                    segment.left = capacity;
                    int copyCount = oldCapacity;
                    // Only the smaller of the two lengths is copied, so arraycopy never runs past
                    // the end of either array.
                    if ( capacity < oldCapacity ) {
                        copyCount = capacity;
                    }
                    System.arraycopy( oldBuffer, 0, buffer, 0, copyCount );
                    result = 0;
                }
            }
            else {
                segment.values = null;
                segment.left = 0;
                segment.top = 0;
                result = 0;
            }
        }
        else if ( capacity > 0 ) {
            buffer = new int[capacity];
            if ( buffer == null ) {
                result = -601;
            }
            else {
                segment.values = buffer;
                segment.left = capacity;
                segment.top = 0;
                result = 0;
            }
        }
        else {
            result = 0;
        }
        return result;
    }

    /**
     * Builds a stack of rowCount Segments, each preallocated with capacity words; height is not
     * touched here. Returns null for a non-positive row count, a negative capacity, or when any
     * row cannot be created.
     */
    public static EntryTable createPool( int rowCount, int capacity ) {
        EntryTable result;
        if ( rowCount <= 0 || capacity < 0 ) {
            result = null;
        }
        else {
            result = new EntryTable();
            Segment[] rows;
            rows = new Segment[rowCount];
            if ( result == null ) {
                result = null;
            }
            else if ( rows == null ) {
                result = null;
            }
            else {
                result.width = rowCount;
                result.rows = rows;
                int rowIndex = 0;
                // The loop body is empty because the condition does the work: it creates row
                // rowIndex and only then advances, stopping at the first null row or after the
                // last row. rowIndex equals rowCount only when every row was made.
                while ( ( rows[rowIndex] = newBigNum( capacity ) ) != null && ++rowIndex < rowCount ) {
                }
                if ( rowIndex != rowCount ) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Pushes the row at index height into result[0], makes sure its array holds at least capacity
     * words, and sets its top to 0; old word contents are not cleared. Returns -600 for a null
     * pool or holder, -610 for a negative capacity, and -611 when every row is already in use.
     */
    public static int takeFromPoolInto( EntryTable pool, int capacity, Segment[] result ) {
        int errorCode;
        if ( pool != null && result != null ) {
            if ( capacity < 0 ) {
                errorCode = -610;
            }
            else {
                int rowIndex;
                if ( pool.height >= pool.width ) {
                    errorCode = -611;
                }
                else {
                    rowIndex = pool.height;
                    Segment row = pool.rows[rowIndex];
                    // A row keeps a larger array from earlier use, so a new array is only made
                    // when this request needs more words than the row currently has.
                    if ( row.left < capacity ) {
                        int[] buffer;
                        buffer = new int[capacity];
                        if ( buffer == null ) {
                            errorCode = -601;
                            return errorCode;
                        }
                        else {
                            row.values = buffer;
                            row.left = capacity;
                        }
                    }
                    row.top = 0;
                    pool.height = rowIndex + 1;
                    result[0] = row;
                    errorCode = 0;
                }
            }
        }
        else {
            errorCode = -600;
        }
        return errorCode;
    }

    /**
     * Performs the same push as takeFromPoolInto but returns the row directly, signalling every
     * failure with null.
     */
    public static Segment acquireFromPool( EntryTable pool, int capacity ) {
        Segment result;
        if ( pool == null | capacity < 0 ) {
            result = null;
        }
        else {
            int rowIndex;
            if ( pool.height >= pool.width ) {
                result = null;
            }
            else {
                rowIndex = pool.height;
                result = pool.rows[rowIndex];
                if ( result.left < capacity ) {
                    int[] buffer;
                    buffer = new int[capacity];
                    if ( buffer == null ) {
                        result = null;
                        return result;
                    }
                    else {
                        result.values = buffer;
                        result.left = capacity;
                    }
                }
                result.top = 0;
                pool.height = rowIndex + 1;
            }
        }
        return result;
    }

    /**
     * Pops count rows by lowering height, clamping at 0. It does not track which rows were taken,
     * so each caller must release exactly the number it acquired, after any deeper caller has
     * released its own.
     */
    public static void releasePool( EntryTable pool, int count ) {
        if ( pool != null ) {
            int newHeight;
            pool.height -= count;
            if ( ( newHeight = pool.height ) < 0 ) {
                pool.height = 0;
            }
        }
    }

    // Divides high:low by an unsigned divisor; bit 32 of the quotient goes to quotientHigh[0],
    // its low word to quotient[0], and the remainder is returned.
    private static int divideWord( int high, int low, int divisor, int[] quotientHigh, int[] quotient ) {
        // Signed long division cannot take a full 64-bit unsigned dividend, so both sides are
        // halved: combined is high:low shifted right one bit and halfDivisor is divisor shifted
        // right one bit.
        long lowUnsigned = ( long ) low & 0xFFFFFFFFL;
        long combined = ( ( ( long ) high << 32 ) | lowUnsigned ) >> 1 & 0x7FFFFFFFFFFFFFFFL;
        long divisorUnsigned = ( ( long ) divisor ) & 0xFFFFFFFFL;
        long halfDivisor = divisorUnsigned >> 1 & 0x7FFFFFFFL;
        long quotientLong = combined / halfDivisor;
        // Doubling the partial remainder and adding back the dropped low bit restores the relation
        // high:low = quotientLong * 2 * halfDivisor + remainder.
        long remainder = ( combined - ( quotientLong * halfDivisor ) ) << 1;
        remainder += ( ( long ) low ) & 1L;
        // An even divisor equals 2 * halfDivisor, so the quotient and remainder are already exact.
        // Example: 7 / 2 gives combined 3, halfDivisor 1, quotient 3 and remainder 0 * 2 + 1 = 1.
        if ( ( divisor & 1 ) == 0 ) {
            quotientHigh[0] = ( int ) ( ( quotientLong >> 32 ) & 1L );
            quotient[0] = ( int ) quotientLong;
            return ( int ) remainder;
        }
        // An odd divisor is 2 * halfDivisor + 1, so the quotient was taken against a divisor one
        // too small and the remainder is too large by the quotient. The loop then lowers the
        // quotient until the remainder is non-negative. Example: 7 / 3 gives quotient 3 and
        // remainder 1 - 3 = -2, corrected to 2 and 1.
        remainder -= quotientLong;
        while ( remainder < 0L ) {
            quotientLong--;
            remainder += divisorUnsigned;
        }
        // The quotient can exceed 32 bits when high is not below divisor. Its bit 32 is reported
        // separately so estimateQuotient can detect that case.
        quotientHigh[0] = ( int ) ( ( quotientLong >> 32 ) & 1L );
        quotient[0] = ( int ) quotientLong;
        return ( int ) remainder;
    }

    /**
     * Computes left - right over twoLength words, then carries the borrow through extraCount more
     * words of left alone; left must be at least right. The borrow travels as carry >> 32, which
     * is 0 or -1 because the shift is arithmetic. twoLength must be at least 1 because the first
     * loop is a do-while, and add ensures this by handling a zero right operand before calling.
     */
    private static int subtractMagnitudes( int twoLength, int[] destination, int[] left, int[] right, int extraCount ) {
        int index = 0;
        long carry = 0L;
        do {
            carry = ( ( ( ( long ) left[index] ) & 0xFFFFFFFFL ) - ( ( ( long ) right[index] ) & 0xFFFFFFFFL ) ) + ( carry >> 32 );
            destination[index] = ( int ) carry;
            index++;
            twoLength--;
        } while ( twoLength != 0 );
        int remaining = extraCount;
        while ( remaining != 0 ) {
            carry = ( ( ( long ) left[index] ) & 0xFFFFFFFFL ) + ( carry >> 32 );
            destination[index] = ( int ) carry;
            index++;
            remaining--;
        }
        return ( int ) -carry;
    }

    /**
     * Forms the schoolbook product of two magnitudes, using the longer operand as the inner loop.
     * The first word of the shorter operand produces a row stored directly; each later word's row
     * is added into the words already there, one word further up. The product needs at most
     * leftTop + rightTop words. A top of 1 with a zero word counts as zero, like an empty value.
     */
    private static int multiplyMagnitudes( Segment result, Segment left, Segment right ) {
        int errorCode = 0;
        int leftTop = left.top;
        int rightTop = right.top;
        int productTop;
        if ( leftTop == 0 || rightTop == 0 || ( leftTop == 1 && left.values[0] == 0 ) || ( rightTop == 1 && right.values[0] == 0 ) ) {
            result.top = 0;
            return errorCode;
        }
        else {
            productTop = leftTop + rightTop;
            int[] longOperand;
            int[] shortOperand;
            int longLength;
            int shortLength;
            if ( leftTop >= rightTop ) {
                longOperand = left.values;
                shortOperand = right.values;
                longLength = leftTop;
                shortLength = rightTop;
            }
            else {
                longOperand = right.values;
                shortOperand = left.values;
                longLength = rightTop;
                shortLength = leftTop;
            }
            if ( result.left < productTop ) {
                errorCode = ensureCapacity( result, productTop );
                if ( errorCode != 0 ) {
                    return errorCode;
                }
            }
            int[] resultValues = result.values;
            // The first row writes results without reading them, so old contents of the result
            // array need no clearing.
            long shortWord = ( ( long ) shortOperand[0] ) & 0xFFFFFFFFL;
            int remaining = longLength;
            int outerIndex = 0;
            long carry = 0L;
            do {
                long product = carry + ( ( ( long ) longOperand[outerIndex] ) & 0xFFFFFFFFL ) * shortWord;
                resultValues[outerIndex++] = ( int ) product;
                carry = product >> 32 & 0xFFFFFFFFL;
            } while ( --remaining != 0 );
            resultValues[outerIndex] = ( int ) carry;
            int rowIndex = 0;
            while ( ++rowIndex < shortLength ) {
                shortWord = ( ( long ) shortOperand[rowIndex] ) & 0xFFFFFFFFL;
                int inner = 0;
                int resultIndex = rowIndex;
                carry = 0L;
                do {
                    // Each sum fits 64 unsigned bits because (2^32 - 1)^2 + 2 * (2^32 - 1) = 2^64
                    // - 1. The mask turns the arithmetic shift into an unsigned one.
                    long product = carry + ( ( ( long ) longOperand[inner] ) & 0xFFFFFFFFL ) * shortWord + ( ( ( long ) resultValues[resultIndex] ) & 0xFFFFFFFFL );
                    resultValues[resultIndex++] = ( int ) product;
                    carry = product >> 32 & 0xFFFFFFFFL;
                } while ( ++inner < longLength );
                resultValues[resultIndex] = ( int ) carry;
            }
            // carry holds the top word of the last row, which is the product's top word, and a
            // zero there means the product needs one word fewer. Example: one-word operands 0xFFFF
            // and 0xFFFF start at top 2, but 0xFFFE0001 leaves carry 0, so top becomes 1.
            if ( ( carry & 0xFFFFFFFFL ) == 0L ) {
                productTop--;
            }
            result.top = productTop;
            return errorCode;
        }
    }

    // Subtracts source * multiplier from value starting at offset; adds source back once
    // and returns 1 when the subtraction went below zero.
    private static int subtractMultiple( int length, int[] value, int offset, int[] source, int multiplier ) {
        int passLength = length;
        int sourceIndex = 0;
        int originalOffset = offset;
        // Runs length times over source. The high word of each product stays in sourceLimb for the
        // next step, and the borrow of each subtraction stays in borrow >> 32, which is 0 or -1.
        long multiplierLong = ( ( long ) multiplier ) & 0xFFFFFFFFL;
        long sourceLimb = 0L;
        long borrow = 0L;
        do {
            sourceLimb = ( ( ( ( long ) source[sourceIndex++] ) & 0xFFFFFFFFL ) * multiplierLong ) + ( sourceLimb >> 32 & 0xFFFFFFFFL );
            borrow = ( ( ( long ) value[offset] ) & 0xFFFFFFFFL ) - ( sourceLimb & 0xFFFFFFFFL ) + ( borrow >> 32 );
            value[offset++] = ( int ) borrow;
        } while ( --length != 0 );
        // The word above the subtracted range absorbs the last product high word and borrow. Any
        // non-zero high half of topLimb marks a negative result, which is undone below by adding
        // source back once.
        long topLimb = ( ( ( long ) value[offset] ) & 0xFFFFFFFFL ) - ( ( sourceLimb >> 32 ) & 0xFFFFFFFFL ) + ( borrow >> 32 );
        value[offset] = ( int ) topLimb;
        if ( ( topLimb >> 32 ) == 0L ) {
            return 0;
        }
        // Adds source back over the same length words. The final carry goes into the top word,
        // wrapping away the borrow left there.
        long carry = 0L;
        sourceIndex = 0;
        int targetIndex = originalOffset;
        do {
            carry = ( ( ( long ) value[targetIndex] ) & 0xFFFFFFFFL ) + ( ( ( long ) source[sourceIndex++] ) & 0xFFFFFFFFL ) + ( carry >> 32 );
            value[targetIndex++] = ( int ) carry;
        } while ( --passLength != 0 );
        value[targetIndex] = ( int ) ( value[targetIndex] + ( carry >> 32 ) );
        return 1;
    }

    /**
     * Montgomery reduction of source by an n-word modulus (n = modulusLength) with mu =
     * -modulus^-1 mod 2^32. For each low word i, factor = work[i] * mu makes work[i] + factor *
     * modulus[0] divisible by 2^32, so adding factor * modulus at word i clears that word. After n
     * rounds the low n words are zero, and the words above them hold source * 2^(-32n) mod
     * modulus, possibly plus one modulus. work needs 2n + 1 words, and the reduced length is
     * returned.
     */
    private static int montgomeryReduce( int sourceLength, int[] source, int modulusLength, int[] work, int[] modulus, int mu ) {
        System.arraycopy( source, 0, work, 0, sourceLength );
        // Zeroes work above the copied source up to 2n + 1 words, so the additions start from the
        // source value alone.
        clearInts( work, sourceLength, ( 2 * modulusLength + 1 ) - sourceLength );
        for ( int i = 0; i < modulusLength; i++ ) {
            int remaining = modulusLength;
            int modulusIndex = 0;
            int resultEnd = modulusLength * 2;
            int workIndex = i;
            long product = 0L;
            long sum = 0L;
            // int multiplication wraps modulo 2^32, which is exactly the factor needed; the mask
            // makes it unsigned.
            long factor = ( work[workIndex] * mu ) & 0xFFFFFFFFL;
            do {
                product = ( ( ( long ) modulus[modulusIndex++] ) & 0xFFFFFFFFL ) * factor + ( product >> 32 & 0xFFFFFFFFL );
                sum = ( ( ( long ) work[workIndex] ) & 0xFFFFFFFFL ) + ( product & 0xFFFFFFFFL ) + ( sum >> 32 );
                work[workIndex++] = ( int ) sum;
            } while ( --remaining != 0 );
            long topWord = ( ( ( long ) work[workIndex] ) & 0xFFFFFFFFL ) + ( product >> 32 & 0xFFFFFFFFL ) + ( sum >> 32 );
            work[workIndex++] = ( int ) topWord;
            long carry = topWord >> 32;
            // Propagates any carry out of the row into higher words, stopping once it is absorbed
            // or the index reaches word 2n.
            if ( carry != 0L ) {
                do {
                    long carried = ( ( ( long ) work[workIndex] ) & 0xFFFFFFFFL ) + carry;
                    work[workIndex++] = ( int ) carried;
                    carry = carried >> 32;
                } while ( carry != 0L && workIndex < resultEnd );
            }
        }
        int limbCount;
        // Finds the highest non-zero word, then copies words n through that word down to the start
        // of work. Example: n = 2 and highest word 3 give length 2, with work[0] = work[2] and
        // work[1] = work[3].
        for ( limbCount = 2 * modulusLength; limbCount >= 0 && work[limbCount] == 0; limbCount-- ) {
        }
        int resultLength = limbCount - modulusLength + 1;
        for ( int i = 0; i < resultLength; i++ ) {
            work[i] = work[i + modulusLength];
        }
        return resultLength;
    }

    /**
     * Squares value using (sum a_i B^i)^2 = 2 * sum over i < j of a_i a_j B^(i+j) + sum of a_i^2
     * B^(2i), with B = 2^32. The cross products are accumulated once, doubled by a one-bit shift,
     * and then each word's square is added. This needs about half the word multiplications of
     * multiplyMagnitudes. result must be a different Segment from value, because result words are
     * written while value words are still being read.
     */
    private static int squareMagnitude( Segment result, Segment value ) {
        int top = value.top;
        int[] values = value.values;
        int resultTop = top * 2;
        int errorCode;
        if ( result.left < resultTop && ( errorCode = ensureCapacity( result, resultTop ) ) != 0 ) {
            return errorCode;
        }
        result.top = resultTop;
        if ( top == 0 ) {
            return 0;
        }
        int[] resultValues = result.values;
        // Word 0 receives no cross product but is read when the first square is added. For a
        // one-word value the top word is read the same way, so both start at zero.
        resultValues[0] = 0;
        resultValues[resultTop - 1] = 0;
        int rows = top - 1;
        if ( rows != 0 ) {
            // cross products of distinct words
            int remaining = rows;
            // The first row multiplies word 0 by words 1 to top - 1, stores the products at
            // indices 1 to top - 1, and then spreads its final carry across indices top and top +
            // 1.
            int index = 1;
            long productHigh = 0L;
            long carry = 0L;
            long firstWord = ( ( long ) values[0] ) & 0xFFFFFFFFL;
            do {
                long product = ( ( ( long ) values[index] ) & 0xFFFFFFFFL ) * firstWord;
                long sum = ( product & 0xFFFFFFFFL ) + productHigh + carry;
                carry = sum >> 32;
                resultValues[index++] = ( int ) sum;
                productHigh = product >> 32 & 0xFFFFFFFFL;
            } while ( --remaining != 0 );
            long last = productHigh + carry;
            resultValues[index++] = ( int ) last;
            resultValues[index] = ( int ) ( last >> 32 );
            // Each later row multiplies word i by the words above it, starting at index 2i + 1 and
            // running one word shorter than the row before. It adds into existing words and writes
            // a fresh word at its top end.
            if ( --rows != 0 ) {
                int rowStart = 3;
                int outerIndex = 1;
                do {
                    long multiplier = ( ( long ) values[outerIndex++] ) & 0xFFFFFFFFL;
                    int innerIndex = outerIndex;
                    int resultIndex = rowStart;
                    rowStart += 2;
                    int count = rows;
                    long high = 0L;
                    long low = 0L;
                    do {
                        long product = ( ( ( long ) values[innerIndex++] ) & 0xFFFFFFFFL ) * multiplier;
                        long sum = low + ( ( product & 0xFFFFFFFFL ) + ( ( ( long ) resultValues[resultIndex] ) & 0xFFFFFFFFL ) + high );
                        long upper = ( product >> 32 & 0xFFFFFFFFL ) + ( sum >> 32 & 0xFFFFFFFFL );
                        high = upper >> 32 & 0xFFFFFFFFL;
                        resultValues[resultIndex++] = ( int ) sum;
                        low = upper & 0xFFFFFFFFL;
                    } while ( --count != 0 );
                    long rowSum = low + ( ( ( ( long ) resultValues[resultIndex] ) & 0xFFFFFFFFL ) + high );
                    resultValues[resultIndex++] = ( int ) rowSum;
                    resultValues[resultIndex] = ( int ) ( rowSum >> 32 );
                } while ( --rows != 0 );
            }
            // double the cross products
            int shiftCount = resultTop - 1;
            // Doubles words 1 to resultTop - 1 by shifting the span left one bit, passing each
            // word's top bit into the next word. Word 0 is still zero, so it is skipped.
            long shiftCarry = 0L;
            int shiftIndex = 1;
            do {
                long word = ( ( long ) resultValues[shiftIndex] ) & 0xFFFFFFFFL;
                resultValues[shiftIndex++] = ( int ) ( ( word << 1 ) + shiftCarry );
                shiftCarry = word >> 31 & 1L;
            } while ( --shiftCount != 0 );
        }
        // add the square of each word
        long squareCarry = 0L;
        // Adds each a_i^2 at word 2i, putting its high half into word 2i + 1 together with the
        // carry from the previous square. squareCarry holds the overflow of that high-word sum.
        int sourceIndex = 0;
        int resultIndex = 0;
        do {
            long word = ( ( long ) values[sourceIndex++] ) & 0xFFFFFFFFL;
            long square = word * word;
            long low = ( square & 0xFFFFFFFFL ) + ( ( ( long ) resultValues[resultIndex] ) & 0xFFFFFFFFL ) + squareCarry;
            resultValues[resultIndex++] = ( int ) low;
            long high = ( low >> 32 & 0xFFFFFFFFL ) + ( square >> 32 & 0xFFFFFFFFL ) + ( ( ( long ) resultValues[resultIndex] ) & 0xFFFFFFFFL );
            squareCarry = high >> 32 & 0xFFFFFFFFL;
            resultValues[resultIndex++] = ( int ) high;
        } while ( --top != 0 );
        // When the top word of value is below 2^16, the square fits in 2 * top - 1 words, so top
        // drops by one. Example: the single word 0xFFFF squares to 0xFFFE0001 with top 1.
        if ( resultValues[resultIndex - 1] == 0 ) {
            result.top--;
        }
        return 0;
    }

    // Estimates the next quotient word from the top words of the remainder and divisor.
    private static int estimateQuotient( int[] value, int index, int divisorHigh, int divisorNext ) {
        // The first estimate divides the top two remainder words by divisorHigh. The checks below
        // compare estimate * divisorNext with the remainder word paired with value[index - 2], and
        // lower the estimate when the product is larger.
        int[] quotientHigh = new int[1];
        int[] quotientLow = new int[1];
        int partialRemainder = divideWord( value[index], value[index - 1], divisorHigh, quotientHigh, quotientLow );
        int estimate = quotientLow[0];
        // A set bit 32 means the two-word quotient does not fit a word. The estimate then becomes
        // the low word minus one, or 0xFFFFFFFF when that subtraction reaches zero. If adding
        // divisorHigh to the remainder overflows 32 bits, the estimate is returned unchanged.
        if ( quotientHigh[0] != 0 ) {
            if ( --estimate == 0 ) {
                estimate--;
                return estimate;
            }
            long adjusted = ( ( ( long ) partialRemainder ) & 0xFFFFFFFFL ) + ( ( ( long ) divisorHigh ) & 0xFFFFFFFFL );
            if ( ( adjusted & ~0xFFFFFFFFL ) != 0L ) {
                return estimate;
            }
            int adjustedWord = ( int ) adjusted;
            long product = ( ( ( long ) divisorNext ) & 0xFFFFFFFFL ) * ( estimate & 0xFFFFFFFFL );
            long target = ( ( long ) adjustedWord << 32 ) + ( ( ( long ) value[index - 2] ) & 0xFFFFFFFFL );
            // The sign bit of this expression is the borrow of the unsigned 64-bit subtraction
            // target - product, so it is set exactly when product exceeds target as unsigned
            // numbers.
            if ( ( ( ~target & product ) | ( ( target - product ) & ~( target ^ product ) ) ) >> 63 != 0L ) {
                estimate--;
            }
            return estimate;
        }
        long product = ( estimate & 0xFFFFFFFFL ) * ( ( ( long ) divisorNext ) & 0xFFFFFFFFL );
        long target = ( ( ( long ) partialRemainder ) << 32 ) + ( ( ( long ) value[index - 2] ) & 0xFFFFFFFFL );
        // When estimate * divisorNext exceeds the remainder paired with value[index - 2], the
        // estimate drops by one and the remainder grows by divisorHigh. The test repeats once, but
        // only if the grown remainder still fits one word.
        if ( ( ( ~target & product ) | ( ( target - product ) & ~( target ^ product ) ) ) >> 63 != 0L ) {
            estimate--;
            long adjusted = ( ( ( long ) partialRemainder ) & 0xFFFFFFFFL ) + ( ( ( long ) divisorHigh ) & 0xFFFFFFFFL );
            if ( ( adjusted & ~0xFFFFFFFFL ) == 0L ) {
                long adjustedProduct = ( ( ( long ) divisorNext ) & 0xFFFFFFFFL ) * ( estimate & 0xFFFFFFFFL );
                long adjustedTarget = ( adjusted << 32 ) + ( ( ( long ) value[index - 2] ) & 0xFFFFFFFFL );
                if ( ( ( ~adjustedTarget & adjustedProduct ) | ( ( adjustedTarget - adjustedProduct ) & ~( adjustedTarget ^ adjustedProduct ) ) ) >> 63 != 0L ) {
                    estimate--;
                }
            }
        }
        return estimate;
    }

    /**
     * System.arraycopy handles overlapping ranges in the same array, which shiftRight relies on
     * when shifting in place.
     */
    private static void copyRange( int length, int[] destination, int[] source, int sourceOffset ) {
        System.arraycopy( source, sourceOffset, destination, 0, length );
    }

    /**
     * Moves length words up by offset, working from the top down, so an in-place move never
     * overwrites a word before reading it.
     */
    private static void shiftWordsUp( int length, int[] destination, int offset, int[] source ) {
        int remaining = length;
        while ( remaining > 0 ) {
            remaining--;
            destination[remaining + offset] = source[remaining];
        }
    }

    /**
     * Shifts length words left by bits, which must be 1 to 31, and by offset whole words;
     * shiftLeft sends a zero bit shift to shiftWordsUp instead. Each destination word joins the
     * shifted-up low part of one source word with the high bits of the word below it, and >>
     * followed by the mask acts as an unsigned shift. Going from the top down allows in-place use,
     * and the spill above the top word is written only when non-zero.
     */
    private static void shiftBitsLeft( int bits, int[] destination, int offset, int length, int[] source ) {
        int sourceIndex = length - 1;
        int destinationIndex = sourceIndex + offset;
        int inverseShift = 32 - bits;
        int mask = ~( -1 << bits );
        int highPart = ( source[sourceIndex] >> inverseShift ) & mask;
        sourceIndex--;
        int lowPart = source[sourceIndex + 1] << bits;
        if ( highPart != 0 ) {
            destination[destinationIndex + 1] = highPart;
        }
        length--;
        while ( length > 0 ) {
            highPart = ( source[sourceIndex] >> inverseShift ) & mask;
            destination[destinationIndex--] = lowPart | highPart;
            sourceIndex--;
            lowPart = source[sourceIndex + 1] << bits;
            length--;
        }
        destination[destinationIndex] = lowPart;
    }

    /**
     * Produces count words of source shifted right by bits, which must be 1 to 31, starting at
     * word sourceOffset, so a word shift and a bit shift happen together. Working upward, word k
     * takes the high bits of source word k and the low bits of word k + 1, so destination may be
     * the source array. The masks emulate >>> after the arithmetic >>.
     */
    private static void shiftBitsRight( int bits, int[] destination, int count, int[] source, int sourceOffset ) {
        int inverseShift = 32 - bits;
        int output = 0;
        int mask = ~( -1 << inverseShift );
        int lowBits = ( source[sourceOffset] >> bits ) & mask;
        sourceOffset++;
        count--;
        while ( count > 0 ) {
            int current = source[sourceOffset++];
            int next = ( current >> bits ) & mask;
            destination[output++] = lowBits | ( current << inverseShift );
            lowBits = next;
            count--;
        }
        destination[output] = lowBits;
    }

    // Number of significant bytes of the value.
    public static int bitLength( Segment segment ) {
        // Counts four bytes for every word below the top one, plus the top word's significant
        // bytes; a null or empty value returns 0. Example: top 2 with top word 0x05 gives 4 + 1 =
        // 5.
        int result = 0;
        if ( segment != null ) {
            int top = segment.top;
            if ( top != 0 ) {
                result = ( ( top - 1 ) * 4 ) + significantBytes( segment.values[top - 1] );
            }
        }
        return result;
    }

    /**
     * Copies top words of source into target, growing target first when it is too short. Target
     * words above the new top are left as they were.
     */
    public static int copy( Segment target, Segment source ) {
        int errorCode = 0;
        int top = source.top;
        int capacity = top;
        if ( capacity > target.left ) {
            errorCode = ensureCapacity( target, capacity );
            if ( errorCode != 0 ) {
                return errorCode;
            }
        }
        target.top = capacity;
        capacity = top;
        if ( capacity != 0 ) {
            System.arraycopy( source.values, 0, target.values, 0, capacity );
        }
        return errorCode;
    }

    /**
     * Orders unsigned values first by word count, which assumes neither has leading zero words,
     * then word by word from the top down; returns -1, 0 or 1.
     */
    public static int compare( Segment left, Segment right ) {
        int result = 0;
        int leftTop = left.top;
        int rightTop = right.top;
        if ( leftTop > rightTop ) {
            result = 1;
        }
        else if ( leftTop < rightTop ) {
            result = -1;
        }
        else if ( leftTop != 0 ) {
            int[] leftValues = left.values;
            int[] rightValues = right.values;
            int index = leftTop - 1;
            while ( index >= 0 && leftValues[index] == rightValues[index] ) {
                index--;
            }
            if ( index < 0 ) {
                result = 0;
            }
            else {
                int diff = leftValues[index] - rightValues[index];
                // The sign bit is the borrow of the unsigned subtraction of the two words. So
                // 0x80000000 against 0x00000001 gives 1, where a signed comparison would say less.
                if ( ( ( ( ~leftValues[index] & rightValues[index] ) | ( diff & ~( leftValues[index] ^ rightValues[index] ) ) ) & 0x80000000 ) != 0 ) {
                    result = -1;
                }
                else {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Writes left - right into result, whose top the caller has set to leftTop, then lowers top
     * past leading zero words. If every word is zero, top ends at 0.
     */
    private static void subtractBigNums( Segment result, Segment left, Segment right, int leftTop, int rightTop ) {
        int[] values = result.values;
        subtractMagnitudes( rightTop, result.values, left.values, right.values, leftTop - rightTop );
        int index = leftTop - 1;
        while ( index >= 0 ) {
            if ( values[index] != 0 ) {
                return;
            }
            result.top--;
            index--;
        }
    }

    // Returns 1 if the value is zero, otherwise 0.
    public static int isZeroOrOne( Segment segment ) {
        // Both an empty value and a one-word value holding 0 count as zero; callers use this to
        // reject zero moduli and divisors.
        int result;
        if ( segment.top == 0 ) {
            result = 1;
        }
        else if ( segment.top == 1 && segment.values[0] == 0 ) {
            result = 1;
        }
        else {
            result = 0;
        }
        return result;
    }

    /**
     * Shifts value left by bits into result, splitting bits into a word shift (bits / 32) and a
     * bit shift (bits % 32). Words below the word shift are zeroed after the move, so result may
     * be value itself. Example: a top word of bit length 30 shifted by 5 gives 30 + 5 > 32, so one
     * extra word is needed.
     */
    public static int shiftLeft( Segment result, Segment value, int bits ) {
        int errorCode = 0;
        if ( isZeroOrOne( value ) != 0 ) {
            result.top = 0;
            return errorCode;
        }
        int top = value.top;
        // The mask makes the right shift act as unsigned division by 32.
        int wordShift = ( bits >> 5 ) & 0x07FFFFFF;
        int bitShift = bits & 31;
        int topBits = bitLengthOfWord( value.values[top - 1] );
        int requiredSize = top + wordShift;
        if ( ( topBits + bitShift ) > 32 ) {
            requiredSize++;
        }
        if ( result.left < requiredSize ) {
            errorCode = ensureCapacity( result, requiredSize );
            if ( errorCode != 0 ) {
                return errorCode;
            }
        }
        int[] destination = result.values;
        int[] source = value.values;
        result.top = requiredSize;
        if ( bitShift == 0 ) {
            shiftWordsUp( top, destination, wordShift, source );
        }
        else {
            shiftBitsLeft( bitShift, destination, wordShift, top, source );
        }
        if ( wordShift != 0 ) {
            clearInts( destination, 0, wordShift );
        }
        return errorCode;
    }

    /**
     * Shifts value right by bits into result, possibly in place. The result is zero when the word
     * shift reaches top, or when it leaves only the top word and the bit shift is at least that
     * word's bit length. Example: top 2, a 5-bit top word and bits 37 give word shift 1 and bit
     * shift 5, so the result is 0.
     */
    public static int shiftRight( Segment result, Segment value, int bits ) {
        int errorCode = 0;
        if ( isZeroOrOne( value ) != 0 ) {
            result.top = 0;
            return errorCode;
        }
        int top = value.top;
        int wordShift = ( bits >> 5 ) & 0x07FFFFFF;
        int bitShift = bits & 31;
        int topBits = bitLengthOfWord( value.values[top - 1] );
        if ( wordShift < top && ( wordShift != top - 1 || bitShift < topBits ) ) {
            int resultTop = top - wordShift;
            result.top = resultTop;
            // Capacity is checked only for a separate result; an in-place shift always has room
            // because the result has fewer words.
            if ( result != value ) {
                if ( result.left < resultTop ) {
                    errorCode = ensureCapacity( result, resultTop );
                    if ( errorCode != 0 ) {
                        return errorCode;
                    }
                }
            }
            if ( bitShift == 0 ) {
                copyRange( resultTop, result.values, value.values, wordShift );
            }
            else {
                shiftBitsRight( bitShift, result.values, resultTop, value.values, wordShift );
                // The bit shift can empty the top word, which then drops out of top.
                if ( result.values[resultTop - 1] == 0 ) {
                    result.top--;
                }
            }
        }
        else {
            result.top = 0;
        }
        return errorCode;
    }

    // result = |left - right|
    public static int add( Segment result, Segment left, Segment right ) {
        // Picks the larger operand with compare and subtracts the smaller one, so the result never
        // needs a sign. montgomeryReduceInto uses this to take the modulus off once.
        int errorCode = 0;
        int leftTop = left.top;
        int rightTop = right.top;
        if ( leftTop == 0 && rightTop == 0 ) {
            result.top = 0;
            return errorCode;
        }
        // A zero operand leaves the other operand's magnitude, copied unless result already is
        // that operand.
        if ( leftTop == 0 ) {
            return result == right ? 0 : copy( result, right );
        }
        if ( rightTop == 0 ) {
            return result == left ? 0 : copy( result, left );
        }
        int resultTop = leftTop >= rightTop ? leftTop + 1 : rightTop + 1;
        if ( result.left < resultTop ) {
            errorCode = ensureCapacity( result, resultTop );
            if ( errorCode != 0 ) {
                return errorCode;
            }
        }
        int comparison = compare( left, right );
        if ( comparison == 0 ) {
            result.top = 0;
        }
        else if ( comparison == 1 ) {
            result.top = leftTop;
            subtractBigNums( result, left, right, leftTop, rightTop );
        }
        else {
            result.top = rightTop;
            subtractBigNums( result, right, left, rightTop, leftTop );
        }
        return errorCode;
    }

    public static int multiply( Segment result, Segment left, Segment right ) {
        return multiplyMagnitudes( result, left, right );
    }

    public static int square( Segment result, Segment value ) {
        return squareMagnitude( result, value );
    }

    /**
     * Divides a length-word dividend by one word, from the top word down. Quotient words are
     * stored when quotient is non-null, and the final remainder goes to remainder[0]. A divisor
     * with its top bit set is used as is; any other divisor is shifted up first, together with the
     * dividend.
     */
    private static void divideMagnitudes( int length, int[] quotient, int[] remainder, int[] dividend, int divisorWord ) {
        int dividendIndex = length - 1;
        int quotientIndex = length - 1;
        int[] quotientHigh = new int[1];
        int[] quotientWord = new int[1];
        if ( ( divisorWord & 0x80000000 ) != 0 ) {
            int carry = 0;
            if ( quotient != null ) {
                while ( dividendIndex >= 0 ) {
                    carry = divideWord( carry, dividend[dividendIndex--], divisorWord, quotientHigh, quotientWord );
                    quotient[quotientIndex--] = quotientWord[0];
                }
            }
            else {
                while ( dividendIndex >= 0 ) {
                    carry = divideWord( carry, dividend[dividendIndex--], divisorWord, quotientHigh, quotientWord );
                }
            }
            if ( remainder != null ) {
                remainder[0] = carry;
            }
            return;
        }
        // shift the divisor so its top bit is set and shift the dividend along with it
        int normalizedShift = 32 - bitLengthOfWord( divisorWord );
        // Example: divisor 3 has bit length 2, so normalizedShift is 30 and the divisor becomes
        // 0xC0000000. lowMask keeps the top 30 bits brought down from each next dividend word, and
        // remainderMask keeps the 2 bits left after shifting the remainder back.
        int normalizedDivisor = divisorWord << normalizedShift;
        int inverseShift = 32 - normalizedShift;
        int lowMask = Integer.MAX_VALUE >> ( 31 - normalizedShift );
        int remainderMask = Integer.MAX_VALUE >> ( normalizedShift - 1 );
        // The first carry is the dividend's spilled top bits, which are below the normalized
        // divisor; every later carry is a remainder. So each divideWord call gets a quotient that
        // fits in one word.
        int carry = ( dividend[dividendIndex] >> inverseShift ) & lowMask;
        int shifted = dividend[dividendIndex] << normalizedShift;
        dividendIndex--;
        while ( dividendIndex >= 0 ) {
            carry = divideWord( carry, shifted | ( ( dividend[dividendIndex] >> inverseShift ) & lowMask ), normalizedDivisor, quotientHigh, quotientWord );
            if ( quotient != null ) {
                quotient[quotientIndex--] = quotientWord[0];
            }
            shifted = dividend[dividendIndex--] << normalizedShift;
        }
        // The lowest dividend word, shifted, is divided last. Shifting that remainder back down by
        // normalizedShift gives the remainder for the original divisor.
        int lastRemainder = divideWord( carry, shifted, normalizedDivisor, quotientHigh, quotientWord );
        if ( quotient != null ) {
            quotient[quotientIndex] = quotientWord[0];
        }
        if ( remainder != null ) {
            remainder[0] = ( lastRemainder >> normalizedShift ) & remainderMask;
        }
    }

    // result = dividend mod divisor
    public static int divide( Segment result, Segment dividend, Segment divisor, EntryTable pool ) {
        // Computes only the remainder. A one-word divisor goes through divideMagnitudes; longer
        // divisors use long division on a copy of the dividend, shifted so the divisor's top bit
        // is set, with the shifted copies taken from the pool. Without a pool, a two-row pool is
        // made and simply dropped at the end; rows from a caller's pool are released before
        // returning.
        EntryTable ownedPool = null;
        int errorCode;
        int acquired = 0;
        Segment[] spare = new Segment[1];

        if ( isZeroOrOne( divisor ) != 0 ) {
            return -602;
        }
        // An equal dividend leaves zero, and a smaller one is its own remainder. So the long
        // division below always has a dividend at least as long as the divisor.
        int cmp = compare( dividend, divisor );
        if ( cmp == 0 ) {
            result.top = 0;
            return 0;
        }
        if ( cmp == -1 ) {
            if ( result != dividend ) {
                return copy( result, dividend );
            }
            return 0;
        }

        int dividendLimbs = dividend.top;
        int scale = divisor.top;
        int[] dividendValues = dividend.values;

        if ( scale == 1 ) {
            // The single-word remainder needs one word; an empty result gets a fresh array here.
            if ( result.left == 0 && ( result.values = new int[1] ) == null ) {
                return -601;
            }
            int[] resultValues = result.values;
            result.top = 1;
            divideMagnitudes( dividendLimbs, null, resultValues, dividendValues, divisor.values[0] );
            result.top = 1;
            if ( resultValues[0] == 0 ) {
                result.top = 0;
            }
            return 0;
        }

        int[] normalizedLimbs = divisor.values;
        int divisorTopIndex = scale - 1;
        int shift = 0;
        int quotientLimbs = dividendLimbs - scale;
        if ( pool == null ) {
            ownedPool = createPool( 2, dividendLimbs + 1 );
            if ( ownedPool == null ) {
                return -601;
            }
            pool = ownedPool;
        }
        // The divisor is shifted left until its top bit is set, giving estimateQuotient a
        // normalized top word. Example: a top divisor word of bit length 20 gives shift 12.
        if ( ( normalizedLimbs[divisorTopIndex] & 0x80000000 ) == 0 ) {
            shift = 32 - bitLengthOfWord( normalizedLimbs[divisorTopIndex] );
            if ( ( errorCode = takeFromPoolInto( pool, scale, spare ) ) != 0 ) {
                return errorCode;
            }
            acquired++;
            Segment normalizedDivisor = spare[0];
            shiftLeft( normalizedDivisor, divisor, shift );
            normalizedLimbs = normalizedDivisor.values;
        }
        int divisorHigh = normalizedLimbs[divisorTopIndex];
        int divisorNext = normalizedLimbs[divisorTopIndex - 1];
        int workingTop = dividendLimbs;
        // The dividend gets an extra top word when shifting by shift can spill its top word, which
        // adds one quotient step.
        if ( shift + bitLengthOfWord( dividend.values[workingTop - 1] ) >= 32 ) {
            workingTop++;
            quotientLimbs++;
        }
        if ( ( errorCode = takeFromPoolInto( pool, workingTop, spare ) ) != 0 ) {
            if ( ownedPool == null ) {
                releasePool( pool, acquired );
            }
            return errorCode;
        }
        acquired++;
        Segment workingCopy = spare[0];
        int[] workingLimbs = workingCopy.values;

        if ( workingTop != dividendLimbs ) {
            // shiftLeft writes the extra word only when the spilled bits are non-zero, so the word
            // is cleared first to keep it zero otherwise.
            workingLimbs[dividendLimbs] = 0;
            shiftLeft( workingCopy, dividend, shift );
        }
        else if ( shift == 0 ) {
            copy( workingCopy, dividend );
        }
        else {
            shiftLeft( workingCopy, dividend, shift );
        }

        // schoolbook long division; only the remainder is kept
        do {
            // Each step lowers workingTop to the top remainder word and quotientLimbs to the
            // offset where the divisor lines up, then subtracts the estimated multiple there.
            // Example: 4 dividend words, 2 divisor words and no extra word give quotientLimbs 2
            // and workingTop 4. The steps then use offset 1 over words 1 to 3, and offset 0 over
            // words 0 to 2.
            workingTop--;
            quotientLimbs--;
            subtractMultiple( scale, workingLimbs, quotientLimbs, normalizedLimbs,
                    estimateQuotient( workingLimbs, workingTop, divisorHigh, divisorNext ) );
        } while ( quotientLimbs != 0 );

        int resultCode = 0;
        // Scans down from the working copy's top to its highest non-zero word; top becomes 0 when
        // every word is zero.
        int remainderTop = workingCopy.top;
        int scanIndex = remainderTop - 1;
        int checkedIndex;
        do {
            checkedIndex = scanIndex--;
        } while ( workingLimbs[checkedIndex] == 0 && --remainderTop != 0 );

        workingCopy.top = remainderTop;
        if ( remainderTop == 0 ) {
            result.top = 0;
        }
        else if ( shift == 0 ) {
            resultCode = copy( result, workingCopy );
        }
        else {
            // A non-zero shift means the working copy was scaled up, so shifting right by shift
            // gives the remainder of the original dividend.
            resultCode = shiftRight( result, workingCopy, shift );
        }
        // acquired counts one or two rows, depending on whether the divisor needed a shifted copy.
        if ( ownedPool == null ) {
            releasePool( pool, acquired );
        }
        return resultCode;
    }

    /**
     * Computes left * right mod modulus. The full product goes into a pool row sized left.top +
     * right.top, and divide then writes its remainder to result, taking its own rows above that
     * row from the same pool. Because the product lives in its own row, result may be either
     * operand, as the exponentiation loops require. An owned three-row pool covers the product row
     * and divide's two rows, and the same Segment on both sides is squared instead.
     */
    public static int multiplyMod(
            Segment result,
            Segment left,
            Segment right,
            Segment modulus,
            EntryTable pool
            ) {
        EntryTable ownedPool;
        int errorCode;
        int productTop;
        Segment workingCopy;
        Segment spare[];

        spare = new Segment[1];
        ownedPool = null;
        if ( modulus.top == 0 ) {
            errorCode = -602;
            return errorCode;
        }
        productTop = left.top + right.top;
        if ( pool == null ) {
            ownedPool = createPool( 3, productTop + 1 );
            if ( ownedPool == null ) {
                errorCode = -601;
                return errorCode;
            }
            pool = ownedPool;
        }
        if ( ( errorCode = takeFromPoolInto( pool, productTop, spare ) ) != 0 ) {
            if ( ownedPool == null ) {
                releasePool( pool, 1 );
            }
            return errorCode;
        }
        workingCopy = spare[0];
        errorCode = left != right ? multiplyMagnitudes( workingCopy, left, right ) : squareMagnitude( workingCopy, left );
        if ( errorCode == 0 ) {
            errorCode = divide( result, workingCopy, modulus, pool );
        }
        if ( ownedPool == null ) {
            releasePool( pool, 1 );
        }
        return errorCode;
    }

    /**
     * Performs left-to-right sliding-window exponentiation with multiplyMod for every step.
     * window[i] holds base^(2i + 1) mod modulus, and the window width grows with the exponent's
     * bit length, from 1 to 6 bits. Each set exponent bit opens a window that ends at its last set
     * bit within the width, so the window value is odd. result is squared once per bit covered and
     * multiplied by the matching power, and each zero bit between windows costs one squaring.
     */
    private static int modExpPlain(
            Segment result,
            Segment base,
            Segment exponent,
            Segment modulus,
            EntryTable pool,
            Method method,
            Object methodOwner
            ) {
        int exponentBits = 0;
        int windowBits = 0;
        int wordIndex = 0;
        int squaring = 0;
        int bitsRemaining = 0;
        int currentEpoch = 0;
        Segment[] window = new Segment[32];
        int[] exponentLimbs = null;
        int currentBitMask = 0;
        int underlyingCapacity = modulus.top;

        if ( underlyingCapacity == 0 || ( underlyingCapacity == 1 && modulus.values[0] == 0 ) ) {
            return -602;
        }
        // A modulus with its top bit set gives every working Segment one spare word of capacity.
        if ( ( modulus.values[underlyingCapacity - 1] & 0x80000000 ) != 0 ) {
            underlyingCapacity++;
        }
        int errorCode;
        precompute:
        {
            if ( result.left >= underlyingCapacity || ( errorCode = ensureCapacity( result, underlyingCapacity ) ) == 0 ) {
                // result starts at 1, the identity for the multiplications that follow.
                result.top = 1;
                result.values[0] = 1;
                if ( ( window[0] = newBigNum( underlyingCapacity ) ) == null ) {
                    errorCode = -601;
                }
                else if ( ( errorCode = divide( window[0], base, modulus, pool ) ) == 0 ) {
                    exponentLimbs = exponent.values;
                    wordIndex = exponent.top - 1;
                    // exponentBits counts bits up to the highest set one; an exponent of zero
                    // returns here with result 1.
                    if ( ( exponentBits = wordIndex * 32 + bitLengthOfWord( exponentLimbs[wordIndex] ) ) == 0 ) {
                        return 0;
                    }
                    bitsRemaining = exponentBits - 1;
                    // currentBitMask selects the top set bit within word wordIndex, and
                    // bitsRemaining counts the bits below it. Example: 33 bits gives wordIndex 1
                    // and mask 1 << 0.
                    currentBitMask = 1 << ( ( exponentBits - 1 ) & 31 );
                    if ( exponentBits <= 8 ) {
                        windowBits = 1;
                    }
                    else if ( exponentBits <= 24 ) {
                        windowBits = 2;
                    }
                    else if ( exponentBits <= 69 ) {
                        windowBits = 3;
                    }
                    else if ( exponentBits <= 196 ) {
                        windowBits = 4;
                    }
                    else if ( exponentBits <= 538 ) {
                        windowBits = 5;
                    }
                    else {
                        windowBits = 6;
                    }
                    if ( windowBits != 1 ) {
                        // odd powers of the base for the sliding window
                        Segment baseSquared;
                        if ( ( baseSquared = newBigNum( underlyingCapacity ) ) == null ) {
                            errorCode = -601;
                            break precompute;
                        }
                        if ( ( errorCode = multiplyMod( baseSquared, window[0], window[0], modulus, pool ) ) != 0 ) {
                            break precompute;
                        }
                        // Computes the 2^(windowBits - 1) - 1 odd powers above window[0], each the
                        // previous one times base^2. With windowBits 3, entries 1 to 3 hold
                        // base^3, base^5 and base^7.
                        int remaining = ( 1 << ( windowBits - 1 ) ) - 1;
                        int windowIndex = 1;
                        do {
                            if ( ( window[windowIndex] = newBigNum( underlyingCapacity ) ) == null ) {
                                errorCode = -601;
                                break;
                            }
                            if ( ( errorCode = multiplyMod( window[windowIndex], window[windowIndex - 1], baseSquared, modulus, pool ) ) != 0 ) {
                                break;
                            }
                            windowIndex++;
                        } while ( --remaining != 0 );
                    }
                }
            }
        }
        if ( errorCode != 0 ) {
            return errorCode;
        }
        // The callback is dropped for exponents below 128 bits. Otherwise the current second from
        // AesPrng.unixTimeSeconds is recorded, so the first report comes when that value changes.
        if ( method != null ) {
            if ( exponentBits < 128 ) {
                method = null;
            }
            else {
                currentEpoch = AesPrng.unixTimeSeconds();
            }
        }
        while ( true ) {
            // A set bit starts a window. scanMask then walks at most windowBits - 1 following
            // bits, wrapping from bit 0 of one word to bit 31 of the word below and never passing
            // the exponent's bit 0.
            if ( ( exponentLimbs[wordIndex] & currentBitMask ) != 0 ) {
                int scanMask;
                if ( ( scanMask = currentBitMask >> 1 & 0x7FFFFFFF ) == 0 ) {
                    scanMask = Integer.MIN_VALUE;
                    wordIndex--;
                }
                int lastSetBit = 0;
                int windowValue = 1;
                int nextWordIndex = wordIndex;
                int nextMask = scanMask;
                for ( int scanIndex = 1; scanIndex < windowBits && ( bitsRemaining - scanIndex ) >= 0; scanIndex++ ) {
                    // Each set bit found extends windowValue to end at that bit and records the
                    // position just below it, where scanning resumes after the window. Example:
                    // bits 1, 0, 1 in a 3-bit window give windowValue 0b101 = 5 and lastSetBit 2.
                    if ( ( exponentLimbs[wordIndex] & scanMask ) != 0 ) {
                        windowValue = windowValue << ( scanIndex - lastSetBit ) | 1;
                        lastSetBit = scanIndex;
                        nextWordIndex = wordIndex;
                        if ( ( nextMask = scanMask >> 1 & 0x7FFFFFFF ) == 0 ) {
                            nextMask = Integer.MIN_VALUE;
                            nextWordIndex--;
                        }
                    }
                    if ( ( scanMask = scanMask >> 1 & 0x7FFFFFFF ) == 0 ) {
                        scanMask = Integer.MIN_VALUE;
                        wordIndex--;
                    }
                }
                currentBitMask = nextMask;
                wordIndex = nextWordIndex;
                // The window covers lastSetBit + 1 bits, so result is squared that many times and
                // then multiplied by window[windowValue >> 1], which holds base^windowValue. For
                // the example, that means three squarings and a multiplication by base^5.
                int squareCount = lastSetBit + 1;
                while ( ( errorCode = multiplyMod( result, result, result, modulus, pool ) ) == 0 && --squareCount != 0 ) {
                }
                if ( squareCount != 0 || ( errorCode = multiplyMod( result, result, window[windowValue >> 1], modulus, pool ) ) != 0 ) {
                    return errorCode;
                }
                // squaring marks that result has passed its first window; a zero bit squares
                // result only after that.
                squaring = 1;
                if ( ( bitsRemaining -= lastSetBit + 1 ) < 0 ) {
                    return errorCode;
                }
                // Progress is reported at most once per change of the clock's second value, and
                // only after a window multiplication; failures inside the callback are ignored.
                if ( method != null ) {
                    int epoch = AesPrng.unixTimeSeconds();
                    if ( epoch != currentEpoch ) {
                        currentEpoch = epoch;
                        invokeWithInt( methodOwner, method, 1 );
                    }
                }
                continue;
            }
            // A zero bit outside any window squares result and moves the mask down one bit. The
            // loop ends when bitsRemaining drops below zero, once every bit has been used.
            if ( squaring != 0 && ( errorCode = multiplyMod( result, result, result, modulus, pool ) ) != 0 ) {
                return errorCode;
            }
            if ( ( currentBitMask = currentBitMask >> 1 & 0x7FFFFFFF ) == 0 ) {
                currentBitMask = Integer.MIN_VALUE;
                wordIndex--;
            }
            if ( --bitsRemaining < 0 ) {
                break;
            }
        }
        return errorCode;
    }

    /**
     * Loads length big-endian bytes into value's words, skipping leading zero bytes first;
     * all-zero input gives top 0, and a non-positive length gives -610. The leading length % 4
     * bytes form the top word, then each group of four fills the next lower word. Example: bytes
     * 01 02 03 04 05 give top 2, values[1] = 0x01 and values[0] = 0x02030405.
     */
    public static int setFromBytes( Segment value, byte[] source, int offset, int length ) {
        int errorCode;
        int remLen;
        int result;
        if ( value == null || source == null ) {
            errorCode = -600;
        }
        else if ( length <= 0 ) {
            errorCode = -610;
        }
        else {
            while ( length != 0 && source[offset] == 0 ) {
                offset++;
                length--;
            }
            if ( length == 0 ) {
                value.top = 0;
                errorCode = 0;
            }
            else {
                result = ( length + 3 ) / 4;
                if ( value.left < result ) {
                    errorCode = ensureCapacity( value, result );
                    if ( errorCode != 0 ) {
                        return errorCode;
                    }
                }
                value.top = result;
                result--;
                int[] values = value.values;
                remLen = result;
                int remainder;
                if ( ( remainder = length & 3 ) != 0 ) {
                    result = 0;
                    do {
                        result = ( result << 8 ) | ( source[offset++] & 255 );
                    } while ( --remainder != 0 );
                    values[remLen--] = result;
                }
                while ( remLen >= 0 ) {
                    // The first byte needs no & 255 because shifting it left by 24 drops its
                    // sign-extended bits.
                    result = ( source[offset] << 24 ) | 
                            ( ( source[offset + 1] & 255 ) << 16 ) |
                            ( ( source[offset + 2] & 255 ) << 8 ) | 
                            ( source[offset + 3] & 255 );
                    length = remLen;
                    remLen--;
                    values[length] = result;
                    offset += 4;
                }
                errorCode = 0;
            }
        }
        return errorCode;
    }

    /**
     * Converts a BigNum segment to its minimal big-endian byte array representation.
     *
     * Writes the number's bytes (big-endian, no leading-zero padding) into {@code dest}
     * starting at {@code offset}. The capacity of {@code dest} is passed via
     * {@code capacity[0]}, and the actual byte count written is written back into
     * {@code capacity[0]} on success.
     *
     * If {@code prependZeroIfNeeded} is non-zero, a 0x00 byte is prepended when the high
     * bit of the most-significant byte would otherwise make the number appear negative
     * (i.e., when the MSB of the result byte array would be set).
     *
     * Returns {@code -605} if the destination buffer capacity is zero or negative, {@code -610}
     * if the value does not fit in the supplied capacity, {@code -600} if {@code dest} or
     * {@code src} is null, or {@code 0} on success.
     *
     * @param dest Destination byte array for the encoded value.
     * @param offset Offset in {@code dest} at which writing begins.
     * @param capacity Single-element array; on entry holds the maximum number of bytes
     *                 available in {@code dest}; on success holds the actual number of
     *                 bytes written.
     * @param src The BigNum segment to encode.
     * @param prependZeroIfNeeded Non-zero if a leading 0x00 byte should be prepended when
     *                            the MSB of the encoded form would be set (to avoid negative
     *                            interpretation).
     */
    public static int writeBytes( byte[] dest, int offset, int[] capacity, Segment src, int prependZeroIfNeeded ) {
        int headByteCount = 0;
        int maxCapacity = capacity[0];
        int outputOffset = offset;

        if ( dest == null || src == null ) {
            return -600;
        }

        if ( maxCapacity <= 0 ) {
            return -605;
        }

        int topIndex = src.top;
        // A zero value encodes as the single byte 0.
        if ( topIndex == 0 ) {
            dest[offset] = 0;
            capacity[0] = 1;
            return 0;
        }

        int[] buffer = src.values;
        int wordIndex = topIndex - 1;
        int remainingBytes = buffer[wordIndex];
        // headByteCount counts the bytes the top word actually uses; every other word contributes
        // four. Example: top word 0x00ABCDEF gives 3, and with prependZeroIfNeeded the mask 128 <<
        // 16 hits the set top bit of 0xAB, so a 0x00 byte is written first.
        headByteCount = significantBytes( remainingBytes );
        int valueByteCount;
      
        if ( prependZeroIfNeeded != 0 && ( remainingBytes & ( 128 << ( ( headByteCount - 1 ) * 8 ) ) ) != 0 ) {
            dest[outputOffset++] = 0;
            // The prepended byte is written before the size check and uses one byte of capacity,
            // so the value's own bytes must fit in what remains.
            maxCapacity--;
        }

        valueByteCount = headByteCount + wordIndex * 4;
        if ( valueByteCount > maxCapacity ) {
            return -610;
        }

        // A full top word is left to the four-byte loop below. A shorter one is written here byte
        // by byte, most significant first, and then skipped.
        if ( headByteCount != 4 ) {
            while ( headByteCount != 0 ) {
                headByteCount--;
                dest[outputOffset++] = ( byte )( remainingBytes >> ( headByteCount * 8 ) );
            }
            wordIndex--;
        }

        while ( wordIndex >= 0 ) {
            remainingBytes = buffer[wordIndex--];
            dest[outputOffset] = ( byte )( remainingBytes >> 24 );
            dest[outputOffset + 1] = ( byte )( remainingBytes >> 16 );
            dest[outputOffset + 2] = ( byte )( remainingBytes >> 8 );
            dest[outputOffset + 3] = ( byte )( remainingBytes >> 0 );
            outputOffset += 4;
        }

        // The reported count includes any prepended zero byte.
        capacity[0] = outputOffset - offset;
        return 0;
    }

    /**
     * Converts a BigNum segment to a fixed-width big-endian byte array, left-padding with zeros.
     *
     * Writes exactly {@code outByteLength} bytes into {@code out} starting at {@code index},
     * left-padding the numeric bytes with zeros if necessary. The capacity of {@code out} is
     * passed via {@code outCapacity[0]} and this same storage is set to {@code outByteLength}
     * once the requested length fits the capacity.
     *
     * Returns {@code -605} if the output buffer capacity is zero or negative or if
     * {@code outByteLength} is zero or negative, {@code -610} if {@code outByteLength} exceeds
     * the capacity or the value requires more bytes than {@code outByteLength}, {@code -600}
     * if either {@code out} or {@code src} is null, or {@code 0} on success.
     *
     * @param out Destination byte array for the encoded value.
     * @param index Offset in {@code out} at which writing begins.
     * @param outCapacity Single-element array used for capacity input and for reporting
     *                    the number of bytes written on output.
     * @param src The BigNum segment to encode.
     * @param outByteLength Exact number of bytes to write into {@code out} (left-padded with zeros if needed).
     */
    public static int writeBytesFixed( byte[] out, int index, int[] outCapacity, Segment src, int outByteLength ) {
        int availableBytes = outCapacity[0];
        if ( out == null || src == null ) {
            return -600;
        }

        if ( availableBytes <= 0 || outByteLength <= 0 ) {
            return -605;
        }

        if ( outByteLength > availableBytes ) {
            return -610;
        }

        outCapacity[0] = outByteLength;
        // bitLength returns a byte count, so numericBitLength is the number of value bytes and its
        // difference from outByteLength is the zero padding. Example: outByteLength 8 with words
        // 0x01020304 and 0x05 gives 5 value bytes, 3 leading zeros, then 05 01 02 03 04.
        int numericBitLength = bitLength( src );

        if ( numericBitLength > outByteLength ) {
            return -610;
        }

        int paddingLength = outByteLength - numericBitLength;
        if ( paddingLength != 0 ) {
            clearBytes( out, index, paddingLength );
            index += paddingLength;
        }

        if ( numericBitLength == 0 ) {
            return 0;
        }

        int topIndex = src.top;
        int[] buffer = src.values;
        int topWordIndex = topIndex - 1;
        int topWord = buffer[topWordIndex];
        int topByteCount = significantBytes( topWord );

        if ( topByteCount != 4 ) {
            while ( topByteCount != 0 ) {
                topByteCount -= 1;
                out[index++] = ( byte )( topWord >> ( topByteCount * 8 ) );
            }
            topWordIndex -= 1;
        }

        while ( topWordIndex >= 0 ) {
            int remainingWord = buffer[topWordIndex--];
            out[index] = ( byte )( remainingWord >> 24 );
            out[index + 1] = ( byte )( remainingWord >> 16 );
            out[index + 2] = ( byte )( remainingWord >> 8 );
            out[index + 3] = ( byte )( remainingWord );
            index += 4;
        }

        return 0;
    }

    // Returns -value^-1 mod 2^32 for an odd value.
    private static int negativeInverse( int value ) {
        // Builds the inverse one bit at a time. Once value * inverse equals 1 modulo 2^(bit - 1),
        // adding 2^(bit - 1) flips that bit of the product when it is wrong, because value is odd;
        // this extends the match to modulo 2^bit. Example: value 3 gives inverse 1, then 3, then
        // 11, and 3 * 11 = 33 = 1 modulo 16. Negating the final 32-bit inverse gives the result.
        int inverse = 1;
        int mask = 1;
        for ( int bit = 2; bit <= 32; bit++ ) {
            int product = value * inverse;
            mask = mask << 1 | 1;
            if ( ( product & mask ) != 1 ) {
                inverse += 1 << ( bit - 1 );
            }
        }
        return ~inverse + 1;
    }

    /**
     * Precomputes what Montgomery arithmetic needs for an odd modulus of n words, with R =
     * 2^(32n). topSegment holds a copy of the modulus, bottomSegment holds R^2 mod modulus,
     * regionHeight holds -modulus^-1 mod 2^32, and regionWidth holds n. leftSegment and
     * rightSegment become scratch space of 2n + 1 words. Returns null for a null, zero or even
     * modulus, or when an allocation or the division fails.
     */
    public static SegmentSet createMontgomeryContext( Segment modulus ) {
        SegmentSet contextSet;
        int modulusLength;
        if ( modulus == null || modulus.top == 0 ) {
            contextSet = null;
        }
        else if ( ( modulus.values[0] & 0x1 ) == 0 ) {
            contextSet = null;
        }
        else {
            contextSet = new SegmentSet();
            if ( contextSet == null ) {
                contextSet = null;
            }
            else {
                modulusLength = modulus.top;
                contextSet.topSegment = newBigNum( modulusLength );
                contextSet.bottomSegment = newBigNum( 2 * modulusLength + 1 );
                contextSet.leftSegment = newBigNum( 2 * modulusLength + 1 );
                contextSet.rightSegment = newBigNum( 2 * modulusLength + 1 );
                if ( contextSet.topSegment == null || contextSet.bottomSegment == null || contextSet.leftSegment == null
                        || contextSet.rightSegment == null ) {
                    contextSet = null;
                }
                else {
                    System.arraycopy( modulus.values, 0, contextSet.topSegment.values, 0, modulusLength );
                    contextSet.topSegment.top = modulusLength;
                    // A single 1 at word 2n makes leftSegment equal 2^(64n) = R^2, so the division
                    // leaves R^2 mod modulus. Example: a one-word modulus gives 2^64 mod modulus.
                    contextSet.leftSegment.values[2 * modulusLength] = 1;
                    contextSet.leftSegment.top = 2 * modulusLength + 1;
                    if ( divide( contextSet.bottomSegment, contextSet.leftSegment, modulus, null ) != 0 ) {
                        contextSet = null;
                    }
                    else {
                        contextSet.regionHeight = negativeInverse( modulus.values[0] );
                        contextSet.regionWidth = modulusLength;
                    }
                }
            }
        }
        return contextSet;
    }

    /**
     * Returns left * right * R^-1 mod modulus in target. The full product is built in
     * context.rightSegment and then reduced, so target may be either operand. Operands already
     * multiplied by R give a result that is also multiplied by R, which keeps values in Montgomery
     * form through the exponentiation loop.
     */
    public static int montgomeryMultiply(
            Segment target,
            Segment left,
            Segment right,
            SegmentSet context
            ) {
        int errorCode;
        if ( left == null || right == null || target == null || context == null ) {
            return -600;
        }
        Segment temporary = context.rightSegment;
        if ( left == right ) {
            errorCode = square( temporary, left );
        }
        else {
            errorCode = multiply( temporary, left, right );
        }
        if ( errorCode != 0 ) {
            return errorCode;
        }
        return montgomeryReduceInto( target, temporary, context );
    }

    /**
     * Reduces bottomSegment, which holds R^2 mod modulus, so target receives R mod modulus: the
     * number 1 in Montgomery form, used as the starting result.
     */
    public static int montgomeryReduceScratch( Segment target, SegmentSet context ) {
        return montgomeryReduceInto( target, context.bottomSegment, context );
    }

    /**
     * Multiplies source by R^2 mod modulus and reduces once, so target receives source * R mod
     * modulus, the Montgomery form of source.
     */
    public static int montgomeryReduceFrom( Segment target, Segment source, SegmentSet context ) {
        int errorCode;
        if ( source == null || target == null || context == null ) {
            errorCode = -600;
        }
        else {
            errorCode = montgomeryMultiply( target, source, context.bottomSegment, context );
        }
        return errorCode;
    }

    /**
     * Writes source * R^-1 mod modulus into target, returning -610 when source has more than 2n
     * words. For an input below modulus * R the raw reduction stays below twice the modulus, so a
     * single subtraction through add brings it under the modulus. When target is source, the work
     * happens in context.leftSegment and the result is copied back.
     */
    public static int montgomeryReduceInto( Segment target, Segment source, SegmentSet context ) {
        int errorCode;
        int modulusCapacity;
        int sourceLength;
        int[] sourceValues;
        Segment workingSegment;
        if ( source == null || target == null || context == null ) {
            errorCode = -600;
        }
        else if ( source.top == 0 ) {
            target.top = 0;
            errorCode = 0;
        }
        else {
            modulusCapacity = context.regionWidth;
            sourceValues = source.values;
            sourceLength = source.top;
            if ( sourceLength > 2 * modulusCapacity ) {
                errorCode = -610;
            }
            else {
                if ( target != source ) {
                    workingSegment = target;
                }
                else {
                    workingSegment = context.leftSegment;
                }
                // montgomeryReduce needs a work array of 2n + 1 words.
                if ( workingSegment.left <= 2 * modulusCapacity + 1
                        && ( errorCode = ensureCapacity( workingSegment, 2 * modulusCapacity + 1 ) ) != 0 ) {
                    return errorCode;
                }
                workingSegment.top = montgomeryReduce( sourceLength, sourceValues, modulusCapacity, workingSegment.values, context.topSegment.values, context.regionHeight );
                if ( compare( workingSegment, context.topSegment ) != -1 ) {
                    errorCode = add( workingSegment, workingSegment, context.topSegment );
                    if ( errorCode != 0 ) {
                        return errorCode;
                    }
                }
                if ( target == workingSegment ) {
                    errorCode = 0;
                }
                else {
                    errorCode = copy( target, workingSegment );
                }
            }
        }
        return errorCode;
    }

    /**
     * Runs the same sliding-window walk as modExpPlain, but for an odd modulus and with every
     * value kept in Montgomery form. The base is converted with montgomeryReduceFrom, result
     * starts as the Montgomery form of 1, each step uses montgomeryMultiply, and one final
     * reduction converts result back. With a caller's pool, the rows taken here are released at
     * the end.
     */
    private static int modExpMontgomery(
            Segment result,
            Segment base,
            Segment exponent,
            Segment modulus,
            EntryTable pool,
            Method method,
            Object methodOwner
            ) {
        int errorCode;
        int windowBits;
        int squaring = 0;
        int currentEpoch = 0;
        Segment window[] = new Segment[32];
        EntryTable ownedPool = null;
        int acquired = 0;
        if ( isZeroOrOne( modulus ) != 0 ) {
            return -602;
        }
        if ( ( modulus.values[0] & 0x1 ) == 0 ) {
            return -607;
        }
        // A product of two n-word values needs 2n words and montgomeryReduce one more, so every
        // working Segment gets 2 * modulus.top + 1 words.
        int squareBase = modulus.top * 2 + 1;
        if ( result.left < squareBase && ( errorCode = ensureCapacity( result, squareBase ) ) != 0 ) {
            return errorCode;
        }
        // top 0 is the answer when the base is zero or a multiple of the modulus; both cases
        // return without writing result again.
        result.top = 0;
        if ( isZeroOrOne( exponent ) != 0 ) {
            result.values[0] = 1;
            result.top = 1;
            return 0;
        }
        if ( isZeroOrOne( base ) != 0 ) {
            return 0;
        }
        SegmentSet montContext = createMontgomeryContext( modulus );
        if ( montContext == null ) {
            return -601;
        }
        int[] exponentLimbs = exponent.values;
        int wordIndex = exponent.top - 1;
        int exponentBits = wordIndex * 32 + bitLengthOfWord( exponentLimbs[wordIndex] );
        if ( exponentBits <= 8 ) {
            windowBits = 1;
        } else if ( exponentBits <= 24 ) {
            windowBits = 2;
        } else if ( exponentBits <= 69 ) {
            windowBits = 3;
        } else if ( exponentBits <= 196 ) {
            windowBits = 4;
        } else if ( exponentBits <= 538 ) {
            windowBits = 5;
        } else {
            windowBits = 6;
        }

        // The owned pool's rows 0 and 1 become spare and window[0], with height set to 2 so later
        // pushes start at row 2.
        int poolRequired = ( 1 << ( windowBits - 1 ) ) + 4;
        Segment spare;
        if ( pool == null ) {
            ownedPool = createPool( poolRequired, squareBase );
            if ( ownedPool == null ) {
                return -601;
            }
            Segment[] rows = ownedPool.rows;
            spare = rows[0];
            window[0] = rows[1];
            ownedPool.height = 2;
            pool = ownedPool;
        } else {
            // A caller's pool must have more than poolRequired free rows.
            if ( pool.height + poolRequired >= pool.width ) {
                return -611;
            }
            spare = acquireFromPool( pool, squareBase );
            window[0] = acquireFromPool( pool, squareBase );
            if ( spare == null || window[0] == null ) {
                return -601;
            }
            acquired = 2;
        }

        // spare first receives base mod modulus. After the conversion it is reused for the
        // Montgomery square of the base that builds the window table.
        errorCode = divide( spare, base, modulus, pool );
        exponentiate:
        {
            if ( errorCode == 0 && isZeroOrOne( spare ) == 0
                    && ( errorCode = montgomeryReduceScratch( result, montContext ) ) == 0
                    && ( errorCode = montgomeryReduceFrom( window[0], spare, montContext ) ) == 0 ) {
                int bitsRemaining = exponentBits - 1;
                int bitMask = 1 << ( ( exponentBits - 1 ) & 31 );
                if ( windowBits != 1 ) {
                    // odd powers of the base in Montgomery form
                    if ( ( errorCode = montgomeryMultiply( spare, window[0], window[0], montContext ) ) != 0 ) {
                        break exponentiate;
                    }
                    int windowHalf = ( 1 << ( windowBits - 1 ) ) - 1;
                    int windowIndex = 1;
                    do {
                        if ( ( window[windowIndex] = acquireFromPool( pool, squareBase ) ) == null ) {
                            errorCode = -601;
                            break;
                        }
                        if ( ownedPool == null ) {
                            acquired++;
                        }
                        if ( ( errorCode = montgomeryMultiply( window[windowIndex], window[windowIndex - 1], spare, montContext ) ) != 0 ) {
                            break;
                        }
                        windowIndex++;
                    } while ( --windowHalf != 0 );
                }
                if ( errorCode == 0 ) {
                    if ( method != null ) {
                        if ( exponentBits < 128 ) {
                            method = null;
                        } else {
                            currentEpoch = AesPrng.unixTimeSeconds();
                        }
                    }
                    while ( true ) {
                        if ( ( exponentLimbs[wordIndex] & bitMask ) != 0 ) {
                            int scanMask;
                            // Unlike modExpPlain, the masks here move with >>>, which matches >>
                            // followed by clearing the sign bit.
                            if ( ( scanMask = bitMask >>> 1 ) == 0 ) {
                                scanMask = Integer.MIN_VALUE;
                                wordIndex--;
                            }
                            int lastSetBit = 0;
                            int windowValue = 1;
                            int nextWordIndex = wordIndex;
                            int nextMask = scanMask;
                            for ( int scanIndex = 1; scanIndex < windowBits && ( bitsRemaining - scanIndex ) >= 0; scanIndex++ ) {
                                if ( ( exponentLimbs[wordIndex] & scanMask ) != 0 ) {
                                    windowValue = windowValue << ( scanIndex - lastSetBit ) | 1;
                                    lastSetBit = scanIndex;
                                    nextWordIndex = wordIndex;
                                    if ( ( nextMask = scanMask >>> 1 ) == 0 ) {
                                        nextMask = Integer.MIN_VALUE;
                                        nextWordIndex--;
                                    }
                                }
                                if ( ( scanMask >>>= 1 ) == 0 ) {
                                    scanMask = Integer.MIN_VALUE;
                                    wordIndex--;
                                }
                            }
                            bitMask = nextMask;
                            wordIndex = nextWordIndex;
                            int squareCount = lastSetBit + 1;
                            while ( ( errorCode = montgomeryMultiply( result, result, result, montContext ) ) == 0 && --squareCount != 0 ) {
                            }
                            // The window multiplication runs only if every squaring succeeded; any
                            // failure falls through to the break with errorCode set.
                            if ( squareCount == 0 && ( errorCode = montgomeryMultiply( result, result, window[windowValue >> 1], montContext ) ) == 0 ) {
                                squaring = 1;
                                if ( ( bitsRemaining -= lastSetBit + 1 ) < 0 ) {
                                    break;
                                }
                                if ( method != null ) {
                                    int epoch = AesPrng.unixTimeSeconds();
                                    if ( epoch != currentEpoch ) {
                                        currentEpoch = epoch;
                                        invokeWithInt( methodOwner, method, 1 );
                                    }
                                }
                                continue;
                            }
                        } else if ( squaring == 0 || ( errorCode = montgomeryMultiply( result, result, result, montContext ) ) == 0 ) {
                            if ( ( bitMask >>>= 1 ) == 0 ) {
                                bitMask = Integer.MIN_VALUE;
                                wordIndex--;
                            }
                            if ( --bitsRemaining >= 0 ) {
                                continue;
                            }
                        }
                        break;
                    }
                    if ( errorCode == 0 ) {
                        // A final reduction multiplies by R^-1, turning result from Montgomery
                        // form back into the plain residue.
                        errorCode = montgomeryReduceInto( result, result, montContext );
                    }
                }
            }
        }
        if ( acquired != 0 ) {
            releasePool( pool, acquired );
        }
        return errorCode;
    }

    /**
     * Computes base^exponent mod modulus into result, settling the trivial cases first: a zero
     * modulus gives -602, a zero exponent gives 1 even for a zero base, and a zero base gives 0.
     * An even modulus goes to modExpPlain, because Montgomery reduction needs an odd lowest word
     * to invert; an odd modulus goes to modExpMontgomery. pool may be null. A non-null method is
     * invoked on methodOwner with 1 as progress, only for exponents of 128 bits or more.
     */
    public static int modPow(
            Segment result,
            Segment base,
            Segment exponent,
            Segment modulus,
            EntryTable pool,
            Method method,
            Object methodOwner
            ) {
        int errorCode;
        if ( isZeroOrOne( modulus ) != 0 ) {
            errorCode = -602;
        }
        else if ( isZeroOrOne( exponent ) != 0 ) {
            errorCode = result.left < 1 ? ensureCapacity( result, 1 ) : 0;
            if ( errorCode == 0 ) {
                result.top = 1;
                result.values[0] = 1;
            }
        }
        else if ( isZeroOrOne( base ) != 0 ) {
            result.top = 0;
            errorCode = 0;
        }
        else if ( ( modulus.values[0] & 1 ) == 0 ) {
            errorCode = modExpPlain( result, base, exponent, modulus, pool, method, methodOwner );
        }
        else {
            errorCode = modExpMontgomery( result, base, exponent, modulus, pool, method, methodOwner );
        }
        return errorCode;
    }
}
