/*
 * Builds the Intents that open the contract selection activity, each configured by extras that the
 * receiving activity reads by these exact key strings. newSelectContractIntent gives the bare
 * intent, and the other builders layer filters, search text, a title, a redirect target and the
 * combo web app startup mode on top. Several reuse one another: inlineSearchIntent delegates to
 * secondarySelectIntent, redirectIntent to inlineSearchIntent, and orderEditIntent to
 * derivativeRedirectIntent. Builders that take a ComboWebAppStartupMode call putIntoIntent on it,
 * so it must not be null.
 */
package app.shared.util;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import app.config.AppServices;
import app.contract2.SecType;
import sab.gt.impact.search.scanner.ScannerType;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.selectcontract.RedirectTarget;

public abstract class SelectContractIntents {
  public static Intent inlineSearchIntent(Context context, String[] acceptedSecTypes,
      String[] secondaryAcceptedSecTypes, String companySearch,
      OptionsUtils.ComboWebAppStartupMode comboWApp) {
    // Same as secondarySelectIntent with a null title.
    return secondarySelectIntent(context, acceptedSecTypes, secondaryAcceptedSecTypes, companySearch,
        null, comboWApp);
  }

  public static Intent secondarySelectIntent(Context context, String[] acceptedSecTypes,
      String[] secondaryAcceptedSecTypes, String companySearch, String title,
      OptionsUtils.ComboWebAppStartupMode comboWApp) {
    Intent intent = newSelectContractIntent(context);
    intent.putExtra("sab.gt.form.selectcontract.secTypeFilter", acceptedSecTypes);
    intent.putExtra("sab.gt.form.selectcontract.secTypeFilterSecondary", secondaryAcceptedSecTypes);
    intent.putExtra("sab.gt.form.selectcontract.companySearchSecTypes", companySearch);
    // Inline search mode is always on for this builder.
    intent.putExtra("sab.gt.form.selectcontract.inlineSearchMode", true);
    intent.putExtra("sab.gt.selectcontract.title", title);
    comboWApp.putIntoIntent(intent);
    return intent;
  }

  public static Intent selectContractIntent(Context context, boolean transparent,
      String[] acceptedSecTypes, String companySearch,
      OptionsUtils.ComboWebAppStartupMode comboWApp) {
    Intent intent = newSelectContractIntent(context);
    // Return-to-parent and the transparency flag are set only by this builder, and its title is an
    // empty string rather than absent.
    intent.putExtra("sab.gt.form.selectcontract.returnToParent", true);
    intent.putExtra("sab.gt.activity.transparent", transparent);
    intent.putExtra("sab.gt.form.selectcontract.secTypeFilter", acceptedSecTypes);
    intent.putExtra("sab.gt.selectcontract.title", "");
    // The query extra is written only for a non-null search, so otherwise the receiver sees no key
    // at all.
    if (companySearch != null) {
      intent.putExtra("sab.gt.form.selectcontract.contractQuery", companySearch);
    }
    comboWApp.putIntoIntent(intent);
    return intent;
  }

  public static Intent redirectIntent(Context context, String[] acceptedSecTypes,
      String[] secondaryAcceptedSecTypes, String companySearch, RedirectTarget target,
      OptionsUtils.ComboWebAppStartupMode comboWApp) {
    Intent intent =
        inlineSearchIntent(context, acceptedSecTypes, secondaryAcceptedSecTypes, companySearch, comboWApp);
    // The target is stored by its enum name, so renaming a RedirectTarget constant changes what is
    // sent.
    intent.putExtra("sab.gt.selectcontract.redirect_target", target.name());
    return intent;
  }

  public static Intent derivativeRedirectIntent(Context context, String[] acceptedSecTypes,
      String companySearch, RedirectTarget target, OptionsUtils.ComboWebAppStartupMode comboWApp) {
    Intent intent = newSelectContractIntent(context);
    intent.putExtra("sab.gt.selectcontract.redirect_target", target.name());
    intent.putExtra("sab.gt.form.selectcontract.companySearchSecTypes", companySearch);
    intent.putExtra("sab.gt.form.selectcontract.secTypeFilter", acceptedSecTypes);
    comboWApp.putIntoIntent(intent);
    return intent;
  }

  public static Intent stocksScannerIntent(Context context) {
    Intent intent = newSelectContractIntent(context);
    // The scanner type is sent as its ordinal, so reordering the ScannerType constants changes
    // which scanner opens.
    intent.putExtra("sab.gt.selectcontract.scanner_type", ScannerType.STOCKS.ordinal());
    return intent;
  }

  public static Intent localSearchIntent(Context context, String searchText,
      Serializable localSearchMode) {
    Intent intent = newSelectContractIntent(context);
    intent.putExtra("sab.gt.selectcontract.local_search_text", searchText);
    intent.putExtra("sab.gt.selectcontract.local_search_mode", localSearchMode);
    return intent;
  }

  public static Intent requiredDerivativeIntent(Context context, RedirectTarget target,
      SecType requiredDerivativeSecType) {
    Intent intent = newSelectContractIntent(context);
    // The required derivative is sent as its sec type code string, not as the enum.
    intent.putExtra("sab.gt.selectcontract.required_derivative_sec_type", requiredDerivativeSecType.getCode());
    intent.putExtra("sab.gt.selectcontract.redirect_target", target.name());
    return intent;
  }

  public static Intent orderEditIntent(Context context, char side, String companySearch,
      boolean inlineMode, OptionsUtils.ComboWebAppStartupMode comboWApp) {
    // Accepted types are INDEX and BAG by their toString. The trading sec type codes, joined into
    // one string, go into the company-search extra, while the caller's companySearch becomes the
    // contract query instead.
    Intent intent = derivativeRedirectIntent(context,
        new String[]{SecType.INDEX.toString(), SecType.BAG.toString()},
        SecType.joinTypeCodes(SecType.getTradingTypes()), RedirectTarget.ORDER_EDIT, comboWApp);
    if (companySearch != null) {
      intent.putExtra("sab.gt.form.selectcontract.contractQuery", companySearch);
    }

    // Only 'B' or 'S' is forwarded as the order side; any other char leaves the extra out.
    if (side == 'B' || side == 'S') {
      intent.putExtra("sab.gt.act.contractdetails.orderSide", side);
    }

    intent.putExtra("sab.gt.form.selectcontract.inlineSearchMode", inlineMode);
    return intent;
  }

  public static Intent newSelectContractIntent(Context context) {
    return new Intent(context, AppServices.activities().selectContractActivityClass());
  }
}
