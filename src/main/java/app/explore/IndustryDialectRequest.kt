/*
 * Builds an ApiMessage for an explore dialect, adding an industry field only when the industry is
 * not empty.
 */
package app.explore

import fix.tag.FieldTags
import sab.gt.impact.explore.ExploreTopDialects
import text.CoreUtils
import fix.message.ApiMessage

class IndustryDialectRequest(industry: String?, subType: ExploreTopDialects) : ApiMessage(
    subType.codeName()
) {

    init {
        if (CoreUtils.isNotEmpty(industry)) {
            addField(FieldTags.INDUSTRY.withValue(industry))
        }
    }
}
