/*
 * Carries the parts of an order's action label across a Parcel: security type, symbol, exchange,
 * side, display name and a suffix flag. buildLabel turns them into a label. CREATOR reads strings
 * back in the same order that writeToParcel writes them, and fromOrderData takes the name and
 * suffix flag from order data. buildLabel picks a localized template by security type and side and
 * formats it with a placeholder token. It splits the result on that token and puts the symbol text
 * between the two halves, so spans in that text survive.
 */
package orders.parcel

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import app.compat.AndroidResources
import app.contract2.SecType
import control.Record
import control.SecurityEventType
import orders.OrderRulesResponse
import res.StringIds2
import app.shared.activity.orders.OrderDataParcelable
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy

class OrderLabelParcel(
    val m_secType: SecType,
    val symbol: String?,
    val exchange: String?,
    val m_side: SecurityEventType,
    val displayName: String?,
    val forceSuffix: Boolean?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderLabelParcel?> = object : Parcelable.Creator<OrderLabelParcel?> {
            // The reads must follow the write order in writeToParcel. A null suffix flag is
            // written as the string "null", and toBoolean() reads that back as false, so a null
            // flag returns as false.
            override fun createFromParcel(parcel: Parcel): OrderLabelParcel {
                return OrderLabelParcel(
                    SecType.fromCode(parcel.readString()),
                    parcel.readString(),
                    parcel.readString(),
                    SecurityEventType.fromLabel(parcel.readString()),
                    parcel.readString(),
                    parcel.readString()?.toBoolean() ?: false
                )
            }

            override fun newArray(size: Int): Array<OrderLabelParcel?> {
                return arrayOfNulls<OrderLabelParcel?>(size)
            }
        }

        @JvmStatic
        fun fromOrderData(
            secType: SecType,
            symbol: String?,
            exchange: String?,
            side: SecurityEventType,
            orderData: OrderDataParcelable
        ): OrderLabelParcel {
            return OrderLabelParcel(
                secType,
                symbol,
                exchange,
                side,
                orderData.displayName(),
                orderData.forceSuffix()?.toBoolean()
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(m_secType.code)
        dest.writeString(symbol)
        dest.writeString(exchange)
        dest.writeString(m_side.code.toString())
        dest.writeString(displayName)
        dest.writeString(forceSuffix.toString())
    }

    /**
     * Generate the action label based on the type of order.
     */
    fun buildLabel(
        preflighResponse: OrderRulesResponse?,
        record: Record?,
        context: Context?
    ): CharSequence {
        // Starts as the bare symbol; for an eligible record with a context it becomes the symbol,
        // then "@", then the total label, kept as a CharSequence so any spans are preserved.
        var text: CharSequence? = symbol
        if (context != null && record != null && OrderPolicy.isRecordEligible(record)) {
            text = TextUtils.concat( "$symbol@", BaseUIUtil.getTotalLabel(context, record))
        }
        if (SecType.isCrypto(m_secType)) {
            // With the suffix flag set, crypto returns a plain string of side, name and exchange,
            // and the symbol text is dropped.
            if (forceSuffix == true) {
                return m_side.label + " " + displayName + " " + exchange
            }
            // Without the flag, the symbol text is joined straight after the name, with no space
            // before it.
            return TextUtils.concat(m_side.label + " " + displayName, text)
        } else if (SecType.isFund(m_secType)) {
            if (m_side.isBuy) {
                // If the preflight response has price text, it is used as a format pattern around
                // the display name; otherwise the name is used as it is.
                var pricePlaceholderText = preflighResponse?.priceDisplayText
                var symbolText: String? = when (pricePlaceholderText) {
                    null -> displayName.toString()
                    else -> String.format(
                        pricePlaceholderText,
                        displayName
                    )
                }

                val idKey = StringIds2.ORDER_ACTION_QUALIFIED
                // The token goes in as the last template argument so that the formatted string can
                // be split on it; parts[1] exists only if the token appears in the result.
                val key = "symbolexchange"
                val replaceText = AndroidResources.getFormattedString(
                    idKey,
                    m_side.label,
                    symbolText,
                    key
                )!!
                val parts: List<String> = replaceText.split(key)

                return TextUtils.concat(parts.get(0), text, parts.get(1))
            } else {
                val idKey = StringIds2.ORDER_ACTION_PLAIN
                val key = "symbolexchange"
                val replaceText = AndroidResources.getFormattedString(
                    idKey,
                    m_side.label,
                    displayName,
                    key
                )!!
                val parts: List<String> = replaceText.split(key)

                return TextUtils.concat(parts.get(0), text, parts.get(1))
            }
        } else {
            var idKey = StringIds2.ORDER_ACTION_PLAIN
            var symbolText = displayName

            // The suffix flag is checked before the options and bag check: it selects the
            // qualified template and adds the exchange after the name, while options and bag types
            // use the qualified template with the name alone.
            if (forceSuffix == true) {
                idKey = StringIds2.ORDER_ACTION_QUALIFIED
                symbolText = "$displayName $exchange"
            } else if (SecType.isOptions(m_secType) || SecType.isBagType(m_secType)) {
                idKey = StringIds2.ORDER_ACTION_QUALIFIED
            }

            val key = "symbolexchange"
            val replaceText = AndroidResources.getFormattedString(
                idKey,
                m_side.label,
                symbolText,
                key
            )!!
            val parts: List<String> = replaceText.split(key)
            return TextUtils.concat(parts.get(0), text, parts.get(1))
        }
    }
}
