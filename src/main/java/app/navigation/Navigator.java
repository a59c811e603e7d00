/*
 * Single-method contract to switch to a page class with Bundle arguments.
 */
package app.navigation;

import android.os.Bundle;

public interface Navigator {
    void switchPage(Class cls, Bundle bundle);
}
