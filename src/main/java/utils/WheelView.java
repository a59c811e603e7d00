package utils;

/**
 * A value that can give an independent copy of itself, so that a holder can keep a snapshot that
 * later changes to the original do not touch.
 */
public interface WheelView {

    WheelView copy();
}
