// Stand-in for Nokia's device API on this host (MicroEmulator): no registry serves it.
// Wraps a MIDP 2.0 Graphics; the mirror is drawRegion with Sprite.TRANS_MIRROR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                // Only bit 8192 is read; other Nokia manipulations, such as the vertical flip or
                // rotations, are ignored here.
                int transform = (manipulation & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
