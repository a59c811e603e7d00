/*
 * Keeps one descriptor per RestWebAppType in a static map, fills it from a config JSON in
 * createDescriptors, and runs the load listeners after each parse. Each "webapps" entry with a
 * known type and a non-empty url becomes a descriptor whose base url is that url. SSO
 * authentication is skipped unless the entry's "sso" is true. byType returns null, after logging,
 * for a type with no descriptor.
 */
package webdriver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * This class is responsible to keep information about REST webapps.
 */
public class RestWebAppDescriptor {
	/**
	 * The collection keeps descriptors of all webapps for corresponding type.
	 */
	public static final Map<RestWebAppType, RestWebAppDescriptor> descriptors = new HashMap<>();
	/**
	 * A copy-on-write list, so listeners may be added or removed while notifyLoadListeners is
	 * walking it. addLoadListener ignores a task that is already present.
	 */
	public static final List<Runnable> loadListeners = new CopyOnWriteArrayList<>();
	public final RestWebAppType type;
	public final WebAppParams urlSpec;

	public RestWebAppDescriptor(RestWebAppType type, WebAppParams urlSpec) {
		this.type = type;
		this.urlSpec = urlSpec;
	}

	public static void addLoadListener(Runnable task) {
		if (!loadListeners.contains(task)) {
			loadListeners.add(task);
		}
	}

	public static RestWebAppDescriptor byType(RestWebAppType type) {
		RestWebAppDescriptor d = descriptors.get(type);
		if (d == null) {
			MessageUtils.logInfo("RestWebAppDescriptor.byType webapp descriptor for type " + type.codeName() + " not found");
		}
		return d;
	}

	public static void clearDescriptors() {
		descriptors.clear();
	}

	public static RestWebAppDescriptor createDescriptor(RestWebAppType type, WebAppParams urlSpec) {
		RestWebAppDescriptor d = new RestWebAppDescriptor(type, urlSpec);
		// Replaces any earlier descriptor of the same type, so if the JSON lists a type twice, the
		// last valid entry wins.
		descriptors.put(type, d);
		return d;
	}

	/**
	 * Parses the content of the incoming JSON
	 * and creates new webapp descriptors according to the data retrieved from it.
	 */
	@SneakyThrows
	public static void createDescriptors(String json) {
		// SneakyThrows lets a JSONException from invalid JSON escape undeclared. In that case the
		// map is left unchanged and no listener runs.
		JSONObject jo = new JSONObject(json);
		JSONArray jArray = jo.optJSONArray("webapps");
		if (jArray != null) {
			// The old descriptors are cleared only when a "webapps" array is present. A config
			// without one keeps the previous descriptors, though the listeners still run.
			clearDescriptors();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject wa = jArray.optJSONObject(i);
				if (wa != null) {
					String waTypeCodeName = wa.optString("type");
					RestWebAppType type = RestWebAppType.byCodeName(waTypeCodeName);
					if (type == RestWebAppType.UNKNOWN) {
						MessageUtils.logInfo("RestWebAppDescriptor.createDescriptors unknown webapp type: " + waTypeCodeName);
					} else {
						String uri = wa.optString("url");
						if (CoreUtils.isEmpty(uri)) {
							MessageUtils.logInfo("RestWebAppDescriptor.createDescriptors no URI for webapp : " + waTypeCodeName);
						} else {
							// optBoolean yields false when "sso" is missing, so an entry without
							// it gets setSkipSsoAuthentication(true), and only "sso": true keeps
							// SSO.
							createDescriptor(type, new WebAppParams()
									.setBaseUrl(uri)
									.setRelUrl(null)
									.setSkipSsoAuthentication(!wa.optBoolean("sso")));
						}
					}
				}
			}
		} else {
			MessageUtils.logError("HomepageSubscription.setupURL No webapps section found in columns config file");
		}
		// Runs the listeners through runOnUiOrPlatform after every parse that got this far, even
		// when no descriptor was created.
		BaseUIUtil.runOnUiOrPlatform(RestWebAppDescriptor::notifyLoadListeners);
	}

	public static void notifyLoadListeners() {
		loadListeners.forEach(Runnable::run);
	}

	public static void removeLoadListener(Runnable task) {
		loadListeners.remove(task);
	}

	public WebAppParams getUrlSpec() {
		return urlSpec;
	}
}
