/*
 * Uses a file-backed record store under a fresh temporary home directory, so the settings outlive
 * the MIDlet. It toggles Sound and Vibration from the main menu and checks the menu labels,
 * records 0 and 1, and the music player. Standard output is captured to see whether turning
 * vibration on prints a vibration line. Finally the game is stopped and started again, and both
 * settings must read back as off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
    @Test
    public void soundAndVibrationTogglesAreSavedAndReadBackAtTheNextStart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.toMenu();
        Class<?> desert = Phone.type("DesertGame");

        Phone.choose("Sound");
        assertEquals("Sound on", Phone.menuItems()[4]);
        assertEquals("true", Phone.record(0));
        assertNotNull(Phone.get(desert, "midiPlayer"));
        Phone.choose("Sound");
        assertEquals("Sound off", Phone.menuItems()[4]);
        assertEquals("false", Phone.record(0));
        assertNull(Phone.get(desert, "midiPlayer"));

        // Output goes to a buffer and is restored in finally, so a failed assertion still leaves
        // System.out as it was.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            Phone.choose("Vibration");
            assertEquals("Vibration off", Phone.menuItems()[5]);
            assertEquals("false", Phone.record(1));
            // Turning vibration off prints nothing, while turning it back on prints a 500 ms
            // vibration.
            assertFalse(printed.toString().contains("vibra:"));
            Phone.choose("Vibration");
            assertEquals("true", Phone.record(1));
            assertTrue(printed.toString().contains("vibra: frequency 1, 500 ms"));
        }
        finally
        {
            System.setOut(out);
        }
        // A third choice turns vibration off again, so both settings are off before the restart.
        Phone.choose("Vibration");

        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Setting the canvas's stopped flag ends the game. The test waits until the current MIDlet
        // changes before starting the next one.
        Phone.set(Phone.type("GameCanvas"), "stopped", true);
        Phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        Phone.start("--rms", "file");
        assertFalse((Boolean) Phone.get(Phone.type("DesertGame"), "musicEnabled"));
        assertFalse((Boolean) Phone.get(Phone.type("DesertGame"), "vibrationEnabled"));
        Phone.toMenu();
        assertArrayEquals(new String[] {"Sound off", "Vibration off"}, java.util.Arrays.copyOfRange(Phone.menuItems(), 4, 6));
    }
}
