/*
 * Runs on its own thread to start AMR playback for a SoundPlayer, reaching its private fields
 * through the static accessors. When flags[0] is 1, it records the stored type as active and
 * builds, realizes and wires a player from the stored path if none exists. It then applies the
 * stored volume and starts the player unless it is closed. Errors are printed and swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class AmrPlayTask implements Runnable {
    private final SoundPlayer owner;

    AmrPlayTask(final SoundPlayer sp) {
        this.owner = sp;
    }

    public final void run() {
        try {
            if (this.owner.flags[0] == 1) {
                // Recording the active type before starting lets the end-of-media listener tell
                // whether this sound is still current when deciding to loop.
                SoundPlayer.setActiveType(this.owner, SoundPlayer.getType(this.owner));
                if (SoundPlayer.getPlayer(this.owner) == null) {
                    SoundPlayer.setPlayer(this.owner, Manager.createPlayer(this.getClass().getResourceAsStream(SoundPlayer.getPath(this.owner)), "audio/amr"));
                    SoundPlayer.getPlayer(this.owner).realize();
                    // The owner's listener must be attached here, or END_OF_MEDIA never reaches it
                    // and looping cannot restart.
                    SoundPlayer.getPlayer(this.owner).addPlayerListener(this.owner.listener);
                    SoundPlayer.setVolumeControl(this.owner, (VolumeControl) SoundPlayer.getPlayer(this.owner).getControl("VolumeControl"));
                    SoundPlayer.getVolumeControl(this.owner).setLevel(SoundPlayer.getVolume(this.owner));
                }

                if (SoundPlayer.getPlayer(this.owner) != null && SoundPlayer.getPlayer(this.owner).getState() != Player.CLOSED) {
                    System.out.println("");
                    SoundPlayer.getPlayer(this.owner).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
