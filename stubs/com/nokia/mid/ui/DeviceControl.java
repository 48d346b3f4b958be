// Stand-in for Nokia's device API on this host (MicroEmulator): no registry serves it.
// The vibrator is a device this host does not have: starting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
