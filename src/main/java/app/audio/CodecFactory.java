package app.audio;

abstract class CodecFactory {

    /**
     * Mode values passed to supportsMode and to player constructors.
     */
    public static int modePlayback=0;
    public static int modeRecord=1;

    public abstract boolean isPlaybackSupported();

    public abstract boolean isRecordSupported();

    public abstract boolean supportsMode(int mode);

    /** Creates a decoder for the given format. */
    public abstract Codec createDecoder(AudioFormat format);

    /** Creates an encoder for the given format. */
    public abstract Codec createEncoder(AudioFormat format);

    /** @return <b>true</b> if the format can be decoded. */
    public abstract boolean canDecode(AudioFormat pcmFormat);

    /** @return <b>true</b> if the format can be encoded. */
    public abstract boolean canEncode(AudioFormat pcmFormat);

    /**
     * Returns a player for the format, using the decoder to produce PCM, or none when the decoder
     * is null.
     */
    public abstract AudioPlayer2 createPlayer(AudioFormat format,
            Codec decoder,boolean isSequence) 
    ;//createPlayer

    public abstract AudioRecorder createRecorder(AudioFormat format,
            Codec encoder,boolean isSequence) 
    ;//createRecorder

}//class CodecFactory
