package res;

import sab.gt.app.R;

/**
 * Page slide animations of the app under the names the code uses; each field is its R field.
 */
public abstract class Account {

    public static final int slideInNext = R.anim.slideinnext;
    public static final int slideInPrevious = R.anim.slideinprevious;
    public static final int slideOutNext = R.anim.slideoutnext;
    public static final int slideOutPrevious = R.anim.slideoutprevious;
}
