/*
 * Releases the cart on a straight track, slides a piece along the bottom row with two cell
 * touches, and waits for the cart to settle on the start cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PlayTest extends GameHarness {

	@Test
	public void theCartDropsInAndTwoTouchesSlideAPieceAlongItsRow() throws Exception {
		newGame();
		straightTrack();
		int track = getInt("currentCol");
		// Pieces 0, 1, 2 go in from the edge away from the track, columns 6 5 4 or 0 1 2, so the
		// slide never reaches the track column.
		int from = track < 3 ? 6 : 0;
		int step = track < 3 ? -1 : 1;
		byte[] row = grid()[3];
		for (int i = 0; i < 3; i++)
			row[from + i * step] = (byte) i;

		touch(160, 120);
		assertFalse("the first touch clears the overlay", is("showingSplash"));
		touchCell(3, from);
		touchCell(3, from + 2 * step);
		waitFor("the slide", new Condition() {
			public boolean holds() throws Exception {
				return !is("swappingCol");
			}
		});
		assertEquals("the piece slides to the second cell", 0, row[from + 2 * step]);
		assertEquals("the ones between shift over", 1, row[from]);
		assertEquals(2, row[from + step]);

		waitFor("the cart on the start cell", new Condition() {
			public boolean holds() throws Exception {
				return !is("trolleyAnimating");
			}
		});
		assertEquals(0, getInt("pieceRow"));
		assertEquals(track, getInt("pieceCol"));
	}
}
