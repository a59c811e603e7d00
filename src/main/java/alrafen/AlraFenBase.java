package alrafen;

import app.compat.AndroidResources;

import sab.gt.activity.alrafen.BaseAlraFenActivity;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.OrderSubscriptionLogic;

/**
 * Base for book trader subscriptions: start, stop, order update and failed-state hooks are no-ops
 * here, so subclasses add only the lifecycle work they need.
 */
public abstract class AlraFenBase extends OrderSubscriptionLogic {

  public ActivityStateHost.BackState orderState = new ActivityStateHost.BackState();

  public AlraFenBase(BaseSubscription.SubscriptionKey cacheManager) {
    super(cacheManager);
  }

  @Override
  public void startState() {}

  @Override
  public void stopState() {
  }

  @Override
  public void requestOrderUpdate(Long orderId, Long preOrderId, boolean update) {
  }

  @Override
  public void clearFailedOrderState() {

  }

  @Override
  public void applyOrderStatus(Long orderPermId, Long orderId, String undef) {
    // Any order status, whatever its ids, takes the screen back (to the ladder), as the exit
    // strategy's does (ExitStrategySubscription.applyOrderStatus).
    orderState.handle();
  }


  @Override
  public void refreshView() {
    // Posted rather than called directly, so the transmit lock is cleared after the current work
    // on the queue finishes.
    post(this::clearTransmitLock);
  }

  public final void clearTransmitLock() {
    // activity() may be null while detached; the cast assumes the attached activity is always a
    // BaseAlraFenActivity.
    BaseAlraFenActivity activity = (BaseAlraFenActivity) activity();
    if (activity != null) {
      activity.clearTransmitLock();
    }
  }

  public boolean isValidPrice(double price) {
    // Only an exact zero is rejected; negative prices pass this check.
    if (price == 0) {
      setMessageState(AndroidResources.getString(R.string.INVALID_PRICE));
      refreshView();
      return false;
    }
    return true;
  }
}
