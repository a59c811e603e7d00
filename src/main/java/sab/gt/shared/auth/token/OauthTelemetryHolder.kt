/*
 * Carries the provider name, authorization code and id that OauthDhRestAPI serializes with Gson
 * into its telemetry payload under the snake_case keys given by SerializedName. Equality and
 * hashing compare all three nullable fields by value.
 */
package sab.gt.shared.auth.token

import com.google.gson.annotations.SerializedName

internal class OauthTelemetryHolder(
    @SerializedName("provider_name")
    private val providerName: String?,
    @SerializedName("authorization_code")
    private val authorizationCode: String?,
    @SerializedName("authorization_id")
    private val authorizationId: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OauthTelemetryHolder) return false

        if (providerName != other.providerName) return false
        if (authorizationCode != other.authorizationCode) return false
        if (authorizationId != other.authorizationId) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, so three nulls give 0; with only providerName set, the result is
        // its hash times 961.
        var result = providerName?.hashCode() ?: 0
        result = 31 * result + (authorizationCode?.hashCode() ?: 0)
        result = 31 * result + (authorizationId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OauthTelemetryHolder(providerName=$providerName, auth_code=$authorizationCode, registrationId=$authorizationId)"
    }
}
