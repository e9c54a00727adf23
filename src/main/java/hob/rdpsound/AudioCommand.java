/*
 * Queue entry that carries an audio player, a codec and a format along with the QueueItem type
 * byte.
 */
package hob.rdpsound;

import app.audio.AudioFormat;
import app.audio.AudioPlayer2;
import app.audio.Codec;

class AudioCommand extends QueueItem {

    AudioPlayer2 lineInfo;
    Codec device;
    AudioFormat format;
    
    
    public AudioCommand( byte type ) {
        super(type);
    }   
}
