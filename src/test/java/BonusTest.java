/*
 * Checks that one level-1 win with a stored total of 7000 loads level 11 and shows its intro (text
 * 57). Leaving that level through the pause menu writes "true" to record 5. A second level-1 win
 * then goes straight back to level select. The helper plays level 1 from level select and waits
 * for the hero's energy to reach zero before it reads the result text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BonusTest
{
    private static void winLevelOneFromLevelSelect() throws InterruptedException
    {
        Phone.openLevel(1);
        Phone.winLevel1();
        Phone.waitFor("the rope to run out", () -> Phone.num(Phone.hero(), "energy") == 0);
        Phone.readText();
    }

    @Test
    public void bonusLevelIsOfferedOnceWhenTheTotalPasses7000() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        // The total is set directly so that a single level-1 win takes it past 7000.
        Phone.set(Phone.type("DesertGame"), "score", 7000);
        Phone.choose("Play");
        Phone.press(Phone.FIRE);
        winLevelOneFromLevelSelect();

        Phone.waitState(3);
        assertEquals(11, Phone.num(Phone.game(), "levelId"));
        Phone.waitFor("the bonus level's intro", Phone::textShown);
        assertEquals(Phone.text(57), Phone.shownText());
        Phone.readText();
        // Left soft opens the pause menu, and four downs reach its fifth item, Exit to menu.
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals("true", Phone.record(5));

        winLevelOneFromLevelSelect();
        Phone.waitState(2);
        // The second win lands in level select (mode 3) and does not load level 11 again.
        assertEquals(3, Phone.num(Phone.game(), "menuMode"));
    }
}
