/*
 * Holds order-entry UI state that can be saved in a Parcel: side, a flag, a boolean array, the
 * drop-down mode and the control type. The Parcel constructor reads values in exactly the order
 * writeToParcel writes them, so a change to one needs the same change to the other. The class is
 * abstract, so subclasses must supply describeContents.
 */
package app.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import text.CoreUtils;

public abstract class OrderEntryState implements Parcelable {
    public BaseOrderEntryDataHolder.ControlType controlType;
    /**
     * '\0' means no side has been set.
     */
    public char side = '\0';
    public boolean flag;
    public boolean[] flags;
    /**
     * A null mode is written as Integer.MAX_VALUE and read back as BasicMode.
     */
    public BaseOrderEntryDataHolder.OrderTypeDropDownMode dropDownMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

    /**
     * @param in parcel to read the state from
     */
    public OrderEntryState(Parcel in) {
        // Side comes from a one-element char array, matching how writeToParcel stores it.
        char[] privideIndexChar = new char[1];
        in.readCharArray(privideIndexChar);
        side = privideIndexChar[0];
        flag = readBooleanFromParcel(in);
        boolean[] b = in.createBooleanArray();
        // Null flags are written as an empty array, and an empty array is read back as null.
        flags = b != null && b.length > 0 ? b : null;

        int drdMode = in.readInt();
        // Modes are stored by ordinal, so reordering the enum constants changes which mode is
        // restored.
        dropDownMode = drdMode != Integer.MAX_VALUE ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[drdMode] : BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;

        String ct = in.readString();
        // Stored by name. An empty or null name gives null, and a name with no matching constant
        // makes valueOf throw IllegalArgumentException.
        controlType = CoreUtils.isNotEmpty(ct) ? BaseOrderEntryDataHolder.ControlType.valueOf(ct) : null;
    }

    public OrderEntryState() {}

    public static boolean readBooleanFromParcel(Parcel in) {
        return in.readInt() == 1;
    }

    public static int booleanToInt(boolean val) {
        return val ? 1 : 0;
    }

    public void setFlag(boolean val) {
        this.flag = val;
    }

    public boolean isFlag() {
        return flag;
    }

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return controlType;
    }

    public void setControlType (BaseOrderEntryDataHolder.ControlType controlType_) {
        this.controlType = controlType_;
    }

    public void setFlags(boolean[] flagsToSet) {
        this.flags = flagsToSet;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public BaseOrderEntryDataHolder.OrderTypeDropDownMode getDropDownMode() {
        return dropDownMode;
    }

    public void setDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        this.dropDownMode = mode;
    }

    public char getSide() {
        return side;
    }

    public void setSide(char side_) {
        this.side = side_;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        char[] privideIndexChar = new char[1];
        privideIndexChar[0] = side;
        dest.writeCharArray(privideIndexChar);
        dest.writeInt(booleanToInt(flag));

        boolean[] b = this.flags != null ? this.flags : new boolean[0];

        dest.writeBooleanArray(b);

        // Integer.MAX_VALUE marks a missing drop-down mode
        int dropdownMode = dropDownMode != null ? dropDownMode.ordinal() : Integer.MAX_VALUE;
        dest.writeInt(dropdownMode);


        String controlTypeName = controlType != null ? controlType.name() : null;
        dest.writeString(controlTypeName);
    }
}
