package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for a phone maker's UI extension, which no registry serves: only the members the game
 * calls. DirectUtils.getDirectGraphics hands out the working implementation.
 */
public interface DirectGraphics
{
    /**
     * Draws width x height pixels, read from offset with scanlength shorts per row, at (x, y).
     * manipulation sums 8192 (flip horizontal), 16384 (flip vertical) and 90 (rotate 90 degrees
     * counter-clockwise); format 4444 is ARGB with four bits a channel.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
