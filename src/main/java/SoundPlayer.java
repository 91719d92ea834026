import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private long lastPlayTime;
    private long currentTime;
    private Player[] players = null;
    private byte[][] sounds;
    private byte[] soundTypes;
    private int count;
    private int currentIndex;
    ByteArrayInputStream streamCache;
    public boolean enabled = true;

    public SoundPlayer() {
        this.currentIndex = -1;
        this.soundTypes = null;
        this.sounds = (byte[][])null;
        this.count = 0;
    }

    public final void setCapacity(final int capacity) {
        final byte[][] sounds = this.sounds;
        final byte[] array = this.soundTypes;
        this.sounds = new byte[capacity][];
        this.soundTypes = new byte[capacity];
        this.players = new Player[capacity];
        if (sounds != null) {
            for (int i = 0; i < this.count; ++i) {
                this.sounds[i] = sounds[i];
                this.soundTypes[i] = array[i];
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
        if (!enabled) {
            this.stopPlaying();
        }
        this.enabled = enabled;
    }

    private void releaseSound(final int n) {
        if (this.currentIndex == n) {
            this.stopPlaying();
        }
        this.sounds[n] = null;
        if (this.players[n] != null) {
            this.players[n].close();
            this.players[n] = null;
        }
    }

    public final void releaseAll() {
        for (int i = 0; i < this.count; ++i) {
            this.releaseSound(i);
        }
    }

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

    public final synchronized boolean loadSound(final int n, final String s) {
        if (n >= this.count) {
            return false;
        }
        try {
            final byte[] resource;
            if ((resource = this.readResource(s + ".amr")) == null) {
                throw new Exception();
            }
            this.sounds[n] = resource;
            this.soundTypes[n] = 2;
            return true;
        }
        catch (Exception ex) {
            try {
                final byte[] resource2;
                if ((resource2 = this.readResource(s + ".wav")) == null) {
                    throw new Exception();
                }
                this.sounds[n] = resource2;
                this.soundTypes[n] = 1;
                return true;
            }
            catch (Exception ex2) {
                try {
                    final byte[] resource3;
                    if ((resource3 = this.readResource(s + ".mid")) == null) {
                        throw new Exception();
                    }
                    this.sounds[n] = resource3;
                    this.soundTypes[n] = 0;
                    return true;
                }
                catch (Exception ex3) {
                    this.sounds[n] = null;
                    return false;
                }
            }
        }
    }

    private synchronized void preparePlayer(final int n) {
        if (!this.enabled) {
            return;
        }
        if (this.sounds[n] == null) {
            return;
        }
        String s = null;
        switch (this.soundTypes[n]) {
            case 1: {
                s = "audio/x-wav";
                break;
            }
            case 2: {
                s = "audio/amr";
                break;
            }
            case 0: {
                s = "audio/midi";
                break;
            }
        }
        this.stopPlaying();
        if (this.players[n] != null && this.currentIndex != n) {
            try {
                this.currentIndex = n;
            }
            catch (Exception ex) {}
            return;
        }
        try {
            if (this.currentIndex != n) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.sounds[n]);
                this.players[n] = Manager.createPlayer(byteArrayInputStream, s);
                this.streamCache = byteArrayInputStream;
            }
            else {
                this.streamCache.reset();
                this.players[n] = Manager.createPlayer(this.streamCache, s);
            }
            this.players[n].addPlayerListener(this);
            this.currentIndex = n;
        }
        catch (IOException ex2) {
        }
        catch (MediaException ex3) {}
        catch (IllegalStateException ex4) {
            System.out.println("illegal state");
        }
    }

    private synchronized void playSound(final int n, final boolean loopCount) {
        this.currentTime = System.currentTimeMillis();
        if (this.currentTime - this.lastPlayTime < 1000L && this.currentIndex == n) {
            return;
        }
        this.lastPlayTime = this.currentTime;
        if (!this.enabled) {
            return;
        }
        if (this.sounds[n] == null) {
            return;
        }
        this.stopAll();
        this.preparePlayer(n);
        final Player player;
        if ((player = this.players[n]) == null) {
            return;
        }
        try {
            if (player.getState() != 400 && player.getState() != 100) {
                if (loopCount) {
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
                this.stopPlaying();
                this.players[n].removePlayerListener(this);
                this.players[n].close();
                this.players[n] = null;
            }
            catch (IllegalStateException ex4) {
                this.stopPlaying();
                this.players[n].removePlayerListener(this);
                this.players[n].close();
                this.players[n] = null;
            }
        }
        catch (Exception ex5) {
            System.out.println("player start error ");
            this.stopPlaying();
            this.players[n].removePlayerListener(this);
            this.players[n].close();
            this.players[n] = null;
        }
    }

    public final void playOnce(final int n) {
        this.playSound(n, false);
    }

    public final synchronized void stopAll() {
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

    public final synchronized void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "error") {
            System.out.println("pudate - error");
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] == player && player != null) {
                    player.close();
                    this.players[i] = null;
                }
            }
        }
    }

    private byte[] readResource(final String name) {
        byte[] toByteArray = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n;
            for (int i = resourceAsStream.read(); i >= 0; i = n) {
                byteArrayOutputStream.write(i);
                n = resourceAsStream.read();
            }
            resourceAsStream.close();
            toByteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        return toByteArray;
    }
}
