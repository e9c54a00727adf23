/*
 * Plays out one player and then continues with a second, taking the second's format, codec and
 * mode as its own. Data calls such as readRaw, decodeInto and primeBuffer go only to the second.
 * While the first is held, transport calls reach it before switchToSecond records its offsets,
 * scaled to the second's rates, and then closes and drops it. Position getters add the first's
 * live values while it is held and the saved offsets after that.
 */
package app.audio;

public final class SequencePlayer extends AudioPlayer2
{
	long firstTimeOffset, firstMediaTime, firstFrameOffset;
	AudioPlayer2 first, second;
	
	/**
	 * Creates a player that plays out the first player and then
	 * continues with the second one.
	 *
	 * @param first the player that is currently playing
	 * @param second the player that takes over, and whose format and
	 * parameters this player uses
	 */
	public SequencePlayer(AudioPlayer2 first, AudioPlayer2 second)
	{
		super(second.format, second.pcmFormat, second.codec, second.mode);
		this.first = first;
		this.second = second;
		bytesPlayed = first.getBytesPlayed();
		// Rescales the first's count by the byte-rate ratio; if the first runs at 8000 bytes/s,
		// the second at 16000 and the first has played 4000 bytes, the result is 8000.
		bytesPlayed = (long)((double)second.getPcmFormat().getAvgBytesPerSec()/first.getPcmFormat().getAvgBytesPerSec() * first.getBytesPlayed());
	}
	
	public int available()
	{
		return second.available();
	}
	
	public int decodeInto(byte[] b, int offset, int max)
	{
		return second.decodeInto(b, offset, max);
	}
	
	public int readRaw(byte[] b, int offset, int max)
	{
		return second.readRaw(b, offset, max);
	}
	
	public void start()
	{
		if (first != null)
		{
			// Starting hands over at once: the first is started, stopped and closed before the
			// second starts.
			first.start();
			first.stop();
			switchToSecond();
		}
		second.start();
	}
	
	public void pause()
	{
		if (first != null)
		{
			first.pause();
			// The first is dropped only when its position is zero; otherwise it stays held for
			// later calls.
			if (first.getPositionMillis() == 0)
				switchToSecond();
		}
		second.pause();
	}
	
	private void switchToSecond()
	{
		firstTimeOffset = (long)((double)second.getPcmFormat().getAvgBytesPerSec()/first.getPcmFormat().getAvgBytesPerSec() * first.getBaseOffset());
		firstMediaTime = first.getPosition();
		// Scaled by the block-align ratio; 100 buffered with block align 2, followed by 4, gives
		// 200.
		firstFrameOffset = (long)((double)second.getPcmFormat().getBlockAlign()/first.getPcmFormat().getBlockAlign() * first.getBufferedBytes());
		first.closeCodec();
		first = null;
	}
	
	public void stop()
	{
		if (first != null)
		{
			first.stop();
			switchToSecond();
		}
		second.stop();
	}
	
	public void flush()
	{
		if (first != null)
		{
			first.flush();
			first.stop();
			switchToSecond();
		}
		second.flush();
	}
	
	public void reset()
	{
		if (first != null)
		{
			// Dropped without switchToSecond, so no offsets are captured and the time offset and
			// count restart at zero.
			first.reset();
			first.closeCodec();
			first = null;
			firstTimeOffset = 0;
			bytesPlayed = 0;
		}
		second.reset();
	}
	
	public void closeCodec()
	{
		if (first != null)
			switchToSecond();
		second.closeCodec();
	}
	
	public boolean isPlaying()
	{
		if (first != null) {
			if (first.isPlaying())
				return true;
		}
		return second.isPlaying();
	}
	
	public void setActive(boolean active)
	{
		second.setActive(active);
	}
	
	public void setPaused(boolean paused)
	{
		second.setPaused(paused);
	}
	
	public int primeBuffer(int bytes)
	{
		return second.primeBuffer(bytes);
	}
	
	public long getBaseOffset()
	{
		long offset;
		if (first != null)
		{
			offset = first.getBaseOffset();
			// Once the first's device offset reaches its bytes played, it has drained and is
			// swapped out, though this call still adds its offset.
			if (offset == first.getBytesPlayed())
				switchToSecond();
		}
		else
			offset = firstTimeOffset;
		return (offset + second.getBaseOffset());
	}
	
	public long getPositionMillis()
	{
		long offset = second.getPositionMillis();
		if (first != null)
			offset += first.getPositionMillis();
		return offset;
	}
	
	public long getPosition()
	{
		long offset = second.getPosition();
		if (first != null)
			offset += first.getBaseOffset();
		else
			offset += firstMediaTime;
		return offset;
	}
	
	public long getBufferedBytes()
	{
		long offset = second.getBufferedBytes();
		if (first != null)
			offset += first.getBufferedBytes();
		else
			offset += firstFrameOffset;
		return offset;
	}
	
	public void setMuted(boolean muted)
	{
		if (first != null)
			first.setMuted(muted);
		second.setMuted(muted);
	}
	
	public void setVolume(int left, int right)
	{
		if (first != null)
			first.setVolume(left, right);
			
		second.setVolume(left, right);
	}
	
	public boolean isReady()
	{
		// Readiness comes only from the second player, even while the first still plays.
		return second.isReady();
	}
	
	public boolean isPrepared()
	{
		return second.isPrepared();
	}
}
