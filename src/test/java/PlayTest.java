/*
 * Plays one run of level 1 and checks each stage in order. The hero jumps and falls with the trail
 * enabled. A ledge below y 395 costs energy and pushes him right. A vulture hit is worth 70 points
 * and costs 2 energy, and it leaves dust. The rope then turns the hero and pulls him up, and
 * finally the missed-task text appears and the level restarts at full energy. The helpers read the
 * hero's energy and score fresh on each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    private static int energy()
    {
        return Phone.num(Phone.hero(), "energy");
    }

    private static int score()
    {
        return Phone.num(Phone.hero(), "score");
    }

    @Test
    public void runJumpSteerBounceCollectAndRopeThenAMissedTaskRestarts() throws Exception
    {
        Phone.start();
        Phone.toMenu();
        Phone.campaign(1);
        Phone.jump();
        assertEquals(3, Phone.heroState());
        Phone.waitFor("the fall", () -> Phone.heroState() == 1);
        assertTrue((Boolean) Phone.call(Phone.get(Phone.game(), "trail"), "isTrailEnabled"));

        // Steering left to y 395 leaves energy at its starting 50. The next 30 pixels reach the
        // ledge.
        Phone.fall(-40, 395);
        assertEquals(50, energy());
        Phone.fall(-40, 425);
        assertTrue("the ledge costs energy", energy() < 50);
        assertTrue("and pushes him right", Phone.num(Phone.type("Hero"), "speedX") > 0);

        // The object row is read once and kept, so changes the game makes to it show up later.
        // Index 3 is 28 before the hit, and index 2 is 5 after it.
        int[] vulture = ((int[][]) Phone.get(Phone.game(), "objects"))[3];
        assertEquals(28, vulture[3]);
        int before = energy();
        int points = score();
        Phone.fall(10, 930);
        assertEquals(5, vulture[2]);
        assertEquals(points + 70, score());
        assertEquals(before - 2, energy());
        int dust = 0;
        for (int[] effect : (int[][]) Phone.get(Phone.game(), "hitEffects"))
        {
            dust += effect[2];
        }
        assertTrue("dust rises", dust > 0);

        // Fire opens the rope (hero state 2). Once speedY turns negative, the rope has turned him
        // above y 1280.
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.heroState());
        Phone.waitFor("the rope to turn him", () -> Phone.num(Phone.type("Hero"), "speedY") < 0);
        assertTrue(Phone.y() < 1280);
        int turnedAt = score();
        // While the rope pulls him up, the score climbs by more than 50 and the energy drops below
        // its value after the hit.
        Phone.waitFor("the rope to pull him up", () -> score() > turnedAt + 50);
        assertTrue(energy() < before - 2);

        // This run misses level 1's task, so text 29 appears and the level restarts with energy 50
        // at x 384.
        Phone.waitFor("the text of a missed task", Phone::textShown);
        assertEquals(Phone.text(29), Phone.shownText());
        Phone.readText();
        Phone.restarted();
        assertEquals(50, energy());
        assertEquals(384, Phone.x());
    }
}
