/*
 * Builds an intent from a context and seven values; because index is a boxed Integer, null can be
 * passed for it.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

public interface FullIntentProvider {
    Intent createIntent(Context context, String qtype, Integer index, String exchange, String[] otherVals, String contract, String extra, String page);
}
