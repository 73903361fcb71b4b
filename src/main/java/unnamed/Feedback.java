/*
 * Drives tones, vibration and backlight through the com.nokia.mid sound and device-control classes
 * for the GameCanvas. Each call checks the canvas's soundOn or vibrateOn byte. Tones also need the
 * muted flag cleared by unmute(), which the canvas calls on start and resume. One Sound object is
 * reused for every tone, and a priority stored with the playing tone decides whether a new request
 * may cut it off.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public final class Feedback {

    private GameCanvas canvas;

    /**
     * Starts true, so no tone plays until unmute() runs.
     */
    private volatile boolean muted = true;

    private Sound sound = null;
    /**
     * Priority of the last tone started; it is compared only while that tone is still playing.
     */
    private volatile int soundPriority = 0;

    private static final byte[] toneData0 = { 2,74,58,-127,-64,1,12,-118,73,54,16,97,
    56,24,-127,-90,4,66,-103,20,-110,12,81,54,36,-30,12,48,-45,4,1,76,
    -118,73,6,26,97,-58,26,97,-122,19,65,4,0,0,2,32,2,0,1,-120,-93,82,
    77,-116,48,-122,-104,99,13,33,-90,-104,-61,-120,32,-125,-112,53,3,
    16,43,2,104,32,-64,0 };
    private static final byte[] toneData1 = { 2,74,58,-128,64,0,-82,-112,65,-118,17,
    -96,0 };
    private static final byte[] toneData2 = { 2,74,58,-128,64,0,-50,-112,81,-118,48,
    -116,0,0 };
    private static final byte[] toneData3 = { 2,74,58,-128,64,0,-50,-112,73,-118,48,
    -60,0,0 };
    private static final byte[] toneData4 = { 2,74,58,-128,64,0,-50,-112,65,26,48,
    -116,0,0 };

    /**
     * Indexed by toneid in step with tonePriorities, so toneid runs from 0 to 4. Any other id
     * throws inside the try of playTone and lands in its catch.
     */
    private static final byte[][] toneTable = { toneData0, toneData1, toneData2, toneData3, toneData4 };

    /**
     * Tone 0 outranks the rest. While tone 2 plays, a request for tone 0 (20 >= 5) replaces it.
     * While tone 0 plays, a request for tone 3 (5 < 20) is dropped.
     */
    private static final byte[] tonePriorities = { 20,5,5,5,5 };

    public Feedback(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void mute() {
        muted = true;
        stopTone();
        stopVibra();
    }

    public final void unmute() {
        muted = false;
    }

    // A playing tone is only replaced by one of equal or higher priority.
    public final void playTone(byte toneid, int vol, int loops) {
        // Tones play only while unmute() has cleared muted, and only when soundOn is non-zero.
        if (!muted && canvas.soundOn!=0) 
            try {
                if (sound == null ||
                        sound.getState() != Sound.SOUND_PLAYING) {
                    if (sound == null)
                        sound = new Sound(toneTable[toneid],Sound.FORMAT_TONE);
                    else {
                        // The old data is released before init loads the new tone into the same
                        // Sound object.
                        sound.release();
                        sound.init(toneTable[toneid],Sound.FORMAT_TONE);
                    }
                    sound.setGain(vol);
                    sound.play(loops);
                	soundPriority = tonePriorities[toneid];
                } else if (tonePriorities[toneid] >= soundPriority) {
                    sound.stop();
                    sound.release();
                    sound.init(toneTable[toneid],Sound.FORMAT_TONE);
                    sound.setGain(vol);
                    sound.play(loops);
                	soundPriority = tonePriorities[toneid];
                }
            } catch (Exception ignored) {
                // After any failure the Sound is dropped so the next call builds a fresh one, and
                // priority 0 lets any tone start.
                if (sound != null) {
                    sound.release();
                    sound = null;
                }
                soundPriority = 0;
            }
    }

    public final void stopTone() {
        if (sound != null)
            sound.stop();
    }

    public final boolean isPlaying() {
        return (sound != null && sound.getState()==Sound.SOUND_PLAYING);
    }

    public final void vibrate(int duration, int amplitude) {
        // Vibration runs only when vibrateOn is non-zero; failures are ignored.
        if (canvas.vibrateOn!=0)
            try {
                DeviceControl.startVibra(duration,amplitude);
            } catch (Exception ignored) {}
    }

    private static void stopVibra() {
        DeviceControl.stopVibra();
    }

    public static void lightsOn() {
        DeviceControl.setLights(0,100);
    }

    public static void lightsOff() {
        DeviceControl.setLights(0,0);
    }
}
