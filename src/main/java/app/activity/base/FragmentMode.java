package app.activity.base;

/**
 * Whether screens run as one fragment per activity (the default) or as root fragments inside the
 * single {@link MultiFragmentActivity}.
 */
public final class FragmentMode {

    private static volatile boolean s_multiFragment;

    private FragmentMode() {
    }

    public static boolean isMultiFragmentMode() {
        return s_multiFragment;
    }

    public static boolean isSingleFragmentMode() {
        return !s_multiFragment;
    }

    public static void setMultiFragmentMode(boolean multiFragment) {
        s_multiFragment = multiFragment;
    }
}
