import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PlayTest extends GameHarness {

	@Test
	public void theCartDropsInAndTwoTouchesSlideAPieceAlongItsRow() throws Exception {
		newGame();
		straightTrack();
		int track = getInt("currentCol");
		int from = track < 3 ? 6 : 0;
		int to = track < 3 ? 4 : 2;
		int step = from < to ? 1 : -1;
		byte[] row = grid()[3];
		for (int col = from; col != to + step; col += step)
			row[col] = (byte) (col % 6);
		byte[] expected = row.clone();
		for (int col = from; col != to; col += step)
			expected[col] = row[col + step];
		expected[to] = row[from];

		touch(160, 120);
		assertFalse("the first touch clears the overlay", is("showingSplash"));
		touchCell(3, from);
		touchCell(3, to);
		waitFor("the slide", new Condition() {
			public boolean holds() throws Exception {
				return !is("swappingCol");
			}
		});
		assertArrayEquals(expected, grid()[3]);

		waitFor("the cart on the start cell", new Condition() {
			public boolean holds() throws Exception {
				return !is("trolleyAnimating");
			}
		});
		assertEquals(0, getInt("pieceRow"));
		assertEquals(track, getInt("pieceCol"));
	}
}
