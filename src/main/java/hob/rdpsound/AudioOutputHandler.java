/*
 * Handles the server's audio-output channel: each receive call either buffers a fragment or
 * processes one complete message through its CommandHeader. Fragments arrive as a first piece with
 * the header followed by continuation pieces, and are joined in segmentBuffer until a piece not
 * flagged as a segment ends the message. Commands without a device id are global: a set-format
 * request is checked against the local player and answered through callbacks when the header asks
 * for a reply. Other commands go to a JHLTCSession that is found or created from procId and
 * deviceId. The reassembly fields persist between calls, so pieces must be delivered in order.
 */
package hob.rdpsound;

import app.audio.AudioFormat;

import java.util.Hashtable;
import java.util.Vector;

class AudioOutputHandler {
	
	/**
	 * Holds JHLTCSession objects, searched linearly by findSession and findSessionsByProc.
	 */
	protected Vector sessions;		
	
	/**
	 * Maps line-type codes to volume controls; the source control is built on the destination
	 * control, and each new session receives the 0x6C entry.
	 */
	protected Hashtable lineTypes = new Hashtable();
    
    //Reassemble segments    
    boolean	inSegment=false;
    /**
     * Reassembly state survives across receive calls until the final piece arrives, then it is
     * reset.
     */
    byte[]	segmentBuffer=null;
    int		segmentLength=0;
    CommandHeader segmentHeader = null;
    
    /**
     * Must be set before receive handles a set-format request or a reply, since both go through
     * it.
     */
    AudioChannel callbacks = null; 
    
    
    public AudioOutputHandler() {
        sessions = new Vector();
        //DST LineType
        VolumeControl lt1 = new VolumeControl(null);
        lt1.label="LINETYPE_DST_SPEAKERS";        
        lineTypes.put(new Integer(0x4), lt1);

        VolumeControl lt2 = new VolumeControl(lt1);
        lt2.label="LINETYPE_SRC_WAVEOUT";        
        lineTypes.put(new Integer(0x6C), lt2);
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
        
        // Only a message or a first fragment starts with a full header, so continuation pieces are
        // not parsed.
        if (!inSegment) {
            h = new CommandHeader(buf, index, length);
        }
 
        if (segment) {
        	/* a fragmented audio packet that will be reassembled in a single large message */
        	if (!inSegment) {
        		// fragmentation has <audio info><fragment1><fragment2>... 
        		// reconstruct the packet like  <audio info><fragment1fragment2...>

        		// the payload length excludes the header, so the header size is added
        		if (h.payloadLength > 0) {
        			// Sized to hold header and payload, e.g. payloadLength 1000 with a header 12
        			// bytes long gives 1012 bytes; without a length, twice the first piece is
        			// reserved and appendSegment grows it if needed.
        			segmentBuffer = new byte[h.payloadLength+(h.payloadOffset - index)];
        		} else {
        			segmentBuffer = new byte[length*2];
        		}
        		segmentLength = 0;
        		inSegment = true;
        		segmentHeader = h;
        	} else {
        		//subsequent fragments need to be appended
        		index++;
        		// Each continuation piece has one leading byte that is dropped before appending.
        		length--;
        	}
        	appendSegment(buf, index, length);
        	return;
        }

        if (inSegment) {
        	//subsequent fragments need to be appended
        	appendSegment(buf, index+1, length-1);
        	// The final piece loses its leading byte too; the joined buffer then replaces the
        	// input and its header is parsed again from offset 0.
        	buf = segmentBuffer;
        	index = 0;
        	length = segmentLength;
         	//parse header
        	h = new CommandHeader(buf, index, length);
        	// Clearing the state lets the next message start a new reassembly.
        	segmentBuffer = null;
        	segmentLength = 0;
        	inSegment=false;
        }

    	//Process global event
        if (h.deviceId == -1) {
            byte[] replyData = null;
            int extraLength = 0;
            // Replies carry no extra data and a fixed length of 15.
            int replyLen = 15;

            int error = 0;

            switch(h.cmd){
                // Error codes: 1 for any command other than 1, 2 if the format cannot be parsed, 3
                // if the player rejects it.
                case 1: // set format
                    AudioFormat fmt= null;
                    try {
                        // The format is read from the payload start up to the end of the message,
                        // index + length.
                        fmt = AudioFormat.fromBytes(buf, h.payloadOffset, index + length, false);
                        if (!callbacks.audio.canPlay(fmt))
                        	error=3;
                     } catch (Exception ex) {
                     	error=2;
                     }
                    break;
                default:
                    error = 1;
                    break;
            }
            
            // Flag bit 1 asks for a reply; it is sent for success (error 0) as well as for
            // failures.
            if ((h.flags & 1) != 0) {
            	if (error!=0) 
            		System.out.println("JHLTCaudio Sending reply for cmd="+h.cmd+" iExtraLen="+extraLength+" iErr="+error);
                callbacks.sendPacket(h, replyData, replyLen, extraLength, error); 
            }
            
        } else {
        	//Process channel command
        	try {
	        	// Find session with specified procid and deviceid
	            JHLTCSession sess = findSession(h.procId, h.deviceId);

	            if(sess == null)
	            {
	                // An unknown session is created only by command 7; any other command for it is
	                // logged and dropped.
	                if (h.cmd!=7){
	                	System.out.println("=> JHLTCaudio: wrong command - ProcId="+Integer.toHexString(h.procId)+" DeviceId="+h.deviceId+" cmd="+h.cmd);
	                	return;
	                }
	                sess = new JHLTCSession(this, (VolumeControl)lineTypes.get(new Integer(0x6C)), h.procId, h.deviceId);     
	                sessions.addElement(sess);
	                System.out.println("=> Creating new JHLTCSession ProcId="+Integer.toHexString(h.procId)+" DeviceId="+h.deviceId);               
	            }                          
	            //Pass command to the session
	            sess.handleRequest(h, buf, index, length);	            
	        } catch (Exception ex) {
	        	// A failure while creating or handling a session is printed and drops only this
	        	// message.
	        	System.out.println("Parsing failed " +ex);
	        }

        }     
    }  

