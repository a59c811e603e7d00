package sab.gt.impact.account.details

import account.AccountAnnotateData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account details as sent by the server:
 * {"currency":"USD","sections":[{"title":..,"visible":n,"rows":[{"name":..,"value":..,"styles":["AMOUNT",..],"annotation":{..}}]}]}.
 * A section shows its first `visible` rows (all when absent); the rest sit behind "show more".
 */
class AccountDetailsModel(val baseCurrency: String?, val sections: List<Section>) {

    class Section(val title: String?, val visibleCount: Int, val rows: List<Row>) {
        val hasHiddenRows: Boolean
            get() = rows.size > visibleCount
    }

    class Row(val name: String?, val value: String?, val styles: List<String>?, val annotate: AccountAnnotateData?)

    companion object {
        @JvmStatic
        fun parseJson(json: JSONObject): AccountDetailsModel {
            val sections = ArrayList<Section>()
            val sectionsJson = json.optJSONArray("sections") ?: JSONArray()
            for (i in 0 until sectionsJson.length()) {
                val sectionJson = sectionsJson.optJSONObject(i) ?: continue
                val rows = ArrayList<Row>()
                val rowsJson = sectionJson.optJSONArray("rows") ?: JSONArray()
                for (j in 0 until rowsJson.length()) {
                    val rowJson = rowsJson.optJSONObject(j) ?: continue
                    val stylesJson = rowJson.optJSONArray("styles")
                    val styles = stylesJson?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                    val annotate = rowJson.optJSONObject("annotation")?.let {
                        AccountAnnotateData.parseFromJson(it.toString(), null)
                    }
                    rows.add(Row(rowJson.optString("name", null), rowJson.optString("value", null), styles, annotate))
                }
                val visible = sectionJson.optInt("visible", rows.size)
                sections.add(Section(sectionJson.optString("title", null), visible, rows))
            }
            return AccountDetailsModel(json.optString("currency", null), sections)
        }
    }
}
