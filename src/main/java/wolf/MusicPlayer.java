/*
 * Plays one of two looping MIDI resources through a single Player, gated by the shared musicOn
 * flag. play only prepares the player for a track index, startPlayback starts it and pausePlayback
 * stops it. release closes the player and forgets the track so that play can build it again. As
 * the player's own listener, playerUpdate restarts it whenever it reports the realized state while
 * music is on and the game is not paused.
 */
package wolf;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener
{
	private static String[] MIDI_NAMES=
	{
		"main.mid",
		"play.mid"
	};

	// 当前播放的声音
	private static byte currentTrack = -1;
	public static byte playingTrack = -1;
	public static MusicPlayer instance=null;
	public static boolean musicOn=false;
	private Player player;

	// 生成播放器
	public final void play(int midiNum)
	{

		// Skips rebuilding while currentTrack still holds the requested index; only release clears
		// it.
		if (currentTrack == midiNum)
			return; // 该音乐正在相应
		try
		{
			String name = "/" + MIDI_NAMES[midiNum];
			// An index outside 0..1 throws inside the try, and the exception is only printed.
			player = Manager.createPlayer(getClass().getResourceAsStream(name),"audio/midi");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
			currentTrack = (byte) midiNum;
			playingTrack=(byte) midiNum;
		} catch (Exception e)
		{
			System.out.println("devuser ");
			System.out.println(e);
		}
		
		
	}

	// 开始播放
	public final void startPlayback()
	{   
		if(!musicOn)
			return;
		try
		{
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e)
		{
			System.out.println(e);
		}
	}

	// 停止播放
	public final void pausePlayback()
	{
		try
		{
			if (player != null)
				player.stop();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// 释放音乐
	public final void release()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
				player = null;
				currentTrack = -1;
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * 实现了该方法，播放列表是不断播放。
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		System.out.println("playerListener is run"+player.getState());
		if (!musicOn )
			return;
		if(GameAppBase.paused)
			return;
		if (player.getState() == Player.REALIZED)
		{
			System.out.println("playerListener is run");
			try
			{
				player.start();
			} catch (MediaException e)
			{
			}
		}
	}
}
