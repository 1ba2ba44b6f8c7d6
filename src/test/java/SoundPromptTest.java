/*
 * Starts a fresh game and answers the sound prompt with fire, which turns music on and creates the
 * player. It watches the prompt's loudspeaker animate until the splash appears, then presses left
 * to go through the loading screen to the menu. Finally right soft on the main menu ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundPromptTest
{
    @Test
    public void fireTurnsMusicOnThenSplashLoadingMenuAndRightSoftEndsTheGame() throws Exception
    {
        Phone.start();
        Object loudspeaker = Phone.get(Phone.game(), "soundMenu");
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.type("DesertGame"), "musicEnabled"));
        assertNotNull(Phone.get(Phone.type("DesertGame"), "midiPlayer"));
        Set<Integer> frames = new HashSet<Integer>();
        // Frame indices are collected until the state leaves 0. More than one distinct index shows
        // that the loudspeaker changed frames.
        while (Phone.num(Phone.game(), "state") == 0)
        {
            frames.add(Phone.num(loudspeaker, "frameIndex"));
            Thread.sleep(20);
        }
        assertTrue("the loudspeaker animates", frames.size() > 1);
        Phone.waitState(1);

        // Left on the splash goes through the loading screen (state 4) to the menu, with
        // loadProgress ending at 24.
        Phone.press(Phone.LEFT);
        Phone.waitFor("the loading screen", () -> Phone.num(Phone.game(), "state") == 4);
        Phone.waitState(2);
        assertEquals(24, Phone.num(Phone.type("DesertGame"), "loadProgress"));
        assertEquals("Sound on", Phone.menuItems()[4]);

        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The game has ended once the current MIDlet is no longer the one captured above.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
