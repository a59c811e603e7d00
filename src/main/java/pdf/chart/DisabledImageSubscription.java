/*
 * An image subscription whose createResult always returns null, so it never yields a chart image.
 */
package pdf.chart;

import java.io.IOException;

import chart.ChartImage;

import sab.gt.activity.image.AdImageSubscription;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.AppConfig;

public class DisabledImageSubscription extends AdImageSubscription {

	public DisabledImageSubscription(BaseSubscription.SubscriptionKey data) {
		super(data);
	}

	@Override
	public ChartImage createResult() {
		// no image is ever produced
		IOException loadError = ChartImage.LOAD_ERROR;
		return null;
	}

	@Override
	public void onStop() {
		// Stopping clears the stored setting that records whether the PDF intro was shown.
		AppConfig.instance.setPdfIntroShown(false);
	}
}
