/*
 * Reads the allowed-features string from a response's payload and passes it to the cache manager
 * of the Control singleton. It then logs the new value with the log flag set to true.
 */
package control;

import fix.tag.FieldTags;
import utils.MessageUtils;
import fix.message.ActionContext;

public abstract class AllowedFeaturesNotifier {

    public static void publishAllowedFeatures(ActionContext responseMsg) {
        String allowedFeaturesString = FieldTags.ALLOWED_FEATURES.readString(responseMsg.getPayload());

        Control.getInstance().getCacheManager().setFeaturesFromString(allowedFeaturesString);
        MessageUtils.logWithFlag("AllowedFeaturesUpdated:" + allowedFeaturesString, true);
    }
}
