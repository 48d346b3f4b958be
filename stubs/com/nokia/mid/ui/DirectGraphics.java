// Stand-in for Nokia's device API on this host (MicroEmulator): no registry serves it.
// Only the call the game makes: drawing an image as is (0) or mirrored left to right (8192).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
