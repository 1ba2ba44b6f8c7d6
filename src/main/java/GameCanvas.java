/*
 * Runs the game loop on its own thread: each pass calls the game's tick, repaints and waits for
 * the paint to finish, then sleeps to fill a period of about 83 ms. It also counts frames for an
 * FPS text, clears the screen and renders the game when not paused, and passes key events and show
 * or hide notices on to the game after remapping some key codes.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{

    
    /**
     * Set true to end the loop, which then exits the MIDlet.
     */
    public static boolean stopped = false;
    private DesertGame game;
    public static int drawCount=0;
       
    public static boolean paused = false;

    private int frameCounter;
    private long lastFpsTime;
    private final StringBuffer fpsText = new StringBuffer(16);
    /**
     * Duration of the last pass in ms, clamped as described in run.
     */
    public static int frameTime;
    
    public GameCanvas()
    {
        // Screen size is stored before the game object is built.
        DesertGame.screenWidth = getWidth();
        DesertGame.screenHeight = getHeight();
        DesertGame.centerX = DesertGame.screenWidth / 2;
        DesertGame.centerY = DesertGame.screenHeight / 2;
        
        game = new DesertGame(0);
        new Thread(this).start();
        game.startLoad(0);

    }

    public final void run()
    {
        long begin;
        long times;
        while (!stopped)
        {
            begin = System.currentTimeMillis();
            frameCounter++;
            // Frames are counted over 500 ms and doubled to give a per-second figure: 6 frames
            // shows as "FPS: 12".
            if (begin - lastFpsTime > 500L)
            {
                lastFpsTime = begin;
                fpsText.delete(0, fpsText.length());
                fpsText.append("FPS: ");
                fpsText.append(frameCounter << 1);
                
                frameCounter = 0;
            }
            
            
            try
            {
                // Exceptions are only logged, so one failing tick does not stop the loop.
                game.tick();
            }
            catch (Exception ex)
            {
                System.out.println("globalny blad w think() klasa MainCanvas, przechwycony jako: " + ex);
                ex.printStackTrace();
            }
            ++DesertGame.frameTick;
            repaint();
            // Waits for the paint to finish, so tick and render never run at the same time.
            serviceRepaints();
           
            times = System.currentTimeMillis() - begin;
            
            // Passes over 500 ms count as 83. A 30 ms pass sleeps 53 ms and then records frameTime
            // as 83.
            if (times > 500)
            {
                frameTime = 83;
            }
            else
            {
                frameTime = (int)times;
            }
            
            long sleepTime = 83 - frameTime;
            if (sleepTime > 0L)
            {
                frameTime = 83;
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        Main.main.exitMidlet();
    }


    public final void paint(Graphics g)
    {
        g.setColor(0);
        // While paused, neither the clear nor the render happens.
        if (!paused)
        {
            g.fillRect(0, 0, DesertGame.screenWidth, DesertGame.screenHeight);
        }
        // Reset each paint; drawRegion increments it for every region drawn.
        drawCount = 0;
        try
        {
            if (!paused)
            {
                game.render(g);
            }
        }
        catch (Exception ex)
        {
            System.out.println("globalny blag w paint(g) klasa MainCanvas, przechwycony jako: " + ex);
            ex.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
        handleKey(keyCode, false);
    }

    public final void showNotify()
    {
        game.onShow();
    }

    public final void hideNotify()
    {
        game.onHide();
    }

    /**
     * Works on the absolute key code. Codes 1 to 7 become game keys, so key 5 becomes 21. Codes
     * with a magnitude above 127 are dropped, and the game receives the magnitude.
     */
    private void handleKey(int keyCode, boolean pressed)
    {
        // map small device key codes to the game's own key numbers
        switch(Math.abs(keyCode))
        {
            case -123456789:
            case 5:
                keyCode = 21;
                break;
            case 1:
                keyCode = 15;
                break;
            case 2:
                keyCode = 17;
                break;
            case 3:
                keyCode = 18;
                break;
            case 4:
                keyCode = 16;
                break;
            case 6:
                keyCode = 19;
                break;
            case 7:
                keyCode = 20;
                break;
        }
                
        if ((Math.abs(keyCode) < 0) || (Math.abs(keyCode) > 127))
        {
            return;
        }

        if (pressed)
        {
            game.handleKeyPressed(Math.abs(keyCode));
        } else
        {
            game.handleKeyReleased(Math.abs(keyCode));
        }
    }
}
