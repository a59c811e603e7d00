package res;

/**
 * The app's resources (sab.gt.app.R) under the res package, for the code that imports res.R;
 * each field is its sab.gt.app.R field.
 */
public final class R {

    private R() {
    }

    public static final class attr {
        public static final int discardThemColor = sab.gt.app.R.attr.discardThemColor;
        public static final int saveThemColor = sab.gt.app.R.attr.saveThemColor;
    }

    public static final class drawable {
        public static final int ic_hidden = sab.gt.app.R.drawable.ic_hidden;
        public static final int ic_visible = sab.gt.app.R.drawable.ic_visible;
    }

    public static final class id {
        public static final int imgDragHandle = sab.gt.app.R.id.imgDragHandle;
        public static final int imgIcon = sab.gt.app.R.id.imgIcon;
        public static final int tvGroupTitle = sab.gt.app.R.id.tvGroupTitle;
        public static final int tvLabel = sab.gt.app.R.id.tvLabel;
        public static final int tvReset = sab.gt.app.R.id.tvReset;
    }

    public static final class layout {
        public static final int layout_manageable_header = sab.gt.app.R.layout.layout_manageable_header;
        public static final int layout_manageable_regular = sab.gt.app.R.layout.layout_manageable_regular;
        public static final int layout_manageable_reset_to_default = sab.gt.app.R.layout.layout_manageable_reset_to_default;
    }
}
