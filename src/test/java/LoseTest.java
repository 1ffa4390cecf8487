import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest extends GameHarness {

	static void fallAndWaitForTheQuestion() throws Exception {
		touch(160, 120);
		waitForState(6);
		waitFor("play again?", new Condition() {
			public boolean holds() throws Exception {
				return getInt("stateTimer") > 30;
			}
		});
	}

	@Test
	public void theCartOffItsRailsLosesAndYesReplaysTheBoardNoGoesToTheMenu() throws Exception {
		newGame();
		straightTrack();
		grid()[1][getInt("currentCol")] = 1;
		byte[][] board = grid();
		byte[][] saved = (byte[][]) get(canvas, "savedGrid");
		for (int row = 0; row < 4; row++)
			saved[row] = board[row].clone();

		fallAndWaitForTheQuestion();
		assertEquals("the fall sound", 5, SoundPlayer.getActiveType((SoundPlayer) get(canvas, "soundPlayer")));
		touch(80, 180);
		assertEquals(2, state());
		assertTrue(is("showingSplash"));
		assertArrayEquals(saved, grid());

		fallAndWaitForTheQuestion();
		touch(210, 180);
		assertEquals(8, state());
		assertFalse("no Continue", is("showingMenu"));
	}
}
