/*
 * Hosts a DeliveryIntentContainerFragment built from the launching intent's extras, with a
 * coordinator root layout and a back title. New intents go to the fragment.
 */
package sab.gt.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;

import app.activity.base.BaseActivity;
import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.app.R;

@SuppressWarnings("unused")
public class DeliveryIntentActivity extends BaseLeafWebActivityAccountSelectorAware<DeliveryIntentContainerFragment> {

    @Override
    public DeliveryIntentContainerFragment createFragment() {
        DeliveryIntentContainerFragment frgment = new DeliveryIntentContainerFragment();
        frgment.setArguments(getIntent().getExtras());
        return frgment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedState) {
        // Set before the base onCreateGuarded runs.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedState);
    }
    
    @Override
    public void onNewIntentGuarded(Intent intent) {
        // fragment() must be non-null when a new intent arrives.
        fragment().onNewIntent(intent);
    }
}
