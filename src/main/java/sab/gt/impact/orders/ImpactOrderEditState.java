/*
 * Parcelable order-entry state that adds an enabled flag, true by default, to the base state, and
 * stores the ticket's busy mode in the base state's flag. The enabled value is written after the
 * base fields and read back at the same position, so the parcel constructor and writeToParcel must
 * change together.
 */
package sab.gt.impact.orders;

import android.os.Parcel;
import android.os.Parcelable;

import app.shared.activity.orders.OrderEntryState;

public class ImpactOrderEditState extends OrderEntryState {

    public boolean enabled        = true;

    public ImpactOrderEditState() {}

    public ImpactOrderEditState(Parcel source) {
        super(source);
        // Read only after super has consumed the base fields, matching the order used in
        // writeToParcel.
        enabled = OrderEntryState.readBooleanFromParcel(source);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The amount (busy) mode of the ticket is kept in the base state's flag. */
    public void setBusy(boolean busy) {
        setFlag(busy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written as an int after the base fields; the parcel constructor reads it back at this
        // same position.
        dest.writeInt(OrderEntryState.booleanToInt(enabled));

    }

    /**
     * Lets Android rebuild this subclass from a parcel, so the enabled field survives.
     */
    public static final Parcelable.Creator<ImpactOrderEditState> CREATOR =
            new Parcelable.Creator<ImpactOrderEditState>() {
                @Override
                public ImpactOrderEditState createFromParcel(Parcel source) {
                    return new ImpactOrderEditState(source);
                }

                @Override
                public ImpactOrderEditState[] newArray(int size) {
                    return new ImpactOrderEditState[size];
                }
            };
}
