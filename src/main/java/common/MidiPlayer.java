/*
 * Plays MIDI resources through one MMAPI Player: load prefetches the resource, play restarts it
 * once or looping, and close releases it. Any exception is swallowed.
 */
package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer{
	
	private Player player;
	
	public final  void load(String name) {
		// Resources are looked up as "/" + name + ".mid".
		InputStream is = getClass().getResourceAsStream("/"+name+".mid");
		try
		{
			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();
		} catch (Exception exception)
		{
			return;
		}
	}
	
	public final void close(){
		stop();
		if(player != null)
		{
			player.close();
			player = null;
		}
	}
	
	public final void play(boolean repeat) {
		stop();
		if(player == null) {
			return;
		}
		try
		{
			// A loop count of -1 repeats without end; 1 plays once.
			player.setLoopCount(repeat ? -1 : 1);
			player.start();
		} catch (Exception exception)
		{
			return;
		}
	}
	
	/**
	 * Reports true only while the player is in the STARTED state.
	 */
	public final boolean isPlaying(){
		if(player != null)
            if(player.getState() == Player.STARTED)
                return true;
            else
                return false;
        else
            return false;
	}
	
	public final void stop(){
		if(player == null) {
			return;
		}
		try
		{
			player.stop();
		} catch (Exception exception)
		{
			return;
		}
	}
}
