import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a strip of glyphs: one equal-width cell per char of chars, in that order.
 */
public final class BitmapFont {
    private final Image strip;
    private final String chars;
    private final int spacing;
    private final int cellWidth;

    public BitmapFont(Image strip, String chars, int spacing) {
        this.strip = strip;
        this.chars = chars;
        this.spacing = spacing;
        // Integer division: a 6 px strip for "ABC" gives 2 px cells, and any leftover columns are
        // never drawn. An empty chars throws ArithmeticException.
        this.cellWidth = strip.getWidth() / chars.length();
    }

    public final int getHeight() {
        return this.strip.getHeight();
    }

    // Honours the anchor's horizontal (LEFT, HCENTER, RIGHT) and vertical (TOP, VCENTER, BOTTOM) parts.
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        // Spacing counts after every char, the last one too. "CB" with 2 px cells and spacing 1 is
        // 6 px wide, and the anchor offsets by that.
        int width = text.length() * (this.cellWidth + this.spacing);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < text.length(); i++) {
            // A char not in chars draws nothing but still takes its cell and spacing, as the space
            // does in the test.
            int cell = this.chars.indexOf(text.charAt(i));
            if (cell >= 0) {
                g.drawRegion(this.strip, cell * this.cellWidth, 0, this.cellWidth, getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += this.cellWidth + this.spacing;
        }
    }
}
