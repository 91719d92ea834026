/*
 * Holds sound clips in memory in numbered slots and plays one at a time through the MIDP media
 * API. setCapacity sizes the slots, and loadSound fills a slot from a resource, trying the .amr,
 * then .wav, then .mid name. playOnce stops every player, reuses or builds a Player for the slot
 * and starts it. currentIndex is the slot last prepared, shared by preparePlayer, stopPlaying and
 * releaseSound, with -1 meaning none. Player errors close and drop that slot's Player so that it
 * is built again on the next play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    /**
     * Time of the last play request. The same slot requested again within 1000 ms is ignored.
     */
    private long lastPlayTime;
    private long currentTime;
    private Player[] players = null;
    private byte[][] sounds;
    /**
     * Format of each slot: 0 is MIDI, 1 is WAV and 2 is AMR. preparePlayer maps it to a content
     * type.
     */
    private byte[] soundTypes;
    /**
     * Number of slots. After setCapacity it equals the length of every array.
     */
    private int count;
    private int currentIndex;
    /**
     * Stream behind the most recently built Player.
     */
    ByteArrayInputStream streamCache;
    public boolean enabled = true;

    public SoundPlayer() {
        this.currentIndex = -1;
        this.soundTypes = null;
        this.sounds = null;
        this.count = 0;
    }

    /**
     * Keeps the first count clips and their types, and empties every Player slot and every new
     * slot. The copy runs over the old count, so capacity must not be below it.
     */
    public final void setCapacity(final int capacity) {
        final byte[][] oldSounds = this.sounds;
        final byte[] oldTypes = this.soundTypes;
        this.sounds = new byte[capacity][];
        this.soundTypes = new byte[capacity];
        this.players = new Player[capacity];
        if (oldSounds != null) {
            for (int i = 0; i < this.count; ++i) {
                this.sounds[i] = oldSounds[i];
                this.soundTypes[i] = oldTypes[i];
            }
        }
        for (int j = this.count; j < capacity; ++j) {
            this.sounds[j] = null;
            this.soundTypes[j] = 0;
            this.players[j] = null;
        }
        this.count = capacity;
    }

    public final void setEnabled(final boolean enabled) {
        // Stops while enabled is still true, because stopAll does nothing once playing is
        // disabled.
        if (!enabled) {
            this.stopPlaying();
        }
        this.enabled = enabled;
    }

    /**
     * Stops playback first if this slot is current, then frees the clip and closes its Player.
     */
    private void releaseSound(final int index) {
        if (this.currentIndex == index) {
            this.stopPlaying();
        }
        this.sounds[index] = null;
        if (this.players[index] != null) {
            this.players[index].close();
            this.players[index] = null;
        }
    }

    /**
     * After this, every slot must be refilled by loadSound before it can play again.
     */
    public final void releaseAll() {
        for (int i = 0; i < this.count; ++i) {
            this.releaseSound(i);
        }
    }

    /**
     * Stops every player, then stops the current one again, ignoring errors, and leaves no slot
     * current.
     */
    private synchronized void stopPlaying() {
        this.stopAll();
        try {
            if (this.currentIndex != -1) {
                this.players[this.currentIndex].stop();
            }
        }
        catch (Exception ex) {}
        this.currentIndex = -1;
    }

    /**
     * Returns false for an index past count, or when none of the three files can be read.
     * readResource reports failure as null, which is turned into an exception to fall through to
     * the next format.
     */
    public final synchronized boolean loadSound(final int index, final String name) {
        if (index >= this.count) {
            return false;
        }
        try {
            final byte[] resource;
            if ((resource = this.readResource(name + ".amr")) == null) {
                throw new Exception();
            }
            this.sounds[index] = resource;
            this.soundTypes[index] = 2;
            return true;
        }
        catch (Exception ex) {
            try {
                final byte[] resource;
                if ((resource = this.readResource(name + ".wav")) == null) {
                    throw new Exception();
                }
                this.sounds[index] = resource;
                this.soundTypes[index] = 1;
                return true;
            }
            catch (Exception ex2) {
                try {
                    final byte[] resource;
                    if ((resource = this.readResource(name + ".mid")) == null) {
                        throw new Exception();
                    }
                    this.sounds[index] = resource;
                    this.soundTypes[index] = 0;
                    return true;
                }
                catch (Exception ex3) {
                    this.sounds[index] = null;
                    return false;
                }
            }
        }
    }

    private synchronized void preparePlayer(final int index) {
        if (!this.enabled) {
            return;
        }
        if (this.sounds[index] == null) {
            return;
        }
        String contentType = null;
        // A type code other than 0, 1 or 2 leaves contentType null.
        switch (this.soundTypes[index]) {
            case 1: {
                contentType = "audio/x-wav";
                break;
            }
            case 2: {
                contentType = "audio/amr";
                break;
            }
            case 0: {
                contentType = "audio/midi";
                break;
            }
        }
        // stopPlaying leaves currentIndex at -1, so an existing Player for the slot is reused as
        // it is. Otherwise a new one is built on a fresh stream over the clip.
        this.stopPlaying();
        if (this.players[index] != null && this.currentIndex != index) {
            try {
                this.currentIndex = index;
            }
            catch (Exception ex) {}
            return;
        }
        try {
            if (this.currentIndex != index) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.sounds[index]);
                this.players[index] = Manager.createPlayer(byteArrayInputStream, contentType);
                this.streamCache = byteArrayInputStream;
            }
            else {
                this.streamCache.reset();
                this.players[index] = Manager.createPlayer(this.streamCache, contentType);
            }
            // The player reports its events to playerUpdate, which drops it on error.
            this.players[index].addPlayerListener(this);
            this.currentIndex = index;
        }
        catch (IOException ex2) {
        }
        catch (MediaException ex3) {}
        catch (IllegalStateException ex4) {
            System.out.println("illegal state");
        }
    }

    private synchronized void playSound(final int index, final boolean loop) {
        this.currentTime = System.currentTimeMillis();
        // For example, slot 3 played at 5000 ms and requested again at 5600 ms while still current
        // is ignored, but it plays again at 6100 ms. The time is stored before the enabled check,
        // so requests made while disabled also restart the window.
        if (this.currentTime - this.lastPlayTime < 1000L && this.currentIndex == index) {
            return;
        }
        this.lastPlayTime = this.currentTime;
        if (!this.enabled) {
            return;
        }
        if (this.sounds[index] == null) {
            return;
        }
        this.stopAll();
        this.preparePlayer(index);
        final Player player;
        if ((player = this.players[index]) == null) {
            return;
        }
        try {
            // A Player that is still unrealized, as a newly built one is, skips this step. Others
            // get a loop count of -1 for endless repeats or 1 for a single play, and are rewound
            // to the start.
            if (player.getState() != Player.STARTED && player.getState() != Player.UNREALIZED) {
                if (loop) {
                    player.setLoopCount(-1);
                }
                else {
                    player.setLoopCount(1);
                }
                try {
                    player.stop();
                    player.setMediaTime(0L);
                }
                catch (MediaException ex) {}
                catch (IllegalStateException ex2) {}
            }
            try {
                player.start();
            }
            catch (MediaException ex3) {
                // A failed start stops playback and closes and clears the slot's Player, so the
                // next play builds a new one.
                this.stopPlaying();
                this.players[index].removePlayerListener(this);
                this.players[index].close();
                this.players[index] = null;
            }
            catch (IllegalStateException ex4) {
                this.stopPlaying();
                this.players[index].removePlayerListener(this);
                this.players[index].close();
                this.players[index] = null;
            }
        }
        catch (Exception ex5) {
            System.out.println("player start error ");
            this.stopPlaying();
            this.players[index].removePlayerListener(this);
            this.players[index].close();
            this.players[index] = null;
        }
    }

    public final void playOnce(final int index) {
        // playSound is called only from here, so every play runs once.
        this.playSound(index, false);
    }

    public final synchronized void stopAll() {
        // Does nothing while disabled, which is why setEnabled stops playback before disabling.
        if (!this.enabled) {
            return;
        }
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                final Player player = this.players[i];
                try {
                    if (player != null) {
                        player.stop();
                    }
                }
                catch (Exception ex) {}
            }
        }
    }

    public final synchronized void playerUpdate(final Player player, final String event, final Object eventData) {
        // Compares the event by reference with the ERROR constant. Other events are ignored.
        if (event == PlayerListener.ERROR) {
            System.out.println("pudate - error");
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] == player && player != null) {
                    player.close();
                    this.players[i] = null;
                }
            }
        }
    }

    /**
     * Copies a class-path resource into memory one byte at a time. Any exception, including the
     * one raised when a missing resource gives a null stream, makes it return null.
     */
    private byte[] readResource(final String name) {
        byte[] toByteArray = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int next;
            for (int i = resourceAsStream.read(); i >= 0; i = next) {
                byteArrayOutputStream.write(i);
                next = resourceAsStream.read();
            }
            resourceAsStream.close();
            toByteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        return toByteArray;
    }
}
