/*
 * Hosts the session-id enable-user flow and builds the transaction bundle for its host fragment.
 * The bundle comes from the data URI of a VIEW intent, or from the ARGUMENTS extra that the two
 * static starters put in. createHostFragment first checks AllowedFeatures. If the flow is not
 * allowed or has no data, it calls finish() but still returns a fragment. It runs in a separate
 * task and sets the shared enable-user title before base creation.
 */
package sab.gt.activity.lorvavia.enableuser.sessionid;

import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import control.AllowedFeatures;

import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;

public class LorvaViaSIdEnableUserActivity extends LorvaViaActivity<LorvaViaSIdEnableUserHostFragment> {

    /**
     * Extra key written by createStartIntent and startSIdEnableUseActivity and read back in
     * createHostFragment for explicit launches.
     */
    private static final String ARGUMENTS = "sab.gt.activity.lorvavia.enableuser.sessionid.Arguments";

    @Override
    public LorvaViaSIdEnableUserHostFragment createHostFragment() {
        LOG.debug("LorvaViaSIdEnableUserActivity.createController(...)");
        Bundle transactionBundle;
        final IPlatformAccessor client = LorvaViaModel.getApp().getPlatformAccessor();

        // The flow is allowed in two cases: from the root when the session feature is allowed, or
        // from anywhere when the LorvaVia user session is allowed.
        if ((openInRoot()&&AllowedFeatures.isSessionFeatureAllowed(client)) || AllowedFeatures.isLorvaViaUserSessionAllowed(client)) {

            // A VIEW action means an implicit launch, so the bundle is parsed from the URI. Any
            // other action must carry the ARGUMENTS extra.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                final Uri uri = getIntent().getData();
                LOG.debug("LorvaViaSIdEnableUserActivity.createController(...) Implicit intent - uri = "+uri);
                transactionBundle = LorvaViaSIdEnableUserHostFragment.createBundle(uri);
            } else {
                LOG.debug("LorvaViaSIdEnableUserActivity.createController(...) - Explicit Intent");
                transactionBundle = getIntent().getBundleExtra(ARGUMENTS);
                if (transactionBundle == null) {
                    LOG.err("LorvaViaSIdEnableUserActivity isn't started by Implicit Intent and doesn't have arguments in Intent.");
                }
            }
        } else {
            if (openInRoot()) {
                LOG.warning("IB Key/EnableUser via SessionId is started from NavMenu, but it isn't allowed by AllowedFeatures");
            }else {
                LOG.warning("IB Key/EnableUser via SessionId is started (NOT from NavMenu), but it isn't allowed.");
            }
            transactionBundle = null;
        }

        // The bundle is null when the flow is not allowed, when the extra is missing, or when
        // createBundle(uri) returned null.
        if (transactionBundle == null) {
            // The method must still return a fragment after finish(), so it uses a bundle built
            // from a null session id.
            finish();
            transactionBundle = LorvaViaSIdEnableUserHostFragment.createBundle((String) null);
            LOG.warning("IB Key/EnableUser via SessionId is started, but it is not supported or missing data to start. Finishing.");
        }

        final LorvaViaSIdEnableUserHostFragment fragment = new LorvaViaSIdEnableUserHostFragment();
        fragment.setArguments(transactionBundle);
        return fragment;
    }

    /**
     * Returns null when the URI yields no bundle, so callers must check the result before starting
     * it.
     */
    public static Intent createStartIntent(final Context context, final Uri uri) {
        final Bundle transactionBundle = LorvaViaSIdEnableUserHostFragment.createBundle(uri);
        if (null != transactionBundle) {
            final Intent intent = new Intent(context, LorvaViaSIdEnableUserActivity.class);
            intent.putExtra(ARGUMENTS, transactionBundle);
            return intent;
        }
        return null;
    }

    /**
     * requireContext() throws if the fragment is not attached. Unlike createStartIntent, this
     * method does not check the bundle for null.
     */
    public static void startSIdEnableUseActivity(final Fragment fragment, final String sessionId) {
        final Intent intent = new Intent(fragment.requireContext(), LorvaViaSIdEnableUserActivity.class);
        intent.putExtra(ARGUMENTS, LorvaViaSIdEnableUserHostFragment.createBundle(sessionId));
        fragment.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setTitle(LorvaViaEnableUserActivity.getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }
}
