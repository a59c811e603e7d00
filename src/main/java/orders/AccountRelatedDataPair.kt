package orders

import com.google.gson.annotations.SerializedName

/**
 * One entry of the account-related data keys of AccountRelatedInfo (Gson names); either may be absent.
 */
data class AccountRelatedDataPair(
        @SerializedName("key")
        val key: String?,

        @SerializedName("value")
        val value: String?
)
