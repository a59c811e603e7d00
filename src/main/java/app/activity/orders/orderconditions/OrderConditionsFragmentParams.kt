/*
 * Holds the inputs for the order-conditions fragment and carries them through an Android Parcel.
 * writeToParcel writes the ten fields in a fixed order, and the Parcel constructor reads them back
 * in that same order. Booleans travel as ints. The companion named CREATOR gives Android the
 * static creator it looks for when it rebuilds the object. Equality and hashing cover all ten
 * fields.
 */
package app.activity.orders.orderconditions

import android.os.Parcel
import android.os.Parcelable

/**
 * @param availableConditionListJson - string representation of the available condition list.
 * @param isConditionalCancellationAllowed - indicates whether conditional cancellation is allowed.
 * @param timeInForceTokenDisplayName - display name for the order Time-In-Force (TIF).
 * @param useListAnimations - indicates whether the fragment should use list animations or not.
 * @param isModifyMode - indicates whether the fragment is used for modifying existing order or not.
 * @param contractConidEx - conIdEx of the contract(target trade instrument).
 * @param cancelIfSupportedOrderTypeDisplayNames - order type display names that support conditional cancellation.
 */
class OrderConditionsFragmentParams(
    val orderConditionsMessageJson: String?,
    val availableConditionListJson: String,
    val isConditionalCancellationAllowed: Boolean,
    val isOutsideTradingHoursAllowed: Boolean,
    val timeInForceTokenDisplayName: String,
    val useListAnimations: Boolean,
    val isModifyMode: Boolean,
    val selectedAccountOrAllocId: String,
    val contractConidEx: String,
    val cancelIfSupportedOrderTypeDisplayNames: List<String>
) : Parcelable {
    /**
     * Prints every field, including the two JSON strings in full.
     */
    override fun toString(): String {
        return "OrderConditionsFragmentParams(orderConditionsMessageJson=$orderConditionsMessageJson, availableConditionListJson=$availableConditionListJson, isConditionalCancellationAllowed=$isConditionalCancellationAllowed, isOutsideTradingHoursAllowed=$isOutsideTradingHoursAllowed, timeInForceTokenDisplayName=$timeInForceTokenDisplayName, useListAnimations=$useListAnimations, isModifyMode=$isModifyMode, selectedAccountOrAllocId=$selectedAccountOrAllocId, contractConidEx=$contractConidEx, cancelIfSupportedOrderTypeDisplayNames=$cancelIfSupportedOrderTypeDisplayNames)"
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, and any change to one side
     * must be mirrored on the other. Only the first string may be null. The !! on the other
     * strings and on the list throws if the parcel holds null there. Any nonzero int reads as
     * true.
     */
    constructor(inParcel: Parcel) : this(
        inParcel.readString(),
        inParcel.readString()!!,
        inParcel.readInt() != 0,
        inParcel.readInt() != 0,
        inParcel.readString()!!,
        inParcel.readInt() != 0,
        inParcel.readInt() != 0,
        inParcel.readString()!!,
        inParcel.readString()!!,
        inParcel.createStringArrayList()!!
    )

    /**
     * Compares all ten fields. The list is compared by content and order, so two separate lists
     * holding the same names in the same order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderConditionsFragmentParams) return false

        if (orderConditionsMessageJson != other.orderConditionsMessageJson) return false
        if (availableConditionListJson != other.availableConditionListJson) return false
        if (isConditionalCancellationAllowed != other.isConditionalCancellationAllowed) return false
        if (isOutsideTradingHoursAllowed != other.isOutsideTradingHoursAllowed) return false
        if (timeInForceTokenDisplayName != other.timeInForceTokenDisplayName) return false
        if (useListAnimations != other.useListAnimations) return false
        if (isModifyMode != other.isModifyMode) return false
        if (selectedAccountOrAllocId != other.selectedAccountOrAllocId) return false
        if (contractConidEx != other.contractConidEx) return false
        if (cancelIfSupportedOrderTypeDisplayNames != other.cancelIfSupportedOrderTypeDisplayNames) return false

        return true
    }

    /**
     * Combines the fields in declaration order, multiplying the running value by 31 at each step.
     * A null orderConditionsMessageJson contributes 0, and each boolean contributes 1 or 0.
     */
    override fun hashCode(): Int {
        var result = orderConditionsMessageJson?.hashCode() ?: 0
        result = 31 * result + availableConditionListJson.hashCode()
        result = 31 * result + (if (isConditionalCancellationAllowed) 1 else 0)
        result = 31 * result + (if (isOutsideTradingHoursAllowed) 1 else 0)
        result = 31 * result + timeInForceTokenDisplayName.hashCode()
        result = 31 * result + (if (useListAnimations) 1 else 0)
        result = 31 * result + (if (isModifyMode) 1 else 0)
        result = 31 * result + selectedAccountOrAllocId.hashCode()
        result = 31 * result + contractConidEx.hashCode()
        result = 31 * result + cancelIfSupportedOrderTypeDisplayNames.hashCode()
        return result
    }

    /**
     * The creator that the CREATOR companion delegates to. Each call to createFromParcel builds a
     * new instance through the Parcel constructor.
     */
    class ParamsCreator : Parcelable.Creator<OrderConditionsFragmentParams> {
        override fun createFromParcel(inParcel: Parcel): OrderConditionsFragmentParams {
            return OrderConditionsFragmentParams(inParcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<OrderConditionsFragmentParams?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because the parcel carries only strings, ints and a string list, with no file
     * descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The flags argument is not used. The write order here defines the layout that the Parcel
     * constructor depends on.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orderConditionsMessageJson)
        out.writeString(availableConditionListJson)
        out.writeInt(if (isConditionalCancellationAllowed) 1 else 0)
        out.writeInt(if (isOutsideTradingHoursAllowed) 1 else 0)
        out.writeString(timeInForceTokenDisplayName)
        out.writeInt(if (useListAnimations) 1 else 0)
        out.writeInt(if (isModifyMode) 1 else 0)
        out.writeString(selectedAccountOrAllocId)
        out.writeString(contractConidEx)
        // Pairs with createStringArrayList on the read side, so the list comes back as an
        // ArrayList.
        out.writeStringList(cancelIfSupportedOrderTypeDisplayNames)
    }

    /**
     * Naming the companion CREATOR produces the static CREATOR field that the Parcelable contract
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<OrderConditionsFragmentParams> by OrderConditionsFragmentParams.ParamsCreator()
}
