/*
 * Requests a referral code for an account over an SSO request. The body is a JSON object with the
 * account id, agreement version "1" and the client app name, and baseParams adds a JSON content
 * type header. The reply body must be JSON with a string "code", which goes to the callback's
 * onSuccess; otherwise onFailure gets the body and the parse error.
 */
package referral;

import app.net.HttpCallback;
import app.net.HttpCallbackResult;
import app.network.SsoCallback;
import app.network.SsoRequest;
import sso.StringCallbackToCallback;

import cqe.HttpRequestExecutorProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.DebugSettings;
import utils.StringCallback;

public class ReferralCodeRequest extends SsoRequest {

	private static final String URL = "https://api.brokerage.example/v1/api/one/referrerid";
	private static final String CONTENT_TYPE = "Content-Type";

	public ReferralCodeRequest(String acctId, StringCallback callback) throws JSONException {

		// The plain StringCallback is wrapped so it fits the base request's callback type.
		super("ReferralCodeRequest", URL, null,
			buildRequestBody(acctId),
			new StringCallbackToCallback(callback),
			HttpRequestExecutorProvider.RequestType.FRIENDS_REFERRAL);
	}

	public static String buildRequestBody(String accountId) throws JSONException {

		// For account "U1" the body is
		// {"acctId":"U1","referrer_agreement_version":"1","client_app":name}.
		return new JSONObject()
			.put("acctId", accountId)
			.put("referrer_agreement_version", "1")
			.put("client_app", DebugSettings.instance().clientAppName())
			.toString();
	}

	@Override
	public HttpCallback createCallback(StringCallback clb) {

		return new SsoCallback("FriendReferralSsoCallback", clb, this) {
			@Override public void onResult(Object result) {
				handleResponse((HttpCallbackResult) result);
			}

			@Override public void handleResponse(HttpCallbackResult result) {

				// The base handling runs first; the body is parsed afterwards in any case.
				super.handleResponse(result);

				try {
					JSONObject json = new JSONObject(result.getBody());
					// getString throws JSONException when "code" is missing, which routes to
					// onFailure just like a body that is not JSON.
					callback.onSuccess( json.getString("code") );

				} catch (JSONException e) {
					callback.onFailure("Service response (" + result.getBody() + ") processing error: "
						+ e.getMessage());
				}
			}
		};
	}

	@Override
	public Map baseParams() {
		// A new map on each call, holding only the Content-Type header.
		Map map = new HashMap();
		map.put(CONTENT_TYPE, "application/json");
		return map;
	}
}
