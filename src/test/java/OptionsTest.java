/*
 * Opens Options from the menu and toggles flags[0], sound, and flags[1], vibrate, by fire and by
 * touch, expecting both on at the start.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends GameHarness {

	@Test
	public void fireOrATouchTogglesSoundAndVibrateAndHomeGoesBack() throws Exception {
		waitForState(8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(9, state());
		byte[] flags = ((SoundPlayer) get(canvas, "soundPlayer")).flags;
		key(Canvas.KEY_NUM5);
		assertEquals("vibrate off", 0, flags[1]);
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		assertEquals("sound off", 0, flags[0]);
		// Touches at y 100 and y 150 toggle sound and vibrate; a touch at 285, 225 goes home.
		touch(150, 100);
		assertEquals("sound on", 1, flags[0]);
		assertEquals(0, flags[1]);
		touch(150, 150);
		assertEquals("vibrate on", 1, flags[1]);
		touch(285, 225);
		assertEquals(8, state());
	}
}
