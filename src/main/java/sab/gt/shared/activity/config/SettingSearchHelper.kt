/*
 * Finds settings by keyword: search lowercases each query word and keyword and tests containment
 * with indexOf, which scans using the shift table built by buildFailureTable.
 */
package sab.gt.shared.activity.config

import java.util.Locale

class SettingSearchHelper(m_searchableSettings: List<SettingSearchHelper.ISearchableSetting>) {
    /**
     * @return index of first occurrence of pattern string in text, or -1, using
     * Knuth-Morris-Pratt string search algorithm.
     */
    fun indexOf(pattern: String, text: String): Int {
        val n: Int = pattern.length
        val m: Int = text.length

        val failure: IntArray = this.buildFailureTable(pattern)

        var i: Int = 0
        var j: Int = 0
        // i is the pattern's alignment in text, j the count of characters matched there.
        while (i + n <= m) {
            while (text[i + j] == pattern[j]) {
                if (++j >= n) {
                    return i
                }
            }

            // After j matches, shift the alignment by failure[j - 1] and keep the overlap already
            // matched; e.g. pattern "ab" in "aab" fails at j = 1, moves i to 1 with j = 0, then
            // returns 1.
            if (j > 0) {
                i += failure[j - 1]
                j = java.lang.Math.max(j - failure[j - 1], 0)
            } else {
                ++i
                j = 0
            }
        }
        return -1
    }

    /**
     * Builds the shift table used by [indexOf].
     */
    fun buildFailureTable(pattern: String): IntArray {
        val pattern_size: Int = pattern.length
        val table: IntArray = IntArray(pattern_size)

        // Entry k is how far to shift the alignment after k + 1 characters matched; for "aab" the
        // table is [1, 1, 3]. The pattern must be non-empty, since entry 0 is set unconditionally.
        table[0] = 1

        var pr: Int = 1 // Pattern pointer.
        var ph: Int = 0 // Pattern pointer head.

        while (pr + ph < pattern_size) {
            if (pattern.get(index = pr + ph) == pattern.get(index = ph)) {
                table[pr + ph] = pr
                ph++
            } else {
                if (ph == 0) {
                    table[pr] = pr + 1 // No repeating character | Shift
                }
                if (ph > 0) {
                    pr += table[ph - 1]
                    ph = java.lang.Math.max(ph - table[ph - 1], 0)
                } else {
                    pr++
                }
            }
        }
        return table
    }

    val searchableSettings: List<ISearchableSetting> = m_searchableSettings


    /**
     * Returns the settings having a keyword that contains any of the space-separated
     * words of [pattern], ignoring case.
     */
    fun search(pattern: String): List<ISearchableSetting> {
        val matchedEntries = ArrayList<ISearchableSetting>()
        val patternWords = pattern.split(" ")
        for (setting in this.searchableSettings) {
            keywordsloop@ for (keyword in setting.keywords()) {
                for (patternWord in patternWords) {
                    // Skips empty words from repeated, leading or trailing spaces, which
                    // buildFailureTable cannot handle; a blank pattern thus matches nothing.
                    if (patternWord.length > 0) {
                        val patternWordLCase = patternWord.lowercase(Locale.ROOT)
                        val keywordLCase = keyword.lowercase(Locale.ROOT)
                        if (this.indexOf(patternWordLCase, keywordLCase) > -1) {
                            matchedEntries.add(setting)
                            // One matching keyword is enough, so each setting is added at most
                            // once, in list order.
                            break@keywordsloop
                        }
                    }
                }
            }
        }
        return matchedEntries
    }

    interface ISearchableSetting {
        fun keywords(): List<String>
        fun getScreen(): SettingScreen?

        fun description(): String?
        fun title(): String?
    }
}
