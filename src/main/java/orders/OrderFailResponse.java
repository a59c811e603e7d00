/*
 * Reads a failed-order reply from an action context's SettingsStore: the order id, the failure
 * reason, an optional JSON payload, and an optional list of reject options that each carry a
 * caption and an action. Parse failures are logged and leave the defaults in place instead of
 * throwing.
 */
package orders;

import static text.CoreUtils.isNotBlank;
import static utils.MessageUtils.logError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fix.message.ActionContext;
import fix.message.SettingsStore;
import fix.tag.FieldTags;

public class OrderFailResponse {

	public final String orderId;
	public final String failureReason;
	public JSONObject payload;
	public List options = Collections.emptyList();


	public OrderFailResponse(ActionContext in) {
		super();
		SettingsStore p = in.getStore();

		this.orderId = FieldTags.ORDER_ID.getString(p);
		this.failureReason = FieldTags.FAILURE_REASON.read(p);

		String payloadString = FieldTags.JSON_PAYLOAD.read(p);
		if (isNotBlank(payloadString) ) {
			try {
				// On a parse error, payload stays null.
				payload = new JSONObject(payloadString);
			} catch (JSONException e) {
				logError("OrderFailResponse can't parse CQE_JSON_PAYLOAD from string: " + payloadString);
			}
		}

		final String optionsString = FieldTags.ORDER_REJECT_OPTIONS.read(p);
		if (isNotBlank(optionsString)) {
			try {
				// Options collect in a local list that is assigned only after the loop. One bad
				// entry, including an option missing its caption or action, is logged and leaves
				// options as the empty list rather than partly filled.
				List options = new ArrayList();
				JSONArray jsonArray = new JSONObject(optionsString).getJSONArray("options");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					OrderRejectOption rejectOption = new OrderRejectOption(jsonObject);
					options.add(rejectOption);
				}
				this.options = options;
			} catch (JSONException e) {
				logError("OrderFailResponse can't parse ORDER_REJECT_OPTIONS JSON from string: " + optionsString);
			}
		}
	
	}

	public JSONObject getPayload() {
		return payload;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public List getOptions() {
		return options;
	}

	public String getOrderId() {
		return orderId;
	}

	public static class OrderRejectOption {
		public final String caption;
		public final String action;

		/**
		 * getString throws JSONException when caption or action is missing, which aborts the whole
		 * options list in the caller.
		 */
		public OrderRejectOption(JSONObject jo) throws JSONException {
			this.caption = jo.getString("caption");
			this.action = jo.getString("action");
		}

		public String getAction() {
			return action;
		}

		public String getCaption() {
			return caption;
		}

	}


}
