/*
 * Runs inside level 1, which is opened once for the class, with the tests in name order. The first
 * test ends with the game unpaused and controls enabled, and the second starts from there. The
 * first test hides the canvas behind a Form to force a pause and stop the music, then shows the
 * canvas again. The second walks the pause menu: it toggles sound and vibration, checks records 0
 * and 1, then uses Continue, Restart and Exit to menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    @BeforeClass
    public static void inLevelOne() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        Phone.campaign(1);
    }

    private static boolean paused()
    {
        return (Boolean) Phone.get(Phone.game(), "popupVisible");
    }

    private static String[] pauseItems()
    {
        return (String[]) Phone.get(Phone.get(Phone.game(), "pauseMenu"), "items");
    }

    @Test
    public void hidingTheCanvasStopsTheMusicAndPausesShowingItResumesTheMusic() throws Exception
    {
        Class<?> desert = Phone.type("DesertGame");
        // Music is turned on and started by hand, because the shared setup answered the sound
        // prompt with music off.
        Phone.set(desert, "musicEnabled", true);
        Phone.call(desert, "playMusic", -1);
        Display display = (Display) Phone.get(Phone.type("Main"), "display");
        Displayable canvas = display.getCurrent();

        // Showing another Displayable hides the canvas, which opens the pause menu and sets
        // midiPlayer to null.
        display.setCurrent(new Form("Call"));
        Phone.waitFor("the pause menu", PauseTest::paused);
        assertNull(Phone.get(desert, "midiPlayer"));
        // Showing the canvas again restarts the music but leaves the pause menu open until fire
        // closes it.
        display.setCurrent(canvas);
        Phone.waitFor("the music", () -> Phone.get(desert, "midiPlayer") != null);
        assertTrue(paused());

        Phone.press(Phone.FIRE);
        assertFalse(paused());
        assertTrue((Boolean) Phone.get(Phone.game(), "controlsEnabled"));
    }

    @Test
    public void pauseMenuContinuesTogglesRestartsAndExits() throws Exception
    {
        // With music off, the Sound item at index 2 reads "Sound off".
        Phone.set(Phone.type("DesertGame"), "musicEnabled", false);
        // Fire starts the run-up and left soft pauses it. While paused, x stays the same over 300
        // ms.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(paused());
        assertArrayEquals(new String[] {"Continue", "Restart", "Sound off", "Vibration on", "Exit to menu"}, pauseItems());
        int x = Phone.x();
        Thread.sleep(300);
        assertEquals("the run stands still", x, Phone.x());

        // Two downs reach Sound, and fire turns it on and saves "true" to record 0. One more down
        // and fire turn vibration off and save "false" to record 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Sound on", pauseItems()[2]);
        assertEquals("true", Phone.record(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Vibration off", pauseItems()[3]);
        assertEquals("false", Phone.record(1));
        for (int i = 0; i < 3; i++)
        {
            Phone.press(Phone.UP);
        }
        // Right soft closes the pause menu and the run carries on.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(paused());
        Phone.waitFor("the run to go on", () -> Phone.x() != x);

        // Right soft opens the menu again, one down selects Restart, and fire restarts the level
        // with the hero in state 4 at x 384.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(paused());
        assertEquals(4, Phone.heroState());
        assertEquals(384, Phone.x());
        Phone.waitFor("the level's intro again", Phone::textShown);

        // Left soft opens the pause menu during the intro. Four downs reach Exit to menu, which
        // leads to level select (mode 3).
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(3, Phone.num(Phone.game(), "menuMode"));
        assertNotNull(Phone.get(Phone.game(), "stageSelectList"));
    }
}
