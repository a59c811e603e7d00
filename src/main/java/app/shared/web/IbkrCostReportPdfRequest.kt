/*
 * Fetches a PDF through an SSO request and saves it to outputFile. The constructor passes the
 * account id, headers and body to SsoRequest. createCallback supplies a private callback that
 * keeps a reference to this request so it can reach outputFile. In that callback, readBody turns
 * the raw response bytes into a Base64 string, and handleResponse later decodes the string back to
 * bytes and writes them to the file. Any error while decoding or writing is logged and not
 * rethrown.
 */
package app.shared.web

import android.util.Base64
import cqe.HttpRequestExecutorProvider
import app.net.HttpCallback
import app.net.HttpCallbackResult
import app.network.DelegatingCallback
import app.network.SsoCallback
import app.network.SsoRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import utils.MessageUtils
import utils.StringCallback

/**
 * accountId is nullable in the signature but is forced with !!, so passing null throws
 * NullPointerException before the superclass is built.
 */
class IbkrCostReportPdfRequest(
    val accountId: String?,
    val outputFile: File,
    val requestBody: String,
    headers: Map<String?, String?>,
    val callback: StringCallback<Any>
) : SsoRequest(
    "IBKRCostReportPDFRequest",
    accountId!!,
    headers,
    requestBody,
    DelegatingCallback(callback),
    HttpRequestExecutorProvider.RequestType.IBKR_COST_REPORT_PDF
) {
    override fun createCallback(callbackOfTheWholeRequest: StringCallback<Any>): HttpCallback {
        return IbkrCostReportPdfCallback(callbackOfTheWholeRequest, this)
    }

    private class IbkrCostReportPdfCallback(
        callback: StringCallback<Any>,
        private val request: IbkrCostReportPdfRequest
    ) : SsoCallback("IBKRCostReportPDFSsoCallback", callback, request) {

        override fun isRetryable(): Boolean {
            return true
        }

        /**
         * The cast assumes data is an HttpCallbackResult; any other type throws
         * ClassCastException.
         */
        override fun onResult(data: Any) {
            handleResponse(data as HttpCallbackResult)
        }

        // The PDF body is passed on as a Base64 string
        override fun readBody(inputStream: InputStream): String {
            // The whole body is buffered in memory, and use closes both the input stream and the
            // buffer even if copying fails.
            val body =
                inputStream.use { s -> ByteArrayOutputStream().use { buffer -> s.copyTo(buffer); buffer.toByteArray() } }
            // Flag 0 is Base64.DEFAULT, which wraps lines every 76 characters; Base64.DEFAULT in
            // handleResponse accepts those line breaks when decoding.
            return Base64.encode(body, 0).toString(Charsets.UTF_8)
        }

        override fun handleResponse(response: HttpCallbackResult) {
            // The superclass handles the response first, and only then is the file written.
            super.handleResponse(response)
            val bodyString: String = response.responseData()
            try {
                // Malformed Base64 throws IllegalArgumentException, which the catch below logs.
                val decodedBytes = Base64.decode(bodyString, Base64.DEFAULT)
                // FileOutputStream replaces any existing file content, and use closes the stream
                // even when the write fails.
                FileOutputStream(this.request.outputFile).use { fos ->
                    fos.write(decodedBytes)
                    fos.flush()
                }
                MessageUtils.logInfo("IBKRCostReportPDFSsoCallback: cost report saved to " + this.request.outputFile)
            } catch (e: Exception) {
                MessageUtils.logError("IBKRCostReportPDFSsoCallback: Service response error, could not write to file. Error: " + e.message)
            }
        }
    }
}
