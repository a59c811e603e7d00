package sab.gt.impact.account.details

import account.AccountAnnotateData

/**
 * One row of the account details list; type.value is the view type the adapter inflates for it.
 */
sealed class AccountDetailsItem(val type: Type) {

    enum class Type(val value: Int) {
        HEADER(0),
        SECTION_HEADER(1),
        DATA_ROW(2),
        SHOW_MORE(3)
    }

    /** The account header (icon, account name, chooser). */
    class HeaderItem : AccountDetailsItem(Type.HEADER)

    class SectionHeaderItem(val title: String?) : AccountDetailsItem(Type.SECTION_HEADER)

    /**
     * A name/value row. styles holds the row's style tags (e.g. AMOUNT, GREEN_RED_FG); isLast marks
     * the last shown row of its section.
     */
    class DataRowItem(
        val name: String?,
        val value3: String?,
        val styles: List<String>?,
        val baseCurrency: String?,
        val complianceAnnotate: AccountAnnotateData?,
        var isLast: Boolean = false
    ) : AccountDetailsItem(Type.DATA_ROW)

    /** Shows or hides the rows of section sectionIndex that are beyond its visible count. */
    class ShowMoreItem(val sectionIndex: Int, var isExpanded: Boolean = false) : AccountDetailsItem(Type.SHOW_MORE)
}
