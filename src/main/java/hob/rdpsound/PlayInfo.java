/*
 * Holds the timestamp, sequence number, readiness flag and audio player for one playback item.
 * Time and player are fixed at construction, while seq and ready stay writable.
 */
package hob.rdpsound;

import app.audio.AudioPlayer2;

class PlayInfo
{
	int seq;
	private long time;
	private AudioPlayer2 player;
	boolean ready;

	protected PlayInfo(long ticks, boolean ready, int seq, AudioPlayer2 player)
	{
		time = ticks;
		this.seq = seq;
		this.player = player;
		this.ready = ready;
	}

	long getTime()
	{
		return time;
	}

	int getSeq()
	{
		return seq;
	}

	AudioPlayer2 getPlayer()
	{
		return player;
	}
}
