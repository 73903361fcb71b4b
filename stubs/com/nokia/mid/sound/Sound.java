/*
 * Stand-in for Nokia's sound API (no registry serves it): the phone's speaker is a device and is
 * not rebuilt. It makes no sound but keeps its state: playing from play until stop or release.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public void release() {
        state = STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
