/*
 * Builds this host's CustomerVerificationController from the saved state, the fragment itself, the
 * request code and the arguments bundle that the activity copied from its intent extra.
 */
package sab.gt.activity.lorvavia.custverify;

import android.os.Bundle;

import app.lorvavia.CustomerVerificationModel;

import app.verify.CustomerVerificationController;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

import utils.MessageUtils;

public class LorvaViaCustomerVerificationHostFragment extends LorvaViaHostFragment<CustomerVerificationController, CustomerVerificationModel> {

    @Override
    public CustomerVerificationController createController(Bundle savedInstanceState, int requestCode) {
        MessageUtils.logDebug("LorvaViaCustomerVerificationHostFragment.initController()");
        return new CustomerVerificationController(savedInstanceState, this, requestCode, this.getArguments());
    }
}
