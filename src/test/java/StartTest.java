/*
 * Checks what a first run with an empty record store leaves behind. Records 0 to 5 hold their
 * first values and record 6 is absent. The game waits on the sound prompt (state 0) with 100 texts
 * loaded, and text 43 is "Sound?".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstRunWritesItsSixRecordsAndShowsTheSoundPrompt() throws Exception
    {
        Phone.start();

        assertEquals("true", Phone.record(0));
        assertEquals("true", Phone.record(1));
        // Only the first 16 characters, the first three flags, are compared.
        assertEquals("true|true|false|", Phone.record(2).substring(0, 16));
        assertEquals("0|0|0|0|0|", Phone.record(3));
        assertEquals("0", Phone.record(4));
        assertEquals("false", Phone.record(5));
        assertNull(Phone.record(6));
        assertEquals(0, Phone.num(Phone.game(), "state"));
        assertEquals(100, ((String[]) Phone.get(Phone.type("DesertGame"), "texts")).length);
        assertEquals("Sound?", Phone.text(43));
    }
}
