package unnamed;

/**
 * One athlete of GameScreen.athletes: where it is, how it moves and animates, and its result.
 */
public final class Athlete {
    public int position, height, speed, counter, frame, tick, score, animIndex;
    public byte state;
    public boolean finished, jumping;
}
