package utils;

/**
 * A value that can give an independent copy of itself, so that a holder can keep a snapshot that
 * later changes to the original do not touch.
 */
public interface WheelView {

    WheelView copy();

    /** The independent value this one stands for: its copy (CollectionUtil.unwrapAll copies a list). */
    default WheelView unwrap() {
        return copy();
    }
}
