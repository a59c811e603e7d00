package imaging;

/**
 * Aspect ratio checks of image and view sizes.
 */
public final class ImageAspect {
    private ImageAspect() {
    }

    /** True when w1 x h1 and w2 x h2 have different width/height ratios (compared exactly, by cross products). */
    public static boolean hasDifferentAspect(int w1, int h1, int w2, int h2) {
        return (long) w1 * h2 != (long) w2 * h1;
    }
}
