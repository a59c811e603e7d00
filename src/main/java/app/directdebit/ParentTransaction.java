/*
 * Direct debit request row that can nest further requests. Construction binds the request through
 * BaseTransaction, then copies four optional flags and builds children2 recursively from the
 * request's aggregates, each child sharing the parent's context. The flags choose the row's view
 * type and its dated status texts. The whole tree round-trips through a Parcel: transaction
 * fields, state, five flag bytes and the child array are written and read back in one fixed order,
 * so writeToParcel and the Parcel constructor must change together.
 */
package app.directdebit;

import static AlvoVik.TransactionData.TransactionState.TransactionStateType.PENDING;
import static AlvoVik.TransactionData.TransactionState.TransactionStateType.PROCESSED;

import AlvoVik.DirectDebitRequest;

import android.os.Parcel;
import android.os.Parcelable;

import app.compat.AndroidResources;
import res.StringIds2;

import java.text.DateFormat;
import java.util.Date;

public class ParentTransaction extends BaseTransaction implements Parcelable {

    public ParentTransaction(DirectDebitRequest data, DirectDebitAccount context) {
        // The base constructor has already set context at this point, so the children built in
        // applyTransactionData inherit it.
        super(data, context);
        applyTransactionData(data);
    }

    public ParentTransaction(Parcel in) {
        // Java evaluates arguments left to right, so the request fields are read before the state,
        // matching the order writeToParcel wrote them.
        super(readTransactionData(in), TransactionStatus2.CREATOR.createFromParcel(in));
        setSelected(in.readByte() != 0);
        // Flags come straight from the Parcel; applyTransactionData is not called, so children2 is
        // restored only from the typed array below.
        isGroup = in.readByte() != 0;
        isDeferred = in.readByte() != 0;
        authRequired = in.readByte() != 0;
        autoApproved = in.readByte() != 0;

        ParentTransaction[] children = in.createTypedArray(CREATOR);
        this.children2 = children;
    }

    public static DirectDebitRequest readTransactionData(Parcel in) {
        long requestId = in.readLong();
        // readFloat returns a primitive, so the boxed amount is never null and binding always
        // takes it, NaN included.
        Float amount = in.readFloat();
        String currency = in.readString();
        long requestDate = in.readLong();
        String fromBank = in.readString();
        long updateDeadline = in.readLong();
        // Only the fields that writeTransactionData wrote are restored; the rest are passed as
        // null.
        return new DirectDebitRequest(
                requestId,
                null,
                amount,
                currency,
                fromBank,
                requestDate,
                updateDeadline,
                null,
                null,
                null,
                null,
                null);
    }

    public static void writeTransactionData(ParentTransaction trans, Parcel parcel) {
        parcel.writeLong(trans.getTransactionNumber());
        parcel.writeFloat(trans.getAmount());
        // Writes getTitle, which may hold the currency from an earlier bind; it is read back into
        // the currency slot.
        parcel.writeString(trans.getTitle());
        parcel.writeLong(trans.getTimestamp());
        DirectDebitRequest root = (DirectDebitRequest) trans.getData();
        parcel.writeString(root.fromBank);
        parcel.writeLong(root.updateDeadline);
    }

    public static final Creator<ParentTransaction> CREATOR = new Creator<ParentTransaction>() {
        @Override
        public ParentTransaction createFromParcel(Parcel in) {
            return new ParentTransaction(in);
        }

        @Override
        public ParentTransaction[] newArray(int size) {
            return new ParentTransaction[size];
        }
    };

    @Override
    public int getViewType() {
        // Group rows use 3, or 4 when selected; all others use 1.
        return isGroup
                ? (isSelected() ? 4 : 3)
                : 1;
    }

    @Override
    public void setContext(DirectDebitAccount context) {
        super.setContext(context);

        // Each child's setContext recurses into its own children, so the whole subtree follows.
        // The base constructor assigns the field directly, so this override is never reached
        // before children2 exists.
        for (int l = children2.length - 1; l >= 0; --l) {
            children2[l].setContext(context);
        }
    }

    public final String formatDate(int stringFormatId, DateFormat dateTimeFormat) {
        // Uses the request's updateDeadline, not the row timestamp, as the date inserted into the
        // string resource.
        long timeMillis = ((DirectDebitRequest) getData()).updateDeadline;
        String formatted = dateTimeFormat.format(new Date(timeMillis));
        return AndroidResources.getFormattedString(stringFormatId, formatted);
    }

    public ParentTransaction[] getChildTransactions() {
        return children2;
    }

    public boolean isGroup;
    public boolean isDeferred;
    public boolean authRequired;
    public boolean autoApproved;
    public ParentTransaction[] children2;

    public long getTimeMillis() {
        return ((DirectDebitRequest) getData()).updateDeadline;
    }

    public final void applyTransactionData(DirectDebitRequest data) {
        // A null flag in the request keeps the current value; on first construction that value is
        // false.
        isGroup = resolveFlag(isGroup, data.updateAllowed);
        isDeferred = resolveFlag(isDeferred, data.updateRequired);
        authRequired = resolveFlag(authRequired, data.allowAuthAction);
        autoApproved = resolveFlag(autoApproved, data.allowDenyAction);
        // Every call replaces the child array. A null aggregates list gives an empty array, never
        // null, so setContext and writeToParcel can iterate it.
        children2 = new ParentTransaction[(data.aggregates == null ? 0 : data.aggregates.size())];
        for (int l = 0; l < children2.length; ++l) {
            children2[l] = new ParentTransaction((DirectDebitRequest) data.aggregates.get(l), getContext());
        }
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public boolean isAutoApproved() {
        return autoApproved;
    }

    public void rebindRequest(DirectDebitRequest data) {
        // Rebinds the base fields first, then re-reads the flags and rebuilds every child from the
        // new aggregates.
        super.rebind(data);
        applyTransactionData(data);
    }

    public void setApprovalState(String approvalState) {
        // Only these two values change anything, and each sets one flag and clears the other; any
        // other string, or null, leaves both flags as they were.
        if ("AUTO_APPROVED".equals(approvalState)) {
            autoApproved = true;
            authRequired = false;
        } else if ("AUTH_REQ".equals(approvalState)) {
            autoApproved = false;
            authRequired = true;
        }
    }

    // Keeps the current flag when the update carries no value.
    public final boolean resolveFlag(boolean isFlagSet, Boolean resolvedState) {
        return resolvedState != null ? resolvedState : isFlagSet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getReference() {
        return ((DirectDebitRequest) getData()).fromBank;
    }

    @Override
    public String getStatusText(DateFormat dateTimeFormat) {
        // PENDING always shows the deadline, PROCESSED shows it only for group rows, and
        // everything else uses the base texts.
        if (getStatus() == PENDING) {
            return formatDate(StringIds2.status_pending_with_date, dateTimeFormat);
        } else if ((getStatus() == PROCESSED) && isGroup) {
            return formatDate(StringIds2.status_processed_with_date, dateTimeFormat);
        } else {
            return super.getStatusText(dateTimeFormat);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTransactionData(this, dest);
        getStateHolder().writeToParcel(dest, flags);
        dest.writeByte((byte) (isSelected() ? 1 : 0));
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeByte((byte) (isDeferred ? 1 : 0));
        dest.writeByte((byte) (authRequired ? 1 : 0));
        dest.writeByte((byte) (autoApproved ? 1 : 0));
        // Each child is written by this same method, so nested groups are parcelled recursively.
        dest.writeTypedArray(children2, flags);
    }
}
