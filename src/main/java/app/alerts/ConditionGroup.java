/*
 * Holds a group of alert conditions together with a label, a code, a summary text and enabled and
 * locked flags, and lets Android pass the group through a Parcel. writeToParcel writes the label,
 * the code, the typed condition list, enabled as an int, the summary and locked as an int. The
 * Parcel constructor reads the same values back in the same order. CREATOR is the entry point the
 * platform uses to rebuild a group or an array of groups.
 */
package app.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConditionGroup implements Parcelable {

    public final ArrayList conditions;
    public final String summary;
    public final String code;
    public final String label;
    public final boolean enabled;
    public final boolean locked;

    @Override
    public int describeContents() {
        return 0;
    }

    public ConditionGroup(String label, String code, ArrayList conditions,
                          boolean enabled, String summary, boolean locked) {
        this.label = label;
        this.code = code;
        this.conditions = conditions;
        this.enabled = enabled;
        this.summary = summary;
        this.locked = locked;
    }
    public ArrayList getConditions() {
        return conditions;
    }
    public String getSummary() {
        return summary;
    }
    public String getCode() {
        return code;
    }
    public String getLabel() {
        return label;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isLocked() {
        return locked;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side
     * misaligns every later read.
     */
    public ConditionGroup(Parcel p) {
        this.label = p.readString();
        this.code = p.readString();
        // readTypedList fills an existing list, so an empty one is created first; elements are
        // rebuilt with ConditionHolder.CREATOR, so the written list must contain ConditionHolder
        // items.
        this.conditions = new ArrayList();
        p.readTypedList(this.conditions, ConditionHolder.CREATOR);
        // Booleans are sent as ints: any nonzero value reads as true, matching the 1/0 written by
        // writeToParcel.
        this.enabled = p.readInt() != 0;
        this.summary = p.readString();
        this.locked = p.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.code);
        dest.writeTypedList(this.conditions);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.summary);
        dest.writeInt(this.locked ? 1 : 0);
    }

    public static final Parcelable.Creator<ConditionGroup> CREATOR = new Parcelable.Creator<ConditionGroup>() {
        @Override
        public ConditionGroup createFromParcel(Parcel p) {
            return new ConditionGroup(p);
        }

        @Override
        public ConditionGroup[] newArray(int size) {
            return new ConditionGroup[size];
        }
    };
}
