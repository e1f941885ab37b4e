/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.game.Sprite (2.0.4), which finds a frame's
 * place for pixel-level collision by its rows where MIDP numbers frames row by row across the columns,
 * so that the last frames of a sheet of more columns than rows throw. It goes ahead of MicroEmulator's
 * Sprite on the classpath when the game runs or is tested, and stays out of the game's jar. Only the
 * members the game calls are here; the rest comes from MicroEmulator's Layer.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    private Image image;
    private int columns;
    private int frameCount;
    private int frame;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
    }

    // Frames are numbered row by row; a sheet with fewer frames than the current one starts again at 0.
    public void setImage(Image image, int frameWidth, int frameHeight) {
        // A frame size below 1 is not caught here: 0 ends in ArithmeticException. MIDP's Sprite
        // throws IllegalArgumentException for it.
        if (image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException("image size is not a multiple of the frame size");
        }
        this.image = image;
        this.columns = image.getWidth() / frameWidth;
        this.frameCount = this.columns * (image.getHeight() / frameHeight);
        if (this.frame >= this.frameCount) {
            this.frame = 0;
        }
        setSize(frameWidth, frameHeight);
    }

    public void setFrame(int frame) {
        if (frame < 0 || frame >= this.frameCount) {
            throw new IndexOutOfBoundsException("frame " + frame);
        }
        this.frame = frame;
    }

    public final int getFrame() {
        return this.frame;
    }

    public void nextFrame() {
        this.frame = (this.frame + 1) % this.frameCount;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(this.image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!other.isVisible() || !isVisible()) {
            return false;
        }
        return overlaps(other.getX(), other.getY(), other.getWidth(), other.getHeight(), pixelLevel ? other.image : null, other.frameX(), other.frameY());
    }

    public final boolean collidesWith(Image other, int x, int y, boolean pixelLevel) {
        if (!isVisible()) {
            return false;
        }
        return overlaps(x, y, other.getWidth(), other.getHeight(), pixelLevel ? other : null, 0, 0);
    }

    private int frameX() {
        return (this.frame % this.columns) * getWidth();
    }

    private int frameY() {
        return (this.frame / this.columns) * getHeight();
    }

    // Whether this frame's box meets the box (x, y, width, height); with otherImage, whether a pixel
    // that is not transparent in both this frame and otherImage (its box at otherX, otherY) lies in the overlap.
    private boolean overlaps(int x, int y, int width, int height, Image otherImage, int otherX, int otherY) {
        int left = Math.max(getX(), x);
        int top = Math.max(getY(), y);
        int right = Math.min(getX() + getWidth(), x + width);
        int bottom = Math.min(getY() + getHeight(), y + height);
        if (left >= right || top >= bottom) {
            return false;
        }
        if (otherImage == null) {
            return true;
        }
        int w = right - left;
        int h = bottom - top;
        int[] mine = new int[w * h];
        int[] theirs = new int[w * h];
        this.image.getRGB(mine, 0, w, frameX() + left - getX(), frameY() + top - getY(), w, h);
        otherImage.getRGB(theirs, 0, w, otherX + left - x, otherY + top - y, w, h);
        for (int i = 0; i < mine.length; i++) {
            if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }
}
