/*
 * Wraps a Graphics so callers draw in half-size logical coordinates: every position, size and clip
 * rectangle is shifted left by one, doubling it, before it reaches the device. Colours and anchors
 * pass through unchanged. The clip getters return device values without halving, so a value read
 * back from them is already doubled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{

    public Graphics graphics;

    Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    final void drawImage(Image image, int x, int y, int anchor) {
        // The image itself is not scaled, so it must already be at device size; x 5, y 3 lands at
        // 10, 6.
        graphics.drawImage(image, x << 1, y << 1, anchor);
    }

    final void drawLine(int x1, int y1, int x2, int y2) {
        // A second line one pixel lower, or one pixel right for a vertical line, makes lines two
        // pixels thick to match the doubling.
        graphics.drawLine(x1 << 1, y1 << 1, x2 << 1, y2 << 1);
        if (x1 == x2)
            graphics.drawLine((x1 << 1) + 1, y1 << 1, (x2 << 1) + 1, y2 << 1);
        else
            graphics.drawLine(x1 << 1, (y1 << 1) + 1, x2 << 1, (y2 << 1) + 1);
    }

    final void drawRegion(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor) {
        // The source rectangle is doubled as well, so source images hold their pixels at device
        // size.
        graphics.drawRegion(image, srcX << 1, srcY << 1, srcWidth << 1, srcHeight << 1, transform, x << 1, y << 1, anchor);
    }

    final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x << 1, y << 1, width << 1, height << 1);
    }

    final int getClipHeight() {
        return graphics.getClipHeight();
    }

    final int getClipWidth() {
        return graphics.getClipWidth();
    }

    final int getClipX() {
        return graphics.getClipX();
    }

    final int getClipY() {
        return graphics.getClipY();
    }

    final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x << 1, y << 1, width << 1, height << 1);
    }

    final void setColor(int color) {
        graphics.setColor(color);
    }
}
