/*
 * Checks the rules beneath the jobs through the same Phone: menu wrapping, volume bounds, locked
 * choices, unlocks kept across a restart, the stored race in play, and speed on and off the road.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the jobs rest on, played through the keys of the game as EMidlet starts it.
 */
public class RulesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    @Test
    public void menuWrapsAndOffersContinueOnlyDuringARace() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.UP);
        assertEquals(6, phone.num("menuIndex"));
        // Outside a race, the menu runs from 2 to 6 and wraps both ways.
        phone.press(Phone.DOWN);
        assertEquals(2, phone.num("menuIndex"));

        // FIRE, FIRE starts a quick race, and POUND returns to the menu with that race still under
        // way.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.POUND);
        assertEquals(8, phone.num("state"));
        phone.press(Phone.UP);
        assertEquals(1, phone.num("menuIndex"));
        // With a race under way, the menu runs from 1 to 6 and wraps both ways.
        phone.press(Phone.UP);
        assertEquals(6, phone.num("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("menuIndex"));
    }

    @Test
    public void volumeStaysWithinZeroToFiveAndZeroMutes() throws Exception {
        phone = Phone.menu();
        // RIGHT from the opening 5 stays at 5.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT);
        assertEquals(5, phone.num("volumeLevel"));
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertTrue(phone.is("soundEnabled"));
        // Four LEFTs reach 1 with sound still on; two more reach 0, the second held at the floor,
        // and 0 turns the sound off.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.num("volumeLevel"));
        assertFalse(phone.is("soundEnabled"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("volumeLevel"));
        assertTrue(phone.is("soundEnabled"));
    }

    @Test
    public void lockedCarsAndTracksCannotBeChosen() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        // LEFT wraps the car choice to 7, which is locked, so FIRE keeps state 10.
        assertEquals(7, phone.num("carIndex"));
        assertEquals(10, phone.num("state"));
        // Three LEFTs reach car 4, which FIRE accepts.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(13, phone.num("state"));
        phone.press(Phone.RIGHT, Phone.FIRE);
        // Track 1 is locked at the start, so FIRE stays in state 13.
        assertEquals(1, phone.num("trackIndex"));
        assertEquals(13, phone.num("state"));
        phone.press(Phone.POUND, Phone.POUND);
        assertEquals(2, phone.num("state"));
    }

    @Test
    public void clearingTheThirdTrackUnlocksTheNextCarTooForTheNextStart() throws Exception {
        phone = Phone.menu();
        phone.set("unlockedTrack", 2); // to race the third track without clearing the two before it
        // Two RIGHTs choose track 2, allowed by the raised unlockedTrack.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(12, phone.num("state"));
        phone.set("phaseIndex", 9); // to reach the last straight after one bend
        phone.await("started", Boolean.TRUE, 5000);
        phone.finishFirst();
        // Clearing track 2 makes the records 3 and 5: unlockedTrack, then unlockedCar.
        assertEquals(Arrays.asList("3", "5"), Phone.store("SampleGame"));

        // A restart reads both back from the kept store.
        phone = phone.restart();
        assertEquals(3, phone.num("unlockedTrack"));
        assertEquals(5, phone.num("unlockedCar"));
    }

    @Test
    public void raceInPlayIsKeptAndReadBack() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.FIRE, Phone.POUND, Phone.UP, Phone.FIRE);
        phone.await("inGame", Boolean.FALSE, 2000);
        assertEquals(Arrays.asList("0", "0", "1"), Phone.store("SampleGame1"));

        StoreUtil.deleteStore("SampleGame1"); // other values than the race's own show that they are read back
        GameData data = new GameData();
        data.open("SampleGame1");
        // Written in the order track, car, mode, as the asserts below read them.
        data.write("2");
        data.write("3");
        data.write("2");
        data.close();
        phone.press(Phone.POUND);
        assertEquals(2, phone.num("trackIndex"));
        assertEquals(3, phone.num("carIndex"));
        assertEquals(2, phone.num("gameMode"));
        // Reading the race back leaves SampleGame1 with no records.
        assertEquals(new Vector(), Phone.store("SampleGame1"));
    }

    @Test
    public void speedBuildsOnTheRoadAndFallsOffIt() throws Exception {
        phone = Phone.menu();
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.await("started", Boolean.TRUE, 5000);
        phone.await("speed", 10, 2000);
        // Held past a steering read, LEFT takes the car off the road, and its speed must fall
        // below 5.
        phone.hold(Phone.LEFT, 2500);
        assertFalse(phone.is("onTrack"));
        assertTrue("speed " + phone.num("speed"), phone.num("speed") < 5);
    }
}
