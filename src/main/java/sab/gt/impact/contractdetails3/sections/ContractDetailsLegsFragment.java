/*
 * Shows the legs of a multi-leg contract as one contract-details section. The fragment builds a
 * ContractDetailsLegsSubscription from the record stored in its arguments and creates that
 * subscription during onCreate. It finds the legs view once the view exists. On each record update
 * it hides the view when the record has no legs and otherwise passes the whole record to it.
 */
package sab.gt.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import control.Record;

import org.jetbrains.annotations.NonNls;

import app.activity.contractdetails.ContractDetailsState;
import sab.gt.app.R;
import sab.gt.impact.orders.ImpactLegsView;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;

public class ContractDetailsLegsFragment extends BaseMarketDataFragment<ContractDetailsLegsSubscription> {
  protected ImpactLegsView m_legsView;

  @Override
  public ContractDetailsLegsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    Bundle arguments = getArguments();
    // Without arguments there is no ContractDetailsState to read the contract record from, so
    // creation fails at once instead of building a subscription with no record.
    if (arguments == null) {
      throw new IllegalArgumentException("Fragment has no arguments");
    }
    return new ContractDetailsLegsSubscription(new ContractDetailsState(arguments).getRecord(), key);
  }

  @Override
  public boolean isSectionHidden() {
    return false;
  }

  @Override
  public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
    getOrCreateSubscription();
  }

  @Override
  public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
    m_legsView = view.findViewById(R.id.legs);
  }

  @Override
  public void updateUiFromRecordImpl(Record record) {
    final boolean hasLegs = !record.getL1List()
                                   .isEmpty();
    BaseUIUtil.setVisibleOrGone(m_legsView, hasLegs);
    // m_legsView is null before onViewCreatedGuarded runs or when the layout has no R.id.legs
    // view; this check skips setLegs in that case.
    if (hasLegs && m_legsView != null) {
      m_legsView.setLegs(record);
    }

  }

  @Override
  public @NonNls String loggerName() {
    return "ContractDetailsLegsFragment";
  }

}
