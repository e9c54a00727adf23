package app.audio;

public abstract class AudioRecorder {
    private static String recorderName="ca_audiorecorder";

    protected int channels=1;
    protected AudioFormat inputFormat=null;
    protected AudioFormat outputFormat=null;
    protected Codec codec;
    /** The input buffer holds recorded data not yet consumed by the codec,
     *  the output buffer holds coded data not yet delivered. */
    protected AudioBuffer inBuffer;
    protected AudioBuffer outBuffer;
    protected int leftVolume=0xFFFF;
    protected int rightVolume=0xFFFF;
    protected boolean muted=false;
    private boolean eightBit=false;
    private boolean littleEndian=true;
    private boolean signed=true;
    private boolean linkChannels=true;

    /** Codec initially opened in this constructor! 
     *  @throws Exception if the codec could not be opened.*/
    protected AudioRecorder(final AudioFormat inputFormat,
            final AudioFormat outputFormat,
            final Codec codec,
            final int channels)
    {
        this.inputFormat=inputFormat;
        this.outputFormat=outputFormat;
        this.codec=codec;
        this.channels=channels;

        if (codec != null) {
            if (! codec.open())
                throw rethrow(new Exception("The cdc could not be opened"));
            inBuffer=codec.createInputBuffer();
            outBuffer=codec.createOutputBuffer();
            // The coded output buffer holds one second at the output format's byte rate.
            outBuffer.setData(new byte[outputFormat.getAvgBytesPerSec()]);
        }//if
    }//constr.<init>

    public void checkCodec(final int bufferSize) throws Exception {
        if (codec != null 
                && ! codec.open())
            throw new Exception("The codec could not be opened");
    }//checkCodec

    /** Checks the codec with 50 ms of input as buffer size. */
    public final void checkCodecBuffer() throws Exception {
        checkCodec(inputFormat.getAvgBytesPerSec()/20);
    }//checkCodecBuffer

    /** Records up to <code>length</code> bytes into <code>buffer</code> at <code>pos</code>.
     *  @return int: the number of bytes recorded. */
    protected abstract int recordRaw(byte[] buffer,int pos,int length);

