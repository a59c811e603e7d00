/*
 * A filter key that carries a conid string and turns it into a ContractDescriptor.
 */
package app.investment

import app.contract2.ContractDescriptor
import orders.list.CaseInsensitiveKey

class ConidFilter(conidEx: String) : CaseInsensitiveKey(null) {
    val conid: String = conidEx

    fun toDescriptor() : ContractDescriptor {
        return ContractDescriptor(conid)
    }
}
