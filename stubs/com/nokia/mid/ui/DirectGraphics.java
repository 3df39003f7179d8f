// Replacement for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for ARGB
// 4444 pixels, drawn with MIDP 2's Graphics.drawRGB after the flips and the rotation are applied.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // manipulation: 0x2000 flips horizontally, 0x4000 vertically, the low bits are a rotation in
    // degrees counter-clockwise, applied after the flips. format is 4444 (ARGB 4444).
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        boolean flipH = (manipulation & 0x2000) != 0;
        boolean flipV = (manipulation & 0x4000) != 0;
        int turns = ((manipulation & 0x1FFF) / 90) & 3;
        boolean swap = (turns & 1) != 0;
        int outW = swap ? height : width;
        int outH = swap ? width : height;
        int[] argb = new int[outW * outH];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
                int a = transparency ? (p >> 12) & 15 : 15;
                int color = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int fx = flipH ? width - 1 - sx : sx;
                int fy = flipV ? height - 1 - sy : sy;
                int dx;
                int dy;
                switch (turns) {
                    case 1:
                        dx = fy;
                        dy = width - 1 - fx;
                        break;
                    case 2:
                        dx = width - 1 - fx;
                        dy = height - 1 - fy;
                        break;
                    case 3:
                        dx = height - 1 - fy;
                        dy = fx;
                        break;
                    default:
                        dx = fx;
                        dy = fy;
                        break;
                }
                argb[dy * outW + dx] = color;
            }
        }
        // Only the part inside the clip is handed on, as drawing honours the clip.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + outW, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + outH, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB(argb, (top - y) * outW + left - x, outW, left, top, right - left, bottom - top, true);
        }
    }
}
