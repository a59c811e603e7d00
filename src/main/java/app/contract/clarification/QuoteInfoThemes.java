/*
 * Loads light and dark colour styles from a JSON descriptor into two maps keyed by style ID, and
 * picks a style from the map that matches the device's dark-mode setting. The expected shape is
 * {"themes":[{"ID":"light","D":[{"ID":"x","fg":"#RRGGBB","bg":...,"border":...}]}]}. initialize
 * must run before getInstance returns anything; it sets the shared instance only when parsing
 * succeeds.
 */
package app.contract.clarification;

import android.content.Context;
import android.graphics.Color;

import text.CoreUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.util.ThemeUtils;

import utils.MessageUtils;

public class QuoteInfoThemes
{
	public final Map lightStyles = new HashMap();
	public final Map darkStyles = new HashMap();
	public static QuoteInfoThemes instance;

	public QuoteInfoThemes(String json) throws JSONException
	{
		// Theme IDs are matched ignoring case, and entries with any other ID are skipped; a second
		// "light" entry adds to the same map, replacing styles that reuse an ID.
		JSONArray array = new JSONObject(json).getJSONArray("themes");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject jobj = array.getJSONObject(i);
			if ("light".equalsIgnoreCase(jobj.optString("ID"))) loadStyles(jobj.optJSONArray("D"), lightStyles);
			else if ("dark".equalsIgnoreCase(jobj.optString("ID"))) loadStyles(jobj.optJSONArray("D"), darkStyles);
		}
	}

	public static QuoteInfoThemes getInstance() { return instance; }

	public static void initialize(String jsonDescriptor)
	{
		try
		{
			// A bad descriptor, including an unparsable colour from ColorStyle, is caught below,
			// so instance keeps its previous value, which stays null if no call has succeeded.
			instance = new QuoteInfoThemes(jsonDescriptor);
		}
		catch (Throwable th) { MessageUtils.logErrorWithCause("QuoteInfoPermissionDescriptor.initialize failed", th); }
	}

	public ColorStyle getStyle(String name, Context cxt)
	{
		// Returns null for a name missing from the active map.
		return (ColorStyle) (ThemeUtils.isDarkMode(cxt) ? darkStyles : lightStyles).get(name);
	}

	public final void loadStyles(JSONArray styles, Map map) throws JSONException
	{
		// A theme without a "D" array adds nothing; style objects without an "ID" are skipped.
		if (styles == null) return;
		for (int i = 0; i < styles.length(); i++)
		{
			JSONObject styleJson = styles.getJSONObject(i);
			if (styleJson.has("ID")) map.put(styleJson.getString("ID"), new ColorStyle(styleJson));
		}
	}


	public static class ColorStyle
	{
		/**
		 * Each colour stays null when its key is missing or blank, so callers must check before
		 * unboxing.
		 */
		public Integer foreground, background, border;

		public ColorStyle(JSONObject json)
		{
			String fg = json.optString("fg"), bg = json.optString("bg"), border = json.optString("border");
			// Color.parseColor throws IllegalArgumentException for text it cannot read, which
			// aborts the whole descriptor.
			if (CoreUtils.isNotBlank(fg)) foreground = Color.parseColor(fg);
			if (CoreUtils.isNotBlank(bg)) background = Color.parseColor(bg);
			if (CoreUtils.isNotBlank(border)) this.border = Color.parseColor(border);
		}

		public Integer getBackground() { return background; }

		public Integer getBorder() { return border; }

		public Integer getForeground() { return foreground; }
	}
}
