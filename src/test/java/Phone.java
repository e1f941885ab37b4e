import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * The game as a phone runs it: EMidlet started by MicroEmulator's headless mode, keys sent through the
 * host's display, the game's state read from its fields.
 */
final class Phone {
    /**
     * The arrow and select codes of the emulated device. STAR and POUND are '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    final Object game;

    private Phone(Object game) {
        this.game = game;
    }

    // Starts the game, painting at twice a phone's pace (25 frames a second) so that a race takes half the time.
    static Phone start() throws Exception {
        // maxFps is static, so it is set before every start, and it stays set for later tests.
        EventDispatcher.maxFps = 50;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "EMidlet"});
        return shown();
    }

    // The game, once EMidlet has made it current.
    private static Phone shown() throws Exception {
        // Waits up to 100 × 20 ms = 2 s for a GameCanvas to become current. After that, anything
        // else, or nothing, fails.
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(20);
        }
        Object game = display().getCurrent();
        if (game == null || !game.getClass().getName().equals("RaceCanvas")) {
            throw new AssertionError("EMidlet did not show the game: " + game);
        }
        return new Phone(game);
    }

    // Starts the game and waits for its main menu.
    static Phone menu() throws Exception {
        Phone phone = start();
        // Ten seconds to get past the logo and splash.
        phone.await("state", 8, 10000);
        return phone;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            // Without this wait, the next key or the caller's read could come before the game has
            // handled this key.
            handled();
        }
    }

    // Waits until the display has handled the events sent before, such as keys or a paint under way.
    static void handled() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the Runnable after the events already queued. The result of await is
        // not checked, so after 5 s the call simply returns.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    // Holds a key longer than the second between two reads of the steering.
    void hold(int key, long millis) throws InterruptedException {
        // There is no handled() after the release: the caller reads the effect after the hold.
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    // Steers the car back towards the middle of the road whenever it drifts, until the field holds the value.
    void drive(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(name) + "; speed " + num("speed") + ", phase " + num("phaseIndex"));
            }
            int off = offCentre();
            // More than 20 px off, the key is held until the car crosses the middle (the product's
            // sign flips or hits 0). It is held for at most 2 s, or until the field reaches the
            // value.
            if (Math.abs(off) > 20) {
                int key = off > 0 ? LEFT : RIGHT;
                display().keyPressed(key);
                long stop = System.currentTimeMillis() + 2000;
                while (offCentre() * off > 0 && System.currentTimeMillis() < stop && !value.equals(get(name))) {
                    Thread.sleep(10);
                }
                display().keyReleased(key);
            }
            Thread.sleep(10);
        }
    }

    // How far the car's middle stands right of the road's middle.
    int offCentre() throws Exception {
        Sprite car = (Sprite) get("carSprite");
        int tile = num("lastHitTile");
        Image road = (Image) ((Vector) get("tiles")).elementAt(tile);
        // For example, a car at x 100, 20 wide, on a tile at 80, 40 wide: 110 - 100 = 10 px right.
        // lastHitTile indexes both tiles and tileX.
        return car.getX() + car.getWidth() / 2 - ((int[]) get("tileX"))[tile] - road.getWidth() / 2;
    }

    // Drives to the last straight, moves the rivals far behind the car, where the race counts them as passed
    // (to finish first without out-driving them), and drives on past the finish line.
    void finishFirst() throws Exception {
        drive("phaseIndex", 10, 120000);
        Vector rivals = (Vector) get("sprites");
        for (int i = 0; i < rivals.size(); i++) {
            Sprite rival = (Sprite) rivals.elementAt(i);
            rival.setPosition(rival.getX(), 2000 + 100 * i);
        }
        drive("fromSaved", Boolean.TRUE, 60000);
        await("finished", Boolean.TRUE, 2000);
    }

    // The records of a store, read with the game's own GameData.
    static Vector store(String name) {
        GameData data = new GameData();
        data.open(name);
        Vector records = data.readAll();
        data.close();
        return records;
    }

    // Starts EMidlet again on the same phone, its record stores kept.
    Phone restart() throws Exception {
        // Setting running false ends the old loop before initMIDlet starts EMidlet again on the
        // same host.
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone phone = shown();
        phone.await("state", 8, 10000);
        return phone;
    }

    // Another screen comes over the game (a call, say), then the game is shown again.
    void hideAndShow() throws InterruptedException {
        Displayable canvas = display().getCurrent();
        display().setCurrent(new Form("Incoming call"));
        // Each screen is left current for 500 ms before the next change.
        Thread.sleep(500);
        display().setCurrent(canvas);
        Thread.sleep(500);
    }

    Object get(String name) throws Exception {
        return field(name).get(this.game);
    }

    int num(String name) throws Exception {
        // Field.get boxes an int field as an Integer. A field of any other type throws
        // ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        // An int field must be given an Integer, which Field.set unboxes.
        field(name).set(this.game, value);
    }

    void await(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // equals needs the same boxed type as the field: Integer for int, Boolean for boolean. Any
        // other type never matches and runs to the timeout.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    // Ends the game's loop, which would otherwise spin on after the test.
    void stop() throws Exception {
        set("running", Boolean.FALSE);
    }

    private Field field(String name) throws NoSuchFieldException {
        // Climbs through the superclasses, so fields declared above the game's own class are found
        // too. setAccessible opens private ones.
        for (Class<?> c = this.game.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
