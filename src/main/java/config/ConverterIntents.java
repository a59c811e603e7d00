package config;

import android.content.Context;
import android.content.Intent;

/** Makes the intent that opens the currency converter. */
public interface ConverterIntents {
    Intent converterIntent(Context context);
}
