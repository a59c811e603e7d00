package app.shared.activity.base;

/**
 * Callbacks of the data availability dialog created by
 * {@link DataAvailabilitySelection#createDataDialog(android.content.Context, DataPromptCallback)}.
 */
public interface DataPromptCallback {

	/**
	 * Called with the user's choice in the data availability dialog.
	 *
	 * @param hasAllData
	 *            true if the positive button was pressed, false if the negative one was pressed.
	 */
	public void onDataAvailabilitySelected(boolean hasAllData);

	/**
	 * Called when the data availability dialog is cancelled.
	 */
	public void clearStorage();
	
	/**
	 * Returns message to be shown in Dialog returned from
	 * {@link DataAvailabilitySelection#createDataDialog(android.content.Context, DataPromptCallback)}.
	 * @return
	 */
	public String getMdDialogMessage();
}
