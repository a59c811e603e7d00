/*
 * Defines the known login error codes as shared constants and finds them again by numeric code.
 * Each constructor registers the new instance in REGISTRY under its code unless one is already
 * there. As a result, the static constants own their codes, and copies made later by copyWithInfo
 * or copyWithActionLabel never replace them. getMessage rewrites the text for the no-paper-mapping
 * and prod-invalid-for-paper codes, while terminal and actionUrl feed isBottomSheetError.
 */
package control;

import java.util.Hashtable;

import app.strings.UiStrings;
import text.CoreUtils;
import text.HttpError;

public class LoginError extends ConnectionErrorReason {
  public static final LoginError NSE_SSL_REQUIRED;
  public static final LoginError TST_EXPIRED;
  public static final LoginError INVALID_CREDENTIALS;
  public static final LoginError INVALID_PROD_CHOICE;
  public static final LoginError NO_PAPER_MAPPING;
  public static final LoginError MULTIPLE_PAPER_ERROR;
  public static final LoginError PAPER_TRADING_NOT_ALLOWED_17;
  public static final LoginError PAPER_TRADING_NOT_ALLOWED_18;
  public static final LoginError PAPER_TRADING_NOT_ALLOWED_19;
  public static final LoginError PROD_INVALID_FOR_PAPER;
  public static final LoginError UNCONFIRMED_EMAIL;
  public static final LoginError OUT_OF_RESOURCES;
  public static final LoginError PENDING_REVIEW;
  public static final LoginError PENDING_APPROVAL;
  public static final LoginError INVALID_CREDENTIALS2;
  public static final LoginError SSL_REQUIRED;
  public static final LoginError RETRY_LOGIN;
  public static final Hashtable REGISTRY;
  /**
   * Set only through setActionUrl or copyWithActionLabel; a non-empty value alone makes
   * isBottomSheetError true.
   */
  public String actionUrl;
  /**
   * Set only by the two-argument constructor and by copyWithActionLabel; both PENDING constants
   * pass true.
   */
  public boolean terminal;
  public String actionLabel;

  static {
    // Must be created before any constant below because each constructor writes to it. Every
    // constant has a distinct code, so each one is the registry entry for its code.
    REGISTRY = new Hashtable();
    NSE_SSL_REQUIRED =
        new LoginError(
            100,
            UiStrings.get(UiStrings.NSE_SSL_REQUIRED),
            "nse user requires ssl",
            true);
    TST_EXPIRED =
        new LoginError(
            101,
            "",
            "TST expired",
            false);
    INVALID_CREDENTIALS =
        new LoginError(
            1,
            UiStrings.get(UiStrings.INVALID_CREDENTIALS),
            "invalid username or pwd",
            true);
    INVALID_PROD_CHOICE =
        new LoginError(
            14,
            UiStrings.get(UiStrings.INVALID_PROD_CHOICE),
            "prod/paper invalid choice",
            true);
    NO_PAPER_MAPPING =
        new LoginError(
            15,
            UiStrings.get(UiStrings.NO_PAPER_MAPPING),
            "no paper mapping",
            true);
    MULTIPLE_PAPER_ERROR =
        new LoginError(
            16,
            UiStrings.get(UiStrings.MULTIPLE_PAPER_ERROR),
            "multiple paper error",
            true);
    PAPER_TRADING_NOT_ALLOWED_17 =
        new LoginError(
            17,
            UiStrings.get(UiStrings.PAPER_TRADING_NOT_ALLOWED),
            "paper trading is not allowed",
            true);
    PAPER_TRADING_NOT_ALLOWED_18 =
        new LoginError(
            18,
            UiStrings.get(UiStrings.PAPER_TRADING_NOT_ALLOWED),
            "paper trading is not allowed",
            true);
    PAPER_TRADING_NOT_ALLOWED_19 =
        new LoginError(
            19,
            UiStrings.get(UiStrings.PAPER_TRADING_NOT_ALLOWED),
            "paper trading is not allowed",
            true);
    PROD_INVALID_FOR_PAPER =
        new LoginError(
            20,
            UiStrings.get(UiStrings.PROD_INVALID_FOR_PAPER),
            "prod is invalid for paper user",
            true);
    UNCONFIRMED_EMAIL =
        new LoginError(
            22,
            UiStrings.get(UiStrings.UNCONFIRMED_EMAIL),
            "unconfirmed email",
            true);
    OUT_OF_RESOURCES =
        new LoginError(
            200,
            "",
            "out of resources",
            false);
    // Uses the two-argument form: null description, empty tooltip, flag true, and terminal set
    // from the second argument.
    PENDING_REVIEW =
        new LoginError(
            102,
            true);
    PENDING_APPROVAL =
        new LoginError(
            103,
            true);
    // A second invalid-credentials code (same text); SSL required offers an SSL login; retry
    // login logs off and logs in again with the same credentials.
    INVALID_CREDENTIALS2 =
        new LoginError(
            2,
            UiStrings.get(UiStrings.INVALID_CREDENTIALS),
            "invalid username or pwd",
            true);
    SSL_REQUIRED =
        new LoginError(
            104,
            UiStrings.get(UiStrings.NSE_SSL_REQUIRED),
            "ssl required",
            true);
    RETRY_LOGIN =
        new LoginError(
            105,
            "",
            "retry login",
            false);
  }

