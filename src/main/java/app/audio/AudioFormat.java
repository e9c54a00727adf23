package app.audio;

import app.io.ByteReader;
import app.io.ProtoOutput;

import java.util.Hashtable;
import java.util.Vector;

/** Wave format header fields.
 *  N.b.: All wave header values are read and written in little endian! */

public final class AudioFormat {
    /** Start of a RIFF/WAVE header up to the "fmt " chunk id. */
    private final static byte[] headerBytes=new byte[] {'R','I','F','F',
            82,(byte)184,(byte)6,0,
            'W','A','V','E','f','m','t',' '};
    /** Tables mapping format numbers to format names, used by <code>toString()</code>. */
    private static final Vector formatTables=new Vector();
    private static final Vector reservedTables=new Vector();
    /** The format number, 1 = PCM. */
    private int formatTag;
    /** 1 Mono, otherwise Stereo */
    private int channels;
    /** Samplerate in Hertz */
    private int sampleRate;
    /** Average data rate in bytes per second */
    private int avgBytesPerSec;
    /** Number of bytes per sample frame */
    private int blockAlign;
    /** Bits per sample */
    private int bitsPerSample;
    /** Number of extra format bytes. */
    private int dataSize;
    /** The extra format bytes. */
    private byte[] extra;
    /** <code>avgBytesPerSec / blockAlign</code>. */
    private float frameRate;
    private boolean changed;
    private boolean extended;

    /** Reads a format from <code>buffer</code>, which must hold at least 16 bytes from <code>offset</code>. */
    public static AudioFormat fromBytes(final byte[] buffer,final int offset,
            final int max,final boolean extended) throws Exception {
        // 16 bytes is the fixed part: tag, channels, rate, byte rate, block align and bits, as
        // 2+2+4+4+2+2.
        if (offset+16>max) throw new Exception("The header is incomplete.");
        return AudioFormat.read(new ByteReader(buffer,offset,max),extended);
    }//fromBytes

    public static AudioFormat read(final ByteReader bufferReader,
            final boolean extended) {
        // Fields are read in the fixed header order; the reader advances after each call, so the
        // order of these calls must not change.
        final int formatTag=bufferReader.readUint16LEAt();
        final int channels=bufferReader.readUint16LEAt();
        final int sampleRate=bufferReader.readInt32LEAt();
        final int avgBytesPerSec=bufferReader.readInt32LEAt();
        final int blockAlign=bufferReader.readUint16LEAt();
        final int bitsPerSample=bufferReader.readUint16LEAt();
        final int dataSize;
        final byte[] extra;

        // A non-positive block align is rejected here because the constructor divides by it for
        // frameRate and alignSize takes a remainder by it.
        if (blockAlign <= 0)
            throw new IllegalArgumentException("Invalid block align: "+blockAlign);
        // The upper bound keeps avgBytesPerSec*4 within int range, as AudioPlayer2 multiplies it
        // by 4 when sizing its 0.4 s output buffer.
        if (avgBytesPerSec < 0 || avgBytesPerSec > Integer.MAX_VALUE/4)
            throw new IllegalArgumentException("Invalid data rate: "+avgBytesPerSec);

        // Plain PCM without the extended flag has no cbSize field, so nothing more is read; every
        // other case reads a 16-bit extra size and then that many bytes.
        if (! extended && formatTag == 1) {
            dataSize=0;
            extra=new byte[0];
        } else {
            dataSize=bufferReader.readUint16LEAt();
            extra=new byte[dataSize];
            bufferReader.readBytes(extra,0,dataSize);
        }//if extended 
        return new AudioFormat(formatTag,channels,sampleRate,avgBytesPerSec,
                blockAlign,bitsPerSample,dataSize,extra);
    }//read

