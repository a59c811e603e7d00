/*
 * Concrete image subscription whose createResult reads the shared load-error constant and always
 * returns no image.
 */
package sab.gt.activity.image;

import java.io.IOException;

import chart.ChartImage;

public class DefaultAdImageSubscription
    extends
        AdImageSubscription
{
    public DefaultAdImageSubscription(
        SubscriptionKey subscriptionKey )
    {
        super( subscriptionKey );
    }

    @Override
    public ChartImage
    createResult() {
        IOException error = ChartImage.LOAD_ERROR;
        return null;
    }
}
