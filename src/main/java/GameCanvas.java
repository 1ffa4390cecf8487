/*
 * Runs a rail puzzle on a J2ME Canvas. A 4×7 board is built from a random walk, turned into six
 * track-piece codes and scrambled; the player slides pieces along a row or column so a cart
 * dropped in above the start column can ride down to the exit. One thread runs run() about every
 * 50 ms. The key and touch callbacks mostly record input in pendingKey, pendingPointer and the
 * selection fields, and run() acts on them, advances the trolley and swap animations, and
 * repaints. The byte state picks what paint draws and how input is read: 7 intro, 8 menu, 9
 * options, 10 help, 11 about, 0 and 1 loading, 2 playing, 5 won, 6 lost.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Its flags array is read here as two switches: flags[0] for sound and flags[1] for vibration,
	 * each toggled between 0 and 1 by the options screen.
	 */
	private SoundPlayer soundPlayer;
	/**
	 * run() keeps looping only while this field still refers to the thread running it.
	 */
	private Thread gameThread;
	/**
	 * Start time of the current frame; run() subtracts it from the end time to find how long to
	 * sleep.
	 */
	private static long lastFrameTime;
	private static long frameDuration;
	private GoldMinerMidlet midlet;
	private static Graphics graphics;
	/**
	 * Written by keyPressed on the event thread and reset to 0 by run() once handled, so a second
	 * key pressed within the same frame replaces the first.
	 */
	private byte pendingKey = 0x0;
	/**
	 * Set to 5 by pointerPressed when a board cell is tapped; run() passes it to handleSwap, which
	 * clears it.
	 */
	private byte pendingPointer = 0x0;
	/**
	 * Real display size, used to clear the screen and to lay out the help and about screens.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Fixed logical size of 320×240 that all game drawing and hit tests are computed against.
	 */
	private static int gameWidth;
	private static int gameHeight;
	/**
	 * Current screen: 0 loading assets, 1 loading level, 2 playing, 5 won, 6 lost, 7 intro logo, 8
	 * menu, 9 options, 10 help, 11 about.
	 */
	private static byte state;
	/**
	 * Pixel position of the top-left corner of the board's first cell.
	 */
	private static int boardX;
	private static int boardY;
	/**
	 * Highlighted entry for keypad use; its meaning depends on the state, and in the pause menu
	 * index 0 is Continue, which shifts every other item down by one.
	 */
	private int menuSelection;
	/**
	 * Menu entry to highlight again when a sub-screen or the game returns to the menu.
	 */
	private int lastSelection;

	/**
	 * Counts frames in the current state; run() adds one per frame, and on the end screens adds a
	 * second one before clamping at 30 or 31.
	 */
	private static int stateTimer;

	/**
	 * Start cell of the generated path; after the drop updateTrolley overwrites these from the
	 * trolley's pixel position.
	 */
	private int startRow;

	private int startCol;

	/**
	 * Side length of a board cell in pixels, set to 42 at each level start.
	 */
	private int cellWidth;
	private int cellHeight;

	/**
	 * Set when the trolley runs off the track or off the board; updateTrolley then uses
	 * reverseDirection to decide between winning and losing.
	 */
	private boolean trolleyFell;
	/**
	 * Cell the trolley is riding through; handleSwap refuses any move that includes this cell.
	 */
	private int pieceRow;
	private int pieceCol;
	/**
	 * Piece code the trolley is riding on and pieceDir the sense it travels it in (0 or 1); -1
	 * before the drop finishes.
	 */
	private int pieceType;
	private int pieceDir;

	/**
	 * Number of path cells numbered before the goal during generation; the goal itself gets
	 * pathCounter + 1.
	 */
	private int pathCounter = 0x0;

	// Menu items
	private Button continueButton;
	private Button newButton;
	private Button optionButton;
	private Button helpButton;
	private Button aboutButton;
	private Button exitButton;
	private Button soundOnButton;
	private Button soundOffButton;
	private Button vibrateOnButton;
	private Button vibrateOffButton;
	private Button helpPanel;

	/**
	 * Drop animation counter, raised by 3 per frame while the cart falls onto the board.
	 */
	private byte fallCounter = 0x0;
	/**
	 * Frame index into the worker strip on the lose screen, counted up to 4.
	 */
	private byte workerFrame = 0x0;
	/**
	 * Which worker strip to draw, set by animateTrolley from the way the cart was heading: 0 down,
	 * 1 left, 2 right, 3 up.
	 */
	private byte workerDir = 0x0;
	/**
	 * When true, entering state 1 builds a fresh level; a play-again from the lose screen clears
	 * it so the same board is reused.
	 */
	private boolean firstRun = true;
	/**
	 * Pause flag: during play it shows the touch overlay and freezes animation, and in the menu it
	 * adds the Continue item.
	 */
	private boolean showingMenu = false;
	private boolean trolleyReset = false;
	/**
	 * Start-of-level overlay; the first tap clears it and lets the cart start dropping.
	 */
	private boolean showingSplash = false;
	Image touchToStartImage;

	// Font
	private byte[] fontMetrics;
	/**
	 * Row 0 holds the pixel advance of each glyph, indexed by character code minus '!';
	 * drawWrappedText uses it both to measure lines and to step between glyphs.
	 */
	private static byte[][] charWidths = { { 3, 7, 8, 8, 16, 12, 3, 5, 5, 6, 9, 3, 5, 3, 5, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 3, 3, 9, 9, 9, 9, 16, 12, 11, 11, 11, 11, 10, 11, 11, 3, 9, 11, 9, 12, 11, 11, 10, 11, 12, 11, 11, 11, 12, 16, 10, 11, 10, 5, 5, 5, 9, 10, 4, 9, 9, 8, 9, 8, 7, 9, 9, 3, 5, 8, 3, 13, 9, 9, 9, 9, 6, 8, 6, 9, 8, 14, 8, 10,
			8, 7, 3, 7, 9, 0, 0 } };

	// Angle Lookup Tables

	private static short[] sinTable = { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968,
			15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384 };

	private static Image splashImage;

	private static Image aboutLogo, aboutLogo2;

	/**
	 * Track piece images indexed by piece code 0 to 5; state 0 loads them in the background the
	 * first time, and state 1 is entered directly afterwards.
	 */
	private static Image pieceImages[];
	private static Image railImage;
	private static Image bgTileImage;
	private static Image topBorderImage;
	private static Image bottomBorderImage;
	private static Image leftHudImage;
	private static Image rightHudImage;
	private static Image gateStandImage;
	private static Image gateImage;
	private static Image cellImage;
	private static Image cartImage;
	private static Image homeIcon;
	private static Image homeIconPressed;
	/**
	 * Worker animation strips indexed by workerDir, each holding its frames side by side.
	 */
	private static Image workerFrames[];
	private static Image playAgainImage;
	private static Image youWonImage;
	private static Image youLoseImage;
	private static Image yesImages[];
	private static Image noImages[];

	/**
	 * Background overlay shared by the menu, options, help and about screens.
	 */
	private static Image screenImage;

	/**
	 * Height of the background tile repeated down both side edges of the board screen.
	 */
	private static int stripeHeight;
	/**
	 * Pixel centre of the cart, drawn with HCENTER | VCENTER.
	 */
	private static int trolleyX;
	private static int trolleyY;

	private Random random;

	/**
	 * Path length of the previous level; startLevel rejects a new path of the same length so
	 * consecutive levels differ.
	 */
	private int lastPathLength;

	private boolean trolleyMoving;

	Image touchImage;

	/**
	 * Bitmap font sheet: glyphs in a grid of 16-pixel-wide columns and 19-pixel-high rows, 16
	 * glyphs per column.
	 */
	private Image[] fontImages;

	/**
	 * Fixes the logical size at 320×240, loads the intro images and font, sets up the sound player
	 * and starts the game thread in state 7.
	 */
	public GameCanvas(GoldMinerMidlet goldMinerMidlet) {

		super();

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		// Glyph cell width and height in the font sheet; drawWrappedText also uses the height plus
		// 2 as its line spacing.
		fontMetrics = new byte[] { 16, 19 };

		setFullScreenMode(true);

		try {

			midlet = goldMinerMidlet;
			gameWidth = 320;
			gameHeight = 240;

			screenWidth = getWidth();
			screenHeight = getHeight();

			random = new Random();
			// -1 cannot equal a real path length, so the first generated level is never rejected
			// for repeating it.
			lastPathLength = -1;

			// Image intializing
			splashImage = Image.createImage("/res/splash.png");
			aboutLogo = Image.createImage("/res/aboutLogo2.png");

			soundPlayer = new SoundPlayer(this);

			// Both clips are played once with the same second arguments that updateTrolley uses
			// later for the move and fall sounds.
			soundPlayer.play("/res/sound/trollyMove.wav", 4);
			soundPlayer.play("/res/sound/trollyFall.amr", 5);

			fontImages = new Image[1];
			fontImages[0] = Image.createImage("/res/font0.png");

			// Intro logo state; run() moves to the menu once stateTimer passes 60 frames, about
			// three seconds at the 50 ms frame pace.
			state = 7;
			trolleyMoving = false;
			gameThread = new Thread(this);
			// The thread is started last, after every field that run() and paint read has been
			// set.
			gameThread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Draws str with the bitmap font, breaking it into lines no wider than length pixels and
	 * starting each new line fontMetrics[1] + 2 pixels lower. alignment 0 is left, 1 centres
	 * within length, and any other value right-aligns to x. Each glyph is drawn by clipping to its
	 * cell and shifting the whole font sheet, and the caller's clip is restored afterwards. Lines
	 * above the clip are measured but not drawn, and drawing stops once a line starts below the
	 * clip, which is how the help screen scrolls.
	 */
	private void drawWrappedText(String str, Graphics g, int x, int y, int anchor, int length, int alignment) {

		// Split text into characters to read one character per iteration
		char word[] = str.toCharArray();

		// Index just past the last character that fits on the current line; the drawing loop stops
		// before it.
		int lastWordIndex = 0;
		int tmpX, offsetChar;
		// The original clipping rect, restored after each character
		int originalClipX = g.getClipX();
		// Saved so each glyph's narrower clip can be undone; clipRect only intersects with the
		// current clip.
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();
		// Set when a single word is too wide for one line and has to be broken
		boolean backSpace = false;
		// Index of the first character of the current line.
		int i = 0;
		while (i < word.length) {
			// width holds the committed words of the line and wordWidth the word being measured,
			// including its leading space. A word is committed only when a space, newline or the
			// end of the text follows it, so the word that overflows is left for the next line.
			int width = 0, wordWidth = 0, curIdx = i;

			// Measures the width of the line up to the last word that fits
			while ((width + wordWidth) <= length) {
				// End of text or a newline closes the line with the word measured so far.
				if (curIdx == word.length || word[curIdx] == '\n') {
					width += wordWidth;
					lastWordIndex = curIdx;
					break;
				}
				// A space commits the previous word; its 5 pixels start the next word, so a
				// trailing space is never counted.
				if (word[curIdx] == ' ' || word[curIdx] == '\u00a0') {
					width += wordWidth;
					lastWordIndex = curIdx;
					wordWidth = 5;
					curIdx++;
				} else if ((word[curIdx] <= ' ') || (word[curIdx] > '\u007f')) {
					// Characters out of the font's range count as a narrow blank
					width += wordWidth;
					// Characters outside the printable ASCII glyphs measure as 3 pixels and act as
					// word breaks.
					lastWordIndex = curIdx;
					wordWidth = 3;
					curIdx++;
				} else {
					// '!' (0x21) is the first glyph in the sheet, so 'A' (0x41) has index 32.
					wordWidth += charWidths[0][word[curIdx] - '!'];
					// A single word wider than the line is cut at the character that overflows.
					// With length 100 and a 120-pixel word, width is still 0 when the word passes
					// 100, so the line ends there.
					if (width == 0 && wordWidth > length) {
						// Only one word on the line and it does not fit; break it
						width += wordWidth;
						// Pointing at the overflowing character keeps it out of this line;
						// backSpace below makes the next line start with it.
						lastWordIndex = curIdx;
						backSpace = true;
						break;
					}
					curIdx++;
				}
			}

			// The text is aligned according to the passed alignment here
			tmpX = x;
			// Centring example: length 320 and width 200 give tmpX = x + 60.
			if (alignment == 1) {// center
				tmpX += ((length - width) >> 1);
			} else if (alignment != 0) {
				// right
				tmpX -= width;
			}

			// Lines entirely above the clip are skipped but y still advances, so scrolled text
			// keeps its place.
			if (y >= (originalClipY - fontMetrics[1]))
				for (int idx = i; idx < lastWordIndex; idx++) {

					// Index into charWidths and the sheet grid; only used for characters above
					// space.
					offsetChar = (word[idx] - '!');

					// Spaces, non-breaking spaces and control characters take the else branch and
					// only advance 5 pixels.
					if (word[idx] > 0x20 && word[idx] != '\u00a0') {

						if (word[idx] <= 0x007f) {
							// Normal characters
							g.clipRect(tmpX, y, charWidths[0][offsetChar] + 1, fontMetrics[1]);
							// offsetChar >> 4 is the sheet column and offsetChar & 15 the row. For
							// 'A' (32) that is column 2, row 0, so the sheet is drawn 32 pixels to
							// the left and the clip shows just that glyph.
							g.drawImage(fontImages[0], tmpX - ((offsetChar >> 4) * fontMetrics[0]), y - ((offsetChar & 15) * fontMetrics[1]), Graphics.LEFT | Graphics.TOP);
							tmpX += charWidths[0][offsetChar];
						} else {
							// Curly single quotes are drawn with the ASCII apostrophe glyph; any
							// other non-ASCII character leaves a 3-pixel gap.
							if (word[idx] == '\u2019' || word[idx] == '\u2018' || word[idx] == '\u201b') {
								// Typographic quotes are drawn as the ASCII apostrophe
								word[idx] = '\'';

								// The character array is a copy of str, so replacing the quote
								// changes only what is drawn here.
								offsetChar = (word[idx] - '!');
								g.clipRect(tmpX, y, charWidths[0][offsetChar] + 1, fontMetrics[1]);
								g.drawImage(fontImages[0], tmpX - ((offsetChar >> 4) * fontMetrics[0]), y - ((offsetChar & 15) * fontMetrics[1]), Graphics.LEFT | Graphics.TOP);
								tmpX += charWidths[0][offsetChar];
							} else {
								// Matches the 3 pixels used for such characters while measuring.
								tmpX += 3;

							}
						}

					} else {
						// 5 pixels, matching the width measured for a space.
						tmpX += 5;
					}
					// Restores the full clip before the next glyph narrows it again.
					g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
				}

			// Also restores the clip when the line was skipped or held no glyphs.
			g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);

			// Line pitch is the glyph height plus 2 pixels, 21 pixels with the 19-pixel font.
			y += fontMetrics[1] + 2;
			// With backSpace the index steps back one, so after i++ below the next line starts on
			// the character that did not fit; otherwise i++ skips the space or newline that ended
			// the line.
			i = lastWordIndex - (backSpace ? 1 : 0);
			backSpace = false;

			// Stop once the next line would be below the clipping area
			if (y > originalClipY + originalClipHeight) {
				// Text past the bottom of the clip is neither measured nor drawn.
				return;
			}
			// Moves past the break character or, after a forced break, onto the carried-over
			// character.
			i++;

		}

	}

	// Order in which the path visits the cells, used to build the track
	private int[] flatCells;
	/**
	 * Walker position during path generation; afterwards it stays the start cell, which drawBoard
	 * uses to place the entry rails and gate.
	 */
	private int currentRow;
	private int currentCol;
	/**
	 * Keypad cursor cell on the board, moved by keys 2, 4, 6 and 8 and outlined in green.
	 */
	static private int cursorRow;
	static private int cursorCol;
	/**
	 * Piece code carried from the source cell while a swap animates.
	 */
	static private byte swapPiece;
	/**
	 * Exit cell of the path, always in the last row; the cart must leave it downwards to win.
	 */
	private int goalRow;
	private int goalCol;

	/**
	 * True while the cart drops from above the board onto the start cell.
	 */
	private static boolean trolleyAnimating;
	/**
	 * Set when the cart leaves the goal cell downwards; when trolleyFell is then seen,
	 * updateTrolley treats it as a win.
	 */
	private static boolean reverseDirection;

	/**
	 * Holds -1 for unvisited cells while the path is built, then path step numbers, then piece
	 * codes 0 to 5. The codes link two sides: 0 top–bottom, 1 left–right, 2 left–bottom, 3
	 * top–left, 4 top–right, 5 right–bottom.
	 */
	private byte [][] grid;		// Main array grid for all computation
	/**
	 * Copy of the scrambled board so a replay after losing restores the same puzzle.
	 */
	private byte [][] savedGrid;

	/**
	 * Cell found under the last tap; handleSwap reads it.
	 */
	private int selectedRow;
	private int selectedCol;
	/**
	 * Source and target of a move, -1 when none is chosen; drawBoard outlines them in red and
	 * green.
	 */
	private static int dragFromRow;
	private static int dragFromCol;
	private static int dragToRow;
	private static int dragToCol;
	/**
	 * True after the first cell of a move is picked and before the second.
	 */
	private static boolean dragging;
	/**
	 * swappingCol is set for a move within one row and swappingRow for a move within one column;
	 * while either is set a move is animating and new taps are ignored.
	 */
	private static boolean swappingRow;
	private static boolean swappingCol;

	/**
	 * False while the cells between source and target slide by swapOffset; set once swapCells has
	 * updated the grid.
	 */
	private static boolean swapPhase;
	/**
	 * Set when the travelling piece has reached its target and the whole move is finished.
	 */
	private static boolean swapDone;
	/**
	 * Slide distance of the in-between cells, raised by 10 per frame until it passes the cell
	 * width.
	 */
	private static int swapOffset;
	/**
	 * Distance the moved piece has travelled from its source cell, in pixels.
	 */
	private static int swapProgress;
	/**
	 * Board size, 4 rows by 7 columns, reset on every level start.
	 */
	private int rowCount;
	private int colCount;
	private int endRow;
	private int endCol;
	/**
	 * Per-cell slide direction during a move: -1, 0 or 1 along that axis, read by drawBoard.
	 */
	private byte[][] offsetYGrid;
	private byte[][] offsetXGrid;
	/**
	 * Frames spent on the current piece; animateTrolley moves to the next cell after 43 frames on
	 * a straight and 46 on a curve.
	 */
	private static int moveCounter;
	/**
	 * How far the gate above the start column is slid open, from 0 up to cellWidth - 16 (26
	 * pixels).
	 */
	private static int gateOffset;
	/**
	 * Top y of the gate and its stands.
	 */
	private static int topY;

	/**
	 * Sets state and runs that state's entry work: loading images or a level, building menu
	 * buttons on first use and placing them, or creating the help panel.
	 */
	private void setState(byte byteState) {
		state = byteState;

		switch (byteState) {

		case 0:
			Thread loadThread;
			// The first time, piece images are loaded on a separate thread while state 0 shows
			// Loading...; after that loading is skipped and the level is set up at once.
			if (pieceImages == null) {
				loadThread = new Thread(new ImageLoadTask(this));
				loadThread.start();
			} else {
				setState((byte) 1);
			}
			break;
		case 1:

			fallCounter = 0;

			// When firstRun is false nothing is built here and state stays 1.
			if (firstRun) {
				startLevel();
			}
			break;
		case 8:

			// Buttons and the menu's extra images are created once, on the first menu visit.
			if (optionButton == null) {

				continueButton = new Button(0, 0, "/res/continue1.png", "/res/continue0.png");
				newButton = new Button(0, 0, "/res/new1.png", "/res/new0.png");
				optionButton = new Button(0, 0, "/res/option1.png", "/res/option0.png");
				helpButton = new Button(0, 0, "/res/help1.png", "/res/help0.png");
				aboutButton = new Button(0, 0, "/res/about1.png", "/res/about0.png");
				exitButton = new Button(gameWidth - 50, 205, "/res/exit1.png", "/res/exit0.png");
				try {
					homeIcon = Image.createImage("/res/goldminer/home0.png");
					homeIconPressed = Image.createImage("/res/goldminer/home2.png");
					screenImage = Image.createImage("/res/goldminer/screen.png");
					aboutLogo2 = Image.createImage("/res/aboutLogo1.png");

				} catch (Exception exception) {
					exception.printStackTrace();
				}

			}

			// Clears any highlight left from the last visit; keypad highlighting sets state 1
			// again.
			continueButton.state = 0;
			newButton.state = 0;
			optionButton.state = 0;
			helpButton.state = 0;
			aboutButton.state = 0;

			// The pause menu adds Continue on top, so every item moves down 30 pixels.
			if (showingMenu) {
				// X is ((320 - 98) >> 1) + 40 = 151; the items then sit at y 75, 105, 135, 165 and
				// 195.
				continueButton.setPosition(((gameWidth - 98) >> 1) + 40, 75);

				newButton.setPosition(continueButton.x, continueButton.y + 30);
				optionButton.setPosition(continueButton.x, newButton.y + 30);
				helpButton.setPosition(continueButton.x, optionButton.y + 30);
				aboutButton.setPosition(continueButton.x, helpButton.y + 30);
			} else {

				newButton.setPosition(((gameWidth - 98) >> 1) + 40, 75);
				optionButton.setPosition(newButton.x, newButton.y + 30);
				helpButton.setPosition(newButton.x, optionButton.y + 30);
				aboutButton.setPosition(newButton.x, helpButton.y + 30);
			}

			break;
		case 9:
			// Each button is centred by its own width: (320 - 132) >> 1 = 94 for sound on.
			if (soundOnButton == null) {

				soundOnButton = new Button((gameWidth - 132) >> 1, 80, "/res/soundon0.png", "/res/soundon1.png");
				soundOffButton = new Button((gameWidth - 143) >> 1, 80, "/res/soundoff0.png", "/res/soundoff1.png");

				vibrateOnButton = new Button((gameWidth - 183) >> 1, 132, "/res/vibrateon0.png", "/res/vibrateon1.png");
				vibrateOffButton = new Button((gameWidth - 193) >> 1, 132, "/res/vibrateoff0.png", "/res/vibrateoff1.png");

			}

			break;
		case 10:
			if (helpPanel == null) {
				// A Button without images serves as the scrolling help panel; labelX and labelY
				// are where its text is drawn and labelY moves when scrolling.
				helpPanel = new Button(15, 80, screenWidth - 50, 150, -1, -1);
				helpPanel.labelX = 15;
				helpPanel.labelY = 80;
				helpPanel.label = "                  INSTRUCTION\n\n" + "HELP THE 'MINECART' CARRYING GOLD TO REACH ITS DESTINATION BY SWAPPING THE JUMBLED SQUARES TO FORM A TRACK. ";
			}
			break;
		case 11:
			break;

		case 12:
			break;

		}

	}

	/**
	 * Builds a new level: a random walk from a top-row start to a bottom-row goal, rejected and
	 * rebuilt until its length suits, then turned into track pieces, scrambled and saved. The cart
	 * is placed two cells above the start column and the state becomes 2.
	 */
	private void startLevel() {
		try {

			// Set directly rather than through setState, since setState(1) would call this method
			// again.
			state = 1;

			selectedRow = 0;
			selectedCol = 0;
			workerDir = 0;
			dragFromRow = -1;
			dragFromCol = -1;
			dragToRow = -1;
			dragToCol = -1;

			fallCounter = 0;
			pathCounter = 0;

			dragging = false;
			swappingRow = false;
			swappingCol = false;

			showingSplash = true;
			showingMenu = false;

			topY = 20;
			gateOffset = 0x0;

			pieceRow = -0x1;
			pieceCol = -0x1;
			pieceType = -0x1;
			pieceDir = -0x1;

			cellWidth = 42;
			cellHeight = 42;

			rowCount = 4;
			colCount = 7;
			boardX = 13;
			boardY = 36;
			startRow = 0;
			endRow = rowCount - 1;

			// Math.abs of nextInt() % 7 gives a column from 0 to 6.
			startCol = Math.abs(random.nextInt() % colCount);
			endCol = Math.abs(random.nextInt() % colCount);
			currentRow = startRow;
			currentCol = startCol;
			goalRow = endRow;
			goalCol = endCol;
			trolleyFell = false;

			// The grids are created on the first level and reused, so rowCount and colCount must
			// stay 4 and 7.
			if (grid == null) {
				grid = new byte[rowCount][colCount];
				savedGrid = new byte[rowCount][colCount];
				offsetYGrid = new byte[rowCount][colCount];
				offsetXGrid = new byte[rowCount][colCount];
			}

			for (int row = 0; row < rowCount; row++)
				for (int col = 0; col < colCount; col++) {

					grid[row][col] = -0x1;
					offsetYGrid[row][col] = 0x0;
					offsetXGrid[row][col] = 0x0;
				}

			// Row-major copy of the board: -1 for unvisited cells, otherwise the step number at
			// which the walk reached the cell.
			if (flatCells == null) {
				flatCells = new int[rowCount * colCount];
			}

			// Random walk from the start cell to the goal cell; restarts when it runs into itself
			try {
				// Up to four candidate moves, coded 1 right, 2 up, 3 left and 4 down.
				int[] r = new int[4];
				int left = 0, top = 0, right = 0, bottom = 0;
				boolean isRight = false;
				boolean isBottom = false;
				boolean isLeft = false;
				boolean isTop = false;
				int blockInd = 0;

				// Every cell starts unvisited.
				int i = 0;
				for (i = 0; i < rowCount * colCount; i++) {
					flatCells[i] = -0x1;
				}

				// Each pass numbers the current cell and steps to a random unvisited neighbour. At
				// a dead end no candidate exists, so rInd is 0 and the walker stays; the next pass
				// then finds its own cell numbered and restarts from the start cell.
				while (true) {

					// The goal is numbered pathCounter + 1, so step numbers run without gaps from
					// 1 to the goal.
					if (currentRow == goalRow && currentCol == goalCol) { // Exit encountered;
						flatCells[goalRow * colCount + goalCol] = pathCounter + 1;
						break;
					} else {
						// Only reached after a dead end, since the walker otherwise only moves to
						// unvisited cells.
						if (flatCells[currentRow * colCount + currentCol] != -0x1) {
							// This cell was visited before: start the path again
							isTop = false;
							isLeft = false;
							isBottom = false;
							isRight = false;

							// Restarting also resets the step count, so pathCounter is the length
							// of the last attempt only.
							pathCounter = 0;

							for (i = 0; i < rowCount * colCount; i++) {
								if (i < 4) {
									r[i] = 0;
								}
								flatCells[i] = -0x1;
							}
							currentRow = startRow;
							currentCol = startCol;
							continue;
						} else {
							isTop = false;
							isLeft = false;
							isBottom = false;
							isRight = false;

							left = top = right = bottom = 0;

							// A neighbour is a candidate only if it is inside the board and still
							// -1.
							if (currentRow != 0) {
								top = flatCells[(currentRow - 1) * colCount + currentCol] == -0x1 ? 1 : 0;
								if (top == 1) {
									isTop = true;
								}
							}
							if (currentRow != rowCount - 1) {
								bottom = flatCells[(currentRow + 1) * colCount + currentCol] == -0x1 ? 1 : 0;
								if (bottom == 1) {
									isBottom = true;
								}
							}
							if (currentCol != 0) {
								left = flatCells[currentRow * colCount + currentCol - 1] == -0x1 ? 1 : 0;
								if (left == 1) {
									isLeft = true;
								}
							}
							if (currentCol != colCount - 1) {
								right = flatCells[currentRow * colCount + currentCol + 1] == -0x1 ? 1 : 0;
								if (right == 1) {
									isRight = true;
								}
							}

							// Candidates go in the fixed order right, up, left, down; a random
							// index then picks one.
							if (isRight) {
								r[blockInd] = 1;
								blockInd++;
							}
							if (isTop) {
								r[blockInd] = 2;
								blockInd++;
							}
							if (isLeft) {
								r[blockInd] = 3;
								blockInd++;
							}
							if (isBottom) {
								r[blockInd] = 4;
								blockInd++;
							}

							// A fresh Random is created for each step.
							Random rand = new Random();
							int rInd = 0;

							// blockInd is 0 only at a dead end, where r[0] was cleared to 0 and no
							// move follows.
							rInd = blockInd > 0 ? r[Math.abs(rand.nextInt() % blockInd)] : r[0];

							// Pre-increment makes the start cell step 1.
							flatCells[currentRow * colCount + currentCol] = ++pathCounter;

							switch (rInd) {

							case 1: {

								currentCol++;
								break;
							}
							case 2: {

								currentRow--;
								break;
							}
							case 3: {

								currentCol--;
								break;
							}
							case 4: {
								currentRow++;
								break;
							}

							}
						}

						// Candidates are cleared so the next pass starts from an empty list.
						blockInd = 0;
						for (i = 0; i < 4; i++) {
							r[i] = 0;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reject paths that are too short, too long or the same length as the last one
			if (pathCounter < colCount << 1 || pathCounter == lastPathLength || pathCounter > rowCount * colCount - rowCount) {
				// Only paths with 14 to 24 numbered cells (colCount << 1 and 28 - 4) that differ
				// in length from the last level are kept; any other restarts the whole method,
				// resetting pathCounter.
				startLevel();
				return;
			}

			// Step numbers go into the byte grid; the longest accepted path has 25 steps, well
			// within a byte.
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					grid[row][col] = (byte) flatCells[row * colCount + col];
				}
			}

			// The walk moved these fields to the goal; they are put back to the start and goal
			// cells.
			currentRow = startRow;
			currentCol = startCol;
			goalRow = endRow;
			goalCol = endCol;

			// Starting at step 1 and entering from the top, solvePath replaces each path cell's
			// step number with the piece code that links it to its neighbours.
			solvePath(currentRow, currentCol, 0x0, 1);

			trolleyMoving = false;
			// Cells off the path are still -1 here; shuffleBoard fills them and scrambles the
			// board.
			shuffleBoard();
			lastPathLength = pathCounter;

			// Centre of the start column; y is two cells above the board (36 - 84 = -48) so the
			// cart can drop in.
			trolleyX = boardX + ((currentCol * cellWidth) + (cellWidth >> 1));
			// updateTrolley moves it down until it reaches boardY.
			trolleyY = boardY - cellWidth - cellWidth;
			trolleyAnimating = true;
			reverseDirection = false;
			// The scrambled board is saved for restartLevel.
			for (int row = 0; row < rowCount; row++)
				for (int col = 0; col < colCount; col++) {

					savedGrid[row][col] = grid[row][col];
				}

		} catch (Exception e) {

			e.printStackTrace();
		}

		// setState(2) has no entry work, so this only switches to play.
		setState((byte) 2);
	}

	/**
	 * Replays the current level from the saved scrambled board without generating a new path; the
	 * start and goal columns are kept, and the cart is placed above the start column again.
	 */
	private void restartLevel() {
		try {

			// Set directly so setState's level building is bypassed.
			state = 1;

			selectedRow = 0;
			selectedCol = 0;
			workerDir = 0;

			dragFromRow = -1;
			dragFromCol = -1;
			dragToRow = -1;
			dragToCol = -1;

			fallCounter = 0;
			// pathCounter is cleared only for a new game and is then copied into lastPathLength.
			if (firstRun)
				pathCounter = 0;
			dragging = false;
			swappingRow = false;
			swappingCol = false;
			showingSplash = true;
			showingMenu = false;

			topY = 20;
			gateOffset = 0x0;

			pieceRow = -0x1;
			pieceCol = -0x1;
			pieceType = -0x1;
			pieceDir = -0x1;

			cellWidth = 42;
			cellHeight = 42;

			rowCount = 4;
			colCount = 7;
			boardX = 13;
			boardY = 36;
			startRow = 0;
			endRow = rowCount - 1;

			// Restores the pieces as they were when the level was first scrambled, undoing the
			// player's moves.
			for (int row = 0; row < rowCount; row++)
				for (int col = 0; col < colCount; col++) {

					grid[row][col] = savedGrid[row][col];
				}
			trolleyFell = false;

			lastPathLength = pathCounter;
			// currentCol is still the start column from startLevel.
			trolleyX = boardX + ((currentCol * cellWidth) + (cellWidth >> 1));
			trolleyY = boardY - cellWidth - cellWidth;
			trolleyAnimating = true;
			reverseDirection = false;
			trolleyMoving = false;
			// Runs one drop step straight away; the drop then continues from run() once the
			// overlay is dismissed.
			updateTrolley();

		}

		catch (Exception e) {

			e.printStackTrace();
		}

		setState((byte) 2);

	}

	/**
	 * Follows the path from the start cell, where dir is the side the current cell was entered
	 * from (0 top, 1 right, 2 bottom, 3 left) and pathNo its step number. It looks for the
	 * neighbour numbered pathNo + 1, writes the piece joining the entry side to that exit and
	 * recurses into the neighbour with the opposite entry side. A cell with no such neighbour
	 * keeps its step number. The depth is at most the path length, 25.
	 */
	private void solvePath(int row, int col, int dir, int pathNo) {
		try {
			// The goal cell always opens to the bottom: from the right it gets 5, from the top 0,
			// from the left 2. It cannot be entered from below since it lies in the last row.
			if (row == goalRow && col == goalCol) {

				if (dir == 0x1)
					grid[row][col] = 0x5;
				else if (dir == 0x0)
					grid[row][col] = 0x0;
				else if (dir == 0x3)
					grid[row][col] = 0x2;

				return;
			}

			switch (dir) {

			// Entered from the top: leaving down gives 0, left gives 3 and right gives 4.
			case 0x0: // entered from the top

				// Neighbours are checked against pathNo + 1 before being read, so no index leaves
				// the board.
				if (row + 1 <= rowCount - 1 && grid[row + 1][col] == pathNo + 1) {
					grid[row][col] = 0x0;
					pathNo++;
					// Moving down, the next cell is entered from its top (0); moving left it is
					// entered from the right (1), and moving right from the left (3).
					solvePath(row + 1, col, 0x0, pathNo);

				} else if (col - 1 >= 0 && grid[row][col - 1] == pathNo + 1) {
					grid[row][col] = 0x3;
					pathNo++;
					solvePath(row, col - 1, 0x1, pathNo);
				} else if (col + 1 <= colCount - 1 && grid[row][col + 1] == pathNo + 1) {
					grid[row][col] = 0x4;
					pathNo++;
					solvePath(row, col + 1, 0x3, pathNo);
				}
				break;

			// Entered from the right: leaving left gives 1, up gives 4, down gives 5.
			case 0x1: // entered from the right
				if (col - 1 >= 0 && grid[row][col - 1] == pathNo + 1) {
					grid[row][col] = 0x1;
					pathNo++;
					solvePath(row, col - 1, 0x1, pathNo);
				} else if (row - 1 >= 0 && grid[row - 1][col] == pathNo + 1) {
					grid[row][col] = 0x4;
					pathNo++;
					solvePath(row - 1, col, 0x2, pathNo);
				} else if (row + 1 <= rowCount - 1 && grid[row + 1][col] == pathNo + 1) {
					grid[row][col] = 0x5;
					pathNo++;
					solvePath(row + 1, col, 0x0, pathNo);
				}

				break;

			// Entered from the bottom: leaving up gives 0, left gives 2, right gives 5.
			case 0x2: // entered from the bottom

				if (row - 1 >= 0 && grid[row - 1][col] == pathNo + 1) {
					grid[row][col] = 0x0;
					pathNo++;
					solvePath(row - 1, col, 0x2, pathNo);
				} else if (col - 1 >= 0 && grid[row][col - 1] == pathNo + 1) {
					grid[row][col] = 0x2;
					pathNo++;
					solvePath(row, col - 1, 0x1, pathNo);
				} else if (col + 1 <= colCount - 1 && grid[row][col + 1] == pathNo + 1) {
					grid[row][col] = 0x5;
					pathNo++;
					solvePath(row, col + 1, 0x3, pathNo);
				}
				break;

			// Entered from the left: leaving right gives 1, up gives 3, down gives 2.
			case 0x3: // entered from the left
				if (col + 1 <= colCount - 1 && grid[row][col + 1] == pathNo + 1) {
					grid[row][col] = 0x1;
					pathNo++;
					solvePath(row, col + 1, 0x3, pathNo);
				} else if (row - 1 >= 0 && grid[row - 1][col] == pathNo + 1) {
					grid[row][col] = 0x3;
					pathNo++;
					solvePath(row - 1, col, 0x2, pathNo);
				} else if (row + 1 <= rowCount - 1 && grid[row + 1][col] == pathNo + 1) {
					grid[row][col] = 0x2;
					pathNo++;
					solvePath(row + 1, col, 0x0, pathNo);
				}
				break;
			}
		} catch (Exception exception) {

			exception.printStackTrace();
		}

	}

	/**
	 * Fills every cell off the path with a random piece, then rotates rows 1 to 3 and every column
	 * except the start column by random amounts. Row 0 is never rotated sideways and the start
	 * column is never rotated, so the start cell keeps its solved piece.
	 */
	private void shuffleBoard() {

		// Fill the cells outside the path with random pieces
		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < colCount; col++) {

				// Only the start cell and cells still -1 are left out; path cells already hold
				// piece codes.
				if ((row != currentRow || col != currentCol) && grid[row][col] < 0x0) {
					// Math.abs of nextInt() % 6 gives a piece code from 0 to 5.
					grid[row][col] = (byte) Math.abs(random.nextInt() % 6);
				}
			}

		// Rotate each row by a random amount
		for (int row = 1; row < rowCount; row++)
			if (row != currentRow) {

				// Shift is 1 to 3 (rowCount - 1 = 3). A shift of 2 sets each cell to the one two
				// places to its right, wrapping, so the row moves two cells left.
				int shift = Math.abs(random.nextInt() % (rowCount - 1)) + 1;
				// Copy needed because the row is rewritten in place from its old contents.
				byte[] rowCopy = new byte[colCount];
				for (int col = 0; col < colCount; col++) {
					rowCopy[col] = grid[row][col];
				}
				for (int col = 0; col < colCount; col++) {
					// Wraps with % colCount, so the rightmost cells take values from the left end.
					grid[row][col] = rowCopy[(col + shift) % colCount];
				}
			}

		// Rotate each column by a random amount
		for (int col = 0; col < colCount; col++)
			if (col != currentCol) {

				// Columns also shift by 1 to 3, so no column ends up unchanged after rotation.
				int shift = Math.abs(random.nextInt() % (rowCount - 1)) + 1;
				// Only the first rowCount entries of this 7-long buffer are used.
				byte[] colCopy = new byte[colCount];
				for (int row = 0; row < rowCount; row++) {
					colCopy[row] = grid[row][col];
				}
				for (int row = 0; row < rowCount; row++) {
					// Each cell takes the one shift rows below it, wrapping through the 4 rows.
					grid[row][col] = colCopy[(row + shift) % rowCount];
				}
			}

	}

	/**
	 * Clears the screen to white and draws the current state. Board states go through drawBoard;
	 * menu screens draw buttons, highlighting the one at menuSelection by painting it again with
	 * state 1.
	 */
	public final void paint(Graphics g) {
		// Kept in a field so drawBoard can draw without a parameter.
		graphics = g;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (state) {

		case 0:

			// Splash screen while loading
			g.drawImage(splashImage, (gameWidth) >> 1, (gameHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
			// Loading text goes 30 pixels above the bottom of the 240-pixel game area.
			g.setColor(0xff0000);
			g.drawString("Loading...", (gameWidth) >> 1, (gameHeight - 30), Graphics.HCENTER | Graphics.TOP);
			break;

		case 1:

			// Splash screen while loading the level
			g.drawImage(splashImage, (gameWidth) >> 1, (gameHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xff0000);
			g.drawString("Loading Level...", (gameWidth) >> 1, (gameHeight - 30), Graphics.HCENTER | Graphics.TOP);
			break;

		case 2:

			// Draws the board with overlays on top: the pause image while paused, else the
			// touch-to-start image before the first tap.
			drawBoard();

			if (showingMenu) {
				g.drawImage(touchImage, (gameWidth) >> 1, (gameHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
			} else if (showingSplash) {
				g.drawImage(touchToStartImage, (gameWidth) >> 1, (gameHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}

			g.drawImage(homeIconPressed, gameWidth - 15, gameHeight - 10, Graphics.LEFT | Graphics.TOP);
			break;

		case 3:

			break;

		case 5:

			drawBoard();
			g.setClip(0, 0, gameWidth, gameHeight);
			// The win screen shows its two images 40 pixels above and below the centre.
			g.drawImage(youWonImage, (gameWidth) >> 1, ((gameHeight) >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, gameWidth, gameHeight);
			g.drawImage(touchImage, (gameWidth) >> 1, ((gameHeight) >> 1) + 40, Graphics.HCENTER | Graphics.VCENTER);

			break;

		case 6:
			drawBoard();

			g.setClip(0, 0, gameWidth, gameHeight);
			// For the first 30 frames only the lose image shows; after that the play-again
			// question with yes and no appears, the chosen one drawn again in its highlighted
			// form.
			if (stateTimer > 30) {
				g.drawImage(playAgainImage, (gameWidth) >> 1, ((gameHeight) >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(yesImages[0], 40, ((gameHeight) >> 1) + 40, Graphics.LEFT | Graphics.TOP);
				g.drawImage(noImages[0], gameWidth - 100, ((gameHeight) >> 1) + 40, Graphics.LEFT | Graphics.TOP);

				if (menuSelection == 0) {

					g.drawImage(yesImages[1], 40, ((gameHeight) >> 1) + 40, Graphics.LEFT | Graphics.TOP);
				} else if (menuSelection == 1) {
					g.drawImage(noImages[1], gameWidth - 100, ((gameHeight) >> 1) + 40, Graphics.LEFT | Graphics.TOP);

				}
			} else {

				g.drawImage(youLoseImage, (gameWidth) >> 1, ((gameHeight) >> 1), Graphics.HCENTER | Graphics.VCENTER);

			}
			break;
		case 7:

			// The intro uses the real screen size, not the 320×240 game area.
			g.setClip(0, 0, screenWidth, screenHeight);

			// The logo is centred on the screen; after 25 frames the splash image is drawn over
			// it.
			g.drawImage(aboutLogo, ((screenWidth - (aboutLogo.getWidth())) >> 1), ((screenHeight - (aboutLogo.getHeight())) >> 1), Graphics.TOP | Graphics.LEFT);
			if (stateTimer > 25) {
				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			break;

		case 8:

			// Both images are checked because this screen is drawn before the background images
			// exist.
			if (splashImage != null)
				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (screenImage != null)
				g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			g.setColor(0xff);

			// Buttons are created when the menu is entered, so a repaint can come before they
			// exist; nothing more is drawn then.
			if (continueButton == null || newButton == null || optionButton == null || helpButton == null || aboutButton == null)
				break;

			// Continue only exists in the pause layout.
			if (showingMenu)
				continueButton.paint(g);
			newButton.paint(g);

			optionButton.paint(g);
			helpButton.paint(g);

			aboutButton.paint(g);
			exitButton.paint(g);
			// The selected button is painted again with state 1 and set back to 0, so the
			// highlight is drawn only during this frame.
			if (showingMenu) {
				switch (menuSelection) {
				case 0:
					continueButton.state = 1;
					continueButton.paint(g);
					continueButton.state = 0;
					break;
				case 1:
					newButton.state = 1;
					newButton.paint(g);
					newButton.state = 0;
					break;
				case 2:
					optionButton.state = 1;
					optionButton.paint(g);
					optionButton.state = 0;
					break;
				case 3:
					helpButton.state = 1;
					helpButton.paint(g);
					helpButton.state = 0;
					break;

				case 4:
					aboutButton.state = 1;
					aboutButton.paint(g);
					aboutButton.state = 0;
					break;

				case 5:
					exitButton.paint(g);
					exitButton.state = 0;
					break;
				}

			} else {
				// Without Continue, index 0 is New and 4 is Exit.
				switch (menuSelection) {
				case 0:
					newButton.state = 1;
					newButton.paint(g);
					newButton.state = 0;
					break;
				case 1:
					optionButton.state = 1;
					optionButton.paint(g);
					optionButton.state = 0;
					break;
				case 2:
					helpButton.state = 1;
					helpButton.paint(g);
					helpButton.state = 0;
					break;
				case 3:
					aboutButton.state = 1;
					aboutButton.paint(g);
					aboutButton.state = 0;
					break;

				case 4:
					exitButton.state = 1;
					exitButton.paint(g);
					exitButton.state = 0;
					break;
				}

			}

			break;

		case 9:

			if (splashImage != null)
				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (screenImage != null)
				g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// Skip drawing until the option buttons have been created.
			if (soundOnButton == null || vibrateOffButton == null)
				break;

			// Only the button that matches the current setting is shown, so tapping it shows the
			// other one.
			if (soundPlayer.flags[0] == 1) {
				soundOnButton.paint(g);

			} else {
				soundOffButton.paint(g);

			}
			// Row 0 is the sound switch and row 1 the vibration switch.
			if (menuSelection == 0) {

				if (soundPlayer.flags[0] == 1) {

					soundOnButton.state = 1;
					soundOnButton.paint(g);
					soundOnButton.state = 0;

				} else {
					soundOffButton.state = 1;
					soundOffButton.paint(g);

					soundOffButton.state = 0;
				}

			}

			if (soundPlayer.flags[1] == 1) {
				vibrateOnButton.paint(g);
			} else {
				vibrateOffButton.paint(g);
			}

			if (menuSelection == 1) {
				if (soundPlayer.flags[1] == 1) {
					vibrateOnButton.state = 1;
					vibrateOnButton.paint(g);
					vibrateOnButton.state = 0;
				} else {
					vibrateOffButton.state = 1;
					vibrateOffButton.paint(g);
					vibrateOffButton.state = 0;

				}
			}

			// The home icon's area at the bottom right is what pointerReleased checks to go back
			// to the menu.
			g.drawImage(homeIcon, gameWidth - 55, gameHeight - 27, Graphics.LEFT | Graphics.TOP);

			break;

		case 10:

			g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(homeIcon, gameWidth - 55, gameHeight - 27, Graphics.LEFT | Graphics.TOP);

			// The clip starts 20 pixels above the panel, matching the 20-pixel lift given to the
			// text; drawWrappedText uses the clip to skip lines outside it.
			g.setClip(helpPanel.x, helpPanel.y - 20, helpPanel.width, helpPanel.height);
			// Lines are broken at screenWidth - 50 pixels, the panel's width.
			drawWrappedText(helpPanel.label, g, helpPanel.labelX, helpPanel.labelY - 20, 0, screenWidth - 50, 0 /* left */);

			g.setClip(0, 0, screenWidth, screenHeight);

			break;

		case 11:

			g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);

			// White text centred across the 320-pixel game width.
			drawWrappedText("Version 1.0" +
			"\nDeveloped by", g, 0, 75, 0, gameWidth, 1 /* center */);
			if (aboutLogo2 != null)
				g.drawImage(aboutLogo2, ((gameWidth - 200) >> 1), screenHeight - 105, Graphics.LEFT | Graphics.TOP);

			g.drawImage(homeIcon, gameWidth - 55, gameHeight - 27, Graphics.LEFT | Graphics.TOP);

			break;
		case 12:

			break;
		}

	}

	/**
	 * Draws the board screen from back to front: background and borders, the entry rails and gate
	 * above the start column, the exit rails under the goal, the cells, the pieces with any move
	 * under way, side panels, selection outlines, and finally the cart, or on the lose screen the
	 * worker strip.
	 */
	private void drawBoard() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, gameWidth, gameHeight);

		// A stripe is drawn only if it fits fully above gameHeight; a stripeHeight of 0 would keep
		// this loop going forever.
		for (int stripeNo = 0; (stripeNo + 1) * stripeHeight < gameHeight; stripeNo++) {

			// The tile is drawn at the left edge and again right-aligned at the right edge.
			graphics.drawImage(bgTileImage, 0, 0 + (stripeNo * stripeHeight), Graphics.LEFT | Graphics.TOP);
			// Right
			graphics.drawImage(bgTileImage, gameWidth, 0 + (stripeNo * stripeHeight), Graphics.RIGHT | Graphics.TOP);
		}

		graphics.drawImage(topBorderImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(topBorderImage, 0, topBorderImage.getHeight(), Graphics.LEFT | Graphics.TOP);

		graphics.drawImage(topBorderImage, 0, gameHeight - bottomBorderImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(bottomBorderImage, 0, gameHeight, Graphics.BOTTOM | Graphics.LEFT);

		// Two rail pieces are stacked above the start column from y 2, leading down to the board.
		graphics.drawImage(railImage, boardX + (currentCol * cellWidth), 2, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(railImage, boardX + (currentCol * cellWidth), 2 + railImage.getHeight(), Graphics.LEFT | Graphics.TOP);

		// Gate stands sit 10 pixels outside the start column on each side.
		graphics.drawImage(gateStandImage, (boardX + (currentCol * cellWidth)) - 10, topY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(gateStandImage, (boardX + ((currentCol + 1) * cellWidth)) + 10, topY, Graphics.RIGHT | Graphics.TOP);

		// The exit rails start one pixel above the bottom edge of the goal cell.
		graphics.drawImage(railImage, (boardX + (goalCol * cellWidth)), boardY - 0x1 + (((goalRow + 1) * cellHeight)), Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(railImage, (boardX + (goalCol * cellWidth)), boardY - 0x1 + (((goalRow + 1) * cellHeight)) + railImage.getHeight(), Graphics.LEFT | Graphics.TOP);

		// The gate is drawn gateOffset pixels further left as it opens.
		graphics.drawImage(gateImage, (boardX + (currentCol * cellWidth)) - 6 - (gateOffset), topY + ((gateStandImage.getHeight() - gateImage.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);

		// Empty cell backgrounds first, so pieces are drawn over them.
		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < colCount; col++)

			{
				graphics.drawImage(cellImage, (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
			}

		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < colCount; col++) {
				// With no move animating, every piece is drawn in place; a -1 cell shows the piece
				// 0 image.
				if (!swappingRow && !swappingCol) {
					if (grid[row][col] != -0x1)
						graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
					else {
						graphics.drawImage(pieceImages[0], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
					}
				} else if (grid[row][col] != -0x1) {
					// The source cell stays empty until the in-between cells have finished
					// sliding, because the moving piece is drawn on its own at swapProgress.
					if (dragFromRow == row && dragFromCol == col) {
						if (swapPhase) {
							graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
						}

					} else if ((dragToRow == row && dragToCol == col)) {
						// The target cell's own piece slides along with the in-between cells, and
						// the moving piece is drawn from here once per frame.
						if (!swapDone) {
							if (!swapPhase) {
								if (offsetYGrid[row][col] == 0x1) {
									graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)) + swapOffset, Graphics.LEFT | Graphics.TOP);
								} else if (offsetYGrid[row][col] == -0x1) {
									graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)) - swapOffset, Graphics.LEFT | Graphics.TOP);
								}
								if (offsetXGrid[row][col] == 0x1) {
									graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)) + swapOffset, (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
								} else if (offsetXGrid[row][col] == -0x1) {
									graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)) - swapOffset, (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);

								}
							}

							// The dragged piece slides from its cell towards the target
							if (dragFromRow == dragToRow) {
								// The moving piece travels from its source towards the target by
								// swapProgress pixels, along the row or column.
								if (dragToCol > dragFromCol) {
									graphics.drawImage(pieceImages[swapPiece], (boardX + (dragFromCol * cellWidth)) + swapProgress, (boardY + (dragFromRow * cellHeight)), Graphics.LEFT | Graphics.TOP);
								} else {
									graphics.drawImage(pieceImages[swapPiece], (boardX + (dragFromCol * cellWidth)) - swapProgress, (boardY + (dragFromRow * cellHeight)), Graphics.LEFT | Graphics.TOP);
								}
							} else {
								if (dragToRow > dragFromRow) {
									graphics.drawImage(pieceImages[swapPiece], (boardX + (dragFromCol * cellWidth)), (boardY + (dragFromRow * cellHeight)) + swapProgress, Graphics.LEFT | Graphics.TOP);
								} else {
									graphics.drawImage(pieceImages[swapPiece], (boardX + (dragFromCol * cellWidth)), (boardY + (dragFromRow * cellHeight)) - swapProgress, Graphics.LEFT | Graphics.TOP);
								}
							}
						} else {
							graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
						}
					} else if (!swapPhase) {
						if (offsetYGrid[row][col] == 0x0 && offsetXGrid[row][col] == 0x0)
							graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
						else {

							if (offsetYGrid[row][col] == 0x1) {
								graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)) + swapOffset, Graphics.LEFT | Graphics.TOP);
							} else if (offsetYGrid[row][col] == -0x1) {
								graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)) - swapOffset, Graphics.LEFT | Graphics.TOP);
							}
							if (offsetXGrid[row][col] == 0x1) {
								graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)) + swapOffset, (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
							} else if (offsetXGrid[row][col] == -0x1) {
								graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)) - swapOffset, (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
							}

						}
					} else {
						// After swapCells the grid already holds the new order, so pieces are
						// drawn unshifted.
						graphics.drawImage(pieceImages[grid[row][col]], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
					}
				} else {
					graphics.drawImage(pieceImages[0], (boardX + (col * cellWidth)), (boardY + (row * cellHeight)), Graphics.LEFT | Graphics.TOP);
				}

			}

		// The side panels are drawn after the pieces, covering the board's outer edges from y 35.
		graphics.drawImage(leftHudImage, 0, 35, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(rightHudImage, gameWidth - rightHudImage.getWidth(), 35, Graphics.LEFT | Graphics.TOP);

		// Outlines are hidden while an overlay is shown: red for the move source, green for the
		// target and the keypad cursor.
		if (!showingMenu && !showingSplash) {
			if (dragFromRow >= 0 && dragFromCol >= 0) {
				graphics.setColor(0xff0000);
				graphics.drawRect(boardX + (dragFromCol * cellWidth), boardY + (dragFromRow * cellHeight), cellWidth, cellHeight);

			}

			if (dragToRow >= 0 && dragToCol >= 0) {
				graphics.setColor(0x00ff00);
				graphics.drawRect(boardX + (dragToCol * cellWidth), boardY + (dragToRow * cellHeight), cellWidth, cellHeight);

			}

			if (cursorRow >= 0 && cursorCol >= 0) {
				graphics.setColor(0x00ff00);
				graphics.drawRect(boardX + (cursorCol * cellWidth), boardY + (cursorRow * cellHeight), cellWidth, cellHeight);
			}

		}

		// The cart is hidden on the lose screen, where the worker strip is drawn instead.
		if (state != 6) {
			graphics.drawImage(cartImage, trolleyX, trolleyY, Graphics.VCENTER | Graphics.HCENTER);
		}

		if (state == 6) {

			// The worker is animating
			graphics.setClip(0, 0, gameWidth, gameHeight);
			// Clipping to one frame shows frame workerFrame of the strip. Sideways strips use
			// 50×40 frames placed left or right of the cart; up and down strips use 41×51 frames
			// above or below it.
			if (workerDir == 1) {
				graphics.setClip(trolleyX - 52, trolleyY - 25, 50, 40);
				graphics.drawImage(workerFrames[workerDir], (trolleyX - 52) - (workerFrame * 50), trolleyY - 25, Graphics.TOP | Graphics.LEFT);

			} else if (workerDir == 2) {
				graphics.setClip(trolleyX - 20, trolleyY - 25, 50, 40);
				graphics.drawImage(workerFrames[workerDir], (trolleyX - 20) - (workerFrame * 50), trolleyY - 25, Graphics.TOP | Graphics.LEFT);

			} else if (workerDir == 0) {
				graphics.setClip(trolleyX - 24, trolleyY - 20, 41, 51);
				graphics.drawImage(workerFrames[workerDir], (trolleyX - 24) - (workerFrame * 41), trolleyY - 20, Graphics.TOP | Graphics.LEFT);

			} else {
				graphics.setClip(trolleyX - 24, trolleyY - 52, 41, 51);
				graphics.drawImage(workerFrames[workerDir], (trolleyX - 24) - (workerFrame * 41), trolleyY - 52, Graphics.TOP | Graphics.LEFT);

			}
		}

	}

	/**
	 * Key releases and repeats are not used; keyPressed alone feeds run().
	 */
	protected final void keyReleased(int keyCode) {
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * Drags only matter on the help screen; other states return at once.
	 */
	protected final void pointerDragged(int pointerX, int pointerY) {
		if (state < 7)
			return;
		switch (state) {
		case 8:

			break;

		case 10:// Help screen
			// A drag that began on the panel moves the text with the finger. labelY is kept
			// between helpPanel.y - 1540 and helpPanel.y.
			if (helpPanel.state == 1) {
				helpPanel.labelY += (pointerY - helpPanel.touchY);
				helpPanel.touchY = pointerY;

				if (helpPanel.labelY > helpPanel.y) {
					helpPanel.labelY = helpPanel.y;
				} else if (helpPanel.labelY < helpPanel.y - 1540) {
					helpPanel.labelY = helpPanel.y - 1540;
				}

			} else {
				// A drag in the rightmost 30 pixels scrolls 15 times faster and in the opposite
				// direction: dragging 2 pixels down lowers labelY by 30, scrolling the text up.
				if (pointerX > (screenWidth - 30))
					if (pointerY > (helpPanel.y) && pointerY < helpPanel.y + helpPanel.height) {
						helpPanel.labelY = helpPanel.labelY - (pointerY - helpPanel.touchY) * 15;
						helpPanel.touchY = pointerY;
						if (helpPanel.labelY > helpPanel.y) {
							helpPanel.labelY = helpPanel.y;
						} else if (helpPanel.labelY < helpPanel.y - 1540) {
							helpPanel.labelY = helpPanel.y - 1540;
						}
					}
			}

			break;
		}

	}

	/**
	 * Turns hardware key codes into the few values run() understands: 6 and 7 for the soft keys,
	 * otherwise the number key 1, 2, 3, 4, 5, 6 or 8. Direction and fire actions map to 2, 4, 6, 8
	 * and 5. Only the last key pressed before run() handles it is kept.
	 */
	protected final void keyPressed(int keyCode) {
		// Soft keys are stored as 6 (left) and 7 (right), everything else as the matching number key
		if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
			// Codes 6/-6 and 21/-21 count as the left soft key, and 7/-7 and 22/-22 as the right
			// one.
			pendingKey = 6;
		} else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
			pendingKey = 7;
		} else if (keyCode == KEY_NUM1) {
			pendingKey = KEY_NUM1;
		} else if (keyCode == KEY_NUM3) {
			pendingKey = KEY_NUM3;
		} else if (keyCode == KEY_NUM2) {
			pendingKey = KEY_NUM2;
		} else if (keyCode == KEY_NUM8) {
			pendingKey = KEY_NUM8;
		} else if (keyCode == KEY_NUM4) {
			pendingKey = KEY_NUM4;
		} else if (keyCode == KEY_NUM6) {
			pendingKey = KEY_NUM6;
		} else if (keyCode == KEY_NUM5 || keyCode == 103) {
			pendingKey = KEY_NUM5;
		} else {
			// Keys with no match above are looked up as game actions; anything else leaves
			// pendingKey unchanged.
			switch (getGameAction(keyCode)) {
			case UP:
				pendingKey = KEY_NUM2;
				break;
			case LEFT:
				pendingKey = KEY_NUM4;
				break;
			case RIGHT:
				pendingKey = KEY_NUM6;
				break;
			case DOWN:
				pendingKey = KEY_NUM8;
				break;
			case FIRE:
				pendingKey = KEY_NUM5;
				break;
			}
		}

	}

	/**
	 * In game states (below 7) a tap first dismisses any overlay, then serves the end screens,
	 * then selects a board cell. In menu states it presses whichever button lies under the
	 * pointer; actions happen on release.
	 */
	protected final void pointerPressed(int pointerX, int pointerY) {
		if (state < 7) {
			// The tap that clears an overlay does nothing else.
			if (showingMenu || showingSplash) {

				showingMenu = false;
				showingSplash = false;
				// The trolley sound restarts only when the cart is already on the board or the
				// drop has passed the point where the sound starts, and not on the end screens.
				if (state != 5 && state != 6 && (trolleyY > boardY || fallCounter > 99)) {
					try {
						soundPlayer.play("/res/sound/trollyMove.wav", 4);
						soundPlayer.loop();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				return;
			}
			// End screens ignore taps for their first 30 frames. On the win screen any tap starts
			// a new level.
			if ((state == 5 || state == 6) && stateTimer > 29) {
				if (state == 5) {
					firstRun = true;
					startLevel();
				}

				// On the lose screen a tap only picks yes or no; pointerReleased acts on it.
				if (state == 6 && stateTimer > 30) {

					if (pointerY > ((gameHeight) >> 1) + 40 && pointerY < ((gameHeight) >> 1) + 100 && pointerX > gameWidth - 135 && pointerX < gameWidth - 70) {
						menuSelection = 1;
						return;
					} else if (pointerY > ((gameHeight) >> 1) + 40 && pointerY < ((gameHeight) >> 1) + 100 && pointerX > 45 && pointerX < 130) {
						menuSelection = 0;
						return;
					}
				}
				return;
			}
			// Rough test on a slightly larger area first, then an exact test per cell. The strict
			// comparisons mean a tap exactly on a cell border selects nothing.
			if (pointerX > boardX && pointerX < boardX + (colCount + 1) * cellWidth && pointerY > boardY && pointerY < boardY + (rowCount + 1) * cellHeight) {

				for (int i = 0; i < rowCount; i++)
					for (int j = 0; j < colCount; j++) {

						int x = boardX + (j * cellWidth);
						int y = boardY + (i * cellHeight);
						// Records the cell and flags it for handleSwap, which runs on the game
						// thread after this frame's animation step.
						if (pointerX > x && pointerX < x + cellWidth && pointerY > y && pointerY < y + cellHeight) {

							selectedCol = j;
							selectedRow = i;
							// Handled by handleSwap on the game thread
							pendingPointer = 5;
						}
					}
			}
			// Game states never reach the menu handling below.
			return;
		}
		switch (state) {

		case 8:

			// Buttons are tried in order and the first that accepts the press stops the rest.
			boolean pressed = false;
			if (showingMenu)
				pressed = continueButton.press(pointerX, pointerY);
			if (!pressed)
				if (!newButton.press(pointerX, pointerY))
					if (!optionButton.press(pointerX, pointerY))
						if (!helpButton.press(pointerX, pointerY))
							if (!aboutButton.press(pointerX, pointerY))
								exitButton.press(pointerX, pointerY);

			break;

		case 9:

			if (soundPlayer.flags[0] == 1) {
				soundOnButton.press(pointerX, pointerY);
			} else {
				soundOffButton.press(pointerX, pointerY);
			}
			if (soundPlayer.flags[1] == 1) {
				vibrateOnButton.press(pointerX, pointerY);
			} else {
				vibrateOffButton.press(pointerX, pointerY);
			}

			break;

		case 10: // Save the pointer Y value as a touch point
			// A press outside the panel but in the right-hand scroll strip records the start point
			// for pointerDragged.
			if (!helpPanel.press(pointerX, pointerY)) {
				if (pointerX > (screenWidth - 30))
					if (pointerY > (helpPanel.y) && pointerY < helpPanel.y + helpPanel.height) {
						helpPanel.touchY = pointerY;
					}
			}

			break;
		}
	}

	/**
	 * Menu, options, help and about act on release. During play only the home corner is checked,
	 * and on the lose screen the yes and no areas.
	 */
	protected final void pointerReleased(int pointerX, int pointerY) {
		if (state >= 7) {
			switch (state) {
			case 8: {
				// Exit is checked first and quits straight away.
				boolean released = exitButton.release(pointerX, pointerY);
				if (released) {
					midlet.exit();
				} else {
					// released holds the result of the Continue check, so a Continue release skips
					// the other buttons.
					if (showingMenu && (released = continueButton.release(pointerX, pointerY))) {
						lastSelection = menuSelection;
						setState((byte) 2);
					}
					if (!released) {
						if (newButton.release(pointerX, pointerY)) {
							lastSelection = menuSelection;
							firstRun = true;
							setState((byte) 0);
						} else if (optionButton.release(pointerX, pointerY)) {
							lastSelection = menuSelection;
							setState((byte) 9);
						} else if (helpButton.release(pointerX, pointerY)) {
							lastSelection = menuSelection;
							setState((byte) 10);
						} else if (aboutButton.release(pointerX, pointerY)) {
							lastSelection = menuSelection;
							setState((byte) 11);
						}
					}
				}
				// -1 highlights no item, so after a touch the keypad starts without a selection.
				menuSelection = -1;
				return;
			}
			case 9:
				// Releasing on the button for the current setting flips it; paint then shows the
				// other button.
				if (soundPlayer.flags[0] == 1) {
					if (soundOnButton.release(pointerX, pointerY)) {
						soundPlayer.flags[0] = 0;
					}
				} else {
					if (soundOffButton.release(pointerX, pointerY)) {
						soundPlayer.flags[0] = 1;
					}
				}
				if (soundPlayer.flags[1] == 1) {
					if (vibrateOnButton.release(pointerX, pointerY)) {
						soundPlayer.flags[1] = 0;
					}
				} else {
					if (vibrateOffButton.release(pointerX, pointerY)) {
						soundPlayer.flags[1] = 1;
					}
				}
				// Releasing in the bottom-right 55×27 corner returns to the menu with the previous
				// item highlighted.
				if (gameWidth - 55 < pointerX && gameHeight - 27 < pointerY) {
					menuSelection = lastSelection;
					setState((byte) 8);
					return;
				}
				break;
			case 10:
				helpPanel.release(pointerX, pointerY);
				if (gameWidth - 55 < pointerX && gameHeight - 27 < pointerY) {
					menuSelection = lastSelection;
					setState((byte) 8);
					return;
				}
				break;
			case 11:
				if (gameWidth - 55 < pointerX && gameHeight - 27 < pointerY) {
					menuSelection = lastSelection;
					setState((byte) 8);
				}
				break;
			}
			return;
		}
		switch (state) {
		case 2:
			// Releasing in the top-right area the size of the home icon stops the sound and opens
			// the pause menu.
			if (gameWidth - homeIconPressed.getWidth() < pointerX && pointerY < homeIconPressed.getHeight()) {
				soundPlayer.close();
				showingMenu = true;
				menuSelection = lastSelection;
				setState((byte) 8);
				return;
			}
			break;
		case 6:
			// Same yes/no areas as pointerPressed. No (x 186 to 249) goes to the main menu with a
			// new level next time; Yes (x 46 to 129) replays the saved board.
			if (stateTimer > 30) {
				if (pointerY > ((gameHeight) >> 1) + 40 && pointerY < ((gameHeight) >> 1) + 100 && pointerX > gameWidth - 135 && pointerX < gameWidth - 70) {
					soundPlayer.close();
					showingMenu = false;
					firstRun = true;
					menuSelection = lastSelection;
					setState((byte) 8);
					return;
				}
				if (pointerY > ((gameHeight) >> 1) + 40 && pointerY < ((gameHeight) >> 1) + 100 && pointerX > 45 && pointerX < 130) {
					// stateTimer is cleared so the new attempt's overlays and end screens time
					// from zero.
					stateTimer = 0;
					restartLevel();
					firstRun = false;
				}
			}
			break;
		}
	}

	/**
	 * Two taps make a move: the first picks the source, the second a target in the same row or
	 * column. The move is rejected if the trolley's cell lies between them, ends included.
	 * Otherwise every in-between cell and the target are marked to slide one cell towards the
	 * source, and run() animates the move and calls swapCells. Any other second tap clears the
	 * selection.
	 */
	private void handleSwap() {
		switch (pendingPointer) {
		case 5:
			// The trolley's own cell can't be picked, nor can anything while a swap is running
			if ((selectedRow == pieceRow && selectedCol == pieceCol) || swappingRow || swappingCol)
				break;

			// First tap: remember the source and wait for the second tap.
			if (!dragging) {
				// First cell of the swap
				dragging = true;
				// The source is recorded without checking whether the trolley is inside its row or
				// column; that check waits for the target.
				dragFromRow = selectedRow;
				dragFromCol = selectedCol;
				break;
			}

			// Tapping the source again or a cell off its row and column falls through to the reset
			// below.
			if ((selectedRow == dragFromRow && selectedCol != dragFromCol) || (selectedCol == dragFromCol && selectedRow != dragFromRow)) {

				dragToRow = selectedRow;
				dragToCol = selectedCol;
				// The source piece is saved before swapCells overwrites its cell.
				swapPiece = grid[dragFromRow][dragFromCol];
				// A move within one row sets swappingCol; a move within one column sets
				// swappingRow.
				if (dragFromRow == dragToRow && dragFromCol != dragToCol) {
					swappingCol = true;
					for (int row = 0; row < rowCount; row++)
						for (int col = 0; col < colCount; col++) {

							offsetYGrid[row][col] = 0x0;
							offsetXGrid[row][col] = 0x0;
						}
				} else if (dragFromCol == dragToCol && dragFromRow != dragToRow) {
					swappingRow = true;
					for (int row = 0; row < rowCount; row++)
						for (int col = 0; col < colCount; col++) {

							offsetYGrid[row][col] = 0x0;
							offsetXGrid[row][col] = 0x0;
						}
				}
				// Both animations start from zero for each new move.
				swapOffset = 0;
				swapProgress = 0;

				// A swap may not move the piece the trolley is standing on
				boolean trolleyInRange = false;

				// Copies of the selection, since the fields are cleared on rejection.
				int fromRow = dragFromRow;
				int fromCol = dragFromCol;
				int toRow = dragToRow;
				int toCol = dragToCol;

				// Checks every cell from source to target, ends included, for the trolley's cell.
				if (fromRow == toRow) {
					// Inside the same row

					if (toCol > fromCol) { // Forward
						for (int col = fromCol; col <= toCol; col++)
							if (fromRow == pieceRow && pieceCol == col) {
								trolleyInRange = true;
								break;
							}
					} else { // Backward
						for (int col = toCol; col <= fromCol; col++)
							if (fromRow == pieceRow && pieceCol == col) {
								trolleyInRange = true;
								break;
							}

					}
				} else {
					// Inside the same column

					if (toRow > fromRow) { // Forward
						for (int row = fromRow; row <= toRow; row++)

							if (pieceRow == row && pieceCol == fromCol) {
								trolleyInRange = true;
								break;
							}
					} else { // Backward
						for (int row = toRow; row <= fromRow; row++)
							if (pieceRow == row && pieceCol == fromCol) {
								trolleyInRange = true;
								break;
							}

					}
				}

				// A rejected move clears all selection fields, so the next tap starts a new move.
				if (trolleyInRange) {
					swappingRow = false;
					swappingCol = false;
					dragging = false;
					dragFromRow = -1;
					dragFromCol = -1;
					dragToRow = -1;
					dragToCol = -1;
					break;
				}

				// Mark the direction in which each affected piece slides
				if (fromRow == toRow)
					if (toCol > fromCol)
						for (int col = fromCol + 1; col <= toCol; col++) {
							// Example: moving from column 1 to column 4 marks columns 2, 3 and 4
							// with -1 (slide left), while the source piece travels three cells
							// right.
							offsetXGrid[fromRow][col] = -1;
						}
					else {
						for (int col = toCol; col < fromCol; col++) {
							offsetXGrid[fromRow][col] = 0x1;
						}
					}
				else if (fromCol == toCol)
					if (toRow > fromRow)
						for (int row = fromRow + 1; row <= toRow; row++) {
							offsetYGrid[row][fromCol] = -0x1;
						}
					else {
						for (int row = toRow; row < fromRow; row++) {
							offsetYGrid[row][fromCol] = 0x1;
						}
					}

				// The move is now live; run() advances swapOffset and swapProgress every frame
				// until swapDone.
				swapDone = false;
				swapPhase = false;
				dragging = false;
				break;
			}
			// Reached on a second tap that is neither in the source's row nor its column, or on
			// the source itself.
			swappingRow = false;
			swappingCol = false;
			dragging = false;
			dragFromRow = -1;
			dragFromCol = -1;
			dragToRow = -1;
			dragToCol = -1;
			break;
		}
		// Cleared after every call, whatever value it held.
		pendingPointer = 0x0;
	}

	/**
	 * Moves the piece at the source to the target and shifts every cell between them one place
	 * towards the source. Example in a row: from column 1 to 4, columns 1 to 3 take the old pieces
	 * of columns 2 to 4 and column 4 gets the old column 1.
	 */
	private void swapCells(int fromRow, int fromCol, int toRow, int toCol) {
		// A full copy is read from so the in-place shift never reads a cell it has already
		// overwritten.
		byte[][] gridCopy = new byte[rowCount][colCount];

		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < colCount; col++) {
				gridCopy[row][col] = grid[row][col];
			}

		if (fromRow == toRow) {
			// Inside the same row
			if (toCol > fromCol) { // Forward
				// Forward: each cell takes the piece that was one place further along.
				for (int col = fromCol; col < toCol; col++) {
					grid[fromRow][col] = gridCopy[fromRow][col + 1];
				}
				grid[toRow][toCol] = gridCopy[fromRow][fromCol];

			} else { // Backward
				// Backward: each cell takes the piece that was one place nearer the target.
				for (int col = toCol + 1; col <= fromCol; col++) {
					grid[fromRow][col] = gridCopy[fromRow][col - 1];
				}
				grid[toRow][toCol] = gridCopy[fromRow][fromCol];
			}
		} else if (fromCol == toCol) {
			// Inside the same column
			if (toRow > fromRow) { // Forward
				for (int row = fromRow; row < toRow; row++) {
					grid[row][fromCol] = gridCopy[row + 1][fromCol];
				}
				grid[toRow][toCol] = gridCopy[fromRow][fromCol];
			} else { // Backward
				for (int row = toRow + 1; row <= fromRow; row++) {
					grid[row][fromCol] = gridCopy[row - 1][fromCol];
				}
				grid[toRow][toCol] = gridCopy[fromRow][fromCol];
			}
		}

	}

	/**
	 * Advances the cart one frame along its current piece and, once that piece is done, calls
	 * moveTrolleyTo for the next cell in the exit direction. direction 0 and 1 are the two senses
	 * of travel. If the exit leads off the board, trolleyFell is set; an exit down from the goal
	 * cell also sets reverseDirection, which counts as a win.
	 */
	private void animateTrolley(int initialRow, int initialCol, int type, int direction) {
		// type is the piece the trolley is on (0, 1 straight; 2 to 5 curves),
		// direction the sense in which it is travelled.
		// Curves move the trolley on an arc of radius 23 around a cell corner.
		int positionX;
		// Curves move on a 23-pixel arc around the cell corner the piece bends around.
		int positionY;
		int angle;
		// Sets a colour on the shared Graphics; nothing is drawn here.
		graphics.setColor(0x479eff);
		switch (direction) {
		case 0:
			switch (type) {
			// Straight pieces move the cart one pixel per frame; after moveCounter passes 42 the
			// next cell is checked.
			case 0:
				workerDir = 0x3;
				if (moveCounter <= 42) {
					trolleyY--;
				} else if (moveCounter > 42) {
					trolleyY--;
					moveCounter = 0;
					// The return skips the fall flag; moveTrolleyTo sets it itself if the next
					// piece has no matching opening.
					if (initialRow - 1 >= 0) {
						moveTrolleyTo(initialRow - 1, initialCol, 2);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					// Reached when the exit leads off the board.
					trolleyFell = true;
				}
				break;

			case 1:
				workerDir = 0x2;
				if (moveCounter <= 42) {
					trolleyX++;
				} else if (moveCounter > 42) {
					trolleyX++;
					moveCounter = 0;
					if (initialCol + 1 <= colCount - 1) {
						moveTrolleyTo(initialRow, initialCol + 1, 3);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			// Piece 2 entered from the left: the arc centre is the bottom-left corner and the
			// angle runs 270 to 360 degrees in 2-degree steps over 46 frames. At 270 the cart is
			// 23 pixels above the corner on the left edge; at 360 it is 23 pixels right of it on
			// the bottom edge, and it then enters the cell below from its top.
			case 2:
				workerDir = 0x0;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth);
					positionY = boardY + (initialRow * cellHeight) + cellHeight;
					angle = 270 + (moveCounter << 1);
					// sin(90 - angle) is the cosine; the table is scaled by 16384, so >> 14 brings
					// 23 * sin back to pixels.
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(270 + (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialRow + 1 <= rowCount - 1) {
						moveTrolleyTo(initialRow + 1, initialCol, 0);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						// Leaving the goal cell downwards is the only way reverseDirection is set
						// to true, so only that exit becomes a win.
						reverseDirection = true;
					}
					trolleyFell = true;
				}
				break;

			case 3:
				workerDir = 0x1;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth);
					positionY = boardY + (initialRow * cellHeight);
					angle = moveCounter << 1;
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(moveCounter << 1)) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialCol - 1 >= 0) {
						moveTrolleyTo(initialRow, initialCol - 1, 1);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 4:
				workerDir = 0x3;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth) + cellWidth;
					positionY = boardY + (initialRow * cellHeight);
					angle = 90 + (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(90 + (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialRow - 1 >= 0) {
						moveTrolleyTo(initialRow - 1, initialCol, 2);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 5:
				workerDir = 0x2;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth) + cellWidth;
					positionY = boardY + (initialRow * cellHeight) + cellHeight;
					angle = 180 + (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(180 + (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialCol + 1 <= colCount - 1) {
						moveTrolleyTo(initialRow, initialCol + 1, 3);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;
			}
			break;

		case 1:
			switch (type) {
			case 0:
				workerDir = 0x0;
				if (moveCounter <= 42) {
					trolleyY++;
				} else if (moveCounter > 42) {
					trolleyY++;
					moveCounter = 0;
					if (initialRow + 1 <= rowCount - 1) {
						moveTrolleyTo(initialRow + 1, initialCol, 0);
						return;

					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = true;

					}
					trolleyFell = true;
				}
				break;

			case 1:
				workerDir = 0x1;
				if (moveCounter <= 42) {
					trolleyX--;
				} else if (moveCounter > 42) {
					trolleyX--;
					moveCounter = 0;
					if (initialCol - 1 >= 0) {
						moveTrolleyTo(initialRow, initialCol - 1, 1);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 2:
				workerDir = 0x1;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth);
					positionY = boardY + (initialRow * cellHeight) + cellHeight;
					angle = 360 - (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(360 - (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialCol - 1 >= 0) {
						moveTrolleyTo(initialRow, initialCol - 1, 1);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 3:
				workerDir = 0x3;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth);
					positionY = boardY + (initialRow * cellHeight);
					angle = 90 - (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(90 - (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialRow - 1 >= 0) {
						moveTrolleyTo(initialRow - 1, initialCol, 2);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 4:
				workerDir = 0x2;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth) + cellWidth;
					positionY = boardY + (initialRow * cellHeight);
					angle = 180 - (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(180 - (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialCol + 1 <= colCount - 1) {
						moveTrolleyTo(initialRow, initialCol + 1, 3);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = false;
					}
					trolleyFell = true;
				}
				break;

			case 5:
				workerDir = 0x0;
				if (moveCounter <= 45) {
					positionX = boardX + (initialCol * cellWidth) + cellWidth;
					positionY = boardY + (initialRow * cellHeight) + cellHeight;
					angle = 270 - (moveCounter << 1);
					trolleyX = positionX + ((23 * sin(90 - angle)) >> 14);
					trolleyY = positionY + ((23 * sin(270 - (moveCounter << 1))) >> 14);
				} else if (moveCounter > 45) {
					moveCounter = 0;
					if (initialRow + 1 <= rowCount - 1) {
						moveTrolleyTo(initialRow + 1, initialCol, 0);
						return;
					} else if (initialRow == goalRow && initialCol == goalCol) {
						reverseDirection = true;
					}
					trolleyFell = true;
				}
				break;

			}
			break;

		// Any other pieceDir, such as -1 when the start piece has no top opening, counts as a fall
		// at once.
		default:

			trolleyFell = true;
			break;
		}
	}

	/**
	 * Checks that the next cell's piece has an opening on the side being entered, and if so sets
	 * it as the cart's current piece with the sense that matches; otherwise it sets trolleyFell.
	 * Position and moveCounter are left alone, so the cart continues from where the last piece
	 * ended.
	 */
	private void moveTrolleyTo(int initialRow, int initialCol, int direction) {

		switch (direction) {
		// 0 -> entering from the top
		// 1 -> entering from the right
		// 2 -> entering from the bottom
		// 3 -> entering from the left
		case 0:
			// From the top only pieces 0, 3 and 4 have an opening; 0 is ridden downwards (sense
			// 1).
			if (grid[initialRow][initialCol] == 0x0) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 0;
				pieceDir = 1;
			} else if (grid[initialRow][initialCol] == 0x3) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 3;
				pieceDir = 0;
			} else if (grid[initialRow][initialCol] == 0x4) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 4;
				pieceDir = 1;
			} else {
				trolleyFell = true;
			}
			break;

		case 1:
			if (grid[initialRow][initialCol] == 0x1) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 1;
				pieceDir = 1;
			} else if (grid[initialRow][initialCol] == 0x4) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 4;
				pieceDir = 0;
			} else if (grid[initialRow][initialCol] == 0x5) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 5;
				pieceDir = 1;
			} else {
				trolleyFell = true;
			}
			break;

		case 2:
			if (grid[initialRow][initialCol] == 0x0) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 0;
				pieceDir = 0;

			} else if (grid[initialRow][initialCol] == 0x2) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 2;
				pieceDir = 1;
			} else if (grid[initialRow][initialCol] == 0x5) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 5;
				pieceDir = 0;
			} else {
				trolleyFell = true;
			}
			break;

		case 3:
			if (grid[initialRow][initialCol] == 0x1) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 1;
				pieceDir = 0;
			} else if (grid[initialRow][initialCol] == 0x3) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 3;
				pieceDir = 1;
			} else if (grid[initialRow][initialCol] == 0x2) {
				pieceRow = initialRow;
				pieceCol = initialCol;
				pieceType = 2;
				pieceDir = 0;
			} else {
				trolleyFell = true;
			}
			break;
		}

	}

	/**
	 * While trolleyAnimating is set, drops the cart from above the board, opens the gate and
	 * starts the first piece when the cart reaches the board top. After that it closes the gate,
	 * advances moveCounter and the cart one frame, and once trolleyFell is set either moves the
	 * cart off the bottom to win or switches to the lose screen.
	 */
	private void updateTrolley() {
		if (trolleyAnimating) {
			// The trolley drops onto the board from above
			fallCounter += 3;
			// fallCounter climbs in steps of 3. For its first 29 steps (3 to 87) the cart falls 2
			// pixels a frame, from -48 to 10. Between 90 and 120 it waits, and past 120 the
			// counter is held at 120 while the cart creeps 1 pixel a frame until it reaches y 36.
			if (fallCounter < 90) {
				trolleyY += 2;
			} else if (fallCounter > 120) {
				// Resetting to 120 means each later frame adds 3 to reach 123 again, so this
				// branch repeats every frame.
				trolleyY++;
				fallCounter = 120;
				gateOffset += 5;
				// Gate travel is capped at cellWidth - 16, 26 pixels.
				if (gateOffset > (cellWidth - 16)) {
					gateOffset = (cellWidth - 16);
				}
			}

			// Reaching the board top lands the cart on the start cell. Only pieces 0, 3 and 4 get
			// a sense here; for others pieceDir stays -1 from level setup, so the first
			// animateTrolley call treats it as a fall.
			if (trolleyY >= boardY) {
				if (grid[currentRow][currentCol] == 0x0) {
					pieceDir = 1;

				} else if (grid[currentRow][currentCol] == 0x3) {
					pieceDir = 0;
				} else if (grid[currentRow][currentCol] == 0x4) {
					pieceDir = 1;

				}

				pieceRow = currentRow;
				pieceCol = currentCol;
				pieceType = grid[currentRow][currentCol];

				// The landing frame starts the first piece from zero.
				moveCounter = 0;
				trolleyFell = false;
				trolleyY = boardY;
				trolleyAnimating = false;
				fallCounter = 0;
				animateTrolley(pieceRow, pieceCol, pieceType, pieceDir);
				return;
			}
			// The move sound starts at fallCounter 99, during the pause before the cart creeps
			// down; the dropping stops while any overlay is shown.
			if (fallCounter == 99) {
				try {
					soundPlayer.play("/res/sound/trollyMove.wav", 4);
					soundPlayer.loop();

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		} else {
			// The gate closes 5 pixels per frame once the cart rides the track.
			gateOffset -= 5;
			if (gateOffset < 0)
				gateOffset = 0;
			moveCounter++;

			if (!trolleyFell)
				animateTrolley(pieceRow, pieceCol, pieceType, pieceDir);

			else {
				// After a goal exit the cart moves down 10 pixels per frame and the win screen
				// starts when it reaches y 220.
				if (reverseDirection) {
					// Goal reached: the trolley leaves the board downwards
					trolleyY += 10;

					if (trolleyY > 220) {
						trolleyY = 220;
						state = 5;
						stateTimer = 0;
					}
					trolleyReset = false;
					soundPlayer.stop();
				} else {
					// On a fall the move sound stops, the fall clip is played on a separate thread
					// and the lose screen starts with its timers cleared.
					try {
						soundPlayer.stop();
						soundPlayer.play("/res/sound/trollyFall.amr", 5);
						Thread play = new Thread(new AmrPlayTask(soundPlayer));
						play.start();
					} catch (Exception e) {

						e.printStackTrace();
					}
					trolleyReset = false;
					state = 6;
					// Vibration for 500 ms only when the vibration switch is on.
					if (soundPlayer.flags[1] == 1) {
						midlet.display.vibrate(500);
					}
					stateTimer = 0;
					workerFrame = 0;

				}
			}

			// The cart's cell is worked out from its pixel centre with a 20-pixel bias: x 160
			// gives (160 + 20 - 13) / 42 = column 3.
			startCol = (trolleyX + 20 - boardX) / cellWidth;
			startRow = (trolleyY + 20 - boardY) / cellHeight;
		}

	}

	/**
	 * When the canvas is hidden during play the game pauses behind the overlay and sound stops;
	 * the end screens are left as they are.
	 */
	public final void hideNotify() {
		if (state == 5 || state == 6)
			return;
		showingMenu = true;
		soundPlayer.close();

	}

	/**
	 * Frame loop: counts the frame, handles the intro timeout and the pending key, advances the
	 * animations unless paused, runs any pending tap, sleeps out the rest of 50 ms and repaints.
	 * Exceptions in the input step are printed and the loop carries on.
	 */
	public final void run() {
		Thread thisThread = Thread.currentThread();
		while (gameThread == thisThread) {
			// Counted before everything else, so stateTimer is at least 1 in any frame after a
			// state change.
			stateTimer++;
			lastFrameTime = System.currentTimeMillis();

			try {

				switch (state) {

				case 7:
					// The intro shows for just over 60 frames before the menu opens with its first
					// item highlighted.
					if (stateTimer > 60) {
						menuSelection = 0;
						setState((byte) 8);
					}
					break;

				}

				// Each case clears pendingKey after acting, so one key press is acted on once.
				switch (pendingKey) {

				case 6: // left soft key

					pendingKey = 0;
					// Left soft key: on the lose screen, after 30 frames, replays the saved board;
					// elsewhere it acts as fire.
					if (state == 6) {

						if (stateTimer > 30) {
							stateTimer = 0;
							restartLevel();
							firstRun = false;
						}
					} else {
						// This sets pendingKey to 5, which the next frame handles as fire.
						keyPressed(KEY_NUM5);
					}
					break;

				// Right soft key: backs out of sub-screens and loading to the menu, pauses play,
				// leaves the lose screen for the menu with a new game next, or exits from the
				// menu.
				case 7: // right soft key

					switch (state) {
					case 0:
					case 9:
					case 10:
					case 11:

						menuSelection = lastSelection;
						setState((byte) 8);
						break;

					case 2:

						soundPlayer.close();
						showingMenu = true;
						menuSelection = lastSelection;
						setState((byte) 8);
						break;

					case 6:

						soundPlayer.close();
						showingMenu = false;
						firstRun = true;
						menuSelection = lastSelection;
						setState((byte) 8);
						break;

					case 8:
						midlet.exit();
						break;

					}
					pendingKey = 0;
					break;

				case KEY_NUM2:

					switch (state) {

					case 2:
						// The cursor moves only while no overlay is shown and stops at the board
						// edges.
						if (state == 2 && !showingMenu && !showingSplash && cursorRow > 0) {
							cursorRow--;
						}
						break;

					// Up wraps from the top item to the last: index 4 in the pause menu (five
					// items), 3 in the main menu (four items).
					case 8:
						if (menuSelection > 0)
							menuSelection--;
						else if (showingMenu)
							menuSelection = 4;
						else {
							menuSelection = 3;
						}

						// Sets the highlight on the newly selected button; paint also highlights
						// by menuSelection.
						if (showingMenu) {
							switch (menuSelection) {
							case 0:
								continueButton.state = 1;
								break;
							case 1:
								newButton.state = 1;
								break;
							case 2:
								optionButton.state = 1;
								break;
							case 3:
								helpButton.state = 1;
								break;
							case 4:
								aboutButton.state = 1;
								break;
							}
						} else if (!showingMenu) {
							switch (menuSelection) {
							case 0:
								newButton.state = 1;
								break;
							case 1:
								optionButton.state = 1;
								break;
							case 2:
								helpButton.state = 1;
								break;
							case 3:
								aboutButton.state = 1;
								break;
							}
						}

						break;

					// The options screen has two rows, so up and down both toggle between them.
					case 9:

						if (menuSelection == 0) {
							menuSelection = 1;
							vibrateOnButton.state = 1;
							vibrateOffButton.state = 1;
						} else {
							menuSelection = 0;
							soundOnButton.state = 1;
							soundOffButton.state = 1;
						}
						break;

					case 10:

						// Each key press scrolls the help text 15 pixels, with the same limits as
						// dragging.
						helpPanel.labelY = helpPanel.labelY + 15;
						if (helpPanel.labelY > helpPanel.y) {
							helpPanel.labelY = helpPanel.y;
						} else if (helpPanel.labelY < helpPanel.y - 1540) {
							helpPanel.labelY = helpPanel.y - 1540;
						}
						break;
					}
					pendingKey = 0;
					break;

				case KEY_NUM4:
					// On the lose screen left and right toggle between yes (0) and no (1).
					if (state == 6) {
						if (menuSelection == 0)
							menuSelection = 1;
						else {
							menuSelection = 0;
						}
					} else if (state == 2 && !showingMenu && !showingSplash && cursorCol > 0) {
						cursorCol--;
					}
					pendingKey = 0;
					break;

				case KEY_NUM5:

					// Fire opens the highlighted menu item, or in the options screen flips the
					// highlighted switch.
					if (state == 8) {
						if (showingMenu) {
							switch (menuSelection) {
							case 0:
								lastSelection = menuSelection;
								continueButton.state = 1;
								setState((byte) 2);
								break;
							case 1:
								lastSelection = menuSelection;
								newButton.state = 1;
								firstRun = true;
								setState((byte) 0);
								break;
							case 2:
								lastSelection = menuSelection;
								optionButton.state = 1;
								setState((byte) 9);
								menuSelection = 0;
								break;
							case 3:
								lastSelection = menuSelection;
								helpButton.state = 1;
								setState((byte) 10);
								break;

							case 4:
								lastSelection = menuSelection;
								aboutButton.state = 1;
								setState((byte) 11);
								break;
							}
						} else {
							switch (menuSelection) {
							case 0:
								// lastSelection is set to 1, New's index in the pause menu,
								// because the next menu visit during play shows that layout.
								lastSelection = menuSelection + 1;
								newButton.state = 1;
								firstRun = true;
								setState((byte) 0);

								break;
							case 1:
								lastSelection = menuSelection;
								optionButton.state = 1;
								setState((byte) 9);
								break;
							case 2:
								lastSelection = menuSelection;
								helpButton.state = 1;
								setState((byte) 10);
								break;
							case 3:
								lastSelection = menuSelection;
								aboutButton.state = 1;
								setState((byte) 11);
								break;

							}

						}
					} else if (state == 9) {
						if (menuSelection == 0) {
							if (soundPlayer.flags[0] == 1) {
								soundPlayer.flags[0] = 0;
							} else {
								soundPlayer.flags[0] = 1;
							}

						} else if (menuSelection == 1) {
							if (soundPlayer.flags[1] == 1) {
								soundPlayer.flags[1] = 0;
							} else {
								soundPlayer.flags[1] = 1;
							}

						}
					} else if (state == 6) {

						// On the lose screen fire acts on the chosen answer after 30 frames: no
						// opens the menu, yes replays the saved board.
						if (stateTimer > 30) {
							if (menuSelection == 1) {
								soundPlayer.close();
								showingMenu = false;
								firstRun = true;
								menuSelection = lastSelection;
								setState((byte) 8);

							} else if (menuSelection == 0) {
								stateTimer = 0;
								restartLevel();
								firstRun = false;
							}
						}
					} else if (state == 2) {
						// Fire on the board acts as a tap 10 pixels inside the cursor cell; with
						// an overlay shown it taps (1, 1) to dismiss it.
						if (!showingMenu && !showingSplash) {
							pointerPressed(boardX + (cursorCol * cellWidth) + 10, boardY + (cursorRow * cellHeight) + 10);

						} else {

							pointerPressed(1, 1);
						}
					} else if (state == 5 && stateTimer > 10) {
						// pointerPressed still needs stateTimer above 29 before the win screen
						// reacts.
						pointerPressed(1, 1);
					}

					pendingKey = 0;
					break;

				case KEY_NUM6:

					if (state == 6) {
						if (menuSelection == 0)
							menuSelection = 1;
						else {
							menuSelection = 0;
						}
					} else if (state == 2 && !showingMenu && !showingSplash && cursorCol < (colCount - 1)) {
						cursorCol++;
					}
					pendingKey = 0;
					break;

				case KEY_NUM8:
					switch (state) {

					case 2:
						if (state == 2 && !showingMenu && !showingSplash && cursorRow < rowCount - 1) {
							cursorRow++;
						}
						break;

					case 8:
						if (showingMenu) {
							if (menuSelection < 4)
								menuSelection++;
							else
								menuSelection = 0;
						} else if (menuSelection < 3)
							menuSelection++;
						else
							menuSelection = 0;

						if (showingMenu) {
							switch (menuSelection) {
							case 0:
								continueButton.state = 1;
								break;
							case 1:
								newButton.state = 1;
								break;
							case 2:
								optionButton.state = 1;
								break;
							case 3:
								helpButton.state = 1;
								break;

							case 4:
								aboutButton.state = 1;
								break;

							}
						} else if (!showingMenu) {
							switch (menuSelection) {
							case 0:
								newButton.state = 1;
								break;
							case 1:
								optionButton.state = 1;
								break;
							case 2:
								helpButton.state = 1;
								break;
							case 3:
								aboutButton.state = 1;
								break;
							}

						}
						break;

					case 9:
						if (menuSelection == 0) {
							menuSelection = 1;
							vibrateOnButton.state = 1;
							vibrateOffButton.state = 1;

						} else {
							menuSelection = 0;
							soundOnButton.state = 1;
							soundOffButton.state = 1;
						}
						break;

					case 10:
						helpPanel.labelY -= 15;

						if (helpPanel.labelY > helpPanel.y) {
							helpPanel.labelY = helpPanel.y;
						} else if (helpPanel.labelY < helpPanel.y - 1540) {
							helpPanel.labelY = helpPanel.y - 1540;
						}
						break;
					}
					pendingKey = 0;
					break;

				}

			} catch (Exception exception) {

				exception.printStackTrace();
			}

			// Animations are paused while a menu or splash overlay is shown, except on the end screens
			if ((!showingMenu && !showingSplash) || state == 5 || state == 6) {
				// End screens add a second count per frame, so their 30-frame delays take about 15
				// frames, and the count is held at 30 or 31.
				if (state == 5) {
					stateTimer++;
					if (stateTimer > 30) {
						stateTimer = 30;
					}
				} else if (state == 6) {
					// The worker strip runs frames 1 to 4 and then stays on frame 4.
					workerFrame++;
					if (workerFrame > 3) {
						workerFrame = 4;
					}
					stateTimer++;
					if (stateTimer > 30) {
						stateTimer = 31;
					}
				} else {

					// The cart moves only in play with no overlay shown.
					if (state == 2 && !showingMenu && !showingSplash) {
						updateTrolley();
					}

					if (swappingRow || swappingCol) {

						// The in-between cells slide 10 pixels a frame; once past 42, after the
						// fifth frame, swapCells updates the grid and the slide marks are cleared.
						if (!swapPhase) {
							swapOffset += 10;
							if (swapOffset > cellWidth) {
								swapOffset = 0;
								swapPhase = true;

								swapCells(dragFromRow, dragFromCol, dragToRow, dragToCol);

								for (int row = 0; row < rowCount; row++)
									for (int col = 0; col < colCount; col++) {

										offsetYGrid[row][col] = 0x0;
										offsetXGrid[row][col] = 0x0;
									}

							}
						}

						// The moving piece covers one eighth of the distance per frame, rounded
						// down. For every distance from one to six cells that takes nine frames
						// (three cells: 126 pixels, 15 a frame, done at 135), so the grid update
						// on frame five always comes first.
						if (!swapDone) {
							int horizontalLength = Math.abs(dragFromRow == dragToRow ? dragFromCol - dragToCol : dragFromRow - dragToRow);
							int distance = horizontalLength * cellWidth;
							swapProgress += distance / 8;

							// Finishing clears the selection and both move flags, which lets the
							// next tap start a new move.
							if (swapProgress > distance) {
								swapDone = true;
								swapProgress = 0;
								dragFromRow = -1;
								dragFromCol = -1;
								dragToRow = -1;
								dragToCol = -1;
								swappingRow = false;
								swappingCol = false;
							}

						}
					}
				}
			}
			// Taps from the event thread are handled here, after this frame's animation step.
			if (pendingPointer != 0) {
				handleSwap();
			}

			// Frames faster than 50 ms are padded, about 20 frames a second; slower frames are not
			// shortened.
			frameDuration = System.currentTimeMillis() - lastFrameTime;
			if (frameDuration < 50) {
				try {
					Thread.sleep(50 - frameDuration);
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}

			// Asks for a repaint; paint runs on the event thread with the state left by this
			// frame.
			repaint();
		}

	}

	// Sine in degrees, scaled by 16384
	private static int sin(int angle) {

		// Brings the angle into 0 to 360: -90 becomes (-90 % 360) + 360 = 270, and 450 becomes 90.
		if (angle < 0) {
			angle = (angle % 360) + 360;
		} else if (angle > 360) {
			angle = angle % 360;
		}

		// The table holds 0 to 90 degrees scaled by 16384; other quadrants reuse it by symmetry.
		if (angle < 91) {
			return sinTable[angle];
		}

		if (angle < 181) {
			return sinTable[180 - angle];
		}

		// Third quadrant: sin(270) = -sinTable[90] = -16384.
		if (angle < 271) {
			return -sinTable[angle - 180];
		}

		// Fourth quadrant; 360 gives -sinTable[0], which is 0.
		return -sinTable[360 - angle];
	}

	/**
	 * These static setters store a shared image or value in the class field and return it, so one
	 * loaded set serves every canvas.
	 */
	static Image[] setPieceImages(Image pieceImages[]) {
		return GameCanvas.pieceImages = pieceImages;
	}

	static Image[] setWorkerFrames(Image workerFrames[]) {
		return GameCanvas.workerFrames = workerFrames;
	}

	static Image[] getPieceImages() {
		return pieceImages;
	}

	static Image[] getWorkerFrames() {
		return workerFrames;
	}

	static Image setCellImage(Image cellImage) {
		return GameCanvas.cellImage = cellImage;
	}

	static Image setBgTileImage(Image bgTileImage) {
		return GameCanvas.bgTileImage = bgTileImage;
	}

	static Image setLeftHudImage(Image leftHudImage) {
		return GameCanvas.leftHudImage = leftHudImage;
	}

	static Image setRightHudImage(Image rightHudImage) {
		return GameCanvas.rightHudImage = rightHudImage;
	}

	static Image setTopBorderImage(Image topBorderImage) {
		return GameCanvas.topBorderImage = topBorderImage;
	}

	static Image setBottomBorderImage(Image bottomBorderImage) {
		return GameCanvas.bottomBorderImage = bottomBorderImage;
	}

	static Image setRailImage(Image railImage) {
		return GameCanvas.railImage = railImage;
	}

	static Image setGateStandImage(Image gateStandImage) {
		return GameCanvas.gateStandImage = gateStandImage;
	}

	static Image setGateImage(Image gateImage) {
		return GameCanvas.gateImage = gateImage;
	}

	static Image setCartImage(Image cartImage) {
		return GameCanvas.cartImage = cartImage;
	}

	static Image setPlayAgainImage(Image playAgainImage) {
		return GameCanvas.playAgainImage = playAgainImage;
	}

	static Image setYouLoseImage(Image youLoseImage) {
		return GameCanvas.youLoseImage = youLoseImage;
	}

	static Image setYouWonImage(Image youWonImage) {
		return GameCanvas.youWonImage = youWonImage;
	}

	static Image[] setYesImages(Image yesImages[]) {

		return GameCanvas.yesImages = yesImages;
	}

	static Image[] getYesImages() {

		return GameCanvas.yesImages;
	}

	static Image[] setNoImages(Image noImages[]) {
		return GameCanvas.noImages = noImages;
	}

	static Image[] getNoImages() {
		return GameCanvas.noImages;
	}

	/**
	 * drawBoard's stripe loop only ends when this value is positive.
	 */
	static int setStripeHeight(int stripeHeight) {
		return GameCanvas.stripeHeight = stripeHeight;
	}

	static Image getBgTileImage() {
		return bgTileImage;
	}

	// Always switches to the level loading state, whatever state is passed
	static void enterLoadingLevel(GameCanvas canvas, byte requestedState) {
		// Goes through setState, so case 1 runs and builds a new level when firstRun is set.
		canvas.setState((byte) 1);
	}

}
