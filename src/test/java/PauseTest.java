/*
 * Pauses a running level three ways, the home soft key, the home corner touch and hideNotify, and
 * resumes through Continue and the touch overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends GameHarness {

	@Test
	public void homeSoftKeyOrHidingPausesAndContinueReturnsToTheBoard() throws Exception {
		newGame();
		straightTrack();
		SoundPlayer sound = (SoundPlayer) get(canvas, "soundPlayer");
		touch(160, 120);

		// Pausing also closes the rolling sound, so the sound player holds no player.
		key(-7);
		assertEquals(8, state());
		assertTrue("Continue is on the menu", is("showingMenu"));
		assertNull("the rolling sound is closed", SoundPlayer.getPlayer(sound));
		key(Canvas.KEY_NUM2);
		assertEquals(0, getInt("menuSelection"));
		key(Canvas.KEY_NUM5);
		assertEquals(2, state());
		assertTrue("the board waits behind the touch overlay", is("showingMenu"));
		touch(160, 120);
		assertFalse(is("showingMenu"));

		touch(300, 5);
		assertEquals("home", 8, state());
		touch(200, 88);
		assertEquals("Continue", 2, state());
		touch(160, 120);

		canvas.hideNotify();
		assertTrue(is("showingMenu"));
		// The cart's height is read before and after 300 ms; while hidden the game must not move
		// it.
		int y = getInt("trolleyY");
		Thread.sleep(300);
		assertEquals("the cart waits", y, getInt("trolleyY"));
	}
}
