/*
 * Feeds the reply to a structured property request into a StructuredPropertyProcessor. A parsed
 * StructuredPropertyResponse goes to onResponse, and any exception is turned into onFailure with a
 * fixed message.
 */
package sab.gt.shared.structuredproperty

import fix.message.ActionContext
import app.command.ApiRequest
import processor.StructuredPropertyProcessor

class StructuredPropertyCallback(@JvmField val m_processor: StructuredPropertyProcessor) : ApiRequest() {

    override fun failWithMessage(reason: String?) {
        m_processor.onFailure(reason)
    }

    override fun dispatch(message: ActionContext?) {
        try {
            // A null message reaches neither onResponse nor onFailure. The try also covers
            // onResponse, so an exception thrown by the processor is reported as a parse failure
            // too.
            message?.let {
                val response = StructuredPropertyResponse.ResponseParser.parse(message)
                m_processor.onResponse(response)
            }
        } catch (e: Exception) {
            failWithMessage("Could not parse compliance annotation JSON data")
        }
    }
}
