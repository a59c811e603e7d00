package app.shared.activity.base;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.rules.KeyValue;
import app.shared.util.BaseUIUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import res.StringIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the sessions for which user have made data availability choice.
 * The choice is stored in shared storage by {@link #applyDataAvailability(boolean)}.
 */
public class DataAvailabilitySelection implements Parcelable {

	/**
	 * Session names, displayed.
	 */
	public final ArrayList<String> sessionNames = new ArrayList<String>();
	/**
	 * Corresponding session IDs.
	 */
	public final ArrayList<String> sessionIds = new ArrayList<String>();
	/**
	 * Corresponding session values.
	 */
	public final ArrayList<String> sessionValues = new ArrayList<String>();

	/** Default constructor. */
	public DataAvailabilitySelection() {
	}

	/** Parcelable constructor */
	public DataAvailabilitySelection(Parcel in) {
		// The three lists are read in the same order writeToParcel writes them; changing the order
		// in either place would mix up names, IDs and values.
		this();
		ClassLoader classLoader = getClass().getClassLoader();
		in.readList(sessionNames, classLoader);
		in.readList(sessionIds, classLoader);
		in.readList(sessionValues, classLoader);
	}

	/**
	 * Helper fabric method, which creates AlertDialog with positive and negative buttons.
	 * <br/>
	 * - positive button => {@link DataPromptCallback#onDataAvailabilitySelected(boolean)} with true<br/>
	 * - negative button => {@link DataPromptCallback#onDataAvailabilitySelected(boolean)} with false<br/>
	 * - cancel => {@link DataPromptCallback#clearStorage()}<br/>
	 * 
	 * @param context
	 *            to create Dialog for.
	 * @param prompt
	 *            - the related {@link DataPromptCallback}.
	 * @return builded dialog.
	 */
	public static AlertDialog createDataDialog(final Context context, final DataPromptCallback prompt) {
		// The callbacks run when the dialog is used, so the prompt must still be valid at that
		// time and not only when the dialog is built.
		final AlertDialog.Builder alertDialogBuilder = BaseUIUtil.newAlertDialogBuilder(context).setMessage(prompt.getMdDialogMessage())
		        .setPositiveButton(StringIds.dataDialogPositive, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        prompt.onDataAvailabilitySelected(true);
			        }
		        }).setNegativeButton(StringIds.dataDialogNegative, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        prompt.onDataAvailabilitySelected(false);
			        }
		        });
		// Cancelling, for example with back, calls neither button callback; it only calls
		// clearStorage.
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				prompt.clearStorage();
			}
		});
		return alertDialogBuilder.create();

	}

	/**
	 * Add billable session.
	 * 
	 * @param sessionName
	 *            session name to add.
	 * @param sessionInfos
	 *            - sessionId and sessionValue.
	 * @return true <b>if session are added</b>, otherwise false (e.g. if session are added earlier).
	 */
	public boolean addSession(String sessionName, KeyValue sessionInfos) {
		// The three lists grow together, so one index refers to the same session in each. A
		// session is a duplicate only when both its name and its ID are already present; a known
		// name with a new ID is still added.
		if ((!sessionNames.contains(sessionName)) || (!sessionIds.contains(sessionInfos.getKey()))) {
			sessionNames.add(sessionName);
			sessionIds.add(sessionInfos.getKey());
			sessionValues.add(sessionInfos.getValue());
			return true;
		}
		return false;
	}

	/** Erase selection. */
	public void clearSessions() {
		// All three lists are cleared together so their indices stay matched.
		sessionNames.clear();
		sessionIds.clear();
		sessionValues.clear();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Composes a formatted summary of the distinct session names.
	 * 
	 * @return readable sessions description.
	 */
	public CharSequence buildSessionSummary() {
		int sessionsCnt = sessionNames.size();
		// Duplicate names are merged here, and HashSet gives no fixed order, so the listed order
		// can change between calls.
		Set<String> uniqBillingNames = new HashSet<String>(sessionNames);
		StringBuffer toBuf = new StringBuffer(sessionsCnt * 5);
		toBuf.append(" ");
		// n starts at -1 so the first name has index 0; no comma follows the last name. For names
		// A and B the text is " A, B".
		int n = -1;
		for (String name : uniqBillingNames) {
			n++;
			toBuf.append(name);
			if (n < uniqBillingNames.size() - 1) {
				toBuf.append(", ");
			}
		}
		return AndroidResources.getFormattedString(StringIds.sessionSummaryFormat, toBuf.toString());
	}

	/**
	 * Stores the data availability of every held session in shared storage and saves it.
	 * 
	 * @param hasAllData
	 *            whether subscription setup as enabled.
	 */
	public void applyDataAvailability(boolean hasAllData) {
		// sessionValues and sessionIds are read at the same index, so both lists must be the same
		// length.
		for (int i = 0; i < sessionValues.size(); i++) {
			String branch = sessionValues.get(i);
			AppServices.getSharedStorage().addDataAvailability(branch, sessionIds.get(i), hasAllData);
		}

		// Storage is saved only when at least one session was added; with no sessions nothing is
		// written.
		if (sessionValues.size() > 0) {
			AppServices.getSharedStorage().saveDataAvailability();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(sessionNames);
		dest.writeList(sessionIds);
		dest.writeList(sessionValues);
	}

	public static final Parcelable.Creator<DataAvailabilitySelection> CREATOR = new Parcelable.Creator<DataAvailabilitySelection>() {
		public DataAvailabilitySelection createFromParcel(Parcel in) {
			return new DataAvailabilitySelection(in);
		}

		public DataAvailabilitySelection[] newArray(int size) {
			return new DataAvailabilitySelection[size];
		}
	};

	
	
}
