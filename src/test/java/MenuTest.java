/*
 * Exercises the main menu, reached once for the whole class. The tests cover the spinning sign's
 * six items, the high scores kept in record 3, the scrolling help text, About, level select with
 * its locked levels, the reset confirmation, numbered list wrapping, and drawing an image under a
 * translated Graphics. The @After check requires every test to end with the menu settled in mode
 * 0, so a test that enters a submenu must press its own way back out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class MenuTest
{
    /**
     * The game class as the emulator's class loader loaded it; the tests read and write static
     * fields through it.
     */
    private static Class<?> desert;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        desert = Phone.type("DesertGame");
    }

    @After
    public void backOnTheMainMenu() throws Exception
    {
        // Waits for the sign and panel to stop moving, so menuMode is not read in the middle of a
        // transition.
        Phone.settle();
        assertEquals(0, Phone.num(Phone.game(), "menuMode"));
    }

    /**
     * The wrapped lines of the current text screen, read from the game's field.
     */
    private static String[] shownLines()
    {
        return (String[]) Phone.get(Phone.game(), "wrappedLines");
    }

    @Test
    public void upAndDownSpinTheSignThroughSixItemsWhileTheCloudDrifts() throws Exception
    {
        Phone.settle();
        Object cloud = Phone.get(Phone.game(), "cloud");
        int cloudX = Phone.num(cloud, "x");
        int first = Phone.num(Phone.game(), "textIndex");
        assertArrayEquals(new String[] {"Play", "High scores", "Help", "About", "Sound off", "Vibration on"},
            Phone.menuItems());
        Set<Integer> shown = new HashSet<Integer>();
        // Six downs over six items should give six distinct textIndex values, one for each item.
        for (int i = 0; i < 6; i++)
        {
            Phone.press(Phone.DOWN);
            Phone.settle();
            shown.add(Phone.num(Phone.game(), "textIndex"));
        }
        assertEquals(6, shown.size());
        Phone.press(Phone.UP);
        Phone.settle();
        // Six downs bring the sign back to the first item, so one up lands on (first + 5) % 6, for
        // example 5 when first is 0.
        assertEquals((first + 5) % 6, Phone.num(Phone.game(), "textIndex"));
        // The cloud's x has changed over these presses, so the cloud drifts while the sign spins.
        assertTrue(Phone.num(cloud, "x") != cloudX);
    }

    @Test
    public void highScoresShowTheFiveBestTotalsInOrder() throws Exception
    {
        // Six totals go in, but only the five best are kept in descending order, so 50 is dropped.
        for (int points : new int[] {300, 100, 500, 200, 400, 50})
        {
            Phone.call(desert, "saveHighScore", points);
        }
        assertEquals("500|400|300|200|100|", Phone.record(3));
        // 450 fits between 500 and 400 and pushes 100 off the end of the table.
        Phone.call(desert, "saveHighScore", 450);
        assertEquals("500|450|400|300|200|", Phone.record(3));

        Phone.choose("High scores");
        assertEquals(1, Phone.num(Phone.game(), "menuMode"));
        assertArrayEquals(new String[] {"1: 500", "2: 450", "3: 400", "4: 300", "5: 200"},
            java.util.Arrays.copyOf(shownLines(), 5));
        // Right soft leaves the table for the main menu.
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void helpScrollsItsWrappedTextAndAboutGoesBackWithFire() throws Exception
    {
        Phone.choose("Help");
        // The help text has more lines than fit on screen, so there is room to scroll.
        assertTrue(shownLines().length > Phone.num(Phone.game(), "visibleItemCount"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two downs move the first visible line from 0 to 2, and one up moves it back to 1.
        assertEquals(2, Phone.num(Phone.game(), "firstVisibleItem"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num(Phone.game(), "firstVisibleItem"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle();

        Phone.choose("About");
        assertTrue(shownLines()[0].startsWith("Desert"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void playMenuLeadsToLevelSelectWhereLockedLevelsDoNotLoad() throws Exception
    {
        Phone.choose("Play");
        Object playMenu = Phone.get(Phone.game(), "levelSelectList");
        // The Play submenu lists three items. Fire on its first item, Campaign, opens level select
        // (mode 3) with eleven levels.
        assertArrayEquals(new String[] {"Campaign", "Reset", "Multiplayer"}, (String[]) Phone.get(playMenu, "items"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.num(Phone.game(), "menuMode"));
        Object levels = Phone.get(Phone.game(), "stageSelectList");
        assertEquals(11, ((String[]) Phone.get(levels, "items")).length);

        // Two downs select the third level, which is locked in a fresh record store. Fire then
        // shows a popup and starts the hint timer.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Level 3 is locked", Phone.get(Phone.game(), "popupText"));
        assertTrue(Phone.num(Phone.game(), "hintTimer") > 0);
        Thread.sleep(500);
        // Half a second later the state is still 2, so no level load has begun.
        assertEquals(2, Phone.num(Phone.game(), "state"));

        // The first right soft goes back to the Play submenu (mode 2), and the second returns to
        // the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.num(Phone.game(), "menuMode"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void resetAsksFirstThenLocksAllButTwoLevelsAndZeroesTheTotal() throws Exception
    {
        // The flag array is kept by reference, so the reset's writes show up in open without
        // reading it again.
        boolean[] open = (boolean[]) Phone.get(desert, "achievementFlags");
        // Opening levels 3 and 4 and setting a total gives the reset something to undo.
        open[2] = open[3] = true;
        Phone.set(desert, "score", 1234);
        Phone.choose("Play");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Reset first shows a confirmation in mode 5 whose text begins like text 66. Declining it
        // with right soft leaves the flags as they were.
        assertEquals(5, Phone.num(Phone.game(), "menuMode"));
        assertEquals(Phone.text(66).substring(0, 10), shownLines()[0].substring(0, 10));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.num(Phone.game(), "menuMode"));
        assertTrue(open[3]);

        // Fire reopens the confirmation and a second fire accepts it, which lands in level select.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.num(Phone.game(), "menuMode"));
        // Only the first two flags stay set. The total is zeroed both in the field and in record
        // 4.
        assertTrue(open[0] && open[1]);
        assertFalse(open[2] || open[3]);
        assertTrue(Phone.record(2).startsWith("true|true|false|false|"));
        assertEquals(0, Phone.num(desert, "score"));
        assertEquals("0", Phone.record(4));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void numberedListsKeepShortItemsApartAndImagesDrawWhereATranslationPutsThem() throws Exception
    {
        // The list is built directly with its first constructor. With these flags each short item
        // gets its own numbered line, so the list counts two lines in all.
        Object list = Phone.type("ScrollList").getConstructors()[0]
            .newInstance(Phone.game(), new String[] {"Go", "Stop"}, true, false);
        assertArrayEquals(new String[][] {{"1: Go"}, {"2: Stop"}}, (String[][]) Phone.get(list, "itemLines"));
        assertEquals(2, Phone.num(list, "totalLines"));

        Object sun = Phone.call(Phone.type("CachedImage"), "loadImage", Phone.call(desert, "resourcePath", "slonce"));
        Image screen = Image.createImage(128, 160);
        Graphics g = screen.getGraphics();
        // A translation of -200 maps x 210 to screen x 10, so the image starts at (10, 10). Pixel
        // (12, 12) must then differ from the white a new mutable image is filled with.
        g.translate(-200, 0);
        Phone.call(sun, "draw", g, 210, 10);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 12, 12, 1, 1);
        assertTrue(pixel[0] != 0xFFFFFFFF);
    }
}
