package com.nokia.mid.sound;

/**
 * Stands in for the phone's Nokia UI API tone player, which is a device: it plays nothing and
 * only keeps the state, 0 (playing) from play until stop and 1 (stopped) otherwise.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;

	private int state = 1;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = 1;
	}

	public int getState()
	{
		return state;
	}
}
