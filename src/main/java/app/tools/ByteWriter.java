package app.tools;

/**
 * Util class for writing out little-endian values into a
 * dynamically growing byte array.
 * <p>
 * See {@link #writeByte},{@link #writeInt},{@link #writeLong},{@link #writeString}
 */
public final class ByteWriter {	
    /**
     * Valid bytes are data[0..size); the array past size holds spare capacity and may be replaced
     * when growing.
     */
    public byte[] data;
    public int size;

    public ByteWriter(int size) {
        data = new byte[size]; 
		this.size = 0;
    }
	
	/**
	 * Write one Byte
	 */
    public final void writeByte(int value) {
        if(data.length < (size+1)) {
            // Doubling keeps repeated single-byte writes at amortised constant cost; an initial
            // capacity of 0 relies on the fallback below.
            int newSize = 2 * data.length; /* wirter will likely continue write more */
			if (newSize < (size+1)) newSize = (size+1); /* if more on one batch is needed */
            byte[] newData = new byte[newSize];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
        data[size++] = (byte)value;
    }

	/**
	 * Add some more Bytes
	 */
    public final void writeBytes(byte[] bytes, int offset, int length) {
        // Growth rule as in writeByte: double the capacity, or take exactly size+length when
        // doubling is not enough.
        if(data.length < (size+length)) {
            int newSize = 2 * data.length; /* wirter will likely continue write more */
			if (newSize < (size+length)) newSize = (size+length); /* if more on one batch is needed */
            byte[] newData = new byte[newSize];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
        System.arraycopy(bytes, offset, data, size, length);
        size = size + length;
    }
    
    /**
    * writes a number of zeros to hold space for later writes
    */
    public final void writeZeros(int count) {
      byte[] data = new byte[count];
      writeBytes(data,0, data.length);
      data = null;
    }
 

    public final void writeRawByte(int value) {
        writeByte(value);
    }
    
    /**
    * writes a string LE
    */
    public final void writeString(String s) {
        // Each char becomes two bytes, low byte first, with no length prefix or terminator; "A"
        // writes 0x41 0x00.
        int len = s.length();
        char[] chars = new char[len];
        s.getChars (0, len, chars, 0);
        for (int i = 0; i < len; i++) {
			char c = chars[i];
            writeByte(0x00FF&c);
            writeByte(0x00FF&(c>>>8)); 
        }
    }
    
    /**
     * Little-endian: 0x12345678 is written as 78 56 34 12.
     */
    public final void writeInt(int value) {
        writeByte(0x00FF&value);
        writeByte(0x00FF&(value>>>8));
        writeByte(0x00FF&(value>>>16));
        writeByte(0x00FF&(value>>>24)); 
    }
    
    public final void writeLong(long value) {
        // Low 32 bits first, then high, which keeps the whole 8 bytes little-endian.
        writeInt( (int)value  );
        writeInt( (int)(value>>>32) );		
    }
}
