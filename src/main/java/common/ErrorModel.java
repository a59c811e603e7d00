package common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mutable holder of one text value (a pin, a password, a code) that is filled in by the screen
 * and read by the action when it runs; it can travel in a Bundle.
 */
public class ErrorModel implements Parcelable {

    private volatile String value;

    public ErrorModel() {
    }

    public ErrorModel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }

    /** Same as getValue(). */
    public String getData() {
        return value;
    }

    /** Same as getValue(): the callers name the held text by what it is (a password, an account id, an activation tag). */
    public String getText() {
        return value;
    }

    public String getAccountId() {
        return value;
    }

    public String getTag() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<ErrorModel> CREATOR = new Creator<ErrorModel>() {
        @Override
        public ErrorModel createFromParcel(Parcel in) {
            return new ErrorModel(in.readString());
        }

        @Override
        public ErrorModel[] newArray(int size) {
            return new ErrorModel[size];
        }
    };

    /** The value is kept out of logs. */
    @Override
    public String toString() {
        return "ErrorModel[" + (value == null ? "null" : value.length() + " chars") + "]";
    }
}
