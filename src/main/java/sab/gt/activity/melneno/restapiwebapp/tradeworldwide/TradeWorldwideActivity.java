/*
 * Hosts a TradeWorldwideFragment in the REST web app activity frame with a back-arrow toolbar and
 * theming, and gives the fragment the extras of the starting intent.
 */
package sab.gt.activity.melneno.restapiwebapp.tradeworldwide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import app.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

/**
 * Activity that hosts TradeWorldwideFragment
 */
public class TradeWorldwideActivity extends RestWebAppActivity<TradeWorldwideFragment> {

    @Override
    public TradeWorldwideFragment createFragment() {
        TradeWorldwideFragment fragment = new TradeWorldwideFragment();
        // Intent extras, including no_collapse from getStartIntent, become the fragment's
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public static Intent getStartIntent(Context ctx) {
        Intent result = new Intent(ctx, TradeWorldwideActivity.class);
        // Stored as the string "true", not as a boolean extra.
        result.putExtra("no_collapse", String.valueOf(true));
        return result;
    }

    @Override
    public TelemetryAppComponent getTelemetryAppComponent() {
        return TelemetryAppComponent.TradeWorldwide;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
