package ixtetec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Maintains the audio used in the program.
 */
public final class SoundPlayer implements PlayerListener {
	// Sound resource paths, without file extension
	public static final String[] soundPaths = {    
        "/ambientmenu",
		"/complete",
		"/gemclick",
		"/hint",
		"/match",
		"/mismatch",
		"/outoftime",
		"/swap",
		"/theme",
		"/uhoh",
		"/uncoverstatue"
	};

	public boolean enabled;				//used to mute sound
	public boolean playing;			//is the sound playing?
	
	private Player player;				//player for the sound
	private VolumeControl volumeControl;//controls the volume
	private byte[][] sounds;			//sound data used for the players
	private byte[] soundTypes;			//type of each sound used (0 = midi, 1 = wav, 2 = amr, 3 = amr-wb)
	private Player[] cachedPlayers;		//cached players for each sound
	private int capacity;				//number of sounds supported
	/**
	 * Slot whose player is prepared, or -1 for none.
	 */
	private int currentIndex;
	private boolean looping;
	
	private int volume = 100;			//current volume level
	
	//initialize SoundPlayer
	public SoundPlayer() {
		volumeControl = null;
		player = null;
		playing = false;
		enabled = true;
		currentIndex = -1;
		looping = false;
		
		soundTypes = null;
		sounds = null;
		capacity = 0;
		cachedPlayers = null;
	}
	
	//redefines the capacity
	public final void setCapacity( int capacity ) {
		
		// Keeps sounds up to the smaller of the old and new capacity. The cached players are
		// always replaced, so every slot gets a new Player on its next preparation.
		byte[][] oldSounds = sounds;
		byte[] oldTypes = soundTypes;
		
		sounds = new byte[capacity][];
		soundTypes = new byte[capacity];
		
		if( oldSounds != null ) {
			for( int i = 0; i < this.capacity && i < capacity; i++ ) {
				sounds[i] = oldSounds[i];
				soundTypes[i] = oldTypes[i];
			}
		}
		
		for( int i = this.capacity; i < capacity; i++ ) {
			sounds[i] = null;
			soundTypes[i] = 0;
		}
		
		this.capacity = capacity;
		
		cachedPlayers = new Player[capacity];
	}
	
	//turn sounds on or off
	public final void setEnabled( boolean enabled ) {
		// Resets before clearing enabled, because finishPlayback does nothing once sound is
		// disabled.
		if ( !enabled) {
			reset();
		}

		this.enabled = enabled;
	}	

	//stops playback and clears the current sound
	private void reset() {
		finishPlayback();
	
		volumeControl = null;
		currentIndex = -1;
				
		playing = false;

		if (player != null) {
			player = null;
		}
	}

	/**
	 * Loads in a sound file to be used.
	 *
	 * @param index slot to store the sound in
	 * @param name resource path of the sound without extension; .amr, .awb, .wav and .mid are tried in that order
	 * @return true if loaded successfully
	 */
	public final boolean loadSound( int index , String name) {
		// index must lie between 0 and capacity - 1.
		if( index >= capacity ) {
			return false;
		}
		
		//try to load in amr first
		try {
			byte[] data;
			// A null result throws so that the next format is tried. The order is amr, awb, wav,
			// mid.
			if( ( data = readResource( name + ".amr" ) ) == null ) {
				throw new Exception();
			}
			sounds[index] = data;
			soundTypes[index] = 2;
			// While enabled, loading also prepares the sound, which stops whatever was playing.
			prepareSound( index, volume );
			return true;
		} 
		
		catch(Exception e) {
			//try amr-wb
			try {
				byte[] data;
				if( ( data = readResource( name + ".awb" ) ) == null ) {
					throw new Exception();
				}
				sounds[index] = data;
				soundTypes[index] = 3;
				prepareSound( index, volume );
				return true;
			}
			
			catch(Exception e1) {
				//try to load in wav third
				try {
					byte[] data;
					if( ( data = readResource( name + ".wav" ) ) == null ) {
						throw new Exception();
					}
					sounds[index] = data;
					soundTypes[index] = 1;
					prepareSound( index, volume );
					return true;
				}
				
				catch(Exception e2) {
					//try to load in midi last
					try {
						byte[] data;
						if( ( data = readResource( name + ".mid" ) ) == null ) {
							throw new Exception();
						}
						sounds[index] = data;
						soundTypes[index] = 0;
						prepareSound( index, volume );
						return true;
					}
					
					catch(Exception e3) {
						sounds[index] = null;
						return false;
					}
				}
			}
		}
	}
	
