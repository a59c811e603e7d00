/*
 * Gives the wizard and combo screen classes and builds intents for the wizard, the combo builder
 * and the option chain. Implementers supply the six abstract members; the defaults are aliases,
 * except buildOptionChainIntent, which builds its intent itself.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

import app.contract.state.ContractSelectedParcelable;
import app.trader.shared.options.OptionsUtils;
import app.trader.shared.options.OptionsWizardParams;

/**
 * The option screens (wizard, combo builder, option chain); PlatformBridge2 holds the
 * implementation.
 */
public interface OptionsNavigator {
    Class getWizardClass();

    Class getComboClass();

    Intent createWizardIntent(Context context, OptionsWizardParams wizardParams);

    Intent createComboIntent(Context context, OptionsUtils.ComboStartupOptions options);

    Intent createComboIntentForContract(Context context, ContractSelectedParcelable contractSelection, String exchange);

    Intent createChainIntent(Context context, OptionsUtils.ImpactStartupOptions startupOptions);

    // ---- the names callers use

    default Class<? extends android.app.Activity> optionsActivity() {
        // The raw Class from getComboClass is converted unchecked to Class<? extends Activity>,
        // and nothing checks at runtime that it is an activity class.
        return getComboClass();
    }

    default Class<? extends android.app.Activity> optionsWizardActivity() {
        return getWizardClass();
    }

    default Intent tortaRexIntent(Context context, OptionsWizardParams wizardParams) {
        return createWizardIntent(context, wizardParams);
    }

    default Intent buildIntent(Context context, OptionsWizardParams wizardParams) {
        return createWizardIntent(context, wizardParams);
    }

    /** The option chain screen itself on these start parameters (the wizard asks for it: no wizard-or-chain choice). */
    default Intent buildOptionChainIntent(Context context, OptionsUtils.StartupParam startupParam) {
        // Calls ImpactOptionChainActivity directly, so overriding createChainIntent does not
        // change this result.
        return app.impact.options.ImpactOptionChainActivity.getStartActivityIntent(context, startupParam);
    }

    /**
     * Returns createComboIntent's result, not createChainIntent's.
     */
    default Intent optionChainIntent(Context context, OptionsUtils.ComboStartupOptions options) {
        return createComboIntent(context, options);
    }
}
