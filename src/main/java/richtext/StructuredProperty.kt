package richtext

import fix.message.ApiMessage
import encoding.FieldWriter

/**
 * Messages are tagged "sp"; the one payload is the structured property string.
 */
class StructuredProperty(val m_structuredProperty: String) : ApiMessage("sp") {

    companion object Factory {
        /**
         * Returns the message already initialized, so callers never see an uninitialized instance.
         */
        fun create(structuredProperty: String): ApiMessage {
            return StructuredProperty(structuredProperty).let {
                it.initialize()
                it
            }
        }
    }

    override fun appendTo(buffer: StringBuffer) {
        apply {
            FieldWriter.instance.append(buffer, m_structuredProperty)
        }
    }
}
