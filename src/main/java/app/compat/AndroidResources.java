package app.compat;

import app.config.AppServices;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;

import text.CoreUtils;

import res.DimenIds;

import java.text.MessageFormat;

import app.strings.UiStrings;

/**
 * Static holder for the application's Resources. Every accessor except getString and getDimensionWithSystemFallback
 * throws IllegalStateException until initInstance has run.
 */
public abstract class AndroidResources {
	/**
	 * Set by initInstance, which stores only the first non-null context's resources.
	 */
	public static Resources resources;

	public static int getColor(int resId) {
		if (resources == null) {
			throwNotInitialized("L.getColor()");
		}

		return resources.getColor(resId);
	}

	public static float getDimensionWithSystemFallback(int resId) {
		// When uninitialized, this tries Resources.getSystem(). That succeeds only for IDs the
		// system resources define; app-defined IDs throw NotFoundException.
		if (resources == null) {
			// Before initialization, fall back to the system resources.
			try {
				return Resources.getSystem().getDimension(resId);
			} catch (Resources.NotFoundException e) {
				throwNotInitialized("L.getDimension()");
			}
		}

		return resources.getDimension(resId);
	}

	public static int getDimensionPixels(int resId) {
		if (resources == null) {
			throwNotInitialized("L.getDimensionPixels()");
		}

		return resources.getDimensionPixelSize(resId);
	}

	public static Drawable getDrawable(int resId) {
		if (resources == null) {
			throwNotInitialized("L.getDrawable()");
		}

		return resources.getDrawable(resId);
	}

	public static int getInteger(int resId) {
		if (resources == null) {
			throwNotInitialized("L.getInteger()");
		}

		return resources.getInteger(resId);
	}

	public static String getString(int resId) {
		// ID 0 is treated as "no string". It returns an empty string even before initialization,
		// so unmapped entries never throw.
		if (resId == 0) {
			return "";
		} else if (resources == null) {
			// Outside strict mode, an uninitialized read yields an empty string instead of an
			// exception.
			if (AppServices.getInstance().isStrictMode()) {
				throwNotInitialized("L.getString()");
			}

			return "";
		} else {
			return resources.getString(resId);
		}
	}

	public static String getFormattedString(int resId, Object... args) {
		if (resources == null) {
			throwNotInitialized("L.getString(params)");
		}

		String format = resources.getString(resId);
		if (format != null) {
			// Escape single quotes so MessageFormat keeps them literally.
			format = format.replace("'", "''");

			// Placeholders use MessageFormat syntax such as {0} and {1}. Numbers and dates in args
			// are formatted with the default locale.
			format = MessageFormat.format(format, args);
		}

		return format;
	}

	public static TypedArray getTypedArray(int resId) {
		if (resources == null) {
			throwNotInitialized("L.getTypedArray()");
		}

		return resources.obtainTypedArray(resId);
	}

	public static String getCapitalizedString(int resId, String arg, boolean capitalize) {
		// Arguments are substituted by UiStrings.expandArgs, not by MessageFormat, so the
		// placeholder syntax is whatever that method expects.
		String text = getStringWithArgs(resId, arg);
		if (capitalize && CoreUtils.isNotBlank(text)) {
			text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
		}

		return text;
	}

	public static String getStringWithArgs(int resId, String... args) {
		return UiStrings.expandArgs(getString(resId), args);
	}

	/** Same as getDimensionWithSystemFallback (the dimension in pixels, as a float). */
	public static float getDimension(int resId) {
		return getDimensionWithSystemFallback(resId);
	}

	/** The dimension in whole pixels. */
	public static int dimenToPx(int resId) {
		return getDimensionPixels(resId);
	}

	/** Same as getString. */
	public static String string(int resId) {
		return getString(resId);
	}

	/** Same as getFormattedString. */
	public static String formatString(int resId, Object... args) {
		return getFormattedString(resId, args);
	}

	/** Same as getFormattedString. */
	public static String formattedString(int resId, Object... args) {
		return getFormattedString(resId, args);
	}

	/** The string with its {0}, {1} ... placeholders filled in; same as getFormattedString. */
	public static String getString(int resId, Object... args) {
		return getFormattedString(resId, args);
	}

	/** Same as getString. */
	public static String ss(int resId) {
		return getString(resId);
	}

	/** The dimension in whole pixels; same as getDimensionPixels. */
	public static int fromDimens(int resId) {
		return getDimensionPixels(resId);
	}

	/** The dimension in whole pixels; same as getDimensionPixels. */
	public static int getDimensionPixelSize(int resId) {
		return getDimensionPixels(resId);
	}

	/** The string with its white-label placeholders (such as ${keyApp}) expanded. */
	public static String getWhiteLabeledString(int resId, String... args) {
		return getStringWithArgs(resId, args);
	}

	public static void initInstance(Context ctx) {
		Log.d("aTws", "L.initInstance()");
		// Later calls keep the first Resources, even if they pass a different context.
		if (resources == null) {
			resources = ctx.getResources();
		}

	}

	public static boolean isInitialized() {
		return resources != null;
	}

	public static void throwNotInitialized(String method) {
		// The exception is logged before it is thrown, so the calling method's name shows up in
		// the log even if a caller catches it.
		IllegalStateException exception = new IllegalStateException("Resources are not initilized.");
		Log.e("aTws", method + ": not initialized", exception);
		throw exception;
	}

	public static float[] getFloatArray(int resId) {
		TypedArray array = getTypedArray(resId);

		final int length = array.length();
		float[] floatArray = new float[length];
		for (int i = 0; i < length; i++) {
			// Each entry must be a dimension. Missing entries fall back to the dimension stored
			// under DimenIds.defaultDimension.
			floatArray[i] = array.getDimension(i, getDimensionWithSystemFallback(DimenIds.defaultDimension));
		}
		array.recycle();

		return floatArray;
	}

}
