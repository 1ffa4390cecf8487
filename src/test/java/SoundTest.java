/*
 * Checks the sound player in play and on its own. The first test releases the cart onto a track
 * blocked in the bottom row, listens for the looping rolling sound, type 4, to restart, pauses and
 * resumes with sound off, then waits for the fall sound, type 5. The second feeds listener events
 * by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest extends GameHarness {

	/**
	 * Waits until the given type is active and its player has reached STARTED, then returns that
	 * player.
	 */
	static Player startedPlayer(final SoundPlayer sound, final int type) throws Exception {
		waitFor("sound " + type + " to start", new Condition() {
			public boolean holds() {
				Player player = SoundPlayer.getPlayer(sound);
				return SoundPlayer.getActiveType(sound) == type && player != null && player.getState() == Player.STARTED;
			}
		});
		return SoundPlayer.getPlayer(sound);
	}

	@Test
	public void theRollingSoundLoopsWhileTheCartMovesAndTheFallSoundPlaysOnALoss() throws Exception {
		newGame();
		straightTrack();
		// A right-left piece in the bottom track cell makes the cart fall there.
		grid()[3][getInt("currentCol")] = 1;
		final SoundPlayer sound = (SoundPlayer) get(canvas, "soundPlayer");
		touch(160, 120);
		Player rolling = startedPlayer(sound, 4);
		final Vector events = new Vector();
		rolling.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.addElement(event);
			}
		});
		waitFor("the rolling sound to start again at its end", new Condition() {
			public boolean holds() {
				// A STARTED event after the first END_OF_MEDIA shows the loop restarting itself.
				return events.lastIndexOf(PlayerListener.STARTED) > events.indexOf(PlayerListener.END_OF_MEDIA)
						&& events.contains(PlayerListener.END_OF_MEDIA);
			}
		});

		key(-7);
		assertEquals("a pause closes it", Player.CLOSED, rolling.getState());
		sound.flags[0] = 0;
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		touch(160, 120);
		Thread.sleep(300);
		assertEquals("sound off: loaded, not started", Player.REALIZED, SoundPlayer.getPlayer(sound).getState());

		// Turning sound back on lets the fall sound start when the cart reaches the blocked cell.
		sound.flags[0] = 1;
		assertEquals("audio/amr", startedPlayer(sound, 5).getContentType());
	}

	@Test
	public void theTasksStartNoSoundWhileItIsOffAndOnlyTheEndOfTheLoopingSoundPlayingRestartsIt() throws Exception {
		SoundPlayer sound = new SoundPlayer(canvas);
		sound.play("/res/sound/trollyFall.amr", 5);
		sound.flags[0] = 0;
		new AmrPlayTask(sound).run();
		assertEquals(Player.REALIZED, SoundPlayer.getPlayer(sound).getState());

		sound.flags[0] = 1;
		Player ended = SoundPlayer.getPlayer(sound);
		// The ended player is removed, so any restart would show as a new player; each of the
		// three events must leave none.
		SoundPlayer.setPlayer(sound, null);
		SoundPlayer.setActiveType(sound, 5);
		sound.listener.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
		set(sound, "looping", Boolean.TRUE);
		sound.listener.playerUpdate(ended, PlayerListener.STOPPED, null);
		SoundPlayer.setActiveType(sound, 4);
		sound.listener.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
		Thread.sleep(300);
		assertNull("a sound that ended without looping, was stopped, or is not the one playing", SoundPlayer.getPlayer(sound));
	}
}
