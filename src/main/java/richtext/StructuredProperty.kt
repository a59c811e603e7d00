package richtext

import fix.message.ApiMessage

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

    /** The body after the fields is the structured property string as it is. */
    override fun writeBody(buffer: StringBuffer) {
        buffer.append(m_structuredProperty)
    }
}
