/*
 * Loads PNG images into 16-bit ARGB 4444 pixel arrays through the Nokia DirectGraphics API and
 * keeps them in a static list looked up by name. loadImage returns the cached copy when there is
 * one, so each name is decoded once. drawRegion draws a rectangle of those pixels with a transform
 * that toDirectFlip turns into Nokia flip and rotate flags, and it skips regions that lie off
 * screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedImage
{

    /**
     * Loaded images searched linearly by name; loadImage adds an image only after findCached
     * misses, so names stay unique.
     */
    public static Vector cache;
    public int width;
    public int height;
    /**
     * Row-major 4444 pixels, width*height entries.
     */
    public short[] pixels;

    public String name;

    static
    {
        initCache();
    }

    private CachedImage(String name, int width, int height, short[] pixels)
    {
        this.name = name;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static final void initCache()
    {
        cache = new Vector();
    }

    public static final void clearCache()
    {
        cache.removeAllElements();
    }

    public static final void remove(String name)
    {
        cache.removeElement(findCached(name));
    }

    /**
     * Returns the first image whose name is equal, or null.
     */
    public static final CachedImage findCached(String imageName)
    {
        Enumeration en = cache.elements();
        while (en.hasMoreElements())
        {
            CachedImage image = (CachedImage) en.nextElement();
            if (image.name.compareTo(imageName) == 0)
            {
                return image;
            }
        }
        return null;
    }

    public static final CachedImage getOrLoad(String imageName)
    {
        return loadImage(imageName);
    }

    public static final CachedImage loadImage(String imageName)
    {
        CachedImage cachedImage = findCached(imageName);
        if (cachedImage == null)
        {
            try
            {
                // Counted before decoding, so failed loads also advance the progress count.
                ++DesertGame.loadProgress;
                Image immutableImage = Image.createImage(imageName + ".png");
                int width = immutableImage.getWidth();
                int height = immutableImage.getHeight();
                // The PNG is drawn onto a DirectUtils image so that getPixels can read it back in
                // 4444 format.
                Image img = DirectUtils.createImage(width, height, 0);
                Graphics gTmp = img.getGraphics();
                gTmp.drawImage(immutableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                DirectGraphics dg = DirectUtils.getDirectGraphics(gTmp);
                short[] imagePixels = new short[width * height];
                dg.getPixels(imagePixels, 0, width, 0, 0, width, height, 4444);
                cachedImage = new CachedImage(imageName, width, height, imagePixels);
                cache.addElement(cachedImage);
            }
            catch (Exception e)
            {
                // On failure, null is returned, the message is kept in Main.errImage, and nothing
                // is cached, so a later call tries again.
                Main.errImage = "|| il" + e + " " + imageName;
            }
        }
        return cachedImage;
    }

    public final void drawRegion(Graphics g, int x, int y, int width, int height, int transform, int dstX, int dstY, int anchor)
    {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // Culls against the visible screen, allowing for the translation: a region whose right
        // edge lies left of the screen's left edge is not drawn.
        if ((dstX + width >= -translateX) && (dstY + height >= -translateY) && (dstY <= DesertGame.screenHeight - translateY) && (dstX <= DesertGame.screenWidth - translateX))
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Index of the region's top-left pixel; this.width serves as the scan length, so rows
            // step through the whole sheet.
            int pixelOffset = x + (this.width * y);
            dg.drawPixels(pixels, true, pixelOffset, this.width, dstX, dstY, width, height, toDirectFlip(transform), 4444);

            GameCanvas.drawCount++;
        }
    }

   
    public final void draw(Graphics g, int x, int y)
    {
        drawRegion(g, 0, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
    

    /**
     * Maps the sprite transform codes 0 to 7 to DirectGraphics flags; any other value draws
     * unflipped.
     */
    private int toDirectFlip(int transform)
    {
        switch (transform)
        {
            case 0:
                return 0;
            case 1:
                return DirectGraphics.FLIP_VERTICAL;
            case 2:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 3:
                return DirectGraphics.ROTATE_180;
            case 4:
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
            case 5:
                return DirectGraphics.ROTATE_90;
            case 6:
                return DirectGraphics.ROTATE_270;
            case 7:
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        }
        return 0;
    }
}
