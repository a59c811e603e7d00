/*
 * Wraps a TransactionData record for display in a tree list. Binding copies the amount, the
 * currency as title, and the request date into fields, keeping earlier values when the record
 * lacks them. It also wraps the record's state in a TransactionStatus2 node, which becomes the
 * only child when it carries a message. Display getters build styled amount, reference, status and
 * date strings on first use and cache them; rebind clears those caches so the next call rebuilds
 * from the new data. Subclasses supply getReference and may refine getStatusText.
 */
package app.directdebit;

import static AlvoVik.TransactionData.TransactionState.TransactionStateType.CANCELED;
import static AlvoVik.TransactionData.TransactionState.TransactionStateType.REJECTED;

import AlvoVik.TransactionData;
import AlvoVik.TransactionData.TransactionState;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import app.compat.AndroidResources;
import app.shared.activity.login.LanguageManager;
import app.shared.ui.TreeAdapter;
import res.StringIds2;
import utils.DateFormats;
import utils.MessageUtils;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public abstract class BaseTransaction implements DirectDebitItem {

    /**
     * Tree child node holding one TransactionState. It is parcelled as the enum ordinal followed
     * by the message, and the Parcel constructor reads them back in that same order, so both sides
     * must change together.
     */
    public static class TransactionStatus2 extends TreeAdapter.BaseTreeNode implements DirectDebitItem, Parcelable {
        /**
         * Global switch: when true, a state built through the first constructor without a message
         * gets a placeholder one, which in turn makes bindDataWithState show the node as a child.
         * States read from a Parcel bypass it.
         */
        public static boolean simulateMessages;

        public final TransactionState state;

        @Override
        public int getViewType() {
            // Fixed view type for status rows, distinct from the 1, 3 and 4 that ParentTransaction
            // returns.
            return 8;
        }

        public TransactionStatus2(TransactionState state) {
            if (simulateMessages && state.getMessage() == null) {
                state = new TransactionState(state.getStateType(), "Simulated transaction sate (status) message.");
            }
            this.state = state;
        }

        public TransactionStatus2(Parcel in) {
            // The ordinal indexes values(), so the enum's declaration order must match the one
            // used when the state was written; an out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            TransactionState.TransactionStateType type = TransactionState.TransactionStateType.values()[in.readInt()];
            String message = in.readString();
            state = new TransactionState(type, message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getMessage() {
            return state.getMessage();
        }

        public TransactionState.TransactionStateType getStateType() {
            return state.getStateType();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(state.getStateType().ordinal());
            dest.writeString(state.getMessage());
        }

        public static final Creator<TransactionStatus2> CREATOR = new Creator<TransactionStatus2>() {
            @Override
            public TransactionStatus2 createFromParcel(Parcel in) {
                return new TransactionStatus2(in);
            }

            @Override
            public TransactionStatus2[] newArray(int size) {
                return new TransactionStatus2[size];
            }
        };

        public BaseTransaction getOwner() {
            return owner;
        }

        public void setOwner(BaseTransaction owner) {
            this.owner = owner;
        }

        /**
         * Back-pointer set by bindDataWithState; it is not parcelled, so an unparcelled node gets
         * it only when a transaction binds it again.
         */
        public BaseTransaction owner;
    }


    /**
     * One Calendar shared by every instance; updateDateStrings sets its time before each read, so
     * no earlier value leaks into the result.
     */
    public static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * Sentinels: a NaN amount, a null title and a Long.MIN_VALUE timestamp mean the value never
     * arrived, and isValid tests all three.
     */
    public float amount = Float.NaN;
    public DirectDebitAccount context;
    public String title;
    public long timestamp = Long.MIN_VALUE;

    /**
     * Selection plus cached display text. Each CharSequence is paired with the colour it was built
     * with, so a getter can tell when a different colour calls for a rebuild.
     */
    public boolean selected;
    public CharSequence amountText;
    public int amountColor;
    public CharSequence statusText;
    public int statusTextColor;

    public CharSequence statusDisplay;
    public int statusDisplayColor;
    public String monthName, dayOfMonth;

    public TransactionData data;

    @Override
    public List getChildren() {
        return children;
    }

    /**
     * Holds either a one-element list with stateHolder or an empty list, depending on whether the
     * state has a message.
     */
    public List children;

    public BaseTransaction(TransactionData data, TransactionStatus2 state) {
        bindDataWithState(data, state);
    }

    public BaseTransaction(TransactionData data, DirectDebitAccount context) {
        this.context = context;
        bindData(data);
    }

    public void rebind(TransactionData data) {
        // Resets selection and every cached string so the getters rebuild from the new data. When
        // the new record has no state, the current stateHolder is kept, so the row keeps its last
        // known status.
        selected = false;
        amountText = statusText = statusDisplay = null;
        monthName = dayOfMonth = formattedDate = null;
        if (data.state != null) {
            bindData(data);
        } else {
            bindDataWithState(data, stateHolder);
        }
    }

    public final void bindData(TransactionData data) {
        // Wraps the record's own state in a fresh node, so the message shown and the owner link
        // both come from this record.
        bindDataWithState(data, new TransactionStatus2(data.state));
    }

    public String valueOrDefault(String defaultValue, String override) {
        // bindDataWithState uses this to keep the current title when the record has no currency.
        return override != null ? override : defaultValue;
    }

    public final void bindDataWithState(TransactionData data, TransactionStatus2 state) {
        // Fields only move forward: a null amount, a null currency or a negative requestDate
        // leaves the previous value. For example, a first bind with amount null keeps NaN, and
        // isValid stays false.
        this.data = data;
        this.stateHolder = state;
        Float amount = data.amount;
        this.amount = amount != null ? amount : this.amount;
        this.title = valueOrDefault(this.title, data.currency);
        timestamp = data.requestDate < 0 ? timestamp : data.requestDate;
        // Only a state with a message is shown as a child row, so getChildCount is 1 or 0.
        children = (stateHolder.getMessage() != null) ? Arrays.asList(this.stateHolder) : Collections.emptyList();
        // Links the node back to this transaction; it is the same object as stateHolder.
        state.setOwner(this);
    }

    public TransactionStatus2 stateHolder;

    public boolean isSelected() {
        return selected;
    }

    public void setContext(DirectDebitAccount context) {
        this.context = context;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public CharSequence colorIfCanceled(String text, int color) {
        // Canceled and rejected references get the colour; every other status returns the plain
        // text unchanged.
        return (getStatus() == CANCELED || getStatus() == REJECTED) ? applyColorSpan(text, color) : text;
    }

    public CharSequence colorIfNonZero(String s, int color) {
        // Colour 0 means no colouring here, matching the 0 that pickStatusColor returns for
        // uncoloured statuses.
        return (color != 0) ? applyColorSpan(s, color) : s;
    }

    public final SpannableString applyColorSpan(CharSequence s, int color) {
        SpannableString ss = new SpannableString(s);
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE keeps it from growing if text is
        // inserted at either end.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public int compareByTimestamp(BaseTransaction another) {
        // Long.compare avoids the overflow that a subtraction would hit, for instance when one
        // timestamp is still the Long.MIN_VALUE sentinel.
        return Long.compare(this.getTimestamp(), another.getTimestamp());
    }

    public final SpannableStringBuilder buildAmountSpannable(int color) {
        SpannableStringBuilder ss = new SpannableStringBuilder()
                .append(Float.toString(amount))
                .append(" ")
                .append(title);
        // Shrinks only the trailing title to 80% size. For amount 12.5 and title EUR, the text is
        // "12.5 EUR" with length 8, so the span covers 5 to 8. Title must be non-null here.
        ss.setSpan(new RelativeSizeSpan(0.8f), ss.length() - title.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getStatus() == CANCELED || getStatus() == REJECTED) {
            // Canceled and rejected amounts are struck through in addition to any colour.
            ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color != 0) {
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public final int pickAmountValue(int defaultColor, int colorCanceled) {
        // Canceled or rejected wins with colorCanceled. Otherwise a non-negative amount gets
        // defaultColor and a negative one gets 0, which buildAmountSpannable treats as no colour.
        // A NaN amount also yields 0, since NaN >= 0 is false.
        return ((getStatus() == CANCELED || getStatus() == REJECTED)) ? colorCanceled : (amount >= 0 ? defaultColor : 0);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    public abstract String getReference();

    /**
     * The base ignores dateTimeFormat; ParentTransaction uses it for its dated pending and
     * processed texts.
     */
    public String getStatusText(DateFormat dateTimeFormat) {
        switch (getStatus()) {
            case AFFIRMED:
                return AndroidResources.getString(StringIds2.status_affirmed);
            case CANCELED:
                return AndroidResources.getString(StringIds2.status_canceled);
            case CONFIRMED:
                return AndroidResources.getString(StringIds2.status_confirmed);
            case PENDING:
                return AndroidResources.getString(StringIds2.status_pending);
            case PROCESSED:
                return AndroidResources.getString(StringIds2.status_processed);
            case REJECTED:
                return AndroidResources.getString(StringIds2.status_rejected);
            case PROCESSING:
                return AndroidResources.getString(StringIds2.status_processing);
            default:
                // A status without a string resource is logged and shown by its enum name instead
                // of failing.
                MessageUtils.logError("Unknown sate is arrived for an IB Key Transaction: " + getStatus());
                return getStatus().toString();
        }
    }

    public final int pickStatusColor(int colorDefault, int colorCanceled) {
        // 0 stands for no colour: CANCELED gets colorCanceled, PENDING and REJECTED get
        // colorDefault, and all others stay 0, so colorIfNonZero leaves them plain.
        int color = 0;
        switch (getStatus()) {
            case CANCELED:
                color = colorCanceled;
                break;
            case PENDING:
            case REJECTED:
                color = colorDefault;
                break;
            default:
                break;
        }
        return color;
    }

    public DirectDebitAccount getContext() {
        return context;
    }

    public float getAmount() {
        return amount;
    }

    public CharSequence getAmountText(int colorDefault, int colorCanceled) {
        int c = pickAmountValue(colorDefault, colorCanceled);
        // Rebuilds when nothing is cached or when the colour picked now differs from the one used
        // last time, for example after the status becomes CANCELED.
        if (amountText == null || amountColor != c) {
            amountText = buildAmountSpannable(c);
            amountColor = c;
        }
        return amountText;
    }

    public CharSequence getReferenceSpan(int colorCanceled) {
        // The cache key is only colorCanceled, so the reference text is rebuilt when that colour
        // changes or after rebind has cleared it.
        if (statusText == null || statusTextColor != colorCanceled) {
            statusText = colorIfCanceled(getReference(), colorCanceled);
            statusTextColor = colorCanceled;
        }
        return statusText;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String formattedDate;

    public String getFormattedDate() {
        // Computed once from timestamp; rebind clears it so a new timestamp is picked up.
        if (formattedDate == null) {
            formattedDate = DateFormats.formatDateTime(timestamp);
        }
        return formattedDate;
    }

    public String getDayOfMonth() {
        if (dayOfMonth == null) {
            // Fills both dayOfMonth and monthName in one pass.
            updateDateStrings();
        }
        return dayOfMonth;
    }

    public long getTransactionNumber() {
        return getData().requestId;
    }

    public CharSequence getStatusDisplay(int colorDefault, int colorCanceled) {
        int c = pickStatusColor(colorDefault, colorCanceled);
        if (statusDisplay == null || statusDisplayColor != c) {
            // Always passes DateFormats.dateTimeFormat, which only matters to overrides of
            // getStatusText.
            statusDisplay = colorIfNonZero(getStatusText(DateFormats.dateTimeFormat), c);
            statusDisplayColor = c;
        }
        return statusDisplay;
    }

    public final void updateDateStrings() {
        CALENDAR.setTimeInMillis(timestamp);
        // Short month name in the locale from LanguageManager; the day of month is unpadded, so
        // the 7th gives "7".
        monthName = CALENDAR.getDisplayName(Calendar.MONTH, Calendar.SHORT, LanguageManager.getAppLocale());
        dayOfMonth = Integer.toString(CALENDAR.get(Calendar.DAY_OF_MONTH));
    }

    public String getMonthName() {
        if (monthName == null) {
            updateDateStrings();
        }
        return monthName;
    }

    public CharSequence getStatusMessage() {
        return getStateHolder().getMessage();
    }

    public TransactionStatus2 getStateHolder() {
        return stateHolder;
    }

    public TransactionData getData() {
        return data;
    }

    public TransactionState.TransactionStateType getStatus() {
        return getStateHolder().getStateType();
    }

    public boolean isValid() {
        // True only once binding has replaced all three sentinel values.
        return !Float.isNaN(amount) && title != null && timestamp != Long.MIN_VALUE;
    }
}
