/*
 * Input filter that accepts an edit only when the subclass's isAllowed approves the text the edit
 * would produce.
 */
package utils

import android.text.InputFilter
import android.text.Spanned

@Suppress( "unused" )
abstract class ValidatingInputFilter : InputFilter {

    abstract fun isAllowed( s: String ): Boolean

    fun subSequenceOrEmpty( s: String, dest: Spanned, start: Int, end: Int ): CharSequence =
        if ( dest.length >= s.length ) dest.subSequence( start, end ) else ""

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val destString = StringBuilder( dest )
            .replace( dstart, dend, source.subSequence( start, end ).toString() )
            .toString()
        // A rejected edit returns the replaced range of the old text when the text would not grow,
        // which restores deleted characters. Otherwise it returns an empty string, which drops the
        // insertion. Returning null keeps the edit.
        return if ( isAllowed( destString )) null else subSequenceOrEmpty( destString, dest, dstart, dend )
    }
}
