/*
 * Keeps the widgets of each tab in a static map that parseTabs fills from a "tabs" JSON.
 * getWidgets and getWidgetTags read that map and return null when it is not loaded or the tab id
 * is unknown. When fakeSectionEnabled is set, getWidgets returns a copy with FAKE_SECTION
 * appended.
 */
package webdriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.Logger;

import utils.PrefixedLogger;

/**
 * Caption and tag of a web app widget; widgets are kept per tab id.
 */
public class WebAppWidgetDescriptor {

	public static final WebAppWidgetDescriptor FAKE_SECTION = new WebAppWidgetDescriptor(">>> FAKE SECTION <<<",
			"fakeId");
	public static boolean fakeSectionEnabled = false;
	public static String fakeId = "fakeId";

	public final String caption;

	public final String tag;

	/**
	 * Null until parseTabs succeeds, and null again after clearTabs or a failed parse.
	 */
	public static Map<String, List<WebAppWidgetDescriptor>> tabs;

	public WebAppWidgetDescriptor(String caption, String tag) {
		this.caption = caption;
		this.tag = tag;
	}

	public static void clearTabs() {
		tabs = null;
	}

	/**
	 * Parses the "tabs" JSON into a map from tab id to the widgets of that tab
	 */
	public static void parseTabs(String json, Logger logger) {
		// The map is built locally and assigned only after the whole JSON parses, so readers never
		// see a half-filled map. Any missing key instead clears the tabs, dropping the previous
		// ones.
		Map<String, List<WebAppWidgetDescriptor>> newTabs = new HashMap<>();
		try {
			JSONObject jsonData = new JSONObject(json);
			JSONArray jaTabs = jsonData.getJSONArray("tabs");
			for (int nTab = 0; nTab < jaTabs.length(); ++nTab) {
				JSONObject joTab = jaTabs.getJSONObject(nTab);
				String tabTag = joTab.getString("id");
				JSONArray jaWidgets = joTab.getJSONArray("widgets");

				List<WebAppWidgetDescriptor> widgets = new ArrayList<>();
				for (int nWidget = 0; nWidget < jaWidgets.length(); ++nWidget) {
					JSONObject joWidget = jaWidgets.getJSONObject(nWidget);
					String caption = joWidget.getString("caption");
					String widgetTag = joWidget.getString("tag");
					widgets.add(new WebAppWidgetDescriptor(caption, widgetTag));
				}
				// Stored lists are unmodifiable. A tab id that appears twice keeps the later tab's
				// widgets.
				newTabs.put(tabTag, Collections.unmodifiableList(widgets));
			}
			tabs = newTabs;
		} catch (JSONException e) {
			clearTabs();
			new PrefixedLogger(logger, "WebAppCDWidgetsDescriptor").err("Can't parse JSON", e);
		}
	}

	public static List<WebAppWidgetDescriptor> getWidgets(String tabId) {
		List<WebAppWidgetDescriptor> result = tabs != null ? tabs.get(tabId) : null;
		if (result != null && fakeSectionEnabled) {
			// Copies because the stored list is unmodifiable. The fake section is added only for a
			// tab that exists.
			result = new ArrayList<>(result); // defensive copy
			result.add(FAKE_SECTION);
		}
		return result;
	}

	public static List<String> getWidgetTags(String tabId) {
		// Returns just the tags, without the fake section. For example, a tab
		// {"id":"t1","widgets":[{"caption":"A","tag":"a"}]} gives ["a"] for "t1".
		return tabs != null && tabs.containsKey(tabId) ? tabs.get(tabId).stream().map(WebAppWidgetDescriptor::getTagOf).collect(Collectors.toList()) : null;
	}

	public static String getTagOf(WebAppWidgetDescriptor widget) {
		return widget.tag;
	}

	public String getCaption() {
		return caption;
	}

	public String getTag() {
		return tag;
	}
}
