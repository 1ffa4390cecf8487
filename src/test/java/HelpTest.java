/*
 * Opens Help from the menu with two downward moves and fire, checks its panel text and painted
 * font pixels, and leaves with key -7; a second test checks line wrapping on its own black image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest extends GameHarness {
	static final int FONT = 0xfafafa;

	/**
	 * True once any pixel in rows top to bottom - 1, across the full 320-pixel width, has the font
	 * colour.
	 */
	static boolean textIn(Image image, int top, int bottom) {
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < 320; x++)
				if (pixel(image, x, y) == FONT)
					return true;
		return false;
	}

	@Test
	public void helpShowsTheInstructionsInTheBitmapFont() throws Exception {
		waitForState(8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(10, state());
		assertTrue(((Button) get(canvas, "helpPanel")).label.indexOf("INSTRUCTION") > 0);
		assertTrue(textIn(painted(), 60, 210));
		key(-7);
		assertEquals(8, state());
	}

	@Test
	public void aWordTooLongForItsLineBreaksOntoTheNext() throws Exception {
		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 100);
		// 'M' is 12 wide: two fit in 30
		call("drawWrappedText", "MMMMM", g, 0, 0, 0, 30, 0);
		// Lines fall 21 pixels apart: MM, MM, then M, with no fourth line.
		assertEquals(FONT, pixel(image, 20, 5));
		assertEquals(0, pixel(image, 27, 5));
		assertEquals(FONT, pixel(image, 20, 26));
		assertEquals(FONT, pixel(image, 6, 47));
		assertEquals(0, pixel(image, 20, 47));
		assertEquals(0, pixel(image, 6, 68));
	}
}
