package sab.gt.shared.structuredproperty

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One title/value row of a compliance annotation's table.
 */
class ComplianceAnnotationTableRow(
        @SerializedName(value = "title")
        val title: String?,
        @SerializedName(value = "value")
        val value: String?
) : Parcelable {

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComplianceAnnotationTableRow) return false
        return title == other.title && value == other.value
    }

    override fun hashCode(): Int = 31 * (title?.hashCode() ?: 0) + (value?.hashCode() ?: 0)

    override fun toString() = "ComplianceAnnotationTableRow(title=$title, value=$value)"

    /** Field order must match createFromParcel: title, then value. */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(value)
    }

    class TableRowCreator : Parcelable.Creator<ComplianceAnnotationTableRow> {
        override fun createFromParcel(parcel: Parcel) =
                ComplianceAnnotationTableRow(title = parcel.readString(), value = parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<ComplianceAnnotationTableRow>(size)
    }

    companion object {
        @JvmField
        val CREATOR = TableRowCreator()
    }
}
