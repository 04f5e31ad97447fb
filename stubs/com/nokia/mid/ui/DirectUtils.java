package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for a phone maker's UI extension, which no registry serves: only the members the game
 * calls, drawing through plain MIDP Graphics.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new Direct(graphics);
    }

    /**
     * A mutable image filled with the colour argb (MIDP mutable images are opaque, so the alpha
     * byte is dropped).
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static final class Direct implements DirectGraphics
    {
        private final Graphics graphics;
        // The clip when the wrapper was made is the whole screen or image: drawing never leaves it.
        private final int left, top, right, bottom;

        Direct(Graphics graphics)
        {
            this.graphics = graphics;
            left = graphics.getClipX();
            top = graphics.getClipY();
            right = left + graphics.getClipWidth();
            bottom = top + graphics.getClipHeight();
        }

        /**
         * manipulation is ignored here, while Nokia's DirectGraphics flips and rotates the image
         * by it.
         */
        public void drawImage(Image image, int x, int y, int anchor, int manipulation)
        {
            // The game only draws unmanipulated images.
            graphics.drawImage(image, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
        {
            // Any format but 4444 draws nothing here, while Nokia's class also takes 444 RGB.
            if (format != 4444 || width <= 0 || height <= 0)
            {
                return;
            }
            boolean flipX = (manipulation & 8192) != 0;
            boolean flipY = (manipulation & 16384) != 0;
            // 180 and 270, which Nokia's class rotates by, draw unrotated here.
            boolean rotate = (manipulation & ~(8192 | 16384)) == 90;
            int outW = rotate ? height : width;
            int outH = rotate ? width : height;
            int[] argb = new int[outW * outH];
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                    int c = (p & 0xF000) * 0x11000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11;
                    if (!transparency)
                    {
                        c |= 0xFF000000;
                    }
                    int sx = flipX ? width - 1 - col : col;
                    int sy = flipY ? height - 1 - row : row;
                    // A quarter turn counter-clockwise: the right column becomes the top row.
                    int dx = rotate ? sy : sx;
                    int dy = rotate ? width - 1 - sx : sy;
                    argb[dy * outW + dx] = c;
                }
            }
            int x0 = Math.max(Math.max(x, graphics.getClipX()), left);
            int y0 = Math.max(Math.max(y, graphics.getClipY()), top);
            int x1 = Math.min(Math.min(x + outW, graphics.getClipX() + graphics.getClipWidth()), right);
            int y1 = Math.min(Math.min(y + outH, graphics.getClipY() + graphics.getClipHeight()), bottom);
            // Only visible pixels are copied, a run at a time, so transparent ones leave what is below.
            for (int dy = y0; dy < y1; dy++)
            {
                int dx = x0;
                while (dx < x1)
                {
                    int start = dx;
                    while (dx < x1 && (argb[(dy - y) * outW + dx - x] >>> 24) != 0)
                    {
                        dx++;
                    }
                    if (dx > start)
                    {
                        graphics.drawRGB(argb, (dy - y) * outW + start - x, outW, start, dy, dx - start, 1, true);
                    }
                    dx++;
                }
            }
        }
    }
}
