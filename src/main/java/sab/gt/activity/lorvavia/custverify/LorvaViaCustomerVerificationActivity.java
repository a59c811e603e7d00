/*
 * Opens the customer verification flow in its own task, handing the host fragment the bundle the
 * caller stored under the customer_verification params extra.
 */
package sab.gt.activity.lorvavia.custverify;

import android.os.Bundle;

import sab.gt.activity.lorvavia.LorvaViaActivity;

public class LorvaViaCustomerVerificationActivity extends LorvaViaActivity<LorvaViaCustomerVerificationHostFragment> {

    @Override
    public LorvaViaCustomerVerificationHostFragment createHostFragment() {
        // If the intent carries no such bundle, getBundleExtra yields null and the fragment gets
        // null arguments.
        final Bundle bundle = getIntent().getBundleExtra("sab.gt.customer_verification.params");
        LorvaViaCustomerVerificationHostFragment fragment = new LorvaViaCustomerVerificationHostFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }
}
