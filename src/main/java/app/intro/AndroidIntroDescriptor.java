/*
 * Intro descriptors created with a null id. withAndroidSuffix appends "_andr_fi" only once, so "X"
 * becomes "X_andr_fi" and then stays unchanged.
 */
package app.intro;

import sab.gt.shared.intro.IntroDescriptor;

public abstract class AndroidIntroDescriptor extends IntroDescriptor {
    protected AndroidIntroDescriptor() {
        super((String) null);
    }

    public static String withAndroidSuffix(String str) {
        if (!str.endsWith("_andr_fi")) {
            return str + "_andr_fi";
        }
        return str;
    }
}
