/*
 * Runs the cart straight down a column to the goal, checks the win state with the cart at y 220,
 * and after 30 frames touches to start a new level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest extends GameHarness {

	@Test
	public void theCartLeavingThroughTheGoalWinsAndATouchBuildsANewLevel() throws Exception {
		newGame();
		straightTrack();
		int length = getInt("pathCounter");
		touch(160, 120);
		waitForState(5);
		assertEquals(220, getInt("trolleyY"));
		waitFor("the win screen to settle", new Condition() {
			public boolean holds() throws Exception {
				return getInt("stateTimer") >= 30;
			}
		});
		touch(160, 160);
		assertEquals(2, state());
		assertTrue(is("showingSplash"));
		assertNotEquals("a new level", length, getInt("pathCounter"));
	}
}
