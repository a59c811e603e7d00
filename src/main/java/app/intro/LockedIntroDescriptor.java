package app.intro;

import shared.app.BaseClient;
import sab.gt.shared.intro.IntroDescriptor;

import text.CoreUtils;

/**
 * Intro descriptor that can be pinned as not done.
 */
public class LockedIntroDescriptor extends IntroDescriptor {
    public final boolean locked;

    public LockedIntroDescriptor(String str) {
        this(str, false);
    }

    public LockedIntroDescriptor(String str, boolean z) {
        super(str);
        this.locked = z;
    }

    public static boolean isFeatureEnabled(String str) {
        return CoreUtils.isNotEmpty(str) && BaseClient.getInstance().getIntroManager().shouldShow(str);
    }

    @Override
    public void setDone(boolean z) {
        boolean z2;
        if (this.locked) {
            z2 = false;
        } else {
            z2 = z;
        }
        super.setDone(z2);
    }
}
