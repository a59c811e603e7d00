package res;

import sab.gt.app.R;

/**
 * Animations of the app under the names the code uses; each field is its R field.
 */
public abstract class AnimationIds {

    public static final int groupsEnter = R.anim.groupsenter;
    public static final int groupsExit = R.anim.groupsexit;
    public static final int pageInBackward = R.anim.pageinbackward;
    public static final int pageInForward = R.anim.pageinforward;
    public static final int pageOutBackward = R.anim.pageoutbackward;
    public static final int pageOutForward = R.anim.pageoutforward;
    public static final int selectedEnter = R.anim.selectedenter;
    public static final int selectedExit = R.anim.selectedexit;
}
