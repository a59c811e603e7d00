/*
 * Shared constants and a global switch for a family of content providers; subclasses implement the
 * ContentProvider methods. The three URI matchers start with no URIs registered, so match returns
 * NO_MATCH until addURI is used. isEnabled returns true when forceEnabled is set or
 * AuthenticationHandler reports debug mode.
 */
package sab.gt.shared.content;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.net.Uri;

import com.connection.auth2.AuthenticationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TwsDataContentProvider extends ContentProvider {
	/**
	 * The list is copied into an ArrayList so it can grow or shrink, unlike the fixed-size list
	 * from Arrays.asList.
	 */
	public static final List providerAuthorities = new ArrayList(Arrays.asList(
			"atws_app.data.shared.anycontentprovider.provider",
			"impact_app.data.shared.anycontentprovider.provider",
			"gt_app.data.shared.anycontentprovider.provider"));

	public static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public static UriMatcher secondaryUriMatcher =
			new UriMatcher(UriMatcher.NO_MATCH);
	public static UriMatcher testUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * lorvaViaDataUri and lorvaViaDataUriAlt hold the same URI string.
	 */
	public static final Uri lorvaViaDataUri =
			Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_lorvavia_data");
	public static final Uri lorvaViaDataUriAlt =
			Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_lorvavia_data");
	public static final Uri testDataUri =
			Uri.parse("content://atws_app.data.shared.anycontentprovider.provider/ibtws_test_data");

	/**
	 * Static and non-final, so setting it affects every caller of isEnabled in the process.
	 */
	public static boolean forceEnabled = false;

	public static boolean isEnabled() {
		return forceEnabled || AuthenticationHandler.isDebug();
	}
}
