/*
 * Writes a temporary JAD with Vibration off and a 95 percent volume, then starts the emulator with
 * that file as its property source. It checks that vibration is disabled, that the volume is held
 * at 90, and that neither the main menu nor the pause menu lists a vibration item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JadTest
{
    @Test
    public void vibrationOffInTheJadLeavesTheVibrationItemsOutAndTheVolumeIsBounded() throws Exception
    {
        File jad = File.createTempFile("desert", ".jad");
        Files.write(jad.toPath(), ("MIDlet-1: Desert, , Main\nMIDlet-Name: Desert\nMIDlet-Vendor: Desert\n"
            + "MIDlet-Version: 1.0\nVibration: off\nSound-Volume-Percentage: 95\n").getBytes("UTF-8"));
        Phone.start("--propertiesjad", jad.getPath());
        Class<?> desert = Phone.type("DesertGame");
        assertFalse((Boolean) Phone.get(desert, "vibrationEnabled"));
        // The descriptor asks for 95, but the game's field reads 90.
        assertEquals(90, Phone.num(desert, "musicVolume"));

        Phone.toMenu();
        assertArrayEquals(new String[] {"Play", "High scores", "Help", "About", "Sound off"}, Phone.menuItems());
        // Level 0 is opened so that the pause menu exists and its items can be read.
        Phone.campaign(0);
        assertArrayEquals(new String[] {"Continue", "Restart", "Sound off", "Exit to menu"},
            (String[]) Phone.get(Phone.get(Phone.game(), "pauseMenu"), "items"));
    }
}
