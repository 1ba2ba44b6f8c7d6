/*
 * Drives the game from the menu through its tutorial and checks each hint step in order against
 * string 71 plus the step number, along with whether the pointer hint shows. Between steps it
 * presses fire or calls fall, asserting hero states so that each hint waits for its move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest
{
    /**
     * Step 3 expects string 74; the pointer frame is checked only when the hint shows, and
     * readText lets the next step appear.
     */
    private static void showsStep(int step, boolean pointer, int frame) throws InterruptedException
    {
        Phone.waitFor("tutorial step " + step, Phone::textShown);
        assertEquals(Phone.text(71 + step), Phone.shownText());
        assertEquals(pointer, Phone.get(Phone.game(), "showHint"));
        if (pointer)
        {
            assertEquals(frame, Phone.num(Phone.get(Phone.game(), "pointerSprite"), "frameIndex"));
        }
        Phone.readText();
    }

    @Test
    public void hintsWaitForEachMoveAndTheRopeEndsIt() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        Phone.choose("Play");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        showsStep(0, false, 0);
        showsStep(1, true, 2);
        // The pause shows that step 2 does not start without input.
        Thread.sleep(500);
        assertEquals("it waits for the run", 4, Phone.heroState());

        Phone.press(Phone.FIRE);
        showsStep(2, true, 2);
        Phone.press(Phone.FIRE);
        showsStep(3, true, 0);
        Phone.press(Phone.FIRE);
        assertEquals("no rope before its step", 1, Phone.heroState());

        for (int step = 4; step < 8; step++)
        {
            while (!Phone.textShown())
            {
                // Each call lowers the target ten below the current y.
                Phone.fall(30, Phone.y() + 10);
            }
            assertEquals(Phone.text(71 + step), Phone.shownText());
            Phone.readText();
        }
        assertTrue((Boolean) Phone.get(Phone.game(), "showHint"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.heroState());
        Phone.waitFor("the last step", Phone::textShown);
        assertEquals(Phone.text(79), Phone.shownText());
        Phone.readText();
        Phone.waitState(2);
        // Record 4 must have changed from "0".
        assertFalse("0".equals(Phone.record(4)));
    }
}
