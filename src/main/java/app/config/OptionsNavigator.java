package app.config;

import android.content.Context;
import android.content.Intent;

import app.contract.state.ContractSelectedParcelable;
import app.trader.shared.options.OptionsUtils;
import app.trader.shared.options.OptionsWizardParams;

/**
 * Supplies the option and combo activity classes and their startup intents.
 */
public interface OptionsNavigator {
    Class getOptionsClass();

    Class getComboClass();

    Intent createContractIntent(Context from,
                                ContractSelectedParcelable result,
                                String caller);

    Intent createOptionsIntent(Context from,
                               OptionsUtils.OptionsStartupOptions contract);

    /**
     * Combo startup intent built from its own options type, separate from single options.
     */
    Intent createComboIntent(Context from,
                             OptionsUtils.ComboStartupOptions options);

    Intent createWizardIntent(Context from,
                              OptionsWizardParams params);
}
