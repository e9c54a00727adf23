/*
 * Abstract base for playback that keeps the stream's own format, the PCM format it plays and an
 * optional codec that turns encoded input into PCM. decodeInto and decodeFrame run the codec and
 * hand its PCM output to the subclass through readRaw; without a codec, decodeInto passes the
 * bytes to readRaw unchanged. allocateSilence must run before primeBuffer, because silence starts
 * as null and primeBuffer feeds that array to readRaw. bytesPlayed, startTime and getBaseOffset
 * together give the playback position.
 */
package app.audio;

import app.io.ProtoOutput;

public abstract class AudioPlayer2 {
    private static String playerName="ca_audioplayer";

    protected int mode;
    protected AudioFormat format=null;
    protected AudioFormat pcmFormat=null;
    protected Codec codec;
    protected AudioBuffer inBuffer;
    protected AudioBuffer outBuffer;
    protected long bytesPlayed=0;
    /** One block of silence used by primeBuffer: */
    protected byte[] silence=null;
    protected long startTime=-1;
    protected boolean active=true;
    protected boolean paused=false;
    protected int leftVolume=0xFFFF;
    protected int rightVolume=0xFFFF;
    protected boolean muted;
    protected boolean ready;

    /** @throws Exception if the codec could not be opened. */
    protected AudioPlayer2(final AudioFormat format,
            final AudioFormat pcmFormat,final Codec codec,
            final int mode)
    {
        this.format=format;
        this.pcmFormat=pcmFormat;
        this.codec=codec;
        this.mode=mode;

        if (codec != null) {
            if (! codec.open())
                throw rethrow(new Exception("The codec could not be opened"));
            inBuffer=codec.createInputBuffer();
            outBuffer=codec.createOutputBuffer();
            // Holds 0.4 s of PCM output; at 176400 bytes/s (44.1 kHz, stereo, 16-bit) that is
            // 176400*4/10 = 70560 bytes. Multiplying before dividing keeps the integer result
            // exact.
            outBuffer.setData(new byte[
                    this.pcmFormat.getAvgBytesPerSec()*4/10 //0.4s
            ]);
        }//if
    }//constr.<init>

    public void reconfigure(final AudioFormat format,final Codec codec) {
        // The old codec is closed only when a different one replaces it; existing buffers are kept
        // and pcmFormat stays as it was.
        if (this.codec != null && this.codec != codec) this.codec.close();
        this.codec=codec;
        this.format=format;

        if (codec != null) {
            if (inBuffer == null) inBuffer=codec.createInputBuffer();
            if (outBuffer == null) {
                outBuffer=codec.createOutputBuffer();
                outBuffer.setData(new byte[pcmFormat.getAvgBytesPerSec()*4/10]);
            }//if
        }//if
    }//reconfigure

    public void checkCodec(final int bufferSize) throws Exception {
        // bufferSize is not used here; only opening the codec is checked.
        if (codec != null && !codec.open())
            throw new Exception("The codec could not be opened");
    }//checkCodec

    /** Checks the codec with one second of PCM data as buffer size. */
    public final void verifyCodec() throws Exception {
        checkCodec(pcmFormat.getAvgBytesPerSec());
    }//verifyCodec

    public abstract int available();

    public void decodeFrame() {
        if (codec != null) {
            inBuffer.setOffset(0);
            inBuffer.setLength(0);
            // An empty input marked as end of stream lets the codec emit whatever output it still
            // holds.
            inBuffer.setEndOfStream(true);
            final int t=codec.process(inBuffer,outBuffer);

            // Output is passed on when the result is 0 or has bit 2 set, and never when bit 4 is
            // set.
            if ((t==0 || (t & 2) != 0) && (t & 4) == 0)
                readRaw(outBuffer.getData(),outBuffer.getOffset(),outBuffer.getLength());
        }//if codec
    }//decodeFrame

    /** This method decodes available input buffer once into the provided buffer. */
    public int decodeInto(final byte[] buffer,final int offset,final int length) {
        // Rounds down to whole blocks of the encoded format: length 1000 with blockAlign 6 gives
        // 996; less than one block returns 0 or less without decoding.
        int blockAlignedLength=length-(length % format.getBlockAlign());
        if (blockAlignedLength <= 0) return blockAlignedLength;

        if (codec != null) {
            final AudioBuffer iBuf=inBuffer;
            // With a nonzero offset the bytes are copied to the start of the input buffer's own
            // array, which is grown when too short; at offset 0 the caller's array is used
            // directly.
            if (offset > 0) {
                byte[] data=iBuf.getData();
                if (data == null || data.length < blockAlignedLength) {
                    data=new byte[blockAlignedLength];
                    iBuf.setData(data);
                }//if
                System.arraycopy(buffer,offset,iBuf.getData(),0,blockAlignedLength);
                iBuf.setOffset(0);
            } else {
                iBuf.setOffset(offset);
                iBuf.setData(buffer);
            }//if offs>0

            iBuf.setLength(blockAlignedLength);
            final int io=iBuf.getOffset();
            outBuffer.setOffset(0);
            outBuffer.setLength(0);
            final int t=codec.process(iBuf,outBuffer);
            // With bit 1 or 2 set, the count returned is how far the codec moved the input offset,
            // not the aligned length.
            if ((t & 2) != 0 || (t & 1) != 0) {
                blockAlignedLength=iBuf.getOffset()-io;
                if (blockAlignedLength < 0) return -1;
            }//if

            // Bit 8 gives -2; -1 means the subclass took less than the whole decoded output.
            if ((t & 8) != 0) return -2;
            if ((t & 4) == 0 && outBuffer.getLength() > 0)
                if (readRaw(outBuffer.getData(),outBuffer.getOffset(),
                        outBuffer.getLength()) 
                        < outBuffer.getLength()) return -1;
            return blockAlignedLength;
        }//if codec
        // Without a codec the unaligned length goes to readRaw.
        return readRaw(buffer,offset,length);
    }//decodeInto

