package app.audio;

import a.collections.LinkedSequence;

import java.io.InputStream;

import sun.audio.AudioDevice;

/**
 * Queues copied mu-law chunks from a writer and hands them to a reader, blocking on the shared
 * queue or padding with silence when none is ready.
 */
class WaitingInputStream extends InputStream
{
	LinkedSequence buffer;
	boolean open;
	int readOffset;
	long bytesRead, bytesWritten;
	boolean firstRead;
	boolean closed, initialized;
	private final SunPlayer owner;
	
	protected WaitingInputStream(SunPlayer owner)
	{
		super();
		this.owner = owner;
		buffer = new LinkedSequence();
		open = true;
		readOffset = 0;
		bytesRead = bytesWritten = 0;
		firstRead = true;
		closed = false;
		initialized = false;
	}
	
	void notifyOwner()
	{
		if (SunPlayer.device != null)
			SunPlayer.device.notifyWaiters();
	}
	
	int append2(byte[] b, int offset, int len)
	{
		// The chunk is copied, so the caller may reuse its array after this returns.
		byte[] bsnd = new byte[len];
		System.arraycopy(b, offset, bsnd, 0, len);
		
		bytesWritten += len;
		synchronized (buffer) {
			buffer.addLast(bsnd);
		}
		notifyOwner();
		return len;
	}
	
	private void ulawEncode(byte[] buffer, int offset, int len) {
		// first decode the mu-law bytes
		int[] decodeTable = SunPlayer.ulawDecodeTable;
		int[] samples = owner.samples;
		
		
		//handle scaling if the user doesn't want this at the full audio mixer's volume level
		int vol = (owner.leftVolume > owner.rightVolume ? owner.leftVolume : owner.rightVolume);
		if (owner.muted)
			vol = 0;

		if (vol == 0xffff)
			return;

		for (int k = offset; k < (offset+len); k++) {
			// Samples are indexed by buffer position, so owner.samples must be at least as long as
			// offset plus len.
			samples[k] = (decodeTable[buffer[k] & 0xff] * vol) >> 16;
		}

		// next do the mu-law encode
		int sign, segment, uval;
		int[] encodeTable = SunPlayer.ulawEncodeTable;

		for (int j = offset+len; --j >= offset;) {
			int s = samples[j];
			if (s >= 0) {
				sign = 0;
				// Clamping to 32635 keeps the value plus the 0x84 bias within the 15-bit range the
				// segment table covers.
				if (s > 32635) s = 32635;
			} else {
				sign = 0x0080;
				s = -s;
				if (s > 32635) s = 32635;
			}
			// Bias amount used in u-law
			s = s + 0x84;
    
			segment = encodeTable[((s>>7) & 0xFF)];

			uval = ((s >> (segment+3)) & 0x0F) | (segment << 4);
			uval = (sign|uval) ^ 0xFF;
			buffer[j] = (byte) uval;
		}
	}
	
	public int read(byte[] b, int offset, int len)
	{
		int bytes = 0, bytesToCopy;
		byte[] bsnd;
		
		for (;;)
		{
			if (len <= 0)
			{
				bytesRead += bytes;
				firstRead = false;
				// offset has advanced past the copied bytes, so subtracting them points back at
				// where this read started.
				ulawEncode(b, offset - bytes, bytes);
				return bytes;
			}
			else if (buffer.size() == 0 || closed)
			{
				if (!open)
					return -1;
				
				if (closed)
					owner.elapsed = owner.startTime > 0 ? System.currentTimeMillis() - owner.startTime : 0;
				
				//If we have no bytes to return, then we will block until we
				//have some or we are told to close.
				if (bytes == 0)
				{
					// Waits only while the device has at most one open stream and playback has not
					// finished; otherwise the read returns a full buffer of 0xff, which this code
					// writes as silence.
					if (SunPlayer.device != null && SunPlayer.device.getChannelCount() <= 1 && !SunPlayer.finished)
					{
						try
						{
							//wait on the device until more data arrives; checked under the device's
							//monitor, which notifyWaiters takes, so no wake-up comes in between
							synchronized (AudioDevice.device)
							{
								if (buffer.size() == 0 && !closed && !SunPlayer.finished)
									SunPlayer.device.waitForNotify();
							}
							
							if (firstRead)
								owner.startTime = System.currentTimeMillis();
						}
						catch (Exception e)
						{
							if (owner.mode > 1)
								System.out.println("RDPSound: WaitingInputStream.read() - " + e);
						}
					}
					else
					{
						//If the audio playback is finished or no audio came through,
						//Just write audio silence
						for (int i = offset, size = i+len; i < size; i++)
							b[i] = (byte) 0xff; 
						
						if (firstRead)
							owner.startTime = System.currentTimeMillis();
						return len;
					}
				}
				else
				{
					//otherwise, we have read some bytes so we can
					//affirm this as the result of the read operation, because
					//we know something is available.
					bytesRead += bytes;
					firstRead = false;
					ulawEncode(b, offset - bytes, bytes);
					return bytes;
				}
			}
			else
			{
				//grab a chunk from the buffer
				synchronized (buffer) {
					bsnd = (byte[])buffer.getFirst();
				}
				
				//calculate the maximum number of bytes we can copy to the read
				//byte array
				bytesToCopy = bsnd.length - readOffset;
				if (bytesToCopy > len)
					bytesToCopy = len;
				
				//copy as much as possible
				System.arraycopy(bsnd, readOffset, b, offset, bytesToCopy);
				offset += bytesToCopy;
				len -= bytesToCopy;
				bytes += bytesToCopy;
				
				//if we have completely consumed this chunk
				//then we can continue onwards.
				if (readOffset + bytesToCopy >= bsnd.length)
				{
					synchronized (buffer) {
						buffer.removeFirst();
					}
					readOffset = 0;
				}
				else
				{
					//we have not completely consumed this chunk so
					//it is now only able to be read partially again
					readOffset += bytesToCopy;
				}
			}
		}
	}
	
	public int read()
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) > 0 ? 0xff & ((int)b[0]) : -1;
	}
	
	public int read(byte[] b)
	{
		return read(b, 0, b.length);
	}
	
	public long skip(long numToSkip)
	{
		//the buffering algorithm will not allow us to support skipping;
		//we would rather leave skipping unsupported.
		return numToSkip;
	}
	
	public int available()
	{
		// Clamped at zero and narrowed to int, since the counters are longs.
		return bytesWritten-bytesRead > 0 ? (int)(bytesWritten-bytesRead) : 0;
	}
	
	public void close()
	{
		if (open) {
			// Resets the counters and buffer so a later read sees a closed stream and returns -1.
			firstRead = true;
			open = false;
			closed = true;
			synchronized (buffer)
			{
				buffer.clear();
			}
			readOffset = 0;
			bytesRead = 0;
			bytesWritten = 0;
	
			// wake up a waiting reader
			notifyOwner();
		}
	}
	
	public void mark(int readlimit)
	{
		return;
	}
	
	public boolean markSupported()
	{
		return false;
	}
	
	public void reset()
	{
		return;
	}
}
