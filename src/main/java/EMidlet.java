/*
 * Shows the game: the first startApp builds the single RaceCanvas, and each later call makes that
 * same canvas current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet {
    private RaceCanvas canvas;

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new RaceCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
