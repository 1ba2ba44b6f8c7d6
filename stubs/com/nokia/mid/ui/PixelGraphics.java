/*
 * Part of the stand-in for Nokia's UI API: the DirectGraphics that DirectUtils hands out.
 * getPixels reads the image that the Graphics draws on; drawPixels draws through an RGB
 * image, so that MicroEmulator clips and blends it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PixelGraphics implements DirectGraphics
{
    private final Graphics g;

    PixelGraphics(Graphics g)
    {
        this.g = g;
    }

    /**
     * The format argument is ignored in this stub: every pixel is always packed as 4444 ARGB,
     * whereas Nokia's DirectGraphics packs pixels in the format requested.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        Image image;
        try
        {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("no image behind this Graphics: " + e);
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int i = 0; i < argb.length; i++)
        {
            int c = argb[i];
            pixels[offset + i / width * scanlength + i % width] =
                (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
        }
    }

    /**
     * The format argument is ignored here too, and every short is read as 4444 ARGB, unlike
     * Nokia's API, which decodes pixels by the format given.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        int turn = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean sideways = turn == ROTATE_90 || turn == ROTATE_270;
        int outWidth = sideways ? height : width;
        int outHeight = sideways ? width : height;
        int[] argb = new int[width * height];
        for (int dy = 0; dy < outHeight; dy++)
        {
            for (int dx = 0; dx < outWidth; dx++)
            {
                // Flips come first, then the turn clockwise: undo the turn, then the flips.
                int sx = dx;
                int sy = dy;
                if (turn == ROTATE_90)
                {
                    sx = dy;
                    sy = height - 1 - dx;
                }
                else if (turn == ROTATE_180)
                {
                    sx = width - 1 - dx;
                    sy = height - 1 - dy;
                }
                else if (turn == ROTATE_270)
                {
                    sx = width - 1 - dy;
                    sy = dx;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                {
                    sx = width - 1 - sx;
                }
                if ((manipulation & FLIP_VERTICAL) != 0)
                {
                    sy = height - 1 - sy;
                }
                int p = pixels[offset + sy * scanlength + sx];
                int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                argb[dy * outWidth + dx] = alpha << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
