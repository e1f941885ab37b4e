/*
 * Checks BitmapFont.drawString by drawing three anchored strings onto a blank 12x6 image and
 * comparing whole pixel rows.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {
    private static final int W = 0xFFFFFFFF, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

    @BeforeClass
    public static void host() {
        Headless.main(new String[] {"--resizableDevice", "240", "320"});
    }

    // A strip of three 2x2 cells, red, green and blue, for "ABC"; the font leaves 1 px after each char.
    private static BitmapFont font() {
        int[] strip = {R, R, G, G, B, B, R, R, G, G, B, B};
        return new BitmapFont(Image.createRGBImage(strip, 6, 2, true), "ABC", 1);
    }

    private static int[] row(Image image, int y) {
        int[] pixels = new int[image.getWidth()];
        image.getRGB(pixels, 0, pixels.length, 0, y, pixels.length, 1);
        return pixels;
    }

    @Test
    public void drawsEachCharFromItsCellAtTheAnchorAndStepsOverOthers() {
        Image image = Image.createImage(12, 6);
        Graphics g = image.getGraphics();
        // A lands at x 0. The space is not in ABC, so nothing is drawn for it, but x still steps
        // 3, and C lands at x 6.
        font().drawString(g, "A C", 0, 0, Graphics.TOP | Graphics.LEFT);
        // The width is 2 * (2 + 1) = 6, so RIGHT at 12 starts at x 6: C fills 6-7 and B fills 9-10
        // of rows 2-3.
        font().drawString(g, "CB", 12, 2, Graphics.TOP | Graphics.RIGHT);
        // A width of 3 and a height of 2, centred on (6, 5), give x 5 and y 4, so green fills
        // columns 5-6 of rows 4-5.
        font().drawString(g, "B", 6, 5, Graphics.HCENTER | Graphics.VCENTER);
        assertArrayEquals(new int[] {R, R, W, W, W, W, B, B, W, W, W, W}, row(image, 0));
        assertArrayEquals(new int[] {W, W, W, W, W, W, B, B, W, G, G, W}, row(image, 3));
        assertArrayEquals(new int[] {W, W, W, W, W, G, G, W, W, W, W, W}, row(image, 4));
    }
}
