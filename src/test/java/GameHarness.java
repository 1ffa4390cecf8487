import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GoldMinerMidlet once a JVM in MicroEmulator's headless host and drives
 * the GameCanvas it puts on its Display the way the host does.
 */
public abstract class GameHarness {
	static GoldMinerMidlet midlet;
	static GameCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// All test classes in a JVM share one MIDlet, so the host is started only once.
		if (midlet != null)
			return;
		// A 320 x 240 screen, which every touch coordinate in the tests assumes.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "GoldMinerMidlet" });
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof GoldMinerMidlet;
			}
		});
		midlet = (GoldMinerMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "gameCanvas");
	}

	static Field field(Object target, String name) throws Exception {
		// Looks only at fields declared by the target's own class; inherited fields aren't found.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(canvas, name)).intValue();
	}

	static boolean is(String name) throws Exception {
		return ((Boolean) get(canvas, name)).booleanValue();
	}

	static byte[][] grid() throws Exception {
		return (byte[][]) get(canvas, "grid");
	}

	/** Calls a private method of the canvas by name and number of arguments. */
	static Object call(String name, Object... args) throws Exception {
		// The first method with a matching name and argument count is called, so same-count
		// overloads aren't told apart. Primitive arguments arrive boxed and invoke unboxes them.
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int state() throws Exception {
		return getInt("state");
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 10 ms for up to 60 seconds, then fails, naming what it waited for.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits for the state, then for the frame that set it to end. */
	static void waitForState(final int wanted) throws Exception {
		waitFor("state " + wanted, new Condition() {
			public boolean holds() throws Exception {
				return state() == wanted;
			}
		});
		// stateTimer changes each frame; waiting for a change lets the frame that entered the
		// state finish before the test acts.
		final int frame = getInt("stateTimer");
		waitFor("the next frame", new Condition() {
			public boolean holds() throws Exception {
				return getInt("stateTimer") != frame;
			}
		});
	}

	/** A key press; the game thread takes it on its next frame. */
	static void key(int keyCode) throws Exception {
		// The press only sits in pendingKey until the game thread takes it and sets pendingKey
		// back to 0.
		canvas.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be taken", new Condition() {
			public boolean holds() throws Exception {
				return getInt("pendingKey") == 0;
			}
		});
	}

	static void touch(int x, int y) {
		// Press and release at the same point, since a Button takes a touch only when both fall
		// inside it.
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** A touch on a board cell; the game thread takes the pick on its next frame. */
	static void touchCell(int row, int col) throws Exception {
		// Cells are 42 pixels apart from (13, 36), and 10 more lands inside one: cell (3, 2) is
		// touched at (107, 172).
		touch(13 + col * 42 + 10, 36 + row * 42 + 10);
		waitForThePick();
	}

	static void waitForThePick() throws Exception {
		waitFor("the pick to be taken", new Condition() {
			public boolean holds() throws Exception {
				return getInt("pendingPointer") == 0;
			}
		});
	}

	/** From the main menu as the host shows it, New Game with fire: the board waits behind its overlay. */
	static void newGame() throws Exception {
		waitForState(8);
		key(Canvas.KEY_NUM5);
		waitForState(2);
	}

	/** The board laid so that the cart drops in at the start column and runs straight down to the goal. */
	static void straightTrack() throws Exception {
		// Piece 0 joins top and bottom, so a column of it runs straight down.
		int col = getInt("currentCol");
		set(canvas, "goalCol", Integer.valueOf(col));
		for (int row = 0; row < 4; row++)
			grid()[row][col] = 0;
	}

	/** What the canvas paints in its current state, as an image. */
	static Image painted() {
		Image image = Image.createImage(320, 240);
		canvas.paint(image.getGraphics());
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
