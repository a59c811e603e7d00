/*
 * Holds one timeline row of a compliance annotation: a start text, an optional end text and an id
 * that the response parser assigns from the row's list position. The row travels between Android
 * components as a Parcelable, so writeToParcel and TimelineRowCreator must write and read id,
 * start and end in that same order.
 */
package sab.gt.shared.structuredproperty

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ComplianceAnnotationTimelineRow(
        var id: Int,
        @SerializedName(value = "start")
        val start: String,
        @SerializedName(value = "end")
        val end: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComplianceAnnotationTimelineRow) return false
        if (id != other.id) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    /**
     * Combines the fields with the usual 31 multiplier, and a null end counts as 0. For id 2,
     * start "a" (hash 97) and no end, the result goes 2, then 159, then 4929.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + (end?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "ComplianceAnnotationTimelineRow(id=$id, start=$start, end=$end)"

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(start)
        out.writeString(end)
    }

    class TimelineRowCreator : Parcelable.Creator<ComplianceAnnotationTimelineRow> {
        override fun createFromParcel(parcel: Parcel) =
                ComplianceAnnotationTimelineRow(
                        id = parcel.readInt(),
                        start = parcel.readString(),
                        end = parcel.readString()
                )

        override fun newArray(size: Int) = arrayOfNulls<ComplianceAnnotationTimelineRow>(size)
    }

    companion object {
        @JvmField
        val CREATOR = TimelineRowCreator()
    }
}
