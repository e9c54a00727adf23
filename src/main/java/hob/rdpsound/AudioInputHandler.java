package hob.rdpsound;

import app.audio.AudioFormat;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles server messages for audio input. It joins fragments back into one message, answers
 * global commands (deviceId -1) itself and routes the rest to one AudioSession per procId/deviceId
 * pair.
 */
class AudioInputHandler {
	Vector sessions;
    protected int pendingLength;

	protected Hashtable lineTypes = new Hashtable();
    
   //Reassemble segments    
    boolean	inSegment=false;
    byte[]	segmentBuffer=null;
    int		segmentLength=0;
    CommandHeader segmentHeader = null;
    AudioChannel callbacks = null; 
    

    public AudioInputHandler() {        
        sessions = new Vector();
        //DST LineType
        VolumeControl lt1 = new VolumeControl(null);
        lt1.label="LINETYPE_DST_WAVEIN";        
        lineTypes.put(new Integer(0x7), lt1);

        //SRC LineType
        
        VolumeControl lt2 = new VolumeControl(lt1);
        lt2.label="LINETYPE_SRC_MICROPHONE";        
        lineTypes.put(new Integer(0x67), lt2);
    }

    /**
     * Receives new message from the server
     * @param buf buffer
     * @param index offset
     * @param length length
     * @param segment whether the message is a fragment of a larger one
     */
    public void receive(byte[] buf, int index, int length, boolean segment) {
    	
    	CommandHeader h = null;
        
        // Only the first fragment carries a header that can be parsed; later fragments are
        // appended as raw bytes.
        if (!inSegment) {
            h = new CommandHeader(buf, index, length);
        }
 
        if (segment) {
        	/* a fragmented audio packet that will be reassembled in a single large message */
        	if (!inSegment) {
        		// fragmentation has <audio info><fragment1><fragment2>... 
        		// reconstruct the packet like  <audio info><fragment1fragment2...>
        		if (h.payloadLength > 0) {
        			// Room for the header plus the payload. For example, index 10, payloadOffset
        			// 20 and payloadLength 1000 give 1010 bytes. With no length given, twice the
        			// first fragment is used, and appendSegment grows it as needed.
        			segmentBuffer = new byte[h.payloadLength+(h.payloadOffset - index)];
        		} else {
        			segmentBuffer = new byte[length*2];
        		}
        		segmentLength = 0;
        		inSegment = true;
        		segmentHeader = h;
        	} else {
        		//subsequent fragments need to be appended;
        		index++;
        		length--;
        	}
        	appendSegment(buf, index, length);
        	return;
        }

        // A non-fragment arriving during reassembly is the last fragment. After appending it, the
        // whole message is parsed again from offset 0.
        if (inSegment) {
        	//subsequent fragments need to be appended;
        	appendSegment(buf, index+1, length-1);
        	buf = segmentBuffer;
        	index = 0;
        	length = segmentLength;
         	//parse header
        	h = new CommandHeader(buf, index, length);
        	// Reassembly state is reset before processing, so an exception below cannot leave a
        	// half-built message behind.
        	segmentBuffer = null;
        	segmentLength = 0;
        	inSegment=false;
        }

    	//Process global event
        if (h.deviceId == -1) {
            byte[] replyData = null;
            int extraLength = 0;
            // Replies are 15 bytes long and carry no extra data.
            int replyLen = 15;

            int error = 0;

            // Only cmd 1 is handled. Error 1 means an unknown command, 2 a format that cannot be
            // parsed, and 3 a format the audio device cannot record.
            switch(h.cmd){                
                case 1: // set format
                    AudioFormat fmt= null;
                    try {
                        // check the format requested by the server
                        fmt = AudioFormat.fromBytes(buf, h.payloadOffset, index + length, false);
                        if (!callbacks.audio.canRecord(fmt))
                        	error=3;    	
                    } catch (Exception ex) {
                    	error=2;
                    }
                    
                    if (error != 0)
                    	System.err.println("JHLTCaudioIn: Format not supported." + fmt);
                   	break;         
                default:
                    error = 1;
                    break;
            }
            // A reply goes out only when flags bit 1 is set, and it carries the error code even
            // when that code is 0.
            if ((h.flags & 1) != 0) {
            	if (error!=0) {
            		System.err.println("JHTLCaudioIn Sending reply for cmd="+h.cmd+" iExtraLen="+extraLength+" iErr="+error);
            	}
            	callbacks.sendPacket(h, replyData, replyLen, extraLength, error); 
            }
            
        } else {
        	//Process channel command
        	try {
	        	// Find session with specified procid and deviceid
	        	AudioSession ils = findSession(h.procId, h.deviceId);

	            // Any command for an unknown pair creates a session on the source line type 0x67.
	            if(ils == null)
	            {            	
	                ils = new AudioSession(this, (VolumeControl)lineTypes.get(new Integer(0x67)), h.procId, h.deviceId);
	                sessions.addElement(ils);                
		        	if (callbacks.debug) System.out.println("=> Creating new JHLTCSessionIn ProcId="+Integer.toHexString(h.procId)+" DeviceId="+h.deviceId);               
	            }        
	            //Pass command to the session
	            ils.handleCommand(h, buf, index, length);	            
	        } catch (Exception ex) {
	        	// A failing command is logged and dropped; the handler keeps running.
	        	System.err.println("Parsing failed " +ex);
	        }
        }     
    }  

    /**
     * Doubles the buffer until the data fits. For example, 1900 of 2000 bytes used plus 300 new
     * bytes grows it to 4000.
     */
    private void appendSegment(byte[] newBuffer, int newOffset, int newLength) {
    	while(newLength > (segmentBuffer.length - segmentLength)) {
    		// need mor space...
    		byte[] newSeg = new byte[segmentBuffer.length << 1];
    		System.arraycopy(segmentBuffer, 0, newSeg, 0, segmentLength);
    		segmentBuffer = newSeg;
    	}
    	System.arraycopy(newBuffer, newOffset, segmentBuffer, segmentLength, newLength);
    	segmentLength+=newLength;
    	return;
    }

    
    /**
     * Handle error
     * @param cmdErr
     * @param procId
     * @param deviceId
     * @param err
     */
    protected void handleError(byte cmdErr, int procId, int deviceId, int err){        
    	// Every session with this procId is closed, whatever its deviceId.
    	Vector sessToDelete = findSessionsByProc(procId);
    	
    	System.out.println("JHLTCaudioIn HandleCommunicationError sessions to close: "+ sessToDelete.size());
    	
        for(int iS=0; iS < sessToDelete.size(); iS++)
        {
        	AudioSession netSess = (AudioSession)sessToDelete.elementAt(iS);
        	netSess.requestClose();
        }
    }
    
    private AudioSession findSession(int procId, int deviceId){
        for (int i=0;i< sessions.size();i++){
        	AudioSession si = (AudioSession)sessions.elementAt(i);
            // A session matches when channelIndex equals procId and channelCount equals deviceId.
            if(si.channelIndex == procId && si.channelCount == deviceId)
                return si;
        }
        return null;
    }

    /**
     * Finds all sessions for specified proc id
     * @param procId procedure id
     * @return vector of matching sessions
     */
    private Vector findSessionsByProc(int procId){
    	
    	Vector v = new Vector();
    	
    	for (int i=0;i< sessions.size();i++){
    		AudioSession si = (AudioSession)sessions.elementAt(i);
    		if(si.channelIndex == procId)
    			v.addElement(si);
    	}
    	return v;
    }
}
