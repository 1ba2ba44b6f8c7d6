/*
 * Plays level 1, opened once for the class, with the tests in name order. The crash test restarts
 * the level and reads its intro, so the win test starts from a fresh run. A crash leaves the total
 * at 0. A win adds its points to the total, the high scores and record 4, and unlocks the next
 * level in record 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest
{
    @BeforeClass
    public static void inLevelOne() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        Phone.campaign(1);
    }

    @Test
    public void crashOnTheGroundShowsTheFailureAndRestartsTheLevel() throws Exception
    {
        // Falling to y 1500 without opening the rope makes the hero crash.
        Phone.jump();
        Phone.fall(30, 800);
        Phone.fall(70, 1500);
        assertTrue((Boolean) Phone.get(Phone.hero(), "crashed"));
        Phone.waitFor("the failure text", Phone::textShown);
        assertEquals(Phone.text(29), Phone.shownText());
        Phone.readText();
        Phone.restarted();
        assertEquals(0, Phone.num(Phone.type("DesertGame"), "score"));
    }

    @Test
    public void levelWonAddsItsPointsToTheTotalAndTableUnlocksTheNextAndGoesBack() throws Exception
    {
        Phone.winLevel1();
        assertEquals(Phone.text(28), Phone.shownText());
        // The score is read only once the rope has used up all the energy, because it keeps rising
        // while the hero is pulled up.
        Phone.waitFor("the rope to run out", () -> Phone.num(Phone.hero(), "energy") == 0);
        int points = Phone.num(Phone.hero(), "score");
        Phone.readText();
        Phone.waitState(2);

        // Reading the success text leads to level select (mode 3).
        assertEquals(3, Phone.num(Phone.game(), "menuMode"));
        assertEquals(points, Phone.num(Phone.type("DesertGame"), "score"));
        assertEquals("" + points, Phone.record(4));
        assertEquals(points + "|0|0|0|0|", Phone.record(3));
        // Flag 2, the third level, is now set and saved in record 2.
        assertTrue(((boolean[]) Phone.get(Phone.type("DesertGame"), "achievementFlags"))[2]);
        assertTrue(Phone.record(2).startsWith("true|true|true|false|"));
    }
}
