package lorvavia.check;

import android.os.Parcel;
import android.os.Parcelable;

import app.compat.AndroidResources;
import app.directdebit.BaseTransaction;
import app.directdebit.DirectDebitAccount;

import AlvoVik.CheckTransaction;

import res.StringIds;

/**
 * The Deposit details made by the user.
 */
public class DepositDetails extends BaseTransaction implements Parcelable {
    public String accountName;
    public String accountCode;

    /**
     * Initiates an instance of the object by specified {@link CheckTransaction}
     *
     * @param data           initial set of data
     * @param directDebitAcc initial set of data
     */
    public DepositDetails(CheckTransaction data, DirectDebitAccount directDebitAcc) {
        // The superclass binds the data first; updateFrom then copies the routing and account
        // numbers.
        super(data, directDebitAcc);
        updateFrom(data);
    }

    public static final Parcelable.Creator<DepositDetails> CREATOR =
            new Parcelable.Creator<DepositDetails>() {
                public DepositDetails createFromParcel(Parcel in) {
                    return new DepositDetails(in);
                }

                public DepositDetails[] newArray(int size) {
                    return new DepositDetails[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel writes them: details, then transaction
     * state, then the selected byte.
     */
    public DepositDetails(Parcel in) {
        super(readDetails(in), BaseTransaction.TransactionStatus2.CREATOR.createFromParcel(in));
        updateFrom((CheckTransaction) getData());
        setSelected(in.readByte() != 0);
    }

    /**
     * The field order must match writeDetails. The value passed as null is not stored in the
     * parcel and comes back as null.
     */
    public static CheckTransaction readDetails(Parcel in) {
        long transactionNumber = in.readLong();
        float amount = in.readFloat();
        String title = in.readString();
        long timestamp = in.readLong();
        String routingNumber = in.readString();
        String accountNumber = in.readString();
        String checkNumber = in.readString();
        return new CheckTransaction(transactionNumber,null,amount,title,timestamp,routingNumber,accountNumber,checkNumber);
    }

    public static void writeDetails(DepositDetails object, Parcel dest) {
        // accountCode and accountName fill the routing number and account number slots, since
        // updateFrom fills them from those fields.
        dest.writeLong(object.getTransactionNumber());
        dest.writeFloat(object.getAmount());
        dest.writeString(object.getTitle());
        dest.writeLong(object.getTimestamp());
        dest.writeString(object.getAccountCode());
        dest.writeString(object.getAccountName());
        dest.writeString(object.getKeyName());
    }

    public String getAccountName() {
        return accountName;
    }

    public String getKeyName() {
        CheckTransaction keyData = (CheckTransaction) getData();
        return keyData.checkNumber;
    }

    public String getAccountCode() {
        return accountCode;
    }

    /** The direct debit account the deposit goes to (the transaction's context). */
    public DirectDebitAccount getAccount() {
        return getContext();
    }

    public void setAccount(DirectDebitAccount account) {
        setContext(account);
    }

    /**
     * True while the check's details are being requested again: the controller selects the check
     * when it starts the by-id request, and the refresh (rebind) clears the selection.
     */
    public boolean isUpdating() {
        return isSelected();
    }

    /**
     * True when the check's details are complete (isValid: account code and name set, as the by-id
     * reply that also brings the images fills them), so images stored for it can be shown without
     * another by-id request.
     */
    public boolean needsRemoteCheck() {
        return isValid();
    }

    /**
     * Updates the object properties from the mapped {@link CheckTransaction}
     *
     * @param info {@link CheckTransaction}
     */
    public final void updateFrom(CheckTransaction info) {
        // valueOrDefault is used so a refresh can leave existing values in place.
        accountCode = valueOrDefault(accountCode, info.routingNumber);
        accountName = valueOrDefault(accountName, info.accountNumber);
    }

    /**
     * Rebinds to the specified {@link CheckTransaction} and updates the object properties from it
     *
     * @param bean {@link CheckTransaction}
     */
    public void refresh(CheckTransaction bean) {
        super.rebind(bean);
        updateFrom(bean);
    }

    @Override
    public int getViewType() {
        // View type 10 marks a selected row and 9 an unselected one.
        return isSelected() ? 10 : 9;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getReference() {
        // Shows the check number, or the "not available" label when it is null.
        return AndroidResources.getString(StringIds.CHECK_NUMBER_LABEL) + ((((CheckTransaction) getData()).checkNumber != null) ? ((CheckTransaction) getData()).checkNumber : AndroidResources.getString(
                StringIds.NOT_AVAILABLE));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeDetails(this, dest);
        getStateHolder().writeToParcel(dest, flags);
        // A single byte stores the selection, 1 for selected and 0 for not selected.
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    @Override
    public boolean isValid() {
        // A row counts as valid only once the account code and name are both set.
        return super.isValid() && (accountCode != null) && (accountName != null);
    }
}
