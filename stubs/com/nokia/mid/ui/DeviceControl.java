/*
 * Stand-in for Nokia's UI API (no registry serves it): the phone's vibrator and backlight are
 * devices and are not rebuilt, so these calls do nothing.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    public static void startVibra(int duration, int amplitude) {
    }

    public static void stopVibra() {
    }

    public static void setLights(int light, int level) {
    }
}
