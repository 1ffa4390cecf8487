/*
 * Starts a new game from the menu and checks that the board waits behind its splash with all art
 * loaded and a level laid from start to goal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest extends GameHarness {

	@Test
	public void newGameLoadsTheArtAndBuildsALevelFromStartToGoal() throws Exception {
		newGame();
		assertTrue(is("showingSplash"));
		assertTrue(is("trolleyAnimating"));
		for (String name : new String[] { "pieceImages", "workerFrames", "yesImages", "noImages" })
			for (Image image : (Image[]) get(canvas, name))
				assertNotNull(name, image);
		for (String name : new String[] { "cellImage", "railImage", "cartImage", "playAgainImage", "youWonImage", "youLoseImage", "touchImage", "touchToStartImage" })
			assertNotNull(name, get(canvas, name));
		assertEquals(20, getInt("stripeHeight"));

		int length = getInt("pathCounter");
		int[] cells = (int[]) get(canvas, "flatCells");
		// flatCells numbers the track at row * 7 + col: the start cell in row 0 is step 1 and the
		// goal in row 3 is step length + 1.
		assertEquals(1, cells[getInt("currentCol")]);
		assertEquals(length + 1, cells[3 * 7 + getInt("goalCol")]);
		for (byte[] row : grid())
			for (byte piece : row)
				assertTrue(piece >= 0 && piece <= 5);
	}
}
