/*
 * Checks GameData on MicroEmulator's record stores: records survive a close and reopen in the
 * order written, and deleting a store empties it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class GameDataTest {
    @BeforeClass
    public static void host() {
        Headless.main(new String[] {"--resizableDevice", "240", "320"});
    }

    @Test
    public void recordsComeBackInTheOrderWritten() {
        GameData data = new GameData();
        data.open("order");
        data.write("5");
        data.write("0");
        data.write("12");
        data.close();
        // Reopened so that the values come from the store, not from the handle that wrote them.
        data.open("order");
        assertEquals(Arrays.asList("5", "0", "12"), data.readAll());
        data.close();
    }

    @Test
    public void deletedStoreOpensEmptyAndDeletingAMissingOneIsNoError() {
        GameData data = new GameData();
        data.open("deleted");
        data.write("1");
        data.close();
        StoreUtil.deleteStore("deleted");
        // The second delete finds no store and must pass without error.
        StoreUtil.deleteStore("deleted");
        data.open("deleted");
        // Opening creates the store afresh, with no records.
        assertEquals(new Vector(), data.readAll());
        data.close();
    }
}
