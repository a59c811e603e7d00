/*
 * Shows the underlying of the current contract (symbol, last price, price change and company logo)
 * and opens that underlying's contract details when tapped. Underlying records arrive through
 * updateFromUnderlyingRecordUi. Each record is stored in UnderlyingSubscription, which keeps it
 * while fragments rebind and replays it on binding, and it is drawn by UnderlyingPanel. The
 * subscription's own subscribe and unsubscribe are empty. The logo is requested at most once per
 * fragment instance.
 */
package sab.gt.impact.contractdetails3.sections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.client.SubscriptionManager;

import control.OrderTicket;
import control.Record;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NonNls;
import org.json.JSONException;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractTextStyler;
import sab.gt.app.R;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.logos.CompanyLogoLoader;
import app.shared.util.BaseUIUtil;

public class ContractDetailsUnderlyingFragment
    extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription> {
  private UnderlyingPanel m_underlyingPanel;
  /**
   * Set by the first logo request and not reset anywhere in this class, so the logo is fetched
   * only once even though updateFromRecord runs on every update.
   */
  private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);
  /**
   * Field set returned from underlyingMktDataFlags for the underlying record.
   */
  private static final IntFlags UNDERLYING_FLAGS = new IntFlags(MarketDataField.FieldId14,
                                                                MarketDataField.FieldId18,
                                                                MarketDataField.FieldId0,
                                                                MarketDataField.FieldId1,
                                                                MarketDataField.FieldId2,
                                                                MarketDataField.FieldId565
  );

  @Override
  public UnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    return new UnderlyingSubscription(key);
  }

  @Override
  public boolean isSectionHidden() {
    return false;
  }

  @Override
  public @Nullable View onCreateViewGuarded(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // The subscription is created before the superclass inflates the view, so getSubscription can
    // return it by the time the click listener or an underlying update asks for it.
    getOrCreateSubscription();
    final View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
    return view;
  }

  @Override
  public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Casting the root view assumes the layout's root is a ViewGroup.
    m_underlyingPanel = new UnderlyingPanel((ViewGroup)view);
    // The whole section is clickable. Opening needs the subscription, because the underlying
    // record is stored there; if it is missing, the click is only logged.
    view.setOnClickListener(v -> {
      UnderlyingSubscription subscription = getSubscription();
      if (subscription != null) {
        subscription.openContractDetails();
      } else {
        logger().err(".onViewCreatedGuarded can't open contract details due subscription is null");
      }
    });
  }

  @Override
  public IntFlags underlyingMktDataFlags() {
    return UNDERLYING_FLAGS;
  }

  @Override
  public void updateFromUnderlyingRecordUi(Record record) {
    // synchronization with fragment
    final UnderlyingSubscription subscription = getSubscription();
    if (subscription != null) {
      // Keeping the latest record in the subscription lets openContractDetails and a later
      // fragment binding use it.
      subscription.setRecord(record);
    }

    if (m_underlyingPanel != null) {
      m_underlyingPanel.updateFromRecord(record);
    }
  }

  @Override
  public void updateUiFromRecordImpl(Record record) {}

  @Override
  public @NonNls String loggerName() {
    return "ContractDetailsUnderlyingFragment";
  }

  /**
   * Subscription to track underlying contract
   */
  public static class UnderlyingSubscription extends ActivityStateHost {
    /**
     * Latest underlying record. It stays null until the first update, and until then opening
     * details and replaying on binding are both skipped.
     */
    public Record record;

    public UnderlyingSubscription(BaseSubscription.SubscriptionKey subKey) {
      super(subKey);
      SubscriptionManager.addSubscription(this);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    /**
     * Open contract details for the stored underlying record
     */
    public void openContractDetails() {
      Activity activity = activity();
      // ContractDetailsOpener needs a FragmentActivity; with any other activity, or none, the tap
      // does nothing.
      if (!(activity instanceof FragmentActivity)) {
        return;
      }
      // Reading the field once gives the null check and both getters the same record even if
      // setRecord replaces it in the meantime.
      OrderTicket locked = record;
      if (locked == null) {
        return;
      }
      ProgressRunState state = new ProgressRunState();
      new ContractDetailsOpener().openContract(state,
                                               (FragmentActivity)activity,
                                               locked.getAttachedOrder(),
                                               locked.getPortfolio()
      );
    }

    public void setRecord(Record record) {
      this.record = record;
    }

    /**
     * Update fragment with current instrument data from subscription.
     *
     * @param host Fragment bound to subscription
     */
    @Override
    public void onFragmentBinding(ActivityHost host) {
      super.onFragmentBinding(host);
      Record r = record;
      if (r != null && host instanceof ContractDetailsSection) {
        ((ContractDetailsSection)host).updateFromUnderlyingRecordUi(r);
      }
    }
  }

  public class UnderlyingPanel extends ContractTextStyler {
    public final ViewGroup container;

    public ImageView logo;
    public TextView symbol;
    public TextView lastPrice;
    public TextView priceChange;

    public UnderlyingPanel(ViewGroup container) {
      super(container.getContext());
      this.container = container;
      logo = container.findViewById(R.id.companyLogo);
      symbol = container.findViewById(R.id.symbol);
      lastPrice = container.findViewById(R.id.lastPrice);
      priceChange = container.findViewById(R.id.priceChange);
    }

    /**
     * A null bitmap leaves the image unchanged but hides the view. A layout pass is requested
     * because showing or hiding the logo changes the panel's size.
     */
    public final void updateLogo(@Nullable Bitmap bitmap) {
      if (bitmap != null && logo != null) {
        Bitmap scaledLogo = BaseUIUtil.scaleCompanyLogo(bitmap, logo);
        logo.setImageBitmap(scaledLogo);
      }

      BaseUIUtil.setVisibleOrGone(logo, bitmap != null);
      container.requestLayout();
    }

    public final void loadLogo(Record record) {
      // getAndSet is evaluated last, so the flag is only used up when a logo view and a conidEx
      // exist; a record without conidEx leaves it unset so a later record can start the load.
      if (logo != null && record.getConidEx() != null && !m_logoRequested.getAndSet(true)) {
        CompanyLogoLoader.getInstance()
            .loadLogoForConid(new ContractDescriptor(record.getConidEx()).getConid(), CompanyLogoLoader.CompanyLogoType.MARK_SMALL, logo.hashCode(), bitmap -> {
              updateLogo(bitmap);
            });
      }
    }

    public void updateFromRecord(Record record) {
      loadLogo(record);
      ContractDetailsUnderlyingFragment.updateTextView(symbol, record.getSymbol());
      ContractDetailsUnderlyingFragment.updateTextView(lastPrice, BaseUIUtil.formatPrice(record.getLastPrice()));
      // The price change text and styling come from ContractTextStyler.bindRecord.
      if (priceChange != null) {
        bindRecord(priceChange, record);
      } else {
        ContractDetailsUnderlyingFragment.this.logger()
            .err(".updateFromRecordUi can't update price change. Text field was not initialized");
      }
    }
  }
}