    private void appendSegment(byte[] newBuffer, int newOffset, int newLength) {
    	// The buffer doubles until the new piece fits, e.g. 1024 bytes with 1000 used and 100
    	// arriving grows once to 2048.
    	while(newLength > (segmentBuffer.length - segmentLength)) {
    		// need more space...
    		System.out.println("Need to resize segmenting array" + " oldlen=" + segmentBuffer.length + " newlen=" + (segmentBuffer.length << 1) );
    		byte[] newSeg = new byte[segmentBuffer.length << 1];
    		System.arraycopy(segmentBuffer, 0, newSeg, 0, segmentLength);
    		segmentBuffer = newSeg;
    	}
    	System.arraycopy(newBuffer, newOffset, segmentBuffer, segmentLength, newLength);
    	segmentLength+=newLength;
    	return;
    }
    
    /**
     * Every session whose deviceId field equals procId is closed, regardless of the device.
     */
    protected void handleError(byte cmdErr, int procId, int deviceId, int err){
    	Vector sessToDelete = findSessionsByProc(procId);
    	
    	System.out.println("JHLTCaudio HandleCommunicationError sessions to close: "+ sessToDelete.size());
    	
        for(int iS=0; iS < sessToDelete.size(); iS++)
        {
        	JHLTCSession netSess = (JHLTCSession)sessToDelete.elementAt(iS);
        	netSess.close();
        }
    }
    
    private JHLTCSession findSession(int procId, int deviceId){
        for (int i=0;i< sessions.size();i++){
        	JHLTCSession si = (JHLTCSession)sessions.elementAt(i);
            // The header's procId is compared with the session's deviceId field and the header's
            // deviceId with its channelId.
            if(si.deviceId == procId && si.channelId==deviceId)
                return si;
        }
        return null;
    }

    private Vector findSessionsByProc(int procId){
        Vector v = new Vector();
        for (int i=0;i< sessions.size();i++){
        	JHLTCSession si = (JHLTCSession)sessions.elementAt(i);
            if(si.deviceId == procId)
                v.addElement(si);
        }
        return v;
    }

}
