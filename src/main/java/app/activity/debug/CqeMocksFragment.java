package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.activity.base.BaseFragment;
import app.net.CqeManager;
import app.shared.activity.base.BaseSubscription;

/**
 * Debug page with the CQE mock switch (CqeManager.useMocks): while it is on, every CQE service
 * counts as available.
 */
public class CqeMocksFragment extends BaseFragment {

  @Override
  public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraData) {
    return BaseSubscription.EMPTY;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {

  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    CheckBox mocks = new CheckBox(inflater.getContext());
    mocks.setText(CqeManager.useMocks.name);
    mocks.setChecked(CqeManager.useMocks.isOn());
    // The switch has no state of its own until set here (toggle() keeps a null state), so the
    // box writes it directly.
    mocks.setOnCheckedChangeListener((button, checked) -> CqeManager.useMocks.state = checked);
    return mocks;
  }

  @Override
  public String toString() {
    return "CQE Mocks";
  }
}
