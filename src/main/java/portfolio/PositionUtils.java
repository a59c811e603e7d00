/*
 * Static checks that decide from position and record values whether a position is held, long or
 * short, which actions (exit, exit strategy, exercise, exchange) apply, and how to find a Position
 * in a portfolio. The value checks read the two strings of the PositionView interface and treat
 * any non-blank text that is not only zeros and dots as non-zero. Record is passed where a
 * PositionView is expected, so the record helpers build on the same checks. The action checks then
 * add settings from Control's cache manager, the current account and record flags.
 */
package portfolio;

import account.Account;
import account.AllocationDetailsHolder;

import app.contract.state.ContractSelectedParcelable;
import app.contract2.SecType;

import control.Control;
import control.Record;

import app.activity.contractdetails.SsoTradingUtils;
import app.shared.chart.ChartTraderModel;

import text.CoreUtils;

import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.FeaturesHelper;
import utils.MessageUtils;

public abstract class PositionUtils {

    /**
     * Returns true when view is non-null and at least one of its two values is non-blank; a null
     * view gives false.
     */
    public static boolean hasBlankField(PositionView view) {
        if (view == null) {
            return false;
        }
        return CoreUtils.isNotBlank(view.getPrimaryValue()) || CoreUtils.isNotBlank(view.getSecondaryValue());
    }

    public static boolean isNonZeroValue(String value) {
        // String.matches needs the whole text to fit the pattern of one or more zeros, optional
        // dots and optional zeros. So "0", "000", "0." and "0.00" are zero, while "1", "0.5", ".0"
        // and "-0" are not, since the pattern needs a leading zero and allows no sign.
        return CoreUtils.isNotBlank(value) && !value.matches("[0]+[.]*[0]*");
    }

    public static boolean isNonZero(String value) {
        return isNonZeroValue(value);
    }

    public static boolean hasNonZeroField(PositionView view) {
        // view must not be null, because unlike hasBlankField this has no null check.
        return isNonZeroValue(view.getPrimaryValue()) || isNonZeroValue(view.getSecondaryValue());
    }

    public static boolean isPositive(String value) {
        // Only a leading "-" decides the sign, so "+5" and "abc" count as positive because they
        // are non-blank and do not fit the zero pattern.
        return isNonZeroValue(value) && !value.startsWith("-");
    }

    public static boolean hasPositiveValue(PositionView view) {
        if (view == null) {
            return false;
        }
        return isPositive(view.getPrimaryValue()) || isPositive(view.getSecondaryValue());
    }

    public static boolean isNegative(String value) {
        // "-0" counts as negative, since isNonZeroValue accepts it.
        return isNonZeroValue(value) && value.startsWith("-");
    }

    public static boolean hasNegativeValue(PositionView view) {
        // view must not be null; there is no null check here.
        return isNegative(view.getPrimaryValue()) || isNegative(view.getSecondaryValue());
    }

    public static boolean isExitFlagEligible(Record record) {
        // Needs the record's exit flag to be true, with a null flag counted as false, and at least
        // one non-blank value.
        return MessageUtils.boolOrDefault(record.getExitFlag(), false) && hasBlankField(record);
    }

    public static boolean canExitOption(PositionView view) {
        // A null view gives false. Otherwise all four conditions must hold: exit strategy enabled
        // in the cache manager, the view not flagged, an options or futures-options sec type, and
        // a positive value; evaluation stops at the first false one.
        if (view == null) {
            return false;
        }
        SecType secType = SecType.fromCode(view.getSecType());
        return Control.getInstance().getCacheManager().isExitStrategyEnabled()
                && !view.isFlagged()
                && (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS)
                && hasPositiveValue(view);
    }

    public static boolean isExitAllowed(Record record) {
        // Short-circuits in the order written, so the feature, sign and exit-flag checks run only
        // for fund records.
        return SecType.isFundRecord(record)
                && FeaturesHelper.getInstance().isEnabled()
                && SsoTradingUtils.isPositive(record)
                && isExitFlagEligible(record)
                && hasPositiveValue(record);
    }

    public static boolean isStockExitAllowed(Record record) {
        // For stocks only the contract type and the exit flag check count; there is no sign check.
        return SecType.isStock(record.getContractType())
                && isExitFlagEligible(record);
    }

