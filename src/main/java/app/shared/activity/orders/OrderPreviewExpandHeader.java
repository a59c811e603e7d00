/*
 * Drives the expandable order-preview section. Expanding shows a loading row with cycling dots and
 * asks the activity for a preview. Collapsing cancels the dots, tells the activity the preview
 * closed and clears the panel. The result arrives through showResponse, which ends the loading
 * state, collapses again on a failed or error-bearing response, binds the data into the
 * OrderPreviewPanel and, when there is data, posts onOrderPreviewShown. The dots are paced by an
 * AlphaAnimation used only as a 200 ms timer, whose end callback restarts it while the section is
 * expanded.
 */
package app.shared.activity.orders;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.ui.CountBadge;
import app.shared.util.DismissCallback;

import control.Control;
import control.Record;

import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import orders.OrderRulesResponse;

import res.ColorRes;
import res.StringIds;
import res.ViewIds;

import utils.MessageUtils;

public class OrderPreviewExpandHeader extends CountBadge implements DismissCallback {

	public final OrderEntryCallbacks activity;
	public final OrderPreviewPanel previewPanel;
	public final TextView animatedView;
	public final TextView dotsLabel;
	public final View headerView, panelView;
	public final View previewContainer;
	public final TextView titleView2;
	public final View backgroundView;
	/**
	 * True only after showResponse received a non-null response whose isValid() holds; each
	 * collapse runs resetState, which sets it back to false.
	 */
	public boolean hasResponse = false;
	/**
	 * Colour last given to setHeaderColor; setExpanded also paints backgroundView with it while
	 * expanded.
	 */
	public int headerColor;
	
