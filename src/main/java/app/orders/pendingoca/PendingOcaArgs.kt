/*
 * Carries a group id, main order id and optional account between Android components as a
 * Parcelable, with value equality over all three fields. The fields are written and read back in
 * the same order through the CREATOR field that the Android runtime looks up.
 */
package app.orders.pendingoca

import android.os.Parcel
import android.os.Parcelable

class PendingOcaArgs(
    val ocaGroupId: String,
    val mainOrderId: Long,
    val orderAccount: String?
) : Parcelable {
    override fun describeContents() = 0
    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is PendingOcaArgs &&
                ocaGroupId == other.ocaGroupId &&
                mainOrderId == other.mainOrderId &&
                orderAccount == other.orderAccount
    }
    /**
     * Combines the three fields with factor 31 so that equal instances hash equally; a null
     * account contributes 0.
     */
    override fun hashCode(): Int {
        var result = ocaGroupId.hashCode()
        result = 31 * result + mainOrderId.hashCode()
        result = 31 * result + (orderAccount?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        return "PendingOcaOrderListFragmentParams(ocaGroupId=$ocaGroupId, mainOrderId=$mainOrderId, orderAccount=$orderAccount)"
    }
    /**
     * The write order must match the read order in createFromParcel, because the parcel has no
     * field names and swapped strings would be read into the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(ocaGroupId)
            writeLong(mainOrderId)
            writeString(orderAccount)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingOcaArgs> = ParamsCreator()
    }
    class ParamsCreator : Parcelable.Creator<PendingOcaArgs> {
        override fun createFromParcel(parcel: Parcel): PendingOcaArgs {
            with(parcel) {
                // readString()!! throws if the group id came back null, while the account may be
                // null.
                return PendingOcaArgs(
                    ocaGroupId = readString()!!,
                    mainOrderId = readLong(),
                    orderAccount = readString()
                )
            }
        }
        override fun newArray(size: Int) = arrayOfNulls<PendingOcaArgs>(size)
    }
}
