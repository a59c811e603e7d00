/*
 * Holds one contract-details screen's subscription to a contract record. It also owns the
 * RecordHolder that passes record updates to a listener, and a flag that records whether a forced
 * contract-details request has finished. The constructor registers the record with the state
 * handler and deactivates any subscription under the same key that points at a different record.
 * startState subscribes the holder to the record and, for a bond or bill not yet loaded, requests
 * contract details. stopState unsubscribes the holder. data starts null and is set only by
 * setData, so it must be set before any attach or start call.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import app.client.SubscriptionManager;

import app.contract2.ContractDetails;
import app.contract2.SecType;
import app.contract2.UpdateListener;

import control.Control;
import control.Record;

import app.flags.BitMask;
import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.records.RecordHolder;
import app.records.RecordListener;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class ContractDetailsSubscription extends StatefulActivityHolder {
    public RecordHolder data;
    public final Record contractRecord;
    /**
     * Becomes true once the forced contract-details request answers, with details or with an
     * error, so later startState calls do not request again.
     */
    public boolean loaded = false;

    /**
     * Passed to unsubscribeListener on the next stopState and then cleared, so it affects only one
     * unsubscribe.
     */
    public boolean refreshPending;

    public ChartSubscription getSection() {
        // Casts the base state handler, so a handler of any other non-null type throws
        // ClassCastException.
        return (ChartSubscription) getStateHandler();
    }

    public ContractDetailsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Record contractRecord) {
        super(subscriptionKey);
        this.contractRecord = contractRecord;

        ActivityStateHandler section = getSection();
        if (section != null) {
            section.setKeyData(contractRecord.getRecordKey(), contractRecord);
        }

        // Looks up whatever subscription is registered under this key. Records are compared by
        // their key strings through matchesRecord.
        ContractDetailsSubscription existing = (ContractDetailsSubscription) SubscriptionManager.getSubscription(getSubscriptionKey());
        // A same-key subscription for another record is switched off and logged. A matching one is
        // left as it is.
        if (existing != null && !existing.matchesRecord(contractRecord)) {
            existing.setActive(false);
            MessageUtils.logWarning("BaseContractDetailsSubscription subscription with same key but different record found!");
        }
    }

    public void attachToActivity(Activity activity, RecordListener listener) {
        super.detachActivity(activity);
        // Sets the listener and then pushes the current record, so the new listener receives the
        // record's present state at once.
        data.setListener(listener);
        data.updateRecord(getRecord());
    }

    public void attachToActivityBase(ActivityHost activity, RecordListener listener) {
        super.detachHost(activity);
        data.setListener(listener);
        data.updateRecord(getRecord());
    }

    @Override public void attachActivity(Activity activity) {
        activity.removeDialog(40);
        // Drops the record listener before the base attach runs, so holder updates stop reaching
        // the previous listener.
        data.setListener(null);
        super.attachActivity(activity);
    }

    public Record getRecord() {
        return contractRecord;
    }

    public boolean matchesRecord(Record record) {
        return CoreUtils.stringsEqual(contractRecord.getKeyString(), record.getKeyString());
    }

    @Override public void onActiveChanged(boolean active) {
        if (active) {
            Control.getInstance().sendNullLegs();
        }
    }

    public RecordHolder getData() {
        return data;
    }

    @Override public void startState() {
        // Subscribes the holder before the base start runs.
        getRecord().subscribeListener(data, true);
        super.startState();
        // Only bonds or bills trigger the extra request, and only until one request has answered.
        if (SecType.isBondOrBill(SecType.fromCode(getRecord().getSecTypeCode())) && !loaded) {
            subscribeToUpdates();
        }
    }

    @Override public void stopState() {
        // Uses the pending-refresh flag for this one unsubscribe, then resets it.
        getRecord().unsubscribeListener(data, refreshPending);
        refreshPending = false;
        super.stopState();
    }

    @Override public void onActivityDetached(Activity activity) {
        ChartSubscription section = getSection();
        if (section != null) {
            section.unregisterOrdersListener();
        }
        super.onActivityDetached(activity);
    }

    /**
     * Both callbacks set loaded, so an error is not retried on the next start. onUpdate stores the
     * details on the record and pushes the record through the holder.
     */
    private void subscribeToUpdates() {
        UpdateListener listener = new UpdateListener() {
            @Override public void onUpdate(ContractDetails contractDetails) {
                getRecord().setContractDetails(contractDetails);
                data.updateRecord(getRecord());
                loaded = true;
            }

            @Override public void onError(String error) {
                loaded = true;
            }
        };
        // The requested field mask holds the single flag MarketDataField.FieldId29, encoded as
        // Base64.
        getRecord().requestContractDetailsForce(listener, BitMask.toBase64(BitMask.fromRecord(new IntFlags(MarketDataField.FieldId29))));
    }

    public void setData(RecordHolder data) {
        this.data = data;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }
}
