/*
 * Intro descriptor that can be locked: a locked one always stores done as false, so setDone(true)
 * leaves it pending. isFeatureEnabled returns false for a null or empty id without asking the
 * intro manager.
 */
package app.intro;

import shared.app.BaseClient;
import sab.gt.shared.intro.IntroDescriptor;

import text.CoreUtils;

public class LockedIntroDescriptor extends IntroDescriptor {
    public final boolean locked;

    public LockedIntroDescriptor(String id) {
        this(id, false);
    }

    public LockedIntroDescriptor(String id, boolean locked) {
        super(id);
        this.locked = locked;
    }

    public static boolean isFeatureEnabled(String id) {
        return CoreUtils.isNotEmpty(id) && BaseClient.getInstance().getIntroManager().shouldShow(id);
    }

    @Override
    public void setDone(boolean done) {
        boolean effectiveDone;
        if (this.locked) {
            effectiveDone = false;
        } else {
            effectiveDone = done;
        }
        super.setDone(effectiveDone);
    }
}
