/*
 * Describes a one-cancels-another order and is filled by Gson from the JSON keys "desc", "prcs"
 * and "br_type". The setters are private, so the fields are set only during deserialization.
 * equals and hashCode compare all three fields.
 */
package sab.gt.activity.orders.oca

import com.google.gson.annotations.SerializedName

class OneCancelsAnotherOrderDescription {
	@SerializedName("desc")
	lateinit var description: String
		private set
	@SerializedName("prcs")
	var process: String? = null
		private set
	@SerializedName("br_type")
	var bracketType: String? = null
		private set

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is OneCancelsAnotherOrderDescription) return false

		if (description != other.description) return false
		if (process != other.process) return false
		if (bracketType != other.bracketType) return false

		return true
	}

	override fun hashCode(): Int {
		var result = description.hashCode()
		// A null field adds 0 to the hash, which keeps hashCode consistent with equals for null
		// values.
		result = 31 * result + (process?.hashCode() ?: 0)
		result = 31 * result + (bracketType?.hashCode() ?: 0)
		return result
	}
	override fun toString(): String {
		return "OneCancelsAnotherOrderDescription(desc=$description, prcs=$process, bracketType=$bracketType)"
	}
}
