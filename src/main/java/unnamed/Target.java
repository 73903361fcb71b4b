package unnamed;

/**
 * One entry of GameScreen.targets; in skeet shooting slots 0 to 7 are the targets and 8 and 9 the
 * two markers.
 */
public final class Target {
    public int x, y, speed, lift, frame, age;
    public boolean movingRight, active;
}
