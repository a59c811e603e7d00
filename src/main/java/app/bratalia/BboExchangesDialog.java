/*
 * Shows a dialog that lists exchanges as "full name(short name)" pairs, picking each short name
 * from a map that Control returns for a key when that short name occurs in a value string. Callers
 * put the key and the value into a Bundle under SHOW_LIST and VALUE_LIST. The constructor reads
 * them back and formats the list with formatExchangeNames, and it cancels itself when that list is
 * empty. showIfNotEmpty builds and shows the dialog directly. showExchanges goes through the
 * activity's managed dialog id 123 and shows a toast instead when there is nothing to list. Every
 * cancel removes dialog id 123 from the activity.
 */
package app.bratalia;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.AndroidResources;
import control.Control;
import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import shared.app.BaseAlertDialog;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.Map;

public class BboExchangesDialog extends BaseAlertDialog {
    /**
     * Read once when the class loads. showExchanges uses it as the toast text when there is no
     * value or no exchange map.
     */
    public static final String title = AndroidResources.getString(StringIds2.noBboExchanges);

    /**
     * This key and VALUE_LIST below are the Bundle keys written by showIfNotEmpty and
     * showExchanges and read back in the constructor, so all three must use the same constants.
     */
    private static final String SHOW_LIST = "bbo_exchange_key";
    private static final String VALUE_LIST = "value_key";

    public final Activity activity;
    public final String exchangeKey;

    public BboExchangesDialog(Activity activity, Bundle bundle) {
        // The theme is resolved from the activity before super runs, because super needs the style
        // id.
        super(activity, resolveThemeStyle(activity));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This is set before any possible cancel() below, because the overridden cancel() calls
        // activity.removeDialog.
        this.activity = activity;

        View view = getLayoutInflater().inflate(LayoutIds.bboExchangesDialog, null);
        setView(view);

        // A null bundle gives a null key and value, which makes formatExchangeNames return null,
        // so the dialog cancels itself.
        exchangeKey = bundle != null ? bundle.getString(SHOW_LIST) : null;
        String value = bundle != null ? bundle.getString(VALUE_LIST) : null;
        String exchanges = formatExchangeNames(exchangeKey, value);
        // Null and empty results are both treated as nothing to show. The constructor returns
        // before the button is set, leaving a cancelled dialog.
        if (CoreUtils.isEmpty(exchanges)) {
            cancel();
            return;
        }

        ((TextView) findViewById(ViewIds.bboExchangesText)).setText(exchanges);

        setButton(BUTTON_POSITIVE, AndroidResources.getString(StringIds2.positiveButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    /**
     * Returns null when the value is empty or the map for the key is missing or empty. Otherwise
     * it walks the map in its iteration order and appends each entry whose key is a substring of
     * value. For example, with {"A"->"Alpha","B"->"Beta"} and value "A,C" it returns "Alpha(A)".
     * Because of the substring test, key "A" also matches value "AB". With no match it returns "".
     */
    public static String formatExchangeNames(String exchangesKey, String value) {
        Map<String, String> exchanges = null;
        if (CoreUtils.isNotEmpty(exchangesKey)) {
            // The map stays null for an empty key, which sends the call to the null return below.
            exchanges = Control.getInstance().getLinks(exchangesKey);
        }

        // do we have values and exchanges
        if (CoreUtils.isEmpty(value) || exchanges == null || exchanges.isEmpty()) {
            // No value - force to close dialog. Return null value
            String message = String.format("BBOExchangesDialog: forcing to close since %s ",
                    CoreUtils.isEmpty(exchangesKey) ? "no 'bbo_exchange_key' value" : " no BBO data");
            MessageUtils.logError(message);
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Replace short names with full names
        for (Map.Entry<String, String> entry : exchanges.entrySet()) {
            String key = entry.getKey();
            if (value.contains(key)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                String name = entry.getValue().toString();
                builder.append(name).append("(").append(key).append(")");
            }
        }
        return builder.toString();
    }


    public static BboExchangesDialog create(Activity activity, Bundle bundle) {
        return new BboExchangesDialog(activity, bundle);
    }

    /**
     * Lists the exchanges of value (names looked up under exchangesKey). Nothing opens when there
     * is nothing to list, as the constructor would cancel the dialog then.
     */
    public static void showIfNotEmpty(Activity activity, String exchangesKey, String value) {
        // The list is formatted here and again in the constructor. Checking first keeps an empty
        // dialog from being created at all.
        if (CoreUtils.isEmpty(formatExchangeNames(exchangesKey, value))) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(SHOW_LIST, exchangesKey);
        bundle.putString(VALUE_LIST, value);
        create(activity, bundle).show();
    }

    /** Same as showIfNotEmpty (the table columns' name). */
    public static void showBBoExchanges(Activity activity, String exchangesKey, String value) {
        showIfNotEmpty(activity, exchangesKey, value);
    }

    /**
     * Passing true to resolveAttribute follows references, so resourceId holds the final style
     * resource that the dialog theme attribute points to.
     */
    public static int resolveThemeStyle(Activity activity) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(ColorIds.dialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Unlike showIfNotEmpty, this only checks that the value and the map are non-empty, not that
     * any key matches. When nothing matches, the dialog built for id 123 still cancels itself in
     * its constructor.
     */
    public static void showExchanges(final Activity activity, String exchangeKey, String value) {
        if (activity == null) {
            MessageUtils.logError("No activity to show BBO Exchanges dialog");
        } else {
            Map<String, String> exchanges = Control.getInstance().getLinks(exchangeKey);

            if (CoreUtils.isNotEmpty(value) && exchanges != null && !exchanges.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString(SHOW_LIST, exchangeKey);
                bundle.putString(VALUE_LIST, value);
                // The key and value travel in the Bundle, so the dialog built for id 123 reads the
                // same strings this method checked.
                activity.showDialog(123, bundle);
            } else {
                Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // removeDialog discards the activity's managed dialog 123, so the next showDialog(123,
        // ...) builds a new one from the new Bundle instead of reusing this one. This also runs
        // for dialogs shown by showIfNotEmpty.
        activity.removeDialog(123);
    }
}
