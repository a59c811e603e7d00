/*
 * Parcelable carrier for an id with an hour and a minute, passed into the time picker dialog and
 * back out of it. Fields are written and read in the same order: id, hour, minute.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

data class TimePickerDialogFragmentParams(
    val id: String,
    val hourOfDay: Int,
    val minute: Int,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString( id )
        out.writeInt( hourOfDay )
        out.writeInt( minute )
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimePickerDialogFragmentParams> {
            override fun createFromParcel(parcel: Parcel) =
                TimePickerDialogFragmentParams( parcel.readString()!!, parcel.readInt(), parcel.readInt() )
            override fun newArray(size: Int): Array<TimePickerDialogFragmentParams?> = arrayOfNulls(size)
        }
    }
}