    /** Implemented by a sub class to take the decoded data.
     * @return int: number of bytes taken. */
    protected abstract int readRaw(byte[] buffer,int offset,int maxSize);

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public void flush() {
        if (codec != null) codec.reset();
    }//flush

    /** Resets the codec. */
    public void reset() {
        if (codec != null && ! codec.reset()) 
            throw rethrow(new Exception("The codec failed on reset"));
    }//reset

    public void closeCodec() {
        if (codec != null) codec.close();
    }//closeCodec

    public abstract long getBaseOffset();

    public abstract boolean isPlaying();

    /** Deactivates playback thread. */
    public void setActive(final boolean b) { active=b; }//setActive

    public void setPaused(final boolean b) { paused=b; }//setPaused

    public void adjustStartTime(final long pos) {
        // Moves the start time back by the play time of pos bytes: pos 88200 at 176400 bytes/s
        // puts it 500 ms before now. Runs only when a start time is set.
        if (startTime > 0) startTime=System.currentTimeMillis() 
                - ( (1000 * pos / getPcmFormat().getAvgBytesPerSec()) );
    }//adjustStartTime

    public AudioFormat getFormat() { return format; }//getFormat

    public AudioFormat getPcmFormat() { return pcmFormat; }//getPcmFormat

    /** Number of bytes played so far. */
    public long getBytesPlayed() { return bytesPlayed; }//getBytesPlayed

    /** @param size = the number of bytes played. */
    protected void addBytesPlayed(final int size) {
        if (size > 0) {
            // The clock starts at the first bytes played, and only when startTime is no longer -1.
            if (bytesPlayed==0 && startTime != -1) 
                startTime=System.currentTimeMillis();

            bytesPlayed += size;
        }//if
    }//addBytesPlayed

    protected void allocateSilence(final AudioFormat what) {
        // Only PCM (format tag 1) can be filled with a constant silence value.
        if (what.getFormatTag() != 1) throw new IllegalArgumentException(
                "invalid wave format "+what);
        // 100 ms rounded down to whole frames: 176400/10 = 17640 bytes, already a multiple of
        // blockAlign 4.
        final int silenceSize=what.alignSize(what.
                getAvgBytesPerSec()/10,false);//100ms

        int silenceValue=0;
        if (what.getBitsPerSample()==8) { 
            silenceValue=128;//8-bit PCM is unsigned, silence is 0x80
            // The cast to byte then gives 0x80, the midpoint of unsigned 8-bit samples; other bit
            // depths keep 0.
            silenceValue -= 256;//now at -128
        }//if
        silence=new byte[silenceSize];
        ProtoOutput.fillBytes(silence,0,silence.length,
                (byte) silenceValue);
    }//allocateSilence

    /** Writes silence to the player.
     * @param ms = length of the silence in ms.
     * @return int: number of bytes written. */
    public int primeBuffer(final int ms) {
        if (ms <= 0) return 0;
        // Rounded up to whole frames: 15 ms at 88200 bytes/s is 1323 bytes, aligned to blockAlign
        // 2 gives 1324.
        final int size=pcmFormat.alignSize(
                ms*pcmFormat.getAvgBytesPerSec()/1000,true);

        int bytesRead=0;
        int r;

        while (bytesRead < size) {
            r=readRaw(silence,0,Math.min(size-bytesRead,silence.length));
            // Stops early and returns the part written when the subclass takes nothing.
            if (r <= 0) return bytesRead;
            bytesRead += r;
        }//while

        return size;
    }//primeBuffer

    public long getPositionMillis() {
        // Bytes past the base offset turned into ms: 264600 bytes at 176400 bytes/s with base 0
        // gives 1500.
        return 1000 * (getBytesPlayed()-getBaseOffset()) / getPcmFormat().getAvgBytesPerSec(); 
    }//getPositionMillis

    public abstract long getPosition();    

    public abstract long getBufferedBytes();    

    public void setMuted(final boolean b) { muted=b; }//setMuted

    public void setVolume(final int left,final int right) {
        // Only the low 16 bits are kept, so 0xFFFF is the highest volume.
        leftVolume = left & 0xFFFF;
        rightVolume = right & 0xFFFF;
    }//setVolume

    public int getVolume(final int channel) {
        // Channel 0 is left, 1 is right; any other channel gives 0.
        return channel == 0 ? leftVolume 
                : channel == 1 ? rightVolume : 0;
    }//getVolume

    public boolean isReady() { return ready; }

    public boolean isPrepared() { return isReady(); }

    // passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }//rethrow

}//class AudioPlayer2