    public AudioFormat(int formatTag,int channels,int sampleRate,
            int avgBytesPerSec,int blockAlign,int bitsPerSample,int dataSize,
            byte[] extra) {
        this.formatTag = formatTag;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.avgBytesPerSec = avgBytesPerSec;
        this.blockAlign = blockAlign;
        this.bitsPerSample = bitsPerSample;
        this.dataSize = dataSize;
        this.extra = extra;
        // Example: 176400 bytes/s with blockAlign 4 gives a frame rate of 44100.
        frameRate=(float)avgBytesPerSec/blockAlign;
        changed=false;
    }//constr.

    /** Copies all values of <code>f</code> into this format. */
    protected void copyFrom(final AudioFormat f) {
        update(f.getFormatTag(),f.getChannels(),f.getSampleRate(),
            f.getAvgBytesPerSec(),f.getBlockAlign(),f.getBitsPerSample(),
            f.getDataSize(),f.getExtra());
    }//copyFrom

    /** Sets new values and records whether they differ from an already initialized format. */
    protected void update(final int newFormatTag,final int newChannels,
            final int sampleRate,final int avgBitsPerSec,
            final int blockAlign,final int bitsPerSample,
            final int dataSize,final byte[] extra) {
        // A formatTag of 0 marks a format not yet initialized, so the first update never sets
        // changed.
        if (this.formatTag != 0) {
            changed= this.formatTag != newFormatTag
                    || this.channels != newChannels
                    || this.sampleRate != sampleRate
                    || this.avgBytesPerSec != avgBitsPerSec
                    || this.blockAlign != blockAlign
                    || this.bitsPerSample != bitsPerSample
                    || this.dataSize != dataSize;
            if (! changed) {
                // A null extra array counts as empty, so null and zero-length extras compare as
                // equal.
                final byte[] oldExtra=(this.extra == null) ? new byte[0] : this.extra;
                final byte[] newExtra=(extra == null) ? new byte[0] : extra;
                if (oldExtra.length != newExtra.length) changed=true;
                else if (oldExtra.length > 0) {
                    for (int i=0;i<oldExtra.length;i++) {
                        if (oldExtra[i] != newExtra[i]) {
                            changed=true;
                            break;
                        }//if
                    }//for i
                }//if length > 0
            }//if ! changed
        }//if not initial state
        this.formatTag = newFormatTag;
        this.channels = newChannels;
        this.sampleRate = sampleRate;
        this.avgBytesPerSec = avgBitsPerSec;
        this.blockAlign = blockAlign;
        this.bitsPerSample = bitsPerSample;
        this.dataSize = dataSize;
        this.extra = extra;
        // A blockAlign of 0 here gives an infinite or NaN frame rate, since update does not check
        // it.
        frameRate=(float)avgBitsPerSec/blockAlign;
    }//update

    /** @return whether the last update changed an already initialized format. */
    public boolean isChanged() { return changed; }

    public static void registerFormatNames(
            final Hashtable formatNames) {
        // Newer tables go first, so their names take precedence in toString over earlier ones; a
        // table already registered is not added twice.
        if (formatNames != null && ! formatTables.contains(formatNames)) 
            formatTables.insertElementAt(formatNames,0);
    }//registerFormatNames

    /** 0x0001=PCM uncompressed. */
    public int getFormatTag() { return formatTag; }//getFormatTag

    /** <code>Mono = 1</code>. */
    public int getChannels() { return channels; }//getChannels

    public int getSampleRate() { return sampleRate; }//getSampleRate

    /** @return the average data rate in bytes per second */
    public int getAvgBytesPerSec() { return avgBytesPerSec; }//getAvgBytesPerSec

    /** Number of bytes per sample frame. */
    public int getBlockAlign() { return blockAlign; }//getBlockAlign

    public int getBitsPerSample() { return bitsPerSample; }//getBitsPerSample

    /** Number of extra format bytes. */
    public int getDataSize() { return dataSize; }//getDataSize

    /** The extra format bytes. */
    public byte[] getExtra() { return extra; }//getExtra

    public boolean isExtended() { return extended; }

    public int getHeaderSize(final boolean extended) {
        //PCM without extra size field: 16 bytes, otherwise 18 bytes plus the extra bytes.
        return ! extended && formatTag == 1 ? 16 : 18 + dataSize;
    }//getHeaderSize

