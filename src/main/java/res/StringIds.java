/*
 * Gives each string resource the code uses a named int constant that copies its R.string value,
 * plus one fixed id, so callers can import ids from this package rather than from the R class.
 * Each field name is exactly its R.string name, so renaming or removing a resource means editing
 * the matching line here, and a name missing from R.string makes this class fail to compile. No
 * per-field lookup happens at run time: each field is set once when the class initializes.
 */
package res;

import sab.gt.app.R;

/**
 * Abstract with only static members and no instance state, so callers read the constants through
 * the class name and never need an object of it.
 */
public abstract class StringIds {

  /**
   * A literal kept apart from the R-backed block below: it does not follow changes to the
   * generated resources, so if the resource set is rebuilt this value has to be checked and
   * updated by hand.
   */
  public static final int stringId = 2132017152;

    // ---- resources by name (generated from the R names the code uses) ----
    public static final int BACKGROUND_DATA_DISABLED_MSG = R.string.BACKGROUND_DATA_DISABLED_MSG;
    /**
     * The block is sorted in plain character-code order: every upper-case name comes before every
     * lower-case one, and '_' sorts after letters. For example, NOT_FOUND precedes NO_CONTRACT
     * because 'T' is below '_'. Keep that order when adding a name so duplicates are easy to spot.
     */
    public static final int CHECK_NUMBER_LABEL = R.string.CHECK_NUMBER_LABEL;
    public static final int COLLAPSE_LABEL = R.string.COLLAPSE_LABEL;
    public static final int DEPOSIT_DISCLAIMER = R.string.DEPOSIT_DISCLAIMER;
    public static final int EXPAND_LABEL = R.string.EXPAND_LABEL;
    public static final int LEARN_MORE = R.string.LEARN_MORE;
    public static final int NOT_AVAILABLE = R.string.NOT_AVAILABLE;
    public static final int NOT_FOUND = R.string.NOT_FOUND;
    public static final int NO_CONTRACT = R.string.NO_CONTRACT;
    public static final int SEARCH_RESULT_FORMAT = R.string.SEARCH_RESULT_FORMAT;
    public static final int SIDE_SUFFIX = R.string.SIDE_SUFFIX;
    /**
     * The lower-case names start here. They mix snake_case and camelCase because each one copies
     * its resource name as it is.
     */
    public static final int account_not_selected = R.string.account_not_selected;
    public static final int available_header = R.string.available_header;
    public static final int biometricNegativeButton = R.string.biometricNegativeButton;
    public static final int biometricSubtitle = R.string.biometricSubtitle;
    public static final int biometricTitle = R.string.biometricTitle;
    public static final int bondLabel = R.string.bondLabel;
    /**
     * Several ids come in pairs, a short form and a matching _full form (change and change_full,
     * cost_basis and cost_basis_full, and so on). Each half is a separate resource, so code that
     * picks between them must use both constants.
     */
    public static final int calendar_days = R.string.calendar_days;
    public static final int calendar_days_full = R.string.calendar_days_full;
    /**
     * cancel and cancelLabel are two distinct resources with their own ids. Swapping one for the
     * other still compiles but shows a different string.
     */
    public static final int cancel = R.string.cancel;
    public static final int cancelLabel = R.string.cancelLabel;
    public static final int cancel_order_question = R.string.cancel_order_question;
    public static final int change = R.string.change;
    public static final int change_full = R.string.change_full;
    public static final int change_percent = R.string.change_percent;
    public static final int change_percent_full = R.string.change_percent_full;
    public static final int close = R.string.close;
    public static final int company_disclaimer = R.string.company_disclaimer;
    public static final int contactUsLinkLabel = R.string.contactUsLinkLabel;
    public static final int contracts_watchlist_name = R.string.contracts_watchlist_name;
    public static final int cost_basis = R.string.cost_basis;
    public static final int cost_basis_full = R.string.cost_basis_full;
    public static final int daily_pnl = R.string.daily_pnl;
    public static final int daily_pnl_full = R.string.daily_pnl_full;
    /**
     * The negative and positive data-dialog button labels are separate ids, so each button gets
     * its text independently.
     */
    public static final int dataDialogNegative = R.string.dataDialogNegative;
    public static final int dataDialogPositive = R.string.dataDialogPositive;
    /**
     * The option-greek labels (delta, gamma, theta, vega) are spread through the list by sort
     * order rather than kept together.
     */
    public static final int delta = R.string.delta;
    public static final int detailLabel = R.string.detailLabel;
    public static final int discard_changes_question = R.string.discard_changes_question;
    public static final int dismissAction = R.string.dismissAction;
    public static final int dividend_amount = R.string.dividend_amount;
    public static final int dividend_amount_full = R.string.dividend_amount_full;
    public static final int dividend_date = R.string.dividend_date;
    public static final int dividend_date_full = R.string.dividend_date_full;
    public static final int dividend_yield = R.string.dividend_yield;
    public static final int dividend_yield_full = R.string.dividend_yield_full;
    public static final int duplicate_watchlist = R.string.duplicate_watchlist;
    public static final int emptyMessage = R.string.emptyMessage;
    public static final int errorMessage = R.string.errorMessage;
    public static final int futuresValueLabel = R.string.futuresValueLabel;
    public static final int fyi_empty_list = R.string.fyi_empty_list;
    public static final int fyi_list_placeholder = R.string.fyi_list_placeholder;
    public static final int gamma = R.string.gamma;
    public static final int greeksLabel = R.string.greeksLabel;
    public static final int high = R.string.high;
    public static final int ib_key_hint = R.string.ib_key_hint;
    public static final int in_the_money = R.string.in_the_money;
    public static final int in_the_money_full = R.string.in_the_money_full;
    public static final int instrumentPickerHeader = R.string.instrumentPickerHeader;
    public static final int keyLabel = R.string.keyLabel;
    public static final int last_nbbo = R.string.last_nbbo;
    public static final int last_nbbo_full = R.string.last_nbbo_full;
    public static final int listLastSeparator = R.string.listLastSeparator;
    public static final int logBundleError = R.string.logBundleError;
    /**
     * no and yes sit far apart because of the sort, though they are likely used together.
     */
    public static final int no = R.string.no;
    public static final int notification_permission_message = R.string.notification_permission_message;
    public static final int notification_permission_title = R.string.notification_permission_title;
    /**
     * ok is a separate id from proceed and from the dialog button labels above; which one a dialog
     * uses depends on the caller.
     */
    public static final int ok = R.string.ok;
    public static final int order_preview = R.string.order_preview;
    public static final int order_quantity_must_be_shares = R.string.order_quantity_must_be_shares;
    public static final int outcomeLabel = R.string.outcomeLabel;
    public static final int pipValueLabel = R.string.pipValueLabel;
    /**
     * The four privacy-mode snackbar ids share a prefix, so they stay next to each other under the
     * sort order.
     */
    public static final int privacy_mode_snackbar_action = R.string.privacy_mode_snackbar_action;
    public static final int privacy_mode_snackbar_message = R.string.privacy_mode_snackbar_message;
    public static final int privacy_mode_snackbar_muted = R.string.privacy_mode_snackbar_muted;
    public static final int privacy_mode_snackbar_screen_message = R.string.privacy_mode_snackbar_screen_message;
    public static final int proceed = R.string.proceed;
    public static final int quantity_format = R.string.quantity_format;
    /**
     * The recurring-investment ids split into cash and shares forms, each with its own description
     * and summary.
     */
    public static final int recurring_inv_cash_description = R.string.recurring_inv_cash_description;
    public static final int recurring_inv_cash_summary = R.string.recurring_inv_cash_summary;
    public static final int recurring_inv_disabled = R.string.recurring_inv_disabled;
    public static final int recurring_inv_enabled = R.string.recurring_inv_enabled;
    public static final int recurring_inv_shares_description = R.string.recurring_inv_shares_description;
    public static final int recurring_inv_shares_summary = R.string.recurring_inv_shares_summary;
    public static final int removeCancelButton = R.string.removeCancelButton;
    public static final int removeConfirmButton = R.string.removeConfirmButton;
    public static final int removeScannerMessage = R.string.removeScannerMessage;
    public static final int remove_conditions = R.string.remove_conditions;
    public static final int remove_conditions_message = R.string.remove_conditions_message;
    public static final int remove_conditions_title = R.string.remove_conditions_title;
    public static final int remove_oca = R.string.remove_oca;
    public static final int remove_oca_message = R.string.remove_oca_message;
    public static final int remove_oca_title = R.string.remove_oca_title;
    /**
     * The rowHeaderKind ids sort by the spelled-out word, giving Four, One, Three, Two. Code that
     * maps a number to one of them must not rely on their order here.
     */
    public static final int rowHeaderKindFour = R.string.rowHeaderKindFour;
    public static final int rowHeaderKindOne = R.string.rowHeaderKindOne;
    public static final int rowHeaderKindThree = R.string.rowHeaderKindThree;
    public static final int rowHeaderKindTwo = R.string.rowHeaderKindTwo;
    public static final int scannerTypePickerHeader = R.string.scannerTypePickerHeader;
    public static final int sessionSummaryFormat = R.string.sessionSummaryFormat;
    public static final int show_certificate = R.string.show_certificate;
    public static final int signup_continue_application = R.string.signup_continue_application;
    public static final int signup_individual = R.string.signup_individual;
    public static final int signup_non_individual = R.string.signup_non_individual;
    public static final int signup_title = R.string.signup_title;
    public static final int signup_warning_message = R.string.signup_warning_message;
    public static final int signup_warning_negative = R.string.signup_warning_negative;
    public static final int signup_warning_positive = R.string.signup_warning_positive;
    public static final int signup_warning_title = R.string.signup_warning_title;
    public static final int ssl_certificate_problem_message = R.string.ssl_certificate_problem_message;
    public static final int storage_permission_message = R.string.storage_permission_message;
    public static final int storage_permission_title = R.string.storage_permission_title;
    public static final int tableName = R.string.tableName;
    public static final int theta = R.string.theta;
    public static final int tif_orth = R.string.tif_orth;
    public static final int tif_use_algo = R.string.tif_use_algo;
    public static final int trade_push_disclaimer = R.string.trade_push_disclaimer;
    public static final int transmit_confirmation = R.string.transmit_confirmation;
    /**
     * The upload status ids (failed, interrupted, progress, succeeded) each have their own
     * resource, so every outcome can show a different message.
     */
    public static final int uploadFailed = R.string.uploadFailed;
    public static final int uploadInterrupted = R.string.uploadInterrupted;
    public static final int uploadProgressMessage = R.string.uploadProgressMessage;
    public static final int uploadSucceeded = R.string.uploadSucceeded;
    public static final int vega = R.string.vega;
    public static final int visible_header = R.string.visible_header;
    public static final int watchlists_limit_reached = R.string.watchlists_limit_reached;
    /**
     * Last entry. A new name that sorts after "yes" goes below it, inside the class body.
     */
    public static final int yes = R.string.yes;
}
