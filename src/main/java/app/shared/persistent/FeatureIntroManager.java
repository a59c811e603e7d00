/*
 * Tracks which feature intros and one-time hints the user has seen, and picks the intro to show
 * next. Each FeatureIntro value holds its own state. Hints that are not intros live in shownHints.
 * serialize and load move both kinds through one line of ParsedProperties records.
 * getTopFeatureIntro first runs checkUpgrade, which sets intro states once after a new install or
 * an upgrade. checkIntro then shows at most one intro per login session, until resetIntro clears
 * the session flag.
 */
package app.shared.persistent;

import text.CoreUtils;
import text.StringSplitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.app.Activity;
import android.content.Intent;

import app.alerts.DialogFactory;
import app.config.AppServices;
import app.mta.MtaInfoDialog;
import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class FeatureIntroManager implements Serializable2, Loadable {

	/**
	 * The same double-separator record boundary as the other stores, so load can split the line
	 * back into intro and hint records.
	 */
	public static final String SEPARATOR = ParsedProperties.SEPARATOR + ParsedProperties.SEPARATOR;
	/**
	 * Created on the first getInstance call; because the field is public, it can also be assigned
	 * directly.
	 */
	public static FeatureIntroManager instance;
	/** One-time hints named by a key (not FeatureIntro values) the user has seen. */
	public final Set<String> shownHints = ConcurrentHashMap.newKeySet();
	/** An intro was shown in this login session: one intro a session (cleared by resetIntro). */
	private boolean m_introShownInSession;


	/**
	 * Linear, case-sensitive match on the enum constant name. An unknown or null name returns
	 * null, since equals with null is false.
	 */
	public static FeatureIntro findByName(String name) {
		for (FeatureIntro f: FeatureIntro.values()) {
			if (f.name().equals(name))
				return f;
		}
		return null;
	}

	public static FeatureIntroManager getInstance() {
		if (instance==null) {
			instance = new FeatureIntroManager();
		}
		return instance;
	}

	public static boolean hasRecentlyShownIntro() {
		for (FeatureIntro f: FeatureIntro.values()) {
			if (f.wasShownLessThan24hAgo()) {
				return true;
			}
		}
		return false;
	}

	/** A hint is shown until it is marked shown; a FeatureIntro's name follows that intro's state. */
	public boolean shouldShow(String key) {
		FeatureIntro fi = findByName(key);
		// For example, shouldShow("MTA") asks that intro's canBeShown, while
		// shouldShow("someHint") is true until markShown("someHint") has added it to shownHints.
		return fi != null ? fi.canBeShown() : !shownHints.contains(key);
	}

	public void markShown(String key) {
		FeatureIntro fi = findByName(key);
		if (fi != null) {
			fi.markShown();
		} else if (shownHints.add(key)) {
			SharedPersistentStorage.getInstance().saveFeatureIntro();
		}
	}

	@Override
	public String serialize() {
		StringBuilder rv = new StringBuilder();
		for (FeatureIntro fi: FeatureIntro.values()) {
			final String ser = fi.encode();
			// A separator goes only between records, so the line has no leading or trailing
			// separator.
			if (rv.length()!=0) {
				rv.append(SEPARATOR);
			}
			rv.append(ser);
		}
		// Shown hints are saved as records holding only their key.
		for (String hint : shownHints) {
			ParsedProperties rec = new ParsedProperties();
			rec.setString(1, hint);
			if (rv.length()!=0) {
				rv.append(SEPARATOR);
			}
			rv.append(rec.serialize());
		}
		return rv.toString();
	}


	public void checkUpgrade() {
		String lastUpgradeState = AppConfig.instance.getLastUpgradeState();
		MessageUtils.logDebug ("checkUpgrade() lastUpgradeState=" + lastUpgradeState);
		// Runs only when an upgrade state is recorded. Because the state is set to null at the
		// end, it runs once for each recorded state.
		if (!CoreUtils.isNotEmpty(lastUpgradeState)) {
			return;
		}
		boolean doSave = false;
		for (FeatureIntro featureIntro : FeatureIntro.values()) {
			MessageUtils.logDebug (" featureIntro="+featureIntro);
			// For a new user, every intro that could be shown is marked shown and gets new-user
			// defaults; the others wait as to-be-shown.
			if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
				if (featureIntro.canBeShown()) {
					MessageUtils.logDebug (featureIntro.name() + " set as SHOWN, applyDefaults");
					featureIntro.state(FeatureIntro.State.STATE_SHOWN);
					featureIntro.applyDefaultsForNewUser();
				}
				else {
					featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
				}
				doSave = true;
			}
			else if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.UPGRADE.codeName())) {
				// On an upgrade, only intros still in the initial state move to to-be-shown.
				// Intros that were already shown or queued keep their state.
				if (featureIntro.state()!= FeatureIntro.State.STATE_INITIAL) {
					continue;
				}
				MessageUtils.logDebug (featureIntro.name() + " set as TO_BE_SHOWN");
				featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
				featureIntro.applyDefaultsForUpgradeUser();
				doSave = true;
			}

		}
		// Saves only if the loop changed some state; any other upgrade state changes nothing.
		if (doSave) {
			SharedPersistentStorage.getInstance().saveFeatureIntro();
		}
		AppConfig.instance.setLastUpgradeState(null);
	}

	@Override
	public void load(String line) {

		// Adds to the current state rather than replacing it: intros missing from the line keep
		// their state, and hints already in the set stay.
		StringSplitter split = new StringSplitter(line, SEPARATOR);
		while (split.hasMoreTokens()) {
			String oneLine = split.nextToken();
			ParsedProperties rec = new ParsedProperties(oneLine);
			// Records whose names match no current intro are shown hints.
			FeatureIntro fi = findByName(rec.getString(1));
			if (fi!=null) {
				fi.init(rec);
			} else if (CoreUtils.isNotEmpty(rec.getString(1))) {
				shownHints.add(rec.getString(1));
			}
		}
	}

	public FeatureIntro getTopFeatureIntro() {
		// Accounts that are not paid never get an intro, and in that case checkUpgrade does not
		// run either.
		if (!AppServices.getInstance().isPaidAccount()) {
			MessageUtils.logDebug (" not allowed to display FeatureIntro for Demo or Free");
			return null;
		}
		checkUpgrade();
		MessageUtils.logDebug ("getTopFeatureIntro()");
		final List<FeatureIntro> sorted = new ArrayList<>(FeatureIntro.values().length);
		for (FeatureIntro fi: FeatureIntro.values()) {
			MessageUtils.logDebug (" featureIntro="+fi+", canBeShown="+fi.canBeShown());
			if (fi.state()== FeatureIntro.State.STATE_TO_BE_SHOWN && fi.canBeShown()) {
				sorted.add (fi);
			}
		}
		Collections.sort(sorted, new Comparator<FeatureIntro>() {
			public int compare(FeatureIntro one, FeatureIntro two) {
				// Sorts by descending priority. With priorities 5 and 2, compare(2-intro, 5-intro)
				// returns 5 - 2 = 3, so the priority-5 intro comes first.
				return two.priority() - one.priority();  //high priority first
			}
		});
		MessageUtils.logDebug ("getTopFeatureIntro() sorted="+sorted);
		if (!sorted.isEmpty()) {
			final FeatureIntro fi = sorted.get(0);
			// The 24-hour rule is checked only for the chosen top intro. If it needs the wait and
			// any intro was shown within 24 hours, nothing is returned, even when lower-priority
			// intros are waiting.
			if (fi.need24HourWait()) {
				if (hasRecentlyShownIntro()) {
					MessageUtils.logDebug(" not allowed to display multiple FeatureIntro dialogs in 24 h");
					return null;
				}
			}
			return fi;
		}
		return null;
	}

	/**
	 * Shows the top waiting intro over the activity, once a login session, when the activity allows
	 * intros. The MTA intro is the one with a dialog (MtaInfoDialog: open / later / close).
	 */
	public void checkIntro(Activity activity, Intent intent) {
		// Once an intro has been shown this session, later calls return early until resetIntro is
		// called.
		if (activity == null || activity.isFinishing() || m_introShownInSession) {
			return;
		}
		if (activity instanceof DialogFactory.FeatureIntroHost && !((DialogFactory.FeatureIntroHost) activity).allowFeatureIntro()) {
			return;
		}
		FeatureIntro top = getTopFeatureIntro();
		MessageUtils.logDebug("checkIntro() top=" + top + " intent=" + intent);
		// Only the MTA intro is displayed here. Any other top intro is worked out but not shown or
		// marked, and the session flag stays false.
		if (top == FeatureIntro.MTA) {
			// The flag is set and the intro marked shown before the dialog opens, so a repeated
			// call during display cannot show it again.
			m_introShownInSession = true;
			top.markShown();
			new MtaInfoDialog(activity).show();
		}
	}

	/** A new login session (login state changed, back on the login screen): intros may show again. */
	public void resetIntro() {
		m_introShownInSession = false;
	}
}
