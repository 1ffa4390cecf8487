/*
 * Opens About from the main menu with three downward moves and fire, checks the painted version
 * text and logo colour, then touches the corner button back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AboutTest extends GameHarness {

	@Test
	public void aboutShowsTheVersionAndTheLogo() throws Exception {
		waitForState(8);
		for (int i = 0; i < 3; i++)
			key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(11, state());
		Image image = painted();
		assertTrue("the version text", HelpTest.textIn(image, 75, 115));
		assertEquals("the logo", 0xc8961e, pixel(image, 160, 175));
		touch(285, 225);
		assertEquals(8, state());
	}
}