	/**
	 * Starts at 0, so the first advanceDots call shows one dot.
	 */
	public int dotCount;
	public AlphaAnimation expandAnimation;
	/**
	 * Restarts the timer each time it ends while the section is expanded; once collapsed it calls
	 * stopAnimation instead, so the loop ends by itself.
	 */
	public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			if (isExpanded()) {
				advanceDots();
			} else stopAnimation();
		}

		public void onAnimationRepeat(Animation animation) { }

		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Wraps past 3 back to 1, so after three dots the next call shows one; expandAnimation must be
	 * non-null here, which showPanel ensures before its first call.
	 */
	public final void advanceDots() {
		if (++dotCount > 3) dotCount = 1;
		String dots = "";
		for (int i = 0; i < dotCount; i++) {
			dots = dots + ".";
		}
		dotsLabel.setText(dots);
		animatedView.startAnimation(expandAnimation);
	}

	public void setHeaderColor(int headerColor) {
		this.headerColor = headerColor;
		headerView.setBackgroundColor(headerColor);
	}

	public void setTitleColor(int color) {
		titleView2.setTextColor(color);
	}
	
	/**
	 * previewPanel must be assigned before resetState, because resetState runs showResponse, which
	 * binds into previewPanel; the title, header and background fields are assigned afterwards and
	 * are not touched on that path. The content panel starts hidden until setExpanded(true).
	 */
	public OrderPreviewExpandHeader(OrderEntryCallbacks activity) {
		super(activity.findViewById(ViewIds.preview_header_container),
				ViewIds.preview_header, ViewIds.expandable_content,
				AndroidResources.getString(StringIds.order_preview), false);
		this.activity = activity;
		
		View panel = getPanel();
		Record record = activity.getRecord();
		previewPanel = new OrderPreviewPanel(panel, record, activity);
		
		animatedView = (TextView) panel.findViewById(ViewIds.preview_loading_text);
		dotsLabel = (TextView) panel.findViewById(ViewIds.preview_loading_dots);
		panelView = panel.findViewById(ViewIds.preview_loading_panel);
		previewContainer = panel.findViewById(ViewIds.preview_details);
		previewContainer.setVisibility(View.GONE);
		
		resetState();
		
		titleView2 = (TextView) panel.findViewById(ViewIds.preview_title);
		 headerView = panel.findViewById(ViewIds.preview_header_background);
		 this.backgroundView = activity.findViewById(ViewIds.order_entry_background);
		getPanel().setVisibility(View.GONE);
	}

	/**
	 * These static accessors let the anonymous Runnables below reach this instance through
	 * OrderPreviewExpandHeader.this.
	 */
	public static View getHeaderView(OrderPreviewExpandHeader header) {
		return header.headerView;
	}

	public static View getPanelView(OrderPreviewExpandHeader header) {
		return header.panelView;
	}

	public static OrderEntryCallbacks getActivity(OrderPreviewExpandHeader header) {
		return header.activity;
	}

	public static void advanceDotsStatic(OrderPreviewExpandHeader header) {
		header.advanceDots();
	}

	public static void stopAnimationStatic(OrderPreviewExpandHeader header) {
		header.stopAnimation();
	}

	@Override
	public void onDismiss() {
		stopAnimation();
		previewPanel.clearPreview();
	}

	@Override
	public void setExpanded(boolean toExpand) {
		// Transitions are logged only while Control.isGlobalPaused() is true.
		if (Control.isGlobalPaused()) {
			MessageUtils.logWithFlag(String.format(
					"OrderPreviewExpandHeader %s Preview sub-panel.",
					toExpand ? "expanding" : "collapsing"), true);
		}
		
		super.setExpanded(toExpand);
		if (toExpand) {
			showPanel();
			setLoading(true);
			// The result of this request is not handled here; showResponse is where it is
			// received.
			activity.requestOrderPreview();
		} else {
			setLoading(false);
			stopAnimation();
			activity.onOrderPreviewClosed();
			// resetState clears hasResponse and binds a null preview, so a later expand starts
			// empty.
			resetState();
			previewContainer.setVisibility(View.GONE);
		}
		
		// backgroundView comes from the activity and may be absent, hence the null check.
		if (backgroundView != null) {
			backgroundView.setBackgroundColor(toExpand ? headerColor : 
				AndroidResources.getColor(ColorRes.collapsed_background));
		}
		
		getPanel().setVisibility(toExpand ?
				View.VISIBLE : View.GONE);
	}
	
	public void showResponse(OrderPreviewResponse response,
			OrderSummaryRow summaryRow, OrderRulesResponse rulesResponse) {
		setLoading(false);
		stopAnimation();
		hasResponse = response != null && response.isValid();
		
		// A response arriving after collapse is dropped and the activity is told the preview
		// closed; a null response is never dropped here, which is how resetState reaches the
		// binding below.
		if(response != null && !isExpanded()) {
			if (Control.isGlobalPaused()) {
				MessageUtils.logWithFlag(String.format(
						"OrderPreviewExpandHeader ignored %s since already collapsed.", 
						response), true);
			}
			activity.onOrderPreviewClosed();
			return;
		}

		if (Control.isGlobalPaused()) {
			MessageUtils.logWithFlag(
					"OrderPreviewExpandHeader received response " + response, 
					true);
		}
		
		// A failed response, or a successful one carrying errors, collapses the section;
		// setExpanded(false) re-enters this method with nulls through resetState, and afterwards
		// the failed response is still bound below.
		if(response != null && 
				(!response.isSuccessful() || !response.getErrors().isEmpty())) {
			setExpanded(false);
		}
		
		if (response != null) {
			activity.checkButtons();
		}
		// Account data alone is enough to announce the preview as shown, even when hasData is
		// false.
		boolean isAccountPersisted = (response != null ? 
			response.getAccountData() : null) != null;
		previewPanel.bindOrderPreview(response, summaryRow, rulesResponse);
		
		if (isAccountPersisted || 
				OrderPreviewResponse.hasData(response)) {
			// Posting runs the callback on a later UI-thread pass, after this binding has
			// returned.
			getPanel().post(new Runnable() {
				public void run() {
					getActivity(OrderPreviewExpandHeader.this).onOrderPreviewShown();
				}
			});
		}
	}
	
	public final void resetState() {
		showResponse(null, null, null);
	}
	
	public OrderPreviewPanel getPreviewPanel() {
		return previewPanel;
	}
	
	public boolean hasResponseData() {
		return hasResponse;
	}
	
	public final void showPanel() {
		// The height copy is posted because the header has no measured height before layout; it
		// runs only when the loading panel was hidden.
		if (panelView.getVisibility() != View.VISIBLE) {
			headerView.post(new Runnable() {
				public void run() {
					getPanelView(OrderPreviewExpandHeader.this).
					getLayoutParams().height = getHeaderView(OrderPreviewExpandHeader.this).getHeight();
				}
			});
		}
		panelView.setVisibility(View.VISIBLE);
		
		// Refresh animation
		expandAnimation = new AlphaAnimation(1F, 1F);
		// An alpha of 1 to 1 gives no visible fade; the 200 ms duration only paces the dots, so a
		// full 1-2-3 cycle takes about 600 ms.
		expandAnimation.setDuration(200);
		expandAnimation.setAnimationListener(animationListener);
		advanceDots();
	}
	
	public final void stopAnimation() {
		// Returns at once when no timer is running, so showResponse, collapse and dismiss can each
		// call it regardless of state.
		if (expandAnimation == null) return;
		// The listener is detached before cancel so that any end callback fired by cancelling
		// cannot call advanceDots on the animation about to be nulled.
		expandAnimation.setAnimationListener(null);
		panelView.setVisibility(View.GONE);
		expandAnimation.cancel();
		animatedView.clearAnimation();
		expandAnimation = null;
		setLoading(false);
	}
}
