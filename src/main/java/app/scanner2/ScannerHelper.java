/*
 * Singleton RuleSetStore that keeps scanner definitions in AppConfig preferences. readStored and
 * writeStored map to the stored scanners string, while setSaving and isTransient share the
 * reset-scanners flag. Static helpers build intents that open the scanner setup activity, and turn
 * the editor's filter extras into a key/value list.
 */
package app.scanner2;

import app.config.AppServices;

import app.rules.RuleSetStore;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rules.ContentItem;
import app.rules.KeyValue;
import app.shared.persistent.AppConfig;

public class ScannerHelper extends RuleSetStore {

    /**
     * Lazy creation under a class lock; the second null check stops two threads that both saw null
     * from each creating an instance.
     */
    public static RuleSetStore getInstance() {
        if (instance == null) {
            synchronized (ScannerHelper.class) {
                if (instance == null) {
                    instance = new ScannerHelper();
                }
            }
        }
        return (RuleSetStore) instance;
    }

    public static AppConfig getPreferences() {
        return AppConfig.INSTANCE;
    }

    @Override
    public void writeStored(String encoded) {
        getPreferences().setScanners(encoded);
    }

    @Override
    public void onSaved() {
    }

    @Override
    public void setSaving(boolean isSaving) {
        // The saving flag is stored as the reset-scanners preference, which isTransient reads
        // back.
        getPreferences().setResetScanners(isSaving);
    }

    @Override
    public boolean isTransient() {
        final boolean isTransient = getPreferences().getResetScanners();
        return isTransient;
    }

    @Override
    public String readStored() {
        return getPreferences().getScanners();
    }

    /**
     * This intent carries the JSON blob and name but no instrument code.
     */
    public static Intent createScannerIntent(Context context, String keywords, String jsonBlob) {
        Intent intent = new Intent(context, AppServices.activities().scannerSetupActivity());
        // The scanner editor (EditScannerLogic.initialize) finds the scanner by this JSON.
        intent.putExtra("CCP_CLOUD_JSON_SCANNER", jsonBlob);
        intent.putExtra("SCANNER_NAME", keywords);
        return intent;
    }


    public static Intent createInstrumentIntent(Context context, ContentItem item) {
        // The instrument code comes from the item's group, and the scanner name from its content.
        final String instrument = item.getGroup().getCode();
        Intent intent = new Intent(context, AppServices.activities().scannerSetupActivity());
        intent.putExtra("INSTRUMENT_CODE", instrument);
        intent.putExtra("SCANNER_NAME", item.getContent().getName());
        return intent;
    }

    /**
     * Each key in the filter's extras becomes a KeyValue whose value is read with getString, in
     * keySet order.
     */
    public static List parseExtraParams(Intent intent) {
        final EditScannerLogic.EditFilterState filter = intent.getParcelableExtra(EditScannerLogic.EditFilterState.parcelKey);
        final BaseBundle extras = filter.getExtras();
        final List<KeyValue> extraValues = new CopyOnWriteArrayList<KeyValue>();
        for (String key : extras.keySet()) {
            final String value = extras.getString(key);
            extraValues.add(new KeyValue(key, value));
        }
        return extraValues;
    }
}
