import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//------------------------------------------------------------------------------
// Sound Player class
//------------------------------------------------------------------------------

public final class SoundPlayer implements Runnable
{

	// player

	public  static boolean	running 		= false;
	/**
	 * -1 means nothing pending; requestTrack sets it and run consumes it, resetting it to -1.
	 */
	public  static volatile int 	pendingTrack 	= -1;
	/**
	 * -1 means no track; otherwise an index into players, with its priority at
	 * trackTypes[currentTrack * 2 + 1].
	 */
	public  static int 		currentTrack 	= -1;
	
	// track types (pairs of type and priority per track)
	
	public  static byte[]	trackTypes;	
	
	// supported type strings
	
	public  static String[] mimeTypes =
	{
		"",
		"audio/midi",
		"audio/x-wav",
	};
	

	//--------------------------------------------------------------------------	
	// players
	//--------------------------------------------------------------------------	

	public    static Player[] players;


	//---------------------------------------------------------------------------
	// create players & realize them
	//
	//---------------------------------------------------------------------------

	public static void createPlayers(byte[][] trackData, byte[] types)
	{
		// Frees memory before the player array and the players are allocated.
		System.gc();
			
		// Any exception, such as a realize failure, ends the whole loop silently, so every later
		// player stays null and is then treated as a missing track.
		try
		{			
			// store track types
			
			trackTypes = types;
			
			// create player array
			
			players = new Player[ 14 * 2 ];
			
			// create all players

			for (int i = 0; i < 14 * 2; i++)
			{

				// zero (for all null tracks)

				if (null == trackData[i])
				{
					// A null entry keeps player indices aligned with the type pairs; requestTrack
					// and run both skip null players.
					players[i] = null;
					continue;
				}

				// track type

				byte trackType = types[i * 2 + 0];

				// input stream

				ByteArrayInputStream inputStream = new ByteArrayInputStream(trackData[i]);

				// create player

				players[i] = Manager.createPlayer(inputStream, mimeTypes[trackType & 0x0F]);

				// realize it

				players[i].realize();

				// tidy

				trackData[i] = null;

				// gc

				System.gc();

			}
			
		}	
			
		// catch everything!			
			
		catch (Exception e) 
		{
		}
				
	}
	

	//---------------------------------------------------------------------------
	// isCurrentPlaying
	//
	//---------------------------------------------------------------------------

	private static boolean isCurrentPlaying()
	{
		// check no track playing
		
		if (currentTrack == -1) return false;
		
		// check player is created
		
		if (players[currentTrack] == null) return false;
		
		// check player state
		
		if (players[currentTrack].getState() != Player.STARTED) return false;
		
		// Only STARTED counts as playing, so a prefetched or finished track can be replaced
		// whatever its priority.
		return true;			
	}
	

	//---------------------------------------------------------------------------
	// requestTrack
	//
	//---------------------------------------------------------------------------

	public final void requestTrack(int trackNumber)
	{
		// check player for track exists
		
		if (players[trackNumber] == null) return;
		
		// a playing track is only replaced by one of equal or higher priority
		
		if (isCurrentPlaying())
		{	
			// Priority is the second byte of the track's pair and a smaller value wins. If the
			// current track has priority 2, requests with 1 or 2 replace it and 3 is refused.
			byte priority;
		
			// get priority of pending track

			priority = trackTypes[trackNumber * 2 + 1];
			
			// greater value than the current track means lower priority - do not allow
			
			if (priority > trackTypes[currentTrack * 2 + 1]) return;
		}
		
		// track can be played - set it

		synchronized (SoundPlayer.class)
		{
			pendingTrack = trackNumber;
		}
	}

	
	//---------------------------------------------------------------------------
	// stopCurrent track
	//
	//---------------------------------------------------------------------------

	public static void stopCurrent()
	{
		// stop() leaves a player PREFETCHED, so the second state check then deallocates it;
		// swapping the two checks would skip deallocation. If an exception is thrown, currentTrack
		// keeps its value.
		try
		{
			// no track playing

			if (currentTrack == -1) return;

			// no player created for current track

			if (players[currentTrack] == null) return;
			
			// current track started - stop it

			if (Player.STARTED == players[currentTrack].getState()) players[currentTrack].stop();

			// current track was prefetched - deallocate it

			if (Player.PREFETCHED == players[currentTrack].getState()) players[currentTrack].deallocate();

			// set current track as stopped

			currentTrack = -1;

		}	
			
		
		// catch everything!			
		
		catch (Exception e) 
		{
		}				
	}


	//---------------------------------------------------------------------------
	// stopLoop
	//
	//---------------------------------------------------------------------------

	public static void stopLoop()
	{		
		// stop loop
		
		running = false;
	}

	
	//---------------------------------------------------------------------------
	// run
	//
	//---------------------------------------------------------------------------

	public final void run()
	{		
		// start loop
		
		running = true;
		
		// play loop
		
		while (running)
		{
			// Exceptions are swallowed on each pass so the loop keeps running. After a track
			// change, continue re-checks for a pending track without yielding.
			try
			{				
				// music change pending ?

				if (pendingTrack != -1)
				{
					// stop currently playing music				

					stopCurrent();

					// change track and clear it down, in one step against requestTrack

					synchronized (SoundPlayer.class)
					{
						currentTrack = pendingTrack;
						pendingTrack = -1;
					}

					// get player for current track

					Player player = players[currentTrack];

					// ensure track has data

					if (player != null)
					{	
						// the volume control
			
						VolumeControl vc;

						// get volume control

						vc = (VolumeControl) player.getControl("VolumeControl");

						// set volume to maximum

						if (vc != null) vc.setLevel(100);

						// start playing music

						player.start();
					}

					// done
					
					continue;
				}

				// nothing pending - yield
				
				Thread.yield();
			}

			// catch all errors					
					
			catch (Exception e) 
			{
			}
		}
	}

}

//------------------------------------------------------------------------------
// end of file
//------------------------------------------------------------------------------
