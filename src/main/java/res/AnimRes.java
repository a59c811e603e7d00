package res;

import sab.gt.app.R;

/**
 * Animations of the app under the names the code uses; each field is its R field.
 */
public abstract class AnimRes {

    public static final int prompt_animation = R.anim.prompt_animation;
}
