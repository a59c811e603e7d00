/*
 * Wraps one AlertInfo.Condition so it can travel in an Android Parcel. The Parcel constructor
 * reads seven fields back in exactly the order writeToParcel writes them, and CREATOR is what
 * Android uses to rebuild instances and arrays from a parcel.
 */
package app.alerts;

import alerts.AlertInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class ConditionHolder
implements Parcelable {

	/**
	 * Required by the Parcelable contract; Android looks up this static field to unparcel the
	 * class.
	 */
	public static final Parcelable.Creator<ConditionHolder> CREATOR = new Parcelable.Creator<ConditionHolder>() {
		@Override
		public ConditionHolder createFromParcel(Parcel parcel) {
			return new ConditionHolder(parcel);
		}

		@Override
		public ConditionHolder[] newArray(int size) {
			return new ConditionHolder[size];
		}
	};
	public final AlertInfo.Condition condition;

	/**
	 * The read order and types (int, four strings, int, two strings) must match writeToParcel
	 * field for field, or every later field is read from the wrong slot.
	 */
	public ConditionHolder(Parcel parcel) {
		condition = new AlertInfo.Condition();
		condition.setType(parcel.readInt());
		condition.setConidEx(parcel.readString());
		condition.setContractDescription(parcel.readString());
		condition.setOperator(parcel.readString());
		condition.setTriggerMethod(parcel.readInt());
		condition.setValue(parcel.readString());
		condition.setLogicBind(parcel.readString());
	}

	public ConditionHolder(AlertInfo.Condition condition_) {
		// Keeps the given reference; the holder and the caller share the same Condition object.
		condition = condition_;
	}

	public AlertInfo.Condition getCondition() {
		return condition;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Written when no trigger method is set
		int noTriggerMethod = -1;
		parcel.writeInt(condition.getType());
		parcel.writeString(condition.getConidEx());
		parcel.writeString(condition.getContractDescription());
		parcel.writeString(condition.getOperator());
		// A null trigger method is written as -1, so after a round trip the reader passes -1 to
		// setTriggerMethod instead of leaving it unset.
		parcel.writeInt(condition.getTriggerMethod() != null ? condition.getTriggerMethod().intValue() : noTriggerMethod);
		parcel.writeString(condition.getValue());
		parcel.writeString(condition.getLogicBind());
	}
}
