/*
 * Entry point of the MIDlet: it reads the vibration and volume properties from the application
 * descriptor each time it starts. On the first start only, it loads texts, restores or writes
 * saved settings, achievements and scores through DesertGame records, loads the splash image and
 * creates the canvas, which starts the game thread. Every start ends by showing the canvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  
    public static String err="ok";
	public static int loadStatus=0;
	public static String paintStatus="0";
	public static String loadBinStatus="ok";
	public static String errImage="ok";
	public static String errSound="ok";
    public static boolean canvasHide=false;
    
    private boolean started = false;
    public static Display display;
    /**
     * Set on the first start; GameCanvas calls exitMidlet through it.
     */
    public static Main main; // instancja aplikacji
    public static GameCanvas canvas;

    public void startApp()
    {
        String value;

        value = this.getAppProperty("Vibration");
        if (value != null)
        {
            // The value "on", in any case, enables both the extended menu and vibration.
            DesertGame.extendedMenu = value.toLowerCase().compareTo("on") == 0;
            DesertGame.vibrationEnabled = DesertGame.extendedMenu;
        }

        value = this.getAppProperty("Sound-Volume-Percentage");
        if (value != null)
        {
            try
            {
                int sound = Integer.parseInt(value.toLowerCase());

                // The volume is clamped to 10 to 90, so 5 becomes 10 and 95 becomes 90; text that
                // is not a number gives 50.
                if (sound <= 10)
                {
                    sound = 10;
                }
                else if (sound >= 90)
                {
                    sound = 90;
                }
                DesertGame.musicVolume = sound;
            }
            catch (Exception e)
            {
                DesertGame.musicVolume = 50;
            }
        }

        // Later startApp calls, such as a resume, skip setup and only show the canvas again.
        if(!started)
        {
            main = this;
           
            try
            {
                // Load errors are ignored, so DesertGame.texts may stay unset.
                initStrings("/strings.mas");
            }
            catch (Exception ex)
            {
            }
            DesertGame.achievementFlags[0] = true;
            DesertGame.achievementFlags[1] = true;
            // First run writes defaults to records 0, 1, 3, 4 and 5; otherwise the saved values
            // are read back.
            if (DesertGame.isFirstRun())
            {
                DesertGame.saveRecord(String.valueOf(DesertGame.musicEnabled), 0);
                DesertGame.saveRecord(String.valueOf(DesertGame.vibrationEnabled), 1);
                DesertGame.saveAchievements();
                DesertGame.saveRecord(DesertGame.highScoreTable, 3);
                DesertGame.saveRecord(DesertGame.score+"", 4);
                DesertGame.saveRecord("false", 5);
            }
            else
            {
                DesertGame.musicEnabled = DesertGame.readRecord(0).startsWith("true");
                DesertGame.vibrationEnabled = DesertGame.readRecord(1).startsWith("true");

                String defaultTable = DesertGame.readRecord(2);
                String highScores = DesertGame.readRecord(3);
                String scoreStr = DesertGame.readRecord(4);
                
                DesertGame.highScoreTable = highScores;

                // Record 2 holds "|"-separated flags; each piece starting with "true" sets the
                // matching achievement flag.
                Vector results = DesertGame.splitString(defaultTable, "|");
                for (int i = 0; i < results.size(); i++)
                {
                    DesertGame.achievementFlags[i] = ((String)results.elementAt(i)).startsWith("true");
                }
                try
                {
                    // A score that is not a number leaves the current score unchanged.
                    DesertGame.score = Integer.parseInt(scoreStr);
                }
                catch (Exception ex1)
                {
                }
            }
            
            
            
            // The splash is cached before the canvas exists, because creating the canvas starts
            // the game thread.
            CachedImage.loadImage(DesertGame.resourcePath("splash"));
            
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
                   
                    
            started = true;        
        }
        
        display.setCurrent(canvas);   
        
    }
    
    
    public void pauseApp()
    {
    }
    

    /**
     * Reads a resource holding an int count followed by that many UTF strings into
     * DesertGame.texts, and returns the count.
     */
    public static int initStrings(String fileName) throws Exception
    {
        InputStream is = fileName.getClass().getResourceAsStream(fileName);
        DataInputStream input = new DataInputStream(is);
        int count = input.readInt();
        DesertGame.texts = new String[count];
        for (int i = 0; i < count; i++)
        {
            DesertGame.texts[i] = input.readUTF();
        }

        input.close();
        return count;
    }


    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }


    public void exitMidlet()
    {
        destroyApp(true);
    }
    
}
