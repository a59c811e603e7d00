/*
 * Static helpers for contract and order screens. Predicates decide which actions a contract record
 * allows (options, book, roll, stock trading) by combining record fields with feature flags from
 * the Control singleton's cache manager. Counters walk a list session's order map, and text
 * builders add inline icons to labels. Other helpers open contract details and disclosures and
 * apply margins to views. One mutable static pair, marginState, carries a row position and its
 * selected contracts from setMarginState to getStoredContracts.
 */
package app.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.orders.ui.BaseListState;
import app.config.AppServices;
import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.ContractKey;
import control.Record;

import text.CoreUtils;

import orders.list.FilteredOrdersLogic;

import orders.OrderRecord2;

import portfolio.Position;

import res.Drawables;
import res.StringIds2;

import utils.FeaturesHelper;
import utils.MarginPair;
import utils.MessageUtils;
import utils.StringHelper;

import java.util.Currency;
import java.util.Map;

import sab.gt.shared.orders.OrderStatus;

public abstract class ContractUiUtils {

  // row position in the table paired with the contracts stored for it
  public static MarginPair<Integer, ContractSelectedParcelable[]> marginState = new MarginPair(null, null);

  /** Whether the alternative order screen (AlraFen) can be offered for the contract: a contract and the feature not disabled. */
  public static boolean supportsAlraFen(Record contract) {
    return contract != null && !control.Control.getInstance().allowedFeatures().isAlraFenDisabled();
  }

  /** The contract's name as text ("" without a contract): its display label (symbol, else display name). */
  public static String formatContractName(ContractDescription2 contract) {
    String name = contract == null ? null : contract.getDisplayLabel();
    return name == null ? "" : name;
  }

  /**
   * The position can be rolled (the roll button opens the combo web app in roll mode): a held
   * option, futures option or futures position, the contracts that expire into a later one.
   */
  public static boolean isRollable(Record rec) {
    // Records with no position are rejected before their sec type code is parsed.
    if (!portfolio.PositionUtils.hasPosition(rec)) {
      return false;
    }
    SecType type = SecType.fromCode(rec.getSecType());
    return SecType.isOptionsOrFop(type) || SecType.isFutures(type);
  }

  /**
   * Every condition must hold: options enabled for the session, an option or futures-option sec
   * type, not flagged, not closed, and a non-blank restriction text. The global options flag is
   * checked before the record is read.
   */
  public static boolean isOptionEligible(Record rec) {
    return Control.getInstance().getCacheManager().isOptionsEnabled()
        && SecType.isOptionsOrFop(rec.getSecTypeEnum()) && !rec.isFlagged() && !rec.isClosed()
        && CoreUtils.isNotBlank(rec.getRestriction());
  }

  /**
   * Requires a sec type that is neither a BAG instance nor bond-like, a book key that
   * ContractKey.isBook accepts, and no flag on the record. The sec type comes from getSecTypeCode,
   * not from the raw combined string.
   */
  public static boolean isBookEligible(Record rec) {
    SecType secType = SecType.fromCode(rec.getSecTypeCode());
    return !secType.isBagInstance()
        && !secType.isBondLike()
        && ContractKey.isBook(rec.getBookKey())
        && !rec.isFlagged();
  }

  /** Options on the contract can be traded: it has options and options trading is enabled. */
  public static boolean canTradeOptions(Record r) {
    // Unlike isOptionEligible, this only looks for the options code in the raw sec-type list, so
    // flagged or closed records still pass.
    return isOptionRecord(r) && Control.getInstance().getCacheManager().isOptionsEnabled();
  }

  /** The currency's display name (see getCurrencyDisplayName); an unknown code shows as given. */
  public static String formatDisplayName(String currencyCode) {
    String name = getCurrencyDisplayName(currencyCode);
    return name != null ? name : currencyCode;
  }

  /**
   * Returns null rather than an empty string when there is no description, unlike
   * formatContractName.
   */
  public static String getSymbolLabel(ContractDescription2 description) {
    return description != null ? description.getSymbol() : null;
  }

  public static void setTextRes(TextView textView, int stringId) {
    textView.setText(AndroidResources.getString(stringId));
  }

  /**
   * A null record counts as having no options.
   */
  public static boolean isOptionRecord(Record r) {
    return r != null && containsOptionsCode(r.getRawSecType());
  }

  /**
   * Substring test on the raw sec-type string, which may list several codes, so the options code
   * anywhere in it counts. Null or empty input gives false.
   */
  public static boolean containsOptionsCode(String secTypes) {
    return !CoreUtils.isEmpty(secTypes) && secTypes.contains(SecType.OPTIONS.getCode());
  }

  /**
   * True only when the futures code appears in the combined string and the caller's flag allows
   * futures trading. The flag is checked last, so the string is scanned even when the flag is
   * false.
   */
  public static boolean containsFuturesCode(String rawSecTypeCombinaion, boolean futuresTradingEnabled) {
    boolean res = !CoreUtils.isEmpty(rawSecTypeCombinaion) && rawSecTypeCombinaion.contains(SecType.FUTURES.getCode())
            && futuresTradingEnabled;
    return res;
  }

