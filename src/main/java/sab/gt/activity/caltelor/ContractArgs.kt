/*
 * Reads a contract's conid, first exchange and symbol from a Bundle into one value, using empty
 * strings when the conid or exchange is absent so that only the symbol can be null.
 */
package sab.gt.activity.caltelor

import android.os.Bundle

import app.contract2.ContractDescriptor

import caltelor.CalteLorUtils

import text.CoreUtils

class ContractArgs(
    val conid: String,
    val exchange: String,
    val symbol: String?,
) {
    companion object {
        fun fromBundle(arguments: Bundle): ContractArgs {
            val conid = readConid(arguments)
            val exchange = readExchange(arguments)
            val symbol = arguments.getString("sab.gt.activity.symbol")
            return ContractArgs(conid, exchange, symbol)
        }

        fun readConid(bundle: Bundle): String {
            val conidFromBundle = bundle.getString("sab.gt.activity.conidExchange")
            return if (CoreUtils.isNotBlank(conidFromBundle)) {
                // The stored string is parsed as a descriptor and only its conid is kept, as a
                // string.
                ContractDescriptor.NONE.let { ContractDescriptor(conidFromBundle!!).getConId().toString() }
            } else {
                ""
            }
        }

        fun readExchange(bundle: Bundle): String {
            val names = CalteLorUtils.getExchangeList(bundle)
            return if (names.isNotEmpty()) {
                // Only the first exchange is used; an entry that is not a String throws
                // ClassCastException.
                names[0] as String
            } else {
                ""
            }
        }
    }
}