    /** Records and, if there is a codec, encodes data into <code>buffer</code>.
     * @param buffer = The output buffer.
     * @param offset = start in output buffer.
     * @param length = how many bytes to store in buffer at most.
     * @param preread = how many bytes to record.
     * @return int: the number of bytes written to buffer, 
     * -1 if recording failed, -2 on a codec error. */
    public int readInto(final byte[] buffer,final int offset,
            final int length,final int preread) 
    {
        int total=0;
        int n=preread;
        int off=offset;
        int len=length;
        // The record size is aligned down to whole input blocks.
        final int aligned=inputFormat.alignSize(n,false);
        if (codec == null) {
            total=recordRaw(buffer,off,aligned < len ? aligned : inputFormat.alignSize(len,false));
            if (total > 0) applyVolume(buffer,off,total);
        } else {//codec
            boolean eom=false;

            //Deliver output left over from the previous call first.
            if (outBuffer.getLength() > 0) {
                // Output left from an earlier call is delivered first, so data leaves in order; if
                // it fills the caller's request, nothing new is recorded.
                final int instLength=outBuffer.getLength();
                final int l=len < instLength ? len : instLength;
                System.arraycopy(outBuffer.getData(),outBuffer.getOffset(),buffer,off,l);
                off += l;
                total += l;
                len -= l;
                outBuffer.setOffset(outBuffer.getOffset()+l);
                outBuffer.setLength(outBuffer.getLength()-l);

                if (len <= 0) eom=true;
            }//if (out) data left

            if (! eom) {
                byte[] data;
                n=aligned;
                final int inLength=inBuffer.getLength();
                if (null == (data=inBuffer.getData())) {
                    data=new byte[n];
                    inBuffer.setData(data);
                    inBuffer.setLength(0);
                } else if ((data.length) < n+inLength) {
                    final byte[] oldData=data;
                    data=new byte[n+inLength];
                    inBuffer.setData(data);
                    if (inLength > 0) System.arraycopy(oldData,0,data,0,inLength);
                }//if !init
                final int max=data.length-inBuffer.getLength();
                if (n > max) n=max;
                n=inputFormat.alignSize(n,false);

                int nRead=recordRaw(data,inBuffer.getLength(),n);

                // Only -1 is a failure; zero leaves the call returning output already delivered.
                if (nRead == -1) return -1;
                if (nRead > 0) {
                    applyVolume(data,inBuffer.getLength(),nRead);
                    inBuffer.setOffset(0);
                    inBuffer.setLength(nRead+inBuffer.getLength());
                    int retype=0;
                    int offsetAfter,lengthAfter,io,loff,ll;

                    do {//from (sub-)buffer to destination buffer
                        outBuffer.setOffset(0);
                        outBuffer.setLength(0);
                        io=inBuffer.getOffset();
                        ll=inBuffer.getLength();
                        retype=codec.process(inBuffer,outBuffer);
                        offsetAfter=inBuffer.getOffset();
                        lengthAfter=inBuffer.getLength();
                        loff=outBuffer.getLength();

                        if ( (retype & 6) != 0) {//move unconsumed bytes to the start
                            // Moves the unconsumed input to the start of the array so the next
                            // round sees it at offset 0.
                            nRead=(ll == lengthAfter) ? ll-offsetAfter : lengthAfter;
                            if (nRead > 0) {
                                System.arraycopy(data,offsetAfter,data,0,nRead);
                                inBuffer.setOffset(0);
                                inBuffer.setLength(nRead);
                            }//if notemptybuffer
                        }//if

                        if (outBuffer.getLength() > 0) {
                            final int instLength=outBuffer.getLength();
                            final int l=len < instLength ? len : instLength;
                            System.arraycopy(outBuffer.getData(),outBuffer.getOffset(),buffer,off,l);
                            off += l;
                            total += l;
                            len -= l;
                            outBuffer.setOffset(outBuffer.getOffset()+l);
                            outBuffer.setLength(outBuffer.getLength()-l);

                            // Once the caller's buffer is full, the rest of the output stays in
                            // outBuffer for the next call.
                            if (len <= 0) return total;
                        }//if data in buffer

                        if ((retype & 8) != 0) return -2;
                        if ((retype & 1) != 0) {
                            inBuffer.setOffset(0);
                            inBuffer.setLength(0);
                            return total;
                        }//if
                    } while ((retype & 2) != 0 //one more round
                            && ll != lengthAfter //avoid empty processing
                    );//do

                    if (retype == 0) {
                        //no input consumed although output was produced
                        final boolean stuck=loff > 0 
                                && io == offsetAfter
                                && ll == lengthAfter;
                        if (inBuffer.getLength() > 0 && ! stuck)
                            System.arraycopy(inBuffer.getData(),inBuffer.getOffset(),inBuffer.getData(),0,inBuffer.getLength());
                        else inBuffer.setLength(0);
                        inBuffer.setOffset(0);
                    }//if
                }//if read>0
            }//if len
        }//if coder
        return total;
    }//readInto

    public abstract void start();

    public abstract void stop();

    public void flush() {
        if (codec != null) codec.reset();
    }//flush

    /** Resets the codec and clears its buffers. */
    public void reset() {
        if (codec != null) {
            if (! codec.reset()) 
                throw rethrow(new Exception("The codec failed on reset"));

            inBuffer.setOffset(0);
            inBuffer.setLength(0);
            outBuffer.setOffset(0);
            outBuffer.setLength(0);
        }//if
    }//reset

    public void close() {
        if (codec != null)
            codec.close();
    }//close

    public AudioFormat getInputFormat() { return inputFormat; }

    public AudioFormat getOutputFormat() { return outputFormat; }

    public void setVolume(final int left,final int right) {
        leftVolume = left & 0xFFFF;
        rightVolume = right & 0xFFFF;
    }//setVolume

    public void setMuted(final boolean isMuted) { muted = isMuted; }

