import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest extends GameHarness {
	static final String ROLLING = "/res/sound/trollyMove.wav";

	@Test
	public void theRollingSoundLoopsWhileTheCartMovesAndClosesOnPause() throws Exception {
		newGame();
		straightTrack();
		final SoundPlayer sound = (SoundPlayer) get(canvas, "soundPlayer");
		touch(160, 120);
		waitFor("the rolling sound", new Condition() {
			public boolean holds() {
				return SoundPlayer.isLooping(sound) && SoundPlayer.getActiveType(sound) == 4;
			}
		});
		assertEquals(ROLLING, SoundPlayer.getPath(sound));
		assertNotNull(SoundPlayer.getPlayer(sound));
		key(-7);
		assertNull(SoundPlayer.getPlayer(sound));
	}

	@Test
	public void soundOffKeepsThePlayTasksFromTakingThePlayer() throws Exception {
		SoundPlayer sound = new SoundPlayer(canvas);
		sound.play(ROLLING, 4);
		sound.flags[0] = 0;
		new WavPlayTask(sound).run();
		new AmrPlayTask(sound).run();
		assertEquals(-1, SoundPlayer.getActiveType(sound));
		sound.flags[0] = 1;
		new WavPlayTask(sound).run();
		assertEquals(4, SoundPlayer.getActiveType(sound));
	}

	@Test
	public void theEndOfALoopingSoundStartsItAgain() throws Exception {
		final SoundPlayer sound = new SoundPlayer(canvas);
		sound.play(ROLLING, 4);
		Player ended = SoundPlayer.getPlayer(sound);
		set(sound, "looping", Boolean.TRUE);
		SoundPlayer.setPlayer(sound, null);
		SoundPlayer.setActiveType(sound, 5);
		sound.listener.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
		SoundPlayer.setActiveType(sound, 4);
		sound.listener.playerUpdate(ended, PlayerListener.STOPPED, null);
		Thread.sleep(300);
		assertNull("only the end of the sound that is playing restarts it", SoundPlayer.getPlayer(sound));
		sound.listener.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
		waitFor("the restart", new Condition() {
			public boolean holds() {
				return SoundPlayer.getPlayer(sound) != null;
			}
		});
		sound.close();
		sound.listener.playerUpdate(ended, PlayerListener.END_OF_MEDIA, null);
		Thread.sleep(300);
		assertNull("a sound that does not loop ends", SoundPlayer.getPlayer(sound));
	}
}
