// Stand-in for Nokia's device API on this host (MicroEmulator): no registry serves it.
// A Canvas that takes the whole screen, as the game's 176x208 layout expects.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
