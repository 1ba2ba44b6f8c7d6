/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * The vibrator is a device: this only prints what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("vibra: frequency " + frequency + ", " + duration + " ms");
    }
}
