/*
 * Checks the board rules by calling the canvas's private methods directly on a level not yet
 * started. SIDES, ROW_STEP and COL_STEP let a test walk a track: a cart leaving a cell by side s
 * enters the next cell by side (s + 2) % 4. Each test lays the grid or cart fields it needs before
 * the call it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the board, on a level that waits behind its touch-to-start overlay. */
public class BoardRulesTest extends GameHarness {
	/** The two sides each piece joins: 0 top, 1 right, 2 bottom, 3 left. */
	static final int[][] SIDES = { { 0, 2 }, { 1, 3 }, { 3, 2 }, { 0, 3 }, { 0, 1 }, { 1, 2 } };
	static final int[] ROW_STEP = { -1, 0, 1, 0 };
	static final int[] COL_STEP = { 0, 1, 0, -1 };

	@BeforeClass
	public static void level() throws Exception {
		newGame();
	}

	/**
	 * Gives the side the cart leaves by after entering at side: piece 2 joins 3 and 2, so from the
	 * left it leaves by the bottom. Fails the test when the piece has no end at that side.
	 */
	static int otherEnd(int piece, int side) {
		assertTrue("piece " + piece + " has an end at side " + side, SIDES[piece][0] == side || SIDES[piece][1] == side);
		return SIDES[piece][0] == side ? SIDES[piece][1] : SIDES[piece][0];
	}

	@Test
	public void levelsRunFromTheTopRowToTheBottomRowAndSolvePathLaysTheirTrack() throws Exception {
		int last = getInt("pathCounter");
		for (int level = 0; level < 20; level++) {
			call("startLevel");
			int length = getInt("pathCounter");
			assertTrue(length >= 14 && length <= 24);
			assertNotEquals("not the last length", last, length);
			last = length;
			int col = getInt("currentCol");
			byte start = grid()[0][col];
			// flatCells holds each track cell's step number, counting up from 1, at row * 7 + col;
			// those numbers fill the grid before solvePath lays the track over them.
			int[] cells = (int[]) get(canvas, "flatCells");
			for (int row = 0; row < 4; row++)
				for (int c = 0; c < 7; c++)
					grid()[row][c] = (byte) cells[row * 7 + c];
			call("solvePath", 0, col, 0, 1);
			assertEquals("shuffleBoard keeps the start cell", start, grid()[0][col]);

			int row = 0;
			int side = 0;
			// Walks length + 1 cells in from the top of the start cell, each carrying its step
			// number, and must leave row 3 by the bottom in the goal column.
			for (int step = 1; step <= length + 1; step++) {
				assertEquals(step, cells[row * 7 + col]);
				int out = otherEnd(grid()[row][col], side);
				row += ROW_STEP[out];
				col += COL_STEP[out];
				side = (out + 2) % 4;
			}
			assertEquals("the track leaves the goal through its bottom", 4, row);
			assertEquals(getInt("goalCol"), col);
		}
	}