    /**
     * With a non-blank exchange on the selection, that text is used as an account id: the
     * account's Position is found first, then its child under the selected symbol's id, and a
     * missing account gives null. With a blank exchange the selection's label is looked up
     * directly. If no portfolio exists for positionType, an error is logged and null is returned.
     */
    public static Position findPositionFor(ContractSelectedParcelable selected,
                                           ZalbeVioType positionType) {

        ZalbeVio zalbeVio = Control.getInstance().getPortfolioByType(positionType);
        if (zalbeVio != null) {
            String accountId = selected.getExchange();
            if (CoreUtils.isNotBlank(accountId)) {
                Position uAccount = zalbeVio.findPosition(accountId);
                // selected.getSymbol() must be non-null on this path, and its id is passed as an
                // Integer to pick the child.
                return uAccount == null ? null : (Position) uAccount.getChildren().get(Integer.valueOf(selected.getSymbol().getId()));
            }
            return zalbeVio.findPosition(selected.getLabel());
        } else {
            MessageUtils.logError("PositionUtils: cannot get position, Control.instance().zalbeVio() is null!");
            return null;
        }
    }

    /**
     * All four inputs are gathered before the branch, so every getter runs on each call. Both
     * branches return the same conjunction, and the paused branch only adds a log line with the
     * inputs. A null isExitStrategyAvailable on the record, a null current account or a GROUP
     * allocation type each give false.
     */
    public static boolean isExitStrategyAvailable(Record record) {
        final boolean allowExitStrategy = Control.getInstance().getCacheManager().isAllowExitStrategy();
        final boolean contractSupportsChart = ChartTraderModel.isChartTraderAvailable(record);
        final Boolean recordHasEsCda = record.isExitStrategyAvailable();
        final Account account = Control.getInstance().getCurrentAccount();
        final boolean supportedAccountType = account != null && account.getAllocationType() != AllocationDetailsHolder.AllocationType.GROUP;
        if (!Control.isGlobalPaused()) {
            return allowExitStrategy && contractSupportsChart && recordHasEsCda != null && recordHasEsCda && supportedAccountType;
        } else {
            String str = "isExitStrategyAvailable: allowExitStrategy=" + allowExitStrategy
                    + "; contractSupportsChart=" + contractSupportsChart
                    + "; record.isExitStrategyAvailable=" + recordHasEsCda
                    + "; supportedAccountType=" + supportedAccountType;
            MessageUtils.logWithFlag(str, true);
            return allowExitStrategy && contractSupportsChart && recordHasEsCda != null && recordHasEsCda && supportedAccountType;
        }
    }

    /** The names the contract details screens use for isExitStrategyAvailable. */
    public static boolean canExitStrategy(Record record) {
        return isExitStrategyAvailable(record);
    }

    public static boolean supportsExitStrategy(Record record) {
        return isExitStrategyAvailable(record);
    }

    public static Position findPosition(ContractSelectedParcelable selected, ZalbeVioType positionType) {
        return findPositionFor(selected, positionType);
    }

    /** The record shows a (non-zero) position. */
    public static boolean hasPosition(Record record) {
        // Null-safe wrapper around hasNonZeroField, which itself has no null check.
        return record != null && hasNonZeroField(record);
    }

    /** A long position: some value is positive. */
    public static boolean isLong(Record record) {
        // A null record gives false through hasPositiveValue, and a record with one positive and
        // one negative value still counts as long.
        return hasPositiveValue(record);
    }

    /** A held position whose contract the server marks exercisable (options). */
    public static boolean isExerciseAvailable(Record record) {
        // A null isExercisable flag counts as false.
        return hasPosition(record) && MessageUtils.boolOrDefault(record.isExercisable(), false);
    }

    /**
     * A held mutual fund position of a swap account: the exchange (swap holdings) button's check.
     */
    public static boolean canExchangePosition(Record record) {
        // A null current account gives false, as does a non-swap account.
        Account account = Control.getInstance().getCurrentAccount();
        return hasPosition(record) && SecType.isFundRecord(record) && account != null && account.isSwapAccount();
    }

    /** Same check under the contract details sections' name. */
    public static boolean isExchangeAvailable(Record record) {
        return canExchangePosition(record);
    }

    /** The exercise button's check: a held, exercisable position (isExerciseAvailable). */
    public static boolean canExercise(Record record) {
        return isExerciseAvailable(record);
    }

    /** Closing the position is a sell: the position is long. */
    public static boolean isSellSide(Record record) {
        // True whenever some value is positive, so a flat record whose values are all zero or
        // blank gives false.
        return isLong(record);
    }

    /** A position size with a non-zero value. */
    public static boolean isValidPosition(String position) {
        return isNonZeroValue(position);
    }

    /**
     * The view the value and exit checks read: getPrimaryValue and getSecondaryValue feed every
     * value test, and getSecType and isFlagged feed canExitOption.
     */
    public interface PositionView {
        String getPrimaryValue();
        String getSecondaryValue();
        String getSecType();
        boolean isFlagged();
        String getStrike();
        String getRight();
        boolean isEnabled();
    }
}
