/*
 * Parses the fixed part of an audio channel message and the optional fields selected by its flags
 * byte, leaving payloadOffset at the start of the payload. Absent device or sub ids are set to -1.
 */
package hob.rdpsound;

import app.io.ByteReader;

class CommandHeader {
    byte command;
    byte cmd;   
    byte flags;   
    int procId;   
    byte reserved;    
    int deviceId; 
    int subId;  
    int payloadOffset;    
    int lengthBytes=0;   
    int payloadLength = 0;  
    int seqNo=-1;
    
    public CommandHeader(final byte[] buf, int index, int length) {
    	final int endIndex = index+length;
    
    	int p= index;
        command=(byte)(buf[p++] & 0x7f);
        cmd=buf[p++];
        flags=buf[p++];           
        procId=ByteReader.readInt32LE(buf, p, endIndex);p+=4;
        reserved=buf[p++];
        
        // Example: flags 0x4A with index 0 sets bits 2 and 8 and a length count of 1;
        // payloadOffset moves from 8 past the sequence number to 10, past the device id to 11,
        // past one length byte to 12.
        payloadOffset = p;   
        if ((flags & 2) != 0) {       
            // Have sequence number
        	seqNo=ByteReader.readUint16LE(buf, payloadOffset, endIndex);payloadOffset+=2;        
        }
        if ((flags & 8) != 0) {  
            // Have session id
            deviceId=(buf[payloadOffset] & 0xff);payloadOffset++;          
        } else {
            deviceId=-1;               
        }
        
        
        if ((flags & 16) != 0) {  
            // Have subid 
            subId=(buf[payloadOffset] & 0xff); payloadOffset++;            
        } else {
            subId=-1;            
        }
              
        // the top two flag bits give the number of payload length bytes
        lengthBytes =  (flags & 0xff & ~0x3f) >> 6;
        payloadLength = 0;                
        switch(lengthBytes) {
	        case 3:
        		payloadLength |= (buf[payloadOffset + 2] & 0xff) << 16;
        		// fall through
	        case 2:
        		payloadLength |= (buf[payloadOffset + 1] & 0xff) <<  8;
        		// fall through
	        case 1:
        		payloadLength |= (buf[payloadOffset + 0] & 0xff);
        }
        // The payload length is little-endian, one to three bytes; a count of 0 leaves it at 0.
        payloadOffset += lengthBytes;
    }
}
