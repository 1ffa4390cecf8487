/*
 * A rectangular on-screen button that tracks a press/release pair from touch coordinates. It draws
 * itself either from two images (normal and pressed) or as a coloured box with a text label.
 * press() arms the button only when the point falls inside it, moving state from 0 to 1 and
 * remembering touchY. release() then reports a click only if the release point is still inside.
 * state indexes both the images and colors arrays, so it must stay 0 or 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button {
    int x;
    int y;
    int width;
    int height;
    byte state = 0;
    /**
     * Only kind 2 selects the sprite collision test in press(); every constructor here leaves it
     * at 1, so the rectangle test is used.
     */
    private byte kind = 1;
    private Image[] images;
    private Sprite sprite;
    /**
     * Fill colour per state; an entry of -1 makes paint() skip the fill for that state.
     */
    private int[] colors = new int[]{0, 16711680};
    String label = "button";
    private int mode = 0;
    /**
     * Absolute label position: the button origin plus the text offset given to the six-argument
     * constructor.
     */
    int labelX;
    int labelY;
    /**
     * Shared by all buttons so each gets a distinct default label, button1, button2 and so on.
     */
    private static byte count;
    int touchY;

    public final void setPosition(int px, int py) {
        this.x = px;
        this.y = py;
    }

    /**
     * The image array is allocated but empty, so paint() takes the image branch and draws nothing
     * until images are set.
     */
    public Button() {
        this.images = new Image[2];
    }

    /**
     * Box-style button: both fill colours are set to -1, so only the label is drawn. Example: at
     * (10, 20) with offsets (4, 6) the label sits at (14, 26).
     */
    public Button(int px, int py, int w, int ph, int tx, int ty) {
        this.x = px;
        this.y = py;
        this.width = w;
        this.height = ph;
        colors[0] = -1;
        colors[1] = -1;
        this.kind = 1;
        ++count;
        this.label = "button" + count;
        this.labelX = x+tx;
        this.labelY = y+ty;
    }

    /**
     * Each load failure is ignored. If only the first image loads, it doubles as the pressed
     * image. Size comes from the first image that loaded, or stays 0 if neither did.
     */
    public Button(int px, int py, String first, String second) {
        this.x = px;
        this.y = py;
        if (this.images == null) {
            this.images = new Image[2];
        }

        try {
            this.images[0] = Image.createImage(first);
        } catch (Exception e) {
        }

        try {
            this.images[1] = Image.createImage(second);
        } catch (Exception e) {
        }

        if (this.images[1] == null && this.images[0] != null) {
            this.images[1] = this.images[0];
        }

        if (this.images[0] != null) {
            this.width = this.images[0].getWidth();
            this.height = this.images[0].getHeight();
        } else if (this.images[1] != null) {
            this.width = this.images[1].getWidth();
            this.height = this.images[1].getHeight();
        }

        this.kind = 1;
        ++count;
        this.label = "button" + count;
    }

    /**
     * Returns true only on the transition into the pressed state; while already pressed it returns
     * false without testing.
     */
    public final boolean press(int ax, int ay) {
        boolean pressed = false;
        if (this.state == 0) {
            boolean newState = false;
            if (this.kind == 2 && this.images != null) {
                if (this.sprite == null) {
                    // A 2x2 sprite stands in for the touch point so collidesWith can test it
                    // against the image's bounds placed at the button origin, with pixel-level
                    // checking off.
                    this.sprite = new Sprite(Image.createImage(2, 2));
                }

                this.sprite.setPosition(ax, ay);
                if (this.images[0] != null) {
                    newState = this.sprite.collidesWith(this.images[0], x, y, false);
                } else {
                    newState = this.sprite.collidesWith(this.images[1], x, y, false);
                }
            } else {
                // Bounds are strict on every side, so a touch exactly on an edge misses. Example:
                // x=10 and width=40 accept ax from 11 to 49.
                newState = ax > this.x && ax < this.x + this.width && ay > this.y && ay < this.y + this.height;
            }

            pressed = newState;
            if (newState) {
                this.state = 1;
                touchY = ay;
            }
        }

        return pressed;
    }

    /**
     * Resets to idle and re-runs press() with the release point as a hit test. If that re-arms the
     * button, the point is still inside, so state is cleared again and a click is reported. A
     * release with no prior press returns false.
     */
    public final boolean release(int ax, int ay) {
        if (this.state == 1) {
            this.state = 0;
            this.press(ax, ay);
            if (this.state == 1) {
                this.state = 0;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Image buttons draw the image for the current state at (x, y), top-left anchored; box buttons
     * draw the optional fill, then the label in black.
     */
    public final void paint(Graphics g) {
        if (this.images != null) {
            if (this.images[this.state] != null) {
            	 g.drawImage(this.images[this.state], this.x, this.y, Graphics.LEFT | Graphics.TOP);
            }
            
          
        }

        else {
            if (this.colors[this.state] != -1) {
                g.setColor(this.colors[this.state]);
                g.fillRect(this.x, this.y, this.width, this.height);
            }

            g.setColor(0x000000);
            g.drawString(this.label, this.labelX, this.labelY, Graphics.LEFT | Graphics.TOP);
        }

    }
}
