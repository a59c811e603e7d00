/*
 * Shows the legs of a combination contract inside an order-entry screen by reusing the
 * contract-details legs fragment. On each record update it hides the legs view when the record has
 * no legs. Otherwise it looks up the enclosing order-edit fragment once and binds the legs using
 * that fragment's order side.
 */
package sab.gt.impact.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import control.Record;
import control.SecurityEventType;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.shared.util.BaseUIUtil;

public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {

  /**
   * Enclosing order-edit fragment, found on the first update that needs it and cleared on detach
   * so a former parent is not kept.
   */
  BaseOrderEditFragment m_orderEitFragment = null;

  /**
   * Skips the super call, as the lint suppression allows, and only inflates the legs layout
   * without attaching it to the container.
   */
  @SuppressLint("MissingSuperCall")
  @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contract_details_3_legs, container, false);
    return view;
  }

  @Override public void onDetach() {
     super.onDetach();
     m_orderEitFragment = null;
  }

  @Override
  public void updateUiFromRecordImpl(final Record record) {
    boolean hasLegs = !record.getL1List().isEmpty();
    BaseUIUtil.setVisibleOrGone(m_legsView, hasLegs);
    // Visibility is already updated at this point; binding is skipped when there are no legs or
    // the legs view does not exist yet.
    if (!hasLegs || null == m_legsView) return;


    if (null == m_orderEitFragment) {
      Fragment parent = getParentFragment();
      if (parent instanceof BaseOrderEditFragment)
        m_orderEitFragment = (BaseOrderEditFragment) parent;
    }

    // When the parent is not an order-edit fragment, the legs stay unbound; otherwise the parent's
    // side code is turned into a SecurityEventType for bindLegs.
    if (null != m_orderEitFragment) {
      m_legsView.bindLegs(record, SecurityEventType.fromCode(m_orderEitFragment.side()));
    }
  }

}
