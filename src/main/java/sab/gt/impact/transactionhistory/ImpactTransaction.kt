/*
 * Holds one transaction record for display and passes it between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR.createFromParcel reads
 * them back in that same order, so the two form one wire format. formattedDateTime turns the
 * timestamp into a display string through a string resource.
 */
package sab.gt.impact.transactionhistory

import android.os.Parcel
import android.os.Parcelable
import app.compat.AndroidResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sab.gt.app.R

class ImpactTransaction(val id: Long, val conidEx: String, val secType: String,
                        val symbol: String, val exchange: String?, val market: String?,
                        val currency: String?, val orderAccount: String,
                        val impactPrimaryDescription: String, val timestamp: Long, val status: String,
                        val active: Boolean) : Parcelable {
    companion object {
        /**
         * These formatters are shared by every instance. Both use English so month names do not
         * follow the device locale, and they format in the default time zone because none is set.
         */
        private val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)

        fun create(id: Long, conidEx: String, secType: String,
                   symbol: String, exchange: String?, market: String?,
                   currency: String?, orderAccount: String,
                   impactPrimaryDescription: String, timestamp: Long, status: String,
                   active: Boolean): ImpactTransaction {
            return ImpactTransaction(id = id,
                    conidEx = conidEx,
                    secType = secType,
                    symbol = symbol,
                    exchange = exchange,
                    market = market,
                    currency = currency,
                    orderAccount = orderAccount,
                    impactPrimaryDescription = impactPrimaryDescription,
                    timestamp = timestamp,
                    status = status,
                    active = active)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ImpactTransaction> = object : Parcelable.Creator<ImpactTransaction> {
            override fun createFromParcel(source: Parcel): ImpactTransaction {
                // Reads must match writeToParcel slot for slot. The non-null fields are unwrapped
                // with !!, so a null in any of those slots throws NullPointerException.
                return ImpactTransaction(id = source.readLong(),
                        conidEx = source.readString()!!,
                        secType = source.readString()!!,
                        symbol = source.readString()!!,
                        exchange = source.readString(),
                        market = source.readString(),
                        currency = source.readString(),
                        orderAccount = source.readString()!!,
                        impactPrimaryDescription = source.readString()!!,
                        timestamp = source.readLong(),
                        status = source.readString()!!,
                        active = source.readByte().toInt() == 1)
            }

            override fun newArray(size: Int): Array<ImpactTransaction?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Date(long) treats timestamp as milliseconds since the epoch. The date text and the time text
     * fill IMPACT_DATE_AT_TIME in that argument order.
     */
    fun formattedDateTime(): String {
        val date = Date(timestamp)
        return AndroidResources.getFormattedString(R.string.IMPACT_DATE_AT_TIME,
                dateFormat.format(date),
                timeFormat.format(date))
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adding or reordering a field needs the same change in createFromParcel, or every later field
     * is read from the wrong slot.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(conidEx)
        dest.writeString(secType)
        dest.writeString(symbol)
        dest.writeString(exchange)
        dest.writeString(market)
        dest.writeString(currency)
        dest.writeString(orderAccount)
        dest.writeString(impactPrimaryDescription)
        dest.writeLong(timestamp)
        dest.writeString(status)
        // The Boolean is stored as a byte, 1 or 0, to match readByte on the reading side.
        dest.writeByte((if (active) 1 else 0).toByte())
    }
}
