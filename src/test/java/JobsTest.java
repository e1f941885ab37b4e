/*
 * Plays each job end to end. Every test starts EMidlet afresh through Phone, presses keys on the
 * headless display and asserts on RaceCanvas fields read by reflection. Races are steered by
 * Phone.drive and finishFirst, and the stores SampleGame and SampleGame1 are read back with
 * GameData. The After method clears running so that the game loop stops before the next test
 * starts another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

/**
 * One test for each job of shared/JOBS.md, played through the keys of the game as EMidlet starts it.
 */
public class JobsTest {
    private Phone phone;

    /**
     * phone stays null when a test fails before the game is shown.
     */
    @After
    public void stop() throws Exception {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception {
        phone = Phone.start();
        // Read at once after start, the state must be 7, then turn to 9 within 5 s and to 8 within
        // 4 s more.
        assertEquals(7, phone.num("state"));
        phone.await("state", 9, 5000);
        phone.await("state", 8, 4000);
        assertEquals("QUICK RACE", ((String[]) phone.get("texts"))[17]);
    }

    @Test
    public void menuMovesOverItemsAndOpensOne() throws Exception {
        phone = Phone.menu();
        assertEquals(2, phone.num("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(3, phone.num("menuIndex"));
        // From 3, the two '8' presses and UP must land on 4, so together the '8' presses move down
        // two items.
        phone.press('8', '8', Phone.UP);
        assertEquals(4, phone.num("menuIndex"));
        phone.press(Phone.FIRE);
        assertEquals(4, phone.num("state"));
    }

    @Test
    public void helpAndAboutShowAndGoBack() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.num("state"));
        phone.press(Phone.FIRE);
        assertEquals(8, phone.num("state"));
        // Coming back from state 3 keeps menuIndex at 3, so two DOWNs reach 5; items 3, 4 and 5
        // open states 3, 4 and 5.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, phone.num("state"));
        phone.press(Phone.POUND);
        assertEquals(8, phone.num("state"));
    }

    @Test
    public void soundLowersAndRaisesTheVolume() throws Exception {
        phone = Phone.menu();
        // Two LEFTs leave volume 3, so the sound screen opens at 5.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.LEFT);
        assertEquals(3, phone.num("volumeLevel"));
        phone.press(Phone.RIGHT);
        assertEquals(4, phone.num("volumeLevel"));
        phone.press(Phone.FIRE);
        assertEquals(8, phone.num("state"));
    }

    @Test
    public void newGameOffersTheTwoModes() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("state"));
        assertEquals(1, phone.num("gameMode"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.num("gameMode"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("gameMode"));
        phone.press(Phone.POUND);
        assertEquals(8, phone.num("state"));
    }

    @Test
    public void quickRaceRunsToItsResultAndTheNextOneStarts() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(12, phone.num("state"));
        assertEquals(2, phone.num("carCount"));
        assertFalse(phone.is("started"));
        phone.await("started", Boolean.TRUE, 5000);
        // Steers for up to two minutes until fromSaved turns true; finished must then follow
        // within 2 s.
        phone.drive("fromSaved", Boolean.TRUE, 120000);
        phone.await("finished", Boolean.TRUE, 2000);
        int place = phone.num("racePosition");
        assertTrue("place " + place, place >= 1 && place <= 3);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.num("state"));
        // The same two FIREs start a fresh quick race, which must move on by at least one tile.
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.await("started", Boolean.TRUE, 5000);
        phone.await("tilesPassed", 1, 5000);
    }

    @Test
    public void tournamentRaceClearsTheTrackForTheWinner() throws Exception {
        phone = Phone.menu();
        // DOWN picks mode 2, whose FIRE leads to state 10 and then 13 before the race, where the
        // quick race went straight to 12.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(10, phone.num("state"));
        phone.press(Phone.FIRE);
        assertEquals(13, phone.num("state"));
        phone.press(Phone.FIRE);
        assertEquals(12, phone.num("state"));
        assertEquals(7, phone.num("carCount"));
        phone.await("started", Boolean.TRUE, 5000);
        phone.finishFirst();
        assertEquals(1, phone.num("racePosition"));
        assertEquals(1, phone.num("unlockedTrack"));
        // Records hold unlockedTrack then unlockedCar, as RulesTest's restart reads them; winning
        // the first track makes them 1 and 4.
        assertEquals(Arrays.asList("1", "4"), Phone.store("SampleGame"));
        phone.press(Phone.FIRE);
        assertEquals(10, phone.num("state"));
        // Back in state 10, the next track, index 1, is already chosen.
        assertEquals(1, phone.num("trackIndex"));
    }

    @Test
    public void firstPlaceOnTheLastTrackWinsTheTournament() throws Exception {
        phone = Phone.menu();
        phone.set("unlockedTrack", 5); // to race the last track without clearing the five before it
        // In state 13, LEFT wraps from track 0 to 5, which the raised unlockedTrack lets FIRE
        // accept.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(5, phone.num("trackIndex"));
        assertEquals(12, phone.num("state"));
        phone.set("phaseIndex", 9); // to reach the last straight after one bend
        phone.await("started", Boolean.TRUE, 5000);
        phone.finishFirst();
        // A win on the last track leads to state 15 rather than back to 10.
        phone.await("state", 15, 2000);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.num("state"));
    }

    @Test
    public void racePausesOpensTheMenuContinuesAndRestarts() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.await("started", Boolean.TRUE, 5000);
        phone.await("tilesPassed", 15, 5000);
        phone.press(Phone.STAR);
        assertTrue(phone.is("paused"));
        int tiles = phone.num("tilesPassed");
        Sprite rival = (Sprite) ((Vector) phone.get("sprites")).elementAt(0);
        int x = rival.getX(), y = rival.getY();
        Thread.sleep(500);
        // Half a second of pause must not move the race on.
        assertEquals(tiles, phone.num("tilesPassed"));

        phone.press(Phone.POUND);
        assertEquals(8, phone.num("state"));
        phone.press(Phone.UP);
        // While a race is under way, the menu has an item 1, reached by UP from 2.
        assertEquals(1, phone.num("menuIndex"));
        EventDispatcher.maxFps = 1; // a frame a second, to see the rivals before the race moves them on
        phone.press(Phone.FIRE);
        phone.await("inGame", Boolean.FALSE, 3000);
        rival = (Sprite) ((Vector) phone.get("sprites")).elementAt(0);
        // Continue must bring the rival back exactly where the pause left it.
        assertEquals(x, rival.getX());
        assertEquals(y, rival.getY());
        // Back to Phone.start's pace for the rest of the race.
        EventDispatcher.maxFps = 50;
        // SampleGame1 now holds the race in play: track 0, car 0 and mode 1, in RulesTest's order.
        assertEquals(Arrays.asList("0", "0", "1"), Phone.store("SampleGame1"));

        phone.press(Phone.STAR);
        assertFalse(phone.is("paused"));
        phone.await("tilesPassed", tiles + 1, 5000);
        phone.press('0');
        // '0' opens state 14, which STAR leaves for the race again; '0' then POUND restarts the
        // race from zero tiles.
        assertEquals(14, phone.num("state"));
        phone.press(Phone.STAR);
        assertEquals(12, phone.num("state"));
        phone.press('0', Phone.POUND);
        assertEquals(12, phone.num("state"));
        assertFalse(phone.is("started"));
        assertEquals(0, phone.num("tilesPassed"));
        phone.await("started", Boolean.TRUE, 5000);
    }

    @Test
    public void hiddenRaceWaitsBehindTheQuitPrompt() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.await("started", Boolean.TRUE, 5000);
        phone.hideAndShow();
        // Coming back from another screen shows an overlay and holds the race still until STAR.
        assertTrue(phone.is("showingOverlay"));
        int tiles = phone.num("tilesPassed");
        Thread.sleep(500);
        assertEquals(tiles, phone.num("tilesPassed"));
        phone.press(Phone.STAR);
        assertFalse(phone.is("showingOverlay"));
        phone.await("tilesPassed", tiles + 1, 5000);

        phone.hideAndShow();
        phone.press(Phone.POUND);
        assertFalse(phone.is("running"));
        awaitExit();
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.UP);
        // Outside a race, UP from 2 wraps to 6, the last item, whose FIRE ends the MIDlet.
        assertEquals(6, phone.num("menuIndex"));
        phone.press(Phone.FIRE);
        phone.await("running", Boolean.FALSE, 2000);
        awaitExit();
    }

    // Waits while EMidlet is current: once it is destroyed, the host may be between it and its launcher,
    // with no MIDlet current.
    private static void awaitExit() throws InterruptedException {
        // At most 100 polls of 20 ms each; String.valueOf turns a null current MIDlet into "null",
        // which also counts as gone.
        for (int i = 0; i < 100 && String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("EMidlet"); i++) {
            Thread.sleep(20);
        }
        assertFalse(String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("EMidlet"));
    }
}
