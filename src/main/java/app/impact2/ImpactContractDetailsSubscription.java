/*
 * Contract-details subscription that also keeps a second record, read as the underlying, bound to
 * the details fragment's underlying listenable. On subscribe it binds at once if a
 * ContractDetailsFragment is present. Otherwise it sets underlyingPending, and attachFragment
 * performs the bind when that fragment arrives. onRelease unsubscribes the listener from that
 * record. refresh requests options-trading permissions and maps each outcome to a state object
 * that shows a promo or an ad bottom sheet on a FragmentActivity.
 */
package app.impact2;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.client.SubscriptionManager;

import control.Control;
import control.Record;

import app.records.RecordBinding;
import app.records.RecordHolder;

import java.util.concurrent.atomic.AtomicBoolean;

import app.activity.base.ActivityHost;
import app.activity.contractdetails2.ContractDetailsSubscription;
import sab.gt.impact.contractdetails3.ContractDetailsFragment;
import sab.gt.impact.promo.ImpactPromoWebAppType;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.chart.ChartView;
import app.activity.base.Refreshable;
import app.options.capabilities.OptionsUserCapabilitiesHelper;

public class ImpactContractDetailsSubscription extends ContractDetailsSubscription
    implements Refreshable {

    /**
     * A single holder is reused across binds; bindRecord replaces its binding each time.
     */
    public final RecordHolder recordListener = new RecordHolder();
    /**
     * Set when the bind has to wait for the fragment; getAndSet(false) in attachFragment clears it
     * so each deferral causes one bind.
     */
    public final AtomicBoolean underlyingPending = new AtomicBoolean(false);
    /**
     * Assigned only in bindRecord and returned as the underlying record.
     */
    public Record record;

    public ImpactContractDetailsSubscription(BaseSubscription.SubscriptionKey key, Record record) {
        super(key, record);
        // The subscription registers itself with SubscriptionManager as soon as it is built.
        SubscriptionManager.addSubscription(this);
    }

    @Override public ActivityStateHandler createStateHandler() {
        return new ChartSubscription(this, false, ChartView.Mode.impactApp);
    }

    public void bindRecord(Record record, RecordBinding binding, boolean hasConfirmation) {
        this.record = record;
        recordListener.bind(binding);
        // When subscribing reports an initial subscription and the caller has confirmation, a
        // snapshot is requested from Control. Otherwise the current record is pushed to the
        // listener at once. Both callers in this class pass false, so they always push
        // immediately.
        boolean init = this.record.subscribeListener(recordListener, true);
        if (init && hasConfirmation) {
            Control.getInstance().sendRecordSnapshot(record);
        } else {
            recordListener.notifyRecord(this.record);
        }
    }

    @Override public void attachFragment(ActivityHost activity) {
        Fragment fragment = activity.getFragment();
        if (fragment instanceof ContractDetailsFragment) {
            ContractDetailsFragment details = (ContractDetailsFragment) fragment;
            // The base attaches with the fragment's main record listenable first; then any
            // deferred underlying bind runs.
            super.attachToActivityBase(activity, details.getRecordListenable());
            if (underlyingPending.getAndSet(false)) {
                bindRecord(record, details.getUnderLyingRecordListenable(), false);
            }
        } else {
            // With any other fragment the default attach runs, and a pending flag stays set for a
            // later attach.
            super.attachFragment(activity);
        }
    }

    @Override public String loggerName() {
        return "ContractDetailsSubscription3";
    }

    /** The underlying's record (bound to the fragment's underlying listenable). */
    public Record getUnderlyingRecord() {
        return record;
    }

    /**
     * With no activity or details fragment yet, the bind is deferred via underlyingPending and done in
     * attachToActivity.
     */
    @Override public void onSubscribe() {
        if (record != null) {
            ActivityHost activity = getActivityHost();
            if (activity != null) {
                Fragment fragment = activity.getFragment();
                if (fragment instanceof ContractDetailsFragment) {
                    ContractDetailsFragment impact = (ContractDetailsFragment) fragment;
                    bindRecord(record, impact.getUnderLyingRecordListenable(), false);
                } else {
                    underlyingPending.set(true);
                }
            } else {
                // We are waiting for Fragment to appear, once it is available we will subscribe
                underlyingPending.set(true);
            }
        }
        super.onSubscribe();
    }

    @Override public void onRelease() {
        Record record = getUnderlyingRecord();
        RecordHolder l = recordListener;
        // Unsubscribes only when a record was bound; the same listener instance given to
        // subscribeListener is passed.
        if (record != null && l != null) {
            record.unsubscribeListener(l, true);
        }

        super.onRelease();
    }

    @Override public void refresh() {
        try {
            // A null activity host throws NullPointerException, which is caught and logged below;
            // a null activity just skips the request.
            AppCompatActivity activity = (AppCompatActivity) getActivityHost().getActivityIfSafe();
            if (activity != null) {
                // Each of the three outcomes gets its own handler: request promo, pending promo,
                // and the ad fallback.
                OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(activity,
                    new OptionsUserCapabilitiesHelper.Callbacks(
                        new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_REQUEST)::show,
                        new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_PENDING)::show,
                        new PromoFallbackState()::show
                ));
            }
        } catch (NullPointerException ex) {
            getLogger().err("ContractDetailsSubscription3.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    /**
     * Shows the options promo sheet for the given web app type, but only on a FragmentActivity;
     * any other activity is logged as an error.
     */
    public class OptionPermissionsShowState extends ActivityStateHost.ActivityActionState {
        public final ImpactPromoWebAppType webAppType;

        public OptionPermissionsShowState(ImpactPromoWebAppType webAppType) {
            this.webAppType = webAppType;
        }

        @Override public void onActivity(Activity activity) {
            if(activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showPromoDialog(
                    ((FragmentActivity)activity).getSupportFragmentManager(),
                    webAppType
                );
            } else {
                ImpactContractDetailsSubscription.this.getLogger()
                    .err("OptionPermissionsShowState.showImpl can't show bottom sheet activity is not instance of " +
                        "FragmentActivity. Activity: " + activity);
            }
        }
    }

    /**
     * Shows the ad sheet on a FragmentActivity; any other activity is logged as an error.
     */
    public class PromoFallbackState extends ActivityStateHost.ActivityActionState {
        @Override public void onActivity(Activity activity) {
            if(activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showAdDialog(((FragmentActivity) activity).getSupportFragmentManager());
            } else {
                ImpactContractDetailsSubscription.this.getLogger()
                    .err("PromoFallbackState.showImpl can't show bottom sheet activity is not " +
                        "instance of FragmentActivity. Activity: " + activity);
            }
        }
    }

}
