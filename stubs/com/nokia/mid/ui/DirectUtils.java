/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves,
 * with the two calls the game makes. MIDP's mutable images are opaque, so the
 * colour's alpha is not kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // setColor keeps only the low 24 bits, so a transparent colour fills opaque, where Nokia's
        // image would let it show through.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new PixelGraphics(g);
    }
}
