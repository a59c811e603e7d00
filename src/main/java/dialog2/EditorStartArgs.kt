/*
 * A Parcelable wrapper that carries the starting editor type as a single int, its enum ordinal.
 */
package dialog2

import android.os.Parcel
import android.os.Parcelable
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType

class EditorStartArgs(
    val startingEditorType: Oe2EditorType,
): Parcelable {

    /**
     * This reads the ordinal back by indexing Oe2EditorType.values(). Reordering the enum changes
     * what a written parcel decodes to, and an out-of-range int throws.
     */
    constructor(parcel: Parcel) : this(
        Oe2EditorType.values()[parcel.readInt()]
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) { dest.writeInt(startingEditorType.ordinal) }

    companion object CREATOR : Parcelable.Creator<EditorStartArgs> {

        override fun createFromParcel(source: Parcel): EditorStartArgs = EditorStartArgs(
            source
        )

        override fun newArray(size: Int): Array<EditorStartArgs?> = arrayOfNulls(size)

    }

}
