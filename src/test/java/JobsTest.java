import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each job of shared/JOBS.md, played through the keys of the game as EMidlet starts it.
 */
public class JobsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception {
        phone = Phone.start();
        assertEquals(7, phone.num("state"));
        phone.await("state", 9, 5000);
        phone.await("state", 8, 4000);
        assertEquals("QUICK RACE", ((String[]) phone.get("helpTexts"))[17]);
    }
}
