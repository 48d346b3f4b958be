// Stand-in for Nokia's device API on this host (MicroEmulator): no registry serves it.
// The phone's tone player is a device this host does not have: it keeps its gain, plays
// nothing and never reports itself playing (state 0 is playing), so the game never waits on it.
package com.nokia.mid.sound;

public class Sound
{
    private int gain = 255;

    public Sound(byte[] data, int type)
    {
    }

    public int getState()
    {
        return 1;
    }

    public int getGain()
    {
        return gain;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