  /**
   * Only the STOCK sec type qualifies, and only while trading is enabled in the cache manager.
   */
  public static boolean isStockEnabled(SecType secType) {
    return CoreUtils.objectsEqual(secType, SecType.STOCK)
        && Control.getInstance().getCacheManager().isTradingEnabled();
  }

  public static String getHelpUrl() {
    // Returns display text rather than a bare address: the helpLinkText resource filled with the
    // event trader info.
    return AndroidResources.getFormattedString(StringIds2.helpLinkText, FeaturesHelper.EventTraderInfo.getInfo());
  }

  public static String getDisclosuresUrl() {
    // Appends a fixed path segment to the DISCLOSURES tool's base url.
    return MobileTool.DISCLOSURES.url() + "/4746";
  }

  public static void openDisclosures(View view) {
    // Takes a View so it can serve directly as a click listener, as setupHelpLink uses it.
    BaseUIUtil.openUrl(view.getContext(), getDisclosuresUrl());
  }

  public static void openContractDetails(Activity activity, Position position) {
    try {
      ContractSelectedParcelable loadData = ContractSelectedParcelable.fromPortfolioItem(position);
      // The intent targets a context for BaseUIUtil.appPackageName, and createPackageContext
      // throws NameNotFoundException if that package can't be found. The catch only logs it, and
      // nothing is started.
      Intent prepIntent =
          new Intent(activity.createPackageContext(BaseUIUtil.appPackageName, 0),
              AppServices.activities().contractDetailsActivityClass());
      prepIntent.putExtra("sab.gt.contractdetails.data", loadData);
      prepIntent.putExtra("sab.gt.contractdetails.availableChartPeriods", position.getAvailableChartPeriods());
      // The result comes back to the activity's onActivityResult under CONTRACT_DETAILS_REQ_CODE.
      activity.startActivityForResult(prepIntent, RequestCodes.CONTRACT_DETAILS_REQ_CODE);
    } catch (NameNotFoundException e) {
      MessageUtils.logErrorWithCause("Failed to open contract details for position=" + position, e);
    }
  }

