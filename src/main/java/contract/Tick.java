package contract;

/**
 * The direction of the last price change of a cell: up, down or none (no mark drawn).
 */
public enum Tick {
    NONE,
    UP,
    DOWN;

    /** A positive change gives UP, a negative one DOWN, zero NONE. */
    public static Tick tickByDirection(int direction) {
        return direction > 0 ? UP : direction < 0 ? DOWN : NONE;
    }

    public boolean up() {
        return this == UP;
    }

    /** Whether a tick mark is drawn. */
    public boolean decorate() {
        return this != NONE;
    }
}
