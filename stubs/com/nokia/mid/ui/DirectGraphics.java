/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * the constants and the two pixel calls the game makes, for the 4444 format
 * (one short a pixel, 0xARGB with four bits each).
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Nokia's interface also has int[] and byte[] pixel forms and polygon and triangle calls; this
     * one has only these two.
     */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
