/*
 * Plays one two-player round from the Play submenu. A random level loads, player 1 jumps, steers
 * and opens the rope, and player 2 jumps without steering and scores zero. A summary then lists
 * both scores, and the game returns to the Play submenu. roundScores holds one entry per player
 * and is read from the game each time it is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MultiplayerTest
{
    private static int[] roundScores()
    {
        return (int[]) Phone.get(Phone.game(), "roundScores");
    }

    @Test
    public void twoPlayersTakeTurnsThenTheSummaryAndBackToTheMenu() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        Phone.choose("Play");
        // Two downs select Multiplayer, the third item. Fire opens its screen (mode 4), and a
        // second fire starts the round.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.num(Phone.game(), "menuMode"));
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        int level = Phone.num(Phone.game(), "levelId");
        // The level is random, so the test only checks that it is not 0, not 2 and below 10.
        assertTrue("a random level of 1, 3-9: " + level, level != 0 && level != 2 && level < 10);
        assertEquals(2, roundScores().length);

        Phone.waitFor("the first player's turn", Phone::textShown);
        assertEquals("Multiplayer game. Player 1, your jump!", Phone.shownText());
        Phone.readText();
        Phone.jump();
        Phone.waitFor("the fall", () -> Phone.heroState() == 1);
        // Steers towards x 40 until y 150, then fire opens the rope so that player 1's jump
        // scores.
        Phone.fall(40, 150);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first result", Phone::textShown);
        assertTrue(roundScores()[0] > 0);
        assertTrue(Phone.shownText().contains(roundScores()[0] + " points"));
        Phone.readText();

        Phone.waitFor("the second player's turn", Phone::textShown);
        assertTrue(Phone.shownText().endsWith("Player 2, your jump!"));
        Phone.readText();
        Phone.jump();
        Phone.waitFor("the second result", Phone::textShown);
        // Player 2 neither steers nor presses fire after jumping, so the round scores 0. The shown
        // text is text 99 with its 1234 replaced by the hero's score.
        assertEquals(0, roundScores()[1]);
        assertEquals(Phone.text(99).replace("1234", "" + Phone.num(Phone.hero(), "score")), Phone.shownText());
        Phone.readText();

        Phone.waitFor("the summary", Phone::textShown);
        String summary = Phone.shownText();
        assertTrue(summary, summary.startsWith("Results:"));
        assertTrue(summary, summary.contains("Player #1: " + roundScores()[0] + " points")
            && summary.contains("Player #2: " + roundScores()[1] + " points"));
        // bestRound holds the larger of the two round scores.
        assertEquals(Arrays.stream(roundScores()).max().getAsInt(), Phone.num(Phone.game(), "bestRound"));
        Phone.readText();
        Phone.waitState(2);
        assertEquals(2, Phone.num(Phone.game(), "menuMode"));
    }
}
