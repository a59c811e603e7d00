/*
 * Parcelable carrier for a date picker request: an id, a year, a month and a day, plus an optional
 * minimum date in epoch milliseconds. writeToParcel and CREATOR must write and read the fields in
 * the same order.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

data class DatePickerDialogFragmentParams(
    val id: String,
    val year: Int,
    val monthValue: Int,
    val dayOfMonth: Int,
    val minDateMillisInDefaultTimeZone: Long? = null
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString( id )
        out.writeInt( year )
        out.writeInt( monthValue )
        out.writeInt( dayOfMonth )
        // The nullable minimum date is stored as a 0/1 presence flag, followed by the long only
        // when it is present. createFromParcel reads the flag first.
        if ( minDateMillisInDefaultTimeZone == null ) {
            out.writeInt( 0 )
        } else {
            out.writeInt( 1 )
            out.writeLong( minDateMillisInDefaultTimeZone )
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DatePickerDialogFragmentParams> {
            override fun createFromParcel(parcel: Parcel) =
                DatePickerDialogFragmentParams(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    if ( parcel.readInt() == 0 ) null else parcel.readLong()
                )

            override fun newArray(size: Int): Array<DatePickerDialogFragmentParams?> = arrayOfNulls(size)
        }
    }
}
