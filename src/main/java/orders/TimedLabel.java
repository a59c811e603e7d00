/*
 * Carries a label with a long time value and lets Android pass it between components as a
 * Parcelable.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class TimedLabel implements Parcelable {
    public final String label;
    public final long timeMillis;

    public TimedLabel(String label, long timeMillis) {
        this.label = label;
        this.timeMillis = timeMillis;
    }

    public String getLabel() {
        return label;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in this same order, string then long; changing one side alone
        // breaks reading.
        dest.writeString(label);
        dest.writeLong(timeMillis);
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<TimedLabel> CREATOR = new Parcelable.Creator() {

        @Override
        public TimedLabel createFromParcel(Parcel source) {
            String label = source.readString();
            long timeMillis = source.readLong();
            return new TimedLabel(label, timeMillis);
        }

        @Override
        public TimedLabel[] newArray(int size) {
            return new TimedLabel[size];
        }
    };
}
