/*
 * Holds one impact list as a value: its id, display texts, image URL and the companies it
 * contains. Equality and hashing cover all six fields.
 */
package app.impact4

class ImpactListData(
        private val impactId: String,
        val name: String,
        val description: String,
        val source: String,
        val imageUrl: String,
        val instruments: List<ImpactCompany>
) {
    /**
     * One company entry from the list response: contract id, display name and ticker.
     */
    class ImpactCompany(
            val conid: Int,
            val companyName: String,
            val symbol: String
    )

    /**
     * impactId is private but still compared, so two lists that differ only in id are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ImpactListData) return false

        if (impactId != other.impactId) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (source != other.source) return false
        if (imageUrl != other.imageUrl) return false
        if (instruments != other.instruments) return false

        return true
    }

    /**
     * Combines the same six fields as equals, in the same order, with the multiply-by-31 scheme,
     * so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = impactId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + instruments.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImpactListDataModel(" +
                "id=$impactId, " +
                "name=$name, " +
                "description=$description, " +
                "source=$source, " +
                "image=$imageUrl, " +
                "instruments=$instruments" +
                ")"
    }
}