	/**
	 * Fills the grid with (row + col) % 6, swaps, then reads back the row or column both cells
	 * share: row 1 is 1 2 3 4 5 0 1, and moving column 1 to column 4 gives 1 3 4 5 2 0 1.
	 */
	static void laySwapAndCheck(int fromRow, int fromCol, int toRow, int toCol, int[] line) throws Exception {
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 7; col++)
				grid()[row][col] = (byte) ((row + col) % 6);
		call("swapCells", fromRow, fromCol, toRow, toCol);
		int[] got = new int[line.length];
		for (int i = 0; i < line.length; i++)
			got[i] = fromRow == toRow ? grid()[fromRow][i] : grid()[i][fromCol];
		assertArrayEquals(line, got);
	}

	@Test
	public void swapCellsSlidesThePieceToTheSecondCellAndShiftsTheOnesBetween() throws Exception {
		laySwapAndCheck(1, 1, 1, 4, new int[] { 1, 3, 4, 5, 2, 0, 1 });
		laySwapAndCheck(2, 5, 2, 2, new int[] { 2, 3, 1, 4, 5, 0, 2 });
		laySwapAndCheck(0, 3, 3, 3, new int[] { 4, 5, 0, 3 });
		laySwapAndCheck(3, 6, 1, 6, new int[] { 0, 3, 1, 2 });
	}

	/**
	 * Sets the selected cell and a pending pointer directly, without touch coordinates, then waits
	 * until the game thread zeroes the pointer.
	 */
	static void pick(int row, int col) throws Exception {
		set(canvas, "selectedRow", Integer.valueOf(row));
		set(canvas, "selectedCol", Integer.valueOf(col));
		set(canvas, "pendingPointer", Byte.valueOf((byte) 5));
		waitForThePick();
	}

	static void assertNoSwap() throws Exception {
		assertFalse(is("dragging") || is("swappingRow") || is("swappingCol"));
		assertEquals(-1, getInt("dragFromRow"));
		assertEquals(-1, getInt("dragToRow"));
	}

	@Test
	public void handleSwapRefusesALineThroughTheCartAndCancelsADiagonalPick() throws Exception {
		set(canvas, "pieceRow", Integer.valueOf(1));
		set(canvas, "pieceCol", Integer.valueOf(3));
		pick(1, 3);
		assertFalse("the cart's own cell can't be picked", is("dragging"));
		// With the cart at row 1, column 3, a row pair across column 3, a column pair across row 1
		// and a diagonal pair each end with no swap.
		pick(1, 0);
		pick(1, 5);
		assertNoSwap();
		pick(0, 3);
		pick(2, 3);
		assertNoSwap();
		pick(0, 0);
		pick(2, 2);
		assertNoSwap();

		pick(2, 6);
		pick(2, 4);
		assertTrue(is("swappingCol"));
		assertEquals(4, getInt("dragToCol"));
		byte[] slide = ((byte[][]) get(canvas, "offsetXGrid"))[2];
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 1, 0 }, slide);
		set(canvas, "swappingCol", Boolean.FALSE);
	}

	@Test
	public void theCartEntersAPieceOnlyAtAnEndAndLeavesByTheOther() throws Exception {
		for (int piece = 0; piece < 6; piece++)
			for (int side = 0; side < 4; side++) {
				grid()[2][2] = (byte) piece;
				set(canvas, "trolleyFell", Boolean.FALSE);
				call("moveTrolleyTo", 2, 2, side);
				boolean fits = SIDES[piece][0] == side || SIDES[piece][1] == side;
				assertEquals(piece + " from side " + side, !fits, is("trolleyFell"));
				if (!fits)
					continue;
				assertEquals(piece, getInt("pieceType"));

				int out = otherEnd(piece, side);
				int row = 2 + ROW_STEP[out];
				int col = 2 + COL_STEP[out];
				// Piece 0 joins top and bottom and piece 1 right and left, so out % 2 lays a
				// straight piece ahead: piece 4 entered at the top leaves right, into (2, 3).
				grid()[row][col] = (byte) (out % 2);
				set(canvas, "moveCounter", Integer.valueOf(46));
				call("animateTrolley", 2, 2, piece, getInt("pieceDir"));
				assertFalse(is("trolleyFell"));
				assertEquals(piece + " from side " + side, row * 7 + col, getInt("pieceRow") * 7 + getInt("pieceCol"));
			}
	}

	static void runOffTheBottomRow(int col) throws Exception {
		set(canvas, "trolleyFell", Boolean.FALSE);
		set(canvas, "reverseDirection", Boolean.FALSE);
		set(canvas, "moveCounter", Integer.valueOf(43));
		// The cart leaves a vertical piece in the bottom row; trolleyFell is set either way, and
		// only reverseDirection marks the goal column.
		call("animateTrolley", 3, col, 0, 1);
		assertTrue(is("trolleyFell"));
	}

	@Test
	public void leavingTheBottomRowThroughTheGoalWinsAndElsewhereFalls() throws Exception {
		set(canvas, "goalCol", Integer.valueOf(2));
		runOffTheBottomRow(2);
		assertTrue(is("reverseDirection"));
		runOffTheBottomRow(4);
		assertFalse(is("reverseDirection"));
	}
}
