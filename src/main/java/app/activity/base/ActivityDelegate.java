/*
 * Keeps one static ActivityDelegate, set through setInstance and read through getInstance;
 * subclasses implement handleChar for an activity.
 */
package app.activity.base;

import android.app.Activity;

public abstract class ActivityDelegate {

    public static ActivityDelegate instance;

    public static ActivityDelegate getInstance(){
        return instance;
    }

    public void setInstance(ActivityDelegate self){
        instance = self;
    }

    public abstract void handleChar(char charToSend, Activity context);
}
