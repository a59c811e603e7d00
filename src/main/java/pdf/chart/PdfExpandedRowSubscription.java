/*
 * Drives the chart image shown in the expanded row of the strategies list. onSubscribe builds or
 * reuses an ImageItem for the current key, pushes a loading placeholder bitmap, and asks
 * PdfManager for rates, passing the parent subscription's result handler. That handler later calls
 * renderChart after a portfolio load, or applyStrategyUpdate after a portfolio error, and each
 * draws a chart or text bitmap into the row. Every push to the listener first passes isCurrentRow,
 * so results for a row that is no longer current are dropped, and the listener always receives a
 * new ImageItem built from the row. The listener is bound in onActivityResumed and cleared in
 * onActivityCreated.
 */
package pdf.chart;

import android.app.Activity;
import android.graphics.Bitmap;

import app.compat.AndroidResources;

import control.Control;

import fix.tag.FieldTags;

import app.pdf.PdfPerformanceDetailsReply;

import app.requests.ResultHolder;

import sab.gt.activity.pdf.PdfChartRenderer;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ExpandedRowDataListener;
import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.ui.table.ImageItem;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;

public class PdfExpandedRowSubscription extends ActivityStateHandler implements
		SubscriptionCallbacks {
	/**
	 * Pixel size read from resources once, when the class loads; both the placeholder text bitmaps
	 * and the rendered charts use it.
	 */
	public static final int chartWidth = AndroidResources
			.getDimensionPixels(R.dimen.pdf_strategy_chart_width);
	public static final int chartHeight = AndroidResources
			.getDimensionPixels(R.dimen.pdf_strategy_chart_height);
	public PdfStrategiesSubscription subscription;
	public ImageItem chartRow;
	public ExpandedRowDataListener listener;

	public PdfExpandedRowSubscription(PdfStrategiesSubscription subscription) {
		this.subscription = subscription;
	}

	/**
	 * The token is ignored: this clears the current key and data, so isCurrentRow fails for every
	 * key until the next subscribe.
	 */
	public void resetChart(String token) {
		setKeyData(null, null);
	}

	public void forceUpdate(String key) {
		// Re-sends a copy of the row only while the key is still the current one; the log line is
		// written only while the global pause flag is set.
		if (isCurrentRow(key, listener, chartRow)) {
			listener.onExpandedRowDataUpdate(new ImageItem(chartRow));
			if (Control.isGlobalPaused()) {
				MessageUtils.logWithFlag("Row force update called :" + key,
						true);
			}
		}
	}

	/**
	 * True only with a bound listener and an existing row that matches the current key, and only
	 * when the given key equals that current key; with current key "S1", a key of "S2" gives
	 * false.
	 */
	public final boolean isCurrentRow(String key,
			final ExpandedRowDataListener listener, final ImageItem row) {
		return listener != null && row != null && row.matches(currentKey())
				&& CoreUtils.stringsEqual((String) currentKey(), key);
	}

	public boolean applyStrategyUpdate(String strategiesId,
			Integer errorCode, boolean isNonEmpty,
			final ActionContext actionContext) {
		// The listener and row are copied into locals, so the check and the later calls use the
		// same objects.
		final ExpandedRowDataListener listener = this.listener;
		final ImageItem row = this.chartRow;
		// A null action context gives a null symbol; otherwise the strategy id is read from the
		// context's message.
		final String symbol = actionContext == null ? null : FieldTags.STRATEGY_ID
				.extract(actionContext.getMessage());
		if (isCurrentRow(symbol, listener, row)) {
			String message = strategiesId;
			// The string passed in as strategiesId is drawn as text over the chart area in place
			// of a chart.
			Bitmap bitmap = PdfChartRenderer.renderText(chartWidth,
					chartHeight, message);
			row.setBitmap(bitmap, null);
			listener.onExpandedRowDataUpdate(new ImageItem(row));
			// True tells the caller the message was shown in the row, so it skips its generic
			// message.
			return true;
		}
		return false;
	}

	@Override
	public ResultHolder createSubscriber(ListItem row) {
		// Returns the row's display info; for a StrategyTableRow that is its lazily created
		// ResultHolder.
		return (ResultHolder) row.getDisplayInfo();
	}

	@Override
	public String resolveKey(String symbol) {
		return symbol;
	}

	public void renderChart() {
		// Draws only when PdfManager holds portfolio data whose strategies id is the current key;
		// otherwise nothing changes.
		final PdfPerformanceDetailsReply strategyProperties = PdfManager
				.getInstance().getPortfolio();
		final ExpandedRowDataListener listener = this.listener;
		final ImageItem row = this.chartRow;
		if (strategyProperties != null
				&& isCurrentRow(strategyProperties.getStrategiesId(),
						listener, row)) {
			Bitmap bitmap = PdfChartRenderer
					.renderChart(chartWidth, chartHeight, strategyProperties);
			row.setBitmap(bitmap, null);
			listener.onExpandedRowDataUpdate(new ImageItem(row));
		}
	}

	@Override
	public void onUnsubscribed(Object token) {
		// Re-pushes the row for the token if it is still current.
		forceUpdate((String) token);
	}

	@Override
	public String getLogName() {
		return "PdfExpandedRowSubscription";
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// An activity that is not a listener is logged and ignored, leaving any earlier listener
		// bound.
		if (!(activity instanceof ExpandedRowDataListener)) {
			MessageUtils.logError("Unable to bind to non "
					+ ExpandedRowDataListener.class.getSimpleName()
					+ "activity: " + activity);
			return;
		}
		listener = (ExpandedRowDataListener) activity;
		// After a resume, re-sends the current row so the activity shows the latest bitmap.
		if (isSubscribed()) {
			forceUpdate((String) currentKey());
		}
	}

	@Override
	public void onSubscribe() {
		final String strategiesId = (String) currentKey();
		// read before the listener runs: a row that it collapses clears the key and data (resetChart)
		ResultHolder strategyInfo = (ResultHolder) getData();
		// The existing row object is kept when it already matches the key; otherwise a new one is
		// made.
		if (chartRow == null || !chartRow.matches(strategiesId)) {
			chartRow = new ImageItem(strategiesId);
		}
		String chartCaption = AndroidResources
				.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
		Bitmap bitmap = PdfChartRenderer.renderText(chartWidth, chartHeight,
				chartCaption);
		chartRow.setBitmap(bitmap, chartCaption);
		final ExpandedRowDataListener listener = this.listener;
		// Uses the listener without a null check, so a listener must be bound before subscribing.
		listener.onExpandedRowDataUpdate(new ImageItem(chartRow));

		final PdfManager pdfManager = PdfManager.getInstance();
		// The value from the data read earlier is passed with the key to the rate request; the
		// result comes back through the parent's strategy listener.
		pdfManager.requestRates(strategiesId, strategyInfo.getValue(),
				subscription.getStrategyListener());
	}

	@Override
	public void onUnsubscribe(Object token) {
		// Clears the key and data through resetChart.
		resetChart((String) token);
	}

	@Override
	public void onActivityCreated(Activity activity) {
		// Only an activity that is a listener clears the binding; any other activity is logged and
		// the listener stays.
		if (!(activity instanceof ExpandedRowDataListener)) {
			MessageUtils.logError("Unable to unbind from non "
					+ ExpandedRowDataListener.class.getSimpleName()
					+ " activity: " + activity);
			return;
		}
		listener = null;
	}
}