  public static String getCurrencyDisplayName(String countryCode) {
    try {
      // Currency.getInstance expects an ISO 4217 currency code and throws IllegalArgumentException
      // for codes it doesn't know; that case returns null here. The display name follows the
      // default locale, so "USD" gives "US Dollar" in an English locale before the words are
      // capitalized.
      Currency currency = Currency.getInstance(countryCode);
      return StringHelper.capitalizeWords(currency.getDisplayName());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static CharSequence buildDescriptionText(ContractDescription2 description) {
    // The description must be non-null; its fields are passed straight to
    // ContractDescription2.buildDescription.
    String secType = description.getSecType();
    return ContractDescription2.buildDescription(description.getConidEx(), secType,
        description.getSymbol(), description.getCategory(), description.getSector(),
        description.getDetails(), description.getDisplayName(), description.isEventTrader());
  }

  /** The contract has an option chain (the record's HAS_OPTIONS flag). */
  public static boolean hasOptionChain(Record record) {
    // Boolean.TRUE.equals treats a null flag as false.
    return record != null && Boolean.TRUE.equals(record.hasOptions());
  }

  @SuppressWarnings("unchecked")
  public static int countAllOrders(BaseListState session) {
    // The session's logic must be a FilteredOrdersLogic, or the cast throws ClassCastException.
    FilteredOrdersLogic logic = (FilteredOrdersLogic) session.getLogic();
    Map orderMap = logic.getOrderModel().getOrderMap();
    int count = 0;
    // A null order map counts as zero. Values that are not OrderRecord2 are skipped, so the count
    // can be below the map size.
    if (orderMap != null) {
      for (Object r : orderMap.values()) {
        if (r instanceof OrderRecord2) {
          count++;
        }
      }
    }
    return count;
  }

  @SuppressWarnings("unchecked")
  public static int countCompletedOrders(BaseListState session) {
    FilteredOrdersLogic logic = (FilteredOrdersLogic) session.getLogic();
    Map orderMap = logic.getOrderModel().getOrderMap();
    int count = 0;
    if (orderMap != null) {
      for (Object r : orderMap.values()) {
        // Counts only the orders whose status filter OrderStatus.orderFilled accepts.
        if (r instanceof OrderRecord2 && OrderStatus.orderFilled(((OrderRecord2) r).getStatusFilter())) {
          count++;
        }
      }
    }
    return count;
  }

  @SuppressWarnings("unchecked")
  public static int countActiveOrders(BaseListState session) {
    FilteredOrdersLogic logic = (FilteredOrdersLogic) session.getLogic();
    Map orderMap = logic.getOrderModel().getOrderMap();
    int count = 0;
    if (orderMap != null) {
      for (Object r : orderMap.values()) {
        // An order counts as active while its status still allows cancellation.
        if (r instanceof OrderRecord2
            && OrderStatus.cancellationAllowed(((OrderRecord2) r).getStatusFilter())) {
          count++;
        }
      }
    }
    return count;
  }

  public static Spannable createIconSpan(Context context, int textId) {
    // The text resource must contain a '{' followed later by a '}', and the span covers both
    // braces and everything between them. For "Tap {i} here" the span runs from index 4 to 7, so
    // "{i}" is drawn as the icon.
    String info = AndroidResources.getString(textId);
    final SpannableString text = new SpannableString(info);
    // Creating a new drawable from the constant state and then calling mutate() gives this span
    // its own copy. The white tint and bounds therefore don't change other users of the same
    // resource.
    final Drawable drawable =
        AppCompatResources.getDrawable(context, Drawables.inlineIcon).getConstantState()
            .newDrawable().mutate();
    DrawableCompat.setTint(drawable, Color.WHITE);
    // The icon is 14dp square in pixels, truncated by the int cast; for example, 28px at density
    // 2.0.
    int size = (int) (14 * BaseUIUtil.getDensity());
    drawable.setBounds(0, 0, size, size);
    text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
        info.indexOf("{"), info.indexOf("}") + 1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return text;
  }

  public static void setupHelpLink(TextView textView) {
    textView.setText(getHelpUrl());
    // Tapping the text opens the disclosures url from getDisclosuresUrl.
    textView.setOnClickListener(ContractUiUtils::openDisclosures);
  }

  public static boolean hasFlag(Record record) {
    return record != null && record.isFlagged();
  }

  public static void setMarginState(int position, ContractSelectedParcelable[] contracts) {
    // Drops any previously stored row and its contracts.
    marginState = new MarginPair<>(position, contracts);
  }

  public static void setLinkText(TextView textView, int stringId) {
    String info = AndroidResources.getString(stringId);
    setLinkText(textView, info);
  }

  public static void setLinkText(TextView textView, String info) {
    // A space and one character are appended so the last character can be replaced by the link
    // icon. For example, "Learn more" becomes "Learn more _", and the span covers index 11 to 12.
    final SpannableString text = new SpannableString(info + " _");
    Drawable link = AppCompatResources.getDrawable(textView.getContext(), Drawables.linkIcon).getConstantState()
        .newDrawable().mutate();
    // Auto-mirroring with the layout direction flips the icon in right-to-left layouts.
    link.setAutoMirrored(true);
    link.setLayoutDirection(BaseUIUtil.isRtlLayout() ? View.LAYOUT_DIRECTION_RTL
        : View.LAYOUT_DIRECTION_LTR);
    // The icon takes the TextView's current text color and its text size in pixels, so it matches
    // the text as styled at the time of this call.
    DrawableCompat.setTint(link, textView.getCurrentTextColor());
    int size = (int) textView.getTextSize();
    link.setBounds(0, 0, size, size);
    text.setSpan(new ImageSpan(link, ImageSpan.ALIGN_BASELINE),
        text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(text);

    // When the cache manager reports links as disabled, the view stays visible but is disabled and
    // drawn at 40% opacity.
    boolean enabled = Control.getInstance().getCacheManager().isLinkEnabled();
    textView.setEnabled(enabled);
    textView.setAlpha(enabled ? 1f : 0.4f);
  }

  /**
   * horizontalPair holds the start and end margins and verticalPair the top and bottom margins. A
   * null or negative value leaves that margin unchanged.
   */
  public static boolean applyMargins(View view, MarginPair<Integer, Integer> horizontalPair,
      MarginPair<Integer, Integer> verticalPair) {
    boolean updatedLayoutParams = false;
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // Views whose layout params don't support margins are left untouched, and the method returns
    // false.
    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
      // In right-to-left layouts the start margin goes to the right and the end margin to the
      // left. For example, the pair (16, -1) under RTL sets rightMargin to 16 and leaves
      // leftMargin alone.
      boolean isRtl = BaseUIUtil.isRtlLayout();
      Integer leftMargin = isRtl ? horizontalPair.second() : horizontalPair.first();
      if (leftMargin != null && leftMargin > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin != leftMargin) {
        ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = leftMargin;
        updatedLayoutParams = true;
      }
      Integer rightMargin = isRtl ? horizontalPair.first() : horizontalPair.second();
      if (rightMargin != null && rightMargin > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin != rightMargin) {
        ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = rightMargin;
        updatedLayoutParams = true;
      }

      Integer topMargin = verticalPair.first();
      if (topMargin != null && topMargin > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).topMargin != topMargin) {
        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topMargin;
        updatedLayoutParams = true;
      }
      Integer bottomMargin = verticalPair.second();
      if (bottomMargin != null && bottomMargin > -1 && ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin != bottomMargin) {
        ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = bottomMargin;
        updatedLayoutParams = true;
      }
    }
    // True only if at least one margin actually changed. The params object is edited in place, so
    // the caller decides whether to reapply it to the view.
    return updatedLayoutParams;
  }
  
  public static ContractSelectedParcelable[] getStoredContracts(int rowPosition) {
    // Returns the stored contracts only when the stored row equals rowPosition. With no stored
    // row, the fallback Integer.MIN_VALUE is compared instead, so ordinary row indexes get null.
    return MessageUtils.intOrDefault(marginState.first(), Integer.MIN_VALUE) == rowPosition 
        ? marginState.second() : null;
  }
}
