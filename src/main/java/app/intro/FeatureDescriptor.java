/*
 * Abstract notification type whose subclasses must supply an ApiSession through getDescriptor.
 */
package app.intro;

import com.raltara.ApiSession;
import feature.fyi.lib.model.IntroFyiNotification;

public abstract class FeatureDescriptor extends IntroFyiNotification {
    public abstract ApiSession getDescriptor();
}
