package app.shared.activity.orders;

import androidx.core.util.Pair;

import app.compat.AndroidResources;

import control.Control;

import java.util.Map;
import java.util.Objects;

import orders.OrderDisplayModel;
import orders.OrderListener;
import orders.OrderRulesResponse;
import orders.OrderSubscription;

import res.StringIds2;

import sab.gt.shared.orders.OrderStatus;

public class OrderRequestController {
	public final OrderSubscription orderRequest;
	public boolean requested;
	public final OrderMessageListener host;
	public RequestCallback callback;

	public interface ResultListener {
		void onSelected(SelectionState state);
	}

	public static class SelectionState {
		/**
		 * first holds the latest order key and second the previous one; both start null, so
		 * hasChange is false until a key arrives.
		 */
		public Pair<String, String> value = emptyPair();

		public static Pair<String, String> emptyPair() {
			return new Pair<>(null, null);
		}

		public boolean hasChange() {
			return !Objects.equals(value.first, value.second);
		}

		public void reset() {
			value = emptyPair();
		}

		// the new key goes first, the previous one becomes second
		public void push(String element) {
			value = new Pair<>(element, value.first);
		}
	}

	public final ResultListener listener;

	public final SelectionState selection;
	{
		callback = new RequestCallback();
	}

	public OrderRequestController(OrderMessageListener host, Long orderKey, ResultListener listener) {
		this.host = host;
		orderRequest = Control.getInstance().createOrderQuery(orderKey);
		this.listener = listener;
		// Selection tracking exists only when a listener is given; callers check both for null.
		this.selection = listener != null ? new SelectionState() : null;
	}

	public void request(boolean silent) {
		// Subscribes at most once until cancel, and only while connected.
		if (orderRequest != null && !requested && Control.getInstance().isConnected()) {
			if (!silent) {
				// A non-silent request first closes the host.
				host.onClose();
			}
			orderRequest.subscribe(callback);
			requested = true;
		}
	}

	public void attachView(OrderEntryView2 view) {
		callback.setView(view);
		// An order already loaded before the view attached is delivered at once, since onFinished
		// will not fire again for it.
		if (orderRequest.hasOrder()) {
			callback.onFinished();
		}
	}

	public void cancel() {
		if (orderRequest != null && requested) {
			orderRequest.unsubscribe();
			requested = false;
		}
		// Clearing the selection makes the next key pushed count as a change against null.
		if (selection != null) {
			selection.reset();
		}
	}

	public void detachView() {
		callback.setView(null);
	}

	/** The view that shows the order; null detaches the current one. */
	public void setOrderView(OrderEntryView2 view) {
		if (view != null) {
			attachView(view);
		} else {
			detachView();
		}
	}

	public OrderSubscription getOrder() {
		return orderRequest;
	}

	/** The display model of the order this controller was created for (orderKey is that order's id). */
	public OrderDisplayModel modelFor(long orderKey) {
		return createOrder(null);
	}

	/** The fragment no longer shows the host (ActivityHost's unbound hook): no view and no selection is kept. */
	public void reset() {
		detachView();
		if (selection != null) {
			selection.reset();
		}
	}

	/**
	 * A fragment now shows the owning host (the post-trade subscription's detachHost, ActivityHost's binding
	 * hook): the order's updates go to the owner when it shows the order itself. Another host's call changes nothing.
	 */
	public void release(OrderMessageListener owner) {
		if (owner == host && owner instanceof OrderEntryView2) {
			attachView((OrderEntryView2) owner);
		}
	}

	public OrderDisplayModel createOrder(OrderRulesResponse rules) {
		return new OrderDisplayModel.OrderDisplayAdapter(orderRequest, rules);
	}

	public class RequestCallback implements OrderListener {
		public OrderEntryView2 view;

		@Override
		public void onStatus(Map fields, Long lastStatus, Long orderStatus, String errorCode, String errorMsg) {
			host.onOrderResult(fields, lastStatus, orderStatus, errorCode, errorMsg);
		}

		@Override
		public void onError(String error) {
			if (host != null) {
				if (view != null) {
					view.orderRequestFailed(error);
				}
				host.showMessage(error);
			}
		}

		@Override
		public void onTimeout() {
			final String message = AndroidResources.getString(StringIds2.order_request_timeout);
			if (host != null) {
				host.showMessage(message);
			}
			if (view != null) {
				view.orderRequestFailed(message);
			}
		}

		public void setView(OrderEntryView2 view) {
			this.view = view;
		}

		@Override
		public void onFinished() {
			host.onRefresh();
			if (view != null) {
				view.updateMainOrderFromOrderData();
			}
			final OrderSubscription request = getOrder();
			// The listener is told only about loaded orders that are neither done nor cancelled.
			if (listener != null && selection != null && request.hasOrder() && !OrderStatus.doneOrCancelled(request.getOrdStatus())) {
				selection.push(request.getOrderKey());
				listener.onSelected(selection);
			}
		}
	}

}
