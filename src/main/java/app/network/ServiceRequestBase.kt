/*
 * Base for SsoRequest subclasses that only supply a tag; each such request builds a
 * ServiceResponseCallback carrying the caller's StringCallback, the request itself and that tag.
 */
package app.network

import cqe.HttpRequestExecutorProvider
import app.net.HttpCallback
import utils.StringCallback

abstract class ServiceRequestBase protected constructor(
    serviceId: String,
    serviceUrl: String,
    postParams: MutableMap<String, String>?,
    postJsonBody: String?,
    proxy: DelegatingCallback,
    type: HttpRequestExecutorProvider.RequestType
) : SsoRequest(serviceId, serviceUrl, postParams, postJsonBody, proxy, type) {

    protected abstract val tag: String

    public override fun createCallback(stringCallback: StringCallback<Any>?): HttpCallback {
        return ServiceResponseCallback(stringCallback, this, tag)
    }
}
