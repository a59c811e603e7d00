package app.shared.web;

import android.content.Context;

import app.shared.util.ThemeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web app options whose value depends on the screen (context) they are opened from, injected
 * next to the fixed ones ($app.option): the colour theme, "dark" or "light" as the maintenance
 * notice request sends it.
 */
public enum DynamicWebAppParams {
    THEME("theme") {
        @Override
        public Object valueFor(Context context) {
            return ThemeUtils.isDarkMode(context) ? "dark" : "light";
        }
    };

    private final String m_paramName;

    DynamicWebAppParams(String paramName) {
        m_paramName = paramName;
    }

    public String paramName() {
        return m_paramName;
    }

    public abstract Object valueFor(Context context);

    /** Every parameter with its value for the context (JSInjector.prepareOptionsInjections takes the keys as these). */
    public static Map<DynamicWebAppParams, Object> asMap(Context context) {
        Map<DynamicWebAppParams, Object> map = new LinkedHashMap<>();
        for (DynamicWebAppParams param : values()) {
            map.put(param, param.valueFor(context));
        }
        return map;
    }

    /** The same values keyed by their option names. */
    public static Map<String, Object> asNameValueMap(Context context) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicWebAppParams param : values()) {
            map.put(param.paramName(), param.valueFor(context));
        }
        return map;
    }
}