	//prepare to play this sound file, set it to current
	private void prepareSound( int index, int volume ) {
		// A sound that is already current keeps its prefetched player.
		if ( !enabled || sounds[index] == null || currentIndex == index ) {
			return;
		}
		
		String type = null;
		
		//determine the type and prepare to play it
		switch( soundTypes[index] ) {
			case 1:
				type = "audio/x-wav";
				break;
			case 2:
				type = "audio/amr";
				break;
			case 3:
				type = "audio/amr-wb";
				break;
			case 0:
				type = "audio/midi";
				break;
			default:
				break;
		}
		
		// Stops and drops the current player. It stays in cachedPlayers for reuse.
		reset();
		
		try {
			//create the player if necessary
			if( cachedPlayers[index] == null ) {
				player = Manager.createPlayer( new ByteArrayInputStream( sounds[index] ), type );
				player.addPlayerListener( this );
				cachedPlayers[index] = player;
			}
			//grab a cached player
			else {
				player = cachedPlayers[index];
			}
			
			// currentIndex is set only after prefetch succeeds. On failure reset leaves it at -1
			// and player at null.
			player.prefetch();
			
			currentIndex = index;
			
			// reset cleared volumeControl, so it is looked up again on the new player.
			applyVolume( volume );
		}
		
		catch(IOException e) {
			reset();
		}

		catch(MediaException e) {
			reset();
		}
		
		catch(IllegalStateException e) {
			reset();
		}
	}
			
	/**
	 * Plays a given sound
	 *
	 * @param index slot of the sound to play
	 * @param volume sets the volume for the sound. range 0 to 100
	 * @param loop true if the sound should loop
	 */
	private void playSound( int index, int volume, boolean loop ) {
		// A looping sound that is already current is left running. A one-shot sound is restarted.
		if ( !enabled || index < 0 || sounds[index] == null || ( currentIndex == index && looping == true ) ) {
			return;
		}
		
		// Stops playback first. When index is already current, prepareSound keeps the same player,
		// and it is rewound below.
		finishPlayback();
		
		prepareSound( index, volume );
				
		// If preparing failed, player is null and the call below throws, which the catch turns
		// into a reset.
		currentIndex = index;
		looping = loop;
		
		try {
			// A loop count of -1 repeats without end. The count is only set while the player is
			// not started.
			if( player.getState() != Player.STARTED && player.getState() != Player.CLOSED ) {
				if( loop ) {
					player.setLoopCount(-1);
				}
				else {
					player.setLoopCount(1);
				}
			}
			
			// Rewinds to the beginning before playing, so a reused player does not resume midway.
			if( player.getState() == Player.PREFETCHED && player.getState() != Player.CLOSED ) {
				player.start();
				player.stop();
				player.setMediaTime( 0L );
				player.start();
				playing = true;
			}
		} catch (Exception e) {
			reset();
		}
		
	}
		
	/**
	 * Sets the volume for the player. The level is stored even if the
	 * player or VolumeControl is null.
	 * 
	 * @param volume volume step, multiplied by 20 to give the level
	 */
	public final void setVolume( int volume ) {
		// The level is 20 times the step, so steps 0 to 5 give 0 to 100. Callers pass the stored
		// level, not the step.
		this.volume = 20 * volume;
		
		applyVolume(this.volume);
	}
	
	private void applyVolume( int volume ) {
		
		if( player == null ) {
			return;
		}
		
		if( volumeControl == null ) {
			// Looked up once per player and kept until reset.
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
		}
		
		if( volumeControl != null ) {
			volumeControl.setLevel(volume); 
		}
	}

	/**
	 * Plays a given sound once at current volume level
	 *
	 * @param index slot of the sound to play
	 */
	public final void playOnce(int index) {
		playSound(index, volume, false);
	}		
	
	/**
	 * Plays a given sound until stopped or another sound is set to play
	 *
	 * @param index slot of the sound to play
	 */
	public final void playLooped(int index) {
		playSound(index, volume, true);
	}


	/**
	 * Stops the sound that is currently playing.
	 */
	public final void finishPlayback() {
		// While muted, playing is left unchanged.
		if( !enabled ) { //nothing to stop while muted
			return;
		}
		
		if( playing ) {
			try {
				// A player that reached the end on its own is no longer STARTED, so only the flag
				// is cleared.
				if( player == null || player.getState() != Player.STARTED ) {
					playing = false; //it ended on its own
					return;
				}

				if ( player.getState() != Player.CLOSED ) {
					// stop() is repeated until the player reports PREFETCHED.
					while ( player.getState() != Player.PREFETCHED ) {
						player.stop();
					} 
				}
				
				playing = false;
				looping = false;
			}
			
			catch(IllegalStateException e) {
				reset();
			}
			
			catch(MediaException e) {
				reset();
			}
		}

	}

	/**
	 * resets the player when an error event is reported.
	 *
	 * @param player is the Player object
	 * @param evt is the event type
	 * @param obj is any object given from the event
	 */
	public final void playerUpdate(Player player, String evt, Object obj) {
		// Only error events reset. End of media is handled when finishPlayback finds the player
		// stopped.
		if (evt == "error") {
			reset();
		}
	}

	/**
	 * Reads a resource fully into memory.
	 *
	 * @param name resource path including its extension
	 * @return the resource data, or null if it could not be read
	 */
	private byte[] readResource(String name) {
		ByteArrayOutputStream writer = null;
		InputStream reader = null;
		byte[] data = null;
		
		try {
			// A missing resource gives a null stream. The read below then throws, and null is
			// returned.
			reader = getClass().getResourceAsStream(name);
			writer = new ByteArrayOutputStream();
			
			int intData = reader.read();
			
			while (intData >= 0) {
				writer.write(intData);
				intData = reader.read();
			}
			
			data = writer.toByteArray();	
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				
				if (writer != null) {
					writer.close();
				}
			} catch(IOException e) {
			}
		}
		
		return data;
	}
	
}
