/*
 * Writes a string tag by appending its tag number and value to the buffer.
 */
package fix.tag

internal class TagValueField(tagDescription: FieldTags.ActionKey<*>, value: String?) : StringTag(tagDescription, value) {
    override fun appendTo(buffer: StringBuffer, value: String?) {
        appendTagValue(buffer, tagNumber, value)
    }
}
