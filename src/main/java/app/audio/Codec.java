package app.audio;

/** Base class for all codecs. */

public abstract class Codec {
    protected AudioFormat inputFormat, outputFormat;

    public Codec(AudioFormat inputFormat, AudioFormat outputFormat) {
        this.inputFormat=inputFormat;
        this.outputFormat=outputFormat;
    }//constr.<init>

    /**
     * Returns false when the codec cannot be opened; the players and recorders turn that into an
     * exception.
     */
    public abstract boolean open() ;

    public AudioFormat getInputFormat() { return inputFormat; }

    public AudioFormat getOutputFormat() { return outputFormat; }

    public AudioBuffer createInputBuffer() { return new AudioBuffer(); }

    public AudioBuffer createOutputBuffer() { return new AudioBuffer(); }

    public abstract boolean close();

    public abstract boolean reset() ;

    /** Processes the input buffer into the output buffer.
     *  @return status flags, 0 if none are set. */
    public abstract int process(AudioBuffer input,
            AudioBuffer output);
}//class Codec
