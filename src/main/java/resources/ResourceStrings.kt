/*
 * Looks up the resourceString text afresh on every property read.
 */
package resources

import app.compat.AndroidResources
import res.StringIds2

object ResourceStrings {
    val resourceString: String
        get() {
            return AndroidResources.getString(StringIds2.resourceString)
        }
}
