/*
 * Models the structured property reply: titles and descriptions, plus an optional table and an
 * optional timeline of compliance annotation rows. ResponseParser.parse decodes the message
 * payload to JSON, maps it with Gson through the SerializedName keys and numbers the timeline
 * rows. StructuredPropertyCallback calls parse and hands the result to its processor. The object
 * is Parcelable so it can pass between Android components, which needs writeToParcel and
 * ResponseCreator to agree field by field on order and encoding.
 */
package sab.gt.shared.structuredproperty

import fix.message.ActionContext
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import fix.tag.FieldTags

class StructuredPropertyResponse(
        @SerializedName(value = "title") val title: String? = null,
        @SerializedName(value = "table_title") val tableTitle: String? = null,
        @SerializedName(value = "table") val table: ArrayList<ComplianceAnnotationTableRow>? = null,
        @SerializedName(value = "bottom_desc_title") val bottomDescTitle: String? = null,
        @SerializedName(value = "bottom_desc") val bottomDesc: String? = null,
        @SerializedName(value = "faq_tag") val faqTag: String? = null,
        @SerializedName(value = "top_desc") val topDesc: String? = null,
        @SerializedName(value = "timeline_title") val timelineTitle: String? = null,
        @SerializedName(value = "timeline") val timeline: ArrayList<ComplianceAnnotationTimelineRow>? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The lists compare with ArrayList equality, element by element in order, which relies on the
     * row classes' own equals. Two responses holding the same rows in a different order are not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StructuredPropertyResponse) return false
        if (title != other.title) return false
        if (tableTitle != other.tableTitle) return false
        if (table != other.table) return false
        if (bottomDescTitle != other.bottomDescTitle) return false
        if (bottomDesc != other.bottomDesc) return false
        if (faqTag != other.faqTag) return false
        if (topDesc != other.topDesc) return false
        if (timelineTitle != other.timelineTitle) return false
        if (timeline != other.timeline) return false
        return true
    }

    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (tableTitle?.hashCode() ?: 0)
        result = 31 * result + (table?.hashCode() ?: 0)
        result = 31 * result + (bottomDescTitle?.hashCode() ?: 0)
        result = 31 * result + (bottomDesc?.hashCode() ?: 0)
        result = 31 * result + (faqTag?.hashCode() ?: 0)
        result = 31 * result + (topDesc?.hashCode() ?: 0)
        result = 31 * result + (timelineTitle?.hashCode() ?: 0)
        result = 31 * result + (timeline?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
            "StructuredPropertyResponse(title=$title, tableTitle=$tableTitle, table=$table, " +
                    "bottomDescTitle=$bottomDescTitle, bottomDesc=$bottomDesc, faqTag=$faqTag, " +
                    "topDesc=$topDesc, timelineTitle=$timelineTitle, timeline=$timeline)"

    /**
     * Each list is written as a flag (0 for null, 1 for present), then its size, then each row. An
     * empty list writes 1 and then 0, so it comes back empty rather than null. Strings go through
     * writeString, which keeps null values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(tableTitle)
        if (table == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(table.size)
            table.forEach { it.writeToParcel(out, flags) }
        }
        out.writeString(bottomDescTitle)
        out.writeString(bottomDesc)
        out.writeString(faqTag)
        out.writeString(topDesc)
        out.writeString(timelineTitle)
        if (timeline == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(timeline.size)
            timeline.forEach { it.writeToParcel(out, flags) }
        }
    }

    class ResponseCreator : Parcelable.Creator<StructuredPropertyResponse> {
        /**
         * Reads fields in exactly the order writeToParcel wrote them, so changing one side without
         * the other shifts every later read. For a table of two rows, the parcel holds 1, then 2,
         * then both rows, and the loop reads that many rows back.
         */
        override fun createFromParcel(parcel: Parcel): StructuredPropertyResponse {
            return StructuredPropertyResponse(
                    title = parcel.readString(),
                    tableTitle = parcel.readString(),
                    table = if (parcel.readInt() == 0) null else {
                        val size = parcel.readInt()
                        val table = ArrayList<ComplianceAnnotationTableRow>(size)
                        for (i in 0 until size) {
                            // Each row is rebuilt by its own class's CREATOR, so it consumes
                            // exactly the values that row's writeToParcel wrote and leaves the
                            // parcel positioned at the next field.
                            table.add(ComplianceAnnotationTableRow.CREATOR.createFromParcel(parcel))
                        }
                        table
                    },
                    bottomDescTitle = parcel.readString(),
                    bottomDesc = parcel.readString(),
                    faqTag = parcel.readString(),
                    topDesc = parcel.readString(),
                    timelineTitle = parcel.readString(),
                    timeline = if (parcel.readInt() == 0) null else {
                        val size = parcel.readInt()
                        val timeline = ArrayList<ComplianceAnnotationTimelineRow>(size)
                        for (i in 0 until size) {
                            timeline.add(ComplianceAnnotationTimelineRow.CREATOR.createFromParcel(parcel))
                        }
                        timeline
                    }
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<StructuredPropertyResponse>(size)
    }

    companion object ResponseParser {
        @JvmField
        val CREATOR = ResponseCreator()

        fun parse(message: ActionContext): StructuredPropertyResponse {
            // Any exception from decoding the payload or from Gson propagates to the caller.
            // StructuredPropertyCallback catches it and reports a failure.
            val json = FieldTags.structuredPropertyCodec.decode(message.payload())
            val response = GsonBuilder().create()
                    .fromJson(json, StructuredPropertyResponse::class.java)
            // Timeline rows are numbered by their position in the list
            response.timeline?.forEachIndexed { index: Int, item -> item.id = index }
            // The ids set above overwrite any id that Gson filled in, so rows [a, b, c] always
            // carry ids 0, 1 and 2 after parsing. A null timeline skips the numbering.
            return response
        }
    }
}
