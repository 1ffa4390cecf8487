/*
 * Loses a level on purpose and answers the play-again question both ways: yes restores the board
 * saved at the start, no goes to the menu without Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest extends GameHarness {

	static void waitForTheQuestion() throws Exception {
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
		int track = getInt("currentCol");
		// Columns 5 and 6 when the track is in columns 0 to 2, else 0 and 1, so the swap stays off
		// the track.
		int left = track < 3 ? 5 : 0;
		byte[][] board = grid();
		// A right-left piece in the track at row 1 makes the cart fall there.
		board[1][track] = 1;
		board[3][left] = 2;
		board[3][left + 1] = 3;
		// savedGrid holds the board from before the swap, so the replay must undo the swap.
		byte[][] saved = (byte[][]) get(canvas, "savedGrid");
		for (int row = 0; row < 4; row++)
			saved[row] = board[row].clone();

		touch(160, 120);
		touchCell(3, left);
		touchCell(3, left + 1);
		waitFor("the slide", new Condition() {
			public boolean holds() throws Exception {
				return grid()[3][left] == 3;
			}
		});
		waitForTheQuestion();
		assertEquals("the fall sound", 5, SoundPlayer.getActiveType((SoundPlayer) get(canvas, "soundPlayer")));
		touch(80, 180);
		assertEquals(2, state());
		assertTrue(is("showingSplash"));
		assertArrayEquals("the board as it was at the start", saved, grid());

		touch(160, 120);
		waitForTheQuestion();
		touch(210, 180);
		assertEquals(8, state());
		assertFalse("no Continue", is("showingMenu"));
	}
}
