/*
 * Drives the main menu by keys and touches, and tests Button on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest extends GameHarness {

	@Test
	public void keysMoveTheHighlightAndFireTheLeftSoftKeyOrATouchOpensTheItem() throws Exception {
		waitForState(8);
		key(Canvas.KEY_NUM8);
		assertEquals(1, getInt("menuSelection"));
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM2);
		// Four items: up from 0 wraps to 3, and the two downs that follow pass through 0 to reach
		// Options at 1.
		assertEquals("up from the first item wraps to the last", 3, getInt("menuSelection"));
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals("fire on Options", 9, state());
		key(-7);
		assertEquals(8, state());
		// Key -6 opens the highlighted item as fire does, and key -7 goes back to the menu.
		key(-6);
		waitForState(9);
		key(-7);
		touch(200, 148);
		assertEquals("a touch on Help", 10, state());
	}

	@Test
	public void buttonTakesATouchThatStartsAndEndsInsideIt() throws Exception {
		// A release returns true only after a press inside and when it lands inside too; x 118
		// lies past the far edge.
		Button button = new Button(20, 20, "/res/new1.png", "/res/new0.png");
		assertFalse(button.press(10, 30));
		assertFalse(button.release(10, 30));
		assertTrue(button.press(60, 30));
		assertEquals(1, button.state);
		assertFalse("released outside", button.release(200, 30));
		assertEquals(0, button.state);
		assertTrue(button.press(60, 30));
		assertTrue(button.release(110, 40));
		assertFalse("its far edge is outside", button.press(118, 30));
	}
}
