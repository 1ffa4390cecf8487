/*
 * Checks the launch: the logo in state 7, then the main menu with item 0 highlighted; holds only
 * if this class starts the MIDlet first in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void hostShowsTheLogoThenTheMainMenu() throws Exception {
		assertEquals(7, state());
		waitFor("the canvas on the display", new Condition() {
			public boolean holds() {
				return midlet.display.getCurrent() == canvas;
			}
		});
		assertEquals(0xe6b428, pixel(painted(), 160, 120));
		waitForState(8);
		assertTrue("about 60 frames of logo and splash", getInt("stateTimer") > 60);
		assertEquals(0, getInt("menuSelection"));
	}
}
