/*
 * Serializes a descriptor download request in toString. The result has T set to "DL", an optional
 * V, and a P object holding FG, the flags joined by commas, and FL, an array of FN entries with an
 * optional FV. It returns null if building the JSON fails.
 */
package webdriver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MessageUtils;

public class WebAppDescriptorsDownloadRequest {
	public final String version;
	public final List<CommandSink> files;
	public final List<String> flags;

	public WebAppDescriptorsDownloadRequest(String version, List<CommandSink> files, List<String> flags) {
		this.version = version;
		this.files = files;
		this.flags = flags;
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("T", "DL");
			if (version != null) {
				jsonObject.put("V", version);
			}
			JSONObject payload = new JSONObject();
			if (!MessageUtils.isEmptyCollection(flags)) {
				StringBuilder flagList = new StringBuilder();
				for (String flag : flags) {
					flagList.append(flag);
					flagList.append(",");
				}
				// Drops the trailing comma, so flags [W, NOCDS] become "W,NOCDS". The list is
				// non-empty here, so the length is at least 2.
				payload.put("FG", flagList.substring(0, flagList.length() - 1));
			}
			// A null file list leaves FL out, while an empty list sends an empty array.
			if (files != null) {
				JSONArray fileList = new JSONArray();
				for (CommandSink file : files) {
					JSONObject fileEntry = new JSONObject();
					fileEntry.put("FN", file.getFileName());
					if (file.getVersion() != null) {
						fileEntry.put("FV", file.getVersion());
					}
					fileList.put(fileEntry);
				}
				payload.put("FL", fileList);
			}
			jsonObject.put("P", payload);
		} catch (JSONException e) {
			MessageUtils.logWithFlag("Error creating download payload: " + e.getMessage(), true);
			return null;
		}
		return jsonObject.toString();
	}
}