  public static LoginError fromCode(Integer code) {
    LoginError outError = null;
    // Checked first because Hashtable rejects a null key; null and unregistered codes both give
    // null.
    if (code == null) {
      return outError;
    }
    if (!REGISTRY.containsKey(code)) {
      return outError;
    }
    outError = (LoginError) REGISTRY.get(code);
    return outError;
  }

  public static boolean isInvalidProdChoice(HttpError error) {
    if (error == null) {
      return false;
    }
    // Compares only numeric codes, so any HttpError whose code equals INVALID_PROD_CHOICE's code
    // matches.
    return error.getCode()
        == INVALID_PROD_CHOICE.getCode();
  }

  public static boolean isPaperInvalid(HttpError error) {
    if (error == null) {
      return false;
    }
    // True for either the INVALID_PROD_CHOICE code or the PROD_INVALID_FOR_PAPER code.
    return isInvalidProdChoice(error)
        || error.getCode()
            == PROD_INVALID_FOR_PAPER.getCode();
  }

  public LoginError(int errorCode, String description, String tooltip, boolean flag) {
    this(errorCode, description, tooltip, flag, null);
  }

  public LoginError(int errorCode, boolean value) {
    // Passes flag true regardless of value; value only sets terminal.
    this(errorCode, null, "", true, null);
    this.terminal = value;
  }

  public LoginError(
      int errorCode,
      String description,
      String tooltip,
      boolean flag,
      String info) {
    super(errorCode, description, tooltip, flag, info);
    // only the first error created for a code is registered
    Integer key = Integer.valueOf(errorCode);
    if (!REGISTRY.containsKey(key)) {
      REGISTRY.put(key, this);
    }
  }

  public static LoginError copyWithInfo(LoginError err, String info) {
    // Rebuilds the error from getMessage, getDescription and isUserFacing with the new info;
    // terminal, actionUrl and actionLabel are not carried over.
    return new LoginError(
        err.getCode(),
        err.getMessage(),
        err.getDescription(),
        err.isUserFacing(),
        info);
  }

  @Override
  public String getMessage() {
    // For NO_PAPER_MAPPING the info is treated as a url. With one, the text gets an HTML link and
    // a <br/> break, e.g. info "u" gives prefix <a href="u"> and suffix </a>; without one, it gets
    // a plain newline and empty link parts.
    if (getCode()
        == NO_PAPER_MAPPING.getCode()) {
      String url = getInfo();
      String prefix = "";
      String newLine = "\n";
      String suffix = "";
      if (CoreUtils.isNotEmpty(url)) {
        prefix = "<a href=\"" + url + "\">";
        newLine = "<br/>";
        suffix = "</a>";
      }
      return UiStrings.format(UiStrings.NO_PAPER_MAPPING, newLine, prefix, suffix);
    } else if (getCode()
        == PROD_INVALID_FOR_PAPER.getCode()) {
      // For PROD_INVALID_FOR_PAPER, the ${mobileTws} placeholder in the stored message is
      // expanded.
      return UiStrings.expandArgs(super.getMessage(), "${mobileTws}");
    } else {
      return super.getMessage();
    }
  }

  public LoginError setActionLabel(String label) {
    this.actionLabel = label;
    return this;
  }

  public String getActionLabel() {
    return this.actionLabel;
  }

  public boolean isTerminal() {
    return terminal;
  }

  public LoginError setActionUrl(String url) {
    this.actionUrl = url;
    return this;
  }

  public String getActionUrl() {
    return this.actionUrl;
  }

  public String getDescription() {
    return getDetail();
  }

  public boolean isUserFacing() {
    return recoverable;
  }

  /** The extra info of the error (for the no paper mapping code, a url). */
  public String getInfo() {
    return detail2;
  }

  /** A copy with the action label (the registry keeps the original). */
  public static LoginError copyWithActionLabel(LoginError err, String actionLabel) {
    // Starts from copyWithInfo, then copies terminal and actionUrl, which copyWithInfo leaves at
    // their defaults.
    LoginError copy = copyWithInfo(err, err.getInfo());
    copy.terminal = err.terminal;
    copy.actionUrl = err.actionUrl;
    return copy.setActionLabel(actionLabel);
  }

  /** Terminal errors (pending review / approval) take their url and label from the server's reply. */
  public boolean rebuild() {
    // Returns the terminal flag, which is true only for instances built as terminal, such as the
    // two PENDING constants, or copies of them made by copyWithActionLabel.
    return terminal;
  }

  /** Errors with an action (terminal, or carrying an action url) are shown in a bottom sheet. */
  public boolean isBottomSheetError() {
    return terminal || CoreUtils.isNotEmpty(actionUrl);
  }
}
