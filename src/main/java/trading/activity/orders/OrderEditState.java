/*
 * Stores order-edit screen flags and an optional note on top of OrderEntryState, and carries them
 * through an Android Parcel. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them, after the base state; reordering either side shifts every later
 * value. CREATOR is what Android uses to rebuild instances from a parcel.
 */
package trading.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import app.shared.activity.orders.OrderEntryState;

import text.CoreUtils;

public class OrderEditState extends OrderEntryState {

    public String note;
    public boolean preset;
    public boolean overnight;
    /**
     * New instances start with visible and enabled true; every other flag starts false.
     */
    public boolean visible = true;
    public boolean hidden;
    public boolean enabled = true;
    public boolean unused;
    public boolean ready;
    public boolean advanced;
    public boolean pending;
    public boolean locked;
    public boolean validated;
    public boolean ocaMode;

    public OrderEditState() {
        super();
    }

    public OrderEditState(Parcel in) {
        super(in);
        // The read order is the base state, then enabled, preset, advanced, locked, hidden,
        // ocaMode, overnight, unused, note, pending, visible, validated and ready; it must match
        // writeToParcel field for field.
        enabled = readBooleanFromParcel(in);
        preset = readBooleanFromParcel(in);
        advanced = readBooleanFromParcel(in);
        locked = readBooleanFromParcel(in);
        hidden = readBooleanFromParcel(in);
        ocaMode = readBooleanFromParcel(in);
        overnight = readBooleanFromParcel(in);
        unused = readBooleanFromParcel(in);
        String s = in.readString();
        // A null or empty note is written as an empty string and read back as null, so an empty
        // note round-trips to null.
        note = CoreUtils.isEmpty(s) ? null : s;
        pending = readBooleanFromParcel(in);
        visible = readBooleanFromParcel(in);
        validated = readBooleanFromParcel(in);
        ready = readBooleanFromParcel(in);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setOvernight(boolean overnight) {
        this.overnight = overnight;
    }

    public boolean isOvernight() {
        return overnight;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors or other special objects are flattened into the
        // parcel.
        return 0;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setOcaMode(boolean ocaMode) {
        this.ocaMode = ocaMode;
    }

    public boolean isOcaMode() {
        return ocaMode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields go first, matching the super(in) call that reads them first; each flag is
        // then written as an int through booleanToInt.
        super.writeToParcel(out, flags);
        out.writeInt(booleanToInt(enabled));
        out.writeInt(booleanToInt(preset));
        out.writeInt(booleanToInt(advanced));
        out.writeInt(booleanToInt(locked));
        out.writeInt(booleanToInt(hidden));
        out.writeInt(booleanToInt(ocaMode));
        out.writeInt(booleanToInt(overnight));
        out.writeInt(booleanToInt(unused));
        // an empty string stands for a missing note
        out.writeString(CoreUtils.isNotEmpty(note) ? note : "");
        out.writeInt(booleanToInt(pending));
        out.writeInt(booleanToInt(visible));
        out.writeInt(booleanToInt(validated));
        out.writeInt(booleanToInt(ready));
    }

    public static final Parcelable.Creator<OrderEditState> CREATOR = new Parcelable.Creator<OrderEditState>() {

        public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        // Allocates an empty array of the requested size, as Parcelable.Creator requires.
        public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };
}
