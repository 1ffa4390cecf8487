/*
 * Holds at most one media Player at a time with its volume control, plus the path and type of the
 * last requested sound. play() stops the current player if the type matches the active one,
 * otherwise closes it. It then builds and realizes a new player only when none remains: type 3 is
 * MP3, 4 is WAV, 6 creates none, any other is AMR. Starting happens later on a separate thread via
 * startThread() or loop(). The task and listener classes reach the private state through the
 * static accessors at the end.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private int activeType;
    private int type;
    private String path;
    private Player player;
    private String event = "";
    private VolumeControl volumeControl;
    private int volume = 100;
    private boolean looping = false;
    /**
     * flags[0] must be 1 for the play tasks to start anything.
     */
    public byte[] flags = new byte[]{1, 1};
    PlayerStateListener listener;

    /**
     * The canvas argument is not stored. activeType starts at -1, so the first play() closes
     * rather than stops.
     */
    public SoundPlayer(GameCanvas base) {
        this.activeType = -1;
    }

    public final void play(String path, int type) {
        try {
        	
            // A fresh listener per call; it is the one attached to any player built here or by the
            // play task.
            this.listener = new PlayerStateListener(this);
            // Replaying the active type only stops the current player, keeping it, so the null
            // check below skips rebuilding. Any other type closes it and forces a new one.
            if (type == this.activeType) {
                this.stop();
            } else {
                this.close();
            }

            this.path = path;
            this.type = type;
            // Each play() clears looping, so loop() must be called afterwards to repeat the sound.
            this.looping = false;
            if (this.player == null) {
                if (type == 3) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/mp3");
                } else if (type == 4) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/x-wav");
                } else if (type != 6) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.path), "audio/amr");
                }

                this.player.realize();
                this.player.addPlayerListener(this.listener);
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                this.volumeControl.setLevel(this.volume);
            }
        }
        catch (Exception e) {
        }

    }

    /**
     * Stops only a player in the STARTED state; a MediaException from stop is ignored.
     */
    public final void stop() {
        if (this.player != null) {
            try {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            } catch (MediaException e) {
            }
        }

    }

    /**
     * Nulling the player lets the next play() or play task build a new one.
     */
    public final void close() {
        if (this.player != null) {
            this.looping = false;
            this.player.close();
            this.player = null;
        }

    }

    /**
     * Each call starts a new thread; the task builds a WAV player if none exists, then starts it.
     */
    public final void startThread() {
        Thread thread = new Thread(new WavPlayTask(this));
        thread.start();
    }

    /**
     * Looping must be set before starting so the listener restarts playback at end of media.
     */
    public final void loop() {
        this.looping = true;
        this.startThread();
    }

    static int setActiveType(SoundPlayer sp, int activeType) {
        return sp.activeType = activeType;
    }

    static int getType(SoundPlayer sp) {
        return sp.type;
    }

    static Player getPlayer(SoundPlayer sp) {
        return sp.player;
    }

    static Player setPlayer(SoundPlayer sp, Player player) {
        return sp.player = player;
    }

    static String getPath(SoundPlayer sp) {
        return sp.path;
    }

    static VolumeControl setVolumeControl(SoundPlayer sp, VolumeControl vc) {
        return sp.volumeControl = vc;
    }

    static int getVolume(SoundPlayer sp) {
        return sp.volume;
    }

    static VolumeControl getVolumeControl(SoundPlayer sp) {
        return sp.volumeControl;
    }

    static String setEvent(SoundPlayer sp, String event) {
        return sp.event = event;
    }

    static String getEvent(SoundPlayer sp) {
        return sp.event;
    }

    static boolean isLooping(SoundPlayer sp) {
        return sp.looping;
    }

    static int getActiveType(SoundPlayer sp) {
        return sp.activeType;
    }
}