    /** Aligns a buffer size to whole blocks, rounding down or, with 
     *  <code>roundUp</code>, up. The result is at least one block. */
    public final int alignSize(final int bufferSize,final boolean roundUp) {
        final int blockAlign=getBlockAlign();
        int newSize=bufferSize;

        // A size of zero or less is not aligned but is raised to one block below.
        if (newSize > 0) {
            final int remainder=bufferSize % blockAlign;
            if (remainder != 0) {
                // Example: 1001 bytes with blockAlign 4 gives 1000, or 1004 when rounding up.
                newSize -= remainder;
                if (roundUp) newSize += blockAlign;
            }//if not aligned
        }//if buffer > 0

        if (newSize < blockAlign) newSize=blockAlign;
        return newSize;
    }//alignSize

    public int writeTo(final byte[] destinationArray,final int destinationOffset,
            final boolean extended) {
        // The length check covers the whole header, so none of the writes below can go past the
        // array end.
        if (destinationOffset+getHeaderSize(extended)>destinationArray.length)
            throw new ArrayIndexOutOfBoundsException("Array too short.");
        int i = destinationOffset;

        ProtoOutput.writeLE16(destinationArray,i,formatTag);
        i += 2;
        ProtoOutput.writeLE16(destinationArray,i,channels);
        i += 2;
        ProtoOutput.writeLE32(destinationArray,i,sampleRate);
        i += 4;
        ProtoOutput.writeLE32(destinationArray,i,avgBytesPerSec);
        i += 4;
        ProtoOutput.writeLE16(destinationArray,i,blockAlign);
        i += 2;
        ProtoOutput.writeLE16(destinationArray,i,bitsPerSample);
        i += 2;

        // Same condition as in read and getHeaderSize, so what is written can be read back with
        // the same extended flag.
        if (extended || formatTag != 1) {
            ProtoOutput.writeLE16(destinationArray,i,dataSize);
            i += 2;
            if (dataSize > 0) {
                System.arraycopy(extra,0,destinationArray,i,dataSize);
                i += dataSize;
            }//if extra
        }//if extended

        return i-destinationOffset;
    }//writeTo

    public String toString() {
        Object name=null;
        // Stops at the first table that knows the tag; unknown tags are shown in hexadecimal.
        for (int i=0;i<formatTables.size() && name == null;i++) {
            final Hashtable formatNames=(Hashtable) formatTables.elementAt(i);
            name=formatNames.get(new Integer(formatTag));
        }//for i
        String s=(name == null) ? "Format=0x"+Integer.toString(formatTag,16) + ", " 
                : "Format=" + name + ", ";
        s += Integer.toString(sampleRate);
        s += " Hz, ";
        s += (channels == 1) ? "Mono, " : "Stereo, ";
        s += Integer.toString(bitsPerSample);
        s += "-bit, ";
        s += Integer.toString(avgBytesPerSec);
        s += " bytes/s";
        return s;
    }//toString

    public boolean matchesFormat(final AudioFormat f) {

        if (! (formatTag == f.formatTag
            && channels == f.channels
            && sampleRate == f.sampleRate
            && avgBytesPerSec == f.avgBytesPerSec
            && blockAlign == f.blockAlign
            && bitsPerSample == f.bitsPerSample
            && dataSize == f.dataSize)
        ) {//if
            return false;
        } else {//all the same, now check the extra header bytes

            // Extras are compared only after dataSize has matched, so both arrays are taken to
            // hold at least dataSize bytes.
            if (dataSize > 0) for (int i=0;i<dataSize;i++)
                if (extra[i] != f.extra[i]) return false;

            // A differing extended flag still matches for PCM of 8 bits or fewer; anything else is
            // rejected.
            if (extended != f.extended) {
                if (formatTag != 1) return false;

                //if extended is different, only 8-bit PCM still matches:
                if (bitsPerSample > 8) return false;
            }//if
            return true;
        }//if not equal
    }//matchesFormat

}//class AudioFormat
