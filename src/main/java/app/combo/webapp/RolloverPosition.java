/*
 * Parcelable pair of a contract descriptor and a position size. writeToParcel writes the
 * descriptor string and then the double. CREATOR reads them back in that same order, so the two
 * methods must change together.
 */
package app.combo.webapp;

import android.os.Parcel;
import android.os.Parcelable;

import app.contract2.ContractDescriptor;

public class RolloverPosition implements Parcelable {
  public final ContractDescriptor contract;
  public final double position;

  public RolloverPosition(ContractDescriptor contract, double position) {
    this.contract = contract;
    this.position = position;
  }

  public static final Creator<RolloverPosition> CREATOR = new Creator<RolloverPosition>() {
        @Override
        public RolloverPosition createFromParcel(Parcel source) {
          // The read order must match writeToParcel: the descriptor string first, then the
          // position.
          return new RolloverPosition(new ContractDescriptor(source.readString()),
              source.readDouble());
        }

        @Override
        public RolloverPosition[] newArray(int size) {
          return new RolloverPosition[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(contract.getDescriptor());
    dest.writeDouble(position);
  }
}
