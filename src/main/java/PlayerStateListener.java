/*
 * Stores each media event in its SoundPlayer and, on end of media, restarts playback on a new
 * thread. This happens only when looping is on and the sound that ended is still the active type.
 * The event is compared to END_OF_MEDIA by reference.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerStateListener implements PlayerListener {
    private final SoundPlayer owner;

    PlayerStateListener(SoundPlayer sp) {
        this.owner = sp;
    }

    public final void playerUpdate(Player player, String event, Object obj) {
        SoundPlayer.setEvent(this.owner, event);
        if (player != null && SoundPlayer.getEvent(this.owner) == PlayerListener.END_OF_MEDIA) {
            if (SoundPlayer.isLooping(this.owner)) {
                if (SoundPlayer.getActiveType(this.owner) == SoundPlayer.getType(this.owner)) {
                    this.owner.startThread();
                }
            }
        }
    }
}