    /** Applies the volume to the recorded data.
     * @param buff the buffer
     * @param pos position.
     * @param len length of the data. 
     */
    protected void applyVolume(final byte[] buff,final int pos,final int len) 
    {
        int left=this.leftVolume;
        int right=this.rightVolume;
        final int end=pos+len;

        // Muting sets both gains to zero, then the normal scaling path runs.
        if (this.muted) left=right=0x0;

        // Linked channels both take the larger gain.
        if (this.linkChannels) {
            if (left > right) right=left;
            else left=right;
        }//if linked

        // A full gain of 65535 on both channels leaves the data untouched; otherwise each sample
        // is multiplied and shifted right by 16.
        if (left != 65535 || right != 65535) {//65535 = factor 1 unchanged
            if (eightBit) {//byte samples
                if (signed) {//is signed
                    if (len % 2 == 0) {          
                        // With an even length, bytes alternate left and right; an odd length uses
                        // the left gain for every byte.
                        for (int i=pos;i<end;i++) {//second i++ must be explicit here
                            buff[i]=(byte) (((left*buff[i])) >> 16);
                            buff[++i]=(byte) (((right*buff[i])) >> 16);
                        }//for
                    } else {
                        for (int i=pos;i<end;i++) {
                            buff[i]=(byte) (((left*buff[i])) >> 16);
                        }//for
                    }//if
                } else {//unsigned: 128 is silence
                    if (len % 2 == 0) {
                        for (int i=pos;i<end;i++) {
                            // Unsigned samples are centred on 128 before scaling and shifted back
                            // after.
                            buff[i]=(byte) (((left*((buff[i] & 0xff) - 128)) >> 16)+128);
                            buff[++i]=(byte) (((right*((buff[i] & 0xff) - 128)) >> 16)+128);
                        }//for i
                    } else {
                        for (int i=pos;i<end;i++) {
                            buff[i]=(byte) (((left*((buff[i] & 0xff) - 128)) >> 16)+128);
                        }//for i
                    }//if
                }//if signed
            } else if (littleEndian) {//16-bit, low byte first
                if (signed) {
                    if (len % 4 == 0) {
                        for (int i=pos;i<end;) {
                            // Two bytes are assembled low byte first and sign-extended from the
                            // high byte.
                            int val=left*(buff[i] & 0xff | buff[i+1] << 8) >> 16;
                            buff[i++]=(byte) (val & 0xff);
                            buff[i++]=(byte) ((val & 0xff00) >> 8);

                            val=right*(buff[i] & 0xff | buff[i+1] << 8) >> 16;
                            buff[i++]=(byte) (val & 0xff);
                            buff[i++]=(byte) ((val & 0xff00) >> 8);
                        }//for
                    } else {
                        for (int i=pos;i<end;) {
                            int val=left*(buff[i] & 0xff | buff[i+1] << 8) >> 16;
                            buff[i++]=(byte) (val & 0xff);
                            buff[i++]=(byte) ((val & 0xff00) >> 8);
                        }//for
                    }//if
                } else {//unsigned 16-bit, low byte first:       
                    System.out.println("emulateVolume: 16-Bit+LittleEndian"
                        +"+unsigned length="+len);
                }//if signed
            } else if (signed) {//signed 16-bit, high byte first
                if (len % 4 == 0) {
                    for (int i=pos;i<end;) {
                        // The short cast sign-extends the big-endian sample before scaling.
                        int val=left*(short) 
                                (((0xff & ((int) buff[i]))<< 8)|(0xff & buff[i+1]));
                        val=val >> 16;
                        buff[i++]=(byte) ((val & 0xff00) >> 8);//most significant byte
                        buff[i++]=(byte) (val & 0xff);//least significant byte

                        val=right*(short) 
                                (((0xff & ((int) buff[i]))<< 8)|(0xff & buff[i+1]));
                        val=val >> 16;
                        buff[i++]=(byte) ((val & 0xff00) >> 8);//most significant byte
                        buff[i++]=(byte) (val & 0xff);//least significant byte
                    }//for i
                } else {
                    for (int i=pos;i<end;) {
                        int val=left*(short) 
                                (((0xff & ((int) buff[i]))<< 8)|(0xff & buff[i+1]));
                        val=val >> 16;
                        buff[i++]=(byte) ((val & 0xff00) >> 8);//most significant byte
                        buff[i++]=(byte) (val & 0xff);//least significant byte
                    }//for i
                }//if
            }//if byte order
        }//if changed
    }//applyVolume

    // passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }//rethrow

}//class AudioRecorder
